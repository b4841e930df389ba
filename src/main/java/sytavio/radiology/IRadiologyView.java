package sytavio.radiology;

/**
 * A module's radiology view (2D, 3D or the dental record) as the RadiologyController drives it:
 * it says which columns and rows its case-history table shows.
 */
public interface IRadiologyView
{
	/**
	 * @return the settings of the case-history table for this view
	 */
	public RadiologyTableModel.ModelProperties getTableProperties();
}
