package sellemex.tools;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.ProFaceImageWriter;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CAnnotation;
import sellemex.types.CCloudCase;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSleeve;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.types.Record;
import sellemex.types.RecordingsXML;
import sellemex.types.SurfaceModel;
import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.Overlay;
import sellemex.typesg.RxMatrix4d;
import sellemex.typesg.SurfOverlayAttr;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;
import solmetra.types.CUser;

public class TransferTools {

	public static CImageContent exportDataToContent(ExportCase exportCase,
			CImage image, String folderPath, String fileName, boolean exportAllBytedatas, boolean isFromDicom) throws IOException {
		CImageContent content = new CImageContent();
		content.storeImageIdInExport(image.getImageID());
		CImageContent cloudContent = null;
		if(exportCase.isCloudCase()){
			cloudContent = exportCase.getXmlContent();
			if(cloudContent != null){
				cloudContent.storeImageIdInExport(image.getImageID());
			}
		}
		
		// get cviews
		boolean annotypeUnknown = (! exportCase.isCloudCase());
		exportCView3d(content, image.getActive3DViews(), annotypeUnknown);
		
		if(cloudContent != null){
			// This is a new table over the same entries, so later changes to the content's table
			// do not alter the cloud copy. The views and attribute lists inside are shared.
			Hashtable<View3d, LinkedList<ViewAttrib>> viewHashCopy = new Hashtable<>(content.getCViews());
			cloudContent.setCViews(viewHashCopy);
		}
		
		// get annotations
		LinkedList<CAnnotation> cannos = image.getActiveCAnnotations();
		exportAnnotationsBySelection(content, exportCase, cannos);
		
		if(cloudContent != null){
			Hashtable<Annotation, LinkedList<AnnotationVertex>> cannotationsCopy = new Hashtable<>(content.getCAnnotations());			
			cloudContent.setCAnnotations(cannotationsCopy);
		}
		// get attributes
		if (cloudContent != null) {
			exportImageAttribsCloud(cloudContent, image.getImageType(),
					image.getAttributes());
		}
		exportImageAttribs(content, exportCase, image.getAttributes());

		float pixelsize = (float)image.getPixelSize_mm();
		float zsize=0;
		if(image.getRawImage()!=null){
			zsize = image.getRawImage().getNumFrames();
		}

		// export overlays, implants and matrices for volumes, cloud cases and surface scans
		if ((pixelsize > 0 && zsize > 0) || exportCase.isCloudCase() || image.isSurfaceScanImage()) {
			// get surface overlays
			LinkedList<CSurfaceOverlay> surfaceOverlays = null;
			if(exportCase.isCloudCase()){
				CCloudCase caseObj = exportCase.getCloudCase();
				if(caseObj != null && caseObj.getFittedSTLs()!= null && !caseObj.getFittedSTLs().isEmpty()){
					// This is a new list, so the removals below leave the cloud case's fitted STL
					// list unchanged.
					surfaceOverlays = new LinkedList<>();
					surfaceOverlays.addAll(caseObj.getFittedSTLs());
				}
				else{
					surfaceOverlays = image.getCSurfaceOverlays();
				}
			}
			else{
				surfaceOverlays = image.getCSurfaceOverlays();
			}
			
			// Without full byte data, only overlay types 10, 11, 16 and 17 are exported.
			if(!exportAllBytedatas){
				Iterator<CSurfaceOverlay> surfIter = surfaceOverlays.iterator();
				while(surfIter.hasNext()){
					CSurfaceOverlay surfObj = surfIter.next();
					switch(surfObj.getType()){
					case 10:
					case 16:
					case 17:
					case 11:
						break;
					default:
						surfIter.remove();
					}
				}
			}
			
			// For DICOM sources the overlays come from the server through
			// exportCSurfaceOverlaysToContent, and no overlays are converted to implants.
			LinkedList<CImplant> convertedSurfaceOverlays = 
					(! isFromDicom) ? exportCSurfaceOverlays(content, exportCase, surfaceOverlays, fileName, folderPath) : new LinkedList<CImplant>();
			
			if(isFromDicom) 
				exportCSurfaceOverlaysToContent(exportCase.getImagingProxy(), content, image);
			
			if (cloudContent != null) {
				LinkedList<SurfaceOverlay> soListCopy = new LinkedList<>(
						content.getCSurfaceOverlays());
				HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> somListCopy = new HashMap<>(
						content.getSurfaceOverlayMatrices());
				HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> attrListCopy = new HashMap<>(
						content.getSurfaceOverlayAttribs());
				cloudContent.setCSurfaceOverlays(soListCopy);
				cloudContent.setSurfaceOverlayMatrices(somListCopy);
				cloudContent.setSurfaceOverlayAttribs(attrListCopy);
			}

			if(exportAllBytedatas){
				if (exportCase.includeSegmentedJaws()) {
					ArrayList<Record> records = image.getJawTrackingRecords();
					if (records != null && !records.isEmpty()) {
						RecordingsXML rXML = new RecordingsXML(records);

						byte[] recBytes = FileTools.convertObjectToByteArray(rXML);
						String recExportName = fileName + "_RECS.xml";
						FileTools.writeByteArr(folderPath
								+ FileTools.getFileSeparator() + recExportName,
								recBytes, false);

						ImageAttrib attrib = new ImageAttrib();
						attrib.setAttribType(1504);
						attrib.setStringValue(recExportName);
						// This records the recordings file name on the image as attribute 1504.
						// exportImageAttribsCloud leaves type 1504 out of the cloud copy.
						image.replaceAttribute(attrib);
						
						if (exportCase.includeJawTrackingPOICoordinates()) {
							File measurementDir = new File(
									folderPath + FileTools.getFileSeparator() + "measurements");
							if(!measurementDir.exists())
								measurementDir.mkdir();
							
							for (Record rec : records) {
								if (rec.getPOICoordinatesToExport() != null) {
									for (Iterator<CAnnotation> it = rec.getPOICoordinatesToExport().keySet().iterator(); it.hasNext();) {
										CAnnotation annotation = it.next();
										File poiDir = new File(measurementDir + 
												FileTools.getFileSeparator() + annotation.getText());
										// An annotation whose directory cannot be created is
										// skipped. Files are named by record comment, so records
										// with the same comment overwrite each other within one
										// directory.
										if (poiDir.exists() || poiDir.mkdir()) {
											ArrayList<Point3d> points = rec.getPOICoordinatesToExport().get(annotation);
											StringBuilder sb = new StringBuilder();
											sb.append("X,Y,Z");
											sb.append(System.lineSeparator());
											for (Point3d p : points) {
												sb.append(p.getX()); sb.append(","); 
												sb.append(p.getY()); sb.append(","); 
												sb.append(p.getZ()); sb.append(System.lineSeparator());
											}
											BufferedWriter writer = null;
											try {
												String recMeasExportName = rec.getComment() + ".csv";
												writer = new BufferedWriter(new FileWriter(poiDir.getAbsolutePath() + 
														FileTools.getFileSeparator() + recMeasExportName));
												writer.write(sb.toString());
											} catch (IOException e) {
												// A write failure is logged, and the remaining files
												// are still written.
												RxLogWriter.LOG.catching(e);
											} finally {
												try {
													if (writer != null) 
														writer.close();
												} catch (IOException e) {}
											}
										}
									}
								}
							}
						}
					}
				}

				// Implants converted from overlays and the image's own implants are exported
				// together.
				convertedSurfaceOverlays.addAll(image.getImplants());
				exportCImplants(content, exportCase, convertedSurfaceOverlays,
						fileName, folderPath);

				if (cloudContent != null) {
					HashMap<Implant, Abutment> implantHashCopy = new HashMap<>(
							content.getImplants());
					HashMap<Implant, LinkedList<RxMatrix4d>> impMatricesCopy = new HashMap<>(
							content.getImplantMatrices());
					HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHashCopy = new HashMap<>(
							content.getImplantAttribs());
					HashMap<Implant, CSleeve> sleeveHashCopy = new HashMap<>(
							content.getSleeves());

					cloudContent.setImplants(implantHashCopy);
					cloudContent.setImplantMatrices(impMatricesCopy);
					cloudContent.setImplantAttribs(impAttribHashCopy);
					cloudContent.setSleeves(sleeveHashCopy);
				}
			}
			
			// export image matrices
			{
				// Matrices are exported whether or not full byte data is requested.
				LinkedList<CRxMatrix4d> matrices = image.getCRxMatrices();
				exportRxMatrices(content, matrices);
				if(cloudContent != null){
					LinkedList<RxMatrix4d> matricesCopy = new  LinkedList<RxMatrix4d>(content.getRxMatrices());
					cloudContent.setRxMatrices(matricesCopy);
				}
			}			
		}
		
		return content;
	}

