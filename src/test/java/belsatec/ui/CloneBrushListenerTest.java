package belsatec.ui;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

/**
 * The clone brush tool of the image control.
 */
public class CloneBrushListenerTest {

	/**
	 * Closing the tool drops the clone annotation that its last use left unsaved and that was then
	 * undone, and keeps the image's other annotations.
	 */
	@Test
	public void closingDropsTheUnsavedCloneAnnotation() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageFormat("png");
		ImageView view = new ImageView(new CDecodedImage(info, png.toByteArray()));
		LinkedList<CAnnotation> annos = view.getViewImage().getCImage().getCAnnotations();
		// The deleted annotation of type 64 plays the undone clone annotation. The two of type 1
		// are the other annotations, which must survive.
		CAnnotation undoneClone = new CAnnotation(0, 64);
		undoneClone.setDeleted();
		annos.add(undoneClone);
		annos.add(new CAnnotation(0, 1));
		annos.add(new CAnnotation(0, 1));
		// The tool is registered and unregistered on the event thread, where its Swing parts are
		// made.
		SwingUtilities.invokeAndWait(() -> {
			CloneBrushListener tool = new CloneBrushListener(new JPanel(), view, null, null);
			tool.register(view, null);
			tool.unregister();
		});
		// Only the deleted clone annotation is dropped, so the first annotation left must be of
		// type 1.
		assertEquals(2, annos.size());
		assertEquals(1, annos.getFirst().getType());
	}
}
