package torrotor.surfacescan;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;
import javax.media.j3d.Transform3D;
import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;

import belsatec.imodule.IModuleLifeCycle;
import belsatec.implant.ModelChangeListener;
import belsatec.ui.RomexisToolBar;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.model_3d_export.ObjFileWriter;
import sellemex.model_3d_export.ProFaceImageWriter;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.tools.FileAttributes;
import sellemex.tools.PLYObjectJ3D;
import sellemex.tools.RxMeshTools;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfOverlayAttr;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener,
						 ModuleChangeListener, 
						 ModelChangeListener, 
					 ShapeToolListener,
						 IModuleLifeCycle
{
    private SurfaceAndRendererPanel       m_SurfaceAndRendererPanel;
    private SurfaceController				m_SurfaceController;

	private boolean saveDisabledTriangleArray(SurfaceModel sm)
	{

		CSurfaceOverlay surfaceOverlay = sm.getCSurfaceOverlay();
		// Save the disabled triangles array 
		boolean[] excludedTriangles = surfaceOverlay.getExcludedTriangles();
		// No excluded triangles means nothing to store, and that counts as success.
		if (excludedTriangles == null || excludedTriangles.length == 0)
			return true;
		
		byte[] booleansAsBytes = RxMeshTools.convertBooleanArrayToBytes(excludedTriangles, false);		
		String fileID = null;
		SurfOverlayAttr soa = surfaceOverlay.getSurfaceOverlayAttrib(3);
		RxLogWriter.LOG.info("SurfaceScanUI.saveDisabledTriangleArray: insert / update disabled triangle array");
		if (soa == null)
		{
			soa = new SurfOverlayAttr();
			soa.setAttribType(3);
			surfaceOverlay.setSurfaceOverlayAttrib(soa);
		}
		else
		{
			// Reuse the ID of the already saved file.
			try
			{
				String fileName = new File(soa.getStringValue()).getName();
				FileAttributes fa = FileAttributes.parseFileAttributes(fileName);
				fileID = fa.getUUID();								
			} catch (IllegalArgumentException e)
			{
				RxLogWriter.LOG.info("Could not parse filename from SurfOverlayAttr value: " +
						soa.getStringValue());				
			}
		}

		if (fileID == null) // generate a new file ID
		{
			fileID = UUID.randomUUID().toString();
		}
		       
		// A temporary CImage built from a copy of the owner's image info gives the save its image
		// context, while the owner image itself is left as it is.
		ImageInfo tmpImageInfo = new ImageInfo(sm.getOwnerCImage().getImageInfo());
		CImage tmpImage = new CImage(tmpImageInfo, null);
		String filePath = null;
		try
		{
			filePath = m_SurfaceController.getImageController().getImagingProxy().
						saveBinaryFile(tmpImage, fileID, booleansAsBytes, ".bin");
		} catch (Exception e)
		{
			RxLogWriter.LOG.info("SurfaceScanUI.saveDisabledTriangleArray: failed saving binary file");
			RxLogWriter.LOG.catching(e);
		}
		
		// If file saving failed, quit and return false
		if (filePath == null)
			return false;			
		
		// The path returned by the save is stored in the type 3 attribute, so a later save can
		// recover the UUID from the file name and write to the same ID.
		soa.setStringValue(filePath);
		// detach binary data before the db upsert
		CSurfaceOverlay.SurfaceOverlayDataHolder sodh = surfaceOverlay.detachBinaryData();	
		try
		{
			CSurfaceOverlay updatedSurfaceOverlay = 
					m_SurfaceController.getImageController().getImagingProxy().upsertCSurfaceOverlay(surfaceOverlay, false);
			SurfOverlayAttr updatedSoa = updatedSurfaceOverlay.getSurfaceOverlayAttrib(3);
			// Copy the updated soa to the surface overlay
			surfaceOverlay.getSurfaceOverlayAttribs().remove(soa);				
			surfaceOverlay.getSurfaceOverlayAttribs().add(updatedSoa);
		} catch (Exception e)
		{
			RxLogWriter.LOG.info("SurfaceScanUI.saveDisabledTriangleArray: failed updating database object");
			return false;
		} finally
		{
			// re-attach binary data
			surfaceOverlay.attachBinaryData(sodh);
		}

		return true;
	}
	
	/**
	 * Add the surface scan selection to Region Of Interest
	 * @param cs
	 * @param selectedTriangles array of triangles selected
	 * @param select_all
	 */
	private void addROIToSelection(ControllableShape3D cs, boolean[] selectedTriangles, boolean select_all)
	{
		if (cs.getUserData() == null || !(cs.getUserData() instanceof SurfaceModel))
			return;
		
		SurfaceModel sm = (SurfaceModel) cs.getUserData();
		// The model's appearance is put on the shape first, so the ROI is marked on the appearance
		// the model owns. The ProFace overlays are then refreshed.
		cs.setAppearance(sm.getAppearance());
		sm.addPointsToROI(cs.getAppearance(), selectedTriangles, select_all, null);
		m_Controller.updateProFaceOverlays();		
	}

	/**
	 * Remove the surface scan triangles from Region Of Interest
	 * @param cs
	 * @param selectedTriangles
	 */
	private void removeROIFromSelection(ControllableShape3D cs, boolean[] selectedTriangles)
	{
		if (cs.getUserData() == null || !(cs.getUserData() instanceof SurfaceModel))
			return;
		SurfaceModel sm = (SurfaceModel) cs.getUserData();
		// Removal works on the shape's current appearance, then refreshes the ProFace overlays.
		sm.removePointsFromROI(cs.getAppearance(), selectedTriangles);
		m_Controller.updateProFaceOverlays();
	}
    
	// Input matrices is transformation from given objects coordinate system to
	// world coordinate system; i.e. objects model coordinates are multiplied by 
	// matrix to get positions in coordinate system of the world (i.e. CT image)
	// calculates the absolute transfrom that will transfrom 3D ProFace ojects from 
	// coorinate system of ProductlImage entity to CBVT coordinate system
	public Matrix4d getProFaceInCBVTTransform(Matrix4d ProFaceInWorld, 
			Matrix4d STLproInWorld, 
			Matrix4d CBVTInWorld,
			Matrix4d STLcbvtInWorld)
	{
		Matrix4d WorldInSTLcbvt = new Matrix4d(STLcbvtInWorld);
		WorldInSTLcbvt.invert();
		Matrix4d CBVTInSTL =  new Matrix4d();
		CBVTInSTL.mul(WorldInSTLcbvt, CBVTInWorld);
		Matrix4d WorldInSTLpro = new Matrix4d(STLproInWorld);
		WorldInSTLpro.invert();
		Matrix4d ProFaceInSTL = new Matrix4d();
		ProFaceInSTL.mul(WorldInSTLpro, ProFaceInWorld);
		Matrix4d STLinCBVT = new Matrix4d(CBVTInSTL);
		STLinCBVT.invert();
		Matrix4d ProFaceInCBVT = new Matrix4d();
		ProFaceInCBVT.mul(STLinCBVT, ProFaceInSTL);
		return ProFaceInCBVT;
	}

	public int getCImageIDForSelected()
	{
		// Returns -1 when there is no selected or single shape, unlike
		// getCImageIDForControllableShape, which uses 0. The cast assumes the user data is a
		// SurfaceModel.
		ControllableShape3D shape = getSelectedOrOnlyShape();
		if (shape != null)
		{
			SurfaceModel sm = (SurfaceModel)shape.getUserData();
			return sm.getImageId();
		}
		
		return -1;
	}
	public void setSelected()
	{
		ArrayList<SurfaceModel> surfaceModels = m_SurfaceController.getSurfaceModels();
			int nums = surfaceModels.size();
			// Acts only when exactly one model exists; with none or several, the selection is left
			// unchanged.
			if(nums  == 1)
			{
				SurfaceModel sm = surfaceModels.get(0);	
					if(!sm.isSelected())
					{
						sm.setSelected(true);
					}
				
			}
	}
	
	private int getCImageIDForControllableShape(ControllableShape3D selectedCS)
	{
		// Returns 0 for a null shape or one whose user data is not a SurfaceModel.
		if (selectedCS==null)
			return 0;
		
		SurfaceModel sm = null;
		if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel)
		{
			sm = (SurfaceModel) selectedCS.getUserData();
			return sm.getImageId();
		}
		return 0;
	}

	private CImage getCImageForControllableShape(ControllableShape3D selectedCS)
	{
		if (selectedCS==null)
			return null;
		
		SurfaceModel sm = null;
		if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel)
		{
			sm = (SurfaceModel) selectedCS.getUserData();
			return sm.getOwnerCImage();
		}
		return null;
	}

	public ArrayList<Integer> getSurfaceScansImageIDs(boolean onlyVisibleOnes)
	{
		ArrayList<Integer> idArray = new ArrayList<Integer>();
		ArrayList<ControllableShape3D> csList = getAllShapes();
		for (ControllableShape3D shape : csList)
		{
			// skip hidden ones if requested
			SurfaceModel sm = (SurfaceModel) shape.getUserData();
			if (onlyVisibleOnes && !sm.isVisible())
				continue;
			
			int id = getCImageIDForControllableShape(shape);
			// Only positive image IDs are collected.
			if (id > 0)
				idArray.add(id);
		}
		
		return idArray;
	}

	public ArrayList<CImage> getSurfaceScansImages(boolean onlyVisibleOnes)
	{
		ArrayList<CImage> cimArray = new ArrayList<CImage>();
		ArrayList<ControllableShape3D> csList = getAllShapes();
		for (ControllableShape3D shape : csList)
		{
			// skip hidden ones if requested
			SurfaceModel sm = (SurfaceModel) shape.getUserData();
			if (onlyVisibleOnes && !sm.isVisible())
				continue;
			
			CImage cim = getCImageForControllableShape(shape);
			if (cim != null)
				cimArray.add(cim);
		}
		
		return cimArray;
	}
	
	public ControllableShape3D getControllableShapeWithImageId(int imageId)
	{
		ArrayList<ControllableShape3D> controllableShapes = getAllShapes();
		
		// Returns the first shape with a matching ID, or null when none matches.
		for (ControllableShape3D cs : controllableShapes)
		{
			SurfaceModel sm = (SurfaceModel) cs.getUserData();

			if (sm.getImageId() == imageId)
				return cs;
		}

		return null;
	}
	
	public boolean isShapeSelected()
	{
		ControllableShape3D selectedCS = getSelectedOrOnlyShape();
		return selectedCS != null;
	}

	// exportable when a single shape is selected or there is only one shape
	public boolean isShapeExportable()
	{
		ControllableShape3D selectedCS = getSelectedOrOnlyShape();
		SurfaceModel sm = selectedCS != null ? (SurfaceModel) selectedCS.getUserData() : null;

		if (selectedCS != null && sm != null)
			return true;
			
		return false;
	}
		
	public SurfaceModel.SurfaceType getSurfaceType() throws NullPointerException 
	{
    	ControllableShape3D selectedCS = getSelectedOrOnlyShape();
		// Throws instead of returning null when no shape is selected and there is not exactly one.
		if (selectedCS == null)
			throw new NullPointerException(getClass().getSimpleName() + "::getSurfaceType: selectedCD == null");
		
		SurfaceModel sm = ((SurfaceModel)selectedCS.getUserData());
		return sm.getType();
		
	}

	public SurfaceModel getSurfaceModel() throws NullPointerException 
	{
    	ControllableShape3D selectedCS = getSelectedOrOnlyShape();
		if (selectedCS == null)
			throw new NullPointerException(getClass().getSimpleName() + "::getSurfaceModel: selectedCD == null");
		
		SurfaceModel sm = ((SurfaceModel)selectedCS.getUserData());
		return sm;
		
	}

	@Override
	protected int getRenderingToolbarSubID() {return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_RENDERER;}
	
	/**
	 * 
	 * @param path where to export the model
	 * @param filenameWithoutExt
	 * @param type export type
	 * @param useActiveOverlayOffset
	 * @param useCloudExport
	 * @param includeModifications apply the shape tool modifications
	 * @return full name of output file, or an empty string on failure
	 */
	public String exportSurfaceScan(String path, String filenameWithoutExt, int type,
			boolean useActiveOverlayOffset, boolean useCloudExport, boolean includeModifications, AttributeList[] lists)
	{
		// Exports the selected shape, or the only one. It returns an empty string when there is
		// neither.
		ControllableShape3D selectedCS = getSelectedOrOnlyShape();
		return exportSurfaceScan(
				path, 
				filenameWithoutExt, 
				type, 
				useActiveOverlayOffset, 
				useCloudExport, 
				includeModifications,
				selectedCS,lists);
		
	}
	
	/**
	 * Export every shape to its own numbered file
	 * @param path
	 * @param filenameWithoutExt
	 * @param type
	 * @param useActiveOverlayOffset
	 * @param useCloudExport
	 * @return names of the exported files
	 */
	public LinkedList<String> exportAllVisibleSurfaceScans(String path, String filenameWithoutExt, int type,
			boolean useActiveOverlayOffset, boolean useCloudExport)
	{
		ArrayList<ControllableShape3D> csList = getAllShapes();
		// Numbering starts at 1 and advances for every shape, even when its export fails. Shapes
		// that fail are left out of the list, but their numbers are still used, so "scan_1" and
		// "scan_3" can appear without "scan_2".
		int i=1;
		LinkedList<String> exported_files = new LinkedList<String>();
		for(ControllableShape3D cs : csList)
		{
			String fn = filenameWithoutExt+"_"+i;
			// Every shape from getAllShapes is exported, without shape tool modifications and with
			// no DICOM attribute lists.
			String ret = exportSurfaceScan(path, fn, type, useActiveOverlayOffset, useCloudExport, false, cs, null);
    		RxLogWriter.LOG.debug("SurfaceScanUI:exportAllVisibleSurfaceScans:exported:"+ret);
    		if(ret.length() > 0)exported_files.add(ret);
			
			i++;
		}
		return exported_files;
	}
	
	/**
	 * 
	 * @param path where to export the model
	 * @param filenameWithoutExt
	 * @param type export type
	 * @param useActiveOverlayOffset
	 * @param useCloudExport
	 * @param includeModifications apply the shape tool modifications
	 * @return full name of output file, or an empty string on failure
	 */
	public String exportSurfaceScan(String path, String filenameWithoutExt, int type,
			boolean useActiveOverlayOffset, boolean useCloudExport, boolean includeModifications, ControllableShape3D selectedCS, AttributeList[] lists)
	{
		boolean exportALLasOne = false; 
		if(selectedCS == null)
		{
			return "";
		}

		// Ei sallita Cad-Cam stl:n exportointia
		boolean isPlanCADfile= isCadCamSTL(selectedCS);
		if(m_Img3DModule.m_App.isFeatureLicensed(51) && isPlanCADfile)
		{
			JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(), 
					ResImg3D.MSG_NO_PLANCAD_STL_EXPORT, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return "";
		}
		
		SurfaceModel sm = null;
		if ((selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) || useCloudExport)
		{
			sm = (SurfaceModel) selectedCS.getUserData();
			boolean success = false;
			String exportFileName = "";
                
			// The modified mesh is rebuilt before export for every type except 0, which writes the
			// model without this step.
			if (includeModifications && type != 0)
			{
				ShapeTool st = new ShapeTool();
				st.setSurfaceModel(sm);
				st.updateModifiedMeshWithModifications(-1);
			}
		
			// Type codes: 0 ProFace .pro, 1 OBJ, 100 and 101 DICOM, 2 STL, 3 PLY.
			if (type == 0)
			{
				ProFaceImageWriter pfiw = new ProFaceImageWriter();
				// A separator is added only when path does not already end with one. For example,
				// "out" and "scan" give "out/scan.pro" on a platform whose separator is "/".
				if (path.endsWith(FileTools.getFileSeparator()))
				{
					exportFileName = path + filenameWithoutExt + "." + "pro";
				} else
				{
					exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + "." + "pro";
				}

				// A missing type 1 overlay for the image is replaced by a fresh Overlay, so its
				// default position and rotation are written.
				if (useActiveOverlayOffset && m_ImageController != null)
				{
					Overlay overlay = m_ImageController.getOverlay(1, sm.getImageId());
					if (overlay == null)
					{
						overlay = new Overlay();
					}
					success = pfiw.writeFile(exportFileName, sm, overlay.getX(), overlay.getY(), overlay.getZ(), 
							overlay.getRotX(), overlay.getRotY(), overlay.getRotZ());
				} else
				{
					success = pfiw.writeFile(exportFileName, sm);
				}
			} else if (type == 1)
			{
				ObjFileWriter objFileWriter = new ObjFileWriter();
				objFileWriter.writeSurfaceModelAsOBJ(sm, null, path, filenameWithoutExt, includeModifications);
			} else if (type == 100 || type == 101)
			{
				if (path.endsWith(FileTools.getFileSeparator()))
				{
					exportFileName = path + filenameWithoutExt + "." + "dcm";
				} else
				{
					exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + "." + "dcm";
				}
				

				try
				{
				    FileOutputStream f = new FileOutputStream(exportFileName);
	    		    DicomOutputStream dos = new DicomOutputStream(f,null,"1.2.840.10008.5.1.4.1.1.104.3");
				    
				    try{
				    	// Only the first attribute list is written. With null lists nothing is
				    	// written before the stream is closed.
				    	if(lists != null)
				    		lists[0].write(dos,false);
				    }catch(DicomException e)
				    {
				    	RxLogWriter.LOG.catching(e);
						JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
								e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
				    }
				    
				    dos.close();
				    
				}catch(FileNotFoundException e)
				{
				    RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
							e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
	
				}catch(IOException e)
				{
				    RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
							e.getMessage(), "", JOptionPane.ERROR_MESSAGE);

				}
	
			} else if (type == 2 && !exportALLasOne)
			{
				try
				{
	
					Point3f[] mesh = null;
					int[] indices = null;
					// Both branches use the same indices; only the vertex source differs.
					if(!includeModifications)
					{
						mesh = sm.getMesh();
						indices = sm.getIndices();
					}
					else
					{
						mesh = sm.getModifiedMesh();
						indices = sm.getIndices();
					}
					
	            	// Vertices are exported in virtual world coordinates, which include the
	            	// shape's placement in the scene.
	            	Transform3D tfx = selectedCS.getLocalToVirtualWorld();
	                
					// Vertices are copied before transforming, so the model's own mesh stays in
					// local coordinates. Null vertices stay null in the copy.
					Point3f[] meshF = new Point3f[mesh.length];
					for (int i = 0; i < meshF.length; i++)
					{
						if (mesh[i] != null)
						{
							meshF[i] = new Point3f(mesh[i]);
							tfx.transform(meshF[i]);
						}
					}				
	
					if (path.endsWith(FileTools.getFileSeparator()))
					{
						exportFileName = path + filenameWithoutExt + ".stl";
					} else
					{
						exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + ".stl";
					}
					File output = new File(exportFileName);
	
					// Missing parent folders are created so the writer can open the output file.
					File f = new File(exportFileName).getParentFile();
					if (f != null)
						f.mkdirs();
					StlFileWriter.writeSTL(meshF, null, indices, output);
					meshF = null; // help GC
					success = true;
	
				} catch (Exception ex)
				{
					
					// fall back to writing the untransformed mesh
					Point3f[] meshF = null;
					int[] indices = null;
					meshF = new Point3f[sm.getMesh().length];
					indices = sm.getIndices();	
						
					Transform3D tfx = new Transform3D();
	                
					for (int i = 0; i < meshF.length; i++)
					{
						if (sm.getMesh()[i] != null)
						{
							meshF[i] = new Point3f(sm.getMesh()[i]);
							tfx.transform(meshF[i]);
						}
					}				
					exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + ".stl";
					File output = new File(exportFileName);
	
					try
					{
						StlFileWriter.writeSTL(meshF, null, indices, output);
					} catch(Exception exx)
					{
			    		RxLogWriter.LOG.error(ex);
						JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
								ex.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
					}
					meshF = null; // help GC
					success = true;
				}
	
			}
			else if (type == 3 && !exportALLasOne)
			{
				if (path.endsWith(FileTools.getFileSeparator()))
				{
					exportFileName = path + filenameWithoutExt + ".ply";
				} else
				{
					exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + ".ply";
				}
				File output = new File(exportFileName);
	
				File f = new File(exportFileName).getParentFile();
				if (f != null)
					f.mkdirs();
	
				try
				{
					PLYObjectJ3D.writeSurfaceScanAsPLY(sm.getCSurfaceOverlay(), output);
				} catch (Exception e)
				{
		    		RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(), 
							e.getMessage(), "PLY file export failed.", JOptionPane.ERROR_MESSAGE);
				}				
				success = true;
			}

			if (success)
				return exportFileName;
			else
				return "";
		}
		return "";
	}
	
	private boolean isCadCamSTL(ControllableShape3D selectedCS)
	{
		int imageId = getCImageIDForSelected();
		return isCadCamSTL(imageId);
	}
	
	
	private boolean isCadCamSTL(int imageId)
	{
		ImageInfo imInfo = new ImageInfo();
		imInfo.setImageID(imageId);
		CImage cimage = null;
		
		try {
			
		cimage = m_Img3DModule.m_App.getImagingProxy().getCImage(imInfo, false, false);
		return (cimage != null) ? cimage.isCadCamSTL() : false;
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
	    } catch (Exception e) {
    		RxLogWriter.LOG.catching(e);
		}
		return false;
	}
	

}	//class SurfaceScanUI
