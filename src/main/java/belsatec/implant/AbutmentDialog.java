/*
 * Swing dialog for editing an abutment's diameters, lengths, angles, name and color, with a live
 * 2D outline and, when 3D rendering is enabled, a 3D preview; the result goes to an implant action
 * controller. Each numeric field has a document listener that clamps the typed value on the event
 * thread and then calls updateAbutmentData. That method copies changed values into the abutment
 * held by m_abutmentData and starts a delayed preview refresh on a background thread. Callers fill
 * the dialog with resetAbutment or setAbutmentData before setDlgVisible, because the previews and
 * the attach, update and close actions all read m_abutmentData. Hover and focus flags on the
 * fields choose which parts of the 2D outline are highlighted.
 */
package belsatec.implant;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point2d;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RenderInit;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.tools.PointProjection;
import sellemex.types.CImplant;
import sellemex.typesg.Abutment;

/**
 * Registers itself with the controller for model change events so it can track the current
 * implant, and implements the color receiver interface so the color chooser can call setColor.
 */
public class AbutmentDialog extends RxDialog implements ModelChangeListener, IColorReceiver {

	/**
	 * Receives slider rotations and the new, replaced or matched abutments. It may be null, as in
	 * main, in which case the constructor registers no model change listener.
	 */
	private IImplantActionController m_ActionController;
	/**
	 * Written only by setCurrentImplant; setAbutmentData fills the fields from this implant's
	 * abutment, and isImplantSelected tests it.
	 */
	private CImplant m_CurrentImplant = null;

	/**
	 * Stand-alone launch: initializes rendering, builds the dialog without owner or controller,
	 * fills the fields with default values and shows it.
	 */
	public static void main(String[] args) {

		RenderInit ri = new RenderInit();
		ri.init(0);

		AbutmentDialog dlg = new AbutmentDialog(null,null,true);
		// Passing false enables the attach button and disables the update button, as resetAbutment
		// sets them.
		dlg.resetAbutment(false);
		dlg.setDlgVisible(true);
	}

	// element layout
	JPanel m_basePanel;
	JPanel m_horizContentPanel; 
	AbutmentModelRenderer m_3dPreviewPanel;
	
	/**
	 * Working copy of the abutment being edited. onCancel sets it to null, and updateAbutmentData
	 * and the 2D paint check for null before using it.
	 */
	AbutmentData m_abutmentData;
	AbutmentView m_abutmentView;
	/**
	 * Starts as a single space so the label keeps its height in the preview column.
	 */
	JLabel m_abutmentHelpText;

	/**
	 * Sizes in pixels; the 300 pixel height is shared by the property, 2D and 3D panels and is
	 * also the height the 2D shapes are computed for.
	 */
	int dimPanelHeight = 300;
	int dimPropertiesWidth = 200;
	int dimPreview2dWidth = 200;
	int dimPreview3dWidth = 240;

	Dimension m_propertyPanelSize = new Dimension (dimPropertiesWidth, dimPanelHeight);
	Dimension m_preview2DPanelSize = new Dimension (dimPreview2dWidth, dimPanelHeight);
	Dimension m_preview3DPanelSize = new Dimension (dimPreview3dWidth, dimPanelHeight);

	/**
	 * Applied as the preferred size of the content pane before pack, so it sets the starting
	 * dialog size.
	 */
	Dimension m_dialogDims = new Dimension (700, 490);

	// property values
	JLabel m_abutmentNameLabel = new JLabel(ResBase.L_COMMENT + ":");
	JLabel m_diamOcclusalLabel = new JLabel(ResImg.L_OCCLUSAL_DIAMETER + ":");
	JLabel m_diamAtConnectionLabel = new JLabel(ResImg.L_COLLAR_DIAMETER + ":");
	JLabel m_diamPlatformLabel = new JLabel(ResImg.L_PLATFORM_DIAMETER + ":");
	JLabel m_lengthExtLabel = new JLabel(ResImg.L_EXTENSION_LENGTH + ":");
	JLabel m_heightCollarLabel = new JLabel(ResImg.L_COLLAR_HEIGHT + ":");
	JLabel m_extInclinationLabel = new JLabel(ResImg.L_EXTENSION_ANGLE + ":");
	JLabel m_tiltAngleLabel = new JLabel(ResImg.L_TILT_ANGLE + ":");
	private RxTextField m_ColorField;

	/**
	 * Column count for each numeric field; txtValMaxLength below is the second max length each
	 * numeric field receives in createGUI.
	 */
	int txtFieldCols = 2;
	int txtValMaxLength = 5;

	/**
	 * Ten columns wide; createGUI limits the name to 99 characters.
	 */
	RxTextField m_AbutmentNameTxt = new RxTextField(10);
	RxTextField m_diamOcclusalTxt = new RxTextField(txtFieldCols,5);
	RxTextField m_diamAtConnectionTxt = new RxTextField(txtFieldCols,5);
	RxTextField m_diamPlatformTxt = new RxTextField(txtFieldCols,5);
	RxTextField m_lengthExtTxt = new RxTextField(txtFieldCols,5);
	RxTextField m_lengthCollarTxt = new RxTextField(txtFieldCols,5);
	RxTextField m_extInclinationTxt = new RxTextField(txtFieldCols,5);
	RxTextField m_tiltAngleTxt = new RxTextField(txtFieldCols,5);
	JToggleButton m_ColorButton;

	/**
	 * Built lazily on the first color button press and then reused; the dialog passes itself in as
	 * the color receiver.
	 */
	ColorChooserDlg m_ColorDlg;

	/**
	 * Passed on each 2D paint to updatePolygonShapesForAbutment, so the shapes are recomputed for
	 * a 200 by 300 pixel area.
	 */
	int m_previewHeight = dimPanelHeight;
	int m_previewWidth = dimPreview2dWidth;

	/**
	 * Toggle button set by setSource; onCancel deselects it when the dialog closes.
	 */
	JToggleButton m_AbutmentDlgButton;
	/**
	 * Scale handed to every new AbutmentData built in resetAbutment and setAbutmentData.
	 */
	double m_2dPreviewScale = 0.11;

	/**
	 * Current color: fill color of the 2D shapes, material color of the 3D model, and compared
	 * against the abutment's packed RGB value in updateAbutmentData.
	 */
	Color m_abutmentColor = Color.GREEN;
	/**
	 * Parent for the color chooser and the message boxes.
	 */
	Frame m_DialogOwner;
	JButton m_updateBtn;

	
	/**
	 * Set to true only in setAbutmentData when a current implant exists; onUpdateAbutment calls
	 * matchCurrentAbutment only while it is true.
	 */
	boolean updateExistingAbutment = false;
	/**
	 * Raised by updateAbutmentData and setColor on the event thread, and read and cleared by the
	 * delayed preview thread.
	 */
	boolean m_propertyValuesChanged = false;
	
	/**
	 * Milliseconds used both as the wait before a delayed preview refresh and as the polling
	 * interval while a 3D rebuild is still running.
	 */
	static final long UPDATE_PREVIEWS_DELAY = 300;
	
	/**
	 * True while the event-thread 3D rebuild runs; each updatePreviews thread waits until it is
	 * false before queuing its own rebuild.
	 */
	boolean m_updating3dPreview = false;

	// private 3D rendering switch to disable 3D preview temporarily
	private boolean m_RenderingEnabled = false;
	
	// rotation slider and its event listener
	private JSlider m_RotationSlider;
	/**
	 * Kept in a field so the same listener instance stays reachable after it is added to the
	 * slider.
	 */
	private ChangeListener m_SliderListener;
	 
    /**
     * Shows the slider value followed by a degree sign, updated on each slider change.
     */
    JLabel m_RotDegreeLabel;

	// abutment data as it was given to the dialog
	AbutmentData m_abutmentDataOrig;

	/**
	 * createGUI runs before the controller registration and the 3D panel is constructed only when
	 * renderingEnabled is true; its init call waits until setDlgVisible(true).
	 */
	public AbutmentDialog(Frame owner, IImplantActionController controller,
		boolean renderingEnabled) {
		super(owner, ResImg.L_ABUTMENT_EDITOR, true, true);
		
		// flag to disable rendering as required
		m_RenderingEnabled = renderingEnabled;
		m_DialogOwner = owner;
		m_ActionController = controller;
		createGUI();
		setLocationRelativeTo(owner);

		if (m_ActionController != null)
			m_ActionController.addModelChangeListener(this);
		
	}
	
