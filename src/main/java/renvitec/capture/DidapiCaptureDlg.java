package renvitec.capture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxSimpleImagePanel;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.pmdicom.MppsSenderThread;
import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IImageCaptureListener.CaptureProgress;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import branovo.DidapiWrapper;

/**
 * Generic image capture dialog - intended as a base class for concrete capture dialogs
 */
public abstract
  class       DidapiCaptureDlg
  extends     RxDialog
{
	private static final long serialVersionUID = 5046206527693319218L;

	/** Message polling interval in ms */
	private static final int POLL_INTERVAL = 300;
	/** Minimum dialog width */
	protected static final int MIN_DLG_WIDTH = 1024;
	/** Minimum dialog height */
	protected static final int MIN_DLG_HEIGHT = 750;
	/** Panel height used to show status info */
	protected static final int STATUS_PANEL_HEIGHT = 90;
	/** Font height in status panel */
	protected static final int STATUS_FONT_HEIGHT = 64;

	/** reference to ImagingProxy */
	protected final IImagingProxy m_ImagingProxy;
	/** patient that's active when this capture is initiated */
	protected final CPatient m_CPatient;
	/** is this patient pregnant */
	protected final boolean m_IsPregnant;
	/** worklist entry for this capture */
	protected final CWorklistEntry m_WorklistEntry;
	/** active user */
	protected final CUser m_CUser;
	/** this station's ID */
	protected final int m_ClientWsID;

	/** reference to DIDAPIWrapper. */
	protected static DidapiWrapper m_DidapiWrapper;

	/** owner reference */
	protected final Frame m_FrameOwner;

	/** device control timer */
	protected Timer m_DidapiTimer;

	/**
	 * Polls capture listeners for a cancel request. done() stops it.
	 */
	protected Timer m_CancelRequestTimer;
	/** initialization already done? */
	protected volatile boolean m_bInitialized = false;
	/** are we in poll loop? (guards against re-entering the poll) */
	private volatile boolean m_bInPollDidapi = false;

	/** device type */
	private final short m_DeviceType;
	/**resolution mode */
	private final short m_ResolutionMode;
	/** image format */
	private int m_ImageFormat;

	/** selected tooth mask */
	protected int m_ToothMask;

	/** was grab_state DIDAPI_GRAB_READY set? */
	protected volatile boolean m_bGrabReady = false;
	/** was grab_state DIDAPI_WAIT_READY set? */
	protected volatile boolean m_bWaitReady = false;
	/** was grab_state DIDAPI_WAIT_EXP set? */
	protected volatile boolean m_bWaitExp = false;
	/** was grab_state DIDAPI_EXP_DONE set? */
	protected volatile boolean m_bExpDone = false;

	/**
	 * Time in whole seconds when exposure-done was confirmed twice. 0 means not yet. Reset by
	 * initExp and after a capture.
	 */
	protected long m_ExpDoneTime = 0;

	/** if true, device will not be unselected on OK */
	protected boolean m_bAlwaysOn = false;

	/** can capture be cancelled ? Cleared when the scan has started */
	protected boolean m_CancelEnabled = true;
	/** allow cancelling during exposure? */
	protected boolean m_CancelAllowed = false;

	/**
	 * Set by the capture thread once initCapture returns or throws. done() waits for it.
	 */
	protected boolean m_initDone = false;

	/** grabbed image width */
	protected int m_ImageWidth;
	/** grabbed image height */
	protected int m_ImageHeight;
	/** grabbed image depth */
	protected short m_PixelDepth;
	/** horizontal pixel size */
	protected short m_PixelSize;
	/** skip factor (to scale down preview image) */
	protected short m_SkipFactor;
	/** preview capture buffer */
	protected byte[] m_arrPreviewImage;

	/** Instance of class for image preview paint */
	protected volatile CDecodedImage m_CDPreviewImage;
	/**  image to be saved */
	protected volatile CDecodedImage m_SavedImage;
	/**  image to be saved - multiples in the case of smartpan */
	protected volatile LinkedList<CDecodedImage> m_SavedImages;

	/**  Currently selected imaging plan */
	protected volatile CImagingPlan m_CImagingPlan;

	/* SmartPan member variables */
	protected volatile String[] m_SmartPanImageFilenames;
	protected volatile ImageInfo[]    m_SmartPanImageImageInfos;
	protected volatile boolean[]    m_SmartPanImagesSaved;
	
	/* whether the first preview image has been set already (for smartpan) */
	protected boolean m_PreviewSet = false;

	/* Main panel for displaying image data. */
	protected final PreviewPanel m_PreviewPanel = new PreviewPanel();
	/* contains widgets to display sensor status (ready for scan etc.) */
	protected final JPanel m_StatusPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);;

	/* SmartPan member variables */

	/* false for normal image, true for SmartPan */
	protected boolean m_IsSmartPan = false;
	/* progress bar JPanel containing internal panels */
	protected JPanel m_SmartPanPanel;
	/* to pad okcancelpanel buttons */
	protected Component m_SmartPanPaddingPanel;

	/* progress of SmartPan layer loading displayed to user */
	protected JProgressBar m_SmartPanProgressBar = new JProgressBar(1, 100);
	/* text label for SmartPan layer loading */
	protected JLabel m_SmartPanLabel = new JLabel("0");
	
	/* params of the first SmartPan layer, reused for the other layers */
	protected LinkedList<ImageParam> m_FirstSmartPanParams;
	/**
	 * After the first SmartPan layer is stored, later layers omit param 107.
	 */
	protected boolean m_FirstSmartPanWritten = false;

	/* whether this is a regular image or SmartPan image to be saved */
	protected volatile boolean m_SmartPanSave;
	
	/* current SmartPan layer */
	protected int m_SmartPanLayer;
	/* zero-based maximum layer index (10 layers) */
	protected int m_MaxSmartPanLayer = 9;
	protected int m_DefaultSmartPanLayer = 5;
	protected String[] m_SmartPanUID = null;

	/* number of slices per SmartPan layer */
	protected int m_SmartPanSlices = 1;
	
	/**
	 * Posted to the event thread from the polling thread to update the SmartPan widgets.
	 */
	protected Runnable m_SmartPanRunnable;

	/* SmartPan progress bar */
	protected volatile int m_SmartPanProgress = 0;
	/* Total SmartPans calculated */
	protected volatile int m_SmartPansRetrieved = 0;
	
	/* to cancel SmartPan polling threads */
	protected static volatile boolean m_StopSmartPanPolling = false;
	/* state of SmartPan polling threads */
	protected static volatile boolean m_IsSmartPanPolling = false;

	protected final JLabel m_LabelStatus = new JLabel();
	/* used when waiting ready */
	protected final Color m_ColorWaitReady = Color.GRAY;
	/* used when waiting exposure */
	protected final Color m_ColorWaitExp = Color.DARK_GRAY;
	/* used when exposure ready  */
	protected final Color m_ColorDone;

	/**  storage for previous scan length, to detect increments in it */
	protected int m_PrevScanLen = 0;
	/**  time stamp of previous scan increment */
	protected long m_PrevScanTimeStamp = 0;

	/**
	 * Kept so that setDialogTitle rebuilds the title from scratch instead of appending to it.
	 */
	protected String m_OrigTitle = null;

	/*   flags and resources used in DICOM modality Performed Procedure Step feauture */
	/**  AE of DICOM MPPS destination,  null if none defined */
	protected CDicomAe m_CAe = null;
	/**  is DICOM Modality Performed Procedure Step enabled ? */
	protected boolean m_MppsEnabled = false;
	/**  Currently selected study */
	protected CStudy m_CStudy = null;
	/**  Thread used to send MPPS N-CREATE/SET to MPPS SCP  */
	protected MppsSenderThread m_MppsSenderThread = null;
	/**  Current series */
	protected CSeries m_CSeries = null;
	/**  MPPS N-CREATE/SET data */
	protected PerformedProcedureStep m_PerformedProcedureStep = null;

	/**  DICOM lib licensed? */
	protected boolean m_bDicomLicensed = false;

	/** encrypted patient ID passed on device selection, if any */
	protected byte[][] m_encryptedPatientID = null;

	/** auto close dialog after capture finished? */
	protected boolean m_autoCloseDialogAfterCapture = false;

	/**
	 * Static, so it is shared by every capture dialog.
	 */
	protected static LinkedList<IImageCaptureListener> m_ImgCaptureListeners = new LinkedList<IImageCaptureListener>();
	
	protected static boolean m_IsMRomexisCapture = false;

  /// =========================================================================
  // PUBLIC =================================================================
  /// =========================================================================

	/**
	 * constructor
	 *
	 * @param title dialog title up in the title bar
	 * @param imagingProxy imaging proxy
	 * @param patient active patient
	 * @param isPregnant patient is pregnant
	 * @param worklistEntry worklist entry for this capture
	 * @param user active user
	 * @param clientWsID this station's ID
	 * @param cimagingPlan the imagingPlan object (may be null)
	 * @param didapiWrapper didapi wrapper object
	 * @param deviceType device type
	 * @param resolutionMode scan resolution
	 * @param dicomLicensed DICOM lib licensed
	 */
	public DidapiCaptureDlg(
		Frame frameOwner,
		String title,
		IImagingProxy imagingProxy,
		CPatient patient,
		boolean isPregnant,
		CWorklistEntry worklistEntry,
		CUser user,
		int clientWsID,
		CImagingPlan cimagingPlan,
		DidapiWrapper didapiWrapper,
		short deviceType,
		short resolutionMode,
		boolean dicomLicensed)
	{
		super(frameOwner, title, true, false, true);
		setUndecorated(false);

		
		m_OrigTitle = title;
		m_FrameOwner = frameOwner;

		m_ImagingProxy = imagingProxy;
		m_CPatient = patient;
		m_IsPregnant = isPregnant;
		m_WorklistEntry = worklistEntry;
		m_CUser = user;
		m_ClientWsID = clientWsID;

		m_CImagingPlan = cimagingPlan;
		m_DidapiWrapper = didapiWrapper;
		m_DeviceType = deviceType;
		m_ResolutionMode = resolutionMode;
		m_bDicomLicensed = dicomLicensed;

		m_ToothMask = 0;

		// DICOM MPPS feature set?
		if (m_bDicomLicensed && worklistEntry != null) {
			    // MPPS needs a DICOM licence, a worklist entry and setting 192 equal to 1.
			    m_MppsEnabled =
		        RxSettings.getGN(192, 0) == 1;
		}

		if (m_MppsEnabled) {

			// Get the MPPS destination AE
			m_CAe =
				DbTools.getDicomAE(
				  m_ImagingProxy,
					this,
					191,
					"DICOM MPPS");

			Series series = new Series();
			series.setSeriesNumber(10);
			// m_CStudy is still null at this point, so the series gets no study ID here.
			if(m_CStudy!=null)
			series.setStudyID(m_CStudy.getStudy().getStudyID());

			series.setSeriesInstanceUID(
				DicomTools.generateUID(m_CPatient.getPersonID()));
			int date = RxTimeTools.getDateInt();
			int time = RxTimeTools.getTimeInt();

			series.setSeriesDate(date);
			series.setSeriesTime(time);

			m_CSeries = new CSeries(series);

			RxLogWriter.LOG.info("MPPS N-CREATE message will be sent.");

			m_PerformedProcedureStep = new PerformedProcedureStep();

			// interrupt whatever old MppsSenderThread might still exist
			if (m_MppsSenderThread != null) {
				m_MppsSenderThread.interruptThread();
			}

			// Instantiate MPPS Sender Thread and start it
			try {
				m_MppsSenderThread =
					new MppsSenderThread(
					  DcmMppsScu.N_CREATE,
						null,
						m_PerformedProcedureStep,
						m_CPatient,
						m_WorklistEntry,
						m_CStudy,
						m_CSeries,
						m_ClientWsID,
						m_CAe);
				m_MppsSenderThread.startThread(m_ImagingProxy);
			}
			catch (Exception ex) {
				// Only logged. Capture continues without the N-CREATE.
				RxLogWriter.LOG.debug("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
			}
		} // MPSS ends


		// create empty preview image
		ImageInfo imageInfo = new ImageInfo();
		// Empty until the first preview frame. showPreviewImage detects this through
		// getOrigImage() returning null.
		m_CDPreviewImage = new CDecodedImage(imageInfo, null);

		setDialogTitle();
		initUI();

		// updates the SmartPan progress widgets on the event thread
		m_SmartPanRunnable = new Runnable() {
			public void run() {
				if(m_IsSmartPan) {
					setSmartPanPanelVisible(true);
				}
				// Update the text and progress bar values in the GUI.
				if(m_SmartPanLabel != null)
					m_SmartPanLabel.setText(String.valueOf(m_SmartPansRetrieved));
				if(m_SmartPanProgressBar != null)
					m_SmartPanProgressBar.setValue(m_SmartPanProgress);
				if(m_SmartPanPanel != null) {
					// Once all layers are retrieved, change cursor back.
					if(m_SmartPansRetrieved < (m_MaxSmartPanLayer + 1))
						m_SmartPanPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					else {
						if(m_LabelStatus != null)
							m_LabelStatus.setText("SmartPan " + RxText.L_DONE);
						m_SmartPanPanel.setCursor(Cursor.getDefaultCursor());
					}
				}
			}
		};

    // no closing during initialization
    disableClose();

    m_SavedImages = new LinkedList<CDecodedImage>();

		// The initial panel colour, restored when a capture ends.
		m_ColorDone = m_StatusPanel.getBackground();

    m_CancelAllowed = CLocalSettings.getIntVal(301) == 1;

	} // DidapiCaptureDlg

	protected void setDialogTitle(){
		if (m_CImagingPlan != null) {
			// A plan date of 0 falls back to today's date.
			String date =
				(m_CImagingPlan.getPlan().getUpdatedDate() == 0) ?
				RxTimeTools.formatDate(RxTimeTools.getDateInt()) :
				RxTimeTools.formatDate(m_CImagingPlan.getPlan().getUpdatedDate());
			String planTitle = StrTools.stripTags(m_CImagingPlan.getPlanTitle()) + "  " + date ;

			String title = m_OrigTitle + "    Plan: " + planTitle ;

			// append number of unused X-ray exposures to the title
			if (m_DeviceType == 3) {
				title += "   Unused: " + m_CImagingPlan.getFreeCount(3);
			}
			setTitle(title);

		}
	}

  /// =========================================================================
  // PRIVATE ================================================================
  /// =========================================================================

	/**
	 * create dialog layout
	 */
	private void initUI() {

		// status panel
		m_StatusPanel.add(m_LabelStatus);
		m_LabelStatus.setAlignmentX(Component.CENTER_ALIGNMENT);

		// ok - cancel buttons
		JPanel okCancelPanel = createOkCancelPanel();
		// set buttons 2 px from right, no left border
		okCancelPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 2));
		// use generic "done" text
		m_ButtonOK.setText(RxText.L_DONE);

		m_ButtonOK.requestFocusInWindow();

		//add smartpan panel with progress bar and text counter
		getContentPane().setLayout(new BorderLayout());

		m_SmartPanPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_SmartPanPanel.setAlignmentY(okCancelPanel.getComponent(0).getAlignmentY());

		m_SmartPanProgressBar.setPreferredSize(new Dimension(180, 20));
		m_SmartPanProgressBar.setMinimumSize(new Dimension(180, 20));
		m_SmartPanProgressBar.setMaximumSize(new Dimension(180, 20));
		m_SmartPanProgressBar.setValue(0);

		m_SmartPanPanel.add(m_SmartPanProgressBar);

		JPanel labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		labelPanel.setAlignmentY(m_SmartPanPanel.getAlignmentY());

		labelPanel.add(PanelFactory.createFillerX());
		labelPanel.add(m_SmartPanLabel);
		// With max 9 the label reads "n/10 ".
		labelPanel.add(new JLabel("/" + String.valueOf(m_MaxSmartPanLayer+1) + " "));
		labelPanel.add(new JLabel(ResImg.L_SMARTPANS_CALCULATED));

		labelPanel.setPreferredSize(new Dimension(220, 20));
		labelPanel.setMinimumSize(new Dimension(220, 20));
		labelPanel.setMaximumSize(new Dimension(220, 20));

		m_SmartPanPanel.add(labelPanel);

		// padding shown together with the SmartPan panel
		m_SmartPanPaddingPanel = Box.createRigidArea(new Dimension(400, 20));

		// The SmartPan panel goes before the buttons, with glue at index 1. The padding and a
		// second glue are appended after the buttons.
		okCancelPanel.add(m_SmartPanPanel, 0);
		okCancelPanel.add(Box.createHorizontalGlue(), 1);
		okCancelPanel.add(m_SmartPanPaddingPanel);
		okCancelPanel.add(Box.createHorizontalGlue());

		// SmartPan progress bar hidden at start.
		setSmartPanPanelVisible(false);

		// Indexed by absolute layer number. With max 9 the size is 11. Slots 1..9 hold the layers
		// around the default 5, and slot 10 holds the AutoFocus image. Slot 0 is never written by
		// the SmartPan code.
		m_SmartPanImagesSaved = new boolean[m_MaxSmartPanLayer+2];
		m_SmartPanImageFilenames = new String[m_MaxSmartPanLayer+2];
		m_SmartPanImageImageInfos = new ImageInfo[m_MaxSmartPanLayer+2];

		// update status display font size
		Font font = getFont();
		if (font != null) {
			String name = font.getName();
			int style = font.getStyle();
			font = new Font(name, style, STATUS_FONT_HEIGHT);
			m_LabelStatus.setFont(font);
		}

		add(m_StatusPanel, BorderLayout.NORTH);
		add(okCancelPanel, BorderLayout.SOUTH);

		m_StatusPanel.setOpaque(true);

    Rectangle rect =
			resizeWithOwner(m_FrameOwner, MIN_DLG_WIDTH, MIN_DLG_HEIGHT);
		// The status panel follows the resized dialog width, with a fixed height of 90.
		LayoutTools.setComponentSize(m_StatusPanel, rect.width, STATUS_PANEL_HEIGHT);

	} // initUI


	// ==================ImageMRomexisCaptureListener==================
	
	public static void setImageCaptureListeners(LinkedList<IImageCaptureListener> imgCaptureListeners){
		// The notify methods iterate this list without a null check, so it must not be null.
		m_ImgCaptureListeners = imgCaptureListeners;
	}
	
	public void startCancelListener(){
		
		// Starts only when listeners are registered. It also sets the static m_IsMRomexisCapture,
		// which suppresses error dialogs, and nothing in this class resets it.
		if(m_ImgCaptureListeners!=null && m_ImgCaptureListeners.size()>0)
		{
			m_IsMRomexisCapture = true;
			ActionListener timerCancelListener = new
					ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							if(hasCancelBeenRequestedByCaptureListener())
								forceCancel();
						}
					};
	
	
		    if (m_CancelRequestTimer != null && m_CancelRequestTimer.isRunning()) {
		    	m_CancelRequestTimer.stop();;
		    }
	
		    // Polls listeners every 300 ms and replaces any timer still running.
		    m_CancelRequestTimer = new Timer(POLL_INTERVAL, timerCancelListener);
		    m_CancelRequestTimer.setInitialDelay(POLL_INTERVAL);
		    m_CancelRequestTimer.start();
		}
		
	}
	
	//Used to notify forms capture listeners about the status of the imaging
	private static void notifyImageCaptureListeners(CaptureProgress progress){
    	for(IImageCaptureListener listener: m_ImgCaptureListeners)
    		listener.captureProgress(progress);
    }
	
	private static void notifyImageCaptureListeners(CaptureProgress progress, String msg){
		for(IImageCaptureListener listener: m_ImgCaptureListeners)
    		listener.captureProgress(progress,msg);
    }
	private static boolean hasCancelBeenRequestedByCaptureListener(){
		for(IImageCaptureListener listener: m_ImgCaptureListeners){
    		// One listener asking to cancel is enough.
    		if(listener.hasCancelBeenRequested())
    			return true;
		}
    	return false;
	}
	
	private void setSmartPanPanelVisible(boolean set) {
		/* panels may not have been created yet */
		if(m_SmartPanPanel == null || m_SmartPanPaddingPanel == null)
			return;
		m_SmartPanPanel.setVisible(set);
		m_SmartPanPaddingPanel.setVisible(set);
	}

	/**
	 * Runs the retrieval on a separate thread so that the event thread keeps drawing progress.
	 * With the defaults (max layer 9, default layer 5), layersInOneDir is 9/2+1 = 5, so j runs
	 * 1..4. The layers are fetched in the order 4, 6, 3, 7, 2, 8, 1, 9, and the AutoFocus image
	 * then goes to slot 10.
	 */
	private void getSmartPanLayers(){

		final int min[] = new int[1];
		final int max[] = new int[1];
		m_DidapiWrapper.smartPan_min_max_layers(min, max);

		// retrieve the layers in a separate thread while updating the progress bar
		Thread waitThread= new Thread(new Runnable(){
			public void run() {

				RxLogWriter.LOG.debug("SmartPan Polling thread start");
				m_IsSmartPanPolling = true;
				int i = 1;
				int layersInOneDir = (m_MaxSmartPanLayer/2) + 1;

				// Worked example for 10 layers: progressInc = 100/10 = 10 and progressStart = 100
				// - 9*10 = 10. The start already counts the centre layer stored in pollDidapi.
				// Adding 8 layers and the AutoFocus image gives 10 + 9*10 = 100.
				int progressInc = 100 / Math.max(1, (m_MaxSmartPanLayer+1));
				int progressStart = Math.max(0, 100 - (m_MaxSmartPanLayer) * progressInc);

				int layerIndex = 0;
				int failedCount = 0;

				// The count starts at 1 because the centre layer has already been stored. It ends
				// at 1 + 8 + 1 = 10, which equals m_MaxSmartPanLayer + 1, and that value makes the
				// runnable show the done state.
				m_SmartPansRetrieved = 1;
				m_SmartPanProgress = progressStart;
				SwingUtilities.invokeLater(m_SmartPanRunnable);

				// main for loop
				for(int j=1; j<layersInOneDir; j++){
					// inner loop (to generate + - layers to default, -1,+1,-2,+2...)
					for(int k=0; k<2; k++){
						layerIndex = j;
						if(k%2 == 0)
							layerIndex = layerIndex * -1;

						// calculate correct layer
						m_SmartPanLayer = (layerIndex + m_DefaultSmartPanLayer);

						// wait until the requested layer is available, stop if polling was cancelled
						i=1;
						// i grows by 5 every 500 ms and the loop ends at 300. That gives at most
						// 60 polls, about 30 s per layer. The layer is requested even after a
						// timeout.
						do
						{
							if(DidapiCaptureDlg.getStopSmartPanPolling())
							{
								// The stop flag is static. The thread clears it when it sees it,
								// so the next polling run does not stop at once.
								DidapiCaptureDlg.setStopSmartPanPolling(false);
								m_IsSmartPanPolling = false;
								return;
							}
							m_DidapiWrapper.smartPan_min_max_layers(min, max);

							RxLogWriter.LOG.debug("New Layer Min:" + min[0] + ":Max:" + max[0]);

							// check if current layer requested is ok once max/min is defined
							if(layerIndex >= min[0] && layerIndex <= max[0])
								break;
							i += 5;
							try {
								Thread.sleep(500);
							} catch (InterruptedException ie) {
							}
						}
						while(i < 300);
						//Retrieve SmartPan layer.
						short ret = m_DidapiWrapper.smartPan_layer(layerIndex);
						if (ret != 1)
						{
							failedCount++;
							String s =
								"Error getting SmartPan layer " + String.valueOf(layerIndex) + ", " +
								"DIDAPI error code: " + String.valueOf(ret);
						}
						else
						{

							// Grab the result and save it to a temp file.
							ImageInfo imageInfo = new ImageInfo();

							RxLogWriter.LOG.debug("Calling store SmartPanLayer:" + m_SmartPanLayer);
							storeSmartPanLayer(imageInfo);

							m_SavedFileName = null;
							int layer = m_SmartPanLayer;
							if(m_SmartPanImageFilenames != null &&
								m_SmartPanImageFilenames[layer] != null) {
								m_SavedFileName = m_SmartPanImageFilenames[layer];
							}
							if(m_SmartPanImagesSaved != null && !m_SmartPanImagesSaved[layer] &&
								m_SmartPanImageImageInfos != null && m_SmartPanImageImageInfos[layer] != null)
							{
								imageInfo = m_SmartPanImageImageInfos[layer];
								if(m_SavedFileName != null)
								{
									String fn = new String(m_SavedFileName);
									for(int sliceIndex = 0; sliceIndex < m_SmartPanSlices; sliceIndex++)
									{
										m_SmartPanLayer = layer;
										if(sliceIndex > 0)
											fn = new String(m_SavedFileName + sliceIndex);
										storeImage(imageInfo, fn, ret, sliceIndex);
										m_SmartPanImagesSaved[layer] = true;
									}
								}
							}
						}

						// Update number of SmartPans calculated, updates counter label.
						m_SmartPansRetrieved++;
						// Update progress bar.
						m_SmartPanProgress += progressInc;

						SwingUtilities.invokeLater(m_SmartPanRunnable);
					}
				}
				// If there were any errors retrieving smartPans, display the number to the user.
				if(failedCount > 0) {
					showMsgLater(
						DidapiCaptureDlg.this,
						ResImg.L_ERROR_RETRIEVING + " " + String.valueOf(failedCount) + " " +ResImg.L_SMARTPAN_LAYERS,
						
						ResImg.T_DIDAPI_ERROR, 0);
				}

				// Get AF image.
				RxLogWriter.LOG.debug("Getting AF Status");
				int[] status = new int[1];
				m_DidapiWrapper.smartPan_getAFStatus(status);
				RxLogWriter.LOG.debug("Getting AF Status:" + status[0]);
				if(status[0] == 0 || status[0] == 1)
				{
					// wait for AF status, stop if polling was cancelled
					i=1;
					do
					{
						if(DidapiCaptureDlg.getStopSmartPanPolling())
						{
							DidapiCaptureDlg.setStopSmartPanPolling(false);
							m_IsSmartPanPolling = false;
							return;
						}

						int ret = m_DidapiWrapper.smartPan_getAFStatus(status);
						RxLogWriter.LOG.debug("Getting AF Status:" + status[0] + ":ret:" + ret);

						if(ret != 1 || status[0] == 2) {
							break;
						}
						i += 5;
						try
						{
							Thread.currentThread().sleep(500);
						}
						catch (InterruptedException ie)
						{
							break;
						}
					}
					while(i < 300);
				}

				// The AutoFocus image is stored in the slot after the last layer fetched. The loop
				// always ends on +4, so the slot is 5 + 4 + 1 = 10, and the arrays sized max+2
				// leave room for it.
				m_SmartPanLayer++;

				RxLogWriter.LOG.debug("Getting AF Image:" + status[0] + ":i:" + i);
				short ret = m_DidapiWrapper.smartPan_getAFImage();

				if (ret != 1)
				{
					failedCount++;
					String s =   "Error getting AutoFocus SmartPan layer, " +
									"DIDAPI error code: " + String.valueOf(ret);
				}
				else
				{
					// Grab the result and save it to a temp file.
					ImageInfo imageInfo = new ImageInfo();

					storeSmartPanLayer(imageInfo);

					m_SavedFileName = null;

					int layer = m_SmartPanLayer;

					if(m_SmartPanImageFilenames != null && m_SmartPanImageFilenames[layer] != null) {
						m_SavedFileName = m_SmartPanImageFilenames[layer];
					}
					if(m_SmartPanImagesSaved != null && !m_SmartPanImagesSaved[layer] &&
								m_SmartPanImageImageInfos != null && m_SmartPanImageImageInfos[layer] != null)
					{
						imageInfo = m_SmartPanImageImageInfos[layer];
						if(m_SavedFileName != null)
						{
							String fn = new String(m_SavedFileName);
							for(int j = 0; j < m_SmartPanSlices; j++)
							{
								m_SmartPanLayer = layer;
								if(j > 0)
									fn = new String(m_SavedFileName + j);
								storeImage(imageInfo, fn, ret, j);
								m_SmartPanImagesSaved[layer] = true;
							}
						}
					}
				}
				// Update number of SmartPans calculated, updates counter label.
				m_SmartPansRetrieved++;
				// Update progress bar.
				m_SmartPanProgress += progressInc;

				SwingUtilities.invokeLater(m_SmartPanRunnable);


				RxLogWriter.LOG.debug("DidapiCaptureDlg:getSmartPanLayers:waitThread end:OK:TRUE");
				m_ButtonOK.setEnabled(true);
				if(m_autoCloseDialogAfterCapture)
					onOK();
				m_IsSmartPanPolling = false;
			}
		});
		waitThread.setPriority(Thread.NORM_PRIORITY);
		waitThread.start();
	}

	/**
	 * m_SmartPanSave makes getExpFileName put the layer number into the temp file name, so each
	 * layer gets its own file. m_SmartPanLayer must lie within 0..m_MaxSmartPanLayer+1.
	 */
	private short storeSmartPanLayer(ImageInfo imageInfo) {
		// save the current SmartPan layer to a temp file
		m_SmartPanImageImageInfos[m_SmartPanLayer] = imageInfo;

		m_SmartPanSave = true;
		short ret = saveImageDIDAPI(imageInfo);
		m_SmartPanSave = false;

		// Reads the name that saveImageDIDAPI has just stored in m_SavedFileName.
		m_SmartPanImageFilenames[m_SmartPanLayer] = new String(m_SavedFileName);
		return ret;
	}

  /**
   * Return the result of this capture
   *   @return the image
   */
	public CDecodedImage getImage() {
		return m_SavedImage;
	}
	public LinkedList<CDecodedImage> getImages() {
		return m_SavedImages;
	}
	
	public int getSmartPanSlices(){
		return m_SmartPanSlices;
	}

  protected abstract void imageReady();

  protected abstract void imageMissed();

	/**
	 * listen for the window to open. The attached thread then
	 * initializes the connection to the device and the exposure.
	 */
	class DCaptureAdapter extends WindowAdapter {
		public void windowOpened(WindowEvent e) {
			if (!m_bInitialized) {

				m_LabelStatus.setText(ResImg.L_INITIALIZING_CONNECTION);
				Runnable expThread =
					new Runnable() {
						public void run() {
							try {
								initCapture();
							}
							catch (Throwable t) {
                // problem initializing
								RxLogWriter.LOG.error("Failed to initialize capture", t);
								showErrorMsg(DidapiCaptureDlg.this, "Failed to initialize capture\n" + t);
							}
							// Set on every path, including when initCapture throws, so that done()
							// does not wait its full 10 s.
							m_initDone = true;
						}
					}
				;

				try {
					Thread thread =
						new Thread(expThread, "CaptureThread "+ RxTimeTools.getDateTimeString());
					// Runs one priority step below the opening thread, but never below
					// MIN_PRIORITY.
					int p = Thread.currentThread().getPriority() - 1;
					thread.setPriority(p > Thread.MIN_PRIORITY ? p : Thread.MIN_PRIORITY);
					// Cleared just before start so that done() waits only for a thread that
					// actually started.
					m_initDone = false;
					thread.start();
				}
				catch(Throwable t) {
					RxLogWriter.LOG.error("Failed to create capture thread", t);
					RxLogWriter.writeAllStackTraces();
				}
			}
		}
	}

	protected boolean initExp() {

		m_LabelStatus.setText(ResImg.L_INITIALIZING_EXPOSURE);
		short flag = 1;

		short ret = -1;
		if(m_DeviceType == 1)
		{
			// set SmartPan layer parameters from settings
			m_DidapiWrapper.SetDParam(700, 1.0);
			// SmartPan layer count and spacing come from settings, with defaults 9 and 1.03.
			// Parameter 703 is read back afterwards to decide SmartPan mode. m_IsSmartPan is only
			// ever set to true here, never back to false.
			int layers = RxSettings.getGN(RxSettings.KEY_GN_PAN_SMARTPAN_LAYERS, 9);
			double layer_distance = RxSettings.getGD(123, 1.03);
			m_DidapiWrapper.SetDParam(701, layers);
			m_DidapiWrapper.SetDParam(702, layer_distance);
			// default layer
			m_SmartPanLayer = 5;
			// check from Didapi if we are running in Smartpan mode
			double[] val = new double[1];
			m_DidapiWrapper.GetDParam(703, val);
			if(val[0] == 1.0)
				m_IsSmartPan = true;
		}
		ret = m_DidapiWrapper.initExposure();

		m_LabelStatus.setText("");

		boolean retry = true;

		m_bGrabReady = false;
		m_bWaitReady = false;
		m_bWaitExp = false;
		m_bExpDone = false;
		m_ExpDoneTime = 0;

		// Results 1 and 25 both count as success. The grab flags are cleared before the timer
		// starts, so the first poll sees a fresh state.
		if ((ret == 1) || (ret == 25))
		{
			if (m_ButtonOK != null) {
				RxLogWriter.LOG.debug("DidapiCaptureDlg:initExp:OK:FALSE");
				m_ButtonOK.setEnabled(false);
			}
			if (ret == 25) {
				// old calibration file format is used, warn the user
				showWarningMsg(this, "Warning: old calibration file format is used");
			}
			if (!m_DidapiTimer.isRunning())
				m_DidapiTimer.start();
		} else {
			showErrorMsg(this, "Failed to init exposure", null, ret, m_DidapiWrapper);
			retry = false;
		}

		if (!retry) {
			return false; // fatal error
		}
		return true;
	}

	protected boolean initCapture() {
		if (m_bInitialized) {
			return true;
		}
		m_LabelStatus.setText(ResImg.L_INITIALIZING_CONNECTION);
		short ret =	m_DidapiWrapper.findAndSelectDevice(m_DeviceType,m_encryptedPatientID);

		if (ret != 1) {
			showErrorMsg(this,
				"Failed to find or select the requested device",
				null, ret, m_DidapiWrapper);
			return false;
		}

		m_DidapiWrapper.setResolution(m_ResolutionMode);

		m_LabelStatus.setText("");

		if (m_DeviceType != 3) {
			allocPreviewBuffer();
		}

		// create poll timer, which is started in initExp()
		ActionListener timerActionListener =
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// JOptionPane dialogs opened inside pollDidapi on the event thread run a
					// nested event loop, and further timer ticks fire inside it. This flag drops
					// those ticks so that only one poll runs at a time.
					if (!m_bInPollDidapi) {
						m_bInPollDidapi = true;
						pollDidapi();
						m_bInPollDidapi = false;
					}
				}
			};
		// Stops an older timer first so that two timers never poll the same device.
		if (m_DidapiTimer != null && m_DidapiTimer.isRunning()) {
			RxLogWriter.LOG.info("DidapiCaptureDlg:initCapture:m_DidapiTimer is still running, stopping it");
			m_DidapiTimer.stop();
		}
		m_DidapiTimer = new Timer(POLL_INTERVAL, timerActionListener);
		m_DidapiTimer.setInitialDelay(POLL_INTERVAL);

		if(!initExp())
			return false;

		// Set only after initExp succeeds, so a failed attempt can be retried on the next call.
		m_bInitialized = true;
		return true;
	} // initCapture

	/**
	 * Select Didapi mode and allocate size (scaled down) for preview image
	 */
	protected boolean allocPreviewBuffer() {

		short[] imageWidth = new short[] { 0 };
		short[] imageHeight = new short[] { 0 };
		short[] pixelSizeH = new short[] { 0 };
		short[] pixelSizeV = new short[] { 0 };
		short[] pixelDepth = new short[] { 0 };

		short ret = m_DidapiWrapper.inquireImage(imageWidth, imageHeight,
				pixelSizeH, pixelSizeV, pixelDepth);
		if (ret != 1) {
			return false;
		}

		m_ImageWidth = imageWidth[0];
		m_ImageHeight = imageHeight[0];
		m_PixelDepth = pixelDepth[0];
		m_PixelSize = pixelSizeH[0];

		// scale whole image to the available area
		m_SkipFactor = 1;
		int width = getWidth();
		int height = getHeight();

		// increase skip factor until the image is completely smaller than dialog
		while (m_SkipFactor < 5
				&& (width < m_ImageWidth || height < m_ImageHeight)) {
			// increase shift factor, adjust width and height
			m_SkipFactor++;
			m_ImageWidth = imageWidth[0] / m_SkipFactor;
			m_ImageHeight = imageHeight[0] / m_SkipFactor;
		}

		// One byte per pixel, matching the 8-bit request in getPreviewImage.
		m_arrPreviewImage = new byte[m_ImageWidth * m_ImageHeight];
		return true;
	}

	/**
	 * retrieve scaled down image for preview, allocating the buffer if needed
	 */
	protected boolean getPreviewImage() {

		// Device type 3 skips allocation in initCapture, so the buffer is allocated here on first
		// use.
		if (m_arrPreviewImage == null && !allocPreviewBuffer()) {
			return false;
		}

		short x = 0;
		short y = 0;

		// direct W,H through
		short ret =	m_DidapiWrapper.GetImage(m_arrPreviewImage,	(short) 8,
				m_SkipFactor, x, y,
				(short) m_ImageWidth, (short) m_ImageHeight);

		return ret == 1;
	}

	/** Get image from didapi and create BufferedImage to preview panel */
	protected boolean showPreviewImage() {

		if (getPreviewImage()) {
			// The bitmap is built only once per CDecodedImage. Later calls refresh the existing
			// one.
			if (m_CDPreviewImage.getOrigImage() == null) {
				BufferedImage image =
					ImageTools.createGrayscaleImage(m_ImageWidth, m_ImageHeight, m_arrPreviewImage);
				m_CDPreviewImage.setImage(image);
				m_PreviewPanel.setPreviewImage(m_CDPreviewImage);
			}
			m_CDPreviewImage.invertOrig();
			m_PreviewPanel.setPreviewImage(m_CDPreviewImage);
			m_PreviewPanel.repaint();
		}

		return false;
	}

	/**
	 * -save new StudyImage to DB. Create new study if necessery
	 *
	 * - Insert new StudyImage to the database
	 *
	 * @param parent the parent frame for messages (this dialog if null)
	 * @param cstudy the CStudy for the study
	 * @param ctemplateImage the template where image is inserted
	 * @param slice the SmartPan slice to add
	 * return true if everything OK
	 */
	public boolean addSavedImageToStudy(Frame parent, CStudy cstudy,
			CTemplateImage ctemplateImage, int slice) {
			Component parentComponent;

			if (parent != null)
				parentComponent = parent;
			else
				parentComponent = this;

			try {

				Study study = cstudy.getStudy();

				// In case of new study, insert it to the database
				// and reflect changed to plan image
				study = createStudy(cstudy, study);


				ArrayList<CDecodedImage> cdimageStack = null;
				// SmartPan images are filtered by slice attribute 174 and ordered by layer. Normal
				// capture inserts only m_SavedImage.
				if(m_IsSmartPan) {
					// get smartpanimages
					cdimageStack = getSmartPanImages();
					ArrayList<CDecodedImage> sliceStack = null;
					if(cdimageStack != null) {
						sliceStack = new ArrayList<CDecodedImage>();
						String ending = "." + Integer.toString(slice + 1) + ".";
						for(CDecodedImage cdimage : cdimageStack) {
							int sliceNumber = cdimage.getCImage().getIntAttrib(CImage.AT_SMARTPAN_SLICE);
							if(sliceNumber == slice)
								sliceStack.add(cdimage);
						}
						cdimageStack = sliceStack;
						Collections.sort(cdimageStack, new SmartPanLayerComparator());
					}
				} else {
					cdimageStack = new ArrayList<CDecodedImage>(1);
					cdimageStack.add(m_SavedImage);
				}
				if(cdimageStack != null) {
					for(CDecodedImage cdimage : cdimageStack) {
						// prepare and insert new StudyImage to the database
						StudyImage studyImage = new StudyImage();
						studyImage.setStudyID(study.getStudyID());
						studyImage.setTemplateImageID(ctemplateImage.getTemplateImageID());
						studyImage.setImageID(cdimage.getImageID());
						studyImage.setUpdatedBy(m_CUser.getPersonID());

						// Each image is inserted on its own. If a later one fails, those already
						// inserted stay in the database and false is returned.
						studyImage = m_ImagingProxy.insertStudyImage(studyImage);

						CStudyImage cstudyImage = new CStudyImage(studyImage);
						cstudyImage.setCDecodedImage(cdimage);

						ctemplateImage.addCStudyImage(cstudyImage);

						// Add Study UID into image
						ImageTools.updateImageStringAttrib(m_ImagingProxy,
								cdimage.getCImage(),
								4,
								cdimage.getCImage().getAttrib(CImage.AT_STUDY_INSTANCE_UID),
								cstudy.getStudy().getStudyInstanceUID());

						// because study instance uid has just been added to image, the
						// study series uid might have to be replaced again
						replaceInitialSeriesUid(cstudy, cdimage);
					}
					// Clears only the local copy. m_SavedImages is unchanged.
					cdimageStack.clear();
				}

			}
			catch (Throwable ex) {
				RxLogWriter.LOG.error(ex);
				showMsgLater(
					parentComponent,
					"Database error\n" + ex.getMessage(),
					"Romexis",
					JOptionPane.ERROR_MESSAGE);
				return false;
			}

		return true;
	} // addSavedImageToStudy


	/**
	 * Insert study, which will be connected with image(s)
	 * @param cstudy
	 * @param study
	 * @return
	 * @throws Exception
	 * @throws RemoteException
	 */
	protected Study createStudy(CStudy cstudy, Study study) throws Exception,
			RemoteException {
		// Study ID 0 marks a study not yet in the database. Worklist values fill only fields that
		// are still null.
		if (study.getStudyID() == 0) {
					if(m_WorklistEntry != null) {
					// use the study instance uid from the worklist entry if not set
					if(study.getStudyInstanceUID()==null)
						study.setStudyInstanceUID(m_WorklistEntry.getStudyInstanceUID());

					// try also to use accessionnumber from worklistentry
					if(study.getAccessionNumber()==null)
						study.setAccessionNumber(m_WorklistEntry.getAccessionNumber());
				}
			// Insert new study
			study = insertStudy(study);

			cstudy.setStudy(study);

			if (m_CImagingPlan != null) {

				/* Set the new study ID to the plan */
				ImagingPlan plan = m_CImagingPlan.getPlan();
				// The unchanged copy is passed as the old plan for the update, and the history ID
				// returned by the server is copied back.
				ImagingPlan oldPlan = new ImagingPlan(plan);
				plan.setStudyID(study.getStudyID());
				plan.setUpdatedBy(m_CUser.getPersonID());
				plan.setUpdatedDate(0);
				plan.setUpdatedTime(0);

				plan = m_ImagingProxy.updateImagingPlan(oldPlan, plan);

				/* Take the history ID from returned plan obj */
				m_CImagingPlan.getPlan().setHistoryID(plan.getHistoryID());

				// update title
				setDialogTitle();
			}
		}
		return study;
	}

	// returns if save smartpan was selected
	public boolean isSmartPan() {
		return m_IsSmartPan;
	}

	// return the captured smartpan images
	public ArrayList<CDecodedImage> getSmartPanImages(){
		// create a new list instead so changes to original won't matter
		// changes to cimages can still matter, though
		ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
		if(m_SavedImages != null && m_IsSmartPan) {
			// add in reverse order
			for(int i = (m_SavedImages.size() - 1); i >= 0; i--) {
				if(m_SavedImages.get(i) != null)
					cdimageStack.add(m_SavedImages.get(i));
			}
		}

		return cdimageStack;
	}

	private static void setStopSmartPanPolling(boolean smartPanPolling){
		m_StopSmartPanPolling = smartPanPolling;
	}

	private static boolean getStopSmartPanPolling(){
		return m_StopSmartPanPolling;
	}


	/**
	 * Insert new study, generating a study instance uid if none is set
	 * @param study
	 * @return
	 * @throws Exception
	 */
	private Study insertStudy(Study study) throws Exception {
		// A UID is generated only when none is set, and date and time only when the date is 0.
		if (study.getStudyInstanceUID() == null) {
			study.setStudyInstanceUID(DicomTools.generateUID(1));
		}

		// prepare and insert new study
		study.setPatientID(m_CPatient.getPersonID());
		study.setUpdatedBy(m_CUser.getPersonID());

		// if study date is not set -> use current date and time

		if (study.getStudyDate() == 0) {
			RxDateTime dateTime = RxTimeTools.getRxDateTime();
			study.setStudyDate(dateTime.m_Date);
			study.setStudyTime(dateTime.m_Time);
		}

		//Insert to DB
		study = m_ImagingProxy.insertStudy(study);
		return study;
	}

  /// =========================================================================
  // OTHER ==================================================================
  /// =========================================================================

	public static int[] getImageFormat(short deviceType) {
		int keyFmt;
		int keyDepth;

		if (deviceType == 2) {
			keyFmt = 127;
			keyDepth = 125;
		}
		else if (deviceType == 3) {
			keyFmt = 142;
			keyDepth = 140;
		}
		else {
			keyFmt = 112;
			keyDepth = 110;
		}

		int ifmt = RxSettings.getGN(keyFmt, 0);
		short bitDepth = (short) RxSettings.getGN(keyDepth, 16);

		// DIDAPI save format from image format and bit depth settings
		int format;
		if (ifmt == 1) {
			/* JPEG */
			if (bitDepth == 8)
				format = 7;
			else
				format = 8;
		}
		else {
			/* TIFF */
			if (bitDepth == 8)
				format = 3;
			else
				format = 4;
		}
		int[] ret = new int[] { ifmt, format };
		return ret;
	}

	private boolean savePreviewImage() {

			ImageInfo imageInfo = new ImageInfo();

			String suffix = "png";
			imageInfo.setImageFormat(suffix);

			//create temp data file name
			String sep = System.getProperty("file.separator");
			// This local name hides the field. The preview always goes to AutoFocus.png in the
			// temp directory, overwriting any earlier one.
			String m_SavedFileName = System.getProperty("java.io.tmpdir") + sep +
			"AutoFocus." + suffix; //$NON-NLS-1$
			try {
				ImageIO.write(m_CDPreviewImage.getImage(), "png", new File(m_SavedFileName));
			}
			catch (Exception ex) {
				// A write failure is only logged. storeImage then shows the read error.
				RxLogWriter.LOG.catching(ex);
			}
			short ret = 1;

			return storeImage(imageInfo,m_SavedFileName, ret, 0);
	}


	private short saveImageDIDAPI(ImageInfo imageInfo) {
		int keyFmt;
		int keyComp;
		int keyDepth;

		// retrieve image format settings keys
		if (m_DeviceType == 2) {
			keyFmt = 127;
			keyComp = 128;
			keyDepth = 125;
		}
		else if (m_DeviceType == 3) {
			keyFmt = 142;
			keyComp = 143;
			keyDepth = 140;
		}
		else {
			keyFmt = 112;
			keyComp = 113;
			keyDepth = 110;
		}


		int ifmt = RxSettings.getGN(keyFmt, 0);
		short bitDepth = (short) RxSettings.getGN(keyDepth, 16);

		// storeImage checks this value to decide on the TIFF-to-DICOM conversion.
		m_ImageFormat = ifmt;

		// DIDAPI save format from image format and bit depth settings
		short format;
		String suffix;
		if (ifmt == 1) {
			/* JPEG */
			if (bitDepth == 8)
				format = 7;
			else
				format = 8;

			suffix = "jpg";

			//JPG compression is 70%-100%
			int ic = RxSettings.getGN(keyComp, -1);
			// Compression is applied only for values 70..100. Otherwise the device keeps its
			// current setting.
			if (ic >= 70 &&
				  ic <= 100) {
				RxLogWriter.LOG.debug("DidapiCaptureDlg:saveImageDIDAPI:setting JPEG compression value to:" + ic);
				m_DidapiWrapper.SetDParam(2000,ic);
			}
		}
		else {
			/* TIFF or DICOM. IMPORTANT: DICOM handling
			 * is done in storeImage */

			if (bitDepth == 8)
				format = 3;
			else
				format = 4;

			suffix = "tif";
			if(ifmt == 4)
				suffix = "dcm";
		}

		//create temp data file name
		m_SavedFileName = getExpFileName(ifmt);

		// set image properties into imageinfo obejct

		imageInfo.setBitDepth(bitDepth);
		imageInfo.setImageFormat(suffix);


		short ret = 0;
		if(m_IsSmartPan) {
			short oserror[] = new short[1];
			int slices[] = new int[1];
			try {
				ret = m_DidapiWrapper.smartPan_save_image_slice(m_SavedFileName, oserror, format, 0, slices);
			} catch (Exception ex) {
				RxLogWriter.LOG.error(ex);
				// Any exception is mapped to a non-success code so that callers treat it like a
				// device error.
				ret = 4; /*just any error so */
			}
			// more than one slice?
			if(ret == 1 && slices[0] > 1) {
				m_SmartPanSlices = slices[0];
				// we need to save all first
				for(int i = 1; i < m_SmartPanSlices; i++) {
					String newfilename = m_SavedFileName + i;
					ret = m_DidapiWrapper.smartPan_save_image_slice(newfilename, oserror, format, i, slices);
					if(ret != 1)
						return ret;
				}
			}
		} else {
			ret = m_DidapiWrapper.SaveImage(m_SavedFileName, format);
		}

		return ret;
	}


	private boolean storeImage(ImageInfo imageInfo, String fileName, short ret, int slice) {
		byte[] arrImage = null;

		// if OK, read the raw data into byte array
		if (ret == 1) {
			try {
				//read whole file into byte array
				arrImage = FileTools.readAsBytes(fileName);
			}
			catch (Throwable e) {
				showErrorMsg(this,
					"Failed to read image " + fileName + "\n" + e,
					null, ret, m_DidapiWrapper);
				return false;
			}
		}

		// if OK, image status OK and header is available
		if (arrImage != null && arrImage.length > 1) {

			// set image size into image info
			imageInfo.setImageSize(arrImage.length);
			// Create CImage object
			imageInfo.setPatientID(m_CPatient.getPersonID());
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			CImage capturedImage = new CImage(imageInfo, arrImage);

			// set pregnancy attrib to 1 = true
			if (m_IsPregnant)
				capturedImage.replaceAttribute(
					CImage.AT_IS_PATIENT_PREGNANT,
					1);

			// add operator's id to image
			capturedImage.replaceAttribute(
					CImage.AT_OPERATOR_ID,
					m_CUser.getPersonID());

			imageInfo.setOperatorID(m_CUser.getPersonID());

			// Set all image params to the image
			if(m_FirstSmartPanParams != null)
				handleSmartPanParams(slice, capturedImage);
			else
				capturedImage.setImageParams(getParamsFromDidapi());

			// Copy patient information from worklist entry
			if (m_WorklistEntry != null) {
				PMDcmTools.addWorklistInfo(capturedImage, m_WorklistEntry);
			}

			// add workstation info
			PMDcmTools.addWorkstationInfo(capturedImage);

			// Set pixel size to image info
			imageInfo.setPixelSize(m_PixelSize);
			// Use custom preprocess operations if enabled in settings, defaults otherwise
			if (m_DeviceType == 3) {
				imageInfo.setImageType(CImage.TYPE_INTRA);
				int customSettingsEnabled = RxSettings.getGN(RxSettings.KEY_GN_INTRA_CUSTOM_PREPROCESSING_ENABLED, 0);
				if(customSettingsEnabled>0)
					ImageTools.applyCustomPreprocessOps(capturedImage);
				else
					ImageTools.addPreprocessOp(capturedImage, 146,
						147, 148, 149,
						150);
			}
			else if (m_DeviceType == 2) {
				imageInfo.setImageType(CImage.TYPE_CEPH);
				int customSettingsEnabled = RxSettings.getGN(RxSettings.KEY_GN_CEPH_CUSTOM_PREPROCESSING_ENABLED, 0);
				if(customSettingsEnabled>0)
					ImageTools.applyCustomPreprocessOps(capturedImage);
				else
					ImageTools.addPreprocessOp(capturedImage, 131,
						132, 133, 134,
						135);
			}
			else {
				imageInfo.setImageType(CImage.TYPE_PAN);

				boolean isBitewing = DidapiTools.isBitewingProgram(capturedImage);
				if(isBitewing) {
					imageInfo.setImageSubType(CImage.IST_PAN_BITEWING);
					int customSettingsEnabled = RxSettings.getGN(RxSettings.KEY_GN_PAN_BITEWING_CUSTOM_PREPROCESSING_ENABLED, 0);
					if(customSettingsEnabled>0)
						ImageTools.applyCustomPreprocessOps(capturedImage);
					else
						ImageTools.addPreprocessOp(capturedImage, 155,
							156, 157, 158,
							159);
				} else {
					int customSettingsEnabled = RxSettings.getGN(RxSettings.KEY_GN_PAN_CUSTOM_PREPROCESSING_ENABLED, 0);
					if(customSettingsEnabled>0)
						ImageTools.applyCustomPreprocessOps(capturedImage);
					else
					ImageTools.addPreprocessOp(capturedImage,
						116, 117,
						118, 119,
						120);

				}
			}
			imageInfo.setImageSource(1);

			//convert image from TIFF to DICOM if DICOM format is desired
			BufferedImage dicomTemp = null;
			if (m_ImageFormat == 4) {
				RxLogWriter.LOG.debug("DidapiCaptureDlg:storeImage:storing capture in DICOM format...");
				try {
					 // Replaces the file bytes before the database insert, so the stored data is
					 // DICOM.
					 arrImage = PMDcmTools.convertFromTiffToDicom(
							 capturedImage,
							 arrImage,
							 m_ImagingProxy,
							 m_CStudy,
							 m_CPatient,
							 m_ClientWsID);
				}
				catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
					showErrorMsg(this,
						  "Failed to save image to file:" + ex.getMessage()
						  );
					return false;
				}
			}

			boolean returnData = true;
			if (dicomTemp != null)
				returnData = false;

			// Saves CImage to DB
			try {
				CStudy cstudy = null;
				capturedImage =
						ImageTools.insertImage(
							m_ImagingProxy,
							m_CPatient,
							cstudy,
							capturedImage,
							arrImage,
							m_ClientWsID,
							returnData,
							false);
				imageInfo.setImageID(capturedImage.getImageID());

				// create decoded image and show it to preview panel.

				m_SavedImage = new CDecodedImage(capturedImage);

				boolean resetArr = true;

				if (dicomTemp != null)
					m_SavedImage.setImage(dicomTemp);

				m_SavedImage.decode(true);
				m_SavedImage.regenerateImage();

				// In SmartPan mode only the first stored layer goes to the preview panel. Normal
				// captures replace it every time.
				if(!m_PreviewSet) {
					m_PreviewPanel.setImage(m_SavedImage);
					if(m_IsSmartPan)
						m_PreviewSet = true;
				}


				m_PreviewPanel.repaint();
				getContentPane().repaint();


				//add image obj to smartpan images list
				m_SavedImages.add(m_SavedImage);

				// Set Image Width
				ImageAttrib widthAttrib = new ImageAttrib();
				// The width and height attributes need the image ID, so they are written only
				// after insertImage.
				widthAttrib.setAttribType(600);
				widthAttrib.setIntValue(m_SavedImage.getWidth());
				widthAttrib.setImageID(m_SavedImage.getImageID());
				m_ImagingProxy.updateImageAttrib(null, widthAttrib);

				// Set Image Height
				ImageAttrib heightAttrib = new ImageAttrib();
				heightAttrib.setAttribType(601);
				heightAttrib.setIntValue(m_SavedImage.getHeight());
				heightAttrib.setImageID(m_SavedImage.getImageID());
				m_ImagingProxy.updateImageAttrib(null, heightAttrib);

			}
			catch (Throwable e) {
				RxLogWriter.LOG.catching(e);

				showMsgLater(
					this,
					"Database error\n" + e.getMessage(),
					"Romexis",
					JOptionPane.ERROR_MESSAGE);
				RxLogWriter.LOG.info(
						"DidapiCaptureDlg: Failed to save image to database\n" + e, true);
				return false;
			}

			if (m_MppsEnabled) {

				// The MPPS series gets its own CDecodedImage wrapping the inserted image.
				CDecodedImage cdimage = new CDecodedImage(capturedImage);

				// add image to the MPPS series
				m_CSeries.addImage(cdimage);
			}

        return true;
      }

      showErrorMsg(this,
        "Failed to save image to file",
        null,
        ret, m_DidapiWrapper);
      return false;
    }

    /**
     * Handle SmartPan params
     * Called in storeImage due to factoring.
     * @param slice SmartPan slice index
     * @param capturedImage the image to set the attributes and params to
     */
	private void handleSmartPanParams(int slice, CImage capturedImage) {
		// one UID per slice, generated on first use
		if(m_SmartPanUID == null){
			m_SmartPanUID = new String[m_SmartPanSlices];
		}
		// UIDs are generated on first use, one per slice, and are shared by all layers of that
		// slice.
		if(m_SmartPanUID[slice] == null){
			m_SmartPanUID[slice] = DicomTools.generateUID(slice + 1);
		}
		capturedImage.replaceAttribute(CImage.AT_SMARTPAN_SLICE, slice);
		if(m_SmartPanSlices > 1)
			capturedImage.replaceAttribute(CImage.AT_SMARTPAN_STACK_POSITION, 9);
		else
			capturedImage.replaceAttribute(CImage.AT_SMARTPAN_STACK_POSITION, 0);

		capturedImage.replaceAttribute(CImage.AT_SMARTPAN_INSTANCE_UID, m_SmartPanUID[slice]);
		capturedImage.replaceAttribute(CImage.AT_SMARTPAN_LAYER,
				m_SmartPanLayer);

		// all params to the first stored layer, others without param 107
		if(!m_FirstSmartPanWritten){
			capturedImage.setImageParams(m_FirstSmartPanParams);
		}else {
			LinkedList<ImageParam> nodap = new LinkedList<ImageParam>();
			for(ImageParam firstpar : m_FirstSmartPanParams) {
				if(firstpar.getParamNumber() != 107)
					nodap.add(firstpar);
			}
			capturedImage.setImageParams(nodap);
		}
		m_FirstSmartPanWritten = true;

		// mark reprojection for slice 1 when program param is 5000
		if(slice == 1) {
			ImageParam prog = capturedImage.getImageParam(1000);
			if(prog != null && (int)prog.getDoubleValue() == 5000)
				capturedImage.replaceAttribute(CImage.AT_SMARTPAN_WIDEST_SLOT, 1);
		}
	}

  //If store succeeded adds image info plan image
  protected boolean saveImage(
    ImageInfo imageInfo,
    PlanImage planImage) {

    //If plan image object is given set image id 1
    if (planImage != null)
      planImage.setImageID(1);
    short ret = 1;
	// save smartpan images
	if(m_IsSmartPan) {
		// Stores every layer slot 1..10 not yet stored by the polling thread. ret is fixed at 1 so
		// that storeImage reads the temp files.
		for(int i=1; i<=(m_MaxSmartPanLayer+1); i++) {
			m_SavedFileName = null;
			if(m_SmartPanImageFilenames != null && m_SmartPanImageFilenames[i] != null)
				m_SavedFileName = m_SmartPanImageFilenames[i];
			if(m_SmartPanImagesSaved != null && !m_SmartPanImagesSaved[i] &&
					m_SmartPanImageImageInfos != null && m_SmartPanImageImageInfos[i] != null)
			{
				imageInfo = m_SmartPanImageImageInfos[i];
				if(m_SavedFileName != null)
				{
					String fn = new String(m_SavedFileName);

					for(int k = 0; k < m_SmartPanSlices; k++)
					{
						m_SmartPanLayer = i;
						if(k > 0)
							fn = new String(m_SavedFileName + k);
						storeImage(imageInfo, fn, ret, k);
						m_SmartPanImagesSaved[i] = true;
					}
				}
			}
		}
	} else {
		//Save Image and create preview image
	    ret = saveImageDIDAPI(imageInfo);
	    if (ret != 1) {
	      showErrorMsg(this,
	          "Error Saving Capture to Temp File",
	          "SaveImage",
	          ret, m_DidapiWrapper);
	      return false;
	    }
	    // storeImage shows its own error dialogs; a failed store returns false before the plan
	    // image is linked.
	    if (!storeImage(imageInfo,m_SavedFileName, ret, 0))
	      return false;
	}

    if (planImage != null) {
    	//Save image id to plan image
	      PlanImage oldPlanImage = new PlanImage(planImage);
	      planImage.setImageID(m_SavedImage.getImageID());

	      try {
	        // A failed plan update is only logged. The dialog title and plan listeners are
	        // refreshed anyway.
	        m_ImagingProxy.updatePlanImage(oldPlanImage, planImage);
	      }
	      catch (Throwable e) {
	        RxLogWriter.LOG.info(
	          "DidapiCaptureDlg: Failed to update PlanImage\n" + e, true);
		  }
      //This results that images are reloaded and add image dialog
      //shows the image. If the update fails this call doesn't change.
      setDialogTitle();
      if (m_CImagingPlan != null)
        CImagingPlan.planChanged(m_CImagingPlan);
    }

    return true;
  }

  /// =========================================================================
  // INTERNAL ===============================================================
  /// =========================================================================

	public static String m_LastCapture;
	/**
	 * Shared by saveImageDIDAPI, storeSmartPanLayer and saveImage. It is written both by the
	 * SmartPan thread and by the event thread, and each reader uses it right after it is set.
	 */
	String m_SavedFileName;

  /**
   * Get temp file name used when saving the exposure.
   */
  protected String getExpFileName(int fmt) {

    String sep = System.getProperty("file.separator");
    String dir = System.getProperty("java.io.tmpdir");
    if (!dir.endsWith(sep))
      dir += sep;
    // Any format other than 1 uses "tif", including DICOM, which storeImage converts later.
    String ext = (fmt == 1) ?
      "jpg" : "tif";
    if(m_SmartPanSave) {
    	// Example for layer 6 with TIFF: tmpdir + "LastExp.6.tif". Further slices add their index
    	// after the extension, such as "LastExp.6.tif1".
    	String name = dir + "LastExp." + m_SmartPanLayer+ '.' + ext; //$NON-NLS-1$
    	m_LastCapture = name;
    	return name;
    }
    else {
    	String name = dir + "LastExp." + ext;
    	m_LastCapture = name;
    	return name;
    }
  }//end getExpFileName

  /**
   * Poll sensor for status.
   *
   * handled device states:
   * exposure done
   * waiting ready
   * waiting exposure, scan length is communicated to application in scanLen
   * device not selected
   */
  protected boolean pollDidapi() {

    short[] scanLen = new short[] { 0 };

    // Get current status
    short ret =	m_DidapiWrapper.GetDeviceStatus(scanLen);

    if (ret == 1) {
      // stop the timer
      m_DidapiTimer.stop();

      // show if smartPan has been selected
		double[] vals = new double[1];
		m_DidapiWrapper.GetDParam(703, vals);
		if(vals[0] == 1.0) {
			m_LabelStatus.setText(ResImg.L_GENERATING_SMARTPAN);
			notifyImageCaptureListeners(CaptureProgress.FINISHING_EXPOSURE);
			// pollDidapi runs on the event thread, and finishExposure below blocks it.
			// paintImmediately makes the new status text visible before that blocking call.
			m_StatusPanel.paintImmediately(m_StatusPanel.getBounds());
		}
        m_bWaitReady = false;
        m_bWaitExp = false;

        m_bGrabReady = true;

        notifyImageCaptureListeners(CaptureProgress.FINISHING_EXPOSURE);
        ret = m_DidapiWrapper.finishExposure();

        // Status 21 shows the preview, optionally saves the AutoFocus preview, then calls initExp
        // again. initExp restarts the poll timer for a new attempt.
        if(ret == 21) {

        	/* images could not be retrieved: show preview and restart the exposure */
       	showPreviewImage();

       	// save auto focus preview image if enabled in settings
		if(RxSettings.getGN(RxSettings.KEY_GN_PAN_SAVE_AUTOFOCUS, 0) == 1 && m_DeviceType == 1)
		{
			// get value - is preview enabled?
			double[] val = new double[1];
			m_DidapiWrapper.GetDParam(1018, val);
			if(val[0] == 1.0) // yes it is
			{
				savePreviewImage();
			}
		}

		m_bGrabReady = false;

		if(!initExp())
        return false;
      }
      else {

      // if NOT ok, show the error
      if (ret != 1)
      	showErrorMsg(this, "", null, ret, m_DidapiWrapper);
      m_bExpDone = false;
      m_ExpDoneTime = 0;
      // Replaces a filled preview with an empty one so that showPreviewImage builds a fresh bitmap
      // for the finished image.
      if (m_DeviceType != 3) {
        if(m_CDPreviewImage.getOrigImage() != null)
        {
        	ImageInfo imageInfo = new ImageInfo();
        	m_CDPreviewImage = new CDecodedImage(imageInfo, null);
        }
        showPreviewImage();
      }

      // check from Didapi if we are running in Smartpan mode
		double[] val = new double[1];
		m_DidapiWrapper.GetDParam(703, val);
		if(val[0] == 1.0)
		{
			/*
			 * 14 and 15 mean the image has not been calibrated
			*/
			if(ret != 14 && ret != 15) {
				m_IsSmartPan = true;
				m_LabelStatus.setText(ResImg.L_RETRIEVING_SMARTPAN_LAYERS);

				// The centre layer is stored first. m_SmartPanLayer is still 5, as set by initExp,
				// and the preview's ImageInfo is reused for it.
				ret = storeSmartPanLayer(m_CDPreviewImage.getImageInfo());

	            if (ret != 1) {
	          		showErrorMsg(this, "", null, ret, m_DidapiWrapper);
	            	return false;
	            }

				// get params from Didapi
				m_FirstSmartPanParams = getParamsFromDidapi();

				m_SavedFileName = null;
				int layer = m_SmartPanLayer;
				if(m_SmartPanImageFilenames != null && m_SmartPanImageFilenames[layer] != null) {
					m_SavedFileName = m_SmartPanImageFilenames[layer];
				}
				if(m_SmartPanImagesSaved != null && !m_SmartPanImagesSaved[layer] &&
							m_SmartPanImageImageInfos != null && m_SmartPanImageImageInfos[layer] != null)
				{
					ImageInfo imageInfo = m_SmartPanImageImageInfos[layer];;
					if(m_SavedFileName != null)
					{
						String fn = new String(m_SavedFileName);
						for(int j = 0; j < m_SmartPanSlices; j++)
						{
							m_SmartPanLayer = layer;
							if(j > 0)
								fn = new String(m_SavedFileName + j);
							storeImage(imageInfo, fn, ret, j);
							m_SmartPanImagesSaved[layer] = true;
						}
					}
				}
				// Starts the background retrieval of the remaining layers. The OK button is
				// enabled only when that thread finishes.
				getSmartPanLayers();
			} else
			{
				showWarningMsg(this, "Error: image has not been calibrated. Propably the calibration file for the sensor is missing.");
				RxLogWriter.LOG.debug("DidapiCaptureDlg:pollDidapi:CALIB_PROBLEM:OK:TRUE");
				m_ButtonOK.setEnabled(true);
				if(m_autoCloseDialogAfterCapture)
					onOK();
			}
		}
		else
		{
			m_LabelStatus.setText(ResImg.L_SAVING_IMAGE_TO_DATABASE);
			notifyImageCaptureListeners(CaptureProgress.FINISHING_EXPOSURE);
			imageReady();
			m_LabelStatus.setText("");
			m_StatusPanel.setBackground(m_ColorDone);

			RxLogWriter.LOG.debug("DidapiCaptureDlg:pollDidapi:DIDAPI_OK:OK:TRUE");
			m_ButtonOK.setEnabled(true);

			if(m_autoCloseDialogAfterCapture)
				onOK();

			// Status 14 and 15 still save the image through imageReady. The warning is shown only
			// afterwards.
			if(ret == 14 || ret == 15)
				showWarningMsg(this, "Warning: image has not been calibrated. Propably the calibration file for the sensor is missing.");
		}
      }
    }
    else if (ret == 7) {
      m_bGrabReady = false;
      if (!m_bWaitReady) {
        m_bWaitReady = true;
        m_bWaitExp = false;
        m_StatusPanel.setBackground(m_ColorWaitReady);

        if(m_DeviceType == 3) {
   				Thread checker = new Thread(new Runnable()
   					{
   						public void run()
   						{
   							try
   							{
   								// parameter 214 is 1 while calibrations are being loaded
   								int c = 0;
   								for(;;)
   								{
   									double[] dval = new double[1];
   									int pret = m_DidapiWrapper.GetDParam(214, dval);
   									if(pret != 1)
   										break;
   									if((int)dval[0] == 1) {
   										m_LabelStatus.setText(ResImg.L_LOADING_CALS);
   										notifyImageCaptureListeners(CaptureProgress.LOADING_CALIBRATIONS);
   									}
   									else
    								{
   										m_LabelStatus.setText(ResImg.L_WAITING_FOR_READY);
   										notifyImageCaptureListeners(CaptureProgress.WAITING_FOR_READY);
   									}
    								// Parameter 214 is read once a second for at most 200 rounds,
    								// so about 200 s. The thread also returns as soon as
    								// m_bWaitReady is cleared, meaning the device left the
    								// wait-ready state.
    								try
		   							{
		   								Thread.sleep(1000);
		   							}
		   							catch (InterruptedException ie)
		   							{
		   							}
		   							c++;
    								if(!m_bWaitReady || c >= 200)
    									return;
   								}
   								m_LabelStatus.setText(ResImg.L_WAITING_FOR_READY);
   								notifyImageCaptureListeners(CaptureProgress.WAITING_FOR_READY);
   							}
   							catch (Throwable t) {
   								RxLogWriter.LOG.error(t);
   							}
   						}
   					}
   				);
   				checker.start();
        }
        // Shown right away. For device type 3 the checker thread then overwrites it while
        // calibrations load.
        m_LabelStatus.setText(ResImg.L_WAITING_FOR_READY);
        notifyImageCaptureListeners(CaptureProgress.WAITING_FOR_READY);
      }
    }
    else if (ret == 8) {
      m_bGrabReady = false;

      if (!m_bWaitExp) {
        m_bWaitExp = true;
        m_bWaitReady = false;
        m_StatusPanel.setBackground(m_ColorWaitExp);
        m_LabelStatus.setText(ResImg.L_WAITING_FOR_EXPOSURE);
        notifyImageCaptureListeners(CaptureProgress.WAITING_FOR_EXPOSURE);
      }
      // Scan length above which cancelling is locked unless m_CancelAllowed.
      final short rejLim = 100;

      // Cancelling is locked only once, when the scan length first exceeds 100 and m_CancelEnabled
      // is cleared. After that, onCancel asks for confirmation.
      if (scanLen[0] > rejLim && m_CancelEnabled) {
        if (!m_CancelAllowed) {
          m_ButtonCancel.setEnabled(false);
          disableClose();
        }
        m_CancelEnabled = false;
        // change focus to OK button so enter will not accidentally cancel
        m_ButtonOK.requestFocusInWindow();

        if (m_CancelAllowed) {
          // exposing, but cancelling is allowed
          notifyImageCaptureListeners(CaptureProgress.EXPOSING_BUT_ALLOWING_CANCEL);
        }
        else {
          // exposing
          notifyImageCaptureListeners(CaptureProgress.EXPOSING);
        }
      }

      if (m_IsSmartPan) {
	  		// refresh the preview at most every 200 ms
		if(scanLen[0] > 0) {
			if(m_PrevScanTimeStamp > 0) {
				long diff = System.currentTimeMillis() - m_PrevScanTimeStamp;
				if(diff > 200) {
					m_PrevScanTimeStamp = System.currentTimeMillis();
					showPreviewImage();
				}
			} else
				m_PrevScanTimeStamp = System.currentTimeMillis();
		}
      }
      else
      {
    	// For non-SmartPan capture, the preview is refreshed each time the scan length grows by
    	// more than 120 since the last refresh.
    	if(scanLen[0] - m_PrevScanLen > 120) {
			if (m_DeviceType != 3) {
				showPreviewImage();
			}
			m_PrevScanLen = scanLen[0];
		}
      }

      // give time for device to process acquired images
      if (m_CImagingPlan != null &&
          m_DeviceType == 3) {

        // The timer is stopped here because the Thread.sleep below blocks the event thread. It is
        // restarted at the end of this branch, except when the image is reported missed.
        m_DidapiTimer.stop();

        // wait until exposure is complete
        // m_bExpDone is reset by initExp()
        if (!m_bExpDone) {
          final short[] done = new short[] { 0 };
          // check exposure ready status
          m_DidapiWrapper.ExposureDone(done);
          // Exposure-done has to read 1 twice, one second apart, before m_ExpDoneTime is recorded
          // in whole seconds.
          m_bExpDone = (done[0] == 1);
          if (m_bExpDone) {
        	  // check the exposure done status again after a second
        	  try {
        		  Thread.sleep(1000);
        	  }
        	  catch (InterruptedException e) {
        	  }
        	  m_DidapiWrapper.ExposureDone(done);
        	  m_bExpDone = (done[0] == 1);
        	  if(m_bExpDone)
        		  m_ExpDoneTime = System.currentTimeMillis() / 1000;
          }
        }
        else {
        	// if exposure is still done after more than 10 secs, the image was missed
        	double time = System.currentTimeMillis() / 1000.0;
        	double elapsed = time - (double)m_ExpDoneTime;
        	final short[] done = new short[] { 0 };
        	m_DidapiWrapper.ExposureDone(done);
        	m_bExpDone = (done[0] == 1);
        	// If exposure-done still reads 1 more than 10 s after it was first confirmed, the
        	// image counts as missed. The method returns here without restarting the timer.
        	if(m_bExpDone && elapsed > 10.0)
        	{
        		// finish the exposure and report the missed image
        		ret = m_DidapiWrapper.finishExposure();
        		m_LabelStatus.setText("");
        		m_StatusPanel.setBackground(m_ColorDone);
        		m_bWaitReady = false;
                m_bWaitExp = false;

        		imageMissed();
        		return true;
        	}
        }


        // start timer again
        m_DidapiTimer.start();
      }
    }
		else if (ret == 38) {
			m_DidapiTimer.stop();
			m_LabelStatus.setText("");
			m_StatusPanel.setBackground(m_ColorDone);

			RxLogWriter.LOG.debug("DidapiCaptureDlg:pollDidapi:DIDAPI_DEVICE_NOT_SELECTED:OK:TRUE");
			m_ButtonOK.setEnabled(true);

			if(m_autoCloseDialogAfterCapture)
				onOK();

			// Device not selected: polling stops and OK is enabled before the error is shown.
			showErrorMsg(this, "", null, ret, m_DidapiWrapper);
			return false;
		}
    return true;
  } // pollDidapi

	/**
	 * For device type 3 this also refreshes m_PixelSize, which storeImage copies into the
	 * ImageInfo.
	 */
	protected LinkedList<ImageParam> getParamsFromDidapi() {
    LinkedList<ImageParam> imageParams = DidapiTools.getParamsFromDidapi(m_DidapiWrapper);

		// update pixel size from the device
		if (m_DeviceType == 3) {
			short[] imageWidth = new short[] { 0 };
			short[] imageHeight = new short[] { 0 };
			short[] pixelSizeH = new short[] { 0 };
			short[] pixelSizeV = new short[] { 0 };
			short[] pixelDepth = new short[] { 0 };

			short ret = m_DidapiWrapper.inquireImage(imageWidth, imageHeight,
					pixelSizeH, pixelSizeV, pixelDepth);
			if (ret == 1) {
				m_PixelSize = pixelSizeH[0];
			}
		}
    return imageParams;
  }

  /**
   * Frees allocated objects and stops timer.
   */
  protected void done() {

    // Stopped first so that a listener cancel request cannot call forceCancel again while this
    // method runs.
    if(m_CancelRequestTimer!=null && m_CancelRequestTimer.isRunning())
    	m_CancelRequestTimer.stop();
    m_CancelRequestTimer = null;
    // wait up to 10 seconds for the init thread to finish
    int timeout = 10;
    boolean flag = false;
    // Waits up to 10 s, in steps of 1 s, for the init thread. This avoids finishing the exposure
    // while initCapture is still selecting the device. It blocks the calling thread meanwhile.
    while(!m_initDone && timeout-- > 0) {
				try {
					flag = true;
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {
				}
    }

    if (m_DidapiTimer != null) {
      // The poll timer is stopped before finishExposure so that no tick runs in between.
      m_DidapiTimer.stop();
    }
    short ret = (m_DidapiWrapper != null) ?
        m_DidapiWrapper.finishExposure() : 0;

        // On 21 or 8 the dialog stays open and polling resumes. The device is unselected and the
        // dialog disposed only on other results.
        if (ret == 21 || ret == 8)
        {
        	// restart timer
        	if(m_DidapiTimer!=null){
        		RxLogWriter.LOG.info("DidapiCaptureDlg:done:restarting DidapiTimer due to ret:" + ret);
        		m_DidapiTimer.start();
        	}

        	JOptionPane.showMessageDialog(this, "Unable to Finish Exposure, Waiting for Image Data");
        } else {
        	// Unselect device to free hardware resources
        	if (!m_bAlwaysOn && m_DidapiWrapper != null) {
        		m_DidapiWrapper.unselectDevice();
        	}
        	// free resources, allocated for dialog
        	dispose();
        }
  }

  /**
   * Finish exposure and free didapi and allocated resources
   */
  protected void onOK() {
	// Runs before done(), which may dispose the dialog, so that the SmartPan layers are saved
	// while it still exists.
	if(m_IsSmartPan)
	{
		// call imageReady
		m_LabelStatus.setText(ResImg.L_SAVING_IMAGE_TO_DATABASE);
		imageReady();
	}
	done();

    // MPPS Release thread
    if (
      m_MppsEnabled &&
      m_MppsSenderThread != null &&
      m_MppsSenderThread.getCreateOK()) {

    	if (m_MppsSenderThread != null) {
    		m_MppsSenderThread.interruptThread();
    	}

    	String discontinuationCode = null;
    	m_MppsSenderThread = new MppsSenderThread(
    		DcmMppsScu.N_SET
    		, discontinuationCode
    		, m_PerformedProcedureStep
    		, m_CPatient
    		, m_WorklistEntry
    		, m_CStudy
    		, m_CSeries
    		, m_ClientWsID
    		, m_CAe);
    	m_MppsSenderThread.startThread(m_ImagingProxy);
    } //m_MppsEnabled
  }

  public void forceCancel() {
	if(m_IsSmartPan) {
		// Signals the SmartPan polling thread to stop. It checks the flag between polls.
		if(m_IsSmartPanPolling) {
			setStopSmartPanPolling(true);
		}
	}
	done();
  }

  /**
   * Processes CANCEL message. If exposure is on the way asks user
   * to confirm cancel
   */
  protected void onCancel() {
    // ask permission to cancel,
    // if cancelling after scan start, otherwise don't ask !!
    if (!m_CancelEnabled) {
      int i = JOptionPane.showConfirmDialog(
          this,
          ResImg.MSG_CANCEL_EXPOSURE,
          ResImg.L_CANCEL_EXPOSURE,
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE);
      // return now, if user cancelled
      if (i != JOptionPane.YES_OPTION){
        return;
      }
    }
    forceCancel();
  }

  protected int getHelpCode() {
    return 420;
  }


  /// =========================================================================
  // UTILS ====================================================================
  /// =========================================================================

  /**
   * Shows an error message issued in the didapi functions.
   * Adds error code and name of the function returning it to message.
   *
   * @param parent parent component
   * @param strMsg message
   * @param strFunction function name, may be null
   * @param nErrCode DIDAPI error code
   * @param didapiWrapper wrapper used to look up the error text
   */
  public static void showErrorMsg(Component parent, String strMsg, String strFunction, int nErrCode, DidapiWrapper didapiWrapper) {

      String strTitle = ResImg.T_DIDAPI_ERROR;

      //add error info
      String strTail = null;

      if (strFunction != null) {
        strTail = "\n\n" + ResImg.L_DIDAPI_CODE + ": " + nErrCode + " Function: " + strFunction ;
      }
      else {
        strTail = "\n\n" + ResImg.L_DIDAPI_CODE + ": " + nErrCode;  //$NON-NLS-1$
      }

      // Error text from DidapiTools takes precedence. The wrapper is asked only when that lookup
      // returns null, so didapiWrapper must be non-null in that case.
      String msg = DidapiTools.getErrorMsg(nErrCode);
      if (msg != null) {
        strTail += ' ' + msg;
      }
      else {
        short[] retval = new short[256];
        msg = didapiWrapper.getErrorString((short)nErrCode, retval);
        if (msg != null) {
          strTail += ' ' + msg;
        }
      }
      // Listeners always get the error. The dialog is shown only when no capture listeners started
      // the cancel listener.
      notifyImageCaptureListenersOfError(strMsg + strTail);
      
      if(!m_IsMRomexisCapture)
    	  showMsgLater( parent, strMsg + strTail, strTitle, JOptionPane.ERROR_MESSAGE);
  }
  
  private static void notifyImageCaptureListenersOfError(String msg){
	  // Blank lines are collapsed to single line breaks, and the notification is posted to the
	  // event thread.
	  final String strCombinedMsg = msg.replace("\n\n", "\n");
	  SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
	    	notifyImageCaptureListeners(CaptureProgress.ERROR_ENCOUNTERED,strCombinedMsg);
	    }
	  });
  }
  public void showErrorMsg(Component parent, String strMsg) {

      String strTitle = ResImg.T_DIDAPI_ERROR;
      showMsgLater( parent, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
  }

  public void showWarningMsg(Component parent, String strMsg) {

      String strTitle = ResImg.T_DIDAPI_WARNING;
      showMsgLater( parent, strMsg, strTitle, JOptionPane.WARNING_MESSAGE);
  }

	protected static void
	  showMsgLater(Component parent, String msg, String title, int messageType) {
	    final Component fparent = parent;
	    final String fmsg = msg;
	    final String ftitle = title;
	    final int fmessageType = messageType;
	    // From a worker thread this blocks until the user closes the dialog. A failure to show it
	    // is only logged.
	    if (!EventQueue.isDispatchThread()) {
	      Runnable thread = new Runnable() {
	        public void run() {
	          JOptionPane.showMessageDialog(fparent, fmsg, ftitle, fmessageType);
	        }
	      };

	  		try {
					EventQueue.invokeAndWait(thread);
				}
				catch (Throwable e) {
	    			RxLogWriter.LOG.debug("invokeAndWait failed");
				}
	    }
	    else
	      JOptionPane.showMessageDialog(parent, msg, title, messageType);
	  }

  /// =========================================================================
  // CLASS ==================================================================
  /// =========================================================================

  /**
   * Panel used for image preview. Inherits RxSimpleImagePanel.
   */
  protected final class PreviewPanel extends	RxSimpleImagePanel {
		private static final long serialVersionUID = 7114106706416626692L;
		Rectangle m_Rect = new Rectangle(0, 0, 0, 0);

    	public PreviewPanel()
    	{
    		super(false, false);
    		setLayout(new BorderLayout());
    		m_PaintOrigImage = true;

    	}

    	public void setPreviewImage(CDecodedImage image) {
    		super.replaceImage(image);
    	}

    	public void paintComponent(Graphics g)	{
    		if (m_CDImage == null) {
          super.paintComponent(g);
          return;
        }

    		// Once grab-ready is reached, or always for device type 3, the panel stops painting
    		// the original image. It is not switched back here.
    		if (m_bGrabReady || m_DeviceType == 3) {
    			m_PaintOrigImage = false;
    		}

    		super.paintComponent(g);
    	} // paintComponent
    } // PreviewPanel

  private void replaceInitialSeriesUid(CStudy cstudy, CDecodedImage cdimage) {
	  // If the series instance UID is not set or is the initial default, create one

	  ImageAttrib seriesInstanceUidAtt = cdimage.getCImage().getAttrib(CImage.AT_SERIES_INSTANCE_UID);
	  String seriesInstanceUid = seriesInstanceUidAtt == null ? null : seriesInstanceUidAtt.getStringValue();

	  // The UID is replaced when it is missing, empty or equal to the fixed initial value. A
	  // failed update is only logged.
	  if(seriesInstanceUid == null ||
	     seriesInstanceUid.isEmpty() ||
	     "2.16.840.1.113669.632.10.0.0.0".equals(seriesInstanceUid)) {
		  // new series instance uid and update image and cdecoded.
		  try {
			   ImageTools.updateImageStringAttrib(m_ImagingProxy,
							    cdimage.getCImage(),
							    16,
							    seriesInstanceUidAtt,
							    DicomTools.generateStudySeriesUID(cstudy));
		  } catch(Exception e) {
			  RxLogWriter.LOG.error("Failed to update series instance uid", e);
		  }
	  }
  }

}
