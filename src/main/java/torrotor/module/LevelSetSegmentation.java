package torrotor.module;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

/**
 * Level set segmentation of a 3D image. The implicit function (phi) is evolved
 * only in an area around a moving center point, and the evolution is split
 * over multiple threads.
 */
public class LevelSetSegmentation implements Runnable
{
  final int MAX_ITERS_TO_RUN_WITHOUT_INTERACTION = 300;
  LevelSetSegmentationData m_levelSetData;
  int m_numberOfThreads;
  private Vector3f m_centerPos;
  Thread m_backgroundSegmentationThread;
  private boolean m_isRunning;
  private double m_affectedRadiusInMM;
  private Object m_phiEditLock;
  private LevelSetScreenRepaintCallback m_screenRepaintCallback;
  private boolean m_runFinished;
  private double m_viscosity;
  private int m_iterationsLeftBeforeForcedAbort;

  /**
   * A single level set evolution worker. Updates phi for one block of voxels,
   * using the average image intensity inside the current curve of each slice
   * as information about the segmented tissue.
   */
  private class PhiEvolutionThread implements Callable<Boolean>
  {
    int m_xStart, m_xEnd;
    int m_yStart, m_yEnd;
    int m_zStart, m_zEnd;
    LevelSetSegmentationData m_levelSetData;
    Vector3f m_center;
    double m_scaler;
    private double m_beta;

    PhiEvolutionThread(LevelSetSegmentationData levelSetData, Vector3f center, int xStart, int xEnd, int yStart, int yEnd, int zStart, int zEnd)
    {
      m_levelSetData = levelSetData;
      m_center = center;
      m_xStart = xStart;
      m_xEnd = xEnd;
      m_yStart = yStart;
      m_yEnd = yEnd;
      m_zStart = zStart;
      m_zEnd = zEnd;
      m_scaler = 0.0;
      m_beta = 0.7;
    }

    public PhiEvolutionThread(LevelSetSegmentationData levelSetData, double viscosity)
    {
      m_levelSetData = levelSetData;
      m_center = new Vector3f(0, 0, 0);
      m_xStart = 0;
      m_xEnd = 0;
      m_yStart = 0;
      m_yEnd = 0;
      m_zStart = 0;
      m_zEnd = 0;
      m_scaler = 0.0;
      m_beta = viscosity;
    }

    LevelSetSegmentationData getLevelSetSegmentationData()
    {
      return m_levelSetData;
    }

    private double squared(double d)
    {
      return d * d;
    }

