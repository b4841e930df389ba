package renvitec.ui;

import sellemex.types.CDecodedImage;

/**
 * A source of rendered print pages, one image per page (the print editor for DICOM print).
 */
public interface IPrintImage
{
    public CDecodedImage getPrintImage(int pageno);

    public int getNumberOfPages();
}
