/*
 * Holds the standard tooth table as fourteen seven-argument ToothStruct literals: offset, control
 * point, location, then the outline as flat x,y pairs. Control-point x runs from 126.24 down to
 * -126.24 with y 0. The last seven entries largely mirror the first seven in x. reshaped only
 * reads the table, and because ToothStruct clones its area, the structs it returns share no arrays
 * with the table.
 */
package renvitec.smiledesign.controls;

public class TeethLibraryDefaultStandard {
	
	/**
	 * getDefaultTeethSet(TEETH_SHAPE_STANDARD) reads this array and scales each outline by 0.95.
	 * Outlines have four to six points; the third entry has five.
	 */
	public static ToothStruct[] teeth_standard = 
		{
			 new ToothStruct(
					0.000000, 0.000000, 
					126.237624, 0.000000, 
					165.861131, -53.557460, 
 				 new double[]{ 
					-4.63276, -13.15855, 
					-5.554917, 13.900613, 
					4.698410, 14.036902, 
					5.489267, -14.778965, 
			 }), 
			
			 new ToothStruct(
					0.000000, -0.000000, 
					115.841584, 0.000000, 
					151.037362, -54.727272, 
 				 new double[]{ 
					-5.227804, -13.855758, 
					-5.538498, 13.615222, 
					4.788544, 13.198524, 
					5.977758, -12.957989, 
			 }), 
			
			 new ToothStruct(
					0.000000, 0.000000, 
					105.445545, 0.000000, 
					135.478603, -56.693529, 
 				 new double[]{ 
					-6.575659, -10.013449, 
 					-7.939224, 14.885400, 
 					4.005764, 18.294312, 
					7.185138, -4.289644, 
					3.323981, -18.876618, 
			 }), 
			
			 new ToothStruct(
					-1.280273, 1.578316, 
					92.821782, 0.000000, 
					115.500643, -49.257795, 
 				 new double[]{ 
					10.976446, -25.760516, 
					13.267824, -0.565640, 
					1.243042, 21.807161, 
					-11.343254, 13.751920, 
					-8.059942, 2.807546, 
					-6.084116, -12.040472, 
			 }), 
			
			 new ToothStruct(
					-0.956531, 1.919209, 
					71.472772, 0.000000, 
					92.906783, -54.637933, 
 				 new double[]{ 
					9.769803, -34.299443, 
					14.409228, 7.612309, 
					-0.991296, 25.220545, 
					-8.773007, 17.970340, 
					-9.593836, -2.823972, 
					-4.820894, -13.679778, 
			 }), 
			
			 new ToothStruct(
					-1.790508, 1.029875, 
					45.482673, 0.000000, 
					65.615346, -54.817128, 
 				 new double[]{ 
					15.429764, -12.940456, 
					16.404115, 20.055146, 
					-10.197405, 24.784661, 
					-11.839061, 5.632007, 
					-11.291843, -8.595679, 
					1.494431, -28.935678, 
			 }), 
			
			 new ToothStruct(
					-0.000000, -0.000000, 
					16.707921, 0.000000, 
					27.458312, -54.150123, 
 				 new double[]{ 
					19.997756, -19.329992, 
					22.655720, 22.246605, 
					-1.072232, 29.004029, 
					-27.215285, 25.087624, 
					-18.209397, -19.951712, 
					3.843437, -37.056556, 
			 }), 
			
			 new ToothStruct(
					0.000005, -0.000001, 
					-16.707921, 0.000000, 
					-27.458316, -54.150123, 
 				 new double[]{ 
					-19.997756, -19.329992, 
					-22.655720, 22.246605, 
					1.072232, 29.004029, 
					27.215285, 25.087624, 
					18.209397, -19.951712, 
					-3.843437, -37.056556, 
			 }), 
			
			 new ToothStruct(
					1.683960, 0.933175, 
					-45.482673, 0.000000, 
					-65.615351, -54.817128, 
 				 new double[]{ 
					-15.962539, -13.423948, 
					-16.297560, 20.151844, 
					10.303960, 24.881360, 
					11.945616, 5.728705, 
					11.398398, -8.498981, 
					-1.387876, -28.838980, 
			 }), 
			
			 new ToothStruct(
					0.956533, 1.919206, 
					-71.472772, 0.000000, 
					-92.906783, -54.637933, 
 				 new double[]{ 
					-9.769803, -34.299443, 
					-14.409228, 7.612309, 
					0.991296, 25.220545, 
					8.773007, 17.970340, 
					9.593836, -2.823972, 
					4.820894, -13.679778, 
			 }), 
			
			 new ToothStruct(
					1.280269, 1.578316, 
					-92.821782, 0.000000, 
					-115.500639, -49.257796, 
 				 new double[]{ 
					-10.976446, -25.760516, 
					-13.267824, -0.565640, 
					-1.243042, 21.807161, 
					11.343254, 13.751920, 
					8.059942, 2.807546, 
					6.084116, -12.040472, 
			 }), 
			
			 new ToothStruct(
					-0.000000, 0.000000, 
					-105.445545, 0.000000, 
					-135.478603, -56.693529, 
 				 new double[]{ 
					6.575659, -10.013449, 
					7.939224, 14.885400, 
					-4.005764, 18.294312, 
					-7.185138, -4.289644, 
					-3.323981, -18.876618, 
			 }), 
			
			 new ToothStruct(
					0.000000, -0.000000, 
					-115.841584, 0.000000, 
					-151.037362, -54.727272, 
 				 new double[]{ 
					5.227804, -13.855758, 
					5.538498, 13.615222, 
					-4.788544, 13.198524, 
					-5.977758, -12.957989, 
			 }), 
			
			 new ToothStruct(
					-0.000000, 0.000000, 
					-126.237624, 0.000000, 
					-165.861131, -53.557460, 
 				 new double[]{ 
					4.632760, -13.158550, 
					5.554917, 13.900613, 
					-4.698410, 14.036902, 
					-5.489267, -14.778965, 
			 }), 
			
		};
	