	public static void exportRxMatrices(CImageContent content,
			LinkedList<CRxMatrix4d> crxMatrices) {
		LinkedList<RxMatrix4d> matrices = new LinkedList<RxMatrix4d>();
		for (CRxMatrix4d cmat : crxMatrices) {
			RxMatrix4d mat = cmat.getRxMatrix();
			// take only matrices with status 1
			if (mat.getStatus() == 1) {
				matrices.add(mat);
			}
		}
		// An empty input, or one with no status 1 matrices, replaces the content's matrices with
		// an empty list.
		content.setRxMatrices(matrices);
	}

	/**
	 * Copies the image attributes for the cloud export, leaving out the
	 * excluded attribute types, and sets them to the content.
	 * 
	 * @param content
	 * @param imageType
	 * @param attribs
	 */
	private static void exportImageAttribsCloud(CImageContent content,
			int imageType, LinkedList<ImageAttrib> attribs) {
		// copy the attribs with attribute and image id reset to 0
		LinkedList<ImageAttrib> imageAttribs = new LinkedList<ImageAttrib>();
		Iterator<ImageAttrib> it = attribs.iterator();
		while (it.hasNext()) {
			ImageAttrib att = (ImageAttrib)it.next();
			int type = att.getAttribType();
			// Type 300 is kept only for image type 5. The other listed types are never copied.
			if (type == 1
					|| type == 101
					|| (type == 300 && imageType != 5)
					|| type == 1400
					|| type == 1420
					|| type == 1440
					|| type == 1460
					|| type == 1480
					|| type == 1504
					) {
				continue;
			}
			ImageAttrib newAttrib = new ImageAttrib(att);
			newAttrib.setAttribID(0);
			newAttrib.setImageID(0);
			imageAttribs.add(newAttrib);
		}
		content.setImageAttribs(imageAttribs);

	}

