/*
 * Generates a 1024-bit RSA key pair via the JCA KeyPairGenerator and hands out each half as
 * TxtEncrypter.byteToHex of its standard encoding. createKeys must run and succeed first; until
 * then both getters return null.
 */
package ralradex.tools;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

public class KeysGenerator {

	//==============================================================================================
	//	Data
	//==============================================================================================
	private PublicKey m_pubKey = null;
	private PrivateKey m_privateKey = null;


	//==============================================================================================
	// Create new RSA key pair 
	//==============================================================================================
	public void createKeys() {
		KeyPair key = null;
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			keyGen.initialize(1024);
			key = keyGen.generateKeyPair();
		} catch (Exception ex) {
			// On failure the fields keep their previous values, which may still be null; nothing
			// is thrown.
			RxLogWriter.LOG.debug("Failed to create keypair!");
			return;
		}

		m_pubKey = key.getPublic();
		m_privateKey = key.getPrivate();
	}
	
	//==============================================================================================
	//	get public key 
	//==============================================================================================
	public String getPublicKey() {
		if (m_pubKey != null) {
			// getEncoded gives the X.509 form of an RSA public key.
			byte[] pubKeyByte = m_pubKey.getEncoded();
			return TxtEncrypter.byteToHex(pubKeyByte);
		}
		return null;
	}
	
	//==============================================================================================
	//	get private key 
	//==============================================================================================
	public String getPrivateKey() {
		if (m_privateKey != null) {
			// getEncoded gives the PKCS#8 form of an RSA private key.
			byte[] privateKeyByte = m_privateKey.getEncoded();
			return TxtEncrypter.byteToHex(privateKeyByte);
		}
		return null;
	}
}
