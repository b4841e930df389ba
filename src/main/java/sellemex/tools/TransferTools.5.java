package sellemex.tools;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.UUID;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CSleeve;
import sellemex.types.CView3d;
import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.RxMatrix4d;
import sellemex.typesg.Sleeve;
import solmetra.types.CUser;

public class TransferTools
{
	/**
	 * Returns the old views of an existing image with status = 3 and the imported views
	 * with the given image ID.
	 * 
	 * @param cimage
	 * @param imageId
	 * @param imageExists
	 * @param importedCViews
	 * @return
	 */
	public static LinkedList<CView3d> subtractExisting3DViews(CImage cimage,
															  int imageId,
															  boolean imageExists,
															  LinkedList<CView3d> importedCViews
															  ) {
		LinkedList<CView3d> cview3Ds = new LinkedList<CView3d>();
		if (imageExists) {
			try {
				// mark previous views with status 3
				LinkedList<CView3d> existingCView3Ds = cimage.getActive3DViews();
				// Old views are returned first with status 3, followed by the imported views.
				// cimage is only read when imageExists is true.
				if (existingCView3Ds != null && !existingCView3Ds.isEmpty()) {
					for (CView3d existingCview : existingCView3Ds) {
						existingCview.setStatus(3);
					}
					cview3Ds.addAll(existingCView3Ds);
				}
			} catch (Exception e) {
				// On failure only the imported views are returned.
				RxLogWriter.LOG.info("Cloud exception while parsing incoming CView3ds: " + e.getMessage());
			}
		}

		// set imageIds to new views
		new LinkedList<CView3d>();
		if (importedCViews != null && !importedCViews.isEmpty()) {
			// Imported views are changed in place, not copied.
			for (CView3d cview : importedCViews) {
				cview.getView3d().setImageID(imageId);
			}
			cview3Ds.addAll(importedCViews);
		}

		return cview3Ds;
	}
	
