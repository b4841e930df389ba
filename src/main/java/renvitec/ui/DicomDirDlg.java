/*
 * Swing dialog that imports the images listed in a DICOMDIR into the image database, or builds a
 * DICOMDIR export from patients' stored images. For import, a chosen file backs a checkbox JTree
 * while a background thread fills thumbnails keyed by SOP instance UID; OK starts a thread that
 * imports each checked leaf, optionally stacking single-frame CT/MR series. For export, each added
 * patient becomes patient, study, series and image records in m_List, with m_Offset tracking byte
 * positions; OK rebuilds the list from the checked nodes, writes images and DICOMDIR, then runs an
 * optional viewer, ISO or burn step. Every traversal reads selection from m_ChkBoxes, keyed by
 * tree node.
 */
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
import com.pixelmed.dicom.DicomDirectoryRecord;
import com.pixelmed.dicom.LongStringAttribute;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Set;
import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import belsatec.uikit.PanelFactory;
import ralradex.tools.RxTimeTools;
import valroro.pmdicom.PMDcmTools;
import com.pixelmed.dicom.DicomException;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JSeparator;
import javax.swing.tree.DefaultMutableTreeNode;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.tools.RxBurner;
import belsatec.uikit.UITools;
import ralradex.tools.FileTools;
import ralradex.tools.RxRes;
import ralradex.types.CLocalSettings;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import java.util.Iterator;
import belsatec.tools.ExportTools;
import com.pixelmed.dicom.AttributeListTableBrowser;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import belsatec.tools.ImportTools;
import cyrerex.datatips.DataTipManager;
import ralradex.types.RxProperties;
import valroro.pmdicom.PMAttributeListTableModel;
import valroro.service.DcmImage;
import sellemex.tools.ImageTools;
import sellemex.types.RawImage;
import sellemex.types.TransferImage;
import java.awt.Container;
import java.awt.Cursor;
import belsatec.tools.DbTools;
import vallanix.tools.ResTools;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;
import valroro.pmdicom.DicomAttributeConstructUtil;
import sellemex.types.CStudy;
import solmetra.iclient.IPatientModule;
import solmetra.typesg.Person;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Collection;
import valroro.types.DcmConstants;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.DicomDirectoryRecordFactory;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.ShortStringAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.pixelmed.dicom.TimeAttribute;
import valroro.pmdicom.StorageMsgOut;
import com.pixelmed.dicom.DecimalStringAttribute;
import java.util.EventObject;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.TreeCellEditor;
import renvitec.tools.ImgExporter;
import sellemex.tools.ExportCase;
import sellemex.tools.ImageStatistics;
import sellemex.tools.TransferTools;
import solmetra.types.CPerson;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import sellemex.types.CStudyImage;
import sellemex.typesg.Study;

public class DicomDirDlg extends RxDialog implements IPatientSelection
{
	/**
	 * Pairs an exported image's ImageInfo with its patient. addImageRecords stores one per
	 * generated relative file name in m_ImageFiles; saveDicomImage looks it up by that name to
	 * fetch and label the image, and anonymizeDirectoryFile sets its anonymizing index.
	 */
	private class ImageWrapper
	{
		private ImageInfo m_ImageInfo;
		private CPatient m_CPatient;
		/**
		 * Number handed to StorageMsgOut.makeStorageMsg when anonymizing. It starts at 1, and
		 * anonymizeDirectoryFile replaces it with the 1-based position of the PATIENT record that
		 * precedes the image's IMAGE record, so images of the second patient get 2.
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

	/**
	 * Draws each tree row as the panel prepared for that node in m_ItemPanels, so the row shows a
	 * checkbox and a label instead of plain text. The background is reset on every call because
	 * CheckEditor paints the same panel object in another colour while the row is being edited.
	 * Every node handed in must have a panel; updateDicomDirTree makes one for the root and
	 * createChkBoxes one for every descendant.
	 */
	class CheckRenderer implements TreeCellRenderer
	{
    public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                  boolean selected, boolean expanded,
                                                  boolean leaf, int row,
                                                  boolean hasFocus)
    {
      JPanel panel = (JPanel)m_ItemPanels.get((TreeNode)value);
      panel.setBackground(m_Tree.getBackground());

      return panel;
    }
	}

