package sytavio.txplan.datamodel;

import java.util.Date;

import javax.swing.JOptionPane;

import sytavio.notes.ADentalNote;
import sytavio.txplan.JTreeTable;
import sytavio.txplan.TreatmentPlanPanel;

/**
 * A node of the treatment plan trees: a problem (finding, diagnosis, consultation, chief concern,
 * alert ...), a group of problems, a treatment option, a treatment, a plan or a visit. Most nodes
 * stand for a dental note; their ID is then the note's ID, so the recorded plan steps find them
 * again when a plan is replayed. A node carries the plan columns: prognosis, cost estimate,
 * phase, completion date and completed flag.
 */
public class Node implements Cloneable
{
	/** Prognoses offered in the prognosis column, worst last. */
	public static final String[] PROGNOSES = JTreeTable.PROGNOSES;

	/** Shows an error dialog for a bad value typed into a column; off while a plan is replayed. */
	public static boolean showError = true;

	/**
	 * Counts down from -1 for the whole session and is never reset, so nodes without a note get
	 * -1, -2, ...
	 */
	private static int m_NextID = -1;

	public String m_Name;
	public Node m_Parent;
	public String m_NoteText = "";
	public String m_ConsultText = "";
	public String m_Prognosis = "";
	public String m_Phase = "";
	public String m_CostEstimate = "";
	/** Lower end of the cost estimate (for sorting). */
	public int m_CostEstimateMin;
	/** Upper end of the cost estimate. */
	public int m_CostEstimateMax;
	public Date m_Completion;
	/** The completion date as typed. */
	public String m_CompletionS;
	public boolean m_Completed;

	protected ADentalNote m_Note;
	private int m_ID;
	private boolean m_Editable = true;

	public Node(String name)
	{
		this(null, name, null);
	}

	public Node(ADentalNote note, String name)
	{
		this(note, name, null);
	}

	public Node(ADentalNote note, String name, Node parent)
	{
		m_Note = note;
		m_Name = name;
		m_Parent = parent;
		// A node for a note takes the note's ID so replayed plan steps find it again.
		m_ID = (note != null) ? note.getNoteID() : m_NextID--;
	}

	/**
	 * @return the note's ID for a node standing for a note, else a negative number unique in
	 *         this session
	 */
	public int getID()
	{
		return m_ID;
	}

	/**
	 * Gives the node the ID it had when the plan was built (when a plan is replayed).
	 */
	public void setID(int id)
	{
		m_ID = id;
	}

	public ADentalNote getNote()
	{
		return m_Note;
	}

	public String getName()
	{
		return m_Name;
	}

	public void setName(String name)
	{
		m_Name = name;
	}

	public String getNoteText()
	{
		return m_NoteText;
	}

	public void setNoteText(String s)
	{
		m_NoteText = s == null ? "" : s;
	}

	public String getConsultText()
	{
		return m_ConsultText;
	}

	public void setConsultText(String s)
	{
		m_ConsultText = s == null ? "" : s;
	}

	public boolean isEditable()
	{
		return m_Editable;
	}

	public void setEditable(boolean b)
	{
		m_Editable = b;
	}

	/**
	 * @return whether the node has no children in the trees (a group holds problems and options)
	 */
	public boolean isLeaf()
	{
		// Decided by type alone: a group is never a leaf, even with no children.
		return !(this instanceof Group);
	}

	/**
	 * Tells the trees showing the node that it changed.
	 */
	public void fireNodeChanged()
	{
		// Does nothing while the panel has no data model.
		if (TreatmentPlanPanel.m_DataModel != null)
			TreatmentPlanPanel.m_DataModel.nodeChanged(this);
	}

	// ---------------------------------------------------------------------------------------
	// plan columns

	public String getPrognosis()
	{
		return m_Prognosis;
	}

	public void setPrognosis(String p)
	{
		m_Prognosis = p == null ? "" : p;
	}

	public String getPhase()
	{
		return m_Phase;
	}

	public void setPhase(String p)
	{
		m_Phase = p == null ? "" : p;
	}

	public String getCostEstimate()
	{
		return m_CostEstimate;
	}

