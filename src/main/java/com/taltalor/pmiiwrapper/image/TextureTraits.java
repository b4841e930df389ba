package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

/**
 * Texture properties as defined in the PMI II responses model.
 */
public class TextureTraits {

    /**
     * Texture buffer pixel format. JPEG, PNG.
     */
    @XmlElement(name = "texture_format")
    public String textureFormat;
    
    /**
     * Pixel width of the texture image.
     */
    @XmlElement(name = "texture_width")
    public int textureWidth;
    
    /**
     * Pixel height of the texture image.
     */
    @XmlElement(name = "texture_height")
    public int textureHeight;
}
