/*
 * Shows a modal dialog where the user picks an implant by manufacturer, product line and model
 * from a library list, and types a free-text description. The constructor first runs
 * parseImplantLibList to turn the flat list into a manufacturer → product line → model-list map,
 * then builds the GUI from it. Item listeners chain the three combos: a manufacturer change
 * refills the product-line combo, and a product-line change refills the model combo. Any earlier
 * choice on the indication is restored on opening, and pressing Done writes the current selection
 * back to it as a new OrderImplant.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import belsatec.res.img.ResImg;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import renvitec.res.ImagingLabels;

import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.cadcam.Indication;
import sellemex.cadcam.Material;
import sellemex.cadcam.OrderImplant;
import sellemex.cadcam.Shade;
import sellemex.cadcam.Tooth;
import sellemex.types.CImplantLib;
import sellemex.typesg.ImplantLib;

/**
 * Implant selection dialog
 */
public class CadCamOrderFormImplant extends RxDialog {
	
	Dimension DIALOG_DIM = new Dimension(690,390);
	Dimension DROPDOWN_AREA_DIM = new Dimension(640,90);
	Dimension DESCRIPTION_AREA_DIM = new Dimension(640,150);
	Dimension DESCRIPTION_TEXT_DIM = new Dimension(590,80);
	Dimension DROPDOWN_DIM = new Dimension(112,25);
	
	TitledGridBagPanel m_dropdownPanel;
	TitledGridBagPanel m_descriptionPanel;
	
	LinkedList<CImplantLib> m_implantList;
	String[] m_manufacturers = new String[0];
	JComboBox m_comboManufacturer;
	JComboBox m_comboProductline;
	JComboBox m_comboModel;
	HashMap<String,HashMap<String,ArrayList<String>>> m_manufacturerMap;

	JTextArea m_description;
	
	Indication m_indication;
	