	/**
	 * One exportable stored image together with the study UID it was grouped under. getStudies
	 * files these in m_Studies by study and series UID, and addImageRecords turns each into an
	 * IMAGE record.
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
	
	/**
	 * Links a click on a preview thumbnail back to the tree: the image's SOP instance UID is
	 * matched against ReferencedSOPInstanceUIDInFile of the tree's leaves, starting from the root
	 * row.
	 */
	private class ImageListMouseListener extends MouseAdapter
	{
		public void mousePressed(MouseEvent me)
		{
			ImageList list = (ImageList)me.getSource();

			if(list != null)
			{
				Object image = list.getSelectedImage();

				if(image != null && image instanceof CDecodedImage)
				{
					// attribute 3 holds the SOP instance UID
					ImageAttrib ia = ((CDecodedImage)image).getCImage().getAttrib(CImage.AT_IMAGE_INSTANCE_UID);

					if(ia != null)
					{
						// selectRowWithImageUID scrolls to, selects and starts editing the
						// matching leaf, so that row's checkbox panel appears; when nothing
						// matches, the user gets an error message.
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

	/**
	 * m_ExportMode switches the whole dialog between building an export and importing a DICOMDIR;
	 * it decides which controls createGUI builds and which branch onButtonOkPress takes.
	 * m_ImportPatients makes setDICOMPatient match or create patient records from the DICOM data
	 * instead of leaving m_CPatient as given.
	 */
	protected boolean			m_ExportMode;
	protected boolean 			m_IsInViewerMode = false;
	protected boolean 			m_ImportPatients;

	/**
	 * updateDicomDirTree replaces m_Tree with a new JTree on every load and keeps the previous one
	 * in m_OldTree, which updateCheckBoxes reads to carry checkbox states across.
	 */
	protected JTree				m_Tree;     
	protected JTree				m_OldTree;
	
	
	/**
	 * The DicomDirectory built from the current attribute list; it is the model of m_Tree, and its
	 * nodes are DicomDirectoryRecord objects.
	 */
	protected DicomDirectory	treeModel;

	/**
	 * Folder containing the loaded DICOMDIR; getReferencedFileName resolves the ReferencedFileID
	 * components of each record against it.
	 */
	protected String			parentFilePath;

	/**
	 * Sets of tags hidden from the attribute browser under the tree, one per directory record
	 * type; built by createExcludeLists and picked per record by chooseExcludeList.
	 */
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

	/**
	 * When not null, the constructor loads this file as soon as the GUI exists, without the user
	 * browsing for it.
	 */
	protected File				m_ImportFile;
	
	/**
	 * These three option boxes are created in both modes even when not shown, because the import
	 * code reads them: checkUID reads m_AllowDuplicates, setDICOMPatient reads m_PromptOnExisting
	 * and importSelectedImages reads m_StackSFCTImages. A box never added to a panel keeps its
	 * initial unselected state.
	 */
	protected JCheckBox			m_AllowDuplicates;
	protected JCheckBox			m_PromptOnExisting;  
	protected JCheckBox			m_StackSFCTImages;
	/**
	 * Export-only options, created in createGUI when m_ExportMode is set and read by
	 * saveDicomImage. When m_RegenerateHeaders is off and the stored image format is DCM, the
	 * original file bytes are copied, and processed image, annotations and anonymizing have no
	 * effect on the image file.
	 */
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
	  
	/**
	 * Number of images that checkUID rejected because their SOP instance UID is already in the
	 * database; importDicomFiles resets it, and the end-of-import handler reports it when
	 * duplicates are not allowed.
	 */
	protected int				m_Duplicates;
	JPanel treeInnerPanel;

	/**
	 * m_ChkBoxes maps every tree node to its checkbox and is the selection state all traversals
	 * read; m_OldChkBoxes keeps the map of the previous tree for updateCheckBoxes. m_ItemPanels
	 * maps each node to the panel shown by the renderer and editor, and m_PatientChkBoxes holds
	 * only PATIENT records, so single-patient mode can clear the other patients.
	 */
	protected HashMap			m_ChkBoxes;
	protected HashMap			m_OldChkBoxes;
	protected HashMap			m_ItemPanels; 
	protected HashMap			m_PatientChkBoxes;
	protected ChkBoxAction		m_ChkBoxAction;
	/**
	 * Relative file names, IMAGES plus the platform separator plus a type prefix and counter,
	 * mapped to the image each stands for; filled by addImageRecords and read back by
	 * saveDicomImage and anonymizeDirectoryFile.
	 */
	protected HashMap<String, ImageWrapper> m_ImageFiles;

	protected CheckRenderer		m_Renderer;
	protected CheckEditor		m_Editor;
	
	protected JButton			m_AddPatientBtn;
	protected PatientSelectionDlg m_PatientDlg;
	protected DicomDirExportOptionDlg m_OptionDlg;

	/**
	 * State of the export DICOMDIR being built. m_List is the whole file and m_SequenceAt its
	 * DirectoryRecordSequence. m_Offset is the byte offset at which the next record will start,
	 * advanced by each record's serialized length plus 16. m_ImgCount numbers image files across
	 * all added patients, so file names stay distinct.
	 */
	protected Attribute			m_SequenceAt;
	protected AttributeList		m_List;
	protected int				m_Offset;
	protected int				m_ImgCount;

	/**
	 * Most recently added patient, study and series records. When a sibling on the same level
	 * follows, its start offset is written into the earlier record's
	 * OffsetOfTheNextDirectoryRecord.
	 */
	protected AttributeList		m_LastPatient;
	protected AttributeList		m_LastStudy;
	protected AttributeList		m_LastSeries;
	
	/**
	 * Person IDs, as strings, already added to m_List; processPatientSelection skips these, so
	 * choosing the same patient again adds nothing.
	 */
	protected Vector<String>	m_AddedPatients = new Vector<String>();

	/**
	 * Progress state read by the task from createProgressMonitorRunnable. m_FilesWritten counts
	 * processed files, m_ContainsSF_CT adds one extra step when single-frame CT/MR images are
	 * being grouped, and m_SF_CTs_Done marks that step as done.
	 */
	protected ProgressMonitor	m_ProgressMonitor;
	protected int				m_FilesWritten;
	protected boolean			m_ContainsSF_CT = false;
	protected boolean			m_SF_CTs_Done = false;

	/**
	 * Set when an import attempt ends, including the case where nothing was checked;
	 * isLoadFinished reports it to callers.
	 */
	private boolean m_finished = false;
	
	/**
	 * Images stored during the current import, handed to the image loader when the import thread
	 * finishes. m_Imported3DFilePaths maps the image ID of each imported 3D image to its source
	 * file.
	 */
	protected Vector<CDecodedImage> m_ImportedImages = new Vector<CDecodedImage>();
	protected Hashtable<Integer,String> m_Imported3DFilePaths = new Hashtable<Integer,String>();
	
	/**
	 * Both are posted to the event thread with invokeLater: m_PM_Runnable updates the progress
	 * monitor, and m_PrevImgRunnable rebuilds the thumbnail list.
	 */
	protected Runnable			m_PM_Runnable;
	protected Runnable			m_PrevImgRunnable;

	//Preview images
	protected ImageList m_ImgList = new ImageList(Color.WHITE);
	protected ArrayList<CDecodedImage> m_PrevImgs = new ArrayList<CDecodedImage>();
	protected boolean			m_PrevImgsLoaded = false;
	protected ImageIcon			m_NoPreviewImage;

	/**
	 * Export grouping filled by getStudies for one patient at a time: study UID to series UID to
	 * images. The maps below, keyed by study UID, hold the values written into each STUDY record;
	 * a missing ID, description or accession number gets a default in addStudyRecord.
	 */
	protected HashMap<String, HashMap<String, Vector<StudyImage>>> m_Studies = new HashMap<String, HashMap<String, Vector<StudyImage>>>();
	protected HashMap<String, String>m_StudyIDs = new HashMap<String, String>();
	protected HashMap<String, String>m_StudyDates = new HashMap<String, String>();
	protected HashMap<String, String>m_StudyTimes = new HashMap<String, String>();
	protected HashMap<String, String>m_StudyDescs = new HashMap<String, String>();
	protected HashMap<String, String>m_StudyAcces = new HashMap<String, String>();

	/**
	 * Thumbnails keyed by SOP instance UID. Background preview threads and the event thread both
	 * add to it, always through the synchronized updatePrevImgMap.
	 */
	protected HashMap<String, CDecodedImage> m_PrevImgMap = new HashMap<String, CDecodedImage>();

	/**
	 * Person IDs the user accepted or declined during one import. With them setDICOMPatient asks
	 * about each existing patient at most once and refuses every later image of a declined
	 * patient.
	 */
	protected Vector<String> m_IncludedPatients = new Vector<String>();
	protected Vector<String> m_ExcludedPatients = new Vector<String>();

	/**
	 * m_SeriesNumber restarts at 0 for each study and numbers its SERIES records. m_nPrevImgTempID
	 * hands out -1, -2, and so on as IDs for thumbnails whose image ID is 0, so each preview image
	 * in the list gets a distinct ID.
	 */
	protected int m_SeriesNumber = 0;
	protected int m_nPrevImgTempID = -1;

	/**
	 * Last error message from the background import or export work; the event-thread handlers show
	 * it once the thread is done.
	 */
	protected String m_Error = null;
	
	/**
	 * When false, only one patient may be checked: the root gets no checkbox, no box starts
	 * checked, and the first patient is checked after each load.
	 */
	private boolean m_multiplePatientsEnabled = true; //default value

	/**
	 * When set, import accepts only DICOMDIR files that DicomTools.isDicomDirFileSupportedByViewer
	 * approves.
	 */
	private boolean m_allowOnlyTaltalorStorages = false; //default value

	/**
	 * Path text of the last import or export that got past onButtonOkPress's checks; returned by
	 * getLastOpenedFilename.
	 */
	private String m_lastOpenedFileName = "";
	
	/**
	 * Tells whether the OK action was processed.
	 */
	protected volatile boolean m_OKButtonPressed = false;
	
	// DICOMDIR window dimensions
	public static final int WINDOW_WIDTH = 500;
	public static final int WINDOW_HEIGHT = 600;
	
	/**
	 * Static, so every dialog instance opens its file chooser where the previous import or export
	 * left off, as long as that location still exists.
	 */
	private static File g_LAST_IMPORT_DIR;
	private static File g_LAST_EXPORT_DIR;

	private int m_HelpCode = 0;

	protected static final int ITEM_TAGS_OFFSET = 16;

	private ExportGUIComponentFactory.LanguageComboBox m_CBLanguage;
	private ExportGUIComponentFactory.PlatformComboBox m_CBPlatform;
	private ExportGUIComponentFactory.BurningSpeedComboBox m_CBBurningSpeed;

	/**
	 * Static defaults for the viewer language and platform combo boxes; the cached language is
	 * used only when the combo box accepts it.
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
	
	/**
	 * Convenience constructor without an import file; the user picks the DICOMDIR later with the
	 * browse button.
	 */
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

	/**
	 * Builds the dialog in import or export mode. Collaborators are stored first because createGUI
	 * and the handlers read them. In export mode the given patient is added at once through
	 * processPatientSelection, and an import file, if given, is loaded last, after the text field
	 * and tree exist. A failure while building the GUI is only logged, so the dialog can still be
	 * shown half built.
	 */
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

		// Progress scaled to 100; exportDicomDir swaps in a task scaled to 50 when a viewer step
		// follows.
		m_PM_Runnable = createProgressMonitorRunnable(100);
		m_PrevImgRunnable = new Runnable() {
			@Override
			public void run()
			{
				updatePrevImgList();
			}
		};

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

		// The exclude lists must exist before the selection listener of any new tree can show a
		// record's attributes.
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

		if (m_ImportFile != null)
		{
			setFileAndStartLoading(m_ImportFile.getAbsolutePath());
		}
	}

	/**
	 * Viewer-mode constructor. Most collaborators are null and export mode is off, and since no
	 * import file is passed nothing is loaded yet, so the single-patient and storage restrictions
	 * set here apply to the first DICOMDIR the user opens. Duplicates are always allowed, nobody
	 * is asked about existing patients, and stacking stays on.
	 */
	public DicomDirDlg(boolean isViewer, Frame owner, CUser cUser, CPatient cPatient, 
					   IImagingProxy imagingProxy, IResourceProxy resourceProxy, 
					   String clientAeTitle, boolean importPatients)
	{
		// the GUI is created f.ex Viewer, so we pass a lot of nulls in the
		// next line.
		this(owner, null, cUser, cPatient, null, null, imagingProxy,
			 resourceProxy, null, null, null, clientAeTitle, 0, false, importPatients);

		RxLogWriter.LOG.debug("DicomDirDlg::DicomDirDlg() -   constructor f.ex Viewer");
		m_IsInViewerMode = isViewer;
		
		if (isViewer)
		{
			super.setBodyTitle(ResViewer.L_OPEN_DICOM_DIR);
			
			this.enableMultiplePatientSelection(false); //multiple patient selection is disabled since we are in viewer mode
			this.allowOnlyTaltalorStorages(true); // allow only Taltalor Storages since we are in viewer mode.
			this.m_AllowDuplicates.setSelected(true);
			this.m_AllowDuplicates.setEnabled(false);
			this.m_PromptOnExisting.setSelected(false);
			this.m_PromptOnExisting.setEnabled(false);
			this.m_StackSFCTImages.setSelected(true);
			this.m_StackSFCTImages.setEnabled(true);
					
			// deactivate burning and exports
			if (this.m_rbExportWithViewer != null)
			{
				// These buttons exist only when createGUI ran in export mode, which this
				// constructor never requests, so the guards skip every block here.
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
				// The burn-speed box is created together with the burn radio button, so it exists
				// whenever this branch runs.
				this.m_CBBurningSpeed.setVisible(false);
			}
		}
	}
	
	/**
	 * Builds the task that turns progress counters into a monitor value from 0 to maxVal. Steps
	 * are the checked images plus one when single-frame CT/MR images are grouped; done is
	 * m_FilesWritten plus one once grouping is finished. For 9 checked images with grouping and 4
	 * files done, 4/10 of 100 gives 40; with maxVal 50 it gives 20, leaving the upper half for the
	 * viewer step. With no checked image it does nothing.
	 */
	private Runnable createProgressMonitorRunnable(final int maxVal)
	{
		Runnable pmRunnable = new Runnable()
		{
			@Override
			public void run() 
			{
				int nSteps = getSelImgCount(m_Tree.getPathForRow(0));
				if(m_ContainsSF_CT)
				{
					++nSteps;
				}
				
				if(nSteps > 0)
				{
					// the SF CT images count as one extra step once they
					// have all been processed
					int sfDone = (m_SF_CTs_Done)? 1 : 0;
					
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

	/**
	 * Sets the DICOMDIR path. In import mode the file must parse as a DICOMDIR and, when
	 * restricted, pass the viewer support check; only then are the patient include and exclude
	 * lists reset and the tree built. In export mode the call only records the target path or
	 * folder, and the tree keeps showing the patients added so far.
	 */
	public void setFileAndStartLoading(String filename)
	{
		if (!m_ExportMode && !isDicomDirFile(filename))
		{
			JOptionPane.showMessageDialog(this, ResImg.T_DICOMDIR_NOT_VALID, 
					getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		//check that the DICOM media is supported by the viewer
		boolean mediaOK = true;
		if (m_allowOnlyTaltalorStorages && !m_ExportMode)
		{
			mediaOK = DicomTools.isDicomDirFileSupportedByViewer(filename);
			RxLogWriter.LOG.debug("DICOMDIR OK: " + mediaOK);
		}
		if (!mediaOK)
		{
			String errorMsg = ResResource.MSG_DICOM_MEDIA_IN_FILE_NOT_SUPPORTED;
			
			try {
				// String.format puts the file name into the resource text; if the text's format
				// specifiers do not fit, the unformatted text is shown.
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
		if (!m_ExportMode)
		{
			m_IncludedPatients.clear();
			m_ExcludedPatients.clear();
		
			loadDicomDirFromFile(m_DicomDirFile.getText());
		}
	}
	
	/**
	 * Returns true only if the file's attributes up to pixel data can be read and accepted by the
	 * DicomDirectory constructor. Any exception from opening, reading or building gives false and
	 * is logged.
	 */
	private boolean isDicomDirFile(String filename) {
		boolean isDicomDir = false;
		BufferedInputStream in = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(filename));
			DicomInputStream dis = new DicomInputStream(in);
			AttributeList list = new AttributeList();
			list.read(dis, TagFromName.PixelData);
			// On success the DicomInputStream is closed here; on failure the catch closes the
			// buffered stream.
			dis.close();
			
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

	public void enableMultiplePatientSelection(boolean enabled)
	{
		m_multiplePatientsEnabled = enabled;
	}

	public Hashtable<Integer, String> getImported3dFilePaths()
	{
		return m_Imported3DFilePaths;
	}

	public String getLastOpenedFilename()
	{
		return m_lastOpenedFileName;
	}

	public void allowOnlyTaltalorStorages(boolean allow)
	{
		m_allowOnlyTaltalorStorages = allow;
	}

	/**
	 * Reads the DICOMDIR, rebuilds the tree from it and starts a background thread that creates
	 * thumbnails for the tree's leaves. parentFilePath is set first because the thumbnail thread
	 * and the import resolve referenced files against it. Returns false when reading throws or the
	 * tree could not be built.
	 */
	private boolean loadDicomDirFromFile(String filename)
	{
		boolean bOK = true;
		AttributeList list = new AttributeList();
		try
		{
			parentFilePath = new File(filename).getParent();
			DicomInputStream dis = new DicomInputStream(
					new BufferedInputStream(new FileInputStream(filename)));
			list.read(dis, TagFromName.PixelData);
			dis.close();
			bOK = updateDicomDirTree(list);

			// Create the image preview list in its own thread.
			Thread previewthread = new Thread("DicomDirPreviewThread "
					+ RxTimeTools.getDateTimeString())
			{
				@Override
				public void run()
				{
					// While this is false, checkbox clicks leave the thumbnail list alone; the
					// thread itself posts a list refresh as each thumbnail arrives and once more
					// when done.
					m_PrevImgsLoaded = false;
					fillPrevImgMap(m_Tree.getPathForRow(0));
					m_PrevImgsLoaded = true;
					SwingUtilities.invokeLater(m_PrevImgRunnable);
				}
			};
			previewthread.start();
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
			bOK = false;
		}
		return bOK;
	}

	/**
	 * Depth-first walk below path that reads a thumbnail for every leaf record with a resolvable
	 * file and a SOP instance UID, stores it in m_PrevImgMap and posts a list refresh. Once OK has
	 * been pressed the walk stops descending and leaves the loop, so no further files are read
	 * after the import has begun.
	 */
	private void fillPrevImgMap(TreePath path)
	{
		TreeNode node = (TreeNode) path.getLastPathComponent();
		Enumeration children = node.children();
		while (children != null && children.hasMoreElements())
		{
			TreeNode tn = (TreeNode) children.nextElement();
			TreePath tp = path.pathByAddingChild(tn);
			if (tn.isLeaf())
			{
				String filename = getReferencedFileName((DicomDirectoryRecord) tn,
						parentFilePath);
				String SOPInstance = getImageInstanceUID((DicomDirectoryRecord) tn);
				if (filename != null && SOPInstance != null)
				{
					CDecodedImage cdimage = PMDcmTools.getImageThumb(filename, false);
					if (cdimage != null)
					{
						updatePrevImgMap(SOPInstance, cdimage);
						SwingUtilities.invokeLater(m_PrevImgRunnable);
					}
				}
			}
			if (m_OKButtonPressed)
			{
				break;
			}
			else
			{
				fillPrevImgMap(tp);
			}
		}
	}

	/**
	 * Synchronized because background threads and the event thread add entries.
	 */
	private synchronized void updatePrevImgMap(String sopInstance, CDecodedImage cdimage)
	{
		m_PrevImgMap.put(sopInstance, cdimage);
	}

	/**
	 * Rebuilds the whole tree view from list: a new model, new checkbox and panel maps with the
	 * old checkbox map kept for updateCheckBoxes, a new JTree using the shared renderer and
	 * editor, and a new split pane. The root row reads All Patients and has a checkbox only when
	 * several patients may be chosen. Returns false and tells the user the file is not valid if
	 * any step throws.
	 */
	private boolean updateDicomDirTree(AttributeList list)
	{
		try
		{
			treeModel = new DicomDirectory(list);
			m_OldChkBoxes = m_ChkBoxes;
			m_ChkBoxes = new HashMap();
			m_PatientChkBoxes = new HashMap();
			// In single-patient mode the root never gets an entry in m_ChkBoxes; traversals only
			// look up children of the node they start from, so the root's box is never needed.
			JCheckBox chkBox = new JCheckBox();
			// Enable selecting at all patients tree root or not
			if (m_multiplePatientsEnabled)
			{
				chkBox.setSelected(true);
				chkBox.addActionListener(m_ChkBoxAction);
				m_ChkBoxes.put((TreeNode) treeModel.getRoot(), chkBox);
			}
			m_ItemPanels = new HashMap();
			JPanel rootPanel = PanelFactory.createEmptyPanel(0);
			JLabel rootLabel = new JLabel("All Patients");
			rootPanel.setBackground(m_Tree.getBackground());
			if (m_multiplePatientsEnabled)
				rootPanel.add(chkBox);
			rootPanel.add(rootLabel);
			m_ItemPanels.put((TreeNode) treeModel.getRoot(), rootPanel);

			createChkBoxes((TreeNode) treeModel.getRoot());
			m_OldTree = m_Tree;
			m_Tree = new JTree(treeModel);
			m_Tree.setEditable(true);
			m_Tree.setCellRenderer(m_Renderer);
			m_Tree.setCellEditor(m_Editor);
			// Each new tree gets its own listener that shows the selected record's attributes in
			// the shared attributeBrowserScrollPane.
			m_Tree.addTreeSelectionListener(buildTreeSelectionListenerToDisplayAttributesOfSelectedRecord(attributeBrowserScrollPane));
			m_Tree.setVisible(true);
			m_Tree.updateUI();
			m_Tree.repaint();
			// A small directory opens fully: one collapsed patient gives 2 rows, root and patient,
			// so everything below is expanded; with 6 or more visible rows the tree stays
			// collapsed.
			if (m_Tree.getRowCount() > 0 && m_Tree.getRowCount() < 6)
				expandAll(m_Tree, m_Tree.getPathForRow(1), true);
			// In export mode every added patient rebuilds the tree from m_List, so the box states
			// the user set in the previous tree are copied over. In single-patient mode the first
			// patient is then checked by selectFirstPatientBox.
			if (m_ExportMode && m_OldChkBoxes != null)
				updateCheckBoxes();
			// If multiple patients not allowed, select the first patient
			if (!m_multiplePatientsEnabled)
				selectFirstPatientBox();
			updateSelImgCount();
			// The split pane held the scroll pane of the previous tree, so it is removed and a new
			// one is built around the new tree before the panel is laid out again.
			treeInnerPanel.remove(m_SplitPane);
			treeInnerPanel.revalidate();
			m_Tree.revalidate();
			m_TreeScrollPane = new JScrollPane();
			m_TreeScrollPane.setViewportView(m_Tree);
			m_SplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_TreeScrollPane,
					attributeBrowserScrollPane);
			m_SplitPane.setDividerLocation(425);
			m_SplitPane.setResizeWeight(1.0);
			treeInnerPanel.add(m_SplitPane, BorderLayout.CENTER);
			treeInnerPanel.revalidate();
			return true;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("DicomDirDlg: updateDicomDirTree: ", e);
			JOptionPane.showMessageDialog(this, ResImg.T_DICOMDIR_NOT_VALID, getTitle(),
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
	}

	/**
	 * Expands every row of m_Tree, whatever tree and parent are passed. getRowCount is read again
	 * on each pass, so rows revealed by expanding row i are reached later and the whole tree ends
	 * up open.
	 */
	private void expandAll(JTree tree, TreePath parent, boolean expand)
	{
		for (int i = 0; i < m_Tree.getRowCount(); i++)
		{
			m_Tree.expandRow(i);
		}
	}

	/**
	 * Recursively gives every descendant of node a checkbox, initially checked only when several
	 * patients may be chosen, and a panel holding that box and the record's text. PATIENT records
	 * get a bold label and are listed in m_PatientChkBoxes.
	 */
	private void createChkBoxes(TreeNode node)
	{
		for (int i = 0; i < node.getChildCount(); i++)
		{
			TreeNode tn = node.getChildAt(i);
			JCheckBox chkBox = new JCheckBox();
			m_ChkBoxes.put(tn, chkBox);
			chkBox.setSelected(m_multiplePatientsEnabled);
			chkBox.addActionListener(m_ChkBoxAction);
			JPanel panel = PanelFactory.createEmptyPanel(0);
			panel.setBackground(m_Tree.getBackground());
			JLabel label = new JLabel(((DicomDirectoryRecord) tn).toString());
			AttributeList list = ((DicomDirectoryRecord) tn).getAttributeList();
			// Patient root
			String directoryRecordType = Attribute.getSingleStringValueOrNull(list,
					TagFromName.DirectoryRecordType);
			if (directoryRecordType != null && directoryRecordType.equalsIgnoreCase("PATIENT"))
			{
				Font f = label.getFont();
				Font newFont = f.deriveFont(Font.BOLD);
				label.setFont(newFont);
				m_PatientChkBoxes.put(tn, chkBox);
			}
			panel.add(chkBox);
			panel.add(label);
			m_ItemPanels.put(tn, panel);
			createChkBoxes(node.getChildAt(i));
		}
	}

	/**
	 * Builds the path from the root to node: the first loop counts levels, the second fills the
	 * array from the end. For an image below series, study, patient and root, depth is 5, path[4]
	 * is the image and path[0] the root.
	 */
	private TreePath getPathForNode(TreeNode node)
	{
		int depth = 0;
		TreeNode current = node;
		while(current != null)
		{
			depth++;
			current = current.getParent();
		}

		TreeNode[] path = new TreeNode[depth];
		// fill from bottom to top
		current = node;
		while(current != null)
		{
			depth--;
			path[depth] = current;
			current = current.getParent();
		}
		return new TreePath(path);
	}

	/**
	 * Copies checkbox states from the previous tree into the new one, first for the root, then for
	 * each patient subtree. An old patient is matched by PatientID: occurrences 0, 1, 2 and so on
	 * of that ID in the new tree are tried until TreePath.equals reports the same path or none is
	 * left. A matched pair is copied level by level by updateCheckBoxState.
	 */
	private void updateCheckBoxes()
	{
		TreePath tpNew = null;
		TreePath rootPath = m_OldTree.getPathForRow(0);
		JCheckBox chkBoxOld = (JCheckBox) m_OldChkBoxes.get((TreeNode) m_OldTree.getModel()
				.getRoot());
		JCheckBox chkBoxNew = (JCheckBox) m_ChkBoxes.get((TreeNode) m_Tree.getModel().getRoot());
		if (chkBoxOld != null && chkBoxNew != null)
			chkBoxNew.setSelected(chkBoxOld.isSelected());
		TreeNode node = (TreeNode) rootPath.getLastPathComponent();
		Enumeration<?> children = node.children();

		while (children != null && children.hasMoreElements())
		{
			TreeNode tnOld = (TreeNode) children.nextElement();
			DicomDirectoryRecord ddr = (DicomDirectoryRecord) tnOld;
			// Each patient tree old path
			TreePath tpOld = rootPath.pathByAddingChild(tnOld);

			// Get identical tree from the new tree through the patient ID
			String ID = getPatientID(ddr);
			if (ID != null)
			{
				boolean treesOK = false;
				int i = 0;
				while (!treesOK)
				{
					// Try the next patient tree with the same ID
					tpNew = getPatientTreePathWithUID(ID, i++);
					// tpNew becomes null once every occurrence has been tried; equals then gives
					// false and the loop ends with treesOK false.
					treesOK = tpOld.equals(tpNew);
					if (tpNew == null)
						break;
				}
				if (treesOK)
				{
					// First go through the checkbox states
					updateCheckBoxState(tpNew, tpOld);
					chkBoxOld = (JCheckBox) m_OldChkBoxes.get(tnOld);
					chkBoxNew = (JCheckBox) m_ChkBoxes.get(tpNew.getLastPathComponent());
					if (chkBoxOld != null && chkBoxNew != null)
						chkBoxNew.setSelected(chkBoxOld.isSelected());
				}
				else
					RxLogWriter.LOG.info("DicomDirDlg::updateCheckBoxes: Could not find equal trees to update");
			}
		}
	}

	/**
	 * Returns the path of the i-th (0-based) root child whose PatientID equals ID ignoring case,
	 * or null when there are fewer matches. With child IDs A, B, A, asking for ID A with i=1 gives
	 * the third child.
	 */
	private TreePath getPatientTreePathWithUID(String ID, int i)
	{
		TreePath rootPath = m_Tree.getPathForRow(0);
		int n = 0;
		TreeNode node = (TreeNode) rootPath.getLastPathComponent();
		Enumeration children = node.children();
		while (children != null && children.hasMoreElements())
		{
			TreeNode tn = (TreeNode) children.nextElement();
			DicomDirectoryRecord ddr = (DicomDirectoryRecord) tn;
			TreePath tp = rootPath.pathByAddingChild(tn);
			String testUID = getPatientID(ddr);
			if (testUID != null && testUID.equalsIgnoreCase(ID))
			{
				if (i == n)
					return tp;
				else
					n++;
			}
		}
		return null;
	}

	/**
	 * Walks two subtrees in step, pairing children by position and copying each old checkbox state
	 * to the new box. It takes the new subtree to have at least as many children as the old one,
	 * in the same order.
	 */
	private void updateCheckBoxState(TreePath tpN, TreePath tpO)
	{
		TreeNode nodeNew = (TreeNode) tpN.getLastPathComponent();
		TreeNode nodeOld = (TreeNode) tpO.getLastPathComponent();
		Enumeration childrenNew = nodeNew.children();
		Enumeration childrenOld = nodeOld.children();
		while (childrenOld != null && childrenOld.hasMoreElements())
		{
			TreeNode tnOld = (TreeNode) childrenOld.nextElement();
			TreePath tpOld = tpO.pathByAddingChild(tnOld);
			TreeNode tnNew = (TreeNode) childrenNew.nextElement();
			TreePath tpNew = tpN.pathByAddingChild(tnNew);
			JCheckBox chkBoxOld = (JCheckBox) m_OldChkBoxes.get(tnOld);
			JCheckBox chkBoxNew = (JCheckBox) m_ChkBoxes.get(tnNew);
			if (chkBoxOld != null && chkBoxNew != null)
				chkBoxNew.setSelected(chkBoxOld.isSelected());
			updateCheckBoxState(tpNew, tpOld);
		}
	}

	/**
	 * Returns the PatientID value, an empty string when the attribute is present without a value,
	 * and null when the record has no attributes or no PatientID.
	 */
	private String getPatientID(DicomDirectoryRecord ddr)
	{
		AttributeList al = ddr.getAttributeList();
		if (al != null && al.size() > 0)
		{
			LongStringAttribute patientID = (LongStringAttribute) al.get(TagFromName.PatientID);
			if (patientID != null)
				return patientID.getSingleStringValueOrEmptyString();
		}
		return null;
	}

	/**
	 * Row 0 is the root, so row 1 is the first patient; it is checked together with everything
	 * below it, since createChkBoxes left all boxes unchecked in single-patient mode.
	 */
	private void selectFirstPatientBox()
	{
		if (m_Tree.getRowCount() > 1)
		{
			TreePath path = m_Tree.getPathForRow(1);
			TreeNode firstNode = (TreeNode) path.getLastPathComponent();
			JCheckBox patientBox = (JCheckBox) m_ChkBoxes.get(firstNode);
			if (patientBox != null)
				patientBox.setSelected(true);
			setChildrenSelected(path, true);
		}
	}

	/**
	 * Reacts to a click on any tree checkbox. The clicked node's path is looked up from the
	 * position of the box's parent panel, which the editor shows at the clicked row. Swing has
	 * already toggled the box itself, so only its descendants are set here; then the count label
	 * and, once thumbnails are loaded, the preview list are refreshed.
	 */
	private class ChkBoxAction extends AbstractAction
	{

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			JCheckBox chkBox = (JCheckBox) ae.getSource();
			Rectangle rect = chkBox.getParent().getBounds();
			TreePath tp = m_Tree.getPathForLocation(rect.x, rect.y);
			boolean select = chkBox.isSelected();
			// If we're only allowed to select a single patient, then uncheck the other patients
			if (!m_multiplePatientsEnabled && select)
			{
				// Single-patient rule when checking: a click on a patient or anything below it
				// checks the clicked subtree, and every other patient is unchecked with all its
				// descendants. With patients P1 and P2, checking a study of P2 checks that study's
				// series and images and clears P1 completely. Unchecking follows the ordinary
				// branch below.
				Set patientNodeSet = m_PatientChkBoxes.keySet();
				for (Object o: patientNodeSet)
				{
					TreeNode searchNode = (TreeNode) o;
					TreePath patientPath = getPathForNode(searchNode);
					// If the selected node is this patient or lies below it
					if (patientPath.isDescendant(tp))
					{
						setChildrenSelected(tp, true);
					}
					else
					{
						JCheckBox patientBox = (JCheckBox) m_ChkBoxes.get(searchNode);
						patientBox.setSelected(false);
						setChildrenSelected(patientPath, false);
					}
				}
			}
			else
				setChildrenSelected(tp, select);
			m_Tree.revalidate();
			m_Tree.repaint();
			updateSelImgCount();

			// The preview list is rebuilt on clicks only once the thumbnail thread has finished.
			if (m_PrevImgsLoaded)
				updatePrevImgList();
		}
	}

	/**
	 * Rebuilds the thumbnail list from the checked leaves in tree order. A thumbnail whose image
	 * ID is 0 gets the next negative temporary ID; a UID without a thumbnail gets a No Preview
	 * placeholder, which is cached in m_PrevImgMap so later rebuilds reuse it.
	 */
	private void updatePrevImgList()
	{
		Vector<String> v = getSelImgUIDs(m_Tree.getPathForRow(0));
		ArrayList<CDecodedImage> imgs = new ArrayList<CDecodedImage>();
		for (String s : v)
		{
			CDecodedImage cdimage = m_PrevImgMap.get(s);
			if (cdimage != null)
			{
				if (cdimage.getImageID() == 0)
				{
					cdimage.getCImage().getImageInfo().setImageID(m_nPrevImgTempID--);
				}
				imgs.add(cdimage);
			}
			else
			{
				CDecodedImage cdimageTemp = createTempPreviewImage(s);
				cdimageTemp.getCImage().getImageInfo().setImageID(m_nPrevImgTempID--);
				imgs.add(cdimageTemp);
				updatePrevImgMap(s, cdimageTemp);
			}
		}
		m_ImgList.setImages(imgs, false);
		m_ImgList.repaint();
	}

  /**
   * Builds all controls once, from the constructor: the path field with its browse button, the
   * tree above the attribute browser, mode-specific options, the thumbnail list to the east and
   * the OK/Cancel row.
   */
  public void createGUI() throws DicomException
  {
    setResizable(true);

    m_ImageFiles = new HashMap<String, ImageWrapper>();

    // A hidden placeholder tree lets the panels be laid out before any DICOMDIR is loaded;
    // updateDicomDirTree replaces it.
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("Top");
    m_Tree = new JTree(root);
    m_Tree.setVisible(false);

    JPanel paddPanel = new JPanel(new BorderLayout());
    JPanel content = PanelFactory.createEmptyPanel(1);

    // Create panel containing file path and controls
    JPanel filePanel = PanelFactory.createEmptyPanel(0);

    // initialize dicomdir file text field
    if (m_ExportMode)
    {
      m_DicomDirFile = new RxTextField(30);
    }
    else
    {
      m_DicomDirFile = new RxTextField(37);
    }
    m_DicomDirFile.setEditable(false);
    m_DicomDirFile.setMaxLength(256);

    // initialize browse button
    JButton browseButton;
    if (m_ExportMode)
    {
      browseButton = new JButton(ResImg.L_SAVEAS);
    }
    else
    {
      browseButton = new JButton(ResImg.L_BROWSE);
    }
    
    // Export chooses a folder and import a file. In export the folder is remembered and, unless
    // viewer export is selected, DICOMDIR is appended as file name; with viewer export the field
    // holds the folder, matching the item listener that removes or re-adds that suffix. Import
    // remembers the chosen path. Both end in setFileAndStartLoading; cancelling the chooser
    // changes nothing.
    browseButton.addActionListener(event ->
    {
      File initialFolder = null;
      String dialogTitle = null;

      if (m_ExportMode)
      {
        dialogTitle = ResApp.T_CHOOSE_EXPORT_FOLDER;

        if ((g_LAST_EXPORT_DIR != null) && (g_LAST_EXPORT_DIR.exists()))
        {
          initialFolder = g_LAST_EXPORT_DIR;
        }
      }
      else
      {
        if ((g_LAST_IMPORT_DIR != null) && (g_LAST_IMPORT_DIR.exists()))
        {
          initialFolder = g_LAST_IMPORT_DIR;
        }
      }

      boolean bMultiSelectionEnabled = false;
      boolean bIsLoadDialog = true;
      boolean bShowImagePreview = false;
      boolean bOnlyDirectories = m_ExportMode;
      boolean bAcceptAllFileFilter = true;
      File[] files = UITools.openFileChooser(this, null, initialFolder, dialogTitle, null, bMultiSelectionEnabled, bIsLoadDialog, bShowImagePreview,
          bOnlyDirectories, bAcceptAllFileFilter);
      if (files == null)
      {
        return;
      }

      String absolutePath = files[0].getAbsolutePath();

      if (m_ExportMode)
      {
        g_LAST_EXPORT_DIR = files[0];

        // Use standard DICOMDIR filename
        if (!m_rbExportWithViewer.isSelected())
          absolutePath += File.separator + "DICOMDIR";
      }
      else
      {
        String basePath = files[0].getAbsolutePath();
        if ((basePath != null) && (basePath.length() > 0))
        {
          g_LAST_IMPORT_DIR = new File(basePath);
        }
      }

      setFileAndStartLoading(absolutePath);
    });
    filePanel.add(m_DicomDirFile);
    filePanel.add(Box.createHorizontalGlue());
    filePanel.add(browseButton);

    // Only for export
    if (m_ExportMode)
    {
      m_AddPatientBtn = new JButton(ResImg.L_ADD_PATIENT);
      // Opens the patient chooser with this dialog as its IPatientSelection listener; chosen
      // patients are appended to the export through processPatientSelection.
      m_AddPatientBtn.addActionListener(new AbstractAction()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          m_PatientDlg = new PatientSelectionDlg(DicomDirDlg.this, m_ResourceProxy, DicomDirDlg.this);

          m_PatientDlg.setSelectionMode(2);
          m_PatientDlg.setVisible(true);
        }
      });

      filePanel.add(PanelFactory.createFillerX());
      filePanel.add(m_AddPatientBtn);
    }

    content.add(filePanel);

    // Create panel containing tree and scrollbars
    m_TreeScrollPane = new JScrollPane(m_Tree);

    attributeBrowserScrollPane = new JScrollPane();
    attributeBrowserScrollPane.setPreferredSize(new Dimension(0, 58));

    JPanel treeOuterPanel = PanelFactory.createEmptyPanel(0);
    treeInnerPanel = new JPanel();

    // Divider at 425 pixels and resize weight 1.0: when the dialog grows, all extra height goes to
    // the tree rather than to the attribute browser.
    m_SplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_TreeScrollPane, attributeBrowserScrollPane);
    m_SplitPane.setDividerLocation(425);
    m_SplitPane.setResizeWeight(1.0);
    treeInnerPanel.setLayout(new BorderLayout());
    treeInnerPanel.add(m_SplitPane, BorderLayout.CENTER);

    treeOuterPanel.add(treeInnerPanel);
    content.add(treeOuterPanel);

    JPanel optionPanel = PanelFactory.createEmptyPanel(0);
    JPanel exportPanel = PanelFactory.createEmptyPanel(1);

    m_AllowDuplicates = new JCheckBox(ResImg.L_DICOMDIR_ALLOW_DUPLICATES);
    m_PromptOnExisting = new JCheckBox(ResImg.L_DICOMDIR_PROMPT_ON_EXISTING);
    m_StackSFCTImages = new JCheckBox(ResImg.L_STACK_SINGLE_FRAME_CT_IMAGES);
    m_selCountLabel = new JLabel("0");
    JLabel selCountLabelTxt = new JLabel(ResImg.L_IMGS_SELECTED);

    optionPanel.add(PanelFactory.createFillerX());

    if (m_ExportMode)
    {
      m_UseProcessedImage = new JCheckBox(ResImg.L_USE_PROC_IMG);
      // Regenerated headers are on by default, so exports go through StorageMsgOut unless the user
      // turns this off.
      m_RegenerateHeaders = new JCheckBox(ResImg.L_REGENERATE_DICOM_HEADERS, true);
      m_SaveAnnotations = new JCheckBox(ResImg.L_SAVE_ANNOTATIONS);
      m_AnonymizeFile = new JCheckBox(ResImg.L_ANONYMIZE_DICOM_FILE);

      // Turning header regeneration off while the processed-image option is off clears and
      // disables anonymizing, processed image and annotations, which only the regenerated-header
      // path of saveDicomImage applies to the image file; turning it back on enables them again.
      m_RegenerateHeaders.addActionListener(new AbstractAction()
      {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent ae)
        {
          if ((ae != null) && (ae.getSource() instanceof JCheckBox))
          {
            JCheckBox cb = (JCheckBox) ae.getSource();
            if (!cb.isSelected() && !m_UseProcessedImage.isSelected())
            {
              m_AnonymizeFile.setSelected(false);
              m_AnonymizeFile.setEnabled(false);

              m_UseProcessedImage.setSelected(false);
              m_UseProcessedImage.setEnabled(false);

              m_SaveAnnotations.setSelected(false);
              m_SaveAnnotations.setEnabled(false);
            }
            else
            {
              m_AnonymizeFile.setEnabled(true);
              m_UseProcessedImage.setEnabled(true);
              m_SaveAnnotations.setEnabled(true);
            }
          }
        }
      });

      optionPanel.add(m_UseProcessedImage);
      optionPanel.add(m_SaveAnnotations);
      exportPanel.add(m_RegenerateHeaders);
      exportPanel.add(m_AnonymizeFile);

      m_rbExportWithViewer = new JRadioButton(ResImg.L_EXPORT_VIEWER);
      m_rbExportWithViewerToISO = new JRadioButton(ResImg.L_EXPORT_DICOMDIR_AND_VIEWER);
      m_rbBurnWithViewer = new JRadioButton(ResImg.L_BURN_VIEWER);

      ButtonGroup viewerExportButtons = new ButtonGroup();
      viewerExportButtons.add(m_rbExportWithViewer);
      viewerExportButtons.add(m_rbExportWithViewerToISO);
      viewerExportButtons.add(m_rbBurnWithViewer);

      // Makes the three mutually exclusive viewer options deselectable: clicking the button that
      // is already selected clears the group, which a ButtonGroup alone never allows. Click ISO
      // and it is remembered; click ISO again and the group is cleared and the launcher, language
      // and platform controls are disabled; click Burn and Burn is remembered and they are
      // enabled.
      ActionListener deselectActionListener = new ActionListener()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          final JRadioButton source = (JRadioButton) e.getSource();
          final boolean bSelected = source.isSelected();

          final boolean bDeselectAll = (bSelected && (m_rbSelectedExportButton != null)
              && (e.getSource() == m_rbSelectedExportButton));

          // activate/deactivate option for skipping the viewer launcher only when one of the 3 main buttons gets selected
          if (bDeselectAll)
          {
            viewerExportButtons.clearSelection();
            m_rbSelectedExportButton = null;
          }
          else
          {
            m_rbSelectedExportButton = source;
          }

          m_CbSkipViewerLauncher.setEnabled(!bDeselectAll);
          m_CBLanguage.setEnabled(!bDeselectAll);
          m_CBPlatform.setEnabled(!bDeselectAll);
        }
      };
      // Keeps dependent controls in step with each option. Selecting viewer export strips the
      // trailing separator and DICOMDIR from the path, so it names the folder; deselecting it,
      // including through clearSelection, appends them again. The ISO option enables its browse
      // button and the burn option its speed box.
      ItemListener exportItemListener = new ItemListener()
      {
        @Override
        public void itemStateChanged(final ItemEvent e)
        {
          final JRadioButton source = (JRadioButton) e.getSource();
          final boolean bSelected = source.isSelected();

          if (source == m_rbExportWithViewer)
          {
            if (bSelected)
            {
              if (m_DicomDirFile.getText().endsWith(FileTools.getFileSeparator() + "DICOMDIR")) //$NON-NLS-1$
              {
                int dicomdirIndex = m_DicomDirFile.getText().lastIndexOf(FileTools.getFileSeparator() + "DICOMDIR"); //$NON-NLS-1$
                m_DicomDirFile.setText(m_DicomDirFile.getText().substring(0, dicomdirIndex));
              }
            }
            else
            {
              m_DicomDirFile.setText(m_DicomDirFile.getText() + FileTools.getFileSeparator() + "DICOMDIR");
            }
          }
          else if (source == m_rbExportWithViewerToISO)
          {
            m_ISOBrowseButton.setEnabled(bSelected);
          }
          else if (source == m_rbBurnWithViewer)
          {
            m_CBBurningSpeed.setEnabled(bSelected);
          }
        }
      };
      m_rbExportWithViewer.addActionListener(deselectActionListener);
      m_rbExportWithViewerToISO.addActionListener(deselectActionListener);
      m_rbBurnWithViewer.addActionListener(deselectActionListener);

      m_rbExportWithViewer.addItemListener(exportItemListener);
      m_rbExportWithViewerToISO.addItemListener(exportItemListener);
      m_rbBurnWithViewer.addItemListener(exportItemListener);

      m_ISOImageFileTF = new RxTextField(22);
      m_ISOImageFileTF.setEditable(false);
      m_ISOImageFileTF.setMaxLength(256);

      m_ISOBrowseButton = new JButton(ResImg.L_BROWSE);
      m_ISOBrowseButton.setEnabled(false);
      // Opens a save-style chooser for the ISO image; a cancelled or empty choice leaves the field
      // unchanged.
      m_ISOBrowseButton.addActionListener(event ->
      {
        boolean multiSelectionEnabled = false;
        boolean isLoadDialog = false;
        boolean showImagePreview = false;
        boolean onlyDirectories = false;
        boolean acceptAllFileFilter = true;
        File[] files = UITools.openFileChooser(m_OptionDlg, null, null, null, null, multiSelectionEnabled, isLoadDialog, showImagePreview, onlyDirectories, acceptAllFileFilter);
        if ((files == null) || (files.length == 0))
        {
          return;
        }

        String isoFilename = files[0].getAbsoluteFile().getPath();

        m_ISOImageFileTF.setText(isoFilename);
      });
      JPanel isoImageTxtPanel = PanelFactory.createEmptyPanel(0);
      isoImageTxtPanel.add(javax.swing.Box.createRigidArea(new Dimension(21, 1)));
      isoImageTxtPanel.add(new JLabel(ResBase.L_FILENAME + ":")); //$NON-NLS-1$
      isoImageTxtPanel.add(PanelFactory.createFillerX());
      isoImageTxtPanel.add(m_ISOImageFileTF);
      isoImageTxtPanel.add(PanelFactory.createFillerX());
      isoImageTxtPanel.add(PanelFactory.createFillerX());
      isoImageTxtPanel.add(m_ISOBrowseButton);

      m_CbSkipViewerLauncher = new JCheckBox(ResImg.L_EXP_SKIPLAUNCHER);
      m_CbSkipViewerLauncher.setEnabled(false);

      JPanel platformPanel = PanelFactory.createEmptyPanel(0);
      platformPanel.add(new JLabel(ResResource.L_PLATFORM));
      platformPanel.add(PanelFactory.createFillerX());
      m_CBPlatform = new ExportGUIComponentFactory.PlatformComboBox();
      m_CBPlatform.setPlatform(m_CachedPlatformSelection);
      platformPanel.add(m_CBPlatform.getComponent());
      m_CBPlatform.setEnabled(false);

      JPanel languagePanel = PanelFactory.createEmptyPanel(0);
      languagePanel.add(new JLabel(ResImg.L_EXP_VIEWERLANGUAGE));
      platformPanel.add(PanelFactory.createFillerX());
      m_CBLanguage = new ExportGUIComponentFactory.LanguageComboBox();
      m_CBLanguage.setEnabled(false);

      // The cached language wins only if the combo box accepts it; otherwise the application's
      // language is used.
      if ((m_CachedLanguageAbbreviation == null) || (!m_CBLanguage.setLanguage(m_CachedLanguageAbbreviation)))
      {
        m_CBLanguage.setLanguage(RxRes.getLanguage());
      }
      languagePanel.add(m_CBLanguage.getComponent());

      JPanel viewerOptionsPanel = PanelFactory.createEmptyPanel(1);

      viewerOptionsPanel.add(m_rbExportWithViewer);
      viewerOptionsPanel.add(m_rbExportWithViewerToISO);
      viewerOptionsPanel.add(isoImageTxtPanel);
      viewerOptionsPanel.add(m_rbBurnWithViewer);

      JPanel burnSpeedPanel = PanelFactory.createEmptyPanel(0);
      burnSpeedPanel.add(PanelFactory.createFillerX(20));
      m_CBBurningSpeed = new ExportGUIComponentFactory.BurningSpeedComboBox();
      // The initial burn speed comes from the local setting that exportDicomDir writes back after
      // a burn with a different speed, with -1 passed as default.
      m_CBBurningSpeed.setSelectedBurnSpeed(CLocalSettings.getIntVal(1300, -1));
      m_CBBurningSpeed.setEnabled(m_rbBurnWithViewer.isSelected());
      burnSpeedPanel.add(m_CBBurningSpeed.getComponent());

      viewerOptionsPanel.add(burnSpeedPanel);

      viewerOptionsPanel.add(new JSeparator());
      viewerOptionsPanel.add(m_CbSkipViewerLauncher);
      viewerOptionsPanel.add(platformPanel);
      viewerOptionsPanel.add(languagePanel);
      viewerOptionsPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_EXP_VIEWEROPTIONS));

      exportPanel.add(viewerOptionsPanel);

      // Without a burner the ISO and burn options and their controls are hidden and unselected,
      // leaving only the plain viewer export.
      if (!RxBurner.isBurnerAvailable())
      {
        m_rbExportWithViewerToISO.setSelected(false);
        m_rbExportWithViewerToISO.setVisible(false);

        isoImageTxtPanel.setVisible(false);

        m_rbBurnWithViewer.setSelected(false);
        m_rbBurnWithViewer.setVisible(false);
        m_CBBurningSpeed.setVisible(false);
      }

      // The export options live in a separate dialog opened by the button below; their controls
      // remain fields of this class, so saveDicomImage and exportDicomDir read them directly.
      m_OptionDlg = new DicomDirExportOptionDlg(this, ResImg.L_ADDITIONAL_OPTIONS, exportPanel);

      JButton advancedOptionsBtn = new JButton(ResImg.L_ADDITIONAL_OPTIONS);
      advancedOptionsBtn.addActionListener(new AbstractAction()
      {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent ae)
        {
          m_OptionDlg.setVisible(true);
        }
      });

      optionPanel.add(Box.createHorizontalBox());
      optionPanel.add(advancedOptionsBtn);

    }
    else
    {
      // In import mode the duplicates box is always shown; prompting and stacking are shown,
      // preselected, only when patients are imported, and otherwise stay unselected.
      optionPanel.add(m_AllowDuplicates);
      if (m_ImportPatients)
      {
        // Set selected allways
        m_PromptOnExisting.setSelected(true);
        optionPanel.add(m_PromptOnExisting);
        // Set selected allways
        m_StackSFCTImages.setSelected(true);
        optionPanel.add(m_StackSFCTImages);
      }
    }
    optionPanel.add(Box.createHorizontalGlue());
    optionPanel.add(m_selCountLabel);
    optionPanel.add(PanelFactory.createFillerX());
    optionPanel.add(selCountLabelTxt);
    optionPanel.add(PanelFactory.createFillerX());

    content.setPreferredSize(new Dimension(500, 600));
    content.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
    paddPanel.add(content, BorderLayout.CENTER);

    m_ImgList.setCellSize(150, 150);
    JScrollPane imgScrollPane = new JScrollPane(m_ImgList);
    imgScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
    imgScrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
    imgScrollPane.setMaximumSize(new Dimension(9999, 9999));
    imgScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    imgScrollPane.getVerticalScrollBar().setBlockIncrement(100);
    imgScrollPane.getVerticalScrollBar().setUnitIncrement(20);
    imgScrollPane.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    paddPanel.add(imgScrollPane, BorderLayout.EAST);

    paddPanel.add(optionPanel, BorderLayout.SOUTH);
    add(paddPanel);
    paddPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

    addOkCancelPanel();
    if (m_ExportMode)
    {
      m_ButtonOK.setText(ResImg.L_EXPORT);
    }
    else
    {
      m_ButtonOK.setText(ResImg.L_IMPORT);
    }

    m_ButtonOK.addActionListener(new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        onButtonOkPress();
      }
    });

    m_ButtonCancel.addActionListener(new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        onButtonCancelPress();
      }
    });

