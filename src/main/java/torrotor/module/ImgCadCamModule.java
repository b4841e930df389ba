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

/**
 * Swing panel for the CAD/CAM module. It tracks running CadCamLauncher instances per scan id so
 * that reopening a case and closing the module can be refused while a launcher is busy.
 */
public class ImgCadCamModule extends JPanel implements ICadCamServices, IRxImagingModule {

	private static final long serialVersionUID = 1L;

	FadeBoxPanel 	m_FadePanel;                 
	boolean			m_scanLicensed = false;
	boolean			m_designLicensed = false;
	boolean			m_millingLicensed = false;
	boolean         m_scanLicReserved = false;
	boolean         m_designLicReserved = false;
	boolean         m_millingLicReserved = false;

	int m_usePatientName = 0;

	CUser						m_CUser;
	
	IRxApplication m_App;
	JPanel m_VolumePanel;
	Img3DModule m_3DModule;
	
	private CPatient m_patient = null;
	
	private IPermissionService m_PermissionService;
	
	private String m_prepStlPath;
	private String m_opposingStlPath;

	private String m_crownStlPath;
	private String m_crownPtsPath;

	private String m_copingStlPath;
	private String m_copingPtsPath;

	private String m_millModelStlPath;
	
	private boolean m_okToLaunch = false;
	
	SwingNode m_SwingNode;

	/**
	 * Starting folders for STL browsing and model export dialogs.
	 */
	File m_prevStlBrowsePath = new File("C:\\");
	File m_modelExportDir = new File("C:\\");

	private int m_PlanScanCmdPort = 0;

	private LocalUnit m_listenedUnit;
	
	private Socket m_PlanScanCmdSocket;
	
	public static final int EXPORT_ACTION_3D_MODEL = 1; 
	public static final int EXPORT_ACTION_CLOUD = 2;
	public static final int EXPORT_ACTION_DDX = 4;
	public static final int EXPORT_ACTION_ORDER = 5;
	public static final int EXPORT_ACTION_PREMIUM_LAUNCH = 6;
	public static final int EXPORT_ACTION_ORTHO_LAUNCH = 7;
	public static final int EXPORT_ACTION_CLOUD_TRU_ABUTMENT = 8;

	static final int STL_SELECT_MODE_PREP_OPPOSING = 0; 
	static final int STL_SELECT_MODE_MILL_COPING = 1; 
	static final int STL_SELECT_MODE_MILL_MODEL = 2;
	
	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	private ArrayList<ExportableStl> m_exportableSTLs; 

	/**
	 * Pairs an STL image with the file it is exported to. The target file can be changed after
	 * construction.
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
		 * Returns 0 when there is no image.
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
    /**
     * The column names, setter names, getter names and classes arrays are parallel by index. The
     * getter names match the methods of CadCamCaseTreeNode, so reordering one array means
     * reordering all four.
     */
    final String setterMethodNames[] = { "setImageName", "setImageDate", "setLastUpdated", "setArraySize", "setComments" }; 
    final String getterMethodNames[] = { "getImageName", "getImageDate", "getLastUpdated", "getArraySize", "getComments" };
    final Class classes[] = { TreeTableModel.class, String.class, String.class, String.class, String.class };
    DefaultMutableTreeNode m_root;
    DynamicTreeTableModel m_dttm;
    TreeTableCellRenderer m_ttcr;
    JTreeTable m_jtt;
    JScrollPane m_scroll;
    
    JPopupMenu m_popupMenu;
	JMenuItem m_openMenuItem;
	JMenuItem m_openDesignOnlyMenuItem;
	JMenuItem m_inactivateItem;
	JMenuItem m_editOrderItem;
	JMenuItem m_viewOrderItem;
	
	private boolean m_exportSTLs = true;
	private boolean m_exportPLYs = true;
	private boolean m_exportPTSs = true;
	private boolean m_export3OXZ = true;
	private boolean m_exportSummaryXML = true;
	private boolean m_exportOrderPDF = true;
	
	ArrayList<CadCamLauncher> m_runningLaunchers = new ArrayList<>();

	public class CadCamCaseTreeNode extends DefaultMutableTreeNode {

		CImage cimage;
		int nodeType = 0;
		ArrayList<CImage> stlChildCimages; 
		int attachmentOrderNum;
		CadCamOrder cadCamOrder;
		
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
		 * The image must not be null here. Type 1 nodes read attribute 1101 and type 2 nodes read
		 * attribute 2. Any other type, or a null or empty value, falls back to the image id.
		 */
		public String getImageName()
		{
			String caseNameAttrib = "";

			if (nodeType == 1) {
				caseNameAttrib = cimage.getStringAttrib(1101);
			} else if(nodeType == 2) {
				caseNameAttrib = cimage.getStringAttrib(2);
			}

			if (caseNameAttrib == null || caseNameAttrib.isEmpty()) {
				caseNameAttrib = Integer.toString(cimage.getImageID());
			}

			return caseNameAttrib;
		}
		
