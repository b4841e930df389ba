/*
 * Holds the vertex data and declares the abstract contract for a measurement series built from an
 * annotation. The constructor turns each annotation vertex into a point and a lower-group flag.
 * Subclasses supply XYSeries for per-axis values, time, distance and angle. They fill them through
 * computeDistance, computeAngle, delayedAdd and completeDelayedAdd, which take inverse matrices
 * and poses.
 */
package torrotor.jawtracking;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jfree.data.xy.XYSeries;

import sellemex.types.CAnnotation;
import sellemex.types.Pose;
import sellemex.typesg.AnnotationVertex;

public abstract class MeasurementSeries
{
	protected CAnnotation m_CAnnotation;
	/**
	 * Parallel arrays in the annotation's vertex order. Both stay null when the vertex list is
	 * null or empty.
	 */
	protected Point3d[] m_Vertices;
	protected boolean[] m_GroupLower;
	protected int m_MaxNumberOfSamples = 600;
	protected double m_Meas = 0;
	
	public MeasurementSeries(CAnnotation cannotation, int lowerGroupId)
	{
		m_CAnnotation = cannotation;
		
		LinkedList<AnnotationVertex> vertices = m_CAnnotation.getVertices();
		if (vertices != null && vertices.size() > 0)
		{			
			m_Vertices = new Point3d[vertices.size()];
			m_GroupLower = new boolean[vertices.size()];	
			if (vertices != null)
			{
				for (int i = 0; i < vertices.size(); i++)
				{
					AnnotationVertex vertex = vertices.get(i);
					// Each coordinate is divided by 1000 before it is stored.
					m_Vertices[i] = new Point3d((double) vertex.getX() / 1000, (double) vertex.getY() / 1000, (double) vertex.getZ() / 1000);
					// A vertex is flagged as lower only when its surface overlay ID equals
					// lowerGroupId exactly.
					m_GroupLower[i] = (vertex.getSurfaceOverlayID() == lowerGroupId);
				}
			}
		}
	}	
	
	public abstract void updateSeriesKey();
	
	public abstract void clearSeries();

	public abstract XYSeries getSeriesX();
	public abstract XYSeries getSeriesY();
	public abstract XYSeries getSeriesZ();
	
	public abstract XYSeries getTimeSeriesX();
	public abstract XYSeries getTimeSeriesY();
	public abstract XYSeries getTimeSeriesZ();

	public abstract XYSeries getSeriesDistance();
	public abstract XYSeries getSeriesAngle();
	
	public abstract void computeDistance(Matrix4d invScrewCorrectionMatrix);
	
	public abstract void computeAngle(Matrix4d invScrewCorrectionMatrix);
	
	public abstract void delayedAdd(Matrix4d invTransformation, Matrix4d invScrewCorrectionMatrix, double time);
	
	public abstract void delayedAdd(ArrayList<Pose> measurementPerVolume, Matrix4d invScrewInitialMatrixAbsolute);
	
	public abstract void completeDelayedAdd();

	
}