	/**
	 * The standard table with every outline reshaped in the tooth's own frame: the width is scaled
	 * by widthTop at the top of the outline, widthMiddle at its middle and widthBottom at its
	 * bottom (blended quadratically between them), the height by heightScale. Placement fields stay.
	 */
	static ToothStruct[] reshaped(double widthTop, double widthMiddle, double widthBottom, double heightScale) {
		ToothStruct[] result = new ToothStruct[teeth_standard.length];
		for (int k = 0; k < teeth_standard.length; k++) {
			ToothStruct s = teeth_standard[k];
			// Odd indexes hold the y values; the first entry spans -14.778965 to 14.036902.
			double minY = Double.MAX_VALUE;
			double maxY = -Double.MAX_VALUE;
			for (int i = 1; i < s.area.length; i += 2) {
				minY = Math.min(minY, s.area[i]);
				maxY = Math.max(maxY, s.area[i]);
			}
			double[] area = new double[s.area.length];
			// The bound i + 1 < length skips a trailing unpaired value, which stays 0.0 in the
			// copy.
			for (int i = 0; i + 1 < s.area.length; i += 2) {
				// t runs from -1 at the top to 1 at the bottom of the outline
				double t = maxY > minY ? 2 * (s.area[i + 1] - minY) / (maxY - minY) - 1 : 0;
				// Quadratic through the three widths: t = -1 gives widthTop, t = 0 gives
				// widthMiddle and t = 1 gives widthBottom. With 1.2, 1.0 and 0.8, t = 0.5 gives
				// 1.0 - 0.1 + 0 = 0.9.
				double w = widthMiddle + t * (widthBottom - widthTop) / 2 + t * t * ((widthTop + widthBottom) / 2 - widthMiddle);
				// Both axes scale about the tooth's own origin, not the outline's center, so an
				// off-center outline also shifts.
				area[i] = s.area[i] * w;
				area[i + 1] = s.area[i + 1] * heightScale;
			}
			result[k] = new ToothStruct(s.offsetX, s.offsetY, s.controlPointX, s.controlPointY, s.locationX, s.locationY, area);
		}
		return result;
	}
}
