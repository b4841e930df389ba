/*
 * Holds the clinical menu definitions in two collections: a hashtable keyed by ID, and an ordered
 * list that supplies the tree children and the XML child elements. After a read,
 * newPostReadProcessing lets each listed item post-process and register itself, then creates every
 * built-in menu whose reserved negative ID is still absent. registerMenu resolves ID collisions by
 * giving the incoming item a fresh positive ID from getFreeID, and remapID and unregisterMenu
 * update both collections together. The legacy ID 1392 is answered by getMenu with the oral status
 * update menu, and getFreeID steps over it. Iteration runs over the hashtable values, whose order
 * Hashtable does not define.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.xml.sax.Attributes;

import sytavio.menus.DentalMenuItem;

import ralradex.tools.RxLogWriter;

/**
 * Holds the menu definition.
 *
 * Important for the menu info, a 'template' for oder systems.
 * menus have IDs.
 */
public class MenuRoot implements Serializable, DragableNode,XMLInterface,
Iterable<DentalMenuItem>  {

    private final static  String XML_NAME = "menu-root";

    /**
     * Authoritative ID-to-menu map. registerMenu keeps at most one item per key, and the key
     * always equals the item's ID at insertion time.
     */
    private Hashtable<Integer,DentalMenuItem> m_Menus = new Hashtable<Integer,DentalMenuItem>();
    /**
     * Ordered child list used by getChildCount, getChildAt and getXMLElement. Duplicates are
     * tested with contains, that is equals, and are skipped, not added.
     */
    private ArrayList<DentalMenuItem> m_MenuList= new ArrayList<DentalMenuItem>();

    /**
     * Built-in IDs are negative and getFreeID never returns less than 1, so new user menus cannot
     * take a reserved ID.
     */
    public static int ORAL_STATUS_UPDATE_ID      = -1;
    /**
     * Legacy positive ID. getMenu redirects it to ORAL_STATUS_UPDATE_ID, and getFreeID never hands
     * it out.
     */
    public static int ORAL_STATUS_UPDATE_ID_OLD  = 1392;
    public static int PERIO_UPDATE_MENU_ID       = -2;
    public static int BRIDGE_ADHESIVE_MENU_ID    = -3;
    public static int BRIDGE_CONVENTIONAL_MENU_ID = -4;
    public static int IMAGE_EXPORTED_MENU_ID  = -5;
    public static int NO_LONGER_APPLIES_MENU_ID = -6;
    public static int FREE_TEXT_MENU_ID = -7;
    public static int APPROVAL_MENU_ID = -8;
    public static int CONSULTATION_MENU_ID = -9;
    public static int FREE_TEXT_NOTE_MENU_ID = -10;
    public static int START_OF_PROGRESS_NOTE = -11;
    public static int AUTHORIZE_OPEN_MENU_ID = -14;
    public static int TXPLAN_DEVIATION_ID = -41;
    public static int IMAGE_PRINTED_MENU_ID = -40;
    public static int ATTACHMENT_MENU_ID = -80;
    
    /**
     * Copies the value of ORAL_STATUS_UPDATE_ID (-1) when the class is initialised, so both names
     * look up the same menu.
     */
    public static int MAIN_EXAMINATION = ORAL_STATUS_UPDATE_ID;
    /**
     * Shares -11 with START_OF_PROGRESS_NOTE, so getMenu returns the same item for either name.
     */
    public static int MAIN_DIAGNOSIS = -11;
    public static int MAIN_TREATMENT_PLAN = -12;
    public static int MAIN_PROGRESS_NOTES = -13;
    public static int MAIN_RADIOGRAPHIC = -31;
    public static int DISCIPLINE_GENERAL = -30;
    public static int DISCIPLINE_ORTHODONTIC = -32;
    public static int DISCIPLINE_ENDODONTIC = -33;
    public static int DISCIPLINE_PERIODONTIC = -34;
    public static int DISCIPLINE_TMJ = -35;
    public static int DISCIPLINE_INTRAORAL = -36;
    public static int DISCIPLINE_EXTRAORAL = -37;
    public static int DISCIPLINE_OCCLUSION = -38;
    
    public static int DIAGNOSIS_GENERAL = -50;
    public static int DIAGNOSIS_ORTHODONTIC = -52;
    public static int DIAGNOSIS_ENDODONTIC = -53;
    public static int DIAGNOSIS_PERIODONTIC = -54;
    public static int DIAGNOSIS_TMJ = -55;
    public static int DIAGNOSIS_INTRAORAL = -56;
    public static int DIAGNOSIS_EXTRAORAL = -57;
    public static int DIAGNOSIS_OCCLUSION = -58;
    
    public static int PROGNOSIS_GENERAL = -60;
    public static int PROGNOSIS_ORTHODONTIC = -62;
    public static int PROGNOSIS_ENDODONTIC = -63;
    public static int PROGNOSIS_PERIODONTIC = -64;
    public static int PROGNOSIS_TMJ = -65;
    public static int PROGNOSIS_INTRAORAL = -66;
    public static int PROGNOSIS_EXTRAORAL = -67;
    public static int PROGNOSIS_OCCLUSION = -68;
    
    public static int ETIOLOGY_GENERAL = -70;
    public static int ETIOLOGY_ORTHODONTIC = -72;
    public static int ETIOLOGY_ENDODONTIC = -73;
    public static int ETIOLOGY_PERIODONTIC = -74;
    public static int ETIOLOGY_TMJ = -75;
    public static int ETIOLOGY_INTRAORAL = -76;
    public static int ETIOLOGY_EXTRAORAL = -77;
    public static int ETIOLOGY_OCCLUSION = -78;

    /**
     * Run after a read. Each item in the list gets post-processing against the root and then
     * registers with this menu root. Afterwards every built-in ID that is still missing gets a
     * default item.
     */
    public void newPostReadProcessing(RootDesc root) {

       // The size is re-read on each pass. The index advances only in the second call, so both
       // calls act on the same element.
       for (int i = 0; i < m_MenuList.size();) {
          m_MenuList.get(i).newPostReadProcessing(root);
          m_MenuList.get(i++).registerMenuItem(this);
       }

        // Each built-in is created only when getMenu finds nothing, so an item read from the file
        // keeps its own text and settings. For example, a stored item with ID -2 suppresses the
        // default "perio status update".
        if (getMenu(PERIO_UPDATE_MENU_ID)==null) {
            new DentalMenuItem(PERIO_UPDATE_MENU_ID, "perio status update").registerMenuItem(this);
        }

        if (getMenu(ORAL_STATUS_UPDATE_ID)==null) {
            new DentalMenuItem(ORAL_STATUS_UPDATE_ID, "oral status update").registerMenuItem(this);
        }

        if (getMenu(BRIDGE_ADHESIVE_MENU_ID)==null) {
            new DentalMenuItem(BRIDGE_ADHESIVE_MENU_ID, "bridge adhesive").registerMenuItem(this);
        }

        if (getMenu(BRIDGE_CONVENTIONAL_MENU_ID)==null) {
            new DentalMenuItem(BRIDGE_CONVENTIONAL_MENU_ID, "bridge conventional").registerMenuItem(this);
        }

        if (getMenu(IMAGE_EXPORTED_MENU_ID)==null) {
            new DentalMenuItem(IMAGE_EXPORTED_MENU_ID, "image [i] exported").registerMenuItem(this);
        }

        if (getMenu(IMAGE_PRINTED_MENU_ID)==null) {
            new DentalMenuItem(IMAGE_PRINTED_MENU_ID, "image [i] printed").registerMenuItem(this);
        }

        if (getMenu(ATTACHMENT_MENU_ID)==null) {
            new DentalMenuItem(ATTACHMENT_MENU_ID, "Attachment:[t][i]").registerMenuItem(this);
        }

        if (getMenu(NO_LONGER_APPLIES_MENU_ID)==null) {
            new DentalMenuItem(NO_LONGER_APPLIES_MENU_ID, "no longer applies [dn]").registerMenuItem(this);
        }

        if (getMenu(FREE_TEXT_MENU_ID)==null) {
            new DentalMenuItem(FREE_TEXT_MENU_ID, "[t]free text",true,true).registerMenuItem(this);
        }

        if (getMenu(APPROVAL_MENU_ID)==null) {
            new DentalMenuItem(APPROVAL_MENU_ID, "Approved[t]",true,false).registerMenuItem(this);
        }

        if (getMenu(CONSULTATION_MENU_ID)==null) {
            new DentalMenuItem(CONSULTATION_MENU_ID, "Consult:[t][dn]",true,false).registerMenuItem(this);
        }

        if (getMenu(FREE_TEXT_NOTE_MENU_ID)==null) {
            new DentalMenuItem(FREE_TEXT_NOTE_MENU_ID, "Note:[t][dn]",true,false).registerMenuItem(this);
        }

        if (getMenu(AUTHORIZE_OPEN_MENU_ID) ==null) {
            new DentalMenuItem(AUTHORIZE_OPEN_MENU_ID, "Approved Lockout Open[t]",true,false).registerMenuItem(this);
        }

        if (getMenu(TXPLAN_DEVIATION_ID) ==null) {
            new DentalMenuItem(TXPLAN_DEVIATION_ID, "Approved TxPlan Deviation[t]",true,false).registerMenuItem(this);
        }
        
        if (getMenu(MAIN_PROGRESS_NOTES) ==null) {
            new DentalMenuItem(MAIN_PROGRESS_NOTES, "Progress Notes").registerMenuItem(this);
        }        
        
        if (getMenu(MAIN_TREATMENT_PLAN) ==null) {
            new DentalMenuItem(MAIN_TREATMENT_PLAN, "Treatment Plan").registerMenuItem(this);
        }
        
        if (getMenu(MAIN_DIAGNOSIS) ==null) {
            new DentalMenuItem(MAIN_DIAGNOSIS, "Diagnosis").registerMenuItem(this);
        }

        if (getMenu(DISCIPLINE_GENERAL) ==null) {
            new DentalMenuItem(DISCIPLINE_GENERAL, "General Exam").registerMenuItem(this);
        }        
        if (getMenu(MAIN_RADIOGRAPHIC) ==null) {
            new DentalMenuItem(MAIN_RADIOGRAPHIC, "Radiographic Exam").registerMenuItem(this);
        }
        
        if (getMenu(DISCIPLINE_ORTHODONTIC) ==null) {
            new DentalMenuItem(DISCIPLINE_ORTHODONTIC, "Orthodontic Exam").registerMenuItem(this);
        }        
        if (getMenu(DISCIPLINE_ENDODONTIC) ==null) {
            new DentalMenuItem(DISCIPLINE_ENDODONTIC, "Endodontic Exam").registerMenuItem(this);
        }
        if (getMenu(DISCIPLINE_PERIODONTIC) ==null) {
            new DentalMenuItem(DISCIPLINE_PERIODONTIC, "Periodontic Exam").registerMenuItem(this);
        }
        if (getMenu(DISCIPLINE_TMJ) ==null) {
            new DentalMenuItem(DISCIPLINE_TMJ, "TMJ Exam").registerMenuItem(this);
        }
        if (getMenu(DISCIPLINE_INTRAORAL) ==null) {
            new DentalMenuItem(DISCIPLINE_INTRAORAL, "IntraOral Exam").registerMenuItem(this);
        }
        if (getMenu(DISCIPLINE_EXTRAORAL) ==null) {
            new DentalMenuItem(DISCIPLINE_EXTRAORAL, "ExtraOral Exam").registerMenuItem(this);
        }
        if (getMenu(DISCIPLINE_OCCLUSION) ==null) {
            new DentalMenuItem(DISCIPLINE_OCCLUSION, "Occlusion Exam").registerMenuItem(this);
        }
        if (getMenu(DIAGNOSIS_GENERAL) ==null) {
            new DentalMenuItem(DIAGNOSIS_GENERAL, "General diagnosis").registerMenuItem(this);
        }
        
        if (getMenu(DIAGNOSIS_ORTHODONTIC) ==null) {
            new DentalMenuItem(DIAGNOSIS_ORTHODONTIC, "Ortho diagnosis").registerMenuItem(this);
        }
        if (getMenu(DIAGNOSIS_ENDODONTIC) ==null) {
            new DentalMenuItem(DIAGNOSIS_ENDODONTIC, "Endo diagnosis").registerMenuItem(this);
        }
        if (getMenu(DIAGNOSIS_PERIODONTIC) ==null) {
            new DentalMenuItem(DIAGNOSIS_PERIODONTIC, "Perio diagnosis").registerMenuItem(this);
        }
        if (getMenu(PROGNOSIS_GENERAL) ==null) {
            new DentalMenuItem(PROGNOSIS_GENERAL, "General prognosis").registerMenuItem(this);
        }
        if (getMenu(PROGNOSIS_ORTHODONTIC) ==null) {
            new DentalMenuItem(PROGNOSIS_ORTHODONTIC, "Ortho prognosis").registerMenuItem(this);
        }
        if (getMenu(PROGNOSIS_ENDODONTIC) ==null) {
            new DentalMenuItem(PROGNOSIS_ENDODONTIC, "Endo prognosis").registerMenuItem(this);
        }
        if (getMenu(PROGNOSIS_PERIODONTIC) ==null) {
            new DentalMenuItem(PROGNOSIS_PERIODONTIC, "Perio prognosis").registerMenuItem(this);
        }
        if (getMenu(ETIOLOGY_GENERAL) ==null) {
            new DentalMenuItem(ETIOLOGY_GENERAL, "General etiological factors").registerMenuItem(this);
        }
        if (getMenu(ETIOLOGY_ORTHODONTIC) ==null) {
            new DentalMenuItem(ETIOLOGY_ORTHODONTIC, "Ortho etiological factors").registerMenuItem(this);
        }
        if (getMenu(ETIOLOGY_ENDODONTIC) ==null) {
            new DentalMenuItem(ETIOLOGY_ENDODONTIC, "Endo etiological factors").registerMenuItem(this);
        }
        if (getMenu(ETIOLOGY_PERIODONTIC) ==null) {
            new DentalMenuItem(ETIOLOGY_PERIODONTIC, "Perio etiological factors").registerMenuItem(this);
        }
        int ref = 0;
        for (DentalMenuItem it:m_Menus.values()) {
            ref += it.getRefCount();
        }
    }

    /**
     * The maximum starts at 0, so a table holding only built-in negative IDs yields 1. With IDs
     * {-5, 3, 1391}, the maximum is 1391. Since 1392 is the legacy ID, the method returns 1393.
     * Only an exact hit on 1392 is skipped.
     */
    public int getFreeID() {
        int max = 0;
        for (DentalMenuItem i : m_Menus.values()) max = Math.max(max, i.getID());
        // skip the legacy oral status update ID
        if (max+1 == ORAL_STATUS_UPDATE_ID_OLD) return ORAL_STATUS_UPDATE_ID_OLD + 1;
        return max + 1;
    }

    /**
     * Re-registering the same object under its ID does nothing. A different object with a clashing
     * ID gets a new free ID before insertion. The clash is logged only when the clashing ID is
     * nonzero, so ID 0 acts as "unassigned" and is renumbered silently.
     */
    public void registerMenu(DentalMenuItem menu) {
        if (m_Menus.containsKey(menu.getID())) {
            if (menu == m_Menus.get(menu.getID())) return;
            int newID = getFreeID();
            if (menu.getID()!=0) {
                RxLogWriter.LOG.debug("Duplicate menu ID/Corrupted Menu Structure");
                RxLogWriter.LOG.debug(" previous def   :  "+
                       menu.getID() + " " +
                        menu.getDescription());
                RxLogWriter.LOG.debug(" new definition : "+newID+" "+m_Menus.get(menu.getID()).getDescription());
            }
            // The ID is changed before the put, so the hashtable key and the item's own ID agree.
            menu.setID(newID);
        }

        m_Menus.put(menu.getID(), menu);
    }

    /**
     * Rebuilds the list from only these built-in menus, in this fixed order. Other menus stay in
     * m_Menus but drop out of the children and the XML output until they are re-added. It relies
     * on newPostReadProcessing having created the built-ins, because getMenu returns null for a
     * missing ID and that null would be added to the list.
     */
    public void clearMenuList() {

        m_MenuList.clear();
        m_MenuList.add(getMenu(PERIO_UPDATE_MENU_ID));
        m_MenuList.add(getMenu(ORAL_STATUS_UPDATE_ID));
        m_MenuList.add(getMenu(BRIDGE_ADHESIVE_MENU_ID));
        m_MenuList.add(getMenu(BRIDGE_CONVENTIONAL_MENU_ID));
        m_MenuList.add(getMenu(IMAGE_EXPORTED_MENU_ID));
        m_MenuList.add(getMenu(IMAGE_PRINTED_MENU_ID));
        m_MenuList.add(getMenu(NO_LONGER_APPLIES_MENU_ID));
        m_MenuList.add(getMenu(FREE_TEXT_MENU_ID));
        m_MenuList.add(getMenu(APPROVAL_MENU_ID));
        m_MenuList.add(getMenu(CONSULTATION_MENU_ID));
        m_MenuList.add(getMenu(FREE_TEXT_NOTE_MENU_ID));
        m_MenuList.add(getMenu(ATTACHMENT_MENU_ID));
        m_MenuList.add(getMenu(AUTHORIZE_OPEN_MENU_ID));
        m_MenuList.add(getMenu(MAIN_DIAGNOSIS));
        m_MenuList.add(getMenu(MAIN_PROGRESS_NOTES));
        m_MenuList.add(getMenu(MAIN_TREATMENT_PLAN));
        m_MenuList.add(getMenu(DISCIPLINE_ENDODONTIC));
        m_MenuList.add(getMenu(DISCIPLINE_GENERAL));
        m_MenuList.add(getMenu(DISCIPLINE_ORTHODONTIC));
        m_MenuList.add(getMenu(DISCIPLINE_PERIODONTIC));
        m_MenuList.add(getMenu(DISCIPLINE_TMJ));
        m_MenuList.add(getMenu(DISCIPLINE_INTRAORAL));
        m_MenuList.add(getMenu(DISCIPLINE_EXTRAORAL));
        m_MenuList.add(getMenu(DISCIPLINE_OCCLUSION));
        m_MenuList.add(getMenu(MAIN_RADIOGRAPHIC));
    }

    /**
     * Duplicate detection uses equals through contains. A duplicate is only logged, with its ID
     * and reference count, and the list is left unchanged.
     */
    public void registerMenuListItem(DentalMenuItem menu) {
       if (m_MenuList.contains(menu)) {
          RxLogWriter.LOG.debug("registerMenuListItem:dup in menulist:"+menu.getID()+":"+menu.getRefCount());
       } else {
        m_MenuList.add(menu);
       }
    }

    /**
     * Removes the item from both collections. The map entry is removed by the item's current ID,
     * so the ID must not have changed since registration. The list entry is removed by equals.
     */
    public void unregisterMenu(DentalMenuItem menu) {
        if (m_Menus.containsKey(menu.getID())) {
            m_Menus.remove(menu.getID());
        }
        m_MenuList.remove(menu);
    }

    /**
     * The legacy 1392 is redirected to the -1 entry, so older data that stores 1392 resolves to
     * the current oral status update menu.
     */
    public DentalMenuItem getMenu(int id) {
        if (id == ORAL_STATUS_UPDATE_ID_OLD) {
            return  m_Menus.get(ORAL_STATUS_UPDATE_ID);
        }
        return m_Menus.get(id);
    }

    /**
     * Hashtable.values is a live view, so later register or unregister calls show up in the
     * returned collection.
     */
    public Collection<DentalMenuItem> getMenus() {  return m_Menus.values(); }

    /**
     * Re-registers the item in the hashtable and the menu list under its current ID.
     * @param dmi
     * @param oldid
     * @param newid
     */
    public void remapID(DentalMenuItem dmi, int oldid, int newid) {
       // The old key is removed only if it still maps to this exact object, so another item
       // already under oldid is left alone; a mismatch is just logged. Re-registration uses
       // dmi.getID(), not newid, so the caller must already have set the new ID on the item. The
       // item then goes to the end of the list, so for [A, B, C], remapping B gives [A, C, B].
       if (m_Menus.get(oldid)!=dmi) {
           RxLogWriter.LOG.debug("MenuRoot:Error remapping:"+oldid+" to "+newid);
        }
       if (m_Menus.get(oldid) == dmi) m_Menus.remove(oldid);
       m_MenuList.remove(dmi);
       registerMenu(dmi);
       registerMenuListItem(dmi);
    }
    
    /**
     * The root writes no attributes of its own; its content is emitted as child elements through
     * getXMLElement.
     */
    @Override
    public void writeXMLAttributes(XMLOutputStream out) {
        // empty
    }

    @Override
    public void readXMLAttributes(Attributes att) {
        // empty
    }

    @Override
    public XMLInterface getXMLElement(int i) {
        // Any index outside the list, including a negative one, yields null instead of throwing.
        if (i <0 || i >= m_MenuList.size()) return null;
        return (m_MenuList.get(i));
    }

    @Override
    public void addXMLElement(int i, XMLInterface element) {
        // The cast throws ClassCastException for anything other than a DentalMenuItem. The index
        // argument is ignored, and elements are appended in arrival order.
        DentalMenuItem dmi = (DentalMenuItem) element;
        if (m_MenuList.contains(dmi)) {
            RxLogWriter.LOG.debug("addXMLElement:duplicate exists:"+dmi.getNodeText());
        } else {
            m_MenuList.add(dmi);
        }
    }

    @Override
    public boolean paintNode(DragableTree tree, Graphics2D g2,
                            Rectangle iconrect, Rectangle textrect, int baseline, boolean selected) {
        return false;
    }

    @Override
    public String getNodeText() {
        return "Clinical Menus";
    }

    @Override
    public Image getNodeIcon() {
        return null;
    }

    /**
     * Together with the empty insert and remove below, tree drag-and-drop edits never change this
     * node's children.
     */
    @Override
    public boolean canInsert(Object t  ) { return false; }


    @Override
    public void remove(DragableTree tree, DragableNode child) {
    }

    @Override
    public void insert(DragableTree tree, DragableNode child, int index) {
    }

    @Override
    public int getChildCount() {
        return m_MenuList.size();
    }

    @Override
    public DragableNode getChildAt(DragableTree tree, int index) {
        // Unlike getXMLElement, there is no range check, so an out-of-range index throws
        // IndexOutOfBoundsException.
        return ((DragableNode) m_MenuList.get(index));
    }

    @Override
    public boolean canBeSelected() {
        return true;
    }

    @Override
    public boolean isAlwaysVisible() {
        return false;
    }

    @Override
    public boolean canHaveChildren() {
        return true;
    }

    @Override
    public DragableNode createClone(DragableTree tree) {
        return null;
    }

    /**
     * Returns a fixed reason string, so the root can never be deleted from the tree.
     */
    @Override
    public String cannotBeDeleted(DragableTree tree, DragableNode parent) {
        return "Menu Root cannot be deleted";
    }

    /**
     * Iterates the hashtable, not the list. It therefore includes menus that clearMenuList dropped
     * from the children, and its order need not match getChildAt.
     */
    @Override
    public Iterator iterator() {
       return m_Menus.values().iterator();
    }

}
