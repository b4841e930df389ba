/*
 * Ray casts volume data into per-pixel buffers, with one ray per buffer pixel through a rotated
 * image plane, then shades those buffers into a lit colour image held by the panel. traceLines()
 * first prepares shared camera state in priorTraceLinesTasks, then releases one tracing worker per
 * processor and waits for all of them before updating panel values; drawSurface() does the same
 * for shading after computing a light rotation. Tracing splits rows between threads by stride, so
 * row i goes to thread i modulo the processor count; shading gives each thread a contiguous band
 * of rows. The panel's segmentation, superimpose and surgery flags pick the trace variant, and a
 * single main volume is traced otherwise. Buffers come in current/last pairs exchanged by
 * reference, and updateMask turns the hit buffer into triangle coordinates for the 3D view.
 */
package torrotor.renderer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

import torrotor.ui.Levels3dDlg;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMatrixUtils;
import sellemex.types.CBoneSegment;

/**
 * 
 * This class is for ray tracing the volume data
 * 
 */

public class RayTracer {
   
   /**
    * Panel that every thread reads for image sizes, flags, lookup tables and camera values, and
    * writes into through image, imageLight and the depth statistics.
    */
   final RayTracingPanel m_RayTracingPanel;
   /**
    * Volumes to trace; element 0 is treated as the main data throughout, and the list is stored by
    * reference, so changes the caller makes are seen here.
    */
   final ArrayList<RayTracerData> m_RTData;
   /**
    * Segments traced in surgery mode; each element's CBoneSegment carries its own hit, depth and
    * gray buffers, sized in priorTraceLinesTasks.
    */
   final ArrayList<RayTracerData> m_SegmentData;
   /**
    * Set only by setMainData; tracing, shading and the camera helpers dereference it, so
    * setMainData must run before any of them.
    */
   RayTracerData m_Data;                           // 0th rtdata in m_RTData
   
   /**
    * Per-pixel flags that every traced pixel resets to false; drawSurface switches soft-tissue
    * coefficients for pixels where this flag is set.
    */
   protected boolean[] m_AlphaImg;
   /**
    * Per-pixel cut flags; segmentation tracing picks the slice lookup table for cut pixels when
    * render mode is 5.
    */
   protected boolean[] m_CutImg;
   /**
    * Previous-frame partner of m_AlphaImg, exchanged with it by reference in updateLastBuffers.
    */
   protected boolean[] m_LastAlphaImg;
   /**
    * Previous-frame partner of m_CutImg, exchanged with it in updateLastBuffers.
    */
   protected boolean[] m_LastCutImg;
   
   // Swapped with m_LastGrayBuffer in updateLastBuffers
   public volatile short[] m_GrayBuffer;
   /**
    * Volatile, like m_GrayBuffer, so a reference exchanged in updateLastBuffers is seen by the
    * other threads reading these arrays.
    */
   volatile short[] m_LastGrayBuffer;

   /**
    * Surface hit positions, three doubles per pixel at offset * 3; component 2 is measured against
    * m_XLimit, component 0 against m_YLimit and component 1 against m_ZLimit. A NaN or negative
    * component marks a pixel without a usable hit.
    */
   double[] m_HitBuffer;
   /**
    * Previous-frame partner of m_HitBuffer, exchanged in updateLastBuffers.
    */
   double[] m_LastHitBuffer;

   /**
    * Second-threshold hit positions, same layout as m_HitBuffer; null means no second surface is
    * traced or shaded.
    */
   double[] m_HitBuffer2;
   /**
    * Previous-frame partner of m_HitBuffer2, exchanged in allocateSoftTissueBuffers rather than
    * updateLastBuffers.
    */
   double[] m_LastHitBuffer2;

   double[] m_HitBufferAvg;
   double[] m_LastHitBufferAvg;

   /**
    * Per-pixel depth, computed as the panel's volume ray value minus the hit's projection on the
    * first row of COIToWorld; tracing writes -666.0 where a pixel has no hit.
    */
   double[] m_DepthBuffer;
   double[] m_LastDepthBuffer;

   /**
    * Depth of the second-threshold surface, indexed like m_DepthBuffer and allocated together with
    * m_HitBuffer2.
    */
   double[] m_DepthBuffer2;
   double[] m_LastDepthBuffer2;

   double[] _backsideHitBuffer;
   double[] _backsideDepthBuffer;
   int _selectedDataIndex = -1;

   /**
    * Per-pixel index of the data that produced the hit: 0 for a single volume, the volume index in
    * superimpose mode, the segment index in surgery mode, and 1 or 2 for upper or lower jaw in
    * segmentation. Shading uses it to pick the eye and limits for the light direction.
    */
   int[] m_IndexBuffer;
   int[] m_LastIndexBuffer;

   /**
    * Index buffer for the second surface; shading passes it to the data list when computing the
    * soft-tissue light direction.
    */
   int[] m_IndexBuffer2;
   int[] m_LastIndexBuffer2;

   /**
    * Surface normals per pixel, filled by drawSurface (and by segmentation tracing) into Vector3f
    * objects that must already exist, which allocateNormalBuffers ensures.
    */
   Vector3f m_NormalBuf[];
   /**
    * Normals of the second-threshold surface, only allocated while m_DepthBuffer2 exists.
    */
   Vector3f m_NormalBuf2[];
   Vector3f m_AveNormalBuf[];

   int m_PrevCoordArraySize = 0;

   /**
    * Output of updateMask: nine floats per triangle (three vertices of x, y, z), grown when needed
    * and zero-filled past the last triangle.
    */
   float[] m_TriangleCoords;
   /**
    * Allocated with the same size as m_TriangleCoords whenever that array grows.
    */
   float[] m_TriangleColors;
   float[] m_VertexColors;
   float[] m_Normals;

   /**
    * Number of tracing and shading workers and the row stride in tracing; taken from the runtime
    * in the constructor, so the value 1 here is replaced at construction.
    */
   private int m_CPUcount = 1;
   
   /**
    * Half-vector kept across shading passes: light mode 1 reuses it as-is, every other mode
    * overwrites it with the rotated default direction.
    */
   private Vector3d m_LightH =
      new Vector3d(-1.0, 0.1, 0.2);

   /**
    * Per-processor arrays created once by initRayTracerThreadVariables.
    */
   Thread m_Threads[];
   volatile boolean m_StartRendering[];
   /**
    * Every entry starts as true when initRayTracerThreadVariables allocates it.
    */
   volatile boolean m_RenderingDone[];

   /**
    * Per-processor scratch arrays, one row per processor, allocated with fixed inner sizes in
    * initRayTracerThreadVariables.
    */
   double[][] m_Vertices;
   short[][] m_VerticesShort;
   double[][] m_Origin;
   double[][] m_Dir;
   double[][] m_Coord;
   int[][] m_Quadrant;
   double[][] m_MaxT;
   double[][] m_CandidatePlane;
   Vector3d[] m_Orig;
   Vector3d[] m_Tmp;
   Vector3d[] m_T0, m_T0s;
   Vector3d[] m_T1s;
   double[] m_tfPosX, m_tfPosY, m_tfPosZ;

   Vector3d[] m_RayNeg;

   double[][] m_U, m_V, m_W;
   
   /**
    * Camera state written by priorTraceLinesTasks before the workers are released and then only
    * read by traceLinesOriginal, which copies the vectors so each thread mutates its own.
    */
   private Vector4d m_InitialEye;
   private Vector3d m_InitialPosition;
   private Vector3d m_InitialRay;
   private Vector4d m_ViewOffset;
   private Matrix4d m_COIToWorld;          // Stores the orientation information
   private Matrix4d m_EyeToWorld;
   /**
    * Rotation built from pan and tilt in priorShadingTasks; drawSurface rotates the default light
    * half-vector with its 3x3 part.
    */
   private Matrix4d m_RotationMatrix;
   private Matrix4d m_ViewRotationMatrix;
   /**
    * Buffer centre and image-plane size of one buffer pixel; for a 600-pixel-wide buffer and a
    * plane 120 units wide the centre is x = 300 and the pixel size 0.2.
    */
   private double m_BufferCenterX;
   private double m_BufferCenterY;
   private double m_PixelSize;

   // Debug counter
   int catcher = 0;
   
   // Worker threads for tracing and shading
   Thread[] workerThreads;
   /**
    * Tracing workers and their threads, one per processor, created in initRayTracerWorkers.
    */
   Worker[] workers;
   /**
    * Shading workers and their threads, one per processor, bound to drawSurface(int).
    */
   Thread[] workerThreads2;
   Worker[] workers2;
   
   Thread[] workerThreads3;
   Worker[] workers3;
   
   /**
    * Keeps references to the panel and both data lists and sizes the worker pools from the
    * processor count; the workers are started separately by initRayTracerWorkers.
    */
   public RayTracer(RayTracingPanel rayTracingPanel, ArrayList<RayTracerData> data, ArrayList<RayTracerData> segmentData) {
      m_RayTracingPanel = rayTracingPanel;
      m_RTData = data;
      m_SegmentData = segmentData;
      m_CPUcount = Runtime.getRuntime().availableProcessors();
   }

   /**
    * Caches the first volume as the main data; throws if the list is empty.
    */
   public void setMainData() {
      m_Data = m_RTData.get(0);
   }

   /**
    * Creates and starts two threads per processor, one bound by reflection to traceLines(int) and
    * one to drawSurface(int), each with its processor index. It must run before traceLines() or
    * drawSurface(), which iterate these arrays.
    */
   public void initRayTracerWorkers() {
      workers = new Worker[m_CPUcount];
      workerThreads = new Thread[m_CPUcount];
      workers2 = new Worker[m_CPUcount];
      workerThreads2 = new Thread[m_CPUcount];
      for (int i = 0; i < workers.length; i++) {
         Method work = null;
         try {
            // getMethod finds only public methods, so traceLines(int) and drawSurface(int) must
            // stay public; a failed lookup is logged and the Worker receives a null method.
            work = this.getClass().getMethod("traceLines", Integer.TYPE);
         } catch (Exception ex1) {
            RxLogWriter.LOG.error(ex1);
         }
         // The index i passed here becomes the thread argument that selects this worker's rows.
         Worker worker = new Worker(i, work, this);
         Thread thread = new Thread(worker);
         thread.start();
         workers[i] = worker;
         workerThreads[i] = thread;
         // Second worker per core for shading
         work = null;
         try {
            // Looked up separately so the shading workers call the per-thread drawSurface(int)
            // rather than the tracing method.
            work = this.getClass().getMethod("drawSurface", Integer.TYPE);
         } catch (Exception ex1) {
            RxLogWriter.LOG.error(ex1);
         }
         worker = new Worker(i, work, this);
         thread = new Thread(worker);
         thread.start();
         workers2[i] = worker;
         workerThreads2[i] = thread;
      }
   }

   /**
    * Runs on the calling thread before any tracing worker starts, so all state set here is
    * complete when the workers read it.
    */
   private void priorTraceLinesTasks() {
      if (m_RayTracingPanel.m_IsSurgery && m_SegmentData != null && m_SegmentData.size() > 0)   {
         for (int i = 0; i < m_SegmentData.size(); i++) {
            CBoneSegment segment = m_SegmentData.get(i).getCBoneSegment();
            // Segment buffers are reallocated whenever their length differs from m_HitBuffer, so a
            // resized main buffer forces matching segment buffers; m_HitBuffer must already exist.
            if (segment.hitBuffer_ == null ||
                 segment.hitBuffer_.length != m_HitBuffer.length) {
               segment.hitBuffer_ = new double[m_RayTracingPanel.m_BufImgWidth * m_RayTracingPanel.m_BufImgHeight * 3];
               segment.depthBuffer_ = new double[m_RayTracingPanel.m_BufImgWidth * m_RayTracingPanel.m_BufImgHeight];
               segment.grayBuffer_ = new short[m_RayTracingPanel.m_BufImgWidth * m_RayTracingPanel.m_BufImgHeight];
            }
         }
      }
      // The rendered histogram has 256 bins and is cleared on every pass, so it describes only the
      // current trace.
      for (int i = 0; i < 256; i++) {
         m_RayTracingPanel.m_RenderedHistogram[i] = 0;
      }
      // A new trace invalidates any earlier background replacement.
      if (m_RayTracingPanel.m_NeedToTrace) {
         m_RayTracingPanel.m_BackgroundReplaceDone = false;
      }
      // Example: a 600 by 400 buffer gives centre (300, 200); a plane width of 120 gives
      // m_PixelSize 0.2.
      m_BufferCenterX = (double) m_RayTracingPanel.m_BufImgWidth / 2.0;
      m_BufferCenterY = (double) m_RayTracingPanel.m_BufImgHeight / 2.0;
      final double pixelW =
         m_RayTracingPanel.m_ImgPlaneWidth /
         m_RayTracingPanel.m_BufImgWidth;
      m_PixelSize = pixelW;
      // Camera values always come from the first volume, which traceLinesOriginal traces.
      final RayTracerData rtdata = m_RTData.get(0);
      m_InitialEye = new Vector4d(rtdata.m_EYE);
      m_InitialPosition = new Vector3d();
      m_InitialRay = new Vector3d();
      // The centre of interest, as a homogeneous point, is the translation both the world-to-COI
      // matrix and each traced pixel receive.
      m_ViewOffset = new Vector4d(
            m_RayTracingPanel.m_COI.x,
            m_RayTracingPanel.m_COI.y,
            m_RayTracingPanel.m_COI.z,
            1.0);
      // Built as translation to the COI times the rotation, then inverted; only the first row of
      // the result is used, to project hit offsets into depth.
      m_RotationMatrix = rtdata.computeRotOp(null);
      Matrix4d worldToCOI = new Matrix4d();
      worldToCOI.setIdentity();
      worldToCOI.setColumn( 3, m_ViewOffset );
      worldToCOI.mul(m_RotationMatrix);
      RxMatrixUtils.invert(worldToCOI);
      m_COIToWorld = new Matrix4d(worldToCOI);
      // Index 0 makes this use the COI translation and m_Data's rotation.
      m_EyeToWorld = calculateEyeToWorldFrame(0, null);
      // Fills m_InitialPosition and m_InitialRay through calculateCameraParams and passes the ray
      // to the panel's camera, only when the 3D view is in use.
      if (m_RayTracingPanel.m_UseJ3DRendering) {
         calculateCameraParams(0, m_InitialPosition,
               m_InitialRay, m_RotationMatrix);
      }
   }

   /**
    * Runs after every tracing worker has finished, so the histogram update sees the complete pass.
    */
   private void postTraceLinesTasks() {
      // The step length uses trueWidth, not the buffer width used for m_PixelSize, so the two
      // differ when the buffer is scaled.
      m_RayTracingPanel.m_TraceStepLen =
            m_RayTracingPanel.m_ImgPlaneWidth /
            m_RayTracingPanel.trueWidth;
      Levels3dDlg.updateResultHistogram();
   }

   int traceLines_count = 0;
   /**
    * Drives one tracing pass: prepare, start every worker, then wait for each in turn. All workers
    * are started before the first wait, and a failed wait returns without postTraceLinesTasks.
    */
   public void traceLines() {
      priorTraceLinesTasks();
      for (int i = 0; i < workers.length; i++) {
         Worker worker = workers[i];
         worker.startWork();
      }
      for (int i = 0; i < workers.length; i++) {
         Worker worker = workers[i];
         try {
            worker.waitUntilFinished();
         } catch (Throwable ex) {
            RxLogWriter.LOG.debug("ret");
            // Returning here skips the histogram update for this pass.
            return;
         }
      }
      postTraceLinesTasks();
   }

