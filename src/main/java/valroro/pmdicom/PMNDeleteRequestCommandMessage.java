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
 * Build N-DELETE request Command Message (deletes a print film session or film box). No data set
 * follows it.
 */
public class PMNDeleteRequestCommandMessage extends RequestCommandMessage {

	/**
	 * The encoded command set, filled once by the constructor.
	 */
	private byte[] bytes;
	/**
	 * 336 is 0x0150, the N-DELETE-RQ command code.
	 */
	private int commandField = MessageServiceElementCommand.N_DELETE_RQ;
	/**
	 * Drawn from getNextAvailableMessageID before the list is built, so the encoded value and
	 * getMessageID agree.
	 */
	private int messageID;

	/**
	 * @param requestedSOPClassUID the SOP class of the instance to delete
	 * @param requestedSOPInstanceUID the instance to delete
	 * @throws DicomException when an attribute cannot be built
	 * @throws DicomNetworkException when the command set cannot be encoded
	 * @throws IOException when the command set cannot be encoded
	 */
	public PMNDeleteRequestCommandMessage(String requestedSOPClassUID, String requestedSOPInstanceUID) throws DicomException, DicomNetworkException, IOException {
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

		// Requested SOP Class and Instance name the film session or film box to delete.
		tag = TagFromName.RequestedSOPClassUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(requestedSOPClassUID);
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
		// Always 0x0101: an N-DELETE request carries no data set.
		a.addValue(0x0101);
		list.put(tag, a);

		tag = TagFromName.RequestedSOPInstanceUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(requestedSOPInstanceUID);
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
