/*
 * Keeps per-user toolbar settings, one item per main/sub toolbar ID pair, in an insertion-ordered
 * map. setUser loads the items from the user's global multi-row setting under keys 710 to 719,
 * stored as semicolon-separated hex words. saveSettings writes the current map back in the same
 * form; every other method reads, adds and removes items in memory only. Each item packs its main
 * ID, sub ID, two display flags and up to 16 hidden-panel bits into one int, and decodes the panel
 * bits lazily once the toolbar's button order is known.
 */
package belsatec.tools;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.LinkedMap;

import belsatec.ui.RomexisToolBar;
import belsatec.ui.ToolBarInfo;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.types.CUser;

public class ToolBarSettings {
    
    private IBaseProxy baseProxy;
    /**
     * Empty until setUser is first called, and saveSettings writes nothing while it is empty.
     */
    private Optional<CUser> cuser;
    /**
     * Keyed by (mainID, subID), so putting an item whose pair already exists replaces the old one;
     * iteration follows insertion order, which is also the saved order.
     */
    private LinkedMap<MultiKey<Integer>, SettingItem> settingsMap;
    
    public ToolBarSettings(IBaseProxy baseProxy) {
        this.baseProxy = baseProxy;
        this.cuser = Optional.empty();
        this.settingsMap = new LinkedMap<>();
    }

    public void setUser(CUser cuser) {
        // The comparison is by reference: passing the same CUser object again keeps the loaded map
        // and any unsaved edits, while any other object, even for the same person, reloads from
        // storage.
        if(this.cuser.orElse(null) != cuser) {
            this.cuser = Optional.of(cuser);
            resetSettingsMap();
        }
    }
    
    /**
     * A mainID of 0 or less returns every item; otherwise subID must be positive, and the result
     * holds the one matching item or is empty.
     */
    public LinkedList<SettingItem> getSettingItems(int mainID, int subID) {
        LinkedList<SettingItem> sis = new LinkedList<>();
        if(mainID<=0) {
            for(SettingItem si:settingsMap.values())
                sis.add(si);
            return sis;
        }
        if(subID<=0)
            throw new IllegalArgumentException("SubID value is negative!");
        SettingItem si = settingsMap.get(new MultiKey<Integer>(mainID, subID));
        if(si != null)
            sis.add(si);
        return sis;
    }
    
    public LinkedList<SettingItem> getAllSettingItems() {
        return getSettingItems(-1, -1);
    }
    
    public void putSettingItem(SettingItem si) {
        this.settingsMap.put(new MultiKey<>(si.getMainID(), si.getSubID()), si);
    }
    
    /**
     * The scope of removal grows as IDs drop: mainID ≤ 0 clears everything, subID ≤ 0 removes
     * every item of that main toolbar, and otherwise only the exact pair goes.
     */
    public void removeSettingItem(int mainID, int subID) {
        if(mainID<=0) {
            this.removeAllSettingsItems();
            return;
        }
        if(subID<=0) {
            // Matches are collected first and removed afterwards, so the map is never changed
            // while its values are being streamed.
            LinkedList<SettingItem> remove = new LinkedList<>();
            settingsMap.values().stream().filter(e->e.mainID == mainID).forEach(remove::add);
            for(SettingItem r:remove) {
                settingsMap.remove(new MultiKey<Integer>(r.mainID, r.subID));
            }
            return;
        }
        settingsMap.remove(new MultiKey<Integer>(mainID, subID));
    }
    
    public void removeAllSettingsItems() {
        this.settingsMap.clear();
    }
    
    private void resetSettingsMap() {
        // The map is cleared before loading, so a user with no stored string ends up with no
        // items.
        this.settingsMap.clear();
        if(!cuser.isPresent())
            return;
        LinkedHashSet<Integer> keys = new LinkedHashSet<>();
        for(int key = 710; key<=719; key++) keys.add(key);
        String settingsStr = RxSettings.getMultiRowGlobalSetting(keys, cuser.get().getPersonID());
        if(settingsStr == null || settingsStr.isEmpty())
            return;
        // saveSettings ends every word with ";", and String.split drops the trailing empty token,
        // so "60a0000;" yields exactly one word.
        String[] settingsAsHexes = settingsStr.split(";");
        LinkedList<SettingItem> sis = decodeSettings(settingsAsHexes);
        for(SettingItem si : sis)
            settingsMap.put(new MultiKey<>(si.getMainID(), si.getSubID()), si);
    }
    
