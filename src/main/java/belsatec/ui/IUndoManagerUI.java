/*
 * UI for an undo manager: it is given the manager, a parent component and a frame, builds its
 * panel in createUI, shows the current command and switches visibility.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JComponent;

public interface IUndoManagerUI 
{
    void setUndoManager(UndoManager aUndoManager);
	void setVisible(boolean aValue);
	void setCurrentCmd(int aCommand);
	void setParent(Component aParent);
	void setFrame(Frame aFrame);
	JComponent getPanel();
	void createUI(); 
}
