package torrotor.ui;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * Guide PDF report: the guide report templates the server hands out (MainGuideReport with its
 * GuideSubreport) load into the guide report generator and fill, with the generator's parameters and
 * an implant record, into a PDF that names the patient, the implant and its drill length.
 */
public class GuideReportGeneratorTest {

	@Test
	public void implantRecordBecomesGuideReportPdf() throws Exception {
		File tmp = Files.createTempDirectory("guidereport").toFile();
		serverstub.BaseProxyStub server = new serverstub.BaseProxyStub(new telravex.model.ViewerData(), new serverstub.Store(tmp), tmp);
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("documentTitle", "Implant report");
		params.put("patientName", "Anna Zyxtester");
		params.put("comments", "upper right");
		final List<Object> records = new ArrayList<Object>();
		GuideImplantRecord record = new GuideImplantRecord();
		record.setImplantName("Generic - 4.1");
		record.setDrillLength("25.50mm");
		record.setImplantRender(new BufferedImage(13, 30, BufferedImage.TYPE_INT_RGB));
		record.setImplantCentricView(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
		records.add(record);
		// generatePDF is the fill the generator ends with once the implant records are gathered
		var generator = new GuideReportGenerator(null, null, server, null, null, null) {
			File fill() throws Exception {
				return generatePDF(params, records, "GuideImplantRecord", null, false);
			}
		};
		// The main report is loaded before its subreport; both must load for the fill to produce a
		// PDF.
		assertTrue(generator.loadMainReport("MainGuideReport"));
		assertTrue(generator.loadSubReport("GuideSubreport"));
		// The target path has no extension; the file actually written is the one the fill returns.
		generator.setTargetFile(new File(tmp, "guide").getPath());
		File pdf = generator.fill();

		PdfReader reader = new PdfReader(pdf.getPath());
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		reader.close();
		// The extracted text is the failure message, so a failing check shows what page 1 really
		// held.
		assertTrue(text, text.contains("Anna Zyxtester") && text.contains("Generic - 4.1") && text.contains("25.50mm"));
	}
}
