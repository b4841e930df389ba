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
 * Build N-EVENT-REPORT response Command Message, the SCU's answer to a storage commitment
 * result.
 */
public class PMNEventReportResponseCommandMessage {

	/**
	 * The encoded command set, filled once by the constructor.
	 */
	private byte[] bytes;
	/**
	 * 33024 is 0x8100, the N-EVENT-REPORT-RSP command code.
	 */
	private int commandField = MessageServiceElementCommand.N_EVENT_REPORT_RSP;

	/**
	 * @param affectedSOPClassUID the SOP class of the report
	 * @param affectedSOPInstanceUID the instance of the report
	 * @param messageIDBeingRespondedTo the report's message ID
	 * @param dataSetType 0x0101 (257) when no data set follows
	 * @param status 0 for success
	 * @throws DicomException when an attribute cannot be built
	 * @throws DicomNetworkException when the command set cannot be encoded
	 * @throws IOException when the command set cannot be encoded
	 */
	public PMNEventReportResponseCommandMessage(String affectedSOPClassUID, String affectedSOPInstanceUID, int messageIDBeingRespondedTo, int dataSetType,
			int status) throws DicomException, DicomNetworkException, IOException {
		AttributeList list = new AttributeList();
		AttributeTag tag;
		Attribute a;

		// Command Group Length must lead the command set. It goes in with 0 before the list is
		// encoded.
		tag = TagFromName.CommandGroupLength;
		a = new UnsignedLongAttribute(tag);
		a.addValue(0);
		list.put(tag, a);

		tag = TagFromName.AffectedSOPClassUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(affectedSOPClassUID);
		list.put(tag, a);

		tag = TagFromName.CommandField;
		a = new UnsignedShortAttribute(tag);
		a.addValue(this.commandField);
		list.put(tag, a);

		// Must be the Message ID of the report being answered, so the sender can pair this
		// response with it.
		tag = TagFromName.MessageIDBeingRespondedTo;
		a = new UnsignedShortAttribute(tag);
		a.addValue(messageIDBeingRespondedTo);
		list.put(tag, a);

		tag = TagFromName.CommandDataSetType;
		a = new UnsignedShortAttribute(tag);
		// Written as given. 0x0101 (257) is the only value that says no data set follows.
		a.addValue(dataSetType);
		list.put(tag, a);

		tag = TagFromName.Status;
		a = new UnsignedShortAttribute(tag);
		// Written as given, as an unsigned short. 0 means the report was accepted.
		a.addValue(status);
		list.put(tag, a);

		tag = TagFromName.AffectedSOPInstanceUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(affectedSOPInstanceUID);
		list.put(tag, a);

		this.bytes = PMDcmTools.getCommandMessageBytes(list);
	}

	public byte[] getBytes() {
		return bytes;
	}
}
