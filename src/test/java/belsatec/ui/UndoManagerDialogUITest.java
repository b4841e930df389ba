/*
 * Builds an UndoManagerDialogUI over an undo manager holding two commands, A and B, sets the
 * current command to index 1 and reads the list selection once the event queue has settled.
 */
package belsatec.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

import ralradex.tools.UndoCommand;

/**
 * Undo history dialog.
 */
public class UndoManagerDialogUITest {

	@Test
	public void stepBeforeTheLastStaysSelected() throws Exception {
		UndoManager mgr = new UndoManager("UndoManagerDialogUITest");
		mgr.addCommand(UndoCommand.createCmd(new Object(), "A", 1, 0));
		mgr.addCommand(UndoCommand.createCmd(new Object(), "B", 1, 0));
		// A one-element array lets the event-thread task hand the dialog back to the test thread.
		UndoManagerDialogUI[] ui = new UndoManagerDialogUI[1];
		SwingUtilities.invokeAndWait(() -> {
			ui[0] = new UndoManagerDialogUI();
			ui[0].setUndoManager(mgr);
			ui[0].setCurrentCmd(1);
		});
		// Three empty tasks on the event thread let selection updates queued by setCurrentCmd run
		// before the check.
		for (int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> { });

		assertEquals(1, findList(ui[0].getPanel()).getSelectedIndex());
	}

	/**
	 * Returns the first JList found depth-first, or null when there is none.
	 */
	private static JList<?> findList(Container c) {
		for (Component k : c.getComponents()) {
			JList<?> l = k instanceof JList ? (JList<?>) k : k instanceof Container ? findList((Container) k) : null;
			if (l != null)
				return l;
		}
		return null;
	}
}
