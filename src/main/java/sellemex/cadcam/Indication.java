/*
 * Models one selectable indication of an order: an id, name, color and icon name, whether it is a
 * bridge and whether it may carry an implant. A bridge indication collects BridgeIndicator
 * entries, and getBridgeFullName turns the lowest and highest of them by order number into a tooth
 * range in the numbering system chosen in RxSettings. A Swing toggle button may be attached to
 * mirror the selected state. Edits to the bridge list raise a dirty flag, which isDirty combines
 * with the attached OrderImplant's flag and setClean clears on both.
 */
package sellemex.cadcam;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToggleButton;

import ralradex.types.RxSettings;

public class Indication implements Serializable{
    final long serialVersionUID = 1L;
    int         indicationId; 
    String      indicationName;
    boolean     selected; 
    /**
     * Marked transient, so it is not serialized and is null after deserialization until setButton
     * is called again.
     */
    transient JToggleButton togglebutton;    
    Color       indicationColor;
    boolean     isBridge = false;
    
    /**
     * Null until the first addBridgeIndicator or setter call; the copy constructor also leaves it
     * null when the prototype's list is empty.
     */
    List<BridgeIndicator> selectedBridgeIndicators;
    
    OrderImplant orderImplant;
    boolean      canHaveImplant = false;
    
    /**
     * Set only by addBridgeIndicator and removeBridgeIndicator; the other setters leave it
     * unchanged.
     */
    boolean dirty = false;
    
    String indicationIconName;
    
    public Indication(){
        
    }
    
    public Indication(int indicationId, String indicationName, Color indicationColor, String indicationIconName) {
        this.indicationId   = indicationId;
        this.indicationName = indicationName;
        this.indicationColor = indicationColor;
        this.indicationIconName = indicationIconName;
    }
    
    public Indication(int indicationId, String indicationName, Color indicationColor, String indicationIconName, boolean isBridge, boolean canHaveImplant) {
        this.indicationId   = indicationId;
        this.indicationName = indicationName;
        this.indicationColor = indicationColor;
        this.indicationIconName = indicationIconName;
        this.isBridge = isBridge;
        this.canHaveImplant = canHaveImplant;
    }
    
    /**
     * Copies the plain fields but shares the prototype's OrderImplant and bridge list by
     * reference, so later changes through either object show in both; selected, dirty and the
     * button are not copied and start as false, false and null.
     */
    public Indication(Indication prototype) {
        this.indicationId = prototype.getIndicationId();
        this.indicationName = prototype.getIndicationName();
        this.indicationColor = prototype.getIndicationColor();
        this.indicationIconName = prototype.getIndicationIconName();
        this.isBridge = prototype.isBridge();
        this.canHaveImplant = prototype.isCanHaveImplant();
        
        OrderImplant protoImplant = prototype.getOrderImplant();
        if (protoImplant != null) {
        	this.orderImplant = protoImplant;
        }
        List<BridgeIndicator> protoBridgeIndicators = prototype.getSelectedBridgeIndicators();
        if (protoBridgeIndicators!=null && !protoBridgeIndicators.isEmpty()) {
        	this.selectedBridgeIndicators = protoBridgeIndicators;
        }
        
        
    }

    public int getIndicationId() {
        return indicationId;
    }

    public void setIndicationId(int indicationId) {
        this.indicationId = indicationId;
    }
    
    public String getIndicationName() {
        return indicationName;
    }

    public void setIndicationName(String indicationName) {
        this.indicationName = indicationName;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Requires setButton to have been called first, since the button is used here without a null
     * check.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        togglebutton.setSelected(selected);
    }

    public Color getIndicationColor() {
        return indicationColor;
    }

    public void setIndicationColor(Color indicationColor) {
        this.indicationColor = indicationColor;
    }

    public boolean isBridge() {
        return isBridge;
    }

    public void setBridge(boolean isBridge) {
        this.isBridge = isBridge;
    }
    
    public OrderImplant getOrderImplant() {
        return orderImplant;
    }

