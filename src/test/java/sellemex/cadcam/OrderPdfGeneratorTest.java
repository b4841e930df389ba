package sellemex.cadcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Lab order PDF: the order form's templates (MainLabOrder with its restorations sub report,
 * served by the server as system files) fill into a PDF, also for an order without restorations.
 */
public class OrderPdfGeneratorTest {

	@Test
	public void orderBecomesAPdf() throws Exception {
		File tmp = Files.createTempDirectory("order").toFile();
		// The server stub keeps its store in the temp directory and serves the report templates as
		// system files.
		serverstub.BaseProxyStub server = new serverstub.BaseProxyStub(new telravex.model.ViewerData(), new serverstub.Store(tmp), tmp);
		OrderPdfGenerator generator = new OrderPdfGenerator(server);
		// Both templates must report a successful load before any order is generated.
		assertTrue(generator.loadMainReport("MainLabOrder"));
		assertTrue(generator.loadSubReport("LabOrderSubRestoration"));
		// The target is given without an extension, and the generator adds ".pdf".
		generator.setTargetFile(new File(tmp, "order").getPath());
		// An empty order with no restorations must still yield a PDF.
		File pdf = generator.generateOrderPdf(new CadCamOrder());
		assertNotNull(pdf);
		assertEquals("order.pdf", pdf.getName());
		// Every PDF file starts with the five bytes "%PDF-".
		byte[] head = new byte[5];
		System.arraycopy(Files.readAllBytes(pdf.toPath()), 0, head, 0, 5);
		assertEquals("%PDF-", new String(head));
	}
}
