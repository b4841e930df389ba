/*
 * Converts smile design projects and TeethHolder templates to and from XML, and every method
 * builds a fresh Persister with an AnnotationStrategy. The file-path methods share the m_File
 * field: openFile sets it, the method reads or writes through it, and closeFile clears it, so
 * calls on one instance must not overlap. Templates and libraries are wrapped in TeethSetXML,
 * TeethHolderXML or TeethHolderSetXML before writing and unwrapped after reading. Projects are
 * written as Project and read back through ProjectXML. The methods ending in 2 pass the target
 * file to a TeethSetXML's dumpToFile2 instead of using the serializer.
 */
package renvitec.smiledesign;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.xml.ProjectXML;
import renvitec.smiledesign.xml.TeethHolderSetXML;
import renvitec.smiledesign.xml.TeethHolderXML;
import renvitec.smiledesign.xml.TeethSetXML;

import static ralradex.tools.RxLogWriter.LOG;

/**
 * Reads and writes smile design projects and teeth templates as XML with org.simpleframework.xml.
 * Every method catches and logs serializer exceptions. Project export and load, the template and
 * library loads and the library save then rethrow them unchecked; the other writes do not tell
 * callers that they failed.
 */
public class SmileDesignXML {
	
	/**
	 * Target file of the path-based methods; null between calls, which exportToFile(Project) takes
	 * as the sign to use its default name.
	 */
	File m_File;
	
	
	/**
	 * Test entry point: serializes a default TeethHolder with org.simpleframework.xml
	 * into teeth_out.xml.
	 */
	public static void main(String [] args) {
		new SmileDesignXML().test();
	}
	
	
	/**
	 * Writes a PointTest and then a Tooth built with a null argument, both to the same
	 * tooth_out.xml in the working directory; a failure is only logged, and the saved-to line is
	 * logged either way.
	 */
	public void saveToothXML() {	
		
		Tooth t = new Tooth(null);
		File result = new File("tooth_out.xml");		
		
		PointTest p = new PointTest();
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
        try {        	        	        
        	serializer.write(p, result);
        	serializer.write(t, result);
        } catch(Exception e) {
            LOG.catching(e);
        }		

        LOG.debug("saved to: " + result.getAbsolutePath());
	}
		
	/**
	 * Writes a TeethHolder built with a null argument to teeth_out.xml in the working directory;
	 * failures are only logged.
	 */
	public void saveTeethHolderXML() {	
		
		TeethHolder t = new TeethHolder(null);
		File result = new File("teeth_out.xml");		
		
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
        try {        	        	        
        	serializer.write(t, result);
        } catch(Exception e) {
            LOG.catching(e);
        }		

        LOG.debug("saved to: " + result.getAbsolutePath());
	}
		
	/**
	 * When true, the two stream loaders log their entry, and
	 * loadTeethTemplateFromFile(BufferedInputStream) copies the flag onto the TeethSetXML it
	 * reads.
	 */
	public boolean debug = false; 
	public SmileDesignXML()
	{}
	
	/**
	 * Only records the path; nothing is opened or created. File.canWrite is false for a file that
	 * does not exist yet, and every caller here ignores the result, so new files are still
	 * written.
	 */
	public boolean openFile(String fileName)
	{
		m_File = new File( fileName );
		return m_File.canWrite(); 		
	}
	
	public void closeFile()
	{
		m_File = null;
	}
	
	
	public void test()
	{
		saveTeethHolderXML();
	}

	/**
	 * Sets m_File before delegating so the overload writes to fileName instead of project_out.xml;
	 * the overload clears the field itself and rethrows on failure, so this closeFile runs only
	 * after a successful write.
	 */
	public void exportToFile(Project project, String fileName)
	{
		openFile(fileName);
		exportToFile(project);	
		closeFile();
	}