	/**
	 * Puts the active views and their sub views with their attributes into
	 * the content's view table.
	 * 
	 * @param content
	 * @param cviews
	 * @param annoTypeToUnknown
	 */

	public static void exportCView3d(CImageContent content,
			LinkedList<CView3d> cviews, boolean annoTypeToUnknown) {
		Hashtable<View3d, LinkedList<ViewAttrib>> viewHash = new Hashtable<View3d, LinkedList<ViewAttrib>>();
		if (cviews == null) {
			return;
		}
		// On null input the content's views are left as they were.
		ListIterator itr = cviews.listIterator();
		while (itr.hasNext()) {
			CView3d cview = (CView3d) itr.next();
			// Only base views with status 1 are exported. Their subviews are taken whatever their
			// status.
			if (cview.getStatus() == 1) {
				View3d view = new View3d(cview.getView3d());
				view.setImageID(0);
				LinkedList<CView3d> subcviews = cview.getSubViews();
				if (subcviews != null) {
					ListIterator subitr = subcviews.listIterator();
					// Give the view a temporary id from the clock if it has none,
					// in order to match subviews to parent view
					int id = cview.getViewID();
					if (id == 0) {
						// The cast keeps only the low 32 bits of the clock value. The same id is
						// written as the parent id of every subview, and importCView3ds uses it to
						// reattach them.
						id = (int) System.nanoTime();
						view.setViewID(id);
					}
					while (subitr.hasNext()) {
						CView3d subcview = (CView3d) subitr.next();
						View3d subview = new View3d(subcview.getView3d());
						subview.setParentID(id);
						// View type 4 is exported as 444, reversed on import
						if(subview.getViewType() == 4 &&
								annoTypeToUnknown){
								subview.setViewType(444);
								viewHash.put(subview, subcview.getViewAttributes());
						}else{
								viewHash.put(subview, subcview.getViewAttributes());
						}
					}
				}
				if(cview.getViewType() == 4 &&
						annoTypeToUnknown){
					view.setViewType(444);
					viewHash.put(view, cview.getViewAttributes());
				}else{
					viewHash.put(view, cview.getViewAttributes());
				}				
			}
		}
		content.setCViews(viewHash);
	}

