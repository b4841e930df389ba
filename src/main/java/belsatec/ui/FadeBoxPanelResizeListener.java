package belsatec.ui;

/**
 * A component shown in a FadeBoxPanel that wants to know when it is maximised or restored:
 * prepare* comes before the size changes, set* after it.
 */
public interface FadeBoxPanelResizeListener
{
    public void prepareToMaximize();

    public void setToMaximize();

    public void prepareToRestore();

    public void setToRestored();
}
