package renvitec.ui;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomDirectory;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.TagFromName;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageList;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import vallanix.patient.IPatientSelection;
import vallanix.patient.PatientSelectionDlg;
import vallanix.res.ResResource;
import vallanix.tools.ExportGUIComponentFactory;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import valroro.tools.DicomTools;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class DicomDirDlg extends RxDialog implements IPatientSelection
{
	private class ImageWrapper
	{
		private ImageInfo m_ImageInfo;
		private CPatient m_CPatient;
		/**
		 * The anonymizing index starts at 1 until it is set.
		 */
		private int m_AnonymizingIndex = 1;
		
		public ImageWrapper(CPatient patient, ImageInfo imageInfo)
		{
			m_CPatient = patient;
			m_ImageInfo = imageInfo;
		}
		
		public CPatient getCPatient()
		{
			return m_CPatient;
		}
		
		public ImageInfo getImageInfo()
		{
			return m_ImageInfo;
		}

		public void setAnonymizingIndex(int i)
		{
			m_AnonymizingIndex = i;			
		}

		public int getAnonymizingIndex()
		{
			return m_AnonymizingIndex;			
		}
	}

	class CheckRenderer implements TreeCellRenderer
	{
    public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                  boolean selected, boolean expanded,
                                                  boolean leaf, int row,
                                                  boolean hasFocus)
    {
      // Every tree node is expected to have a prebuilt panel in m_ItemPanels. The background is
      // reset on each render so the panel matches the tree and shows no selection highlight.
      JPanel panel = (JPanel)m_ItemPanels.get((TreeNode)value);
      panel.setBackground(m_Tree.getBackground());

      return panel;
    }
	}

	/**
	 * A StudyImage ties an image's info and CImage to the study instance UID it belongs to.
	 */
	private class StudyImage
	{
		protected String m_StudyInstanceUID;
		protected ImageInfo m_ImageInfo;
		protected CImage m_CImage;
		
		public StudyImage(String studyInstanceUID, ImageInfo imageInfo, CImage cimage)
		{
			m_StudyInstanceUID = studyInstanceUID;
			m_ImageInfo = imageInfo;
			m_CImage = cimage;
		}
		
		public String getStudyInstanceUID()
		{
			return m_StudyInstanceUID;
		}
		
		public ImageInfo getImageInfo()
		{
			return m_ImageInfo;
		}
		
		public CImage getCImage()
		{
			return m_CImage;
		}
	}
	
	private class ImageListMouseListener extends MouseAdapter
	{
		public void mousePressed(MouseEvent me)
		{
			ImageList list = (ImageList)me.getSource();

			if(list != null)
			{
				Object image = list.getSelectedImage();

				// Only decoded images carry the attribute used to find the matching tree row.
				if(image != null && image instanceof CDecodedImage)
				{
					// attribute 3 holds the SOP instance UID
					ImageAttrib ia = ((CDecodedImage)image).getCImage().getAttrib(3);

					if(ia != null)
					{
						// The search starts from the tree root. When no row matches the UID, an
						// error is shown and the selection is left unchanged.
						boolean bFound = selectRowWithImageUID(m_Tree.getPathForRow(0), 
															   ia.getStringValue());	
						if(!bFound)
						{
							JOptionPane.showMessageDialog(DicomDirDlg.this, ResImg.E_DICOMDIR_SOP_INSTANCE, DicomDirDlg.this.getTitle(), JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
		}
	}

	private static final long	serialVersionUID = 1L;

	// background colors
	public static final Color			BACKGROUND_COLOR				= new Color(196, 207, 230);
	public static final Color			BACKGROUND_COLOR_HEADER			=LAFConstants.BACKGROUND;			

	protected boolean			m_ExportMode;
	/**
	 * Viewer mode stays false unless the viewer constructor sets it.
	 */
	protected boolean 			m_IsInViewerMode = false;
	protected boolean 			m_ImportPatients;

	protected JTree				m_Tree;     
	protected JTree				m_OldTree;
	
	
	protected DicomDirectory	treeModel;

	protected String			parentFilePath;

	protected HashSet			defaultExcludeList;
	protected HashSet			patientExcludeList;
	protected HashSet			studyExcludeList;
	protected HashSet			seriesExcludeList;
	protected HashSet			imageExcludeList;
	protected HashSet			srExcludeList;

	protected JPanel			m_HeaderPanel;

	protected Frame				m_Owner;
	protected ImgLoader		    m_ImgLoader;
	protected CUser				m_CUser;
	protected CPatient          m_CurRxCPatient;
	protected CPatient          m_CPatient;
	protected IRxApplication	m_App;
	protected IImagingProxy		m_ImagingProxy;
	protected IResourceProxy	m_ResourceProxy;
	protected IBaseProxy m_BaseProxy;
	protected IDentalRecordServices m_DentalRecordServices;
	
	protected MainImageFrame	m_ImageFrame;
	protected String			m_ClientAeTitle;
	protected IImgOverviewListener   m_ImgOverviewListener;
	protected int				m_ClientWsID;

	protected File				m_ImportFile;
	
	protected JCheckBox			m_AllowDuplicates;
	protected JCheckBox			m_PromptOnExisting;  
	protected JCheckBox			m_StackSFCTImages;
	protected JCheckBox			m_UseProcessedImage;
	protected JCheckBox			m_RegenerateHeaders;
	protected JCheckBox			m_SaveAnnotations;
	protected JCheckBox			m_AnonymizeFile;
	
	protected JCheckBox			m_CbSkipViewerLauncher; 
	
	protected RxTextField		m_ISOImageFileTF;
	protected JButton			m_ISOBrowseButton;

	private JRadioButton		m_rbExportWithViewer;
	private JRadioButton		m_rbExportWithViewerToISO;
	private JRadioButton		m_rbBurnWithViewer;
	private JRadioButton		m_rbSelectedExportButton;

	protected JLabel			m_selCountLabel;	
	protected JScrollPane 		m_TreeScrollPane;
	protected JScrollPane 		attributeBrowserScrollPane;
	protected JSplitPane  		m_SplitPane;
	protected RxTextField		m_DicomDirFile;
	  
	protected int				m_Duplicates;
	JPanel treeInnerPanel;

	protected HashMap			m_ChkBoxes;
	protected HashMap			m_OldChkBoxes;
	protected HashMap			m_ItemPanels; 
	protected HashMap			m_PatientChkBoxes;
	protected ChkBoxAction		m_ChkBoxAction;
	protected HashMap<String, ImageWrapper> m_ImageFiles;

	protected CheckRenderer		m_Renderer;
	protected CheckEditor		m_Editor;
	
	protected JButton			m_AddPatientBtn;
	protected PatientSelectionDlg m_PatientDlg;
	protected DicomDirExportOptionDlg m_OptionDlg;

	protected Attribute			m_SequenceAt;
	protected AttributeList		m_List;
	protected int				m_Offset;
	protected int				m_ImgCount;

	protected AttributeList		m_LastPatient;
	protected AttributeList		m_LastStudy;
	protected AttributeList		m_LastSeries;
	
	protected Vector<String>	m_AddedPatients = new Vector<String>();

	protected ProgressMonitor	m_ProgressMonitor;
	protected int				m_FilesWritten;
	protected boolean			m_ContainsSF_CT = false;
	protected boolean			m_SF_CTs_Done = false;

	private boolean m_finished = false;
	
	protected Vector<CDecodedImage> m_ImportedImages = new Vector<CDecodedImage>();
	protected Hashtable<Integer,String> m_Imported3DFilePaths = new Hashtable<Integer,String>();
	
	protected Runnable			m_PM_Runnable;
	protected Runnable			m_PrevImgRunnable;

	//Preview images
	protected ImageList m_ImgList = new ImageList(Color.WHITE);
	protected ArrayList<CDecodedImage> m_PrevImgs = new ArrayList<CDecodedImage>();
	protected boolean			m_PrevImgsLoaded = false;
	protected ImageIcon			m_NoPreviewImage;

	protected HashMap<String, HashMap<String, Vector<StudyImage>>> m_Studies = new HashMap<String, HashMap<String, Vector<StudyImage>>>();
	protected HashMap<String, String>m_StudyIDs = new HashMap<String, String>();
	protected HashMap<String, String>m_StudyDates = new HashMap<String, String>();
	protected HashMap<String, String>m_StudyTimes = new HashMap<String, String>();
	protected HashMap<String, String>m_StudyDescs = new HashMap<String, String>();
	protected HashMap<String, String>m_StudyAcces = new HashMap<String, String>();

	protected HashMap<String, CDecodedImage> m_PrevImgMap = new HashMap<String, CDecodedImage>();

	protected Vector<String> m_IncludedPatients = new Vector<String>();
	protected Vector<String> m_ExcludedPatients = new Vector<String>();

	protected int m_SeriesNumber = 0;
	/**
	 * A temporary preview image ID starts at -1.
	 */
	protected int m_nPrevImgTempID = -1;

	protected String m_Error = null;
	
	/**
	 * Multiple patient selection is on and the storage restriction is off until the viewer
	 * constructor changes them.
	 */
	private boolean m_multiplePatientsEnabled = true; //default value

	private boolean m_allowOnlyTaltalorStorages = false; //default value

	private String m_lastOpenedFileName = "";
	
	/**
	 * Tells whether the OK action was processed.
	 */
	protected volatile boolean m_OKButtonPressed = false;
	
	// DICOMDIR window dimensions
	public static final int WINDOW_WIDTH = 500;
	public static final int WINDOW_HEIGHT = 600;
	
	/**
	 * These static fields are shared by all dialog instances, so the last used directories persist
	 * between openings.
	 */
	private static File g_LAST_IMPORT_DIR;
	private static File g_LAST_EXPORT_DIR;

	private int m_HelpCode = 0;

	/**
	 * Item tags start at this offset of 16.
	 */
	protected static final int ITEM_TAGS_OFFSET = 16;

	private ExportGUIComponentFactory.LanguageComboBox m_CBLanguage;
	private ExportGUIComponentFactory.PlatformComboBox m_CBPlatform;
	private ExportGUIComponentFactory.BurningSpeedComboBox m_CBBurningSpeed;

	/**
	 * These cached selections are static and shared across instances; the platform selection
	 * starts at 1.
	 */
	private static String m_CachedLanguageAbbreviation;
	private static int m_CachedPlatformSelection = 1;
	
	@Override
	protected int getHelpCode(){
		return m_HelpCode;
	}
	
	public boolean isLoadFinished()
	{
		return m_finished;
	}
	
	public DicomDirDlg(Frame owner, ImgLoader imgLoader, CUser cUser,
					   CPatient cPatient, MainImageFrame imageFrame,
					   IRxApplication app, IImagingProxy imagingProxy,
					   IResourceProxy resourceProxy, IBaseProxy baseProxy,
					   IDentalRecordServices drServices,
					   IImgOverviewListener imgOverviewListener, 
					   String clientAeTitle, int clientWsId, 
					   boolean exportMode, boolean importPatients) {
		this(owner, 
			 imgLoader, 
			 cUser, 
			 cPatient, 
			 imageFrame,
			 app, 
			 imagingProxy, 
			 resourceProxy, 
			 baseProxy, 
			 drServices,
			 imgOverviewListener, 
			 clientAeTitle, 
			 clientWsId, 
			 exportMode, importPatients, null); // no import file
	}

	public DicomDirDlg(Frame owner, ImgLoader imgLoader, CUser cUser,
			 		   CPatient cPatient, MainImageFrame imageFrame,
			 		   IRxApplication app, IImagingProxy imagingProxy,
			 		   IResourceProxy resourceProxy, IBaseProxy baseProxy,
			 		   IDentalRecordServices drServices,
			 		   IImgOverviewListener imgOverviewListener, 
			 		   String clientAeTitle, int clientWsId, 
			 		   boolean exportMode, boolean importPatients, File importFile) {
		super(owner, ResImg.L_IMPORT_DICOMDIR, true, true, false);
		
		setHelpText(ResImg.T_DICOMDIR_HELP_I);
		
		m_Owner = owner;
		m_ImgLoader = imgLoader;
		m_CUser = cUser;
		m_CurRxCPatient = cPatient;
		m_CPatient = cPatient;
		m_ImageFrame = imageFrame;
		m_App = app;
		m_ImagingProxy = imagingProxy;
		m_ResourceProxy = resourceProxy;
		m_BaseProxy = baseProxy;
		m_DentalRecordServices = drServices;
		m_ImgOverviewListener = imgOverviewListener;
		m_ClientAeTitle = clientAeTitle;
		m_ClientWsID = clientWsId;
		m_ExportMode = exportMode;
		m_ImportPatients = importPatients;
		m_NoPreviewImage = ResImg.loadIcon("icon_no_preview.png");
		m_ImportFile = importFile;
		m_finished = false;

		// Progress is reported on a 0 to 100 scale.
		m_PM_Runnable = createProgressMonitorRunnable(100);
		m_PrevImgRunnable = new Runnable() {
			@Override
			public void run()
			{
				updatePrevImgList();
			}
		};

		// Help code 31 is used for export and 30 for import. Export also replaces the import title
		// set by the super constructor.
		if (m_ExportMode)
		{
			super.setBodyTitle(ResImg.L_EXPORT_DICOMDIR);
			setHelpText(ResImg.T_DICOMDIR_HELP_E);
			m_HelpCode = 31;
		} 
		else 
		{
			m_HelpCode = 30;
		}

		// init all data regarding import and export
		m_Duplicates = 0;
		m_ImgCount = 0;
		m_FilesWritten = 0;
		m_ContainsSF_CT = false;
		m_SF_CTs_Done = false;
		m_finished = false;
		
		// get the renderer & editor for the tree
		m_Renderer = new CheckRenderer();
		m_Editor = new CheckEditor();

		// create checkbox handler
		m_ChkBoxAction = new ChkBoxAction();

		// create image list mouse listener
		ImageListMouseListener ilml = new ImageListMouseListener();
		m_ImgList.addMouseListener(ilml);

		createExcludeLists();

		try 
		{
			//Initialize gui data
			createGUI();

			//In export mode the current patient is selected here
			if(exportMode)
			{
				if(cPatient != null)
				{
					LinkedList<CPatient> selected = new LinkedList<CPatient>();
					selected.add(cPatient);
					processPatientSelection(selected);
				}	
			}

		} 
		catch(Exception e) 
		{
			RxLogWriter.LOG.info("DicomDirDlg:DicomDirDlg - GUI creation failed:  - " + e.getMessage(), true);
			RxLogWriter.writeAllStackTraces();
			RxLogWriter.LOG.catching(e);
		}

		// Loading starts only after createGUI, because it writes to m_DicomDirFile. It still runs
		// if GUI creation threw, since that exception is only logged.
		if (m_ImportFile != null)
		{
			setFileAndStartLoading(m_ImportFile.getAbsolutePath());
		}
	}

	public DicomDirDlg(boolean isViewer, Frame owner, CUser cUser, CPatient cPatient, 
					   IImagingProxy imagingProxy, IResourceProxy resourceProxy, 
					   String clientAeTitle, boolean importPatients)
	{
		// the GUI is created f.ex Viewer, so we pass a lot of nulls in the
		// next line.
		this(owner, null, cUser, cPatient, null, null, imagingProxy,
			 resourceProxy, null, null, null, clientAeTitle, 0, false, importPatients);

		RxLogWriter.LOG.debug("DicomDirDlg::DicomDirDlg() -   constructor f.ex Viewer");
		// Viewer mode stays false unless this constructor sets it.
		m_IsInViewerMode = isViewer;
		
		if (isViewer)
		{
			super.setBodyTitle(ResViewer.L_OPEN_DICOM_DIR);
			
			this.enableMultiplePatientSelection(false); //multiple patient selection is disabled since we are in viewer mode
			this.allowOnlyTaltalorStorages(true); // allow only Taltalor Storages since we are in viewer mode.
			// In the viewer, duplicates are always allowed and the prompt on existing images is
			// off. Both are locked; SF CT stacking is on but stays editable.
			this.m_AllowDuplicates.setSelected(true);
			this.m_AllowDuplicates.setEnabled(false);
			this.m_PromptOnExisting.setSelected(false);
			this.m_PromptOnExisting.setEnabled(false);
			this.m_StackSFCTImages.setSelected(true);
			this.m_StackSFCTImages.setEnabled(true);
					
			// deactivate burning and exports
			if (this.m_rbExportWithViewer != null)
			{
				this.m_rbExportWithViewer.setSelected(false);
				this.m_rbExportWithViewer.setVisible(false);
			}
			if (this.m_rbExportWithViewerToISO != null)
			{
				this.m_rbExportWithViewerToISO.setSelected(false);
				this.m_rbExportWithViewerToISO.setVisible(false);
			}
			if (this.m_rbBurnWithViewer != null)
			{
				this.m_rbBurnWithViewer.setSelected(false);
				this.m_rbBurnWithViewer.setVisible(false);
				// The burning speed box is hidden together with the burn button it belongs to.
				this.m_CBBurningSpeed.setVisible(false);
			}
		}
	}
	
	private Runnable createProgressMonitorRunnable(final int maxVal)
	{
		Runnable pmRunnable = new Runnable()
		{
			@Override
			public void run() 
			{
				// The step count is taken again from the root row on every run, so it follows the
				// current checkbox state.
				int nSteps = getSelImgCount(m_Tree.getPathForRow(0));
				if(m_ContainsSF_CT)
				{
					++nSteps;
				}
				
				// With nothing selected, nSteps is 0 and the progress is left unchanged, so there
				// is no division by zero.
				if(nSteps > 0)
				{
					// the SF CT images count as one extra step once they
					// have all been processed
					int sfDone = (m_SF_CTs_Done)? 1 : 0;
					
					// With 3 selected images and SF CT images present, nSteps is 4: after 2 files
					// it shows (2+0)/4*100 = 50, and after all 3 plus the SF CT step it shows 100.
					// The double cast keeps the fraction from truncating to 0.
					int nValue = (int)(((double)(m_FilesWritten+sfDone)/nSteps)*maxVal);
					if(m_ProgressMonitor != null)
					{
						m_ProgressMonitor.setProgress(nValue);
					}
				}
			}
		};
	
		return pmRunnable;
	}

	public void setFileAndStartLoading(String filename)
	{
		// Only import mode validates the file. In export mode the name is just put in the field.
		if (!m_ExportMode && !isDicomDirFile(filename))
		{
			JOptionPane.showMessageDialog(this, ResImg.T_DICOMDIR_NOT_VALID, 
					getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		//check that the DICOM media is supported by the viewer
		boolean mediaOK = true;
		// The media check runs only when storages are restricted and the dialog is importing;
		// otherwise the file is accepted as is.
		if (m_allowOnlyTaltalorStorages && !m_ExportMode)
		{
			mediaOK = DicomTools.isDicomDirFileSupportedByViewer(filename);
			RxLogWriter.LOG.debug("DICOMDIR OK: " + mediaOK);
		}
		if (!mediaOK)
		{
			String errorMsg = ResResource.MSG_DICOM_MEDIA_IN_FILE_NOT_SUPPORTED;
			
			try {
				// The message may hold a format placeholder for the file name. If formatting
				// fails, the unformatted message is shown instead.
				errorMsg = String.format(errorMsg, filename);
			}catch(IllegalFormatException e){
				RxLogWriter.LOG.info("Could not format error message: " + errorMsg);
			}
			JOptionPane.showMessageDialog(this, errorMsg, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// loading the DICOMDIR starts here; in import mode no loading is done
		// if the file is not a proper DICOM directory
		m_DicomDirFile.setText(filename);
		// In export mode nothing is read; the field only holds the target name.
		if (!m_ExportMode)
		{
			// Patient choices from a previously loaded file are cleared so they do not carry over
			// to the new one.
			m_IncludedPatients.clear();
			m_ExcludedPatients.clear();
		
			loadDicomDirFromFile(m_DicomDirFile.getText());
		}
	}
	
	private boolean isDicomDirFile(String filename) {
		boolean isDicomDir = false;
		BufferedInputStream in = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(filename));
			DicomInputStream dis = new DicomInputStream(in);
			AttributeList list = new AttributeList();
			// Reading stops at the PixelData tag, so only the header attributes are loaded for
			// this check.
			list.read(dis, TagFromName.PixelData);
			dis.close();
			
			// The check is whether a DicomDirectory can be built from the list; any failure while
			// reading or building means the file is rejected. The object itself is discarded.
			new DicomDirectory(list);
			
			isDicomDir = true;
		}
		catch(Exception e)
		{
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.error("DicomDirDlg: Not a valid dicomdir-file: " + filename, e);
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception e1) {
					// nothing can be done
				}
			}
		}
		return isDicomDir;
	}
}
