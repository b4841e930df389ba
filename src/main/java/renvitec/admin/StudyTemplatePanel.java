/*
 * Shows study templates fetched through the imaging proxy in a JList beside a fixed-size preview,
 * with buttons to create, edit and inactivate them. m_arrCTemplates is the single store shared by
 * the list model, the selection listener and every button handler. The model reads that list live,
 * so handlers change the list first and then fire a model event or install a fresh model. The
 * constructor only builds widgets; loadTemplates must be called afterwards to fetch data, install
 * the model and listener, and select the first row. A change reaches the local list only if the
 * proxy call for it succeeds.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CTemplate;
import sellemex.typesg.Template;

import solmetra.types.CUser;

public class StudyTemplatePanel extends RxPanel {
	private Frame m_Owner;
	private IImagingProxy m_ImagingProxy;
	private IRxApplication m_App;
	/**
	 * Row i of the JList shows entry i here, because the model reads this list directly; stays
	 * null until a fetch succeeds.
	 */
	private ArrayList<CTemplate> m_arrCTemplates;
	private JList m_TemplateList;
	private TemplateListModel m_ListModel;
	private TemplatePreviewPanel m_TemplatePanel;
	
	public StudyTemplatePanel(Frame owner, IRxApplication app, IImagingProxy imagingProxy) {
		super(1, null);
		m_Owner = owner;
		m_ImagingProxy = imagingProxy;
		m_App = app;
		// m_App must be assigned before this call, because create_GUI asks it for the small-screen
		// modes.
		create_GUI();
	}
	
	public void loadTemplates() {
		// If the fetch throws, m_arrCTemplates keeps its previous value (null on a first call),
		// and the model then reports zero rows.
		try {
			m_arrCTemplates = m_ImagingProxy.selectCTemplates();
		} catch (Throwable e) {
			String msg = AdmText.E_MSG_TEMPLATE_SELECT_FAILED + "\n" + e.getMessage();
			RxLogWriter.LOG.info(msg, true);
			JOptionPane.showMessageDialog(m_Owner, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		// Create list model
		m_ListModel = this.new TemplateListModel();
		m_TemplateList.setModel(m_ListModel);
		// The listener is attached before the first row is selected, so that selection fires it
		// and fills the preview.
		m_TemplateList.addListSelectionListener(this.new TemplateListListener());
		if (m_arrCTemplates != null && m_arrCTemplates.size() > 0) {
			m_TemplateList.setSelectedIndex(0);
		}
	}

	private void create_GUI() {
		add(PanelFactory.createFillerY());
		
		// list of templates
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_TemplateList = new JList();		
		JScrollPane sp = new JScrollPane();
		sp.getViewport().add(m_TemplateList);
		sp.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.add(sp);
		
		// image panel for template preview
		m_TemplatePanel = this.new TemplatePreviewPanel();
		// set fixed size
		int sx = 1024;
		if (m_App.isInSmallXMode())	
			sx = 800;
		int sy = 768;
		if (m_App.isInSmallYMode())	
				sy = 600;
		Dimension d = new Dimension(sx, sy);
		JComponent tp = m_TemplatePanel.getMainPanel();
		tp.setPreferredSize(d);
		tp.setBorder(BorderFactory.createEtchedBorder());
		panel.add(tp);
		
		// The list's scroll pane is given a preferred width of 200 and the preview's height, so
		// the two line up in one row.
		Dimension d1 = sp.getMaximumSize();
		d1.height = d.height;
		d1.width = 200;
		sp.setPreferredSize(d1);
				
		// add combined panel
		add(panel);
		
		// add vertical springs
		add(PanelFactory.createFillerY());
		add(PanelFactory.createFillerY());
		
		// create buttons
		addButtonPanel();
		
		// add vertical springs
		add(PanelFactory.createFillerY());
	}

	private void addButtonPanel() {
		Action actionAdd = new AbstractAction(RxText.L_NEW) {
			public void actionPerformed(ActionEvent e) {
				onAdd();
			}
		};

		Action actionUpdate = new AbstractAction(RxText.L_UPDATE) {
			public void actionPerformed(ActionEvent e) {
				onUpdate();
			}
		};

		Action actionInactivate = new AbstractAction(RxText.L_INACTIVATE) {
			public void actionPerformed(ActionEvent e) {
				onInactivate();
			}
		};

		//create buttons
		JButton buttonAdd = new JButton(actionAdd);
		JButton buttonUpdate = new JButton(actionUpdate);
		JButton buttonInactivate = new JButton(actionInactivate);
		
		//group the buttons
		JComponent components[] = { 
				buttonAdd, buttonUpdate, null, buttonInactivate
		};
		LayoutTools.makeSameSize(components, (short) 4);
		
		//create a panel with buttons
		JPanel buttonPanel = PanelFactory.createButtonPanel(components);
		//add to main panel
		add(buttonPanel);
	}

	private void onAdd() {
		// get new template description
		String strDescription = JOptionPane.showInputDialog(m_Owner, RxText.L_DESCRIPTION,
				AdmText.L_ADD_NEW_TEMPLATE, JOptionPane.PLAIN_MESSAGE);

		//no input, exit.
		if (strDescription == null || strDescription.length() == 0) return;

		// A description already used by a loaded template is rejected with a message before any
		// dialog opens.
		if (templateExists(strDescription, AdmText.L_ADD_NEW_TEMPLATE)) {
			return;
		}
		
		// create a new template and open the dialog
		Template template = new Template();
		template.setDescription(strDescription);
		CTemplate ctemplate = new CTemplate(template);
		TemplateEditorDlg templateEditorDlg = new TemplateEditorDlg(m_App, m_Owner, ctemplate);
		templateEditorDlg.setVisible(true);
		
		// A return value of 0 from the editor counts as confirmation; any other value discards the
		// draft without calling the proxy.
		if (templateEditorDlg.getReturnValue() == 0) {
			try {
				// The object returned by the insert replaces the local draft, so the list stores
				// what the proxy gave back.
				ctemplate = m_ImagingProxy.insertCTemplate(ctemplate);
			} catch (Throwable ex) {
				// show error
				RxLogWriter.LOG.error(ex);
				JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			//set to table and reload
			int index = m_arrCTemplates.size();
			m_arrCTemplates.add(ctemplate);
			// The entry is appended before the event, so getSize already counts it; selecting the
			// new last row then fires the listener and shows its preview.
			m_ListModel.elementAdded(index);
			m_TemplateList.setSelectedIndex(m_arrCTemplates.size() - 1);
		}			
	}
	
	private void onUpdate() {
		int index = m_TemplateList.getSelectedIndex();
		if (index < 0)
			return;
		
		CTemplate ctemplate = m_arrCTemplates.get(index);
		// Editing a clone leaves the stored template untouched if the dialog is cancelled or the
		// update throws.
		CTemplate new_ctemplate = ctemplate.cloneTemplate();
		
		TemplateEditorDlg templateEditorDlg = new TemplateEditorDlg(m_App, m_Owner, new_ctemplate);
		templateEditorDlg.setVisible(true);
		
		if (templateEditorDlg.getReturnValue() == 0) {
			try {
				// Both the original and the edited clone go to the proxy, and the template it
				// returns is what gets stored.
				new_ctemplate = m_ImagingProxy.updateCTemplate(ctemplate, new_ctemplate);
			} catch (Throwable ex) {
				// show error
				RxLogWriter.LOG.error(ex);
				JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}			
			
			//set to table and reload
			m_arrCTemplates.set(index, new_ctemplate);
			// The preview is refreshed directly here because the selected index does not change,
			// so the selection listener would not fire.
			m_TemplatePanel.setTemplateLayout(new_ctemplate);
			m_ListModel.elementChanged(index);
		}
	}
	
	private void onInactivate() {
		int index = m_TemplateList.getSelectedIndex();
		if (index < 0)
			return;

		CTemplate ctemplate = m_arrCTemplates.get(index);
		Template template = ctemplate.getTemplate();

		String msg = RxText.L_INACTIVATE + "   " + template.getDescription() + "?";
		
		int opt = JOptionPane.showConfirmDialog(
			 this, msg, RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		if (opt != JOptionPane.YES_OPTION)
			return;
		
		CUser cuser = m_App.getCurrentUser();

		//set the template inactive
		Template oldTemplate = new Template(template);
		Template newTemplate = new Template(template);
		newTemplate.setStatus(5);
		newTemplate.setUpdatedDate(0);
		newTemplate.setUpdatedTime(0);
		newTemplate.setUpdatedBy(cuser.getPersonID());
		
		try {
			m_ImagingProxy.updateTemplate(oldTemplate, newTemplate);
		} catch (Throwable e) {
			msg = AdmText.E_MSG_TEMPLATE_UPDATE_FAILED + "\n" + e.getMessage();
			RxLogWriter.LOG.info(msg, true);
			JOptionPane.showMessageDialog(m_Owner, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return;
		}

		//set to table and reload
		m_arrCTemplates.remove(ctemplate);
		m_ListModel = this.new TemplateListModel();
		m_TemplateList.setModel(m_ListModel);
		revalidate();
	}

	private void onSelectionChanged() {
		// repaint to show the newly selected template
		this.repaint();
		super.repaint();
	}
	
	/**
	 * Scans in order and stops at the first template whose description equals strName exactly,
	 * case included, showing the exists message under strTitle; an empty list gives false.
	 */
	private boolean templateExists(String strName, String strTitle) {
		boolean exists = false;
		int nIndex = 0;
		int size = m_arrCTemplates.size();

		while (!exists && nIndex < size) {
			if (strName.equals(m_arrCTemplates.get(nIndex).getDescription())) {
				exists = true;
				JOptionPane.showMessageDialog(this.m_Owner, AdmText.M_TEMPLATE_EXISTS, strTitle, JOptionPane.INFORMATION_MESSAGE);
			}

			nIndex++;
		}
		return exists;
	}
	
	// the preview panel class
	private class TemplatePreviewPanel extends MultiImageFrame{
		public TemplatePreviewPanel() {
			super(m_Owner, null);
		}
	}
	
	private class TemplateListListener implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// An index of -1, as when the selection is cleared, leaves the preview as it was.
			int nIndex = m_TemplateList.getSelectedIndex();
			if (nIndex  >= 0) {
				CTemplate ctemplate = m_arrCTemplates.get(nIndex);
				m_TemplatePanel.setTemplateLayout(ctemplate);
				m_TemplatePanel.repaintFrame();
				onSelectionChanged();
			}
		}
		
	};

	/**
	 * Holds no data of its own: size and row text come straight from m_arrCTemplates, each row
	 * showing a description, and a null list counts as empty.
	 */
	private class TemplateListModel extends AbstractListModel<String> {
		@Override
		public String getElementAt(int index) {
			if (m_arrCTemplates == null)
				return null;
			
			CTemplate ctemplate =  m_arrCTemplates.get(index);
			return ctemplate.getDescription();
		}

		@Override
		public int getSize() {
			if (m_arrCTemplates == null)
				return 0;
			
			return m_arrCTemplates.size();
		}
		
		/**
		 * The entry must already be in m_arrCTemplates at nIndex, since the JList reads it back
		 * through getElementAt.
		 */
		public void elementAdded(int nIndex) {
			this.fireIntervalAdded(this, nIndex, nIndex);
		}
		
		public void elementChanged(int nIndex) {
			this.fireContentsChanged(this, nIndex, nIndex);
		}
		
	}
	
}