   /**
    * Light mode 2 takes pan and tilt from the light controls, other modes from the view; the light
    * vector becomes the negated first column of Rz(pan) * Ry(tilt).
    */
   private void priorShadingTasks() {
      m_ViewRotationMatrix = new Matrix4d();
      m_ViewRotationMatrix.setIdentity();
      Matrix4d rotZ2 = null;
      Matrix4d rotY2 = null;
      if (m_RayTracingPanel.m_LightMode == 2) {
         rotZ2 = RxMatrixUtils.rotateZ(
               m_RayTracingPanel.m_CurLightPan, null);
         rotY2 = RxMatrixUtils.rotateY(
               m_RayTracingPanel.m_CurLightTilt, null);
      } else {
         rotZ2 = RxMatrixUtils.rotateZ(
               m_RayTracingPanel.m_CurPan, null);
         rotY2 = RxMatrixUtils.rotateY(
               m_RayTracingPanel.m_CurTilt, null);
      }
      m_ViewRotationMatrix.mul(rotZ2, rotY2);
      // Example: pan 0 and tilt 0 give the identity, whose first column (1, 0, 0) makes the light
      // (-1, 0, 0).
      m_RayTracingPanel.m_Light.x = -(float) m_ViewRotationMatrix.m00;
      m_RayTracingPanel.m_Light.y = -(float) m_ViewRotationMatrix.m10;
      m_RayTracingPanel.m_Light.z = -(float) m_ViewRotationMatrix.m20;
   }

   /**
    * Empty hook called after all shading workers finish.
    */
   private void postShadingTasks() {
   }

   /**
    * Same start-all-then-wait-all pattern as traceLines(), but over the shading workers, with
    * priorShadingTasks computing m_ViewRotationMatrix first.
    */
   public void drawSurface()
   {
      priorShadingTasks();
      for (int i = 0; i < workers2.length; i++) {
         Worker worker = workers2[i];
         worker.startWork();
      }
      for (int i = 0; i < workers2.length; i++) {
         Worker worker = workers2[i];
         try {
            worker.waitUntilFinished();
         } catch(Throwable ex) {
            RxLogWriter.LOG.debug("ret");
            return;
         }
      }
      postShadingTasks();
   }

   // Per-thread entry point, invoked by the workers via reflection
   public void traceLines(int thread) {
      // Segmentation is checked first, then superimpose, then surgery, so when several flags are
      // set the earliest one decides.
      if (m_RayTracingPanel.m_IsSegmentation) {
         traceLinesSegmentation(thread);
      } else if (m_RayTracingPanel.m_IsSuperimpose)  {
         traceLinesSuperimpose(thread);
      } else if (m_RayTracingPanel.m_IsSurgery)  {
         traceLinesSurgery(thread);
      } else {
         traceLinesOriginal(thread);
      }
   }

   /**
    * When the second-surface buffers are missing or smaller than width * height * 3, all three are
    * allocated and m_Data.markThreshold() is called; otherwise the current and last references are
    * exchanged, so the last frame's arrays become the ones written.
    */
   public void allocateSoftTissueBuffers() {
      // Only m_HitBuffer2's length is compared; the depth and index buffers are assumed to have
      // been sized with it.
      if ((m_HitBuffer2 == null) || (m_DepthBuffer2 == null) ||
            (m_HitBuffer2.length < (m_RayTracingPanel.m_BufImgWidth *
                  m_RayTracingPanel.m_BufImgHeight * 3))) {
         m_HitBuffer2 = new double[m_RayTracingPanel.m_BufImgWidth *
                                 m_RayTracingPanel.m_BufImgHeight * 3];
         m_DepthBuffer2 = new double[m_RayTracingPanel.m_BufImgWidth *
                                   m_RayTracingPanel.m_BufImgHeight];
         m_IndexBuffer2 = new int[m_RayTracingPanel.m_BufImgWidth *
                                   m_RayTracingPanel.m_BufImgHeight];
         // Called only on the allocation branch, not when buffers are exchanged.
         m_Data.markThreshold();
      } else {
         // Exchange by reference; no array contents are copied.
         double[] tempDouble = m_HitBuffer2;
         m_HitBuffer2 = m_LastHitBuffer2;
         m_LastHitBuffer2 = tempDouble;
         tempDouble = m_DepthBuffer2;
         m_DepthBuffer2 = m_LastDepthBuffer2;
         m_LastDepthBuffer2 = tempDouble;
         int[] tempInteger = m_IndexBuffer2;
         m_IndexBuffer2 = m_LastIndexBuffer2;
         m_LastIndexBuffer2 = tempInteger;
      }
   }

   /**
    * Reallocates when the main normals are missing or too small, or when a second surface exists
    * without its normals; every slot gets its own Vector3f because shading assigns fields rather
    * than replacing objects.
    */
   public void allocateNormalBuffers() {
      final int bufImageSize =
         m_RayTracingPanel.m_BufImgHeight *
         m_RayTracingPanel.m_BufImgWidth;
      // m_NormalBuf2 depends on m_DepthBuffer2, so this should run after allocateSoftTissueBuffers
      // for the second surface to get normals.
      if ((m_NormalBuf == null) ||
            (m_NormalBuf.length < bufImageSize)  ||
            ((m_DepthBuffer2 != null) && (m_NormalBuf2 == null)) ) {
         m_NormalBuf = new Vector3f[bufImageSize];
         if (m_DepthBuffer2 != null) {
            m_NormalBuf2 = new Vector3f[bufImageSize];
         }
         // Example: a 600 by 400 buffer creates 240000 vectors per normal buffer on reallocation.
         for (int i = 0; i < bufImageSize; i++) {
            m_NormalBuf[i] = new Vector3f();
            if (m_DepthBuffer2 != null) {
               m_NormalBuf2[i] = new Vector3f();
            }
         }
      }
   }

   /**
    * Exchanges the hard-tissue, flag and gray buffers with their previous-frame partners by
    * reference; second-surface buffers are exchanged in allocateSoftTissueBuffers instead.
    */
   public void updateLastBuffers() {
      boolean[] tb = m_CutImg;
      m_CutImg = m_LastCutImg;
      m_LastCutImg = tb;
      tb = m_AlphaImg;
      m_AlphaImg = m_LastAlphaImg;
      m_LastAlphaImg = tb;
      double[] td = m_HitBuffer;
      m_HitBuffer = m_LastHitBuffer;
      m_LastHitBuffer = td;
      td = m_DepthBuffer;
      m_DepthBuffer = m_LastDepthBuffer;
      m_LastDepthBuffer = td;
      int[] ti = m_IndexBuffer;
      m_IndexBuffer = m_LastIndexBuffer;
      m_LastIndexBuffer = ti;
      // m_GrayBuffer is public and volatile, so readers see the exchanged reference once this
      // write happens.
      short[] ts = m_GrayBuffer;
      m_GrayBuffer = m_LastGrayBuffer;
      m_LastGrayBuffer = ts;
   }

   /**
    * Drops every buffer reference so the next pass must allocate again; triangle arrays and
    * per-thread scratch arrays are kept.
    */
   public void clearRayTracerBuffers() {
      clearHardTissueBuffers();
      clearSoftTissueBuffers();
      m_NormalBuf = null;
      m_NormalBuf2 = null;
      m_AveNormalBuf = null;
      m_AlphaImg = null;
      m_CutImg = null;
      m_LastAlphaImg = null;
      m_LastCutImg = null;
   }

   /**
    * m_HitBufferAvg is cleared with the hard-tissue buffers, though none of the methods here
    * allocate it.
    */
   public void clearHardTissueBuffers() {
      m_HitBuffer = null;
      m_DepthBuffer = null;
      m_IndexBuffer = null;
      m_LastHitBuffer = null;
      m_LastDepthBuffer = null;
      m_LastIndexBuffer = null;
      m_HitBufferAvg = null;
   }

   /**
    * Clearing these makes allocateSoftTissueBuffers allocate on its next call, since m_HitBuffer2
    * is then null.
    */
   public void clearSoftTissueBuffers() {
      m_HitBuffer2 = null;
      m_DepthBuffer2 = null;
      m_IndexBuffer2 = null;
      m_LastHitBuffer2 = null;
      m_LastDepthBuffer2 = null;
      m_LastIndexBuffer2 = null;
   }

   /**
    * Allocates all per-processor scratch only once; a later change in processor count is not
    * picked up because m_Threads is no longer null.
    */
   public void initRayTracerThreadVariables() {
      if (m_Threads == null) {
         m_Threads = new Thread[m_CPUcount];
         m_RenderingDone = new boolean[m_CPUcount];
         m_Vertices = new double[m_CPUcount][8];
         m_VerticesShort = new short[m_CPUcount][8];
         m_Origin = new double[m_CPUcount][3];
         m_Dir = new double[m_CPUcount][3];
         m_Coord = new double[m_CPUcount][3];
         m_Quadrant = new int[m_CPUcount][3];
         m_MaxT = new double[m_CPUcount][3];
         m_CandidatePlane = new double[m_CPUcount][3];
         m_Orig = new Vector3d[m_CPUcount];
         m_Tmp = new Vector3d[m_CPUcount];
         m_T0 = new Vector3d[m_CPUcount];
         m_T0s = new Vector3d[m_CPUcount];
         m_T1s = new Vector3d[m_CPUcount];
         m_RayNeg = new Vector3d[m_CPUcount];
         m_U = new double[m_CPUcount][2];
         m_V = new double[m_CPUcount][2];
         m_W = new double[m_CPUcount][2];
         m_tfPosX = new double[m_CPUcount];
         m_tfPosY = new double[m_CPUcount];
         m_tfPosZ = new double[m_CPUcount];
         for (int i = 0; i < m_CPUcount; i++) {
            // Every thread starts marked as done.
            m_RenderingDone[i] = true;
            m_Orig[i] = new Vector3d();
            m_Tmp[i] = new Vector3d();
            m_T0[i] = new Vector3d();
            m_T0s[i] = new Vector3d();
            m_T1s[i] = new Vector3d();
            m_RayNeg[i] = new Vector3d();
         }
         // Allocated last, inside the same one-time guard, and left all false.
         m_StartRendering = new boolean[m_CPUcount];
      }
   }
    
   int printCountOriginal = 0;
   int printCountSuperimpose = 0;

   // Traces the rows assigned to the given thread for the main volume.
   // With parallel projection the ray direction is computed only once

