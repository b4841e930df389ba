/*
 * Shows a patient's CAD/CAM cases in a tree table, with each case's surface-scan STLs and lab
 * orders as children, and starts scan, design, import, export and external-launch workflows on the
 * selected row. initModule, then loadServices, then createFxUI (which runs createUI and
 * createUpperToolBar) must be called in that order, because the license flags, app reference and
 * permission service set there decide which buttons exist and whether their actions run.
 * setPatient clears the tree and rebuilds it on a background thread in updateCaseList; the menu,
 * export and open handlers later read nodes back through the selection paths of m_ttcr. Every
 * launch goes through a CadCamLauncher registered in m_runningLaunchers, and the launcher's phases
 * decide canClose, isBusyOnBackground and whether an export must wait. Licenses are reserved in
 * checkCadcamLicense or checkCadcamMillingLicense and freed in releaseLicenses.
 */
package torrotor.module;
import java.awt.Cursor;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import javafx.embed.swing.SwingNode;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.localunit.LocalUnit;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.tools.IPermissionService;
import belsatec.ui.FadeBoxPanel;

import sytavio.txplan.DynamicTreeTableModel;
import sytavio.txplan.JTreeTable;
import sytavio.txplan.TreeTableCellRenderer;
import sytavio.txplan.TreeTableModel;

import renvitec.res.ImagingLabels;
import torrotor.ui.CadCamLauncher;

import vallanix.res.ResResource;
import ralradex.tools.RxLogWriter;
import sellemex.cadcam.CadCamOrder;
import sellemex.iclient.ICadCamServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.res.app.ResApp;
import belsatec.ui.CadCamAnimatedPanel;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import vallanix.tools.CadCamCaseFactory;
import cyrerex.LAFConstants;
import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import java.awt.Color;
import java.awt.Desktop;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import javafx.application.Platform;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javax.swing.AbstractButton;
import javax.swing.Action;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.RomexisToolBar;
import ralradex.tools.FileTools;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.rmi.RemoteException;
import belsatec.localunit.ILocalUnitEventListener;
import belsatec.localunit.LocalUnitEvent;
import torrotor.ui.CadCamOrderForm;
import ralradex.tools.RxTools;
import sellemex.cadcam.CadCamCaseObj;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageInfo;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Scanner;
import java.util.regex.Pattern;
import javax.swing.JDialog;
import javax.swing.ToolTipManager;
import belsatec.tools.DbTools;
import ralradex.tools.RxTimeTools;
import ralradex.typesg.LaunchTarget;
import valroro.types.CWorklistEntry;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.JFileChooser;
import belsatec.uikit.RxFileFilter;
import solmetra.types.CPerson;
import solmetra.typesg.Person;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.awt.Frame;
import javax.swing.JButton;
import javax.swing.JTextField;
import belsatec.iadmin.IAdminModule;
import belsatec.uikit.RxDialog;
import torrotor.surfacescan.SurfaceScanSelectionDlg;
import ralradex.types.RxSettings;
import sellemex.iclient.I3DImagingServices;
import sellemex.model_3d_export.StlFileWriter;
import java.util.Calendar;
import java.util.Iterator;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.types.CommandLine;
import torrotor.ui.CadCamMassImportDlg;
import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import solmetra.iclient.IPatientModule;
import solmetra.typesg.Device;

/**
 * Serves both as the module's Swing panel and as the ICadCamServices provider. initModule
 * registers this instance under that interface, so other modules call back into its case list,
 * order saving and launcher registry.
 */
public class ImgCadCamModule extends JPanel implements ICadCamServices, IRxImagingModule {

	private static final long serialVersionUID = 1L;

	/**
	 * Built at the end of createUI from the task, button and title arrays. Its four sections are
	 * new restorations, import, export and the patient's cases.
	 */
	FadeBoxPanel 	m_FadePanel;                 
	/**
	 * Set once in initModule from features 31, 32 and 58. createUI and createUpperToolBar read
	 * them to choose which tasks appear, so initModule must run before the UI is built.
	 */
	boolean			m_scanLicensed = false;
	boolean			m_designLicensed = false;
	boolean			m_millingLicensed = false;
	/**
	 * True while checkCadcamLicense or checkCadcamMillingLicense holds an acquired license. Every
	 * new CadCamLauncher receives these values, and only releaseLicenses clears them, so a
	 * reservation survives from one launch to the next.
	 */
	boolean         m_scanLicReserved = false;
	boolean         m_designLicReserved = false;
	boolean         m_millingLicReserved = false;

	/**
	 * Read in initModule from a global setting that defaults to 0. A value above 0 makes the
	 * normal STL export write into a subfolder named after the patient.
	 */
	int m_usePatientName = 0;

	/**
	 * Handed to the 3D module in ensure3DModuleInited together with the patient.
	 */
	CUser						m_CUser;
	
	/**
	 * Source of the proxies, license checks, settings and main frame. It is set in initModule and
	 * nearly every method here depends on it.
	 */
	IRxApplication m_App;
	JPanel m_VolumePanel;
	/**
	 * Does the STL viewing, deletion and cloud and DDX export. It comes from the service provider
	 * in initModule, or ensure3DModuleInited creates it when that gave null.
	 */
	Img3DModule m_3DModule;
	
	/**
	 * Changed only through setPatient. updateCaseList does nothing while it is null; the
	 * launchers, the selection dialog and the patient-folder export read it.
	 */
	private CPatient m_patient = null;
	
	private IPermissionService m_PermissionService;
	
	/**
	 * Written by StlSelectionDlg, either as a browsed file path or as a staged temp file path, and
	 * read by the launch methods after the dialog closes. Both fields are reset to empty strings
	 * before each prep/opposing dialog.
	 */
	private String m_prepStlPath;
	private String m_opposingStlPath;

	/**
	 * Mode-1 dialog results. They are cleared back to null once onLaunchImportMillCoping hands
	 * them to the launcher.
	 */
	private String m_crownStlPath;
	private String m_crownPtsPath;

	private String m_copingStlPath;
	private String m_copingPtsPath;

	/**
	 * Mode-2 dialog result. It is null before the dialog and again after a successful hand-off,
	 * and the launch check in onLaunchImportMillModel tests exactly this field.
	 */
	private String m_millModelStlPath;
	
	/**
	 * Set true by StlSelectionDlg.onOK after the queued scans are written. The launch methods read
	 * it right after the dialog returns and then reset it to false.
	 */
	private boolean m_okToLaunch = false;
	
	/**
	 * Holds the upper toolbar. The import ContextMenu is shown relative to it, and getSwingNode
	 * hands it to the host.
	 */
	SwingNode m_SwingNode;

	/**
	 * Starting folder of the next Browse in the STL dialog; it becomes the parent folder of each
	 * chosen file.
	 */
	File m_prevStlBrowsePath = new File("C:\\");
	/**
	 * Starting folder of the export chooser. exportCaseFilesToDir replaces it with each export
	 * target so the next export opens there.
	 */
	File m_modelExportDir = new File("C:\\");

	/**
	 * Local TCP port of the command socket, read from a local setting in createUI. With zero or
	 * less, getPrinter never connects and no commands are sent.
	 */
	private int m_PlanScanCmdPort = 0;

	/**
	 * Unit whose events PlanScanControlListener receives. It is replaced when the application
	 * reports a newly connected unit and cleared on CONNECTION_LOST.
	 */
	private LocalUnit m_listenedUnit;
	
	/**
	 * Shared by all PlanScanControlListener instances. closePlanScanCmdConnector closes it and
	 * sets it to null, after which the next getPrinter call connects again.
	 */
	private Socket m_PlanScanCmdSocket;
	
	/**
	 * Ids passed to ExportAction and dispatched in onExport. 2 and 8 run the same cloud branch,
	 * with 8 setting the abutment flag; 4 is the only id that may run with nothing selected.
	 */
	public static final int EXPORT_ACTION_3D_MODEL = 1; 
	public static final int EXPORT_ACTION_CLOUD = 2;
	public static final int EXPORT_ACTION_DDX = 4;
	public static final int EXPORT_ACTION_ORDER = 5;
	public static final int EXPORT_ACTION_PREMIUM_LAUNCH = 6;
	public static final int EXPORT_ACTION_ORTHO_LAUNCH = 7;
	public static final int EXPORT_ACTION_CLOUD_TRU_ABUTMENT = 8;

	/**
	 * Match the int given to StlSelectionDlg: 0 asks for prep and opposing STLs, 1 for crown and
	 * coping STL and pts files, and 2 for one milling model.
	 */
	static final int STL_SELECT_MODE_PREP_OPPOSING = 0; 
	static final int STL_SELECT_MODE_MILL_COPING = 1; 
	static final int STL_SELECT_MODE_MILL_MODEL = 2;
	
	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	/**
	 * Scans picked with the dialog's Select button, each paired with the temp file that onOK
	 * writes it to. The list is replaced before every dialog and its files are removed by
	 * deleteTempExportedSTLs.
	 */
	private ArrayList<ExportableStl> m_exportableSTLs; 

	/**
	 * Pairs a stored surface-scan image with the file it will be written to. onExport creates
	 * entries with a null file; exportCaseFilesToDir or onLaunchOrthoStudio sets the file just
	 * before exportExportableStl, which needs it.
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
		 * Returns 0 when no image is attached, so id lists built from these entries get a 0
		 * instead of an exception.
		 */
		public int getImageId() {
			
			if(cimage != null)
				return cimage.getImageID();
			else
				return 0;
		}
	}

