package sytavio.txplan;

import java.util.Hashtable;

import sytavio.enums.NoteTypeType;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.DentalRecord;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

/**
 * Reads the oral status of the patient (the findings charted in the examination and from the
 * radiographs, still applying) from the dental record's notes into the problem list of the plan
 * data model, each under the heading of its discipline.
 */
public class ParseOralStatus
{
	/**
	 * For each finding's note ID, the ID of the first note recorded with it (same note group):
	 * consultations about a finding are kept with that note.
	 */
	public static Hashtable<Integer, Integer> m_NoteIDMap = new Hashtable<Integer, Integer>();

	private final DentalRecord m_DR;
	private final TreatmentPlanDataModel m_Model;

	public ParseOralStatus(DentalRecord dr, TreatmentPlanDataModel model)
	{
		m_DR = dr;
		m_Model = model;
	}

	/**
	 * Puts every finding still applying into the model's problem list (the previous findings are
	 * cleared first).
	 */
	public void parseOralStatus()
	{
		// The list is cleared before the null checks, so a record without notes leaves an empty
		// problem list.
		m_Model.clearNonProblems();
		// The map is static, shared by every instance, and rebuilt from scratch on each parse.
		m_NoteIDMap.clear();
		if (m_DR == null || m_DR.getDentalNotesMgr() == null)
			return;
		RootDesc cc = m_DR.getClinicalContent();
		Hashtable<Integer, Integer> firstOfGroup = new Hashtable<Integer, Integer>();
		for (ADentalNote note : m_DR.getDentalNotesMgr().getDentalNotes())
		{
			if (!isFinding(note))
				continue;
			MenuPath path = note.getMenuPath();
			String discipline = null;
			String s = RxTimeTools.formatDate(note.getRecordedDate()) + " ";
			for (int i = 0; path != null && i < path.size(); i++)
			{
				int id = path.getMenuIDat(i);
				// Discipline IDs form a range from DISCIPLINE_OCCLUSION up to DISCIPLINE_GENERAL;
				// the first one with a menu item names the heading, and none of them is put into
				// the text.
				if (id <= MenuRoot.DISCIPLINE_GENERAL && id >= MenuRoot.DISCIPLINE_OCCLUSION)
				{
					if (discipline == null && cc != null)
					{
						DentalMenuItem dmi = cc.getMenu(id);
						if (dmi != null)
							discipline = dmi.getNodeText();
					}
					continue;
				}
				if (id == MenuRoot.ORAL_STATUS_UPDATE_ID || id == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD)
					continue;
				// The last path entry is not taken from the path; the note's own text is appended
				// after the loop.
				if (i < path.size() - 1 && cc != null)
					s += StrTools.stripTags(path.getMenuText(cc, i)) + " ";
			}
			s += cc == null ? "" : StrTools.stripTags(note.asString(cc, true));
			// The "<html>" prefix makes MultiLineCellRenderer treat the text as HTML and leave it
			// unescaped.
			NonProblem p = new NonProblem(note, "<html>" + s.trim(), Problem.class);
			m_Model.addNonProblem(p, discipline);

			// Notes with group 0 never go into firstOfGroup, so each maps to itself; within a
			// group, the first note met in getDentalNotes order is the target for all.
			Integer first = firstOfGroup.get(note.getGroup());
			if (first == null)
			{
				first = note.getNoteID();
				if (note.getGroup() != 0)
					firstOfGroup.put(note.getGroup(), first);
			}
			m_NoteIDMap.put(note.getNoteID(), first);
		}
		m_Model.resetPListTree();
	}

	/**
	 * @return whether the note is a charted finding of the examination or of the radiographs that
	 *         still applies
	 */
	private static boolean isFinding(ADentalNote note)
	{
		if (note == null || note.getNoLongerApplies())
			return false;
		NoteTypeType type = note.getNoteType();
		if (type != NoteTypeType.NONE && type != NoteTypeType.RADIOLOGICAL_FINDING)
			return false;
		MenuPath path = note.getMenuPath();
		if (path == null || path.isEmpty())
			return false;
		for (int i = 0; i < path.size(); i++)
		{
			int id = path.getMenuIDat(i);
			if (id == MenuRoot.APPROVAL_MENU_ID)
				return false;
			// The path is scanned in order: an approval ID only excludes the note when it comes
			// before the first of these IDs.
			if (id == MenuRoot.MAIN_EXAMINATION || id == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD
					|| id == MenuRoot.MAIN_RADIOGRAPHIC
					|| (id <= MenuRoot.DISCIPLINE_GENERAL && id >= MenuRoot.DISCIPLINE_OCCLUSION))
				return true;
		}
		// A radiological finding counts even when its path holds none of the IDs above.
		return type == NoteTypeType.RADIOLOGICAL_FINDING;
	}
}
