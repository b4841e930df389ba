package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

/**
 * Surface properties as defined by the PMI II responses XSD model.
 */
public class SurfaceTraits {

    /**
     * PLY, glTF, OBJ.
     */
    @XmlElement(name = "surface_format")
    public String surfaceFormat;
    
    /**
     * Number of points in the surface object.
     */
    @XmlElement(name = "point_count")
    public int pointCount;
    
    /**
     * Number of faces in the surface object.
     */
    @XmlElement(name = "face_count")
    public int faceCount;
    
    /**
     * float, raw32.
     */
    @XmlElement(name = "point_type")
    public String pointType;
    
    /**
     * Type of the UV coordinates.
     */
    @XmlElement(name = "uv_coord_type")
    public String uvCoordType;
}
