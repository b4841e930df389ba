/*
 * Exercises the case-packing helpers. A folder is zipped under a password and extracted again,
 * strings go through CloudTools and TxtEncrypter encryption by method, and an RSA key pair from
 * KeysGenerator is used through TxtEncrypter in both directions. Each test works on its own files
 * under the temporary folder.
 */
package ralradex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cloud case packing: password zip, text and key encryption.
 */
public class CloudEncryptAndZipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void passwordZipRoundTrip() throws Exception {
		File dir = tmp.newFolder("case");
		FileTools.writeByteArr(new File(dir, "case.xml").getPath(), "<case/>".getBytes("UTF-8"), false);
		File zip = new File(tmp.getRoot(), "case.zip");
		CloudEncryptAndZip cz = new CloudEncryptAndZip();
		assertTrue(cz.zipFolderAtOnce(dir.getPath(), zip.getPath(), "secret"));
		assertTrue(CloudEncryptAndZip.isZipPWEncrypted(zip.getPath()));
		File out = tmp.newFolder("out");
		// The wrong password must make extraction report false, and the right one then succeeds
		// into the same folder.
		assertFalse(cz.extractZip(zip.getPath(), out.getPath(), "wrong"));
		assertTrue(cz.extractZip(zip.getPath(), out.getPath(), "secret"));
		assertArrayEquals("<case/>".getBytes("UTF-8"), FileTools.readAsBytes(new File(out, "case.xml")));
	}

	@Test
	public void textEncryption() {
		String enc = CloudTools.encryptString("hello", "pw", encParams(3));
		assertNotEquals("hello", enc);
		assertEquals("hello", CloudTools.decryptString(enc, "pw", 3));
		assertNotEquals("hello", CloudTools.decryptString(enc, "other", 3)); // a random IV: a wrong key may pass the padding check
		String old = new TxtEncrypter("pw").encrypt("hello");
		// Text from a password-only TxtEncrypter decrypts through decryptString as method 1.
		assertEquals("hello", CloudTools.decryptString(old, "pw", 1));
		// With these constructor arguments the four-character input comes out as exactly 128
		// characters.
		assertEquals(128, new TxtEncrypter(20, null, "salt").encrypt("seed").length());
	}

	@Test
	public void rsaKeysFromKeysGenerator() {
		KeysGenerator kg = new KeysGenerator();
		kg.createKeys();
		// The public key encrypts and the private key decrypts. Both arrive as hex strings and are
		// turned into bytes first.
		String cipher = new TxtEncrypter(null, TxtEncrypter.hexToByte(kg.getPublicKey())).encrypt("casepw");
		assertEquals("casepw", new TxtEncrypter(TxtEncrypter.hexToByte(kg.getPrivateKey()), null).decrypt(cipher));
	}

	private static CloudCaseParams encParams(int method) {
		CloudCaseParams p = new CloudCaseParams();
		p.setEncryptionMethod(method);
		return p;
	}
}
