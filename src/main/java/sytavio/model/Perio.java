package sytavio.model;

import java.io.Serializable;

import sytavio.enums.MeasurementType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;

/**
 * The periodontal chart of one tooth: per measuring point (PerioLocType) the measurements of
 * each kind (pocket depth, recession, bleeding, suppuration, plaque, furcation, attached gingiva),
 * the tooth's mobility and attached gingiva width, sub- and supragingival calculus, the
 * registration order used (two, four or six points), and for comparing two examinations the
 * start and end measurements of each kind and point.
 */
public class Perio implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * There is one short name per measuring point, read by PerioLocType.intValue. The order must
	 * match PerioLocType, and a point beyond the eighth would overrun the array.
	 */
	private static final String[] LOC_NAMES = { "D", "DB", "B", "MB", "M", "ML", "L", "DL" };

	/**
	 * Rows are by PerioKindType and columns by PerioLocType. Zero means nothing charted, since
	 * hasPerioData counts only values above zero.
	 */
	private int[][] m_Measurements = new int[PerioKindType.size][PerioLocType.size];
	private int[][] m_DeltaStart = new int[PerioKindType.size][PerioLocType.size];
	private int[][] m_DeltaEnd = new int[PerioKindType.size][PerioLocType.size];
	private int m_Mobility;
	private int m_AttachedGingiva;
	private boolean m_SubGingeval;
	private boolean m_SupraGingeval;
	/**
	 * A new chart registers six points until the order is set.
	 */
	private MeasurementType m_MeasurementType = MeasurementType.SIX_POINT;

	public Perio()
	{
	}

	/**
	 * @return the short name of the measuring point, e.g. "MB"
	 */
	public static String locToString(PerioLocType loc)
	{
		return LOC_NAMES[loc.intValue()];
	}

	public int getMeasurement(PerioKindType kind, PerioLocType loc)
	{
		return m_Measurements[kind.intValue()][loc.intValue()];
	}

	public void setMeasurement(PerioKindType kind, PerioLocType loc, int value)
	{
		m_Measurements[kind.intValue()][loc.intValue()] = value;
	}

	/**
	 * Sets the measurement of the earlier examination of a comparison.
	 */
	public void setDeltaStartMeasurement(PerioKindType kind, PerioLocType loc, int value)
	{
		m_DeltaStart[kind.intValue()][loc.intValue()] = value;
	}

	/**
	 * Sets the measurement of the later examination of a comparison.
	 */
	public void setDeltaEndMeasurement(PerioKindType kind, PerioLocType loc, int value)
	{
		m_DeltaEnd[kind.intValue()][loc.intValue()] = value;
	}

	/**
	 * @return the measurement of the earlier examination of a comparison
	 */
	public int getDeltaStartMeasurement(PerioKindType kind, PerioLocType loc)
	{
		return m_DeltaStart[kind.intValue()][loc.intValue()];
	}

	/**
	 * @return the measurement of the later examination of a comparison
	 */
	public int getDeltaEndMeasurement(PerioKindType kind, PerioLocType loc)
	{
		return m_DeltaEnd[kind.intValue()][loc.intValue()];
	}

	public int getMobility()
	{
		return m_Mobility;
	}

	public void setMobility(int mobility)
	{
		m_Mobility = mobility;
	}

	public int getAttachedGingiva()
	{
		return m_AttachedGingiva;
	}

	public void setAttachedGingiva(int value)
	{
		m_AttachedGingiva = value;
	}

	public boolean hasSubGingeval()
	{
		return m_SubGingeval;
	}

	public void setSubGingeval(boolean b)
	{
		m_SubGingeval = b;
	}

	public boolean hasSupraGingeval()
	{
		return m_SupraGingeval;
	}

	public void setSupraGingeval(boolean b)
	{
		m_SupraGingeval = b;
	}

	public MeasurementType getMeasurementType()
	{
		return m_MeasurementType;
	}

	/**
	 * Sets the registration order (two, four or six points) of the tooth.
	 */
	public void MeasurementType(MeasurementType type)
	{
		// Tooth.clearPerio uses this to carry the order over to the new chart.
		m_MeasurementType = type;
	}

	/**
	 * @return whether anything is charted for the tooth
	 */
	public boolean hasPerioData()
	{
		// The comparison arrays are not looked at, so a chart holding only start and end values
		// reports no data.
		if (m_Mobility > 0 || m_AttachedGingiva > 0 || m_SubGingeval || m_SupraGingeval)
			return true;
		for (int[] k : m_Measurements)
			for (int v : k)
				if (v > 0)
					return true;
		return false;
	}
}
