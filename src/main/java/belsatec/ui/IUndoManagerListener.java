/*
 * Callbacks marking when an undo or a redo starts and when it finishes.
 */
package belsatec.ui;

public interface IUndoManagerListener
{
    void onRedoStarted();
    void onRedoFinished();
    void onUndoStarted();
    void onUndoFinished();
}