    public void run()
    {
      double alpha = Math.PI/40.0;
      double beta = m_beta;
      double gamma = 0.6;
      double xi = 0.25;
      double deltaT = 0.1;
      int xs = m_levelSetData.m_xs; // short for speedup

      // copy the whole area first, so that voxels which are not evolved keep
      // their values in the output buffer
      for (int z = m_zStart; z < m_zEnd; z++)
      {
        for (int y = m_yStart; y < m_yEnd; y++)
        {
          for (int x = m_xStart; x < m_xEnd; x++)
          {
            m_levelSetData.m_temp[z][xs * y + x] = m_levelSetData.m_phi[z][xs * y + x];
          }
        }
      }

      ArrayList<Integer> nhList = new ArrayList<Integer>();
      for (int j = -3; j <= 3; j++)
        for (int i = -3; i <= 3; i++)
          nhList.add(xs * j + i);
      Integer[] neighbourhood = nhList.toArray(new Integer[nhList.size()]);

      float[][] phi = m_levelSetData.m_phi;
      float[][] temp = m_levelSetData.m_temp;
      // All slices of the slab are evolved; the area clamping in redistributeWork keeps the z-1
      // and z+1 reads inside the arrays.
      for (int z = m_zStart; z < m_zEnd; z++)
      {
        // an approximation of the external image's intensity, inside the curve
        float avgInsidePhi = 0;
        float sum = 0;
        for (int y = m_yStart + 1; y < m_yEnd - 1; y++)
        {
          for (int x = m_xStart + 1; x < m_xEnd - 1; x++)
          {
            int ix = m_levelSetData.m_xs * y + x;
            float w = phi[z][ix];
            if (w < 0)
            {
              w *= -1;
              sum += w;
              avgInsidePhi += w * m_levelSetData.m_image[z][ix];
            }
          }
        }
        // The weights are |phi| of inside voxels. A slice with no inside voxel falls back to 1600.
        if (sum > 0)
          avgInsidePhi /= sum;
        else
          avgInsidePhi = 1600.0f;

        float onePerAvgInsideHU = 1.0f / avgInsidePhi;
        for (int y = m_yStart; y < m_yEnd; y++)
        {
          for (int x = m_xStart; x < m_xEnd; x++)
          {
            int ix = m_levelSetData.m_xs * y + x;
            Vector3f foo = new Vector3f(x, y, z);
            foo.sub(m_center);
            // Squared distance in voxels, the same unit used for the scaler in redistributeWork.
            double distanceToCenter = foo.lengthSquared();
            // time step gets smaller with the distance from the center
            double spatiallyModifiedDeltaT = deltaT / (1 + m_scaler * distanceToCenter);
            double phi_c = phi[z][ix];
            // Values above 1 are frozen. Evolution clamps its output to [-1, 1], so only values
            // written from outside, such as the eraser's 1.001, stay frozen.
            if (phi_c > 1.0)
            {
              // outside areas are left as is
              temp[z][ix] = (float) phi_c;
            }
            else
            {
              double s = m_levelSetData.getSpeedTrad(x, y, z, avgInsidePhi);
              // partial derivatives
              double phi_dx_f = phi[z][ix+1]-phi_c;
              double phi_dx_b = phi_c-phi[z][ix-1];
              double phi_dy_f = phi[z][ix+xs]-phi_c;
              double phi_dy_b = phi_c-phi[z][ix-xs];
              double phi_dz_f = phi[z+1][ix]-phi_c;
              double phi_dz_b = phi_c-phi[z-1][ix];
              double phi_dx_c = (phi[z][ix+1]-phi[z][ix-1]);
              double phi_dy_c = (phi[z][ix+xs]-phi[z][ix-xs]);
              double phi_dz_c = (phi[z+1][ix]-phi[z-1][ix]);
              double phi_dx_dx = phi[z][ix+1]+phi[z][ix-1]-2*phi_c;
              double phi_dy_dy = phi[z][ix+xs]+phi[z][ix-xs]-2*phi_c;
              double phi_dz_dz = phi[z+1][ix]+phi[z-1][ix]-2*phi_c;
              double phi_dx_dy = 0.25 * (phi[z][ix-1-xs] - phi[z][ix-1+xs]
                  - phi[z][ix+1-xs] + phi[z][ix+1+xs]);
              double phi_dx_dz = 0.25 * (phi[z - 1][ix - 1] - phi[z + 1][ix - 1]
                  - phi[z - 1][ix + 1] + phi[z + 1][ix + 1]);
              double phi_dy_dx = phi_dx_dy;
              double phi_dy_dz = 0.25 * (phi[z - 1][ix - xs] - phi[z + 1][ix - xs]
                  - phi[z - 1][ix + xs] + phi[z + 1][ix + xs]);
              double phi_dz_dx = phi_dx_dz;
              double phi_dz_dy = phi_dy_dz;

              double phiGradMagSquared = phi_dx_c*phi_dx_c+phi_dy_c*phi_dy_c+phi_dz_c*phi_dz_c;

              // Upwind gradient magnitude: it takes only backward differences that are positive
              // and forward differences that are negative, so the front moves in the direction the
              // speed pushes it.
              double propagationGrad = squared(Math.max(phi_dx_b, 0)) + squared(Math.min(phi_dx_f, 0));
              propagationGrad += squared(Math.max(phi_dy_b, 0)) + squared(Math.min(phi_dy_f, 0));
              propagationGrad += squared(Math.max(phi_dz_b, 0)) + squared(Math.min(phi_dz_f, 0));
              double propagationTerm = beta * Math.sqrt(propagationGrad) * s;

              double curvatureTerm = 0;
              // A near-flat phi would make the division below blow up. Below this threshold the
              // curvature term stays 0.
              if (phiGradMagSquared>0.000001)
              {
                curvatureTerm -= phi_dx_c*phi_dy_c*phi_dx_dy;
                curvatureTerm += phi_dy_dy*phi_dx_c*phi_dx_c;
                curvatureTerm -= phi_dx_c*phi_dz_c*phi_dx_dz;
                curvatureTerm += phi_dz_dz*phi_dx_c*phi_dx_c;
                curvatureTerm -= phi_dy_c*phi_dx_c*phi_dy_dx;
                curvatureTerm += phi_dx_dx*phi_dy_c*phi_dy_c;
                curvatureTerm -= phi_dy_c*phi_dz_c*phi_dy_dz;
                curvatureTerm += phi_dz_dz*phi_dy_c*phi_dy_c;
                curvatureTerm -= phi_dz_c*phi_dx_c*phi_dz_dx;
                curvatureTerm += phi_dx_dx*phi_dz_c*phi_dz_c;
                curvatureTerm -= phi_dz_c*phi_dy_c*phi_dz_dy;
                curvatureTerm += phi_dy_dy*phi_dz_c*phi_dz_c;
                curvatureTerm /= phiGradMagSquared;
                curvatureTerm *= gamma;
              }

              // Subtracted below, so this adds s * xi times the Laplacian, a diffusion scaled by
              // the local speed.
              double laplacianTerm = -s*xi*(phi_dx_dx + phi_dy_dy + phi_dz_dz);
              temp[z][ix] = phi[z][ix] +  (float)(spatiallyModifiedDeltaT * (curvatureTerm-propagationTerm-laplacianTerm));
              // Keeps phi in [-1, 1], which leaves values above 1 reserved for erased voxels.
              if (temp[z][ix] > 1)
                temp[z][ix] = 1;
              if (temp[z][ix] < -1)
                temp[z][ix] = -1;
            }
          }
        }
      }
    }

