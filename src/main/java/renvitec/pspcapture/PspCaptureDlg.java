/*
 * Runs a modal capture dialog that waits for a scanner to drop image files into a temp folder,
 * stores each image in the database through the imaging proxy, and can then link the latest stored
 * image to a study. A Swing timer calls pollScanner every 200 ms; when a ".flag" file sits next to
 * the info file, it reads the folder and file names from the info file, records the last path in
 * m_SavedFileName, and hands control to the subclass's imageReady. The subclass then calls
 * saveImage, which reads that file, optionally re-encodes it, attaches parameters from a ".txt"
 * sidecar and inserts it, leaving the result in m_SavedImage for addSavedImageToStudy. initCapture
 * must create the timer before initExp starts it, and done waits for the background initialisation
 * flag m_initDone before stopping the timer and disposing.
 */
package renvitec.pspcapture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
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

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.TransferImage;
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
 * Subclasses supply scanner control (starting a scan, the scanner list, message parsing), template
 * counts for plan progress, and imageReady, which is called once per finished scan.
 */
public abstract class PspCaptureDlg extends RxDialog 
{
	private static final long serialVersionUID = -2142395076334629529L;
	
	/**
	 * Milliseconds; used both as the timer period and as its initial delay.
	 */
	private static final int POLL_INTERVAL = 200;
	
	protected static final int MIN_DLG_WIDTH = 1024;
	protected static final int MIN_DLG_HEIGHT = 750;
	protected static final int STATUS_PANEL_HEIGHT = 98;
	/**
	 * Point size for the large status label; it has to fit inside the 98-pixel status panel.
	 */
	protected static final int STATUS_FONT_HEIGHT = 64;
	protected final IImagingProxy m_ImagingProxy;
	protected final CPatient m_CPatient;

	protected final boolean m_IsPregnant;
	protected final CWorklistEntry m_WorklistEntry;
	protected final CUser m_CUser;
	protected final int m_ClientWsID;
	protected final Frame m_FrameOwner;

	protected Timer m_PollTimer;
	/**
	 * Volatile because initCapture sets it on the capture thread while windowOpened reads it on
	 * the event thread.
	 */
	protected volatile boolean m_bInitialized = false;
	/**
	 * Re-entrance guard for the timer listener, so that only one pollScanner call runs at a time.
	 */
	private volatile boolean m_bInPollScanner = false;
	private int m_ImageFormat;
	protected int m_ToothMask;
	/**
	 * Exposure state flags: initExp clears all of them, a found flag file sets only m_bGrabReady,
	 * and a tick without a flag file sets m_bWaitExp.
	 */
	protected volatile boolean m_bGrabReady = false;
	protected volatile boolean m_bWaitReady = false;
	protected volatile boolean m_bWaitExp = false;
	protected volatile boolean m_bExpDone = false;
	protected long m_ExpDoneTime = 0;
	protected boolean m_bAlwaysOn = false;
	/**
	 * Cleared on every tick without a new image; while false, onCancel asks for confirmation
	 * before closing.
	 */
	protected boolean m_CancelEnabled = true;
	/**
	 * Read once in the constructor; true only when local setting 301 equals 1.
	 */
	protected boolean m_CancelAllowed = false;

	/**
	 * Cleared just before the capture thread starts and set when it ends, even if initCapture
	 * throws; done polls it.
	 */
	protected boolean m_initDone = false;
	/**
	 * Type 4 (the default) makes pollScanner call parseScannerMsg and makes updateCImageParams
	 * read the ProScanner sidecar; type 5 picks the alternate settings keys, the re-encoding path
	 * and the TWAIN subtype.
	 */
	protected short m_DeviceType;
	protected int m_ImageWidth;
	protected int m_ImageHeight;
	protected short m_PixelDepth;
	/**
	 * Overwritten from sidecar resolution data in updateCImageParams, truncated to a whole number.
	 */
	protected short m_PixelSize;
    protected byte[] m_arrPreviewImage;
    /**
     * Starts as an empty decoded image, so pollScanner can call getOrigImage without a null check.
     */
    protected volatile CDecodedImage m_CDPreviewImage;
    /**
     * The image most recently inserted by storeImage; saveImage takes its ID and
     * addSavedImageToStudy links it to a study.
     */
    protected volatile CDecodedImage m_SavedImage;
    /**
     * Every image stored during this dialog, in order; in N-to-N ProScan mode an empty list means
     * the RFID prompt is still shown.
     */
    protected volatile LinkedList<CDecodedImage> m_SavedImages;
    protected volatile CImagingPlan m_CImagingPlan;
    
	protected volatile String m_SmartPanImageFilenames[];
	protected volatile ImageInfo m_SmartPanImageImageInfos[];
	protected volatile boolean m_SmartPanImagesSaved[];
	/**
	 * While false, each newly stored image replaces the preview panel's image.
	 */
	protected boolean m_PreviewSet  = false;
	
	protected final PreviewPanel m_PreviewPanel = new PreviewPanel();
	protected final JPanel m_StatusPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	protected final JLabel m_LabelStatus = new JLabel();
	protected final Color m_ColorWaitReady = Color.GRAY;
	protected final Color m_ColorWaitExp = Color.DARK_GRAY;
	/**
	 * The status panel's original background, captured in the constructor and put back after each
	 * finished scan.
	 */
	protected final Color m_ColorDone;
	protected String m_OrigTitle = null;
	
	protected  CDicomAe m_CAe = null;
	/**
	 * When true, storeImage adds each stored image to m_CSeries and onOK sends an N_SET through a
	 * new MppsSenderThread.
	 */
	protected boolean m_MppsEnabled = false;
	protected CStudy m_CStudy = null;
	protected MppsSenderThread m_MppsSenderThread = null;
	protected CSeries m_CSeries = null;
	protected PerformedProcedureStep m_PerformedProcedureStep = null;
	protected boolean m_bDicomLicensed = false;
	
	protected boolean m_bIsProScan = false;
	protected boolean m_bIsNtoNMode = false;
	/**
	 * Full path built by setInfoFile; the scanner's completion signal is this path with ".flag"
	 * appended.
	 */
	protected String m_scannedPathsInfoFile;
	
	/**
	 * Path of the last image listed in the info file; storeImage reads it and updateCImageParams
	 * appends ".txt" to find the sidecar.
	 */
	String m_SavedFileName;
	protected String m_tempDirOS;
	
	//UIs
	protected JButton m_ButtonScan;
	protected JButton m_ButtonScannerList;

