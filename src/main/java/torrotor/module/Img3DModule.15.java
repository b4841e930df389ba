package torrotor.module;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.tools.IPermissionService;
import belsatec.tools.SettingsDelegator;
import belsatec.ui.DDXExportViewController;
import belsatec.uikit.RxPanel;

import renvitec.module.XRayModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.ui.ExportSTLDlg;
import torrotor.ui.GuideOrder;
import torrotor.ui.GuideOrder360Imaging;
import torrotor.ui.PlanElementSTLExporter;
import torrotor.ui.STLImportDialog;
import torrotor.ui.VoxelCubeUI;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.SyncObject;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import valritec.tools.SynchronizationMarshallingTools;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {
	/**
	 * 
	 * Visual components
	 * 
	 */
	public VoxelCubeUI							m_VoxelCubeUI;

	/**
	 * 
	 * Proxies
	 * 
	 */
	public IImagingProxy						m_ImagingProxy;
	public IBaseProxy							m_BaseProxy;
	private IDDXServices                        m_DDXServices = null;

	/**
	 * 
	 * Configuration data
	 * 
	 */
	public IRxApplication						m_App;
	public Device								m_ClientWorkstation;
	private SettingsDelegator					m_SettingsDelegator;
	public CWorklistEntry				m_WorklistEntry;
	private IImagingServices m_ImagingServices;
	private IPermissionService m_PermissionService;

	/**
	 * 
	 * Layout manager
	 * 
	 */
	private MyCardLayout				m_MainCardLayout;

	/**
	 * 
	 * Objects used by several background threads
	 * 
	 */
	public ImageController				m_ImageController;
	protected RendererPanelRT			m_RendererPanel;										// Renderer UI element

	public CPatient						m_CPatient; 											// Selected patient
	protected CUser						m_CUser; 										// Current user
	
	private Module3dFeatureQueryHelper m_featureQueryHelper;
	ActionController					m_ActionController;

	private SurfaceController m_SurfaceController;
	private DDXExportViewController m_DDXViewController;
	
	Thread export_progressthread;
	LinkedList<String> alternativeImagePathList;
	public void process2DImage( LinkedList<CDecodedImage> cdimages, boolean colorImage, ProgressMonitor pm, boolean setSelected, boolean profaceImage, boolean closePrevious, boolean savingSlices)
	{
		// Counting starts at 1, so the note reads "1/n" for the first image and "n/n" for the
		// last.
		int count =1; 
		for(CDecodedImage cdimage : cdimages) {
			if(pm != null) {
				pm.setProgress(count);
				pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE+" "+count+"/"+cdimages.size());
			}

			byte[] arrImage = null;
			{
				try {

					ImageInfo imageInfo = cdimage.getImageInfo();
					imageInfo.setImageFormat("png");
					imageInfo.setPatientID(m_CPatient.getPersonID());
					imageInfo.setUpdatedBy(m_CUser.getPersonID());
					imageInfo.setUpdatedDate(0);
					imageInfo.setUpdatedTime(0);
					imageInfo.setImageID(0);
					BufferedImage origImage = cdimage.getOrigImage();
					arrImage = ImageTools.getImageAsByteArr(origImage, "png");
					int bitDepth = ImageTools.getBitDepth(origImage);

					imageInfo.setBitDepth(bitDepth); //might be 0
					imageInfo.setImageSize(arrImage.length);

				} catch (Throwable e) {
					String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_MAKE_JPEG +"\n" + e;
					RxLogWriter.LOG.info(msg ,true);
					JOptionPane.showMessageDialog(this,  msg , ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
					// Any encoding failure ends the whole batch. Images already inserted stay
					// stored, the monitor stays open and nothing is shown in the imaging module.
					return;
				}
			}

			// Set the CImage attributes of the 2D image
			try {
				CImage cimage = cdimage.getCImage();

				// A new image instance UID is always created before saving
				cimage.replaceAttribute(3, DicomTools.generateImageInstanceUID(cimage));

				// When saving slices, the thumbnail and JPEG attributes are kept.
				if(!savingSlices) {
					// Clear the stored thumbnail and JPEG data
					cimage.replaceAttribute(194, null);
					cimage.replaceAttribute(16, null);
				}
				

				String studyInstanceUID = cimage.getStringAttrib(4);


				// Patch a missing study instance UID for the volume and the 2D image
				if(!profaceImage && (studyInstanceUID == null || studyInstanceUID.length() == 0) && m_ImageController.imageAvailable()) {
					studyInstanceUID = m_ImageController.getCImage().getStringAttrib(4);

					if(studyInstanceUID == null || studyInstanceUID.length() == 0) {
						studyInstanceUID = DicomTools.generateUID(0);
						m_ImageController.getCImage().replaceAttribute(4,  studyInstanceUID);
						RxLogWriter.LOG.debug("Img3DModule:process2DImage:adding StudyInstanceUID to volume:"+studyInstanceUID);
					}
					cimage.replaceAttribute(4, studyInstanceUID);
				}
				else {
					RxLogWriter.LOG.debug("Img3DModule:process2DImage:using volume original StudyInstanceUID:"+studyInstanceUID);
				}


				//Set the width and height
				cimage.replaceAttribute(600, cdimage.getOrigImage().getWidth());
				cimage.replaceAttribute(601, cdimage.getOrigImage().getHeight());

				cimage.replaceAttribute(102 , 3);
				cimage.replaceAttribute(103, 0 );

				cimage.replaceAttribute(103, 0.0 );

				if(m_WorklistEntry != null) {
					PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
				}
				// Otherwise copy the worklist info from the volume or from the current surface scan
				else if (!profaceImage) {
					if(m_ImageController.getCImage() != null) {
						PMDcmTools.copyWorklistInfo(m_ImageController.getCImage(), cimage);
					}
				}
				else if(m_SurfaceController.getCurrentScan() != null)
					PMDcmTools.copyWorklistInfo(m_SurfaceController.getCurrentScan(), cimage);


				PMDcmTools.addWorkstationInfo(cimage);

				if(!colorImage) {
					
					//Save the current levels and add an op to store the current view values, unless the image already has one

					if(cimage.getAttrib(181) != null)
						RxLogWriter.LOG.debug("Img3DModule:process2DImage:already has levels attrs");
					
					boolean haslevelsop = false;
					if(cimage.getImageOps() != null) {
						for(CImageOp op: cimage.getImageOps()) {
							if(op.getOperationCode() == 2)
								haslevelsop = true;
						}
					}
					if(haslevelsop )
						RxLogWriter.LOG.debug("Img3DModule:process2DImage:already has levels op");


					// The stored window centre is the voxel cube level shifted down by 1000 and
					// never below -1000. For example, level 1400 gives centre 400, and level 500
					// gives -500. The width is kept at 1 or more.
					cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
					cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

					if(cdimage.m_WindowCenter < Integer.parseInt("-1000")) cdimage.m_WindowCenter = Integer.parseInt("-1000");
					if(cdimage.m_WindowWidth < 1) cdimage.m_WindowWidth = 1;

					cimage.replaceAttribute(181 ,cdimage.m_WindowCenter);
					cimage.replaceAttribute(180,cdimage.m_WindowWidth);
					
					// The op is added only when none with code 2 exists, but the window attributes
					// 180/181 are overwritten either way.
					if(!haslevelsop) {
						CImageOp cimageOp = new CImageOp(2);
						cimageOp.setGamma(m_ImageController.getGammaValue());
	
						int level = m_ImageController.getLevelValue();
						int window = m_ImageController.getWindowValue();
						// The levels op spans level ± window/2, clamped to 1..4095. For example,
						// level 2000 with window 1000 gives 1500..2500, while level 200 with
						// window 1000 gives -300, which is raised to 1.
						int minval = level-window/2;
						int maxval = level+window/2;
						if(minval<1) minval = 1;
						if(maxval>4095) maxval = 4095;
						cimageOp.setMinVal(minval);
						cimageOp.setMaxVal(maxval);
	
						cimage.addImageOp(cimageOp);
					}
					
				}


				// Store the 2D image to the image database
				boolean returnData = false;
				if(pm != null && !savingSlices) pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE+" "+count+"/"+cdimages.size());
				// Reset the database keys of the marshalled objects
				ArrayList<SyncObject> dbClasses = SynchronizationMarshallingTools.marshallObject(cimage);
				// Keys and change ids are zeroed on every marshalled object before insertImage, so
				// none of the source image's ids reach the insert.
				for (SyncObject so : dbClasses) {
					so.setPrimaryKey(0);
					so.setHistoryID(0);
					so.setLocalChangeID(0);
					so.setMasterChangeID(0);
					so.setOriginalLocalID(0);
				}
				CImage imageRS2 = ImageTools.insertImage(m_ImagingProxy, m_CPatient, null, cimage, arrImage,
						m_ClientWorkstation.getDeviceID(), returnData,
						false);
				


				// Make sure we have the same attribute data in the CDecodedImage than it is stored in the database

				cdimage.getCImage().updateContents(imageRS2);

			}     
			catch (Throwable t) {
				RxLogWriter.LOG.catching(t);
				String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_SAVE_IMAGE +"\n" + t;
				RxLogWriter.LOG.info(msg , true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
				// Same as above: a failed insert aborts the remaining images and skips the display
				// step below.
				return;
			}

			// Levels are applied to the displayed image only when an imaging module is attached.
			if(m_ImagingServices != null) {
				if(pm != null && !savingSlices) pm.setNote(ResImg3D.L_SAVE2D_APPLY_LEVELS+" "+count+"/"+cdimages.size());
				cdimage.regenerateImage();
			}
			
			count++;
		}
		

		if(pm != null) pm.close(); 

		// Show the saved images in the imaging module

		if(savingSlices && m_ImagingServices != null) {

			((XRayModule)m_ImagingServices).setSelectedWithCDImageStack(cdimages);
		}
		else if(m_ImagingServices != null) {
			if(!savingSlices) {
				if(setSelected)
					m_ImagingServices.setSelectedWithCDImages(cdimages);
				else
					((XRayModule)m_ImagingServices).insertCDImages(cdimages, closePrevious);
			}
		}
		
	}


	@Override
	public void exportSTL() {
		// Does nothing while no volume is loaded.
		if(!m_ImageController.imageAvailable()) return;

		int oldmode=0;
		int oldthres=0;
		double oldtransp=0;
		if(m_RendererPanel != null) 	{
			oldmode = 	m_RendererPanel.getMode();
			oldthres = m_RendererPanel.getThreshold();
			oldtransp = m_RendererPanel.getTransparency();

			// Modes below 3 are switched to the solid preset (mode 5, threshold 1100) for export.
			// The previous mode, threshold and transparency are handed to the dialog, and they
			// stay 0 when there is no renderer panel.
			if(oldmode < 3) { //Set to 3DSOLID mode with some defaults

				RendPreset rp = new RendPreset();
				rp.setMode(5);
				rp.setTransparency(0);
				rp.setThreshold(1100);
				rp.setBrightness(2500);
				rp.setSmoothing(true);
				RendOptions.setPreset(m_VoxelCubeUI, m_ImageController, m_RendererPanel, rp);

			}
		}
		ExportSTLDlg exp = new ExportSTLDlg(m_App.getMainFrame(), m_ImageController.getCImage(), m_RendererPanel, oldmode, oldthres, oldtransp);
		exp.setVisible(true);
	}

	@Override
	public void exportImplantsToMaterialise() {
		exportImplantsToMaterialise(0);
	}

	/**
	 * Recipient 0 is the default order, 1 proceeds without implants and 2 uses the 360 dialog.
	 * Nothing happens without export permission, and errors are only logged.
	 */
	public void exportImplantsToMaterialise(int recipient) {
		if (!m_PermissionService.authorizedForExport())
		{ return;	}
		RxLogWriter.LOG.debug("Img3DModule:exportImplantsToMaterialise:"+recipient);

		if(m_featureQueryHelper.isImplantEnabled()) {

			try {
				LinkedList<CImplant> imps = m_ImageController.getCImage().getImplants();
				// An empty implant list stops every recipient except 1, including recipient 2.
				if((imps == null || imps.isEmpty()) && recipient != 1) {
					JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS, JOptionPane.INFORMATION_MESSAGE);
					return;
				}  
				// Count the implants that are not imported surfaces
				int impc = 0;
				// Implants from imported surfaces do not count toward the guide order.
				if(imps != null) {
				  for(CImplant i : imps) {
					if(!STLImportDialog.SURFACE_MANUFACTURER.equals( i.getImplant().getManufacturer()))
						impc++;
				  }	
				}
				GuideOrder pm;

				// Recipient 2 opens its own dialog without checking the implant count.
				if(recipient == 2)
				{
					GuideOrder360Imaging orderDialog = new GuideOrder360Imaging(this.getAppFrame(), this, m_ImageController, m_ActionController);
					orderDialog.setVisible(true);
					return;
				}
				else if(impc > 0 || recipient == 1)
				  pm = new GuideOrder(this, m_ImageController, m_ActionController, recipient);
				else { 	
					JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS, JOptionPane.INFORMATION_MESSAGE);
					return;
				 }
				 pm.setVisible(true);
			}
			catch(Exception ex) {
				RxLogWriter.LOG.error(ex);
			}


		}
		else JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.L_IMPLANT_NOT_INITIALIZED, JOptionPane.INFORMATION_MESSAGE);
	}


	protected LinkedList<String> onExportImage(boolean bDDXCloud,boolean useDefaults) {
		// Exports with no explicit path, name or extras, and with binning 1.
		return onExportImage(bDDXCloud,useDefaults, null, null, false, false, false, false, false, 1);
	}

	protected void onExportImageSTL() {
		if (!m_PermissionService.authorizedForExport())
		{ return;	}
		PlanElementSTLExporter.Dialog 	exporterDlg;

		exporterDlg = new PlanElementSTLExporter.Dialog(
				this, m_ImageController, m_RendererPanel, m_BaseProxy, m_ClientWorkstation.getDeviceID());
		exporterDlg.setVisible(true);
	}

	
	/**
	 * Returns at once. On the volume tab the export runs on a background thread, so the list does
	 * not mean the export has finished. For the DDX cloud it holds only a placeholder entry.
	 */
	public LinkedList<String> onExportImage(final boolean bDDXCloud, final boolean use_defaults, final String path_in, final String name_in, final boolean multiframe_in,
		final boolean include_pro, final boolean pro_format, final boolean include_fitted, final boolean skip_volume, final int binning_in) {
			
		alternativeImagePathList = new LinkedList<String>();	
		
		if (!m_PermissionService.authorizedForExport())
		{ return alternativeImagePathList;	}
		getCurrentUI().setDefaultEditState(); //stop the manual mode

		final boolean surface_tab;
		// Card "S" is the surface tab, which is exported through exportSurfaceImage instead of the
		// volume path.
		if(m_MainCardLayout.getCurrentCard().equals("S")) surface_tab = true;
		else surface_tab = false;

		if(surface_tab) {
			boolean bRet = exportSurfaceImage(bDDXCloud, use_defaults, path_in, name_in, multiframe_in,
					include_pro, pro_format, include_fitted, skip_volume , binning_in);
			if(bDDXCloud) {
				if(bRet==false) 
					return alternativeImagePathList;
				else {
					String dummy = "DDXExport_Dummy";
					alternativeImagePathList.add(dummy);
				}
			}
		}
		else {
			
			final boolean useCloud                  = bDDXCloud;
			String cloudFileName                    = "";
			String cloudFolder                      = "";

			if (useCloud) {
				CImage cimage = null;
				try {
					cimage = m_ImageController.getCImage();
				}
				catch (Exception e) {
					RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to get CImage of 3D volume", e);
				}
				// get export path and filename
				cloudFolder = m_DDXServices.getExportFolderName();
				LinkedList<ImageAttrib> attribs = cimage.getAttributes();
				cloudFileName = "3Dvolume";
				int nAttribLen = attribs.size();
				for(int j = 0; j < nAttribLen; j++) {
					ImageAttrib imgAtt = attribs.get(j);
					// The cloud file name comes from the first type 3 attribute, the same code
					// process2DImage fills with the image instance UID. If there is no such
					// attribute, the name stays "3Dvolume".
					if ( imgAtt.getAttribType() == 3) {
						cloudFileName = imgAtt.getStringValue();
						break;
					}
				}
			}
			final String cloud_path_in      = cloudFolder;
			// Cloud names get a "3D_" prefix, for example "3D_3Dvolume".
			final String cloud_name_in      = (bDDXCloud ? "3D_"+cloudFileName : cloudFileName);

			// Each export replaces the reference to the previous thread without waiting for it.
			export_progressthread = new Thread("Export3DThread "+RxTimeTools.getDateTimeString())
			{
				@Override
				public void run() {
					if(useCloud) {
						// define export parameters
						boolean use_defaults1 = bDDXCloud;
						boolean include_pro1 = true;
						boolean pro_format1 = false;
						boolean include_fitted1 = true;
						boolean skip_volume1 = false;
						boolean multiframe = true;
						// Binning from settings is clamped to 1..3, so 0 becomes 1 and 5 becomes
						// 3.
						int binning = m_SettingsDelegator.getIntVal(10);
						if (binning < 1) {
							binning = 1;
						}
						else if (binning > 3 ) {
							binning = 3;
						}
						
						// This builds a file name such as folder + separator + "3D_name.dcm",
						// which is registered before the export writes it.
						String filePathName = cloud_path_in + FileTools.getFileSeparator() + cloud_name_in + ".dcm";
						m_DDXServices.setExportFileName(filePathName);

						LinkedList<String> imgList = export3DCase(use_defaults1, cloud_path_in, cloud_name_in, multiframe, include_pro1, pro_format1, include_fitted1, skip_volume1, binning, true, false, false, 0, "en", false, false);

						// collect the image info and attributes of the exported volume
						ImageInfo[] imageInfos = null;
						LinkedList<ImageAttrib>[] imageAttribs = null;
						ImageInfo imgInfo = null;

						// Export info is collected only when export3DCase returned at least one
						// path, and it always describes the single loaded volume.
						if(imgList != null && imgList.size() >= 1) {

							CImage cimage = m_ImageController.getCImage();

							imgInfo = cimage.getImageInfo();

							int numImages = 1;
							imageInfos = new ImageInfo[numImages];
							imageInfos[0] = imgInfo;
							imageAttribs = new LinkedList[numImages];

							LinkedList<ImageAttrib> attribs = cimage.getAttributes();
							imageAttribs[0] = attribs;
						}

						// DDX info is created only when a view controller exists and something was
						// exported.
						if(m_DDXViewController != null && (imageInfos != null || imageAttribs != null)) {
							createDDXInfo(imgInfo, imageAttribs);
						}

					}
					else
						export3DCase(use_defaults, path_in, name_in, multiframe_in, include_pro, pro_format, include_fitted, skip_volume, binning_in, false, false, false, 0, "en", false, false);
				}
			};
			export_progressthread.start();				
		}

		if (bDDXCloud) {
			String dummy = "DDXExport_Dummy";
			alternativeImagePathList.add(dummy);
		}
		return alternativeImagePathList;
	}
	
	/**
	 * Always returns an empty list, since the 4D export runs later on its own thread with
	 * defaults, multiframe and fitted items enabled.
	 */
	public LinkedList<String> onExport4D(String path_in, String name_in, boolean includeViewer, int platformTypeForViewer, String viewerLanguage, boolean skipViewerLauncher, boolean includePOICoordinates)
	{
		alternativeImagePathList = new LinkedList<String>();		
		
		if (!m_PermissionService.authorizedForExport())
		{ return alternativeImagePathList;	}
		getCurrentUI().setDefaultEditState(); //stop the manual mode

		
		
		export_progressthread = new Thread("Export3DThread "+RxTimeTools.getDateTimeString())
		{
			@Override
			public void run() {
					export3DCase(true,path_in, name_in, true, false, false, true, false, 1, false, true, includeViewer, platformTypeForViewer, viewerLanguage, skipViewerLauncher, includePOICoordinates);
			}
		};
		export_progressthread.start();			
		return alternativeImagePathList;
	}

}
