/*
 * Covers the ImageTools conversions: 12 bit gray images and their scaling to 8 bits, packing RGB
 * pixels into bytes and back, cropping, inversion, and auto-crop rectangles after rotation. It
 * also covers PNG encoding and decoding, and how insertImage passes on the image info. Each test
 * builds a small image by hand so the expected samples can be worked out directly.
 */
package sellemex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;

import org.junit.Test;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/**
 * Image conversions the processing chain rests on.
 */
public class ImageToolsTest {

	@Test
	public void twelveBitGrayImage() {
		BufferedImage img = ImageTools.createGrayscaleImage(4, 3, 12);
		assertEquals(12, ImageTools.getBitDepth(img));
		// The contiguous array writes through to the raster. Index 5 shows up as pixel (1,1),
		// since 5 = 1 row of width 4 plus column 1.
		short[] data = ImageTools.getContiguousArray16(img);
		data[5] = 4095;
		assertEquals(4095, img.getRaster().getSample(1, 1, 0));
		BufferedImage eight = ImageTools.scale16to8(img);
		// Scaling from 12 bits to 8 maps the top 12 bit value 4095 to 255.
		assertEquals(255, eight.getRaster().getSample(1, 1, 0));
		// 16 bit samples holding 12 bit data (a sensor's TIFF) and full 16 bit data
		BufferedImage ushort = new BufferedImage(2, 1, BufferedImage.TYPE_USHORT_GRAY);
		ushort.getRaster().setSample(0, 0, 0, 4095);
		// For this USHORT image, which holds only 12 bit values so far, scale16to8Int maps 4095 to
		// 255.
		assertEquals(255, ImageTools.scale16to8Int(ushort).getRaster().getSample(0, 0, 0));
		ushort.getRaster().setSample(1, 0, 0, 65535);
		// Once the image also holds 65535, scale16to8 maps the same 4095 to 15, that is 4095 / 256
		// rounded down.
		assertEquals(15, ImageTools.scale16to8(ushort).getRaster().getSample(0, 0, 0));
	}

	@Test
	public void rgbBytesRoundTrip() {
		BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0x123456);
		img.setRGB(1, 0, 0xabcdef);
		byte[] bytes = ImageTools.getContiguousArray24(img);
		// Each pixel becomes three bytes in R, G, B order, with no alpha byte.
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, (byte) 0xab, (byte) 0xcd, (byte) 0xef }, bytes);
		int[] ints = new int[2];
		// The last argument, 255, becomes the alpha byte, hence the 0xff at the top of each packed
		// int.
		ImageTools.convertRGBBytesToInts(ints, bytes, 255);
		assertEquals(0xff123456, ints[0]);
		assertEquals(0xffabcdef, ints[1]);
	}

	@Test
	public void cropInvertAndAutoCrop() {
		BufferedImage img = new BufferedImage(10, 8, BufferedImage.TYPE_BYTE_GRAY);
		img.getRaster().setSample(3, 2, 0, 200);
		// The crop runs from x 3 to 6 and y 2 to 5 with the end excluded, so the width is 3 and
		// source pixel (3,2) lands at (0,0).
		BufferedImage crop = ImageTools.cropImage(img, 3, 2, 6, 5, true);
		assertEquals(3, crop.getWidth());
		assertEquals(200, crop.getRaster().getSample(0, 0, 0));
		// A crop that lies wholly outside the 10 by 8 image gives null.
		assertNull(ImageTools.cropImage(img, 20, 20, 30, 30, true));
		// Inverting an 8 bit sample gives 255 - 200 = 55.
		assertEquals(55, ImageTools.invertImage(img).getRaster().getSample(3, 2, 0));
		// With no rotation and a scale of 1, the auto-crop keeps the whole 10 by 8 image.
		assertEquals(new Rectangle(0, 0, 10, 8), ImageTools.rotateAndScaleAutoCrop(10, 8, 0, 5, 4, 1.0));
		// At 45 degrees about the centre (50,50), the returned rectangle must be narrower than the
		// image but, by the bounds checked, wider than 60.
		Rectangle r = ImageTools.rotateAndScaleAutoCrop(100, 100, 45, 50, 50, 1.0);
		assertTrue(r.width < 100 && r.width > 60);
	}

	@Test
	public void encodeAndDecodePng() {
		BufferedImage img = new BufferedImage(5, 5, BufferedImage.TYPE_BYTE_GRAY);
		img.getRaster().setSample(2, 2, 0, 77);
		byte[] png = ImageTools.getImageAsByteArr(img, "png");
		assertNotNull(png);
		BufferedImage back = ImageTools.loadFromByteArr(png, "png");
		assertEquals(77, back.getRaster().getSample(2, 2, 0));
	}

	@Test
	public void longInsertStoresTheGivenAcquisitionInfo() throws Exception {
		// the store hands back the image it was given
		IImagingProxy proxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IImagingProxy.class }, (p, m, a) -> a[2]);
		ImageInfo info = new ImageInfo();
		CImage stored = ImageTools.insertImage(proxy, null, null, new CImage(new ImageInfo(), new byte[1]), info,
				new byte[1], 0, false, false, null, false, null);
		// The stored image must carry the very ImageInfo passed as the fifth argument, not the one
		// the source CImage was built with.
		assertSame(info, stored.getImageInfo());
	}
}
