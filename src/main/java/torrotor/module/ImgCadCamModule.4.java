package torrotor.module;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.localunit.ILocalUnitEventListener;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.tools.IPermissionService;
import sytavio.txplan.TreeTableCellRenderer;

import torrotor.res.ResImg3D;
import torrotor.ui.CadCamOrderForm;
import vallanix.tools.CadCamCaseFactory;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.cadcam.CadCamOrder;
import sellemex.iclient.ICadCamServices;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;

public class ImgCadCamModule extends JPanel implements ICadCamServices, IRxImagingModule {
	
	/**
	 * Any value above zero is passed to exportCaseFilesToDir as true.
	 */
	int m_usePatientName = 0; 

	IRxApplication m_App;

	Img3DModule m_3DModule;

	private CPatient m_patient;
	private IPermissionService m_PermissionService;
	
	// port to be used for communication with PlanScan Control if it is
	// activated (>0) or for deactivation (<=0) (if connection is already
	// made)
	private int m_PlanScanCmdPort = 0;
	// reference to unit listened to
	private LocalUnit m_listenedUnit;
	/**
	 * Opened by the listener and closed by closePlanScanCmdConnector; null means no connection is
	 * held.
	 */
	private Socket m_PlanScanCmdSocket;
	TreeTableCellRenderer m_ttcr;

	/**
	 * Pairs an STL image with a target file; onExport creates every entry with a null file.
	 */
	class ExportableStl {
		File exportFile;
		CImage cimage;

		public ExportableStl(CImage cimage, File exportFile) {
			this.cimage = cimage;
			this.exportFile = exportFile;
		}

		public File getExportFile() {
			return exportFile;
		}

		public void setExportFile(File exportFile) {
			this.exportFile = exportFile;
		}

		public CImage getCimage() {
			return cimage;
		}

		/**
		 * Returns 0 when no image is held.
		 */
		public int getImageId() {
			if (cimage != null)
				return cimage.getImageID();
			else
				return 0;
		}
	}

	/**
	 * get blob files
	 */
	private byte[] fetchRelatedCImageBinaryData(CImage caseIm) throws RemoteException, Exception {

		// get binary case file
		byte[] data = null;
		// Looks up the image of type 9 with status 1 that carries the case image's id. A lookup
		// failure propagates to the caller.
		ImageInfo imInfoSearch = new ImageInfo();
		imInfoSearch.setStatus(1);
		imInfoSearch.setImageType(9);
		imInfoSearch.setImageID(caseIm.getImageID());
		CImage binaryFileCImage = m_App.getImagingProxy().getCImage(imInfoSearch, false, false);
		// A failure reading the data is only logged, and the caller gets null.
		try {
			data = m_App.getImagingProxy().getOrigImageData(binaryFileCImage);
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}

		return data;
	}

	
	private void onLaunchCadCamScanBody() {
		RxLogWriter.LOG.debug("ScanBody design launch not implemented");
	}

	/**
	 * Nothing runs unless the permission service authorizes export at the moment of the click.
	 */
	class ExportAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		int exportActionId = 0;

