/*
 * Template layout element: a name, a row/column reversal flag, and repeated row elements that each
 * hold a list of slots.
 */
package com.taltalor.pmiiwrapper.xml.options;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

public class IntraTemplateConfig {

    @XmlElement(name = "name")
    public String templateName;

    @XmlElement(name = "reverse_row_col")
    public Boolean reverseRowCol;

    @XmlElement(name = "row")
    public ArrayList<TemplateRow> rows = new ArrayList<>();
}
