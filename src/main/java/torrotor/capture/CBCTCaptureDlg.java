/*
 * Runs one cone-beam CT capture session in a modal Swing dialog on top of a NorreVia
 * reconstruction client. The session is either a live capture, a demo load from local files, or an
 * artefact-removal re-run of an existing dataset. The client reports status, preview frames,
 * finished volumes and errors through the PmCBCTStatus callbacks after setUI(this). Finished
 * volumes are stored as CBCT images either one by one in getVolume or all at once in
 * saveImageToDB, and ProFace surface models are stored as separate images linked to their CBCT
 * image by an overlay. In impression mode the dialog instead calibrates material thresholds, kept
 * as an XML system file, or imports the returned STL mesh. Screen updates from worker threads are
 * posted to the event thread, and onOK or onCancel release the client's data.
 */
package torrotor.capture;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

import javax.media.j3d.Shape3D;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import libreco.capture.StitchingInfo;

import norrevia.P3DParam;
import norrevia.NorreVia;
import norrevia.PmCBCTStatus;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import renvitec.capture.DidapiTools;
import renvitec.module.XRayModule;

import torrotor.module.Img3DModule;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.MeshToolJava3D;
import torrotor.surfacescan.ThumbnailCreator;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import valroro.pmdicom.MppsSenderThread;
import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmImage;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

import sellemex.iserver.IImagingProxy;
import sellemex.math.RxMatrixUtils;
import sellemex.model_3d_export.ProFaceImageWriter;
import sellemex.tools.DicomTools;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfaceOverlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The constructor builds the whole UI and, in auto-capture mode, already starts the capture, so
 * create_GUI has to finish before any NorreVia call. The checkboxes and level buttons it creates
 * are read right after it returns.
 */
public class CBCTCaptureDlg extends RxDialog implements PmCBCTStatus {
    private static final long serialVersionUID = 3584618158291829823L;
    protected static final int DLG_WIDTH = 600;
    protected static final int DLG_HEIGHT = 800;
    
    private Frame m_FrameOwner;
    private JTextArea m_StatusArea;
    /**
     * Replaced by the real font height in create_GUI. Every status update multiplies the line
     * count by this value to get the rectangle that is scrolled into view, so the newest line
     * stays visible.
     */
    private int m_TextHeight = 8;
    
    private JProgressBar m_ProgressBarPct;
    private JProgressBar m_ProgressBarImages;
    private long m_StartTime;
    private JCheckBox m_AutoCloseCB;
    private JCheckBox m_HUCorrectionCB;
    private JCheckBox m_NoiseFilterCB;
    private JLabel m_TimeRemaining;
    private JSlider m_ArtefactSlider;
    private JLabel m_ArtefactLabel;
    private JButton m_ArtefactElimButton;
    private AbstractAction m_ArtefactElimAction;
    private boolean m_ArtefactElim;
    private IArtefactCtrl m_ArtefactCtrl;
    /**
     * Starting value of the threshold slider in artefact-elimination mode. It lies within both
     * slider ranges, 0 or 1000 up to 8191.
     */
    private int m_DefaultArtefactLevel = 3900;
    private String m_DatasetID;
    private JPanel m_PreviewPanel;
    private ImagePanel m_PreviewPanelLeft;
    private ImagePanel m_PreviewPanelRight;
    private JScrollBar m_PreviewScrollBar;
    /**
     * Zero means the images progress bar has no maximum yet. The first FramesMovedFromSensor
     * status replaces it with the client's frame count, and the value is kept for the rest of the
     * session.
     */
    private int m_totalFrames = 0;

    /**
     * One reusable runnable that gets each status through setStatus and is then queued on the
     * event thread. It is created at the end of create_GUI, and statusChanged skips it while it is
     * still null.
     */
    private StatusThread m_StatusThread;
    private IImagingProxy m_ImagingProxy;
    private CPatient m_CPatient;
    private CUser m_CUser;
    private int m_ClientWsID;
    private CWorklistEntry m_WorklistEntry;
    /**
     * Most recently stored image of any kind. Callers read it through getSavedImage after the
     * dialog closes, and handleImpression reads its voltage and current to name a calibration.
     */
    private CImage m_SavedImage;
    /**
     * Every image stored in this session, in order of saving. ProFace linking treats the last
     * entry as the CBCT image that the surface model belongs to.
     */
    private LinkedList<CImage> m_SavedImages = new LinkedList<>();
    private String m_FileName;
    private String m_Host;
    private int m_Port;
    private RxDialog m_Dlg;
    
    /**
     * Text of the last status line written. Both addStatusString variants and StatusThread compare
     * against it, so an identical message that arrives twice in a row shows once.
     */
    private String m_LastMsg = "";
    private NorreVia m_NORREVIA;
    
    /**
     * Stays -1 until a TotalVolumes status arrives. done() compares it with m_savedVolumes to
     * decide whether anything is still left to store.
     */
    private int m_totalVolumes = -1;      // # of vvolumes user requsted
    /**
     * One flag per stitched volume index, set once that volume has been stored. A ProFace volume
     * at index i can only be linked right away when the flag at i - 1 is set.
     */
    private boolean m_savedIdx[];
    /**
     * Index of a ProFace volume whose CBCT partner at index - 1 had not been stored when the
     * ProFace volume arrived. getVolume adds the overlay once that partner comes in and then
     * resets the value to -1.
     */
    private int m_addOverlayLater = -1; // if CBCT image have not been returned when profact arrive...
    private int m_currentVolume = -1;     // # current processing
    private int m_savedVolumes = 0;       // # sent to Image Service
    /**
     * Starts at 200 and is replaced by the ExposureProgramNumber status. handleImpression only
     * acts on 400 or 410, and isProFacePartOfTheSession sorts on this value.
     */
    private int m_exposureProgram = 200;
    /**
     * Id and content flags for each stitched volume, fetched again on every statusChanged.
     * getVolume uses the entry at the volume index to request that volume's parameters and data.
     */
    private StitchingInfo[] m_stitchingInfos = null;
    
    /**
     * Set when the reconstruction PC is unreachable or older than version 1.7 (see
     * checkRecPCversion). The Apply action then calls rereconstruction directly instead of using
     * the job queue, and Cancel and OK release the client as in a normal capture.
     */
    private boolean m_oldArtefactRemoval = false;
    
    /**
     * Scan preview frames indexed by frame number. The array is reallocated when frame 0 arrives.
     * Both the scroll bar handler and the FrameShow player read from it.
     */
    private byte[][] m_scanImages = null;

    private boolean m_realtimePreview = true;
    
    private int m_previewWidth;
    private int m_previewHeight;
    private Img3DModule m_Module;
    private FrameShow m_FrameShow;

    /**
     * Impression mode sets this false, which puts the Start Capture button on the panel instead of
     * starting a capture in the constructor.
     */
    boolean m_AutoCapture = true;
    int m_DefaultArtefactSelection = 1;
    boolean m_FramePreview = true;
    boolean m_ProFacePreview = true; // default enable
    JToggleButton m_ArtefactLevelNone;
    JToggleButton m_ArtefactLevelLow;
    JToggleButton m_ArtefactLevelMid;
    JToggleButton m_ArtefactLevelHigh;
    
    protected CDicomAe m_CAe = null;
    protected boolean m_MppsEnabled = false;
    protected CStudy m_CStudy = null;
    protected MppsSenderThread m_MppsSenderThread;
    
    protected CSeries m_CSeries = null;
    protected PerformedProcedureStep m_PerformedProcedureStep = null;
    
    /**
     * Last ProFace image stored by createProFaceImage. The deferred overlay branch of getVolume
     * reads its image id and overlay offset when the CBCT partner arrives late.
     */
    private CImage m_savedProFaceCImage = null;
    /**
     * A negative value means the next impression result is a calibration run, whose threshold is
     * named and saved. Zero or more means a known material threshold was used, and the STL is
     * fetched and imported.
     */
    private double m_ImpressionThreshold = 0;
    private boolean m_ImpressionMode = false;
    private JLabel m_ImpressionDisclaimer;
    private JComboBox<String> m_MaterialsCB;
    private boolean m_AINOSupported = false;
    /**
     * Becomes 2 when a motion value above 0.3 was seen and 1 for a value above 0.1. It is never
     * lowered, and done() shows a warning when it is above 0.
     */
    private int m_PatientMotionSeverity = 0;
    /**
     * Loaded lazily by getCalibs. Its positions match the entries of m_MaterialsCB one to one,
     * which the remove and start handlers rely on.
     */
    LinkedList<MaterialCalib> m_Calibs = null;
    
    // ----------------------------------------------------------------------------------------------------------------
    
