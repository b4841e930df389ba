/*
 * Checks that OrderPdfGenerator turns a CadCamOrder into a PDF and that it passes on whether the
 * order holds Japanese text. The first test runs the whole chain against a stub server backed by a
 * temporary directory: both templates must load before the target file is set and the order is
 * generated. The second test overrides generatePDF to capture the flag instead of writing a file.
 */
package sellemex.cadcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Lab order PDF: the order form's templates (MainLabOrder with its restorations sub report,
 * served by the server as system files) fill into a PDF, also for an order without restorations.
 */
public class OrderPdfGeneratorTest {

	@Test
	public void orderBecomesAPdf() throws Exception {
		File tmp = Files.createTempDirectory("order").toFile();
		serverstub.BaseProxyStub server = new serverstub.BaseProxyStub(new telravex.model.ViewerData(), new serverstub.Store(tmp), tmp);
		OrderPdfGenerator generator = new OrderPdfGenerator(server);
		assertTrue(generator.loadMainReport("MainLabOrder"));
		assertTrue(generator.loadSubReport("LabOrderSubRestoration"));
		// The target path has no extension; the name check below shows the generator adds .pdf to
		// it.
		generator.setTargetFile(new File(tmp, "order").getPath());
		File pdf = generator.generateOrderPdf(new CadCamOrder());
		assertNotNull(pdf);
		assertEquals("order.pdf", pdf.getName());
		// Only the first five bytes are compared, the %PDF- signature that opens a PDF file.
		byte[] head = new byte[5];
		System.arraycopy(Files.readAllBytes(pdf.toPath()), 0, head, 0, 5);
		assertEquals("%PDF-", new String(head));
	}

	@Test
	public void japaneseMaterialNameAsksForTheJapaneseFont() throws Exception {
		boolean[] japanese = new boolean[1];
		// A null server is enough here because the overridden generatePDF returns null without
		// reading templates or files. The flag is kept in a one-element array because the
		// anonymous class can only write through an effectively final reference.
		OrderPdfGenerator generator = new OrderPdfGenerator(null) {
			@Override
			protected File generatePDF(Map<String, Object> paramsMain, List<Object> rows, String subreportName,
					String pdfName, boolean containJapaneseChars) {
				japanese[0] = containJapaneseChars;
				return null;
			}
		};
		OrderRestoration restoration = new OrderRestoration();
		restoration.setSelectedTooth(new Tooth());
		restoration.setDescription("Crown");
		restoration.setSelectedMaterial(new Material("\u30b8\u30eb\u30b3\u30cb\u30a2"));
		CadCamOrder order = new CadCamOrder();
		order.addRestoration(restoration);
		generator.generateOrderPdf(order);
		assertTrue("the Japanese material name must switch the PDF to the Japanese font", japanese[0]);
	}
}
