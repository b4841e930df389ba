package com.taltalor.pmiiwrapper;

/**
 * Class for containing the PmiiResult and xmlData returned from PMII api
 */
public class PmiiResponse {

    /**
     * resultCode is null for unlisted codes. xmlData is empty when get_results_xml fails.
     */
    public final PmiiResult resultCode;
    public final String xmlData;

    public PmiiResponse(PmiiResult resultCode, String xmlData) {
        this.resultCode = resultCode;
        this.xmlData = xmlData;
    }
}
