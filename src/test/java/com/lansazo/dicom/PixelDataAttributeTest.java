/*
 * Builds an attribute list for a two-frame 2 by 2 image with 16 bits allocated and stores its
 * pixels through PixelDataAttribute as one short array per frame. It writes the list as a DICOM
 * file and reads it back with PixelMed's plain AttributeList reader. The frames come back as one
 * flat array, frame after frame, and the frame count survives the round trip.
 */
package com.lansazo.dicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.IntegerStringAttribute;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;

/**
 * A volume's frames written as one pixel data attribute per frame array and read back.
 */
public class PixelDataAttributeTest {

	@Test
	public void multiFramePixelDataRoundTrip() throws Exception {
		short[][] frames = { { 1, 2, 3, 4 }, { 5, 6, 7, 8 } };
		AttributeList list = new AttributeList();
		put(list, new UniqueIdentifierAttribute(TagFromName.SOPClassUID), "1.2.840.10008.5.1.4.1.1.7.3");
		put(list, new UniqueIdentifierAttribute(TagFromName.SOPInstanceUID), "1.2.3.4");
		put(list, new UnsignedShortAttribute(TagFromName.Rows), "2");
		put(list, new UnsignedShortAttribute(TagFromName.Columns), "2");
		put(list, new UnsignedShortAttribute(TagFromName.BitsAllocated), "16");
		put(list, new IntegerStringAttribute(TagFromName.NumberOfFrames), "2");
		PixelDataAttribute pixelData = new PixelDataAttribute(TagFromName.PixelData);
		// Each inner array is one frame of Rows times Columns values, here 2 times 2 = 4, and
		// getPixelValues gives back the same per-frame arrays.
		pixelData.setValues(frames);
		list.put(pixelData);
		assertArrayEquals(frames, pixelData.getPixelValues());

		FileMetaInformation.addFileMetaInformation(list, "1.2.840.10008.1.2.1", "TEST");
		File f = File.createTempFile("multiframe", ".dcm");
		f.deleteOnExit();
		list.write(f, "1.2.840.10008.1.2.1", true, true);

		AttributeList read = new AttributeList();
		read.read(f);
		// The plain reader has no notion of frames, so the 2 frames of 4 values come back joined
		// as 8 shorts.
		short[] values = read.get(TagFromName.PixelData).getShortValues();
		assertArrayEquals(new short[] { 1, 2, 3, 4, 5, 6, 7, 8 }, values);
		assertEquals(2, Attribute.getSingleIntegerValueOrDefault(read, TagFromName.NumberOfFrames, 0));
	}

	private static void put(AttributeList list, Attribute a, String value) throws Exception {
		a.addValue(value);
		list.put(a);
	}
}
