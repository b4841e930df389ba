package com.taltalor.pmiiwrapper.image;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A data structure defined according to the PMI II responses XSD-model, that contains 
 * metadata and binary data of a single capture, requested by user. Sequential 2D-frames 
 * corresponding with single scanner capture are grouped into frame structure, 
 * multi-frame volume into a volume structure. BLOB type data can also be included and 
 * enclosed in blob structure.
 */
public class Dataset {
    
    /**
     * Must match with header field Item-Kind.
     */
    @XmlAttribute(name = "kind")
    public String kind;
    
    /**
     * Image index within series.
     */
    @XmlAttribute(name = "index")
    public int index;
    
    /**
     * Current item count.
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
     * Metadata and information about the captured images or scanned objects.
     */
    @XmlElement(name = "metadata")
    public PmiiMetadata metadata;
    
    /**
     * Information properties for the frameset.
     */
    @XmlElement(name = "frame_traits")
    public FrameTraits frameTraits;
    
    /**
     * All frames (scanner images) are grouped into this structure after a scan.
     */
    @XmlElement(name = "frame")
    public ArrayList<Frame> frames;
    
    /**
     * List of volumes returned after a 3D-scan.
     */
    @XmlElement(name = "volume")
    public ArrayList<Volume> volumes;
    
    /**
     * Stays null when the XML has no blob elements; PmiiImage.getProfaceData checks for that
     * before use.
     */
    @XmlElement(name = "blob")
    public ArrayList<Blob> blobs;
    
    /**
     * Its categories must contain the proface category before any blob is searched for PInnoface
     * data.
     */
    @XmlElement(name = "blob_traits")
    public BlobTraits blobTraits;
    
    /**
     * Utility function to convert string kind to ImageKind.
     * @return the type of the Dataset object as an ImageKind type.
     */
    public ImageKind getImageKind() {
        // A missing, unknown or differently cased kind maps to UNDEFINED rather than failing.
        // PmiiImage.isCompleted relies on this to choose its volume branch.
        return ImageKind.fromValue(kind);
    }
}
