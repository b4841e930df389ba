/*
 * Defines the base type for records that are synchronised. Subclasses supply a primary key, local
 * and master change IDs, an original local ID, dirty tracking and a content comparison, while
 * history ID and status have fixed defaults here. Jackson writes the concrete class name into an
 * "@class" property, so a serialized subclass is read back as its own type. compareTo orders
 * objects by class name and then by key, and compareCollections pairs up two collections by
 * isContentEqual, ignoring order.
 */
package ralradex.types;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * With JsonTypeInfo.Id.CLASS the property holds the fully qualified class name, so reading JSON
 * back needs that class to be loadable.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, 
include = JsonTypeInfo.As.PROPERTY, 
property = "@class")
public abstract class SyncObject implements Comparable<SyncObject>{
    
    public abstract int getPrimaryKey();
    public abstract void setPrimaryKey(int primaryKey);
    
    /**
     * Returns 0 and the setter below discards its argument unless a subclass overrides both.
     */
    public int getHistoryID() {
        return 0;
    }
    
    public void setHistoryID(int historyID) {
    }
    
    /**
     * Status is fixed at 1 and setStatus stores nothing unless overridden.
     */
    public int getStatus() {
        return 1;
    }
    
    public void setStatus(int status) {
    }

    public abstract int getLocalChangeID();
    public abstract int getMasterChangeID();
    public abstract int getOriginalLocalID();
    public abstract void setLocalChangeID(int localChangeID);
    public abstract void setMasterChangeID(int masterChangeID);
    public abstract void setOriginalLocalID(int originalLocalID);
    public abstract boolean isContentEqual(SyncObject b);
    public abstract boolean isDirty();
    public abstract void setClean();

    @Override
    public int compareTo(SyncObject o) {
        if(this.getClass() == o.getClass()) {
            // Same class orders by key, e.g. keys 7 and 3 give 4, so 7 sorts after 3.
            return this.getPrimaryKey() - o.getPrimaryKey();
        } else {
            // Objects of different classes order by class name alone and their keys are not
            // compared.
            return this.getClass().getName().compareTo(o.getClass().getName()); 
        }
    }
    
    /**
     * Checks if the collections are equal. Collections must have equal size and every element of a must have 
     * an equal element in b (order is not important).
     * Matching works on copies, so the given collections are left unchanged.
     */
    public static boolean compareCollections(Collection<? extends SyncObject> a, Collection<? extends SyncObject> b) {
        ArrayList<SyncObject> aList = new ArrayList<>(a);
        ArrayList<SyncObject> bList = new ArrayList<>(b);
        
        if(aList.size() != bList.size()) {
            return false;
        }
        
        Iterator<SyncObject> iterA = aList.iterator();
        while(iterA.hasNext()) {
            SyncObject aElem = iterA.next();
            Iterator<SyncObject> iterB = bList.iterator();
            boolean found = false;
            while(iterB.hasNext()) {
                SyncObject bElem = iterB.next();
                if(aElem.isContentEqual(bElem)) {
                    found = true;
                    // Removing both matched elements means each element of b pairs with at most
                    // one element of a: with a = {x, x} and b = {x, y}, the second x finds only y
                    // and the method returns false.
                    iterA.remove();
                    iterB.remove();
                    break;
                }
            }
            if(!found) {
                return false;
            }
        }
        
        return true;
    }
}
