/*
 * Shows a modal dialog that collects a target DICOM AE, a calling AE title and per-image send
 * options, then stores the given decoded images to that AE on a background thread. The constructor
 * copies and orders the image list, and create_GUI then builds controls whose kind depends on the
 * first image: slice-range controls (createAdvancedPanel, createSliceControls) for type 5 subtype
 * 1 volumes, or STL/PLY choices for type 8 subtype 151 surface images. Slice fields write into the
 * shared m_Axial*, m_Coronal* and m_Sagittal* fields through document listeners. onOK saves those
 * values as numbered local settings, and the storage thread reads them to build StorageParameters.
 * A second thread shows a wait notice, joins the storage thread, and then reports storage
 * commitment results through m_SCEnabled, commitmentsOk and failedSOPInstances.
 */
package renvitec.dicom;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.DbTools;
import belsatec.tools.ImportTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import renvitec.ui.MainImageFrame;

import vallanix.res.ResResource;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import valroro.service.DcmImage;
import valroro.service.DcmStorageScu;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageStatistics;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CTemplateImage;
import sellemex.types.RawImage;
import sellemex.types.StorageParameters;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.SurfOverlayAttr;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class DicomStorageDlg extends RxDialog {
	private static final long serialVersionUID = -3508392758816417033L;
	private Frame m_Owner;
	private JPanel m_DICOMStorageOptions;
	private JCheckBox m_SendAsOne;
	private JTextField m_RemoteAeField;
	private RxTextField m_CallingAeTitleField;
	private RxTextField m_HostNameField;
	private RxTextField m_PortNumberField;
	/**
	 * Passed unchanged to both storeImage paths in onOK. Nothing in this class sets it to false.
	 */
	protected boolean m_bEnhancedCT = true;
	private IImagingProxy m_ImagingProxy;
	private IDicomProxy m_DicomProxy;
	private IBaseProxy m_BaseProxy;
	private CPatient m_CPatient;
	private CUser m_CUser;
	/**
	 * Sorted copy of the caller's list. The storage thread may replace its contents with one
	 * composite image. It is cleared and set to null after a monitored send or on cancel.
	 */
	private LinkedList<CDecodedImage> m_CDImages;
	/**
	 * Filled by createAdvancedPanel from the first image's raw volume: pixel size in mm, width,
	 * height and frame count. onOK compares the stop values with size times pixelsize so that a
	 * full-extent value is not saved as a setting.
	 */
	private double pixelsize, xsize, ysize, zsize;
	private CStudy m_CStudy;
	private MainImageFrame m_MainImageFrame;
	private CDicomAe m_CDicomAe;
	private String m_ClientAeTitle;
	/**
	 * Written by the storage thread from AE int attribute 4 after each ordinary store, cleared by
	 * send3DModelDicom, and read by the monitor thread after join to decide whether commitment
	 * results are shown.
	 */
	private boolean m_SCEnabled = false;
	/**
	 * Set to false by the storage thread on any send error or failed commitment. The monitor
	 * thread reads it only after storage.join(), and the join makes those writes visible to it.
	 */
	boolean commitmentsOk = true;
	/**
	 * Newline-separated SOP instance UIDs whose storage commitment did not return status 1. These
	 * are shown in the failure message.
	 */
	String failedSOPInstances = "";
	private JCheckBox m_SendAxialCB, m_SendSagittalCB, m_SendCoronalCB, m_IgnoreEmptyCB;
	private JPanel m_AdvancedPanel;
	private JRadioButton m_DICOMSTLStorage, m_DICOMPLYStorage;

	private JCheckBox m_SendFittedModelCB;
	private JPanel m_FittedModelOptions;
	private JRadioButton m_FittedModelSTL, m_FittedModelPLY;
	boolean m_IgnoreEmptySlices = true;

	/**
	 * These flags mirror the three slice-direction checkboxes. createAdvancedPanel overwrites them
	 * from settings 312 to 314. When no advanced panel exists they stay true, but onOK checks and
	 * uses them only for volume images.
	 */
	boolean m_SendAxial = true;
	boolean m_SendSagittal = true;
	boolean m_SendCoronal = true;

	/**
	 * Assigned by the dir switch in createSliceControls. They stay null unless the advanced panel
	 * was built, which happens only for a volume first image, and that is the only case in which
	 * the storage thread reads them.
	 */
	private JRadioButton m_AxialFull, m_CoronalFull, m_SagittalFull;

	/**
	 * Slice ranges in mm. createAdvancedPanel replaces these initial values with stored settings
	 * or full-extent defaults, and the slice-field listeners update them as the user types.
	 */
	public double m_AxialStart = 0.0, m_AxialStop = 80.0, m_AxialDistance = 0.2, m_AxialThickness = 0.2;
	public double m_SagittalStart = 0.0, m_SagittalStop = 80.0, m_SagittalDistance = 0.2, m_SagittalThickness = 0.2;
	public double m_CoronalStart = 0.0, m_CoronalStop = 80.0, m_CoronalDistance = 0.2, m_CoronalThickness = 0.2;

	IRxApplication m_App;
	RxTextField m_AxialStartTF, m_AxialStopTF, m_AxialDistanceTF, m_AxialThicknessTF;


	/**
	 * Receives the send context. The image list is shallow-cloned, so the sorting here and the
	 * later clearing in onOK or onCancel leave the caller's list untouched.
	 */
	public DicomStorageDlg(IRxApplication app, IBaseProxy baseProxy, IImagingProxy imagingProxy, Component source, final CPatient cpatient, CUser cuser, CDicomAe cdicomAe, String clientAeTitle,
			LinkedList<CDecodedImage> cdimages, CStudy cstudy, MainImageFrame mainImageFrame) {
		super(app.getMainFrame(), ResImg.L_DICOM_STORAGE, true, true);

		m_Owner = app.getMainFrame();
		m_BaseProxy = baseProxy;
		m_ImagingProxy = imagingProxy;
		m_DicomProxy = app.getDicomProxy();
		m_CPatient = cpatient;
		m_CUser = cuser;
		m_CDicomAe = cdicomAe;
		m_ClientAeTitle = clientAeTitle;


		// Sort the images by the send order of their study templates, if a study is given,
		// otherwise keep them as they are.
		m_CDImages = (LinkedList<CDecodedImage>) cdimages.clone();
		m_CStudy = cstudy;
		m_MainImageFrame = mainImageFrame;
		m_App = app;
		if (cstudy != null) {
			final LinkedList<CTemplateImage> ctis = cstudy.getCTemplateImages();
			// Maps each image ID to the send order of the template that holds its study image. If
			// an ID appears under two templates, the later template's order wins.
			final HashMap<Integer, Integer> hash = new HashMap<>();
			for (CTemplateImage cti : ctis) {
				LinkedList<CStudyImage> csis = cti.getCStudyImages();
				if (csis.isEmpty())
					continue;
				LinkedList<Integer> ids = new LinkedList<>();
				for (CStudyImage csi : csis)
					ids.add(csi.getCDecodedImage().getImageID());
				// A template whose send order is zero or negative falls back to its exposure
				// order.
				int sendorder = cti.getSendOrder();
				if (sendorder <= 0)
					sendorder = cti.getExposureOrder();

				// Only images passed in by the caller that belong to this template get an entry.
				// Other images stay unmapped.
				for (CDecodedImage cdi : cdimages) {
					Integer id = new Integer(cdi.getImageID());
					if (ids.contains(id))
						hash.put(id, sendorder);
				}
			}
			// Unmapped images rank as 0, so they sort ahead of any positive send order.
			// Collections.sort is stable, so equal ranks keep their input order. For example, A
			// with order 3, unmapped B and C with order 1 sort as B, C, A. Null entries compare as
			// equal to everything.
			Collections.sort(m_CDImages, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					if (o1 != null && o2 != null) {
						int id1 = ((CDecodedImage) o1).getImageID();
						int id2 = ((CDecodedImage) o2).getImageID();
						Integer ord1 = hash.get(new Integer(id1)), ord2 = hash.get(new Integer(id2));
						if (ord1 == null)
							ord1 = 0;
						if (ord2 == null)
							ord2 = 0;
						return ord1 - ord2;
					}
					return 0;
				}
			});
		}

		// create_GUI reads m_CDImages, m_MainImageFrame, m_DicomProxy and m_CDicomAe, so it must
		// run after all of them are assigned.
		create_GUI();
		if (source != null)
			setLocationRelativeTo(source);
	}



	/**
	 * Writes a setting under this workstation's device ID. Any failure is logged and swallowed, so
	 * onOK carries on saving the other keys and still sends.
	 */
	private void updateSetting(int key, LocalSetting newSetting) {
		try {
			DbTools.updateSetting(m_App.getBaseProxy(), key, m_App.getClientWorkstation().getDeviceID(), newSetting);
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
		}
	}
	/**
	 * Acts only if the key is present in the local settings cache. It sends an old/new pair, with
	 * the copy marked status 3 and stamped with workstation and user, to the base proxy. It then
	 * removes the key from the cache, so later getIntVal and getDoubleValue calls return the
	 * caller's default.
	 */
	private void deleteSetting(int key) {
		try {
			LocalSetting oldSetting = CLocalSettings.getSetting(key);
			if (oldSetting != null) {
				LocalSetting newSetting = new LocalSetting(oldSetting);
				newSetting.setStatus(3);
				newSetting.setClientWsID(m_App.getClientWorkstation().getDeviceID());
				newSetting.setUpdatedBy(m_App.getCurrentUser().getPersonID());
				newSetting = m_App.getBaseProxy().updateLocalSetting(oldSetting, newSetting);
				CLocalSettings.removeSetting(key);
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
		}
	}


	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void onOK() {
		// The rule that at least one direction must be chosen applies only when a type 5 subtype 1
		// image with raw data is in the list. Other images do not use slice directions.
		for (CDecodedImage cdimage : m_CDImages) {
			if (cdimage.getImageType() == 5 && cdimage.getCImage().getImageSubType() == 1 && cdimage.getCImage().getRawImage() != null) {
				if (!m_SendAxial && !m_SendCoronal && !m_SendSagittal) {
					JOptionPane.showMessageDialog(this, "Select at least one Slice direction to Send", "No data to send", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
			}
		}


		// m_IgnoreEmptyCB and the direction checkboxes are non-null only when create_GUI built the
		// volume controls.
		if (m_IgnoreEmptyCB != null) {
			LocalSetting setting = new LocalSetting();
			setting.setIntValue(m_IgnoreEmptyCB.isSelected() ? 1 : 0);
			updateSetting(310, setting);
		}

		if (m_SendAxialCB != null) {
			LocalSetting setting = new LocalSetting();
			setting.setIntValue(m_SendAxialCB.isSelected() ? 1 : 0);
			updateSetting(312, setting);
			// A range value is saved only when it differs from its default: start above 0, stop
			// other than the full extent, distance or thickness other than pixelsize. For example,
			// with pixelsize 0.25 and 400 frames, an axial stop of 100.0 equals 400 × 0.25 and is
			// not written, while 60.0 is written to key 321.
			if (m_AxialStart > 0.0) {
				setting = new LocalSetting();
				setting.setDoubleValue(m_AxialStart);
				updateSetting(320, setting);
			}
			if (m_AxialStop > 0.0 && m_AxialStop != zsize * pixelsize) {
				setting = new LocalSetting();
				setting.setDoubleValue(m_AxialStop);
				updateSetting(321, setting);
			}
			if (m_AxialThickness > 0.0 && m_AxialThickness != pixelsize) {
				setting = new LocalSetting();
				setting.setDoubleValue(m_AxialThickness);
				updateSetting(323, setting);
			}
			if (m_AxialDistance > 0.0 && m_AxialDistance != pixelsize) {
				setting = new LocalSetting();
				setting.setDoubleValue(m_AxialDistance);
				updateSetting(322, setting);
			}
		}

		if (m_SendSagittalCB != null) {
			LocalSetting setting = new LocalSetting();
			setting.setIntValue(m_SendSagittalCB.isSelected() ? 1 : 0);
			updateSetting(314, setting);
			if (m_SagittalStart > 0.0) {
				setting = new LocalSetting();
				setting.setDoubleValue(m_SagittalStart);
				updateSetting(340, setting);
			}
			if (m_SagittalStop > 0.0 && m_SagittalStop != xsize * pixelsize) {
				setting = new LocalSetting();
				setting.setDoubleValue(m_SagittalStop);
				updateSetting(341, setting);
			}
			if (m_SagittalThickness > 0.0 && m_SagittalThickness != pixelsize) {
				setting = new LocalSetting();
				setting.setDoubleValue(m_SagittalThickness);
				updateSetting(343, setting);
			}
			if (m_SagittalDistance > 0.0 && m_SagittalDistance != pixelsize) {
				setting = new LocalSetting();
				setting.setDoubleValue(m_SagittalDistance);
				updateSetting(342, setting);
			}
		}

		if (m_SendCoronalCB != null) {
			LocalSetting setting = new LocalSetting();
			setting.setIntValue(m_SendCoronalCB.isSelected() ? 1 : 0);
			updateSetting(313, setting);
			if (m_CoronalStart > 0.0) {
				setting = new LocalSetting();
				setting.setDoubleValue(m_CoronalStart);
				updateSetting(330, setting);
			}
			if (m_CoronalStop > 0.0 && m_CoronalStop != ysize * pixelsize) {
				setting = new LocalSetting();
				setting.setDoubleValue(m_CoronalStop);
				updateSetting(331, setting);
			}
			if (m_CoronalThickness > 0.0 && m_CoronalThickness != pixelsize) {
				setting = new LocalSetting();
				setting.setDoubleValue(m_CoronalThickness);
				updateSetting(333, setting);
			}
			if (m_CoronalDistance > 0.0 && m_CoronalDistance != pixelsize) {
				setting = new LocalSetting();
				setting.setDoubleValue(m_CoronalDistance);
				updateSetting(332, setting);
			}
		}

		// Key 311 remembers whether the advanced panel was expanded. create_GUI reads it back to
		// restore that state.
		if (m_AdvancedPanel != null) {
			LocalSetting setting = new LocalSetting();
			setting.setIntValue(m_AdvancedPanel.isVisible() ? 1 : 0);
			updateSetting(311, setting);
		}

		// Built here on the event thread for the wait notice. It uses the current m_CDicomAe,
		// which onSelectAe may have replaced.
		final String aename = m_CDicomAe.getAe().getAeTitle() + " " + m_CDicomAe.getAe().getHostName() + ":" + m_CDicomAe.getAe().getPortNumber();
		// Does all network work off the event thread. Error dialogs are shown from this thread
		// with m_Owner as parent, because the dialog itself is disposed by then.
		final Thread storage = new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null until a 3D model is sent. Once set, the surface-model branches below
				// that test for null skip later images in the same run.
				Boolean stlDicomSent = null;
				boolean asOne = false;
				// Send-as-one renders the main frame's current view into one image, copies info,
				// attributes and params from the first listed image, and gives it a new instance
				// UID. The list is then replaced, so the loop sends only this composite. AE int
				// attribute 3 equal to 1 turns annotations on.
				if (m_MainImageFrame != null && m_SendAsOne.isSelected()) {
					asOne = true;
					Boolean sendAnnotations = Boolean.valueOf(true);
					int value = m_CDicomAe.getIntAttrib(3);
					if (value == 1)
						sendAnnotations = Boolean.valueOf(true);
					else
						sendAnnotations = Boolean.valueOf(false);


					BufferedImage viewImage = m_MainImageFrame.getFrameAsSingleImage(12, false, null, 1.0, -1.0, 0, 0, false, false, sendAnnotations.booleanValue());
					ImageInfo imageInfo = new ImageInfo(m_CDImages.get(0).getImageInfo());
					CImage cimage = new CImage(imageInfo, null);
					cimage.setAttributes(m_CDImages.get(0).getCImage().getAttributes());
					cimage.setImageParams(m_CDImages.get(0).getCImage().getImageParams());
					DicomTools.generateImageInstanceUID(cimage);


					CDecodedImage cdimage = new CDecodedImage(cimage);
					cdimage.setImage(viewImage);
					cdimage.setProcessedImage(viewImage);
					m_CDImages.clear();
					m_CDImages.add(cdimage);
					RxLogWriter.LOG.debug("DicomStorageDlg:onOK:SendAsOne clicked:" + m_CDImages.size() + ":cdimage:" + cdimage.getImage().getWidth() + ":" + cdimage.getImage().getHeight());
				}

				// Key 404 remembers the send-as-one choice and is written only when the choice
				// changed. "Off" is stored as -1, and create_GUI treats anything other than 1 as
				// off. A failed write is ignored.
				boolean asOneSetting = (CLocalSettings.getIntVal(404, -1) == 1);
				if (asOne != asOneSetting) {
					LocalSetting localSetting = new LocalSetting();
					localSetting.setIntValue(asOne ? 1 : -1);
					try {
						DbTools.updateSetting(m_App.getBaseProxy(), 404, m_App.getClientWorkstation().getDeviceID(), localSetting);
					} catch (Exception e) {
					}
				}

				// Searches the main frame's full image list for images that share the first
				// image's SmartPan UID and takes the first positive DAP value (param 107). If none
				// is found and send-as-one is checked, it sums the positive DAP of every image in
				// that list, whatever its UID. For example, DAP values 1.5, 0 and 2.0 give 3.5.
				String smartpanuid = m_CDImages.getFirst().getCImage().getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
				double founddap = -1;
				if (smartpanuid != null && m_MainImageFrame != null) {
					LinkedList<CDecodedImage> images = m_MainImageFrame.getImageList();
					for (CDecodedImage cdimage : images) {
						String smartpanuid2 = cdimage.getCImage().getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
						if (smartpanuid2 == null || !smartpanuid2.equals(smartpanuid))
							continue;
						double dap = cdimage.getCImage().getDoubleParam(107);
						if (dap > 0) {
							founddap = dap;
							break;
						}
					}
					if (founddap < 0 && m_SendAsOne.isSelected()) {
						// sum up the DAP values of all images
						founddap = 0;
						for (CDecodedImage cdimage : images) {
							double dap = cdimage.getCImage().getDoubleParam(107);
							if (dap > 0)
								founddap += dap;
						}
					}
				}



				// Sends each image in order. The first error ends the whole run, and the finally
				// block undoes per-image changes.
				for (CDecodedImage cdimage : m_CDImages) {
					CImage cimage = cdimage.getCImage();
					// Fitted-model mode: only qualifying surface images send a model. Every other
					// image reaches the continue below and is not stored at all.
					if (m_SendFittedModelCB != null && m_SendFittedModelCB.isSelected()) {


						// Counts images with active surface overlays. More than two ends the run
						// without sending anything further. The monitor thread repeats this count
						// to show a message.
						LinkedList<CDecodedImage> activeCImages = m_CDImages.stream().filter(p -> !p.getCImage().getActiveCSurfaceOverlays().isEmpty())
								.collect(Collectors.toCollection(LinkedList::new));
						if (activeCImages.size() > 2)
							return;



						if (cdimage.getCImage().getActiveCSurfaceOverlays().isEmpty() || cdimage.getImageType() != 8 || cimage.getImageSubType() != 151) {
							continue;
						}

						// The STL radio gives model type 1 and PLY gives type 2. With neither
						// selected, type 1 is sent with the image's array bytes as raw data. The
						// array image is cleared after any of the three calls, and a false result
						// becomes an exception handled below.
						try {
							if (m_FittedModelSTL != null && m_FittedModelSTL.isSelected())
								stlDicomSent = send3DModelDicom(cdimage, true, 1, null);
							else if (m_FittedModelPLY != null && m_FittedModelPLY.isSelected())
								stlDicomSent = send3DModelDicom(cdimage, true, 2, null);
							else
								stlDicomSent = send3DModelDicom(cdimage, true, 1, cimage.getArrImage());
							cimage.setArrImage(null);
							if (!stlDicomSent)
								throw new Exception(ResImg.L_DSD_ERROR_SEND_STL_DICOM_FAILED);
						} catch (IOException e) {
							RxLogWriter.LOG.catching(e);
							commitmentsOk = false;
							JOptionPane.showMessageDialog(m_Owner, ResImg.L_DSD_ERROR_CREATE_DICOM_FILE + "\n\n" + e, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
							return;
						} catch (Throwable e) {
							RxLogWriter.LOG.catching(e);
							commitmentsOk = false;
							JOptionPane.showMessageDialog(m_Owner, ResImg.T_DICOM_ERROR + "\n\n" + e, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
							return;
						}
					}



					// Record what this iteration changes (raw volume, param list) so that the
					// finally block can put it back on the image.
					RawImage origraw = null;
					StorageParameters parms = null;
					LinkedList<ImageParam> oldparms = new LinkedList<>();
					try {
						// If no window center/width is set, take it from the image attributes or use 12 bit defaults
						if (cdimage.getBitsPerPixel() >= 12 && cdimage.getBitsPerPixel() < 24 && (cdimage.m_WindowCenter <= 0 || cdimage.m_WindowWidth <= 0)) {
							int level = cimage.getIntAttrib(CImage.AT_DICOM_LEVEL);
							int window = cimage.getIntAttrib(CImage.AT_DICOM_WINDOW);
							RxLogWriter.LOG.debug("DicomStorageDlg:onOK:ATTRS:" + level + ":" + window);
							if (level == -1 || window == -1) {
								RxLogWriter.LOG.debug("DicomStorageDlg:onOK:adding default 12bit window center and width info to CDecodedImage");
								cdimage.m_WindowCenter = (1 << 11) - 1; // 2047
								cdimage.m_WindowWidth = (1 << 12) - 1; // 4095 - Maximum for 12 bit
							} else {
								RxLogWriter.LOG.debug("DicomStorageDlg:onOK:adding window center and width info from attrs to CDecodedImage:" + level + ":" + window);
								cdimage.m_WindowCenter = level;
								cdimage.m_WindowWidth = window;
							}
						}


						// Determine here if we write axial/sagittal/coronal images here and if so then disect the cimage and send
						// only the correct slices!!
						if ((cdimage.getImageType() == 5) && (cimage.getImageSubType() == 1) && cimage.getRawImage() != null) {
							cimage = m_ImagingProxy.getCImage(cimage.getImageInfo(), true, false);
							cdimage = new CDecodedImage(cimage);
							if (cimage.getRawImage() == null) {
								DcmImage dcmImage = new DcmImage();
								dcmImage.loadImage(cimage.getArrImage());
								cimage.setRawImage(dcmImage.getCDImage().getCImage().getRawImage());
							}
							// Copies the dialog's ranges into the parameters handed to the store
							// call. The Full buttons below override them.
							parms = new StorageParameters();
							parms.m_SendAxial = m_SendAxial;
							parms.m_SendCoronal = m_SendCoronal;
							parms.m_SendSagittal = m_SendSagittal;
							parms.m_AxialStart = m_AxialStart;
							parms.m_AxialStop = m_AxialStop;
							parms.m_AxialDistance = m_AxialDistance;
							parms.m_AxialThickness = m_AxialThickness;
							parms.m_CoronalStart = m_CoronalStart;
							parms.m_CoronalStop = m_CoronalStop;
							parms.m_CoronalDistance = m_CoronalDistance;
							parms.m_CoronalThickness = m_CoronalThickness;
							parms.m_SagittalStart = m_SagittalStart;
							parms.m_SagittalStop = m_SagittalStop;
							parms.m_SagittalDistance = m_SagittalDistance;
							parms.m_SagittalThickness = m_SagittalThickness;

							int zs = cimage.getRawImage().getNumFrames();
							int ys = cimage.getRawImage().getHeight();
							int xs = cimage.getRawImage().getWidth();
							double pixelsize = cdimage.getCImage().getPixelSize_mm();

							// A Full choice uses every slice at native spacing. For example,
							// pixelsize 0.25 and 400 frames give axial start 0, stop 100.0, and
							// distance and thickness 0.25.
							if (m_AxialFull.isSelected()) {
								parms.m_AxialStart = 0.0;
								parms.m_AxialStop = pixelsize * zs;
								parms.m_AxialDistance = pixelsize;
								parms.m_AxialThickness = pixelsize;
							}
							if (m_CoronalFull.isSelected()) {
								parms.m_CoronalStart = 0.0;
								parms.m_CoronalStop = pixelsize * xs;
								parms.m_CoronalDistance = pixelsize;
								parms.m_CoronalThickness = pixelsize;
							}
							if (m_SagittalFull.isSelected()) {
								parms.m_SagittalStart = 0.0;
								parms.m_SagittalStop = pixelsize * ys;
								parms.m_SagittalDistance = pixelsize;
								parms.m_SagittalThickness = pixelsize;
							}

							// When only axial is chosen and it covers the full range at native
							// spacing, parms becomes null, so the store call receives no slice
							// parameters.
							if (m_SendAxial && !m_SendCoronal && !m_SendSagittal) {
								if (m_AxialFull.isSelected() ||
										(m_AxialStart == 0.0 && m_AxialStop == pixelsize * zs && m_AxialDistance == pixelsize && m_AxialThickness == pixelsize)) {
									RxLogWriter.LOG.debug("DicomStorageDlg:onOK:default set to be sent");
									parms = null;
								}
							}

							// Finds the bounding box of nonzero voxels. Minima start at the sizes
							// and maxima at 0, so any nonzero voxel moves both.
							if (m_IgnoreEmptyCB.isSelected()) {
								short[][] data = cimage.getRawImage().getData16();
								int minx = xs;
								int miny = ys;
								int minz = zs;
								int maxx = 0;
								int maxy = 0;
								int maxz = 0;
								for (int z = 0; z < zs; z++) {
									for (int y = 0; y < ys; y++) {
										for (int x = 0; x < xs; x++) {
											// Each frame is stored row by row: voxel (x, y) is at
											// y*xs + x. For example, with xs 500, voxel x 3, y 2
											// is at index 1003.
											if (data[z][y * xs + x] != 0) {
												if (z < minz) minz = z;
												if (z > maxz) maxz = z;
												if (y < miny) miny = y;
												if (y > maxy) maxy = y;
												if (x < minx) minx = x;
												if (x > maxx) maxx = x;
											}
										}
									}
								}
								RxLogWriter.LOG.debug("MINZ:" + minz + ":MAXZ:" + maxz + ":MINY:" + miny + ":MAXY:" + maxy + ":MINX:" + minx + ":MAXX:" + maxx);
								// The cropped size is max minus min, plus one. For example, minz
								// 10 and maxz 389 give 380 slices covering indices 10 to 389. An
								// all-zero volume leaves each min above its max, so the sizes are
								// not positive, the crop fails, and the Throwable handler
								// below reports it and stops the whole send.
								int nzs = maxz - minz + 1;
								int nys = maxy - miny + 1;
								int nxs = maxx - minx + 1;
								short[][] smalldata = new short[nzs][nys * nxs];
								origraw = cimage.getRawImage();
								RawImage smaller = new RawImage(nxs, nys, nzs, smalldata, null);

								// Copies the box into the new volume, offsetting each source index
								// by the box minima.
								for (int z = 0; z < nzs; z++) {
									for (int y = 0; y < nys; y++) {
										for (int x = 0; x < nxs; x++) {
											smalldata[z][y * nxs + x] = data[z + minz][(y + miny) * xs + (x + minx)];
										}
									}
								}
								cimage.setRawImage(smaller);
								// Shifts the mm ranges into cropped coordinates by subtracting
								// each minimum offset, then clamps. For example, pixelsize 0.25
								// and minz 40 turn an axial start of 5.0 into -5.0, which is
								// clamped to 0.0, and a stop of 100.0 into 90.0, which is clamped
								// to nzs × 0.25 if that is smaller.
								if (parms != null) {
									parms.m_AxialStart -= minz * pixelsize;
									if (parms.m_AxialStart < 0.0) parms.m_AxialStart = 0.0;
									parms.m_AxialStop -= minz * pixelsize;
									if (parms.m_AxialStop > nzs * pixelsize) parms.m_AxialStop = nzs * pixelsize;
									parms.m_SagittalStart -= miny * pixelsize;
									if (parms.m_SagittalStart < 0.0) parms.m_SagittalStart = 0.0;
									parms.m_SagittalStop -= miny * pixelsize;
									if (parms.m_SagittalStop > nxs * pixelsize) parms.m_SagittalStop = nxs * pixelsize;
									parms.m_CoronalStart -= minx * pixelsize;
									if (parms.m_CoronalStart < 0.0) parms.m_CoronalStart = 0.0;
									parms.m_CoronalStop -= minx * pixelsize;
									if (parms.m_CoronalStop > nys * pixelsize) parms.m_CoronalStop = nys * pixelsize;
								}
							}
							// A maximum above 4095 does not fit in 12 bits, so the raw data is
							// reduced to 12 bits. If that fails, a message is shown and the send
							// continues with the data as it is.
							int[] minMax = ImageStatistics.getMinMax16A(cimage.getRawImage().getData16());
							if (minMax[1] > 4095) {
								if (!CImage.cropRawImageMSBTo12bit(cimage)) {
									String msg = ResImg.E_CROP_RAWIMAGE_TO_12_BIT_FAILED;
									JOptionPane.showMessageDialog(DicomStorageDlg.this, msg, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
								}
							}


						}

						// Put the found DAP value in the image param list for the duration of this dialog/send
						if (founddap > 0) {
							RxLogWriter.LOG.debug("DicomStorageDlg:onOK:adding dap param to stack:" + founddap);
							// oldparms is a separate snapshot taken before the DAP entry is added
							// to the live list. The finally block sets that snapshot back.
							LinkedList<ImageParam> curparms = cimage.getImageParams();
							oldparms.addAll(curparms);
							ImageParam dapp = new ImageParam();
							dapp.setDoubleValue(founddap);
							dapp.setImageID(cdimage.getImageID());
							dapp.setParamNumber(107);
							dapp.setClean();
							curparms.add(dapp);
							cimage.setImageParams(curparms);
						}


						// Used only by the DcmStorageScu path below.
						int nCompressionMode = m_CDicomAe.getCompressionMode();

						// Fill in the operator's name from the operator ID if it is not set.
						String operatorsName = cdimage.getCImage().getStringAttrib(CImage.AT_OPERATORS_NAME, "");
						if (operatorsName.isEmpty() && cdimage.getCImage().getImageInfo().getOperatorID() > 0) {
							operatorsName = DbTools.getDicomName(cdimage.getCImage().getImageInfo().getOperatorID());
							if (!operatorsName.isEmpty())
								cdimage.getCImage().replaceAttribute(CImage.AT_OPERATORS_NAME, operatorsName);
						}

						// call valroro service and store image
						if (!PMEncapsulatedSTLIOD.isDICOMSupportedSurfaceObj(cdimage.getCImage()) && cdimage.getImageType() != 8) {

							// The server proxy is used when it exists and AE int attribute 9 is
							// positive. This is the same test create_GUI uses for the calling
							// title and for offering send-as-one. Otherwise the local SCU sends
							// with the displayed calling AE title and the AE's compression mode.
							if (m_DicomProxy != null && m_CDicomAe.getIntAttrib(9) > 0) {
								m_DicomProxy.storeImage(m_CUser.getPersonID(), m_CPatient, m_CDicomAe, cimage, m_bEnhancedCT, m_CStudy, parms);
							} else {
								DcmStorageScu.storeImage(m_CUser.getPersonID(), m_CPatient, m_CDicomAe, m_CallingAeTitleField.getText(), cdimage, m_bEnhancedCT, m_CStudy, parms, nCompressionMode, m_ImagingProxy, 0);
							}

							// Refreshed after every ordinary store, so the value from the last
							// image decides whether commitment runs and whether results are
							// reported.
							m_SCEnabled = (m_CDicomAe.getIntAttrib(4) > 0) ? true : false;

						} else if (m_SendFittedModelCB == null) {
							if (stlDicomSent == null && m_DICOMSTLStorage != null && m_DICOMPLYStorage != null) {
								if (m_DICOMSTLStorage.isSelected()) {
									boolean success = send3DModelDicom(cdimage, false, 1, null);
									if (!success) {
										throw new Exception(ResImg.L_DSD_ERROR_SEND_STL_DICOM_FAILED);
									}
									stlDicomSent = true;
								} else if (m_DICOMPLYStorage.isSelected()) {
									boolean success = send3DModelDicom(cdimage, false, 2, null);
									if (!success) {
										throw new Exception(ResImg.L_DSD_ERROR_SEND_PLY_DICOM_FAILED);
									}
									stlDicomSent = true;
								}
							} else if (stlDicomSent == null) {
								if (!cimage.hasVertexColors()) {
									boolean success = send3DModelDicom(cdimage, false, 1, null);
									if (!success) {
										throw new Exception(ResImg.L_DSD_ERROR_SEND_STL_DICOM_FAILED);
									}
									stlDicomSent = true;
								} else {
									boolean success = send3DModelDicom(cdimage, false, 2, null);
									if (!success) {
										throw new Exception(ResImg.L_DSD_ERROR_SEND_PLY_DICOM_FAILED);
									}
									stlDicomSent = true;
								}
							}

						}

						// Commitment is requested per image, except for a composite send-as-one
						// image or type 8 images. A status other than 1 records that image's
						// instance UID for the failure report.
						if (m_SCEnabled) {

							if (asOne == false && cdimage.getImageType() != 8) {

								// do store commitment
								boolean autoStorage = false;
								int commitmentStatus;
								commitmentStatus = DcmStorageScu.doStorageCommitment(m_DicomProxy, m_ImagingProxy, m_CUser.getPersonID(), m_CDicomAe, m_CallingAeTitleField.getText(), m_CPatient, cdimage, false,
										((m_CDicomAe.getIntAttrib(1) > 0) ? true : false));

								if (commitmentStatus != 1) {
									commitmentsOk = false;
									failedSOPInstances = failedSOPInstances + cimage.getAttrib(CImage.AT_IMAGE_INSTANCE_UID).getStringValue() + "\n";
								}
							}
						}

					} catch (IOException e) {
						RxLogWriter.LOG.catching(e);
						commitmentsOk = false;
						JOptionPane.showMessageDialog(m_Owner, ResImg.L_DSD_ERROR_CREATE_DICOM_FILE + "\n\n" + e, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
						break;
					} catch (Throwable e) {
						RxLogWriter.LOG.catching(e);
						commitmentsOk = false;
						JOptionPane.showMessageDialog(m_Owner, ResImg.T_DICOM_ERROR + "\n\n" + e, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
						return;
					} finally {
						// Remove found dap value from image param of CDecodedImage for further use
						if (!oldparms.isEmpty()) {
							RxLogWriter.LOG.debug("DicomStorageDlg:onOK:restoring param list");
							cimage.setImageParams(oldparms);
						}

						// Put original raw image back, if changed because empty spaces should be cropped.
						if (origraw != null)
							cimage.setRawImage(origraw);
					}
				} // for CDecodedImages
			} // run()
		});


		// monitor send progress in a separate thread to show "please wait" dialog
		final Thread monitor = new Thread(new Runnable() {
			// Waits 200 ms so that a fast send finishes without any notice. Only if the storage
			// thread is still alive does it show the notice, wait for completion, report
			// commitment results and release the image list.
			@Override
			public void run() {
				// show please wait dialog while images are being sent and commitment is being done.
				final JOptionPane op = new JOptionPane(ResImg.L_DICOM_STORAGE_SENDING + " " + aename, JOptionPane.INFORMATION_MESSAGE);
				// Made non-modal so that setVisible returns and this thread can go on to join the
				// storage thread.
				final Dialog d = op.createDialog(m_Owner, ResImg.L_DICOM_STORAGE_IN_PROGRESS);
				d.setAlwaysOnTop(true);
				d.setModal(false);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				} //give worker a chance to start

				if (storage.isAlive()) // could be already finished
				{
					d.setVisible(true);
					try {
						// Blocks until the send ends. After the join, the storage thread's writes
						// to the commitment fields are visible here.
						storage.join();
					} catch (InterruptedException e) {
					}
					// storage images done

					d.setVisible(false);
					d.dispose();
					if (m_SCEnabled) {
						if (commitmentsOk)
							JOptionPane.showMessageDialog(m_Owner, ResImg.T_STORAGE_COMMITMENTS_SUCCESSFUL, ResImg.T_STORAGE_COMMITMENT, JOptionPane.INFORMATION_MESSAGE);
						else {
							// A failed run with no recorded UIDs (a send error instead of a
							// commitment failure) shows no commitment message here, because the
							// storage thread already reported the error.
							if (failedSOPInstances.length() > 0) {
								JOptionPane.showMessageDialog(m_Owner, ResImg.T_STORAGE_COMMITMENTS_FAILED + " \n" + failedSOPInstances, ResImg.T_STORAGE_COMMITMENT, JOptionPane.ERROR_MESSAGE);
							}
						}
					}

					m_CDImages.clear();
					m_CDImages = null;
				}

				// This warning can only appear when the storage thread was not alive after the 200
				// ms wait, because otherwise m_CDImages is null by now.
				if (m_SendFittedModelCB != null && m_SendFittedModelCB.isSelected() && m_CDImages != null) {
					LinkedList<CDecodedImage> activeCImages = m_CDImages.stream().filter(p -> !p.getCImage().getActiveCSurfaceOverlays().isEmpty())
							.collect(Collectors.toCollection(LinkedList::new));
					if (activeCImages.size() > 2)
						JOptionPane.showMessageDialog(m_Owner, ResImg.L_DSD_ONLY_ONE_MODEL_VISIBLE, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		// The monitor starts first, and its 200 ms sleep gives the storage thread, started right
		// after, time to run.
		monitor.start();

		// first let send start and continue after send done in the background of this dialog, after 200 ms wait time show please wait window above this dialog
		storage.start();
		// The dialog is disposed at once. Both threads keep using its fields and components after
		// this.
		dispose();
	}

	@Override
	protected void onCancel() {
		m_CDImages.clear();
		m_CDImages = null;
		dispose();
	}

	/**
	 * Sends the 3D model of the image as an encapsulated DICOM object.
	 *
	 * @throws Exception
	 */
	private boolean send3DModelDicom(CDecodedImage cdimage, boolean newImage, int modelType, byte[] rawData) throws Exception {
		if (cdimage == null || cdimage.getCImage() == null)
			return false;
		CImage socimage = null;
		if (newImage) {
			CSurfaceOverlay so = cdimage.getCImage().getActiveCSurfaceOverlays().get(0);

			SurfOverlayAttr sattr = so.getSurfaceOverlayAttrib(10);
			int imageId = 0;
			if (sattr != null) {
				imageId = sattr.getIntValue();
			}

			if (imageId == 0) {
				ImageInfo info = new ImageInfo();
				info.setImageType(CImage.TYPE_SURFACE_SCAN);
				info.setImageSubType(CImage.IST_SURFACE_SCAN_GENERIC);
				socimage = new CImage(info, null, null);

				CSurfaceOverlay tempSo = new CSurfaceOverlay(so, true);
				tempSo.getSurfaceOverlay().setImageID(0);
				tempSo.getSurfaceOverlay().setSurfaceOverlayID(0);

				socimage.addSurfaceOverlay(tempSo);

				int method = 4;
				socimage = ImportTools.import3dModel(m_App, m_CPatient, socimage, method, null, null);

				SurfOverlayAttr refAttr = new SurfOverlayAttr();
				refAttr.setAttribType(10);
				refAttr.setIntValue(socimage.getImageID());

				so.setSurfaceOverlayAttrib(refAttr);

				m_ImagingProxy.upsertCSurfaceOverlay(so, false);
			} else {
				ImageInfo info = new ImageInfo();
				info.setImageID(imageId);
				socimage = m_ImagingProxy.getCImage(info, true, false);

				// The reused image gets the source overlay attached only when it has no active
				// overlay of its own.
				if (socimage.getActiveCSurfaceOverlays().isEmpty())
					socimage.addSurfaceOverlay(cdimage.getCImage().getActiveCSurfaceOverlays().get(0));
			}
		} else {
			socimage = cdimage.getCImage();
		}
		// modelType 1 and 2 match the STL and PLY choices of the callers. rawData is non-null only
		// for the fitted-model case where neither radio button is selected.
		boolean success = PMEncapsulatedSTLIOD.sendEncapsulatedSTL(socimage, modelType, rawData, m_CDicomAe, m_CallingAeTitleField.getText(), m_CPatient, m_CStudy, m_ImagingProxy);
		// Cleared so that the monitor shows no commitment message after a model send, since no
		// commitment is requested for it.
		m_SCEnabled = false;
		return success;
	}


	/**
	 * Builds the AE section, then the option controls chosen by the first image's type. A list
	 * with no images fails at getFirst with NoSuchElementException.
	 */
	private void create_GUI() {
		Container contentPane = getContentPane();



		{ // AE Call Information
			m_SendAsOne = new JCheckBox(ResImg.L_EXP_TYPE_3);

			m_RemoteAeField = new RxTextField(27);
			m_HostNameField = new RxTextField(16);
			m_PortNumberField = new RxTextField(8, 4);
			m_CallingAeTitleField = new RxTextField(27);

			m_HostNameField.setMaxLength(64);


			final Action action = new AbstractAction("...") {
				@Override
				public void actionPerformed(ActionEvent e) {
					onSelectAe();
				}
			};
			final JButton buttonSelectAe = new JButton(action);
			m_RemoteAeField = new RxTextField(27);
			// Holds the read-only remote AE title and the "..." button, which opens onSelectAe to
			// pick another AE.
			final JPanel aePanel = PanelFactory.createEmptyPanel(0);
			aePanel.add(m_RemoteAeField);
			aePanel.add(PanelFactory.createFillerX());
			aePanel.add(buttonSelectAe);


			// Only the AE title row and the calling title row are added here. The host and port
			// fields are filled below but are not placed in this panel.
			final String[] labels = {ResImg.L_DICOM_AE_TITLE, ResResource.L_CALLING_AE_TITLE};
			final JComponent[] fields = {aePanel, m_CallingAeTitleField};

			final JPanel panel = PanelFactory.createInputPanel(labels, fields, null);

			contentPane.add(panel);

			// Send-as-one is offered only with more than one image, a main frame to render, and
			// the local SCU path. The composite step in onOK needs m_MainImageFrame. The box
			// starts checked when key 404 holds 1.
			if (m_CDImages.size() > 1 && m_MainImageFrame != null && (m_DicomProxy == null || m_CDicomAe.getIntAttrib(9) <= 0)) {
				contentPane.add(m_SendAsOne);
				boolean asOne = (CLocalSettings.getIntVal(404, -1) == 1);
				m_SendAsOne.setSelected(asOne);
			}


			contentPane.add(PanelFactory.createFillerY());
			contentPane.add(PanelFactory.createFillerY());
		}



		// default values
		DicomAe ae = m_CDicomAe.getAe();
		m_RemoteAeField.setText(ae.getAeTitle());
		m_HostNameField.setText(ae.getHostName());
		m_PortNumberField.setText(Integer.toString(ae.getPortNumber()));

		// Uses the client's AE title unless AE int attribute 9 is positive, in which case a global
		// setting with a fixed fallback is used. onSelectAe repeats this rule.
		String callingAeTitle = m_ClientAeTitle;
		if (m_CDicomAe.getIntAttrib(9) > 0)
			callingAeTitle = RxSettings.getGS(RxSettings.KEY_GS_DICOM_SERVER_SCU_AE, "ROMEXIS_SCU");
		m_CallingAeTitleField.setText(callingAeTitle);

		// All AE fields are read-only and skipped by focus, so the AE can be changed only through
		// onSelectAe.
		m_RemoteAeField.setEditable(false);
		m_HostNameField.setEditable(false);
		m_PortNumberField.setEditable(false);
		m_CallingAeTitleField.setEditable(false);

		m_RemoteAeField.setFocusable(false);
		m_HostNameField.setFocusable(false);
		m_PortNumberField.setFocusable(false);
		m_CallingAeTitleField.setFocusable(false);

		// Volume controls. The fitted-model box is disabled for a single image, and its STL/PLY
		// options stay hidden until it is checked.
		if (m_CDImages.getFirst().getImageType() == 5 && m_CDImages.getFirst().getImageInfo().getImageSubType() == 1) {

			m_SendFittedModelCB = new JCheckBox(ResImg.L_DSD_STORE_FITTED_MODEL);
			m_SendFittedModelCB.setSelected(false);
			if (m_CDImages.size() == 1) {
				m_SendFittedModelCB.setEnabled(false);
			}
			m_FittedModelSTL = new JRadioButton(ResImg.L_DSD_STORE_AS_STL);
			m_FittedModelSTL.setSelected(true);
			m_FittedModelPLY = new JRadioButton(ResImg.L_DSD_STORE_AS_PLY);
			m_FittedModelPLY.setSelected(false);

			m_FittedModelOptions = PanelFactory.createRadioButtonPanel("", new JRadioButton[] {m_FittedModelSTL, m_FittedModelPLY});
			m_FittedModelOptions.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
			m_FittedModelOptions.setVisible(false);

			// Shows or hides the format options and repacks, so the dialog resizes to fit them.
			m_SendFittedModelCB.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					if (m_SendFittedModelCB.isSelected()) {
						m_FittedModelOptions.setVisible(true);
					} else {
						m_FittedModelOptions.setVisible(false);
					}
					pack();
				}
			});

			final JPanel fmPanel = PanelFactory.createEmptyPanel(1);
			fmPanel.add(m_SendFittedModelCB);
			fmPanel.add(m_FittedModelOptions);
			contentPane.add(fmPanel);

			m_IgnoreEmptyCB = new JCheckBox(ResImg.L_DSD_CROP_EMPTY_SPACE_FROM_VOLUME);

			final JPanel expPanel = PanelFactory.createEmptyPanel(0);

			// Key 310 restores the crop-empty-space choice that onOK saved last time.
			if (CLocalSettings.getIntVal(310, 0) == 1)
				m_IgnoreEmptyCB.setSelected(true);
			expPanel.add(m_IgnoreEmptyCB);

			expPanel.add(Box.createHorizontalGlue());

			Icon icon = ResUI.loadImageIcon("i_arrow_down_primary.png", true);
			final JButton expand = new JButton(ResImg.L_DSD_ADVANCED_OPTIONS, icon);
			expand.setHorizontalTextPosition(10);
			expand.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			expand.setOpaque(false);
			expPanel.add(expand);

			// Toggles the advanced panel, swaps the arrow icon, and repacks to fit the new height.
			expand.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					if (m_AdvancedPanel.isVisible()) {
						expand.setIcon(ResUI.loadImageIcon("i_arrow_down_primary.png", true));
						m_AdvancedPanel.setVisible(false);
						pack();
					} else {
						expand.setIcon(ResUI.loadImageIcon("i_arrow_up_primary.png", true));
						m_AdvancedPanel.setVisible(true);
						pack();
					}
				}
			});
			contentPane.add(expPanel);
			contentPane.add(Box.createVerticalStrut(8));

			// Must run before the panel is added and before OK, because it creates the direction
			// checkboxes and the Full radio buttons that onOK and the storage thread dereference.
			createAdvancedPanel();
			contentPane.add(m_AdvancedPanel);

			if (CLocalSettings.getIntVal(311, 0) == 1) {
				expand.setIcon(ResImg.loadIcon("i_expand_up.png"));
				m_AdvancedPanel.setVisible(true);
			} else {
				m_AdvancedPanel.setVisible(false);
			}

		} else if (m_CDImages.getFirst().getImageType() == 8 && m_CDImages.getFirst().getCImage().getImageSubType() == 151) {
			m_DICOMSTLStorage = new JRadioButton(ResImg.L_DSD_STORE_AS_DICOM_STL);
			m_DICOMPLYStorage = new JRadioButton(ResImg.L_DSD_STORE_AS_DICOM_PLY);
			m_DICOMStorageOptions = PanelFactory.createRadioButtonPanel("", new JRadioButton[] {m_DICOMSTLStorage, m_DICOMPLYStorage});
			if (m_CDImages.getFirst().getCImage().hasVertexColors()) {
				m_DICOMPLYStorage.setSelected(true);
				m_DICOMSTLStorage.setSelected(false);
			} else {
				m_DICOMPLYStorage.setSelected(false);
				m_DICOMSTLStorage.setSelected(true);
			}
			contentPane.add(Box.createVerticalStrut(8));
			contentPane.add(m_DICOMStorageOptions);
		}

		addOkCancelPanel();



		pack();
		setLocationRelativeTo(m_Owner);

	}



	/**
	 * Reads pixel size and dimensions from the first image's raw volume and loads each range from
	 * settings, defaulting to the full extent at native spacing. For example, pixelsize 0.25 and
	 * 400 frames give an axial stop default of 100.0. It is called again by the reset button to
	 * rebuild the whole panel.
	 */
	private void createAdvancedPanel() {

		m_AdvancedPanel = PanelFactory.createEmptyPanel(1);

		CImage cimage = m_CDImages.getFirst().getCImage();
		pixelsize = cimage.getPixelSize_mm();
		xsize = cimage.getRawImage().getWidth();
		ysize = cimage.getRawImage().getHeight();
		zsize = cimage.getRawImage().getNumFrames();

		m_SendAxialCB = new JCheckBox("Send Axial Slices");
		m_SendCoronalCB = new JCheckBox("Send Coronal Slices");
		m_SendSagittalCB = new JCheckBox("Send Sagittal Slices");

		// Default values
		m_AxialStart = CLocalSettings.getDoubleValue(320, 0.0);
		m_AxialStop = CLocalSettings.getDoubleValue(321, zsize * pixelsize);
		m_AxialThickness = CLocalSettings.getDoubleValue(323, pixelsize);
		m_AxialDistance = CLocalSettings.getDoubleValue(322, pixelsize);

		m_SagittalStart = CLocalSettings.getDoubleValue(340, 0.0);
		m_SagittalStop = CLocalSettings.getDoubleValue(341, xsize * pixelsize);
		m_SagittalThickness = CLocalSettings.getDoubleValue(343, pixelsize);
		m_SagittalDistance = CLocalSettings.getDoubleValue(342, pixelsize);

		m_CoronalStart = CLocalSettings.getDoubleValue(330, 0.0);
		m_CoronalStop = CLocalSettings.getDoubleValue(331, ysize * pixelsize);
		m_CoronalThickness = CLocalSettings.getDoubleValue(333, pixelsize);
		m_CoronalDistance = CLocalSettings.getDoubleValue(332, pixelsize);

		// The extent passed for each direction is zsize for axial, xsize for coronal and ysize for
		// sagittal. The last argument picks which Full field receives the first radio button.
		final JPanel saOuterPanel = createSliceControls(pixelsize, zsize, m_SendAxialCB, "Axial Slices", "D-V", 0);
		m_AdvancedPanel.add(saOuterPanel);
		final JPanel scOuterPanel = createSliceControls(pixelsize, xsize, m_SendCoronalCB, "Coronal Slices", "R-L", 1);
		m_AdvancedPanel.add(scOuterPanel);
		final JPanel ssOuterPanel = createSliceControls(pixelsize, ysize, m_SendSagittalCB, "Sagittal Slices", "A-P", 2);
		m_AdvancedPanel.add(ssOuterPanel);

		// setAllEnabled also disables the checkbox itself, since it sits inside the outer panel.
		// The checkbox is therefore re-enabled right after, so the user can turn the direction
		// back on.
		m_SendAxialCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_SendAxial = m_SendAxialCB.isSelected();
				setAllEnabled(saOuterPanel, m_SendAxial);
				m_SendAxialCB.setEnabled(true);
			}
		});

		m_SendCoronalCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_SendCoronal = m_SendCoronalCB.isSelected();
				setAllEnabled(scOuterPanel, m_SendCoronal);
				m_SendCoronalCB.setEnabled(true);
			}
		});

		m_SendSagittalCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_SendSagittal = m_SendSagittalCB.isSelected();
				setAllEnabled(ssOuterPanel, m_SendSagittal);
				m_SendSagittalCB.setEnabled(true);
			}
		});


		// With no stored value, axial starts on while coronal and sagittal start off.
		if (CLocalSettings.getIntVal(312, 1) == 1)
			m_SendAxial = true;
		else
			m_SendAxial = false;
		setAllEnabled(saOuterPanel, m_SendAxial);

		if (CLocalSettings.getIntVal(313, 0) == 1)
			m_SendCoronal = true;
		else
			m_SendCoronal = false;
		setAllEnabled(scOuterPanel, m_SendCoronal);

		if (CLocalSettings.getIntVal(314, 0) == 1)
			m_SendSagittal = true;
		else
			m_SendSagittal = false;
		setAllEnabled(ssOuterPanel, m_SendSagittal);

		// The setAllEnabled calls above may have disabled the checkboxes together with their
		// panels, so they are re-enabled here.
		m_SendAxialCB.setEnabled(true);
		m_SendCoronalCB.setEnabled(true);
		m_SendSagittalCB.setEnabled(true);
		// Checkbox selection is applied on a later event-thread pass. setSelected does not fire
		// the action listeners, so the flags set above stay authoritative.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_SendAxialCB.setSelected(m_SendAxial);
				m_SendCoronalCB.setSelected(m_SendCoronal);
				m_SendSagittalCB.setSelected(m_SendSagittal);
			}
		});

		final JButton reset = new JButton(ResImg.L_BROWSER_RESET_TO_DEFAULTS);
		// Deletes every slice key and key 310, refreshes the crop box, then rebuilds the panel
		// from the now-missing settings so that defaults apply. Keys 311 and 404 are left as they
		// are.
		reset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				RxLogWriter.LOG.debug("DicomStorageDlg:reset to defaults");
				deleteSetting(312);
				deleteSetting(313);
				deleteSetting(314);
				deleteSetting(320);
				deleteSetting(321);
				deleteSetting(323);
				deleteSetting(322);
				deleteSetting(340);
				deleteSetting(341);
				deleteSetting(343);
				deleteSetting(342);
				deleteSetting(330);
				deleteSetting(331);
				deleteSetting(333);
				deleteSetting(332);
				deleteSetting(310);
				if (CLocalSettings.getIntVal(310, 0) == 1)
					m_IgnoreEmptyCB.setSelected(true);
				else
					m_IgnoreEmptyCB.setSelected(false);

				// The parent is captured now, and the rebuild is deferred to a later event-thread
				// pass. The rebuild replaces the checkbox, radio button and range fields that onOK
				// reads.
				final Container p = m_AdvancedPanel.getParent();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						RxLogWriter.LOG.debug("DicomStorageDlg:reset to defaults2");
						p.remove(m_AdvancedPanel);
						RxLogWriter.LOG.debug("DicomStorageDlg:reset to defaults3");
						createAdvancedPanel();
						RxLogWriter.LOG.debug("DicomStorageDlg:reset to defaults4");
						p.add(m_AdvancedPanel);
						RxLogWriter.LOG.debug("DicomStorageDlg:reset to defaults5");
						p.validate();
					}
				});
			}
		});

		m_AdvancedPanel.add(reset);
	}

	/**
	 * Recurses depth-first, so a container's children change before the container itself, and the
	 * container is switched too.
	 */
	private void setAllEnabled(final Container p, final boolean enabled) {
		int c = p.getComponentCount();
		for (int i = 0; i < c; i++) {
			Component co = p.getComponent(i);
			if (co instanceof Container)
				setAllEnabled((Container) co, enabled);
			co.setEnabled(enabled);
		}
	}


	/**
	 * The zsize parameter is the extent along whichever direction is given, and pixelsize shadows
	 * the field of the same name.
	 */
	private JPanel createSliceControls(double pixelsize, double zsize, JCheckBox sendAxialCB, String title, String dir_string, int dir) {

		final JPanel sOuterPanel = PanelFactory.createEmptyPanel(1);
		sOuterPanel.setBorder(BorderFactory.createTitledBorder(title));

		final JPanel sPanel = PanelFactory.createEmptyPanel(1);

		final JPanel sPanelInner = PanelFactory.createEmptyPanel(0);


		// Any setEnabled call on this button re-checks the range fields on a later event-thread
		// pass. They are enabled only when this button is enabled and not selected. The pass is
		// deferred so that it runs after the setAllEnabled recursion has also reached the range
		// panel.
		final JRadioButton b1 = new JRadioButton("Send Full Resolution Range (" + (int) zsize + " slices)") {
			@Override
			public void setEnabled(boolean flag) {
				super.setEnabled(flag);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (!isSelected() && isEnabled())
							setAllEnabled(sPanelInner, true);
						else
							setAllEnabled(sPanelInner, false);
					}
				});
			}
		};
		b1.setSelected(true);
		final JRadioButton b2 = new JRadioButton("Specify " + dir_string + " Range in mm (" + (int) zsize + " slices)");
		final ButtonGroup bg = new ButtonGroup();

		bg.add(b1);
		bg.add(b2);

		sPanel.add(b1);
		sPanel.add(b2);

		switch (dir) {
		case 0:
			m_AxialFull = b1;
			break;
		case 1:
			m_CoronalFull = b1;
			break;
		case 2:
			m_SagittalFull = b1;
			break;
		}

		// Keeps the range fields enabled only while the Specify button is selected.
		final ActionListener enabler = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (b1.isSelected()) {
					setAllEnabled(sPanelInner, false);
				} else {
					setAllEnabled(sPanelInner, true);
				}
			}
		};
		b1.addActionListener(enabler);
		b2.addActionListener(enabler);

		final JLabel l1 = new JLabel("Start ");
		final RxTextField sliceStartTF = new RxTextField(3, 5);
		sliceStartTF.setMinValue(0.0);
		sliceStartTF.setMaxValue(zsize * pixelsize);
		sliceStartTF.setMaxLength(8);
		sliceStartTF.setDoubleValue(0.0);

		final JLabel l2 = new JLabel("  Stop ");
		final RxTextField sliceStopTF = new RxTextField(3, 5);
		sliceStopTF.setMinValue(0.0);
		sliceStopTF.setMaxValue(zsize * pixelsize);
		sliceStopTF.setMaxLength(8);
		sliceStopTF.setDoubleValue(zsize * pixelsize);

		final JLabel l3 = new JLabel("  Distance ");
		final RxTextField sliceDistanceTF = new RxTextField(3, 5);
		sliceDistanceTF.setMinValue(pixelsize);
		sliceDistanceTF.setMaxValue(zsize * pixelsize);
		sliceDistanceTF.setMaxLength(8);
		sliceDistanceTF.setDoubleValue(pixelsize);

		final JLabel l4 = new JLabel("  Thickness ");
		final RxTextField sliceThicknessTF = new RxTextField(3, 5);
		sliceThicknessTF.setMinValue(pixelsize);
		sliceThicknessTF.setMaxValue(zsize * pixelsize);
		sliceThicknessTF.setMaxLength(8);
		sliceThicknessTF.setDoubleValue(pixelsize);

		// If any stored value differs from its default, the Specify button is preselected and its
		// label shows a slice count. For example, start 0, stop 100 and distance 0.25 give (99.999
		// / 0.25) truncated to 399.
		boolean defaults = true;
		switch (dir) {
		case 0:
			if (m_AxialStart > 0.0) {
				defaults = false;
				sliceStartTF.setDoubleValue(m_AxialStart);
			}
			if (m_AxialStop != zsize * pixelsize) {
				defaults = false;
				sliceStopTF.setDoubleValue(m_AxialStop);
			}
			if (m_AxialDistance != pixelsize) {
				defaults = false;
				sliceDistanceTF.setDoubleValue(m_AxialDistance);
			}
			if (m_AxialThickness != pixelsize) {
				sliceThicknessTF.setDoubleValue(m_AxialThickness);
				defaults = false;
			}
			break;
		case 1:
			if (m_CoronalStart > 0.0) {
				defaults = false;
				sliceStartTF.setDoubleValue(m_CoronalStart);
			}
			if (m_CoronalStop != zsize * pixelsize) {
				defaults = false;
				sliceStopTF.setDoubleValue(m_CoronalStop);
			}
			if (m_CoronalDistance != pixelsize) {
				defaults = false;
				sliceDistanceTF.setDoubleValue(m_CoronalDistance);
			}
			if (m_CoronalThickness != pixelsize) {
				defaults = false;
				sliceThicknessTF.setDoubleValue(m_CoronalThickness);
			}
			break;
		case 2:
			if (m_SagittalStart > 0.0) {
				defaults = false;
				sliceStartTF.setDoubleValue(m_SagittalStart);
			}
			if (m_SagittalStop != zsize * pixelsize) {
				defaults = false;
				sliceStopTF.setDoubleValue(m_SagittalStop);
			}
			if (m_SagittalDistance != pixelsize) {
				defaults = false;
				sliceDistanceTF.setDoubleValue(m_SagittalDistance);
			}
			if (m_SagittalThickness != pixelsize) {
				defaults = false;
				sliceThicknessTF.setDoubleValue(m_SagittalThickness);
			}
			break;
		}

		if (!defaults) {
			RxLogWriter.LOG.debug("DicomStorageDlg:DocumentListener:non default values found:" + dir);
			double stop = sliceStopTF.getDoubleValue();
			double start = sliceStartTF.getDoubleValue();
			double dist = sliceDistanceTF.getDoubleValue();
			int sl = (int) ((stop-0.001 - start) / dist);
			if (sl < 1) sl = 1;
			b2.setText("Specify " + dir_string + " Range in mm (" + sl + ((sl > 1) ? " slices)" : " slice)"));
			b2.setSelected(true);
		}

		// Re-reads all four fields on every edit and returns early, keeping the last good values,
		// while any field does not parse. Corrections are written back with invokeLater, because
		// Swing forbids changing a document during its own listener notification. The corrected
		// value is used right away in the locals.
		final DocumentListener docl = new DocumentListener() {
			private void checkFields() {
				RxLogWriter.LOG.debug("DicomStorageDlg:DocumentListener:checkFields:" + dir);
				Double start = sliceStartTF.getDoubleValue();
				if (start == null)
					return;
				if (start < 0) {
					start = 0.0;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							sliceStartTF.setDoubleValue(0.0);
						}
					});
				}

				Double stop = sliceStopTF.getDoubleValue();
				if (stop == null)
					return;
				if (stop > pixelsize * zsize) {
					stop = pixelsize * zsize;
					final Double fs = new Double(stop);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							sliceStopTF.setDoubleValue(fs);
						}
					});
				}

				if (start > stop) {
					start = stop;
					final Double fs = new Double(start);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							sliceStartTF.setDoubleValue(fs);
						}
					});
				}

				Double dist = sliceDistanceTF.getDoubleValue();
				if (dist == null)
					return;
				if (dist < pixelsize) {
					dist = pixelsize;
					final Double fs = new Double(dist);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							sliceDistanceTF.setDoubleValue(fs);
						}
					});
				}

				Double thick = sliceThicknessTF.getDoubleValue();
				if (thick == null)
					return;
				if (thick > pixelsize * zsize) {
					thick = pixelsize * zsize;
					final Double fs = new Double(thick);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							sliceThicknessTF.setDoubleValue(fs);
						}
					});
				}

				// Counts slices as intervals plus one. Subtracting 0.001 stops an exact multiple
				// from adding an extra slice: start 0, stop 100 and distance 0.25 give 399 + 1 =
				// 400.
				int sl = (int) ((stop-0.001 - start) / dist);
				++sl;
				if (sl < 1) sl = 1;
				b2.setText("Specify " + dir_string + " Range in mm (" + sl + ((sl > 1) ? " slices)" : " slice)"));


				// Publishes the checked values for this direction to the shared fields that onOK
				// saves and the storage thread sends.
				switch (dir) {
				case 0:
					m_AxialStart = start;
					m_AxialStop = stop;
					m_AxialDistance = dist;
					m_AxialThickness = thick;
					break;
				case 1:
					m_CoronalStart = start;
					m_CoronalStop = stop;
					m_CoronalDistance = dist;
					m_CoronalThickness = thick;
					break;
				case 2:
					m_SagittalStart = start;
					m_SagittalStop = stop;
					m_SagittalDistance = dist;
					m_SagittalThickness = thick;
					break;
				}
			}

			@Override
			public void removeUpdate(DocumentEvent de) {
				checkFields();
			}

			@Override
			public void changedUpdate(DocumentEvent de) {
				checkFields();
			}

			@Override
			public void insertUpdate(DocumentEvent de) {
				checkFields();
			}
		};

		sliceStartTF.getDocument().addDocumentListener(docl);
		sliceStopTF.getDocument().addDocumentListener(docl);
		sliceDistanceTF.getDocument().addDocumentListener(docl);
		sliceThicknessTF.getDocument().addDocumentListener(docl);


		sPanelInner.add(l1);
		sPanelInner.add(sliceStartTF);
		IncrementPanel ip1 = new IncrementPanel(sliceStartTF, pixelsize, false, true);
		ip1.setOpaque(false);
		sPanelInner.add(ip1);

		sPanelInner.add(l2);
		sPanelInner.add(sliceStopTF);
		IncrementPanel ip2 = new IncrementPanel(sliceStopTF, pixelsize, false, true);
		ip2.setOpaque(false);
		sPanelInner.add(ip2);

		sPanelInner.add(l3);
		sPanelInner.add(sliceDistanceTF);
		IncrementPanel ip3 = new IncrementPanel(sliceDistanceTF, pixelsize, false, true);
		ip3.setOpaque(false);
		sPanelInner.add(ip3);

		sPanelInner.add(l4);
		sPanelInner.add(sliceThicknessTF);
		IncrementPanel ip4 = new IncrementPanel(sliceThicknessTF, pixelsize, false, true);
		ip4.setOpaque(false);
		sPanelInner.add(ip4);

		sPanel.add(sPanelInner);

		// The direction checkbox is placed inside this outer panel, which is why the checkbox
		// listeners re-enable it after disabling the panel.
		sOuterPanel.add(sendAxialCB);
		final JPanel saPanelBuffer = PanelFactory.createEmptyPanel(0);
		saPanelBuffer.add(Box.createHorizontalStrut(16));
		saPanelBuffer.add(sPanel);
		sOuterPanel.add(saPanelBuffer);

		// The range fields start disabled, and the Full button's setEnabled override and the
		// enabler listener switch them later.
		setAllEnabled(sPanelInner, false);

		return sOuterPanel;
	}

	/**
	 * displays a dialog to select an AE from the list.
	 */
	public void onSelectAe() {
		ArrayList<CDicomAe> aeList = null;
		final DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(this, ResImg.L_DICOM_STORAGE_SELECT_AE, m_BaseProxy, m_ImagingProxy, aeList, m_CDicomAe, true);
		aeDlg.setVisible(true);
		if (aeDlg.getReturnValue() == JOptionPane.OK_OPTION) {
			CDicomAe cae = aeDlg.getSelectedAe();
			if (cae != null) {
				m_CDicomAe = cae;
				m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());

				String callingAeTitle = m_ClientAeTitle;
				if (m_CDicomAe.getIntAttrib(9) > 0)
					callingAeTitle = RxSettings.getGS(RxSettings.KEY_GS_DICOM_SERVER_SCU_AE, "ROMEXIS_SCU");
				m_CallingAeTitleField.setText(callingAeTitle);

			}
		}
	}

}
