package com.taltalor.pmiiwrapper.image;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * BLOB data kind information
 */
public class BlobTraits {
    
    // Blob data kinds
    public static final String PROFACE = "proface";
    
    /**
     * Categories/kinds of data gathered for this dataset.
     */
    @XmlElementWrapper(name = "categories")
    @XmlElement(name = "category")
    public ArrayList<String> categories;
}
