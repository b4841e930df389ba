package valroro.pmdicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomOutputStream;

/**
 * The data set that follows a command, encoded in the transfer syntax of the presentation context
 * it is sent on. PixelMed's com.pixelmed.network.IdentifierMessage does the same but is not public
 * in the toolkit served here.
 */
public class IdentifierMessage {

	private byte[] m_Bytes;

	/**
	 * Encodes the list at once.
	 *
	 * @param list the data set
	 * @param transferSyntaxUID the transfer syntax to encode it in
	 * @throws DicomException when an attribute cannot be encoded
	 * @throws IOException when writing fails
	 */
	public IdentifierMessage(AttributeList list, String transferSyntaxUID) throws DicomException, IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The null meta transfer syntax means no preamble or meta header is written. Only the data
		// set goes into the buffer, as a network message needs.
		DicomOutputStream dout = new DicomOutputStream(bout, null, transferSyntaxUID);
		list.write(dout);
		// Closing flushes the stream before the buffer is read.
		dout.close();
		m_Bytes = bout.toByteArray();
	}

	/**
	 * @return the encoded data set
	 */
	public byte[] getBytes() {
		// The array itself is returned, not a copy, so callers must not change it.
		return m_Bytes;
	}
}
