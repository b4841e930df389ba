package renvitec.smiledesign.interfaces;

import java.util.List;

/**
 * Holds child controls, as the teeth holder holds its teeth.
 */
public interface IControlsHolder
{
    public List<IControl> getControls();

    public void addControl(IControl control);

    public void removeControl(IControl control);
}
