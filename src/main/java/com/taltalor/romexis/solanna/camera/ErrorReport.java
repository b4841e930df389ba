/*
 * Immutable error value holding a code and message plus optional fault code and fault string. It
 * renders a short display text and a longer debug text, and compares field by field.
 */
package com.taltalor.romexis.solanna.camera;

import com.taltalor.romexis.solanna.tools.EqualityTools;

public class ErrorReport {

	public final static int ERROR_SOAP_SERVER = 3900;

	private final int m_errorCode;
	private final String m_errorMessage;
	private final String m_faultCode;
	private final String m_faultString;

	public ErrorReport(final int errorCode, final String errorMessage) {
		// The fault fields stay null. For example, ErrorReport(3900, "x") displays as "Error 3900:
		// x" and debugs as "Error 3900: x. Fault null: null".
		this(errorCode, errorMessage, null, null);
	}

	public ErrorReport(final int errorCode, final String errorMessage, final String faultCode, final String faultString) {
		m_errorCode = errorCode;
		m_errorMessage = errorMessage;
		m_faultCode = faultCode;
		m_faultString = faultString;
	}

	// Error message for GUI displays
	public String getDisplayMessage() {
		return String.format("Error %d: %s", m_errorCode, m_errorMessage);
	}

	public String getDebugMessage() {
		// String.format prints a null field as the text "null" rather than failing.
		return String.format("Error %d: %s. Fault %s: %s", m_errorCode, m_errorMessage, m_faultCode, m_faultString);
	}


	public int getErrorCode() {
		return m_errorCode;
	}

	public String getErrorMessage() {
		return m_errorMessage;
	}

	public String getFaultCode() {
		return m_faultCode;
	}

	public String getFaultString() {
		return m_faultString;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null)
			return false;
		if (!(other instanceof ErrorReport))
			return false;
		final ErrorReport otherReport = (ErrorReport) other;
		if (m_errorCode != otherReport.m_errorCode)
			return false;
		if (!EqualityTools.equals(m_errorMessage, otherReport.m_errorMessage))
			return false;
		if (!EqualityTools.equals(m_faultCode, otherReport.m_faultCode))
			return false;
		if (!EqualityTools.equals(m_faultString, otherReport.m_faultString))
			return false;
		return true;

	}
}
