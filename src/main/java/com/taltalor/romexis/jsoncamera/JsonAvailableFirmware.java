/*
 * AvailableFirmware built only from the two version strings stored in a camera's JSON. The update
 * size and publish date are not kept there, so sizeOfUpdate returns 0 and publishedOn returns
 * null.
 */
package com.taltalor.romexis.jsoncamera;

import com.taltalor.romexis.firmware.AvailableFirmware;

import java.util.Date;

public class JsonAvailableFirmware implements AvailableFirmware {
    
    protected final String m_currentVersion;
    protected final String m_availableVersion;

    public JsonAvailableFirmware(String currentVersion, String availableVersion) {
        this.m_currentVersion = currentVersion;
        this.m_availableVersion = availableVersion;
    }

    @Override
    public String currentVersion() {
        return m_currentVersion;
    }

    @Override
    public String availableVersion() {
        return m_availableVersion;
    }

    @Override
    public int sizeOfUpdate() {
        return 0;
    }

    @Override
    public Date publishedOn() {
        return null;
    }
}
