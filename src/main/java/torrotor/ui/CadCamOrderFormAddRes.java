/*
 * Lets the user pick a tooth on a drawn tooth map, then an indication, a material and a shade, and
 * stores the result in a CadCamOrder, either adding a new OrderRestoration or copying the values
 * back onto the one being edited. The constructor builds the panels once, and
 * openDialogWithRestoration resets all per-opening state before each showing. A click on
 * ToothMapView goes through checkToothSelection to setSelectedTooth, which creates a fresh working
 * restoration and enables the indication buttons. Each later button click fills the working copy
 * and enables the next panel in the order indication, material, shade, until OK saves. Bridge
 * points live in one shared list that the tooth map, the indication buttons and the bridge helpers
 * all read and change. A popup thread reads the mouse coordinates that the map's motion listener
 * writes.
 */
package torrotor.ui;

import com.sun.awt.AWTUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.cadcam.BridgeIndicator;
import sellemex.cadcam.CadCamOrder;
import sellemex.cadcam.CadCamOrderDefinitions;
import sellemex.cadcam.IOrderMainview;
import sellemex.cadcam.IToothSelector;
import sellemex.cadcam.Indication;
import sellemex.cadcam.Material;
import sellemex.cadcam.OrderRestoration;
import sellemex.cadcam.Shade;
import sellemex.cadcam.ShadeCharacter;
import sellemex.cadcam.Tooth;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImplantLib;

/**
 * Dialog for adding a restoration to a CAD/CAM order or editing an existing one.<BR>
 */
public class CadCamOrderFormAddRes extends RxDialog implements IToothSelector {
	JPanel						m_basePanel;
	JPanel						m_selectionsPanel;
	/**
	 * Rebuilt on every openDialogWithRestoration, because the indication, material and shade
	 * buttons must be bound to the objects in the current lists.
	 */
	JPanel						m_innerSelectionsPanel;
	TitledGridBagPanel			m_DescriptionPanel;
	JTextArea					m_description;
	/**
	 * Draws the teeth and bridge points and turns mouse clicks into tooth and bridge selections;
	 * repaintToothArea repaints it.
	 */
	ToothMapView				m_toothMapView;
	JPanel						m_toothSelectionPanel;
	TitledGridBagPanel			m_indicationSelectionPanel;
	TitledGridBagPanel			m_materialSelectionPanel;
	TitledGridBagPanel			m_shadeSelectionPanel;

	/**
	 * Fixed dialog size; the constructor applies it as minimum, maximum and preferred size of the
	 * content pane.
	 */
	Dimension					m_dialogDims				= new Dimension(1325, 870);
	Dimension					m_descriptionPanelDims		= new Dimension(1245, 120);
	Dimension					m_selectionPanelDims		= new Dimension(300, 570);
	/**
	 * Size of the tooth map view itself, 20 pixels shorter than the panel around it.
	 */
	Dimension					m_tootoSelPanelDims			= new Dimension(300, 550);
	Dimension					m_TextAreaSize				= new Dimension(1180, 70);
	Dimension					m_CharButtonDim				= new Dimension(200, 34);
	Dimension					m_IndicationButtonDim		= new Dimension(210, 36);
	Dimension					m_MaterialButtonDim			= new Dimension(210, 36);
	Dimension					m_ShadeButtonDim			= new Dimension(68, 23);

	/**
	 * Working copy that all button listeners write into; while it is null those listeners do
	 * nothing. It is set by openDialogWithRestoration for an edit, or by setSelectedTooth once a
	 * tooth is clicked.
	 */
	OrderRestoration			m_currentRestoration;
	/**
	 * The restoration inside the order that is being edited; OK copies the working copy's values
	 * into it. Null means OK adds the working copy to the order instead.
	 */
	OrderRestoration			m_originalRestoration;
	CadCamOrder					m_Order;
	/**
	 * When true, teeth and bridge points can be dragged on the map, and a click on an empty spot
	 * logs every position as source statements.
	 */
	boolean						m_editTeethViewMode			= false;

	IOrderMainview				m_mainOrderDialog;
	/**
	 * List view over the static defaultIndications array, so the selection flags and buttons set
	 * here live on objects shared by every instance of this dialog.
	 */
	List<Indication>			indications;
	List<Material>				defMaterials;
	/**
	 * Maps each shade to its {column, row} position in the shade button grid;
	 * openDialogWithRestoration replaces it with fresh Shade objects.
	 */
	HashMap<Shade, Integer[]>	defShades;
	/**
	 * Keyed by tooth number and filled by ToothMapView.createToothMap; an entry may be swapped for
	 * the Tooth instance held by a restoration of the order.
	 */
	HashMap<Integer, Tooth>		toothMap;
	/**
	 * Rebuilt by createBridgePointsList; an entry is either a new copy of a definition point or
	 * the very instance stored in a restoration's indication, so linking it changes that
	 * restoration.
	 */
	ArrayList<BridgeIndicator>	bridgePointsList;
	/**
	 * True while editing an existing restoration; checkToothSelection then ignores tooth clicks.
	 */
	boolean						m_editExistingMode;

	JButton						m_charButton;
	// development environment, also enables editing of the tooth map
	boolean						m_devEnv					= false;
	static final String			ADD_RESTORATION_TITLE		= ResImg3D.L_ADD_RESTORATION_TO_ORDER;
	static final String			EDIT_RESTORATION_TITLE		= ResImg3D.L_EDIT_RESTORATION;
	IImagingProxy				m_ImagingProxy;
	/**
	 * Parent for the confirmation dialog in the anonymous Cancel action, where this would refer to
	 * the action.
	 */
	RxDialog					m_owner						= this;

	/**
	 * Shared prototypes for the material buttons; setButton and setSelected change these static
	 * objects, and the listener gives the restoration a new Material built from one of them.
	 */
	public static Material[]	defaultMaterials				= new Material[] {
			new Material(ResImg3D.L_NP_METAL),
			new Material(ResImg3D.L_P_METAL),
			new Material(ResImg3D.L_CERAMICS),
			new Material(ResImg3D.L_COMPOSITES)						};

	/**
	 * Shared prototypes for the indication buttons; the ids are what setSelectedIndication and the
	 * button listener compare, so they must differ, and the color tints the tooth icon in paint.
	 */
	public static Indication[]	defaultIndications				= new Indication[] {
			new Indication(1, ResImg3D.L_CROWN, new Color(160, 0, 170), "i_crown.png"), //$NON-NLS-1$
			new Indication(2, ResImg3D.L_COPING, new Color(200, 130, 210), "i_coping.png"), //$NON-NLS-1$
			new Indication(3, ResImg3D.L_INLAY_ONLAY, new Color(50, 90, 20), "i_inlay-onlay.png"), //$NON-NLS-1$
			new Indication(4, ResImg3D.L_VENEER, new Color(40, 130, 150), "i_veneer.png"), //$NON-NLS-1$
			new Indication(5, ResImg3D.L_PONTIC, new Color(180, 80, 80), "i_pontic.png"), //$NON-NLS-1$
			new Indication(6, ResImg3D.L_TEMPORARY, new Color(240, 130, 60), "i_temporary.png"), //$NON-NLS-1$
			new Indication(7, ResImg3D.L_ABUTMENT, new Color(0, 90, 170), "i_abutment.png", false, true), //$NON-NLS-1$
			new Indication(8, ResImg3D.L_3D_PRINTED_MODEL, new Color(110, 160, 250), "i_33d.png"), //$NON-NLS-1$
			new Indication(9, ResImg3D.L_BRIDGE, new Color(40, 190, 70), "i_bridge.png", true, false) //$NON-NLS-1$
	};

	/**
	 * toothMap and m_Order must be set before createGUI, because the ToothMapView built there
	 * fills toothMap at once and looks up teeth of the order. Panels stay disabled until
	 * openDialogWithRestoration runs.
	 */
	public CadCamOrderFormAddRes(RxDialog owner, IOrderMainview mainOrderDialog, IImagingProxy imagingProxy, CadCamOrder order) {
		super(owner, ADD_RESTORATION_TITLE, true, true);
		
		m_devEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
		m_editTeethViewMode = m_devEnv;
		m_mainOrderDialog = mainOrderDialog;
		this.m_Order = order;
		this.m_ImagingProxy = imagingProxy;
		indications = Arrays.asList(defaultIndications);
		defMaterials = Arrays.asList(defaultMaterials);
		defShades = CadCamOrderDefinitions.defShades;
		toothMap = new HashMap<Integer, Tooth>();

		createGUI();

		// The content pane is pinned to one size before pack, so pack takes that size.
		getContentPane().setMinimumSize(m_dialogDims);
		getContentPane().setMaximumSize(m_dialogDims);
		getContentPane().setSize(m_dialogDims);
		getContentPane().setPreferredSize(m_dialogDims);

		pack();
		validate();

		setLocationRelativeTo(owner);

	}

	/**
	 * Shows the dialog right after setting it up.
	 */
	public void openDialogWithRestoration(OrderRestoration existingRestoration) {
		openDialogWithRestoration(existingRestoration, true);
	}

