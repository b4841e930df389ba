/*
 * Tracking result for one jaw: a 4x4 transformation kept as unparsed text and a reprojection error
 * as a double.
 */
package com.taltalor.pmiiwrapper.xml.results;

import javax.xml.bind.annotation.XmlElement;

public class TrackingData {

    @XmlElement(name = "transformation_4x4")
    public String transformation4x4;

    @XmlElement(name = "reprojection_error")
    public double reprojectionError;
}
