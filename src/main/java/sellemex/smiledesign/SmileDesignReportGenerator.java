/*
 * Builds the smile design PDF report with JasperReports, in three stages that each cache their
 * result in a field. The first stage loads the template: a precompiled .jasper file is tried
 * first, then a .jrxml file is compiled. The second stage fills the template once from the
 * SmileDesignReportData parameters. The third stage exports the filled print to a PDF file or
 * shows it in a viewer. Each later stage runs the earlier ones on demand when their cached field
 * is still null. Progress events are posted to an optional listener on the Swing event thread as
 * loading, filling and exporting proceed.
 */
package sellemex.smiledesign;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseImage;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfExporterConfiguration;
import net.sf.jasperreports.view.JasperViewer;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import sellemex.tools.PdfGenerator;

public class SmileDesignReportGenerator 
{
	
	/**
	 * When null, templates are read as local files relative to the working directory instead of
	 * through getSysFile.
	 */
	private IBaseProxy						m_baseProxy;
	/**
	 * setReport only swaps this reference, so a print already in m_jasperPrint is not refilled;
	 * call generate() again to apply new data.
	 */
	private SmileDesignReportData  			m_data;
	/**
	 * Cached template; generate() loads one only while this is null, so a template loaded earlier
	 * with one of the loadJasperReport variants is reused as is.
	 */
	private JasperReport	    			m_jasperReport;
	private JasperPrint	        			m_jasperPrint; 
	private boolean                         m_ForceRecompilation;
	/**
	 * Receives one event per updateProgress call; an export that starts with nothing cached
	 * produces four events: two in loadTemplate, one in generate and one in exportToPdf.
	 */
	private ActionListener                  m_progressListener;
	/**
	 * Stays null until init is called, in which case loadTemplate skips loading styles.
	 */
	private PdfGenerator                    m_generator;
	
	static final String SMILEDESIGN_REPORT = "SmileDesignReport";
	static final String	SUFFIX_JASPER = ".jasper";
	static final String	SUFFIX_JRXML  = ".jrxml";
	
	/**
	 * Used as the ActionEvent id of every progress event.
	 */
	public static final int PROGRESS_UPDATE = 1;
	
	public void init(IBaseProxy baseProxy)
	{
		m_baseProxy = baseProxy;
		m_generator = new PdfGenerator(baseProxy);
	}
	
	public void setReport( SmileDesignReportData report )
	{
		m_data = report;
	}
		