    pack();

    setLocationRelativeTo(getOwner());
  }


	/** Holds the SeriesInstanceUID and SOPInstanceUID of an image.*/
	private class UIDWrapper
	{
		/** SeriesInstanceUID storage field.*/
		public String m_SeriesInstanceUID = null;
		/** SOPInstanceUID storage field.*/
		public String m_SOPInstanceUID = null;
	}

	/** Stores an imported image together with its patient and the file from which it was imported.*/
	private class CDImageWrapper
	{
		/** CDecodedImage instance*/
		private CDecodedImage m_CDecodedImage = null;
		/** CPatient instance*/

		private CPatient m_CPatient = null;
		/** The filename of the image*/
		private String m_Filename = null;

		/** Standard Constructor.*/
		public CDImageWrapper(CDecodedImage cdimage, CPatient cpatient, String filename)
		{
			m_CDecodedImage = cdimage;
			m_CPatient = cpatient;
			m_Filename = filename;
		}

		/** Returns m_CDecodedImage.
		 * @return m_CDecodedImage*/
		public CDecodedImage getCDecodedImage()
		{ return m_CDecodedImage; }

		/** Returns the patient of the given m_CDecodedImage.
		 * @return m_CPatient
		 */
		public CPatient getCPatient()
		{ return m_CPatient; }

		/** Returns the filename of the given image
		 * @return m_Filename
		 */
		public String getFilename()
		{ return m_Filename; }

		/** Cleans up all used internal references.*/
		public void cleanUp()
		{ m_CDecodedImage = null; m_CPatient = null; m_Filename = null; }

	}

	/** Handles the OK-button-press route.*/
	public void onButtonOkPress()
	{

		// Runs the import, or validates and starts the export. Export needs a target path unless
		// burning or ISO export is chosen, asks before overwriting, needs an ISO name for ISO
		// export and ensures it ends in .iso, and needs at least one checked image; any failed
		// check returns with the dialog still open.
		RxLogWriter.LOG.debug("DiComDirDlg::onButtonOkPress() >");


		// Set before any check, so the thumbnail thread stops reading files on the first press
		// even if validation then keeps the dialog open.
		m_OKButtonPressed = true;

		m_ContainsSF_CT = false;

		m_finished = false;

		m_SF_CTs_Done = false;

		if(m_IncludedPatients != null)
			m_IncludedPatients.clear();

		if(m_ExcludedPatients != null)
			m_ExcludedPatients.clear();

		TreePath rootPath;

		if (m_ExportMode == false)
			importDicomFiles();

		else
		{
			//check whether the Filename-Textbox was filled properly
			boolean checkFileName = !(m_rbBurnWithViewer.isSelected() || m_rbExportWithViewerToISO.isSelected());
			// checkFileName is false for burning and ISO export, which build their files in a
			// temporary folder; ISO export checks its own file name instead.
			boolean checkISOFileName = m_rbExportWithViewerToISO.isSelected();
			String filename;

			//file-text field was filled.
			if(checkFileName)
			{
				filename = m_DicomDirFile.getText();

				if (filename.length() == 0)
				{
					JOptionPane.showMessageDialog(this, ResImg.T_SPECIFY_FILENAME, ResImg.L_EXPORT_DICOMDIR, JOptionPane.INFORMATION_MESSAGE);
					return;
				}

				//if file exists, should we re-write it?
				else if (getFileExists(m_rbExportWithViewer.isSelected() ? filename + FileTools.getFileSeparator() + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER : filename))
				{					
					// With viewer export the field names a folder, so the overwrite question is
					// asked when the image folder inside it already exists.
					if (JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE, ResImg.L_EXPORT_DICOMDIR, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
						return;//File exists, so don't overwrite.					
				}
			}

			//iso-file textfield was filled 
			if(checkISOFileName)
			{
				filename = m_ISOImageFileTF.getText();

				if (filename.length() == 0)
				{
					JOptionPane.showMessageDialog(this, ResImg.T_SPECIFY_ISO_IMAGE_FILENAME, ResImg.L_EXPORT_DICOMDIR, JOptionPane.INFORMATION_MESSAGE);
					return;
				}

				//if file exists, should we re-write it?
				else if (getFileExists(filename))
				{					
					if (JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE, ResImg.L_EXPORT_DICOMDIR, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
						return;//File exists, so don't overwrite.					
				}

				// The test ignores case and surrounding blanks: case.ISO stays as typed, while
				// case becomes case.iso and the field shows the new name.
				String suffix = ".iso";
				//append .iso-suffix, if necessary
				if(!filename.toLowerCase().trim().endsWith(suffix))
				{
					filename += suffix;
					m_ISOImageFileTF.setText(filename);
				}

			}

			//are studies selected?
			rootPath = m_Tree.getPathForRow(0);
			if (getSelImgCount(rootPath) == 0)
			{
				JOptionPane.showMessageDialog(this, ResImg.T_SELECT_AT_LEAST_ONE, ResImg.L_EXPORT_DICOMDIR, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			exportDicomDir();
		}

		// Reached after importDicomFiles returns or the export thread has started; every failed
		// export check returned earlier.
		m_lastOpenedFileName = m_DicomDirFile.getText();

		RxLogWriter.LOG.debug("DiComDirDlg::onButtonOkPress() <");
	}

	/** Handler-method, finishing the cancel-button-action (cleaning up and disposing the dialog).*/
	private void onButtonCancelPress()
	{
		cleanUp();
		dispose();
	}

	/** Cleans up references.*/
	private void cleanUp()
	{

		// Empties the preview and study collections and the patient lists in place; any exception
		// is only logged.
		RxLogWriter.LOG.debug("------------------------------- DicomDirDlg - cleanUp()  ---------------------");

		try
		{
			if (m_PrevImgMap != null)
				m_PrevImgMap.clear();

			RxLogWriter.LOG.debug("DicomDirDlg: cleanUp():  m_ImgList.size() removeAll()");

			m_ImgList.removeAll();
			m_PrevImgs.clear();
			m_ImportedImages.clear();

			// cleanup studies HashMap
			for (Iterator itr = m_Studies.keySet().iterator(); itr.hasNext();)
			{

				String key = (String) itr.next();

				HashMap<String, Vector<StudyImage>> map = m_Studies.get(key);

				for (Iterator secondItr = map.keySet().iterator(); secondItr.hasNext();)
				{
					String keyVect = (String) secondItr.next();
					Vector<StudyImage> vect = map.get(keyVect);
					vect.clear();
					// Removing through the iterators empties both map levels while walking them
					// without a ConcurrentModificationException.
					secondItr.remove();
				}

				map.clear();
				itr.remove();
			}

			m_Studies.clear();
			m_StudyIDs.clear();

			m_PrevImgMap.clear();

			m_IncludedPatients.clear();
			m_ExcludedPatients.clear();

		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("DicomDirDlg: cleanUp(): ", e);
			RxLogWriter.LOG.catching(e);
		}
	}

	/** Given a filename, check if the file exists.
	 * @param filename Filename of the file to be checked.
	 * @return <code>true</code>, if it exists, false otherwise.*/
	private boolean getFileExists(String filename)
	{
		File f = new File(filename);
		return f.exists();
	}

	/** Updates the Label showing the number of selected images.*/
	private void updateSelImgCount()
	{
		// Called during construction before a tree exists, hence the guard.
		if (m_Tree == null)
			return;

		TreePath rootPath = m_Tree.getPathForRow(0);
		int nCount = getSelImgCount(rootPath);
		m_selCountLabel.setText(String.valueOf(nCount));
	}

	/** Returns the number of selected images.
	 * @param path Treepath to count the images from on.
	 * @return the number of selected images.*/
	private synchronized int getSelImgCount(TreePath path)
	{
		// Counts checked leaves strictly below path by recursion. A series with three images of
		// which two are checked gives 2; a checked series with no images adds nothing. Every node
		// below path must have a checkbox.
		int nCount = 0;
		TreeNode node = (TreeNode) path.getLastPathComponent();
		Enumeration children = node.children();
		while (children != null && children.hasMoreElements())
		{
			TreeNode tn = (TreeNode) children.nextElement();
			TreePath tp = path.pathByAddingChild(tn);
			JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(tn);
			if (chkBox.isSelected() && tn.isLeaf())
				nCount++;
			nCount += getSelImgCount(tp);
		}
		return nCount;
	}

	/** Gets the UIDs of all selected images.
	 * @param path TreePath to get the UIDs from.
	 * @return List of UIDs of all checked images.*/
	@SuppressWarnings("unchecked")
	private synchronized Vector<String> getSelImgUIDs(TreePath path)
	{
		// Collects the SOP instance UIDs of checked leaves below path in depth-first tree order;
		// leaves without that UID are skipped, and a UID appearing twice is listed twice.
		Vector<String> v = new Vector<String>();
		String uid;
		TreeNode node = (TreeNode) path.getLastPathComponent();
		Enumeration children = node.children();
		while (children != null && children.hasMoreElements())
		{
			TreeNode tn = (TreeNode) children.nextElement();
			TreePath tp = path.pathByAddingChild(tn);
			JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(tn);
			if (chkBox != null && chkBox.isSelected() && tn.isLeaf())
			{
				uid = getImageInstanceUID((DicomDirectoryRecord) tn);
				if (uid != null)
					v.add(getImageInstanceUID((DicomDirectoryRecord) tn));
			}
			v.addAll(getSelImgUIDs(tp));
		}
		return v;
	}

	/** Returns the referenced SOP instance UID of the given Record.
	 * @param ddr The DirectoryRecord to check for.
	 * @return The referenced SOP instance UID, or null if the record has no attributes or no such UID.*/
	private String getImageInstanceUID(DicomDirectoryRecord ddr)
	{
		// Reads ReferencedSOPInstanceUIDInFile, the UID that links a tree leaf to its thumbnail
		// and to an image clicked in the preview list.
		AttributeList al = ddr.getAttributeList();
		if (al != null && al.size() > 0)
		{
			UniqueIdentifierAttribute aSOPInstanceUID = (UniqueIdentifierAttribute) al.get(TagFromName.ReferencedSOPInstanceUIDInFile);
			if (aSOPInstanceUID != null)
				return aSOPInstanceUID.getSingleStringValueOrEmptyString();
		}
		return null;
	}

	/** Recurses through every Childrenss CheckBox.
	 * Just checks and unchecks all CheckBoxes.
	 * @param path TreePath to check the children's states.
	 * @param bSelected Boolean for the test: should the checkbox be set to selected or not.*/
	private void setChildrenSelected(TreePath path, boolean bSelected)
	{
		// Sets every checkbox strictly below path; the box at path itself is left to the caller,
		// and in ChkBoxAction Swing has already toggled it.
		TreeNode node = (TreeNode) path.getLastPathComponent();
		Enumeration children = node.children();
		while (children != null && children.hasMoreElements())
		{
			TreeNode tn = (TreeNode) children.nextElement();
			TreePath tp = path.pathByAddingChild(tn);
			JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(tn);
			chkBox.setSelected(bSelected);
			setChildrenSelected(tp, bSelected);
		}
	}

	/** Goes through the tree recursively and imports those images selected, in a background thread.*/
	@SuppressWarnings("rawtypes")
	protected void importDicomFiles()
	{
		// default: no errors.
		m_Duplicates = 0;
		// Validates the selection on the event thread, then imports on a background thread that
		// posts its follow-up work back in order: buttons disabled, import run, then updateGUI,
		// which hands stored images to the image loader, reports duplicates and errors and closes
		// the dialog when anything was imported, then buttons enabled again. With nothing checked
		// a message is shown and m_finished is set without starting a thread.
		m_Error = null;

		m_ImportedImages.clear();

		TreePath rootPath = m_Tree.getPathForRow(0);

		if (getSelImgCount(rootPath) == 0)
		{
			JOptionPane.showMessageDialog(this, ResImg.T_SELECT_AT_LEAST_ONE, getTitle(), JOptionPane.ERROR_MESSAGE);
			m_finished = true;
			return;
		}

		//disable OK- and Cancel-buttons
		final Runnable disableButtons = new Runnable()
		{
			public void run()
			{ if (m_ButtonOK != null) m_ButtonOK.setEnabled(false); if (m_ButtonCancel != null) m_ButtonCancel.setEnabled(false); }
		};
		final Runnable enableButtons = new Runnable()
		{
			public void run()
			{ if (m_ButtonOK != null) m_ButtonOK.setEnabled(true); if (m_ButtonCancel != null) m_ButtonCancel.setEnabled(true); }
		};


		//updateGUI-Runnable
		final Runnable updateGUI = new Runnable()
		{
			public void run()
			{
				if (m_ImgLoader != null && m_ImportedImages != null)
				{
					// A copy is iterated, so adding to the loader walks a list that no longer
					// changes.
					Vector<CDecodedImage> importedImages = new Vector<CDecodedImage>(m_ImportedImages);

					for (CDecodedImage cdimage : importedImages)
						m_ImgLoader.addImage(cdimage);

					if (importedImages.size() > 0)
					{
						m_ImgLoader.sortData();
						boolean flushOldImageList = false;
						m_ImgOverviewListener.refreshImageList(flushOldImageList);

					}
				}

				if (m_AllowDuplicates.isSelected() == false && m_Duplicates > 0)
					JOptionPane.showMessageDialog(DicomDirDlg.this, String.valueOf(m_Duplicates) + " " + ResImg.T_DICOMDIR_DUPLICATES, getTitle(), JOptionPane.INFORMATION_MESSAGE);

				if (m_Error != null)
					JOptionPane.showMessageDialog(DicomDirDlg.this, m_Error, getTitle(), JOptionPane.ERROR_MESSAGE);

				// m_FilesWritten now holds the count returned by importSelectedImages; with zero
				// imports the dialog stays open so the user can change the selection.
				if (m_FilesWritten > 0)
				{
					if (!m_IsInViewerMode && m_Error == null)
						JOptionPane.showMessageDialog(DicomDirDlg.this, ResImg.T_DICOMDIR_IMPORT_SUCCESS, getTitle(), JOptionPane.INFORMATION_MESSAGE);
					cleanUp();
					dispose();
				}

				if (m_ProgressMonitor != null)
					m_ProgressMonitor.close();

			}
		};

		createProgressMonitor(ResImg.T_IMPORT_IMAGES);

		//hashtable storing the 3d images absolute file paths
		m_Imported3DFilePaths = new Hashtable<Integer, String>();

		m_PM_Runnable = createProgressMonitorRunnable(100);


		Thread progressthread = new Thread("ImportDicomDirThread " + RxTimeTools.getDateTimeString())
		{

			@Override
			public void run()
			{

				//disable buttons
				SwingUtilities.invokeLater(disableButtons);

				// The return value replaces the per-file counter that importSelectedImages
				// advanced for the progress display.
				m_FilesWritten = importSelectedImages(m_Tree.getPathForRow(0));

				//refresh list
				SwingUtilities.invokeLater(updateGUI);

				//enable buttons
				SwingUtilities.invokeLater(enableButtons);
			}

		};
		progressthread.start();
	}

	/** Creates a Progress Monitor which shows the current exporting/writing process.
	 * @param text Text to place in the ProgressMonitor.*/
	protected void createProgressMonitor(String text)
	{
		// Range 0 to 100 with zero delays, so the monitor pops up at once; setting progress to 1
		// triggers that first display.
		m_ProgressMonitor = new ProgressMonitor(this, text, ResImg.L_PLEASE_WAIT, 0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
	}

	/** Recurses through all nodes below the given path and collects the referenced filenames of the selected leaves.
	 * @param path TreePath to check the filenames on
	 * @param filenames Filenames List to add to; a new list is created if null
	 * @return LinkedList with all selected Filenames.*/
	@SuppressWarnings("unchecked")
	private LinkedList<String> recurseSelectedFilenames(TreePath path, LinkedList<String> filenames)
	{
		// Collects the resolved file paths of the checked leaves below path in tree order; a leaf
		// whose ReferencedFileID is absent or not a plain relative path contributes null.
		if (filenames == null)
			filenames = new LinkedList<String>();
		TreeNode node = (TreeNode) path.getLastPathComponent();
		Enumeration children = node.children();
		String filename;
		while (children != null && children.hasMoreElements())
		{
			TreeNode tn = (TreeNode) children.nextElement();
			TreePath tp = path.pathByAddingChild(tn);
			JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(tn);
			if (chkBox.isSelected() && tn.isLeaf())
			{
				filename = getReferencedFileName((DicomDirectoryRecord) tn, parentFilePath);
				filenames.add(filename);
			}
			recurseSelectedFilenames(tp, filenames);
		}
		return filenames;
	}


    /**
     * Imports all selected images in tree
	 * @param path Selected path in the tree
	 * @return Int The number of images imported
	 */
	private int importSelectedImages(TreePath path)
	{
        // Imports every checked file in two passes and returns the number of images stored. The
        // first pass imports ordinary files at once but only collects single-frame CT/MR files,
        // grouped by series UID without repeated SOP instance UIDs. The second pass handles each
        // series: one file is imported alone; several become one stacked multi-frame image when
        // stacking is on, otherwise each file is imported separately.
        int nCount = 0;

        UIDWrapper uidWrapper = new UIDWrapper();

        /** Keys: seriesInstanceUID */
        HashMap<String, LinkedList<CDImageWrapper>> ctimages = new HashMap<String, LinkedList<CDImageWrapper>>();
        LinkedList<String> excludedCTImages = new LinkedList<String>();

        LinkedList<String> filenames = recurseSelectedFilenames(path, null);
        boolean stackSingleFrames = m_StackSFCTImages.isSelected();

        if(filenames != null && !filenames.isEmpty())
        {
            for(String filename : filenames)
            {
                // The wrapper is reused for every file, so its UIDs are cleared to keep values
                // from the previous file out.
                uidWrapper.m_SeriesInstanceUID = null;
                uidWrapper.m_SOPInstanceUID = null;

                // Header-only image that isSingleFrameCTImages fills and importImagePerFileDicom
                // reuses, so an ordinary file's header is not read twice.
                DcmImage loaded = new DcmImage(true);

                /*
                Determine if this is a single-frame CT image with its UIDs present
                 */
                if(isSingleFrameCTImages(filename, uidWrapper, loaded)
                        && (uidWrapper.m_SeriesInstanceUID != null) && (uidWrapper.m_SOPInstanceUID != null)) {

                    // Seriesinstanceuid is present, so we can add this to the hashmap
                    if (excludedCTImages.contains(uidWrapper.m_SeriesInstanceUID)) {
                        // yes, we should skip
                        continue;
                    }
                    File file = new File(filename);
                    // A full load, since the pixel data is needed later to build the stacked
                    // image.
                    DcmImage dcmImage = new DcmImage();
                    DcmImage.setProgressMonitor(null);
                    try {
                        dcmImage.loadFile(file);
                    } catch (Exception e) {
                        RxLogWriter.LOG.info("DicomDirDlg:importSelectedImages() - problem loading DcmImage for file " + filename, true);
                        RxLogWriter.LOG.catching(e);
                    }
                    CDecodedImage cdimage = dcmImage.getCDImage();

                    CPatient cpatient = dcmImage.getPatient();
                    // Once setDICOMPatient refuses the patient of a series, that series UID is
                    // listed as excluded, and the series' remaining files are skipped without
                    // loading or asking again.
                    if (!setDICOMPatient(cpatient)) {
                        // we should skip this whole series
                        excludedCTImages.add(uidWrapper.m_SeriesInstanceUID);
                        // next image, pls.
                        continue;
                    } else {
                        if (cdimage != null) {
                            m_ContainsSF_CT = true;

                            // Single frame
                            LinkedList<CDImageWrapper> wimages = null;

                            CDImageWrapper wimage = new CDImageWrapper(cdimage, dcmImage.getPatient(), filename);

                            if (!ctimages.containsKey(uidWrapper.m_SeriesInstanceUID)) {
                                // Seriesinstanceuid is not yet stored in the CT hashmap, so create new list
                                wimages = new LinkedList<CDImageWrapper>();
                                wimages.add(wimage);

                                ctimages.put(uidWrapper.m_SeriesInstanceUID, wimages);
                            } else {
                                // Seriesinstanceuid already present, so add cdimage to existing list
                                wimages = ctimages.get(uidWrapper.m_SeriesInstanceUID);
                                if (wimages != null) {
                                    // A SOP instance UID already in the series list is not added
                                    // again, so a file selected twice counts once.
                                    boolean imageAdded = false;
                                    for (CDImageWrapper wimg : wimages) {
                                        CDecodedImage cdi = wimg.getCDecodedImage();

                                        ImageAttrib aSOPInstanceUID = cdi.getCImage().getAttrib(CImage.AT_IMAGE_INSTANCE_UID);
                                        if (aSOPInstanceUID != null) {
                                            if (aSOPInstanceUID.getStringValue() != null &&
                                                    aSOPInstanceUID.getStringValue().equalsIgnoreCase(uidWrapper.m_SOPInstanceUID)) {
                                                imageAdded = true;
                                            }
                                        }
                                    }
                                    if (!imageAdded) {
                                        wimages.add(wimage);
                                    }
                                }
                            }
                        } else {
                            RxLogWriter.LOG.info("DicomDirDlg:importSelectedImages() - Couldn't get CDecodedImage from DcmImage object", true);
                        }
                    }

                } else if(importImagePerFileDicom(filename, loaded)) {
                    ++nCount;
                }

                ++m_FilesWritten;
                SwingUtilities.invokeLater(m_PM_Runnable);
            }
        }

        /*
        Process list of single-frame CT images.
        If there is only one, we don't combine that.
        However if there are > 1 images and stacking is selected, we put them into one multi-frame image.
         */
        Set<String> ctSeriesUIDs = ctimages.keySet();
        Iterator it = ctSeriesUIDs.iterator();
        String seriesUID;
        while(it.hasNext()) {

            seriesUID = (String)it.next();

            if (seriesUID != null) {

                LinkedList<CDImageWrapper> singleFrameImage = ctimages.get(seriesUID);

                if (singleFrameImage != null) {

                    if (singleFrameImage.size() == 1) {
                        // Only one filename in the list, so just save the dicom image with per-file dicom function
                        String filename = singleFrameImage.getFirst().getFilename();
                        // A series with a single file is imported like any other file, reading it
                        // again from disk.
                        if (filename != null) {
                            if (importImagePerFileDicom(filename, null)) {
                                ++nCount;
                            }
                        }
                    } else {
                        // More than one, so stack the images and store the result to database

                        LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();

                        // Pick out just the decoded images from CDImageWrapper so we can create multi-frame image
                        for (CDImageWrapper wimage : singleFrameImage) {
                            cdimages.add(wimage.getCDecodedImage());
                        }

                        if (stackSingleFrames) {

                            RxLogWriter.LOG.debug("Creating a multiframe CT image");

                            CPatient cpatient = singleFrameImage.getFirst().getCPatient();

                            CImage cimage = null;
                            try
                            {

                                cimage = ImageTools.createMFCImageFromSingleFrames(cdimages, cpatient);

                                if (m_IsInViewerMode) {
                                    ImageAttrib stackedInViewerAttrib = new ImageAttrib();
                                    stackedInViewerAttrib.setAttribType(500);
                                    stackedInViewerAttrib.setIntValue(1);

                                    cimage.replaceAttribute(stackedInViewerAttrib);
                                }

                            } catch (Throwable e) {
                                // On failure the message goes to m_Error for the end-of-import
                                // dialog, cimage stays null, and nothing is stored for this
                                // series.
                                m_Error = e.getMessage();
                                RxLogWriter.LOG.info("DicomDirDlg:importSelectedImages() - MultiFrame DICOM creation failed - " + e.getMessage(), true);
                            }

                            if (cimage != null) {
                                CDecodedImage cdimage = new CDecodedImage(cimage);
                                RawImage rawImage = cdimage.getCImage().getRawImage();
                                if (rawImage != null) {

                                    // The middle frame becomes the displayed image: (frames + 1) /
                                    // 2 in integer arithmetic gives 4 for 7 or 8 frames and 1 for
                                    // a single frame.
                                    int nFrame = (rawImage.getNumFrames() + 1) / 2;
                                    BufferedImage bimage = rawImage.getFrameAsBufferedImage(nFrame, 16);
                                    cdimage.setImage(bimage);

                                }
                                if (this.storeCDImageToDB(cdimage)) {
                                    // A stored stack counts as many imports as it has source
                                    // files, so 40 slices add 40.
                                    nCount += singleFrameImage.size();
                                }

                            }

                        } else {

                            // We're saving all the single-frame CT images as separate items.
                            for (CDImageWrapper wimage : singleFrameImage) {
                                if (importImagePerFileDicom(wimage.getFilename(), null)) {
                                    ++nCount;
                                }
                            }

                        }

                        // Decoded pixel buffers of the source slices are dropped once the series
                        // is handled, stacked or not.
                        for (CDecodedImage cdimage : cdimages) {
                            cdimage.setImage(null);
                        }
                        cdimages.clear();

                    }

                    for (CDImageWrapper wimage : singleFrameImage) {
                        wimage.cleanUp();
                    }

                    singleFrameImage.clear();

                }
            }

        }

        // Marks the grouping step finished for the progress task and the import finished for
        // isLoadFinished.
        m_SF_CTs_Done = true;

        m_finished = true;

        excludedCTImages.clear();
        ctimages.clear();

        filenames.clear();

		return nCount;
	}

	/**
     * Checks if file is a singleframe CT or MR DICOM file
     * @param filename - Path to the file in filesystem
     * @param imageUIDs - Empty wrapper to store SeriesInstanceUID and SOPInstanceUID from the dicom file,
     *                    can be null.
     * @param dcmImage - The file is loaded into this, so that it can later be reused if needed.
     * @return True or false, depending if it is a single frame CT image
     */
    private boolean isSingleFrameCTImages(String filename, UIDWrapper imageUIDs, DcmImage dcmImage)
	{
        // Loads filename into dcmImage and reports whether it has SliceThickness and the CT or MR
        // image SOP class; a missing file, a load failure, no SliceThickness or no SOP class gives
        // false. When imageUIDs is given, its series and SOP instance UIDs are filled from the
        // file and stay null where the file has none.
        DcmImage.m_ProgressMonitor = null;

        File file = new File(filename);

        if (!file.exists())
        {
            return false;
        }

        try
        {
            dcmImage.loadFile(file);
        }
        catch(Exception ex)
        {
            return false;
        }

        AttributeList al = dcmImage.getAttributeList();

        String slt = Attribute.getSingleStringValueOrNull(al, TagFromName.SliceThickness);
        if ( slt == null ) {
            return false;
        }

        UniqueIdentifierAttribute aSOPClassUID = (UniqueIdentifierAttribute) al.get( TagFromName.SOPClassUID );

        if ( aSOPClassUID != null )
        {
            String sopClassUID = aSOPClassUID.getSingleStringValueOrNull();
            if ( ( sopClassUID != null ) && (
                    (sopClassUID.equalsIgnoreCase( "1.2.840.10008.5.1.4.1.1.2" )) || // ct image
                            (sopClassUID.equalsIgnoreCase( "1.2.840.10008.5.1.4.1.1.4" )) // mr image
            ) ) {
                // Image matches CT image or MR image sop class uid

                if (imageUIDs != null) {

                    UniqueIdentifierAttribute aSeriesInstanceUID = (UniqueIdentifierAttribute) al.get( TagFromName.SeriesInstanceUID );
                    if ( aSeriesInstanceUID != null ) {
                        String seriesInstanceUID = aSeriesInstanceUID.getSingleStringValueOrNull();
                        imageUIDs.m_SeriesInstanceUID = seriesInstanceUID;
                    }

                    UniqueIdentifierAttribute aSOPInstanceUID = (UniqueIdentifierAttribute) al.get( TagFromName.SOPInstanceUID );
                    if ( aSOPInstanceUID != null ) {
                        String sopInstanceUID = aSOPInstanceUID.getSingleStringValueOrNull();
                        imageUIDs.m_SOPInstanceUID = sopInstanceUID;
                    }
                }

                return true;
            }
        }

        return false;
	}

	/**
     * Builds a file path from an optional parent path and path components
     * @param parent Parent path, can be null
     * @param components Path components appended in order
     * @return The resulting path
     */
	private static String buildPathFromParentAndStringArray(String parent, String[] components)
	{
		// Joins components onto parent with File, one level each. With / as separator, parent
		// /media/cd and components IMAGES, PX0 give /media/cd/IMAGES/PX0; a null parent gives
		// IMAGES/PX0. The caller passes at least one component.
		File path = parent == null ? null : new File(parent);
		for(int i = 0; i < components.length; i++)
		{
			path = path == null ? new File(components[i]) : new File(path, components[i]);
		}
		return path.getPath();
	}

	/**
     * Gets the path of the file referenced by a directory record
     * @param record DICOM directory record
     * @param parentFilePath Path of the directory holding the referenced files
     * @return Path of the referenced file, or null if there is none
     */
	private static String getReferencedFileName(DicomDirectoryRecord record, String parentFilePath)
	{
		// Resolves a record's ReferencedFileID, whose values are path components, against
		// parentFilePath. Returns null when the record has no attributes or no such attribute,
		// when getStringValues throws, or when areRelativeComponents rejects the components.
		String name = null;
		AttributeList list = record.getAttributeList();
		if(list != null)
		{
			try
			{
				Attribute a = list.get(TagFromName.ReferencedFileID);
				if(a != null)
				{
					String[] filePath = a.getStringValues();
					if(areRelativeComponents(filePath))
					{
						name = buildPathFromParentAndStringArray(parentFilePath, filePath);
					}
				}
			}
			catch(DicomException e)
			{
				// name stays null
			}
		}
		return name;
	}

	/**
     * Checks that the path components stay below the folder they are appended to
     * @param components Path components
     * @return True if no component is absolute or refers to a parent folder
     */
	private static boolean areRelativeComponents(String[] components)
	{
		// Accepts a non-empty array only if every component is a relative path with no root and no
		// .. segment. IMAGES, IM1 passes; IMAGES, .., x fails, as do /etc and a single component
		// a/../b, because each part of a component is checked. A null component or one Paths.get
		// cannot parse also fails.
		if(components == null || components.length == 0)
		{
			return false;
		}
		for(String component : components)
		{
			if(component == null)
			{
				return false;
			}
			try
			{
				Path p = Paths.get(component);
				if(p.isAbsolute() || p.getRoot() != null)
				{
					return false;
				}
				for(Path part : p)
				{
					if("..".equals(part.toString()))
					{
						return false;
					}
				}
			}
			catch(InvalidPathException e)
			{
				return false;
			}
		}
		return true;
	}

	/**
     * Helper function for adding the tree selection listener
     * @param attributeBrowserScrollPane - Pane where the attributes of the selected record are displayed
     * @return Returns the tree selection listener
	 */
	protected TreeSelectionListener buildTreeSelectionListenerToDisplayAttributesOfSelectedRecord(JScrollPane attributeBrowserScrollPane)
	{
		// Returns the listener that fills the attribute browser with the selected record's
		// attributes, less the tags listed for its record type, and that marks an image leaf's
		// thumbnail in the preview list when one is cached.
		return new TreeSelectionListener()
		{
			@Override
            public void valueChanged(TreeSelectionEvent tse)
	    	{
                TreePath tp = tse.getNewLeadSelectionPath();

                if(tp != null)
				{
                    // Highlight the selected image in the preview window
					Object lastPathComponent = tp.getLastPathComponent();
                    if (lastPathComponent instanceof DicomDirectoryRecord)
					{
                        DicomDirectoryRecord dirRecord = (DicomDirectoryRecord) lastPathComponent;

						HashSet includeList = null;
                        HashSet excludeList = chooseExcludeList(dirRecord);

						AttributeListTableBrowser table = new AttributeListTableBrowser(new PMAttributeListTableModel(dirRecord.getAttributeList(),includeList,excludeList));
						DataTipManager.get().register(table);
						attributeBrowserScrollPane.setViewportView(table);

						if(dirRecord.isLeaf())
						{
							String sopInstance = getImageInstanceUID(dirRecord);

							if(sopInstance != null)
							{
								CDecodedImage cdimage = m_PrevImgMap.get(sopInstance);

								if(cdimage != null)
								{
                                    // Clear the selection, then set the image as selected to highlight it
									m_ImgList.clearSelection();
									// The list selection was cleared first, so this thumbnail is
									// the only one marked.
									cdimage.setSelected(true);
									m_ImgList.repaint();
								}
							}
						}

					}
				}
            }
        };
    }

	/**
     * Choose a list of attribute tags to exclude from the list of attributes, when displaying
     * the attribute values
     * @param dirRecord DICOM directory record from selected item in images tree
     * @return List of excluded attributes
     */
	protected HashSet chooseExcludeList(DicomDirectoryRecord dirRecord)
    {
    	// Chooses by exact, case-sensitive DirectoryRecordType: no type gives the default list,
    	// PATIENT, STUDY, SERIES, IMAGE and SR DOCUMENT get their own lists, and any other type
    	// gives null.
    	HashSet excludeList = null;
		AttributeList list = dirRecord.getAttributeList();
		String directoryRecordType = Attribute.getSingleStringValueOrNull(list,TagFromName.DirectoryRecordType);
		
		if(directoryRecordType == null)
			excludeList = defaultExcludeList;
		else if(directoryRecordType.equals("PATIENT"))
			excludeList = patientExcludeList;
		else if(directoryRecordType.equals("STUDY"))
			excludeList = studyExcludeList;
		else if(directoryRecordType.equals("SERIES"))
			excludeList = seriesExcludeList;
		else if(directoryRecordType.equals("IMAGE"))
			excludeList = imageExcludeList;
		else if(directoryRecordType.equals("SR DOCUMENT"))
			excludeList = srExcludeList;
		
		return excludeList;
	}
	
	/**
     * Creates lists of attribute tags to be excluded from the attribute list display
     * Exclude the following attributes from every directory record (including Patient,
     * Study and Series)
     */
    protected void createExcludeLists()
    {

		// Every list starts as a copy of the four default bookkeeping tags: the two offsets, the
		// in-use flag and the record type. The per-type sets are separate objects, so changing one
		// leaves the others as they are.
		defaultExcludeList = new HashSet();
		defaultExcludeList.add(TagFromName.OffsetOfTheNextDirectoryRecord);
		defaultExcludeList.add(TagFromName.RecordInUseFlag);
		defaultExcludeList.add(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
		defaultExcludeList.add(TagFromName.DirectoryRecordType);

        // Each record level starts from a copy of the default list
		patientExcludeList = new HashSet(defaultExcludeList);

		studyExcludeList = new HashSet(defaultExcludeList);

		seriesExcludeList = new HashSet(defaultExcludeList);

		imageExcludeList = new HashSet(defaultExcludeList);

		srExcludeList = new HashSet(defaultExcludeList);
    }

	/**
     * Imports an image file from disk and stores it to the database
     * @param filename Path to the dicom image file on the HDD
     * @param dicomImage Optional param, if this has already been created elsewhere
     * @return True or false, depending if the import was successful or not
     */
    private boolean importImagePerFileDicom(String filename, DcmImage dicomImage)
	{
		// Imports one file as a separate image and returns true unless an exception occurs;
		// exceptions set m_Error and give false. When the patient is accepted, the file is loaded
		// fully except for CBCT in the viewer, its display or transfer data is prepared, and it is
		// stored unless it has image type 8. 3D images, type 5 subtype 1, also get their file path
		// recorded under their image ID.
		try
		{
			File file = new File(filename);

            if (dicomImage == null) {
                boolean readOnlyHeader = true;
                dicomImage = new DcmImage(readOnlyHeader);
                DcmImage.setProgressMonitor(null);

                dicomImage.loadFile(file);
            }

            boolean patientOK = setDICOMPatient(dicomImage.getPatient());
			if(patientOK)
			{
                // The viewer flag comes from the application properties, not from
                // m_IsInViewerMode.
                Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

                // In the viewer a CBCT file keeps the header-only load and skips the pixel
                // preparation below.
                boolean skip = false;
                // Skip in viewer if the image is CBCT
                boolean isCBCT = false;
                if (dicomImage.getCDImage() != null) {
                    isCBCT = dicomImage.getCDImage().getImageType() == 5 &&
                            dicomImage.getCDImage().getImageInfo().getImageSubType() == 1;
                }

                if (isViewer && isCBCT) {

                    skip = true;

                } else {

                    // In every other case the header-only load is replaced by a full one.
                    dicomImage = new DcmImage();
                    DcmImage.setProgressMonitor(null);
                    dicomImage.loadFile(file);

                }

                CDecodedImage cdimage = dicomImage.getCDImage();

                if (!skip) {

                    // Exactly one branch prepares the data: a raw image gets its middle frame as
                    // display image; else in the viewer the decoded picture becomes the transfer
                    // image; else, with no image array held and a type other than 8, the whole
                    // file is read as that array; else type 8 goes through
                    // ImportTools.import3dModel for m_CPatient and its result is merged in.
                    RawImage rawImage = cdimage.getCImage().getRawImage();
                    if (rawImage != null) {
                        int nFrame = (rawImage.getNumFrames() + 1) / 2;
                        BufferedImage bimage = rawImage.getFrameAsBufferedImage( nFrame, 16);
                        cdimage.setImage(bimage);
                    }  else if (isViewer) {
                        // In viewer, set the original buffered image as the transfer image
                        BufferedImage bimage = dicomImage.getImage();
                        TransferImage transferImage = new TransferImage(bimage);
                        cdimage.getCImage().setTransferImage(transferImage);
                    } else if (cdimage.getCImage().getArrImage() == null && cdimage.getCImage().getImageType() != 8) {
                        byte[] arrImage = FileTools.readAsBytes(file);
                        cdimage.getCImage().setImageArr(arrImage);
                    } else if (cdimage.getCImage().getImageType() == 8) {

                        CImage imported = ImportTools.import3dModel(m_App, m_CPatient,
                                cdimage.getCImage(), 4, null, null);
                        cdimage.getCImage().updateContents(imported);

                    }
                }

                // Type 8 images are not passed to storeCDImageToDB; they were handled by
                // import3dModel above.
                if (cdimage.getCImage().getImageType() != 8) {
                    storeCDImageToDB(cdimage);
                }

                // We store file paths of imported 3D images to the Hashtable.
                ImageInfo imageInfo = cdimage.getImageInfo();
                if (imageInfo.getImageType() == 5 && imageInfo.getImageSubType() == 1) {
                    int imageID = imageInfo.getImageID();
                    m_Imported3DFilePaths.put(imageID, filename);
                }
            }
	    	return(true);
		}
        catch(FileNotFoundException fnfe) {
            RxLogWriter.LOG.info("DicomDirDlg:importImagePerFileDicom: File Not Found: " + filename + " - " + fnfe.getMessage(), true);
            m_Error = ResImg.E_DICOMDIR_FILE_NOT_FOUND + " " + filename;

            return false;
        }
        catch(Exception e)
		{
            RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.info("DicomDirDlg:importImagePerFileDicom - Tried to save file: " + filename + " - " + e.getMessage(), true);

            m_Error = ResImg.E_IMPORT_DICOMDIR;
			return false;
		}
	}
	/**
	 * When patients are imported, matches the patient found in a DICOM file to the patient
	 * database and leaves m_CPatient as the patient images are saved for. An unknown person is
	 * inserted; a known one is looked up by external and other ID, then by name and birth date,
	 * and the first hit is used. A deleted patient is undeleted without asking, an inactivated one
	 * reactivated after an optional question, an active one optionally confirmed. Without patient
	 * import it does nothing and returns true.
	 */
	private boolean setDICOMPatient(CPatient cpatient) {
		boolean patient_refresh = false;
		try {
			if (m_ImportPatients) {
				CPatient patient = cpatient;
				Person person = patient.getPerson();
				if (ResTools.personExists(this,m_ResourceProxy, person, false)==false) {
					try {
						// A person without a language gets the environment language setting, with
						// an empty string as fallback.
						if (person.getLanguageID() == null) {
							person.setLanguageID(RxSettings.getGS(RxSettings.KEY_GS_ENV_LANGUAGE, ""));
						}
						m_CPatient = m_ResourceProxy.insertCPatient(patient);
						patient_refresh = true;
						m_IncludedPatients.add(String.valueOf(m_CPatient.getPersonID()));
					} catch (Throwable ex) {
						String strCaption;
						// The caption says insert when no patient has been set yet and update
						// otherwise; the user sees it with the exception text, and the file is
						// refused.
						if (m_CPatient == null) {
							strCaption = ResResource.E_INSERT_PATIENT;
						} else {
							strCaption = ResResource.E_UPDATE_PATIENT;
						}
						RxLogWriter.LOG.error(strCaption, ex);
						String strMsg = strCaption + "\n" + ex.getMessage();
						RxLogWriter.LOG.error(ex);
						JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
						return false;
					}
				} else {
					//select matching persons from resource service db
					LinkedList<Person> persons = null;
					persons = ResTools.findPersonByExtID(m_ResourceProxy,person.getExternalID(), person.getOtherID());
					if (persons == null)
					{
						persons = ResTools.findPersonByNameAndBirthDate(m_ResourceProxy, person);
					}
					// When neither search finds anyone, m_CPatient keeps its previous value and
					// the call still returns true.
					if (persons != null) {
						patient.setPerson(persons.getFirst());
						String personID = String.valueOf(patient.getPersonID());
						// A patient the user already declined during this import is refused at
						// once, without another question.
						if (m_ExcludedPatients.indexOf(personID) >= 0) {
							return false;
						}
						if (ResTools.isPatientDeleted(m_ResourceProxy,patient.getPersonID())) {
							if (m_IncludedPatients.contains(personID) == false) {
								m_IncludedPatients.add(personID);
							}
							ResTools.undeletePatient(m_ResourceProxy,patient.getPersonID(), m_CUser.getPersonID());
							patient_refresh = true;
						}
						else if (ResTools.isPatientInactivated(m_ResourceProxy,patient.getPersonID())) {
							// The question is asked only for a patient not yet accepted in this
							// import and only with prompting on: the first image of person 17
							// asks, a yes adds 17 to the included list, and later images of 17
							// pass silently.
							if (m_IncludedPatients.contains(personID) == false && m_PromptOnExisting.isSelected()) {
								if (JOptionPane.showConfirmDialog(this,
										ResResource.L_PATIENT + " " +
												patient.getLastName() + ", " + patient.getFirstName() + 
												" (" + String.valueOf(patient.getExternalID()) + ") "
												+ ResImg.T_DICOMDIR_CONFIRM_IMPORT,
												ResImg.L_EXPORT_DICOMDIR,
												JOptionPane.YES_NO_OPTION,
												JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION) {
									m_ExcludedPatients.add(personID);
									return false;
								}
							}
							if (m_IncludedPatients.contains(personID) == false) {
								m_IncludedPatients.add(personID);
							}
							ResTools.reactivatePatient(m_ResourceProxy,patient.getPersonID(), m_CUser.getPersonID());
							patient_refresh = true;
						}
						else {
							if (m_IncludedPatients.contains(personID) == false && m_PromptOnExisting.isSelected()) {
								if (JOptionPane.showConfirmDialog(this,
										ResResource.L_PATIENT + " " +
												patient.getLastName() + ", " + patient.getFirstName() + 
												" (" + String.valueOf(patient.getExternalID()) + ") "
												+ ResImg.T_DICOMDIR_CONFIRM_IMPORT,
												ResImg.L_EXPORT_DICOMDIR,
												JOptionPane.YES_NO_OPTION,
												JOptionPane.QUESTION_MESSAGE)
												== JOptionPane.NO_OPTION) {
									m_ExcludedPatients.add(personID);
									return false;
								}
								m_IncludedPatients.add(personID);
							}
						}
						m_CPatient = patient;
					}
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("DicomDirDlg:storeCDImageToDB - Tried to setup patient for DICOMDIR - "+e.getMessage(), true);
			m_Error = ResImg.E_IMPORT_DICOMDIR;
			return false;
		}
		// After a change the patient list is refreshed on the event thread, except in viewer mode.
		if (patient_refresh && !m_IsInViewerMode) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					IPatientModule pats = m_App.getServiceProvider(IPatientModule.class);
					if (pats != null) {
						pats.refreshPatientList();
					}
				}
			});
		}
		return true;
	}
	
	/**
	 * Stores one image unless checkUID rejects it, then adds it to m_ImportedImages, which the
	 * end-of-import handler passes to the image loader. Returns false only when checkUID rejects
	 * the image.
	 */
	private boolean storeCDImageToDB(CDecodedImage cdimage) {
		CDecodedImage cdImage = cdimage;
		if (checkUID(cdImage) == false) {
			return false;
		}
		saveImageToDB(cdImage);
		m_ImportedImages.add(cdImage);
		return true;
	}
	/**
	 * With duplicates allowed, or when the image has no SOP instance UID, the image passes.
	 * Otherwise the database is asked for attribute rows of type 3, the SOP instance UID
	 * attribute, with the same value; any row means a duplicate, counted in m_Duplicates. A
	 * failing query shows a message and rejects the image.
	 */
	private boolean checkUID(CDecodedImage cdImage) {
		if (m_AllowDuplicates.isSelected()) {
			return true;
		}
		try {
			String uid = cdImage.getCImage().getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);			
			if (uid == null || uid.length()<=0) {
				return true;
			} else {
				ImageAttrib attrib = new ImageAttrib();
				attrib.setAttribType(3);
				attrib.setStringValue(uid);
				LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(attrib);
				if (attribs == null || attribs.size()<=0) {
					return true;
				} else {
					m_Duplicates++;
					return false;
				}
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(this, 
					ResImg.E_DICOM_CHECK + "\n" + e.getMessage(), 
					this.getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	/**
	 * Completes the image's metadata and inserts it for m_CPatient; without a patient nothing is
	 * saved. Missing patient ID, date, time and source get defaults, the user is recorded as
	 * updater and, when unset, as operator, and a negative image type aborts. Only images with ID
	 * 0 are inserted; the saved values are merged back, and any XML content data is applied in a
	 * second update and dropped. Database errors are shown to the user.
	 */
	private boolean saveImageToDB(CDecodedImage cdImage) {
		CImage cimage;
		if (m_CPatient != null) {
			setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
			cimage = cdImage.getCImage();
			cimage.resetShapes();
			ImageInfo imageInfo = cimage.getImageInfo();
			if (m_CPatient != null) {
				if (imageInfo.getPatientID()==0) {
					imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
				}
			}
			if (m_CUser != null) {
				imageInfo.setUpdatedBy(m_CUser.getPersonID());
				cimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
				if (imageInfo.getOperatorID() <1) {
					imageInfo.setOperatorID(m_CUser.getPersonID());
				}				
			}
			int nType = cdImage.getImageType();
			if (nType < 0) {
				setCursor(Cursor.getDefaultCursor());	// cancel import if image type is unknown
				return false;
			}
			imageInfo.setImageType(nType);
			if (imageInfo.getImageDate()==0) {
				imageInfo.setImageDate(RxTimeTools.getDateInt());
			}
			if (imageInfo.getImageTime()==0) {
				imageInfo.setImageTime(RxTimeTools.getTimeInt());
			}
			imageInfo.setBitDepth(ImageTools.getBitDepth(cdImage.getOrigImage()));
			if (imageInfo.getImageSource()==0) {
				imageInfo.setImageSource(3);
			}

			try {
				if (cdImage.getImageID()==0) {
					boolean returnData = false;
					imageInfo.setUpdatedBy(m_CUser.getPersonID());
					cdImage.getCImage().getRawImage();
					if (nType != 5) {
						cdImage.getCImage().setRawImage(null);	// keep raw data only for image type 5
					}
					CStudy cstudy = null;
					CImage savedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, cstudy, cimage, cimage.getArrImage(),m_ClientWsID,returnData);
					cimage = cdImage.getCImage();
					cimage.updateContents(savedImage);						
					if (cimage.getContentData()!=null && cimage.getContentData().length > 0) {
						DicomAttributeConstructUtil.updateImageFromXMLData(
								m_ImagingProxy,
								cimage.getContentData(), 
								cimage,
								m_CPatient);
						cimage = m_ImagingProxy.updateImage(cimage);
						cimage.setContentData(null);
					}
					cimage.resetImageArr();
				}
			} catch (Throwable ex) {
				setCursor(Cursor.getDefaultCursor());
				RxLogWriter.LOG.error(ex);
				JOptionPane.showMessageDialog(this, ResImg.E_DATABASE +" "+ex.getMessage(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}
		setCursor(Cursor.getDefaultCursor());
		return true;
	}
	
	/**
	 * Left empty and final, so the base dialog's own OK handling does nothing; the OK button's
	 * listener added in createGUI starts the real work through onButtonOkPress.
	 */
	@Override
	public final void onOK() {
	}
	/**
	 * Enables or disables every button inside c, descending into nested containers; Class.forName
	 * with isInstance performs the same test as instanceof. A failure is logged and leaves the
	 * remaining components untouched.
	 */
	private void setContainerEnabledMode(Container c, boolean bEnabled) {
		Component[] comps = c.getComponents();
		try {
			for (int i=0; i<comps.length; i++) {
				if (Class.forName("javax.swing.AbstractButton").isInstance(comps[i])) {
					comps[i].setEnabled(bEnabled);
				}
				if (Class.forName("java.awt.Container").isInstance(comps[i]))
						setContainerEnabledMode((Container)comps[i],bEnabled);
			}
		} catch (Exception e) { 
			RxLogWriter.LOG.error("DicomDirDlg: setContainerEnabledMode: ", e);
			RxLogWriter.LOG.catching(e);
		}
	}
	/**
	 * Starts the export. Option states are copied into final locals on the event thread before the
	 * worker starts. Burning needs an available burner and saves a changed burn speed to the local
	 * settings. The worker writes images and DICOMDIR, runs the chosen viewer step, posts disposal
	 * of the dialog with a success or error message, and then removes the temporary folder used
	 * for burning or ISO export.
	 */
	private void exportDicomDir() {
		final Runnable disposeExportDlg = new Runnable() {
			public void run() {
				if (m_ProgressMonitor != null){
					m_ProgressMonitor.close();
				}
				dispose();
				if (m_Error!=null) {
					JOptionPane.showMessageDialog(DicomDirDlg.this, m_Error,
							ResImg.E_EXPORT_DICOMDIR,
							JOptionPane.ERROR_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(DicomDirDlg.this, 
							ResImg.T_DICOMDIR_EXPORT_SUCCESS, 
							getTitle(), 
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		};
		final boolean exportWithViewerToISO = m_rbExportWithViewerToISO.isSelected();
		final boolean burnWithViewer = m_rbBurnWithViewer.isSelected();
		final int burningSpeed = m_CBBurningSpeed.getSelectedBurnSpeed();
		final boolean exportViewer = m_rbExportWithViewer.isSelected();
		final boolean skipViewerLauncher = m_CbSkipViewerLauncher.isSelected();
		final String viewerLanguage = m_CBLanguage.getLanguageAbbreviation();
		final int viewerPlatform = m_CBPlatform.getPlatform();
		// Any viewer option makes saveDicomImage write a text info file beside each image.
		final boolean writeInfoFile = exportViewer || burnWithViewer || exportWithViewerToISO;
		
		if (burnWithViewer) {
			if (RxBurner.isBurnerAvailable()) {
				// store the burning speed to local settings if it has changed:
				final int currentValue = CLocalSettings.getIntVal(1300);
				final int currentSelection = m_CBBurningSpeed.getSelectedBurnSpeed();
				
				// The setting is written only when the chosen speed differs from the stored one; a
				// failed write is logged and the burn still goes ahead.
				if (currentValue != currentSelection) {
					// update to local settings
					LocalSetting localSetting = new LocalSetting();
					localSetting.setSKey(1300);
					localSetting.setIntValue(currentSelection);
					try {
						DbTools.updateSetting(m_BaseProxy, 1300, m_ClientWsID, localSetting);
					} catch (final Exception e) {
						RxLogWriter.LOG.info(this.getClass().getSimpleName() + "::exportDicomDir: Exception when updating local setting");
						RxLogWriter.LOG.catching(e);
					}
				}
					
			} else {
				JOptionPane.showMessageDialog(this, ResImg.MSG_BURN_NOT_SUPPORTED, this.getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		// With a viewer step, the file-writing progress fills only the lower half, leaving the
		// rest to ExportTools, which is given its own range.
		if (burnWithViewer || exportWithViewerToISO || exportViewer) {
			m_PM_Runnable = createProgressMonitorRunnable(50);
		} else {
			m_PM_Runnable = createProgressMonitorRunnable(100);
		}
		createProgressMonitor(ResImg.T_EXPORT_IMAGES);
		
		Thread progressthread = new Thread("ExportDicomDirThread "+RxTimeTools.getDateTimeString()) {
			public void run() {
				String TEMP_DIR = FileTools.getTempDir()+"viewer/";

				try {
					String basePath;
					String dicomFileName;

					if (burnWithViewer || exportWithViewerToISO) {
						final File tempDir = new File(TEMP_DIR);
						// The temporary folder is emptied first, so files from an earlier run do
						// not end up in the ISO image or on the disc.
						tryDeleteTempFolder(TEMP_DIR);
						if (!tempDir.exists()) {
							tempDir.mkdirs();
						}
						basePath = TEMP_DIR;
						// Viewer layouts put the DICOMDIR file in a DICOMDIR folder inside the
						// viewer image folder: base, then ExportTools.VIEWER_EXPORT_IMAGE_FOLDER,
						// then DICOMDIR twice.
						dicomFileName = basePath + FileTools.getFileSeparator() + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER +  FileTools.getFileSeparator() + "DICOMDIR" + FileTools.getFileSeparator() + "DICOMDIR";
					} else {
						if (exportViewer) {
							basePath =  m_DicomDirFile.getText();
							dicomFileName = basePath + FileTools.getFileSeparator() + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER +  FileTools.getFileSeparator() + "DICOMDIR" + FileTools.getFileSeparator() + "DICOMDIR";
						} else {
							// A plain export has the DICOMDIR file path in the field, and images
							// go into its folder.
							dicomFileName = m_DicomDirFile.getText();
							basePath = new File(dicomFileName).getParent();
						}
					}
					RxLogWriter.LOG.debug("Exporting dicomdir to: " + basePath + " with dicomname: " + dicomFileName);
					// Anonymizing runs on the list that processPatientSelection built, before
					// createExportableAttributeList replaces m_List; it sets each image's
					// anonymizing index from the position of its patient.
					if (m_AnonymizeFile!=null && m_AnonymizeFile.isSelected()) {
						anonymizeDirectoryFile(m_List);
					}
					
					final String attributePath;
					
					// Image files are written relative to the folder holding the DICOMDIR file,
					// which for a plain export is basePath itself.
					if (burnWithViewer || exportViewer || exportWithViewerToISO) {
						File dicomDir = new File(dicomFileName);
						attributePath = dicomDir.getParent();
					} else {
						attributePath = basePath;
					}
					createExportableAttributeList(attributePath, writeInfoFile);
					// Explicit VR Little Endian transfer syntax
					m_List.write(dicomFileName, "1.2.840.10008.1.2.1", true, true);
					boolean success = true;
					
					if (exportViewer) {
						ExportTools.exportWithViewer(DicomDirDlg.this, basePath, m_App, m_ProgressMonitor, 75, 100, viewerPlatform, skipViewerLauncher, viewerLanguage);
					} else if (exportWithViewerToISO) {
						String isoFileName = m_ISOImageFileTF.getText().trim();
						
						ExportTools.exportWithViewerToISO(DicomDirDlg.this, isoFileName, basePath, m_App, m_ProgressMonitor, 50, 100, true, viewerPlatform, skipViewerLauncher, viewerLanguage);
					} else if (burnWithViewer ) {
						success = ExportTools.exportWithViewerAndBurn(DicomDirDlg.this, basePath, m_App, m_ProgressMonitor, 50, 100, true, viewerPlatform, skipViewerLauncher, viewerLanguage, burningSpeed);
					}
					
					// Only the burn step reports success; a failure there without a more specific
					// error becomes the generic export failure message.
					if (!success && m_Error == null) {
						m_Error = ResImg.MSG_EXPORT_FAILED;
					}
					
					// The dialog is disposed on the event thread in both the success and the
					// exception case.
					SwingUtilities.invokeLater(disposeExportDlg);
				} catch (Exception e) {
					m_Error = e.getMessage();
					RxLogWriter.LOG.catching(e);
					SwingUtilities.invokeLater(disposeExportDlg);
				}
				// The temporary folder is removed after the dispose task has been posted, whatever
				// the outcome.
				if (burnWithViewer || exportWithViewerToISO) {
					tryDeleteTempFolder(TEMP_DIR);
				}
			}
		};
		progressthread.start();
	}
	
	private void anonymizeDirectoryFile(AttributeList list)
	{
		// Rewrites PatientName and PatientID in every directory record with an anonymous prefix
		// and the 1-based number of the current PATIENT record, and gives each IMAGE record's
		// wrapper that number as anonymizing index. New values can be shorter or longer than the
		// old ones, so stored byte offsets are corrected: offsetSubtraction totals the size change
		// so far, lastRecordOffset the change since the latest PATIENT record. Errors go to
		// m_Error.
		if(list != null)
		{
			int offsetSubtraction = 0;
			int lastRecordOffset =0;
			int index = 0;
			Collection values = list.values();
			Iterator iterator = values.iterator();
			try 
			{
				if(iterator != null)
				{
					while(iterator.hasNext())
					{
						Attribute attribute = (Attribute)iterator.next();
						if(attribute != null && attribute.getTag().equals(TagFromName.DirectoryRecordSequence))
						{
							SequenceAttribute sequence = (SequenceAttribute)attribute;
							if(sequence != null)
							{
								Iterator items = sequence.iterator();
								while(items.hasNext())
								{
									SequenceItem item = (SequenceItem)items.next();
									if(item != null)
									{
										AttributeList sqalist = item.getAttributeList();
										
										Attribute aRecordType = sqalist.get(TagFromName.DirectoryRecordType);
										if(aRecordType != null)
										{
											String type = aRecordType.getSingleStringValueOrEmptyString();
											// A PATIENT record starts the next anonymizing number
											// and resets the per-patient size change; an IMAGE
											// record only passes the current number to its
											// wrapper.
											if(type.trim().equalsIgnoreCase("PATIENT"))
											{
												lastRecordOffset = 0;
												index++;
											}
											else if(type.trim().equalsIgnoreCase("IMAGE"))
											{
												Attribute aFileName = sqalist.get(TagFromName.ReferencedFileID);
												if(aFileName != null)
												{
													String filename = aFileName.getSingleStringValueOrNull();
													if(filename != null)
													{
														ImageWrapper imgWrapper = m_ImageFiles.get(filename);
														if(imgWrapper != null)
															imgWrapper.setAnonymizingIndex(index);
													}
												}												
											}
										}
										
										// Track how much the record shrinks or grows when the value is replaced
										Attribute aPatientName = sqalist.get(TagFromName.PatientName);
										if(aPatientName != null)
										{
											// A name of padded length 20 replaced by one of 12
											// adds 8 to both totals; a longer new value subtracts
											// from them instead.
											long offset = aPatientName.getPaddedVL();
											offsetSubtraction += offset;
											lastRecordOffset += offset;
											
											aPatientName.removeValues();
											aPatientName.addValue(DcmConstants.DCM_ANONYMOUS_PATIENT_NAME_PREFIX + String.valueOf(index) + "^^^^");
											offset = aPatientName.getPaddedVL();
											offsetSubtraction -= offset;
											lastRecordOffset -= offset;
										}
										
										Attribute aPatientID = sqalist.get(TagFromName.PatientID);
										if(aPatientID != null)
										{
											long offset = aPatientID.getPaddedVL();
											offsetSubtraction += offset;
											lastRecordOffset += offset;
											
											aPatientID.removeValues();
											aPatientID.addValue(DcmConstants.DCM_ANONYMOUS_PATIENT_ID_PREFIX + String.valueOf(index));
											offset = aPatientID.getPaddedVL();
											offsetSubtraction -= offset;
											lastRecordOffset -= offset;
										}
										
										// Shift the stored record offsets by the accumulated size change
										Attribute aNextOffset = sqalist.get(TagFromName.OffsetOfTheNextDirectoryRecord);
										if(aNextOffset != null)
										{
											// Zero, meaning no next record, is left alone; any
											// other value shrinks by the whole change so far,
											// including this record's own, since its target lies
											// after this record: 1200 with 16 bytes removed
											// becomes 1184.
											long offset = aNextOffset.getSingleLongValueOrDefault(0);
											if(offset > 0)
											{
												offset -= offsetSubtraction;
												sqalist.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
												aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
												aNextOffset.addValue(offset);
												sqalist.put(aNextOffset);	
											}											
										}		
										
										// The lower-level offset follows the same rule, because
										// its target also lies after this record.
										Attribute aLowerOffset = sqalist.get(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
										if(aLowerOffset != null)
										{
											long offset = aLowerOffset.getSingleLongValueOrDefault(0);
											if(offset > 0)
											{
												offset -= offsetSubtraction;
												sqalist.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
												aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
												aLowerOffset.addValue(offset);
												sqalist.put(aLowerOffset);
											}
										}		
									}
								}
							}
						}	
					}
				}
				
				// The root's last-record offset points at the start of the last PATIENT record, so
				// only the change made before that record counts: with 16 bytes removed in total,
				// 8 of them in the last patient's own record, the offset drops by 8.
				Attribute aLastRecord = list.get(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
				if(aLastRecord != null)
				{
					long offset = aLastRecord.getSingleLongValueOrDefault(0);
					if(offset > 0)
					{
						offset -= (offsetSubtraction - lastRecordOffset);
						list.remove(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
						aLastRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
						aLastRecord.addValue(offset);
						list.put(aLastRecord);
					}
				}

			} 
			catch (Exception e) 
			{
				m_Error = e.getMessage();
				RxLogWriter.LOG.error("DicomDirDlg: anonymizeDirectoryFile: Clearing person information failed", e);
			}
		}
	}
	
	private void tryDeleteTempFolder(String folderName)
	{
		// Deletes the folder's contents through FileTools when it exists; any error is only
		// logged.
		try
		{
			File fFolder = new File(folderName);
			if (fFolder.exists())
				FileTools.deleteAllFiles(fFolder);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("DicomDirDlg: Export: tryDeleteTempFolder: " + "foldername: " + folderName, e);
		}		
	}
	
	private void createExportableAttributeList(String folderToSave, boolean writeInfoFile)
	{
		// Rebuilds m_List for writing: a fresh header, a fresh empty record sequence, and records
		// for the checked nodes added by addDicomDirItem while image files are written under
		// folderToSave. The first record starts at the header's serialized length with meta
		// information less 8, so 400 bytes give 392. Putting the new sequence replaces the empty
		// one from the header, since an AttributeList holds one attribute per tag.
		m_List = createDicomDirHeader();
		m_SequenceAt = new SequenceAttribute(TagFromName.DirectoryRecordSequence);		
		m_Offset = getAttributeListLength(m_List, true) - 8;	
		
		try
		{		
			Attribute aFirstRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
			aFirstRecord.addValue(m_Offset);
			m_List.remove(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);			
			m_List.put(aFirstRecord);
			
			addDicomDirItem(m_Tree.getPathForRow(0), folderToSave, writeInfoFile);

			m_List.put(m_SequenceAt);			
		}
		catch (Exception e) 
		{
			RxLogWriter.LOG.error("DicomDirDlg: createExportableAttributeList", e);
			RxLogWriter.LOG.catching(e);
		}		
	}
	
	private void addDicomDirItem(TreePath path, String saveRootPath, boolean writeInfoFile)
	{
		// Depth-first walk that appends each included record below path to the sequence in file
		// order and fills its offsets. Path length tells the level: 2 patient, 3 study, 4 series,
		// 5 image. Levels above image without checked images are skipped, as are unchecked images;
		// each checked image's file is written by saveDicomImage. Rewriting an offset after a
		// record's length was measured moves nothing, because each offset is a 4-byte unsigned
		// long.
		TreeNode tn = null;
		TreeNode previous = null;
		TreePath tp = null;	
		TreePath prevPath = null;
		int nDirOffset = 0; 
				
		if (path == null)
			return;

		TreeNode node = (TreeNode) path.getLastPathComponent();	
		Enumeration children = node.children();
			
		try 
		{
			while (children != null && children.hasMoreElements())
			{
				// The previous included sibling now gets its next-record offset: m_Offset has
				// passed that sibling and all its descendants, so it is where the next included
				// record will start. If the next child is skipped, the same value is simply
				// written again.
				if(previous != null)
				{
					DicomDirectoryRecord ddr = (DicomDirectoryRecord) previous;
					AttributeList list = ddr.getAttributeList();
					Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
					list.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
					aNextOffset.addValue(m_Offset);
					list.put(aNextOffset);
						
				}

				tn = (TreeNode) children.nextElement();
				tp = path.pathByAddingChild(tn);

				// A level above image with no checked image below it is left out, for example a
				// series whose images are all unchecked.
				if (tp.getPathCount() < 5 && getSelImgCount(tp) == 0)
					continue;				
				
				JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(tn);
				if (tp.getPathCount() == 5 && chkBox != null && !chkBox.isSelected())
					continue;
				
				DicomDirectoryRecord ddr = (DicomDirectoryRecord) tn;	
				((SequenceAttribute)m_SequenceAt).addItem(ddr.getAttributeList());
				
				// Record length plus item header and item delimiter
				nDirOffset = getAttributeListLength(ddr.getAttributeList(), false) + 16;	
				
				// A root-level record is the last one written so far, so the root's last-record
				// offset points at its start.
				if (tp.getPathCount() == 2)
				{
					Attribute aLastRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
					aLastRecord.addValue(m_Offset);
					m_List.remove(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
					m_List.put(aLastRecord);
				}
				
				// m_Offset now points just after this record, which is where its first child, if
				// any, will be written.
				m_Offset += nDirOffset;
				
				if (tn.getChildCount() > 0)
				{
					AttributeList list = ddr.getAttributeList();					
					Attribute aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
					list.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);					
					aLowerOffset.addValue(m_Offset);
					list.put(aLowerOffset);									
				}
				
				if (tp.getPathCount() == 5)
				{
					CodeStringAttribute refFile = (CodeStringAttribute)ddr.getAttributeList().get(TagFromName.ReferencedFileID);
					if(refFile != null)
					{
						// The delimited value is the relative name that addImageRecords used as
						// key in m_ImageFiles.
						saveDicomImage(refFile.getDelimitedStringValuesOrEmptyString(), saveRootPath, writeInfoFile);
					}
				}										
	
				previous = tn;
				prevPath = tp;
				addDicomDirItem(tp, saveRootPath, writeInfoFile);
			}	
	 
			// The last included sibling ends the chain with next-record offset 0.
			if(previous != null)
			{
				DicomDirectoryRecord ddr = (DicomDirectoryRecord) previous;
				AttributeList list = ddr.getAttributeList();				
				Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
				list.remove(TagFromName.OffsetOfTheNextDirectoryRecord);					
				aNextOffset.addValue(0);
				list.put(aNextOffset);				
			}
		} 
		catch (Exception e) 
		{
			m_Error = e.getMessage();
			RxLogWriter.LOG.info("DicomDirDlg:addDicomDirItem - " + e.getMessage(), Boolean.TRUE);
		} 
	}
	
	private int getAttributeListLength(AttributeList list, boolean bIncHeader)
	{
		// Measures a list by serializing it to memory in explicit VR little endian and returning
		// the byte count, with file meta information when bIncHeader is true. A failure is logged
		// and gives 0.
		int length = 0;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);			
			list.write(dos, "1.2.840.10008.1.2.1", bIncHeader, true);
			length = dos.size();
			dos.close();
			baos.close();		
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.info("DicomDirDlg:getAttributeListLength - " + e.getMessage(), Boolean.TRUE);
		}
		
		return length;
	}
	
	private AttributeList createDicomDirHeader()
	{
		// Header for a new DICOMDIR: file meta information with a generated instance UID and this
		// client's AE title, file-set ID DICOMDIR, first and last record offsets 0 until records
		// are placed, consistency flag 0, and an empty record sequence that also becomes
		// m_SequenceAt. Returns null if building throws.
		AttributeList al = new AttributeList();
		
		try
		{
			FileMetaInformation.addFileMetaInformation(al, "1.2.840.10008.1.3.10", sellemex.tools.DicomTools.generateUID(1), "1.2.840.10008.1.2.1", m_ClientAeTitle);
			Attribute aFileSetId = new CodeStringAttribute(TagFromName.FileSetID);
			aFileSetId.addValue("DICOMDIR");
			al.put(aFileSetId);
	
			Attribute aFirstRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
			aFirstRecord.addValue(0);
			al.put(aFirstRecord);
			
			Attribute aLastRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
			aLastRecord.addValue(0);
			al.put(aLastRecord);
			
			Attribute aConsistency = new UnsignedShortAttribute(TagFromName.FileSetConsistencyFlag);
			aConsistency.addValue(0);
			al.put(aConsistency);
			
			Attribute aSequence = new SequenceAttribute(TagFromName.DirectoryRecordSequence);
			al.put(aSequence);
			m_SequenceAt = aSequence;			
		}
		catch (DicomException de)
		{
			RxLogWriter.LOG.info("DicomDirDlg:createDicomDirHeader - " + de.getMessage(), Boolean.TRUE);
			return null;
		}
	
		return al;
	}
    
    
    /**
     * Adds patients to the export. A first pass reports patients without exportable images,
     * leaving surface scans out of the counts; if no patient qualifies, the messages are shown and
     * nothing changes. The second pass appends patient, study, series and image records to m_List,
     * linking siblings through next-record offsets, and starts a thumbnail thread per patient.
     * Finally the tree is rebuilt from m_List and any messages are shown. Patients in
     * m_AddedPatients are skipped in both passes.
     */
    @Override
    public void processPatientSelection(LinkedList<CPatient> patients)
    {
        new DicomDirectoryRecordFactory();
        int nPatientsToAdd = 0;
        LinkedList<String> msgList = new LinkedList<String>();
        try
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            m_ProgressMonitor = new ProgressMonitor(this, ResImg.T_EXPORT_IMAGES, ResImg.L_PLEASE_WAIT, 0, 100);
            m_ProgressMonitor.setMillisToDecideToPopup(1);
            m_ProgressMonitor.setMillisToPopup(1);
            m_ProgressMonitor.setProgress(1);
            if(m_ProgressMonitor == null)
            {
                m_ProgressMonitor.setProgress(1);
            }
            int currentPatient = 0;
            for(CPatient p: patients)
            {
                if(m_ProgressMonitor.isCanceled())
                {
                    RxLogWriter.LOG.debug("processPatientSelection canceled!");
                    break;
                }
                if(m_ProgressMonitor != null)
                {
                    // Progress scaled by 180 over the patient count, so 1 of 4 patients gives 45.
                    m_ProgressMonitor.setProgress((int) ((double) currentPatient / patients.size() * 90. * 2.));
                }
                if(m_AddedPatients.contains(String.valueOf(p.getPersonID())))
                    continue;
                ++currentPatient;
                // Check if the patient has any images.
                ImageInfo ii = new ImageInfo();
                ii.setPatientID(p.getPersonID());
                int allImgCount = m_ImagingProxy.getImageCount(ii, true, false);
                int notInArchiveCount = m_ImagingProxy.getImageCount(ii, false, false);
                // Surface scans (image types 8 and 9) are left out of the counts.
                ii.setImageType(CImage.TYPE_SURFACE_SCAN);
                int surfaceScanCount = m_ImagingProxy.getImageCount(ii, false, false);
                ii.setImageType(CImage.TYPE_BINARY);
                surfaceScanCount += m_ImagingProxy.getImageCount(ii, false, false);
                allImgCount -= surfaceScanCount;
                notInArchiveCount -= surfaceScanCount;
                // Classification by the counts after surface scans are removed: 10 images, 7
                // counted as not in archive and 2 surface scans leave 8 and 5, so some images are
                // archived and the patient is exported with a note. No images at all, or none
                // outside the archive, skips the patient with a message.
                if(allImgCount == 0)
                {
                    String msg = ResResource.L_PATIENT + " " + p.getLastName() + ", " + p.getFirstName() + "(" + String.valueOf(p.getExternalID()) + ") " + ResImg.T_HAS_NO_IMAGES;
                    msgList.add(msg);
                    continue;
                }
                else if(notInArchiveCount == 0)
                {
                    String msg = ResResource.L_PATIENT + " " + p.getLastName() + ", " + p.getFirstName() + "(" + String.valueOf(p.getExternalID()) + ") " + ResImg.T_HAS_IMAGES_ONLY_IN_LTA;
                    msgList.add(msg);
                    continue;
                }
                else if((allImgCount - notInArchiveCount) > 0)
                {
                    ++nPatientsToAdd;
                    String msg = ResResource.L_PATIENT + " " + p.getLastName() + ", " + p.getFirstName() + "(" + String.valueOf(p.getExternalID()) + ") " + ResImg.T_HAS_IMAGES_IN_LTA;
                    msgList.add(msg);
                    continue;
                }
                ++nPatientsToAdd;
            }
            if(nPatientsToAdd == 0)
            {
                String strAllMsg = new String();
                for(String s: msgList)
                {
                    strAllMsg += s + "\n";
                }
                JOptionPane.showMessageDialog(this, strAllMsg, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                setCursor(Cursor.getDefaultCursor());
                return;
            }
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.info("DicomDirDlg:processPatientSelection - " + e.getMessage(), true);
        }
        RxLogWriter.LOG.debug("processPatientSelection() -- 1");
        // The first selection creates the header and sets the first-record offset; later
        // selections append to the same list from the current m_Offset.
        if(m_List == null)
        {
            m_Offset = 0;
            m_List = createDicomDirHeader();
            m_Offset = getAttributeListLength(m_List, true) - 8;

            // Update the offset of the first record of the root directory.
            try
            {
                Attribute aFirstRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
                aFirstRecord.addValue(m_Offset);
                m_List.remove(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
                m_List.put(aFirstRecord);
            }
            catch(DicomException de)
            {
                RxLogWriter.LOG.info("DicomDirDlg:processPatientSelection - " + de.getMessage(), true);
            }
        }
        try
        {
            RxLogWriter.LOG.debug("processPatientSelection() -- 1");
            int currentPatient = 0;
            for(final CPatient p: patients)
            {
                RxLogWriter.LOG.debug("processPatientSelection() -- processing patient");
                if(m_ProgressMonitor != null)
                {
                    if(m_ProgressMonitor.isCanceled())
                    {
                        RxLogWriter.LOG.debug("processPatientSelection canceled!");
                        break;
                    }
                }
                if(m_ProgressMonitor != null)
                {
                    m_ProgressMonitor.setProgress((int) ((double) currentPatient / patients.size() * 90. * 2.));
                }
                if(m_AddedPatients.contains(String.valueOf(p.getPersonID())))
                    continue;

                // Update the offset of the last record of the dicom dir.
                Attribute aLastRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
                // This patient's record becomes the root's last record and the previous patient's
                // next record, both at m_Offset, where it is about to start.
                aLastRecord.addValue(m_Offset);
                m_List.remove(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
                m_List.put(aLastRecord);
                if(m_LastPatient != null)
                {
                    m_LastPatient.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                    Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                    aNextOffset.addValue(m_Offset);
                    m_LastPatient.put(aNextOffset);
                }
                m_LastPatient = addPatientRecord(p);

                // Get the studies for the patient.
                m_Studies.clear();
                // Study maps are refilled for this patient only; each patient's records are
                // written before the next patient's studies are loaded.
                getStudies(p);
                
                // start preview creation thread
                Thread previewthread = new Thread("DicomDirPreviewThread " + RxTimeTools.getDateTimeString())
                {
                    @Override
                    public void run()
                    {
            			DicomDirDlg.this.getPreviewImages(p);
                    }
                };
                // getPreviewImages holds the dialog's lock, so thumbnail threads of several
                // patients run one after another.
                previewthread.start();

                // Get the series for the studies and start adding images.
                Set set = m_Studies.keySet();
                Iterator i = set.iterator();
                m_LastStudy = null;
                while(i.hasNext())
                {
                    // As with patients, the previous study's next-record offset is set to where
                    // the new study record starts.
                    if(m_LastStudy != null)
                    {
                        m_LastStudy.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                        Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                        aNextOffset.addValue(m_Offset);
                        m_LastStudy.put(aNextOffset);
                    }
                    String studyInstanceUID = (String) i.next();
                    HashMap<String, Vector<StudyImage>> series = m_Studies.get(studyInstanceUID);
                    String studyID = m_StudyIDs.get(studyInstanceUID);
                    m_LastStudy = addStudyRecord(p, studyInstanceUID, studyID, m_StudyDates.get(studyInstanceUID), m_StudyTimes.get(studyInstanceUID), m_StudyDescs.get(studyInstanceUID), m_StudyAcces.get(studyInstanceUID));
                    m_LastSeries = null;
                    // Series numbers restart at 0 within each study.
                    m_SeriesNumber = 0;
                    Set seriesSet = series.keySet();
                    Iterator j = seriesSet.iterator();
                    while(j.hasNext())
                    {
                        if(m_LastSeries != null)
                        {
                            m_LastSeries.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                            Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                            aNextOffset.addValue(m_Offset);
                            m_LastSeries.put(aNextOffset);
                        }
                        String seriesInstanceUID = (String) j.next();
                        m_LastSeries = addSeriesRecord(p, seriesInstanceUID);
                        addImageRecords(p, series.get(seriesInstanceUID));
                    }
                }
                m_AddedPatients.add(String.valueOf(p.getPersonID()));
                ++currentPatient;
            }
        }
        catch(DicomException de)
        {
            RxLogWriter.LOG.info("DicomDirDlg:processPatientSelection - " + de.getMessage(), true);
        }
        // In export mode the rebuilt tree keeps earlier checkbox choices through updateCheckBoxes.
        updateDicomDirTree(m_List);
        setCursor(Cursor.getDefaultCursor());
        
        if(m_ProgressMonitor != null)
        {
            m_ProgressMonitor.setProgress(100);
            m_ProgressMonitor.close();
        }
        if(!msgList.isEmpty())
        {
            String strAllMsg = new String();
            for(String s: msgList)
            {
                strAllMsg += s + "\n";
            }
            JOptionPane.showMessageDialog(this, strAllMsg, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Appends a PATIENT record at m_Offset and advances m_Offset by its serialized length plus 16.
     * The lower-level offset is then set to the new m_Offset, because the patient's first study is
     * written directly after it; a start of 392 and a length of 90 give 498. Returns the record so
     * a later sibling can link to it, or null on failure.
     */
    private AttributeList addPatientRecord(CPatient p)
    {
        AttributeList al = new AttributeList();
        try
        {
            Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
            aNextOffset.addValue(0);
            al.put(aNextOffset);
            Attribute aInUse = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
            aInUse.addValue(65535);
            al.put(aInUse);
            Attribute aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue(0);
            al.put(aLowerOffset);
            Attribute aRecType = new CodeStringAttribute(TagFromName.DirectoryRecordType);
            aRecType.addValue("PATIENT");
            al.put(aRecType);
            Attribute aPatientName = new PersonNameAttribute(TagFromName.PatientName);
            aPatientName.addValue(p.getLastName() + "^" + p.getFirstName());
            al.put(aPatientName);
            Attribute aPatientID = new LongStringAttribute(TagFromName.PatientID);
            String id = p.getExternalID();
            if(id == null || id.isEmpty())
            {
                // Without an external ID the numeric person ID is used, so person 42 gets
                // PatientID 42.
                id = (new Integer(p.getPersonID())).toString();
            }
            aPatientID.addValue(id);
            al.put(aPatientID);
            ((SequenceAttribute) m_SequenceAt).addItem(al, m_Offset);
            m_Offset += getAttributeListLength(al, false) + 16;
            al.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue(m_Offset);
            al.put(aLowerOffset);
            return al;
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.info("DicomDirDlg:addPatientRecord - " + e.getMessage(), true);
        }
        return null;
    }

    /**
     * Appends a STUDY record the same way as a patient record, with date, time, description, study
     * ID (0 when none) and accession number (empty when none). The character set comes from the
     * default DICOM character set setting, with code 1 as fallback.
     */
    private AttributeList addStudyRecord(CPatient p, String studyInstanceUID, String studyID, String studyDate, String studyTime, String studyDesc, String studyAcce)
    {
        AttributeList al = new AttributeList();
        try
        {
            Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
            aNextOffset.addValue(0);
            al.put(aNextOffset);
            Attribute aInUse = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
            aInUse.addValue(65535);
            al.put(aInUse);
            Attribute aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue(0);
            al.put(aLowerOffset);
            Attribute aRecType = new CodeStringAttribute(TagFromName.DirectoryRecordType);
            aRecType.addValue("STUDY");
            al.put(aRecType);
            Attribute aSpecificCharacterSet = new CodeStringAttribute(TagFromName.SpecificCharacterSet);
            int savedCSet = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_CHARACTER_SET, 1);
            String val = StorageMsgOut.getCharSetByRxCode(savedCSet);
            aSpecificCharacterSet.addValue(val);
            al.put(aSpecificCharacterSet);            
            Attribute aStudyDate = new DateAttribute(TagFromName.StudyDate);
            aStudyDate.addValue(studyDate);
            al.put(aStudyDate);
            Attribute aStudyTime = new TimeAttribute(TagFromName.StudyTime);
            aStudyTime.addValue(studyTime);
            al.put(aStudyTime);
            // The description is encoded with the character set just stored in this record.
            SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(Attribute.getStringValues(al, TagFromName.SpecificCharacterSet));
            Attribute aStudyDesc = new LongStringAttribute(TagFromName.StudyDescription, specificCharacterSet);
            if(studyDesc != null)
            {
                aStudyDesc.addValue(studyDesc);
            }
            al.put(aStudyDesc);
            Attribute aStudyInstanceUID = new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID);
            aStudyInstanceUID.addValue(studyInstanceUID);
            al.put(aStudyInstanceUID);
            Attribute aStudyID = new ShortStringAttribute(TagFromName.StudyID);
            if(studyID != null)
            {
                RxLogWriter.LOG.debug("DicomDirDlg:addStudyRecord:StudyID:" + studyID);
                aStudyID.addValue(studyID);
            }
            else
            {
                RxLogWriter.LOG.debug("DicomDirDlg:addStudyRecord:StudyID:no study id:using:0");
                aStudyID.addValue("0");
            }
            al.put(aStudyID);
            Attribute aAccession = new ShortStringAttribute(TagFromName.AccessionNumber);
            if(studyAcce != null)
                aAccession.addValue(studyAcce);
            al.put(aAccession);
            ((SequenceAttribute) m_SequenceAt).addItem(al, m_Offset);
            m_Offset += getAttributeListLength(al, false) + 16;
            al.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue(m_Offset);
            al.put(aLowerOffset);
        }
        catch(DicomException de)
        {
            RxLogWriter.LOG.info("DicomDirDlg:addStudyRecord - " + de.getMessage(), true);
            return null;
        }
        return al;
    }
    
    /**
     * Appends a SERIES record the same way; modality is always DX, and the series number is the
     * next value of m_SeriesNumber, so a study's first series gets 0.
     */
    private AttributeList addSeriesRecord(CPatient p, String seriesInstanceUID) {
        AttributeList al = new AttributeList();
        try {
            
            Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
            aNextOffset.addValue( 0 ); 
            al.put(aNextOffset);
            
            Attribute aInUse = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
            aInUse.addValue( 0xffff );
            al.put(aInUse);
            
            Attribute aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue( 0 ); 
            al.put(aLowerOffset);
            
            Attribute aRecType = new CodeStringAttribute(TagFromName.DirectoryRecordType);
            aRecType.addValue( "SERIES" );           
            al.put(aRecType);
            
            Attribute aModality = new CodeStringAttribute(TagFromName.Modality);
            aModality.addValue( "DX" );        
            al.put(aModality);
            
            Attribute aSeriesInstanceUID = new UniqueIdentifierAttribute(TagFromName.SeriesInstanceUID);
            aSeriesInstanceUID.addValue( seriesInstanceUID );         
            al.put(aSeriesInstanceUID);
            
            Attribute aSeriesNumber = new ShortStringAttribute(TagFromName.SeriesNumber);
            aSeriesNumber.addValue( String.valueOf(m_SeriesNumber++) );         
            al.put(aSeriesNumber);
            
            ((SequenceAttribute)m_SequenceAt).addItem(al, m_Offset);
            m_Offset += getAttributeListLength(al,false) + 16;
            
            // The lower level records follow directly after this series record
            al.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue( m_Offset );         
            al.put(aLowerOffset);
            
            return al;
        } catch(DicomException de) {
            RxLogWriter.LOG.info("DicomDirDlg:addSeriesRecord - " + de.getMessage(), true);
        }
        return null;
    }

    /**
     * Appends one IMAGE record per non-archived image of a series. Each gets a file name under
     * IMAGES made from a type prefix and the running m_ImgCount, registered in m_ImageFiles; its
     * SOP class and instance UIDs come from StorageMsgOut, and its instance number is its position
     * in the series. An exception stops the series and is only logged.
     */
    protected void addImageRecords(CPatient patient, Vector<StudyImage> studyImages) {
        
        AttributeList al2 = new AttributeList();
        try {
            int index=0;
            for( StudyImage ds : studyImages ) {
                CImage cimage = ds.getCImage();
                if( cimage.isArchived() == true)
                    continue;
                CDecodedImage cdimage = new CDecodedImage(cimage);
                
                String filename = "";
                // Prefix by image type, DX for all others; with m_ImgCount 7 and type 3 the name
                // is IMAGES, the separator, then IO7.
                if( cdimage.getImageType() == 1 )
                    filename = "PX";
                else if( cdimage.getImageType() == 3 )
                    filename = "IO";
                else if( cdimage.getImageType() == 4 )
                    filename = "XC";
                else if( cdimage.getImageType() == 5 )
                    filename = "CT";
                else
                    filename = "DX";
                filename += String.valueOf(m_ImgCount);
                filename = "IMAGES" + File.separator + filename;
                
                ImageWrapper imgWrapper = new ImageWrapper(patient,ds.getImageInfo());
                m_ImageFiles.put(filename, imgWrapper);
                
                al2 = new AttributeList();
                
                Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                aNextOffset.addValue( 0 ); 
                al2.put(aNextOffset);
                
                Attribute aInUse = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
                aInUse.addValue( 0xffff );
                al2.put(aInUse);
                
                Attribute aLowLevelOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
                aLowLevelOffset.addValue( 0 );
                al2.put(aLowLevelOffset);
                     
                Attribute aRecType = new CodeStringAttribute(TagFromName.DirectoryRecordType);
                aRecType.addValue( "IMAGE" );           
                al2.put(aRecType);
                
                Attribute aRefFile = new CodeStringAttribute(TagFromName.ReferencedFileID);
                aRefFile.addValue( filename );           
                al2.put(aRefFile);
                
                // Referenced SOPClassUID
                
                String[] forcedSOPClasses = null;
                
                AttributeList tempList = new AttributeList();
                // StorageMsgOut writes the SOP class into a scratch list, whose value is copied as
                // the record's referenced SOP class.
                StorageMsgOut.setSopClassUID(cimage,-1,forcedSOPClasses,tempList);
                UniqueIdentifierAttribute tmpSOPClassUID = (UniqueIdentifierAttribute)tempList.get(TagFromName.SOPClassUID);
                
                Attribute refSOPClassUID = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUIDInFile);
                refSOPClassUID.addValue( tmpSOPClassUID.getSingleStringValueOrEmptyString()  );
                al2.put(refSOPClassUID);
                
                // Referenced SOPInstanceUID
                StorageMsgOut.setSopInstanceUID(cimage,-1,tempList);
                UniqueIdentifierAttribute tmpSOPInstanceUID = (UniqueIdentifierAttribute)tempList.get(TagFromName.SOPInstanceUID);
                
                Attribute refSOPInstanceUID = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUIDInFile);
                refSOPInstanceUID.addValue( tmpSOPInstanceUID.getSingleStringValueOrEmptyString()  );
                al2.put(refSOPInstanceUID);
                
                // Explicit VR Little Endian
                Attribute aTransferSyntax = new UniqueIdentifierAttribute(TagFromName.ReferencedTransferSyntaxUIDInFile);
                aTransferSyntax.addValue( "1.2.840.10008.1.2.1"  );
                al2.put(aTransferSyntax);
                
                // The SOP instance UID is also put into the record itself.
                StorageMsgOut.setSopInstanceUID(cimage,-1,al2);
                
                Attribute aImgNumber = new DecimalStringAttribute(TagFromName.InstanceNumber);
                aImgNumber.addValue( index );          
                al2.put(aImgNumber);
                
                ((SequenceAttribute)m_SequenceAt).addItem(al2, m_Offset);
                m_Offset += getAttributeListLength(al2,false) + 16;
                
                // Every record but the last of the vector gets the offset of the record that
                // follows; the last keeps 0.
                if( index < studyImages.size()-1 ) {
                    al2.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                    aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                    aNextOffset.addValue( m_Offset ); 
                    al2.put(aNextOffset);
                }  
                index++;
                m_ImgCount++;
            }
        } catch(Exception e) {
            RxLogWriter.LOG.info("DicomDirDlg:addImageRecords - " + e.getMessage(), true);
        }
    }
    
    /**
     * Writes one exported image under folder and returns true on success. The original DCM bytes
     * are copied when header regeneration is off; otherwise the image is fetched, decoded, or for
     * 3D images limited to 12 bits, turned into a storage message with the chosen options and
     * written with meta information. It then logs an export note for the dialog's own patient,
     * writes an info file when asked, exports 3D case values and advances the progress count.
     */
    private boolean saveDicomImage(String filename, String folder, boolean createInfoFile)  {
        ImageWrapper imgWrapper = m_ImageFiles.get(filename);
        ImageInfo imgInfo = imgWrapper.getImageInfo();
        AttributeList al = new AttributeList();
        
        // The separator is added only when folder does not already end with / or a backslash, so
        // /out plus IMAGES/PX0 gives /out/IMAGES/PX0.
        if( folder.endsWith("/") || folder.endsWith("\\") );
        else
            folder += File.separator;
        String fullFilename = folder + filename;
        
        if(fullFilename == null || fullFilename == "")
            return false;
        
        boolean anonymize = m_AnonymizeFile.isSelected();
        
        try {      
            boolean isCT = imgInfo.getImageType() == 5 && imgInfo.getImageSubType() == 1;
            CDecodedImage cdimage = null;
            CImage cimage = null;
            
            // DCM is compared ignoring case; only such images can be copied byte for byte.
            boolean isDicomFile = imgInfo.getImageFormat().equalsIgnoreCase("DCM");
            if( m_RegenerateHeaders.isSelected() == false && isDicomFile == true) {
                // Direct storage of the original *.dcm-file
                cimage = m_ImagingProxy.getCImage(imgInfo,false,false);
                // The stored bytes of the original file are fetched and written unchanged; a
                // failure to fetch or write is shown and the image is not counted.
                cdimage = new CDecodedImage(cimage);
                
                
                // Read original image
                byte[] arrImage = null;
                try {
                    arrImage = m_ImagingProxy.getOrigImageData(cimage);
                } catch(Throwable e) {
                    String msg = ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + e;
                    RxLogWriter.LOG.info(msg,false);
                    JOptionPane.showMessageDialog(DicomDirDlg.this, msg, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                // Write original image
                try {
                    File f = new File(fullFilename).getParentFile();
                    f.mkdirs();
                    FileTools.writeByteArr(fullFilename, arrImage, false);
                } catch (Throwable e) {
                    String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + fullFilename + "\n" + e;
                    RxLogWriter.LOG.info(msg,true);
                    JOptionPane.showMessageDialog(DicomDirDlg.this, msg, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            } else {
                cimage = m_ImagingProxy.getCImage(imgInfo,true,false);
                
                // With the server-decoding setting at 0 and no raw image on the fetched image, the
                // raw image is produced here: a DCM array is parsed by DcmImage, otherwise the
                // fetched image itself is used, and the result is put on cimage.
                if (RxSettings.getGN(RxSettings.KEY_GN_DECODE_IMAGES_ON_SERVER, 1) == 0 && cimage.isRawImage() == false) {
                    DcmImage dicomImage = new DcmImage();
                    if (isDicomFile) {
                        dicomImage.loadImage(cimage.getArrImage());
                    }
                    CDecodedImage cdImage = null;
                    if (dicomImage.getCDImage() != null) {
                        cdImage = dicomImage.getCDImage();
                    }else {
                        cdImage = new CDecodedImage(cimage);
                    }
                    RawImage ri = cdImage.getCImage().getRawImage();
                    cimage.setRawImage(ri);
                }
                
                cdimage = new CDecodedImage(cimage);
                
                if(isCT == false) {
                    // Images other than 3D are decoded and their display image regenerated before
                    // the storage message is built.
                    cdimage.decode(true);
                    cdimage.regenerateImage();
                } else {
                    if (cdimage.getCImage().getRawImage() != null) {
                        // Values above 4095, the largest 12-bit value, make the raw data be cut to
                        // 12 bits: a maximum of 6000 triggers it, 4000 does not. A failed cut is
                        // reported and the export goes on.
                        int[] minMax = ImageStatistics.getMinMax16A(cimage.getRawImage().getData16());
                        if (minMax[1] > 4095) {
                            if (CImage.cropRawImageMSBTo12bit(cimage) == false) {
                                String msg = ResImg.E_CROP_RAWIMAGE_TO_12_BIT_FAILED;
                                JOptionPane.showMessageDialog(DicomDirDlg.this, msg, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
                                RxLogWriter.LOG.info("DicomDirDlg:saveDicomImage: Conversion of 15 bit 3D image to 12 bit failed.", true);
                            }
                        }
                    }
                }
                
                boolean sendVOI_LUT = false;
                
                String[] forcedSOPClasses = null;
                String[] forcedModalities = null;
                StorageMsgOut.makeStorageMsg(imgWrapper.getCPatient(),cdimage,m_UseProcessedImage.isSelected(),
                        -1, -1, null, al, m_SaveAnnotations.isSelected(), anonymize,imgWrapper.getAnonymizingIndex(), 
                        sendVOI_LUT, forcedSOPClasses,forcedModalities);
                
                // Explicit VR Little Endian
                FileMetaInformation.addFileMetaInformation(al,"1.2.840.10008.1.2.1",m_ClientAeTitle);
                File f = new File(fullFilename).getParentFile();
                f.mkdirs();
                al.write(fullFilename,"1.2.840.10008.1.2.1",true,true);   
                
            }
            
            // A case history note is written only for images of the patient the dialog was opened
            // with.
            if( m_DentalRecordServices != null 
                    && m_CurRxCPatient != null 
                    && m_CurRxCPatient.equals(imgWrapper.getCPatient()) ) {
                m_DentalRecordServices.insertImageExportedCaseHistoryNote(cdimage.getCImage(),m_CUser);
            }
            if( createInfoFile == true ) {
                CPerson provider = m_CUser.getCPerson();
                String format = "dcm";
                String infoFileName = fullFilename + ".txt";
                ImgExporter.writeInfoFile(cdimage, format, imgWrapper.getCPatient(), provider, infoFileName,anonymize, false);
            }
            
            
            
            if( isCT ) {
                // 3D images also export their case values to the file path with .dcm appended,
                // without I/O scans, segmented teeth or jaws.
                ExportCase exportCase = new ExportCase(cdimage, fullFilename + "." + "dcm", m_ImagingProxy);
                exportCase.setIncludeIOScans(false);
                exportCase.setIncludeSegmetedTooth(false, false);
                exportCase.setIncludeSegmentedJaws(false);
                TransferTools.exportCImageValues(exportCase);
            }
            
            m_FilesWritten++;
            SwingUtilities.invokeLater(m_PM_Runnable);
            
            return true;
        } catch(Exception e) {
            String eMsg = ResImg.E_SAVE_DICOM_IMAGE + " " + filename;
            RxLogWriter.LOG.info("DicomDirDlg:saveDicomImage: " + eMsg + " - " + e.getMessage(),true);
            
            StackTraceElement[] stes = e.getStackTrace();
            if( stes != null ) {
                for( StackTraceElement ste : stes ) {
                    RxLogWriter.LOG.info("DicomDirDlg:saveDicomImage - " + ste, true);
                }
            }
            
            m_Error = eMsg;
        }
        return false;
    }

    /**
     * Edits a row by showing the same panel the renderer uses, so a single click reaches the row's
     * checkbox. A single click or a programmatic start begins editing; other events do not.
     * Editing always stops on request, and listeners are not kept, since the checkbox handler does
     * the work.
     */
    class CheckEditor implements TreeCellEditor {

        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {

            JPanel panel = (JPanel) m_ItemPanels.get((TreeNode) value);
            panel.setBackground(LAFConstants.DIALOG_BOT);
            return panel;
        }

        public Object getCellEditorValue() {
            return this;
        }

        public void addCellEditorListener(CellEditorListener l) {
        }

        public void removeCellEditorListener(CellEditorListener l) {
        }

        public boolean isCellEditable(EventObject eventObject) {
            if (eventObject == null) {
                return true;
            }

            if (eventObject instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) eventObject;
                if (mouseEvent.getClickCount() == 1) {
                    return true;
                }
            }

            return false;
        }

        public boolean shouldSelectCell(EventObject eventObject) {
            return true;
        }

        public boolean stopCellEditing() {
            return true;
        }

        public void cancelCellEditing() {
        }
    }
	
	/**
	 * Loads every image of a patient with the patient's studies and groups the non-archived images
	 * into m_Studies by study and series UID, filling the per-study maps used for STUDY records.
	 * Surface scans and 3D scans (types 8 and 9) and material files (type 12) are dropped first.
	 * Missing study or series UIDs are generated and written back to the database. Failures are
	 * only logged.
	 */
	protected void getStudies(CPatient patient) {
		// Populate internal hashmap of studies, series, and images.
		try {
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setPatientID(patient.getPersonID());
			LinkedList<ImageInfo> imgInfos = m_ImagingProxy.getImageInfos(imageInfo);
			Study study = new Study();
			study.setPatientID(patient.getPersonID());
			ArrayList<CStudy> studies = m_ImagingProxy.selectCStudies(study);
			
			// remove surface scans
			LinkedList<ImageInfo> surfaceScanList = new LinkedList<ImageInfo>();			
			// remove 3D Scan from list
			for (ImageInfo ii : imgInfos) {
				if (ii != null && (ii.getImageType() == 8 || ii.getImageType() == 9)) {
					surfaceScanList.add(ii);
				}
			}
			
			// remove material files from list
			for (ImageInfo ii : imgInfos) {
				if (ii != null && (ii.getImageType() == 12)) {
					surfaceScanList.add(ii);
				}
			}
			
			for (ImageInfo ii : surfaceScanList) {
				imgInfos.remove(ii);
			}
			surfaceScanList.clear();
			
			for (ImageInfo ii : imgInfos) {
				// Fresh UIDs are made for every image, so each image lacking a study UID ends up
				// in a study, and a series, of its own.
				String studyUIDforMissing = sellemex.tools.DicomTools.generateUID(0);
				String seriesUIDforMissing = sellemex.tools.DicomTools.generateUID(0);
				
				CImage cimage = m_ImagingProxy.getCImage(ii, false, false);
				if (cimage != null && !cimage.isArchived()) {
					CStudy cstudy = null;
					for (CStudy stu : studies) {
						CStudyImage csi = stu.findImageByID(ii.getImageID());
						if (csi != null) {
							cstudy = stu;
							break;
						}
					}
					ImageAttrib aStudyUID = cimage.getAttrib(CImage.AT_STUDY_INSTANCE_UID);
					ImageAttrib aSeriesUID = cimage.getAttrib(CImage.AT_SERIES_INSTANCE_UID);
					ImageAttrib aStudyID = cimage.getAttrib(CImage.AT_STUDY_ID);
					String studyInstanceUID;
					if (aStudyUID != null && aStudyUID.getStringValue() != null) {
						studyInstanceUID = aStudyUID.getStringValue();
					}
					else {
						cimage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, studyUIDforMissing);
						m_ImagingProxy.updateImage(cimage);
						studyInstanceUID = studyUIDforMissing;
					}
					String seriesInstanceUID;
					// A generated study UID also forces a generated series UID, even when the
					// image had a series UID.
					if (aSeriesUID != null && aSeriesUID.getStringValue() != null && !studyInstanceUID.equalsIgnoreCase(studyUIDforMissing)) {
						seriesInstanceUID = aSeriesUID.getStringValue();
					}
					else {
						cimage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesUIDforMissing);
						m_ImagingProxy.updateImage(cimage);
						seriesInstanceUID = seriesUIDforMissing;
					}
					String studyID = "";
					if (aStudyID != null) {
						studyID = aStudyID.getStringValue();
						// Per-study values are overwritten by each image of the study, so the last
						// image read supplies them.
						m_StudyIDs.put(studyInstanceUID, studyID);
					}
					
					String studyDate = StorageMsgOut.getImageStudyDate(cstudy, ii)[1];
					String studyTime = StorageMsgOut.getImageStudyTime(cstudy, ii)[1];
					
					m_StudyDates.put(studyInstanceUID, studyDate);
					m_StudyTimes.put(studyInstanceUID, studyTime);
					String studyDesc = StorageMsgOut.getStudyDescription(cimage, cstudy);
					if (studyDesc != null) {
						m_StudyDescs.put(studyInstanceUID, studyDesc);
					}
					String accessionNumber = cimage.getStringAttrib(CImage.AT_ACCESSION_NUMBER);
					// The image's own accession number wins; the study's is the fallback.
					if (accessionNumber == null && cstudy != null) {
						accessionNumber = cstudy.getStudy().getAccessionNumber();
					}
					if (accessionNumber != null) {
						m_StudyAcces.put(studyInstanceUID, accessionNumber);
					}
					// Grouping example: images A and B in study s1, series r1, and C in s1, series
					// r2, give s1 mapped to r1 with A and B and to r2 with C.
					if (m_Studies.get(studyInstanceUID) == null) {
						HashMap<String, Vector<StudyImage>> shm = new HashMap<String, Vector<StudyImage>>();
						Vector<StudyImage> v = new Vector<StudyImage>();
						StudyImage si = new StudyImage(studyInstanceUID, ii, cimage);
						v.add(si);
						shm.put(seriesInstanceUID, v);
						m_Studies.put(studyInstanceUID, shm);
					}
					else {
						boolean bFound = false;
						HashMap<String, Vector<StudyImage>> shm = m_Studies.get(studyInstanceUID);
						Vector<StudyImage> v;
						if (shm.get(seriesInstanceUID) != null) {
							v = shm.get(seriesInstanceUID);
							bFound = true;
						}
						else {
							v = new Vector<StudyImage>();
						}
						StudyImage si = new StudyImage(studyInstanceUID, ii, cimage);
						v.add(si);
						if (!bFound) {
							shm.put(seriesInstanceUID, v);
						}
					}
				}
			}
			
		} catch (Exception e) {
			RxLogWriter.LOG.info("DicomDirDlg:getStudies - "+e.getMessage(), true);
		}
	}
	
	/**
	 * Loads thumbnails for all of a patient's images except surface scans and material files: 3D
	 * images, type 5 subtype 1, show raw frame 0, and the others are decoded. Each thumbnail with
	 * a picture and a SOP instance UID is cached under that UID. A failing image is logged and
	 * skipped; at the end a list refresh is posted and the loaded flag set.
	 */
	private synchronized void getPreviewImages(CPatient patient) {
		LinkedList<ImageInfo> imgInfos = null;
		try {
			m_PrevImgsLoaded = false;
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setPatientID(patient.getPersonID());
			imgInfos = m_ImagingProxy.getImageInfos(imageInfo);
			
			// remove surface scans
			LinkedList<ImageInfo> surfaceScanList = new LinkedList<ImageInfo>();			
			// remove 3D Scan from list
			for (ImageInfo ii : imgInfos) {
				if (ii != null && (ii.getImageType() == 8 || ii.getImageType() == 9)) {
					surfaceScanList.add(ii);
				}
			}
			
			// remove material files from list
			for (ImageInfo ii : imgInfos) {
				if (ii != null && (ii.getImageType() == 12)) {
					surfaceScanList.add(ii);
				}
			}
			
			for (ImageInfo ii : surfaceScanList) {
				imgInfos.remove(ii);
			}
			surfaceScanList.clear();
		} catch (Exception e) {
			RxLogWriter.LOG.info("DicomDirDlg:getPreviewImages - "+e.getMessage(), true);
		}
		
		if (imgInfos != null) {
			for (ImageInfo ii : imgInfos) {
				try {
					if (ii.getImageType() == 5 && ii.getImageSubType() == 1) {
						CImage cimage = m_ImagingProxy.getCImage(ii, false, true);
						BufferedImage bi = cimage.getRawImage().getFrameAsBufferedImage(0, 16);
						CDecodedImage cdimage = new CDecodedImage(cimage);
						cdimage.setImage(bi);
						m_PrevImgs.add(cdimage);
						ImageAttrib ia = cdimage.getCImage().getAttrib(CImage.AT_IMAGE_INSTANCE_UID);
						if (bi != null && ia != null) {
							updatePrevImgMap(ia.getStringValue(), cdimage);
						}
					}
					else {
						CImage cimage = m_ImagingProxy.getCImage(ii, true, true);
						CDecodedImage cdimage = new CDecodedImage(cimage);
						cdimage.decode();
						m_PrevImgs.add(cdimage);
						ImageAttrib ia = cdimage.getCImage().getAttrib(CImage.AT_IMAGE_INSTANCE_UID);
						if (cdimage.getOrigImage() != null && ia != null) {
							updatePrevImgMap(ia.getStringValue(), cdimage);
						}
					}
				} catch (Exception e) {
					RxLogWriter.LOG.info("DicomDirDlg:getPreviewImages - "+e.getMessage(), true);
				}
			}
		}
		
		SwingUtilities.invokeLater(m_PrevImgRunnable);
		
		m_PrevImgsLoaded = true;
	}
	
	/**
	 * Makes a 150 by 80 No Preview placeholder carrying sopInstance as attribute 3, the SOP
	 * instance UID attribute, so clicking it in the list still finds its tree row. The picture is
	 * cleared to transparent, the no-preview icon drawn over it and a white border added; it
	 * serves as both image and thumbnail.
	 */
	private CDecodedImage createTempPreviewImage(String sopInstance) {
		int width = 150;
		int height = 80;
		String text = "No Preview";
		ImageInfo imageInfo = new ImageInfo();
		CDecodedImage cdimage = new CDecodedImage(imageInfo, null);
		ImageAttrib attrib = new ImageAttrib();
		attrib.setAttribType(3);
		attrib.setStringValue(sopInstance);
		cdimage.getCImage().replaceAttribute(attrib);
		BufferedImage bimage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);

		// Get the graphics for the buffered image
		Graphics2D g2d = bimage.createGraphics();

		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

		g2d.setColor(Color.WHITE);

		// Clear to a transparent background
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR,
				0.0f));
		// The CLEAR rule makes the filled area fully transparent whatever the colour.
		g2d.fill(new Rectangle2D.Float(0, 0, width - 1, height - 1));

		// Now draw on top of that
		Composite c = AlphaComposite.getInstance(AlphaComposite.SRC,
				(float) 1.0);
		g2d.setComposite(c);
		g2d.drawImage(m_NoPreviewImage.getImage(), 0, 0, null);
		
		// Draw a border
		g2d.setColor(Color.WHITE);
		g2d.draw(new Rectangle2D.Float(0, 0, width - 1, height - 1));

		// Release the graphics
		g2d.dispose();

		cdimage.setImage(bimage);
		cdimage.setImageThumbnail(bimage);

		return cdimage;
	}
	
	/**
	 * Depth-first search for the leaf whose ReferencedSOPInstanceUIDInFile equals sopInstance; a
	 * match is scrolled into view, selected and put into editing so its checkbox shows. A match
	 * inside one child does not stop the scan of later siblings, so with a UID found twice the
	 * last one visited stays selected. Returns whether any match was found.
	 */
	private boolean selectRowWithImageUID(TreePath path, String sopInstance) {
		boolean retVal = false;
		TreeNode node = (TreeNode) path.getLastPathComponent();
		for (Enumeration e = node.children(); e != null	&& e.hasMoreElements();) {
			TreeNode tn = (TreeNode) e.nextElement();
			TreePath tp = path.pathByAddingChild(tn);
			if (tn.isLeaf()) {
				// Compare ImageUID
				String tmpSOPInstance = getImageInstanceUID((DicomDirectoryRecord) tn);
				if (tmpSOPInstance != null && sopInstance.equals(tmpSOPInstance)) {
					m_Tree.scrollPathToVisible(tp);
					m_Tree.setSelectionPath(tp);
					m_Tree.startEditingAtPath(tp);
					return true;
				}
			}
			boolean bFound = selectRowWithImageUID(tp, sopInstance);
			if (bFound) {
				retVal = true;
			}
		}
		return retVal;
	}
}
