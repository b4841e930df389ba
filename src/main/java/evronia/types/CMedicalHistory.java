/*
 * Wraps one medical history record together with its attribute records, and keeps a second index
 * of those attributes grouped by normalized type (types above 50 are reduced modulo 50). The
 * constructors and setAttributes rebuild the index from the whole list. addAttribute appends to
 * both the list and the index, so they stay in step only while callers go through these methods
 * rather than editing the list from getAttributes. Type lookups and isApproved read the index,
 * while getAttrOfType and the condition checks scan the list. The header getters return 0 when no
 * history record is held.
 */
package evronia.types;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;

import evronia.typesg.MedHistAttr;
import evronia.typesg.MedicalHistory;

/**
 *
 * Combined Medical History, includes MedicalHistory table data and a list of MedHistAttr data records that include all attributes for the medical history.
 * 
 */
public class CMedicalHistory implements Serializable {
    private MedicalHistory m_MedicalHistory;
    private LinkedList<MedHistAttr> m_Attributes;
    /**
     * Keys are types after removeTypeOffset, so types 3 and 53 share one bucket; each bucket keeps
     * insertion order.
     */
    private Hashtable<Integer, LinkedList<MedHistAttr>> m_AttributesByType;
    
    public CMedicalHistory(MedicalHistory mh, LinkedList<MedHistAttr> attributes) {
        m_MedicalHistory = mh;
        m_Attributes = attributes;
        
        // A null list becomes an empty one, so the loops in later methods and the index build
        // below do not throw.
        if (m_Attributes == null) {
            m_Attributes = new LinkedList<MedHistAttr>();
        }
        
        m_AttributesByType = sortAttributesByType(m_Attributes);
    }
    
    public CMedicalHistory(MedicalHistory mh) {
        this(mh, new LinkedList<MedHistAttr>());
    }
    
    public MedicalHistory getMedicalHistory() { return m_MedicalHistory; }
    
    public LinkedList<MedHistAttr> getAttributes() { return m_Attributes; }
    /**
     * Rebuilds the index from scratch, so buckets filled by earlier addAttribute calls are
     * discarded along with the old list.
     */
    public void setAttributes(LinkedList<MedHistAttr> list) { 
        if (list == null) {
            m_Attributes = new LinkedList<MedHistAttr>();
        } else {
            m_Attributes = list;
        }

        m_AttributesByType = sortAttributesByType(m_Attributes);
    }
    
    public void addAttribute(MedHistAttr attr) {
        if (attr != null) {
            m_Attributes.add(attr);
            int attrType = attr.getAttrType();
            attrType = this.removeTypeOffset(attrType);

            // The first attribute of a normalized type creates its bucket; later ones extend the
            // existing list.
            LinkedList<MedHistAttr> alreadySorted = m_AttributesByType.get(attrType);
            if (alreadySorted == null) {
                alreadySorted = new LinkedList<MedHistAttr>();
            }

            alreadySorted.add(attr);
            m_AttributesByType.put(attrType, alreadySorted);
        }
    }
    
    public int getAttributeCount() {
        int count = 0;
        if (m_Attributes != null) {
            count = m_Attributes.size();
        }
        
        return count;
    }
    
    /**
     * Like the other header getters, returns 0 instead of failing when the history record is null.
     */
    public int getUpdatedDate() {
        int date = 0;
        if (m_MedicalHistory != null) {
            date = m_MedicalHistory.getUpdatedDate();
        }
        
        return date;
    }
    
    public int getUpdatedTime() {
        int time = 0;
        if (m_MedicalHistory != null) {
            time = m_MedicalHistory.getUpdatedTime();
        }
        
        return time;
    }
    
    public int getMhId() {
        int id = 0;
        if (m_MedicalHistory != null) {
            id = m_MedicalHistory.getMhID();
        }
        
        return id;
    }
    
    public int getUpdatedBy() {
        int id = 0;
        if (m_MedicalHistory != null)
            id = m_MedicalHistory.getUpdatedBy();
        
        return id;
    }
    
    /**
     * Compares the raw type without offset removal, so asking for 3 does not match an attribute of
     * type 53; returns the first match in list order, or null.
     */
    public MedHistAttr getAttrOfType(int attrType) {
        MedHistAttr retAttr = null;
        for (MedHistAttr attr : m_Attributes) {
            if (attr.getAttrType() == attrType) {
                retAttr = attr;
                break;
            }
        }
        
        return retAttr;
    }
    
    private Hashtable<Integer, LinkedList<MedHistAttr>> sortAttributesByType(LinkedList<MedHistAttr> list) {
        Hashtable<Integer, LinkedList<MedHistAttr>> categories = new Hashtable<Integer, LinkedList<MedHistAttr>>();
        
        for (MedHistAttr attr : list) {
            int attrType = attr.getAttrType();
            attrType = this.removeTypeOffset(attrType);
            
            LinkedList<MedHistAttr> alreadySorted = categories.get(attrType);
            if (alreadySorted == null) {
                alreadySorted = new LinkedList<MedHistAttr>();
            }
            
            alreadySorted.add(attr);
            categories.put(attrType, alreadySorted);
        }
        
        return categories;
    }
    
    /**
     * Only values above 50 change: 57 gives 7, 100 gives 0, 101 gives 1, while 50 and anything
     * lower, negatives included, pass through unchanged.
     */
    private int removeTypeOffset(int attrType) {
        int offsetRemoved = attrType;
        if (attrType > 50)
            offsetRemoved = attrType % 50;
        
        return offsetRemoved;
    }
    
    public boolean containAttributesOfType(int attrType) {
        attrType = this.removeTypeOffset(attrType);
        LinkedList<MedHistAttr> attrList = m_AttributesByType.get(attrType);
        
        if (attrList != null && attrList.size() > 0) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Matches the group code exactly and stops at the first hit; an empty list gives false.
     */
    public boolean containAttributesForCondition(int conditionCode) {
        boolean found = false;
        for (MedHistAttr attr : m_Attributes) {
            if (attr.getAttrGroup() == conditionCode) {
                found = true;
                break;
            }
        }
        
        return found;
    }
    
    public boolean containConditionItemAttributes() {
        boolean found = false;
        for (MedHistAttr attr : m_Attributes) {
            // Normalizing first means an attribute of type 58 counts as condition type 8.
            int attrType = this.removeTypeOffset(attr.getAttrType());
            // Condition item attribute types
            if (attrType == 8 
                    || attrType == 9
                    || attrType == 10
                    || attrType == 11
                    || attrType == 7
                    || attrType == 13) {
                found = true;
                break;
            }
        }

        return found;
    }
    
    /**
     * Returns the live bucket rather than a copy, or null (not an empty list) when no attribute
     * has that normalized type.
     */
    public LinkedList<MedHistAttr> getAttributesOfType(int attrType) {
        attrType = this.removeTypeOffset(attrType);
        return m_AttributesByType.get(attrType);
    }
    
    public LinkedList<MedHistAttr> getUnsavedAttributes() {
        LinkedList<MedHistAttr> unsaved = new LinkedList<MedHistAttr>();
        
        if (m_Attributes == null) {
            return unsaved;
        }
        
        for (MedHistAttr attr : m_Attributes) {
            // An id of zero or below marks a record not yet stored; matches keep their list order.
            if (attr.getAttrID() <= 0) {
                unsaved.add(attr);
            }
        }
        
        return unsaved;
    }
    
    public boolean isApproved() {
        // True when any attribute normalizes to type 14, for example 14 or 64.
        return this.containAttributesOfType(14);
    }
}
