/*
 * Stand-in for the reconstruction library's stitching description (libreco, shipped with the
 * reconstruction PC software, not available here). One entry per reconstructed part of a
 * capture: its dataset id and its index; the parts of a normal capture are 3D volumes.
 */
package libreco.capture;

public class StitchingInfo {
	private final String m_Id;
	private final int m_Index;

	public StitchingInfo(String id, int index) {
		m_Id = id;
		m_Index = index;
	}

	/** Dataset id of this part on the reconstruction PC. */
	public String id() {
		return m_Id;
	}

	public int index() {
		return m_Index;
	}

	/** True when the part is a 3D volume. */
	public boolean contains3D() {
		return true;
	}

	/** True when the part is a face photo model (ProFace). */
	public boolean containsProFace() {
		return false;
	}
}