	/**
	 * Takes "amount" or "low-high" (whole amounts, blank to clear); anything else is refused with
	 * a message (while showError is on) and leaves the estimate as it was.
	 */
	public void setCostEstimate(String p)
	{
		String s = p == null ? "" : p.trim();
		if (s.isEmpty())
		{
			m_CostEstimate = "";
			m_CostEstimateMin = m_CostEstimateMax = 0;
			return;
		}
		try
		{
			// Splitting on "-" means negative amounts are refused: "-5" gives an empty first part
			// that does not parse.
			String[] r = s.split("-");
			int low = (int) Double.parseDouble(r[0].trim());
			// Examples: "200-300" gives 200 and 300; "150.75" gives 150, the cast dropping the
			// fraction; "300-200" is refused.
			int high = r.length > 1 ? (int) Double.parseDouble(r[1].trim()) : low;
			if (r.length > 2 || high < low)
				throw new NumberFormatException(s);
			// The text is kept as typed, while the two ends are whole numbers.
			m_CostEstimate = s;
			m_CostEstimateMin = low;
			m_CostEstimateMax = high;
		}
		catch (NumberFormatException e)
		{
			// With showError off, a bad value is dropped silently.
			if (showError)
				JOptionPane.showMessageDialog(null, "'" + s + "' is not a cost estimate (amount or low-high).",
						"Cost Estimate", JOptionPane.ERROR_MESSAGE);
		}
	}

	public Date getCompletion()
	{
		return m_Completion;
	}

	public void setCompletion(Date d)
	{
		m_Completion = d;
	}

	public Boolean getCompleted()
	{
		return Boolean.valueOf(m_Completed);
	}

	public void setCompleted(Boolean d)
	{
		m_Completed = d != null && d.booleanValue();
	}

	public boolean canSetPrognosis()
	{
		return true;
	}

	public boolean canSetCostEstimate()
	{
		return true;
	}

	public boolean canSetPhase()
	{
		return true;
	}

	public boolean canSetCompletion()
	{
		return true;
	}

	public boolean canSetCompleted()
	{
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// prognoses and phases

	/**
	 * @return the place of the prognosis in PROGNOSES (0 for none or an unknown one)
	 */
	public static int prognosisToInt(String p)
	{
		// The search starts at 1, so PROGNOSES[0] is never matched and counts as none; null is
		// compared as "".
		for (int i = 1; i < PROGNOSES.length; i++)
			if (PROGNOSES[i].equalsIgnoreCase(p == null ? "" : p.trim()))
				return i;
		return 0;
	}

	/**
	 * @return the phase's number: the digit it holds ("Phase 2", "2"), 0 for none
	 */
	public static int phaseToInt(String p)
	{
		if (p == null)
			return 0;
		// The first digit 1 to 9 decides: "Phase 12" gives 1, "Phase 0" gives 0.
		for (char c : p.toCharArray())
			if (c >= '1' && c <= '9')
				return c - '0';
		return 0;
	}

	/**
	 * @return the phase's value stored with a treatment, "" for phase 0
	 */
	public static String intToPhase(int phase, int planType)
	{
		// phaseToInt reads "Phase n" back as n, for n up to 9.
		return phase <= 0 ? "" : "Phase " + phase;
	}

	/**
	 * @return the title of the phase in the sequencing tree: for the orthodontic plan (type 2) the
	 *         ortho phases, for a short plan the two steps, else "Phase n"
	 */
	public static String intToPhaseTitle(int phase, boolean isShort, int planType)
	{
		if (phase <= 0)
			return "Phase n/a";
		// Checks run in this order: orthodontic titles first, then the short-plan titles, then
		// PHASES, then "Phase n" for phases beyond it.
		if (planType == 2 && phase <= JTreeTable.ORTHO_PHASES.length)
			return JTreeTable.ORTHO_PHASES[phase - 1];
		if (isShort)
			return phase == 1 ? "Phase One" : "Phase Two";
		return phase <= JTreeTable.PHASES.length ? JTreeTable.PHASES[phase - 1] : "Phase " + phase;
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * @return a shallow copy (same note, parent and texts)
	 */
	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Equal when of the same kind, for the same note, named alike and under the same parent.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		Node n = (Node) o;
		// Note and parent are compared by identity, not with equals.
		return n.m_Note == m_Note && n.m_Parent == m_Parent
				&& (m_Name == null ? n.m_Name == null : m_Name.equals(n.m_Name));
	}

	@Override
	public int hashCode()
	{
		// Only class and name go into the hash, matching equals; renaming a node changes its hash,
		// so rename it only while it is not a key of a hash-based collection.
		return getClass().hashCode() * 31 + (m_Name == null ? 0 : m_Name.hashCode());
	}

	@Override
	public String toString()
	{
		return m_Name;
	}
}
