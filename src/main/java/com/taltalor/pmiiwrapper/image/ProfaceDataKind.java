package com.taltalor.pmiiwrapper.image;

/**
 * PInnoface data categories
 */
public enum ProfaceDataKind {
    
    UNDEFINED("undefined"),
    SURFACE("surface"),
    TEXTURE("texture");
    
    private final String description;
    
    ProfaceDataKind(String description) {
        this.description = description;
    }
    
    public String getDescription() {
       return this.description;
    }
 
    /**
     * Returns the ProfaceDataKind object that matches the given string.
     * @return the ProfaceDataKind object matching the given string, undefined if not found
     */
    public static ProfaceDataKind fromValue(String description) {
        
        // Null or unmatched text gives UNDEFINED. So when getProfaceData is asked for UNDEFINED,
        // it matches blobs whose kind text is missing or unknown.
        for (ProfaceDataKind dataKind : ProfaceDataKind.values()) {
            if (dataKind.description.equals(description)) {
                return dataKind;
            }
        }
        
        // Undefined if not found
        return ProfaceDataKind.UNDEFINED;
    }  
}
