package sellemex.tools;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CBoneSegment;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.Annotation;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;

public class TransferTools
{
	/**
	 * Exports the contents of an image and its child images recursively.
	 *
	 * @param isFirstLevel whether this is the top level of the recursion
	 * @param exportCase the export case
	 * @param parentCImage the image to export
	 * @param folderPath the target folder path
	 * @param fileNameBase the base of the exported file names
	 * @param subDataPathExtension the sub data path extension of this level
	 * @param isFromDicom whether the export originates from DICOM
	 * @return the exported image content
	 */
	private static CImageContent exportCImageContentsRecursively(boolean isFirstLevel, ExportCase exportCase, CImage parentCImage, String folderPath, String fileNameBase, String subDataPathExtension, boolean isFromDicom)
	{
		// Convert to Bone-segments if applicable
		if (!(parentCImage instanceof CBoneSegment)){
			// Any image carrying attribute 1802 is treated as a bone segment, whatever the
			// attribute's value.
			ImageAttrib segmentTypeAttr = parentCImage.getAttrib(1802);
			if (segmentTypeAttr != null) {
				parentCImage = new CBoneSegment(parentCImage);
			}
		}

		CImageContent imageContent = null;
		CImageContent cloudContent = null;
		if (exportCase.isCloudCase()) {
			if (isFirstLevel) {
				cloudContent = exportCase.getXmlContent();
			}
			else {
				cloudContent = new CloudContent3D();
			}
		}

		LinkedList<CImageContent> subElements = new LinkedList<CImageContent>();
		// Collect child images: segment children or members of the child group
		ArrayList<CImage> groupChildMembers = new ArrayList<CImage>();
		if (parentCImage instanceof CBoneSegment && ((CBoneSegment)parentCImage).hasSegmentChilds()) {
			for (CBoneSegment segment : ((CBoneSegment)parentCImage).getChildSegments(true)) {
				groupChildMembers.add(segment);
			}
		}
		else {
			if (parentCImage.getImageType() == 12) {
				// LOAD model analyzer group elements
				groupChildMembers = loadChildGroup(parentCImage, 4, false, exportCase.getImagingProxy());
			}
			else {
				groupChildMembers = loadChildGroup(parentCImage, 2, true, exportCase.getImagingProxy());
			}
		}
		if (!groupChildMembers.isEmpty())
		{
			int childNum = 0;
			for (CImage childCImage : groupChildMembers)
			{
				String childSubDataPathExtension =  subDataPathExtension + "_" + childNum;

				// Check/create folder
				String subDataFolderPath = folderPath;
				// A separator is appended only when missing, so "out" and "out/" yield the same
				// child path.
				if (!subDataFolderPath.endsWith(FileTools.getFileSeparator())) {
					subDataFolderPath += FileTools.getFileSeparator();
				}
				subDataFolderPath += childSubDataPathExtension + FileTools.getFileSeparator();
				File subDataFolder = new File(subDataFolderPath);
				if (!subDataFolder.exists()) {
					subDataFolder.mkdirs();
				}

				// Children are exported first, each into its own nested folder, so their contents
				// exist before the parent's group elements are built. With subDataPathExtension
				// "x", child 1 gets extension "x_1" and folder folderPath/x_1/, and its child 0
				// gets "x_1_0" in folderPath/x_1/x_1_0/.
				CImageContent subElement = exportCImageContentsRecursively(false, exportCase, childCImage, subDataFolderPath, fileNameBase, childSubDataPathExtension, isFromDicom);
				subElements.add(subElement);
				childNum ++;
			}
		}
		try {

			// Export decoded segment-image of leaf segments below the first level
			if (parentCImage instanceof CBoneSegment) {
				CBoneSegment parentSegment = (CBoneSegment)parentCImage;
				// Only leaf segments below the first level get a DICOM file. A failure is logged
				// and the XML export still proceeds.
				if (!isFirstLevel && !parentSegment.hasSegmentChilds()) {
					try
					{
						RxLogWriter.LOG.debug("Exporting segment: " + parentSegment.getName());
						CDecodedImage cdi = new CDecodedImage(parentSegment);
						String dcmFileFullPath = folderPath;
						if (!dcmFileFullPath.endsWith(FileTools.getFileSeparator())) {
							dcmFileFullPath += FileTools.getFileSeparator();
						}
						// The file is named fileNameBase.dcm inside the child's own folder, so
						// siblings sharing a name base do not overwrite each other.
						dcmFileFullPath += fileNameBase + ".dcm";
						exportCase.getImagingServices3D().exportDcmImageToFile(false, false, exportCase, 0, true, null, dcmFileFullPath, cdi);
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
					}
				}
			}

			// Use mesh orientation instead of surface coords list
			// ATTENTION: Do this only after exporting the decoded segment image file 
			if ((parentCImage instanceof CBoneSegment && !((CBoneSegment)parentCImage).isRootSegment())
					|| parentCImage.getImageType() == 8)
			{
				// This flag is set on the shared export case. It stays set for every later export
				// in the traversal, including the parent's, which runs after all its children.
				exportCase.setIncludeMeshOrientationAsMatrix(true);
				for (CSurfaceOverlay surf : parentCImage.getActiveCSurfaceOverlays()) {
					surf.setExportCoords(null);
				}
			}

			// In the cloud case the content object set here is read back afterwards and replaces
			// the return value of exportDataToContent. So each level must set its own content
			// before exporting.
			exportCase.setXmlContent(cloudContent); // may be null in case of classic export case		
			imageContent = TransferTools.exportDataToContent(exportCase, parentCImage, folderPath, fileNameBase, true, isFromDicom);
			if (cloudContent != null) {
				imageContent = exportCase.getXmlContent();
			}

			// Add image information for sub-level contents
			if (!isFirstLevel) {
				// The image info is copied before the patient and history IDs are cleared.
				// Sub-level entries carry 0 for both.
				ImageInfo imgInfo = new ImageInfo(parentCImage.getImageInfo());
				imgInfo.setPatientID(0);
				imgInfo.setHistoryID(0);
				imageContent.setImageInfo(imgInfo);
			}


			// The child-group elements share ID 1 and take positions 1..n in the order the
			// children were exported.
			int groupIdInExport = 1;
			int groupPosition = 1;
			// Push group elements
			if (parentCImage instanceof CBoneSegment) {
				CImageGroup surgeryGroupOwned = parentCImage.getFirstImageGroupByType(2);								
				// Falls back to the name "surgery" when the image owns no group of type 2.
				String surgeryGroupName = (surgeryGroupOwned != null) ? surgeryGroupOwned.getGroup().getGroupName() : "surgery";
				for (CImageContent subImageContent : subElements) {
					ContentGroupElement elem = new ContentGroupElement(groupIdInExport, surgeryGroupName, 2, groupPosition, subImageContent, null);
					imageContent.pushGroupElement(elem);
					groupPosition++;
				}
			}
			if (parentCImage.getImageType() == 12) {
				CImageGroup surgeryGroupOwned = parentCImage.getFirstImageGroupByType(4);								
				String surgeryGroupName = (surgeryGroupOwned != null) ? surgeryGroupOwned.getGroup().getGroupName() : "modelanalyzer";
				for (CImageContent subImageContent : subElements) {
					ContentGroupElement elem = new ContentGroupElement(groupIdInExport, surgeryGroupName, 4, groupPosition, subImageContent, null);
					imageContent.pushGroupElement(elem);
					groupPosition++;
				}
			}
			if (parentCImage instanceof CBoneSegment) {
				CBoneSegment parentSegment = (CBoneSegment)parentCImage;

				LinkedList<CImageGroup> opStepGroupsOwned = parentSegment.getImageGroupsByType(3);
				HashMap<CImageGroup, Integer> intermedToFinalMap = new HashMap<CImageGroup, Integer>();
				if (opStepGroupsOwned != null && !opStepGroupsOwned.isEmpty()) {
					for (CImageGroup opStepGroup : opStepGroupsOwned) {
						if (opStepGroup != null && opStepGroup.getGroup().getStatus() == 1) {

							// Incremented before the elements are read, so each active op-step
							// group gets its own ID even if none of its elements produces output.
							// Here 1 is taken by the child group, so the first op-step group gets
							// 2.
							groupIdInExport ++;
							LinkedList<ImageGroupElem> opStepElements = opStepGroup.getGroupElements();
							for (ImageGroupElem elem : opStepElements) {
								// Op-step elements keep their stored position rather than
								// continuing the child numbering. Position 0 entries are skipped
								// below.
								groupPosition = elem.getGroupPosition();
								if (elem.getGroupPosition() != 0) // --> belongs to 'operation_steps'
								{
									int counterpartSubsegmentId = elem.getImageID();
									if (counterpartSubsegmentId > 0)
									{
										// Load the counterpart subsegment
										RxLogWriter.LOG.debug("Exporting counterpartSubsegmentId was found: " + counterpartSubsegmentId);
										ImageInfo imInfo = new ImageInfo();
										imInfo.setImageID(counterpartSubsegmentId);
										try {
											CImage subSegmentCounterpartCim = exportCase.getImagingProxy().getCImage(imInfo, false, false);
											if (subSegmentCounterpartCim != null)
											{
												// Find intermediate operation step and final image

												// If working in repositioner mode for surgeon's segment - look for additional opsteps
												if (isFirstLevel) {
													// Only on the first level are intermediate groups of
													// a counterpart with attribute 1803 equal to 1
													// collected. Within one group a later element
													// overwrites an earlier one in the map.
													ImageAttrib imAttr = subSegmentCounterpartCim.getAttrib(1803);
													if (imAttr != null && imAttr.getIntValue() == 1) {
														LinkedList<CImageGroup> opStepIntermedGroupsOwned = subSegmentCounterpartCim.getImageGroupsByType(5);
														if (opStepIntermedGroupsOwned != null && !opStepIntermedGroupsOwned.isEmpty()) {
															for (CImageGroup opStepIntermedGroup : opStepIntermedGroupsOwned) {
																// Extract to place intermediate op-step before owned op-step in content xml
																LinkedList<ImageGroupElem> intermedElements = opStepIntermedGroup.getGroupElements();
																for (ImageGroupElem intermedElem : intermedElements) {
																	if (intermedElem.getImageID() != counterpartSubsegmentId) {
																		intermedToFinalMap.put(opStepIntermedGroup, intermedElem.getImageID());
																	}
																}
															}
														}
													}
												}

												// Create a new export case for this subsegment
												ExportCase subExportCase = new ExportCase(exportCase.getImagingProxy());

												subExportCase.setCloudCase(true);
												subExportCase.setIncludeAnnotations(true);
												subExportCase.setIncludeMeshOrientationAsMatrix(true);
												subExportCase.setEnableSurgeryCaseExport(true);
												CloudContent3D subCloudContent3D = new CloudContent3D();
												subCloudContent3D.setPatient(exportCase.getCpatient().getPerson());
												subExportCase.setXmlContent(subCloudContent3D);

												// Add counterpart subsegment's all op-step image groups as separate xml-groups
												CImageContent exportedOpStep = exportDataToContent(subExportCase, subSegmentCounterpartCim, folderPath, fileNameBase + "_opstep", false, isFromDicom);

												new CBoneSegment(subSegmentCounterpartCim);
	
												// Create group for orig-segment if any group is holding it's original image
												for (CImageGroup subGroup : subSegmentCounterpartCim.getActiveImageGroupsOwned()) {
													if (subGroup.getGroupType() == 2) {
														for (int subImId : subGroup.getSubImageIds())
														{
															for (CImageContent subImageContent : subElements) {

																// Find op-step-group entry by iterating through results - and adding group to it..
																LinkedList<ContentGroupElement> subContentsGroup = subImageContent.getGroupElements();
																for (ContentGroupElement group : subContentsGroup) {
																	if (group.getGroupType() == 3)
																	{
																		CImageContent opStepImage = group.getImage();
																		// Child op-step contents are matched by their ID in
																		// the export, not by object identity.
																		if (opStepImage.fetchImageIdInExport() == subImId) {
																			ContentGroupElement opStepSubElem = new ContentGroupElement(subGroup.getGroupId(), subGroup.getGroup().getGroupName(), 2, 1, opStepImage, null);
																			exportedOpStep.pushGroupElement(opStepSubElem);
																		}
																	}
																}
															}
														}
													}
												}

												ContentGroupElement groupElem = new ContentGroupElement(groupIdInExport, opStepGroup.getGroup().getGroupName(), 3, groupPosition, exportedOpStep, null);
												imageContent.pushGroupElement(groupElem);
											}
											else {
												// A missing counterpart only logs. The remaining
												// elements are still exported.
												RxLogWriter.LOG.info("Could not find operation step image - propably already deleted: " + imInfo.getImageID());
											}
										} catch (Exception e) {
											RxLogWriter.LOG.catching(e);
										}
									}
								}
							}
						}
					}

					// After pushing first-level-op-step-intermediates parent op-steps, add intermediate parent properly to operation-steps for surgeon's segments:
					if (isFirstLevel) {
						// The labelled continue stops scanning once the intermediate element is
						// inserted, so each map entry is inserted into at most one final op-step.
						nextFinalOpStepGroup:
						for (CImageGroup finalOpStepGroup : intermedToFinalMap.keySet()) {

							// iterate through content-root-elems to find segment's operation step:
							int intermedOpStepImageId = intermedToFinalMap.get(finalOpStepGroup);
							
							for (ContentGroupElement opStepGroupElem : imageContent.getGroupElements())
							{
								if (opStepGroupElem.getImage().fetchImageIdInExport() == intermedOpStepImageId)
								{
									// Create op-intermediate-to-final stack's first-level-intermediate CImageContent-group-element
									int groupPos = 1;
									// The intermediate is nested as group type 5 at position 1
									// inside the element whose image is the group's master image.
									ContentGroupElement intermedSubElem = new ContentGroupElement(finalOpStepGroup.getGroupId(), finalOpStepGroup.getGroup().getGroupName(), 5, groupPos, opStepGroupElem.getImage(), null);
									int finalOpStepImageId = finalOpStepGroup.getMasterImageId();

									// Insert into the final op-step's group
									for (ContentGroupElement opStepGroupElem2 : imageContent.getGroupElements())
									{
										if (opStepGroupElem2.getImage().fetchImageIdInExport() == finalOpStepImageId)
										{
											opStepGroupElem2.getImage().pushGroupElement(intermedSubElem);
											continue nextFinalOpStepGroup; // accomplished - shift to next parent op-step
										}
									}
								}
							}
						}
					}    			
				}
			}

			LinkedList<CImageGroup> measurementGroupsOwned = new LinkedList<CImageGroup>(); 

			// Type 12 images read measurements from group type 6 and others from type 7. Both are
			// pushed as group type 7.
			if (parentCImage.getImageType() == 12) {
				measurementGroupsOwned = parentCImage.getImageGroupsByType(6);			
			}
			else {
				measurementGroupsOwned = parentCImage.getImageGroupsByType(7);			
			}

			// Listed once, before any measurement elements are pushed in this loop.
			LinkedList<Annotation> allSubAnnotations = imageContent.listAnnotationsRecursively();

			for (CImageGroup measGroup : measurementGroupsOwned) {
				if (measGroup != null && measGroup.getGroup().getStatus() == 1) {

					groupIdInExport ++;
					LinkedList<ImageGroupElem> measElements = measGroup.getGroupElements();
					for (ImageGroupElem elem : measElements) {
						groupPosition = elem.getGroupPosition();
						for (Annotation anno : allSubAnnotations) {
							// Annotation IDs are compared by absolute value, so element ID 5
							// matches annotations 5 and -5. Each match pushes its own element.
							// Element IDs of 0 or below never match.
							if (elem.getAnnotationID() > 0 && elem.getAnnotationID() == Math.abs(anno.getAnnotationID())) {

								ContentGroupElement groupElem = new ContentGroupElement(groupIdInExport, measGroup.getGroup().getGroupName(), 7, groupPosition, null, anno);
								imageContent.pushGroupElement(groupElem);
							}
						}
					}
				}
			}

			// Only sub-levels carry a sub data path. The top-level content keeps none.
			if (!isFirstLevel) {
				imageContent.setSubDataPath(subDataPathExtension);
			}
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
		return imageContent;
	}



	/**
	 * Loads child image group.
	 *
	 * @param parentCImage the parent image
	 * @param groupType the type of the group to load
	 * @param loadBinaryData whether to load binary data of the elements
	 * @param imagingProxy the imaging proxy
	 * @return the loaded group elements, or null if loading an element failed
	 */
	public static ArrayList<CImage> loadChildGroup(CImage parentCImage, int groupType, boolean loadBinaryData, IImagingProxy imagingProxy)
	{
		ArrayList<CImage> groupElements = new ArrayList<CImage>();

		CImageGroup group = parentCImage.getFirstImageGroupByType(groupType);

		if (group != null && group.getGroupElements() != null) {
			for (ImageGroupElem elem : group.getGroupElements()) {
				// The parent's own entry in its group is skipped, so the parent is never loaded as
				// its own child.
				if (elem != null && elem.getImageID() !=  parentCImage.getImageID()) {
					try {
						ImageInfo tmpImageInfo = new ImageInfo();
						tmpImageInfo.setImageID(elem.getImageID());
						CImage elementData = imagingProxy.getCImage(tmpImageInfo, loadBinaryData, false);
						// Images the proxy does not return are skipped without failing the load.
						if (elementData != null) {

							// Convert to Bone-segments if applicable
							ImageAttrib segmentTypeAttr = elementData.getAttrib(1802);
							if (segmentTypeAttr != null) {
								elementData = new CBoneSegment(elementData);	
							}

							groupElements.add(elementData);
						}
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
						// A single failing element discards all elements loaded so far.
						return null;
					}
				}			
			}
		}
		return groupElements;
	}

	/**
	 * Write content to file.
	 *
	 * @param xmlFile the xml file
	 * @param content the content
	 * @return true, if successful
	 */
	@SuppressWarnings("resource")
	public static boolean writeContentToFile(File xmlFile, Object content) 
	{
		FileOutputStream xmlStream = null;
		XMLEncoder encoder = null;
		try {
			xmlStream = new FileOutputStream(xmlFile);
			encoder = new XMLEncoder(new BufferedOutputStream(xmlStream));
			encoder.writeObject(content);
			encoder.flush();
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}
		finally {
			try {
				if (encoder != null) {
					// Closing the encoder also closes the buffered and file streams. The second
					// close on the file stream follows.
					encoder.close();
				}
				if (xmlStream != null) {
					xmlStream.close();
				}
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
				// A failure while closing returns false even when writing succeeded.
				return false;
			}
		}
		return true;
	}


}
