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

public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener
{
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
	public LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_ImplantButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_MiscButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_ZoomingButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_SmileDesignButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_CloneBrushButtons = new LinkedList<AbstractButton>();
	protected boolean m_UsePrintCrop = false;
	private boolean       m_RefreshMode      = false;
	private MoveListener  m_MoveListener;
	private boolean       m_PolyLine       = false;
	private boolean       m_PolyMeasure    = false;
	private ImplantActionController m_ImplantActionControl;
	
	private STLSplitter m_STLSplitter;

	public JPanel m_SmileDesignButtonsPanel;

	JSlider m_SmileDesignSlider;
	JSlider m_SmileDesignSlider2;
	JSlider m_SmileDesignSliderSim;
	JSlider m_SmileDesignSliderTemp;
	public boolean SMILEDESIGN = false;
	public SmileDesignUI m_SmileDesignUI;
	
	private JToggleButton m_GenericImplantButton;
	
	private IUndoManagerListener m_UndoManagerListenerAdjustContrastMode;
	private IUndoManagerListener m_UndoManagerListenerCloneBrushMode;
	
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

		addToGUI();
		
		// In SmileDesign mode no MoveListener is created, so getMoveListener() returns null and
		// image controls receive a null listener.
		if (!SMILEDESIGN) 
		{
        	m_MoveListener = new MoveListener();
        	m_ImagePanel.addMouseListener(m_MoveListener);
        	m_ImagePanel.addMouseMotionListener(m_MoveListener);	
		}

	}
	
	@Override
	protected void initControllers()
	{
		// The STL splitter and the implant controller share this one DatabaseController.
		DatabaseController databaseController = new DatabaseController(m_ParentFrame, m_ImagingProxy, m_BaseProxy);

		m_STLSplitter = new STLSplitter(databaseController);
		
        // The implant controller is built only when feature 126 or 104 is licensed, so
        // m_ImplantActionControl stays null otherwise. createImageControl() repeats the same
        // license check before handing it out.
        int licIdxOdontography = 126;
        
		if (m_App.isFeatureLicensed(licIdxOdontography) ||
				m_App.isFeatureLicensed(104))
		{
			// Rendering is enabled only when local setting 9 equals 1 and the application also
			// reports rendering as enabled.
			boolean renderingEnabled = CLocalSettings.getIntVal(9) == 1 && 
                    m_App.isRenderingEnabled();

			m_ImplantActionControl = new ImplantActionController(this, databaseController, renderingEnabled);
			m_ImplantActionControl.addModeChangeListener(this);
		}
	}

	public STLSplitter getSTLSplitter()
	{
		return m_STLSplitter;
	}

	@Override
	public void actionModeChangePerformed(ActionStateChangeEvent evt)
	{
		int id = evt.getID();
		boolean on = evt.on();
		// Only event id 1 is handled and all other ids are ignored. Switching it on forces
		// annotations and measurements visible, and switching it off returns to the default mode.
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
		ImageControl control = new ImageControl(m_ParentFrame, this, 
				m_SetBorders, m_ShowTitlePanel, row, col, SMILEDESIGN);
		
		// The action controller and STL splitter are attached only to controls that show a title
		// panel.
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
        // The close button is shown only when no study is loaded.
        control.showCloseButton(m_CStudy == null);
        control.setPaintImageDate(m_PaintImageDate);
        control.addMouseListener(m_MoveListener);
        control.setImageControlSlotDraggingAllowed(true);
        
        // These keep the largest row and column ever created and never shrink when controls go
        // away.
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
		// The returned list decides whether anything is printed. A null image then takes the
		// composite path.
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		LinkedList<CDecodedImage> images = getViewedImages(openImages);
		if (images != null && !images.isEmpty())
		{
			// A null image prints all viewed images as one image
			CDecodedImage cdimage = null;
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
		System.runFinalization();
		
		// Create the document and page
		PFDocument document = new PFDocument();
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
		// Orientation is only reconsidered for a portrait page. A single image of type 1 prints in
		// landscape, and so does any study.
		if (psh.getUnits() > psw.getUnits())
		{
			boolean isPan = false;
			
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

			// Setting 74 overrides the choice above: 2 forces landscape, 1 forces portrait, and
			// any other value keeps the computed choice. With the default of 2 the page is always
			// landscape.
			int pageOrientationForced = CLocalSettings.getIntVal(74, 2);
			if (pageOrientationForced == 2)
				landscape = true;
			else if (pageOrientationForced == 1)
				landscape = false;
			
			if (landscape)
			{
				pageFormat.setPageOrientation(1);
				page.setPageFormat(pageFormat);
				// The format is read back after applying it, so the margins below are set on the
				// rotated format.
				pageFormat = page.getPageFormat();
			}
		}
		
		double margin;
		
		// Margin settings 72, 73, 70 and 71 are in millimetres, hence the division to centimetres.
		// For example, 15 gives 1.5 cm, about 0.59 in. Zero or negative values keep the page's own
		// margin.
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
		
		// The format is re-applied only when at least one margin changed.
		if( refreshPageFormat )
			page.setPageFormat(pageFormat);
		
		// Set the page header
		int nameDisplayOrder = RxSettings.getGN(51, 0);
		int pidUsage = RxSettings.getGN(52, 0);
		
		String headerText = cpatient.getName(nameDisplayOrder);
		
		String birthDate = cpatient.getBirthDate();
		if (birthDate != null && birthDate.length() > 0)
			headerText += ", DoB: " + birthDate;

		String personID = cpatient.getDispID(pidUsage);
		if (personID != null && personID.length() > 0)
			headerText += ", ID: " + personID;
		
		// Insert the Romexis logo in the header
		boolean addRomexisLogo = true;
		RomexisHeader.setRomexisHeader(page, " ", addRomexisLogo);
		RomexisHeader.setRomexisFooter(page);
		
		// Create paragraph and add it to the page
		PFParagraph paragraphName = new PFParagraph();
		paragraphName.setText(headerText);
		page.add(paragraphName);

		// Set the paragraph size
		PFUnit textHeight = paragraphName.getTextHeight();
		
		paragraphName.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), textHeight));
		
		
		PFSize pageSize = page.getPrintableAreaSize();
		PFUnit pfwidth = pageSize.getWidth();
		PFUnit pfheight = pageSize.getHeight();
		
		// subtract text height from vertical space for image
		pfheight = pfheight.substract(textHeight);
		
		double pageWidthInches;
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
		
		// Setting 35 is a percentage for type 3 images. For example, 150 gives 1.5. Values of 40
		// or less are ignored and give 1.0.
		if (numImageTypes == 1 && images.getFirst().getImageInfo().getImageType() == 3)
		{
			magnification = CLocalSettings.getIntVal(35, 100);
			if (magnification > 40.0)
				magnification /= 100.0;
			else
				magnification = 1.0;
		}
		
		int fitToPage = CLocalSettings.getIntVal(76, 1);
		
		double pixelSize_mm;
		
		// Determine image size on the page
		if (cdimage == null)
		{
			Dimension dim = m_ImagePanel.getSize();
			
			// The page shape is matched against the panel shape. For a 10 x 7.5 in area and an 800
			// x 600 panel: (10 / 7.5) * (600 / 800) = 1.0.
			double aspectRatio = (pageWidthInches / pageHeightInches) * 
					((double)dim.height / (double)dim.width);
			
			// With a study loaded, the images have a fixed aspect ratio.
			if (m_CStudy != null)
				aspectRatio = CTemplate.getDefaultAspectRatio();
			
			fromSameDate = areImagesFromSameDate();
			
			// Get the max pixel size
			pixelSize_mm = getMaxPixelSize_mm();
			
			double maxPixelSize = pixelSize_mm;
	
			// With mixed image types, -1 is passed instead of a common pixel size.
			if (numImageTypes > 1)
				maxPixelSize = -1;
			
			// The line height is in millimetres, so dividing by the pixel size gives pixels. For
			// example, at 0.1 mm per pixel this is 23 px, and 15 px at magnification 1.5. Below
			// 0.001 mm the size falls back to 16 px, and the result is never less than 10 px.
			final double lineHeight = 2.3760000000000003;
			final int numHeaderPixels = 0;
			final int numFooterPixels = 0;
			int annotationTextHeight = -1;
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
			
			// The composite borrows the first image's info, so the document name and the case
			// history note refer to it.
			ImageInfo imageInfo = new ImageInfo(images.getFirst().getImageInfo());
	
			CImage cimage = new CImage(imageInfo, null);
			cdimage = new CDecodedImage(cimage);
			cdimage.setImage(viewImage);
			
			printAll = true;
		}
		else
			pixelSize_mm = cdimage.getCImage().getDefaultPixelSize_mm();
		
		// Pixel size goes from mm to cm to points to inches. For example, 0.1 mm gives about
		// 0.0039 in.
		PFCmUnit cmunit = new PFCmUnit(pixelSize_mm / 10.0);
		
		double points = cmunit.getPoints();
		PFInchUnit iu = new PFInchUnit();
		iu.setPoints(points);
		double pixelSizeInches = iu.getUnits();
				
		BufferedImage image = cdimage.getImage();
		
		double imageWidthI = image.getWidth() * pixelSizeInches;
		double imageHeightI = image.getHeight() * pixelSizeInches;
		
		// Type 3 images are enlarged only when they already fit. With fitToPage set, the factor is
		// capped so the result still fits. For example, a 4 x 3 in image on an 8 x 9 in area at
		// 250 % is capped at 200 %.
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
	
		// A scale below 1 with fitToPage set happens only when no enlargement was applied above.
		// The pixels are resampled, and magnification is replaced so the footer reports the
		// reduction from native size.
		if (scale < 1.0 && fitToPage > 0)
		{
			imageWidthI *= scale;
			imageHeightI *= scale;
			magnification = scale;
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
		
		// The footer sits one text height below the image's bottom edge.
		PFUnit textY = imagePos.getY().add(imageHeightI + textHeight.getUnits());
		
		// Place the text below the image
		PFPoint textPos = new PFPoint(imagePos.getX(), textY);
		paragraphFooter.setPosition(textPos);
	
		// Setting 75, default 1, decides whether the system print dialog is shown.
		boolean showSysDlg = CLocalSettings.getIntVal(75, 1) == 1;
		
		// Set the document name
		document.setDocumentName("Image " + cdimage.getImageID());
		
		document.showPageDialog(false);
		document.showPrintDialog(showSysDlg);
		
		int retval = document.printPreview((Frame)SwingUtilities.getRoot(parent));
		// Any result other than 2 records a printed note, as long as a record service is given.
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
		// Returns 0 when there is no image list.
		return this.m_Images != null ? this.m_Images.size() : 0;
	}
	private String getFooterString()
	{
		// One distinct image uses its parameter string. Several images from one date use the first
		// image's date and time, and otherwise the earliest to latest date range is used.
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
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		// The open images are collected into the list passed in; the return value is not used.
		getViewedImages(openImages);

		if (openImages != null && !openImages.isEmpty())
		{
			DicomStorageDlg dicomStorageDlg = new DicomStorageDlg(app, m_BaseProxy,	m_ImagingProxy,
					m_ImagePanel, cpatient, m_CUser, storageAE, clientAeTitle, openImages, m_CStudy, this);
			dicomStorageDlg.setVisible(true);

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
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		double max = 0.0;
		// Null entries are skipped. With no images the result is 0.0, which wsPrint treats as
		// unknown and falls back to 16 px annotation text.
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
	 * An empty view returns false. Otherwise the integer date of every image is compared with the
	 * first image's date.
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

}
