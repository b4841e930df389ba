/*
 * Builds a PDF report for a chosen set of jaw-tracking recordings and one patient. Callers set
 * records, surface annotations, patient details, snapshot, user coordinate system and calibration
 * flag through setters, then call generateReportPdf. For each record a JTReportPlotGenerator
 * produces statistic rows and plot images that are packed into a JTReportRecording. Those
 * sub-records, together with a map of header values, are handed to the inherited generatePDF with
 * the "JTReportRecording" name.
 */
package torrotor.jawtracking;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import sellemex.tools.PdfGenerator;
import sellemex.tools.StringUtils;
import sellemex.types.Record;

public class JTReportGenerator extends PdfGenerator
{
	ArrayList<Record> selectedRecords;
	ArrayList<SurfaceMeasurement> selectedAnnotations;	
	String m_patName;	
	String m_patId;	
	String m_patAge;	
	String m_patGender;	
	Image m_snapShot = null;
	Matrix4d m_UserCoordinateSystem = null;
	private boolean m_UseCalibration;

	/**
	 * Text given to the single placeholder sub-record used when no records were selected.
	 */
	String restorationEmptyIndicator = "No recordings defined";
	
	/**
	 * Passed unchanged to each plot generator.
	 */
	int m_lowerGroupId = 0;
	
	public JTReportGenerator(IBaseProxy baseProxy, int lowerGroupId) 
	{
		super(baseProxy);
		m_lowerGroupId = lowerGroupId;
	}
	
	public void setSelectedRecords(ArrayList<Record> selectedRecords) 
	{
		this.selectedRecords = selectedRecords;
	}

	public void setSelectedAnnotations(ArrayList<SurfaceMeasurement> selectedAnnotations) 
	{
		this.selectedAnnotations = selectedAnnotations;				
	}
	
	public void setCurrentPatient(String patName, String patId, String patAge, String patGender)
	{
		m_patName = patName;
		m_patId = patId;
		m_patAge = patAge;
		m_patGender = patGender;
	}
	
	public void setMainPageLabels() 
	{
	}

	public void setRestorationLabels()
	{
	}

	/**
	 * Returns the generated file, or null when anything throws, including a null record list,
	 * which fails in the loop and is caught below.
	 */
	public File generateReportPdf(String description, String referringClinic,
    		String contactEmail, String contactName)
	{
	    File pdfFile = null;

	    try {
	    	 Map<String, Object> paramsMain = new HashMap<>();
	         List<Object> subRecords = new ArrayList<>();  

            // Set once any recording comment contains CJK text; passed to generatePDF so the whole
            // document is rendered with that in mind.
            boolean containJapaneseChars = false;

	        for (Record record : selectedRecords) 
	        {
	        	// One report entry per record, in the order of the selected list.
	        	JTReportRecording reportRecord = new JTReportRecording(record);

	         	// generate all the plot images
	        	JTReportPlotGenerator xyPlotGenerator = new JTReportPlotGenerator(selectedAnnotations, record, m_lowerGroupId, m_UserCoordinateSystem, m_UseCalibration);
	        	
	      		ArrayList<String> surfPoiStatRows = xyPlotGenerator.getSurfacePoiStats();
	      		for (String statRow : surfPoiStatRows)
	        		reportRecord.addPointStatistic(statRow);

	        	ArrayList<String> surfDistStatRows = xyPlotGenerator.getSurfaceDistanceStats();
	        	for (String statRow : surfDistStatRows)
	        		reportRecord.addDistanceStatistic(statRow);

	        	ArrayList<String> surfAngleStatRows = xyPlotGenerator.getSurfaceAngleStats();
	        	for (String statRow : surfAngleStatRows)
	        		reportRecord.addAngularStatistic(statRow);

	        	// Axis-over-time plots are 1000x420 and the paired equal-axes plots 500x500; none
	        	// are set when there is no point plot, leaving those images null.
	        	if (xyPlotGenerator.hasPoiPlot()) {
	          		reportRecord.setXtPlot(xyPlotGenerator.getChartXImage(1000, 420));
	          		reportRecord.setYtPlot(xyPlotGenerator.getChartYImage(1000, 420));
	          		reportRecord.setZtPlot(xyPlotGenerator.getChartZImage(1000, 420));
	  
	          		reportRecord.setXyPlot(xyPlotGenerator.getEqualAxesChartXImage(500, 500));
	          		reportRecord.setYzPlot(xyPlotGenerator.getEqualAxesChartYImage(500, 500));
	          		reportRecord.setZxPlot(xyPlotGenerator.getEqualAxesChartZImage(500, 500));
	        	}
	        	if (xyPlotGenerator.hasDistancePlot())
	            	reportRecord.setLengthTimePlot(xyPlotGenerator.getDistancePlotImage(1000, 420));
	    		if (xyPlotGenerator.hasAnglePlot())
	 	           	reportRecord.setAngleTimePlot(xyPlotGenerator.getAnglePlotImage(1000, 420));
	    		
	    		reportRecord.setRecordingComment(record.getComment());
	    		containJapaneseChars = containJapaneseChars || StringUtils.isAnyStringCJK(record.getComment());
	    		subRecords.add(reportRecord);
	        }
	        
	        // Guarantees the report has at least one sub-record, carrying the "No recordings
	        // defined" text.
	        if (subRecords.size() == 0)         
	        	subRecords.add(new JTReportRecording(restorationEmptyIndicator));
       
	        // Null header strings become empty; description and snapshot are put in as they are,
	        // possibly null.
	        paramsMain.put("referringClinic", referringClinic != null ? referringClinic : "");
	    	paramsMain.put("contactEmail", contactEmail != null ? contactEmail : "");
	    	paramsMain.put("contactName", contactName != null ? contactName : "");
	    	// The timestamp is the Date's default toString text at generation time.
	    	Date date = new Date(Calendar.getInstance().getTimeInMillis());
		    paramsMain.put("timestamp", ""+date);
	    	paramsMain.put("patientName", m_patName != null ? m_patName : "");
	    	paramsMain.put("patientId", m_patId != null ? m_patId : "");
	    	paramsMain.put("patientAge", m_patAge != null ? m_patAge : "");
	    	paramsMain.put("patientGender", m_patGender != null ? m_patGender : ""); 
	        paramsMain.put("snapShot", m_snapShot); 
	    	paramsMain.put("description", description); 

	        pdfFile = generatePDF(paramsMain, subRecords, "JTReportRecording", null, containJapaneseChars);
	    } catch (Exception e) 
	    {
	        // Failures are only logged; the caller sees a null file.
	        RxLogWriter.LOG.debug("Order pdf generation may have failed: " + e.getMessage());
	        RxLogWriter.LOG.catching(e);
	    }

	    return pdfFile;
	}

	public void setJtSnapShot(BufferedImage snapShot)
	{
		m_snapShot = snapShot;
	}

	public void setUserCoordinateSystem(Matrix4d userCoordinateSystem)
	{
		m_UserCoordinateSystem = userCoordinateSystem; 		
	}

	public void setUseCalibration(boolean useCalibration)
	{
		m_UseCalibration = useCalibration; 
	}
	

}