	/**
	 * Returns copies of the new annotations and their children with temporary IDs,
	 * and sets them to the content if one is given.
	 * 
	 * @param content
	 * @param annotations
	 */
	public static Hashtable<Annotation, LinkedList<AnnotationVertex>> exportAnnotationsAndChildAnnos(CImageContent content,
																									 LinkedList<CAnnotation> annotations) {

		Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = new Hashtable<>();

		// create new annotation for conversion data with correct Ids
		if (annotations != null) {
			int tempChildAnnoId = -1;
			// get smallest annotation ID to start with:
			for (CAnnotation canno : annotations) {
				int annoId = canno.getAnnotationID();
				if (Math.abs(annoId) > Math.abs(tempChildAnnoId)) {
					tempChildAnnoId = -Math.abs(annoId);
				}
			}

			ArrayList<Integer> annoIDsInHash = new ArrayList<>();
			Hashtable<Annotation, LinkedList<AnnotationVertex>> tempChildCannotationsHash = new Hashtable<>();

			tempChildAnnoId--;

			for (CAnnotation canno : annotations) {
				// Only annotations with status 1 are exported; their children and measurement
				// texts come along with them.
				if (canno.getStatus() != 1) continue;

				Annotation anno = new Annotation(canno.getAnnotation());

				LinkedList<AnnotationVertex> vertices = new LinkedList<>();

				int annoId = anno.getAnnotationID();
				// Positive IDs are negated, and parent IDs likewise below, so parent links still
				// match inside the exported set. The original positive IDs are kept to skip
				// duplicate children later.
				if (annoId > 0) {
					annoIDsInHash.add(annoId);
					annoId = -1 * annoId;
				} else if (annoId == 0) {
					annoId = tempChildAnnoId;
					tempChildAnnoId--;
				}
				anno.setAnnotationID(annoId);

				int parentId = anno.getParentID();
				if (parentId > 0) {
					anno.setParentID(-1 * parentId);
				}
				anno.setImageID(0);


				if (canno.canHaveVertices()) {
					LinkedList<AnnotationVertex> verts = canno.getVertices();
					if (verts != null) {
						// set vertexIds
						for (AnnotationVertex v : verts) {
							if (v != null) {
								// Vertex copies get vertex and annotation IDs of 0, so the
								// receiver assigns new ones.
								AnnotationVertex vertex = new AnnotationVertex(v);
								vertex.setVertexID(0);
								vertex.setAnnotationID(0);
								vertices.add(vertex);
							}
						}
					}
				}

				try {
					LinkedList<CAnnotation> children = canno.getChildren();
					if (children != null) {
						for (CAnnotation cchildAnno : children) {
							Annotation childAnno = new Annotation(cchildAnno.getAnnotation());
							LinkedList<AnnotationVertex> newChildVerts = new LinkedList<AnnotationVertex>();

							if (cchildAnno.canHaveVertices()) {
								LinkedList<AnnotationVertex> childsVertices = cchildAnno.getVertices();
								if (childsVertices != null) {
									// set vertexIds
									for (AnnotationVertex v : childsVertices) {

										AnnotationVertex vertex = new AnnotationVertex(v);
										vertex.setVertexID(0);
										vertex.setAnnotationID(0);
										newChildVerts.add(vertex);
									}
								} else {
									RxLogWriter.LOG.debug("Child-vertices null");
								}
							}
							childAnno.setParentID(annoId);
							childAnno.setImageID(0);
							tempChildCannotationsHash.put(childAnno, newChildVerts);
						}
					}
				} catch (Exception e) {
					RxLogWriter.LOG.info("ERROR in Annotation handling during Cloud package init: " + e.getMessage());
					RxLogWriter.LOG.catching(e);
				}

				LinkedList<CAnnotation> mesTexts = canno.getMeasurementTextAnnotations();
				if (mesTexts != null) {
					for (CAnnotation txtAnno : mesTexts) {
						Annotation measTxtAnno = new Annotation(txtAnno.getAnnotation());
						parentId = measTxtAnno.getParentID();
						if (parentId > 0) {
							measTxtAnno.setParentID(annoId);
						}
						tempChildCannotationsHash.put(measTxtAnno, new LinkedList<AnnotationVertex>());
					}
				}

				annoHash.put(anno, vertices);
			}

			if (!tempChildCannotationsHash.isEmpty()) {

				for (Annotation anno : tempChildCannotationsHash.keySet()) {

					LinkedList<AnnotationVertex> annoVertices = tempChildCannotationsHash.get(anno);
					// skip children whose IDs are already in the hash:
					if (anno.getAnnotationID() != 0 && annoIDsInHash.contains(anno.getAnnotationID())) {
						RxLogWriter.LOG.debug("annotation already in hash: " + anno.getAnnotationID());
					} else {
						annoIDsInHash.add(anno.getAnnotationID());
						anno.setAnnotationID(0);

						annoHash.put(anno, annoVertices);
					}
				}
			}

			// Cloud content takes the table through its own setter. An empty list still replaces
			// the content's annotations with an empty table.
			if (content != null) {
				// For Cloud import:
				if (content instanceof CloudContent3D) {
					((CloudContent3D) content).setAnnotations(annoHash);
				} else {
					content.setCAnnotations(annoHash);
				}
			}
		}

		return annoHash;
	}	

	/**
	 * Annotations are exported filtered for the given export case.
	 * 
	 * @param content
	 * @param expcase
	 * @param cannos
	 */
	public static void exportAnnotationsBySelection(CImageContent content, ExportCase expcase, LinkedList<CAnnotation> cannos) {
		new Hashtable<>();
		LinkedList<CAnnotation> annotationsToExport = new LinkedList<>();
		if (cannos != null) {
			ListIterator itr = cannos.listIterator();
			while (itr.hasNext()) {
				CAnnotation canno = (CAnnotation) itr.next();
				if (canno != null && canno.getAnnotation() != null) {
					int annotype = canno.getAnnotation().getAnnotationType();
					boolean add = false;
					// Types 13 and 80 follow the implant-and-nerve flag; surface measurements and
					// jaw tracking markers follow the segmented-jaw flag. expcase must be non-null
					// whenever a non-null annotation is present.
					if (annotype == 13 || annotype == 80) {
						if (expcase.includeImplantsAndNerves()) {
							add = true;
						}
					} else if (canno.isSurfaceMeasurement() || canno.isJawTrackingMarker()) {
						if (expcase.includeSegmentedJaws()) {
							add = true;
						}
					} else {
						if (expcase.includeAnnotations()) {
							add = true;
						}
					}
					if (add) {
						annotationsToExport.add(canno);
					}
				}
			}
		}			
		TransferTools.exportAnnotationsAndChildAnnos(content, annotationsToExport);
	}


