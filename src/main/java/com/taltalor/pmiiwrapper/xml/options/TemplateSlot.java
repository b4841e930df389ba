/*
 * Slot element within a template row, giving its number, rotation, alignments, a hidden attribute
 * and a tooth_positions list of tooth elements.
 */
package com.taltalor.pmiiwrapper.xml.options;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class TemplateSlot {

    /**
     * This field is a primitive int, so slot_number, like rotation_deg, is always written and
     * appears as 0 when unset.
     */
    @XmlElement(name = "slot_number")
    public int slotNumber;

    @XmlAttribute(name="hidden")
    public Boolean hidden;

    @XmlElement(name = "rotation_deg")
    public int rotationDeg;

    @XmlElement(name = "vertical_alignment")
    public String verticalAlignment;

    @XmlElement(name = "horizontal_alignment")
    public String horizontalAlignment;

    @XmlElementWrapper(name="tooth_positions")
    @XmlElement(name = "tooth")
    public ArrayList<Integer> toothPositions = new ArrayList<>();
}
