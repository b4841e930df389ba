package renvitec.smiledesign;

import sellemex.smiledesign.SmileDesignReportData;

/**
 * Hands the smile design report dialog its content when the dialog asks for it.
 */
public interface ReportDataProvider
{
	public SmileDesignReportData getReportData();
}
