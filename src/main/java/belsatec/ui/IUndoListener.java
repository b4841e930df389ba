package belsatec.ui;

/**
 * Told by the UndoController after an undo, a redo or a revert to the original image.
 */
public interface IUndoListener
{
    public void undoDone();

    public void redoDone();

    public void revertToOriginalDone();
}