	/**
	 * Null opens in add mode; otherwise the dialog works on a new OrderRestoration built from the
	 * given one, so Cancel leaves the original as it was, and setClean makes isDirty report only
	 * changes made here.
	 */
	public void openDialogWithRestoration(OrderRestoration existingRestoration, boolean setVisible) {
		
		if (existingRestoration != null) {
			m_originalRestoration = existingRestoration;
			
			m_currentRestoration = new OrderRestoration(existingRestoration);
			m_currentRestoration.setClean();
		} else {
			m_originalRestoration = null;
			m_currentRestoration = null;
		}
		
		Tooth currentTooth = null;
		Indication currentIndication = null;
		if (m_currentRestoration != null) {
			currentTooth = m_currentRestoration.getSelectedTooth();
			currentIndication = m_currentRestoration.getSelectedIndication();
			// An existing restoration must have a tooth and an indication, since both are
			// dereferenced for the title.
			setTitle(EDIT_RESTORATION_TITLE + " - " + ResImg3D.L_TOOTH + " " + currentTooth.getToothNumberInCurrentSystem()+ " - " +currentIndication.getIndicationName()); //$NON-NLS-1$
		} else {
			setTitle(ADD_RESTORATION_TITLE);
		}
		// The edited tooth goes to state 2, drawn orange as selected; a tooth with another
		// restoration in the order is replaced by the order's instance and set to state 3; every
		// other tooth returns to state 1, drawn white.
		Iterator<Tooth> toothIterator =	toothMap.values().iterator();
		while(toothIterator.hasNext()) {
			Tooth toothIter = toothIterator.next();
			int toothNumber = toothIter.getToothNumber();
			
			if (currentTooth != null && (currentTooth.getToothNumber() == toothNumber)) {
				toothMap.put(toothNumber, currentTooth);
				currentTooth.setState(2);
			} else if (m_Order.containsTooth(toothNumber)) {
				Tooth selectedTooth = m_Order.getToothWithRestoration(toothNumber, true);
				if (selectedTooth != null) {
					toothMap.put(toothNumber, selectedTooth);
					selectedTooth.setState(3);
				}
			} else {
				toothIter.setState(1);
			}
		}
		// Bridge points are rebuilt so that they mirror the bridge selections currently stored in
		// the order.
		createBridgePointsList();
		repaintToothArea();
			
		indications = Arrays.asList(defaultIndications);
		defMaterials = Arrays.asList(defaultMaterials);
		
		// New Shade objects are made from the definitions, so selection flags and buttons from a
		// previous opening do not carry over; the coordinate arrays are shared, not copied.
		HashMap<Shade, Integer[]> newShades = new HashMap<Shade, Integer[]>();
		HashMap<Shade, Integer[]> defaultShades = CadCamOrderDefinitions.defShades;
		for (Shade protoShade : defaultShades.keySet()) {
			Integer[] shadeCoords = defaultShades.get(protoShade);
			Shade newShade = new Shade(protoShade.getName(), protoShade.getShadeColor());
			newShades.put(newShade, shadeCoords);
		}
		defShades = newShades;

		// The buttons are rebuilt against the new shade objects, and the indication and material
		// prototypes get new buttons through setButton.
		m_selectionsPanel.remove(m_innerSelectionsPanel);
		m_innerSelectionsPanel = createSelectionPanels();
		m_selectionsPanel.add(m_innerSelectionsPanel);

		// Order matters: setAllMaterialsEnabled(false) clears the material flags, which
		// setSelectedMaterial then sets again, and setSelectedMaterial clears the shade flags
		// before setSelectedShade marks one, so the shade must come last.
		if (m_currentRestoration != null) {			
			m_description.setText(m_currentRestoration.getDescription());
			Indication selectedIndication =  m_currentRestoration.getSelectedIndication();
			if (selectedIndication != null) {
				setSelectedIndication(selectedIndication);
				setAllMaterialsEnabled(false);
				if (selectedIndication.isBridge()) {
					enableBridgeIndicators();
				}
			}
			Material selectedMaterial =  m_currentRestoration.getSelectedMaterial();
			if (selectedMaterial != null) {
				setSelectedMaterial(selectedMaterial);
			}
			Shade selectedShade = m_currentRestoration.getSelectedShade();
			if (selectedShade != null) {
				setSelectedShade(selectedShade);
			}
		} else {
			// The setters ignore a null argument; the old selection flags are cleared further down
			// when all buttons are disabled.
			m_description.setText("");
			setSelectedIndication(null);
			setSelectedMaterial(null);
			setSelectedShade(null);
		}

		
		// Edit mode enables every panel at once, with OK labelled Save.
		// setAllIndicationsEnabled(true, allowBridge) leaves only the bridge button on for a
		// bridge, or only the non-bridge buttons otherwise, and deselects the rest.
		if (m_currentRestoration != null) {
			m_editExistingMode = true;
			m_ButtonOK.setText(ResImg3D.L_SAVE);
			m_ButtonOK.setEnabled(true);
			boolean	allowBridge	= (currentIndication != null ? currentIndication.isBridge() : false);
			setAllIndicationsEnabled(true, allowBridge);
			setAllMaterialsEnabled(true);
			setAllShadesEnabled(true);
			m_indicationSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
			m_materialSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
			m_shadeSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
			
		} else {
			// Add mode starts with every panel grey and OK disabled until a tooth is clicked.
			m_editExistingMode = false;
			m_ButtonOK.setText(ResImg3D.L_ADD);
			m_ButtonOK.setEnabled(false);
			setAllIndicationsEnabled(false, false);
			setAllMaterialsEnabled(false);
			setAllShadesEnabled(false);
			m_indicationSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
			m_materialSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
			m_shadeSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
		}
		// The map takes focus so that its focus listener can stop the popup thread when focus
		// moves away.
		m_toothMapView.grabFocus();
		m_toothMapView.requestFocus();

		// Packs again because the selection panels were replaced.
		pack();
		setVisible(setVisible);
	}

	// UI colors
	static final Color	PANEL_AVAILABLE_COLOR		= Color.WHITE;
	static final Color	PANEL_UNAVAILABLE_COLOR		= Color.LIGHT_GRAY;

	/**
	 * First step after a tooth is chosen: indications open as allowBridge permits, while materials
	 * and shades are disabled, which also clears their selections, and OK is disabled.
	 */
	public void enableIndications(boolean flag, boolean allowBridge) {
		setAllIndicationsEnabled(flag, allowBridge);
		setAllMaterialsEnabled(false);
		setAllShadesEnabled(false);

		m_ButtonOK.setEnabled(false);
		m_indicationSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
		m_materialSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
		m_shadeSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
	}

	/**
	 * Second step: materials open, shades are locked and cleared, and OK stays off until a shade
	 * is picked.
	 */
	public void enableMaterials() {
		setAllMaterialsEnabled(true);
		setAllShadesEnabled(false);

		m_ButtonOK.setEnabled(false);
		m_materialSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
		m_shadeSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
	}

	/**
	 * Third step; OK stays off until a shade button is clicked or viewCharDialog finds
	 * characteristics.
	 */
	public void enableShades() {
		setAllShadesEnabled(true);
		m_ButtonOK.setEnabled(false);
		m_shadeSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
	}

	/**
	 * Marks the prototype whose id matches and unmarks all the others, so a copy held by the
	 * restoration still finds its button; null changes nothing.
	 */
	public void setSelectedIndication(Indication selectedIndication) {
		if (selectedIndication != null) {
			for (Indication indication : indications) {
				if ((selectedIndication != null) && (indication.getIndicationId() == selectedIndication.getIndicationId()))
					indication.setSelected(true);
				else
					indication.setSelected(false);
			}
		}
	}

	/**
	 * Matches the prototype by case-insensitive name. Shade selections are cleared even when the
	 * argument is null, so a shade must be set after its material.
	 */
	public void setSelectedMaterial(Material selectedMaterial) {
		if (selectedMaterial != null) {
			for (Material material : defMaterials) {
				if ((selectedMaterial != null) && (material.getName().equalsIgnoreCase(selectedMaterial.getName())))
					material.setSelected(true);
				else
					material.setSelected(false);
			}
		}
		setAllShadesEnabled(false);
	}

	/**
	 * Matches by case-insensitive name, like the material setter; null changes nothing.
	 */
	public void setSelectedShade(Shade selectedShade) {
		if (selectedShade != null) {
			for (Shade shade : defShades.keySet()) {
				if ((selectedShade != null) && (shade.getName().equalsIgnoreCase(selectedShade.getName())))
					shade.setSelected(true);
				else
					shade.setSelected(false);
			}
		}
	}

