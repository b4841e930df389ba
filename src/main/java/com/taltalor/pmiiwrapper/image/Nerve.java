package com.taltalor.pmiiwrapper.image;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * A nerve canal found in a volume, as the voxels of its centre line in path order.
 */
public class Nerve {

    /**
     * One voxel of the nerve path, in volume voxel coordinates.
     */
    public static class NerveVoxel {
        /**
         * JAXB leaves 0 for an x, y or z attribute the voxel element lacks; the order of voxel
         * elements is the path order.
         */
        @XmlAttribute(name = "x")
        public int x;

        @XmlAttribute(name = "y")
        public int y;

        @XmlAttribute(name = "z")
        public int z;
    }

    /**
     * Empty when the XML has no voxels element.
     */
    @XmlElementWrapper(name = "voxels")
    @XmlElement(name = "voxel")
    public ArrayList<NerveVoxel> voxels = new ArrayList<NerveVoxel>();
}
