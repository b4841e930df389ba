package sytavio.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.uikit.LayoutTools;

import sytavio.auxs.AuxStuff;
import sytavio.enums.MaterialGroupType;
import sytavio.res.ResDR;

import cyrerex.datatips.DataTipManager;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.Material;

/**
 * Shows the material groups on the left and the materials of the selected group on the right, with
 * buttons to add, edit and delete materials.
 */
public class MaterialsManagementPanel extends JPanel 
{
	JComponent c;//general purpose
	DefaultListModel m_MaterialGroupListModel = new DefaultListModel();
	DefaultListModel m_MaterialListModel = new DefaultListModel();
	private JPanel m_MaterialGroupsPanel;
	private JPanel n_MaterialsPanel;
	private JButton m_NewMaterialButton;
	private JButton m_EditMaterialButton;
	private JButton m_DeleteMaterialButton;
	private JList m_MaterialGroupList;
	private JList m_MaterialList;
	private MaterialEntryDialog m_MaterialEntryDialog;
	private IDentalRecordProxy m_DentalRecordProxy;
	private Frame m_MainFrame;
	private LinkedList<Material> m_Materials = new LinkedList<Material>();
	

	/**
	 * @wbp.parser.constructor
	 */
	public MaterialsManagementPanel(Frame frame, IDentalRecordProxy proxy)
	{
		m_MainFrame = frame;
		m_DentalRecordProxy = proxy;
						
		JPanel top = AuxStuff.createVerticalBox();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(top);		
		
		JPanel lr = AuxStuff.createHorizontalBox();
		top.add(lr);
		
		m_MaterialGroupsPanel = AuxStuff.createVerticalBox();
		lr.add(m_MaterialGroupsPanel); 
	
		n_MaterialsPanel = AuxStuff.createVerticalBox();
		lr.add(n_MaterialsPanel);
		
		m_MaterialGroupListModel = new DefaultListModel();
		m_MaterialGroupList = new JList(m_MaterialGroupListModel);
		DataTipManager.get().register(m_MaterialGroupList);
		m_MaterialGroupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION );
		JScrollPane mgs = new JScrollPane(m_MaterialGroupList);											
		mgs.setAlignmentX(0.f);
		m_MaterialGroupsPanel.add(c = new JLabel("Material Groups"));
		c.setAlignmentX(0.f);
		m_MaterialGroupsPanel.add(mgs);

		
		//we add a separate vertical panel to the horizontal panel, otherwise the label
		//would be centred according to the x alignment of the JScrollPane anyway
		m_MaterialListModel = new DefaultListModel();
		m_MaterialList = new JList(m_MaterialListModel);
		DataTipManager.get().register(m_MaterialList);
		m_MaterialList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane ms = new JScrollPane(m_MaterialList);
		ms.setAlignmentX(0.f);				
		n_MaterialsPanel.add(c = new JLabel("Materials in Group"));
		c.setAlignmentX(0.f);
		n_MaterialsPanel.add(ms);		
		

		JPanel ctls = AuxStuff.createHorizontalBox();
		top.add(ctls);
		ctls.add(Box.createHorizontalGlue());
		ctls.add(m_NewMaterialButton = new JButton(ResDR.L_NEW_MATERIAL));
		// All three buttons start disabled. The selection listeners below enable them.
		m_NewMaterialButton.setEnabled(false);
		ctls.add(Box.createHorizontalStrut(8));
		ctls.add(m_EditMaterialButton = new JButton(ResDR.L_EDIT_MATERIAL));
		m_EditMaterialButton.setEnabled(false);
		ctls.add(Box.createHorizontalStrut(8));
		ctls.add(m_DeleteMaterialButton = new JButton(ResDR.L_DELETE_MATERIAL));	
		m_DeleteMaterialButton.setEnabled(false);
		LayoutTools.makeSameSize(new JComponent[]{m_NewMaterialButton, 
				m_EditMaterialButton, m_DeleteMaterialButton },(short) 4);
		ctls.add(Box.createHorizontalGlue());
		
		
		// Caps the button row at its preferred height so extra vertical space goes to the lists.
		ctls.setMaximumSize(new Dimension(ctls.getMaximumSize().width, ctls.getPreferredSize().height));
		