//------------Case tree------------

    final String columnNames[] = { ResBase.L_CASE_NAME, ImagingLabels.L_ImageDate, ResImg.L_BROWSER_LAST_UPDATED, ResBase.L_ARRAY_SIZE, ResBase.L_COMMENTS };
    final String setterMethodNames[] = { "setImageName", "setImageDate", "setLastUpdated", "setArraySize", "setComments" }; 
    /**
     * Parallel to columnNames by index: column i is read through the getter named at index i, and
     * each of these getters exists on CadCamCaseTreeNode. For example, the size column comes from
     * getArraySize.
     */
    final String getterMethodNames[] = { "getImageName", "getImageDate", "getLastUpdated", "getArraySize", "getComments" };
    /**
     * Column types by the same index. Only the first column carries TreeTableModel.class; the
     * other four are String columns.
     */
    final Class classes[] = { TreeTableModel.class, String.class, String.class, String.class, String.class };
    /**
     * Parent of all case rows. updateCaseList and clearCaseList rebuild its children, and each
     * child added here is a CadCamCaseTreeNode of type 1.
     */
    DefaultMutableTreeNode m_root;
    DynamicTreeTableModel m_dttm;
    /**
     * Holds the tree selection. Every handler in this class finds its target row through
     * m_ttcr.getSelectionPaths().
     */
    TreeTableCellRenderer m_ttcr;
    JTreeTable m_jtt;
    JScrollPane m_scroll;
    
    /**
     * updateMenuItems sets the visibility and text of each item before every right-click show.
     */
    JPopupMenu m_popupMenu;
	JMenuItem m_openMenuItem;
	JMenuItem m_openDesignOnlyMenuItem;
	JMenuItem m_inactivateItem;
	JMenuItem m_editOrderItem;
	JMenuItem m_viewOrderItem;
	
	/**
	 * Decide which file kinds exportCaseFilesToDir writes. getExportPathSelection, its filter
	 * listener, launchPlanCadPremium and export3ShapeFilesToDir set them before their exports, and
	 * the values carry over between exports.
	 */
	private boolean m_exportSTLs = true;
	private boolean m_exportPLYs = true;
	private boolean m_exportPTSs = true;
	private boolean m_export3OXZ = true;
	private boolean m_exportSummaryXML = true;
	private boolean m_exportOrderPDF = true;
	
	/**
	 * Registry of active CadCamLauncher instances. Launch methods add one before starting; failure
	 * paths here, or calls through ICadCamServices, remove it with endLauncherProcess. canClose,
	 * isBusyOnBackground and the export waits all read it.
	 */
	ArrayList<CadCamLauncher> m_runningLaunchers = new ArrayList<>();

	/**
	 * One row of the case tree: nodeType 1 is a case, 2 an STL under a case and 4 a lab order
	 * under a case. Only case nodes allow children, and the model's isLeaf override relies on
	 * that.
	 */
	public class CadCamCaseTreeNode extends DefaultMutableTreeNode {

		CImage cimage;
		/**
		 * The default 0 matches no branch in the menu, open or export handlers.
		 */
		int nodeType = 0;
		ArrayList<CImage> stlChildCimages; 
		int attachmentOrderNum;
		CadCamOrder cadCamOrder;
		
		/**
		 * objectValue is what the tree shows. updateCaseList passes the case name, the STL comment
		 * or the order name, with the image id as a fallback for the first two.
		 */
		public CadCamCaseTreeNode(Object objectValue, CImage cimage, int nodeType) {
			super(objectValue);

			this.cimage = cimage;
			this.nodeType = nodeType;
			// only case nodes (type 1) hold STL children
			if(nodeType == 1) {
				setAllowsChildren(true);
			} else {
				setAllowsChildren(false);
			}
		}

		public CImage getCImage() {
			
			if(cimage != null)
				return cimage;
			else
				return null;
		}

		/**
		 * Case rows show the case-name attribute and STL rows the comment; other types and empty
		 * values fall back to the image id. For example, an unnamed case with id 512 shows "512".
		 * The method needs a non-null cimage.
		 */
		public String getImageName()
		{
			String caseNameAttrib = "";

			if (nodeType == 1) {
				caseNameAttrib = cimage.getStringAttrib(CImage.AT_CADCAM_CASENAME);
			} else if(nodeType == 2) {
				caseNameAttrib = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
			}

			if (caseNameAttrib == null || caseNameAttrib.isEmpty()) {
				caseNameAttrib = Integer.toString(cimage.getImageID());
			}

			return caseNameAttrib;
		}
		
		/**
		 * Returns "-" when no image is attached; the same holds for getLastUpdated below.
		 */
		public String getImageDate()
		{
			String imDate = "-";
			if(cimage != null) {
				imDate = cimage.getImageDateTime();
			}
			return imDate;
		}

		public String getLastUpdated() {

			String imDate = "-";
			if(cimage != null)
			{
				imDate = cimage.getUpdatedDateTime();
			}
			return imDate;
		}
		
		/**
		 * Formats the width and height attributes with a multiplication sign, e.g. 640 and 480
		 * give "640 × 480". A zero or negative side gives "-".
		 */
		public String getArraySize()
		{
			int width = cimage.getIntAttrib(CImage.AT_WIDTH) ;
			int height = cimage.getIntAttrib(CImage.AT_HEIGHT) ;
			
			if(width > 0 && height > 0) {
				return width + " " + "\u00D7" + " "+ height;
			} else {
				return "-";
			}
			
		}
		
		/**
		 * Returns the comment attribute's string, or "-" when the attribute is missing.
		 */
		public String getComments()
		{
			ImageAttrib commentAttr = cimage.getAttrib(CImage.AT_IMAGE_COMMENTS);
			
			if(commentAttr != null)
				return commentAttr.getStringValue();
			else
				return "-";
		}
		
		public void setNodeType(int nodeType) {
			this.nodeType = nodeType;
		}
		
		public int getNodeType() {
			return nodeType;
		}
		
		/**
		 * Stores the list instance built in updateCaseList; onOpenRestoration later passes this
		 * same list to the launcher.
		 */
		public void setStlChildCimages(ArrayList<CImage> stlChildCimages) {
			this.stlChildCimages = stlChildCimages;
		}
		
		public ArrayList<CImage> getStlChildCimages() {
			return stlChildCimages;
		}
		
		/**
		 * Attaches the decoded order to an order row; updateCaseList always passes 0 as the
		 * number.
		 */
		public void addOrderObject(Integer i_attachmentOrderNum, CadCamOrder i_cadCamOrder)
		{
			this.attachmentOrderNum = i_attachmentOrderNum;
			this.cadCamOrder = i_cadCamOrder;
		}
		
		public CadCamOrder getCadCamOrderObj()
		{
			return this.cadCamOrder;
		}
		
		public Integer getOrderObjectOrdNum()
		{
			return this.attachmentOrderNum;
		}
	}
	
	/**
	 * Adding the same instance twice leaves a single entry; a null launcher is only logged.
	 */
	public void addLauncherProcess(CadCamLauncher launcher)
	{
		if (launcher != null) {
			
			if (!m_runningLaunchers.contains(launcher)) {
				m_runningLaunchers.add(launcher);
			} else {
				RxLogWriter.LOG.info("addLauncherProcess(): launcher was in list already");
			}
			
		} else {
			RxLogWriter.LOG.info("addLauncherProcess(): launcher was empty");
		}
	}
	
	/**
	 * Returns true only when the launcher was present and has been removed. The contains test runs
	 * before the lock is taken.
	 */
	public boolean endLauncherProcess(CadCamLauncher launcher)
	{
		if (launcher != null && m_runningLaunchers.contains(launcher)) {
		
			synchronized (m_runningLaunchers) {
				
				RxLogWriter.LOG.info("endImportProcess(): ending...");
				return m_runningLaunchers.remove(launcher);
			}
			
		} else {
			RxLogWriter.LOG.info("endImportProcess(): launcher was not found in list");
		}
		
		return false;
	}
	
	
	/**
	 * Looks at launchers whose scan id equals scanId, ignoring case. Without tryingReopen, any
	 * match means busy. With it, a launcher that is opening, saving, waiting to move or moving
	 * means busy, while one still importing STL or ZIP data is marked reopened and counts as not
	 * busy. Because each match overwrites the flag, the last matching launcher with one of these
	 * phases decides. A null or empty scanId, or an empty registry, gives false.
	 */
	public boolean isLauncherInProcess(String scanId, boolean tryingReopen)
	{
		boolean isLauncherInProcess = false;

		if (!m_runningLaunchers.isEmpty()) {
			
			if (scanId != null && !scanId.isEmpty()) {
				
				for (CadCamLauncher launcher : m_runningLaunchers) {
					
					String launcherScanId = launcher.getScanId();
					if (launcherScanId != null && launcherScanId.equalsIgnoreCase(scanId)) {

						RxLogWriter.LOG.info("isLauncherInProcess(): scan import still in progress: " + scanId);
						
						if (tryingReopen) {
							
							if (launcher.isInOpenPhase() ||
									launcher.isInSavingPhase() ||
									launcher.isWaitingMovePhase() ||
									launcher.isInMovingPhase()) {
								isLauncherInProcess = true;
							} else  if (launcher.isInStlImportPhase() || launcher.isInZipImportPhase()){
								// a launcher still importing may be reopened
								isLauncherInProcess = false;
								launcher.setIsReopened();
							}
							
						} else {
							isLauncherInProcess = true;
						}
					}
				}

			}
		}
	
		return isLauncherInProcess;
	}
	
	/**
	 * True if any registered launcher is in the init, open, saving, waiting-move, moving or
	 * STL-import phase; the ZIP-import phase is not counted. Every launch method refuses to start
	 * while this is true, and canClose returns its negation.
	 */
	public boolean isLauncherOpenOrSaving()
	{
		boolean isLauncherInProcess = false;

		if (!m_runningLaunchers.isEmpty()) {
			
			for (CadCamLauncher launcher : m_runningLaunchers) {
					
					String launcherScanId = launcher.getScanId();

					if (launcher.isInInitPhase() ||
							launcher.isInOpenPhase() ||
							launcher.isInSavingPhase() ||
							launcher.isWaitingMovePhase() ||
							launcher.isInMovingPhase() ||
							launcher.isInStlImportPhase())
					{
						RxLogWriter.LOG.info("isLauncherOpenOrSaving(): scan import in progress: " + launcherScanId);
						isLauncherInProcess = true;
					}
			}
		}
		
		return isLauncherInProcess;
	}
		
		/**
		 * True as soon as a launcher for the same scan id (case ignored) is moving or importing
		 * STL or ZIP data. Launchers for other cases are ignored, and a null scanId matches
		 * nothing.
		 */
		public boolean isAnotherLauncherForSameCaseInImportPhase(String scanId)
		{
			for (CadCamLauncher launcher : m_runningLaunchers) {
					
					String launcherScanId = launcher.getScanId();

					if (launcherScanId != null && launcherScanId.equalsIgnoreCase(scanId))
					{
						RxLogWriter.LOG.info("isAnotherLauncherForSameCaseInImportPhase(): scan launcher in progress: " + scanId);
						
						if ((launcher.isInMovingPhase() ||
								launcher.isInStlImportPhase() ||
								launcher.isInZipImportPhase())) {
							return true;
						}
					}
			}
			
		return false;
	}
	
	/**
	 * Narrower check used before STL file export and the two preset launches. Only the moving and
	 * STL-import phases count, so a case busy with ZIP import alone gives false.
	 */
	public boolean isLauncherForCaseWaitingStlImport(String scanId)
	{
		for (CadCamLauncher launcher : m_runningLaunchers) {
				
				String launcherScanId = launcher.getScanId();

				if (launcherScanId != null && launcherScanId.equalsIgnoreCase(scanId))
				{
					RxLogWriter.LOG.info("isAnotherLauncherForSameCaseInImportPhase(): scan launcher in progress: " + scanId);
					
					if ((launcher.isInMovingPhase() ||
							launcher.isInStlImportPhase())) {
						return true;
					}
				}
		}
		
	return false;
}

	/**
	 * Used before cloud and DDX export: the moving, STL-import and ZIP-import phases all count for
	 * the matching scan id.
	 */
	@Override
	public boolean isLauncherForCaseWaitingZipImport(String scanId)
	{
		for (CadCamLauncher launcher : m_runningLaunchers) {
				
				String launcherScanId = launcher.getScanId();

				if (launcherScanId != null && launcherScanId.equalsIgnoreCase(scanId))
				{
					RxLogWriter.LOG.info("isAnotherLauncherForSameCaseInImportPhase(): scan launcher in progress: " + scanId);
					
					if ((launcher.isInMovingPhase() ||
							launcher.isInStlImportPhase() ||
							launcher.isInZipImportPhase())) {
						return true;
					}
				}
		}
		
	return false;
}
	
	/**
	 * Searches only the direct children of m_root, which are case rows, for the given image id. It
	 * returns that case's STL list (empty, not null, for a case without STLs after updateCaseList)
	 * or null when no case matches.
	 */
	public ArrayList<CImage> getCurrentCaseSTLs(int imageId) {
		
		int casesCount = m_root.getChildCount();
		
		for (int n = 0; n < casesCount; n++) {
			
			CadCamCaseTreeNode caseNode = (CadCamCaseTreeNode)m_root.getChildAt(n);
			
			if (caseNode.getCImage().getImageID() == imageId) {
				return caseNode.getStlChildCimages();
			}
		}
		
		return null;
	}

	/**
	 * The module may close only when no launcher is in an open or saving phase; this is the same
	 * test that blocks new launches.
	 */
	@Override
	public boolean canClose()
	{
		boolean isLauncherOpenOrSaving = isLauncherOpenOrSaving();
		RxLogWriter.LOG.debug("process running:" + isLauncherOpenOrSaving);
	
		return !isLauncherOpenOrSaving;
	}
	
	//JavaFx
	boolean m_CreateUIDone = false;
	JPanel m_ImportPanel;
	
	@Override
	public boolean createUIDone() {
		return m_CreateUIDone;
	}
	/**
	 * Builds the JavaFX content and marks the UI as created. createPanel in turn calls createUI,
	 * which builds the Swing side.
	 */
	@Override
	public Node createFxUI() {
		
		Node module_content = createPanel();
		
		m_CreateUIDone = true;
		
		return module_content;
	}
	
	/**
	 * Stacks two shadow cards in a VBox: the Swing toolbar from createUpperToolBar (inside
	 * m_SwingNode) on top, and the titled card with the case tree (inside a second SwingNode)
	 * below. createUI must run before setContent, because it creates m_VolumePanel.
	 */
	public Node createPanel() {

		VBox module_content = new VBox(16.0d);
	
		//label Title light
		Label temp_label3 = new Label(ResResource.L_PATIENT_DATA);
		temp_label3.setId("hero-label");
		
		//buttons
		ToggleButton sort_carousel = FxTools.createImageToggleButton( "i_sort_carousel_primary.png", "i_sort_carousel_selected.png");
		ToggleButton sort_category = FxTools.createImageToggleButton( "i_sort_category_primary.png", "i_sort_category_selected.png");
		ToggleButton sort_tiles = FxTools.createImageToggleButton( "i_sort_tiles_primary.png", "i_sort_tiles_selected.png");
		ToggleGroup g1 = new ToggleGroup();
		sort_tiles.setToggleGroup(g1);
		sort_category.setToggleGroup(g1);
		sort_carousel.setToggleGroup(g1);
		sort_tiles.getStyleClass().add("pill-left");
		sort_category.getStyleClass().add("pill-center");
		sort_carousel.getStyleClass().add("pill-right");
		sort_carousel.setSelected(true);
		HBox sort_buttons = new HBox(0.0d, sort_carousel, sort_category, sort_tiles);
		
		ToggleButton settings = FxTools.createImageToggleButton( "i_browser_settings_primary.png", "i_browser_settings_selected.png");
		
		//buttons group
		HBox filter_buttons_1 = new HBox(16.0d, sort_buttons, settings);
		new HBox(64.0d, filter_buttons_1);
		
		
        //swingNode	
		SwingNode browser = new SwingNode();
		// Asks JavaFX to cache the rendered Swing content, favouring speed over quality.
		browser.setCache(true);
		browser.setCacheHint(CacheHint.SPEED);
		
		createUI();
		browser.setContent(m_VolumePanel);

		// Letting the browser and its card grow in both directions gives the case list all the
		// space under the toolbar.
		VBox.setVgrow(browser, Priority.ALWAYS);
		HBox.setHgrow(browser, Priority.ALWAYS);
		
		//card holding the title and the swingNode
		FxTools.ShadowCard card3 = FxTools.createShadowCard(16, temp_label3, browser);		
		VBox.setVgrow(card3.m_ShadowGroup, Priority.ALWAYS);
		HBox.setHgrow(card3.m_ShadowGroup, Priority.ALWAYS);
		
		
		//adding the uppertoolbar to module_content 
		m_SwingNode = new SwingNode();
		m_SwingNode.setCache(true);
		m_SwingNode.setCacheHint(CacheHint.SPEED);
		
		JPanel tools = createUpperToolBar();
		
		m_SwingNode.setContent(tools);
		FxTools.ShadowCard card4 = FxTools.createShadowCard(0, m_SwingNode);	
		// CSS padding in the order top, right, bottom, left: 4, 16, 2 and 16 pixels.
		card4.m_Card.setStyle("-fx-padding:4 16 2 16;");
		HBox.setHgrow(card4.m_ShadowGroup, Priority.ALWAYS);
		module_content.getChildren().add(card4.m_ShadowGroup);
		
		module_content.getChildren().add(card3.m_ShadowGroup);
		VBox.setVgrow(module_content, Priority.ALWAYS);
		HBox.setHgrow(module_content, Priority.ALWAYS);
		
		return module_content;
		
	}
	


	
	/**
	 * Toolbar and task-panel action for one export id. It does nothing unless the permission
	 * service authorizes export, and otherwise hands the id to onExport.
	 */
	class ExportAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		int exportActionId = 0;
		public ExportAction(int exportActionId) {
			this.exportActionId = exportActionId; 
		}
		public void actionPerformed(ActionEvent arg0) {
			if(!m_PermissionService.authorizedForExport()){
				return; 
			}
			onExport(exportActionId);
		}

	}

	
	/**
	 * Builds the Swing side: the case tree table with its popup menu and mouse handling, three
	 * task columns whose entries depend on the license flags and local settings, the
	 * open-restoration buttons, and the FadeBoxPanel that holds them. It then hooks the
	 * dental-unit listener and the command keys. Because it reads m_App, the license flags and
	 * CLocalSettings, initModule must already have run.
	 */
	public void createUI() {

		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		m_VolumePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// The root is a plain DefaultMutableTreeNode; only its descendants are cast to
		// CadCamCaseTreeNode by the handlers.
		m_root = new DefaultMutableTreeNode("Root");

		// The model gets the column and method-name arrays above. The override below ties leaf
		// status to CadCamCaseTreeNode's allowsChildren flag.
		m_dttm = new DynamicTreeTableModel(m_root, columnNames, this.getterMethodNames, this.setterMethodNames, classes){
			//The root is never a leaf; other nodes are leaves only when they have no children and allow none
			public boolean isLeaf(Object node){
				if(node == this.getRoot()){
					return false;
				}
				// super.isLeaf alone would turn a case with no STLs or orders into a leaf.
				// Requiring allowsChildren to be false as well keeps such a case shown as a
				// branch.
				return super.isLeaf(node) && !((TreeNode) node).getAllowsChildren();
			}
		};

		//Sets up a renderer. This tells the renderer which JTree and DDTM to be asociated with
		m_ttcr = new TreeTableCellRenderer(this.m_dttm);

		//Sets up the JTreetable. This is an extended JTable that listens for an extended JTree. This class extended JTree to be used as its cell renderer
		m_jtt = new JTreeTable(m_ttcr);

		//Listens to the JTreeTable
		m_dttm.setTreeTable(m_jtt);

		m_scroll = new JScrollPane(m_jtt);

		m_popupMenu = new JPopupMenu();
		
		// Opens the selected row: an STL goes to the 3D view, and a case goes to onOpenRestoration
		// with both licenses requested. updateMenuItems changes this item's label per row type.
		m_openMenuItem = new JMenuItem(ResImg3D.L_OPEN);
		m_openMenuItem.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) { 
				openSelectedCaseOrSTL(false); 
			} 
		} );
		m_popupMenu.add(m_openMenuItem);
		
		// Same as open, but with designOnly true, so only the design license is required.
		m_openDesignOnlyMenuItem = new JMenuItem(ResImg3D.L_OPEN_DESIGN_ONLY);
		m_openDesignOnlyMenuItem.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) { 
				openSelectedCaseOrSTL(true); 
			} 
		} );
		m_popupMenu.add(m_openDesignOnlyMenuItem);
		
		// Inactivates the last selected row. STL and case images go straight to the 3D module's
		// deleteImage. An order first asks for confirmation and then deletes its PDF children
		// (subtype 141) before its own XML image. The tree is reloaded afterwards in every case,
		// even when nothing matched.
		m_inactivateItem = new JMenuItem(ResImg3D.L_INACTIVATE);
		m_inactivateItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The 3D module performs the deletion, so it must exist before any branch runs.
				ensure3DModuleInited();
				CadCamCaseTreeNode selectedNode = null;
				TreePath tps[] = m_ttcr.getSelectionPaths();
				// With several paths selected, the loop leaves selectedNode at the last one.
				if (tps != null && tps.length > 0){
					for (TreePath tp : tps)
						selectedNode = (CadCamCaseTreeNode) tp.getLastPathComponent();
				}
				if(selectedNode!=null && selectedNode.getNodeType()==2) {
					CImage stlCimage = selectedNode.getCImage();
					RxLogWriter.LOG.debug("Inactivate stl image with id: "+stlCimage.getImageID());
					m_3DModule.deleteImage(stlCimage);;
				}else if(selectedNode!=null && selectedNode.getNodeType()==1) {
					 CImage nodeCimage = selectedNode.getCImage();
					 m_3DModule.deleteImage(nodeCimage);
				}else if(selectedNode!=null && selectedNode.getNodeType()==4) {
					int ret = JOptionPane.showConfirmDialog(m_3DModule, ResImg3D.Q_INACTIVATE_LAB_ORDER,RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
					if(ret==JOptionPane.YES_OPTION) {
						CImage xmlBinImage = selectedNode.getCImage();
						ArrayList<CImage> pdfBinImages= null;
						try {
							// A failed lookup is only logged; pdfBinImages stays null and only the
							// XML image is deleted.
							pdfBinImages = CadCamCaseFactory.fetchChildBinaryCImagesBySubtype(m_App.getImagingProxy(), xmlBinImage, 141);
						} catch (Exception e1) {
							RxLogWriter.LOG.error(e1);
						}
						if(pdfBinImages!=null && pdfBinImages.isEmpty()==false) {
							for (CImage pdfBinImage : pdfBinImages) {
								m_3DModule.deleteImage(pdfBinImage,false);
							}
						}
						m_3DModule.deleteImage(xmlBinImage,false);
					}
				}else {
					RxLogWriter.LOG.debug("FAILED to inactivate selected Case node. Selected node NULL or NODE_TYPE not specified?");
				}
				updateCaseList();
			}
		});
		m_popupMenu.add(m_inactivateItem);
		
		// Shows the PDF of the selected order; viewOrderPdf ignores rows that are not orders.
		m_viewOrderItem = new JMenuItem(ResImg3D.L_VIEW_ORDER_PDF);
		m_viewOrderItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				
				CadCamCaseTreeNode selectedNode = null;
				TreePath tps[] = m_ttcr.getSelectionPaths();
				if (tps != null && tps.length > 0){
					for (TreePath tp : tps)
						selectedNode = (CadCamCaseTreeNode) tp.getLastPathComponent();
				}
				viewOrderPdf(selectedNode);
			}
		});
		m_popupMenu.add(m_viewOrderItem);
		
		// Calls onExport with the order-form id 5 directly, not through ExportAction.
		m_editOrderItem = new JMenuItem(ResImg3D.L_EDIT_ORDER_FORM);
		m_editOrderItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				onExport(5);
			}
		});
		m_popupMenu.add(m_editOrderItem);
		
		m_jtt.addMouseListener(new MouseAdapter() {

			// A press below the last row clears the selection. A left double-click opens the
			// selected row, and a right click selects the row under the pointer and shows the
			// popup menu.
			public void mousePressed(MouseEvent me) {
				RxLogWriter.LOG.debug("mouse press..");
				int rh = m_jtt.getRowHeight();
				int rmar = m_jtt.getRowMargin();
				int rc = m_jtt.getRowCount();
				// rarea is the pixel height taken by the rows. For example, 5 rows of height 20
				// with margin 1 give 105, so a press at y = 120 is below the list.
				int rarea = (rh + rmar) * rc;
				int mousey_onlist = me.getY();
				// A press below the last row clears the selection
				if (mousey_onlist > rarea) {
					RxLogWriter.LOG.debug("Deselection...");
					TreePath tps[] = (m_ttcr
							.getSelectionPaths());
					if (tps != null && tps.length > 0) {
						m_ttcr.removeSelectionPaths(tps);
					}
				}

				if (SwingUtilities.isLeftMouseButton(me)) {
					if (m_ttcr.getSelectionCount() > 0
							&& me.getClickCount() > 1) {
						CadCamCaseTreeNode selectedNode = null;
						TreePath tps[] = (m_ttcr
								.getSelectionPaths());
						if (tps != null && tps.length > 0) {
							for (TreePath tp : tps)
								selectedNode = (CadCamCaseTreeNode) tp.getLastPathComponent();
						}
						// A double-click on an order row shows its PDF. On any other row, STLs
						// included, it opens the restoration; onOpenRestoration climbs from an STL
						// to its case.
						if(selectedNode!=null && selectedNode.getNodeType()==4) {
							viewOrderPdf(selectedNode);
						}else {
							onOpenRestoration(false);
						}
						
					} else if (m_ttcr.getSelectionCount() > 0
							&& me.getClickCount() == 1) {
					}
				} else if (SwingUtilities.isRightMouseButton(me)) {
					// The right click first moves the selection to the clicked row, so the popup
					// acts on the row under the pointer.
					Point p = me.getPoint();
					int rowNumber = m_jtt.rowAtPoint(p);
					ListSelectionModel model = m_jtt.getSelectionModel();
					model.setSelectionInterval(rowNumber, rowNumber);
					CadCamCaseTreeNode selectedNode = null;
					TreePath tps[] = (m_ttcr
							.getSelectionPaths());
					
					// Menu items are adjusted before the menu is shown; with no selection the menu
					// is hidden instead.
					updateMenuItems();
					if (tps != null && tps.length > 0) {
						m_popupMenu.pack();
						m_popupMenu.validate();
						m_popupMenu.show(me.getComponent(), me.getX(),
								me.getY());
					} else {
						RxLogWriter.LOG.debug("No selection, don't show popup menu");
						m_popupMenu.setVisible(false);
					}

				}

			}
		});

		m_VolumePanel.add(this.m_scroll);

		// The action id is the index of the pressed task button
		AbstractAction launchActions = new AbstractAction() {
			// The ids line up with the title arrays built below. With scan and design licensed, 0
			// starts scan and design, 1 scan only and 2 settings. With scan alone, 0 is scan only
			// and 1 settings. Without a scan license, 0 is settings. Ids with no task do nothing.
			public void actionPerformed(ActionEvent ae) {

				if (m_scanLicensed) {
					if (m_designLicensed) {
						if (ae.getID() == 0) onLaunchCadCam(false);
						if (ae.getID() == 1) onLaunchCadCam(true);
						if (ae.getID() == 2) onLaunchCadCamSettings();
						if (ae.getID() == 3); // Do Nothing
						
					}else {
						if (ae.getID() == 0) onLaunchCadCam(true);
						if (ae.getID() == 1) onLaunchCadCamSettings();
						if (ae.getID() == 2);
					}
				}else {
					if (ae.getID() == 0) onLaunchCadCamSettings();
					if (ae.getID() == 1);
				}
			}

		};

		JPanel input_tasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		input_tasks.setOpaque(false);

		String[] input_task_titles = new String[0];
		String[] input_task_hints = new String[0];
		Icon[] input_task_icons = new Icon[0];

		// Titles, hints and icons must have equal lengths, because the loop below indexes all
		// three with the same counter.
		if (m_scanLicensed) {

			if (m_designLicensed) {
				input_task_titles = new String[] {ResImg.L_SCAN_AND_DESIGN, ResImg.L_SCAN_ONLY, ResImg3D.L_SETTINGS };
				input_task_hints = new String[] {ResImg.TIP_SCAN_AND_DESIGN, ResImg.TIP_SCAN_ONLY, ResImg3D.TIP_SETTINGS };

				input_task_icons = new Icon[] { ResImg3D.loadIcon("i_plancad_newscan.png"),
						ResImg3D.loadIcon("i_plancad_newscan_only.png"), ResImg3D.loadIcon("i_plancad_settings.png") };

			} else {
				input_task_titles = new String[] { ResImg.L_SCAN_ONLY, ResImg3D.L_SETTINGS };
				input_task_hints = new String[] {ResImg.TIP_SCAN_ONLY, ResImg3D.TIP_SETTINGS };

				input_task_icons = new Icon[] { ResImg3D.loadIcon("i_plancad_newscan_only.png"),
						ResImg3D.loadIcon("i_plancad_settings.png") };

			}

		} else {
			input_task_titles = new String[] { ResImg3D.L_SETTINGS };
			input_task_hints = new String[] {ResImg3D.TIP_SETTINGS };

			input_task_icons = new Icon[] { ResImg3D.loadIcon("i_plancad_settings.png") };

		}

		// input_panels is never filled; it only gives the loop its length, so one
		// PseudoButtonPanel is made per task index.
		JPanel[] input_panels = new JPanel[input_task_titles.length];
		PseudoButtonPanel[] input_pbps = new PseudoButtonPanel[input_task_titles.length];
		int c = 0;
		for (JPanel pan : input_panels) {
			input_pbps[c] = new PseudoButtonPanel(null, c, launchActions, input_task_icons[c],
					input_task_titles[c], input_task_hints[c]);
			c++;
		}
		// A maximum width of 9999 lets BoxLayout stretch each task row across its column while
		// keeping the first row's height.
		Dimension dim = input_pbps[0].getPreferredSize();
		dim.width = 9999;
		for (JPanel pan : input_pbps) {
			pan.setMaximumSize(dim);
		}
		for (PseudoButtonPanel pbp : input_pbps) {
			input_tasks.add(pbp);
		}


		JPanel layout_tasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		layout_tasks.setOpaque(false);

		// Read once here and captured by importAction, so a changed setting only shows in this
		// column after createUI runs again.
		boolean show3Mimport = CLocalSettings.getIntVal(420) == 1;


		// Import task dispatch, gated by import permission. With design licensed, 0 browses STLs,
		// 1 imports a mill model and, when show3Mimport is set, 2 calls onLaunchImport3M. Without
		// design, 0 is the mill model import. The ids follow the title arrays below.
		AbstractAction importAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent ae) {

				if(!m_PermissionService.authorizedForImport()){
					return; 
				}					

				if (m_designLicensed) {

					if (ae.getID() == 0) onLaunchBrowseSTLs(); 
					if (show3Mimport) {
						if (ae.getID() == 1) { RxLogWriter.LOG.debug("Launch with mill coping import..."); onLaunchImportMillModel();}
						if (ae.getID() == 2) { RxLogWriter.LOG.debug("Launch with 3M import..."); onLaunchImport3M(); }
					}else {
						if (!show3Mimport && ae.getID() == 1) { RxLogWriter.LOG.debug("Launch with mill coping import..."); onLaunchImportMillModel(); }
					}
				}else {
					if (ae.getID() == 0) { RxLogWriter.LOG.debug("Launch with mill coping import..."); onLaunchImportMillModel(); } 
				}
			}
		};

		String[] layout_task_titles = new String[0];
		String[] layout_task_hints = new String[0];
		Icon[] layout_task_icons = new Icon[0];

		if (m_designLicensed) {
			if (show3Mimport) {

				layout_task_titles = new String[] {ResImg3D.L_3D_MODEL_IMPORT, ResImg3D.L_MILL_COPING_IMPORT, ResImg3D.L_3M_MODEL_IMPORT };
				layout_task_hints = new String[] {ResImg3D.TIP_3D_MODEL_IMPORT, ResImg3D.TIP_MILL_COPING_IMPORT, ResImg3D.TIP_3M_MODEL_IMPORT };
				layout_task_icons = new Icon[] { ResImg.loadIcon("icon_import_proface.png"),
						ResImg.loadIcon("icon_import_proface.png"), ResImg.loadIcon("icon_import_proface.png") };


			} else {

				layout_task_titles = new String[] {ResImg3D.L_3D_MODEL_IMPORT, ResImg3D.L_MILL_COPING_IMPORT };
				layout_task_hints = new String[] { ResImg3D.TIP_3D_MODEL_IMPORT, ResImg3D.L_MILL_COPING_IMPORT };
				layout_task_icons = new Icon[] { ResImg.loadIcon("icon_import_proface.png"),
						ResImg.loadIcon("icon_import_proface.png") };

			}
		} else {
			layout_task_titles = new String[] {ResImg3D.L_MILL_COPING_IMPORT };
			layout_task_hints = new String[] {ResImg3D.L_MILL_COPING_IMPORT };
			layout_task_icons = new Icon[] { ResImg.loadIcon("icon_import_proface.png") };
		}

		JPanel[] layout_panels = new JPanel[layout_task_titles.length];
		PseudoButtonPanel[] layout_pbps = new PseudoButtonPanel[layout_task_titles.length];
		c = 0;
		for (JPanel pan : layout_panels) {
			layout_pbps[c] = new PseudoButtonPanel(null, c, importAction, layout_task_icons[c],
					layout_task_titles[c], layout_task_hints[c]);
			c++;
		}
		// Rows in the import column take their height from the first input-task button, like the
		// input column.
		dim = input_pbps[0].getPreferredSize();
		dim.width = 9999;
		for (JPanel pan : layout_pbps) {
			pan.setMaximumSize(dim);
		}
		for (PseudoButtonPanel pbp : layout_pbps) {
			layout_tasks.add(pbp);
		}


		JPanel layout_tasks2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		layout_tasks2.setOpaque(false);


		// The export column is built from parallel lists so optional entries can be left out. The
		// 3D model export and the order form are always added, so the lists are never empty.
		ArrayList<String> titles2List = new ArrayList<String>();
		ArrayList<String> hints2List = new ArrayList<String>();
		ArrayList<Icon> icons2List = new ArrayList<Icon>();
		ArrayList<AbstractAction> actions2List = new ArrayList<AbstractAction>();
		
		titles2List.add(ResImg3D.L_3D_MODEL_EXPORT);
		hints2List.add(ResImg3D.TIP_3D_MODEL_EXPORT);
		icons2List.add(ResImg.loadIcon("i_export_32.png"));
		actions2List.add(new ExportAction(1));
		
		// Each optional entry below depends on its local setting being 1.
		boolean addcloudsend = CLocalSettings.getIntVal(407, 1, true) == 1;

		if(addcloudsend) {
			titles2List.add(ResImg3D.L_RX_CLOUD_EXPORT);
			hints2List.add(ResImg3D.TIP_EXPORT_TO_CLOUD);
			icons2List.add(ResImg.loadIcon("i_cloud_export.png"));
			actions2List.add(new ExportAction(2));
		}

		boolean addDDXsend = CLocalSettings.getIntVal(406) == 1;
		// DDX export appears only while feature 51 is not licensed; onExport also refuses STL and
		// DDX export while it is.
		if(addDDXsend && !m_App.isFeatureLicensed(51)) {
			titles2List.add(ResImg.L_TB_H_DDX_EXPORT);
			hints2List.add(ResImg3D.TIP_EXPORT_TO_DDX);
			icons2List.add(ResImg.loadIcon("i_ddx_export.png"));
			actions2List.add(new ExportAction(4));
		}

		boolean addCreateOrderform =  true;

		if(addCreateOrderform) {
			titles2List.add(ResImg3D.L_CREATE_LAB_ORDER);
			hints2List.add(ResImg3D.TIP_CREATE_LAB_ORDER);
			icons2List.add(ResImg.loadIcon("i_export_32.png"));
			actions2List.add(new ExportAction(5));
		}

		boolean addPremiumLaunch = CLocalSettings.getIntVal(408) == 1;
		if(addPremiumLaunch) {
			titles2List.add(ResImg3D.L_LAUNCH_PRESET_PREMIUM);
			hints2List.add(ResImg3D.TIP_LAUNCH_PRESET_PREMIUM);
			icons2List.add(ResImg.loadIcon("icon_plancad_premium.png"));
			actions2List.add(new ExportAction(6));
		}
		
		boolean addOrthoLaunch = CLocalSettings.getIntVal(417) == 1;
		if(addOrthoLaunch) {
			titles2List.add(ResImg3D.L_LAUNCH_PRESET_MAESTRO);
			hints2List.add(ResImg3D.TIP_LAUNCH_TO_ORTHOSTUDIO);
			icons2List.add(ResApp.loadIcon("i_quick_launch_maestro.png"));
			actions2List.add(new ExportAction(7));
		}
		


		// The lists always hold at least two entries, so the one-element seed arrays only fix the
		// type and the results have the lists' size.
		String[] layout_task_titles2 = titles2List.toArray(new String[1]); 
		String[] layout_task_hints2 = hints2List.toArray(new String[1]); 
		Icon[] layout_task_icons2 = icons2List.toArray(new Icon[1]); 
		AbstractAction[] layout_task_actions2 = actions2List.toArray(new AbstractAction[1]);

		JPanel[] layout_panels2 = new JPanel[layout_task_titles2.length];
		PseudoButtonPanel[] layout_pbps2 = new PseudoButtonPanel[layout_task_titles2.length];
		c = 0;
		for (JPanel pan : layout_panels2) {
			layout_pbps2[c] = new PseudoButtonPanel(null, c, layout_task_actions2[c], layout_task_icons2[c],
					layout_task_titles2[c], layout_task_hints2[c]);
			c++;
		}
		dim = input_pbps[0].getPreferredSize();
		dim.width = 9999;
		for (JPanel pan : layout_pbps2) {
			pan.setMaximumSize(dim);
		}
		for (PseudoButtonPanel pbp : layout_pbps2) {
			layout_tasks2.add(pbp);
		}


		m_VolumePanel.setBorder(RoundedBorder.createRoundedBorder(8,
				1.0f, LAFConstants.GREY1));
		m_VolumePanel.setBackground(LAFConstants.BACKGROUND);


		JComponent[] compos = new JComponent[0];
		JComponent[] full_compos = new JComponent[0];

		compos = new JComponent[] { input_tasks, layout_tasks, layout_tasks2 };

		full_compos = new JComponent[] { null, null, null };

		final CadCamAnimatedPanel logo = new CadCamAnimatedPanel(1);

		JPanel buttonski = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buttonski.setOpaque(false);

		// Without a design license the open button is labelled scan-only, and the design-only
		// button below is not added.
		String editLabelTxt = ResImg3D.L_OPEN_RESTORATION; 

		if(!m_designLicensed)
			editLabelTxt = ResImg3D.L_OPEN_SCAN_ONLY; 

		AbstractAction openRestoration = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {

				onOpenRestoration(false);

			}
		};

		// Both open buttons call onOpenRestoration: this one with scan and design requested, the
		// second with design only.
		PseudoButtonPanel bu1 = new PseudoButtonPanel(null, 0, openRestoration,
				ResImg3D.loadIcon("i_plancad_continue_scan_and_design.png"),
				editLabelTxt, ResImg3D.TIP_OPEN_RESTORATION, false);
		buttonski.add(Box.createHorizontalStrut(8));
		buttonski.add(bu1);

		if(m_designLicensed) {
			AbstractAction openRestorationDesignOnly = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {

					onOpenRestoration(true);

				}
			};

			PseudoButtonPanel bu2 = new PseudoButtonPanel(null, 0, openRestorationDesignOnly,
					ResImg3D.loadIcon("i_plancad_continue_design.png"),
					ResImg3D.L_OPEN_DESIGN_ONLY, ResImg3D.TIP_OPEN_DESIGN_ONLY, false);
			buttonski.add(Box.createHorizontalStrut(8));
			buttonski.add(bu2);
		}


		JPanel[] button_panels = null;

		// compNumber is fixed at 6, so only the first branch runs. Its four slots match the four
		// sections and put the open buttons under the cases section; comps receives the same 6.
		int compNumber = 6; 
		if(compNumber==6)
			button_panels = new JPanel[] { null, null, null, buttonski };
		if(compNumber==7)
			button_panels = new JPanel[] { null, null, buttonski };
		if(compNumber==8)
			button_panels = new JPanel[] { null, null, buttonski };


		// compos, titles, helps and icons must keep the same section order: new restorations,
		// import, export, then the case list.
		m_FadePanel = new FadeBoxPanel(ResApp.T_CADCAM, compos, full_compos, logo, button_panels);

		m_FadePanel.m_ScaleFonts = false;
		m_FadePanel.m_FadePercent = 0.7f;
		m_FadePanel.comps = new int[] { compNumber, 1 };
		m_FadePanel.can_maximize = new boolean[] { false, false, false, true };

		m_FadePanel.titles = new String[] {ResImg3D.TIP_NEW_RESTORATIONS, ResImg3D.TIP_IMPORT_3D_MODELS,
				ResImg3D.TIP_EXPORT_3D_MODELS, ResImg3D.TIP_PATIENTS_CASES };
		m_FadePanel.helps = new String[] { null, null, null, ResImg3D.TIP_CONTINUE_WORKING };
		m_FadePanel.icons = new ImageIcon[] { ResResource.loadIcon("new_xray_plus.png"),
				 ResResource.loadIcon("import_images.png"), ResResource.loadIcon("export_images.png"),
						ResResource.loadIcon("browse_images.png") };

		// The command port and the current unit are taken here. A unit that connects later is
		// picked up through the app listener below, which adds a new PlanScanControlListener each
		// time.
		m_PlanScanCmdPort = CLocalSettings.getIntVal(550);
		m_listenedUnit = m_App.getConnectedUnit();
		if(m_listenedUnit!=null) {
			RxLogWriter.LOG.info("CAD/CAM module connected to dental unit " + m_listenedUnit.getUnitName());
			m_listenedUnit.addEventListener(new PlanScanControlListener());
		}
		
		m_App.addAppListener(new RxAppListenerAdapter() {	
			public void dentalUnitConnected(LocalUnit unit) {
				if(unit!=null) {
					m_listenedUnit = unit;
					RxLogWriter.LOG.info("CAD/CAM module connected to dental unit " + m_listenedUnit.getUnitName());
					m_listenedUnit.addEventListener(new PlanScanControlListener());
				}
			}	
		});
		
		// The registered commands look up m_ScanButtons when they run, so it is enough that
		// createUpperToolBar fills that list afterwards in createPanel.
		registerCommands();
		
		
		m_CreateUIDone = true;


	}


	/**
	 * Toolbar buttons by group. setPatient enables or disables all of them, and registerCommands
	 * clicks m_ScanButtons by position.
	 */
	LinkedList<AbstractButton> m_ImportButtons = new LinkedList<>();

	LinkedList<AbstractButton> m_ScanButtons = new LinkedList<>();

	LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();

	LinkedList<AbstractButton> m_ExportButtons = new LinkedList<>();


	/**
	 * Builds the horizontal toolbar with four groups (Import, Scan, Output, Export) and fills the
	 * button lists above. Which Output and Scan buttons exist depends on the local settings and
	 * license flags read here. The Import button opens a JavaFX context menu instead of importing
	 * directly.
	 */
	private JPanel createUpperToolBar()
	{
		Action action = null;
		AbstractButton button = null;

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The menu is a JavaFX ContextMenu, so it is built on the FX thread. Each item
				// then switches back to the Swing thread to run its import.
				Platform.runLater(() -> {
					if (!m_PermissionService.authorizedForImport())
						return;

					ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

					// CAD/CAM cases import
					if (m_designLicensed || m_scanLicensed)
					{
						MenuItem importCADCAMItem = new MenuItem(ResBase.L_CADCAM_CASES);
						UsageTrackingTools.register(importCADCAMItem, "CAD/CAM Cases");
						importCADCAMItem.setOnAction(event -> SwingUtilities.invokeLater(ImgCadCamModule.this::importCadCamCases));
						menuItems.add(importCADCAMItem);
					}

					// STL import for design
					if (m_designLicensed)
					{
						MenuItem importCADModelItem = new MenuItem(ResBase.L_STLS_FOR_CADCAM);
						UsageTrackingTools.register(importCADModelItem, "CAD/CAM STL for Design");
						importCADModelItem.setOnAction(event -> SwingUtilities.invokeLater(ImgCadCamModule.this::onLaunchBrowseSTLs));
						menuItems.add(importCADModelItem);
					}

					// STL import for milling
					if (m_designLicensed || m_millingLicensed)
					{
						MenuItem importMillingItem = new MenuItem(ResBase.L_STL_FOR_CADCAM_MILL);
						UsageTrackingTools.register(importMillingItem, "CAD/CAM STL for Milling");
						importMillingItem.setOnAction(event -> SwingUtilities.invokeLater(ImgCadCamModule.this::onLaunchImportMillModel));
						menuItems.add(importMillingItem);
					}

					// 3M model import
					boolean show3Mimport = CLocalSettings.getIntVal(420) == 1;
					// This setting is read again each time the menu opens, so a change shows here
					// without rebuilding the toolbar.
					if (m_designLicensed && show3Mimport)
					{
						MenuItem import3MItem = new MenuItem(ResApp.T_CADCAM + " " + ResImg3D.L_3M_MODEL_IMPORT);
						UsageTrackingTools.register(import3MItem, "CAD/CAM 3M True Definition Import");
						import3MItem.setOnAction(event -> SwingUtilities.invokeLater(ImgCadCamModule.this::onLaunchImport3M));
						menuItems.add(import3MItem);
					}
					// Show ContextMenu
					ContextMenu importMenu = new ContextMenu();
					importMenu.getItems().addAll(menuItems);
					// The menu opens at the Import group's screen position, 56 pixels lower, so it
					// appears just below the buttons.
					importMenu.show(m_SwingNode, m_ImportPanel.getLocationOnScreen().x, m_ImportPanel.getLocationOnScreen().y + 56);
				});
			}
		};
		
		button = UITools.createButton(action, ResImg.loadIcon("icon_import.png", false), ResImg.loadIcon("icon_import_s.png", false), ResImg.TIP_IMPORT, false, ResImg.L_IMPORT, "ResImg.L_IMPORT");
		button.putClientProperty("Romexis.cornerMenu", Boolean.TRUE);
		m_ImportButtons.add(button);

		boolean addDDXsend = CLocalSettings.getIntVal(406) == 1 && !m_App.isFeatureLicensed(51);
		// Same rule as in createUI: the local setting must be 1 and feature 51 must not be
		// licensed.
		if (addDDXsend)
		{
			button = UITools.createButton(new ExportAction(4), ResImg.loadIcon("i_ddx_export.png", false), ResImg.loadIcon("i_ddx_export.png", false), ResImg3D.TIP_EXPORT_TO_DDX, false, ResImg.L_TB_H_DDX_EXPORT, "ResImg.L_TB_H_DDX_EXPORT");
			m_OutputButtons.add(button);
		}

		boolean addCreateOrderform = true;
		if (addCreateOrderform)
		{
			button = UITools.createButton(new ExportAction(5), ResImg.loadIcon("i_lab_order.png", false), ResImg.loadIcon("i_lab_order_s.png", false), ResImg3D.TIP_CREATE_LAB_ORDER, false, ResImg3D.L_CREATE_LAB_ORDER, "ResImg3D.L_CREATE_LAB_ORDER");
			m_OutputButtons.add(button);
		}

		boolean addPremiumLaunch = CLocalSettings.getIntVal(408) == 1;
		if (addPremiumLaunch)
		{
			button = UITools.createButton(new ExportAction(6), ResImg.loadIcon("icon_plancad_premium.png", false), ResImg.loadIcon("icon_plancad_premium.png", false), ResImg3D.TIP_LAUNCH_PRESET_PREMIUM, false, ResImg3D.L_LAUNCH_PRESET_PREMIUM, "ResImg3D.L_LAUNCH_PRESET_PREMIUM");
			m_OutputButtons.add(button);
		}

		boolean addOrthoLaunch = CLocalSettings.getIntVal(417) == 1;
		if (addOrthoLaunch)
		{
			button = UITools.createButton(new ExportAction(7), ResApp.loadIcon("i_quick_launch_maestro.png", false), ResApp.loadIcon("i_quick_launch_maestro.png", false), ResImg3D.TIP_LAUNCH_TO_ORTHOSTUDIO, false, ResImg3D.L_LAUNCH_PRESET_MAESTRO, "ResImg3D.L_LAUNCH_PRESET_MAESTRO");
			m_OutputButtons.add(button);
		}
		boolean addcloudsend = CLocalSettings.getIntVal(407, 1, true) == 1;
		if (addcloudsend)
		{
			button = UITools.createButton(new ExportAction(2), ResImg.loadIcon("i_cloud_export.png", false), ResImg.loadIcon("i_cloud_export_s.png", false), ResImg.TIP_EXPORT_CLOUD, false, ResImg.L_CLOUD_EXPORT, "ResImg.L_CLOUD_EXPORT");
			m_OutputButtons.add(button);
		}
		
		/*
		 * Setting value 1 shows the "Send to TruAbutment" button under "Output"; any other value or no setting hides it.
		 */
		boolean addcloudsend_TruAbutment = CLocalSettings.getIntVal(425, 0, true) == 1;
		if (addcloudsend_TruAbutment)
		{
			button = UITools.createButton(new ExportAction(8), ResImg.loadIcon("tru_logo_plan.png", false), ResImg.loadIcon("tru_logo_plan.png", false), ResBase.L_TRU_ABUTMENT_SEND, false, ResBase.L_TRU_ABUTMENT_SEND, "ResBase.L_TRU_ABUTMENT_SEND");
			m_OutputButtons.add(button);
		}
			// The 3D model export button is always present, as the only entry of the Export group.
			button = UITools.createButton(new ExportAction(1), ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32_s.png", false), ResImg3D.TIP_3D_MODEL_EXPORT, false, ResImg3D.L_3D_MODEL_EXPORT, "ResImg3D.L_3D_MODEL_EXPORT");
			m_ExportButtons.add(button);
			
		// "Scan"-buttons
		if (m_scanLicensed)
		{
			// The order matters: registerCommands treats entry 0 as scan only and entry 1 as scan
			// and design, which holds when both licenses are present. The settings button is added
			// last.
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onLaunchCadCam(true);
				}
			};
			
			button = UITools.createButton(action, ResImg3D.loadIcon("i_plancad_newscan_only.png", false), ResImg3D.loadIcon("i_plancad_newscan_only.png", false), ResImg.TIP_SCAN_ONLY, false, ResImg.L_SCAN_ONLY, "ResImg.L_SCAN_ONLY");
			m_ScanButtons.add(button);
		}
		if (m_scanLicensed && m_designLicensed)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onLaunchCadCam(false);
				}
			};
			button = UITools.createButton(action, ResImg3D.loadIcon("i_plancad_newscan.png", false), ResImg3D.loadIcon("i_plancad_newscan.png", false), ResImg.TIP_SCAN_AND_DESIGN, false, ResImg.L_SCAN_AND_DESIGN, "ResImg.L_SCAN_AND_DESIGN");
			m_ScanButtons.add(button);
		}
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onLaunchCadCamSettings();
			}
		};
		button = UITools.createButton(action, ResImg3D.loadIcon("i_plancad_settings.png", false), ResImg3D.loadIcon("i_plancad_settings.png", false), ResImg3D.TIP_SETTINGS, false, ResImg3D.L_SETTINGS, "ResImg3D.L_SETTINGS");
		m_ScanButtons.add(button);
		
		// Create panels
		JPanel buttons = PanelFactory.createEmptyPanel(0);
		buttons.setOpaque(false);
		
		RomexisToolBar.registerMainToolBar(buttons, RomexisToolBar.TOOLBAR_MAIN_CADCAM_HORIZONTAL, ResApp.T_SMILEDESIGN);
		
		// Kept in a field because the import menu is positioned from this panel's screen location.
		m_ImportPanel = RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT, m_ImportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_CADCAM_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_CADCAM_HORIZONTAL_S1, false, false);
		buttons.add(m_ImportPanel);
		buttons.add(javax.swing.Box.createHorizontalStrut(48));
		buttons.add(RomexisToolBar.createToolBarPanel("Scan", m_ScanButtons, 0, RomexisToolBar.TOOLBAR_MAIN_CADCAM_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_CADCAM_HORIZONTAL_S2, false, false));
		buttons.add(javax.swing.Box.createHorizontalGlue());
		buttons.add(RomexisToolBar.createToolBarPanel("Output", m_OutputButtons, 0, RomexisToolBar.TOOLBAR_MAIN_CADCAM_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_CADCAM_HORIZONTAL_S3, false, false));
		buttons.add(javax.swing.Box.createHorizontalStrut(48));
		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_EXPORT, m_ExportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_CADCAM_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_CADCAM_HORIZONTAL_S4, false, false));

		buttons.setBackground(Color.white);

		return buttons;

	}


	/**
	 * Sets the popup items from the last selected row. STL rows get view and inactivate; case rows
	 * get open and design-only open according to the licenses, plus inactivate; order rows get
	 * view PDF, edit and inactivate. Open, view and edit start hidden, so each branch only turns
	 * on what applies. With no selection nothing is changed.
	 */
	private void updateMenuItems()
	{
		CadCamCaseTreeNode selectedNode = null;
		TreePath[] paths = m_ttcr.getSelectionPaths();
		if (paths != null && paths.length > 0)
		{
			for (TreePath path : paths)
			{
				selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
			}

			m_openMenuItem.setVisible(false);
			m_inactivateItem.setVisible(true);
			m_viewOrderItem.setVisible(false);
			m_editOrderItem.setVisible(false);
			
			RxLogWriter.LOG.debug("node: " + selectedNode.getNodeType());

			// node types: 2 = STL, 1 = case, 4 = order
			if (selectedNode != null && selectedNode.getNodeType() == 2)
			{
				m_openMenuItem.setText(ResImg3D.L_VIEW_STL);
				m_openMenuItem.setVisible(m_scanLicensed || m_designLicensed);
				m_openDesignOnlyMenuItem.setVisible(false);
				m_inactivateItem.setText(ResImg3D.L_INACTIVATE_STL);
				RxLogWriter.LOG.debug("node: STL");

			} else if (selectedNode != null && selectedNode.getNodeType() == 1)
			{
				// With only design licensed the open item keeps its previous text, but it is
				// hidden anyway, because its visibility follows m_scanLicensed.
				if (m_scanLicensed && m_designLicensed)
				{
					m_openMenuItem.setText(ResImg3D.L_OPEN_RESTORATION);
				} else if (m_scanLicensed)
				{
					m_openMenuItem.setText(ResImg3D.L_OPEN_SCAN_ONLY);
				}

				m_openMenuItem.setVisible(m_scanLicensed);
				m_openDesignOnlyMenuItem.setVisible(m_designLicensed);
				m_inactivateItem.setText(ResImg3D.L_INACTIVATE_RESTORATION);
				RxLogWriter.LOG.debug("node: CASE");
				
			} else if (selectedNode != null && selectedNode.getNodeType() == 4)
			{
				m_openDesignOnlyMenuItem.setVisible(false);
				m_inactivateItem.setVisible(true);
				m_inactivateItem.setText(ResImg3D.L_INACTIVATE_ORDER);
				m_viewOrderItem.setVisible(true);
				m_editOrderItem.setVisible(true);
				RxLogWriter.LOG.debug("node: ORDER");
			} else
			{
				m_openMenuItem.setText(ResImg3D.L_OPEN);
				m_inactivateItem.setText(ResImg3D.L_INACTIVATE);
				RxLogWriter.LOG.debug("FAILED to open selected Case node. Selected node NULL or NODE_TYPE not specified?");
			}
			RxLogWriter.LOG.debug("node: " + selectedNode.getNodeType() + " menus set");

		}
	}

	
	/**
	 * Writes each PDF attached to the selected order (binary children with subtype 141) to one
	 * temp file named after the order, and opens it with the desktop's default viewer. A null or
	 * non-order row does nothing, and a file found locked stops the method with a message before
	 * anything is fetched.
	 */
	private void viewOrderPdf(CadCamCaseTreeNode selectedNode)
	{
		if(selectedNode != null && selectedNode.getNodeType() == 4)
		{
			CadCamOrder orderObj = selectedNode.getCadCamOrderObj();
			int orderId = selectedNode.getOrderObjectOrdNum();
			// getName drops any folder part of the order name, e.g. "lab/Order 7" gives "Order
			// 7.pdf" in the temp folder.
			String filename = FileTools.getTempDir()+new File(orderObj.getOrderName()).getName()+".pdf";
			File pdfFile = new File(filename);
			// A file that cannot be opened for writing cannot be replaced below, so the lock test
			// comes first.
			if(pdfFile.exists() && pdfFile.isFile() && isFileLocked(pdfFile))
			{
				JOptionPane.showMessageDialog(getMainFrame(), "Cannot open file for viewing. Make sure that the file is not currently in use", ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			try
			{
				
				CImage xmlBinImage = selectedNode.getCImage();
				// 141: order PDF sub type
				ArrayList<CImage> pdfBinImages = CadCamCaseFactory.fetchChildBinaryCImagesBySubtype(m_App.getImagingProxy(), xmlBinImage, 141);		
				// With several PDFs, each one overwrites the same file and is opened in turn.
				for(CImage pdfBinImage : pdfBinImages)
				{
					// Each PDF's bytes come from fetchRelatedCImageBinaryData; an empty result is
					// logged and that PDF is skipped.
					byte[] orderObjpdf = fetchRelatedCImageBinaryData(pdfBinImage);					
					if(orderObjpdf != null && orderObjpdf.length > 0)
					{						
						FileTools.writeByteArr(filename, orderObjpdf, false);
						if(pdfFile.exists())
						{
							filename = pdfFile.getCanonicalPath();
							RxLogWriter.LOG.debug("CAD/CAM module: attachment/pdf:calling desktop:"+filename);
													
							Desktop d;
							if (pdfFile.exists())
							{
								try
								{
									d = Desktop.getDesktop();
									d.open(new File(filename));
								}
								catch(Exception ex)
								{
									try
									{
										// The command-line fallback runs only when the desktop
										// call fails, and only for names without a double quote,
										// because the name is wrapped in quotes on the command.
										if (filename.indexOf('"') < 0)
										{
											String cmd = ("cmd /c start \"view\" \""+ filename + "\"");
											RxLogWriter.LOG.debug(cmd);
											Runtime.getRuntime().exec(cmd);
										}
									}
									catch(Exception e)
									{
										
									}
								}
							}
						}
					
						RxLogWriter.LOG.debug("CAD/CAM module: attachment/pdf:return from desktop");
						continue;									
					}
					RxLogWriter.LOG.debug("No pdf binary data found from selected main object");															
				}
			}
			catch(IOException ioe)
			{
				RxLogWriter.LOG.catching(ioe);
			}
			catch(Exception e)
			{
				RxLogWriter.LOG.catching(e);
			} 			
		}
	}

	
	/*
	 * Checks whether the given file is locked, i.e. cannot be opened for writing.
	 */
	private boolean isFileLocked(File file)
	{
		// Opening a FileOutputStream empties an existing file, and viewOrderPdf rewrites it right
		// after. An IOException on opening counts as locked.
		boolean isFileLocked = true;
		
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			isFileLocked = false;
		}
		catch (IOException e)
		{
			isFileLocked = true;
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
		}
		return isFileLocked;
	}


	/**
	 * get blob files
	 */
	private byte[] fetchRelatedCImageBinaryData(CImage caseIm) throws RemoteException, Exception {

		// get binary case file
		byte[] data = null;
		// Looks the image up again as a binary image with status 1 and the same id, then returns
		// its stored bytes. A failed data fetch gives null, while a failed lookup throws to the
		// caller.
		ImageInfo imInfoSearch = new ImageInfo();
		imInfoSearch.setStatus(1);
		imInfoSearch.setImageType(CImage.TYPE_BINARY);
		imInfoSearch.setImageID(caseIm.getImageID());
		CImage binaryFileCImage = m_App.getImagingProxy().getCImage(imInfoSearch, false, false);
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


	public int getPlanScanCmdPort() {
		return this.m_PlanScanCmdPort;
	}


	/**
	 * Closing sets the shared socket to null, so the next command connects again. It is called on
	 * deactivation, on connection loss and before the file-import launches.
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
	 * Forwards dental-unit events as text commands over a local TCP socket. Activation opens the
	 * connection and deactivation closes it. The toggle-scan, create-model, status and snapshot
	 * events each send one cmd= line, and a lost connection detaches the listener and closes
	 * everything.
	 */
	class PlanScanControlListener implements ILocalUnitEventListener {
		/**
		 * Connect timeout in milliseconds, passed to Socket.connect.
		 */
		final int TIMEOUT = 2000;
		PrintWriter m_stringWriter;

		public PlanScanControlListener() {
			// A new listener starts with no writer, and the shared socket field is reset as well.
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
			// The writer is reused while the shared socket is set and connected. Otherwise a new
			// socket connects to the local machine within TIMEOUT and is wrapped in an
			// auto-flushing PrintWriter. A connect or stream failure is logged and gives null, and
			// the event is then dropped.
			if (m_PlanScanCmdPort <= 0) {
				return null;
			}
			if (m_PlanScanCmdSocket != null && m_PlanScanCmdSocket.isConnected() && m_stringWriter != null) {
				return m_stringWriter;
			}

			try {
				m_PlanScanCmdSocket = new Socket();
				m_PlanScanCmdSocket.connect(new InetSocketAddress("localhost", m_PlanScanCmdPort), TIMEOUT);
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

			// msg stays empty for events that send nothing; only the command events fill it and
			// reach the send step below.
			String msg = "";
			switch (type) {
			case PLANSCAN_ACTIVATED:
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
				// The listener removes itself from the unit, so no further events arrive after the
				// connection is gone.
				if (m_listenedUnit != null) {
					m_listenedUnit.removeEventListener(this);
				}
				m_listenedUnit = null;
				try {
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

			// Each command goes out as a single line. Without a writer (no port, or a failed
			// connect) the command is not sent.
			if (!msg.equals("")) {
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
	 * Dispatcher for every export id. It first gathers, from the last selected row, the STLs, the
	 * PDF attachments, the case image and the order, plus flags for which extra files the case
	 * holds. It then checks the launcher phases for that case and finally runs the branch for the
	 * id: 1 file export, 2 and 8 cloud, 4 DDX, 5 order form, 6 and 7 external launches.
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
	
		// These flags only decide which kinds the chooser offers and turns on; the writes
		// themselves check each file again.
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
			for (TreePath path : paths) {
				selectedNode = (CadCamCaseTreeNode)path.getLastPathComponent();
			}
			// An STL row exports only that STL, but its parent case still supplies the case image
			// for case-level checks and files.
			if (selectedNode != null && 
					selectedNode.getNodeType() == 2) {
				CImage stlCImage = selectedNode.getCImage();
				if (stlCImage != null) {
					exportableStls.add(new ExportableStl(stlCImage, null));
					if (!exportablePlyFilesFound) {
						// A PLY counts only when the first surface overlay's original file ends in
						// .ply after lowercasing, so "scan.PLY" matches.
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
				// A case row collects all its STL children and the first PDF of each order child.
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
					ImageAttrib rangeAttrib = selectedCaseCimage.getAttrib(CImage.AT_CADCAM_PTS_RANGE_INDEX);
					if (rangeAttrib != null) {
						int ptsRange = rangeAttrib.getIntValue();
						if (ptsRange >= 0)
							exportablePtsFilesFound = true;
					}
					
					// The summary attributes hold an image id; only a positive id counts as
					// present.
					ImageAttrib summaryRefAttrib = selectedCaseCimage.getAttrib(CImage.AT_CADCAM_SUMMARY_FILE);
					if (summaryRefAttrib != null) {
						if (summaryRefAttrib.getIntValue() > 0) 
							exportableSummaryXMLFound = true;
					}
					ImageAttrib summary3ShapeRefAttrib = selectedCaseCimage.getAttrib(CImage.AT_CADCAM_SUMMARY_FILE_3SHAPE);
					if (summary3ShapeRefAttrib != null) {
						if (summary3ShapeRefAttrib.getIntValue() > 0) 
							exportable3ShapeSummaryXMLFound = true;
					}
					 // For the 3oxz file only the attribute's presence is tested, not its value.
					 ImageAttrib oxzAttrib = selectedCaseCimage.getAttrib(CImage.AT_CADCAM_3OXZ_BINARY);
					 if (oxzAttrib != null) {
						 exportable3oxzFileFound = true;
					 }
				}
			} else if (selectedNode != null && 
					selectedNode.getNodeType() == 4) {
				// An order row exports through its case: the parent supplies the case image, and
				// the order's first PDF is the only attachment.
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
		// Without a case image both waiting flags stay false, so nothing blocks the export.
		if (selectedCaseCimage != null) {
			selectedScanId  = selectedCaseCimage.getStringAttrib(CImage.AT_CADCAM_SCAN_ID);
			caseWaitingStlSaving = isLauncherForCaseWaitingStlImport(selectedScanId);
			caseWaitingZipSaving = isLauncherForCaseWaitingZipImport(selectedScanId);
		}
		
		
		// Except for DDX, an empty selection stops here with a message; DDX goes on with no STLs
		// and no case.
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
				
				// The chooser also sets the m_export flags. Only a writable chosen folder is
				// exported to, and m_usePatientName decides the patient subfolder.
				File exportDir = getExportPathSelection(exportableStls, exportablePlyFilesFound, exportablePtsFilesFound, exportableSummaryXMLFound, exportable3ShapeSummaryXMLFound, exportable3oxzFileFound, exportableOrderPdfFound);
				if (exportDir != null) {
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
			
			if (caseWaitingZipSaving) {
				JOptionPane.showMessageDialog(getMainFrame(),
						"Saving in progress for the selected case. Please try again in a moment.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			LinkedList<CImage> stlImages = new LinkedList<CImage>();
			for (ExportableStl excStl : exportableStls) {
				stlImages.add(excStl.getCimage());
			}

			// Cloud export needs a case or at least one STL. The order flag tells the 3D module
			// whether an order row was chosen.
			if (selectedCaseCimage != null || (stlImages != null && stlImages.size() > 0)) {

				ensure3DModuleInited();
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
			
			// DDX export works with image ids; getImageId gives 0 for an entry without an image.
			ArrayList<Integer> stlImageIds = new ArrayList<Integer>();
			for (ExportableStl excStl : exportableStls) {
				stlImageIds.add(excStl.getImageId());
			}
			
			ensure3DModuleInited();
			
			RxLogWriter.LOG.info("Found " + stlImageIds.size() + " STLs for DDX export.");
			ICadCamServices serv = this;
			// bDDX is always true in this branch; the 3D module also receives the STL ids, the
			// case image and this service.
			m_3DModule.beginDDXExport(bDDX,stlImageIds,selectedCaseCimage,serv);
			
		}

		// Open the order form
		if (exportActionId == 5) {
			RxLogWriter.LOG.debug("Open order form dlg");
			// Without an order row, selectedOrderBinXmlCim and selectedOrder are null and the form
			// receives no existing order. With one, the order's first PDF is passed along.
			ArrayList<CImage> orderPdfCims = null;
			try {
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
			
			
			// On macOS a warning is shown, and the launch below still runs.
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

	
	/**
	 * Exports the case files for an external program found by launch-target name, then starts the
	 * program and waits for it. The target's command line is only scanned for options: a -dir=
	 * token sets the export folder and -export_stls turns on STL export, while the other kinds are
	 * fixed here. Without a configured target an error message is shown.
	 */
	private void launchPlanCadPremium(ArrayList<ExportableStl> exportableStls,
			CImage selectedCaseCimage) {
		
		final String L_TARGET_NAME = "PRESET_PLANCAD_PREMIUM";
		String exportFolder = "C:\\planmeca-export\\";
		
		ProcessBuilder pb = null;
		LinkedList<String> args = new LinkedList<String>();
		LaunchTarget launchTarget = null;
		LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(this.m_App.getBaseProxy(), 0);
		
		for (LaunchTarget t : targets){
			if (L_TARGET_NAME.equals(t.getName())){
				launchTarget = t;
				break;
			}
		}
		
		if (launchTarget != null){
			try {
				int ret = 0;
				long launchTime = new Date().getTime();
				     
				pb = new ProcessBuilder(args);
				
				File f_log = new File("log");
				pb.redirectErrorStream(true);
				
				String cmdLine = launchTarget.getCommandLine();
				Scanner sc = new Scanner(cmdLine);
				
				String token;
				// Tokens are quoted strings or runs of non-spaces. For example, "-dir=D:\out
				// -export_stls" gives the tokens -dir=D:\out and -export_stls; splitting the first
				// on = sets exportFolder to D:\out.
				Pattern pattern = Pattern.compile("\"([^\"]*)\"|(\\S+)");
				boolean exportSTLsParam = false;
				while((token = sc.findInLine(pattern)) != null){
					RxLogWriter.LOG.debug("Param: "+token);
					if (token.toLowerCase().contains("-dir")){
						String[] tokenParts = token.split("=");
						if (tokenParts != null && tokenParts.length > 1)
							exportFolder = tokenParts[1];
					}
					else if (token.toLowerCase().contains("-export_stls"))
						exportSTLsParam = true;
				}
				
				File exportDir = new File(exportFolder);
				// The export folder is created when it does not exist yet.
				if (!exportDir.isDirectory()){
					exportDir.mkdirs();
				}
				
				// These fields are shared with the normal export, so they keep these values until
				// the next chooser run resets them.
				m_exportSTLs = exportSTLsParam;
				m_exportPLYs = true;
				m_exportPTSs = true;
				m_export3OXZ = false;
				m_exportSummaryXML = true;
				m_exportOrderPDF = false;
				
				// usePatientName true puts the files in a patient-named subfolder.
				// isNormalExportToFile false skips the hole-filling question and the wait dialog.
				exportCaseFilesToDir(exportableStls, selectedCaseCimage, exportDir, true, null, false);
				
				// Surrounding quotes are removed, e.g. a path stored as "C:\tools\app.exe" with
				// quotes becomes C:\tools\app.exe; its parent folder is then used as the working
				// directory.
				String path = launchTarget.getPath();
				// check if path is delimited or not => remove delimiters
				if (path.startsWith("\"")){
					path= path.substring(1, path.length());
				}
				if (path.endsWith("\"")){
					path = path.substring(0, path.length()-1);
				}
				
				// run the launch target in its working directory
				File exef = new File(path);
			
				File directory = exef.getParentFile();
				pb.directory(directory);				
										
				// ProcessBuilder keeps the list it was created with, so adding the path to args
				// now sets the command that start uses. Only the path is passed, with no
				// arguments.
				args.add(path);
				
				Process process = pb.start();
				RxLogWriter.LOG.debug("WAITING:"+process);
				// waitFor blocks the calling thread until the program exits. An exit code of 3
				// within 1500 ms is logged as a failed launch.
				ret = process.waitFor();
				long finishTime = new Date().getTime();
				long timeDiff = finishTime - launchTime;
				if (ret == 3 && timeDiff < 1500){
					RxLogWriter.LOG.debug("PlanCAD Premium launch failed: "+ret);
				}
			} catch (InterruptedException e) {
				
				RxLogWriter.LOG.catching(e);
			} catch (Exception e) {
				
				RxLogWriter.LOG.error(e);
			}
		}
		else{
			RxLogWriter.LOG.debug("Please determine launch target for "+"PRESET_PLANCAD_PREMIUM");
			JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_DETERMINE_LAUNCH_TARGET +" '"+"PRESET_PLANCAD_PREMIUM"+"'", ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
		}
	}

	
	/**
	 * Non-modal please-wait dialog, shown during a normal export and hidden at the end of
	 * exportCaseFilesToDir.
	 */
	JDialog wait = null;

	/**
	 * Writes the case's files into exportDir: each STL and its PLY, the case's point-set files,
	 * the 3oxz file with its summary, the general summary XML and the order PDFs, each kind only
	 * while its m_export flag is on. A normal export first offers hole filling when a restoration
	 * STL is included, and shows a wait dialog. Names come from stored comments or original names,
	 * kept inside the folder by pathInsideDir, and pass through
	 * FileTools.checkForIdenticalFilenames.
	 */
	private void exportCaseFilesToDir(ArrayList<ExportableStl> exportableStls,
			CImage selectedCaseCimage, File exportDir, boolean usePatientName, ArrayList<CImage> exportablePDFs, boolean isNormalExportToFile) {

    	boolean useManifolderApp = false;
    	
    	if(isNormalExportToFile){
    		// offer hole filling if restorations are exported
        		if (isNormalExportToFile && exportableStls != null && !exportableStls.isEmpty()){
            		if (m_exportSTLs || m_exportPLYs){
            			boolean hasRestorations = false;
                		for (ExportableStl exportStl : exportableStls){
                			CImage ci = exportStl.getCimage();
                			if (ci != null){
                				  String comment = ci.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
                				  // A restoration is recognised by "restoration" anywhere in the
                				  // comment, in any letter case, e.g. "Crown Restoration 36".
                				  if (comment != null && comment.toLowerCase().contains("restoration")){
                					  hasRestorations = true;
                				  }
                			}
                		}
                		if (hasRestorations){
		    				int result = JOptionPane.showConfirmDialog(getMainFrame(), ResBase.MSG_USE_HOLE_FILLING, ResApp.T_CADCAM, JOptionPane.YES_NO_OPTION);
		    				// showConfirmDialog returns 0, JOptionPane.YES_OPTION, when the user
		    				// answers yes.
		    				useManifolderApp = (result == 0);
                		}
            		}
        		}
        		
			// show wait dialog until converting is done
				ToolTipManager.sharedInstance().setEnabled(false);
				
				
				boolean modal = false;
				wait = UITools.createButtonlessDialog(getMainFrame(), ResImg.T_EXPORT_IMAGES, ResImg3D.L_PLEASE_WAIT+"...", JOptionPane.INFORMATION_MESSAGE, modal);
				
				// setVisible runs on its own thread, so this method keeps exporting while the
				// dialog is up; tooltips are turned back on once setVisible returns.
				Thread modalThread  = new Thread(){
					public void run() {
						wait.setVisible(true);
						ToolTipManager.sharedInstance().setEnabled(true);
				}};
				modalThread.start();
    	}
    	
		if(exportDir != null){
			// A missing folder is created. If the path exists but is not a folder, the isDirectory
			// test below skips the whole export.
			if((exportDir != null && !exportDir.exists()) || !exportDir.isDirectory() ){
				exportDir.mkdirs();
			}

			// Remembered so the next export chooser opens here.
			m_modelExportDir = exportDir;
			
			if(exportDir.isDirectory()){
				
				// check creating a subdirectory with patient name in the export folder
				if (usePatientName){
					String patientName = "";

					// The subfolder is LAST_FIRST in upper case. For example, last name "Roe " and
					// first name "al" give ROE_AL; with only a first name the result is _AL.
					if(m_patient.getLastName() != null){
						patientName+= m_patient.getLastName().toUpperCase().trim();
					}
					if(m_patient.getFirstName() != null){
						patientName+= "_"+m_patient.getFirstName().toUpperCase().trim();
					}
					
					// given patient name found and exportDir is valid
					if (patientName != null && patientName.length()>0){
						String expDirWithPatName = exportDir.getAbsolutePath()+FileTools.getFileSeparator()+patientName;
						exportDir = new File(expDirWithPatName);
						if (!exportDir.exists() || !exportDir.isDirectory())
							exportDir.mkdirs();	
					}
				}
				
				if(exportableStls != null){
					for (ExportableStl xportableStl : exportableStls){
						
						CImage expCImg = xportableStl.getCimage();
						String comment = expCImg.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
						String stlFilePathWithoutExt = "";
						
						if (comment != null){
							// pathInsideDir stops a comment such as "../x" from placing the file
							// outside the folder.
							stlFilePathWithoutExt = pathInsideDir(exportDir, comment);
						}
						else{
							// fall back to a name built from the image id
							stlFilePathWithoutExt = exportDir + FileTools.getFileSeparator() + 
								expCImg.getImageID() + 
								"(STL_export"+RxTimeTools.getDateTimeString()+")";
						}
						
						// The .stl and .ply targets share one base, so an STL and its PLY get
						// matching names side by side.
						File stlFile = FileTools.checkForIdenticalFilenames(stlFilePathWithoutExt,".stl");
						File plyFile = FileTools.checkForIdenticalFilenames(stlFilePathWithoutExt,".ply");
						
						// exportExportableStl reads the target from the entry, so the target must
						// be set first.
						xportableStl.setExportFile(stlFile);
						
						if(m_exportSTLs){
							exportExportableStl(xportableStl);
							
							// check if this stl should be watertightened
							if (useManifolderApp && comment != null && comment.toLowerCase().contains("restoration")){
								// The manifold step rewrites the STL in place. It runs only for
								// restoration STLs, and only after the user agreed above.
								watertightenWithManifolderApp(stlFile);
							}							
						}

						// plys are exported independently of the stl export
						if(m_exportPLYs){
							
							if (expCImg.getCSurfaceOverlays() != null && !expCImg.getCSurfaceOverlays().isEmpty()){
								CSurfaceOverlay sco = expCImg.getCSurfaceOverlays().getFirst();
								String plyBinarySourcePath = sco.getSurfaceOverlay().getOriginalFile();
								
								if(plyBinarySourcePath != null && !plyBinarySourcePath.isEmpty() &&
								   plyBinarySourcePath.toLowerCase().endsWith(".ply")){
									exportPlyModelForCimage(expCImg, plyFile, plyBinarySourcePath);
								}
							}							
						}
					}					
				}
				
				if(m_exportPTSs && selectedCaseCimage != null){
					final String PTS_EXT = ".pts";
					// number of point set files attached to the case
					int ptsFileIndex = selectedCaseCimage.getIntAttrib(CImage.AT_CADCAM_PTS_RANGE_INDEX);
					for (int i = 0; i < ptsFileIndex; i++) {
						// File i is stored in binary attribute 1201+i and named by string
						// attribute 1251+i. For example, a count of 2 exports attributes 1201 and
						// 1202, named by 1251 and 1252.
						int actualPtsRangeIndex = i+1201;
						int actualPtsNameIndex = i+1251;
						
						String ptsFileName = selectedCaseCimage.getStringAttrib(actualPtsNameIndex);
						String ptsFilenameWithoutSuffix = FileTools.getFilenameBase(ptsFileName);
						// The stored name without its suffix becomes the base name, kept inside
						// the folder.
						String ptsFilePathWithoutSuffix = pathInsideDir(exportDir, ptsFilenameWithoutSuffix);
						File ptsFile = FileTools.checkForIdenticalFilenames(ptsFilePathWithoutSuffix,PTS_EXT);
						exportBinAttachmentForCimage(selectedCaseCimage, ptsFile , actualPtsRangeIndex);
					}
				}
	
				
				if (m_export3OXZ && selectedCaseCimage != null){
					final String OXZ_EXT = ".3oxz";
					final String SUMMARY_EXT = ".xml";
					final String SUBDIR_3SHAPE = "export_3Shape";
					
					ImageAttrib oxzAttrib = selectedCaseCimage.getAttrib(CImage.AT_CADCAM_3OXZ_BINARY);
					
					String export3oxzExportFolder = exportDir.getAbsolutePath();
					// if xml file has to be exported too, provide new subdir "export_3Shape" in export folder
					
					if (m_exportSummaryXML){
						// When the general summary XML is also exported, the 3oxz file and its own
						// summary go into a separate named subfolder, apart from the general
						// summary written below.
						export3oxzExportFolder = exportDir+FileTools.getFileSeparator()+SUBDIR_3SHAPE;
						File export3oxzExportDir = new File(export3oxzExportFolder);
						if (!export3oxzExportDir.exists())
							export3oxzExportDir.mkdirs();						
					}						
					if (oxzAttrib != null){
						// The 3oxz file always gets the base name "order" and is read from binary
						// attribute 1122.
						String oxzFileName = "order.3oxz";
						String oxzFilenameWithoutSuffix = FileTools.getFilenameBase(oxzFileName);
						String oxzFilePathWithoutSuffix = export3oxzExportFolder + FileTools.getFileSeparator() + oxzFilenameWithoutSuffix;
						File oxzFile = FileTools.checkForIdenticalFilenames(oxzFilePathWithoutSuffix,OXZ_EXT);
						exportBinAttachmentForCimage(selectedCaseCimage, oxzFile , 1122);
					}
					
					// The 3oxz step's summary is referenced by attribute 1105 and the general
					// summary below by 1102; exportSummaryFile skips either when the referenced id
					// is not positive.
					exportSummaryFile(selectedCaseCimage, export3oxzExportFolder, 1105, SUMMARY_EXT);
				}
				
				if (m_exportSummaryXML && selectedCaseCimage != null){
					final String SUMMARY_EXT = ".xml";
					
					exportSummaryFile(selectedCaseCimage, exportDir.getAbsolutePath(), 1102, SUMMARY_EXT);
				}

				if (m_exportOrderPDF && exportablePDFs != null){
					final String PDF_EXT = ".pdf";
			
					// Each PDF falls back to the base name "order" when it has no stored original
					// name.
					for (CImage cim : exportablePDFs)
						exportTypeBinaryCImage(exportDir.getAbsolutePath(), PDF_EXT, cim.getImageInfo(), "order.pdf");
				}
			}
		}
		
		 // silently close the wait dialog
		if (wait != null) {
			// Reached after any export above that did not throw, so the wait dialog is hidden even
			// when nothing was written.
			RxLogWriter.LOG.debug("Hide wait dlg...");			
			wait.setVisible(false);
			wait = null;
		}		
	}

	
	/**
	 * Joins dir and name, and keeps the result only if its canonical form stays under dir's
	 * canonical path. Otherwise, or if resolving fails, only the last part of name is used. For
	 * example, dir /exp with "../x" resolves to /x, which is outside /exp/, so /exp/x is returned.
	 * A null name returns the joined string unchecked.
	 */
	private static String pathInsideDir(File dir, String name) {
		String path = dir + FileTools.getFileSeparator() + name;
		if (name == null) {
			return path;
		}
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator stops a sibling folder such as /exp2 from passing the prefix
			// test for /exp.
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			if (new File(path).getCanonicalPath().startsWith(base)) {
				return path;
			}
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
		return dir + FileTools.getFileSeparator() + new File(name).getName();
	}

	
	/**
	 * Runs the client's manifold batch file on one model file with the same path as input and
	 * output, so the file is replaced in place. runManifolderApp makes this call wait until the
	 * process ends, and a missing batch file is only logged.
	 */
	public void watertightenWithManifolderApp(File stlOrPlyFile) {
		if (!RxTools.isWindowsOS()) {
			RxLogWriter.LOG.info("watertightenWithManifolderApp: could not watertighten the model - runs only in Windows");
		}
		try {
			LinkedList<String> args = new LinkedList<>();
			File manifolderApp = RxTools.findClientFile("client\\cadcam\\ManifolderApp\\ManifolderApp.bat");

			if (manifolderApp != null && manifolderApp.exists() && manifolderApp.isFile()) {
				args.add(manifolderApp.getAbsolutePath());
				
				args.add("--modelinpath"); args.add(stlOrPlyFile.getAbsolutePath());
				args.add("--manifoldoutpath"); args.add(stlOrPlyFile.getAbsolutePath());
				
				ProcessBuilder pb = new ProcessBuilder(args);
				runManifolderApp(pb);
			} else {
				String plyPathName = stlOrPlyFile != null ? stlOrPlyFile.getAbsolutePath() : "null";
				String appPathName = manifolderApp != null ? manifolderApp.getAbsolutePath() : "null";
				RxLogWriter.LOG.info("Could not apply manifold for PLY or STL file: " + plyPathName + " - app or bat not found: " + appPathName);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("Failed to run manifolder: " + e.getMessage());
			RxLogWriter.LOG.catching(e); 
		} finally {
			RxLogWriter.LOG.debug("Manifold processing finished");
		}
	}

	
	/**
	 * The running manifold process. It is shared with the output-reader thread in runManifolderApp
	 * and reset to null afterwards.
	 */
	Process process = null;

	private CWorklistEntry m_worklistEntry;

	
	/**
	 * Starts the process on a worker thread, logs its output from a second thread and joins the
	 * worker, so the caller blocks until the process exits. An exit code of 3 within 1500 ms is
	 * logged as a failed manifold.
	 */
	private void runManifolderApp(ProcessBuilder pb) {
		try {
			if (pb != null) {
				// runs the ManifolderApp process and waits for it in a separate thread
				Thread scanner_waiter = new Thread(new Runnable(){					
					public void run(){
							boolean appConfiguredForLaunch = false;
							boolean launchSuccessful = false;
							try {
								final int ERROR_FILE_NOT_FOUND_ERR_NO = 3; 
								long launchTime = new Date().getTime();
								try{
									process = pb.start();
									launchSuccessful = true;
									
								    Thread err_reader = null;
								    // the process output is read in a separate thread
								    //-----------------------------------------------
								    {
								    	// redirectErrorStream is not set on this builder, so this
								    	// reader logs standard output only.
								    	err_reader = new Thread() {
							    		public void run() {
							    			BufferedReader input = null;
											try {
												input = new BufferedReader(new InputStreamReader(process.getInputStream()));
												String line;
												while ((line = input.readLine()) != null) {
													RxLogWriter.LOG.debug(">> ManifolderApp: "+line);
												}
												
												input.close();
											} catch (Exception ex) {
												RxLogWriter.LOG.error(ex);
											} finally {
												if (input != null) {
													try {
														input.close();
													} catch (IOException exc) {
														RxLogWriter.LOG.catching(exc);
													}
												}
											}
							
										}
								    	};
								    	// start content reader
								    	err_reader.start();
								    }
									
								}catch(Exception ex){
									RxLogWriter.LOG.error(ex);
									appConfiguredForLaunch = false;
								}
								
								// Wait for Process to exit
									RxLogWriter.LOG.debug("WAITING:"+process);
									int ret = 0;
									
									try {
										ret = process.waitFor();
									
										long finishTime = new Date().getTime();
										long timeDiff = finishTime - launchTime;
										if (ret == ERROR_FILE_NOT_FOUND_ERR_NO && timeDiff < 1500){
											// thats the process launch failed
											// not only if the return code is different from 0, perhaps is 0, so also look at the launch time it has to be bigger than 1500ms
											launchSuccessful = false;
										}
										RxLogWriter.LOG.info("Manifold processed in " + timeDiff + "ms");
									} catch (InterruptedException e) {
										RxLogWriter.LOG.catching(e);
									} catch (Exception e) {
										RxLogWriter.LOG.error(e);
									}
									
									RxLogWriter.LOG.info("RETURN CODE:"+ret);
									if (!launchSuccessful)
										RxLogWriter.LOG.info("CAD/CAM 3D Model Export: Manifolding failed.");
							} catch (Exception e) {
								RxLogWriter.LOG.error(e);
							}
					}
				});
				scanner_waiter.start();
				// The join below makes the export wait until manifolding finishes before the next
				// files are written.
				RxLogWriter.LOG.debug("Wait for process...");
				// wait until the manifolder thread has finished
				scanner_waiter.join();
				RxLogWriter.LOG.debug("Process finished, continuing...");
			}
			else {
				RxLogWriter.LOG.info("Not able to run Manifolder process this time...");
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		} finally{
			process = null;
		}
	}


	/**
	 * Attribute attribType of the case holds the summary's image id. A positive id is looked up,
	 * and the last returned image info is exported as a binary with the default name "summary".
	 */
	private void exportSummaryFile(CImage selectedCaseCimage, String exportFolder, int attribType, String fileExtension) {
		int summaryXmlImageId = selectedCaseCimage.getIntAttrib(attribType);
		if (summaryXmlImageId > 0){
			ImageInfo summaryImageInfo = new ImageInfo();
			summaryImageInfo.setImageID(summaryXmlImageId);
			LinkedList<ImageInfo> summaryXmlImageInfos = new LinkedList<ImageInfo>();
			try {
				summaryXmlImageInfos = m_App.getImagingProxy().getImageInfos(summaryImageInfo);
			}  catch (RemoteException e) {
				RxLogWriter.LOG.catching(e);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			if( summaryXmlImageInfos != null && summaryXmlImageInfos.size()>0){
				ImageInfo imInfo = summaryXmlImageInfos.getLast();
				exportTypeBinaryCImage(exportFolder, fileExtension, imInfo, "summary.xml");
			}
		}
		
	}


	/**
	 * Fetches the stored binary and names the file after its original-name attribute, or
	 * defaultExportName when that is empty, with fileExtension appended. It then writes the stored
	 * bytes; missing content and write failures are only logged.
	 */
	private void exportTypeBinaryCImage(String exportFolder, String fileExtension, ImageInfo imInfo, String defaultExportName) {
		CImage cimage = null;
		try {
			cimage = m_App.getImagingProxy().getCImage(imInfo, false, false);
		} catch (Exception e1) {
			RxLogWriter.LOG.error(e1);
		}
		if (cimage != null) {
			String summaryFileName = cimage.getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
			if (summaryFileName.length() < 1 || summaryFileName == "") {
				summaryFileName = defaultExportName;
			}
			String filenameWithoutSuffix = FileTools.getFilenameBase(summaryFileName);
			String filePathWithoutSuffix = exportFolder + FileTools.getFileSeparator() + filenameWithoutSuffix;
			File file = FileTools.checkForIdenticalFilenames(filePathWithoutSuffix, fileExtension);
			byte[] data = null;
			try {
				data = m_App.getImagingProxy().getOrigImageData(cimage);
			} catch (Exception ex) {
				RxLogWriter.LOG.error(ex);
			}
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


	/**
	 * Shows a folder chooser whose filters list only the file kinds found, and sets the m_export
	 * flags to match: first every found kind through the all-models filter, then whatever filter
	 * the user switches to. Returns the chosen folder, or null when building or showing the
	 * chooser failed.
	 */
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

			// Each found kind goes into the all-models filter and turns on its flag. For example,
			// STLs plus a PDF give the filter stl, pdf and turn on only those two flags.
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

			// The second summary reference alone also enables the 3oxz kind, because
			// exportCaseFilesToDir writes that summary in the 3oxz step.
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
			
			// The system look and feel is used only for the chooser; the finally block restores
			// the application's look and feel even after a failure.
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

			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setFileFilter(ffAll);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			chooser.setDialogType(JFileChooser.SAVE_DIALOG);

			// The listener is added after the initial filter is set, so the flags chosen above
			// stay until the user picks another filter. A switch rewrites all six flags from the
			// new filter's extensions; for example, the pdf-only filter leaves only
			// m_exportOrderPDF on.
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

			// showDialog blocks until the chooser closes; the selected file is then read back.
			chooser.showDialog(this, ResImg.L_EXPORT);
			exportDir = chooser.getSelectedFile();

		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		} finally {
			UITools.setRomexisLookAndFeel();
		}

		return exportDir;
	}


	/**
	 * The PLY is fetched from the server by its stored original path and written unchanged; a
	 * failed fetch writes nothing.
	 */
	private void exportPlyModelForCimage(CImage expCImg, File targetFile, String plyBinarySourcePath) {
		byte[] attribFileByteArr = null;
		try {
			attribFileByteArr = m_App.getImagingProxy().getBinaryFile(plyBinarySourcePath);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		if (attribFileByteArr != null) {
			try {
				RxLogWriter.LOG.info("Exporting ply file " + expCImg.getImageID() + " to " + targetFile);
				FileTools.writeByteArr(targetFile.getAbsolutePath(), attribFileByteArr, false);
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}


	/**
	 * Fetches the case binary stored under binaryAttribID and writes it to targetFile; a failed
	 * fetch writes nothing.
	 */
	private void exportBinAttachmentForCimage(CImage expCImg, File targetFile, int binaryAttribID) {
		byte[] attribFileByteArr = null;
		try {
			attribFileByteArr = m_App.getImagingProxy().getImageSpecificBinaryFile(expCImg, binaryAttribID);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		if (attribFileByteArr != null) {
			try {
				RxLogWriter.LOG.info("Exporting bin attachment " + binaryAttribID + " to " + targetFile);
				FileTools.writeByteArr(targetFile.getAbsolutePath(), attribFileByteArr, false);
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}


	/**
	 * Acts on the last selected row. STL rows need feature 101 and are shown in the 3D module;
	 * case rows go to onOpenRestoration with designOnly; anything else reports that no case is
	 * selected.
	 */
	private void openSelectedCaseOrSTL(boolean designOnly) {
		// get the selected tree object
		CadCamCaseTreeNode selectedNode = null;
		TreePath[] paths = m_ttcr.getSelectionPaths();
		if (paths != null && paths.length > 0) {
			for (TreePath path : paths) {
				selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
			}
		}
		if (selectedNode != null && selectedNode.getNodeType() == 2) {
			// Selected 3D STL File

			// CHECK FOR LICENSE
			boolean licensed3D = m_App.isFeatureLicensed(101);

			// Without the 3D license only a warning is shown and nothing opens.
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


	/**
	 * Deletes the temp STL files written for scans picked in the dialog and starts a fresh list.
	 * Before the first dialog the list is null and nothing happens.
	 */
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

			m_exportableSTLs = new ArrayList<ExportableStl>();
		}
	}


	/**
	 * Imports a prep and an opposing STL and starts the design program with them. It checks the
	 * expired-license gate, refuses while a launcher is busy, registers a new launcher and shows
	 * the selection dialog. If the dialog ended through OK, licenses are checked and the launch
	 * runs on the Swing thread after a short pause; otherwise the launcher is removed again.
	 */
	@Override
	public void onLaunchBrowseSTLs() {

		// IF THERE IS NO VALID LICENSE, INFORM THE USER:
		boolean planScanExpired = m_App.hasFeatureExpired(31);
		boolean planCadExpired = m_App.hasFeatureExpired(32);

		if (planScanExpired && planCadExpired && m_App.isFeatureLicensed(57)) {
			JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, ResBase.MSG_FUNCTION_NOT_AVAILABLE_EXPIRED_LIC, JOptionPane.ERROR_MESSAGE);
			return;
		}

		ensure3DModuleInited();

		// init the cadcamLauncher

		final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(this.getMainFrame(), this, m_App, m_patient, m_designLicReserved, m_scanLicReserved);

		// The launcher is created before this busy check; when busy, it is dropped without ever
		// being registered.
		if (isLauncherOpenOrSaving()) {
			RxLogWriter.LOG.info("CAD/CAM process already running, not able to start another process.");
			return;
		}

		addLauncherProcess(m_cadcamLauncher);

		// SELECT THE STLs FILE TO OPEN
		m_prepStlPath = "";
		m_opposingStlPath = "";
		// A fresh list drops scans queued by an earlier dialog.
		m_exportableSTLs = new ArrayList<ExportableStl>();

		m_okToLaunch = false;

		// The code after setVisible reads the paths and m_okToLaunch written by the dialog, so it
		// relies on setVisible returning only after the dialog closes.
		StlSelectionDlg stlDlg = new StlSelectionDlg(getMainFrame(), ResImg3D.L_SELECT_STLS, 0);
		stlDlg.setVisible(true);

		// launch after a short delay on the event dispatch thread
		final Thread initwaiter = new Thread(new Runnable() {

			@Override
			public void run() {

				// The loop body runs once because of the break at its end; the 150 ms sleep only
				// delays the launch.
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
								// The command socket is closed before the launcher starts with the
								// chosen files.
								closePlanScanCmdConnector();
								m_cadcamLauncher.setLicenses(m_designLicReserved, m_scanLicReserved);
								m_cadcamLauncher.onRunCadCam(m_prepStlPath, m_opposingStlPath);
							} else {
								JOptionPane.showMessageDialog(ImgCadCamModule.this.getMainFrame(), ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
								// On refusal the launcher is unregistered, so it does not block
								// later launches.
								endLauncherProcess(m_cadcamLauncher);
							}
						}
					});

					break;

				}
			}
		});
		
		// Both paths start as empty strings and are only ever set to real paths, so this test
		// comes down to m_okToLaunch, which only onOK sets.
		if(m_prepStlPath != null && m_opposingStlPath != null && m_okToLaunch) {
			initwaiter.start();
		} else {
			endLauncherProcess(m_cadcamLauncher);
		}
		
		m_okToLaunch = false;	//reset
	}


	/**
	 * Registers a launcher and, after a short pause, checks licenses on the Swing thread and
	 * starts the launcher's own import. There is no file dialog and no expired-license gate here.
	 */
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

		initwaiter.start();

	}


	/**
	 * Imports one milling-model STL. With a milling license its own expiry is what counts; without
	 * one, scan and design must both be expired. Either way the expired gate applies only when
	 * feature 57 is licensed. The rest follows onLaunchBrowseSTLs, with selection mode 2.
	 */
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

		// m_okToLaunch is already true before the dialog here, so the launch below is decided by
		// whether a non-empty model path was chosen.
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

							// With a milling license, that license is checked and reserved.
							// Without one, holding a scan or design license is enough and nothing
							// new is reserved.
							if (m_millingLicensed) {
								licenseAcquired = checkCadcamMillingLicense();
							} else {
								licenseAcquired = m_scanLicensed || m_designLicensed;
							}

							if (licenseAcquired) {
								closePlanScanCmdConnector();
								m_cadcamLauncher.onRunCadCam(m_millModelStlPath);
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

		if(m_millModelStlPath != null && !m_millModelStlPath.isEmpty() && m_okToLaunch) {
			initwaiter.start();
		} else {
			endLauncherProcess(m_cadcamLauncher);
		}
		
		m_okToLaunch = false;	//reset
		
	}

	
	/**
	 * Mode-1 import of crown and coping files. After the dialog the launcher gets all four paths,
	 * any of which may be null, and they are cleared once handed over. The launch runs only when
	 * OK was pressed and at least one path is set.
	 */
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
		final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(getMainFrame(), this, m_App, m_patient, m_designLicReserved, m_scanLicReserved);		
		if(isLauncherOpenOrSaving()){
			RxLogWriter.LOG.info("CAD/CAM process already running, not able to start another process.");
			return;
		}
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
						boolean licenseAcquired = checkCadcamLicense(true,false,true,true);		
						if (licenseAcquired) {
							closePlanScanCmdConnector();
							m_cadcamLauncher.setLicenses(m_designLicReserved,m_scanLicReserved);
							m_cadcamLauncher.onRunCadCam(m_crownStlPath, m_crownPtsPath, m_copingStlPath, m_copingPtsPath);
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
		if ((m_crownStlPath == null && m_crownPtsPath == null && m_copingStlPath == null && m_copingPtsPath == null) || !m_okToLaunch )// exit, if no files have been chosen
			endLauncherProcess(m_cadcamLauncher);
		else
			initwaiter.start(); // otherwise, proceed
		m_okToLaunch = false;
	}

	
	/**
	 * Starts a new scan without files. Scan-only requests and requires the scan license; otherwise
	 * design is requested too, but only scan is required, so a missing design license still
	 * launches.
	 */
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

			
	
	/**
	 * Opens the external settings through a registered launcher, after the same 150 ms pause the
	 * other launches use.
	 */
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

	
	/**
	 * Opens the selected case, or the case above a selected STL, in the external program.
	 * Design-only requires the design license; the full open requests both and needs at least one
	 * reserved. The selection is read on the Swing thread when the task runs, not when the method
	 * is called.
	 */
	private void onOpenRestoration(final boolean designOnly) {
		ensure3DModuleInited();
		final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(getMainFrame(), this, m_App, m_patient, m_designLicReserved, m_scanLicReserved);
		if(isLauncherOpenOrSaving()){
			RxLogWriter.LOG.info("CAD/CAM process already running, not able to start another process.");
			return;
		}
		addLauncherProcess(m_cadcamLauncher);
		Thread initwaiter = new Thread(new Runnable() {
			public void run() {				
				// No pause here: the worker only hands the task to the Swing thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						CadCamCaseTreeNode selectedNode = null;
						// loop through selection paths instead of single selected path
						TreePath[] paths = m_ttcr.getSelectionPaths();
						CImage caseCimage;
						if ( paths != null && paths.length > 0) {
							for (TreePath path : paths) {
								selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
								// Only STL rows are lifted to their parent case; other rows are
								// used as they are.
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


	/**
	 * Test hook: after one second, calls onOpenRestorationFromPmBridge on a background thread with
	 * fixed patient and case ids.
	 */
	public void launchTest() {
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


	/**
	 * Opens a case by id for a given patient from outside this module. It switches the module to
	 * that patient first; a positive id loads that case and its STLs and opens them, while zero or
	 * less starts a new scan and design. Returns true only when a launch was started, and the
	 * launch runs on a separate thread.
	 */
	@Override
	public boolean onOpenRestorationFromPmBridge(int caseImageId, CPatient cpatient) {
		boolean launchSuccessful = false;
		// setPatient also clears the tree and reloads it in the background.
		setPatient(cpatient);
		ensure3DModuleInited();
		final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(getMainFrame(), this, m_App, m_patient, m_designLicReserved, m_scanLicReserved);
		if(isLauncherOpenOrSaving()){
			RxLogWriter.LOG.info("CAD/CAM process already running, not able to start another process.");
			return false;
		}
		addLauncherProcess(m_cadcamLauncher);
		
		if (caseImageId > 0 ) {
		
			ImageInfo imageInfo;
			LinkedList<ImageInfo> caseImageInfos = new LinkedList<ImageInfo>();
			LinkedList<ImageInfo> stlImageInfos = new LinkedList<ImageInfo>();
			
			imageInfo = new ImageInfo();
			imageInfo.setPatientID(cpatient.getPersonID());
			imageInfo.setImageType(CImage.TYPE_BINARY);
			imageInfo.setImageSubType(CImage.IST_CADCAM_CASE);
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
			// The same query object is reused for the STL search: surface-scan type, no subtype,
			// and image id 0, which drops the case-id filter.
			imageInfo.setImageType(CImage.TYPE_SURFACE_SCAN);
			imageInfo.setImageSubType(0);
			imageInfo.setImageID(0);
			try {
				stlImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
			} catch (RemoteException e) {
				RxLogWriter.LOG.catching(e);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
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
					// Each surface scan of the patient is loaded with pixels, but only those whose
					// parent-id attribute equals caseImageId are kept.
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
							ImageAttrib parentAttrib = stlIm.getAttrib(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID);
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
					// Requests both licenses and needs either one reserved, like a normal full
					// open.
					boolean licenseAcquired = checkCadcamLicense(true,false,true,false);
					if (licenseAcquired) {
						m_cadcamLauncher.setLicenses(m_designLicReserved,m_scanLicReserved);
						
						final CImage caseCImageFinal = caseCimage;
						final ArrayList<CImage> stlCimagesFinal = stlCimages;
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
			// A new case requires the scan license; design is requested as well.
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
		return launchSuccessful;
	}

		
	/**
	 * A negative expiry date gives -1 and zero gives Integer.MAX_VALUE, so such a license never
	 * counts as expiring. Otherwise the result is RxTimeTools.getDateDiff between the expiry date
	 * and today.
	 */
	private int getDaysToExpire(int featureCode) {
		int date = RxTimeTools.getDateInt();
		int expirationDate = m_App.getFeatureExpirationDate(featureCode);
		if (expirationDate < 0)
			return -1;
		if (expirationDate == 0)
			return Integer.MAX_VALUE;
		return RxTimeTools.getDateDiff(expirationDate, date, true);
	}

	
	/**
	 * "Requested" means try to reserve that license; "required" means the launch depends on
	 * holding it.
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

		int daysPlanScan = getDaysToExpire(31);
		// A license the system does not have leaves its ok flag false and adds no message.
		if (m_scanLicensed) {
			RxLogWriter.LOG.debug("Img3DModule:onLaunchPlanScan:license days:" + daysPlanScan);
			scanLicenseOk = true;
			// 0 or fewer days counts as expired. The error text is prepared, but with feature 57
			// licensed the license still counts as usable.
			if (daysPlanScan <= 0  ) {
				licExpiredTxt = ResImg3D.MSG_SCAN_LIC_EXPIRED;
				scanLicenseOk = false;
				
				if(enableCADCAMforExpiredLicenses){
					scanLicenseOk = true;
				}
				
			} else if (daysPlanScan <= 30) {
				// 1 to 30 days left adds a warning, e.g. 12 days gives the scan days-left text
				// followed by " 12".
				licWillExpireText += ResImg3D.MSG_SCAN_LIC_DAYS_LEFT + " " + daysPlanScan;
			}			
		}
		
		int daysPlanCad = getDaysToExpire(32);
		if (m_designLicensed) {
			RxLogWriter.LOG.debug("Img3DModule:onLaunchPlanCad:license days:" + daysPlanCad);
			designLicenseOk = true;
			if (daysPlanCad <= 0) {
				if (licExpiredTxt.isEmpty())
					licExpiredTxt = ResImg3D.MSG_DESIGN_LIC_EXPIRED;
				else
					licExpiredTxt = ResImg3D.MSG_SCAN_AND_DESIGN_LIC_EXPIRED ;
				designLicenseOk = false;
				
				if(enableCADCAMforExpiredLicenses){
					designLicenseOk = true;
				}
				
				
			} else if (daysPlanCad <= 30) { 
				// Two warnings are joined with an HTML line break, because the dialog title is
				// wrapped in <html> below.
				if (licWillExpireText.length() > 0)
					licWillExpireText += "<br />" + ResImg3D.MSG_DESIGN_LIC_DAYS_LEFT + " " + daysPlanCad; 
				else
					licWillExpireText = ResImg3D.MSG_DESIGN_LIC_DAYS_LEFT + " " + daysPlanCad;
			}
			
		}
		// All expired licenses share one error dialog; when both have expired, the title becomes
		// the combined scan-and-design text.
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
			// Reservation results stay in the fields, so a license reserved by an earlier call
			// still counts below even when it is not requested now.
			m_scanLicReserved = m_App.acquireLicensedFeature(31);
		}
		if (designRequested && designLicenseOk) {
			m_designLicReserved = m_App.acquireLicensedFeature(32);
		}
		// The branches are tried in order and the first match decides. For example, scanRequired
		// with m_scanLicReserved true passes at the second branch whatever designRequired is, and
		// with nothing required any reservation is enough.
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

		
	/**
	 * Milling counterpart with a single feature. An expired license counts as usable only with
	 * feature 57; 1 to 30 days left shows a warning; the launch is allowed only once a milling
	 * reservation is held. A failure releases every reserved license, not only milling.
	 */
	private boolean checkCadcamMillingLicense() 
	{	
		boolean okToLaunch = false;
		boolean millingLicenseOk = false;
				
		// Option for enabling PlanCad Easy milling also for expired licenses
		boolean enableCADCAMforExpiredLicenses = m_App.isFeatureLicensed(57);
				
		String licExpiredTxt = "";
		String licWillExpireText = "";
		// feature 58: PlanCad Easy milling
		int daysMilling = getDaysToExpire(58);
				
		if(m_millingLicensed) 
		{
		    RxLogWriter.LOG.debug("Img3DModule:checkCadcamMillingLicense:license days:"+daysMilling);
		    millingLicenseOk = true;
		           
		    if(daysMilling <= 0) 
		    {
		        licExpiredTxt = "PlanCad Easy 'Milling' License has Expired";
		        millingLicenseOk = false;

		        if(enableCADCAMforExpiredLicenses)
		            millingLicenseOk = true;
		    } 
		    else if(daysMilling <= 30) 
		          licWillExpireText += "PlanCad Easy 'Milling' License days left: " + daysMilling ;
				        
		}
				 
		if(!licExpiredTxt.isEmpty())
		    JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, licExpiredTxt, JOptionPane.ERROR_MESSAGE);
		       
		if(!licWillExpireText.isEmpty())
		    JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, "<html>" + licWillExpireText + "</html>", JOptionPane.WARNING_MESSAGE);
				
		if(millingLicenseOk)
		    m_millingLicReserved = m_App.acquireLicensedFeature(58);
				
		if(m_millingLicReserved)				
		    okToLaunch = true;
		else
		{
		    okToLaunch = false;
		    releaseLicenses();
		}		
				
		RxLogWriter.LOG.info("m_millingLicReserved" + m_millingLicReserved + "; okToLaunch:" + okToLaunch);
				
		return okToLaunch;
	}

	
	/**
	 * Releases each reserved license and clears its flag, so a second call releases nothing.
	 */
	@Override
	public void releaseLicenses()
	{
	    // feature codes: 31 scan, 32 design, 58 milling
	    if(m_scanLicReserved)	 {
	        m_App.releaseLicensedFeature(31);
	        m_scanLicReserved = false;
	    }
	    
	    
	    if(m_designLicReserved) {
	        m_App.releaseLicensedFeature(32); 
	        m_designLicReserved = false;
	    }
	    if(m_millingLicReserved) {
            m_App.releaseLicensedFeature(58); 
            m_millingLicReserved = false;
	    }
	}

	
	/**
	 * Rebuilds the tree for m_patient on a background thread. It loads the patient's case images
	 * and all surface scans, groups the scans under their parent case, decodes the order XML
	 * children, replaces m_root's children and then refreshes the table on the Swing thread.
	 * Without a patient nothing happens.
	 */
	@Override
	public void updateCaseList()
	{	    
	    Thread updateThread = new Thread() {
	        
                @Override
                public void run() 
                {	           
                   LinkedList<ImageInfo> caseImageInfos = new LinkedList<ImageInfo>();
                   LinkedList<ImageInfo> stlImageInfos = new LinkedList<ImageInfo>();
	           
                   // case images: type 9, subtype 130
                   ImageInfo imageInfo = new ImageInfo();
                   imageInfo.setPatientID(m_patient.getPersonID());
                   imageInfo.setImageType(CImage.TYPE_BINARY);
                   imageInfo.setImageSubType(CImage.IST_CADCAM_CASE);
	           
		   try 
		   {
                       caseImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
		   } 
		   catch(RemoteException e) 
		   {
			   RxLogWriter.LOG.catching(e);
		   } 
		   catch(Exception e) 
		   {
			   RxLogWriter.LOG.catching(e);
		   }
	   
		   if(RxTools.isMacOS())
		   {
		      try 
		      {
		          Thread.sleep(200);
		      } 
		      catch(InterruptedException e1) 
		      {
		          RxLogWriter.LOG.error(e1);
		      }
		   }

		   // STL images: type 8, subtype 0
		   imageInfo.setImageType(CImage.TYPE_SURFACE_SCAN);
                   imageInfo.setImageSubType(0);       
			   
		   try 
		   {
		       stlImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
		   } 
		   catch(RemoteException e) 
		   {
		        RxLogWriter.LOG.catching(e);
		   } 
		   catch(Exception e) 
		   {
			   RxLogWriter.LOG.catching(e);
		   }
	   
		   if(RxTools.isMacOS()) 
		   {
	              try 
	              {	       
	                  Thread.sleep(200);
	              } 
	              catch(InterruptedException e1) 
	              {
	                	 RxLogWriter.LOG.error(e1);
	              }
		   }

		   // sort STL images in hash map: key is stl's parent, value is a list of all children of parent

		   HashMap<Integer, ArrayList<CImage>> stlCImagesPerCaseCimage = new HashMap<Integer, ArrayList<CImage>>();
		   // Every case id gets an empty list first. Scans whose parent is not one of these cases
		   // are dropped by the containsKey test below, and every case row later receives a list,
		   // possibly empty.
		   for(ImageInfo imInfo : caseImageInfos)
		           stlCImagesPerCaseCimage.put(imInfo.getImageID(), new ArrayList<CImage>());	   

		   for(ImageInfo imInfo : stlImageInfos) 
		   {	       
	               CImage stlIm = null;  
	           
	               try 
	               {
	            	   stlIm = m_App.getImagingProxy().getCImage(imInfo, false, false);
	               } 
                       catch(RemoteException e) 
                       {
                           RxLogWriter.LOG.catching(e);
                       } 
                       catch(Exception e) 
                       {
                           RxLogWriter.LOG.catching(e);
                       }
			
                       if(stlIm != null) 
                       {
                           // attribute 625 holds the parent case image id
                           ImageAttrib parentAttrib = stlIm.getAttrib(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID);
                           if(parentAttrib != null) 
                           {
                               int parentImageId = parentAttrib.getIntValue();
                               if(!stlCImagesPerCaseCimage.containsKey(parentImageId))								
                                   continue;					
	
                               stlCImagesPerCaseCimage.get(parentImageId).add(stlIm);
                           }
                       }
		   }

		   // The selection is cleared together with the old nodes, so no handler follows a path to
		   // a removed row.
		   m_root.removeAllChildren();		   
		   TreePath[] paths = m_ttcr.getSelectionPaths();
		   if(paths != null && paths.length > 0)
		        m_ttcr.removeSelectionPaths(paths);

		   for(ImageInfo imInfo : caseImageInfos) 
		   {
		       CImage caseIm = null;  
	               
		       try 
		       {
	                   caseIm = m_App.getImagingProxy().getCImage(imInfo, false, false);
	               } 
                       catch(RemoteException e) 
                       {
                           RxLogWriter.LOG.catching(e);
                       } 
                       catch(Exception e) 
                       {
                           RxLogWriter.LOG.catching(e);
                       }
	           
		       if(caseIm != null) 
		       {		           
	        	   String caseName = caseIm.getStringAttrib(CImage.AT_CADCAM_CASENAME);
	        	   if(caseName == null || caseName.isEmpty()) 
	        	       caseName = Integer.toString(caseIm.getImageID());
	        	   
                           // node kinds: 1 case, 2 STL, 4 order data
                           CadCamCaseTreeNode caseNode = new CadCamCaseTreeNode(caseName, caseIm, 1);
	        	   
	                   if(stlCImagesPerCaseCimage.containsKey(caseIm.getImageID())) 
	                   {
		                   ArrayList<CImage> childCimages = stlCImagesPerCaseCimage.get(caseIm.getImageID());
		                   for(CImage childIm : childCimages) 
		                   {
			                   // STL rows show the scan comment, or the image id when the comment
			                   // is empty.
			                   String childCaseName = childIm.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
			                   if(childCaseName == null || childCaseName.isEmpty()) 
			                       childCaseName = Integer.toString(childIm.getImageID());
			                   
	                                   CadCamCaseTreeNode childNode = new CadCamCaseTreeNode(childCaseName, childIm, 2);
			                   caseNode.add(childNode);
		                   }
		                   caseNode.setStlChildCimages(childCimages);
	                   }
	                   
			  	try 
			  	{
				  	// Order rows come from binary children with subtype 140 whose bytes decode to
				  	// a CadCamOrder; other children are skipped. A failure here only drops the
				  	// orders of this one case.
				  	ArrayList<CImage> xmlBinCimages = CadCamCaseFactory.fetchChildBinaryCImagesBySubtype(m_App.getImagingProxy(), caseIm,  140);
		    
			  		for(CImage xmlBinCimage : xmlBinCimages) 
			  		{
			  			byte[] orderObjXml = fetchRelatedCImageBinaryData(xmlBinCimage);
			  			CadCamOrder cadCamOrder = populateOrderObjFromXml(orderObjXml);
			  		
			  			if(cadCamOrder != null) 
			  			{
			  				CadCamCaseTreeNode childNode = new CadCamCaseTreeNode(cadCamOrder.getOrderName(), xmlBinCimage, 4);
	        	        childNode.addOrderObject(0, cadCamOrder);
			                        caseNode.add(childNode);
	                   	       }
  	                   }
				} 
			  	catch(RemoteException e) 
			  	{
	                    RxLogWriter.LOG.catching(e);
	               } 
			  	catch(Exception e) 
			  	{
	                    RxLogWriter.LOG.catching(e);
	               }
			    
	               m_root.add(caseNode);
		       }
		   }
		   
		   SwingUtilities.invokeLater(new Runnable() 
		   {
               @Override
               public void run() 
               {
                   // Only the refresh runs on the Swing thread; the nodes were replaced on this
                   // worker thread.
                   m_jtt.updateUI();
               } 
		   });
                }
                
 	    };
 	    
 	    if(m_patient != null)
 	        updateThread.start();
	}

	
	/**
	 * Synchronous counterpart used by setPatient: it empties the tree and selection at once and
	 * schedules the refresh.
	 */
	private void clearCaseList() 
	{
            try 
            {
                m_root.removeAllChildren();
                
                TreePath[] paths = m_ttcr.getSelectionPaths();
                if(paths != null && paths.length > 0)
                    m_ttcr.removeSelectionPaths(paths);
                
                SwingUtilities.invokeLater(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        m_jtt.updateUI();
                    } 
                });
            } 
            catch(Exception e) 
            {
                RxLogWriter.LOG.catching(e);
            }
	}

			
	/**
	 * Builds the cases document by string concatenation: <CadCamCasesXML> and <Cases> around each
	 * case's own toString, with one element per line.
	 */
	class CadCamCasesXML 
	{	
            ArrayList<CadCamCase> cases;
			
            CadCamCasesXML()
            {
                this.cases = new ArrayList<CadCamCase>();
            }
			
            public ArrayList<CadCamCase> getCases()
            {
                return cases;
            }
			
            public void setCases(ArrayList<CadCamCase> cases)
            {
                this.cases = cases;
            }

        public void addCase(CadCamCase newCase) 
        {
            cases.add(newCase);
        }
		
        @Override
        public String toString()
        {
            String xmlString = "";
            
            xmlString += "<CadCamCasesXML>\n";
            xmlString += "<Cases>\n";
            
            for(CadCamCase caseXml : cases) 
            {
                xmlString += caseXml.toString();
            }
            
            xmlString += "</Cases>\n";
            xmlString += "</CadCamCasesXML>\n";
            
            return xmlString;
        }
    }

        	
    /**
     * One <Case> element: ImageId and Description as value attributes, then an <STLs> list; the
     * values are inserted exactly as stored.
     */
    class CadCamCase 
    {
        ArrayList<CadCamSTL> STLs;
        int imageId;
        String caseDescription;
		
        CadCamCase()
        {
            this.STLs = new ArrayList<CadCamSTL>();
        }
		
        public ArrayList<CadCamSTL> getSTLs() 
        {
            return STLs;
        }

        public void setSTLs(ArrayList<CadCamSTL> sTLs) 
        {
            STLs = sTLs;
        }
		
        public void addSTL(CadCamSTL newSTL) 
        {
        	STLs.add(newSTL);
        }

        public int getImageId() 
        {
            return imageId;
        }

        public void setImageId(int imageId) 
        {
            this.imageId = imageId;
        }

        public String getCaseDescription() 
        {
            return caseDescription;
        }
		
        public void setCaseDescription(String caseDescription) 
        {
            this.caseDescription = caseDescription;
        }

        @Override
        public String toString()
        {
            String xmlString = "";
            
            xmlString += "<Case>\n";
            xmlString += "<ImageId value=\"" + imageId + "\"/>\n";
            xmlString += "<Description value=\"" + caseDescription + "\"/>\n";
            xmlString += "<STLs>\n";
            
            for(CadCamSTL caseSTL : STLs) 
            {
                xmlString += caseSTL.toString();
            }
            
            xmlString += "</STLs>\n";
            xmlString += "</Case>\n";
            
            return xmlString;
        }
    }

	
    /**
     * One <STL> element, e.g. <STL>, <ImageId value="88"/>, <Description value="Prep"/>, </STL>,
     * each on its own line.
     */
    class CadCamSTL 
    {
        int imageId;
        String stlDescription;
		
        public int getImageId() 
        {
            return imageId;
        }

        public void setImageId(int imageId) 
        {
            this.imageId = imageId;
        }

        public String getStlDescription() 
        {
            return stlDescription;
        }

        public void setStlDescription(String stlDescription) 
        {
            this.stlDescription = stlDescription;
        }

        @Override
        public String toString()
        {
            String xmlString = "";
            
            xmlString += "<STL>\n";
            xmlString += "<ImageId value=\"" + imageId + "\"/>\n";
            xmlString += "<Description value=\"" + stlDescription + "\"/>\n";
            xmlString += "</STL>\n";
            
            return xmlString;
        }
    }

    
    /**
     * Groups scans under cases the same way updateCaseList does, but for any patient id and
     * without touching the tree. A positive imageId limits the result to that one case, and scans
     * are matched to cases through their parent-id attribute. Returns null when no case image
     * could be loaded, otherwise the XML text.
     */
    @Override
    public String generateCadCamCasesXmlString(int patientId, int imageId)
    {
        CadCamCasesXML casesXmlObj = new CadCamCasesXML();
        LinkedList<ImageInfo> caseImageInfos = new LinkedList<ImageInfo>();
        LinkedList<ImageInfo> stlImageInfos = new LinkedList<ImageInfo>();
        
        // case images: type 9, subtype 130
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setPatientID(patientId);
        imageInfo.setImageType(CImage.TYPE_BINARY);
        imageInfo.setImageSubType(CImage.IST_CADCAM_CASE);	
        
        if(imageId > 0)
        {
            imageInfo.setImageID(imageId);
        }
        
        try 
        {
            caseImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
        } 
        catch(RemoteException e) 
        {
            RxLogWriter.LOG.catching(e);
        } 
        catch(Exception e) 
        {
            RxLogWriter.LOG.catching(e);
        }
        
        if(RxTools.isMacOS())
        {
            try 
            {
                Thread.sleep(200);
            } 
            catch(InterruptedException e1) 
            {
                RxLogWriter.LOG.error(e1);
            }
        }

         // STL images: type 8, subtype 0, any image id
         imageInfo.setImageType(CImage.TYPE_SURFACE_SCAN);
         imageInfo.setImageSubType(0);
         // Resetting the id makes the scan query cover every surface scan of the patient.
         imageInfo.setImageID(0); 
                
        try 
        {
            stlImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
        } 
        catch(RemoteException e) 
        {
            RxLogWriter.LOG.catching(e);
        } 
        catch(Exception e) 
        {
            RxLogWriter.LOG.catching(e);
        }
	   
        if(RxTools.isMacOS()) 
        {
            try 
            {	       
                Thread.sleep(200);
            } 
            catch(InterruptedException e1) 
            {
                RxLogWriter.LOG.error(e1);
            }
        }

        // sort STL images in hash map: 
        // key is stl's parent image id, 
        // value is a list of all children of parent

        HashMap<Integer, ArrayList<CImage>> stlCImagesPerCaseCimage = new HashMap<Integer, ArrayList<CImage>>();
        for(ImageInfo imInfo : caseImageInfos)
            stlCImagesPerCaseCimage.put(imInfo.getImageID(), new ArrayList<CImage>());	   

        for(ImageInfo imInfo : stlImageInfos) 
        {	       
            CImage stlIm = null;  

            try 
            {
                stlIm = m_App.getImagingProxy().getCImage(imInfo, false, false);
            } 
            catch(RemoteException e) 
            {
                RxLogWriter.LOG.catching(e);
            } 
            catch(Exception e) 
            {
                RxLogWriter.LOG.catching(e);
            }

            if(stlIm != null) 
            {
                ImageAttrib parentAttrib = stlIm.getAttrib(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID);
                if(parentAttrib != null) 
                {
                    int parentImageId = parentAttrib.getIntValue();
                    if(!stlCImagesPerCaseCimage.containsKey(parentImageId))								
                        continue;					

                    stlCImagesPerCaseCimage.get(parentImageId).add(stlIm);
                }
            }
        }

        for(ImageInfo imInfo : caseImageInfos) 
        {
            CImage caseIm = null;  

            try 
            {
                caseIm = m_App.getImagingProxy().getCImage(imInfo, false, false);
            } 
            catch(RemoteException e) 
            {
                RxLogWriter.LOG.catching(e);
            } 
            catch(Exception e) 
            {
                RxLogWriter.LOG.catching(e);
            }

            if(caseIm != null) 
            {
                CadCamCase caseXmlObj = new CadCamCase();
                ArrayList<CadCamSTL> STLs = new ArrayList<CadCamSTL>();
                
                String caseName = caseIm.getStringAttrib(CImage.AT_CADCAM_CASENAME);

                if(caseName == null || caseName.isEmpty()) 
                    caseName = Integer.toString(caseIm.getImageID());

                if(stlCImagesPerCaseCimage.containsKey(caseIm.getImageID())) 
                {
                    ArrayList<CImage> childCimages = stlCImagesPerCaseCimage.get(caseIm.getImageID());
                    for(CImage childIm : childCimages) 
                    {
                        String childCaseName = childIm.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
                        if(childCaseName == null || childCaseName.isEmpty()) 
                            childCaseName = Integer.toString(childIm.getImageID());
                                    
                        CadCamSTL caseXmlSTL = new CadCamSTL();
                        caseXmlSTL.setImageId(childIm.getImageID());
                        caseXmlSTL.setStlDescription(childCaseName);
                        
                        STLs.add(caseXmlSTL);
                    }
                }

                caseXmlObj.setImageId(caseIm.getImageID()) ;
                caseXmlObj.setCaseDescription(caseName);
                caseXmlObj.setSTLs(STLs);                
                casesXmlObj.addCase(caseXmlObj);
            }
        }
        
        ArrayList<CadCamCase> cases = casesXmlObj.getCases();
        if(cases != null && !cases.isEmpty()) 
        {
            return casesXmlObj.toString();
        } 
        
        return null;
    }

    
    /**
     * Decodes the first object of a java.beans XML stream and returns it only when its class is
     * exactly CadCamOrder. Null or empty input, another class or any decoding error gives null.
     */
    public CadCamOrder populateOrderObjFromXml(byte[] orderObjXml) 
    {
        if(orderObjXml == null || orderObjXml.length == 0) 
        {
            return null;
        }

        InputStream orderXMLStream = new ByteArrayInputStream(orderObjXml);
        CadCamOrder cadCamOrder = null;
                
        XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(orderXMLStream));
              
        try 
        {
           Object obj = null;
           
           try 
           {
               obj = decoder.readObject();
                            
               // equals on the class rejects subclasses as well as unrelated types.
               if(obj != null && obj.getClass().equals(CadCamOrder.class)) 
               {
                   cadCamOrder = (CadCamOrder)obj;
               }
            } 
            catch (ArrayIndexOutOfBoundsException aioobe) 
            {
               RxLogWriter.LOG.debug("No more objects in case XML: " + aioobe.getMessage());
            }
        } 
        catch (NoSuchElementException nse) 
        {
            RxLogWriter.LOG.info("NoSuchElementException, propably due to xml read or decryption error");
        } 
        catch (Exception e) 
        {
            RxLogWriter.LOG.info("ERROR populating order obj content");
            RxLogWriter.LOG.catching(e);
        } 
        finally 
        {
            try 
            {
               if(decoder != null) 
               {
                   decoder.close();
               }
               
               if(orderXMLStream != null) 
               {
                   orderXMLStream.close();
               }
            } 
            catch (IOException e) 
            {
               RxLogWriter.LOG.catching(e);
            }
        }
                
        return cadCamOrder;
    }


    /**
     * Puts the newly imported STLs in front of the 3D module's current image list without
     * resetting its current image, then rebuilds the tree.
     */
    @Override
    public void addToCaseList(CImage caseImage, LinkedList<CImage> importedSTLs) 
    {
        ensure3DModuleInited();
        
        LinkedList<ImageInfo> new3DImageList = new LinkedList<ImageInfo>();
        
        for (CImage image : importedSTLs) 
        {
            ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
            new3DImageList.add(imageInfo);
        }

        // The imported STLs stay ahead of the images the module already had.
        if(m_3DModule.m_CTImages != null) 
            new3DImageList.addAll(m_3DModule.m_CTImages);
        
        boolean resetCurrentImage = false;
        m_3DModule.setImageList(new3DImageList, false, resetCurrentImage);

        updateCaseList();
    }

    
    @Override
    public void exitModule() 
    {
    }

    
    public void frameMoved() 
    {
    }

        
    
    /**
     * Stl selection panel
     *
     */
    class StlSelectionDlg extends RxDialog{
        
        /**
         * File types of the rows. A pts row takes a margin point file and gets no Select button.
         */
        final String FILE_TYPE_STL = "stl";
        final String FILE_TYPE_MARGIN = "pts";
        
        JPanel m_dlgBasePanel;
        
        /**
         * 0 asks for prep and opposing; 1 for crown and coping, each with an STL row and a pts
         * row; 2 for one milling model.
         */
        int selectionMode = 0;
        
        /**
         * Row kinds passed to createStlImportPanel; each decides which module path field a chosen
         * file is written to.
         */
        final static int SELECT_PREP = 1;
        final static int SELECT_OPPOSING = 2;
        final static int SELECT_CROWN = 3;
        final static int SELECT_COPING = 4;
        final static int SELECT_MILL_MODEL = 5;
        
        /**
         * The rows are built in the constructor from selectionMode, so the mode must be given
         * here.
         */
        public StlSelectionDlg(Frame owner, String title, int selectionMode) {
            super(owner, title, true, true, false);
            this.selectionMode = selectionMode;
            this.getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
            greateGUI();
            setLocationRelativeTo(owner);
        }
        
        private void greateGUI(){

            m_dlgBasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            JPanel stlSelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            if(selectionMode == 0){
                JPanel browsePrepPanel = createStlImportPanel(SELECT_PREP, ResImg3D.L_PREP, FILE_TYPE_STL);
                JPanel opposingPrepPanel = createStlImportPanel(SELECT_OPPOSING, ResImg3D.L_OPPOSING, FILE_TYPE_STL);  

                stlSelectionPanel.add(browsePrepPanel);
                stlSelectionPanel.add(Box.createVerticalStrut(6));
                stlSelectionPanel.add(opposingPrepPanel);
                
            }else if(selectionMode == 1){

                JPanel browseCrownStlPanel = createStlImportPanel(SELECT_CROWN, ResImg3D.L_CROWN, FILE_TYPE_STL);
                JPanel browseCrownPtsPanel = createStlImportPanel(SELECT_CROWN, ResImg3D.L_CROWN, FILE_TYPE_MARGIN);

                JPanel opposingPrepStlPanel = createStlImportPanel(SELECT_COPING, ResImg3D.L_COPING, FILE_TYPE_STL);
                JPanel opposingPrepPtsPanel = createStlImportPanel(SELECT_COPING, ResImg3D.L_COPING, FILE_TYPE_MARGIN);
                
                stlSelectionPanel.add(browseCrownStlPanel);
                stlSelectionPanel.add(Box.createVerticalStrut(6));
                stlSelectionPanel.add(browseCrownPtsPanel);
                stlSelectionPanel.add(Box.createVerticalStrut(6));
                stlSelectionPanel.add(opposingPrepStlPanel);
                stlSelectionPanel.add(Box.createVerticalStrut(6));
                stlSelectionPanel.add(opposingPrepPtsPanel);
                
            }else if(selectionMode == 2){
                JPanel browseMillingStlPanel = createStlImportPanel(SELECT_MILL_MODEL, "Milling model", FILE_TYPE_STL);
                stlSelectionPanel.add(browseMillingStlPanel);
            }

            add(m_dlgBasePanel);
            m_dlgBasePanel.setVisible(true);
            m_dlgBasePanel.add(stlSelectionPanel);
            m_dlgBasePanel.setVisible(true);
            addOkCancelPanel();

            m_ButtonOK.setText(RxText.L_DONE);
            // OK stays disabled until enableOkIfPossible sees a usable selection.
            m_ButtonOK.setEnabled(false);
            
            pack();
            validate();

        }
        
        /**
         * Enables OK for any of three selections: both prep and opposing, at least one crown or
         * coping file, or a milling model. It reads the shared module fields and only ever
         * enables, never disables.
         */
        private void enableOkIfPossible(){
            
            if(m_ButtonOK != null){
                if(    (m_prepStlPath != null && !m_prepStlPath.isEmpty()) && 
                        ((m_opposingStlPath != null) && !m_opposingStlPath.isEmpty()) ){
                    
                    m_ButtonOK.setEnabled(true);
                    
                }else if( ( (m_crownStlPath != null )    && !m_crownStlPath.isEmpty()) ||
                          ( (m_crownPtsPath != null )    && !m_crownPtsPath.isEmpty())       ||
                          ( (m_copingStlPath != null)    && !m_copingStlPath.isEmpty())   ||
                          ( (m_copingPtsPath != null)    && !m_copingPtsPath.isEmpty())       )
                { 
                
                    m_ButtonOK.setEnabled(true);
                }
                else if((m_millModelStlPath != null) && !m_millModelStlPath.isEmpty()){ 
                
                    m_ButtonOK.setEnabled(true);
                }
            }
            
        }
    
        /**
         * Create import file panel with a file name field, a browse button
         * and, for STL files, a button to select an existing surface scan.
         */
        private JPanel createStlImportPanel(final int stlType, final String stlTypeText, final String fileType){
            
            // Row layout: a disabled text field showing the chosen name, a Browse button, and for
            // STL rows a Select button; pts rows get an 80-pixel filler instead so the rows line
            // up.
            JPanel browseStlPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            
            final JTextField name = new JTextField(ResImg3D.MSG_BROWSE_OR_SELECT + " '" + stlTypeText + "' " + fileType.toUpperCase(), 30);
            name.setEnabled(false);
            name.setDisabledTextColor(Color.DARK_GRAY);
            int h = name.getPreferredSize().height;
            // The fixed 330-pixel width keeps the name field the same size in every row.
            name.setMinimumSize(new Dimension(330, h));
            name.setPreferredSize(new Dimension(330, h));
            name.setMaximumSize(new Dimension(330, h));
            name.setSize(new Dimension(330, h));
            
            JButton bro = new JButton(RxText.L_BROWSE + "...");
            bro.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent ae) {
    
                    // The chooser filters on this row's file type. If opening at the last folder
                    // throws, it tries again from the root of drive C.
                    RxFileFilter ff = new RxFileFilter(new String[]{fileType});
                    
                    File[] files = null;
                    
                    File importDir = null;
                    
                    try {
                        
                        importDir = m_prevStlBrowsePath;
                        
                        files = UITools.openFileChooser(
                                StlSelectionDlg.this, 
                                ff, importDir, 
                                RxText.L_SELECT + " " + stlTypeText + " " + fileType.toUpperCase(), 
                                RxText.L_OPEN, false, true, false, false, true, false, -1, null, true);
                    
                    } catch (Exception e) {
                        RxLogWriter.LOG.debug("File browser error: " + e.getMessage() );
                        
                        importDir = new File("C:\\");
                        
                        files = UITools.openFileChooser(
                                StlSelectionDlg.this, 
                                ff, importDir, 
                                RxText.L_SELECT + " " + stlTypeText + " " + fileType.toUpperCase(), 
                                RxText.L_OPEN, false, true, false, false, true, false, -1, null, true);
                        
                    }
                    
                    if (files != null && files.length > 0) {
                        
                        // The parent folder becomes the starting folder of the next Browse.
                        m_prevStlBrowsePath = files[0].getParentFile(); 
                        String filePath = files[0].getAbsolutePath();
                        if(filePath != null){
                            name.setText(files[0].getName());
                        }
                        
                        // The path goes into the field for this row kind; for crown and coping
                        // rows the file type picks the STL field or the pts field.
                        if(stlType == SELECT_PREP){
                            m_prepStlPath = filePath;
                            
                        }else if(stlType == SELECT_OPPOSING){
                            m_opposingStlPath = filePath;
                            
                        }else if(stlType == SELECT_CROWN){
                            
                            if(fileType.equals(FILE_TYPE_STL)){
                                m_crownStlPath = filePath;
                            }
                            else if(fileType.equals(FILE_TYPE_MARGIN)){
                                m_crownPtsPath = filePath;
                            }
                            
                        }else if(stlType == SELECT_COPING){
                            
                            if(fileType.equals(FILE_TYPE_STL)){
                                m_copingStlPath = filePath;
                            }else if(fileType.equals(FILE_TYPE_MARGIN)){
                                m_copingPtsPath = filePath;
                            }
                        }else if(stlType == SELECT_MILL_MODEL){
                            m_millModelStlPath = filePath;
                        }       
                    }
                    
                    enableOkIfPossible();
                    
                }
            });
            
            JButton sel = new JButton(RxText.L_SELECT + "...");
            sel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                   
                    
                    // Select picks an existing surface scan of the patient instead of a file; the
                    // scan is only written out later, in onOK.
                    SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(
                                                            StlSelectionDlg.this, 
                                                            m_App.getImagingProxy(), 
                                                            m_patient, 
                                                            true, true, false);

                    sssd.setPreferredSize(new Dimension(400, 400));
                    sssd.setMinimumSize(new Dimension(400, 400));
                    sssd.setLocationRelativeTo(StlSelectionDlg.this);
                    sssd.setVisible(true);

                    if(sssd.getReturnValue() == JOptionPane.OK_OPTION){

                        CImage cimage = sssd.getSelectedImage();
                        
                        if(cimage != null){
                            
                            try{
                                
                                // fetch the image info without pixels or thumbnail
                                boolean getPixels = false, getThumbnail = false;
                                // The image is fetched again without pixels or thumbnail, since
                                // only its info and comment are needed at this point.
                                cimage = m_App.getImagingProxy().getCImage(
                                        cimage .getImageInfo(),
                                        getPixels, getThumbnail);
                                
                                ImageAttrib commentAttr = cimage.getAttrib(CImage.AT_IMAGE_COMMENTS);
                                String comment = null;  
                                if(commentAttr!=null && commentAttr.getStringValue() != null)
                                    comment = commentAttr.getStringValue();

                                
                                String stlPath = "";
                                
                                // The temp name starts with System.nanoTime to keep names apart,
                                // e.g. "<nanos>_Prep.stl" in the temp folder for a scan commented
                                // Prep; without a comment the row label is used.
                                if(comment!=null)
                                    stlPath = FileTools.getTempDir() + System.nanoTime() + "_" + comment + "." +fileType;
                                else
                                    stlPath = FileTools.getTempDir() + System.nanoTime() + "_"  + stlTypeText + "." + fileType;
                                
                                                                    
                                File output =  new File(stlPath);
                                
                                if(output != null){
                                        
                                    // Queued for onOK, which writes every queued scan to its temp
                                    // file; deleteTempExportedSTLs removes these files later.
                                    m_exportableSTLs.add(new ExportableStl(cimage, output));
                                    name.setText(output.getName());
                                    
                                    if(stlType == SELECT_PREP){
                                        m_prepStlPath = stlPath;
                                        
                                    }else if(stlType == SELECT_OPPOSING){
                                        m_opposingStlPath = stlPath;

                                    }else if(stlType == SELECT_CROWN){

                                        if(fileType.equals(FILE_TYPE_STL)){
                                            m_crownStlPath = stlPath;
                                        }
                                        else if(fileType.equals(FILE_TYPE_MARGIN)){
                                            m_crownPtsPath = stlPath;
                                        }

                                    }else if(stlType == SELECT_COPING){

                                        if(fileType.equals(FILE_TYPE_STL)){
                                            m_copingStlPath = stlPath;
                                        }else if(fileType.equals(FILE_TYPE_MARGIN)){
                                            m_copingPtsPath = stlPath;
                                        }
                                    }
                                    else if(stlType == SELECT_MILL_MODEL){

                                        m_millModelStlPath = stlPath;
                                    }       

                                }
                                
                                enableOkIfPossible();
                                
                            }
                            catch (Exception ex) {
                                
                                RxLogWriter.LOG.error(ex);
                            }
                            
                        }
                        
                    }
                }
            });
            
            h = bro.getPreferredSize().height;
            Dimension bd = new Dimension(80, h);
            bro.setMinimumSize(bd);
            bro.setPreferredSize(bd);
            bro.setMaximumSize(bd);
            bro.setSize(bd);
            
            sel.setMinimumSize(bd);
            sel.setPreferredSize(bd);
            sel.setMaximumSize(bd);
            sel.setSize(bd);
            
            browseStlPanel.add(name);
            browseStlPanel.add(bro);
            
            if(fileType.equals(FILE_TYPE_STL)){
                browseStlPanel.add(sel);
            }else{
                browseStlPanel.add(PanelFactory.createFillerX(80));
            }
            browseStlPanel.setVisible(true);           
            
            return browseStlPanel;
        }
        
        
        /**
         * Writes all queued scans to their temp files and then sets m_okToLaunch, so the calling
         * launch method goes ahead.
         */
        @Override
        protected void onOK() {
            
            try {
                
                for(ExportableStl exportStl : m_exportableSTLs){
                    exportExportableStl(exportStl);
                }
                
                m_okToLaunch = true;
                
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
             
            dispose();
        }

        @Override
        protected int getHelpCode() {
            return 0;
        }
    }


    
        
    /**
     * Reloads the image with pixels and writes its first active surface overlay as STL to the
     * entry's export file, which must already be set. Returns that file, or null when there is no
     * active overlay or something fails.
     */
    public File exportExportableStl(ExportableStl exportStl){
        
        RxLogWriter.LOG.info("CAD/CAM, exporting stl: " + exportStl.getExportFile().getPath());
        
        File exportedFile = null;
        
        CImage cimage = exportStl.getCimage();
        
        // fetch the full image with pixels
        boolean getPixels = true, getThumbnail = false;
        try {
            cimage = m_App.getImagingProxy().getCImage(
                                                                cimage .getImageInfo(),
                                                                getPixels, getThumbnail);

            if(cimage.getActiveCSurfaceOverlays() != null && !cimage.getActiveCSurfaceOverlays().isEmpty()){
                
                CSurfaceOverlay profaceSurfaceOverlay = cimage.getActiveCSurfaceOverlays().get(0);

                StlFileWriter.writeSTL(profaceSurfaceOverlay.getVerticesAsPoint3f(), null, 
                                           profaceSurfaceOverlay.getAllIndices(), exportStl.getExportFile());

                exportedFile = exportStl.getExportFile();
            }
            
        } catch (RemoteException e1) {

            RxLogWriter.LOG.error(e1);

        }catch (Exception e1) {
            
            RxLogWriter.LOG.error(e1);
        }
        
        return exportedFile;
    }

    
    
    
    
    
    /**
     * Save the Cad Cam order XML and PDF files as binary images
     */
    @Override
    public CImage[] saveCadCamOrder(CImage caseImage, CImage xmlBinImage, CImage pdfBinImage, File pdfFile, File xmlFile){
        
        // The XML is saved with subtype 140 under the case, then the PDF with subtype 141 under
        // the saved XML image, which is why the XML must be saved first. updateCaseList and
        // viewOrderPdf find them by these subtypes.
        if(xmlFile != null && xmlFile.exists()){
            
            xmlBinImage = saveOrderFileAsBinaryImage(caseImage, xmlBinImage, m_patient, xmlFile, ResImg3D.MSG_LAB_ORDER, 140);
        }
        
        if(pdfFile != null && pdfFile.exists()){
            
            
            pdfBinImage = saveOrderFileAsBinaryImage(xmlBinImage, pdfBinImage, m_patient, pdfFile, ResImg3D.MSG_LAB_ORDER + " PDF",  141);
        }
    
        // A missing or absent file leaves its slot as the image passed in, possibly null.
        CImage[] orderObjArray = {xmlBinImage, pdfBinImage};
        
        return orderObjArray;
    }


    @Override
    public IAdminModule getAdminModule() {
        return null;
    }


    @Override
    public boolean hasAdminModule() {
        return false;
    }


    @Override
    public int[] getDisablingPermissionCodes() {
        return new int[]{169};
    }


    @Override
    public int getHelpCode() {
        return 1300;
    }


    @Override
    public JComponent getMainPanel() {
        return this;
    }


    @Override
    public String getName() {
        return "CAD/CAM";
    }


    @Override
    public SwingNode getSwingNode() {
        return m_SwingNode;
    }


    /**
     * Must run before the UI is built. It registers this module as the CAD/CAM service, takes the
     * 3D module from the service provider (ensure3DModuleInited creates one if this is null) and
     * fixes the three license flags.
     */
    @Override
    public void initModule(IRxApplication app) throws Exception {
        m_App = app;
        m_App.registerService(ICadCamServices.class, this);
        m_3DModule = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
        RxLogWriter.LOG.debug("CADCAM MODULE:initModule 3D module = " + m_3DModule);
        m_designLicensed = m_App.isFeatureLicensed(32);
        m_scanLicensed = m_App.isFeatureLicensed(31);
        m_millingLicensed = m_App.isFeatureLicensed(58);
        m_usePatientName = RxSettings.getGN(56, 0);
    }


    /**
     * Must run before any ExportAction or import action, because both ask this permission service.
     */
    @Override
    public void loadServices() {
        m_PermissionService = m_App.getPermissionService();
    }


    @Override
    public boolean needsPatient() {
        return true;
    }

    

    /**
     * Clears the tree synchronously, swaps the patient, resets the worklist entry and starts the
     * background reload. All toolbar buttons are enabled exactly when a patient is set.
     */
    @Override
    public void setPatient(CPatient cpatient) {
        
        clearCaseList();        
        m_patient = cpatient;
        m_worklistEntry = null;
        
        updateCaseList();
        boolean enable = (cpatient != null);
        for(AbstractButton bt : m_ImportButtons)
            bt.setEnabled(enable);
        for(AbstractButton bt : m_ScanButtons)
            bt.setEnabled(enable);
        for(AbstractButton bt : m_OutputButtons)
            bt.setEnabled(enable);
        for(AbstractButton bt : m_ExportButtons)
            bt.setEnabled(enable);
    }


    @Override
    public void setSelected() {
    }


    
    @Override
    public void setUser(CUser cuser) {
        m_CUser = cuser;
    }


    /**
     * Makes sure a 3D module exists for the STL, cloud and DDX operations. When it is missing,
     * disabled in the local settings or unlicensed, it is created if needed and given the current
     * patient and user; when it exists and is enabled and licensed, it is used as it is. Returns
     * false only when that setup threw.
     */
    private boolean ensure3DModuleInited(){
        
        boolean inited = false;
        {
            boolean is3DModuleEnabled = (CLocalSettings.getIntVal(12) == 1);
            boolean is3DModuleLicensed = m_App.isFeatureLicensed(101);
            if(m_3DModule == null || !is3DModuleEnabled || !is3DModuleLicensed){
                try {
                    
                    if(m_3DModule ==  null){
                        m_3DModule = new Img3DModule();
                        m_3DModule.initModule(m_App);
                        m_3DModule.loadServices();
                        m_3DModule.createUI();
                    }
                    
                    m_3DModule.setPatient(m_patient);
                    m_3DModule.setUser(m_CUser);
                    inited = true;
                    
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
                
            }
            else{
                inited = true;
            }
        }
        
        return inited;
    }

    
    /**
     * Returns the case image of the last selected row, climbing from an STL row to its case; null
     * when nothing is selected.
     */
    @Override
    public CImage getSelectedCaseImage(){
        
        CImage caseCimage = null;
        
        CadCamCaseTreeNode selectedNode = null;
        
        // get selected node; an action node resolves to its parent case node
        TreePath[] paths = m_ttcr.getSelectionPaths();
        if(paths != null && paths.length > 0){
            
            for(TreePath path : paths){
                selectedNode = (CadCamCaseTreeNode)path.getLastPathComponent();
                
                if(selectedNode.getNodeType() == 2)
                    selectedNode = (CadCamCaseTreeNode)selectedNode.getParent();
            }
            
            // get case image
            if(selectedNode != null){
                caseCimage = selectedNode.getCImage();      
                RxLogWriter.LOG.info("Selected CadCam case for export with image id: " + caseCimage.getImageID());
                
            }
            
        }
        
        return caseCimage;
    }

    
    /**
     * Stores a file as a binary image of the patient. With no image given it creates a new one of
     * subType; otherwise it updates the given one. Dates come from the file's modification time,
     * the format from the extension, and the image is linked to parentCimage through parent-id
     * attribute 625. An unreadable or empty file leaves originalCImage unchanged, and on failure
     * the last image reached is returned.
     */
    private CImage saveOrderFileAsBinaryImage(CImage parentCimage, CImage originalCImage, CPatient cpatient, File file, String comments, int subType){
        // FYI: comment field used to store Upper, Lower, Prep, Opposing information(if present)

        byte fileBytes[] = null;
        try {
            if(file.isFile())
                fileBytes = FileTools.readAsBytes(file);
        }
        catch(Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        if(fileBytes != null && fileBytes.length > 0){
            try {
                boolean isExistingCimage = true;
                ImageInfo attImageInfo = null;
                if(originalCImage == null){
                    // no cimage, create new standalone image
                    attImageInfo = new ImageInfo();
                    attImageInfo.setImageType(CImage.TYPE_BINARY) ;
                    attImageInfo.setImageSubType(subType);                        
                    originalCImage = new CImage(attImageInfo, fileBytes);
                    
                    isExistingCimage = false;
                }
                
                attImageInfo = originalCImage.getImageInfo();
                // The image is assigned to cpatient, which must not be null.
                attImageInfo.setPatientID(cpatient.getPersonID());    
                long filedate = file.lastModified();
                Calendar ca = Calendar.getInstance();
                ca.setTimeInMillis(filedate);
                int dateint = RxTimeTools.getDateInt(ca);
                int timeint = RxTimeTools.getTimeInt(ca);
                attImageInfo.setImageDate(dateint);
                attImageInfo.setImageTime(timeint);
                attImageInfo.setUpdatedDate(0);
                attImageInfo.setUpdatedTime(0);
                attImageInfo.setImageSize(fileBytes != null ? fileBytes.length : 0);
                String filename = file.getName();
                int dot = filename.lastIndexOf('.');
                // The extension is the text after the last dot, e.g. "order.pdf" gives pdf; a name
                // without a dot gives "-".
                String extension = (dot>=0) ? filename.substring(dot+1) : "-";
                attImageInfo.setImageFormat(extension);
                attImageInfo.setOperatorID(m_3DModule.m_App.getCurrentUser().getPersonID());

                // comments, format, file name
                originalCImage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);    
                originalCImage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, extension);
                originalCImage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, file.getName());
                if(parentCimage != null){
                    // link to the parent image
                    ImageAttrib parentAttrib = new ImageAttrib();
                    parentAttrib.setAttribType(625);
                    parentAttrib.setIntValue(parentCimage.getImageID());
                    originalCImage.replaceAttribute(parentAttrib);
                }
                // operator id
                originalCImage.replaceAttribute(CImage.AT_OPERATOR_ID, m_3DModule.m_App.getCurrentUser().getPersonID());
                // A new image is inserted together with its bytes. An existing one gets its bytes
                // replaced first and its attributes saved second, which takes two calls.
                if(!isExistingCimage){
                    originalCImage = ImageTools.insertImage(m_3DModule.m_ImagingProxy, cpatient, null, originalCImage, fileBytes, m_3DModule.m_App.getClientWorkstation().getDeviceID(), false);
                }
                else {
                    // ensure the updated file bytes are also inserted into storage
                    originalCImage = m_3DModule.m_ImagingProxy.updateExistingImage(originalCImage, fileBytes, null);
                    // update the changes done to CImage-attributes
                    originalCImage = m_3DModule.m_ImagingProxy.updateImage(originalCImage);
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        return originalCImage;
    }

    
    /**
     * Runs on a background thread. It finds the launch target, writes up to two STLs (upper or
     * prep, lower or opposing) to the temp folder, then starts the target with a command line
     * built from its template, the patient and those paths, without waiting. A missing target or a
     * failed export shows a message and stops.
     */
    private void onLaunchOrthoStudio(ArrayList<ExportableStl> exportableStls) {
        Thread launcherThread = new Thread(new Runnable() {
            public void run() {
                LaunchTarget m_LaunchTarget = null;
                LaunchTarget t;
                String target_name_pre_45  = "PRESET_ORTHOSTUDIO_PRE_4.5.0.R";
                String target_name         = "PRESET_ORTHOSTUDIO";
                
                // The older target name is tried first; the current name is tried only when no
                // target has the older one.
                if (target_name_pre_45 != null) {
                    LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(m_App.getBaseProxy(), 0);
                    for (Iterator iterator = targets.iterator(); iterator.hasNext();) {
                        t = (LaunchTarget) iterator.next();
                        if(target_name_pre_45.equals(t.getName())){
                            m_LaunchTarget = t;
                            break;
                        }
                    }
                }

                if (m_LaunchTarget == null && target_name != null) {
                    LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(m_App.getBaseProxy(), 0);
                    for (Iterator iterator = targets.iterator(); iterator.hasNext();) {
                        t = (LaunchTarget) iterator.next();
                        if(target_name.equals(t.getName())){
                            m_LaunchTarget = t;
                            break;
                        }
                    }
                }

                if (m_LaunchTarget == null) {
                    JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
                    return;
                }
                
                boolean stlexport = false;
                // The low byte of the module id selects the mode. For example, 0x0107 has low byte
                // 0x07 and turns on STL export, while a low byte of 0x06 turns off multiframe
                // output below.
                if( (((m_LaunchTarget.getModuleID() & 0x00ff) == 0x07)) ) {
                    stlexport = true;
                }
                
                int imageID = 0;
                
                if(exportableStls.size() > 0){
                    imageID = exportableStls.get(0).getImageId();
                }
                
                int binning = CLocalSettings.getIntVal(10, 1, true);
                // restrict to 1, 2 or 3
                if(binning < 1) binning = 1;
                else if(binning > 3) binning = 3;
                
                boolean multiframe = true;
                if((m_LaunchTarget.getModuleID() & 0x00ff) == 0x06) {
                    multiframe = false;
                }

                boolean includeproface = false;
                if(((m_LaunchTarget.getModuleID()& 0x0100) >> 8) != 0 || ((m_LaunchTarget.getModuleID()& 0x0200) >> 8) != 0)
                {
                    includeproface = true;
                }
                boolean profaceformat = true;
                if(((m_LaunchTarget.getModuleID()& 0x0200) >> 8) != 0){
                    profaceformat = false;
                }
                boolean include_fitted = false;
                if(((m_LaunchTarget.getModuleID()& 0x0400) >> 8) != 0 ){
                    include_fitted = true;
                }
                boolean skip_volume = false;
                if( ((m_LaunchTarget.getModuleID() & 0x00ff) == 0x08) ) {
                    include_fitted = true ;
                    skip_volume = true ;
                }

                String fileName="";
                String path="";
                // Without multiframe, the files go into a temp subfolder named after the id with
                // the prefix "<id>_", e.g. id 512 gives 512/512_. With multiframe they go straight
                // into the temp folder, named after the id only when STL export is on.
                if(multiframe == false){
                    File newdir = new File(FileTools.getTempDir() + Integer.toString(imageID));
                    if(!newdir.exists()){
                        newdir.mkdir();
                    }
                    path = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
                    fileName = Integer.toString(imageID) + "_";
                }
                else{
                    path = FileTools.getTempDir();
                    if (stlexport == true) {
                        fileName    = Integer.toString(imageID);                                              
                    }
		}
                LinkedList<String> filePaths = new LinkedList<>();
                try {
                    setCursor(WAIT_CURSOR);
                    RxLogWriter.LOG.debug("ImgCadCamModule:onLaunchOrthoStudio:exporting data");
                    String filenameWithoutExt = path + FileTools.getFileSeparator() + fileName;
                    
                    // A single STL fills slot 0 or slot 1 by its comment: upper and prep go to 0,
                    // lower and opposing to 1, and anything else or no comment to 0.
                    if(exportableStls.size() == 1){
                        ExportableStl xportableStl = exportableStls.get(0);
                        CImage expCImg = xportableStl.getCimage();
                        String comment = expCImg.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
                        String fn = null;
                        final String STL_EXT = ".stl";
                        fn = filenameWithoutExt + comment;
                        File stlFile = new File(fn + STL_EXT);
                        xportableStl.setExportFile(stlFile);
                        exportExportableStl(xportableStl);
                        
                        String nameUpper = "";
                        String nameLower = "";
                        if(comment != null){
                            if(comment.toLowerCase().contains("upper")){
                                nameUpper = stlFile.getAbsolutePath();
                            }
                            else if(comment.toLowerCase().contains("lower")){
                                nameLower = stlFile.getAbsolutePath();
                            }
                            else if(comment.toLowerCase().contains("prep")){
                                nameUpper = stlFile.getAbsolutePath();
                            }
                            else if(comment.toLowerCase().contains("opposing")){
                                nameLower = stlFile.getAbsolutePath();
                            }
                            else{   
                                nameUpper = stlFile.getAbsolutePath();
                            }
                        }
                        else{
                            nameUpper = stlFile.getAbsolutePath();
                        }

                        filePaths.add(0, nameUpper);
                        filePaths.add(1, nameLower);
                        
                    }
                    else if(exportableStls.size() > 1){
                        final String STL_EXT = ".stl";
                        String fn = null;
                        int i = 1;
                        
                        ExportableStl stlUpper = null;
                        ExportableStl stlLower = null;
                        ExportableStl stlPrep = null;
                        ExportableStl stlOpposing = null;
                        
                        // Only scans whose comment names upper, lower, prep or opposing are used,
                        // and the counter i numbers only these. For example, the second such scan,
                        // commented Upper, is written as "<base>Upper_2.stl". When several scans
                        // share a kind, the last one wins.
                        for (ExportableStl xportableStl : exportableStls){
                            CImage expCImg = xportableStl.getCimage();
                            String comment = expCImg.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
                            if(comment != null &&
                                    (comment.toLowerCase().contains("prep") ||
                                    comment.toLowerCase().contains("opposing") ||
                                    comment.toLowerCase().contains("upper") ||
                                    comment.toLowerCase().contains("lower"))){
                                fn = filenameWithoutExt + comment + "_" + i ;
                                File stlFile = new File(fn + STL_EXT);
                                xportableStl.setExportFile(stlFile);
                                if(comment.toLowerCase().contains("upper"))
                                    stlUpper = xportableStl;
                                else if(comment.toLowerCase().contains("lower"))
                                    stlLower = xportableStl;
                                else if(comment.toLowerCase().contains("prep"))
                                    stlPrep = xportableStl;
                                else if(comment.toLowerCase().contains("opposing"))
                                    stlOpposing = xportableStl;
                                i++;
                            }
                        }
                        // Slot 0 takes upper before prep and slot 1 takes lower before opposing; a
                        // missing kind leaves an empty string in its slot.
                        if(stlUpper != null){
                            File exportedFile = exportExportableStl(stlUpper);
                            if(exportedFile != null)
                                filePaths.add(0, exportedFile.getAbsolutePath());
                        }
                        else if(stlPrep!= null){
                            File exportedFile = exportExportableStl(stlPrep);
                            if(exportedFile != null)
                                filePaths.add(0, exportedFile.getAbsolutePath());
                        }
                        else{
                            filePaths.add(0, "");
                        }
                        
                        if(stlLower != null){
                            File exportedFile = exportExportableStl(stlLower);
                            if(exportedFile != null)
                                filePaths.add(1, exportedFile.getAbsolutePath());
                        }
                        else if(stlOpposing!= null){
                            File exportedFile = exportExportableStl(stlOpposing);
                            if(exportedFile != null)
                                filePaths.add(1, exportedFile.getAbsolutePath());
                        }
                        else{
                            filePaths.add(1, "");
                        }  
                    }
                    RxLogWriter.LOG.debug("ImgCadCamModule:onLaunchOrthoStudio:export finished");
                    System.runFinalization();
                    setCursor(null);
                }
                catch (Throwable e) {
                    setCursor(null);
                    String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED_TO_GET_IMAGE;
                    RxLogWriter.LOG.error(msg, e);

                    msg += "\n";
                    msg += e.getMessage();
                    JOptionPane.showMessageDialog(getMainFrame(), msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                finally {
                   setCursor(null);
                }
                if(filePaths == null || filePaths.size() < 1){
                    RxLogWriter.LOG.debug("Exception in Ortho launch: No STLs exported!");
                }
                // fileName becomes the folder or base path handed to the command-line template.
                if(multiframe == false)
                    fileName = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
                else{
                    fileName    = path +  fileName;
                }
                LinkedList<String> cmdList = new LinkedList<>();
                cmdList.add(m_LaunchTarget.getPath());

                try {
                    // CommandLine.formatCommandLineAsList fills the target's template; the target
                    // path itself is the first element of the command.
                    cmdList.addAll(CommandLine.formatCommandLineAsList(m_LaunchTarget.getCommandLine(), m_patient, fileName, filePaths));
                    ProcessBuilder pb = new ProcessBuilder(cmdList);
                    RxLogWriter.LOG.info("Launching: " + cmdList.toString());
                    // The process is started but not waited for.
                    pb.start();
                    return;
                }catch(Throwable e){
                   String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED
                       + " " + m_LaunchTarget.getName() + "\n" + m_LaunchTarget.getPath()
                       + "\nCommand Line: " + cmdList.toString() + "\n";   
                   RxLogWriter.LOG.error(msg, e);
                   msg += e.getMessage();
                   JOptionPane.showMessageDialog(getMainFrame(), msg, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);                   
                }
            }          
        });
        launcherThread.start();
    }

    
    /**
     * Any registered launcher, whatever its phase, makes the module report a background save; null
     * means idle.
     */
    @Override
    public String isBusyOnBackground() {
        boolean isBusySaving = m_runningLaunchers != null && m_runningLaunchers.size() > 0;
        if(isBusySaving){
            RxLogWriter.LOG.debug("isBusyOnBackground(): launchers running: " + m_runningLaunchers.size());
            return "CAD/CAM case saving is still in progress. Please wait few moments and try again.";
        }
        return null;
    }


    /**
     * Turns on 3oxz and turns off the summary XML, so the 3oxz file and its summary are written
     * into exportDir itself rather than a subfolder. No STLs or PDFs are passed, and no wait
     * dialog is shown.
     */
    private void export3ShapeFilesToDir(CImage selectedCaseCimage, File exportDir) {
        m_export3OXZ = true;
        m_exportSummaryXML = false;
        exportCaseFilesToDir(null, selectedCaseCimage, exportDir, false, null, false);
    }


    @Override
    public void get3ShapeFiles(CImage selectedCaseCimage, File exportDir) {
        export3ShapeFilesToDir(selectedCaseCimage, exportDir);
    }


    /**
     * Delegates to the 3D imaging service; returns false when no such service is registered.
     */
    @Override
    public boolean inactivateCase(CImage caseCImage) {
        I3DImagingServices threedee = m_App.getServiceProvider(I3DImagingServices.class);
            if (threedee != null) {
                return threedee.deleteImage(caseCImage);
            } else {                
                return false;
        }
        
    }


    /**
     * Requires a logged-in user with permissions 57 and 72, and each missing requirement stops
     * with its own message. It then shows the mass-import dialog and refreshes the patient list
     * once the dialog returns.
     */
    @Override
    public void importCadCamCases() {
        CUser cuser = m_App.getCurrentUser();
        if (cuser == null) {
            JOptionPane.showMessageDialog(getMainFrame(), ResImg.M_MUST_BE_LOGGED_IN, ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }
	if (cuser.hasPermission(57) == false) {
            JOptionPane.showMessageDialog(getMainFrame(), ResImg.M_NO_APPROVAL_FOR_ADDING_PATIENTS, ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }       
        if (cuser.hasPermission(72)== false) {
            JOptionPane.showMessageDialog(getMainFrame(), ResImg.M_NO_APPROVAL_FOR_IMPORT, ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }    
        
        CPatient cpatient = m_App.getCurrentPatient();
        Device clientWS = m_App.getClientWorkstation();
        m_App.getLocalSettings();
        String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(clientWS.getDeviceID());
        CadCamMassImportDlg ccImportDlg = new CadCamMassImportDlg(getMainFrame(), null, cuser, cpatient, null, m_App, m_App.getImagingProxy(),
                m_App.getResourceProxy(), m_App.getBaseProxy(),clientAeTitle, clientWS.getDeviceID());
        ccImportDlg.setVisible(true);
        IPatientModule patientModule = m_App.getServiceProvider(IPatientModule.class);
        if (patientModule != null) {
            patientModule.refreshPatientList();
        }
    }


    private Frame getMainFrame() {
       return m_App.getMainFrame();
    }

    
    /**
     * The commands click the first and second scan toolbar buttons, so they depend on the order in
     * which createUpperToolBar adds them; a disabled button is not clicked.
     */
    private void registerCommands() {
        RxCommandExecutor.register(RxCommandKey.CadCamUI.START_SCAN_ONLY, new RxSwingCommand(() -> {
            if (m_ScanButtons.get(0) != null) {
                if (m_ScanButtons.get(0).isEnabled()) {
                    m_ScanButtons.get(0).doClick();
                }
            }
        }));
        RxCommandExecutor.register(RxCommandKey.CadCamUI.START_SCAN_AND_DESIGN, new RxSwingCommand(() -> {
            if (m_ScanButtons.get(1) != null) {
                if (m_ScanButtons.get(1).isEnabled()) {
                    m_ScanButtons.get(1).doClick();
                }
            }
        }));
    }


    @Override
    public void setWorklistEntry(CWorklistEntry worklistEntry) {
        m_worklistEntry = worklistEntry;
    }


    /**
     * @return the m_worklistEntry
     */
    public CWorklistEntry getWorklistEntry() {
        return m_worklistEntry;
    }

    
    /**
     * Passes the image, wrapped in a CDecodedImage, to the imaging service when one is registered.
     */
    @Override
    public void notifyImageLoadListeners(CImage image) {
        IImagingServices imagingServices = m_App.getServiceProvider(IImagingServices.class);
        if (imagingServices != null) {
            imagingServices.addImage(new CDecodedImage(image));
        }
    }
}
