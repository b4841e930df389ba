/*
 * Maps a pmii_wait_for_capture_data_results reply onto read-only fields: an optional manifest,
 * repeated datasets, a jaw-motion dataset, a finished block, next-frame sizes, and a wrapped list
 * of unsaved scan jobs. Any of these may be absent, and the field then keeps the null set by the
 * private no-argument constructor. parse trims everything after the last '>' with the inherited
 * helper, rejects input that becomes empty, and unmarshals the rest with JAXB.
 */
package com.taltalor.pmiiwrapper.xml.results;

import com.taltalor.pmiiwrapper.exceptions.XmlParseException;
import com.taltalor.pmiiwrapper.image.Dataset;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_wait_for_capture_data_results")
public class WaitForCaptureDataResults extends Results {
    /**
     * Private but still bound, because the explicit annotation makes JAXB fill it from the root
     * element's version attribute.
     */
    @XmlAttribute(name = "version")
    private final String version;

    @XmlElement(name = "manifest")
    public final Manifest manifest;

    /**
     * Dataset elements sit directly under the root with no wrapper; with none present the list
     * stays null, unlike the jaw-motion frameset list.
     */
    @XmlElement(name = "dataset")
    public final ArrayList<Dataset> datasets;

    @XmlElement(name = "jawmotion_dataset")
    public final JawMotionDataset jawMotionDataset;

    @XmlElement(name = "finished")
    public final CaptureFinished finished;

    @XmlElement(name = "next_frames")
    public final NextFrames nextFrames;

    @XmlElementWrapper(name = "unsaved_scan_jobs")
    @XmlElement(name = "job")
    public final ArrayList<UnsavedScanJob> unsavedScanJobs;

    /**
     * JAXB builds the object through this constructor and then sets the final fields reflectively
     * from the XML.
     */
    private WaitForCaptureDataResults() {
        this(null, null, null, null, null, null, null);
    }

    private WaitForCaptureDataResults(String version, Manifest manifest, ArrayList<Dataset> datasets, JawMotionDataset jawMotionDataset,
                              CaptureFinished finished, NextFrames nextFrames, ArrayList<UnsavedScanJob> unsavedScanJobs) {
        this.version = version;
        this.manifest = manifest;
        this.datasets = datasets;
        this.jawMotionDataset = jawMotionDataset;
        this.finished = finished;
        this.nextFrames = nextFrames;
        this.unsavedScanJobs = unsavedScanJobs;
    }

    /**
     * Same trimming and empty check as InitializeResults.parse: "<r/>" followed by trailing bytes
     * keeps only "<r/>", and a reply with no '>' is rejected as empty before JAXB sees it.
     */
    public static WaitForCaptureDataResults parse(String resultsXml) throws XmlParseException {
        String trimmedResultsXml = removeExtraCharactersFromEnd(resultsXml);
        if (trimmedResultsXml.isEmpty()) {
            throw new XmlParseException("WaitForCaptureData resultsXml is emtpy");
        }
        return JAXB.unmarshal(new StringReader(trimmedResultsXml), WaitForCaptureDataResults.class);
    }
}
