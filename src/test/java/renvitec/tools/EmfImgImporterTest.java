/*
 * Builds small EMF files record by record with EMFOutputStream and runs them through
 * EmfImgImporter. The byte-array form must return a PNG the size of the header bounds, with the
 * drawn shapes dark and empty space light. The list form returns two entries with its flag true
 * and one with it false. isDark counts a pixel as dark when its red, green and blue sum to less
 * than 300.
 */
package renvitec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.freehep.graphicsio.emf.EMFHandleManager;
import org.freehep.graphicsio.emf.EMFOutputStream;
import org.freehep.graphicsio.emf.gdi.CreatePen;
import org.freehep.graphicsio.emf.gdi.EMFRectangle;
import org.freehep.graphicsio.emf.gdi.EOF;
import org.freehep.graphicsio.emf.gdi.ExtTextOutW;
import org.freehep.graphicsio.emf.gdi.LineTo;
import org.freehep.graphicsio.emf.gdi.LogPen;
import org.freehep.graphicsio.emf.gdi.MoveToEx;
import org.freehep.graphicsio.emf.gdi.SelectObject;
import org.freehep.graphicsio.emf.gdi.TextW;
import org.junit.Test;

public class EmfImgImporterTest {

    @Test
    public void convertsEmfDrawingToPng() throws Exception {
        File emf = File.createTempFile("tracing", ".emf");
        emf.deleteOnExit();
        // Written record by record: EMFGraphics2D needs a screen, which a build machine may lack.
        try (FileOutputStream out = new FileOutputStream(emf)) {
            EMFOutputStream emfOut = new EMFOutputStream(out, new Rectangle(0, 0, 400, 300),
                    new EMFHandleManager(), "test", "tracing", new Dimension(1024, 768));
            // Pen object 1 is a solid black pen two units wide, and SelectObject(1) makes it
            // current for the lines and the rectangle.
            emfOut.writeTag(new CreatePen(1, new LogPen(0, 2, Color.BLACK)));
            emfOut.writeTag(new SelectObject(1));
            emfOut.writeTag(new MoveToEx(new Point(20, 150)));
            emfOut.writeTag(new LineTo(new Point(380, 150)));
            emfOut.writeTag(new MoveToEx(new Point(200, 20)));
            emfOut.writeTag(new LineTo(new Point(200, 280)));
            emfOut.writeTag(new EMFRectangle(new Rectangle(50, 50, 100, 60)));
            // The text record gives five character advances, one for each letter of the string.
            emfOut.writeTag(new ExtTextOutW(new Rectangle(250, 40, 60, 30), 1, 1f, 1f,
                    new TextW(new Point(250, 40), "Sella", 0, new Rectangle(0, 0, 0, 0),
                    new int[] {10, 10, 10, 10, 10})));
            emfOut.writeTag(new EOF());
            emfOut.close();
        }

        byte[] png = new EmfImgImporter().loadImageFile(emf);

        assertNotNull(png);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        // The PNG takes its size from the 400 by 300 bounds given to EMFOutputStream, not from the
        // 1024 by 768 device dimension.
        assertEquals(400, img.getWidth());
        assertEquals(300, img.getHeight());
        assertTrue(isDark(img.getRGB(100, 150)));  // horizontal line
        assertTrue(isDark(img.getRGB(200, 100)));  // vertical line
        // The rectangle's left edge runs at x 50 from y 50 to 110, so y 80 falls on it.
        assertTrue(isDark(img.getRGB(50, 80)));    // rectangle's left side
        // This point lies below the horizontal line and away from the vertical line at x 200 and
        // from the rectangle, so it stays light.
        assertFalse(isDark(img.getRGB(100, 250))); // empty area
    }

    @Test
    public void importWithoutThumbnailReturnsNoEarlierThumbnail() throws Exception {
        File emf = File.createTempFile("tracing", ".emf");
        emf.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(emf)) {
            EMFOutputStream emfOut = new EMFOutputStream(out, new Rectangle(0, 0, 40, 30),
                    new EMFHandleManager(), "test", "tracing", new Dimension(1024, 768));
            emfOut.writeTag(new EMFRectangle(new Rectangle(5, 5, 20, 10)));
            emfOut.writeTag(new EOF());
            emfOut.close();
        }
        EmfImgImporter importer = new EmfImgImporter();
        assertEquals(2, importer.loadImageFile(emf, true).size());

        // The same importer is reused, so this call must not hand back the thumbnail from the call
        // before it.
        assertEquals(1, importer.loadImageFile(emf, false).size());
    }

    private static boolean isDark(int rgb) {
        Color c = new Color(rgb);
        return c.getRed() + c.getGreen() + c.getBlue() < 300;
    }
}
