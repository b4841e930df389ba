/*
 * Event whose numeric id, such as PASSWORD_SENT or CASE_SELECTED, tells listeners which change its
 * source reports.
 */
package belsatec.adgroups;

import java.util.EventObject;

public class ADChangeEvent extends EventObject {
	private int m_Id;

	public static final int PASSWORD_SENT = 1;
	public static final int CASE_SELECTED = 201;

	public ADChangeEvent(Object source, int id) {
		super(source);
		this.m_Id = id;
	}

	public int getId() {
		return this.m_Id;
	}
}
