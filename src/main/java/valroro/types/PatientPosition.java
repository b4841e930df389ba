package valroro.types;

/**
 * This class is used to hold the position of the patient when creating the DICOM header.
 * Possible positions: Head First - Prone (HFP), Head First - Supine (HFS), Head First - Decubitus Right (HFDR),
 *						 Head First - Decubitus Left (HFDL), Feet First - Decubitus Right (FFDR),  Feet First - Decubitus Left (FFDL), 
 *						 Feet First - Prone (FFP), Feet First - Supine (FFS), Right First - Prone (RFP), Right First - Supine (RFS),
 * 						 Left First - Prone (LFP), Left First - Supine (LFS), Anterior First - Decubitus Right (AFDR), 
 *						 Anterior First - Decubitus Left (AFDL), Posterior First - Decubitus Right (PFDR), 
 *						 Posterior First - Decubitus Left (PFDL)
 */
public class PatientPosition
{

	/**
	 *  The possible patient positions, e.g.
	 *     <code> 
 	 *          PatientPosition pos = new PatientPosition(PatientPositionType.HFP); 
	 *     </code>
	 */
	public enum PatientPositionType 
	{ 

		/**
		 * Head First - Prone
		 */
		HFP, 
		
		/**
		 * Head First - Supine 
		 */
		HFS, 
		
		/**
		 * Head First - Decubitus Right 
		 */
		HFDR, 
		
		/**
		 * Head First - Decubitus Left
		 */
		HFDL, 
		
		/**
		 * Feet First - Decubitus Right
		 */
		FFDR, 
		
		/**
		 * Feet First - Decubitus Left
		 */
		FFDL, 
		
		/**
		 * Feet First - Prone
		 */
		FFP, 
		
		/**
		 * Feet First - Supine
		 */
		FFS,
		
		/**
		 * Left First - Prone
		 */
		LFP, 
		
		/**
		 * Left First - Supine
		 */
		LFS, 
		
		/**
		 * Right First - Prone
		 */
		RFP, 
		
		/**
		 * Right First - Supine
		 */
		RFS, 
		
		/**
		 * Anterior First - Decubitus Right
		 */
		AFDR, 
		
		/**
		 * Anterior First - Decubitus Left
		 */
		AFDL, 
		
		/**
		 * Posterior First - Decubitus Right
		 */
		PFDR, 
		
		/**
		 * Posterior First - Decubitus Left
		 */
		PFDL;
		
		/**
		 * Prints the position from the enum in a nicer way to read.
		 */
		@Override
		public String toString()
		{
			// Every constant has a case, so "Unknown" is returned only for a constant added
			// without one.
			switch (this) {
			case HFP: 
				return "Head First-Prone (HFP)";
			case HFS: 
				return "Head First-Supine (HFS)"; 
			case HFDR: 
				return "Head First-Decubitus Right (HFDR)"; 
			case HFDL: 
				return "Head First-Decubitus Left (HFDL)"; 
			case FFDR: 
				return "Feet First-Decubitus Right (FFDR)";
			case FFDL: 
				return "Feet First-Decubitus Left (FFDL)";
			case FFP: 
				return "Feet First-Prone (FFP)"; 
			case FFS:
				return "Feet First-Supine (FFS)"; 
			case LFP: 
				return "Left First-Prone (LFP)"; 
			case LFS: 
				return "Left First-Supine (LFS)";
			case RFP: 
				return "Right First-Prone (RFP)";
			case RFS: 
				return "Right First-Supine (RFS)"; 
			case AFDR: 
				return "Anterior First-Decubitus Right (AFDR)";
			case AFDL: 
				return "Anterior First-Decubitus Left (AFDL)";
			case PFDR: 
				return "Posterior First-Decubitus Right (PFDR)";
			case PFDL: 
				return "Posterior First-Decubitus Left (PFDL)";
			default:
				break; 
			}
			return "Unknown";
		}
	};
	
	private PatientPositionType m_PatientPosition;
	/**
	 * Set only when the string constructor gets a value that matches no constant.
	 */
	private String m_RawValue;
	/**
	 * True for the enum constructor and for any string matching a constant name without regard to
	 * case.
	 */
	private boolean m_isValid;
	
	/**
	 * Constructor used to set the position of the patient for the DICOM header. This patient position does not allow invalid positions.
	 *  
	 * @param position The patient position.
	 * @see PatientPositionType
	 */
	public PatientPosition(PatientPositionType position)
	{
		m_PatientPosition = position;
		m_isValid = true;
	}
	
	/**
	 * Constructor used to set the position of the patient for the DICOM header. Invalid positions are allowed, in this case isValid()
	 * returns false.
	 *  
	 * @param position The patient position as a String.
	 * @see PatientPositionType
	 * @see #toDicom()
	 */
	public PatientPosition(String position)
	{
		try
		{
			// Upper-casing first lets "hfs" map to HFS. Any other unmatched text throws
			// IllegalArgumentException and is kept raw.
			m_PatientPosition = PatientPositionType.valueOf(position.toUpperCase());
			m_isValid = true;
		}
		catch(IllegalArgumentException e)
		{
			// m_PatientPosition stays null here, and toDicom() returns this raw text instead.
			m_RawValue = position;
			m_isValid = false;
		}
	}
	
	/**
	 * Prints the position from the enum in a nicer way to read.
	 */
	@Override
	public String toString()
	{
		return m_PatientPosition != null ? m_PatientPosition.toString() : m_RawValue;
	}
	
	/**
	 * Used to generate the string representing the patient position for the DICOM header.
	 * @return For a valid position, the name of the {@link PatientPositionType} holding the value, otherwise the raw string value.
	 * @see PatientPositionType
	 */
	public String toDicom()
	{
		// Valid positions are written as the constant name, so "hfs" gives "HFS". An invalid input
		// such as "XYZ" is returned unchanged.
		return m_isValid ? m_PatientPosition.name() : m_RawValue;
	}
	
	/**
	 * Returns if the patient position is valid according to the possible {@link PatientPositionType} values
	 * @return True if the patient position is valid.
	 */
	public boolean isValid()
	{
		return m_isValid;
	}
	
	
}
