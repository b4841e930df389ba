package torrotor.jawtracking;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.vecmath.Matrix4d;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import sellemex.types.Record;

/**
 * Jaw motion report: the report templates the server hands out (MainJTReport with its
 * SubJTReport) load into the report generator as the report dialog loads them, and a recording
 * fills them into a PDF that names the patient and the recording's comment.
 */
public class JTReportGeneratorTest {

	@Test
	public void recordingBecomesJawMotionReportPdf() throws Exception {
		File tmp = Files.createTempDirectory("jtreport").toFile();
		// The stub server works over the temp folder and hands out the report templates as the
		// real server does.
		serverstub.BaseProxyStub server = new serverstub.BaseProxyStub(new telravex.model.ViewerData(), new serverstub.Store(tmp), tmp);
		Record record = new Record(1, null);
		record.setComment("open-close slow");
		Matrix4d identity = new Matrix4d();
		identity.setIdentity();
		record.addPose(identity, identity, 0.0);
		// A second pose 0.1 later gives the recording more than one pose.
		record.addPose(identity, identity, 0.1);
		ArrayList<Record> records = new ArrayList<Record>();
		records.add(record);

		JTReportGenerator generator = new JTReportGenerator(server, 2);
		// The sub report is loaded after the main report, in the order the report dialog uses.
		assertTrue(generator.loadMainReport("MainJTReport"));
		assertTrue(generator.loadSubReport("SubJTReport"));
		generator.setSelectedRecords(records);
		generator.setSelectedAnnotations(new ArrayList<SurfaceMeasurement>());
		generator.setCurrentPatient("Anna Zyxtester", "P-17", "41", "Female");
		// The target path has no extension; the PDF is read from the file that generateReportPdf
		// returns.
		generator.setTargetFile(new File(tmp, "jawmotion").getPath());
		File pdf = generator.generateReportPdf("after splint", "Clinic", "a@b.c", "Dr. Who");

		PdfReader reader = new PdfReader(pdf.getPath());
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		reader.close();
		// The extracted text is the failure message, so a miss shows what page 1 actually holds.
		assertTrue(text, text.contains("Anna Zyxtester") && text.contains("open-close slow"));
	}
}
