/*
 * Keeps a linear undo/redo history for one id as UndoCommand entries in a DefaultListModel. A "no
 * changes" sentinel is kept at index 0, and currentCmd points at the last applied entry.
 * addCommand drops any undone tail and then appends or merges the new command; UndoLast and
 * RedoLast move currentCmd back or forward while calling Undo or Execute. Each change of position
 * is pushed to an IUndoManagerUI that all managers share through the static UndoManagerCollection.
 * Listener registrations are queued and only applied when the next undo/redo notification is sent.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.event.ListDataListener;

import belsatec.res.ResBase;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;

public class UndoManager {

	public static final String UNDO_MANAGER_MODULE_SMILEDESIGN = "UNDO_MANAGER_MODULE_SMILEDESIGN";
	public static final String UNDO_MANAGER_MODULE_IMAGE2D     = "UNDO_MANAGER_MODULE_IMAGE2D";

	/**
	 * Shared registry of all managers by id; it also owns the single UI that each manager's m_UI
	 * is taken from.
	 */
	static UndoManagerCollection m_UndoManagers                = new UndoManagerCollection();


	// NB: Update type
	public static final int DEFAULT                         = 0; // default (isolated) single command
	/**
	 * With UPDATE, a command equal to the last one is not appended; instead its onSameCommand
	 * handler receives the last command, and the history length stays the same.
	 */
	public static final int UPDATE                      	 = 1; // merge/update existing commands

	/**
	 * Operation codes for notifyUndoListeners; the onUndo/onRedo hooks pass the same values as the
	 * literals 1 to 4.
	 */
	public static final int OPERATION_UNDO_STARTED  = 1;
	public static final int OPERATION_UNDO_FINISHED = 2;
	public static final int OPERATION_REDO_STARTED  = 3;
	public static final int OPERATION_REDO_FINISHED = 4;

	private IUndoManagerUI m_UI                   = null;

	private DefaultListModel m_Model;
	/**
	 * Index 0 holds the sentinel, so a value of 0 means there is nothing left to undo.
	 */
	private int currentCmd                        = -1;	// index of last executed command in DefaultListModel
	/**
	 * The entry that the next added command is compared with through sameCommand; compactHistory
	 * and dispose reset it to the entry at the new position.
	 */
	private UndoCommand m_LastCommand;
	private String m_Id;
	private Component m_Component;
	/**
	 * Static, so initModel and getInstance are serialized across all managers, not per instance.
	 */
	private static Object m_Lock  				  = new Object();

	/**
	 * Sentinel placed at index 0 by initModel; UndoLast and RedoLast never call Undo or Execute on
	 * it.
	 */
	private UndoCommand NOCHANGES                 = new UndoCommand(ResBase.L_NO_CHANGES);
	
	private boolean DEBUG                         = false;
	private java.awt.Frame m_Frame;
	
    /**
     * Live listener list; it is only modified inside notifyUndoListeners.
     */
    private ArrayList<IUndoManagerListener> m_UndoListeners          = new ArrayList();
    /**
     * Pending add/remove requests. They are applied at notify time under this list's lock, so a
     * listener can register or unregister from inside a callback without changing the list that is
     * being iterated.
     */
    private ArrayList<UndoListenerStatus> m_UndoListenersChange   	 = new ArrayList();
    
    /**
     * One queued listener change, either ADDED or REMOVED.
     */
    final class UndoListenerStatus {
    	public static final int ADDED   = 1;
    	public static final int REMOVED = 2;

    	public int status     			= ADDED;
    	public IUndoManagerListener listener;

    	public UndoListenerStatus(IUndoManagerListener l, int s) {
    		listener = l; status = s;
    	}
    }
    
	/**
	 * Returns the manager for id and has the collection create it on first request; the static
	 * lock is held around the lookup so that concurrent callers get the same instance.
	 */
	public static UndoManager getInstance(String id) {
		UndoManager instance;
		synchronized(m_Lock) {
			if (m_UndoManagers == null) {
				RxLogWriter.LOG.debug("UndoManager::created()");
				m_UndoManagers = new UndoManagerCollection();
			}
			instance = m_UndoManagers.getInstance(id);
		}
		return instance;
	}

	/**
	 * Makes the manager for id the one that the shared UI shows, and creates that manager if it
	 * does not exist yet.
	 */
	public static void setActiveManagerUI(String id) {
		synchronized(m_Lock) {
			m_UndoManagers.setActiveManager(id);
		}
	}
	
	public UndoManager(String id) {
		RxLogWriter.LOG.debug("UndoManager " + id + " created");
		m_Id = id;

		initModel();

	}

	/**
	 * Resets the history to just the sentinel, with currentCmd 0 and the sentinel as
	 * m_LastCommand. Existing entries are cleared without Dispose, so DisposeAll disposes them
	 * before calling this.
	 */
	public synchronized void initModel() {
		RxLogWriter.LOG.debug("UndoManager::initModel()");
		synchronized(m_Lock) {
			if (m_Model==null) {
				m_Model = new DefaultListModel();
			}
			m_Model.clear();
			m_Model.addElement(NOCHANGES);

			// This can run while the collection is creating this instance under its own lock;
			// getUI takes that lock again, which Java monitors allow for the same thread.
			m_UI = m_UndoManagers.getUI(m_Id);

			m_LastCommand = NOCHANGES;
			currentCmd = m_Model.size()-1;
		}
	}
	public void showUI(Component c) {
		if (m_UI != null)
			m_UI.setVisible(true);
	}

	public void hideUI() {
		if (m_UI != null)
			m_UI.setVisible(false);
	}
	/**
	 * Removes each entry above currentCmd, disposing them from the tail down, so the redo history
	 * is discarded once a new command arrives. Example: with size 5 and currentCmd 2, entries 4
	 * and 3 are removed and entry 2 becomes m_LastCommand. Nothing happens when currentCmd already
	 * points at the last entry.
	 */
	private synchronized void compactHistory() {
		if (!m_Model.isEmpty() && currentCmd>-1 && currentCmd != m_Model.size()-1)  {

			if (DEBUG)
				RxLogWriter.LOG.debug("Undomanager::addCommand() - cleaning up old history points");
			while (!m_Model.isEmpty() &&
					m_Model.size()-1 > currentCmd) {

				int indx = m_Model.size()-1;
				UndoCommand oldCmd = (UndoCommand) m_Model.get(indx);
				m_Model.remove(indx);
				if (oldCmd!=null) {
					if (DEBUG)
						RxLogWriter.LOG.debug("\t clean history point cmd: " + oldCmd.getCommandId());
					oldCmd.Dispose();
				}
				if (DEBUG)
					RxLogWriter.LOG.debug("\t  commands size: " + m_Model.size() + " currentCmd: " + currentCmd);
			}
			m_LastCommand = (UndoCommand) m_Model.get(m_Model.size()-1);
		}
		if (DEBUG)
			RxLogWriter.LOG.debug("\t  commands size: " + m_Model.size() + " currentCmd: " + currentCmd + " adding new CMD");
	}

	public void addCommand(UndoCommand cmd) {

		// default update type adds the command as a new list entry
		addCommand(cmd, DEFAULT);
	}
	/**
	 * Afterwards currentCmd is the last index. With DEFAULT, or when the command differs from
	 * m_LastCommand, the command is appended and becomes m_LastCommand.
	 */
	public synchronized void addCommand(UndoCommand cmd, int updateType) {

		if (DEBUG)
			RxLogWriter.LOG.debug("Undomanager::addCommand(): currentCmd: " + currentCmd + " m_Model: " + m_Model.size());

		// if we have executed some commands (and undone them)
		// drop the undone ones before accepting the new command
		compactHistory();



		/*
		 * if last command is same command, either add it or merge it into the existing one,
		 * depending on update type.
		 */
		if (m_LastCommand!=null) {
			if (m_LastCommand.sameCommand(cmd)) {
				
				if (DEBUG)
					RxLogWriter.LOG.debug("m_LastCommand is same: new cmd: value:" + m_LastCommand.getValue("Value") + " undoValue: " + m_LastCommand.getValue("UndoValue"));
				if (DEBUG)
					RxLogWriter.LOG.debug("new cmd                       : value:" + cmd.getValue("Value") + " undoValue: " + cmd.getValue("UndoValue"));
				
				switch(updateType) {
					case DEFAULT:
						if (DEBUG)
							RxLogWriter.LOG.debug("ADD, adding new cmd");
						m_Model.addElement(cmd);
						m_LastCommand = cmd;
						break;
					case UPDATE:
						if (DEBUG)
							RxLogWriter.LOG.debug("UPDATE, calling onSameCommand handler");
						// Only the handler runs here; the model and m_LastCommand keep the
						// previous entry, so later UPDATE calls keep comparing against that same
						// entry.
						cmd.onSameCommand(cmd, m_LastCommand);
						break;
					// Any other updateType only logs and stores nothing, unless DEBUG is set, in
					// which case it throws.
					default:
						RxLogWriter.LOG.debug("not supported:" + updateType);
						// not supported
						if (DEBUG)
							throw new RuntimeException("not supported UndoCommand type: " + updateType);
						break;
				}

			}
			else { // new command
				if (DEBUG)
					RxLogWriter.LOG.debug("new command, adding");
				
				m_Model.addElement(cmd);
				m_LastCommand = cmd;
			}

		}
		else {
			m_Model.addElement(cmd);
			m_LastCommand = cmd;
		}


		// Also runs in the UPDATE case, where the size did not change, so the UI is re-synced to
		// the tail.
		currentCmd = m_Model.size()-1;
		if (DEBUG)
			RxLogWriter.LOG.debug("currentCmd: value:" + ((UndoCommand) m_Model.get(currentCmd)).getValue("Value") + " undoValue: " + ((UndoCommand) m_Model.get(currentCmd)).getValue("UndoValue"));

		if (DEBUG)
			RxLogWriter.LOG.debug("Undomanager::addCommand done currentCmd: " + currentCmd + " m_Model: " + m_Model.size() + ":" +cmd.getCommandId());

		if (cmd.getExecutor()==null) {
			if (DEBUG)
				RxLogWriter.LOG.debug(" CMD: NO EXECUTOR");
		}

		if (m_UI!=null) {

			if (DEBUG) 
				RxLogWriter.LOG.debug("Setting currentCmd to UI");

			m_UI.setCurrentCmd(currentCmd);
		} else {
			if (DEBUG) 
				RxLogWriter.LOG.debug("m_UI is null");
		}

	}

	public void dumpCommandState(UndoCommand cmd) {
		String str = "currentCmd: " + currentCmd;

		str += " modelSize : " + m_Model.size();

		if (cmd!=null)
			str += " cmd: " + cmd.getCommandId();
		if (m_LastCommand!=null)
			str += " m_LastCommand: " + m_LastCommand.getCommandId();

		RxLogWriter.LOG.debug(str);
	}
	/**
	 * Undoes the entry at currentCmd and steps back by one; index 0 is never undone, so with
	 * currentCmd 0 only a log line is written. Example: with size 4 and currentCmd 3, Undo runs on
	 * entry 3 and currentCmd becomes 2, after which RedoLast can execute that entry again.
	 */
	public synchronized void UndoLast()  {
		if (DEBUG) {
			RxLogWriter.LOG.debug("UndoLast()");
			dumpCommandState(null);
		}

		if (currentCmd > 0 && currentCmd < m_Model.size()) {
			UndoCommand cmd = (UndoCommand) m_Model.get(currentCmd);
			if (cmd!=null && cmd!=NOCHANGES) {

				if (DEBUG) {
					dumpCommandState(cmd);
				}

				cmd.Undo();
				m_LastCommand = cmd;

			}
			currentCmd-=1;

		}
		else {
			RxLogWriter.LOG.debug("Undo history is empty, nothing to undo");
		}

		updateList();

	}
	/**
	 * Steps forward to the entry after currentCmd and calls Execute on it; when currentCmd is
	 * already the last index, nothing is executed. Example: with size 4 and currentCmd 1,
	 * currentCmd moves to 2 and entry 2 is executed.
	 */
	public synchronized void RedoLast()  {
		if (DEBUG)
			RxLogWriter.LOG.debug("RedoLast()");
		if (currentCmd>-1 && currentCmd<m_Model.size()-1) {

			currentCmd+=1;

			UndoCommand cmd = (UndoCommand) m_Model.get(currentCmd);

			if (cmd!=null && cmd!=NOCHANGES) {

				if (DEBUG) {
					dumpCommandState(cmd);
				}

				cmd.Execute();
			}

			m_LastCommand=cmd;
		}
		else {
			if (DEBUG) {
				RxLogWriter.LOG.debug("Undo history is empty, nothing to redo");
				dumpCommandState(null);
			}
		}
		updateList();

	}
	/**
	 * Repeats UndoLast until currentCmd reaches the sentinel at 0; each call lowers currentCmd by
	 * one, so the loop makes currentCmd calls.
	 */
	public synchronized void UndoAll() {
		if (DEBUG)
			RxLogWriter.LOG.debug("UndoAll(): currentCmd " + currentCmd + " commands: " + m_Model.size());
		while (currentCmd>0 && currentCmd<m_Model.size()) {
			UndoLast();
		}
	}
	/**
	 * Disposes each entry from the tail down, the sentinel included, then rebuilds the history
	 * with initModel; the parent component shows a wait cursor meanwhile.
	 */
	public synchronized void DisposeAll() {
		if (DEBUG)
			RxLogWriter.LOG.debug("UndoManger: " + m_Id + ": DisposeAll()");
		hideUI();
		if (m_Component!=null) {
			m_Component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			m_Component.repaint();
		}

		while (m_Model.size()>0) {
			int idx = m_Model.getSize()-1;
			UndoCommand cmd = (UndoCommand) m_Model.get(idx);
			if (cmd!=null) {
				cmd.Dispose();
			}
			m_Model.remove(idx);
		}

		// Interim values; initModel right below sets m_LastCommand to the sentinel and currentCmd
		// to 0.
		currentCmd    = 0;
		m_LastCommand = null;
		m_Model.clear();

		initModel();
		updateList();
		if (m_Component!=null) {
			m_Component.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_Component.repaint();
		}
	}
	/**
	 * Pushes currentCmd to the UI; this is how the UI follows undo, redo and removals.
	 */
	private synchronized void updateList() {
		if (m_UI!=null) {
			m_UI.setCurrentCmd(currentCmd);
		}


	}
	/**
	 * Removes each entry whose executor is the given object and leaves the sentinel and all other
	 * entries. Example: [sentinel, a(X), b(Y), c(X)] with currentCmd 3 and executor X leaves
	 * [sentinel, b] with currentCmd 1; with currentCmd 2 only a counts as applied, and currentCmd
	 * again becomes 1.
	 */
	public synchronized void dispose(IUndoCommandExecute execute) {
		if (DEBUG) {
			RxLogWriter.LOG.debug("UndoManager::dispose() currentCmd:" + currentCmd + " modelSize: " + m_Model.size() + " executer: " + execute);
		}

		LinkedList<UndoCommand> toDelete = new LinkedList<UndoCommand>();

		// Model listeners are detached for the bulk removal so that they get no per-element
		// events, and they are reattached at the end.
		ListDataListener[] dataListeners = m_Model.getListDataListeners();
		if (dataListeners!=null) {
			for (ListDataListener ld : dataListeners) {
				m_Model.removeListDataListener(ld);
			}
		}
		// curCmd only feeds the debug logging; currentCmd is recomputed from removedApplied
		// further down.
		int curCmd = currentCmd;
		int removedApplied = 0;
		// Stops at index 1, so the sentinel at 0 is never collected.
		for (int i=m_Model.size()-1; i>0; i--) {
			UndoCommand cmd = (UndoCommand) m_Model.get(i);
			if (cmd!=null && cmd.getExecutor()==execute) {
				toDelete.add(cmd);
				if (i<=currentCmd) removedApplied++;
			}
		}
		for (UndoCommand cmd : toDelete) {
			cmd.Dispose();
			m_Model.removeElement(cmd);
			curCmd--;
			if (DEBUG)
				RxLogWriter.LOG.debug("UndoManager::dispose removed cmd:" + cmd.getCommandId() + " " + cmd.getCommandTitleString() + " curCmd now: " + curCmd + " modelSize: " + m_Model.size());
		}

		if (DEBUG)
			RxLogWriter.LOG.debug("UndoManager::dispose done: curCmd now: " + curCmd + " modelSize: " + m_Model.size());

		// The position moves down by the number of removed entries that were applied, so undone
		// entries stay available for redo.
		currentCmd    = currentCmd - removedApplied;
		updateList();
		// Binds m_LastCommand to the entry now at the position, so the next addCommand compares
		// against it.
		m_LastCommand = (UndoCommand) m_Model.get(currentCmd);

		if (dataListeners!=null) {
			for (ListDataListener ld : dataListeners) {
				m_Model.addListDataListener(ld);
			}
		}
	}

	public DefaultListModel getModel() { return m_Model; }

	public String getId() { return m_Id; }

	public void debugDump() {
		if(DEBUG) {
			RxLogWriter.LOG.debug("UndoManager: id: " + m_Id + " currentCmd:" + currentCmd + " m_lastCommand: " + m_LastCommand.getCommandId() + " modelSize: " + m_Model.size());
		}
		if(m_UI==null )
			RxLogWriter.LOG.debug("\t UI is null");

	}

	/**
	 * Stored for the cursor changes and passed on to the UI when one exists.
	 */
	public void setParent(Component c) {
		m_Component = c;
		if (m_UI!=null) {
			m_UI.setParent(m_Component);
		}
	}
	public void setFrame(java.awt.Frame frame) {
		m_Frame = frame;
		if (m_UI!=null) {
			m_UI.setFrame(m_Frame);
		}
	}
	public void createUI() {
		if (m_UI!=null) {
			m_UI.createUI();
		}
	}
	public IUndoManagerUI getUI() { return m_UI; }
	public int getCurrentCommandIndex() {
		if (DEBUG)
			RxLogWriter.LOG.debug("getCurrentCommandIndex: " + currentCmd);
		return currentCmd;
	}

	/**
	 * Removes the run of entries directly below currentCmd that match cmdToCompress through
	 * sameCommand and keeps the entry at currentCmd; the scan stops at the first non-matching
	 * entry or at index 1. Example: [sentinel, a, b1, b2, b3] with currentCmd 4 and a b-like
	 * command removes b2 and b1, which leaves [sentinel, a, b3] and currentCmd 2.
	 */
	public synchronized void compressLastCommands(UndoCommand cmdToCompress) {

		LinkedList<UndoCommand> toCompress = new LinkedList<UndoCommand>();

		if ((currentCmd<2) && DEBUG) {
			RxLogWriter.LOG.debug("compressLastCommands - no commands to compress");
		}

		for (int i=currentCmd-1; i>0; i--) {
			UndoCommand cmd = (UndoCommand) m_Model.get(i);
			if (!cmdToCompress.sameCommand(cmd)) break;

			if (DEBUG)
				RxLogWriter.LOG.debug("compressLastCommands - adding to compress idx: " + i + " cmd: " + cmd.toString());
			toCompress.add(cmd);
		}
		for (UndoCommand cmd : toCompress) {
			cmd.Dispose();
			m_Model.removeElement(cmd);
			// currentCmd becomes the last index after each removal, whatever it pointed at before.
			currentCmd = m_Model.size()-1;
			if (DEBUG)
				RxLogWriter.LOG.debug("compressLastCommands - removed compressed cmd currentCmd: " + currentCmd + " : " + cmd.toString());
		}
	}

	/**
	 * Same scan as compressLastCommands, but it starts at currentCmd itself, so the current entry
	 * is removed too. Example: [sentinel, a, b1, b2] with currentCmd 3 removes b2 and b1 and
	 * leaves currentCmd 1.
	 */
	public synchronized void removeLastCommands(UndoCommand cmdToRemove) {

		LinkedList<UndoCommand> list = new LinkedList<UndoCommand>();



		if ((currentCmd<2) && DEBUG) {
			RxLogWriter.LOG.debug("removeLastCommands - no commands to compress");
		}

		for (int i=currentCmd; i>0; i--) {
			UndoCommand cmd = (UndoCommand) m_Model.get(i);
			if (!cmdToRemove.sameCommand(cmd)) break;

			if (DEBUG)
				RxLogWriter.LOG.debug("removeLastCommands - adding to list idx: " + i + " cmd: " + cmd.toString());
			list.add(cmd);
		}
		for (UndoCommand cmd : list) {
			cmd.Dispose();
			m_Model.removeElement(cmd);
			currentCmd = m_Model.size()-1;
			if (DEBUG)
				RxLogWriter.LOG.debug("removeLastCommands - removed cmd currentCmd: " + currentCmd + " : " + cmd.toString());
		}
	}

    /**
     * The start and finish hooks for undo and redo switch the busy cursor and notify listeners
     * with the matching operation code.
     */
    public void onRedoStarted(int idx)
    {
    	setBusyCursor();
    	notifyUndoListeners(3);
    }

    public void onRedoFinished(int idx)
    {
    	setDefaultCursor();
        notifyUndoListeners(4);
    }


	public void onUndoStarted(int i) {

    	setBusyCursor();
        notifyUndoListeners(1);

    }

    public void onUndoFinished(int i) {

    	setDefaultCursor();
        notifyUndoListeners(2);
    }



	/**
	 * Sets the wait cursor on the parent component, the frame and the UI panel, whichever of them
	 * exist; setDefaultCursor undoes this on the same three.
	 */
	private void setBusyCursor() {
		RxLogWriter.LOG.debug("UndoManager.setBusyCursor()");
    	if (m_Component!=null) {
    		m_Component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    		m_Component.repaint();
    	}
    	if (m_Frame!=null) {
    		m_Frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    		m_Frame.repaint();
    	}
        if (m_UI!=null) {
        	javax.swing.JComponent panel = m_UI.getPanel();
        	if (panel!=null) {
        		panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        		panel.repaint();
        	}
        }
	}
    private void setDefaultCursor() {
    	if (m_Component!=null) {
    		m_Component.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    		m_Component.repaint();
    	}
    	if (m_Frame!=null) {
    		m_Frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    		m_Frame.repaint();
    	}
        if (m_UI!=null) {
        	javax.swing.JComponent panel = m_UI.getPanel();
        	if (panel!=null) {
        		panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        		panel.repaint();
        	}
        }

    }



    /**
     * The listener is only queued here and gets events from the next notifyUndoListeners call on.
     */
    public void addUndoListener(IUndoManagerListener listener) {
        synchronized(m_UndoListenersChange) {
        	if (listener==null)
        		RxLogWriter.LOG.debug("addUndoListener: Listener is null!");
        	else
        		m_UndoListenersChange.add(new UndoListenerStatus(listener, UndoListenerStatus.ADDED));
        }
    }

    /**
     * Queued like additions; the removal is applied before the next notification is delivered.
     */
    public void removeUndoListener(IUndoManagerListener listener) {
        synchronized(m_UndoListenersChange) {
            m_UndoListenersChange.add(new UndoListenerStatus(listener, UndoListenerStatus.REMOVED));
        }
    }

    /**
     * First applies the queued changes in request order, then delivers the event to each listener
     * outside the change lock.
     */
    public void notifyUndoListeners(int operationType) {
        synchronized(m_UndoListenersChange) {
            for(UndoListenerStatus listener: m_UndoListenersChange) {
                switch(listener.status) {
                    case UndoListenerStatus.ADDED:
                        // Removing before adding keeps a listener registered at most once, even if
                        // it was added twice.
                        m_UndoListeners.remove(listener.listener);
                        m_UndoListeners.add(listener.listener);
                        break;
                    case UndoListenerStatus.REMOVED:
                        m_UndoListeners.remove(listener.listener);
                        break;
                }
            }
            m_UndoListenersChange.clear();
        }
        if (operationType==UndoManager.OPERATION_UNDO_STARTED)
        {
            for(IUndoManagerListener listener: m_UndoListeners) {
            	if (listener!=null)
            		listener.onUndoStarted();
            	else
            		RxLogWriter.LOG.debug("Listener is null!");
            }
        } else if (operationType==UndoManager.OPERATION_UNDO_FINISHED)
        {
            for(IUndoManagerListener listener: m_UndoListeners) {
               	if (listener!=null)
               		listener.onUndoFinished();
               	else
               		RxLogWriter.LOG.debug("Listener is null!");
            }
        }
        else if (operationType==UndoManager.OPERATION_REDO_STARTED)
        {
        	for(IUndoManagerListener listener: m_UndoListeners) {
        		if (listener!=null)
        			listener.onRedoStarted();
        		else
        			RxLogWriter.LOG.debug("Listener is null!");
        	}
        }
        else if (operationType==UndoManager.OPERATION_REDO_FINISHED)
        {
        	for(IUndoManagerListener listener: m_UndoListeners) {
        		if (listener!=null)
        			listener.onRedoFinished();
        		else
        			RxLogWriter.LOG.debug("Listener is null!");
        	}
        }
        else
        {
        	// Any code outside 1 to 4 only logs.
        	RxLogWriter.LOG.debug(" UNKNOWN CMD: " + operationType);
        }

    }


}
