package sytavio.ui;

import sytavio.enums.MeasurementType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;

/**
 * The order in which the measuring points are registered in perio charting, one MeasurementOrder
 * per registration type. Each arch is measured along its buccal side from the patient's right
 * to left, then back along its lingual (palatal) side; the upper arch first, then the lower one
 * from 48. The last point of each side is marked with a blip, so a beep tells that the side
 * changes.
 */
public class PerioOrders
{
	/**
	 * Tooth numbers in FDI notation, from the patient's right to left.
	 */
	private static final int[] UPPER = { 18, 17, 16, 15, 14, 13, 12, 11, 21, 22, 23, 24, 25, 26, 27, 28 };
	private static final int[] LOWER = { 48, 47, 46, 45, 44, 43, 42, 41, 31, 32, 33, 34, 35, 36, 37, 38 };

	private final MeasurementOrder m_TwoPoint;
	private final MeasurementOrder m_FourPoint;
	private final MeasurementOrder m_SixPoint;

	public PerioOrders()
	{
		// Six point: three buccal and three lingual points per tooth. Four point: three buccal and
		// one lingual. Two point: two points, buccal side only.
		m_SixPoint = build(new String[] { "DB", "XB", "MB" }, new String[] { "DL", "XL", "ML" });
		m_FourPoint = build(new String[] { "XD", "XB", "XM" }, new String[] { "XL" });
		m_TwoPoint = build(new String[] { "XD", "XM" }, null);
	}

	/**
	 * @param type the registration type of the tooth (six point when null)
	 * @return the point registered after the tooth's point, null after the last one or for a
	 *         point the order does not hold
	 */
	public MeasurementLocator next(MeasurementType type, ToothSiteType tooth, PerioLocType loc)
	{
		// A null type, and any type other than two or four point, uses the six point order.
		if (type == MeasurementType.TWO_POINT)
			return m_TwoPoint.next(tooth, loc);
		if (type == MeasurementType.FOUR_POINT)
			return m_FourPoint.next(tooth, loc);
		return m_SixPoint.next(tooth, loc);
	}

	/**
	 * Builds the order from the points of a right-side tooth walked distal to mesial on the
	 * buccal side and on the lingual side (none when lingual is null); the left-side teeth are
	 * walked mesial to distal, so their points come in reverse.
	 */
	private static MeasurementOrder build(String[] buccal, String[] lingual)
	{
		StringBuilder t = new StringBuilder();
		StringBuilder l = new StringBuilder();
		for (int[] arch : new int[][] { UPPER, LOWER })
		{
			side(arch, buccal, t, l, false);
			if (lingual != null)
				side(arch, lingual, t, l, true);
		}
		// t holds two-digit tooth numbers and l holds two-letter point codes, in step. Six point
		// begins "181818" with "DBXBMB"; tooth 21 runs "MBXBDB".
		return new MeasurementOrder(t.toString(), l.toString());
	}

	private static void side(int[] arch, String[] points, StringBuilder t, StringBuilder l, boolean back)
	{
		for (int n = 0; n < arch.length; n++)
		{
			int fdi = back ? arch[arch.length - 1 - n] : arch[n];
			// The tens digit is the quadrant: 18 gives 1, 28 gives 2.
			int q = fdi / 10;
			// right side (quadrants 1 and 4) walked forward runs distal to mesial
			boolean distalFirst = (q == 1 || q == 4) != back;
			for (int p = 0; p < points.length; p++)
			{
				t.append(fdi);
				l.append(points[distalFirst ? p : points.length - 1 - p]);
			}
		}
		// the last point of a side: blip
		t.append("**");
		l.append("??");
	}
}
