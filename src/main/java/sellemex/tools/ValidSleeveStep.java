package sellemex.tools;

/**
 * Represents an offset and a drill key height
 *
 */
public class ValidSleeveStep {
	double m_Offset = 0;
	double m_DrillKeyHeight = 0;
	
	/**
	 * Constructs a new step with given offset. The drillKeyHeight of this step will be 0
	 */
	public ValidSleeveStep(double offset) {
		m_Offset = offset;
	}
	
	/**
	 * Constructs a new step with given offset and drillKeyHeight
	 */
	public ValidSleeveStep(double offset, double handle) {
		m_Offset = offset;
		m_DrillKeyHeight = handle;
	}
	
	public double getOffset() {
		return m_Offset;
	}
	
	public double getDrillKeyHeight() {
		return m_DrillKeyHeight;
	}
	
	/**
	 * Returns the sum of this step's offset and drill key height
	 */
	public double getSumOfOffsetAndDrillKeyHeight() {
		return m_Offset+m_DrillKeyHeight;
	}
	
	/**
	 * Returns the offset, drill key height and their sum as a short string
	 */
	public String toStringShort() {
		String s = "Offset:"+getOffset()+" DrillKey:"+getDrillKeyHeight()+" Offset+DrillKey:"+getSumOfOffsetAndDrillKeyHeight();
		
		return s;
	}
}
