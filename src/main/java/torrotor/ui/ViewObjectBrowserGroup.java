/*
 * Lists a UI's user-defined saved 3D views as selectable, deletable entries and turns selection
 * and deletion into calls on the parent UI. updateViews rebuilds the element groups from a view
 * list, element ids being indexes into m_Views. The selection and delete callbacks use those ids
 * to find the view and pass it to AbstractUI. Colour, property and reorder callbacks do nothing.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;

public class ViewObjectBrowserGroup extends ObjectSelectionGroup{

    private AbstractUI m_ParentUI;
    private String m_UIKey;
    /**
     * Holds every view from the last updateViews call, hidden ones included, so an element id is
     * the view's position in that list.
     */
    private CView3d[] m_Views;
    private CAnnotation[] m_Annotations;
    private ImageController m_ImageController;

    public ViewObjectBrowserGroup(ImageController imageController, AbstractUI ui, String uiKey, int maxWidth, boolean dark) {
        super(ui.getDialogOwner(), maxWidth, Color.WHITE, dark);
        m_ImageController = imageController;
        m_ParentUI = ui;
        m_UIKey = uiKey;
    }

    /**
     * The header tool element offers a delete button but no colour button; it is labelled with the
     * views resource string.
     */
    @Override
    protected void createToolPanels() {
        m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
        m_ToolElement.showDeleteButton(true);
        m_ToolElement.showColorButton(false);
        m_ToolElement.createToolPanel(ResImg3D.L_VIEWS);
        m_ToolPanel.add(m_ToolElement.getBasePanel());
        m_BasePanel.add(m_ToolPanel);
    }


    /**
     * A null list is ignored and leaves the earlier views in place. Otherwise the groups are
     * replaced, and only view type 1 whose name's second colon-separated part equals m_UIKey gets
     * an element. For example, with key "abc", "Front:abc" at index 2 becomes element 2 named
     * "Front", while "Front:xyz" or "Front" get none. Every shown element goes into the single
     * "user" group.
     */
    public void updateViews(java.util.Vector<CView3d> views) {
        if (views == null)
        {
            return;
        }

        m_Views = new CView3d[views.size()];
        m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
        boolean show = false;
        String name = null;
        String groupKey = null;
        int i = 0;

        for (CView3d view: views) {
            m_Views[i] = view;
            CView3d menuview = view;

            show = false;
            
            if (view.getViewType() == 1)
            {
            	groupKey = "user";
            	
                // user view names have the form "name:uiKey"; only views of this UI are shown
                String[] sp = view.getViewName().split(":");
                if (sp.length > 1) {
                    if (sp[1].equals(m_UIKey)) {
                    	name = sp[0];
                    	show = true;
                    } else {
                    	show = false;
                    }

                }
            }

            if (show) {
                ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
                element.showColorButton(false);
                
                element.createBasicElementPanel(i, name, Color.BLACK);

                Vector<ObjectSelectionElement> elements = null;
                if (m_ElementGroups.containsKey(groupKey)) {
                    elements = m_ElementGroups.get(groupKey);
                } else {
                    elements = new Vector<>();
                    m_ElementGroups.put(groupKey, elements);
                }
                
                elements.add(element);
                RxLogWriter.LOG.debug("view " + name);
            }

            i++;
        }

        updateElements(false, false);
    }


    /**
     * A view with a sub-image view for index 1 fills both slots, the main view in slot 0 and the
     * sub view in slot 1; otherwise only slot 0 is set. Only the final setView call passes true as
     * its third argument.
     */
    protected void elementSelected(int elementId) {
        CView3d view = m_Views[elementId];

        if (view.hasSubImageViews(1))
        {
            m_ParentUI.setView(0, view, false, true);
            m_ParentUI.setView(1, view.getSubImageView(1), true, false);
        }

        else {
        m_ParentUI.setView(0, view, true, true);

        }
    }

    @Override
    protected void deleteSelected() {
        Vector<String> viewsToDelete = new Vector<>();

        for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
            Vector<ObjectSelectionElement> elements = entry.getValue();
            for (ObjectSelectionElement obe : elements) {
                if (obe.isCheckboxSelected()) {
                    CView3d view = m_Views[obe.getId()];
                    viewsToDelete.add(view.getViewName());
                }
            }
        }

        m_ParentUI.deleteViews(viewsToDelete);
        m_ToolElement.setSelected(false);
    }

    @Override
    protected void deleteElement(int elementId, int elementType) {
        CView3d view = m_Views[elementId];

        m_ParentUI.deleteView(view);
    }

    @Override
    public void toolDoubleClicked() {
        super.toolDoubleClicked();

    }

    /**
     * Colour edits have no effect here, matching the colour buttons hidden on the tool element and
     * on each view element.
     */
    @Override
    protected void elementColorChanged(int elementId, Color newColor, int objectType) {

    }

    @Override
    protected void colorOfSelectedChanged(Color newColor) {

    }

    @Override
    protected void onElementProperties(int elementId, int type) {

    }

    @Override
    protected void onUpButton(int elementId) {

    }

    @Override
    protected void onDownButton(int elementId) {

    }

}
