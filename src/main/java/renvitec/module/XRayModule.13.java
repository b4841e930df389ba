package renvitec.module;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.AbstractList;
import java.util.LinkedList;
import javafx.scene.control.Dialog;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import renvitec.pspcapture.ProScannerCaptureDlg;
import renvitec.pspcapture.PspCaptureDlg;
import renvitec.pspcapture.TWAINCaptureDlg;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudySelectionDlg;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import pelvanex.TwainSource;
import pelvanex.TwainWrapper;

public class XRayModule extends RxPanel implements 	IRxImagingModule,
													IImagingServices,
													IImgOverviewListener,
													ICloudSteward,
													IntracamKeyEventHandler.Listener {

	//Variables
	protected CUser m_CUser;
	protected ImgLoader m_ImgContext; 	// The central data holder
    protected Frame m_MainFrame; 		// The parent frame
    private Device m_ClientWorkstation;
    protected CPatient m_CPatient; 		// The current patient
	protected IImagingProxy m_ImagingProxy;
	public  CWorklistEntry m_WorklistEntry;
	protected MainImageFrame m_ImageFrame; // The image viewer
	/**
	 * The wrapper is static, so it is shared by every module instance and created at most once.
	 */
	private static TwainWrapper m_TwainWrapper = null;

    private boolean addCamImageToList(AbstractList<CDecodedImage> capturedImages, BufferedImage image,
    		String imageFormat, String szUSBserialNumber, boolean bMppsEnabled, CSeries cSeries) {
    	return addCamImageToList(capturedImages, image, null, imageFormat, szUSBserialNumber, bMppsEnabled, cSeries);
    }

    /** Add a captured image to the captured images list.
     * @param capturedImages The list where to add
     * @param image The image
     * @param imageArr Encoded image data, or null to encode the image
     * @param imageFormat Image format
     * @param szUSBserialNumber USB serial number of the capturing device
     * @param bMppsEnabled True if the image is also added to the series
     * @param cSeries The series to add the image to
     * @return true = success */
    private boolean addCamImageToList(AbstractList<CDecodedImage> capturedImages, BufferedImage image, byte[] imageArr, 
    				String imageFormat, String szUSBserialNumber, boolean bMppsEnabled, CSeries cSeries) {

    	/* Save the captured image */
        boolean bRet = false;
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBitDepth(ImageTools.getBitDepth(image));
        imageInfo.setImageFormat(imageFormat);
        if (m_CPatient != null) {
        	imageInfo.setPatientID(m_CPatient.getPersonID());
        }
        if (m_CUser != null) {
        	imageInfo.setUpdatedBy(m_CUser.getPersonID());
        }
        imageInfo.setImageType(4);
        imageInfo.setImageSource(2);
        try {
        	// Generate image data and insert into DB 
        	byte[] arrImage = (imageArr != null) ? imageArr : ImageTools.getImageAsByteArr(image, imageInfo.getImageFormat());
        	CImage capturedImage = new CImage(imageInfo, arrImage);
        	// Width and height attributes are written only when a decoded image is present.
        	if (image!=null) {
        		// Store the original image width and height
        		capturedImage.replaceAttribute(600, image.getWidth());
        		capturedImage.replaceAttribute(601, image.getHeight());
        	}
            if (m_CUser != null) {
	            capturedImage.replaceAttribute(23, m_CUser.getPersonID());
	            imageInfo.setOperatorID(m_CUser.getPersonID());
            }
            if (szUSBserialNumber != null) {
	            capturedImage.replaceAttribute(19, szUSBserialNumber);
            }
            boolean returnData = false;
            
            CStudy cstudy = null;

	        // Worklist data is attached before the insert so it is stored with the image.
	        if (m_WorklistEntry != null) {
	        	PMDcmTools.addWorklistInfo(capturedImage, m_WorklistEntry);
	        }
    		// The study argument is always null here, so the image is stored without a study.
    		capturedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, cstudy, capturedImage, arrImage, m_ClientWorkstation.getDeviceID(), false);
        	
	        CDecodedImage cdimage = new CDecodedImage(capturedImage);
            cdimage.setImage(image);
            capturedImages.add(cdimage);
            // A true bMppsEnabled requires a non-null cSeries. The image is already in
            // capturedImages when the series is updated.
            if (bMppsEnabled) {
            	cSeries.addImage(cdimage);
            }
            bRet = true;
        } catch (Throwable e) {
            RxLogWriter.LOG.info("Failed to save image: " + e.toString());
            RxLogWriter.LOG.catching(e);
            JOptionPane.showMessageDialog(this, "Failed to save image\n" +
            		e.getMessage(),
            		ResImg.L_CAPTURE_CAM, JOptionPane.ERROR_MESSAGE);
            bRet = false;
        }
        return bRet;
    }
    
    /** Initialize Twain library.
     * Note that this does not actually initialize Twain, but the library itself.
     * @return false on error */
    private boolean initTwainLib() {
		if (m_TwainWrapper == null) {
			// Nothing is constructed when the native library did not load.
			if (!TwainWrapper.isLoaded()) {
				JOptionPane.showMessageDialog(m_MainFrame, "Failed to load library PmTwainJ\n",
						ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				return false;
			}
			m_TwainWrapper = new TwainWrapper();
			try {
				m_TwainWrapper.init();
			} catch (Throwable e) {
				JOptionPane.showMessageDialog(m_MainFrame, "Failed to initialize TWAIN\n" +
						e.getMessage(),
						ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
    }
  
    /** Capture from PSP scanner. 
     * @param cstudy If not null, add any new images to this study.
     * @param cplan If not null, assign any new images to this imaging plan, and, if some
     * images are for retake, add them as such.
     * @param tempDir The temporary working directory.
     * */
    private LinkedList<CDecodedImage> captureProScanner(CStudy cstudy, CImagingPlan cplan, String tempDir) {
		return captureStudy(false, cstudy, cplan, tempDir, null);
    }
    
    /** Capture from TWAIN scanner. 
     * @param cstudy If not null, add images to this study.
     * */
    private LinkedList<CDecodedImage> captureTWAINStudy(CStudy cstudy, CImagingPlan cplan, String tempDir, TwainSource ts) {
		return captureStudy(true, cstudy, cplan, tempDir, ts);
    }
    
    /** Do the actual capture operation.
     * @param isTwainCapture true if capturing from Twain impl, else Pm ProScanner impl
     * @param cstudy If not null, add new images to this study.
     * @param cplan If not null, assign any new images to this imaging plan
     * @param tempDir The temporary working directory.
     * @param twainSource If isTwainCapture, names the source twain device */
    private LinkedList<CDecodedImage> captureStudy(boolean isTwainCapture, CStudy cstudy, CImagingPlan cplan,
    							String tempDir, TwainSource twainSource) {
        Frame frame = m_MainFrame; // Logically belongs to this application
        LinkedList<CDecodedImage> capturedImages = null;
        String strBegin;
        if (isTwainCapture) {
        	strBegin = "twainfiles";
        } else {
        	strBegin = "_pm_proscanner_files_";
        }
		
		/* Delete any temporary 'proscanner files' left over from
		 * previous runs. */
        File fileTemp = new File(tempDir);
        // Leftover files are deleted before the dialog opens. The prefixes differ from those used
        // for cleanup after capture.
        LinkedList<File> tempPathFiles = FileTools.findFilesBeginFromFolder(fileTemp,strBegin);
		for (File file : tempPathFiles) {
			if (file.exists()) {
				file.delete();
			}
		}
        PspCaptureDlg proscanCaptureDlg = null;
        if (isTwainCapture) {
	        proscanCaptureDlg = new TWAINCaptureDlg(frame, ResImg.L_TB_H_TWAIN_CAPTURE + " - "  + getPatientNameString(m_CPatient),
					m_ImagingProxy,
					m_CPatient,
					isPatientPregnant(),
					getPrimaryToothMask(),
					m_WorklistEntry,
					m_CUser,
					m_ClientWorkstation.getDeviceID(),
					cstudy,
					cplan,
					false,
					twainSource);
        } else {
	        proscanCaptureDlg = new ProScannerCaptureDlg(frame, ResImg.L_TB_H_PROSCANNER + " - "  + getPatientNameString(m_CPatient),
						m_ImagingProxy,
						m_CPatient,
						isPatientPregnant(),
						getPrimaryToothMask(),
						m_WorklistEntry,
						m_CUser,
						m_ClientWorkstation.getDeviceID(),
						cstudy,
						cplan,
						false);
        }
		proscanCaptureDlg.setVisible(true, false);
        // Any return value other than 0 leaves capturedImages null, so callers must handle a null
        // result.
        if (proscanCaptureDlg.getReturnValue() == 0) {
        	if (isTwainCapture) {
        		capturedImages = ((TWAINCaptureDlg)proscanCaptureDlg).getCapturedImages();
        	} else {
        		capturedImages = ((ProScannerCaptureDlg)proscanCaptureDlg).getCapturedImages();
        	}
        	if (capturedImages != null) {
        		if (cplan!=null && capturedImages.size() > 0) {
        			// The updated plan replaces cplan so the retake search below sees the image
        			// IDs just assigned.
        			cplan = updatePlan(capturedImages, cplan, cstudy);
        		
                    /* Handle possible retake images */
                    if (cstudy == null) { // If caller did not provide study
                    	LinkedList<PlanImage> planImages = cplan.getPlanImages();
                    	// Loop through all plan images to find out which ones are
                    	// retakes, if any
                    	for (PlanImage planImage : planImages) {
                    		int retakeFromID = planImage.getRetakeOfImageID();
                    		int imageID = planImage.getImageID();
                    		// IDs of 0 or less mean unset; both the original and the new image
                    		// must exist.
                    		if (retakeFromID > 0 && imageID > 0) {
	    		            	for (CDecodedImage cdimage : capturedImages) {
	    		            		if (cdimage.getImageID() == imageID) {
	    		            			try {
	    		            				cstudy = m_ImgContext.addRetakeToStudy(m_ImagingProxy,
	    		            						retakeFromID,
	    		            						cdimage,
	    		            						m_CUser.getPersonID());
	    		            			} catch (Throwable e) {
	    		            				RxLogWriter.LOG.catching(e);
	    		            				JOptionPane.showMessageDialog(m_MainFrame, "Failed to add image to study\n" +
	    		            						e.getMessage(),
	    		            						RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
	    		            			}
	    		            		}
	    		            	}
                    		}
                    	}
            	    }
        		} // End handling retake images
                /* Delete any remaining temporary capture files */
        		if (capturedImages != null && capturedImages.size() > 0) {
        			if (isTwainCapture) {
    		    		strBegin = "_PM_TWAIN_";
    		    	} else {
    		    		strBegin = "_pm_proscanner_";
    		    	}
        			fileTemp = new File(tempDir);
        			LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(fileTemp, strBegin);
        			for (File file : tempFiles) {
        				if (file.exists()) {
        					file.delete();
        				}
        			}
        		}
        	}
        }
        return capturedImages;
    }
    
    /** Add study to the database.
     * @param study The study to insert.
     * @return The inserted study.
	 * @throws Exception */
    private Study insertStudy(Study study) throws Exception {
	        // A UID is generated only when none is set, so UIDs taken from the worklist are kept.
	        if (study.getStudyInstanceUID() == null) { // Generate new UID
	            study.setStudyInstanceUID(DicomTools.generateUID(1));
	        }
	        // Requires m_CPatient and m_CUser to be non-null, unlike addCamImageToList.
	        study.setPatientID(m_CPatient.getPersonID());
	        study.setUpdatedBy(m_CUser.getPersonID());
	        // A study date of 0 means unset. Date and time are then taken together from the
	        // current clock.
	        if (study.getStudyDate() == 0) {
	        	RxDateTime dateTime = RxTimeTools.getRxDateTime();
	        	study.setStudyDate(dateTime.m_Date);
	        	study.setStudyTime(dateTime.m_Time);
	        }
	        // The study returned by the proxy replaces the argument and is the one callers must
	        // use.
	        study = m_ImagingProxy.insertStudy(study);
	        return study;
    }
    
    /**
     * Returns the first non-void template whose exposure order equals slotNumber, or null when
     * none matches.
     */
    public static CTemplateImage findTemplateImageBySlotNumber(CStudy cstudy, int slotNumber) {
        for (CTemplateImage ctimage : cstudy.getCTemplateImages()) {
        	if (!ctimage.isVoid() && (ctimage.getExposureOrder() == slotNumber))
        		return ctimage;
        }
        return null;
    }
    
    /** Assign the images to the given study.
     * @param cstudy The study to assign images to.
     * @param newImages List of new images.
     * @param updatedImages List of updated images.
     * @return True upon success, false on error.
     */
	public boolean assignSavedImagesToStudy(CStudy cstudy, LinkedList<CDecodedImage> newImages, LinkedList<CDecodedImage> updatedImages) {
    	try {
	        Study study = cstudy.getStudy();

    		/* If we're starting a new study, add it to the database first */
	        if (study.getStudyID() == 0) {
	        	if (m_WorklistEntry != null) {
	    	        // Worklist values fill only fields that are still empty. Setting the UID
	    	        // before insertStudy stops it from generating a fresh one.
	    	        if (study.getStudyInstanceUID() == null) {
	    	        	study.setStudyInstanceUID(m_WorklistEntry.getStudyInstanceUID());
	    	        }
	    	        if (study.getAccessionNumber() == null) {
	    	        	study.setAccessionNumber(m_WorklistEntry.getAccessionNumber());
	    	        }
	    	    }
		        study = insertStudy(study);
		        cstudy.setStudy(study);
	        }
            boolean repaint = false;
	        ImageInfo imageInfo;
	        for (CDecodedImage existingImage : updatedImages) {
	        	try {
        			// Unlike the new-image loop, the value is not trimmed. A null or non-numeric
        			// value lands in the NumberFormatException handler, and only this image is
        			// skipped.
        			Integer slotNumber = Integer.parseInt(existingImage.getCImage().getStringParam(2029));
	        		// If no non-void slot has this exposure order, targetSlot is null. The
	        		// NullPointerException on the next line ends the whole method with false
	        		// through the outer catch.
	        		CTemplateImage targetSlot = findTemplateImageBySlotNumber(cstudy, slotNumber);
	        		CStudyImage cstudyImage = targetSlot.getCStudyImage(existingImage.getImageID());
		        	// A null entry means the image is no longer in its target slot, so every slot
		        	// is searched for its old entry.
		        	if (cstudyImage == null) {
	    	        	RxLogWriter.LOG.info("Image has been moved.");
	    	        	int existingImageID = existingImage.getImageID();
	    	        	find: for (CTemplateImage imageSlot : cstudy.getCTemplateImages()) {
		    	        			CStudyImage oldCStudyImage = imageSlot.getCStudyImage(existingImageID);
		    	        			if (oldCStudyImage != null) {
		    	        				/* Set the old image entry as 'removed' and create a new entry */
		    		    	        	StudyImage studyImage = oldCStudyImage.getStudyImage();
		    		    				// The unmodified copy is taken before the status changes
		    		    				// because updateStudyImage receives both the old and the
		    		    				// new version.
		    		    				StudyImage oldStudyImage = new StudyImage(studyImage);
		    		    				studyImage.setStatus(3);
		    		    				studyImage.setUpdatedBy(m_CUser.getPersonID());
		    		    				studyImage.setUpdatedDate(0);
		    		    				studyImage.setUpdatedTime(0);
		    		    				studyImage = m_ImagingProxy.updateStudyImage(oldStudyImage, studyImage);

		    		    				// The row returned by the update is reused as the new
		    		    				// active entry in the target slot. The old row stays
		    		    				// marked removed, and a new record is inserted rather than
		    		    				// the old one rewritten.
		    		    				studyImage.setStatus(1);
		    		    				studyImage.setTemplateImageID(targetSlot.getTemplateImageID());
		    		    				studyImage.setUpdatedDate(0);
		    		    				studyImage.setUpdatedTime(0);
		    		    				studyImage = m_ImagingProxy.insertStudyImage(studyImage);
		    		    				oldCStudyImage.setStudyImage(studyImage);
		    		    				// The in-memory entry is moved as well, so the loaded
		    		    				// study matches the database. The labelled break stops
		    		    				// after the first slot that held the image.
		    		    				targetSlot.addCStudyImage(oldCStudyImage);
		    		    				imageSlot.removeCStudyImage(oldCStudyImage);
		    		    				cstudyImage = oldCStudyImage;
		    		    				break find;
		    		    			}
		    	        		}
		        	} else {
		        		RxLogWriter.LOG.info("Image not moved.");
		        	}
		        	if (cstudyImage != null) {
			        	/* Update possibly changed information of the image - this is not changed in the
			        	 * file or database here. */
			        	imageInfo = cstudyImage.getCDecodedImage().getImageInfo();
						imageInfo.setIsMirrored(existingImage.getImageInfo().getIsMirrored());
						imageInfo.setRotationAngle(existingImage.getImageInfo().getRotationAngle());
						imageInfo.setToothMask(existingImage.getImageInfo().getToothMask());
	
		                CDecodedImage cdi = cstudyImage.getCDecodedImage();
		                CImage cimg = cdi.getCImage();
		                CImage existingCImage = existingImage.getCImage();
		                // Attribute 2 is always copied. Attributes 14, 11, 12 and 13 are copied
		                // only when the matching parameter on the stored image is still null, so
		                // existing values are kept.
		                ImageAttrib imageAttrib = existingCImage.getAttrib(2);
		                if (imageAttrib != null) {
		                	cimg.replaceAttribute(imageAttrib);
		                }
		                if (cimg.getImageParam(107) == null) {
		                	imageAttrib = existingCImage.getAttrib(14);
			                if (imageAttrib != null) {
			                	cimg.replaceAttribute(imageAttrib);
			                }
		                }
		                if (cimg.getImageParam(100) == null) {
		                	imageAttrib = existingCImage.getAttrib(11);
			                if (imageAttrib != null) {
			                	cimg.replaceAttribute(imageAttrib);
			                }
		                }
		                if (cimg.getImageParam(101) == null) {
		                	imageAttrib = existingCImage.getAttrib(12);
			                if (imageAttrib != null) {
			                	cimg.replaceAttribute(imageAttrib);
			                }
		                }
		                if (cimg.getImageParam(102) == null) {
		                	imageAttrib = existingCImage.getAttrib(13);
			                if (imageAttrib != null) {
			                	cimg.replaceAttribute(imageAttrib);
			                }
		                }
		                // Regeneration happens only when an attribute actually changed and a
		                // viewer exists. The viewer is repainted once, after all images are
		                // processed.
		                if (cimg.isDirty()) {
			                if (m_ImageFrame!=null) {
			                	cdi.setModifiedFlag();
			                	cdi.regenerateImage();
			                	repaint = true;
			                }
		                }
		        	}
	        	} catch (NumberFormatException ex) {
	        		RxLogWriter.LOG.error("Failed to parse the image slot for image " + existingImage.getImageID() +
        				": " + ex.toString());
	        	}
	        }
	        
	        /* Add all new images to the study */
            for (CTemplateImage cTemplateImage : cstudy.getCTemplateImages()) {
            	for(CDecodedImage decodedImage : newImages) {
                    // Images that are null or lack parameter 2029 are skipped. A non-numeric value
                    // throws NumberFormatException, which reaches the outer catch and returns
                    // false; study images inserted before that stay in the database. Unlike
                    // findTemplateImageBySlotNumber, void slots are not skipped here, so every
                    // slot with a matching exposure order gets its own entry.
                    if(decodedImage != null && decodedImage.getCImage().getStringParam(2029) != null && Integer.parseInt(decodedImage.getCImage().getStringParam(2029).trim()) == cTemplateImage.getExposureOrder()) {
                    	String imageId =decodedImage.getCImage().getStringParam(2030); 
                    	// A null parameter 2030, or one containing "/", means a new image. Any
                    	// other value must have the form "imageId=<n>": for example "imageId=42"
                    	// parses to 42 and nothing is inserted. Anything else returns false.
                    	if (imageId == null || imageId.contains("/")) {
                    		// Add a new image
	                    	StudyImage studyImage = new StudyImage();
	                    	studyImage.setStudyID(study.getStudyID());
	                    	studyImage.setTemplateImageID(cTemplateImage.getTemplateImageID());
	                    	studyImage.setImageID(decodedImage.getImageID());
	                    	studyImage.setUpdatedBy(m_CUser.getPersonID());
			                studyImage = m_ImagingProxy.insertStudyImage(studyImage);
			                decodedImage.setModifiedFlag();
			                decodedImage.regenerateImage();
			                CStudyImage cstudyImage = new CStudyImage(studyImage);
			                cstudyImage.setCDecodedImage(decodedImage);
			                cTemplateImage.addCStudyImage(cstudyImage);
                    	} else {
                    		String[] itemPair;
                    		int studyImageId = -1;
                    		// A value of exactly "imageId" has no second element, so itemPair[1]
                    		// throws ArrayIndexOutOfBoundsException, which the outer catch turns
                    		// into false.
                    		itemPair=imageId.split("=");
                    		if (itemPair[0].equals("imageId")) {
                    			try {
                    				studyImageId = Integer.parseInt(itemPair[1]);
                    			} catch (NumberFormatException ex) {
            	        			RxLogWriter.LOG.error("Failed to parse the image ID from frame metadata. " + ex.toString());
            	        		}
                    		}
                    		if (studyImageId < 0) {
                    			// Returning here also skips the repaint below, even if updated
                    			// images were already regenerated.
                    			return false;
                    		}
                    	}
                    } 
            	}
            }
            if (repaint) {
		        if (m_ImageFrame!=null) {
		        	m_ImageFrame.resetDisplayImages();
		        	m_ImageFrame.repaintFrame();
		        }
	        }
    	} catch (Throwable ex) {
    		RxLogWriter.LOG.catching(ex);
			RxLogWriter.LOG.error("Database error\n: " + ex.toString());
    		return false;
    	}
    	return true;
    }

    /* Acquire images from Pm ProScanner 2.0.
     * allowWithoutStudy indicates that the images can be kept without becoming assigned to any study
     * ****/
    public void onProScanner2Acquire(boolean bCalledByPmBridge, boolean useStudy, boolean allowWithoutStudy) {
    	if (useStudy) {
    		// Study mode stops here when unsupported and does not fall back to plain capture.
    		if (!isProScanner2StudySupported()) {
    			RxLogWriter.LOG.info("ProScanner 2.0 study mode is not supported with this PMII version.");
    			return;
    		}
    		CImagingPlan cimagingPlan = getPlanForImageType(3, 1);
    		Frame frame = m_MainFrame;
    		CStudy cstudy = null;
    		// A study tied to the imaging plan is used directly, and the selection dialog is
    		// skipped.
    		if (cimagingPlan != null) {
    			cstudy = getStudyForImagingPlan(cimagingPlan);
    		}
    		if (cstudy == null) {
    			// Let the user select a study or a template
    			boolean siteSelectionEnabled = false;
    			StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE,
    					false, allowWithoutStudy);
    			boolean getStudies = true;
    			boolean getTemplates = true;
    			if (!studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, getStudies, getTemplates)) {
    				RxLogWriter.LOG.info("Unable to open the study selection dialog.");
    				return;
    			}
    			studySelectionDlg.setVisible(true);
    			// Any return value other than 0 means the dialog was cancelled.
    			if (studySelectionDlg.getReturnValue() != 0) {
    				return;
    			}
    			cstudy = studySelectionDlg.getSelectedStudy();
    		}
    		// With allowWithoutStudy the dialog can return no study. Nothing is captured in that
    		// case.
    		if (cstudy == null) {
    			return;
    		}
    		onCaptureProscanner2Study(cstudy, cimagingPlan);
    		// The study is added before sortData so it takes its sorted place. The overview and
    		// viewer are reset before the study layout is applied.
    		m_ImgContext.addCStudy(cstudy);
    		m_ImgContext.sortData();
    		setOverviewImages(false);
    		m_ImageFrame.closeAll();
    		notifyImageLoadListeners();
    		setStudyLayout(cstudy);
		} else {
	    	onCaptureProscanner2();
		}
    }

    Timer oneShotTimer = null;
    Dialog<Boolean> m_ProScannerFxDialog;
    Process m_TWAINProcess;
	JDialog m_ScannerDialog;
	boolean m_DIDAPICapturing;
	boolean m_TWAINScanning;
    boolean m_bTwainProcess;
    boolean m_bCalledByPmBridge;
    Thread m_scannerThread;
    private Frame m_Owner;
    private Device m_ClientWS;

}
