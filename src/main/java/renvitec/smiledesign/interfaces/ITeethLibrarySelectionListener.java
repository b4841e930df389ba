package renvitec.smiledesign.interfaces;

import renvitec.smiledesign.ui.TeethLibraryUI;

/**
 * Told when the user picks a teeth shape in the teeth library.
 */
public interface ITeethLibrarySelectionListener
{
    public void onSelected(TeethLibraryUI.TeethLibraryElement element);
}
