/*
 * Sharpens or softens a w×h image stored row by row, reading data and writing buf. Each method
 * copies the two outer rows and columns on every side unchanged. Every inner pixel is then
 * replaced using a 5×5 weighted average of its neighbourhood. The sharpenSlice overloads scale the
 * result by a strength factor; sharpenSliceFull applies the full correction with a flatter kernel.
 * Results stay within 0..4095.
 */
package torrotor.ui;

/** This class implement sharpening operations for a slice */
public class SliceSharpen {

/** Perform sharpen using an optimized convolution kernel and a slight correction */
// the base kernel is : { 1,1,2,1,1,1,2,4,2,1,2,4,8,4,2,1,2,4,2,1,1,1,2,1,1 } divided by 52
public static void sharpenSlice(int sharpen, int[] data, int[] buf, int w, int h) {
	// Zero strength leaves buf untouched, so buf then holds no copy of data.
	if(sharpen==0) return;
	// Positive strength sharpens with mix = sharpen/10 and negative strength softens with mix =
	// -sharpen/20, so sharpen 5 and sharpen -10 both give mix 0.5.
	double mix = sharpen<0 ? -(double)sharpen/20 : (double)sharpen/10;
	double mmix = 1-mix;
	// Border pixels lack a full 5×5 neighbourhood, so they are copied as is. Math.min and Math.max
	// keep both copies inside the array when h is below 4.
	System.arraycopy(data, 0, buf, 0, Math.min(h, 2) * w);
	System.arraycopy(data, Math.max(h - 2, 0) * w, buf, Math.max(h - 2, 0) * w, Math.min(h, 2) * w);
	// Inner rows run only when h is at least 5. The four offsets point two rows above, one row
	// above, one row below and two rows below.
	for (int y = 2; y < h - 2; y++) {
		int ytw = y * w;
		int ymotw2 = ytw - w - w;
		int ymotw = ytw - w;
		int ypotw = ytw + w;
		int ypotw2 = ytw + w + w;
		buf[ytw] = data[ytw];
		buf[ypotw - 1] = data[ypotw - 1];
		buf[ytw + 1] = data[ytw + 1];
		buf[ypotw - 2] = data[ypotw - 2];
		for (int x = 2; x < w - 2; x++) {
			int ytwx = ytw + x;
			int ymotw2x = ymotw2 + x;
			int ymotwx = ymotw + x;
			int ypotwx = ypotw + x;
			int ypotw2x = ypotw2 + x;
			int orig = data[ytwx] & 0x0000FFFF;
			// The weights sum to 6, 10, 20, 10 and 6 per row, 52 in all, so an area where every
			// value is 1000 averages to 1000.
			int newv = (1 * data[ymotw2x - 2] + 1 * data[ymotw2x - 1]
					+ 2 * data[ymotw2x]	+ 1 * data[ymotw2x + 1] + 1 * data[ymotw2x	+ 2]
					+ 1 * data[ymotwx - 2]	+ 2 * data[ymotwx - 1]	+ 4 * data[ymotwx]
					+ 2 * data[ymotwx + 1]	+ 1 * data[ymotwx + 2]
					+ 2 * data[ytwx - 2]	+ 4 * data[ytwx - 1] + 8 * orig + 4 * data[ytwx + 1] + 2 * data[ytwx + 2]
					+ 1 * data[ypotwx - 2]	+ 2 * data[ypotwx - 1] + 4 * data[ypotwx]
					+ 2 * data[ypotwx + 1]
					+ 1 * data[ypotwx + 2] + 1 * data[ypotw2x - 2] + 1 * data[ypotw2x	- 1]
					+ 2 * data[ypotw2x] + 1 * data[ypotw2x + 1] + 1 * data[ypotw2x	+ 2]) / 52;
			newv &= 0x0000FFFF;
			// With negative strength, newv stays the plain average, and the final mix softens the
			// pixel.
			if (sharpen >= 0) {
				int diff = (orig - newv);
				// The pixel's difference from its average is boosted in three bands. Beyond ±100
				// it is added once, below 50 it is halved, and from 50 to 100 it becomes
				// diff·|diff|/50. For example, orig 1000 with average 940 gives 1000 + 3600/50 =
				// 1072.
				if (diff < -100 || diff > 100) {
					newv = orig + diff;
				} else {
					int adiff = (diff < 0) ? -diff : diff;
					if (adiff < 50) {
						newv = orig + (diff / 2);
					} else {
						newv = orig + ((adiff * diff) / 50);
					}
				}
			}
			// Out-of-range values count as 0 or 4095 before mixing. With mix 0.5, the 1072 above
			// becomes 0.5·1072 + 0.5·1000 = 1036.
			if (newv < 0) {
				buf[(y * w) + x] = (int)(orig*mmix);
			} else if (newv > 4095) {
				buf[(y * w) + x] = (int)(4095*mix+orig*mmix);
			} else {
				buf[(y * w) + x] = (int)(newv*mix+orig*mmix);
			}
		}
	}
}

/** Perform sharpen using an optimized convolution kernel and a slight correction,
 * clamping the sharpened value to the 0..4095 range before mixing */
// the base kernel is : { 1,1,2,1,1,1,2,4,2,1,2,4,8,4,2,1,2,4,2,1,1,1,2,1,1 } divided by 52
public static void sharpenSlice(int sharpen, short[] data, short[] buf, int w, int h) {
	if(sharpen==0) return;
	double mix = sharpen<0 ? -(double)sharpen/20 : (double)sharpen/10;
	double ommix = 1-mix;
	System.arraycopy(data, 0, buf, 0, Math.min(h, 2) * w);
	System.arraycopy(data, Math.max(h - 2, 0) * w, buf, Math.max(h - 2, 0) * w, Math.min(h, 2) * w);
	for (int y = 2; y < h - 2; y++) {
		int ytw = y * w;
		int ymotw2 = ytw - w - w;
		int ymotw = ytw - w;
		int ypotw = ytw + w;
		int ypotw2 = ytw + w + w;
		buf[ytw] = data[ytw];
		buf[ypotw - 1] = data[ypotw - 1];
		buf[ytw + 1] = data[ytw + 1];
		buf[ypotw - 2] = data[ypotw - 2];
		for (int x = 2; x < w - 2; x++) {
			int ytwx = ytw + x;
			int ymotw2x = ymotw2 + x;
			int ymotwx = ymotw + x;
			int ypotwx = ypotw + x;
			int ypotw2x = ypotw2 + x;
			// orig is read as an unsigned 16-bit value.
			int orig = data[ytwx] & 0x0000FFFF;
			int newv = (1 * data[ymotw2x - 2] + 1 * data[ymotw2x - 1]
					+ 2 * data[ymotw2x]	+ 1 * data[ymotw2x + 1] + 1 * data[ymotw2x	+ 2]
					+ 1 * data[ymotwx - 2]	+ 2 * data[ymotwx - 1]	+ 4 * data[ymotwx]
					+ 2 * data[ymotwx + 1]	+ 1 * data[ymotwx + 2]
					+ 2 * data[ytwx - 2]	+ 4 * data[ytwx - 1] + 8 * orig + 4 * data[ytwx + 1] + 2 * data[ytwx + 2]
					+ 1 * data[ypotwx - 2]	+ 2 * data[ypotwx - 1] + 4 * data[ypotwx]
					+ 2 * data[ypotwx + 1]
					+ 1 * data[ypotwx + 2] + 1 * data[ypotw2x - 2] + 1 * data[ypotw2x	- 1]
					+ 2 * data[ypotw2x] + 1 * data[ypotw2x + 1] + 1 * data[ypotw2x	+ 2]) / 52;
			newv &= 0x0000FFFF;
			if (sharpen >= 0) {
				int diff = (orig - newv);
				if (diff < -100 || diff > 100) {
					newv = orig + diff;
				} else {
					int adiff = (diff < 0) ? -diff : diff;
					if (adiff < 50) {
						newv = orig + (diff / 2);
					} else {
						newv = orig + ((adiff * diff) / 50);
					}
				}
			}
			// Clamping first gives the same mix as the int overload's three branches. The result
			// is narrowed to short.
			if(newv<0) newv=0;
			if(newv>4095) newv = 4095;
			buf[(y * w) + x] = (short)(newv*mix+orig*ommix);
		}
	}
}

/** Perform sharpen using an optimized convolution kernel and a stronger correction */
//the base kernel is : { 2,2,4,2,2,2,4,4,4,2,4,4,8,4,4,2,4,4,4,2,2,2,4,2,2 } divided by 80
public static void sharpenSliceFull(short[] data, short[] buf, int w, int h) {
	System.arraycopy(data, 0, buf, 0, Math.min(h, 2) * w);
	System.arraycopy(data, Math.max(h - 2, 0) * w, buf, Math.max(h - 2, 0) * w, Math.min(h, 2) * w);
	for (int y = 2; y < h - 2; y++) {
		int ytw = y * w;
		int ymotw2 = ytw - w - w;
		int ymotw = ytw - w;
		int ypotw = ytw + w;
		int ypotw2 = ytw + w + w;
		buf[ytw] = data[ytw];
		buf[ypotw - 1] = data[ypotw - 1];
		buf[ytw + 1] = data[ytw + 1];
		buf[ypotw - 2] = data[ypotw - 2];
		for (int x = 2; x < w - 2; x++) {
			int ytwx = ytw + x;
			int ymotw2x = ymotw2 + x;
			int ymotwx = ymotw + x;
			int ypotwx = ypotw + x;
			int ypotw2x = ypotw2 + x;
			int orig = data[ytwx] & 0x0000FFFF;
			// The row sums are 12, 16, 24, 16 and 12, 80 in all, so the centre weighs 8/80 rather
			// than 8/52.
			int newv = (2 * data[ymotw2x - 2] + 2 * data[ymotw2x - 1]
					+ 4 * data[ymotw2x]	+ 2 * data[ymotw2x + 1] + 2 * data[ymotw2x	+ 2]
					+ 2 * data[ymotwx - 2]	+ 4 * data[ymotwx - 1]	+ 4 * data[ymotwx]
					+ 4 * data[ymotwx + 1]	+ 2 * data[ymotwx + 2]
					+ 4 * data[ytwx - 2]	+ 4 * data[ytwx - 1] + 8 * orig + 4 * data[ytwx + 1] + 4 * data[ytwx + 2]
					+ 2 * data[ypotwx - 2]	+ 4 * data[ypotwx - 1] + 4 * data[ypotwx]
					+ 4 * data[ypotwx + 1]
					+ 2 * data[ypotwx + 2] + 2 * data[ypotw2x - 2] + 2 * data[ypotw2x	- 1]
					+ 4 * data[ypotw2x] + 2 * data[ypotw2x + 1] + 2 * data[ypotw2x	+ 2]) / 80;
			newv &= 0x0000FFFF;
			int diff = (orig - newv);
			// This computes 2·orig − average before clamping. For example, orig 1000 with average
			// 950 gives 1050, and orig 4000 with average 3800 gives 4200, which is clamped to
			// 4095.
			newv = orig + diff;
			if(newv<0) newv=0;
			if(newv>4095) newv = 4095;
			buf[(y * w) + x] = (short)newv;
		}
	}
}

}
