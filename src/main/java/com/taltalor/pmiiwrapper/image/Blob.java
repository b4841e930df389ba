package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * PMI II binary data frames other than scanners Frames and Volumes are grouped in this data 
 * structure.
 */
public class Blob {
    
    /**
     * PmiiImage.getProfaceData uses this index as a position in its received buffer list.
     */
    @XmlAttribute(name = "index")
    public int blobIndex;
    
    /**
     * Size of the binary data in bytes.
     */
    @XmlElement(name = "data_size_bytes")
    public int dataSizeBytes;
    
    @XmlElement(name = "proface_traits")
    public ProfaceTraits profaceTraits;
    
    /**
     * Null when the blob has no metadata element.
     */
    @XmlElement(name = "metadata")
    public PmiiMetadata metadata;
    
}
