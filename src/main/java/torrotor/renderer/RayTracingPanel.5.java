package torrotor.renderer;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicIntegerArray;
import javax.media.j3d.Shape3D;
import javax.swing.JPanel;
import torrotor.ui.AbstractSlicePanel;

import ralradex.concurrent.AtomicDouble;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.ImageTools;

/**
 * Panel that paints a ray-traced volume view. The trace runs at a reduced buffer size, is scaled
 * up into the panel-sized double buffer m_BufImgDbl, and Java3D overlays are then drawn on top.
 */
public class RayTracingPanel extends JPanel implements ISegmentChangeListener 
{
	CubeRenderer 								m_CubeRenderer;
	private RendererPanelRT 					m_RenderingPanel 			= null;
	
	private RayTracer							m_RayTracer;
	private J3DPanelRT 							m_J3DPanel;
	public boolean 								m_UseJ3DRendering 			= true;
	protected boolean 							m_OpenGLRendering 			= true;
	
	// non-static rendering parameters
	private RayTracerData 						m_Data 						= null;
	private ArrayList<RayTracerData> 			m_RTData 					= new ArrayList<RayTracerData>();
	ArrayList<RayTracerData> 					m_SegmentData 				= new ArrayList<RayTracerData>();
	
	private RayTracerData 						m_SegmentedDataUpper 		= null;
	private RayTracerData 						m_SegmentedDataLower 		= null;
	
	public boolean 								m_IsCephDialog 				= false;
	public boolean 								m_IsSuperimpose 			= false;
	public boolean 								m_IsSurgery 				= false;
	public boolean 								m_IsSegmentation 			= false;
	public int									m_RendQual = 1;
	public boolean								m_FastRendering = false; 
	public int									m_Divisor = 2;	// scaledown factor
	
	public int									m_LightMode = 0;
	
	// state members
	public boolean 								m_NeedToDrawSurface 		= false;
	
	public boolean 								m_NeedToTrace 				= false;
	public boolean 								m_NeedToUpdateGeometry 		= true;
	public boolean 								m_NeedToUpdateJava3D 		= true;
	public boolean								m_DoDistanceBlur = false;
	private boolean 							m_ShowJava3D 				= true;
	private boolean 							m_NeedToUpdateVOIShape 		= true;
	private boolean 							m_NeedToUpdateProfileShape 	= true;
	
	public boolean 								m_NeedToUpdateRulers 		= false;
	
	protected double 							m_Tilt 						= 0.0;
	protected double 							m_Pan 						= -Math.PI / 2;
	protected double 							m_CurPan,m_CurTilt;
	
	protected double 							m_LightPan, m_LightTilt;
	protected double 							m_CurLightPan, m_CurLightTilt;
	
	protected volatile double 					m_MaxDistance;
	public double 								m_TraceStepLen;
	
	protected int 								trueWidth;
	protected int 								trueHeight;
	protected int 								m_BufImgWidth;
	protected int 								m_BufImgHeight;
	protected BufferedImage 					m_BufSTL;
	protected BufferedImage 					m_BufImg;
	protected BufferedImage 					m_BufImgLight;
	protected BufferedImage 					m_BufImgDbl;
	
	protected BufferedImage 					m_BufImgBlur;
	protected BufferedImage 					m_BufImgBlur2;
	
	protected BufferedImage 					m_LastBufImg;
	protected BufferedImage 					m_LastBufImgLight;	
	
	public int[] 								image;
	public int[] 								imageLight;
	
	protected AtomicDouble 						m_MaxDepth;
	protected AtomicDouble 						m_MinDepth;
	int											m_DepthHistoBuckets = 256;
	AtomicIntegerArray 								m_DepthHisto;
	
	protected int 								m_SegmentCount 				= 0;
	protected int 								m_VolumeCount 				= 0;
	
	private boolean 							m_InitDone 					= false;
	
	private int 								m_CPUcount 					= 1;
	private boolean 							m_Quickshot 				= false;
	
	private long 								startTime 					= 0;
	
	public int 									m_ForcedWidth,m_ForcedHeight;
	
