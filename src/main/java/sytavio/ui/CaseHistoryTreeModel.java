package sytavio.ui;

import sytavio.enums.ActionType;
import sytavio.menueditor.MenuRoot;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;

/**
 * Rules of the case history tree about which notes it shows how.
 */
public class CaseHistoryTreeModel
{
	/**
	 * A note holds a periodontal chart when it records perio measurements through the perio
	 * status update menu and still stands (not deleted, still applies). The answer is kept in
	 * the note.
	 */
	public static boolean hasPerio(ADentalNote note)
	{
		if (note == null)
			return false;
		if (note.hasBeenDeleted() || note.getNoLongerApplies())
			return false;
		// The note caches its answer. Deletion and lapse are tested before the cache, so they take
		// effect without clearing it.
		if (note.m_HasPerio == null)
		{
			boolean perio = note.getActionID() == ActionType.PERIO_MEASUREMENT.intValue();
			MenuPath path = note.getMenuPath();
			// A perio measurement note with no menu path, or an empty one, still counts.
			if (perio && path != null && !path.isEmpty())
				perio = path.getMenuIDat(path.size() - 1) == MenuRoot.PERIO_UPDATE_MENU_ID;
			note.m_HasPerio = Boolean.valueOf(perio);
		}
		return note.m_HasPerio.booleanValue();
	}
}
