package torrotor.module;
import java.awt.Cursor;
import java.io.File;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3d;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.tools.ExportTools;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Export3DDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import valroro.pmdicom.DicomImportMediator;
import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ExportCase;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class Img3DModule 
	extends 	RxPanel 
	implements 	IRxImagingModule, IImageLoadListener, I3DImagingServices, 
				ICloudSteward, IModuleLifeCycle
{
	
	
	//------------------------------------------------------------------------------
	// Data 
	//------------------------------------------------------------------------------
	//
	// Main
	public IImagingProxy 			m_ImagingProxy;
	public IBaseProxy 				m_BaseProxy;
	public LinkedList<ImageInfo> 	m_CTImages;
	public IRxApplication  			m_App;
	public Device 					m_ClientWorkstation;
	public CWorklistEntry 			m_WorklistEntry;
	
	// View setup 
	private MyCardLayout 							m_MainCardLayout;
	public ImageController						m_ImageController;
	protected CrossCubeOrientation[] 				m_ExplorerOrientations;
	protected CubeOrientation[] 					m_PanoramicOrientations;
	
	
	// Dialogs
	public CPatient 								m_CPatient;
	protected CUser									m_CUser;
	
	/**
	 * Export button, passed to the export dialog.
	 */
	protected AbstractButton m_ButtonExport;
	
    // Cursors 
    protected static final Cursor WAIT_CURSOR = 
    	Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    protected static final Cursor DEFAULT_CURSOR = 
    	Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	// export
	public ProgressMonitor 	m_ProgressMonitor;
	protected boolean 		m_AutoStart = false;
	ActionController 		m_ActionController;
	LinkedList<String> 		alternativeImagePathList;
	String 					m_ExportFolder;
	
	
	
	
	//-----------------------------------------------------------------------------------------------
	// exports to cd 
	//-----------------------------------------------------------------------------------------------
	//
	
	/**
	 * Exports the current 3D case, interactively or with the given defaults.
	 * @return the list of exported image paths, or null if cancelled or failed
	 */
	private LinkedList<String> export3DCase( boolean use_defaults , String path_in , String name_in , 
			boolean multiframe_in , boolean include_pro , boolean pro_format , boolean include_fitted  ,
			boolean skip_volume , int binning_in , boolean bDDXCloud , 
			boolean includeJaws 					,		
			boolean includeViewer					,		
			int	platformTypeForViewer				,	
			String viewerLanguage					,		
			boolean skipViewerLauncher				,		
			boolean include4DPOICoords              )
		{
		
		//
		// each export operation the list is newly built
		alternativeImagePathList = new LinkedList<String>();

		//
		// put up dialog 
		final Export3DDlg dlg = 
			new Export3DDlg	( 	this.m_App , m_ActionController ,  m_ButtonExport  , m_ImageController.getPixelSizeMM()  ,
								bDDXCloud , isRenderingEnabled());
		//
		//
		boolean isSurgeryModule = false;
		// The surgery path is chosen only when the main card layout currently shows the "SU" card.
		if(m_MainCardLayout.getCurrentCard().equals("SU")) {
			isSurgeryModule = true;
		}
		//
		// determine whether to show the dialog 
		boolean showdialog =  ( !use_defaults || 
								(path_in==null) ||
								(name_in==null));
		
		//
		//
		if( showdialog )
		{
		
			// set initial folder if required 
			//
			if (bDDXCloud)
			{
				// set user settings temporarily
				dlg.setFolder(path_in);
				dlg.setFileName(name_in);
				// In cloud mode the caller's folder, name and multiframe choice preset the dialog.
				// A multiframe export maps to export type 0, and type 0 later selects enhanced CT.
				dlg.setExportType( multiframe_in ? 0 : 1);
			}
			
			if(isSurgeryModule) {
				RxLogWriter.LOG.info("3DExport initiated from Surgery module");
				dlg.setSurgeryMode();
			}
			
			UITools.centerOnComponent (this, dlg);
			dlg.setVisible (true);
			// Anything other than 0 counts as a cancel, and the method returns null instead of the
			// path list.
			if(dlg.getReturnValue () != /*JOptionPane.OK_OPTION*/0)
			{
				return null;
			}
			
		}
		else
		{
			// non-interactive export 
			// set user settings temporarily
			dlg.setFolder(path_in);
			dlg.setFileName(name_in);
			dlg.setExportType( multiframe_in ? 0 : 1);
			
			dlg.setViewerPlatform(platformTypeForViewer);
			
			dlg.setExportLanguage(viewerLanguage);
			
			dlg.setLauncherAutostart(skipViewerLauncher);
			
		
		}
	
		// export parameters from dialog 
		//
		int factor = showdialog ? dlg.getRescaleFactor() : binning_in;
		// Non-interactive exports always use 12 bits, so they always take the burnOverlayModels
		// branch below.
		int bitdepth = showdialog ? dlg.getBitDepth() : 12;
		boolean	includeAnnotations = showdialog ? dlg.getIncludeAnnotations() : false;
		boolean	burnNervesAndImplants = showdialog ? dlg.getBurnNervesAndImlants() : false;
		boolean	includeNervesAndImplants = showdialog ? dlg.getIncludeImplantsAndNerves() : false;
		boolean	exportcropped = showdialog ? dlg.getExportCropped() : false;
		boolean	anonymize = showdialog ? dlg.getAnonymize () : false;
		// Without the dialog, include_pro asks for a face export and pro_format picks the format:
		// true gives proface, false gives OBJ.
		boolean includeproface     =  showdialog ? dlg.getExportProface()  : ( include_pro && pro_format  ); 
		boolean includeprofaceObj  =  showdialog ? dlg.getExportProfaceObj() : ( include_pro && !pro_format );  
		// 
		boolean includeFitted   = showdialog ? dlg.getExportIoScan() : include_fitted;
		// Non-interactive segmented-teeth export follows include_fitted; there is no separate flag
		// for it.
		boolean includeSegmentedTeeth = showdialog ? dlg.getExportSegmentedTooth() : include_fitted;
		boolean includeSegmentedJaws = showdialog ? dlg.getExportSegmentedJaws() : includeJaws;
		boolean burnOutSegmentedTooth = showdialog ? dlg.getBurnOffSegmentedTooth() : false;
		
		// The export case fills the shared list, so every path it writes ends up in the returned
		// list.
		ExportCase exportCase 	= 	new ExportCase( m_ImagingProxy  );
		exportCase.setPathList(alternativeImagePathList);
		//
		exportCase.setIncludeAnnotations( includeAnnotations );
		// Nerves and implants are exported only when feature 103 or 104 is licensed, whatever the
		// dialog says.
		exportCase.setIncludeImplantsAndNerves( includeNervesAndImplants && 
				(m_App.isFeatureLicensed(103) || 
				 m_App.isFeatureLicensed(104) ) );
		//
		exportCase.setIncludeIOScans( includeFitted );
		exportCase.setIncludeSegmetedTooth( includeSegmentedTeeth && m_App.isFeatureLicensed(156) , false);
		exportCase.setIncludeSegmentedJaws( includeSegmentedJaws && isSegmentationEnabled() );
		exportCase.setIncludeJawTrackingPOICoordinates(include4DPOICoords);
		//
		m_AutoStart = dlg.getLauncherAutostart();
		
		// This is read from the dialog in both modes. Without the dialog it holds the value set
		// from multiframe_in.
		int 		exportType = dlg.getExportType (); 
		boolean 	exportOriginal = showdialog ? dlg.getExportOriginal() : true;
		boolean 	compressImage = showdialog ? dlg.getExportCompressed() : false;
		boolean		createNewImage = showdialog ? dlg.getExportAsNewImage() : false;
		//
		boolean 	enhancedCT = (exportType == 0)|| createNewImage;
		//
		boolean 	createISOImage = showdialog ? dlg.getExportToISOImage() : false;
		// When a new image is created, the dialog's viewer checkbox is ignored and includeViewer
		// decides.
		boolean		exportWithViewer = ((showdialog) && (!createNewImage)) ? dlg.getExportWithViewer()      : includeViewer ;
		int			viewerType = dlg.getViewerPlatform();
		boolean		writeToCD = showdialog ? dlg.getExportToCD() : false;
		int			burningSpeed = showdialog ? dlg.getBurningSpeed() : -1;
		String		exportLanguage = dlg.getExportLanguage();
			
		// 
		if(writeToCD || createISOImage || createNewImage) {
			// transient folder in the temp directory 
			m_ExportFolder	=	System.getProperty( "java.io.tmpdir" ) + "viewer"+File.separator;
			File	fExportFolder = new File( m_ExportFolder );
			if(fExportFolder.exists()) {
				FileTools.deleteAllFiles(fExportFolder);
			}
			fExportFolder.mkdirs();
		} else {
			m_ExportFolder	=	dlg.getFolder();
			
			//
			//
			if(!m_ExportFolder.endsWith( File.separator)){
				m_ExportFolder+=File.separator;				
			}
			File	fExportFolder = new File( m_ExportFolder );
			fExportFolder.mkdirs();
		}
		
		
		// 
		// show a wait dialog 
		//
		m_ProgressMonitor = new ProgressMonitor( 	this , 
											  		ResImg3D.L_EXPORT , ResImg3D.MSG_WRITING_DATA  , 0 , 100 ); 
		// Both delays are zero so the monitor shows at once instead of after the default wait.
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		
		
		//
		RawImage original = null;
		//
		boolean	success = false;
		//
		boolean newalloc = false;
		
		//---------------------------------------
		// image transformations as required 
		//---------------------------------------
		//
		CImage cimage = null;
		
		//
		try 
		{
			if (exportOriginal)
			{
				// With factor 1 this is the controller's own image, not a copy. Its raw data is
				// copied below before anything modifies it.
				if(factor == 1) {
					// 
					// export original - no rescaling needed
					cimage = m_ImageController.getCImage();
				}
				else {
					RxLogWriter.LOG.debug(  "Img3DModule:onExportImage:getting downsampled:" + factor );
					cimage = m_ImageController.getDownSampledCImage( factor );
					//
					// we have a re-allocation of the raw data 
					newalloc = true;
				}
			}
			else
			{
				//
				// export scaled - create a rescaled volume image 
				cimage = 	m_ImageController.getScaledCImage
								( factor , 
								  2 , 
								  getCurrentUI().getUIKey().equals("E") ? m_ExplorerOrientations[0] : m_PanoramicOrientations[0]);

				//
				// we have a re-allocation of the raw data 
				newalloc = true;
			}
			
			//
			//
			m_ProgressMonitor.setProgress(10);

		}
		catch( Throwable e )
		{
			RxLogWriter.LOG.catching(e);
			String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.LOG.error(msg,e);
			msg+="\n";
			msg+=e;
			JOptionPane.showMessageDialog( this , msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		System.runFinalization();
		
		//---------------------------------------
		// export the prepared image 
		//---------------------------------------
		//
		if (cimage != null)
		{
			original = cimage.getRawImage();

			//
			// if we do not re-allocate 
			// then copy the rawimage to store and restore
			if((!newalloc) && (original != null))
			{
				RawImage tmpRawImage = new RawImage( original );
				cimage.setRawImage(tmpRawImage);
				newalloc = true;
			}
			
			
			// burn overlays, or set a new maximum value for non-12-bit exports 
			//
			if( (bitdepth == 12) || burnNervesAndImplants || burnOutSegmentedTooth)
			{
				burnOverlayModels( cimage ,  bitdepth ,  burnNervesAndImplants , 
						           burnOutSegmentedTooth , exportOriginal , 
						           factor , newalloc );
			}
			else
			{
				cimage.getRawImage().setMaxValue(32767);
				
			}

			//
			// crop the volume if requested 
			// ATTENTION: maxValue has to be set before 
			if (exportcropped)
			{
				Point3d cropOrigin =  m_ActionController.getCropOrigin();
				Point3d crop =  m_ActionController.getCrop();				
				ImageTools.cropRawImage( cimage.getRawImage() , cropOrigin , crop , factor );
			}
			
			
			//
			//
			CStudy cstudy = null;
			setCursor( this.WAIT_CURSOR );
			//
			//
			String imageFolder = m_ExportFolder + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator() + dlg.getFileName() + FileTools.getFileSeparator();
			String imagePath = null;
			String imageStem = null;
				
			//
			try 
			{
				
			
				//  
				// store the current orientation 
				//
				boolean exportCImageData = !exportcropped && exportOriginal && factor == 1; 
				// View state and the export hook run only when the controller's unmodified
				// full-size data is written. A dirty image is pushed back to the controller first.
				if(exportCImageData) {
					m_ImageController.storeCurrentView();
					m_ActionController.onExport(false);
					if( cimage.isDirty() ) m_ImageController.updateImage( this , cimage );	
				}
								
				//
				CDecodedImage cdi = new CDecodedImage( cimage );
				// The window center is the cube level shifted by -1000. For example, a level of
				// 1500 gives a center of 500.
				cdi.m_WindowCenter = (m_ImageController.getVoxelCubeLevel() + Integer.parseInt( "-1000") );
				cdi.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
				cdi.setMaxValue(cimage.getRawImage().getMaxValue());
				//                                      

				exportCase.setCDecodedImage( cdi );

				// 
				// setup path and store 
				//
				
				if (isSurgeryModule) { // DCMSR 
					// Surgery case export and the mesh matrix are enabled only if the image
					// carries attribute 1802.
					ImageAttrib surgeryAttr = cimage.getAttrib(1802);
					if(surgeryAttr != null) {
						exportCase.setEnableSurgeryCaseExport(true);
						exportCase.setIncludeMeshOrientationAsMatrix(true);
					}
				}
				
				//
				//
				imageStem = dlg.getFileName();
				if(exportWithViewer) {
				
					File	fImageFolder = new File( imageFolder );
					fImageFolder.mkdirs();
				}
				else {
					// Without a viewer an empty name becomes "foo", and files go straight into the
					// export folder.
					if(imageStem.length()==0){
						imageStem = "foo";
					}
					imageFolder =  m_ExportFolder;
				}
				
				//
				// add extension .DCM for enhanced CT format
				//
				if (enhancedCT)
				{
					// The check ignores case. "case.DCM" keeps its path as typed, and the stem
					// becomes "case".
					if (!imageStem.toLowerCase().endsWith( ".dcm" ))
					{
						// 
						// filename doesnt contain .DCM
						//
						imagePath = imageFolder + imageStem + ".dcm";
					}
					else 
					{
						// remove .DCM 
						imagePath = imageFolder + imageStem;
						imageStem = imageStem.substring( 0 , imageStem.length() - 4 );
					}
				}
				else 
				{
					// Non-enhanced exports write several files, so the path is a prefix ending in
					// "_".
					imagePath = imageFolder + imageStem + "_";
				}
                
				
				//
				if(exportWithViewer) { 
					m_ProgressMonitor.setNote( ResImg3D.MSG_CDR_PREPARE_VOLUME );
				}
				
				// store and export / potentially anonymized 
				//
				exportCase.setPathName( imagePath );
                 
				// proface extension fields 
				double pixelSize     = m_ImageController.getPixelSizeMM();
				// The largest axis is used. For example, 400x400x300 gives 400.
				int    cubeVoxelSize = Math.max	( 	m_ImageController.getSizeX()  ,   
													Math.max( m_ImageController.getSizeY() , m_ImageController.getSizeZ()));
				
				exportCase.setProfacePixelSizeMM( pixelSize );
				exportCase.setProfaceCubeVoxelSize( cubeVoxelSize );
				exportCase.setCpatient(this.m_CPatient);
				
				//
				//
				int nCompressMode = 0 ;
				// Compression mode stays 0 unless the user ticks compression. Non-interactive
				// exports never compress.
				if (compressImage) {
					nCompressMode = 195; 
				}
				
				exportVolumeAndMetadata(skip_volume, anonymize, 
						false, includeproface, 
						includeprofaceObj, exportCase, 
						nCompressMode, enhancedCT, 
						cstudy, imageFolder, imageStem, 
						exportCImageData, bDDXCloud, true);
				
				// Set only when the volume write succeeds. A later burn, ISO or import failure is
				// logged but leaves this true.
				success = true;
                
			}
			catch(Throwable e)
			{
				RxLogWriter.LOG.catching(e);
				String msg =  ResImg3D.MSG_IMAGE_EXPORT_FAILED  + "\n" + imagePath + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this,msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);	
			}
			finally
			{
				setCursor( this.DEFAULT_CURSOR );
			}
			
			try 
			{
				//
				//
				if (writeToCD)
				{
					// The burn step reports progress from 25 to 100 on the shared monitor.
					ExportTools.exportWithViewerAndBurn(this, 
														m_ExportFolder , 
														m_App , 
														m_ProgressMonitor ,
														25 , 
														100 , 
														exportWithViewer  ,
														viewerType ,
														m_AutoStart , 
														exportLanguage , 
														burningSpeed );
					//
					deleteExportTempFiles();
				}
				else if (createISOImage)
				{
					// The ISO goes to the folder the user picked, named after the image stem, with
					// ".iso" added unless already present in any case.
					String isoImageFilename = (dlg.getFolder() + File.separator + imageStem);
					String isoFolder = (dlg.getFolder() + File.separator);
					File	fExportFolder = new File( isoFolder );
					fExportFolder.mkdirs();
					
					// check iso extension 
					if(!(isoImageFilename.toLowerCase().endsWith(".iso"))){
						isoImageFilename+=(".iso");
					}
					ExportTools.exportWithViewerToISO( 	this, 
														isoImageFilename, 
														m_ExportFolder , 
														m_App , 
														m_ProgressMonitor ,
														25 , 
														100 , 
														exportWithViewer  ,
														viewerType , 
														m_AutoStart ,
														exportLanguage 
													);
					//
					deleteExportTempFiles();
				}	
				else					
				if (exportWithViewer) 
				{
					ExportTools.exportWithViewer( 	this, 
													m_ExportFolder , 
													m_App , 
													m_ProgressMonitor ,
													99 , 
													100 , 
													viewerType ,
													m_AutoStart ,
													exportLanguage
												);
				} 
				else if(createNewImage) {
					try {
						File	expFolder = new File(m_ExportFolder);
				
						if(expFolder.exists()) {
							File[] files = expFolder.listFiles();
							
							CImage importedCImage = null;
							
							for(File f : files) {
								
								// Proface files are imported separately. Each DICOM file in the
								// staging folder is stored as a new image for the current patient.
								if(f.getName().toLowerCase().endsWith(".pro")) {
									onImportProFaceImage(f, false);
								}
								else if(f.getName().toLowerCase().endsWith(".dcm")) {
									
									// 
									// import as virtual image 
									//
									DcmImage dicom = new DcmImage();
									dicom.loadFile(f);
									
									//
									// import the dicom image 
									//
									importedCImage = dicom.getCDImage().getCImage();
									importedCImage.getImageInfo().setPatientID(m_CPatient.getPersonID());
									importedCImage.getImageInfo().setUpdatedBy (m_CUser.getPersonID ());
									// The export name is prefixed only to an existing comment. A
									// null comment stays null and is written back as null.
									String comment = importedCImage.getStringAttrib (2);
									if (comment!=null) {
										comment = dlg.getFileName() + " " + comment;
									}
									
									//
									// add worklist info if a worklist entry is set 
									//
									if(m_WorklistEntry!=null){
										PMDcmTools.addWorklistInfo(importedCImage, m_WorklistEntry);
									}
									else {
										PMDcmTools.addWorkstationInfo(importedCImage);
									}

									//
									// insert scaled data object 
									// return modified image 
									importedCImage = ImageTools.insertImage( m_ImagingProxy , 
											m_CPatient , null , importedCImage , 
											importedCImage.getArrImage() , 
											0 , false, false);
									
									//
									// finalize by storing the imported values 
									IDicomImportMediator dicomImporter = new DicomImportMediator();
									TransferTools.importCImageValues(dicomImporter, m_ImagingProxy, importedCImage, 
											f.getAbsolutePath(), false, m_CPatient, m_CUser , false);
									
									// The comment is replaced after import so that it stays as the
									// prefixed value.
									ImageAttrib commentAttrib = new ImageAttrib();
									commentAttrib.setAttribType(2);
									commentAttrib.setStringValue(comment);
									importedCImage.replaceAttribute(commentAttrib);
									
									//
									//
									DicomTools.generateImageInstanceUID(importedCImage);

									// The next iteration overwrites this image, so after the loop
									// the variable holds only the last imported DICOM file.
									m_ImageController.updateImage(this, importedCImage);
								}
							}
							
							// Temp files are deleted only when at least one DICOM image was
							// imported.
							if(importedCImage!=null) {
								if(m_ProgressMonitor!=null){
									closeProgressMonitor();
								}
								
								//
								// ask the user for visualization 
								//
								int opt = 
									JOptionPane.showConfirmDialog( this , 
											ResImg3D.MSG_IMAGE_ADDED_TO_VOLUMES_LIST  + ". " +
									        ResImg3D.MSG_OPEN_IMAGE_FOR_VIEWING + "?", 
									ResImg3D.L_EXPORT, JOptionPane.YES_NO_OPTION);
								
								//
								if (opt == JOptionPane.YES_OPTION)
								{
									// The current image is cleared before the new one is read from
									// the database and shown.
									setCImage(null, false);
									CImage img = this.readImageFromDB( importedCImage.getImageInfo() , false);						
									setCImage( img , true);
								}
								else
								{
									//
									// just append the imageInfo to the internal list 
									ImageInfo imageInfo = new ImageInfo( importedCImage.getImageInfo() );
									
									if(m_CTImages==null){
										m_CTImages = new LinkedList<ImageInfo>();
									}
									// The new image is placed at the head of the list without
									// becoming the current image.
									m_CTImages.addFirst(imageInfo);
									boolean resetCurrentImage = false;
									setImageList( m_CTImages , false , resetCurrentImage);
								}
									
								//
								//
								deleteExportTempFiles();
							}
						}
					}
					catch(Exception e) {
						
						RxLogWriter.LOG.catching(e);
					}
				}
			}
			catch(Throwable e) {	
				
				
				RxLogWriter.LOG.catching(e);
			}
			finally
			{
				//
				// restore the original raw data 
				cimage.setRawImage(original);
			}
		}
			
		
		//
		//
		if(m_ProgressMonitor!=null){
			closeProgressMonitor();
		}

		//
		//
		if(success) 
		{
			try
			{
				// Dialog settings are saved only after the volume was written successfully.
				dlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
			}
		    catch(Throwable e)
		    {
		    	RxLogWriter.LOG.catching(e);
				String msg = e.getMessage();
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);	
		    }
		}
		
		if (bDDXCloud) {
			//
			// marker entry telling the caller that the export has finished 
			String dummy = "DDXExport_Dummy";
			// In cloud mode a marker entry is always appended once the export gets this far,
			// whether or not it succeeded.
			alternativeImagePathList.add(dummy);
		}
		return alternativeImagePathList;
	}
	
}
