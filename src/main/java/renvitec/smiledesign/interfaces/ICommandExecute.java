/*
 * Handler that runs, reverts or releases a Command object passed in by the caller.
 */
package renvitec.smiledesign.interfaces;

import renvitec.smiledesign.controls.Command;

public interface ICommandExecute
{
    public void Execute(Command cmd);
    public void Undo(Command cmd);
    public void Dispose(Command cmd);
}
