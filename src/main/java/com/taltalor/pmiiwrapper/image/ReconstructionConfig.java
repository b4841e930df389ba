/*
 * Holds the AINO, ARA and CALM settings that JAXB fills from the reconstruction_config element of
 * PmiiMetadata.
 */
package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

public class ReconstructionConfig {

    @XmlElement(name = "aino")
    public AinoConfig aino;

    @XmlElement(name = "ara")
    public AraConfig ara;

    @XmlElement(name = "calm")
    public CalmConfig calm;
}
