package belsatec.tools;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.codec.digest.UnixCrypt;

/**
 * One-way password hash in the Unix crypt(3) format. The login compares the hash of the typed
 * password, made with the stored hash as salt, against the stored hash; nothing is ever
 * decoded.
 */
public class RxCr {

	private RxCr() {
	}

	/**
	 * Hashes a new password with a random salt. The result is the classic 13 character form:
	 * two salt characters followed by eleven hash characters.
	 *
	 * @param strOriginal the password
	 * @return the hash to store
	 */
	public static String crypt(String strOriginal) {
		// The salt is random on each call, so the same password hashes differently each time.
		// Compare only through crypt(salt, password).
		return UnixCrypt.crypt(strOriginal);
	}

	/**
	 * Hashes a password with the salt of a stored hash, so that the result equals the stored hash
	 * exactly when the password is the same. The stored hash decides the method: "$1$", "$5$" and
	 * "$6$" hashes use MD5, SHA-256 and SHA-512 crypt, any other the classic form (whose salt is
	 * its first two characters).
	 *
	 * @param strSalt the stored hash (or a salt)
	 * @param strOriginal the password to check
	 * @return the hash of strOriginal made with the salt of strSalt
	 */
	public static String crypt(String strSalt, String strOriginal) {
		// Commons codec takes the password first and the salt second, the reverse of this method's
		// parameters.
		return Crypt.crypt(strOriginal, strSalt);
	}
}
