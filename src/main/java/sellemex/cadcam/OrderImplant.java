/*
 * Holds a chosen implant as an id and four descriptive strings, with toString building a display
 * label from whichever strings are set, and a dirty flag that Indication reads and clears.
 */
package sellemex.cadcam;

import java.io.Serializable;

public class OrderImplant implements Serializable{
    final long serialVersionUID = 1L;
    /**
     * Neither constructor sets it, so it stays 0 until setSelectedImplantId is called.
     */
    int    selectedImplantId;
    String implantManufacturer; 
    String implantProductline;
    String implantModel;
    String implantDescription;
    
    /**
     * False after the no-argument constructor and true after the four-string one; the setters
     * never change it, only setClean does.
     */
    boolean dirty;
        
    public OrderImplant(){
        
    }
    
    public OrderImplant(String implantManufacturer, String implantProductline, String implantModel, String implantDescription) {
        this.implantManufacturer = implantManufacturer;
        this.implantProductline  = implantProductline;
        this.implantModel        = implantModel;
        this.implantDescription  = implantDescription;
        this.dirty = true;
    }

    public int getSelectedImplantId() {
        return selectedImplantId;
    }

    public void setSelectedImplantId(int selectedImplantId) {
        this.selectedImplantId = selectedImplantId;
    }

    public String getImplantManufacturer() {
        return implantManufacturer;
    }

    public void setImplantManufacturer(String implantManufacturer) {
        this.implantManufacturer = implantManufacturer;
    }

    public String getImplantProductline() {
        return implantProductline;
    }

    public void setImplantProductline(String implantProductline) {
        this.implantProductline = implantProductline;
    }

    public String getImplantModel() {
        return implantModel;
    }

    public void setImplantModel(String implantModel) {
        this.implantModel = implantModel;
    }

    public String getImplantDescription() {
        return implantDescription;
    }

    public void setImplantDescription(String implantDescription) {
        this.implantDescription = implantDescription;
    }

    /**
     * Appends each non-empty part with a trailing space, then the description after " - "; e.g.
     * manufacturer "M", model "X" and description "D" give "M X  - D ", with two spaces before the
     * dash. With only a description the result is just "D", and with nothing set it is the empty
     * string.
     */
    @Override
    public String toString() {
        String implantString = "";
        
        if(implantManufacturer != null && !implantManufacturer.isEmpty())
            implantString+=implantManufacturer+" ";
        if(implantProductline != null && !implantProductline.isEmpty())
            implantString+=implantProductline+" ";
        if(implantModel != null && !implantModel.isEmpty())
            implantString+=implantModel+" ";
        if(implantDescription != null && !implantDescription.isEmpty())
        {
            if(implantString.isEmpty())
                implantString=implantDescription;
            else
                implantString+=" - "+implantDescription+" ";    
        }
        return implantString;
    }
    
    public boolean isDirty() {
        return dirty;
    }
    
    public void setClean() {
        dirty = false;
    }
}
