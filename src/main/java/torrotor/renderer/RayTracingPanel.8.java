package torrotor.renderer;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.BitSet;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.PickRay;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.ui.IDrawListener;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener
{
	CubeRenderer m_CubeRenderer;
	private RayTracer m_RayTracer;
	private RayTracerData m_Data = null;
	private ArrayList <RayTracerData> m_RTData = new ArrayList();
	ArrayList <RayTracerData> m_SegmentData = new ArrayList();
	private RayTracerData m_SegmentedDataUpper = null;
	private RayTracerData m_SegmentedDataLower = null;
	public boolean m_IsSuperimpose = false;
	public boolean m_IsSurgery = false;
	public boolean m_IsSegmentation = false;
	public boolean m_FastRendering = false;
	public boolean m_DoPreview = true;
	public boolean m_NeedToTrace = false;
	public boolean m_NeedToUpdateJava3D = true;
	protected int trueWidth;
	protected int trueHeight;
	protected int m_BufImgWidth;
	protected int m_BufImgHeight;
	protected BufferedImage m_BufImgLight;
	protected BufferedImage m_BufImgDbl;

	protected int m_VolumeCount = 0;
	public boolean m_ParallelProjection = true;
	private boolean m_Quickshot = false;
	private boolean m_AllowControlling = true;
	private Timer m_Timer;

	double[] execTimes = new double[100];
	int execTimesCount = 0;
	byte[][] m_SnapBuf;

	public void onQuickshot(boolean on)
	{
		m_Quickshot = on;
	}

	public static byte[] getArray8(DataBuffer rasterDB)
	{
		// Returns the image's backing byte array, so writes to it change the image. Returns null
		// for non-byte buffers.
		byte[] data = null;
		switch (rasterDB.getDataType())
		{
			case DataBuffer.TYPE_BYTE:
				data = ((DataBufferByte) rasterDB).getData();
				break;
		}
		return data;
	}

	public static byte[] getArray8(BufferedImage bi)
	{
		WritableRaster r = bi.getRaster();
		DataBuffer rDB = r.getDataBuffer();

		return getArray8(rDB);
	}

	public void updateThreshold(int threshold, boolean isAdjusting)
	{
		if (m_Data == null)
		{
			return;
		}
		// Tracing threads are waited on while m_Data is locked, so the threshold does not change
		// under a running trace.
		synchronized (m_Data)
		{
			waitThreadsToFinish();
			// An existing threshold mark is removed by zeroing m_MarkedThreshold and calling
			// markThreshold again. Only volumes that had a mark are touched.
			if (m_Data.m_MarkedThreshold > 0)
			{
				m_Data.m_MarkedThreshold = 0;
				m_Data.markThreshold();
			}

			if (m_IsSuperimpose)
			{
				// These loops start at index 1, so entry 0 of m_RTData is never touched here.
				for (int vol = 1; vol < m_VolumeCount; vol++)
				{
					if (m_RTData.get(vol).m_MarkedThreshold > 0)
					{
						m_RTData.get(vol).m_MarkedThreshold = 0;
						m_RTData.get(vol).markThreshold();
					}
				}
			}
			if (m_IsSurgery && m_SegmentData != null)
			{
				for (int vol = 1; vol < m_SegmentData.size() - 1; vol++)
				{
					if (m_SegmentData.get(vol).m_MarkedThreshold > 0 && m_SegmentData.get(vol).getCBoneSegment().isValid())
					{
						m_SegmentData.get(vol).m_MarkedThreshold = 0;
						m_SegmentData.get(vol).markThreshold();
					}
				}
			}
			if (m_IsSegmentation)
			{
				if (m_SegmentedDataUpper.m_MarkedThreshold > 0)
				{
					m_SegmentedDataUpper.m_MarkedThreshold = 0;
					m_SegmentedDataUpper.markThreshold();
				}
				if (m_SegmentedDataLower.m_MarkedThreshold > 0)
				{
					m_SegmentedDataLower.m_MarkedThreshold = 0;
					m_SegmentedDataLower.markThreshold();
				}
			}
			if (m_Timer != null)
			{
				m_Timer.stop();
			}

			// Fast rendering is enabled only while the slider is adjusting, a timer exists and
			// preview is on. The timer is restarted only in the adjusting case.
			if (isAdjusting && m_Timer != null && m_DoPreview)
			{
				m_FastRendering = true;
			}
			m_NeedToTrace = true;
			m_Data.m_Threshold = threshold;
			if (m_IsSuperimpose)
			{
				for (int vol = 1; vol < m_VolumeCount; vol++)
				{
					m_RTData.get(vol).m_Threshold = threshold;
				}
			}
			if (m_IsSurgery)
			{
				for (int vol = 0; vol < m_SegmentData.size(); vol++)
				{
					// Only segments whose bone segment is valid receive the new threshold.
					if (m_SegmentData.get(vol).getCBoneSegment().isValid())
					{
						m_SegmentData.get(vol).m_Threshold = threshold;
					}
				}
			}
			repaint();

			if (isAdjusting && m_Timer != null)
			{
				m_Timer.restart();
			}
		}
	}

	public void updateThreshold2(int threshold)
	{
		if (m_Data == null)
		{
			return;
		}

		waitThreadsToFinish();
		if (m_Timer != null)
		{
			m_Timer.stop();
		}

		// This variant always switches to fast rendering and always restarts the timer.
		m_FastRendering = true;
		m_NeedToTrace = true;
		m_Data.m_Threshold2 = threshold;
		if (m_IsSuperimpose)
		{
			for (int vol = 1; vol < m_VolumeCount; vol++)
			{
				m_RTData.get(vol).m_Threshold2 = threshold;
			}
		}
		repaint();

		if (m_Timer != null)
		{
			m_Timer.restart();
		}
	}

	public PickRay createPickRay(Canvas3D canvas, int x, int y)
	{
		Point3d eye_pos = new Point3d();
		Point3d mouse_pos = new Point3d();
		Vector3d direction = null;
		canvas.getCenterEyeInImagePlate(eye_pos);
		canvas.getPixelLocationInImagePlate(x, y, mouse_pos);
		if (m_ParallelProjection)
		{
			double width = canvas.getScreen3D().getPhysicalScreenWidth();
			double pixelSize = width / canvas.getSize().getWidth();
			Transform3D viewTransform = new Transform3D();

			m_CubeRenderer.universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTransform);
			Matrix4d matrix = new Matrix4d();
			viewTransform.get(matrix);

			// In parallel projection the ray origin is the pixel's offset from the canvas centre
			// in physical screen units. Y is flipped because screen y grows downward. For example,
			// an 800-pixel canvas on a 0.4 m wide screen gives pixelSize 0.0005, so x=500 maps to
			// 0.05.
			double xpos = x - canvas.getSize().getWidth() / 2.0;
			double ypos = canvas.getSize().getHeight() / 2.0 - y;

			eye_pos.x = xpos * pixelSize;
			eye_pos.y = ypos * pixelSize;
			eye_pos.z = 0;
			viewTransform.transform(eye_pos);
			// The direction is the negated third column of the view matrix, so every ray runs
			// parallel to the viewing axis.
			direction = new Vector3d(-matrix.m02, -matrix.m12, -matrix.m22);
		}
		else
		{
			// In perspective projection the ray runs from the eye through the pixel, with both
			// points moved to virtual-world coordinates first.
			Transform3D motion = new Transform3D();
			canvas.getImagePlateToVworld(motion);
			motion.transform(eye_pos);
			motion.transform(mouse_pos);
			direction = new Vector3d(mouse_pos);
			direction.sub(eye_pos);
		}
		return new PickRay(eye_pos, direction);
	}

	public void setAllowControlling(boolean value)
	{
		m_AllowControlling = value;
	}

	public boolean getAllowControlling()
	{
		return m_AllowControlling;
	}

	public SurfaceModel getRenderingSnapshot()
	{
		if (m_BufImgLight == null || m_BufImgDbl == null)
		{
			return null;
		}
		// The texture starts at the size of m_BufImgDbl, with the lit image scaled to trueWidth x
		// trueHeight inside it.
		BufferedImage biPreTex = new BufferedImage(m_BufImgDbl.getWidth(), m_BufImgDbl.getHeight(), BufferedImage.TYPE_3BYTE_BGR);

		Graphics2D g2dTex = (Graphics2D) biPreTex.getGraphics();
		g2dTex.drawImage(m_BufImgLight, 0, 0, trueWidth, trueHeight, null);
		g2dTex.dispose();

		Point3f[] verticesF = new Point3f[m_BufImgWidth * m_BufImgHeight];

		for (int i = 0; i < m_BufImgHeight; i++)
		{
			for (int j = 0; j < m_BufImgWidth; j++)
			{
				// The hit buffer holds three values per pixel. For row 2, column 5 of a 100-wide
				// image, ioffset is 205 and offset3 is 615. A pixel with any NaN component has no
				// surface hit and gets a null vertex.
				int ioffset = i * m_BufImgWidth + j;
				int offset3 = 3 * ioffset;
				if (isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 2]) || isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 0]) || isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 1]))
				{
					verticesF[i * m_BufImgWidth + j] = null;
				}
				else
				{
					// The axes are reordered, so hit component 2 becomes x, 0 becomes y and 1
					// becomes z. The volume centre, converted to the same units by m_VoxelSize, is
					// subtracted so the mesh is centred on the origin.
					verticesF[i * m_BufImgWidth + j] = new Point3f((float) (m_RayTracer.m_HitBuffer[offset3 + 2] - m_Data.m_CenterX * m_Data.m_VoxelSize), (float) (m_RayTracer.m_HitBuffer[offset3 + 0] - m_Data.m_CenterY * m_Data.m_VoxelSize), (float) (m_RayTracer.m_HitBuffer[offset3 + 1] - m_Data.m_CenterZ * m_Data.m_VoxelSize));
				}
			}
		}

		// disable triangles that span a large depth jump between neighbouring hits
		boolean[] disabledTriangleArray = new boolean[(m_BufImgWidth - 1) * (m_BufImgHeight - 1) * 2];
		// Each cell of four neighbouring pixels becomes two triangles. Index 2*cell is the one at
		// (i,j), (i,j+1), (i+1,j), and 2*cell+1 is the one at (i+1,j+1), (i,j+1), (i+1,j). A
		// triangle is disabled when an edge's squared length exceeds 400, meaning the edge is
		// longer than 20. Triangles with a null corner are not flagged here. For a 4x3 image the
		// array holds 3*2*2 = 12 entries.
		for (int i = 0; i < m_BufImgHeight - 1; i++)
		{
			for (int j = 0; j < m_BufImgWidth - 1; j++)
			{
				if (verticesF[i * m_BufImgWidth + j] != null && verticesF[i * m_BufImgWidth + j + 1] != null && verticesF[(i + 1) * m_BufImgWidth + j] != null)
				{
					if (verticesF[i * m_BufImgWidth + j].distanceSquared(verticesF[i * m_BufImgWidth + j + 1]) > 400f || verticesF[i * m_BufImgWidth + j].distanceSquared(verticesF[(i + 1) * m_BufImgWidth + j]) > 400f)
					{
						disabledTriangleArray[2 * (i * (m_BufImgWidth - 1) + j)] = true;
					}
				}
				if (verticesF[(i + 1) * m_BufImgWidth + j + 1] != null && verticesF[i * m_BufImgWidth + j + 1] != null && verticesF[(i + 1) * m_BufImgWidth + j] != null)
				{
					if (verticesF[(i + 1) * m_BufImgWidth + j + 1].distanceSquared(verticesF[i * m_BufImgWidth + j + 1]) > 400f || verticesF[(i + 1) * m_BufImgWidth + j + 1].distanceSquared(verticesF[(i + 1) * m_BufImgWidth + j]) > 400f)
					{
						disabledTriangleArray[2 * (i * (m_BufImgWidth - 1) + j) + 1] = true;
					}
				}
			}
		}

		Matrix4d offset = new Matrix4d();
		offset.setIdentity();

		int minX = m_BufImgWidth - 1;
		int maxX = 0;
		int minY = m_BufImgHeight - 1;
		int maxY = 0;
		for (int i = 0; i < m_BufImgHeight; i++)
		{
			for (int j = 0; j < m_BufImgWidth; j++)
			{
				int ioffset = i * m_BufImgWidth + j;
				int offset3 = 3 * ioffset;
				if (offset3 != 0 && !isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 2]))
				{
					if (j < minX)
					{
						minX = j;
					}
					if (i < minY)
					{
						minY = i;
					}
					if (j > maxX)
					{
						maxX = j;
					}
					if (i > minY)
					{
						maxY = i;
					}
				}
			}
		}
		// The thumbnail is square: the longer extent plus 10% padding on each side, scaled to 300
		// pixels. For example, xl=200 and yl=120 give padding 20, side 240 and scale 1.25.
		int xl = maxX - minX;
		int yl = maxY - minY;
		int side = Math.max(xl, yl);
		int padding = (int) (0.1 * side);
		side += 2 * padding;
		double scale = 300.0 / side;

		BufferedImage biThumb = new BufferedImage(300, 300, BufferedImage.TYPE_3BYTE_BGR);
		BufferedImage biTexture = biPreTex ;
		// The texture is resampled to the hit-buffer resolution so that each texel lines up with
		// one vertex of verticesF.
		if(biPreTex.getWidth() != m_BufImgWidth || biPreTex.getHeight() != m_BufImgHeight)
		{
			biTexture =  new BufferedImage(m_BufImgWidth, m_BufImgHeight, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g2d = (Graphics2D) biTexture.getGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.drawImage(biPreTex, 0, 0, biTexture.getWidth() - 1, biTexture.getHeight() - 1, 0, 0, biPreTex.getWidth() - 1, biPreTex.getHeight() - 1, null);
			g2d.dispose();
		}
		Graphics2D g2d = (Graphics2D) biThumb.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// The longer axis spans the area between the paddings, and the shorter axis is centred by
		// half the difference. With the numbers above, the top edge is at (20+40)*1.25 = 75.
		if (xl > yl)
		{
			g2d.drawImage(biTexture, (int) (scale * padding + 0.5), (int) (scale * (padding + (xl - yl) / 2) + 0.5), (int) (scale * (padding + xl) + 0.5), (int) (scale * (padding + (xl - yl) / 2 + yl) + 0.5), minX, minY, maxX, maxY, null);
		}
		else
		{
			g2d.drawImage(biTexture, (int) (scale * (padding + (yl - xl) / 2) + 0.5), (int) (scale * padding + 0.5), (int) (scale * (padding + (yl - xl) / 2 + xl) + 0.5), (int) (scale * (padding + yl) + 0.5), minX, minY, maxX, maxY, null);
		}
		g2d.dispose();

		CImage imageData = RxVersionConverter.createCImageFromRenderingSnapshot(m_BufImgWidth, m_BufImgHeight, verticesF, disabledTriangleArray, biTexture, biThumb);
		return new SurfaceModel(imageData);
	}

	public class TextUndoPoint
	{
		BufferedImage m_bi;
		int m_xOffset;
		int m_yOffset;
		Vector3d[] m_vecRayCorners;
		Vector3d[] m_vecEyeCorners;
	}

	public class UndoPoint
	{
		boolean m_isText;
		Integer m_point;

		public UndoPoint(boolean isText, int point)
		{
			m_isText = isText;
			m_point = point;
		}
	}

	int totaltris = 0;
	boolean m_DrawMode = false;
	boolean m_DrawAreaMode = false;
	boolean m_DrawAreaRemoveMode = false;
	boolean m_DrawAreaExtractionMode = false;
	boolean m_DrawGuideMode = false;
	boolean m_DrawRemoveMode = false;
	boolean m_DrawStrutMode = false;
	double m_DrawStrength = 0.1;
	int m_RemoveRadius = 20;
	Vector3d m_DrawStrutStart;
	IDrawListener m_DrawListener;
	BufferedImage m_PaintOverlay;
	public BufferedImage m_PaintOverlay2;
	Point m_DownPoint = null;
	ArrayList<Point> m_DrawPoints;
	ArrayList<Point2D.Double> m_FilteredPoints;
	TexturePaint m_TextureForExtraction = null;
	short[][] m_DataBackup;
	public ArrayList<Vector3f> m_RemoveRays;
	public ArrayList<Float> m_RemoveScales;
	public ArrayList<Vector3f> m_RemoveHits;
	public ArrayList<UndoPoint> m_UndoPoints;
	public ArrayList<TextUndoPoint> m_TextUndoPoints;
	public int m_CurrentUndoPoint;
	int m_TextXS;
	int m_TextYS;
	int m_TextZS;
	int m_TextMinX;
	int m_TextMinY;
	int m_TextMinZ;
	short[][] m_TextVol;

	/**
	 * m_CleanData and m_HadCleanData are kept.
	 */
	public void clearDrawBuffers()
	{
		m_TextVol = null;
		m_DataBackup = null;
		m_DrawPoints = null;
		m_FilteredPoints = null;
		m_RemoveRays = null;
		m_RemoveScales = null;
		m_RemoveHits = null;
		m_UndoPoints = null;
		m_TextUndoPoints = null;
		m_PaintOverlay = null;
		m_PaintOverlay2 = null;
	}

	public void clearGuideTextBuffer()
	{
		m_TextVol = null;
	}

	public void setDrawMode(boolean on, boolean area, boolean areaRemove, boolean remove, boolean strut, boolean toothExtraction, IDrawListener listener, boolean repaint)
	{
		m_DrawAreaRemoveMode = areaRemove;
		m_DrawAreaExtractionMode = toothExtraction;
		// The area-remove and extraction flags are set first, then the call is delegated with
		// guide mode on.
		setDrawMode(on, area, remove, strut, listener, repaint, true);
	}

	public void setDrawAreaRemoveMode(boolean areaRemove)
	{
		m_DrawAreaRemoveMode = areaRemove;
	}

	public void setDrawAreaExtractionMode(boolean extraction)
	{
		m_DrawAreaExtractionMode = extraction;
	}

	public void setDrawMode(boolean on, boolean area, boolean remove, boolean strut, IDrawListener listener, boolean repaint, boolean guide)
	{
		RxLogWriter.LOG.debug("RayTracingPanel:setDrawMode:new:on:" + on + ":area:" + area + ":remove:" + remove);
		RxLogWriter.LOG.debug("RayTracingPanel:setDrawMode:old:on:" + m_DrawMode + ":area:" + m_DrawAreaMode + ":remove:" + m_DrawRemoveMode);
		// Leaving remove mode re-marks the threshold on volume 0.
		if (!on && m_DrawRemoveMode)
		{
			m_RTData.get(0).markThreshold();
		}
		if (!on && m_DrawStrutMode)
		{
			// An empty mask hides every child of the STL import switch. m_NeedToUpdateJava3D makes
			// the next paint push this change to the scene.
			BitSet children = new BitSet(10);
			m_CubeRenderer.m_STLImportSwitch.setChildMask(children);
			m_NeedToUpdateJava3D = true;
			repaint();
		}
		m_DrawMode = on;
		m_DrawAreaMode = area;
		m_DrawGuideMode = guide;
		if (m_DrawGuideMode)
		{
			m_DrawStrength = 0.5;
		}
		else
		{
			m_DrawStrength = 1.3;
		}
		m_DrawRemoveMode = remove;
		m_DrawStrutMode = strut;
		m_DrawListener = listener;
		if (on)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			// Overlays are created at the current panel size only if absent, so a later resize
			// keeps the old size. Turning draw mode off discards them.
			if (m_PaintOverlay == null)
			{
				m_PaintOverlay = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			}
			if (m_PaintOverlay2 == null)
			{
				m_PaintOverlay2 = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			}
		}
		else
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_PaintOverlay = null;
			m_PaintOverlay2 = null;

			// The repaint flag only matters when draw mode is being turned off.
			if (repaint)
			{
				repaint();
			}
		}

	}

	public short[][] m_CleanData = null;
	public boolean m_HadCleanData = false;

	public void setCleanedVolumeBytes(byte[] bytes)
	{
		RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolumeBytes:unzipping volume data from:" + bytes.length);
		short[][] data = FileTools.unzipToShortArray(bytes);
		// A null unzip result keeps any previously held clean data.
		if (data != null)
		{
			m_CleanData = data;
		}
		else
		{
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolumeBytes:got null data");
		}
	}

	public void setCleanedData(short[][] data)
	{
		RayTracerData rtdata = m_RTData.get(0);
		short[][] oldd = rtdata.m_Data;
		oldd = new short[oldd.length][];
		for (int z = 0; z < oldd.length; z++)
		{
			oldd[z] = new short[m_CleanData[z].length];
			System.arraycopy(m_CleanData[z], 0, oldd[z], 0, oldd[z].length);
		}
		rtdata.m_Data = oldd;
		if (m_RayTracer != null)
		{
			m_RayTracer.setMainData();
		}
	}

	public void setCleanedVolume()
	{
		if (m_CleanData != null)
		{
			m_HadCleanData = true;
			RayTracerData rtdata = m_RTData.get(0);
			short[][] oldd = rtdata.m_Data;

			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:setting volume data:" + m_CleanData.length + ":" + oldd.length);
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:clean data:" + m_CleanData + ":old:" + oldd);

			// The current volume is kept in m_DataBackup before it is replaced.
			m_DataBackup = oldd;
			oldd = new short[oldd.length][];
			// Each slice is copied so that edits to the traced volume never write into
			// m_CleanData. The slice count comes from the current volume and the row lengths come
			// from m_CleanData.
			for (int z = 0; z < oldd.length; z++)
			{
				oldd[z] = new short[m_CleanData[z].length];
				System.arraycopy(m_CleanData[z], 0, oldd[z], 0, oldd[z].length);
			}
			rtdata.m_Data = oldd;
			if (m_RayTracer != null)
			{
				// setMainData makes the tracer pick up the replaced slice arrays.
				m_RayTracer.setMainData();
			}

			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:backup data:" + m_DataBackup + ":rtdata.m_Data:" + rtdata.m_Data);

			m_RemoveRays = new ArrayList<>();
			m_RemoveScales = new ArrayList<>();
			m_RemoveHits = new ArrayList<>();
			m_UndoPoints = new ArrayList<>();
			// Edit lists are reset and the undo position starts at 1. revertedPreviousEdits
			// reports true once it returns to 0.
			m_CurrentUndoPoint = 1;
		}
		else
		{
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:clean data IS NULL!");
			m_HadCleanData = false;
		}
	}

	public boolean revertedPreviousEdits()
	{
		if (m_HadCleanData && m_CurrentUndoPoint == 0)
		{
			return true;
		}
		return false;
	}

	public boolean hasCleanOperations()
	{
		if (m_RemoveRays == null || m_RemoveRays.size() == 0)
		{
			return false;
		}
		if ((m_CurrentUndoPoint == 0) || (m_RTData == null) || (m_RTData.size() == 0))
		{
			return false;
		}
		if (m_HadCleanData && ((m_CurrentUndoPoint == 1 && m_RemoveRays.size() == 0)))
		{
			return true;
		}
		return true;
	}

	public byte[] getCleanedVolumeBytes()
	{
		// Returns null when no removal was recorded, when the undo position is 0 or when no volume
		// is loaded.
		if (m_RemoveRays == null || m_RemoveRays.size() == 0)
		{
			return null;
		}
		if ((m_CurrentUndoPoint == 0) || (m_RTData == null) || (m_RTData.size() == 0))
		{
			return null;
		}
		if (m_HadCleanData && ((m_CurrentUndoPoint == 1 && m_RemoveRays.size() == 0)))
		{
			return null;
		}
		short[][] data = m_RTData.get(0).m_Data;

		RxLogWriter.LOG.debug("RayTracingPanel:getCleanedVolumeBytes:zipping volume data...");
		byte[] zipped = FileTools.zipShortArray(data, m_RTData.get(0).m_VoxelsY);
		RxLogWriter.LOG.debug("RayTracingPanel:getCleanedVolumeBytes:zipping volume data:" + zipped.length);
		return zipped;
	}

}