	/**
	 * Returns the compiled template for reportName, which is given without a suffix; for example
	 * "SmileDesignReport" is tried as "SmileDesignReport.jasper" and then as
	 * "SmileDesignReport.jrxml". Any exception while reading or loading the .jasper is logged and
	 * only causes the .jrxml fallback. If both attempts fail, a message dialog is shown and null
	 * is returned.
	 */
	private JasperReport loadTemplate( String reportName, boolean bForceCompile )
    {	
		updateProgress();
		if( m_generator != null )
		{
			m_generator.loadStyles();
		}
			
		JasperReport loadedReport = null;
		
		ByteArrayInputStream  reportJasperTemp = null;
		ByteArrayInputStream  reportJrxmlTemp = null;

		boolean bCanLoadJasper = false;
		boolean bCanLoadJRXml  = false;
		
		// With bForceCompile set, the precompiled file is not even read, so template edits in the
		// .jrxml take effect without deleting a stale .jasper.
		if( !bForceCompile )
		{
			try
			{
				byte[] reportJasper = null;
				String jasperFileName = reportName + SUFFIX_JASPER;
				if( m_baseProxy != null)
				{
					reportJasper = m_baseProxy.getSysFile(jasperFileName);
				}
				else
				{
					reportJasper = Files.readAllBytes(new File(jasperFileName).toPath());
				}
				
				// A missing or zero-length file is treated like a load failure, and control falls
				// through to the .jrxml compile.
				if( reportJasper != null && reportJasper.length > 0 )
				{
					reportJasperTemp = new ByteArrayInputStream( reportJasper );
					final JasperReport report = (JasperReport)JRLoader.loadObject( reportJasperTemp );
					if( report != null )
					{
						loadedReport = report;
						RxLogWriter.LOG.debug("Loaded smiledesign compiled report: " + jasperFileName );
						bCanLoadJasper = true;
					}
				}
			}
			catch( final Exception e )
			{
				RxLogWriter.LOG.info("pdf main template was not found: " + reportName + SUFFIX_JASPER + " error: " + e.getMessage() );
				RxLogWriter.LOG.debug("pdf main template was not found: " + reportName + SUFFIX_JASPER + " error: " + e.getMessage() );
			}
			finally 
			{
				try 
				{
					if( null != reportJasperTemp )
					{
						reportJasperTemp.close();
					}
				} 
				catch( final IOException e1 ) 
				{
					RxLogWriter.LOG.catching( e1 );
				}
			}
		}

		if( loadedReport == null )
		{
			// Jasper template was not able to load, compile .jrxml 
			try
			{
				String jrxmlFileName = reportName + SUFFIX_JRXML;
				byte[] reportJrxml = null;
				
				if( m_baseProxy != null)
				{
					reportJrxml = m_baseProxy.getSysFile(jrxmlFileName);
				}
				else
				{
					reportJrxml = Files.readAllBytes(new File(jrxmlFileName).toPath());
				}
				
				if( reportJrxml != null && reportJrxml.length > 0 )
				{
					reportJrxmlTemp = new ByteArrayInputStream( reportJrxml );	
					final JasperReport jrXmlReport = JasperCompileManager.compileReport( reportJrxmlTemp );
					
					if( jrXmlReport != null )
					{
						loadedReport = jrXmlReport;
						bCanLoadJRXml = true;
						RxLogWriter.LOG.debug("Loaded smildesign XML report: " +jrxmlFileName );
					}
				}
			}
			catch ( final Exception e ) 
			{
				/* Exception can be thrown, when the localized main jasper is unable to compile
				 * or when the report does not exist. */
				RxLogWriter.LOG.info("exception: " + e );
				RxLogWriter.LOG.debug("pdf main template was not found: " + reportName + SUFFIX_JRXML + " error: " + e.getMessage() );
			}
			finally 
			{
				try 
				{
					if( null != reportJrxmlTemp )
					{
						reportJrxmlTemp.close();
					}
				} 
				catch( final IOException e1 ) 
				{
					RxLogWriter.LOG.catching( e1 );
				}
			}
		}

		updateProgress();

		// Reached only when neither attempt produced a report, so the dialog always names the
		// .jrxml file.
		if( !bCanLoadJRXml && !bCanLoadJasper)
		{
			if( !bCanLoadJRXml )
			{
				JOptionPane.showMessageDialog(null, new String("Can't load " + reportName + SUFFIX_JRXML));
			}
			else
			{
				JOptionPane.showMessageDialog(null, new String("Can't load " + reportName + SUFFIX_JASPER));
			}
		}
		
		return loadedReport;
    }
    
