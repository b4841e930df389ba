package torrotor.renderer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.JPanel;

import belsatec.ui.QuickColorChooser;

import ralradex.concurrent.AtomicDouble;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.ImageTools;

@SuppressWarnings("serial")
public class RayTracingPanel extends JPanel implements ISegmentChangeListener {


	private RayTracer m_RayTracer;
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();

	ArrayList<RayTracerData> m_SegmentData = new ArrayList<RayTracerData>();

	public boolean m_IsCephDialog = false;
	public boolean m_IsSuperimpose = false;

	public boolean m_IsSurgery = false;

	public boolean m_EnhanceCeph = false;

	public boolean m_LogCeph = false;

	public short[] m_SharpenBuffer;//used for the ceph dialog.

	public int m_RendMode = 2;

	public boolean m_FastRendering = false;

	public boolean m_NeedToTrace = false;

	protected volatile double m_MaxDistance;

	public Color m_BGColor = Color.BLACK;
	protected int m_BufImgWidth,m_BufImgHeight;
	public int[] image;
	public int[] imageLight;

	protected AtomicDouble m_MaxDepth;
	protected AtomicDouble m_MinDepth;

	
	double[] v = new double[2];
	public short []m_LUT = new short[4096];
	protected int []m_SliceLUT = new int[4096];
	public int []m_RenderedHistogram = new int[256];

	protected int m_GrayLUT[] = new int[256];

	boolean m_BackgroundReplaceDone = false;

	/**
	 * Runs at most once until m_BackgroundReplaceDone is cleared elsewhere; it returns at once
	 * when the background is Color.BLACK.
	 */
	private void replaceBackground(BufferedImage m_BufImgLight)
	{
		if ((m_BGColor == Color.BLACK) || (m_BackgroundReplaceDone == true))
		{
			return;
		}
		else
		{
			int img_h = m_BufImgLight.getHeight();
			int img_w = m_BufImgLight.getWidth();
			BufferedImage bgimage = QuickColorChooser.getFadeBackground(m_BGColor, img_w,img_h);

			int[] bgd = ((DataBufferInt)bgimage.getRaster().getDataBuffer()).getData();
			int[] imageLight = ((DataBufferInt) m_BufImgLight.getRaster().getDataBuffer()).getData();

			//full depth range
			double depthrange = (m_MaxDepth.get() - m_MinDepth.get());

			for (int i = 0; i < imageLight.length; i++)
			{
				boolean hit = false;
				if ((m_RayTracer.m_DepthBuffer2 != null) && (i < m_RayTracer.m_DepthBuffer2.length))
				{
					// A depth of -666.0 marks a ray that hit nothing. A pixel counts as a hit if
					// either depth buffer holds a real depth there.
					if (m_RayTracer.m_DepthBuffer2[i]!= -666.0)
					{
						hit = true;
					}
				}

				if (m_RayTracer.m_DepthBuffer[i] != -666.0)
				{
					hit = true;
				}
				if (!hit)
				{
					int v = 0;
					if (i < bgd.length)
					{
						v = bgd[i];
					}
					imageLight[i] = 0xFF000000 | v;
				}
				else
				{
					if (m_RendMode == 0)
					{
						//no depth fading in this mode
					}
					else
					{
						// Fading starts at 30% of m_MaxDistance. For example, a depth ratio of 0.8
						// gives a weight of 0.5, which mixes half background and half lit colour.
						double depth = m_RayTracer.m_DepthBuffer[i] / m_MaxDistance;
						depth -= 0.3;
						if (depth> 0.01)
						{
							int v = 0;
							if (i < bgd.length)
							{
								v = bgd[i];
							}

							int lightr = (imageLight[i] & 0x00FF0000) >> 16;
							int lightg = (imageLight[i] & 0x0000FF00) >> 8;
							int lightb = (imageLight[i] & 0x000000FF);

							int bgr = (v & 0x00FF0000) >> 16;
							int bgg = (v & 0x0000FF00) >> 8;
							int bgb = (v & 0x000000FF);

							//blend with the background by depth
							int finalr = (int)(bgr * depth + lightr * (1.0 - depth) );
							int finalg = (int)(bgg * depth + lightg * (1.0 - depth) );
							int finalb = (int)(bgb * depth + lightb * (1.0 - depth) );
								
							// Only the upper bound is clamped here.
							if (finalr > 255)
							{
								finalr = 255;
							}

							if (finalg > 255)
							{
								finalg = 255;
							}

							if (finalb > 255)
							{
								finalb = 255;
							}

							imageLight[i] = 0xFF000000 | (finalr << 16) | (finalg<<8) | finalb;
						}
					}
				}
			}

			m_BackgroundReplaceDone = true;
			return;
		}
	}
	
