package ralradex.interfaces;

/**
 * Undo/Redo Command Interface
 */
public interface IUndoCommand {

    /**
     * Each command supplies its own Execute, Undo and Dispose behaviour.
     */
    void Execute();

    void Undo();

    void Dispose();

}
