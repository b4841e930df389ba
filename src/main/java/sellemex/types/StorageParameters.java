package sellemex.types;

import java.io.Serializable;

/**
 * What a DICOM storage of a volume sends: for each of the axial, coronal and sagittal directions
 * whether slices are sent, and the start, stop, distance and thickness of the slices (in mm).
 */
public class StorageParameters implements Serializable {

	/**
	 * Kept at 1, so serialized instances stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public boolean m_SendAxial;
	public boolean m_SendCoronal;
	public boolean m_SendSagittal;

	/**
	 * Each direction's values only matter when its send flag is set; all are in mm.
	 */
	public double m_AxialStart;
	public double m_AxialStop;
	public double m_AxialDistance;
	public double m_AxialThickness;

	public double m_CoronalStart;
	public double m_CoronalStop;
	public double m_CoronalDistance;
	public double m_CoronalThickness;

	public double m_SagittalStart;
	public double m_SagittalStop;
	public double m_SagittalDistance;
	public double m_SagittalThickness;
}
