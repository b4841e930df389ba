/*
 * Captures what LicenseManagerVersion.main prints by swapping System.out, then compares the output
 * with the version followed by the build date in the default locale's short date style.
 */
package obrera.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The tool prints its version and its build date (kept as YYYYMMDD) as a date.
 */
public class LicenseManagerVersionTest {

	@Test
	public void mainPrintsVersionAndBuildDate() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			LicenseManagerVersion.main(new String[0]);
		} finally {
			// Restored in finally so that a failing main does not leave later code writing into
			// the buffer.
			System.setOut(old);
		}
		String date = DateFormat.getDateInstance(DateFormat.SHORT)
				.format(new GregorianCalendar(2020, Calendar.DECEMBER, 3).getTime());
		assertEquals("6.1.0.2 " + date, out.toString().trim());
	}
}
