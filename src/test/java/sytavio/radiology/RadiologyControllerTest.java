/*
 * Opens a record UI so that the radiology controller exists, then gives the controller one
 * selected image and one selected tooth. It charts a finding through the controller's menu and
 * input dialog and checks the note that results.
 */
package sytavio.radiology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static sytavio.ui.CaseHistoryPanelTest.find;
import static sytavio.ui.CaseHistoryPanelTest.showing;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import sytavio.enums.NoteTypeType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.ADentalNote;
import sytavio.ui.DentalRecord;
import sytavio.ui.InputDialog;

/**
 * A finding charted in the radiological findings menu that the radiology controller opens for
 * the imaging modules is recorded as a note on the selected image.
 */
public class RadiologyControllerTest
{
	@Test
	public void chartedFindingIsANoteOnTheSelectedImage() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> new DentalRecord(true, null, null).createUI(new JFrame()));
		// the controller is made once, by the first record whose UI is made
		RadiologyController ctrl = RadiologyController.getInstance();
		DentalRecord dr = ctrl.m_dr;
		ImageInfo info = new ImageInfo();
		info.setImageID(936);
		CImage image = new CImage(info, new LinkedList<>(), new LinkedList<>());
		SwingUtilities.invokeAndWait(() -> {
			ctrl.moduleChanged("record");
			// moduleChanged runs before setSelectedImages with the same module key. The selection
			// is cleared before tooth 36 is toggled, so the note's selection prints as 36 alone.
			ctrl.setSelectedImages("record", new LinkedList<>(Arrays.asList(image)));
			dr.getModel().clearSelection();
			dr.getModel().toggleSelection(ToothSiteType.TOOTH_36);
			ctrl.openRadiologicalMenu();
		});
		JButton finding = find(dr.getModel().getCurrentMenu(), JButton.class, "finding: periapical radiolucency");
		// The click is queued with invokeLater so this thread can poll for the dialog while the
		// click's handler runs. showing tries 100 times, 100 ms apart, and returns null if the
		// dialog never shows.
		SwingUtilities.invokeLater(finding::doClick);
		InputDialog input = showing(InputDialog.class);
		assertNotNull(input);
		SwingUtilities.invokeAndWait(() -> {
			find(input, JTextArea.class, null).setText("lesion at 36 apex");
			find(input, JButton.class, "OK").doClick();
		});
		// An empty invokeAndWait lets the events queued by the OK click finish before the notes
		// are read.
		SwingUtilities.invokeAndWait(() -> {});
		ADentalNote note = dr.getDentalNotesMgr().getDentalNotes().getLast();
		assertEquals(NoteTypeType.RADIOLOGICAL_FINDING, note.getNoteType());
		// 936 is the ID set on the image that was handed to the controller.
		assertEquals(936, note.getImageID());
		assertEquals("36", note.getSelection().asString());
		assertEquals("lesion at 36 apex", note.getInputText());
	}
}