	/**
	 * Constructor
	 * @param owner		The parent dialog
	 * @param tooth		The related tooth
	 * @param indication	The indication receiving the selected implant
	 * @param implantList	List of library implants
	 */
	public CadCamOrderFormImplant(JDialog owner, Tooth tooth, Indication indication, LinkedList<CImplantLib> implantList) {
		super(owner,
				ResImg3D.L_IMPLANT_SELECTION +
				( (tooth != null) ? " - " + ResImg3D.L_TOOTH + " " + tooth.getToothNumberInCurrentSystem() : "" ),
				true,true);

		m_implantList = implantList;
		m_indication = indication;
		parseImplantLibList();
		
		greateGUI();
		// The map stays null when the implant list is null or empty, so all three combos are
		// disabled and nothing can be chosen.
		if (m_manufacturerMap == null || m_manufacturerMap.isEmpty()) {
			m_comboManufacturer.setEnabled(false);
			m_comboProductline.setEnabled(false);
			m_comboModel.setEnabled(false);
		}
		
		// The content pane is pinned to one fixed size, which pack() below then uses as its
		// preferred size.
		getContentPane().setMinimumSize(DIALOG_DIM);
		getContentPane().setMaximumSize(DIALOG_DIM);
		getContentPane().setSize(DIALOG_DIM);
		getContentPane().setPreferredSize(DIALOG_DIM);		
		
		
		 //set old selections
		OrderImplant orderImplant = null;
		// Restores the previous choice. The order matters: selecting the manufacturer fires its
		// listener and fills the product-line combo before its value is set, and the same chain
		// fills the model combo before the model is set.
		if (m_indication != null) {
			orderImplant = m_indication.getOrderImplant();
			if (orderImplant!=null) {
				String manufacturer = orderImplant.getImplantManufacturer();
				String productLine = orderImplant.getImplantProductline();
				String model = orderImplant.getImplantModel();
				String description = orderImplant.getImplantDescription();
				
				
				m_comboManufacturer.setSelectedItem(manufacturer);
				m_comboProductline.setSelectedItem(productLine);
				m_comboModel.setSelectedItem(model);
				m_description.setText(description);
				
			}
		}
		
		if (m_implantList == null || m_implantList.isEmpty()) {
			RxLogWriter.LOG.debug("Implant selection: implant list was empty");
		}
		pack();
		validate();
		setLocationRelativeTo(owner);
	}
	
	
	/**
	 * Test the dialog
	 */
	public static void main(String[] argh) {
		Tooth sampleTooth = new Tooth(null, 1, 0, 0);
		Indication sampleIndic = new Indication(1,"testPlan", Color.GRAY, "i_crown.png");
		
		Material sampleMaterial = new Material("testmetal");
		Shade sampleShade = new Shade("harmaa", Color.GRAY);
		
		UITools.setRomexisLookAndFeel();
		
		LinkedList<CImplantLib> implantList = new LinkedList<CImplantLib>();
		for (int i=0; i<5;i++ ) {
			for (int j=0;j<4; j++) {
				for (int k=0; k<10; k++) {
					ImplantLib implLib = new ImplantLib();
					implLib.setManufacturer("Manufacturer " + i);
					implLib.setProductLine("Prod line " + i+j);
					implLib.setModel("Model " + i+j+k);
					CImplantLib cimpLib = new CImplantLib(implLib);
					implantList.add(cimpLib);
				}
			}
		}
		
		CadCamOrderFormImplant test = new CadCamOrderFormImplant(null, sampleTooth, null, implantList);
		
		test.setVisible(true);
		
	}

	
	/**
	 * Builds the GUI
	 */
	private void greateGUI() {
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		m_dropdownPanel = createDropdownPanel();
		basePanel.add(m_dropdownPanel);
		
		basePanel.add(PanelFactory.createFillerY(10));
		
		m_descriptionPanel = createDescriptionPanel();
		basePanel.add(m_descriptionPanel);
		
		add(basePanel);

		// addOkCancelPanel must run before the button fields below are used.
		addOkCancelPanel();
		m_ButtonCancel.setText(ResImg.L_CANCEL);
		m_ButtonOK.setText(ResImg3D.L_DONE);
		// Reads the current combo selections, which may be the leading "" entry, plus the
		// description text. It stores them as a new OrderImplant only when an indication was
		// supplied, and closes the dialog in either case.
		m_ButtonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_indication != null) {
					String manufacturer = (String) m_comboManufacturer.getSelectedItem();
					String productLine = (String) m_comboProductline.getSelectedItem();
					String model = (String) m_comboModel.getSelectedItem();
					String description = m_description.getText();
					
					OrderImplant orderImplant = new OrderImplant(manufacturer,productLine,model,description);
					m_indication.setOrderImplant(orderImplant);
				}
				