	private void createGUI() {
		// -------------------------------------------------------------------------------
		m_basePanel = PanelFactory.createEmptyPanel(1);
		m_basePanel.setLayout(new GridBagLayout());
		// The selections row sits at gridy 0 and spans three rows, and the description goes to
		// gridy 3 beneath it.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(25, 0, 0, 0);
		c.weightx = 0.5;
		c.gridwidth = 5;
		c.gridx = 0;
		c.gridheight = 3;
		c.gridy = 0;

		m_selectionsPanel = PanelFactory.createEmptyPanel(0);

		m_toothSelectionPanel = createToothSelectionPanel();
		m_selectionsPanel.add(PanelFactory.createFillerX(15));
		m_selectionsPanel.add(m_toothSelectionPanel);

		m_innerSelectionsPanel = createSelectionPanels();
		m_selectionsPanel.add(m_innerSelectionsPanel);

		m_basePanel.add(m_selectionsPanel, c);

		// --------------------------------------------------------------------------------

		JPanel descriptionPanel = createDescriptionPanel();

		JPanel vertDescriptionPanel = PanelFactory.createEmptyPanel(0);
		vertDescriptionPanel.add(PanelFactory.createFillerX(15));
		vertDescriptionPanel.add(descriptionPanel);
		vertDescriptionPanel.add(PanelFactory.createFillerX(15));

		c.gridy = 3;
		m_basePanel.add(vertDescriptionPanel, c);

		// --------------------------------------------------------------------------------

		// add the base panel to dialog's contentpanel
		getContentPane().add(m_basePanel);

		// m_ButtonOK and m_ButtonCancel are used right after this call, so they must exist once it
		// returns.
		addOkCancelPanel();

		// setAction replaces the button's action, so this handler decides on its own whether the
		// dialog closes.
		m_ButtonCancel.setAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// ask whether unsaved changes should be discarded
				if (m_currentRestoration != null) {
					// The text area is copied into the working copy before isDirty is asked.
					// Closing only drops the working copy; the order is not touched.
					m_currentRestoration.setDescription(m_description.getText());
					
					if (m_currentRestoration.isDirty()) {
						m_currentRestoration.setDescription(m_description.getText());

						String[] options = { ResImg.M_DISCARD_CHANGES, ResImg.L_CANCEL };
						// Only two options are offered, so index 0, the discard option, equals
						// OK_OPTION and closes; index 1 or closing the pane (CLOSED_OPTION, -1)
						// returns and keeps the dialog open.
						int selection = JOptionPane.showOptionDialog(m_owner, ResImg.M_CLOSE_AND_DISCARD + "?", ResApp.T_CADCAM, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
						if (selection != JOptionPane.OK_OPTION) {
							return;
						}
						CadCamOrderFormAddRes.this.dispose();
					} else {
						CadCamOrderFormAddRes.this.dispose();	
					}					
				} else {
					CadCamOrderFormAddRes.this.dispose();	
				}				
			}
		});
		m_ButtonCancel.setText(ResImg.L_CANCEL);

		m_ButtonOK.setText(ResImg3D.L_ADD);
		// With no working copy the click does nothing. An edit copies the values into the
		// original, so objects that refer to it see the change; a new restoration is appended to
		// the order, then the main view refreshes its list.
		m_ButtonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {							
				if (m_currentRestoration != null) {
					m_currentRestoration.setDescription(m_description.getText());
					
					// save edited values to parent object
					if (m_originalRestoration != null) {
						m_originalRestoration.copyValues(m_currentRestoration);
					} else {
						m_Order.addRestoration(m_currentRestoration);
					}
					m_mainOrderDialog.updateRestorationList();					
					CadCamOrderFormAddRes.this.dispose();
				}
			}
		});		
	}

	/**
	 * Renders the tooth map at its current size into an RGB image through print. The view must
	 * already have a nonzero width and height, since BufferedImage rejects zero; null is returned
	 * only when no view exists.
	 */
	public Image generateToothAreaImage() {
		if (m_toothMapView != null) {
			BufferedImage bi = new BufferedImage(m_toothMapView.getWidth(), m_toothMapView.getHeight(), BufferedImage.TYPE_INT_RGB);

			// paint the graphic to the image
			Graphics g = bi.createGraphics();
			m_toothMapView.print(g);

			g.dispose();
			return bi;
		} else {
			return null;
		}
	}

	/**
	 * Also reassigns the three panel fields, which the enable methods later recolor; 15-pixel
	 * fillers separate the panels.
	 */
	private JPanel createSelectionPanels() {

		JPanel selectionsPanel = PanelFactory.createEmptyPanel(0);

		m_indicationSelectionPanel = createIndicationSelectionPanel();
		selectionsPanel.add(PanelFactory.createFillerX(15));
		selectionsPanel.add(m_indicationSelectionPanel);

		m_materialSelectionPanel = createMaterialSelectionPanel();
		selectionsPanel.add(PanelFactory.createFillerX(15));
		selectionsPanel.add(m_materialSelectionPanel);

		m_shadeSelectionPanel = createShadeSelectionPanel();
		selectionsPanel.add(PanelFactory.createFillerX(15));
		selectionsPanel.add(m_shadeSelectionPanel);

		selectionsPanel.add(PanelFactory.createFillerX(15));

		return selectionsPanel;
	}

	private TitledGridBagPanel createDescriptionPanel() {
		m_DescriptionPanel = new TitledGridBagPanel(m_descriptionPanelDims, ResImg3D.L_DESCRIPTION);
		m_DescriptionPanel.setColor(PANEL_AVAILABLE_COLOR);

		JPanel selectionPanelGridbag = m_DescriptionPanel.getSelectionPanelGridbag();

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.VERTICAL;
		c.weightx = 0.5;
		c.ipady = 5;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 1;
		c.insets = new Insets(10, 10, 15, 0);

		JScrollPane scrPanel = new JScrollPane();
		// The text area wraps at word boundaries and has no horizontal scrollbar, so its visible
		// size comes from the scroll pane's fixed m_TextAreaSize.
		m_description = new JTextArea(1, 1);
		m_description.setLineWrap(true);
		m_description.setWrapStyleWord(true);
		scrPanel.getViewport().add(m_description);
		scrPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		scrPanel.setPreferredSize(m_TextAreaSize);
		scrPanel.setMinimumSize(m_TextAreaSize);
		scrPanel.setMaximumSize(m_TextAreaSize);
		scrPanel.setSize(m_TextAreaSize);

		selectionPanelGridbag.add(scrPanel, c);

		return m_DescriptionPanel;
	}

	private JPanel createToothSelectionPanel() {
		m_toothSelectionPanel = PanelFactory.createEmptyPanel(1);
		m_toothSelectionPanel.setMinimumSize(m_selectionPanelDims);
		m_toothSelectionPanel.setMaximumSize(m_selectionPanelDims);
		m_toothSelectionPanel.setSize(m_selectionPanelDims);
		m_toothSelectionPanel.setPreferredSize(m_selectionPanelDims);

		JPanel labelPanel = PanelFactory.createEmptyPanel(0);
		final JLabel label = new JLabel(ResImg3D.L_TOOTH_SELECTION);
		label.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		labelPanel.setBackground(PANEL_AVAILABLE_COLOR);
		labelPanel.add(PanelFactory.createFillerX(10));
		labelPanel.add(label);

		m_toothSelectionPanel.add(PanelFactory.createFillerY(5));
		m_toothSelectionPanel.add(labelPanel);

		// --------------------------------------------------------------------------------

		JPanel toothSelectionPanelGridbag = PanelFactory.createEmptyPanel(1);
		toothSelectionPanelGridbag.setLayout(new GridBagLayout());
		m_toothSelectionPanel.setBackground(PANEL_AVAILABLE_COLOR);
		toothSelectionPanelGridbag.setBackground(PANEL_AVAILABLE_COLOR);

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.VERTICAL;
		c.weightx = 0.5;
		c.ipady = 5;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 10, 0, 0);

		// --------------------------------------------------------------------------------
		m_toothMapView = new ToothMapView(this);

		m_toothMapView.setMinimumSize(m_tootoSelPanelDims);
		m_toothMapView.setMaximumSize(m_tootoSelPanelDims);
		m_toothMapView.setSize(m_tootoSelPanelDims);
		m_toothMapView.setPreferredSize(m_tootoSelPanelDims);

		c.gridy = 2;
		c.gridheight = 10;
		toothSelectionPanelGridbag.add(m_toothMapView, c);
		m_toothSelectionPanel.add(toothSelectionPanelGridbag);

		return m_toothSelectionPanel;
	}

	/**
	 * One toggle button per indication, in list order, at rows 1 to n, with a filler at row 20
	 * pushing them up. Any exception is logged and the panel is returned as far as it was filled.
	 */
	private TitledGridBagPanel createIndicationSelectionPanel() {
		try {
			m_indicationSelectionPanel = new TitledGridBagPanel(m_selectionPanelDims, ResImg3D.L_INDICATION);
			m_indicationSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
			JPanel selectionPanelGridbag = m_indicationSelectionPanel.getSelectionPanelGridbag();

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.VERTICAL;
			c.weightx = 0.5;
			c.ipady = 5;
			c.gridwidth = 1;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(0, 10, 2, 0);

			c.gridheight = 1;
			int i = 0;
			for (final Indication indication : indications) {
				final JToggleButton button = new JToggleButton(indication.getIndicationName());
				button.addActionListener(new ActionListener() {
					@Override
			    	public void actionPerformed(final ActionEvent e) {
			        	// Without a tooth selected the click is ignored. Passing null to
			        	// deselectUnsavedBridgePoints clears unsaved bridge points on every
			        	// selected tooth but releases none of them.
			        	if (m_currentRestoration != null) {

			    			// drop unsaved bridge selections and hide unlinked bridge points

			        		deselectUnsavedBridgePoints(null);
			        		hideUnlinkedBridgePoints();
			        		
			        		// keep the current indication if it is the same one, otherwise set a new one
			    			Indication currentIndication = m_currentRestoration.getSelectedIndication();
			    			Indication indicationInstance = null;
			    			// Clicking the indication already chosen keeps that instance, with its
			    			// bridge points and implant data; a different one puts a new
			    			// Indication built from the prototype into the restoration and clears
			    			// the material selection.
			    			if ((currentIndication != null) && (currentIndication.getIndicationId() == indication.getIndicationId())) {
			    				indicationInstance = currentIndication;
			    				setSelectedIndication(indication);	
			    			} else {
				        		indicationInstance = new Indication(indication);
				        		m_currentRestoration.setSelectedIndication(indicationInstance);
				        		setSelectedIndication(indication);
				        		setAllMaterialsEnabled(false);	
			    			}
		        			// Offers the bridge points next to the tooth, or next to points
		        			// already linked.
		        			if (indication.isBridge()) {
		        				enableBridgeIndicators();
		        			}
		        			
			        		// ask for implant if indication can have one
			        		if (indication.isCanHaveImplant()) {
			        			selectImplant(indicationInstance);
			        		}

		        			// Materials are reopened only when none is selected. A repeated click
		        			// on the same indication therefore keeps the material and shade, while
		        			// a new one, whose materials were just cleared, sends the user back to
		        			// the material step.
		        			boolean areMaterialsSelected = false;
		        			for (Material material : defMaterials) {
		        				if (material.isSelected()) {
		        					areMaterialsSelected = true;
		        					break;
		        				}
		        			}
		        			if (!areMaterialsSelected) {
		        				enableMaterials();
		        			}
		        			
		        			repaintToothArea();
			        	}
			    }
				});
				button.setPreferredSize(m_IndicationButtonDim);
				Font defFont = button.getFont();
				Font newFont = new Font(defFont.getName(), defFont.getStyle(), 15);
				button.setFont(newFont);

				ImageIcon icon = ResImg3D.loadIcon(indication.getIndicationIconName());
				button.setIcon(icon);
				button.setHorizontalAlignment(SwingConstants.LEFT);

				PanelFactory.createBlueFlatButton(button, indication.getIndicationColor(), 12);
				// The indication keeps its own button, which setAllIndicationsEnabled reaches
				// through setButtonEnabled.
				indication.setButton(button);
				c.gridy = 1 + i;
				selectionPanelGridbag.add(button, c);
				i++;
			}

			c.gridy = 20;
			selectionPanelGridbag.add(PanelFactory.createFillerY(110), c);
		} catch (Exception ee) {
			RxLogWriter.LOG.catching(ee);
		}
		return m_indicationSelectionPanel;
	}
	
	/**
	 * The implant list stays null when there is no imaging proxy. Failures are logged, not
	 * rethrown, so the indication click still goes on to the material step.
	 */
	private void selectImplant(Indication indication) {
		try {
			LinkedList<CImplantLib> implantList = null;
			if (m_ImagingProxy != null) {
				implantList = m_ImagingProxy.getLibraryImplants();
			}
			Tooth currentTooth = m_currentRestoration.getSelectedTooth();
			CadCamOrderFormImplant cadCamOrderFormImplant = new CadCamOrderFormImplant(this, currentTooth, indication, implantList);
			cadCamOrderFormImplant.setVisible(true);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	
	/**
	 * m_currentRestoration must be non-null here. A bridge that already has points makes every
	 * unlinked neighbour of them available; a new bridge offers only unlinked points touching the
	 * selected tooth and hides the other unlinked ones. For example, with tooth 4 selected, a
	 * point with tooth ids 3 and 4 is offered and one with 5 and 6 is hidden.
	 */
	private void enableBridgeIndicators() {
		Tooth currentTooth = m_currentRestoration.getSelectedTooth();
		Indication bridgeIndication = m_currentRestoration.getSelectedIndication();
		if ((bridgeIndication != null) && bridgeIndication.isBridge()) {
			List<BridgeIndicator> currentBridgeIndicators = bridgeIndication.getSelectedBridgeIndicators();
			if ((currentBridgeIndicators != null) && !currentBridgeIndicators.isEmpty()) {
				for (BridgeIndicator bridgeInd : currentBridgeIndicators) {
					List<BridgeIndicator> nextIndicators = getNextBridgeIndicators(bridgeInd, false, true); // only non-tied ones
					for (BridgeIndicator nextIndicator : nextIndicators) {
						if (!nextIndicator.isLinked())
							nextIndicator.setAvailable(true);
					}
				}
			} else {
				int toothNumber = currentTooth.getToothNumber();
				// only points next to the selected tooth can start a bridge
				for (BridgeIndicator bridgeInd : bridgePointsList) {
					if (!bridgeInd.isLinked()) {
						if (((bridgeInd.getTooth1Id() == toothNumber) || (bridgeInd.getTooth2Id() == toothNumber))) {
							bridgeInd.setAvailable(true);
						} else {
							bridgeInd.setAvailable(false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Points form a chain of tooth pairs: a point is next to another when its tooth1 equals the
	 * other's tooth2 or its tooth2 equals the other's tooth1, so (3,4) is next to (2,3) and (4,5).
	 * getLinkedOnes keeps linked neighbours as well. With recurseCheckNextLinkd, a neighbour that
	 * has only one neighbour of its own is kept, and otherwise it is kept once for each of its
	 * further neighbours, other than the starting point, that is not linked; so from (3,4), (4,5)
	 * is dropped while (5,6) is linked.
	 */
	private List<BridgeIndicator> getNextBridgeIndicators(BridgeIndicator bridgeInd, boolean getLinkedOnes, boolean recurseCheckNextLinkd) {
		List<BridgeIndicator> nextBridgeIndicators = new ArrayList<BridgeIndicator>();
		for (BridgeIndicator anotherBridgeInd : bridgePointsList) {
			// adjacent bridge points share a tooth with the given point
			if ((anotherBridgeInd != bridgeInd) && ((anotherBridgeInd.getTooth1Id() == bridgeInd.getTooth2Id()) || (anotherBridgeInd.getTooth2Id() == bridgeInd.getTooth1Id()))) {
				if (getLinkedOnes || !anotherBridgeInd.isLinked()) {
					// optionally check the points following the adjacent one as well
					if (recurseCheckNextLinkd) {
						List<BridgeIndicator> followingIndicatorsList = getNextBridgeIndicators(anotherBridgeInd, true, false);
						if (followingIndicatorsList.size() == 1) {
							nextBridgeIndicators.add(anotherBridgeInd);
						} else {
							for (BridgeIndicator followingIndicator : followingIndicatorsList) {
								if ((followingIndicator != bridgeInd) && !followingIndicator.isLinked())
								{
									nextBridgeIndicators.add(anotherBridgeInd);
								}
							}
						}
					} else {
						nextBridgeIndicators.add(anotherBridgeInd);
					}
				}
			}
		}
		return nextBridgeIndicators;
	}

	/**
	 * The image is built as (height, width) in that argument order. With transparent set, the
	 * CLEAR composite is set and nothing is drawn, so the image keeps the zero alpha a new ARGB
	 * image starts with; otherwise it is filled with the color.
	 */
	private BufferedImage createColorIcon(Color color, int height, int width, boolean transparent) {
		BufferedImage colorIcon = new BufferedImage(height, width, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = colorIcon.createGraphics();

		if (transparent) {
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f);
			graphics.setComposite(composite);
			graphics.setColor(new Color(0, 0, 0, 0));
		} else {
			graphics.setPaint(color);
			graphics.fillRect(0, 0, colorIcon.getWidth(), colorIcon.getHeight());
		}
		return colorIcon;
	}

	/**
	 * Buttons take rows 1 to n, with a filler at row 6 keeping them at the top. A click gives the
	 * restoration a new Material built from the prototype, marks the prototype, which clears
	 * shades, and then opens the shade panel.
	 */
	private TitledGridBagPanel createMaterialSelectionPanel() {
		m_materialSelectionPanel = new TitledGridBagPanel(m_selectionPanelDims, ResImg3D.L_MATERIAL);
		m_materialSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
		JPanel selectionPanelGridbag = m_materialSelectionPanel.getSelectionPanelGridbag();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.VERTICAL;
		c.weightx = 0.5;
		c.ipady = 5;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;

		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(0, 10, 2, 0);

		c.gridheight = 1;
		int i = 0;
		for (final Material material : defMaterials) {
			final JToggleButton button = new JToggleButton(material.getName());

			button.addActionListener(new ActionListener() {
				@Override
		    	public void actionPerformed(final ActionEvent e) {
		        	if (m_currentRestoration != null) {
		    			Material materialInstance = new Material(material);
		        		m_currentRestoration.setSelectedMaterial(materialInstance);
		        		setSelectedMaterial(material);
		        		enableShades();
		        	}
		    }
		});
			button.setPreferredSize(m_MaterialButtonDim);
			material.setButton(button);
			Font defFont = button.getFont();
			Font newFont = new Font(defFont.getName(), defFont.getStyle(), 15);
			button.setFont(newFont);
			PanelFactory.createBlueFlatButton(button, null);

			c.gridy = 1 + i;
			selectionPanelGridbag.add(button, c);
			i++;
		}
		c.gridy = 6;
		selectionPanelGridbag.add(PanelFactory.createFillerY(325), c);
		return m_materialSelectionPanel;
	}

	/**
	 * Each shade button goes to the column and row stored for it in defShades; column 0 gets a
	 * 5-pixel left inset so the grid lines up with the panel edge. Fillers at rows 5 and 16 and
	 * the Character button at row 17 span four columns.
	 */
	private TitledGridBagPanel createShadeSelectionPanel() {
		m_shadeSelectionPanel = new TitledGridBagPanel(m_selectionPanelDims, ResImg3D.L_SHADES_N_CHARACTER);
		m_shadeSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
		JPanel selectionPanelGridbag = m_shadeSelectionPanel.getSelectionPanelGridbag();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.VERTICAL;
		c.weightx = 0.1;
		c.ipady = 5;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;

		c.insets = new Insets(0, 0, 0, 5);

		c.gridheight = 1;

		// --------------------------------------------------------------------------------
		int x = c.gridx;
		int y = 0;
		for (final Shade shade : defShades.keySet()) {

			final JToggleButton button = new JToggleButton(shade.getName());
			button.addActionListener(new ActionListener() {
				@Override
		    	public void actionPerformed(final ActionEvent e) {
		        	// A shade click is the last required choice, so it enables OK.
		        	if (m_currentRestoration != null) {
		    			Shade shadeInstance = new Shade(shade);
		        		m_currentRestoration.setSelectedShade(shadeInstance);
		        		setSelectedShade(shade);
	        			m_ButtonOK.setEnabled(true);
		        	}
		    }
		});

			try {
				// The transparent 5x5 icon adds only a blank gap before the text; the shade color
				// is given to createBlueFlatButton instead.
				button.setIcon(new ImageIcon(createColorIcon(shade.getShadeColor(), 5, 5, true)));
			} catch (Exception ex) {
				RxLogWriter.LOG.debug("ERROR: Failed to populate button icon " + ex.getMessage()); //$NON-NLS-1$
			}
			button.setHorizontalAlignment(SwingConstants.LEFT);
			button.setPreferredSize(m_ShadeButtonDim);
			shade.setButton(button);
			PanelFactory.createBlueFlatButton(button, shade.getShadeColor(), 18);
			button.setMargin(new Insets(0, 0, 0, 0));
			Integer[] coords = defShades.get(shade);
			c.gridx = x + coords[0];
			c.gridy = y + coords[1];

			if (c.gridx == 0) {
				c.insets = new Insets(0, 5, 0, 5);
			} else {
				c.insets = new Insets(0, 0, 0, 5);
			}
			selectionPanelGridbag.add(button, c);
		}
		// --------------------------------------------------------------------------------

		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 4;
		selectionPanelGridbag.add(PanelFactory.createFillerY(10), c);

		c.gridx = 0;
		c.gridy = 16;
		c.gridwidth = 4;
		selectionPanelGridbag.add(PanelFactory.createFillerY(25), c);

		// ------------------------------------------------------------------
		m_charButton = new JButton(ResImg3D.L_CHARACTER);
		m_charButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewCharDialog();
			}
		});
		PanelFactory.createBlueFlatButton(m_charButton, null);
		m_charButton.setPreferredSize(m_CharButtonDim);
		m_charButton.setSize(m_CharButtonDim);
		m_charButton.setMinimumSize(m_CharButtonDim);
		m_charButton.setMaximumSize(m_CharButtonDim);
		c.gridy = 17;
		c.gridx = 0;
		c.gridwidth = 4;
		selectionPanelGridbag.add(m_charButton, c);
		// ------------------------------------------------------------------
		return m_shadeSelectionPanel;
	}

	/**
	 * Works only when a tooth is selected. After setVisible returns, OK is enabled if the working
	 * copy holds at least one shade characteristic; with none, OK keeps its previous state.
	 */
	void viewCharDialog() {
		if (m_currentRestoration != null) {
			Tooth tooth = m_currentRestoration.getSelectedTooth();
			CadCamOrderFormCharacter shadeCharacterDlg = new CadCamOrderFormCharacter(this, m_currentRestoration, tooth.getToothNumberInCurrentSystem());
			shadeCharacterDlg.setVisible(true);

			// check that shade characteristic values were selected
			HashMap<Integer, ShadeCharacter> chars = m_currentRestoration.getShadeCharacteristics();
			if ((chars != null) && !chars.isEmpty()) {
				m_ButtonOK.setEnabled(true);
			}
		}
	}

	/**
	 * Returns null when the image cannot be read, after logging the error.
	 */
	private BufferedImage loadIcon(URL iconPath) {
		BufferedImage icon = null;
		try {
			icon = ImageIO.read(iconPath);
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
		return icon;
	}

	/**
	 * Saving is done by the listener added to m_ButtonOK in createGUI, so this override does
	 * nothing.
	 */
	@Override
	protected void onOK() {
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * A button is enabled when flag is true and its bridge flag equals allowBridge: (true, false)
	 * enables every indication but the bridge, (true, true) only the bridge, and a false flag
	 * disables all. Disabled ones are also deselected.
	 */
	void setAllIndicationsEnabled(boolean flag, boolean allowBridge) {
		for (Indication indication : indications) {
			boolean isBridge = indication.isBridge();
			boolean enabled = flag && (((!isBridge) && (!allowBridge)) || (isBridge && allowBridge));
			indication.setButtonEnabled(enabled);
			if (!enabled)
				indication.setSelected(false);
		}
	}

	/**
	 * Disabling also deselects, which is how each earlier step resets the ones after it.
	 */
	void setAllMaterialsEnabled(boolean flag) {
		for (Material material : defMaterials) {
			material.setButtonEnabled(flag);
			if (!flag)
				material.setSelected(false);
		}
	}

	/**
	 * The Character button follows the shade buttons, since characteristics belong to the shade
	 * step.
	 */
	void setAllShadesEnabled(boolean flag) {
		for (Shade shade : defShades.keySet()) {
			shade.setButtonEnabled(flag);
			if (!flag)
				shade.setSelected(false);
		}
		m_charButton.setEnabled(flag);
	}

	/**
	 * Works only on teeth in state 2; teeth with a saved restoration (state 3) are skipped. A
	 * tooth clicked again is left as it is; for the others, the bridge indication is taken from
	 * the working copy if it is that tooth, else from the order, and its linked or offered points
	 * are removed and reset. When a different tooth was clicked, the old one also goes back to
	 * state 1.
	 */
	public void deselectUnsavedBridgePoints(Tooth clickedTooth) {
		for (Tooth tooth : toothMap.values()) {
			if (tooth.getState() != 3) { // only actions on non-set teeth
				if (tooth.getState() == 2) { // only selected teeth
					if (!((clickedTooth != null) && ((clickedTooth == null) || (clickedTooth.getToothNumber() == tooth.getToothNumber())))) // skip if tooth is clicked again
					{
						// get indication of current or unsaved restoration
						Indication unsavedIndication = null;
						Tooth currentTooth = (m_currentRestoration != null ? m_currentRestoration.getSelectedTooth() : null);
						if ((currentTooth != null) && (currentTooth.getToothNumber() == tooth.getToothNumber())) {
							unsavedIndication = m_currentRestoration.getSelectedIndication();
						} else {
							OrderRestoration toothRestoration = m_Order.getRestoration(tooth.getToothNumber(), false);
							if (toothRestoration != null)
								unsavedIndication = toothRestoration.getSelectedIndication();
						}

						// remove any unsaved bridge selections
						if ((unsavedIndication != null) && unsavedIndication.isBridge()) {
							List<BridgeIndicator> unsavedBridgeSelections = unsavedIndication.getSelectedBridgeIndicators();
							if (unsavedBridgeSelections != null) {
								Iterator<BridgeIndicator> bridgeIndIter = unsavedBridgeSelections.iterator();
								while (bridgeIndIter.hasNext()) {
									BridgeIndicator bridgeInd = bridgeIndIter.next();

									// The iterator's remove takes the point out of the
									// indication's own list while it is walked.
									if (bridgeInd.isAvailable() || bridgeInd.isLinked()) {
										if (unsavedIndication != null)
											bridgeIndIter.remove();
										// clear link and availability of the point
										bridgeInd.setLinked(false);
										bridgeInd.setAvailable(false);
									}
								}
							}
						}

						// release the previous selection when another tooth was clicked
						if ((clickedTooth != null) && (clickedTooth.getToothNumber() != tooth.getToothNumber())) {
							tooth.setState(1);
						}
					}
				}
			}
		}

		repaintToothArea();
	}

	/**
	 * Linked points stay visible; only points that were offered but not chosen are hidden.
	 */
	public void hideUnlinkedBridgePoints() {
		for (BridgeIndicator bridgeInd : bridgePointsList) {
			if (bridgeInd.isAvailable() && !bridgeInd.isLinked()) {
				bridgeInd.setAvailable(false);
			}
		}
	}

	/**
	 * Each definition point is copied unless a bridge restoration of the order already holds a
	 * point with the same tooth pair, in which case that instance is reused, so its linked state
	 * shows and later clicks change that restoration. A later matching restoration overrides an
	 * earlier match, and a stored order number of 0 is filled from the definition.
	 */
	public void createBridgePointsList() {
		bridgePointsList = new ArrayList<BridgeIndicator>();
		for (BridgeIndicator bridgeInd : CadCamOrderDefinitions.BridgeIndicatorLocationMap) {
			RxLogWriter.LOG.debug("creating bridge point for teeth: " + bridgeInd.getTooth1Id() + ", " + bridgeInd.getTooth2Id());
			BridgeIndicator newBridgeInd = new BridgeIndicator(bridgeInd);

			// reuse a bridge point already used by a restoration of the order
			if ((m_Order.getRestorations() != null) && (m_Order.getRestorations().size() > 0)) {
				for (OrderRestoration restoration : m_Order.getRestorations()) {
					Indication indication = restoration.getSelectedIndication();

					if ((indication != null) && indication.isBridge()) {
						List<BridgeIndicator> bridgeIndigators = indication.getSelectedBridgeIndicators();
						if (bridgeIndigators != null) {
							for (BridgeIndicator existingBridgeInd : bridgeIndigators) {
								if ((existingBridgeInd.getTooth1Id() == bridgeInd.getTooth1Id()) && (existingBridgeInd.getTooth2Id() == bridgeInd.getTooth2Id())) {
									if (existingBridgeInd.getOrderNumber() == 0) {
										existingBridgeInd.setOrderNumber(bridgeInd.getOrderNumber());
									}
									newBridgeInd = existingBridgeInd;
								}
							}
						}
					}
				}
			}
			bridgePointsList.add(newBridgeInd);
		}
	}

	/**
	 * Thread that shows a small info window once the mouse rests on a tooth. It polls every
	 * POPUP_DELAY milliseconds, and resetTimer restarts the rest period on each move.
	 */
	class ToothOverviewPupupTimer extends Thread {
		/**
		 * Used both as the polling interval and as the rest time that must pass before the popup
		 * shows.
		 */
		long				POPUP_DELAY						= 50;
		JWindow				m_toothPopupWindow;
		/**
		 * The tooth-only window is 80x40; the larger size holds the tooth label plus two
		 * restoration lines.
		 */
		Dimension			toothPopupWindowSize			= new Dimension(80, 40);
		Dimension			restorationPopupWindowSize		= new Dimension(199, 70);

		JLabel				infoLabel						= new JLabel();
		JLabel				info2Label						= new JLabel();
		JLabel				restoration1Label				= new JLabel();
		JLabel				restoration2Label				= new JLabel();
		JPanel				restorationInfoPanel;
		JPanel				toothInfoPanel;

		long				startTime;
		/**
		 * stopTimer clears running, which ends the loop after the current sleep; waiting is set by
		 * resetTimer and cleared once the popup has shown, so it appears once per rest.
		 */
		boolean				running							= true;
		boolean				waiting							= false;

		public ToothOverviewPupupTimer(ToothMapView toothMapView) {
			m_toothPopupWindow = new JWindow();
			m_toothPopupWindow.setLayout(new GridBagLayout());
			m_toothPopupWindow.getContentPane().setBackground(Color.cyan);
			// The window is made slightly see-through through the AWTUtilities opacity call.
			AWTUtilities.setWindowOpacity(m_toothPopupWindow, 0.92f);

			toothInfoPanel = PanelFactory.createEmptyPanel(1);
			toothInfoPanel.setBackground(Color.cyan);
			toothInfoPanel.add(infoLabel);
			m_toothPopupWindow.add(toothInfoPanel);

			restorationInfoPanel = PanelFactory.createEmptyPanel(1);
			restorationInfoPanel.setBackground(Color.cyan);
			restorationInfoPanel.add(info2Label);
			restorationInfoPanel.add(restoration1Label);
			restorationInfoPanel.add(restoration2Label);

			m_toothPopupWindow.setPreferredSize(toothPopupWindowSize);
			m_toothPopupWindow.setMinimumSize(toothPopupWindowSize);
			m_toothPopupWindow.setMaximumSize(toothPopupWindowSize);
			m_toothPopupWindow.setSize(toothPopupWindowSize);

			// APPLICATION_EXCLUDE keeps the window from being blocked by application-modal
			// dialogs, so it can show over this dialog.
			m_toothPopupWindow.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

			m_toothPopupWindow.pack();
			m_toothPopupWindow.validate();
			m_toothPopupWindow.setLocationRelativeTo(toothMapView);

		}

		public void run() {
			while (running) {
				try {
					sleep(POPUP_DELAY);
					if (running && waiting) {
						long currTime = new Date().getTime();
						// The rest must last longer than the delay: with startTime at t, a poll at
						// exactly t+50 does nothing and the next one, near t+100, shows the popup.
						if ((currTime - startTime) > POPUP_DELAY) {
							// search for the tooth under the mouse
							for (Integer toothNumber : CadCamOrderDefinitions.ToothLocationMap.keySet()) {
								Tooth toothArea = toothMap.get(toothNumber);
								boolean isMouseOver = toothArea.isClickedArea(m_mouseX, m_mouseY);

								if (isMouseOver) {
									RxLogWriter.LOG.debug("mouse cursor stopped x:" + m_mouseX + " y:" + m_mouseY);
									waiting = false;
									if (m_toothPopupWindow != null) {
										m_toothPopupWindow.setVisible(false);
									}

									// Restoration lines read "indication - material" plus " -
									// shade" when a shade is set, and stay empty when the tooth
									// has no such restoration.
									OrderRestoration toothRestorations = m_Order.getRestoration(toothNumber, true);
									OrderRestoration bridgeRestorations = m_Order.getBridgeRestoration(toothNumber);

									infoLabel.setText("Tooth " + toothArea.getToothNumberInCurrentSystem());
									info2Label.setText("Tooth " + toothArea.getToothNumberInCurrentSystem());
									if (toothRestorations != null) {
										Indication indication = toothRestorations.getSelectedIndication();
										Material material = toothRestorations.getSelectedMaterial();
										Shade shade = toothRestorations.getSelectedShade();
										String shadeName = (shade != null ? " - " + shade.getName() : ""); //$NON-NLS-1$ //$NON-NLS-2$
										String labelText = indication.getIndicationName() + " - " + material.getName() + shadeName;
										restoration1Label.setText(labelText);
									} else {
										restoration1Label.setText("");
									}
									if (bridgeRestorations != null) {
										Indication indication = bridgeRestorations.getSelectedIndication();
										Material material = bridgeRestorations.getSelectedMaterial();
										Shade shade = bridgeRestorations.getSelectedShade();
										String shadeName = (shade != null ? " - " + shade.getName() : ""); //$NON-NLS-1$ //$NON-NLS-2$
										String labelText = indication.getIndicationName() + " - " + material.getName() + shadeName;
										restoration2Label.setText(labelText);
									} else {
										restoration2Label.setText("");
									}

									// The window is centered above the cursor with a 15-pixel gap:
									// for a cursor at screen (500, 400), the 80x40 tooth-only
									// window goes to (460, 345).
									if ((toothRestorations == null) && (bridgeRestorations == null)) {
										m_toothPopupWindow.add(toothInfoPanel);
										m_toothPopupWindow.remove(restorationInfoPanel);

										m_toothPopupWindow.setPreferredSize(toothPopupWindowSize);
										m_toothPopupWindow.setMinimumSize(toothPopupWindowSize);
										m_toothPopupWindow.setMaximumSize(toothPopupWindowSize);
										m_toothPopupWindow.setSize(toothPopupWindowSize);

										m_toothPopupWindow.pack();
										m_toothPopupWindow.validate();
										m_toothPopupWindow.setLocation((int) (m_mouseXOnScreen - (toothPopupWindowSize.getWidth() / 2)), (int) (m_mouseYOnScreen - toothPopupWindowSize.getHeight() - 15));
									} else {
										m_toothPopupWindow.remove(toothInfoPanel);
										m_toothPopupWindow.add(restorationInfoPanel);

										m_toothPopupWindow.setPreferredSize(restorationPopupWindowSize);
										m_toothPopupWindow.setMinimumSize(restorationPopupWindowSize);
										m_toothPopupWindow.setMaximumSize(restorationPopupWindowSize);
										m_toothPopupWindow.setSize(restorationPopupWindowSize);

										m_toothPopupWindow.pack();
										m_toothPopupWindow.validate();
										m_toothPopupWindow.setLocation((int) (m_mouseXOnScreen - (restorationPopupWindowSize.getWidth() / 2)), (int) (m_mouseYOnScreen - restorationPopupWindowSize.getHeight() - 15));

									}
									m_toothPopupWindow.setVisible(true);
									m_toothPopupWindow.toFront();
									break;
								}
							}
						}
					}
				} catch (InterruptedException e) {
					RxLogWriter.LOG.debug("mouse motion delay fail: " + e.getMessage());
				} catch (Exception e) {
					RxLogWriter.LOG.debug("mouse motion popup fail: " + e.getMessage());
				}
			}
		}

		/**
		 * Called on every mouse move: the popup hides and the rest period starts again.
		 */
		public void resetTimer() {
			if (m_toothPopupWindow != null) {
				m_toothPopupWindow.setVisible(false);
			}
			startTime = new Date().getTime();
			waiting = true;
		}

		public void stopTimer() {
			running = false;
			waiting = false;
			if (m_toothPopupWindow != null)
				m_toothPopupWindow.setVisible(false);
		}
	}

	/**
	 * Last cursor position in map coordinates and in screen coordinates, written by mouseMoved and
	 * read by the popup thread.
	 */
	int		m_mouseX;
	int		m_mouseY;
	int		m_mouseXOnScreen;
	int		m_mouseYOnScreen;

	/**
	 * Opens a plain frame with one label; it does not construct this dialog.
	 */
	public static void main(String[] argh) {
		JFrame frame = new JFrame();
		frame.setLayout(new GridBagLayout());
		frame.add(new JLabel("mouse cursor stopped x"));

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	// inner view classes
	class ToothMapView extends JPanel {
		IToothSelector			parent;
		ToothOverviewPupupTimer	popupTimer;

		public ToothMapView(IToothSelector parent) {
			super();
			super.setBackground(PANEL_AVAILABLE_COLOR);
			this.parent = parent;
			// Losing focus ends the popup thread, like leaving the map with the mouse.
			addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					if (popupTimer != null) {
						popupTimer.stopTimer();
						popupTimer = null;
					}
				}
				@Override
				public void focusGained(FocusEvent e) {
				}
			});
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					RxLogWriter.LOG.debug("mousePressed");
					int x, y;
					x = me.getX();
					y = me.getY();
					RxLogWriter.LOG.debug("x:" + x + " y:" + y);

					// Tooth selection runs before the bridge point check, so a click on a new
					// tooth clears unsaved bridge points before any point under the cursor is
					// handled.
					checkToothSelection(me.getX(), me.getY());
					checkBridgePointSelection(me.getX(), me.getY());

					// In edit mode the press records which tooth or bridge point is grabbed, with
					// the grab offset, for mouseDragged; a press on neither logs all current
					// positions in the form used by the location definitions.
					if (m_editTeethViewMode) {
						// iterate over tooth areas and match clicked one
						selectedTooth = -1;
						for (Integer toothNumber : CadCamOrderDefinitions.ToothLocationMap.keySet()) {
							Tooth toothArea = toothMap.get(toothNumber);
							boolean isClicked = toothArea.isClickedArea(x, y);

							if (isClicked) {
								insideX = x - toothArea.getX();
								insideY = y - toothArea.getY();
								selectedTooth = toothNumber;
								break;
							}
						}

						// tooth bridges
						selectedBridgeInd = null;
						for (BridgeIndicator bridgeInd : bridgePointsList) {
							boolean isClicked = bridgeInd.isClickedArea(x, y);

							if (isClicked) {
								selectedBridgeInd = bridgeInd;
								RxLogWriter.LOG.debug("Bridge point: " + selectedBridgeInd.toString());
								break;
							}
						}

						if ((selectedTooth < 0) && (selectedBridgeInd == null)) // print out all recorded locations
						{
							for (Integer toothNumber : CadCamOrderDefinitions.ToothLocationMap.keySet()) {
								Tooth toothArea = toothMap.get(toothNumber);
								RxLogWriter.LOG.debug("toothLocationMap.put(" + toothArea.getToothNumber() + ", new Integer[]{" + toothArea.getX() + ", " + toothArea.getY() + "} );");
							}

							for (BridgeIndicator bridgeInd : bridgePointsList) {
								RxLogWriter.LOG.debug("BridgeIndicatorLocationMap.add( new BridgeIndicator(" + bridgeInd.getTooth1Id() + "," + bridgeInd.getTooth2Id() + ", " + bridgeInd.getMapX() + "," + bridgeInd.getMapY() + ") );");
							}
						}
					}

				}

				@Override
				public void mouseReleased(MouseEvent me) {
				}

				@Override
				public void mouseEntered(MouseEvent me) {
					// Each entry starts a new popup thread, and leaving the map stops and drops
					// it.
					popupTimer = new ToothOverviewPupupTimer(ToothMapView.this);
					popupTimer.resetTimer();
					popupTimer.start();
				}

				@Override
				public void mouseExited(MouseEvent me) {
					if (popupTimer != null) {
						popupTimer.stopTimer();
						popupTimer = null;
					}
				}
			});
			addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent me) // reset popup timer
				{
					// Stores the position for the popup thread and restarts its rest period.
					m_mouseX = me.getX();
					m_mouseY = me.getY();
					m_mouseXOnScreen = me.getXOnScreen();
					m_mouseYOnScreen = me.getYOnScreen();

					if (popupTimer != null)
						popupTimer.resetTimer();
				}

				@Override
				public void mouseDragged(MouseEvent me // code for changing tooth drag positions
				)
				{
					// A grabbed tooth moves so that the grab offset stays under the cursor, but
					// only while the cursor is still inside the tooth's area; a grabbed bridge
					// point is centered on the cursor.
					if (m_editTeethViewMode && (selectedTooth >= 0)) {
						int x = me.getX();
						int y = me.getY();

						Tooth toothArea = toothMap.get(selectedTooth);
						boolean isClicked = toothArea.isClickedArea(x, y);
						if (isClicked) {
							if ((toothArea != null) && (insideX != 0) && (insideX != 0)) {
								toothArea.setX(x - insideX);
								toothArea.setY(y - insideY);
								repaintToothArea();
							}
						}
					}

					if (m_editTeethViewMode && (selectedBridgeInd != null)) {
						int x = me.getX();
						int y = me.getY();

						boolean isClicked = selectedBridgeInd.isClickedArea(x, y);
						if (isClicked) {
							selectedBridgeInd.setMapX(x);
							selectedBridgeInd.setMapY(y);
							repaintToothArea();
						}
					}
				}
			});

			createToothMap();
		}

		/**
		 * Offset of the press inside the grabbed tooth; selectedTooth is -1 and selectedBridgeInd
		 * null when nothing is grabbed.
		 */
		int		insideX	= 0;
		int		insideY	= 0;
		int		selectedTooth;
		BridgeIndicator	selectedBridgeInd	= null;

		/**
		 * Only positive tooth numbers with exactly two non-negative coordinates get an entry. A
		 * tooth that already has a restoration in the order is reused with this dialog as its new
		 * parent, so its state and data stay; each tooth gets the numbering system from the
		 * settings, default 0, and white and grey icons named after its number.
		 */
		public void createToothMap() {
			for (Integer toothNum : CadCamOrderDefinitions.ToothLocationMap.keySet()) {
				if (toothNum > 0) {
					Integer[] coords = CadCamOrderDefinitions.ToothLocationMap.get(toothNum);
					if ((coords.length == 2) && (coords[0] >= 0) && (coords[1] >= 0)) {
						Tooth toothArea = new Tooth(parent, toothNum, coords[0], coords[1]);
						Tooth existingTooth = m_Order.getToothWithRestoration(toothNum, true);
						if (existingTooth != null) {
							existingTooth.resetParent(parent);
							toothArea = existingTooth;
						}

						// apply the configured tooth numbering system
						int defaultToothNumbering = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
						toothArea.resetToothNumberingSystem(defaultToothNumbering);

						URL whiteIconPath = ResImg.class.getResource("tooth_white_" + toothNum + ".png");
						URL greyIconPath = ResImg.class.getResource("tooth_grey_inside_" + toothNum + ".png");

						toothArea.loadIcons(whiteIconPath, greyIconPath, null, null, 70);
						toothMap.put(toothNum, toothArea);
					}
				}
			}
		}

		// check if any of the areas can be clicked
		public void checkToothSelection(int x, int y) {
			boolean isBridgeSelection =  ((m_currentRestoration != null) && (m_currentRestoration.getSelectedIndication() != null) &&  m_currentRestoration.getSelectedIndication().isBridge());
			
			if (!m_editExistingMode) {
				// a flag denoting that this coordinate is inside a clickable region of the image
				boolean clickTargetFound = false;
				Tooth clickedTooth = null;
				for (Tooth tooth : toothMap.values()) {
					boolean isClicked = tooth.isClickedArea(x, y);
					if (isClicked && !clickTargetFound) {
						if (tooth.getState() == 3) {
							setSelectedTooth(tooth, true);
						} else {
							tooth.setState(2);
							setSelectedTooth(tooth, false);
						}
						clickTargetFound = true;
						clickedTooth = tooth;
						break;
					}
				}
				// Unsaved bridge points are cleared when a tooth was hit, or when the click hit
				// nothing while no bridge is being built; an empty click during a bridge selection
				// leaves the points alone.
				if ((clickedTooth != null) || (!clickTargetFound && !isBridgeSelection)) {
					deselectUnsavedBridgePoints(clickedTooth);
					
				
					hideUnlinkedBridgePoints();
				}
			}
		}

		/**
		 * Handles only the first point under the cursor. A linked point on the current
		 * indication's list, matched by tooth pair, can be removed only at an end of the bridge,
		 * that is with fewer than two neighbours or an unlinked neighbour. An offered point is
		 * linked and added to the indication, and its neighbours are checked to be offered next.
		 */
		public void checkBridgePointSelection(int x, int y) {
			Tooth currentTooth = (m_currentRestoration != null ? m_currentRestoration.getSelectedTooth() : null);
			Indication currentIndication = (m_currentRestoration != null ? m_currentRestoration.getSelectedIndication() : null);
			int currentToothNumber = (currentTooth != null ? currentTooth.getToothNumber() : -1);

			for (BridgeIndicator bridgeInd : bridgePointsList) {
				boolean isClicked = bridgeInd.isClickedArea(x, y);
				if (!isClicked) {
					continue;
				}

				// a click on a linked point may remove it
				if (bridgeInd.isLinked()) {
					// only points of the current indication can be removed,
					// and only at the end of the bridge
					boolean isOnCurrentIndicationsList = false;

					List<BridgeIndicator> currentBridgeIndList = (currentIndication != null ? currentIndication.getSelectedBridgeIndicators() : null);
					if (currentBridgeIndList != null) {
						for (BridgeIndicator existingBridgeInd : currentBridgeIndList) {
							if ((existingBridgeInd.getTooth1Id() == bridgeInd.getTooth1Id()) && (existingBridgeInd.getTooth2Id() == bridgeInd.getTooth2Id())) {
								isOnCurrentIndicationsList = true;
							}
						}
					}

					if (isOnCurrentIndicationsList) {
						List<BridgeIndicator> nextBridgeIndicators = getNextBridgeIndicators(bridgeInd, true, false);
						boolean isEndOfBridge = false;
						if (nextBridgeIndicators.size() < 2) {
							isEndOfBridge = true;
						} else {
							for (BridgeIndicator nextBridgeInd : nextBridgeIndicators) {
								if (!nextBridgeInd.isLinked()) {
									isEndOfBridge = true;
								}
							}
						}

						if (isEndOfBridge) {
							if (currentIndication != null) {
								currentIndication.removeBridgeIndicator(bridgeInd);
							}
							// After removal, unlinked neighbours are hidden unless they touch the
							// selected tooth, which keeps the starting points of the bridge on
							// offer.
							bridgeInd.setLinked(false); // allow to be set again
							for (BridgeIndicator nextBridgeInd : nextBridgeIndicators) {
								if (!nextBridgeInd.isLinked() && (nextBridgeInd.getTooth1Id() != currentToothNumber) && (nextBridgeInd.getTooth2Id() != currentToothNumber)) {
									nextBridgeInd.setAvailable(false);
								}
							}
						}
					}
				}
				// an available point gets linked to the current indication
				else if (bridgeInd.isAvailable()) {
					bridgeInd.setLinked(true);
					if (currentIndication != null) {
						currentIndication.addBridgeIndicator(bridgeInd);
					}

					bridgeInd.getTooth1Id();
					bridgeInd.getTooth2Id();

					List<BridgeIndicator> nextBridgeIndicators = getNextBridgeIndicators(bridgeInd, false, true);
					for (BridgeIndicator nextBridgeInd : nextBridgeIndicators) {
						boolean nextToLinkedIndicator = false;
						List<BridgeIndicator> followingIndicators = getNextBridgeIndicators(nextBridgeInd, false, true);
						for (BridgeIndicator followingInd : followingIndicators) {
							if (followingInd.isLinked()) {
								nextToLinkedIndicator = true;
							}
						}
						if (!nextToLinkedIndicator) {
							nextBridgeInd.setAvailable(true);
						}
					}

				}

				repaintToothArea();
				break;
			}
		}

		// provide the actual drawing
		public void paint(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			super.paint(g2d);

			ArrayList<Integer> drawnTeethIcons = new ArrayList<Integer>();

			// first draw the current restoration, except bridges
			if (m_currentRestoration != null) {
				Indication indication = m_currentRestoration.getSelectedIndication();
				Tooth tooth = m_currentRestoration.getSelectedTooth();
				if ((indication != null) && !indication.isBridge() && (tooth != null) && !drawnTeethIcons.contains(tooth.getToothNumber())) {
					BufferedImage incidationIcon = tooth.generateIconByColor(indication.getIndicationColor());
					g.drawImage(incidationIcon, tooth.getX(), tooth.getY(), null);
					drawnTeethIcons.add(tooth.getToothNumber());
				}
			}

			// then the other restorations of the order
			ArrayList<OrderRestoration> restorations = m_Order.getRestorations();
			for (OrderRestoration restoration : restorations) {
				Indication indication = restoration.getSelectedIndication();
				Tooth tooth = restoration.getSelectedTooth();
				if ((indication != null) && !indication.isBridge() && (tooth != null) && !drawnTeethIcons.contains(tooth.getToothNumber())) {
					BufferedImage incidationIcon = tooth.generateIconByColor(indication.getIndicationColor());
					g.drawImage(incidationIcon, tooth.getX(), tooth.getY(), null);
					drawnTeethIcons.add(tooth.getToothNumber());
				}
			}

			// then draw stock teeth and selection marks
			Iterator<Tooth> toothIterator =	toothMap.values().iterator();
			while(toothIterator.hasNext()) {
				Tooth tooth = toothIterator.next();
				if (!drawnTeethIcons.contains(tooth.getToothNumber())) { // draw ghost icons of other teeth
					g.drawImage(tooth.getPseudoIcon(), tooth.getX(), tooth.getY(), null);
					if (tooth.getState() == 1) { // draw normal state white icons
						g.drawImage(tooth.getToothIcon(), tooth.getX(), tooth.getY(), null);
						drawnTeethIcons.add(tooth.getToothNumber());
					} else if (tooth.getState() == 2) { // draw icons with selection coloring
						g.drawImage(tooth.getOrangeIcon(), tooth.getX(), tooth.getY(), null);
						drawnTeethIcons.add(tooth.getToothNumber());
					} else if (tooth.getState() == 3) {
					}
				}

			}

			g.setColor(Color.BLACK);

			// Horizontal line at y 260 from x 15 to x 255, across the map.
			g.drawLine(15, 260, 255, 260);

			// Points are drawn as 14-pixel circles around their map position and filled with their
			// indication color when they have one; in the development environment every point's
			// outline is drawn as well.
			int bridgePointRad = 7;
			for (BridgeIndicator bridgeInd : bridgePointsList) {
				g.setColor(Color.GRAY);
				if (m_devEnv)
					g.drawOval(bridgeInd.getMapX() - bridgePointRad, bridgeInd.getMapY() - bridgePointRad, bridgePointRad * 2, bridgePointRad * 2);

				Color indicationColor = bridgeInd.getIndicationColor();
				if (indicationColor != null) {
					g.drawOval(bridgeInd.getMapX() - bridgePointRad, bridgeInd.getMapY() - bridgePointRad, bridgePointRad * 2, bridgePointRad * 2);
					g.setColor(indicationColor);
					g.fillOval(bridgeInd.getMapX() - bridgePointRad, bridgeInd.getMapY() - bridgePointRad, bridgePointRad * 2, bridgePointRad * 2);
				}

			}

			g2d.dispose();
		}

	}

	/**
	 * Throws away any unsaved choices by replacing the working copy with a new empty restoration
	 * for the tooth. Indications are disabled first, then enabled as allowBridge permits, unless
	 * the tooth already belongs to a bridge restoration, in which case all stay off and materials
	 * and shades are cleared.
	 */
	@Override
	public void setSelectedTooth(Tooth selectedTooth, boolean allowBridge) {
		RxLogWriter.LOG.debug("setting tooth selected:" + selectedTooth.getToothNumberInCurrentSystem());
		m_currentRestoration = new OrderRestoration();
		m_currentRestoration.setSelectedTooth(selectedTooth);
		if (selectedTooth != null)
			setTitle(ADD_RESTORATION_TITLE + " - " + ResImg3D.L_TOOTH + " " + selectedTooth.getToothNumberInCurrentSystem());
		setAllIndicationsEnabled(false, allowBridge);
		m_toothMapView.grabFocus();
		m_toothMapView.requestFocus();
		
		// teeth already part of a bridge restoration get no indications
		OrderRestoration existingBridgeRestoration = m_Order.getBridgeRestoration(selectedTooth.getToothNumber());
		if( existingBridgeRestoration == null) {
			enableIndications(true, allowBridge);
		} else {
			enableIndications(false, false);
		}
	}

	public void repaintToothArea() {
		m_toothMapView.repaint();
	}

	/**
	 * Required by IToothSelector; tooth clicks arrive through setSelectedTooth instead.
	 */
	@Override
	public void setSelectedToothArea(int areaNumber) {		
	}
}
