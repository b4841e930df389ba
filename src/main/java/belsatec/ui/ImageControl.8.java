package belsatec.ui;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;

/**
 * 
 * 
 * <p>
 * Title: ImageControl
 * </p>
 * <p>
 * Description: JPanel to show an image and do some painting on it
 * </p>
 * 
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {

  /** image model */
  protected ImageView m_ImageView;
  /** stack of smart pan images (MIP) */
  private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();
  /** annotation panel */
  private JPanel m_AnnotationPanel;
  /** image command toolbar */
  private JPanel m_ToolBar;
  /** smiledesing image command toolbar */
  private JPanel m_SmileDesignToolBar;
  /** panel at east side for stack scrollbar */
  private JPanel m_EastPanel;
  /** Panel for smiledesign toolbar row */
  private JPanel m_SmileDesignToolBarPanel;
  /** popup menu for the image */
  protected JPopupMenu m_PopupMenu;
  /** Button for maximization in fullscreen mode */
  private JButton m_ButtonMaximizeFullScreen;
  /** Button for closing the image */
  private JButton m_ButtonClose;
  /** Button for optimize contrast mode */
  protected JToggleButton m_ButtonOptimizeContrast;
  /**
   * Button that rotates the displayed image by 90 degrees, created in
   * createSmileDesignToolbarPanel.
   */
  protected JButton m_ButtonRotate;
  /** Button for optimize copy to clipboard */
  protected JButton m_ButtonCopyToClipboard;
  /** reference to adjustment dialog */
  private AdjustmentDlg m_AdjustmentDlg;
  /** reference to smart pan overview dialog */
  public OverviewDlg m_OverviewDlg;
  /** reference to parent */
  public MultiImageFrame m_Parent;

  /** flash light listener */
  private FlashlightListener m_FlashListener;
  
  /** specifies if ip operations are allowed or not*/
  protected boolean m_AllowIPoperations = true;
  
  /** specifies if the main frame should be refreshed or not*/
  protected boolean m_RefreshMainFrame = false;
  /** scrollbar for image stack viewing */
  private JScrollBar m_StackScrollBar;
  /** selected image index in stack */
  private int m_StackIndex = -1;
  
  /** image processing toolbar buttons */
  public LinkedList<AbstractButton> m_IpToolbarButtons;  
  
  /**
   * Creates JPanel with buttons for image manipulation (zooming, rotation,...)
   */
  protected void createSmileDesignToolbarPanel() {
    m_SmileDesignToolBar = PanelFactory.createEmptyPanel(0);
    // Moves the annotation panel out of the main toolbar into the smile design toolbar. m_ToolBar
    // and m_AnnotationPanel must already exist when this runs.
    m_ToolBar.remove(m_AnnotationPanel);
    m_SmileDesignToolBar.add(m_AnnotationPanel);
    LinkedList<AbstractButton> tb = new LinkedList<AbstractButton>();
    // set icons
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        copyToClipboardSmileDesign();
      }
    };
    m_ButtonCopyToClipboard = UITools.createButton(action, ResUI.loadImageIcon("i_camera_primary.png", false), ResUI
            .loadImageIcon("i_camera_selected.png", false), ResUI.loadImageIcon("i_camera_selected.png", false), ResImg.L_SNAPSHOT_TO_CLIPBOARD,
            "ResImg.L_SNAPSHOT_TO_CLIPBOARD", new Dimension(16, 16));
    tb.add(m_ButtonCopyToClipboard);
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        zoomActual();
      }
    };
    JButton btn = UITools.createButton(action, ResUI.loadImageIcon("i_image_onetoone_primary.png", false), ResUI
            .loadImageIcon("i_image_onetoone_selected.png", false), ResUI.loadImageIcon("i_image_onetoone_selected.png", false),
            ResImg.L_ZOOM_ACTUAL, "ResImg.L_ZOOM_ACTUAL", new Dimension(16, 16));
    tb.add(btn);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        zoomToFit();
      }
    };
    btn = UITools.createButton(action, ResUI.loadImageIcon("i_zoom_to_fit_primary.png", false), ResUI.loadImageIcon(
            "i_zoom_to_fit_selected.png", false), ResUI.loadImageIcon("i_zoom_to_fit_selected.png", false), ResImg.L_ZOOM_TO_FIT,
            "ResImg.L_ZOOM_TO_FIT", new Dimension(16, 16));
    tb.add(btn);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        zoomInOnce();
      }
    };
    btn = UITools.createButton(action, ResUI.loadImageIcon("i_zoom_in_primary.png", false), ResUI.loadImageIcon(
            "i_zoom_in_selected.png", false), ResUI.loadImageIcon("i_zoom_in_selected.png", false), ResImg.L_ZOOM_IN,
            "ResImg.L_ZOOM_IN", new Dimension(16, 16));
    tb.add(btn);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        zoomOutOnce();
      }
    };
    btn = UITools.createButton(action, ResUI.loadImageIcon("i_zoom_out_primary.png", false), ResUI.loadImageIcon(
            "i_zoom_out_selected.png", false), ResUI.loadImageIcon("i_zoom_out_selected.png", false), ResImg.L_ZOOM_OUT,
            "ResImg.L_ZOOM_OUT", new Dimension(16, 16));
    tb.add(btn);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        rotateImage();
      }
    };
    m_ButtonRotate = UITools.createButton(action, ResImg.loadIcon("i_edit_rotate_16.png"), null, ResImg
            .loadIcon("i_edit_rotate_16_s.png"), "Rotate image 90 degrees", "Rotate image 90 degrees", new Dimension(16, 16));
    tb.add(m_ButtonRotate);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setMaximizeFullScreen(true);
      }
    };
    ImageIcon buttonMaximizeFullScreenIcon = ResUI.loadImageIcon("i_expand_primary.png", false);
    m_ButtonMaximizeFullScreen = UITools.createButton(action, buttonMaximizeFullScreenIcon,
                                                      ResUI.loadImageIcon("i_expand_selected.png", false), ResUI.loadImageIcon("i_expand_selected.png", false),
                                                      ResImg.L_FULLSCREENMODE_TOOLTIP, "ResImg.L_FULLSCREENMODE_TOOLTIP", new Dimension(16, 16));
    tb.add(m_ButtonMaximizeFullScreen);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // With modifier bit 0x200 set on the click, every image is closed. Otherwise only this one
        // is closed.
        if ((e.getModifiers() & 0x200) != 0) {
          closeAllImages();
        }
        else {
          closeImage();
        }
      }
    };
    btn = UITools.createButton(action, ResUI.loadImageIcon("i_image_close_primary.png", false), ResUI.loadImageIcon(
            "i_image_close_selected.png", false), ResUI.loadImageIcon("i_image_close_selected.png", false), ResImg.TIP_IMAGE_CLOSE,
            "ResImg.TIP_IMAGE_CLOSE", new Dimension(16, 16));
    tb.add(btn);
    // Keeps a reference to the close button, which is also added to the toolbar list.
    m_ButtonClose = btn;

    JPanel tp = PanelFactory.createEmptyPanel(0);
    tp.setOpaque(false);
    // Registers the toolbar container under the smile design main toolbar id before the toolbar
    // panel for that id is created.
    RomexisToolBar.registerMainToolBar(tp, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_TITLE, ResBase.L_TOOLBAR_2DIMAGING_TITLE);
    m_SmileDesignToolBarPanel = RomexisToolBar.createToolBarPanel("SMILEDESIGN TITLE", tb, -1,
            RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_TITLE, RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_TITLE_S1, true, false);
    m_SmileDesignToolBarPanel.setBackground(LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_LIGHT);
    m_SmileDesignToolBarPanel.setOpaque(false);
    tp.add(m_SmileDesignToolBarPanel);
    tp.setOpaque(false);
    m_SmileDesignToolBar.add(tp);
    m_SmileDesignToolBar.setOpaque(false);
  }

  /**
   * rotate the image by 90 deg
   */
  protected void rotateImage(){
    RxLogWriter.LOG.debug("Rotate Image ");
    CDecodedImage cdimage = null;

    if (m_ImageView != null && (cdimage = m_ImageView.getViewImage()) != null ) {
      // Each click turns the stored angle back by 90 degrees, wrapping 0 to 270 (0 -> 270 -> 180
      // -> 90 -> 0). An angle outside these four cases matches no branch and is written back
      // unchanged.
      int angle = cdimage.getImageInfo().getRotationAngle();
      switch (angle) {
      case 0:
        angle = 270;
        break;
      case 90:
        angle = 0;
        break;
      case 180:
        angle = 90;
        break;
      case 270:
        angle = 180;
        break;
      }
      cdimage.getImageInfo().setRotationAngle(angle);
      // The image must be regenerated with the new angle before the display image is reset and
      // rescaled, or the view would still show the old orientation.
      cdimage.regenerateImage();
      m_ImageView.resetDisplayImage();
      m_ImageView.makeScaledImage(true);
      BufferedImage img = m_ImageView.getDisplayImage();
      BufferedImage imgCrop = cdimage.getImageCroppedImage(img, false);// regeneratedImage is already rotated
      // The thumbnail and overview are refreshed only when both the display image and its crop
      // exist. The view itself is repainted in every case.
      if (img != null && imgCrop != null) {
        cdimage.setImageThumbnail(ImageTools.createRoundIconImage(imgCrop, 120));
        if (m_OverviewDlg != null) {
          m_OverviewDlg.refreshImage();
        }
      }
      this.repaint();
    }
  }

  /**
   * returns the list of image processing toolbar buttons that are placed in
   * bottom of smartpans
   */
  public LinkedList<AbstractButton> getIpToolbarButtons() {
    // Lazy creation. createIpToolbarButtons assigns m_IpToolbarButtons, so the toolbar, stack
    // scrollbar and east panel are built only on the first call.
    if (m_IpToolbarButtons == null) {
      RxLogWriter.LOG.debug("**************IMAGECONTROL:CREATE IP TOOLBAR!");
      createIpToolbar();
    }
    return m_IpToolbarButtons;
  }

  /**
   * Creates the ip toolbar for the imagecontrol objects
   */
  private void createIpToolbar() {
    // create the toolbarbuttons
    createIpToolbarButtons();
    setIpToolBarVisible(false);
    // set stackscrollbar
    m_StackScrollBar = new JScrollBar(JScrollBar.VERTICAL, 5, 0, 1, 9);
    m_StackScrollBar.setPreferredSize(new Dimension(15, 9999));
    m_StackScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
    PanelFactory.setDockedLookAndFeel(m_StackScrollBar);
    java.awt.event.AdjustmentListener al = new java.awt.event.AdjustmentListener() {
      @Override
      public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
        // Ignore events while the thumb is being dragged, so the stack image changes once, at the
        // final position.
        if (adjustmentEvent.getValueIsAdjusting()) return;
        // The scrollbar value is 1-based and the stack index is 0-based. For example, value 3
        // selects m_ImageViewStack.get(2). The scrollbar maximum must equal the stack size, or
        // get() throws.
        m_StackIndex = adjustmentEvent.getValue() - 1;
        updateStackPositionToImages(m_StackIndex);
        if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
          // Read zoom, fit modes, offset and parent from the outgoing view before m_ImageView is
          // replaced. They are then copied to every view in the stack, so switching slices keeps
          // the same framing.
          double zoom = m_ImageView.getZoomFactor();
          boolean zoomToFit = m_ImageView.getZoomToFit();
          boolean zoomToFitWidth = m_ImageView.getZoomToFitWidth();
          Point offset = m_ImageView.getOffset();
          JComponent parent = m_ImageView.getParent();
          m_ImageView = m_ImageViewStack.get(m_StackIndex);
          m_ImageView.resetDisplayImage();
          update2DImplants(-1);
          for (ImageView imageView : m_ImageViewStack) {
            imageView.setImageScale(zoom);
            imageView.setZoomToFit(zoomToFit);
            imageView.setZoomToFitWidth(zoomToFitWidth);
            imageView.setOffset(offset);
            imageView.resetAnnotation();
          }
          if (parent != null) m_ImageView.setParent(parent);
          if (m_FlashListener != null) calculateFlashBuffer();
          // Removes annotations of type 52 from the new view after the slice change.
          removeAnnosOfType(52);
          if (m_AdjustmentDlg != null) {
            // A line profile dialog is hidden when the slice changes. A histogram dialog that is
            // already showing is switched on again for the new image.
            if (m_AdjustmentDlg instanceof LineProfileDlg) {
              m_AdjustmentDlg.setVisible(false);
            }
            else if (m_AdjustmentDlg instanceof HistogramDlg && m_AdjustmentDlg.isVisible()) {
              setShowHistogramMode(true);
            }
          }
          m_ImageView.setSelected(true);
          if (m_Parent != null) m_Parent.setSelectedCtrl(ImageControl.this, true);
          repaintFrame();
        }
      }
    };
    m_StackScrollBar.addAdjustmentListener(al);
    m_StackScrollBar.setVisible(false);
    m_EastPanel = PanelFactory.createEmptyPanel(0);
    JPanel buffer = PanelFactory.createEmptyPanel(1);
    buffer.setBackground(Color.BLACK);
    m_EastPanel.setBackground(Color.BLACK);
    buffer.setOpaque(false);
    // put a buffer for ruler
    buffer.add(Box.createVerticalStrut(24));
    buffer.add(m_StackScrollBar);
    m_EastPanel.add(buffer);
    // Requires this panel to use a BorderLayout, because the stack scrollbar is docked at EAST.
    add(m_EastPanel, BorderLayout.EAST);
  }

  /**
   * Creates the ip toolbar buttons.
   * 
   * @return the created list of buttons.
   */
  protected LinkedList<AbstractButton> createIpToolbarButtons() {
    // set icons
    LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>();
    // The field and the returned list are separate lists that hold the same six buttons in the
    // same order.
    m_IpToolbarButtons = new LinkedList<AbstractButton>();
    boolean sizeByIcon = true;
    Action action = null;
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // Do nothing when IP operations are disallowed, and leave m_RefreshMainFrame untouched.
        if(!m_AllowIPoperations) return;
        // Optimize contrast is switched off before local contrast is applied.
        turnOffOptimizeContrast();
        m_RefreshMainFrame = true;
        setAdjustLocalContrast(e);
      }
    };
    final JButton m_LocalContrastButton = UITools.createButton(action, ResImg.loadIcon("i_clarify_8.png"), null, ResImg
            .loadIcon("i_clarify_8_s.png"), ResImg.TIP_LOCAL_CONTRAST, "ResImg.TIP_LOCAL_CONTRAST", sizeByIcon);
    
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if(!m_AllowIPoperations) return;
        m_RefreshMainFrame = true;
        applyMedianFilter();
      }
    };
    final JButton m_MedianFilterButton = UITools.createButton(action, ResImg.loadIcon("i_noise_reduction_8.png"), null, ResImg
            .loadIcon("i_noise_reduction_8_s.png"), ResImg.TIP_PROCESS_MEDIAN, "ResImg.TIP_PROCESS_MEDIAN", sizeByIcon);
    
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // The toggle's new state arrives through the event source's button model. This also
        // applies when turnOffOptimizeContrast clicks it in code.
        AbstractButton abstractButton = (AbstractButton) e.getSource();
        boolean selected = abstractButton.getModel().isSelected();
        optimizeContrast(selected);
        if (selected) {
          // when autoadjust buttun is pressed, adjustment dlg is closed
          closeAdjustmentDlg();
          m_Parent.disableAdjustmentPanel();
        }
        else {
          m_Parent.enableAdjustmentPanel();
        }
      }
    };
    m_ButtonOptimizeContrast = UITools.createToggleButton(action, ResImg.loadIcon("i_optimize_contrast_8.png"),
            ResImg.loadIcon("i_optimize_contrast_8_s.png"), ResImg.TIP_PROCESS_OPT_CONTRAST, "ResImg.TIP_PROCESS_OPT_CONTRAST",
            sizeByIcon);
    
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if(!m_AllowIPoperations) return;
        m_RefreshMainFrame = true;
        invert();
      }
    };
    final JButton m_InvertButton = UITools.createButton(action, ResImg.loadIcon("i_invert_8.png"), null, ResImg
            .loadIcon("i_invert_8_s.png"), ResImg.TIP_PROCESS_INVERT, "ResImg.TIP_PROCESS_INVERT", sizeByIcon);
    
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if(!m_AllowIPoperations) return;
        turnOffOptimizeContrast();
        m_RefreshMainFrame = true;
        setAdjustUnsharpMaskMode(e);
      }
    };
    final JButton m_UnsharpMaskButton = UITools.createButton(action, ResImg.loadIcon("i_adv_sharpen_8.png"), null, ResImg
            .loadIcon("i_adv_sharpen_8_s.png"), ResImg.TIP_ADJUST_UNSHARP_MASK, "ResImg.TIP_ADJUST_UNSHARP_MASK", sizeByIcon);
    
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if(!m_AllowIPoperations) return;
        turnOffOptimizeContrast();
        m_RefreshMainFrame = true;
        setCephFilterMode();
      }
    };
    final JButton m_CephFilterButton = UITools.createButton(action, ResImg.loadIcon("i_ceph_filter_8.png"), null, ResImg
            .loadIcon("i_ceph_filter_8_s.png"), ResImg.TIP_PROCESS_CEPH_FILTER, "ResImg.TIP_PROCESS_CEPH_FILTER", sizeByIcon);

    buttons.add(m_LocalContrastButton);
    m_IpToolbarButtons.add(m_LocalContrastButton);
    
    buttons.add(m_MedianFilterButton);
    m_IpToolbarButtons.add(m_MedianFilterButton);
    
    buttons.add(m_ButtonOptimizeContrast);
    m_IpToolbarButtons.add(m_ButtonOptimizeContrast);
    
    buttons.add(m_InvertButton);
    m_IpToolbarButtons.add(m_InvertButton);
    
    buttons.add(m_UnsharpMaskButton);
    m_IpToolbarButtons.add(m_UnsharpMaskButton);
    
    buttons.add(m_CephFilterButton);
    m_IpToolbarButtons.add(m_CephFilterButton);
    
    return buttons;
  }

  /**
   * Clicks the optimize contrast toggle only when it exists and is selected. The click runs the
   * toggle's action, which turns optimization off and enables the adjustment panel again before
   * the calling operation proceeds.
   */
  private void turnOffOptimizeContrast() {
    if(m_ButtonOptimizeContrast == null) return;
    if(!m_ButtonOptimizeContrast.isSelected()) return;
    m_ButtonOptimizeContrast.doClick();
  }
  
  /**
   * Updates the stack bars position to stack images
   * @param index
   */
  private void updateStackPositionToImages(int index) {
    if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
      // update to MIPinfo
      for (ImageView imageView : m_ImageViewStack) {
        // Only smart pan images receive the stack position. Null views and views without an image
        // are skipped.
        if (imageView != null && imageView.getCImage() != null && imageView.getCImage().isSmartPanImage()) {
          imageView.getCImage().replaceAttribute(172, index);
        }
      }
    }
  }

  /**
   * update stack Scrollbar limits because of options
   */
  private void updateStackSBLimitsAndValue(int index) {
    if (m_StackScrollBar != null && m_ImageViewStack != null) {
      // Adjustment listeners are detached while the limits and value change, so these programmatic
      // updates do not trigger the slice switch in createIpToolbar. They are reattached
      // afterwards, in the same order.
      java.awt.event.AdjustmentListener listeners[] = m_StackScrollBar.getAdjustmentListeners();
      // take off the listeners
      for (int i = 0; i < listeners.length; i++) {
        m_StackScrollBar.removeAdjustmentListener(listeners[i]);
      }
      m_StackScrollBar.setMinimum(1);
      m_StackScrollBar.setMaximum(m_ImageViewStack.size());
      // The index here is 1-based, like the scrollbar value. An index outside 1..size leaves both
      // the scrollbar value and m_StackIndex unchanged.
      if (index > 0 && index <= m_ImageViewStack.size()) {
        m_StackScrollBar.setValue(index);
        m_StackIndex = index - 1;
      }
      // add listeners back again
      for (int i = 0; i < listeners.length; i++) {
        m_StackScrollBar.addAdjustmentListener(listeners[i]);
      }
    }
  }
  
  /**
   * refreshes the main frame modes
   */
  private void refreshMainFrameMode(){
    // The flag is cleared even when there is no parent, so each IP action asks for at most one
    // button-mode refresh.
    if(m_RefreshMainFrame && m_Parent != null){
      m_Parent.refreshButtonMode(this);
    }
    m_RefreshMainFrame = false;
  }
  
  /**
   * set the popups menu
   * 
   * @param menu
   *          set the image Popup
   */
  public void setPopupMenu(JPopupMenu menu){
    m_PopupMenu = menu;
  }
}
