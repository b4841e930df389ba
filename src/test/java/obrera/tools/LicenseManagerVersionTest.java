package obrera.tools;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The version line the tool prints: major.minor.fix.develop and the build date.
 */
public class LicenseManagerVersionTest {

	@Test
	public void printsVersionAndDate() {
		LicenseManagerVersion v = new LicenseManagerVersion();
		assertTrue(v.toString().startsWith("6.1.0.2 "));
		assertTrue(v.isEqual(new LicenseManagerVersion()));
	}
}
