package renvitec.ui;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import belsatec.implant.ActionStateChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.IUndoManagerListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.UndoManager;
import renvitec.smiledesign.SmileDesignUI;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

/**
 * This is where (nearly) all actions for the main panel buttons and menu items happen
 */
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener {

  /**
   * Collects every button created with isModeButton set, whichever of the two button factories
   * made it.
   */
  private LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();

  private AbstractButton m_ButtonShowAnnotations; // to toggle the selection status

  private AbstractButton m_ButtonShowMeasurements; // to toggle the selection status

  private AbstractButton m_OverviewButton;

  protected boolean m_UsePrintCrop = false;

  // Measure Polygon Properties
  private boolean m_PolyMeasure = false;

  /**
   * Gates the SmileDesign-only paths: the contrast undo listener, the calibration callbacks and
   * the forwarding of empty deletes.
   */
  public boolean SMILEDESIGN = false;
  public SmileDesignUI m_SmileDesignUI;

  private IUndoManagerListener m_UndoManagerListenerAdjustContrastMode;
  private IUndoManagerListener m_UndoManagerListenerCloneBrushMode;

  /**
   * When set, receives a synthetic action event each time setShowMeasurementsMode is called with a
   * button.
   */
  ActionListener m_SmileDesignActionListener = null;

  /**
   * The icon must not be null, because the button is fixed to its image size. The rollover icon
   * falls back to the selected icon when none is given.
   */
  public static JButton createPlainButton(ImageIcon icon, ImageIcon selectedIcon,
      ImageIcon rolloverIcon) {
    JButton button = new JButton();
    button.setIcon(icon);
    button.setSelectedIcon(selectedIcon);
    button.setPressedIcon(selectedIcon);
    if (rolloverIcon != null)
      button.setRolloverIcon(rolloverIcon);
    else
      button.setRolloverIcon(selectedIcon);
    button.setRolloverSelectedIcon(selectedIcon);

    // Fixing min, preferred and max to the icon size stops layouts from stretching the button.
    button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
    Image image = icon.getImage();
    int w = image.getWidth(null);
    int h = image.getHeight(null);

    button.setMinimumSize(new Dimension(w, h));
    button.setPreferredSize(new Dimension(w, h));
    button.setMaximumSize(new Dimension(w, h));

    button.setOpaque(false);

    return button;
  }

  /**
   * Create a toggle button with all default settings
   */
  private JToggleButton addToggleButton(Action action, ImageIcon icon, ImageIcon selectedIcon,
      ImageIcon rolloverIcon, String toolTip, LinkedList<AbstractButton> buttonList,
      boolean isModeButton, String textForTracking) {
    // The tooltip goes on the action as well as the button, so anything else bound to the same
    // action shows the same text.
    action.putValue(Action.SHORT_DESCRIPTION, toolTip);
    JToggleButton button = new JToggleButton(action);
    button.setToolTipText(toolTip);
    button.setIcon(icon);
    button.setSelectedIcon(selectedIcon);
    button.setPressedIcon(selectedIcon);
    if (rolloverIcon != null)
      button.setRolloverIcon(rolloverIcon);
    else
      button.setRolloverIcon(selectedIcon);
    button.setRolloverSelectedIcon(selectedIcon);

    button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
    button.putClientProperty("trackName", textForTracking);
    // The button list may be null here, unlike in addButton.
    if (buttonList != null)
      buttonList.add(button);
    if (isModeButton)
      m_ViewButtons.add(button);
    // A null icon is allowed and leaves the default size. Icons wider than 32 are halved in both
    // directions with integer division, e.g. 64x64 becomes 32x32 and 65x40 becomes 32x20.
    if (icon != null) {
      Image image = icon.getImage();
      int w = image.getWidth(null);
      int h = image.getHeight(null);
      if (w > 32) {
        w = (int) w / 2;
        h = (int) h / 2;
      }
      button.setMinimumSize(new Dimension(w, h));
      button.setPreferredSize(new Dimension(w, h));
      button.setMaximumSize(new Dimension(w, h));
    }
    button.setOpaque(false);

    return button;
  }

  /**
   * Create a push button with all default settings
   */
  private JButton addButton(Action action, ImageIcon icon, ImageIcon selectedIcon,
      ImageIcon rolloverIcon, String toolTip, LinkedList<AbstractButton> buttonList,
      boolean isModeButton, String textForTracking) {
    // Unlike addToggleButton, both buttonList and icon must be non-null, and the icon size is used
    // unscaled.
    action.putValue(Action.SHORT_DESCRIPTION, toolTip);
    JButton button = new JButton(action);
    button.setIcon(icon);
    button.setSelectedIcon(selectedIcon);
    button.setPressedIcon(selectedIcon);
    if (rolloverIcon != null)
      button.setRolloverIcon(rolloverIcon);
    else
      button.setRolloverIcon(selectedIcon);
    button.setRolloverSelectedIcon(selectedIcon);

    button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
    button.putClientProperty("trackName", textForTracking);
    buttonList.add(button);
    if (isModeButton) {
      m_ViewButtons.add(button);
    }
    Image image = icon.getImage();
    int w = image.getWidth(null);
    int h = image.getHeight(null);

    button.setMinimumSize(new Dimension(w, h));
    button.setPreferredSize(new Dimension(w, h));
    button.setMaximumSize(new Dimension(w, h));

    button.setOpaque(false);

    return button;
  }

  /**
   * Zoom in and zoom out do not call onModeChangeStarted, so an active contrast undo listener
   * survives these toggles.
   */
  private void onZoomInMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setZoomInMode(bSelected);
    delselectButtons(source);
  }

  private void onZoomOutMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setZoomOutMode(bSelected);
    delselectButtons(source);
  }

  public void onZoomUniform() {
    // Each scaling value is applied in this order before the single repaint at the end.
    setUniformScaling(3);
    setUniformScaling(1);
    setUniformScaling(2);
    setUniformScaling(4);
    setUniformScaling(5);

    m_MainPanel.repaint();
  }

  private void onZoomActual() {
    for (ImageControl ctrl : m_ImageControls)
      ctrl.zoomActual();
    // There is no event source here, so buttons are deselected relative to the overview button.
    delselectButtons(m_OverviewButton);
    m_MainPanel.repaint();
  }

  private void onMagnifierMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setMagnifierMode(bSelected);
    delselectButtons(source);
  }

  private void onShowOverviewMode(ActionEvent e) {
  }

  private void onFlashlightMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setFlashlightMode(bSelected);
    delselectButtons(source);
  }

  private void onFlashlightSetup(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setFlashlightSetupMode(bSelected);
    delselectButtons(source);
  }

  private void onPanMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setPanMode(bSelected);
    delselectButtons(source);
  }

  private void onAdjustContrastMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    boolean showOkCancelPanel = false;
    // This must run before the listener is re-added below. onModeChangeStarted removes the
    // contrast listener, so adding first would drop it again at once.
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls) {
      ctrl.setRefreshMainFrame(false);
      ctrl.setAdjustContrastBrightnessMode(bSelected, false);
      // Image-processing operations stay blocked while contrast/brightness mode is on.
      ctrl.setAllowIPoperations(!bSelected);
    }
    delselectButtons(source);

    // only for SmileDesign
    if (SMILEDESIGN) {
      if (bSelected)
        addUndoListenerAdjustContrastMode();
      else
        removeUndoListenerAdjustContrastMode();
    }
  }

  /**
   * Removes the contrast and brightness undo listener when another mode is started
   */
  @Override
  protected void onModeChangeStarted() {
    RxLogWriter.LOG.debug("MainImageFrame::onModeChangeStarted()");
    removeUndoListenerAdjustContrastMode();
  }

  private void removeUndoListenerAdjustContrastMode() {
    RxLogWriter.LOG.debug("MainImageFrame::removeUndoListenerAdjustContrastMode");
    // The field is cleared only when the manager exists. Without a manager the reference is kept,
    // and a later add removes it first.
    if (m_UndoManagerListenerAdjustContrastMode != null) {
      UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
      if (mgr != null) {
        mgr.removeUndoListener(m_UndoManagerListenerAdjustContrastMode);
        m_UndoManagerListenerAdjustContrastMode = null;
      }
    }
  }

  /**
   * Does nothing when the SmileDesign undo manager is absent. An earlier listener is removed
   * first, so at most one is ever registered.
   */
  private void addUndoListenerAdjustContrastMode() {
    UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
    if (mgr != null) {
      if (m_UndoManagerListenerAdjustContrastMode != null)
        mgr.removeUndoListener(m_UndoManagerListenerAdjustContrastMode);

      m_UndoManagerListenerAdjustContrastMode = new IUndoManagerListener() {

        @Override
        public void onRedoStarted() {
          RxLogWriter.LOG.debug("MainImageFrame.onRedoStarted");
          // Leaves contrast mode and re-allows image operations before the redo runs, and drops
          // the selection on SmileDesign button 203.
          for (ImageControl ctrl : m_ImageControls) {
            ctrl.setRefreshMainFrame(false);
            ctrl.setAdjustContrastBrightnessMode(false, false);
            ctrl.setAllowIPoperations(true);
          }
          AbstractButton btn = getSmileDesignButton(203);
          if (btn != null) {
            btn.setSelected(false);
          }
        }

        @Override
        public void onRedoFinished() {
          RxLogWriter.LOG.debug("MainImageFrame.onRedoFinished");
        }

        @Override
        public void onUndoStarted() {
          RxLogWriter.LOG.debug("MainImageFrame.onUndoStarted C&B listener >");

          // make sure, that contrast&brightness is faded out
          for (ImageControl ctrl : m_ImageControls) {
            ctrl.setRefreshMainFrame(false);
            ctrl.setAdjustContrastBrightnessMode(false, false);
            ctrl.setAllowIPoperations(true);
          }
          AbstractButton btn = getSmileDesignButton(203);
          if (btn != null) {
            btn.setSelected(false);

          }
          RxLogWriter.LOG.debug("MainImageFrame.onUndoStarted C&B listener <");
        }

        @Override
        public void onUndoFinished() {
          RxLogWriter.LOG.debug("MainImageFrame.onUndoFinished");
        }
      };

      mgr.addUndoListener(m_UndoManagerListenerAdjustContrastMode);
    }
  }

  private void removeUndoListenerCloneBrushMode() {
    if (m_UndoManagerListenerCloneBrushMode != null) {
      UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
      if (mgr != null) {
        mgr.removeUndoListener(m_UndoManagerListenerCloneBrushMode);
        m_UndoManagerListenerCloneBrushMode = null;
      }
    }
  }

  private void addUndoListenerCloneBrushMode() {

    UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
    if (mgr != null) {
      if (m_UndoManagerListenerCloneBrushMode != null)
        mgr.removeUndoListener(m_UndoManagerListenerCloneBrushMode);

      m_UndoManagerListenerCloneBrushMode = new IUndoManagerListener() {

        @Override
        public void onRedoStarted() {
          RxLogWriter.LOG.debug("MainImageFrame.onRedoStarted CloneBrush listener");
          // getSmileDesignButton(202) must return a JToggleButton or null, otherwise this cast
          // throws.
          JToggleButton btn =
              (JToggleButton) getSmileDesignButton(202);
          // Acts only when selected. doClick runs the button's own action to leave clone-brush
          // mode, and setSelected(false) then forces the unselected state.
          if (btn != null && btn.isSelected()) {
            // Toggle button
            btn.doClick();
            btn.setSelected(false);

            RxLogWriter.LOG
                .debug("CloneBrush btn:" + btn + " selected: " + btn.isSelected());
          }
        }

        @Override
        public void onRedoFinished() {
          RxLogWriter.LOG.debug("MainImageFrame.onRedoFinished");
        }

        @Override
        public void onUndoStarted() {
          RxLogWriter.LOG.debug("MainImageFrame.onUndoStarted CloneBrush listener");
          JToggleButton btn =
              (JToggleButton) getSmileDesignButton(202);
          if (btn != null && btn.isSelected()) {
            // Toggle button
            btn.doClick();
            btn.setSelected(false);

            RxLogWriter.LOG
                .debug("CloneBrush btn:" + btn + " selected: " + btn.isSelected());
          }
        }

        @Override
        public void onUndoFinished() {
          RxLogWriter.LOG.debug("MainImageFrame.onUndoFinished");
        }
      };

      mgr.addUndoListener(m_UndoManagerListenerCloneBrushMode);
    }
  }

  private void onAdjustPrintCrop(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    boolean showOkCancelPanel = false;
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls) {
      ctrl.setRefreshMainFrame(false);
      ctrl.setAdjustPrintCrop(bSelected, false);
      m_UsePrintCrop = bSelected;
    }
    delselectButtons(source);
  }

  private void onAdjustROIs(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    // Turning ROI adjustment on or off always leaves annotations shown.
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setAdjustROIs(bSelected);
    delselectButtons(source);
    // show the annotations
    setShowAnnotationsMode(true);
  }

  private void onCalibrationMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();

    // SmileDesign is told about calibration before the mode change removes the contrast listener.
    if (SMILEDESIGN && m_SmileDesignUI != null) {
      m_SmileDesignUI.onCalibrationModeStarted(bSelected);
    }

    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setCalibrationMode(bSelected);
    delselectButtons(source);

    // repaint the annotations
    m_ShowAnnotations = true;
    setShowAnnotationsMode(true);

    // set the measurements visible
    setShowMeasurementsMode(true);

  }

  @Override
  public void onCalibrationModeFinished() {
    // Once calibration ends, SmileDesign shows intra-oral view 1 with teeth and smile visible
    // again.
    if (SMILEDESIGN && m_SmileDesignUI != null) {
      m_SmileDesignUI.onShowIntraOral(1);
      m_SmileDesignUI.showTeeth(true);
      m_SmileDesignUI.showSmile(true);
    }
  }

  private void onMeasureAngleMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setMeasureAngleMode(bSelected);
    delselectButtons(source);

    // repaint the annotations
    m_ShowAnnotations = true;
    setShowAnnotationsMode(true);

    // set the measurements visible
    setShowMeasurementsMode(true);

  }

  private void onMeasureLengthMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls) {
      ctrl.setMeasureLengthMode(bSelected);
      // The polygon flag is pushed on every toggle, so each control follows the frame's current
      // m_PolyMeasure.
      ctrl.setPolyMeasure(m_PolyMeasure);
    }
    delselectButtons(source);

    // repaint the annotations
    m_ShowAnnotations = true;
    setShowAnnotationsMode(true);

    // set the measurements visible
    setShowMeasurementsMode(true);

  }
  
  private void onMeasureProfileMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls) {
      ctrl.setMeasureProfileMode(bSelected);
      // Profile and histogram modes block image-processing operations while active.
      ctrl.setAllowIPoperations(!bSelected);
    }
    delselectButtons(source);

    // repaint the annotations
    m_ShowAnnotations = true;
    setShowAnnotationsMode(true);

    // set the measurements visible
    setShowMeasurementsMode(true);
  }

  private void onShowHistogramMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls) {
      ctrl.setShowHistogramMode(bSelected);
      ctrl.setAllowIPoperations(!bSelected);
    }
    delselectButtons(source);

    // repaint the annotations
    m_ShowAnnotations = true;
    setShowAnnotationsMode(true);

    // set the measurements visible
    setShowMeasurementsMode(true);
  }

  private void onSelectAnnotationMode(ActionEvent e) {
    onModeChangeStarted();
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setAnnotationSelectionMode(bSelected);
    delselectButtons(source);
  }

  private void onShowAnnotationsMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    setShowAnnotationsMode(source.isSelected());
  }

  /**
   * Keeps the toggle button in step when visibility is changed from code. m_ButtonShowAnnotations
   * must already exist, because unlike the measurements button it is not null-checked.
   */
  void setShowAnnotationsMode(boolean show) {
    m_ShowAnnotations = show;
    m_ButtonShowAnnotations.setSelected(m_ShowAnnotations);
    for (ImageControl ctrl : m_ImageControls) {
      ctrl.setShowAnnotationsMode(m_ShowAnnotations);
    }

    repaintFrame();
  }

  private void onShowMeasurementsMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    setShowMeasurementsMode(source.isSelected());
  }

  private void onSketchMode(ActionEvent e) {
    // Events from sources that are not buttons are ignored.
    if (e.getSource() instanceof AbstractButton) {
      AbstractButton button = (AbstractButton) e.getSource();
      boolean bSelected = button.isSelected();
      onModeChangeStarted();
      for (ImageControl ctrl : m_ImageControls) {
        ctrl.setRefreshMainFrame(true);
        ctrl.setDrawMode(53, bSelected);
        // Switching sketch mode off discards annotations of type 53 on every control.
        if (!bSelected)
          ctrl.removeAnnosOfType(53);
      }
      repaintFrame();
      delselectButtons(button);

      // repaint the annotations
      m_ShowAnnotations = true;
      setShowAnnotationsMode(true);
    }
  }

  void setShowMeasurementsMode(boolean show) {
    setShowMeasurementsMode(show, null);
  }

  void setShowMeasurementsMode(boolean show, AbstractButton btn) {
    m_ShowMeasurements = show;
    if (m_ButtonShowMeasurements != null)
      m_ButtonShowMeasurements.setSelected(show);
    for (ImageControl ctrl : m_ImageControls) {
      ctrl.setShowMeasurementsMode(show);
    }


    // The selection state travels in the event's modifiers field: 1 when btn is selected, 0
    // otherwise. The event id is 208 and the command is the tooltip.
    if (btn != null && m_SmileDesignActionListener != null) {

      int selected = 0;
      if (btn.isSelected())
        selected = 1;

      RxLogWriter.LOG
          .debug("onSmileAction() > calling actionPerformed() btn:" + btn.getToolTipText()
              + ", selected: " + selected);

      ActionEvent e2 = new ActionEvent(btn, 208, btn.getToolTipText(),
          selected);

      m_SmileDesignActionListener.actionPerformed(e2);
    }

    repaintFrame();
  }

  private void onDeleteSelected(final ActionEvent e) {
    RxLogWriter.LOG.debug("MainImageFrame::onDeleteSelected : " + e);

    // The event may be null; in that case there is no source button to reset.
    AbstractButton source = null;
    if (e != null)
      source = (AbstractButton) e.getSource();

    // Deletion needs m_CUser, so without it the method only reports an error.
    if (m_CUser == null) {
      JOptionPane.showMessageDialog(m_ParentFrame, "Internal Error: CUser object missing");
      if (source != null)
        source.setSelected(false);
      return;
    }
    int selectedCount = 0;
    boolean implantsActivated = false;
    for (ImageControl ctrl : m_ImageControls) {
      // Only controls that allow annotation deletion add to the count, but active implants on any
      // control still lead to the confirmation.
      if (ctrl.isOKtoDeleteAnnotations())
        selectedCount += ctrl.getSelectedAnnoCount();

      if (ctrl.activeImplants())
        implantsActivated = true;
    }

    // With nothing to confirm there is no dialog. SmileDesign receives action 108, and the method
    // still goes on to call deleteSelected on every control.
    if (selectedCount == 0 && implantsActivated == false) {
      if (source != null)
        source.setSelected(false);
      if (SMILEDESIGN) {
        onSmileAction(e, 108);
      }
    } else {
      // Check first
      int opt = JOptionPane.showConfirmDialog(m_ParentFrame,
          ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
      // OK_OPTION has the same value as YES_OPTION, so only Yes proceeds. No or closing the dialog
      // cancels the delete.
      if (opt != JOptionPane.OK_OPTION) {
        if (source != null)
          source.setSelected(false);
        return;
      }
    }

    for (ImageControl ctrl : m_ImageControls)
      ctrl.deleteSelected(m_CUser);
    m_MainPanel.repaint();

    // The source button always ends unselected, so it acts as a push action even when it is a
    // toggle.
    if (source != null)
      source.setSelected(false);

    // Refreshes the annotation browser after the deletion.
    updateAnnotationObjectBrowser(null);
  }



}
