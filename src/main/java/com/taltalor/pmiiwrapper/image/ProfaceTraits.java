package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

/**
 * PInnoface traits as defined by the responses model of PMIII API.
 */
public class ProfaceTraits {
    
    /**
     * Main data category. Either surface or texture.
     */
    @XmlElement(name = "proface_data_kind")
    public String profaceDataKind;
    
    /**
     * Surface traits meta information. Included when profaceDataKind = SURFACE
     */
    @XmlElement(name = "surface_traits")
    public SurfaceTraits surfaceTraits;
    
    /**
     * Texture traits meta information. Included when profaceDataKind = TEXTURE
     */
    @XmlElement(name = "texture_traits")
    public TextureTraits textureTraits;
    
    /**
     * Converts the raw text on every call. Anything other than exactly surface or texture gives
     * UNDEFINED.
     */
    public ProfaceDataKind getProfaceDataKind() {
        return ProfaceDataKind.fromValue(this.profaceDataKind);
    }
}