		//LISTENERS--------------------------------------------------------------------
		
		m_MaterialGroupList.addListSelectionListener(new ListSelectionListener(){		
			public void valueChanged(ListSelectionEvent e)
			{
				// Rebuilding the model clears the material list, and with it the material
				// selection, so the edit and delete buttons are updated by the other listener.
				updateMaterialListModel();
							
				boolean ena = m_MaterialGroupList.getSelectedIndex() >= 0;
				m_NewMaterialButton.setEnabled(ena);
				String t = "";
				if (!ena)
					t = "<br>(Disabled because you have Not Selected a <bold>Material Group</bold>";
				m_NewMaterialButton.setToolTipText("<html>Insert New Material" + t + "</html>" );
				
			}});			
		
		m_MaterialList.addListSelectionListener(new ListSelectionListener(){		
			public void valueChanged(ListSelectionEvent e)
			{
				boolean ena = m_MaterialList.getSelectedIndex() >= 0;			
				m_DeleteMaterialButton.setEnabled(ena);
				String t = "";
				if (!ena)
					t = "<br>(Disabled because you have Not Selected a <bold>Material</bold>";
				m_DeleteMaterialButton.setToolTipText("<html>Delete Selected Material" + t + "</html>" );
				m_EditMaterialButton.setEnabled(ena);
				t = "";
				if (!ena)
					t = "<br>(Disabled because you have Not Selected a <bold>Material</bold>";
				m_EditMaterialButton.setToolTipText("<html>Edit Selected Material" + t + "</html>" );
				
			}});

		
		// One dialog instance is shared by the new and edit actions.
		m_MaterialEntryDialog = new MaterialEntryDialog(null);
		
