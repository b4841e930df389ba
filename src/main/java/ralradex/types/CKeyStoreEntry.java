package ralradex.types;

import java.io.Serializable;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

import ralradex.typesg.Certificate;
import ralradex.typesg.KeystoreEntry;

/**
 * Private GUI API class for storing the KeystoreEntry data. Suitable for more direct
 * usage of the keystore database record.
 *
 */
public class CKeyStoreEntry implements Serializable {

	private static final long serialVersionUID = 1L;
	private KeystoreEntry m_keystoreEntry;
	private List<Certificate> m_certificates;

	/**
	 * Creates new CKeyStoreEntry
	 */
	public CKeyStoreEntry() {
		this.m_keystoreEntry = new KeystoreEntry();
	}

	/**
	 * Creates new CKeyStoreEntry with given data
	 *
	 * @param keystoreEntry
	 * @param certificates
	 */
	public CKeyStoreEntry(KeystoreEntry keystoreEntry, List<Certificate> certificates) {
		this.m_keystoreEntry = keystoreEntry;
		this.m_certificates = certificates;
	}

	/**
	 * Set the contained KeystoreEntry structure
	 *
	 * @param keystoreEntry
	 */
	public void setKeystoreEntry(KeystoreEntry keystoreEntry) {
		this.m_keystoreEntry = keystoreEntry;
	}

	/**
	 * Get the contained KeystoreEntry structure
	 */
	public KeystoreEntry getKeystoreEntry() {
		return m_keystoreEntry;
	}

	/**
	 * Get the list of related Certificates
	 *
	 * @return list of Certificates
	 */
	public List<Certificate> getCertificates() {
		return m_certificates;
	}

	/**
	 * Set the related certificates list
	 *
	 * @param certificates
	 */
	public void setCertificates(List<Certificate> certificates) {
		this.m_certificates = certificates;
	}

	/**
	 * Delegates to the keystore entry, which must be non-null.
	 */
	public String getAlias() {
		return m_keystoreEntry.getAlias();
	}

	public void setAlias(String alias) {
		m_keystoreEntry.setAlias(alias);
	}

	/**
	 * Return the private key decoded from the stored PKCS#8 data as an RSA key.
	 *
	 * @return the private key
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public PrivateKey getPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The stored bytes are decoded as PKCS#8 with an RSA key factory. Data that is not a valid
		// RSA PKCS#8 key throws InvalidKeySpecException.
		final String algorithm = "RSA";
		KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
		return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(this.m_keystoreEntry.getPrivateKey()));
	}

	/**
	 * Set the private key. Only keys generated with 'RSA' algorithm encoded according to PKCS#8 format can be
	 * set
	 *
	 * @param privateKey
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 */
	public void setPrivateKey(PrivateKey privateKey) throws NullPointerException, IllegalArgumentException {
		// All checks run before anything is stored, so a rejected key leaves the stored key
		// unchanged.
		if (privateKey == null) {
			throw new NullPointerException("PrivateKey must not be null");
		}

		if (privateKey.getAlgorithm() == null || !privateKey.getAlgorithm().equalsIgnoreCase("RSA")) {
			throw new IllegalArgumentException("Only private keys generated with 'RSA' algorithm supported, algorithm was " + privateKey.getAlgorithm());
		}

		if (privateKey.getFormat() == null || !privateKey.getFormat().equalsIgnoreCase("PKCS#8")) {
			throw new IllegalArgumentException("Only private keys encoded according to PKCS#8 supported, encoding format was " + privateKey.getFormat());
		}

		this.m_keystoreEntry.setPrivateKey(privateKey.getEncoded());
	}

	/**
	 * Get chain name that contains certificate subject names of all certificates
	 * in the certificate chain. For a certificate without a chain, the name of the
	 * single certificate is returned
	 *
	 * @return Name of the whole chain that contains all certificates names
	 */
	public String getCertificateChainName() {
		// Each subject name is followed by the platform line separator. Two certificates "CN=A"
		// and "CN=B" give "CN=A\nCN=B\n" on Unix-like systems. An empty list gives "". A null
		// list, as after the no-argument constructor, throws NullPointerException.
		StringBuilder sb = new StringBuilder();
		for (Certificate cert : getCertificates()) {
			sb.append(cert.getSubjectName());
			sb.append(System.lineSeparator());
		}
		return sb.toString();
	}

	public void updateContents(CKeyStoreEntry updatedEntry) {
		// A null argument is ignored. Otherwise the references are taken over, so both objects
		// then share the same KeystoreEntry and certificate list.
		if(updatedEntry == null) return;
		this.m_keystoreEntry = updatedEntry.m_keystoreEntry;
		this.m_certificates = updatedEntry.m_certificates;
	}

}
