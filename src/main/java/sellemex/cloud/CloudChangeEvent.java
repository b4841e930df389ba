/*
 * Event object that reports a cloud change to listeners. It carries an id taken from the constants
 * below, plus an optional integer or string payload chosen by the constructor used.
 */
package sellemex.cloud;

import java.util.EventObject;

import sellemex.types.CCloudMultiCase;

public class CloudChangeEvent extends EventObject {

    /**
     * The ids are not contiguous (1, 2, 6, 9 to 12), so a new id must not reuse a gap that other
     * code may already test for.
     */
    public static final int EXPORT_PROGRESS = 1;
    public static final int EXPORT_DONE = 2;

    public static final int PROGRESS_UPDATE = 6;
    public static final int CLOUD_LIST_AVAILABLE = 9;
    public static final int UPDATED_CASE_TO_LIST = 10;
    public static final int ADDED_CASE_TO_LIST = 11;
    public static final int CLOSE_OPEN_CASES = 12;

    private int m_Id;
    /**
     * An event built without an int keeps 0, and one built without a string keeps the empty string
     * unless null is passed in.
     */
    private int intValue = 0;
    private String strValue = "";

    /**
     * Only this constructor requires a CCloudMultiCase source; the other two accept any Object.
     */
    public CloudChangeEvent(CCloudMultiCase source, int a_Id, final int aIntValue) {
	super(source);
	m_Id = a_Id;
	intValue = aIntValue;
    }

    public CloudChangeEvent(Object source, int a_Id, final String aStrValue) {
	super(source);
	m_Id = a_Id;
	strValue = aStrValue;
    }

    public CloudChangeEvent(Object source, int a_Id) {
	super(source);
	m_Id = a_Id;
    }

    public int getId() {
	return m_Id;
    }

    public int getIntValue() {
	return intValue;
    }

    public String getStringValue() {
	return strValue;
    }
}
