package sytavio.txplan.datamodel;

import sytavio.enums.NumericInputType;
import sytavio.menueditor.ButtonDesc;
import sytavio.notes.PlainSelection;
import sytavio.ui.ProgressMenuView;

import ralradex.tools.RxTimeTools;

/**
 * A planned treatment: a menu item (m_MenuID, under the menu m_FatherID) for the selected teeth,
 * with its input, material, cost, phase, completion and approvals. A detailing treatment has the
 * treatment it details as m_TParent, one level deeper.
 */
public class Treatment extends Node
{
	public int m_MenuID;
	public int m_FatherID;
	public Treatment m_TParent;
	/** The parent before the treatment was copied or moved (when replaying plan steps). */
	public Treatment m_OldTParent;
	/**
	 * -1 until something assigns it; neither constructor does.
	 */
	public int m_OldID = -1;
	/** 0 for a high level treatment, one more per detailing level. */
	public int m_Level;
	/** The menu text before the placeholders were filled in. */
	public String m_OrigName;
	/** The text shown in tooltips and prints. */
	public String m_PrettyPrint = "";
	public boolean m_ShowInScheduling;

	public NumericInputType m_InputType = NumericInputType.NONE;
	public double m_InputDoubleValue;
	public String m_InputStringValue;
	public int m_MaterialID;
	public String m_MaterialLot;

	public int m_CreatedBy;
	public int m_CreatedDate;
	public int m_CreatedTime;

	public boolean m_Approved;
	public int m_ApprovedBy;
	public int m_ApprovedDate;
	public int m_ApprovedTime;
	/** The approvals as text, one "person date time" per line. */
	public String m_Approvals = "";

	public ButtonDesc m_ButtonDesc;
	public ProgressMenuView m_PMV;

	private PlainSelection m_Selection;

	public Treatment(String name, PlainSelection selection, int menuID, int fatherID)
	{
		super(name);
		m_Selection = selection;
		m_MenuID = menuID;
		m_FatherID = fatherID;
		m_OrigName = name;
		// The created stamp is taken at construction, as the ints RxTimeTools gives for the
		// current date and time.
		m_CreatedDate = RxTimeTools.getDateInt();
		m_CreatedTime = RxTimeTools.getTimeInt();
	}

	public Treatment(String name, PlainSelection selection, int menuID, int fatherID, boolean showInScheduling)
	{
		// Runs the four-argument constructor first, so name, selection, IDs and created stamp are
		// set the same way.
		this(name, selection, menuID, fatherID);
		m_ShowInScheduling = showInScheduling;
	}

	public int getMenuID()
	{
		return m_MenuID;
	}

	public int getFatherID()
	{
		return m_FatherID;
	}

	public PlainSelection getSelection()
	{
		return m_Selection;
	}

	/**
	 * Sets the teeth the treatment is for (when the user picks them again).
	 */
	public void setSelection(PlainSelection selection)
	{
		m_Selection = selection;
	}

	/**
	 * Records an approval of the treatment by the person at the date and time.
	 */
	public void addApproval(int personID, int date, int time)
	{
		// The single approval fields keep only the latest approval; earlier ones are kept only in
		// m_Approvals.
		m_Approved = true;
		m_ApprovedBy = personID;
		m_ApprovedDate = date;
		m_ApprovedTime = time;
		// Entries are joined by "<br>", with none before the first.
		if (m_Approvals.length() > 0)
			m_Approvals += "<br>";
		// Each entry is written as date, time, then the person's ID.
		m_Approvals += RxTimeTools.formatDate(date) + " " + RxTimeTools.formatTime(time) + " " + personID;
	}

	/**
	 * @param withSelection false for the name alone
	 * @return the name, followed by the teeth
	 */
	public String toString(boolean withSelection)
	{
		// A null or empty selection gives the bare name, with no trailing space.
		if (!withSelection || m_Selection == null || m_Selection.isEmpty())
			return m_Name;
		return m_Name + " " + m_Selection.asString();
	}
}
