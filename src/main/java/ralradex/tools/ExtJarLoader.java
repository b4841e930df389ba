package ralradex.tools;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashSet;

/**
 * Loads optional library jars (report engine, fonts) at run time. A jar is looked up in the
 * "lib" folder of the working directory and beside the jars of the class path; when found it is
 * added to a class loader that becomes the current thread's context class loader. A jar that is
 * not found is left out: its classes are then expected on the class path itself.
 */
public class ExtJarLoader {

	/**
	 * Keeps the jars in the order they were added and ignores duplicates.
	 */
	private static final LinkedHashSet<URL> m_Urls = new LinkedHashSet<URL>();
	private static URLClassLoader m_Loader;

	private ExtJarLoader() {
	}

	/**
	 * Adds the named jar (see the class comment). Throws when the found file cannot be used.
	 */
	public static synchronized void addFile(String jarName) throws IOException {
		File jar = find(jarName);
		if (jar == null) {
			RxLogWriter.LOG.debug("ExtJarLoader: " + jarName + " not found, using the class path");
			return;
		}
		URL url = jar.toURI().toURL();
		// A jar that was already added leaves the loader unchanged.
		if (!m_Urls.add(url)) {
			return;
		}
		// Each call builds a new loader with all jars so far, and it replaces the previous one.
		// Classes already loaded stay with the old loader. The parent is this class's loader, so
		// the class path is asked first.
		m_Loader = new URLClassLoader(m_Urls.toArray(new URL[0]), ExtJarLoader.class.getClassLoader());
		// Only the calling thread's context loader changes.
		Thread.currentThread().setContextClassLoader(m_Loader);
	}

	private static File find(String jarName) {
		// This path is relative to the working directory and is checked before the class path.
		File f = new File("lib", jarName);
		if (f.isFile()) {
			return f;
		}
		String cp = System.getProperty("java.class.path", "");
		for (String entry : cp.split(File.pathSeparator)) {
			// For each class path entry its parent folder is searched, which for a jar is the
			// folder holding it.
			File dir = new File(entry).getAbsoluteFile().getParentFile();
			if (dir != null) {
				f = new File(dir, jarName);
				if (f.isFile()) {
					return f;
				}
			}
		}
		return null;
	}
}