	/**
	 * Serializes the Project object directly and clears m_File on both paths, so each call made
	 * without a prior openFile writes to project_out.xml in the working directory.
	 */
	public void exportToFile(Project project)
	{
		LOG.debug("SmileDesignXML::exportToFile(Project)");
		
		// fall back to the default file only when no file was opened by the caller
		if (m_File == null)
			openFile("project_out.xml");	
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
        try {
        	serializer.write(project, m_File);
        } catch(Exception e) {
            LOG.catching(e);
            closeFile();
            throw new RuntimeException(e);
        }

        LOG.debug("saved to: " + m_File.getAbsolutePath());
		closeFile();
	}

	
	/**
	 * Reads a ProjectXML and returns the Project it unwraps; m_File is cleared before rethrowing,
	 * so a failed load leaves no stale target that a later exportToFile(Project) would write to.
	 */
	public Project loadFromFile(String fileName)
	{
		LOG.debug("SmileDesignXML::loadFromFile(Project)");
		 
		openFile(fileName);
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		ProjectXML projectXML = null;
        try {
        	projectXML = serializer.read( ProjectXML.class, m_File );
        } catch(Exception e) {
            LOG.catching(e);
            closeFile();
            throw new RuntimeException(e);
        }

        LOG.debug("loadded : " + m_File.getAbsolutePath());
        // projectXML is non-null here, because a failed read has already thrown.
        Project prj = projectXML.getProject();
		closeFile();
		return prj;		 
	}

	 
	
	public TeethHolder loadTeethTemplateFromFile(BufferedInputStream bufferedInputStream)
	{
		if (debug)
			LOG.debug("SmileDesignXML::loadTeethTemplateFromFile(TeethHolder)");
		
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		TeethSetXML x = null;
        try {
        	x = serializer.read( TeethSetXML.class, bufferedInputStream);
        } catch(Exception e) {
            LOG.catching(e);
            throw new RuntimeException(e);
        }
        // Assigned before getTeethHolder so the conversion runs with this instance's debug
        // setting.
        x.debug = debug;
        TeethHolder th = x.getTeethHolder(); 

        return th;
	 }

	
	/**
	 * Expects a single TeethHolderXML root, the format exportTeethHolderToFile writes, rather than
	 * the TeethSetXML read by the template loaders.
	 */
	public TeethHolder loadTeethHolderFromLibrary(BufferedInputStream bufferedInputStream )
	{
		if (debug)
			LOG.debug("SmileDesignXML::loadTeethHolderFromLibrary()");
		
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		TeethHolderXML x = null;
        try {
        	x = serializer.read(TeethHolderXML.class, bufferedInputStream);
        } catch(Exception e) {
            LOG.catching(e);
            throw new RuntimeException(e);
        }
        TeethHolder th = x.getTeethHolder();
        
        return th;
	 }

	
	/**
	 * Adds the holders to one TeethHolderSetXML in list order and writes it to the caller's
	 * stream; an empty list still reaches the write.
	 */
	public void saveTeethTemplateToLibrary(ArrayList<TeethHolder> list, BufferedOutputStream bufferedOutputStream )
	{
		LOG.debug("SmileDesignXML::saveTeethTemplateToLibrary()");
		
		Strategy strategy = new AnnotationStrategy();		
		Serializer serializer = new Persister(strategy);
		TeethHolderSetXML x = new TeethHolderSetXML();
		for (TeethHolder th : list)
			x.add(th);
		
        try {
        	serializer.write( x, bufferedOutputStream);
        } catch(Exception e) {
            LOG.catching(e);
            throw new RuntimeException(e);
        }
	 }

	
	/**
	 * Reads the same TeethSetXML format as the stream overload and clears m_File on success and on
	 * failure, but does not pass the debug flag to the wrapper.
	 */
	public TeethHolder loadTeethTemplateFromFile(String fileName)
	{
		LOG.debug("SmileDesignXML::loadTeethTemplateFromFile(TeethHolder)");
		 
		openFile(fileName);
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		TeethSetXML x = null;
        try {
        	x = serializer.read( TeethSetXML.class, m_File );
        } catch(Exception e) {
            LOG.catching(e);
            closeFile();
            throw new RuntimeException(e);
        }

        LOG.debug("loaded : " + m_File.getAbsolutePath());
        TeethHolder th = x.getTeethHolder();
		closeFile();
		return th;
	 }

	
	/**
	 * Writes th as TeethSetXML, the format both loadTeethTemplateFromFile overloads read; unlike
	 * the File overload below, a write error is only logged and the saved-to line still follows.
	 */
	public void exportTeethTemplateToFile(TeethHolder th, String fileName)
	{
		LOG.debug("SmileDesignXML::exportTeethTemplateToFile(Project)");
		
		TeethSetXML x = new TeethSetXML(th);
		
		openFile(fileName);	
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
        try {
        	serializer.write(x, m_File);
        } catch(Exception e) {
            LOG.catching(e);
        }

        LOG.debug("saved to: " + m_File.getAbsolutePath());
		closeFile();
	}

