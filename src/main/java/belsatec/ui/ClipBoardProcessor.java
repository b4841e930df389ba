/*
 * Puts an image on the system clipboard from within the constructor and offers it only as the
 * standard image flavor. The object then answers the clipboard's requests for that data.
 */
package belsatec.ui;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts an image on the system clipboard as soon as it is made.
 */
public class ClipBoardProcessor implements Transferable
{
    private final Image m_Image;

    public ClipBoardProcessor(Image image)
    {
        m_Image = image;
        // With a null owner, no notice arrives when other content later replaces this one.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(this, null);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        return new DataFlavor[] { DataFlavor.imageFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
    {
        // Any other flavor is refused with the standard exception.
        if (!isDataFlavorSupported(flavor))
            throw new UnsupportedFlavorException(flavor);
        return m_Image;
    }
}
