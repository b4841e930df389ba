package com.taltalor.pmiiwrapper.image;

/**
 * Identifiers for the supported image types.
 */
public enum ImageKind {

    UNDEFINED("undefined"),
    FRAME("frame"),
    VOLUME("volume"),
    BLOB("blob");

    private final String description;

    ImageKind(String description) {
        
        this.description = description;
    }

    public String getDescription() {
        
        return this.description;
    }

    /**
     * Converts the string parameter to an ImageKind type.
     * @param description The description of the ImageKind as a string type.
     * @return ImageKind that has the given description string. Undefined if not found.
     */
    public static ImageKind fromValue(String description) {
        
        // Linear scan over the constants. A null or unmatched description falls through to
        // UNDEFINED.
        for (ImageKind imageKind : ImageKind.values()) {
            // Calling equals on the constant's text, not on the argument, keeps a null argument
            // from throwing.
            if (imageKind.description.equals(description)) {
                return imageKind;
            }
        }

        // Undefined if not found
        return ImageKind.UNDEFINED;
    }
}
