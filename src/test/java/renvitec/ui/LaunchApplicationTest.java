/*
 * Runs the whole launch path against a server started on a free local port. A client connects to
 * that server, and a shell script is registered as the launch target for module 4 and must come
 * back as the default target. An image is then opened in a MainImageFrame and the target is
 * launched. The script copies its first argument into the folder "launched" and writes its second
 * argument to args.txt. The test waits for that file, then checks the patient's last name and the
 * copied image's width. It needs /bin/sh and a display.
 */
package renvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.client.RxClient;
import belsatec.tools.DbTools;
import ralradex.tools.FileTools;
import ralradex.typesg.LaunchTarget;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;

/**
 * The 2D module's external application (the workstation's launch target of the 2D module)
 * is started with the viewed image exported to a file and the patient's name on its command line.
 */
public class LaunchApplicationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void viewedImageIsExportedAndHandedToTheApplication() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		int port;
		// Port 0 lets the system choose a free port; the socket only reads the port number and
		// releases it for the server started below.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		serverstub.ServerMain.main(new String[] { String.valueOf(port), tmp.newFolder("server").getPath() });
		RxClient app = new RxClient();
		// connect is reached through reflection with setAccessible, so its access modifier does
		// not stop the call.
		Method connect = RxClient.class.getDeclaredMethod("connect", String.class, String.class);
		connect.setAccessible(true);
		connect.invoke(app, "127.0.0.1", String.valueOf(port));

		// the external application: a script that keeps the file and the arguments it is given
		File launched = tmp.newFolder("launched");
		File script = tmp.newFile("app.sh");
		// The test expects $1 to be the exported image file and $2 the patient's last name; both
		// are quoted so a path with spaces stays one argument.
		Files.write(script.toPath(), ("#!/bin/sh\ncp \"$1\" " + launched + "/\necho \"$2\" > " + launched + "/args.txt\n")
				.getBytes(StandardCharsets.US_ASCII));
		// setExecutable returns false when the permission cannot be changed; without the execute
		// bit the launch could not start the script.
		assertTrue(script.setExecutable(true));
		LaunchTarget lt = new LaunchTarget();
		lt.setModuleID(4);
		lt.setName("Keeper");
		lt.setPath(script.getPath());
		lt.setCommandLine("%O %L");
		app.getBaseProxy().insertLaunchTarget(lt);
		// The default lookup for module 4 must return the script just inserted; otherwise the
		// launch below would start a different program.
		LaunchTarget target = DbTools.getDefaultLaunchTarget(app.getBaseProxy(), 4, null, 33);
		assertEquals(script.getPath(), target.getPath());

		Person person = new Person();
		person.setPersonID(11);
		person.setFirstName("Lena");
		person.setLastName("Launchtest");
		CPatient patient = new CPatient(person, new Address());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageID(4242);
		info.setPatientID(11);
		info.setImageFormat("png");
		CDecodedImage image = new CDecodedImage(info, png.toByteArray());

		SwingUtilities.invokeAndWait(() -> {
			MainImageFrame frame = new MainImageFrame(new JFrame(), app.getImagingProxy(), app.getBaseProxy(), null, app);
			frame.setPatient(patient);
			frame.addImageToFrame(image);
			frame.launchApplication(target, null, patient);
		});

		File args = new File(launched, "args.txt");
		// Polls up to 100 times at 100 ms, about 10 seconds, because the script runs outside this
		// thread. The extra 200 ms lets echo finish writing. If the file never appears,
		// readAllBytes throws and the test fails.
		for (int i = 0; i < 100 && !args.exists(); i++)
			Thread.sleep(100);
		Thread.sleep(200);
		assertEquals("Launchtest", new String(Files.readAllBytes(args.toPath()), StandardCharsets.US_ASCII).trim());
		// The name 4242.png comes from the image ID 4242 and format png set above; ImageIO.read
		// returns null for an unreadable file, and the width check then fails with
		// NullPointerException.
		BufferedImage exported = ImageIO.read(new File(launched, "4242.png"));
		assertEquals(60, exported.getWidth());
		// the export the application was given lies in the temporary folder
		new File(FileTools.getTempDir(), "4242.png").delete();
	}
}