	public static LinkedList<CView3d> importCView3ds(IImagingProxy imagingProxy,
			CImageContent content, CUser caseCreator, boolean isViewerImport,
			HashMap<Integer, Integer> origViewRefs, int imageId) {
		LinkedList<CView3d> cviews = new LinkedList<CView3d>();
		// Null content yields an empty list.
		if (content == null) {
			return cviews;
		}
		// put all cviews in linked list and subviews to another linked list temporarily
		LinkedList<CView3d> subcviews = new LinkedList<CView3d>();
		Hashtable<View3d, LinkedList<ViewAttrib>> viewHash = content
				.getCViews();
		Enumeration e = viewHash.keys();
		while (e.hasMoreElements()) {
			View3d view = (View3d) e.nextElement();
			LinkedList<ViewAttrib> viewAttribs = (LinkedList<ViewAttrib>) viewHash
					.get(view);
			// Set updatedBy for view and attributes
			Iterator<ViewAttrib> it = viewAttribs.iterator();
			while (it.hasNext()) {
				ViewAttrib attrib = it.next();
				// Without a case creator, updatedBy keeps its exported value.
				if (caseCreator != null) {
					attrib.setUpdatedBy(caseCreator.getPersonID());
				}
				// Attribute ids are cleared so that new ones are assigned on insert.
				attrib.setAttribID(0);
				// reset view id
				attrib.setViewID(0);
			}
			if (caseCreator != null) {
				view.setUpdatedBy(caseCreator.getPersonID());
			}
			CView3d cview = new CView3d(view);
			//Reverse of 4 <--> 444, viewtypes
			if(view.getViewType() == 444){
				cview.setViewType(4);
			}
			cview.setViewAttributes(viewAttribs);
			// A parent id of 0 marks a base view, and any other value marks a subview.
			if (view.getParentID() == 0) {
				cviews.add(cview);
			} else {
				subcviews.add(cview);
			}
		}
		// Set subviews for base views
		for (CView3d subcv : subcviews) {
			// Subviews whose parent id matches no base view are left out of the result.
			int parentId = subcv.getView3d().getParentID();
			for (CView3d parcv : cviews) {
				int id = parcv.getViewID();
				if (parentId == id) {
					// A viewer import keeps the ids, so the parent links stay as exported.
					if(! isViewerImport){
						if(imageId == 0){
							subcv.getView3d().setViewID(0); // subview id reset
						}
						subcv.getView3d().setParentID(0); // subview parent id reset
					}
					parcv.addSubView(subcv);
					break;
				}
			}
		}
		if(! isViewerImport){
			LinkedList<CView3d> cviewsTemp = new LinkedList<CView3d>(cviews);
			cviews = new LinkedList<CView3d>();

			// Insert base views and then their subviews for the given image;
			// without an image id only the view ids are reset
			for (CView3d parcv : cviewsTemp) {
				if(imageId > 0){
					int parentViewOrigId = parcv.getViewID(); 
					LinkedList<CView3d> subViewsTemp = parcv.getSubViews();
					try{
						parcv.setImageID(imageId);
						// The base view is inserted first because its new id becomes the parent id
						// of each subview below.
						parcv = imagingProxy.insertCView3d(parcv);
						int parentViewNewId = parcv.getViewID(); 
						// origViewRefs maps each old view id to the id assigned on insert, for
						// base views and subviews alike.
						origViewRefs.put(parentViewOrigId, parentViewNewId);

						LinkedList<CView3d> subViews = new LinkedList<CView3d>();
						for(CView3d subView : subViewsTemp){
							subView.setParentID(parcv.getViewID());
							try{
								int subViewOrigId = subView.getViewID(); 
								subView.setImageID(imageId);
								subView = imagingProxy.insertCView3d(subView);
								int subViewNewId = subView.getViewID(); 
								origViewRefs.put(subViewOrigId, subViewNewId);
								subViews.add(subView);
							}
							catch(Exception e1){
								RxLogWriter.LOG.catching(e1);
							}
						}
						parcv.setSubViews(subViews);
						cviews.add(parcv);
					} catch(Exception e1){
						RxLogWriter.LOG.catching(e1);
					}
				} else {
					// Without a positive image id nothing is inserted, and base views are kept
					// with view id 0.
					parcv.getView3d().setViewID(0);
				}
			}
		}

		return cviews;
	}

	/**
	 * Writes the surface model of the image to a ProFace file.
	 * 
	 * @return the name of the written file, or an empty string on failure
	 */

