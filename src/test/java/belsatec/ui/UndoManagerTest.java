/*
 * Drives UndoManager with UndoCommands whose executor only counts redos. One test adds an UPDATE
 * command after an undo and checks that it is stored as its own step instead of replacing the
 * undone one. The other test disposes one executor while a second executor's command is undone,
 * and checks that this command can still be redone.
 */
package belsatec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.UndoCommand;

/**
 * Undo history kept by UndoManager.
 */
public class UndoManagerTest {

	/** Counts the redos it is asked to run. */
	private static class CountingExecutor implements IUndoCommandExecute {
		/**
		 * Counts the calls to Redo; the dispose test reads it to prove that RedoLast reached this
		 * executor.
		 */
		int m_Redos;

		public void Undo(UndoCommand undo) {
		}

		public void Redo(UndoCommand undo) {
			m_Redos++;
		}

		public void Dispose(UndoCommand undo) {
		}
	}

	@Test
	public void updateAfterUndoIsStoredAsNewStep() {
		UndoManager mgr = new UndoManager("UndoManagerTest.update");
		Object target = new Object();
		CountingExecutor ex = new CountingExecutor();
		UndoCommand first = UndoCommand.createCmd(target, "Level", 1, 0);
		first.setExecutor(ex);
		mgr.addCommand(first);
		mgr.UndoLast();

		UndoCommand second = UndoCommand.createCmd(target, "Level", 2, 0);
		second.setExecutor(ex);
		// UPDATE is given while first is undone; the assertions expect two entries, with second at
		// index 1 rather than in first's place.
		mgr.addCommand(second, UndoManager.UPDATE);

		assertEquals(2, mgr.getModel().size());
		assertSame(second, mgr.getModel().get(1));
	}

	@Test
	public void disposeOfOtherExecutorKeepsUndoneStepForRedo() {
		UndoManager mgr = new UndoManager("UndoManagerTest.dispose");
		CountingExecutor exA = new CountingExecutor();
		CountingExecutor exB = new CountingExecutor();
		UndoCommand a = UndoCommand.createCmd(new Object(), "A", 1, 0);
		a.setExecutor(exA);
		UndoCommand b = UndoCommand.createCmd(new Object(), "B", 1, 0);
		b.setExecutor(exB);
		mgr.addCommand(a);
		mgr.addCommand(b);
		mgr.UndoLast();

		mgr.dispose(exA);
		mgr.RedoLast();

		assertEquals(1, exB.m_Redos);
		assertEquals(1, mgr.getCurrentCommandIndex());
	}
}
