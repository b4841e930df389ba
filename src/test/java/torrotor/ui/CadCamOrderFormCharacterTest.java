package torrotor.ui;

import static org.junit.Assert.assertSame;

import javax.swing.SwingUtilities;

import org.junit.Test;

import sellemex.cadcam.OrderRestoration;
import sellemex.cadcam.ShadeCharacter;
import sellemex.cadcam.Tooth;

/**
 * An empty place dropped by a click on the tooth map gives its number to the next place; the
 * dropped place's late focus loss leaves the new place in the list.
 */
public class CadCamOrderFormCharacterTest {

	@Test
	public void lateFocusLossOfDroppedPlaceKeepsNewPlace() throws Exception {
		OrderRestoration restoration = new OrderRestoration();
		// Tooth 11 matches the "11" handed to the dialog.
		restoration.setSelectedTooth(new Tooth(null, 11, 0, 0));
		CadCamOrderFormCharacter[] dlg = new CadCamOrderFormCharacter[1];
		ShadeCharacter[] added = new ShadeCharacter[1];
		SwingUtilities.invokeAndWait(() -> {
			dlg[0] = new CadCamOrderFormCharacter(null, restoration, "11");
			ShadeCharacter dropped = new ShadeCharacter(dlg[0], 1, 10, 10);
			dropped.setState(2);
			dlg[0].addCharacterizationDesc(dropped);
			// The dropped place's own check, while it is still the entry under number 1.
			dlg[0].checkDescriptionField(dropped);
			// The new place takes the dropped place's number, 1.
			added[0] = new ShadeCharacter(dlg[0], 1, 20, 20);
			added[0].setState(2);
			dlg[0].addCharacterizationDesc(added[0]);
			// The dropped place's late focus loss runs the check on the old object again. It must
			// not remove the newer entry under number 1.
			dlg[0].checkDescriptionField(dropped);
		});
		// shadeAreaMap is keyed by place number.
		assertSame(added[0], dlg[0].shadeAreaMap.get(1));
		SwingUtilities.invokeAndWait(dlg[0]::dispose);
	}
}
