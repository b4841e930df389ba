/*
 * Builds four toggle buttons that drive nerve editing through an ActionController and keeps their
 * selection in step with the mode changes the controller reports. The constructor registers the
 * editor as a mode-change listener under its UI key, then createPanel builds the buttons and a
 * shared NervePropertiesDlg. The draw and endo-draw buttons switch the controller's two drawing
 * modes on and off. The delete button fires a one-shot delete, and the properties button shows or
 * hides the dialog, which openPropertiesDlg can also open. conclude switches off whichever drawing
 * mode is still active.
 */
package torrotor.implant;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

/**
 * This class creates a toolbar with buttons for nerve editing.
 */
public class NerveEditor implements ActionModeChangeListener {

  ActionController m_Controller;

  /**
   * Collects each button created with isModeButton true, which all four buttons built in
   * createPanel are.
   */
  private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<AbstractButton>();
  
  /**
   * Properties dialog
   */
  public NervePropertiesDlg m_NervePropDlg;

  /**
   * Frame which owns all dialogs.
   */
  Frame m_DialogOwner;

  /**
   * Vertical box panel that receives the buttons in m_ButtonList only when the constructor gets
   * addButtonsToPanel true.
   */
  private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

  private boolean m_Activated = false;

  private JToggleButton m_DrawButton;

  private JToggleButton m_DrawEndoButton;
  
  private JToggleButton m_PropDlgButton;

  /**
   * Key passed when registering as mode listener and with every setNerveDrawing and
   * setEndoNerveDrawing call.
   */
  private String m_UIKey;
  
  /**
   * Holds only the delete and properties buttons; the two draw buttons are reachable only through
   * getDrawButton and getDrawEndoButton.
   */
  private LinkedList<AbstractButton> m_ButtonList;

  /**
   * Creates a new nerve editor.
   * @param dialogOwner the Frame which owns all dialogs.
   * @param controller the image 3D ActionController.
   */
  public NerveEditor(Frame dialogOwner, ActionController controller, String uiKey,
    boolean addButtonsToPanel)
  {
    m_Controller = controller;
    m_DialogOwner = dialogOwner;
    m_UIKey = uiKey;
    m_Controller.addModeChangeListener(m_UIKey, this);
    createPanel(addButtonsToPanel);
  }

  @Override
  public void actionModeChangePerformed(ActionModeChangeEvent event) {
    // Ids are compared as raw numbers: 1 selects the draw button and 104 the endo button, each
    // clearing the other so at most one draw mode shows as active; 32 and 27 clear both; 21 opens
    // the properties dialog; any other id is ignored.
    int id = event.getID();
    boolean on = event.on();
    if (id == 1){
      m_DrawEndoButton.setSelected(false);
      // setSelected changes the state without firing the button's action, so mirroring the
      // controller here does not call setNerveDrawing back.
      m_DrawButton.setSelected(on);
    }
    else if (id == 104){
      m_DrawButton.setSelected(false);
      m_DrawEndoButton.setSelected(on);
    }
    else if ((id == 32) ||
             (id == 27)){
      m_DrawButton.setSelected(false);
      m_DrawEndoButton.setSelected(false);
    }else if(id == 21){
      openPropertiesDlg();
    }
  }

