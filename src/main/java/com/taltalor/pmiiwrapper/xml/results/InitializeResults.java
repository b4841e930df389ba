/*
 * Maps the XML reply to an initialize call, rooted at pmii_initialize_results, onto public fields:
 * a version attribute, a path and interface version, build details, and a list of adapters that
 * each carry their own build details. parse trims everything after the last '>' with the inherited
 * helper, rejects a reply that is then empty, and hands the rest to JAXB.unmarshal. JAXB creates
 * the object through the implicit no-argument constructor and sets the annotated fields directly,
 * so any element missing from the XML leaves its field null or 0.
 */
package com.taltalor.pmiiwrapper.xml.results;

import com.taltalor.pmiiwrapper.exceptions.XmlParseException;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_initialize_results")
public class InitializeResults extends Results {

    @XmlAttribute(name = "version")
    public String version;

    @XmlElement(name = "path")
    public String path;

    @XmlElement(name = "interface_version")
    public String interfaceVersion;

    @XmlElement(name = "build_info")
    public BuildInfo buildInfo;

    /**
     * Adapters arrive as adapters/adapter; when the adapters element is absent the list stays null
     * rather than empty.
     */
    @XmlElementWrapper(name = "adapters")
    @XmlElement(name = "adapter")
    public ArrayList<Adapter> adapters;

    public static class BuildInfo {
        @XmlElement(name = "version")
        public String version;

        @XmlElement(name = "build_no")
        public int buildNumber;

        @XmlElement(name = "commit_no")
        public int commitNumber;

        @XmlElement(name = "commit_branch")
        public String commitBranch;

        @XmlElement(name = "commit_hash")
        public String commitHash;

        @XmlElement(name = "commit_date")
        public String commitDate;

        @XmlElement(name = "tag")
        public String tag;

        @XmlElement(name = "profile")
        public String profile;
    }

    /**
     * Reuses BuildInfo, so each adapter's build_info is mapped the same way as the top-level one.
     */
    public static class Adapter {

        @XmlElement(name = "name")
        public String name;

        @XmlElement(name = "path")
        public String path;

        @XmlElement(name = "interface_version")
        public String interfaceVersion;

        @XmlElement(name = "adapter_interface_version")
        public String adapterInterfaceVersion;

        @XmlElement(name = "build_info")
        public BuildInfo buildInfo;
    }

    /**
     * resultsXml must not be null. For example "<pmii_initialize_results/>junk" trims to
     * "<pmii_initialize_results/>", while input with no '>' at all trims to an empty string and
     * raises XmlParseException.
     */
    public static InitializeResults parse(String resultsXml) throws XmlParseException {
        String trimmedResultsXml = removeExtraCharactersFromEnd(resultsXml);
        if (trimmedResultsXml.isEmpty()) {
            throw new XmlParseException("Initialize resultsXml is emtpy");
        }
        // Malformed XML is not turned into XmlParseException here; JAXB.unmarshal reports it with
        // its own unchecked DataBindingException.
        return JAXB.unmarshal(new StringReader(trimmedResultsXml), InitializeResults.class);
    }
}
