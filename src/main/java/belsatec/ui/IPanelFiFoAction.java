package belsatec.ui;

/********************************************************************
 * Schnittstelle, über welches die Information ueber Fenstergroesse 
 * ermittelt werden kann.
 * 
 ********************************************************************/
public interface IPanelFiFoAction
{
    /**
     * Receives the new width and height after the content is resized.
     */
    public void onContentResized(int aWidth, int aHeight);
    public void onPanelActivated(int aWidth, int aHeight);
}
