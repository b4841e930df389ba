/*
 * Charts three notes through a stand-alone dental record's note manager: a filling on one surface,
 * a missing tooth and a primary tooth. It then reads the resulting state from the record's mouth
 * model. Clearing the mouth's notes resets the teeth, and replaying the manager's notes rebuilds
 * the same state, which shows that the manager still holds the notes the mouth has cleared.
 */
package sytavio.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sytavio.enums.ActionType;
import sytavio.enums.AreaType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.ui.DentalRecord;

/**
 * Notes added to a stand-alone dental record chart the teeth of the record's mouth, and a
 * replay after clearing builds the same status again.
 */
public class MouthNotesTest
{
	@Test
	public void notesChartTheTeeth()
	{
		DentalRecord dr = new DentalRecord(true, null, null);
		Mouth m = dr.getModel();
		// Each selection holds one site; the two whole-tooth actions below pass a null area.
		PlainSelection sel = new PlainSelection();
		sel.add(false, ToothSiteType.TOOTH_16, AreaType.CROWN_OCCLUSAL);
		dr.getDentalNotesMgr().addNote(ADentalNote.createNote(dr, NoteTypeType.NONE, ActionType.FILLING_AMALGAM, sel,
				new MenuPath()));
		PlainSelection miss = new PlainSelection();
		miss.add(false, ToothSiteType.TOOTH_38, null);
		dr.getDentalNotesMgr().addNote(ADentalNote.createNote(dr, NoteTypeType.NONE, ActionType.MISSING, miss,
				new MenuPath()));
		PlainSelection prim = new PlainSelection();
		prim.add(true, ToothSiteType.TOOTH_13, null);
		dr.getDentalNotesMgr().addNote(ADentalNote.createNote(dr, NoteTypeType.NONE, ActionType.EXISTS_PRIMARY, prim,
				new MenuPath()));

		// Adding a note applies it to the mouth at once, with no separate replay.
		assertSame(ActionType.FILLING_AMALGAM, m.getTooth(ToothSiteType.TOOTH_16).getFilling(AreaType.CROWN_OCCLUSAL));
		assertTrue(m.getTooth(ToothSiteType.TOOTH_38).isMissing());
		assertTrue(m.getTooth(ToothSiteType.TOOTH_13).isPrimary());

		// Clearing resets the teeth, while the notes kept in the manager survive for the replay
		// below.
		m.clearNotes();
		assertFalse(m.getTooth(ToothSiteType.TOOTH_38).isMissing());
		dr.getDentalNotesMgr().replayNotes(null);
		assertTrue(m.getTooth(ToothSiteType.TOOTH_38).isMissing());
		assertTrue(m.getTooth(ToothSiteType.TOOTH_13).isPrimary());
	}
}
