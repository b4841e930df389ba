package ralradex.types;

import java.io.Serializable;

import ralradex.typesg.Certificate;

/**
 * Private GUI API class for storing Certificate data. Suitable for more direct
 * usage of the certificate database record.
 *
 */
public class CCertificate implements Serializable {

	public static int CERTIFICATE_TYPE_KEYSTORE = 1;
	public static int CERTIFICATE_TYPE_TRUSTSTORE = 2;
	private Certificate m_Certificate;

	/**
	 * Creates new CCertificate
	 */
	public CCertificate(Certificate certificate) {
		m_Certificate = certificate;
	}

	/**
	 * Get the contained basic Certificate structure
	 *
	 * @return the Certificate structure
	 */
	public Certificate getCertificate() {
		return m_Certificate;
	}

	/**
	 * Set the contained Certificate structure
	 *
	 * @param certificate
	 */
	public void setCertificate(Certificate certificate) {
		m_Certificate = certificate;
	}

	/**
	 * Query if any of the contained fields are dirty
	 *
	 * @return true if any of the contained fields are dirty and must be saved
	 */
	public boolean isDirty() {
		// Delegates to the wrapped Certificate, so a null certificate throws NullPointerException.
		return m_Certificate.isDirty();
	}

    @Override
	public String toString() {
		// The subject name is the text shown for this object. It also needs a non-null
		// certificate.
		return m_Certificate.getSubjectName();
	}
}
