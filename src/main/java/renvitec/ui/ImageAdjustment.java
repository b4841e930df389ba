/*
 * Builds the side tool column of an image viewer as stacked collapsible sections and keeps it
 * bound to one ImageControl. Each section is a label panel whose clicks open or close its content
 * through a shared PanelFiFo. setImageControl fills the fixed-size placeholders: it recreates the
 * levels, contrast/brightness, overview and history dialogs for the control and embeds their
 * content panes. Slider moves write low, high, gamma and sharpen into the image's last status-1 op
 * with operation code 2, and accepted levels edits, undo, redo and revert read that op back into
 * the sliders. Frame callbacks rebind to the control now showing the last seen image.
 */
package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.ContrastBrightnessDlg;
import belsatec.ui.IAdjustListener;
import belsatec.ui.IImageFrameListener;
import belsatec.ui.IPanelFiFoAction;
import belsatec.ui.IUndoListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageOpHistoryDlg;
import belsatec.ui.LevelsDlg;
import belsatec.ui.OverviewDlg;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;
import sellemex.types.CStudy;

/**
 * Acts as the adjust listener of its levels dialog, the undo listener of the current control's
 * undo controller and an image frame listener. All three roles feed the same refresh path of
 * dialog images, slider values and control selection.
 */
public class ImageAdjustment extends JPanel
        implements IAdjustListener, IUndoListener, IImageFrameListener {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction. When true, the width drops to 264 and the histogram, adjust, filter,
     * measurement, implant and history sections are left out of innerPanel. Toolbar ids switch to
     * the SMILEDESIGN set, and an extra hiding tool panel is added to the frame.
     */
    private boolean m_SmileDesign = false;
    /**
     * Vertical column holding every section. createGUI hands it to the frame as the tools holder,
     * and setImageControl revalidates it after swapping section contents.
     */
    public JPanel innerPanel;
    public JPanel overviewPanel;
    /**
     * Kept as fields because disableAdjustmentPanel measures their screen position and height.
     * m_AdjustLabelPanel stays null in m_SmileDesign mode, where no adjust section is built.
     */
    public JPanel m_HistoLabelPanel;
    public JPanel m_AdjustLabelPanel;
    /**
     * histoPanel, cbPanel, overviewPanel and m_HistoryPanel are placeholders whose children are
     * replaced each time setImageControl builds new dialogs; the section panels around them stay
     * in place.
     */
    public JPanel histoPanel;
    public JPanel adjustpanel;
    public JPanel cbPanel;
    public JPanel m_HistoryPanel;
    /**
     * Only onOK and onCancel use this, disposing it when set.
     */
    public RxDialog linked;
    public IRxApplication m_App;
    public MainImageFrame m_ImageFrame;

    public ImageControl m_ImageControl;
    /**
     * Image id of the current control's view image, or -1 when setImageControl got no view image.
     * frameChanged uses it to find the image again after a layout change and ignores values of 0
     * or below.
     */
    public int m_LastImageSeen;

    /**
     * Every rigid area and fixed size in the column derives from this width, so it must be final
     * before createGUI runs.
     */
    public int m_PanelWidth = 274;

    /**
     * Kept so each ImageOpHistoryDlg created later in setImageControl receives the same scroll
     * pane, whatever order the two setters are called in.
     */
    private JScrollPane m_ParentScrollPane;

    public ImageAdjustment(Frame owner, Component source, IRxApplication app, MainImageFrame mainFrame) {
        this(owner, source, app, mainFrame, false);
    }

    /**
     * The width is adjusted before createGUI because every placeholder and label panel is sized
     * from m_PanelWidth at build time. The minimum size is set afterwards with the chosen width
     * and a height of 100.
     */
    public ImageAdjustment(Frame owner, Component source, IRxApplication app, MainImageFrame mainFrame,
            boolean smileDesign) {
        m_SmileDesign = smileDesign;
        m_App = app;
        m_ImageFrame = mainFrame;
        if (m_SmileDesign) {
            m_PanelWidth = 264;
        }
        createGUI();
        setMinimumSize(new Dimension(m_PanelWidth, 100));
    }

    /**
     * Both frame callbacks funnel into frameChanged. This listener is registered at the start of
     * createGUI.
     */
    @Override
    public void imageListChanged(LinkedList<CDecodedImage> imageList) {
        RxLogWriter.LOG.debug("ImageAdjustment:IImageFrameListener:imageListChanged");
        frameChanged();
    }

    @Override
    public void studyChanged(CStudy study) {
        RxLogWriter.LOG.debug("ImageAdjustment:IImageFrameListener:studyChanged");
        frameChanged();
    }

    /**
     * Deferred to the event queue so the frame can finish its relayout before the lookup. Example:
     * if image 42 moved from one ImageControl to another, findControlByImageId(42) returns the new
     * one and setImageControl rebinds every dialog to it. A null result or the same control leaves
     * the panel untouched, and any exception is logged rather than propagated.
     */
    private void frameChanged() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (m_LastImageSeen > 0) {
                    try {
                        RxLogWriter.LOG
                                .debug("ImageAdjustment:frameChanged:see if layout change resulted in previous image being now in a different ImageControl");
                        ImageControl current = m_ImageFrame
                                .findControlByImageId(m_LastImageSeen);
                        if (current != null && current != m_ImageControl) {
                            RxLogWriter.LOG
                                    .debug("ImageAdjustment:frameChanged:set new control");
                            setImageControl(current);
                        }
                    } catch (Exception ex) {
                        RxLogWriter.LOG.error("ImageAdjustment:frameChanged", ex);
                    }
                }
            }
        });
    }

    /**
     * The initializer is replaced in createGUI by a PanelFiFo built with the design flag, so the
     * frame and every section see only the second instance.
     */
    PanelFiFo m_PanelFiFo = new PanelFiFo();
    /**
     * Source of the ids that tie each label panel's click handler to its PanelFiFo element. Each
     * section takes the next value when it is built, so ids are assigned in build order.
     */
    int fifo_counter = 0;

    /**
     * Builds the sections top to bottom and adds them to innerPanel in that order. Each
     * collapsible section follows one pattern: a content panel, a label panel from
     * PanelFiFo.getLabelPanel, a mouse listener toggling the element by id, and addElement
     * registering content and label. Non-smile with the implant license, ids run 0 overview, 1
     * histogram, 2 adjust, 3 filter, 4 view, 5 measurement, 6 annotation, 7 implant, 8 history. In
     * m_SmileDesign mode the ids are 0 overview, 1 histogram, 2 view and 3 annotation.
     */
    private void createGUI() {
        m_ImageFrame.addImageFrameListener(this);

        // Replaces the field's initial instance. It is handed to the frame just below, before any
        // element is registered, and later addElement calls go to this same object.
        m_PanelFiFo = new PanelFiFo((!m_SmileDesign));

        innerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        innerPanel.setOpaque(false);
        innerPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        m_ImageFrame.setToolsHolderFifo(m_PanelFiFo);
        m_ImageFrame.setToolsHolderPanel(innerPanel, m_PanelWidth);

        JPanel ocPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        ocPanel.setOpaque(false);
        ocPanel.setAlignmentX(0.5f);

        overviewPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        overviewPanel.setOpaque(false);
        overviewPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth, 102)));
        overviewPanel.setAlignmentX(0.5f);

        // Label panels carry the section title and width. The fourth child, index 3, is cast to
        // JLabel for addElement, so the label panel's layout must keep a JLabel at that index.
        JPanel m_OverviewLabelPanel = PanelFiFo.getLabelPanel(null, null, null,
                ResImg.L_IMAGE_OVERVIEW, true, m_PanelWidth, true, null,
                !m_SmileDesign);

        // The id is copied into a final local because the anonymous listener needs a value fixed
        // at build time, while fifo_counter keeps advancing for later sections.
        final int ffifo_counter = fifo_counter++;
        m_OverviewLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // Visibility is read at click time, so the same handler both opens and closes the
                // section, and PanelFiFo decides how other sections react.
                if (ocPanel.isVisible()) {
                    m_PanelFiFo.close(ffifo_counter);
                } else {
                    m_PanelFiFo.open(ffifo_counter);
                }
            }
        });
        int index = m_PanelFiFo.addElement(ffifo_counter, ocPanel,
                (JLabel) m_OverviewLabelPanel.getComponent(3), null, false);
        RxLogWriter.LOG
                .debug("\nImageAdjustment create overviewpanel fifo index: " + index);
        // The 8-pixel strut above and the 1-pixel strut below the overview placeholder fix its
        // spacing inside the group panel that also holds the label.
        ocPanel.add(Box.createVerticalStrut(8));
        ocPanel.add(overviewPanel);
        ocPanel.add(Box.createVerticalStrut(1));

        JPanel overviewGroupBorderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        overviewGroupBorderPanel.setOpaque(false);
        overviewGroupBorderPanel.setAlignmentX(0.5f);

        overviewGroupBorderPanel.add(m_OverviewLabelPanel);
        overviewGroupBorderPanel.add(ocPanel);
        innerPanel.add(overviewGroupBorderPanel);
        innerPanel.add(Box.createVerticalStrut(2));

        // -------- HISTOGRAM - PANEL ---------//
        JPanel hcPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        hcPanel.setOpaque(false);
        hcPanel.setAlignmentX(0.5f);
        histoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        histoPanel.setOpaque(false);
        histoPanel.setAlignmentX(0.5f);
        histoPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth, 102)));

        // The histogram section is registered in the PanelFiFo in both modes and takes an id, but
        // it is added to innerPanel only outside m_SmileDesign mode.
        m_HistoLabelPanel = PanelFiFo.getLabelPanel(null, null, null,
                ResImg.L_IMAGE_HISTOGRAM, true, m_PanelWidth, true, null,
                !m_SmileDesign);

        final int ffifo_counter2 = fifo_counter++;
        m_HistoLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (hcPanel.isVisible()) {
                    m_PanelFiFo.close(ffifo_counter2);
                } else {
                    m_PanelFiFo.open(ffifo_counter2);
                }
            }
        });
        m_PanelFiFo.addElement(ffifo_counter2, hcPanel,
                (JLabel) m_HistoLabelPanel.getComponent(3), null, false);
        hcPanel.add(Box.createVerticalStrut(2));
        hcPanel.add(histoPanel);
        hcPanel.add(Box.createVerticalStrut(2));
        if (!m_SmileDesign) {
            innerPanel.add(m_HistoLabelPanel);
            innerPanel.add(hcPanel);
            innerPanel.add(Box.createVerticalStrut(2));
        }

        // -------- Adjust PANEL ---------//
        adjustpanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        adjustpanel.setOpaque(false);
        adjustpanel.setAlignmentX(0.5f);

        // The placeholder is 16 pixels narrower than the column because the 8-pixel horizontal
        // struts on either side, added below, restore the full width: 258 + 16 = 274.
        cbPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        cbPanel.setAlignmentX(0.5f);
        cbPanel.setOpaque(false);
        cbPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth - 16, 83)));

        JPanel buffer_x = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buffer_x.setOpaque(false);
        buffer_x.add(Box.createHorizontalStrut(8));
        buffer_x.add(cbPanel);
        buffer_x.add(Box.createHorizontalStrut(8));

        adjustpanel.add(buffer_x);
        JPanel addPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        addPanel.setOpaque(false);
        // Revert, undo and redo act on whichever control is current when clicked and do nothing
        // while none is set. Completion comes back through the IUndoListener callbacks, which
        // refresh the dialogs.
        AbstractAction revertAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_ImageControl != null) {
                    m_ImageControl.getUndoController().revertToOriginal();
                }
            }
        };
        JButton revertButton = (JButton) ButtonFactory.createButton(revertAction,
                ResUI.loadIcon("i_revert_primary.png"),
                ResUI.loadIcon("i_revert_selected.png"), null, null, false,
                "ResImg.L_EDIT_REVERT", true);
        revertButton.setText(ResImg.L_EDIT_REVERT);
        UsageTrackingTools.register(revertButton, "ResImg.L_EDIT_REVERT");
        PanelFactory.createRoundShadedBorder(revertButton, false);
        revertButton.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.FALSE);
        // One Dimension instance is shared as maximum and preferred size by all three buttons, so
        // they lay out as equal 83 by 30 cells.
        Dimension but_dim = new Dimension(83, 30);
        revertButton.setMaximumSize(but_dim);
        revertButton.setPreferredSize(but_dim);
        // The pressed button shows the wait cursor while the undo call runs and gets the default
        // cursor back afterwards. Redo below follows the same steps.
        AbstractAction undoAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_ImageControl != null) {
                    ((JButton) ae.getSource())
                            .setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    m_ImageControl.getUndoController().undo();
                    ((JButton) ae.getSource())
                            .setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        };
        JButton undoButton = (JButton) ButtonFactory.createButton(undoAction,
                ResUI.loadIcon("i_undo_primary.png"),
                ResUI.loadIcon("i_undo_selected.png"), null, null, false,
                "ResImg.L_EDIT_UNDO", true);
        undoButton.setText(ResImg.L_EDIT_UNDO);
        UsageTrackingTools.register(undoButton, "ResImg.L_EDIT_UNDO");
        PanelFactory.createRoundShadedBorder(undoButton, false);
        undoButton.putClientProperty("CYREREX_PLAIN_BUTTON", false);
        undoButton.setMaximumSize(but_dim);
        undoButton.setPreferredSize(but_dim);

        AbstractAction redoAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_ImageControl != null) {
                    ((JButton) ae.getSource())
                            .setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    m_ImageControl.getUndoController().redo();
                    ((JButton) ae.getSource())
                            .setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        };
        JButton redoButton = (JButton) ButtonFactory.createButton(redoAction,
                ResUI.loadIcon("i_redo_primary.png"),
                ResUI.loadIcon("i_redo_selected.png"), null, null, false,
                "ResImg.L_EDIT_REDO", true);
        redoButton.setText(ResImg.L_EDIT_REDO);
        UsageTrackingTools.register(redoButton, "ResImg.L_EDIT_REDO");
        PanelFactory.createRoundShadedBorder(redoButton, false);
        redoButton.putClientProperty("CYREREX_PLAIN_BUTTON", false);
        redoButton.setMaximumSize(but_dim);
        redoButton.setPreferredSize(but_dim);
        // Four-pixel struts pin undo and revert to the edges, and the two glues share the spare
        // width so redo sits centred between them.
        addPanel.add(Box.createHorizontalStrut(4));
        addPanel.add(undoButton);
        addPanel.add(Box.createHorizontalGlue());
        addPanel.add(redoButton);
        addPanel.add(Box.createHorizontalGlue());
        addPanel.add(revertButton);
        addPanel.add(Box.createHorizontalStrut(4));
        adjustpanel.add(Box.createVerticalStrut(4));
        adjustpanel.add(addPanel);
        // The field now refers to the wrapper. The click handler below reads the field at click
        // time, and the wrapper is what PanelFiFo and disableAdjustmentPanel work with.
        adjustpanel = UITools.wrapInStrutPanel(adjustpanel);
        // Setting the maximum size of the whole panel
        Dimension ap = adjustpanel.getPreferredSize();
        adjustpanel.setMinimumSize(ap);
        adjustpanel.setSize(ap);
        adjustpanel.setMaximumSize(ap);

        if (!m_SmileDesign) {
            m_AdjustLabelPanel = PanelFiFo.getLabelPanel(null, null, null,
                    ResImg.L_IMAGE_ADJUST, true, m_PanelWidth, true, null,
                    !m_SmileDesign);
            final int ffifo_counter3 = fifo_counter++;
            m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent me) {
                    if (adjustpanel.isVisible()) {
                        m_PanelFiFo.close(ffifo_counter3);
                    } else {
                        m_PanelFiFo.open(ffifo_counter3);
                    }
                }
            });
            m_PanelFiFo.addElement(ffifo_counter3, adjustpanel,
                    (JLabel) m_AdjustLabelPanel.getComponent(3), null, false);

            innerPanel.add(m_AdjustLabelPanel);
            innerPanel.add(adjustpanel);
            innerPanel.add(Box.createVerticalStrut(2));
        }
        // -------- Filter PANEL ---------//
        JPanel fcPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        fcPanel.setOpaque(false);
        fcPanel.setAlignmentX(0.5f);

        // As with adjustpanel, the field ends up holding the wrapped panel. setImageControl later
        // empties and refills that wrapper with the control's processing buttons.
        m_FilterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_FilterPanel.setOpaque(false);
        m_FilterPanel.setAlignmentX(0.5f);
        m_FilterPanel = UITools.wrapInStrutPanel(m_FilterPanel);

        fcPanel.add(Box.createVerticalStrut(8));
        fcPanel.add(m_FilterPanel);
        fcPanel.add(Box.createVerticalStrut(8));

        if (!m_SmileDesign) {
            JPanel m_FilterLabelPanel = PanelFiFo.getLabelPanel(null, null, null,
                    ResImg.L_IMAGE_PROCESSING, true, m_PanelWidth, true, null,
                    !m_SmileDesign);

            final int ffifo_counter4 = fifo_counter++;
            m_FilterLabelPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent me) {
                    if (fcPanel.isVisible()) {
                        m_PanelFiFo.close(ffifo_counter4);
                    } else {
                        m_PanelFiFo.open(ffifo_counter4);
                    }
                }
            });
            m_PanelFiFo.addElement(ffifo_counter4, fcPanel,
                    (JLabel) m_FilterLabelPanel.getComponent(3), null, false);
            innerPanel.add(m_FilterLabelPanel);
            innerPanel.add(fcPanel);
            innerPanel.add(Box.createVerticalStrut(2));
        }
        // The column is registered under a different main toolbar id and title per mode. The
        // sub-toolbar ids used for each section below match the chosen main id.
        if (!m_SmileDesign) {
            RomexisToolBar.registerMainToolBar(innerPanel,
                    RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
                    ResBase.L_TOOLBAR_2DIMAGING_VERTICAL);
        } else {
            RomexisToolBar.registerMainToolBar(innerPanel,
                    RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
                    "SmileDesign");
        }

        // Outside this call, the smile toolbar lives in a hiding tool panel created on the frame
        // rather than in innerPanel.
        if (m_SmileDesign) {
            // SmileDesign button panel
            createSmileDesignPanels();
        }

        // -------- Zooming PANEL ---------//
        JPanel viewPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        viewPanel.setOpaque(false);
        viewPanel.setAlignmentX(0.5f);

        JPanel viewPanel1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        // Both branches pass the frame's zooming buttons and differ only in toolbar ids. This
        // section is built and added in both modes.
        if (m_SmileDesign) {
            viewPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1,
                    m_ImageFrame.m_ZoomingButtons, -6,
                    RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
                    RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S2, true, false);
        } else {
            viewPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1,
                    m_ImageFrame.m_ZoomingButtons, -6,
                    RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
                    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S1, true, false);
        }
        JPanel m_ViewLabelPanel = PanelFiFo.getLabelPanel(null, null, null,
                ResImg.L_TB_V_G1, true, m_PanelWidth, true, null, !m_SmileDesign);

        final int ffifo_counter8 = fifo_counter++;
        m_ViewLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (viewPanel.isVisible()) {
                    m_PanelFiFo.close(ffifo_counter8);
                } else {
                    m_PanelFiFo.open(ffifo_counter8);
                }
            }
        });
        m_PanelFiFo.addElement(ffifo_counter8, viewPanel,
                (JLabel) m_ViewLabelPanel.getComponent(3), null, false);
        viewPanel.add(Box.createVerticalStrut(8));
        viewPanel.add(viewPanel1);
        viewPanel.add(Box.createVerticalStrut(8));

        JPanel viewGroupBorderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        viewGroupBorderPanel.setOpaque(false);
        viewGroupBorderPanel.setAlignmentX(0.5f);

        viewGroupBorderPanel.add(m_ViewLabelPanel);
        viewGroupBorderPanel.add(viewPanel);
        innerPanel.add(viewGroupBorderPanel);
        innerPanel.add(Box.createVerticalStrut(2));

        if (!m_SmileDesign) {
            // -------- Measurements PANEL ---------//
            JPanel measPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            measPanel.setOpaque(false);
            measPanel.setAlignmentX(0.5f);

            // Outside m_SmileDesign mode only; both sides of the conditional give -6, so the row
            // argument equals the one used by the other toolbars.
            JPanel measPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G2,
                    m_ImageFrame.m_MeasurementButtons, (m_SmileDesign ? -6 : -6),
                    RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
                    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S2, true, false);
            measPanel.add(Box.createVerticalStrut(8));
            measPanel.add(measPanel1);
            measPanel.add(Box.createVerticalStrut(8));

            JPanel m_MeasLabelPanel = PanelFiFo.getLabelPanel(null, null, null,
                    ResImg.L_TB_V_G2, true, m_PanelWidth, true, null, !m_SmileDesign);

            final int ffifo_counter9 = fifo_counter++;
            m_MeasLabelPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent me) {
                    if (measPanel.isVisible()) {
                        m_PanelFiFo.close(ffifo_counter9);
                    } else {
                        m_PanelFiFo.open(ffifo_counter9);
                    }
                }
            });
            m_PanelFiFo.addElement(ffifo_counter9, measPanel,
                    (JLabel) m_MeasLabelPanel.getComponent(3), null, false);
            innerPanel.add(m_MeasLabelPanel);
            innerPanel.add(measPanel);
            innerPanel.add(Box.createVerticalStrut(2));
        }
        // -------- Annotation PANEL ---------//
        JPanel annoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        annoPanel.setOpaque(false);
        annoPanel.setAlignmentX(0.5f);

        JPanel annoPanel1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // In m_SmileDesign mode, where no measurement section exists, the title joins the G3 and
        // G2 labels with " & ". The same string titles both the toolbar and the section label.
        String toolBarTitle = ResImg.L_TB_V_G3;
        if (m_SmileDesign) {
            toolBarTitle = ResImg.L_TB_V_G3 + " & " + ResImg.L_TB_V_G2;
            annoPanel1 = RomexisToolBar.createToolBarPanel(toolBarTitle,
                    m_ImageFrame.m_DrawingButtons, (m_SmileDesign ? -6 : -6),
                    RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
                    RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S3, true, false);
        } else {
            annoPanel1 = RomexisToolBar.createToolBarPanel(toolBarTitle,
                    m_ImageFrame.m_DrawingButtons, (m_SmileDesign ? -6 : -6),
                    RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
                    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S3, true, false);
        }
        annoPanel.add(Box.createVerticalStrut(8));
        annoPanel.add(annoPanel1);
        annoPanel.add(Box.createVerticalStrut(8));

        JPanel m_AnnoLabelPanel = PanelFiFo.getLabelPanel(null, null, null,
                toolBarTitle, true, m_PanelWidth, true, null, !m_SmileDesign);

        final int ffifo_counter10 = fifo_counter++;
        m_AnnoLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (annoPanel.isVisible()) {
                    m_PanelFiFo.close(ffifo_counter10);
                } else {
                    m_PanelFiFo.open(ffifo_counter10);
                }
            }
        });
        m_PanelFiFo.addElement(ffifo_counter10, annoPanel,
                (JLabel) m_AnnoLabelPanel.getComponent(3), null, false);
        // In m_SmileDesign mode the annotation section starts collapsed. The call must come after
        // addElement so the id is already known to the PanelFiFo.
        if (m_SmileDesign) {
            m_PanelFiFo.close(ffifo_counter10);
        }
        innerPanel.add(m_AnnoLabelPanel);
        innerPanel.add(annoPanel);
        innerPanel.add(Box.createVerticalStrut(2));

        // The implant section is built only when feature 126 or 104 is licensed. In m_SmileDesign
        // mode its panel is created but never registered or added, so it does not appear.
        if (m_App.isFeatureLicensed(126)
                || m_App.isFeatureLicensed(104)) {
            // ------- Implant Panel ---------
            JPanel impPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            impPanel.setOpaque(false);

            JPanel impPanel1;
            if (m_SmileDesign) {
                impPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G4,
                        m_ImageFrame.m_ImplantButtons, -6,
                        RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
                        RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S4, true, false);
            } else {
                impPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G4,
                        m_ImageFrame.m_ImplantButtons, -6,
                        RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
                        RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S4, true, false);
            }
            impPanel.setAlignmentX(0.5f);
            impPanel.add(Box.createVerticalStrut(8));
            impPanel.add(impPanel1);
            impPanel.add(Box.createVerticalStrut(8));

            if (!m_SmileDesign) {
                JPanel m_ImpLabelPanel = PanelFiFo.getLabelPanel(null, null, null,
                        ResImg.L_TB_V_G4, true, m_PanelWidth, true, null,
                        !m_SmileDesign);

                final int ffifo_counter11 = fifo_counter++;
                m_ImpLabelPanel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent me) {
                        if (impPanel.isVisible()) {
                            m_PanelFiFo.close(ffifo_counter11);
                        } else {
                            m_PanelFiFo.open(ffifo_counter11);
                        }
                    }
                });
                m_PanelFiFo.addElement(ffifo_counter11, impPanel,
                        (JLabel) m_ImpLabelPanel.getComponent(3), null, false);
                innerPanel.add(m_ImpLabelPanel);
                innerPanel.add(impPanel);
                innerPanel.add(Box.createVerticalStrut(2));
            }
        }
        // ------- Object Browser Panel ---------
        m_ImageFrame.createAnnotationsAndMeasurementsObjectBrowser();

        // -------- History PANEL ---------//
        m_HistoryPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        UsageTrackingTools.setOnlyIdForRobot(m_HistoryPanel, "HistoryPanel");
        m_HistoryPanel.setAlignmentX(0.5f);
        m_HistoryPanel.setOpaque(false);
        // m_HistoryPanel is created in both modes because setImageControl always fills it. Only
        // outside m_SmileDesign mode does it get a 144-high placeholder, a label and a place in
        // innerPanel.
        if (!m_SmileDesign) {
            m_HistoryPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth, 144)));
            JPanel m_HistoryLabelPanel = PanelFiFo.getLabelPanel(null, null, null,
                    ResImg.L_TB_V_G5, true, m_PanelWidth, true, null, !m_SmileDesign);

            final int ffifo_counter12 = fifo_counter++;
            m_HistoryLabelPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent me) {
                    if (m_HistoryPanel.isVisible()) {
                        m_PanelFiFo.close(ffifo_counter12);
                    } else {
                        m_PanelFiFo.open(ffifo_counter12);
                    }
                }
            });
            m_PanelFiFo.addElement(ffifo_counter12, m_HistoryPanel,
                    (JLabel) m_HistoryLabelPanel.getComponent(3), null, false);
            innerPanel.add(m_HistoryLabelPanel);
            innerPanel.add(m_HistoryPanel);
            innerPanel.add(Box.createVerticalStrut(20));
        }

    }

    /**
     * Vertical box panel that satisfies the PanelFiFo action interface. Both callbacks only write
     * a debug log, so resize or activation notices leave its content as it is.
     */
    private class SmilePanel extends JPanel implements IPanelFiFoAction {
        public SmilePanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }

        @Override
        public void onContentResized(int availableHeight, int maxHeight) {
            RxLogWriter.LOG.debug("SmilePanel:: onContentResized");

        }

        @Override
        public void onPanelActivated(int availableHeight, int maxHeight) {
            RxLogWriter.LOG.debug("SmilePanel:: onPanelActivated");

        }

    }

    /**
     * Wraps the SmileDesign toolbar in a SmilePanel and gives it to the frame as a hiding tool
     * panel titled with the SmileDesign label.
     */
    private void createSmileDesignPanels() {
        JPanel smileButtonPanel = RomexisToolBar.createToolBarPanel(ResImg.L_SMILEDESIGN,
                m_ImageFrame.m_SmileDesignButtons, -6,
                RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
                RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S1, true, false);
        smileButtonPanel.setAlignmentX(0.5f);
        SmilePanel smilePanel = new SmilePanel();
        smilePanel.add(smileButtonPanel);
        smilePanel.setOpaque(false);
        m_ImageFrame.createHidingToolPanel(smilePanel, ResImg.L_SMILEDESIGN,
                "TP.SMILE_DESIGN");
    }

    /**
     * Called by the undo controller after revert. Both dialogs are reset, and the levels dialog
     * receives the original image as well as the levels image, falling back to the original when
     * no levels image exists.
     */
    @Override
    public void revertToOriginalDone() {
        RxLogWriter.LOG.debug("ImageAdjustment:revertToOriginalDone");
        // m_CBAdjustmentDlg is used without its own check; setImageControl creates it together
        // with m_LevelsDlg, so both are set once a control has been bound.
        if (m_LevelsDlg != null) {
            BufferedImage image[] = getCurrentImages();
            m_LevelsDlg.setImages(image[0], image[1]);
            m_LevelsDlg.reset();
            // The listener is detached during reset so any slider events raised by the reset
            // cannot reach stateChanged and write a fresh levels op. The final checkForLevelsOp
            // then reloads values from whatever op survives the revert.
            m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
            m_CBAdjustmentDlg.reset();
            m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
            checkForLevelsOp();
        }
    }

    /**
     * After undo, both image arguments are the levels image, or the plain image when none exists,
     * and the sliders are reloaded from the op list as it now stands. redoDone repeats the same
     * steps.
     */
    @Override
    public void undoDone() {
        RxLogWriter.LOG.debug("ImageAdjustment:undoDone");
        if (m_LevelsDlg != null) {
            BufferedImage image[] = getCurrentImages();
            m_LevelsDlg.setImages(image[1], image[1]);
            checkForLevelsOp();
        }
    }

    @Override
    public void redoDone() {
        RxLogWriter.LOG.debug("ImageAdjustment:redoDone");
        if (m_LevelsDlg != null) {
            BufferedImage image[] = getCurrentImages();
            m_LevelsDlg.setImages(image[1], image[1]);
            checkForLevelsOp();
        }
    }

    /**
     * Refreshes the levels dialog's images immediately. Unless the caller is closing, it rebuilds
     * the overview later on the event queue, so the scaled image is remade against the view's
     * current state before the new OverviewDlg reads it.
     */
    public void updateCurrentImage(boolean isClosing) {
        if (m_LevelsDlg != null) {
            BufferedImage image[] = getCurrentImages();
            m_LevelsDlg.setImages(image[1], image[1]);
            checkForLevelsOp();
        }
        if (!isClosing) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (m_ImageControl != null
                            && m_ImageControl.getImageView() != null) {
                        m_ImageControl.getImageView().makeScaledImage(true);
                        m_ImageControl.getImageView().getImageScale();

                        if (m_OverviewDlg != null) {
                            m_OverviewDlg.clear();
                        }
                        // Any previous overview is cleared first. The new one is embedded through
                        // setOverviewDlg and also stored on the control, so both point at the same
                        // instance.
                        m_OverviewDlg = new OverviewDlg(m_App.getMainFrame(), m_ImageFrame,
                                null, m_ImageControl, m_ImageControl.getImageView(),
                                m_PanelWidth);
                        setOverviewDlg(m_OverviewDlg);
                        m_ImageControl.m_OverviewDlg = m_OverviewDlg;
                    }
                }
            });
        }
    }

    /**
     * Drag deltas are halved with integer division before reaching the contrast dialog, which
     * truncates toward zero: dX 7 becomes 3 and dX -7 becomes -3. Nothing happens while no
     * contrast dialog exists.
     */
    public void adjustContrast(int dX, int dY) {
        RxLogWriter.LOG.debug("ImageAdjustment:adjustContrast:dX:" + dX + ":dY:" + dY);
        if (m_CBAdjustmentDlg != null) {
            m_CBAdjustmentDlg.mouseDragged(dX / 2, dY / 2, false);
        }
    }

    /**
     * ROI that was active on the control when setImageControl last ran; it decides which levels op
     * checkForLevelsOp and adjustmentAccepted may reuse.
     */
    CAnnotation m_LastROI = null;

    /**
     * Only identity is compared. For any other ROI the whole panel is rebuilt for the same
     * control, and setImageControl then records the control's active ROI rather than this
     * argument.
     */
    public void activateROI(CAnnotation ROI) {
        RxLogWriter.LOG.debug("ImageAdjustment:activateROI:" + ROI);
        if (m_LastROI == ROI) {
            RxLogWriter.LOG.debug(
                    "ImageAdjustment:activateROI:was already active ROI:" + ROI);
            return;
        }
        setImageControl(m_ImageControl);
    }

    /**
     * Non-null only while the gray overlay from disableAdjustmentPanel is in the layered pane. It
     * also stops a second overlay from being stacked.
     */
    JPanel disabler = null;
    JPanel m_FilterPanel;
    LevelsDlg m_LevelsDlg;
    ContrastBrightnessDlg m_CBAdjustmentDlg;
    OverviewDlg m_OverviewDlg;
    ImageOpHistoryDlg m_HistoryDlg;
    ChangeListener m_ChangeListener;

    /**
     * Covers the histogram and adjust sections with a half-transparent overlay when at least one
     * is showing. Height adds label height + content height + 16 for each showing section; for
     * example 20 + 102 + 16 and 20 + 120 + 16 give 294. Width comes from the histogram content, or
     * the adjust content when the histogram is hidden.
     */
    public void disableAdjustmentPanel() {
        if (disabler == null && histoPanel != null && adjustpanel != null
                && (histoPanel.isShowing() || adjustpanel.isShowing())) {
            int height = 0;
            Point p1 = null;
            Dimension d1 = null;
            if (histoPanel.isShowing()) {
                p1 = m_HistoLabelPanel.getLocationOnScreen();
                height += m_HistoLabelPanel.getHeight();

                height += histoPanel.getHeight();
                height += 16;
                d1 = histoPanel.getSize();
            } else {
                p1 = m_AdjustLabelPanel.getLocationOnScreen();
                d1 = adjustpanel.getSize();
            }
            if (adjustpanel.isShowing()) {
                adjustpanel.getLocationOnScreen();
                height += m_AdjustLabelPanel.getHeight();
                height += adjustpanel.getHeight();
                height += 16;
            } else {
                Point p2 = new Point(p1);
                p2.y += d1.height;
            }
            adjustpanel.getSize();

            // semi-transparent gray overlay covering the histogram and adjust panels
            disabler = new JPanel() {
                @Override
                public void paint(Graphics g) {
                    super.paint(g);
                    Graphics2D g2 = (Graphics2D) g;
                    Composite oldc = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                            0.5f));
                    g2.setColor(Color.GRAY);

                    g2.fillRect(0, 0, getWidth(), getHeight());
                    g2.setComposite(oldc);
                }
            };
            disabler.setBackground(Color.GRAY);
            // The empty handler still matters: Swing delivers mouse events to the deepest
            // component that has mouse listeners, so clicks stop at the overlay instead of
            // reaching the sliders beneath.
            disabler.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                }
            });
            disabler.setOpaque(false);
            disabler.setSize(new Dimension(d1.width, height));
            // The overlay goes into the window's layered pane at PALETTE_LAYER so it floats above
            // the normal content. The screen point is converted into the pane's coordinates before
            // positioning.
            JLayeredPane lp = ((RootPaneContainer) SwingUtilities
                    .getWindowAncestor(m_ImageFrame.getMainPanel())).getLayeredPane();
            lp.add(disabler, JLayeredPane.PALETTE_LAYER);
            SwingUtilities.convertPointFromScreen(p1, lp);
            disabler.setLocation(p1);
            disabler.setVisible(true);
        }
    }

    /**
     * Removes the overlay from the main frame's layered pane and clears the field, so a later
     * disableAdjustmentPanel can create a new one. The sections under it are repainted because the
     * overlay left no repaint behind.
     */
    public void enableAdjustmentPanel() {
        RxLogWriter.LOG.debug("ImageAdjustment:enableAdjustmentPanel!");
        if (disabler != null) {
            JLayeredPane lp = ((RootPaneContainer) m_App.getMainFrame())
                    .getLayeredPane();
            lp.remove(disabler);
            disabler.setVisible(false);
            disabler = null;
            innerPanel.invalidate();
            innerPanel.repaint();
            histoPanel.invalidate();
            histoPanel.repaint();
            adjustpanel.invalidate();
            adjustpanel.repaint();
        }
    }

    /**
     * Sets the levels dialog and sliders from the image's op list. The last op with status 1 is
     * used only when its operation code is 2 and its ROI fits: its annotation number must equal
     * the recorded ROI's id, or be 0 with no active ROI. With no such op both dialogs go to
     * defaults. When the list is null or empty neither branch runs and the dialogs keep their
     * values.
     */
    private void checkForLevelsOp() {
        if (m_ImageControl != null && m_ImageControl.getImageView().getViewImage() != null) {
            CDecodedImage cdi = m_ImageControl.getImageView().getViewImage();
            LinkedList<CImageOp> ops = cdi.getCImage().getImageOps();
            CImageOp levels = null;
            if (ops != null && !ops.isEmpty()) {
                CImageOp last = null;

                // status 1: active op
                for (CImageOp ciop : ops) {
                    if (ciop.getStatus() == 1) {
                        last = ciop;
                    }
                }
                // operation code 2: levels op
                if (last != null && last.getOperationCode() == 2) {
                    if (last.getAnnotationNumber() != 0) {
                        if (m_LastROI != null
                                && m_LastROI.getAnnotationID() == last
                                        .getAnnotationNumber()) {
                            RxLogWriter.LOG
                                    .debug("ImageAdjustment:last levels op is for current ROI, using it for init:"
                                            + last.getAnnotationNumber());
                        } else {
                            RxLogWriter.LOG
                                    .debug("ImageAdjustment:last levels op is for ROI, discarding for init:"
                                            + last.getAnnotationNumber());
                            last = null;
                        }
                    } else if (m_ImageControl.getActiveROI() != null) {
                        RxLogWriter.LOG
                                .debug("ImageAdjustment:last levels op is not for ROI and we have active ROI, discarding for init:"
                                        + last.getAnnotationNumber());
                        last = null;
                    }
                }

                if (last != null
                        && last.getOperationCode() == 2) {
                    levels = last;
                    int low = levels.getMinVal();
                    int high = levels.getMaxVal();
                    // A stored max of 0 or below is replaced by the image's max gray value before
                    // the dialog is set.
                    if (high <= 0) {
                        high = cdi.getMaxGray();
                    }
                    double gamma = levels.getGamma();
                    int sharpen = (int) levels.getFilterAmount();

                    // The levels dialog is updated first because range[2], the scale for the
                    // slider formulas below, is read back from it.
                    m_LevelsDlg.setValues(low, high, gamma, sharpen);
                    int range[] = m_LevelsDlg.getRange();
                    double max = range[2];
                    double contrast = 0;
                    double brightness = 0;
                    // (high + low) / 2 is integer division before widening, so low 0 and high 4095
                    // give mid 2047, not 2047.5.
                    double mid = (high + low) / 2;

                    // Inverse of the slider formulas in stateChanged. With max 4000, low 1000 and
                    // high 3000: mid 2000, brightness (1 - 0.5) * 100 - 50 = 0, contrast (100 -
                    // 2000 * 100 / 4000) / 2 = 25. With max 4095, low 0 and high 4095 the result
                    // is brightness 0.012 and contrast 0.
                    brightness = (1.0 - mid / max) * 100 - 50;
                    contrast = -((high - low) * 100.0 / max) + 100.0;
                    contrast /= 2;
                    RxLogWriter.LOG
                            .debug("ImageAdjustment:setting initial values from CImageOp:b:"
                                    + brightness + ":C:" + contrast + ":s:" + sharpen
                                    + ":l:" + low + ":h:" + high);

                    // Adding 0.5 before the int cast rounds positive values to the nearest
                    // integer, so 24.6 becomes 25. Sharpen is taken as the truncated filter
                    // amount.
                    int ib = (int) (brightness + 0.5);
                    int ic = (int) (contrast + 0.5);
                    final int is = sharpen;
                    // Slider updates run later on the event queue with the listener detached, so
                    // setting them cannot feed back into the levels op just read.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (m_CBAdjustmentDlg != null) {
                                m_CBAdjustmentDlg
                                        .removeChangeListeners(m_ChangeListener);
                                m_CBAdjustmentDlg.setSliders(ic, ib, is);
                                m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
                            }
                        }
                    });
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            RxLogWriter.LOG
                                    .debug("ImageAdjustment:setting initial values to zero");
                            if (m_ImageControl != null) {
                                // Default window: 0 to 255, widened to 0 to 4095 for 12- or 16-bit
                                // images, with gamma 1.0 and sharpen 0. The sliders all return to
                                // 0.
                                int maxval = 255;
                                if (cdi.getBitsPerPixel() == 12 || cdi.getBitsPerPixel() == 16) {
                                    maxval = 4095;
                                }
                                if (m_LevelsDlg != null) {
                                    m_LevelsDlg.setValues(0, maxval, 1.0, 0);
                                }
                                if (m_CBAdjustmentDlg != null) {
                                    m_CBAdjustmentDlg
                                            .removeChangeListeners(m_ChangeListener);
                                    m_CBAdjustmentDlg.setSliders(0, 0, 0);
                                    m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    public JPanel getInnerPanel() {
        return innerPanel;
    }

    /**
     * Builds a horizontal panel holding one button labelled Filter1 with no action attached.
     */
    private JPanel createFilterPanel() {
        JButton filter1 = new JButton("Filter1");
        JPanel filters = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        filters.add(filter1);
        return filters;
    }

    /**
     * Drops the control and hides the dialogs, but keeps the dialog fields. Later undo or levels
     * callbacks can still reach them until setImageControl replaces them.
     */
    public void clear() {
        m_ImageControl = null;
        if (m_CBAdjustmentDlg != null) {
            m_CBAdjustmentDlg.setVisible(false);
            m_CBAdjustmentDlg.clear();
        }
        if (m_OverviewDlg != null) {
            m_OverviewDlg.setVisible(false);
            m_OverviewDlg.clear();
        }
        if (m_LevelsDlg != null) {
            m_LevelsDlg.setVisible(false);
            m_LevelsDlg.clear();
        }
        if (m_HistoryDlg != null) {
            m_HistoryDlg.setVisible(false);
        }
    }

    @Override
    public void repaintFrame() {
    }

    @Override
    public void adjustmentRejected() {
    }

    /**
     * Called by the levels dialog when an edit is accepted. The latest levels op is reused only if
     * its annotation number matches the recorded ROI's id, or is 0 when no ROI is recorded.
     * Otherwise the given op is appended to the image. The sliders are then recomputed from the
     * stored values with the same formulas as checkForLevelsOp.
     */
    @Override
    public void adjustmentAccepted(CImageOp cimageOp) {
        if (m_ImageControl != null && m_ImageControl.getImageView().getViewImage() != null) {
            CDecodedImage cdi = m_ImageControl.getImageView().getViewImage();
            LinkedList<CImageOp> ops = cdi.getCImage().getImageOps();
            CImageOp levels = null;

            if (ops != null && !ops.isEmpty()) {
                CImageOp last = null;

                for (CImageOp ciop : ops) {
                    if (ciop.getStatus() == 1) {
                        last = ciop;
                    }
                }
                if (last != null && last.getOperationCode() == 2) {
                    levels = last;
                }
            }
            // Reuse is refused when the op's annotation number differs from the recorded ROI's id,
            // or, with no ROI recorded, when the op belongs to an ROI.
            if (levels != null && (m_LastROI != null
                    ? levels.getAnnotationNumber() != m_LastROI.getAnnotationID()
                    : levels.getAnnotationNumber() != 0)) {
                levels = null;
            }
            // A new op is appended and tagged with the image id. A reused op only takes over min,
            // max, gamma and filter amount, keeping its own identity and place in the list.
            if (levels == null) {
                levels = cimageOp;
                cdi.getCImage().removeInactiveImageOps();
                cdi.getCImage().addImageOp(levels);
                levels.setImageID(cdi.getImageID());
            } else {
                levels.setMinVal(cimageOp.getMinVal());
                levels.setMaxVal(cimageOp.getMaxVal());
                levels.setGamma(cimageOp.getGamma());
                levels.setFilterAmount(cimageOp.getFilterAmount());
            }

            int low = levels.getMinVal();
            int high = levels.getMaxVal();
            int sharpen = (int) levels.getFilterAmount();

            int range[] = m_LevelsDlg.getRange();
            double max = range[2];
            double contrast = 0;
            double brightness = 0;
            double mid = (high + low) / 2;

            brightness = (1.0 - mid / max) * 100 - 50;
            contrast = -((high - low) * 100.0 / max) + 100.0;
            contrast /= 2;

            RxLogWriter.LOG.debug("ImageAdjustment:setting values from LevelsDlg:b:"
                    + brightness + ":C:" + contrast + ":s:" + sharpen + ":l:" + low
                    + ":h:" + high);
            // Detaching the listener keeps setSliders from routing the new positions back through
            // stateChanged, which would otherwise rewrite the op just stored.
            m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
            m_CBAdjustmentDlg.setSliders((int) (contrast + 0.5), (int) (brightness + 0.5),
                    sharpen);
            m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
            // The history view is refreshed and the image is flagged as modified after every
            // accepted edit, including one that reused the existing op.
            m_HistoryDlg.update();
            cdi.setModifiedFlag();

        }

    }

    /**
     * Returns a two-slot array: slot 0 holds the decoded image and slot 1 its levels image,
     * falling back to slot 0. Both slots stay null when there is no control, view or view image,
     * so callers pass nulls through.
     */
    private BufferedImage[] getCurrentImages() {
        BufferedImage image[] = new BufferedImage[2];
        CDecodedImage viewImage = null;
        if (m_ImageControl != null && m_ImageControl.getImageView() != null
                && m_ImageControl.getImageView().getViewImage() != null) {
            viewImage = m_ImageControl.getImageView().getViewImage();
            image[0] = viewImage.getImage();
            if (viewImage.getLevelsImage() != null) {
                image[1] = viewImage.getLevelsImage();
            } else {
                image[1] = image[0];
            }
        }
        return image;
    }

    public ImageControl getImageControl() {
        return m_ImageControl;
    }

    public void setImageControl(ImageControl ic) {
        setImageControl(ic, true);
    }

    /**
     * Rebinds every section to ic. The old dialogs are cleared, new levels, contrast/brightness
     * and history dialogs are built, the sliders are synced from the op list, and the processing
     * toolbar and object browser are refreshed. ic must be non-null, since the dialog constructors
     * below dereference it even though the first guard tolerates null.
     */
    public void setImageControl(ImageControl ic, boolean updateObjectBrowser) {
        m_ImageControl = ic;
        BufferedImage image = null;
        CDecodedImage viewImage = null;
        // Reset before the guard, so a control without a view image leaves -1 and frameChanged
        // stops tracking.
        m_LastImageSeen = -1;
        if (ic != null && ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
            viewImage = ic.getImageView().getViewImage();
            if (viewImage.getCImage().isThumbnail()) {
                RxLogWriter.LOG
                        .debug("ImageAdjustment:setImageControl:image is thumbnail!");
            }
            image = viewImage.getImage();
            RxLogWriter.LOG.debug("ImageAdjustment:setImageControl:got image:"
                    + (image != null ? (image.getWidth() + ":" + image.getHeight())
                            : "null"));

            m_LastROI = ic.getActiveROI();
            // the levels image is used only when no ROI is active
            if (m_LastROI == null && viewImage.getLevelsImage() != null) {
                image = viewImage.getLevelsImage();
            }
            m_LastImageSeen = viewImage.getImageID();
        }

        // The old dialogs are cleared and dropped before the new ones are built, so no stale
        // dialog keeps listening to the previous control.
        if (m_CBAdjustmentDlg != null) {
            m_CBAdjustmentDlg.clear();
            m_CBAdjustmentDlg = null;
        }
        if (m_OverviewDlg != null) {
            m_OverviewDlg.clear();
            m_OverviewDlg = null;
        }
        if (m_LevelsDlg != null) {
            m_LevelsDlg.clear();
            m_LevelsDlg = null;
        }
        if (m_HistoryDlg != null) {
            m_HistoryDlg = null;
        }

        m_LevelsDlg = new LevelsDlg(m_App.getMainFrame(), null, ic, image,
                ic.getImageView(), ic.getActiveROI(), true, true);
        // Registering this object routes accepted levels edits into adjustmentAccepted.
        // setLevelsDlg then puts the dialog's content into the histogram placeholder.
        m_LevelsDlg.addAdjustListener(this);
        setLevelsDlg(m_LevelsDlg);
        m_CBAdjustmentDlg = new ContrastBrightnessDlg(m_App.getMainFrame(), null, false,
                ic, image, ic.getImageView(), ic.getActiveROI(), true);
        ((JPanel) m_CBAdjustmentDlg.getContentPane()).setBorder(null);
        // Translates a moved slider into new low, high and sharpen values on the levels dialog,
        // then stores them in the image's levels op. The slider kind comes from its
        // "Romexis.SliderType" client property. A slider without a recognised kind still writes
        // the dialog's current range into the op.
        m_ChangeListener = new ChangeListener() {
            // This method is called whenever the slider's value is changed
            @Override
            public void stateChanged(ChangeEvent e) {

                if (e.getSource() instanceof JSlider) {
                    JSlider slider = (JSlider) e.getSource();

                    Object op = slider.getClientProperty("Romexis.SliderType");
                    // The current window is read from the levels dialog: range[0] low, range[1]
                    // high, range[2] scale, range[3] sharpen.
                    int[] range = m_LevelsDlg.getRange();
                    int low = range[0];
                    int high = range[1];
                    int max = range[2];
                    int sharpen = range[3];
                    double gamma = m_LevelsDlg.getGamma();

                    if (op != null && op instanceof String) {
                        String type = (String) op;

                        // Contrast keeps the window's centre and sets its width to max * (1 - 2v /
                        // 100). With slider 25, max 4000, low 1000 and high 3000: mid 2000, width
                        // 2000, so low 1000 and high 3000, which checkForLevelsOp maps back to 25.
                        if (type == "C") {
                            int contrast = slider.getValue();
                            double mid = (high + low) / 2.0;

                            contrast *= 2;

                            double c = contrast / 100.0;

                            c = max * (1.0 - c);
                            low = (int) (mid - c / 2 + 0.5);
                            high = (int) (mid + c / 2 + 0.5);
                            int[] ld_range = m_LevelsDlg.getRange();
                            double ld_gamma = m_LevelsDlg.getGamma();

                            // updateValues is skipped when low, high, sharpen and gamma already
                            // equal the dialog's values, so repeated events for one position do
                            // not redo the update.
                            if (low == ld_range[0] && high == ld_range[1]
                                    && sharpen == ld_range[3] && gamma == ld_gamma) {
                                RxLogWriter.LOG.debug(
                                        "ImageAdjustment:Contrast Slider:same values already set");
                            } else {
                                m_LevelsDlg.updateValues(low, high, gamma, sharpen);
                            }
                            RxLogWriter.LOG.debug("Contrast value:" + slider.getValue()
                                    + ":low:" + low + ":high:" + high + ":mid:" + mid);

                        }
                        // Brightness keeps the window width and moves its centre to max * (1 - (v
                        // + 50) / 100). With max 4000 and width 2000: slider 0 centres at 2000,
                        // giving 1000 to 3000; slider 10 centres at 1600, giving 600 to 2600.
                        if (type == "B") {
                            RxLogWriter.LOG.debug("Brigthness value:" + slider.getValue()
                                    + ":low:" + low + ":high:" + high + ":max:" + max);
                            double brightness = slider.getValue();
                            double mid = (high + low) / 2.0;
                            double cont = high - low;
                            brightness += 50;
                            double c = brightness / 100.0;

                            c = max * (1.0 - c);
                            low = (int) (c - cont / 2 + 0.5);
                            high = (int) (c + cont / 2 + 0.5);
                            int[] ld_range = m_LevelsDlg.getRange();
                            double ld_gamma = m_LevelsDlg.getGamma();

                            if (low == ld_range[0] && high == ld_range[1]
                                    && sharpen == ld_range[3] && gamma == ld_gamma) {
                                RxLogWriter.LOG.debug(
                                        "ImageAdjustment:Brightness Slider:same values already set");
                            } else {
                                m_LevelsDlg.updateValues(low, high, gamma, sharpen);
                            }
                            RxLogWriter.LOG.debug("Brigthness value:" + slider.getValue()
                                    + ":low:" + low + ":high:" + high + ":mid:" + mid);

                        }
                        // Sharpen changes only the filter amount; low and high stay as read from
                        // the dialog.
                        if (type == "S") {
                            RxLogWriter.LOG.debug("Sharpen value:" + slider.getValue());
                            sharpen = slider.getValue();
                            int[] ld_range = m_LevelsDlg.getRange();
                            double ld_gamma = m_LevelsDlg.getGamma();

                            if (low == ld_range[0] && high == ld_range[1]
                                    && sharpen == ld_range[3] && gamma == ld_gamma) {
                                RxLogWriter.LOG.debug(
                                        "ImageAdjustment:Sharpen Slider:same values already set");
                            } else {
                                m_LevelsDlg.updateValues(low, high, gamma, sharpen);
                            }
                            RxLogWriter.LOG.debug("Sharpness value:" + slider.getValue()
                                    + ":low:" + low + ":high:" + high + ":mid:" + sharpen);

                        }
                    }
                    // The op update runs for every slider event once a view image exists, even
                    // when updateValues was skipped above.
                    if (m_ImageControl != null && m_ImageControl.getImageView()
                            .getViewImage() != null) {
                        CDecodedImage cdi = m_ImageControl.getImageView().getViewImage();
                        LinkedList<CImageOp> ops = cdi.getCImage().getImageOps();
                        CImageOp levels = null;

                        if (ops != null && !ops.isEmpty()) {
                            CImageOp last = null;

                            for (CImageOp ciop : ops) {
                                if (ciop.getStatus() == 1) {
                                    last = ciop;
                                }
                            }
                            if (last != null && last.getOperationCode() == 2) {
                                levels = last;
                            }
                        }

                        if (levels != null) {
                            CAnnotation ROI = m_ImageControl.getActiveROI();

                            // An op whose annotation number differs from the active ROI's id, or
                            // one tied to an ROI while none is active, is not edited in place.
                            if (ROI != null && ROI.getAnnotationID() != levels
                                    .getAnnotationNumber()) {
                                RxLogWriter.LOG
                                        .debug("ImageAdjustment:last levels op is for different ROI:"
                                                + levels.getAnnotationNumber() + ":"
                                                + ROI.getAnnotationID());
                                levels = null;
                            }
                            if (ROI == null && levels.getAnnotationNumber() != 0) {
                                RxLogWriter.LOG
                                        .debug("ImageAdjustment:last levels op is for ROI but there is no current ROI:"
                                                + levels.getAnnotationNumber());
                                levels = null;
                            }
                        }

                        // The new op is built with code 2 and the active ROI, tagged with the
                        // image id and appended after the inactive ops are removed.
                        if (levels == null) {
                            levels = new CImageOp(2,
                                    m_ImageControl.getActiveROI());
                            levels.setImageID(cdi.getImageID());
                            cdi.getCImage().removeInactiveImageOps();
                            cdi.getCImage().addImageOp(levels);
                        }
                        levels.setMinVal(low);
                        levels.setMaxVal(high);
                        levels.setGamma(gamma);
                        levels.setFilterAmount(sharpen);

                        cdi.setModifiedFlag();
                        m_HistoryDlg.update();
                    }
                }

            }
        };
        // The listener is attached before checkForLevelsOp, which detaches it only around its own
        // deferred setSliders calls.
        m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);

        checkForLevelsOp();

        setCBDlg(m_CBAdjustmentDlg);
        // The overview is built only when an image was found, and deferred so the view's scale is
        // read after pending layout work.
        if (image != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (m_ImageControl != null
                            && m_ImageControl.getImageView() != null) {
                        m_ImageControl.getImageView().getImageScale();

                        if (m_OverviewDlg != null) {
                            m_OverviewDlg.clear();
                        }
                        m_OverviewDlg = new OverviewDlg(m_App.getMainFrame(), m_ImageFrame,
                                null, m_ImageControl, m_ImageControl.getImageView(),
                                m_PanelWidth);
                        setOverviewDlg(m_OverviewDlg);
                        m_ImageControl.m_OverviewDlg = m_OverviewDlg;
                    }
                }
            });
        }
        // A fresh history dialog is built for the view image and the control's undo controller.
        // This object is added as an undo listener so revert, undo and redo reach the callbacks
        // above.
        m_HistoryDlg = new ImageOpHistoryDlg(m_App.getMainFrame(), viewImage,
                ic.getUndoController());
        m_HistoryDlg.setParentScrollPanel(m_ParentScrollPane);
        ic.getUndoController().addListener(this);
        ic.m_ImageOpHistoryDlg = m_HistoryDlg;
        m_HistoryDlg.hideLowerButtons();
        // The history placeholder and the filter wrapper are emptied before refilling, so repeated
        // setImageControl calls do not pile up panels.
        m_HistoryPanel.removeAll();
        JPanel panel = m_HistoryDlg.getBasePanel();
        Dimension pref = panel.getPreferredSize();

        int ysize = m_HistoryPanel.getSize().height;
        if (ysize < 144) {
            ysize = 144;
        }
        pref.width = m_PanelWidth;
        pref.height = ysize;
        pref.height = 9999;

        m_HistoryPanel.add(panel);
        m_FilterPanel.removeAll();
        // Each control supplies its own processing buttons; with none, an empty panel keeps the
        // section present but blank.
        LinkedList<AbstractButton> buttonList = ic.getIpToolbarButtons();
        JPanel buttonPanel;
        if (buttonList == null) {
            buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        } else if (m_SmileDesign) {
            buttonPanel = RomexisToolBar.createToolBarPanel("Image Processing", buttonList,
                    -UITools.DEFAULT_BUTTONS_PER_ROW,
                    RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
                    RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S5, true, false);
        } else {
            buttonPanel = RomexisToolBar.createToolBarPanel("Image Processing", buttonList,
                    -UITools.DEFAULT_BUTTONS_PER_ROW,
                    RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
                    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S5, true, false);
        }

        m_FilterPanel.add(buttonPanel);

        if (m_ImageFrame != null) {
            m_ImageFrame.updateAnnotationObjectBrowser(ic);
        }
        // The sections' contents were swapped after layout, so the column and this panel are
        // revalidated to pick up the new children.
        innerPanel.revalidate();
        invalidate();
        validate();

    }

    /**
     * Replaces the overview placeholder's content and pins both the placeholder and the embedded
     * panel to m_PanelWidth by 102, so the overview cannot change the column's height.
     */
    public void setOverviewDlg(OverviewDlg overview) {
        m_OverviewDlg = overview;
        m_OverviewDlg.getRootPane().setBorder(BorderFactory.createEmptyBorder());
        if (overviewPanel.getComponentCount() > 0) {
            overviewPanel.removeAll();
        }
        JPanel overviewp = m_OverviewDlg.getInnerPanel();
        overviewPanel.add(overviewp);
        Dimension rigid = new Dimension(m_PanelWidth, 102);
        overviewPanel.setMinimumSize(rigid);
        overviewPanel.setPreferredSize(rigid);
        overviewPanel.setMaximumSize(rigid);
        overviewPanel.setSize(rigid);
        overviewp.setMinimumSize(rigid);
        overviewp.setPreferredSize(rigid);
        overviewp.setMaximumSize(rigid);
        overviewp.setSize(rigid);
        overviewp.setOpaque(false);
    }

    /**
     * Hides the dialog's lower buttons and clears its border before its content pane is moved into
     * the histogram section.
     */
    public void setLevelsDlg(LevelsDlg levels) {
        m_LevelsDlg = levels;
        m_LevelsDlg.hideLowerButtons();
        m_LevelsDlg.getRootPane().setBorder(BorderFactory.createEmptyBorder());
        setHistoPanel(levels.getContentPane());

    }

    /**
     * Pins the histogram section to m_PanelWidth by 102, whatever the embedded container prefers.
     */
    public void setHistoPanel(Container histo) {
        if (histoPanel.getComponentCount() > 0) {
            histoPanel.removeAll();
        }
        histoPanel.add(histo);
        Dimension rigid = new Dimension(m_PanelWidth, 102);
        histoPanel.setMinimumSize(rigid);
        histoPanel.setPreferredSize(rigid);
        histoPanel.setMaximumSize(rigid);
        histoPanel.setSize(rigid);

    }

    /**
     * The root pane and content pane are made non-opaque so the column's background shows through
     * the embedded sliders.
     */
    public void setCBDlg(ContrastBrightnessDlg cb) {
        m_CBAdjustmentDlg = cb;

        m_CBAdjustmentDlg.getRootPane().setBorder(BorderFactory.createEmptyBorder());
        m_CBAdjustmentDlg.getRootPane().setOpaque(false);
        ((JPanel) m_CBAdjustmentDlg.getContentPane()).setOpaque(false);
        setCBPanel(m_CBAdjustmentDlg.getContentPane());

    }

    public void setCBPanel(Container histo) {
        if (cbPanel.getComponentCount() > 0) {
            cbPanel.removeAll();
        }
        cbPanel.add(histo);
        cbPanel.invalidate();
    }

    /**
     * Builds a centred bold white title on a gray background with alpha 128; glue on both sides
     * keeps the label in the middle.
     */
    private JPanel createLabPanel(String title) {
        JPanel annoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        JLabel l = new JLabel(title);

        annoPanel.setBackground(new Color(128, 128, 128, 128));
        l.setFont(l.getFont().deriveFont(Font.BOLD));
        l.setForeground(Color.WHITE);
        annoPanel.add(Box.createHorizontalGlue());
        annoPanel.add(l);
        annoPanel.add(Box.createHorizontalGlue());
        return annoPanel;
    }

    /**
     * Both handlers only dispose the linked dialog when one is set.
     */
    public void onCancel() {
        if (linked != null) {
            linked.dispose();
        }
    }

    public void onOK() {
        if (linked != null) {
            linked.dispose();
        }
    }

    /**
     * Always returns 0.
     */
    protected int getHelpCode() {
        return 0;
    }

    /**
     * Stores the pane for history dialogs created later and forwards it at once to the current
     * one, if any.
     */
    public void setParentScrollPanel(JScrollPane sp) {
        m_ParentScrollPane = sp;
        if (m_HistoryDlg != null) {
            m_HistoryDlg.setParentScrollPanel(sp);
        }
    }
}
