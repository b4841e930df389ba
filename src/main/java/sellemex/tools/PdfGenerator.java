package sellemex.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.ExtJarLoader;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;

/**
 * Implements the pdf-document generation with 
 * Jasper Reports Library.
 * 
 * Uses a main report template and an optional sub report (for tables).
 * Templates can be given as .jrxml files or as precompiled .jasper files;
 * the class handles loading and compilation.
 */
public class PdfGenerator {

	
	/**
	 * Server proxy; supplies the style and template files by name through getSysFile.
	 */
	IBaseProxy m_baseProxy;
	
	JasperReport mainreport;
	JasperReport subreport;
	
	/**
	 * Set only after the style file has been written, so a failed load is retried on the next
	 * loadStyles() call.
	 */
	boolean m_stylesLoaded = false;
	
	String m_targetFilePath;
	
	public PdfGenerator(IBaseProxy baseProxy) {
		m_baseProxy = baseProxy;
	}
	
	/**
	 * Find's out (based on lang of string and container) what
     * locale should be used to generate the report
	 * @param paramsMain - used to find japanese characters
	 * @return Locale to use with report
	 */
    public static Locale getLocaleForReport(Map<String, Object> paramsMain) {
    	
    	// Default locale
    	Locale locale = RxText.getLocale();
    	
    	// When system uses eastern unicode characters, set japanese locale as
    	// that matches.
		if (PdfGenerator.isJapaneseLocaleSet() ) {
			
			// A language match here wins outright; the parameters are scanned only when it fails.
			return Locale.JAPANESE;
		}

		// Are there japanese characters within the current template params?
		for ( String key : paramsMain.keySet() ) {

			// Both keys and String values are checked and the first CJK hit returns; non-String
			// values are never inspected.
			if ( StringUtils.isStringCJK(key)) return Locale.JAPANESE;

			Object val = paramsMain.get(key);

			if ( val instanceof String ) {

				if ( StringUtils.isStringCJK((String) val)) return Locale.JAPANESE;
			}
		}
        
        // Falls back to the application locale from RxText.
        return locale;
    }
    /*
     *  Checks if eastern unicode characters 
     *  are supported within running locale and settings  
     */
    public static boolean isJapaneseLocaleSet() {
        
		Locale locale = Locale.getDefault();
		
		String lang = locale.getLanguage();    // get default locale
		// Lower-cased so that the comparisons below are case-insensitive.
		String rxLanguage = RxRes.getLanguage().toLowerCase(); // get locale defined within Romexis
		
		RxLogWriter.LOG.debug("supportJapanese(): locale.lang: " + lang + "  rxLang:" + rxLanguage);
		

        // The Romexis language ("cn", "zh", "jp", "th") or the JVM default language ("ar", "cn",
        // "zh", "th", "ko") selects Locale.JAPANESE in getLocaleForReport, even for Arabic, Thai
        // and Korean.
        if (rxLanguage.equals("cn") || rxLanguage.equals("zh") || rxLanguage.equals("jp") 
        	 || rxLanguage.equals("th")  
        	 || lang.toLowerCase().equals("ar") 	// arabic
        	 || lang.toLowerCase().equals("cn")
        	 || lang.toLowerCase().equals("zh")
        	 || lang.toLowerCase().equals("th") 	// thai
        	 || lang.toLowerCase().equals("ko") 	// korean
        	) { 
        	
			RxLogWriter.LOG.debug("Support for eastern unicode characters enabled");
			return true;
		} else {
			return false;
		}
    }
	
	public void setTargetFile(String targetFilePath) {
		
		// Case-insensitive check: "Report.PDF" is kept as is, "report" becomes "report.pdf". Null
		// stays null, so generatePDF falls back to the temp directory.
		if ( targetFilePath != null && !targetFilePath.toLowerCase().endsWith(".pdf") ) {
			
			targetFilePath += ".pdf";
		}
		
		m_targetFilePath = targetFilePath;
	}

	public void loadStyles() {

		if ( !m_stylesLoaded ) {

			// Runs at most once per instance after a success.
			loadStyles("Romexis_report_style_template.jrtx");
		}
	}
	