   public void traceLinesOriginal(int thread) {
      // Traces the single main volume for rows tValue, tValue + m_CPUcount and so on, writing
      // gray, depth, index and hit positions and, when a second threshold is set, the
      // second-surface buffers.
      final int tValue = thread;
      final RayTracerData rtdata = m_RTData.get(0);
      // Copies of the shared camera vectors, because this method mutates them per pixel and other
      // threads trace concurrently.
      final Vector4d eyev = new Vector4d(m_InitialEye);
      final Vector3d pos3v = new Vector3d(m_InitialPosition);
      final Vector3d rayv = new Vector3d(m_InitialRay);
      final Vector4d offsetv = new Vector4d(m_ViewOffset);
      // With parallel projection every ray points from the eye toward the COI, so it is computed
      // once for all pixels.
      if (m_RayTracingPanel.m_ParallelProjection) {
         rayv.x = (offsetv.x - eyev.x);
         rayv.y = (offsetv.y - eyev.y);
         rayv.z = (offsetv.z - eyev.z);
         rayv.normalize();
      }
      // Shared matrices are only read here, never written.
      final Matrix4d rotOpv = m_RotationMatrix;
      final Matrix4d COIToWorld = m_COIToWorld;
      final Matrix4d eyeToWorld = m_EyeToWorld;
      final int width = m_RayTracingPanel.m_BufImgWidth;
      final int height = m_RayTracingPanel.m_BufImgHeight;
      short gray = (short) 0;
      double depth = 0.0;
      int i = tValue, j = 0, offset = 0;
      double x = 0.0, y = 0.0, z = 0.0;
      catcher = 0;
      // One array per thread, reused for every pixel to avoid allocation.
      double[] hitPosition = new double[3];
      // Example: with 4 processors thread 1 traces rows 1, 5, 9 and so on, so threads never write
      // the same row.
      for (i = tValue; i < height; i+=m_CPUcount) {
         try {
            for (j = 0; j < width; j++) {
               offset = i * width + j;
               // When no retrace is requested, buffers are left untouched and only the stored gray
               // is read.
               if (m_RayTracingPanel.m_NeedToTrace) {
                  // Computes the same index as offset.
                  m_CutImg[i * width + j] = false;
                  m_AlphaImg[offset] = false;
                  boolean noHit1 = true;
                  boolean noHit2 = (m_HitBuffer2 != null);
                  try {
                     // The plane point keeps the plane's x, shifts y by the column and z by the
                     // row, with rows growing downward; for j = 0, centre 300 and pixel size 0.2,
                     // y shifts by -60.
                     pos3v.x = m_RayTracingPanel.m_ImagePlane.m03;
                     pos3v.y = m_RayTracingPanel.m_ImagePlane.m13 +
                           (j - m_BufferCenterX) * m_PixelSize;
                     pos3v.z = m_RayTracingPanel.m_ImagePlane.m23 +
                           (m_BufferCenterY - i) * m_PixelSize;

                     // Only the 3x3 rotation part is applied; translation is added next from the
                     // COI offset.
                     x = rotOpv.m00 * pos3v.x + rotOpv.m01 * pos3v.y +
                           rotOpv.m02 * pos3v.z;
                     y = rotOpv.m10 * pos3v.x + rotOpv.m11 * pos3v.y +
                           rotOpv.m12 * pos3v.z;
                     z = rotOpv.m20 * pos3v.x + rotOpv.m21 * pos3v.y +
                           rotOpv.m22 * pos3v.z;
                     
                     pos3v.x = x;
                     pos3v.y = y;
                     pos3v.z = z;
                     // Moves the rotated plane point into world space around the centre of
                     // interest.
                     pos3v.x += offsetv.x;
                     pos3v.y += offsetv.y;
                     pos3v.z += offsetv.z;
                     // With perspective projection each pixel's ray runs from the eye through its
                     // own plane point.
                     if (!m_RayTracingPanel.m_ParallelProjection) {
                        rayv.x = (pos3v.x - eyev.x);
                        rayv.y = (pos3v.y - eyev.y);
                        rayv.z = (pos3v.z - eyev.z);
                        rayv.normalize();
                     }
                     // Set reused data Vectors
                     hitPosition[2] = m_HitBuffer[offset * 3 + 2];
                     // trace receives the pixel's previous hit values in this array and the code
                     // reads the array back afterwards, so it must be refreshed for each pixel.
                     hitPosition[0] = m_HitBuffer[offset * 3 + 0];
                     hitPosition[1] = m_HitBuffer[offset * 3 + 1];
                     // A second-surface position is prepared only when a second threshold is set
                     // and m_HitBuffer2 holds at least offset * 3 + 2 elements.
                     double[] hitPosition2 = null;
                     if (rtdata.m_Threshold2 > 0 &&
                           m_HitBuffer2 != null &&
                           m_HitBuffer2.length >= offset * 3 + 2) {
                        hitPosition2 = new double[3];
                        hitPosition2[2] = m_HitBuffer2[offset * 3 + 2];
                        hitPosition2[0] = m_HitBuffer2[offset * 3 + 0];
                        hitPosition2[1] = m_HitBuffer2[offset * 3 + 1];
                     }
                     // Returns the gray value and leaves hit positions in the arrays passed in.
                     gray = rtdata.trace(tValue, pos3v, rayv, i, j,
                           eyeToWorld, eyev, hitPosition, hitPosition2);
                     // A hit counts when gray is non-zero and either render mode is 0 or all three
                     // coordinates are real numbers; render mode 0 accepts NaN coordinates.
                     if (gray != 0 &&
                           (gray == 0 ||
                           m_RayTracingPanel.m_RendMode == 0 ||
                           (!Double.isNaN(hitPosition[0]) &&
                           !Double.isNaN(hitPosition[1]) &&
                           !Double.isNaN(hitPosition[2])))) {
                        noHit1 = false;
                        // The hit components are mapped to axes as 2 to x, 0 to y and 1 to z
                        // before subtracting the volume limits.
                        double dX = hitPosition[2] - m_Data.m_XLimit;
                        double dY = hitPosition[0] - m_Data.m_YLimit;
                        double dZ = hitPosition[1] - m_Data.m_ZLimit;
                        // Depth is the panel's volume ray value minus the offset's projection on
                        // COIToWorld's first row, so nearer points along that axis give larger
                        // values.
                        depth = m_RayTracingPanel.m_VolumeRay_2 -
                           (COIToWorld.m00 * dX + COIToWorld.m01 * dY + COIToWorld.m02 * dZ);
                        // Only positive depths with positive gray feed the shared min/max depth
                        // and the depth histogram used later by the blur.
                        if (m_RayTracingPanel.m_DoDistanceBlur && gray > 0 && depth > 0.0f) {
                           if (depth > m_RayTracingPanel.m_MaxDepth.get()) {
                              m_RayTracingPanel.m_MaxDepth.set(depth);
                           }
                           if (depth < m_RayTracingPanel.m_MinDepth.get()) {
                              m_RayTracingPanel.m_MinDepth.set(depth);
                           }
                           // Ratio of depth to maximum distance capped at 1; example: depth 50,
                           // max 200 and 64 buckets give 0.25 * 64 = bucket 16, while depth at or
                           // past the maximum gives bucket 64.
                           final double dx = Math.min( 1.0, depth/m_RayTracingPanel.m_MaxDistance );
                           final int histo_index = (int) (dx *
                                 ((double) m_RayTracingPanel.m_DepthHistoBuckets));
                           m_RayTracingPanel.m_DepthHisto.incrementAndGet( histo_index );
                        }
                        // Written only for accepted hits; otherwise noHit1 stays true and the
                        // -666.0 value is stored below.
                        m_DepthBuffer[offset] = depth;
                        m_IndexBuffer[offset] = 0;

                        // Only accepted hits update the hit buffer, so a miss leaves the previous
                        // frame's position in place.
                        m_HitBuffer[offset * 3 + 0] = hitPosition[0];
                        m_HitBuffer[offset * 3 + 1] = hitPosition[1];
                        m_HitBuffer[offset * 3 + 2] = hitPosition[2];
                     } else {
                        // Local only; the buffer receives -666.0 through noHit1 below.
                        depth = -1.0;
                     }
                     // The second surface is stored only when all three of its coordinates are
                     // real numbers, independent of whether the first surface hit.
                     if( hitPosition2 != null &&
                           m_HitBuffer2 != null &&
                           (offset + 2) < m_HitBuffer2.length &&
                           !Double.isNaN(hitPosition2[0]) &&
                           !Double.isNaN(hitPosition2[1]) &&
                           !Double.isNaN(hitPosition2[2])) {
                        // Uses the same axis mapping and depth formula as the first surface.
                        double dX = hitPosition2[2] - rtdata.m_XLimit;
                        double dY = hitPosition2[0] - rtdata.m_YLimit;
                        double dZ = hitPosition2[1] - rtdata.m_ZLimit;
                        m_IndexBuffer2[offset] = 0;
                        m_DepthBuffer2[offset] = m_RayTracingPanel.m_VolumeRay_2 -
                           (COIToWorld.m00 * dX + COIToWorld.m01 * dY + COIToWorld.m02 * dZ);
                        noHit2 = false;
                        m_HitBuffer2[offset * 3 + 0] = hitPosition2[0];
                        m_HitBuffer2[offset * 3 + 1] = hitPosition2[1];
                        m_HitBuffer2[offset * 3 + 2] = hitPosition2[2];
                     }
                     // A missed first surface forces gray to 0 and depth to -666.0, so shading and
                     // depth statistics skip the pixel.
                     if (noHit1) {
                        gray = 0;
                        m_DepthBuffer[offset] = -666.0d;
                     }
                     // noHit2 starts true only when m_HitBuffer2 exists, so m_DepthBuffer2 is
                     // written only when it was allocated together with it.
                     if (noHit2) {
                        m_DepthBuffer2[offset] = -666.0d;
                     }
                  } catch (Exception ee) {
                     RxLogWriter.LOG.catching(ee);
                  }
                  // Written even after a per-pixel exception, in which case gray is whatever was
                  // last assigned.
                  m_GrayBuffer[offset] = gray;
               } else {
                  // Value is read but not used further in this method.
                  gray = m_GrayBuffer[offset];
               }
            }
         } catch (Exception e) {
            // An exception outside the per-pixel handler abandons the rest of that row.
            RxLogWriter.LOG.catching(e);
         }
      }
      // catcher is reset at the start but not incremented anywhere in these methods.
      if (catcher > 0) {
          RxLogWriter.LOG.debug("catcher:" + catcher);
      }
   }

   // The main trace operation call procedure in ray tracing.
   // It may be a multi threaded procedure so multiple CPU core's
   // can be used in parallel

