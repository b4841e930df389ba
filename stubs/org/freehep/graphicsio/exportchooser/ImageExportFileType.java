package org.freehep.graphicsio.exportchooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

/**
 * Stand-in for the FreeHEP bitmap export type
 * (org.freehep.graphicsio.exportchooser.ImageExportFileType), with only the members this
 * project's EMF importer (renvitec.tools.EmfImgImporter) calls: the constructor taking a format
 * name, getDescription and exportToFile. It paints the component at its preferred size onto a
 * white image and writes that with javax.imageio in the chosen format.
 */
public class ImageExportFileType {

    private final String m_format;

    /**
     * @param format image format name as javax.imageio knows it ("PNG", "JPG", ...)
     */
    public ImageExportFileType(String format) {
        m_format = format;
    }

    /** @return the image writer's own description of the format, or the format name */
    public String getDescription() {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(m_format);
        if (writers.hasNext()) {
            return writers.next().getOriginatingProvider().getDescription(Locale.getDefault());
        }
        return m_format;
    }

    /**
     * Paints the component into an image of its preferred size and writes it to the stream.
     *
     * @param os         where the image file goes (left open)
     * @param target     component to paint
     * @param parent     dialog parent (not used: nothing is asked)
     * @param properties export options (not used)
     * @param creator    creator name (not used: the image formats here keep none)
     * @throws IOException when the format has no writer or writing fails
     */
    public void exportToFile(OutputStream os, Component target, Component parent,
            Properties properties, String creator) throws IOException {
        Dimension size = target.getPreferredSize();
        int width = Math.max(1, size.width);
        int height = Math.max(1, size.height);
        target.setSize(width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            target.paint(g);
        } finally {
            g.dispose();
        }
        if (!ImageIO.write(image, m_format, os)) {
            throw new IOException("No image writer for format " + m_format);
        }
    }
}
