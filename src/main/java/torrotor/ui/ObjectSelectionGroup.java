/*
 * Abstract Swing container that lays out named groups of selection elements in one vertical panel,
 * with an optional header element per group, and works out the sizes for its open and collapsed
 * states. The constructor picks a dark or light colour scheme and then calls createPanel, which
 * asks the subclass for its tool panels before the element panel exists. Subclasses fill
 * m_ElementGroups and call updateElements to rebuild the panel and the two dimensions. Most
 * element hooks have empty default bodies, and three are abstract. m_Closed records whether the
 * element panel is collapsed; toolDoubleClicked flips it, and updateElements clears it whenever it
 * finds elements.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;

public abstract class ObjectSelectionGroup {

    /**
     * Maps each group key to its elements; being a HashMap, the order of groups in the panel
     * follows hash iteration order, not insertion order.
     */
    protected HashMap<String, Vector<ObjectSelectionElement>> m_ElementGroups;
    protected ObjectSelectionElement m_ToolElement;
    /**
     * Replaced on every updateElements call and filled only when headers are requested, so it
     * holds one header per group key from the latest build or nothing.
     */
    protected HashMap<String, ObjectSelectionElement> m_HeaderElements;

    protected JPanel m_ElementPanel;
    protected JPanel m_BasePanel;
    protected JPanel m_ToolPanel;
    /**
     * Width passed to every header element and used as the width of both computed dimensions.
     */
    protected int m_MaxWidth;

    /**
     * Both dimensions are set by updateElements: the open one adds element, border, header and
     * tool heights, while the closed one holds only the tool height.
     */
    protected Dimension m_OpenDimension;
    protected Dimension m_ClosedDimension;
    protected Frame m_DialogOwner;
    protected JDialog m_JDialogOwner;
    public Color m_BackGroudColor = UIManager.getColor("Panel.background");
    /**
     * True while the element panel is hidden by toolDoubleClicked.
     */
    private boolean m_Closed = false;
    public Color m_SelectColor = LAFConstants.CTA_BLUE_TINT;
    public Color m_HeaderBgColor = LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_DARK;
    public Color m_ColumnBgColor = UIManager.getColor("Panel.background");
    public Color m_HeaderTextColor = Color.BLACK;
    public Color m_ElementTextColor = Color.BLACK;
    public Color m_ElementTextSelectedColor = Color.WHITE;
    public Color m_ElementBgColor = LAFConstants.OBJECT_BROWSER_BACKGROUND_DARK;
    protected String m_UIKey;
    protected String m_DeleteConfirmText = ResImg.L_DELETE_SELECTED + "?";
    protected boolean m_IsDark = true;

    /**
     * Delegates with no UI key and the dark scheme.
     */
    public ObjectSelectionGroup(Frame dialogOwner, int maxWidth, Color backGroundColor) {
        this(dialogOwner, null, maxWidth, backGroundColor, true);

    }

    public ObjectSelectionGroup(Frame dialogOwner, int maxWidth, Color backGroundColor, boolean dark) {
        this(dialogOwner, null, maxWidth, backGroundColor, dark);
    }

    public ObjectSelectionGroup(Frame dialogOwner, String uiKey, int maxWidth, Color backGroundColor, boolean dark) {
        this.m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
        this.m_HeaderElements = new HashMap<String, ObjectSelectionElement>();
        this.m_DialogOwner = dialogOwner;
        this.m_UIKey = uiKey;
        this.m_MaxWidth = maxWidth;
        this.m_IsDark = dark;
        if (backGroundColor != null) {
            this.m_BackGroudColor = backGroundColor;
            this.m_ColumnBgColor = backGroundColor;
        }

        // In the dark branch m_ElementBgColor keeps its field default, which is already the dark
        // background constant; the light branch sets it to white.
        if (dark == true) {
            this.m_BackGroudColor = LAFConstants.OBJECT_BROWSER_BACKGROUND_DARK;
            this.m_ColumnBgColor = Color.BLACK;

            this.m_HeaderBgColor = LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_DARK;

            this.m_SelectColor = LAFConstants.CTA_BLUE_TINT;

            this.m_HeaderTextColor = Color.WHITE;

            this.m_ElementTextColor = LAFConstants.OBJECT_BROWSER_TEXT_DARK;
            this.m_ElementTextSelectedColor = Color.WHITE;
        } else {
            this.m_BackGroudColor = Color.WHITE;
            this.m_ColumnBgColor = Color.WHITE;

            this.m_HeaderBgColor = LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_LIGHT;
            this.m_HeaderTextColor = LAFConstants.DARK87;

            this.m_SelectColor = LAFConstants.CTA_BLUE_TINT;
            this.m_ElementBgColor = Color.WHITE;

            this.m_ElementTextColor = LAFConstants.OBJECT_BROWSER_TEXT_LIGHT;
            this.m_ElementTextSelectedColor = Color.BLACK;
        }

        // Runs last, so createToolPanels executes during superclass construction, before any field
        // initialisers or constructor body of the subclass have run.
        this.createPanel();
    }

    public Color getHeaderBackgroudColor() {
        return this.m_HeaderBgColor;
    }

    public Color getHeadertextColor() {
        return this.m_HeaderTextColor;
    }

    public Color getColumnBackgroudColor() {
        return this.m_ColumnBgColor;
    }

    public Color getSelectColor() {
        return this.m_SelectColor;
    }

    public void setHeaderBackgroudColor(Color c) {
        this.m_HeaderBgColor = c;
    }

    public void setColumnBackgroudColor(Color c) {
        this.m_ColumnBgColor = c;
    }

    public void setSelectColor(Color c) {
        this.m_SelectColor = c;
    }

    public Frame getDialogOwner() {
        return this.m_DialogOwner;
    }

    public JDialog getJDialogOwner() {
        return this.m_JDialogOwner;
    }

    /**
     * Only the element panel is added to the base panel here; the tool panel is created but not
     * attached by this method.
     */
    protected void createPanel() {
        this.m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        this.m_BasePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        this.m_ToolPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        this.m_ToolPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Called before m_ElementPanel is created, so an implementation must not use the element
        // panel.
        this.createToolPanels();

        this.m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        this.m_ElementPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        this.m_ElementPanel.setBackground(this.m_BackGroudColor);
        this.m_BasePanel.add(this.m_ElementPanel);
        // The base panel is transparent, so the element panel carries the visible background
        // colour.
        this.m_BasePanel.setOpaque(false);
    }

    /**
     * Rebuilds the element panel from m_ElementGroups and recomputes the sizes. For example, with
     * two groups of three elements 20 high, headers 25 high, borders on and a tool element 30
     * high, the height is 120 + 4 = 124, the headers add 2 * 25 = 50 and the tool adds 32, so the
     * open size is 206 high and the closed size is 32 high.
     */
    protected void updateElements(boolean includeHeaders, boolean borderGroups) {
        this.m_ElementPanel.removeAll();
        // A fresh map drops headers from the previous build; when headers are off it stays empty,
        // so allSelected then changes no headers.
        this.m_HeaderElements = new HashMap<String, ObjectSelectionElement>();

        Iterator it = this.m_ElementGroups.entrySet().iterator();
        int height = 0;
        int headerHeight = 0;
        int elementCnt = 0;
        int headerCnt = 0;
        int toolHeight = 0;
        while (it.hasNext()) {
            JPanel bp = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

            Map.Entry pair = (Map.Entry) it.next();

            if (includeHeaders == true) {
                String key = (String) pair.getKey();
                ObjectSelectionElement headerElement = new ObjectSelectionElement(this, this.m_MaxWidth, this.m_IsDark);
                headerElement.showColorButton(false);
                headerElement.showEyeButton(true);
                headerElement.createHeaderElementPanel(key, key);
                this.m_HeaderElements.put(key, headerElement);
                bp.add(headerElement.getBasePanel());
                headerCnt++;
                // Keeps only the last header's height; the total multiplies it by the header
                // count, so the sum is exact only when all headers are equally tall.
                headerHeight = headerElement.getHeight();
            }

            Vector<ObjectSelectionElement> group = (Vector<ObjectSelectionElement>) pair.getValue();
            int cnt = 0;
            for (ObjectSelectionElement element : group) {
                cnt = element.getRowCnt();
                height += element.getHeight();
                elementCnt += cnt;
            }
            if (borderGroups == true) {
                bp.setBorder(BorderFactory.createLineBorder(LAFConstants.OBJECT_BROWSER_BACKGROUND_DARK));
                // Two pixels for the top and bottom edges of the one-pixel line border.
                height += 2;
            }
            // Elements are added after the header, so the header sits above its group.
            for (ObjectSelectionElement element : group) {
                bp.add(element.getBasePanel());
            }
            this.m_ElementPanel.add(bp);

        }

        // Stays true when there are no groups or when every group's vector is empty.
        boolean empty = true;
        if (m_ElementGroups.isEmpty() == false) {
            Iterator it2 = this.m_ElementGroups.entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry pair = (Map.Entry) it2.next();
                Vector<ObjectSelectionElement> group = (Vector<ObjectSelectionElement>) pair.getValue();
                if (group.isEmpty() == false) {
                    empty = false;
                    break;
                }
            }
        }

        // With nothing to show, only the tool panel is hidden; the element panel's visibility and
        // m_Closed are left as they were.
        if (empty == true) {
            // no elements
            this.m_ToolPanel.setVisible(false);
        } else {
            this.m_ElementPanel.setVisible(true);
            this.m_ToolPanel.setVisible(true);
            // A non-empty rebuild always reopens a panel collapsed by toolDoubleClicked.
            this.m_Closed = false;
            if (m_ToolElement != null) {
                // The extra 2 pixels are added on top of the tool element's own height.
                toolHeight = m_ToolElement.getHeight() + 2;
            }
        }
        this.m_ElementPanel.revalidate();
        this.m_OpenDimension = new Dimension(m_MaxWidth, height + (headerCnt * headerHeight) + toolHeight);
        this.m_ClosedDimension = new Dimension(m_MaxWidth, toolHeight);

    }

    /**
     * After the reset the tool panel is hidden and toolHeight stays 0, so both dimensions become
     * m_MaxWidth by 0.
     */
    public void clearElements() {
        this.m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
        this.updateElements(false, false);
    }

    /**
     * Only toggles visibility; it neither recomputes the stored dimensions nor revalidates the
     * panel.
     */
    public void toolDoubleClicked() {
        if (this.m_Closed == true) {
            this.m_ElementPanel.setVisible(true);

            m_Closed = false;
        } else {
            this.m_ElementPanel.setVisible(false);
            m_Closed = true;
        }

    }

    /**
     * Comes from the layout's preferred size, which follows what is visible, not from
     * m_OpenDimension or m_ClosedDimension.
     */
    public int getHeight() {
        return this.m_BasePanel.getPreferredSize().height;
    }

    public JPanel getBasePanel() {
        return this.m_BasePanel;
    }

    public JPanel getElementPanel() {
        return this.m_ElementPanel;
    }

    /**
     * Invoked from the constructor through createPanel, so it sees only the base and tool panels.
     */
    abstract protected void createToolPanels();

    /**
     * Hook with an empty default body; subclasses override the events they handle.
     */
    protected void elementSelected(int elementId) {
    }

    protected void elementToggled(int elementId, boolean visible) {
    }

    abstract protected void elementColorChanged(int elementId, Color color, int elementType);

    protected void deleteElement(int elementId, int elementType) {
    }

    protected void onElementProperties(int elementId, int type) {
    }

    protected void onUpButton(int elementId) {
    }

    protected void onDownButton(int elementId) {
    }

    protected void deleteSelected() {
    }

    protected void addNew() {
    }

    protected void alignSelected() {

    }

    protected void groupSelected(boolean grouped) {
    }
    
    protected void createDistanceMeasurement() {
        
    }

    protected void eyeSelected(boolean eyes) {

    }

    protected void eyeSelected(int elementId, boolean eyes) {

    }

    public void headerEyeSelected(String header, boolean eyes) {

    }

    protected void verticalArrowSelected(int elementId, boolean vertical) {

    }

    protected void lockSelected(boolean lock) {

    }

    /**
     * Checks top-level elements and then their grouped elements one level down, returning on the
     * first checked checkbox. Null entries are skipped, but the grouped-element vector of a
     * non-null element is iterated directly.
     */
    protected boolean hasSelectedObjects() {

        if (this.m_ElementGroups != null) {
            for (Map.Entry<String, Vector<ObjectSelectionElement>> pair : this.m_ElementGroups.entrySet()) {
                Vector<ObjectSelectionElement> elems = pair.getValue();
                for (ObjectSelectionElement obe : elems) {
                    if (obe != null) {
                        if (obe.isCheckboxSelected()) {
                            return true;
                        }
                        Vector<ObjectSelectionElement> groupElems = obe.getGroupedElements();
                        for (ObjectSelectionElement obeGrp : groupElems) {
                            if (obeGrp != null && obeGrp.isCheckboxSelected()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    protected void elementCheckboxSelected(int elementId, boolean selected) {
    }

    protected void sliderValueChanged(int elementId, int value) {

    }

    protected void disabledSliderPressed(int sliderId) {

    }

    protected void commentValueChanged(int elementId, String newText) {

    }

    abstract protected void colorOfSelectedChanged(Color color);

    /**
     * Selects or clears every element of one group; a key not in the map is ignored, and the
     * group's header element is not changed.
     */
    protected void groupCheckboxSelected(String sectionId, boolean checked) {

        if (this.m_ElementGroups.containsKey(sectionId) == true) {
            Vector<ObjectSelectionElement> gc = this.m_ElementGroups.get(sectionId);
            for (ObjectSelectionElement obe : gc) {
                obe.setSelected(checked);
            }
        }
    }

    /**
     * Unlike groupCheckboxSelected, this also updates the header elements from the latest build.
     */
    protected void allSelected(boolean selected) {
        Iterator it = this.m_ElementGroups.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();

            Vector<ObjectSelectionElement> group = (Vector<ObjectSelectionElement>) pair.getValue();
            for (ObjectSelectionElement element : group) {
                element.setSelected(selected);
            }
        }

        for (ObjectSelectionElement header : this.m_HeaderElements.values()) {
            header.setSelected(selected);
        }
    }

    /**
     * Sets the eye button on group elements only; header elements keep their eye state.
     */
    protected void allEyesSelected(boolean selected) {
        Iterator it = this.m_ElementGroups.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();

            Vector<ObjectSelectionElement> group = (Vector<ObjectSelectionElement>) pair.getValue();
            for (ObjectSelectionElement element : group) {
                element.setEyeButtonSelected(selected);
            }
        }
    }

    public Color getElementTextSelectedColor() {
        return this.m_ElementTextSelectedColor;
    }

}
