/*
 * Abstract base for one collapsible block of selectable elements, filed under string keys.
 * updateElements rebuilds the Swing panel from that map, optionally with a header element per key,
 * and records an open size and a closed size. A double click on the subclass-built tool toggles
 * between those sizes and reports the change through the notification callback, which a containing
 * browser uses to re-sum heights. Selection helpers walk the element map. Element actions arriving
 * through IObjectSelectionGroupActions are passed unchanged to a single optional action listener.
 * Colours start from dark or light defaults chosen in the constructor.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.UIManager;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

public abstract class ObjectSelectionGroup implements
        IObjectSelectionGroupActions
{

    /**
     * Key to the elements filed under it. Because this is a HashMap, updateElements lays the keys
     * out in hash order, not in the order they were added.
     */
    protected HashMap<String, Vector<ObjectSelectionElement>> m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();

    protected ObjectSelectionElement m_ToolElement;

    /**
     * One header element per key, rebuilt on every updateElements call; it stays empty when
     * headers are not included.
     */
    protected HashMap<String, ObjectSelectionElement> m_HeaderElements = new HashMap<String, ObjectSelectionElement>();

    protected JPanel m_ElementPanel;

    protected JPanel m_BasePanel;

    protected JPanel m_ToolPanel;

    protected int m_MaxWidth;

    /**
     * Both sizes are null until updateElements first runs, and setFullSize, setClosedSize and
     * toolDoubleClicked all read them.
     */
    private Dimension m_OpenDimension;

    private Dimension m_ClosedDimension;

    private Frame m_DialogOwner;

    public Color m_BackGroudColor = UIManager.getColor("Panel.background");

    /**
     * True while toolDoubleClicked has the element panel hidden; updateElements clears it whenever
     * there is content.
     */
    private boolean m_Closed = false;

    public Color m_SelectColor = LAFConstants.CTA_BLUE;

    public Color m_HeaderBgColor = UITools.DEFAULT_BACKGROUND_COLOR;

    public Color m_ColumnBgColor = UIManager.getColor("Panel.background");

    public Color m_HeaderTextColor = Color.BLACK;

    public Color m_ElementTextColor = Color.BLACK;

    public Color m_ElementBgColor = Color.BLACK;

    protected String m_UIKey;

    protected String m_DeleteConfirmText = ResImg.L_DELETE_SELECTED + "?";

    private ObjectSelectionGroupNotification m_Listener;

    private IObjectSelectionGroupActions m_ActionListener;

    /**
     * Used only in log lines within this class.
     */
    private String m_Id = "noid";

    static final boolean DEBUG = false;

    protected boolean m_IsDark = true;

    /**
     * Defaults to dark colours and no UI key.
     */
    public ObjectSelectionGroup(Frame dialogOwner, int maxWidth,
            Color backGroundColor)
    {
        this(dialogOwner, null, maxWidth, backGroundColor,true);
    }

    public ObjectSelectionGroup(Frame dialogOwner, int maxWidth,
            Color backGroundColor, boolean dark)
    {
        this(dialogOwner, null, maxWidth, backGroundColor,dark);
    }

    public ObjectSelectionGroup(Frame dialogOwner, String uiKey, int maxWidth,
            Color backGroundColor, boolean dark)
    {

        m_DialogOwner = dialogOwner;
        m_MaxWidth = maxWidth;
        m_UIKey = uiKey;

        m_IsDark = dark;
        // A given background overrides both the base and the column colour. In light mode the
        // column colour is then replaced again by the light grey below.
        if (backGroundColor != null)
        {
            m_BackGroudColor = backGroundColor;
            m_ColumnBgColor = backGroundColor;
        }

       if(dark)
       {
           m_HeaderBgColor = LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_DARK;
           m_SelectColor = LAFConstants.CTA_BLUE;
           m_HeaderTextColor = Color.WHITE;
           m_ElementTextColor = LAFConstants.OBJECT_BROWSER_TEXT_DARK;
       }
       else
       {
           m_HeaderTextColor = LAFConstants.DARK87;
           m_ColumnBgColor = LAFConstants.GREY2;
           m_ElementBgColor = Color.WHITE;
           m_ElementTextColor = LAFConstants.OBJECT_BROWSER_TEXT_LIGHT;
           m_HeaderBgColor = LAFConstants.GREY0;
       }

        // createPanel calls the abstract createToolPanels, so a subclass override runs before the
        // subclass's own field initializers and constructor body.
        createPanel();
    }

    public Color getHeaderBackgroudColor()
    {
        return m_HeaderBgColor;
    }

    public Color getColumnBackgroudColor()
    {
        return m_ColumnBgColor;
    }

    public Color getElementBackgroundColor()
    {
        return m_ElementBgColor;
    }

    public Color getSelectColor()
    {
        return m_SelectColor;
    }

    public void setHeaderBackgroudColor(Color color)
    {
        m_HeaderBgColor = color;
    }

    public void setColumnBackgroudColor(Color color)
    {
        m_ColumnBgColor = color;
    }

    public void setSelectColor(Color color)
    {
        m_SelectColor = color;
    }

    public Frame getDialogOwner()
    {
        return m_DialogOwner;
    }

    protected void createPanel()
    {
        RxLogWriter.LOG.debug("ObjectSelectionGroup::createPanel()");
        m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_BasePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        m_ToolPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ToolPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        createToolPanels();

        // With one column and any number of rows, GridLayout gives every child row the same
        // height.
        m_ElementPanel = new JPanel();
        m_ElementPanel.setLayout(new GridLayout(0, 1));
        m_ElementPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_ElementPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        m_ElementPanel.setBackground(m_BackGroudColor);
        m_ElementPanel.setOpaque(false);
        m_BasePanel.setOpaque(false);

        m_BasePanel.add(m_ElementPanel);

    }
    
    /**
     * Rebuilds the element panel from the map. Each key gets one vertical panel holding its
     * elements, preceded by a header element when includeHeaders is set and framed by a line
     * border when borderGroups is set. The summed heights then become the open and closed sizes,
     * and the size change is reported.
     */
    protected void updateElements(boolean includeHeaders, boolean borderGroups)
    {
        if (m_ElementPanel == null)
        {
            return;
        }

        m_ElementPanel.removeAll();
        m_HeaderElements = new HashMap<String, ObjectSelectionElement>();
        int height = 0;
        int headerHeight = 0;
        int elementCnt = 0;
        int headerCnt = 0;
        int toolHeight = 0;
        for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
                .entrySet())
        {
            
            JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); 
            basePanel.setOpaque(false);

            if (includeHeaders)
            {
                String groupKey = entry.getKey();
                ObjectSelectionElement element = new ObjectSelectionElement(
                        this, m_MaxWidth,m_IsDark);
                element.showColorButton(false);
                element.showEyeButton(true);
                element.createHeaderElementPanel(groupKey, groupKey);
                m_HeaderElements.put(groupKey, element);
                // The header's panel is added to basePanel and then to m_ElementPanel. A Swing
                // component has only one parent, so the second add moves it, and the header ends
                // up as its own row just above its group's panel.
                basePanel.add(element.getBasePanel());
                m_ElementPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
                m_ElementPanel.add(element.getBasePanel());
                headerCnt++;
                // Only the last header's height is kept. The open size multiplies it by the header
                // count, so all headers are taken to share one height.
                headerHeight = element.getHeight();
            }

            Vector<ObjectSelectionElement> elements = entry.getValue();

            int cnt = 0;
            for (ObjectSelectionElement elem : elements)
            {
                cnt = elem.getRowCnt();
                height += elem.getHeight();
                elementCnt += cnt;
            }
            
            if(borderGroups)
            {
                basePanel.setBorder(BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR));
                // Two extra pixels per bordered group cover the one-pixel line at the top and
                // bottom.
                height+=2;
            }

            for (ObjectSelectionElement efc : elements)
            {
                basePanel.add(efc.getBasePanel());
            }

            m_ElementPanel.add(basePanel);

        }

        m_ElementPanel.revalidate();

        // Content counts as present only if some key holds at least one element; keys with empty
        // vectors alone leave the group empty.
        boolean empty = true;
        if (m_ElementGroups.isEmpty() == false)
        {
            for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
                    .entrySet())
            {

                Vector<ObjectSelectionElement> elements = entry.getValue();
                if (elements.isEmpty() == false)
                {
                    empty = false;
                    break;
                }
            }
        }
        if (empty)
        {
            // When the group is empty, only the tool panel is hidden. The closed flag and the
            // element panel's visibility stay as they were, and toolHeight stays 0.
            m_ToolPanel.setVisible(false);
        }
        else
        {
            m_ElementPanel.setVisible(true);
            m_ToolPanel.setVisible(true);
            m_Closed = false;
            if (m_ToolElement != null)
            {
                // The tool's height plus 2 is added to both the open and the closed size.
                toolHeight = m_ToolElement.getHeight() + 2;
            }
        }

        // Example: two keys with headers 20 high, elements 30 and 30 under one key and 30 under
        // the other, borders on, tool 24. Then height = 90 + 2 + 2 = 94, open = 94 + 2 × 20 + 26 =
        // 160, and closed = 26.
        m_OpenDimension = new Dimension(m_MaxWidth, height + headerCnt * headerHeight + toolHeight);
        m_ClosedDimension = new Dimension(m_MaxWidth,  toolHeight);

        // The open size is applied before notifying, so a browser re-summing heights reads the new
        // value.
        setFullSize();
        
        if(m_Listener!=null)
        {
            m_Listener.onContentChanged();
        }

    }

    /**
     * Replaces the map rather than clearing it, so vectors held elsewhere are untouched. The
     * rebuild then finds no content and sets both heights to 0.
     */
    public void clearElements()
    {
        m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
        updateElements(false,false);
    }

    public void setFullSize()
    {
        Dimension currentSize = m_BasePanel.getPreferredSize();
        // Resizing and revalidating only when the preferred size differs avoids a layout pass when
        // nothing changed.
        if (currentSize.width != m_OpenDimension.width
                || currentSize.height != m_OpenDimension.height)
        {
            LayoutTools.setComponentSize(m_BasePanel, m_OpenDimension.width,
                    m_OpenDimension.height);
            m_BasePanel.revalidate();
        }
    }

    public void setClosedSize()
    {
        LayoutTools.setComponentSize(m_BasePanel, m_ClosedDimension.width,
                m_ClosedDimension.height);
        m_BasePanel.revalidate();
    }

    /**
     * Flips between hiding the elements at the closed size and showing them at the open size. It
     * needs updateElements to have run first so that both sizes exist.
     */
    public void toolDoubleClicked()
    {
        if (m_Closed)
        {

            m_ElementPanel.setVisible(true);
            setFullSize();
            m_Closed = false;
            m_ElementPanel.revalidate();
            m_BasePanel.repaint();

        }
        else
        {

            m_ElementPanel.setVisible(false);
            setClosedSize();
            m_Closed = true;
            m_ElementPanel.revalidate();
            m_BasePanel.repaint();

        }

        if (m_Listener != null)
        {
            m_Listener.onContentChanged();
        }
    }

    /**
     * Reads the preferred height, so it reflects whichever open or closed size was last applied;
     * the browser sums these values.
     */
    public int getHeight()
    {
        return m_BasePanel.getPreferredSize().height;
    }

    public JPanel getBasePanel()
    {
        return m_BasePanel;
    }

 
    public JPanel getElementPanel()
    {
        return m_ElementPanel;
    }

    /**
     * Runs from the constructor via createPanel, after the base and tool panels exist but before
     * m_ElementPanel does, and before subclass fields are initialised.
     */
    protected abstract void createToolPanels();

    /**
     * The two overloads fill separate single slots and are chosen by the argument's static type. A
     * later call replaces the earlier listener of the same kind.
     */
    public void setListener(ObjectSelectionGroupNotification listener)
    {
        m_Listener = listener;
    }
    
    public void setListener(IObjectSelectionGroupActions listener)
    {
        m_ActionListener = listener;
    }


    public String getId()
    {
        return m_Id;
    }

    public void setId(String id)
    {
        m_Id = id;
    }
    
    /**
     * Only records the element; nothing appears until updateElements rebuilds. A missing key gets
     * a new vector, and the same element may be filed more than once.
     */
    public void addElement(String groupKey, ObjectSelectionElement element)
    {

        Vector<ObjectSelectionElement> elements = null;
        if (m_ElementGroups.containsKey(groupKey))
        {
            elements = m_ElementGroups.get(groupKey);
        }
        else
        {
            elements = new Vector<ObjectSelectionElement>();
            m_ElementGroups.put(groupKey, elements);
        }

        elements.add(element);
        
        RxLogWriter.LOG.debug("addElement :"+m_Id+"  group:"+groupKey+" :"+element.getId());

    }

    /**
     * An element that is checked counts once, and its grouped elements are not visited. Otherwise
     * each checked grouped element counts. Example: an unchecked element with three grouped
     * elements, two of them checked, adds 2.
     */
    public int getSelectedElementCount()
    {
        int count = 0;

        for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
                .entrySet())
        {
            Vector<ObjectSelectionElement> elements = entry.getValue();
            for (ObjectSelectionElement obe : elements)
            {
                if (obe.isCheckboxSelected())
                {

                    count++;
                }
                else
                {
                    for (ObjectSelectionElement obeGrp : obe.getGroupedElements())
                    {
                        if (obeGrp.isCheckboxSelected())
                        {
                            count++;
                        }
                    }
                }
            }
        }
        
        RxLogWriter.LOG.debug("getSelectedElementCount group:"+m_Id +" :"+count);

        return count;

    }

    /**
     * An unknown key is ignored, and that key's header element is left unchanged.
     */
    @Override
    public void groupCheckboxSelected(String groupKey,boolean selected)
    {
        if (m_ElementGroups.containsKey(groupKey))
        {
            Vector<ObjectSelectionElement> elements = m_ElementGroups.get(groupKey);
            for (ObjectSelectionElement obe : elements)
            {
                    obe.setSelected(selected);
            }
        }
        
    }

    /**
     * Sets every element first, then the header elements from the last rebuild.
     */
    @Override
    public void allSelected(boolean selected)
    {
        for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
                .entrySet())
        {
            Vector<ObjectSelectionElement> elements = entry.getValue();
            for (ObjectSelectionElement obe : elements)
            {
                obe.setSelected(selected);
            }
        }
        
        for (ObjectSelectionElement obe : m_HeaderElements.values())
        {
            obe.setSelected(selected);
        }
        
    }

    /**
     * Unlike allSelected, this leaves the header elements unchanged.
     */
    @Override
    public void allEyesSelected(boolean selected)
    {
        for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
                .entrySet())
        {
            Vector<ObjectSelectionElement> elements = entry.getValue();
            for (ObjectSelectionElement obe : elements)
            {
                
                    obe.setEyeButtonSelected(selected);
                
            }
        }
        
      
    }
    
    /**
     * This and the following action methods pass each event unchanged to the action listener, and
     * the event is dropped when none is set. Header elements built in updateElements are
     * constructed with this group.
     */
    @Override
    public void elementSelected(int elementId, int clickCount)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.elementSelected(elementId, clickCount);
        }
    }

    @Override
    public void elementToggled(int elementId, boolean toggled)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.elementToggled(elementId, toggled);
        }
    }

    @Override
    public void elementColorChanged(int elementId, Color newColor, int objectType)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.elementColorChanged(elementId, newColor, objectType);
        }
    }

    @Override
    public void deleteElement(int elementId, int elementType)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.deleteElement(elementId, elementType);
        }
    }

    @Override
    public void onElementProperties(int elementId, int type)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.onElementProperties(elementId, type);
        }
    }

    @Override
    public void onUpButton(int elementId)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.onUpButton(elementId);
        }
    }

    @Override
    public void onDownButton(int elementId)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.onDownButton(elementId);
        }
    }

    @Override
    public void deleteSelected()
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.deleteSelected();
        }
    }

    @Override
    public void alignSelected()
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.alignSelected();
        }
    }



    @Override
    public void groupSelected(boolean selected)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.groupSelected(selected);
        }
    }

    @Override
    public void eyeSelected(boolean selected)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.eyeSelected(selected);
        }
    }

    @Override
    public void eyeSelected(int elementId, boolean selected)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.eyeSelected(elementId,selected);
        }
    }
    
    @Override
    public void headerEyeSelected(String groupKey, boolean selected)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.headerEyeSelected(groupKey,selected);
        }
    }

    @Override
    public void verticalArrowSelected(int elementId, boolean selected)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.verticalArrowSelected(elementId,selected);
        }
    }

    @Override
    public void lockSelected(boolean selected)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.lockSelected(selected);
        }
    }

    @Override
    public void elementCheckboxSelected(int elementId, boolean selected)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.elementCheckboxSelected(elementId,selected);
        }
    }

    @Override
    public void sliderValueChanged(int elementId, int newValue)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.sliderValueChanged(elementId,newValue);
        }
    }

    @Override
    public void commentValueChanged(int elementId, String newText)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.commentValueChanged(elementId,newText);
        }
    }

    @Override
    public void colorOfSelectedChanged(Color newColor)
    {
        if(m_ActionListener!=null)
        {
            m_ActionListener.colorOfSelectedChanged(newColor);
        }
    }

   

}
