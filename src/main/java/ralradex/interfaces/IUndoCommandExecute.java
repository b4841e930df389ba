/*
 * Receives an UndoCommand to undo, redo or dispose of it.
 */
package ralradex.interfaces;

import ralradex.tools.UndoCommand;

/**
 * Undo/Redo Command Interface
 */
public interface IUndoCommandExecute {

    void Undo(UndoCommand undo);

    void Redo(UndoCommand undo);

    void Dispose(UndoCommand undo);

}
