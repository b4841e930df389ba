/*
 * Describes a menu-editor button that, once built into the live UI, shows its child buttons in a
 * separate floating dialog, and reads and writes its children and an autoclose flag as XML.
 * createComponent adds one trigger button to the parent component and builds the children into the
 * dialog's panel. Clicking the trigger positions and shows the dialog and records it in static
 * fields. The static closePopup reads those fields to decide whether to hide the dialog, so only
 * the most recently opened popup is tracked, and closePopup does nothing until some trigger has
 * been clicked.
 */
package sytavio.menueditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.xml.sax.Attributes;

import belsatec.uikit.PanelFactory;

import sytavio.enums.SpecialButtonType;
import sytavio.res.ResDR;
import sytavio.ui.ButtonFactory;
import sytavio.ui.DentalRecord;

import ralradex.tools.RxLogWriter;

public class PopupDesc extends ButtonDesc
{
  private static final long serialVersionUID = 2L;

  private static final String XML_NAME = "popup-button";
  /**
   * Loaded once when the class initialises and shared by every instance as the tree icon.
   */
  private static Image m_Icon = ResDR.loadIcon("i_me_popup.gif").getImage();
  private static final int BORDER_WIDTH = 8;
  
  /**
   * The dialog opened by the last trigger click; it stays set after the dialog is hidden, so
   * closePopup keeps acting on it until another popup is opened.
   */
  public static Dialog m_Popup = null;
  private static PopupDesc m_PopupDesc = null;
  
  /**
   * Button type of the popup opened last; closePopup releases the initial selection only when this
   * is BRIDGE_BUTTON.
   */
  public static SpecialButtonType m_BType;
  
  private boolean m_AutoClose = true;
  
  /**
   * Record from the most recent createComponent call, shared by all instances; closePopup uses it
   * for the bridge unfreeze.
   */
  private static transient DentalRecord m_DR;
  
  public PopupDesc()
  {
    
  }
  
  @Override
  public XMLInterface getXMLElement(int i)
  {
    // Out-of-range indices give null instead of throwing.
    if(i >= 0 && i < m_Children.size())
      return (XMLInterface) m_Children.get(i);
    return null;
  }
  
  public void addXMLElement(int i, XMLInterface element)
  {
    // The index is ignored: children are appended in the order they are read, and each gets this
    // descriptor as its parent.
    m_Children.add((DragableNode) element);
    ((Descriptor) element).m_Parent = this;
  }
  
  public void writeXMLAttributes(XMLOutputStream out)
  {
    super.writeXMLAttributes(out);
    out.writeAttribute("autoclose", m_AutoClose);
  }
  
  public void readXMLAttributes(Attributes atts)
  {
    super.readXMLAttributes(atts);
    // Boolean.parseBoolean returns false for a missing attribute, so a file without autoclose
    // turns auto-close off even though the field starts as true.
    m_AutoClose = Boolean.parseBoolean(atts.getValue("autoclose"));
  }
  
  /**
   * Hides the current popup when its descriptor has auto-close set or when none of its buttons is
   * enabled. Does nothing when no popup has
   * been shown yet.
   */
  public static void closePopup()
  {
    if(m_Popup != null)
    {
      // Auto-close hides the dialog at once and returns, skipping the bridge unfreeze below.
      if(m_PopupDesc.m_AutoClose)
      {
        RxLogWriter.LOG.debug("Is AutoClose");
        m_Popup.setVisible(false);
        return;
      }
      else if(!anythingEnabled(m_Popup))
      {
        // Without auto-close the dialog stays open while any JButton inside it is still enabled;
        // once all are disabled it is hidden and, for a bridge popup, the initial selection is
        // released.
        RxLogWriter.LOG.debug("Is !anythingEnabled");
        
        m_Popup.setVisible(false);
        
        if (m_BType == SpecialButtonType.BRIDGE_BUTTON)
        {
          m_DR.getModel().unfreezeInitialSelection();
        }
      }
    }    
  }
  
  /**
   * Depth-first search of the component tree that returns true as soon as any descendant, or c
   * itself, is an enabled JButton; a panel holding only disabled buttons gives false.
   */
  private static boolean anythingEnabled(Component c)
  {
    if(c instanceof Container)
    {
      Container cc = (Container) c;
      for(int i = 0; i < cc.getComponentCount(); i++)
        if(anythingEnabled(cc.getComponent(i)))
          return true;
    }
    
    return c instanceof JButton && c.isEnabled();
  }

  
  public Image getNodeIcon()
  {
    return(m_Icon);
  }
  
  public boolean canInsert(Object t)
  {
    // Accepts either a Class or an instance, whose class is then used; the match is exact, so
    // subclasses such as PopupDesc itself are refused.
    if(!(t instanceof Class))
      t = t.getClass();
    
    return t.equals(ButtonDesc.class) || t.equals(ColumnDesc.class);
  }

  public void createComponent(final DentalRecord dr, Descriptor fatherDescriptor,
      JComponent fatherComponent, boolean inPlanTab, boolean highLevel, boolean inProgress, boolean inScheduling)
  {
    String title =m_Name;

    final PopupDesc me = this;
    // Overwrites the shared record used by closePopup.
    m_DR = dr;
    // Ownerless, non-modal and always on top, so it floats over the main window while the rest of
    // the UI stays usable.
    final JDialog dialog = new JDialog((JFrame) null, title, false);
    dialog.setAlwaysOnTop(true);
    JPanel top = PanelFactory.createEmptyPanel(0);
    
    dialog.getContentPane().add(top);
    // The border takes the dialog's own background colour, so it shows as 16 pixels of padding
    // (BORDER_WIDTH doubled) around the children.
    top.setBorder(BorderFactory.createLineBorder(dialog.getBackground(),
        BORDER_WIDTH*2));
    
    final JButton button = ButtonFactory.createButton(m_Name, null, null);
    Action action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (m_ButtonType == SpecialButtonType.BRIDGE_BUTTON )
        {
          m_BridgeName = m_Name;
          addjustSelectionForAbutmentsPontics(dr);
        }
        
        // The shared fields are set on every click, so closePopup always refers to the popup
        // opened last.
        m_BType = m_ButtonType;
        dialog.pack();
        Point location = button.getLocationOnScreen();
        // Places the dialog 80 pixels left of the trigger at the same height: a trigger at screen
        // (500, 300) gives a dialog at (420, 300).
        dialog.setLocation(new Point(location.x-80, location.y));
        m_Popup = dialog; 
        m_PopupDesc = me;
        dialog.addWindowListener(new WindowAdapter()
        {
          public void windowClosing(WindowEvent e)
          {
            // Closing the dialog through its window frame releases the initial selection whatever
            // the button type, using the record captured for this popup.
            dr.getModel().unfreezeInitialSelection();
          }
        });
        dialog.setVisible(true);
      }
    };
    ButtonFactory.configAction(action, m_Name, m_IconFileName);
    button.setAction(action);
    
    // Children are built into the dialog's panel, not into the parent component, with the
    // high-level, in-progress and scheduling flags forced off.
    createChildren(dr, me, top, inPlanTab, false, false, false);
    fatherComponent.add(button);    
  }
  
 
  /**
   * The root argument is not used; the descriptor always starts named New Popup.
   */
  public PopupDesc(DragableNode root)
  {
    super("New Popup");
  }
  
  public PopupDesc(String name)
  {
    super(name);
  }

  public void insert(DragableTree tree, DragableNode child, int index)
  {
    super.insert(tree, child, index);
  }
  
  public void remove(DragableTree tree, DragableNode child)
  {
    super.remove(tree, child);    
  }
  
}
