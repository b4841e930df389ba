package sellemex.types;

/**
 * A 3D model of a planned implant (or fixation pin): gives access to the implant it shows and
 * to the implant's name and library data.
 */
public interface IImplantModel {

	/**
	 * The planned implant or fixation pin this model shows.
	 */
	CImplant getImplant();

	/** The implant's name. */
	String getName();

	/** Id of the implant's library entry. */
	int getLibraryId();

	String getProductLine();

	String getManufacturer();
}