	private boolean loadStyles(String styleFilename) {

		byte[] styleBytes = null;

		try {

			// Any failure to fetch the file returns false and leaves m_stylesLoaded false.
			styleBytes = m_baseProxy.getSysFile(styleFilename);

		} catch ( RemoteException e1) {

			RxLogWriter.LOG.error(e1);

			return false;
		} catch (Exception e1) {
			
			RxLogWriter.LOG.error(e1);
			
			return false;
		}
		
		// Missing or zero-length content counts as a failure.
		if ( styleBytes != null && styleBytes.length > 0 ) {

			try {

				// Relative name, so the file lands in the process working directory and overwrites
				// any file already there.
				FileOutputStream fos = new FileOutputStream(styleFilename);

				fos.write(styleBytes);

				fos.close();

				m_stylesLoaded = true;

				return true;

			} catch (Exception e) {

				RxLogWriter.LOG.catching(e);
				return false;
			}
		} else {

			return false;
		}
	}
	
	public boolean loadMainReport(String reportName) {
		
		// The result of the style load is ignored; the main report is loaded even if the styles
		// could not be written.
		loadStyles();
		
		mainreport = loadTemplate(reportName);
		
		if ( mainreport != null ) {
			
			return true;
		} else {
			
			return false;
		}
	}
	
	public boolean loadSubReport(String reportName) {
		
		// Unlike loadMainReport, this does not load the styles.
		subreport = loadTemplate(reportName);
		
		if ( subreport != null ) {
			
			return true;
		} else {
			
			return false;
		}
		
	}
	
	// compiled versions
	static final String SUFFIX_JASPER = ".jasper"; // compiled version of template
	// sources
	static final String SUFFIX_JRXML  = ".jrxml";  // declaration version of template