	private final boolean PRINT_CONTENT = false;
	/**
	 * Maps every report parameter name used by the template to its value from orderObj, and
	 * returns the map for JasperFillManager.
	 */
	public Map<String,Object> fillReport(SmileDesignReportData orderObj)
	{
		Map<String,Object> paramsMain = new HashMap<String,Object>();
		
		Calendar dateCal = orderObj.getDocumentDate(); 
		// With no document date, the "documentDate" key is left out entirely rather than set to
		// null.
		if( dateCal != null )
		{
			Date date = dateCal.getTime();
			paramsMain.put("documentDate", date);
		}
		
		String patientInfo = new String();
		
		RxLogWriter.LOG.debug("Creating report: " + orderObj.getDocumentTitle() );
		
		paramsMain.put("imageLogo",                    orderObj.getLogoImage());
		paramsMain.put("documentTitle",                orderObj.getDocumentTitle());
		paramsMain.put("labelPatientInformation", 	   orderObj.getLabelPatientInformation());
		paramsMain.put("labelClinicInformation", 	   orderObj.getLabelClinicInformation());
		paramsMain.put("labelComments", 			   orderObj.getLabelComments());
		
		paramsMain.put("labelReferringClinic",		   orderObj.getLabelRefferingClinic());
		paramsMain.put("labelContactEmail", 		   orderObj.getLabelContactEmail());
		paramsMain.put("labelContactName", 			   orderObj.getLabelContactName());
		
		paramsMain.put("labelPatientName",			   orderObj.getLabelPatientName());
		paramsMain.put("labelPatientId", 			   orderObj.getLabelPatientId());
		paramsMain.put("labelPatientAge", 			   orderObj.getLabelPatientAge());
		paramsMain.put("labelPatientGender", 		   orderObj.getLabelPatientGender());
			
		paramsMain.put("referringClinic",			   orderObj.getReferringClinic());
		paramsMain.put("contactEmail", 				   orderObj.getContactEmail());
		paramsMain.put("contactName", 				   orderObj.getContactName());
		
		paramsMain.put("patientName",		   		   orderObj.getPatientName());
		paramsMain.put("patientId", 			       orderObj.getPatientId());
		paramsMain.put("patientAge", 				   orderObj.getPatientAge());
		paramsMain.put("patientGender", 			   orderObj.getPatientGender());
			
		paramsMain.put("patientAndClinicInfo", 		   createPatientAndClinicInfo(orderObj));
		paramsMain.put("labelBeforeAfterImages",	   orderObj.getLabelBeforeAfter());
		paramsMain.put("labelSmileDesign",			   orderObj.getLabelSmileDesign());
		paramsMain.put("labelToothMeasurements", 	   orderObj.getLabelToothMeasurements());
		paramsMain.put("labelAnnotations", 			   orderObj.getLabelAnnotations());
		                                               
		paramsMain.put("imageBefore", 				   orderObj.getBeforeImage());
		paramsMain.put("imageAfter", 				   orderObj.getAfterImage());
		paramsMain.put("imageSmile", 				   orderObj.getSmileImage());
		paramsMain.put("imageTeeth", 				   orderObj.getTeethImage());
		paramsMain.put("imageAnnotations",			   orderObj.getAnnotationsImage());
		paramsMain.put("imageIO",					   orderObj.getIntraOralImage());
		paramsMain.put("comments",					   orderObj.getDocumentComments());
		paramsMain.put("toothMeasurements", 		   orderObj.getToothMeasurements());
		
		paramsMain.put("labelToothNumber",			   orderObj.getLabelToothNumber());
		paramsMain.put("labelToothRatio" ,			   orderObj.getLabelToothRatio());
		paramsMain.put("labelToothLength",			   orderObj.getLabelToothLength());
		paramsMain.put("labelToothWidth",			   orderObj.getLabelToothWidth());
		paramsMain.put("labelToothShade",			   orderObj.getLabelToothShade());
		
		// Runs after every other entry is added, so the locale lookup receives the completed map.
		Locale reportLocale = PdfGenerator.getLocaleForReport( paramsMain );
		paramsMain.put("REPORT_LOCALE",          	   reportLocale);
		
		return paramsMain;
	}

	/**
	 * Builds four two-column rows with arguments in the order patient label, patient value, clinic
	 * label, clinic value. There are four patient fields but only three clinic fields, so the
	 * fourth row gets empty strings on the clinic side.
	 */
	private Collection<LabelValue> createPatientAndClinicInfo(SmileDesignReportData data) 
	{	
		ArrayList<LabelValue> list = new ArrayList<LabelValue>();
		LabelValue row1 = new LabelValue( 
				data.getLabelPatientName()             ,
				data.getPatientName()                  ,
				data.getLabelRefferingClinic()          ,
				data.getReferringClinic()                );
		                                                  
		LabelValue row2 = new LabelValue(  
				data.getLabelPatientId()               , 
				data.getPatientId()                    ,
				data.getLabelContactName()              ,
				data.getContactName()                    );
		                                               
		LabelValue row3 = new LabelValue(
				data.getLabelPatientAge()              ,
				data.getPatientAge()                   , 
				data.getLabelContactEmail()             ,
				data.getContactEmail()                   );	
		                                               
		LabelValue row4 = new LabelValue(
				data.getLabelPatientGender()           ,
				data.getPatientGender()                ,
				""                              ,
				""                               );
		
		
		list.add(row1);
		list.add(row2);
		list.add(row3);
		list.add(row4);
		return list;
	}
	
