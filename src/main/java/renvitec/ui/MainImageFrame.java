/*
 * Drives the main image view. It builds the toolbar buttons for viewing, measuring, drawing,
 * implants and smile design, and sends each button press to a per-control mode setter over
 * m_ImageControls. delselectButtons keeps only one mode button active at a time. Printing, DICOM
 * storage and external launches work on the images returned by getViewedImages, and
 * getFrameAsSingleImage paints all views into one bitmap for printing. A Ceph integration path
 * exports images and attachments into a temp folder on worker threads and writes XML files for an
 * external process. Smile design mode is fixed at construction, and in it button events are
 * forwarded with numeric IDs to one shared ActionListener.
 */
package renvitec.ui;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Locale;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ActionStateChangeEvent;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.printing.PFCmUnit;
import belsatec.printing.PFDocument;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFParagraph;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import belsatec.printing.PFUnit;
import belsatec.printing.RomexisHeader;
import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;
import belsatec.tools.STLSplitter;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.IUndoManagerListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import renvitec.dicom.DicomStorageDlg;
import renvitec.smiledesign.SmileDesignUI;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CTemplate;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import belsatec.imodule.IRxModule;
import belsatec.tools.ImagePaintTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.types.CommandLine;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import renvitec.tools.ImgExporter;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.typesg.LaunchTarget;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CImplant;
import solmetra.types.CPerson;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import belsatec.ui.RomexisToolBar;
import java.awt.Image;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import belsatec.ui.UndoManager;
import java.util.ConcurrentModificationException;
import sellemex.types.CAnnotation;
import java.awt.Dialog;
import java.awt.Toolkit;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.MetalToolBarUI;
import belsatec.res.ResBase;
import belsatec.uikit.PanelFactory;
import cyrerex.LAFConstants;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import javax.swing.JDialog;
import belsatec.ui.ImgOverviewPanel2;
import renvitec.axceph.AxAction;
import renvitec.axceph.AxCeph;
import renvitec.axceph.AxCephResultXML;
import renvitec.axceph.AxCephRomexisXML;
import renvitec.axceph.AxDocument;
import renvitec.axceph.AxFile;
import renvitec.axceph.AxPatient;
import renvitec.axceph.IntegrationController;
import renvitec.axceph.Romexis;
import renvitec.axceph.RxStatusXML;
import renvitec.tools.AxCephXMLHandler;
import ralradex.tools.RxRes;
import sellemex.types.CStudy;
import sellemex.typesg.ImageAttrib;
import solmetra.iserver.IResourceProxy;
import java.io.IOException;
import java.rmi.RemoteException;
import belsatec.ui.PanelFiFo;
import javax.swing.JFrame;
import belsatec.imodule.IRxCommand;
import belsatec.imodule.RxSwingCommand;
import sellemex.types.ImageLayout;

