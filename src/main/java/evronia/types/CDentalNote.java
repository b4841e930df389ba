/*
 * Bundles a dental session, its note, the note's attribute list, the approval date and time, and
 * the approver and recorder ids into one public, serializable holder.
 */
package evronia.types;

import java.io.Serializable;
import java.util.LinkedList;

import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;

public class CDentalNote implements Serializable {
    public DentalNote m_DentalNote;
    public LinkedList<DentalNoteAttr> m_Attributes;
    public DentalSession m_DentalSession;
    
    public int m_ApprovedDate;
    public int m_ApprovedTime;
    public int m_ApprovedBy;
    public int m_RecordedBy;
    
    /**
     * Stores every argument by reference without null checks, so later changes to the passed list
     * show through m_Attributes.
     */
    public CDentalNote(DentalSession session, DentalNote note, LinkedList<DentalNoteAttr> attrs, int approvedDate, int approvedTime, int approvedBy, int recordedBy) {
        m_DentalSession = session;
        m_DentalNote = note;
        m_Attributes = attrs;
        
        m_ApprovedDate = approvedDate;
        m_ApprovedTime = approvedTime;
        m_ApprovedBy = approvedBy;
        m_RecordedBy = recordedBy;
    }
}
