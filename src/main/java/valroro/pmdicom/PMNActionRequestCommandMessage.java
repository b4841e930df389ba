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
 * Build N-ACTION request Command Message (storage commitment request), or read one that was
 * received.
 */
public class PMNActionRequestCommandMessage extends RequestCommandMessage {

	/**
	 * The encoded command set. Both constructors fill it, so it is never null after construction.
	 */
	private byte[] bytes;
	/**
	 * 304 is 0x0130, the N-ACTION-RQ command code.
	 */
	private int commandField = MessageServiceElementCommand.N_ACTION_RQ;
	/**
	 * Drawn from getNextAvailableMessageID when building, and taken from the command set when
	 * reading.
	 */
	private int messageID;
	private String requestedSOPClassUID;
	private String requestedSOPInstanceUID;
	private int dataSetType;
	private int actionTypeID;

	/**
	 * Reads a received N-ACTION request.
	 *
	 * @param list the command set as received
	 * @throws DicomException when the command set cannot be read
	 * @throws IOException when the command set cannot be encoded
	 */
	public PMNActionRequestCommandMessage(AttributeList list) throws DicomException, DicomNetworkException, IOException {
		this.requestedSOPClassUID = Attribute.getSingleStringValueOrNull(list, TagFromName.RequestedSOPClassUID);
		this.requestedSOPInstanceUID = Attribute.getSingleStringValueOrNull(list, TagFromName.RequestedSOPInstanceUID);
		// A missing Command Field, Message ID or Action Type ID reads as 0xffff. A missing data
		// set type reads as 0x0101, meaning no data set follows. The received Command Field
		// replaces the N_ACTION_RQ default and is not checked.
		this.commandField = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.CommandField, 0xffff);
		this.messageID = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.MessageID, 0xffff);
		this.dataSetType = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.CommandDataSetType, 0x0101);
		this.actionTypeID = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.ActionTypeID, 0xffff);
		// The received list is encoded again, so getBytes gives that encoding rather than the
		// bytes as they arrived.
		this.bytes = PMDcmTools.getCommandMessageBytes(list);
	}

	/**
	 * Builds an N-ACTION request.
	 *
	 * @param requestedSOPClassUID the SOP class acted on (storage commitment push model)
	 * @param dataSetType any value other than 0x0101 means the action information follows
	 * @param requestedSOPInstanceUID the well-known instance acted on
	 * @param actionTypeID the action, 1 asks for storage commitment
	 * @throws DicomException when an attribute cannot be built
	 * @throws DicomNetworkException not thrown when building, kept for the callers
	 * @throws IOException when the command set cannot be encoded
	 */
	public PMNActionRequestCommandMessage(String requestedSOPClassUID, int dataSetType, String requestedSOPInstanceUID,
			short actionTypeID) throws DicomException, DicomNetworkException, IOException {
		// The ID is drawn before the list is built, so the value written below and the one
		// returned by getMessageID agree.
		this.messageID = getNextAvailableMessageID();
		this.requestedSOPClassUID = requestedSOPClassUID;
		this.requestedSOPInstanceUID = requestedSOPInstanceUID;
		this.dataSetType = dataSetType;
		this.actionTypeID = actionTypeID;

		AttributeList list = new AttributeList();
		AttributeTag tag;
		Attribute a;

		// Command Group Length (0000,0000) must lead every command set. It goes in with value 0,
		// and the whole list is then encoded by PMDcmTools.getCommandMessageBytes.
		tag = TagFromName.CommandGroupLength;
		a = new UnsignedLongAttribute(tag);
		a.addValue(0);
		list.put(tag, a);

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
		// Written as given. When it is not 0x0101, the caller must send the action information
		// data set after this command.
		a.addValue(dataSetType);
		list.put(tag, a);

		tag = TagFromName.RequestedSOPInstanceUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(requestedSOPInstanceUID);
		list.put(tag, a);

		tag = TagFromName.ActionTypeID;
		a = new UnsignedShortAttribute(tag);
		// Taking a short limits the action type to 32767 at most. Storage commitment uses 1.
		a.addValue(actionTypeID);
		list.put(tag, a);

		this.bytes = PMDcmTools.getCommandMessageBytes(list);
	}

	public String getRequestedSOPClassUID() {
		return this.requestedSOPClassUID;
	}

	public String getRequestedSOPInstanceUID() {
		return this.requestedSOPInstanceUID;
	}

	public int getCommandField() {
		return this.commandField;
	}

	public int getMessageID() {
		return this.messageID;
	}

	public int getDataSetType() {
		return this.dataSetType;
	}

	public int getActionTypeID() {
		return this.actionTypeID;
	}

	@Override
	public byte[] getBytes() {
		return bytes;
	}
}
