package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.IntegerStringAttribute;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;

/**
 * Build N-CREATE request Command Message (contains the command info
	and Filmsession IOD information).
	Only Filmsession IOD is supported!
 *
 */
public class PMFilmSessionRequestCommandMessage extends RequestCommandMessage {
	/**
	 * Built once in the constructor; getBytes returns this same array on every call.
	 */
	private byte[] bytes;
	/**
	 * Basic Film Session SOP class UID; getAffectedSOPClassUID returns it unchanged.
	 */
	private String affectedSOPClassUID = "1.2.840.10008.5.1.1.1";
	/**
	 * 320 is 0x0140, the N-CREATE-RQ command code.
	 */
	private int commandField = 320;
	private int messageID;


	/**
	 * Constructor (Builds the default command field message).
	 *
	 * @throws Exception	Build N-CREATE Filmsession data Exception 
	 */
	public PMFilmSessionRequestCommandMessage() throws Exception {
		// The ID is fixed at construction, so each new message instance takes its own ID.
		this.messageID = getNextAvailableMessageID();
		AttributeList list = new AttributeList();
		
		AttributeTag tag;
		Attribute a;

		tag = TagFromName.CommandGroupLength;
		a = new UnsignedLongAttribute(tag);
		// Added as 0 so the group length element is present in the list passed to
		// getCommandMessageBytes.
		a.addValue(0);
		list.put(tag, a);

		tag = TagFromName.AffectedSOPClassUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(this.affectedSOPClassUID);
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
		// Any value other than 0x0101 means a data set follows this command; getAttributeListBytes
		// supplies it.
		a.addValue(1);
		list.put(tag, a);
		
		this.bytes = PMDcmTools.getCommandMessageBytes(list);
	}

	public String getAffectedSOPClassUID() {
		return this.affectedSOPClassUID;
	}
	public int getCommandField() {
		return this.commandField;
	}
	
	public int getMessageID() {
		return this.messageID;
	}

	/**
	 * Getter for byte stream data.
	 *
	 */
	@Override
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Builds the Filmsession data set (number of copies and print priority).
	 *
	 * @param 		short nCopies
	 * @param 		String transferSyntaxUID
	 * @return		Attribute byte array
	 * @throws 		Exception
	 *
	 */
	public byte[] getAttributeListBytes(short nCopies, String transferSyntaxUID) throws Exception {
		AttributeList list = new AttributeList();

		AttributeTag tag;
		Attribute a;
		tag = TagFromName.NumberOfCopies;
		a = new IntegerStringAttribute(tag);
		// nCopies is written as an Integer String, so the value goes into the data set as text.
		a.addValue(nCopies);
		list.put(tag, a);

		tag = TagFromName.PrintPriority;
		a = new CodeStringAttribute(tag);
		// Every film session created here asks for HIGH priority; there is no parameter for it.
		a.addValue("HIGH");
		list.put(tag, a);

		// The data set is encoded with transferSyntaxUID, which must match the syntax the receiver
		// expects for it.
		IdentifierMessage im = new IdentifierMessage(list, transferSyntaxUID);
		return im.getBytes();
	}
}
