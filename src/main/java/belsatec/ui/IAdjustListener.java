package belsatec.ui;

import sellemex.types.CImageOp;

/**
 * Receives the outcome of an adjustment dialog (levels, contrast, filters...): the accepted
 * operation, a rejection that restores the source image, or a request to repaint the preview.
 */
public interface IAdjustListener
{
    public void adjustmentAccepted(CImageOp cimageOp);

    public void adjustmentRejected();

    public void repaintFrame();
}
