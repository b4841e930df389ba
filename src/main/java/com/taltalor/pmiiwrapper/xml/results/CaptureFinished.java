/*
 * Immutable holder for a capture result's finished block: a numeric result code with its name, a
 * message, and the feature strings listed under completed_datasets. JAXB fills it while
 * unmarshalling WaitForCaptureDataResults.
 */
package com.taltalor.pmiiwrapper.xml.results;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class CaptureFinished {
    @XmlElement(name = "result_code")
    public final int resultCode;

    @XmlElement(name = "result_code_name")
    public final String resultCodeName;

    @XmlElement(name = "message")
    public final String message;

    /**
     * Features are nested as completed_datasets/feature; if the wrapper is absent the list stays
     * null.
     */
    @XmlElementWrapper(name = "completed_datasets")
    @XmlElement(name = "feature")
    public final ArrayList<String> completedDatasetFeatures;

    /**
     * JAXB needs a no-argument constructor; it starts from these zero and null defaults and then
     * sets the final fields directly.
     */
    private CaptureFinished() {
        this(0, null, null, null);
    }

    public CaptureFinished(int resultCode, String resultCodeName, String message, ArrayList<String> completedDatasetFeatures) {
        this.resultCode = resultCode;
        this.resultCodeName = resultCodeName;
        this.message = message;
        this.completedDatasetFeatures = completedDatasetFeatures;
    }
}