		/**
		 * Unlike the name, size and comment getters, this one and getLastUpdated show "-" when
		 * there is no image.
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
		 * The image must not be null. For example, values 640 and 480 give "640 × 480". If either
		 * value is zero or negative, the result is "-".
		 */
		public String getArraySize()
		{
			int width = cimage.getIntAttrib(600) ;
			int height = cimage.getIntAttrib(601) ;
			
			if(width > 0 && height > 0) {
				return width + " " + "\u00D7" + " "+ height;
			} else {
				return "-";
			}
			
		}
		
		/**
		 * Reads attribute 2, the same one getImageName uses for type 2 nodes. The image must not
		 * be null.
		 */
		public String getComments()
		{
			ImageAttrib commentAttr = cimage.getAttrib(2);
			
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
		
		public void setStlChildCimages(ArrayList<CImage> stlChildCimages) {
			this.stlChildCimages = stlChildCimages;
		}
		
		public ArrayList<CImage> getStlChildCimages() {
			return stlChildCimages;
		}
		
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
	 * Null and already-listed launchers are only logged, so each launcher appears in the list at
	 * most once.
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
	 * Returns true only when the launcher was listed and has now been removed. A null or unknown
	 * launcher is logged and gives false.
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
	 * Scan ids are compared ignoring case, and a null or empty id always gives false. The loop
	 * does not stop at the first match, so the last matching launcher decides the result. A match
	 * in a phase not listed here leaves the result unchanged.
	 */
	public boolean isLauncherInProcess(String scanId, boolean tryingReopen)
	{
		boolean isLauncherInProcess = false;

		if (!m_runningLaunchers.isEmpty()) {
			
			if (scanId != null && !scanId.isEmpty()) {
				
				for (CadCamLauncher launcher : m_runningLaunchers) {
					
					// For the first match the result is only initialised to false.
					String launcherScanId = launcher.getScanId();
					if (launcherScanId != null && launcherScanId.equalsIgnoreCase(scanId)) {

						RxLogWriter.LOG.info("isLauncherInProcess(): scan import still in progress: " + scanId);
						
						if (tryingReopen) {
							
							// When reopening, the open, saving, waiting-move and moving phases
							// block it.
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
	 * Looks at every launcher regardless of scan id. The init and STL import phases count here,
	 * but the zip import phase does not.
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
		 * True when a launcher with the same scan id is moving or importing STL or zip data.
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
	 * Unlike the zip variant below, a launcher in the zip import phase does not count here.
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
	 * Assumes every child of the root is a CadCamCaseTreeNode with a non-null image. Returns null
	 * when no case has the id, and also when the matching case has no STL list set.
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

	@Override
	public boolean canClose()
	{
		// The module may close only while no launcher is in one of the phases checked by
		// isLauncherOpenOrSaving().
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
	@Override
	public Node createFxUI() {
		
		// The flag is set only after the panel is fully built, so createUIDone() stays false if
		// createPanel() throws.
		Node module_content = createPanel();
		
		m_CreateUIDone = true;
		
		return module_content;
	}
	
	public Node createPanel() {

		VBox module_content = new VBox(16.0d);
	
		//label Title light
		Label temp_label3 = new Label(ResResource.L_PATIENT_DATA);
		temp_label3.setId("hero-label");
		
		//buttons
		ToggleButton sort_carousel = FxTools.createImageToggleButton( "i_sort_carousel_primary.png", "i_sort_carousel_selected.png");
		ToggleButton sort_category = FxTools.createImageToggleButton( "i_sort_category_primary.png", "i_sort_category_selected.png");
		ToggleButton sort_tiles = FxTools.createImageToggleButton( "i_sort_tiles_primary.png", "i_sort_tiles_selected.png");
		// The toggle group keeps at most one sort mode selected. Carousel is the initial
		// selection.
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
		browser.setCache(true);
		browser.setCacheHint(CacheHint.SPEED);
		
		// m_VolumePanel is read after createUI() runs, so the browser shows whatever that call
		// leaves in it.
		createUI();
		browser.setContent(m_VolumePanel);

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
		card4.m_Card.setStyle("-fx-padding:4 16 2 16;");
		HBox.setHgrow(card4.m_ShadowGroup, Priority.ALWAYS);
		// The toolbar card is added before the browser card, which puts it above the browser. Only
		// the browser card grows vertically.
		module_content.getChildren().add(card4.m_ShadowGroup);
		
		module_content.getChildren().add(card3.m_ShadowGroup);
		VBox.setVgrow(module_content, Priority.ALWAYS);
		HBox.setHgrow(module_content, Priority.ALWAYS);
		
		return module_content;
		
	}
	

}
