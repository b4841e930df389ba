/*
 * Tracks one licensed feature: its code, optional sub-features, expiry date, a cap on users, and a
 * thread-safe count of the users currently holding it. Callers pair addUser, when a user takes the
 * feature, with removeUser, when the user releases it. Both methods use compare-and-set on an
 * AtomicInteger and retry when another thread interferes, so concurrent calls cannot push the
 * count past the cap or below zero. A cap of -1 means unlimited, and then the counter is never
 * touched. Features sort by integer code.
 */
package obrera.types;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class LicensedFeature implements Comparable<LicensedFeature>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Feature code as integer
     */
    private int m_intCode;

    /**
     * Enumerated feature code
     */
    private FeatureCode m_FeatureCode;
    
    /**
     * Sub-features of this general feature
     */
    private LinkedList<FeatureCode> m_subFeatures = new LinkedList<FeatureCode>();
    
    /**
     * Maximum numbers of allowed users
     * -1 == unlimited
     */    
    private final int m_NumberUsers;

    /**
     * Expiry date as integer
     */    
    private final int m_ExpiryDate;

    /**
     * Current users
     */    
    private AtomicInteger m_nCurrentUsers = new AtomicInteger(0);

    
    public LicensedFeature(FeatureCode featureCode,
            int numberUsers, int expiryDate) {

        m_FeatureCode = featureCode;
        // Takes the integer code from the enum, so the two codes always agree for this
        // constructor.
        m_intCode = featureCode.intValue();
        m_NumberUsers = numberUsers;
        m_ExpiryDate = expiryDate;

    }

    public LicensedFeature(int intCode,
            int numberUsers, int expiryDate) {

        // If fromInt throws IllegalArgumentException, the error goes to standard error and
        // m_FeatureCode stays null. The integer code is still stored, so getIntCode works while
        // getFeatureCode returns null.
        try {
            m_FeatureCode = FeatureCode.fromInt(intCode);
            
        } catch (IllegalArgumentException e) {
            System.err.println(getClass().getCanonicalName() +
                    " Could not convert integer to FeatureCode: " + intCode);
        }

        m_intCode = intCode;
        m_NumberUsers = numberUsers;
        m_ExpiryDate = expiryDate;
    }
    
    /**
     * @return the m_FeatureCode
     */
    public FeatureCode getFeatureCode() {
        return m_FeatureCode;
    }
    
    /**
     * @return the m_intCode
     */
    public int getIntCode() {
        return m_intCode;
    }
    
    
    /**
     * @return the m_nCurrentUsers
     */
    public int getCurrentUsers() {
        return m_nCurrentUsers.get();
    }

    /**
     * @return the m_ExpiryDate
     */
    public int getExpiryDate() {
        return m_ExpiryDate;
    }

    /**
     * @return the m_NumberUsers
     */
    public int getNumberUsers() {
        return m_NumberUsers;
    }

    public LinkedList<FeatureCode> getSubFeatures() {
        return m_subFeatures;
    }

    public void setSubFeatures(LinkedList<FeatureCode> subFeatures) {
        this.m_subFeatures = subFeatures;
    }

    /**
     * Increase the counter.
     *
     * @return True if limit is not reached.
     */
    public boolean addUser() {
        // Unlimited features always succeed without counting, so getCurrentUsers stays 0 for them.
        if (m_NumberUsers == -1)
            return true;

        int currentUsers = m_nCurrentUsers.get();

        // With a cap of 2 and 2 current users the call fails; with 1 current user it tries to move
        // the count from 1 to 2.
        if (currentUsers >= m_NumberUsers) {
            return false;
        } else {
            // compareAndSet fails only if another thread changed the count after it was read. The
            // recursive call then reads the count again and rechecks the cap.
            if (m_nCurrentUsers.compareAndSet(currentUsers, currentUsers + 1) == true) {
                return true;
            } else {
                return addUser();
            }
        }
    }
    
    /**
     * Decrease the counter.
     *
     * @return True if the counter was decreased or users are unlimited.
     */
    public boolean removeUser() {
        if (m_NumberUsers == -1)
            return true;

        int currentUsers = m_nCurrentUsers.get();

        // Refuses to go below zero, so a removeUser without a matching addUser returns false and
        // leaves the count at 0.
        if (currentUsers <= 0) {
            return false;
        } else {
            if (m_nCurrentUsers.compareAndSet(currentUsers, currentUsers - 1) == true) {
                return true;
            } else {
                return removeUser();
            }
        }
    }

    @Override
    public int compareTo(LicensedFeature o) {
        try {
            // Orders features by ascending integer code, so a negative result means this feature's
            // code is smaller. Any exception, such as one from a null argument, is swallowed and
            // the features are reported as equal (0).
            return (this.getIntCode() - o.getIntCode());
            
        } catch (Exception e) {
            // do nothing
        }
        
        return 0;
    }

}
