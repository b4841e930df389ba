package sellemex.surgery;

import java.io.Serializable;

import sellemex.types.AnatomicLandmark;

/**
 * A named distance measurement between two anatomic landmarks of a surgery plan.
 */
public class SurgeryMeasurement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String m_Name;
	private final AnatomicLandmark m_Landmark1;
	private final AnatomicLandmark m_Landmark2;

	public SurgeryMeasurement(String name, AnatomicLandmark landmark1, AnatomicLandmark landmark2) {
		m_Name = name;
		m_Landmark1 = landmark1;
		m_Landmark2 = landmark2;
	}

	public String getName() {
		return m_Name;
	}

	/**
	 * The current distance of the two landmarks (in the units of their points), or -1 when a
	 * point is missing.
	 */
	public double getDistance() {
		if (m_Landmark1 == null || m_Landmark2 == null || m_Landmark1.getPoint() == null || m_Landmark2.getPoint() == null) {
			// -1 cannot be a real distance, so callers can tell a missing point from a measured
			// one.
			return -1;
		}
		// Computed on each call from the landmarks' current points.
		return m_Landmark1.getPoint().distance(m_Landmark2.getPoint());
	}
}
