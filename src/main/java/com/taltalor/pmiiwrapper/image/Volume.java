package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Contains metadata of a volume, and connects to the frames within Dataset.
 */
public class Volume {

    /**
     * getVolumeFrames orders volumes by this index when it sums frame offsets. It is not a list
     * position.
     */
    @XmlAttribute(name = "index")
    public int volumeIndex;
    
    /**
     * Current item count
     */
    @XmlElement(name = "item_current_count")
    public int currentItemCount;
    
    /**
     * Total sent item count.
     */
    @XmlElement(name = "item_estimate_count")
    public int estimateItemCount;
    
    /**
     * Returned item count so far.
     */
    @XmlElement(name = "item_returned_count")
    public int returnedItemCount; 
    
    /**
     * If true, one or more frames have been reprocessed with reconstruction fallback and 
     * caution should be taken while interpreting the resulting image.
     */
    @XmlElement(name = "is_reprocessed")
    public boolean isReprocessed;
    
    /**
     * Metadata of the volume object.
     */
    @XmlElement(name = "metadata")
    public PmiiMetadata metadata;
    
    /**
     * Null when this volume's XML has no frame_traits element.
     */
    @XmlElement(name = "frame_traits")
    public VolumeFrameTraits frameTraits;
}
