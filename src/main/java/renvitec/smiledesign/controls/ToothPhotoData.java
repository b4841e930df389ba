/*
 * Groups four caller-supplied images and a float array with ARGB work images (mt0 to mt2 and
 * mixer) sized to t0. setColorTempShades stores HSB triples for a color: one as given, and one
 * each after ImageTools.convertTemp at 3500 and at 9500. brightness_factor and opacity_factor
 * start at 1.
 */
package renvitec.smiledesign.controls;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import sellemex.tools.ImageTools;

public class ToothPhotoData {
	
	/**
	 * hS holds t0's width and wS its height; the work images are created hS wide and wS tall, so
	 * they match t0.
	 */
	public int hS;
	public int wS;
	
	// synthetic images with tooth structure
	public BufferedImage t0;
	public BufferedImage t1;
	public BufferedImage t2;
	
	public BufferedImage t3;

	public BufferedImage mt0;
	public BufferedImage mt1;
	public BufferedImage mt2;

	public BufferedImage mixer;
	
	public float[] t4;
	public float[] phong;
	
	// HSB of the original, warm and cool shade
	public float[] hsbvals0  = new float[3];
	public float[] hsbvals1  = new float[3];
	public float[] hsbvals2  = new float[3];
	
	
	
	
	// current values
	
	public float brightness_factor = 1.0f;
	public float opacity_factor = 1.0f;
	
	
	
	

	
	public ToothPhotoData(
			BufferedImage dataSyntheticTooth, 
			BufferedImage dataSyntheticToothW,
			BufferedImage dataSyntheticToothC,
			BufferedImage dataHighlightMap,
			float[] dataD
	) {
		this.t0 = dataSyntheticTooth;
		this.t1 = dataSyntheticToothW;
		this.t2 = dataSyntheticToothC;
		this.t3 = dataHighlightMap;
		this.t4 = dataD;

		hS = t0.getWidth();
		wS = t0.getHeight();

		// UVEK MORA DA SE KREIRA MASKA SA ALPHA kanalom
		mt0 = new BufferedImage(hS, wS, BufferedImage.TYPE_INT_ARGB);
		mt1 = new BufferedImage(hS, wS, BufferedImage.TYPE_INT_ARGB);
		mt2 = new BufferedImage(hS, wS, BufferedImage.TYPE_INT_ARGB);

		mixer = new BufferedImage(hS, wS, BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	public ToothPhotoData clone(){
		// The input images and array are copied, but the constructor builds the result. Its work
		// images are therefore new and blank, and brightness_factor, opacity_factor and the HSB
		// triples start at their defaults.
		BufferedImage copyt0 = ImageTools.deepCopy(this.t0);
		BufferedImage copyt1 = ImageTools.deepCopy(this.t1); 
		BufferedImage copyt2 = ImageTools.deepCopy(this.t2);
		BufferedImage copyt3 = ImageTools.deepCopy(this.t3);
		float[] copyt4 = Arrays.copyOf(this.t4, this.t4.length);
		ToothPhotoData copyT = new ToothPhotoData(copyt0, copyt1, copyt2, copyt3, copyt4);
		return copyT;
	}
	
	
	
	
	public void setColorTempShades(Color tc){
		int tcr = tc.getRed();
		int tcg = tc.getGreen();
		int tcb = tc.getBlue();
		Color.RGBtoHSB(tcr, tcg, tcb, hsbvals0);
		double[] output=new double[3];
		double[] input=new double[3];
		double temp = 3500;
		double scale = 1.0;
		input[0] = (double) tcr / 255.0;
		input[1] = (double) tcg / 255.0;
		input[2] = (double) tcb / 255.0;
		output  = ImageTools.convertTemp(input,temp,scale);
		// Scaling by 255 and casting truncates, so a channel of 0.999 becomes 254.
		tcr = (int) (output[0]*255);
		tcg = (int) (output[1]*255);
		tcb = (int) (output[2]*255);
		Color.RGBtoHSB(tcr, tcg, tcb, hsbvals1);
		tcr = tc.getRed();
		tcg = tc.getGreen();
		tcb = tc.getBlue();
		input[0] = (double) tcr / 255.0;
		input[1] = (double) tcg / 255.0;
		input[2] = (double) tcb / 255.0;
		output  = ImageTools.convertTemp(input,9500,scale);
		tcr = (int) (output[0]*255);
		tcg = (int) (output[1]*255);
		tcb = (int) (output[2]*255);
		Color.RGBtoHSB(tcr, tcg, tcb, hsbvals2);
	}	
	
	
	
	
	
	

}
