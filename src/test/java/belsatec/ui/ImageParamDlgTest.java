/*
 * Writes a 32x24 grey PNG, imports it through ImageParamDlg as a panoramic image, and captures the
 * bytes the dialog hands to the imaging proxy's insertImage. The check is that those bytes form a
 * DICOM file: the "DICM" marker sits at offset 128, right after the 128-byte preamble of a DICOM
 * Part 10 file.
 */
package belsatec.ui;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import sellemex.types.CImage;
import sellemex.types.TransferImage;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

import telravex.proxy.ImagingProxyAdapter;
import telravex.model.ViewerData;

/**
 * Import of an image file through the image parameter dialog.
 */
public class ImageParamDlgTest {

	@Test
	public void imageAskedForAsDicomIsStoredAsDicom() throws Exception {
		File png = new File(Files.createTempDirectory("imgparam").toFile(), "pan.png");
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		byte[][] stored = new byte[1][];
		// Overrides insertImage to keep the bytes and return the image as given, so nothing
		// reaches a server.
		ImagingProxyAdapter proxy = new ImagingProxyAdapter(new ViewerData()) {
			public CImage insertImage(CPatient p, sellemex.types.CStudy s, CImage c, TransferImage t, byte[] bytes, int ws,
					boolean ret, boolean notify, String path) {
				stored[0] = bytes;
				return c;
			}
		};
		Person person = new Person();
		person.setPersonID(7);
		person.setLastName("Doe");
		person.setFirstName("Jane");
		ImageParamDlg dlg = new ImageParamDlg(null, "Import", png, false, proxy, new CPatient(person, null), null, 1, true,
				false, CImage.TYPE_PAN, null, -1, null, false, null, -2, true, 0, null);
		// onOK is called directly, so the import runs without the dialog being shown.
		dlg.onOK();

		// ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset.
		assertEquals(128, new String(stored[0], "ISO-8859-1").indexOf("DICM"));
	}
}
