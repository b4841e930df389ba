/*
 * Wait-for-capture-data options listing return conditions, each written as a condition element
 * inside return_conditions.
 */
package com.taltalor.pmiiwrapper.xml.options;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_wait_for_capture_data_options")
public class WaitForCaptureDataOptions extends Options {
    /**
     * Condition value that callers add to returnConditions; it is static, so it is not marshalled
     * itself.
     */
    public static final String WAIT_FOR_CAPTURE_COMPLETED = "capture_completed";
    
    @XmlElementWrapper(name = "return_conditions")
    @XmlElement(name = "condition")
    public final ArrayList<String> returnConditions = new ArrayList<>();
}
