/*
 * Read-only view comparing installed and available firmware versions, with the update's size and
 * publish date.
 */
package com.taltalor.romexis.firmware;

import java.util.Date;

public interface AvailableFirmware {
    public abstract String currentVersion();
    public abstract String availableVersion();
    public abstract int sizeOfUpdate();
    public abstract Date publishedOn();
}