   public void traceLinesSuperimpose(int thread) {
      // Traces every visible volume with threshold below 4095 for each pixel of this thread's rows
      // and keeps the nearest hit, storing its volume index, depth, position and gray in the main
      // buffers.
      final int tValue = thread;
      final double cx = m_BufferCenterX;
      final double cy = m_BufferCenterY;
      final double pixelW = m_PixelSize;
      // Allocate Vecmath vector3d's
      ArrayList<Vector3d> pos3 = new ArrayList<Vector3d>();
      ArrayList<Vector4d> pos4 = new ArrayList<Vector4d>();
      ArrayList<Vector4d> eye = new ArrayList<Vector4d>();
      ArrayList<Vector3d> ray = new ArrayList<Vector3d>();
      ArrayList<Matrix4d> rotOp = new ArrayList<Matrix4d>();
      ArrayList<Matrix4d> COItoWorld = new ArrayList<Matrix4d>();
      ArrayList<Matrix4d> eyeToWorld = new ArrayList<Matrix4d>();
      // Initialize operations above
      final int volumeCount = m_RayTracingPanel.m_VolumeCount;
      // Per-volume camera data is rebuilt by each thread on every pass, so the lists are private
      // to the thread.
      for (int vol = 0; vol < volumeCount; vol++) {
         eye.add(vol, new Vector4d(m_RTData.get(vol).m_EYE));
         pos4.add(vol, new Vector4d());
         pos3.add(vol, new Vector3d());
         ray.add(vol, new Vector3d());
         // Each volume uses its own rotation and offset vector instead of the panel's COI.
         rotOp.add(vol, m_RTData.get(vol).computeRotOp(null));
         Matrix4d worldToCOI = new Matrix4d();
         worldToCOI.setIdentity();
         final Vector4d offset = m_RTData.get(vol).computeOffsetVector();
         worldToCOI.setColumn( 3, offset );
         worldToCOI.mul(rotOp.get(vol));
         RxMatrixUtils.invert(worldToCOI);
         COItoWorld.add(vol, new Matrix4d(worldToCOI));
         // Non-zero indices read m_RTData here unless surgery mode is on, in which case
         // calculateEyeToWorldFrame reads the segment list.
         eyeToWorld.add(vol, calculateEyeToWorldFrame(vol, null));
         if (m_RayTracingPanel.m_UseJ3DRendering) {
            calculateCameraParams(vol, pos3.get(vol), ray.get(vol),
                  rotOp.get(vol));
         }
         if (m_RayTracingPanel.m_ParallelProjection) {
            // Calculate 'Ray' model only once
            ray.get(vol).x = (offset.x - eye.get(vol).x);
            ray.get(vol).y = (offset.y - eye.get(vol).y);
            ray.get(vol).z = (offset.z - eye.get(vol).z);
            ray.get(vol).normalize();
         }
      }
      // gray holds the chosen volume's value and carries over to the next pixel only if an
      // exception skips assignment.
      short gray = (short) 0;
      // Declare base loop indices and depth variables
      int i = tValue, j = 0, offset = 0, index = 0;
      double x = 0.0, y = 0.0, z = 0.0, minDepth = 0.0;
      catcher = 0;
      // Scratch for each volume's hit (three doubles), depth and gray, so the nearest can be
      // copied out after all volumes are traced.
      double[] hitPositionTmp = new double[3 * volumeCount];
      double[] depthTmp = new double[volumeCount];
      short[] grayTmp = new short[volumeCount];
      
      // Use boolean table for each volume to skip useless operations
      boolean[] dovols = new boolean[volumeCount];
      // Volumes that are hidden or have threshold 4095 or above are skipped for every pixel.
      for (int vol = 0; vol < volumeCount; vol++) {
         final RayTracerData rtdata = m_RTData.get(vol);
         if (rtdata.m_IsVisible && rtdata.m_Threshold<4095) {
            dovols[vol] = true;
         }
      }

      // Initial references only; the loop reassigns them for each traced volume.
      RayTracerData rtdata = m_RTData.get(0);
      Vector4d pos4v = pos4.get(0);
      Vector3d pos3v = pos3.get(0);
      Vector3d rayv = ray.get(0);
      Vector4d eyev = eye.get(0);
      Matrix4d rotOpv = rotOp.get(0);

      double[] hitPosition = new double[3];
      // Same row stride as traceLinesOriginal, so threads never share rows.
      for (i = tValue; i < m_RayTracingPanel.m_BufImgHeight; i+=m_CPUcount) {
         try {
            for (j = 0; j < m_RayTracingPanel.m_BufImgWidth; j++) {
               offset = i * m_RayTracingPanel.m_BufImgWidth + j;
               if (m_RayTracingPanel.m_NeedToTrace) {
                  m_CutImg[i * m_RayTracingPanel.m_BufImgWidth + j] = false;
                  m_AlphaImg[offset] = false;
                  boolean noHit = true;
                  // -1.0 marks that no depth has been accepted yet for this pixel, and index -1
                  // that no volume has been chosen.
                  minDepth = -1.0;
                  index = -1;
                  try {
                     for (int vol = 0; vol < volumeCount; vol++) {
                        if (dovols[vol]) {
                           rtdata = m_RTData.get(vol);
                           pos4v = pos4.get(vol);
                           pos3v = pos3.get(vol);
                           rayv = ray.get(vol);
                           eyev = eye.get(vol);
                           rotOpv = rotOp.get(vol);
                           // Each volume rotates the same plane point with its own rotation.
                           pos4v.x = m_RayTracingPanel.m_ImagePlane.m03;
                           pos4v.y = m_RayTracingPanel.m_ImagePlane.m13 + (j - cx) * pixelW;
                           pos4v.z = m_RayTracingPanel.m_ImagePlane.m23 + (cy - i) * pixelW;

                           x = rotOpv.m00 * pos4v.x +
                                 rotOpv.m01 * pos4v.y +
                                 rotOpv.m02 * pos4v.z;
                           y = rotOpv.m10 * pos4v.x +
                                 rotOpv.m11 * pos4v.y +
                                 rotOpv.m12 * pos4v.z;
                           z = rotOpv.m20 * pos4v.x +
                                 rotOpv.m21 * pos4v.y +
                                 rotOpv.m22 * pos4v.z;
                           
                           pos4v.x = x;
                           pos4v.y = y;
                           pos4v.z = z;
                           // The offset vector is recomputed here for every pixel and volume.
                           final Vector4d rotatedOffset =
                                 m_RTData.get(vol).computeOffsetVector();
                           pos4v.x += rotatedOffset.x;
                           pos4v.y += rotatedOffset.y;
                           pos4v.z += rotatedOffset.z;
                           // Perspective rays are built from each volume's own eye.
                           if (!m_RayTracingPanel.m_ParallelProjection) {
                              rayv.x = (pos4v.x - eyev.x);
                              rayv.y = (pos4v.y - eyev.y);
                              rayv.z = (pos4v.z - eyev.z);
                              rayv.normalize();
                           }
                           pos3v.x = pos4v.x;
                           pos3v.y = pos4v.y;
                           pos3v.z = pos4v.z;
                           // Initialize hitPosition object for memory recycling
                           hitPosition[2] = m_HitBuffer[offset * 3 + 2];
                           // The shared array is refreshed from the buffer before every volume's
                           // trace, so no volume sees another's result.
                           hitPosition[0] = m_HitBuffer[offset * 3 + 0];
                           hitPosition[1] = m_HitBuffer[offset * 3 + 1];
                           // No second surface is traced in this mode.
                           grayTmp[vol] = rtdata.trace(tValue, pos3v, rayv, i, j,
                                 eyeToWorld.get(vol), eyev, hitPosition, null);
                           // Same acceptance rule as the single-volume trace.
                           if (grayTmp[vol] != 0 &&
                              (grayTmp[vol] == 0 ||
                              m_RayTracingPanel.m_RendMode == 0 ||
                              (!Double.isNaN(hitPosition[0]) &&
                              !Double.isNaN(hitPosition[1]) &&
                              !Double.isNaN(hitPosition[2])))) {
                              noHit = false;
                              // Stored per volume so the nearest one can be copied once every
                              // volume has been traced.
                              hitPositionTmp[2 + vol * 3] = hitPosition[2];
                              hitPositionTmp[0 + vol * 3] = hitPosition[0];
                              hitPositionTmp[1 + vol * 3] = hitPosition[1];
                              final double dX = hitPosition[2] - rtdata.m_XLimit;
                              final double dY = hitPosition[0] - rtdata.m_YLimit;
                              final double dZ = hitPosition[1] - rtdata.m_ZLimit;
                              // Besides the usual projection, adds the projection of the volume's
                              // image-plane translation, so depths from differently placed volumes
                              // are compared in one frame.
                              depthTmp[vol] = m_RayTracingPanel.m_VolumeRay_2 -
                                    (COItoWorld.get(vol).m00 * dX +
                                    COItoWorld.get(vol).m01 * dY +
                                    COItoWorld.get(vol).m02 * dZ) +
                                    COItoWorld.get(vol).m00 * rtdata.m_ImagePlaneTfx.m03 +
                                    COItoWorld.get(vol).m01 * rtdata.m_ImagePlaneTfx.m13 +
                                    COItoWorld.get(vol).m02 * rtdata.m_ImagePlaneTfx.m23;
                              // Strict comparison keeps the earlier volume on ties; example:
                              // depths 40 for volume 0 and 35 for volume 1 select volume 1.
                              if (minDepth == -1.0 || depthTmp[vol] < minDepth) {
                                 minDepth = depthTmp[vol];
                                 index = vol;
                              }
                           } else {
                              depthTmp[vol] = -1.0;
                           }
                        }
                     }
                     // When no volume hits, only depth and gray are written; index and hit buffers
                     // keep previous values.
                     if (noHit) {
                        m_DepthBuffer[offset] = -666.0;
                        gray = 0;
                     } else {
                        // The volume index lets shading pick that volume's eye and limits.
                        m_IndexBuffer[offset] = index;
                        m_DepthBuffer[offset] = depthTmp[index];
                        m_HitBuffer[offset * 3 + 2] = hitPositionTmp[2 + index * 3];
                        m_HitBuffer[offset * 3 + 0] = hitPositionTmp[0 + index * 3];
                        m_HitBuffer[offset * 3 + 1] = hitPositionTmp[1 + index * 3];
                        gray = grayTmp[index];
                     }
                  } catch (Exception ee) {
                     RxLogWriter.LOG.catching(ee);
                  }
                  // Written after any per-pixel exception as well, like in the single-volume
                  // trace.
                  m_GrayBuffer[offset] = gray;
               } else {
                  gray = m_GrayBuffer[offset];
               }
            }
         } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
         }
      }
      if (catcher > 0) {
          RxLogWriter.LOG.debug("catcher:" + catcher);
      }
   }

   // The main trace operation call procedure in ray tracing.
   // It may be a multi threaded procedure so multiple CPU core's
   // can be used in parallel
   
   public void traceLinesSurgery(int thread) {
      // With no segments there is nothing to trace, and this thread's rows are left unchanged.
      if (m_SegmentData.size() < 1) {
         return;
      }
      // Each segment is traced per pixel, and the nearest hit per pixel is copied from the
      // segment's own buffers into the main buffers.
      final int tValue = thread;
      final double cx = m_BufferCenterX;
      final double cy = m_BufferCenterY;
      final int width = m_RayTracingPanel.m_BufImgWidth;
      final int height = m_RayTracingPanel.m_BufImgHeight;
      final double pixelW = m_PixelSize;
      // Allocate Vecmath vector3d's
      ArrayList<Vector3d> pos3 = new ArrayList<Vector3d>();
      ArrayList<Vector4d> pos4 = new ArrayList<Vector4d>();
      ArrayList<Vector4d> eye = new ArrayList<Vector4d>();
      ArrayList<Vector3d> ray = new ArrayList<Vector3d>();
      ArrayList<Matrix4d> rotOp = new ArrayList<Matrix4d>();
      ArrayList<Matrix4d> COItoWorld = new ArrayList<Matrix4d>();
      ArrayList<Matrix4d> eyeToWorld = new ArrayList<Matrix4d>();
      // Initialize operations above
      final int segmentCount = m_SegmentData.size();
      for (int i = 0; i < segmentCount; i++) {
         final RayTracerData segment = m_SegmentData.get(i);
         eye.add(i, new Vector4d(segment.m_EYE));
         pos4.add(i, new Vector4d());
         pos3.add(i, new Vector3d());
         ray.add(i, new Vector3d());
         rotOp.add(i, segment.computeRotOp(null));
         Matrix4d worldToCOI = new Matrix4d();
         worldToCOI.setIdentity();
         final Vector4d offset = segment.computeOffsetVector();
         worldToCOI.setColumn( 3, offset );
         worldToCOI.mul(rotOp.get(i));
         RxMatrixUtils.invert(worldToCOI);
         COItoWorld.add(i, new Matrix4d(worldToCOI));
         // In surgery mode non-zero indices read the segment list.
         eyeToWorld.add(i, calculateEyeToWorldFrame(i, null));
         if (m_RayTracingPanel.m_UseJ3DRendering) {
            calculateCameraParams(i, pos3.get(i), ray.get(i),
                  rotOp.get(i));
         }
         if (m_RayTracingPanel.m_ParallelProjection) {
            // Calculate 'Ray' model only once
            ray.get(i).x = (offset.x - eye.get(i).x);
            ray.get(i).y = (offset.y - eye.get(i).y);
            ray.get(i).z = (offset.z - eye.get(i).z);
            ray.get(i).normalize();
         }
      }
      
      // Update camera in 3D render
      if (m_RayTracingPanel.m_UseJ3DRendering) {
         // Recomputes the panel camera from the main data, since calculateCameraParams passes a
         // ray only for main data.
         updateCameraUpVectorInSurgery();
      }

      short gray = (short) 0;
      // Declare base loop indices and depth variables
      int i = tValue, j = 0, offset = 0, index = 0;
      double x = 0.0, y = 0.0, z = 0.0, minDepth = 0.0;
      
      catcher = 0;
      // A segment is traced only when visible, valid and with threshold below 4095.
      final boolean[] trace = new boolean[segmentCount];
      for (int segment = 0; segment < segmentCount; segment++) {
         final RayTracerData rtdata = m_SegmentData.get(segment);
         if (rtdata.getCBoneSegment().isVisible() &&
              rtdata.getCBoneSegment().isValid() &&
               rtdata.m_Threshold < 4095) {
            trace[segment] = true;
         }
      }

      // Starting references for segment 0, reassigned inside the loop.
      RayTracerData segmentdata = m_SegmentData.get(0);
      CBoneSegment segment = m_SegmentData.get(0).getCBoneSegment();
      Vector4d pos4v = pos4.get(0);
      Vector3d pos3v = pos3.get(0);
      Vector3d rayv = ray.get(0);
      Vector4d eyev = eye.get(0);
      Matrix4d rotOpv = rotOp.get(0);
      
      // Every thread resets this panel flag, as priorTraceLinesTasks already did.
      if (m_RayTracingPanel.m_NeedToTrace) {
         m_RayTracingPanel.m_BackgroundReplaceDone = false;
      }

      // Rows are interleaved by processor count like the other trace variants.
      for (i = tValue; i < height; i += m_CPUcount) {
         try {
            for (j = 0; j < width; j++) {
               offset = i * width + j;
               if (m_RayTracingPanel.m_NeedToTrace) {
                  m_CutImg[i * width + j] = false;
                  m_AlphaImg[offset] = false;
                  boolean noHit = true;
                  minDepth = -1.0;
                  index = -1;
                  try {
                     // Each traced segment updates its own buffers for this pixel, hit or miss.
                     for (int ii = 0; ii < segmentCount; ii++) {
                        if (trace[ii]) {
                           segmentdata = m_SegmentData.get(ii);
                           segment = m_SegmentData.get(ii).getCBoneSegment();
                           pos4v = pos4.get(ii);
                           pos3v = pos3.get(ii);
                           rayv = ray.get(ii);
                           eyev = eye.get(ii);
                           rotOpv = rotOp.get(ii);
                           // Same plane point and rotation as the other trace variants, here with
                           // each segment's rotation.
                           pos4v.x = m_RayTracingPanel.m_ImagePlane.m03;
                           pos4v.y = m_RayTracingPanel.m_ImagePlane.m13 + (j - cx) * pixelW;
                           pos4v.z = m_RayTracingPanel.m_ImagePlane.m23 + (cy - i) * pixelW;

                           x = rotOpv.m00 * pos4v.x +
                                 rotOpv.m01 * pos4v.y +
                                 rotOpv.m02 * pos4v.z;
                           y = rotOpv.m10 * pos4v.x +
                                 rotOpv.m11 * pos4v.y +
                                 rotOpv.m12 * pos4v.z;
                           z = rotOpv.m20 * pos4v.x +
                                 rotOpv.m21 * pos4v.y +
                                 rotOpv.m22 * pos4v.z;
                           
                           pos4v.x = x;
                           pos4v.y = y;
                           pos4v.z = z;
                           // Segment placement comes from its own offset vector.
                           final Vector4d rotatedOffset =
                              segmentdata.computeOffsetVector();
                           pos4v.x += rotatedOffset.x;
                           pos4v.y += rotatedOffset.y;
                           pos4v.z += rotatedOffset.z;
                           pos3v.x = pos4v.x;
                           pos3v.y = pos4v.y;
                           pos3v.z = pos4v.z;
                           // A fresh array per segment and pixel, preloaded from the main buffer
                           // before tracing.
                           double[] hitPosition = new double[3];
                           hitPosition[2] = m_HitBuffer[offset * 3 + 2];
                           hitPosition[0] = m_HitBuffer[offset * 3 + 0];
                           hitPosition[1] = m_HitBuffer[offset * 3 + 1];
                           // Returns the gray value and leaves hit positions in hitPosition.
                           gray = segmentdata.trace(tValue, pos3v, rayv, i, j,
                                 eyeToWorld.get(ii), eyev, hitPosition, null);
                           if (gray != 0 &&
                                 (gray == 0 ||
                                 m_RayTracingPanel.m_RendMode == 0 ||
                                 (!Double.isNaN(hitPosition[0]) &&
                                 !Double.isNaN(hitPosition[1]) &&
                                 !Double.isNaN(hitPosition[2])))) {
                              // As segment model is slaved to total surface model,
                              // we must add segment offset to hitbuffer array
                              double correctionX = 0.0;
                              // The corner's y shifts component 0 by y * yRes, the z gap shifts
                              // component 1 and the corner's x shifts component 2; example: corner
                              // y 10 with yRes 0.5 adds 5.0 to component 0.
                              double correctionY = 0.0;
                              double correctionZ = 0.0;
                              final Point3i segmentCornerPoint =
                                    segment.getSegmentCornerRecursively();
                              // A zero corner coordinate leaves the correction at 0.
                              if (segmentCornerPoint.y != 0) {
                                 correctionX = segmentCornerPoint.y * segment.getYRes();
                              }
                              // Applied when the segment does not reach the top of the main
                              // volume; example: main 200 slices, corner z 50, ZS 100 and ZRes 0.4
                              // give (200 - 50 - 100) * 0.4 = 20.
                              if (m_Data.m_VoxelsZ -
                                    (segmentCornerPoint.z + segmentdata.m_VoxelsZ) != 0) {
                                 correctionY = (m_Data.m_VoxelsZ - segmentCornerPoint.z -
                                       segment.getZS()) * segment.getZRes();
                              }
                              if (segmentCornerPoint.x != 0) {
                                 correctionZ = segmentCornerPoint.x * segment.getXRes();
                              }
                              // Only the segment's hit buffer receives the corrected position.
                              segment.hitBuffer_[offset * 3 + 0] = hitPosition[0] + correctionX;
                              segment.hitBuffer_[offset * 3 + 1] = hitPosition[1] + correctionY;
                              segment.hitBuffer_[offset * 3 + 2] = hitPosition[2] + correctionZ;
                              
                              // Depth is taken from the uncorrected position in the segment's own
                              // frame.
                              final double dX = hitPosition[2] - segmentdata.m_XLimit;
                              final double dY = hitPosition[0] - segmentdata.m_YLimit;
                              final double dZ = hitPosition[1] - segmentdata.m_ZLimit;
                              // Same formula as in superimpose mode, including the image-plane
                              // translation term.
                              segment.depthBuffer_[offset] = m_RayTracingPanel.m_VolumeRay_2 -
                                    (COItoWorld.get(ii).m00 * dX +
                                    COItoWorld.get(ii).m01 * dY +
                                    COItoWorld.get(ii).m02 * dZ) +
                                    COItoWorld.get(ii).m00 * segmentdata.m_ImagePlaneTfx.m03 +
                                    COItoWorld.get(ii).m01 * segmentdata.m_ImagePlaneTfx.m13 +
                                    COItoWorld.get(ii).m02 * segmentdata.m_ImagePlaneTfx.m23;
                              // Kept in the segment buffer so the nearest segment's gray can be
                              // copied out below.
                              segment.grayBuffer_[offset] = gray;
                              noHit = false;
                              // Strict comparison keeps the earlier segment on equal depth.
                              if (minDepth == -1.0 || segment.depthBuffer_[offset] < minDepth) {
                                 minDepth = segment.depthBuffer_[offset];
                                 index = ii;
                              }
                           } else {
                              // A miss clears this pixel's depth and gray in the segment buffer.
                              segment.depthBuffer_[offset] = -1.0;
                              segment.grayBuffer_[offset] = 0;
                           }
                        }
                     }
                  } catch (Exception ee) {
                     RxLogWriter.LOG.catching(ee);
                  }
                  // On a miss only gray is cleared; index, depth and hit buffers keep previous
                  // values.
                  if (noHit) {
                     m_GrayBuffer[offset] = 0;
                  } else {
                     // Copies the nearest segment's depth, corrected hit and gray into the main
                     // buffers.
                     m_IndexBuffer[offset] = index;
                     m_DepthBuffer[offset] = m_SegmentData.get(index).getCBoneSegment().depthBuffer_[offset];
                     m_HitBuffer[offset * 3 + 2] =
                           m_SegmentData.get(index).getCBoneSegment().hitBuffer_[offset * 3 + 2];
                     m_HitBuffer[offset * 3 + 0] =
                           m_SegmentData.get(index).getCBoneSegment().hitBuffer_[offset * 3 + 0];
                     m_HitBuffer[offset * 3 + 1] =
                           m_SegmentData.get(index).getCBoneSegment().hitBuffer_[offset * 3 + 1];
                     m_GrayBuffer[offset] = m_SegmentData.get(index).getCBoneSegment().grayBuffer_[offset];
                  }
               }
            }
         } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
         }
      }
      if (catcher > 0) {
          RxLogWriter.LOG.debug("catcher:" + catcher);
      }
   }
   
   /**
    * Traces the upper and lower jaw data supplied by the panel, keeps the nearer hit per pixel,
    * marks it 1 or 2 in the index buffer, stores a normal facing the eye and also writes the final
    * colour into the panel image through the lookup tables.
    */
   public void traceLinesSegmentation(int thread) {
      final int tValue = thread;
      final double cx = m_BufferCenterX;
      final double cy = m_BufferCenterY;
      final double pixelW = m_PixelSize;
      final int width = m_RayTracingPanel.m_BufImgWidth;
      final int height = m_RayTracingPanel.m_BufImgHeight;
      // Eye and rotation come from the main data, and the COI comes from the panel.
      Vector4d eye = new Vector4d(m_Data.m_EYE);
      Vector4d pos4 = new Vector4d();
      Vector3d pos3 = new Vector3d();
      Vector3d ray = new Vector3d();
      Matrix4d rotOp = m_Data.computeRotOp(null);
      // Built from the panel's COI rather than a data offset vector.
      Matrix4d worldToCOI = new Matrix4d();
      worldToCOI.setIdentity();
      worldToCOI.setColumn( 3, m_RayTracingPanel.m_COI.x, m_RayTracingPanel.m_COI.y, m_RayTracingPanel.m_COI.z, 1.0 );
      worldToCOI.mul(rotOp);
      RxMatrixUtils.invert(worldToCOI);
      Matrix4d COIToWorld = new Matrix4d(worldToCOI);
      Matrix4d eyeToWorld = calculateEyeToWorldFrame(0, null);
      // Also sends the camera ray to the panel when the 3D view is used.
      if (m_RayTracingPanel.m_UseJ3DRendering) {
         calculateCameraParams(0, pos3, ray, rotOp);
      }
      // Parallel rays run from the eye toward the panel's COI.
      if (m_RayTracingPanel.m_ParallelProjection) {
         // Calculate 'Ray' model only once
         ray.x = (m_RayTracingPanel.m_COI.x - eye.x);
         ray.y = (m_RayTracingPanel.m_COI.y - eye.y);
         ray.z = (m_RayTracingPanel.m_COI.z - eye.z);
         ray.normalize();
      }
      short gray = (short) 0;
      short grayUpper = (short) 0;
      short grayLower = (short) 0;
      // Declare base loop indices and depth variables
      int i = tValue, j = 0, offset = 0;
      double x = 0.0, y = 0.0, z = 0.0;
      catcher = 0;
      
      // Rows interleaved by processor count like the other trace variants.
      for (i = tValue; i < height; i+=m_CPUcount) {
         try {
            for (j = 0; j < width; j++) {
               offset = i * width + j;
               // Reset per pixel; on the non-trace branch they are rebuilt from the index buffer.
               boolean hitUpper = false;
               boolean hitLower = false;
               // Without retrace the stored gray and index are reused and only the colour mapping
               // runs.
               if (m_RayTracingPanel.m_NeedToTrace) {
                  m_CutImg[i * width + j] = false;
                  m_AlphaImg[offset] = false;
                  try {
                     // Plane point rotated and shifted by the COI, as in the single-volume trace.
                     pos4.x = m_RayTracingPanel.m_ImagePlane.m03;
                     pos4.y = m_RayTracingPanel.m_ImagePlane.m13 + (j - cx) * pixelW;
                     pos4.z = m_RayTracingPanel.m_ImagePlane.m23 + (cy - i) * pixelW;
                     x = rotOp.m00 * pos4.x +
                           rotOp.m01 * pos4.y +
                           rotOp.m02 * pos4.z;
                     y = rotOp.m10 * pos4.x +
                           rotOp.m11 * pos4.y +
                           rotOp.m12 * pos4.z;
                     z = rotOp.m20 * pos4.x +
                           rotOp.m21 * pos4.y +
                           rotOp.m22 * pos4.z;
                     
                     pos4.x = x;
                     pos4.y = y;
                     pos4.z = z;
                     // Both jaws are traced with the same world-space start point and ray.
                     pos4.x += m_RayTracingPanel.m_COI.x;
                     pos4.y += m_RayTracingPanel.m_COI.y;
                     pos4.z += m_RayTracingPanel.m_COI.z;
                     if (!m_RayTracingPanel.m_ParallelProjection) {
                        ray.x = (pos4.x - eye.x);
                        ray.y = (pos4.y - eye.y);
                        ray.z = (pos4.z - eye.z);
                        ray.normalize();
                     }
                     pos3.x = pos4.x;
                     pos3.y = pos4.y;
                     pos3.z = pos4.z;
                     // Both arrays start from the same previous hit so each jaw's trace gets
                     // identical input.
                     double[] hitPositionUpper = new double[3];
                     hitPositionUpper[2] = m_HitBuffer[offset * 3 + 2];
                     hitPositionUpper[0] = m_HitBuffer[offset * 3 + 0];
                     hitPositionUpper[1] = m_HitBuffer[offset * 3 + 1];
                     double[] hitPositionLower = new double[3];
                     hitPositionLower[2] = m_HitBuffer[offset * 3 + 2];
                     hitPositionLower[0] = m_HitBuffer[offset * 3 + 0];
                     hitPositionLower[1] = m_HitBuffer[offset * 3 + 1];
                     // Each jaw writes into its own hit array so both results can be compared
                     // afterwards.
                     grayUpper = m_RayTracingPanel.getSegmentedUpperJaw().trace(
                           tValue, pos3, ray, i, j, eyeToWorld, eye,
                           hitPositionUpper, null);
                     grayLower =
                           m_RayTracingPanel.getSegmentedLowerJaw().trace(
                           tValue, pos3, ray, i, j, eyeToWorld, eye,
                           hitPositionLower, null);
                     // Depths stay 0 for a jaw that was not hit and are only compared when both
                     // hit.
                     double depthUpper = 0.0, depthLower = 0.0;
                     // Same acceptance rule as the other trace variants.
                     if (grayUpper != 0 &&
                           (grayUpper == 0 ||
                           m_RayTracingPanel.m_RendMode == 0 ||
                           (!Double.isNaN(hitPositionUpper[0]) &&
                           !Double.isNaN(hitPositionUpper[1]) &&
                           !Double.isNaN(hitPositionUpper[2])))) {
                        hitUpper = true;
                        final double dX1 = hitPositionUpper[2] - m_Data.m_XLimit;
                        final double dY1 = hitPositionUpper[0] - m_Data.m_YLimit;
                        final double dZ1 = hitPositionUpper[1] - m_Data.m_ZLimit;
                        depthUpper = m_RayTracingPanel.m_VolumeRay_2 -
                              (COIToWorld.m00 * dX1 + COIToWorld.m01 * dY1 + COIToWorld.m02 * dZ1);
                     } else {
                        // A rejected hit zeroes that jaw's gray.
                        grayUpper = 0;
                     }
                     if (grayLower != 0 &&
                           (grayLower == 0 ||
                           m_RayTracingPanel.m_RendMode == 0 ||
                           (!Double.isNaN(hitPositionLower[0]) &&
                           !Double.isNaN(hitPositionLower[1]) &&
                           !Double.isNaN(hitPositionLower[2])))) {
                        hitLower = true;
                        final double dX2 = hitPositionLower[2] - m_Data.m_XLimit;
                        final double dY2 = hitPositionLower[0] - m_Data.m_YLimit;
                        final double dZ2 = hitPositionLower[1] - m_Data.m_ZLimit;
                        depthLower = m_RayTracingPanel.m_VolumeRay_2 -
                              (COIToWorld.m00 * dX2 + COIToWorld.m01 * dY2 + COIToWorld.m02 * dZ2);
                     } else {
                        grayLower = 0;
                     }
                     // Cleared first so a pixel with no hit ends with index 0.
                     m_IndexBuffer[offset] = 0;
                     // When both jaws hit the smaller depth wins, and equal depths choose the
                     // lower jaw.
                     if (hitUpper && hitLower) {
                        if (depthUpper < depthLower) {
                           hitUpper = true;
                           hitLower = false;
                        } else {
                           hitUpper = false;
                           hitLower = true;
                        }
                     } else if (hitUpper && !hitLower) {
                        hitUpper = true;
                        hitLower = false;
                     } else if (!hitUpper && hitLower) {
                        hitUpper = false;
                        hitLower = true;
                     } else {
                        hitUpper = false;
                        hitLower = false;
                     }
                     // A pixel with no hit keeps its previous depth and hit values and gets gray
                     // 0.
                     if (!hitUpper && !hitLower) {
                        gray = (short) 0;
                     } else {
                        // 1 marks the upper jaw and 2 the lower; shading and the non-trace branch
                        // read these values back.
                        m_IndexBuffer[offset] = hitUpper ? 1 : 2;
                        if (hitUpper) {
                           m_DepthBuffer[offset] = depthUpper;
                           m_HitBuffer[offset * 3 + 2] = hitPositionUpper[2];
                           m_HitBuffer[offset * 3 + 0] = hitPositionUpper[0];
                           m_HitBuffer[offset * 3 + 1] = hitPositionUpper[1];
                           gray = grayUpper;
                        } else {
                           m_DepthBuffer[offset] = depthLower;
                           m_HitBuffer[offset * 3 + 2] = hitPositionLower[2];
                           m_HitBuffer[offset * 3 + 0] = hitPositionLower[0];
                           m_HitBuffer[offset * 3 + 1] = hitPositionLower[1];
                           gray = grayLower;
                        }
                        // The normal points from the hit toward the main data eye using the same
                        // axis mapping as depth, and is written only while the normal buffer
                        // exists and covers this offset.
                        if (m_NormalBuf != null) {
                           if (offset < m_NormalBuf.length) {
                              final Vector3f nb = m_NormalBuf[offset];
                              nb.x = (float) (m_Data.m_EYE.x -
                                    (m_HitBuffer[offset * 3 + 2] -
                                          m_Data.m_XLimit));
                              nb.y = (float) (m_Data.m_EYE.y -
                                    (m_HitBuffer[offset * 3 + 0] -
                                          m_Data.m_YLimit));
                              nb.z = (float) (m_Data.m_EYE.z -
                                    (m_HitBuffer[offset * 3 + 1] -
                                          m_Data.m_ZLimit));
                              nb.normalize();
                           }
                        }
                     }
                  } catch (Exception ee) {
                     RxLogWriter.LOG.catching(ee);
                  }
                  
                  // Copy grey range value to buffer
                  m_GrayBuffer[offset] = gray;
                  
               } else {
                  // Gray and the chosen jaw are restored from the buffers so the colour mapping
                  // below runs unchanged.
                  gray = m_GrayBuffer[offset];
                  hitUpper = m_IndexBuffer[offset] == 1;
                  hitLower = m_IndexBuffer[offset] == 2;
               }
               
               // Negative gray always maps to 0xff000000; non-negative gray goes through the slice
               // table for cut pixels in render mode 5 or through the main table otherwise.
               if (gray >= 0) {
                  if (m_CutImg[i * width + j] && m_RayTracingPanel.m_RendMode == 5) {
                     // Values beyond the table use its last entry; gray is non-negative here, so
                     // gray & 0xffff equals gray.
                     if( gray < m_RayTracingPanel.m_SliceLUT.length ) {
                        m_RayTracingPanel.image[offset] =
                              m_RayTracingPanel.m_SliceLUT[gray & 0xffff];
                     } else {
                        m_RayTracingPanel.image[offset] =
                              m_RayTracingPanel.m_SliceLUT[ m_RayTracingPanel.m_SliceLUT.length-1 ];
                     }
                  } else {
                     // The outer check already guarantees non-negative gray on this branch.
                     if (gray >= 0) {
                        if( gray < m_RayTracingPanel.m_LUT.length ) {
                           // Example: a table value of 2748 gives (2748 >> 4) & 0xff = 171 as the
                           // jaw's pseudo-colour index.
                           gray = m_RayTracingPanel.m_LUT[gray & 0xffff];
                        } else {
                           gray =
                              (m_RayTracingPanel.m_LUT[ m_RayTracingPanel.m_LUT.length-1 ]);
                        }
                     } else {
                        gray = (short) (0);
                     }
                     // The chosen jaw's pseudo-colour table gives the final colour; neither jaw
                     // yields 0xff000000.
                     if (hitLower) {
                        m_RayTracingPanel.image[offset] =
                              m_RayTracingPanel.getSegmentedLowerJaw().m_PseudoLUT[(gray >> 4) & 0xff];
                     } else if (hitUpper) {
                        m_RayTracingPanel.image[offset] =
                              m_RayTracingPanel.getSegmentedUpperJaw().m_PseudoLUT[(gray >> 4) & 0xff];
                     } else {
                        m_RayTracingPanel.image[offset] = 0xff000000;
                     }
                  }
               } else {
                  // Negative gray also yields the constant 0xff000000.
                  m_RayTracingPanel.image[offset] = 0xff000000;
               }
            }
         } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
         }
      }
      if (catcher > 0) {
          RxLogWriter.LOG.debug("catcher:" + catcher);
      }
   }

   // Builds the eye-to-world transform for the data at the given index

   private Matrix4d calculateEyeToWorldFrame
         (int index, Matrix4d eyeToWorld) {
      // The caller may pass a matrix to reuse; null gets a new one, and the result is returned
      // either way.
      if (eyeToWorld == null) {
         eyeToWorld = new Matrix4d();
      }
      // Composition is worldToCenter * (rotation * translation to the initial eye), then inverted.
      final Matrix4d worldToCenter = new Matrix4d();
      final Matrix4d worldToEye = new Matrix4d();
      final Matrix4d centerToEye = new Matrix4d();
      centerToEye.setIdentity();
      // The initial eye position from the panel is the same for every index.
      centerToEye.setColumn( 3, m_RayTracingPanel.m_EYEinit.x,
            m_RayTracingPanel.m_EYEinit.y,
            m_RayTracingPanel.m_EYEinit.z, 1.0 );
      final Matrix4d rotOp = new Matrix4d();
      // Index 0 always uses the panel's COI and m_Data's rotation; other indices use the segment
      // list in surgery mode and m_RTData otherwise.
      if (index == 0) {
         // Translation to center (means Origo)
         worldToCenter.setIdentity();
         worldToCenter.setColumn(3, m_RayTracingPanel.m_COI.x,
               m_RayTracingPanel.m_COI.y, m_RayTracingPanel.m_COI.z, 1.0);
         m_Data.computeRotOp(rotOp);
      } else if (m_RayTracingPanel.m_IsSurgery) {
         // Translation to center (means Origo)
         final Vector4d rotatedOffset =
               m_SegmentData.get(index).computeOffsetVector();
         worldToCenter.setIdentity();
         worldToCenter.setColumn(3, rotatedOffset);
         m_SegmentData.get(index).computeRotOp(rotOp);
      } else {
         // Translation to center (means Origo)
         final Vector4d rotatedOffset =
               m_RTData.get(index).computeOffsetVector();
         worldToCenter.setIdentity();
         worldToCenter.setColumn(3, rotatedOffset);
         m_RTData.get(index).computeRotOp(rotOp);
      }
      // Rotation is applied before the eye translation.
      centerToEye.mul(rotOp, centerToEye);
      worldToEye.setIdentity();
      worldToEye.mul(worldToCenter, centerToEye);
      // Copies worldToEye, so inverting eyeToWorld does not change worldToEye.
      eyeToWorld.set(worldToEye);
      // After inversion the matrix maps eye coordinates back to world coordinates.
      RxMatrixUtils.invert(eyeToWorld);
      return eyeToWorld;
   }
   
   /**
    * Builds a look vector from the main eye to the plane point at the right edge of the middle row
    * of the true image and passes it unnormalised to the panel camera.
    */
   private void updateCameraUpVectorInSurgery() {
      // Calculate camera look vector from the main data eye
      // towards the right edge of the image plane
      final double pixelW =
            m_RayTracingPanel.m_ImgPlaneWidth /
            m_RayTracingPanel.trueWidth;
      // Side effect: the panel's pixel size becomes plane width divided by true width.
      m_RayTracingPanel.m_PixelSize = pixelW;
      // Example: trueWidth 800 gives cx 400 and j 799, so y shifts by 399 pixels and z by 0
      // because i equals cy.
      final int cx = m_RayTracingPanel.trueWidth / 2;
      final int cy = m_RayTracingPanel.trueHeight / 2;
      final int i = cy;
      final int j = m_RayTracingPanel.trueWidth - 1;
      Vector3d pos = new Vector3d();
      pos.x = m_RayTracingPanel.m_ImagePlane.m03;
      pos.y = m_RayTracingPanel.m_ImagePlane.m13 + (j - cx) * pixelW;
      pos.z = m_RayTracingPanel.m_ImagePlane.m23 + (cy - i) * pixelW;
      Matrix4d rotOp = m_Data.computeRotOp(null);
      // Unlike the trace loops, this includes the rotation's translation column.
      final double x = rotOp.m00 * pos.x + rotOp.m01 * pos.y +
            rotOp.m02 * pos.z + rotOp.m03;
      final double y = rotOp.m10 * pos.x + rotOp.m11 * pos.y +
            rotOp.m12 * pos.z + rotOp.m13;
      final double z = rotOp.m20 * pos.x + rotOp.m21 * pos.y +
            rotOp.m22 * pos.z + rotOp.m23;
      pos.x = x;
      pos.y = y;
      pos.z = z;
      pos.x += m_RayTracingPanel.m_COI.x;
      pos.y += m_RayTracingPanel.m_COI.y;
      pos.z += m_RayTracingPanel.m_COI.z;
      // Not normalised; the panel receives the raw direction.
      final Vector3d ray = new Vector3d();
      ray.x = pos.x - m_Data.m_EYE.x;
      ray.y = pos.y - m_Data.m_EYE.y;
      ray.z = pos.z - m_Data.m_EYE.z;
      m_RayTracingPanel.computeCameraParameters(ray);
   }
    
   /**
    * Same right-edge plane point as updateCameraUpVectorInSurgery but with the given rotation; for
    * main data it also computes the ray and updates the panel camera, otherwise only pos is
    * shifted and ray is left untouched.
    */
   private void calculateCameraParams(int index, Vector3d pos,
         Vector3d ray, Matrix4d rotOp) {
      // Calculate camera look vector towards the right edge
      // of the image plane
      final double pixelW =
            m_RayTracingPanel.m_ImgPlaneWidth /
            m_RayTracingPanel.trueWidth;
      // Side effect shared with updateCameraUpVectorInSurgery: sets the panel's pixel size.
      m_RayTracingPanel.m_PixelSize = pixelW;
      final int cx = m_RayTracingPanel.trueWidth / 2;
      final int cy = m_RayTracingPanel.trueHeight / 2;
      final int i = cy;
      // The last column of the true image, in the middle row.
      final int j = m_RayTracingPanel.trueWidth - 1;
      pos.x = m_RayTracingPanel.m_ImagePlane.m03;
      pos.y = m_RayTracingPanel.m_ImagePlane.m13 + (j - cx) * pixelW;
      pos.z = m_RayTracingPanel.m_ImagePlane.m23 + (cy - i) * pixelW;
      // Transforms with the full rotation matrix including its translation column.
      final double x = rotOp.m00 * pos.x + rotOp.m01 * pos.y +
            rotOp.m02 * pos.z + rotOp.m03;
      final double y = rotOp.m10 * pos.x + rotOp.m11 * pos.y +
            rotOp.m12 * pos.z + rotOp.m13;
      final double z = rotOp.m20 * pos.x + rotOp.m21 * pos.y +
            rotOp.m22 * pos.z + rotOp.m23;
      pos.x = x;
      pos.y = y;
      pos.z = z;
      
      // In surgery mode the index refers to the segment list.
      final ArrayList<RayTracerData> data =
            m_RayTracingPanel.m_IsSurgery?m_SegmentData:m_RTData;
      if (data != null && data.size() > 0) {
         // Main data adds the COI and hands the eye-to-point ray to the panel camera.
         if (data.get(index).m_IsMainData) {
            pos.x += m_RayTracingPanel.m_COI.x;
            pos.y += m_RayTracingPanel.m_COI.y;
            pos.z += m_RayTracingPanel.m_COI.z;
            ray.x = pos.x - data.get(index).m_EYE.x;
            ray.y = pos.y - data.get(index).m_EYE.y;
            ray.z = pos.z - data.get(index).m_EYE.z;
            m_RayTracingPanel.computeCameraParameters(ray);
         } else {
            // Non-main data only moves pos by its offset; no camera update happens.
            final Vector4d rotatedOffset =
                  data.get(index).computeOffsetVector();
            pos.x += rotatedOffset.x;
            pos.y += rotatedOffset.y;
            pos.z += rotatedOffset.z;
         }
      } else {
         RxLogWriter.LOG.debug("Exception: RayTracerData list was empty...");
      }
   }
    
   /**
    * Returns {ray, start point} for panel position (xpos, ypos), using only the first element of
    * the segment list in surgery mode or m_RTData otherwise; that element must be visible, since
    * otherwise the lists stay empty and get(0) throws.
    */
   public Vector3d[] getEyeVector( double xpos, double ypos, boolean scale ) {
      // Allocate Vecmath vector3d's
      ArrayList<Vector3d> pos3 = new ArrayList<Vector3d>();
      ArrayList<Vector4d> pos4 = new ArrayList<Vector4d>();
      ArrayList<Vector4d> eye = new ArrayList<Vector4d>();
      ArrayList<Vector3d> ray = new ArrayList<Vector3d>();
      ArrayList<Matrix4d> rotOp = new ArrayList<Matrix4d>();
      ArrayList<Matrix4d> COItoWorld = new ArrayList<Matrix4d>();
      ArrayList<Matrix4d> eyeToWorld = new ArrayList<Matrix4d>();
      // Initialize operations above
      final ArrayList<RayTracerData> data =
            m_RayTracingPanel.m_IsSurgery?m_SegmentData:m_RTData;
      // Only the first data set is used
      final int volumeCount = 1;
      // Runs once, since the count is fixed at 1.
      for (int vol = 0; vol < volumeCount; vol++) {
         // A hidden first element leaves every list empty.
         if (data.get(vol).m_IsVisible) {
            eye.add(vol, new Vector4d(data.get(vol).m_EYE));
            pos4.add(vol, new Vector4d());
            pos3.add(vol, new Vector3d());
            ray.add(vol, new Vector3d());
            rotOp.add(vol, data.get(vol).computeRotOp(null));
            Matrix4d worldToCOI = new Matrix4d();
            worldToCOI.setIdentity();
            final Vector4d offset = data.get(vol).computeOffsetVector();
            worldToCOI.setColumn( 3, offset );
            worldToCOI.mul(rotOp.get(vol));
            RxMatrixUtils.invert(worldToCOI);
            COItoWorld.add(vol, new Matrix4d(worldToCOI));
            eyeToWorld.add(vol, calculateEyeToWorldFrame(vol, null));
            if (m_RayTracingPanel.m_ParallelProjection) {
               // Calculate 'Ray' model only once
               ray.get(vol).x = (offset.x - eye.get(vol).x);
               ray.get(vol).y = (offset.y - eye.get(vol).y);
               ray.get(vol).z = (offset.z - eye.get(vol).z);
               ray.get(vol).normalize();
            }
         }
      }
      // Set rtdata variables
      Vector3d pos3v = pos3.get(0);
      // Working vectors for the single data set; rayv is also what the method returns.
      Vector4d pos4v = pos4.get(0);
      Vector3d rayv = ray.get(0);
      Vector4d eyev = eye.get(0);
      Matrix4d rotOpv = rotOp.get(0);
      // Declare base loop variables
      double x = 0.0, y = 0.0, z = 0.0;
      
      // A negative xpos selects the plane centre and ignores ypos.
      if (xpos < 0) {
         pos4v.x = m_RayTracingPanel.m_ImagePlane.m03;
         pos4v.y = m_RayTracingPanel.m_ImagePlane.m13;
         pos4v.z = m_RayTracingPanel.m_ImagePlane.m23;
      } else {
         // Uses the panel's component width and height, not the buffer or true width.
         final double pixelW =
            m_RayTracingPanel.m_ImgPlaneWidth / m_RayTracingPanel.getWidth();
         // With scale false, xpos and ypos are taken as plane units rather than pixels.
         final double factor = (scale ? pixelW : 1.0);
         final int cx = m_RayTracingPanel.getWidth() / 2;
         final int cy = m_RayTracingPanel.getHeight() / 2;
         pos4v.x = m_RayTracingPanel.m_ImagePlane.m03;
         pos4v.y = m_RayTracingPanel.m_ImagePlane.m13 + (xpos - cx) * factor;
         pos4v.z = m_RayTracingPanel.m_ImagePlane.m23 + (cy - ypos) * factor;
      }
      
      // Rotate to world reference frame
      x = rotOpv.m00 * pos4v.x + rotOpv.m01 * pos4v.y +
            rotOpv.m02 * pos4v.z;
      y = rotOpv.m10 * pos4v.x + rotOpv.m11 * pos4v.y +
            rotOpv.m12 * pos4v.z;
      z = rotOpv.m20 * pos4v.x + rotOpv.m21 * pos4v.y +
            rotOpv.m22 * pos4v.z;
      
      pos4v.x = x;
      pos4v.y = y;
      pos4v.z = z;
      // The data's offset vector places the point in world space, as in the superimpose and
      // surgery traces.
      final Vector4d rotatedOffset = data.get(0).computeOffsetVector();
      pos4v.x += rotatedOffset.x;
      pos4v.y += rotatedOffset.y;
      pos4v.z += rotatedOffset.z;
      
      // With parallel projection the ray fixed above is returned unchanged.
      if (!m_RayTracingPanel.m_ParallelProjection) {
         rayv.x = (pos4v.x - eyev.x);
         rayv.y = (pos4v.y - eyev.y);
         rayv.z = (pos4v.z - eyev.z);
         rayv.normalize();
      }
      pos3v.x = pos4v.x;
      pos3v.y = pos4v.y;
      pos3v.z = pos4v.z;
      // Element 0 is the normalised direction and element 1 the world start point.
      return new Vector3d [] {rayv, pos3v};
   }
   
   /**
    * For the 3D view, turns neighbouring valid hit positions into triangles, two per grid cell at
    * most, and returns the triangle count; without the 3D view it returns 0. m_HitBuffer is
    * rewritten in place by the superimpose and surgery transforms.
    */
   public int updateMask(final int width, final int height) {
      // The geometry request is cleared before the work, even when the 3D view is off.
      m_RayTracingPanel.m_NeedToUpdateGeometry = false;
      if (m_RayTracingPanel.m_UseJ3DRendering) {
         // Only the first component is checked; a NaN there clears all three components of pixel
         // 0.
         if (Double.isNaN(m_HitBuffer[0])) {
            m_HitBuffer[0] = 0;
            m_HitBuffer[1] = 0;
            m_HitBuffer[2] = 0;
         }
         int quads = 0;
         // Element count of one buffer row, used to reach the same pixel one row below.
         final int bufiw3 = m_RayTracingPanel.m_BufImgWidth * 3;
         // One flag per hit component, true where the component is a real number; later tests read
         // single components of a pixel.
         final boolean[] quad_grid = new boolean[m_HitBuffer.length];
         for (int i = 0; i < m_HitBuffer.length; i++) {
            if (!Double.isNaN(m_HitBuffer[i])) {
               quad_grid[i] = true;
            }
         }
         // Reads one row and one column past each visited pixel, so width and height must leave
         // that row and column inside the buffer.
         for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
               final int offset = (i * m_RayTracingPanel.m_BufImgWidth) + j;
               final int offset3 = 3 * offset;
               // A cell counts when this pixel and its diagonal neighbour (next row, next column)
               // are valid; the pixel below and the one to the right each add one triangle.
               if (quad_grid[offset3 + 1] &&
                     quad_grid[offset3 + bufiw3 + 4]) {
                  // Example: a 2 by 2 block of valid pixels gives one cell with both neighbours
                  // valid, so 2 triangles.
                  if (quad_grid[offset3 + bufiw3 + 1]) {
                     quads++;
                  }
                  if (quad_grid[offset3 + 4]) {
                     quads++;
                  }
               }
            }
         }
         // Arrays only grow, so a smaller mesh reuses the larger allocation.
         if (m_TriangleCoords == null ||
               m_TriangleCoords.length < (quads * 3 * 3)) {
            m_TriangleCoords = new float[quads * 3 * 3];
            m_TriangleColors = new float[quads * 3 * 3];
         }
         // Hits from volume 1 are mapped into the main data frame through the inverse of that
         // volume's image-plane transform.
         if (m_RayTracingPanel.m_IsSuperimpose &&
               m_RTData.size() > 1 &&
               m_RTData.get(1).m_IsVisible) {
            Point3d tmp = new Point3d();
            // A copy is inverted so volume 1's own transform is left unchanged.
            Matrix4d tfx = new Matrix4d(m_RTData.get(1).m_ImagePlaneTfx);
            tfx.invert();
            for (int i = 0; i < height; i++) {
               for (int j = 0; j < width; j++) {
                  final int offset = (i * m_RayTracingPanel.m_BufImgWidth) + j;
                  final int offset3 = 3 * offset;
                  // Only pixels the superimpose trace attributed to volume 1 with all components
                  // valid are moved.
                  if (m_IndexBuffer[offset] == 1 &&
                        quad_grid[offset3 + 0] && quad_grid[offset3 + 1] &&
                        quad_grid[offset3 + 2]) {
                     tmp.x = m_HitBuffer[offset3 + 2] - m_RTData.get(1).m_XLimit;
                     tmp.y = m_HitBuffer[offset3 + 0] - m_RTData.get(1).m_YLimit;
                     tmp.z = m_HitBuffer[offset3 + 1] - m_RTData.get(1).m_ZLimit;
                     tfx.transform(tmp);
                     m_HitBuffer[offset3 + 2] = tmp.x + m_Data.m_XLimit;
                     m_HitBuffer[offset3 + 0] = tmp.y + m_Data.m_YLimit;
                     m_HitBuffer[offset3 + 1] = tmp.z + m_Data.m_ZLimit;
                  }
               }
            }
         }
         // In surgery mode each hit is moved by its segment's hit-buffer-to-world transform.
         if (m_RayTracingPanel.m_IsSurgery && m_SegmentData.size() > 0) {
            Point3d tmp = new Point3d();
            for (int i = 0; i < height; i++) {
               for (int j = 0; j < width; j++) {
                  final int offset = (i * m_RayTracingPanel.m_BufImgWidth) + j;
                  final int offset3 = 3 * offset;
                  // The segment index comes from the surgery trace; indices beyond the list are
                  // skipped.
                  final int ii = m_IndexBuffer[offset];
                  if (ii >= m_SegmentData.size()) {
                     continue;
                  }
                  final RayTracerData rtdata = m_SegmentData.get(ii);
                  if (quad_grid[offset3 + 0] &&
                        quad_grid[offset3 + 1] &&
                        quad_grid[offset3 + 2]) {
                     // A copy of the segment's matrix is used for the transform.
                     final Matrix4d tfx = new Matrix4d(rtdata.m_HitBufferToWorld);
                     tmp.x = m_HitBuffer[offset3 + 2] - m_Data.m_XLimit;
                     tmp.y = m_HitBuffer[offset3 + 0] - m_Data.m_YLimit;
                     tmp.z = m_HitBuffer[offset3 + 1] - m_Data.m_ZLimit;
                     tfx.transform(tmp);
                     m_HitBuffer[offset3 + 2] = tmp.x + m_Data.m_XLimit;
                     m_HitBuffer[offset3 + 0] = tmp.y + m_Data.m_YLimit;
                     m_HitBuffer[offset3 + 1] = tmp.z + m_Data.m_ZLimit;
                  }
               }
            }
         }
         // Second pass with the same cell test, now writing coordinates in the same order the
         // first pass counted them.
         quads = 0;
         // Element offset of the pixel one row down and one column right.
         final int nextrow_p1 = bufiw3 + 3;
         for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
               final int offset = (i * m_RayTracingPanel.m_BufImgWidth) + j;
               final int offset3 = 3 * offset;
               if (quad_grid[offset3 + 1] &&
                     quad_grid[offset3 + bufiw3 + 4]) {
                  if (quad_grid[offset3 + bufiw3 + 1]) {
                     // Nine floats per triangle, so triangle n starts at 9 * n.
                     final int qoff2 = 9 * quads;
                     // Vertices are the pixel below, the diagonal neighbour and this pixel; buffer
                     // components 0, 1 and 2 have the guide's y, z and x offsets subtracted.
                     m_TriangleCoords[qoff2 + 0] = (float) (m_HitBuffer[offset3 + bufiw3 + 0] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetY);
                     m_TriangleCoords[qoff2 + 1] = (float) (m_HitBuffer[offset3 + bufiw3 + 1] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetZ);
                     m_TriangleCoords[qoff2 + 2] = (float) (m_HitBuffer[offset3 + bufiw3 + 2] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetX);
                     m_TriangleCoords[qoff2 + 3] = (float) (m_HitBuffer[offset3 + nextrow_p1 + 0] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetY);
                     m_TriangleCoords[qoff2 + 4] = (float) (m_HitBuffer[offset3 + nextrow_p1 + 1] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetZ);
                     m_TriangleCoords[qoff2 + 5] = (float) (m_HitBuffer[offset3 + nextrow_p1 + 2] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetX);
                     m_TriangleCoords[qoff2 + 6] = (float) (m_HitBuffer[offset3 + 0] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetY);
                     m_TriangleCoords[qoff2 + 7] = (float) (m_HitBuffer[offset3 + 1] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetZ);
                     m_TriangleCoords[qoff2 + 8] = (float) (m_HitBuffer[offset3 + 2] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetX);
                     quads++;
                  }
                  if (quad_grid[offset3 + 4]) {
                     final int qoff2 = 9 * quads;
                     m_TriangleCoords[qoff2 + 0] = (float) (m_HitBuffer[offset3 + nextrow_p1 + 0] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetY);
                     m_TriangleCoords[qoff2 + 1] = (float) (m_HitBuffer[offset3 + nextrow_p1 + 1] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetZ);
                     m_TriangleCoords[qoff2 + 2] = (float) (m_HitBuffer[offset3 + nextrow_p1 + 2] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetX);
                     // The second triangle uses the diagonal neighbour, the pixel to the right and
                     // this pixel.
                     m_TriangleCoords[qoff2 + 3] = (float) (m_HitBuffer[offset3 + 3 + 0] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetY);
                     m_TriangleCoords[qoff2 + 4] = (float) (m_HitBuffer[offset3 + 3 + 1] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetZ);
                     m_TriangleCoords[qoff2 + 5] = (float) (m_HitBuffer[offset3 + 3 + 2] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetX);
                     m_TriangleCoords[qoff2 + 6] = (float) (m_HitBuffer[offset3 + 0] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetY);
                     m_TriangleCoords[qoff2 + 7] = (float) (m_HitBuffer[offset3 + 1] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetZ);
                     m_TriangleCoords[qoff2 + 8] = (float) (m_HitBuffer[offset3 + 2] -
                           m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetX);
                     quads++;
                  }
               }
            }
         }
         // Zeros the unused tail so coordinates from an earlier, larger mesh are not drawn.
         if (m_TriangleCoords.length > quads * 3 * 3) {
            Arrays.fill(m_TriangleCoords, quads * 3 * 3,
                  m_TriangleCoords.length, 0.0f);
         }
         // The count of triangles, although the variable is named quads.
         return quads;
      } else {
         // Without the 3D view no triangle data is produced.
         return 0;
      }

   }

   /**
    * Shades this thread's band of rows: computes normals from neighbouring hit positions, then
    * applies Phong-style lighting with depth attenuation to the second-threshold surface and to
    * the main image colours, and writes packed RGB into the panel's imageLight.
    */
   public void drawSurface(int thread) {
      int i, j;
      Vector3d H;
      // Light mode 1 reuses the stored half-vector; other modes start from a fresh default each
      // call.
      if (m_RayTracingPanel.m_LightMode == 1) {
         H = m_LightH;
      } else {
         H = new Vector3d(-1.0, 0.1, 0.2);
      }
      // In mode 1 this normalises the shared m_LightH in place.
      H.normalize();
      // Every thread writes the same rotated half-vector into m_LightH.
      if (m_RayTracingPanel.m_LightMode != 1) {
         final double dX =
            m_ViewRotationMatrix.m00 * H.x +
            m_ViewRotationMatrix.m01 * H.y +
            m_ViewRotationMatrix.m02 * H.z;
         final double dY =
            m_ViewRotationMatrix.m10 * H.x +
            m_ViewRotationMatrix.m11 * H.y +
            m_ViewRotationMatrix.m12 * H.z;
         final double dZ =
            m_ViewRotationMatrix.m20 * H.x +
            m_ViewRotationMatrix.m21 * H.y +
            m_ViewRotationMatrix.m22 * H.z;
         H.x = dX;
         H.y = dY;
         H.z = dZ;
         m_LightH.x = H.x;
         m_LightH.y = H.y;
         m_LightH.z = H.z;
      }
      Vector3d normal = new Vector3d();
      // Neighbour points: p2 is row i - 1, p3 column j + 1, p4 row i + 1 and p5 column j - 1,
      // whatever the trailing labels say.
      Vector3d p1 = new Vector3d(), // Center
                p2 = new Vector3d(), // Right
                p3 = new Vector3d(), // Up
                p4 = new Vector3d(), // Left
                p5 = new Vector3d(); // Down
      double d1 = 0.0, d2 = 0.0, d3 = 0.0, d4 = 0.0, d5 = 0.0,
                d6 = 0.0, d7 = 0.0, d8 = 0.0;
      // One less than the buffer size, so border rows and columns, which lack a neighbour, are
      // never shaded.
      final int height = m_RayTracingPanel.m_BufImgHeight - 1;
      final int width = m_RayTracingPanel.m_BufImgWidth - 1;
      double phong = 0.0;
      double Ka, Kd, Ks, K1, K2;
      // Render mode picks ambient, diffuse and specular weights and the two depth coefficients;
      // modes other than 2, 4 and 5 use the default set.
      switch (m_RayTracingPanel.m_RendMode) {
         case 2:
            Ka = 0.33;
            Kd = 0.55;
            Ks = 0.12;
            K1 = 0.22;
            K2 = 1.15;
            break;
         case 4:
            Ka = 0.33;
            Kd = 0.55;
            Ks = 0.82;
            K1 = 0.22;
            K2 = 1.15;
            break;
         case 5:
            Ka = 0.1;
            Kd = 1.0;
            Ks = 0.3;
            K1 = 0.6;
            K2 = 1.45;
            break;
         default:
            Ka = 0.6;
            Kd = 0.65;
            Ks = 0.35;
            K1 = 0.32;
            K2 = 1.35;
            break;
      }
      double Ka2, Kd2, Ks2, K12, K22;
      // Second-surface weights depend on the faint flag and are temporarily overridden for alpha
      // pixels.
      if (m_Data.m_ThresholdFaint) {
         Ka2 = 0.6;
         Kd2 = 0.65;
         Ks2 = 0.35;
         K12 = 0.32;
         K22 = 1.35;
      } else {
         Ka2 = 0.13;
         Kd2 = 0.45;
         Ks2 = 0.65;
         K12 = 0.32;
         K22 = 1.35;
      }
      double Dx = 0.0, diffusePart = 0.0, specularPart = 0.0,
                difPlusSpec = 0.0, depthPart = 0.0;
      Vector3d L = new Vector3d(m_RayTracingPanel.m_Light);
      double red, green, blue;
      double imixrt, imixst, mixrt, mixst;
      boolean nonormals;
      boolean st = false, rt = false;
      double depthrange, avereduce;
      // Example: transparency 0.3 gives mixst 0.7 and mixrt 0.3; the 0.01 floors keep the
      // reciprocals below finite.
      mixst = (1.0 - m_Data.m_ThresholdTransparency);
      mixrt = 1.0 - mixst;
      if (mixst == 0.0) mixst = 0.01;
      if (mixrt == 0.0) mixrt = 0.01;
      // The faint flag gives the main surface full weight.
      if (m_Data.m_ThresholdFaint) mixrt=1.0;
      // Reciprocals restore full brightness when only one surface contributes to a pixel.
      imixst = 1.0 / mixst;
      imixrt = 1.0 / mixrt;

      // Splits the threshold colour into 0–255 red, green and blue channels.
      double stred = (double) ((m_Data.m_ThresholdColor & 0x00ff0000) >> 16);
      double stgreen = (double) ((m_Data.m_ThresholdColor & 0x0000ff00) >> 8);
      double stblue = (double) ((m_Data.m_ThresholdColor & 0x000000ff) >> 0);

      // Example: buffer height 601 and 4 processors give height 600 and batch 150; thread 0 shades
      // rows 1–150, thread 1 rows 151–300, and the last thread rows 451–598.
      final int batch = height / m_CPUcount;
      final int starth = (thread == 0 ? 1 : (1 + (thread * batch)));
      final int stoph = (thread == m_CPUcount - 1 ? height - 1 : (starth + batch));
      // Element range of the band in the per-pixel image arrays.
      final int nbl0 = starth * m_RayTracingPanel.m_BufImgWidth;
      final int nbl = stoph * m_RayTracingPanel.m_BufImgWidth;

      nonormals = false;
      // Render modes 0 and 1 copy the traced image and skip normals; other modes clear the band
      // starting one row after its first row.
      if ((m_RayTracingPanel.m_RendMode != 0) &&
            (m_RayTracingPanel.m_RendMode != 1)) {
         for (i = nbl0 + m_RayTracingPanel.m_BufImgWidth; i < nbl; i++) {
            m_RayTracingPanel.imageLight[i] = 0;
         }
      } else {
         for (i = nbl0; i < nbl; i++) {
            m_RayTracingPanel.imageLight[i] = m_RayTracingPanel.image[i];
         }
         nonormals = true;
      }
      // Normals are recomputed only after a fresh trace; otherwise the stored normals are reused.
      if (m_RayTracingPanel.m_NeedToTrace) {
         // Second-surface normals exist only when a second threshold is set and its buffers were
         // allocated.
         if (m_Data.m_Threshold2 > 0 && m_HitBuffer2 != null) {
            for (i = starth; i < stoph; i++) {
               for (j = 1; j < width; j++) {
                  final int ioffset = (i * m_RayTracingPanel.m_BufImgWidth) + j;
                  final int offset3 = 3 * ioffset;
                  // Skip interations, when hit buffer value is -1
                  if (m_HitBuffer2[offset3 + 2] >= 0) {
                     // Calculate normal between gradient quadrant
                     // vectors. Includes curve flattening
                     p1.x = m_HitBuffer2[offset3 + 2];
                     // Components are read in x, y, z order from buffer slots 2, 0, 1, as in
                     // tracing.
                     p1.y = m_HitBuffer2[offset3 + 0];
                     p1.z = m_HitBuffer2[offset3 + 1];
                     p2.x = m_HitBuffer2[offset3 - (3 * m_RayTracingPanel.m_BufImgWidth) + 2];
                     p2.y = m_HitBuffer2[offset3 - (3 * m_RayTracingPanel.m_BufImgWidth) + 0];
                     p2.z = m_HitBuffer2[offset3 - (3 * m_RayTracingPanel.m_BufImgWidth) + 1];
                     p3.x = m_HitBuffer2[offset3 + 3 + 2];
                     p3.y = m_HitBuffer2[offset3 + 3 + 0];
                     p3.z = m_HitBuffer2[offset3 + 3 + 1];
                     p4.x = m_HitBuffer2[offset3 + (3 * m_RayTracingPanel.m_BufImgWidth) + 2];
                     p4.y = m_HitBuffer2[offset3 + (3 * m_RayTracingPanel.m_BufImgWidth) + 0];
                     p4.z = m_HitBuffer2[offset3 + (3 * m_RayTracingPanel.m_BufImgWidth) + 1];
                     p5.x = m_HitBuffer2[offset3 - 3 + 2];
                     p5.y = m_HitBuffer2[offset3 - 3 + 0];
                     p5.z = m_HitBuffer2[offset3 - 3 + 1];
                     // Distances measured from p2; when the up/right pair spans more than the
                     // down/left pair, the latter is used instead.
                     d1 = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) *
                           (p1.y - p2.y) + (p1.z - p2.z) * (p1.z - p2.z);
                     d2 = (p3.x - p2.x) * (p3.x - p2.x) + (p3.y - p2.y) *
                           (p3.y - p2.y) + (p3.z - p2.z) * (p3.z - p2.z);
                     d3 = (p4.x - p2.x) * (p4.x - p2.x) + (p4.y - p2.y) *
                           (p4.y - p2.y) + (p4.z - p2.z) * (p4.z - p2.z);
                     d4 = (p5.x - p2.x) * (p5.x - p2.x) + (p5.y - p2.y) *
                           (p5.y - p2.y) + (p5.z - p2.z) * (p5.z - p2.z);
                     if (d1 + d2 - (d3 + d4) > 0) {
                        p2.x = p4.x;
                        p2.y = p4.y;
                        p2.z = p4.z;
                        p3.x = p5.x;
                        p3.y = p5.y;
                        p3.z = p5.z;
                     }
                     // Edge vectors from the centre; their cross product is the normal.
                     p2.x = p2.x - p1.x;
                     p2.y = p2.y - p1.y;
                     p2.z = p2.z - p1.z;
                     p3.x = p3.x - p1.x;
                     p3.y = p3.y - p1.y;
                     p3.z = p3.z - p1.z;
                     normal.cross(p3, p2);
                     normal.normalize();
                     // The faint setting flips the second surface's normal.
                     if (m_Data.m_ThresholdFaint) {
                        normal.negate();
                     }
                     m_NormalBuf2[ioffset].x = (float) normal.x;
                     m_NormalBuf2[ioffset].y = (float) normal.y;
                     m_NormalBuf2[ioffset].z = (float) normal.z;
                  }
               }
            }
         }
         // Main normals are computed only for render modes below 3 and not in modes 0 and 1.
         if ((m_RayTracingPanel.m_RendMode < 3) && !nonormals) {
            // The band is widened by one row each side, clamped to rows 1 to height - 2, so rows
            // at band edges also get normals.
            int nstarth = starth - 1;
            if (nstarth < 1) nstarth = 1;
            int nstoph = stoph + 1;
            if (nstoph >= height) nstoph = height - 1;
            for (i = nstarth; i < nstoph; i++) {
               for (j = 1; j < width; j++) {
                  final int ioffset = (i * m_RayTracingPanel.m_BufImgWidth) + j;
                  final int offset3 = 3 * ioffset;
                  // Skip interations, when hit buffer value is -1
                  if (!nonormals && m_HitBuffer[offset3 + 2] >= 0) {
                     // Calculate normal between gradient quadrant
                     // vectors. Includes curve flattening
                     p1.x = m_HitBuffer[offset3 + 2];
                     p1.y = m_HitBuffer[offset3 + 0];
                     p1.z = m_HitBuffer[offset3 + 1];
                     p2.x = m_HitBuffer[offset3 - (3 * m_RayTracingPanel.m_BufImgWidth) + 2];
                     p2.y = m_HitBuffer[offset3 - (3 * m_RayTracingPanel.m_BufImgWidth) + 0];
                     p2.z = m_HitBuffer[offset3 - (3 * m_RayTracingPanel.m_BufImgWidth) + 1];
                     p3.x = m_HitBuffer[offset3 + 3 + 2];
                     p3.y = m_HitBuffer[offset3 + 3 + 0];
                     p3.z = m_HitBuffer[offset3 + 3 + 1];
                     p4.x = m_HitBuffer[offset3 + (3 * m_RayTracingPanel.m_BufImgWidth) + 2];
                     p4.y = m_HitBuffer[offset3 + (3 * m_RayTracingPanel.m_BufImgWidth) + 0];
                     p4.z = m_HitBuffer[offset3 + (3 * m_RayTracingPanel.m_BufImgWidth) + 1];
                     p5.x = m_HitBuffer[offset3 - 3 + 2];
                     p5.y = m_HitBuffer[offset3 - 3 + 0];
                     p5.z = m_HitBuffer[offset3 - 3 + 1];
                     // Distances from the centre to each neighbour; the neighbour pair with the
                     // smallest summed distance is used, which favours the flattest side.
                     d1 = (p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) *
                           (p2.y - p1.y) + (p2.z - p1.z) * (p2.z - p1.z);
                     d2 = (p3.x - p1.x) * (p3.x - p1.x) + (p3.y - p1.y) *
                           (p3.y - p1.y) + (p3.z - p1.z) * (p3.z - p1.z);
                     d3 = (p4.x - p1.x) * (p4.x - p1.x) + (p4.y - p1.y) *
                           (p4.y - p1.y) + (p4.z - p1.z) * (p4.z - p1.z);
                     d4 = (p5.x - p1.x) * (p5.x - p1.x) + (p5.y - p1.y) *
                           (p5.y - p1.y) + (p5.z - p1.z) * (p5.z - p1.z);
                     if (m_RayTracingPanel.m_RendMode < 3) {
                        // d5 is up+right, d6 up+left, d7 right+down and d8 down+left.
                        d5 = d1 + d2;
                        d6 = d1 + d4;
                        d7 = d2 + d3;
                        d8 = d3 + d4;
                        // Left and up form the pair when d6 is strictly smallest; ties fall
                        // through to later pairs and finally to up+right.
                        if (d6 < d5 && d6 < d7 && d6 < d8) {
                           p3.x = p2.x;
                           p3.y = p2.y;
                           p3.z = p2.z;
                           p2.x = p5.x;
                           p2.y = p5.y;
                           p2.z = p5.z;
                        } else if (d7 < d5 && d7 < d8) {
                           p2.x = p3.x;
                           p2.y = p3.y;
                           p2.z = p3.z;
                           p3.x = p4.x;
                           p3.y = p4.y;
                           p3.z = p4.z;
                        } else if (d8 < d5) {
                           p2.x = p4.x;
                           p2.y = p4.y;
                           p2.z = p4.z;
                           p3.x = p5.x;
                           p3.y = p5.y;
                           p3.z = p5.z;
                        }
                     } else {
                        if ((d1 + d2) > (d3 + d4)) {
                           p2.x = p3.x;
                           p2.y = p3.y;
                           p2.z = p3.z;
                           p3.x = p4.x;
                           p3.y = p4.y;
                           p3.z = p4.z;
                        }
                     }
                     p2.x = p2.x - p1.x;
                     p2.y = p2.y - p1.y;
                     p2.z = p2.z - p1.z;
                     p3.x = p3.x - p1.x;
                     p3.y = p3.y - p1.y;
                     p3.z = p3.z - p1.z;
                     // Order p3 × p2 is kept for every chosen pair, so the reordering above
                     // preserves orientation.
                     normal.cross(p3, p2);
                     normal.normalize();
                     m_NormalBuf[ioffset].x = (float) normal.x;
                     m_NormalBuf[ioffset].y = (float) normal.y;
                     m_NormalBuf[ioffset].z = (float) normal.z;
                  }
               }
            }
         }
      }

      // Depth range for the distance blur from the min and max recorded during tracing.
      depthrange = m_RayTracingPanel.m_MaxDepth.get() - m_RayTracingPanel.m_MinDepth.get();

      // Only this thread's own band is coloured, without the one-row widening used for normals.
      for (i = starth; i < stoph; i++) {
         double rtred, rtgreen, rtblue, redphong, greenphong, bluephong,
               redphong2, greenphong2, bluephong2;
         int phongpos, phongpos2;
         greenphong = redphong = bluephong = redphong2 = bluephong2 =
               greenphong2 = 0.0;
         // -1 means no previous column of this row had a lit value to reuse.
         phongpos = phongpos2 = -1;
         for (j = 1; j < width; j++) {
            final int ioffset = (i * m_RayTracingPanel.m_BufImgWidth) + j;
            final int offset3 = 3 * ioffset;
            // Skip iterations, when hit buffer value is -1
            if (((m_HitBuffer2 != null) &&
                  (offset3 + 2 < m_HitBuffer2.length) &&
                  (m_HitBuffer2[offset3] >= 0.0)) ||
                  (m_HitBuffer[offset3] >= 0.0)) {
               // A pixel is shaded when either surface has a non-negative first hit component.
               red = green = blue = 0;
               st = rt = false;
               // In surgery mode index buffers refer to segments, otherwise to volumes.
               final ArrayList<RayTracerData> data =
                     m_RayTracingPanel.m_IsSurgery?m_SegmentData:m_RTData;
               // Second surface contributes when its x component is non-negative.
               if( (m_HitBuffer2 != null) && (offset3 + 2 < m_HitBuffer2.length) &&
                   (m_HitBuffer2[offset3 + 2] >= 0) ) {
                  st = true;
                  normal.x = m_NormalBuf2[ioffset].x;
                  normal.y = m_NormalBuf2[ioffset].y;
                  normal.z = m_NormalBuf2[ioffset].z;
                  // Outside light mode 2 the light runs from the hit toward that data's eye; in
                  // mode 2 L keeps the panel light set in priorShadingTasks.
                  if (m_RayTracingPanel.m_LightMode != 2) {
                     L.x = data.get( m_IndexBuffer2[ioffset] ).m_EYE.x -
                             (m_HitBuffer2[offset3 + 2] - data.get( m_IndexBuffer2[ioffset] ).m_XLimit);
                     L.y = data.get( m_IndexBuffer2[ioffset] ).m_EYE.y -
                             (m_HitBuffer2[offset3 + 0] - data.get( m_IndexBuffer2[ioffset] ).m_YLimit);
                     L.z = data.get( m_IndexBuffer2[ioffset] ).m_EYE.z -
                             (m_HitBuffer2[offset3 + 1] - data.get( m_IndexBuffer2[ioffset] ).m_ZLimit);
                     L.normalize();
                  }
                  // Alpha pixels get fixed weights here, restored at the end of this block.
                  if (m_AlphaImg[ioffset]) {
                     Ka2 = 0.4;
                     Kd2 = 0.45;
                     Ks2 = 0.55;
                     K12 = 0.32;
                     K22 = 1.35;
                  }
                  // Diffuse plus a specular term with exponent 40, scaled by 1/(K12 + K22 * depth
                  // / maxDistance).
                  diffusePart = Kd2 * normal.dot(L);
                  specularPart = Ks2 * Math.pow(normal.dot(H), 40.0);
                  difPlusSpec = diffusePart + specularPart;
                  Dx = m_DepthBuffer2[ioffset] / (m_RayTracingPanel.m_MaxDistance);
                  depthPart = K12 + K22 * Dx;
                  // Example: colour 200, Ka2 0.13, diffuse 0.36, specular about 0.01, depth ratio
                  // 0.5 give depthPart 0.995 and phong ≈ 26 + 201 * 0.37 ≈ 100.
                  phong = stblue * Ka2 + (stblue / depthPart) * difPlusSpec;
                  if (phong >= 0) {
                     blue = mixst * phong;
                     bluephong2 = phong;
                     phongpos2 = j;
                  } else {
                     if ((j - phongpos2) == 1) {
                        blue = mixst * bluephong2;
                     }
                  }
                  phong = stgreen * Ka2 +
                          (stgreen / depthPart) * difPlusSpec;
                  if (phong >= 0) {
                     green = mixst * phong;
                     greenphong2 = phong;
                  } else {
                     if ((j - phongpos2) == 1) {
                        green = mixst * greenphong2;
                     }
                  }
                  phong = stred * Ka2 + (stred / depthPart) * difPlusSpec;
                  if (phong >= 0) {
                     red = mixst * phong;
                     redphong2 = phong;
                  } else {
                     if ((j - phongpos2) == 1) {
                        red = mixst * redphong2;
                     }
                  }
                  // Restores the weights chosen from the faint flag.
                  if (m_AlphaImg[ioffset]) {
                     if (m_Data.m_ThresholdFaint) {
                        Ka2 = 0.6;
                        Kd2 = 0.65;
                        Ks2 = 0.35;
                        K12 = 0.32;
                        K22 = 1.35;
                     } else {
                        Ka2 = 0.13;
                        Kd2 = 0.45;
                        Ks2 = 0.65;
                        K12 = 0.32;
                        K22 = 1.35;
                     }
                  }
               }
               // Main surface colour is taken from the traced image and relit, except in modes 0
               // and 1.
               if (!nonormals && (m_HitBuffer[offset3 + 2] >= 0.0) ) {
                  rtblue = ((double) (m_RayTracingPanel.image[ioffset] & 255));
                  rtgreen =
                        ((double) ((m_RayTracingPanel.image[ioffset] >> 8) & 255));
                  rtred = ((double) ((m_RayTracingPanel.image[ioffset] >> 16) &
                                     255));
                  // A black traced pixel counts as no main-surface contribution.
                  if (rtblue > 0 || rtgreen > 0 || rtred > 0) {
                     rt = true;
                     normal.x = m_NormalBuf[ioffset].x;
                     normal.y = m_NormalBuf[ioffset].y;
                     normal.z = m_NormalBuf[ioffset].z;
                     // Light direction from the eye towards the hit point
                     if (m_RayTracingPanel.m_LightMode != 2) {
                        // Segmentation's index marks the jaw hit (1 upper, 2 lower), not a data
                        // index, so the light is always taken from the main data eye.
                        if (m_RayTracingPanel.m_IsSegmentation) {
                           L.x = m_Data.m_EYE.x -
                                 (m_HitBuffer[offset3 + 2] - m_Data.m_XLimit);
                           L.y = m_Data.m_EYE.y -
                                 (m_HitBuffer[offset3 + 0] - m_Data.m_YLimit);
                           L.z = m_Data.m_EYE.z -
                                 (m_HitBuffer[offset3 + 1] - m_Data.m_ZLimit);
                           L.normalize();
                        } else {
                           L.x = data.get( m_IndexBuffer[ioffset] ).m_EYE.x -
                                 (m_HitBuffer[offset3 + 2] - data.get( m_IndexBuffer[ioffset] ).m_XLimit);
                           L.y = data.get( m_IndexBuffer[ioffset] ).m_EYE.y -
                                 (m_HitBuffer[offset3 + 0] - data.get( m_IndexBuffer[ioffset] ).m_YLimit);
                           L.z = data.get( m_IndexBuffer[ioffset] ).m_EYE.z -
                                 (m_HitBuffer[offset3 + 1] - data.get( m_IndexBuffer[ioffset] ).m_ZLimit);
                           L.normalize();
                        }
                     }
                     // Same lighting formula with the main-surface weights.
                     diffusePart = Kd * normal.dot(L);
                     specularPart = Ks * Math.pow(normal.dot(H), 40.0);
                     difPlusSpec = diffusePart + specularPart;
                     // Depth here comes from the main buffer.
                     Dx = m_DepthBuffer[ioffset] / (m_RayTracingPanel.m_MaxDistance);
                     depthPart = K1 + K2 * Dx;
                     // Lit values are added to any second-surface contribution, each weighted by
                     // its mix.
                     phong = rtblue * Ka +
                             (rtblue / depthPart) * difPlusSpec;
                     if (phong >= 0) {
                        blue += mixrt * phong;
                        bluephong = phong;
                        phongpos = j;
                     } else {
                        if ((j - phongpos) == 1) {
                           blue += mixrt * bluephong;
                        }
                     }
                     phong = rtgreen * Ka +
                             (rtgreen / depthPart) * difPlusSpec;
                     if (phong >= 0) {
                        green += mixrt * phong;
                        greenphong = phong;
                     } else {
                        if ((j - phongpos) == 1) {
                           green += mixrt * greenphong;
                        }
                     }
                     phong = rtred * Ka +
                             (rtred / depthPart) * difPlusSpec;
                     if (phong >= 0) {
                        red += mixrt * phong;
                        redphong = phong;
                     } else {
                        if ((j - phongpos) == 1) {
                           red += mixrt * redphong;
                        }
                     }
                  }
               }
               // Normalize
               if (!st) {
                  // Without a second surface the main contribution is divided by mixrt; example:
                  // mixrt 0.3 and phong 90 give 27, scaled back to 90.
                  red *= imixrt;
                  green *= imixrt;
                  blue *= imixrt;
               }
               // Modes 0 and 1 add the traced colour directly, weighted by mixrt only when a
               // second surface also contributed.
               if (nonormals) {
                  double ir = (double) ((m_RayTracingPanel.image[ioffset] >> 16) & 255);
                  double ig = (double) ((m_RayTracingPanel.image[ioffset] >> 8) & 255);
                  double ib = (double) (m_RayTracingPanel.image[ioffset] & 255);
                  if ((ir != 0) || (ig != 0) || (ib != 0)) {
                     rt = true;
                  }
                  if (m_Data.m_Threshold2 > 0 && st) {
                     red += (mixrt * ir);
                     green += (mixrt * ig);
                     blue += (mixrt * ib);
                  } else {
                     red += ir;
                     green += ig;
                     blue += ib;
                  }
               }
               // Normalize
               if (!rt) {
                  // Without a main-surface contribution the second surface is scaled back to full
                  // strength.
                  red *= imixst;
                  green *= imixst;
                  blue *= imixst;
               }
               if (st || rt) {
                  // Blur tints by depth: red fades and blue grows as depth moves from min to max;
                  // avereduce is always 0.5, so each channel is then doubled.
                  if (m_RayTracingPanel.m_DoDistanceBlur) {
                     // Example: Dx 0.25 makes red 1.5 times, green unchanged and blue half its
                     // value.
                     Dx = (m_DepthBuffer[ioffset] - m_RayTracingPanel.m_MinDepth.get()) / depthrange;
                     if (Dx < 0) Dx = 0;
                     if (Dx > 1.0) Dx = 1.0;
                     red *= (1.0 - Dx);
                     green *= 0.5;
                     blue *= Dx;
                     avereduce = (1.0 - Dx + 0.5 + Dx) / 3.0;
                     red /= avereduce;
                     green /= avereduce;
                     blue /= avereduce;
                  }
                  // Channels are capped at 255 but not floored, and packed without alpha bits.
                  if (red > 255.0) red = 255.0;
                  if (green > 255.0) green = 255.0;
                  if (blue > 255.0) blue = 255.0;
                  m_RayTracingPanel.imageLight[ioffset] =
                     (((int) red) << 16) | (((int) green) << 8) | ((int) blue);
               }
            } else if(!nonormals) {
               // Unhit pixels are cleared, except in modes 0 and 1, where the copied image stays.
               m_RayTracingPanel.imageLight[ioffset] = 0;
            }
         }
      }
   }

   /**
    * Removes the segment from the list shared with the caller; null arguments or a null list do
    * nothing.
    */
   public void removeSegmentData(RayTracerData rayTracerData) {
      if (m_SegmentData != null && rayTracerData != null) {
         m_SegmentData.remove(rayTracerData);
      }
   }
}
