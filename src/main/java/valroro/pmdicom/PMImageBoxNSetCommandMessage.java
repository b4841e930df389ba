/*
 * Builds a print image-box command message and its data set for one decoded image. The constructor
 * picks a new message ID, puts the command attributes (requested SOP class, the caller's instance
 * UID, command field, message ID, data set type) in an AttributeList and serializes it once
 * through PMDcmTools into the array returned by getBytes. getAttributeListBytes is separate: it
 * builds the data set (box position, optional size, one grayscale image item filled by
 * StorageMsgOut helpers) and encodes it with the caller's transfer syntax.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DecimalStringAttribute;
import com.pixelmed.dicom.IntegerStringAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;

import ralradex.tools.RxLogWriter;

import sellemex.types.CDecodedImage;

/**
 * Build N-SET request Command Message (contains the command info
	and Imagebox IOD information).
 *
 */
public class PMImageBoxNSetCommandMessage extends RequestCommandMessage {

	private byte[] bytes;
	private int commandField = 288;
	private int messageID;

	/**
	 * Constructor (Builds the default command field message).
	 *
	 * @throws Exception	Build N-SET Imagebox data Exception 
	 */
	public PMImageBoxNSetCommandMessage(String instaneUID) throws Exception {
		// The ID is fetched once per instance, so the encoded MessageID and getMessageID always
		// agree.
		this.messageID = getNextAvailableMessageID();
		String requestedSOPClassUID = "1.2.840.10008.5.1.1.4";
		String requestedSOPInstanceUID = instaneUID;
		int dataSetType = 1;

		AttributeList list = new AttributeList();
		AttributeTag tag;
		Attribute a;

		tag = TagFromName.CommandGroupLength;
		a = new UnsignedLongAttribute(tag);
		a.addValue(0);
		list.put(tag, a);

		tag = TagFromName.RequestedSOPClassUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(requestedSOPClassUID);
		list.put(tag, a);

		tag = TagFromName.RequestedSOPInstanceUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(requestedSOPInstanceUID);
		list.put(tag, a);

		tag = TagFromName.CommandField;
		a = new UnsignedShortAttribute(tag);
		a.addValue(this.commandField);
		list.put(tag, a);

		tag = TagFromName.MessageID;
		a = new UnsignedShortAttribute(tag);
		a.addValue(this.messageID);
		list.put(tag, a);

		tag = TagFromName.CommandDataSetType;
		a = new UnsignedShortAttribute(tag);
		a.addValue(dataSetType);
		list.put(tag, a);

		// The bytes are fixed here; fields have no setters, so getBytes returns this array
		// unchanged for the object's life.
		this.bytes = PMDcmTools.getCommandMessageBytes(list);
	}

	public int getCommandField() {
		return commandField;
	}
	public int getMessageID() {
		return messageID;
	}
	@Override
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Builds the Imagebox data set (position, size and grayscale image).
	 *
	 * @param 		int imagePosition
	 * @param 		double requestedImageSize
	 * @param 		CDecodedImage cdimage
	 * @param 		String transferSyntaxUID
	 * @return		Attribute byte array
	 * @throws 		Exception
	 *
	 */
	public byte[] getAttributeListBytes(int imagePosition, 
			double requestedImageSize, CDecodedImage cdimage, 
			String transferSyntaxUID) throws Exception {
		AttributeList list = new AttributeList();
		Attribute a;

		a = new UnsignedShortAttribute(TagFromName.ImageBoxPosition);
		a.addValue(imagePosition);
		list.put(a);

		// Zero or negative sizes omit the attribute entirely; e.g. 150.0 is written as the decimal
		// string "150.0".
		if (requestedImageSize > 0) {
			a = new DecimalStringAttribute(TagFromName.RequestedImageSize);
			a.addValue(Double.toString(requestedImageSize));
			list.put(a);
		}

		// The sequence gets exactly one item, sqaList, which is added only at the end, after all
		// image attributes are in it.
		SequenceAttribute sa = new SequenceAttribute(TagFromName.BasicGrayscaleImageSequence);
		AttributeList sqaList = new AttributeList();

		// The band count feeds both SamplesPerPixel and the helper that chooses
		// PhotometricInterpretation.
		int samplesPerPixel = cdimage.getNumBands();

		a = new UnsignedShortAttribute(TagFromName.SamplesPerPixel);
		a.addValue(samplesPerPixel);
		sqaList.put(a);

		StorageMsgOut.setPhotometricInterpretation(samplesPerPixel, sqaList);
				
		int columns = cdimage.getWidth();
		int rows = cdimage.getHeight();

		a = new UnsignedShortAttribute(TagFromName.Rows);
		a.addValue((short)rows);
		sqaList.put(a);

		a = new UnsignedShortAttribute(TagFromName.Columns);
		a.addValue((short)columns);
		sqaList.put(a);
		
		// Default aspect ratio: 1:1 (W:H)
		a = new IntegerStringAttribute(TagFromName.PixelAspectRatio);
		// Two separate values give the ratio pair 1 and 1.
		a.addValue("1");
		a.addValue("1");
		sqaList.put(a);

		int bitsPerPixel = cdimage.getBitsPerPixel();
		int maxValue = cdimage.getMaxValue();
		// Bit depth and maximum value both go to the helper, which writes the bit-related tags
		// into the item.
		StorageMsgOut.setBitRelatedTags(bitsPerPixel, maxValue, sqaList);

		boolean useProcessedImage = true;
		// Pixel data goes into the same item list, so it must come after the descriptive tags are
		// in place.
		StorageMsgOut.setPixelData(cdimage, false, useProcessedImage, 
					sqaList, false);
	
		sa.addItem(sqaList);
		list.put(sa);

		RxLogWriter.LOG.debug("PMImageBoxNSetCommandMessage:getAttributeListBytes:\n" + list.toString());
		
		// The caller's transfer syntax decides how this data set is encoded, independent of the
		// command bytes.
		IdentifierMessage im 
			       = new IdentifierMessage(list, transferSyntaxUID);
		return im.getBytes();
	}
}
