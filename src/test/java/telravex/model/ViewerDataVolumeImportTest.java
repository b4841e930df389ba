/*
 * Writes eight 32 by 32 single frame CT DICOM files with PixelMed and loads them in reverse z
 * order through DcmImage. ImageTools.createMFCImageFromSingleFrames then stacks them into one
 * multi-frame image. The volume is stored through an ImagingProxyAdapter over a fresh ViewerData,
 * fetched, given a thumbnail, and fetched again to check its frames. Slices with z of 4 or more
 * carry a bright square, so the value in a chosen frame shows whether the stack follows z or the
 * order the files came in.
 */
package telravex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.LinkedList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.UnsignedShortAttribute;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import solmetra.types.CPatient;
import telravex.proxy.ImagingProxyAdapter;
import valroro.service.DcmImage;

/**
 * A series of single frame CT files is stacked, by z position, into one volume the way the
 * viewer's DICOM import dialog does it, stored in the viewer's data, and keeps its frames after
 * the 2D browser has made its thumbnail.
 */
public class ViewerDataVolumeImportTest
{
	/**
	 * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so the slice files
	 * need no cleanup.
	 */
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	@Test
	public void singleFrameSeriesBecomesVolumeThatKeepsItsFrames() throws Exception
	{
		LinkedList<CDecodedImage> slices = new LinkedList<CDecodedImage>();
		CPatient patient = null;
		// the files come in reverse order, as a folder listing may give them
		for (int z = 7; z >= 0; z--)
		{
			DcmImage dcm = new DcmImage();
			dcm.loadFile(writeSlice(z));
			slices.add(dcm.getCDImage());
			patient = dcm.getPatient();
		}
		// The patient passed in is the one from the last file loaded, z 0. All eight files carry
		// the same patient tags.
		CImage volume = ImageTools.createMFCImageFromSingleFrames(slices, patient);
		assertEquals(5, volume.getImageInfo().getImageType());
		assertEquals(1, volume.getImageInfo().getImageSubType());
		ImageAttrib stacked = new ImageAttrib();
		stacked.setAttribType(500);
		stacked.setIntValue(1);
		volume.replaceAttribute(stacked);

		ImagingProxyAdapter proxy = new ImagingProxyAdapter(new ViewerData());
		volume.updateContents(ImageTools.insertImage(proxy, patient, null, volume, null, 0, false));
		CImage stored = proxy.getCImage(volume.getImageInfo(), false, false);
		// The thumbnail is made from a copy fetched with the second argument false. The next fetch
		// passes true and must still return all eight frames.
		ImageTools.generateImageThumbnail(proxy, new CDecodedImage(stored), null, null);

		stored = proxy.getCImage(volume.getImageInfo(), true, false);
		assertNotNull(stored.getRawImage());
		assertEquals(8, stored.getRawImage().getNumFrames());
		assertEquals(32, stored.getRawImage().getWidth());
		// slices 4..7 hold the bright block at (10,12), 2000 above the rest as written
		short[] slice = stored.getRawImage().getData16()[5];
		// Kept in file order, frame 5 would come from z 2 and frame 2 from z 5, so both checks
		// would fail. Pixel (10,12) is index 12*32+10 = 394, inside the square, while pixel 0 lies
		// outside it.
		assertEquals(2000, slice[12 * 32 + 10] - slice[0]);
		slice = stored.getRawImage().getData16()[2];
		assertEquals(0, slice[12 * 32 + 10] - slice[0]);
	}

	private File writeSlice(int z) throws Exception
	{
		AttributeList l = new AttributeList();
		put(l, TagFromName.SOPClassUID, SOPClass.CTImageStorage);
		put(l, TagFromName.SOPInstanceUID, "1.2.3.4.5." + (z + 1));
		put(l, TagFromName.StudyInstanceUID, "1.2.3.4");
		put(l, TagFromName.SeriesInstanceUID, "1.2.3.4.5");
		put(l, TagFromName.PatientName, "Test^Volume");
		put(l, TagFromName.PatientID, "T1");
		put(l, TagFromName.Modality, "CT");
		put(l, TagFromName.InstanceNumber, "" + (z + 1));
		put(l, TagFromName.ImagePositionPatient, "0\\0\\" + z);
		put(l, TagFromName.SliceThickness, "1");
		put(l, TagFromName.PixelSpacing, "1\\1");
		put(l, TagFromName.PhotometricInterpretation, "MONOCHROME2");
		us(l, TagFromName.Rows, 32);
		us(l, TagFromName.Columns, 32);
		us(l, TagFromName.SamplesPerPixel, 1);
		us(l, TagFromName.BitsAllocated, 16);
		us(l, TagFromName.BitsStored, 16);
		us(l, TagFromName.HighBit, 15);
		us(l, TagFromName.PixelRepresentation, 0);
		short[] px = new short[32 * 32];
		for (int i = 0; i < px.length; i++)
			px[i] = (short) ((z >= 4 && i % 32 >= 8 && i / 32 >= 8 && i % 32 < 16 && i / 32 < 16) ? 3000 : 1000);
		OtherWordAttribute pd = new OtherWordAttribute(TagFromName.PixelData);
		pd.setValues(px);
		l.put(pd);
		// The meta information is added first because the write below is told to include it. Both
		// steps use explicit VR little endian.
		FileMetaInformation.addFileMetaInformation(l, TransferSyntax.ExplicitVRLittleEndian, "TEST");
		File f = new File(m_Tmp.getRoot(), "s" + z + ".dcm");
		l.write(f, TransferSyntax.ExplicitVRLittleEndian, true, true);
		return f;
	}

	private static void put(AttributeList l, AttributeTag t, String v) throws Exception
	{
		Attribute a = AttributeFactory.newAttribute(t);
		a.addValue(v);
		l.put(a);
	}

	private static void us(AttributeList l, AttributeTag t, int v) throws Exception
	{
		Attribute a = new UnsignedShortAttribute(t);
		a.addValue(v);
		l.put(a);
	}
}
