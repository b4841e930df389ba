/*
 * Builds a temporary jar whose manifest names PortEcho as its main class and copies PortEcho's
 * compiled class into it from the test class path. StreamAppStarter then launches that jar for a
 * one-camera source. A future completed by the listener carries the exit code, and the test waits
 * on it. Because PortEcho exits with the value passed as its self check port, the exit code shows
 * which port the starter passed.
 */
package ralradex.tools.process_starter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

import com.taltalor.romexis.solanna.camera.StreamSource;

public class StreamAppStarterTest {

	/** Stands in for the stream application: exits with the self check port it was given. */
	public static class PortEcho {
		public static void main(String[] args) {
			// If the argument is absent, indexOf gives -1, so index 0 is parsed instead, which is
			// the first argument.
			System.exit(Integer.parseInt(args[Arrays.asList(args).indexOf(StreamCommandLine.ARGUMENT_SELF_CHECK_PORT) + 1]));
		}
	}

	/** The default config's self check port of zero reaches the stream application as zero. */
	@Test
	public void defaultConfigPassesSelfCheckPortZero() throws Exception {
		File jar = File.createTempFile("streamapp", ".jar");
		jar.deleteOnExit();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, PortEcho.class.getName());
		// Turns the binary name into a jar path; a nested class keeps its dollar sign, for example
		// StreamAppStarterTest$PortEcho.class.
		String entry = PortEcho.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
				InputStream in = getClass().getClassLoader().getResourceAsStream(entry)) {
			out.putNextEntry(new JarEntry(entry));
			in.transferTo(out);
		}
		// Completed with the exit code by processEnded, or completed exceptionally by startFailed.
		CompletableFuture<Integer> exit = new CompletableFuture<Integer>();
		StreamAppStarter starter = new StreamAppStarter(new ProcessStarter.Listener() {
			public void startComplete(ProcessStarter source) { }
			public void startFailed(ProcessStarter source, Exception ex) { exit.completeExceptionally(ex); }
			public void processEnded(ProcessStarter source, int exitCode) { exit.complete(exitCode); }
		});
		starter.setJarFileName(jar.getPath());
		starter.start(new StreamSource() {
			public String getName() { return "camera"; }
			public List<String> getStreamUrls() { return Collections.singletonList("rtsp://127.0.0.1/stream"); }
			public List<String> getSnapshotUrls() { return Collections.singletonList("http://127.0.0.1/snapshot"); }
			public String getSerialNumber() { return "1"; }
		});
		// A failed start makes get throw; a process that does not end within 60 seconds makes it
		// time out.
		assertEquals(0, exit.get(60, TimeUnit.SECONDS).intValue());
	}
}
