package com.taltalor.pmiiwrapper.image;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Proscanner 2 metadata.
 */
public class Proscanner2FrameTraits {
 
    /**
     * 20-char image identifier.
     */
    @XmlElement(name = "image_id")
    public String imageId;
    
    /**
     * True if new scanning has been initiated for this imaging plate by ProScansner 2 
     * physical device; false if the reading was restarted (e.g. after de-selection).
     */
    @XmlElement(name = "new_scan")
    public boolean newScan;
    
    /**
     * Slot number of the scan.
     */
    @XmlElement(name = "slot_number")
    public int slotNumber;
    
    /**
     * Identifier of the ProScanner job.
     */
    @XmlElement(name = "job_id")
    public int jobId;
    
    /**
     * Serial number of the imaging plate sensor.
     */
    @XmlElement(name = "plate_serial_no")
    public String plateSerialNo;
    
    /**
     * Size of the imaging plate.
     */
    @XmlElement(name = "plate_size")
    public String plateSize;
    
    /**
     * True if the back side of the imaging plate was exposed.
     */
    @XmlElement(name = "backside_exposed")
    public boolean backsideExposed;
    
    /**
     * Time of the scan in ISO format.
     */
    @XmlElement(name = "datetime_iso")
    public String dateTimeIso;
    
    /**
     * Angle of the scan rotation (vendor-specific).
     */
    @XmlElement(name = "rotation_angle_deg")
    public int rotationAngleDegree;
    
    /**
     * Mirroring along the y-axis if present.
     */
    @XmlElement(name = "mirror_y_axis")
    public boolean mirrorYaxis;
    
    /**
     * Teeth FDI numbers (if present in header).
     */
    @XmlElementWrapper(name = "teeth")
    @XmlElement(name = "tooth")
    public final ArrayList<Integer> teeth = new ArrayList<>();
    
    /**
     * Tooth map (if present in header).
     */
    @XmlElement(name = "tooth_map")
    public String toothMap;
    
    /**
     * Free text comment (if present in header).
     */
    @XmlElement(name = "comment")
    public String comment;
    
    /**
     * Tube voltage in kilovolts (if present in header).
     */
    @XmlElement(name = "kv")
    public double kv;
    
    /**
     * Tube current in milliamperes (if present in header).
     */
    @XmlElement(name = "ma")
    public double ma;
    
    /**
     * X-ray exposure time in milliseconds (if present in header).
     */
    @XmlElement(name = "exposure_time_ms")
    public int exposureTimeMs;
    
    /**
     * Dose area product (if present in header) in the unit defined in global configurations.
     */
    @XmlElement(name = "dap")
    public double dap;
}
