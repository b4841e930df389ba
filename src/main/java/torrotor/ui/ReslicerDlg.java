/*
 * Runs a reslicing dialog over a 3D volume: an axial source panel on the left and a sectional
 * panel on the right that shows slices cut along a curve drawn on the source. The constructor
 * builds a SliceModelReslice and an annotation model and registers both with the shared
 * ActionController under the key "RS". It then builds the GUI, whose toggles, combo and check
 * boxes drive the controller by that key. Each setVisible call resets the view and lays down a
 * default straight curve. Saving steps the sectional slice through the data range and paints one
 * image per step, optionally adding the source view, and turns them into PNG-backed decoded images
 * with snapshot and series attributes. Those images go either to module processing on a worker
 * thread or to a DICOM storage dialog.
 */
package torrotor.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.dicom.DicomStorage3DDlg;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AnnotationModelPan;
import torrotor.panoramic.CubeDividerDlg;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.res.ResImg3D;

import vallanix.tools.LoginDialog;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import valroro.pmdicom.PMDcmTools;

import sellemex.iclient.IImagingServices;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CStudy;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.iclient.IFiles;

/**
 * Implements ActionModeChangeListener so the draw and edit toggles stay in step when the
 * controller switches those modes without a click on this dialog.
 */
public class ReslicerDlg extends RxDialog implements ActionModeChangeListener {

    /**
     * Orientation of the slicing frame; it comes from the image controller, is handed to the slice
     * model, and is rotated by the source combo.
     */
    private CubeOrientation m_SliceOrientation;
    private Img3DModule m_Img3DModule;
    protected AbstractUI m_CubeContainer;
    private Frame m_DialogOwner;
    private ImageController m_ImageController;
    private ActionController m_Controller;
    private SectionalScrollPanelReslice m_PanelSS;
    private AxialScrollPanelReslice m_PanelAS;
    private SliceModelReslice m_SliceModel;
    private JComboBox<String> m_OrientationCombo;
    private JToggleButton m_DrawButton;
    private JToggleButton m_EditButton;
    private JToggleButton m_CubeRangeButton;
    private JToggleButton m_OverlayButton;
    private JToggleButton m_RefLineLengthButton;
    /**
     * Toggle in the owner UI that opened this dialog; it is deselected whenever the dialog closes
     * through OK, Cancel or a finished save.
     */
    private JToggleButton m_Source;
    /**
     * When selected, getBufferedImages reserves one extra slot and fills it with a snapshot of the
     * axial source view after the resliced sections.
     */
    private JCheckBox m_IncludeSource;

    /**
     * Key under which this dialog's slice model, annotation model and mode listener are registered
     * with the controller; controller calls for this dialog's own state pass it.
     */
    String m_UIKey;

    private CubeDividerDlg m_CubeDividerDlg;

    private JButton m_ButtonSave;
    private JCheckBox m_ColorImageCB;

    /**
     * One row per rendered image, filled by getBufferedImages: slot 0 the panel type, slot 1 the
     * distance, slot 2 the thickness; the row is also passed to ViewSaveDlg.paintPanelImage, and
     * getDecodedImages reads slots 3 to 6, when present, as orientation strings.
     */
    Object[][] m_PanelInfo;

    public ReslicerDlg(Frame frameParent, AbstractUI container, 
        Img3DModule img3DModule, JToggleButton source, 
        ImageController imageController, ActionController actionController) 
    {
        super(frameParent, ResImg3D.L_RESLICER, false, false, true);
        m_DialogOwner = frameParent;
        m_CubeContainer = container;
        m_Img3DModule = img3DModule;
        m_ImageController = imageController;
        m_Source = source;
        m_UIKey = "RS";
        m_Transparency = 1.0f;
        // construct data structure
        m_SliceOrientation = m_ImageController.getNewCubeOrientation(0, false);
        m_SliceModel = new SliceModelReslice(imageController, m_SliceOrientation,
                m_DialogOwner, true);
        // connect model and orientation
        m_SliceOrientation.addSliceController(m_SliceModel);
        // add the model to the controller
        m_Controller = actionController;
        // The controller must hold the model under m_UIKey and be assigned before createGUI runs,
        // because createGUI registers this dialog as a mode listener on it and the panels it
        // builds take the same controller.
        m_Controller.addSliceController(m_UIKey, m_SliceModel);
        AnnotationModelPan annoCtrlPan = new AnnotationModelPan(
                m_ImageController, m_SliceModel, "RS");
        m_Controller.addAnnotationModel(m_UIKey, annoCtrlPan);
        createGUI();
        disableClose();
    }