		m_NewMaterialButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				addNewMaterial();			
			}});			
		
		m_DeleteMaterialButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				deleteMaterial(getSelectedMaterial());						
			}});
		
		m_EditMaterialButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				Material oldm = getSelectedMaterial();
				// The dialog edits a copy, so a cancelled edit leaves the original untouched. The
				// server gets both the old and the new version.
				Material newm = new Material(oldm);
				if (!m_MaterialEntryDialog.showDialog(newm))
					return;
				
				//update on server first
				try
				{
					m_DentalRecordProxy.updateMaterial(oldm,newm);					
				}catch(Exception ex)
				{
					// A server failure is only logged, and the in-memory list keeps the old data.
					RxLogWriter.LOG.error(ex);
					return;
				}
				
				//update list in memory so the futher updateMaterialListModel() will show up changed data
				//first we have to find oldMaterial in it
				int index = 0;
				// Matches by material ID rather than by identity, because newm is a copy. If
				// nothing matches, index ends equal to the list size.
				for (Material m : m_Materials)
					if (m.getMaterialID() == newm.getMaterialID())
						break;
					else
						index++;
				
				if (index < m_Materials.size()) //found old one
				{
					m_Materials.remove(index);
					// Put back at the same position so the list keeps its order.
					m_Materials.add(index, newm);
				}
				
				//update UI
				updateMaterialListModel();
			}});		
				
		// Runs last, so the listeners already exist when the models are filled.
		refresh();
	}

	/**
	 * Refresh both the material and the material group data.
	 */
	private void refresh()
	{		 
		try
		{
			// If this throws, m_Materials keeps its previous value.
			m_Materials = m_DentalRecordProxy.selectMaterials();
		}catch(Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}			
		updateMaterialGroupsListModel();
		updateMaterialListModel();		
	}
	
	private Material getSelectedMaterial()
	{
		// Needs a selected material. It is only called from buttons that are enabled only while a
		// material is selected.
		return ((MaterialWrapper)m_MaterialList.getModel()
			.getElementAt(m_MaterialList.getSelectedIndex())).getMaterial();	
	}
	
	private MaterialGroupType getSelectedMaterialGroup()
	{
		// Needs a selected group. The New button that leads here is enabled only while a group is
		// selected.
		return ((MaterialGroupWrapper)m_MaterialGroupList.getModel()
			.getElementAt(m_MaterialGroupList.getSelectedIndex())).getMaterialGroup();	
	}
	
	private void deleteMaterial(Material oldm)
	{
		int n = JOptionPane.showConfirmDialog(m_MainFrame,
				"Delete Material '" + oldm.getProductName() + " ("+ oldm.getBrand() + ") ?",
				"Delete Material",JOptionPane.YES_NO_OPTION);
		// 0 is JOptionPane.YES_OPTION.
		if (n == 0)
		{
			// Removed from memory only after the server call, so the material stays listed if the
			// update fails. Deletion is sent as an update with a changed status.
			try
			{
				Material newm = new Material(oldm);
				newm.setStatus(3);
				m_DentalRecordProxy.updateMaterial(oldm,newm);
				m_Materials.remove(oldm);
			}catch(Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}			
		}				
		// Runs even when the user declines, which leaves the list unchanged.
		updateMaterialListModel();	
	}
	
	private void addNewMaterial()
	{
		Material m = new Material();
		// The material type comes from the selected group, so the new material appears in that
		// group's list.
		m.setMaterialType(getSelectedMaterialGroup().intValue());
		if (!m_MaterialEntryDialog.showDialog(m))
			return;							
				
			try{				
				// m is replaced by the object the server returns, which is the instance added to
				// the list. The search below then finds it by identity. If the insert fails,
				// the user is told and nothing is selected.
				m_Materials.add(m = m_DentalRecordProxy.insertMaterial(m));					
			}
			catch(Exception e)
			{
				RxLogWriter.LOG.catching(e);
				JOptionPane.showMessageDialog(m_MainFrame, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
						
		updateMaterialListModel();			
		//select the new one in the list
		int i = 0;
		//find new material in list
		for (;i < m_MaterialListModel.size(); ++i)
			if(((MaterialWrapper)m_MaterialListModel.get(i)).getMaterial() == m)
				break;
		if (i < m_MaterialListModel.size())
			m_MaterialList.setSelectedIndex(i);
	}
		
	
	/**
	 * Update material groups array based on available data  
	 */
	private void updateMaterialGroupsListModel()
	{
		//first move everything into a list
		LinkedList<MaterialGroupWrapper> lst = new LinkedList();
		// Covers every group from FIRST up to, but not including, END.
		for (MaterialGroupType mg = 	MaterialGroupType.FIRST; mg != MaterialGroupType.END;
			mg = (MaterialGroupType) mg.next())
		{
			lst.add(new MaterialGroupWrapper(mg));
		}
		Collections.sort(lst);//sort by the MaterialGroup names
		
		m_MaterialGroupListModel.clear();
		for (MaterialGroupWrapper mg : lst)
			m_MaterialGroupListModel.addElement(mg);	
	}

	/**
	 * Update material list based on
	 * currently selected material group
	 */
	private void updateMaterialListModel()
	{		
		// Cleared before the selection check, so with no group selected the material list stays
		// empty.
		m_MaterialListModel.clear();
		LinkedList<MaterialWrapper> lst = new LinkedList<MaterialWrapper>();			
	
		int i =  m_MaterialGroupList.getSelectedIndex();
		if (i < 0)
			return;
		MaterialGroupWrapper mgt = (MaterialGroupWrapper) m_MaterialGroupListModel.getElementAt(i);
		int mgi = mgt.getMaterialGroup().intValue();
		
		// Keeps only materials whose type equals the selected group's int value.
		for (Material m : m_Materials)
			if (m.getMaterialType() == mgi)
				lst.add(new MaterialWrapper(m));
		//now sort the list
		Collections.sort(lst);		
		//and add as elements
		for (MaterialWrapper mw : lst)
			m_MaterialListModel.addElement(mw);		
	}

}
