package torrotor.module;

import com.pixelmed.dicom.AttributeList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.ui.DDXExportViewController;
import belsatec.uikit.RxPanel;
import renvitec.tools.ImgExporter;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ControllableShape3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.ExportSurfaceScanDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

    public IImagingProxy m_ImagingProxy;
    public IBaseProxy m_BaseProxy;
    private IDDXServices m_DDXServices = null;
    public IRxApplication m_App;
    public Device m_ClientWorkstation;

    public SurfaceScanUI m_SurfaceScanUI;
    public CPatient m_CPatient;
    protected CUser m_CUser;

    /*
     * User Interface elements
     */
    protected AbstractButton m_ButtonExport;
    public ProgressMonitor m_ProgressMonitor;

	private SurfaceController m_SurfaceController;
    private DDXExportViewController m_DDXViewController;
    Thread export_progressthread;

    /**
     * Filled by the export thread in defaults mode and left unchanged by the other export paths.
     */
    LinkedList<String> alternativeImagePathList;

    
	/**
	 * Returns false when nothing usable is selected or the dialog is cancelled. True only means
	 * the export was handed to a thread; its outcome is reported through dialogs and the log.
	 */
	public boolean exportSurfaceImage(boolean bDDXCloud, boolean use_defaults, String path_in, String name_in, boolean multiframe_in, boolean include_pro, boolean pro_format, boolean include_fitted, boolean skip_volume, int binning_in) {
		if(bDDXCloud) {
			int imageID = m_SurfaceScanUI.getCImageIDForSelected();
			// A negative ID means the panel has no selection yet, so the selection is first synced
			// from the viewer.
			if(imageID < 0) {
				// Try to set/update selection of shape from Viewer for DDX
				m_SurfaceScanUI.setSelected();
			}
			
			ControllableShape3D shapes = m_SurfaceScanUI.getSelectedOrOnlyShape();
			if(shapes == null) {
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		
		final ExportSurfaceScanDlg exportSurfaceScanDlg = new ExportSurfaceScanDlg(this, m_ButtonExport, bDDXCloud);
		
		if (m_SurfaceScanUI != null) {
			if(use_defaults == false) {
				if(m_SurfaceScanUI.isShapeSelected() == false) {
					// Nothing is selected at Surface Scan UI
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
				// DDX cloud export skips the exportability check; only local export requires an
				// exportable shape.
				if(m_SurfaceScanUI.isShapeExportable() == false && bDDXCloud == false) {
					// The selected Shape is not of suitable class for Export
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_IMAGE_CANT_BE_EXPORTED, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
			}
		}
		
		try {
			// The export dialog is constructed differently for different type of images.
			SurfaceModel.SurfaceType sType = m_SurfaceScanUI.getSurfaceType();
			if(sType == SurfaceModel.SurfaceType.PROFACE && m_SurfaceScanUI.getSurfaceModel().isGridBasedProface()) {
				// Grid based Pro face selected
				exportSurfaceScanDlg.enableProType(true);
			} else {
				exportSurfaceScanDlg.enableProType(false);
			}
		} catch (Exception e1) {
			RxLogWriter.LOG.catching(e1);
		}
		
		// Defaults apply only when both path and name are given; otherwise the dialog's result is
		// read right after setVisible, which relies on that call blocking.
		if(use_defaults == true && path_in != null && name_in != null) {
			exportSurfaceScanDlg.setFolder(path_in);
			exportSurfaceScanDlg.setFilename(name_in);
			// Defaults always use .stl format
			exportSurfaceScanDlg.setExportType(2);
			exportSurfaceScanDlg.setExportWithActiveOffset(true);
			exportSurfaceScanDlg.setExportWithViewer(false);
		} else {
			exportSurfaceScanDlg.setVisible(true);
			if (exportSurfaceScanDlg.getReturnValue() != JOptionPane.OK_OPTION) {
				return false;
			}
		}

		// Dialog values are copied into finals because the export thread below captures them after
		// this method has returned.
		final int exportType = exportSurfaceScanDlg.getExportType();
		final boolean useActiveOverlayOffset = exportSurfaceScanDlg.getExportWithActiveOffset();
		final boolean exportWithViewer = exportSurfaceScanDlg.getExportWithViewer();
		final boolean viewerAutoStart = exportSurfaceScanDlg.getViewerAutoStart();
		final String viewerLanguage = exportSurfaceScanDlg.getViewerLanguageAbbreviation();
		final int viewerPlatform = exportSurfaceScanDlg.getViewerPlatform();
		final boolean useCloud = bDDXCloud;
		final boolean includeModifications = exportSurfaceScanDlg.getIncludeModifications();

		String filename_tmp = null;
		String folder_tmp = null;
		ImageInfo iInfo = null; 
		CImage cimage = null;
		
		if(bDDXCloud == true) {
			int imageID = m_SurfaceScanUI.getCImageIDForSelected();
			ImageInfo ii = new ImageInfo();
			ii.setImageID(imageID);
			try {
				boolean getPixels = false;
				boolean getThumbnail = false;
				cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
				iInfo = cimage.getImageInfo();
			} catch (Exception e) {
				RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to get CImage for surface scan. Surface not selected?", e);
			}
			
			folder_tmp = m_DDXServices.getExportFolderName();
			
			// Get name from attributes
			String fileName = "";
			// Uses the first attribute of type 3 as the name. If none is found, the value is
			// empty, or the image could not be fetched, it falls back to "image" plus the current
			// date-time.
			if(cimage != null) {
				LinkedList<ImageAttrib> attribs = cimage.getAttributes();
				int nAttribLen = attribs.size();
				for(int j=0; j<nAttribLen; j++) {
					ImageAttrib imgAtt = attribs.get(j);
					int attribID = imgAtt.getAttribType();
					if (attribID == 3) {
						fileName = imgAtt.getStringValue();
						break;
					}
				}
				if(fileName.isEmpty()) {
					fileName = "image" + RxTimeTools.getDateTime();
				}
			} else {
				fileName = "image" + RxTimeTools.getDateTime();
			}
			filename_tmp = fileName;
		} else {
			folder_tmp = exportSurfaceScanDlg.getFolder();
			filename_tmp = exportSurfaceScanDlg.getFilename();
		}
		
		final String folder = folder_tmp;
		final String filename = filename_tmp;
		
		if(m_SurfaceScanUI != null) {
			// The range is 0 to 100 with no popup delay, so setting progress to 1 shows the
			// monitor at once.
			m_ProgressMonitor = new ProgressMonitor(this, 
					ResImg.L_EXPORT, 
					ResImg3D.MSG_WRITING_DATA, 
					0, 100);
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);

			final ImageInfo iInfoForDDX = iInfo;
			final CImage cimageForDDX = cimage;
			export_progressthread = new Thread("ExportSurfaceScanThread " + RxTimeTools.getDateTimeString()) {
				public void run() {
					
					AttributeList[] lists = null;
					// Types 100 and 101 wrap the current scan as STL or PLY bytes in DICOM
					// attribute lists. For any other type, or when there is no current scan, lists
					// stays null.
					if(exportType == 100 ||
					exportType == 101) {

						CImage currentImage = m_SurfaceController.getCurrentScan();
						
						byte[] modelData = null;
						String mimeType = null;
						if(currentImage != null && exportType == 100) {
							mimeType = "model/stl";
							modelData = PMEncapsulatedSTLIOD.createSTLBytes(currentImage);
						} else if(currentImage != null && exportType == 101) {
							mimeType = "model/ply";
							modelData = PMEncapsulatedSTLIOD.createPLYBytes(currentImage);
						}
						
						if(modelData != null) {
							// Update the UIDs of the scan before building the DICOM attribute lists
							PMEncapsulatedSTLIOD.updateNecessaryUIDs(m_ImagingProxy, currentImage);
							
							lists = PMEncapsulatedSTLIOD.getAttributeLists(
									m_CPatient,
									null, 
									null, 
									null, 
									currentImage, 
									false, 
									null,
									mimeType,
									modelData);
						}
					}

					try {
						if(exportWithViewer == true) {
							// Export images into the viewer image folder
							String imagePath = folder + FileTools.getFileSeparator() + 
									ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator() + 
									filename + FileTools.getFileSeparator();
							m_SurfaceScanUI.exportSurfaceScan(imagePath, filename, 
									exportType, useActiveOverlayOffset, useCloud, includeModifications, lists);
							
							ExportTools.exportWithViewer(Img3DModule.this, folder, m_App, m_ProgressMonitor, 2, 100, viewerPlatform, viewerAutoStart, viewerLanguage);
						} else if(use_defaults == true) {
							alternativeImagePathList = m_SurfaceScanUI.exportAllVisibleSurfaceScans(folder, filename, 
									exportType, useActiveOverlayOffset, useCloud);
							if(alternativeImagePathList != null && alternativeImagePathList.isEmpty() == false) {
								// With defaults, the list receives a leading "DDXExport_Dummy"
								// marker; the check keeps it from being added twice when the first
								// entry is already the marker.
								if(alternativeImagePathList.get(0).equals("DDXExport_Dummy") == false) {
									alternativeImagePathList.addFirst("DDXExport_Dummy");
								}
							}
						} else {
							m_SurfaceScanUI.exportSurfaceScan(folder, filename, 
									exportType, useActiveOverlayOffset, useCloud, includeModifications, lists);
						}
						
						if(useCloud == true) {
							// The cloud file name is folder, separator, name and an upper-case
							// suffix, e.g. "out" + "/" + "scan" + ".STL" gives "out/scan.STL". Any
							// type other than 0, 1 or 2 leaves the name ending in a bare dot, and
							// imType stays -1.
							String fileName = folder + FileTools.getFileSeparator() + filename + ".";
							int imType = -1;
							if(exportType == 2) {
								fileName += "STL";
								imType = 8;
							} else if(exportType == 1) {
								fileName += "OBJ";
							} else if(exportType == 0) {
								fileName += "PRO";
							}

							m_DDXServices.setExportFileName(fileName);
							
							// Build image info and attributes for DDX
							int numImages = 1; // 1 SurfaceScan object
							ImageInfo[] imageInfos = new ImageInfo[numImages];
							LinkedList<ImageAttrib>[] imageAttribs = new LinkedList[numImages];
							ImageAttrib att;
							// Without a fetched image, DDX gets a placeholder: an info carrying
							// only imType and a single string attribute.
							if(cimageForDDX != null) {
								imageInfos[0] = iInfoForDDX;
								LinkedList<ImageAttrib> attribs = cimageForDDX.getAttributes();
								imageAttribs[0] = attribs;
							} else {
								ImageInfo ii = new ImageInfo(); 
								ii.setImageType(imType);
								imageInfos[0] = ii;
								
								att = new ImageAttrib();
								att.setStringValue("surface not selected");
								LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
								attribs.add(att);
								imageAttribs[0] = attribs;
							}
							
							// Wait few moments - otherwise this may happen before ViewController is active
							if(m_DDXViewController == null) {
								try {
									Thread.sleep(1000);
								} catch (Exception e1) {
									
								}
							}

							if(m_DDXViewController != null) {
								createDDXInfo(iInfoForDDX, imageAttribs);
							} else {
								RxLogWriter.LOG.info("Img3DModule:onExportImage() - Sender dialog does not exists yet. Cannot update file data");
							}
						} else {
							// Write a .txt info file next to the exported scan

							String imagePath = folder;
							if(exportWithViewer == true) {
								// Export images into the viewer image folder
								imagePath = imagePath + FileTools.getFileSeparator() + 
										ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator() + 
										filename + FileTools.getFileSeparator();
							}
							
							int imageID = m_SurfaceScanUI.getCImageIDForSelected();
							ImageInfo ii = new ImageInfo();
							ii.setImageID(imageID);
							CImage cimage = null;
							try {
								boolean getPixels = false;	// Get descriptive values only, no pixels
								boolean getThumbnail = false;
								cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
							} catch (Exception e) {
								RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to get CImage for surface scan", e);
							}
							
							String infoPath = imagePath + FileTools.getFileSeparator() + 
									filename + ".txt";
							// Strips the suffix only when a dot follows the first character:
							// "scan.stl" gives "scan.txt", while ".scan" gives ".scan.txt".
							if(filename.lastIndexOf(".") > 0) {
								infoPath = imagePath + FileTools.getFileSeparator() + 
										filename.substring(0, filename.lastIndexOf(".")) + ".txt";
							}
							
							ImageInfo infoToWrite = cimage.getImageInfo();
							
							// Types 100 and 101 match no case here, so the info file keeps the
							// format already stored in the image info.
							switch(exportType) {
							case 1:
								infoToWrite.setImageFormat("obj");
								break;
							case 0:
								infoToWrite.setImageFormat("pro");
								break;
							case 2:
								infoToWrite.setImageFormat("stl");
								break;
							case 3:
								infoToWrite.setImageFormat("ply");
								break;
							}

							try {
								ExportTools.writeImageInfoFile(cimage, m_CPatient, m_CUser.getCPerson(), infoPath, infoToWrite, false);
							} catch (Exception e) {
								RxLogWriter.LOG.catching(e);
								RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to write image info file for surface scan - " + infoPath, e);
							}
						}
					} catch (Throwable e) {
						RxLogWriter.LOG.catching(e);
						String decoratedErrorMsg = e.getMessage();
						// A null message, or the literal text "null", is shown as "N/A".
						if(decoratedErrorMsg == null || decoratedErrorMsg.equalsIgnoreCase("null")) {
							decoratedErrorMsg = "N/A";
						}
						String msg = ResImg3D.MSG_ERROR_DURING_EXPORT + " " + decoratedErrorMsg;
						RxLogWriter.LOG.info(msg, Boolean.valueOf(true));
						JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
					} finally {
						// Runs on every outcome. The monitor is closed and the dialog settings are
						// saved for this workstation; a failure while saving is only logged.
						m_ProgressMonitor.close();


						try {
							exportSurfaceScanDlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
						} catch (Throwable e) {
							RxLogWriter.LOG.catching(e);
							String msg = e.getMessage();
							RxLogWriter.LOG.info(msg, Boolean.valueOf(true));
						}
					}
				}
			};
			
			export_progressthread.start();	
		}
		return true;
	}
	
	@Override
	public void writeImageInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, String infoFileWithoutSuffix, boolean anonymizeNameOnly, String caseDescription, CUser user) {
		CPerson operator = user == null ? null : user.getCPerson();
		// Always appends ".txt" to the given base name. A null user gives a null operator.
		String infofilePath = infoFileWithoutSuffix + ".txt";
		RxLogWriter.LOG.info("Cloud: Writing info file " + infofilePath);
		ImgExporter.writeInfoFile(cdimage, format, cpatient, operator, infofilePath, false, anonymizeNameOnly, caseDescription);
	}
	
	/**
	 * Writes the .txt info file next to the given image path.
	 */
	private void writeImageInfoFile(String imgPath, CDecodedImage cdi, boolean anonymize, boolean anonymizeNameOnly, boolean enhancedCT, LinkedList<String> alternativeImagePathList, String description) {
		// The same suffix rule as the export thread: "img.dcm" becomes "img.txt" and a path
		// without a dot gets ".txt" appended. The format is always written as "dcm".
		String infoPath = imgPath + ".txt";
		
		int suffixIndex = imgPath.lastIndexOf(".");
		if(suffixIndex > 0) {
			infoPath = imgPath.substring(0, suffixIndex) + ".txt";
		}
		
		CPerson provider = m_CUser.getCPerson(); 
		ImgExporter.writeInfoFile(cdi, "dcm", m_CPatient, provider, infoPath, anonymize, anonymizeNameOnly, enhancedCT, alternativeImagePathList, description); 
	}
}
