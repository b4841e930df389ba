package com.taltalor.pmiiwrapper.image;

/**
 * Typed view of PmiiMetadata.patientSize, which the XML carries as plain text.
 */
public enum PatientSize {

    UNDEFINED("undefined"),
    CHILD("child"),
    SMALL("small"),
    AVERAGE("average"),
    LARGE("large"),
    EXTRA_LARGE("extra_large");

    private final String description;

    PatientSize(String description) {

        this.description = description;
    }

    public String getDescription() {

        return this.description;
    }

    /**
     * Converts the string parameter to a PatientSize type.
     *
     * @param description The description of the PatientSize as a string type.
     * @return PatientSize that has the given description string. Undefined if not found.
     */
    public static PatientSize fromValue(String description) {

        for (PatientSize imageKind : PatientSize.values()) {
            // Exact, case-sensitive match. For example, "Large" maps to UNDEFINED, not LARGE.
            if (imageKind.description.equals(description)) {
                return imageKind;
            }
        }

        // Undefined if not found
        return PatientSize.UNDEFINED;
    }
}