    public void setOrderImplant(OrderImplant orderImplant) {
        this.orderImplant = orderImplant;
    }

    public boolean isCanHaveImplant() {
        return canHaveImplant;
    }

    public void setCanHaveImplant(boolean canHaveImplant) {
        this.canHaveImplant = canHaveImplant;
    }

    public String getIndicationIconName() {
        return indicationIconName;
    }

    public void setIndicationIconName(String indicationIconName) {
        this.indicationIconName = indicationIconName;
    }
    
    // Indication name followed by the tooth range spanned by the selected bridge indicators
    public String getBridgeFullName()
    {
        String bridgeFullName = indicationName;
        
        if(selectedBridgeIndicators != null && !selectedBridgeIndicators.isEmpty())
        {
            BridgeIndicator firstIndicator = null;
            BridgeIndicator lastIndicator = null;
            
            
            // One pass finds the lowest and highest order number; the strict comparisons keep the
            // first indicator met on ties, and a single indicator is both first and last.
            for(BridgeIndicator indicator : selectedBridgeIndicators)
            {
                int indOrderNumber = indicator.getOrderNumber();
                if(lastIndicator == null || indOrderNumber> lastIndicator.getOrderNumber())
                    lastIndicator = indicator;
                if(firstIndicator == null || indOrderNumber < firstIndicator.getOrderNumber())
                    firstIndicator = indicator;
                
            }            
            
            if(firstIndicator != null && lastIndicator!=null)
            {
                String firstTooth;
                String lastTooth;
                // Reads the tooth numbering system from settings, with 0 passed as the default.
                int defaultToothNumbering = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
                // The range takes tooth 1 of the lowest indicator and tooth 2 of the highest, e.g.
                // name "Bridge" with order numbers 5 and 7 whose teeth convert to "14" and "11"
                // gives "Bridge 14-11".
                firstTooth = Tooth.getToothNumberInCurrentSystem(firstIndicator.getTooth1Id(),defaultToothNumbering);
                lastTooth = Tooth.getToothNumberInCurrentSystem(lastIndicator.getTooth2Id(),defaultToothNumbering);
                bridgeFullName+= " "+firstTooth+"-"+lastTooth;
            }        
        
        }        
        
        return bridgeFullName;
    }
    
    /**
     * Creates the list on first use; duplicates are not checked, so adding the same indicator
     * twice stores it twice.
     */
    public void addBridgeIndicator(BridgeIndicator bridgeInd) {
        if (selectedBridgeIndicators == null)
            selectedBridgeIndicators = new ArrayList<BridgeIndicator>();
        selectedBridgeIndicators.add(bridgeInd);
        dirty = true;
    }
    
    /**
     * Marks the object dirty even when the indicator was not in the list; List.remove drops only
     * the first matching element.
     */
    public void removeBridgeIndicator(BridgeIndicator bridgeInd) {
        if (selectedBridgeIndicators!=null && selectedBridgeIndicators.contains(bridgeInd))
            selectedBridgeIndicators.remove(bridgeInd);
        dirty = true;
    }

    public List<BridgeIndicator> getSelectedBridgeIndicators() {
        return selectedBridgeIndicators;
    }

    public void setSelectedBridgeIndicators(List<BridgeIndicator> selectedBridgeIndicators) {
        this.selectedBridgeIndicators = selectedBridgeIndicators;
    }

    public void setButton(JToggleButton button) {
        this.togglebutton = button;
    }

    public void setButtonEnabled(boolean flag) {
        if (togglebutton != null)
            togglebutton.setEnabled(flag);
    }
    
    /**
     * A change in the implant makes the indication dirty even when its own flag is false.
     */
    public boolean isDirty() {
        boolean contentDirty = false;
        if (orderImplant != null)
            contentDirty = orderImplant.isDirty();
        return dirty || contentDirty;
    }
    
    /**
     * Clears the implant's flag too, so a following isDirty reports false until the next edit.
     */
    public void setClean() {
        if (orderImplant != null)
            orderImplant.setClean();
        dirty = false;
    }
}
