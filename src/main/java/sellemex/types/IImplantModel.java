package sellemex.types;

/**
 * A 3D model of a planned implant (or fixation pin): gives access to the implant it shows.
 */
public interface IImplantModel {

	CImplant getImplant();
}
