package belsatec.implant;

import java.util.Vector;

import javax.vecmath.Matrix4d;

import belsatec.tools.DatabaseController;

import sellemex.tools.IVoxelSource;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;
import sellemex.typesg.SurfaceOverlay;

/**
 * Library edits (add, update, delete, favorite) sit beside changes to the current implant. Per its
 * comment, storeImplantLibraryChanges writes the changed data to file.
 */
public interface IImplantActionController {
	/**
	 * Get Implant Database Handler
	 * @return
	 */
	public DatabaseController getDatabaseController();
	
	/**
	 * No matching remove method is declared in this interface.
	 */
	public void addModelChangeListener(ModelChangeListener listener);
	
	
	/**
	 * Set the implant that will be added in the next click.
	 * 
	 * 
	 * @param library
	 * @param sleeve
	 * @param sleeveheight
	 */
	public void setImplantAdding(CImplantLib library, CSleeveLib sleeve, int sleeveheight);
	
	/**
	 * Set Abutment that will be added on Click
	 * 
	 * @param mylib
	 */
	public void setAbutmentAdding(CAbutmentLib mylib);
	/**
	 * Add abutment based on library item
	 * @param selectedAbutment
	 */
	public void addAbutment(CAbutmentLib selectedAbutment);
	
	/**
	 * Add abutment based on loaded abutment and voxelSource from screw axis
	 * @param abutment
	 * @param voxelSource
	 */
	public void addAbutment(Abutment abutment, IVoxelSource voxelSource);
	
	/**
	 * Adds all implants in implantList to the view
	 * 
	 * 
	 * @param implantList
	 */
	public void addAllImplants(Vector<CImplantLib> implantList);
	
	/**
	 * Adds all abutments in abutmentLibList to the view
	 * 
	 * @param abutmentLibList
	 */
	public void addAllAbutments(Vector<CAbutmentLib> abutmentLibList);
	
	
	/**
	 * Set the default implant duplicates the library implant and adds it to the selection
	 * 
	 * @param library
	 */
	public void setDefaultImplant(CImplantLib library);
	
	/**
	 * Change current Implant to another one. Keep position and others
	 * 
	 * @param library
	 * @param template
	 * @param sleeveheight
	 */
	public void matchCurrentImplant(CImplantLib library, CSleeveLib template, int sleeveheight);
	
	/**
	 * Change current Abutment to another one. keep position etc.
	 * 
	 * @param library
	 */
	public void matchCurrentAbutment(CAbutmentLib library);
	
	/**
	 * Change current Abutment to the given one.
	 * 
	 * @param abutment
	 */
	void matchCurrentAbutment(Abutment abutment);
	
	/**
	 * add an implant that the user created by himself
	 * 
	 * @param library
	 * @throws Exception
	 */
	public void addLibraryImplant(CImplantLib library)throws Exception;
	
	/**
	 * Writes all changed data into file.
	 */
	public void storeImplantLibraryChanges();
	
	/**
	 * Set one Implant in database
	 * 
	 * @param item
	 * @param flag
	 */
	public void setLibraryImplantFavorite(CImplantLib item, boolean flag);
	
	
	/**
	 * Set a favorite status for a group of implants. Use singleImplant when this status is only applied to
	 * one implant -- this could be the current one
	 * 
	 * @param reducedstringfamily
	 * @param mancao
	 * @param selected
	 * @param singleImplant
	 */
	public void setLibraryImplantsFavorite(String reducedstringfamily, String mancao, boolean selected, boolean singleImplant);
	
	/**
	 * Updates an abutment
	 * 
	 * @param library
	 * @throws Exception
	 */
	public void updateLibraryAbutment(CAbutmentLib library) throws Exception;
	
	/**
	 * Deletes an implant from the database
	 * 
	 * @param library
	 * @throws Exception
	 */
	public void deleteLibraryImplant(CImplantLib library) throws Exception;
	
	/**
	 * Deletes an abutment from the database
	 * 
	 * @param library
	 * @throws Exception
	 */
	public void deleteLibraryAbutment(CAbutmentLib library) throws Exception;
	
	/**
	 * Delete a group of implants (identified by manufacturer and family
	 * 
	 * @param manufacturer
	 * @param family
	 * @throws Exception
	 */
	public void deleteLibraryImplants(String manufacturer, String family) throws Exception;
	
	/**
	 * Delete a group of abutments
	 * 
	 * @param manufacturer
	 * @param family
	 * @throws Exception
	 */
	public void deleteLibraryAbutments(String manufacturer, String family) throws Exception;
	
	/**
	 * Updates the current implant with the one that is given
	 * 
	 * @param implant
	 */
	public void updateCurrentImplant(Implant implant);
	
	/**
	 * Update a current abutment with the one that's given
	 * @param abutment
	 */
	public void updateCurrentAbutment(Abutment abutment);
	
	/**
	 * Combine the 3 elems 
	 * @param implant
	 * @param abutment
	 * @param sleeve
	 */
	public void updateCurrentImplant(Implant implant, Abutment abutment, CSleeve sleeve);
	
	/**
	 * This takes a SurfaceOverlay, while IImplantStateNotifier returns the current overlay as
	 * CSurfaceOverlay. These are distinct types.
	 */
	public void updateCurrentSurfaceOverlay(SurfaceOverlay surfaceOverlay);
	
	/**
	 * Rotate current implant based on its axis by angle in degree
	 * 
	 * @param angle
	 * @param clockwise
	 * @param unclocked
	 */
	public void axisRotateImplant(double angle, boolean clockwise, boolean unclocked);
	
	/**
	 * Deletes the current abutment
	 * This removes all abutment related childs from the current implant
	 */
	public void deleteAbutmentOfCurrentImplant();
	
	/**
	 * Deletes the current sleeve
	 */
	public void deleteSleeveOfCurrentImplant();
	
	/**
	 * This voxel source matches the parameter type of addAbutment(Abutment, IVoxelSource), whose
	 * comment ties it to the screw axis.
	 */
	public IVoxelSource getAbutmentVoxelSource();
	
	/**
	 * This is the counterpart of updateMovementMatrix and takes no matrix.
	 */
	public void removeMovementMatrix();
	
	/**
	 * autoEnableMode goes along with the matrix. moveSurfaceOverlayAroundCenter also takes a
	 * Matrix4d but, per its comment, uses double its value as a translation.
	 */
	public void updateMovementMatrix(Matrix4d movementmatrix, boolean autoEnableMode);
	
	/**
	 * Use double the value of the matrix as translation matrix and correct the position in center of the
	 * surface overlay
	 * 
	 * @param matrix
	 */
	public void moveSurfaceOverlayAroundCenter(Matrix4d matrix);

}