	/**
	 * Returns list of annotations arranged in hierarchy (copy of content data).
	 * 
	 * @param content
	 * @param caseCreator
	 * @param origViewRefs HashMap: Key: original refViewID, Value: new refViewID
	 * @return
	 */
	public static LinkedList<CAnnotation> importCAnnotations(CImageContent content, 
															 CUser caseCreator,
															 HashMap<Integer, Integer> origViewRefs
															 ) {

		LinkedList<CAnnotation> cannos = new LinkedList<>();
		if (content == null) {
			return cannos;
		}

		Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = content.getCAnnotations();
		if (annoHash != null) {
			Enumeration e = annoHash.keys();

			while (e.hasMoreElements()) {

				Annotation anno = (Annotation) e.nextElement();

				// update viewIDs:
				int origViewId = anno.getViewID();
				// origViewRefs must be non-null when any annotation has a nonzero view ID. IDs
				// without a mapping are left unchanged.
				if (origViewId != 0 && origViewRefs.containsKey(origViewId)) {
					int newViewId = origViewRefs.get(origViewId);
					anno.setViewID(newViewId);
				}

				LinkedList<AnnotationVertex> vertices = annoHash.get(anno);
				// An empty vertex list is passed on as null.
				if (vertices.isEmpty()) vertices = null;

				if (caseCreator != null) {
					anno.setUpdatedBy(caseCreator.getPersonID());
				}
				
				CAnnotation canno = new CAnnotation(anno, vertices);
				cannos.add(canno);
			}
		}

		// add annotation-children to cannotations:
		Iterator annoIterator = cannos.iterator();
		while (annoIterator.hasNext()) {
			CAnnotation canno = (CAnnotation) annoIterator.next();
			int parentId = canno.getAnnotation().getParentID();			
			// Children are attached to the annotation whose ID equals their parent ID and removed
			// from the top level. Their own ID is zeroed at that point.
			if (parentId != 0) {
				for (CAnnotation canno2 : cannos) {
					if (canno2.getAnnotationID() == parentId) {
						canno.getAnnotation().setAnnotationID(0);
						canno2.addChild(canno);
						annoIterator.remove();
						break;
					}
				}
			}
		}

		// All remaining IDs are zeroed, so every annotation is stored as new.
		for (CAnnotation canno : cannos) {
			canno.getAnnotation().setAnnotationID(0);
		}

		return cannos;
	}


	public static LinkedList<CAnnotation> importCAnnotationsCloud(IImagingProxy imagingProxy, 
			int imageId,
			boolean existingImage,
			Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash, 
			CUser caseCreator
		) {
		LinkedList<CAnnotation> cannos = new LinkedList<>();
		if (annoHash == null) {
			return cannos;
		}

		Enumeration e = annoHash.keys();

		while (e.hasMoreElements()) {
			Annotation anno = (Annotation) e.nextElement();
			LinkedList<AnnotationVertex> vertices = annoHash.get(anno);

			if (caseCreator != null) {
				anno.setUpdatedBy(caseCreator.getPersonID());
			}

			CAnnotation canno = new CAnnotation(anno, vertices);
			cannos.add(canno);
		}


		Iterator annoIterator = cannos.iterator();
		while (annoIterator.hasNext()) {
			CAnnotation canno = (CAnnotation) annoIterator.next();
			int parentId = canno.getAnnotation().getParentID();
			canno.getAnnotation().setImageID(imageId);
			if (parentId != 0) {
				for (CAnnotation canno2 : cannos) {
					if (canno2.getAnnotationID() == parentId) {
						// Only positive IDs are cleared. Negative temporary IDs from export are
						// kept so later parent IDs can still match them.
						if (canno.getAnnotation().getAnnotationID() > 0) {
							canno.getAnnotation().setAnnotationID(0);
						}
						canno2.addChild(canno);
						annoIterator.remove();
						break;
					}
				}
			}
		}

		LinkedList<CAnnotation> newCannos = new LinkedList<CAnnotation>();

		annoIterator = cannos.iterator();
		while (annoIterator.hasNext()) {
			CAnnotation canno = (CAnnotation) annoIterator.next();
			if (canno.getAnnotation().getAnnotationID() > 0) {
				canno.getAnnotation().setAnnotationID(0);
			}

			LinkedList<CAnnotation> annoChilds = canno.getChildren();

			if (annoChilds != null) {

				LinkedList<CAnnotation> newAnnoChilds = new LinkedList<CAnnotation>();

				// sort the childList
				int annoLoopMax = annoChilds.size() + 1;

				for (int n = 0; newAnnoChilds.size() < annoChilds.size() && n < annoLoopMax; n++) {

					for (CAnnotation annoChild : annoChilds) {

						int oldAnnoViewId = annoChild.getAnnotation().getViewID();

						int biggestAnnoViewIdInNewList = -1;
						if (newAnnoChilds != null && newAnnoChilds.size() > 0) {
							biggestAnnoViewIdInNewList = newAnnoChilds.getLast().getAnnotation().getViewID();
						}

						if (oldAnnoViewId == biggestAnnoViewIdInNewList + 1) {
							// Children are reordered by view ID as a consecutive run from 0.
							// Example: view IDs 2, 0, 1 become 0, 1, 2. Each pass appends only the
							// next ID, so size+1 passes are enough for any order.
							newAnnoChilds.add(annoChild);
						}
					}
				}
				// If the view IDs are not exactly 0..n-1, the count differs and the parent keeps
				// its children in their original order. A sorted parent is rebuilt and moved to
				// the end of the list.
				if (newAnnoChilds.size() == annoChilds.size()) {

					CAnnotation newCanno = new CAnnotation(canno.getAnnotation(), canno.getVertices());

					for (CAnnotation annoChild : newAnnoChilds) {
						newCanno.addChild(annoChild);
					}

					annoIterator.remove();
					newCannos.add(newCanno);
				} else {
					RxLogWriter.LOG.debug("Some annotation data might be missing...");
				}
			}
		}

		cannos.addAll(newCannos);

		return cannos;
	}


