/*
 * Shows the selected implant-like object (cylinder, catalog or older catalog implant, fixation pin
 * or generic crown) with its abutment and sleeve, or a surface overlay, and sends comment, color,
 * rotation and movement edits to the controller. Model change events and the setCurrent methods
 * fill shared selection fields and call setValues, which sets m_ImplantType and m_AbutmentType,
 * shows one sub-panel and adds or removes tabs. Comment edits, color choices, closing and library
 * returns call updateValues, which reads the panel those type codes pick, so setValues must run
 * first for the current selection. The slider and rotation panel call the controller directly.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.ui.IRotationMatrixReceiver;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.tools.IVoxelSource;
import sellemex.types.CImplant;
import sellemex.types.CSleeve;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ToothMask;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;
import sellemex.typesg.SurfaceOverlay;

/**
 * Registers itself with the controller for model changes, is handed to ColorChooserDlg as its
 * color receiver and to RotationPanel as its matrix receiver. setColor and setMatrix are reached
 * through those helpers; clearMatrix is also called by the reset button built in createGUI.
 */
public final class ImplantPropertiesDlg extends RxDialog implements
        ModelChangeListener, IColorReceiver, IRotationMatrixReceiver {

    /**
     * Tells setColor which group of panels a color from the shared color dialog belongs to. Each
     * panel's color button writes it just before opening the dialog: implant and overlay layouts
     * use IMPLANT_ACTION, abutment layouts ABUTMENT_ACTION and the sleeve layout SLEEVE_ACTION.
     */
    public enum Operation {
        IMPLANT_ACTION, ABUTMENT_ACTION, SLEEVE_ACTION
    }

    /**
     * Starts at IMPLANT_ACTION and is overwritten only by the color button handlers.
     */
    private Operation m_Operation = Operation.IMPLANT_ACTION;

    /**
     * Type codes shared by m_ImplantType, m_AbutmentType and the PropertiesPanel setters; codes 3
     * and 4 are abutment kinds, the rest describe what the first tab shows. They are compared only
     * with ==, so the numbers just have to stay distinct.
     */
    private static final int CYLINDER_IMPLANT = 1;
    private static final int REALISTIC_IMPLANT = 2;
    private static final int GENERATED_ABUTMENT = 3;
    private static final int REALISTIC_ABUTMENT = 4;
    private static final int CROWN = 5;
    private static final int DENTAL_MODEL = 6;
    private static final int REALISTIC_IMPLANT_OLD = 7;
    private static final int SEGMENTED_TOOTH = 8;
    private static final int IMPORTED_CROWN = 9;
    private static final int IMPLANT_GUIDE = 10;
    private static final int FIXATION_PIN = 11;

    /**
     * Kind of object in the first tab, assigned only in setValues. Until the first setValues call
     * it is 0, which matches no branch in updateValues or setColor, so nothing is read or sent for
     * the first tab.
     */
    private int m_ImplantType;

    /**
     * Abutment kind set by setValues to REALISTIC_ABUTMENT or GENERATED_ABUTMENT. updateValues
     * treats every value other than REALISTIC_ABUTMENT as generated, while setColor ignores any
     * value that is neither.
     */
    private int m_AbutmentType;

    /**
     * Parent for the shared color chooser and for the input error message boxes raised by
     * PropertiesPanel.
     */
    Frame m_DialogOwner;

    /**
     * Current selection, shared by setValues, updateValues, the comment listeners and the
     * PropertiesPanel getters and setters. Both implant setters clear the abutment and sleeve and
     * re-read them from m_CurrentImplant, so after either call they are null when the implant is
     * null or lacks them.
     */
    protected CImplant m_CurrentImplant;
    protected Abutment m_CurrentAbutment;
    protected CSleeve m_CurrentSleeve;
    protected CSurfaceOverlay m_CurrentSurfaceOverlay;

    /**
     * Receives every edit and supplies abutment voxel data; the constructor registers this dialog
     * with it only when it is not null.
     */
    private IImplantActionController m_Controller;

    /**
     * Shared color chooser, created on the first color button press by whichever panel comes first
     * and given that panel's toggle button; later presses from any panel reuse the same instance.
     */
    private ColorChooserDlg m_ColorDlg;

    /**
     * Toggle button that opened this dialog; dispose deselects it so its state follows the window.
     */
    private JToggleButton m_Source;

    /**
     * Dialogs opened from the panels' library and abutment editor buttons; the abutment editor
     * button is built only when m_AbutmentDlg is not null.
     */
    private ImplantLibraryDlg m_ImplantLibDlg;
    private AbutmentDialog m_AbutmentDlg;

    /**
     * Degree readout beside the slider, written both by the slider listener and by setValues.
     */
    private JLabel m_RotDegreeLabel;
    private JSlider m_RotationSlider;
    /**
     * Kept in a field so setValues can detach it while moving the slider to the model's angle;
     * that keeps a programmatic slider change from being sent back to the controller as a user
     * rotation.
     */
    private ChangeListener m_SliderListener;
    /**
     * When false, createGUI builds no slider, readout or slider panel, and setValues skips its
     * slider updates.
     */
    private boolean m_ShowRotationSlider = true;

    /**
     * Tab contents; setValues never removes the implant tab but adds and removes the other three
     * according to the selection.
     */
    private JPanel m_ImplantTabPanel;
    private JPanel m_AbutmentTabPanel;
    private JPanel m_SleeveTabPanel;
    private JPanel m_RotationTabPanel;

    /**
     * Move tab controls: the rotation panel reports matrices through setMatrix, and the two radio
     * buttons choose whether its base matrix is the identity or the overlay's own movement matrix.
     */
    private RotationPanel m_RotationPanel;
    private JRadioButton m_MoveInWorldOption;
    private JRadioButton m_MoveInObjectOption;

    /**
     * Alternative first-tab layouts stacked together in m_ImplantTabPanel; each branch of
     * setValues shows one of them and hides the rest.
     */
    private JPanel m_RealisticImplantPanel;
    private JPanel m_RealisticFixationPinPanel;
    private JPanel m_RealisticImplantPanelOldValues;
    private JPanel m_CylinderImplantPanel;
    private JPanel m_CrownPanel;
    private JPanel m_IOScanPanel;
    private JPanel m_RealisticAbutmentPanel;
    private JPanel m_GeneratedAbutmentPanel;
    /**
     * The sleeve layout and the row that holds its fields and color button; that row is emptied
     * and rebuilt whenever the sleeve titles change.
     */
    private JPanel m_RealisticSleevePanel;
    private JPanel m_sleeveFieldColorButtonPanel;

    /**
     * One PropertiesPanel per layout, because each create method stores its text fields in the
     * instance's own fields; a second create call on the same instance would replace the
     * references the first layout relies on.
     */
    private PropertiesPanel m_RealisticAbutmentProp;
    private PropertiesPanel m_GeneratedAbutmentProp;
    private PropertiesPanel m_RealisticImplantProp;
    private PropertiesPanel m_RealisticFixationPinProp;
    private PropertiesPanel m_RealisticImplantPropOldValues;
    private PropertiesPanel m_CylinderImplantProp;
    private PropertiesPanel m_CrownProp;
    private PropertiesPanel m_IOScanProp;
    private PropertiesPanel m_RealisticSleeveProp;

    private JLabel m_ImpHeaderLabel;

    /**
     * Shown only when the selected implant has an abutment or sleeve; both start disabled and
     * setValues enables them when it shows them.
     */
    private JButton m_ButtonDeleteAbut;
    private JButton m_ButtonDeleteSleeve;

    private JTabbedPane m_TabbedPanel;

    private JPanel m_SliderPanel;

    /**
     * Read once in the constructor; in viewer mode no abutment editor button is built in any
     * layout.
     */
    private boolean m_IsViewer = false;

    /**
     * Passed to most PropertiesPanel instances to decide whether the library and abutment editor
     * buttons appear.
     */
    private boolean m_ShowLibraryButtons = false;

    /**
     * Single listener instances attached to every comment field, so a comment edit in any layout
     * funnels into updateValues.
     */
    private TextFieldKeyAction m_KeyAdapter;
    private TextFieldMouseAction m_MouseAdapter;

    /**
     * Cached from the current implant by both implant setters; setValues uses it for the first tab
     * title.
     */
    private boolean m_isFixationPin = false;

    /**
     * Adapters and PropertiesPanel instances are created before createGUI because the create
     * methods attach m_KeyAdapter and m_MouseAdapter and read the library flags. Registration with
     * the controller comes last, so model changes delivered through it find the tabs and panels
     * already built.
     */
    public ImplantPropertiesDlg(Frame dialogOwner,
            IImplantActionController controller, ImplantLibraryDlg implantLibDlg,
            AbutmentDialog abutmentDlg, boolean showRotSlider, boolean showLibraryButtons) {
        super(dialogOwner, ResImg.L_PROPERTIES, false, true);
        UITools.setRomexisLookAndFeel();
        m_IsViewer = RxProperties
                .getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
        m_DialogOwner = dialogOwner;
        m_Controller = controller;
        m_ImplantLibDlg = implantLibDlg;
        m_AbutmentDlg = abutmentDlg;
        m_ShowRotationSlider = showRotSlider;
        m_ShowLibraryButtons = showLibraryButtons;
        m_KeyAdapter = new TextFieldKeyAction();
        m_MouseAdapter = new TextFieldMouseAction();
        // Constructor flags are library button then abutment editor button: the crown can get the
        // library button only, and the overlay and sleeve layouts get neither.
        m_RealisticImplantProp = new PropertiesPanel(m_ShowLibraryButtons, m_ShowLibraryButtons);
        m_RealisticFixationPinProp = new PropertiesPanel(m_ShowLibraryButtons, m_ShowLibraryButtons);
        m_RealisticImplantPropOldValues = new PropertiesPanel(m_ShowLibraryButtons, m_ShowLibraryButtons);
        m_CylinderImplantProp = new PropertiesPanel(m_ShowLibraryButtons, m_ShowLibraryButtons);
        m_CrownProp = new PropertiesPanel(m_ShowLibraryButtons, false);
        m_IOScanProp = new PropertiesPanel(false, false);
        m_RealisticAbutmentProp = new PropertiesPanel(m_ShowLibraryButtons, m_ShowLibraryButtons);
        m_GeneratedAbutmentProp = new PropertiesPanel(m_ShowLibraryButtons, m_ShowLibraryButtons);
        m_RealisticSleeveProp = new PropertiesPanel(false, false);

        // Builds every tab and panel once; later selections only switch visibility, tab membership
        // and field contents.
        createGUI();

        // Positioning relative to the owner is skipped for a null owner.
        if (dialogOwner != null) {
            setLocationRelativeTo(dialogOwner);
        }

        if (m_Controller != null) {
            m_Controller.addModelChangeListener(this);
        }
    }

    /**
     * Fixed help topic id reported to the base dialog.
     */
    @Override
    protected int getHelpCode() {
        return 573;
    }

    /**
     * Builds new value objects from the panels picked by the type codes and sends them to the
     * controller. Abutment and sleeve are read first so they travel with the implant in one update
     * call. Because the codes come from setValues, running this before setValues has handled the
     * current selection reads whichever panel the previous selection used.
     */
    private void updateValues() {
        Abutment abutment = null;
        CSleeve sleeve = null;
        if (m_CurrentAbutment != null) {
            // A manufacturer-less abutment is shown on the generated layout, so anything other
            // than REALISTIC_ABUTMENT reads that one.
            if (m_AbutmentType == REALISTIC_ABUTMENT) {
                abutment = m_RealisticAbutmentProp.getAbutmentInputValues();
            } else {
                abutment = m_GeneratedAbutmentProp.getAbutmentInputValues();
            }
        }
        // The sleeve has a single layout, so no type code is needed.
        if (m_CurrentSleeve != null) {
            sleeve = m_RealisticSleeveProp.getSleeveInputValues();
        }

        if (m_CurrentImplant != null) {
            Implant implant = null;
            // Catalog, fixation pin and older catalog implants only change name and color, so
            // their getter copies the current Implant and overrides those two.
            if (m_ImplantType == REALISTIC_IMPLANT) {
                implant = m_RealisticImplantProp.getImplantInputValues();
                m_Controller.updateCurrentImplant(implant, abutment, sleeve);
            } else if (m_ImplantType == FIXATION_PIN) {
                implant = m_RealisticFixationPinProp.getImplantInputValues();
                m_Controller.updateCurrentImplant(implant, abutment, sleeve);
            } else if (m_ImplantType == REALISTIC_IMPLANT_OLD) {
                implant = m_RealisticImplantPropOldValues
                        .getImplantInputValues();
                m_Controller.updateCurrentImplant(implant, abutment, sleeve);
            } else if (m_ImplantType == CYLINDER_IMPLANT) {
                // The cylinder is the one kind with editable length and diameter; its getter
                // validates them, shows an error box on bad input and then returns null, and that
                // result is passed on unchanged.
                implant = m_CylinderImplantProp.getCylinderImplantInputValues();
                m_Controller.updateCurrentImplant(implant, abutment, sleeve);
            } else if (m_ImplantType == CROWN) {
                implant = m_CrownProp.getImplantInputValues();
                m_Controller.updateCurrentImplant(implant);
            }
        }
        // Overlays use a separate controller call, and this check runs independently of the
        // implant branch above.
        if (m_CurrentSurfaceOverlay != null) {
            SurfaceOverlay overlay = m_IOScanProp
                    .getSurfaceOverlayInputValues();
            m_Controller.updateCurrentSurfaceOverlay(overlay);
        }
    }

    /**
     * Nothing to do here: createGUI hides the OK button, and edits go out through updateValues as
     * they happen or on close.
     */
    @Override
    protected void onOK() {
    }

    /**
     * The Close button ends here; dispose commits the last values before the window goes away.
     */
    @Override
    protected void onCancel() {
        dispose();
    }

    /**
     * updateValues runs first, while the fields still hold the user's comment and color, so any
     * path through dispose commits pending edits. The listed panels' color toggles are then
     * released and the opener's toggle is deselected before the base dialog disposes the window.
     */
    @Override
    public void dispose() {
        updateValues();

        m_RealisticImplantProp.onClose();
        m_RealisticFixationPinProp.onClose();
        m_RealisticImplantPropOldValues.onClose();
        m_CylinderImplantProp.onClose();
        m_CrownProp.onClose();
        m_IOScanProp.onClose();
        m_RealisticAbutmentProp.onClose();
        m_GeneratedAbutmentProp.onClose();

        if (m_Source != null) {
            m_Source.setSelected(false);
        }
        super.dispose();
    }

    /**
     * Callback from the shared color dialog. m_Operation picks the panel group and the type codes
     * pick the panel, then updateValues sends the new color at once. For example, after the
     * generated abutment's color button was pressed, m_Operation is ABUTMENT_ACTION and
     * m_AbutmentType is GENERATED_ABUTMENT, so only m_GeneratedAbutmentProp's swatch changes.
     */
    @Override
    public void setColor(Color color) {
        if (m_Operation == Operation.IMPLANT_ACTION) {
            if (m_ImplantType == REALISTIC_IMPLANT) {
                m_RealisticImplantProp.setColor(color);
            } else if (m_ImplantType == FIXATION_PIN) {
                m_RealisticFixationPinProp.setColor(color);
            } else if (m_ImplantType == REALISTIC_IMPLANT_OLD) {
                m_RealisticImplantPropOldValues.setColor(color);
            } else if (m_ImplantType == CYLINDER_IMPLANT) {
                m_CylinderImplantProp.setColor(color);
            } else if (m_ImplantType == CROWN) {
                m_CrownProp.setColor(color);
            } else if (m_ImplantType == DENTAL_MODEL
                    || m_ImplantType == SEGMENTED_TOOTH
                    || m_ImplantType == IMPORTED_CROWN
                    || m_ImplantType == IMPLANT_GUIDE) {
                m_IOScanProp.setColor(color);
            }
        } else if (m_Operation == Operation.ABUTMENT_ACTION) {
            if (m_AbutmentType == REALISTIC_ABUTMENT) {
                m_RealisticAbutmentProp.setColor(color);
            } else if (m_AbutmentType == GENERATED_ABUTMENT) {
                m_GeneratedAbutmentProp.setColor(color);
            }
        } else if (m_Operation == Operation.SLEEVE_ACTION) {
            m_RealisticSleeveProp.setColor(color);
        }
        updateValues();
    }

    /**
     * Stores the toggle that opened this dialog so dispose can deselect it.
     */
    public void setSource(JToggleButton button) {
        m_Source = button;
    }

    /**
     * Only event ids 1, 2, 3 and 5 refresh the dialog; others are ignored. For these ids the event
     * source must implement IImplantStateNotifier, since it is cast without a check.
     */
    @Override
    public void modelChangePerformed(ModelChangeEvent event) {
        int id = event.getID();
        if (id == 2 || id == 5 || id == 1 || id == 3) {
            IImplantStateNotifier notifier = (IImplantStateNotifier) event
                    .getSource();
            m_CurrentImplant = notifier.getCurrentImplant();
            // The pin flag is false when no implant is selected, so the title logic never
            // dereferences a null implant.
            m_isFixationPin = m_CurrentImplant != null && m_CurrentImplant.isFixationPin();
            m_CurrentSurfaceOverlay = notifier.getCurrentSurfaceOverlay();
            // Abutment and sleeve are cleared before re-reading so parts of a previous implant
            // cannot stay attached to a new selection.
            m_CurrentAbutment = null;
            m_CurrentSleeve = null;
            m_CurrentSurfaceOverlay = notifier.getCurrentSurfaceOverlay();
            if (m_CurrentImplant != null && m_CurrentImplant.hasAbutment()) {
                m_CurrentAbutment = m_CurrentImplant.getAbutment();
            }
            if (m_CurrentImplant != null && m_CurrentImplant.hasSleeve()) {
                m_CurrentSleeve = m_CurrentImplant.getSleeve();
            }
            // With nothing selected a visible dialog closes itself; every selection reference is
            // null by then, so the updateValues inside dispose sends nothing. A hidden dialog
            // instead runs setValues, which changes nothing and returns false.
            if (m_CurrentImplant == null && m_CurrentSurfaceOverlay == null
                    && this.isVisible()) {
                onCancel();
            } else {
                setValues();
            }
        }
    }

    /**
     * Same refresh as a model change but driven by the caller, leaving m_CurrentSurfaceOverlay as
     * it was; setValues tests the implant first, so a non-null implant is shown even if an overlay
     * is also set.
     */
    public void setCurrentImplant(CImplant currentImplant) {
        m_CurrentImplant = currentImplant;
        m_isFixationPin = m_CurrentImplant != null && m_CurrentImplant.isFixationPin();
        m_CurrentSleeve = null;
        m_CurrentAbutment = null;
        if (m_CurrentImplant != null && m_CurrentImplant.hasAbutment()) {
            m_CurrentAbutment = m_CurrentImplant.getAbutment();
        }
        if (m_CurrentImplant != null && m_CurrentImplant.hasSleeve()) {
            m_CurrentSleeve = m_CurrentImplant.getSleeve();
        }
        setValues();
    }

    /**
     * The overlay is displayed only while m_CurrentImplant is null, because setValues checks the
     * implant first.
     */
    public void setCurrentSurfaceOverlay(CSurfaceOverlay overlay) {
        m_CurrentSurfaceOverlay = overlay;
        setValues();
    }

    /**
     * Every time the dialog is shown, the rotation panel is reset after the window becomes
     * visible; hiding does not reset it.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible && m_RotationPanel != null) {
            m_RotationPanel.reset();
        }
    }

    /**
     * Syncs the whole window to the current selection and returns true when there is something to
     * show. With both implant and overlay null it changes nothing and returns false; with both set
     * only the implant branch runs.
     */
    public boolean setValues() {
        boolean open = false;

        if (this.m_CurrentImplant != null) {

            // The Move tab serves dental models and imported crowns only, so an implant selection
            // drops it first.
            this.m_TabbedPanel.remove(this.m_RotationTabPanel);

            open = true;
            Implant currentImp = this.m_CurrentImplant.getImplant();

            // The crown test precedes the pin and catalog tests, so a generic crown is shown with
            // the crown layout even if those other flags are set.
            if (this.m_CurrentImplant.isGenericCrown()) {
                this.m_TabbedPanel.setTitleAt(0, ResImg.L_GENERIC_CROWN);
                this.m_ImplantType = CROWN;
                this.m_CrownProp.setSimpleValues(currentImp, true, m_ImplantType);
                this.m_RealisticFixationPinPanel.setVisible(false);
                this.m_RealisticImplantPanel.setVisible(false);
                this.m_RealisticImplantPanelOldValues.setVisible(false);
                this.m_CylinderImplantPanel.setVisible(false);
                this.m_CrownPanel.setVisible(true);
                this.m_IOScanPanel.setVisible(false);
            } else {
                // Title comes from the cached pin flag, which was read from the same implant as
                // the isFixationPin test below.
                this.m_TabbedPanel.setTitleAt(0, m_isFixationPin ? ResImg.L_FIXATION_PIN : ResImg.L_IMPLANT);
                if (m_CurrentImplant.isFixationPin()) {
                    this.m_RealisticFixationPinProp.setRealisticFixationPinValues(currentImp);
                    this.m_ImplantType = FIXATION_PIN;
                    this.m_RealisticFixationPinPanel.setVisible(true);
                    this.m_RealisticImplantPanel.setVisible(false);
                    this.m_RealisticImplantPanelOldValues.setVisible(false);
                    this.m_CylinderImplantPanel.setVisible(false);
                    this.m_CrownPanel.setVisible(false);
                    this.m_IOScanPanel.setVisible(false);
                } else if (this.m_CurrentImplant.isRealistic()) {
                    boolean oldValues = true;
                    // Catalog implants with a positive catalog length get the full catalog layout;
                    // a length of 0 or less falls back to the older simplified layout. For
                    // example, a catalog length of 0 sets REALISTIC_IMPLANT_OLD and shows
                    // m_RealisticImplantPanelOldValues instead.
                    if (m_CurrentImplant.getCatalogLength() > 0) {
                        this.m_RealisticImplantProp
                                .setRealisticImplantValues(currentImp);
                        this.m_ImplantType = REALISTIC_IMPLANT;
                        oldValues = false;
                    } else {
                        this.m_ImplantType = REALISTIC_IMPLANT_OLD;
                        this.m_RealisticImplantPropOldValues.setSimpleValues(
                                currentImp, true, this.m_ImplantType);
                    }
                    this.m_RealisticFixationPinPanel.setVisible(false);
                    this.m_RealisticImplantPanel.setVisible(!oldValues);
                    this.m_RealisticImplantPanelOldValues.setVisible(oldValues);
                    this.m_CylinderImplantPanel.setVisible(false);
                    this.m_CrownPanel.setVisible(false);
                    this.m_IOScanPanel.setVisible(false);
                } else {
                    // Neither crown, pin nor catalog implant: a plain cylinder, the only kind
                    // whose length and diameter fields are editable.
                    this.m_ImplantType = CYLINDER_IMPLANT;
                    this.m_CylinderImplantProp.setSimpleValues(currentImp, false, this.m_ImplantType);
                    this.m_RealisticFixationPinPanel.setVisible(false);
                    this.m_RealisticImplantPanel.setVisible(false);
                    this.m_RealisticImplantPanelOldValues.setVisible(false);
                    this.m_CylinderImplantPanel.setVisible(true);
                    this.m_CrownPanel.setVisible(false);
                    this.m_IOScanPanel.setVisible(false);
                }

            }

            // The model stores radians, the slider whole degrees truncated toward zero: 1.0 rad
            // gives 180 * 1.0 / π ≈ 57.3, shown as 57. The listener is detached around setValue so
            // syncing does not call axisRotateImplant, and the update is skipped when the slider
            // already shows that angle.
            if (m_ShowRotationSlider) {
                this.m_SliderPanel.setVisible(true);
                double radVal = currentImp.getRotation();
                int angVal = (int) (180 * radVal / Math.PI);
                if (angVal != this.m_RotationSlider.getValue()) {
                    this.m_RotationSlider
                            .removeChangeListener(this.m_SliderListener);
                    this.m_RotationSlider.setValue(angVal);
                    this.m_RotDegreeLabel.setText(String.valueOf(angVal) + " \u00b0");
                    this.m_RotationSlider
                            .addChangeListener(this.m_SliderListener);
                }
            }

            int index = -1;

            if (this.m_CurrentAbutment != null) {

                this.m_ButtonDeleteAbut.setVisible(true);
                this.m_ButtonDeleteAbut.setEnabled(true);

                index = this.m_TabbedPanel
                        .indexOfComponent(this.m_AbutmentTabPanel);

                // The abutment tab has to sit right after the implant tab. When it is missing and
                // a tab exists at index 1 (the sleeve tab, since Move was removed above), that tab
                // is replaced and the sleeve block below re-appends it: [Implant, Sleeve] becomes
                // [Implant, Abutment], then [Implant, Abutment, Sleeve].
                if (index < 0) {
                    if (this.m_TabbedPanel.getTabCount() > 1) {
                        this.m_TabbedPanel.setComponentAt(1,
                                this.m_AbutmentTabPanel);
                        this.m_TabbedPanel.setTitleAt(1, ResImg.L_ABUTMENT);
                    } else {
                        this.m_TabbedPanel.addTab(ResImg.L_ABUTMENT,
                                this.m_AbutmentTabPanel);
                    }
                } else {
                    // When the tab is already present, a hidden dialog is moved to the first tab
                    // so it opens on the implant; a visible dialog keeps the user's current tab.
                    if (!this.isVisible()) {
                        this.m_TabbedPanel.setSelectedIndex(0);
                    }
                }
                open = true;

                // A manufacturer marks a catalog abutment; without one the abutment gets the
                // generated layout, which adds an extension length row.
                if (this.m_CurrentAbutment.getManufacturer() != null) {
                    this.m_RealisticAbutmentProp.setRealisticAbutmentValues();
                    this.m_AbutmentType = REALISTIC_ABUTMENT;
                    this.m_GeneratedAbutmentPanel.setVisible(false);
                    this.m_RealisticAbutmentPanel.setVisible(true);
                } else {
                    this.m_GeneratedAbutmentProp.setGeneratedAbutmentValues();
                    this.m_AbutmentType = GENERATED_ABUTMENT;
                    this.m_RealisticAbutmentPanel.setVisible(false);
                    this.m_GeneratedAbutmentPanel.setVisible(true);
                }

                // The dialog is not resizable, so pack after each tab or visibility change is what
                // fits the window to the new content.
                this.pack();
                this.validate();
            } else {
                // No abutment: its delete button is hidden rather than disabled, and its tab is
                // removed when present.
                this.m_ButtonDeleteAbut.setVisible(false);
                index = this.m_TabbedPanel
                        .indexOfComponent(this.m_AbutmentTabPanel);
                if (index >= 0) {
                    this.m_TabbedPanel.remove(index);
                }

                this.pack();
                this.validate();
            }

            if (this.m_CurrentSleeve != null) {

                // Rebuilds the sleeve row with pin or implant titles and fills it before the tab
                // is shown.
                this.m_RealisticSleeveProp.setRealisticSleeveValues();

                this.m_ButtonDeleteSleeve.setVisible(true);
                this.m_ButtonDeleteSleeve.setEnabled(true);

                index = this.m_TabbedPanel
                        .indexOfComponent(this.m_SleeveTabPanel);

                // A missing sleeve tab is appended, which after the abutment handling above places
                // it last.
                if (index < 0) {
                    this.m_TabbedPanel.add(ResImg.L_SLEEVE,
                            this.m_SleeveTabPanel);
                } else {
                    if (!this.isVisible()) {
                        this.m_TabbedPanel.setSelectedIndex(0);
                    }
                }

                open = true;
                this.pack();
                this.validate();
            } else {
                // No sleeve: its delete button is hidden and its tab removed when present.
                this.m_ButtonDeleteSleeve.setVisible(false);
                index = this.m_TabbedPanel
                        .indexOfComponent(this.m_SleeveTabPanel);
                if (index >= 0) {
                    this.m_TabbedPanel.remove(index);
                }
                this.pack();
                this.validate();
            }

        } else if (this.m_CurrentSurfaceOverlay != null) {
            // Overlays show no abutment or sleeve, so those tabs go here and both delete buttons
            // are hidden further down. Dental models and imported crowns gain the Move tab, the
            // guide loses it, and a segmented tooth leaves it as it was.
            m_TabbedPanel.remove(m_AbutmentTabPanel);
            m_TabbedPanel.remove(m_SleeveTabPanel);
            open = true;

            if (m_CurrentSurfaceOverlay.isDentalModel()) {
                this.m_TabbedPanel.setTitleAt(0, ResImg.L_DENTAL_MODEL);
                int index = m_TabbedPanel.indexOfComponent(m_RotationTabPanel);
                if (index < 0) {
                    m_TabbedPanel.add(ResBase.L_MOVE, m_RotationTabPanel);
                }
                this.m_ImplantType = DENTAL_MODEL;
                this.m_IOScanProp.setSurfaceOverlayValues(
                        this.m_CurrentSurfaceOverlay.getSurfaceOverlay(),
                        m_ImplantType,
                        this.m_CurrentSurfaceOverlay.getLength(),
                        this.m_CurrentSurfaceOverlay.getDiameter());
                this.m_RealisticFixationPinPanel.setVisible(false);
                this.m_RealisticImplantPanel.setVisible(false);
                this.m_RealisticImplantPanelOldValues.setVisible(false);
                this.m_CylinderImplantPanel.setVisible(false);
                this.m_CrownPanel.setVisible(false);
                this.m_IOScanPanel.setVisible(true);
                // An identity base matrix puts the Move controls in world coordinates for the
                // newly shown overlay.
                Matrix4d matrix = new Matrix4d();
                matrix.setIdentity();
                m_RotationPanel.setBaseMatrix(matrix);
            } else if (m_CurrentSurfaceOverlay.isImportedCrown()) {
                this.m_TabbedPanel.setTitleAt(0, ResImg.L_CROWN);
                int index = m_TabbedPanel.indexOfComponent(m_RotationTabPanel);
                if (index < 0) {
                    m_TabbedPanel.add(ResBase.L_MOVE, m_RotationTabPanel);
                }
                this.m_ImplantType = IMPORTED_CROWN;
                this.m_IOScanProp.setSurfaceOverlayValues(
                        this.m_CurrentSurfaceOverlay.getSurfaceOverlay(),
                        m_ImplantType,
                        this.m_CurrentSurfaceOverlay.getLength(),
                        this.m_CurrentSurfaceOverlay.getDiameter());
                this.m_RealisticFixationPinPanel.setVisible(false);
                this.m_RealisticImplantPanel.setVisible(false);
                this.m_RealisticImplantPanelOldValues.setVisible(false);
                this.m_CylinderImplantPanel.setVisible(false);
                this.m_CrownPanel.setVisible(false);
                this.m_IOScanPanel.setVisible(true);
                Matrix4d matrix = new Matrix4d();
                matrix.setIdentity();
                m_RotationPanel.setBaseMatrix(matrix);
            } else if (m_CurrentSurfaceOverlay.isSurgiGuide()) {
                this.m_TabbedPanel.setTitleAt(0, ResImg.L_IMPLANT_GUIDE);
                // The guide gets neither the Move tab nor the slider; the slider block below also
                // excludes it, so the panel hidden here stays hidden.
                m_TabbedPanel.remove(m_RotationTabPanel);
                this.m_ImplantType = IMPLANT_GUIDE;
                this.m_IOScanProp.setSurfaceOverlayValues(
                        this.m_CurrentSurfaceOverlay.getSurfaceOverlay(),
                        m_ImplantType,
                        this.m_CurrentSurfaceOverlay.getLength(),
                        this.m_CurrentSurfaceOverlay.getDiameter());
                this.m_RealisticFixationPinPanel.setVisible(false);
                this.m_RealisticImplantPanel.setVisible(false);
                this.m_RealisticImplantPanelOldValues.setVisible(false);
                this.m_CylinderImplantPanel.setVisible(false);
                this.m_CrownPanel.setVisible(false);
                this.m_IOScanPanel.setVisible(true);
                // The null check covers dialogs built without a slider.
                if (this.m_SliderPanel != null) {
                    this.m_SliderPanel.setVisible(false);
                }
            } else if (m_CurrentSurfaceOverlay.isSegmentedTooth()) {
                this.m_TabbedPanel.setTitleAt(0, ResImg.L_SEGMENTED_TOOTH);
                this.m_ImplantType = SEGMENTED_TOOTH;
                this.m_IOScanProp.setSurfaceOverlayValues(
                        this.m_CurrentSurfaceOverlay.getSurfaceOverlay(),
                        m_ImplantType,
                        this.m_CurrentSurfaceOverlay.getLength(),
                        this.m_CurrentSurfaceOverlay.getDiameter());
                this.m_RealisticFixationPinPanel.setVisible(false);
                this.m_RealisticImplantPanel.setVisible(false);
                this.m_RealisticImplantPanelOldValues.setVisible(false);
                this.m_CylinderImplantPanel.setVisible(false);
                this.m_CrownPanel.setVisible(false);
                this.m_IOScanPanel.setVisible(true);
                Matrix4d matrix = new Matrix4d();
                matrix.setIdentity();
                m_RotationPanel.setBaseMatrix(matrix);
            }

            // Same degree conversion, equality skip and listener detach as in the implant branch,
            // reading the overlay's rotation instead.
            if (m_ShowRotationSlider && !m_CurrentSurfaceOverlay.isSurgiGuide()) {
                m_SliderPanel.setVisible(true);
                double radVal = m_CurrentSurfaceOverlay.getSurfaceOverlay()
                        .getRotation();
                int angVal = (int) (180 * radVal / Math.PI);
                if (angVal != this.m_RotationSlider.getValue()) {
                    this.m_RotationSlider
                            .removeChangeListener(this.m_SliderListener);
                    this.m_RotationSlider.setValue(angVal);
                    this.m_RotDegreeLabel.setText(String.valueOf(angVal) + " \u00b0");
                    this.m_RotationSlider
                            .addChangeListener(this.m_SliderListener);
                }
            }

            this.m_ButtonDeleteAbut.setVisible(false);
            this.m_ButtonDeleteSleeve.setVisible(false);

            this.pack();
            this.validate();
        }

        return open;
    }

    /**
     * Indices at or beyond the tab count are ignored instead of reaching setSelectedIndex, which
     * throws for them.
     */
    public void setSelectedTab(int index) {
        if (m_TabbedPanel.getTabCount() > index) {
            m_TabbedPanel.setSelectedIndex(index);
        }
    }

    public void setAbutmentTabSelected() {
        int index = this.m_TabbedPanel.indexOfComponent(this.m_AbutmentTabPanel);
        // In normal use index 0 is the implant tab and -1 means the tab is absent, so only a
        // positive index is selected.
        if (index > 0) {
            this.setSelectedTab(index);
        }
    }

    public void setSleeveTabSelected() {
        int index = this.m_TabbedPanel.indexOfComponent(this.m_SleeveTabPanel);
        // Same rule as for the abutment tab: only a positive index is selected.
        if (index > 0) {
            this.setSelectedTab(index);
        }
    }

    /**
     * Builds every component once. All four tabs are added up front and setValues later removes
     * the ones the selection does not need.
     */
    private void createGUI() {
        // create windows Layout
        Container contentPane = this.getContentPane();

        // Closing the window frame does not dispose the dialog by itself.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // create tabbed Panel for different actions with Active Implant

        this.m_TabbedPanel = new JTabbedPane();

        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        this.m_ImplantTabPanel = PanelFactory
                .createEmptyPanel(BoxLayout.X_AXIS);
        this.m_AbutmentTabPanel = PanelFactory
                .createEmptyPanel(BoxLayout.X_AXIS);
        this.m_SleeveTabPanel = PanelFactory
                .createEmptyPanel(BoxLayout.X_AXIS);

        this.m_RotationTabPanel = PanelFactory
                .createEmptyPanel(BoxLayout.Y_AXIS);

        // Rotation Panel in tab
        Dimension dim = new Dimension(300, 130);
        // Rotation panel sized 300 by 130 that reports its matrices to this dialog through
        // setMatrix.
        this.m_RotationPanel = new RotationPanel(this, dim);
        JPanel rotOptionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_MoveInWorldOption = new JRadioButton(ResImg.L_MOVE_IN_WORLD_COORDS);
        m_MoveInWorldOption.setSelected(true);
        // World coordinates: the panel is reset and gets an identity base matrix; nothing happens
        // while no overlay is selected.
        m_MoveInWorldOption.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_CurrentSurfaceOverlay != null) {
                    Matrix4d matrix = new Matrix4d();
                    matrix.setIdentity();
                    m_RotationPanel.reset();
                    m_RotationPanel.setBaseMatrix(matrix);
                }
            }
        });
        m_MoveInObjectOption = new JRadioButton(
                ResImg.L_MOVE_IN_OBJECT_COORDS);
        // Object coordinates: the panel is reset and the overlay's current movement matrix becomes
        // the base instead of the identity.
        m_MoveInObjectOption.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_CurrentSurfaceOverlay != null) {
                    m_RotationPanel.reset();
                    m_RotationPanel.setBaseMatrix(m_CurrentSurfaceOverlay.getMovementMatrix());
                }
            }
        });
        // The group keeps the two coordinate options mutually exclusive; world coordinates are
        // selected at start.
        ButtonGroup group = new ButtonGroup();
        group.add(m_MoveInWorldOption);
        group.add(m_MoveInObjectOption);
        rotOptionPanel.add(m_MoveInWorldOption);
        rotOptionPanel.add(m_MoveInObjectOption);
        m_RotationTabPanel.add(m_RotationPanel);
        m_RotationTabPanel.add(PanelFactory
                .createSeparatorY());
        // Reset to original position: the controller drops the overlay's movement matrix, then the
        // panel is reset.
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                clearMatrix();
                m_RotationPanel.reset();
            }
        };
        JButton resetButton = new JButton(action);
        resetButton.setText(ResImg.L_RESET_TO_ORIGINAL_POSITION);
        m_RotationTabPanel.add(resetButton);
        m_RotationTabPanel.add(PanelFactory
                .createSeparatorY());

        // Panel for realistic Implant as Tab:
        this.m_RealisticImplantPanel = m_RealisticImplantProp
                .createRealisticImplantPanel();
        // Fixation pins use their own field set, without tooth number, apical, occlusal,
        // intra-osseous or extension angle rows.
        this.m_RealisticFixationPinPanel = m_RealisticFixationPinProp
                .createRealisticFixationPinPanel();

        // Panel for realistic Implant as Tab (old values)
        this.m_RealisticImplantPanelOldValues = m_RealisticImplantPropOldValues
                .createSimplePanel(true, false, true);

        // Panel for simple generated Implant as Tab:
        this.m_CylinderImplantPanel = m_CylinderImplantProp.createSimplePanel(
                false, true, false);

        // Panel for Crown implant as Tab:
        this.m_CrownPanel = m_CrownProp.createSimplePanel(true, false, false);

        // Panel for IO Scan model as Tab:
        this.m_IOScanPanel = m_IOScanProp
                .createSimplePanel(false, false, false);

        JPanel ioScanBasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        ioScanBasePanel.add(m_IOScanPanel);
        ioScanBasePanel.add(PanelFactory
                .createSeparatorY());
        ioScanBasePanel.add(m_RotationTabPanel);
        // add implantPanels to ImplantPanel
        this.m_ImplantTabPanel.add(this.m_RealisticImplantPanel);
        // All first-tab variants share one X-axis box; setValues hides all but the one for the
        // current kind.
        this.m_ImplantTabPanel.add(this.m_RealisticFixationPinPanel);
        this.m_ImplantTabPanel.add(this.m_RealisticImplantPanelOldValues);
        this.m_ImplantTabPanel.add(this.m_CylinderImplantPanel);
        this.m_ImplantTabPanel.add(this.m_CrownPanel);
        this.m_ImplantTabPanel.add(this.m_IOScanPanel);

        // ################## Abutments
        this.m_RealisticAbutmentPanel = m_RealisticAbutmentProp
                .createRealisticAbutmentPanel();
        this.m_GeneratedAbutmentPanel = m_GeneratedAbutmentProp
                .createGeneratedAbutmentPanel();
        // ################## Sleeves
        this.m_RealisticSleevePanel = m_RealisticSleeveProp
                .createRealisticSleevePanel();

        // Both abutment layouts share the abutment tab; setValues shows whichever fits the current
        // abutment.
        this.m_AbutmentTabPanel.add(this.m_RealisticAbutmentPanel);
        this.m_AbutmentTabPanel.add(this.m_GeneratedAbutmentPanel);

        this.m_SleeveTabPanel.add(this.m_RealisticSleevePanel);

        // add tabs
        this.m_TabbedPanel.addTab(ResImg.L_IMPLANT, m_ImplantTabPanel);
        // Initial tab order is Implant, Abutment, Sleeve, Move; setValues prunes and reorders it
        // per selection.
        this.m_TabbedPanel.add(ResImg.L_ABUTMENT, this.m_AbutmentTabPanel);
        this.m_TabbedPanel.add(ResImg.L_SLEEVE, this.m_SleeveTabPanel);
        this.m_TabbedPanel.add(ResBase.L_MOVE, this.m_RotationTabPanel);
        basePanel.add(this.m_TabbedPanel);
        this.m_TabbedPanel.setAlignmentX(0f);

        basePanel.add(PanelFactory
                .createSeparatorY());


        // Slider, readout and slider panel exist only when requested; the code that touches them
        // checks m_ShowRotationSlider or a null slider panel first.
        if (this.m_ShowRotationSlider) {
        // rotation Slider
            m_RotDegreeLabel = new JLabel("0 \u00b0");
            this.m_RotDegreeLabel.setAlignmentX(0f);
            // Range 0 to 360 degrees, starting at 0.
            m_RotationSlider = new JSlider(JSlider.HORIZONTAL, 0, 360, 0);
            this.m_RotationSlider.setAlignmentX(0f);
            // User moves are sent in radians: 90 becomes 90 * π / 180 ≈ 1.571. The adjusting flag
            // tells the controller whether the user is still dragging the knob.
            m_SliderListener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                int val = m_RotationSlider.getValue();
                m_RotDegreeLabel.setText(String.valueOf(val) + " \u00b0");
                m_Controller
                        .axisRotateImplant(val * Math.PI / 180, false,
                                m_RotationSlider.getValueIsAdjusting());
            }
        };
        this.m_RotationSlider.addChangeListener(m_SliderListener);

            // Label, slider and degree readout sit in one row with fillers of 10 between them and
            // trailing glue keeping the row left-packed.
            m_SliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            JLabel rotationLabel = new JLabel(ResBase.L_ROTATION_ANGLE + ":");
            this.m_SliderPanel.add(rotationLabel);
            rotationLabel.setAlignmentX(0f);
            this.m_SliderPanel.add(PanelFactory
                    .createFillerX(10));
            this.m_SliderPanel.add(m_RotationSlider);
            this.m_RotationSlider.setAlignmentX(0f);
            this.m_SliderPanel.add(PanelFactory
                    .createFillerX(10));
            this.m_SliderPanel.add(m_RotDegreeLabel);
            this.m_RotDegreeLabel.setAlignmentX(0f);
            this.m_SliderPanel.add(Box.createHorizontalGlue());
            basePanel.add(PanelFactory
                    .createSeparatorY());
            basePanel.add(this.m_SliderPanel);
            this.m_SliderPanel.setAlignmentX(0f);
            basePanel.add(PanelFactory
                    .createSeparatorY());
        }

        contentPane.add(basePanel);

        // ButtonPanel

        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                m_Controller.deleteAbutmentOfCurrentImplant();
            }
        };

        // Starts disabled; setValues shows and enables it once an abutment exists.
        this.m_ButtonDeleteAbut = new JButton(action);
        this.m_ButtonDeleteAbut.setText(ResImg.L_DELETE_ABUTMENT);
        this.m_ButtonDeleteAbut.setEnabled(false);

        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                m_Controller.deleteSleeveOfCurrentImplant();
            }
        };

        // Starts disabled; setValues shows and enables it once a sleeve exists.
        this.m_ButtonDeleteSleeve = new JButton(action);
        this.m_ButtonDeleteSleeve.setText(ResImg.L_DELETE_SLEEVE);
        this.m_ButtonDeleteSleeve.setEnabled(false);

        JButton[] customButtons = {m_ButtonDeleteAbut, m_ButtonDeleteSleeve};
        // The delete buttons join the base dialog's button row; Cancel is relabelled Close and OK
        // is hidden, since onOK does nothing and edits go out through updateValues.
        addCustomButtonsPanel(customButtons);
        m_ButtonCancel.setText(ResImg.L_CLOSE);
        m_ButtonOK.setVisible(false);
        // Fixed size, so every layout change is followed by pack.
        setResizable(false);

        pack();

    }

    /**
     * Holds one layout's fields and fills or reads them. Each create method assigns the references
     * it uses, so an instance serves one layout; setters fill fields from model objects and
     * getters copy the current model object, overriding comment and color, plus length and
     * diameter for the cylinder. The color lives as the background of the read-only swatch field:
     * setters and setColor write it, getters read it back as RGB.
     */
    private class PropertiesPanel {

        /**
         * US symbols keep a '.' separator whatever the default locale: 4.1 becomes "4.10 mm", and
         * the unit-less format gives "4.10" for angles.
         */
        private DecimalFormat m_TwoDigitFormatMillim = new DecimalFormat(
                "0.00 mm", new DecimalFormatSymbols(Locale.US));
        private DecimalFormat m_TwoDigitFormat = new DecimalFormat("0.00",
                new DecimalFormatSymbols(Locale.US));

        /**
         * Not every layout creates every field; a field the current layout leaves null is not
         * touched by that layout's setter.
         */
        private JTextField m_ToothNumberField;
        private JTextField m_ManufacturerField;
        private JTextField m_ProductLineField;
        private JTextField m_ModelField;
        private RxTextField m_CatalogDiamField;
        private RxTextField m_CatalogLenField;
        private JTextField m_PlatformDiamField;
        private RxTextField m_ApicalDiamField;
        private RxTextField m_OcclusalDiamField;
        private RxTextField m_TotalLenField;
        private RxTextField m_CollarHeightField;
        private RxTextField m_IntraOssLenField;
        private RxTextField m_IntraOssDiamField;
        private RxTextField m_DrillTipLengthField;
        private RxTextField m_ExtensionAngleField;

        private RxTextField m_ExtensionHeightField;
        private RxTextField m_ExtensionLenghtField;

        private JToggleButton m_ColorButton;
        private JTextField m_CommentField;
        private RxTextField m_ColorField;
        private RxTextField m_DiameterField;
        private RxTextField m_LengthField;
        private RxTextField m_HeightField;
        private RxTextField m_OuterDiamField;
        private RxTextField m_InnerDiamField;
        private JTextField m_DrillKeyField;
        private RxTextField m_ImplantOffsetField;
        private RxTextField m_DrillDepthField;

        private JToggleButton m_ButtonMatch;
        private JToggleButton m_AbutmentEditButton;

        /**
         * Decide whether createButtonPanel adds the library button and the abutment editor button.
         */
        private boolean m_ShowImplantLibrary = false;
        private boolean m_ShowAbutmentEditor = false;

        public PropertiesPanel(boolean showImplantLibrary, boolean showAbutmentEditor) {
            this.m_ShowImplantLibrary = showImplantLibrary;
            this.m_ShowAbutmentEditor = showAbutmentEditor;
        }

        /**
         * Catalog implant layout: titles and fields are parallel arrays, 18 entries each, and the
         * empty title pairs with a blank JLabel as a spacer row.
         */
        public JPanel createRealisticImplantPanel() {
            int cols = 15;
            String[] titles = new String[] { ResImg.L_TOOTH_NUMBER,
                    ResImg.L_MANUFACTURER, ResImg.L_PRODUCT_LINE,
                    ResImg.L_MODEL, "", ResImg.L_CATALOG_DIAMETER,
                    ResImg.L_CATALOG_LENGTH, ResImg.L_PLATFORM,
                    ResImg.L_APICAL_DIAMETER, ResImg.L_OCCLUSAL_DIAMETER,
                    ResImg.L_TOTAL_LENGTH, ResImg.L_COLLAR_HEIGHT,
                    ResImg.L_INTRA_OSSEOUS_DIAMETER,
                    ResImg.L_INTRA_OSSEOUS_LENGTH,
                    ResImg.L_DRILL_TIP_LENGTH, ResImg.L_EXTENSION_ANGLE,
                    ResBase.L_COMMENT, ResImg.L_COLOR };

            // Plain text fields get one column more than the RxTextField numeric fields.
            this.m_ToothNumberField = new JTextField(cols + 1);
            this.m_ManufacturerField = new JTextField(cols + 1);
            this.m_ProductLineField = new JTextField(cols + 1);
            this.m_ModelField = new JTextField(cols + 1);
            this.m_ToothNumberField.setHorizontalAlignment(JTextField.LEFT);
            this.m_ManufacturerField.setHorizontalAlignment(JTextField.LEFT);
            this.m_ProductLineField.setHorizontalAlignment(JTextField.LEFT);
            this.m_ModelField.setHorizontalAlignment(JTextField.LEFT);

            this.m_CatalogDiamField = new RxTextField(cols);
            this.m_CatalogLenField = new RxTextField(cols);
            this.m_PlatformDiamField = new JTextField(cols + 1);
            this.m_ApicalDiamField = new RxTextField(cols);
            this.m_OcclusalDiamField = new RxTextField(cols);
            this.m_TotalLenField = new RxTextField(cols);
            this.m_CollarHeightField = new RxTextField(cols);
            this.m_IntraOssLenField = new RxTextField(cols);
            this.m_IntraOssDiamField = new RxTextField(cols);
            this.m_DrillTipLengthField = new RxTextField(cols);
            this.m_ExtensionAngleField = new RxTextField(cols);

            // The comment is the only field left editable; the shared key and mouse adapters push
            // changes to the controller.
            this.m_CommentField = new JTextField(cols + 1);
            this.m_CommentField.addKeyListener(m_KeyAdapter);
            this.m_CommentField.addMouseListener(m_MouseAdapter);

            // Read-only swatch; its background is the color the getters return.
            this.m_ColorField = new RxTextField(cols);
            m_ColorField.setEditable(false);

            // toggle button
            ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
            ImageIcon selectedIcon = ResImg
                    .loadIcon("i_choose_color_s.png");

            // Selected, pressed and rollover states all use the selected icon.
            this.m_ColorButton = new JToggleButton();
            this.m_ColorButton.setIcon(icon);
            this.m_ColorButton.setSelectedIcon(selectedIcon);
            this.m_ColorButton.setPressedIcon(selectedIcon);
            this.m_ColorButton.setRolloverIcon(selectedIcon);
            this.m_ColorButton.setRolloverSelectedIcon(selectedIcon);

            // Equal minimum, preferred and maximum sizes pin the button to the icon's pixel size.
            Image image = icon.getImage();
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            m_ColorButton.setMinimumSize(new Dimension(w, h));
            m_ColorButton.setPreferredSize(new Dimension(w, h));
            m_ColorButton.setMaximumSize(new Dimension(w, h));
            m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
            m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
            // Marks implant-tab colors as the target before showing the shared dialog, so setColor
            // routes the result to the catalog implant panel.
            m_ColorButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    m_Operation = Operation.IMPLANT_ACTION;
                    JToggleButton button = (JToggleButton) e.getSource();
                    if (m_ColorDlg == null) {
                        m_ColorDlg = new ColorChooserDlg(m_DialogOwner,
                                ImplantPropertiesDlg.this, m_ColorButton);
                    }
                    m_ColorDlg.setVisible(true);
                }
            });

            JComponent[] fields = new JComponent[] { this.m_ToothNumberField,
                    this.m_ManufacturerField, this.m_ProductLineField,
                    this.m_ModelField, new JLabel(), this.m_CatalogDiamField,
                    this.m_CatalogLenField, this.m_PlatformDiamField,
                    this.m_ApicalDiamField, this.m_OcclusalDiamField,
                    this.m_TotalLenField, this.m_CollarHeightField,
                    this.m_IntraOssDiamField, this.m_IntraOssLenField,
                    this.m_DrillTipLengthField, this.m_ExtensionAngleField,
                    this.m_CommentField, this.m_ColorField };

            // RxTextField is a JTextField subtype (it is assigned to JTextField fields), so every
            // text field here turns read-only and only the blank label is skipped; the comment
            // field is re-enabled just after.
            for (JComponent c : fields) {
                if (c instanceof JTextField) {
                    ((JTextField) c).setEditable(false);
                }
            }

            this.m_CommentField.setEditable(true);
            JPanel fieldColorButtonPanel = PanelFactory
                    .createEmptyPanel(BoxLayout.X_AXIS);

            // Pairs each title with the field at the same index.
            JPanel fieldPanel = PanelFactory.createInputPanel(titles, fields, null);
            fieldColorButtonPanel.add(fieldPanel);
            // Bottom alignment of both the field block and the button puts the color button level
            // with the last row, which is the color row.
            fieldPanel.setAlignmentY(1f);
            fieldColorButtonPanel.add(this.m_ColorButton);
            this.m_ColorButton.setAlignmentY(1f);

            JPanel yPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            yPanel.add(fieldColorButtonPanel);
            // Top alignment keeps the field block at the top beside the button column in
            // basePanel.
            yPanel.setAlignmentY(0f);

            // true makes the library button, when present, open in implant mode; abutment layouts
            // pass false.
            JPanel buttonPanel = createButtonPanel(true);

            JPanel basePanel = PanelFactory
                    .createEmptyPanel(BoxLayout.X_AXIS);
            basePanel.add(yPanel);
            basePanel.add(buttonPanel);

            return basePanel;
        }

        /**
         * Fixation pin layout with 12 parallel titles and fields. Tooth number, apical, occlusal,
         * intra-osseous and extension angle references stay null in this instance, and
         * setRealisticFixationPinValues does not touch them.
         */
        public JPanel createRealisticFixationPinPanel() {
            int cols = 15;
            String[] titles = new String[] { ResImg.L_MANUFACTURER,
                    ResImg.L_PRODUCT_LINE, ResImg.L_MODEL, "", ResImg.L_CATALOG_DIAMETER,
                    ResImg.L_CATALOG_LENGTH, ResImg.L_PLATFORM, ResImg.L_TOTAL_LENGTH,
                    ResImg.L_COLLAR_HEIGHT,
                    ResImg.L_DRILL_TIP_LENGTH, ResBase.L_COMMENT, ResImg.L_COLOR };

            this.m_ManufacturerField = new JTextField(cols + 1);
            this.m_ProductLineField = new JTextField(cols + 1);
            this.m_ModelField = new JTextField(cols + 1);
            this.m_ManufacturerField.setHorizontalAlignment(JTextField.LEFT);
            this.m_ProductLineField.setHorizontalAlignment(JTextField.LEFT);
            this.m_ModelField.setHorizontalAlignment(JTextField.LEFT);

            this.m_CatalogDiamField = new RxTextField(cols);
            this.m_CatalogLenField = new RxTextField(cols);
            this.m_PlatformDiamField = new JTextField(cols + 1);
            this.m_TotalLenField = new RxTextField(cols);
            this.m_CollarHeightField = new RxTextField(cols);
            this.m_DrillTipLengthField = new RxTextField(cols);

            this.m_CommentField = new JTextField(cols + 1);
            this.m_CommentField.addKeyListener(m_KeyAdapter);
            this.m_CommentField.addMouseListener(m_MouseAdapter);

            this.m_ColorField = new RxTextField(cols);
            m_ColorField.setEditable(false);

            // toggle button
            ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
            ImageIcon selectedIcon = ResImg
                    .loadIcon("i_choose_color_s.png");

            this.m_ColorButton = new JToggleButton();
            this.m_ColorButton.setIcon(icon);
            this.m_ColorButton.setSelectedIcon(selectedIcon);
            this.m_ColorButton.setPressedIcon(selectedIcon);
            this.m_ColorButton.setRolloverIcon(selectedIcon);
            this.m_ColorButton.setRolloverSelectedIcon(selectedIcon);

            Image image = icon.getImage();
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            m_ColorButton.setMinimumSize(new Dimension(w, h));
            m_ColorButton.setPreferredSize(new Dimension(w, h));
            m_ColorButton.setMaximumSize(new Dimension(w, h));
            m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
            m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
            m_ColorButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Same routing setup as the catalog implant's color button.
                    m_Operation = Operation.IMPLANT_ACTION;
                    JToggleButton button = (JToggleButton) e.getSource();
                    if (m_ColorDlg == null) {
                        m_ColorDlg = new ColorChooserDlg(m_DialogOwner,
                                ImplantPropertiesDlg.this, m_ColorButton);
                    }
                    m_ColorDlg.setVisible(true);
                }
            });

            JComponent[] fields = new JComponent[] {
                    this.m_ManufacturerField, this.m_ProductLineField,
                    this.m_ModelField, new JLabel(), this.m_CatalogDiamField,
                    this.m_CatalogLenField, this.m_PlatformDiamField,
                    this.m_TotalLenField, this.m_CollarHeightField,
                    this.m_DrillTipLengthField,
                    this.m_CommentField, this.m_ColorField };

            for (JComponent c : fields) {
                if (c instanceof JTextField) {
                    ((JTextField) c).setEditable(false);
                }
            }

            this.m_CommentField.setEditable(true);
            JPanel fieldColorButtonPanel = PanelFactory
                    .createEmptyPanel(BoxLayout.X_AXIS);

            JPanel fieldPanel = PanelFactory.createInputPanel(titles, fields, null);
            fieldColorButtonPanel.add(fieldPanel);
            fieldPanel.setAlignmentY(1f);
            fieldColorButtonPanel.add(this.m_ColorButton);
            this.m_ColorButton.setAlignmentY(1f);

            JPanel yPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            yPanel.add(fieldColorButtonPanel);
            yPanel.setAlignmentY(0f);

            JPanel buttonPanel = createButtonPanel(true);

            JPanel basePanel = PanelFactory
                    .createEmptyPanel(BoxLayout.X_AXIS);
            basePanel.add(yPanel);
            basePanel.add(buttonPanel);

            return basePanel;
        }

        /**
         * Layout for older catalog implants, cylinders, crowns and overlays. Unlike the other
         * layouts there is no read-only loop: manufacturer, product line, model and swatch are
         * made read-only one by one, the comment keeps JTextField's editable default, and length
         * and diameter follow dimsEditable.
         */
        private JPanel createSimplePanel(boolean showModelSource,
                boolean dimsEditable, boolean includeToothNumber) {
            int cols = 15;
            if (includeToothNumber) {
                this.m_ToothNumberField = new JTextField(cols + 1);
                this.m_ToothNumberField.setEditable(false);
            } else {
                // Null marks the tooth number as absent; setSimpleValues tests for it before
                // writing.
                this.m_ToothNumberField = null;
            }
            this.m_ManufacturerField = new JTextField(cols + 1);
            this.m_ProductLineField = new JTextField(cols + 1);
            this.m_ModelField = new JTextField(cols + 1);
            this.m_ManufacturerField.setHorizontalAlignment(JTextField.LEFT);
            this.m_ProductLineField.setHorizontalAlignment(JTextField.LEFT);
            this.m_ModelField.setHorizontalAlignment(JTextField.LEFT);

            this.m_LengthField = new RxTextField(cols);
            this.m_DiameterField = new RxTextField(cols);
            this.m_CommentField = new JTextField(cols + 1);
            this.m_CommentField.addKeyListener(m_KeyAdapter);
            this.m_CommentField.addMouseListener(m_MouseAdapter);
            this.m_ColorField = new RxTextField(cols);

            this.m_ManufacturerField.setEditable(false);
            this.m_ProductLineField.setEditable(false);
            this.m_ModelField.setEditable(false);
            // Only the cylinder layout passes true here, and getCylinderImplantInputValues checks
            // isEditable to decide whether to validate and apply the dimensions.
            if (dimsEditable) {
                this.m_LengthField.setEditable(true);
                this.m_DiameterField.setEditable(true);
            } else {
                this.m_LengthField.setEditable(false);
                this.m_DiameterField.setEditable(false);
            }
            this.m_ColorField.setEditable(false);

            // toggle button
            ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
            ImageIcon selectedIcon = ResImg
                    .loadIcon("i_choose_color_s.png");

            this.m_ColorButton = new JToggleButton();
            this.m_ColorButton.setIcon(icon);
            this.m_ColorButton.setSelectedIcon(selectedIcon);
            this.m_ColorButton.setPressedIcon(selectedIcon);
            this.m_ColorButton.setRolloverIcon(selectedIcon);
            this.m_ColorButton.setRolloverSelectedIcon(selectedIcon);

            Image image = icon.getImage();
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            m_ColorButton.setMinimumSize(new Dimension(w, h));
            m_ColorButton.setPreferredSize(new Dimension(w, h));
            m_ColorButton.setMaximumSize(new Dimension(w, h));
            m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
            m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
            m_ColorButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    m_Operation = Operation.IMPLANT_ACTION;
                    JToggleButton button = (JToggleButton) e.getSource();
                    if (m_ColorDlg == null) {
                        m_ColorDlg = new ColorChooserDlg(m_DialogOwner,
                                ImplantPropertiesDlg.this, m_ColorButton);
                    }
                    m_ColorDlg.setVisible(true);
                }
            });

            JPanel fieldColorButtonPanel = PanelFactory
                    .createEmptyPanel(BoxLayout.X_AXIS);

            JPanel fieldPanel;
            // Without the model source rows, the manufacturer and product line fields are still
            // created but not placed in any layout, so setting them has no visible effect.
            if (showModelSource) {
                if (includeToothNumber) {
                    JComponent[] fields = new JComponent[] {
                            this.m_ToothNumberField, this.m_ManufacturerField,
                            this.m_ProductLineField, this.m_ModelField,
                            new JLabel(), this.m_LengthField,
                            this.m_DiameterField, this.m_CommentField,
                            this.m_ColorField };
                    String[] titles = new String[] {
                            ResImg.L_TOOTH_NUMBER, ResImg.L_MANUFACTURER, ResImg.L_PRODUCT_LINE,
                            ResImg.L_MODEL, "", ResImg.L_LENGTH, ResImg.L_DIAMETER, ResBase.L_COMMENT,
                            ResImg.L_COLOR };
                    fieldPanel = PanelFactory.createInputPanel(titles, fields, null);
                } else {
                    JComponent[] fields = new JComponent[] {
                            this.m_ManufacturerField, this.m_ProductLineField,
                            this.m_ModelField, new JLabel(),
                            this.m_LengthField, this.m_DiameterField,
                            this.m_CommentField, this.m_ColorField };
                    String[] titles = new String[] {
                            ResImg.L_MANUFACTURER, ResImg.L_PRODUCT_LINE, ResImg.L_MODEL, "",
                            ResImg.L_LENGTH, ResImg.L_DIAMETER, ResBase.L_COMMENT,
                            ResImg.L_COLOR };
                    fieldPanel = PanelFactory.createInputPanel(titles, fields, null);
                }
            } else {
                // The overlay layout uses this shortest form: model, spacer, length, diameter,
                // comment and color.
                JComponent[] fields = new JComponent[] { this.m_ModelField,
                        new JLabel(), this.m_LengthField, this.m_DiameterField,
                        this.m_CommentField, this.m_ColorField };
                String[] titles = new String[] {
                        ResImg.L_MODEL, "", ResImg.L_LENGTH, ResImg.L_DIAMETER, ResBase.L_COMMENT,
                        ResImg.L_COLOR };
                fieldPanel = PanelFactory.createInputPanel(titles, fields, null);
            }
            fieldColorButtonPanel.add(fieldPanel);
            fieldPanel.setAlignmentY(1f);
            fieldColorButtonPanel.add(this.m_ColorButton);
            this.m_ColorButton.setAlignmentY(1f);

            JPanel yPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            yPanel.add(fieldColorButtonPanel);
            yPanel.setAlignmentY(0f);

            JPanel buttonPanel = createButtonPanel(true);

            JPanel basePanel = PanelFactory
                    .createEmptyPanel(BoxLayout.X_AXIS);
            basePanel.add(yPanel);
            basePanel.add(buttonPanel);

            return basePanel;
        }

        /**
         * Catalog abutment layout with 10 parallel titles and fields; its platform diameter is
         * numeric, formatted in millimetres by setRealisticAbutmentValues.
         */
        public JPanel createRealisticAbutmentPanel() {
            int cols = 15;
            String[] titles = new String[] { ResImg.L_MANUFACTURER,
                    ResImg.L_PRODUCT_LINE, ResImg.L_MODEL, "",
                    ResImg.L_PLATFORM_DIAMETER,
                    ResImg.L_COLLAR_HEIGHT,
                    ResImg.L_EXTENSION_HEIGHT, ResImg.L_EXTENSION_ANGLE,
                    ResBase.L_COMMENT, ResImg.L_COLOR };

            this.m_ManufacturerField = new JTextField(cols + 1);
            this.m_ProductLineField = new JTextField(cols + 1);
            this.m_ModelField = new JTextField(cols + 1);

            this.m_PlatformDiamField = new RxTextField(cols);
            this.m_CollarHeightField = new RxTextField(cols);
            this.m_ExtensionHeightField = new RxTextField(cols);
            this.m_ExtensionAngleField = new RxTextField(cols);

            this.m_CommentField = new JTextField(cols + 1);
            this.m_CommentField.addKeyListener(m_KeyAdapter);
            this.m_CommentField.addMouseListener(m_MouseAdapter);

            this.m_ColorField = new RxTextField(cols);
            m_ColorField.setEditable(false);

            // toggle button
            ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
            ImageIcon selectedIcon = ResImg
                    .loadIcon("i_choose_color_s.png");

            this.m_ColorButton = new JToggleButton();
            this.m_ColorButton.setIcon(icon);
            this.m_ColorButton.setSelectedIcon(selectedIcon);
            this.m_ColorButton.setPressedIcon(selectedIcon);
            this.m_ColorButton.setRolloverIcon(selectedIcon);
            this.m_ColorButton.setRolloverSelectedIcon(selectedIcon);

            Image image = icon.getImage();
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            this.m_ColorButton.setMinimumSize(new Dimension(w, h));
            this.m_ColorButton.setPreferredSize(new Dimension(w, h));
            this.m_ColorButton.setMaximumSize(new Dimension(w, h));
            this.m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
            this.m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
            this.m_ColorButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Abutment colors are routed with ABUTMENT_ACTION so setColor picks the
                    // abutment panel by m_AbutmentType.
                    m_Operation = Operation.ABUTMENT_ACTION;
                    JToggleButton button = (JToggleButton) e.getSource();
                    if (m_ColorDlg == null) {
                        m_ColorDlg = new ColorChooserDlg(m_DialogOwner,
                                ImplantPropertiesDlg.this, m_ColorButton);
                    }
                    m_ColorDlg.setVisible(true);
                }
            });

            JComponent[] fields = new JComponent[] { this.m_ManufacturerField,
                    this.m_ProductLineField, this.m_ModelField,
                    new JLabel(), this.m_PlatformDiamField,
                    this.m_CollarHeightField,
                    this.m_ExtensionHeightField, this.m_ExtensionAngleField,
                    this.m_CommentField, this.m_ColorField };

            for (JComponent c : fields) {
                if (c instanceof JTextField) {
                    ((JTextField) c).setEditable(false);
                }
            }

            this.m_CommentField.setEditable(true);
            JPanel fieldColorButtonPanel = PanelFactory
                    .createEmptyPanel(BoxLayout.X_AXIS);

            JPanel fieldPanel = PanelFactory.createInputPanel(titles, fields, null);

            fieldColorButtonPanel.add(fieldPanel);
            fieldPanel.setAlignmentY(1f);
            fieldColorButtonPanel.add(this.m_ColorButton);
            this.m_ColorButton.setAlignmentY(1f);

            JPanel yPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            yPanel.add(fieldColorButtonPanel);
            yPanel.setAlignmentY(0f);

            // false makes the library button, when present, open the library's abutment tab.
            JPanel buttonPanel = createButtonPanel(false);

            JPanel basePanel = PanelFactory
                    .createEmptyPanel(BoxLayout.X_AXIS);
            basePanel.add(yPanel);
            basePanel.add(buttonPanel);

            return basePanel;
        }

        /**
         * Generated abutment layout, 9 rows: model, spacer, platform diameter, collar height,
         * extension height, extension length, extension angle, comment and color.
         */
        public JPanel createGeneratedAbutmentPanel() {
            int cols = 15;
            String[] titles = new String[] { ResImg.L_MODEL, "",
                    ResImg.L_PLATFORM_DIAMETER, ResImg.L_COLLAR_HEIGHT, ResImg.L_EXTENSION_HEIGHT,
                    ResImg.L_EXTENSION_LENGTH, ResImg.L_EXTENSION_ANGLE, ResBase.L_COMMENT,
                    ResImg.L_COLOR };

            this.m_ModelField = new JTextField(cols + 1);

            this.m_PlatformDiamField = new RxTextField(cols);
            this.m_CollarHeightField = new RxTextField(cols);
            this.m_ExtensionHeightField = new RxTextField(cols);
            this.m_ExtensionLenghtField = new RxTextField(cols);
            this.m_ExtensionAngleField = new RxTextField(cols);

            this.m_CommentField = new JTextField(cols + 1);
            this.m_CommentField.addKeyListener(m_KeyAdapter);
            this.m_CommentField.addMouseListener(m_MouseAdapter);

            this.m_ColorField = new RxTextField(cols);
            m_ColorField.setEditable(false);

            // toggle button
            ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
            ImageIcon selectedIcon = ResImg
                    .loadIcon("i_choose_color_s.png");

            this.m_ColorButton = new JToggleButton();
            this.m_ColorButton.setIcon(icon);
            this.m_ColorButton.setSelectedIcon(selectedIcon);
            this.m_ColorButton.setPressedIcon(selectedIcon);
            this.m_ColorButton.setRolloverIcon(selectedIcon);
            this.m_ColorButton.setRolloverSelectedIcon(selectedIcon);

            Image image = icon.getImage();
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            this.m_ColorButton.setMinimumSize(new Dimension(w, h));
            this.m_ColorButton.setPreferredSize(new Dimension(w, h));
            this.m_ColorButton.setMaximumSize(new Dimension(w, h));
            this.m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
            this.m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
            this.m_ColorButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    m_Operation = Operation.ABUTMENT_ACTION;
                    JToggleButton button = (JToggleButton) e.getSource();
                    if (m_ColorDlg == null) {
                        m_ColorDlg = new ColorChooserDlg(m_DialogOwner,
                                ImplantPropertiesDlg.this, m_ColorButton);
                    }
                    m_ColorDlg.setVisible(true);
                }
            });

            JComponent[] fields = new JComponent[] { this.m_ModelField,
                    new JLabel(), this.m_PlatformDiamField,
                    this.m_CollarHeightField,
                    this.m_ExtensionHeightField,
                    this.m_ExtensionLenghtField,
                    this.m_ExtensionAngleField, this.m_CommentField,
                    this.m_ColorField };

            for (JComponent c : fields) {
                if (c instanceof JTextField) {
                    ((JTextField) c).setEditable(false);
                }
            }

            this.m_CommentField.setEditable(true);
            JPanel fieldColorButtonPanel = PanelFactory
                    .createEmptyPanel(BoxLayout.X_AXIS);

            JPanel fieldPanel = PanelFactory.createInputPanel(titles, fields, null);
            fieldColorButtonPanel.add(fieldPanel);
            fieldPanel.setAlignmentY(1f);
            fieldColorButtonPanel.add(this.m_ColorButton);
            this.m_ColorButton.setAlignmentY(1f);

            JPanel yPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            yPanel.add(fieldColorButtonPanel);
            yPanel.setAlignmentY(0f);

            JPanel buttonPanel = createButtonPanel(false);

            JPanel basePanel = PanelFactory
                    .createEmptyPanel(BoxLayout.X_AXIS);
            basePanel.add(yPanel);
            basePanel.add(buttonPanel);

            return basePanel;
        }

        /**
         * Sleeve layout: the product line field appears as the surgery kit row, and the field row
         * is built through setupSleeveFieldsInsideColorButtonPanel so setRealisticSleeveValues can
         * rebuild it with other titles.
         */
        public JPanel createRealisticSleevePanel() {

            int cols = 15;
            this.m_ManufacturerField = new JTextField(cols + 1);
            this.m_ProductLineField = new JTextField(cols + 1);
            this.m_ModelField = new JTextField(cols + 1);

            this.m_HeightField = new RxTextField(cols);
            this.m_OuterDiamField = new RxTextField(cols);
            this.m_InnerDiamField = new RxTextField(cols);
            this.m_DrillKeyField = new RxTextField(cols);
            this.m_ImplantOffsetField = new RxTextField(cols);
            this.m_DrillDepthField = new RxTextField(cols);

            this.m_CommentField = new JTextField(cols + 1);
            this.m_CommentField.addKeyListener(m_KeyAdapter);
            this.m_CommentField.addMouseListener(m_MouseAdapter);

            this.m_ColorField = new RxTextField(cols);
            m_ColorField.setEditable(false);

            // toggle button
            ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
            ImageIcon selectedIcon = ResImg
                    .loadIcon("i_choose_color_s.png");

            this.m_ColorButton = new JToggleButton();
            this.m_ColorButton.setIcon(icon);
            this.m_ColorButton.setSelectedIcon(selectedIcon);
            this.m_ColorButton.setPressedIcon(selectedIcon);
            this.m_ColorButton.setRolloverIcon(selectedIcon);
            this.m_ColorButton.setRolloverSelectedIcon(selectedIcon);

            Image image = icon.getImage();
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            this.m_ColorButton.setMinimumSize(new Dimension(w, h));
            this.m_ColorButton.setPreferredSize(new Dimension(w, h));
            this.m_ColorButton.setMaximumSize(new Dimension(w, h));
            this.m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
            this.m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
            this.m_ColorButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Sleeve colors are routed with SLEEVE_ACTION to the single sleeve panel.
                    m_Operation = Operation.SLEEVE_ACTION;
                    JToggleButton button = (JToggleButton) e.getSource();
                    if (m_ColorDlg == null) {
                        m_ColorDlg = new ColorChooserDlg(m_DialogOwner,
                                ImplantPropertiesDlg.this, m_ColorButton);
                    }
                    m_ColorDlg.setVisible(true);
                }
            });

            String[] titles = new String[] { ResImg.L_MANUFACTURER,
                    ResImg.L_GUIDED_SURGERY_KIT, ResImg.L_MODEL, "",
                    ResBase.L_HEIGHT, ResImg.L_OUTER_DIAMETER,
                    ResImg.L_INNER_DIAMETER, ResImg.L_DRILL_KEY_HEIGHT,
                    ResImg.L_DISTANCE_TO_IMPLANT,
                    ResImg.L_TOTAL_DRILL_LENGTH,
                    ResBase.L_COMMENT, ResImg.L_COLOR };

            JComponent[] fields = new JComponent[] { this.m_ManufacturerField,
                    this.m_ProductLineField, this.m_ModelField,
                    new JLabel(), this.m_HeightField, this.m_OuterDiamField,
                    this.m_InnerDiamField, this.m_DrillKeyField,
                    this.m_ImplantOffsetField, this.m_DrillDepthField,
                    this.m_CommentField, this.m_ColorField };

            // initial layout
            setupSleeveFieldsInsideColorButtonPanel(titles, fields);

            // Wraps the shared row, which later rebuilds refill in place.
            JPanel yPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            yPanel.add(m_sleeveFieldColorButtonPanel);
            yPanel.setAlignmentY(0f);

            JPanel buttonPanel = createButtonPanel(false);

            JPanel basePanel = PanelFactory
                    .createEmptyPanel(BoxLayout.X_AXIS);
            basePanel.add(yPanel);
            basePanel.add(buttonPanel);

            return basePanel;
        }

        /**
         * Rebuilds the sleeve row in place: the first call creates the container, later calls
         * empty it, and both add a new titled field panel and re-add the color button. Reusing the
         * container keeps it inside the yPanel that createRealisticSleevePanel built once.
         */
        private void setupSleeveFieldsInsideColorButtonPanel(String[] titles,
                JComponent[] fields) {
            for (JComponent c : fields) {
                if (c instanceof JTextField) {
                    ((JTextField) c).setEditable(false);
                }
            }

            this.m_CommentField.setEditable(true);
            if (m_sleeveFieldColorButtonPanel == null) {
                m_sleeveFieldColorButtonPanel = PanelFactory
                        .createEmptyPanel(BoxLayout.X_AXIS);
            } else {
                m_sleeveFieldColorButtonPanel.removeAll();
            }
            JPanel fieldPanel = PanelFactory.createInputPanel(titles, fields, null);
            PanelFactory.setDockedLookAndFeelToChildren(fieldPanel);
            m_sleeveFieldColorButtonPanel.add(fieldPanel);
            fieldPanel.setAlignmentY(1f);
            m_sleeveFieldColorButtonPanel.add(this.m_ColorButton);
            this.m_ColorButton.setAlignmentY(1f);
        }

        /**
         * Reads cylinder length and diameter. Text is normalised by turning commas into dots and
         * dropping "mm": "4,50 mm" becomes "4.50" and parses to 4.5. Length must lie in (0, 30]
         * and diameter in (0, 15]; out-of-range values raise NumberFormatException so they share
         * the parse error box. Empty fields or any failure show a message and return null.
         */
        public Implant getCylinderImplantInputValues() {
            Implant implant = null;
            String current = null;
            try {

                String comment = this.m_CommentField.getText().trim();
                String len = this.m_LengthField.getText().trim();
                String diam = this.m_DiameterField.getText().trim();

                // Both fields must be non-empty even when they are read-only.
                if (!len.equals("") && !diam.equals("")) {

                    Implant currentImp = m_CurrentImplant.getImplant();
                    implant = new Implant(currentImp);
                    // current keeps the text being parsed so the error box can quote it: a length
                    // of "35" parses, fails the range check, and the box quotes 35.
                    current = len.replace(",", ".");
                    current = current.replace("mm", "").trim();
                    double length = Double.parseDouble(current);

                    // Parsing happens regardless of editability; only the range check and the
                    // assignment depend on it.
                    if (this.m_LengthField.isEditable()) {
                        if (length <= 0.0 || length > 30) {
                            throw new NumberFormatException();
                        }
                        implant.setImplantLength(length);
                    }

                    current = diam.replace(",", ".");
                    current = current.replace("mm", "").trim();
                    double dispDiam = Double.parseDouble(current);

                    if (this.m_DiameterField.isEditable()) {
                        if (dispDiam <= 0.0 || dispDiam > 15) {
                            throw new NumberFormatException();
                        }
                        // One diameter is written as occlusal, apical and display diameter, giving
                        // a straight cylinder.
                        implant.setOcclusalDiam(dispDiam);
                        implant.setApicalDiam(dispDiam);
                        implant.setDisplayDiam(dispDiam);
                    }

                    // Name and color come from the comment field and swatch, as in the other
                    // getters.
                    implant.setName(comment);
                    implant.setColor(this.m_ColorField.getBackground().getRGB());

                } else {
                    JOptionPane.showMessageDialog(m_DialogOwner,
                            ResImg.MSG_VALUES_MISSING,
                            ResImg.MSG_INPUT_ERROR,
                            JOptionPane.ERROR_MESSAGE);
                }

            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(m_DialogOwner,
                        ResImg.MSG_INVALID_INPUT + ": " + current + "!",
                        ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
            }

            return implant;
        }

        /**
         * Right-hand column of optional buttons. The implant parameter is captured by the match
         * action and decides whether the library opens on its abutment tab. The abutment editor
         * button appears only outside viewer mode, when this panel asked for it, and when an
         * abutment dialog was supplied.
         */
        private JPanel createButtonPanel(boolean implant) {

            JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

            if (this.m_ShowImplantLibrary) {
                Action action = new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onMatch(implant);
                    }
                };
                this.m_ButtonMatch = new JToggleButton(action);
                this.m_ButtonMatch.setText(ResImg.L_LIBRARY);

                // The cast relies on ButtonFactory returning a JToggleButton for these arguments.
                this.m_ButtonMatch = (JToggleButton) ButtonFactory.createButton(
                        action,
                        ResImg.loadIcon("i_implant_library.png"),
                        ResImg.loadIcon("i_implant_library_s.png"),
                        ResImg.loadIcon("i_implant_library_s.png"),
                        ResImg.MSG_MATCH_IMPLANT_TYPE_FROM_LIB, true,
                        "ResImg.MSG_MATCH_IMPLANT_TYPE_FROM_LIB");
                buttonPanel.add(this.m_ButtonMatch);
                buttonPanel.setAlignmentY(0f);
            }
            if (!m_IsViewer && this.m_ShowAbutmentEditor && ImplantPropertiesDlg.this.m_AbutmentDlg != null) {
                Action action = new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onAbutmentDlg();
                    }
                };
                this.m_AbutmentEditButton = (JToggleButton) ButtonFactory
                        .createButton(action, ResImg.loadIcon("i_abutment.png"),
                                ResImg.loadIcon("i_abutment_s.png"),
                                ResImg.loadIcon("i_abutment_s.png"),
                                ResImg.L_ABUTMENT_EDITOR, true,
                                "ResImg.L_ABUTMENT_EDITOR");
                buttonPanel.add(this.m_AbutmentEditButton);
            }

            return buttonPanel;
        }

        /**
         * Shows the library dialog under a wait cursor, with the match button handed over as its
         * source; abutment layouts also open the library's abutment tab. Once those calls return,
         * updateValues sends the current values and the saved cursor is restored.
         */
        private void onMatch(boolean implant) {
            Cursor savedCursor = ImplantPropertiesDlg.this.getCursor();
            ImplantPropertiesDlg.this.setCursor(Cursor
                    .getPredefinedCursor(Cursor.WAIT_CURSOR));
            ImplantPropertiesDlg.this.m_ImplantLibDlg
                    .setSource(this.m_ButtonMatch);
            ImplantPropertiesDlg.this.m_ImplantLibDlg.setVisible(true);
            if (!implant) {
                ImplantPropertiesDlg.this.m_ImplantLibDlg.openAbutmentTab();
            }
            ImplantPropertiesDlg.this.updateValues();
            ImplantPropertiesDlg.this.setCursor(savedCursor);
        }

        private void onAbutmentDlg() {
            // Runs on a later turn of the event queue. With an implant selected in the abutment
            // dialog, it gets the controller's abutment voxel source when that object's class is
            // exactly AbutmentData (subclasses do not match); another source type resets it with
            // true and no source with false. The dialog then shows or hides to match this button;
            // without a selected implant the button is deselected.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if (m_AbutmentDlg.isImplantSelected()) {
                        IVoxelSource voxSource = m_Controller
                                .getAbutmentVoxelSource();
                        IVoxelSource currentAbutmentData = null;
                        if (voxSource != null) {
                            currentAbutmentData = voxSource;
                        }
                        if (currentAbutmentData != null) {
                            if (currentAbutmentData.getClass() == AbutmentData.class) {
                                m_AbutmentDlg
                                        .setAbutmentData((AbutmentData) currentAbutmentData);
                            } else {
                                m_AbutmentDlg.resetAbutment(true);
                            }
                        } else {
                            m_AbutmentDlg.resetAbutment(false);
                        }

                        m_AbutmentDlg
                                .setSource(PropertiesPanel.this.m_AbutmentEditButton);
                        m_AbutmentDlg
                                .setDlgVisible(PropertiesPanel.this.m_AbutmentEditButton
                                        .isSelected());
                    } else {
                        PropertiesPanel.this.m_AbutmentEditButton
                                .setSelected(false);
                    }
                }
            });
        }

        /**
         * Needs m_CurrentAbutment set, which updateValues checks; copies it and overrides name and
         * color.
         */
        public Abutment getAbutmentInputValues() {
            String comment = this.m_CommentField.getText().trim();
            int rgb = this.m_ColorField.getBackground().getRGB();

            Abutment abutment = new Abutment(m_CurrentAbutment);

            abutment.setName(comment);
            abutment.setColor(rgb);

            return abutment;
        }

        /**
         * Copies the current Implant and changes only name and color; used for the catalog, pin,
         * older catalog and crown layouts.
         */
        public Implant getImplantInputValues() {
            String comment = this.m_CommentField.getText().trim();
            int rgb = this.m_ColorField.getBackground().getRGB();

            Implant implant = new Implant(m_CurrentImplant.getImplant());

            implant.setName(comment);
            implant.setColor(rgb);

            return implant;
        }

        /**
         * Copies the overlay's SurfaceOverlay; the comment goes into its comment text rather than
         * a name.
         */
        public SurfaceOverlay getSurfaceOverlayInputValues() {
            String comment = this.m_CommentField.getText().trim();
            int rgb = this.m_ColorField.getBackground().getRGB();

            SurfaceOverlay overlay = new SurfaceOverlay(
                    m_CurrentSurfaceOverlay.getSurfaceOverlay());

            overlay.setCommentText(comment);
            overlay.setColor(rgb);

            return overlay;
        }

        /**
         * Builds a fresh CSleeve from the current one via setData, then sets comment and color and
         * copies the attributes across explicitly.
         */
        public CSleeve getSleeveInputValues() {
            String comment = this.m_CommentField.getText().trim();
            int rgb = this.m_ColorField.getBackground().getRGB();

            CSleeve sleeve = new CSleeve();
            sleeve.setData(m_CurrentSleeve);

            sleeve.setCommentText(comment);
            sleeve.setColor(rgb);

            sleeve.setAttributes(m_CurrentSleeve.getAttributes());

            return sleeve;
        }

        /**
         * Negative numbers show "N/A", and the drill tip also shows "N/A" at 0: a catalog diameter
         * of 3.5 shows "3.50 mm", one of -1 shows "N/A".
         */
        public void setRealisticFixationPinValues(Implant currentImplant) {
            this.m_ManufacturerField.setText(currentImplant
                    .getManufacturer());
            this.m_ProductLineField.setText(currentImplant.getProductLine());
            this.m_ModelField.setText(currentImplant.getModel());

            this.m_ManufacturerField.setToolTipText(currentImplant
                    .getManufacturer());
            this.m_ProductLineField.setToolTipText(currentImplant
                    .getProductLine());
            this.m_ModelField.setToolTipText(currentImplant.getModel());

            double value = currentImplant.getCatalogDiam();
            if (value < 0) {
                this.m_CatalogDiamField.setText("N/A");
            } else {
                this.m_CatalogDiamField.setText(this.m_TwoDigitFormatMillim
                        .format(value));
            }

            value = currentImplant.getCatalogLength();
            if (value < 0) {
                this.m_CatalogLenField.setText("N/A");
            } else {
                this.m_CatalogLenField
                        .setText(m_TwoDigitFormatMillim.format(value));
            }

            // Platform diameter is a text value, shown as stored or as "N/A" when null.
            if (currentImplant.getPlatformDiam() == null) {
                this.m_PlatformDiamField.setText("N/A");
            } else {
                this.m_PlatformDiamField.setText(currentImplant
                        .getPlatformDiam());
            }

            value = currentImplant.getTotalLength();
            if (value < 0) {
                this.m_TotalLenField.setText("N/A");
            } else {
                this.m_TotalLenField.setText(m_TwoDigitFormatMillim
                        .format(value));
            }

            value = currentImplant.getCollarLength();
            if (value < 0) {
                this.m_CollarHeightField.setText("N/A");
            } else {
                this.m_CollarHeightField.setText(m_TwoDigitFormatMillim
                        .format(value));
            }

            value = currentImplant.getDrillTipLength();
            if (value < 0 || value == 0) {
                this.m_DrillTipLengthField.setText("N/A");
            } else {
                this.m_DrillTipLengthField.setText(m_TwoDigitFormatMillim
                        .format(value));
            }

            this.m_CommentField.setText(currentImplant.getName());

            // new Color(int) takes the low 24 bits as RGB with full alpha; setOpaque(true) makes
            // sure the background is painted, and the getters read this background back as the
            // color.
            this.m_ColorField.setBackground(new java.awt.Color(currentImplant
                    .getColor()));
            this.m_ColorField.setOpaque(true);
        }

        /**
         * Catalog implant setter: the same "N/A" rules as the pin setter, plus tooth number,
         * apical, occlusal, intra-osseous and extension angle rows.
         */
        public void setRealisticImplantValues(Implant currentImplant) {

            // The tooth number is rendered by ToothMask in the numbering system read from
            // settings, with 0 as the fallback argument.
            ToothMask toothMask = new ToothMask(currentImplant.getToothNumber());
            this.m_ToothNumberField.setText(toothMask.makeQuadString(
                    RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0)));

            this.m_ManufacturerField.setText(currentImplant
                    .getManufacturer());
            this.m_ProductLineField.setText(currentImplant.getProductLine());
            this.m_ModelField.setText(currentImplant.getModel());

            this.m_ManufacturerField.setToolTipText(currentImplant
                    .getManufacturer());
            this.m_ProductLineField.setToolTipText(currentImplant
                    .getProductLine());
            this.m_ModelField.setToolTipText(currentImplant.getModel());

            double value = currentImplant.getCatalogDiam();
            if (value < 0) {
                this.m_CatalogDiamField.setText("N/A");
            } else {
                this.m_CatalogDiamField.setText(this.m_TwoDigitFormatMillim
                        .format(value));
            }

            value = currentImplant.getCatalogLength();
            if (value < 0) {
                this.m_CatalogLenField.setText("N/A");
            } else {
                this.m_CatalogLenField
                        .setText(m_TwoDigitFormatMillim.format(value));
            }

            if (currentImplant.getPlatformDiam() == null) {
                this.m_PlatformDiamField.setText("N/A");
            } else {
                this.m_PlatformDiamField.setText(currentImplant
                        .getPlatformDiam());
            }

            value = currentImplant.getApicalDiam();
            if (value < 0) {
                this.m_ApicalDiamField.setText("N/A");
            } else {
                this.m_ApicalDiamField.setText(m_TwoDigitFormatMillim
                        .format(value));
            }

            value = currentImplant.getOcclusalDiam();
            if (value < 0) {
                this.m_OcclusalDiamField.setText("N/A");
            } else {
                this.m_OcclusalDiamField.setText(m_TwoDigitFormatMillim
                        .format(value));
            }

            value = currentImplant.getTotalLength();
            if (value < 0) {
                this.m_TotalLenField.setText("N/A");
            } else {
                this.m_TotalLenField.setText(m_TwoDigitFormatMillim
                        .format(value));
            }

            value = currentImplant.getCollarLength();
            if (value < 0) {
                this.m_CollarHeightField.setText("N/A");
            } else {
                this.m_CollarHeightField.setText(m_TwoDigitFormatMillim
                        .format(value));
            }

            value = currentImplant.getIntraOssLength();
            if (value < 0) {
                this.m_IntraOssLenField.setText("N/A");
            } else {
                this.m_IntraOssLenField.setText(m_TwoDigitFormatMillim
                        .format(value));
            }

            value = currentImplant.getIntraOssDiam();
            if (value < 0) {
                this.m_IntraOssDiamField.setText("N/A");
            } else {
                this.m_IntraOssDiamField.setText(m_TwoDigitFormatMillim
                        .format(value));
            }

            // A drill tip of 0 counts as absent, like a negative value.
            value = currentImplant.getDrillTipLength();
            if (value < 0 || value == 0) {
                this.m_DrillTipLengthField.setText("N/A");
            } else {
                this.m_DrillTipLengthField.setText(m_TwoDigitFormatMillim
                        .format(value));
            }

            // The angle uses the unit-less format.
            value = currentImplant.getExtensionAngle();
            if (value < 0) {
                this.m_ExtensionAngleField.setText("N/A");
            } else {
                this.m_ExtensionAngleField.setText(this.m_TwoDigitFormat
                        .format(value));
            }

            this.m_CommentField.setText(currentImplant.getName());

            this.m_ColorField.setBackground(new java.awt.Color(currentImplant
                    .getColor()));
            this.m_ColorField.setOpaque(true);
        }

        /**
         * Fills the simple layout: manufacturer and product line only when requested, the tooth
         * number only when the layout created its field, and length and diameter always, formatted
         * in millimetres.
         */
        private void setSimpleValues(Implant currentImplant,
                boolean setModelSourceValues, int implantType) {
            if (setModelSourceValues) {
                this.m_ManufacturerField.setText(currentImplant
                        .getManufacturer());
                this.m_ProductLineField.setText(currentImplant
                        .getProductLine());

                this.m_ManufacturerField.setToolTipText(currentImplant
                        .getManufacturer());
                this.m_ProductLineField.setToolTipText(currentImplant
                        .getProductLine());
            }
            String model = null;
            // Model text depends on the kind: cylinders show a generic label, crowns and segmented
            // teeth show the model converted by ToothMask when the tooth numbering setting is 1,
            // and other kinds show the model unchanged.
            if (implantType == CYLINDER_IMPLANT) {
                model = ResImg.L_GENERIC_IMPLANT;

            } else if (implantType == CROWN || implantType == SEGMENTED_TOOTH) {
                model = currentImplant.getModel();
                int toothSystem = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
                if (toothSystem == 1) {
                    model = ToothMask.convertPermanentToothLabel(model, 0);
                }
            } else {
                model = currentImplant.getModel();
            }
            if (m_ToothNumberField != null) {
                ToothMask toothMask = new ToothMask(currentImplant.getToothNumber());
                this.m_ToothNumberField.setText(toothMask.makeQuadString(
                    RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0)));
            }
            this.m_ModelField.setText(model);
            this.m_CommentField.setText(currentImplant.getName());

            this.m_ColorField.setBackground(new java.awt.Color(currentImplant
                    .getColor()));
            this.m_ColorField.setOpaque(true);
            this.m_LengthField
                    .setText(this.m_TwoDigitFormatMillim.format(currentImplant
                            .getImplantLength()));
            this.m_DiameterField
                    .setText(this.m_TwoDigitFormatMillim.format(currentImplant
                            .getDisplayDiam()));
        }

        /**
         * Overlay setter: length and diameter come from the caller, as CSurfaceOverlay values, not
         * from the SurfaceOverlay passed in. Segmented teeth convert the model label when the
         * tooth numbering setting is 1; every other kind ends up with the model as stored.
         */
        private void setSurfaceOverlayValues(SurfaceOverlay currentImplant,
                int implantType, double length, double diam) {
            String model = null;
            if (implantType == CYLINDER_IMPLANT) {
                model = ResImg.L_GENERIC_IMPLANT;

            }
            if (implantType == SEGMENTED_TOOTH)
            {
                model = currentImplant.getModel();
                int toothSystem = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
                if (toothSystem == 1) {
                    model = ToothMask.convertPermanentToothLabel(model, 0);
                }
            }
            else
            {
                model = currentImplant.getModel();
            }

            this.m_ModelField.setText(model);
            // The overlay's comment text fills the comment field, matching what
            // getSurfaceOverlayInputValues writes back.
            this.m_CommentField.setText(currentImplant.getCommentText());

            this.m_ColorField.setBackground(new java.awt.Color(currentImplant
                    .getColor()));
            this.m_ColorField.setOpaque(true);
            this.m_LengthField.setText(this.m_TwoDigitFormatMillim
                    .format(length));
            this.m_DiameterField
                    .setText(this.m_TwoDigitFormatMillim.format(diam));
        }

        /**
         * Reads the outer dialog's current abutment directly, so it relies on setValues calling it
         * only while m_CurrentAbutment is set and has a manufacturer.
         */
        private void setRealisticAbutmentValues() {
            this.m_ManufacturerField
                    .setText(ImplantPropertiesDlg.this.m_CurrentAbutment
                            .getManufacturer());
            this.m_ProductLineField
                    .setText(ImplantPropertiesDlg.this.m_CurrentAbutment
                            .getProductLine());
            this.m_ModelField
                    .setText(ImplantPropertiesDlg.this.m_CurrentAbutment
                            .getModel());
            this.m_PlatformDiamField.setText(this.m_TwoDigitFormatMillim
                    .format(ImplantPropertiesDlg.this.m_CurrentAbutment
                            .getPlatformDiam()));
            this.m_CollarHeightField.setText(this.m_TwoDigitFormatMillim
                    .format(ImplantPropertiesDlg.this.m_CurrentAbutment
                            .getCollarLength()));
            this.m_ExtensionHeightField
                    .setText(this.m_TwoDigitFormatMillim
                            .format(ImplantPropertiesDlg.this.m_CurrentAbutment
                                    .getExtensionHeight()));
            this.m_ExtensionAngleField
                    .setText(this.m_TwoDigitFormat
                            .format(ImplantPropertiesDlg.this.m_CurrentAbutment
                                    .getExtensionAngle()));
            this.m_CommentField
                    .setText(ImplantPropertiesDlg.this.m_CurrentAbutment
                            .getName());

            this.m_ColorField
                    .setBackground(new java.awt.Color(
                            ImplantPropertiesDlg.this.m_CurrentAbutment
                                    .getColor()));
            this.m_ColorField.setOpaque(true);
        }

        private void setGeneratedAbutmentValues() {

            // Generated abutments carry no catalog model, so the model row shows a fixed message.
            this.m_ModelField.setText(ResImg.MSG_MODEL_UNDEFINED);
            this.m_PlatformDiamField.setText(this.m_TwoDigitFormatMillim
                    .format(ImplantPropertiesDlg.this.m_CurrentAbutment
                            .getPlatformDiam()));
            this.m_CollarHeightField.setText(this.m_TwoDigitFormatMillim
                    .format(ImplantPropertiesDlg.this.m_CurrentAbutment
                            .getCollarLength()));
            this.m_ExtensionHeightField
                    .setText(this.m_TwoDigitFormatMillim
                            .format(ImplantPropertiesDlg.this.m_CurrentAbutment
                                    .getExtensionHeight()));
            this.m_ExtensionLenghtField
                    .setText(this.m_TwoDigitFormatMillim
                            .format(ImplantPropertiesDlg.this.m_CurrentAbutment
                                    .getExtensionLength()));
            this.m_ExtensionAngleField
                    .setText(this.m_TwoDigitFormat
                            .format(ImplantPropertiesDlg.this.m_CurrentAbutment
                                    .getExtensionAngle()));
            this.m_CommentField
                    .setText(ImplantPropertiesDlg.this.m_CurrentAbutment
                            .getName());

            this.m_ColorField
                    .setBackground(new java.awt.Color(
                            ImplantPropertiesDlg.this.m_CurrentAbutment
                                    .getColor()));
            this.m_ColorField.setOpaque(true);
        }

        /**
         * Rebuilds the sleeve row first, labelling the offset row as distance to pin or to implant
         * depending on the current implant, then fills the fields.
         */
        private void setRealisticSleeveValues() {

            JComponent[] fields = new JComponent[] { this.m_ManufacturerField,
                    this.m_ProductLineField, this.m_ModelField,
                    new JLabel(), this.m_HeightField, this.m_OuterDiamField,
                    this.m_InnerDiamField, this.m_DrillKeyField,
                    this.m_ImplantOffsetField, this.m_DrillDepthField,
                    this.m_CommentField, this.m_ColorField };

            // Only the offset row title differs between the two title arrays.
            if (ImplantPropertiesDlg.this.m_CurrentImplant != null && ImplantPropertiesDlg.this.m_CurrentImplant.isFixationPin())
            {
                String[] titles = new String[] { ResImg.L_MANUFACTURER,
                        ResImg.L_GUIDED_SURGERY_KIT, ResImg.L_MODEL, "",
                        ResBase.L_HEIGHT, ResImg.L_OUTER_DIAMETER,
                        ResImg.L_INNER_DIAMETER, ResImg.L_DRILL_KEY_HEIGHT,
                        ResImg.L_DISTANCE_TO_PIN,
                        ResImg.L_TOTAL_DRILL_LENGTH,
                        ResBase.L_COMMENT, ResImg.L_COLOR };
                setupSleeveFieldsInsideColorButtonPanel(titles, fields);
            }
            else
            {
                String[] titles = new String[] { ResImg.L_MANUFACTURER,
                        ResImg.L_GUIDED_SURGERY_KIT, ResImg.L_MODEL, "",
                        ResBase.L_HEIGHT, ResImg.L_OUTER_DIAMETER,
                        ResImg.L_INNER_DIAMETER, ResImg.L_DRILL_KEY_HEIGHT,
                        ResImg.L_DISTANCE_TO_IMPLANT,
                        ResImg.L_TOTAL_DRILL_LENGTH,
                        ResBase.L_COMMENT, ResImg.L_COLOR };
                setupSleeveFieldsInsideColorButtonPanel(titles, fields);
            }

            this.m_ManufacturerField
                    .setText(ImplantPropertiesDlg.this.m_CurrentSleeve
                            .getManufacturer());
            this.m_ProductLineField
                    .setText(ImplantPropertiesDlg.this.m_CurrentSleeve
                            .getProductLine());
            this.m_ModelField
                    .setText(ImplantPropertiesDlg.this.m_CurrentSleeve
                            .getModel());

            this.m_HeightField.setText(this.m_TwoDigitFormatMillim
                    .format(ImplantPropertiesDlg.this.m_CurrentSleeve
                            .getTotalHeight()));

            this.m_OuterDiamField.setText(this.m_TwoDigitFormatMillim
                    .format(ImplantPropertiesDlg.this.m_CurrentSleeve
                            .getOuterDiam()));

            this.m_InnerDiamField.setText(this.m_TwoDigitFormatMillim
                    .format(ImplantPropertiesDlg.this.m_CurrentSleeve
                            .getInnerDiam()));

            double drillKey = ImplantPropertiesDlg.this.m_CurrentSleeve
                    .getDrillKeyHeight();
            // Drill key height is shown only when positive; otherwise "N / A" is written.
            if (drillKey > 0) {
                this.m_DrillKeyField.setText(this.m_TwoDigitFormatMillim
                        .format(drillKey));
            } else {
                this.m_DrillKeyField.setText("N / A");
            }

            this.m_ImplantOffsetField
                    .setText(this.m_TwoDigitFormatMillim
                            .format(ImplantPropertiesDlg.this.m_CurrentSleeve
                                    .getImplantOffset()));

            // Total drill length adds sleeve offset, sleeve height, the implant's catalog length,
            // the drill key height and, when an Implant exists, its drill tip: 9 + 5 + 10 + 0 +
            // 0.5 gives "24.50 mm". It dereferences m_CurrentImplant, so it relies on setValues
            // calling it only inside the implant branch.
            double drillDepth = ImplantPropertiesDlg.this.m_CurrentSleeve
                    .getImplantOffset()
                    + ImplantPropertiesDlg.this.m_CurrentSleeve
                            .getTotalHeight()
                    + ImplantPropertiesDlg.this.m_CurrentImplant
                            .getCatalogLength() + drillKey;

            if (ImplantPropertiesDlg.this.m_CurrentImplant.getImplant() != null) {
                drillDepth += ImplantPropertiesDlg.this.m_CurrentImplant
                        .getImplant().getDrillTipLength();
            }
            this.m_DrillDepthField.setText(this.m_TwoDigitFormatMillim
                    .format(drillDepth));

            this.m_CommentField
                    .setText(ImplantPropertiesDlg.this.m_CurrentSleeve
                            .getCommentText());

            this.m_ColorField.setBackground(new java.awt.Color(
                    ImplantPropertiesDlg.this.m_CurrentSleeve.getColor()));
            this.m_ColorField.setOpaque(true);
        }

        /**
         * Only repaints the swatch; the caller then runs updateValues to send the color.
         */
        public void setColor(Color color) {
            this.m_ColorField.setBackground(color);
        }

        /**
         * Releases this panel's color toggle when the dialog closes.
         */
        public void onClose() {
            this.m_ColorButton.setSelected(false);
        }

        /**
         * When this panel's color toggle is selected, concludes and disposes the shared color
         * dialog and releases the toggle; otherwise it does nothing.
         */
        public void concludeColorAction() {
            if (this.m_ColorButton.isSelected()) {
                m_ColorDlg.conclude();
                m_ColorDlg.dispose();
                this.m_ColorButton.setSelected(false);
            }
        }
    }

    /**
     * Movement from the rotation panel is applied by the controller around the overlay's center.
     */
    @Override
    public void setMatrix(Matrix4d matrix) {
        m_Controller.moveSurfaceOverlayAroundCenter(matrix);
    }

    /**
     * Called by the reset button; asks the controller to drop the overlay's movement.
     */
    @Override
    public void clearMatrix() {
        m_Controller.removeMovementMatrix();
    }

    /**
     * Commits a comment on Enter release. The source field's text is compared with the stored
     * comment of every current object, not only the one its layout shows, and each mismatch calls
     * updateValues, which resends the whole state; one Enter can therefore trigger several sends.
     */
    private class TextFieldKeyAction extends KeyAdapter {
        @Override
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                if (m_CurrentImplant != null) {
                    String oldComment = m_CurrentImplant.getImplant()
                            .getName();
                    JTextField field = (JTextField) e.getSource();
                    String newComment = field.getText();
                    if (!oldComment.equals(newComment)) {
                        updateValues();
                    }
                }

                if (m_CurrentAbutment != null) {
                    String oldComment = m_CurrentAbutment.getName();
                    JTextField field = (JTextField) e.getSource();
                    String newComment = field.getText();
                    if (!oldComment.equals(newComment)) {
                        updateValues();
                    }
                }

                if (m_CurrentSleeve != null) {
                    String oldComment = m_CurrentSleeve.getCommentText();
                    // A sleeve without a comment counts as empty, so an empty field does not
                    // trigger a send.
                    if (oldComment == null) {
                        oldComment = "";
                    }
                    JTextField field = (JTextField) e.getSource();
                    String newComment = field.getText();
                    if (!oldComment.equals(newComment)) {
                        updateValues();
                    }
                }

                if (m_CurrentSurfaceOverlay != null) {
                    String oldComment = m_CurrentSurfaceOverlay
                            .getSurfaceOverlay().getCommentText();
                    JTextField field = (JTextField) e.getSource();
                    String newComment = field.getText();
                    if (!oldComment.equals(newComment)) {
                        updateValues();
                    }
                }
            }
        }
    }

    /**
     * Commits a comment when the pointer leaves the field, using the same comparisons as the Enter
     * handler, so typing and then moving away saves without pressing Enter.
     */
    private class TextFieldMouseAction extends MouseAdapter {
        @Override
        public void mouseExited(MouseEvent mouseEvent) {
            if (m_CurrentImplant != null) {
                String oldComment = m_CurrentImplant.getImplant()
                        .getName();
                JTextField field = (JTextField) mouseEvent.getSource();
                String newComment = field.getText();
                if (!oldComment.equals(newComment)) {
                    updateValues();
                }
            }

            if (m_CurrentAbutment != null) {
                String oldComment = m_CurrentAbutment.getName();
                JTextField field = (JTextField) mouseEvent.getSource();
                String newComment = field.getText();
                if (!oldComment.equals(newComment)) {
                    updateValues();
                }
            }

            if (m_CurrentSleeve != null) {
                String oldComment = m_CurrentSleeve.getCommentText();
                // Same null-to-empty rule for the sleeve comment as in the Enter handler.
                if (oldComment == null) {
                    oldComment = "";
                }
                JTextField field = (JTextField) mouseEvent.getSource();
                String newComment = field.getText();
                if (!oldComment.equals(newComment)) {
                    updateValues();
                }
            }

            if (m_CurrentSurfaceOverlay != null) {
                String oldComment = m_CurrentSurfaceOverlay.getSurfaceOverlay()
                        .getCommentText();
                JTextField field = (JTextField) mouseEvent.getSource();
                String newComment = field.getText();
                if (!oldComment.equals(newComment)) {
                    updateValues();
                }
            }
        }
    }

    /**
     * Debug helper: logs each tab panel's index, rebuilds the tabs and logs again. The rebuild
     * runs removeAll; adds Rotation and Sleeve [Rotation, Sleeve]; replaces index 1 with Abutment
     * [Rotation, Abutment]; adds Implant [Rotation, Abutment, Implant]; removes Abutment
     * [Rotation, Implant]; the second remove finds nothing. The final log shows Rotation 0,
     * Implant 1, Abutment and Sleeve -1 and 2 tabs, and the dialog keeps that tab set.
     */
    public void printContent() {
        RxLogWriter.LOG
                .debug("Index of m_ImplantPanel :"
                        + this.m_TabbedPanel
                                .indexOfComponent(this.m_ImplantTabPanel));
        RxLogWriter.LOG
                .debug("Index of m_AbutmentPanel :"
                        + this.m_TabbedPanel
                                .indexOfComponent(this.m_AbutmentTabPanel));
        RxLogWriter.LOG
                .debug("Index of m_SleevePanel :"
                        + this.m_TabbedPanel
                                .indexOfComponent(this.m_SleeveTabPanel));
        RxLogWriter.LOG.debug("Index of m_RotationPanel :"
                + this.m_TabbedPanel.indexOfComponent(this.m_RotationTabPanel));

        this.m_TabbedPanel.removeAll();

        this.m_TabbedPanel.addTab(ResImg.L_ROTATION_TAB_TITLE,
                this.m_RotationTabPanel);
        this.m_TabbedPanel.addTab(ResImg.L_SLEEVE_TAB_TITLE,
                this.m_SleeveTabPanel);

        this.m_TabbedPanel.setComponentAt(1, this.m_AbutmentTabPanel);
        this.m_TabbedPanel.setTitleAt(1, ResImg.L_ABUTMENT);

        this.m_TabbedPanel
                .addTab(ResImg.L_IMPLANT, this.m_ImplantTabPanel);
        this.m_TabbedPanel.remove(this.m_AbutmentTabPanel);
        this.m_TabbedPanel.remove(this.m_AbutmentTabPanel);

        RxLogWriter.LOG
                .debug("\nIndex of m_ImplantPanel :"
                        + this.m_TabbedPanel
                                .indexOfComponent(this.m_ImplantTabPanel));
        RxLogWriter.LOG
                .debug("Index of m_AbutmentPanel :"
                        + this.m_TabbedPanel
                                .indexOfComponent(this.m_AbutmentTabPanel));
        RxLogWriter.LOG
                .debug("Index of m_SleevePanel :"
                        + this.m_TabbedPanel
                                .indexOfComponent(this.m_SleeveTabPanel));
        RxLogWriter.LOG.debug("Index of m_RotationPanel :"
                + this.m_TabbedPanel.indexOfComponent(this.m_RotationTabPanel));
        RxLogWriter.LOG.debug("\ntab cnt " + this.m_TabbedPanel.getTabCount());
    }

    /**
     * Create GUI and show it. For thread safety, this method should be invoked
     * from the event-dispatching thread.
     * 
     */
    private static void createAndShowGUI() {
        // Create and set up the window.
        JFrame frame = new JFrame();
        // Closing the frame ends the process.
        frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);

        // Create and set up the content pane.
        ImplantPropertiesDlg implantLib = new ImplantPropertiesDlg(
                frame, null, null, null, true, true);
        // The dialog is built with no controller, library or abutment dialog, and only its content
        // pane is moved into the frame, so the dialog window itself is never shown.
        frame.getContentPane().add(implantLib.getContentPane());

        // Display the window.
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Standalone entry point; its arguments are not read.
     */
    public static void main(String[] args) {

        // Schedule a job for the event-dispatching thread:
        // creating and showing this application's GUI.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                createAndShowGUI();
            }
        });
    }
}
