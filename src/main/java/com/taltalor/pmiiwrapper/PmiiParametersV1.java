/*
 * Single-int struct from get_parameters; minResultSize becomes PmiiControllerJna's initial results
 * buffer length.
 */
package com.taltalor.pmiiwrapper;

import com.sun.jna.Structure;

import java.util.Collections;
import java.util.List;

public class PmiiParametersV1 extends Structure implements Structure.ByReference {
    @Override
    protected List<String> getFieldOrder() {
        return Collections.singletonList("minResultSize");
    }

    public int minResultSize;
}
