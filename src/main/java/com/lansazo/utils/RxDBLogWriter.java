package com.lansazo.utils;

import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;
import sellemex.types.CLogEntry;

import valroro.iserver.IDicomProxy;

import zendania.iserver.IRomexisProxy;

/**
 * Writes DICOM messages to the DICOM message log in the database (the log the DICOM activity
 * dialog shows) through the proxy at hand, and to the program log.
 * <p>
 * Severity: 1 debug, 2 information, 3 warning, 4 error.
 */
public class RxDBLogWriter {

	private RxDBLogWriter() {
	}

	/**
	 * Writes the message for the given activity (may be null) and study (may be null).
	 */
	public static void writeLogMsg(IRomexisProxy proxy, String msg, int severity, CDicomActivity activity,
			String studyUID) {
		// No activity, or one without a raw activity, is logged under ID 0, meaning none.
		int activityID = (activity != null && activity.getRawActivity() != null)
				? activity.getRawActivity().getActivityID() : 0;
		writeLogMsg(proxy, msg, severity, activityID, studyUID);
	}

	/**
	 * Writes the message for the activity with the given ID (0 or less: none) and study (may be
	 * null). The proxy must be an IDicomProxy or an IImagingProxy; with any other proxy, or none,
	 * the message goes to the program log only. A failing database write is only logged.
	 */
	public static void writeLogMsg(IRomexisProxy proxy, String msg, int severity, int activityID,
			String studyUID) {
		String text = "DICOM: " + msg;
		// Any severity other than 1 to 3, including 0 and 5, is logged as an error.
		switch (severity) {
			case 1:  RxLogWriter.LOG.debug(text); break;
			case 2:  RxLogWriter.LOG.info(text); break;
			case 3:  RxLogWriter.LOG.warn(text); break;
			default: RxLogWriter.LOG.error(text); break;
		}

		if (proxy == null)
			return;
		// The database entry holds the message without the "DICOM: " prefix.
		CLogEntry entry = new CLogEntry(msg, severity, activityID, studyUID);
		try {
			// IDicomProxy is tried first, so a proxy implementing both interfaces writes through
			// it.
			if (proxy instanceof IDicomProxy)
				((IDicomProxy) proxy).insertCDicomLog(entry);
			else if (proxy instanceof IImagingProxy)
				((IImagingProxy) proxy).insertCDicomLog(entry);
			else
				RxLogWriter.LOG.info("RxDBLogWriter: message not stored, unknown proxy type.");
		} catch (Exception e) {
			// Swallowed so that a failing log write never fails the caller's DICOM operation.
			RxLogWriter.LOG.error("RxDBLogWriter: failed to store DICOM log message", e);
		}
	}
}
