package torrotor.module;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import sytavio.txplan.TreeTableCellRenderer;

import torrotor.res.ResImg3D;
import torrotor.ui.CadCamLauncher;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import sellemex.iclient.ICadCamServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;

public class ImgCadCamModule extends JPanel 
						implements ICadCamServices, IRxImagingModule {
	boolean m_scanLicensed = false;
	boolean m_designLicensed = false;
	boolean m_scanLicReserved = false;
	boolean m_designLicReserved = false;
	IRxApplication m_App;

	private CPatient m_patient;
	
	private String m_prepStlPath;
	private String m_opposingStlPath;
	
	private String m_crownStlPath;
	private String m_crownPtsPath;
	private String m_copingStlPath;
	private String m_copingPtsPath;
	private boolean m_okToLaunch = false;

	private ArrayList<ExportableStl> m_exportableSTLs;
	TreeTableCellRenderer m_ttcr;
	
	private void onLaunchImportMillCoping() {
		final boolean planScanExpired = m_App.hasFeatureExpired(31);
		final boolean planCadExpired = m_App.hasFeatureExpired(32);
		if (planScanExpired && planCadExpired && m_App.isFeatureLicensed(57)) {
			JOptionPane.showMessageDialog(this, 
					ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE,
					ResBase.MSG_FUNCTION_NOT_AVAILABLE_EXPIRED_LIC, 
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		ensure3DModuleInited();
		// The launcher is built before the running check. If another process is active, it is
		// dropped without ever being registered.
		final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(getMainFrame(), this, m_App, m_patient, m_designLicReserved, m_scanLicReserved);		
		if(isLauncherOpenOrSaving()){
			RxLogWriter.LOG.info("CAD/CAM process already running, not able to start another process.");
			return;
		}
		// Register before any dialog or thread, so a second launch attempt is refused while this
		// one is still pending.
		addLauncherProcess(m_cadcamLauncher);
		
		m_prepStlPath = "";
		m_opposingStlPath = "";
		m_exportableSTLs = new ArrayList<ExportableStl>();
		m_okToLaunch = false;
		StlSelectionDlg stlDlg = new StlSelectionDlg(getMainFrame(), ResImg3D.L_SELECT_STLS, 1);
		stlDlg.setVisible(true);
		
		
		// worker thread waits briefly in the background, then checks licenses and launches on the event thread
		Thread initwaiter = new Thread(new Runnable() {
			public void run() {
				try{
					Thread.sleep(150);
				}catch(Exception e){	
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Requests scan and design, but requires only design.
						boolean licenseAcquired = checkCadcamLicense(true,false,true,true);		
						if (licenseAcquired) {
							closePlanScanCmdConnector();
							m_cadcamLauncher.setLicenses(m_designLicReserved,m_scanLicReserved);
							m_cadcamLauncher.onRunCadCam(m_crownStlPath, m_crownPtsPath, m_copingStlPath, m_copingPtsPath);
							// Clear the paths after handing them over. These four fields are not
							// reset when an import starts, so stale values would otherwise pass
							// the next call's file check.
							m_crownStlPath = null;
							m_crownPtsPath = null;
							m_copingStlPath = null;
							m_copingPtsPath = null;
						} else {
							JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
							endLauncherProcess(m_cadcamLauncher); 
						}				
					}
				});
			}
		});
		// The launch goes ahead only when m_okToLaunch is true and at least one crown or coping
		// path is non-null. Otherwise the launcher registered above is ended, so it does not block
		// the next launch.
		if ((m_crownStlPath == null && m_crownPtsPath == null && m_copingStlPath == null && m_copingPtsPath == null) || !m_okToLaunch )// exit, if no files have been chosen
			endLauncherProcess(m_cadcamLauncher);
		else
			initwaiter.start(); // otherwise, proceed
		// Reset after the decision so the next import starts from a false flag.
		m_okToLaunch = false;
	}
	
	private void onLaunchCadCam(final boolean scanOnly) {
		ensure3DModuleInited();
		final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(getMainFrame(), this, m_App, m_patient, m_designLicReserved, m_scanLicReserved);		
		if(isLauncherOpenOrSaving()){
			RxLogWriter.LOG.info("CAD/CAM process already running, not able to start another process.");
			return;
		}
		addLauncherProcess(m_cadcamLauncher);
		// worker thread waits briefly in the background, then checks licenses and launches on the event thread
		Thread initwaiter = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(150);
				} catch (Exception e) {
				
				}
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						boolean licenseAcquired = false;
						// Scan-only mode requires only scan. Otherwise design is requested as
						// well, but scan alone is still enough.
						if (scanOnly)
							licenseAcquired = checkCadcamLicense(true,true,false,false);	
						else
							licenseAcquired = checkCadcamLicense(true,true,true,false);		
						if (licenseAcquired) {
							m_cadcamLauncher.setLicenses(m_designLicReserved,m_scanLicReserved);
							m_cadcamLauncher.onRunCadCam();
						} else {
							JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
							endLauncherProcess(m_cadcamLauncher);
						}				
					}
				});
			}
		});
		initwaiter.start();
	}
			
	
	private void onLaunchCadCamSettings() {
		ensure3DModuleInited();
		final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(getMainFrame(), this, m_App, m_patient, m_designLicReserved, m_scanLicReserved);
		if(isLauncherOpenOrSaving()){
			RxLogWriter.LOG.info("CAD/CAM process already running, not able to start another process.");
			return;
		}
		addLauncherProcess(m_cadcamLauncher);
		Thread initwaiter = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(150);
				} catch (Exception e) {				
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// settings run without a license check, only passing on the current reservations
						m_cadcamLauncher.setLicenses(m_designLicReserved,m_scanLicReserved);
						m_cadcamLauncher.onRunSettings();
					}
				});
			}
		});
		initwaiter.start();
	}
	
	private void onOpenRestoration(final boolean designOnly) {
		ensure3DModuleInited();
		final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(getMainFrame(), this, m_App, m_patient, m_designLicReserved, m_scanLicReserved);
		if(isLauncherOpenOrSaving()){
			RxLogWriter.LOG.info("CAD/CAM process already running, not able to start another process.");
			return;
		}
		addLauncherProcess(m_cadcamLauncher);
		Thread initwaiter = new Thread(new Runnable() {
			// Unlike the other launch paths, no delay is used; the tree selection is read on the
			// event thread.
			public void run() {				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						CadCamCaseTreeNode selectedNode = null;
						// loop through selection paths instead of single selected path
						TreePath[] paths = m_ttcr.getSelectionPaths();
						CImage caseCimage;
						if ( paths != null && paths.length > 0) {
							// With several selected paths, only the last one decides the case
							// node. A node of type 2 is replaced by its parent before use.
							for (TreePath path : paths) {
								selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
								if ( selectedNode.getNodeType() == 2)
									selectedNode = (CadCamCaseTreeNode) selectedNode.getParent(); // climb up once in tree
							}	
							if (selectedNode != null ) { // found case node
								caseCimage = selectedNode.getCImage();
								RxLogWriter.LOG.info("Opening CadCam case with image id: " + caseCimage.getImageID());
								boolean licenseAcquired = false;
								if (designOnly) 
									licenseAcquired = checkCadcamLicense(false,false,true,true);	
								else
									licenseAcquired = checkCadcamLicense(true,false,true,false);	
								if (licenseAcquired) {
									m_cadcamLauncher.setLicenses(m_designLicReserved,m_scanLicReserved);
									m_cadcamLauncher.onOpenRestoration(caseCimage, selectedNode.getStlChildCimages());
								} else {
									JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
									endLauncherProcess(m_cadcamLauncher);
								}				
							} else {			
								RxLogWriter.LOG.info("Cannot open selected Cad Cam case (No case selected).");
								endLauncherProcess(m_cadcamLauncher);
							}
						}						
						else
							endLauncherProcess(m_cadcamLauncher);
					}			
				});
				
				
			}
		});
		initwaiter.start();
	}

	public void launchTest() {
		// Opens a fixed case for a fixed person through the bridge entry point, off the event
		// thread after one second.
		Thread test = new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
					Person per = new Person();
					per.setPersonID(47);
					CPerson cper = new CPerson(per, null, null);
					CPatient cpat = new CPatient(cper);
					onOpenRestorationFromPmBridge(73, cpat);
				} catch ( InterruptedException e ) {
					RxLogWriter.LOG.catching(e);
				}
			}
		};
		test.start();
	}

	@Override
	public boolean onOpenRestorationFromPmBridge(int caseImageId, CPatient cpatient) {
		boolean launchSuccessful = false;
		setPatient(cpatient);
		ensure3DModuleInited();
		final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(getMainFrame(), this, m_App, m_patient, m_designLicReserved, m_scanLicReserved);
		if(isLauncherOpenOrSaving()){
			RxLogWriter.LOG.info("CAD/CAM process already running, not able to start another process.");
			return false;
		}
		addLauncherProcess(m_cadcamLauncher);
		
		// Ids of 0 or below create a new case instead of opening one.
		if (caseImageId > 0 ) {
		
			ImageInfo imageInfo;
			LinkedList<ImageInfo> caseImageInfos = new LinkedList<ImageInfo>();
			LinkedList<ImageInfo> stlImageInfos = new LinkedList<ImageInfo>();
			
			imageInfo = new ImageInfo();
			imageInfo.setPatientID(cpatient.getPersonID());
			imageInfo.setImageType(9);
			imageInfo.setImageSubType(130);
			imageInfo.setImageID(caseImageId);			
			try {
				caseImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
			} catch (RemoteException e) {
				RxLogWriter.LOG.catching(e);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			// fetch all STL image infos of the patient; those whose parent image id
			// equals the case image id are added to the restoration case below.
			// On macOS wait briefly before issuing the next query
			if (RxTools.isMacOS()) {
				try { Thread.sleep(200); } catch (InterruptedException e) { RxLogWriter.LOG.error(e);}
			}
			// The same ImageInfo is reused, so the patient id stays set. Image id 0 widens the
			// query to every STL of the patient.
			imageInfo.setImageType(8);
			imageInfo.setImageSubType(0);
			imageInfo.setImageID(0);
			try {
				stlImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
			} catch (RemoteException e) {
				RxLogWriter.LOG.catching(e);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			// Only the first returned case info is used. If a query threw, its list stays the
			// empty list created above.
			if (caseImageInfos != null && caseImageInfos.size() > 0) {
				ImageInfo imInfo = caseImageInfos.get(0);
				CImage caseCimage=null;
				ArrayList<CImage> stlCimages = new ArrayList<CImage>();
				try {
					caseCimage = m_App.getImagingProxy().getCImage(imInfo, false, false);
				} catch (RemoteException e) {
					RxLogWriter.LOG.catching(e);
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}		
				
				if (caseCimage != null) {
					// Each STL is loaded one by one with a remote call, and the parent attribute
					// is compared on the loaded image. An STL without that attribute is skipped.
					for (ImageInfo stlImInfo : stlImageInfos) {
						CImage stlIm = null;
						try {
							stlIm = m_App.getImagingProxy().getCImage(stlImInfo, true, false);
						} catch (RemoteException e) {
							RxLogWriter.LOG.catching(e);
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
						if (stlIm!=null) {
							ImageAttrib parentAttrib = stlIm.getAttrib(625);
							if (parentAttrib != null) {
								int parentImageId = parentAttrib.getIntValue();
								if (parentImageId == caseImageId) {
									// this stl belongs to our current case, add it to the child stl list 
									stlCimages.add(stlIm);
								}
							}
						}					
					}
					RxLogWriter.LOG.info("Opening CadCam case with image id: " + caseCimage.getImageID());
					boolean licenseAcquired = checkCadcamLicense(true,false,true,false);
					if (licenseAcquired) {
						m_cadcamLauncher.setLicenses(m_designLicReserved,m_scanLicReserved);
						
						final CImage caseCImageFinal = caseCimage;
						final ArrayList<CImage> stlCimagesFinal = stlCimages;
						// The launcher runs on its own thread, so this method returns without
						// waiting. A true result means only that the launch was started.
						Thread initLauncher = new Thread(new Runnable() {
							public void run() {
								m_cadcamLauncher.onOpenRestoration(caseCImageFinal, stlCimagesFinal);
							}
						});
						initLauncher.start();
						launchSuccessful = true;
					} else {
						JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
						endLauncherProcess(m_cadcamLauncher);
					}				
				} else {
					JOptionPane.showMessageDialog(getMainFrame(), 
							"CAD/CAM Case with given image ID " + caseImageId + " was not found. Could not open case in PlanCAD Easy", 
							ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
				}
			}
		} else {
			// caseImageId <= 0, so we create a new case
			RxLogWriter.LOG.info("No existing case image id specified. Creating a new case.");
			boolean licenseAcquired = checkCadcamLicense(true,true,true,false);		
			if (licenseAcquired) {
				m_cadcamLauncher.setLicenses(m_designLicReserved, m_scanLicReserved);
				Thread initLauncher = new Thread(new Runnable() {
					public void run() {
						m_cadcamLauncher.onRunCadCam();
					}
				});
				initLauncher.start();
				launchSuccessful = true;
			} else {
				JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
				endLauncherProcess(m_cadcamLauncher);
			}
			
		}
		// False when a launcher is already active, the license check fails, or the case is not
		// found.
		return launchSuccessful;
	}
		
	private int getDaysToExpire(int featureCode) {
		int date = RxTimeTools.getDateInt();
		int expirationDate = m_App.getFeatureExpirationDate(featureCode);
		// A negative expiration date maps to -1, which checkCadcamLicense treats as expired (<=
		// 0). A zero date maps to Integer.MAX_VALUE, so that license never expires and never
		// triggers the 30-day warning.
		if (expirationDate < 0)
			return -1;
		if (expirationDate == 0)
			return Integer.MAX_VALUE;
		return RxTimeTools.getDateDiff(expirationDate, date, true);
	}
	
	/**
	 * Returns whether the launch may proceed. As a side effect it may set or release the
	 * reservation fields, and it may show modal dialogs, so it is called on the event thread in
	 * the launch paths above.
	 */
	private boolean checkCadcamLicense(boolean scanRequested, boolean scanRequired, boolean designRequested, boolean designRequired) {
		boolean okToLaunch = false;
		boolean scanLicenseOk = false;
		boolean designLicenseOk = false;
		// Checks the scan and design licenses for expiration, warns about expired or soon expiring
		// licenses, reserves the requested valid licenses and decides whether the launch may proceed.
		// Expired licenses still count as valid when the feature for expired licenses is enabled.
		boolean enableCADCAMforExpiredLicenses = m_App.isFeatureLicensed(57);
		
		String licExpiredTxt = "";
		String licWillExpireText = "";

		// Days are computed even when the license is not held; they are only used inside the
		// licensed branch.
		int daysPlanScan = getDaysToExpire(31);
		if (m_scanLicensed) {
			RxLogWriter.LOG.debug("Img3DModule:onLaunchPlanScan:license days:" + daysPlanScan);
			scanLicenseOk = true;
			// Expired (or -1) licenses still show the expired dialog below, even when they are
			// accepted through the expired-license feature.
			if (daysPlanScan <= 0  ) {
				licExpiredTxt = ResImg3D.MSG_SCAN_LIC_EXPIRED;
				scanLicenseOk = false;
				
				if(enableCADCAMforExpiredLicenses){
					scanLicenseOk = true;
				}
				
			} else if (daysPlanScan <= 30) {
				licWillExpireText += ResImg3D.MSG_SCAN_LIC_DAYS_LEFT + " " + daysPlanScan;
			}			
		}
		
		int daysPlanCad = getDaysToExpire(32);
		if (m_designLicensed) {
			RxLogWriter.LOG.debug("Img3DModule:onLaunchPlanCad:license days:" + daysPlanCad);
			designLicenseOk = true;
			if (daysPlanCad <= 0) {
				// If the scan license has already expired, switch to the combined text so a single
				// dialog covers both.
				if (licExpiredTxt.isEmpty())
					licExpiredTxt = ResImg3D.MSG_DESIGN_LIC_EXPIRED;
				else
					licExpiredTxt = ResImg3D.MSG_SCAN_AND_DESIGN_LIC_EXPIRED ;
				designLicenseOk = false;
				
				if(enableCADCAMforExpiredLicenses){
					designLicenseOk = true;
				}
				
				
			} else if (daysPlanCad <= 30) { 
				// Join the scan and design warnings with an HTML line break; the text is wrapped
				// in <html> when shown.
				if (licWillExpireText.length() > 0)
					licWillExpireText += "<br />" + ResImg3D.MSG_DESIGN_LIC_DAYS_LEFT + " " + daysPlanCad; 
				else
					licWillExpireText = ResImg3D.MSG_DESIGN_LIC_DAYS_LEFT + " " + daysPlanCad;
			}
			
		}
		if (!licExpiredTxt.isEmpty()) {
			JOptionPane.showMessageDialog(getMainFrame(),
					ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE,  
					licExpiredTxt, JOptionPane.ERROR_MESSAGE);
		}
		
		if (!licWillExpireText.isEmpty()) {
			JOptionPane.showMessageDialog(getMainFrame(), 
			ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE,
					"<html>" + licWillExpireText + "</html>", 
					JOptionPane.WARNING_MESSAGE);					
		}
		
		// re-acquire licenses only if requested and valid
		if (scanRequested && scanLicenseOk) {
			m_scanLicReserved = m_App.acquireLicensedFeature(31);
		}
		if (designRequested && designLicenseOk) {
			m_designLicReserved = m_App.acquireLicensedFeature(32);
		}
		// Decision table: if both are required, both reservations make it OK; otherwise a single
		// required license that is reserved is enough. For example, with arguments
		// (true,true,true,false), a reserved scan license passes. A reserved design license with
		// no scan reservation falls to the final else, which releases everything and returns
		// false.
		if (scanRequired && designRequired && m_scanLicReserved && m_designLicReserved) {
			okToLaunch = true;
		} else if (scanRequired && m_scanLicReserved) {
			okToLaunch = true;
		} else if (designRequired && m_designLicReserved) {
			okToLaunch = true;
		} else if (!scanRequired && !designRequired) {
			
			if (m_scanLicReserved || m_designLicReserved) {
				okToLaunch = true;
			} else { // no licenses reserved: OK only if none was requested
				if (!scanRequested && !designRequested) 					
					okToLaunch = true;					
				else {
					okToLaunch = false;
					releaseLicenses();
				}
			}
		} else { // in any other case it's never OK to launch cadcam
			okToLaunch = false;
			releaseLicenses(); // release any reserved licenses
		}
			
		RxLogWriter.LOG.info("scanRequested:" + scanRequested + "; scanRequired:" + scanRequired + "; scanReserved:" + m_scanLicReserved + "; scanOk:" + scanLicenseOk +
				"; designRequested:" + designRequested + "; designRequired:" + designRequired + "; designReserved:" + m_designLicReserved + "; designOk:" + designLicenseOk + 
				"; okToLaunch:" + okToLaunch);	
		return okToLaunch;
	}
		
}
