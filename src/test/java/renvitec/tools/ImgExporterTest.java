/*
 * The first test encodes a 60 × 40 grey PNG, exports it in PNG format under the base name scan,
 * reads the image back and checks its width and the scan.txt info file. The other tests write a
 * diagnose to an info file with writeImageInfoFile and read it back with updateInfoFromFile. They
 * cover an equals sign in the middle, a leading equals sign with a second CRLF line, text of at
 * least 300 characters, and that long text with the last flag set true, which reads back null.
 */
package renvitec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.tools.ExportTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/**
 * An image exported to a file in the requested format, with its info file.
 */
public class ImgExporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exportsImageAndInfoFile() throws Exception {
        BufferedImage src = new BufferedImage(60, 40, BufferedImage.TYPE_BYTE_GRAY);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(src, "png", bos);
        ImageInfo info = new ImageInfo();
        info.setImageFormat("png");
        CDecodedImage cdi = new CDecodedImage(info, bos.toByteArray());

        // Returns the path of the written image, which is read back below; the info file is
        // written next to it under the same base name.
        String path = ImgExporter.exportImage(null, tmp.getRoot().getPath(), "scan", cdi, 1, 1, 2, false, "png",
                null, true, false, false, null, null, null, false);

        assertNotNull(path);
        BufferedImage back = ImageIO.read(new File(path));
        assertEquals(60, back.getWidth());
        assertTrue(new File(tmp.getRoot(), "scan.txt").exists());
    }

    /**
     * Holds no pixel data, because these tests write only the info file.
     */
    private static CImage pngImage() {
        ImageInfo info = new ImageInfo();
        info.setImageFormat("png");
        return new CImage(info, new byte[0]);
    }

    @Test
    public void diagnoseWithAnEqualsSignIsReadBackFromTheInfoFile() throws Exception {
        CImage cimage = pngImage();
        cimage.setDiagnose("BP=120/80");
        String infoFile = new File(tmp.getRoot(), "scan.txt").getPath();
        ExportTools.writeImageInfoFile(cimage, null, null, infoFile, false);

        CImage back = pngImage();
        ExportTools.updateInfoFromFile(infoFile, back, null);
        assertEquals("BP=120/80", back.getDiagnose());
    }

    @Test
    public void diagnoseStartingWithAnEqualsSignKeepsItsSecondLine() throws Exception {
        CImage cimage = pngImage();
        cimage.setDiagnose("=120/80\r\nRecheck");
        String infoFile = new File(tmp.getRoot(), "scan.txt").getPath();
        ExportTools.writeImageInfoFile(cimage, null, null, infoFile, false);

        CImage back = pngImage();
        ExportTools.updateInfoFromFile(infoFile, back, null);
        assertEquals("=120/80\r\nRecheck", back.getDiagnose());
    }

    @Test
    public void longDiagnoseIsReadBackWithoutTheLinesAfterIt() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each sentence is 30 characters long, so ten appends give exactly 300.
        while (text.length() < 300) {
            text.append("Caries on the distal surface. ");
        }
        CImage cimage = pngImage();
        cimage.setDiagnose(text.toString());
        String infoFile = new File(tmp.getRoot(), "scan.txt").getPath();
        ExportTools.writeImageInfoFile(cimage, null, null, infoFile, false);

        CImage back = pngImage();
        ExportTools.updateInfoFromFile(infoFile, back, null);
        assertEquals(text.toString(), back.getDiagnose());
    }

    @Test
    public void anonymizedLongDiagnoseTakesNoLinesAfterIt() throws Exception {
        StringBuilder text = new StringBuilder();
        while (text.length() < 300) {
            text.append("Caries on the distal surface. ");
        }
        CImage cimage = pngImage();
        cimage.setDiagnose(text.toString());
        String infoFile = new File(tmp.getRoot(), "scan.txt").getPath();
        // The last argument is true here, unlike the other tests; with it the diagnose reads back
        // as null.
        ExportTools.writeImageInfoFile(cimage, null, null, infoFile, true);

        CImage back = pngImage();
        ExportTools.updateInfoFromFile(infoFile, back, null);
        assertNull(back.getDiagnose());
    }
}
