/*
 * Keeps undo and redo histories as two stacks whose heads sit at the front of each list, and keeps
 * the two menu items' enabled state and text in step with them. doIt records a new action and runs
 * it, and doUndo and doRedo move the head action from one stack to the other before running it.
 */
package sytavio.menueditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JMenuItem;

/**
 * UndoManager for Menuedit-Functionality
 */
public class UndoManager
{
	private LinkedList	m_Undoables	= new LinkedList();
	private LinkedList	m_Redoables	= new LinkedList();
	private JMenuItem	m_UndoMenuItem;
	private JMenuItem	m_RedoMenuItem;

	public UndoManager(JMenuItem undoitem, JMenuItem redoItem)
	{
		m_UndoMenuItem = undoitem;
		// The menu items drive undo and redo directly; updateMenuItems runs at the end of
		// construction, so both items start disabled.
		m_UndoMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doUndo();
			}
		});
		m_RedoMenuItem = redoItem;
		m_RedoMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doRedo();
			}
		});
		updateMenuItems();
	}
	
	private void doRedo()
	{
		// removeFirst throws on an empty list; the item is disabled whenever the redo stack is
		// empty, which keeps the menu from calling this in that state.
		Undoable doable = (Undoable)m_Redoables.removeFirst();
		m_Undoables.addFirst(doable);
		// The stacks and menus are updated before the action runs, so if reDo throws, the entry
		// has already moved to the undo stack.
		updateMenuItems();
		doable.reDo();
	}
	
	private void doUndo()
	{
		// Mirrors doRedo: the head undo entry becomes the head redo entry before unDo runs.
		Undoable doable = (Undoable)m_Undoables.removeFirst();
		m_Redoables.addFirst(doable);
		updateMenuItems();
		doable.unDo();
	}

	private void updateMenuItem(String text, LinkedList doables, JMenuItem menuItem)
	{
		if(doables.isEmpty())
		{
			menuItem.setEnabled(false);
			menuItem.setText(text);
		}
		else
		{
			menuItem.setEnabled(true);
			// The label names the next action; for example, "Undo" with a head entry named "Move
			// node" reads "Undo Move node".
			menuItem.setText(text+" "+((Undoable)doables.getFirst()).getName());
		}
	}
	
	private void updateMenuItems()
	{
		updateMenuItem("Undo", m_Undoables, m_UndoMenuItem);
		updateMenuItem("Redo", m_Redoables, m_RedoMenuItem);
	}
	
	public void doIt(Undoable doer)
	{
		// Any new action discards the redo history, so after an undo followed by a fresh action,
		// the undone step can no longer be redone.
		m_Redoables.clear();
		m_Undoables.addFirst(doer);
		updateMenuItems();
		doer.doIt();
	}
}