	boolean 									m_HadChildrenLastTime = false;
	
	@SuppressWarnings("restriction")
	int count = 0;
	/**
	 * Paints the current view. Tracing, shading, blurring and scaling run only when a state flag
	 * asks for them. Otherwise the cached double buffer is drawn again.
	 */
	@SuppressWarnings("restriction")
	public void paintRenderedImage(Graphics g) 
	{	
		// don't paint without graphics context!
		if (g == null)
			return;
		
		// Every blocking condition is checked and logged before returning, so the log shows all
		// reasons that held at once.
		boolean nop = false;
		long t1 = System.nanoTime();
		
		// don't paint if we are not ready 
		if (!m_InitDone)
		{ 
			nop = true;
			RxLogWriter.LOG.debug("RayTracingPanel:paint:init not done"); 
		}
		
		if (m_RenderingPanel!=null)	// during image open
			if (m_RenderingPanel.m_InSetCImage)
				{ 
					nop = true;
					RxLogWriter.LOG.debug("RayTracingPanel:paint:blocked via renderer panel flag during image open"); 
				}
		if (m_RenderingPanel!=null)	// during image setup
			if (m_RenderingPanel.m_InSetImageToRenderer)
				{ 
					nop = true;
					RxLogWriter.LOG.debug("RayTracingPanel:paint:still setting image, don't paint yet");
				}
		if (m_RenderingPanel!=null)	// during image setup
			if (m_RenderingPanel.m_InSetImageToRenderer2 && m_IsSuperimpose)
				{ 
					nop = true;
					RxLogWriter.LOG.debug("RayTracingPanel:paint:still setting image, don't paint yet");
				}
		if (m_RenderingPanel!=null)	// during surgery submodule setup
			if (m_RenderingPanel.m_InSelectSubModule)
				{ 
					nop = true;
					RxLogWriter.LOG.debug("RayTracingPanel:paint:still setting submodule, don't paint yet");
				}
	
		if (nop)
			return;
			
		// A retrace needs a surface redraw, and a surface redraw needs the Java3D overlays
		// repainted.
		if (m_NeedToTrace)
			m_NeedToDrawSurface = true; 
		if (m_NeedToDrawSurface) 
		{ 
			m_NeedToUpdateJava3D = true; 
		}
		
		
		boolean has_visible_overlays = false;
		if ((m_BufImgDbl!=null)) 
		{
			
			if (m_NeedToUpdateJava3D && (m_CubeRenderer!=null))
			{
				boolean nochildren = true;
				if (m_ShowJava3D)
				{					
					boolean res[] = m_CubeRenderer.hasNoChildrenToDraw();
					nochildren = res[0];
					has_visible_overlays = res[1];					
				}
				if (nochildren==true)
				{
					// If overlays existed on the last paint but none exist now, one more Java3D
					// pass is still made so the old overlays are painted over.
					if (m_HadChildrenLastTime==false) // if no children before
					{
						m_NeedToUpdateJava3D = false; // nothing to paint with java3d
					}
				}

				if (m_HadChildrenLastTime)
					has_visible_overlays=true;
				m_HadChildrenLastTime = !nochildren;// remember for the next paint
			}
  		   	
			// Fast path: nothing is dirty, so only the cached double buffer is shown. Rulers are
			// drawn only further down, so this path shows none.
			if ((m_NeedToTrace==false)
				&&
				(m_NeedToUpdateVOIShape==false)
				&&
				(m_NeedToUpdateGeometry==false)
				&&	
				(m_NeedToUpdateJava3D==false)
				&&
				(m_NeedToDrawSurface==false)
				
				)
			{
				// all good, just redraw
				if (g!=null)
					g.drawImage(m_Quickshot?ImageTools.invertImage(m_BufImgDbl):m_BufImgDbl,0,0,null);
				
				return;
			}
			
				   
		}
		
		
		
		// get target width/height			
		if ((m_ForcedWidth>10)&&(m_ForcedHeight>10))
		{
			// A forced size is used only when both sides exceed 10. The panel size is grown by 2
			// to match the fill from -1,-1 below.
			trueWidth = m_ForcedWidth;
			trueHeight = m_ForcedHeight;
		}
		else
		{
			trueWidth = getWidth() + 2;
			trueHeight = getHeight() + 2;	
		}

		if (((m_SegmentData.size()==0) && (m_RTData.size()==0))
			|| 
			(m_Data==null)
			|| 
			(m_Data.m_Data==null)
			|| 
			(m_Data.m_SSmallData==null)
			|| 
			(m_Data.m_EYE==null))
		{
			if (g!=null)
			{
				// initial state, draw black background
				g.setColor(Color.BLACK);
				g.fillRect(-1,-1,trueWidth,trueHeight);
			}
			return;
		}		
		
		// While any threshold is being marked, nothing is painted and the previous screen content
		// stays.
		if (m_Data.m_MarkingThreshold==true)
			return;
		
		if (m_IsSuperimpose==true)
		{
			boolean markingThreshold = false;
			for (int vol = 1 ; vol < m_RTData.size();vol++)
				if (m_RTData.get(vol).m_MarkingThreshold==true)
				{
					markingThreshold= true;
					break;
				}
				else
					markingThreshold= false;
			if (markingThreshold)
				return;		
		}
		
		if (m_IsSurgery==true)
		{
			boolean markingThreshold = false;
			for (int segment = 1 ; segment < m_SegmentData.size();segment++)
				if (m_SegmentData.get(segment).m_MarkingThreshold==true)
				{
					markingThreshold= true;
					break;
				}
				else
					markingThreshold= false;
			if (markingThreshold)
			return;		
		}
		
		if (m_IsSegmentation)
		{
			// In segmentation mode both the upper and the lower data must be set here.
			if ((m_SegmentedDataUpper.m_MarkingThreshold==true)||
				(m_SegmentedDataLower.m_MarkingThreshold==true))
				return;
		}
		
		m_BufImgWidth = trueWidth;
		m_BufImgHeight = trueHeight;
			
		// Trace size limit per quality: 256 by default, 512 for 1, 768 for 2, 1024 for 4. Quality
		// 3 is in effect unlimited and forces a full retrace on every paint.
		int maxd = 256;
		if (m_RendQual == 1)
			maxd = 512;
		if (m_RendQual == 2)
			maxd = 768;
		if (m_RendQual == 3)
		{
			maxd = 9999;
			m_NeedToTrace = true;
			m_NeedToDrawSurface = true; 
			m_NeedToUpdateJava3D = true; 
			m_NeedToUpdateGeometry = true; 
		}
		if (m_RendQual == 4)
		{
			maxd = 1024;
			m_BufImgWidth = trueWidth;
			m_BufImgHeight = trueHeight;						
		}
		// The aspect ratio is kept. For example, a 1600x900 target at quality 1 becomes 512 x
		// (512/1600*900) = 512x288.
		if (m_BufImgWidth > maxd)
		{
			double scale = ((double) maxd) / trueWidth;
			m_BufImgWidth = maxd;
			m_BufImgHeight = (int) (((double) scale) * trueHeight);
		}
		if (m_BufImgHeight > maxd)
		{
			double scale = ((double) maxd) / trueHeight;
			m_BufImgHeight = maxd;
			m_BufImgWidth = (int) (((double) scale) * trueWidth);
		}	
		
		if ((m_FastRendering)&&(m_Divisor>1))
		{
			// With divisor 2, 512x288 becomes 256x144. A quotient not divisible by the divisor is
			// bumped by one, so with divisor 4, 300 becomes 75 and then 76.
			m_BufImgWidth = m_BufImgWidth/m_Divisor;
			m_BufImgHeight = m_BufImgHeight/m_Divisor;
			if ((m_BufImgWidth%m_Divisor)!=0)
				m_BufImgWidth++;
			if ((m_BufImgHeight%m_Divisor)!=0)
				m_BufImgHeight++;
		}
		else m_FastRendering = false;
	
		// reallocate whenever the buffer size changes
		if ((m_BufImg == null)||(m_BufImg.getWidth()!=m_BufImgWidth)||(m_BufImg.getHeight()!=m_BufImgHeight))
		{
			boolean uselast =false;
			// reuse the previous buffers if they have the needed size
			if ((m_LastBufImg!=null)&&
				(m_LastBufImg.getWidth()==m_BufImgWidth)&&
				(m_LastBufImg.getHeight()==m_BufImgHeight))
			{	
				BufferedImage t = m_BufImg;
				m_BufImg = m_LastBufImg;
				m_LastBufImg = t;
				t = m_BufImgLight;
				m_BufImgLight = m_LastBufImgLight;
				m_LastBufImgLight = t;
				
				m_RayTracer.updateLastBuffers();
												
				if (m_Data.m_Threshold2>0)
					m_RayTracer.allocateSoftTissueBuffers();
					
				// With a soft tissue threshold but no second hit buffer, the swapped buffers are
				// not usable, so fresh buffers are allocated below.
				if ((m_Data.m_Threshold2>0)&&(m_RayTracer.m_HitBuffer2==null))
					uselast = false;
				else
				uselast = true;
			}
			
			
			if (!uselast)
			{	
				// save buffers 
				if (m_BufImg!=null)
				{
					// The outgoing buffers become the "last" generation. Only one older generation
					// is kept.
					m_LastBufImg = m_BufImg;
					m_LastBufImgLight = m_BufImgLight;
					
					m_RayTracer.m_LastCutImg = m_RayTracer.m_CutImg;
					m_RayTracer.m_LastAlphaImg = m_RayTracer.m_AlphaImg;
				
					m_RayTracer.m_LastHitBuffer = m_RayTracer.m_HitBuffer;
					m_RayTracer.m_LastHitBuffer2 = m_RayTracer.m_HitBuffer2;
				
					m_RayTracer.m_LastDepthBuffer = m_RayTracer.m_DepthBuffer;
					m_RayTracer.m_LastIndexBuffer = m_RayTracer.m_IndexBuffer;
					m_RayTracer.m_LastDepthBuffer2 = m_RayTracer.m_DepthBuffer2;
					m_RayTracer.m_LastIndexBuffer2 = m_RayTracer.m_IndexBuffer2;
				
					m_RayTracer.m_LastGrayBuffer = m_RayTracer.m_GrayBuffer;
				}
				
				m_BufImg = new BufferedImage(m_BufImgWidth, m_BufImgHeight, BufferedImage.TYPE_INT_RGB);
				m_BufImgLight = new BufferedImage(m_BufImgWidth, m_BufImgHeight, BufferedImage.TYPE_INT_RGB);
				
				m_RayTracer.m_CutImg = new boolean[m_BufImgWidth * m_BufImgHeight];
				m_RayTracer.m_AlphaImg = new boolean[m_BufImgWidth * m_BufImgHeight];
				
				// Three doubles per pixel.
				m_RayTracer.m_HitBuffer = new double[m_BufImgWidth * m_BufImgHeight * 3];

				m_RayTracer.m_DepthBuffer = new double[m_BufImgWidth * m_BufImgHeight];
				
				m_RayTracer.m_IndexBuffer = new int[m_BufImgWidth * m_BufImgHeight];
				
				if (m_Data.m_Threshold2>0)
					m_RayTracer.allocateSoftTissueBuffers();
				else
					m_RayTracer.clearSoftTissueBuffers();
				
				m_RayTracer.m_GrayBuffer = new short[m_BufImgWidth * m_BufImgHeight];			
				
				m_RayTracer.allocateNormalBuffers();
			}
									
			// re-calculation is needed
			image = ImageTools.getArray24(m_BufImg);
			// image and imageLight must be fetched again whenever the buffer images change.
			imageLight = ImageTools.getArray24(m_BufImgLight);
			// New or swapped buffers do not hold a trace of the current view, so a retrace is
			// forced.
			m_NeedToTrace = true;
		}
		
		// allocate double buffer if needed
		if ((m_BufImgDbl == null) || (m_BufImgDbl.getWidth() != trueWidth) || (m_BufImgDbl.getHeight() != trueHeight))
		{
			m_BufImgDbl = new BufferedImage(trueWidth,trueHeight, BufferedImage.TYPE_INT_ARGB);
			if (m_OpenGLRendering)
				m_BufSTL = new BufferedImage(trueWidth,trueHeight, BufferedImage.TYPE_INT_ARGB);
			else
				m_BufSTL = new BufferedImage(trueWidth,trueHeight, BufferedImage.TYPE_INT_RGB);
		}

		if (m_NeedToUpdateVOIShape)
		{
			if (m_J3DPanel!=null)
			{
				Shape3D	shape = m_J3DPanel.getVOIShape();		
				shape.removeAllGeometries();
				shape.addGeometry(getVOIShapeGeometry());
			}
			m_NeedToUpdateVOIShape = false;
		}
		
		// This is set on every paint, so the ceph profile shape is rebuilt each time.
		m_NeedToUpdateProfileShape = true;
		if (m_NeedToUpdateProfileShape && (m_IsCephDialog==true))
		{
			if (m_J3DPanel!=null)
			{
				Shape3D shape = m_J3DPanel.getProfileShape();	
				shape.removeAllGeometries();				
				shape.addGeometry(m_J3DPanel.getTexturePlane().getTexturePlaneGeometry());
			}
			m_NeedToUpdateProfileShape = false;
		}
		
		
		if (m_NeedToTrace)
		{	
			// Min and max start at opposite extremes so the first traced depth replaces both. The
			// histogram starts empty.
			m_MaxDepth = new AtomicDouble(-Double.MAX_VALUE);
			m_MinDepth = new AtomicDouble(Double.MAX_VALUE);
			m_DepthHisto = new AtomicIntegerArray(m_DepthHistoBuckets);
			// Hit buffers are reset to NaN so that no value from an earlier trace survives.
			if (m_RayTracer.m_HitBuffer2!=null)
			{
				for (int i = 0; i < m_RayTracer.m_HitBuffer.length; i++)
				{
					m_RayTracer.m_HitBuffer[i] = Double.NaN;
				}
				for (int i = 0; i < m_RayTracer.m_HitBuffer2.length; i++)
				{
					m_RayTracer.m_HitBuffer2[i] = Double.NaN;
				}				
			}
			else
			if (m_RayTracer.m_HitBuffer!=null)
			{				
				for (int i = 0; i < m_RayTracer.m_HitBuffer.length; i++)
				{
					m_RayTracer.m_HitBuffer[i] = Double.NaN;
				}
			}
		}

		m_Data.updateEyePosition();
		if (m_IsSuperimpose)
		{
			// Superimposed volumes are counted from index 1. Surgery segments are bounded by both
			// the count and the list size.
			for (int vol = 1 ; vol < m_VolumeCount ; vol++)
				if (m_RTData.get(vol).m_IsVisible)
					m_RTData.get(vol).updateEyePosition();	
		}
		
		if (m_IsSurgery)
		{
			for (int segment = 0 ; segment < Math.min(m_SegmentCount,m_SegmentData.size()); segment++)
				if (m_SegmentData.get(segment).m_IsVisible)
					m_SegmentData.get(segment).updateEyePosition();	
		}

		startTime = System.nanoTime();

		// Workers are created on the first trace.
		if (m_RayTracer.workers==null)
			m_RayTracer.initRayTracerWorkers();
		
		if (m_NeedToDrawSurface || m_NeedToUpdateJava3D )
		{
			m_RayTracer.traceLines();
			if (!m_IsSegmentation)
				colorFromGrayLevels();			

			if (m_NeedToTrace)
			{
				// max depth correction!
				if (m_DoDistanceBlur)
				{
					int count =0;
					for (int i = 0 ; i < m_DepthHistoBuckets;i++)
						count +=m_DepthHisto.get(i);
						
					// The 10% tails of the depth histogram are cut off. For example, 1000 samples
					// give minc 100. With m_MaxDistance 200 and minpos 32, the min depth is
					// 200*32/256 = 25. An empty histogram gives minc 0, so minpos is 0 and maxpos
					// is 255.
					int minc = count*10/100;
					
					int minpos = 0;
					int count2 = 0;
					for (int i = 0 ; i < m_DepthHistoBuckets;i++)
					{
						count2 +=m_DepthHisto.get(i);
						if (count2>=minc)
						{
							minpos = i;
							break;
						}
					}
					
					count2 = 0;
					int maxpos = 0;
					for (int i = m_DepthHistoBuckets-1 ; i >=0;i--)
					{
						count2 +=m_DepthHisto.get(i);
						if (count2>=minc)
						{
							maxpos = i;
							break;
						}
					}
					
					m_MinDepth.set(m_MaxDistance*(((double)minpos)/((double)m_DepthHistoBuckets)));
					m_MaxDepth.set(m_MaxDistance*(((double)maxpos)/((double)m_DepthHistoBuckets)));

				
				}
			}
				
			// Remember the angles this image was traced with.
			m_CurPan = m_Pan;
			m_CurTilt = m_Tilt;			
			
			m_CurLightPan = m_LightPan;
			m_CurLightTilt = m_LightTilt;
					
			if (m_NeedToDrawSurface)
			{
				long t3 = System.nanoTime();
				try
				{
					m_RayTracer.allocateNormalBuffers();
					
					m_RayTracer.drawSurface();
			
					m_NeedToDrawSurface = false;
					// In light mode 2, m_NeedToTrace stays set, so the next paint traces again.
					if (m_LightMode!=2)
					{
						m_NeedToTrace = false;
						m_NeedToUpdateGeometry = true;
					}
					else
					{
						m_NeedToUpdateGeometry = false;
					}
				}
				catch (Exception e)
				{
					// The flags stay set on failure, so the next paint retries.
					RxLogWriter.LOG.catching(e);
				}
			}
			
			if (m_BufImgDbl==null)
				return;
			
			if (m_DoDistanceBlur)
			{
				if ((m_BufImgBlur==null)||(m_BufImgBlur.getWidth()!=m_BufImgLight.getWidth())||(m_BufImgBlur.getHeight()!=m_BufImgLight.getHeight()))
				{
					m_BufImgBlur = new BufferedImage(m_BufImgLight.getWidth(),m_BufImgLight.getHeight(),m_BufImgLight.getType());	
					m_BufImgBlur2 = new BufferedImage(m_BufImgLight.getWidth(),m_BufImgLight.getHeight(),m_BufImgLight.getType());
				}
			
				int small_kernel = 1;
				if (m_RendQual>1)
					if (m_FastRendering)
						small_kernel=1;
					else
						small_kernel=1;
				int small_iters = 1;
				if (m_RendQual>1)
					if (m_FastRendering)
						small_iters=1;
					else
						small_iters=1;
				
				int blurred[] = ImageTools.getArray24(m_BufImgBlur);
			
				// Both blur buffers start from the lit image: a light blur and a stronger one.
				System.arraycopy(imageLight, 0, blurred, 0, blurred.length);
				
				int big_kernel = 1;
				if (m_RendQual>1)
					if (m_FastRendering)
						big_kernel=1;
					else
						big_kernel=1;
				int big_iters = 1;
				if (m_RendQual>1)
					if (m_FastRendering)
						big_iters=1;
					else
						big_iters=2;
				
				int blurred2[] = ImageTools.getArray24(m_BufImgBlur2);
			
				System.arraycopy(imageLight, 0, blurred2, 0, blurred2.length);
				
				ImageTools.blurImage(m_BufImgBlur, small_kernel, small_iters,0);
				ImageTools.blurImage(m_BufImgBlur2, big_kernel, big_iters,0);
						
				// Depth below the minimum gives a negative factor and keeps the pixel sharp. A
				// zero range gives Infinity, clamped to 1, or NaN, which casts to 0.
				double depthrange = m_MaxDepth.get()-m_MinDepth.get();
								
				for (int i = 0 ; i < blurred.length;i++)
				{
					double Dx = (m_RayTracer.m_DepthBuffer[i] - m_MinDepth.get()) / depthrange; // calc blur factor by depth
			
					if (Dx>1.0)
						Dx = 1.0;
					// The depth factor maps to 0..1000 in thirds. Up to 333 the pixel stays sharp.
					// From 334 to 666 it blends original into light blur. Above 666 it blends
					// light into strong blur. For example, iDx 500 gives 166/333 original plus
					// 167/333 light blur.
					int iDx = (int) (((double)(Dx)*1000.0)+0.5);
					
					int ob = (imageLight[i]&0xFF);
					int og = (imageLight[i]&0xFF00)>>8;
					int or = (imageLight[i]&0xFF0000)>>16;
					
					int bb = (blurred[i]&0xFF);
					int bg = (blurred[i]&0xFF00)>>8;
					int br = (blurred[i]&0xFF0000)>>16;
				
					int b2b = (blurred2[i]&0xFF);
					int b2g = (blurred2[i]&0xFF00)>>8;
					int b2r = (blurred2[i]&0xFF0000)>>16;
					
					int nb = ob;
					int ng = og;
					int nr = or;
					
					if (iDx>2*333)
					{
						int mixi = iDx-666;
						int maxi = 333-mixi;
						int db = b2b; // mix towards the strong blur
						int dg = b2g;		
						int dr = b2r;
						nb = (maxi*bb+mixi*db)/333;
						ng = (maxi*bg+mixi*dg)/333;
						nr = (maxi*br+mixi*dr)/333;
					}
					else 
					if (iDx>333)
					{
						int mixi = iDx-333;
						int maxi = 333-mixi;
						int db = bb; // mix towards the light blur
						int dg = bg;		
						int dr = br;
						nb = (maxi*ob+mixi*db)/333;
						ng = (maxi*og+mixi*dg)/333;
						nr = (maxi*or+mixi*dr)/333;
					}
					

					// Alpha is forced opaque.
					blurred[i] = 0xFF000000 | nr<<16 |ng<<8|(nb);
					
				}
				
				replaceBackground(m_BufImgBlur);			

			}
			else
			{
				replaceBackground(m_BufImgLight);
			}
			
			// The trace-sized image is scaled up to the full panel size.
			if (m_DoDistanceBlur)
				ImageTools.bilinearScale(m_BufImgDbl,m_BufImgBlur,m_CPUcount);
			else				
				ImageTools.bilinearScale(m_BufImgDbl,m_BufImgLight,m_CPUcount);
						
			// paint the Java3D additions onto the double buffer
			Graphics2D g2d = (Graphics2D)m_BufImgDbl.getGraphics();	
			
			// Bilinear interpolation is set only when the trace size differs from the panel size.
			if ((trueWidth!=m_BufImgWidth)||(trueHeight!=m_BufImgHeight))
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if ((m_NeedToUpdateJava3D)&&(m_UseJ3DRendering)&&(m_J3DPanel!=null))
			{
				// Cleared even when Java3D display is off, so no overlay pass is left pending.
				m_NeedToUpdateJava3D = false;
				if (m_ShowJava3D)
					paintJava3DAdditions(g2d,has_visible_overlays);
			}			
		}
	
		// update screen with what we have so far
		if (g!=null)
			g.drawImage(m_Quickshot?ImageTools.invertImage(m_BufImgDbl):m_BufImgDbl,0,0,null);
		
		// Rulers go onto g, not into the double buffer, and use 1/m_TraceStepLen as the scale.
		if (m_NeedToUpdateRulers && (m_IsCephDialog==true))
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			AbstractSlicePanel.paintScaleX(g, 0, 0, getHeight() - 1, getWidth(), 1.0 / m_TraceStepLen, Color.WHITE, false);
			AbstractSlicePanel.paintScaleY(g, (int) (m_TraceStepLen * getHeight()), 0, 0, getHeight(), 1.0 / m_TraceStepLen, Color.WHITE, false);
		}
		
		long t2 = System.nanoTime()-t1;	
	}

}
