package com.taltalor.pmiiwrapper.image;

/**
 * Status information of latest PMI II JMT images and exported JMT files.
 */
public enum JawStatus {
    
    /**
     * fromValue also returns UNDEFINED for any text not listed here, so an unrecognised status
     * reads as undefined, not as an error.
     */
    UNDEFINED("undefined"),
    SUCCESS("success"),
    ERROR_CALIBRATIONS_MISSING("error_calibrations_missing"),
    ERROR_INITIALIZATION_FAILED("error_initialization_failed"),
    ERROR_MARKERS_NOT_FOUND("error_markers_not_found"),
    ERROR_POSE_NOT_SOLVED("error_pose_not_solved");
    
    private final String description;
    
    JawStatus(String description) {
        this.description = description;
    }
    
    public String getDescription() {
       return this.description;
    }
 
    /**
     * Returns the status object that matches the given string.
     * @return the jaw status object matching the given string, undefined if not found
     */
    public static JawStatus fromValue(String description) {
        
        for (JawStatus status : JawStatus.values()) {
            // Exact, case-sensitive match. A null argument gives false here and ends at UNDEFINED.
            if (status.description.equals(description)) {
                return status;
            }
        }
        
        // Undefined if not found
        return JawStatus.UNDEFINED;
    }  
}
