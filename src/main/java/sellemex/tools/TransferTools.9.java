package sellemex.tools;
import java.io.File;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import javax.vecmath.Point3f;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.cloud.CImplantPOJO;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.ProFaceImageWriter;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.OrthoLauchXML;
import sellemex.types.Record;
import sellemex.types.RecordingsXML;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageOperation;
import sellemex.typesg.Implant;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfOverlayAttr;
import sellemex.typesg.SurfaceOverlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class TransferTools
{

	/**
	 * Writes the overlay mesh as an STL under folderPath + exportName and returns that path. It
	 * returns null on any exception. When an export mesh exists, it also writes "fitted_" +
	 * exportName. If only that file is written, its path is returned instead. Implants built for
	 * the fitted mesh are appended to converted.
	 */
	public static String exportSurfaceOverlaySTL(ExportCase exportCase, CSurfaceOverlay origCSurf, String exportName, String folderPath, SurfaceOverlay exportSurf,
			LinkedList<SurfOverlayAttr> overlayAttribs, LinkedList<CImplant> converted)
	{


		String stlName = null;
		try
		{
			// Keeps folderPath ending in a file separator before names are appended: "out" becomes
			// "out/" and "out//" becomes "out/". Only one doubled separator is trimmed. A null
			// folderPath throws, and the method then returns null.
			if (folderPath.endsWith(FileTools.getFileSeparator()))
			{
				if (folderPath.substring(0, folderPath.length() - 1).endsWith(FileTools.getFileSeparator()))
				{
					// ends with a doubled file separator. lop one off
					folderPath = folderPath.substring(0, folderPath.length() - 1);
				}
			}
			else if (!folderPath.endsWith(FileTools.getFileSeparator()))
			{
				// this should be a directory and should end in file separator
				folderPath = folderPath + FileTools.getFileSeparator();
			}

			stlName = folderPath + exportName;

			File output = new File(stlName);

			Point3f[] meshFo = origCSurf.getExportCoords();

			boolean useDbCoords = exportCase != null ? exportCase.includeMeshOrientationAsMatrix() : false;
			boolean exportAlsoInExportCoords = false;
			boolean exportOnlyInExportCoords = false;
			if (useDbCoords)
			{
				SurfaceOverlay soverlay = origCSurf.getSurfaceOverlay();

				if (soverlay != null)
				{

					// The returned name replaces stlName. If it comes back null or empty, the
					// fallback below writes the STL from the copied vertex files.
					stlName = fetchAndWriteVertsAndIndsFromServer(exportCase, stlName, soverlay, output);


				}

				// In matrix mode the fitted mesh is written in addition, and stlName still names
				// the model-coordinate file.
				if (meshFo != null && meshFo.length > 0)
				{
					// export in model coordinates and also as export mesh.
					exportAlsoInExportCoords = true;
				}

			}
			else
			{
				// export in export coordinates only if an export mesh is defined
				if (meshFo == null || meshFo.length <= 0)
				{
					exportOnlyInExportCoords = false;
					// Try to get the vertices held in memory
					Point3f[] vertices = origCSurf.getVerticesAsPoint3f();
					int[] indices = origCSurf.getAllIndices();
					if (vertices != null)
					{
						//create new
						StlFileWriter.writeSTL(vertices, null, indices, output);
					}
					else
					{
						// not loaded in local memory. Copy original file from server
						SurfaceOverlay soverlay = origCSurf.getSurfaceOverlay();

						if (soverlay != null)
						{
							String filePathOnServer = soverlay.getOriginalFile();

							stlName = fetchAndWriteFileFromServer(exportCase, stlName, filePathOnServer);
						}
					}
				}
				else
				{
					// export only in export coordinates
					exportOnlyInExportCoords = true;
				}
			}

			if ((exportAlsoInExportCoords || exportOnlyInExportCoords) && meshFo != null && meshFo.length > 0)
			{
				String stlNameInExportCoords = folderPath + "fitted_" + exportName;
				File outputFileExportCoords = new File(stlNameInExportCoords);
				if (exportOnlyInExportCoords)
				{
					stlName = stlNameInExportCoords;
				}

				StlFileWriter.writeSTL(meshFo, null, null, outputFileExportCoords);

				if (exportCase != null)
				{
					exportCase.addPath(stlNameInExportCoords);
				}

				// create a model that refers to this mesh
				if (converted != null)
				{
					// The new implant gets a fresh id and records the source overlay id as
					// converted. It is only added when conversion returns non-null.
					CImplant cimplant = RxVersionConverter.convertSurfaceOverlayToCImplantForExport(exportSurf);

					if (cimplant != null)
					{
						cimplant.setExportCtrlPnts(origCSurf.getExportUpperCtrl(), origCSurf.getExportLowerCtrl());
						cimplant.setExportLength(origCSurf.getExportLength());
						cimplant.setExportDiam(origCSurf.getExportDiam());
						cimplant.setConverted(origCSurf.getId());
						cimplant.setId(RxVersionConverter.getNewId());
						converted.add(cimplant);
					}
				}
			}

			if (exportSurf != null)
			{

				// Each server file is copied next to the STL as exportName plus a suffix, for
				// example "jaw_verts.bin", and the reference on exportSurf is cleared. A null
				// SurfaceOverlay on origCSurf throws here, and the whole method returns null.
				if (!exportOnlyInExportCoords)
				{

					// copy vertices, indices, normals,... if available

					SurfaceOverlay origSurf = origCSurf.getSurfaceOverlay();

					String filePathOnServer = origSurf.getVerticesFile();
					String targetName = exportName + "_verts.bin";
					String verticesFilePath = fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
					exportSurf.setVerticesFile(null);

					filePathOnServer = origSurf.getIndicesFile();
					targetName = exportName + "_inds.bin";
					String indicesFilePath = fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
					exportSurf.setIndicesFile(null);

					filePathOnServer = origSurf.getNormalsFile();
					targetName = exportName + "_normals.bin";
					fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
					exportSurf.setNormalsFile(null);

					filePathOnServer = origSurf.getVertexColorsFile();
					targetName = exportName + "_surfcolors.bin";
					fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
					exportSurf.setVertexColorsFile(null);

					filePathOnServer = origSurf.getTextureFile();
					targetName = exportName + "_texcoords.bin";
					fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
					exportSurf.setTextureFile(null);

					// This fallback needs verticesFilePath and indicesFilePath from the copies
					// above, so it must stay after them. Missing or empty index bytes pass null
					// indices to the writer. Any failure sets stlName to null, and that is what
					// the method returns.
					if (stlName == null || stlName.isEmpty())
					{
						try
						{
							// fail-safe
							RxLogWriter.LOG.info("No original file found, exporting 3D model file as STL... " + exportName);

							byte[] verticesBytes = FileTools.readAsBytes(verticesFilePath);
							byte[] indicesBytes = FileTools.readAsBytes(indicesFilePath);
							float[] verticesFLoaded = RxMeshTools.convertByteToFloatArray(verticesBytes);
							int[] indicesLoaded = null;
							if (indicesBytes != null && indicesBytes.length > 0)
							{
								indicesLoaded = RxMeshTools.convertByteToIntArray(indicesBytes);
							}

							CSurfaceOverlay temporaryCSO = new CSurfaceOverlay(new SurfaceOverlay());
							temporaryCSO.setVerticesF(verticesFLoaded);

							stlName = folderPath + exportName;

							output = new File(stlName);
							StlFileWriter.writeSTL(temporaryCSO.getVerticesAsPoint3f(), null, indicesLoaded, output);
						}
						catch (Exception e)
						{
							RxLogWriter.LOG.catching(e);
							stlName = null;
						}
					}

					// For each file-path attribute type the source overlay has, its file is copied
					// as exportName + "_attr" + type + ".bin", for example "jaw_attr7.bin". Every
					// entry of that type in overlayAttribs is repointed to this bare file name,
					// without the folder. One entry is added only when none exists.
					if (overlayAttribs != null)
					{

						// get filepaths from overlayAttribs that we want to export

						for (int attrType : CSurfaceOverlay.getFilePathAttribTypesSet())
						{
							SurfOverlayAttr surfAttr = origCSurf.getSurfaceOverlayAttrib(attrType);
							if (surfAttr != null && surfAttr.getStringValue() != null)
							{

								targetName = exportName + "_attr" + attrType + ".bin";
								fetchAndWriteFileFromServer(exportCase, folderPath + targetName, surfAttr.getStringValue());

								if (targetName != null && !targetName.isEmpty())
								{
									// point existing attribs of this type to the exported file, or add a new one
									boolean attribFound = false;
									for (SurfOverlayAttr existingAttr : overlayAttribs)
									{
										if (existingAttr.getAttribType() == attrType)
										{
											attribFound = true;
											existingAttr.setStringValue(targetName);
										}
									}

									if (!attribFound)
									{
										SurfOverlayAttr overlayAttr = new SurfOverlayAttr();
										overlayAttr.setAttribType(attrType);
										overlayAttr.setStringValue(targetName);
										overlayAttribs.add(overlayAttr);
									}
								}

							}
						}

					}
				}
				else
				{
					// exported only in export coordinates: drop file references and attributes
					exportSurf.setVerticesFile(null);
					exportSurf.setIndicesFile(null);
					exportSurf.setNormalsFile(null);
					exportSurf.setVertexColorsFile(null);
					exportSurf.setTextureFile(null);

					if (overlayAttribs != null && !overlayAttribs.isEmpty())
					{
						// Removing through the iterator empties the caller's list in place, so the
						// caller's reference sees the change.
						for (Iterator<SurfOverlayAttr> iter = overlayAttribs.iterator(); iter.hasNext();)
						{
							iter.next();
							iter.remove();
						}
					}
				}

			}

		}
		catch (Exception ex)
		{
			// The finally block still logs the folderPath and stlName as they stood when the
			// exception was thrown.
			RxLogWriter.LOG.error(ex);
			return null;
		}
		finally
		{
			RxLogWriter.LOG.debug("folder:" + folderPath + ":exportName:" + exportName + ":stlname:" + stlName);
		}

		return stlName;
	}

	/*
	 * For cloud cases, first try to use the fitted ProFace images of the cloud case.
	 * Fallback to fetching the image through the imaging proxy.
	 */
	public static CImage exportProFace(IImagingProxy imagingProxy, String filePath, Overlay overlay, ExportCase exportCase)
	{
		boolean fileExported = false;

		CImage cimage = null;
		try
		{
			// The proxy is asked only when the fitted list is null or empty. A non-empty list with
			// no matching image id leaves cimage null, so nothing is exported. If several entries
			// match, the last one wins. A null exportCase throws here and returns null.
			if (exportCase.isCloudCase() && exportCase.getCloudCase() != null)
			{
				ArrayList<CImage> profacesOnList = exportCase.getCloudCase().getFittedProfaces();
				if (profacesOnList != null && !profacesOnList.isEmpty())
				{
					for (CImage smOnList : profacesOnList)
					{
						if (smOnList.getImageID() == overlay.getPfImageID())
						{
							if (smOnList.getArrImage() == null)
							{
								smOnList = imagingProxy.getCImage(smOnList.getImageInfo(), false, true);
							}
							cimage = smOnList;
						}
					}
				}
				else
				{
					cimage = getProFaceCImage(imagingProxy, overlay);
				}
			}
			else
			{
				cimage = getProFaceCImage(imagingProxy, overlay);
			}

		}
		catch (Exception e)
		{
			RxLogWriter.LOG.info("SurfaceScanUI.exportProFace: Error fetching active overlay, " + e.getMessage());
			return null;
		}

		if (cimage == null)
		{
			RxLogWriter.LOG.info("Exception, Proface image data was not available for export");
			return null;
		}

		// for exports, this is a precaution.
		if (exportCase.isCloudCase())
		{
			// ProFaces will contain no correct cloud attribute information. Add one and then put back
			updateLocalCloudAttribForCImage(imagingProxy, cimage, exportCase.getCloudCase());
		}
		
		try
		{
			// Only the first surface overlay is used. If its vertices are missing, the loaded
			// overlay replaces the whole overlay list. A load failure is logged and writing still
			// goes ahead.
			if (cimage.getCSurfaceOverlays() != null && !cimage.getCSurfaceOverlays().isEmpty())
			{
				CSurfaceOverlay proCso = cimage.getCSurfaceOverlays().get(0);
				if (proCso.getVerticesF() == null || proCso.getVerticesF().length < 1)
				{
					proCso = imagingProxy.loadBinaryData(proCso);
					LinkedList<CSurfaceOverlay> proCsoList = new LinkedList<CSurfaceOverlay>();
					proCsoList.add(proCso);
					cimage.setCSurfaceOverlays(proCsoList);
				}
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}

		SurfaceModel sm = new SurfaceModel(cimage);
		ProFaceImageWriter pfiw = new ProFaceImageWriter();
		try
		{
			pfiw.writeFile(filePath, sm, overlay.getX(), overlay.getY(), overlay.getZ(), overlay.getRotX(), overlay.getRotY(), overlay.getRotZ());
			fileExported = true;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.info("SurfaceScanUI .exportProFace: Error writing overlay: " + e.getMessage());
		}

		// The image is returned only when the file was written.
		return fileExported ? cimage : null;
	}

	public static CImage getProFaceCImage(IImagingProxy imagingProxy, Overlay overlay)
	{
		// The overlay must be non-null, because its image id is read outside the try. A failed
		// fetch is logged and gives null.
		if (imagingProxy == null)
		{
			return null;
		}
		CImage cimage = null;
		ImageInfo ii = new ImageInfo();
		ii.setImageID(overlay.getPfImageID());
		try
		{
			boolean getPixels = true;
			boolean getThumbnail = true;
			cimage = imagingProxy.getCImage(ii, getPixels, getThumbnail);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("ImageController:getProFaceCImage() - failed to retrieve CImage for ProFace image.", e);
			RxLogWriter.writeAllStackTraces();
			RxLogWriter.LOG.catching(e);
		}

		return cimage;
	}

	public static void updateLocalCloudAttribForCImage(IImagingProxy imagingProxy, CImage cimage, CCloudCaseBase cloudCase)
	{
		//update local cloud attribute as well

		ImageAttrib existingCloudAttrib = cimage.getAttrib(105);
		// The existing attribute is copied, not edited, so the unchanged original can go to
		// updateImageAttrib as the old value. It may be null when the image has no type 105
		// attribute.
		ImageAttrib cloudAttrib = existingCloudAttrib != null ? new ImageAttrib(existingCloudAttrib) : new ImageAttrib();

		cloudAttrib.setAttribType(105);
		cloudAttrib.setImageID(cimage.getImageID());
		cloudAttrib.setStringValue(cloudCase.getCaseId());
		cloudAttrib.setDoubleValue(cloudCase.getCreateTimestamp());

		try
		{
			imagingProxy.updateImageAttrib(existingCloudAttrib, cloudAttrib);
		}
		catch (RemoteException e)
		{
			RxLogWriter.LOG.catching(e);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error(e);
		}
		// done with it even if it failed
		cimage.replaceAttribute(cloudAttrib);
	}

	public static LinkedList<CImageOp> importImageOperations(IImagingProxy imagingProxy, int imageId, boolean imageExists, LinkedList<CImageOpPOJO> oppojos,
			CDecodedImage cdimage, CUser localOrExternalUser)
	{
		LinkedList<CImageOp> newCImageOps = new LinkedList<CImageOp>();
		// A null oppojos list throws. Each result is a new operation with no id of its own.
		// updatedBy is left unset when no user is given.
		for (CImageOpPOJO oppojo : oppojos)
		{
			ImageOperation imop = null;

			// create new one
			imop = new ImageOperation();
			if (localOrExternalUser != null)
			{
				imop.setUpdatedBy(localOrExternalUser.getPersonID());
			}
			imop.setOperationCode(oppojo.getOperationCode());
			imop.setUpdatedDate(oppojo.getUpdatedDate());
			imop.setUpdatedTime(oppojo.getUpdatedTime());
			imop.setStatus(oppojo.getStatus());
			imop.setAnnotationNumber(oppojo.getAnnotationNumber());

			if (imop != null)
			{
				CImageOp cimop = new CImageOp(imop, oppojo.getImageOpParams());
				newCImageOps.add(cimop);
			}
		}
		return newCImageOps;
	}

	/*
	 * Marks the existing image operations of the image with status 3 and appends the new ones.
	 */
	public static LinkedList<CImageOp> subtractExistingImageOperations(CImage cimage, LinkedList<CImageOp> newCimageOps)
	{
		LinkedList<CImageOp> cimageOps = new LinkedList<CImageOp>();

		try
		{
			// Existing operations are changed in place and listed before the new ones. If reading
			// them throws, only the new operations are returned.
			LinkedList<CImageOp> existingImageOps = cimage.getImageOps();

			if (existingImageOps != null && !existingImageOps.isEmpty())
			{
				for (CImageOp imageOp : existingImageOps)
				{
					imageOp.setStatus(3);
				}

				cimageOps.addAll(existingImageOps);
			}

		}
		catch (Exception e)
		{
			RxLogWriter.LOG.info("Cloud exception while parsing incoming imageoperations: " + e.getMessage());
		}

		if (newCimageOps != null && !newCimageOps.isEmpty())
		{
			cimageOps.addAll(newCimageOps);
		}
		return cimageOps;
	}

	public static LinkedList<CImplant> importImplants2d(LinkedList<CImplantPOJO> implantPojos, CUser localOrExternalUser)
	{
		LinkedList<CImplant> newCImplants = new LinkedList<CImplant>();

		// Null entries are skipped. Copies keep no implant id, image link or timestamps from the
		// source. A null implantPojos list throws.
		for (CImplantPOJO imppojo : implantPojos)
		{

			if (imppojo != null && imppojo.getImplant() != null)
			{
				Implant implant = new Implant(imppojo.getImplant());
				if (localOrExternalUser != null)
				{
					implant.setUpdatedBy(localOrExternalUser.getPersonID());
				}

				implant.setUpdatedDate(0);
				implant.setUpdatedTime(0);

				implant.setImplantID(0);
				implant.setImageID(0);

				if (implant != null)
				{
					CImplant cimp = new CImplant(implant);
					newCImplants.add(cimp);
				}

			}
		}
		return newCImplants;
	}

	/*
	 * Marks the existing implants of the image with status 3 and appends the new ones.
	 */
	public static LinkedList<CImplant> subtractExistingImplants2d(CImage cimage, LinkedList<CImplant> newCimplants)
	{
		LinkedList<CImplant> cimplants = new LinkedList<CImplant>();

		try
		{
			LinkedList<CImplant> existingCImplants = cimage.getImplants();

			if (existingCImplants != null && !existingCImplants.isEmpty())
			{
				for (CImplant cimplant : existingCImplants)
				{
					// Entries with a null implant are still kept but are not marked.
					if (cimplant != null && cimplant.getImplant() != null)
					{
						cimplant.getImplant().setStatus(3);
					}
				}

				cimplants.addAll(existingCImplants);
			}

		}
		catch (Exception e)
		{
			RxLogWriter.LOG.info("Cloud exception while parsing incoming imageoperations: " + e.getMessage());
		}

		if (newCimplants != null && !newCimplants.isEmpty())
		{
			cimplants.addAll(newCimplants);
		}
		return cimplants;
	}

	// OrthoStudio 
	public static String exportOrthoStudioLauchValues(CPatient cpatient, CImage image, String exportPath, IImagingProxy imagingProxy) throws Exception
	{
		final String INTEGRATION_XML_FILENAME = "import.xml";

		if (image != null && cpatient != null)
		{
			final ExportCase exportCase = new ExportCase(imagingProxy);
			exportCase.setIsOrthoStudionLauch(true);
			exportCase.setOrthoLaunchPatientInfo(cpatient.getPersonID(), cpatient.getFirstName(), cpatient.getLastName(), cpatient.getBirthDateAsInt());

			exportCase.setIncludeSegmentedJaws(true);
			exportCase.setIncludeIOScans(true);
			exportCase.setIncludeSegmetedTooth(true, true);
			// The include flags must be set before the overlays are exported.
			exportCSurfaceOverlays(null, exportCase, image.getCSurfaceOverlays(), null, exportPath);

			ArrayList<Record> records = image.getJawTrackingRecords();

			// The recordings file is written only when the image has jaw-tracking records.
			if (records != null && !records.isEmpty())
			{
				RecordingsXML rXML = new RecordingsXML(records);
				byte[] recBytes = FileTools.convertObjectToByteArray(rXML);

				String recExportName = null;

				if (exportPath.endsWith(FileTools.getFileSeparator()))
				{
					recExportName = exportPath + "RECS.xml";
				}
				else
				{
					recExportName = exportPath + FileTools.getFileSeparator() + "RECS.xml";
				}
				FileTools.writeByteArr(recExportName, recBytes, false);
				exportCase.setOrthoLaunch4DTrackingFile(recExportName);
			}

			// No separator is added here, unlike for RECS.xml, so exportPath must already end with
			// one. The bare file name is returned, not the full path.
			String xmlExportName = exportPath + INTEGRATION_XML_FILENAME;

			exportCase.createOrthoLauchXML(xmlExportName);

			return INTEGRATION_XML_FILENAME;
		}
		return null;
	}

	public static void writeOrthoStudioLauchXML() throws Exception
	{
		final Serializer serializer = new Persister(new Format("<?xml version=\"1.0\" ?>"));

		final OrthoLauchXML xml = new OrthoLauchXML();
		xml.setCustomizationId("TALTALOR");
		xml.setPatientId("12345");
		xml.setFirstName("Millie");
		xml.setSecondName("Vanilli");
		xml.setBirthDate("19780612");
		xml.setUpperJawFile("upperJaw.stl");
		xml.setLowerJawFile("lowerJaw.stl");
		xml.setUpperBoneFile("upperBone.stl");
		xml.setLowerBoneFile("lowerBone.stl");
		xml.setUpperRootsFile("upperRoots.stl");
		xml.setLowerRootsFile("lowerRoots.stl");
		xml.set4DTrackingFile("");

		String recExportName = "orth.xml";

		// The fixed values go to orth.xml, relative to the working directory.
		FileOutputStream fos = new FileOutputStream(recExportName);
		serializer.write(xml, fos);
	}

	/**
	 * Creates a new empty imagegroup for given image and it's positioning in group is forced to 0. 
	 * imageGroupName is optional; a timestamp is used when it is null.
	 * @param ownerCImage
	 * @param groupType
	 * @param name
	 * @return the new image group
	 */
	public static CImageGroup createNewImageGroupForImage(CImage ownerCImage, int groupType, String name)
	{

		CImageGroup groupOfCurrentSegment = new CImageGroup(groupType, (name == null ? RxTimeTools.getTimeStamp() : name));
		RxLogWriter.LOG.error("Created new image group . owner segment: " + ownerCImage.getImageID());
		// The owner holds the group and is also its first element, at position 0.
		ownerCImage.addOwnedImageGroup(groupOfCurrentSegment);
		ImageGroupElem element = groupOfCurrentSegment.addNewGroupElement(ownerCImage.getImageID());

		//force new segment image to group position 0
		element.setGroupPosition(0);

		return groupOfCurrentSegment;
	}
}