	/**
	 * Check for tamplates declared in .jrxml and .jasper formats
	 * If .jrxml then compile dynamic
	 */
	private JasperReport loadTemplate(final String reportName) {

		ByteArrayInputStream reportJasperTemp = null;
		ByteArrayInputStream reportJrxmlTemp = null;
		
		
		// A precompiled .jasper is preferred. The .jrxml is compiled only when no usable compiled
		// report results. Every error is logged and swallowed, so null means neither variant
		// produced a report.
		JasperReport loadedReport = null;
		// first check if the compiled template exist
		try {
			String jasperFileName = reportName + SUFFIX_JASPER;
			// name of compiled template (.jasper)
			byte[] reportJasper = m_baseProxy.getSysFile(jasperFileName);
			// COMPILED TEMPLATE FOUND !!!
			if ( reportJasper != null && reportJasper.length > 0 ) {
				// turned template array into input stream for the loader
				reportJasperTemp = new ByteArrayInputStream(reportJasper);
				// collect template from stream
				JasperReport report = (JasperReport) JRLoader.loadObject(reportJasperTemp);
				// if not null set the collected report
				if ( report != null ) loadedReport = report;
			}
		} 
		catch ( RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} 
		catch ( JRException e) {
			RxLogWriter.LOG.catching(e);
		} 
		catch ( FileNotFoundException fnf) {
			RxLogWriter.LOG.info("pdf main template was not found: " + reportName + ".jasper");
		} 
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		finally {
			try {
				// Closed in finally so the stream is released even when loading throws.
				if ( reportJasperTemp != null ) reportJasperTemp.close();  
			} 
			catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		
		// if compiled version was not found use the source version (.jrxml)
		// and compile dynamically
		if ( loadedReport == null ) {
			
			// Reached both when the .jasper is absent and when it failed to load, so a corrupt
			// compiled file still falls back to the source.
			try {
				// name of source template (.jrxml)
				String jrxmlFileName = reportName + SUFFIX_JRXML;
				byte[] reportJrxml = m_baseProxy.getSysFile(jrxmlFileName);
				
				if ( reportJrxml != null && reportJrxml.length > 0 ) {
					
					reportJrxmlTemp = new ByteArrayInputStream(reportJrxml);

					// compile the template on the fly before using
					JasperReport report = JasperCompileManager.compileReport(reportJrxmlTemp);
					
					if ( report != null ) loadedReport = report;
				}
				
			} 
			catch ( RemoteException e) {
				RxLogWriter.LOG.catching(e);
			} 
			catch ( JRException e) {
				RxLogWriter.LOG.catching(e);
			} 
			catch ( FileNotFoundException fnf) {
				RxLogWriter.LOG.info("pdf main template was not found: " + reportName + ".jasper");
			} 
			catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			finally {
				try {
					if ( reportJrxmlTemp != null ) reportJrxmlTemp.close();  
				} 
				catch (IOException e) {
					RxLogWriter.LOG.catching(e);
				}
			}
		}
			
		return loadedReport;
	}
	
	/**
	 * Writes the subreport and REPORT_LOCALE entries into the caller's paramsMain. loadMainReport
	 * must have succeeded first.
	 */
	protected File generatePDF(Map<String, Object> paramsMain, List<Object> subReportObjects, 
			                   String subreportName, String pdfName, boolean containJapaneseChars) 
			                   throws Exception {
	    
        //create the datasource
        JRBeanCollectionDataSource source = null;
        if (subReportObjects != null) {
        	
        	source = new JRBeanCollectionDataSource(subReportObjects);
        }
        
        //Inject the subreport
        if ( subreportName != null ) {
            // The subreport is passed to the main report as a parameter named subreportName. It is
            // null if loadSubReport was not called or failed.
            paramsMain.put(subreportName, this.subreport);
        }
        
        if (containJapaneseChars) {
            paramsMain.put(JRParameter.REPORT_LOCALE, Locale.JAPANESE);
        } else {
        	// Computed after the subreport entry is added. That entry is not a String, so it never
        	// affects the scan.
        	paramsMain.put(JRParameter.REPORT_LOCALE, getLocaleForReport(paramsMain));
        }

        //fill the template
        JasperPrint jasperMainPrint = null;
        if (subReportObjects != null) {
            
        	jasperMainPrint = JasperFillManager.fillReport(this.mainreport, paramsMain, source);
        
        } else {
        	
        	// JREmptyDataSource supplies a single empty record, so the main report still fills
        	// once without bean data.
        	jasperMainPrint = JasperFillManager.fillReport(this.mainreport, paramsMain, new JREmptyDataSource());
        }
        
        // If no path defined, create it to temp folder
        if ( ( m_targetFilePath == null || m_targetFilePath.isEmpty() ) && pdfName != null && !pdfName.isEmpty() ) {
        	
        	// pdfName is appended as given, without the ".pdf" suffix that setTargetFile enforces.
        	// The path is stored, so later calls on this instance reuse it and ignore their
        	// pdfName.
        	m_targetFilePath = FileTools.getTempDir() + pdfName;
        }
        
        //Export standard PDF
        File pdfFile = new File(m_targetFilePath);
        
        //Ensure that the directory structure exist
		try {
			File parentDir = pdfFile.getParentFile();
			if ( !parentDir.exists() ) {
				// The mkdirs result is not checked and any exception is logged only at debug
				// level, so a missing directory shows up later as an export failure.
				parentDir.mkdirs();
			}
		} catch ( Exception e) {

			RxLogWriter.LOG.debug(e);
		}
        
		JasperExportManager.exportReportToPdfFile(jasperMainPrint, pdfFile.getAbsolutePath());
        
		RxLogWriter.LOG.debug("PDF created! file: " + pdfFile.getAbsolutePath());

        return pdfFile;
    }

	/*
	 * Add jasper jar libraries to the class path
	 */
	public static void loadJasperLibraries() {
		
		try {
			// An IOException from any addFile skips the remaining additions.
			ExtJarLoader.addFile("jasperreports-6.0.0.jar");
			ExtJarLoader.addFile("jasperreports-fonts-6.0.0.jar");
			ExtJarLoader.addFile("htmlcomponent.jar");
		} 
		catch (IOException e) {
			// loading jars failed
			RxLogWriter.LOG.catching(e);
		}
	}
	
}
