/*
 * Wraps one stored snapshot image so it can be handed to code expecting a printable panel.
 * getImage returns the snapshot as stored, and getImage16 derives a 12-bit grayscale copy from it
 * through an inverted window lookup table. Every paint hook is empty, and the measurement and
 * orientation getters return fixed zero, null or false values.
 */
package torrotor.surfacescan;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

public class SurfaceCanvasPrintablePanel implements IPrintablePanel{

	/**
	 * Set only by the constructor; if it is null, getImage16 also returns null.
	 */
	private BufferedImage m_Snapshot = null;
	
	public SurfaceCanvasPrintablePanel(BufferedImage snapshot){
		this.m_Snapshot = snapshot;
	}
	
	/**
	 * The wysiwyg flag is ignored; the same stored image is returned every time.
	 */
	@Override
	public BufferedImage getImage(boolean wysiwyg) {
		
		return this.m_Snapshot;
	}

	@Override
	public void paintCursors(Graphics2D g, double scale, int x, int y,
			boolean efilm, boolean circlemode, boolean[] hidenames) {
		
		
	}

	@Override
	public void paintScaleX(Graphics g, int origo, int startX, int posY, int w,
			double scale, boolean wysiwyg, double add, boolean extreact) {
		
		
	}

	@Override
	public void paintScaleY(Graphics g, int origo, int startY, int posX, int h,
			double scale, boolean wysiwyg, double add, boolean extreact) {
		
		
	}

	@Override
	public void paintAccessories(Graphics2D g2, int xOffset, int yOffset,
			boolean efilm, boolean drawFov) {
		
		
	}

	@Override
	public void paintOrientationLabels(Graphics2D g2, int width, int height) {
		
		
	}

	@Override
	public void paintOrientationLabels(Graphics2D g2, int x1, int y1,
			int dx, int dy, boolean verticalmode, boolean flip) {
		
		
	}

	@Override
	public String getModuleKey() {
		return "R";
	}

	@Override
	public double getDistance() {
		
		return 0;
	}

	@Override
	public double getThickness() {
		
		return 0;
	}

	@Override
	public double getFullRangeInMM() {
		
		return 0;
	}

	@Override
	public void setFullRangePrintPosition(int pos) {
		
		
	}

	@Override
	public double getPositionInMM() {
		
		return 0;
	}

	@Override
	public BufferedImage getImage16(boolean wysiwyg) {
		
		BufferedImage b = null;
		try{
			BufferedImage bi = this.getImage(wysiwyg);
			if(bi == null) return bi;
			int w = bi.getWidth();
			b = ImageTools.createGrayscaleImage(w, bi.getHeight(), 12);
			short[] des = ImageTools.getArray16(b.getRaster().getDataBuffer());
			int[] src = ImageTools.getArray24(bi);
			double gamma = 1.0;
			int ow = 2000;
			int ol = 1000;
			int olow = ol - (ow/2);
			int ohigh = ol + (ow/2);
			// With ol=1000 and ow=2000, olow starts at 0 and is raised to 1, while ohigh stays at
			// 2000.
			if(olow < 1) olow = 1;
			if(ohigh > 4095) ohigh = 4095;
			short[] oldlut = new short[4096];
			short[] lut = new short[4096];
			Lut.calcLut16(oldlut, 4095, true, olow, ohigh, gamma);
			// build the inverse of the window LUT: for each value the nearest LUT index
			for(int i=0; i<oldlut.length; i++){
				// Linear search over all 4096 entries: the first exact match ends it, otherwise
				// the strict less-than keeps the earliest j at the smallest distance.
				int dist = 99999;
				int oldlutpos = 0;
				for(int j=0; j<oldlut.length; j++){
					int cdist = oldlut[j] - i;
					if(cdist < 0) cdist = -cdist;
					//cdist indexere, ahol a lut kozeli erteket talalja
					if(cdist==0){oldlutpos = j; break;}
					if(cdist<dist){oldlutpos = j; dist = cdist;}
				}
				lut[i] = (short)oldlutpos;
			}
			
			// average the RGB channels and map the 8-bit gray to 12 bits through the inverse LUT
			int y = bi.getHeight();
			int xys;
			int d;
		    while (--y >= 0) {
		    	xys = y * w;
		    	int x = w;
		        while (--x >= 0) {
		        	int s = src[xys + x];
		        	// For s=0x102030 this is (48+32+16)/3 = 32.
		        	d = ((s&0xFF)+((s&0xFF00)>>8)+((s&0xFF0000)>>16))/3;
		        	// d is at most 255, so d*16 reaches at most 4080 and stays inside the
		        	// 4096-entry table; pixel 32 reads lut[512].
		        	des[xys+x] = lut[d*16];
		        }
		    }	
		}catch(Exception e){
			RxLogWriter.LOG.catching(e);
		}
		return b;
	}

	@Override
	public double getFocusInMM() {
		
		return 0;
	}

	@Override
	public Object[] getOrientationInfo() {
		
		return null;
	}

	@Override
	public double getScale() {
		
		return 0;
	}

	@Override
	public boolean getImplantCentricMode() {
		
		return false;
	}

}
