/*
 * Contract for an undoable action that can run, revert and release itself.
 */
package renvitec.smiledesign.interfaces;

public interface ICommand
{
    public void Execute();
    public void Undo();
    public void Dispose();

}