    @Override
    public Boolean call()
        throws Exception
    {
      run();
      return true;
    }

    public void setCenterPointAndCalculationArea(Vector3f centerPos, int xStart, int xEnd, int yStart, int yEnd, int zStart, int zEnd, double scaler)
    {
      m_center = centerPos;
      m_xStart = xStart;
      m_xEnd = xEnd;
      m_yStart = yStart;
      m_yEnd = yEnd;
      m_zStart = zStart;
      m_zEnd = zEnd;
      m_scaler = scaler;
    }

    public void setBeta(double beta)
    {
      m_beta = beta;
    }
  }

  /**
   * Creates a new segmentation object. Creates internal data structures.
   * 
   * @param image
   *          , input image of original tissue (values in HU) in Z,Y,X format,
   *          assumes the image as being in isotropic in XYZ
   * @param xs
   *          , X size of the input image
   * @param ys
   *          , Y size of the input image
   * @param zs
   *          , Z size of the input image
   * @param xres
   *          , x resolution of the image in millimeters
   * @param yres
   *          , y resolution of the image in millimeters
   * @param zres
   *          , z resolution of the image in millimeters
   */
  public LevelSetSegmentation(short[][] image, int xs, int ys, int zs, double xres, double yres, double zres)
  {
    m_levelSetData = new LevelSetSegmentationData(image, xs, ys, zs, xres, yres, zres);
    // Uses one core fewer than available, with at least 1 and at most 3 threads. For example, 8
    // cores give 3 threads and 2 cores give 1.
    m_numberOfThreads = Math.min(3, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    RxLogWriter.LOG.debug("Tooth segmentation will use " + m_numberOfThreads + " threads");
    m_backgroundSegmentationThread = null;
    m_phiEditLock = new Object();
    // True here so that the first startSegmentation is allowed.
    m_runFinished = true;
    m_isRunning = false;
    m_viscosity = 0.75;
    m_iterationsLeftBeforeForcedAbort = 0;
  }

  /**
   * Sets new coordinates for multiple threads doing level set evolution.
   * 
   * @param workers
   *          , workers that get one slab of slices each
   */
  private void redistributeWork(List<PhiEvolutionThread> workers)
  {
    // update area around the center, with a margin
    float affectedRadiusInVoxels = (float) Math.max(6, m_affectedRadiusInMM / m_levelSetData.m_xres);
    // Starts are clamped to at least 1 and ends to at most size - 1. This keeps the +-1, +-xs and
    // z+-1 neighbour reads in the workers inside the arrays.
    int xStart = Math.max(1, (int) (m_centerPos.x - affectedRadiusInVoxels) - 10);
    int yStart = Math.max(1, (int) (m_centerPos.y - affectedRadiusInVoxels) - 10);
    int zStart = Math.max(1, (int) (m_centerPos.z - affectedRadiusInVoxels) - 10);
    int xEnd = Math.min(m_levelSetData.m_xs - 1, (int) (m_centerPos.x + affectedRadiusInVoxels + 11));
    int yEnd = Math.min(m_levelSetData.m_ys - 1, (int) (m_centerPos.y + affectedRadiusInVoxels + 11));
    int zEnd = Math.min(m_levelSetData.m_zs - 1, (int) (m_centerPos.z + affectedRadiusInVoxels + 11));

    // Slabs split the box along z and each one starts where the previous one ended. For example,
    // with zStart 10, zEnd 40 and 3 threads the stride is 10, giving [10,20), [20,30) and [30,39).
    // The last slab always ends at zEnd - 1.
    int zStride = Math.max(1, (zEnd - zStart) / m_numberOfThreads);
    int zThreadStart = zStart;
    Vector3f foo = new Vector3f(m_centerPos);
    foo.sub(new Vector3f(xStart, yStart, zStart));
    double maxDistanceToCenter = foo.lengthSquared();
    // deltaT falls from 0.1 at the center to 0.04 at the corner of the area
    double minDeltaT = 0.04;
    double deltaT = 0.1;
    // Chosen so the step is 0.1 at the center and 0.04 at the box corner: at the corner deltaT /
    // (1 + scaler * maxDistanceToCenter) = 0.1 / (1 + 0.06 / 0.04) = 0.1 / 2.5 = 0.04.
    // maxDistanceToCenter is a squared distance, matching the squared distance used by the
    // workers.
    double scaler = (deltaT - minDeltaT) / (minDeltaT * maxDistanceToCenter);
    for (int i = 0; i < m_numberOfThreads; i++)
    {
      int zThreadEnd = Math.min(m_levelSetData.m_zs - 1, zThreadStart + zStride);
      if (i == m_numberOfThreads - 1)
      {
        zThreadEnd = zEnd - 1;
      }
      workers.get(i).setCenterPointAndCalculationArea(m_centerPos, xStart, xEnd, yStart, yEnd, zThreadStart, zThreadEnd, scaler);
      zThreadStart = zThreadEnd;
    }
  }

  /**
   * Running method for the segmentation thread. Will update the phi function
   * for the level set evolution. Will split image data to multiple threads that
   * calculate phi updates, and then swaps the phi buffers for the next update.
   */
  @Override
  public void run()
  {
    m_runFinished = false;
    // prepare computational work for level set
    List<PhiEvolutionThread> workers = new ArrayList<PhiEvolutionThread>();
    ExecutorService tpes = Executors.newFixedThreadPool(m_numberOfThreads);
    for (int i = 0; i < m_numberOfThreads; i++)
    {
      // Viscosity is read once per run, so setViscosity takes effect only at the next start.
      workers.add(new PhiEvolutionThread(m_levelSetData, m_viscosity));
    }

    // run this background thread until there are no more updates
    while (m_isRunning && m_iterationsLeftBeforeForcedAbort > 0)
    {
      // One iteration (re-slicing, evolving and swapping) holds the edit lock. Sphere edits,
      // center moves and clearing therefore never see a half-written buffer pair.
      synchronized (m_phiEditLock)
      {
        // determine new bounding box for updates, and update processing
        // elements
        redistributeWork(workers);
        try
        {
          tpes.invokeAll(workers);
        } catch (InterruptedException e)
        {
          RxLogWriter.LOG.catching(e);
        }
        // swap the two phi buffers to avoid copying buffer contents
        m_levelSetData.swapPhi();
        m_iterationsLeftBeforeForcedAbort--;
      }
      // Repaint and sleep happen outside the lock so that edits waiting on it can get in between
      // iterations.
      m_screenRepaintCallback.repaintScreen();
      try
      {
        // give some time for user to modify inputs
        Thread.sleep(1);
      } catch (InterruptedException e)
      {
        RxLogWriter.LOG.catching(e);
      }
    }
    m_isRunning = false;
    tpes.shutdown();
    try
    {
      tpes.awaitTermination(10000, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e)
    {
      RxLogWriter.LOG.catching(e);
    }
    // Set only after the pool is shut down, so startSegmentation cannot start a second run while
    // this one is still ending.
    m_runFinished = true;
  }

  /**
   * Draws a control sphere into the phi data as a clamped distance ramp. Only
   * voxels with an image value above 1600 are changed, and existing inside
   * values are kept.
   * 
   * @param center
   *          , center of sphere
   * @param affectedRadiusInMM
   *          , radius of sphere
   */
  public void drawControlSphere(Vector3f center, double affectedRadiusInMM)
  {
    synchronized (m_phiEditLock)
    {
      // create update area for the control sphere
      float affectedRadiusInVoxels = (float) (affectedRadiusInMM / m_levelSetData.m_xres);
      // The margin of 5 or 6 voxels exceeds the 3-voxel ramp, so the whole ramp fits inside the
      // box.
      int xStart = Math.max(1, (int) (center.x - affectedRadiusInVoxels) - 5);
      int yStart = Math.max(1, (int) (center.y - affectedRadiusInVoxels) - 5);
      int zStart = Math.max(1, (int) (center.z - affectedRadiusInVoxels) - 5);
      int xEnd = Math.min(m_levelSetData.m_xs - 1, (int) (center.x + affectedRadiusInVoxels + 6));
      int yEnd = Math.min(m_levelSetData.m_ys - 1, (int) (center.y + affectedRadiusInVoxels + 6));
      int zEnd = Math.min(m_levelSetData.m_zs - 1, (int) (center.z + affectedRadiusInVoxels + 6));

      float rampDistance = Math.min(affectedRadiusInVoxels, 10.0f);
      // The ramp is always 3 voxels. Example: with a radius of 5 voxels, a voxel 2 away gets (2 -
      // 5) / 3 = -1 and one 6 away gets 1 / 3. The result is clamped to [-1, 1].
      rampDistance = 3.0f;
      float absMaxDist = 1.0f;

      // calculate added sphere as it's own distance function
      for (int z = zStart; z < zEnd; z++)
      {
        float dz = z - center.z;
        for (int y = yStart; y < yEnd; y++)
        {
          float dy = y - center.y;
          for (int x = xStart; x < xEnd; x++)
          {
            float dx = x - center.x;
            float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) - affectedRadiusInVoxels;
            distance /= rampDistance;
            if (distance < -absMaxDist)
              distance = -absMaxDist;
            if (distance > absMaxDist)
              distance = absMaxDist;
            
            int ix = m_levelSetData.m_xs * y + x;
            // Min keeps any voxel that is already more inside. Both buffers are written so that
            // the edit survives the next swapPhi.
            if (m_levelSetData.m_image[z][ix] > 1600.0f)
              m_levelSetData.m_phi[z][ix] = m_levelSetData.m_temp[z][ix] = Math.min(distance, m_levelSetData.m_phi[z][ix]);
          }
        }
      }
    }
  }

  /**
   * In this function the phi function is forced to maximum under the control
   * sphere.
   * 
   * @param center
   *          , position of the eraser control sphere
   * @param affectedRadiusInMM
   *          , physical radius of the eraser control sphere
   */
  public void eraseControlSphere(Vector3f center, double affectedRadiusInMM)
  {
    synchronized (m_phiEditLock)
    {
      // create update area for the control sphere
      float affectedRadiusInVoxels = (float) (affectedRadiusInMM / m_levelSetData.m_xres);
      // Above 1, so the evolution leaves erased voxels untouched until they are drawn over again.
      float fixedOutsidePhiValue = 1.001f;
      int xStart = Math.max(1, (int) (center.x - affectedRadiusInVoxels) - 1);
      int yStart = Math.max(1, (int) (center.y - affectedRadiusInVoxels) - 1);
      int zStart = Math.max(1, (int) (center.z - affectedRadiusInVoxels) - 1);
      int xEnd = Math.min(m_levelSetData.m_xs - 1, (int) (center.x + affectedRadiusInVoxels + 2));
      int yEnd = Math.min(m_levelSetData.m_ys - 1, (int) (center.y + affectedRadiusInVoxels + 2));
      int zEnd = Math.min(m_levelSetData.m_zs - 1, (int) (center.z + affectedRadiusInVoxels + 2));

      float affectedRadiusInVoxelsSquared = affectedRadiusInVoxels * affectedRadiusInVoxels;
      for (int z = zStart; z < zEnd; z++)
      {
        float dz = z - center.z;
        for (int y = yStart; y < yEnd; y++)
        {
          float dy = y - center.y;
          for (int x = xStart; x < xEnd; x++)
          {
            float dx = x - center.x;
            float distance = dx * dx + dy * dy + dz * dz;
            int ix = m_levelSetData.m_xs * y + x;
            // Strict comparison: voxels exactly on the radius are not erased.
            if (distance < affectedRadiusInVoxelsSquared)
            {
              m_levelSetData.m_phi[z][ix] = m_levelSetData.m_temp[z][ix] = fixedOutsidePhiValue;
            }
          }
        }
      }
    }
  }

  /**
   * Checks whether the given position is inside the segmentation, or not.
   * 
   * @param pos
   *          , physical location to be checked (in millimeters!)
   * @return boolean, whether the point is inside the segmentation
   */
  public boolean isInside(Vector3d pos)
  {
    return m_levelSetData.isInside(pos);
  }

  /**
   * Sets the center coordinates of the updates.
   * 
   * @param centerPos
   *          , new center point in pixel coordinates
   */
  public void setCenterPos(Vector3f centerPos)
  {
    synchronized (m_phiEditLock)
    {
      m_centerPos = centerPos;
      // Each move renews the iteration budget, keeping the evolution running while the user
      // interacts.
      m_iterationsLeftBeforeForcedAbort = MAX_ITERS_TO_RUN_WITHOUT_INTERACTION;
    }
  }

  /**
   * Stops the segmentation by setting the running state flag to false.
   */
  public synchronized void stopSegmentation()
  {
    m_isRunning = false;
  }

  /**
   * Starts to run segmentation thread. If already running, or still finishing
   * the previous run of the thread, new thread will not be activated.
   * 
   * @param centerPos
   *          , initial center position of the segmentation in pixel coordinates
   * @param affectedRadiusInMM
   *          , affected radius in millimeters
   * @param screenRepaintCallback
   *          , callback to notify that screen needs to be repainted after
   *          modifications
   */
  public synchronized void startSegmentation(Vector3f centerPos, double affectedRadiusInMM, LevelSetScreenRepaintCallback screenRepaintCallback)
  {
    // A new run needs both the stop flag and the finish flag of the previous run, so a stopped run
    // that has not yet ended blocks a restart.
    if (!m_isRunning && m_runFinished)
    {
      m_affectedRadiusInMM = affectedRadiusInMM;
      m_centerPos = centerPos;
      m_screenRepaintCallback = screenRepaintCallback;
      m_isRunning = true;
      m_iterationsLeftBeforeForcedAbort = MAX_ITERS_TO_RUN_WITHOUT_INTERACTION;
      m_backgroundSegmentationThread = new Thread(this);
      m_backgroundSegmentationThread.start();
    } else
    {
      RxLogWriter.LOG.debug("Asked to start segmentation, but already segmenting!");
    }
  }

  /**
   * Clears the contents of the level set (removes all segmented objects).
   */
  public void clearPhi()
  {
    // Set before taking the lock so that the background loop exits after the iteration it may be
    // holding the lock for.
    m_isRunning = false;
    synchronized (m_phiEditLock)
    {
      m_levelSetData.clearPhi();
    }
  }

  /**
   * Definition of bounding box of the current area. The box of the inside
   * voxels is grown by 2 voxels at the start and 3 at the end, and then
   * cropped to the image edges. Bounding box is in image coordinates.
   * 
   * @return integer array, {xs,ys,zs,xe,ye,ze}
   */
  public int[] getBoundingBox()
  {
    int[] bb = new int[6];

    // Starts are initialised to the image size and ends to 0, so any inside voxel replaces them.
    // If there is no inside voxel the result is {xs-2, ys-2, zs-2, 3, 3, 3}, and loops from start
    // to end, as in smoothPhi, then run zero times.
    bb[0] = m_levelSetData.m_xs;
    bb[1] = m_levelSetData.m_ys;
    bb[2] = m_levelSetData.m_zs;
    float[][] phi = m_levelSetData.getPhi();
    for (int z = 0; z < m_levelSetData.m_zs; z++)
    {
      // ix restarts at 0 for each slice and advances with x, so it always equals xs * y + x.
      for (int y = 0, ix = 0; y < m_levelSetData.m_ys; y++)
      {
        for (int x = 0; x < m_levelSetData.m_xs; x++, ix++)
        {
          // pick up points inside the level set, and use the ones furthest away
          // from center to define the bounding box
          if (phi[z][ix] < 0)
          {
            if (x < bb[0])
              bb[0] = x;
            if (y < bb[1])
              bb[1] = y;
            if (z < bb[2])
              bb[2] = z;
            if (x > bb[3])
              bb[3] = x;
            if (y > bb[4])
              bb[4] = y;
            if (z > bb[5])
              bb[5] = z;
          }
        }
      }
    }
    // add some margin around the end result
    bb[0] -= 2;
    bb[1] -= 2;
    bb[2] -= 2;
    bb[3] += 3;
    bb[4] += 3;
    bb[5] += 3;

    // bounding box is clamped to actual image size
    if (bb[0] < 0)
      bb[0] = 0;
    if (bb[1] < 0)
      bb[1] = 0;
    if (bb[2] < 0)
      bb[2] = 0;
    // Ends are clamped to the size itself, not size - 1, because they are used as exclusive loop
    // limits.
    if (bb[3] > m_levelSetData.m_xs)
      bb[3] = m_levelSetData.m_xs;
    if (bb[4] > m_levelSetData.m_ys)
      bb[4] = m_levelSetData.m_ys;
    if (bb[5] > m_levelSetData.m_zs)
      bb[5] = m_levelSetData.m_zs;

    return bb;
  }

  /**
   * Smoothes the phi function inside given bounding box.
   * 
   * @param bb
   *          , bounding box in image coordinates {xs,ys,zs,xe,ye,ze}
   */
  public void smoothPhi(int[] bb)
  {
    float[][] phi = m_levelSetData.m_phi;
    float[][] temp = m_levelSetData.m_temp;
    for (int z = bb[2]; z < bb[5]; z++)
    {
      for (int y = bb[1]; y < bb[4]; y++)
      {
        for (int x = bb[0]; x < bb[3]; x++)
        {
          int ix = m_levelSetData.m_xs * y + x;
          // reset output value
          temp[z][ix] = 0;
          // determine the smoothing window inside the data
          int lowK = z >= 1 ? -1 : 0;
          int lowJ = y >= 1 ? -1 : 0;
          int lowI = x >= 1 ? -1 : 0;
          int hiK = z < m_levelSetData.m_zs - 1 ? 1 : 0;
          int hiJ = y < m_levelSetData.m_ys - 1 ? 1 : 0;
          int hiI = x < m_levelSetData.m_xs - 1 ? 1 : 0;
          // sum the neighbourhood in all three dimensions
          for (int k = lowK; k <= hiK; k++)
          {
            for (int j = lowJ; j <= hiJ; j++)
            {
              for (int i = lowI; i <= hiI; i++)
              {
                temp[z][ix] += phi[z + k][ix + m_levelSetData.m_xs * j + i];
              }
            }
          }
          // scale the sum
          temp[z][ix] /= (hiK - lowK + 1) * (hiJ - lowJ + 1) * (hiI - lowI + 1);
        }
      }
    }
    // new results
    m_levelSetData.swapPhi();
  }

  /**
   * Gets the phi data inside the segmentation.
   * 
   * @return float[][], level set segmentation data
   */
  public float[][] getPhi()
  {
    return m_levelSetData.getPhi();
  }

  /**
   * Sets the viscosity of the object. Value will be scaled by using 0.5
   * interval as a start point and another 0.5 additional interval from there.
   * 
   * @param viscosity
   *          , in the range [0,1]
   */
  public void setViscosity(double viscosity)
  {
    if (viscosity < 0)
    {
      viscosity = 0;
    }
    if (viscosity > 1)
    {
      viscosity = 1;
    }

    // Maps [0,1] to [0.5,1]. For example, 0.5 gives 0.75, the constructor default.
    m_viscosity = 0.5 + 0.5 * viscosity;

    RxLogWriter.LOG.debug("Beta: " + m_viscosity);
  }
}
