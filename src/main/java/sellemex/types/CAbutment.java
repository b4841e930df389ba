/*
 * Serializable holder for one Abutment that can be replaced through setAbutment and reports that
 * abutment's ID.
 */
package sellemex.types;

import java.io.Serializable;

import sellemex.typesg.Abutment;

public class CAbutment implements Serializable{
    public static final int REALISTIC = 1;
    public static final int GENERATED = 2;
    private Abutment m_Abutment;
    
    public CAbutment(Abutment abutment) {
        m_Abutment = abutment;
    }

    /**
     * Throws NullPointerException if the held abutment is null.
     */
    public int getAbutmentId() {
        return m_Abutment.getAbutmentID();
    }
    
    public void setAbutment(Abutment abutment){
        m_Abutment = abutment;
    }
    
    public Abutment getAbutment() {
        return m_Abutment;
    }
}
