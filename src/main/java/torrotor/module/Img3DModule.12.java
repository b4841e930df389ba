package torrotor.module;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import norrevia.NorreVia;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class Img3DModule extends RxPanel implements IRxImagingModule, 
												 				   IImageLoadListener,
												 				   I3DImagingServices,
												 				   ICloudSteward, IModuleLifeCycle
{
	public IRxApplication          m_App;
	/** Settings source for the reconstruction host and port */
	private SettingsDelegator      m_SettingsDelegator;

	/** Worklist entry whose info is added to saved images */
	public CWorklistEntry m_WorklistEntry;
	
	private IPermissionService m_PermissionService;
	
	public  VoxelCubeUI                    m_VoxelCubeUI;
	public  SurfaceScanUI                  m_SurfaceScanUI;

	public  ImageController                m_ImageController;
	protected  CrossCubeOrientation[]      m_ExplorerOrientations;
	
	/**
	 * The NORREVIA object for communicating with ReconstructionPC.
	 */
	private NorreVia m_NORREVIA;
	
	public CPatient m_CPatient;
	
	/**
	 * The logged-in user; recorded as the operator of saved images.
	 */
	protected CUser m_CUser;
	
	/**
	 * Progress of the running partial reconstruction.
	 */
	public  ProgressMonitor				   m_ProgressMonitor;
	
	public  VolumePreview 				   m_VolumePreview;
	
	/**
	 * Licensed feature codes held by this module; released in releaseLicenses().
	 */
	private HashMap<Integer, Integer> m_MapIndexToFeatureCode = new HashMap<Integer, Integer>();
	
	private SurfaceController    m_SurfaceController;
	
	
	
	/**
	 * Fetches the debug data set of the current image from the reconstruction PC in a separate thread
	 * and lets the user choose the target file.
	 */
	@Override
	public void fetchDataSet()
	{
		String host=m_SettingsDelegator.getStringVal(1, true);
		int port=m_SettingsDelegator.getIntVal(1);
		
		// An empty host or a negative port stops here; port 0 is let through.
		if(host==null || host.length()==0 || port < 0)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		if(m_VoxelCubeUI.isBusy())
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}
		
		// The API object is created on first use and reused afterwards, while host and port are
		// still passed to each call.
		if(m_NORREVIA==null)
			m_NORREVIA=new NorreVia(null, host, port);
		m_VoxelCubeUI.m_ReReconstruct=true;
		final String datasetID=getDataSetID(m_ImageController.getCImage(), m_NORREVIA, host, port, false, true);
		
		//Without a dataset ID there is nothing to fetch.
		if(datasetID==null || datasetID.length()<1)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_FETCH_DATASET_ERROR, ResImg3D.L_FETCH_DATASET_ERROR, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		Thread fetcher=new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				JOptionPane pleaseWait=new JOptionPane(ResImg.L_PLEASE_WAIT+"...", JOptionPane.INFORMATION_MESSAGE);
				
				JDialog d=pleaseWait.createDialog(m_App.getMainFrame(), ResImg3D.L_FETCHING_DATASET);
				// The dialog is non-modal so this thread can go on to the blocking fetch; it is
				// hidden once the fetch returns.
				d.setModal(false);
				d.setVisible(true);
				
				long starttime=System.nanoTime();
				RxLogWriter.LOG.debug("Img3DModule:fetchDataSet:calling NORREVIA:getDebugDataset("+host+", "+port+ ", "+datasetID+")");
				byte[] data=m_NORREVIA.getDebugDataset(host, port, datasetID);
				RxLogWriter.LOG.debug("Img3DModule:fetchDataSet:NORREVIA:getDebugDataset() took:"+(float)((System.nanoTime()-starttime)/1e9)+" s");
				
				d.setVisible(false);
				
				if(data!=null)
				{
					// The system look and feel is only active while the chooser is open; it is
					// restored before any later return.
					UITools.setSystemLookAndFeel(); // use OS File Chooser
					JFileChooser chooser = null;
					
					chooser = new JFileChooser();
					chooser.setMultiSelectionEnabled(false);
					chooser.setDialogType(JFileChooser.SAVE_DIALOG);
					// The default file name is the dataset ID followed by .tar.gz.
					chooser.setSelectedFile(new File(datasetID+".tar.gz"));

					int returnVal = chooser.showSaveDialog(m_App.getMainFrame());
					UITools.setRomexisLookAndFeel(); // change back to RxLookAndFeel
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						File file = chooser.getSelectedFile();
						
						if(file.exists())
						{
							int opt=JOptionPane.showConfirmDialog(Img3DModule.this, RxText.Q_FILE_EXISTS_OVERWRITE+"\n\n"+file.getPath(), ResImg3D.L_FETCH_DATASET, JOptionPane.YES_NO_OPTION);
							// Declining the overwrite returns without writing anything.
							if(opt!=JOptionPane.OK_OPTION)
								return;
						}
						
						try
						{
							FileOutputStream output=new FileOutputStream(file);
							// Writes in 1 MiB chunks and then the remainder, e.g. 2.5 MiB is two
							// full chunks plus 0.5 MiB. Empty data leaves an empty file.
							int steps=data.length/(1024*1024);
							int written=0;
							
							for (int i=0;i<steps;i++)
							{
								output.write(data, written, 1024*1024);
								written+=1024*1024;
							}
							
							if(written<data.length)
								output.write(data, written, data.length-written);
							
							output.close();
						}
						catch(Exception e)
						{
							JOptionPane.showMessageDialog(Img3DModule.this, e.getMessage(), ResImg3D.MSG_FETCH_DATASET_ERROR_WRITING, JOptionPane.ERROR_MESSAGE);
						}
					}
				}
				else
					JOptionPane.showMessageDialog(Img3DModule.this, null , ResImg3D.MSG_FETCH_DATASET_NO_DATA, JOptionPane.ERROR_MESSAGE);
			}
		});
		fetcher.start();
	}
	
	/**
	 * Fetches a half-size region around the current cross position at half the voxel size from the
	 * reconstruction PC and saves it as a new ROI image.
	 */
	@Override
	public void partialReconstruction()
	{
		if(!m_ImageController.imageAvailable())
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NO_VOLUME, ResImg3D.L_ROI_RECO_NO_VOLUME, JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		final int roi=m_ImageController.getCImage().getIntAttrib(610);
		if(roi==1)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_ALREADY_ROI, ResImg3D.L_ROI_RECO_ALREADY_ROI, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		final String stitchedID=m_ImageController.getCImage().getStringAttrib(611);
		// A stitched ID in attribute 611 takes precedence over param 605.
		final String datasetID=stitchedID==null ? m_ImageController.getCImage().getStringParam(605) : stitchedID;
		
		RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:datasetID:"+datasetID+":stitchedID:"+stitchedID);
		
		if(datasetID==null)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NO_ID, ResImg3D.L_ROI_RECO_NO_ID, JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		final boolean cuon=m_ImageController.getCImage().getDoubleParam(619)>0;

		if(m_NORREVIA==null)
		{
			String host=m_SettingsDelegator.getStringVal(1, true);
			int port=m_SettingsDelegator.getIntVal(1);
			m_NORREVIA=new NorreVia(null, host, port);
		}

		int[] detailedResults=new int[10];
		// This check runs on the calling thread, and the worker is only started when it passes.
		if(!m_NORREVIA.fastPartialHighResPossible(datasetID, detailedResults))
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NON_SUPPORTED_PROGRAM, ResImg3D.L_ROI_RECO_NON_SUPPORTED_PROGRAM, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		Thread partial=new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean fullskull=false;
				ImageInfo ii=m_ImageController.getCImage().getImageInfo();
				int sourceimageid=ii.getImageID();
				
				if((int)m_ImageController.getCImage().getDoubleParam(1000)==211)
					fullskull=true;
				
				LinkedList<ImageAttrib> ia=m_ImageController.getCImage().cloneAttributes();
				LinkedList<ImageParam> ip=m_ImageController.getCImage().getImageParams();
				
				int origVoxelSize=ii.getPixelSize();
				// Integer division, so an odd voxel size rounds down, e.g. 75 gives 37.
				int newVoxelSize=origVoxelSize/2;
				int cx=m_ImageController.getSizeX();
				int cy=m_ImageController.getSizeY();
				int cz=m_ImageController.getSizeZ();
				
				int prestitchedframes=0;
				int prestitchedwidth=0;
				int prestitchedheight=0;
				
				try
				{
					int stitchedID=m_ImageController.getCImage().getIntAttrib(611);
					RxLogWriter.LOG.debug("stitchedID:"+stitchedID);
					if(stitchedID>0)
					{
						// The first image matching either by image ID or by dataset ID wins. If
						// there is no match or an exception occurs, the offsets stay 0 and no
						// extra shift is applied.
						for(CImage ci : m_VolumePreview.m_VolumeTableModel.m_CImages)
						{
							RxLogWriter.LOG.debug("ci:"+ci.getImageID());
							if(ci.getImageID()==stitchedID)
							{
								prestitchedframes=ci.getIntAttrib(142);
								prestitchedwidth=ci.getIntAttrib(140);
								prestitchedheight=ci.getIntAttrib(141);
								RxLogWriter.LOG.debug("prestitchedframes:found1:"+prestitchedframes);
								break;
							}
							
							if(datasetID.equals(ci.getStringParam(605)))
							{
								prestitchedframes=ci.getIntAttrib(142);
								prestitchedwidth=ci.getIntAttrib(140);
								prestitchedheight=ci.getIntAttrib(141);
								RxLogWriter.LOG.debug("prestitchedframes:found2:"+prestitchedframes);
								break;
							}
						}
					}
				}
				catch(Exception exx)
				{
					RxLogWriter.LOG.error(exx);
				}

				// The cross position of the first orientation is truncated to whole voxels.
				Point3d focusPnt=m_ExplorerOrientations[0].getCrossPositionInData();
				
				int posx=(int)focusPnt.x;
				int posy=(int)focusPnt.y;
				int posz=(int)focusPnt.z;

				RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:cube center: "+focusPnt+" cube dimensions "+cx+" "+cy+" "+cz);
				
				// When attribute 142 is positive, the cube is taken as that many frames centred
				// inside cz, so the cross moves into that frame range, e.g. cz=500, oframes=400
				// gives posz-=50.
				int oframes=m_ImageController.getCImage().getIntAttrib(142);
				if(oframes>0)
					posz-=(cz-oframes)/2;
				
				int oheight=m_ImageController.getCImage().getIntAttrib(141);
				if(oheight>0)
					posy-=(cy-oheight)/2;
				
				int owidth=m_ImageController.getCImage().getIntAttrib(140);
				if(owidth>0)
					posx-=(cx-owidth)/2;
				
				RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:pos:x:"+posx+":y:"+posy+":z:"+posz+":oframes:"+oframes+":oheight:"+oheight+":owidth:"+owidth);
			
				// This moves the position again by the difference from the source image's counts,
				// e.g. oframes=400, prestitchedframes=300 gives posz-=100.
				if(prestitchedframes>0) 
					posz-=oframes-prestitchedframes;
				if(prestitchedwidth>0) 
					posx-=owidth-prestitchedwidth;
				if(prestitchedheight>0) 
					posy-=oheight-prestitchedheight;
				
				RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:pos:x:"+posx+":y:"+posy+":z:"+posz+":psframes:"+prestitchedframes+":psheight:"+prestitchedheight+":pswidth:"+prestitchedwidth);
				
				//Corner of the half-size sub-volume centred on the focus point, clamped to the volume.
				int nx=posx-cx/4;
				if(nx<0) nx=0;
				if(nx>cx-cx/2) nx=cx-cx/2;

				int ny=posy-cy/4;
				if(ny<0) ny=0;
				if(ny>cy-cy/2) ny=cy-cy/2;

				int nz=posz-cz/4;
				if(nz<0) nz=0;
				if(nz>=cz-cz/2) nz=cz-cz/2;
				
				// Everything taken from the current image (info, attributes, params, sizes, cross
				// position) is read above this call, before the image is cleared.
				setCImage(null, false);
				
				selectSubModule(0);
				m_App.selectModule(Img3DModule.this, false);
				
				RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:x:"+nx+"-"+(nx+cx/2)+":y:"+ny+"-"+(ny+cy/2)+":z:"+nz+"-"+(nz+cz/2)+":vso:"+origVoxelSize+":vsn:"+newVoxelSize+":ID:"+datasetID);

				int[] retVal=new int[5];
				short[][] data = m_NORREVIA.getPartOfAnOldReconstruction(retVal, nx, nx+cx/2, ny, ny+cy/2, nz, nz+cz/2, origVoxelSize, newVoxelSize, datasetID);
				
				if(data!=null)
				{
					RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:got data dimensions:x:"+retVal[1]+":y:"+retVal[2]+":z:"+retVal[3]);

					m_ProgressMonitor.setProgress(50);
					m_ProgressMonitor.setNote(ResImg3D.MSG_CBCT_CAPTURE_SAVING);
					
					// retVal[1..3] hold the returned x, y and z sizes; on failure retVal[0] holds
					// the error code.
					RawImage ri=new RawImage(retVal[1], retVal[2], retVal[3], data, null);
					
					ii=new ImageInfo(ii);
					ii.setPixelSize(newVoxelSize);
					// The copy gets ID 0; the source image ID is kept in attribute 8 instead.
					ii.setImageID(0);

		    		if( m_CUser != null )
		    		{
						ii.setUpdatedBy( m_CUser.getPersonID() );
						ii.setOperatorID( m_CUser.getPersonID() );
		    		}
					
					//copy the params without param 107
					LinkedList<ImageParam> newpars=new LinkedList<ImageParam>();
					for(ImageParam par: ip)
					{
						if(par.getParamNumber()!=107)
							newpars.add(par);
					}
					
					CImage cimage=new CImage(ii, newpars, ia);
					cimage.setRawImage(ri);
					cimage.replaceAttribute(8, sourceimageid);
					// Marks the result as an ROI image; partialReconstruction refuses images where
					// attribute 610 is 1.
					cimage.replaceAttribute(610, 1);

					try
					{
						//Add the operator id and worklist entry info to the dicom-tags
						if( m_CUser != null )
							cimage.replaceAttribute(23, m_CUser.getPersonID());
						if( m_WorklistEntry != null )
							PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
						PMDcmTools.addWorkstationInfo(cimage);
						
						CImage savedImage = insertImage(cimage);
						cimage.updateContents(savedImage);
						// The fetched voxels are attached again after updateContents so that
						// setCImage shows them. If saving throws, the error is only logged and the
						// unsaved image is still shown.
						cimage.setRawImage(ri);
					}
					catch(Exception ex)
					{
						RxLogWriter.LOG.error(ex);
					}
					
					setCImage(cimage, true);
				}
				else
				{	
					RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:no data from recopc:"+retVal[0]);

					String errmsg1=ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC;
					String errmsg2="Code:"+retVal[0];
					
					// Codes outside -1..-6 are shown as "Code:" followed by the number.
					switch(retVal[0])
					{
						case -1: errmsg2=ResImg3D.MSG_ROI_RECO_ERROR_1; break;
						case -2: errmsg2=ResImg3D.MSG_ROI_RECO_ERROR_2; break;
						case -3: errmsg2=ResImg3D.MSG_ROI_RECO_ERROR_3; break;
						case -4: errmsg2=ResImg3D.MSG_ROI_RECO_ERROR_4; break;
						case -5: errmsg2=ResImg3D.MSG_ROI_RECO_ERROR_5; break;
						case -6: errmsg2=ResImg3D.MSG_ROI_RECO_ERROR_6; break;
					}
					
					JOptionPane.showMessageDialog(Img3DModule.this, errmsg2, errmsg1, JOptionPane.WARNING_MESSAGE);
				}
				
				m_ProgressMonitor.setProgress(100);
				m_ProgressMonitor.close();
			}
		});
		
		// The monitor is created before the worker starts because the worker updates and closes
		// it. With both delays at 0 it pops up at once.
		m_ProgressMonitor=new ProgressMonitor(this, ResApp.L_PARTIAL_RECONSTRUCTION, ResImg3D.MSG_ROI_RECO_FETCHING, 0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		
		partial.start();
	}
	
	@Override
	public void reconstructVolume()
	{
		// datasetID stays null when no image is loaded; reReconstructVolume differs only in the
		// reReconstruct flag.
		String datasetID = null;
		if(m_ImageController.imageAvailable())
			datasetID=m_ImageController.getCImage().getStringParam(605);
		
		setCImage(null, false);
		selectSubModule(0);
		m_App.selectModule(this, false);
		
		onCaptureCBCT(false, true, datasetID, false);
	}
	
	@Override
	public void reReconstructVolume()
	{
		String datasetID = null;
		if(m_ImageController.imageAvailable())
			datasetID=m_ImageController.getCImage().getStringParam(605);
		
		setCImage(null, false);
		selectSubModule(0);
		m_App.selectModule(this, false);
		
		onCaptureCBCT(true, true, datasetID, false);
	}
	
	/**
	 * Releases all licensed features held by this module.
	 */
	@Override
	public void releaseLicenses() {
		// Only the feature codes are used; the map keys are ignored.
		for(int featureCode : m_MapIndexToFeatureCode.values())
		{	
			m_App.releaseLicensedFeature(featureCode);
		}
	}
	
	/**
	 * Switches to the capture view and, after a short delay, runs onCaptureCBCTInner on the event thread.
	 *
	 * @param artefactElim when true, the X-ray capture permission check is skipped.
	 */
	public void onCaptureCBCT(boolean reReconstruct, boolean artefactElim, String datasetID, boolean impression)
	{
		if(!( artefactElim || m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg( m_CPatient )))
		{
			return;
		}

		// With surface models shown and no volume loaded, the surface view stays and only the
		// image is cleared; otherwise sub-module 1 is selected.
		if (getCurrentUI() == m_SurfaceScanUI && m_SurfaceController.hasSurfaceModels() 
		        && null ==  m_ImageController.getCImage()) {
		    setCImage(null, false);
        } else {
            selectSubModule(1);
        }
		Thread initwaiter=new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The 200 ms wait runs on its own thread so the caller is not blocked. The inner
				// call is then run on the event thread, and interruption is ignored.
				try{ Thread.sleep(200); }catch(Exception eee){}
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						onCaptureCBCTInner(reReconstruct, artefactElim, datasetID, impression);
					}
				});
			}
		});
		initwaiter.start();
	}

}
