/*
 * Callbacks notified when an UndoCommand is undone, redone or disposed, one method per action.
 */
package ralradex.interfaces;

import ralradex.tools.UndoCommand;

/**
 * Undo/Redo Command Callback Notification Interface
 */
public interface IUndoCommandExecuteNotification {

    void NotifyOnUndo(UndoCommand undo);

    void NotifyOnRedo(UndoCommand undo);

    void NotifyOnDispose(UndoCommand undo);

}
