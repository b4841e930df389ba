/*
 * Records over time the angle at the first of three annotation vertices, in degrees, as a
 * JFreeChart XYSeries. computeAngle writes the value to the inherited m_Meas. delayedAdd queues it
 * with its timestamp in a synchronized list, and completeDelayedAdd moves the queue into the
 * series in one batch. Only the angle series exists; every other series getter returns null.
 */
package torrotor.jawtracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jfree.data.xy.XYSeries;

import sellemex.types.CAnnotation;
import sellemex.types.Pose;

public class SeriesAngle extends MeasurementSeries
{

    private class AngleTimePair
    {
        public double m_Angle;
        public double m_Time;

        public AngleTimePair(double angle, double time)
        {
            m_Angle = angle;
            m_Time = time;
        }

    }
    /**
     * Field initializers run after the superclass constructor, so m_CAnnotation is already set
     * when the series key is read here.
     */
    private XYSeries m_SeriesAngle = new XYSeries(m_CAnnotation.getText());
    private List<AngleTimePair> m_DelayedAddListAngle;

    public SeriesAngle(CAnnotation cannotation, int lowerGroupId)
    {
        super(cannotation, lowerGroupId);
        // Once the cap is reached, XYSeries drops its oldest items.
        m_SeriesAngle.setMaximumItemCount(m_MaxNumberOfSamples);
        m_DelayedAddListAngle = Collections.synchronizedList(new ArrayList<AngleTimePair>());
    }

    /**
     * userCoordinateSystem is ignored. m_Meas is read just after computeAngle sets it.
     */
    public void delayedAdd(Matrix4d pose, Matrix4d userCoordinateSystem, double time)
    {
        computeAngle(pose);
        m_DelayedAddListAngle.add(new AngleTimePair(m_Meas, time));
    }

    public void delayedAdd(ArrayList<Pose> poses, Matrix4d userCoordinateSystem)
    {
        for (Pose pose : poses)
        {
            computeAngle(pose.m_LowerMat);
            m_DelayedAddListAngle.add(new AngleTimePair(m_Meas, pose.m_time));
        }
    }

    public void completeDelayedAdd()
    {
        // Iterating a synchronizedList needs its lock held by hand. Clearing under the same lock
        // means no entry can be queued between the copy and the clear and then lost.
        synchronized (m_DelayedAddListAngle)
        {
            for (AngleTimePair t : m_DelayedAddListAngle)
            {
                m_SeriesAngle.add(t.m_Time, t.m_Angle);
            }
            m_DelayedAddListAngle.clear();
        }
    }

    @Override
    public void computeDistance(Matrix4d t)
    {
        //nothing distance is not computed
    }

    @Override
    public void computeAngle(Matrix4d t)
    {
        // Copies leave m_Vertices unchanged. Only vertices whose m_GroupLower flag is set are
        // moved by the pose; the others stay where they are.
        Point3d p1 = new Point3d(m_Vertices[0]);
        Point3d p2 = new Point3d(m_Vertices[1]);
        Point3d p3 = new Point3d(m_Vertices[2]);

        if (m_GroupLower[0])
        {
            t.transform(p1);
        }
        if (m_GroupLower[1])
        {
            t.transform(p2);
        }
        if (m_GroupLower[2])
        {
            t.transform(p3);
        }

        // The angle is taken at p1, between the rays to p2 and p3, and turned from radians in
        // [0,π] to degrees. With p1 at the origin, p2 at (1,0,0) and p3 at (0,1,0), the result is
        // 90.
        Vector3d v1 = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        Vector3d v2 = new Vector3d(p3.x - p1.x, p3.y - p1.y, p3.z - p1.z);

        double angle = v1.angle(v2);
        angle = (angle / Math.PI) * 180;
        m_Meas = angle;

    }

    @Override
    public XYSeries getSeriesX()
    {
        return null;
    }

    @Override
    public XYSeries getSeriesY()
    {
        return null;
    }

    @Override
    public XYSeries getSeriesZ()
    {
        return null;
    }

    @Override
    public XYSeries getSeriesAngle()
    {
        return m_SeriesAngle;
    }

    @Override
    public XYSeries getTimeSeriesX()
    {
        return null;
    }

    @Override
    public XYSeries getTimeSeriesY()
    {
        return null;
    }

    @Override
    public XYSeries getTimeSeriesZ()
    {
        return null;
    }

    @Override
    public XYSeries getSeriesDistance()
    {
        return null;
    }

    /**
     * Drops both plotted values and values still waiting in the queue.
     */
    public void clearSeries()
    {
        m_SeriesAngle.clear();
        m_DelayedAddListAngle.clear();
    }

    @Override
    public void updateSeriesKey()
    {
        // Keeps the series key in step with the annotation's current text.
        m_SeriesAngle.setKey(m_CAnnotation.getText());
    }
}
