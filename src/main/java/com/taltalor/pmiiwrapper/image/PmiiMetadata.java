package com.taltalor.pmiiwrapper.image;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Metadata of the dataset. Volume can have its own metadata instance, too.
 */
public class PmiiMetadata {
    
    /**
     * The main object or device this dataset is gathered from.
     */
    @XmlElement(name = "main_name")
    public String mainName;
    
    /**
     * The object this data was gathered from, for example sensor name.
     */
    @XmlElement(name = "target_name")
    public String targetName;
    
    /**
     * X-ray software versions used on the device.
     */
    @XmlElementWrapper(name = "xray_sw_versions")
    @XmlElement(name = "item")
    public ArrayList<String> xraySwVersions;
    
    /**
     * Serial no. of the x-ray source.
     */
    @XmlElement(name = "xray_serial_no")
    public String xraySerialNo;
    
    /**
     * Serial number of the used sensor.
     */
    @XmlElement(name = "sensor_serial_no")
    public String sensorSerialNo;
    
    /**
     * Software versions of different parts of the scanner's software.
     */
    @XmlElementWrapper(name = "sensor_sw_versions")
    @XmlElement(name = "item")
    public ArrayList<String> sensorSwVersions;
    
    /**
     * Voltage level
     */
    @XmlElement(name = "kv")
    public double kv;
    
    /**
     * X-ray tube current in milliampere.
     */
    @XmlElement(name = "ma")
    public double ma;
    
    /**
     * Exposure unique identifier
     */
    @XmlElement(name = "uid")
    public int uid;
    
    /**
     * The dataset can have a magnification factor, for example a 3D volume.
     */
    @XmlElement(name = "magnification")
    public double magnification;
    
    /**
     * Dose area product in the unit defined in global configurations.
     */
    @XmlElement(name = "dap")
    public double dap;
    
    /**
     * X-ray exposure time in milliseconds.
     */
    @XmlElement(name = "exposure_time_ms")
    public int exposureTimeMs;
    
    /**
     * Identifier of the scanned object.
     */
    @XmlElement(name = "dataset_id")
    public String datasetId;
    
    /**
     * Size of the patient. For example Ceph measurements are matched with certain sized 
     * patient. Wrapped inside this object for deeper calculations if needed.
     */
    @XmlElement(name = "patient_size")
    public String patientSize;
    
    /**
     * 3D volume reconstruction properties.
     */
    @XmlElement(name = "reconstruction_config")
    public ReconstructionConfig reconstructionConfig;
    
    /**
     * The XML holds nerve elements inside one nerves element. If that wrapper is absent the list
     * stays null, so check before iterating.
     */
    @XmlElementWrapper(name = "nerves")
    @XmlElement(name = "nerve")
    public ArrayList<Nerve> nerves;
    
    /**
     * Location of the reconstruction center pixel in volume x-axis.
     */
    @XmlElement(name = "volume_center_x_mm")
    public double volumeCenterXMm;
    
    /**
     * Location of the reconstruction center pixel in volume y-axis.
     */
    @XmlElement(name = "volume_center_y_mm")
    public double volumeCenterYMm;
    
    /**
     * Location of the reconstruction center pixel in volume z-axis.
     */
    @XmlElement(name = "volume_z_position_mm")
    public double volumeZPositionMm;
    
    /**
     * Volume diameter in millimeters.
     */
    @XmlElement(name = "volume_size_diameter_mm")
    public int volumeSizeDiameterMm;
    
    /**
     * Volume height in millimeters.
     */
    @XmlElement(name = "volume_size_height_mm")
    public int volumeSizeHeightMm;
    
    /**
     * The horizontal turning angle of the arm during scan.
     */
    @XmlElement(name = "tube_assembly_angle_deg")
    public double tubeAssemblyAngleDeg;
    
    /**
     * The vertical orthogonal angle of the arm during scan.
     */
    @XmlElement(name = "scan_angle_deg")
    public double scanAngleDeg;

    /**
     * Converts the stored text on every call, so the raw value stays in patientSize. Absent,
     * unrecognised or differently cased text gives UNDEFINED.
     */
    public PatientSize getPatientSize() {
        return PatientSize.fromValue(this.patientSize);
    }
}