	/**
	 * Writes every element of every band to the debug log, adding the size, scale mode and key of
	 * image elements and the property names of base images. It does not change the report.
	 */
	public void dumpImageElements( JasperReport report)
	{
		RxLogWriter.LOG.debug("dumpImageElements >" );
		
		JRBand[] bands = report.getAllBands();
		for( JRBand band : bands)
		{
			RxLogWriter.LOG.debug("band :" + band + " height:"+band.getHeight());
			
			JRElement[] elements = band.getElements();
			for( JRElement el : elements ) 
			{
				RxLogWriter.LOG.debug("\telement :" + el.getKey() 
				+ " " + el.getPropertyExpressions() 
				+ " :" + el);
				
				if( el instanceof JRDesignImage)
				{
					JRDesignImage img = (JRDesignImage)el;
					if( img != null )
					{
						int w = img.getWidth();
						int h = img.getHeight();
						
						ScaleImageEnum scale = img.getScaleImageValue();
						String key = img.getKey();
						String str = String.format("\t size: %d,%d scale: %s key: %s", w,h,scale.getName(), key);
						RxLogWriter.LOG.debug(str);
					}
				} 	 	 
				
				if( el instanceof JRBaseImage)
				{
					JRBaseImage img = (JRBaseImage)el;
					if( img != null )
					{
						int w = img.getWidth();
						int h = img.getHeight();
						
						ScaleImageEnum scale = img.getScaleImageValue();
						String key = img.getKey();
						JRPropertiesMap map = img.getPropertiesMap();
						String str = String.format("\t size: %d,%d scale: %s key: %s", w,h,scale.getName(), key);
						RxLogWriter.LOG.debug(str);
						
						if( map != null )
						{
							String[] props = map.getPropertyNames();
							for( String s : props )
							{
								RxLogWriter.LOG.debug("\t\t property:"+ s );
							}
						}
					}	
				}
			}   
		}
		
		RxLogWriter.LOG.debug("dumpImageElements <" );
	}
	
	/**
	 * Loads the default template if none is cached, then fills it. A JRException is only logged,
	 * which leaves m_jasperPrint at its previous value, null on a first call.
	 */
	public void generate() 
	{
		try 
		{
			int progress = 10;
			if( m_jasperReport == null )
			{
				loadJasperReport();
			}
			updateProgress();
			
			if( m_jasperReport != null )
			{
				final Map<String,Object> params = fillReport(m_data);
				// The empty data source with one record makes the report iterate exactly once, so
				// the detail band renders a single time and all content comes from the parameters.
				m_jasperPrint = JasperFillManager.fillReport(m_jasperReport, params, new JREmptyDataSource(1) );
				RxLogWriter.LOG.debug( " SD Report locale: " + m_jasperPrint.getLocaleCode());
			}
		}
		catch (JRException e) 
		{
			RxLogWriter.LOG.catching(e);
		}  
	}
		
	/**
	 * Returns the written file, or null when no print could be produced or any Throwable occurs
	 * during filling or export. The japanese flag is not read here.
	 */
	public File exportToPdf( String file, boolean japanese )
	{
		File pdfFile = new File( file );
		
		try
		{
			if( m_jasperPrint == null )
			{
				generate();
			}
			updateProgress();
			
			if( m_jasperPrint != null )
			{
				final JRPdfExporter exporter = new JRPdfExporter();
				exporter.setExporterInput(new SimpleExporterInput(m_jasperPrint));
  
				// Set the output file of the exporter
				exporter.setExporterOutput(
					new SimpleOutputStreamExporterOutput( pdfFile.getAbsolutePath() ) );
  
				// PDF metadata and compression
				SimplePdfExporterConfiguration configuration = null;
				configuration = new SimplePdfExporterConfiguration();
				
				configuration.setMetadataAuthor("Examplecorp");
				configuration.setMetadataCreator("Examplecorp Smile Design");
				configuration.setMetadataSubject("Examplecorp Smile Design");
				configuration.setMetadataTitle("Examplecorp Smile Design Report");
				// Compression is enabled together with fixed metadata strings for author, creator,
				// subject and title.
				configuration.setCompressed(true);
				
				exporter.setConfiguration(configuration);
  
				// Export the report
				exporter.exportReport();  
				
				RxLogWriter.LOG.debug("SmileDesign report expored to pdf: " + pdfFile.getAbsolutePath());
			}
			else
			{
				pdfFile = null;
			}
		}
		catch( Throwable e)
		{
			RxLogWriter.LOG.catching(e);
			pdfFile = null;
		}
		
		return pdfFile; 
	}
	
	/**
	 * Fills the report first if needed. Passing false to the viewer means closing its window does
	 * not exit the JVM.
	 */
	public void showReport()
	{
		if( m_jasperPrint == null )
		{
			generate();
		}
		JasperViewer.viewReport(m_jasperPrint,false);
	}
	
	/**
	 * Uses the current m_ForceRecompilation setting and replaces any cached template, but does not
	 * clear the cached print.
	 */
	public void loadJasperReport()
	{
		m_jasperReport = loadTemplate( SMILEDESIGN_REPORT, m_ForceRecompilation );
	}