	/**
	 * Initializes the 3D renderer when showing, then refreshes both previews before changing
	 * visibility. A renderer failure is logged and the dialog still opens with the 2D view.
	 */
	public void setDlgVisible(boolean setVisible) {
		if (setVisible) {
			// Raised while the first preview update is scheduled; the event-thread 3D step marks
			// the abutment clean when it finds this flag set, so the refresh itself is not counted
			// as an edit.
			initializingViews = true;
			try {
				// init only when rendering is enabled
				if(m_RenderingEnabled && m_3dPreviewPanel != null) m_3dPreviewPanel.init();
				
			} catch (Exception e) {
				RxLogWriter.LOG.info("ERROR: Failed to initialize render: " + e.getMessage());
			}
		}
		// Routes the window close box through onCancel, so the discard confirmation and the 3D
		// cleanup run there as well.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onCancel();
			}
		});

		// Runs for both showing and hiding; it only starts a thread, so this call returns at once.
		updatePreviews();

		initializingViews = false;
		
		setVisible(setVisible);
	}
	
	/**
	 * The given button is deselected by onCancel.
	 */
	public void setSource(JToggleButton abutmentDlgButton) {
		m_AbutmentDlgButton = abutmentDlgButton;
	}

	/**
	 * Builds the layout: a row holding the property fields and the 2D preview, the optional 3D
	 * panel beside it, and the rotation slider below. Field texts are not set here; the listeners
	 * attached now fire once resetAbutment or setAbutmentData writes values, and
	 * updateAbutmentData returns early while m_abutmentData is still null.
	 */
	private void createGUI() {

		// horiz content panel to put other panels into
		m_basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		// Horizontal row that holds the bordered property and 2D preview block and, if rendering
		// is enabled, the 3D panel.
		m_horizContentPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		// property panel with property labels and values
		JPanel propertyAndPreviewPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		propertyAndPreviewPanel.setBorder(new TitledBorder(AdmText.L_PROPERTIES));

		JPanel propertyPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// Setting preferred, minimum, maximum and current size to the same value keeps BoxLayout
		// from stretching or shrinking the column.
		propertyPanel.setPreferredSize(m_propertyPanelSize);
		propertyPanel.setMinimumSize(m_propertyPanelSize);
		propertyPanel.setMaximumSize(m_propertyPanelSize);
		propertyPanel.setSize(m_propertyPanelSize);
		
		propertyPanel.add(PanelFactory.createFillerY(5));

		JPanel namePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		namePanel.add(m_abutmentNameLabel);
		namePanel.add(PanelFactory.createFillerX(10));

		// Limits the name to 99 characters.
		m_AbutmentNameTxt.setMaxLength(99);
		namePanel.add(m_AbutmentNameTxt);
		propertyPanel.add(namePanel);

		// Two side-by-side columns, labels 120 pixels wide and values 100 pixels wide; each label
		// must stay level with its field, so fillers are added in matching places on both sides.
		JPanel propertySettingPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel propertyLabelPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		Dimension propertySettingPanelSize = new Dimension(120, 270);

		propertyLabelPanel.setPreferredSize(propertySettingPanelSize);
		propertyLabelPanel.setMinimumSize(propertySettingPanelSize);
		propertyLabelPanel.setMaximumSize(propertySettingPanelSize);
		propertyLabelPanel.setSize(propertySettingPanelSize);
		propertyLabelPanel.add(PanelFactory.createFillerY(20));

		JPanel propertyValuePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		Dimension propertyValuePanelSize = new Dimension(100, 270); 

		propertyValuePanel.setPreferredSize(propertyValuePanelSize);
		propertyValuePanel.setMinimumSize(propertyValuePanelSize);
		propertyValuePanel.setMaximumSize(propertyValuePanelSize);
		propertyValuePanel.setSize(propertyValuePanelSize);
		propertyValuePanel.add(PanelFactory.createFillerY(20));

		// Each numeric field first gets this limit and then txtValMaxLength in a second
		// setMaxLength call.
		int FIELD_TEXT_MAX_LENGTH = 10;
		// Vertical gap in pixels between rows on both the label and the value side.
		int fillerBetweenVals = 8;
		
		// OCCLUSAL DIAMETER
		propertyLabelPanel.add(m_diamOcclusalLabel);
		propertyLabelPanel.add(PanelFactory.createFillerY(fillerBetweenVals));
		m_diamOcclusalTxt.setMaxLength(FIELD_TEXT_MAX_LENGTH); 
		// Clamps typed values to 0.1 through 10.0 mm; the focus listener below is given the same
		// bounds.
		m_diamOcclusalTxt.getDocument().addDocumentListener(new ValidValueChangeListener(0.1, 10.0));
		m_diamOcclusalTxt.setMaxLength(txtValMaxLength);
		m_diamOcclusalTxt.addMinMaxFocusListener(0.1, 10.0, this);

		JPanel textBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
		textBoxPanel.add(m_diamOcclusalTxt);
		// Step buttons change the field by 0.1 mm per press.
		textBoxPanel.add(new IncrementPanel(m_diamOcclusalTxt, 0.1, true, true));
		textBoxPanel.add(new JLabel(" mm"));

		// Hover flags make the 2D outline highlight the occlusal part while the mouse is over the
		// field.
		m_diamOcclusalTxt.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseEntered(MouseEvent me){ 
				m_occlusalDiamHoover = true;
				paintAbutment();
			}
      			
			@Override
      		public void mouseExited(MouseEvent me) {
				m_occlusalDiamHoover = false;
				paintAbutment();
      		}	
		});
		
		// Focus gives the same highlight as hovering, so the outline stays marked while the user
		// types.
		m_diamOcclusalTxt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				m_occlusalDiamFocus = true;
				paintAbutment();
			}
      			
			@Override
      		public void focusLost(FocusEvent e) {
				m_occlusalDiamFocus = false;
				paintAbutment();
      		}
        });

		propertyValuePanel.add(textBoxPanel);

		// COLLAR DIAMETER (at connection)
		propertyLabelPanel.add(m_diamAtConnectionLabel);
		propertyLabelPanel.add(PanelFactory.createFillerY(fillerBetweenVals));
		m_diamAtConnectionTxt.setMaxLength(FIELD_TEXT_MAX_LENGTH);
		// Collar diameter is clamped to 1.0 through 10.0 mm, matching the validity threshold in
		// updateAbutmentData.
		m_diamAtConnectionTxt.getDocument().addDocumentListener(new ValidValueChangeListener(1.0, 10.0));
		m_diamAtConnectionTxt.setMaxLength(txtValMaxLength);
		m_diamAtConnectionTxt.addMinMaxFocusListener(1.0, 10.0, this);
		textBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		textBoxPanel.add(m_diamAtConnectionTxt);
		textBoxPanel.add(new IncrementPanel(m_diamAtConnectionTxt, 0.1, true, true));
		textBoxPanel.add(new JLabel(" mm"));

		// Collar diameter hover highlights the tilt region and its bottom line in the 2D view.
		m_diamAtConnectionTxt.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseEntered(MouseEvent me){ 
				m_collarDiamHoover = true;
				paintAbutment();
			}
      			
			@Override
      		public void mouseExited(MouseEvent me) {
				m_collarDiamHoover = false;
				paintAbutment();
      		}	
		});
		
		m_diamAtConnectionTxt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				m_collarDiamFocus = true;
				paintAbutment();
			}
      			
			@Override
      		public void focusLost(FocusEvent e) {
				m_collarDiamFocus = false;
				paintAbutment();
      		}
        });

		propertyValuePanel.add(textBoxPanel);

		// PLATFORM DIAMETER
		propertyLabelPanel.add(m_diamPlatformLabel);
		propertyLabelPanel.add(PanelFactory.createFillerY(fillerBetweenVals));
		m_diamPlatformTxt.setMaxLength(FIELD_TEXT_MAX_LENGTH);
		// Platform diameter shares the 1.0 through 10.0 mm range; when active, the view highlights
		// the collar fill and the collar bottom line.
		m_diamPlatformTxt.getDocument().addDocumentListener(new ValidValueChangeListener(1.0, 10.0));
		m_diamPlatformTxt.setMaxLength(txtValMaxLength);
		m_diamPlatformTxt.addMinMaxFocusListener(1.0, 10.0, this);
		textBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
		textBoxPanel.add(m_diamPlatformTxt);
		textBoxPanel.add(new IncrementPanel(m_diamPlatformTxt, 0.1, true, true));
		textBoxPanel.add(new JLabel(" mm"));

		m_diamPlatformTxt.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseEntered(MouseEvent me){ 
				m_platformDiamHoover = true;
				paintAbutment();
			}
      			
			@Override
      		public void mouseExited(MouseEvent me) {
				m_platformDiamHoover = false;
				paintAbutment();
      		}	
		});
		
		m_diamPlatformTxt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				m_platformDiamFocus = true;
				paintAbutment();
			}
      			
			@Override
      		public void focusLost(FocusEvent e) {
				m_platformDiamFocus = false;
				paintAbutment();
      		}
        });

		propertyValuePanel.add(textBoxPanel);
		// This filler on the value side and the filler added before the extension length label
		// keep the two columns level.
		propertyValuePanel.add(PanelFactory.createFillerY(fillerBetweenVals));

		// EXTENSION LENGTH
		propertyLabelPanel.add(PanelFactory.createFillerY(fillerBetweenVals));
		propertyLabelPanel.add(m_lengthExtLabel);
		propertyLabelPanel.add(PanelFactory.createFillerY(fillerBetweenVals));
		m_lengthExtTxt.setMaxLength(FIELD_TEXT_MAX_LENGTH);
		// Extension length is clamped to 1.0 through 10.0 mm; the OK action treats values below
		// 1.0 as invalid.
		m_lengthExtTxt.getDocument().addDocumentListener(new ValidValueChangeListener(1.0, 10.0));
		m_lengthExtTxt.setMaxLength(txtValMaxLength);
		m_lengthExtTxt.addMinMaxFocusListener(1.0, 10.0, this);
		textBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
		textBoxPanel.add(m_lengthExtTxt);
		// Step buttons for the extension length also move in 0.1 mm steps.
		textBoxPanel.add(new IncrementPanel(m_lengthExtTxt, 0.1, true), true);
		textBoxPanel.add(new JLabel(" mm"));

		// Extension length hover highlights the occlusal part and shows the dashed occlusal height
		// line.
		m_lengthExtTxt.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseEntered(MouseEvent me){ 
				m_extensionLengthHoover = true;
				paintAbutment();
			}
      			
			@Override
      		public void mouseExited(MouseEvent me) {
				m_extensionLengthHoover = false;
				paintAbutment();
      		}	
		});
		
		m_lengthExtTxt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				m_extensionLengthFocus = true;
				paintAbutment();
			}
      			
			@Override
      		public void focusLost(FocusEvent e) {
				m_extensionLengthFocus = false;
				paintAbutment();
      		}
        });

		propertyValuePanel.add(textBoxPanel);

		// COLLAR HEIGHT
		propertyLabelPanel.add(m_heightCollarLabel);
		propertyLabelPanel.add(PanelFactory.createFillerY(fillerBetweenVals));
		m_lengthCollarTxt.setMaxLength(FIELD_TEXT_MAX_LENGTH);
		// Collar height uses the same 1.0 through 10.0 mm range and, when active, shows the dashed
		// collar height line.
		m_lengthCollarTxt.getDocument().addDocumentListener(new ValidValueChangeListener(1.0, 10.0));
		m_lengthCollarTxt.setMaxLength(txtValMaxLength);
		m_lengthCollarTxt.addMinMaxFocusListener(1.0, 10.0, this);
		textBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
		textBoxPanel.add(m_lengthCollarTxt);
		textBoxPanel.add(new IncrementPanel(m_lengthCollarTxt, 0.1, true, true));
		textBoxPanel.add(new JLabel(" mm"));

		m_lengthCollarTxt.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseEntered(MouseEvent me){ 
				m_collarLengthHoover = true;
				paintAbutment();
			}
      			
			@Override
      		public void mouseExited(MouseEvent me) {
				m_collarLengthHoover = false;
				paintAbutment();
      		}	
		});
		
		m_lengthCollarTxt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				m_collarLengthFocus = true;
				paintAbutment();
			}
      			
			@Override
      		public void focusLost(FocusEvent e) {
				m_collarLengthFocus = false;
				paintAbutment();
      		}
        });

		propertyValuePanel.add(textBoxPanel);
		propertyValuePanel.add(PanelFactory.createFillerY(fillerBetweenVals));

		// EXTENSION INCLINATION
		propertyLabelPanel.add(PanelFactory.createFillerY(fillerBetweenVals));
		propertyLabelPanel.add(m_extInclinationLabel);
		propertyLabelPanel.add(PanelFactory.createFillerY(fillerBetweenVals));
		m_extInclinationTxt.setMaxLength(FIELD_TEXT_MAX_LENGTH);
		// Angles are clamped to 0 through 45 degrees and step by 1 degree.
		m_extInclinationTxt.getDocument().addDocumentListener(new ValidValueChangeListener(0.0, 45.0));
		m_extInclinationTxt.setMaxLength(txtValMaxLength);
		m_extInclinationTxt.addMinMaxFocusListener(0.0, 45.0, this);
		textBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
		textBoxPanel.add(m_extInclinationTxt);
		textBoxPanel.add(new IncrementPanel(m_extInclinationTxt, 1.0, true, true));
		textBoxPanel.add(new JLabel(" °"));

		// Extension angle hover highlights the occlusal part, draws a circle at the extension
		// angle start point and shows the tilt top line.
		m_extInclinationTxt.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseEntered(MouseEvent me){ 
				m_extensionAngleHoover = true;
				paintAbutment();
			}
      			
			@Override
      		public void mouseExited(MouseEvent me) {
				m_extensionAngleHoover = false;
				paintAbutment();
      		}	
		});
		
		m_extInclinationTxt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				m_extensionAngleFocus = true;
				paintAbutment();
			}
      			
			@Override
      		public void focusLost(FocusEvent e) {
				m_extensionAngleFocus = false;
				paintAbutment();
      		}
        });

		propertyValuePanel.add(textBoxPanel);

		// TILT ANGLE
		propertyLabelPanel.add(m_tiltAngleLabel);
		propertyLabelPanel.add(PanelFactory.createFillerY(fillerBetweenVals));
		m_tiltAngleTxt.setMaxLength(FIELD_TEXT_MAX_LENGTH);
		// Tilt angle has the same 0 through 45 degree range; when active, the view highlights the
		// tilt region and its top and bottom lines.
		m_tiltAngleTxt.getDocument().addDocumentListener(new ValidValueChangeListener(0.0, 45.0));
		m_tiltAngleTxt.setMaxLength(txtValMaxLength);
		m_tiltAngleTxt.addMinMaxFocusListener(0.0, 45.0, this);
		textBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
		textBoxPanel.add(m_tiltAngleTxt);
		textBoxPanel.add(new IncrementPanel(m_tiltAngleTxt, 1.0, true, true));
		textBoxPanel.add(new JLabel(" °"));

		m_tiltAngleTxt.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseEntered(MouseEvent me){ 
				m_tiltAngleHoover = true;
				paintAbutment();
			}
      			
			@Override
      		public void mouseExited(MouseEvent me) {
				m_tiltAngleHoover = false;
				paintAbutment();
      		}	
		});
		
		m_tiltAngleTxt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				m_tiltAngleFocus = true;
				paintAbutment();
			}
      			
			@Override
      		public void focusLost(FocusEvent e) {
				m_tiltAngleFocus = false;
				paintAbutment();
      		}
        });

		propertyValuePanel.add(textBoxPanel);
		// Both the tilt label and field are enabled explicitly.
		m_tiltAngleLabel.setEnabled(true);
		m_tiltAngleTxt.setEnabled(true);
		propertyValuePanel.add(PanelFactory.createFillerY(fillerBetweenVals));

		propertyLabelPanel.add(PanelFactory.createFillerY(fillerBetweenVals));

		// color selection
		
		JLabel colorLabel = new JLabel(ResImg.L_COLOR + ": ");

		// Opens the color chooser modally and on top; the chosen color comes back through
		// setColor, which updates the preview.
		AbstractAction action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_ColorDlg == null) {
					m_ColorDlg = new ColorChooserDlg(m_DialogOwner, AbutmentDialog.this, m_ColorButton, true);
				}
				m_ColorDlg.setModal(true);
				m_ColorDlg.setAlwaysOnTop(true);
				m_ColorDlg.setVisible(true);

			}
		};

		// The button is passed to the color chooser on its first opening, and is right-aligned in
		// the value column.
		m_ColorButton = (JToggleButton) ButtonFactory.createButton(action, ResImg.loadIcon("i_choose_color.png"),ResImg.loadIcon("i_choose_color_s.png"), ResImg.loadIcon("i_choose_color_s.png"),
				ResImg.L_CHOOSE_COLOR, true, "ResImg.L_CHOOSE_COLOR");
		m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

		propertyLabelPanel.add(colorLabel);
		propertyLabelPanel.add(PanelFactory.createFillerY(fillerBetweenVals));
		textBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		textBoxPanel.add(m_ColorButton);
		propertyValuePanel.add(textBoxPanel);

		propertySettingPanel.add(propertyLabelPanel);
		propertySettingPanel.add(propertyValuePanel);
		propertyPanel.add(propertySettingPanel);
		
		// preview panel elements, holding the UI elements that represent the abutment 2D and 3D
		JPanel previewPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// size of the abutment view panel
		previewPanel.setPreferredSize(m_preview2DPanelSize);
		previewPanel.setMinimumSize(m_preview2DPanelSize);
		previewPanel.setMaximumSize(m_preview2DPanelSize);
		previewPanel.setSize(m_preview2DPanelSize);

		m_abutmentHelpText = new JLabel(" ");
		previewPanel.add(m_abutmentHelpText);
		m_abutmentView = new AbutmentView();
		previewPanel.add(m_abutmentView);

		// only add and display 3d panel if rendering is enabled
		if (m_RenderingEnabled) {
			m_3dPreviewPanel = new AbutmentModelRenderer();
			m_3dPreviewPanel.setBorder(new TitledBorder(ResImg.L_3D_PREVIEW));
			// size of the 3d preview panel
			m_3dPreviewPanel.setPreferredSize(m_preview3DPanelSize);
			m_3dPreviewPanel.setMinimumSize(m_preview3DPanelSize);
			m_3dPreviewPanel.setMaximumSize(m_preview3DPanelSize);
			m_3dPreviewPanel.setSize(m_preview3DPanelSize);
		}

		// now build property panel, add property and preview elements
		propertyAndPreviewPanel.add(propertyPanel);
		propertyAndPreviewPanel.add(previewPanel);

		// add the preview panel to the horizontal panel
		m_horizContentPanel.add(propertyAndPreviewPanel);

		// only add and display 3d panel if rendering is enabled
		if (m_RenderingEnabled) 
			m_horizContentPanel.add(m_3dPreviewPanel);
		
		// put horiz panel into base panel
		m_basePanel.add(m_horizContentPanel);

		// rotation panel

		// ROTATION DEGREES LABEL
		m_RotDegreeLabel = new JLabel ("0 °");
		m_RotDegreeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// ROTATION SLIDER
		int maxdegs = 360;
		// Slider covers 0 through 360 whole degrees and starts at 0.
		m_RotationSlider = new JSlider(JSlider.HORIZONTAL, 0, maxdegs, 0);
		m_RotationSlider.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Each change shows the value in the label and passes it to the controller in radians, for
		// example 90 degrees gives 90 times pi over 180, about 1.571. The third argument reports
		// whether the slider is still being dragged.
		m_SliderListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
				int val = m_RotationSlider.getValue();

				// update displayed degrees in label
				m_RotDegreeLabel.setText(String.valueOf(val) + " °");

				m_ActionController.axisRotateImplant(val * Math.PI/180.0, false, m_RotationSlider.getValueIsAdjusting());
            }
        };

		m_RotationSlider.addChangeListener(m_SliderListener);

		// Row layout: caption, 10 pixel gap, slider, 10 pixel gap, degree label, then glue that
		// takes the spare width.
		JPanel m_SliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel rotationLabel = new JLabel(ResBase.L_ROTATION_ANGLE + ":");
		m_SliderPanel.add(rotationLabel);
		rotationLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_SliderPanel.add(PanelFactory.createFillerX(10));
		m_SliderPanel.add(m_RotationSlider);
		m_RotationSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_SliderPanel.add(PanelFactory.createFillerX(10));
		m_SliderPanel.add(m_RotDegreeLabel);
		m_RotDegreeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_SliderPanel.add(Box.createHorizontalGlue());

		// separator above the rotation slider
		m_basePanel.add(PanelFactory.createSeparatorY());
		m_basePanel.add(m_SliderPanel);
		m_SliderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		getContentPane().add(m_basePanel);

		// preferred dialog size
		getContentPane().setPreferredSize(m_dialogDims);

		// The footer panel receives the update button and the docked look and feel below.
		JPanel footerPanel = addOkCancelPanel();
		
		// ok button creates abutment
		Action actionOK = new AbstractAction(RxText.L_OK) {
			// Reads the fields into the abutment without starting a preview refresh, then attaches
			// only when the values pass the validity check; otherwise a message box appears and
			// the dialog stays open.
			public void actionPerformed(ActionEvent e) {
				m_ReturnValue = 0;
				updateAbutmentData(false); // will set m_abutmentValidity
				if (m_abutmentValidity == 1) {
					onAddAbutment(); // will close the dialog
				} else {
					JOptionPane.showMessageDialog(m_DialogOwner, "<html>" + ResImg.MSG_VALUES_1_OR_MORE + "</html>",
							ResImg.L_ABUTMENT_EDITOR, JOptionPane.INFORMATION_MESSAGE);
				}
			}
		};
		m_ButtonOK.setAction(actionOK);

		// close button only closes
		Action actionCancel = new AbstractAction(RxText.L_OK) {
			// Goes through onCancel, so unsaved changes trigger the discard confirmation.
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		};
		m_ButtonCancel.setAction(actionCancel);

		// These texts replace the names given to the actions above.
		m_ButtonOK.setText(ResImg.L_ATTACH);		
		UsageTrackingTools.register(m_ButtonOK, "ResImg.L_ATTACH", "AbutmentDialog");
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		UsageTrackingTools.register(m_ButtonCancel, "ResImg.L_CLOSE", "AbutmentDialog");

		// update button updates the abutment and replaces abutment in plan
		Action actionUpdate = new AbstractAction() {
			// Validates and then either replaces or updates the abutment of the current implant.
			public void actionPerformed(ActionEvent e) {
				onUpdateExistingAbutment();
			}
		};
		// Starts disabled; resetAbutment(true) or setAbutmentData with data enables it.
		m_updateBtn = new JButton(actionUpdate);
		m_updateBtn.setText(ResImg.L_UPDATE_EXISTING);
		m_updateBtn.setEnabled(false);
		// Inserted at index 3 of the footer panel's components.
		footerPanel.add(m_updateBtn, 3);

		PanelFactory.setDockedLookAndFeel(footerPanel);
		UsageTrackingTools.register(m_updateBtn, "ResImg.L_UPDATE_EXISTING", "AbutmentDialog");

		// pack uses the preferred sizes set above, including the content pane's 700 by 490.
		pack();
		validate();
	}

	/**
	 * Called when the user presses the attach button, creating a new abutment.
	 */
	private void onAddAbutment() {
		// create and add the abutment
		boolean voxelizationSuccessful = false;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));			
			// Builds the 3D model data without a renderer; the voxelization result decides whether
			// an abutment is created at all.
			m_abutmentData.load3DData((AbutmentModelRenderer) null);
			voxelizationSuccessful = m_abutmentData.isVoxelizationSuccessful();
			if(voxelizationSuccessful) {
				// The controller receives a copy built from the edited abutment together with the
				// working data.
				Abutment abutment = getAbutmentWithCurrentValues();
			 	m_ActionController.addAbutment(abutment, m_abutmentData);
			}
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		// The dialog closes only after a successful voxelization; otherwise it stays open with a
		// message so the user can change values.
		if (voxelizationSuccessful) {
			onCancel();
		} else {
			JOptionPane.showMessageDialog(m_DialogOwner, "<html>" + "Cannot generate abutment model with requested parameters. Please adjust parameters and try again." + "</html>",
					ResImg.L_ABUTMENT_EDITOR, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Called when the user presses the update button. Validates the values and
	 * either replaces the abutment of the current implant or updates it in place.
	 */
	private void onUpdateExistingAbutment() {
		// Reads the fields without a preview refresh; m_abutmentValidity must equal 1 to continue.
		updateAbutmentData(false); // will set m_abutmentValidity
		if (m_abutmentValidity == 1) {
			// create and add the abutment
			boolean voxelizationSuccessful = false;
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				m_abutmentData.load3DData((AbutmentModelRenderer) null);
				voxelizationSuccessful = m_abutmentData.isVoxelizationSuccessful();
				if (voxelizationSuccessful) {
					// True after resetAbutment(true) and false after setAbutmentData, so the
					// branch depends on which of the two set up the dialog last.
					if (m_replaceLibAbutment) {
						onUpdateOverLibAbutment();
					} else {
						// no library abutment, just update current user abutment
						onUpdateAbutment();
					}
				}
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
			// The message is shown after the cursor has been restored in the finally block.
			if (!voxelizationSuccessful) {
				JOptionPane.showMessageDialog(m_DialogOwner, "<html>" + "Cannot generate abutment model with requested parameters. Please adjust parameters and try again." + "</html>",
						ResImg.L_ABUTMENT_EDITOR, JOptionPane.INFORMATION_MESSAGE);
			}
		} else {
			JOptionPane.showMessageDialog(m_DialogOwner, "<html>" + ResImg.MSG_VALUES_1_OR_MORE + "</html>",
					ResImg.L_ABUTMENT_EDITOR, JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Replaces the abutment of the current implant with a new one built from the current values.
	 */
	private void onUpdateOverLibAbutment() {
		// delete current user abutment
		m_ActionController.deleteAbutmentOfCurrentImplant();
		
		// now add an abutment with all the new values
		Abutment abutment = getAbutmentWithCurrentValues();
	 	// The controller receives a copy built from the edited abutment together with the working
	 	// data.
	 	m_ActionController.addAbutment(abutment, m_abutmentData);
	}

	// onUpdateAbutment copies the current values into the original abutment data and
	// matches the current abutment of the plan to the new values.
	private void onUpdateAbutment() {
		// update the original abutment data
		updateAbutmentDataToPlan();
		// and match the current abutment in the plan to the new abutment data
		if (updateExistingAbutment && m_abutmentData != null) {
			// The copy, not the edited instance, is handed to the controller.
			Abutment abutment = getAbutmentWithCurrentValues();
			m_ActionController.matchCurrentAbutment(abutment);
		}
		// Marks the working abutment clean so a later close does not ask to discard the changes
		// just saved.
		m_abutmentData.getAbutment().setClean();
	}

	/**
	 * Builds a new Abutment from the edited one with its copy constructor and logs the edited
	 * values.
	 */
	private Abutment getAbutmentWithCurrentValues() {
		Abutment abutment = new Abutment(m_abutmentData.getAbutment());
		m_abutmentData.printAbutmentValues("Copied vals:");
		return abutment;
	}

	/*
		cancels the abutment dialog and returns to the implant GUI
	*/
	protected void onCancel() {
		// A change is reported only when the working abutment is dirty. With original data, it
		// must also differ in a dimension or angle, in its name ignoring case, or in its packed
		// color value; without original data, any dirty state counts.
		boolean abutmentChanged = false;
		if (m_abutmentDataOrig != null && m_abutmentData != null && m_abutmentData.getAbutment().isDirty()) {
			Abutment origAbutment = m_abutmentDataOrig.getAbutment();
			Abutment currAbutment = m_abutmentData.getAbutment();
			if (origAbutment.getOcclusalDiam() != currAbutment.getOcclusalDiam() ||
					origAbutment.getAbutmentDiam() != currAbutment.getAbutmentDiam() ||
					origAbutment.getPlatformDiam() != currAbutment.getPlatformDiam() ||
					origAbutment.getExtensionLength() != currAbutment.getExtensionLength() ||
					origAbutment.getCollarLength() != currAbutment.getCollarLength() ||
					origAbutment.getExtensionAngle() != currAbutment.getExtensionAngle() ||
					origAbutment.getTiltAngle() != currAbutment.getTiltAngle() ||
					!origAbutment.getName().equalsIgnoreCase(currAbutment.getName()) ||
					origAbutment.getColor() !=  currAbutment.getColor()) {
				abutmentChanged = true;
			}
		} else if (m_abutmentDataOrig == null && m_abutmentData != null && m_abutmentData.getAbutment().isDirty()) {
			abutmentChanged = true;
		}
		
		// The confirmation appears only while the dialog is visible; answering anything but yes
		// keeps the dialog open and leaves the data as it is.
		if (this.isVisible() && abutmentChanged) {
			int opt = JOptionPane.showConfirmDialog(this, ResImg.M_CLOSE_AND_DISCARD + "?", ResImg.M_DISCARD_CHANGES + "?", JOptionPane.YES_NO_OPTION);
			if (opt != JOptionPane.YES_OPTION) {
				return;
			}
		}
		if (m_abutmentData != null) {
			// Drops the working copy, so the next opening needs resetAbutment or setAbutmentData
			// before its previews and actions have data.
			m_abutmentData = null;
		}
		if (m_AbutmentDlgButton != null) {
			m_AbutmentDlgButton.setSelected(false);
		}
		// release 3D preview resources
		if(m_3dPreviewPanel != null) m_3dPreviewPanel.destroy();
		// The 3D resources are released before the base class handles the close.
		super.onCancel();
	}

	/**
	 * Waits 300 ms and then refreshes only if the change flag is still set. For example, edits at
	 * 0 and 100 ms start two threads; the first wakes at 300 ms, refreshes and clears the flag,
	 * and the second wakes at 400 ms and skips unless another change came in.
	 */
	private void onStartDelayedPreviewUpdate() {
		// make update threadable and only allow minimum render interval
		Thread delayedThread = new Thread(new Runnable() {
		    public void run() {
				try {
					// An interruption is logged and the check below runs anyway.
					Thread.sleep(UPDATE_PREVIEWS_DELAY);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}
				if (m_propertyValuesChanged) {
					// refresh views and clear flag
					updatePreviews();
					m_propertyValuesChanged = false;
				}
		    }
		});  
		delayedThread.start();
	}

	/**
	 * Repaints the 2D view, waits for any running 3D rebuild to finish, then queues a new 3D
	 * rebuild on the event thread. The waiting happens on this background thread, so the event
	 * thread is not blocked.
	 */
	private void updatePreviews() {
		// make update threadable and only allow minimum render interval
		Thread updateThread = new Thread(new Runnable() {
		    public void run() {
		    	// update 2dPreview
		    	paintAbutment();

				// update 3dPreview, but update only if the former update has been completed asynchronously
				while (m_updating3dPreview) {
					try {
						Thread.sleep(UPDATE_PREVIEWS_DELAY);
					} catch (InterruptedException e) {
						RxLogWriter.LOG.catching(e);
					}
				}
				// The geometry is rebuilt and handed to the renderer on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						// Set here and cleared in finally, so a failed rebuild still lets waiting
						// update threads continue.
						m_updating3dPreview = true;
						try {
							if (m_abutmentData != null) {
								GeometryArray abutmentGeometryArray = m_abutmentData.updateAbutment3DModel();
								paint3dAbutment(abutmentGeometryArray);
							}
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						} finally {
							m_updating3dPreview = false;
							// When this runs while initializingViews is set, the abutment is
							// marked clean again after the initial rebuild.
							if (initializingViews) m_abutmentData.getAbutment().setClean();
						}
					}
				});
		    }
		});  
		updateThread.start();
	}

	/**
	 * Replaces the working data with a new default abutment and writes its values into the fields.
	 * Each setText fires the field's document listener, which queues a clamp check and an
	 * updateAbutmentData call on the event thread. The replaceLibAbutment flag chooses the button:
	 * true enables only update, false enables only attach.
	 */
	public void resetAbutment(boolean replaceLibAbutment) {
		m_abutmentData = new AbutmentData(m_2dPreviewScale);
		
		// init the controls from fixed values
		Abutment newAbutment = m_abutmentData.getAbutment();

		m_AbutmentNameTxt.setText(newAbutment.getName());
		m_diamOcclusalTxt.setText(Double.toString(newAbutment.getOcclusalDiam()));
		m_diamAtConnectionTxt.setText(Double.toString(newAbutment.getAbutmentDiam()));
		m_diamPlatformTxt.setText(Double.toString(newAbutment.getPlatformDiam()));
		m_lengthExtTxt.setText(Double.toString(newAbutment.getExtensionLength()));
		m_lengthCollarTxt.setText(Double.toString(newAbutment.getCollarLength()));
		m_extInclinationTxt.setText(Double.toString(newAbutment.getExtensionAngle()));
		m_tiltAngleTxt.setText(Double.toString(newAbutment.getTiltAngle()));
		// setColor also queues an update, marking the values changed so the previews refresh.
		setColor(new Color(newAbutment.getColor()));

		// Marks the defaults as the clean baseline that onCancel compares against.
		m_abutmentData.getAbutment().setClean();
		m_replaceLibAbutment = replaceLibAbutment;
		if (m_ButtonOK != null) m_ButtonOK.setEnabled(!replaceLibAbutment);
		if (m_updateBtn != null) m_updateBtn.setEnabled(replaceLibAbutment);
	}

	/**
	 * Sets new abutment data instance. This can be a fresh new instance with an
	 * empty model or a previously used that contains computed model data.
	 * 
	 * @param abutmentData
	 */
	public void setAbutmentData(AbutmentData abutmentData) {
		// Creates working data only when none exists; the values are copied in below.
		if (m_abutmentData == null) {
			m_abutmentData = new AbutmentData(m_2dPreviewScale);
		}
		// With null data nothing but m_abutmentDataOrig changes. Otherwise the fields are filled
		// from the current implant's abutment when an implant is set, and the given data is copied
		// into the working copy.
		if (abutmentData != null) {
			if (m_CurrentImplant != null) {
				Abutment currentAbutment = m_CurrentImplant.getAbutment();
				// init the controls from given values
				m_AbutmentNameTxt.setText(currentAbutment.getName());
				m_diamOcclusalTxt.setText(Double.toString(currentAbutment.getOcclusalDiam()));
				m_diamAtConnectionTxt.setText(Double.toString(currentAbutment.getAbutmentDiam()));
				m_diamPlatformTxt.setText(Double.toString(currentAbutment.getPlatformDiam()));
				m_lengthExtTxt.setText(Double.toString(currentAbutment.getExtensionLength()));
				m_lengthCollarTxt.setText(Double.toString(currentAbutment.getCollarLength()));
				m_extInclinationTxt.setText(Double.toString(currentAbutment.getExtensionAngle()));
				m_tiltAngleTxt.setText(Double.toString(currentAbutment.getTiltAngle()));
				setColor(new Color(currentAbutment.getColor()));

				updateExistingAbutment = true;
				RxLogWriter.LOG.debug("existing m_abutmentData has been set...");

				// set rotation degrees
				double radVal = currentAbutment.getRotation();
				// Radians to whole degrees, cut toward zero, for example 0.5 rad gives 28.65 and
				// then 28. setValue fires the slider listener, which sends this rotation to the
				// controller.
				int angVal = (int) (180*radVal/Math.PI);
				m_RotationSlider.setValue(angVal);
			}
			
			// The working copy receives the values and model data of the given instance, so edits
			// do not touch it until updateAbutmentDataToPlan copies them back.
			m_abutmentData.copyValuesAndData(abutmentData);

			m_abutmentData.getAbutment().setClean();
			// Both copies start clean so the first close does not ask about discarding.
			abutmentData.getAbutment().setClean();
			// An abutment that is already placed is edited in place: attach is disabled, update is
			// enabled, and the update path goes to onUpdateAbutment.
			m_replaceLibAbutment = false;
			if (m_ButtonOK != null) m_ButtonOK.setEnabled(false);
			if (m_updateBtn != null) m_updateBtn.setEnabled(true);
		}

		// Stored even when null; onCancel compares against it and updateAbutmentDataToPlan writes
		// the edited values back into it.
		m_abutmentDataOrig = abutmentData;
	}

	/**
	 * Repaints only the 2D view; the 3D model is rebuilt by updatePreviews.
	 */
	private void paintAbutment() {
		m_abutmentView.repaint();
	}

	/**
	 * 2D preview panel that draws the shapes held by the dialog's current abutment data,
	 * highlighted according to the hover and focus flags of the fields.
	 */
	class AbutmentView extends JPanel {
		// translate transformation
		protected AffineTransform m_TranslateTrans = new AffineTransform();

		/**
		 * Set from the first two entries of the vector given to setCtrlPoints.
		 */
		protected PointProjection m_CtrlPnt1;
		protected PointProjection m_CtrlPnt2;
		Vector<PointProjection> m_CtrlPnts;
		/**
		 * False after setCtrlPoints(null), true after a vector is set.
		 */
		boolean m_CtrlPntsSet = false;

		/**
		 * Two control points with identical settings and different coordinates are made visible
		 * and installed through setCtrlPoints.
		 */
		public AbutmentView() {
			// create control points
			Vector<PointProjection> projections = new Vector<PointProjection>();
			PointProjection p1 = new PointProjection(1, 8, PointProjection.CIRCLE, 10);
			p1.set(15, 25, 35);
			PointProjection p2 = new PointProjection(1, 8, PointProjection.CIRCLE, 10);
			p2.set(28, 38, 48);
			p1.setVisible(true);
			projections.add(p1);
			p2.setVisible(true);
			projections.add(p2);
			setCtrlPoints(projections);
			
			// mouse handlers are currently empty
			addMouseListener(new MouseAdapter() {

				@Override
				public void mousePressed(MouseEvent me) {
				}

				@Override
				public void mouseReleased(MouseEvent me) {
				}

				@Override
				public void mouseEntered(MouseEvent me) {
				}

				@Override
				public void mouseExited(MouseEvent me) {
				}

			});

			// handle mouse motions
			addMouseMotionListener(new MouseMotionAdapter() {

				// handle mouse moves
				@Override
				public void mouseMoved(MouseEvent me) {
				}

				// handle mouse drags (moves with pressed buttons)
				@Override
				public void mouseDragged(MouseEvent me) {
				}

			});

		}

		/**
		 * A null vector clears all three references and the flag. Otherwise the vector is kept and
		 * its first two entries are taken, so it needs at least two elements; Vector.get throws
		 * ArrayIndexOutOfBoundsException for fewer.
		 */
		public void setCtrlPoints(Vector<PointProjection> ctrlPnts) {
			if (ctrlPnts == null) {
				m_CtrlPnts = null;
				m_CtrlPnt1 = null;
				m_CtrlPnt2 = null;
				m_CtrlPntsSet = false;
			} else {
				m_CtrlPnts = ctrlPnts;
				m_CtrlPnt1 = ctrlPnts.get(0);
				m_CtrlPnt2 = ctrlPnts.get(1);
				m_CtrlPntsSet = true;
			}
		}

		// paints the abutment preview using the abutment data of the dialog
		@Override
		public void paint(Graphics g) {

			// The shapes are recomputed for the current preview size before drawing, so a value
			// change shows on the next repaint.
			Graphics2D g2d = (Graphics2D)g;
			// The panel paints its own background before the abutment is drawn over it.
			super.paint(g2d);

			if (m_abutmentData != null) {
				// update the 2D shapes for the current preview size
				m_abutmentData.updatePolygonShapesForAbutment(m_previewHeight, m_previewWidth);
			}
			
			// Draws in color with the hover and focus highlights.
			drawAbutment(g2d, false, true, true);
			// Disposes the Graphics object that was passed into paint.
			g2d.dispose();
		}

		// draws the abutment shapes and the lines of the focused or hovered properties
		public void drawAbutment(Graphics2D g2d, boolean print, boolean color, boolean stick) {
			// Any exception while drawing, such as missing data after a close, is logged rather
			// than thrown out of paint.
			try {
				// Antialiasing smooths the curved outlines and the dashed lines.
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				if (!color) {
					g2d.setColor(Color.WHITE);
				} else {
					g2d.setColor(Color.GREEN);
				}

				// prepare mouse hoover and focus events for the text boxes
				boolean occlusalDiamFocus = m_occlusalDiamFocus || m_occlusalDiamHoover;
				// A property counts as active when its field has focus or the mouse is over it.
				boolean collarDiamFocus = m_collarDiamFocus || m_collarDiamHoover;
				boolean platformDiamFocus = m_platformDiamFocus || m_platformDiamHoover;
				boolean extensionLengthFocus = m_extensionLengthFocus || m_extensionLengthHoover;
				boolean collarLengthFocus = m_collarLengthFocus || m_collarLengthHoover;
				boolean extensionAngleFocus = m_extensionAngleFocus || m_extensionAngleHoover;
				boolean tiltAngleFocus = m_tiltAngleFocus || m_tiltAngleHoover;
				
				// draw abutment filling
				g2d.setColor(m_abutmentColor);

				// Fill opacities for plain and highlighted regions; highlighted fills use 0.7
				// against 0.4.
				float FILLAREA_ALPHA_NO_SELECTION = 0.4f;
				float FILLAREA_ALPHA_SELECTED = 0.7f;
				float LINE_DRAW_ALPHA_NO_SELECTION = 0.6f;
				float LINE_DRAW_ALPHA_SELECTED = 0.7f;

				// Default 0.6 opacity composite, used for outlines after each fill.
				float alphaDef = 0.6f;
				int typeDef = AlphaComposite.SRC_OVER;
				Composite defComposite = AlphaComposite.getInstance(typeDef, alphaDef);
				g2d.setComposite(defComposite);

				float alpha = FILLAREA_ALPHA_NO_SELECTION;
				int type = AlphaComposite.SRC_OVER;

				// The collar fill is highlighted when collar height or platform diameter is
				// active, then outlined at the default opacity.
				GeneralPath collarGP = m_abutmentData.getCollarGP();
				g2d.setStroke(new BasicStroke(1.5f));
				if (collarGP != null) {
					// perform zoom and translate
					Shape shape = m_TranslateTrans.createTransformedShape(collarGP);
					alpha = (collarLengthFocus || platformDiamFocus) ? FILLAREA_ALPHA_SELECTED : FILLAREA_ALPHA_NO_SELECTION;
					AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
					g2d.setComposite(composite);
					g2d.fill(shape);

					g2d.setComposite(defComposite);
					g2d.draw(shape);
				}

				// retrieve collar tilt and draw that
				GeneralPath tiltGP = m_abutmentData.getTiltGP();
				// The tilt region is filled but not outlined, and highlighted for the tilt angle
				// or collar diameter.
				if (tiltGP != null) {
					g2d.setColor(m_abutmentColor);
					Shape shape = m_TranslateTrans.createTransformedShape(tiltGP);
					alpha = (tiltAngleFocus || collarDiamFocus) ? FILLAREA_ALPHA_SELECTED : FILLAREA_ALPHA_NO_SELECTION;
					AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
					g2d.setComposite(composite);
					g2d.fill(shape);

					g2d.setComposite(defComposite);
				}
				
				// draw vertical tilt left line
				GeneralPath tiltLeftVertLine = m_abutmentData.getTiltLeftVerticalLine();
				// The left vertical line of the tilt region is always drawn at the default opacity
				// when it exists.
				if (tiltLeftVertLine != null) {
					Shape shape = m_TranslateTrans.createTransformedShape(tiltLeftVertLine);
					g2d.setComposite(defComposite);
					g2d.draw(shape);
				}
				
				// draw occlusal part - highlighted also if the extension angle has focus
				GeneralPath occlusalGP = m_abutmentData.getOcclusalGP();
				if (occlusalGP != null) {
					Shape shape = m_TranslateTrans.createTransformedShape(occlusalGP);
					// The occlusal part reacts to three properties: extension length, occlusal
					// diameter and extension angle.
					alpha = (extensionLengthFocus || occlusalDiamFocus || extensionAngleFocus) ? FILLAREA_ALPHA_SELECTED : FILLAREA_ALPHA_NO_SELECTION;
					AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
					g2d.setComposite(composite);
					g2d.fill(shape);

					g2d.setComposite(defComposite);
					g2d.draw(shape);
				}

				// create draw composite for the dimension lines
				g2d.setColor(Color.black);
				// Dimension lines are black at 0.7 opacity and dashed, with 9 pixels drawn and 9
				// pixels skipped.
				float alphaNote = LINE_DRAW_ALPHA_SELECTED;
				int typeNote = AlphaComposite.SRC_OVER;
				AlphaComposite composite = AlphaComposite.getInstance(typeNote, alphaNote);
				g2d.setComposite(composite);
				Stroke dashed = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 9 }, 0);
				g2d.setStroke(dashed);

				// get occlusal height line (scaled)
				if (extensionLengthFocus || extensionAngleFocus) {
					// The occlusal height line appears for both extension length and extension
					// angle.
					GeneralPath polyline = m_abutmentData.getOcclusalHeightLine();
					if (polyline != null) {
						Shape shape = m_TranslateTrans.createTransformedShape(polyline);
						g2d.draw(shape);
					}
				}

				// get collar height line (scaled)
				if (collarLengthFocus) {
					// The collar height line appears only for the collar height field.
					GeneralPath polyline = m_abutmentData.getCollarHeightLine();
					if (polyline != null) {
						Shape shape = m_TranslateTrans.createTransformedShape(polyline);
						g2d.draw(shape);
					}
				}

				// draw initial points
				g2d.setStroke(new BasicStroke(1.5f));
				// A circle of radius 8 centered on the start point of the angle. For example, a
				// point at (100, 50) gives a 16 by 16 box at (92, 42).
				if (extensionAngleFocus) {
					Point2d angleInitPoint = m_abutmentData.getExtAngleInitPoint();
					g2d.drawOval((int)angleInitPoint.getX()-8, (int)angleInitPoint.getY()-8, 16, 16);					
				}
				
				if (tiltAngleFocus) {
					// Same circle marker, placed at the start point of the tilt angle.
					Point2d angleInitPoint = m_abutmentData.getTiltAngleInitPoint();
					g2d.drawOval((int)angleInitPoint.getX()-8, (int)angleInitPoint.getY()-8, 16, 16);					
				}
				// get tilt top line (scaled)
				g2d.setStroke(new BasicStroke(1.5f));
				// The tilt top line is drawn for either angle field.
				if (extensionAngleFocus || tiltAngleFocus) {
					GeneralPath polyline = m_abutmentData.getTiltTopLine();
					if (polyline != null) {
						Shape shape = m_TranslateTrans.createTransformedShape(polyline);
						g2d.draw(shape);
					}
				}
				// The tilt bottom line follows the same properties as the tilt region fill.
				if (tiltAngleFocus || collarDiamFocus) {
					GeneralPath polyline = m_abutmentData.getTiltBottomLine();
					if (polyline != null) {
						Shape shape = m_TranslateTrans.createTransformedShape(polyline);
						g2d.draw(shape);
					}
				}
				
				// draw occlusal diameter line
				if (occlusalDiamFocus) {
					// The occlusal top line marks the occlusal diameter.
					GeneralPath polyline = m_abutmentData.getOcclusalTopLine();
					if (polyline != null) {
						Shape shape = m_TranslateTrans.createTransformedShape(polyline);
						g2d.draw(shape);
					}
				}
				
				// draw collar platform diameter line
				if (platformDiamFocus) {
					// The collar bottom line marks the platform diameter.
					GeneralPath polyline = m_abutmentData.getCollarBottomLine();
					if (polyline != null) {
						Shape shape = m_TranslateTrans.createTransformedShape(polyline);
						g2d.draw(shape);
					}
				}

			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}

	// "visible" global variables (required for preview mouse handling, hoover)
	// hoover events for occlusal, collar, platform diameter and length, extension length 
	// and angle as well as tilt angle
	Boolean m_occlusalDiamHoover = false;
	/**
	 * Hover flags are written by the field mouse listeners and read by the 2D paint through
	 * drawAbutment.
	 */
	Boolean m_collarDiamHoover = false;
	Boolean m_platformDiamHoover = false;
	Boolean m_extensionLengthHoover = false;
	Boolean m_collarLengthHoover = false;
	Boolean m_extensionAngleHoover = false;
	Boolean m_tiltAngleHoover = false;

	// focus flags for the property text fields
	Boolean m_occlusalDiamFocus = false;
	/**
	 * Focus flags are written by the field focus listeners; drawAbutment combines each with the
	 * matching hover flag.
	 */
	Boolean m_collarDiamFocus = false;
	Boolean m_platformDiamFocus = false;
	Boolean m_extensionLengthFocus = false;
	Boolean m_collarLengthFocus = false;
	Boolean m_extensionAngleFocus = false;
	Boolean m_tiltAngleFocus = false;
	
	/**
	 * Inverts each RGB channel and keeps alpha, for example (255, 128, 0) becomes (0, 127, 255).
	 */
	public static Color getComplimentColor(Color color) {
		int alpha = color.getAlpha();
		int red = color.getRed();
		int blue = color.getBlue();
		int green = color.getGreen();
		// Bitwise complement then masking to 8 bits gives 255 minus the channel.
		red = (~red) & 0xff;
		blue = (~blue) & 0xff;
		green = (~green) & 0xff;
		return new Color(red, green, blue, alpha);
	}

	/**
	 * Read by the event-thread 3D step in updatePreviews, which marks the abutment clean while the
	 * flag is set.
	 */
	boolean initializingViews = false;

	/**
	 * Document listener that clamps a field's number to its range and then pushes all field values
	 * into the abutment.
	 */
	class ValidValueChangeListener implements DocumentListener{

		/**
		 * Both bounds are replaced by the constructor arguments.
		 */
		double minValue = 0.0;
		double maxValue = 100.0;

		public ValidValueChangeListener(double min, double max)
		{
			minValue = min;
			maxValue = max;

		}

		/**
		 * Insert, remove and attribute changes are handled the same way.
		 */
		public void changedUpdate(DocumentEvent e) {
			valueChanged(e);
		}

		public void removeUpdate(DocumentEvent e) {
			valueChanged(e);
		}

		public void insertUpdate(DocumentEvent e) {
			valueChanged(e);
		}

		/**
		 * The work is deferred with invokeLater because a Swing document cannot be changed from
		 * inside its own change notification. The event is captured and its document read when the
		 * deferred run executes.
		 */
		public void valueChanged(DocumentEvent e)
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Document doc = e.getDocument();
					String docText = "";
					// Starts at the minimum, but the text is rewritten only when a parsed value
					// was clamped; text that fails to parse is left as typed.
					double value = minValue;
					boolean valueChanged = false;
					try
					{
						docText = doc.getText(0, doc.getLength());
						value = Double.parseDouble(docText);
						// With the range 1.0 to 10.0, typing 12 is rewritten as 10.0 and 0.5 as
						// 1.0.
						if(value < minValue) {
							value = minValue;
							valueChanged = true;
						}
						if(value > maxValue) {
							value = maxValue;
							valueChanged =true;
						}
					}
					catch (Exception parseEx)
					{
						// Plain parsing does not accept a decimal comma, so text such as 2,5 lands
						// here and stays; getDoubleVal, called through updateAbutmentData, still
						// reads it as 2.5.
						RxLogWriter.LOG.debug("Unreadable value: '" + docText + "', " + parseEx.getMessage());
					}
					finally
					{
						try {
							if(valueChanged)
							{
								// The remove and the insert each fire this listener again. The
								// removal pass sees empty text and rewrites nothing, and the
								// insertion pass finds the value in range, so the rewriting stops
								// after one round.
								doc.remove(0, doc.getLength());
								doc.insertString(0, Double.toString(value), null);
							}
						} catch (BadLocationException ex)
						{
							RxLogWriter.LOG.error(ex);
						}
					}
					// Runs even for unparseable text; getDoubleVal then keeps the previous value
					// for that field.
					updateAbutmentData(true);
				}
			});
		}
	}

	@Override
	protected void onOK() {
	}

	/**
	 * Set by resetAbutment and cleared by setAbutmentData; selects between replacing and updating
	 * in onUpdateExistingAbutment.
	 */
	boolean m_replaceLibAbutment = false;
	
	// The current abutment data is updated from the property panel values.
	// If called with the updatePreviews flag set to true the 
	// abutment model preview is regenerated.
	// Validity: 1 = valid, 2 = diameters too small, 4 = lengths too small
	int m_abutmentValidity = 1;
	
	/**
	 * Copies every field into the working abutment, raising the change flag for each value that
	 * differs, then sets m_abutmentValidity. Synchronized because several listeners and both
	 * button actions call it. Called with true from the listeners and setColor, and with false
	 * from the attach and update actions.
	 */
	synchronized void updateAbutmentData(boolean updatePreviews) {

		// Returns early before resetAbutment or setAbutmentData and after onCancel.
		if (m_abutmentData == null) {
			RxLogWriter.LOG.debug("No existing abutment data, nothing to refresh.");
			return;
		}
		
		Abutment activeAbutment = m_abutmentData.getAbutment();
		
		// The name is compared ignoring case, so a change in case alone is not written, and a name
		// change never raises the preview flag.
		if (!activeAbutment.getName().equalsIgnoreCase(m_AbutmentNameTxt.getText()))
			activeAbutment.setName(m_AbutmentNameTxt.getText());
		
		// Unparseable text falls back to the current value, so the field leaves the abutment
		// unchanged; no clamping happens here.
		double val = getDoubleVal(m_diamOcclusalTxt.getText(), activeAbutment.getOcclusalDiam());
		if (activeAbutment.getOcclusalDiam() != val) {
			activeAbutment.setOcclusalDiam(val);
			m_propertyValuesChanged = true;
		}

		// collar diameter
		val = getDoubleVal(m_diamAtConnectionTxt.getText(), activeAbutment.getAbutmentDiam());
		if (activeAbutment.getAbutmentDiam() != val) {
			activeAbutment.setAbutmentDiam(val);
			m_propertyValuesChanged = true;
		}

		// platform diameter
		val = getDoubleVal(m_diamPlatformTxt.getText(), activeAbutment.getPlatformDiam());
		if (activeAbutment.getPlatformDiam() != val) {
			activeAbutment.setPlatformDiam(val);
			m_propertyValuesChanged = true;
		}

		// extension length
		val = getDoubleVal(m_lengthExtTxt.getText(), activeAbutment.getExtensionLength());
		if (activeAbutment.getExtensionLength() != val) {
			activeAbutment.setExtensionLength(val);
			m_propertyValuesChanged = true;
		}

		// collar length
		val = getDoubleVal(m_lengthCollarTxt.getText(), activeAbutment.getCollarLength());
		if (activeAbutment.getCollarLength() != val) {
			activeAbutment.setCollarLength(val);
			m_propertyValuesChanged = true;
		}

		// extension angle
		val = getDoubleVal(m_extInclinationTxt.getText(), activeAbutment.getExtensionAngle());
		if (activeAbutment.getExtensionAngle() != val) {
			activeAbutment.setExtensionAngle(val);
			m_propertyValuesChanged = true;
		}

		// tilt angle
		val = getDoubleVal(m_tiltAngleTxt.getText(), activeAbutment.getTiltAngle());
		if (activeAbutment.getTiltAngle() != val) {
			activeAbutment.setTiltAngle(val);
			m_propertyValuesChanged = true;
		}
		
		// Compared as packed RGB integers; the chosen color is written only when it differs.
		if (activeAbutment.getColor() != m_abutmentColor.getRGB()){
			activeAbutment.setColor(m_abutmentColor.getRGB());
			m_propertyValuesChanged = true;
		}
		
		// validate properties for abutment
		m_abutmentValidity = 1;
		// The thresholds match the lower clamp bounds of these fields. The length check runs
		// second, so when both fail the result is 4, for example occlusal diameter 0.05 with
		// collar length 0.5.
		if (activeAbutment.getOcclusalDiam() < 0.1 || activeAbutment.getAbutmentDiam() < 1.0
				|| activeAbutment.getPlatformDiam() < 1.0) {
			m_abutmentValidity = 2;
		}
		if (activeAbutment.getExtensionLength() < 1.0 || activeAbutment.getCollarLength() < 1.0) {
			m_abutmentValidity = 4;
		}

		// The preview refresh starts only for callers that ask for it and only after a value
		// changed.
		if (m_propertyValuesChanged && updatePreviews) onStartDelayedPreviewUpdate(); 
	}
	
	/**
	 * Reads a field with initVal as the fallback and raises the change flag when the result
	 * differs, for example initVal 4.0 with text 4,5 returns 4.5 and raises the flag.
	 */
	double checkDoubleValue(Abutment updateAbutment, double initVal, RxTextField textField) {
		String newStr = textField.getText();
		double newVal = getDoubleVal(newStr, initVal);
		if (initVal != newVal) {
			m_propertyValuesChanged = true;
		}
		return newVal;
	}
	
	/**
	 * Writes the edited values and data back into the instance given to setAbutmentData; it needs
	 * m_abutmentDataOrig to be set.
	 */
	private void updateAbutmentDataToPlan() {
		m_abutmentDataOrig.copyValuesAndData(m_abutmentData);
	}
	
	/**
	 * Wraps the geometry in a shape with the current color and passes it, with the abutment
	 * length, to the 3D panel; with rendering disabled it only logs.
	 */
	private void paint3dAbutment(GeometryArray abutmentGeometryArray) {

		if(m_RenderingEnabled) {
			Appearance appearance = new Appearance();
		
			Color3f color = new Color3f(m_abutmentColor);
			Color3f black = new Color3f(0f, 0f, 0f);
			Color3f white = new Color3f(1f, 1f, 1f);

			Texture texture = new Texture2D();
			TextureAttributes texAttr = new TextureAttributes();
			texAttr.setTextureMode(TextureAttributes.MODULATE);
			texture.setBoundaryModeS(Texture.WRAP);
			texture.setBoundaryModeT(Texture.WRAP);
			texture.setBoundaryColor(new Color4f(0.0f, 1.0f, 0.0f, 0.0f));

			// Java 3D material in the order ambient, emissive, diffuse, specular, shininess: the
			// chosen color for ambient and diffuse, no emission, white highlights, shininess 70.
			Material mat = new Material(color, black, color, white, 70.0f);

			appearance.setTextureAttributes(texAttr);
			appearance.setMaterial(mat);
			appearance.setTexture(texture);

			Shape3D shape = new Shape3D(abutmentGeometryArray, appearance);
			// The abutment length is passed together with the shape.
			double height = m_abutmentData.getAbutment().getAbutmentLength();
			if (m_3dPreviewPanel != null)
				m_3dPreviewPanel.updateAbutment(shape, height);
		} else {
			RxLogWriter.LOG.debug("AbutmentDialog: rendering disabled, no 3d preview..");
		}
	}
	
	/**
	 * Parses the text with initValue as the fallback. A comma is taken as the decimal mark only
	 * when no dot is present, so 3,5 becomes 3.5, while 3,5.1 fails to parse and returns
	 * initValue. Null text throws inside the try and also returns initValue.
	 */
	private Double getDoubleVal(String valStr, Double initValue)
	{
		try
		{
			// accept a decimal comma
			if(valStr.contains(",") && (!valStr.contains(".")))	valStr = valStr.replace(',','.');

			
			return Double.parseDouble(valStr);
		}
		catch(Exception e)
		{
			RxLogWriter.LOG.debug("Unable to convert given value to double: " + e.getMessage()); 
		}
		return initValue;
	}

	@Override
	protected int getHelpCode() {
		// Returns help code 0.
		return 0;
	}
	
	@Override
	public void setColor(Color color) {
		// The color is stored at once; the abutment update is queued on the event thread. The flag
		// is raised before the update, so the previews refresh even when the color matches the
		// stored one.
		m_abutmentColor = color;
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				m_propertyValuesChanged = true;
				updateAbutmentData(true);
				
			}
		});
		
	}

	/**
	 * Reacts only to events with ids 1, 2 and 5, reading the current implant from the event
	 * source; that source must implement IImplantStateNotifier or the cast fails.
	 */
	public void modelChangePerformed(ModelChangeEvent event) {
		
		// update the current implant on implant change
		int id = event.getID();
		
		if ((id == 2) || (id == 5) || (id == 1)) {

			IImplantStateNotifier actionController = (IImplantStateNotifier) event.getSource();
			setCurrentImplant(actionController.getCurrentImplant());
		}

	}

	public void setCurrentImplant(CImplant currentImplant) {
		// The implant is stored here and read by setAbutmentData and isImplantSelected.
		m_CurrentImplant = currentImplant;
	}
	
	public boolean isImplantSelected() {
		// True only for a set implant that is not an intraoral scan, a generic crown or a
		// segmented tooth.
		return m_CurrentImplant != null && !m_CurrentImplant.isIOScan() && !m_CurrentImplant.isGenericCrown() && !m_CurrentImplant.isSegmentedTooth();
	}
	
	
}