				dispose();
			}
		});
		
	}

	/**
	 * Create dropdown panel
	 * @return		Dropdown panel
	 */
	private TitledGridBagPanel createDropdownPanel() {
		// The combos are placed on row 0 of the grid bag, in columns 0 to 2, with a filler in
		// column 3. Each shares the width through weightx 0.5.
		m_dropdownPanel = new TitledGridBagPanel(DROPDOWN_AREA_DIM,
				ResImg3D.L_LIBRARY_IMPLANT);
		m_dropdownPanel.setColor(Color.WHITE);

		JPanel selectionPanelGridbag = m_dropdownPanel
				.getSelectionPanelGridbag();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.5;
		c.ipady = 5;
		c.gridwidth = 1;

		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 10, 0, 0);

		// Filled from m_manufacturers, so parseImplantLibList must already have run. When the list
		// was empty, this array stays at length 0 and the combo is empty.
		m_comboManufacturer = PanelFactory.createComboBox(m_manufacturers);
		m_comboManufacturer.setSize(DROPDOWN_DIM);
		m_comboManufacturer.setPreferredSize(DROPDOWN_DIM);
		addManufacturerListener(m_comboManufacturer);

		JPanel qpanel = PanelFactory.createComboBoxPanel(
				ImagingLabels.L_Manufacturer, m_comboManufacturer, false,
				TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		qpanel.add(Box.createRigidArea(new Dimension(7, 0)));
		qpanel.add(m_comboManufacturer);
		qpanel.setBackground(Color.WHITE);

		selectionPanelGridbag.add(qpanel, c);

		// The product-line and model combos start empty and are filled only by the item listeners.
		String[] empty = new String[0];
		
		c.gridx = 1;
		m_comboProductline = PanelFactory.createComboBox(empty);
		m_comboProductline.setSize(DROPDOWN_DIM);
		m_comboProductline.setPreferredSize(DROPDOWN_DIM);
		addProductLineListener(m_comboProductline);

		qpanel = PanelFactory.createComboBoxPanel(
				ImagingLabels.L_ProductLine, m_comboProductline, false,
				TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		qpanel.add(Box.createRigidArea(new Dimension(7, 0)));
		qpanel.add(m_comboProductline);
		qpanel.setBackground(Color.WHITE);

		selectionPanelGridbag.add(qpanel, c);

		c.gridx = 2;
		m_comboModel = PanelFactory.createComboBox(empty);
		m_comboModel.setSize(DROPDOWN_DIM);
		m_comboModel.setPreferredSize(DROPDOWN_DIM);

		qpanel = PanelFactory.createComboBoxPanel(
				ImagingLabels.L_Model, m_comboModel, false,
				TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		qpanel.add(Box.createRigidArea(new Dimension(7, 0)));
		qpanel.add(m_comboModel);
		qpanel.setBackground(Color.WHITE);

		selectionPanelGridbag.add(qpanel, c);
		
		c.gridx = 3;
		selectionPanelGridbag.add(PanelFactory.createFillerX(5), c);
		
		
		return m_dropdownPanel;
	}
	
	
	/**
	 * Create description panel
	 * @return		Description panel
	 */
	private TitledGridBagPanel createDescriptionPanel() {
		m_descriptionPanel = new TitledGridBagPanel(DESCRIPTION_AREA_DIM, ResImg3D.L_DESCRIPTION);
		m_descriptionPanel.setColor(Color.WHITE);

		JPanel selectionPanelGridbag = m_descriptionPanel.getSelectionPanelGridbag();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.5;
		c.ipady = 5;
		c.gridwidth = 1;

		c.gridx = 0;
		// The text area goes on row 1 of this panel's own grid. Its visible size comes from the
		// fixed scroll-pane dimension, not from the 1×1 rows and columns.
		c.gridy = 1;
		c.insets = new Insets(0, 10, 0, 0);

		JPanel scrollAreaPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		scrollAreaPanel.setBackground(Color.WHITE);
		
		JScrollPane scrPanel = new JScrollPane();
		m_description = new JTextArea(1,1);
		scrPanel.getViewport().add(m_description);
		scrPanel.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrPanel.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrPanel.setPreferredSize(DESCRIPTION_TEXT_DIM);
		scrPanel.setMinimumSize(DESCRIPTION_TEXT_DIM);
		scrPanel.setMaximumSize(DESCRIPTION_TEXT_DIM);
		scrPanel.setSize(DESCRIPTION_TEXT_DIM);
		scrollAreaPanel.add(scrPanel);
		
		scrollAreaPanel.add(PanelFactory.createFillerX(24));
		selectionPanelGridbag.add(scrollAreaPanel, c);

		
		return m_descriptionPanel;
	}

	/**
	 * Trims all three fields; null values are kept and become null keys or list entries. A model
	 * is added only if its product line does not already list it. For example, "Acme"/"L1"/"M1"
	 * and "Acme "/"L1"/" M1" collapse to one model.
	 */
	private void parseImplantLibList() {
		if (m_implantList != null && !m_implantList.isEmpty()) {
			for (CImplantLib implantLib : m_implantList) {
				String manufacturer = implantLib.getManufacturer();
				if (manufacturer != null)
					manufacturer = manufacturer.trim();
				String productLine = implantLib.getProductLine();
				if (productLine != null)
					productLine = productLine.trim();
				String model = implantLib.getModel();
				
				if (model != null)
					model = model.trim();
				
				HashMap<String,ArrayList<String>> productLinesModelListMap = null;
				ArrayList<String> modelList = null;
				
				if (m_manufacturerMap == null)
					m_manufacturerMap = new HashMap<String,HashMap<String,ArrayList<String>>>();
				
				if (m_manufacturerMap.containsKey(manufacturer))
					productLinesModelListMap = m_manufacturerMap.get(manufacturer);
				else
					productLinesModelListMap = new HashMap<String,ArrayList<String>>();
				
				if (productLinesModelListMap.containsKey(productLine))
					modelList = productLinesModelListMap.get(productLine);
				else
					modelList = new ArrayList<String>();
				
				
				if (modelList.contains(model) == false) {
					modelList.add(model);
					// The put calls also register newly created inner maps and lists. For a
					// duplicate, the list was taken from the existing map, so skipping the put
					// loses nothing.
					productLinesModelListMap.put(productLine,modelList);
					m_manufacturerMap.put(manufacturer,productLinesModelListMap);
				}
			}
			
			// The manufacturers are copied in HashMap iteration order, not in input order.
			if (m_manufacturerMap != null) {
				m_manufacturers = new String[m_manufacturerMap.size()];
				int i=0;
				for (String manu : m_manufacturerMap.keySet()) {
					m_manufacturers[i] = manu;
					i++;
				}
			}
		}
	}
	
	
	protected void addManufacturerListener(JComboBox comboBox) {

		ItemListener listener = new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				RxLogWriter.LOG.debug("manufacturer changed");
				tryEnableProductLines();
			}
		};
		comboBox.addItemListener(listener);
	}
	
	/**
	 * Rebuilds the product-line combo each time the manufacturer selection changes. The leading ""
	 * entry lets the user leave the product line blank. Emptying and refilling this combo may
	 * itself fire the product-line listener, which refills the model combo.
	 */
	private void tryEnableProductLines() {
		m_comboProductline.removeAllItems();
		//Add empty string
		m_comboProductline.addItem("");
		
		String manufacturer = (String) m_comboManufacturer.getSelectedItem();
		// The selected manufacturer may be null when the combo is empty; containsKey then simply
		// finds no entry unless a library item had a null manufacturer.
		if (m_manufacturerMap != null && m_manufacturerMap.containsKey(manufacturer)) {
			HashMap<String,ArrayList<String>> productLinesModelListMap = m_manufacturerMap.get(manufacturer);
			if (productLinesModelListMap != null) {
				String[] productLines = new String[productLinesModelListMap.size()];
				for (String prodLine : productLinesModelListMap.keySet()) {
					m_comboProductline.addItem(prodLine);
				}
			}
		}
	}
	
	protected void addProductLineListener(JComboBox comboBox) {

		ItemListener listener = new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				RxLogWriter.LOG.debug("product line changed");
				tryEnableModels();
			}
		};
		comboBox.addItemListener(listener);
	}
	
	/**
	 * Rebuilds the model combo from the currently selected manufacturer and product line. It
	 * always begins with a "" entry.
	 */
	private void tryEnableModels() {
		m_comboModel.removeAllItems();
		//Add empty string
		m_comboModel.addItem("");
		
		String manufacturer = (String) m_comboManufacturer.getSelectedItem();
		String productLine = (String) m_comboProductline.getSelectedItem();
		if (m_manufacturerMap != null && m_manufacturerMap.containsKey(manufacturer)) {
			HashMap<String,ArrayList<String>> productLinesModelListMap = m_manufacturerMap.get(manufacturer);
			// Selecting the blank "" product line lists models only if some library entry had a
			// product line that trimmed to "". For example, "  " becomes the key "".
			if (productLinesModelListMap != null && productLine != null) {
				ArrayList<String> models = productLinesModelListMap.get(productLine);
				if (models != null) {
					for (String model : models) {
						m_comboModel.addItem(model);
					}
				}
			}
		}
	}
	
	/**
	 * Empty; the selection is stored by the listener attached to the OK button in greateGUI.
	 */
	@Override
	protected void onOK() {
	}
	
	@Override
	protected int getHelpCode() {
		return 0;
	}
}
