/*
 * Plain mutable holder of per-unit figures: unit name, device id, three long counters and
 * double-valued usage measures, with no behavior.
 */
package belsatec.edu;

public class UnitUsage
{

	public String	m_UnitName;
	public int		m_DeviceID;
	public long		m_WCS_instr;
	public long		m_WCS_all;
	public long		m_WCS_suc;

	public double	m_UnitUptime;
	public double	m_UnitUsage;
	public double	m_Patient;
	public double	m_chairHeight;
	public double	m_backAngle;
	public double	m_headPos;
	public double	m_legAngle;
	public double	m_opLight;
	public double	m_suction;
	public double	m_syringe;
}
