package sellemex.types;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import ralradex.tools.RxLogWriter;

/**
 * Holds one landmark per known type, plus any number of USER_DEFINED, ROOT_TIP and ROTATION_CENTER
 * landmarks. Each item has an order number and an active flag for each configuration ID. A
 * landmark belongs to a configuration when its item has an order number for that ID.
 */
public class AnatomicLandmarkCollection implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * Items keep insertion order. getSelectedLandmark returns the first flagged item in this
     * order, not in configuration order.
     */
    private ArrayList<CollectionItem> m_items = new ArrayList<>();
    /**
     * getLandmarks(int) treats every negative ID as the default configuration, but other methods
     * compare against -1 exactly.
     */
    public final int DEFAULT_CONFIGURATION_ID = -1;
    private boolean m_AutoSelectEnabled = true;
    private boolean m_UserDefinedLandmarkAddingAllowed = false;
    private boolean m_RootLandmarkAddingAllowed = false;
    private boolean m_RotationCenterAddingAllowed = false;
    
    /**
     * Known-type landmarks start without a point, so they count as undefined and can be picked by
     * auto selection. Each gets its default order number from its position here.
     */
    public AnatomicLandmarkCollection() {
        for(AnatomicLandmark.Type landmarkType : AnatomicLandmark.Type.values()) {
            if(landmarkType != AnatomicLandmark.Type.USER_DEFINED && landmarkType != AnatomicLandmark.Type.ROOT_TIP && landmarkType != AnatomicLandmark.Type.ROTATION_CENTER) {
                m_items.add(new CollectionItem(new AnatomicLandmark(landmarkType, landmarkType.getName(), null)));
            }
        }
    }
    
    /**
     * @return
     * Landmarks defined in default configuration, including user defined landmarks
     */
    public ArrayList<AnatomicLandmark> getLandmarks() {
        // Known types are sorted by annotation type, and USER_DEFINED landmarks follow in
        // insertion order. Root tips and rotation centers never appear in this list.
        ArrayList<AnatomicLandmark> landmarks = getLandmarksOfKnownType();
        landmarks.sort(defaultSorter);
        for(CollectionItem item : m_items) {
            if(item.landmark.getType() == AnatomicLandmark.Type.USER_DEFINED) {
                landmarks.add(item.landmark);
            }
        }
        return landmarks;
    }
    
    /**
     * The list is new and in insertion order, so changing it leaves the collection as it was.
     */
    public ArrayList<AnatomicLandmark> getRootTips() {
        ArrayList<AnatomicLandmark> landmarks = new ArrayList<>();
        for(CollectionItem item : m_items) {
            if(item.landmark.getType() == AnatomicLandmark.Type.ROOT_TIP) {
                landmarks.add(item.landmark);
            }
        }
        return landmarks;
    }
    
    public ArrayList<AnatomicLandmark> getRotationCenters() {
        ArrayList<AnatomicLandmark> landmarks = new ArrayList<>();
        for(CollectionItem item : m_items) {
            if(item.landmark.getType() == AnatomicLandmark.Type.ROTATION_CENTER) {
                landmarks.add(item.landmark);
            }
        }
        return landmarks;
    }
    
    /**
     * @return
     * Landmarks defined in given configuration, including user defined landmarks if present
     */
    public ArrayList<AnatomicLandmark> getLandmarks(int configuration) {
        // Any negative ID falls back to the default list, not just -1.
        if(configuration < 0) {
            return getLandmarks();
        }
        ArrayList<AnatomicLandmark> landmarks = new ArrayList<>();
        for(CollectionItem item : m_items) {
            if(item.orderNumbers.containsKey(configuration)) {
                landmarks.add(item.landmark);
            }
        }
        // Orders by the numbers stored for this configuration, e.g. order numbers 4 and 1 put the
        // second landmark first.
        landmarks.sort(new LandmarkSorter(configuration));
        return landmarks;
    }
    
    public AnatomicLandmark getLandmarkOfType(AnatomicLandmark.Type landmarkType) {
        // These types can have many instances, so a lookup by type has no single answer and
        // returns null.
        if(landmarkType == AnatomicLandmark.Type.USER_DEFINED || landmarkType == AnatomicLandmark.Type.ROOT_TIP || landmarkType == AnatomicLandmark.Type.ROTATION_CENTER) {
            return null;
        }
        for(CollectionItem item : m_items) {
            if(item.landmark.getType() == landmarkType) {
                return item.landmark;
            }
        }
        return null;
    }
    
    public void updateLandmarks(ArrayList<CAnnotation> annotations) {
        if(annotations != null) {
            ArrayList<AnatomicLandmark> landmarksOfKnownType = getLandmarksOfKnownType();
            AnatomicLandmark landmark;
            // Each annotation goes to the known-type landmark whose annotation type equals its sub
            // type. A later annotation with the same sub type replaces the earlier one on that
            // landmark. A null list does nothing.
            for(CAnnotation canno : annotations) {
                landmark = null;
                for(AnatomicLandmark tmpLandmark : landmarksOfKnownType) {
                    if(tmpLandmark.getType().getAnnotationType() == canno.getSubType()) {
                        landmark = tmpLandmark;
                        break;
                    }
                }
                if(landmark != null) {
                    landmark.setCAnnotation(canno);
                }
                else if(canno.getSubType() == 1 || canno.getSubType() == 25 || canno.getSubType() == 26) {
                    addUserDefinedLandmark(new AnatomicLandmark(canno));
                }
            }
        }
    }
    
    public void deleteLandmark(AnatomicLandmark landmark) {
        if(landmark == null) {
            return;
        }
        // Throws IllegalArgumentException for a landmark that is not in the collection.
        checkLandmarkBelongsToThisCollection(landmark, DEFAULT_CONFIGURATION_ID);
        CollectionItem item = getItem(landmark);
        // Multi-instance types are removed outright. Known types keep their item, so their order
        // numbers and configuration membership stay, and only the landmark is reset to one without
        // a point.
        if(item.landmark.getType() == AnatomicLandmark.Type.USER_DEFINED || item.landmark.getType() == AnatomicLandmark.Type.ROOT_TIP || item.landmark.getType() == AnatomicLandmark.Type.ROTATION_CENTER) {
            m_items.remove(item);
        }
        else {
            item.replaceLandmark(new AnatomicLandmark(landmark.getType(), landmark.getType().getName(), null)); 
        }
        // Works on the landmark passed in, which still holds the annotation after its item has
        // been reset or removed.
        landmark.getCAnnotation().setDeleted();
    }
    
    /**
     * Sets given point coordinates for current active landmark in default configuration. If there is no active landmark, does nothing.
     * Also selects next undefined landmark, if auto select option is enabled.
     * @param point
     * Coordinates of the landmark in patient coordinate system
     * @return
     * Returns reference to the landmark that was modified or null if no modifications made
     */
    public AnatomicLandmark addPoint(Point3d point) {
        return addPoint(point, DEFAULT_CONFIGURATION_ID);
    }
    
    /**
     * Sets given point coordinates for currently selected landmark
     * Also selects next undefined landmark, if auto select option is enabled.
     * @param point
     * Coordinates of the landmark in patient coordinate system
     * @param targetConfiguration
     * ID of the target configuration for the point. If there is no active landmark in given configuration, nothing to do.
     * @return
     * Returns reference to the landmark that was modified or null if no modifications made
     */
    public AnatomicLandmark addPoint(Point3d point, int targetConfiguration) {
        AnatomicLandmark retVal = null;
        // With no active landmark nothing is set and null is returned, but the selection still
        // advances below.
        AnatomicLandmark activeLandmark = getSelectedLandmark(targetConfiguration);
        if(activeLandmark != null) {
            activeLandmark.setPoint(point);
            retVal = activeLandmark;
        }
        // When auto select is on, moves the selection to the next landmark without a point in this
        // configuration.
        setNextUndefinedPointSelected(targetConfiguration);
        return retVal;
    }
    
    /**
     * Adds given point as new user defined landmark. The user is asked for the name of the landmark.
     * @param point
     * Location of the landmark in patient coordinate system.
     * @param targetConfiguration
     * Configuration where the point is connected and where the landmark will be selected, if auto select option is enabled.
     * @return
     * New user defined landmark. Returns null if the name input is canceled or empty or if user defined landmark adding is not allowed
     */
    public AnatomicLandmark addUserDefinedLandmark(Point3d point, int targetConfiguration) {
        AnatomicLandmark retVal = null;
        if(m_UserDefinedLandmarkAddingAllowed) {
            String oldName = "New landmark";
            String newName = JOptionPane.showInputDialog("Specify name", oldName);
            if(newName != null && !newName.equals("")) {
                retVal = new AnatomicLandmark(AnatomicLandmark.Type.USER_DEFINED, newName, point);
                // Must be saved on the landmark before it is added, because the CollectionItem
                // constructor copies saved configurations into its maps. The current count becomes
                // the order number, which places it last, e.g. with 5 landmarks numbered 0 to 4
                // the new one gets 5.
                if(targetConfiguration != DEFAULT_CONFIGURATION_ID) {
                    int orderNumber = getNumberOfLandmarksInConfiguration(targetConfiguration);
                    retVal.saveConfigurationInfo(targetConfiguration, orderNumber);
                }
                retVal.setColor(Color.GREEN);
                addUserDefinedLandmark(retVal);
            }
            else {
                RxLogWriter.LOG.error("New landmark adding canceled.");
            }
        }
        // Runs even when adding is not allowed or the dialog was canceled.
        setNextUndefinedPointSelected(targetConfiguration);
        return retVal;
    }
    
    /**
     * Root tips get only a default order number and never join another configuration.
     * getLandmarks() leaves them out, so they are reached through getRootTips. No auto selection
     * follows, unlike user defined landmarks.
     */
    public AnatomicLandmark addRootLandmark(Point3d point) {
        AnatomicLandmark retVal = null;
        if(m_RootLandmarkAddingAllowed) {
            String oldName = "New root point";
            String newName = JOptionPane.showInputDialog("Specify name", oldName);
            if(newName != null && !newName.equals("")) {
                retVal = new AnatomicLandmark(AnatomicLandmark.Type.ROOT_TIP, newName, point);
                retVal.setColor(Color.MAGENTA);
                this.addUserDefinedLandmark(retVal);
            }
            else {
                RxLogWriter.LOG.error("New root point adding canceled.");
            }
        }
        return retVal;
    }
    
    /**
     * Same flow as addRootLandmark. The result is listed only through getRotationCenters.
     */
    public AnatomicLandmark addRotationCenter(Point3d point) {
        AnatomicLandmark retVal = null;
        if(m_RotationCenterAddingAllowed) {
            String oldName = "New rotation center";
            String newName = JOptionPane.showInputDialog("Specify name", oldName);
            if(newName != null && !newName.equals("")) {
                retVal = new AnatomicLandmark(AnatomicLandmark.Type.ROTATION_CENTER, newName, point);
                retVal.setColor(Color.CYAN);
                this.addUserDefinedLandmark(retVal);
            }
            else {
                RxLogWriter.LOG.error("New rotation center adding canceled.");
            }
        }
        return retVal;
    }
    
    /**
     * Sets given configuration/predefined landmark as current active landmark
     * @param targetConfiguration
     * Configuration where point will be marked as current active landmark
     * @param type
     * Type of landmark that will be marked as active. If there is no landmark available with given type, nothing is done.
     */
    public void setSelectedLandmark(int targetConfiguration, AnatomicLandmark.Type type) {
        // Flags the first landmark of the given type and clears the other flags in the
        // configuration, so getSelectedLandmark returns it.
        for(AnatomicLandmark landmark : getLandmarks(targetConfiguration)) {
            if(landmark.getType() == type) {
                setActiveLandmark(landmark, targetConfiguration);
                return;
            }
        }
    }
    
    /**
     * Adds new configuration to the collection with given defined points in it and their order.
     * @param configurationID
     * ID of the new configuration that will be added
     * @param landmarkTypes
     * Landmark types that consist of the configuration. Their order in the list defines the order of the landmarks.
     */
    public void addConfiguration(int configurationID, AnatomicLandmark.Type... landmarkTypes) {
        // A null array does nothing.
        if(landmarkTypes == null) {
            return;
        }
        AnatomicLandmark.Type landmarkType;
        // The array index is the order number, and skipped entries still count, e.g. (A, null, B)
        // gives A 0 and B 2. Null and multi-instance types are skipped. A type listed twice keeps
        // its last index. Calling again with the same ID resets the listed types to inactive and
        // leaves members that are not listed in place.
        for(int i = 0; i < landmarkTypes.length; i++) {
            landmarkType = landmarkTypes[i];
            if(landmarkType != null && landmarkType != AnatomicLandmark.Type.USER_DEFINED && landmarkType != AnatomicLandmark.Type.ROOT_TIP && landmarkType != AnatomicLandmark.Type.ROTATION_CENTER) {
                for(CollectionItem item : m_items) {
                    if(item.landmark.getType() == landmarkType) {
                        item.orderNumbers.put(configurationID, i);
                        item.isActiveFlags.put(configurationID, false);
                    }
                }
            }
        }
    }
    
    /**
     * Sets given point as active landmark in given configuration.
     * @param landmark
     * Landmark to be marked as active
     * @param targetConfiguration
     * Configuration where given landmark will be active
     * @return
     * Results in true, if given landmark is present in given configuration and set as active. Results in false if landmark is not present in given configuration.
     */
    public boolean setActiveLandmark(AnatomicLandmark landmark, int targetConfiguration) {
        // A null landmark skips the checks, clears every active flag in the configuration and
        // returns true.
        if(landmark != null) {
            // Throws IllegalArgumentException for a landmark outside the collection. A member that
            // is not in the configuration gives false with no flags changed. In the default
            // configuration this applies to root tips and rotation centers, since getLandmarks()
            // excludes them.
            checkLandmarkBelongsToThisCollection(landmark, targetConfiguration);
            if(!getLandmarks(targetConfiguration).contains(landmark)) {
                return false;
            }
        }
        // The matching item is flagged and every other item that has a flag for this configuration
        // is cleared. Items without a flag for it are left without one.
        for(CollectionItem item : m_items) {
            if(item.landmark.equals(landmark)) {
                item.isActiveFlags.replace(targetConfiguration, true);
            }
            else if(item.isActiveFlags.containsKey(targetConfiguration)) {
                item.isActiveFlags.replace(targetConfiguration, false);
            }
        }
        return true;
    }
    
    /**
     * Sets given point as active landmark in default configuration. If null param, doesn't select any point.
     * @param landmark
     */
    public void setActiveLandmark(AnatomicLandmark landmark) {
        setActiveLandmark(landmark, DEFAULT_CONFIGURATION_ID);
    }
    
    /**
     * @return
     * Selected active landmark among the landmarks present in default configuration. Might be null, if there is no any active landmark in the collection
     */
    public AnatomicLandmark getActiveLandmark() {
        return getSelectedLandmark(DEFAULT_CONFIGURATION_ID);
    }
    
    /**
     * @param targetConfiguration
     * Configuration where current active landmark must be returned.
     * @return
     * Selected active landmark among the landmarks present in given configuration. Might be null, if there is no any active landmark in given configuration
     */
    public AnatomicLandmark getActiveLandmark(int targetConfiguration) {
        return getSelectedLandmark(targetConfiguration);
    }
    
    /**
     * Enables or disables automatic selecting of the next undefined landmark
     * @param enabled
     */
    public void setAutoSelectEnabled(boolean enabled) {
        m_AutoSelectEnabled = enabled;
    }
    
    /**
     * Enables adding of user defined landmarks
     * @param enabled
     */
    public void setUserDefinedLandmarkAddingEnabled(boolean enabled) {
        m_UserDefinedLandmarkAddingAllowed = enabled;
    }
    
    /**
     * @return
     * True if user defined landmark adding is enabled
     */
    public boolean getUserDefinedLandmarkAddingEnabled() {
        return m_UserDefinedLandmarkAddingAllowed;
    }
    
    /**
     * Enables adding of root landmarks
     * @param enabled
     */
    public void setRootLandmarkAddingEnabled(boolean enabled) {
        m_RootLandmarkAddingAllowed = enabled;
    }
    
    /**
     * @return
     * True if root landmark adding is enabled
     */
    public boolean getRootLandmarkAddingEnabled() {
        return m_RootLandmarkAddingAllowed;
    }
    
    /**
     * Enables adding of rotation centers
     * @param enabled
     */
    public void setRotationCenterAddingEnabled(boolean enabled) {
        m_RotationCenterAddingAllowed = enabled;
    }
    
    /**
     * @return
     * True if rotation center adding is enabled
     */
    public boolean getRotationCenterAddingEnabled() {
        return m_RotationCenterAddingAllowed;
    }
    
    /**
     * Selects next undefined point in list and activates the selection, if auto select is enabled. If all points are defined, nothing is selected.
     * @param targetConfiguration
     * Configuration where the landmark will be selected
     */
    public void setNextUndefinedPointSelected(int targetConfiguration) {
        // With auto select off, nothing changes.
        if(m_AutoSelectEnabled) {
            boolean undefinedPointFound = false;
            boolean setActive;
            // Walks the landmarks in configuration order. The first undefined one becomes active
            // and all others are cleared, so if every landmark is defined, none stays active.
            for(AnatomicLandmark landmark : getLandmarks(targetConfiguration)) {
                setActive = false;
                if(landmark.isUndefined() && !undefinedPointFound) {
                    undefinedPointFound = true;
                    setActive = true;
                }
                this.getItem(landmark).isActiveFlags.replace(targetConfiguration, setActive);
            } 
        }
    }
    
    private void addUserDefinedLandmark(AnatomicLandmark landmark) {
        m_items.add(new CollectionItem(landmark));
    }
    
    private void checkLandmarkBelongsToThisCollection(AnatomicLandmark landmark, int configuration) {
        boolean isOk = false;
        for(CollectionItem item : m_items) {
            if(item.landmark.equals(landmark)) {
                isOk = true;
                break;
            }
        }
        if(!isOk) {
            throw new IllegalArgumentException("Given anatomic landmark is not present in collection.");
        }
    }
    
    private CollectionItem getItem(AnatomicLandmark landmark) {
        for(CollectionItem item : m_items) {
            if(item.landmark.equals(landmark)) {
                return item;
            }
        }
        return null;
    }
    
    private ArrayList<AnatomicLandmark> getLandmarksOfKnownType() {
        ArrayList<AnatomicLandmark> landmarks = new ArrayList<>();
        for(CollectionItem item : m_items) {
            if(item.landmark.getType() != AnatomicLandmark.Type.USER_DEFINED && item.landmark.getType() != AnatomicLandmark.Type.ROOT_TIP && item.landmark.getType() != AnatomicLandmark.Type.ROTATION_CENTER) {
                landmarks.add(item.landmark);
            }
        }
        return landmarks;
    }
    
    /**
     * Searches for current selected landmark for given configuration. If there is no landmark selected in given configuration, result is null.
     * @param configurationID
     * ID of the configuration. Must be -1 for default configuration
     * @return
     * Selected landmark or null if there is no selected landmarks or given configuration is not present in collection
     */
    public AnatomicLandmark getSelectedLandmark(int configurationID) {
        // Takes the first flagged item in collection order. Returns null when nothing is flagged
        // or the ID is unknown.
        for(CollectionItem item : m_items) {
            if(item.isActiveFlags.containsKey(configurationID) && item.isActiveFlags.get(configurationID)) {
                return item.landmark;
            }
        }
        return null;
    }
    
    /**
     * Counts the members of the configuration. The result is used as the next order number.
     */
    private int getNumberOfLandmarksInConfiguration(int configurationID) {
        int count = 0;
        for(CollectionItem item : m_items) {
            if(item.orderNumbers.containsKey(configurationID)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Must only sort landmarks of this collection, since getItem returns null for others.
     */
    private class LandmarkSorter implements java.util.Comparator<AnatomicLandmark> {
        private final int m_configurationID;
        
        public LandmarkSorter(int configurationID) {
            m_configurationID = configurationID;
        }
        
        @Override
        public int compare(AnatomicLandmark o1, AnatomicLandmark o2) {
            int index1 = getItem(o1).getOrderNumber(m_configurationID);
            int index2 = getItem(o2).getOrderNumber(m_configurationID);
            // Subtraction cannot overflow for these small indices. A landmark with no order number
            // here counts as -1 and sorts first.
            return index1 - index2;
        }
    }
    
    /**
     * Ascending annotation type, e.g. types 7 and 3 put the 3 first.
     */
    private static Comparator<AnatomicLandmark> defaultSorter = new Comparator<AnatomicLandmark>() {
        @Override
        public int compare(AnatomicLandmark o1, AnatomicLandmark o2) {
            return o1.getType().getAnnotationType() - o2.getType().getAnnotationType();
        }
    };
    
    /**
     * Non-static, since it reads m_items and DEFAULT_CONFIGURATION_ID of the owning collection.
     */
    private class CollectionItem implements Serializable {
        public AnatomicLandmark landmark;
        public final HashMap<Integer, Integer> orderNumbers = new HashMap<>();
        public final HashMap<Integer, Boolean> isActiveFlags = new HashMap<>();
        
        public CollectionItem(AnatomicLandmark anatomicLandmark) {
            landmark = anatomicLandmark;
            // Must be built before it is added to m_items, because the current size becomes its
            // default order number, e.g. the third item created gets 2.
            orderNumbers.put(DEFAULT_CONFIGURATION_ID, m_items.size());
            isActiveFlags.put(DEFAULT_CONFIGURATION_ID, false);
            // Copies the configuration membership saved on the landmark, with every copied entry
            // inactive.
            int[] configurations = landmark.getSavedConfigurations();
            if(configurations != null) {
                for(int configurationID : configurations) {
                    orderNumbers.put(configurationID, landmark.getOrderNumberInConfiguration(configurationID));
                    isActiveFlags.put(configurationID, false);
                }
            }
        }
        
        public int getOrderNumber(int configurationID) {
            if(orderNumbers.containsKey(configurationID)) {
                return orderNumbers.get(configurationID);
            }
            // -1 means the item is not in that configuration.
            return -1;
        }
        
        /**
         * Keeps the order numbers, so the slot stays in every configuration. Every active flag is
         * cleared, so the new landmark starts unselected.
         */
        public void replaceLandmark(AnatomicLandmark newLandmark) {
            landmark = newLandmark;
            for(Integer i : isActiveFlags.keySet()) {
                isActiveFlags.replace(i, false);
            }
        }
    }
}
