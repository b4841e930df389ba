package belsatec.cloud;
import static ralradex.tools.RxLogWriter.LOG;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import belsatec.imodule.IRxApplication;
import ralradex.types.RxProperties;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CloudContent3D;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.PersonAttrib;

public class CloudPackageInputHandler implements ICloudPackageInputHandler {
	private IRxApplication m_App;

	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;

	private CloudServicesProxyFacade m_CloudServices;

	private boolean m_isLabApp = false;

	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib qpersonAttr)
			throws RemoteException, Exception {
		return m_ResourceProxy.selectPersonAttrib(qpersonAttr);
	}

	/**
	 * Returns false without opening anything in the lab app, when no patient can be resolved, or
	 * when the user declines. Otherwise it opens exactly one view: an ortho case if there is one,
	 * else a CAD/CAM case, else the 3D image.
	 */
	private boolean openCloudCase3dContent(CCloudCase caseObj, boolean askToOpen) {

		if (m_isLabApp)
			return false;

		// Repopulates the 3D ids when the patient or the 3D data is missing. The returned object
		// is the same case, so this only refreshes its lists.
		if (caseObj.getPatient() == null || !caseObj.has3dData()) {
			caseObj = resetCloudCase3dContents(caseObj);
		}

		if (caseObj.getPatient() == null) {
			LOG.info("Cloud open 3D error, failed to retrieve patient");
			return false;
		}

		CPatient casePatient = caseObj.getCPatient();

		ArrayList<Integer> cadcamCases;
		ArrayList<Integer> orthoCases;

		if (askToOpen) {
			if (!askToOpenCase(casePatient.getFirstName() + " "
					+ casePatient.getLastName(), caseObj.getSenderEmail()))
				return false;
		}

		cadcamCases = caseObj.getImageIDsCADCAMcase();
		orthoCases = caseObj.getImageIDsOrthoCase();
		// Order matters here: ortho ids take precedence over CAD/CAM ids, and the plain 3D image
		// is only the fallback.
		if (orthoCases.size() > 0)
			openOrthoCase(casePatient, orthoCases);
		else if (cadcamCases.size() > 0)
			openCadCamCase(casePatient);
		else
			open3dCaseImage(caseObj);
		return true;
	}

	/**
	 * Always returns the passed case. Any exception is logged and swallowed. Because the three
	 * setters at the end run only on success, a failure leaves the previous id lists untouched.
	 */
	private CCloudCase resetCloudCase3dContents(CCloudCase caseObj) {

		try {

			CPatient cpatient = getCPatient(caseObj);

			// The content XML is fetched only when no 3D content has been decoded yet.
			if (caseObj.getContent3D() == null) {
				InputStream encCaseXMLStream = m_CloudServices
						.getContentXMLAsStream(caseObj.getFileName());
				caseObj.setEncryptedContentXML(encCaseXMLStream);
			}

			CloudContent3D cCont = caseObj.getContent3D();

			if (cpatient == null || cCont == null) {
				LOG.info("Cloud: (re-)populating 3d content failed, patient or content could not be mapped");
				return caseObj;
			}

			String cluodCaseId = caseObj.getCaseId();
			ArrayList<Integer> case3dImageIDs = new ArrayList<Integer>();
			ArrayList<Integer> orthoCaseIDs = new ArrayList<Integer>();

			LinkedList<ImageAttrib> iattr = cCont.getImageAttribs();

			String fileUID = findImageInstanceUID(iattr);
			if (fileUID != null && !fileUID.isEmpty()) {
				ImageAttrib imUIDattrib = new ImageAttrib();
				imUIDattrib.setAttribType(3);
				imUIDattrib.setStringValue(fileUID);
				LinkedList<ImageAttrib> idAttribList = m_ImagingProxy
						.selectImageAttrib(imUIDattrib);

				for (ImageAttrib imgAttrib : idAttribList) {

					int imageId = imgAttrib.getImageID();

					// The attribute query can yield several attributes for one image, so an image
					// already classified is skipped.
					if (case3dImageIDs.contains(imageId)
							|| orthoCaseIDs.contains(imageId))
						continue;

					ImageInfo info = new ImageInfo();
					info.setPatientID(cpatient.getPersonID());
					info.setImageID(imageId);
					LinkedList<ImageInfo> patientsImageInfosWithUUID = m_ImagingProxy
							.selectImageInfo(info);
					LinkedList<ImageAttrib> caseIdAttribList = getImageAttribsOfType(
							105,
							imageId, cluodCaseId, 0, true, true);
					// An image is kept only if it belongs to this patient and also carries a
					// type-105 attribute with this case id. Otherwise it is ignored.
					if (patientsImageInfosWithUUID == null
							|| patientsImageInfosWithUUID.size() <= 0
							|| caseIdAttribList == null
							|| caseIdAttribList.size() <= 0) {
						continue;
					}
					ImageInfo imInfo = patientsImageInfosWithUUID.getFirst();
					// Type 12 images go to the ortho list and every other type goes to the 3D
					// list, so each image lands in exactly one list.
					if (imInfo.getImageType() == 12) {
						orthoCaseIDs.add(imageId);
					} else {
						case3dImageIDs.add(imageId);
					}
				}

			} else {
				LOG.info("No UID for 3D content detected.");
			}

			ArrayList<Integer> stlImageIDs = new ArrayList<Integer>();

			// Cloud-id attributes may hold either the case id or the file name without its suffix.
			// The second query runs only when the two differ ignoring case, so the same attributes
			// are not fetched twice.
			String caseName = getFilenameWithoutSuffix(caseObj.getFileName());

			LinkedList<ImageAttrib> cloudIDattribs = getImageAttribsOfType(
					105,
					-1, cluodCaseId, 0, true, true);

			if (!cluodCaseId.equalsIgnoreCase(caseName))
				cloudIDattribs.addAll(getImageAttribsOfType(
						105,
						-1, caseName, 0, true, true));

			for (ImageAttrib imgAttrib : cloudIDattribs) {

				int imageId = imgAttrib.getImageID();

				ImageInfo info = new ImageInfo();
				info.setPatientID(cpatient.getPersonID());
				info.setImageID(imageId);
				// Only this patient's images of type 8 are collected here.
				info.setImageType(8);
				LinkedList<ImageInfo> patientsImageInfosWithCloudID = m_ImagingProxy
						.selectImageInfo(info);

				for (ImageInfo stlImInfo : patientsImageInfosWithCloudID) {
					// The same image can be reached through both names, so ids are deduplicated.
					if (!stlImageIDs.contains(stlImInfo.getImageID()))
						stlImageIDs.add(stlImInfo.getImageID());
				}
			}

			caseObj.setImageIDs3d(case3dImageIDs);
			caseObj.setImageIDsOrthoCase(orthoCaseIDs);
			caseObj.setImageIDsSTL(stlImageIDs);

		} catch (Exception ex) {
			LOG.catching(ex);
			LOG.info("Cloud: open 3d error " + ex.getMessage());
		}

		return caseObj;
	}

	/**
	 * The XML is fetched only when nothing is decoded, no data or references exist, and the data
	 * type is not 1.
	 */
	public void populateCaseContentsForViewing(CCloudCase caseObj) {

		if (caseObj.getContent() == null && caseObj.getContent3D() == null
				&& !caseObj.hasDataOrReferences()
				&& caseObj.getDataType() != 1) {
			InputStream encCaseXMLStream = m_CloudServices
					.getContentXMLAsStream(caseObj.getFileName());
			caseObj.setEncryptedContentXML(encCaseXMLStream);
		}

		// Status 28 always moves on: to 31 when the case has no data and no content of any kind,
		// otherwise to 29.
		if (caseObj.getInternalStatus() == 28) {
			if (!caseObj.has2dData() && !caseObj.has3dData()
					&& !caseObj.has2dContent() && !caseObj.has3dContent()) {
				caseObj.setInternalStatus(31);
			} else {
				caseObj.setInternalStatus(29);
			}
		}

		ArrayList<CImage> importedImagesPerCloudId = new ArrayList<CImage>();

		// Without a case id the list stays empty, so the CAD/CAM step below finds no linked
		// surface models.
		if (caseObj.getCaseId() != null && !caseObj.getCaseId().isEmpty()) {
			importedImagesPerCloudId = getCImagesFromDbByCloudId(caseObj
					.getCaseId());
		}

		populateCaseDataFromIds(caseObj, importedImagesPerCloudId);

		// In the dev environment, unimported data is listed even when image data is present.
		boolean devEnv = RxProperties
				.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);

		if (caseObj.hasImageData() && !devEnv)
			caseObj.resetUnimportedContent();
		else
			listUnimportedData(caseObj, importedImagesPerCloudId);
	}

	private void populateCaseDataFromIds(CCloudCase caseObj,
			ArrayList<CImage> importedImagesPerCloudId) {

		// Contents are rebuilt from the cloud only when the case holds no data or references and
		// its data type and internal status are outside the listed values.
		if (!caseObj.hasDataOrReferences()
				&& caseObj.getDataType() != 2
				&& caseObj.getDataType() != 1
				&& caseObj.getInternalStatus() != 29
				&& caseObj.getInternalStatus() != 28
				&& caseObj.getInternalStatus() != 25
				&& caseObj.getInternalStatus() != 26
				&& caseObj.getInternalStatus() != 27) {
			LOG.info("Linked content of Cloud case ("
					+ caseObj.getCaseId() + ") was missing. Repopulating now...");
			resetCloudCaseContents(caseObj);
			resetCloudCase3dContents(caseObj);
		}

		ArrayList<Integer> image2dIDs = caseObj.getImageIDs2d();
		ArrayList<Integer> image3dIDs = caseObj.getImageIDs3d();
		ArrayList<Integer> binaryIDs = caseObj.getImageIDsBinary();
		ArrayList<Integer> orthoIDs = caseObj.getImageIDsOrthoCase();
		ArrayList<Integer> cadCamIDs = caseObj.getImageIDsCADCAMcase();
		ArrayList<Integer> smileDesignIDs = caseObj.getImageIDsSmileDesignCase();
		ArrayList<Integer> stlIDs = caseObj.getImageIDsSTL();

		// The 2D flag is cleared first and set again only when 2D ids exist, so it never survives
		// from an earlier call.
		caseObj.setIs2dCase(false);
		// For statuses other than 0 and 21, a list whose size no longer matches its id count is
		// replaced by an empty list so the loops below rebuild it. A list with a matching size is
		// kept and only topped up.
		if (caseObj.getInternalStatus() != 0
				&& caseObj.getInternalStatus() != 21) {
			if (caseObj.getImageList() != null
					&& image2dIDs.size() != caseObj.getImageList().size())
				caseObj.setImageList(new LinkedList<CDecodedImage>());
			if (caseObj.getAttachmentList() != null
					&& binaryIDs.size() != caseObj.getAttachmentList().size())
				caseObj.setAttachmentList(new LinkedList<CDecodedImage>());
			if (caseObj.getSurfaceModels() != null
					&& stlIDs.size() != caseObj.getSurfaceModels().size())

				caseObj.setSurfaceModels(new LinkedList<CImage>());
		}

		if (image2dIDs != null && !image2dIDs.isEmpty()) {
			caseObj.setIs2dCase(true);

			// Each category has its own try, so an exception stops the rest of that category only
			// and the later categories still load.
			try {
				for (Integer id : image2dIDs) {
					// An id of 0 never refers to an image and is skipped.
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						// The stub asks for status 1. When several infos come back, the last one
						// is used.
						ImageInfo imInfo = imInfos.getLast();
						cimage = m_ImagingProxy.getCImage(imInfo, false, true);
					} else
						LOG.info("Unexpected: Populating 2D images but list was empty");

					if (cimage != null) {
						LinkedList<CDecodedImage> imagesOnList = caseObj
								.getImageList();
						// Images are matched by id so that repeated calls never add the same image
						// twice.
						boolean isAlreadyOnList = false;
						if (imagesOnList != null) {
							for (CDecodedImage cdimageOnList : imagesOnList) {
								if (cdimageOnList.getImageID() == cimage
										.getImageID())
									isAlreadyOnList = true;
							}
						}
						if (!isAlreadyOnList) {
							CDecodedImage cdImage = new CDecodedImage(cimage);
							caseObj.addToImageList(cdImage);
						}
					}
				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}

		if (image3dIDs != null && !image3dIDs.isEmpty()) {
			try {

				for (Integer id : image3dIDs) {
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						ImageInfo imInfo = imInfos.getLast();
						cimage = m_ImagingProxy.getCImage(imInfo, false, true);
					} else
						LOG.info("Unexpected: Populating 3D images but list was empty");

					// There is a single 3D slot, so with several ids the last image that loads
					// wins. The ortho, smile-design and CAD/CAM slots behave the same way.
					if (cimage != null)
						caseObj.setImage3D(cimage);

				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}

		if (orthoIDs != null && !orthoIDs.isEmpty()) {
			try {

				for (Integer id : orthoIDs) {
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						ImageInfo imInfo = imInfos.getLast();
						cimage = m_ImagingProxy.getCImage(imInfo, false, true);
					} else
						LOG.info("Unexpected: Populating Ortho cases but list was empty");

					if (cimage != null) {
						caseObj.setOrthoCase(cimage);

						// in the lab app, add the surface models owned by the ortho case
						if (m_isLabApp) {
							// An exception here is caught locally, so the ortho case stays set and
							// the loop continues.
							try {
								LinkedList<CImage> smImages = new LinkedList<>();
								LinkedList<CImage> modelsInCase = caseObj.getSurfaceModels();
								// Only sub-images of type 8 from the groups the ortho case owns
								// are collected.
								for (CImageGroup cig : cimage.getImageGroupsOwned()) {
									for (int s : cig.getSubImageIds()) {
										ImageInfo subImageInfo = new ImageInfo();
										subImageInfo.setImageID(s);
										CImage sub = m_App.getImagingProxy().getCImage(subImageInfo, false,true);
										if (sub.getImageType() == 8) {
											smImages.add(sub);
										} 
									}
								}
								
								if (smImages != null && !smImages.isEmpty()) {
									for (CImage cadcamModel : smImages) {
										boolean addTolist = true;
										if (modelsInCase != null) {
											for (CImage cimInCase : modelsInCase) {
												if (cimInCase.getImageID() == cadcamModel.getImageID())
													addTolist = false;
											}
										}
										if (addTolist)
											caseObj.addSurfaceModel(cadcamModel);
									}
								} 
							} catch (Exception e) {
								LOG.catching(e);
							}
						}
					}
				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}

		if (binaryIDs != null && !binaryIDs.isEmpty()) {
			try {

				for (Integer id : binaryIDs) {
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						ImageInfo imInfo = imInfos.getLast();
						// Binaries and CAD/CAM cases are fetched with the third argument false,
						// unlike the other categories.
						cimage = m_ImagingProxy
								.getCImage(imInfo, false, false);
					} else
						LOG.info("Unexpected: Populating binary files but list was empty");

					if (cimage != null) {
						LinkedList<CDecodedImage> binarysOnList = caseObj
								.getAttachmentList();
						boolean isAlreadyOnList = false;
						if (binarysOnList != null) {
							for (CDecodedImage cdimageOnList : binarysOnList) {
								if (cdimageOnList.getImageID() == cimage
										.getImageID())
									isAlreadyOnList = true;
							}
						}

						if (!isAlreadyOnList) {
							CDecodedImage cdImage = new CDecodedImage(cimage);
							caseObj.addBinaryOrAttachmentToList(cdImage);
						}
					}
				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}

		if (cadCamIDs != null && !cadCamIDs.isEmpty()) {
			try {

				for (Integer id : cadCamIDs) {
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						ImageInfo imInfo = imInfos.getLast();
						cimage = m_ImagingProxy.getCImage(imInfo, false, false);
					} else
						LOG.info("Unexpected: Populating CAD/CAM cases but list was empty");

					if (cimage != null) {
						CadCamCaseObj ccCaseObj = new CadCamCaseObj(cimage);
						caseObj.setTransientCadCamCase(ccCaseObj);
						try {
							LinkedList<CImage> smImages = new LinkedList<>();
							LinkedList<CImage> modelsInCase = caseObj
									.getSurfaceModels();

							// surface models of this patient derived from the CAD/CAM case
							if (importedImagesPerCloudId != null) {
								for (CImage existingCImage : importedImagesPerCloudId) {
									if (existingCImage == null) {
										continue;
									}

									ImageInfo imageInfo = existingCImage
											.getImageInfo();
									ImageAttrib parentRefAttr = existingCImage
											.getAttrib(625);
									// A stored image counts as a model of this CAD/CAM case only
									// if its attribute 625 holds the case's image id, its type is
									// 8, and it belongs to the case's patient.
									if (parentRefAttr != null
											&& parentRefAttr.getIntValue() == cimage
													.getImageID()
											&& existingCImage.getImageType() == 8
											&& imageInfo != null
											&& imageInfo.getPatientID() == caseObj
													.getPatientId()) {
										// A copy is added, not the instance from the database
										// list.
										smImages.add(new CImage(existingCImage));
									}
								}
							}

							if (smImages != null && !smImages.isEmpty()) {
								for (CImage cadcamModel : smImages) {
									boolean addTolist = true;
									if (modelsInCase != null) {
										for (CImage cimInCase : modelsInCase) {
											if (cimInCase.getImageID() == cadcamModel
													.getImageID())
												addTolist = false;
										}
									}
									if (addTolist)
										caseObj.addSurfaceModel(cadcamModel);
								}
							}
						} catch (Exception e) {
							LOG.catching(e);
						}
					}
				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}

		if (smileDesignIDs != null && !smileDesignIDs.isEmpty()) {
			try {

				for (Integer id : smileDesignIDs) {
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						ImageInfo imInfo = imInfos.getLast();
						cimage = m_ImagingProxy.getCImage(imInfo, false, true);
					} else
						LOG.info("Unexpected: Populating SD images but list was empty");

					if (cimage != null) {
						caseObj.setSmileDesignCase(cimage);
					}
				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}

		// separate Stl models not listed under cadcase
		if (stlIDs != null && !stlIDs.isEmpty()) {
			try {
				for (Integer id : stlIDs) {
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						ImageInfo imInfo = imInfos.getLast();
						cimage = m_ImagingProxy.getCImage(imInfo, false, true);
					} else
						LOG.info("Unexpected: Populating separate surfacemodels but list was empty");

					if (cimage != null) {
						LinkedList<CImage> surfaceModelsOnList = caseObj
								.getSurfaceModels();
						boolean isAlreadyOnList = false;
						if (surfaceModelsOnList != null) {
							for (CImage cimageOnList : surfaceModelsOnList) {
								if (cimageOnList.getImageID() == cimage
										.getImageID())
									isAlreadyOnList = true;
							}
						}
						if (!isAlreadyOnList)
							caseObj.addSurfaceModel(cimage);
					}
				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}
	}	

	
}