	/**
	 * Returns the old annotations of the existing image with status = 3 and the new annotations.
	 * @param cimage
	 * @param newCannos
	 * @return
	 */
	public static LinkedList<CAnnotation> subtractExistingCAnnotations(CImage cimage,
																	   LinkedList<CAnnotation> newCannos) {

		LinkedList<CAnnotation> cannos = new LinkedList<>();

		// A failure here, including a null cimage, is logged and only the new annotations are
		// returned. Existing ones are changed in place to status 3.
		try {
			LinkedList<CAnnotation> existingCannos = cimage.getActiveCAnnotations();
			if (existingCannos != null && !existingCannos.isEmpty()) {
				for (CAnnotation cannotation : existingCannos) {
					cannotation.getAnnotation().setStatus(3);
				}
				cannos.addAll(existingCannos);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("Cloud exception while parsing incoming cannotations: " + e.getMessage());
		}

		if (newCannos != null && !newCannos.isEmpty()) {

			cannos.addAll(newCannos);
		}

		return cannos;
	}


	/**
	 * Builds implants from the content and sets them to the image.
	 * @param proxy
	 * @param image
	 * @param content
	 * @param inputFolder Transfer folder path to copy files, The same import-dir for viewers.
	 * @param caseCreator
	 */
	public static void importCImplants(IImagingProxy proxy, 
									   CImage image, 
									   CImageContent content, 
									   String inputFolder, 
									   CUser caseCreator
									   ) {

		if (image == null || content == null) {
			return;
		}

		HashMap<Implant, Abutment> implantHash = content.getImplants();
		HashMap<Implant, CSleeve> sleeveHash = content.getSleeves();
		HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHash = content.getImplantAttribs();
		HashMap<Implant, LinkedList<RxMatrix4d>> impMatrices = content.getImplantMatrices();

		boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

		if (implantHash != null && !implantHash.isEmpty()) {

			LinkedList<CImplant> cimplants = new LinkedList<CImplant>();
			boolean addImplant = true;

			for (Implant imp : implantHash.keySet()) {
				if (imp != null) {

					LinkedList<ImplantAttrib> impAttribs = null;
					if (impAttribHash != null && !impAttribHash.isEmpty()) {
						impAttribs = impAttribHash.get(imp);
					}

					boolean convertedImplant = isConverted(impAttribs);

					// Implants carrying attribute type 8 are skipped entirely.
					if (!convertedImplant) {

						// Reset for every implant, since a previous scan may have set it to false.
						addImplant = true;
						imp.setUpdatedDate(0);
						imp.setImageID(image.getImageID());
						if (caseCreator != null) {
							imp.setUpdatedBy(caseCreator.getPersonID());
						}	

						CImplant cimp = new CImplant(imp);

						Abutment abut = implantHash.get(imp);
						if (abut != null) {
							abut.setUpdatedDate(0);
							if (caseCreator != null) {
								abut.setUpdatedBy(caseCreator.getPersonID());
							}
							cimp.setAbutment(abut);
						}

						Sleeve sleeve = sleeveHash.get(imp);
						if (sleeve != null) {
							sleeve.setUpdatedDate(0);
							if (caseCreator != null) {
								sleeve.setUpdatedBy(caseCreator.getPersonID());
							}
							CSleeve csleeve = new CSleeve();
							csleeve.setData(sleeve);
							csleeve.setImplantID(cimp.getImplantId());
							cimp.setSleeve(csleeve);
						}

						if (impAttribs != null) {
							if (caseCreator != null) {
								for (ImplantAttrib implAttrib : impAttribs) {
									if (implAttrib != null) {
										implAttrib.setUpdatedBy(caseCreator.getPersonID());
									}
								}
							}
							cimp.setImplantAttribs(impAttribs);
						}

						LinkedList<RxMatrix4d> matrices = impMatrices.get(imp);
						if (matrices != null && !matrices.isEmpty()) {
							for (RxMatrix4d m : matrices) {
								m.setMatrixID(0);
								m.setUpdatedDate(0);
								if (caseCreator != null) {
									m.setUpdatedBy(caseCreator.getPersonID());
								}
							}
							cimp.setRxMatrices(matrices);
						}

						if (cimp.isIOScan() || cimp.isSegmentedTooth()) {
							if (inputFolder != null) {
								String sourceFile = cimp.getImplant().getSourceFile();
								if (sourceFile != null) {
									// Plain concatenation, so inputFolder must end with a
									// separator. Otherwise "/in" + "a.stl" gives "/ina.stl", which
									// fails the folder check and drops the implant.
									File stlFile = new File(inputFolder + sourceFile);
									if (isInsideFolder(inputFolder, stlFile) && stlFile.exists()) {
										// save with path on VolumeViewer:
										if (isViewer) {
											imp.setSourceFile(stlFile.getAbsolutePath());
										} else {
											try {
												byte[] stlBytes = FileTools.readAsBytes(stlFile.getAbsolutePath());
												String path = proxy.saveBinaryFile(image, UUID.randomUUID().toString(), stlBytes, ".stl");
												imp.setSourceFile(path);
											} catch (Exception e) {
												RxLogWriter.LOG.debug("Failed to read STL file " + stlFile.getAbsolutePath() + " as bytes");
												RxLogWriter.LOG.catching(e);
											}
										}
									} else {
										// IO scans and segmented teeth are only added when their
										// STL file resolves inside inputFolder and exists. Without
										// a folder or source file they are dropped.
										addImplant = false;
									}
								} else {
									addImplant = false;
								}
							} else {
								addImplant = false;
							}
						}
						if (addImplant) {
							cimplants.add(cimp);
						}
					}
				}
			}




			for (CImplant cimp : cimplants) {

				// attribute type 9 holds the implant ID of the crown
				ImplantAttrib attr = cimp.getImplantAttrib(9);

				if (attr != null) {
					int crownId = attr.getIntValue();
					for (CImplant crown : cimplants) {
						if (crown.isGenericCrown() && crown.getImplantId() == crownId) {
							cimp.setCrown(crown);
							cimp.removeImplantAttrib(attr);
							break;
						}
					}
				}
			}



			for (CImplant cimp : cimplants) {
				cimp.setId(RxVersionConverter.getNewId());
			}

			// For cloud content, existing implants are marked deleted and sent along with the new
			// ones, but only when at least one new implant was built.
			if (content instanceof CloudContent3D) {
				if (!cimplants.isEmpty() && image.getImplants() != null) {
					for (CImplant cimplant : image.getImplants()) {
						if (cimplant != null) {
							cimplant.delete();
							cimplants.add(cimplant);
						}
					}
				}
			}
			image.setImplants(cimplants);
		}
	}




	/**
	 * Canonical paths resolve ".." and links before the prefix test, so a sourceFile such as
	 * "../x.stl" is rejected. Appending the separator keeps "/in" from matching "/inbox/a.stl".
	 * Any IOException counts as outside, so the implant is dropped.
	 */
	private static boolean isInsideFolder(String folder, File file) {
		try {
			String base = new File(folder).getAbsoluteFile().getCanonicalPath();
			String path = file.getAbsoluteFile().getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean isConverted(LinkedList<ImplantAttrib> impAttribs) {
		boolean result = false;
		if (impAttribs != null) {
			for (ImplantAttrib attr : impAttribs) {
				// attribute type 8 marks a converted implant
				if (attr != null && attr.getAttribType() == 8) {
					result = true;
					break;
				}
			}
		}
		return result;
	}	
}
