package belsatec.ui;

/**
 * Receives the value of a settings slider (IconSlider) with the slider's id and module key.
 */
public interface IComponentValueReceiver
{
    public void sliderValueChanged(int sliderId, int value, boolean adjusting, String moduleKey);
}
