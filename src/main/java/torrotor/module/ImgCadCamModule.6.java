package torrotor.module;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;
import sytavio.txplan.TreeTableCellRenderer;

import torrotor.res.ResImg3D;
import torrotor.ui.CadCamLauncher;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.ICadCamServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;

public class ImgCadCamModule extends JPanel implements ICadCamServices, IRxImagingModule {

	// //////////////////////
	// CONTROL VARIABLES //
	// //////////////////////
	boolean m_scanLicensed = false;
	boolean m_designLicensed = false;
	boolean m_millingLicensed = false;
	boolean m_scanLicReserved = false;
	boolean m_designLicReserved = false;
	IRxApplication m_App;
	Img3DModule m_3DModule;
	private CPatient m_patient;
	private String m_prepStlPath; // path to 3D file for Import
	private String m_opposingStlPath; // path to 3D file for Import
	private String m_millModelStlPath; // path to 3D file for Milling Model

	private boolean m_okToLaunch = false;

	/**
	 * Starting folder for the export chooser.
	 */
	File m_modelExportDir = new File("C:\\");

	private ArrayList<ExportableStl> m_exportableSTLs;

	TreeTableCellRenderer m_ttcr;

	private boolean m_exportSTLs = true;
	private boolean m_exportPLYs = true;
	private boolean m_exportPTSs = true;
	private boolean m_export3OXZ = true;
	private boolean m_exportSummaryXML = true;
	private boolean m_exportOrderPDF = true;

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
		 * Returns 0 when no image is attached.
		 */
		public int getImageId() {
			if (cimage != null) {
				return cimage.getImageID();
			}
			return 0;
		}
	}

	private void exportTypeBinaryCImage(String exportFolder, String fileExtension, ImageInfo imInfo, String defaultExportName) {
		CImage cimage = null;
		try {
			cimage = m_App.getImagingProxy().getCImage(imInfo, false, false);
		} catch (Exception e1) {
			RxLogWriter.LOG.error(e1);
		}
		if (cimage != null) {
			// An empty stored name falls back to defaultExportName.
			String summaryFileName = cimage.getStringAttrib(623);
			if (summaryFileName.length() < 1 || summaryFileName == "") {
				summaryFileName = defaultExportName;
			}
			// The stored name's own extension is dropped and fileExtension is used instead.
			String filenameWithoutSuffix = FileTools.getFilenameBase(summaryFileName);
			String filePathWithoutSuffix = exportFolder + FileTools.getFileSeparator() + filenameWithoutSuffix;
			File file = FileTools.checkForIdenticalFilenames(filePathWithoutSuffix, fileExtension);
			byte[] data = null;
			try {
				data = m_App.getImagingProxy().getOrigImageData(cimage);
			} catch (Exception ex) {
				RxLogWriter.LOG.error(ex);
			}
			// Nothing is written when the data is missing or empty. All failures in this method
			// are only logged.
			if (data != null && data.length > 0) {
				try {
					FileTools.writeByteArr(file.getAbsolutePath(), data, false);
				} catch (Exception e) {
					RxLogWriter.LOG.info("Failed to export attachment file " + e.getMessage());
				}
			} else {
				RxLogWriter.LOG.info("Attachment content was missing " + cimage.getImageID());
			}
		}
	}

	private File getExportPathSelection(ArrayList<ExportableStl> exportableStls, boolean exportablePlyFilesFound, boolean exportablePtsFilesFound, boolean exportableSummaryXMLFound,
			boolean exportable3ShapeSummaryXMLFound, boolean exportable3oxzFileFound, boolean exportableOrderPdfFound) {

		File exportDir = null;

		try {
			// initialize export settings
			this.m_exportSTLs = false;
			this.m_exportPLYs = false;
			this.m_exportPTSs = false;
			this.m_export3OXZ = false;
			this.m_exportSummaryXML = false;
			this.m_exportOrderPDF = false;

			ArrayList<String> allTypes = new ArrayList<String>();

			if (exportableStls.size() > 0) {
				allTypes.add("stl");
				this.m_exportSTLs = true;
			}
			if (exportablePlyFilesFound) {
				allTypes.add("ply");
				this.m_exportPLYs = true;
			}
			if (exportablePtsFilesFound) {
				allTypes.add("pts");
				this.m_exportPTSs = true;
			}

			// The 3Shape filter is offered when either a 3oxz file or a 3Shape summary XML exists.
			if (exportable3oxzFileFound || exportable3ShapeSummaryXMLFound) {
				allTypes.add("3oxz");
				this.m_export3OXZ = true;
			}
			
			if (exportableSummaryXMLFound) {
				allTypes.add("xml");
				this.m_exportSummaryXML = true;
			}
			
			if (exportableOrderPdfFound) {
				allTypes.add("pdf");
				this.m_exportOrderPDF = true;
			}

			String[] allTypesArray = allTypes.toArray(new String[allTypes.size()]);

			RxFileFilter ffAll = new RxFileFilter(allTypesArray, ResBase.L_ALL_MODEL_FILES);
			RxFileFilter ffStl = new RxFileFilter(new String[] { "stl" }, "STL files");
			RxFileFilter ff3oxz = new RxFileFilter(new String[] { "3oxz" }, "3Shape export");
			RxFileFilter ffLab = new RxFileFilter(new String[] { "ply", "pts", "xml" }, "PlanCAD Premium export");
			RxFileFilter ffOrder = new RxFileFilter(new String[] { "pdf" }, "Order Form(s) export");
			
			// The system look and feel applies only while the chooser is shown. The finally block
			// restores the application look even after an exception.
			UITools.setSystemLookAndFeel();
			JFileChooser chooser = null;

			chooser = new JFileChooser(m_modelExportDir);
			chooser.setApproveButtonText(RxText.L_SELECT);
			chooser.setDialogTitle(ResImg3D.L_FOLDER_TO_EXPORT_STLS);
			chooser.addChoosableFileFilter(ffAll);
			
			
			if (exportableStls.size() > 0) {
				chooser.addChoosableFileFilter(ffStl);
			}

			if (exportable3oxzFileFound || exportable3ShapeSummaryXMLFound) {
				chooser.addChoosableFileFilter(ff3oxz);
			}

			if (exportableSummaryXMLFound && (exportablePlyFilesFound || exportablePtsFilesFound) ) { //export only when there is another filetype, not alone
				chooser.addChoosableFileFilter(ffLab);
			}
			
			if (exportableOrderPdfFound) {
				chooser.addChoosableFileFilter(ffOrder);
			}

			// With accept-all off, the chooser only ever has RxFileFilter instances. The listener
			// below relies on that for its cast.
			chooser.setAcceptAllFileFilterUsed(false);
			// The listener is added after this call, so the flags set above, which match ffAll,
			// stay in force until the user picks another filter.
			chooser.setFileFilter(ffAll);
			// The selection is the target folder, not a file.
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			chooser.setDialogType(JFileChooser.SAVE_DIALOG);

			chooser.addPropertyChangeListener("fileFilterChanged", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {

					// enable only the types contained in the newly selected filter
					ImgCadCamModule.this.m_exportSTLs = false;
					ImgCadCamModule.this.m_exportPLYs = false;
					ImgCadCamModule.this.m_exportPTSs = false;
					ImgCadCamModule.this.m_export3OXZ = false;
					ImgCadCamModule.this.m_exportSummaryXML = false;
					ImgCadCamModule.this.m_exportOrderPDF = false;

					RxFileFilter filter = ((RxFileFilter) (evt.getNewValue()));
					String[] exportFilterExtensions = filter.getFilterExtensions();

					for (String ext : exportFilterExtensions) {
						// Matching uses contains, so any extension that includes one of these
						// substrings also enables that type.
						if (ext.contains("stl")) {
							ImgCadCamModule.this.m_exportSTLs = true;
						}
						if (ext.contains("ply")) {
							ImgCadCamModule.this.m_exportPLYs = true;
						}
						if (ext.contains("pts")) {
							ImgCadCamModule.this.m_exportPTSs = true;
						}
						if (ext.contains("3oxz")) {
							ImgCadCamModule.this.m_export3OXZ = true;
						}
						if (ext.contains("xml")) {
							ImgCadCamModule.this.m_exportSummaryXML = true;
						}
						if (ext.contains("pdf")) {
							ImgCadCamModule.this.m_exportOrderPDF = true;
						}
					}

				}

			});

			chooser.showDialog(this, ResImg.L_EXPORT);
			exportDir = chooser.getSelectedFile();

		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		} finally {
			UITools.setRomexisLookAndFeel();
		}

		// Null when an exception occurred before a selection was read.
		return exportDir;
	}

	private void exportPlyModelForCimage(CImage expCImg, File targetFile, String plyBinarySourcePath) {
		byte[] attribFileByteArr = null;
		try {
			attribFileByteArr = m_App.getImagingProxy().getBinaryFile(plyBinarySourcePath);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		// A failed download leaves the array null, and nothing is written.
		if (attribFileByteArr != null) {
			try {
				RxLogWriter.LOG.info("Exporting ply file " + expCImg.getImageID() + " to " + targetFile);
				FileTools.writeByteArr(targetFile.getAbsolutePath(), attribFileByteArr, false);
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}

	private void exportBinAttachmentForCimage(CImage expCImg, File targetFile, int binaryAttribID) {
		byte[] attribFileByteArr = null;
		try {
			attribFileByteArr = m_App.getImagingProxy().getImageSpecificBinaryFile(expCImg, binaryAttribID);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		// A failed download leaves the array null, and nothing is written.
		if (attribFileByteArr != null) {
			try {
				RxLogWriter.LOG.info("Exporting bin attachment " + binaryAttribID + " to " + targetFile);
				FileTools.writeByteArr(targetFile.getAbsolutePath(), attribFileByteArr, false);
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}

	private void openSelectedCaseOrSTL(boolean designOnly) {
		// get the selected tree object
		CadCamCaseTreeNode selectedNode = null;
		TreePath[] paths = m_ttcr.getSelectionPaths();
		if (paths != null && paths.length > 0) {
			for (TreePath path : paths) {
				selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
			}
		}
		// Node type 2 is a 3D STL file and type 1 a restoration. Any other type, or no selection,
		// shows the error below.
		if (selectedNode != null && selectedNode.getNodeType() == 2) {
			// Selected 3D STL File

			// CHECK FOR LICENSE
			boolean licensed3D = m_App.isFeatureLicensed(101);

			// Viewing the STL in the 3D module requires feature 101. Otherwise only a warning is
			// shown.
			if (licensed3D) {
				ensure3DModuleInited();
				// GET THE CIMAGE!
				CImage stlCimage = selectedNode.getCImage();
				RxLogWriter.LOG.debug("View stl image with id: " + stlCimage.getImageID());
				// OPEN IT IN 3D MODULE
				m_3DModule.setSelectedWithImage(stlCimage.getImageID());
			} else {
				final String title = ResImg3D.L_3D_MODULE_NOT_LICENSED;
				final String message = ResImg3D.TIP_3D_MODULE_NOT_LICENSED;
				JOptionPane.showMessageDialog(getMainFrame(), message, title, JOptionPane.WARNING_MESSAGE);
			}

		} else if (selectedNode != null && selectedNode.getNodeType() == 1) {
			// Selected Restoration

			// TEST LICENSES
			onOpenRestoration(designOnly);

		} else {
			JOptionPane.showMessageDialog(getMainFrame(), "No Case Selected", ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.LOG.debug("FAILED to open selected Case node. Selected node NULL or NODE_TYPE not specified?");
		}
	}

	public void deleteTempExportedSTLs() {
		if (m_exportableSTLs != null) {
			for (ExportableStl stlFile : m_exportableSTLs) {
				File file = stlFile.getExportFile();
				if (file != null && file.isFile()) {
					if (!file.delete()) {
						RxLogWriter.LOG.info("FAILED to delete temporary STL file " + file.getName());
					}
				}
			}

			// Entries are dropped even when their file could not be deleted. A null list stays
			// null.
			m_exportableSTLs = new ArrayList<ExportableStl>();
		}
	}

	@Override
	public void onLaunchBrowseSTLs() {

		// IF THERE IS NO VALID LICENSE, INFORM THE USER:
		boolean planScanExpired = m_App.hasFeatureExpired(31);
		boolean planCadExpired = m_App.hasFeatureExpired(32);

		// Both features must be expired, and the message and early return happen only when feature
		// 57 is licensed. Otherwise the flow continues.
		if (planScanExpired && planCadExpired && m_App.isFeatureLicensed(57)) {
			JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, ResBase.MSG_FUNCTION_NOT_AVAILABLE_EXPIRED_LIC, JOptionPane.ERROR_MESSAGE);
			return;
		}

		ensure3DModuleInited();

		// init the cadcamLauncher

		final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(this.getMainFrame(), this, m_App, m_patient, m_designLicReserved, m_scanLicReserved);

		// The launcher is built before this check. When another process is running it is dropped
		// without being registered, so there is nothing to end.
		if (isLauncherOpenOrSaving()) {
			RxLogWriter.LOG.info("CAD/CAM process already running, not able to start another process.");
			return;
		}

		// From here on, each path must either start the launcher or call endLauncherProcess, or
		// the busy check above keeps rejecting new launches.
		addLauncherProcess(m_cadcamLauncher);

		// SELECT THE STLs FILE TO OPEN
		m_prepStlPath = "";
		m_opposingStlPath = "";
		m_exportableSTLs = new ArrayList<ExportableStl>();

		m_okToLaunch = false;

		StlSelectionDlg stlDlg = new StlSelectionDlg(getMainFrame(), ResImg3D.L_SELECT_STLS, 0);
		stlDlg.setVisible(true);

		// launch after a short delay on the event dispatch thread
		final Thread initwaiter = new Thread(new Runnable() {

			@Override
			public void run() {

				// The loop body runs exactly once because of the break below. The 150 ms sleep
				// only delays the hand-off, and an interrupted sleep is ignored.
				while (true) {
					try {
						Thread.sleep(150);
					} catch (Exception e) {
					}

					// The license check, dialogs and launcher calls run on the event dispatch
					// thread, not on this worker thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {

							// TEST LICENSES
							boolean licenseAcquired = checkCadcamLicense(true, false, true, true);

							if (licenseAcquired) {
								closePlanScanCmdConnector();
								m_cadcamLauncher.setLicenses(m_designLicReserved, m_scanLicReserved);
								m_cadcamLauncher.onRunCadCam(m_prepStlPath, m_opposingStlPath);
							} else {
								JOptionPane.showMessageDialog(ImgCadCamModule.this.getMainFrame(), ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
								endLauncherProcess(m_cadcamLauncher);
							}
						}
					});

					break;

				}
			}
		});
		
		// Line 389 clears m_okToLaunch and nothing in this method sets it again, so the launch
		// happens only if it is set true between there and here. Every other outcome ends the
		// launcher process registered at line 382.
		if(m_prepStlPath != null && m_opposingStlPath != null && m_okToLaunch) {
			initwaiter.start();
		} else {
			endLauncherProcess(m_cadcamLauncher);
		}
		
		// Reset so a later call never inherits approval from this run.
		m_okToLaunch = false;	//reset
	}

	private void onLaunchImport3M() {

		ensure3DModuleInited();

		// init the cadcamLauncher

		final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(this.getMainFrame(), this, m_App, m_patient, m_designLicReserved, m_scanLicReserved);

		if (isLauncherOpenOrSaving()) {
			RxLogWriter.LOG.info("CAD/CAM process already running, not able to start another process.");
			return;
		}

		addLauncherProcess(m_cadcamLauncher);

		// launch after a short delay on the event dispatch thread
		final Thread initwaiter = new Thread(new Runnable() {

			@Override
			public void run() {

				while (true) {
					try {
						Thread.sleep(150);
					} catch (Exception e) {
					}

					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {

							// TEST LICENSES
							boolean licenseAcquired = checkCadcamLicense(true, false, true, true);

							if (licenseAcquired) {

								m_cadcamLauncher.setLicenses(m_designLicReserved, m_scanLicReserved);
								m_cadcamLauncher.onRunCadCamImport3M();
							} else {
								JOptionPane.showMessageDialog(ImgCadCamModule.this.getMainFrame(), ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
								endLauncherProcess(m_cadcamLauncher);
							}
						}
					});

					break;

				}
			}
		});

		// Unlike the STL browse and milling model launches, no selection dialog or approval flag
		// gates this start.
		initwaiter.start();

	}

	@Override
	public void onLaunchImportMillModel() {
		boolean licenseExpired = false;

		if (m_millingLicensed) {
			if (m_App.hasFeatureExpired(58)) {
				licenseExpired = true;
			}
		} else {
			// without a milling license, a scan or design license is enough
			boolean planScanExpired = m_App.hasFeatureExpired(31);
			boolean planCadExpired = m_App.hasFeatureExpired(32);

			if (planScanExpired && planCadExpired) {
				licenseExpired = true;
			}
		}

		// IF THERE IS NO VALID LICENSE, INFORM THE USER:
		if (licenseExpired && m_App.isFeatureLicensed(57)) {
			JOptionPane.showMessageDialog(ImgCadCamModule.this, ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, ResBase.MSG_FUNCTION_NOT_AVAILABLE_EXPIRED_LIC, JOptionPane.ERROR_MESSAGE);
			return;
		}

		ensure3DModuleInited();

		// init the cadcamLauncher

		final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(this.getMainFrame(), this, m_App, m_patient, m_designLicReserved, m_scanLicReserved);

		if (isLauncherOpenOrSaving()) {
			RxLogWriter.LOG.info("CAD/CAM process already running, not able to start another process.");

			return;
		}
		addLauncherProcess(m_cadcamLauncher);

		// SELECT THE STLs FILE TO OPEN
		m_millModelStlPath = null;
		m_exportableSTLs = new ArrayList<ExportableStl>();

		m_okToLaunch = true;	//open import milling model
		
		StlSelectionDlg stlDlg = new StlSelectionDlg(getMainFrame(), ResImg3D.L_SELECT_STLS, 2);
		stlDlg.setVisible(true);

		// launch after a short delay on the event dispatch thread
		final Thread initwaiter = new Thread(new Runnable() {
			
			@Override
			public void run() {

				while (true) {
					try {
						Thread.sleep(150);
					} catch (Exception e) {
					}

					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {

							// TEST LICENSES
							boolean licenseAcquired = false;

							if (m_millingLicensed) {
								licenseAcquired = checkCadcamMillingLicense();
							} else {
								// Without a milling license, an existing scan or design license
								// flag is enough and no milling license is checked.
								licenseAcquired = m_scanLicensed || m_designLicensed;
							}

							if (licenseAcquired) {
								closePlanScanCmdConnector();
								m_cadcamLauncher.onRunCadCam(m_millModelStlPath);
								// Cleared after launching so a later import cannot reuse this
								// path.
								m_millModelStlPath = null;
							} else {
								JOptionPane.showMessageDialog(ImgCadCamModule.this.getMainFrame(), ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
								endLauncherProcess(m_cadcamLauncher);
							}
						}
					});

					break;
				}
			}
		});

		// Unlike the STL browse path, an empty milling model path also blocks the launch.
		// m_okToLaunch was set true at line 535, so a cleared flag or a missing path means no
		// launch.
		if(m_millModelStlPath != null && !m_millModelStlPath.isEmpty() && m_okToLaunch) {
			initwaiter.start();
		} else {
			endLauncherProcess(m_cadcamLauncher);
		}
		
		// Reset so a later call never inherits approval from this run.
		m_okToLaunch = false;	//reset
		
	}

}
