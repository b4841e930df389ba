/*
 * Holds one recording: an ID, a time-ordered list of Pose objects with upper and lower matrices,
 * optional time points of interest, a calibration matrix, a comment and a workflow name. Simple
 * XML annotations map these fields to XML attributes and elements. The point-coordinate table and
 * the dirty flag carry no annotation. Setters and add or delete methods set the dirty flag, and
 * setClean clears it. Methods that read or add poses lock on the pose list.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name="Record")
public class Record implements Serializable{
	
	private static final long serialVersionUID = 1L;
	@Attribute(name="ID")
	private int m_Id;
	@ElementList(type=Pose.class, entry="Pose", inline=true, required=false)
	private ArrayList<Pose> m_PoseList = new ArrayList<>(); // List of Pose classes in memory
	@ElementList(type=TimePOI.class, entry="TimePOI", inline=true, required=false)
	private ArrayList<TimePOI> m_TimePOIs = new ArrayList<>();
	private Hashtable<CAnnotation, ArrayList<Point3d>> m_POICoordinatesToExport;
	@Element(name="CalibrationMatrix",required=false)
	private Matrix4d m_CalibrationMatrix;
	@Attribute(name="Comment")
	private String m_Comment;
	@Attribute(name="Workflow", required=false)
	private String m_Workflow = null;
	/**
	 * Raised by each mutator; only setClean lowers it, and getters and setPOICoordinatesToExport's
	 * caller-held table are not tracked beyond the setter call.
	 */
	private boolean m_IsDirty = false;
	  
	public Record(int id, Matrix4d calibrationMatrix) {
		m_Id = id;
		m_CalibrationMatrix = calibrationMatrix;
		m_PoseList = new ArrayList<Pose>();
		// The Comment attribute is not marked optional, so it starts as an empty string rather
		// than null.
		m_Comment = "";
	}
	
	/**
	 * Leaves the ID at 0, the comment and calibration matrix null, and both lists empty.
	 */
	public Record(){
	}
	
	public void setId(int id){
		m_Id = id;
		m_IsDirty = true;
	}
	
	public int getId() {
		return m_Id;
	}
	
	public void setWorkflow(String nameOfWorkflow){
		m_Workflow = nameOfWorkflow;
		m_IsDirty = true;
	}
	
	public void setComment(String comment){
		m_Comment = comment;
		m_IsDirty = true;
	}
	
	public String getComment(){
		return m_Comment;
	}
	
	public void setPOICoordinatesToExport(Hashtable<CAnnotation, ArrayList<Point3d>> coordsByAnnotation){
		m_POICoordinatesToExport = coordsByAnnotation;
		m_IsDirty = true;
	}
	
	public Hashtable<CAnnotation, ArrayList<Point3d>> getPOICoordinatesToExport(){
		return m_POICoordinatesToExport;
	}
	
	public boolean isStub(){
		
		// A record without poses is treated as a placeholder, such as those built by
		// RecordSetTemplate.
		if ( m_PoseList == null || m_PoseList.isEmpty() )
			return true;
		else 
			return false;
	}
	
	public void addPose(Matrix4d upperMat, Matrix4d lowerMat, double time) {
		synchronized(m_PoseList) {
			m_PoseList.add(new Pose(upperMat, lowerMat, time));
		}
		m_IsDirty = true;
	}
	
	public void setPoseList(ArrayList<Pose> poselist){
		m_PoseList = poselist;
		m_IsDirty = true;
	}
	
	public ArrayList<Pose> getPoseList(){
		return m_PoseList;
	}
	
	/** 
	 * Gets the first pose later than the given time, or null if there is none
	 */
	public Pose getPose(double elapsedTimeInSec) {	
		synchronized(m_PoseList) {
			for(Pose p : m_PoseList) {
				// The comparison is strict, so a pose exactly at the given time is skipped.
				if(p.m_time>elapsedTimeInSec){
					return p;
				}
			}
			return null;
		}
	}
	
	/**
	 * Adds the poses whose time lies in (first, last] to the given list.
	 * Returns false if a pose later than the interval was reached,
	 * true if the pose list ended first.
	 */
	public boolean getPoses(ArrayList<Pose> poses, double timeOfFirstPoseInSeconds, double timeOfLastPoseInSeconds) {
		
		synchronized(m_PoseList) {
			for(Pose p : m_PoseList) {
				if(p.m_time>timeOfFirstPoseInSeconds && p.m_time <= timeOfLastPoseInSeconds){
					poses.add(p);
				}
				// Returning at the first pose past the interval relies on the list being in time
				// order; later poses are not examined.
				if(p.m_time>timeOfLastPoseInSeconds) {
					return false;
				}
			}
		}
		return true;
	}
	
	public ArrayList<Pose> getPosesWithCalibration(boolean useCalibration) {
		ArrayList<Pose> poses = new ArrayList<>();
		if ( m_PoseList != null ){
			for ( Pose pose : m_PoseList ) {
				// The matrices are copied, so applying calibration never changes the stored poses.
				Pose tmpPose = new Pose(new Matrix4d(pose.m_UpperMat), new Matrix4d(pose.m_LowerMat), pose.m_time);
				if(useCalibration && m_CalibrationMatrix != null){
					// The calibration matrix is multiplied on the right, and only into the lower
					// matrix.
					tmpPose.m_LowerMat.mul(this.m_CalibrationMatrix);
				}
				poses.add(tmpPose);
			}
		}
		return poses;
	}
	
	public ArrayList<Pose> getPosesWithInterpolatedPoses(double targetFrameRate) {
		double targetTimeGapBetweenFrames;
		Pose prevPose, nextPose, interpolatedPose;
		double numberOfInterpolationPoints;
		ArrayList<Pose> tmpPoses = new ArrayList<>();
		
		if(m_PoseList != null && !m_PoseList.isEmpty()){
			targetTimeGapBetweenFrames = 1./targetFrameRate; 
			prevPose = m_PoseList.get(0);
			nextPose = null;
			tmpPoses.add(prevPose);
			for (int i=1; i< m_PoseList.size(); i++) {
				nextPose = m_PoseList.get(i);
				// Number of sub-intervals in the gap; for times 0 and 0.1 at 25 frames per second,
				// ceil(0.1/0.04) = 3, giving two new poses at about 0.033 and 0.067.
				numberOfInterpolationPoints = Math.ceil((nextPose.m_time-prevPose.m_time)/targetTimeGapBetweenFrames);				
				for(int j=1;j<numberOfInterpolationPoints;j++){
					interpolatedPose = new Pose();
					interpolatedPose.m_time = prevPose.m_time + j/numberOfInterpolationPoints*(nextPose.m_time-prevPose.m_time);
					interpolatedPose.m_LowerMat = new Matrix4d();
					// Each matrix is blended element by element, prev + (next - prev) * t, with t
					// = j/numberOfInterpolationPoints.
					interpolatedPose.m_LowerMat.sub(nextPose.m_LowerMat, prevPose.m_LowerMat);
					interpolatedPose.m_LowerMat.mul(j/numberOfInterpolationPoints);
					interpolatedPose.m_LowerMat.add(prevPose.m_LowerMat);
					interpolatedPose.m_UpperMat = new Matrix4d();
					interpolatedPose.m_UpperMat.sub(nextPose.m_UpperMat, prevPose.m_UpperMat);
					interpolatedPose.m_UpperMat.mul(j/numberOfInterpolationPoints);
					interpolatedPose.m_UpperMat.add(prevPose.m_UpperMat);
					tmpPoses.add(interpolatedPose);
				}
				// Original poses go into the result as the same objects, not copies.
				tmpPoses.add(nextPose);
				prevPose = nextPose;
			}
		}
		return tmpPoses;
	}

	public double totalLength() {		
		synchronized(m_PoseList) {
			double l = 0.0;
			if ( m_PoseList.size() > 0)
				l = m_PoseList.get(m_PoseList.size()-1).getTime();
			return l;
		}
	}

	public TimePOI createAndAddTimePOI(double timePoint) {
		
		if ( m_TimePOIs == null ) {
			m_TimePOIs = new ArrayList<TimePOI>();
		}
		
		for ( TimePOI tp : m_TimePOIs ) {
			// An exact time match makes this return null and leaves the list unchanged.
			if ( tp.getTime() == timePoint ) {
				return null;
			}
		}
		
		// Names are numbered from the list size, so after a deletion a new name can repeat an
		// existing one.
		TimePOI tpoi = new TimePOI("TimePOI " + (m_TimePOIs.size()+1) , timePoint);
		m_TimePOIs.add(tpoi);
		m_IsDirty = true;
		return tpoi;
	}
	
	public void deleteTimePOI(TimePOI timePOI){
		if ( timePOI != null && m_TimePOIs != null && m_TimePOIs.contains(timePOI) ) {
			if ( m_TimePOIs.size() == 1 ) {
				// Removing the last point resets the list to null, so the XML output has no
				// TimePOI entries; getTimePOIs still returns an empty list.
				m_TimePOIs = null;
			}
			else {
				m_TimePOIs.remove(timePOI);
			}
			m_IsDirty = true;
		}
	}
	
	public ArrayList<TimePOI> getTimePOIs(){
		// Returns a new list, so callers cannot add or remove points through it.
		ArrayList<TimePOI> pois = new ArrayList<TimePOI>();
		if ( m_TimePOIs != null )
			pois.addAll(m_TimePOIs);
		return pois;
	}

	public Matrix4d getCalibrationMatrix() {
		return m_CalibrationMatrix;
	}
	
	public void setCalibrationMatrix(Matrix4d calibrationMatrix){
		m_CalibrationMatrix = calibrationMatrix;
		m_IsDirty = true;
	}
	
	public void setClean() {
		m_IsDirty = false;
	}
	
	public boolean isDirty(){
		return m_IsDirty;
	}
}
