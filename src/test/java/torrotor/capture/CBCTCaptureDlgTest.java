package torrotor.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import norrevia.NorreVia;

import org.junit.Assume;
import org.junit.Test;

import sellemex.types.CImage;
import solmetra.types.CPatient;

/**
 * Capture and reconstruction through the reconstruction PC: the capture dialog starts the
 * capture on the PC link as soon as it opens, follows its status, and takes the reconstructed
 * volume with its size and voxel size as the captured 3D image (kept for saving at OK when no
 * imaging service is given).
 */
public class CBCTCaptureDlgTest {

	/**
	 * formatMedTime takes milliseconds and prints hours, minutes and seconds, each with two
	 * digits.
	 */
	@Test
	public void elapsedMinutesAreShownInMinutes() {
		// 2 minutes 5 seconds in milliseconds
		assertEquals("00:02:05", CBCTCaptureDlg.formatMedTime(125000));
	}

	@Test
	public void capturedVolumeIsTakenFromTheReconstructionPC() throws Exception {
		// The dialog is a Swing window on a JFrame, so a headless run skips the test instead of
		// failing it.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// the capture dialog asks the 2D module whether the X-ray sensor library is there
		new renvitec.module.XRayModule();
		solmetra.typesg.Person person = new solmetra.typesg.Person();
		person.setFirstName("Cora");
		person.setLastName("Capture");
		person.setExternalID("P-21");
		CPatient patient = new CPatient(person, new solmetra.typesg.Address());
		NorreVia pc = new NorreVia(null, "localhost", 0);
		// The lambda cannot assign a local, so the reference carries the dialog out of the event
		// dispatch thread.
		AtomicReference<CBCTCaptureDlg> dlg = new AtomicReference<CBCTCaptureDlg>();
		// The dialog is built on the event dispatch thread, and the capture on the PC link starts
		// as soon as it opens.
		SwingUtilities.invokeAndWait(() -> dlg.set(new CBCTCaptureDlg(new JFrame(), null, null, pc, null, "localhost", 0,
				patient, null, null, 1, false, null, null, false, false)));

		CImage volume = null;
		// Polls at most 300 times at 100 ms, so it waits up to 30 s for the reconstructed volume.
		for (int i = 0; i < 300 && volume == null; i++) {
			Thread.sleep(100);
			volume = dlg.get().getSavedImage();
		}
		assertNotNull("no volume taken from the reconstruction PC", volume);
		assertEquals(pc.getImageID(), volume.getStringParam(605));
		assertEquals(400, volume.getImageInfo().getPixelSize());
		assertEquals(5, volume.getImageInfo().getImageType());
		assertTrue(volume.getRawImage().getNumFrames() > 1);
		// Disposed on the event dispatch thread so the window does not outlive the test.
		SwingUtilities.invokeAndWait(() -> dlg.get().dispose());
	}
}
