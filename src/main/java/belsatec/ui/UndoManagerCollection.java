/*
 * Holds one UndoManager per id, created on first request, plus a single IUndoManagerUI that all
 * managers share and that is pointed at the active one. The kind of UI is fixed by the id of the
 * first manager that asks for it.
 */
package belsatec.ui;

import java.util.HashMap;

import ralradex.tools.RxLogWriter;

/**
 * 
 * wrapper class for UndoManager, to handle multiple instances
 * of UndoManager identified by id
 */
class UndoManagerCollection { 
	HashMap<String, UndoManager> m_UndoManagers = new HashMap();
	private IUndoManagerUI m_UI;
	Object m_Lock = new Object();
	private String m_CurrentManager;
	
	public UndoManager getInstance(String id) {
		
		UndoManager instance;
		synchronized(m_Lock) {

			if (!m_UndoManagers.containsKey(id)) {
				UndoManager newInstance = new UndoManager(id);
				m_UndoManagers.put(id, newInstance);
			}
			instance = m_UndoManagers.get(id);
			
			// True on every lookup while only one manager exists, so that manager stays active and
			// bound to the UI; m_UI is already set because the UndoManager constructor calls
			// getUI.
			if (m_UndoManagers.size()==1) {
				
				m_CurrentManager = id;
				m_UI.setUndoManager(instance);
			}
		}
		return instance;
		
	}
	public void setActiveManager(String id) {
		m_CurrentManager = id;
		UndoManager mgr = getInstance(id);
		m_UI.setUndoManager(mgr);
	}
	public String getActiveManager() {
		return m_CurrentManager;
	}
	public IUndoManagerUI getUI(String id) {
		IUndoManagerUI ui;
		synchronized(m_Lock) {
		
		// Created once; later callers get this same UI whatever id they pass.
		if (m_UI==null) {
			
			if (id.equals(UndoManager.UNDO_MANAGER_MODULE_SMILEDESIGN)) { 
				RxLogWriter.LOG.debug("UndoManager::getUI(): creating UndoManagerDropDownListUI");
				m_UI = new UndoManagerDropDownListUI();
			} else {
				RxLogWriter.LOG.debug("UndoManager::getUI(): creating UndoManagerDialogUI");
				m_UI = new UndoManagerDialogUI();
			}
		}
		ui = m_UI;
		}
		return ui;
	}
	public IUndoManagerUI getDropDownListUI() {
		IUndoManagerUI ui;
		
		synchronized(m_Lock) {
		
			if (m_UI==null) {
				
				m_UI = new UndoManagerDropDownListUI();
			
			}
			ui = m_UI;
		}
		return ui;
	}

}
