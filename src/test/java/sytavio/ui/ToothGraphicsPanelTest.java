/*
 * Calls ToothGraphicsPanel.toothClicked directly, without mouse events, and reads the outcome from
 * the Mouth the panel shares with its View. A tooth click toggles the tooth in the selection.
 * Crown surface clicks toggle single surfaces, so the plain selection reads 36O, 36MO, 36M and
 * then nothing. With perio edit mode on, a click moves the active perio entry to the tooth's
 * PERIO_DB point instead of selecting it, and a missing tooth leaves the entry where it was.
 */
package sytavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sytavio.enums.ActionType;
import sytavio.enums.AreaType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.notes.PlainSelection;
import sytavio.view.View;

/**
 * Clicking a tooth (or a crown surface) in the chart selects it, or during perio registration moves the
 * registration to it (not to a missing tooth).
 */
public class ToothGraphicsPanelTest
{
	@Test
	public void clickSelectsOrMovesPerioRegistration()
	{
		Mouth model = new Mouth();
		ToothGraphicsPanel panel = new ToothGraphicsPanel(null, new View(model), model);
		panel.toothClicked(ToothSiteType.TOOTH_26, null);
		assertTrue(model.getSelection().contains(ToothSiteType.TOOTH_26));
		panel.toothClicked(ToothSiteType.TOOTH_26, null);
		assertFalse(model.getSelection().contains(ToothSiteType.TOOTH_26));
		// a crown surface clicked selects that surface; notes keep the selection they were made with
		panel.toothClicked(ToothSiteType.TOOTH_36, AreaType.CROWN_OCCLUSAL);
		// Kept from before the next click, this must still read 36O afterwards. Later clicks
		// therefore must not change a PlainSelection once it has been handed out.
		PlainSelection first = model.getSelection().getPlainSelection();
		panel.toothClicked(ToothSiteType.TOOTH_36, AreaType.CROWN_MESIAL);
		assertEquals("36O", first.asString());
		assertEquals("36MO", model.getSelection().getPlainSelection().asString());
		panel.toothClicked(ToothSiteType.TOOTH_36, AreaType.CROWN_OCCLUSAL);
		assertEquals("36M", model.getSelection().getPlainSelection().asString());
		panel.toothClicked(ToothSiteType.TOOTH_36, AreaType.CROWN_MESIAL);
		assertFalse(model.getSelection().contains(ToothSiteType.TOOTH_36));

		model.setPerioEditMode(true);
		panel.toothClicked(ToothSiteType.TOOTH_14, null);
		assertSame(ToothSiteType.TOOTH_14, model.getActivePerioTootNo());
		assertSame(PerioLocType.PERIO_DB, model.getActivePerioLocation());
		// Tooth 13 is marked missing through apply with no area. A click on it then leaves the
		// active tooth at 14, and its tooltip marks it missing.
		model.getTooth(ToothSiteType.TOOTH_13).apply(null, ActionType.MISSING, null);
		panel.toothClicked(ToothSiteType.TOOTH_13, null);
		assertSame(ToothSiteType.TOOTH_14, model.getActivePerioTootNo());
		assertFalse(model.getSelection().contains(ToothSiteType.TOOTH_14));
		assertEquals(true, panel.toolTip(model.getTooth(ToothSiteType.TOOTH_13)).contains("<b>13</b> (missing)"));
	}
}
