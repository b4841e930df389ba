/*
 * Template row element that writes one slot element per list entry, with no wrapper element.
 */
package com.taltalor.pmiiwrapper.xml.options;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

public class TemplateRow {

    @XmlElement(name = "slot")
    public ArrayList<TemplateSlot> slots = new ArrayList<>();

}