		public ExportAction(int exportActionId) {
			this.exportActionId = exportActionId;
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			if (!m_PermissionService.authorizedForExport()) {
				return;
			}
			onExport(exportActionId);
		}

	}

	public int getPlanScanCmdPort() {
		return this.m_PlanScanCmdPort;
	}

	/**
	 * Does nothing when no socket is open, so a repeated deactivation or a lost connection after
	 * one is harmless.
	 */
	private void closePlanScanCmdConnector() {
		try {
			if (m_PlanScanCmdSocket != null) {
				m_PlanScanCmdSocket.close();
				m_PlanScanCmdSocket = null;
				RxLogWriter.LOG.info("CAD/CAM Module: Successfully closed PlanScan Control connection");
			}
		} catch (IOException e) {
			RxLogWriter.LOG.error("CAD/CAM Module: Error on closing PlanScan Control connection", e);
		}
	}

	/**
	 * Passes dental unit events to PlanScan Control as one text command per line over a local TCP
	 * connection.
	 */
	class PlanScanControlListener implements ILocalUnitEventListener {
		/**
		 * Connect timeout in milliseconds.
		 */
		final int TIMEOUT = 2000;
		PrintWriter m_stringWriter;

		public PlanScanControlListener() {
			m_PlanScanCmdSocket = null;
			m_stringWriter = null;
		}

		@Override
		public void deviceListChanged() {
		}

		/**
		 * open if not open or return already open socket
		 * 
		 * @return the writer of the connection, or null if none could be opened
		 */
		private synchronized PrintWriter getPrinter() {
			// Nothing is opened while the port is zero or less.
			if (m_PlanScanCmdPort <= 0) {
				return null;
			}
			// isConnected stays true once a socket has connected, even after the peer goes away;
			// only a socket nulled by closePlanScanCmdConnector or a missing writer forces a new
			// connection.
			if (m_PlanScanCmdSocket != null && m_PlanScanCmdSocket.isConnected() && m_stringWriter != null) {
				return m_stringWriter;
			}

			try {
				// The socket reference is replaced before connecting. If the connect fails, the
				// next call tries again, because the writer is still null or stale.
				m_PlanScanCmdSocket = new Socket();
				m_PlanScanCmdSocket.connect(new InetSocketAddress("localhost", m_PlanScanCmdPort), TIMEOUT);
				// Autoflush makes each println go out at once as one line-terminated command.
				m_stringWriter = new PrintWriter(m_PlanScanCmdSocket.getOutputStream(), true);
				RxLogWriter.LOG.info("CAD/CAM Module: Successfully opened PlanScan Control connection");
				return m_stringWriter;
			} catch (IOException e) {
				RxLogWriter.LOG.error("CAD/CAM Module: Could not open PlanScan Control connection : Port: " + m_PlanScanCmdPort, e);
				return null;
			}
		}

		@Override
		public void eventReceived(LocalUnitEvent event) {
			LocalUnitEvent.Types type = event.getType();

			String msg = "";
			switch (type) {
			case PLANSCAN_ACTIVATED:
				// Connecting on activation lets later commands reuse the open writer instead of
				// connecting first.
				getPrinter();
				break;
			case PLANSCAN_DEACTIVATED:
				closePlanScanCmdConnector();
				break;
            case PLANSCAN_TOGGLE_SCAN:
                msg = "cmd=togglescan";
                break;
            case PLANSCAN_CREATE_MODEL:
                msg = "cmd=createmodel";
                break;
			case PLANSCAN_STATUS_UP:
				msg = "cmd=statusup";
				break;
			case PLANSCAN_STATUS_DOWN:
				msg = "cmd=statusdown";
				break;
            case PLANSCAN_SNAPSHOT:
                msg = "cmd=snapshot";
                break;
			case CONNECTION_LOST:
				// Stops listening to the lost unit and drops writer and socket, so a later
				// activation opens a fresh connection.
				if (m_listenedUnit != null) {
					m_listenedUnit.removeEventListener(this);
				}
				m_listenedUnit = null;
				try {
					// The writer is closed and nulled before the socket so getPrinter cannot hand
					// back a writer whose socket is gone.
					if (m_stringWriter != null) {
						m_stringWriter.close();
						m_stringWriter = null;
					}
					closePlanScanCmdConnector();
				} catch (Exception e) {
					RxLogWriter.LOG.error("CAD/CAM Module: Exception while closing connection for PlanScan messages", e);
				}
				RxLogWriter.LOG.info("CAD/CAM Module:Connection to dental unit lost", true);
				break;
			default:
				break;
			}

			// An empty message means the event carries no command; only the five command events
			// reach the socket.
			if (!msg.equals("")) {
				// If the connection cannot be opened the command is dropped; only the connect
				// error is logged.
				PrintWriter writer = getPrinter();
				if (writer != null) {
					writer.println(msg);
					writer.flush();
					RxLogWriter.LOG.info("CAD/CAM Module: Sending DentalUnitEvent through PlanScan Control : " + type.toString());
				}
			}
		}

	}

	/**
	 * Dispatches on exportActionId: 1 folder export, 2 and 8 cloud export (8 as TruAbutment), 4
	 * DDX, 5 order form, 6 PlanCAD premium, 7 Ortho Studio. Other ids do nothing after the
	 * selection checks.
	 */
	private void onExport(int exportActionId) {
		// exports are blocked only when both the PlanScan and the PlanCAD
		// licences have expired and feature 57 is licensed
		boolean planScanExpired = m_App.hasFeatureExpired(31);
		boolean planCadExpired = m_App.hasFeatureExpired(32);

		boolean disableExportWhenExpired = m_App.isFeatureLicensed(57);
		if (planScanExpired && planCadExpired && disableExportWhenExpired) {

			JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, ResBase.MSG_FUNCTION_NOT_AVAILABLE_EXPIRED_LIC,
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		ArrayList<ExportableStl> exportableStls = new ArrayList<ExportableStl>();
	
		boolean exportablePlyFilesFound = false;
		boolean exportablePtsFilesFound = false;
		boolean exportableSummaryXMLFound = false;
		boolean exportable3ShapeSummaryXMLFound = false;
		boolean exportable3oxzFileFound = false;
		
		ArrayList<CImage> exportablePDFs = new ArrayList<CImage>();
		CImage selectedCaseCimage = null;
		CImage selectedOrderBinXmlCim = null;
		CadCamCaseTreeNode selectedNode = null;
		TreePath[] paths = m_ttcr.getSelectionPaths();
		CadCamOrder selectedOrder = null;
		String selectedScanId = null;
		if (paths != null && paths.length > 0) {
			// Only the last selected path is kept, so with several rows selected every earlier row
			// is ignored.
			for (TreePath path : paths) {
				selectedNode = (CadCamCaseTreeNode)path.getLastPathComponent();
			}
			// Type 2 exports just that STL and takes the case image from its parent. Type 1
			// collects every type-2 child and the PDFs of type-4 children. Type 4 also selects the
			// order.
			if (selectedNode != null && 
					selectedNode.getNodeType() == 2) {
				CImage stlCImage = selectedNode.getCImage();
				if (stlCImage != null) {
					exportableStls.add(new ExportableStl(stlCImage, null));
					// One overlay whose original file ends in ".ply", in any letter case, is
					// enough; only the first overlay of each STL is checked.
					if (!exportablePlyFilesFound) {
						if (stlCImage.getCSurfaceOverlays() != null && !stlCImage.getCSurfaceOverlays().isEmpty()) {
							CSurfaceOverlay sco = stlCImage.getCSurfaceOverlays().getFirst();
							String plyBinaryPath = sco.getSurfaceOverlay().getOriginalFile();
							if (plyBinaryPath != null && !plyBinaryPath.isEmpty() && plyBinaryPath.toLowerCase().endsWith(".ply"))
								exportablePlyFilesFound = true;
						}

					}
				}
				selectedCaseCimage = ((CadCamCaseTreeNode) selectedNode.getParent()).getCImage();
			} else if (selectedNode != null && 
					selectedNode.getNodeType() == 1) {
				selectedCaseCimage = selectedNode.getCImage();
				for (int i = 0; i < selectedNode.getChildCount(); i++) {
					CadCamCaseTreeNode childNode = (CadCamCaseTreeNode) selectedNode.getChildAt(i);
					if (childNode.getNodeType() == 2) {
						CImage stlCImage = childNode.getCImage();
						if (stlCImage != null) {
							exportableStls.add(new ExportableStl(stlCImage, null));
							if (!exportablePlyFilesFound) {
								if ( !exportablePlyFilesFound) {
									if (stlCImage.getCSurfaceOverlays() != null && !stlCImage.getCSurfaceOverlays().isEmpty()) {
										CSurfaceOverlay	sco = stlCImage.getCSurfaceOverlays().getFirst();
										String plyBinaryPath = sco.getSurfaceOverlay().getOriginalFile();
										if (plyBinaryPath != null && !plyBinaryPath.isEmpty() && plyBinaryPath.toLowerCase().endsWith(".ply"))
											exportablePlyFilesFound = true;
									}
								}
							}
						}
					} else if (childNode.getNodeType() == 4) {
						CImage xmlBinImage = childNode.getCImage();
						try {
						// Only the first subtype-141 child of each order is taken. A failed lookup
						// drops that order's PDF but not the export.
						ArrayList<CImage> pdfList = CadCamCaseFactory.fetchChildBinaryCImagesBySubtype(m_App.getImagingProxy(), xmlBinImage, 141);
						if (pdfList != null && !pdfList.isEmpty()) {
							exportablePDFs.add(pdfList.get(0));
						}
						}catch(Exception e) {
							RxLogWriter.LOG.catching(e);
						}
					}
				}
				if (selectedCaseCimage != null) {
					// a non-negative range attribute means a pts file is present
					ImageAttrib rangeAttrib = selectedCaseCimage.getAttrib(1200);
					if (rangeAttrib != null) {
						int ptsRange = rangeAttrib.getIntValue();
						if (ptsRange >= 0)
							exportablePtsFilesFound = true;
					}
					
					ImageAttrib summaryRefAttrib = selectedCaseCimage.getAttrib(1102);
					if (summaryRefAttrib != null) {
						if (summaryRefAttrib.getIntValue() > 0) 
							exportableSummaryXMLFound = true;
					}
					ImageAttrib summary3ShapeRefAttrib = selectedCaseCimage.getAttrib(1105);
					if (summary3ShapeRefAttrib != null) {
						if (summary3ShapeRefAttrib.getIntValue() > 0) 
							exportable3ShapeSummaryXMLFound = true;
					}
					 // The attribute's presence alone marks the oxz file, whatever its value.
					 ImageAttrib oxzAttrib = selectedCaseCimage.getAttrib(1122);
					 if (oxzAttrib != null) {
						 exportable3oxzFileFound = true;
					 }
				}
			} else if (selectedNode != null && 
					selectedNode.getNodeType() == 4) {
				selectedCaseCimage = ((CadCamCaseTreeNode) selectedNode.getParent()).getCImage();
				selectedOrderBinXmlCim = selectedNode.getCImage();
				selectedOrder = selectedNode.getCadCamOrderObj();
				//we try to get related pdf if any present
				try {
					ArrayList<CImage> pdfList = CadCamCaseFactory.fetchChildBinaryCImagesBySubtype(m_App.getImagingProxy(), selectedOrderBinXmlCim, 141);
					if (pdfList != null && !pdfList.isEmpty()) {
						exportablePDFs.add(pdfList.get(0));
					}
					}catch(Exception e) {
						RxLogWriter.LOG.catching(e);
					}
			}
			
		}
		//check save in progress flags, select warning message accordingly later
		boolean caseWaitingStlSaving = false;
		boolean caseWaitingZipSaving = false;
		if (selectedCaseCimage != null) {
			// Both save checks are keyed by the scan id from attribute 1103; with no case image
			// they stay false.
			selectedScanId  = selectedCaseCimage.getStringAttrib(1103);
			caseWaitingStlSaving = isLauncherForCaseWaitingStlImport(selectedScanId);
			caseWaitingZipSaving = isLauncherForCaseWaitingZipImport(selectedScanId);
		}
		
		
		// DDX export (id 4) goes on even with nothing selected; every other action needs a case
		// image, an STL or an order.
		boolean bDDX = (exportActionId == 4);
		if (!bDDX && 
				(selectedCaseCimage == null && (exportableStls == null || exportableStls.size() < 1) && selectedOrder == null)) {
			RxLogWriter.LOG.info("No rows were selected in CAD/CAM Case/STL list for export.");
			JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.L_NO_STLS_SELECTED_EXPORT, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// Export to individual StL files
		if (exportActionId == 1) {
			if (m_App.isFeatureLicensed(51)) {
				// PlanCAD STL export is not allowed while feature 51 is licensed
				JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_NO_PLANCAD_STL_EXPORT, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			} else {
				//check case waiting for STL save or ZIP save is in progress
				if (caseWaitingStlSaving) {
					JOptionPane.showMessageDialog(getMainFrame(),
							"Model files saving in progress for the selected case. Please try again in a moment.", ResImg3D.MSG_WARNING,
							JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				boolean exportableOrderPdfFound = (exportablePDFs != null) && !exportablePDFs.isEmpty();
				
				File exportDir = getExportPathSelection(exportableStls, exportablePlyFilesFound, exportablePtsFilesFound, exportableSummaryXMLFound, exportable3ShapeSummaryXMLFound, exportable3oxzFileFound, exportableOrderPdfFound);
				if (exportDir != null) {
					// canWrite is also false for a folder that does not exist, which gives the
					// same message.
					if (exportDir.canWrite()) {
							exportCaseFilesToDir(exportableStls, selectedCaseCimage, exportDir, m_usePatientName > 0, exportablePDFs, true /*normal export*/);
					}else {
						JOptionPane.showMessageDialog(getMainFrame(), "No write permission in selected folder. Please select another folder.",  ResImg3D.MSG_WARNING,
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
				
			}
		}
		
		// Cloud export
		if (exportActionId == 2 || exportActionId == 8) {
			
			// Cloud and DDX export wait on the ZIP save for the case; folder export and the two
			// launches wait on the STL save instead.
			if (caseWaitingZipSaving) {
				JOptionPane.showMessageDialog(getMainFrame(),
						"Saving in progress for the selected case. Please try again in a moment.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			LinkedList<CImage> stlImages = new LinkedList<CImage>();
			for (ExportableStl excStl : exportableStls) {
				stlImages.add(excStl.getCimage());
			}

			// With neither a case nor any STL the cloud export is only logged; the user sees no
			// message.
			if (selectedCaseCimage != null || (stlImages != null && stlImages.size() > 0)) {

				ensure3DModuleInited();
				// Tells the cloud export that the user started from an order row.
				boolean isOrderPreselected = selectedNode != null && selectedNode.getNodeType() == 4;
				CadCamCaseObj caseToExport = new CadCamCaseObj(selectedCaseCimage, stlImages, exportablePDFs, isOrderPreselected);
				RxLogWriter.LOG.info("Found " + stlImages.size() + " CAD/CAM STLs for cloud export.");
				boolean isTruAbutmentExport = exportActionId == 8;
				m_3DModule.onCloudExport(caseToExport, isTruAbutmentExport);
			}else {
				RxLogWriter.LOG.info("Found NO STLs for cloud export.");
			}
		}

		// Export to DDX

		if (exportActionId == 4) {
			if (m_App.isFeatureLicensed(51)) {
				JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_NO_PLANCAD_STL_EXPORT, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			if (caseWaitingZipSaving) {
				JOptionPane.showMessageDialog(getMainFrame(),
						"Saving in progress for the selected case. Please try again in a moment.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			ArrayList<Integer> stlImageIds = new ArrayList<Integer>();
			for (ExportableStl excStl : exportableStls) {
				stlImageIds.add(excStl.getImageId());
			}
			
			ensure3DModuleInited();
			
			RxLogWriter.LOG.info("Found " + stlImageIds.size() + " STLs for DDX export.");
			ICadCamServices serv = this;
			m_3DModule.beginDDXExport(bDDX,stlImageIds,selectedCaseCimage,serv);
			
		}

		// Open the order form
		if (exportActionId == 5) {
			RxLogWriter.LOG.debug("Open order form dlg");
			ArrayList<CImage> orderPdfCims = null;
			try {
				// Only a remote failure while fetching the PDF is tolerated, and the form then
				// opens without one; any other exception stops the form and is only logged.
				try {
					if (selectedOrderBinXmlCim != null)
						orderPdfCims = CadCamCaseFactory.fetchChildBinaryCImagesBySubtype(m_App.getImagingProxy(), selectedOrderBinXmlCim,
								141);
				} catch (java.rmi.RemoteException e) {
					RxLogWriter.LOG.catching(e);
				}

				CImage orderPdfCim = null;
				if (orderPdfCims != null && orderPdfCims.size() > 0)
					orderPdfCim = orderPdfCims.get(0);
				// view and edit data is opened
				CadCamOrderForm orderFormDlg = new CadCamOrderForm(getMainFrame(), (ICadCamServices) this, m_App.getImagingProxy(),
						m_App.getBaseProxy(), selectedCaseCimage, selectedOrderBinXmlCim, orderPdfCim, false, true, selectedOrder, m_patient,
						m_App.getCurrentUser());
				orderFormDlg.setVisible(true);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			
		}
		
		if (exportActionId == 6) { // plan cad premium revision launch
			//check case waiting for STL save or ZIP save is in progress
			if (caseWaitingStlSaving) {
				JOptionPane.showMessageDialog(getMainFrame(),
						"Model files saving in progress for the selected case. Please try again in a moment.", ResImg3D.MSG_WARNING,
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			
			// The macOS warning does not stop the launch; it still runs after the dialog closes.
			if (RxTools.isMacOS()) {
				JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_FEATURE_NOT_IN_MAC_OS, ResApp.T_CADCAM,
						JOptionPane.WARNING_MESSAGE);
			}
			launchPlanCadPremium(exportableStls, selectedCaseCimage);
		}
		
		if (exportActionId == 7) { // Ortho Studio revision launch
			//check case waiting for STL save or ZIP save is in progress
			if (caseWaitingStlSaving) {
				JOptionPane.showMessageDialog(getMainFrame(),
						"Model files saving in progress for the selected case. Please try again in a moment.", ResImg3D.MSG_WARNING,
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			if (RxTools.isMacOS()) {
				JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_FEATURE_NOT_IN_MAC_OS, ResApp.T_CADCAM,
						JOptionPane.WARNING_MESSAGE);
			}
			onLaunchOrthoStudio(exportableStls);
		} 
	}
}
