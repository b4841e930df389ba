package torrotor.surfacescan;

import java.util.concurrent.CountDownLatch;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;

/**
 * this class is used to calculate the total area of a triangle mesh
 *
 */
public class TriangleAreaCalculator {
    /// original input triangle vertices
    protected Point3d[] m_Vertices = null;
    /// original input triangle vertices
    protected Point3f[] m_VerticesF = null;
    /// original input triangle indices
    protected int[] m_Indices;
    /// the result, if needed
    protected double m_ResultArea = 0.0;

    /**
     * initialize calculation, check if a local copy should be stored or not
     * @param vertices array with triangle vertices (Point3d)
     * @param indices array with triangle indices
     * @param copyData should the incoming arrays be copied or not
     */
    public TriangleAreaCalculator(Point3d[] vertices, int[] indices, boolean copyData) {
        // Without a copy the calculator reads the caller's arrays while the threads run, so the
        // caller must not change them until calculateArea returns.
        if (copyData) {
            m_Vertices = new Point3d[vertices.length];
            m_Indices = new int[indices.length];
            for (int i=0; i<vertices.length; i++) {
                m_Vertices[i] = new Point3d(vertices[i]);
            }
            System.arraycopy(indices, 0, m_Indices, 0, indices.length);
        } else {
            m_Vertices = vertices;
            m_Indices = indices;
        }
    }

    /**
     * initialize calculation, check if a local copy should be stored or not
     * @param vertices array with triangle vertices (Point3f)
     * @param indices array with triangle indices
     * @param copyData should the incoming arrays be copied or not
     */
    public TriangleAreaCalculator(Point3f[] vertices, int[] indices, boolean copyData) {
        if (copyData) {
            m_VerticesF = new Point3f[vertices.length];
            m_Indices = new int[indices.length];
            for (int i=0; i<vertices.length; i++) {
                m_VerticesF[i] = new Point3f(vertices[i]);
            }
            System.arraycopy(indices, 0, m_Indices, 0, indices.length);
        } else {
            m_VerticesF = vertices;
            m_Indices = indices;
        }
    }

    /**
     * get the calculated area
     * @return the current area in sane units, depending on input units
     */
    public double calculateArea() {
        m_ResultArea = 0.0;
        // The triangles are split over one thread per available processor.
        int cpuCount = Runtime.getRuntime().availableProcessors();
        int triangleCount = m_Indices.length / 3;
        // With fewer triangles than processors, a single worker handles all of them; an empty
        // index array yields area 0.
        if (triangleCount < cpuCount) {
            CountDownLatch singleLatch = new CountDownLatch(1);
            new AreaWorker(singleLatch, 0, m_Indices.length/3);
            try {
                singleLatch.await();
            } catch (InterruptedException e) {
                RxLogWriter.LOG.catching(e);
            }
        } else {
			CountDownLatch cdl = new CountDownLatch(cpuCount);

			// Example: 10 triangles on 4 processors give batches of 2, covering the ranges 0-2,
			// 2-4, 4-6 and 6-10.
			int batchSize = triangleCount / cpuCount;
			for (int i=0; i<cpuCount; i++) {
                                if(i == cpuCount -1){
                                    // The last worker runs to the true end, so the remainder of
                                    // the integer division is not dropped.
                                    new AreaWorker(cdl, i*batchSize, m_Indices.length/3);
                                }else {
                                    new AreaWorker(cdl, i*batchSize, (i+1)*batchSize);
                                }
			}
			try {
				cdl.await();
			} catch (InterruptedException e) {
                RxLogWriter.LOG.catching(e);
			}
        }
        return m_ResultArea;
    }

    /**
     * this is the thread doing all the work
     */
    public class AreaWorker implements Runnable {
        private final CountDownLatch stopLatch;
        int startIndex = 0;
        int endIndex = m_Indices.length/3;

        public AreaWorker (CountDownLatch cdl, int startIndex, int endIndex) {
            stopLatch = cdl;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            // The thread starts inside the constructor, so the fields above must be assigned
            // before this line.
            Thread t = new Thread(this);
            t.start();
        }

        @Override
        public void run () {
            Vector3d v1 = new Vector3d();
            Vector3d v2 = new Vector3d();
            Vector3d vc = new Vector3d();
            double area = 0.0;

            try {
                for (int i=startIndex; i<endIndex;i++) {
                    // Only one constructor fills m_VerticesF, so null here selects the Point3d
                    // data.
                    if (m_VerticesF == null) {
                        v1.set (m_Vertices[m_Indices[i*3+1]].x-m_Vertices[m_Indices[i*3]].x,
                                m_Vertices[m_Indices[i*3+1]].y-m_Vertices[m_Indices[i*3]].y,
                                m_Vertices[m_Indices[i*3+1]].z-m_Vertices[m_Indices[i*3]].z);
                        v2.set (m_Vertices[m_Indices[i*3+2]].x-m_Vertices[m_Indices[i*3]].x,
                                m_Vertices[m_Indices[i*3+2]].y-m_Vertices[m_Indices[i*3]].y,
                                m_Vertices[m_Indices[i*3+2]].z-m_Vertices[m_Indices[i*3]].z);
                    } else {
                        v1.set (m_VerticesF[m_Indices[i*3+1]].x-m_VerticesF[m_Indices[i*3]].x,
                                m_VerticesF[m_Indices[i*3+1]].y-m_VerticesF[m_Indices[i*3]].y,
                                m_VerticesF[m_Indices[i*3+1]].z-m_VerticesF[m_Indices[i*3]].z);
                        v2.set (m_VerticesF[m_Indices[i*3+2]].x-m_VerticesF[m_Indices[i*3]].x,
                                m_VerticesF[m_Indices[i*3+2]].y-m_VerticesF[m_Indices[i*3]].y,
                                m_VerticesF[m_Indices[i*3+2]].z-m_VerticesF[m_Indices[i*3]].z);
                    }
                    // Half the length of the cross product of two edges is the triangle area;
                    // (0,0,0),(2,0,0),(0,2,0) gives cross (0,0,4) and area 2.
                    vc.cross(v1, v2);
                    area += 0.5 * vc.length();
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }

			// Workers add their partial sums under the calculator's lock, so concurrent additions
			// are not lost.
			synchronized (TriangleAreaCalculator.this) {
				m_ResultArea += area;
			}
			// This runs even after a caught exception, so await never waits on a worker that
			// failed.
			if (stopLatch != null) {
				stopLatch.countDown();
			}
        }
    }
}
