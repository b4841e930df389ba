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
 * Build N-EVENT-REPORT request Command Message, the storage commitment result sent to the SCU.
 * The event information follows as a data set.
 */
public class PMNEventReportRequestCommandMessage extends RequestCommandMessage {

	/**
	 * The encoded command set, filled once by the constructor.
	 */
	private byte[] bytes;
	/**
	 * 256 is 0x0100, the N-EVENT-REPORT-RQ command code.
	 */
	private int commandField = MessageServiceElementCommand.N_EVENT_REPORT_RQ;
	private int messageID;

	/**
	 * @param affectedSOPClassUID the SOP class reported on
	 * @param dataSetType any value other than 0x0101 means the event information follows
	 * @param affectedSOPInstanceUID the well-known instance reported on
	 * @param eventTypeID 1 when every instance was committed, 2 when some failed
	 * @throws DicomException when an attribute cannot be built
	 * @throws DicomNetworkException when the command set cannot be encoded
	 * @throws IOException when the command set cannot be encoded
	 */
	public PMNEventReportRequestCommandMessage(String affectedSOPClassUID, int dataSetType, String affectedSOPInstanceUID, int eventTypeID) throws DicomException, DicomNetworkException, IOException {
		// Drawn before the list is built, so the encoded Message ID and getMessageID agree.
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

		// An event report uses the Affected UIDs, because the sender reports on an instance it
		// manages itself.
		tag = TagFromName.AffectedSOPClassUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(affectedSOPClassUID);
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
		// Written as given. When it is not 0x0101, the event information data set must follow this
		// command.
		a.addValue(dataSetType);
		list.put(tag, a);

		tag = TagFromName.AffectedSOPInstanceUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(affectedSOPInstanceUID);
		list.put(tag, a);

		tag = TagFromName.EventTypeID;
		a = new UnsignedShortAttribute(tag);
		// Storage commitment uses 1 when every instance was committed and 2 when some failed.
		a.addValue(eventTypeID);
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