    private void createGUI() {
        // Stacks a control row, the image row and the check box row into container; the image row
        // is pinned at 860 by 400 to hold two 400-wide panels and a 5-pixel strut.
        JPanel basePanel = PanelFactory.createEmptyPanel(0);
        JPanel container = PanelFactory.createEmptyPanel(1);
        JPanel upperPanel = PanelFactory.createEmptyPanel(0);
        upperPanel.setMinimumSize(new Dimension(860, 400));
        upperPanel.setPreferredSize(new Dimension(860, 400));
        upperPanel.setMaximumSize(new Dimension(860, 400));
        upperPanel.setSize(new Dimension(860, 400));
        // From here on, mode changes for m_UIKey are delivered to actionModeChangePerformed.
        m_Controller.addModeChangeListener(m_UIKey, this);
        // The panel under key "RCA" later supplies the source snapshot; the panel under "RCC" is
        // the one stepped through when saving, and controller calls for section width, distance
        // and slice position address it by that key.
        m_PanelAS = new AxialScrollPanelReslice(m_SliceOrientation,
                m_CubeContainer, m_ImageController, m_Controller, "RCA", this);
        
        m_PanelAS.setMinimumSize(new Dimension(400, 400));
        m_PanelAS.setPreferredSize(new Dimension(400, 400));
        m_PanelAS.setMaximumSize(new Dimension(400, 400));
        m_PanelAS.setSize(new Dimension(400, 400));
        m_PanelSS = new SectionalScrollPanelReslice(m_SliceOrientation,
                m_CubeContainer, m_ImageController, m_Controller, "RCC", this);
        upperPanel.add(m_PanelAS);
        upperPanel.add(Box.createHorizontalStrut(5));
        upperPanel.add(m_PanelSS);
        // auxiliary GUI buttons
        ImageIcon icon = ResImg.loadIcon("i_draw_pan_curve_grey.png");
        ImageIcon selectedIcon = ResImg.loadIcon("i_draw_pan_curve_grey_s.png");
        // Draw and edit toggles exclude each other: selecting one clears the other in its
        // listener, and actionModeChangePerformed does the same when the controller changes the
        // mode.
        m_DrawButton = new JToggleButton();
        m_DrawButton.setIcon(icon);
        m_DrawButton.setSelectedIcon(selectedIcon);
        m_DrawButton.setPressedIcon(selectedIcon);
        m_DrawButton.setRolloverSelectedIcon(selectedIcon);
        // Each icon toggle is pinned to the pixel size of its unselected icon, so minimum,
        // preferred and maximum sizes all match.
        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        m_DrawButton.setMinimumSize(new Dimension(w, h));
        m_DrawButton.setPreferredSize(new Dimension(w, h));
        m_DrawButton.setMaximumSize(new Dimension(w, h));
        m_DrawButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        m_DrawButton.setToolTipText(ResImg3D.L_DRAW_ARC);
        m_DrawButton.setAlignmentY(0.50f);
        m_DrawButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();
                // Leaving drawing mode: the "RCC" section width and distance are read before the
                // mode switch and written back right after it, so the values in effect while
                // drawing carry over; cube edit mode is then turned back on.
                if (!button.isSelected()) {
                    double wid = m_Controller
                            .getSectionWidth("RCC");
                    double dist = m_Controller
                            .getDistance("RCC");
                    m_Controller.setPanoramicDrawingMode(m_UIKey, false);
                    m_Controller.adjustSectionWidth(
                            "RCC", wid, false);
                    m_Controller.adjustDistance(dist, false,
                            "RCC");
                    m_Controller.setCubeEditMode(m_UIKey, true,
                            0);
                } else {
                    // freeze scroll bars
                    m_PanelSS.freezeScroll();
                    m_Controller.setPanoramicDrawingMode(m_UIKey, true);
                    m_EditButton.setSelected(false);
                }
            }
        });
        UsageTrackingTools.register(m_DrawButton,"ResImg3D.L_DRAW_ARC", "ReslicerDlg");
        icon = ResImg3D.loadIcon("i_edit_pan_curve_grey.png");
        selectedIcon = ResImg3D.loadIcon("i_edit_pan_curve_grey_s.png");
        m_EditButton = new JToggleButton();
        m_EditButton.setIcon(icon);
        m_EditButton.setSelectedIcon(selectedIcon);
        m_EditButton.setPressedIcon(selectedIcon);
        m_EditButton.setRolloverSelectedIcon(selectedIcon);
        image = icon.getImage();
        w = image.getWidth(null);
        h = image.getHeight(null);
        m_EditButton.setMinimumSize(new Dimension(w, h));
        m_EditButton.setPreferredSize(new Dimension(w, h));
        m_EditButton.setMaximumSize(new Dimension(w, h));
        m_EditButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        m_EditButton.setToolTipText(ResImg3D.L_EDIT_ARC);
        m_EditButton.setAlignmentY(0.50f);
        m_EditButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();
                // Edit mode follows the toggle state directly; turning it off restores cube edit
                // mode, turning it on clears the draw toggle.
                m_Controller.setPanoramicEditMode(m_UIKey, button
                        .isSelected());
                if (!button.isSelected()) {
                    m_Controller.setCubeEditMode(m_UIKey, true,
                            0);
                } else {
                    m_DrawButton.setSelected(false);
                }
            }
        });
        UsageTrackingTools.register(m_EditButton, "ResImg3D.L_EDIT_ARC", "ReslicerDlg");
        // Only the icon pair depends on the medical flag; the button's behavior is the same either
        // way.
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
            icon = ResImg3D.loadIcon("i_define_cube_range2.png");
            selectedIcon = ResImg3D.loadIcon("i_define_cube_range2_s.png");
        } else {
            icon = ResImg3D.loadIcon("i_define_cube_range.png");
            selectedIcon = ResImg3D.loadIcon("i_define_cube_range_s.png");
        }
        m_CubeRangeButton = new JToggleButton();
        m_CubeRangeButton.setIcon(icon);
        m_CubeRangeButton.setSelectedIcon(selectedIcon);
        m_CubeRangeButton.setPressedIcon(selectedIcon);
        m_CubeRangeButton.setRolloverSelectedIcon(selectedIcon);
        image = icon.getImage();
        w = image.getWidth(null);
        h = image.getHeight(null);
        m_CubeRangeButton.setMinimumSize(new Dimension(w, h));
        m_CubeRangeButton.setPreferredSize(new Dimension(w, h));
        m_CubeRangeButton.setMaximumSize(new Dimension(w, h));
        m_CubeRangeButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        m_CubeRangeButton.setToolTipText(ResImg3D.L_DATA_RANGE);
        m_CubeRangeButton.setAlignmentY(0.50f);
        m_CubeRangeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCubeDividerDialog(e);
            }
        });
        // The divider dialog is built once with no owner and reused on every click of the range
        // button.
        m_CubeDividerDlg = new CubeDividerDlg(null, m_Controller, m_UIKey);
        UsageTrackingTools.register(m_CubeRangeButton, "ResImg3D.L_DATA_RANGE", "ReslicerDlg");
        // overlay button
        icon = ResImg3D.loadIcon("i_show_orient_lines.png");
        selectedIcon = ResImg3D.loadIcon("i_show_orient_lines_s.png");
        m_OverlayButton = new JToggleButton();
        // Starts selected, so overlays are shown by default; each click passes the new state to
        // showOverlay.
        m_OverlayButton.setSelected(true);
        m_OverlayButton.setIcon(icon);
        m_OverlayButton.setSelectedIcon(selectedIcon);
        m_OverlayButton.setPressedIcon(selectedIcon);
        m_OverlayButton.setRolloverSelectedIcon(selectedIcon);
        image = icon.getImage();
        w = image.getWidth(null);
        h = image.getHeight(null);
        LayoutTools.setComponentSize(m_OverlayButton, w, h);
        m_OverlayButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        m_OverlayButton.setToolTipText(ResImg3D.TIP_SHOW_ANNOS);
        m_OverlayButton.setAlignmentY(0.50f);
        m_OverlayButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();
                m_Controller.showOverlay(m_UIKey, button.isSelected());
            }
        });
        UsageTrackingTools.register(m_OverlayButton, "ResImg3D.TIP_SHOW_ANNOS", "ReslicerDlg");
        // reference line button
        icon = ResImg3D.loadIcon("i_reference_line_len.png");
        selectedIcon = ResImg3D.loadIcon("i_reference_line_len_s.png");
        m_RefLineLengthButton = new JToggleButton();
        m_RefLineLengthButton.setIcon(icon);
        m_RefLineLengthButton.setSelectedIcon(selectedIcon);
        m_RefLineLengthButton.setPressedIcon(selectedIcon);
        m_RefLineLengthButton.setRolloverSelectedIcon(selectedIcon);
        image = icon.getImage();
        w = image.getWidth(null);
        h = image.getHeight(null);
        LayoutTools.setComponentSize(m_RefLineLengthButton, w, h);
        m_RefLineLengthButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        m_RefLineLengthButton.setToolTipText(ResImg3D.TIP_SHOW_LINES);
        m_RefLineLengthButton.setAlignmentY(0.50f);
        m_RefLineLengthButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();
                // Inverted: a selected toggle hides both the axial and the panoramic cursor, an
                // unselected one shows them.
                m_Controller.showAxialCursor(m_UIKey, !button.isSelected());
                m_Controller
                        .showPanoramicCursor(m_UIKey, !button.isSelected());
            }
        });
        UsageTrackingTools.register(m_RefLineLengthButton, "ResImg3D.TIP_SHOW_LINES", "ReslicerDlg");
        // orientation combo box
        JPanel controlLeft = PanelFactory.createEmptyPanel(0);
        controlLeft.setMinimumSize(new Dimension(400, 50));
        controlLeft.setPreferredSize(new Dimension(400, 50));
        controlLeft.setMaximumSize(new Dimension(400, 50));
        controlLeft.setSize(new Dimension(400, 50));
        controlLeft.setAlignmentX(0);
        controlLeft.setAlignmentY(0);
        JPanel controlRight = PanelFactory.createEmptyPanel(0);
        controlRight.setMinimumSize(new Dimension(400, 50));
        controlRight.setPreferredSize(new Dimension(400, 50));
        controlRight.setMaximumSize(new Dimension(400, 50));
        controlRight.setSize(new Dimension(400, 50));
        controlRight.setAlignmentX(0);
        controlRight.setAlignmentY(0);
        m_OrientationCombo = new JComboBox<String>();
        m_OrientationCombo.addItem(ResImg3D.L_AXIAL);
        m_OrientationCombo.addItem(ResImg3D.L_SAGITTAL);
        m_OrientationCombo.addItem(ResImg3D.L_CORONAL);
        JPanel comboPanel = PanelFactory.createComboBoxPanel(null,
                 m_OrientationCombo);
        comboPanel.setAlignmentY(0.5f);
        controlLeft.add(new JLabel(ResImg3D.L_SOURCE + ": "));
        controlLeft.add(comboPanel);
        controlLeft.add(Box.createHorizontalGlue());
        controlLeft.add(m_DrawButton);
        controlLeft.add(Box.createHorizontalStrut(4));
        controlLeft.add(m_EditButton);
        controlLeft.add(Box.createHorizontalStrut(4));
        controlLeft.add(m_CubeRangeButton);
        controlRight.add(Box.createHorizontalGlue());
        controlRight.add(m_RefLineLengthButton);
        controlRight.add(Box.createHorizontalStrut(4));
        controlRight.add(m_OverlayButton);
        // listener for orientation change
        m_OrientationCombo.setSelectedIndex(0);
        m_OrientationCombo.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int index = m_OrientationCombo.getSelectedIndex();
                if (index == 0) { // axial
                    m_SliceModel.setPerspective(SliceModelReslice.AXIAL);
                    // reset the orientation, since it can already be changed
                    m_SliceOrientation.resetView(true);
                } else if (index == 1) {
                    // Sagittal frame: the first base vector runs along volume Y, the second along
                    // volume Z and the third along volume X, centred in the middle of the volume.
                    Vector3d baseX = new Vector3d(0.0, 1.0, 0.0);
                    Vector3d baseY = new Vector3d(0.0, 0.0, 1.0);
                    Vector3d baseZ = new Vector3d(1.0, 0.0, 0.0);
                    // The centre halves each volume size; X and Y are ints here, so their halves
                    // use integer division and a size of 501 gives 250.
                    Vector3d center = new Vector3d(m_ImageController.getSizeX() / 2,
                            m_ImageController.getSizeY() / 2, m_ImageController
                                    .getSizeZ() / 2);
                    m_SliceModel.setPerspective(SliceModelReslice.SAGITTAL);
                    m_SliceOrientation.setOrientation(baseX, baseY, baseZ, center, true);
                } else if (index == 2) {
                    // Coronal frame: the first base vector runs against volume X, the second along
                    // volume Z and the third along volume Y, with the same centre as the sagittal
                    // case.
                    Vector3d baseX = new Vector3d(-1.0, 0.0, 0.0);
                    Vector3d baseY = new Vector3d(0.0, 0.0, 1.0);
                    Vector3d baseZ = new Vector3d(0.0, 1.0, 0.0);
                    Vector3d center = new Vector3d(m_ImageController.getSizeX() / 2,
                            m_ImageController.getSizeY() / 2, m_ImageController
                                    .getSizeZ() / 2);
                    m_SliceModel.setPerspective(SliceModelReslice.CORONAL);
                    m_SliceOrientation.setOrientation(baseX, baseY, baseZ, center, true);
                }
                // we fake the turn since we need to trigger all action
                // listeners
                m_SliceOrientation.cubeTurned( true);
            }
        });
      
        JPanel controlRow = PanelFactory.createEmptyPanel(0);
        controlRow.add(controlLeft);
        controlRow.add(Box.createHorizontalStrut(60));
        controlRow.add(controlRight);
        controlRow.setOpaque(false);
        container.add(controlRow);
        container.add(Box.createVerticalStrut(4));
        container.add(upperPanel);
        container.add(Box.createVerticalStrut(4));
        container.add( createCheckBoxPanel());
        basePanel.add( container);

        basePanel.setBorder(BorderFactory.createEmptyBorder( 8, 8, 16, 8));
        
        m_OutermostPanel.add( basePanel);
        PanelFactory.setDockedLookAndFeel(basePanel);

        // add the save button to the button row
        JButton[] arrButtons = createSaveSlicesButton(basePanel);
        JPanel p = addCustomButtonsPanel( arrButtons);
        p.setOpaque( false);
        p.setBorder(BorderFactory.createEmptyBorder( 0, 8, 8, 8));


        basePanel.setOpaque( false);
        
        m_ButtonOK.setText( ResImg3D.L_SEND_TO_STORAGE);
        // OK and Cancel are sized from their own labels through getPreferredButtonSize, so the
        // longer OK text still fits.
        Dimension dim = getPreferredButtonSize( ResImg3D.L_SEND_TO_STORAGE);
        m_ButtonOK.setMinimumSize( dim);
        m_ButtonOK.setPreferredSize( dim);
        
        dim = getPreferredButtonSize( RxText.L_CANCEL);
        m_ButtonCancel.setMinimumSize(dim);
        m_ButtonCancel.setPreferredSize(dim);

        pack();
        setLocationRelativeTo(m_DialogOwner);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent event) {
            }
        });
        UsageTrackingTools.register(m_ButtonOK, "ResImg3D.L_SEND_TO_STORAGE", "ReslicerDlg");
        UsageTrackingTools.register(m_ButtonCancel, "RxText.L_CANCEL", "ReslicerDlg");
        disableClose();
    }

    private JPanel createCheckBoxPanel(){
        // The colour action switches the quick-shot rendering of both panels to colour or back in
        // one step, keeping the two panels consistent.
        JPanel checkBoxPanel = PanelFactory.createEmptyPanel( 2);
        m_IncludeSource = new JCheckBox(ResImg3D.L_INCLUDE_SOURCE_VIEW_IN_STORAGE);
        m_ColorImageCB = new JCheckBox(ResImg3D.L_COLOR_IMAGE);

        AbstractAction action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if(((JCheckBox)ae.getSource()).isSelected()){
                    m_PanelAS.colorQuickShot(true);
                    m_PanelSS.colorQuickShot(true);
                } 
                else {
                    m_PanelAS.colorQuickShot(false);
                    m_PanelSS.colorQuickShot(false);
                }
            }
        };

        m_ColorImageCB.addActionListener(action);

        // setSelected fires no ActionEvent in Swing, so setting these initial states does not call
        // colorQuickShot; the panels keep their own initial rendering.
        m_IncludeSource.setSelected(true);
        m_ColorImageCB.setSelected(false);
        UsageTrackingTools.register(m_IncludeSource, "ResImg3D.L_INCLUDE_SOURCE_VIEW_IN_STORAGE", "ReslicerDlg");
        UsageTrackingTools.register(m_ColorImageCB, "ResImg3D.L_COLOR_IMAGE", "ReslicerDlg");

        checkBoxPanel.add(m_IncludeSource);
        checkBoxPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        checkBoxPanel.add(m_ColorImageCB);

        return checkBoxPanel;
    }

    private Dimension getPreferredButtonSize( String text){
        // Measures the text in bold with three spaces of padding on each side; the result becomes
        // the button's minimum and preferred size.
        JLabel sizer = new JLabel("   " + text + "   ");
        sizer.setFont( sizer.getFont().deriveFont(Font.BOLD));
        Dimension dim = sizer.getPreferredSize();
        return dim;
    }

    private JButton[] createSaveSlicesButton( final JPanel basePanel){
        // Returns a one-element array because addCustomButtonsPanel takes an array; the action's
        // text is replaced by the slices label right after the button is built.
        JButton arrButtons [] = new JButton[1];
        Dimension dim = getPreferredButtonSize(ResImg3D.L_SAVE_SLICES_LOCALLY);
        final Action actionSave = new AbstractAction(ResImg3D.L_SAVE_VIEW) {
            @Override
            public void actionPerformed(ActionEvent e){
                m_ReturnValue = 3;
                onSave(basePanel);
            }
        };

        m_ButtonSave = new JButton(actionSave);
        m_ButtonSave.setText(ResImg3D.L_SAVE_SLICES_LOCALLY);
        m_ButtonSave.setMinimumSize(dim);
        m_ButtonSave.setPreferredSize(dim);
        UsageTrackingTools.register(m_ButtonSave,"ResImg3D.L_SAVE_SLICES_LOCALLY", "ReslicerDlg");
        arrButtons[0] = m_ButtonSave;
        return arrButtons;
    }

    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        // Ids other than 6 and 7 are ignored. For those two, an off event clears the matching
        // toggle only if it is still selected and restores cube edit mode; an on event clears the
        // opposite toggle.
        int id = event.getID();
        boolean on = event.on();
        if (id == 6) { // panoramic drawing mode
            if (!on) {
                if (m_DrawButton.isSelected())
                    m_DrawButton.setSelected(on);
                m_Controller.setCubeEditMode(m_UIKey, true,
                        0);
            } else {
                m_EditButton.setSelected(false);
            }
        } else if (id == 7) { // panoramic edit mode
            if (!on) {
                if (m_EditButton.isSelected())
                    m_EditButton.setSelected(on);
                m_Controller.setCubeEditMode(m_UIKey, true,
                        0);
            } else {
                m_DrawButton.setSelected(false);
            }
        }
    }

    @Override
    public void setVisible(boolean flag) {
        // Every call, whether showing or hiding, runs the reset below after the superclass call:
        // "RCC" data is reset, the orientation returns to its default and listeners are notified,
        // tool popups are disabled, and the sectional view becomes a single frozen 1 by 1 grid.
        super.setVisible(flag);
        m_Controller.resetData("RCC");
        m_SliceOrientation.resetView(true);
        m_SliceOrientation.cubeTurned(true);
        m_Controller.allowToolPopup("RCC", false);
        m_PanelSS.setGridSize(1, 1, true);
        m_PanelSS.freezeScroll();

        m_Controller.gridSizeChanged(1, 1, 0, false,
                "RCC");
        // Once the default curve exists, the combo is set back to axial, cube edit and generation
        // are switched on, and drawing mode starts selected.
        createDefaultLine();
        m_OrientationCombo.setSelectedIndex(0);
        m_Controller.setCubeEditMode(m_UIKey, true,
                0);
        m_Controller.setGenerationState(m_UIKey, true);
        m_DrawButton.setSelected(true);
        m_Controller.setPanoramicDrawingMode(m_UIKey, true);
        // setting the default broadness
        m_SliceModel
                .setDefaultSectionWidth(m_ImageController.getSizeZ()
                        * m_ImageController.getPixelSizeMM());
        
        // Width and distance are read back and re-applied unchanged, the same sequence the draw
        // toggle uses around a drawing-mode change.
        double wid = m_Controller.getSectionWidth("RCC");
        double dist = m_Controller.getDistance("RCC");
        m_Controller.adjustSectionWidth("RCC", wid, false);
        m_Controller.adjustDistance(dist, false, "RCC");
        
    }

    private void createDefaultLine()
    {
        // The default curve is a straight horizontal line at mid-height, inset 10 pixels from both
        // sides; for sizes X 500 and Y 400 the points are (10, 200) and (490, 200).
        LinkedList<Point> ctrlPnts = new LinkedList<Point>();
        ctrlPnts.add(new Point(10, m_ImageController.getSizeY() / 2));
        ctrlPnts.add(new Point(m_ImageController.getSizeX() - 10, m_ImageController
                .getSizeY() / 2));

        m_SliceModel.createNewPanoramicCurve(ctrlPnts);
        // The new curve then gets its section and thickness settings, every fifth section is
        // marked with ordinal labels, and zoom mode is turned off.
        m_SliceModel.adjustSections(2, m_ImageController.getPixelSizeMM()
               * m_ImageController.getSizeZ(), false);
        m_SliceModel.adjustThickness(2, false, "RCC");
        m_Controller.showEvery5th(m_UIKey, true);
        m_Controller.showOrdinalSectionLabels(m_UIKey, true);
        m_Controller.setZoomMode(m_UIKey, false);
    }

    protected void onSave( final JPanel basePanel){
        // Rendering and encoding run here on the event thread; processing runs on a separate
        // thread. The dialog disposes itself when this work is done.
        final boolean colorImage = m_ColorImageCB.isSelected();

        //save the images on the basis of checkbox values
        BufferedImage[] images = getBufferedImages(true);
        final LinkedList<CDecodedImage> cdimages = getDecodedImages(images, true);

        // A null list means encoding or decoding failed and an error box was already shown; an
        // empty list means nothing was rendered; either way the dialog stays open and the save
        // button stays enabled.
        if(cdimages == null || cdimages.size() == 0) {
            return;
        }

        // The monitor's maximum is the image count. Zero decide and popup delays with the first
        // setProgress call let the monitor open its dialog at once, which hideCancelButton relies
        // on since it finds that dialog through the accessibility tree.
        final ProgressMonitor pm = new ProgressMonitor( basePanel,
                null, "", 0, cdimages.size());
        pm.setMillisToDecideToPopup(0);
        pm.setMillisToPopup(0);
        pm.setProgress(1);
        hideCancelButton(pm);
        // Disabled so a second click cannot start another worker while this one runs; the dialog
        // is disposed when the worker finishes.
        m_ButtonSave.setEnabled(false);
        Thread process2DImages = new Thread( new Runnable() {
            @Override
            public void run() {
                // The worker hands the images, the colour flag and the progress monitor to the
                // module; a failure to refresh the file list afterwards is only logged and does
                // not stop the close below.
                m_Img3DModule.process2DImage(cdimages, colorImage, pm, true, false,true, true);
                try{
                    IFiles files = m_Img3DModule.m_App.getServiceProvider(IFiles.class);
                    files.updateImageList();
                } 
                catch ( Exception e){
                    RxLogWriter.LOG.catching( e);
                }
                // Swing components are touched only back on the event thread: the source toggle is
                // cleared, the sectional panel's dialog hidden and this dialog disposed.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        m_Source.setSelected(false);
                        m_PanelSS.m_Dialog.setVisible(false);
                        dispose();
                    }
                });
            }
        });
        process2DImages.start();
    }

    @Override
    protected void onOK() {
        // OK renders with savingSlices false, which always yields 12-bit grayscale images, then
        // opens storage; the dialog closes whether or not a storage target was found.
        BufferedImage[] images = getBufferedImages(false);
        storeImages( images);
        m_Source.setSelected( false);
        dispose();
    }

    private BufferedImage[] getBufferedImages(boolean savingSlices){
        // colorImage is true only when saving slices with the colour box ticked, and shortImage is
        // its opposite in every case: saving with colour gives colour true and short false, OK
        // gives colour false and short true.
        boolean colorImage = m_ColorImageCB.isSelected() && savingSlices;
        boolean shortImage = !m_ColorImageCB.isSelected() && savingSlices || !savingSlices;

        // getting the images
        double wid = m_Controller
                .getSectionWidth("RCC");
        double dist = m_Controller
                .getDistance("RCC");
        // If drawing mode is still on it is switched off first, keeping width and distance as the
        // draw toggle does, and the curve contour is hidden while the sections are painted.
        if (m_DrawButton.isSelected()) {
            m_Controller.setPanoramicDrawingMode(m_UIKey, false);
            m_Controller.adjustSectionWidth(
                    "RCC", wid, false);
            m_Controller.adjustDistance(dist, false,
                    "RCC");

        }
        m_Controller.showPanoramicContour(m_UIKey, false);
        // save all sections at the set distance

        IPrintablePanel panel = m_PanelSS.getFocusPanel();
        int startpos = 0;
        int index = 0;
        // Positions are in millimetres. Example: pixel size 0.2, data range 500 and distance 10
        // give maxpos 100 and maxsteps 10; current slice 123 gives focuspos 24.6, focusstep 2 and
        // zeropos 4.6, so sections are taken at 4.6, 14.6 and so on up to 94.6, keeping the
        // focused slice on the grid.
        double pixelSize = m_Controller.getPixelSize( "RCC");
        double oldpos = m_Controller.getCurrentSlice( "RCC");
        double focuspos = oldpos * pixelSize;
        double maxpos = pixelSize * m_Controller.getDataRange("RCC");
        dist = m_Controller.getDistance("RCC");
        int maxsteps = (int) (maxpos / dist);
        int focusstep = (int) (focuspos / dist);
        double zeropos = focuspos - focusstep * dist;
        if (zeropos < 0.0)
            zeropos += dist;
        double curpos = zeropos + dist * startpos;
        if (curpos < 0.0)
            curpos = 0.0;
        // Both options are fixed to false, so mmUnit is always one over the pixel size and
        // getImage and paintPanelImage always get false for the WYSIWYG flag.
        boolean scaleOption, wysiwygOption;
        scaleOption = false;
        wysiwygOption = false;
        double mmUnit;
        if (scaleOption)
            mmUnit = 1 / pixelSize * 2;
        else
            mmUnit = 1 / pixelSize;
        RxLogWriter.LOG.debug("ReslicerDlg:getShortImage:zeropos:" + (float) zeropos + ":curpos:" + (float) curpos
                + ":maxpos:" + (float) maxpos + ":focuspos:" + (float) focuspos);
        // One image from the focus panel fixes the width and height used for every section image.
        BufferedImage t = panel.getImage(wysiwygOption);
        int width = t.getWidth();
        int height = t.getHeight();
        // maxsteps + 1 slots for sections plus one for the source view when included; slots the
        // loop does not reach stay null, as in the example where 10 sections fill indices 0 to 9,
        // and later code counts and skips null entries.
        int imagearraysize = maxsteps+1;
        if(m_IncludeSource.isSelected()) imagearraysize++;
        BufferedImage[] images = new BufferedImage[imagearraysize];
        m_PanelInfo = new Object[imagearraysize][];
        // Generation is switched off and full-range printing on for the whole loop; both are
        // restored once all images are made.
        m_Controller.setGenerationState(m_UIKey, false);
        m_Controller.setFullRangePrint(m_UIKey, true);
        // The body runs at least once: if the first position is already at or past maxpos, the
        // slot still gets a blank image and its info row, with no painting.
        for (;;) {
            m_PanelInfo[index] = new Object[7];
            m_PanelInfo[index][0] = new Integer(
                    ViewSaveDlg.getPanelType("RCC"));
            m_PanelInfo[index][1] = new Double(
                    m_Controller.getDistance("RCC"));
            m_PanelInfo[index][2] = new Double(panel.getThickness());
            images[index] = createBufferedImage(colorImage, width, height);
            Graphics2D graph = images[index].createGraphics();
            if (curpos < maxpos) {
                // The sectional view is moved to the position expressed in slices, and the panel
                // is given the 1-based section number used for full-range printing.
                m_Controller.sliceChange("RCC", curpos / pixelSize, false);
                panel.setFullRangePrintPosition(startpos+index + 1);
                ViewSaveDlg.paintPanelImage(panel, shortImage, colorImage, //displays image
                        0, 0, 1.0, mmUnit, graph,
                        scaleOption, wysiwygOption, false,
                        pixelSize, null, m_PanelInfo[index]);

                panel.paintOrientationLabels(graph, width, height);
                RxLogWriter.LOG.debug("ReslicerDlg:onOK:generated image for:"+curpos+":"+(startpos+index+1));
            }
            graph.dispose();
            curpos += dist;
            index++;
            // Stops as soon as the next position would reach maxpos; index then equals the number
            // of section images made, which is the slot the source view takes.
            if(!(curpos < maxpos)) break;
        }
        if (m_IncludeSource.isSelected()) { //getting the original section image only if it is checked
            m_Controller.showPanoramicContour(m_UIKey, true);
            m_Controller.showOverlay(m_UIKey, true);
            // The 16-bit snapshot of the first visible axial panel only fixes the size here; the
            // slot is replaced by t2 below, which is painted fresh from that panel with contour
            // and overlay turned on.
            images[index] = m_PanelAS.getVisiblePanels()[0].getImage16(wysiwygOption);
            width = images[index].getWidth();
            height = images[index].getHeight();

            m_PanelInfo[index] = new Object[7];
            m_PanelInfo[index][0] = new Integer(
                    ViewSaveDlg.getPanelType("RCA"));
            m_PanelInfo[index][1] = new Double(
                    m_Controller.getDistance("RCA"));
            m_PanelInfo[index][2] = new Double(panel.getThickness());
            BufferedImage t2 = createBufferedImage(colorImage, width, height); 
            Graphics2D graph = t2.createGraphics();
            
            panel = m_PanelAS.getVisiblePanels()[0];

            ViewSaveDlg.paintPanelImage( panel, shortImage, colorImage,
                            0, 0, 1.0, mmUnit, graph, 
                            scaleOption, wysiwygOption, false,
                            pixelSize, null, m_PanelInfo[index]);
            panel.paintOrientationLabels(graph, width, height);
            
            // reset the panel to default state
            m_Controller.setFullRangePrint(m_UIKey, false);           
            m_Controller.showSections(m_UIKey, false);
            
            // Cursors are painted last, over the image and its orientation labels, at the slice
            // panel's print scale.
            panel.paintCursors(graph, SlicePanel.m_PrintScale, 0, 0, //adds cursors
                    true, colorImage, null);
            
            graph.dispose();
            images[index] = t2;
        }
        // reset the old position
        m_Controller.showSections(m_UIKey, true);
        m_Controller.setFullRangePrint(m_UIKey, false);
        m_Controller.sliceChange("RCC", (int)oldpos, false);
        m_Controller.setGenerationState(m_UIKey, true);
        return images;
    }

    private BufferedImage createBufferedImage(boolean colorImage, int width, int height){
        // Colour images use packed RGB; all others are 12-bit grayscale from ImageTools, whose
        // value range 0 to 4095 is the same ceiling used for the image operations in
        // getDecodedImages.
        BufferedImage t;
        if (colorImage)
            t = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        else
            t = ImageTools.createGrayscaleImage(width, height, 12);
        return t;
    }
    
    protected void storeImages(BufferedImage[] images){
        int i;
        // getting the ImagingServices and associated StorageAE
        IImagingServices imagingServices = m_Img3DModule.getImagingServices();
        // getStorageAE gets this dialog as parent; a null result ends the method with nothing
        // stored.
        CDicomAe storageAE = imagingServices.getStorageAE(this);

        if (storageAE == null) {
            return;
        }

        String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_Img3DModule.
                m_ClientWorkstation.getDeviceID());

        // now that we have a StorageAE, we can convert the images into CDecodedImages.
        LinkedList<CDecodedImage> cdimages = getDecodedImages(images, false);
        if (cdimages == null || cdimages.size() == 0) {
            return;
        }

        // bring up a dialog that asks us to select a place for this
        // set of images to go.
        CStudy cstudy = null;
        RxLogWriter.LOG.debug("ReslicerDlg:storeImages:DicomStorage3DDlg called with images:" + cdimages.size());
        // When the storage AE's attribute 9 is positive, each decoded image also gets a
        // TransferImage built from the rendered image at the same position in the list.
        if ( storageAE.getIntAttrib(9) > 0 ) {
            i = 0;
            for(CDecodedImage cdimage : cdimages){
                cdimage.getCImage().setTransferImage(new TransferImage(images[i]));
                i++;
            }
        }
        DicomStorage3DDlg dicomStorageDlg = new DicomStorage3DDlg(m_Img3DModule.m_App,
                m_Img3DModule.m_VoxelCubeUI, m_Img3DModule.m_BaseProxy,
                m_Img3DModule.m_ImagingProxy, m_Img3DModule.m_CPatient,
                m_Img3DModule.getCUser(), storageAE, clientAeTitle, cdimages, cstudy);

        dicomStorageDlg.setVisible(true);
    }

    private LinkedList<CDecodedImage> getDecodedImages( BufferedImage[] images, boolean saveToDb){
        // Returns null, after showing an error box, on the first image that fails to encode or
        // decode; otherwise one decoded image per non-null entry, in array order.
        LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
        boolean colorImage = m_ColorImageCB.isSelected() && saveToDb;
        String seriesInstanceUID;
        // verify that the volume's CImage has a DICOM study instance UID
        // associated with it (attribute 4). If not, create a new one.
        String studyInstanceUID = m_ImageController.getCImage().getStringAttrib( CImage.AT_STUDY_INSTANCE_UID);
        // Fallback order for the study UID: take it from the worklist entry if there is one,
        // otherwise generate a new UID and store it back on the volume's image.
        if ((studyInstanceUID == null) || (studyInstanceUID.length() == 0)) {
            if (m_Img3DModule.m_WorklistEntry != null) {
                PMDcmTools.addWorklistInfo(m_ImageController.getCImage(), m_Img3DModule.m_WorklistEntry);
                studyInstanceUID = m_ImageController.getCImage().getStringAttrib(CImage.AT_STUDY_INSTANCE_UID);
            }

            PMDcmTools.addWorkstationInfo(m_ImageController.getCImage());

            if ((studyInstanceUID == null) || (studyInstanceUID.length() == 0)) {
                studyInstanceUID = DicomTools.generateUID(0);
                m_ImageController.getCImage().replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, studyInstanceUID);
            }
        }
        // create all the CDecodedImages.
        ImageInfo seriesInfo = new ImageInfo(m_ImageController.getCImage().getImageInfo());
        // but we change the image date and time
        seriesInfo.setImageDate(RxTimeTools.getDateInt());
        seriesInfo.setImageTime(RxTimeTools.getTimeInt());
        // One series UID is generated per call from the image ID in the copied series info and
        // shared by every image built below.
        seriesInstanceUID = DicomTools.generateUID(seriesInfo.getImageID());
        ImageInfo imageInfo = null;
        byte[] arrImage;
        int bitDepth;
        String pngFormat = "png";
        for (int i = 0; i < images.length; i++) {
            if(images[i]!= null){
                arrImage = null;
                try {
                    CImage cimageVolume = m_ImageController.getCImage();
                    // static stuff
                    imageInfo = new ImageInfo(cimageVolume.getImageInfo());
                    imageInfo.setImageType(CImage.TYPE_CBCT);
                    imageInfo.setImageSubType(CImage.IST_2D_SNAPHSOT);
                    imageInfo.setImageFormat(pngFormat);
                    imageInfo.setPatientID(m_Img3DModule.m_CPatient.getPersonID());
                    imageInfo.setUpdatedBy(m_Img3DModule.getCUser().getPersonID());
                    // update manipulated attributes;
                    imageInfo.setUpdatedDate(0);
                    imageInfo.setUpdatedTime(0);
                    // Only the storage path sets IDs to position plus one, so index 0 gets ID 1.
                    if (!saveToDb) {
                        imageInfo.setImageID(i + 1);
                    }
                    arrImage = ImageTools.getImageAsByteArr(images[i], pngFormat);
                    bitDepth = ImageTools.getBitDepth(images[i]);
                    imageInfo.setBitDepth(bitDepth);
                } catch (Throwable e) {
                    String msg = ResImg3D.MSG_IMAGE_ENCODING_FAILED + "\n"
                            + e;
                    RxLogWriter.LOG.info(msg, true);
                    JOptionPane.showMessageDialog(this, msg, ResImg3D.L_RESLICER,
                            JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                CDecodedImage cdimage = new CDecodedImage( imageInfo, arrImage);
                try {
                    cdimage.decode();
                } catch (Exception e) {
                    String msg = ResImg3D.MSG_IMAGE_DECODING_FAILED+ "\n" + e;
                    RxLogWriter.LOG.info(msg, true);
                    JOptionPane.showMessageDialog(this, msg, ResImg3D.L_RESLICER,
                            JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                CImage cimage = cdimage.getCImage();

                // add the information about the panel the panel orientation etc.
                if ((m_PanelInfo != null) && (m_PanelInfo.length > i)) {
                    Object[] info = m_PanelInfo[i];
                    int snaptype = ((Integer) info[0]).intValue();
                    cimage.replaceAttribute(CImage.AT_SNAPSHOT_TYPE, snaptype);
                    cimage.replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, ((Double) info[1]).doubleValue());
                    cimage.replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, ((Double) info[2]).doubleValue());
                    if (info.length > 3) {
                        RxLogWriter.LOG.debug("ReslicerDlg:getDecodedImages:setting row axis label");
                        cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, (String) info[3]);
                    }
                    if (info.length > 4) {
                        cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, (String) info[4]);
                    }
                    if (info.length > 5) {
                        cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, (String) info[5]);
                    }
                    if (info.length > 6) {
                        cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, (String) info[6]);
                    }
                } 
                else {
                    RxLogWriter.LOG.debug("ReslicerDlg:getDecodedImages:no panel info received:" + m_PanelInfo);
                }
                // The instance UID is generated from the decoded image after its snapshot
                // attributes have been set.
                cdimage.getCImage().replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, DicomTools.generateImageInstanceUID( cdimage.getCImage()));
                cimage.replaceAttribute(CImage.AT_DICOM_STORAGE, 3);
                cimage.replaceAttribute(CImage.AT_DICOM_STORAGE_CMT, 0);
                cimage.replaceAttribute(CImage.AT_DICOM_STORAGE_CMT, 0.0);
                
                // copy the identification attributes (such as PatientID, DoctorID etc)over
                if(saveToDb) copyImageParamsAndAttribs( m_ImageController.getCImage(), cimage); //this is done only for the database saving
                
                // now, if there is more than one image in our list, add the 
                // series data.
                if (saveToDb && (getNonNullImageListSize(images) > 1)) {
                    cimage.replaceAttribute( CImage.AT_RESLICER_SLICE, i);
                    cimage.replaceAttribute( CImage.AT_RESLICER_INSTANCE_UID, seriesInstanceUID);
                }
                // add the worklist information
                PMDcmTools.copyWorklistInfo(m_ImageController.getCImage(), cimage);
                PMDcmTools.addWorkstationInfo(cimage);
                // Every image whose index is below the non-null count minus one gets the series
                // UID; with 11 non-null images that is indices 0 to 9, so index 10, the source
                // view when included, does not.
                if(i < getNonNullImageListSize( images)-1){
                    cimage.replaceAttribute( CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID);
                }
                // set the initial window values for the decoded image;

                if(!colorImage){
                    // Window centre is the voxel cube level minus 1000, and both centre and width
                    // are raised to at least 1; a level of 800 gives -200, which becomes 1.
                    cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel()
                            + Integer.parseInt("-1000");
                   
                    cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
                    if (cdimage.m_WindowCenter < 1)
                        cdimage.m_WindowCenter = 1;
                    if (cdimage.m_WindowWidth < 1)
                        cdimage.m_WindowWidth = 1;
                    
                    if(!saveToDb){
                        cimage.replaceAttribute(CImage.AT_DICOM_LEVEL, cdimage.m_WindowCenter);
                        cimage.replaceAttribute(CImage.AT_DICOM_WINDOW, cdimage.m_WindowWidth);
                    }
                    // add the necessary image operations  .
                    CImageOp cimageOp = new CImageOp(2);
                    cimageOp.setGamma(m_ImageController.getGammaValue());
                    // The image operation keeps the window around the level inside 1 to 4095:
                    // level 2000 and window 1000 give 1500 to 2500, while level 2000 and window
                    // 5000 give -500 and 4500, clamped to 1 and 4095.
                    int level = m_ImageController.getLevelValue();
                    int window = m_ImageController.getWindowValue();
                    int minval = level - (window / 2);
                    int maxval = level + (window / 2);
                    if(minval<1) minval = 1;
                    if(maxval> 4095) maxval = 4095;
                    cimageOp.setMinVal(minval);
                    cimageOp.setMaxVal(maxval);
                    cimage.addImageOp(cimageOp);
                }
                cdimages.add(cdimage);
            }
        }

        return cdimages;
    }

    private int getNonNullImageListSize(final BufferedImage[] images){
        // Counts entries that getBufferedImages filled; the series checks use it so that empty
        // trailing slots do not count.
        int count = 0;
        for (BufferedImage image : images) {
            if(image != null){
                count++;
            }
        }        

        return count;
    }
    
    private void copyImageParamsAndAttribs(CImage originalImage, CImage image){
        try {            
            // Parameters are taken from the controller's volume image and attributes from
            // originalImage; in the one caller both are the same image.
            LinkedList<ImageParam> originalParams = m_ImageController.getCImage().getImageParams();
            LinkedList<ImageAttrib> originalAttributes = originalImage.getAttributes();
            
            // Attribute types in this list are never copied; every other source attribute
            // overwrites the target's.
            int [] excluded = { 1, 3, 4, 7, 101 };
            
            image.replaceAttribute( CImage.AT_SOURCE_IMAGE_ID, originalImage.getImageInfo().getImageID());
            // copying the imageParams
            image.setImageParams((LinkedList<ImageParam>) originalParams.clone());            
            // we  copy the attribute only if it is not in excluded list.
            for (ImageAttrib attrib : originalAttributes) {
                boolean updateAttr = true;
                for (int i = 0; i < excluded.length; i++) {
                    if(excluded[i]== attrib.getAttribType()){
                        updateAttr = false;
                        break; // excluded attribute found.
                    }                    
                }
                // Each copied attribute is written three times, as double, int and string, so all
                // three values of the source attribute reach the target.
                if(updateAttr){
                    image.replaceAttribute(attrib.getAttribType(), attrib.getDoubleValue());
                    image.replaceAttribute(attrib.getAttribType(), attrib.getIntValue());
                    image.replaceAttribute(attrib.getAttribType(), attrib.getStringValue());
                }                
            }

            // Types 191 and 192 receive the current "RCC" thickness and distance.
            double thickness = m_Controller.getThickness("RCC");
            ImageAttrib attrib = new ImageAttrib();
            attrib.setAttribType(191);
            attrib.setDoubleValue(thickness);
            image.replaceAttribute(attrib);

            double distance = m_Controller.getDistance("RCC");
            attrib = new ImageAttrib();
            attrib.setAttribType(192);
            attrib.setDoubleValue(distance);
            image.replaceAttribute(attrib);
        } 
        catch (Exception e) {
            RxLogWriter.LOG.info("Failed to copy image parameters");
        }
    }
    
    @Override
    protected int getHelpCode() {
        return 0;
    }

    @Override
    protected void onCancel(){
        // Cancel switches generation off, clears the source toggle and disposes without rendering
        // anything.
        m_Controller.setGenerationState(m_UIKey, false);
        m_Source.setSelected(false);
        dispose();
    }

    private void onCubeDividerDialog(ActionEvent e) {
        JToggleButton button = (JToggleButton) e.getSource();
        // The divider dialog gets the focus panel's full-size image, the volume depth in slices
        // and the current data range bounds for m_UIKey.
        m_CubeDividerDlg.setImage(m_PanelSS.getFocusPanel()
                .getFullSizeImage(), null, m_ImageController.getSizeZ(), m_Controller
                .getDataRangeMin(m_UIKey), m_Controller.getDataRangeMax(m_UIKey));
        // center on this dialog
        LoginDialog.centerOnComponent(this, m_CubeDividerDlg);
        m_CubeDividerDlg.setVisible(true);
        // Both outcomes leave the range toggle unselected, so it acts as a momentary button.
        if (m_CubeDividerDlg.getReturnValue() == 0) {
            button.setSelected(false);
            return;
        }
        button.setSelected(false);
    }
    
    // remove the cancel button from the progress dialog
    private void hideCancelButton(ProgressMonitor pm) {
        // The monitor's dialog is reached through the accessibility parent; if there is no JDialog
        // yet, or its first content component is not a JOptionPane, the monitor is left as it is.
        AccessibleContext context = pm.getAccessibleContext();
        if (context == null) {
            return;
        }
        Accessible parent = context.getAccessibleParent();
        if (parent != null && parent instanceof JDialog) {
            JDialog dialog = (JDialog) parent;
            if (dialog.getContentPane() != null
                    && dialog.getContentPane().getComponent(0) != null
                    && dialog.getContentPane().getComponent(0) instanceof JOptionPane) {
                JOptionPane pane = (JOptionPane) dialog.getContentPane()
                        .getComponent(0);
                // An empty options array leaves the option pane with no buttons, so the progress
                // dialog cannot be cancelled by the user.
                pane.setOptions(new Object[0]);
            }
        }
    }
}
