package pelvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * TWAIN capture through the scanner library wrapper.
 */
public class TwainWrapperTest {

	/**
	 * J11: the wrapper comes up on a machine without the bundled JRE its start looks for; without
	 * the scanner library on the library path init refuses, with it init passes.
	 */
	@Test
	public void comesUpWithoutBundledJre() throws Exception {
		TwainWrapper wrapper = new TwainWrapper();
		if (TwainWrapper.isLoaded()) {
			wrapper.init();
			return;
		}
		try {
			wrapper.init();
			fail("init without the TWAIN library");
		} catch (Exception e) {
			assertEquals("TWAIN library is not loaded", e.getMessage());
		}
	}
}