	double avgt = 0;
	int count  = 0;
	
	boolean m_AutoLevels = false;
	int m_LastMode = -1;
	int m_LastThreshold = -1;
	final int m_FilterSize = 5;
	final int[] m_LastHigh = new int[m_FilterSize];
	final int[] m_LastLow = new int[m_FilterSize];
	int m_LastPtr = 0;
	final int []m_AutoHisto = new int[4096];
	private void colorFromGrayLevels()
	{
		if (m_AutoLevels && m_NeedToTrace && (m_RendMode != 5))
		{
			Arrays.fill(m_AutoHisto, 0);
			int min = 999999999;
			int max = 0;
			for (int i = 0; i < m_BufImgHeight; i++)
			{
				for (int j = 0; j < m_BufImgWidth; j++)
				{
					int offset = i * m_BufImgWidth + j; 
					
					// Zero means no hit, so those pixels stay out of the histogram. Values are
					// capped at 2500, so higher bins stay empty.
					int gray = m_RayTracer.m_GrayBuffer[offset] & 0xFFFF;
					if (gray > 0)
					{
						if (gray > 2500)
						{
							gray = 2500;
						}
						
						m_AutoHisto[gray]++;
						if (gray > max){
							max = gray;
						}
						
						if (gray <  min){
							min = gray;
						}
					}
				}
			}
				
			// The fractions are taken over all pixels, empty ones included. On 512x512 (262144
			// pixels), the low cut is about 26 pixels. The high cut is under one pixel, so it
			// lands on the topmost non-empty bin.
			double low_pct = .0001;
			double high_pct = .000001;
			
			int lower = 0;
			double total = m_BufImgHeight * m_BufImgWidth;
			double sum = 0;
			for (;lower<m_AutoHisto.length;lower++) 
			{
				sum += (m_AutoHisto[lower]) / total;
				if (sum >= low_pct) 
				{
					break;
				}		
			}
			
			int higher=m_AutoHisto.length-1;
			sum=0;
			for (;higher>lower;higher--)
			{
				sum += m_AutoHisto[higher] / total;
				if (sum >= high_pct)
				{
					break;
				}
			}
			// After a mode or threshold change, every slot but 0 is seeded with this frame's
			// levels. Slot 0 is written next, so the average equals the current levels at once.
			if (m_LastMode == -1 || (m_LastMode != m_RendMode) || (m_LastThreshold != m_RTData.get(0).m_Threshold))
			{
				m_LastPtr = 0;
				for (int i = 1; i < m_FilterSize;i++)
				{
					m_LastHigh[i] = higher;
					m_LastLow[i] = lower;
				}
				m_LastMode = m_RendMode;
				m_LastThreshold = m_RTData.get(0).m_Threshold;
			}
			
			// The ring buffer averages the last m_FilterSize frames, which keeps the levels from
			// flickering between frames.
			if (m_LastMode == m_RendMode) 
			{//average the levels over the last frames
				m_LastHigh[m_LastPtr] = higher;
				m_LastLow[m_LastPtr] = lower;
					
				m_LastPtr++;
				if (m_LastPtr >= m_FilterSize)
				{
					m_LastPtr = 0;
				}
				
				int avelow = 0;
				int avehigh = 0;
				for (int i = 0 ; i < m_FilterSize; i++)
				{
					avelow += m_LastLow[i];
					avehigh += m_LastHigh[i];
				}
				
				avelow /= m_FilterSize;
				avehigh /= m_FilterSize;
				
				higher = avehigh;
				lower = avelow;
			}
		
			double range =  higher - lower;
				
			double dGammaFactor = 1.0;
			double dScale = 4095.0 / Math.pow(4095.0, dGammaFactor);
			// This stretches lower..higher onto 0..4095. For example, lower 200 and higher 2200
			// give a factor of 2.0475, so gray 1200 maps to 2047.
			range = 4095.0 / range;
			for (int i = 0; i < m_RayTracer.m_GrayBuffer.length;i++)
			{
				int og = m_RayTracer.m_GrayBuffer[i] & 0xFFFF;
				
				int gray = og;
				if (og > 0) 
				{
					if (gray < lower) 
					{
						gray = 0;
					}
					else if (gray > higher)
					{
						gray = 4095;
					}
					else
					{
						gray = (int) ((gray - lower) * range);
					}
				}
				if (gray < 0)
				{
					gray = 0;
				}
				if (gray > 4095)
				{
					gray  = 4095; 
				}
				m_RayTracer.m_GrayBuffer[i] = (short) gray;
			
			}
		
		}
		
		int[] pseudoLUT = m_RTData.get(0).m_PseudoLUT;//default
		
		short[] grayBuffer = m_RayTracer.m_GrayBuffer;

		double logscale = (4095.0 / Math.log(4095.0));
		
		m_SharpenBuffer = null;
		if (m_IsCephDialog && m_EnhanceCeph)
		{//increase the contrast:
			m_SharpenBuffer = new short[m_BufImgHeight*m_BufImgWidth];
	
			// Unsharp mask: n = 2*gray - blur. Only negative results are clamped, so n can exceed
			// 4095.
			int kernel1 = (m_BufImgHeight > 512) ? 30 : 15;
			if (m_FastRendering) 
			{
				kernel1 /= 2;
			}
			ImageTools.blurImage(grayBuffer, m_SharpenBuffer, m_BufImgWidth, m_BufImgHeight, kernel1, 1);
				
			for (int i = 0; i < m_BufImgHeight; i++)
			{
				for (int j = 0; j < m_BufImgWidth; j++)
				{
					int offset = i * m_BufImgWidth + j; 
					
					int gray = grayBuffer[offset] & 0xFFFF;
					
					// The blurred value is read before the same slot is overwritten, so the buffer
					// can serve as both blur source and output.
					int n = gray + (gray - (m_SharpenBuffer[offset] & 0xFFFF));
					if (n < 0) 
					{
						n = 0;
					}
					m_SharpenBuffer[offset] = (short)( n);
				}
			}
			
			grayBuffer = m_SharpenBuffer;
		}

		for (int i = 0; i < m_BufImgHeight; i++)
		{
			for (int j = 0; j < m_BufImgWidth; j++)
			{
				int offset = i * m_BufImgWidth + j; 
				
				int gray = grayBuffer[offset] & 0xFFFF;
				
				if (gray > 0)
				{
					//direct the cut image
					if ((m_RayTracer.m_CutImg != null) && (m_RayTracer.m_CutImg[i * m_BufImgWidth + j]) && (m_RendMode == 5))
					{
						// Cut-surface pixels in mode 5 use the slice LUT, and values past its end
						// use the last entry.
						if (gray < m_SliceLUT.length)
						{
							image[offset] = m_SliceLUT[gray];
						}
						else
						{
							image[offset] = m_SliceLUT[m_SliceLUT.length -1];
						}
					}
					else 
					{
						if (!m_AutoLevels)
						{
							if (gray >= 0)
							{
								if (gray < 4096)
								{
									if (m_IsCephDialog)
									{
										if (m_LogCeph)
										{
											// The log scale maps 4095 to 4095 and 1 to 0. For
											// example, gray 64 becomes about 2048.
											gray = (int) (logscale * (Math.log(gray)) + 0.5);
											if (gray < 0)
											{
												gray = 0;
											}
											if (gray > 4095)
											{
												gray = 4095;
											}
										}
										
										gray = m_LUT[gray];
									}
									else
									{
										gray = m_LUT[gray];
									}
									
								}
								else
								{
									// Values of 4096 and above use the top LUT entry.
									gray = m_LUT[4095];
								}
								
							}
							else
							{
								gray = 0;
							}
						}
						
						//render the image
						if (m_IsSuperimpose && ((m_RayTracer.m_IndexBuffer[offset] ==0) || (m_RTData.size()-1 < m_RayTracer.m_IndexBuffer[offset]) )){
							// gray >> 4 turns 12-bit values into an 8-bit LUT index, so 4095
							// becomes 255.
							image[offset] = m_GrayLUT[gray>>4&0xFF];
						}
						else if (m_IsSuperimpose) {

							image[offset] = m_RTData.get(m_RayTracer.m_IndexBuffer[offset]).m_PseudoLUT[gray >> 4 & 0xff];
						
						} else if (m_IsSurgery) {
							if (m_RayTracer.m_IndexBuffer != null)
							{
								int val = m_RayTracer.m_IndexBuffer[offset]; 
								// Out-of-range segment indices leave whatever image already held
								// at this pixel.
								if (val < m_SegmentData.size())
								{
									image[offset] =m_SegmentData.get(val).m_PseudoLUT[gray >> 4 & 0xff];
								}
							}
						}
						else
						{
							image[offset] = pseudoLUT[gray >> 4 & 0xff];
							if ((image[offset]&0x00FFFFFF) == 0) 
							{//don't allow pitch black
								// This keeps hit pixels apart from the 0xFF000000 written below
								// for empty pixels.
								image[offset] |= 0x00010101;
							}
							
						}
					}
					// The rendered histogram is only incremented here, never cleared.
					m_RenderedHistogram[gray >> 4 & 0xff]++;
				}
				else 
				{
					image[offset] = 0xFF000000;
				}
			}
		}
	}

}