	protected JLabel m_proscStatus;
	protected JLabel m_proscMode;
	protected JLabel m_proscReso;
	protected JLabel m_proscSize;
	protected JLabel m_proscProID;
	protected JLabel m_proscSN;

    /**
     * Stores the collaborators, then builds the title and the UI; cancel behaviour comes from a
     * local setting rather than from a parameter.
     */
    public PspCaptureDlg(Frame frameOwner, String title,
			IImagingProxy imagingProxy, CPatient cpatient, boolean isPregnant, CWorklistEntry worklistEntry,
			CUser cuser, int clientWsID, CImagingPlan cimagingPlan, boolean bDicomLicensed, boolean bIsProScan) 
    {
        super(frameOwner, title, true, false, true);
        setUndecorated(false);
        
        m_OrigTitle = title;
        m_FrameOwner = frameOwner;
		m_ImagingProxy = imagingProxy;
		m_CPatient = cpatient;
		m_IsPregnant = isPregnant;
		m_WorklistEntry = worklistEntry;
		m_CUser = cuser;
		m_ClientWsID = clientWsID;
		m_CImagingPlan = cimagingPlan;
		m_bDicomLicensed = bDicomLicensed;
		m_bIsProScan = bIsProScan;
        m_ToothMask = 0;

        // Default device type; subclasses change it with setDeviceType before polling or saving
        // starts.
        m_DeviceType = 4;
        ImageInfo imageInfo = new ImageInfo();
        m_CDPreviewImage = new CDecodedImage(imageInfo, null);

        // Needs m_OrigTitle and m_CImagingPlan, which are assigned just above.
        setDialogTitle();
        initUI();
        m_SavedImages = new LinkedList<CDecodedImage>();
        m_ColorDone = m_StatusPanel.getBackground();
        m_CancelAllowed = (CLocalSettings.getIntVal(301) == 1); 
    }
    
    protected void setDeviceType(short deviceType)
    {
    	m_DeviceType = deviceType;
    }
    
    protected abstract void imageReady();
    protected abstract void startNewScan();
    protected abstract void getScannerList();
    protected abstract void parseScannerMsg();
    protected abstract int getNumTemplates();
    protected abstract int getNumTemplatesWithRfidTags();
    protected abstract int getNumTemplatesWithImages();
    protected abstract int getNumFreeTemplates();
    
    /**
     * Appends the plan title (tags stripped) and a date to the original title; the date is today's
     * when the plan's updated date is 0. It does nothing without a plan and is called again after
     * plan changes so the date stays current.
     */
    protected void setDialogTitle()
    {
		if (m_CImagingPlan != null) 
		{
			String date = m_CImagingPlan.getPlan().getUpdatedDate() == 0 ?
					RxTimeTools.formatDate(RxTimeTools.getDateInt()) :
				 RxTimeTools.formatDate(m_CImagingPlan.getPlan().getUpdatedDate());
			String planTitle = StrTools.stripTags(m_CImagingPlan.getPlanTitle())  +
					"  " + date;
			
			String title = m_OrigTitle + "    Plan: " + planTitle;
			setTitle(title);
		}	
    }

    /**
     * Builds a seven-column grid row: a blank first cell for indentation, then six labels with
     * placeholder texts that the subclass updates. pollScanner compares m_proscStatus against the
     * literal "Connected".
     */
    private JPanel createProscStatPanel()
    {
    	GridLayout experimentLayout = new GridLayout(0,7);
    	JPanel statusPanel = new JPanel();
    	statusPanel.setLayout(experimentLayout);
    	JLabel fill = new JLabel();
    	Dimension fillsize = new Dimension();
    	
    	//fill up one spot so some space is before proscan status text
    	statusPanel.add(fill);
    	
    	m_proscStatus= new JLabel();
    	m_proscStatus.setText("None");
    	statusPanel.add(m_proscStatus);
    	
    	m_proscMode= new JLabel();
    	m_proscMode.setText("---");

    	statusPanel.add(m_proscMode);
    	
    	m_proscReso= new JLabel();
    	m_proscReso.setText("HD");
    	statusPanel.add(m_proscReso);
    	
    	m_proscSize = new JLabel();
    	m_proscSize.setText("No IP");
    	statusPanel.add(m_proscSize);
    	
    	m_proscProID= new JLabel();
    	m_proscProID.setText("No ProID");
    	statusPanel.add(m_proscProID);
    	
    	m_proscSN= new JLabel();
    	m_proscSN.setText("SN: 0");
    	statusPanel.add(m_proscSN);

    	return statusPanel;
    }
    
