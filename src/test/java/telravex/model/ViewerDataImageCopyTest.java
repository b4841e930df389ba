package telravex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;

import org.junit.Test;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import telravex.proxy.ImagingProxyAdapter;

/**
 * The viewer's DICOMDIR export fetches each 2D image and decodes it, dropping the pixels it
 * was given (as it would a server's copy); the viewer keeps the image's pixels for the next one.
 */
public class ViewerDataImageCopyTest {

	@Test
	public void decodingAFetchedImageKeepsTheStoredPixels() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageType(2);
		info.setImageFormat("png");
		Person person = new Person();
		person.setPersonID(5);
		ViewerData data = new ViewerData();
		ImagingProxyAdapter proxy = new ImagingProxyAdapter(data);
		// The stored image goes in with no thumbnail, since none is kept for 2D images.
		CImage stored = data.insertImage(new CPatient(person, new Address()), null, new CImage(info, png.toByteArray()),
				png.toByteArray(), 0, false);

		// the export's preview asks for a thumbnail (none is kept for 2D images) and decodes it
		CDecodedImage preview = new CDecodedImage(proxy.getCImage(stored.getImageInfo(), true, true));
		preview.decode();
		assertNotNull(preview.getOrigImage());

		CDecodedImage exported = new CDecodedImage(proxy.getCImage(stored.getImageInfo(), true, false));
		// A width of 60 shows the full image came back, not a scaled preview.
		exported.decode(true);
		assertNotNull(exported.getOrigImage());
		assertEquals(60, exported.getOrigImage().getWidth());
	}

	/**
	 * A 16-bit gray image with alpha (a PNG of colour type 4) is stored and decoded as its
	 * 16-bit gray; its gray and alpha samples were read as pixels side by side (stripes).
	 */
	@Test
	public void sixteenBitGrayWithAlphaIsDecodedAsItsGray() throws Exception {
		// The four-argument createGrayscale gives gray plus a non-premultiplied alpha: two 16-bit
		// samples per pixel.
		BufferedImage src = ImageTypeSpecifier.createGrayscale(16, DataBuffer.TYPE_USHORT, false, false)
				.createBufferedImage(4, 2);
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 2; y++)
				src.getRaster().setPixel(x, y, new int[] { 1000 + x, 65535 });
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(src, "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageType(2);
		info.setImageFormat("png");
		Person person = new Person();
		person.setPersonID(5);
		ViewerData data = new ViewerData();
		CImage stored = data.insertImage(new CPatient(person, new Address()), null, new CImage(info, png.toByteArray()),
				png.toByteArray(), 0, false);

		CDecodedImage decoded = new CDecodedImage(new ImagingProxyAdapter(data).getCImage(stored.getImageInfo(), true, false));
		decoded.decode(true);
		// Band 0 at (3, 1) must be 1000 + 3. If gray and alpha were read as neighbouring pixels,
		// this sample would not be 1003.
		assertEquals(1003, decoded.getOrigImage().getRaster().getSample(3, 1, 0));
	}

	/**
	 * A 16-bit RGB image (a PNG of colour type 2) keeps its colours; its samples were copied into a
	 * 16-bit gray image.
	 */
	@Test
	public void sixteenBitRgbIsDecodedInColour() throws Exception {
		// Three interleaved 16-bit bands in sRGB, with no alpha.
		BufferedImage src = ImageTypeSpecifier.createInterleaved(ColorSpace.getInstance(ColorSpace.CS_sRGB),
				new int[] { 0, 1, 2 }, DataBuffer.TYPE_USHORT, false, false).createBufferedImage(4, 2);
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 2; y++)
				src.getRaster().setPixel(x, y, new int[] { 0, 0, 65535 });
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(src, "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageType(2);
		info.setImageFormat("png");
		Person person = new Person();
		person.setPersonID(5);
		ViewerData data = new ViewerData();
		CImage stored = data.insertImage(new CPatient(person, new Address()), null, new CImage(info, png.toByteArray()),
				png.toByteArray(), 0, false);

		CDecodedImage decoded = new CDecodedImage(new ImagingProxyAdapter(data).getCImage(stored.getImageInfo(), true, false));
		decoded.decode(true);
		// The mask drops alpha. 16-bit blue 65535 must come out as 8-bit 0xff, with red and green
		// 0.
		assertEquals(0x0000ff, decoded.getOrigImage().getRGB(3, 1) & 0xffffff);
	}

	/**
	 * Updating a library abutment that is already stored replaces the stored one.
	 */
	@Test
	public void storedLibraryAbutmentCanBeUpdated() throws Exception {
		ViewerData data = new ViewerData();
		AbutmentLib stored = new AbutmentLib();
		stored.setAbutmentLibID(3);
		stored.setStatus(1);
		// The first call stores the abutment as both old and new.
		data.updateLibraryAbutment(stored, stored);
		AbutmentLib renamed = new AbutmentLib(stored);
		// The replacement itself must be returned, not the stored instance.
		assertSame(renamed, data.updateLibraryAbutment(stored, renamed));
	}
}
