/*
 * Converts colours between packed 0xRRGGBB ints and CIE L*a*b* doubles. convertRGBIntToLab splits
 * a pixel array into one contiguous range per processor, runs rgbToLab on each pixel in its own
 * thread and joins the threads before returning. rgb maps Lab back to a packed int. rgb2lab is a
 * separate instance method that uses a D50 white and writes integer output.
 */
package renvitec.smiledesign;

public class LabConverter {
	public static void convertRGBIntToLab(final int[] data32, final double[][] outData)
	{
		int length 		= data32.length;
		int CPUcount 	= Runtime.getRuntime().availableProcessors();
		// Every thread gets step pixels and the last also takes the remainder: 10 pixels on 4
		// processors give ranges 0-2, 2-4, 4-6 and 6-10. With fewer pixels than processors step is
		// 0 and the last thread does all of them. Threads write disjoint rows of outData, which
		// must hold at least data32.length rows of at least three values each.
		int step 		= length / CPUcount;
		Thread[] threads = new Thread[CPUcount];

		for (int t = 0; t < CPUcount; t++) {
			final int starti = t * step;
			final int stopi = t == CPUcount - 1 ? length : (t + 1) * step;
			threads[t] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = starti; i < stopi; i++) {
						int value32 = data32[i];
						// Only the low 24 bits are read, so alpha has no effect on the result.
						int r = (value32 >> 16) & 0xFF;
						int g = (value32 >> 8) & 0xFF;
						int b = (value32) & 0xFF;
						double[] lab = rgbToLab(r, g, b);
						outData[i][0] = lab[0];
						outData[i][1] = lab[1];
						outData[i][2] = lab[2];
					}

				}
			}, "ImageTools.convertRGBIntToLab");
			threads[t].start();
		}
		for (int t = 0; t < CPUcount; t++) {
			try {
				threads[t].join();
			} catch (InterruptedException e) {
			}
		}
		
	}
	static public int rgb(double L, double A, double B)
	{
		double X, Y, Z, fX, fY, fZ;
		
		final double epsilon 		= 0.206893034; // 6/29
		final double kappa1 		= 7.787037; // (1/3)*(29/6)*(29/6)
		final double kappaadd 		= 0.13793103448275862; // (4/29)
		
		final double Xn 			= 0.95047;
		final double Yn 			= 1.0;
		final double Zn 			= 1.08883;
		
		final double conversion 	= 1.0 / 2.4;
		final double biasmult 		= 1.055;
		final double bias 			= 0.055;
		final double thresh 		= 0.00304;
		final double scale 			= 12.92;
		
		// Inverts the Lab transform against the D65 white, cubing f above 6/29 and using the
		// linear segment below it. L=100 with A=B=0 gives f=1 for all three, so XYZ equals the
		// white point and the matrix maps it to r, g, b close to 1, giving 0xFFFFFF.
		fY = (L + 16.0) / 116.0;
		fX = fY + ( A / 500.0 );
		fZ = fY - ( B / 200.0 );
		
		X = ( fX > epsilon ? fX*fX*fX : (fX - kappaadd) / kappa1 ) * Xn;
		Y = ( fY > epsilon ? fY*fY*fY : (fY - kappaadd) / kappa1 ) * Yn;
		Z = ( fZ > epsilon ? fZ*fZ*fZ : (fZ - kappaadd) / kappa1 ) * Zn;

		// convert to RGB
		double r =  3.2404542*X - 1.5371385*Y - 0.4985314*Z; // D65 -> sRGB
		double g = -0.9692660*X + 1.8760108*Y + 0.0415560*Z;
		double b =  0.0556434*X - 0.2040259*Y + 1.0572252*Z;
		

		// Negative out-of-gamut components take the linear branch, so Math.pow never sees a
		// negative base, and the clamp below turns them into 0.
		r = ( r <= thresh ? scale * r : biasmult * Math.pow(r, conversion) - bias );
		g = ( g <= thresh ? scale * g : biasmult * Math.pow(g, conversion) - bias );
		b = ( b <= thresh ? scale * b : biasmult * Math.pow(b, conversion) - bias );
		
		int ir = (int)Math.round(r * 255.0);
		ir = Math.max(0, Math.min(ir, 255));
		int ig = (int)Math.round(g * 255.0);
		ig = Math.max(0, Math.min(ig, 255));
		int ib = (int)Math.round(b * 255.0);
		ib = Math.max(0, Math.min(ib, 255));
		// The alpha byte of the result is always 0.
		return ((ir << 16) & 0x00FF0000) | ((ig << 8) & 0x0000FF00) | (ib & 0x000000FF);
	
	}
	static public double[] rgbToLab(int R, int G, int B)
	{
		double Xr = 95.047;
		double Yr = 100.000;
		double Zr = 108.883;
		double r = R/255.0; //R 0..1
		double g = G/255.0; //G 0..1
		double b = B/255.0; //B 0..1
		double X, Y, Z;
		double xr, yr, zr;

		// Decodes sRGB gamma to linear light, then scales it to 0..100 so that XYZ share the scale
		// of the D65 white in Xr, Yr and Zr.
		if(r > 0.04045 )
			r = Math.pow((r+0.055)/1.055,2.4);
		else
			r = r/12.92;
		if(g > 0.04045)
			g =  Math.pow((g+0.055)/1.055,2.4);
		else
			g = g/12.92;
		if(b > 0.04045)
			b =  Math.pow((b+0.055)/1.055,2.4);
		else 
			b = b/12.92;
		r *=100;
		g *=100;
		b *=100;

		X  = 0.4124*r + 0.3576*g + 0.1805*b;
		Y  = 0.2126*r + 0.7152*g + 0.0722*b;
		Z  = 0.0193*r + 0.1192*g + 0.9505*b;

		xr = X/Xr;
		yr = Y/Yr;
		zr = Z/Zr;

		// The cube root applies above 0.008856 and the linear segment below it, with each result
		// cut to float precision. For 255,255,255 the ratios are near 1, giving L near 100 with a
		// and b near 0. Black gives 16/116 for all three and an L of 0.
		if(xr > 0.008856 )
			xr =(float) Math.pow(xr,(1.0/3.0));
		else
			xr = (float)((7.787 * xr )+ 16.0/116.0);
		if(yr > 0.008856 )
			yr =(float) Math.pow(yr,(1.0/3.0));
		else
			yr = (float)((7.787 * yr )+ 16.0/116.0);
		if(zr > 0.008856)
			zr =(float)  Math.pow(zr,(1.0/3.0));
		else
			zr = (float)((7.787 * zr )+ 16.0/116.0);
		double lab[] = new double[3];
		lab[0] = (116.0*yr)-16.0;
		lab[1] = 500.0*(xr-yr);
		lab[2] = 200.0*(yr-zr);
		return lab;
		   
	}
	/**
	   Converts RGB to CIE L*ab

	   @param R red color value
	   @param G green color value
	   @param B blue color value
	   @param lab a 3 value int array which will receive the Lab color channels
	*/
	public void rgb2lab(int R, int G, int B, int[] lab)
	{
	   float r, g, b, X, Y, Z, fx, fy, fz, xr, yr, zr;
	   float Ls, as, bs;
	   float eps = 216.f/24389.f;
	   float k = 24389.f/27.f;

	   float Xr = 0.964221f;  // reference white D50
	   float Yr = 1.0f;
	   float Zr = 0.825211f;

	   // normalize red, green, blue values
	   r = R/255.f;
	   g = G/255.f;
	   b = B/255.f;

	   // linearize
	   if (r <= 0.04045)
	       r /= 12;
	   else
	       r = (float) Math.pow((r+0.055)/1.055,2.4);

	   if (g <= 0.04045 )
	       g /= 12;
	   else
	       g = (float) Math.pow((g+0.055)/1.055,2.4);

	   if (b <= 0.04045)
	       b /= 12;
	   else
	       b = (float) Math.pow((b+0.055)/1.055,2.4);

	   // convert to XYZ
	   X = 0.43605202f*r	+ 0.3850816f*g + 0.14308742f *b;
	   Y = 0.22249159f*r	+ 0.71688604f *g + 0.060621485f*b;
	   Z = 0.013929122f*r	+ 0.097097f*g + 0.7141855f *b;

	   // XYZ to Lab
	   xr = X/Xr;
	   yr = Y/Yr;
	   zr = Z/Zr;

	   if ( xr > eps )
	       fx =  (float) Math.pow(xr, 1/3.);
	   else
	       fx = (float) ((k * xr + 16.) / 116.);

	   if ( yr > eps )
	       fy =  (float) Math.pow(yr, 1/3.);
	   else
	       fy = (float) ((k * yr + 16.) / 116.);

	   if ( zr > eps )
	       fz =  (float) Math.pow(zr, 1/3.);
	   else
	       fz = (float) ((k * zr + 16.) / 116);

	   Ls = ( 116 * fy ) - 16;
	   as = 500*(fx-fy);
	   bs = 200*(fy-fz);

	   // L is scaled by 2.55 so that 0..100 maps to 0..255, and adding 0.5 before the int cast
	   // rounds. White gives X of about 0.9642 and Z of about 0.8252, so all ratios are 1 and lab
	   // becomes 255, 0, 0. lab must hold at least three entries.
	   lab[0] = (int) (2.55*Ls + .5);
	   lab[1] = (int) (as + .5);
	   lab[2] = (int) (bs + .5);
	}


}
