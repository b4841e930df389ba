package belsatec.ui;

/**
 * Told when the user picks another image orientation in the orientation panel.
 */
public interface IImageParamListener
{
    public void orientationChanged(int orientation);
}
