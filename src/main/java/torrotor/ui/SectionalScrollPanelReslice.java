/*
 * A vertical scrollbar and a grid of resliced section panels that follow the slice position held
 * by an ActionController for one module key. The constructor builds a fixed set of sixteen
 * SectionalPlanPanelReslice instances, then the east-side buttons and scrollbar, and registers
 * itself and every panel as slice and mode listeners. Slice events update the cached slice index,
 * count and spacing, which updatePanel maps onto the scrollbar range. Scrollbar moves go back to
 * the controller as sliceChange calls, and the grid dialog picks how many panels show, always
 * centred on the panel with offset zero. Full arc mode switches the scrollbar from single slices
 * to whole section steps.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.SectionSliceEditor;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PrintOptions;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.res.ResImg3D;

import sellemex.types_3d.Constant3D;

/**
 * Acts as the grid size receiver for its own GridSelectionDlg, and as a slice and mode listener
 * registered under the module's UI key.
 */
public class SectionalScrollPanelReslice extends JPanel implements ActionModeChangeListener, 
SliceChangeListener,
IGridSizeReceiver
{
    /**
     * Filled once by createPanels with panels at offsets -m_Focus up to m_PanelCnt-m_Focus-1, so
     * the vector index is offset plus m_Focus; it is never resized afterwards.
     */
    private Vector<SectionalPlanPanelReslice> m_Panels = new Vector<SectionalPlanPanelReslice>();
    JScrollBar m_ScrollBar = null;
    private JButton m_GridButton;
    private JButton m_QuickshotButton;
    private JButton m_MaximizeButton;
    private JButton m_RestoreButton;
    private AbstractButton m_MirrorButton;
    private AbstractButton m_FullArcButton;
    private boolean m_MirrorSelected = false;
    private boolean m_FullArcSelected = false;
    JPanel m_BasePanel;
    JPanel m_EastPanel;
    GridSelectionDlg m_Dialog;
    /**
     * Vector index of the panel created with offset 0; setVisiblePanels counts its window start
     * from this index.
     */
    private int m_Focus = 6;
    /**
     * Must be 16 when createPanels runs because it sets how many panels are built; afterwards it
     * holds the number of panels currently shown in the grid.
     */
    private int m_PanelCnt = 16;
    LinkedList<BufferedImage> m_ImageCache = null;
    private CubeOrientation m_Orientation;
    private int m_CurrentRowCnt = 1;
    private ImageController m_ImageController;
    private ActionController m_Controller;
    private AdjustmentListener m_AdjustmentListener;
    private AbstractUI m_CubeContainer;
    private String m_ModuleKey;
    private int m_CurrentSlice;
    /**
     * Unrounded slice position from the model; m_CurrentSlice holds it rounded to the nearest
     * integer.
     */
    private double m_CurrentDSlice;
    private int m_SliceCnt;
    /**
     * Spacing between sections measured in slices (model distance divided by pixel size); used for
     * the full arc step size and the block increment.
     */
    private double m_SliceDistance;
    /**
     * Set by mode event 31; until it is true, slice events are ignored, and it is passed on when
     * panels are selected.
     */
    private boolean m_GenerationState = false;
    protected JPanel m_GlassPanel;
    protected RxDialog m_ParentWindow;
    private boolean m_ColorQuickShot = false;

    public SectionalScrollPanelReslice(
            CubeOrientation orient, 
            AbstractUI container, 
            ImageController imageController,
            ActionController controller, 
            String moduleKey, 
            RxDialog parentWindow)
    {
        super();
        m_Orientation = orient;
        m_CubeContainer = container;
        m_ImageController = imageController;
        m_Controller = controller;
        m_ModuleKey = moduleKey;
        m_ParentWindow = parentWindow;
        // Registration must happen before the panels exist so this panel hears slice events with
        // the same UI key as its children.
        m_Controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), this);
        m_Controller.addModeChangeListener(Constant3D.getUIKey(m_ModuleKey), this);
        
        // The glass pane must be captured before createGUI, which attaches the click-to-close
        // listener to it.
        m_GlassPanel = (JPanel)parentWindow.getGlassPane();
        // createPanels has to run before createGUI, because createGUI calls setVisiblePanels,
        // which indexes into m_Panels.
        createPanels();
        createGUI();
        m_Controller.setFullCrossSectionMode(Constant3D.getUIKey(m_ModuleKey), true);
        addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseExited(MouseEvent me)
                {
                    // An index of -1 clears any highlight when the pointer leaves this panel.
                    m_Controller.setHighlightedIndex(-1, m_ModuleKey);
                }
            });        
    } // constructor

    //##########################################
    //####### panel and gui initialization ##### 
    //##########################################
    
    private void createGUI()
    {
        m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
        m_ScrollBar.setMaximumSize(new Dimension(15, 9999));
        m_ScrollBar.setPreferredSize(new Dimension(15, 9999));
        m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
        // The listener turns a scrollbar value into an absolute slice position and sends it to the
        // controller, with the adjusting flag so it can tell a drag from a final value.
        m_AdjustmentListener = new AdjustmentListener()
        {
            public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent)
            {
                double index = adjustmentEvent.getValue();
                if (m_FullArcSelected)
                {
                    // in full arc mode the scroll value counts section steps, keep the sub-step offset
                    double dratio = m_CurrentDSlice / m_SliceDistance;
                    int ratio = (int)(m_CurrentDSlice / m_SliceDistance);
                    double min = (dratio-ratio) * m_SliceDistance;
                    index = (index * m_SliceDistance) + min;
                }
                // diff plus m_CurrentDSlice equals index, so the controller always receives the
                // absolute position computed above.
                double diff = index - m_CurrentDSlice;
                m_Controller.sliceChange(m_ModuleKey, diff + m_CurrentDSlice, 
                        m_ScrollBar.getValueIsAdjusting());
            }
        };
        m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

        SectionSliceEditor sectionEditor = new  SectionSliceEditor(m_Controller, m_ModuleKey);
        m_Controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), sectionEditor);
                // This panel is handed to the dialog as the IGridSizeReceiver, and the section
                // editor's panel is shown inside it; its slice listener was registered just
                // before.
                m_Dialog = new GridSelectionDlg(m_ParentWindow, this, sectionEditor.getPanel(), 4, 4, 20);

        // While the dialog is open the glass pane covers the window, so any click outside the
        // dialog lands here, closes it and hides the pane again.
        m_GlassPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me)
            {
                m_Dialog.dispose();
                m_GlassPanel.setVisible(false);
            }
        }); 

        @SuppressWarnings("serial")
        Action action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_GlassPanel.setVisible(true);
                // The dialog is placed at the grid button's screen position each time it opens, so
                // it follows the window if it moves.
                m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
                m_Dialog.setVisible(true);
            }
        };  
        
        m_GridButton =
            UITools.createButton (
                action,
                ResUI.loadIcon("i_browser_settings_primary.png"),
                ResUI.loadIcon("i_browser_settings_selected.png"),
                ResUI.loadIcon("i_browser_settings_selected.png"),
                ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS,
                "ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS",
                true
                );
        m_GridButton.setOpaque( false );
        m_Dialog.setLocationRelativeTo(m_GridButton);
        UsageTrackingTools.register(m_GridButton, "ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS", "SectionalScrollPanel");

        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                onQuickshot();
            }
        };  
        
        m_QuickshotButton =
            UITools.createButton (
                action,
                ResUI.loadIcon("i_camera_primary.png"),
                ResUI.loadIcon("i_camera_selected.png"),
                ResUI.loadIcon("i_camera_selected.png"),
                ResImg3D.TIP_QUICKSHOT,
                "ResImg3D.TIP_QUICKSHOT",
                true
                );
        m_QuickshotButton.setOpaque( false );
        UsageTrackingTools.register(m_QuickshotButton, "ResImg3D.TIP_QUICKSHOT", "SectionalScrollPanel");

        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Maximize and restore are paired: each action hides its own button and shows the
                // other, so exactly one is visible; setButtonState applies the same rule from
                // outside.
                m_Controller.maximize(true, Constant3D.getUIKey(m_ModuleKey));
                m_MaximizeButton.setVisible(false);
                m_RestoreButton.setVisible(true);
            }
        };  
        m_MaximizeButton =
            UITools.createButton (
                action,
                ResImg.loadIcon("i_image_maximize_black_16.png"),
                ResImg.loadIcon("i_image_maximize_black_16_h.png"),
                ResImg.loadIcon("i_image_maximize_black_16_s.png"),
                ResImg.TIP_IMAGE_MAXIMIZE,
                "ResImg.TIP_IMAGE_MAXIMIZE",
                true
                );
        UsageTrackingTools.register(m_MaximizeButton, "ResImg.TIP_IMAGE_MAXIMIZE", "SectionalScrollPanel");

        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_Controller.maximize(false, Constant3D.getUIKey(m_ModuleKey));
                m_RestoreButton.setVisible(false);
                m_MaximizeButton.setVisible(true);
            }
        };  
        m_RestoreButton =
            UITools.createButton (
                action,
                ResImg.loadIcon("i_image_restore_black_16.png"),
                ResImg.loadIcon("i_image_restore_black_16_h.png"),
                ResImg.loadIcon("i_image_restore_black_16_s.png"),
                ResImg.TIP_IMAGE_RESTORE,
                "ResImg.TIP_IMAGE_RESTORE",
                true
                );
        UsageTrackingTools.register(m_RestoreButton, "ResImg.TIP_IMAGE_RESTORE", "SectionalScrollPanel");
        
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Mirror state is kept by flipping this field on every click rather than reading
                // the button, so it must stay in step with m_MirrorButton; setMirrorValue sets
                // both together.
                m_MirrorSelected = !m_MirrorSelected;               
                m_Controller.mirrorView(
                        m_ModuleKey, 
                        m_MirrorSelected);
            } // actionPerformed(ActionEvent)
        };
        m_MirrorButton =
            Img3DModule.createButton (
                action,
                ResImg.loadIcon("i_mirror_white_20.png"),
                ResImg.loadIcon("i_mirror_white_20_s.png"),
                ResImg.loadIcon("i_mirror_white_20_h.png"),
                ResImg3D.L_MIRROR_CROSS_SECTIONS,
                "ResImg3D.L_MIRROR_CROSS_SECTIONS",
                true );
        m_MirrorButton.setEnabled( true );
        m_MirrorButton.setAlignmentX( Component.LEFT_ALIGNMENT );
        m_MirrorButton.setAlignmentY( Component.TOP_ALIGNMENT );
        UsageTrackingTools.register(m_MirrorButton, "ResImg3D.L_MIRROR_CROSS_SECTIONS", "SectionalScrollPanel");
        
        action =  new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The full arc flag is read from the button's selected state, told to the
                // controller, and the scrollbar range is rebuilt immediately because its units
                // change.
                m_FullArcSelected = m_FullArcButton.isSelected();
                m_Controller.setFullCrossSectionMode(Constant3D.getUIKey(m_ModuleKey), m_FullArcSelected);
                updatePanel();
            } // actionPerformed(ActionEvent)
        };
        
        m_FullArcButton =
            Img3DModule.createButton (
                action,
                ResImg.loadIcon("i_locked_16.png"),
                ResImg.loadIcon("i_locked_16_s.png"),
                ResImg.loadIcon("i_locked_16_h.png"),
                ResImg3D.L_FULL_ARC_MODE,
                "ResImg3D.L_FULL_ARC_MODE",
                true );
        m_FullArcButton.setEnabled( true );
        m_FullArcButton.setAlignmentX( Component.LEFT_ALIGNMENT );
        m_FullArcButton.setAlignmentY( Component.TOP_ALIGNMENT );
        UsageTrackingTools.register(m_FullArcButton, "ResImg3D.L_FULL_ARC_MODE", "SectionalScrollPanel");

        m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_MirrorButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_FullArcButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        // Only the maximize button starts visible.
        m_RestoreButton.setVisible(false);
        m_EastPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        JPanel eastInner = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel scrollPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.add(Box.createVerticalStrut(1));
        buttonPanel.add(m_QuickshotButton);
        buttonPanel.add(m_GridButton);
        buttonPanel.add(Box.createVerticalStrut(1));
        scrollPanel.add(Box.createVerticalStrut(1));
        scrollPanel.add(m_ScrollBar);
        eastInner.add(buttonPanel);
        eastInner.add(scrollPanel);
        m_EastPanel.add(Box.createVerticalStrut(1));
        m_EastPanel.add(eastInner);
        m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        eastInner.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        m_BasePanel = new JPanel();
        m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        // With m_PanelCnt still 16, asking for 1 panel in 1 row always counts as a change, so the
        // grid starts with just the offset-0 panel.
        setVisiblePanels(1,0,1);
        setLayout(new BorderLayout());
        add(m_BasePanel, BorderLayout.CENTER);
        add(m_EastPanel, BorderLayout.EAST);
        eastInner.setOpaque(false);
        buttonPanel.setOpaque(false);
        scrollPanel.setOpaque(false);
        m_EastPanel.setOpaque(false);
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent event)
            {
                // Every resize of this panel is reported to the controller under the UI key.
                m_Controller.panelResized(Constant3D.getUIKey(m_ModuleKey));
            }
        });
    }

    /**
     * Scroll moves stop reaching the controller only until the next updatePanel call, which adds
     * the listener back.
     */
    public void freezeScroll()
    {
        m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
    }
        
    public void setGlassPanelVisible(boolean visible)
    {
        m_GlassPanel.setVisible(false);
    }

    /**
     * Chooses the focus cell near the grid centre and shows that many panels. Example x 4, y 4: fy
     * is 4/2-1 = 1, fx is 2, focus 1*4+2 = 6. Example x 3, y 3: fy 1, fx 1, focus 4. A zero or
     * negative x does nothing.
     */
    public void setGridSize(int x, int y, boolean store)
    {
        // The grid button is deselected whether or not a valid size was passed.
        m_GridButton.setSelected(false);
        if (x > 0)
        {
            int fx = 0;
            int fy = 0;
            if (y%2 == 0)
            {
                fy = (int)(1.0*y/2.0) - 1;
            }
            else
            {
                fy = (int)(1.0*y/2.0);                                    
            }
            fx = (int)(1.0*x/2.0);
            
            int focus = fy*x + fx;
            // The controller is told only when the panel count or row count differs from the
            // current grid.
            boolean change = setVisiblePanels(x*y, focus, y);
            if (change)
            {
                m_Controller.gridSizeChanged(x*y, y, focus, 
                        false, m_ModuleKey);
            }
        }
    }

    public void colorQuickShot(boolean colorQS)
    {
    	m_ColorQuickShot = colorQS;
	}

	//################################
    //####### callbacks ##############
    //################################    
    
    private void onQuickshot()
    {
        // The quickshot on/off pair runs on its own thread so the 200 ms sleep between the two
        // calls does not block the event thread; the thread is started only after the container
        // call returns.
        Thread invertThread = new Thread(new Runnable()
        {
            public void run() 
            {
                try
                {
                    m_Controller.quickshot(m_ModuleKey, true);
                    Thread.sleep(200);
                    m_Controller.quickshot(m_ModuleKey, false);
                }
                catch (Exception ex)
                {
                }
            } // run()
        });           
        IPrintablePanel[] panels = getVisiblePanels();
        PrintOptions options = new PrintOptions(m_ColorQuickShot, false, false, false);
        m_CubeContainer.onQuickshot(panels, m_CurrentRowCnt, false, 
        		false, false, false, options);
        invertThread.start();
    } // onQuickshot()
    
    //###############################
    //##### initialization ##########
    //###############################
    
    private void createPanels()
    {
        int max = m_PanelCnt-m_Focus;
        for (int i=-1*m_Focus;i<max;i++)
        {
            Color color;
            if (i == 0)
            {
                color = CubeOrientation.SAGITTAL;
            }
            else
            {
                color = CubeOrientation.SECONDARY_SAGITTAL;
            }
            SectionalPlanPanelReslice panel = 
                new SectionalPlanPanelReslice(m_Orientation, m_CubeContainer, 
                        m_ImageController, m_Controller, color, i, m_ModuleKey);
            // Each panel listens for slice and mode events on the same UI key as this panel.
            m_Controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), panel);
            m_Controller.addModeChangeListener(Constant3D.getUIKey(m_ModuleKey), panel);
            m_Panels.add(panel);
        } // for
    } // createPanels()
    
    /**
     * Always the offset-0 panel, whatever grid is currently shown.
     */
    public SectionalPlanPanelReslice getFocusPanel()
    {
        return m_Panels.get(m_Focus);
    }

    /**
     * Adds every panel, shown or not, as a slice listener on a second controller; the existing
     * registrations stay in place.
     */
    public void linkSliceChanges(ActionController controller)
    {
        for (int i=0;i<m_Panels.size();i++)
        {
            controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), m_Panels.get(i));
        }        
    }

	public void setButtonState(boolean maximized)
    {
        m_MaximizeButton.setVisible(!maximized);
        m_RestoreButton.setVisible(maximized);
    }

    /**
     * Only turns mirroring on when bit 0x400 is set; a value without the bit leaves the current
     * mirror state unchanged.
     */
    public void setMirrorValue(int value)
    {
        if ((value & 0x400) == 0x400)
        {
            m_MirrorSelected = true;
            m_MirrorButton.setSelected(true);            
            m_Controller.mirrorView(m_ModuleKey, m_MirrorSelected);
        }
    }
    
    /**
     * Sets bit 0x400 when mirroring is on; otherwise the mask 0xfbff clears it and keeps only the
     * low 16 bits of the value.
     */
    public int getMirrorValue(int val)
    {
        int nval = val;
        if (m_MirrorSelected)
        {
            nval |= 0x400;
        }
        else
        {
            nval &= 0xfbff;
        }

        return nval;
    }

    public boolean getFullArcMode()
    {
        return m_FullArcSelected;
    }

    /**
     * Shows panelCnt consecutive panels so that grid cell focus holds the offset-0 panel. Returns
     * true only when the count or row count changed; a new focus alone with the same counts
     * rebuilds nothing.
     */
    public boolean setVisiblePanels(
        int panelCnt, 
        int focus, 
        int rows)
    {
        boolean change = false;
        if (panelCnt != m_PanelCnt ||
                rows != m_CurrentRowCnt)
        {

            m_PanelCnt = panelCnt;
            change = true;
            m_BasePanel.removeAll();
            // GridLayout ignores the column argument when rows is non-zero and derives the column
            // count from the number of components added.
            m_BasePanel.setLayout(new GridLayout(rows,m_PanelCnt));
            // Example panelCnt 9, focus 4: min is 6-4 = 2 and max 11, so vector indices 2 to 10
            // (offsets -4 to 4) are shown, with index 6 in cell 4. Counts whose window falls
            // outside 0 to 15 make get throw.
            int min = m_Focus-focus;
            int max  = min + panelCnt;
            // Every panel is deselected first so panels dropped from the grid do not stay
            // selected.
            for (SectionalPlanPanelReslice spp : m_Panels)
            {
                spp.setSelected(false, false);
            }
            for (int i=min;i<max;i++)
            {
                SectionalPlanPanelReslice panel = m_Panels.get(i);
                m_BasePanel.add(panel);
                panel.setSelected(true, m_GenerationState);
            }
            m_BasePanel.validate();
        }
        // The row count is stored even when nothing was rebuilt.
        m_CurrentRowCnt = rows;
        return change;
    }
    
    public int getRowCnt()
    {
        return m_CurrentRowCnt;
    }
    
    public int getPanelCnt()
    {
        return m_PanelCnt;
    }
    
    /**
     * Each component in the base panel is cast to IPrintablePanel; only SectionalPlanPanelReslice
     * instances are added there, so the cast relies on that class implementing the interface.
     */
    public IPrintablePanel[] getVisiblePanels()
    {
        Component[] c = m_BasePanel.getComponents();
        IPrintablePanel[] panels = new IPrintablePanel[c.length];
        for (int i=0;i<c.length;i++)
        {
            panels[i] = (IPrintablePanel)c[i];
        }
        return panels;
    }
    
    public String getModuleKey()
    {
        return m_ModuleKey;
    }

    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event)
    {
        // Mode 31 switches slice handling on or off; mode 57 syncs the full arc button and flag
        // without rebuilding the scrollbar.
        int id = event.getID();
        boolean on = event.on();
        if (id == 31)
        {
            m_GenerationState = on;
        }
        else if (id == 57)
        {
            m_FullArcButton.setSelected(on);
            m_FullArcSelected = on;
        }
    }

    @Override
    public void sliceChangePerformed(SliceChangeEvent event)
    {
        // Only events 1, 4 and 29 are handled, and only while m_GenerationState is true; the event
        // source is assumed to be a SliceModelPanoramic.
        int id = event.getID();
        if (id == 1 ||
                id == 4 ||
                id == 29)
        {
            if (m_GenerationState)
            {
                SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                boolean update = false;

                double dval = sc.getCurrentSlice(m_ModuleKey);
                // Rounds to nearest, so 23.5 becomes 24 and 23.4 becomes 23; the rounded value is
                // kept even when no update follows.
                m_CurrentSlice = (int)(dval+0.5);
                if (dval != m_CurrentDSlice)
                {
                    m_CurrentDSlice = dval;
                    update = true;
                }

                int val = sc.getSections().size();
                if (val != m_SliceCnt)
                {
                    m_SliceCnt = val;
                    update = true;
                }

                dval = sc.getDistance(m_ModuleKey)/sc.getPixelSize();
                if (dval != m_SliceDistance)
                {
                    m_SliceDistance = dval;
                    update = true;
                }

                // The scrollbar is rebuilt only when position, section count or spacing actually
                // changed, which keeps repeated events cheap.
                if (update)
                {
                    updatePanel();
                }
            }
        }
    }
    
    /**
     * The listener is removed while values are set so that setValues does not fire a sliceChange
     * back to the controller, then added again at the end.
     */
    public void updatePanel()
    {
        m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
        int min = 0;
        int max = m_SliceCnt-1;
        int current = m_CurrentSlice;
        // Spacing rounded to whole slices; used as the page step in normal mode.
        int intDist = (int)(m_SliceDistance + 0.5);
        // Example with 101 sections, slice 35, spacing 10: max 100/10 = 10, current 3, before 3,
        // after (100-35)/10 = 6, so max is cut to 9 and the bar runs 0 to 9 at value 3.
        if (m_FullArcSelected)
        {
            int ratio = (int)(m_CurrentDSlice / m_SliceDistance);
            max = (int)(max / m_SliceDistance);
            current = ratio;
            int before = (int)(m_CurrentSlice/m_SliceDistance);
            int after = (int)((m_SliceCnt-1-m_CurrentSlice)/m_SliceDistance);
            if (before+after < max)
            {
                max = before+after;
            }
        }
        // The extent is 0, so the value can reach max itself; in normal mode the range is 0 to
        // section count minus 1.
        m_ScrollBar.setValues(current, 0, min, max);
        // In full arc mode one scroll unit is already a whole section step, so the page step is 1
        // there.
        m_ScrollBar.setBlockIncrement(m_FullArcSelected ? 1 : intDist);
        m_ScrollBar.setUnitIncrement(1);            
        m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
    }
}