    /**
     * Stacks an optional ProScan status row and the large status label in the north panel, puts
     * the scan and scanner-list buttons next to OK in the south panel, and sizes the dialog from
     * its owner with a minimum of 1024 by 750.
     */
    private void initUI()
    {
        if (m_bIsProScan)
        {
        		//Proscanner Status Panel
        		JPanel proscstatusPan = createProscStatPanel();
        		m_StatusPanel.add(proscstatusPan);
        }
        
        m_StatusPanel.add(m_LabelStatus);
        m_LabelStatus.setAlignmentX(Component.CENTER_ALIGNMENT);
        
    	String text = ResImg.L_SCAN_NEW_IMAGES;
    	// In ProScan mode the same scan button is labelled for browsing the SD card, but it still
    	// calls startNewScan.
    	if (m_bIsProScan)
    		text = ResImg.L_BROWSE_SD_CARD;
    	
        Action action = new AbstractAction(text)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	startNewScan();
            }
        };

        m_ButtonScan = new JButton(action);
        m_ButtonScan.setEnabled(true);

    	text = ResImg.L_OPEN_SCANNER_LIST;
        action = new AbstractAction(text)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	getScannerList();
            }
        };

        m_ButtonScannerList = new JButton(action);
        m_ButtonScannerList.setEnabled(true);
        // Hidden until setNtoNMode(false) shows it.
        m_ButtonScannerList.setVisible(false);
        
        JButton[] customButtons = {m_ButtonScannerList, m_ButtonScan };

        JPanel okCancelPanel = addCustomButtonsPanel(customButtons);
        okCancelPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 2));
        m_ButtonOK.setText(RxText.L_DONE);
        m_ButtonOK.requestFocusInWindow();

        getContentPane().setLayout(new BorderLayout());
        okCancelPanel.add(Box.createHorizontalGlue(), 1);
        okCancelPanel.add(Box.createHorizontalGlue());

        // Keeps the dialog font's family and style and only enlarges it to 64 points; if no font
        // is set, the label keeps its default.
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
        Rectangle rect = resizeWithOwner(m_FrameOwner, MIN_DLG_WIDTH, MIN_DLG_HEIGHT);
        // The status panel is pinned to the resized dialog's width and a fixed height of 98
        // pixels.
        LayoutTools.setComponentSize(m_StatusPanel, rect.width, STATUS_PANEL_HEIGHT);
	}
    
    /**
     * Puts the exposure state back to "nothing pending" and makes sure polling runs. m_PollTimer
     * must already exist, so this has to come after initCapture has created it. The timer is
     * started only if it is stopped, so repeated calls never reset its schedule.
     */
    protected boolean initExp()
    {
        m_LabelStatus.setText(" ");
		m_bGrabReady = false;
		m_bWaitReady = false;
		m_bWaitExp = false;
		m_bExpDone = false;
		m_ExpDoneTime = 0;
        if (m_ButtonOK != null)
        	m_ButtonOK.setEnabled(true);
        if (!m_PollTimer.isRunning())
        	m_PollTimer.start();
        return true;
    }
    

    /**
     * Creates the polling timer once per dialog and then arms it through initExp. When
     * m_bInitialized is already true it returns at once, so a second window-open event does not
     * create a second timer.
     */
    protected boolean initCapture() 
    {
    	if (m_bInitialized)
    		return true;

        m_LabelStatus.setText(ResImg.L_INITIALIZING_CONNECTION);

        ActionListener timerActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
            	// Skips a tick while an earlier pollScanner call is still on the stack; this can
            	// happen when a modal dialog shown inside that call dispatches more timer events
            	// on the event thread.
            	if (!m_bInPollScanner) {
            		m_bInPollScanner = true;
            		pollScanner();
            		m_bInPollScanner = false;
            	}
            }
        };

        // Stops any earlier timer before replacing it, so that two timers never poll the same flag
        // file.
        if ((m_PollTimer != null) && m_PollTimer.isRunning()) {
        	RxLogWriter.LOG.info("PspCaptureDlg:initCapture:m_PollTimer is still running, stopping it");
        	m_PollTimer.stop();
        }
    	m_PollTimer = new Timer(POLL_INTERVAL, timerActionListener);
    	m_PollTimer.setInitialDelay(POLL_INTERVAL);
        
        if (!initExp())
        	return false;
        m_bInitialized = true;
		m_initDone = true;
        return true;
    }
    
    /**
     * m_tempDirOS is concatenated directly, so it must be set first and end with a separator; for
     * example "/tmp/" plus "scan.inf" gives "/tmp/scan.inf", and the flag file is then
     * "/tmp/scan.inf.flag".
     */
    protected void setInfoFile(String infoFile) {
    	m_scannedPathsInfoFile = m_tempDirOS + infoFile;
    }

    /**
     * N-to-N mode hides the scanner-list button and, in pollScanner, shows the RFID prompt until
     * the first image is stored.
     */
    protected void setNtoNMode(boolean bSet) {
    	m_bIsNtoNMode = bSet;
    	m_ButtonScannerList.setVisible(!bSet);
    }

    /**
     * Handles one timer tick. It returns false only when a flag file was found but the info file
     * could not be parsed or a listed image is missing; in those cases the timer stays stopped.
     * Ticks without a flag file, and scans that are processed, return true.
     */
    protected boolean pollScanner()
	{
		boolean bNewImageReady = false;
		String fileNames = null;
		final String flagName = m_scannedPathsInfoFile + ".flag";
		File fflag = new File(flagName);
		if (fflag.exists())
		{
			bNewImageReady = true;
		}
		else if (m_DeviceType == 4)
		{
			parseScannerMsg();
		}

		if (bNewImageReady)
		{
    		// Polling stops while the scan is processed; it resumes through initExp, or below when
    		// a ProScan plan is complete.
    		m_PollTimer.stop();
			m_bWaitReady = false;
    		m_bWaitExp = false;
    		m_bGrabReady = true;
			m_bExpDone = false;
			m_ExpDoneTime = 0;
			File f = new File(m_scannedPathsInfoFile);
			if (f.exists() && f.length() > 0)
			{
				try
				{
					FileReader fr = new FileReader(f);
					BufferedReader br = new BufferedReader(fr);
					try
					{
						// Only the first line of the info file is used.
						fileNames = br.readLine();
					}
					catch (IOException e)
					{
						RxLogWriter.LOG.catching(e);
					}
					try
					{
						br.close();
						fr.close();
					}
					catch (IOException e)
					{
						RxLogWriter.LOG.catching(e);
					}
				}
				catch (FileNotFoundException e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
			// A preview left over from an earlier scan is replaced by an empty one.
			if (m_CDPreviewImage.getOrigImage() != null)
			{
                ImageInfo imageInfo = new ImageInfo();
                m_CDPreviewImage = new CDecodedImage(imageInfo, null);
			}

			// The line must contain at least one ';', so a line holding only a folder name is
			// rejected.
			if ((fileNames == null) || !fileNames.contains(";"))
			{
				try
				{
					RxLogWriter.LOG.info("Could not parse file name from info file\n" + 
							f.getCanonicalPath(), false);
				}
				catch (IOException e)
				{
					RxLogWriter.LOG.catching(e);
				}
				return false;
			}
	        
	        // Expected form is folder;name;name…, e.g. "/scans;a.tif;b.tif" gives folder "/scans",
	        // checks "/scans/a.tif" and then "/scans/b.tif", and leaves m_SavedFileName at
	        // "/scans/b.tif". Empty tokens are skipped by StringTokenizer.
	        StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
	        if (!tokenizer.hasMoreTokens())
	        	return false;

			String folder = tokenizer.nextToken();
	        while (tokenizer.hasMoreTokens())
	        {
	        	String nameImage = tokenizer.nextToken();
	        	m_SavedFileName = folder + "/" + nameImage;
				File file = new File(m_SavedFileName);
				// Any missing file stops the whole batch before imageReady, so no image from this
				// scan is stored.
				if (!file.exists())
				{
					try
					{
						RxLogWriter.LOG.info("File from scanner does not exist\n" + 
								file.getCanonicalPath(), false);
					}
					catch (IOException e)
					{
						RxLogWriter.LOG.catching(e);
					}
					return false;
				}
	        }
			// imageReady runs synchronously here with the saving message set, and the earlier text
			// is restored afterwards.
			String previousLabelText = m_LabelStatus.getText();
	        m_LabelStatus.setText(ResImg.L_SAVING_IMAGE_TO_DATABASE);
	        imageReady();
	        m_LabelStatus.setText(previousLabelText);
			m_StatusPanel.setBackground(m_ColorDone);
	
			m_ButtonOK.setEnabled(true);
			
			if (m_bIsProScan)
			{
				// With every plan template filled, polling restarts straight away to keep the
				// status current; otherwise the label tells the user to scan the next plate.
				if (getNumTemplatesWithImages() >= getNumTemplates()) 
				{
					m_LabelStatus.setText(ResImg.L_ALL_IMAGES_SCANNED);
					if (!m_PollTimer.isRunning())
						m_PollTimer.start();
				}
				else 
				{
					m_LabelStatus.setText(ResImg.L_READY_FOR_SCANNING);
				}

			}
			else
				m_LabelStatus.setText(ResImg.L_WAITING_FOR_READY);
		}
		else
		{
			m_bGrabReady = false;
			// The wait-for-exposure state is entered once; later empty ticks leave the label and
			// background alone until a new scan or initExp clears m_bWaitExp.
			if (!m_bWaitExp)
			{
				m_bWaitExp = true;
	    		m_bWaitReady = false;
				m_StatusPanel.setBackground(m_ColorWaitExp);
		        
				if (m_bIsProScan)
				{
					// bNewImageReady == false
					if (m_bIsNtoNMode && m_SavedImages.size() <= 0)
					{
						m_LabelStatus.setText(ResImg.L_WAITING_FOR_RFID);
					}
					else if (getNumTemplatesWithImages() >= getNumTemplates()) 
					{
						m_LabelStatus.setText(ResImg.L_ALL_IMAGES_SCANNED);
						if (!m_PollTimer.isRunning())
							m_PollTimer.start();
					}
					else if (m_proscStatus.getText().equals("Connected"))
					{
						m_LabelStatus.setText(ResImg.L_READY_FOR_SCANNING);
					}
				}
				else
				{
					m_LabelStatus.setText(ResImg.L_WAITING_FOR_SCAN);
				}
	
			}
			// From the first empty tick onward, cancelling asks for confirmation.
			m_CancelEnabled = false;
			m_ButtonOK.requestFocusInWindow();
		}
		return true;
	}
	
    /**
     * Stores the file at m_SavedFileName, so it must run after pollScanner has set that path,
     * normally from imageReady. With a plan image, the plan image's ID is set to 1 first; after a
     * successful store, a copy holding that ID is passed as the old state and the plan image gets
     * the new image's ID. A failed plan update is only logged, so true still means the image
     * itself was stored.
     */
    protected boolean saveImage(ImageInfo imageInfo, PlanImage planImage) 
    {
    	if (planImage != null)
    		planImage.setImageID(1);
    	saveImageInfo(imageInfo);
    	// A ret of 1 makes storeImage read the image bytes from the file.
    	short ret = 1;
    	// storeImage shows its own error dialogs; saveImage returns false when it fails.
    	if (!storeImage(imageInfo, m_SavedFileName, ret, 0))
    		return false;

    	if (planImage != null) 
    	{
    		PlanImage oldPlanImage = new PlanImage(planImage);
    		planImage.setImageID(m_SavedImage.getImageID());
    		try 
    		{
    			m_ImagingProxy.updatePlanImage(oldPlanImage, planImage);
    		} 
    		catch (Throwable e) 
    		{
    			RxLogWriter.LOG.info("PspCaptureDlg: Failed to update PlanImage\n" + e, true);
    		}
			setDialogTitle();
			if (m_CImagingPlan != null)
				CImagingPlan.planChanged(m_CImagingPlan);
    	}
        return true;
    }
    
    /**
     * Chooses the settings keys by device type. The format setting maps 1 to jpg, 4 to dcm and
     * anything else to tif, and bit depth defaults to 16. The format number is kept in
     * m_ImageFormat, which storeImage uses to decide on DICOM conversion. It always returns true.
     */
    private boolean saveImageInfo(ImageInfo imageInfo) 
    {
    	int keyFmt, keyDepth;
    	if (m_DeviceType == 5)
    	{
    		keyFmt = 262;
    		keyDepth = 260;
    	}
    	else
    	{
    		keyFmt = 222;
    		keyDepth = 220;
    	}
    	final int ifmt = RxSettings.getGN(keyFmt, 0);
    	final short bitDepth = (short)RxSettings.getGN(keyDepth, 16);
    	m_ImageFormat = ifmt;
        String suffix = (ifmt == 1) ? "jpg" : "tif";
        if (ifmt == 4) {
            suffix = "dcm";
        }
        imageInfo.setBitDepth(bitDepth);
        imageInfo.setImageFormat(suffix);
        return true;
    }
    
    /**
     * Reads the file, re-encodes it for device type 5 if needed, fills in metadata and
     * preprocessing, converts to DICOM if the format setting asks for it, and inserts the image
     * with no study. It then decodes the stored image into m_SavedImage, the preview and
     * m_SavedImages, and writes width and height as attributes 600 and 601. It returns false after
     * showing a message on a read failure, an empty or one-byte file, a failed DICOM conversion or
     * any database error.
     */
    private boolean storeImage(ImageInfo imageInfo, String fileName, short ret, int slice) 
    {
    	byte[] arrImage = null;
    	if (ret == 1)
    	{
    		try 
    		{
    			arrImage = FileTools.readAsBytes(fileName);
    		} 
    		catch (Throwable e) 
    		{
    			showErrorMsg(this, "Failed to read image " + fileName + "\n" + e, null, ret, null);
    			return false;
    		}
    	}
    	if (arrImage == null || (arrImage.length <= 1))
    	{
			showErrorMsg(this, "Failed to save image to file", null, ret, null);
			return false;
    	}
    	if (m_DeviceType == 5)
    	{
    		// attempt to reformat the image
            int defaultType = 3;
            // nType is always 3 here, so the branch below always uses the keys 262, 263 and 260,
            // the same format and depth keys saveImageInfo uses for type 5.
            int nType = defaultType;
        	
        	if (nType == 2 || nType == 3 || nType == 1)
        	{
    	    	int keyFmt, keyComp, keyDepth;
    	    	if (nType == 2)
    	    	{
    	    		keyFmt = 127;
    	    		keyComp = 128;
    	    		keyDepth = 125;
    	    	}
    	    	else if (nType == 3)
    	    	{
    	    		keyFmt = 262;
    	    		keyComp = 263;
    	    		keyDepth = 260;
    	    	}
    	    	else
    	    	{
    	    		keyFmt = 112;
    	    		keyComp = 113;
    	    		keyDepth = 110;
    	    	}
    	    	final int ifmt = RxSettings.getGN(keyFmt, 0);
    	    	final short bitDepth = (short) RxSettings.getGN(keyDepth, 16);
    	    	
            	int ic = RxSettings.getGN(keyComp, -1);
            	String format;
            	format = "jpg";
            	// A quality outside 70–100 (including the -1 default) becomes 100; for example 85
            	// stays 85 and is passed below as 0.85.
            	if (ic < 70 || ic > 100)
            		ic = 100;

                boolean need_to_reformat = false;
                int current_bits = imageInfo.getBitDepth();
                // Re-encoding is needed when the file's depth does not fit the setting: 8-bit data
                // with a setting other than 8, or 12/16-bit data with a setting that is neither 12
                // nor 16. For example, a 16-bit file with a setting of 8 is re-encoded. A format
                // setting of 1 always forces a jpg re-encode.
                if (current_bits == 8 && bitDepth != 8)
                	need_to_reformat = true;
                if ((current_bits == 12 || current_bits == 16) 
                		&& (bitDepth != 12) && (bitDepth != 16))
                	need_to_reformat = true;
                if (ifmt == 1)
                {
                	need_to_reformat = true;
                	format = "jpg";
                }
                if (need_to_reformat)
                {
                	CDecodedImage CDImage = new CDecodedImage(imageInfo, arrImage);
                	TransferImage timage = null;
        
                	try {
                		timage = m_ImagingProxy.readAsTransferImage(arrImage, imageInfo.getImageFormat());
                		BufferedImage bimage = timage.getAsBufferedImage();
                		CDImage.setImage(bimage);
                        int nDPIvalue = 0;
                        double dCaliScale = CDImage.getCImage().getCalibScale();
                        if (dCaliScale > 0)
                        	nDPIvalue = (int) (25.4 / dCaliScale);
                        
                        RxLogWriter.LOG.debug("PspCaptureDlg:StoreImage:need to reformat image from TWAIN:"
                            			+ ifmt + ":" + ic + ":" + bitDepth
                        		+ " - " + CDImage.getImageInfo().getImageFormat()
                            			+ ":100:" + current_bits);

                        byte[] array = null;
                        try {
							array = IpFile.writeImageToArray(CDImage.getOrigImage(), format, ic / 100.0f, nDPIvalue);
							// arrImage is replaced only when encoding succeeds; any failure is
							// logged and the original file bytes are stored.
							arrImage = array;
                        } catch (IOException e) {
							RxLogWriter.LOG.catching(e);
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
                	} catch (RemoteException e1) {
						RxLogWriter.LOG.error(e1);
					} catch (Exception e1) {
						RxLogWriter.LOG.error(e1);
					}
                }
        	}
    	}
        // The size is taken before any DICOM conversion below.
        imageInfo.setImageSize(arrImage.length);
        imageInfo.setPatientID(m_CPatient.getPersonID());
        imageInfo.setUpdatedBy(m_CUser.getPersonID());
        CImage capturedImage = new CImage(imageInfo, arrImage);
		if (m_IsPregnant)
			capturedImage.replaceAttribute(CImage.AT_IS_PATIENT_PREGNANT, 1);//true = 1 = pregnant...
		capturedImage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
        imageInfo.setOperatorID(m_CUser.getPersonID());
		capturedImage.setImageParams(getParamsFromImage());
		

        if (m_WorklistEntry != null) 
        	PMDcmTools.addWorklistInfo(capturedImage, m_WorklistEntry);
		PMDcmTools.addWorkstationInfo(capturedImage);
		
		// Device type 5 gets the TWAIN subtype and its own preprocessing setting keys; every other
		// type gets the ProScanner subtype. In both cases a non-zero custom-preprocessing setting
		// replaces the standard key-based operations.
		if (m_DeviceType == 5)
		{
			imageInfo.setImageSource(5);
			imageInfo.setImageType(CImage.TYPE_INTRA);
			imageInfo.setImageSubType(CImage.IST_TWAIN);

			int customSettingsEnabled = RxSettings.getGN(RxSettings.KEY_GN_INTRA_TWAIN_CUSTOM_PREPROCESSING_ENABLED, 0);
			if (customSettingsEnabled > 0) {
				ImageTools.applyCustomPreprocessOps(capturedImage);
			}
			else
			{
				ImageTools.addPreprocessOp(capturedImage, 266, 267, 268, 269, 270);
			}
        }
		else
		{
			imageInfo.setImageSource(4);
			imageInfo.setImageType(CImage.TYPE_INTRA);
			imageInfo.setImageSubType(CImage.IST_PROSCANNER);
			int customSettingsEnabled = RxSettings.getGN(1304, 0);
			if (customSettingsEnabled > 0) {
				ImageTools.applyCustomPreprocessOps(capturedImage);
			}
			else
			{
				ImageTools.addPreprocessOp(capturedImage, 226, 227, 228, 229, 230);
			}
		}
		
		if (m_ImageFormat == 4) {
			RxLogWriter.LOG.debug("DidapiCaptureDlg:storeImage:storing capture in DICOM format...");
			try {
				arrImage = PMDcmTools.convertFromTiffToDicom(capturedImage, arrImage, m_ImagingProxy, m_CStudy, m_CPatient, m_ClientWsID);
			} catch (Exception ex) {
	        	RxLogWriter.LOG.error(ex);
	    		showErrorMsg(this, "Failed to save image to file:" + ex.getMessage());
	    		return false;
			}
		}

		// Runs after the image type was set above, so updateCImageParams may overwrite it on
		// imageInfo.
		updateCImageParams(capturedImage, imageInfo);

		final boolean returnData = true;
		try
		{
			// The image is inserted without a study; addSavedImageToStudy links it later.
			CStudy cstudy = null;
			capturedImage = ImageTools.insertImage(
					m_ImagingProxy, m_CPatient, cstudy,
					capturedImage, arrImage, m_ClientWsID, returnData);
			imageInfo.setImageID(capturedImage.getImageID());

			m_SavedImage = new CDecodedImage(capturedImage);
			final boolean resetArr = true;
			m_SavedImage.decode(resetArr);
			m_SavedImage.regenerateImage();
			
			if (!m_PreviewSet)
				m_PreviewPanel.setImage(m_SavedImage);
			m_PreviewPanel.repaint();
			getContentPane().repaint();

			// Added only after the database insert and decode succeed, so the list holds stored
			// images only.
			m_SavedImages.add(m_SavedImage);
			
			ImageAttrib widthAttrib = new ImageAttrib();
			widthAttrib.setAttribType(600);
			widthAttrib.setIntValue(m_SavedImage.getWidth());
			widthAttrib.setImageID(m_SavedImage.getImageID());
			m_ImagingProxy.updateImageAttrib(null, widthAttrib);
			ImageAttrib heightAttrib = new ImageAttrib();
			heightAttrib.setAttribType(601);
			heightAttrib.setIntValue(m_SavedImage.getHeight());
			heightAttrib.setImageID(m_SavedImage.getImageID());
			m_ImagingProxy.updateImageAttrib(null, heightAttrib);
		}
		catch (Throwable e)
		{
			RxLogWriter.LOG.catching(e);
			showMsgLater(this, "Database error\n" + e.getMessage(), "Romexis", JOptionPane.ERROR_MESSAGE);
			RxLogWriter.LOG.info("DidapiCaptureDlg: Failed to save image to database\n" + e, true);
			return false;
		}
		if (m_MppsEnabled)
		{
			CDecodedImage cdimage = new CDecodedImage(capturedImage);
			m_CSeries.addImage(cdimage);
		}
	   return true;
    }
    
    /**
     * Parses a ProScanner sidecar in properties format using the keys PN, SIZE, RFID and RES. It
     * returns an empty list when the file is missing or unreadable. Otherwise it returns four
     * entries in fixed order: marker 9999, 19 with the RFID, 151 with the PN value and 20 with the
     * scale. RES 0 gives 64 and any other integer gives 35, scaled by 1e-6, e.g. 35 gives 3.5e-5.
     * A non-numeric RES leaves the scale at 0. SIZE and the local setting are only logged.
     */
    public LinkedList<ImageParam> readProScannerImageParams(String nameInfoFile) {
        int defaultType = CLocalSettings.getIntVal(87, 2);
		String scanner = null;
		double resolution = -1;
		
    	LinkedList<ImageParam> ImageParams = new LinkedList<ImageParam>();
		File paramFile = new File(nameInfoFile);
		if (paramFile.exists())
		{
			Properties p = new Properties();
			FileInputStream is = null;
			try
			{
				is = new FileInputStream(paramFile);
			}
			catch (FileNotFoundException e)
			{
            	RxLogWriter.LOG.debug("Could not open info file: " + nameInfoFile);
				return ImageParams;
			}
			try
			{
				p.load(is);
			}
			catch (IOException e)
			{
            	RxLogWriter.LOG.debug("Could not load content from info file: " + nameInfoFile);
				return ImageParams;
			}
			scanner = p.getProperty("PN");
			String size = p.getProperty("SIZE");
			String RFID = p.getProperty("RFID");
			String res = p.getProperty("RES");
    		double scale = 0;
        	int nRes = 1;
			try
			{
				nRes = Integer.parseInt(res);
				if (nRes == 0)
					resolution = 64;
				else
					resolution = 35;
				scale = (resolution * 1e-6);
			}
			catch (NumberFormatException e)
			{
			}
        	
            RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:"
            		+ "param file:" + defaultType + "/SIZE:" + size + "/RFID:"
            		+ RFID + "/devicePN:" + scanner + ":resolution:" + resolution);
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				RxLogWriter.LOG.catching(e);
			}
			ImageParam param = new ImageParam();
			param.setParamNumber(9999); // the special magic number for the ProScanner Parameters
			ImageParams.add(param);
			ImageParam param1 = new ImageParam();
			int nNumber = 19; // RFID tag value
			param1.setParamNumber(nNumber);
			param1.setStringValue(RFID);
			ImageParams.add(param1);
			ImageParam param2 = new ImageParam();
			nNumber = 151; // scanner identifier
			param2.setParamNumber(nNumber);
			param2.setStringValue(scanner);
			ImageParams.add(param2);			    
			ImageParam param3 = new ImageParam();
			nNumber = 20; // resolution scale
			param3.setParamNumber(nNumber);
			param3.setDoubleValue(scale);
			ImageParams.add(param3);			    
        }  	
		return ImageParams;
    }

	/**
	 * Attaches parameters from the sidecar "<image path>.txt" to the image. Device type 4 uses the
	 * ProScanner parser; any other type reads a Device/Resolution/Imagetype properties file and
	 * always sets an image type and a parameter 500 entry.
	 */
	public void updateCImageParams(CImage cimage, ImageInfo imageInfo) {
		String infoFile = m_SavedFileName + ".txt";
		
		if (m_DeviceType == 4)
		{
			LinkedList<ImageParam> imageParams = readProScannerImageParams(infoFile);
			String ScannerID = "";
			String proScannerSN = "";
			double dScale = 0.0;
			double dResolution = 0.0;
			if (imageParams != null)
			{
    			int size = imageParams.size();
				// An empty list, meaning no readable sidecar, leaves the image's parameters
				// untouched.
				if (size == 0)
					return;

				ImageParam param = imageParams.getFirst();
				// A list that does not start with the 9999 marker is attached as it is, with no
				// attributes or pixel size derived.
				if (param.getParamNumber() == 9999)
				{
					try
					{
		    	        Iterator<ImageParam> iterator = imageParams.iterator();
		    	        param = iterator.next();
		    	        while (iterator.hasNext())
		    	        {
        					param = iterator.next();
        					int number = param.getParamNumber();
	                    	String item = param.getStringValue();

        					if (number == 20)
        					{
	                    		dScale = param.getDoubleValue();
	                    		if (dScale > 1.0e-9)
	                    		{
                            		// The scale goes back to the resolution figure, e.g. 3.5e-5 /
                            		// 1e-6 = 35, which becomes the pixel size; scales up to 1e-9
                            		// leave the pixel size alone.
                            		dResolution = dScale / 1.0e-6;
                            		imageInfo.setPixelSize((int)dResolution);
                            		m_PixelSize = (short)(int)dResolution;
	                    		}
		            	        cimage.replaceAttribute(number, dScale);
        					}
        					else if (number == 19)
        					{
		            	        cimage.replaceAttribute(number, item);
		            	        // ScannerID holds the RFID value from entry 19, not the PN value
		            	        // from 151.
		            	        ScannerID = item;
        					}
        					else if (number == 151)
        					{
		            	        proScannerSN = item;
        					}
		    	        }
					} catch (Exception e) {};
				}
				else
					cimage.setImageParams(imageParams);
			}
			// Without an RFID value, the ProScanner list is never attached, even though the scale
			// attribute has already been set.
			if (ScannerID == null || ScannerID.isEmpty())
				;
			else
			{
				ImageParam param = new ImageParam();
				param.setParamNumber(500);
				param.setStringValue(ScannerID);
				imageParams.add(param);
	
				if (proScannerSN != null && !proScannerSN .isEmpty())
				{
					param = new ImageParam();
					param.setParamNumber(110);
					param.setStringValue("ProScanner S/N:" + proScannerSN);
					imageParams.add(param);
				}
	
				// The list attached here still starts with the 9999 marker and the three parsed
				// entries, followed by 500 and, when a serial is present, 110.
				cimage.setImageParams(imageParams);
	            RxLogWriter.LOG.debug("ImageParamDlg:saveImage:sensor id string:"
	            		+ ScannerID);
			}
		}
		else
		{
	    	String scanner = "Unknown";
	    	double resolution = -1;
	        int defaultType = 3;
			File paramFile = new File(infoFile);
			if (paramFile.exists())
			{
				Properties p = new Properties();
				FileInputStream is = null;
				try
				{
					is = new FileInputStream(paramFile);
				}
				catch (FileNotFoundException e)
				{
					RxLogWriter.LOG.catching(e);
				}
				try
				{
					p.load(is);
				}
				catch (IOException e)
				{
					RxLogWriter.LOG.catching(e);
				}
				
                // If the file has no Device key, the 500 entry below carries null rather than
                // "Unknown".
                scanner = p.getProperty("Device");
				String res = p.getProperty("Resolution");
				try
				{
					resolution = Double.parseDouble(res);
				}
				catch (NumberFormatException e)
				{
				}
        	    String types = p.getProperty("Imagetype");
                int type = 0;
    			try
    			{
              		type = Integer.parseInt(types);
    			}
    			catch (NumberFormatException e)
    			{
    			}
    			// Maps Imagetype 32 to 2, 1 to 3 and 16 to 1; any other or unparsable value, or no
    			// file at all, keeps 3.
    			switch (type)
    			{
    			case 32:
                    defaultType = 2;
                    break;
    			case 1:
                    defaultType = 3;
                    break;
    			case 16:
                    defaultType = 1;
                    break;
                 default:
                 	break;
                }
                
                RxLogWriter.LOG.debug("updateCImageParams:param file:type:" 
                		+ defaultType + "/" + type + ":device:" + scanner
                		+ ":resolution:" + resolution);
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
			imageInfo.setImageType(defaultType);
			LinkedList<ImageParam> imageParams = cimage.getImageParams();
			// Existing parameters, such as those from getParamsFromImage, are kept and the device
			// entry is appended.
			if (imageParams == null)
				imageParams = new LinkedList<ImageParam>();
			ImageParam param = new ImageParam();
			param.setParamNumber(500);
			param.setStringValue(scanner);
			imageParams.add(param);
			cimage.setImageParams(imageParams);
			// A positive resolution is truncated, e.g. 35.7 gives a pixel size of 35.
			if (resolution > 0)
			{
	    		m_PixelSize = (short)(int)resolution;
           		imageInfo.setPixelSize((int)resolution);
			}
		}
	}
	
	/**
	 * Links m_SavedImage, the last stored image, to the given template in the study. A study with
	 * ID 0 is first inserted, taking the UID and accession number from the worklist where it has
	 * none. If there is an imaging plan, the plan is moved to that study and its history ID and
	 * the title are refreshed. Any failure shows a database error and returns false.
	 */
	public boolean addSavedImageToStudy(Frame parent, CStudy cstudy, CTemplateImage ctemplateImage, int slice) 
	{
		Component parentComponent;
		if (parent != null)
			parentComponent = parent;
		else 
			parentComponent = this;
		
		try
		{
			Study study = cstudy.getStudy();
			if (study.getStudyID() == 0) {
				if (m_WorklistEntry != null) {
					
					if (study.getStudyInstanceUID() == null) {
						study.setStudyInstanceUID(m_WorklistEntry.getStudyInstanceUID());
					}
					
					if (study.getAccessionNumber() == null) {
						study.setAccessionNumber(m_WorklistEntry.getAccessionNumber());
					}
				}
				study = insertStudy(study);
				cstudy.setStudy(study);
			
				if (m_CImagingPlan != null)
				{
					ImagingPlan plan = m_CImagingPlan.getPlan();
					ImagingPlan oldPlan = new ImagingPlan(plan);
					plan.setStudyID(study.getStudyID());
					plan.setUpdatedBy(m_CUser.getPersonID());
					// Zero date and time are written on the plan here and passed to
					// updateImagingPlan.
					plan.setUpdatedDate(0);
					plan.setUpdatedTime(0);
					plan = m_ImagingProxy.updateImagingPlan(oldPlan, plan);
					m_CImagingPlan.getPlan().setHistoryID(plan.getHistoryID());
					setDialogTitle();				
				}				
			}
			
			ArrayList<CDecodedImage> cdimageStack = null;
			
			cdimageStack = new ArrayList<CDecodedImage>(1);
			cdimageStack.add(m_SavedImage);
			
			if (cdimageStack != null) 
			{
				for (CDecodedImage cdimage: cdimageStack)
				{
					StudyImage studyImage = new StudyImage();
					studyImage.setStudyID(study.getStudyID());
					studyImage.setTemplateImageID(ctemplateImage.getTemplateImageID());
					studyImage.setImageID(cdimage.getImageID());
					studyImage.setUpdatedBy(m_CUser.getPersonID());
					studyImage = m_ImagingProxy.insertStudyImage(studyImage);
					CStudyImage cstudyImage = new CStudyImage(studyImage);
					cstudyImage.setCDecodedImage(cdimage);
					ctemplateImage.addCStudyImage(cstudyImage);
				}
				// The stack holds only this one image and is cleared once its study image has been
				// added to the template.
				cdimageStack.clear();
			}									    
		}
		catch (Throwable ex)
		{
			RxLogWriter.LOG.error(ex);
			showMsgLater(parentComponent, "Database error\n" + ex.getMessage(),
					"Romexis", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	    return true;
	}
	
	/**
	 * Fills in what a new study needs before insertion: a generated UID if it has none, the
	 * patient and user IDs, and the current date and time when the study date is 0. It returns the
	 * study as the proxy returns it.
	 */
	private Study insertStudy(Study study) throws Exception
	{
		if (study.getStudyInstanceUID() == null)
			study.setStudyInstanceUID(DicomTools.generateUID(1));
		study.setPatientID(m_CPatient.getPersonID());
		study.setUpdatedBy(m_CUser.getPersonID());
		if (study.getStudyDate() == 0)
		{
			RxDateTime dateTime = RxTimeTools.getRxDateTime();
    		study.setStudyDate(dateTime.m_Date);
			study.setStudyTime(dateTime.m_Time);
		}

		study = m_ImagingProxy.insertStudy(study);
		return study;
	}
	
	/**
	 * Returns null here, so storeImage sets no extra parameters; subclasses can override it to
	 * supply some before the sidecar data is appended.
	 */
	protected LinkedList<ImageParam> getParamsFromImage()
	{
		LinkedList<ImageParam> imageParams = null;
		return imageParams;
	}
	
	/**
	 * Adds an error-code tail, with the function name when one is given; e.g. ("Read failed",
	 * null, 1) yields "Read failed", a blank line and the code label followed by ": 1".
	 */
	public static void showErrorMsg(Component parent, String strMsg,
			String strFunction, int nErrCode, DidapiWrapper didapiWrapper) 
	{
		String strTitle = ResImg.T_DIDAPI_ERROR;
		String strTail = null;
		if (strFunction != null)
			strTail = "\n\n" + ResImg.L_DIDAPI_CODE + ": " + nErrCode + " Function: " + strFunction;
		else
			strTail = "\n\n" + ResImg.L_DIDAPI_CODE + ": " + nErrCode;
		showMsgLater(parent, strMsg + strTail, strTitle, JOptionPane.ERROR_MESSAGE);
	}
	

	public void showErrorMsg(Component parent, String strMsg) 
	{
		String strTitle = ResImg.T_DIDAPI_ERROR;
		showMsgLater(parent, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Shows a modal message dialog on the event thread. Off that thread it uses invokeAndWait, so
	 * the caller blocks until the user closes the dialog, despite the method's name. A failed
	 * hand-off is only logged.
	 */
	protected static void showMsgLater(
			Component parent, String msg, String title, int messageType) 
	{
		final Component fparent = parent;
		final String fmsg = msg;
		final String ftitle = title;
		final int fmessageType = messageType;
		
		if (!EventQueue.isDispatchThread())
		{
			final Runnable thread = new Runnable() {
			@Override
			public void run() 
				{ JOptionPane.showMessageDialog(fparent, fmsg, ftitle, fmessageType); }};
			
			try 
			{
				EventQueue.invokeAndWait(thread);
			}
			catch(Throwable e)
			{ RxLogWriter.LOG.debug("invokeAndWait failed"); }
		}
		else		
			JOptionPane.showMessageDialog(parent, msg, title, messageType);
	}
	
	/**
	 * Waits up to ten one-second sleeps for the background initialisation to finish, so the timer
	 * it creates is not left running. After that it stops the timer if there is one and disposes
	 * the dialog, even if initialisation never finished.
	 */
	protected void done()
	{
		int timeout = 10;
		while (!m_initDone && (timeout-- > 0))
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
		}
		if (m_PollTimer != null)
			m_PollTimer.stop();
		dispose();
	}
	
	@Override
	protected void onOK()
	{
		done();
		if (m_MppsEnabled)
		{
			if (m_MppsSenderThread.getCreateOK())
			{
				if (m_MppsSenderThread != null)
					m_MppsSenderThread.interruptThread();
				String discontinuationCode = null;
				
				m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, 
					discontinuationCode, m_PerformedProcedureStep, 
					m_CPatient, m_WorklistEntry, m_CStudy,
					m_CSeries, m_ClientWsID, m_CAe);
				m_MppsSenderThread.startThread(m_ImagingProxy);
			}
		}
	}
	
	@Override
	protected void onCancel()
	{
		if (!m_CancelEnabled)
		{
			int i = JOptionPane.showConfirmDialog(this, 
					ResImg.MSG_CANCEL_EXPOSURE, 
					ResImg.L_CANCEL_EXPOSURE,
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if (i != JOptionPane.YES_OPTION)
				return;
		}
		done();
	}
	
	/**
	 * When the window opens, starts initCapture on its own thread unless capture is already
	 * initialised. The thread runs one priority step below the opening thread, but never below 1;
	 * for example 5 gives 4, and 1 gives 1.
	 */
	class DCaptureAdapter extends WindowAdapter 
	{
		@Override
		public void windowOpened(WindowEvent e)
		{
			if (!m_bInitialized)
			{
		        m_LabelStatus.setText(ResImg.L_INITIALIZING_CONNECTION);
		    	Runnable expThread = new Runnable()
		    	{
		    		@Override
		    		public void run()
		    		{
		        		try
		        		{
		        			initCapture();
		        		}
		        		catch (Throwable e)
		        		{
		        		}
		    			m_initDone = true;
		    		}
		    	};
		    	try
		    	{
		    		Thread thread = new Thread(expThread, "CaptureThread " + 
		    				RxTimeTools.getDateTimeString());
		    		final int p = Thread.currentThread().getPriority() - 1;
		    		thread.setPriority(p > 1 ? p : 1);
		    		// Cleared before start so that done, if called early, waits for this thread to
		    		// set it again.
		    		m_initDone = false;
		    		thread.start();
		    	}
	    		catch (Throwable t)
	    		{
	    			RxLogWriter.LOG.error("Failed to create capture thread", t);
	    			RxLogWriter.writeAllStackTraces();
	    		}
			}
		}
	}
	
	/**
	 * Image panel for the preview; it starts with original-image painting switched off and only
	 * adds setPreviewImage, which delegates to replaceImage.
	 */
	protected final class PreviewPanel extends RxSimpleImagePanel 
	{
		Rectangle m_Rect = new Rectangle(0, 0, 0, 0);
		
	    public PreviewPanel()
	    {
	        super(false, false);
	        setLayout(new BorderLayout());
	        m_PaintOrigImage = false;
	    }
	    
	    public void setPreviewImage(CDecodedImage image) 
	    {
	    	super.replaceImage(image);
	    }
	    
	    @Override
	    public void paintComponent(Graphics g)
	    {
	    	super.paintComponent(g);
	    }
	}

}