  private void createPanel(boolean addButtonsToPanel){
    /**
     * Action, Buttons und Panel
     */
    Action action = null;
    AbstractButton button;
    // Both flags stay true, so every button built here is a JToggleButton in m_ModeButtons; the
    // casts to JToggleButton below depend on that.
    boolean isModeButton = true;
    boolean toggleButton = true;
    
    m_ButtonList = new LinkedList<AbstractButton>();

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // By the time the action runs Swing has already flipped the toggle, so isSelected is the
        // new state and is passed straight on.
        JToggleButton button = (JToggleButton) e.getSource();
        if(!button.isSelected()){
          m_Controller.setNerveDrawing(m_UIKey, false);
        }else{
          m_Controller.setNerveDrawing(m_UIKey, true);
        }
      }
    };
    m_DrawButton = (JToggleButton) createButton(action,
      ResImg3D.loadIcon("i_draw_nerve.png"),
      ResImg3D.loadIcon("i_draw_nerve_s.png"),
      ResImg3D.loadIcon("i_draw_nerve_h.png"), ResImg3D.L_DRAW_NERVE,
      "ResImg3D.L_DRAW_NERVE", isModeButton, toggleButton);
    UsageTrackingTools.register(m_DrawButton, "ResImg3D.L_DRAW_NERVE", "NerveEditor");

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        JToggleButton button = (JToggleButton) e.getSource();
        if(!button.isSelected()){
          m_Controller.setEndoNerveDrawing(m_UIKey, false);
        }else{
          m_Controller.setEndoNerveDrawing(m_UIKey, true);
        }
      }
    };
    m_DrawEndoButton = (JToggleButton) createButton(action,
      ResImg3D.loadIcon("i_draw_endo_nerve.png"),
      ResImg3D.loadIcon("i_draw_endo_nerve_s.png"),
      ResImg3D.loadIcon("i_draw_endo_nerve_h.png"), ResImg3D.L_DRAW_ENDO_NERVE,
      "ResImg3D.L_DRAW_ENDO_NERVE", isModeButton, toggleButton);
    UsageTrackingTools.register(m_DrawEndoButton, "ResImg3D.L_DRAW_ENDO_NERVE", "NerveEditor");
    
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        JToggleButton button = (JToggleButton) e.getSource();
        // Acts only on the press that selects the button and deselects it at the end, so it works
        // as a momentary button; nerve drawing is switched off before the delete.
        if(button.isSelected()){
          if(m_DrawButton.isSelected()){
            m_DrawButton.setSelected(false);
            m_Controller.setNerveDrawing(m_UIKey, false);
          }
          m_Controller.deleteCurrentNerve();
          button.setSelected(false);
        }
      }
    };
    button = createButton(action,
      ResImg3D.loadIcon("i_delete_nerve.png"),
      ResImg3D.loadIcon("i_delete_nerve_s.png"),
      ResImg3D.loadIcon("i_delete_nerve_h.png"), ResImg3D.L_DELETE_NERVE,
      "ResImg3D.L_DELETE_NERVE", isModeButton, toggleButton);
    m_ButtonList.add(button);
    UsageTrackingTools.register(button, "ResImg3D.L_DELETE_NERVE", "NerveEditor");

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // Reassigns the field to the event source, which is the same button created below.
        m_PropDlgButton = (JToggleButton) e.getSource();
        m_NervePropDlg.setValues();
        m_NervePropDlg.setVisible(m_PropDlgButton.isSelected());
      }
    };
    m_PropDlgButton = (JToggleButton) createButton(action,
      ResImg3D.loadIcon("i_nerve_properties_dlg.png"),
      ResImg3D.loadIcon("i_nerve_properties_dlg_s.png"),
      ResImg3D.loadIcon("i_nerve_properties_dlg_h.png"), ResImg.L_PROPERTIES,
      "ResImg.L_PROPERTIES", isModeButton, toggleButton);
    m_ButtonList.add(m_PropDlgButton);
    UsageTrackingTools.register(m_PropDlgButton, "ResImg.L_PROPERTIES", "NerveEditor");

    // The dialog is built after the properties button because setSource needs it; the dialog
    // deselects that button when it closes.
    m_NervePropDlg = new NervePropertiesDlg(m_DialogOwner, m_Controller);
    m_NervePropDlg.setSource(m_PropDlgButton);
    
    if(addButtonsToPanel){
      int buttonsPerRow = 6;
      // Lays out m_ButtonList using UITools' default count of buttons per row.
      UITools.addButtonsToPanel(m_ButtonPanel, m_ButtonList, UITools.DEFAULT_BUTTONS_PER_ROW);
      m_ButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      m_ButtonPanel.setAlignmentX(0.5f);
    }
  }

  public JToggleButton getDrawButton(){
    return m_DrawButton;
  }

  public JToggleButton getDrawEndoButton(){
    return m_DrawEndoButton;
  }
  
  /**
   * Opens the nerve properties dialog
   */
  public void openPropertiesDlg() {
    // Selecting here keeps the toggle in step with the dialog that is about to show, without
    // firing its action a second time.
    m_PropDlgButton.setSelected(true);
    m_NervePropDlg.setValues();
    m_NervePropDlg.setVisible(true);
  }

  /**
   * Call when leaving nerve editing: each active drawing mode is first turned off at the
   * controller and then its button is cleared; inactive modes are left alone.
   */
  public void conclude(){
    if(m_DrawButton.isSelected()){
      m_Controller.setNerveDrawing(m_UIKey, false);
      m_DrawButton.setSelected(false);
    }
    if(m_DrawEndoButton.isSelected()){
      m_Controller.setEndoNerveDrawing(m_UIKey, false);
      m_DrawEndoButton.setSelected(false);
    }
  }
  
  /**
   * Provides basic button creation routine to create the buttons all the same.
   * Another function is, that the owner gets the needed information (name, 
   * icons) for tracking.
   * @param action
   * @param icon The basic icon
   * @param selectedIcon The icon for a selected button.
   * @param rolloverIcon The icon for a button when the mouse is over the button.
   * @param toolTip The button's tool tip text.
   * @param textForTracking A text which is needed, to identify the button in 
   *                        the tracking data.
   * @param isModeButton Flag which indicates, if the button is a part of the 
   *                     editing mode group.
   * @return The new button.
   */
  private AbstractButton createButton(Action action, ImageIcon icon, 
                                      ImageIcon selectedIcon, 
                                      ImageIcon rolloverIcon,
                                      String toolTip, String textForTracking, 
                                      boolean isModeButton, 
                                      boolean toggleButton) {
    action.putValue(Action.SHORT_DESCRIPTION, toolTip);
    AbstractButton button = null;
    // toggleButton false yields a JButton, so callers that cast the result to JToggleButton must
    // pass true.
    if(toggleButton){
      button = new JToggleButton(action);
    }else{
      button = new JButton(action);
    }
    button.setIcon(icon);
    button.setSelectedIcon(selectedIcon);
    button.setPressedIcon(selectedIcon);
    button.setRolloverIcon(rolloverIcon);
    button.setRolloverSelectedIcon(selectedIcon);
    // Client properties mark the button for plain rendering and carry the name used in tracking
    // data.
    button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
    button.putClientProperty("trackName", textForTracking);

    if(isModeButton){
      m_ModeButtons.add(button);
    }

    // Fixes the minimum, preferred and maximum size to the unselected icon's pixel size, so
    // BoxLayout cannot stretch the button; getWidth(null) would give -1 for an image whose size is
    // not yet known.
    Image image = icon.getImage();
    int w = image.getWidth(null);
    int h = image.getHeight(null);
    button.setMinimumSize(new Dimension(w, h));
    button.setPreferredSize(new Dimension(w, h));
    button.setMaximumSize(new Dimension(w, h));
    return button;
  }
  
}
