/*
 * Base of every options root element: it supplies the version attribute and turns the concrete
 * subclass into indented XML text. getXml builds its JAXB context from the runtime class, so the
 * subclass's root annotation and fields decide what is written.
 */
package com.taltalor.pmiiwrapper.xml.options;

import com.taltalor.pmiiwrapper.exceptions.ObjectToXmlException;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;

public class Options {
    
    @XmlAttribute(name="version")
    public String version = "1.7.0";

    /**
     * A String in XML format representation of this.
     * @throws ObjectToXmlException Failed to create String from object
     *         {@link #getClass()} object used in JAXBContext.newInstance. 
     */
    public String getXml() throws ObjectToXmlException {
		try {
            // A new context is built on each call from the runtime subclass, not from Options.
            JAXBContext jaxbContext = JAXBContext.newInstance(this.getClass());
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            StringWriter sw = new StringWriter();
            jaxbMarshaller.marshal(this, sw);
            return sw.toString();

        } catch (JAXBException jaxbEx) {
            // Any JAXB failure is rethrown with the subclass's simple name in the message and the
            // original as cause.
            throw new ObjectToXmlException(
                "Failed to create String from " + getClass().getSimpleName(),
                jaxbEx);
        }
	}
}