/**
 * Implements ActionStateChangeListener so that the implant controller created in initControllers
 * can report mode switches back through actionModeChangePerformed. Most state lives in the
 * inherited m_ImageControls list, which nearly every handler loops over to apply a mode to each
 * control.
 */
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener
{
	/**
	 * Holds the buttons created with isModeButton set to true. delselectButtons turns off every
	 * button here except the one pressed, the overview button and the pan button, which makes
	 * these tools mutually exclusive. refreshButtonMode replays the selected one on a newly added
	 * control.
	 */
	private LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
    public AbstractButton m_ButtonPanMode;
	private AbstractButton m_ButtonShowAnnotations;
	private AbstractButton m_ButtonShowMeasurements;
	private AbstractButton m_OverviewButton;
	private AbstractButton m_PrintCropButton;
	private AbstractButton m_AdjustROIsButton;    
	public AbstractButton m_SelectAnnotationButton;
	private AbstractButton m_DeleteAnnotationButton;
	private JToggleButton m_ImplantDlgButton;
	private JToggleButton m_ImplantPropDlgButton;
	// Edit Buttons
	public LinkedList<AbstractButton> m_MeasurementButtons = new LinkedList<AbstractButton>();
	/**
	 * Toolbar groups filled by the button factories and read for layout by other code. In smile
	 * design mode the measurement buttons are moved into m_DrawingButtons and the measurement list
	 * is cleared. delselectButtons also scans m_SmileDesignButtons, m_CloneBrushButtons and
	 * m_ZoomingButtons and turns off any other visible, selected button in them.
	 */
	public LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_ImplantButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_MiscButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_ZoomingButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_SmileDesignButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_CloneBrushButtons = new LinkedList<AbstractButton>();
	/**
	 * Set by onAdjustPrintCrop. delselectButtons clears it whenever a print crop button exists and
	 * another button is pressed. wsPrint passes it to getFrameAsSingleImage, which then paints
	 * each image's crop image.
	 */
	protected boolean m_UsePrintCrop = false;
	/**
	 * True only while refreshButtonMode replays button clicks. During that time delselectButtons
	 * skips its automatic switch to annotation selection mode.
	 */
	private boolean       m_RefreshMode      = false;
	private MoveListener  m_MoveListener;
	/**
	 * Both flags are chosen through the corner popups. m_PolyLine decides whether the line
	 * button's action passes type 3 or type 1 to onDrawMode. m_PolyMeasure is pushed to each
	 * control in onMeasureLengthMode.
	 */
	private boolean       m_PolyLine       = false;
	private boolean       m_PolyMeasure    = false;
	/**
	 * Created in initControllers only when feature 126 or feature 104 is licensed, and stays null
	 * otherwise. The implant button actions that call it are built only under the same licence
	 * test.
	 */
	private ImplantActionController m_ImplantActionControl;
	
	/**
	 * Always created in initControllers. createImageControl hands it to title-panel controls, and
	 * launchApplication reads implant voxel data from it.
	 */
	private STLSplitter m_STLSplitter;

	public JPanel m_SmileDesignButtonsPanel;

	/**
	 * Slider references stored by createSmileDesignButtons and placed into the slider panels that
	 * method builds.
	 */
	JSlider m_SmileDesignSlider;
	JSlider m_SmileDesignSlider2;
	JSlider m_SmileDesignSliderSim;
	JSlider m_SmileDesignSliderTemp;
	/**
	 * Set once in the constructor when a SmileDesignUI is given. Button creation reads it during
	 * construction, so changing it later would not rebuild the toolbar. Many handlers branch on it
	 * at run time.
	 */
	public boolean SMILEDESIGN = false;
	public SmileDesignUI m_SmileDesignUI;
	
	private JToggleButton m_GenericImplantButton;
	
	/**
	 * Listeners registered on the UndoManager instance named UNDO_MANAGER_MODULE_SMILEDESIGN. Each
	 * add method removes its previous listener first, so at most one of each kind is registered.
	 */
	private IUndoManagerListener m_UndoManagerListenerAdjustContrastMode;
	private IUndoManagerListener m_UndoManagerListenerCloneBrushMode;
	
	/**
	 * Plain viewer frame. It delegates with a null SmileDesignUI, so SMILEDESIGN stays false.
	 */
	public MainImageFrame(Frame         parentFrame, 
			IImagingProxy imagingProxy, 
			IBaseProxy    baseProxy,
			
			IImgOverviewListener imgOverviewListener, 
			IRxApplication app)
	{
		this(parentFrame, imagingProxy, baseProxy, imgOverviewListener, app, null);
	}

	public MainImageFrame(Frame         parentFrame,
			IImagingProxy imagingProxy,
			IBaseProxy    baseProxy,

			IImgOverviewListener imgOverviewListener, 
			IRxApplication app, SmileDesignUI sDesignUI)
	{
		super(parentFrame, imagingProxy, baseProxy, imgOverviewListener, app, true, true, false);

		// A given SmileDesign UI switches the frame to SmileDesign mode
		if (sDesignUI != null)
		{
			m_SmileDesignUI = sDesignUI;
			SMILEDESIGN = true;
		}

		// addToGUI branches on SMILEDESIGN when it creates the buttons, so the mode must be
		// decided before this call.
		addToGUI();
		
		// Only the plain viewer listens to mouse presses and motion on the image panel through
		// MoveListener. In smile design mode m_MoveListener stays null, and getMoveListener
		// returns null.
		if (!SMILEDESIGN) 
		{
        	m_MoveListener = new MoveListener();
        	m_ImagePanel.addMouseListener(m_MoveListener);
        	m_ImagePanel.addMouseMotionListener(m_MoveListener);	
		}

	}
	
	/**
	 * Creates the controllers that all image controls share. One DatabaseController backs both the
	 * STL splitter and the implant controller.
	 */
	@Override
	protected void initControllers()
	{
		DatabaseController databaseController = new DatabaseController(m_ParentFrame, m_ImagingProxy, m_BaseProxy);

		m_STLSplitter = new STLSplitter(databaseController);
		
        int licIdxOdontography = 126;
        
		// The implant controller exists only when one of the two features is licensed.
		// createImageControl and both implant button builders repeat the same test.
		if (m_App.isFeatureLicensed(licIdxOdontography) ||
				m_App.isFeatureLicensed(104))
		{
			// Rendering is passed as enabled only when local setting 9 equals 1 and the
			// application reports rendering support.
			boolean renderingEnabled = CLocalSettings.getIntVal(9) == 1 && 
                    m_App.isRenderingEnabled();

			m_ImplantActionControl = new ImplantActionController(this, databaseController, renderingEnabled);
			// Registers this frame so that actionModeChangePerformed receives the controller's
			// mode switches.
			m_ImplantActionControl.addModeChangeListener(this);
		}
	}

	public STLSplitter getSTLSplitter()
	{
		return m_STLSplitter;
	}

	/**
	 * Reacts only to events with ID 1; other IDs are ignored. Switching on forces annotations and
	 * measurements visible on every control. Switching off returns all controls to the default
	 * mode through setDefaultMode.
	 */
	@Override
	public void actionModeChangePerformed(ActionStateChangeEvent evt)
	{
		int id = evt.getID();
		boolean on = evt.on();
		if (id == 1)
		{
			if (on)
			{
				m_ShowAnnotations = true;
				setShowAnnotationsMode(true);
				setShowMeasurementsMode(true);
			}
			else
				setDefaultMode();
		}
	}

	@Override
	public JPanel getMainPanel()
	{
		return m_MainPanel;
	}
	
	@Override
	public MoveListener getMoveListener() 
	{
		return m_MoveListener;
	}
	
	@Override
	public ImageControl createImageControl(int row, int col)
	{
		// Called for each layout cell. The control is built with the frame's border and title
		// settings and with the smile design flag.
		ImageControl control = new ImageControl(m_ParentFrame, this, 
				m_SetBorders, m_ShowTitlePanel, row, col, SMILEDESIGN);
		
		// Only controls with a title panel get the implant controller and the STL splitter. The
		// implant controller is set under the same licence test that initControllers used when it
		// created it.
		if( m_ShowTitlePanel )
		{
	        int licIdxOdontography = 126;
			if(m_App.isFeatureLicensed(licIdxOdontography) ||
					m_App.isFeatureLicensed(104))
			{
				control.setActionController(m_ImplantActionControl);
			}
			
			// m_STLSplitter is initialized in initControllers()
			control.setSTLSplitter(m_STLSplitter);
		}
		
        control.setPaintSelection(m_PaintSelection);
        // The close button is offered only while no study is loaded.
        control.showCloseButton(m_CStudy == null);
        control.setPaintImageDate(m_PaintImageDate);
        // In smile design mode m_MoveListener is null here, because the constructor creates it
        // only for the plain viewer.
        control.addMouseListener(m_MoveListener);
        control.setImageControlSlotDraggingAllowed(true);
        
        // m_MaxRow and m_MaxCol grow to the largest cell index created so far; nothing here lowers
        // them.
        m_MaxRow = Math.max(m_MaxRow, row);
		m_MaxCol = Math.max(m_MaxCol, col);		
				
		return control;
	}

	/**
	 * Prints the selected images.
	 *
	 * @param parent The parent window
	 * @param cpatient The patient object
	 * @param dentalRecordServices the dental record service for adding 'Image printed' notes
	 * @param auser the current user
	 */
	public void wsPrint(java.awt.Frame parent, CPatient cpatient,
						IDentalRecordServices dentalRecordServices,
						CUser auser)
	{
		// getViewedImages fills the passed list. Its return value decides whether anything can be
		// printed.
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		LinkedList<CDecodedImage> images = getViewedImages(openImages);
		if (images != null && !images.isEmpty())
		{
			// A null image prints all viewed images as one image
			CDecodedImage cdimage = null;
			// Passing a null image makes the other wsPrint overload compose all viewed images into
			// one bitmap through getFrameAsSingleImage.
			wsPrint(parent, cdimage, cpatient, dentalRecordServices, auser);
		}
		else
		{
			String msg = "Please open the image(s) to be printed";
			JOptionPane.showMessageDialog(this.getMainPanel(),
										msg, RxText.L_PRINT, JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Prints the selected image.
	 *
	 * @param parent The parent window
	 * @param cdimage the image
	 * @param dentalRecordServices the dental record service for adding 'Image printed' notes
	 * @param auser the current logged in user
	 */
	public void wsPrint(java.awt.Frame parent,
						CDecodedImage cdimage,
						CPatient cpatient,
						IDentalRecordServices dentalRecordServices,
						CUser auser)
	{
		// Asks the JVM to run pending finalizers before large bitmaps are built. The call is
		// repeated after scaling.
		System.runFinalization();
		
		// Create the document and page
		PFDocument document = new PFDocument();
		// The document starts with a single printer page. Its format is adjusted below and written
		// back with setPageFormat.
		PFPage page = document.getPrinterPage();
		document.addPage(page);
		
		PFPageFormat pageFormat = page.getPageFormat();
		PFSize ps = pageFormat.getPageSize();
		PFUnit psh = ps.getHeight();
		PFUnit psw = ps.getWidth();

		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		LinkedList<CDecodedImage> images = getViewedImages(openImages);
		int numImageTypes = CDecodedImage.getNumImageTypes(images);
		boolean landscape = false;
		
		// Set to landscape mode
		boolean refreshPageFormat = false;
		// Orientation is decided only when the page is portrait, that is, taller than it is wide.
		// A page that is already landscape keeps its format.
		if (psh.getUnits() > psw.getUnits())
		{
			boolean isPan = false;
			
			// isPan is true only when exactly one image is viewed and its image type is 1.
			if (numImageTypes == 1 && images.size() == 1)
			{
			    CDecodedImage cdImg = images.getFirst();
			    ImageInfo info = cdImg.getImageInfo();
			    if (info.getImageType() == 1)
			        isPan = true;
			}
			landscape = isPan;
			
			// With a study loaded, default to landscape mode
			if (!landscape && m_CStudy != null)
				landscape = true;

			// Local setting 74 (default 2) overrides the choice above. A value of 2 forces
			// landscape, 1 forces portrait, and any other value keeps the computed choice. With
			// the default value every portrait page is switched to landscape.
			int pageOrientationForced = CLocalSettings.getIntVal(74, 2);
			if (pageOrientationForced == 2)
				landscape = true;
			else if (pageOrientationForced == 1)
				landscape = false;
			
			if (landscape)
			{
				// Applies orientation value 1, then reads the format back from the page so the
				// margins below are set on the rotated format.
				pageFormat.setPageOrientation(1);
				page.setPageFormat(pageFormat);
				pageFormat = page.getPageFormat();
			}
		}
		
		double margin;
		
		// Four margin settings, each with default 10, feed the top, bottom, left and right
		// margins. Each value is divided by ten and read as centimetres, so the default gives a 1
		// cm margin. A value of 0 or below leaves that margin as the page had it.
		margin = CLocalSettings.getDoubleValue(72, 10.0);
		if( margin > 0 )
		{
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin / 10.0).getPoints());
			pageFormat.setTopMargin(im);
			refreshPageFormat = true;
		}

		margin = CLocalSettings.getDoubleValue(73, 10.0);
		if( margin > 0 )
		{
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin / 10.0).getPoints());
			pageFormat.setBottomMargin(im);
			refreshPageFormat = true;
		}

		margin = CLocalSettings.getDoubleValue(70, 10.0);
		if( margin > 0 )
		{
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin / 10.0).getPoints());
			pageFormat.setLeftMargin(im);
			refreshPageFormat = true;
		}

		margin = CLocalSettings.getDoubleValue(71, 10.0);
		if( margin > 0 )
		{
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin / 10.0).getPoints());
			pageFormat.setRightMargin(im);
			refreshPageFormat = true;
		}
		
		// The format is written back once, and only if at least one margin changed.
		if( refreshPageFormat )
			page.setPageFormat(pageFormat);
		
		// Set the page header
		int nameDisplayOrder = RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0);
		int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
		
		String headerText = cpatient.getName(nameDisplayOrder);
		
		String birthDate = cpatient.getBirthDate();
		if (birthDate != null && birthDate.length() > 0)
			headerText += ", DoB: " + birthDate;

		String personID = cpatient.getDispID(pidUsage);
		if (personID != null && personID.length() > 0)
			headerText += ", ID: " + personID;
		
		// Insert the Romexis logo in the header
		boolean addRomexisLogo = true;
		// The logo header gets a single space as its text; the patient line is added below as its
		// own paragraph.
		RomexisHeader.setRomexisHeader(page, " ", addRomexisLogo);
		RomexisHeader.setRomexisFooter(page);
		
		// Create paragraph and add it to the page
		PFParagraph paragraphName = new PFParagraph();
		paragraphName.setText(headerText);
		page.add(paragraphName);

		// Set the paragraph size
		PFUnit textHeight = paragraphName.getTextHeight();
		
		// The paragraph spans the full printable width and is one text line high.
		paragraphName.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), textHeight));
		
		
		PFSize pageSize = page.getPrintableAreaSize();
		PFUnit pfwidth = pageSize.getWidth();
		PFUnit pfheight = pageSize.getHeight();
		
		// subtract text height from vertical space for image
		pfheight = pfheight.substract(textHeight);
		
		double pageWidthInches;
		// Width and height are converted to inches through points unless the unit is already
		// PFInchUnit. All image sizes below are therefore in inches.
		if (pfwidth instanceof PFInchUnit)
			pageWidthInches = pfwidth.getUnits();
		else
		{
			double points = pfwidth.getPoints();
			PFInchUnit iu = new PFInchUnit();
			iu.setPoints(points);
			pageWidthInches = iu.getUnits();
		}
		
		double pageHeightInches;
		if (pfheight instanceof PFInchUnit)
			pageHeightInches = pfheight.getUnits();
		else
		{
			double points = pfheight.getPoints();
			PFInchUnit iu = new PFInchUnit();
			iu.setPoints(points);
			pageHeightInches = iu.getUnits();
		}
		
		boolean printAll = false;
		boolean fromSameDate = true;
		double magnification = 1.0;
		
		// When every viewed image has type 3, local setting 35 (default 100) is read as a
		// magnification in percent. For example, 120 gives 1.2, while any value of 40 or less
		// falls back to 1.0.
		if (numImageTypes == 1 && images.getFirst().getImageInfo().getImageType() == 3)
		{
			magnification = CLocalSettings.getIntVal(35, 100);
			if (magnification > 40.0)
				magnification /= 100.0;
			else
				magnification = 1.0;
		}
		
		// Local setting 76 (default 1). Any value above 0 lets the image be shrunk, or the
		// magnification be capped, so that the image fits the page.
		int fitToPage = CLocalSettings.getIntVal(76, 1);
		
		double pixelSize_mm;
		
		// Determine image size on the page
		if (cdimage == null)
		{
			// Composite print. The frame's layout is painted into one image whose width-to-height
			// proportion follows the printable area.
			Dimension dim = m_ImagePanel.getSize();
			
			// aspectRatio is the page proportion divided by the panel proportion, and
			// getFrameAsSingleImage receives it as widthScale. Example: a 10 x 7.5 in area and a
			// 1000 x 500 px panel give 1.333 x 0.5 = 0.667. Control x positions and widths shrink
			// to two thirds, so the composite comes out near 4:3, like the page.
			double aspectRatio = (pageWidthInches / pageHeightInches) * 
					((double)dim.height / (double)dim.width);
			
			// With a study loaded, the images have a fixed aspect ratio.
			if (m_CStudy != null)
				aspectRatio = CTemplate.getDefaultAspectRatio();
			
			fromSameDate = areImagesFromSameDate();
			
			// Get the max pixel size
			pixelSize_mm = getMaxPixelSize_mm();
			
			double maxPixelSize = pixelSize_mm;
	
			// With mixed image types the composer receives -1. It normalises pixel sizes only when
			// maxPixelSize is above 0, so this skips the step.
			if (numImageTypes > 1)
				maxPixelSize = -1;
			
			final double lineHeight = 2.3760000000000003;
			final int numHeaderPixels = 0;
			final int numFooterPixels = 0;
			int annotationTextHeight = -1;
			// The text height in pixels is lineHeight divided by the pixel size and then by the
			// magnification, with a floor of 10. Example: a pixel size of 0.1 gives 23, and a
			// magnification of 1.2 turns that into 19. A pixel size of 0.001 or less uses 16.
			if (pixelSize_mm > 0.001)
			{
				annotationTextHeight = (int)(lineHeight / pixelSize_mm);
				annotationTextHeight = (int)((double)annotationTextHeight / magnification);
			}
			else
				annotationTextHeight = 16;
			
			if (annotationTextHeight < 10)
				annotationTextHeight = 10;
				
			boolean addCommentAnnotations = true;
			boolean forceRGB = true;
			
			// Get the image
			BufferedImage viewImage = getFrameAsSingleImage(annotationTextHeight, true,
					Color.WHITE, aspectRatio, maxPixelSize, 
					numHeaderPixels, numFooterPixels, true, m_UsePrintCrop, null);
			
			// The composite is wrapped in a new CImage built from a copy of the first viewed
			// image's ImageInfo. The document name and the printed note below use this wrapper.
			ImageInfo imageInfo = new ImageInfo(images.getFirst().getImageInfo());
	
			CImage cimage = new CImage(imageInfo, null);
			cdimage = new CDecodedImage(cimage);
			cdimage.setImage(viewImage);
			
			printAll = true;
		}
		else
			pixelSize_mm = cdimage.getCImage().getDefaultPixelSize_mm();
		
		// Pixel size goes from millimetres to inches through centimetres and points. Example: 0.1
		// mm becomes about 0.003937 in, so a 2000 px wide image measures about 7.87 in on paper.
		PFCmUnit cmunit = new PFCmUnit(pixelSize_mm / 10.0);
		
		double points = cmunit.getPoints();
		PFInchUnit iu = new PFInchUnit();
		iu.setPoints(points);
		double pixelSizeInches = iu.getUnits();
				
		BufferedImage image = cdimage.getImage();
		
		double imageWidthI = image.getWidth() * pixelSizeInches;
		double imageHeightI = image.getHeight() * pixelSizeInches;
		
		// A type-3 image with a magnification above 1 is enlarged when it fits the page. With
		// fit-to-page on, the factor is capped by the smaller page-to-image ratio. Example: a 4 x
		// 3 in image on a 10 x 7 in area allows at most 2.33, so a setting of 2.5 becomes 2.33.
		if (numImageTypes == 1 &&
				images.getFirst().getImageInfo().getImageType() == 3 &&
				magnification > 1.0 &&
				imageWidthI < pageWidthInches &&
				imageHeightI < pageHeightInches)
		{
			double minScaleX = pageWidthInches / imageWidthI;
			double minScaleY = pageHeightInches / imageHeightI;
			
			double minScale = Math.min(minScaleX, minScaleY);
			
			if (fitToPage > 0)
				magnification = Math.min(minScale, magnification);
			
			imageWidthI *= magnification;
			imageHeightI *= magnification;
		}
	
		// Scale the image to page
		double scaleX = pageWidthInches / imageWidthI;
		double scaleY = pageHeightInches / imageHeightI;
		double scale = Math.min(scaleX, scaleY);
	
		if (scale < 1.0 && fitToPage > 0)
		{
			imageWidthI *= scale;
			imageHeightI *= scale;
			magnification = scale;
			// The bitmap is resampled by the same factor, not only its printed size, and
			// finalizers are run again afterwards.
			image = ImageTools.scaleImage(image, scale, 3);
			
			System.runFinalization();
		}
		
		PFImage pfimage = new PFImage();
		
		pfimage.setBufferedImage(image);
		pfimage.setSize(new PFSize(new PFInchUnit(imageWidthI), new PFInchUnit(imageHeightI)));
		
		// Center the image on the page
		PFPoint imagePos = new PFPoint(
					page.getPrintableAreaSize().getWidth().substract(imageWidthI).divide(2.0),
					page.getPrintableAreaSize().getHeight().substract(imageHeightI).divide(2.0));
		
		pfimage.setPosition(imagePos);
		page.add(pfimage);
		
		// Create paragraph and add it to the page
		String scaleString = String.format(Locale.US, "%d", (int)(magnification * 100.0));
		String footerText = "Scale: " + scaleString + "%";	
		PFParagraph paragraphFooter = new PFParagraph();
		paragraphFooter.setText(footerText);
		page.add(paragraphFooter);
		
		// Set the paragraph size
		textHeight = paragraphFooter.getTextHeight();
		
		paragraphFooter.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), textHeight));
		
		// The footer sits one text height below the image's bottom edge, aligned with the image's
		// left side.
		PFUnit textY = imagePos.getY().add(imageHeightI + textHeight.getUnits());
		
		// Place the text below the image
		PFPoint textPos = new PFPoint(imagePos.getX(), textY);
		paragraphFooter.setPosition(textPos);
	
		// Local setting 75 (default 1) decides whether the system print dialog is shown. The page
		// setup dialog is always off.
		boolean showSysDlg = CLocalSettings.getIntVal(75, 1) == 1;
		
		// Set the document name
		document.setDocumentName("Image " + cdimage.getImageID());
		
		document.showPageDialog(false);
		document.showPrintDialog(showSysDlg);
		
		// printPreview runs with the root frame of parent. Any return value other than 2 adds the
		// "image printed" case history note, provided a service was given.
		int retval = document.printPreview((Frame)SwingUtilities.getRoot(parent));
		if (retval != 2 && dentalRecordServices != null)
		{
			dentalRecordServices.insertImagePrintedCaseHistoryNote(cdimage.getCImage(), auser);
		}
	}

	/**
	 * Get the number of images.
	 *
	 * @return The number of images
	 */
	public int getImageCount()
	{
		// Counts the entries of m_Images, not the viewed images that getViewedImages returns, and
		// gives 0 when the list is null.
		return this.m_Images != null ? this.m_Images.size() : 0;
	}
	/**
	 * Builds a footer caption. One distinct image gives its parameter string. Several images give
	 * their shared date-time when all come from the same date, and otherwise "min - max" of their
	 * dates. The first image is read from m_Images, while the counts and dates come from the
	 * viewed images.
	 */
	private String getFooterString()
	{
		int numDiffImages = getNumDifferentImages();
		boolean fromSameDate = areImagesFromSameDate();
	
		String footerText = null;
		
		if(numDiffImages == 1)
		{
			footerText = m_Images.getFirst().getCImage().getImageParamString();
		}
		else
		{
			if(fromSameDate)
			{
				CDecodedImage first = m_Images.getFirst();
				footerText = first.getCImage().getImageDateTime();
			}
			else
			{
				footerText = getMinImageDate() + " - " + getMaxImageDate();
			}
		}
		
		return footerText;
	}

	/**
	 * Stores the currently viewed images to a DICOM AE.
	 *
	 * @param app The currently running application
	 * @param storageAE The storage AE
	 * @param cpatient The patient to store the image
	 */
	public void dicomStorage(IRxApplication app, CDicomAe storageAE, String clientAeTitle, CPatient cpatient)
	{
		// Collects the viewed images and hands them, together with the current study, to the
		// storage dialog. When no image is viewed a warning is shown instead.
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		if (openImages != null && !openImages.isEmpty())
		{
			DicomStorageDlg dicomStorageDlg = new DicomStorageDlg(app, m_BaseProxy,	m_ImagingProxy,
					m_ImagePanel, cpatient, m_CUser, storageAE, clientAeTitle, openImages, m_CStudy, this);
			dicomStorageDlg.setVisible(true);

			// The local list is cleared once setVisible returns.
			openImages.clear();
			openImages = null;
		}
		else
			JOptionPane.showMessageDialog(getMainPanel(), ResImg.E_DICOM_STORAGE_OPEN_IMAGES, 
					ResImg.L_DICOM_STORAGE, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Get the maximum pixel size of the viewed images.
	 * 
	 * @return 'Max. pixel size'
	 */
	protected double getMaxPixelSize_mm()
	{
		// Uses each image's default pixel size, skips null entries and returns 0.0 when nothing is
		// viewed.
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		double max = 0.0;
		for (CDecodedImage cdimage : openImages)
		{
			if (cdimage == null)
				continue;
			
			double size = cdimage.getCImage().getDefaultPixelSize_mm();
			if (size > max)
				max = size;
		}

		openImages.clear();
		openImages = null;

		return max;
	}

	/**
	 * Compares each viewed image's date with the first image's date and stops at the first
	 * difference. An empty view counts as not from the same date.
	 */
	private boolean areImagesFromSameDate()
	{
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		if (openImages != null && !openImages.isEmpty())
		{			
			CDecodedImage firstImage = openImages.getFirst();
			int firstDate = firstImage.getCImage().getImageInfo().getImageDate();		
			boolean fromSameDate = true;
			
			for (CDecodedImage cdimage : openImages)
			{
				int imageDate = cdimage.getCImage().getImageInfo().getImageDate();		
				if(imageDate != firstDate)
				{
					fromSameDate = false;
					
					break;
				}
			}

			openImages.clear();
			openImages = null;
			
			return fromSameDate;
		}

		return false;
	}
    /**
     * Maps the BTN_ IDs to their buttons. createViewButtons fills in 119 and 203, and
     * createSmileDesignButtons fills in the rest. getSmileDesignButton, isSmileDesignViewButton
     * and the command factories read it.
     */
    public HashMap<Integer, AbstractButton> m_SmileDesignButtonIds = new HashMap<Integer, AbstractButton>();

    /**
     * Returns the smallest integer image date among the viewed images, formatted by RxTimeTools,
     * or an empty string when none is viewed. getMaxImageDate mirrors it with the largest date.
     */
    private String getMinImageDate() {
        LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
        getViewedImages(openImages);

        if(openImages!=null && !openImages.isEmpty()) {
            CDecodedImage firstImage = openImages.getFirst();
            int minDate = firstImage.getCImage().getImageInfo().getImageDate();

            for (CDecodedImage cdimage : openImages) {
                int imageDate = cdimage.getCImage().getImageInfo().getImageDate();
                if(imageDate<minDate) minDate = imageDate;
            }

            openImages.clear();
            openImages = null;

            return RxTimeTools.formatDate(minDate);
        }

        return "";
    }

    private String getMaxImageDate() {
        LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
        getViewedImages(openImages);

        if(openImages!=null && !openImages.isEmpty()) {
            CDecodedImage firstImage = openImages.getFirst();
            int maxDate = firstImage.getCImage().getImageInfo().getImageDate();

            for (CDecodedImage cdimage : openImages) {
                int imageDate = cdimage.getCImage().getImageInfo().getImageDate();
                if(imageDate>maxDate) maxDate = imageDate;
            }

            openImages.clear();
            openImages = null;

            return RxTimeTools.formatDate(maxDate);
        }

        return "";
    }

    /**
     * Returns the num different images open
     * @return num different images open
     */
    private int getNumDifferentImages() {
        LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
        getViewedImages(openImages);

        if(openImages!=null && !openImages.isEmpty()) {
            if(openImages.size()==1)
                return 1;

            // Distinct IDs are collected into an array as long as the list. Unused slots stay 0,
            // and only positive IDs are counted. Example: IDs 5, 5, 7 fill the array as [5, 7, 0]
            // and give 2. A single viewed image has already returned 1 above, whatever its ID.
            int[] imageIds = new int[openImages.size()];
            boolean included;
            int id,nextIndex=0;

            for (CDecodedImage cdimage : openImages) {
                id = cdimage.getImageID();
                included = false;

                for(int n=0;n<imageIds.length;n++) {
                    if(id==imageIds[n]) {
                        included = true;
                        break;
                    }
                }

                if(!included) imageIds[nextIndex++] = id;
            }

            int num = 0;
            for(int n=0;n<imageIds.length;n++)
                if(imageIds[n]>0) num++;

            return num;
        }

        return 0;
    }

    /**
     * Exports the single viewed image into the temp directory, with annotations, measurements and
     * implants painted, and starts the target program on that file. With more than one viewed
     * image, or none, a warning is shown and nothing is launched.
     */
    public void launchApplication(LaunchTarget launchTarget, Component source, CPatient cpatient) {
        LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
        this.getViewedImages(openImages);

        if(openImages!=null && !openImages.isEmpty()) {
            if(openImages.size()>1)
            {
                JOptionPane.showMessageDialog(
                        source,
                        ResImg.E_LAUNCH_ONLY_SINGLE,
                        ResImg.L_LAUNCH_APP,
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            CDecodedImage cdimage = openImages.getFirst();

            int                      numImages         = 1;
            int                      nimg              = 1;
            boolean                  askForOverwrite   = false;
            boolean                  writeInfoFile     = false;
            boolean                  burnFooter        = false;
            boolean                  bSendEmail        = false;
            String                   fileName;
            CPerson                  operator          = null;
            CImage                   cimage            = cdimage.getCImage();
            LinkedList<CImplant>     implants          = cimage.getImplants();

            // The paint view is a fresh ImageView forced to show annotations and measurements,
            // independent of the on-screen view's settings.
            ImageView paintView = new ImageView(cdimage);
            paintView.setShowAnnotationsMode(true);
            paintView.setShowMeasurementsMode(true);

            // Each non-deleted implant becomes a 2D shape at the image's calibration scale. When
            // an implant names a source file, its voxel bytes are read from the STL splitter under
            // "geometries/implants/".
            if(implants.size()>0) {
                Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
                ImplantShape2D  implant;
                double pixelSize = cimage.getCalibScale();
                String stlSource;

                if(implants != null) {
                    for(CImplant imp : implants) {
                        if(!imp.isDeleted()) {
                            implant = new ImplantShape2D(imp, pixelSize);
                            stlSource = imp.getImplant().getSourceFile();
                            if(stlSource!=null)
                                implant.setVoxelBytes(m_STLSplitter.getVoxelBytes("geometries/implants/", stlSource));
                            implantShapes.add(implant);
                        }
                    }
                }
                paintView.updateImplants(implantShapes);
            }

            // The file is named after the image ID and keeps the image's own format. A null file
            // name ends the launch without a message.
            fileName = ImgExporter.exportImage(
                        source,
                        FileTools.getTempDir(),
                        Integer.toString(cimage.getImageID()),
                        cdimage,
                        numImages,
                        nimg,
                        0,
                        askForOverwrite,
                        cdimage.getImageInfo().getImageFormat(),
                        m_ImagingProxy,
                        false,
                        false,
                        false,
                        cpatient,
                        operator,
                        paintView,
                        false);
            openImages.clear();
            openImages = null;
            if(fileName==null) return;

            final String launchCommand = launchTarget.getPath();
            final List<String> launchCommands = CommandLine.formatLaunchCommand(launchCommand);

            // A path that contains a space after its first character is wrapped in double quotes,
            // unless it already starts with one.
            if((fileName.indexOf(' ')>0)&&(fileName.charAt(0)!='"')) fileName = '"' + fileName + '"';

            // The target's command-line template is expanded with the frame's current patient and
            // the file name. The program words from formatLaunchCommand are then put in front, so
            // ProcessBuilder receives the executable followed by its arguments.
            LinkedList<String> args = CommandLine.formatCommandLineAsList(launchTarget.getCommandLine(),m_CPatient,fileName,null);
            
            try {
                args.addAll(0, launchCommands);
                ProcessBuilder pb = new ProcessBuilder(args);
                pb.start();
            }
            catch(Throwable e) {
                String msg = "Failed to launch " + launchTarget.getName() + "\n" + launchTarget.getPath() + "\n" + "Command Line: " + args + "\n" + e;
                RxLogWriter.LOG.info(msg,false);
                JOptionPane.showMessageDialog(
                        source,
                        msg,
                        ResImg.L_LAUNCH_APP,
                        JOptionPane.WARNING_MESSAGE);
            }
        }//if(opencdimages...)
        else {
            JOptionPane.showMessageDialog(
                    source,
                    ResImg.E_LAUNCH_OPEN_IMAGES,
                    ResImg.L_LAUNCH_APP,
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Default composite: widthScale 1, no pixel-size normalisation, no header or footer rows and
     * no background fill. Pixels not covered by a view keep the zero value a new BufferedImage
     * starts with, which is black.
     */
    public BufferedImage getFrameAsSingleImage() {
        return getFrameAsSingleImage(
                -1,
                false,
                null,
                1.0,
                -1.0,
                0,
                0,
                false,
                false,
                null);
    }

    /**
     * Paints all viewed images of the frame into one image, keeping their layout
     * @param showAnnotations null to use each view's annotation mode, otherwise forces it on or off
     * @return the composed image
     */
    public BufferedImage getFrameAsSingleImage(
            int             annotationTextHeight,
            boolean         addCommentAnnotations,
            Color           backgroundColor,
            double          widthScale,
            double          maxPixelSize,
            int             numHeaderPixels,
            int             numFooterPixels,
            boolean         forceRGB,
            boolean         usePrintCrop,
            Boolean         showAnnotations)
    {
        // Three passes run over m_ImageControls. The first measures each view's target rectangle
        // and the smallest fit scale, the second paints each view and collects the bounding box,
        // and the third draws into the output. rects and images are indexed by nRect in the same
        // order, so each pass skips exactly the controls without a view image. getLocationOnScreen
        // requires the image panel to be showing on screen.
        Dimension ipSize = m_ImagePanel.getSize();
        Point ipLoc = m_ImagePanel.getLocationOnScreen();
        Rectangle[] rects = new Rectangle[m_ImageControls.size()];
        BufferedImage[] images = new BufferedImage[m_ImageControls.size()];
        Rectangle rect;
        BufferedImage image,viewImage;
        CDecodedImage cdimage = null;
        int w,h;
        double scaleX,scaleY,scale;
        double minScale = 1.0;
        int nRect = 0;
        double imageWidth,imageHeight;
        boolean rgb = false;

        if(forceRGB) rgb = true;

        for(ImageControl ctrl : m_ImageControls) {
            ImageView view = ctrl.getImageView();

            if((view!=null) && (cdimage = view.getViewImage())!=null) {
                // Gives the control's position relative to the image panel. Only x and width are
                // multiplied by widthScale, so a page-proportion correction stretches or squeezes
                // the layout horizontally only.
                Point pt = new Point(ctrl.getLocationOnScreen());
                pt.x -= ipLoc.x;
                pt.y -= ipLoc.y;
                pt.x = (int)(pt.x*widthScale);

                Dimension dim = new Dimension(ctrl.getSize());
                dim.width = (int)(dim.width*widthScale);

                // A 2 px inset on each side keeps the control borders out of the composite.
                pt.x += 2;
                pt.y += 2;

                dim.width -= 4;
                dim.height -= 4;

                rects[nRect++] = new Rectangle(pt.x,pt.y,dim.width,dim.height);

                boolean readOnly = false;
                // With print crop the crop image is used. Otherwise the display image is used, cut
                // to the image crop when cropping is enabled.
                if (usePrintCrop)
                        image = cdimage.getCropImage(readOnly);
                else
                {
                        image = cdimage.getDisplayImage(readOnly);
                        if ( cdimage.imageCropEnabled() )
                                image = cdimage.getImageCroppedImage(image,readOnly);
                }
                imageWidth  = image.getWidth();
                imageHeight = image.getHeight();
                scale       = -1.0;

                // When a positive maximum pixel size is given, an image with finer pixels is
                // measured as if it were downsampled to that size. Example: 0.05 mm against a
                // maximum of 0.1 mm halves its width and height for the fit test.
                if(maxPixelSize>0.0) {
                    double pixelSize_mm = cdimage.getCImage().getPixelSize_mm();
                    if((pixelSize_mm>0.0)&&(pixelSize_mm<maxPixelSize)) {
                        scale = pixelSize_mm/maxPixelSize;
                        if(scale>0.001) {
                            imageWidth  = (int)(imageWidth*scale);
                            imageHeight = (int)(imageHeight*scale);
                        }
                    }
                }

                // minScale ends as the smallest fit ratio below 1 across all views; it starts at
                // 1.0. Example: a 400 x 300 control showing a 1600 x 1200 image gives 0.25.
                scaleX = (double)dim.width/imageWidth;
                scaleY = (double)dim.height/imageHeight;
                scale = Math.min(scaleX,scaleY);
                if(scale>0.0 && scale < minScale) minScale = scale;

                if(view.isRGBImage()) rgb = true;
            }
        }

        // magn is the inverse of minScale, so the whole layout is enlarged until the most shrunk
        // image appears at full size. Example: with 0.25 every rectangle grows four times, so 400
        // x 300 becomes 1600 x 1200. When every image fits at 1:1, magn stays 1.
        double magn = 1.0/minScale;
        // xmin and ymin start at 4095 and are lowered to the leftmost and topmost painted pixel.
        // xmax and ymax grow to the rightmost and bottom edges.
        int xmin = 4095;
        int ymin = 4095;
        int xmax = 0;
        int ymax = 0;
        int alignX;
        int alignY;
        nRect = 0;

        for(ImageControl ctrl : m_ImageControls) {
            ImageView view = ctrl.getImageView();
            if( (view!=null) && ((cdimage = view.getViewImage())!=null) )
            {
                rect = rects[nRect];
                rect.x = (int)(magn*rect.x);
                rect.y = (int)(magn*rect.y);
                rect.width = (int)(magn*rect.width);
                rect.height = (int)(magn*rect.height);

                alignX = view.getAlignmentX();
                alignY = view.getAlignmentY();

                ImageView paintView = new ImageView(cdimage);
                // A null showAnnotations copies each on-screen view's annotation and measurement
                // visibility. A non-null value forces both on or both off.
                if(showAnnotations==null) {
                    paintView.setShowAnnotationsMode(view.getShowAnnotationsMode());
                    paintView.setShowMeasurementsMode(view.getShowMeasurementsMode());
                }
                else {
                    paintView.setShowAnnotationsMode(showAnnotations);
                    paintView.setShowMeasurementsMode(showAnnotations);
                }
                paintView.updateImplants(view.getImplants());
                // The annotation text height is taken for each image from
                // ImagePaintTools.getScaledFontSize before that image is painted.
                annotationTextHeight = ImagePaintTools.getScaledFontSize(cdimage);
                viewImage = ImagePaintTools.getPaintedImage(
                        cdimage,
                        paintView,
                        maxPixelSize,
                        annotationTextHeight,
                        addCommentAnnotations,
                        usePrintCrop,
                        false,
                        false);

                images[nRect] = viewImage;
                nRect++;

                int deltaX = 0;
                int deltaY = 0;
                w = viewImage.getWidth();
                h = viewImage.getHeight();

                // A painted image smaller than its rectangle is placed by the view's alignment: 1
                // means left or top, 2 means right or bottom, and anything else centres it.
                // Example: a 1600 px wide rectangle holding a centred 1200 px image gives deltaX
                // 200.
                if(rect.width>w) {
                    if(alignX==1) // left
                        deltaX = 0;
                    else if(alignX==2) // right
                        deltaX = rect.width - w;
                    else // center
                        deltaX = (rect.width-w)/2;
                }
                if(rect.height>h) {
                    if(alignY==1) // top
                        deltaY = 0;
                    else if(alignY==2) // bottom
                        deltaY = rect.height - h;
                    else // center
                        deltaY = (rect.height-h)/2;
                }

                rect.x += deltaX;
                rect.y += deltaY;

                if(rect.x<xmin) xmin = rect.x;
                if(rect.y<ymin) ymin = rect.y;

                int xright = rect.x + viewImage.getWidth();
                if(xright>xmax) xmax = xright;
                int ybottom = rect.y + viewImage.getHeight();
                if(ybottom>ymax) ymax = ybottom;
            }
        }

        int width,height,deltaWidth,deltaHeight;
        // Subtracting deltaWidth reduces width to xmax - xmin, so the output is exactly the
        // painted bounding box plus 4 px. The header and footer rows are added to the height,
        // which is then rounded up to an even number. Example: a 3200 x 1201 box with no header
        // gives 3204 x 1206.
        width = (int)(ipSize.width*widthScale*magn);
        height = (int)(ipSize.height*magn);
        deltaWidth = width-(xmax-xmin);
        deltaHeight = height-(ymax-ymin);
        width -= deltaWidth;
        height -= deltaHeight;
        width += 4;
        height += numHeaderPixels+numFooterPixels+4;
        if(height%2!=0) height += 1;

        // The output uses grey bytes unless forceRGB is set or any view holds an RGB image.
        int type = BufferedImage.TYPE_BYTE_GRAY;
        if(rgb) type = BufferedImage.TYPE_INT_RGB;
        image = new BufferedImage(
                        width,
                        height,
                        type);

        Graphics2D g = image.createGraphics();
        if(backgroundColor!=null) {
            g.setBackground(backgroundColor);
            g.fillRect(0,0,width,height);
        }

        nRect = 0;
        for(ImageControl ctrl : m_ImageControls) {
            ImageView view = ctrl.getImageView();
            if((view!=null) && (view.getViewImage()!=null)) {
                rect = rects[nRect];
                // Shifting by xmin and ymin moves the bounding box to the origin, and the header
                // rows push every image down.
                rect.x -= xmin;
                rect.y -= ymin;

                rect.y += numHeaderPixels;

                viewImage = images[nRect];
                nRect++;

                RxLogWriter.LOG.debug("MainImageFrame:getFrameAsSingleImage:painting:"+ctrl.getImageView().getCImage().getImageID()+":"+rect.x+":"+rect.y);
                g.drawImage(viewImage,rect.x,rect.y,null);
            }
        }//for(ImageControl...)

        // The graphics context is released before the composite is returned; the caller owns the
        // image.
        g.dispose();

        return image;
    }

    /**
     * Builds the view buttons and, depending on SMILEDESIGN, one of the two annotation button
     * sets, then installs a global key dispatcher.
     */
    private void addToGUI() {
        createViewButtons();

        if(!SMILEDESIGN)
            createAnnotationButtons();
        else
            createAnnotationButtonsSmileDesign();

        // The dispatcher is registered on the application-wide focus manager, so it sees key
        // events for every window. Returning true consumes the key.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
            public boolean dispatchKeyEvent(KeyEvent ke) {
                if(ke.getKeyCode()==KeyEvent.VK_DELETE && ke.getID()==KeyEvent.KEY_PRESSED) {
                    // Delete removes the selected annotations only while no modal dialog is open
                    // and this frame's main panel is showing. onDeleteSelected then gets null as
                    // its event, so there is no button for it to reset.
                    if ( ! UITools.isModalDialogShowing() &&  MainImageFrame.this.m_MainPanel.isShowing() )
                    {
                        onDeleteSelected(null);
                        return true;
                    }
                }//if(ke.getKeyCode()...)
                else if(ke.isAltDown() && ke.getKeyCode()==KeyEvent.VK_P && MainImageFrame.this.m_App != null) {

                    // Alt+P starts the capture only when the current module is an XRayModule;
                    // otherwise the key passes on.
                    IRxModule mod = MainImageFrame.this.m_App.getCurrentModule();
                    if( mod != null ) {
                        if( ! (mod instanceof XRayModule) ) return false;
                    }
                    else
                        return false;

                    try {
                        final XRayModule xRayModule = (XRayModule)mod;
                        if(!xRayModule.m_IntraCamActive){
                            RxLogWriter.LOG.debug("(DEBUG) IntraCam process start request");
                            xRayModule.onCaptureCam();
                            try{
                                // A synthetic release of P is sent after the capture starts. If no
                                // Robot can be created, the AWTException is only logged.
                                Robot robot = new Robot();
                                robot.keyRelease(KeyEvent.VK_P);
                            } catch(AWTException ex) {
                                RxLogWriter.LOG.catching(ex);
                            }
                        }
                        else
                            RxLogWriter.LOG.debug("(DEBUG) IntraCam process still running (m_IntraCamActive)!");
                    }
                    catch(Exception e) {
                        RxLogWriter.LOG.debug("(DEBUG) could not open IntraCam dialog!");
                    }
                    // Alt+P is consumed even when the capture dialog could not be opened.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Creates the zoom, pan and related view buttons, all in m_ZoomingButtons. Smile design mode
     * adds the before/after and contrast buttons; the plain viewer adds actual size, uniform zoom,
     * magnifier and ROI buttons.
     */
    private void createViewButtons() {
        Action action = null;
        AbstractButton button;
        boolean isModeButton = true;

        if(SMILEDESIGN) {
            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                        MainImageFrame.this.setDefaultMode();
                        MainImageFrame.this.m_SmileDesignUI.onBeforeAfter();
                }
            };
            // Before/after is a push button registered under ID 119 (BTN_BEFOREAFTER). It resets
            // all modes before calling the smile design UI. Its mode flag is false, so it never
            // joins m_ViewButtons.
            button = addButton(action, ResImg.loadIcon("i_beforeafter.png",false), ResImg.loadIcon("i_beforeafter_s.png",false), null,
                ResImg.TIP_BEFORE_AFTER,
                m_ZoomingButtons,
                false,
                "ResImg.TIP_BEFORE_AFTER");
            m_SmileDesignButtonIds.put(119,button);
        }

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                    MainImageFrame.this.setZoomToFit();
            }
        };
        // Zoom to fit is registered as a mode button even though it is a push button, so
        // delselectButtons also clears its selection.
        button = addButton(action, ResImg.loadIcon("i_zoom_to_fit.png",!SMILEDESIGN), ResImg.loadIcon("i_zoom_to_fit_s.png",!SMILEDESIGN), null,
            ResImg.L_ZOOM_TO_FIT,
            m_ZoomingButtons,
            isModeButton,
            "ResImg.L_ZOOM_TO_FIT");

        if(!SMILEDESIGN) {
            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                        MainImageFrame.this.onZoomActual();
                }
            };
            button = addButton(action, ResImg.loadIcon("i_zoom_actual.png"), ResImg.loadIcon("i_zoom_actual_s.png"), ResImg.loadIcon("i_zoom_actual_h.png"),
                ResImg.L_ZOOM_ACTUAL,
                m_ZoomingButtons,
                isModeButton,
                "ResImg.L_ZOOM_ACTUAL");

            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                        MainImageFrame.this.onZoomUniform();
                }
            };
            button = addButton(action, ResImg.loadIcon("i_zoom_uniform.png"), ResImg.loadIcon("i_zoom_uniform.png"), ResImg.loadIcon("i_zoom_uniform_h.png"),
                ResImg.L_ZOOM_UNIFORM,
                m_ZoomingButtons,
                isModeButton,
                "ResImg.L_ZOOM_UNIFORM");

            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    MainImageFrame.this.onMagnifierMode(e);
                }
            };
            button = addToggleButton(action, ResImg.loadIcon("i_magnifier.png"), ResImg.loadIcon("i_magnifier_s.png"), ResImg.loadIcon("i_magnifier_h.png"),
                ResImg.L_MAGNIFIER,
                m_ZoomingButtons,
                isModeButton,
                "ResImg.L_MAGNIFIER");
        }

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                    MainImageFrame.this.onPanMode(e);
            }
        };
        // Pan is the default mode. It is selected from the start, and delselectButtons skips it
        // when clearing the other mode buttons, so it stays on alongside other tools.
        m_ButtonPanMode = button = addToggleButton(action, ResImg.loadIcon("i_pan.png",!SMILEDESIGN), ResImg.loadIcon("i_pan_s.png",!SMILEDESIGN), null,
            ResImg.L_PAN,
            m_ZoomingButtons,
            isModeButton,
            "ResImg.L_PAN");
        m_ButtonPanMode.setSelected(true);


        if(SMILEDESIGN) {
            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    MainImageFrame.this.onAdjustContrastMode(e);
                }
            };
            // Registered as ID 203 (BTN_BRIGHTESS) so that the contrast undo listener can find and
            // deselect this button.
            button = addToggleButton(action, ResImg.loadIcon("i_optimize_contrast_8.png",false), ResImg.loadIcon("i_optimize_contrast_8_s.png",false), null,
                ResImg.TIP_ADJUST_CONTRAST,
                m_ZoomingButtons,
                isModeButton,
                "ResImg.TIP_ADJUST_CONTRAST");
            m_SmileDesignButtonIds.put(203,button);
        }

        if(!SMILEDESIGN) {
            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                        MainImageFrame.this.onAdjustROIs(e);
                }
            };
            m_AdjustROIsButton = button = addToggleButton(action, ResImg.loadIcon("icon_roi.png"), ResImg.loadIcon("icon_roi_s.png"), ResImg.loadIcon("icon_roi_h.png"),
                ResImg.TIP_ADJUST_ROI,
                m_ZoomingButtons,
                isModeButton,
                "ResImg.TIP_ADJUST_ROI");
            // ROI button usage is registered for tracking under the same name as its trackName
            // property.
            UsageTrackingTools.register(m_AdjustROIsButton,"ResImg.TIP_ADJUST_ROI");
        }
    }

	// Action that switches to the drawing mode of a given annotation type
	final class ButtonAction extends AbstractAction
	{
		/**
		 * Annotation type handed to onDrawMode. setType lets the smile design corner popups
		 * retarget one button to another tool without replacing its action.
		 */
		public int AnnotationType = 31;

		public ButtonAction(int _annotationType)
		{
			super();
			AnnotationType = _annotationType;
		}

        public void setType(int _annotationType) { AnnotationType = _annotationType; }

		public void actionPerformed(ActionEvent e) {
			onDrawMode(e, AnnotationType);
		}
	}


	/**
	 * Builds the plain viewer's annotation toolbar: calibration and measurement tools go into
	 * m_MeasurementButtons, drawing tools into m_DrawingButtons, and implant dialogs into
	 * m_ImplantButtons. Every button here except the show-annotations and show-measurements
	 * switches is a mode button.
	 */
	private void createAnnotationButtons() {
		Action action = null;
		boolean isModeButton = true;

		if (!SMILEDESIGN)
		{
		// Calibration mode
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onCalibrationMode(e);
			}
		};
		m_CalibrationButton = addToggleButton(action, ResImg.loadIcon("i_measure_calib.png"), ResImg.loadIcon("i_measure_calib_s.png"), ResImg.loadIcon("i_measure_calib_h.png"), ResImg.TIP_MEASURE_CALIB, m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_CALIB");
		} // end of !SMILEDESIGN

		// Generic Implant mode
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 65);
			}
		};
		// The generic implant button is created through addToggleButton so that it joins
		// m_ViewButtons, then taken out of the measurement list. It is put back into a toolbar
		// list only in smile design mode.
		m_GenericImplantButton = addToggleButton(action, ResImg.loadIcon("i_implant_32.png"), ResImg.loadIcon("i_implant_32_s.png"), ResImg.loadIcon("i_implant_32_h.png"), "Implant", m_MeasurementButtons, isModeButton, "Implant");
		m_MeasurementButtons.remove(m_GenericImplantButton);

		AbstractButton button;

		// Angle measurement
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onMeasureAngleMode(e);
			}
		};

		button = addToggleButton(action, ResImg.loadIcon("i_angle_32.png"), ResImg.loadIcon("i_angle_32_s.png"), ResImg.loadIcon("i_angle_32_h.png"), ResImg.TIP_MEASURE_ANGLE, m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_ANGLE");

		// Length measurement
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onMeasureLengthMode(e);
			}
		};

		// The length button keeps a fixed action. The popup below swaps its icons and the polyline
		// flag, and onMeasureLengthMode reads that flag on every click.
		final AbstractButton lengthButton = addToggleButton(action, ResImg.loadIcon("i_length_32.png"), ResImg.loadIcon("i_length_32_s.png"), ResImg.loadIcon("i_length_32_h.png"), ResImg.TIP_MEASURE_LENGTH, m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_LENGTH");

		// Pressing and holding the button or clicking outside its corner arrow opens a popup-menu with options
		MouseListener mouseListener = new MouseAdapter() {
			long down;

			public void mousePressed(MouseEvent me) {
				down = me.getWhen();
			}

			public void mouseReleased(MouseEvent me) {
				// The popup opens when the button was held for more than 500 ms, or when it is
				// released in the lower-right area beyond 25 px in both directions. Other clicks
				// open no popup.
				if(me.getWhen() - down > 500	// mouse button pressed and held
						|| (me.getX() > 25 && me.getY() > 25)	// not clicked on down-arrow-button
				) {
					JPopupMenu popup = new JPopupMenu();
					JMenuItem item = new JMenuItem(ResImg.TIP_MEASURE_LENGTH, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_length_32.png")));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(final ActionEvent ae) {
							// The menu choice is applied later on the event thread, after the
							// popup has closed. It selects the button and reruns length mode as if
							// the button had been clicked.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									lengthButton.setSelected(true);
									lengthButton.setIcon(ResImg.loadIcon("i_length_32.png"));
									lengthButton.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png"));
									m_PolyMeasure = false;
									onMeasureLengthMode(new ActionEvent(lengthButton, ae.getID(), lengthButton.getActionCommand()));
								}
							});
						}
					});

					JMenuItem item_polygon = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png")));
					item_polygon.addActionListener(new ActionListener() {
						public void actionPerformed(final ActionEvent ae) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									lengthButton.setSelected(true);
									lengthButton.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png"));
									lengthButton.setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png"));
									m_PolyMeasure = true;
									onMeasureLengthMode(new ActionEvent(lengthButton, ae.getID(), lengthButton.getActionCommand()));
								}
							});
						}
					});

					popup.add(item);
					popup.add(item_polygon);

					popup.show((Component) me.getSource(), 25, 25);
				}
			}
		};
		// The listener is stored as the corner-menu client property instead of being added to the
		// button. Code that reads that key decides when it receives mouse events.
		lengthButton.putClientProperty("Romexis.cornerMenu", mouseListener);

		if (!SMILEDESIGN)
		{
		// Profile measurement
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onMeasureProfileMode(e);
			}
		};
		addToggleButton(action, ResImg.loadIcon("i_measure_profile.png"), ResImg.loadIcon("i_measure_profile_s.png"), ResImg.loadIcon("i_measure_profile_h.png"), ResImg.TIP_MEASURE_PROFILE, m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_PROFILE");

		// Histogram calculation
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onShowHistogramMode(e);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_measure_histogram.png"), ResImg.loadIcon("i_measure_histogram_s.png"), ResImg.loadIcon("i_measure_histogram_h.png"), ResImg.TIP_MEASURE_HISTOGRAM, m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_HISTOGRAM");
		} // end of !SMILEDESIGN

		// Line / polyline
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The line button reads m_PolyLine at each click to pick type 3 or type 1, so the
				// popup choice persists for later plain clicks.
				onDrawMode(e, (m_PolyLine ? 3 : 1));
			}
		};

		final AbstractButton drawLineButton = addToggleButton(action, ResImg.loadIcon("i_draw_line.png"), ResImg.loadIcon("i_draw_line_s.png"), ResImg.loadIcon("i_draw_line_h.png"), ResImg.TIP_DRAW_LINE, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_LINE");

		// Pressing and holding the button or clicking outside its corner arrow opens a popup-menu with options
		mouseListener = new MouseAdapter() {
			long down;

			public void mousePressed(MouseEvent me) {
				down = me.getWhen();
			}

			public void mouseReleased(MouseEvent me) {
				if(me.getWhen() - down > 500 || me.getX() > 25 && me.getY() > 25) {
					JPopupMenu popup = new JPopupMenu();
					JMenuItem item = new JMenuItem(ResImg.TIP_DRAW_LINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_line.png")));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(final ActionEvent ae) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									drawLineButton.setSelected(true);
									drawLineButton.setIcon(ResImg.loadIcon("i_draw_line.png"));
									drawLineButton.setSelectedIcon(ResImg.loadIcon("i_draw_line_s.png"));
									// onDrawMode receives the type explicitly, so setting
									// m_PolyLine afterwards is fine; the flag matters only for
									// later clicks on the button.
									onDrawMode(new ActionEvent(drawLineButton, ae.getID(), drawLineButton.getActionCommand()), 1);
									m_PolyLine = false;
								}
							});
						}
					});

					JMenuItem item_polygon = new JMenuItem(ResImg.TIP_DRAW_POLYLINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_polyline.png")));
					item_polygon.addActionListener(new ActionListener() {
						public void actionPerformed(final ActionEvent ae) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									drawLineButton.setSelected(true);
									drawLineButton.setIcon(ResImg.loadIcon("i_draw_polyline.png"));
									drawLineButton.setSelectedIcon(ResImg.loadIcon("i_draw_polyline_s.png"));
									onDrawMode(new ActionEvent(drawLineButton, ae.getID(), drawLineButton.getActionCommand()), 3);
									m_PolyLine = true;
								}
							});
						}
					});

					popup.add(item);
					popup.add(item_polygon);

					popup.show((Component) me.getSource(), 25, 25);
				}
			}
		};
		drawLineButton.putClientProperty("Romexis.cornerMenu", mouseListener);

		// Horizontal line
		action = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			onDrawMode(e, 31);
		}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_horiz_line.png"), ResImg.loadIcon("i_draw_horiz_line_s.png"), ResImg.loadIcon("i_draw_horiz_line_h.png"), ResImg.TIP_DRAW_HORIZ_LINE, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_HORIZ_LINE");

		// Vertical line
		action = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			onDrawMode(e, 41);
		}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_vert_line.png"), ResImg.loadIcon("i_draw_vert_line_s.png"), ResImg.loadIcon("i_draw_vert_line_h.png"), ResImg.TIP_DRAW_VERT_LINE, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_VERT_LINE");


		// Arrow
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 2);
			}
		};
		addToggleButton(action, ResImg.loadIcon("i_draw_arrow.png"), ResImg.loadIcon("i_draw_arrow_s.png"), ResImg.loadIcon("i_draw_arrow_h.png"), ResImg.TIP_DRAW_ARROW, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_ARROW");

		// Polyline action, replaced before any button uses it
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 3);
			}
		};

		// Spline
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 5);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_spline.png"), ResImg.loadIcon("i_draw_spline_s.png"), ResImg.loadIcon("i_draw_spline_h.png"), ResImg.TIP_DRAW_SPLINE, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_SPLINE");

		// Rectangle
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 8);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_rectangle.png"), ResImg.loadIcon("i_draw_rectangle_s.png"), ResImg.loadIcon("i_draw_rectangle_h.png"), ResImg.TIP_DRAW_RECT, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_RECT");

		// Ellipse
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 6);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_ellipse.png"), ResImg.loadIcon("i_draw_ellipse_s.png"), ResImg.loadIcon("i_draw_ellipse_h.png"), ResImg.TIP_DRAW_ELLIPSE, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_ELLIPSE");

		// Text
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 11);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_text.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"), ResImg.TIP_DRAW_TEXT, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_TEXT");

		// Select Mode Button
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onSelectAnnotationMode(e);
			}
		};
		m_SelectAnnotationButton = addToggleButton(action, ResImg.loadIcon("i_select_object.png"), ResImg.loadIcon("i_select_object_s.png"), ResImg.loadIcon("i_select_object_h.png"), ResImg.TIP_SELECT_ANNOTATION, m_DrawingButtons, isModeButton, "ResImg.TIP_SELECT_ANNOTATION");

		// Delete selected Annotations
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDeleteSelected(e);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_delete_selected.png"), ResImg.loadIcon("i_delete_selected_s.png"), ResImg.loadIcon("i_delete_selected_h.png"), ResImg.L_DELETE_SELECTED_ANNOTATIONS, m_DrawingButtons, isModeButton, "ResImg.L_DELETE_SELECTED_ANNOTATIONS");

		// Show/Hide Annotations
		isModeButton = false;
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onShowAnnotationsMode(e);
			}
		};
		m_ButtonShowAnnotations = addToggleButton(action, ResImg.loadIcon("i_show_annotations.png"), ResImg.loadIcon("i_show_annotations_s.png"), ResImg.loadIcon("i_show_annotations_h.png"), ResImg.TIP_SHOW_ANNOTATIONS, m_DrawingButtons, isModeButton, "ResImg.TIP_SHOW_ANNOTATIONS");
		// Annotations start visible; setShowAnnotationsMode keeps this button in sync afterwards.
		m_ShowAnnotations = true;
		m_ButtonShowAnnotations.setSelected(m_ShowAnnotations);

		// Show/Hide Measurements
		if (!SMILEDESIGN)
		{
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onShowMeasurementsMode(e);
			}
		};
		m_ButtonShowMeasurements = addToggleButton(action, ResImg.loadIcon("i_show_measurements.png"), ResImg.loadIcon("i_show_measurements_s.png"), ResImg.loadIcon("i_show_measurements_h.png"), ResImg.TIP_SHOW_MEASUREMENTS, m_MeasurementButtons, isModeButton, "ResImg.TIP_SHOW_MEASUREMENTS");
		// Measurements start with the annotation state, which is true at this point.
		m_ButtonShowMeasurements.setSelected(m_ShowAnnotations);
		} // end of !SMILEDESIGN

		// Sketch / freehand drawing
		isModeButton = true;
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onSketchMode(e);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_free_line.png"), ResImg.loadIcon("i_draw_free_line_s.png"), ResImg.loadIcon("i_draw_free_line_h.png"), ResImg.TIP_DRAW_FREE_LINE, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_FREE_LINE");

		// implant dialogs
		if(m_App.isFeatureLicensed(126) || m_App.isFeatureLicensed(104)) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					XRayModule xrayMod = null;
					Cursor restoreCursor0 = null;
					Cursor restoreCursor1 = null;

					// Only an XRayModule may open the library; while it opens, its main
					// panel and the selected image show a wait cursor, restored afterwards.
					if(m_App != null) {
						IRxModule module = m_App.getCurrentModule();
						if (module != null) {
							if (module instanceof XRayModule) {
								xrayMod = (XRayModule) module;
							} else {
								return;
							}
						}
					}

					if(xrayMod != null) {
						restoreCursor0 = xrayMod.getMainPanel().getCursor();
						restoreCursor1 = getSelectedImageControl().getCursor();
						xrayMod.getMainPanel().setCursor(
							Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						getSelectedImageControl().setCursor(
							Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					}
					// The library dialog is shown or hidden to match the button's new selection
					// state, with the button passed as its source.
					m_ImplantActionControl.setImplantLibSource(m_ImplantDlgButton);
					m_ImplantActionControl.setImplantLibDlgVisible(m_ImplantDlgButton.isSelected());
					if(xrayMod != null) {
						if(restoreCursor0 != null) {
							xrayMod.getMainPanel().setCursor(restoreCursor0);
						}
						if(restoreCursor1 != null) {
							getSelectedImageControl().setCursor(restoreCursor1);
						}
					}
				}
			};
			m_ImplantDlgButton = addToggleButton(action, ResImg.loadIcon("i_implant_library.png"), ResImg.loadIcon("i_implant_library_s.png"), ResImg.loadIcon("i_implant_library_h.png"), ResImg.L_IMPLANT_LIBRARY, m_ImplantButtons, isModeButton, "ResImg.L_IMPLANT_LIBRARY");
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_ImplantActionControl.setImplantPropSource(m_ImplantPropDlgButton);
					// When the controller does not show the properties dialog, the button is
					// switched back off.
					if(!m_ImplantActionControl.setImplantPropDlgVisible(m_ImplantPropDlgButton.isSelected())) {
						m_ImplantPropDlgButton.setSelected(false);
					}
				}
			};
			m_ImplantPropDlgButton = addToggleButton(action, ResImg.loadIcon("i_implant_properties_dlg.png"), ResImg.loadIcon("i_implant_properties_dlg_s.png"), ResImg.loadIcon("i_implant_properties_dlg_h.png"), ResImg.L_IMPLANT_PROPERTIES, m_ImplantButtons, isModeButton, "ResImg.L_IMPLANT_PROPERTIES");
		}

		// END implant dialogs

		// Smile design: all measurement buttons go to the drawing buttons
		if (SMILEDESIGN)
		{
			// The generic implant button leads the drawing list, and the measurement buttons are
			// appended after all drawing tools. createAnnotationButtonsSmileDesign differs here:
			// it inserts them right after the implant button.
			m_DrawingButtons.add(0, m_GenericImplantButton);

			for (AbstractButton btn : m_MeasurementButtons)
			{
				m_DrawingButtons.add(btn);
			}
			m_MeasurementButtons.clear();
		}
	}
    
    
    /**
     * Builds the smile design toolbar. It has fewer buttons, groups tools behind corner popups,
     * and uses ButtonAction instances whose type the popups change. The !SMILEDESIGN branches keep
     * calibration, profile, histogram and measurement visibility available for the plain viewer.
     */
    private void createAnnotationButtonsSmileDesign() {
	    javax.swing.Action action = null;
	    
	    boolean isModeButton = true;

		if(!SMILEDESIGN)
		{
		      action = new javax.swing.AbstractAction()
		      {
		        public void actionPerformed(java.awt.event.ActionEvent e)
		        {
		          MainImageFrame.this.onCalibrationMode(e);
		        }
		      };
		    this.m_CalibrationButton = 
		    		addToggleButton(action, ResImg.loadIcon("i_measure_calib.png", false), 
		    				ResImg.loadIcon("i_measure_calib_s.png", false), 
		    				null, ResImg.TIP_MEASURE_CALIB, this.m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_CALIB");
		}
	    
	    // Generic implant
	      action = new javax.swing.AbstractAction()
	      {
	        public void actionPerformed(java.awt.event.ActionEvent e)
	        {
	          MainImageFrame.this.onDrawMode(e, 65);
	        }
	      };
	    m_GenericImplantButton = 
	    		addToggleButton(action, ResImg.loadIcon("i_implant_32.png", false), 
	    				ResImg.loadIcon("i_implant_32_s.png", false), 
	    				null, ResImg.L_IMPLANT, this.m_MeasurementButtons, isModeButton, "ResImg.L_IMPLANT");

	    this.m_MeasurementButtons.remove(m_GenericImplantButton);
	      //------------------   MeasureLength -----------------
	      action = new javax.swing.AbstractAction()
	      {

	        public void actionPerformed(java.awt.event.ActionEvent e)
	        {
	          MainImageFrame.this.onMeasureLengthMode(e);
	        }
	      };

	    // The length button's action is a ButtonAction for type 20, so a plain click goes to
	    // onDrawMode with 20. The popup's angle choice changes the type to 21.
	    final javax.swing.AbstractButton measLengthbutton = 
	    		addToggleButton(new ButtonAction(20), ResImg.loadIcon("i_length_32.png", false), 
	    				ResImg.loadIcon("i_length_32_s.png", false), null, ResImg.TIP_MEASURE_LENGTH, 
	    				this.m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_LENGTH");

	    // Long press or corner click opens a popup with the alternative measurement tools
	    java.awt.event.MouseListener ml1 = new java.awt.event.MouseAdapter()
	    {
	      long down;

	      public void mousePressed(java.awt.event.MouseEvent me) {
	        this.down = me.getWhen();
	        // On platforms where the popup trigger arrives with the press, the release logic runs
	        // immediately.
	        if (me.isPopupTrigger())
	          mouseReleased(me);
	      }

	      public void mouseReleased(java.awt.event.MouseEvent me)
	      {
	        if ((me.isPopupTrigger()) || (me.getWhen() - this.down > 500L) || ((me.getX() > 25) && (me.getY() > 25))) {
	          javax.swing.JPopupMenu pop = new javax.swing.JPopupMenu();

	          javax.swing.JMenuItem it1 = new javax.swing.JMenuItem(ResImg.TIP_MEASURE_LENGTH, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_length_32.png", false)));
	          it1.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {
	                public void run()
	                {
	                  measLengthbutton.setSelected(true);
	                  measLengthbutton.setIcon(ResImg.loadIcon("i_length_32.png", false));
	                  measLengthbutton.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png", false));
	                  measLengthbutton.setToolTipText(ResImg.TIP_MEASURE_LENGTH);
	                  MainImageFrame.this.m_PolyMeasure = false;
	                  ((MainImageFrame.ButtonAction)measLengthbutton.getAction()).setType(20);
	                  MainImageFrame.this.onMeasureLengthMode(new java.awt.event.ActionEvent(measLengthbutton, ae.getID(), measLengthbutton.getActionCommand()));
	                }
	              });
	            }
	          });
	          javax.swing.JMenuItem it2 = new javax.swing.JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png", false)));

	          it2.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {
	                public void run()
	                {
	                  measLengthbutton.setSelected(true);
	                  measLengthbutton.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png", false));
	                  measLengthbutton.setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png", false));
	                  measLengthbutton.setToolTipText(ResImg.TIP_MEASURE_LENGTH_POLYLINE);
	                  ((MainImageFrame.ButtonAction)measLengthbutton.getAction()).setType(20);
	                  MainImageFrame.this.m_PolyMeasure = true;
	                  MainImageFrame.this.onMeasureLengthMode(new java.awt.event.ActionEvent(measLengthbutton, ae.getID(), measLengthbutton.getActionCommand()));
	                }
	              });
	            }
	          });
	          javax.swing.JMenuItem it3 = new javax.swing.JMenuItem(ResImg.TIP_MEASURE_ANGLE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_angle_32.png", false)));

	          it3.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {
	                public void run()
	                {
	                  measLengthbutton.setSelected(true);
	                  measLengthbutton.setIcon(ResImg.loadIcon("i_angle_32.png", false));
	                  measLengthbutton.setSelectedIcon(ResImg.loadIcon("i_angle_32_s.png", false));
	                  measLengthbutton.setToolTipText(ResImg.TIP_MEASURE_ANGLE);
	                  ((MainImageFrame.ButtonAction)measLengthbutton.getAction()).setType(21);
	                  MainImageFrame.this.m_PolyMeasure = false;
	                  MainImageFrame.this.onMeasureAngleMode(new java.awt.event.ActionEvent(measLengthbutton, ae.getID(), measLengthbutton.getActionCommand()));
	                }
	              });
	            }
	          });
	          pop.add(it1);
	          pop.add(it2);
	          pop.add(it3);

	          pop.show((java.awt.Component)me.getSource(), 25, 25);
	        }
	      }
	    };
	    measLengthbutton.putClientProperty("Romexis.cornerMenu", ml1);
	    

	   	if (!SMILEDESIGN)
	   	{
		      action = new javax.swing.AbstractAction()
		      {
		        public void actionPerformed(java.awt.event.ActionEvent e)
		        {
		          MainImageFrame.this.onMeasureProfileMode(e);
		        }
		      };
		      javax.swing.AbstractButton button = 
		      		addToggleButton(action, ResImg.loadIcon("i_measure_profile.png", false), 
		      				ResImg.loadIcon("i_measure_profile_s.png", false), 
		      				ResImg.loadIcon("i_measure_profile_h.png", false), 
		      				ResImg.TIP_MEASURE_PROFILE, this.m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_PROFILE");
	
		      action = new javax.swing.AbstractAction()
		      {
		        public void actionPerformed(java.awt.event.ActionEvent e)
		        {
		          MainImageFrame.this.onShowHistogramMode(e);
		        }
		      };
		      button = 
		      		addToggleButton(action, ResImg.loadIcon("i_measure_histogram.png", false), 
		      				ResImg.loadIcon("i_measure_histogram_s.png", false), 
		      				ResImg.loadIcon("i_measure_histogram_h.png", false), 
		      				ResImg.TIP_MEASURE_HISTOGRAM, this.m_MeasurementButtons, isModeButton, ResImg.TIP_MEASURE_HISTOGRAM);
	   	}

	      // Drawing buttons
	    addToggleButton(new ButtonAction(31), ResImg.loadIcon("i_draw_horiz_line.png", false), 
	    				ResImg.loadIcon("i_draw_horiz_line_s.png", false), null, 
	    				ResImg.TIP_DRAW_HORIZ_LINE, this.m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_HORIZ_LINE");

	    addToggleButton(new ButtonAction(41), ResImg.loadIcon("i_draw_vert_line.png", false), 
	    				ResImg.loadIcon("i_draw_vert_line_s.png", false), null, 
	    				ResImg.TIP_DRAW_VERT_LINE, this.m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_VERT_LINE");

	    addToggleButton(new ButtonAction(5), ResImg.loadIcon("i_draw_spline.png", false), 
	    				ResImg.loadIcon("i_draw_spline_s.png", false), null, 
	    				ResImg.TIP_DRAW_SPLINE, this.m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_SPLINE");

	    // One button stands for four figure tools and starts as arrow (type 2). The popup switches
	    // it between types 1, 2, 8 and 6 and updates its icons, tooltip and ButtonAction type, so
	    // later clicks keep the last choice.
	    final javax.swing.AbstractButton drawFiguresBtn = 
	    		addToggleButton(new ButtonAction(2), ResImg.loadIcon("i_draw_arrow.png", false), 
	    						ResImg.loadIcon("i_draw_arrow_s.png", false), null, 
	    						ResImg.TIP_DRAW_ARROW, this.m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_ARROW");
	    // Long press or corner click opens a popup with the alternative figure tools
	    java.awt.event.MouseListener ml2 = new java.awt.event.MouseAdapter()
	    {
	      long down;

	      public void mousePressed(java.awt.event.MouseEvent me)
	      {
	        this.down = me.getWhen();
	        if (me.isPopupTrigger())
	          mouseReleased(me);
	      }

	      public void mouseReleased(java.awt.event.MouseEvent me)
	      {
	        if ((me.isPopupTrigger()) || (me.getWhen() - this.down > 500L) || ((me.getX() > 25) && (me.getY() > 25))) {
	          RxLogWriter.LOG. debug("Line Draw Button Long/Corner Press");
	          JPopupMenu pop = new javax.swing.JPopupMenu();
	          javax.swing.JMenuItem it0 = new javax.swing.JMenuItem(ResImg.TIP_DRAW_LINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_line.png")));
	          it0.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {


	                public void run()
	                {
	                  drawFiguresBtn.setSelected(true);
	                  drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_line.png"));
	                  drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_line_h.png"));
	                  drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_line_h.png"));
	                  drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_line_s.png"));
	                  drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_LINE);
	                  MainImageFrame.this.m_PolyLine = false;

	                  ((MainImageFrame.ButtonAction)drawFiguresBtn.getAction()).setType(1);
	                  MainImageFrame.this.onDrawMode(new java.awt.event.ActionEvent(drawFiguresBtn, ae.getID(),drawFiguresBtn.getActionCommand()), 1);
	                }
	              });
	            }
	          });
	          JMenuItem it1 = new javax.swing.JMenuItem(ResImg.TIP_DRAW_ARROW, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_arrow.png")));
	          it1.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {


	                public void run()
	                {
	                  drawFiguresBtn.setSelected(true);
	                  drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_arrow.png"));
	                  drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_arrow_h.png"));
	                  drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_arrow_h.png"));
	                  drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_arrow_s.png"));
	                  drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_ARROW);
	                  MainImageFrame.this.m_PolyLine = false;

	                  ((MainImageFrame.ButtonAction)drawFiguresBtn.getAction()).setType(2);
	                  MainImageFrame.this.onDrawMode(new java.awt.event.ActionEvent(drawFiguresBtn, ae.getID(),drawFiguresBtn.getActionCommand()), 2);
	                }
	              });
	            }
	          });
	          JMenuItem it2 = new javax.swing.JMenuItem(ResImg.TIP_DRAW_RECT, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_rectangle.png", false)));
	          it2.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {


	                public void run()
	                {
	                  drawFiguresBtn.setSelected(true);
	                  drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_rectangle.png", false));
	                  drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_rectangle_h.png", false));
	                  drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_rectangle_h.png", false));
	                  drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_rectangle_s.png", false));
	                  drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_RECT);
	                  MainImageFrame.this.m_PolyLine = false;

	                  ((MainImageFrame.ButtonAction)drawFiguresBtn.getAction()).setType(8);
	                  MainImageFrame.this.onDrawMode(new java.awt.event.ActionEvent(drawFiguresBtn, ae.getID(),drawFiguresBtn.getActionCommand()), 8);
	                }
	              });
	            }
	          });
	          JMenuItem it3 = new javax.swing.JMenuItem(ResImg.TIP_DRAW_ELLIPSE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_ellipse.png", false)));
	          it3.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {


	                public void run()
	                {
	                  drawFiguresBtn.setSelected(true);
	                  drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_ellipse.png"));
	                  drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_ellipse_h.png"));
	                  drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_ellipse_h.png"));
	                  drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_ellipse_s.png"));
	                  drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_ELLIPSE);
	                  MainImageFrame.this.m_PolyLine = false;

	                  ((MainImageFrame.ButtonAction)drawFiguresBtn.getAction()).setType(6);
	                  MainImageFrame.this.onDrawMode(new java.awt.event.ActionEvent(drawFiguresBtn, ae.getID(),drawFiguresBtn.getActionCommand()), 6);
	                }
	              });
	            }
	          });
	          pop.add(it0);
	          pop.add(it1);
	          pop.add(it2);
	          pop.add(it3);
	          pop.show((java.awt.Component)me.getSource(), 25, 25);
	        }
	      }
	    };
	    drawFiguresBtn.putClientProperty("Romexis.cornerMenu", ml2);

	    action = new javax.swing.AbstractAction()
	    {
	      public void actionPerformed(java.awt.event.ActionEvent e)
	      {
	        MainImageFrame.this.onDrawMode(e, 11);
	      }
	    };
	    addToggleButton(action, ResImg.loadIcon("i_draw_text.png", false), 
	    				ResImg.loadIcon("i_draw_text_s.png", false), null, 
	    				ResImg.TIP_DRAW_TEXT, this.m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_TEXT");

	    action = new javax.swing.AbstractAction() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				MainImageFrame.this.onSelectAnnotationMode(e);
			}
		};
	    this.m_SelectAnnotationButton = addToggleButton(action, ResImg.loadIcon("i_select_object.png", false), 
	    								ResImg.loadIcon("i_select_object_s.png", false), null, 
	    								ResImg.TIP_SELECT_ANNOTATION, this.m_DrawingButtons, isModeButton, "ResImg.TIP_SELECT_ANNOTATION");
	    
	    action = new javax.swing.AbstractAction() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				MainImageFrame.this.onDeleteSelected(e);
			}
		};
	    this.m_DeleteAnnotationButton = 
	    		addToggleButton(action, ResImg.loadIcon("i_delete_selected.png", false), 
	    				ResImg.loadIcon("i_delete_selected_s.png", false), null, 
	    				ResImg.L_DELETE_SELECTED_ANNOTATIONS, this.m_DrawingButtons, isModeButton, "ResImg.L_DELETE_SELECTED_ANNOTATIONS");
	    
	    action = new javax.swing.AbstractAction()
	    {
	      public void actionPerformed(java.awt.event.ActionEvent e)
	      {
	        MainImageFrame.this.onShowAnnotationsMode(e);
	      }
	    };
	    isModeButton = false;
	    this.m_ButtonShowAnnotations = 
	    		addToggleButton(action, ResImg.loadIcon("i_show_annotations.png", false), 
	    				ResImg.loadIcon("i_show_annotations_s.png", false), null, 
	    				ResImg.TIP_SHOW_ANNOTATIONS, this.m_DrawingButtons, isModeButton, "ResImg.TIP_SHOW_ANNOTATIONS");
	    this.m_ShowAnnotations = true;
	    this.m_ButtonShowAnnotations.setSelected(this.m_ShowAnnotations);
	    // In smile design mode the show-annotations button is built and its state set, but it is
	    // left out of the toolbar lists.
	    if (SMILEDESIGN)
	    	this.m_DrawingButtons.remove(this.m_ButtonShowAnnotations);

	    if (!SMILEDESIGN) 
	    {
		    action = new javax.swing.AbstractAction()
		    {
		      public void actionPerformed(java.awt.event.ActionEvent e)
		      {
		        MainImageFrame.this.onShowMeasurementsMode(e);
		      }
		    };
		    this.m_ButtonShowMeasurements = addToggleButton(action, 
		    								ResImg.loadIcon("i_show_measurements.png"), 
		    								ResImg.loadIcon("i_show_measurements_s.png"), 
		    								ResImg.loadIcon("i_show_measurements_h.png"), 	
		    								ResImg.TIP_SHOW_MEASUREMENTS, this.m_MeasurementButtons, isModeButton, "ResImg.TIP_SHOW_MEASUREMENTS");

		    this.m_ButtonShowMeasurements.setSelected(this.m_ShowAnnotations);
	    }

	    // Implant buttons
		if (m_App.isFeatureLicensed(126) || m_App.isFeatureLicensed(104))
		{
	
			// Unlike the plain viewer versions, these actions set no wait cursor and do not check
			// the current module.
			action = new javax.swing.AbstractAction() {
	
				public void actionPerformed(java.awt.event.ActionEvent e) {
					MainImageFrame.this.m_ImplantActionControl.setImplantLibSource(MainImageFrame.this.m_ImplantDlgButton);
					MainImageFrame.this.m_ImplantActionControl.setImplantLibDlgVisible(MainImageFrame.this.m_ImplantDlgButton.isSelected());
				}
			};
			m_ImplantDlgButton = 
					addToggleButton(action, 
							ResImg.loadIcon("i_implant_library.png"), ResImg.loadIcon("i_implant_library_s.png"), 
							ResImg.loadIcon("i_implant_library_h.png"), ResImg.L_IMPLANT_LIBRARY, this.m_ImplantButtons, isModeButton, "ResImg.L_IMPLANT_LIBRARY");
	
			action = new javax.swing.AbstractAction() {
	
				public void actionPerformed(java.awt.event.ActionEvent e) {
					MainImageFrame.this.m_ImplantActionControl.setImplantPropSource(MainImageFrame.this.m_ImplantPropDlgButton);
					if (!MainImageFrame.this.m_ImplantActionControl.setImplantPropDlgVisible(MainImageFrame.this.m_ImplantPropDlgButton.isSelected())) {
						MainImageFrame.this.m_ImplantPropDlgButton.setSelected(false);
					}
				}
			};
			m_ImplantPropDlgButton = 
					addToggleButton(action, 
							ResImg.loadIcon("i_implant_properties_dlg.png"), ResImg.loadIcon("i_implant_properties_dlg_s.png"), 
							ResImg.loadIcon("i_implant_properties_dlg_h.png"), ResImg.L_IMPLANT_PROPERTIES, this.m_ImplantButtons, isModeButton, "ResImg.L_IMPLANT_PROPERTIES");
		}

		// In smile design mode the implant and measurement buttons move to the front of the drawing buttons
		if (SMILEDESIGN)
		{
			m_DrawingButtons.add(0, m_GenericImplantButton);
			
			// Measurement buttons are inserted right after the generic implant button in their
			// original order: the first at index 1, the second at 2, and so on.
			for(int i = 0; i < m_MeasurementButtons.size(); i++)
			{
				AbstractButton btn = m_MeasurementButtons.get(i);
				m_DrawingButtons.add(i + 1, btn);
			}
			m_MeasurementButtons.clear();
		}
	}

  /**
   * Receives every smile design event. createSmileDesignButtons sets it; until then it is null,
   * and onSmileAction and setShowMeasurementsMode forward nothing.
   */
  ActionListener m_SmileDesignActionListener = null;

  /**
   * Builds an action-less button sized exactly to its icon. The pressed state shows the selected
   * icon, and rollover falls back to it when no rollover icon is given. icon must not be null,
   * because its image is read without a check.
   */
  public static JButton createPlainButton(ImageIcon icon, ImageIcon selectedIcon,
      ImageIcon rolloverIcon) {
    JButton button = new JButton();
    button.setIcon(icon);
    button.setSelectedIcon(selectedIcon);
    button.setPressedIcon(selectedIcon);
    if (rolloverIcon != null)
      button.setRolloverIcon(rolloverIcon);
    else
      button.setRolloverIcon(selectedIcon);
    button.setRolloverSelectedIcon(selectedIcon);

    button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
    Image image = icon.getImage();
    int w = image.getWidth(null);
    int h = image.getHeight(null);

    button.setMinimumSize(new Dimension(w, h));
    button.setPreferredSize(new Dimension(w, h));
    button.setMaximumSize(new Dimension(w, h));

    button.setOpaque(false);

    return button;
  }

  /**
   * Create a toggle button with all default settings
   */
  private JToggleButton addToggleButton(Action action, ImageIcon icon, ImageIcon selectedIcon,
      ImageIcon rolloverIcon, String toolTip, LinkedList<AbstractButton> buttonList,
      boolean isModeButton, String textForTracking) {
    // The tooltip is also stored as the action's short description, which a button built from that
    // action uses as its tooltip.
    action.putValue(Action.SHORT_DESCRIPTION, toolTip);
    JToggleButton button = new JToggleButton(action);
    button.setToolTipText(toolTip);
    button.setIcon(icon);
    button.setSelectedIcon(selectedIcon);
    button.setPressedIcon(selectedIcon);
    if (rolloverIcon != null)
      button.setRolloverIcon(rolloverIcon);
    else
      button.setRolloverIcon(selectedIcon);
    button.setRolloverSelectedIcon(selectedIcon);

    button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
    button.putClientProperty("trackName", textForTracking);
    // buttonList may be null, as it is for the clone brush. isModeButton adds the button to
    // m_ViewButtons so that delselectButtons makes it exclusive.
    if (buttonList != null)
      buttonList.add(button);
    if (isModeButton)
      m_ViewButtons.add(button);
    if (icon != null) {
      Image image = icon.getImage();
      int w = image.getWidth(null);
      int h = image.getHeight(null);
      // Icons wider than 32 px are halved for the button size. Example: a 64 x 64 icon gives a 32
      // x 32 button, while a 32 x 32 icon keeps its size.
      if (w > 32) {
        w = w / 2;
        h = h / 2;
      }
      button.setMinimumSize(new Dimension(w, h));
      button.setPreferredSize(new Dimension(w, h));
      button.setMaximumSize(new Dimension(w, h));
    }
    button.setOpaque(false);

    return button;
  }

  /**
   * Create a push button with all default settings
   */
  private JButton addButton(Action action, ImageIcon icon, ImageIcon selectedIcon,
      ImageIcon rolloverIcon, String toolTip, LinkedList<AbstractButton> buttonList,
      boolean isModeButton, String textForTracking) {
    // Push-button counterpart of addToggleButton. Here both buttonList and icon must be non-null,
    // because both are used without checks.
    action.putValue(Action.SHORT_DESCRIPTION, toolTip);
    JButton button = new JButton(action);
    button.setIcon(icon);
    button.setSelectedIcon(selectedIcon);
    button.setPressedIcon(selectedIcon);
    if (rolloverIcon != null)
      button.setRolloverIcon(rolloverIcon);
    else
      button.setRolloverIcon(selectedIcon);
    button.setRolloverSelectedIcon(selectedIcon);

    button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
    button.putClientProperty("trackName", textForTracking);
    buttonList.add(button);
    if (isModeButton) {
      m_ViewButtons.add(button);
    }
    Image image = icon.getImage();
    int w = image.getWidth(null);
    int h = image.getHeight(null);

    button.setMinimumSize(new Dimension(w, h));
    button.setPreferredSize(new Dimension(w, h));
    button.setMaximumSize(new Dimension(w, h));

    button.setOpaque(false);

    return button;
  }

  /**
   * Zoom in, zoom out, magnifier, flashlight and pan all follow the same pattern. Each reads the
   * pressed button's new state, applies it to every control, then clears the other mode buttons.
   */
  private void onZoomInMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setZoomInMode(bSelected);
    delselectButtons(source);
  }

  private void onZoomOutMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setZoomOutMode(bSelected);
    delselectButtons(source);
  }

  public void onZoomUniform() {
    setUniformScaling(3);
    setUniformScaling(1);
    setUniformScaling(2);
    setUniformScaling(4);
    setUniformScaling(5);

    m_MainPanel.repaint();
  }

  private void onZoomActual() {
    for (ImageControl ctrl : m_ImageControls)
      ctrl.zoomActual();
    // m_OverviewButton exists only after createSmileDesignButtons has run. While it is null,
    // delselectButtons returns at its null check and nothing is deselected.
    delselectButtons(m_OverviewButton);
    m_MainPanel.repaint();
  }

  private void onMagnifierMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    // Every mode switch calls onModeChangeStarted first, so any pending contrast undo listener is
    // dropped whenever another tool starts.
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setMagnifierMode(bSelected);
    delselectButtons(source);
  }

  private void onShowOverviewMode(ActionEvent e) {
  }

  private void onFlashlightMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setFlashlightMode(bSelected);
    delselectButtons(source);
  }

  private void onFlashlightSetup(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setFlashlightSetupMode(bSelected);
    delselectButtons(source);
  }

  private void onPanMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setPanMode(bSelected);
    delselectButtons(source);
  }

  /**
   * While contrast mode is on, image processing operations are disallowed on every control, and
   * the controls do not refresh the main frame.
   */
  private void onAdjustContrastMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    boolean showOkCancelPanel = false;
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls) {
      ctrl.setRefreshMainFrame(false);
      ctrl.setAdjustContrastBrightnessMode(bSelected, false);
      ctrl.setAllowIPoperations(!bSelected);
    }
    delselectButtons(source);

    // only for SmileDesign
    if (SMILEDESIGN) {
      // onModeChangeStarted above has already removed any old listener. Turning the mode on
      // registers a fresh one; turning it off finds nothing left to remove.
      if (bSelected)
        addUndoListenerAdjustContrastMode();
      else
        removeUndoListenerAdjustContrastMode();
    }
  }

  /**
   * Removes the contrast and brightness undo listener when another mode is started
   */
  @Override
  protected void onModeChangeStarted() {
    RxLogWriter.LOG.debug("MainImageFrame::onModeChangeStarted()");
    removeUndoListenerAdjustContrastMode();
  }

  private void removeUndoListenerAdjustContrastMode() {
    RxLogWriter.LOG.debug("MainImageFrame::removeUndoListenerAdjustContrastMode");
    // The field is cleared only when the smile design undo manager exists; without one the
    // listener reference is kept.
    if (m_UndoManagerListenerAdjustContrastMode != null) {
      UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
      if (mgr != null) {
        mgr.removeUndoListener(m_UndoManagerListenerAdjustContrastMode);
        m_UndoManagerListenerAdjustContrastMode = null;
      }
    }
  }

  private void addUndoListenerAdjustContrastMode() {
    UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
    if (mgr != null) {
      if (m_UndoManagerListenerAdjustContrastMode != null)
        mgr.removeUndoListener(m_UndoManagerListenerAdjustContrastMode);

      // When an undo or redo starts, contrast mode is switched off on every control and button 203
      // is deselected. The finished callbacks only log.
      m_UndoManagerListenerAdjustContrastMode = new IUndoManagerListener() {

        @Override
        public void onRedoStarted() {
          RxLogWriter.LOG.debug("MainImageFrame.onRedoStarted");
          for (ImageControl ctrl : m_ImageControls) {
            ctrl.setRefreshMainFrame(false);
            ctrl.setAdjustContrastBrightnessMode(false, false);
            ctrl.setAllowIPoperations(true);
          }
          AbstractButton btn = getSmileDesignButton(203);
          if (btn != null) {
            btn.setSelected(false);
          }
        }

        @Override
        public void onRedoFinished() {
          RxLogWriter.LOG.debug("MainImageFrame.onRedoFinished");
        }

        @Override
        public void onUndoStarted() {
          RxLogWriter.LOG.debug("MainImageFrame.onUndoStarted C&B listener >");

          // make sure, that contrast&brightness is faded out
          for (ImageControl ctrl : m_ImageControls) {
            ctrl.setRefreshMainFrame(false);
            ctrl.setAdjustContrastBrightnessMode(false, false);
            ctrl.setAllowIPoperations(true);
          }
          AbstractButton btn = getSmileDesignButton(203);
          if (btn != null) {
            btn.setSelected(false);

          }
          RxLogWriter.LOG.debug("MainImageFrame.onUndoStarted C&B listener <");
        }

        @Override
        public void onUndoFinished() {
          RxLogWriter.LOG.debug("MainImageFrame.onUndoFinished");
        }
      };

      mgr.addUndoListener(m_UndoManagerListenerAdjustContrastMode);
    }
  }

  private void removeUndoListenerCloneBrushMode() {
    if (m_UndoManagerListenerCloneBrushMode != null) {
      UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
      if (mgr != null) {
        mgr.removeUndoListener(m_UndoManagerListenerCloneBrushMode);
        m_UndoManagerListenerCloneBrushMode = null;
      }
    }
  }

  private void addUndoListenerCloneBrushMode() {

    UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
    if (mgr != null) {
      if (m_UndoManagerListenerCloneBrushMode != null)
        mgr.removeUndoListener(m_UndoManagerListenerCloneBrushMode);

      m_UndoManagerListenerCloneBrushMode = new IUndoManagerListener() {

        @Override
        public void onRedoStarted() {
          RxLogWriter.LOG.debug("MainImageFrame.onRedoStarted CloneBrush listener");
          // If the clone brush button (202) is on when an undo or redo starts, doClick runs its
          // action, so onSmileAction reports the change. setSelected(false) then makes sure the
          // button ends off.
          JToggleButton btn =
              (JToggleButton) getSmileDesignButton(202);
          if (btn != null && btn.isSelected()) {
            // Toggle button
            btn.doClick();
            btn.setSelected(false);

            RxLogWriter.LOG
                .debug("CloneBrush btn:" + btn + " selected: " + btn.isSelected());
          }
        }

        @Override
        public void onRedoFinished() {
          RxLogWriter.LOG.debug("MainImageFrame.onRedoFinished");
        }

        @Override
        public void onUndoStarted() {
          RxLogWriter.LOG.debug("MainImageFrame.onUndoStarted CloneBrush listener");
          JToggleButton btn =
              (JToggleButton) getSmileDesignButton(202);
          if (btn != null && btn.isSelected()) {
            // Toggle button
            btn.doClick();
            btn.setSelected(false);

            RxLogWriter.LOG
                .debug("CloneBrush btn:" + btn + " selected: " + btn.isSelected());
          }
        }

        @Override
        public void onUndoFinished() {
          RxLogWriter.LOG.debug("MainImageFrame.onUndoFinished");
        }
      };

      mgr.addUndoListener(m_UndoManagerListenerCloneBrushMode);
    }
  }

  /**
   * Print crop editing sets m_UsePrintCrop, which wsPrint reads. The flag is written only inside
   * the loop, so with no controls it keeps its previous value.
   */
  private void onAdjustPrintCrop(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    boolean showOkCancelPanel = false;
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls) {
      ctrl.setRefreshMainFrame(false);
      ctrl.setAdjustPrintCrop(bSelected, false);
      m_UsePrintCrop = bSelected;
    }
    delselectButtons(source);
  }

  /**
   * ROI adjustment always makes annotations visible, whichever way the button was toggled.
   */
  private void onAdjustROIs(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setAdjustROIs(bSelected);
    delselectButtons(source);
    // show the annotations
    setShowAnnotationsMode(true);
  }

  private void onCalibrationMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();

    // The smile design UI learns about calibration before the controls switch mode.
    // onCalibrationModeFinished later restores its intra-oral view, teeth and smile.
    if (SMILEDESIGN && m_SmileDesignUI != null) {
      m_SmileDesignUI.onCalibrationModeStarted(bSelected);
    }

    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setCalibrationMode(bSelected);
    delselectButtons(source);

    // repaint the annotations
    m_ShowAnnotations = true;
    setShowAnnotationsMode(true);

    // set the measurements visible
    setShowMeasurementsMode(true);

  }

  @Override
  public void onCalibrationModeFinished() {
    if (SMILEDESIGN && m_SmileDesignUI != null) {
      m_SmileDesignUI.onShowIntraOral(1);
      m_SmileDesignUI.showTeeth(true);
      m_SmileDesignUI.showSmile(true);
    }
  }

  /**
   * The measurement handlers end by forcing annotations and measurements visible, so new
   * measurements appear on screen.
   */
  private void onMeasureAngleMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setMeasureAngleMode(bSelected);
    delselectButtons(source);

    // repaint the annotations
    m_ShowAnnotations = true;
    setShowAnnotationsMode(true);

    // set the measurements visible
    setShowMeasurementsMode(true);

  }

  private void onMeasureLengthMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls) {
      // The polyline flag chosen in the popup is pushed to each control together with the mode.
      ctrl.setMeasureLengthMode(bSelected);
      ctrl.setPolyMeasure(m_PolyMeasure);
    }
    delselectButtons(source);

    // repaint the annotations
    m_ShowAnnotations = true;
    setShowAnnotationsMode(true);

    // set the measurements visible
    setShowMeasurementsMode(true);

  }
  
  private void onMeasureProfileMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls) {
      ctrl.setMeasureProfileMode(bSelected);
      // Profile mode disallows image processing operations while it is on and allows them again
      // when it is turned off; histogram mode below does the same.
      ctrl.setAllowIPoperations(!bSelected);
    }
    delselectButtons(source);

    // repaint the annotations
    m_ShowAnnotations = true;
    setShowAnnotationsMode(true);

    // set the measurements visible
    setShowMeasurementsMode(true);
  }

  private void onShowHistogramMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    onModeChangeStarted();
    for (ImageControl ctrl : m_ImageControls) {
      ctrl.setShowHistogramMode(bSelected);
      ctrl.setAllowIPoperations(!bSelected);
    }
    delselectButtons(source);

    // repaint the annotations
    m_ShowAnnotations = true;
    setShowAnnotationsMode(true);

    // set the measurements visible
    setShowMeasurementsMode(true);
  }

  private void onSelectAnnotationMode(ActionEvent e) {
    onModeChangeStarted();
    AbstractButton source = (AbstractButton) e.getSource();
    boolean bSelected = source.isSelected();
    for (ImageControl ctrl : m_ImageControls)
      ctrl.setAnnotationSelectionMode(bSelected);
    delselectButtons(source);
  }

  private void onShowAnnotationsMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    setShowAnnotationsMode(source.isSelected());
  }

  /**
   * Package-private entry point used by the mode handlers and by actionModeChangePerformed. It
   * stores the flag, syncs the toggle button and pushes the setting to every control.
   * m_ButtonShowAnnotations must already exist, which both annotation button builders ensure.
   */
  void setShowAnnotationsMode(boolean show) {
    m_ShowAnnotations = show;
    m_ButtonShowAnnotations.setSelected(m_ShowAnnotations);
    for (ImageControl ctrl : m_ImageControls) {
      ctrl.setShowAnnotationsMode(m_ShowAnnotations);
    }

    repaintFrame();
  }

  private void onShowMeasurementsMode(ActionEvent e) {
    AbstractButton source = (AbstractButton) e.getSource();
    setShowMeasurementsMode(source.isSelected());
  }

  private void onSketchMode(ActionEvent e) {
    if (e.getSource() instanceof AbstractButton) {
      AbstractButton button = (AbstractButton) e.getSource();
      boolean bSelected = button.isSelected();
      onModeChangeStarted();
      for (ImageControl ctrl : m_ImageControls) {
        ctrl.setRefreshMainFrame(true);
        // Sketch strokes use annotation type 53, and turning the mode off removes them.
        // delselectButtons also removes type 53 on every mode change, so sketches do not outlive
        // the tool.
        ctrl.setDrawMode(53, bSelected);
        if (!bSelected)
          ctrl.removeAnnosOfType(53);
      }
      repaintFrame();
      delselectButtons(button);

      // repaint the annotations
      m_ShowAnnotations = true;
      setShowAnnotationsMode(true);
    }
  }

  /**
   * Changes visibility without notifying smile design.
   */
  void setShowMeasurementsMode(boolean show) {
    setShowMeasurementsMode(show, null);
  }

  void setShowMeasurementsMode(boolean show, AbstractButton btn) {
    m_ShowMeasurements = show;
    if (m_ButtonShowMeasurements != null)
      m_ButtonShowMeasurements.setSelected(show);
    for (ImageControl ctrl : m_ImageControls) {
      ctrl.setShowMeasurementsMode(show);
    }


    // When a button is given and a smile design listener exists, the change is reported as an
    // event with ID 208 (BTN_MEASUREMENTS_BUTTON). The event carries the button's tooltip as its
    // command and modifiers 1 or 0 for selected or not.
    if (btn != null && m_SmileDesignActionListener != null) {

      int selected = 0;
      if (btn.isSelected())
        selected = 1;

      RxLogWriter.LOG
          .debug("onSmileAction() > calling actionPerformed() btn:" + btn.getToolTipText()
              + ", selected: " + selected);

      ActionEvent e2 = new ActionEvent(btn, 208, btn.getToolTipText(),
          selected);

      m_SmileDesignActionListener.actionPerformed(e2);
    }

    repaintFrame();
  }

  /**
   * Deletes the selected annotations and active implants on all controls after a confirmation. e
   * is null when the Delete key triggers this method.
   */
  private void onDeleteSelected(final ActionEvent e) {
    RxLogWriter.LOG.debug("MainImageFrame::onDeleteSelected : " + e);

    AbstractButton source = null;
    if (e != null)
      source = (AbstractButton) e.getSource();

    if (m_CUser == null) {
      JOptionPane.showMessageDialog(m_ParentFrame, "Internal Error: CUser object missing");
      if (source != null)
        source.setSelected(false);
      return;
    }
    int selectedCount = 0;
    boolean implantsActivated = false;
    // Only controls that allow deletion add to the count. Any control with an active implant also
    // triggers the confirmation.
    for (ImageControl ctrl : m_ImageControls) {
      if (ctrl.isOKtoDeleteAnnotations())
        selectedCount += ctrl.getSelectedAnnoCount();

      if (ctrl.activeImplants())
        implantsActivated = true;
    }

    // With nothing selected, no confirmation is asked. In smile design mode the click is forwarded
    // as ID 108, which onSmileAction drops when e is null. The deletion loop below still runs in
    // this case.
    if (selectedCount == 0 && implantsActivated == false) {
      if (source != null)
        source.setSelected(false);
      if (SMILEDESIGN) {
        onSmileAction(e, 108);
      }
    } else {
      // Check first
      int opt = JOptionPane.showConfirmDialog(m_ParentFrame,
          ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
      // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so only "Yes" continues.
      if (opt != JOptionPane.OK_OPTION) {
        if (source != null)
          source.setSelected(false);
        return;
      }
    }

    for (ImageControl ctrl : m_ImageControls)
      ctrl.deleteSelected(m_CUser);
    m_MainPanel.repaint();

    if (source != null)
      source.setSelected(false);

    // Refreshes the object browser with a null control; updateAnnotationObjectBrowser describes
    // how null is resolved.
    updateAnnotationObjectBrowser(null);
  }
			// true for smiledesign

	public void onDeleteAnnotations(ImageControl imageControl, LinkedList<CAnnotation> list, boolean askConfirmation)
	{
		// Deletes the given annotations from one control, or from every control when imageControl
		// is null. A null or empty list only logs. Unlike onDeleteSelected, confirmation is
		// optional, and the answer is compared with YES_OPTION.
		RxLogWriter.LOG.debug("MainImageFrame::onDeleteAnnotations : ");

		if (list != null && !list.isEmpty())
		{
			if (askConfirmation)
			{
				int opt = JOptionPane.showConfirmDialog(m_ParentFrame, ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
				if (opt != JOptionPane.YES_OPTION)
				{
					RxLogWriter.LOG.debug("MainImageFrame::onDeleteAnnotations : user canceled");
					return;
				}
			}

			if (imageControl != null)
			{
				imageControl.deleteAnnotations(list, m_CUser);
			}
			else
			{
				for (ImageControl ctrl : m_ImageControls)
					ctrl.deleteAnnotations(list, m_CUser);
			}
			m_MainPanel.repaint();

			updateAnnotationObjectBrowser(imageControl);
		}
		else
			RxLogWriter.LOG.debug("MainImageFrame::onDeleteAnnotations : list is empty");
	}

	/*
	 * view button
	 */
	private void onDrawMode(ActionEvent e, int annotationType )
	{
		// Shared draw handler. Every control switches to annotationType, the other mode buttons
		// are cleared, and the button is also reported to the smile design listener through
		// setShowMeasurementsMode.
		AbstractButton o = (AbstractButton) e.getSource();
		boolean bSelected = (o.isSelected());
		onModeChangeStarted();
		for (ImageControl ctrl : m_ImageControls)
			ctrl.setDrawMode(annotationType, bSelected );

		delselectButtons(o);

		m_ShowAnnotations = true;
		setShowAnnotationsMode(true);
		setShowMeasurementsMode(true, o);
	}
	/*
	 * view button
	 */
	private void onShowDrawingToolbar(ActionEvent e)
	{
		AbstractButton o = (AbstractButton) e.getSource();
		boolean bSelected = (o.isSelected());

	}

	/*
	 * view button
	 */
	private void onPickColorMode(boolean isOn, ActionListener listener)
	{
		// Pick-color mode is not a toolbar mode. The color stripe toggles it, and it passes the
		// stripe's listener to every control.
		onModeChangeStarted();

		for (ImageControl ctrl : this.m_ImageControls)
			ctrl.onPickColorMode(isOn, listener );
	}

	// view intra, view show, view smile area, view teeth holder
	private static final int[] SMILEDESIGN_VIEW_BUTTONS = {106, 104, 107, 105};

	/**
	 * Checks the button against those registered under the four view IDs. These buttons keep their
	 * selection when delselectButtons and resetSmileDesignButtonState clear the others.
	 */
	public boolean isSmileDesignViewButton(AbstractButton btn)
	{
		for (int i =0; i < SMILEDESIGN_VIEW_BUTTONS.length; i++)
		{
			AbstractButton viewbtn = this.m_SmileDesignButtonIds.get(new Integer(SMILEDESIGN_VIEW_BUTTONS[i]));

			if( viewbtn == btn )
				return true;
		}

		return false;
	}
	/**
	 * Re-entrancy guard for delselectButtons. The setSelected calls, doClick calls and forwarded
	 * events inside that method can reach it again, and those nested calls return at once.
	 */
	private boolean bDeselectInProgress = false;
	/**
	 * Adjustment dialog set through setAdjustmentControl. It may be null, so every delegating
	 * method checks it.
	 */
	ImageAdjustment m_ImageAdjustmentDlg;

	/*
	 * set exclusive amongst buttons ( deselect all others, if one is pressed )
	 */
	public void delselectButtons(AbstractButton o)
	{
		// do not proceed if flag is set in this recursive operation
		if( bDeselectInProgress )
		{
			RxLogWriter.LOG.debug("MainImageFrame::delselectButtons() recurse call from deselect, return <");
			return;
		}

		// save state, because deselect/select is effected
		boolean isSelected = o != null ? o.isSelected() : false;

		// set flag to prevent recursive calls
		bDeselectInProgress = true;

		// prevent NPE
		if ( m_ViewButtons == null || o == null )
		{
			// When o is null or no mode list exists, the guard is released and nothing changes.
			// Otherwise o's selection is saved before any change and written back at the end,
			// because the clicks and events below may toggle it.
			bDeselectInProgress = false;
			return;
		}

		// deselect draw buttons
		for (ImageControl ctrl : m_ImageControls)
			ctrl.removeAnnosOfType(53);

		// Every mode button except the pressed one, the overview button and pan is turned off.
		// setSelected changes only the look and fires no action event, so setting the controls'
		// modes is left to the handlers.
		for (AbstractButton button : m_ViewButtons)
		{
			if (button != o && button != m_OverviewButton && button != m_ButtonPanMode )
				button.setSelected(false);
		}

		// deselect zooming and smile design buttons
		if(m_SmileDesignButtons != null && o != m_OverviewButton)
		{
			// Smile design, clone brush and zooming buttons are cleared only when they are
			// visible, selected and not view buttons. Each cleared button is reported through
			// onSmileAction with ID 101 and modifiers 110 (BTN_SMILEDESIGN_DESELECTED), once per
			// action listener. Modifiers 110 make onSmileAction skip its own reset and deselect
			// step.
			LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

			buttonList.addAll(m_SmileDesignButtons);
			buttonList.addAll(m_CloneBrushButtons);
			buttonList.addAll(m_ZoomingButtons);

			if( o != null )
				for (AbstractButton button : buttonList)
				{
					if (button.isVisible() && button != o && button.isSelected() )
					{
						// view buttons keep their state
						if( isSmileDesignViewButton(button) )
						{
							continue;
						}

						button.setSelected(false);
						for ( ActionListener al : button.getActionListeners())
						{
							RxLogWriter.LOG.debug("send deselect ActionEvent " + button.getToolTipText());

							// call immediately instead of firing the listener, to prevent recursion
							ActionEvent e = new ActionEvent(button, BTN_SMILEDESIGN_DESELECTED, "deselected", BTN_SMILEDESIGN_DESELECTED);
							onSmileAction(e, 101);
						}
					}
				}
		}

		// deselect print crop button
		if (this.m_PrintCropButton != null && (this.m_PrintCropButton != o || !this.m_PrintCropButton.isSelected()))
		{
			// deselect print crop mag
			for ( ImageControl ctrl : this.m_ImageControls)
			{
				if ( ctrl.getImageView() != null )
					ctrl.getImageView().setShowAnnotationsMode(m_ButtonShowAnnotations.isSelected());
			}
		}
		// When a print crop button exists, pressing any other button ends print crop: the flag is
		// cleared and the crop frame is hidden on every view.
		if (this.m_PrintCropButton != null && this.m_PrintCropButton != o)
		{
			m_UsePrintCrop = false;
			for ( ImageControl ctrl : this.m_ImageControls)
			{
				if ( ctrl.getImageView() != null )
					ctrl.getImageView().setShowPrintCrop(false);
			}
		}

		// Applies when the pressed button was just turned off, is not the select button itself, no
		// refresh replay is running, no study is loaded and the frame is the plain viewer. The
		// select-annotation button is then clicked, so selection becomes the fallback tool. The
		// nested delselectButtons triggered by that click returns at the guard.
		if ( o != null && !o.isSelected() && o != m_SelectAnnotationButton && !m_RefreshMode && this.m_CStudy == null)
		{
			if ( !SMILEDESIGN )
			{
				m_SelectAnnotationButton.requestFocus();
				if ( ! m_SelectAnnotationButton.isSelected())
					m_SelectAnnotationButton.doClick();
			}
		}

		// events will change the pan mode, reset flag before
		if (m_ImageControls != null && o != null && ! o.isSelected() )
		{
			// In smile design mode, turning a button off reinstalls the pan listener for
			// MouseEvent.BUTTON1 on each control.
			for (ImageControl ctrl : m_ImageControls)
			{
				if ( ctrl != null )
				{
					// re-install the pan listener here to ensure movement
					if( SMILEDESIGN )
					{
						RxLogWriter.LOG.debug("deselectButtons SD, enable pan on right button");
						ctrl.ensurePanListener(MouseEvent.BUTTON1);
					}
				}
			}
		}

		// reset flag
		bDeselectInProgress = false;

		// restore selection state
		if ( o != null )
			o.setSelected(isSelected);

		RxLogWriter.LOG.debug("MainImageFrame::delselectButtons() <");
	}

	/*
	 * overview deselect
	 */
	public void deselectOverview()
	{
		// deselect overview
		for (AbstractButton button : m_ViewButtons)
		{
			// Only the overview button is cleared here, and each control's overview display is
			// turned off with that button passed along.
			if (button == m_OverviewButton)
				button.setSelected(false);
		}
		for (ImageControl ctrl : m_ImageControls)
		{
			ctrl.setShowOverviewMode(false, m_OverviewButton);
		}
	}

	/**
	 * Sets only the dialog. The four-argument version also records the dialog's panel, parent and
	 * index for full-screen mode.
	 */
	public void setAdjustmentControl(ImageAdjustment ctrl)
	{
		m_ImageAdjustmentDlg = ctrl;
	}

	@Override
	public void setImageLayout()
	{
		super.setImageLayout();
	}
	@Override
	public void adjustContrast(int deltaX, int deltaY)
	{
		if (this.m_ImageAdjustmentDlg != null)
			this.m_ImageAdjustmentDlg.adjustContrast(deltaX, deltaY);
	}
	@Override
	public void activateROI(CAnnotation ROI)
	{
		if (this.m_ImageAdjustmentDlg != null)
			this.m_ImageAdjustmentDlg.activateROI(ROI);
	}
	@Override
	public void disableAdjustmentPanel()
	{
		RxLogWriter.LOG.debug("MainImageFrame:disableAdjustmentPanel!");
		if (this.m_ImageAdjustmentDlg != null)
			this.m_ImageAdjustmentDlg.disableAdjustmentPanel();
	}
	@Override
	public void enableAdjustmentPanel()
	{
		RxLogWriter.LOG.debug("MainImageFrame:enableAdjustmentPanel!");
		if (this.m_ImageAdjustmentDlg != null)
			this.m_ImageAdjustmentDlg.enableAdjustmentPanel();
	}
	// New Image comes in. Update Display
	@Override
	public boolean updateImage(CDecodedImage cdimage, boolean isClosing)
	{
		boolean res;
		// After the base update, a non-closing update refreshes the object browser and points the
		// adjustment dialog at the new or first image view.
		res = super.updateImage(cdimage, isClosing);
		if (!isClosing)
		{
			updateAnnotationObjectBrowser(null);
		}
		if (!isClosing && m_ImageAdjustmentDlg != null)
		{
			// update the display values based on the new or first imageview
			m_ImageAdjustmentDlg.updateCurrentImage(isClosing);
		}
		return res;
	}
	@Override
	public void setSelectedCtrl(ImageControl ctrl, boolean force)
	{
		setSelectedCtrl(ctrl, force, true);
	}
	public void setSelectedCtrl(ImageControl ctrl, boolean force, boolean updateObjectBrowser)
	{
		// Selecting the current control again does nothing unless force is set. When a different
		// control is selected, the previous control's annotations are unselected first.
		if (this.m_LastSelectedCtrl != null && this.m_LastSelectedCtrl == ctrl && ! force)
			return;

		if (this.m_LastSelectedCtrl != null && this.m_LastSelectedCtrl != ctrl)
		{
			this.m_LastSelectedCtrl.unselectAllAnnotations();
		}
		m_LastSelectedCtrl = ctrl;
		// in adjustment panel the contrast roi is set during creation
		if (this.m_ImageAdjustmentDlg != null && ctrl != null && ctrl.getImageView() != null && ctrl.getImageView().getViewImage() != null)
		{
			this.m_ImageAdjustmentDlg.setImageControl(ctrl, updateObjectBrowser);
		}
		// For title-panel controls, view selection is exclusive. All other views are unselected
		// and their borders redrawn before this view is marked.
		if ( ctrl != null && ctrl.m_ShowTitlePanel )
		{
			ImageView imageView = ctrl.getImageView();
			if ( imageView != null && !imageView.isSelected() )
			{
				// deselect all others
				for ( ImageControl ic : m_ImageControls)
				{
					if ( ic != ctrl && ic.getImageView() != null)
					{
						ic.getImageView().setSelected(false);
						ic.setBorder();
						ic.repaint();
					}
				}
				if ( imageView != null && !imageView.isSelected() )
				{
					imageView.setSelected(true);
					ctrl.setBorder();
					ctrl.repaint();
				}
			}
		}
	}
	@Override
	public AbstractButton getPanModeButton()
	{
		return m_ButtonPanMode;
	}
	@Override
	public AbstractButton getAnnoModeButton()
	{
		return m_SelectAnnotationButton;
	}
	@Override
	public void setDefaultMode()
	{
		// Returns every control to its default mode, retrying when the control list changes during
		// iteration. It makes up to 10 attempts with 100 ms pauses and then gives up silently. The
		// copy is taken inside the try because addAll itself iterates m_ImageControls.
		int c = 0;

		if (this.m_ImageControls == null)
			return;

		while (true)
		{
			try
			{
				if (this.m_ImageControls == null)
					return;

				onModeChangeStarted();

				final LinkedList<ImageControl>	imageControls = new LinkedList<ImageControl>();

				if (m_ImageControls != null)
					imageControls.addAll(m_ImageControls);

				for (ImageControl ctrl : imageControls)
				{
					if (ctrl != null)
					{
						ctrl.setDefaultMode();
					}
				}
			}
			catch (ConcurrentModificationException cme)
			{
				System.out.println("MainImageFrame:setDefaultMode:ConcurrentModificationException:retry:" + c);
				c++;
				try
				{
					Thread.sleep(100);
				}
				catch (Exception caught)
				{
				}

				if (c < 10)
					continue;
			}
			break;
		}

		// Finally clears the other mode buttons, with the overview button as the pressed one.
		// While the overview button is null this call does nothing.
		delselectButtons(this.m_OverviewButton);
	}

	public void setDefaultModeOnly()
	{
		// Same retry loop as setDefaultMode, but without onModeChangeStarted or any button
		// changes. onSmileAction uses it to reset the controls before doing its own deselection.
		int c = 0;

		if (this.m_ImageControls == null)
			return;

		while (true)
		{
			try
			{
				if (this.m_ImageControls == null)
					return;

				for (ImageControl ctrl : m_ImageControls)
				{
					ctrl.setDefaultMode();
				}
			}
			catch (ConcurrentModificationException cme)
			{
				System.out.println("MainImageFrame:setDefaultMode:ConcurrentModificationException:retry:" + c);
				c++;
				try
				{
					Thread.sleep(100);
				}
				catch (Exception caught)
				{
				}

				if (c < 10)
					continue;
			}
			break;
		}
	}

	@Override
	public void addImageToFrame(CDecodedImage cdimage)
	{
		// After the base class adds the image, every control, not only the new one, has its pan
		// mode re-applied.
		super.addImageToFrame(cdimage);

		if (m_ImageControls != null)
		{
			for (ImageControl ctrl : m_ImageControls)
				setModes(ctrl);
		}
	}

	/**
	 * Forces pan on for a title-panel control and selects the pan button. Exceptions are logged.
	 */
	private void setDefaultPanMode(ImageControl ctrl)
	{
		try
		{
			if ( ctrl  == null || !ctrl.m_ShowTitlePanel)
				return;

			if ( m_ButtonPanMode != null)
			{
				m_ButtonPanMode.setSelected(true);

				ctrl.setPanMode(true);
				ctrl.enableImageControlMovement();
			}
		}
		catch ( Exception e)
		{
			RxLogWriter.LOG.catching(e);

		}
	}
	/**
	 * Runs later on the event thread. Title-panel controls get a pan mode matching the pan button
	 * and have image movement enabled; other controls are only logged.
	 */
	@Override
	public void setModes(ImageControl ctrl )
	{
		final ImageControl ctrl1 = ctrl;
		if (ctrl1 == null)
			RxLogWriter.LOG.debug("setModes - ctrl is null");
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (ctrl == null || !ctrl.m_ShowTitlePanel)
						RxLogWriter.LOG.debug("setModes - ctrl is null");
					else
					{
						if (m_ButtonPanMode != null && m_ButtonPanMode.isSelected())
						{
							ctrl.setPanMode(true);
						}
						else
						{
							ctrl.setPanMode(false);
						}
						ctrl.enableImageControlMovement();
					}
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
		});
	}
	/*
	 * set pan mode and movement of all image controls to the pan button state
	 */
	@Override
	public void setModes()
	{
		// Does the same as setModes(ctrl) for every control. An exception on one control is logged
		// and the loop continues.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					for (ImageControl ctrl : m_ImageControls)
					{
						if (ctrl == null || ctrl == null || !ctrl.m_ShowTitlePanel)
							continue;

						try
						{
							if (m_ButtonPanMode.isSelected())
								ctrl.setPanMode(true);
							else
								ctrl.setPanMode(false);

							ctrl.enableImageControlMovement();

						}
						catch (Exception e)
						{
							RxLogWriter.LOG.catching(e);
						}
					}
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
		});
	}

	/**
	 * IDs sent to the smile design listener as ActionEvent IDs and used as keys in
	 * m_SmileDesignButtonIds. The literal numbers used elsewhere in this class are these values.
	 */
	public final static int BTN_SMILEDESIGN_ALIGNMENT 				= 100;
	public final static int BTN_SMILEDESIGN_TEETHHOLDER	 			= 101;
	public final static int BTN_SMILEDESIGN_SMILEAREA 				= 102;
	public final static int BTN_SMILEDESIGN_INTRAIMAGE 				= 103;
	public final static int BTN_SMILEDESIGN_VIEW_SHOW 				= 104;
	public final static int BTN_SMILEDESIGN_VIEW_TEETHHOLDER 		= 105;
	public final static int BTN_SMILEDESIGN_VIEW_INTRA 				= 106;
	public final static int BTN_SMILEDESIGN_VIEW_SMILEAREA 			= 107;
	public final static int BTN_SMILEDESIGN_VIEW_DELETE 			= 108;
	public final static int BTN_SMILEDESIGN_CALIB 					= 109;
	public final static int BTN_SMILEDESIGN_DESELECTED 				= 110;
	public final static int BTN_SMILEDESIGN_PRINT 					= 111;

	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_USER_MODIFIED	= 112;
	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD 		= 113;
	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_RECTANGULAR 	= 114;
	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_OVAL 			= 115;
	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_TRIANGULAR 		= 116;
	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_SQUARE 			= 117;
	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_LIBRARY 		= 118;

	public final static int BTN_PICKCOLOR 							= 118;
	public final static int BTN_BEFOREAFTER 						= 119;

	public final static int BTN_SMILEDESIGN_STATUS_CHANGE 		= 200;
	public final static int BTN_TOOTH_SHADES_CHANGE 			= 201;
	public final static int BTN_CLONE_BRUSH						= 202;
	public final static int BTN_BRIGHTESS						= 203;
	public final static int BTN_UNDO							= 204;
	public final static int BTN_REDO							= 205;
	public final static int BTN_UNDO_LIST						= 206;
	public final static int BTN_AUTO_ALIGN						= 207;
	public final static int BTN_MEASUREMENTS_BUTTON			= 208;
    public final static int BTN_DRAW_BUTTON		= 209;

	/**
	 * Mirrors the teeth button's selection. setTeethHolderButtonState and the teeth button's mouse
	 * handler set it.
	 */
	private boolean		bTeethHolderButtonState = false;

	/**
	 * ID of the current teeth shape, sent with teeth events. Before sending, the mouse handler
	 * replaces any value outside 113 to 117 with 112.
	 */
	private int m_SmileDesignCurrentTeethShape = BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD;

	JPanel					m_SmileDesignSliderPanel;
	public JPanel			m_SmileDesignSimSliderPanel;
	JPanel					m_SmileDesignTeethShadesPanel;
	private ColorSelectionStripe m_SmileDesignColorSelectionStripe;

	public ColorSelectionStripe getColorSelectionStripe()
	{
		return m_SmileDesignColorSelectionStripe;
	}

	public int getSmileDesignTeethShape()
	{
		return m_SmileDesignCurrentTeethShape;
	}
	public void setSmileDesignTeethShape( int shape )
	{
		m_SmileDesignCurrentTeethShape = shape;
	}

	public AbstractButton getSmileDesignButton(int buttonId)
	{
		// Returns null for any ID that was never registered.
		AbstractButton btn = null;

		if ( this.m_SmileDesignButtonIds != null )
		{
			btn = this.m_SmileDesignButtonIds.get(new Integer( buttonId));
		}
		return btn;
	}
	/*
	 * set the teeth holder view state
	 */
	public void setTeethHolderButtonState(boolean on )
	{
		// Sets the selection state without firing the button's action.
		bTeethHolderButtonState = on;

		// set button state
		AbstractButton	btn = getSmileDesignButton(BTN_SMILEDESIGN_TEETHHOLDER);
		if ( btn != null )
			btn.setSelected(on);
	}

	/**
	 *	Create buttons for smile design.
	 */
	public void createSmileDesignButtons(final ActionListener actionListener,
			final JSlider slider, final JSlider slider2,
			final JSlider simslider, final JSlider tempslider) {
		// Must run before any smile design event can be forwarded, because it stores the shared
		// listener. isModeButton stays false for every button here, so none of them joins
		// m_ViewButtons; delselectButtons clears them through m_SmileDesignButtons instead.
		m_SmileDesignActionListener = actionListener;
		m_SmileDesignSlider = slider;
		m_SmileDesignSlider2 = slider2;
		m_SmileDesignSliderSim = simslider;
		m_SmileDesignSliderTemp = tempslider;

		Action action = null;
		boolean isModeButton = false; // no modes for smile design, all buttons
		// are merely switches
		AbstractButton btn = null;

		// create an overview/align icon button
		if (m_OverviewButton == null) {
			// From here on m_OverviewButton is non-null, so calls such as
			// delselectButtons(m_OverviewButton) start to take effect.
			m_OverviewButton = new JToggleButton();
		}
		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {

				onSmileAction(e, 100);
			}
		};
		btn = addToggleButton(action, ResImg.loadIcon("i_sd_aim_32.png", false),
				ResImg.loadIcon("i_sd_aim_32_s.png", false), null,
				ResImg.L_ALIGNMENT, m_SmileDesignButtons, isModeButton,
				"ResImg.L_ALIGNMENT");
		m_SmileDesignButtonIds.put(new Integer(100), btn);

		// create calibration button
		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onCalibrationMode(e);
			}
		};
		btn = addToggleButton(action,
				ResImg.loadIcon("i_measure_calib.png", false),
				ResImg.loadIcon("i_measure_calib_s.png", false), null,
				ResImg.TIP_MEASURE_CALIB, m_SmileDesignButtons, isModeButton,
				"ResImg.TIP_MEASURE_CALIB");

		m_SmileDesignButtonIds.put(new Integer(109), btn);
		m_CalibrationButton = btn;

		// create the button for the teeth shape action with parametric shapes
		final boolean SMILEDESIGN_SHAPES = true;
		if (SMILEDESIGN_SHAPES) {
			action = new AbstractAction() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					// does nothing, clicks are handled by the mouse listener
				}
			};
			// The mouse listener below drives the teeth button. doClick or keyboard activation
			// only toggles its selection through the empty action.
			final JToggleButton btnTeeth = addToggleButton(action,
					ResImg.loadIcon("i_sd_teeth_corner_32.png", false),
					ResImg.loadIcon("i_sd_teeth_corner_32_s.png", false), null,
					ResImg.L_TEETH, m_SmileDesignButtons, isModeButton,
					" ResImg.L_TEETH");

			m_SmileDesignButtonIds.put(new Integer(101), btnTeeth);

			// catch the mouseclick onto the button
			MouseListener ml = new MouseAdapter() {
				long down;

				@Override
				public void mousePressed(final MouseEvent me) {

					down = me.getWhen();

					// A left press first closes the teeth library dialog; the release then decides
					// whether to reopen it.
					if (SwingUtilities.isLeftMouseButton(me)) {
						if (m_SmileDesignUI != null) {
							m_SmileDesignUI.showTeethLibraryDialog(false);
						} // end if UI is instantiated
					}
				};

				@Override
				public void mouseReleased(final MouseEvent me) {
					// A long press, a corner release, the right button or a popup trigger toggles
					// the teeth library dialog. A plain left click toggles the button instead, in
					// the else branch.
					if (me.getWhen() - down > 500
							|| (me.getX() > 25 && me.getY() > 25)
							|| SwingUtilities.isRightMouseButton(me)
							|| me.isPopupTrigger()) {
						if (m_SmileDesignUI != null) {
							// if dialog is visible, close it
							if (m_SmileDesignUI.isTeethLibraryVisible()) {
								m_SmileDesignUI.showTeethLibraryDialog(false);
								RxLogWriter.LOG.debug("toggling visible state to false");
							}
							else {
								// we have to make sure that we can fit it in
								// place by finding main frame
								Frame dlgParent = getDialogParent();

								// (re)create the teeth library dialog
								if (m_SmileDesignUI.getTeethLibraryDialog() == null) {
									m_SmileDesignUI.createTeethLibraryDialog(dlgParent);
								} // end if creating the teeth library dialog
								else {
									m_SmileDesignUI.closeTeethLibrary();
									m_SmileDesignUI.createTeethLibraryDialog(dlgParent);
								}

								Point loc = new Point();
								loc = ((Component) me.getSource()).getLocationOnScreen();
								Rectangle bounds = m_SmileDesignUI.getTeethLibraryDialog().getBounds();
								Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
								// The dialog is placed 40 px below the button, centred on the
								// button's left edge, and moved left if it would pass the screen's
								// right edge. Example: a button at x 1800, a dialog 400 wide and a
								// 1920 px screen give x 1600, an overhang of 80, and a final x of
								// 1520.
								loc.y += 40;

								// take half width of bounds from x
								loc.x -= bounds.getWidth() / 2;
								// must still be on screen
								// right side.
								int dx = (int) (loc.x + bounds.getWidth() - screenSize.getWidth());
								if (dx > 0) {
									// take another bit of it
									loc.x = loc.x - dx;
								}

								bTeethHolderButtonState = true;
								btnTeeth.setSelected(bTeethHolderButtonState);
								// Shapes 113 to 117 pass through unchanged; anything else becomes
								// 112 before the event is sent.
								switch (m_SmileDesignCurrentTeethShape) {
								case 113:
								case 114:
								case 115:
								case 116:
								case 117:
									break;
								default:
									m_SmileDesignCurrentTeethShape = 112;
								}
								// generate a action event and pass the current
								// selected state
								int state = bTeethHolderButtonState ? ActionEvent.SHIFT_MASK : 0;
								RxLogWriter.LOG.debug("       set to:  btn.Selected: "
										+ btnTeeth.isSelected()
										+ " bTeethHolderButtonState: "
										+ bTeethHolderButtonState + " state: "
										+ state);

								// The shape travels inside the event and also as the ID given to
								// onSmileAction, which forwards it as the event ID to the smile
								// design listener.
								onSmileAction(new ActionEvent(
										btnTeeth,
										state,
										btnTeeth.getActionCommand(),
										m_SmileDesignCurrentTeethShape), m_SmileDesignCurrentTeethShape);
								Dialog dlg = m_SmileDesignUI.getTeethLibraryDialog();
								if (dlg != null) {
									dlg.setLocation(loc);
								} // end if dialog is ok
								m_SmileDesignUI.showTeethLibraryDialog(true);
							}
						} // end if UI is instantiated
					}
					else if (SwingUtilities.isLeftMouseButton(me)) {
						// a short click into the corner toggles the button state
						bTeethHolderButtonState = btnTeeth.isSelected();
						bTeethHolderButtonState = !bTeethHolderButtonState;
						btnTeeth.setSelected(bTeethHolderButtonState);
						switch (m_SmileDesignCurrentTeethShape) {
						case 113:
						case 114:
						case 115:
						case 116:
						case 117:
							break;
						default:
							m_SmileDesignCurrentTeethShape = 112;
						}
						int state = bTeethHolderButtonState ? ActionEvent.SHIFT_MASK : 0;
						RxLogWriter.LOG.debug("\t\tset to:  btn.Selected: "
								+ btnTeeth.isSelected()
								+ " bTeethHolderButtonState: "
								+ bTeethHolderButtonState + " state: "
								+ state);

						onSmileAction(new ActionEvent(
								btnTeeth,
								state,
								btnTeeth.getActionCommand(),
								m_SmileDesignCurrentTeethShape), m_SmileDesignCurrentTeethShape);
					}

				};
			};
			// add mouse listener to the jbutton
			btnTeeth.putClientProperty("Romexis.cornerMenu", ml);
			btnTeeth.putClientProperty("Romexis.cornerMenu.unset",
					new Boolean(false)); // catch mouseclicks
		} // end if SMILEDESIGN_SHAPES

		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 102);
			}
		};
		btn = addToggleButton(action,
				ResImg.loadIcon("i_sd_smile_area_32.png", false),
				ResImg.loadIcon("i_sd_smile_area_32_s.png", false), null,
				ResImg.L_SMILEAREA, m_SmileDesignButtons, isModeButton,
				"ResImg.L_SMILEAREA");
		m_SmileDesignButtonIds.put(new Integer(102), btn);

		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 103);
			}
		};
		btn = addToggleButton(action,
				ResImg.loadIcon("i_sd_superimposed_image_32.png", false),
				ResImg.loadIcon("i_sd_superimposed_image_32_s.png", false), null,
				ResImg.L_IO_IMAGE_IMPORT, m_SmileDesignButtons, isModeButton,
				"ResImg.L_IO_IMAGE_IMPORT");
		m_SmileDesignButtonIds.put(new Integer(103), btn);

		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 104);
			}
		};

		// clone brush
		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 202);
			}
		};
		// Clone brush is built without a list and then added to m_SmileDesignButtons by hand. It
		// is registered under ID 202 so that the clone brush undo listener can find it.
		btn = addToggleButton(action, ResImg.loadIcon("i_clone_brush.png", false),
				ResImg.loadIcon("i_clone_brush_s.png", false), null,
				ResImg.L_CLONE_BRUSH, null, false, "ResImg.L_CLONE_BRUSH");
		m_SmileDesignButtonIds.put(new Integer(202), btn);
		m_SmileDesignButtons.add(btn);

		// undo button for smile design
		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 204);
			}
		};
		btn = addToggleButton(action, ResImg.loadIcon("i_pf_undo.png", false),
				ResImg.loadIcon("i_pf_undo_s.png", false), null,
				ResImg.L_EDIT_UNDO, m_SmileDesignButtons, false,
				"ResImg.L_EDIT_UNDO");
		m_SmileDesignButtonIds.put(new Integer(204), btn);

		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 205);
			}
		};
		btn = addToggleButton(action,
				ResImg.loadIcon("i_pf_trim_redo.png", false),
				ResImg.loadIcon("i_pf_redo_s.png", false), null,
				ResImg.L_EDIT_REDO, m_SmileDesignButtons, false,
				" ResImg.L_EDIT_REDO");
		m_SmileDesignButtonIds.put(new Integer(205), btn);

		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 206);
			}
		};
		btn = addToggleButton(action,
				ResImg.loadIcon("i_edit_undo_list.png", false),
				ResImg.loadIcon("i_edit_undo_list_s.png", false), null,
				ResBase.L_UNDO_HISTORY, m_SmileDesignButtons, false,
				"ResBase.L_UNDO_HISTORY");
		m_SmileDesignButtonIds.put(new Integer(206), btn);

		// auto align button
		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 207);
			}
		};

		btn = addToggleButton(
				action,
				ResImg.loadIcon("i_autoalign.png", false),
				ResImg.loadIcon("i_autoalign_s.png", false),
				null,
				"Auto Align",
				m_SmileDesignButtons,
				false,
				"Auto Align");

		m_SmileDesignButtonIds.put(new Integer(207), btn);

		// make sure that we don't have the button in both groups
		m_DrawingButtons.remove(m_DeleteAnnotationButton);

		/* Create the variables for the (color) sliders */
		m_MainPanel.setOpaque(false);
		int buttonsPerRow = 5;

		Dimension d = m_MainPanel.getPreferredSize();
		d.height = (int) slider.getPreferredSize().getHeight();
		ImageIcon slider1Icon = ResImg.loadIcon("i_slider_teeth.png", false);
		ImageIcon slider2Icon = ResImg.loadIcon("i_slider_superimposed_20.png", false);
		ImageIcon sliderSimIcon = ResImg.loadIcon("i_slider_teeth_sim.png", false);
		ImageIcon sliderTempIcon = ResImg.loadIcon("i_slider_teeth_tem.png", false);

		// All four sliders get a fixed width of 150 px and the first slider's preferred height.
		final Dimension max = new Dimension(150, d.height);
		slider.setMinimumSize(max);
		slider.setPreferredSize(max);
		slider.setMaximumSize(max);
		slider.setSize(max);

		slider2.setMinimumSize(max);
		slider2.setPreferredSize(max);
		slider2.setMaximumSize(max);
		slider2.setSize(max);

		simslider.setMinimumSize(max);
		simslider.setPreferredSize(max);
		simslider.setMaximumSize(max);
		simslider.setSize(max);

		tempslider.setMinimumSize(max);
		tempslider.setPreferredSize(max);
		tempslider.setMaximumSize(max);
		tempslider.setSize(max);

		/* Colors and transparency */
		m_SmileDesignSliderPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		m_SmileDesignSliderPanel.setAlignmentX(0.5f);
		m_SmileDesignSliderPanel.setBackground(LAFConstants.BACKGROUND);
		m_SmileDesignSliderPanel.setOpaque(false);
		
		JPanel teethAlphaSliderPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		teethAlphaSliderPanel.setOpaque(false);
		teethAlphaSliderPanel.setAlignmentX(0.5f);
		teethAlphaSliderPanel.setAlignmentY(0.5f);
		JLabel slider1Label = new JLabel(slider1Icon);
		slider1Label.setBackground(LAFConstants.BACKGROUND);
		slider1Label.setOpaque(false);
		teethAlphaSliderPanel.add(slider1Label);
		teethAlphaSliderPanel.add(m_SmileDesignSlider);		
		
		JPanel intraAlphaSliderPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		intraAlphaSliderPanel.setOpaque(false);
		intraAlphaSliderPanel.setAlignmentX(0.5f);
		intraAlphaSliderPanel.setAlignmentY(0.5f);
		JLabel slider2Label = new JLabel(slider2Icon);
		slider2Label.setBackground(LAFConstants.BACKGROUND);
		slider2Label.setOpaque(false);
		intraAlphaSliderPanel.add(slider2Label);		
		intraAlphaSliderPanel.add(m_SmileDesignSlider2);
		
		// The teeth and intra-oral alpha sliders, each with its icon label, are stacked vertically
		// and centred between horizontal glue.
		JPanel m_SmileDesignSliderPanel2 = PanelFactory.createEmptyPanel(MetalToolBarUI.VERTICAL);
		m_SmileDesignSliderPanel2.setBackground(LAFConstants.BACKGROUND);
		m_SmileDesignSliderPanel2.setOpaque(false);
		
		m_SmileDesignSliderPanel2.add(teethAlphaSliderPanel);
		m_SmileDesignSliderPanel2.add(intraAlphaSliderPanel);
		m_SmileDesignSliderPanel.add(Box.createHorizontalGlue());
		m_SmileDesignSliderPanel.add(m_SmileDesignSliderPanel2);		
		m_SmileDesignSliderPanel.add(Box.createHorizontalGlue());

		/* simulation sliders panel */
		m_SmileDesignSimSliderPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		m_SmileDesignSimSliderPanel.setAlignmentX(0.5f);
		m_SmileDesignSimSliderPanel.setBackground(LAFConstants.BACKGROUND);
		m_SmileDesignSimSliderPanel.setOpaque(false);
		
		JPanel simAlphaSliderPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		simAlphaSliderPanel.setOpaque(false);
		simAlphaSliderPanel.setAlignmentX(0.5f);
		simAlphaSliderPanel.setAlignmentY(0.5f);
		JLabel sliderSimLabel = new JLabel(sliderSimIcon);
		sliderSimLabel.setBackground(LAFConstants.BACKGROUND);
		sliderSimLabel.setOpaque(false);
		simAlphaSliderPanel.add(sliderSimLabel);
		simAlphaSliderPanel.add(m_SmileDesignSliderSim);
		
		JPanel simTempSliderPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		simTempSliderPanel.setOpaque(false);
		simTempSliderPanel.setAlignmentX(0.5f);
		simTempSliderPanel.setAlignmentY(0.5f);
		JLabel sliderTempLabel = new JLabel(sliderTempIcon);
		sliderTempLabel.setBackground(LAFConstants.BACKGROUND);
		sliderTempLabel.setOpaque(false);
		simTempSliderPanel.add(sliderTempLabel);
		simTempSliderPanel.add(m_SmileDesignSliderTemp);
		
		JPanel m_SmileDesignSimSliderPanel2 = PanelFactory.createEmptyPanel(MetalToolBarUI.VERTICAL);
		m_SmileDesignSimSliderPanel2.setBackground(LAFConstants.BACKGROUND);
		m_SmileDesignSimSliderPanel2.setOpaque(false);
		
		JPanel m_SmileDesignSimSliderPanel3 = PanelFactory.createEmptyPanel(MetalToolBarUI.VERTICAL);		
		m_SmileDesignSimSliderPanel3.setOpaque(false);
		m_SmileDesignSimSliderPanel3.add(Box.createRigidArea(new Dimension(4,4)));
		// btn is the last button created above, the auto-align button, so it sits to the left of
		// the simulation sliders.
		m_SmileDesignSimSliderPanel3.add(btn);
		
		m_SmileDesignSimSliderPanel2.add(simAlphaSliderPanel);
		m_SmileDesignSimSliderPanel2.add(simTempSliderPanel);
		m_SmileDesignSimSliderPanel.add(Box.createHorizontalGlue());
		m_SmileDesignSimSliderPanel.add(m_SmileDesignSimSliderPanel3);
		m_SmileDesignSimSliderPanel.add(Box.createRigidArea(new Dimension(8,8)));
		m_SmileDesignSimSliderPanel.add(m_SmileDesignSimSliderPanel2);
		m_SmileDesignSimSliderPanel.add(Box.createRigidArea(new Dimension(8,8)));
		m_SmileDesignSimSliderPanel.add(Box.createHorizontalGlue());

		/* teeth shades panel */
		ColorSelectionStripe stripe = new ColorSelectionStripe();
		m_SmileDesignColorSelectionStripe = stripe;
		// Stripe events are mapped to smile design events. Type 1 sends the chosen color item as
		// ID 201 (BTN_TOOTH_SHADES_CHANGE) with modifiers 3 and ends pick-color mode. Types 2 and
		// 3 turn pick-color mode on or off and send ID 118 with modifiers 1 or 2.
		stripe.setListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				final ColorSelectionStripe.ColorSelectionAction colorAction = (ColorSelectionStripe.ColorSelectionAction) e.getSource();
				switch (colorAction.actionType) {
				case 1:
					final ColorSelectionStripe.ColorItem item = (ColorSelectionStripe.ColorItem) colorAction.value;
					if (item != null && item.color != null) {
						final ActionEvent e2 = new ActionEvent(item,
								201, item.title,
								3);
						// Forwarding is queued on the event thread, so the listener runs after
						// this change handler and after the pick-color switch below.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								m_SmileDesignActionListener.actionPerformed(e2);
							}
						});
						// if we picked a color in pickColorMode, we can now
						// revert to normal edit mode
						onPickColorMode(false,
								m_SmileDesignColorSelectionStripe.getPickColorListener());
					} // end if valid item settings
					else {
						RxLogWriter.LOG.debug("MainImageFrame - new color: null");
					} // end else invalid construction of the item color object

					break;
				case 2: {
					RxLogWriter.LOG.debug("MainImageFrame got ON_PICKCOLOR_BUTTON_ON");
					// Inside this anonymous listener, this refers to the ChangeListener, so the
					// forwarded pick-color events carry the listener, not the frame, as their
					// source.
					onPickColorMode(true,
							m_SmileDesignColorSelectionStripe.getPickColorListener());
					// forward the button press to the panel image
					final ActionEvent e2 = new ActionEvent(this,
							118, "ON_PICKCOLOR_BUTTON_ON",
							1);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							m_SmileDesignActionListener.actionPerformed(e2);
						}
					});
					break;
				}
				case 3: {
					RxLogWriter.LOG.debug("MainImageFrame got ON_PICKCOLOR_BUTTON_OFF");
					onPickColorMode(false,
							m_SmileDesignColorSelectionStripe.getPickColorListener());
					// forward the button release to the panel image
					final ActionEvent e2 = new ActionEvent(this,
							118,
							"ON_PICKCOLOR_BUTTON_OFF",
							2);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							m_SmileDesignActionListener.actionPerformed(e2);
						}
					});
					break;
				}
				default:
					break;
				} // end switch

			}
		});

		JPanel teethShadesInnerPanel = stripe.getMainPanel();
		JPanel m_SmileDesignTeethShadesPanel2 = PanelFactory.createEmptyPanel(MetalToolBarUI.VERTICAL);
		m_SmileDesignTeethShadesPanel2.setBackground(LAFConstants.BACKGROUND);
		m_SmileDesignTeethShadesPanel2.setOpaque(false);
		m_SmileDesignTeethShadesPanel2.add(Box.createVerticalGlue());
		m_SmileDesignTeethShadesPanel2.add(teethShadesInnerPanel);
		m_SmileDesignTeethShadesPanel2.add(Box.createVerticalGlue());
		m_SmileDesignTeethShadesPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		m_SmileDesignTeethShadesPanel.setAlignmentX(0.5f);
		m_SmileDesignTeethShadesPanel.setBackground(LAFConstants.BACKGROUND);
		m_SmileDesignTeethShadesPanel.setOpaque(false);
		m_SmileDesignTeethShadesPanel.add(m_SmileDesignTeethShadesPanel2);
	}
	/**
	 * Starts the Ceph integration. It acquires feature 129, shows a non-modal starting dialog and
	 * prepares the session on a CephModuleSession thread. Without the licence only a warning is
	 * shown.
	 */
	public void launchCephModule(XRayModule source, CPatient cpatient, int clientWsID, ImgOverviewPanel2 overviewPanel,
		IResourceProxy resourceProxy)
	{
		final String INTEGRATION_PATH = "rx_ceph_integration\\";
		// Each launch gets its own folder under the temp directory, named after the current time
		// in milliseconds and built with backslash separators.
		String currDateString = ""+new Date().getTime();
		String integrationTempPath = FileTools.getTempDir()+INTEGRATION_PATH+currDateString+"\\";
		RxLogWriter.LOG.info("Integration temp path: "+integrationTempPath, true);
		IntegrationController processController = new IntegrationController(source, m_ParentFrame, m_ImagingProxy, this,
				clientWsID, overviewPanel, integrationTempPath, resourceProxy, m_App, cpatient, m_CStudy);
		new File(integrationTempPath);

		boolean licenseGranted = m_App.acquireLicensedFeature(129);
		if (licenseGranted)
		{
			JOptionPane cephOption = new JOptionPane(ResImg.MSG_CEPH_MODULE_STARTING, JOptionPane.INFORMATION_MESSAGE);
			final JDialog cephDialog = cephOption.createDialog(source, ResImg.L_CEPH_MODULE_STARTING);
			cephDialog.setModal(false);
			IntegrationController.changeButtonText(cephDialog.getContentPane(), "Ok", "Cancel");

			// preparation and start of the Ceph module run in a separate thread
			CephModuleSession runSession = new CephModuleSession(source, cpatient, clientWsID, overviewPanel,
					resourceProxy, integrationTempPath, processController, cephDialog);
			// The session thread starts before the dialog is shown. The thread later reads the
			// dialog's visibility to tell whether the user has closed it.
			runSession.start();
			cephDialog.setVisible(true);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					cephDialog.setAlwaysOnTop(false);
				}
			});
		}
		else
		{
			JOptionPane.showMessageDialog(source, ResImg.MSG_NO_AVAILABLE_CEPH_LICENSES, ResImg.L_CEPH_MODULE_STARTING, JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Worker thread that prepares and starts one Ceph session. Its fields copy the constructor
	 * arguments.
	 */
	private class CephModuleSession extends Thread
	{
	    XRayModule n_source;
	    CPatient n_cpatient;
	    int n_clientWsID;
	    ImgOverviewPanel2 n_overviewPanel;
	    IResourceProxy n_resourceProxy;
	    String n_integrationTempPath;
	    IntegrationController n_processController;
	    JDialog n_cephDialog;
		
		public CephModuleSession(XRayModule i_source, CPatient i_cpatient, int i_clientWsID, ImgOverviewPanel2 i_overviewPanel,
			IResourceProxy i_resourceProxy, String i_integrationTempPath, IntegrationController i_processController, JDialog i_cephDialog)
		{
		      n_source = i_source;
		      n_cpatient = i_cpatient;
		      n_clientWsID = i_clientWsID;
		      n_overviewPanel = i_overviewPanel;
		      n_resourceProxy = i_resourceProxy;
		      n_integrationTempPath = i_integrationTempPath;
		      n_processController = i_processController;
		      n_cephDialog = i_cephDialog;
		}
		
		public void run() 
		{
	        // Before this session's folder is created, each sibling folder left by an earlier
	        // session under the shared integration folder is handed to the controller to look for
	        // its files.
	        File tempFolder = new File(n_integrationTempPath);
			if (tempFolder.getParentFile().exists())
			{
				File intPath = tempFolder.getParentFile();
				File[] oldPaths = intPath.listFiles();
				RxLogWriter.LOG.debug("Looking for directories from: "+intPath);
				
				for (File dir:oldPaths)
				{
					if (dir.isDirectory())
					{
						RxLogWriter.LOG.debug("Directory found: "+dir.getName());
						n_processController.lookForEarlierSessionFiles(dir.getAbsolutePath()+"\\");
					}
				}
			}				
			if (!tempFolder.exists())
				tempFolder.mkdirs();

	    	boolean initSuccessful = initializeIntegrationSession(n_source, n_cpatient, n_clientWsID, n_overviewPanel, n_resourceProxy,
																  n_integrationTempPath, n_processController);
	    	if (initSuccessful)
	    	{
		    	// userInterruption starts at 1, which is JOptionPane.NO_OPTION and means
		    	// "continue". If the starting dialog is still visible, the module is started
		    	// without asking.
		    	int userInterruption = 1;
		    	if (n_cephDialog == null || !n_cephDialog.isVisible())
		    	{
			    	// If the starting dialog was closed, the user is asked whether to abort. Yes
			    	// releases feature 129, and No continues. Any other answer neither starts the
			    	// module nor releases the feature.
			    	userInterruption = JOptionPane.showConfirmDialog(n_source, ResImg.MSG_CEPH_CONFIRM_ABORT_LAUNCH, 
			    			ResImg.L_CEPH_MODULE_STARTING, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			    	if (userInterruption == JOptionPane.YES_OPTION)
			    	{
			    		RxLogWriter.LOG.debug(":: Stop Ceph Module startup.");
			    		m_App.releaseLicensedFeature(129);
			    	}
			    	else if (userInterruption == JOptionPane.NO_OPTION)
			    	{
			    		RxLogWriter.LOG.debug(":: Continue Ceph Module startup.");
			    	}
		    	}
		    	
		    	if (userInterruption == JOptionPane.NO_OPTION)
		    		n_processController.startCephModuleProcess(n_cephDialog);
	    	}
	    	else
	    	{
	    		// When preparation fails, the dialog is closed, the error is logged and the
	    		// feature is released.
	    		if (n_cephDialog != null)
	    		{
	    			n_cephDialog.dispose();
	    			n_cephDialog = null;
	    		}
	    		
	    		RxLogWriter.LOG.info(ResImg.E_CEPH_MODULE_ERROR_IN_INITIALIZATION, true);
	    		m_App.releaseLicensedFeature(129);
	    	}
	    }
	}
	
	HidingToolPanel m_ObjectBrowserHidingPanel;
	ArrayList<CDecodedImage> refImages = null;
	
	/**
	 * Prepares the integration folder. It exports all patient images of types 2 and 4 with their
	 * attachments, decides the action for the external module, and writes integration.xml,
	 * result.xml and status.xml. It returns false only when the module holds no such images.
	 */
	private boolean initializeIntegrationSession(XRayModule source, CPatient cpatient, int clientWsID, ImgOverviewPanel2 overviewPanel, IResourceProxy resourceProxy, 
												 String integrationTempPath, IntegrationController processController)
	{
		refImages = new ArrayList<CDecodedImage>();
		
		final String PNG_SUFFIX = "png";

		LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();
		allImages.addAll(source.getImageContext().getImages(2));
		allImages.addAll(source.getImageContext().getImages(4));
		
		if (allImages == null || allImages.isEmpty())
		{
			JOptionPane.showMessageDialog(source, ResImg.MSG_NO_IMAGES, ResImg.L_CEPH_MODULE_STARTING, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		final LinkedList<CDecodedImage> allImagesFinal = allImages;
		
		AxCephRomexisXML xmlRoot = new AxCephRomexisXML();
		AxCeph xmlAxCeph = new AxCeph();
		Romexis xmlRomexis = new Romexis();
		LinkedList<AxDocument> dataDocuments = new LinkedList<AxDocument>(); 		
		LinkedList<AxDocument> imageDocuments = new LinkedList<AxDocument>();
		
		final LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);
		String actionString = "run";
		String actionFileName = "";
		boolean exportAllImages = false;
		// The first viewed image decides the action. An analysis with a stored file name, a
		// superimposition, a VTO, or an image of type 2 or 4 is opened by name; any other image
		// means "run". With no viewed image the action is "run" and every image is exported.
		if (openImages != null && !openImages.isEmpty())
		{
			CDecodedImage cdim = openImages.getFirst();		
			CImage cim = cdim.getCImage();
			
			ImageAttrib analysisAttrib = cim.getAttrib(CImage.AT_AXCEPH_ANALYSIS);
			ImageAttrib superimpositionAttrib = cim.getAttrib(CImage.AT_AXCEPH_SUPERIMPOSITION);
			ImageAttrib vtoAttrib = cim.getAttrib(CImage.AT_AXCEPH_VTO);
			
			if (analysisAttrib != null)
			{
				ImageAttrib analysisFileNameAttrib = cim.getAttrib(CImage.AT_AXCEPH_ANALYSIS_FILENAME); 
				if (analysisFileNameAttrib != null)
				{
					actionFileName = analysisFileNameAttrib.getStringValue();
					actionString = "open";
				}
			}
			else if (superimpositionAttrib != null)
			{
				// Example: image 1234 with a superimposition attribute opens
				// "1234_superimposition.acxs".
				actionFileName = cim.getImageID()+"_"+"superimposition"+"."+"acxs";
				actionString = "open";
			}
			else if (vtoAttrib != null)
			{
				actionFileName = cim.getImageID()+"_"+"vto"+"."+"acxvto";
				actionString = "open";
			}
			else if (cim.getImageType() == 2 || cim.getImageType() == 4)
			{
				// Images are opened by the base name of their stored path with a png suffix.
				// Example: "/x/pan01.dcm" opens "pan01.png".
				actionFileName = getFilenameFromPath(cim.getAttrib(CImage.AT_IMAGE_PATH).getStringValue())+"."+PNG_SUFFIX;
				actionString = "open";
			}
			else
			{
				actionString = "run";
			}
		}
		else
		{
			actionString = "run";
			exportAllImages = true;
		}
		AxAction action = new AxAction(actionString, actionFileName);
		xmlAxCeph.setAction(action);
		
		RxLogWriter.LOG.info("Gathering images of current patient...");
		// At most CPUlimit threads run at once: the processor count minus 2, or 0 on a single
		// processor. Example: 8 processors give 6. With 2 processors or 1 the limit is 0, so each
		// thread starts only after all earlier ones have finished.
		int CPUcount = Runtime.getRuntime().availableProcessors();
		RxLogWriter.LOG.debug("Available processors: "+CPUcount);
		// Slot 0 fetches the analysis types from the server; slots 1 to n hold one ExportThread
		// per image.
		Thread[] threads = new Thread[allImages.size()+1];
		int CPUlimit = CPUcount > 1 ? CPUcount-2 : CPUcount-1;
        
		threads[0] = new Thread(new Runnable()
		{
			public void run()
			{
		    	processController.getAnalysisTypesFromServer();
			}
		});
		// Exports one image and its attachments. xmlAxCeph is shared by all threads, and every
		// read or write of its document list, and of refImages, happens inside synchronized
		// (xmlAxCeph).
		class ExportThread extends Thread
		{
		    private Component t_source;
		    private CPatient t_cpatient;
		    CDecodedImage t_cdimage;
		    ImageView paintView;
		    CPerson t_operator = null;
		    AxDocument dataDocument = null;
		    boolean t_exportAllImages = false;

		    public ExportThread(Component i_source, CPatient i_cpatient, CDecodedImage i_cdimage, boolean exportAllImages)
		    {
		      t_source = i_source;
		      t_cpatient = i_cpatient;
		      t_cdimage = i_cdimage;
		      t_exportAllImages = exportAllImages;

		      paintView = new ImageView(t_cdimage);
		      paintView.setShowAnnotationsMode(true);
		      paintView.setShowMeasurementsMode(true);
		    }

		    public void run() 
		    {
		      CImage cimage = t_cdimage != null ? t_cdimage.getCImage() : null;
		      if (cimage == null)
		      {
		    	  RxLogWriter.LOG.info("Ceph image data for given 'cdim' could not be found.", true);
			      return;
		      }
		
		      dataDocument = new AxDocument();
		      // document metadata
		      dataDocument.setId(Integer.toString(cimage.getImageID()));
		      
		      int origImageReference = -1;
		      
		      // fill with attachment files:
		      String docType = "image"; // default
		      AxFile attachmentFile = null;
		      // Attachments 800, 801 and 806 are exported as analysis (.acx), superimposition
		      // (.acxs) and vto (.acxvto). Each file found joins the data document, and the last
		      // one found sets the document type.
		      if ( (attachmentFile = exportAttachmentFile(cimage,800,integrationTempPath,"analysis","","acx")) != null )
		      {
		    	  docType = "analysis";
		    	  dataDocument.addFile(attachmentFile);
		    	  RxLogWriter.LOG.debug("Attachment file exported: "+"analysis");
		    	  
		    	  // For an analysis, the image's reference attribute names the original image.
		    	  // That image is queued in refImages and exported after all threads have
		    	  // finished.
		    	  origImageReference = cimage.getIntAttrib(CImage.AT_AXCEPH_IMG_REFERENCE);
		      }
		      if ( (attachmentFile = exportAttachmentFile(cimage,801,integrationTempPath,"superimposition","","acxs")) != null )
		      {
		    	  docType = "superimposition";
		    	  dataDocument.addFile(attachmentFile);
		    	  RxLogWriter.LOG.debug("Attachment file exported: "+"superimposition");
		      }
		      if ( (attachmentFile = exportAttachmentFile(cimage,806,integrationTempPath,"vto","","acxvto")) != null )
		      {
		    	  docType = "vto";
		    	  dataDocument.addFile(attachmentFile);
		    	  RxLogWriter.LOG.debug("Attachment file exported: "+"vto");
		      }
		
		      dataDocument.setDocType(docType);
		
		      // fill with image data:
		      if (docType.equalsIgnoreCase("image"))
		      {
		    	  ImageAttrib stageDateAttrib = cimage.getAttrib(CImage.AT_AXCEPH_STAGEDATE);
		    	  ImageAttrib stageIdAttrib = cimage.getAttrib(CImage.AT_AXCEPH_STAGE_ID);
		    	  // A plain image is exported only if it has stage data, is open in the view, or
		    	  // all images are wanted.
		    	  if ((stageIdAttrib != null || stageDateAttrib != null) || isImageOpenInView(cimage) || t_exportAllImages)
		    	  {
			    	  boolean inDocAlready;
			    	  synchronized (xmlAxCeph)
			    	  {
			    		  // The check runs twice. The first check skips known images before the
			    		  // slow export. The second runs under the lock before adding, because
			    		  // another thread may have added the same image in the meantime.
			    		  inDocAlready = isImageInDocAlready(cimage, xmlAxCeph);
			    	  }
			    	  if (!inDocAlready)
			    	  {
				    	  AxDocument imageDoc = exportImageAndAddToImageDoc(t_cdimage, source, integrationTempPath, PNG_SUFFIX,
						    												cpatient, cpatient, paintView);
				    	  synchronized (xmlAxCeph)
				    	  {
				    		  if (!isImageInDocAlready(cimage, xmlAxCeph))
				    			  xmlAxCeph.addDocument(imageDoc);
				    	  }
			    	  }
		    	  }
		    	  else
		    		  RxLogWriter.LOG.debug("Not opening image "+cimage.getImageID()+" in Ceph module (image not open AND not opened in Ceph module before)");
		      }
		      else if (docType.equalsIgnoreCase("analysis"))
		      {
		    	  CDecodedImage referenceImage = getCDImageFromAllImagesList(origImageReference);
		    	  if (referenceImage != null)
		    	  {
		    		  synchronized (xmlAxCeph)
		    		  {
		    			  refImages.add(referenceImage);
		    		  }
		    	  }
		      }
		      	      
		      if (dataDocument != null && dataDocument.hasFiles())
		      {
		    	  synchronized (xmlAxCeph)
		    	  {
		    		  xmlAxCeph.addDocument(dataDocument);
		    	  }
		      }
		    
		    }
		    
		    /**
		     * Finds the image with the given ID among all patient images. An ID of 0 or below
		     * returns null.
		     */
		    private CDecodedImage getCDImageFromAllImagesList(int origImageReference)
		    {
		    	if (origImageReference > 0)
		    	{
		    		for (CDecodedImage cdimage:allImagesFinal)
		    		{
		    			if (cdimage.getImageID() == origImageReference)
		    				return cdimage;
		    		}
		    	}
		    	return null;
		    }
		    
		    private boolean isImageOpenInView(CImage cimage)
		    {
		    	if (openImages != null)
		    	{
		    		for (CDecodedImage openImage:openImages)
		    		{
		    			if (cimage.getImageID() == openImage.getImageID())
		    				return true;
		    		}
		    	}
		    	return false;
		    }
		}


		int t = 0;
		for (CDecodedImage cdimage:allImages)
		{
			threads[t+1] = new ExportThread(source, cpatient, cdimage, exportAllImages);
			t++;
		}
		
		// Threads start in slot order. Before each start, the loop polls every 20 ms until no more
		// than CPUlimit threads are alive.
		for (t=0; t<threads.length; t++)
		{
			int threadCount = 0;
			do
			{
				try
				{
					Thread.sleep(20);
					}
				catch (InterruptedException e)
				{
					RxLogWriter.LOG.catching(e);
					}
					// Count the number of active threads
					threadCount = 0;
					for (int it = 0; it < threads.length; it++)
					{
						if (threads[it] != null && threads[it].isAlive())
							threadCount++;
						}
				}
			while (threadCount > CPUlimit); // try again if all threads are busy	
			
			if (threads[t] != null)
				threads[t].start();
		}
		// Waits for every thread, including the one fetching analysis types, before the collected
		// documents are used.
		for (t=0; t<threads.length; t++)
		try
		{
			threads[t].join();
		}
		catch(Exception ex)
		{
			RxLogWriter.LOG.error(ex);
		}
		
		RxLogWriter.LOG.debug("Exporting refImages ("+refImages.size()+")");
		// Reference images of analyses are exported on this thread, skipping any image already in
		// the document list.
		for (CDecodedImage referenceImage:refImages)
		{
			if (referenceImage != null)
			{
				RxLogWriter.LOG.debug("Exporting original img of analysis -> "+referenceImage.getImageID());
			      ImageView paintView = new ImageView(referenceImage);
			      paintView.setShowAnnotationsMode(true);
			      paintView.setShowMeasurementsMode(true);
			      
		    	  if (referenceImage != null && !isImageInDocAlready(referenceImage.getCImage(), xmlAxCeph))
		    	  {
			    	  AxDocument imageDoc = exportImageAndAddToImageDoc(referenceImage, source, integrationTempPath, PNG_SUFFIX,
																		cpatient, cpatient, paintView);
				      xmlAxCeph.addDocument(imageDoc);
		    	  }
			}
			else
			{
				RxLogWriter.LOG.debug("refImages contained empty entry...");
			}
		}

		openImages.clear();
		allImages = null;
		
	    int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE,0);
	    
	    String patientId = cpatient.getDispID(pidUsage);
	    // The patient entry carries the display ID, the name as "last first", the birth date as an
	    // integer, the gender and an empty last field.
	    AxPatient xmlPatient = new AxPatient(patientId,
	    							  cpatient.getLastName()+" "+cpatient.getFirstName(),
	    							  cpatient.getBirthDateAsInt(),
	    							  cpatient.getGender(),
	    							  "");
	    
		// A generated pass phrase is stored as the com ID, and the UI language is sent in lower
		// case.
		xmlRoot.setComID(AxCephRomexisXML.GeneratePassPhrase());
		xmlRoot.setLanguage(RxRes.getLanguage().toLowerCase());
		
		xmlRoot.setPatient(xmlPatient);
		xmlRoot.setAxCeph(xmlAxCeph);
		xmlRoot.setRomexis(xmlRomexis);
		
		// write integration.xml
		String xmlPath = integrationTempPath+"integration.xml";
		boolean writeSuccessful = false;
		// Write results are only logged; the method returns true whatever they are.
		writeSuccessful = AxCephXMLHandler.writeXml(xmlPath, xmlRoot);
		RxLogWriter.LOG.info("INTEGRATION.XML output successful: "+writeSuccessful, true);
		
		// write result.xml
		String resultXmlPath = integrationTempPath+"result.xml";
		AxCephResultXML xmlResult = new AxCephResultXML();
		writeSuccessful = AxCephXMLHandler.writeXml(resultXmlPath, xmlResult);
		RxLogWriter.LOG.info("RESULT.XML output successful: "+writeSuccessful, true);
		
		// write status.xml
		String statusXmlPath = integrationTempPath+"status.xml";
		RxStatusXML xmlStatus = new RxStatusXML();
		writeSuccessful = AxCephXMLHandler.writeXml(statusXmlPath, xmlStatus);
		RxLogWriter.LOG.info("STATUS.XML output successful: "+writeSuccessful, true);
		
		return true;
	}

	/**
	 * Forwards a button event to the smile design listener as an ActionEvent with the given ID,
	 * the button's tooltip as command and the original modifiers. Nothing happens when there is no
	 * listener, no event, or a source that is not a button.
	 */
	protected void onSmileAction(ActionEvent e, int id)
	{
		if (m_SmileDesignActionListener != null && e != null)
		{
			Object src = e.getSource();
			if (src != null && src instanceof AbstractButton)
			{
				AbstractButton btn = (AbstractButton)e.getSource();
				if (btn == null)
					return;
				
				// IDs 108 and 111, and events marked with modifiers 110, skip the reset. All
				// others first return the controls to default mode and clear the other buttons.
				// The view IDs 104 to 107 then call ensurePanListener(2) on every control.
				if (!(id == 108 || id == 111 || e.getModifiers() == 110))
				{
					setDefaultModeOnly();
					RxLogWriter.LOG.debug("onSmileAction() > calling delselectButtons first btn:"+btn.getToolTipText());
					delselectButtons(btn);
					
					if (id == 106 ||
						id == 104 ||
						id == 107 ||
						id == 105	)
					{
						for (ImageControl ctrl:m_ImageControls)
							ctrl.ensurePanListener(2);
					}
				}
				
				
				RxLogWriter.LOG.debug("onSmileAction() > calling actionPerformed() btn:"+btn.getToolTipText());
				ActionEvent e2 = new ActionEvent(
						btn,
						id,
						btn.getToolTipText(),
						e.getModifiers());
						m_SmileDesignActionListener.actionPerformed(e2);
			}
		}
	}

	@Override
	public void refreshButtonMode(ImageControl ctrlToUpdate)
	{
		// Replays the active tool on a single control. m_ImageControls is swapped for a
		// one-element list, so the clicked buttons' handlers touch only ctrlToUpdate.
		// m_RefreshMode stops delselectButtons from switching to selection mode during the replay.
		m_RefreshMode = true;
		// temporarily restrict the button actions to the given control only
		LinkedList<ImageControl> originalControls = m_ImageControls;
		LinkedList<ImageControl> updateControlList = new LinkedList<ImageControl>();
		updateControlList.add(ctrlToUpdate);
		m_ImageControls = updateControlList;
		
		AbstractButton selectedButton = null;
		// Clicking a selected mode button turns it off. The last one found is clicked again below
		// to turn it back on, so its handler runs with the new control in the list.
		for (AbstractButton button:m_ViewButtons)
		{
			if (button.isSelected() && button != m_OverviewButton)
			{
				selectedButton = button;
				button.doClick();
			}
		}
		if (m_OverviewButton != null && m_OverviewButton.isSelected())
		{
			// The overview button is clicked twice, first off and then on, for the same reason.
			m_OverviewButton.doClick();
			m_OverviewButton.doClick();
		}
		if (selectedButton != null)
		{
			selectedButton.doClick();
			selectedButton.requestFocus();
		}
		m_ImageControls = originalControls;
		m_RefreshMode = false;
	}
    @Override
    public void setStudyLayout(CStudy cstudy)
    {
        super.setStudyLayout(cstudy);
        // After the study layout is set, selection and pan modes are turned off on the event
        // thread by clicking their buttons, so their handlers also update the controls.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if(m_SelectAnnotationButton != null && m_SelectAnnotationButton.isSelected())
                {
                    RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:unselecting annotation selection mode");
                    m_SelectAnnotationButton.doClick();
                }
                if(m_ButtonPanMode != null && m_ButtonPanMode.isSelected())
                {
                    RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:unselecting pan mode");
                    m_ButtonPanMode.doClick();
                }
            }
        });
    }
	
	/*
	 * Checks if the provided image is already in the AXCEPH-Document list
	 */
	private boolean isImageInDocAlready(CImage cimage, AxCeph xmlAxCeph){
		// Only documents of type "image" are searched; a data document holding the same image ID
		// does not count.
		for (AxDocument doc : xmlAxCeph.getDocuments()){
			if (doc.getDocType().equalsIgnoreCase("image")){
				for (AxFile file : doc.getFiles()){
					if (file.getImageId() == cimage.getImageID()){
						RxLogWriter.LOG.debug("Image already in list " + file.getImageId());
						return true;
					} 
				}
			}
		}
		return false;
	}
	
	/*
	 * Loads the full-sized image, exports it into the temp directory and returns it as an image document.
	 * The paint view is passed on to the exporter.
	 */
	private AxDocument exportImageAndAddToImageDoc(CDecodedImage cdimage, 
											    Component comp, String defaultTempDir, 
											    String imageDocSuffix,
											    CPatient pat, 
											    CPerson op, 
											    ImageView paintView){
		// The CDecodedImage passed in is updated in place with the full-size pixels before export,
		// so later users of it see the full image instead of a thumbnail.
		CImage cimage = cdimage.getCImage();
		
		// Create full-sized CImage
		CImage fullSizedImage = null;
		try {
			boolean getPixels = true;  
			boolean getThumbnail = false;		
			// Pixels are requested and the thumbnail is not. A remote or other failure is logged
			// and leaves fullSizedImage null.
			fullSizedImage = m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
		}
		catch (RemoteException e1) {
			RxLogWriter.LOG.error(e1);
		}
		 catch (Exception e2) {
			RxLogWriter.LOG.error(e2);
		}
		
    	CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
    	try {
    		boolean resetImageArr = true;
    		cdimageFS.decode(resetImageArr);
    		cimage.updateContents( fullSizedImage );
    		// Update Pixel & Parameters
    		BufferedImage image = cdimageFS.getOrigImage();
    		cdimage.setImage(image);
			cimage.setIsThumbnail(false);  // Update CImage--> Thumbnail flag
			cdimage.regenerateImage();
    	}
    	catch (Throwable e) {
    		// Output warning message
    		String msg = "Throwing: image id: " + cimage.getImageID() + "\n\n" + e;
    		RxLogWriter.LOG.info(msg, true);
    	}   	
		AxDocument imageDocument = new AxDocument();
		imageDocument.setId(Integer.toString(cimage.getImageID()));
		imageDocument.setDocType("image");
		// Stage ID and date if available by attrib
		ImageAttrib stageIdAttrib   = cimage.getAttrib(CImage.AT_AXCEPH_STAGE_ID);
		ImageAttrib stageDateAttrib = cimage.getAttrib(CImage.AT_AXCEPH_STAGEDATE);
		String fileNameWithoutSuffix = this.getFilenameFromPath(cimage.getAttrib(CImage.AT_IMAGE_PATH).getStringValue());
		
		String imageFileName = ImgExporter.exportImage(comp, defaultTempDir, fileNameWithoutSuffix, cdimage, 1, 1, 0, false, imageDocSuffix, m_ImagingProxy, false, false, false, pat, op, paintView, false);
		RxLogWriter.LOG.info("Image was saved to: " + imageFileName, true);
		// Add imageFile
		String imageName = getFilenameFromPath(imageFileName) + "."+imageDocSuffix; // calculate actual file from imageDocSuffix
		AxFile imageFile = new AxFile(imageName, "image", Integer.toString(cimage.getImageInfo().getImageDate()), imageDocument.getId(), cimage.getImageID());
		// Add StageID and Date if available
		if(stageIdAttrib != null){
			imageFile.setStageID(stageIdAttrib.getStringValue());
		}
		if(stageDateAttrib != null){
			imageFile.setStagedate(stageDateAttrib.getStringValue());
		}
		// Add Calibration
		double calibrationScale = cimage.getAbsoluteCalibScale();
		// A calibration is written only when the absolute scale is positive.
		if(  calibrationScale > 0.0){
			imageFile.setCalibration("" + calibrationScale);
		}
		
		imageDocument.addFile(imageFile);
		return imageDocument;
	}
	
	
	/*
	 * Writes an attachment of the image into the temp directory and returns it as an AxFile,
	 * or null if no attachment data was found.
	 */
	private AxFile exportAttachmentFile(CImage cimage, int attachmentType, String defaultTempDir, String attribType_str, String additionalIndex, String dotSuffix){
		
		// Returns null when the server returns no bytes. Otherwise it writes the bytes into
		// defaultTempDir and returns an AxFile describing them.
		AxFile attachmentFile = null;
		
		byte[] attribFileByteArr = null;
		try {
			attribFileByteArr = m_ImagingProxy.getImageSpecificBinaryFile(cimage, attachmentType);
		}
		catch (RemoteException e2) 	{
			RxLogWriter.LOG.catching(e2);  }
		catch (Exception e5) 	{
			RxLogWriter.LOG.catching(e5);  }

		// The default name joins the image ID, the type name, the extra index and the suffix.
		// Example: "1234_analysis.acx".
		String defaultFileName = cimage.getImageID() + "_" + attribType_str + additionalIndex + "."+dotSuffix;
		String fileName = defaultFileName;

		if(attachmentType == 800){
			ImageAttrib filenameAttrib = cimage.getAttrib(CImage.AT_AXCEPH_ANALYSIS_FILENAME);
			fileName = filenameAttrib != null ? filenameAttrib.getStringValue() : fileName;
			
		}
		
		
		// If fileName can be found in the IMPORTED_FILENAME_MAIN attribute, then set the name right here:
		if(attachmentType >= 951 && attachmentType <= 999 ){
			// For types 951 to 999, the name comes from any attribute of type 805 whose integer
			// value equals the attachment type; the last match wins.
			LinkedList<ImageAttrib> attributesList = cimage.getAttributes();
			for(ImageAttrib currentAttrib : attributesList){
				if(currentAttrib.getAttribType() == 805  && currentAttrib.getIntValue() == attachmentType ){
					fileName = currentAttrib.getStringValue() != null ? currentAttrib.getStringValue() : fileName;
				}
			}
		}
		
		// Types 901 to 949 refer to another image, whose ID is the attribute's integer value. That
		// image's metadata is fetched without pixels; its original data becomes the attachment
		// bytes, and its report file name attribute becomes the file name.
		if(901 <= attachmentType && attachmentType <= 949){
			// report files as reference to real Containing images
			ImageAttrib reportFileAttrib = cimage.getAttrib(attachmentType);
			// if we got one, we can find the image if we construct a imageinfo containing the image-database-id!!
			if(reportFileAttrib != null){
				ImageInfo reportImageInfo = new ImageInfo();
				reportImageInfo.setImageID(reportFileAttrib.getIntValue());
				
				boolean getPixels = false;
				boolean getThumbnail = false;
                CImage fullSizedImage = null;
        		try {
        			fullSizedImage = m_ImagingProxy.getCImage(reportImageInfo, getPixels, getThumbnail);
        		}
        		catch (RemoteException e1) {
    				RxLogWriter.LOG.error(e1);
        		}
                catch (Exception e2) {
                	RxLogWriter.LOG.error(e2);
                }
                if (fullSizedImage != null){
    				try {
    					attribFileByteArr = m_App.getImagingProxy().getOrigImageData(fullSizedImage);
						// Filename for mainfile
						ImageAttrib fileNameAttrib =  fullSizedImage.getAttrib(CImage.AT_AXCEPH_REPORT_FILENAME);
						fileName = fileNameAttrib.getStringValue() != null ? fileNameAttrib.getStringValue() : fileName;
						
    				} catch (Exception e) {
    					RxLogWriter.LOG.catching(e);
    				}
                }	
			}
		}
		
		if(attribFileByteArr != null){
			// Stored names pass through toAttachmentFileName before they are used in the path.
			fileName = toAttachmentFileName(fileName, defaultFileName);
			ImageAttrib attrib = cimage.getAttrib(attachmentType);
			// The file date is the attribute's updated date, or empty when the image has no
			// attribute of that type.
			String attributeDate = attrib != null ? Integer.toString(attrib.getUpdatedDate()) : "";
			attachmentFile = new AxFile(fileName, attribType_str, attributeDate, "" , cimage.getImageID());
			if(cimage.getAttrib(CImage.AT_AXCEPH_STAGE_ID) != null){
				attachmentFile.setStageID(cimage.getStringAttrib(CImage.AT_AXCEPH_STAGE_ID) );
			}
			if(cimage.getAttrib(CImage.AT_AXCEPH_STAGEDATE) != null){
				attachmentFile.setStagedate(cimage.getStringAttrib(CImage.AT_AXCEPH_STAGEDATE) );
			}
			
			String attachmentNameAndPath = defaultTempDir + "\\" + fileName;
			try {
				FileTools.writeByteArr(attachmentNameAndPath, attribFileByteArr, false);
			} catch (IOException e) {
			    RxLogWriter.LOG.catching(e);
			}
		}
		return attachmentFile;
	}
		
	/*
	 * Reduces a stored file name to its last name component so that it is written into the temp directory itself.
	 */
	private static String toAttachmentFileName(String name, String defaultName){
		// Cuts the name at its last "/", "\" or ":". Examples: "C:\data\x.acx" gives "x.acx" and
		// "a:b" gives "b". "dir/..", "dir/" and blank names fall back to defaultName.
		if(name == null){
			return defaultName;
		}
		int sep = Math.max(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')), name.lastIndexOf(':'));
		String baseName = name.substring(sep + 1);
		if(baseName.trim().isEmpty() || baseName.equals(".") || baseName.equals("..")){
			return defaultName;
		}
		return baseName;
	}
	
	/**
	 * Returns the last path part up to its first dot. Example: "/img/pan.01.png" gives "pan". A
	 * name starting with a dot gives an empty string.
	 */
	private String getFilenameFromPath(String origFilePath){
		File newFile = new File(origFilePath);
		String origFileName = newFile.getName();
		String[] nameAndSuffix = origFileName.split("\\.");
		String fileNameWithoutSuffix = nameAndSuffix.length > 0 ? nameAndSuffix[0] : "";
		return fileNameWithoutSuffix;
	}
	
	/**
	 * Deselects the smile design buttons without firing their actions; view buttons keep their
	 * state.
	 */
	public void resetSmileDesignButtonState()
	{
		for (AbstractButton btn : m_SmileDesignButtons) {
			if(btn != null){
				if(!isSmileDesignViewButton(btn)){
					btn.setSelected(false);
				}
			}
		}
	}
	
	public boolean isShowAnnotations() { return m_ShowAnnotations; }
	public boolean isShowMesurements() { return m_ShowMeasurements; }
	
	/**
	 * Key under which the object browser's hiding panel is stored in m_HidingPanelList.
	 */
	public static final String HIDING_PANEL_OBJECTBROWSER = "OBJECT.BROWSER";
	
	HashMap<String, HidingToolPanel> m_HidingPanelList = new HashMap<String, HidingToolPanel>();

	public static final String OB_ANNOS = "ANNOS_MEAS";
	HashMap<String, ObjectBrowserPanel> m_ObjectBrowserPanelList = new HashMap<String, ObjectBrowserPanel>();

	AnnotationObjectBrowserGroup m_DrawAnnotationsObjectBrowserGroup = null;
 
	AnnotationObjectBrowserGroup m_MeasureAnnotationsObjectBrowserGroup = null;
 
	ImplantObjectBrowserGroup	m_ImplantAnnotationsObjectBrowserGroup = null;
	
	/**
	 * Holder panel and width, set by setToolsHolderPanel. createHidingToolPanel and
	 * createAnnotationsAndMeasurementsObjectBrowser add to the panel without a null check, so it
	 * must be set first.
	 */
	int m_ToolsHolderPanelWidth = 200;
	JPanel	m_ToolsHolderPanel = null;
	PanelFiFo m_ToolsHolderFifo = null;
	
	public void setToolsHolderPanel(JPanel holderPanel, int panelWidth) {
		m_ToolsHolderPanel = holderPanel;
		m_ToolsHolderPanelWidth = panelWidth;
	}
	
	public void setToolsHolderFifo(PanelFiFo panel){
		m_ToolsHolderFifo = panel;
	}

	public JPanel getToolsHolderPanel() {
		return m_ToolsHolderPanel;
	}

	public PanelFiFo getToolsHolderFifo() {
		return m_ToolsHolderFifo;
	}
	
	public int getToolsHolderPanelWidth() {
		return m_ToolsHolderPanelWidth;
	}
	
	public ObjectBrowserPanel createObjectBrowser(String id, int width)
	{
		// Registers the browser by id; a second browser with the same id replaces the first in the
		// map.
		ObjectBrowserPanel objectBrowserPanel = new ObjectBrowserPanel();
		objectBrowserPanel.setPanelWidth(width);
		objectBrowserPanel.createUI();
		objectBrowserPanel.setId(id);
		m_ObjectBrowserPanelList.put(id, objectBrowserPanel);
		return objectBrowserPanel;		
	}
	
	public HidingToolPanel createHidingToolPanel(JPanel content, String label, String id)
	{
		// Uses the width and FIFO current at call time. The panel is added to the holder and
		// registered by id.
		HidingToolPanel toolPanel = new HidingToolPanel();
		toolPanel.createPanel(content, label, m_ToolsHolderPanelWidth, m_ToolsHolderFifo);
		
		RxLogWriter.LOG.debug("createHidingToolPanel: " + label + " id: " + id);
		m_HidingPanelList.put(id, toolPanel);
		m_ToolsHolderPanel.add(toolPanel);
		m_ToolsHolderPanel.revalidate();
		updateToolsHolderPanelSize();
		
		return toolPanel;
	}
	
	private void updateToolsHolderPanelSize() {
		// sum up the heights of the hiding panels and log the total
		int totalHeight = 0;
		for(HidingToolPanel hp : m_HidingPanelList.values()){
			int h = hp.getSize().height;
			totalHeight += h;
		}
		RxLogWriter.LOG.debug("updateToolsHolderPanelSize: totalHeight: " + totalHeight);
	}
 

	public HidingToolPanel getHidingToolPanel(String id)
	{
		return m_HidingPanelList.get(id);
	}
	
	public void createAnnotationsAndMeasurementsObjectBrowser()
	{
		// The draw group (type 1) and the measurement group (type 2) are always created. The
		// implant group is created only when licensed and when the implant controller exists; it
		// is also registered with the controller for model changes.
		ObjectBrowserPanel objectBrowserPanel = createObjectBrowser(OB_ANNOS, m_ToolsHolderPanelWidth);
		objectBrowserPanel.setParent(m_ToolsHolderPanel);

		m_DrawAnnotationsObjectBrowserGroup = new AnnotationObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, 1, !SMILEDESIGN);
		m_DrawAnnotationsObjectBrowserGroup.setId("ANNOS.DRAWINGS");
		m_DrawAnnotationsObjectBrowserGroup.setMainImageFrame(this);
		m_DrawAnnotationsObjectBrowserGroup.createObjectBrowserGroup();
		m_DrawAnnotationsObjectBrowserGroup.setListener(objectBrowserPanel);
		objectBrowserPanel.addGroup(m_DrawAnnotationsObjectBrowserGroup);

		m_MeasureAnnotationsObjectBrowserGroup = new AnnotationObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, 2, !SMILEDESIGN);
		m_MeasureAnnotationsObjectBrowserGroup.setTitle(ResImg.L_TB_V_G2);
		m_MeasureAnnotationsObjectBrowserGroup.setId("ANNOS.MEASUREMENTS");
		m_MeasureAnnotationsObjectBrowserGroup.setMainImageFrame(this);
		m_MeasureAnnotationsObjectBrowserGroup.createObjectBrowserGroup();
		m_MeasureAnnotationsObjectBrowserGroup.setListener(objectBrowserPanel);
		objectBrowserPanel.addGroup(m_MeasureAnnotationsObjectBrowserGroup);
		
		if (m_App.isFeatureLicensed(126) || m_App.isFeatureLicensed(104)) {
			if(m_ImplantActionControl != null) {
				m_ImplantAnnotationsObjectBrowserGroup = new ImplantObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, !SMILEDESIGN);
				m_ImplantAnnotationsObjectBrowserGroup.setTitle("Implants");
				m_ImplantAnnotationsObjectBrowserGroup.setId("IMPLANTS");
				m_ImplantAnnotationsObjectBrowserGroup.setMainImageFrame(this);
				m_ImplantAnnotationsObjectBrowserGroup.createObjectBrowserGroup();
				m_ImplantAnnotationsObjectBrowserGroup.setListener(objectBrowserPanel);
				objectBrowserPanel.addGroup(m_ImplantAnnotationsObjectBrowserGroup);
				m_ImplantActionControl.addModelChangeListener(m_ImplantAnnotationsObjectBrowserGroup);
			}
		}
		
		ObjectSelectionGroupToggler groupToggler = new ObjectSelectionGroupToggler();
		groupToggler.addGroup(m_DrawAnnotationsObjectBrowserGroup);
		groupToggler.addGroup(m_MeasureAnnotationsObjectBrowserGroup);
		if (m_ImplantAnnotationsObjectBrowserGroup!= null)
			groupToggler.addGroup(m_ImplantAnnotationsObjectBrowserGroup);
		
		m_ObjectBrowserHidingPanel = new HidingToolPanel();
		m_ObjectBrowserHidingPanel.createPanel(objectBrowserPanel, ResImg.L_OBJECT_BROWSER, m_ToolsHolderPanelWidth, m_ToolsHolderFifo);
		m_HidingPanelList.put(HIDING_PANEL_OBJECTBROWSER, m_ObjectBrowserHidingPanel);
		m_ObjectBrowserHidingPanel.setPanelActionListener(objectBrowserPanel);
		m_ToolsHolderPanel.add(m_ObjectBrowserHidingPanel);
		m_ToolsHolderPanel.revalidate();
		
	}
	
	public ObjectBrowserPanel getObjectBrowserPanel(String id)
	{
		return m_ObjectBrowserPanelList.get(id);
	}
	
	public void addObjectBrowserPanel(String id, int index, ObjectSelectionGroup group) {
		// id must name a browser created by createObjectBrowser, because the lookup result is used
		// without a check.
		ObjectBrowserPanel objectBrowserPanel = m_ObjectBrowserPanelList.get(id);
		group.setListener(objectBrowserPanel);
		objectBrowserPanel.addGroup(index, group);
		m_ToolsHolderPanel.revalidate();
	}
	
	@Override
	public void updateAnnotationObjectBrowser(ImageControl ic)
	{
		updateAnnotationObjectBrowser(ic, false);
	}
	
	@Override
	public void updateAnnotationObjectBrowser(ImageControl ic, CAnnotation selectedAnnotation)
	{
		// Once a control has been selected, updates for any other control are ignored.
		if(m_LastSelectedCtrl != null && m_LastSelectedCtrl != ic){
			return;
		}
		
		int imgId = ic != null ? (ic.getImageView() != null ? (ic.getImageView().getViewImage() != null ? ic.getImageView().getViewImage().getImageID() : -1) : -1) : -1;
		
		RxLogWriter.LOG.debug("updateAnnotationObjectBrowser1 imgId:" + imgId + " selectedAnnotation: " + selectedAnnotation +" ic:" + ic);
		
		if(m_DrawAnnotationsObjectBrowserGroup != null)
			m_DrawAnnotationsObjectBrowserGroup.updateAnnotation(selectedAnnotation);
		
		if(m_MeasureAnnotationsObjectBrowserGroup != null)
			m_MeasureAnnotationsObjectBrowserGroup.updateAnnotation(selectedAnnotation);
		
		// Implants are refreshed only when the control shows an image.
		if(m_ImplantAnnotationsObjectBrowserGroup != null && ic != null && ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
			CDecodedImage cd = ic.getImageView().getViewImage();
			if (cd != null && cd.getCImage() != null) {
				m_ImplantAnnotationsObjectBrowserGroup.setImplants(ic, cd.getCImage().getImplants());
			}			
		}
		
		
	}
	 
	public void updateAnnotationObjectBrowser(ImageControl ic, boolean bSelectionStateOnly)
	{
		// nothing to update without the object browser groups or without image controls
		if ((m_DrawAnnotationsObjectBrowserGroup == null) || (m_MeasureAnnotationsObjectBrowserGroup == null) || (m_ImageControls == null) || (m_ImageControls.isEmpty()))
			return;

		if(m_LastSelectedCtrl != null && m_LastSelectedCtrl != ic){
			return;
		}		
		
		// A selection-only update refreshes just the groups' selection marks.
		if (bSelectionStateOnly)
		{
			if(m_DrawAnnotationsObjectBrowserGroup != null)
				m_DrawAnnotationsObjectBrowserGroup.updateSelectState(false);
			if(m_MeasureAnnotationsObjectBrowserGroup != null)
				m_MeasureAnnotationsObjectBrowserGroup.updateSelectState(false);
			return;
		}
		// With no control, the draw, measurement and implant groups are emptied first. Because of
		// the guard above, a null control reaches this point only while no control was last
		// selected. The browser is then refilled from the first selected control, or from the
		// first control.
		if (ic == null)
		{
			if(m_DrawAnnotationsObjectBrowserGroup != null) {
				LinkedList<CAnnotation> empty = new LinkedList<CAnnotation>();
				LinkedList<CImplant> emptyImpl = new LinkedList<CImplant>();
				m_DrawAnnotationsObjectBrowserGroup.updateAnnotations(null, empty);
				m_MeasureAnnotationsObjectBrowserGroup.updateAnnotations(null, empty);
				if(m_ImplantAnnotationsObjectBrowserGroup != null){
					m_ImplantAnnotationsObjectBrowserGroup.setImplants(null, emptyImpl);
				}
			}
		}
		int imgId = ic != null ? (ic.getImageView() != null ? (ic.getImageView().getViewImage() != null ? ic.getImageView().getViewImage().getImageID() : -1) : -1) : -1;
		RxLogWriter.LOG.debug("updateAnnotationObjectBrowser2 imgId:" + imgId + " bSelectionStateOnly: " + bSelectionStateOnly +" ic:" + ic);
		
		try
		{
			ImageControl ctrl = null;
			if (ic != null)
				ctrl = ic;
			else if (m_LastSelectedCtrl == null)
			{
				ImageControl fc = null;
				for (ImageControl c : m_ImageControls)
				{
					if (c.isSelected())
					{
						ctrl = c;
						break;
					}
					else if (fc == null && c != null)
						fc = c;
				}
				if (ctrl == null)
					ctrl = fc;  // there is no selected image -> take first image
			}
			else 
				ctrl = m_LastSelectedCtrl;
			
			if (ctrl != null)
			{
				if (m_DrawAnnotationsObjectBrowserGroup != null)
				{
					ImageView view = ctrl.getImageView();
					if (view != null)
					{
						CDecodedImage cd = view.getViewImage();
						if (cd != null)
						{
							CImage cimg = cd.getCImage();
							if (cimg != null)
							{
								RxLogWriter.LOG.debug("m_DrawAnnotationsObjectBrowserGroup imageID :" +  cimg.getImageID());
								// Both groups receive the same list of the image's active
								// annotations.
								LinkedList<CAnnotation> annos = cimg.getActiveCAnnotations();
								m_DrawAnnotationsObjectBrowserGroup.updateAnnotations(ctrl, annos);
								m_MeasureAnnotationsObjectBrowserGroup.updateAnnotations(ctrl, annos);
								if(m_ImplantAnnotationsObjectBrowserGroup != null){
									m_ImplantAnnotationsObjectBrowserGroup.setImplants(ctrl, cimg.getImplants());
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug(e);
		}
	}
	
	//extra for repainting
	@Override
	public void repaintFrame () {
		super.repaintFrame();
	}

	// Sets the annotation visibility on the given control, or on all controls if none is given.
	public void setAnnotationVisibility (ImageControl imageControl, ArrayList<CAnnotation> annos, boolean selected) {
		if (m_ImageControls == null) return;
		try {
		    if (imageControl != null) {
		        imageControl.setAnnotationVisibility (annos, selected);
		    } else {
        		for (ImageControl ctrl : m_ImageControls) {
                    ctrl.setAnnotationVisibility (annos, selected);
        		}
		    }
	    } catch (Exception e) {
			RxLogWriter.LOG.debug(e);
	    }
	}

	// Update the title bar on all controls
    public void updateImagePanelTitleBar () {
        if (m_ImageControls == null) return;
        try {
            for (ImageControl ctrl : m_ImageControls) {
                ctrl.updateImagePanelTitleBar ();
            }
        } catch (Exception e) {
            RxLogWriter.LOG.debug(e);
        }
    }
    
    
    // All selectedAnnotations in other controls must be unselected; and the annotation on this control must be selected.
	public void setSelectedAnnotation (ImageControl ctrl, CAnnotation annCurrent, int clickCount) {
		// Selecting null ends annotation work by returning all controls to default mode.
		if (m_ImageControls == null) return;
		
		if (annCurrent == null) {
			try {
				setDefaultMode();
			} catch (Exception e) {
				RxLogWriter.LOG.debug(e);
			}
			return;
		}
		
		try {			
			onModeChangeStarted ();

			ImageControl ctrlWithAnno = ctrl;
			if (ctrlWithAnno == null) {				// no control given: look for the one holding the annotation
			    // The holding control is made the current control unless it already is. It then
			    // enters selection mode with only annCurrent selected, while every other control
			    // goes to default mode with nothing selected.
			    ctrlWithAnno = findImageControlHasAnnotation (annCurrent);
			}
			if (ctrlWithAnno != null && m_LastSelectedCtrl != ctrlWithAnno) setSelectedCtrl (ctrlWithAnno, false) ;
			
			for (ImageControl imageControl : m_ImageControls) {
				if (imageControl == null) continue;
				
				if (imageControl == ctrlWithAnno) {
					imageControl.setDefaultMode();
					imageControl.setAnnotationSelectionMode (true);
				    imageControl.unselectAllAnnotations ();
					imageControl.setSelectedAnnotation (annCurrent, clickCount);
				} else {
	                // unselect all annotations
					imageControl.setDefaultMode();
	                imageControl.unselectAllAnnotations ();
				}
			}
			
			// select annotation button means annotation selection mode
			m_SelectAnnotationButton.setSelected(true);
			m_SelectAnnotationButton.repaint();
		} catch (Exception e) {
			RxLogWriter.LOG.debug(e);
		}
	}


	// returns null if found none
	private ImageControl findImageControlHasAnnotation (CAnnotation ann) {
	    for (ImageControl ctrl : m_ImageControls) {
	        if (ctrl == null || ctrl.getImageView () == null || ctrl.getImageView ().getViewImage () == null) continue;
	        CImage cimg = ctrl.getImageView ().getViewImage ().getCImage ();
	        CAnnotation found = null;
	        // Annotations with a positive ID are looked up by ID; all others are looked up by
	        // their number.
	        if (ann.getAnnotationID () > 0) {
	            found = cimg.getCAnnotationByIdOrNumber (ann.getAnnotationID (), ann.getType (), 1, true);
	        } else {
	            found = cimg.getCAnnotationByIdOrNumber (ann.getAnnotationNumber (), ann.getType (), 2, true);
	        }
	        if (found != null) return ctrl;
	    }
	    return null;
	}

	ImageControl findImageControlHasImplant (CImplant implant) {
		// compare by implant ID
	    int annId = implant.getImplantId ();
        for (ImageControl ctrl : m_ImageControls) {
	        if (ctrl == null || ctrl.getImageView () == null || ctrl.getImageView ().getViewImage () == null) continue;
	        CImage cimg = ctrl.getImageView ().getViewImage ().getCImage ();
	        CImplant impl = cimg.getImplant (annId);
	        if (impl != null) return ctrl;
	    }
        return null;
	}
	
	public AbstractButton getAnnoSelectionButton() {
		return m_SelectAnnotationButton;
	}
	
	ImageControlFullScreenMode m_MaximizedCtrlFullScreenController = null;
	private JPanel m_ImageAdjustmentDlgParent;
     // parent of the adjustment dialog
	private int m_ImageAdjustmentDlgParentIndex;
   // index of the adjustment dialog within its parent
    private  JPanel m_ImageAdjustmentDlgPanel;

	// Full Screen Imaging
    @Override
    public boolean maximizeFullScreenImageCtrl (ImageControl ctrl) {

        // Works as a toggle. With a control already maximized, it restores the normal layout and
        // returns false. Otherwise it needs a control with an image; it selects that control and
        // hands it to a new full-screen controller together with the adjustment dialog's panel,
        // parent and index.
        if (m_SmileDesignUI != null) m_SmileDesignUI.closeTeethLibrary();
        if (m_MaximizedCtrl != null) {
    		restoreFromFullScrenModeToNormal();
    		return false;
        }

        if (ctrl == null || ctrl.getImageView() == null || !ctrl.hasImage()) return false;

        m_MaximizedCtrl = ctrl;
    	setSelectedCtrl (m_MaximizedCtrl);

        if (m_ImgOverviewListener != null) m_ImgOverviewListener.selectionChanged ();
        
    	if (m_SmileDesignUI != null) m_SmileDesignUI.closeTeethLibrary();
		m_MaximizedCtrlFullScreenController = new ImageControlFullScreenMode(SMILEDESIGN);
		m_MaximizedCtrlFullScreenController.setImageAdjustmentDlg(m_ImageAdjustmentDlg, m_ImageAdjustmentDlgPanel, m_ImageAdjustmentDlgParent, m_ImageAdjustmentDlgParentIndex);
        m_MaximizedCtrlFullScreenController.maximizeFullScreenImageCtrl (this, ctrl, m_ImageControls);
        // When full screen ends, the controller reference is dropped at once and the layout is
        // rebuilt later on the event thread. The parent frame becomes the dialog parent again and
        // is brought to front, all controls are shown and unselected, the maximized one is
        // reselected and the weights are recomputed.
        m_MaximizedCtrlFullScreenController.setListener (new ActionListener() {
            @Override
            public void actionPerformed (ActionEvent e) {
            	
                MainImageFrame.this.m_MaximizedCtrlFullScreenController = null;

                SwingUtilities.invokeLater(new Runnable () {

                    @Override
                    public void run () {

                        setDialogParent(m_ParentFrame);
                        m_ParentFrame.revalidate();
                        m_ParentFrame.repaint();
                        m_ParentFrame.toFront();
                        m_ParentFrame.requestFocus();
                        m_ParentFrame.repaint();

                        for (ImageControl c : m_ImageControls) {
							c.setParentFrame(m_ParentFrame);
                            c.setAdjustVisible(true);
                            c.setVisible (true);
                            c.setSelected (false);
                            c.repaint();
                        }

                        if (m_MaximizedCtrl != null) m_MaximizedCtrl.setSelected (true);
                		setWeights ();
                        m_MaximizedCtrl = null;
                    }               

                });

            }
        });
        return true;
    }

    public void restoreFromFullScrenModeToNormal () {
        
        // Performs the same restoration as the full-screen listener, plus toggleMaximize(false) on
        // the maximized control. m_MaximizedCtrl must still be set when the queued task runs.
        m_MaximizedCtrlFullScreenController = null;

        SwingUtilities.invokeLater(new Runnable () {

            @Override
            public void run () {

                setDialogParent(m_ParentFrame);
                m_ParentFrame.revalidate();
                m_ParentFrame.repaint();
                m_ParentFrame.toFront();
                m_ParentFrame.requestFocus();
                m_ParentFrame.repaint();

                for (ImageControl c : m_ImageControls) {
					c.setParentFrame(m_ParentFrame);
                    c.setAdjustVisible(true);
                    c.setVisible (true);
                    c.setSelected (false);
                    c.repaint();
                }

                m_MaximizedCtrl.setSelected (true);
                m_MaximizedCtrl.toggleMaximize(false);
                setWeights();
                m_MaximizedCtrl = null;
            }               

        });

    }

    
    public JPanel getImagePanel () {
    	return m_ImagePanel;
    }

    // called before showing the image adjustment dlg
    public void setAdjustmentControl (ImageAdjustment ctrl, JPanel panel, JPanel parent, int index) {
    	// Stores the dialog and where it sits (panel, parent and index);
    	// maximizeFullScreenImageCtrl passes these to the full-screen controller.
    	m_ImageAdjustmentDlg = ctrl;
    	m_ImageAdjustmentDlgPanel = panel;
    	m_ImageAdjustmentDlgParent = parent;
    	m_ImageAdjustmentDlgParentIndex = index;
    }

    public void setSelectedImplant (int implantId, boolean bSelected) {
    	
    	// must change mode
    	setDefaultMode();
    	
    	// Every control that shows an image switches to selection mode and has the implant
    	// activated or deactivated through activateImplant.
    	for (ImageControl ctrl : m_ImageControls) {
    		if (ctrl == null) continue;
    		ImageView view = ctrl.getImageView();
    		if (view == null || view.getCImage() == null) continue;
    		ctrl.setAnnotationSelectionMode(true);
    		ctrl.activateImplant (implantId, bSelected);
    	}
    }

    // sets the given frame as dialog parent of this frame and of all controls
    public void setFullScreenModemFrame (JFrame fullScreenFrame) {
        // After the dialog parent is switched, each control gets getDialogParent() as its parent
        // frame.
        setDialogParent(fullScreenFrame);
        for (ImageControl c : m_ImageControls) {
            if (c == null) continue;
			c.setParentFrame(getDialogParent());
        }
    }
    
    public void onShowImplantPropertiesDialog () {
        // doClick toggles the properties button and runs its action. Nothing happens when the
        // implant features are not licensed, because the button then does not exist.
        if (m_ImplantPropDlgButton != null) m_ImplantPropDlgButton.doClick ();
    }
    
    // can return null
    public ImplantActionController getImplantActionControl() {
    	return m_ImplantActionControl;
    }
    
    public ImageControl getLastSelectedImageControl () {
    	return m_LastSelectedCtrl;
    }

    // one cell per browser image set
    public void setImageLayoutByImageCount  () {
    	// Builds a layout with one cell plus one cell for each additional browser image set.
    	// Example: three sets give three cells, and zero or one set give a single cell. The layout
    	// type comes from the user-defined layout.
    	int layout[] = new int[1];
        layout[0]=1;
		m_ViewLayout =  new ImageLayout (layout, m_UserDefinedLayout.getLayoutType());

        for (int i =0; i<m_BrowserImageSets.size()-1;i++) {
        	m_ViewLayout.addCell(m_UserDefinedLayout);
        }

    	setImageLayout();
    	
    }

	public void clearStudyAndTemplateState() {
		// Forgets the study and the template without any relayout; createImageControl and wsPrint
		// then behave as if no study were loaded.
		m_CTemplate=null;
		m_CStudy=null;
		
	}
	
    // smile design commands: each clicks the smile design button with the given ID
    public IRxCommand getCommandAlignSmile () {
		// Each command clicks its registered smile design button only if the button exists and is
		// enabled, then clears the other buttons with it as the pressed one.
		return new RxSwingCommand (() -> {
			AbstractButton btn = getSmileDesignButton (100);
			if (btn != null && btn.isEnabled()) {
				btn.doClick();
				delselectButtons (btn);
			}
		});
    	
    }
    
    public IRxCommand getCommandTeethSilhouette () {
		return new RxSwingCommand (() -> {
			AbstractButton btn = getSmileDesignButton (101);
			if (btn != null && btn.isEnabled()) {
				// For the teeth button, other buttons are cleared first. doClick then toggles the
				// selection through the empty action; it fires no mouse events, so the mouse
				// listener's dialog logic is skipped. The library dialog is then shown or hidden
				// to match.
				delselectButtons (btn);
				btn.doClick();
				if (btn.isSelected()) {
					m_SmileDesignUI.showTeethLibraryDialog(true);
				} else {
					m_SmileDesignUI.showTeethLibraryDialog(false);
				}
			}
		});
    }
    
    public IRxCommand getCommandCalibrate () {
		return new RxSwingCommand (() -> {
			AbstractButton btn = getSmileDesignButton (109);
			if (btn != null && btn.isEnabled() ) {
				btn.doClick();
				delselectButtons (btn);
			}
		});
    }
    
    public IRxCommand getCommandDefineSmileArea () {
		return new RxSwingCommand (() -> {
			AbstractButton btn = getSmileDesignButton (102);
			if (btn != null && btn.isEnabled()) {
				btn.doClick();
				delselectButtons (btn);
			}
		});
    }
    
    
    public IRxCommand getCommandShowCompare () {
		return new RxSwingCommand (() -> {
			AbstractButton btn = getSmileDesignButton (119);
			if (btn != null && btn.isEnabled()) {
				btn.doClick();
				// Before/after is a push button. The follow-up deselect uses the overview button,
				// which exists once createSmileDesignButtons has run.
				delselectButtons (m_OverviewButton);
			}
		});
    }

    /**
     * updates the current image of the image adjustment dlg
     */
	public void refreshOverViewImage () {
        if (m_ImageAdjustmentDlg != null) m_ImageAdjustmentDlg.updateCurrentImage(false);
	}

}
