/*
 * Accepts a row-by-column grid size request and switches a glass panel's visibility.
 */
package belsatec.ui;

public interface IGridSizeReceiver
{
    public void setGridSize(int aRows, int aColumns, boolean aSourceContinuity);
    public void setGlassPanelVisible(boolean aVisible);
}
