/*
 * Holds the per-recording data for one report page: the source record, up to eight plot images,
 * three HTML statistics blocks and a comment. Either it wraps a record or it carries only the
 * empty-report text. Statistics rows are appended one by one and the getters wrap the accumulated
 * text in html tags.
 */
package torrotor.jawtracking;

import java.awt.Image;

import sellemex.types.Record;

public class JTReportRecording 
{
	Record recording;

	Image xyPlot = null; 
    Image yzPlot = null;
    Image zxPlot = null;
    Image xtPlot = null;
    Image ytPlot = null;
    Image ztPlot = null;
    Image lengthTimePlot = null;
    Image angleTimePlot = null; 
       
    String pointStatsHtml;
    String distanceStatsHtml;
    String angularStatsHtml;
    String recordingComment;

    /**
     * Set only by the String constructor; then the record and all images stay null.
     */
    String recortEmptyIndicator;
	
	public JTReportRecording(String recortEmptyIndicator)
	{
		this.recortEmptyIndicator = recortEmptyIndicator;
	}
	
	public JTReportRecording(Record recording)
	{
		this.recording = recording;
	}

	public Image getXyPlot() {
		return xyPlot;
	}

	public void setXyPlot(Image xyPlot) {
		this.xyPlot = xyPlot;
	}

	public Image getYzPlot() {
		return yzPlot;
	}

	public void setYzPlot(Image yzPlot) {
		this.yzPlot = yzPlot;
	}

	public Image getZxPlot() {
		return zxPlot;
	}

	public void setZxPlot(Image zxPlot) {
		this.zxPlot = zxPlot;
	}

	public Image getXtPlot() {
		return xtPlot;
	}

	public void setXtPlot(Image xtPlot) {
		this.xtPlot = xtPlot;
	}

	public Image getYtPlot() {
		return ytPlot;
	}

	public void setYtPlot(Image ytPlot) {
		this.ytPlot = ytPlot;
	}

	public Image getZtPlot() {
		return ztPlot;
	}

	public void setZtPlot(Image ztPlot) {
		this.ztPlot = ztPlot;
	}

	public Image getLengthTimePlot() {
		return lengthTimePlot; 
	}

	public void setLengthTimePlot(Image lengthTimePlot) {
		this.lengthTimePlot = lengthTimePlot;
	}

	public Image getAngleTimePlot() {
		return angleTimePlot;
	}

	public void setAngleTimePlot(Image angleTimePlot) {
		this.angleTimePlot = angleTimePlot;
	}

	/**
	 * Returns null when no row was ever added, otherwise the rows wrapped in html tags.
	 */
	public String getPointStatsHtml() {
        if (pointStatsHtml != null)
        	return "<html>" + pointStatsHtml + "</html>";
		return pointStatsHtml;
	}

	public void setPointStatsHtml(String pointStatsHtml) {
		this.pointStatsHtml = pointStatsHtml;
	}

	public String getDistanceStatsHtml() {
        if (distanceStatsHtml != null)
        	return "<html>" + distanceStatsHtml + "</html>";
		return distanceStatsHtml;
	}

	public void setDistanceStatsHtml(String distanceStatsHtml) {
		this.distanceStatsHtml = distanceStatsHtml;
	}

	public String getAngularStatsHtml() {
        if (angularStatsHtml != null)
        	return "<html>" + angularStatsHtml + "</html>";
		return angularStatsHtml;
	}

	public void setAngularStatsHtml(String angularStatsHtml) {
		this.angularStatsHtml = angularStatsHtml;
	}

	/**
	 * Each row ends with a line break: adding "a" then "b" stores "a<br/>b<br/>", and
	 * getPointStatsHtml returns "<html>a<br/>b<br/></html>".
	 */
	public void addPointStatistic(String pointsStatRow) 
	{
		if (pointStatsHtml == null)
			pointStatsHtml = "";
		
		pointStatsHtml += (pointsStatRow + "<br/>"); 
	}

	/**
	 * Starts from an empty string on the first row, so a null block means no rows were added.
	 */
	public void addDistanceStatistic(String distanceStatRow) 
	{
		if (distanceStatsHtml == null)
			distanceStatsHtml = "";
		
		distanceStatsHtml += (distanceStatRow + "<br/>"); 
	}

	/**
	 * Same accumulation as the point and distance rows, in a separate block.
	 */
	public void addAngularStatistic(String angleStatRow) 
	{
		if (angularStatsHtml == null)
			angularStatsHtml = "";
		
		angularStatsHtml += (angleStatRow + "<br/>"); 
	}

	public String getRecordingComment() 
	{
		return recordingComment;
	}

	public void setRecordingComment(String recordingComment) 
	{
		this.recordingComment = recordingComment;
	}    
}
