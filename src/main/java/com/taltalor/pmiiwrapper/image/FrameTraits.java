package com.taltalor.pmiiwrapper.image;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Frame properties as defined by the PMI II responses XML model.
 */
public class FrameTraits {
    
    // Frame data categories/kinds
    public static final String CATEGORY_SCOUT = "scout";
    /**
     * These strings are compared with entries of categories, so they must equal the XML text
     * exactly, including case.
     */
    public static final String CATEGORY_CBCT = "cbct";
    public static final String CATEGORY_PANORAMIC = "panoramic";
    public static final String CATEGORY_CEPH = "ceph";
    public static final String CATEGORY_2D_VIEW = "2d_view";
    public static final String CATEGORY_INTRA = "intraoral";
    
    /**
     * Categories/kinds of data gathered for this dataset.
     */
    @XmlElementWrapper(name = "categories")
    @XmlElement(name = "category")
    public ArrayList<String> categories;
    
    /**
     * Left null when the XML has no metadata element under the frame traits.
     */
    @XmlElement(name = "metadata")
    public FrameTraitsMetadata frameTraitsMetadata;
}
