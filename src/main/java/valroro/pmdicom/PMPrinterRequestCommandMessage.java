package valroro.pmdicom;

import java.io.IOException;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.MessageServiceElementCommand;

/**
 * Build N-GET request Command Message for the Printer SOP Class, on its well-known instance. With
 * no attribute identifier list the printer returns all its attributes (status, name...).
 */
public class PMPrinterRequestCommandMessage extends RequestCommandMessage {

	/**
	 * The encoded command set, filled once by the constructor.
	 */
	private byte[] bytes;
	/**
	 * 272 is 0x0110, the N-GET-RQ command code.
	 */
	private int commandField = MessageServiceElementCommand.N_GET_RQ;
	/**
	 * Drawn before the list is built, so the encoded Message ID and getMessageID agree.
	 */
	private int messageID;
	/**
	 * Printer SOP Class and its well-known SOP instance.
	 */
	private String requestedSOPClassUID = "1.2.840.10008.5.1.1.16";
	/**
	 * A well-known instance, so no printer instance has to be created or looked up first.
	 */
	private String requestedSOPInstanceUID = "1.2.840.10008.5.1.1.17";

	/**
	 * @throws DicomException when an attribute cannot be built
	 * @throws DicomNetworkException when the command set cannot be encoded
	 * @throws IOException when the command set cannot be encoded
	 */
	public PMPrinterRequestCommandMessage() throws DicomException, DicomNetworkException, IOException {
		this.messageID = getNextAvailableMessageID();
		AttributeList list = new AttributeList();
		AttributeTag tag;
		Attribute a;

		// Command Group Length must lead the command set. It goes in with 0 before the list is
		// encoded.
		tag = TagFromName.CommandGroupLength;
		a = new UnsignedLongAttribute(tag);
		a.addValue(0);
		list.put(tag, a);

		tag = TagFromName.RequestedSOPClassUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(this.requestedSOPClassUID);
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
		// 0x0101: no data set follows and no Attribute Identifier List is put in, so the printer
		// answers with all its attributes.
		a.addValue(0x0101);
		list.put(tag, a);

		tag = TagFromName.RequestedSOPInstanceUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(this.requestedSOPInstanceUID);
		list.put(tag, a);

		this.bytes = PMDcmTools.getCommandMessageBytes(list);
	}

	public int getMessageID() {
		return this.messageID;
	}

	@Override
	public byte[] getBytes() {
		return bytes;
	}
}
