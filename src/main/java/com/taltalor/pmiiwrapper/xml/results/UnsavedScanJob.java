/*
 * One pending scan job from unsaved_scan_jobs: job and patient ids, an ISO capture time kept as a
 * string, and an image count.
 */
package com.taltalor.pmiiwrapper.xml.results;

import javax.xml.bind.annotation.XmlElement;

public class UnsavedScanJob {
    @XmlElement(name = "job_id")
    public String jobId;

    @XmlElement(name = "patient_id")
    public String patientDatabaseId;

    @XmlElement(name = "capture_time_iso")
    public String captureTime;

    @XmlElement(name = "image_count")
    public int imageCount;
}
