/*
 * Exercises SmileDesignReportGenerator with SmileDesignReportData. The generator gets its template
 * from a server stub that reads system files from the test classpath. It fills the template with
 * report data and exports a PDF, and the first page's text must contain the patient name. A second
 * test writes the data, with a logo image set, through Java serialization and reads it back,
 * keeping the name and the number of tooth measurements.
 */
package sellemex.smiledesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import telravex.model.ViewerData;
import telravex.proxy.BaseProxyAdapter;

/**
 * The smile design report PDF: the report template the server hands out compiles, and the
 * report data fill it into a PDF that names the patient.
 */
public class SmileDesignReportGeneratorTest {

	/** A server whose system files are the report templates shipped under sysfiles/. */
	private static class TemplateServer extends BaseProxyAdapter {
		/**
		 * Only a fresh ViewerData is passed in; every call other than getSysFile keeps the
		 * adapter's inherited behavior.
		 */
		TemplateServer() {
			super(new ViewerData());
		}

		@Override
		public byte[] getSysFile(String fileName) throws Exception {
			// The lookup is absolute under /sysfiles/ on the classpath. An unknown file name
			// returns null rather than throwing, and try-with-resources closes the stream when one
			// is found.
			try (InputStream in = getClass().getResourceAsStream("/sysfiles/" + fileName)) {
				return in == null ? null : in.readAllBytes();
			}
		}
	}

	/**
	 * Encodes a blank w by h RGB image as PNG bytes, the form the image setters of the report data
	 * take in this test.
	 */
	private static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void reportWithPatientAndPicturesBecomesPdf() throws Exception {
		SmileDesignReportData data = new SmileDesignReportData();
		data.setTestData();
		// The name is set after setTestData, so the text checked in the PDF is the one chosen
		// here.
		data.setPatientName("Anna Zyxtester");
		data.setBeforeImage(png(80, 100));
		data.setAfterImage(png(80, 100));
		data.setSmileImage(png(120, 60));

		SmileDesignReportGenerator generator = new SmileDesignReportGenerator();
		// init hands the generator the template server before the report is set and exported.
		generator.init(new TemplateServer());
		generator.setReport(data);
		// The PDF is written to a fresh temporary path, and the returned file is deleted once its
		// text has been checked.
		File pdf = generator.exportToPdf(Files.createTempFile("sdreport", ".pdf").toString(), false);

		assertNotNull(pdf);
		PdfReader reader = new PdfReader(pdf.getPath());
		// PdfTextExtractor reads the text of page 1, and the patient name must be found there,
		// which shows the data reached the filled template.
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Anna Zyxtester"));
		reader.close();
		pdf.delete();
	}

	@Test
	public void reportDataWithLogoAndMeasurementsSerializes() throws Exception {
		SmileDesignReportData data = new SmileDesignReportData();
		data.setTestData();
		data.setPatientName("Anna Zyxtester");
		data.setLogoImage1(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(data);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			SmileDesignReportData copy = (SmileDesignReportData) in.readObject();
			assertEquals("Anna Zyxtester", copy.getPatientName());
			// Only the count of tooth measurements is compared after the round trip, not their
			// values.
			assertEquals(data.getToothMeasurements().size(), copy.getToothMeasurements().size());
		}
	}
}
