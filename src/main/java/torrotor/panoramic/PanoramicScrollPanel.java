/*
 * Shows a grid of up to 16 panoramic slice panels next to a black side bar. The side bar holds
 * maximise/restore, quickshot and grid-settings buttons, plus a vertical scroll bar that picks the
 * current panoramic slice. The constructor builds all 16 panels once, ordered by offset from -6 to
 * 9, and then the GUI. setGridSize turns a columns-by-rows choice into a focus cell, and
 * setVisiblePanels lays out the run of panels around offset 0 so that offset 0 sits in that cell.
 * Scroll bar and mouse wheel changes go to the ActionController as sliceChange calls: at once, or,
 * when the render mode is anything but REND_NOREND, after a restartable timer. Slice and mode
 * events from the controller reset the scroll bar range and the grid without passing back through
 * the scroll listener, and m_VisiblePanels backs the lookup, print and quickshot methods.
 */
package torrotor.panoramic;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.PanoramicPlanPanel;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.RenderMode;
import torrotor.ui.SlicePanelPainter;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

/**
 * Listens to the controller for slice and mode events under the container's UI key, and takes grid
 * sizes from the grid selection dialog through setGridSize.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
public class PanoramicScrollPanel extends JPanel implements ActionModeChangeListener, SliceChangeListener, IGridSizeReceiver  {

    // Holds every panel, created once in createPanels. List index k holds the panel at offset k -
    // m_Focus, so index 6 is offset 0, the only one drawn in the primary panorama colour.
    protected Vector<PanoramicPanel> m_Panels = new Vector<PanoramicPanel>();
    JScrollBar            m_ScrollBar     = null;


    protected JButton        m_GridButton;
    protected JButton        m_QuickshotButton;
    protected JButton        m_MaximizeButton;
    protected JButton        m_RestoreButton;
    protected JPanel         m_BasePanel;
    JPanel m_EastPanel;
    JPanel             m_InnerEast;
    GridSelectionDlg         m_Dialog;
    PanoramaSliceEditor      m_sliceEditor;

    // List index of the offset-0 panel. createPanels, setVisiblePanels, regenInProgress and the
    // full-size image getters all rely on it.
    protected int m_Focus = 6;
    // Starts at 16, so the first setVisiblePanels(1, 0, 1) call from createGUI counts as a change
    // and builds the grid.
    protected int m_PanelCnt=16;
    LinkedList<BufferedImage> m_ImageCache = null;
    protected CubeOrientation m_Orientation;

    // Row count of the current grid. setVisiblePanels updates it even when the panel layout is
    // unchanged, and onQuickshot passes it to the container.
    protected int m_CurrentRowCnt = 0;
    protected ActionController m_Controller;
    protected ImageController m_ImageController;
    protected AdjustmentListener m_AdjustmentListener;
    protected AbstractUI         m_CubeContainer;
    protected String             m_ModuleKey     = new String();
    protected int                m_CurrentSlice;
    // Set by the mode event with ID 31 and handed to setSelected for each panel that
    // setVisiblePanels shows.
    protected boolean            m_GenerationState  = false;
    AWTEventListener m_EventListener;

    private ArrayList<Integer> m_VisiblePanels; // indexes of the panels currently shown

    // Timer delays in milliseconds: 50 while the render mode is REND_NOREND, 500 for any other
    // mode.
    public static final int SCROLLBAR_DELAY_NORMAL = 50;
    public static final int SCROLLBAR_DELAY_REND = 500;

    private Timer m_ScrollBarTimer;
    // Last value of the scroll bar's getValueIsAdjusting, read by the timer to decide whether to
    // report.
    private boolean m_ScrollBarAdjusting = false;
    // When true, scroll bar and wheel changes are reported through m_ScrollBarTimer instead of at
    // once. Only setScrollBarDelay sets it.
    private boolean m_UseScrollBarTimer = false;

    private PanoramicPanelSlicer m_Slicer;


    // Takes the first panoramic orientation from the image controller and registers for slice and
    // mode events under the container's UI key. The visible-index list must exist, and
    // createPanels must run, before createGUI, because createGUI calls setVisiblePanels, which
    // reads both.
    public PanoramicScrollPanel( ImageController imageController, AbstractUI container, ActionController controller, String moduleKey) {

        CubeOrientation orientations[] = imageController.getPanoramicOrientations();
        m_Orientation = orientations[0];


        m_CubeContainer = container;
        m_ImageController = imageController;
        m_Controller = controller;
        m_ModuleKey= moduleKey;
        m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), this);
        m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), this);
        m_VisiblePanels = new ArrayList<>();
        createPanels();


        createGUI();

        addMouseListener( new MouseAdapter(){
            @Override
            public void mouseExited(MouseEvent me){
                // Leaving the panel clears this module's highlight by sending index -1.
                m_Controller.setHighlightedIndex(-1, m_ModuleKey);
            }
        });
    }

    // Builds the scroll bar with its timer and listeners, the grid settings dialog, the side-bar
    // buttons and the layout. It then shows the single offset-0 panel and prepares the global
    // mouse listener that closes the dialog.
    protected void createGUI() {
        setBackground(Color.BLACK);

        m_ScrollBar     = new JScrollBar(JScrollBar.VERTICAL);
        m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);

        m_ScrollBar.setBackground(Color.BLACK);
        m_ScrollBar.setBlockIncrement(1);
        m_ScrollBar.setMaximumSize(new Dimension(15, 9999));
        m_ScrollBar.setPreferredSize(new Dimension(15, 9999));

        // The timer fires once per restart, so a burst of changes within the delay yields one
        // sliceChange carrying the value at that moment. While dragging it reports only a value
        // that differs from the last reported slice. Once the drag ends it reports even an
        // unchanged value, so the controller sees the final, non-adjusting state.
        m_ScrollBarTimer = new Timer(PanoramicScrollPanel.SCROLLBAR_DELAY_NORMAL, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int slice = m_ScrollBar.getValue();

                if ((m_ScrollBarAdjusting != true) || (m_CurrentSlice != slice)) {
                    m_CurrentSlice = slice;
                    m_Controller.sliceChange(m_ModuleKey, slice, m_ScrollBarAdjusting);
                }
            }

        });
        m_ScrollBarTimer.setRepeats(false);
        m_ScrollBarTimer.setCoalesce(true);

        m_AdjustmentListener = new AdjustmentListener(){
            @Override
            public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
                // Timer path: record the adjusting flag and restart the timer, deferring the
                // report. For example, three changes 20 ms apart with a 500 ms delay give one
                // report 500 ms after the last change.
                if(m_UseScrollBarTimer) {
                    m_ScrollBarAdjusting = m_ScrollBar.getValueIsAdjusting();

                    RxLogWriter.LOG.debug("Restarting scrollbar timer, init delay: " + m_ScrollBarTimer.getInitialDelay() + " delay: " + m_ScrollBarTimer.getDelay());
                    m_ScrollBarTimer.restart();
                } else {
                    // Direct path: each change is reported at once and remembered as the current
                    // slice.
                    int m_LocalCurrentSlice = m_ScrollBar.getValue();
                    m_CurrentSlice = m_LocalCurrentSlice;
                    m_ScrollBarAdjusting = m_ScrollBar.getValueIsAdjusting();
                    m_Controller.sliceChange(m_ModuleKey, m_CurrentSlice, m_ScrollBar.getValueIsAdjusting());
                }
            }
        };
        m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

        MouseWheelListener m_mouseListener = new MouseWheelListener(){
            @Override
            public void mouseWheelMoved(MouseWheelEvent mwe) {
                int value = m_ScrollBar.getValue();

                // A positive rotation lowers the value by one and a negative rotation raises it. A
                // zero rotation leaves the value unchanged but still reports it.
                if(mwe.getWheelRotation() > 0){
                    value = value - 1;
                } else if (mwe.getWheelRotation() < 0){
                    value = value + 1;
                }

                // Values outside the scroll bar's minimum..maximum range are dropped without any
                // report.
                if (value < m_ScrollBar.getMinimum() ){

                } else if (value > m_ScrollBar.getMaximum()) {

                } else {
                    if(m_UseScrollBarTimer) {
                        // The listener is detached around setValue so that this change is not
                        // handled a second time by adjustmentValueChanged. The timer below does
                        // the reporting.
                        m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
                        m_ScrollBar.setValue(value);
                        m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

                        m_ScrollBarAdjusting = m_ScrollBar.getValueIsAdjusting();

                        RxLogWriter.LOG.debug("Restarting scrollbar timer, init delay: " + m_ScrollBarTimer.getInitialDelay() + " delay: " + m_ScrollBarTimer.getDelay());
                        m_ScrollBarTimer.restart();
                    } else {
                        // Without the timer the scroll bar itself is not moved here; only
                        // m_CurrentSlice and the controller receive the new value.
                        m_CurrentSlice = value;
                        m_ScrollBarAdjusting = m_ScrollBar.getValueIsAdjusting();
                        m_Controller.sliceChange(m_ModuleKey, m_CurrentSlice, m_ScrollBar.getValueIsAdjusting());
                    }
                }

            }
        };

        m_ScrollBar.addMouseWheelListener(m_mouseListener);

        // The slice editor supplies the dialog's content panel and is refreshed from the
        // controller each time the dialog opens.
        m_sliceEditor = new PanoramaSliceEditor(m_Controller, m_ModuleKey);

        // Please ensure that this is defaulted to be <code>m_PanelCnt</code> (16).
        m_Dialog        = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, m_sliceEditor.getPanel(), 3, 4, 16);
        // Grid button action: loads the module's current thickness and distance into the editor
        // sliders and opens the dialog at the button's screen position. It then starts the
        // outside-click listener through setGlassPanelVisible(true).
        Action action = new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                m_sliceEditor.updateThicknessSlider(m_Controller.getThickness(m_ModuleKey));

                m_sliceEditor.updateDistanceSlider(m_Controller.getDistance(m_ModuleKey));
                m_sliceEditor.updateButtons();
                m_Dialog.setLocation(m_GridButton.getLocationOnScreen());

                m_Dialog.setVisible(true);

                setGlassPanelVisible(true);
            }
        };

        m_GridButton   =  UITools.createButton(action, ResUI.loadIcon("i_browser_settings_primary.png"), ResUI.loadIcon("i_browser_settings_selected.png"), ResUI.loadIcon("i_browser_settings_selected.png"), ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, "ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS",true);

        m_GridButton.setBackground(Color.BLACK);
        m_GridButton.setOpaque(false);
        // Initial placement only; the grid action moves the dialog to the button's screen location
        // each time it opens.
        m_Dialog.setLocationRelativeTo(m_GridButton);
        UsageTrackingTools.register(m_GridButton, "ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS", "PanoramicScrollPanel");
        action = new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                onQuickshot();
            }
        };
        m_QuickshotButton = UITools.createButton(action, ResUI.loadIcon("i_camera_primary.png"), ResUI.loadIcon("i_camera_selected.png"), ResUI.loadIcon("i_camera_selected.png"), ResImg3D.TIP_QUICKSHOT, "ResImg3D.TIP_QUICKSHOT",true);
        m_QuickshotButton.setOpaque(false);
        m_QuickshotButton.setBackground(Color.BLACK);
        m_QuickshotButton.setOpaque(false);
        UsageTrackingTools.register(m_QuickshotButton, "ResImg3D.TIP_QUICKSHOT", "PanoramicScrollPanel");


        // The maximise and restore actions each swap which of the two buttons is visible, so only
        // one of them shows at a time.
        action = new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                m_Controller.maximize(true, m_ModuleKey);
                m_MaximizeButton.setVisible(false);
                m_RestoreButton.setVisible(true);
            }
        };
        m_MaximizeButton   = UITools.createButton(action, ResUI.loadIcon("i_expand_primary.png"), ResUI.loadIcon("i_expand_selected.png"), ResUI.loadIcon("i_expand_selected.png"), ResImg.TIP_IMAGE_MAXIMIZE, " ResImg.TIP_IMAGE_MAXIMIZE", true);
        UsageTrackingTools.register(m_MaximizeButton, "ResImg.TIP_IMAGE_MAXIMIZE", "PanoramicScrollPanel");

        action = new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                m_Controller.maximize(false, m_CubeContainer.getUIKey());
                m_RestoreButton.setVisible(false);
                m_MaximizeButton.setVisible(true);
            }
        };
        m_RestoreButton   = UITools.createButton(action, ResUI.loadIcon("i_decrease_primary.png"), ResUI.loadIcon("i_decrease_selected.png"), ResUI.loadIcon("i_decrease_selected.png"), ResImg.TIP_IMAGE_RESTORE, "ResImg.TIP_IMAGE_RESTORE", true);
        UsageTrackingTools.register(m_RestoreButton, "ResImg.TIP_IMAGE_RESTORE", "PanoramicScrollPanel");

        m_MaximizeButton.setBackground(Color.BLACK);
        m_MaximizeButton.setOpaque(false);
        m_RestoreButton.setBackground(Color.BLACK);
        m_RestoreButton.setOpaque(false);

        // Restore starts hidden, matching the unmaximised state; setMaximizeButtonState keeps the
        // pair in step from outside.
        m_RestoreButton.setVisible(false);

        // Side-bar column, top to bottom: maximise/restore, quickshot, grid settings, then the
        // scroll bar, separated by fixed struts.
        m_InnerEast = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_InnerEast.setBackground( Color.BLACK );
        m_InnerEast.add( Box.createVerticalStrut(16) );
        m_InnerEast.add( m_MaximizeButton );
        m_MaximizeButton.setAlignmentX(0.5f);
        m_InnerEast.add( m_RestoreButton );
        m_RestoreButton.setAlignmentX(0.5f);
        m_InnerEast.add( Box.createVerticalStrut(8) );
        m_InnerEast.add( m_QuickshotButton );
        m_QuickshotButton.setAlignmentX(.5f);
        m_InnerEast.add( Box.createVerticalStrut(8) );
        m_InnerEast.add( m_GridButton );
        m_GridButton.setAlignmentX(0.5f);
        m_InnerEast.add( Box.createVerticalStrut(4) );
        m_InnerEast.add( m_ScrollBar );

        m_InnerEast.add( Box.createVerticalStrut(16) );
        m_InnerEast.setOpaque(false);

        m_EastPanel     = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_EastPanel.setBackground(Color.BLACK);
        m_EastPanel.add(m_InnerEast);
        m_EastPanel.add(Box.createHorizontalStrut(1));
        m_EastPanel.setOpaque(false);
        m_BasePanel = new JPanel();

        m_BasePanel.setBackground(Color.BLACK);
        m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        // Start with a 1x1 grid showing only the offset-0 panel: setVisiblePanels(1, 0, 1) gives
        // min 6 and max 7, so list index 6 alone.
        int defaultW = 1;
        int defaultH = 1;
        int defaultFocus = 0;
        setVisiblePanels(defaultW, defaultFocus, defaultH);
        setLayout(new BorderLayout());
        add(m_BasePanel, BorderLayout.CENTER);

        m_EastPanel.setBackground(Color.BLACK);
        m_EastPanel.setMaximumSize(new Dimension(25, 9999));
        m_EastPanel.setPreferredSize(new Dimension(25, 9999));
        add(m_EastPanel, BorderLayout.EAST);

        // On resize the scroll bar is laid out again and the controller is told that this
        // container's panels changed size.
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent event) {
                m_ScrollBar.revalidate();
                m_Controller.panelResized(m_CubeContainer.getUIKey());
            }

        });

        // Installed only while the grid dialog is open (see setGlassPanelVisible); it then sees
        // every AWT mouse and key event in the application.
        m_EventListener = new AWTEventListener(){
            @Override
            public void eventDispatched(AWTEvent event) {
                if(event instanceof MouseEvent){
                    MouseEvent evt = (MouseEvent) event;
                    // 500 is MouseEvent.MOUSE_CLICKED, so only clicks act; presses, releases,
                    // motion and key events pass through untouched.
                    if(evt.getID() == 500){
                        if (m_Dialog != null && m_Dialog.isShowing()  && m_GridButton.isShowing()){
                            Point dloc = m_Dialog.getLocationOnScreen();
                            Point gloc = m_GridButton.getLocationOnScreen();
                            Rectangle drec = new Rectangle(dloc.x, dloc.y, m_Dialog.getWidth(), m_Dialog.getHeight());
                            Rectangle grec = new Rectangle(gloc.x, gloc.y, m_GridButton.getWidth(), m_GridButton.getHeight());
                            Point mousePoint = evt.getLocationOnScreen();
                            // A click outside both the dialog and the grid button closes the
                            // dialog and removes this listener. A click on the button itself
                            // leaves the dialog open.
                            if(!drec.contains(mousePoint) && !grec.contains(mousePoint)){
                                m_Dialog.dispose();
                                setGlassPanelVisible(false);
                            }

                        } else if(!m_GridButton.isShowing()){
                            // If the grid button is no longer showing, the dialog is closed and
                            // the listener removed whatever was clicked.
                            m_Dialog.dispose();
                            setGlassPanelVisible(false);
                        }
                    }
                }
            }
        };
    }



    public void setScrollBarVisible(boolean visible) {
        m_InnerEast.setVisible(true);

    }

    // Adding the global listener goes with disabling the object browser keys, and removing it goes
    // with enabling them again. A true call should be matched by a later false call so that the
    // listener does not stay installed.
    @Override
    public void setGlassPanelVisible(boolean visible){
        if (visible){
            Toolkit.getDefaultToolkit().addAWTEventListener(m_EventListener, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            m_CubeContainer.setObjectBrowserKeysEnabled(false);
        } else {
            Toolkit.getDefaultToolkit().removeAWTEventListener(m_EventListener);
            m_CubeContainer.setObjectBrowserKeysEnabled(true);
        }
    }

    // Turns x columns by y rows into a focus cell near the middle of the grid, where offset 0 will
    // sit, then rebuilds the grid. fy is the middle row, the upper of the two middle rows when y
    // is even, and fx is x/2. Example x=3, y=2: fy=0, fx=1, focus=1, so setVisiblePanels(6, 1, 2)
    // shows list indices 5..10 (offsets -1..4), with offset 0 in the second cell. A non-positive x
    // only closes the dialog.
    @Override
    public void setGridSize( int x, int y, boolean store)
    {
        m_GridButton.setSelected(false);
        m_Dialog.dispose();
        int fy;
        int focus;
        if (x> 0){
            int fx = 0;
            if(y%2 == 0){
                fy = (int)(1.0*(double)y /(2.0))-1;
            } else {
                fy = (int)(1.0*(double)y/2.0);
            }
            fx = (int)(1.0*((double)x)/(2.0));
            focus = (fy*x + fx);
            // Only a real change in panel count or rows is reported to the controller. Only then
            // is autofocus switched off, and only for a grid larger than 1x1.
            boolean change = setVisiblePanels(x*y, focus, y);
            if(change){
                m_Controller.gridSizeChanged(x*y, y, focus, change, m_ModuleKey);

                if(m_Controller.getPanoramicAutofocus(m_ModuleKey) && (x > 1 || y > 1)){
                    m_Controller.setPanoramicAutofocusMode(m_CubeContainer.getUIKey(), false);
                }
            }
        }

    }

    // Hands the visible panels, row count and print options to the container's quickshot on the
    // calling thread. It then starts a thread that turns the controller's quickshot mode on, waits
    // 200 ms and turns it off; any exception in that thread is ignored.
    private void onQuickshot()
    {
        Thread invertThread = new Thread( new Runnable() {

            @Override
            public void run() {
                try
                {

                    // Colour is drawn before print is hit
                    m_Controller.quickshot(m_ModuleKey, true);

                    Thread.sleep(200);
                    // Then set back to normal
                    m_Controller.quickshot(m_ModuleKey, false);
                }
                catch (Exception e)
                {
                    // no remedial action, just failing to swap colours nicely
                }
            }
        });

        IPrintablePanel[] panels = getVisiblePanels();

        // Each print flag is an integer local setting that counts as on only when it equals 1. The
        // colour flag defaults to on and the other three to off.
        boolean colorImg = CLocalSettings.getIntVal(530, 1)      == 1;
        boolean highRes  = CLocalSettings.getIntVal(531, 0)         == 1;
        boolean largeFonts = CLocalSettings.getIntVal(533, 0)    == 1;
        boolean printAsShown = CLocalSettings.getIntVal(534, 0) == 1;

        PrintOptions options = new PrintOptions(colorImg, highRes, largeFonts, printAsShown);
        m_CubeContainer.onQuickshot(panels, m_CurrentRowCnt, true, false, false, false, options);
        invertThread.start();
    }

    // Both branches create 16 panels for offsets -m_Focus up to 15 - m_Focus, in order, so list
    // index = offset + m_Focus. The module key "PP" gets PanoramicPanel and any other key gets
    // PanoramicPlanPanel. Each panel is registered with the controller as a listening panel under
    // the container's UI key.
    protected void createPanels(){
        PanoramicPanel   panel;
        Color 			 color		= CubeOrientation.PANORAMA;
        Color            printcolor = CubeOrientation.PANORAMA;



        if (m_ModuleKey.equals("PP") ){
            // max is exclusive: 16 - 6 = 10, so the offsets run from -6 to 9.
            int max = (16 - m_Focus);
            for (int i = -1 * m_Focus; i < max; i++) {
                if (i == 0){
                    color = CubeOrientation.PANORAMA; // this is the panel that gets updated
                } else {
                    color = CubeOrientation.SECONDARY_PANORAMA; // all other panels
                }

                printcolor = CubeOrientation.PANORAMA;
                panel      = new PanoramicPanel(m_Orientation, m_CubeContainer, m_Controller, m_ImageController, color, printcolor, i, m_ModuleKey);
                // The painter is not kept here; setVisiblePanels later adds
                // panel.getSlicePanelPainter() to the grid.
                AbstractSlicePanel[] panelArray = { panel };
                new SlicePanelPainter(panelArray);
                m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), panel);
                m_Panels.add(panel);
            }
        } else {
            int max = (16 - m_Focus);
            for (int i = -1 * m_Focus; i < max; i++)
            {
                if (i == 0){
                    color = CubeOrientation.PANORAMA; // this is the panel that gets updated
                } else {
                    color = CubeOrientation.SECONDARY_PANORAMA; // all other panels
                }
                printcolor = CubeOrientation.PANORAMA;

                // Stored in the PanoramicPanel vector, so it is laid out, searched and printed the
                // same way as the other branch's panels.
                PanoramicPlanPanel panoramicPlanPanel = new PanoramicPlanPanel(m_ImageController, m_Orientation, m_CubeContainer, m_Controller, color, printcolor, i,  m_ModuleKey);
                AbstractSlicePanel plnPanels[] = { (AbstractSlicePanel)panoramicPlanPanel };
                new SlicePanelPainter(plnPanels);
                m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), panoramicPlanPanel);
                m_Panels.add( panoramicPlanPanel );

            }
        }

    }

    // Registers every panel, visible or not, as a slice change listener of the given controller
    // under the container's UI key.
    public void linkSliceChanges(ActionController controller)
    {
        for (int i = 0; i < m_Panels.size(); i++)
        {
            controller.addSliceChangeListener(m_CubeContainer.getUIKey(), m_Panels.get(i));
        }
    }

    /**
     * Ask the UI to update the maximise/restore buttons depending on a passed flag to indicate its state
     * @param isMaximised true to show the restore button or false to show the maximise button
     */
    public void setMaximizeButtonState(boolean isMaximised)
    {
        m_MaximizeButton.setVisible(!isMaximised);
        m_RestoreButton.setVisible(isMaximised);
    }

    // Maps each visible list index to that panel's own position value, in grid order.
    public ArrayList<Integer> getVisiblePanelPositions(){
        ArrayList<Integer> ids = new ArrayList<Integer>(m_VisiblePanels.size());
        for( Integer i : m_VisiblePanels){
            ids.add(m_Panels.get(i).getPosition());
            RxLogWriter.LOG.debug("getVisiblePanelIds add: id:" +m_Panels.get(i).getPosition());
        }
        return ids;
    }

    // Shows panelCnt consecutive panels placed so that list index m_Focus lands in grid cell
    // focus; the run starts at m_Focus - focus. Example panelCnt 9, focus 4: indices 2..10
    // (offsets -4..4), with offset 0 in the centre of a 3x3 grid. Indices outside 0..15 are
    // skipped, which leaves fewer cells. The layout is rebuilt only when panelCnt or rows differ
    // from the stored values, so a new focus with the same count and rows changes nothing. The
    // method returns whether it rebuilt.
    public boolean setVisiblePanels(int panelCnt, int focus, int rows)
    {
        // will return a boolean if the arrangement changes.
        boolean change = false;

        if ((panelCnt != m_PanelCnt) || (rows != m_CurrentRowCnt))
        {
            m_PanelCnt = panelCnt;
            change = true;

            // Clear all current entries
            m_VisiblePanels.clear();

            m_BasePanel.removeAll();

            // GridLayout with a non-zero row count ignores the column argument and derives the
            // columns from the number of components added.
            m_BasePanel.setLayout(new GridLayout(rows, m_PanelCnt));

            int max = 0;
            int min = 0;

            min = m_Focus - focus;
            max = min + panelCnt;

            // reset the panels to unselected state
            for (PanoramicPanel spp : m_Panels){
                spp.setSelected(false, false);
            }

            // then all panels which are actually requisted, as in visisble in viewport
            for (int i = min; i <max; i++){
                if((i < 0) || (i >= m_Panels.size())){

                } else {

                    PanoramicPanel panel = m_Panels.get(i);
                    m_BasePanel.add(panel.getSlicePanelPainter());
                    // Every panel was deselected above, so afterwards only the panels in the grid
                    // are selected. The second argument is the generation state set by mode event
                    // 31.
                    panel.setSelected(true, m_GenerationState);
                    m_VisiblePanels.add(i);
                }
            }

            // validate lays out the newly added painters at once.
            m_BasePanel.validate();
        }
        // need to assign this outside of the check as it can get changed without panels changing
        m_CurrentRowCnt = rows;


        return change;
    }



    public int getRowCnt(){
        return m_CurrentRowCnt;
    }

    public int getPanelCnt(){
        return m_PanelCnt;
    }



    // Returns the visible panels as printables in grid order, or an empty array if none are
    // visible.
    public IPrintablePanel[] getVisiblePanels(){
        IPrintablePanel[] panels = new IPrintablePanel[m_VisiblePanels.size()];
        int ind = 0 ;
        for( Integer i : m_VisiblePanels){
            panels[ind] = m_Panels.get(i);
            ind++;

        }
        return panels;
    }

    public int getSlice(){
        return m_CurrentSlice;
    }

    public String getModuleKey(){
        return m_ModuleKey;
    }

    // Reads the offset-0 panel at index m_Focus without checking which panels are in the grid; the
    // full-size image getters below do the same.
    public boolean regenInProgress(){

        return m_Panels.get(m_Focus).regenInProgress;
    }

    public BufferedImage getFullSizeImage(){
        return (m_Panels.get(m_Focus)).getFullSizeImage();
    }

    public BufferedImage getFullSizeFastImage(){
        return (m_Panels.get(m_Focus)).getFullSizeFastImage();
    }

    // Mode event 31 sets the generation state used when panels are next selected. Event 74 resets
    // this module to a 1x1 grid, and event 84 applies the {columns, rows} array carried as the
    // event object. Events 74 and 84 act only when the event's module key matches this panel's.
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        int id = event.getID();

        boolean on = event.on();
        if ( id == 31){
            m_GenerationState = on;
        } else if ( id == 74 ){

            String moduleKey = event.getModuleKey();
            if(m_ModuleKey.equals(moduleKey)){
                setGridSize(1,1,true);
            }
        }

        if (id == 84 ){
            String moduleKey = event.getModuleKey();
            if(moduleKey.equals(m_ModuleKey)){
                // dims must hold at least two ints, columns then rows, in the order setGridSize
                // expects.
                int dims[] = (int[])event.getObject();
                setGridSize(dims[0], dims[1], true);
            }
        }
    }

    /**
     * Sets the scroll bar timer delay depending on whether slices are rendered; only applies while the timer is in use.
     *
     * @param mode denotes if slices are rendered or not
     */
    public void setScrollBarDelayOld(RenderMode mode){
        // Changes only the delays and never switches the timer path on or off; setScrollBarDelay
        // does both.
        if(m_UseScrollBarTimer) {
            if (mode == RenderMode.REND_NOREND) {
                RxLogWriter.LOG.debug("setScrollBarDelay: normal ");
                m_ScrollBarTimer.setInitialDelay(SCROLLBAR_DELAY_NORMAL);
                m_ScrollBarTimer.setDelay(SCROLLBAR_DELAY_NORMAL);
            } else {
                RxLogWriter.LOG.debug("setScrollBarDelay: rend ");
                m_ScrollBarTimer.setInitialDelay(SCROLLBAR_DELAY_REND);
                m_ScrollBarTimer.setDelay(SCROLLBAR_DELAY_REND);
            }
        }
    }


    // REND_NOREND selects immediate reporting; any other mode defers reports through the timer
    // with a 500 ms delay. The 50 ms delay is still set in the first case, but scroll input does
    // not restart the timer then.
    public void setScrollBarDelay(RenderMode mode){
        if (mode == RenderMode.REND_NOREND) {
            m_UseScrollBarTimer = false;
            RxLogWriter.LOG.debug("setScrollBarDelay: normal - scroll bar delay is disabled mode: " + mode);
            m_ScrollBarTimer.setInitialDelay(SCROLLBAR_DELAY_NORMAL);
            m_ScrollBarTimer.setDelay(SCROLLBAR_DELAY_NORMAL);
        } else {
            RxLogWriter.LOG.debug("setScrollBarDelay: rend, scroll bar delay is enabled  mode: " + mode);
            m_UseScrollBarTimer = true;
            m_ScrollBarTimer.setInitialDelay(SCROLLBAR_DELAY_REND);
            m_ScrollBarTimer.setDelay(SCROLLBAR_DELAY_REND);
        }
    }

    // Every handled event comes from a SliceModelPanoramic, whose current panoramic slice and
    // spline count drive the scroll bar. IDs 5, 0 and 16 always reset the bar to that slice with
    // range 0..spline count, and 5 also re-reads the render mode. IDs 40 and 44 only re-read the
    // render mode, and any other ID is ignored.
    @Override
    public void sliceChangePerformed(SliceChangeEvent event) {

        int                    id       = event.getID();
        int recalcEndsCount;

        if (id == 5 || id == 0 || id == 16 ){

            SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
            m_CurrentSlice  = sc.getCurrentPanoramic();
            if(id == 5){
                setScrollBarDelay(sc.getRendMode(m_ModuleKey));
            }
            recalcEndsCount = sc.getSplineCount();
            updatePanel(m_CurrentSlice, recalcEndsCount);

        } else if (id == 40 || id == 44 ){

            SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
            setScrollBarDelay(sc.getRendMode(m_ModuleKey));

        } else if(id == 17 || id == 18) {

            SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
            m_CurrentSlice  = sc.getCurrentPanoramic();

            // IDs 17 and 18 take the new slice and render mode, but reset the bar only when the
            // slice differs from the bar's current value.
            setScrollBarDelay(sc.getRendMode(m_ModuleKey));

            // skipped when unchanged to prevent useless regenerations
            if (m_CurrentSlice != m_ScrollBar.getValue()){
                updatePanel(m_CurrentSlice, sc.getSplineCount());
            }

        }

    }

    // Sets value current, extent 0 and range 0..max; for example current 4 with max 20 lets the
    // bar run from 0 to 20. The listener is detached meanwhile so that this update from the
    // controller is not sent back as a new sliceChange.
    public void updatePanel(int current, int max){

        m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
        m_ScrollBar.setValues(current, 0, 0, max);

        m_ScrollBar.setUnitIncrement(1);

        m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

    }

    // Searches only the visible panels and compares titles exactly with compareTo, returning null
    // when none matches. title must not be null, since compareTo is called on it.
    public PanoramicPanel getPanelWithTitle(String title){

        for( Integer i : m_VisiblePanels){
            PanoramicPanel p = m_Panels.get(i);
            RxLogWriter.LOG.debug("getPanelWithTitle: p.getPanelTitle():" + p.getPanelTitle() + "  title: " + title );
            if(title.compareTo(p.getPanelTitle()) == 0)
                return p;
        }
        RxLogWriter.LOG.debug("getPanelWithTitle not found");
        return null;
    }

    // Matches on each panel's position value, not its list index. Only visible panels are
    // searched, and null is returned if none matches.
    public PanoramicPanel getVisiblePanelById(int position){

        for( Integer i : m_VisiblePanels){
            PanoramicPanel p = m_Panels.get(i);
            if(m_Panels.get(i).getPosition() == position)
                return p;
        }
        return null;
    }

    // Returns the first visible panel whose isFocusPanel is true, or logs a debug message and
    // returns null when no visible panel qualifies.
    public PanoramicPanel getFocusPanel(){

        for( Integer i : m_VisiblePanels){
            PanoramicPanel p = m_Panels.get(i);
            if(p.isFocusPanel()) {
                return p;
            }
        }
        RxLogWriter.LOG.debug("\n PANORAMICSCROLLPANEL -> can't find focus panel! \n");

        return null;
    }


}
