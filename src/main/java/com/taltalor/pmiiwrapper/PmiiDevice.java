package com.taltalor.pmiiwrapper;

public enum PmiiDevice {

    VISO("viso"),
    PROSCANNER2("proscanner2");

    /**
     * Lowercase device string. This is not Enum.name(), which returns the constant name such as
     * VISO.
     */
    public final String name;

    PmiiDevice(String deviceName) {
        this.name = deviceName;
    }

    /**
     * Get PmiiDevice enum by name
     *
     * @param name device name
     * @return PmiiDevice if successful, null otherwise
     */
    public static PmiiDevice getFromName(String name) {
        // Exact, case-sensitive match. "VISO" or null returns null.
        for (PmiiDevice deviceValue : PmiiDevice.values()) {
            if (deviceValue.name.equals(name)) {
                return deviceValue;
            }
        }
        return null;
    }
}