	public void loadJasperReport(String file)
	{
		m_jasperReport = loadTemplate( file, m_ForceRecompilation );
	}
	
	/**
	 * Always compiles from the .jrxml file, whatever m_ForceRecompilation is set to.
	 */
	public void loadJasperReportXml()
	{
		m_jasperReport = loadTemplate( SMILEDESIGN_REPORT, true );
	}
	
	public void loadJasperReportXml(String file)
	{
		m_jasperReport = loadTemplate( file, true );
	}
	
	/**
	 * Runs both sample scenarios in sequence, each writing a PDF into the working directory.
	 */
	public static void runTest()
	{
		test_rus();
		test_japanese();
	}
	
	/**
	 * Loads the Jasper libraries before loading the template, sets the test data, loads the
	 * template from a fixed base path, then generates and exports the report.
	 */
	public static void test_rus()
	{
		SmileDesignReportGenerator report = new SmileDesignReportGenerator();
		SmileDesignReportData orderData = new SmileDesignReportData();
		orderData.setTestDataRus();
		 
		report.loadJasperLibraries();
		report.setReport(orderData);
		report.loadJasperReport("/projects/Romexis_release/sconfig/SmileDesignReport");
		report.generate();
		report.exportToPdf("test_rus.pdf", false);
		RxLogWriter.LOG.debug("test_rus.pdf done");
				        
		File pdfFile = new File("test_rus.pdf");
		RxLogWriter.LOG.debug("Exported: " + pdfFile.getAbsolutePath());
		RxLogWriter.LOG.debug("classpath: " + System.getProperty("java.class.path"));
		RxLogWriter.LOG.debug("librarypath: " + System.getProperty("java.library.path") + "\n\n");
	}
		
					
	public static void test_japanese()
	{
		SmileDesignReportGenerator report = new SmileDesignReportGenerator();
		SmileDesignReportData orderData = new SmileDesignReportData();
		orderData.setTestDataJapan();

		report.loadJasperLibraries();
		report.setReport(orderData);
				
		report.loadJasperReport("/projects/Romexis_release/sconfig/SmileDesignReport");
		report.generate();
		
		report.exportToPdf("test_jap.pdf", true);
		File pdfFile = new File("test_jap.pdf");
		RxLogWriter.LOG.debug("test_jap.pdf done");
		RxLogWriter.LOG.debug("Exported: " + pdfFile.getAbsolutePath());
		RxLogWriter.LOG.debug("classpath: " + System.getProperty("java.class.path"));
		RxLogWriter.LOG.debug("librarypath: " + System.getProperty("java.library.path") + "\n\n");
	}
	
	public static void main(String[] args)
	{
		runTest();
	}

	private JasperPrint getJasperPrint() 
	{
		return m_jasperPrint;
	}

	/**
	 * Only affects later loadJasperReport calls and leaves an already cached template in place.
	 */
	public void forceRecompilation(boolean b) 
	{
		m_ForceRecompilation = b;
	}
	
	public void setProgressListener(ActionListener listener)
	{
		m_progressListener = listener;
	}
	
	/**
	 * Returns immediately when no listener is set. Otherwise the listener is called later on the
	 * event dispatch thread, and the event source is the anonymous Runnable.
	 */
	private void updateProgress()
	{
		if( m_progressListener == null )
			return;
		
		SwingUtilities.invokeLater(new Runnable() 
		{
			@Override
			public void run() {
				final ActionEvent e = new ActionEvent( this, PROGRESS_UPDATE, "progress_update" );
				m_progressListener.actionPerformed( e );	
			}
		});
	}

	/**
	 * Thread.run executes the Runnable on the calling thread, so the export has already finished
	 * when join is reached. The File returned by exportToPdf is discarded.
	 */
	public void exportToPdfAsync(final String absolutePath) {
		Runnable export = new Runnable()
		{
			@Override
			public void run() {
				loadJasperLibraries();
				exportToPdf(absolutePath, false);
			}
		};
		
		Thread t = new Thread(export);
		t.run();
		try {
			t.join();
		} catch (InterruptedException e) {
			RxLogWriter.LOG.catching(e);
		}
	}
	
	/**
	 * Static, so the flag is shared by all instances and PdfGenerator.loadJasperLibraries is
	 * called once per class loading through this method.
	 */
	static boolean isLoaded = false;
	public void loadJasperLibraries() {
		if( isLoaded )
			return;
		
		PdfGenerator.loadJasperLibraries();
		isLoaded = true;
	}
}
