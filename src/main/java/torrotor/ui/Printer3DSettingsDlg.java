/*
 * Edits the stored 3D printer profiles, each holding a guide thickness, a gap to teeth and a gap
 * to sleeve, loaded through the image controller's base proxy. In edit mode a combo box picks a
 * profile, and selectPrinter copies its values into three numeric fields. Field listeners write
 * user edits back into the in-memory m_printers array and set m_changesWereMade, and OK then saves
 * the whole array. The add button opens a nested instance in add mode, which shows a name field
 * instead of the combo and stores one new profile on OK, after which the outer dialog reloads its
 * list. Deletion goes to storage at once rather than waiting for OK.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.ui.IncrementPanel;
import belsatec.ui.TextButtonPanel;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.IRxTextFieldListener;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.Printer3DSettings;
import ralradex.tools.RxLogWriter;

public class Printer3DSettingsDlg extends RxDialog
{
	ImageController m_imageController = null;
	/**
	 * Profiles listed in the combo, in the same order: the combo's selected index is used directly
	 * as an index into this array, so every change to one must be matched in the other.
	 */
	Printer3DSettings.Printer3D m_printers[] = null;
	JComboBox<String> printer_selection = null;
	String m_preselectPrinter = null;
	
	RxTextField nameField = null;
	RxTextField thicknessField = null;
	RxTextField gapTeethField = null;
	RxTextField gapSleeveField = null;
	
	/**
	 * Set while selectPrinter fills the fields from code, so the field listeners do not treat
	 * those writes as user edits.
	 */
	boolean m_indexSelection = false;
	/**
	 * Becomes true on the first user edit; onOK saves only when it is set, and the add action uses
	 * it to decide whether to carry unsaved edits over after reloading the list.
	 */
	boolean m_changesWereMade = false;
	boolean m_addMode = false;
	
	/** 
	 * If addMode == true, a name field for a new printer is shown instead of the printer selection
	 **/
	public Printer3DSettingsDlg(ImageController controller, Window parent, String preselectPrinter, boolean addMode)
	{
		super(parent, (addMode ? ResImg3D.L_3D_PRINTERS_ADD_TITLE : ResImg3D.L_3D_PRINTERS_EDIT_TITLE), true, false, true);
		m_addMode = addMode;
		// The returned list may be null; createGUI and selectPrinter both check for that.
		m_printers = Printer3DSettings.get3DPrinters(controller.getBaseProxy());
		m_preselectPrinter = preselectPrinter;
		m_imageController = controller;
		createGUI();
	}
	
	/**
	 * Copies the values of the first profile whose name matches, ignoring case, into the three
	 * fields; a null or unknown name leaves the fields as they are. For example, a thickness of
	 * 2.0 is shown as "2.0" through Double.toString.
	 */
	private void selectPrinter(String printerName)
	{
		if (printerName != null && m_printers != null)
		{
			for (Printer3DSettings.Printer3D pri : m_printers)
			{
				if (pri.name.equalsIgnoreCase(printerName))
				{
					m_indexSelection = true;
					thicknessField.setText(Double.toString(pri.thickness));
					gapTeethField.setText(Double.toString(pri.gapToTeeth));
					gapSleeveField.setText(Double.toString(pri.gapToSleeve));
					m_indexSelection = false;
					break;
				}
			}
		}
	}
	
	private void createGUI()
	{
		final RxDialog thisDialog = this;
		Container contentPane = getContentPane();
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel panelBorderLayout = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		
		JPanel panelPrinter = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel nameLabel = new JLabel(ResImg.L_NAME);
		panelPrinter.add(nameLabel);
		panelPrinter.add(Box.createHorizontalStrut(5));
		String selections[] = null;
		if (m_printers != null)
		{
			selections = new String[m_printers.length];
			for (int i=0; i<m_printers.length; i++)
				selections[i] = m_printers[i].name;
		}
		else
		{
			selections = new String[0];
		}
		// The combo is built even in add mode, where it is never placed on the panel, because the
		// listeners and the preselection code still refer to it.
		printer_selection = new JComboBox<>(selections);
		printer_selection.setPreferredSize(new Dimension(220, 30));
		printer_selection.setMinimumSize(new Dimension(220, 30));
		printer_selection.setMaximumSize(new Dimension(220, 30));
		// Fixed at 220 by 30 for preferred, minimum and maximum size so the horizontal BoxLayout
		// neither stretches nor shrinks it.
		printer_selection.setSize(new Dimension(220, 30));
		
		if (!m_addMode)
		{
			panelPrinter.add(printer_selection);
		}
		else
		{
			nameField = new RxTextField(15, 0);
			nameField.setMaxLength(100);
			panelPrinter.add(nameField);
		}
		
		ItemListener printer_selection_listener = new ItemListener()
		{
			public void itemStateChanged(ItemEvent ie)
			{
				try
				{
				    // Changing the selection also fires a DESELECTED event for the old item; only
				    // the new item is loaded.
				    if (ie.getStateChange() == ItemEvent.SELECTED)
				    {
				    	String item = (String)ie.getItem();
				    	selectPrinter(item);
				    }
				}
				catch (Exception ex)
				{
					RxLogWriter.LOG.error(ex);
				}
			}		
		};		
		printer_selection.addItemListener(printer_selection_listener);
		
		JPanel panelAddRemove = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		Action action = new AbstractAction()
		{
			@SuppressWarnings("unused")
			public void actionPerformed(ActionEvent e)
			{
				// The list is reloaded after setVisible returns, so a profile stored by the nested
				// dialog shows up here.
				Printer3DSettingsDlg add = new Printer3DSettingsDlg(m_imageController, thisDialog, "", true);
				add.setLocation(thisDialog.getLocation().x+30, thisDialog.getLocation().y+30);
				add.setVisible(true);
				
				// Refresh the printer list, trying to maintain selection
				String sel = (String)printer_selection.getSelectedItem();
				// The old array is kept so that unsaved edits can be copied onto the freshly
				// loaded entries with the same name.
				Printer3DSettings.Printer3D old[] = m_printers;
				m_printers = Printer3DSettings.get3DPrinters(m_imageController.getBaseProxy());
				printer_selection.removeAllItems();
				if (m_printers != null)
				{
					for (int i=0; i<m_printers.length; i++)
					{
						// Keep unsaved edits of printers that were already listed
						if (m_changesWereMade && old != null)
							for (Printer3DSettings.Printer3D o : old)
								if (o.name.equals(m_printers[i].name)) m_printers[i] = o;
						printer_selection.addItem(m_printers[i].name);
					}
				}
				printer_selection.setSelectedItem(sel);
				// Reloads the fields explicitly, because re-selecting an item that the rebuilt
				// combo already has selected fires no change event.
				selectPrinter(sel);
			}	
		};
		JButton addPrinterButton = (JButton)ButtonFactory.createButton(
			action, 
			ResImg3D.loadIcon("i_add_workflow.png"), 
			ResImg3D.loadIcon("i_add_workflow_s.png"), 
			ResImg3D.loadIcon("i_add_workflow_h.png"), 
			ResImg3D.L_3D_PRINTERS_ADD_TOOLTIP, 
			false, 
			null);
		panelAddRemove.add(new TextButtonPanel(addPrinterButton, panelAddRemove));
		
		action = new AbstractAction()
		{
			@SuppressWarnings("unused")
			public void actionPerformed(ActionEvent e)
			{
				// Does nothing when the list is empty; the profile is deleted only after the user
				// answers Yes.
				if (printer_selection.getItemCount() > 0)
				{
					// There is a selection ...make sure to ask the user before deleting!
					int v = JOptionPane.showConfirmDialog(thisDialog, 
						ResImg3D.L_3D_PRINTERS_DELETE_CONFIRM_MSG, 
						ResImg3D.L_3D_PRINTERS_DELETE_CONFIRM_TITLE, 
						JOptionPane.YES_NO_OPTION);
					if (v == JOptionPane.YES_OPTION)
					{
						int i = printer_selection.getSelectedIndex();
						deletePrinterAtIndex(i);
					}
				}
			}	
		};
		JButton delPrinterButton = (JButton)ButtonFactory.createButton(
			action, 
			ResImg3D.loadIcon("i_delete_workflow.png"), 
			ResImg3D.loadIcon("i_delete_workflow_s.png"), 
			ResImg3D.loadIcon("i_delete_workflow_h.png"), 
			ResImg3D.L_3D_PRINTERS_DELETE_TOOLTIP, 
			false, 
			null);
		panelAddRemove.add(new TextButtonPanel(delPrinterButton, panelAddRemove));
		
		// In add mode both buttons are built and then removed, so the nested dialog offers no add
		// or delete of its own.
		if (m_addMode) panelAddRemove.removeAll();
		
		panelPrinter.add(panelAddRemove);
		
		nameLabel.setAlignmentY(JComponent.CENTER_ALIGNMENT);
		printer_selection.setAlignmentY(JComponent.CENTER_ALIGNMENT);
		panelAddRemove.setAlignmentY(JComponent.CENTER_ALIGNMENT);
		
		panelBorderLayout.add(panelPrinter, BorderLayout.PAGE_START);
		
		JPanel panelCenter = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		panelCenter.add(Box.createVerticalStrut(10));

		JPanel panelValues = new JPanel(new GridLayout(3,2));
		
		JLabel thicknessLabel = new JLabel(ResImg3D.L_GUIDE_THICKNESS);
		panelValues.add(thicknessLabel);
		JPanel panelThickness = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		thicknessField = new RxTextField(8, 5, 8);
		// Start values shown until a profile is selected; in add mode they are the new profile's
		// initial values.
		thicknessField.setText("2.0");
		panelThickness.add(thicknessField);
		// Thickness steps by 0.1 mm, and both gaps step by 0.01 mm.
		IncrementPanel ipThick = new IncrementPanel(thicknessField, 0.1);
		panelThickness.add(ipThick);
		JLabel mmLabel = new JLabel(ResImg3D.L_MILLIMETERS);
		panelThickness.add(Box.createHorizontalStrut(5));
		panelThickness.add(mmLabel);
		panelValues.add(panelThickness);

		JLabel gapTeethLabel = new JLabel(ResImg3D.L_GUIDE_GAP_TO_TEETH);
		panelValues.add(gapTeethLabel);
		JPanel panelGapTeeth = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		gapTeethField = new RxTextField(8, 5, 8);			
		gapTeethField.setText("0.0");
		panelGapTeeth.add(gapTeethField);
		IncrementPanel ipTeeth = new IncrementPanel(gapTeethField, 0.01);
		panelGapTeeth.add(ipTeeth);
		JLabel mmLabel2 = new JLabel(ResImg3D.L_MILLIMETERS);
		panelGapTeeth.add(Box.createHorizontalStrut(5));
		panelGapTeeth.add(mmLabel2);
		panelValues.add(panelGapTeeth);

		JLabel gapSleeveLabel = new JLabel(ResImg3D.L_GUIDE_GAP_TO_SLEEVE);
		panelValues.add(gapSleeveLabel);
		JPanel panelGapSleeve = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		gapSleeveField = new RxTextField(8, 5, 8);			
		gapSleeveField.setText("0.0");
		panelGapSleeve.add(gapSleeveField);
		IncrementPanel ipSleeve = new IncrementPanel(gapSleeveField, 0.01);
		panelGapSleeve.add(ipSleeve);
		JLabel mmLabel3 = new JLabel(ResImg3D.L_MILLIMETERS);
		panelGapSleeve.add(Box.createHorizontalStrut(5));
		panelGapSleeve.add(mmLabel3);
		panelValues.add(panelGapSleeve);

		panelCenter.add(panelValues);
		panelBorderLayout.add(panelCenter, BorderLayout.CENTER);
		
		panel.add(panelBorderLayout);
		
		// Add a change listener to all fields...
		class Listener implements IRxTextFieldListener
		{
			public Listener()
			{
			}
			
			/**
			 * Each edit to any field rewrites all three values of the selected profile from the
			 * fields and marks it as user-defined. If a getDoubleValue call throws, the empty
			 * catch stops at that field, so the values before it have already been written.
			 */
			public void valueChanged(Component comp)
			{
				if (!m_indexSelection)
				{
					int i = printer_selection.getSelectedIndex();
					try
					{
						if (thicknessField != null)
						{
							m_printers[i].thickness = thicknessField.getDoubleValue();
							m_printers[i].isFactory = false; // When the user modifies values, the printer becomes user-defined...
							m_changesWereMade = true;
						}
						if (gapTeethField != null)
						{
							m_printers[i].gapToTeeth = gapTeethField.getDoubleValue();
							m_printers[i].isFactory = false;
							m_changesWereMade = true;
						}
						if (gapSleeveField != null)
						{
							m_printers[i].gapToSleeve = gapSleeveField.getDoubleValue();
							m_printers[i].isFactory = false;
							m_changesWereMade = true;
						}
					}
					catch (Exception ex) {}
				}
			}	
		}		
		thicknessField.addTextFieldListener(new Listener());
		gapTeethField.addTextFieldListener(new Listener());
		gapSleeveField.addTextFieldListener(new Listener());
		
		contentPane.add(panel);
       
		// Add mode gets OK and Cancel, while edit mode gets OK only.
		if (m_addMode)
			addOkCancelPanel();
		else
			addOkPanel(contentPane);
		
		validate();
		pack();

		// center the dialog on the screen
		setLocationRelativeTo(null);
		
		// Runs after pack so that the requested profile's values fill the fields when the dialog
		// opens; selectPrinter is called directly in case the combo already had that item
		// selected.
		if (m_preselectPrinter != null)
		{
			printer_selection.setSelectedItem(m_preselectPrinter);
			selectPrinter(m_preselectPrinter);
		}
	}
	
	/**
	 * Deletes the profile from storage first, then builds a copy of m_printers without that index
	 * and removes the same combo item, so the indices stay aligned. For example, deleting index 1
	 * of [A, B, C] leaves [A, C]. Afterwards the first remaining profile is selected and shown.
	 */
	private void deletePrinterAtIndex(int index)
	{
		Printer3DSettings.deletePrinterNamed(m_printers[index].name, m_imageController.getBaseProxy());
		
		// Remove from UI list on dialog...
		int newlen = m_printers.length - 1;
		Printer3DSettings.Printer3D[] newlist = new Printer3DSettings.Printer3D[newlen];
		int i, j=0;
		for (i=0; i<m_printers.length; i++)
		{
			if (i != index) newlist[j++] = m_printers[i];
		}
		m_printers = newlist;
		printer_selection.removeItemAt(index);
		if (printer_selection.getItemCount() > 0)
		{
			printer_selection.setSelectedIndex(0);
			selectPrinter(m_printers[0].name);
		}
	}
	
	/**
	 * In add mode a non-empty name is required, and any field that fails to parse counts as 0.0.
	 * If storage rejects the new profile, the dialog stays open. In edit mode the whole array is
	 * saved, but only if an edit was made. Both successful paths close the dialog.
	 */
	protected void onOK()
	{
		if (m_addMode)
		{
			String n = nameField.getText();
			if (n.length() <= 0)
			{
				JOptionPane.showMessageDialog(this, 
					ResImg3D.L_3D_PRINTERS_ENTER_NAME_MSG, 
					ResImg3D.L_3D_PRINTERS_ENTER_NAME_TITLE, 
					JOptionPane.WARNING_MESSAGE);
				return;
			}
			double t = 0.0;
			double gt = 0.0;
			double gs = 0.0;
			
			try {
				t = thicknessField.getDoubleValue();
			} catch (Exception e) {}
			try {
				gt = gapTeethField.getDoubleValue();
			} catch (Exception e) {}
			try {
				gs = gapSleeveField.getDoubleValue();
			} catch (Exception e) {}
			
			// Add the printer to the printer list, if there is room
			Printer3DSettings.Printer3D pri = new Printer3DSettings.Printer3D();
			pri.name = n;
			pri.thickness = t;
			pri.gapToTeeth = gt;
			pri.gapToSleeve = gs;
			pri.isFactory = false;
			// A false result means the profile was not stored; the return keeps the dialog open so
			// the user sees the warning and can cancel.
			boolean ok = Printer3DSettings.addNewUserdefPrinter(pri, m_imageController.getBaseProxy());
			if (!ok)
			{
				JOptionPane.showMessageDialog(this, 
					ResImg3D.L_3D_PRINTERS_NO_ROOM_TO_ADD_MSG, 
					ResImg3D.L_3D_PRINTERS_NO_ROOM_TO_ADD_TITLE, 
					JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		else
		{
			if (m_changesWereMade)
			{
				IBaseProxy proxy = m_imageController.getBaseProxy();
				Printer3DSettings.saveAllPrinters(m_printers, proxy);
			}
		}
		dispose();
	}
	
	protected int getHelpCode() { return 0; };
}