	/**
	 * Write errors are logged and thrown as an IOException, so the caller does not use an
	 * incomplete file.
	 */
	public void exportTeethTemplateToFile(TeethHolder th, File thFile) throws IOException
	{
		LOG.debug("SmileDesignXML::exportTeethTemplateToFile(TeethHolder)");
		

		TeethSetXML x = new TeethSetXML(th);
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
        try {
        	serializer.write(x, thFile);
        } catch(Exception e) {
            LOG.catching(e);
            throw new IOException(e);
        }

        LOG.debug("saved to: " + thFile.getAbsolutePath());
	}

	/**
	 * Writes th as TeethHolderXML, the format loadTeethHolderFromLibrary reads; the target comes
	 * from the parameter, so m_File is untouched.
	 */
	public void exportTeethHolderToFile(TeethHolder th, File thFile)
	{
		LOG.debug("SmileDesignXML::exportTeethHolderToFile(TeethHolder)");
		

		TeethHolderXML x = new TeethHolderXML(th);
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
        try {
        	serializer.write(x, thFile);
        } catch(Exception e) {
            LOG.catching(e);
        }

        LOG.debug("saved to: " + thFile.getAbsolutePath());
	}

	/**
	 * Sets m_File, lets TeethSetXML.dumpToFile2 write to it, then clears it; any exception from
	 * the dump is only logged.
	 */
	public void exportTeethTemplateToFile2(TeethHolder project, String fileName)
	{
		LOG.debug("SmileDesignXML::exportTeethTemplateToFile2(Project)");
		
		TeethSetXML x = new TeethSetXML(project);
		
		openFile(fileName);	
        try {
        	x.dumpToFile2(m_File);
        } catch(Exception e) {
            LOG.catching(e);
        }

        LOG.debug("saved to: " + m_File.getAbsolutePath());
		closeFile();
	}

	
	/**
	 * Gets the holder through project.getShell(), which must be a Shell or the cast throws
	 * ClassCastException, and dumps it to f without touching m_File.
	 */
	public void exportTeethTemplateToFile2(Project project, File f)
	{
		LOG.debug("SmileDesignXML::exportTeethTemplateToFile2(Project)");
		
		Shell shell = (Shell) project.getShell();
		TeethHolder th = shell.getTeethHolder();
		TeethSetXML x = new TeethSetXML(th);
		
        try {
        	x.dumpToFile2(f);
        } catch(Exception e) {
            LOG.catching(e);
        }

        LOG.debug("saved to: " + f.getAbsolutePath());
	}

    /**
     * Writes th twice to the working directory. The base name lacks .xml, so the serializer output
     * goes to smiledesign_teeth_library_.xml. The dump name appends to that full name, giving
     * smiledesign_teeth_library_.xml_dump.txt.
     */
    public static void onExportTeethTemplateXML( TeethHolder th ) {
    	String xmlFile = null;
    	String txtFile =null;

    	xmlFile = "smiledesign_teeth_library_";
    	
		if (!xmlFile.endsWith(".xml"))
			xmlFile += ".xml";
		txtFile = xmlFile + "_dump.txt";
			
    	SmileDesignXML xme = new SmileDesignXML();
    	xme.exportTeethTemplateToFile( th, xmlFile );
    	xme.exportTeethTemplateToFile2( th, txtFile );
    }


}