	public static String exportProfaceFromDB(IImagingProxy imagingProxy, String path, String filenameWithoutExt, CImage cimage) {
		if(cimage == null)
			return "";

		Overlay overlay = null;
		SurfaceModel pfImportModel = null;
		try{
			// The image is reloaded from the server, with pixels and thumbnail, when its pixel
			// array or its first overlay's vertices are missing.
			if (cimage.getArrImage() == null
				 || cimage.getCSurfaceOverlays() == null
				 || cimage.getCSurfaceOverlays().isEmpty()
				 || cimage.getCSurfaceOverlays().get(0) == null
				 || cimage.getCSurfaceOverlays().get(0).getVerticesF() == null)
				{
					// get image and surfoverlays from db
					cimage = imagingProxy.getCImage(cimage.getImageInfo(), true, true);
				}		

			pfImportModel = new SurfaceModel(cimage);
			
			LinkedList<Overlay> overlays = imagingProxy.getOverlays(cimage.getImageID());
			
			// The first overlay of type 1 supplies position and rotation. Without one, the file is
			// written without them.
			for(Overlay o : overlays){
				if(o.getType() == 1){
					overlay = o;
					break;
				}
			}
		}
		catch(Exception e){
			RxLogWriter.LOG.catching(e);
		}

		// Any failure while loading leaves the model null, and the method ends with an empty
		// string.
		if(pfImportModel == null)
			return "";

		boolean success = false;
		String exportFileName = "";

		ProFaceImageWriter pfiw = new ProFaceImageWriter();
		// The separator is added only if missing, so paths with or without it give the same file
		// name.
		if (!path.endsWith(FileTools.getFileSeparator())) {
			path += FileTools.getFileSeparator();
		}
		exportFileName = path + filenameWithoutExt + "." + "pro";

		if(overlay != null){
			success = pfiw.writeFile(exportFileName, pfImportModel, 
									overlay.getX(), overlay.getY(), overlay.getZ(),
									overlay.getRotX(), overlay.getRotY(), overlay.getRotZ());
		}
		else{
			success = pfiw.writeFile(exportFileName, pfImportModel);
		}
		
		if(success)
			return exportFileName;
		
		return "";
	}

	/**
	 * Exports STL from DB by using IImagingProxy method getCImage 
	 * and CSurfaceOverlay methods
	 */
	public static String exportStlFromDb(Component parentComp, IImagingProxy m_ImagingProxy, CImage i_cimage, String path, String filenameBase) {
		
		String nameOfExportedStl = null;
		
		boolean getPixels = true;
		boolean getThumbnail = false;

		try {
			// The image is always fetched again with pixels and without a thumbnail, whatever
			// i_cimage already holds.
			CImage cimage = m_ImagingProxy.getCImage(i_cimage.getImageInfo(), getPixels, getThumbnail);
			
			CSurfaceOverlay cso = null;
			if (cimage != null && cimage.getCSurfaceOverlays() != null) {
				// getFirst throws on an empty list. The outer catch then logs it, and null is
				// returned.
				cso = cimage.getCSurfaceOverlays().getFirst();
			}

			if (cso != null) {
				Point3f[] meshF = cso.getVerticesAsPoint3f();
				int[] indices = cso.getAllIndices();
				
				String exportName = "";
				if (!path.endsWith(FileTools.getFileSeparator())) {
					path += FileTools.getFileSeparator();
				}
				exportName = path + filenameBase + ".stl";
				
				RxLogWriter.LOG.info("TransferTools:exportStlFromDb(), exporting stl: " + exportName);

				try {
					StlFileWriter.writeSTL(meshF, null, indices, new File(exportName));
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
					JOptionPane.showMessageDialog(parentComp, ex.getMessage(),
							RxText.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
				}
				
				// The name is returned even if writing failed and the error dialog was shown.
				nameOfExportedStl = exportName;
			} 
			else {
				RxLogWriter.LOG.info("Failed to fetch IO Scan data for image: " 
						+ (i_cimage != null ? i_cimage.getImageID() : "null"));
			}
		} catch (RemoteException e1) {
			RxLogWriter.LOG.error(e1);
		} catch (Exception e1) {
			RxLogWriter.LOG.error(e1);
		}
		
		// This is null when the image or its overlay could not be fetched.
		return nameOfExportedStl;
	}
}
