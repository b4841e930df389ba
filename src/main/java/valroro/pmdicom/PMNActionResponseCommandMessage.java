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
 * Build N-ACTION response Command Message, the answer to a storage commitment request. No Action
 * Reply follows it, so its Command Data Set Type is always 0x0101.
 */
public class PMNActionResponseCommandMessage {

	/**
	 * The encoded command set, filled once by the constructor.
	 */
	private byte[] bytes;
	/**
	 * 33072 is 0x8130, the N-ACTION-RSP command code.
	 */
	private int commandField = MessageServiceElementCommand.N_ACTION_RSP;

	/**
	 * @param affectedSOPClassUID the SOP class of the request
	 * @param messageIDBeingRespondedTo the request's message ID
	 * @param requestDataSetType the request's data set type (the response itself carries none)
	 * @param status 0 for success, or an error status such as 0xfe00
	 * @param affectedSOPInstanceUID the instance of the request
	 * @param actionTypeID the request's action type
	 * @param transferSyntaxUID the transfer syntax of the presentation context (no data set is sent)
	 * @throws DicomException when an attribute cannot be built
	 * @throws DicomNetworkException when the command set cannot be encoded
	 * @throws IOException when the command set cannot be encoded
	 */
	public PMNActionResponseCommandMessage(String affectedSOPClassUID, int messageIDBeingRespondedTo, int requestDataSetType, int status,
			String affectedSOPInstanceUID, int actionTypeID, String transferSyntaxUID) throws DicomException, DicomNetworkException, IOException {
		AttributeList list = new AttributeList();
		AttributeTag tag;
		Attribute a;

		// Command Group Length must lead the command set. It goes in with 0 before the list is
		// encoded.
		tag = TagFromName.CommandGroupLength;
		a = new UnsignedLongAttribute(tag);
		a.addValue(0);
		list.put(tag, a);

		// Affected SOP Class and Instance echo the Requested ones of the request being answered.
		tag = TagFromName.AffectedSOPClassUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(affectedSOPClassUID);
		list.put(tag, a);

		tag = TagFromName.CommandField;
		a = new UnsignedShortAttribute(tag);
		a.addValue(this.commandField);
		list.put(tag, a);

		// This ties the response to its request, so it must be the request's Message ID.
		tag = TagFromName.MessageIDBeingRespondedTo;
		a = new UnsignedShortAttribute(tag);
		a.addValue(messageIDBeingRespondedTo);
		list.put(tag, a);

		tag = TagFromName.CommandDataSetType;
		a = new UnsignedShortAttribute(tag);
		// Fixed at 0x0101 whatever the request carried, so a receiver does not wait for an Action
		// Reply data set.
		a.addValue(0x0101);
		list.put(tag, a);

		tag = TagFromName.Status;
		a = new UnsignedShortAttribute(tag);
		// Written as given, as an unsigned short: 0 for success, error values such as 0xfe00
		// otherwise.
		a.addValue(status);
		list.put(tag, a);

		tag = TagFromName.AffectedSOPInstanceUID;
		a = new UniqueIdentifierAttribute(tag);
		a.addValue(affectedSOPInstanceUID);
		list.put(tag, a);

		tag = TagFromName.ActionTypeID;
		a = new UnsignedShortAttribute(tag);
		a.addValue(actionTypeID);
		list.put(tag, a);

		this.bytes = PMDcmTools.getCommandMessageBytes(list);
	}

	public byte[] getBytes() {
		return bytes;
	}
}