    public void saveSettings() throws Exception {
        if(!cuser.isPresent()) {
            RxLogWriter.LOG.info("ToolbarSettings are not saved, since no user is set");
            return;
        }
        // Every item in the map is written, so the map replaces the whole stored string for these
        // keys; the person ID is passed for both ID parameters.
        StringBuilder sb = new StringBuilder();
        for(SettingItem si : settingsMap.values()) {
            String hexStr = si.encodeToHexString();
            sb.append(hexStr).append(";");
        }
        String saveString = sb.toString();
        LinkedHashSet<Integer> skeys = new LinkedHashSet<>();
        for(int i = 710; i<=719; i++) skeys.add(i);
        RxSettings.upsertMultiRowGlobalSetting(baseProxy, skeys, saveString, cuser.get().getPersonID(), cuser.get().getPersonID());
    }
    
    //<editor-fold defaultstate="collapsed" desc="Loading & Decoding">
    private static LinkedList<SettingItem> decodeSettings(String... hexStrings) {
        LinkedList<SettingItem> sis = new LinkedList<>();
        
        // A malformed hex word throws NumberFormatException out of this method, while a failure
        // building a single item is only logged and that item skipped.
        int[] bits = hexStringsToBits(hexStrings);
        
        for(int bit: bits)
            try {
                sis.add(createSettingItemFromBits(bit));
            } catch(Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        return sis;
    }
    
    private static int[] hexStringsToBits(String[] hexStrings) throws NumberFormatException {
        // Parsing as long and casting to int accepts words with the top bit set, which
        // Integer.toHexString produces for main IDs of 64 and up: "80000000" becomes
        // Integer.MIN_VALUE.
        int[] bits = Stream.of(hexStrings).mapToInt(s->(int)Long.parseLong(s, 16)).toArray();
        return bits;
    }
    
    private static int decodeMainToolbarID(int bits) {
        // The main ID sits in bits 25-31 and the sub ID in bits 18-24, seven bits each, matching
        // the 0 to 127 range the constructor checks; 0x060A0000 decodes to main 3, sub 2.
        return (bits >> 25) & 0x7F;
    }
    
    private static int decodeSubToolbarID(int bits) {
        return (bits >> 18) & 0x7F;
    }
    
           
    public static SettingItem createSettingItemFromBits(int bits) throws Exception{
        int mainID = decodeMainToolbarID(bits);
        int subID = decodeSubToolbarID(bits);
        // Items built here pass null button IDs, so the constructor looks up the toolbar's
        // ordering, and if none is registered yet the raw bits are kept for later decoding.
        return new SettingItem(mainID, subID, bits, null);
    }    
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="SettingItem">
    public static class SettingItem {
    
        private int mainID;
        private int subID;
        private boolean showGroupTitle = false;
        private boolean showButtonText = false;
        /**
         * decoded becomes true only after decodeBits has had a button order; until then bits holds
         * the raw stored word.
         */
        private boolean decoded = false;
        private int bits = 0; //This is here only to support loading values from DB before the ToolBar is actually created.
        /**
         * Index i is the panel at position i of button_ids, and every panel starts out visible.
         */
        private final boolean[] panelVisibilityArr = new boolean[16];
        /**
         * Gives, for each panel position, the bit in the low 16 bits that holds its hidden state.
         */
        private int[] button_ids;

        public SettingItem(int mainID, int subID, int[] button_ids) throws IllegalArgumentException{
            if(0>mainID || mainID>127)
                throw new IllegalArgumentException("Invalid main ID value: " + mainID);
            if(0>subID || subID>127)
                throw new IllegalArgumentException("Invalid sub ID value: "+ subID);
            this.mainID = mainID;
            this.subID = subID;
            Arrays.fill(this.panelVisibilityArr, true);
            // Without given IDs, the first toolbar info for this ID pair that has button IDs
            // supplies them; if none has any, button_ids stays null.
            if (button_ids == null) {
                getButtonOrdering();
            } else {
                this.button_ids = button_ids;
            }
        }

        public SettingItem(int mainID, int subID, int bits, int[] button_ids) throws IllegalArgumentException{
            this(mainID, subID, button_ids);
            decodeBits(bits);
        }

        public String encodeToHexString() {
            // With no button order the stored raw word is returned unchanged, so items loaded
            // before the toolbar exists save back exactly as they were read.
            if(this.button_ids == null)
                return Integer.toHexString(bits);
            int panels = 0;
            // A set bit means hidden: panel c sets bit button_ids[c], and the 0xFFFF mask keeps
            // only bits 0-15.
            for(int c = 0; c<button_ids.length; c++) 
                if(!panelVisibilityArr[c]) 
                  panels |= 0x01 << button_ids[c];
            // Layout is main ID << 25, sub ID << 18, bit 17 for button text, bit 16 for group
            // title and the low 16 bits for hidden panels. Main 3 and sub 2 with button text on
            // give 0x06000000 | 0x00080000 | 0x00020000 = "60a0000".
            int bits = (mainID & 0x7F )<< 25;
            bits |= (subID & 0x7F ) << 18;
            bits |= panels & 0xFFFF;
            
            if(showButtonText)
                bits |= 0x00020000;
            if(showGroupTitle)
                bits |=0x00010000;
            return Integer.toHexString(bits);
        }
        
        private void getButtonOrdering() {
            for(ToolBarInfo tbi : RomexisToolBar.m_ToolbarInfos.getToolbarInfos(mainID, subID)) {
                if(tbi.button_ids != null) {
                    this.button_ids = tbi.button_ids;
                    return; 
                }
            }    
        }
        
        private void decodeBits(int bits) {
            if(this.button_ids == null) { //This is here only to support loading values from DB before the ToolBar is actually created.
                this.bits = bits;
                return;
            }
                
            // decor is bits 16-17: 1 turns on group titles, 2 turns on button text, 3 turns on
            // both, and 0 leaves both flags as they are.
            int decor = (bits >> 16)&3;
            if(decor==1 || decor==3) showGroupTitle = true;
            if(decor==2 || decor==3) showButtonText = true;
            for(int i = 0; i<button_ids.length; i++) {
                boolean visible = (bits & (0x01 << button_ids[i])) == 0;
                this.panelVisibilityArr[i] = visible;
            }
            decoded = true;
        }

        public int getMainID() {
            return mainID;
        }

        public int getSubID() {
            return subID;
        }

        public boolean isShowGroupTitle() {
            return showGroupTitle;
        }

        public void setShowGroupTitle(boolean showGroupTitle) {
            this.showGroupTitle = showGroupTitle;
        }

        public boolean isShowButtonText() {
            return showButtonText;
        }

        public void setShowButtonText(boolean showButtonText) {
            this.showButtonText = showButtonText;
        }
        
        public boolean isPanelVisibe(int idx) {
            // Decoding is retried on each access until a button order is found, so an item loaded
            // before its toolbar existed picks up its stored panel states once that toolbar info
            // is registered.
            if(!this.decoded) {    
                getButtonOrdering();
                this.decodeBits(this.bits);
            }
            return this.panelVisibilityArr[idx];
        }
        
        public void setPanelVisibe(int idx, boolean val) {
            if(!this.decoded) {
                getButtonOrdering();
                this.decodeBits(this.bits);
            }
            if(this.button_ids == null) { //This is here only to support loading values from DB before the ToolBar is actually created.
                RxLogWriter.LOG.debug("ToolBarSettings:SettingItem:setPanelVisible:modified withouth ToolBar having been created");
            }
            this.panelVisibilityArr[idx] = val;
        }
    }
//</editor-fold>

}
