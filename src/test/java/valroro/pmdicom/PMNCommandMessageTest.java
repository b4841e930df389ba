/*
 * Builds N-service command messages, encodes them with getBytes, and parses the bytes back through
 * PixelMed's command reader to check the fields a peer would see. Each test compares command field
 * codes, message IDs and UIDs in the parsed list, and one test also rebuilds a request message
 * from that list.
 */
package valroro.pmdicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.network.CompositeResponseHandler;

/**
 * The N-service command sets of storage commitment and print as a peer reads them.
 */
public class PMNCommandMessageTest {

	/**
	 * DICOM command sets are always encoded implicit VR little endian, so the bytes are parsed
	 * with that transfer syntax whatever was negotiated for data.
	 */
	private static AttributeList read(byte[] bytes) throws Exception {
		return CompositeResponseHandler.getAttributeListFromCommandOrData(bytes, TransferSyntax.ImplicitVRLittleEndian);
	}

	@Test
	public void nActionRequestRoundTrip() throws Exception {
		PMNActionRequestCommandMessage sent = new PMNActionRequestCommandMessage("1.2.840.10008.1.20.1", 1,
				"1.2.840.10008.1.20.1.1", (short) 1);
		// An implicit VR element is a 4-byte tag, a 4-byte length and here a 4-byte value, which
		// gives the 12 bytes subtracted below.
		AttributeList list = read(sent.getBytes());
		// the group length covers everything after its own 12-byte element
		assertEquals(sent.getBytes().length - 12,
				Attribute.getSingleIntegerValueOrDefault(list, TagFromName.CommandGroupLength, -1));
		// The list constructor rebuilds the request from the parsed attributes, so each getter
		// below reads back what the sending constructor encoded.
		PMNActionRequestCommandMessage received = new PMNActionRequestCommandMessage(list);
		assertEquals("1.2.840.10008.1.20.1", received.getRequestedSOPClassUID());
		assertEquals("1.2.840.10008.1.20.1.1", received.getRequestedSOPInstanceUID());
		// 0x0130 is the N-ACTION-RQ command field of the DICOM standard.
		assertEquals(0x0130, received.getCommandField());
		assertEquals(sent.getMessageID(), received.getMessageID());
		assertEquals(1, received.getActionTypeID());
		assertEquals(1, received.getDataSetType());
	}

	@Test
	public void nActionResponseCarriesNoDataSet() throws Exception {
		AttributeList list = read(new PMNActionResponseCommandMessage("1.2.840.10008.1.20.1", 7, 1, 0xfe00,
				"1.2.840.10008.1.20.1.1", 1, TransferSyntax.ImplicitVRLittleEndian).getBytes());
		// A response code is its request code with bit 0x8000 set: 0x0130 | 0x8000 = 0x8130.
		assertEquals(0x8130, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.CommandField, -1));
		assertEquals(7, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.MessageIDBeingRespondedTo, -1));
		assertEquals(0xfe00, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, -1));
		// 0x0101 in Command Data Set Type marks a command with no data set following it.
		assertEquals(0x0101, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.CommandDataSetType, -1));
	}

	@Test
	public void eventReportRequestAndResponse() throws Exception {
		AttributeList rq = read(new PMNEventReportRequestCommandMessage("1.2.840.10008.1.20.1", 1,
				"1.2.840.10008.1.20.1.1", 2).getBytes());
		// 0x0100 is N-EVENT-REPORT-RQ; its response below is 0x0100 | 0x8000 = 0x8100.
		assertEquals(0x0100, Attribute.getSingleIntegerValueOrDefault(rq, TagFromName.CommandField, -1));
		assertEquals(2, Attribute.getSingleIntegerValueOrDefault(rq, TagFromName.EventTypeID, -1));
		AttributeList rsp = read(new PMNEventReportResponseCommandMessage("1.2.840.10008.1.20.1",
				"1.2.840.10008.1.20.1.1", 5, 257, 0).getBytes());
		assertEquals(0x8100, Attribute.getSingleIntegerValueOrDefault(rsp, TagFromName.CommandField, -1));
		assertEquals(5, Attribute.getSingleIntegerValueOrDefault(rsp, TagFromName.MessageIDBeingRespondedTo, -1));
	}

	@Test
	public void printerGetAndDelete() throws Exception {
		PMPrinterRequestCommandMessage get = new PMPrinterRequestCommandMessage();
		AttributeList g = read(get.getBytes());
		// The printer request takes no arguments and goes out as 0x0110, N-GET-RQ, with the fixed
		// instance UID checked next.
		assertEquals(0x0110, Attribute.getSingleIntegerValueOrDefault(g, TagFromName.CommandField, -1));
		assertEquals("1.2.840.10008.5.1.1.17", Attribute.getSingleStringValueOrNull(g, TagFromName.RequestedSOPInstanceUID));
		PMNDeleteRequestCommandMessage del = new PMNDeleteRequestCommandMessage("1.2.840.10008.5.1.1.1", "1.2.3.4");
		AttributeList d = read(del.getBytes());
		// 0x0150 is N-DELETE-RQ.
		assertEquals(0x0150, Attribute.getSingleIntegerValueOrDefault(d, TagFromName.CommandField, -1));
		assertEquals("1.2.3.4", Attribute.getSingleStringValueOrNull(d, TagFromName.RequestedSOPInstanceUID));
		// Two messages built one after the other must not share a message ID; only inequality is
		// checked, not their order.
		assertNotEquals(get.getMessageID(), del.getMessageID());
	}
}
