package torrotor.module;
import java.awt.Component;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import norrevia.NorreVia;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.RxPanel;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.capture.IArtefactCtrl;
import torrotor.capture.SmartPanRecoverer;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCubeUI;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import valroro.types.CWorklistEntry;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule,
		IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {
	
	public IImagingProxy				m_ImagingProxy;
	public LinkedList<ImageInfo>		m_CTImages;
	public IRxApplication				m_App;
	public Device				m_ClientWorkstation;
	private SettingsDelegator m_SettingsDelegator;
	public CWorklistEntry				m_WorklistEntry;
	private IImagingServices		m_ImagingServices;		
	public VoxelCubeUI					m_VoxelCubeUI;
	private JPanel						m_MainPanel;
  	private JPanel						m_ToolPanel;
	public ImageController m_ImageController;
	
	private NorreVia						m_NORREVIA;
	
	public CPatient						m_CPatient;
	
	protected CUser m_CUser;
	public JPanel							m_ToolBarPanel;
	
	// set when the scan code of a captured image requires vertical stitching
	protected boolean					m_VerticalStitchingMode = false;
	
	/**
	 * Reset to 1000 and lowered by initStitching to the smallest stitch position found.
	 */
	private double m_MinStitchX = 1000;
	private double m_MinStitchY = 1000;
	private Module3dFeatureQueryHelper m_featureQueryHelper;
	
	private String m_CurrentImage;
	
	private boolean						m_3DCapturing = false;
	
	/**
	 * Opens the CBCT capture dialog.
	 * @param reReconstruct ask the user for the re-reconstruction method
	 * @param artefactElim run artefact elimination instead of a new capture
	 * @param old_frameset_id dataset ID to use, may be null
	 * @param impression capture an impression
	 */
	public void onCaptureCBCTInner( boolean reReconstruct, final boolean artefactElim, String old_frameset_id, final boolean impression) {
		
		if (m_VoxelCubeUI.isBusy()) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}
		
		String host = m_SettingsDelegator.getStringVal(1, true);
		int port = m_SettingsDelegator.getIntVal(1);
		
		Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		
		if (isViewer == false) {
			if (host == null || host.length() == 0 || port < 0) {
				JOptionPane.showMessageDialog(this,
						ResImg3D.MSG_RECO_NOT_CONFIGURED, null,
						JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		
		// the viewer always uses a fixed reconstruction server address
		if (isViewer) {
			host = "10.0.0.5";			
			port = 5000;
		}
		
		// Cleared here because initStitching can only set it, never reset it.
		m_VerticalStitchingMode = false;
		
		CBCTCaptureDlg captureDlg;
		
		try {
			
			IArtefactCtrl artefactCtrl = null;
			Component parent = null;
			
			// Created once and then reused, so later calls keep the host and port given at
			// creation even if the settings have changed.
			if (m_NORREVIA == null) {
				m_NORREVIA = new NorreVia(null, host, port);
			}
			
			if (artefactElim == false) {
				// clear the current image and hide the UI during capture
				setCImage(null, false);
				m_CurrentImage = null;
				m_VoxelCubeUI.getController().resetData(m_VoxelCubeUI.getUIKey());
				m_MainPanel.setVisible(false);
				m_ToolPanel.setVisible(false);
				m_ToolBarPanel.setVisible(false);
			} else {
				CImage cimage = m_ImageController.getCImage();
				if (cimage != null) {
					m_VoxelCubeUI.m_ReReconstruct = false;
					
					// Any positive value stops artefact elimination before a dataset ID is
					// requested.
					int oldimageID = cimage.getIntAttrib(8);
					
					if (oldimageID > 0) {
						// artefact removal is not available for this image
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_UNABLE_RUN_ARTIFACT_REMOVAL, ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// use the dataset ID stored with the current image
					old_frameset_id = cimage.getStringParam(605); 
					if (old_frameset_id == null || old_frameset_id.trim().length() < 1) {
						// otherwise look it up
						old_frameset_id = getDataSetID(cimage, m_NORREVIA, host, port, false, false);
					}
					
					if (old_frameset_id == null) {
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID, ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else {
					// let the UI know it's a re-reconstruction,
					// not a standard reco
					m_VoxelCubeUI.m_ReReconstruct = true;
					
					if (reReconstruct) {
						// let the user select the re-reconstruction method
						// with or without HU correction
						String[] opts = {ResImg3D.L_RERECONSTRUCTION_WITH_HU_CORRECTION,
								ResImg3D.L_RERECONSTRUCTION_WITHOUT_HU_CORRECTION};
						
						Object o = JOptionPane.showInputDialog(m_VoxelCubeUI,
								ResImg3D.MSG_RERECONSTRUCTION,
								ResApp.L_RERECONSTRUCTION,
								JOptionPane.QUESTION_MESSAGE,
								null,
								opts,
								opts[0]);
						
						// A cancelled choice returns null. The panels are shown again before
						// returning.
						if (o == null) {
							m_MainPanel.setVisible(true);
							m_ToolPanel.setVisible(true);
							m_ToolBarPanel.setVisible(true);
							return;
						} else if (o == opts[0]) {
							m_VoxelCubeUI.m_HUCorrection = true;
						} else {
							m_VoxelCubeUI.m_HUCorrection = false;
						}
						
						// we don't know the frameset id, get a new one
						if (old_frameset_id == null) {
							old_frameset_id = getDataSetID(cimage, m_NORREVIA, host, port, false, false);
						}
					} else {
						// we don't know the frameset id,
						old_frameset_id = getDataSetID(cimage, m_NORREVIA, host, port, false, false);
					}
					
					if (old_frameset_id == null) {
						return;
					}
				}
				
				// These are set only for artefact elimination. A new capture passes null for both.
				artefactCtrl = m_VoxelCubeUI;
				parent = m_VoxelCubeUI.getPanel(CubeOrientation.DIR_Z).getSlicePanelPainter();
			}
			
			boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
			
			captureDlg = new CBCTCaptureDlg(m_App.getMainFrame(), parent, this,
					m_NORREVIA, m_ImagingProxy, host, port, m_CPatient, m_CUser,
					m_WorklistEntry, m_ClientWorkstation.getDeviceID(), artefactElim, artefactCtrl, old_frameset_id, dicomfullEnabled, impression);

			// Stays true until finishCaptureCBCT runs, which may happen later on the event thread.
			m_3DCapturing = true;
			
			RxLogWriter.LOG.debug("Img3DModule:onCaptureCBCTInner:calling captureDlg.setVisible(true):"+captureDlg.m_DialogClosed);
			captureDlg.setVisible(true);
			RxLogWriter.LOG.debug("Img3DModule:onCaptureCBCTInner:return from captureDlg.setVisible(true):"+captureDlg.m_DialogClosed);

			if (captureDlg.m_DialogClosed)
				finishCaptureCBCT(artefactElim, impression, captureDlg);
			else {
				RxLogWriter.LOG.debug("Img3DModule:onCaptureCBCTInner:dialog is still showing, waiting for it to close...");
				// the dialog may return before it is closed, so wait for it in the background
				final CBCTCaptureDlg tmpCaptureDlg = captureDlg;
				// The dialog can return from setVisible while it is still open, so this thread
				// polls m_DialogClosed every 100 ms and then passes finishCaptureCBCT back to the
				// Swing event thread. An interrupt or other exception only ends the wait early;
				// the finish step still runs.
				Thread waiter = new Thread(() -> {
					try {
						// wait till dialog is closed
						do {
							Thread.sleep(100);
						} while (!tmpCaptureDlg.m_DialogClosed);
					} catch(Exception e) {
						// do nothing
					}
					
					SwingUtilities.invokeLater (() -> {
							finishCaptureCBCT(artefactElim, impression, tmpCaptureDlg);
					});
				});
				waiter.start();
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + e, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
		} finally {
			// Runs on every exit, including the early returns and the case where the dialog is
			// still open, so the panels hidden for a new capture are always shown again.
			m_MainPanel.setVisible(true);
			m_ToolPanel.setVisible(true);
			m_ToolBarPanel.setVisible(true);
		}
	}
	
	private void finishCaptureCBCT(final boolean artefactElim,
			final boolean impression, final CBCTCaptureDlg captureDlg) {
		final LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();
		boolean multicapture = false;

		RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:"+captureDlg.getReturnValue());
		
		try {
				// Cleared first so the flag is reset even when a later step returns early or
				// throws.
				m_3DCapturing = false;

				if (artefactElim == false) {
					m_MainPanel.setVisible(true);
					m_ToolPanel.setVisible(true);
					m_ToolBarPanel.setVisible(true);
				}
				
				// The finally block still runs after this return, so the cube is shown and the
				// lookup table is refreshed.
				if (m_NORREVIA.wasIt2DImage()) {
					// a 2D image was captured, there is no volume to open
					m_VoxelCubeUI.setVisible(true);
					m_ImagingServices.setSelectedWithCDImages(null);
					return;
				}
				
				// Any other return value only switches to sub-module 0, and nothing is opened.
				if (captureDlg.getReturnValue() == 0) {
					if (captureDlg.getSavedImages().size() < 1) {
						RxLogWriter.LOG.debug("SAVED:" + captureDlg.getSavedImage());
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + ResImg3D.MSG_NO_IMAGE_RECEIVED, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
						captureDlg.resetSavedImage();
						return;
					}
					
					// For impression captures, no image is opened and the saved images are not
					// reset here.
					if (!impression) {
						// reset UI and open selected images when receiving the event
						setCImage(null, false);
						multicapture = initStitching(captureDlg.getSavedImages(), imagesToOpen);
						
						if (multicapture == false) {
							RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:only one volume:calling setCImage");
								CImage proface_scan = null;
								boolean profaceCaptured = false;
								boolean cbctCaptured = false;
								boolean proface_in_list = false;
								int c = 0;
								// If several type 8 images were saved, the last one becomes
								// proface_scan.
								for (CImage caps : captureDlg.getSavedImages()) {
									if (caps.getImageType() == 8) {
										profaceCaptured = true;
										RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:ProFace image found in SavedImages:"+c);
										proface_scan = caps;
										if (m_CTImages != null) {
											for (ImageInfo ii : m_CTImages) {
												if (ii.getImageID() == proface_scan.getImageID()) {
													proface_in_list = true;
													break;
												}
											}
										} else
											m_CTImages = new LinkedList();
									} else if (caps.getImageType() == 5)
										cbctCaptured = true;
									c++;
								}
								
								boolean combinedCapture = false;
								if (profaceCaptured && cbctCaptured) {
									combinedCapture = true;
								}
								
								if (combinedCapture) {
									ImageInfo imageInfo = new ImageInfo(proface_scan.getImageInfo());
									if (m_CTImages == null) {
										m_CTImages = new LinkedList();
									}
									m_CTImages.addFirst(imageInfo);
									
									boolean resetCurrentImage = false;
									setImageList(m_CTImages, false, resetCurrentImage);
								}
								else if (profaceCaptured && proface_scan != null) {
									// The second argument is true only when the scan is not
									// already in m_CTImages.
									setCImage(proface_scan, !proface_in_list);
								}
								
								// a ProFace scan in first place is opened only when ProFace is enabled
								if (captureDlg.getSavedImages().getFirst() == null
										|| captureDlg.getSavedImages().getFirst().getImageType() != 8
										|| m_featureQueryHelper.isProFaceEnabled()) {
									// When a type 8 image comes first and there are more images,
									// the second image is opened instead of the first.
									if (captureDlg.getSavedImages().getFirst().getImageType() == 8 && captureDlg.getSavedImages().size() > 1) {
										setCImage(captureDlg.getSavedImages().get(1), true);
									}
									else if (!profaceCaptured || proface_scan == null || combinedCapture) {
										setCImage(captureDlg.getSavedImages().getFirst(), true);
									}
								}
							
							// Every saved image goes to the case list, including type 8 images
							// that were not opened.
							for (CImage cimage : captureDlg.getSavedImages()) {
								CDecodedImage cdimage = new CDecodedImage(cimage);
								updateFileModuleCaseList(cdimage);
							}
							captureDlg.resetSavedImage();
						} else {
							RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:multiple volumes:adding to list:"+captureDlg.getSavedImages().size());
							// multiple volumes captured, need to stitch
							for (CImage cimage : captureDlg.getSavedImages()) {
								ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
								
								if (m_CTImages == null) {
									m_CTImages = new LinkedList();
								}
								
								if (imageInfo.getImageType() == 8 && !m_featureQueryHelper.isProFaceEnabled()) {
									continue;
								}
								
								// addFirst puts the images at the head of the list in reverse
								// capture order. Type 8 images are skipped when ProFace is
								// disabled.
								m_CTImages.addFirst(imageInfo);
							}
							boolean resetCurrentImage = false;
							setImageList(m_CTImages, false, resetCurrentImage);
						}
					}
				} else {
					selectSubModule(0);
				}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + e, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
		} finally {	
			m_VoxelCubeUI.setVisible(true);
			
			// With several volumes, the case list update and resetSavedImage are held back until
			// stitching completes, because the stitching callback still reads the saved images.
			// onStitch is posted with invokeLater, so it runs only after this method, including
			// this finally block, has returned.
			if (multicapture) {
				final Runnable onStitchingFinished = () -> {
					// update the captured images in the case list and File module after stitching
					RxLogWriter.LOG.debug("Img3DModule.finishCaptureCBCT(): update captured images to File module after stitching");
					for (CImage cimage : captureDlg.getSavedImages()) {
						CDecodedImage cdimage = new CDecodedImage(cimage);
						updateFileModuleCaseList(cdimage);
					}
					captureDlg.resetSavedImage();
				};
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						onStitch(imagesToOpen, m_VerticalStitchingMode, onStitchingFinished);
					}
				});
			}
			
			m_VoxelCubeUI.lookupTableChanged();
		}
	}
	
	/**
	 * Collects the stitching details of the captured volumes: the stitching direction
	 * and the minimum stitching position
	 * @param  capturedImages the captured images
	 * @param  returnList an empty list, filled with the IDs of the images to open for stitching
	 * @return true if stitching is needed, false otherwise
	 */
	protected boolean initStitching(LinkedList<CImage> capturedImages, LinkedList<Integer> returnList) {
		try {
			
			ImageParam ip;
			
			int cbctCount = 0;
			for (CImage cimage : capturedImages) {
				if (cimage.getImageType() == 5) {
					if (cimage.getRawImage() != null) {
						cbctCount++;
					}
				}
			}
			// Only CBCT images (type 5) that carry raw data count. With one or none, returnList
			// and the stitch minimums are left untouched.
			if (cbctCount <= 1)	{
				return false;
			}
			
			// 1000 is the starting value that each position must undercut. For X positions 40 and
			// 12.5, m_MinStitchX ends at 12.5. If no image has the parameter, it stays at 1000.
			m_MinStitchX = 1000;
			m_MinStitchY = 1000;			
			
			for (CImage cimage : capturedImages) {
				ip = cimage.getImageParam(1000);
				if (ip != null) {
					if (((int)ip.getDoubleValue()) == 203 || 
						((int)ip.getDoubleValue()) == 216 || 
						((int)ip.getDoubleValue()) == 225 || 
						((int)ip.getDoubleValue()) == 320) {
						// This only ever sets the flag. It is cleared in onCaptureCBCTInner before
						// each capture, so one matching scan code makes the whole set vertical.
						m_VerticalStitchingMode = true;
					}
				} 
				
				ImageParam ipxpos = cimage.getImageParam(601);
				ImageParam ipypos = cimage.getImageParam(602);
				if (ipxpos != null && ipxpos.getDoubleValue() < m_MinStitchX) {
					m_MinStitchX = ipxpos.getDoubleValue();
				}
				if (ipypos != null && ipypos.getDoubleValue() < m_MinStitchY) {
					m_MinStitchY = ipypos.getDoubleValue();
				}
				
				// Every captured image is listed for opening, not just the CBCT volumes that were
				// counted above.
				returnList.add(new Integer(cimage.getImageID()));
			}
			
		} catch (Exception e) {
			RxLogWriter.LOG.error("Init stitching failed!", e);
		}
		
		// Also reached after an exception, so callers may get true with a partly filled
		// returnList.
		return true;
	}
	
	/**
	* Stitching for the viewer is not supported here
	* @return always null
	*/
	@Override
	public CImage stitchForViewer(LinkedList<CImage> imagesToStitch) {
		return null;
	}
	
	/**
	 * Triggered by Viso Viewer to initiate stitching with list of volumes
	 * 
	 * @return just null, this method will not return a stitched image!
	 */
	@Override
	public CImage stitchForViso(LinkedList<CImage> imagesToStitch) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				boolean resetCurrentImage;

				if (m_CTImages == null)
					m_CTImages = new LinkedList();
				
				resetCurrentImage = true;
				final LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();			
				// All of this runs on the event thread. Each volume is queued for stitching and
				// also added to the head of m_CTImages.
				for (CImage image : imagesToStitch) {
					imagesToOpen.add(image.getImageID());
					
					ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
					m_CTImages.addFirst(imageInfo);
				}
				
				setImageList(m_CTImages, true, resetCurrentImage);
				
				// onStitch needs the module on screen, so this thread polls isShowing every 100 ms
				// before posting it. Viso stitching always uses vertical mode.
				Thread waiter = new Thread(new Runnable() {
					public void run() {
						while (!Img3DModule.this.isShowing()) { // wait until the module is shown
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}
						
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								onStitch(imagesToOpen, true);
							}
						});
					}
				});
				waiter.start();
			}
		});
		
		// return null, this method does not return a CImage object, it only shows the module that will be used for stitching!
		return null;
	}
	
	@Override
	public void reconstructSmartPan(IImagingServices didapiServices) {
		String host = m_SettingsDelegator.getStringVal(1, true);
		int port = m_SettingsDelegator.getIntVal(1);
		
		// The viewer override used for CBCT capture does not apply here, so a configured host and
		// port are required.
		if (host == null || host.length() == 0 || port < 0) {
			JOptionPane.showMessageDialog(this,
					ResImg3D.MSG_RECO_NOT_CONFIGURED, null,
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		// test if DIDAPI is on
		boolean didapiOk = false;
		// A null services object is treated as DIDAPI being unavailable.
		if (didapiServices != null) {
			didapiOk = didapiServices.isDidapiAvailable();
		}
		
		if (!didapiOk) {
			JOptionPane.showMessageDialog(this, ResImg.MSG_DIDAPI_NOT_AVAILABLE, null, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		if (m_NORREVIA == null) {
			m_NORREVIA = new NorreVia(null, host, port);
		}
		
		// get a dataset ID for the SmartPan
		String id = getDataSetID(null, m_NORREVIA, host, port, true, false);
		// A null or empty dataset ID ends the call without any message.
		if (id != null && id.length() > 0) {			
			SmartPanRecoverer recoverer = new SmartPanRecoverer(
						m_NORREVIA, didapiServices, m_ImagingProxy, this, host, port, m_ClientWorkstation.getDeviceID());
			
			recoverer.startRecovery(id, m_CUser.getPersonID(), m_CPatient, isPatientPregnant());
		}
		return;
	}
	
	/**
	 * Returns false when no patient is set or no dental record service is registered.
	 */
	private boolean isPatientPregnant() {
		boolean isPregnant = false;
		
		IDentalRecordServices dentalRecord =
				(IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
		
		if (m_CPatient != null && dentalRecord != null) {
			isPregnant = dentalRecord.isPatientPregnant();
		}
		
		return isPregnant;
	}
}
