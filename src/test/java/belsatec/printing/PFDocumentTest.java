/*
 * Sets up a 4 by 4 inch portrait page with 1 inch margins, places a 1 inch black picture 0.5 inch
 * inside the printable area, and renders page 0 at 10 pixels per inch to check which pixels are
 * black. A second test converts a landscape java.awt.print PageFormat to PFPageFormat and back,
 * and expects the imageable area to be unchanged.
 */
package belsatec.printing;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;

import org.junit.Test;

/**
 * The image printout places a picture on a page inside its margins; the page is drawn the same
 * way for the printer and for the preview.
 */
public class PFDocumentTest {

    @Test
    public void pictureIsDrawnInsideTheMargins() {
        PFDocument document = new PFDocument();
        PFPage page = document.getPrinterPage();
        PFPageFormat format = page.getPageFormat();
        format.setPageOrientation(PFPageFormat.PORTRAIT);
        format.setPageSize(new PFSize(new PFInchUnit(4.0), new PFInchUnit(4.0)));
        format.setLeftMargin(new PFInchUnit(1.0));
        format.setTopMargin(new PFInchUnit(1.0));
        format.setRightMargin(new PFInchUnit(1.0));
        format.setBottomMargin(new PFInchUnit(1.0));
        // Setting the edited format again makes the page use these values, whatever getPageFormat
        // handed out.
        page.setPageFormat(format);
        document.addPage(page);
        // The 4 inch width less a 1 inch left margin and a 1 inch right margin leaves 2 inches.
        assertEquals(2.0, page.getPrintableAreaSize().getWidth().getUnits(), 1e-9);

        BufferedImage black = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = black.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 10, 10);
        g.dispose();
        PFImage image = new PFImage();
        image.setBufferedImage(black);
        image.setSize(new PFSize(new PFInchUnit(1.0), new PFInchUnit(1.0)));
        // The position counts from the printable area's corner: the 1 inch margin plus 0.5 puts
        // the picture at 1.5 inches from the page edge.
        image.setPosition(new PFPoint(new PFInchUnit(0.5), new PFInchUnit(0.5)));
        page.add(image);

        // 10 pixels per inch: the picture covers 1.5 to 2.5 inches on the 4 inch page
        BufferedImage rendered = document.renderPage(0, 10.0);
        // 4 inches at 10 pixels per inch gives 40 pixels.
        assertEquals(40, rendered.getWidth());
        // Pixel 12 is at 1.2 inches, before the picture starts at 1.5, so it is white. Pixel 20 is
        // at 2.0 inches, inside the picture, so it is black. Pixel 27 is at 2.7 inches, past the
        // end at 2.5, so it is white.
        assertEquals(Color.WHITE.getRGB(), rendered.getRGB(12, 12));
        assertEquals(Color.BLACK.getRGB(), rendered.getRGB(20, 20));
        assertEquals(Color.WHITE.getRGB(), rendered.getRGB(27, 27));
    }

    @Test
    public void landscapePageSetupIsPrintedWithTheChosenMargins() {
        Paper paper = new Paper();
        paper.setSize(612, 792);
        // The margins are 36 left, 72 top, 108 right and 144 bottom points on a 612 by 792 sheet;
        // all four differ, so any swap caused by the landscape turn would show up.
        paper.setImageableArea(36, 72, 612 - 36 - 108, 792 - 72 - 144);
        PageFormat chosen = new PageFormat();
        chosen.setPaper(paper);
        chosen.setOrientation(PageFormat.LANDSCAPE);

        // as print() takes the page dialog's format and the book prints it
        PageFormat printed = new PFPageFormat(chosen).toPageFormat();
        // The expected values are read from the landscape PageFormat itself, so the rotated
        // imageable area must survive the round trip.
        assertEquals(chosen.getImageableX(), printed.getImageableX(), 1e-6);
        assertEquals(chosen.getImageableY(), printed.getImageableY(), 1e-6);
        assertEquals(chosen.getImageableWidth(), printed.getImageableWidth(), 1e-6);
        assertEquals(chosen.getImageableHeight(), printed.getImageableHeight(), 1e-6);
    }
}
