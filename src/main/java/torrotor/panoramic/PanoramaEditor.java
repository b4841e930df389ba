/*
 * Builds and drives a set of panoramic-curve tool buttons: draw, delete, edit, pick from a popup
 * list, autofit and autofocus. Each button's action forwards to the ActionController and updates
 * the local flags m_DrawingMode and m_EditMode, so that draw and edit never stay on together. The
 * editor also listens to the controller's slice and action-mode events to mirror mode changes,
 * rebuild the curve popup and resync the autofocus toggle. The host either shows getPanel or lays
 * out getButtonList itself, and calls conclude afterwards to switch off any active mode.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxCommand;
import belsatec.imodule.RxSwingCommand;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import ralradex.types.RxProperties;

import sellemex.types_3d.Constant3D;

public class PanoramaEditor implements SliceChangeListener, ActionModeChangeListener
{
    Border border = BorderFactory.createLineBorder(Color.WHITE, 1);
    Border m_Border = new TitledBorder(border, RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_CURVED_REFORMAT : ResImg3D.L_PANORAMIC);
    private JToggleButton m_DrawButton;
    private JToggleButton m_EditButton;
    private JButton m_PanoramicAutofitButton;
    private JToggleButton m_PanoramicAutofocusButton;
    private ChangeListener m_ThicknessSliderListener;
    private boolean m_InitialContourState = false;
    private double m_PixelSize = 0.160d;
    private DecimalFormat m_ValueFormat;
    private ActionController m_Controller;
    /**
     * Buttons created with isModeButton true; deselectButtons clears these, and the autofocus
     * toggle is the only button not among them.
     */
    private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<AbstractButton>();
    private LinkedList<AbstractButton> m_ButtonList = new LinkedList<AbstractButton>();
    private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(1);
    /**
     * Replaced wholesale by sliceChangePerformed, not edited in place; updateMenuItems reads it to
     * build one popup item per curve.
     */
    private LinkedList<PanoramicCurve> m_PanoramicCurves = new LinkedList<PanoramicCurve>();
    private JPopupMenu m_PanCurveList;
    private ActionListener m_MenuListener;
    private boolean m_DrawingMode = false;
    private boolean m_EditMode = false;
    /**
     * Set by getPanel or by turning on draw or edit; conclude only does work while it is true.
     */
    private boolean m_Activated = false;
    private AbstractUI m_parent = null;
    private String m_ModuleKey = null;
    private boolean m_AddButtonsToPanel = false;
    
    /**
     * The controller's curve list is fetched before createPanel so the editor starts with the
     * module's curves. Every event handler dereferences buttons built in createPanel, so no slice
     * or mode event may reach this object before the constructor returns.
     */
    public PanoramaEditor(AbstractUI parent, ActionController controller, String moduleKey, boolean addButtonsToPanel)
    {
        m_parent = parent;
        m_Controller = controller;
        m_ModuleKey = moduleKey;
        m_PanoramicCurves = m_Controller.getPanoramicCurves(m_ModuleKey);
        m_Controller.addSliceChangeListener(m_parent.getUIKey(), this);
        m_ValueFormat = new DecimalFormat("00.0");
        m_AddButtonsToPanel = addButtonsToPanel;
        createPanel();
    }
    
    /**
     * Mirrors mode changes made elsewhere onto the two toggles without calling back into the
     * controller. Ids 6 and 7 set draw or edit to the event's on flag; ids 32 and 27 clear both.
     * Any other id is ignored. setSelected on a toggle fires no ActionEvent, so the button actions
     * below are not re-run.
     */
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event)
    {
        int id = event.getID();
        boolean on = event.on();
        if (id == 6)
        {
            m_DrawButton.setSelected(on);
            m_DrawingMode = on;
        }
        else if (id == 7)
        {
            m_EditButton.setSelected(on);
            m_EditMode = on;
        }
        else if (id == 32 || id == 27)
        {
            m_DrawButton.setSelected(false);
            m_DrawingMode = false;
            m_EditButton.setSelected(false);
            m_EditMode = false;
        }
    }
    
    @Override
    public void sliceChangePerformed(SliceChangeEvent event)
    {
        int id = event.getID();
        if (id == 5 || id == 18)
        {
            SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
            int index = sc.getCurrentPanoramicCurveIndex();
            if (index < 0)
                return;
            m_PixelSize = sc.getPixelSize();
            m_PanoramicCurves = sc.getPanoramicCurves();
            updateMenuItems(index);
            m_PanoramicAutofocusButton.setSelected(m_Controller.getPanoramicAutofocus(m_ModuleKey));
        }
        else if (id == 20)
        {
            if (event.getCubeId() == 0)
            {
                m_PanoramicCurves = new LinkedList<PanoramicCurve>();
                m_PanoramicAutofocusButton.setSelected(m_Controller.getPanoramicAutofocus(m_ModuleKey));
            }
        }
        else if (id == 40)
            m_PanoramicAutofocusButton.setSelected(m_Controller.getPanoramicAutofocus(m_ModuleKey));

    }
    
    /**
     * Rebuilds the popup from scratch, with a fresh ButtonGroup making the radio items exclusive.
     * An index outside 0..size-1, for example -1, leaves no item selected. Each item's text is the
     * curve id, which the shared menu listener later passes to the controller.
     */
    public void updateMenuItems(int selected)
    {
        m_PanCurveList.removeAll();
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < m_PanoramicCurves.size(); i++)
        {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(m_PanoramicCurves.get(i).getId());
            group.add(item);
            if (i == selected)
                item.setSelected(true);
            m_PanCurveList.add(item);
            item.addActionListener(m_MenuListener);
        }
    }
    
    /**
     * Index must address an existing popup item; getComponent is used directly with no range
     * check, and the item must be a JRadioButtonMenuItem.
     */
    public void setItemSelected(int selected)
    {
        final JRadioButtonMenuItem item = (JRadioButtonMenuItem)m_PanCurveList.getComponent(selected);
        item.setSelected(true);
    }
    
    /**
     * All buttons are mode buttons except autofocus, and the list and autofit buttons are plain
     * JButtons. The order they are added to buttonList is the order they appear in the panel and
     * in getButtonList.
     */
    private void createPanel()
    {
        Action action = null;
        boolean isModeButton = true;
        boolean toggleButton = true;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        
        action = new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                final JToggleButton button = (JToggleButton)e.getSource();
                // Turning draw on first leaves edit mode: the controller is told, and every other
                // mode button is unselected so the edit toggle no longer looks pressed.
                if (button.isSelected()) 
                {
                    if (m_EditMode)
                    {
                        m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
                        deselectButtons(button);
                        m_EditMode = false;
                    }
                    m_Activated = true;
                    m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), true);
                    m_DrawingMode = true;
                }
                else 
                {
                    // Unselecting the toggle is the only way draw mode is left from this button.
                    m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
                    m_DrawingMode = false;
                }
            }
        };
        m_DrawButton = (JToggleButton)createButton(action, ResImg.loadIcon("i_draw_pan_curve_grey.png"),
                                                           ResImg.loadIcon("i_draw_pan_curve_grey_s.png"), 
                                                           ResImg.loadIcon("i_draw_pan_curve_grey_h.png"),
                                                           RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_DRAW_CURVE : ResImg3D.L_DRAW_PANORAMIC,
                                                           RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? "ResImg3D.L_DRAW_CURVE" : "ResImg3D.L_DRAW_PANORAMIC",
                                                           isModeButton, toggleButton);
        buttonList.add(m_DrawButton);
        UsageTrackingTools.register(m_DrawButton, RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? "ResImg3D.L_DRAW_CURVE" : "ResImg3D.L_DRAW_PANORAMIC", "PanoramaEditor");
        
        // Delete is a toggle that unselects itself right after deleting the current curve, so it
        // acts like a one-shot button. A click that finds it unselected does nothing.
        action = new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                JToggleButton button = (JToggleButton)e.getSource();
                if (button.isSelected()) 
                {
                    m_Controller.deleteCurrentPanoramic(m_ModuleKey);
                    button.setSelected(false);
                }
            }
        };
        AbstractButton button = createButton(action, ResImg3D.loadIcon("i_delete_pan_curve.png"),
                                                     ResImg3D.loadIcon("i_delete_pan_curve_s.png"), 
                                                     ResImg3D.loadIcon("i_delete_pan_curve_h.png"),
                                                     RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_DELETE_CURRENT_CURVE : ResImg3D.L_DELETE_CURRENT_PANORAMIC,
                                                     RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? "ResImg3D.L_DELETE_CURRENT_CURVE" : "ResImg3D.L_DELETE_CURRENT_PANORAMIC",
                                                     isModeButton, toggleButton);
        buttonList.add(button);
        // Client property marking this button so that clicking it does not close an enclosing
        // popup.
        button.putClientProperty("Romexis.Dont.Close.Popup", Boolean.TRUE);
        UsageTrackingTools.register(button, RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? "ResImg3D.L_DELETE_CURRENT_CURVE" : "ResImg3D.L_DELETE_CURRENT_PANORAMIC", "PanoramaEditor");
        
        action = new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                final JToggleButton button = (JToggleButton)e.getSource();
                if (button.isSelected()) 
                {
                    // Same exclusivity as draw, mirrored: turning edit on switches drawing off in
                    // the controller and visually, before edit mode is requested.
                    if (m_DrawingMode)
                    {
                        m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
                        deselectButtons(button);
                        m_DrawingMode = false;
                    }
                    m_Activated = true;
                    m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), true);
                    m_EditMode = true;
                }
                else 
                {
                    m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
                    m_EditMode = false;
                }
            }
        };
        m_EditButton = (JToggleButton)createButton(action, ResImg3D.loadIcon("i_edit_pan_curve_grey.png"), 
                                                         ResImg3D.loadIcon("i_edit_pan_curve_grey_s.png"),
                                                         ResImg3D.loadIcon("i_edit_pan_curve_grey_h.png"),
                                                         RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_EDIT_CURVE : ResImg3D.L_EDIT_PANORAMIC,
                                                         RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? "ResImg3D.L_EDIT_CURVE" : "ResImg3D.L_EDIT_PANORAMIC",
                                                         isModeButton, toggleButton);
        buttonList.add(m_EditButton);
        UsageTrackingTools.register(m_EditButton, RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? "ResImg3D.L_EDIT_CURVE" : "ResImg3D.L_EDIT_PANORAMIC", "PanoramaEditor");
        
        m_PanCurveList = new JPopupMenu();
        // Choosing a curve from the popup first leaves whichever of edit or draw is on (edit is
        // checked first), then makes the chosen curve current by its id text.
        m_MenuListener = new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                final JMenuItem menuItem = (JMenuItem)e.getSource();
                if (m_EditMode)
                {
                    m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
                    m_EditMode = false;
                }
                else if (m_DrawingMode)
                {
                    m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
                    m_DrawingMode = false;
                }               
                m_Controller.setCurrentPanoramicCurve(m_ModuleKey, menuItem.getText());
            }
        };
        // Opens the curve popup just below the button, aligned to its left edge.
        action = new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                final JComponent button = (JComponent)e.getSource();
                m_PanCurveList.show(button, 0, button.getHeight());
            }
        };
        button = createButton(action, ResImg3D.loadIcon("i_pan_curve_list.png"), 
                                      ResImg3D.loadIcon("i_pan_curve_list_s.png"), 
                                      ResImg3D.loadIcon("i_pan_curve_list_h.png"),
                                      RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_SELECT_CURVE : ResImg3D.L_SELECT_PANORAMIC,
                                      RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? "ResImg3D.L_SELECT_CURVE" : "ResImg3D.L_SELECT_PANORAMIC",
                                      isModeButton, false);
        buttonList.add(button);
        button.putClientProperty("Romexis.Dont.Close.Popup", Boolean.TRUE);
        UsageTrackingTools.register(button, RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? "ResImg3D.L_SELECT_CURVE" : "ResImg3D.L_SELECT_PANORAMIC", "PanoramaEditor");
        
        action = new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                // The view orientation is reset before autofit is requested.
                m_Controller.resetOrientationView(m_ModuleKey);
                m_Controller.setPanoramicAutofitMode();
            }
        };
        m_PanoramicAutofitButton = (JButton)createButton(action, ResImg3D.loadIcon("i_autofit_pan_curve.png"), 
                                                                 ResImg3D.loadIcon("i_autofit_pan_curve_s.png"), 
                                                                 ResImg3D.loadIcon("i_autofit_pan_curve_h.png"),
                                                                 ResImg3D.L_PANORAMIC_AUTOFIT_TIP, "ResImg3D.L_PANORAMIC_AUTOFIT_TIP", isModeButton, false);
        buttonList.add(m_PanoramicAutofitButton);
        UsageTrackingTools.register(m_PanoramicAutofitButton, "ResImg3D.L_PANORAMIC_AUTOFIT_TIP", "PanoramaEditor");
        
        action = new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                JToggleButton button = (JToggleButton)e.getSource();
                // The toggle's new selected state is sent straight to the controller, keyed by the
                // parent UI key rather than the key derived from the module key that draw and edit
                // use.
                m_Controller.setPanoramicAutofocusMode(m_parent.getUIKey(), button.isSelected());
            }
        };
        m_PanoramicAutofocusButton = (JToggleButton)createButton(action, ResImg3D.loadIcon("i_autofocus_pan_curve.png"), 
                                                                        ResImg3D.loadIcon("i_autofocus_pan_curve_s.png"),
                                                                        ResImg3D.loadIcon("i_autofocus_pan_curve_h.png"), 
                                                                        ResImg3D.L_PANORAMIC_AUTOFOCUS_TIP, "ResImg3D.L_PANORAMIC_AUTOFOCUS_TIP",
                                                                        false, true);
        buttonList.add(m_PanoramicAutofocusButton);
        UsageTrackingTools.register(m_PanoramicAutofocusButton, "ResImg3D.L_PANORAMIC_AUTOFOCUS_TIP", "PanoramaEditor");
        // Without this flag the panel stays empty and the caller is expected to place the buttons
        // from getButtonList.
        if (m_AddButtonsToPanel)
        {
            JPanel buttons = PanelFactory.createEmptyPanel(1);
            UITools.addButtonsToPanel(buttons, buttonList, UITools.DEFAULT_BUTTONS_PER_ROW);
            buttons.setOpaque(false);
            buttons.setAlignmentX(Component.CENTER_ALIGNMENT);
            // A 2-pixel strut above the button grid, then the grid, inside the shared panel.
            m_ButtonPanel.add(Box.createVerticalStrut(2));
            m_ButtonPanel.add(buttons);
            m_ButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            m_ButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        } 
        // Kept only after all buttons exist, so getButtonList never returns a partial set.
        m_ButtonList = buttonList;
    }
    
    /**
     * Returns a new list each call, so callers can reorder or extend it without touching the
     * editor's own list; the buttons themselves are shared.
     */
    public LinkedList<AbstractButton> getButtonList()
    {
        final LinkedList<AbstractButton> list = new LinkedList<AbstractButton>();
        list.addAll(m_ButtonList);
        return list;
    }
    
    /**
     * Asking for the panel counts as activation, so a later conclude will clear modes even if no
     * tool was clicked.
     */
    public JPanel getPanel()
    {
        m_Activated = true;
        return m_ButtonPanel;
    }
    
    /**
     * Switches off edit and draw in the controller if either flag is set, then unselects every
     * mode button. Calling it again before a new activation does nothing.
     */
    public void conclude()
    {
        if (m_Activated)
        {
            m_Activated = false;
            if (m_EditMode)
            {
                m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
                m_EditMode = false;
            }
            if (m_DrawingMode)
            {
                m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
                m_DrawingMode = false;
            }
            deselectButtons(null);
        }
    }
    
    /**
     * Passing null unselects all mode buttons; passing a button keeps that one as it is. Only the
     * visual state changes, since setSelected fires no ActionEvent.
     */
    private void deselectButtons(AbstractButton excluded)
    {
        for (AbstractButton button : m_ModeButtons)
        {
            if (button != excluded)
                button.setSelected(false);
        }
    }
    
    /**
     * The action's tooltip is set before the button is built, so the button picks it up from the
     * action. The button's minimum, preferred and maximum sizes are all fixed to the icon image,
     * e.g. a 24x24 icon gives a 24x24 button that layouts cannot stretch.
     */
    private AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon,
                                        ImageIcon rolloverIcon, String toolTip, String textForTracking, boolean isModeButton, boolean toggleButton)
    {
        action.putValue(Action.SHORT_DESCRIPTION, toolTip);
        AbstractButton button = null;
        if (toggleButton)
            button = new JToggleButton(action);
        else
            button = new JButton(action);
        
        button.setIcon(icon);
        button.setSelectedIcon(selectedIcon);
        // Pressed state shows the selected icon, and rollover shows the same icon whether selected
        // or not.
        button.setPressedIcon(selectedIcon);
        button.setRolloverIcon(rolloverIcon);
        button.setRolloverSelectedIcon(rolloverIcon);
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        button.putClientProperty("trackName", textForTracking);
        if (isModeButton)
            m_ModeButtons.add(button);
        final Image image = icon.getImage();
        final int w = image.getWidth(null);
        final int h = image.getHeight(null);
        button.setMinimumSize(new Dimension(w, h));
        button.setPreferredSize(new Dimension(w, h));
        button.setMaximumSize(new Dimension(w, h));
        button.setOpaque(false);
        
        return button;
    }
    
    /**
     * Runs like a click of the autofit button, which resets orientation and requests autofit; a
     * disabled button makes the command do nothing.
     */
    public IRxCommand getCommandAutofit()
    {
        return new RxSwingCommand(() -> {
            if (m_PanoramicAutofitButton != null && m_PanoramicAutofitButton.isEnabled())
                m_PanoramicAutofitButton.doClick();
        });
    }
    
    /**
     * Only turns autofocus on: if the toggle is already selected nothing happens, since a click
     * would switch it off.
     */
    public IRxCommand getCommandAutofocus()
    {
        return new RxSwingCommand(() -> {
            if (m_PanoramicAutofocusButton != null && m_PanoramicAutofocusButton.isEnabled()
                && !m_PanoramicAutofocusButton.isSelected())
                m_PanoramicAutofocusButton.doClick();
        });
    }
    
    /**
     * Only turns drawing on, through the button's own action, so edit mode is left first if it was
     * active.
     */
    public IRxCommand getCommandSetDrawToolOn()
    {
        return new RxSwingCommand(() -> {
            if (m_DrawButton != null && m_DrawButton.isEnabled()
                && !m_DrawButton.isSelected())
                m_DrawButton.doClick();
        });
    }
}
