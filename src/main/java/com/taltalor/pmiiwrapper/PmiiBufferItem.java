/*
 * Single buffer descriptor passed by reference to start_capture_with_data and
 * wait_for_capture_data.
 */
package com.taltalor.pmiiwrapper;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Class for JNA data passing.
 */
public class PmiiBufferItem extends Structure implements Structure.ByReference {

    public int capacity = 0;

    public int length = 0;

    public Pointer data = null;

    @Override
    protected List<String> getFieldOrder() {
        // Must match the native struct layout.
        return Arrays.asList("capacity", "length", "data");
    }
}