    final String m_DemoCBCTImageName = "db_image_cbct0.dcm";
    /**
     * Demo file names, looked up relative to the working directory. If any of them is present the
     * constructor runs doDemoCapture instead of a live capture; the model file only counts in
     * impression mode.
     */
    final String m_DemoProFaceImageName = "db_image_proface0.pro";
    final String m_DemoModelImageName = "db_image_model0.stl";
    public CBCTCaptureDlg(
            Frame frameOwner,
            Component parent,
            Img3DModule module,
            NorreVia norreVia,
            IImagingProxy imagingProxy,
            String host,
            int port,
            CPatient cpatient,
            CUser cuser,
            CWorklistEntry worklistEntry,
            int clientWsID, boolean artefactElim, IArtefactCtrl artefactCtrl, String datasetID, boolean bDicomLicensed
    		, boolean impression) {
        super(frameOwner, (impression ? "3D Model Capture" : ResImg3D.L_CAPTURE_CBCT), true, false, true);
        
        m_Transparency = 1f;
        m_Dlg = this;
        m_Module = module;
                
        m_ArtefactElim = artefactElim;
        m_ArtefactCtrl = artefactCtrl;
        m_ImpressionMode = impression;
        
        // No automatic start in impression mode. The operator picks or adds a material first and
        // then presses Start Capture or Add Material.
        if (impression)
        	m_AutoCapture = false; // don't start capturing automatically
        
        // Artefact elimination needs a controller. Without one the flag is cleared, so the rest of
        // the dialog behaves as a normal capture.
        if (m_ArtefactElim && m_ArtefactCtrl != null) {
            if (artefactCtrl.reReconstruct()) {
                setTitle(ResImg3D.MSG_FRAMESET_RECONSTRUCT);
            } else {
                setTitle(ResImg3D.L_ELIMINATE_ARTIFACTS);
            }
        } else {
            m_ArtefactElim = false;
        }

        m_Host = host;
        m_Port = port;
        m_DatasetID = datasetID;
        m_FrameOwner = frameOwner;
        m_ImagingProxy = imagingProxy;
        m_CPatient = cpatient;
        m_CUser = cuser;
        m_WorklistEntry = worklistEntry;
        m_ClientWsID = clientWsID;
        // Selection 0 means no artefact removal. 1, 2 and 3 map to thresholds 8000, 4000 and 3500,
        // and any other positive value falls back to 8000 wherever the mapping is applied.
        m_DefaultArtefactSelection = RxSettings.getGN(RxSettings.KEY_GN_CBVT_DEFAULT_ARTEFACT, 1);
        
        m_FramePreview = RxSettings.getGN(RxSettings.KEY_GN_CBVT_FRAME_PREVIEW, 1) == 1;
        
        // Builds every component. The code below reads m_NoiseFilterCB and m_HUCorrectionCB, so
        // this call has to come first.
        create_GUI();
        if (parent != null) {
            setLocationRelativeTo(parent);
        }
        System.runFinalization();
        // OK stays disabled until done(), the artefact updater or the demo loader enables it at
        // the end of the session.
        m_ButtonOK.setEnabled(false);
        m_StartTime = System.currentTimeMillis();


        // The live path runs only when neither the demo CBCT file nor the demo ProFace file exists
        // and the demo model file is not being used in impression mode. For example, a leftover
        // demo ProFace file alone is enough to send a normal capture down the demo branch.
        if (!new File(m_DemoCBCTImageName).exists() && !new File(m_DemoProFaceImageName).exists() && !(new File(m_DemoModelImageName).exists() && m_ImpressionMode)) {
            // The host name "demo" without demo files leaves the client null. The non-artefact
            // branch below then falls through to doDemoCapture, which finds no files and only
            // enables OK.
            if (!host.equals("demo")) {
                m_NORREVIA = norreVia;
                m_NORREVIA.setUI(this);
            } else {
                m_NORREVIA = null;
            }
            
            // Temporary target file. It is only passed to captureNewImage when Start Capture is
            // pressed with artefact level None.
            m_FileName = FileTools.getTempDir() + "image.rec";
            if (!m_ArtefactElim) {
                try {
                    if (m_NORREVIA != null) {
                    	
                    	// The AINO query is wrapped on its own, so a failure only hides the filter
                    	// checkbox and does not abort starting the capture.
                    	try {
                            m_AINOSupported = m_NORREVIA.isAINOSuppoted();
                        } catch (Throwable ex1) {
                            RxLogWriter.LOG.error(ex1);
                        }

                    	if (!m_AINOSupported){
                    		m_NoiseFilterCB.setVisible(false);
                    		RxLogWriter.LOG.debug("CBCTCaptureDlg:AINO not supported on this reco");
                    	}
                    	
                        m_NORREVIA.setRealTimePreview(m_realtimePreview);
                        m_NORREVIA.setProFacePreview(m_ProFacePreview);

                        if (m_AutoCapture) {
                            // Encrypt Patient ID and set for NORREVIA
                            if (XRayModule.m_Instance.isDidapiAvailable()) {
                                // The encrypted patient id is handed over even when it is null; a
                                // null result is only logged.
                                byte[][] encryptedPatientID = DidapiTools.encryptPatientId(XRayModule.m_DidapiWrapper, cpatient);
                                
                                if (encryptedPatientID == null) {
                                    RxLogWriter.LOG.debug("CBCTCaptureDlg:encrypted patient ID is null");
                                }
                                int sampleKey = 1;
                                m_NORREVIA.setPatientID(sampleKey, encryptedPatientID);
                            } else {
                                RxLogWriter.LOG.debug("CBCTCaptureDlg:DIDAPI is NOT available");
                            }

                            // The threshold is divided by 0x7fff (32767) to get a fraction, so
                            // level 1 sends 8000 / 32767 ≈ 0.244, level 2 ≈ 0.122 and level 3 ≈
                            // 0.107.
                            if (m_DefaultArtefactSelection > 0) { // artefact removal
                                double thres = 8000;

                                if (m_DefaultArtefactSelection == 2) {
                                    thres = 4000;
                                }
                                if (m_DefaultArtefactSelection == 3) {
                                    thres = 3500;
                                }

                                // In impression mode AINO is switched off first when supported.
                                // The material threshold comes from the local threshold file and
                                // is -1.0 when that file is missing.
                                if (m_ImpressionMode) {
                                    RxLogWriter.LOG.debug("CBCTCaptureDlg:Starting 3D Impression Scan Capture");
                                    
                                    // disable AINO
                                    if (m_AINOSupported) {
                                        m_NORREVIA.setRecoParameter("aino", "0");
                                    }
                                    double impressionThreshold = getImpressionThreshold();
                                    m_ImpressionThreshold = impressionThreshold;

                                    // start new capture with artefact removal
                                    m_NORREVIA.captureNewImageImpression(host, port, true, thres / 0x7fff, 1, true, impressionThreshold);
                                } else {
                                    // Normal auto-capture with artefact removal. The client
                                    // records into its own buffers, and the results come back
                                    // through the status callbacks.
                                    m_NORREVIA.captureNewImageWithArtefact(host, port, true, thres / 0x7fff);
                                }

                            } else {

                                // Selection 0 starts a capture without artefact removal. The
                                // impression flag still follows the dialog mode, and the threshold
                                // file value is passed along even for a normal capture.
                                double impressionThreshold = getImpressionThreshold();
                                m_ImpressionThreshold = impressionThreshold;
                                m_NORREVIA.captureNewImageImpression(host, port, false, 0.0, 1, m_ImpressionMode, impressionThreshold);
                            }
                        }

                        // Sent after the capture has started so that the reconstruction uses the
                        // checkbox state, which create_GUI loaded from global setting 1304. The
                        // AINO parameter below likewise follows setting 1305.
                        if (m_HUCorrectionCB.isSelected()) {
                            RxLogWriter.LOG.debug("CBCTCaptureDlg:calling setOutFovModel:1");
                            m_NORREVIA.setOutFovModel(1);
                        } else {
                            RxLogWriter.LOG.debug("CBCTCaptureDlg:calling setOutFovModel:0");
                            m_NORREVIA.setOutFovModel(0);
                        }
                        
                        if (m_AINOSupported) {
                            if (m_NoiseFilterCB.isSelected()) {
                                RxLogWriter.LOG.debug("CBCTCaptureDlg:calling setRecoParameter:aino:1");
                                m_NORREVIA.setRecoParameter("aino", "1");
                            } else {
                                RxLogWriter.LOG.debug("CBCTCaptureDlg:calling setRecoParameter:aino:0");
                                m_NORREVIA.setRecoParameter("aino", "0");
                            }
                        }
                    } else {
                        doDemoCapture();
                    }
                } catch (Throwable e) {
                    RxLogWriter.LOG.catching(e);
                    RxLogWriter.LOG.error("Failed to initialize image capture thread", e);
                    RxLogWriter.writeAllStackTraces();
                }
            } else {
                // Artefact elimination works on an already captured dataset, so a client is
                // created here when the host was "demo" and none was kept.
                if (m_NORREVIA == null) {
                    m_NORREVIA = new NorreVia(this, host, port);
                }

                // A reachable reconstruction PC of version 1.7 or newer gets the queued
                // artefact-removal jobs. Otherwise the older direct rereconstruction call is used.
                if (checkRecPCversion()
		             ) {
                    m_oldArtefactRemoval = false; // success connect to RecPC, go to ECObs area
                } else {
                    m_oldArtefactRemoval = true; // use old removal method
                }
            }
        } else {
            // Demo branch: the supplied client is still attached so that getVolume and
            // createProFaceImage can call it while the local demo files are loaded.
            m_NORREVIA = norreVia;
            m_NORREVIA.setUI(this);
            doDemoCapture();
        }

        m_ButtonOK.requestFocusInWindow();
        // reset all parameters about binary data.

        m_totalVolumes = -1;
        m_currentVolume = -1;
        m_savedVolumes = 0;
        m_exposureProgram = 200;
        
        // In re-reconstruct mode the threshold panel is never shown. The Apply action is therefore
        // fired on the event thread once construction is done, with the slider at 0, which is
        // allowed because that mode sets the slider minimum to 0, and with every level button
        // locked.
        if (m_ArtefactCtrl != null && m_ArtefactCtrl.reReconstruct()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if (m_ArtefactElimAction != null) {
                        m_ArtefactSlider.setValue(0);
                        m_ArtefactLevelNone.setEnabled(false);
                        m_ArtefactLevelLow.setEnabled(false);
                        m_ArtefactLevelMid.setEnabled(false);
                        m_ArtefactLevelHigh.setEnabled(false);
                        m_ArtefactSlider.setEnabled(false);
                        m_ArtefactElimAction.actionPerformed(new ActionEvent(m_ArtefactElimButton, 123456789, m_ArtefactElimButton.getActionCommand()));
                    }
                }
            });
        }

        // MPPS messages are only sent when DICOM is licensed, a worklist entry exists and global
        // setting 192 equals 1.
        if (bDicomLicensed && m_WorklistEntry != null) {
            m_MppsEnabled = RxSettings.getGN(192, 0) == 1;
        }
        
        if (m_MppsEnabled) {
            RxLogWriter.LOG.debug("Sending DICOM MPPS messages");
            
            // get AE for MPPS
            m_CAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");

            m_CAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");

            // Series that the images of this session are added to in saveImageToDB. Its UID is
            // generated from the patient's person id, and its date and time are taken when the
            // dialog opens.
            Series series = new Series();
            series.setSeriesNumber(10);
            series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
            int date = RxTimeTools.getDateInt();
            int time = RxTimeTools.getTimeInt();
            series.setSeriesDate(date);
            series.setSeriesTime(time);
            series.setModality("CT");
            m_CSeries = new CSeries(series);

            RxLogWriter.LOG.info("MPPS N-CREATE message will be sent.");
            // N-CREATE for the performed procedure step is sent on its own thread, and any earlier
            // sender is interrupted first. If construction fails, the exception is only logged,
            // and onOK later needs getCreateOK before it sends the matching N-SET.
            m_PerformedProcedureStep = new PerformedProcedureStep();
            if(m_MppsSenderThread != null)
            	m_MppsSenderThread.interruptThread();
            try{
            	m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, m_PerformedProcedureStep, m_CPatient, m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe);
            	m_MppsSenderThread.startThread(m_ImagingProxy);
            }catch(Exception ex) {
            	RxLogWriter.LOG.debug("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
            }
        }
    }
    
    /**
     * Reads the material threshold from a file named "threshold" in the working directory, the
     * 8-byte big-endian double that setImpressionThreshold writes. It returns -1.0 when the file
     * does not exist, and also when reading fails, for example a file shorter than 8 bytes makes
     * getDouble throw.
     */
    private double getImpressionThreshold() {
    	String filename = "threshold";
    	if (!new File(filename).exists())
    		return -1.0;

    	FileChannel file = null;

    	try {
    		file = new FileInputStream(filename).getChannel();
    		ByteBuffer buf = ByteBuffer.allocate((int)file.size());
    		file.read(buf);
    		buf.rewind();
    		file.close();
    		// The buffer was rewound after the read, so this reads the first eight bytes as one
    		// double; any bytes after them are ignored.
    		return buf.getDouble();
    	} catch (Exception e) {
            try {
                file.close();
            } catch (IOException ex) {
            }

    		RxLogWriter.LOG.catching(e);
    		return -1.0;
    	}
    }
    
    /**
     * Writes the threshold as exactly 8 bytes, big-endian by ByteBuffer default, to the same
     * "threshold" file, replacing its content. getImpressionThreshold reads it back.
     */
    private void setImpressionThreshold(double thres) {
    	String filename = "threshold";
    	FileChannel file = null;

    	try {
    		file = new FileOutputStream(filename).getChannel();
    		ByteBuffer buf = ByteBuffer.allocate(8);
    		buf.putDouble(thres);
    		buf.rewind();
    		file.write(buf);
    		file.close();
    	} catch (Exception e) {
            try {
                file.close();
            } catch (IOException ex) {
            }
    		RxLogWriter.LOG.catching(e);
    	}
    }
    
    /**
     * Runs after an impression capture. With a negative m_ImpressionThreshold it asks the client
     * for the threshold it found, asks the operator for a material name and stores the
     * calibration. Otherwise it fetches the STL mesh, releases the client and passes the mesh to
     * the module for import. Programs other than 400 and 410, or a negative impression progress,
     * make it return without doing anything.
     */
    private void handleImpression() {
        if (!(m_exposureProgram == 400 || m_exposureProgram == 410)) {
            return;
        }
    	
        if (m_NORREVIA.getImpressionProgress() < 0)
            return;

        if (m_ImpressionThreshold < 0) {
            RxLogWriter.LOG.debug("save threshold");

            double thres = m_NORREVIA.getImpressionThreshold(m_NORREVIA.getImageID());
            // Zero or a negative threshold means calibration failed, and the operator only sees an
            // error box that points to the capture log.
            if (thres > 0) {
                String[] vals = null;
                String inputs = new String("Material Name");
                Object input = JOptionPane.showInputDialog(this, "Enter a Name for this Calibrated Material", "Save Calibration Information",
                            JOptionPane.PLAIN_MESSAGE, null, vals, inputs);
                // The input box starts with the placeholder text. Cancel returns null and an empty
                // name is ignored, so neither stores a calibration.
                if (input != null && ((String)input).length() > 0) {
                    MaterialCalib mc = new MaterialCalib();
                    
                    String name = new String((String) input);
                    
                    // The name gets the exposure voltage and current as a prefix, taken from
                    // params 100 and 101 or, when those are negative, from the string attributes.
                    // For example, 90 kV, 10 mA and the name "X" give "90_10.0_X".
                    if (m_SavedImage != null) {
                        String voltages = null;
                        double voltage = m_SavedImage.getDoubleParam(100);
                        if (voltage < 0) {
                            voltages = m_SavedImage.getStringAttrib(CImage.AT_VOLTAGE);
                        } else {
                            voltages = String.format(java.util.Locale.US, "%.0f", voltage);
                        }

                        String currents = null;
                        double current = m_SavedImage.getDoubleParam(101);
                        if (current < 0) {
                            currents = m_SavedImage.getStringAttrib(CImage.AT_CURRENT);
                        } else {
                        	currents = String.format(java.util.Locale.US, "%.1f", current);
                        }

                        name = voltages + "_" + currents + "_" + name;
                    }

                    mc.m_MaterialName = name;
                    
                    mc.m_MaterialThreshold = thres;
                    
                    // m_Calibs was loaded by getCalibs in create_GUI, which impression mode always
                    // runs. updateCalibs treats the last list entry as the new material.
                    m_Calibs.add(mc);

                    updateCalibs(m_Calibs);
                    
                }
            } else {
                JOptionPane.showMessageDialog(this,
                    "Please see the capture log for details",
                    "Calibration Failed",
                    JOptionPane.ERROR_MESSAGE);
                
            }
        } else {
            RxLogWriter.LOG.debug("get stl");

        	// import stl
        	byte[] stl = m_NORREVIA.getStl(m_NORREVIA.getImageID());
        	
        	// The client is released and cleared here. onOK skips releasing it in impression mode
        	// because this method can run after onOK has already closed the dialog.
        	m_NORREVIA.releaseData();
        	m_NORREVIA=null;
        	
        	try {
        		m_Module.onImportSTLFile(null, stl, m_SavedImage, true);
        	} catch (Exception ex) {
        		RxLogWriter.LOG.error(ex);
        	}
        }
        
    }
    
    public boolean checkRecPCversion() {
        String recPCVersion = m_NORREVIA.getRecPCVersion(m_Host, m_Port);
        if (recPCVersion == null) {
            RxLogWriter.LOG.info("Failed to connect reconstruction PC");
            return false;
        }

        String[] tokens = recPCVersion.split("[.]");
        
        int major = 1;
        int minor = 0;
        if (tokens.length >= 2){
            major = new Integer(tokens[0]);
            minor = new Integer(tokens[1]);
        }
        
        if ((major == 1 && minor >= 7) || major > 1) {
            m_NORREVIA.getFailedJobs();
            m_NORREVIA.getFinishedJobs();
            m_NORREVIA.getCurrentArtefactRemovalJob();
            m_NORREVIA.getWaitingArtefactRemovalJobList();
            return true; // use enhanced area
        }

        RxLogWriter.LOG.info("Please uppgrade Reconstruction Pc Softaware");
        
        return false;

    }

    public String getFileName() {
        return m_FileName;
    }

    public CImage getSavedImage() {
        return m_SavedImage;
    }

    public LinkedList<CImage> getSavedImages(){
        return m_SavedImages;
    }

    /**
     * Clears both the last image and the session list, so a caller that has taken the images over
     * won't see them again.
     */
    public void resetSavedImage() {
        m_SavedImage = null;
        m_SavedImages.clear();
    }

    /**
     * Set by onOK, onCancel and error, so the owner can tell that the dialog has finished,
     * whichever way it ended.
     */
    public boolean m_DialogClosed = false;
    
    @Override
    protected void onOK() {
        // release rawData and imageData of NORREVIA
        // do before doing anything else in this class
        if (m_NORREVIA != null && !m_ImpressionMode && (!m_ArtefactElim || m_oldArtefactRemoval)) {
            m_NORREVIA.releaseData();
            m_NORREVIA=null;
        }

        // send DICOM MPPS N-SET message
        if (m_MppsEnabled && m_MppsSenderThread != null && m_MppsSenderThread.getCreateOK()) {
        	// send N-SET message
        	if(m_MppsSenderThread != null)
        		m_MppsSenderThread.interruptThread();
            // N-SET completes the procedure step. It is only sent when the earlier N-CREATE
            // reported success, and the previous sender thread is interrupted first.
            m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, null, m_PerformedProcedureStep, m_CPatient, m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe);
            m_MppsSenderThread.startThread(m_ImagingProxy);
        }

        
        // see if noise filter configuration has changed in the capture module
        boolean noiseFilter = RxSettings.getGN(1305, 0) == 1;
        // The AINO checkbox state is written back to global setting 1305 only when it differs. The
        // replaced setting returned by the server also updates the local RxSettings cache, so the
        // next dialog starts with the same choice.
        boolean noiseSelected = m_NoiseFilterCB.isSelected();
        if (noiseFilter != noiseSelected) {
            RxLogWriter.LOG.debug("CBCTCaptureDlg:onOK:updating noise filter setting:" + noiseSelected + ":" + noiseFilter);
            GlobalSetting pre = new GlobalSetting();
            pre.setSKey(1305);
            pre.setIntValue(noiseSelected ? 1 : 0);
            if (m_Module.getCUser() != null){
                pre.setUpdatedBy(m_Module.getCUser().getPersonID());
            }
            try {
                GlobalSetting rep = m_Module.m_App.getBaseProxy().replaceGlobalSettingValue(pre);
                RxSettings.replaceGlobalSetting(rep);
            } catch (Exception ex) {
                RxLogWriter.LOG.error(ex);
            }
        }

        boolean huCor = RxSettings.getGN(1304, 0) == 1;
        boolean huCorSelected = m_HUCorrectionCB.isSelected();
        // The same write-back as for the filter, here for the HU correction checkbox and global
        // setting 1304. A failing server call is only logged.
        if (huCor != huCorSelected) {
            RxLogWriter.LOG.debug("CBCTCaptureDlg:onOK:updating hu correction setting:" + huCorSelected + ":" + huCor);
            GlobalSetting pre = new GlobalSetting();
            pre.setSKey(1304);
            pre.setIntValue(huCorSelected ? 1 : 0);
            if (m_Module != null && m_Module.getCUser() != null){
                pre.setUpdatedBy(m_Module.getCUser().getPersonID());
            }
            try {
                GlobalSetting rep = m_Module.m_App.getBaseProxy().replaceGlobalSettingValue(pre);
                RxSettings.replaceGlobalSetting(rep);
            } catch (Exception ex) {
                RxLogWriter.LOG.error(ex);
            }
        }

        if (m_ImpressionMode) {
        	// The chosen material index goes into local setting 64, which create_GUI uses as the
        	// starting selection next time.
        	int sel = m_MaterialsCB.getSelectedIndex();
        	if (sel >= 0)
                m_Module.m_ImageController.setLocalSettingValue(64, sel); 
        }
        
        dispose();
        m_DialogClosed = true;
    }

    @Override
    protected int getHelpCode() {
        return 510;
    }
    
    /**
     * Asks for confirmation and does nothing on No. Queued artefact removal cancels only its own
     * job by dataset id and keeps the client, while every other mode cancels the capture and
     * releases the client. The artefact controller's lookup table is then restored, which removes
     * the red marking that the slider painted.
     */
    @Override
    protected void onCancel() {
        int ret = JOptionPane.showConfirmDialog(this, RxText.Q_CANCEL, RxText.L_CANCEL, JOptionPane.YES_NO_OPTION);
        if (ret != JOptionPane.YES_OPTION) {
            return;
        }
        if (m_NORREVIA != null) {
            if (m_ArtefactElim && !m_oldArtefactRemoval) {
                m_NORREVIA.cancelArtefactRemoval(m_DatasetID);
            } else {
                m_NORREVIA.cancel();
                m_NORREVIA.releaseData();
                m_NORREVIA = null;
            }
        }
        if (m_ArtefactCtrl != null) {
            m_ArtefactCtrl.refreshLookupTable();
            m_ArtefactCtrl.lookupTableChanged();
        }
        super.onCancel();
        m_DialogClosed = true;
    }

    /**
     * Holds the demo CBCT voxels while getVolume builds the demo image, which then uses them
     * instead of asking the client for data. Both demo buffers are cleared once loading ends.
     */
    private short[][] m_DemoRawData = null;
    private byte[] m_DemoProFaceData = null;
    
    private void doDemoCapture() {
        String msg = "Loading Demo Capture Image\n";
        addStatusString(msg);

        // Loading runs on a worker thread so the dialog can appear first. The thread's priority is
        // one below the caller's, but never below Thread.MIN_PRIORITY.
        Thread thread = new Thread(new Runnable() {

            public void run() {
                String fileName = m_ImpressionMode ? m_DemoModelImageName : m_DemoCBCTImageName;
                try {
                    if (m_ImpressionMode) {
                        try {
                            // Impression demo: program 400 makes the later STL path look like a
                            // model scan. An empty placeholder image stands in for the capture,
                            // and after a 2 s pause the dialog closes and the STL is imported on
                            // the event thread. The return skips the OK-enabling block below.
                            m_exposureProgram = 400;

                            byte[] stl = FileTools.readAsBytes(m_DemoModelImageName);
	                        
	                        m_SavedImage = new CImage(new ImageInfo(), null);
	                        m_SavedImages.add(m_SavedImage);

	                        try {
	                        	Thread.sleep(2000);
	                        } catch (Throwable e) {
	                        }
	                        
	                        onOK();
	                        
	                        SwingUtilities.invokeLater(() -> m_Module.onImportSTLFile(null, stl, m_SavedImage, true));
	                        
	                        return;
                        } catch (Exception ex) {
                            RxLogWriter.LOG.error(ex);
                        }
                    } else {
                        // m_totalVolumes counts the demo files loaded. With both files present it
                        // reaches 2, which isProFacePartOfTheSession needs for program 200 before
                        // it marks the CBCT image with the overlay attribute.
                        m_totalVolumes = 0;
                        m_exposureProgram = 200;

                        if (m_savedIdx == null) {
                            m_savedIdx = new boolean[4];
                        }

                        // The ProFace model is loaded first, as stitched volume 1. m_savedIdx[0]
                        // is still false at that point, so getVolume stores the surface model and
                        // sets m_addOverlayLater to 1.
                        File profile = new File(m_DemoProFaceImageName);
                        if (profile.exists()) {
                            RxLogWriter.LOG.debug("CBCTCaptureDlg:doDemoCapture:loading demo capture proface data:" + m_DemoProFaceImageName);
                            m_DemoProFaceData = FileTools.readAsBytes(profile);
                            
                            if (m_stitchingInfos == null) {
                                m_stitchingInfos = new StitchingInfo[2];
                            }
                            
                            m_stitchingInfos[1] = new StitchingInfo("test", 1) {
                                @Override
                                public boolean contains3D() {
                                    return false;
                                }

                                @Override
                                public boolean containsProFace() {
                                    return true;
                                }
                                
                            };

                            m_totalVolumes++;
                            getVolume(false, 1);
                            m_savedVolumes++;
                            m_savedIdx[1] = true;
                        }

                        // The CBCT volume follows as index 0. Since 0 equals m_addOverlayLater -
                        // 1, getVolume then adds the deferred overlay between the two images.
                        File cbctfile = new File(m_DemoCBCTImageName);
                        
                        if (cbctfile.exists()) {
                            RxLogWriter.LOG.debug("CBCTCaptureDlg:doDemoCapture:loading demo capture cbct data:" + m_DemoCBCTImageName);
                            DcmImage dcmImage = new DcmImage();
                            dcmImage.loadFile(new File(fileName));
                            
                            m_SavedImage = dcmImage.getCDImage().getCImage();
                            
                            m_DemoRawData = dcmImage.getCDImage().getRawImage().getData16();

                            // A fresh array replaces the one holding the ProFace entry. That is
                            // harmless because the ProFace image is already stored and only index
                            // 0 is used from here on.
                            m_stitchingInfos = new StitchingInfo[2];
                            
                            m_stitchingInfos[0] = new StitchingInfo("test", 0) {
                                @Override
                                public boolean contains3D() {
                                    return true;
                                }

                                @Override
                                public boolean containsProFace() {
                                    return false;
                                }
                                
                            };
                            
                            m_totalVolumes++;
                            getVolume(false, 0);
                            m_savedVolumes++;
                            m_savedIdx[0] = true;
                        }
                        
                        m_DemoRawData = null;
                        m_DemoProFaceData = null;
                    }
                    // Posted to the event thread: OK is enabled, Cancel disabled and the finished
                    // text appended. When auto-close is visible and selected, onOK runs after a 2
                    // s pause.
                    EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            CBCTCaptureDlg.this.m_ButtonOK.setEnabled(true);
                            CBCTCaptureDlg.this.m_ButtonCancel.setEnabled(false);
                            CBCTCaptureDlg.this.m_StatusArea.setBackground(Color.WHITE);
                            String msg = ResImg3D.MSG_CBCT_CAPTURE_DATA_DOWNLOADED + "\n";
                            CBCTCaptureDlg.this.m_StatusArea.append(msg);
                            msg = "\n" + RxText.L_DONE.toUpperCase() + "\n";
                            CBCTCaptureDlg.this.m_StatusArea.append(msg);

                            if (CBCTCaptureDlg.this.m_AutoCloseCB.isVisible() && CBCTCaptureDlg.this.m_AutoCloseCB.isSelected()) {
                                // we will close the dialog, wait 2 seconds
                                try {
                                    Thread.sleep(2000);
                                } catch (Throwable e) {
                                }
                                CBCTCaptureDlg.this.onOK();
                            }
                        }
                    });

                } catch (final Throwable ex) {
                    RxLogWriter.LOG.error(ex);
                    EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            CBCTCaptureDlg.this.showMessageDlg(ResImg3D.MSG_CBCT_CAPTURE_FAILED_LOAD + "\n" + fileName + "\n" + ex, JOptionPane.PLAIN_MESSAGE);
                        }
                    });
                }
            }
        });
        
        int p = Thread.currentThread().getPriority() - 1;
        thread.setPriority(p > Thread.MIN_PRIORITY ? p : Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Lays out the previews, status text, option row, progress bars and buttons in one vertical
     * box, and wires every listener. Which parts are shown depends on artefact elimination,
     * impression mode and auto-capture, all of which have to be set before this runs. It also
     * creates m_StatusThread, the last step before status callbacks are forwarded.
     */
    private void create_GUI() {

        JPanel guipanel = new JPanel();
        guipanel.setLayout(new BoxLayout(guipanel, BoxLayout.Y_AXIS));
        guipanel.setOpaque(false);
        
        guipanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        m_StatusArea = new JTextArea(6, 50);
        m_StatusArea.setEditable(false);
        m_StatusArea.setFocusable(false);
        m_StatusArea.setBackground(new Color(220, 220, 220));
        m_StatusArea.setForeground(Color.WHITE);
        m_StatusArea.setOpaque(false);
        m_StatusArea.setBorder(null);
        JScrollPane sp = new JScrollPane();
        sp.getViewport().add(m_StatusArea);

        sp.setAlignmentX(Component.LEFT_ALIGNMENT);
        sp.setAlignmentY(Component.TOP_ALIGNMENT);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        sp.getViewport().setOpaque(true);
        sp.getViewport().setBackground(Color.DARK_GRAY.darker());
        sp.getViewport().setBorder(null);
        sp.setBorder(null);
        sp.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);

        m_PreviewPanel = new JPanel();
        m_PreviewPanel.setLayout(new BoxLayout(m_PreviewPanel, BoxLayout.X_AXIS));

        // Left and right preview panels are both fixed at 490×460 and start with an empty byte
        // image of that size until real frames arrive.
        m_PreviewPanelLeft = new ImagePanel();
        m_PreviewPanelRight = new ImagePanel();

        m_PreviewPanelRight.setLayout(new BorderLayout());
        m_PreviewPanelLeft.setLayout(new BorderLayout());
        
        m_PreviewPanel.add(m_PreviewPanelLeft);
        m_PreviewPanel.add(Box.createHorizontalGlue());
        m_PreviewPanel.add(m_PreviewPanelRight);
        m_PreviewPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        int width = 490;
        int height = 460;
        byte[] edata = new byte[width * height];

        Dimension size = new Dimension(width, height);
        m_PreviewPanelLeft.setSize(size);
        m_PreviewPanelLeft.setPreferredSize(size);
        m_PreviewPanelLeft.setMinimumSize(size);
        m_PreviewPanelLeft.setMaximumSize(size);

        m_PreviewPanelRight.setSize(size);
        m_PreviewPanelRight.setPreferredSize(size);
        m_PreviewPanelRight.setMinimumSize(size);
        m_PreviewPanelRight.setMaximumSize(size);
        
        m_PreviewPanelLeft.setImage(edata, width, height);
        m_PreviewPanelRight.setImage(edata, width, height);
        // The right panel gets the real frame scroll bar. A disabled twin of the same size goes
        // under the left panel, so both previews keep the same height, and both are hidden when
        // frame preview is off.
        if (m_PreviewScrollBar == null) {
            JScrollBar dummy = new JScrollBar(JScrollBar.HORIZONTAL);
            dummy.setOrientation(JScrollBar.HORIZONTAL);
            dummy.setEnabled(false);

            m_PreviewScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
            m_PreviewScrollBar.setOrientation(JScrollBar.HORIZONTAL);
            m_PreviewScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
            dummy.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
            m_PreviewScrollBar.setMaximumSize(new Dimension(9999, 15));
            m_PreviewScrollBar.setPreferredSize(new Dimension(9999, 15));
            dummy.setMaximumSize(new Dimension(9999, 15));
            dummy.setPreferredSize(new Dimension(9999, 15));
            m_PreviewPanelRight.add(m_PreviewScrollBar, BorderLayout.SOUTH);

            m_PreviewScrollBar.addAdjustmentListener(new AdjustmentListener() {

                @Override
                public void adjustmentValueChanged(AdjustmentEvent e) {
                    onPreviewScrolled();
                }
            });
            m_PreviewPanelLeft.add(dummy, BorderLayout.SOUTH);

            if (!m_FramePreview) {
                m_PreviewScrollBar.setVisible(false);
                dummy.setVisible(false);
            }
        }

        // The preview pair is left out in artefact elimination, which has no scan frames to show.
        if (!m_ArtefactElim) {
            guipanel.add(PanelFactory.createFillerY());
            guipanel.add(m_PreviewPanel);
        }

        guipanel.add(Box.createVerticalStrut(16));
        guipanel.add(sp);
        // Both progress bars run from 0 to 500, the same 500 steps that the time estimates in
        // StatusThread and ArtefactUpdater count with.
        m_ProgressBarImages = new JProgressBar(0, 0, 500);
        m_ProgressBarImages.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ProgressBarImages.setAlignmentY(Component.TOP_ALIGNMENT);

        m_ProgressBarPct = new JProgressBar(0, 0, 500);
        m_ProgressBarPct.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ProgressBarPct.setAlignmentY(Component.TOP_ALIGNMENT);

        Dimension ds = new Dimension(sp.getPreferredSize());

        Dimension dPct = new Dimension(m_ProgressBarPct.getPreferredSize());
        Dimension dImages = new Dimension(m_ProgressBarImages.getPreferredSize());

        if (ds.width > 0) {
        }
        
        // The threshold panel is always built, so that m_ArtefactElimAction exists. It is only
        // shown when the session is not a re-reconstruction, because that mode fires Apply on its
        // own from the constructor.
        if (m_ArtefactElim) {
            
            JPanel panel = createArtefactElimPanel();

            if (!m_ArtefactCtrl.reReconstruct()) {
                guipanel.add(PanelFactory.createFillerY());
                guipanel.add(panel);
                guipanel.add(PanelFactory.createFillerY());
            }

        }
        
        m_HUCorrectionCB = new JCheckBox("HU Correction Enabled");
        UsageTrackingTools.register(m_HUCorrectionCB, "HU Correction Enabled");
        boolean HUCorrection = RxSettings.getGN(1304, 0) == 1;
        m_HUCorrectionCB.setSelected(HUCorrection);
        
        // Toggling sends the out-of-FOV model right away, 1 when checked and 0 when not, so a
        // change during the capture reaches the client before the setting is locked.
        m_HUCorrectionCB.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_HUCorrectionCB.isSelected()) {
                    RxLogWriter.LOG.debug("CBCTCaptureDlg:calling setOutFovModel:1");
                    m_NORREVIA.setOutFovModel(1);
                } else {
                    RxLogWriter.LOG.debug("CBCTCaptureDlg:calling setOutFovModel:0");
                    m_NORREVIA.setOutFovModel(0);
                }
            }
        });
        
        m_NoiseFilterCB = new JCheckBox("AINO Filter");
        UsageTrackingTools.register(m_NoiseFilterCB, "AINO Filter");
        boolean noiseFilter = RxSettings.getGN(1305, 0) == 1;
        m_NoiseFilterCB.setSelected(noiseFilter);

        m_NoiseFilterCB.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_NoiseFilterCB.isSelected()) {
                    RxLogWriter.LOG.debug("CBCTCaptureDlg:calling setRecoParameter:aino:1");
                    m_NORREVIA.setRecoParameter("aino", "1");
                } else {
                    RxLogWriter.LOG.debug("CBCTCaptureDlg:calling setRecoParameter:aino:0");
                    m_NORREVIA.setRecoParameter("aino", "0");
                }
            }
        });
        
        // HU correction and AINO only apply to a normal capture and are hidden otherwise. A
        // checked box is still written back to its setting in onOK.
        if (m_ArtefactElim || m_ImpressionMode) {
            m_HUCorrectionCB.setVisible(false);
            m_NoiseFilterCB.setVisible(false);
        }
        
        m_AutoCloseCB = new JCheckBox(ResImg3D.L_CBCT_CAPTURE_AUTO_CLOSE);
        UsageTrackingTools.register(m_AutoCloseCB, "ResImg3D.L_CBCT_CAPTURE_AUTO_CLOSE");
        
        // default
        m_AutoCloseCB.setSelected(true);
        
        guipanel.add(PanelFactory.createFillerY());
        
        JPanel cp = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // Always created, but only added to the button panel when auto-capture is off. The Add
        // Material button also clicks it programmatically.
        JButton startc = new JButton("Start Capture");
        UsageTrackingTools.register(startc, "Start Capture");
        
        if (m_ImpressionMode) {
        	JLabel impl = new JLabel("Select Material:");
        	cp.add(impl);
        	
        	// getCalibs never returns an empty list, because it falls back to demo entries. The
        	// stored index from local setting 64 is still reset to 0 when it lies beyond the
        	// current list.
        	LinkedList<MaterialCalib> calibs = getCalibs();
            String[] strings = new String[calibs.size()];
            int ind = 0;
            for (MaterialCalib mc : calibs) {
            	strings[ind++] = mc.m_MaterialName;
            }
            
            m_MaterialsCB = new JComboBox<String>(strings);
        	m_MaterialsCB.setAlignmentY(0.5f);
        	
        	int selind = CLocalSettings.getIntVal(64, 0);
        	if (selind >= m_MaterialsCB.getItemCount())
        		selind = 0;
        	m_MaterialsCB.setSelectedIndex(selind);
        	Dimension matsp = new Dimension(188, impl.getPreferredSize().height + 6);
        	
        	m_MaterialsCB.setPreferredSize(matsp);
        	m_MaterialsCB.setMaximumSize(matsp);
        	
        	cp.add(Box.createHorizontalStrut(4));
        	cp.add(m_MaterialsCB);
        	cp.add(Box.createHorizontalStrut(8));
        	
        	JPanel mb = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            mb.setAlignmentY(0.5f);
        	mb.setOpaque(false);
        	
        	JButton delcalib = new JButton("Remove Material");
            UsageTrackingTools.register(delcalib, "Remove Material");
        	
        	// After confirmation, the selected material is removed at the same index from the
        	// combo box and from m_Calibs, and the list is saved again. Start Capture is disabled
        	// when no material is left.
        	delcalib.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                	int i = JOptionPane.showConfirmDialog(CBCTCaptureDlg.this, "This will remove the calibration information for this material permanently.", "Remove Currently Selected Material '" + m_MaterialsCB.getSelectedItem() + "'?", JOptionPane.YES_NO_OPTION);
                	int sel = m_MaterialsCB.getSelectedIndex();
                	if (i == JOptionPane.YES_OPTION && sel >= 0) {
            			m_MaterialsCB.removeItemAt(sel);
            			m_Calibs.remove(sel);
            			saveCalibs(m_Calibs);
            			if (m_MaterialsCB.getItemCount() < 1) {
            				startc.setEnabled(false);
            			}
                	}
                	
            	}
        	});
        	
        	JButton startcalib = new JButton("Add Material");
            UsageTrackingTools.register(startcalib, "Add Material");
        	// Setting the threshold to -1 turns the next capture into a calibration run (see
        	// handleImpression); Start is then enabled and clicked.
        	startcalib.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
            		m_ImpressionThreshold = -1;
            		startc.setEnabled(true);
            		startc.doClick();
            	}
        	});

        	mb.add(startcalib);
        	mb.add(delcalib);
        	
        	cp.add(mb);
        	cp.add(Box.createHorizontalStrut(12));
        	
        	cp.add(Box.createHorizontalGlue());

            LayoutTools.makeSameSize(new JComponent[] {delcalib, startcalib}, (short) 1);
  
            // The disclaimer sits on the glass pane over the whole dialog and is hidden when the
            // capture starts.
            JPanel glass = (JPanel)getGlassPane();
            
            glass.setVisible(true);
            
            glass.setLayout(new GridBagLayout());
            
            m_ImpressionDisclaimer = new JLabel("<html><center>3D Model Capture<br><br>To be used only with<br>ProMax 3D Model Scan Mode!");
            m_ImpressionDisclaimer.setForeground(new Color(255, 255, 255, 128));
            m_ImpressionDisclaimer.setFont(m_ImpressionDisclaimer.getFont().deriveFont(Font.BOLD, 24f));
            
            m_ImpressionDisclaimer.setOpaque(false);
            
            glass.add(m_ImpressionDisclaimer);
            
            m_StatusArea.append("3D Model Capture\n\nTo be used only with\nProMax 3D Model Scan Mode!\n\n");
        }
        
        JLabel arted = new JLabel(ResImg.L_TB_3DH_ARTEFACT_REMOVAL + ":");
        m_ArtefactLevelNone = new JToggleButton(RxText.L_NONE);
        m_ArtefactLevelLow = new JToggleButton(RxText.L_LOW);
        m_ArtefactLevelMid = new JToggleButton(RxText.L_MID);
        m_ArtefactLevelHigh = new JToggleButton(RxText.L_HIGH);
        UsageTrackingTools.register(m_ArtefactLevelNone, "RxText.L_NONE");
        UsageTrackingTools.register(m_ArtefactLevelLow, "RxText.L_LOW");
        UsageTrackingTools.register(m_ArtefactLevelMid, "RxText.L_MID");
        UsageTrackingTools.register(m_ArtefactLevelHigh, "RxText.L_HIGH");
        
        ButtonGroup gr = new ButtonGroup();
        gr.add(m_ArtefactLevelNone);
        gr.add(m_ArtefactLevelLow);
        gr.add(m_ArtefactLevelMid);
        gr.add(m_ArtefactLevelHigh);
        
        // The level buttons mirror the stored default, and unknown values select Low. In artefact
        // elimination no level is preselected, and None is disabled later in this method.
        if (!m_ArtefactElim) {
            switch (m_DefaultArtefactSelection) {
                case 1:
                    m_ArtefactLevelLow.setSelected(true);
                    break;
                case 0:
                    m_ArtefactLevelNone.setSelected(true);
                    break;
                case 2:
                    m_ArtefactLevelMid.setSelected(true);
                    break;
                case 3:
                    m_ArtefactLevelHigh.setSelected(true);
                    break;
                default:
                    m_ArtefactLevelLow.setSelected(true);
                    break;
            }
        }

        cp.add(arted);
        cp.add(Box.createHorizontalStrut(4));
        cp.add(m_ArtefactLevelNone);
        cp.add(m_ArtefactLevelLow);
        cp.add(m_ArtefactLevelMid);
        cp.add(m_ArtefactLevelHigh);
        
        m_ArtefactLevelNone.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
        m_ArtefactLevelLow.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        m_ArtefactLevelMid.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        m_ArtefactLevelHigh.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
        
        cp.add(Box.createHorizontalStrut(16));
        
        JPanel opts = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        opts.setOpaque(false);
        JPanel opts_inner = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        opts_inner.setOpaque(false);
        opts_inner.add(m_HUCorrectionCB);
        opts_inner.add(m_NoiseFilterCB);
        opts.add(opts_inner);
        opts.setAlignmentY(0.5f);
        cp.add(opts);
        
        m_TimeRemaining = new JLabel();
        
        guipanel.add(cp);
        
        guipanel.add(PanelFactory.createFillerY());
        
        if (!m_ImpressionMode) {
            cp.add(Box.createHorizontalGlue());
            cp.add(m_TimeRemaining);
            opts.add(m_AutoCloseCB);
        } else {
            opts.add(m_TimeRemaining);
            guipanel.add(m_AutoCloseCB);
        }
        
        cp.add(Box.createHorizontalStrut(4));
        guipanel.add(PanelFactory.createFillerY());

        guipanel.add(m_ProgressBarImages);
        guipanel.add(PanelFactory.createFillerY());
        guipanel.add(PanelFactory.createFillerY());
        guipanel.add(m_ProgressBarPct);

        guipanel.add(PanelFactory.createFillerY());
        guipanel.add(PanelFactory.createFillerY());

        guipanel.add(Box.createVerticalStrut(8));
        
        JPanel panel = createOkCancelPanel();

        guipanel.add(panel);
        
        if (!m_AutoCapture) {
        	panel.add(startc, 0);
        }

        // Starting locks every option, because the reconstruction settings are fixed from here on.
        // Impression mode maps the level to 8000, 4000 or 3500, or 0 for None. A non-negative
        // m_ImpressionThreshold is replaced by the calibrated value of the selected material,
        // while a negative one stays and makes the run a calibration. For example, the fourth demo
        // entry passes 2005.
        startc.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
            	startc.setEnabled(false);

            	m_HUCorrectionCB.setEnabled(false);
            	m_NoiseFilterCB.setEnabled(false);
        		m_ArtefactLevelNone.setEnabled(false);
        		m_ArtefactLevelLow.setEnabled(false);
        		m_ArtefactLevelMid.setEnabled(false);
        		m_ArtefactLevelHigh.setEnabled(false);
        		
            	if (m_ImpressionMode) {
            		m_ImpressionDisclaimer.setVisible(false);
                	
                	double thres = 0;
                	
                	if (!m_ArtefactLevelNone.isSelected()) {
                		thres = 8000;
                    	if(m_ArtefactLevelMid.isSelected())
                    		thres = 4000;

                        if(m_ArtefactLevelHigh.isSelected())
                            thres = 3500;
                    }

            		double impressionThreshold = m_ImpressionThreshold;
            		
            		if (m_ImpressionThreshold >= 0) {
            			int sel = m_MaterialsCB.getSelectedIndex();
            			if (sel >= 0 && sel < m_MaterialsCB.getItemCount()) {
                    		MaterialCalib mc = m_Calibs.get(sel);
                        	impressionThreshold = mc.m_MaterialThreshold;
                    		m_ImpressionThreshold = impressionThreshold;
                    	}
            		}

            		RxLogWriter.LOG.debug("CBCTCaptureDlg:Starting Impression Capture with threshold:" + impressionThreshold);
            		
            		m_NORREVIA.captureNewImageImpression(m_Host, m_Port, true, thres / 0x7fff, 1, true, impressionThreshold);
            	} else {
            		// Normal capture: any level other than None uses the artefact-removal capture
            		// with threshold / 0x7fff. None records to the temporary file instead.
            		if (!m_ArtefactLevelNone.isSelected()) {
		        		double thres = 8000;
		        		if(m_ArtefactLevelMid.isSelected())
		            		thres = 4000;
		
		                if(m_ArtefactLevelHigh.isSelected())
		                    thres = 3500;
	                	m_NORREVIA.captureNewImageWithArtefact(m_Host, m_Port, true, thres / 0x7fff);
		        	} else {
		        		m_NORREVIA.captureNewImage(m_FileName, m_Host, m_Port);
		        	}
            	}
            }
        });
        
        // Shared by all four level buttons. It returns early when the pressed level equals the
        // current default, so a repeated click sends nothing. A change sends the new threshold to
        // the client during the capture, for example Mid gives 4000 / 32767 ≈ 0.122, and also
        // moves the slider to the raw value when the slider exists.
        AbstractAction setAL = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
            	boolean change = false;
                if (m_ArtefactLevelNone.isSelected()) {
                	if (m_DefaultArtefactSelection == 0)
                		return;
                	m_DefaultArtefactSelection = 0;
                	change = true;
                }
                if (m_ArtefactLevelLow.isSelected()) {
                	if (m_DefaultArtefactSelection == 1)
                		return;
                	m_DefaultArtefactSelection = 1;
                	change = true;
                }
	        	if (m_ArtefactLevelMid.isSelected()) {
	        		if (m_DefaultArtefactSelection == 2)
	            		return;
	        		m_DefaultArtefactSelection = 2;
	        		change = true;
	        	}

                if (m_ArtefactLevelHigh.isSelected()) {
                	if (m_DefaultArtefactSelection == 3)
                		return;
                	m_DefaultArtefactSelection = 3;
                	change = true;
            	}
            	
            	if (change) {
            		if (m_DefaultArtefactSelection > 0) {
                		double thres = 8000;
                		if(m_DefaultArtefactSelection == 2)
                    		thres = 4000;

                        if(m_DefaultArtefactSelection == 3)
                            thres = 3500;
                        
                    	m_NORREVIA.setNewArtefactThreshold(true, thres / 0x7fff);

                        if (m_ArtefactSlider != null)
                            m_ArtefactSlider.setValue((int)thres);

                	} else {
                		m_NORREVIA.setNewArtefactThreshold(false, 0);
                	}
            	}
            }
        };
        m_ArtefactLevelNone.addActionListener(setAL);
        m_ArtefactLevelLow.addActionListener(setAL);
        m_ArtefactLevelMid.addActionListener(setAL);
        m_ArtefactLevelHigh.addActionListener(setAL);
        m_ButtonOK.setText(RxText.L_DONE);
        
        PanelFactory.setDockedLookAndFeel(guipanel);
        
        m_ArtefactLevelNone.setForeground(Color.BLACK);
        m_ArtefactLevelLow.setForeground(Color.BLACK);
        m_ArtefactLevelMid.setForeground(Color.BLACK);
        m_ArtefactLevelHigh.setForeground(Color.BLACK);
        
        m_ProgressBarPct.setForeground(LAFConstants.TAB_BLUE);
        m_ProgressBarImages.setForeground(LAFConstants.TAB_BLUE);
        
        m_OutermostPanel.add(guipanel);

        m_StatusThread = new StatusThread();
        
        // Artefact elimination uses a short dialog without previews, and None is disabled there
        // because that mode always needs a threshold.
        if (!m_ArtefactElim) {
            setSize(new Dimension(1024, 768));
        } else {
            setSize(new Dimension(1024, 308));
        	m_ArtefactLevelNone.setEnabled(false);
        	
        	PanelFactory.setDockedLookAndFeel(m_ArtefactElimButton);
            PanelFactory.createRoundShadedBorder(m_ArtefactElimButton);
        	m_ArtefactElimButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        }
        
        Font font = getFont();
        if (font != null) {
            FontMetrics fm = getFontMetrics(font);
            m_TextHeight = fm.getHeight();
        }
        
        setLocationRelativeTo(m_FrameOwner);
    }
    
    
    /**
     * Returns the cached list when there is one. Otherwise it decodes the system file
     * impression_calibs.xml with XMLDecoder, and a failing fetch or decode is only logged. When
     * nothing could be read, four demo materials with fixed thresholds are used instead. Either
     * way the result is cached in m_Calibs.
     */
    public LinkedList<MaterialCalib> getCalibs() {
    	if (m_Calibs != null)
    		return m_Calibs;
    	
    	LinkedList<MaterialCalib> list = new LinkedList<MaterialCalib>();
    	
    	ByteArrayInputStream inBStream = null;
    	byte[] stream = null;
    	
		try {
			stream = m_Module.m_BaseProxy.getSysFile("impression_calibs.xml");
		} catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
		}

		if (stream != null) {
    		try {
		    	inBStream = new ByteArrayInputStream(stream);
		        XMLDecoder d = new XMLDecoder(new BufferedInputStream(inBStream));
		        list = (LinkedList<MaterialCalib>)d.readObject();
		        d.close();
    		} catch (Exception ex) {
    			RxLogWriter.LOG.error(ex);
    		}
    	}
    	
    	if (list.size() > 0) {
			RxLogWriter.LOG.debug("CBCTCaptureDlg:getCalibs:read calibs:" + list.size());
			
	    	m_Calibs = list;
        	return list;
    	}
    	
		// we retrieved no calibration information, put demo calibs in the list
		MaterialCalib mc1 = new MaterialCalib();
    	mc1.setMaterialName("DEMO_Heraeus Flexitime Monophase");
		mc1.setMaterialThreshold(1008);
		MaterialCalib mc2 = new MaterialCalib();
    	mc2.setMaterialName("DEMO_Coltene Whaledent Affinis MonoBody");
		mc2.setMaterialThreshold(626);
		MaterialCalib mc3 = new MaterialCalib();
    	mc3.setMaterialName("DEMO_Danville First Quarter Monophase");
		mc3.setMaterialThreshold(762);
		MaterialCalib mc4 = new MaterialCalib();
    	mc4.setMaterialName("DEMO_Plaster Cast");
		mc4.setMaterialThreshold(2005);
    	
    	list.add(mc1);
    	list.add(mc2);
    	list.add(mc3);
    	list.add(mc4);
    	
    	m_Calibs = list;
    	return list;
    }
    
    /**
     * The last list entry is taken as the material just added, so callers have to append before
     * calling. It is added to the combo box and selected, then the list is encoded to a temporary
     * XML file, read back, uploaded as impression_calibs.xml, and the temporary file is deleted.
     */
    public void updateCalibs(LinkedList<MaterialCalib> list) {
    	m_Calibs = list;
    	
    	String newmat = new String(list.getLast().m_MaterialName);
    	m_MaterialsCB.addItem(newmat);
    	m_MaterialsCB.setSelectedItem(newmat);
    	
    	File xmlFile = null;
    	FileOutputStream xmlStream = null;
    	XMLEncoder e = null;
    	
    	try {
	    	xmlFile = File.createTempFile("impression_calibs", "xml");
	    	xmlStream = new FileOutputStream(xmlFile);
	        e = new XMLEncoder(new BufferedOutputStream(xmlStream));
	        e.writeObject(list);
	        e.close();
        } catch (IOException ioe) {
        	RxLogWriter.LOG.catching(ioe);
        } finally {
            try {
                if (xmlStream != null) {
                    xmlStream.close();
                }
            } catch (IOException ex) {
            }
        }
    	
    	try {
            byte[] filebytes = FileTools.readAsBytes(xmlFile);
            xmlFile.delete();
    	    m_Module.m_BaseProxy.saveSysFile("impression_calibs.xml", filebytes);
    	} catch (Exception ee) {
			RxLogWriter.LOG.debug("CBCTCaptureDlg:Unable to save calibs:" + ee);
    	}
    }
    
    /**
     * Same upload as updateCalibs but encoded in memory and without touching the combo box. The
     * remove handler uses it after it has already updated the box itself.
     */
    private void saveCalibs(LinkedList<MaterialCalib> list) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLEncoder e = new XMLEncoder(new BufferedOutputStream(out));
            e.writeObject(list);
            e.close();
            m_Module.m_BaseProxy.saveSysFile("impression_calibs.xml", out.toByteArray());
        } catch (Exception ee) {
            RxLogWriter.LOG.debug("CBCTCaptureDlg:Unable to save calibs:" + ee);
        }
    }
    
    /**
     * Builds the threshold row for artefact elimination: slider, value label and an Apply button
     * whose action is also kept in m_ArtefactElimAction for the automatic re-reconstruction.
     */
    private JPanel createArtefactElimPanel() {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
        panel.add(new JLabel(ResImg3D.L_CBCT_CAPTURE_THRESHOLD));

        m_ArtefactLabel = new JLabel();

        m_ArtefactSlider = new JSlider();
        // Every slider move rebuilds the controller's lookup table and colours all entries above
        // the slider value red, so the operator sees which grey values count as artefacts before
        // applying.
        m_ArtefactSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int val = m_ArtefactSlider.getValue();
                m_ArtefactLabel.setText(Integer.toString(val));
                m_ArtefactCtrl.refreshLookupTable();
                int[] lut = m_ArtefactCtrl.getLookupTable();
                
                int red = Color.RED.getRGB();
                for (int n = 0; n < lut.length; n++) {
                    if (n > val) {
                        lut[n] = red;
                    }
                }
                
                m_ArtefactCtrl.lookupTableChanged();
            }
        });
        // Re-reconstruction allows a threshold of 0, which the constructor uses. Interactive
        // elimination starts at 1000, and both end at 8191.
        if (m_ArtefactCtrl.reReconstruct()) {
            m_ArtefactSlider.setMinimum(0);
        } else {
            m_ArtefactSlider.setMinimum(1000);
        }
        m_ArtefactSlider.setMaximum(8191);
        m_ArtefactLabel.setText(Integer.toString(m_DefaultArtefactLevel));
        m_ArtefactSlider.setValue(m_DefaultArtefactLevel);
        
        panel.add(PanelFactory.createFillerX());
        panel.add(m_ArtefactSlider);
        panel.add(PanelFactory.createFillerX());
        panel.add(m_ArtefactLabel);
        panel.add(Box.createHorizontalGlue());

        AbstractAction action = new AbstractAction(RxText.L_APPLY) {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean artefact = true;
            
                double threshold = 0.0;
                // The slider value becomes a fraction of 0x7fff, so the default 3900 sends about
                // 0.119.
                threshold = m_ArtefactSlider.getValue() / ((double)0x7fff);
                
                RxLogWriter.LOG.info("Re-reconstructing image with artefact level " + threshold + "  " + m_DatasetID, true);
                m_ArtefactElimButton.setEnabled(false);
                if (m_DatasetID == null) {
                    String msg = ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID;
                    showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
                    onCancel();
                    return;
                }
                if (m_oldArtefactRemoval){
                    RxLogWriter.LOG.info("Old Reconstruction PC SW");
                    m_NORREVIA.rereconstruction(m_Host, m_Port, true, threshold, m_DatasetID);
                } else {
                    // Queued jobs: a re-reconstruction turns artefact removal off and passes the
                    // controller's HU choice as 1 or 0. Plain elimination passes -1 for HU and
                    // turns artefact removal on.
                    int huset = -1;
                    boolean artef = true;
                    if (m_ArtefactCtrl.reReconstruct()){
                        artef = false;
                        if (m_ArtefactCtrl.useHUCorrection()){
                            huset = 1;
                        } else {
                            huset = 0;
                        }
                    }
                    
                    int res = m_NORREVIA.addToArtefactRemovalQueue(m_DatasetID, threshold, false, huset, artef);
                    
                    // A negative queue result means the job was not accepted. The operator gets
                    // the error, Apply is enabled again and the dialog cancels itself.
                    if (res < 0) {
                        RxLogWriter.LOG.info("Failed to add to artefact removal queue: " + m_DatasetID);
                        String msg = ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_DATA;                        
                        showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
                        m_ArtefactElimButton.setEnabled(true);
                        onCancel();
                        return;
                    }
                    RxLogWriter.LOG.info("added to artefact removal queue: " + m_DatasetID);
                    
                    // The updater starts its own polling thread in its constructor, so the
                    // reference is not needed.
                    ArtefactUpdater au = new ArtefactUpdater(1); // waits for this single job
                
                }
               
                
                if (m_ArtefactCtrl.reReconstruct()) {
                    String msg = ResImg3D.MSG_FRAMESET_RECONSTRUCT + "\n";
                    addStatusString(msg);
                    
                    if (m_ArtefactCtrl.useHUCorrection()) {
                        addStatusString("Using HU Correction\n");
                    } else {
                        addStatusString("HU Correction Disabled\n");
                    }
                } else {
                    String msg = ResImg3D.MSG_CBCT_CAPTURE_LONG_TIME + "\n";
                    addStatusString(msg);
                }

            }
        };
        m_ArtefactElimAction = action;
        m_ArtefactElimButton = new JButton(action);
        UsageTrackingTools.register(m_ArtefactElimButton, "RxText.L_APPLY");
        panel.add(m_ArtefactElimButton);
        return panel;
    }

    /**
     * Polls the reconstruction PC until its own jobs are done. Every job list is filtered by
     * m_DatasetID, and ids of other datasets are only logged. When the count reaches zero it
     * enables OK on the event thread and closes the dialog when auto-close is set.
     */
    private class ArtefactUpdater implements Runnable {

        int m_MyJobCount;
        private double m_LastValue = -1.0;
        private long m_TimeStamp = 0;
        private long m_StartTime = -1;
        private double stepsum = 0;
        private int stepsumcount = 0;

        public ArtefactUpdater(int num) {
            Thread t = new Thread(this);
            m_MyJobCount = num;
            t.start();
        }

        @Override
        public void run() {
            // Every 300 ms the failed, finished, running and waiting lists are checked. A failed
            // job goes to error(), which disposes the dialog. A finished job is removed from the
            // list and its volume stored through getVolume(true, 0). An exception is logged and
            // polling simply continues.
            while (m_MyJobCount > 0) {
                try {
                    Thread.sleep(300);
                    String[] failedIDs = m_NORREVIA.getFailedJobs();
                    if (failedIDs != null && failedIDs.length >= 1) {
                        for (String id : failedIDs) {
                            if (id.compareTo(m_DatasetID) == 0) {
                                String failcode = m_NORREVIA.getFailString(id);
                                error(0, "ID: " + id + ResImg3D.MSG_FAILED_CODE + " " + failcode);
                                String[] tmp = new String[1];
                                tmp[0] = id;
                                m_NORREVIA.removeFinishedJobs(tmp);
                                m_MyJobCount--;
                            } else {
                                RxLogWriter.LOG.info("Not my id: " + id);
                            }
                        }
                    }
                    String[] successIDs = m_NORREVIA.getFinishedJobs();
                    if (successIDs != null && successIDs.length >= 1) {
                        for (String id : successIDs) {
                            if (id.compareTo(m_DatasetID) == 0) {
                                RxLogWriter.LOG.info("ID: " + id + "Finished. Getting parameters and data...");
                                String[] tmp = new String[1];
                                tmp[0] = id;
                                m_NORREVIA.removeFinishedJobs(tmp);
                                m_MyJobCount--;
                                
                                getVolume(true, 0);
                            } else {
                                RxLogWriter.LOG.info("Not my id: " + id);
                            }
                        }
                    }
                    String[] runningIDs = m_NORREVIA.getCurrentArtefactRemovalJob();
                    if (runningIDs != null && runningIDs.length >= 1) {
                        for (String id : runningIDs) {
                            if (id.compareTo(m_DatasetID) == 0) {
                                String[] tmp = new String[1];
                                tmp[0] = id;
                                double[] progress = m_NORREVIA.getProgressOfArtefactRemovalJob(tmp);
                                if (progress != null && progress.length >= 1) {
                                    updateProgress(progress[0]);
                                }
                            } else {
                                RxLogWriter.LOG.info("Not my id: " + id);
                            }
                        }
                    }
                    String[] waitingIDs = m_NORREVIA.getWaitingArtefactRemovalJobList();
                    if (waitingIDs != null && waitingIDs.length >= 1) {
                        for (String id : waitingIDs) {
                            if (id.compareTo(m_DatasetID) == 0) {
                                addStatusString(ResImg3D.MSG_REQUISTED_DATASET + " " + id + " " + ResImg3D.MSG_STILL_WAITING_TO_GET_EXECUTED);
                            } else {
                                RxLogWriter.LOG.info("Not my id: " + id);
                            }
                        }
                    }

                } catch (InterruptedException e) {
                    RxLogWriter.LOG.info("Artefact Removal Interrupted");
                } catch (Throwable e) {
                    RxLogWriter.LOG.info("Artefact Removal Problem " + e);
                    RxLogWriter.LOG.catching(e);
                }
            }
            
            EventQueue.invokeLater(new Runnable() {
            
                @Override
                public void run() {
                    CBCTCaptureDlg.this.m_StatusArea.setBackground(Color.WHITE);
                    CBCTCaptureDlg.this.m_ButtonOK.setEnabled(true);
                    if (CBCTCaptureDlg.this.m_AutoCloseCB.isVisible() && CBCTCaptureDlg.this.m_AutoCloseCB.isSelected()) {
                        CBCTCaptureDlg.this.onOK();
                    }
                }
            });

        }

        /**
         * value is a percentage. Up to 95 it fills the images bar by value × 5 × 100/95, so 95
         * gives 500. Above 95 the last 5 percent fill the second bar by (value - 95) × 100, so 96
         * gives 100 and 100 gives 500.
         */
        public void updateProgress(double value) {
            if (value > 95.0) {
                m_ProgressBarPct.setValue((int) ((value - 95.0) * 100));
            } else {
                m_ProgressBarImages.setValue((int) (value * 5 * 1.0526315789473684));
            }
            
            try {
                if (m_StartTime < 0) {
                    m_StartTime = System.currentTimeMillis();
                }
                // The estimate starts with the second report. It takes value × 5 steps done out of
                // 500, divides the elapsed time by them and multiplies by the steps left. For
                // example, 40 percent after 60 s gives 200 steps at 300 ms each, so 300 × 300 ms =
                // 90 s remain. With fewer than 3 steps left only the elapsed time is shown.
                if (m_LastValue >= 0.0) {
                    long timesincestart = System.currentTimeMillis() - m_StartTime;
                    long timesincelast = System.currentTimeMillis() - m_TimeStamp;
                    
                    int stepsleft = 500 - (int)(value * 5);
                    int stepsdone = (int)(value * 5);
                    // milliseconds per step
                    double steptime3 = 1;
                    if (stepsdone > 0) {
                        steptime3 = (timesincestart) / (double) stepsdone;
                    }
                    
                    int timedone = (int)timesincestart;
                    
                    int timeleftsum = (int)(stepsleft * steptime3);
                    
                    String str;
                    if (stepsleft < 3) {
                        str = ResImg3D.MSG_TIME_ELAPSET + "  " + formatMedTime(timedone) + "\n";
                    } else {
                        str = ResImg3D.MSG_TIME_ELAPSET + "  " + formatMedTime(timedone) + "  " + ResImg3D.MSG_REMAINING + "  " + formatMedTime(timeleftsum) + "\n";
                    }
                    m_LastMsg = str;
                    
                    m_TimeRemaining.setText(str);
                    int rows = m_StatusArea.getLineCount();
                    Rectangle rect = new Rectangle(1, rows * m_TextHeight, 1, 1);

                    m_StatusArea.scrollRectToVisible(rect);

                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
            
            if (value != m_LastValue) {
                m_LastValue = value;
                m_TimeStamp = System.currentTimeMillis();
            }
            
        }
    }

    /**
     * Averages b×b blocks of an 8-bit image whose rows are ow bytes wide into a bw×bh image. The
     * source needs at least bh × b rows and bw × b columns. Bytes are read unsigned and the sum is
     * divided by b × b with integer division, so with b = 2 the values 10, 11, 12 and 13 give 46 /
     * 4 = 11.
     */
    public byte[] doBinning(byte[] data, int ow, int bw, int bh, int b) {
    
        int value = 0;
        byte[] binned = new byte[bw * bh];

        for (int i = 0; i < bh; i++) {
            for (int j = 0; j < bw; j++) {
                value = 0;
                for (int k = 0; k < b; k++) {
                    for (int l = 0; l < b; l++) {
                        value += (0xff & data[(b * i + k) * ow + (b * j + l)]);
                    }
                }
                binned[i * bw + j] = (byte)(0xff & (value / (b * b)));
            }
        }
        return binned;
    }

    

    /**
     * Image 0 goes to the left preview and 1 to the right, and any other number is not shown. Both
     * types 0 and 1 copy width × height samples into a 16-bit grey image and store it as a 2D
     * snapshot.
     */
    @Override
    public void setImage(int imageNumber, int width, int height, short[] data, int type) {
        switch (imageNumber) {
            case 0:
            {
                m_PreviewPanelLeft.setImage(data, width, height);
                break;
            }case 1:
            {
                m_PreviewPanelRight.setImage(data, width, height);
                break;
            }
        }

        if (type == 1) {
            try {
                RxLogWriter.LOG.debug("CBCTCaptureDlg:setImage:type 1");

                BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
                WritableRaster raster = bimg.getRaster();
                DataBuffer buffer = raster.getDataBuffer();
                short[] arr = ((DataBufferUShort) buffer).getData();
                System.arraycopy(data, 0, arr, 0, width * height);
                save2DImageToDB(bimg);
            } catch (Exception ex) {
                RxLogWriter.LOG.error(ex);
            }

        } else if (type == 0) {
            RxLogWriter.LOG.debug("CBCTCaptureDlg:setImage:type 0");

            try {
                RxLogWriter.LOG.debug("CBCTCaptureDlg:setImage:type 0");

                BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
                WritableRaster raster = bimg.getRaster();
                DataBuffer buffer = raster.getDataBuffer();
                short[] arr = ((DataBufferUShort) buffer).getData();
                System.arraycopy(data, 0, arr, 0, width * height);
                save2DImageToDB(bimg);
                // Only a type-0 snapshot clears the reference after storing. A type-1 snapshot
                // stays in m_Saved2DImage, so done() adds the DAP value to it and skips storing a
                // 3D volume.
                m_Saved2DImage = null;
            } catch (Exception ex) {
                RxLogWriter.LOG.error(ex);
            }
        }
    }

    /**
     * The scroll bar value picks a stored scan frame for the right preview. Values outside the
     * array and frames not received yet are skipped, but the dialog is repainted in any case.
     */
    public void onPreviewScrolled() {
        
        if (m_scanImages != null) {
            int index = m_PreviewScrollBar.getValue();

            if (index < m_scanImages.length) {
                if (m_scanImages[index] != null) {
                    try {
                        m_PreviewPanelRight.setImage(m_scanImages[index], m_previewWidth, m_previewHeight);

                    } catch (Exception ex) {
                        RxLogWriter.LOG.error(ex);
                    }
                }
            }
        }
        
        CBCTCaptureDlg.this.repaint();
    }

    @Override
    public void setScanImage(int imageNumber, int width, int height, byte[] data) {
        
        if (!m_FramePreview){
            return;
        }
        
        // Frame 0 starts a new sequence. The frame buffer is sized from the client's frame count,
        // the frame size is recorded, the reconstruction options are locked and any running
        // FrameShow player is stopped.
        if (imageNumber == 0) {
            m_scanImages = new byte[m_NORREVIA.getNumberOfFrames()][];
            m_previewWidth = width;
            m_previewHeight = height;

            m_HUCorrectionCB.setEnabled(false);
            m_NoiseFilterCB.setEnabled(false);
            m_ArtefactLevelNone.setEnabled(false);
            m_ArtefactLevelLow.setEnabled(false);
            m_ArtefactLevelMid.setEnabled(false);
            m_ArtefactLevelHigh.setEnabled(false);

            if (m_FrameShow != null) {
                m_FrameShow.killMe();
                m_FrameShow = null;
            }
        }
        
        if (imageNumber < m_scanImages.length) {
            
            m_scanImages[imageNumber] = data;

            // The scroll bar maximum grows with each frame, and its value jumps to the middle
            // frame, (n / 2 + 0.5) truncated. Frame 9 gives 5, and frame 10 also gives 5.
            m_PreviewScrollBar.setMaximum(imageNumber);
            if (imageNumber > 0) {
                m_PreviewScrollBar.setValue((int) (((double) (imageNumber)) / (double) 2 + 0.5)); // show the middle frame
            }
        }
        
        try {
            m_PreviewPanelLeft.setImage(data, width, height);
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }
            
        setLocationRelativeTo(m_FrameOwner);

    }

    @Override
    public void setColorImage(int imageNumber, int width, int height, int[] data) {
        
        switch (imageNumber) {
            case 0:
                m_PreviewPanelLeft.setColorImage(data, width, height);
                break;
            case 1:
                m_PreviewPanelRight.setColorImage(data, width, height);
                break;
        }
    }

    /**
     * Plays the stored scan frames on the left preview, forward and then backward with 10 ms per
     * frame. It runs until killMe is called or the client reference becomes null. While no frames
     * exist it sleeps 100 ms per check, and on its first pass it fills the right preview once.
     */
    public class FrameShow extends Thread {

        boolean first = true;
        boolean exit = false;

        public void killMe() {
            exit = true;
        }

        @Override
        public void run() {
            // Raised to priority 10, the Java maximum, so playback keeps pace with the capture
            // threads.
            setPriority(10);
            // just loop forewer until finished...
            while (m_NORREVIA != null && !exit) {
                try {
                    if (m_scanImages == null) {
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        if (first) {
                            first = false;
                            onPreviewScrolled();
                        }
                        // ping pong play images
                        for (int i = 0; i < m_scanImages.length; i++) {
                            if (m_scanImages[i] != null) {
                                m_PreviewPanelLeft.setImage(m_scanImages[i], m_previewWidth, m_previewHeight);

                            }
                            try {
                                sleep(10);
                            } catch (InterruptedException e) {
                            }
                        }
                        for (int i = m_scanImages.length - 1; i >= 0; i--) {
                            if (m_scanImages[i] != null) {
                                m_PreviewPanelLeft.setImage(m_scanImages[i], m_previewWidth, m_previewHeight);
                            }
                            try {
                                sleep(10);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                } catch (Exception ex) {
                    RxLogWriter.LOG.error(ex);
                }
            }
        }
    }

    /**
     * Each status refreshes the stitching infos before it is handled. volumeReady stores that
     * volume and marks it saved, and TotalVolumes sizes the saved-flags array. The reconstruction
     * phase starts the frame player once when frame preview is on, and pressing ready on the
     * device locks both reconstruction checkboxes. Every status is then passed to StatusThread on
     * the event thread.
     */
    @Override
    public void statusChanged(StatusType statusType, int value) {
        
        m_stitchingInfos = m_NORREVIA.getStitshingInfos();
        
        if (statusType == StatusType.volumeReady) {
            m_stitchingInfos = m_NORREVIA.getStitshingInfos();

            getVolume(false, value);
            m_savedVolumes++;
            // A missing or too short flags array is replaced by one with four slots before the
            // index is marked.
            if (m_savedIdx == null || value >= m_savedIdx.length) {
                m_savedIdx = new boolean[4];
            }
            m_savedIdx[value] = true;
        } else if (statusType == StatusType.TotalVolumes) {
            // The flags array is only reallocated when the new total is larger than the previous
            // one.
            if (m_savedIdx == null || value > m_totalVolumes){
                m_savedIdx = new boolean[value];
            }
            m_totalVolumes = value;
        } else if (statusType == StatusType.CurrentVolume) {
            m_currentVolume = value;
        } else if (statusType == StatusType.ExposureProgramNumber) {
            m_exposureProgram = value;
        } else if (statusType == StatusType.GeneralStatus && value == GeneralStatusValue.Reconstruction.ordinal()) {
            if (m_FrameShow == null && m_FramePreview) {
                m_FrameShow = new FrameShow();
                m_FrameShow.start();
            }
        } else if (statusType == StatusType.ProMaxStatus && value == ProMaxStatusValue.ReadyPressed.ordinal()) {
            // disable HU Correction Checkbox
            RxLogWriter.LOG.debug("CBCTCaptureDlg:statusChanged:ready pressed, disabling HU Correction CheckBox");
            m_HUCorrectionCB.setEnabled(false);
            m_NoiseFilterCB.setEnabled(false);
        }

        if (m_StatusThread != null) {
            m_StatusThread.setStatus(statusType, value);
            EventQueue.invokeLater(m_StatusThread);
        }
    }
    

    /**
     * The code is not used; the help text is shown in a modal box. Off the event thread
     * invokeAndWait blocks the calling capture thread until the operator closes the box, and an
     * exception there is only logged.
     */
    @Override
    public void userActionNeededToProceed(int code, final String optionalHelpString) {
    
        final String msg = optionalHelpString;
        if (!EventQueue.isDispatchThread()) {
            try {
                EventQueue.invokeAndWait(new Runnable() {

                    public void run() {
                        showMessageDlg(msg, JOptionPane.PLAIN_MESSAGE);
                    }
                });
            } catch (Throwable ignored) {
                RxLogWriter.LOG.catching(ignored);
            }
        } else {
            showMessageDlg(msg, JOptionPane.PLAIN_MESSAGE);
        }
    }

    /**
     * Ends the session on any capture error. The message is logged and shown, the artefact lookup
     * table is restored, the return value is set to CANCEL_OPTION and the dialog is disposed
     * without releasing the client.
     */
    @Override
    public void error(int code, String optionalString) {
        
        final String msg = optionalString;
        RxLogWriter.LOG.info("\nFailed to capture CBVT image  ", true);
        RxLogWriter.LOG.info(msg, true);
        if (!EventQueue.isDispatchThread()) {
            showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
        } else {
           showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
        }

        if (m_ArtefactCtrl != null) {
            m_ArtefactCtrl.refreshLookupTable();
            m_ArtefactCtrl.lookupTableChanged();
        }
        m_ReturnValue = JOptionPane.CANCEL_OPTION;
        m_DialogClosed = true;
        dispose();
    }

    /**
     * Called when the capture finishes, and decides what is still left to store. A 2D snapshot
     * only gets its DAP value refreshed. A single volume not yet stored is saved as a whole, and
     * for an impression capture the mesh is handled after that. A stitched session only saves when
     * fewer volumes were stored than announced. In every case OK is enabled at the end and
     * auto-close is honoured.
     */
    @Override
    public void done() {


        if (m_NORREVIA.wasIt2DImage()) {
            m_NORREVIA.writeLogMessage("CBCTCaptureDlg: 2D image finished");
            // Only a type-1 snapshot that already has a server image id qualifies. Each parameter
            // with tag 107 from the client becomes an ImageParam, as a double when it has no
            // string value.
            if (m_Saved2DImage != null && m_Saved2DImage.getCImage().getImageID() > 0) {
                // already saved, now make sure DAP parameter comes across
                LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
                LinkedList<P3DParam> apiparams = m_NORREVIA.getP3DParams();

                if (apiparams != null && !apiparams.isEmpty()) {
                    for (P3DParam apiparam : apiparams) {
                        if (apiparam.paramTag == 107) {
                            // DAP parameter
                            ImageParam param = new ImageParam();
                            param.setParamNumber(apiparam.paramTag);

                            if (apiparam.stringValue == null) {
                                RxLogWriter.LOG.debug("CBCTCaptureDlg:done:got DAP parameter from NORREVIA:" + apiparam.doubleValue);
                                param.setDoubleValue(apiparam.doubleValue);
                            } else {
                                param.setStringValue(apiparam.stringValue);
                            }
                            imageParams.add(param);
                        }
                    }
                }

                if (!imageParams.isEmpty()) {

                    RxLogWriter.LOG.debug("CBCTCaptureDlg:done:adding DAP parameter to previously saved image:" + 
                            m_Saved2DImage.getCImage().getImageID() + ":" + 
                            imageParams.getFirst().getDoubleValue() + ":" + 
                            imageParams.size());

                    try {
                        // remove any existing DAP from the existing image parameters before updating
                        LinkedList<ImageParam> parms = m_Saved2DImage.getCImage().getImageParams();
                        // Existing tag-107 entries are removed first, so the snapshot keeps one
                        // DAP value. Only the first new parameter gets the image id and is sent to
                        // the server.
                        LinkedList<ImageParam> daps = new LinkedList<ImageParam>();
                        for (ImageParam existing : parms) {
                            if (existing.getParamNumber() == 107) {
                                daps.add(existing);
                            }
                        }
                        if (!daps.isEmpty()) {
                            RxLogWriter.LOG.debug("CBCTCaptureDlg:done:removing old DAP parameters:" + daps.size());
                            parms.removeAll(daps);
                        }
                        // add new DAP to existing parameters
                        imageParams.getFirst().setImageID(m_Saved2DImage.getCImage().getImageID());
                        parms.addAll(imageParams);
                        m_Saved2DImage.getCImage().setImageParams(parms);
                        // insert the new parameter in the image
                        m_ImagingProxy.updateImageParam(imageParams.getFirst());
                    } catch (Exception ex) {
                        RxLogWriter.LOG.error(ex);
                    }
                }
            }
        }

        // A kept snapshot means this capture was a 2D image, so the reference is just cleared and
        // nothing else is stored.
        if (m_Saved2DImage != null) {
            m_Saved2DImage = null;
        } else if (m_totalVolumes <= 1 && m_savedVolumes <= 0) {

            // Reached when at most one volume was announced and none was stored through
            // volumeReady, for example a plain single-volume capture where m_totalVolumes is still
            // -1.
            String msg = ResImg3D.MSG_CBCT_CAPTURE_DATA_DOWNLOADED + "\n";
            addStatusString(msg);

            m_NORREVIA.writeLogMessage(msg);
            
            m_ButtonCancel.setEnabled(false);
            if (!EventQueue.isDispatchThread()) {
                try {
                    EventQueue.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            CBCTCaptureDlg.this.m_ButtonCancel.setEnabled(false);
                        }
                    });
                } catch (Throwable e) {
                }
            }
            
            // Old-style artefact removal first asks for the older reconstruction of the dataset,
            // so saveImageToDB reads its data.
            if (m_ArtefactElim) {
                m_NORREVIA.getolderReconstruction(m_Host, m_Port, m_DatasetID);
            }
            saveImageToDB();
            msg = "\n" + RxText.L_DONE.toUpperCase() + "\n";
            addStatusString(msg);

            // With a known threshold the dialog closes first, which keeps the client, and the STL
            // import runs afterwards on the event thread. A calibration instead prompts for the
            // material name while the dialog is still open.
            if (m_ImpressionMode) {
            	if (m_ImpressionThreshold >= 0) { // threshold is saved, need to get stl
            		onOK();
                	SwingUtilities.invokeLater(() -> handleImpression());
            	} else {
                    // threshold information has to be inserted, handle before closing dialog
            		handleImpression();
            	}
            }
        } else {
            m_NORREVIA.writeLogMessage("m_exposureProgram = " + m_exposureProgram + "m_totalVolumes = " + m_totalVolumes);
            // Example: 3 volumes announced but only 2 stored through volumeReady, so saveImageToDB
            // stores the rest from the client's current data.
            if (m_savedVolumes < m_totalVolumes) {
                saveImageToDB();
            }
            
            if (m_PatientMotionSeverity > 0) {
            	JOptionPane.showMessageDialog(this, "Patient may have moved check the Quality of reconstruction", "Patient Motion Warning", JOptionPane.INFORMATION_MESSAGE);
            }
        }

        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                CBCTCaptureDlg.this.m_StatusArea.setBackground(Color.WHITE);
                CBCTCaptureDlg.this.m_ButtonOK.setEnabled(true);
                if (CBCTCaptureDlg.this.m_AutoCloseCB.isVisible() && CBCTCaptureDlg.this.m_AutoCloseCB.isSelected()) {
                    CBCTCaptureDlg.this.onOK();
                }
            }
        });
    }

    /**
     * Answers true only when the exposure program has at least as many volumes as its group needs.
     * Programs 200, 210 and 220–224 need 2 or more, programs 201, 203, 206, 225 and 226 need 3 or
     * more, and 202 needs 4 or more. Any other program returns false. getVolume then marks the
     * CBCT image with the overlay attribute.
     */
    public boolean isProFacePartOfTheSession() {
        switch (m_exposureProgram) {
            case 200:
            case 210:
            case 220:
			case 221:
			case 222:
			case 223:
			case 224:
                if (m_totalVolumes >= 2) {
                    return true;
                } else {
                    return false;
                }
            case 201:
            case 203:
            case 206:
			case 225:
			case 226:
                if (m_totalVolumes >= 3) {
                    return true;
                } else {
                    return false;
                }
            case 202:
                if (m_totalVolumes >= 4) {
                    return true;
                } else {
                    return false;
                }
            default:
                break;
        }
        return false;
    }
    
    /**
     * Stores one stitched volume (artefact false, by its stitching id) or the artefact-removal
     * result (artefact true, by m_DatasetID). It copies the client's parameters, builds the voxel
     * image, inserts it when an imaging proxy exists and reports the patient motion value. A
     * ProFace volume is stored and linked to its CBCT partner, and the link waits when that
     * partner is not stored yet. Any failure is shown in an error box and ends the method.
     */
    private void getVolume(boolean artefact, int index) {
        ImageInfo imageInfo = new ImageInfo();
        
        imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
        if (m_CUser != null) {
            imageInfo.setUpdatedBy(m_CUser.getPersonID());
            imageInfo.setOperatorID(m_CUser.getPersonID());
        }
        
        imageInfo.setImageType(CImage.TYPE_CBCT);
        imageInfo.setImageSubType(CImage.IST_3D_IMAGE);
        imageInfo.setBitDepth(16);
        imageInfo.setImageFormat("dcm");
        imageInfo.setImageSource(1);
        boolean ainoUsed = false;
        
        LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
        LinkedList<P3DParam> apiparams;
        if (!artefact) {
            apiparams = m_NORREVIA.getParams(m_stitchingInfos[index].id(), true);
        } else {
            apiparams = m_NORREVIA.getParams(m_DatasetID, false);
        }
        String recPCVersion = "1.0.0.0";

        // The voxel dimensions default to 501 per axis until parameters 612–614 give the real
        // ones.
        int x = 501;
        int y = 501;
        int z = 501;
        
        boolean cuon = false;
        boolean fullskull = false;
        
        double motionValue = -1.0;
        
        if (apiparams != null && !apiparams.isEmpty()) {
            for (P3DParam apiparam : apiparams) {

                // Artefact elimination drops parameter 107 and re-reconstruction drops 606. Those
                // values are not copied into the new image.
                if ((m_ArtefactElim && !m_ArtefactCtrl.reReconstruct()) && (apiparam.paramTag == 107)
                        || (m_ArtefactCtrl != null && m_ArtefactCtrl.reReconstruct()) && (apiparam.paramTag == 606)) {
                	continue;
                }

                ImageParam param = new ImageParam();
                param.setParamNumber(apiparam.paramTag);
                
                if (apiparam.paramTag == 121) {
                    recPCVersion = apiparam.stringValue;
                } else if (apiparam.paramTag == 619) {
                    if (apiparam.doubleValue > 0.0) {
                        cuon = true;
                    }
                } else if (apiparam.paramTag == 1000) {
                    if ((int)apiparam.doubleValue == 211) {
                        fullskull = true;
                    }
                } else if (apiparam.paramTag == 611) {
                    // 611 (in mm): CBVT Voxel size
                    imageInfo.setPixelSize((int)(apiparam.doubleValue * 1000 + 0.5));
                } else if (apiparam.paramTag == 612) {
                    // setup new values for handling images x*y*z (RawImage)
                    x = (int) apiparam.doubleValue;
                } else if (apiparam.paramTag == 613) {
                    y = (int) apiparam.doubleValue;
                } else if (apiparam.paramTag == 614) {
                    z = (int) apiparam.doubleValue;
                } else if (apiparam.paramTag == 636) {
                    if (apiparam.doubleValue > 0.0){
                        ainoUsed = true;
                    }
                } else if (apiparam.paramTag == 639) {
                    motionValue = apiparam.doubleValue;
                }
                
                if (apiparam.stringValue == null) {
                    param.setDoubleValue(apiparam.doubleValue);
                } else {
                    param.setStringValue(apiparam.stringValue);
                }
                
                imageParams.add(param);
            }
        }
        
        // demo capture, using a stored image, mimic captured image parameters
        if (m_DemoRawData != null && m_SavedImage != null) {
            // The demo copies pixel size, dimensions and exposure values from the loaded file.
            // Voltage, current, exposure time and DAP fall back to the string attributes, and a
            // value that does not parse stays negative. Only positive values and a present
            // detector serial are added.
            imageInfo.setPixelSize(m_SavedImage.getImageInfo().getPixelSize());
            
            x = m_SavedImage.getRawImage().getWidth();
            y = m_SavedImage.getRawImage().getHeight();
            z = m_SavedImage.getRawImage().getNumFrames();
            
            // save the original CBCT id
            ImageParam param = new ImageParam();
            // Parameter 605 records the stitching id. The ProFace branch below compares it against
            // the previous stitch id to find the matching CBCT image.
            param.setParamNumber(605);
            param.setStringValue(m_stitchingInfos[index].id());
            imageParams.add(param);
            
            double voltage = m_SavedImage.getDoubleParam(100);
            if (voltage < 0){
                try {
                    voltage = Double.parseDouble(m_SavedImage.getStringAttrib(CImage.AT_VOLTAGE, ""));
                } catch (NumberFormatException e) {
                }
            }
            double current = m_SavedImage.getDoubleParam(101);
            if (current < 0){
                try {
                    current = Double.parseDouble(m_SavedImage.getStringAttrib(CImage.AT_CURRENT, ""));
                } catch (NumberFormatException e) {
                }
            }

            double expTime = m_SavedImage.getDoubleParam(102);
            if (expTime < 0){
                try {
                    expTime = Double.parseDouble(m_SavedImage.getStringAttrib(CImage.AT_EXP_TIME, ""));
                } catch (NumberFormatException e) {
                }
            }
            
            double dap = m_SavedImage.getDoubleParam(107);
            if (dap < 0){
                try {
                    dap = Double.parseDouble(m_SavedImage.getStringAttrib(CImage.AT_DAP, ""));
                } catch (NumberFormatException e) {
                }
            }

            String serial = m_SavedImage.getStringParam(500);
            if (serial == null) {
                serial = m_SavedImage.getStringAttrib(CImage.AT_DETECTOR_ID);
            }
            
            if (serial != null){
                param = new ImageParam();
                param.setParamNumber(500);
                param.setStringValue(serial);
                imageParams.add(param);
            }
            
            if (dap > 0){
                param = new ImageParam();
                param.setParamNumber(107);
                param.setDoubleValue(dap);
                imageParams.add(param);
            }
            if (voltage > 0){
                param = new ImageParam();
                param.setParamNumber(100);
                param.setDoubleValue(voltage);
                imageParams.add(param);
            }
            if (current > 0){
                param = new ImageParam();
                param.setParamNumber(101);
                param.setDoubleValue(current);
                imageParams.add(param);
            }
            if (expTime > 0){
                param = new ImageParam();
                param.setParamNumber(102);
                param.setDoubleValue(expTime);
                imageParams.add(param);
            }
        } 
        
        RawImage rawImage = null;
        
        // Parameter 106 is always set to 100 for a volume. save2DImageToDB sets the same tag from
        // the magnification instead.
        ImageParam param = new ImageParam();
        param.setParamNumber(106);
        param.setDoubleValue(100);
        imageParams.add(param);
        
        if (!artefact) {

            // A volume without 3D content leaves rawImage null. Voxel data is taken from the
            // client's slice-array form when it has one, otherwise from the flat form, and the
            // demo buffer replaces the flat form.
            if (m_stitchingInfos[index].contains3D()) {
                short[][] data2D = m_NORREVIA.getData2D(m_stitchingInfos[index].id(), true);
                if (data2D == null) {
                    if (m_DemoRawData != null) {
                        rawImage = new RawImage(x, y, z, m_DemoRawData, null);
                    } else {
                        rawImage = new RawImage(x, y, z, m_NORREVIA.getData(m_stitchingInfos[index].id(), true), null);
                    }
                } else {
                    rawImage = new RawImage(x, y, z, data2D, null);
                    data2D = null;
                }
            } 
        } else {
            short[][] data2D = m_NORREVIA.getData2D(m_DatasetID, false);
            if (data2D == null) {
                rawImage = new RawImage(x, y, z, m_NORREVIA.getData(m_DatasetID, false), null);
            } else {
                rawImage = new RawImage(x, y, z, data2D, null);
                data2D = null;
            }
        }
        
        String[] tokens = null;
        int major = 1;
        int minor = 0;
        if (recPCVersion != null){
            tokens = recPCVersion.split("[.]");
            if (tokens != null && tokens.length >= 2){
                major = new Integer(tokens[0]);
                minor = new Integer(tokens[1]);
            }
        }

        try {
            
            // Only artefact results and volumes with 3D content produce a CBCT image. A
            // ProFace-only stitch goes straight to the surface-model branch.
            if (artefact || m_stitchingInfos[index].contains3D()) {

                CImage cimage = new CImage(imageInfo, null);
                cimage.setRawImage(rawImage);
                cimage.setImageParams(imageParams);

                if (m_CUser != null) {
                    cimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
                }

                if (isProFacePartOfTheSession()) {
                    cimage.replaceAttribute(CImage.AT_OVERLAY_TYPE, 1);
                }

                if (ainoUsed){
                    cimage.replaceAttribute(CImage.AT_AINO_RECO, 1);
                }
                
                if (m_WorklistEntry != null) {
                    cimage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, m_WorklistEntry.getStudyInstanceUID());
                    cimage.replaceAttribute(CImage.AT_ACCESSION_NUMBER, m_WorklistEntry.getAccessionNumber());
                    cimage.replaceAttribute(CImage.AT_REFERRING_PHYSICIAN, m_WorklistEntry.getReferringPhysiciansName());
                    cimage.replaceAttribute(CImage.AT_PERFORMING_PHYSICIAN, m_WorklistEntry.getPerformingPhysiciansName());
                    cimage.replaceAttribute(CImage.AT_REQUESTING_PHYSICIAN, m_WorklistEntry.getRequestingPhysiciansName());

                    if (m_WorklistEntry.getStudyDescription() != null) {
                        cimage.replaceAttribute(CImage.AT_STUDY_DESCRIPTION, m_WorklistEntry.getStudyDescription());
                    }

                    if (m_WorklistEntry.getProviderID() != null) {
                        cimage.replaceAttribute(CImage.AT_PROVIDER_ID, m_WorklistEntry.getProviderID());
                    }
                    if (m_WorklistEntry.getScannerID() != null) {
                        cimage.replaceAttribute(CImage.AT_SCANNER_ID, m_WorklistEntry.getScannerID());
                    }
                    if (m_WorklistEntry.getClinicID() != null) {
                        cimage.replaceAttribute(CImage.AT_CLINIC_ID, m_WorklistEntry.getClinicID());
                    }
                }

                String msg = null;

                // Without an imaging proxy the image is only kept locally. Otherwise the module
                // inserts it, and the returned image gets the voxel data attached again before it
                // is added to the session list.
                if (m_ImagingProxy != null) {
                    msg = ResImg3D.MSG_CBCT_CAPTURE_SAVING + "\n";
                    addStatusString(msg);
                    m_SavedImage = m_Module.insertImage(cimage);
                } else {
                    msg = "\n" + ResImg3D.MSG_CBCT_CAPTURE_SAVE_AFTER_OK + "\n";
                    addStatusString(msg);
                    m_SavedImage = cimage;
                }

                m_SavedImage.setRawImage(rawImage);

                m_SavedImages.add(m_SavedImage);
                
                if (m_ImagingProxy != null) {
                    msg = ResImg3D.MSG_CBCT_CAPTURE_SAVED + "\n";
                    addStatusString(msg);
                }

                rawImage = null;
                cimage = null;
                
                // Motion above 0.3 is red and sets severity 2, above 0.1 is yellow and sets
                // severity 1, but only the first yellow line is coloured, and anything above 0 is
                // green. Example: 0.2 gives yellow. A value of 0 or less, including the default -1
                // when the parameter is missing, reports nothing.
                if (motionValue > 0.3){
                    msg = "Patient Movement Detected, motion value is " + motionValue + ". Values > " +  0.3 + " are considered RED\n";
                    addStatusString(msg, Color.RED);
                	m_PatientMotionSeverity = 2;
                } else if (motionValue > 0.1){
                    msg = "Patient may have moved, check the quality of reconstruction, motion value" + motionValue + ". Values > " +  0.1 + " are considered YELLOW\n";
                    if (m_PatientMotionSeverity < 1) {
                    	m_PatientMotionSeverity = 1;
                        addStatusString(msg, Color.YELLOW);
                    } else {
                        addStatusString(msg);
                    }
	            } else if (motionValue > 0){
                    msg = "Patient motion detection Passed, motion value" + motionValue + ". values < " +  0.1 + " are considered GREEN\n";
                    addStatusString(msg, Color.GREEN);
	            }

                // Auto-close is switched off on the event thread, so the operator has to look at a
                // possibly moved scan before the dialog closes.
                if (motionValue > 0.1) {
                    try { // disable auto-closing if pasient possibly move during scan
                        EventQueue.invokeAndWait(new Runnable() {
                            @Override
                            public void run()
                            {
                                m_AutoCloseCB.setSelected(false);
                            }
                        });
                    }
                    catch (Throwable e)
                    {
                    }
                }

            }
            
            // A ProFace volume links right away when the volume before it is stored. For example,
            // with index 1 and m_savedIdx[0] set, the last session image is the partner. With more
            // than two stitches that last image may belong to another stitch, so the image whose
            // parameter 605 matches the previous stitch id is used.
            if (!artefact && m_stitchingInfos[index].containsProFace()) {
                
                m_NORREVIA.writeLogMessage("call createProFaceImage()");
                
                boolean saveOverlay = false;
                int imageIDofCBCT = 0;
                
                if (m_SavedImages != null && m_SavedImages.size() > 0 && index > 0 && m_savedIdx[index - 1]) {
                    RxLogWriter.LOG.debug("Save Overlay now");
                    //assume that the last image is proface owner
                    saveOverlay = true;
                    imageIDofCBCT = m_SavedImages.getLast().getImageID();

                    if (index > 0 && m_stitchingInfos.length > 2 && m_stitchingInfos[index - 1].id().compareTo(m_SavedImages.getLast().getStringParam(605)) != 0) {
                        RxLogWriter.LOG.debug("Map overlay to the correct image");
                        String correctID = m_stitchingInfos[index - 1].id();
                        for (CImage c : m_SavedImages) {
                            if (c.getStringParam(605).compareTo(correctID) == 0) {
                                imageIDofCBCT = c.getImageID();
                                break;
                            }
                        }

                    }
                } else if (index > 0 && !m_savedIdx[index - 1]) {
                    // The partner is not stored yet, so this index is remembered and the overlay
                    // is added when the volume at index - 1 arrives.
                    RxLogWriter.LOG.debug("Save Overlay later");
                    m_addOverlayLater = index;
                }
                
                m_SavedImage = createProFaceImage(saveOverlay, imageIDofCBCT, imageParams, m_stitchingInfos[index].id());
                m_SavedImages.add(m_SavedImage);
               
                m_NORREVIA.releaseData();
            } else if (!artefact && m_addOverlayLater >= 0) {
                // The partner of the waiting ProFace volume has just been stored as the last
                // session image. The overlay offset comes from the stored surface model and is
                // converted to Euler angles, and no offset means no position is set.
                if (index == m_addOverlayLater - 1) {
                    RxLogWriter.LOG.debug("Now is Later, Add Overlay");
                    RxLogWriter.LOG.debug("cbvt idx = " + index + ", ProFace idx = " + m_addOverlayLater);
                    
                    m_addOverlayLater = -1;
                    
                    int imageIDofCBCT = m_SavedImages.getLast().getImageID();
                    int imageIDofProFaceImage = m_savedProFaceCImage.getImageID();

                    Matrix4d offset = null;
                    Vector3d eulerAngles = new Vector3d();

								
                    SurfaceModel pfi = new SurfaceModel(m_savedProFaceCImage);
                    offset = pfi.getOverlayOffset();

                    if (offset != null) {
                        RxMatrixUtils.getEulerAngles(offset, eulerAngles);
                    }

				    Overlay overlay = createDefaultProfaceOverlay(imageIDofCBCT, imageIDofProFaceImage, 
				    		m_CUser != null ? m_CUser.getPersonID() : 0, offset, eulerAngles);
								
		            try {
		            	m_ImagingProxy.insertOverlay(overlay);
		            } catch (Exception e) {
            			RxLogWriter.LOG.catching(e);
		            	RxLogWriter.LOG.error("CBCTCaptureDlg:createProFaceImage() - Failed to create ProFace overlay", e);
                        RxLogWriter.writeAllStackTraces();
					}
                }
            }

        } catch (Throwable e) {
            RxLogWriter.LOG.catching(e);
            final String msg = ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e;
            
            EventQueue.invokeLater(new Runnable() {
            	
                @Override
                public void run() {
                    showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
                }
            });
            return;
        }
    }
    
    /**
     * Only the first snapshot of the session passes true as the last argument to process2DImage.
     */
    private boolean m_First2DImageSaved = false;
    CDecodedImage m_Saved2DImage = null;
    
    /**
     * Stores a 16-bit grey snapshot as a PNG CBCT 2D image with the client's current parameters.
     * Pixel size comes from the client as an integer, and the image goes to the module's 2D
     * processing. It is also remembered in m_Saved2DImage for the DAP update in done().
     */
    private void save2DImageToDB(BufferedImage image) {
        m_NORREVIA.writeLogMessage("save2DImageToDB");
        
        LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
    	LinkedList<P3DParam> apiparams = m_NORREVIA.getP3DParams();
        
        if (apiparams != null && !apiparams.isEmpty()) {
            for (P3DParam apiparam : apiparams) {
                ImageParam param = new ImageParam();
                param.setParamNumber(apiparam.paramTag);

                if (apiparam.paramTag == 107) {
                    // DAP parameters, accept even if value is zero
                    if (apiparam.doubleValue < 1) {
                        // A DAP value below 1, including 0, is stored as 1, so the snapshot always
                        // carries a positive DAP.
                        param.setDoubleValue(1);
                    } else {
                        param.setDoubleValue(apiparam.doubleValue);
                    }
                } else if (apiparam.stringValue == null) {
                    param.setDoubleValue(apiparam.doubleValue);
                } else {
                    param.setStringValue(apiparam.stringValue);
                }

                imageParams.add(param);
            }
        }
        ImageInfo imageInfo = null;
        
        imageInfo = new ImageInfo();
        
        imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
        if (m_CUser != null) {
            imageInfo.setUpdatedBy(m_CUser.getPersonID());
            imageInfo.setOperatorID(m_CUser.getPersonID());
        }
        
        imageInfo.setImageType(CImage.TYPE_CBCT);
        imageInfo.setImageSubType(CImage.IST_2D_SNAPHSOT);
        imageInfo.setBitDepth(16);
        imageInfo.setImageFormat("png");
        imageInfo.setImageSource(1);
        imageInfo.setPixelSize((int)m_NORREVIA.getPixelSize());
        
        // Any parameter 106 from the client is replaced by the magnification times 100, so a
        // magnification of 1.25 is stored as 125.
        ImageParam rem = null;
        for (ImageParam p : imageParams) {
            if (p.getParamNumber() == 106) {
                RxLogWriter.LOG.debug("CBCTCaptureDlg:remove magnification:" + p.getDoubleValue());
            	rem = p;
            	break;
            }
        }
        if (rem != null)
        	imageParams.remove(rem);
        
        ImageParam param = new ImageParam();
        param.setParamNumber(106);
        param.setDoubleValue(m_NORREVIA.getMagnification() * 100);
        imageParams.add(param);
        
        RxLogWriter.LOG.debug("CBCTCaptureDlg:magnification:" + (m_NORREVIA.getMagnification() * 100));
        // scale the pixel values down by 16
        if (image.getRaster().getDataBuffer() instanceof DataBufferUShort) {
            // Samples are read unsigned before dividing, so 0xFFFF becomes 4095 and 800 becomes
            // 50. This edits the image passed in.
            short[] data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
            for (int i = 0; i < data.length; i++) {
                int v = data[i] & 0xffff;
                v = (v / 16);
                data[i] = (short) v;
            }
        }
        
        CDecodedImage cdimage = new CDecodedImage(imageInfo, null);
        cdimage.getCImage().setImageParams(imageParams);
        cdimage.setImage(image, false);
        
        LinkedList<CDecodedImage> cdis = new LinkedList<>();
        cdis.add(cdimage);
        
        m_Module.process2DImage(cdis, true, null, false, false, !m_First2DImageSaved);
        m_First2DImageSaved = true;
        
        m_Saved2DImage = cdimage;
        
    }
    
    /**
     * Stores whatever the client currently holds as one image. Parameter 620 equal to 1 means a
     * ProFace-only result, which is stored as a surface model and linked to the last session image
     * when there is one. Any other value builds a CBCT image, with the ProFace model linked when
     * the client used it. Afterwards the client's data is released and motion is reported.
     */
    private void saveImageToDB() {
        ImageInfo imageInfo = null;
        RawImage rawImage = null;
        boolean cuon = false;
        boolean fullskull = false;
        int profaceMode = 0;

        m_NORREVIA.writeLogMessage("saveImageToDB");
        LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
        LinkedList<P3DParam> apiparams = m_NORREVIA.getP3DParams();
        String recPCVersion = "1.0.0.0";
        boolean ainoUsed = false;
        
        double motionValue = -1.0;
        
        if (apiparams != null && !apiparams.isEmpty()) {
            for (P3DParam apiparam : apiparams) {
                if ((m_ArtefactElim && !m_ArtefactCtrl.reReconstruct()) && (apiparam.paramTag == 107) || 
                        (m_ArtefactCtrl != null && m_ArtefactCtrl.reReconstruct()) && (apiparam.paramTag == 606)) {
                	continue;
                }
                
                ImageParam param = new ImageParam();
                param.setParamNumber(apiparam.paramTag);
                
                if (apiparam.paramTag == 619) {
                    if (apiparam.doubleValue > 0.0){
                        cuon = true;
                    }
                }
                if (apiparam.paramTag == 1000) {
                    if((int)apiparam.doubleValue == 211)
                        fullskull = true;
                }
                if (apiparam.paramTag == 121) {
                    recPCVersion = apiparam.stringValue;
                }
                if (apiparam.paramTag == 620) {
                    profaceMode = (int)apiparam.doubleValue;
                }
                if (apiparam.paramTag == 639) {
                    motionValue = apiparam.doubleValue;
                }
                if (apiparam.paramTag == 636) {
                    if (apiparam.doubleValue > 0.0){
                        ainoUsed = true;
                    }
                }
                
                if (apiparam.stringValue == null) {
                    param.setDoubleValue(apiparam.doubleValue);
                } else {
                    param.setStringValue(apiparam.stringValue);
                }
                
                imageParams.add(param);
            }
        }
        
        if (profaceMode != 1) {
            m_NORREVIA.writeLogMessage("Proface mode = " + profaceMode);
            imageInfo = new ImageInfo();

            imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
            if (m_CUser != null) {
                imageInfo.setUpdatedBy(m_CUser.getPersonID());
                imageInfo.setOperatorID(m_CUser.getPersonID());
            }

            imageInfo.setImageType(CImage.TYPE_CBCT);
            imageInfo.setImageSubType(CImage.IST_3D_IMAGE);
            imageInfo.setBitDepth(16);
            imageInfo.setImageFormat("dcm");
            imageInfo.setImageSource(1);
            // The voxel size in millimetres is stored times 1000 and rounded to the nearest
            // integer, so 0.15 becomes 150.
            imageInfo.setPixelSize((int)(m_NORREVIA.getVoxelSize() * 1000 + 0.5));
            
            ImageParam rem = null;
            for (ImageParam p : imageParams) {
                if (p.getParamNumber() == 106) {
                    rem = p;
                    break;
                }
            }
            if (rem != null)
                imageParams.remove(rem);
            
            ImageParam param = new ImageParam();
            param.setParamNumber(106);
            param.setDoubleValue(100);
            imageParams.add(param);
            
            // Impression mode stores no voxel volume, because its result is the STL mesh that
            // handleImpression imports.
            if (!m_ImpressionMode) {
	            short[][] data2D = null;
	            data2D = m_NORREVIA.getDataArray2D();
	            if (data2D == null) {
	                rawImage = new RawImage(m_NORREVIA.getX(), m_NORREVIA.getY(), m_NORREVIA.getZ(), m_NORREVIA.getDataArray(), null);
	            } else {
	                rawImage = new RawImage(m_NORREVIA.getX(), m_NORREVIA.getY(), m_NORREVIA.getZ(), data2D, null);
	                data2D = null;
	            }
            }
            
            String[] tokens = null;
            int major = 1;
            int minor = 0;
            if (recPCVersion != null){
                tokens = recPCVersion.split("[.]");
                if (tokens != null && tokens.length >= 2){
                    major = new Integer(tokens[0]);
                    minor = new Integer(tokens[1]);
                }
            }
            
            if (major < 2 && minor < 4) { // below 1.4.x.x.
                
                if (rawImage != null) {
                    RxLogWriter.LOG.debug("CBCTCaptureDlg:saveImageToDB:major:" + major + ":minor:" + minor);
                }
            }
            
            try {
                CImage cimage = new CImage(imageInfo, null);
                cimage.setRawImage(rawImage);
                cimage.setImageParams(imageParams);

                if (m_CUser != null) {
                    cimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
                }

                if (ainoUsed){
                    cimage.replaceAttribute(CImage.AT_AINO_RECO, 1);
                }
                
                if (m_WorklistEntry != null) {
                    PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
                }
                PMDcmTools.addWorkstationInfo(cimage);
                
                String msg = null;

                // Impression images and sessions without a proxy are only kept locally. Otherwise
                // the image is inserted, and marked with the overlay attribute when ProFace was
                // used.
                if (!m_ImpressionMode && m_ImagingProxy != null) {
                    msg = ResImg3D.MSG_CBCT_CAPTURE_SAVING + "\n";
                    addStatusString(msg);

                	if (m_NORREVIA.isProFaceUsed()){
                		cimage.replaceAttribute(CImage.AT_OVERLAY_TYPE, 1);
                	}

                    m_SavedImage = m_Module.insertImage(cimage);

                } else {
                    msg = "\n" + ResImg3D.MSG_CBCT_CAPTURE_SAVE_AFTER_OK + "\n";
                    addStatusString(msg);
                    m_SavedImage = cimage;
                }

                // The ProFace model is linked to the CBCT image just stored, using its image id,
                // and created from the dataset id.
                if (m_NORREVIA.isProFaceUsed()) {
                	boolean saveOverlay = true;
                    int imageIDofCBCT = m_SavedImage.getImageID();
                    createProFaceImage(saveOverlay, imageIDofCBCT, imageParams, m_DatasetID);
                }

                m_SavedImage.setRawImage(rawImage);

                m_SavedImages.add(m_SavedImage);

                if (m_ImagingProxy != null) {
                    msg = ResImg3D.MSG_CBCT_CAPTURE_SAVED + "\n";
                    addStatusString(msg);
                }

                // The client's buffers are released after the image holds the volume, so a later
                // saveImageToDB in the same session reads whatever the client has fetched since.
                m_NORREVIA.releaseData();

                rawImage = null;
                cimage = null;
                
                // With MPPS on, each stored image joins the series that the N-SET message in onOK
                // reports.
                if (m_MppsEnabled) {
                    CDecodedImage cdimage = new CDecodedImage(m_SavedImage);
                    m_CSeries.addImage(cdimage);
                }
                
                if (motionValue > 0.3){
                    msg = "Patient Movement Detected, motion value is " + motionValue + ". Values > " +  0.3 + " are considered RED\n";
                    addStatusString(msg, Color.RED);
                	m_PatientMotionSeverity = 2;
                } else if (motionValue > 0.1){
                    msg = "Patient may have moved, check the quality of reconstruction, motion value" + motionValue + ". Values > " +  0.1 + " are considered YELLOW\n";
                    if (m_PatientMotionSeverity < 1) {
                    	m_PatientMotionSeverity = 1;
                        addStatusString(msg, Color.YELLOW);
                    } else {
                        addStatusString(msg);
                    }
	            } else if (motionValue > 0){
                    msg = "Patient motion detection Passed, motion value" + motionValue + ". values < " +  0.1 + " are considered GREEN\n";
                    addStatusString(msg, Color.GREEN);
	            }
                
                // Unlike getVolume, a motion value above 0.1 here opens a modal warning box right
                // away.
                if (motionValue > 0.1) {
                	JOptionPane.showMessageDialog(this, "Patient may have moved check the Quality of reconstruction", "Patient Motion Warning", JOptionPane.INFORMATION_MESSAGE);
                }
                
            } catch (Throwable e) {
                
                RxLogWriter.LOG.debug("CBCTCaptureDlg:saveImageToDB:failed:" + e);
                RxLogWriter.LOG.catching(e);
                final String msg = ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e;
                
                SwingUtilities.invokeLater(new Runnable() {
                    
                    @Override
                    public void run() {
                        showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
        } else {
            m_NORREVIA.writeLogMessage("Only Proface, call createProFaceImage()");
            
            boolean saveOverlay = false;
            int imageIDofCBCT = 0;
            
            if (m_SavedImages != null && m_SavedImages.size() > 0) {
                //assume that the last image is proface owner
                saveOverlay = true;
                imageIDofCBCT = m_SavedImages.getLast().getImageID();
            }
            m_SavedImage = createProFaceImage(saveOverlay, imageIDofCBCT, imageParams, m_DatasetID);
            m_SavedImages.add(m_SavedImage);
            m_NORREVIA.releaseData();
        }
        
    }
    
    /**
     * Shared across dialogs and created on the first ProFace save. It renders the surface mesh
     * into the thumbnail that is stored with the model.
     */
    static ThumbnailCreator m_TC = null;
    
    /**
     * Builds an image from ProFace bytes, from the demo buffer or fetched from the client by id.
     * It renders a new mesh thumbnail and stores the original model file, then inserts and updates
     * the image and optionally links it to a CBCT image by an overlay. The return value is
     * m_savedProFaceCImage. On failure that is whatever an earlier call left there, possibly null,
     * and no overlay is made.
     */
    private CImage createProFaceImage(boolean saveAsOverlay, int imageIDofCBCT, LinkedList<ImageParam> imageParams, String id) {
        byte[] profaceData = null;
        if (m_DemoProFaceData != null) {
            profaceData = m_DemoProFaceData;
        } else {
            profaceData = m_NORREVIA.getProFaceModel(id);
        }
        
        int imageIDofProFaceImage = -1;
        
        try {
	        CImage cimage = RxVersionConverter.createCImageFrom(profaceData, 8);
            cimage.getImageInfo().setPatientID(m_CPatient.getPerson().getPersonID());
            if (m_CUser != null) {
                cimage.getImageInfo().setUpdatedBy(m_CUser.getPersonID());
                cimage.getImageInfo().setOperatorID(m_CUser.getPersonID());
            }
            cimage.getImageInfo().setBitDepth(8);
            cimage.getImageInfo().setImageFormat("pro");
            cimage.getImageInfo().setImageSource(7);
            	        
            SurfaceModel sm = new SurfaceModel(cimage);
            BufferedImage thumbImage = sm.getThumbnail();
            if (m_TC == null) {
                m_TC = new ThumbnailCreator();
            }

            // Java 3D turns the surface grid into a mesh, and the ThumbnailCreator renders it,
            // replacing the thumbnail embedded in the model.
            GeometryInfo gi = MeshToolJava3D.createMesh(sm.getFloatMeshAsDoubleMesh(), sm.getGridWidth(), sm.getGridHeight(), true);
            
            Shape3D shape = MeshToolJava3D.createShape(true, Color.BLUE, thumbImage, gi);
            thumbImage = m_TC.createThumbnail(null, shape);
            
            profaceData = ProFaceImageWriter.getImageAsByteArrayWithNewThumbImg(sm, thumbImage);
            
            // Every ProFace image gets one surface overlay of type 8 with a fresh id. The original
            // file path is attached to it further down.
            SurfaceOverlay surfaceOverlay = new SurfaceOverlay();
            surfaceOverlay.setOverlayType(8);
            CSurfaceOverlay cSurfaceOverlay = new CSurfaceOverlay(surfaceOverlay);
            cSurfaceOverlay.setId(OverlayPlanModel.getNewId());
            cimage.addSurfaceOverlay(cSurfaceOverlay);
            
            // Each copied parameter gets its double value set to 0 before being attached, on the
            // ImageParam objects passed in.
            if (imageParams != null) {
                for (ImageParam ip : imageParams){
                    ip.setDoubleValue(0);
                    cimage.addImageParam(ip);
                }
            }
            if (m_CUser != null) {
                cimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
            }
						
            if (m_WorklistEntry != null) {
                PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
            }
            PMDcmTools.addWorkstationInfo(cimage);

            String msg = null;

            msg = ResImg3D.MSG_PROFACE_CAPTURE_SAVING + "\n";
            addStatusString(msg);

            if (m_Module != null) {
                            
                // replace CSurfaceOverlays with null to save the original file first, so that cimage can be updated without it.
                LinkedList<CSurfaceOverlay> csos = cimage.getCSurfaceOverlays();
                // The overlays are detached while the original model bytes are saved and put back
                // in finally, so they are reattached even when the save throws. The saved file
                // path is written into the first overlay.
                cimage.setCSurfaceOverlays(null);
                try {
                    // store the original proface model file (*.pro)
                    CSurfaceOverlay profaceCSO = csos.getFirst();
                    String fileNameBase = UUID.randomUUID().toString();
                    String filePath = m_Module.m_ImagingProxy.saveBinaryFile(cimage, fileNameBase, profaceData, "pro");
                    profaceCSO.getSurfaceOverlay().setOriginalFile(filePath);
                } catch (Exception e) {
                    RxLogWriter.LOG.error("Error saving original file on ProFace capture", e);
                } finally {
                    cimage.setCSurfaceOverlays(csos);
                }

                // The insert result is read back through updateImage. The thumbnail is stored
                // separately, and only when rendering produced one.
                m_savedProFaceCImage = m_Module.insertImage(cimage);
                m_savedProFaceCImage = m_Module.m_ImagingProxy.updateImage(m_savedProFaceCImage);
                if (thumbImage != null) {
                    m_Module.updateProFaceThumbnail(m_savedProFaceCImage, thumbImage);
                }
            } else {
                m_savedProFaceCImage = cimage;
            }
            
            imageIDofProFaceImage = m_savedProFaceCImage.getImageID();
            
            if (m_ImagingProxy != null) {
                msg = "ProFace image saved\n";
                addStatusString(msg);
            }
            
            profaceData = null;
            cimage = null;
        } catch (Throwable e) {
            RxLogWriter.LOG.catching(e);
            final String msg = ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e;
            
            EventQueue.invokeLater(new Runnable() {
                
                @Override
                public void run() {
                    showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
                }
            });
            
            return m_savedProFaceCImage;
        }
        
        if (saveAsOverlay) {
            // The overlay offset is built from the stored translation attributes, and the rotation
            // comes straight from the stored Euler angle attributes.
            Matrix4d offset = new Matrix4d();
            offset.m03 = m_savedProFaceCImage.getDoubleAttrib(CImage.AT_PF_OFFSET_X);
            offset.m13 = m_savedProFaceCImage.getDoubleAttrib(CImage.AT_PF_OFFSET_Y);
            offset.m23 = m_savedProFaceCImage.getDoubleAttrib(CImage.AT_PF_OFFSET_Z);
            Vector3d eulerAngles = new Vector3d();
            eulerAngles.x = m_savedProFaceCImage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X);
            eulerAngles.y = m_savedProFaceCImage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y);
            eulerAngles.z = m_savedProFaceCImage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z);
            
            Overlay overlay = createDefaultProfaceOverlay(imageIDofCBCT, imageIDofProFaceImage,
                    m_CUser != null ? m_CUser.getPersonID() : 0, offset, eulerAngles);
            try {
                m_ImagingProxy.insertOverlay(overlay);
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
                RxLogWriter.LOG.error("CBCTCaptureDlg:createProFaceImage() - Failed to create ProFace overlay", e);
                RxLogWriter.writeAllStackTraces();
            }
        }
        
        return m_savedProFaceCImage;
    }
    
    /**
     * Builds the default ProFace overlay between a CBCT image and a ProFace image: enabled, type
     * 1, transparency 0.1 and an RGB colour. A null offset leaves position and rotation at
     * whatever a new Overlay holds.
     */
    public static Overlay createDefaultProfaceOverlay(int imageIDofCBCT, int imageIDofProFaceImage, int userId,
            Matrix4d offset, Vector3d eulerAngles) {
        Overlay overlay = new Overlay();
        overlay.setEnabled(1);
        overlay.setImageID(imageIDofCBCT);
        overlay.setType(1);
        overlay.setName("");
        overlay.setThreshold(0);
        overlay.setTransparency(0.1);
        overlay.setTexturePath("");
        overlay.setGeometryPath("");
        overlay.setUpdatedBy(userId);
        overlay.setPfImageID(imageIDofProFaceImage);
        
        Color color = new Color(0, 128, 255);
        
        // Packs the colour as 0xRRGGBB, so (0, 128, 255) becomes 0x0080FF, that is 33023.
        int rgb = (color.getRed() & 0xff) << 16
                | (color.getGreen() & 0xff) << 8
                | (color.getBlue() & 0xff);
        
        overlay.setColor(rgb);
        
        if (offset != null) {
            overlay.setX(offset.m03);
            overlay.setY(offset.m13);
            overlay.setZ(offset.m23);
            overlay.setRotX(eulerAngles.x);
            overlay.setRotY(eulerAngles.y);
            overlay.setRotZ(eulerAngles.z);
        }
        
        return overlay;
    }
    
    /**
     * Maps every sample through a 32768-entry table, value × angle + offset clamped to 0..0x7FFF,
     * and edits the data in place. With the default 1.3 and -40, 100 becomes 90, 20 becomes 0
     * because -14 is clamped, and 30000 becomes 32767. The fullskull setting uses 1.5 and -100.
     */
    public static void adjustHUValues(short[][] data, boolean fullskull) {
        RxLogWriter.LOG.debug("CBCTCaptureDlg:adjustHUValues:CU_FILTER_ON:Adjusting HU values:"+(fullskull ? "1.5" : "1.3"));
        try {
            double angle = 1.3;
            double offset = -40.0;

            if (fullskull) {
                angle = 1.5;
                offset = -100.0;
            }

            short[] lut = new short[0x7fff + 1];
            for (int i = 0; i < lut.length; i++) {
                double val = ((double) i) * angle + offset;

                if (val < 0) {
                    val = 0;
                }
                if (val > 0x7fff) {
                    val = 0x7fff;
                }

                lut[i] = (short) val;
            }

            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < data[i].length; j++) {
                    // The sample is masked to 15 bits before the lookup, so the sign bit never
                    // indexes outside the table.
                    data[i][j] = lut[data[i][j] & 0x7fff];
                }
            }
        } catch (Exception e) {
            RxLogWriter.LOG.debug("CBCTCaptureDlg:adjustHUValues:e:" + e);
            RxLogWriter.LOG.catching(e);
        }
    }
    
    // FIXME Swing calls on Event Dispatch Thread (EDT)
    private void showMessageDlg(String message, int messageType) {
        // A modal box with this dialog as parent and its title. It blocks the caller until the
        // operator closes it.
        JOptionPane pane = new JOptionPane(message, JOptionPane.ERROR_MESSAGE);
        JDialog dialog = pane.createDialog(m_Dlg, m_Dlg.getTitle());
        dialog.setModal(true);
        dialog.setTitle(m_Dlg.getTitle());
        dialog.setVisible(true);
    }

    /**
     * Drops null, empty and repeated messages, then appends on the event thread and scrolls to the
     * end. A JTextArea has one foreground colour, so the colour given here applies to the whole
     * status text until the next coloured message.
     */
    private void addStatusString(String statusMsg, Color color) {
        
        if (statusMsg == null || statusMsg.length() == 0) {
            return;
        }

        if (statusMsg.equals(m_LastMsg)) {
            return;
        }
        m_LastMsg = statusMsg;
        final String msg = statusMsg;
        
        EventQueue.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                m_StatusArea.setForeground(color);
                m_StatusArea.append(msg);
                int rows = m_StatusArea.getLineCount();
                Rectangle rect = new Rectangle(1, rows * m_TextHeight, 1, 1);
                m_StatusArea.scrollRectToVisible(rect);
            }
        });        
    }
        
    /**
     * Same filtering and scrolling as the coloured variant, but the current text colour is kept.
     */
    private void addStatusString(String statusMsg) {
        if (statusMsg == null || statusMsg.length() == 0) {
            return;
        }
        if (statusMsg.equals(m_LastMsg)) {
            return;
        }
        m_LastMsg = statusMsg;
        
        final String msg = statusMsg;
        
        EventQueue.invokeLater(new Runnable() {
        
            @Override
            public void run() {
                m_StatusArea.append(msg);
                int rows = m_StatusArea.getLineCount();
                Rectangle rect = new Rectangle(1, rows * m_TextHeight, 1, 1);
                m_StatusArea.scrollRectToVisible(rect);
            }
        });
    }
    
    /**
     * Turns the last status passed to setStatus into screen updates on the event thread. Progress
     * moves the percentage bar and the time estimate, sensor frame transfers move the images bar,
     * and every other status becomes a line of text.
     */
    private class StatusThread implements Runnable {
        
        private StatusType m_StatusType;
        private int m_Value;
        private int m_LastValue = -1;
        private long m_TimeStamp = 0;
        private long m_StartTime = -1;
        private double stepsum = 0;
        private int stepsumcount = 0;

        public StatusThread() {
        }

        public void setStatus(StatusType statusType, int value) {
            m_StatusType = statusType;
            m_Value = value;
        }

        @Override
        public void run() {
        	// Once the client has been released and cleared, runs that are still queued do
        	// nothing.
        	if (m_NORREVIA == null) {
        		return;
        	}
        	
            if (m_StatusType == StatusType.RecProgress) {
                m_NORREVIA.getLogMessages();

                // Progress arrives as steps of the 0..500 bar. Remaining time uses the average
                // time per step so far, as in ArtefactUpdater: 250 steps after 100 s gives 400 ms
                // per step, so 250 × 400 ms = 100 s remain.
                m_ProgressBarPct.setValue(m_Value);
                m_ProgressBarPct.setString(String.format("%d%%", m_Value));

                try {
                    if (m_StartTime < 0) {
                        m_StartTime = System.currentTimeMillis();
                    }
                    if (m_LastValue >= 0) {
                        long timesincestart = System.currentTimeMillis() - m_StartTime;
                        long timesincelast = System.currentTimeMillis() - m_TimeStamp;
                        
                        int stepsleft = 500 - m_Value;
                        int stepsdone = m_Value;
                        // milliseconds per step
                        double steptime3 = 1;
                        if (stepsdone > 0) {
                            steptime3 = (timesincestart) / (double) stepsdone;
                        }
                        
                        int timedone = (int)timesincestart;
                        
                        int timeleftsum = (int)(stepsleft * steptime3);
                        
                        String str;
                        if (stepsleft < 3) {
                            str = ResImg3D.MSG_TIME_ELAPSET + " " + formatMedTime(timedone) + "\n";
                        } else {
                            str = ResImg3D.MSG_TIME_ELAPSET + " " + formatMedTime(timedone) + "  " + ResImg3D.MSG_REMAINING + formatMedTime(timeleftsum) + "\n";
                        }
                        
                        if (str.equals(m_LastMsg)) {
                            return;
                        }
                        m_TimeRemaining.setText(str);
                        
                        int rows = m_StatusArea.getLineCount();
                        Rectangle rect = new Rectangle(1, rows * m_TextHeight, 1, 1);
                        m_StatusArea.scrollRectToVisible(rect);
                    }
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
                
                if (m_Value != m_LastValue) {
                    m_LastValue = m_Value;
                    m_TimeStamp = System.currentTimeMillis();
                }
            } else if (m_StatusType == StatusType.FramesMovedFromSensor) {
                // Frame transfer only applies to a real capture. The first event sets the bar
                // maximum to the client's frame count, and later events only move the value.
                if (!m_ArtefactElim) {
                    if (m_totalFrames == 0) {
                        int max = m_NORREVIA.getNumberOfFrames();
                        m_ProgressBarImages.setMaximum(max);
                        m_totalFrames = max;
                    }

                    m_ProgressBarImages.setValue(m_Value);
                    m_ProgressBarImages.setString(String.format("%d%%", m_Value));
                }
            } else {
                String str = null;
                
                // General statuses come from the client's message table, and during artefact
                // elimination the reconstruction phase shows the eliminating text instead. Sensor,
                // reconstruction-PC and device statuses stay silent. Other types print as "Type:
                // value", but only in a normal capture.
                switch (m_StatusType) {
                    case GeneralStatus:
                        if (!m_ArtefactElim) {
                            str = (NorreVia.generalStatusMessages[m_Value] + "\n");
                        } else {
                            if (m_Value == PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal()) {
                                str = ResImg3D.MSG_CBCT_CAPTURE_ELIMINATING_ARTEFACTS + ".\n";
                            } else {
                                str = (NorreVia.generalStatusMessages[m_Value] + "\n");
                            }
                        }
                        break;
                    case SensorStatus:
                        break;
                    case RecPCStatus:
                        break;
                    case ProMaxStatus:
                        break;
                    default:
                        if (!m_ArtefactElim) {
                            str = m_StatusType + ": " + m_Value + "\n";
                        }
                        break;
                }

                if (str == null || str.length() == 0) {
                    return;
                }

                if (str.equals(m_LastMsg)) {
                    return;
                }
                
                // Consecutive frame-grab counters overwrite the last line in place instead of
                // appending, so "FramesGrabbed: 10" turns into "FramesGrabbed: 11" on the same
                // line.
                if (str.startsWith("FramesGrabbed") && m_LastMsg.startsWith("FramesGrabbed")) {
                    int pos = m_StatusArea.getText().lastIndexOf(m_LastMsg);
                    int len = m_LastMsg.length();
                    m_StatusArea.replaceRange(str, pos, pos + len);
                } else {
                    m_StatusArea.append(str);
                }
                
                m_LastMsg = str;
                
                int rows = m_StatusArea.getLineCount();
                Rectangle rect = new Rectangle(1, rows * m_TextHeight, 1, 1);
                m_StatusArea.scrollRectToVisible(rect);
            }
        }
    }
    
    /**
     * A medium time format of the French locale, which prints 24-hour hours, minutes and seconds.
     */
    private static DateFormat m_TimeInstance = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.FRANCE);
    private static Calendar m_Calendar = Calendar.getInstance();
    
    /**
     * Splits a duration in milliseconds into hours, minutes, seconds and milliseconds. It writes
     * them into a shared Calendar and formats that as a time of day. For example, 90000 ms gives 0
     * h 1 min 30 s and is printed as 00:01:30.
     */
    public static String formatMedTime(int time) {
    
        int hour = time / 3600000;
        time = time - (hour * 3600000);
        int ampm = 0;
        // Hours above 12 are moved to the PM half, so the formatter's 24-hour output still shows
        // the full hour; 13 h becomes 1 PM, printed as 13.
        if (hour > 12) {
            hour = hour - 12;
            ampm = 1;
        }
        
        int minute = time / 60000;
        time = time - (minute * 60000);
        
        int second = time / 1000;
        time = time - (second * 1000);
        
        int millisec = time;
        m_Calendar.set(Calendar.HOUR, hour);
        m_Calendar.set(Calendar.AM_PM, ampm);
        m_Calendar.set(Calendar.MINUTE, minute);
        m_Calendar.set(Calendar.SECOND, second);
        m_Calendar.set(Calendar.MILLISECOND, millisec);
        
        Date d = m_Calendar.getTime();
        return m_TimeInstance.format(d);
    }
    
}
