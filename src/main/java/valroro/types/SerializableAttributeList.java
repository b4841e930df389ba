package valroro.types;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.TransferSyntax;

/**
 * An attribute list that can be passed to the server (IDicomProxy's queries and retrieves take
 * their identifier as an AttributeList over RMI). PixelMed's attribute tags are not serializable,
 * so the list travels as its DICOM encoding (Explicit VR Little Endian) and arrives as an
 * AttributeList again.
 */
public class SerializableAttributeList extends AttributeList {

	private static final long serialVersionUID = 1L;

	private Object writeReplace() throws ObjectStreamException {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DicomOutputStream dout = new DicomOutputStream(bout, null, TransferSyntax.ExplicitVRLittleEndian);
			write(dout);
			dout.close();
			return new Encoded(bout.toByteArray());
		} catch (IOException | DicomException e) {
			throw new java.io.InvalidObjectException("attribute list not encoded: " + e);
		}
	}

	/** The encoded list; it is read back when it arrives. */
	private static class Encoded implements Serializable {
		private static final long serialVersionUID = 1L;
		private final byte[] m_Bytes;

		Encoded(byte[] bytes) {
			m_Bytes = bytes;
		}

		private Object readResolve() throws ObjectStreamException {
			try {
				SerializableAttributeList list = new SerializableAttributeList();
				list.read(new DicomInputStream(new ByteArrayInputStream(m_Bytes), TransferSyntax.ExplicitVRLittleEndian, false));
				return list;
			} catch (IOException | DicomException e) {
				throw new java.io.InvalidObjectException("attribute list not decoded: " + e);
			}
		}
	}
}
