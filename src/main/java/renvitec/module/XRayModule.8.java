package renvitec.module;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxPanel;
import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiCapturePanDlg;
import renvitec.ui.AttachmentPanel;
import renvitec.ui.MainImageFrame;
import renvitec.ui.SendToAutoTraceDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.DidapiParams;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Study;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import branovo.DidapiWrapper;

import pelvanex.TwainSource;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices,
		IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener {

	protected IImagingProxy m_ImagingProxy;

	private IResourceProxy m_ResourceProxy;

	private IBaseProxy m_BaseProxy;

	private Device m_ClientWorkstation;

	protected IRxApplication m_App;

	protected Frame m_MainFrame;

	/**
	 * Static, so every module instance shares one list of capture listeners.
	 */
	private static final LinkedList<IImageCaptureListener> m_ImgCaptureListeners = new LinkedList<>();

	protected CPatient m_CPatient;

	protected ImgLoader m_ImgContext;


	protected CUser m_CUser;

	public CWorklistEntry m_WorklistEntry;

	public static DidapiWrapper m_DidapiWrapper = null;

	// Buttons for imaging and setup

	protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<>();

	protected final LinkedList<AbstractButton> m_CustomTWAINButtons = new LinkedList<>();

	protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();

	protected AbstractButton m_ButtonShowOverview;

	protected ImgOverviewPanel2 m_OverviewPanel;

	protected MainImageFrame m_ImageFrame;

	private IPermissionService m_PermissionService;


	// Comparator to sort Smart Pan images by Smart Pan layers
	private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();

	// Option for closing capture dialog
	private boolean m_autoCloseDialog = false;

	// Use instance-specific lock object for synchronizations below
	private final Object pmiiApiInitializationLock = new Object();

	// True while the DIDAPI capture dialog is shown
	boolean m_DIDAPICapturing;

	// Owner of error dialogs
	private Frame m_Owner;

	private void createProScanner2Buttons() {

		// Nothing is installed unless local setting 3108 is exactly 1. The study button also needs
		// feature 20 to be licensed.
		if (CLocalSettings.getIntVal(3108) == 1) {
			// Install ProScanner-2 study button
			if (m_App.isFeatureLicensed(20))
				{
				Action action = new AbstractAction() {

					@Override
					public void actionPerformed(final ActionEvent e) {
						final boolean bCalledByPmBR = false;
						onProScanner2Acquire(bCalledByPmBR, true, false);
					}
				};

				synchronized (pmiiApiInitializationLock) {
					try {
						// wait till Initialization is done or timeout kicks in
						pmiiApiInitializationLock.wait(5000);

						if (isProScanner2StudySupported()) {
							final AbstractButton buttonStudy = createButton(action, ResImg
									.loadIcon("icon_proscanner_2_study.png"), ResImg.loadIcon("icon_proscanner_2_study_s.png"),
									ResImg.loadIcon("icon_proscanner_2_study_h.png"), ResImg.L_INTRA_PSP_EXP_STUDY, false, false,
									ResImg.L_TB_H_PROSCANNER_2_STUDY, "ResImg.L_TB_H_PROSCANNER_2_STUDY");
							m_Buttons.add(buttonStudy);

							m_InputButtons.add(buttonStudy);
						}
					} catch (final InterruptedException e) {
						RxLogWriter.LOG.info(e.toString());
						RxLogWriter.LOG.catching(e);
					}

				}
			}

			// Install ProScanner-2 button
			Action action = new AbstractAction() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					final boolean bCalledByPmBR = false;
					onProScanner2Acquire(bCalledByPmBR, false, false);
				}
			};

			// The plain ProScanner-2 button does not depend on feature 20 or on study support.
			final AbstractButton button = createButton(action, ResImg.loadIcon("icon_proscanner_2.png"),
					ResImg.loadIcon("icon_proscanner_2_s.png"), null, ResImg.L_INTRA_PSP_EXP, false, false, ResImg.L_TB_H_PROSCANNER_2,
					"ResImg.L_TB_H_PROSCANNER2");
			m_Buttons.add(button);

			m_InputButtons.add(button);
		}
	}

	private void createTwainButtons() {
		// Install TWAIN source selection button
		Action action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onTwainSelectSource();
			}
		};

		AbstractButton button = createButton(action, ResImg.loadIcon("icon_twain_source.png"),
				ResImg.loadIcon("icon_twain_source_s.png"), ResImg.loadIcon("icon_twain_source_h.png"), ResImg.TIP_TWAIN_SOURCE,
				false, false, ResImg.L_TB_H_TWAIN_SETUP, "ResImg.L_TB_H_TWAIN_SETUP");
		m_Buttons.add(button);

		// Install TWAIN acquisition button

		boolean useStudy = false;

		boolean allowWithoutStudy = true;

		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				final boolean bCalledByPmBR = false;
				onTwainAcquire(bCalledByPmBR, false, true);
			}
		};

		button = createButton(action, ResImg.loadIcon("icon_twain.png"), ResImg.loadIcon("icon_twain_s.png"), ResImg
				.loadIcon("icon_twain_h.png"), ResImg.TIP_TWAIN, false, false, ResImg.L_TB_H_TWAIN_CAPTURE, "ResImg.L_TB_H_TWAIN_CAPTURE");
		m_Buttons.add(button);
		m_InputButtons.add(button);

		// Install custom TWAIN acquisition button
		final HashSet<TwainSource> sources = TwainSource.getTwainSourcesFromDb();

		for (final TwainSource ts : sources) {
			// A source whose setting 13 is 0 or absent gets no button.
			if (ts.getIntSetting(13, 0).intValue() == 0)
				continue;
			final String toolbarIcon = ts.getStringSetting(16, "icon_twain.png");
			final String selectedIcon = ts.getStringSetting(17, "icon_twain_s.png");
			final String rolloverIcon = ts.getStringSetting(18, "icon_twain_h.png");
			// A study is used only when setting 19 is exactly 1.
			final boolean bUseStudy = ts.getIntSetting(19, 0).intValue() == 1;

			// Each action captures its own source and study flag, so every button acquires from
			// its own source.
			action = new AbstractAction() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					final boolean bCalledByPmBR = false;
					onTwainAcquire(bCalledByPmBR, ts, bUseStudy, true);
				}
			};

			// Setting 15 becomes the tooltip and setting 14 the button name, which is what
			// pressButton matches on.
			button = createButton(action, ResImg.loadIcon(toolbarIcon), ResImg.loadIcon(selectedIcon), ResImg
					.loadIcon(rolloverIcon), ts.getStringSetting(15, ""), false, false, ts
					.getStringSetting(14, ""), "");
			m_Buttons.add(button);
			m_InputButtons.add(button);
			m_CustomTWAINButtons.add(button);
		}
	}

	@Override
	public void pressButton(final String name) {
		// The first button in m_Buttons with an equal name is clicked, so with duplicate names the
		// earlier button wins.
		for (final Iterator<AbstractButton> buttons = m_Buttons.iterator(); buttons.hasNext();) {
			final AbstractButton ab = buttons.next();
			if (ab.getName() != null && ab.getName().equals(name)) {
				RxLogWriter.LOG.debug("XRayModule:pressButton:" + name + ":found:pressing...");
				// doClick fires nothing on a disabled button, and createButton creates buttons
				// disabled.
				ab.doClick();

				return;
			}
		}

		// Attachments have no button. The panel is created on first use and then reused.
		if (name.equals(ResBase.L_ATTACHMENTS)) {
			if (m_OverviewPanel.m_AttachmentPanel == null)
				m_OverviewPanel.m_AttachmentPanel = new AttachmentPanel(m_App, this);
			m_OverviewPanel.m_AttachmentPanel.addAttachment(this);
			return;
		}

		RxLogWriter.LOG.debug("XRayModule:pressButton:" + name + ":not found!");
	}

	/*
	 * Saves modified images and launches the Ceph module through the MainImageFrame.
	 */
	private void onLaunchCephModule() {
		m_ImageFrame.saveModified();
		m_ImageFrame.launchCephModule(this, m_CPatient, m_ClientWorkstation.getDeviceID(),
				m_OverviewPanel, m_ResourceProxy);
	}

	private void onAutoTraceDialogLaunched() {
		final LinkedList<CDecodedImage> images = m_ImageFrame.getImageList();
		// AutoTrace requires exactly one open image of type 2, a gender of "M" or "F", and a
		// non-empty age.
		if (images != null && images.size() == 1) {
			final CDecodedImage selectedImage = images.getFirst();

			if (selectedImage != null && selectedImage.getImageType() == 2) {
				// Check if patient record has the needed fields set
				final String gender = m_CPatient.getGender();
				final String age = m_CPatient.getAge();

				if (gender != null && (gender.equals("M") || gender.equals("F")) && age != null && !age.equals("")) {
					String licenseOrderNumber = null;
					String licenseId = null;

					try {
						final String[] licenseIdentifiers = m_App.getRomexisSession().getLicenseIdentifiers();

						// Any failure here, including an array shorter than three entries, leaves
						// both identifiers null and leads to the error dialog.
						licenseOrderNumber = licenseIdentifiers[2];
						licenseId = licenseIdentifiers[0];
					} catch (final Exception e) {
						RxLogWriter.LOG.catching(e);
					}

					// && binds tighter than ||, so either identifier alone being non-empty is
					// enough.
					if (licenseOrderNumber != null && !licenseOrderNumber.equals("") || licenseId != null && !licenseId.equals("")) {
						SendToAutoTraceDlg.orderAnalysis(m_MainFrame, selectedImage, m_CPatient,
								m_App.getBaseProxy(), m_App.getClientWorkstation().getDeviceID(), licenseOrderNumber, licenseId);
					} else
						JOptionPane.showMessageDialog(this, "Error getting license information",
								RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
				} else
					JOptionPane.showMessageDialog(this, ResImg.MSG_CEPHX_PATIENT_AGE_OR_GENDER_MISSING, ResImg.L_CEPHX_MODULE_LONG,
							JOptionPane.INFORMATION_MESSAGE);
			} else
				JOptionPane.showMessageDialog(this, ResImg.MSG_CEPHX_WRONG_TYPE_OF_IMAGE_OPENED, ResImg.L_CEPHX_MODULE_LONG,
						JOptionPane.INFORMATION_MESSAGE);
		} else
			JOptionPane.showMessageDialog(this, ResImg.MSG_CEPHX_WRONG_NUMBER_OF_IMAGES_OPENED, ResImg.L_CEPHX_MODULE_LONG,
					JOptionPane.INFORMATION_MESSAGE);
	}


	/**
	 * Creates a disabled toolbar button for the given action, sized to its icon.
	 *
	 * @return AbstractButton
	 */
	public static AbstractButton createButton(final Action action, final ImageIcon icon, final ImageIcon selectedIcon,
			final ImageIcon rolloverIcon, final String toolTip, final boolean toggleButton, final boolean isFirst,
			final String textTitle, final String textForTracking) {
		// The tooltip goes on the action before the button is built, so the button takes it from
		// the action.
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);
		AbstractButton button;

		if (toggleButton)
			button = new JToggleButton(action);
		else
			button = new JButton(action);

		if (textTitle != null)
			button.setName(textTitle);
		if (textForTracking != null)
			button.putClientProperty("trackName", textForTracking);

		if (icon != null)
			button.setIcon(icon);
		// The selected icon also serves as the pressed icon.
		if (selectedIcon != null) {
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);
		}
		if (rolloverIcon != null)
			button.setRolloverIcon(rolloverIcon);

		button.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);

		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Buttons always start disabled.
		button.setEnabled(false);

		// fix size to icon size
		final Image image = icon.getImage();
		final int w = image.getWidth(null);
		final int h = image.getHeight(null);

		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));

		// Make this available for special layout purposes
		if (textTitle != null)
			button.putClientProperty("Romexis.ButtonTitle", textTitle);

		return button;
	}

	private void setCapturedImages(final AbstractList<CDecodedImage> images, final CStudy cstudy,
			final boolean studyView, final int layoutType) {
		// A null list does nothing at all, not even the overview update.
		if (images != null) {
			m_ImgContext.addImages(images, m_ImagingProxy);

			if (cstudy != null)
				m_ImgContext.addCStudy(cstudy);

			// The context is sorted and listeners notified only after images and study are added,
			// so listeners see the complete set.
			m_ImgContext.sortData();

			notifyImageLoadListeners();

			boolean resetImageFrame = true;
			// The study layout is used only when a study exists and studyView is set. Otherwise
			// each non-null image is added to the frame one by one.
			if (cstudy != null && studyView) {
				setOverviewImages(true);
				setStudyLayout(cstudy);
			} else {
				if (m_OverviewPanel.getCloseWhenCapturing()) {
					RxLogWriter.LOG.debug("XRayModule:setCapturedImages:close when capturing");
					setOverviewImages(true);
					m_ImageFrame.resetLayout(layoutType);
				} else {
					setOverviewImages(false);
					RxLogWriter.LOG.debug("XRayModule:setCapturedImages:don't close when capturing");
				}

				for (final Iterator<CDecodedImage> it = images.iterator(); it.hasNext();) {
					final CDecodedImage cdimage = it.next();
					if (cdimage != null)
						addImageToFrame(cdimage);
				}
			}

			this.revalidate();

			// setSelected does not fire the button's action, so the overview handler is called
			// directly with a synthetic event.
			m_ButtonShowOverview.setSelected(true);
			this.onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
		}
	}

	private CDecodedImage captureImage(final int imageType, CStudy cstudy) {
		final Frame frame = m_MainFrame;
		CDecodedImage cdimage = null;
		final boolean dicomfullEnabled = (m_App.isFeatureLicensed(108));
		String title;
		short deviceType;
		short resolutionMode;

		// Type 2 selects the cephalometric device and resolution setting 126. Every other type is
		// handled as panoramic with setting 111.
		if (imageType == 2) {
			title = ResImg.L_CEPHALOMETRIC_EXP;
			deviceType = 2;
			resolutionMode = (short) RxSettings.getGN(126, 0);
		} else {
			title = ResImg.L_PANORAMIC_EXP;
			deviceType = 1;
			resolutionMode = (short) RxSettings.getGN(111, 0);
		}

		title += " - " + getPatientNameString(m_CPatient);

		// Handle active imaging plan if defined
		CImagingPlan cimagingPlan = getPlanForImageType(imageType, 0);
		// A defined imaging plan skips this permission dialog. Without a plan, a refused check
		// aborts the capture with null.
		if (cimagingPlan == null && !m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient))
			return null;

		// A study passed in by the caller wins over the plan's study.
		if (cimagingPlan != null && cstudy == null)
			cstudy = getStudyForImagingPlan(cimagingPlan);

		// Reprocess through PMII instead of capturing, if enabled
		if (CLocalSettings.getIntVal(40) == 1) { return onDidapiReprocessing(deviceType); }

		final DidapiCapturePanDlg panCaptureDlg = new DidapiCapturePanDlg(frame, title, m_ImagingProxy, m_CPatient,
				isPatientPregnant(), m_WorklistEntry, m_CUser, m_ClientWorkstation.getDeviceID(), cimagingPlan, m_DidapiWrapper, deviceType,
				resolutionMode, dicomfullEnabled, m_autoCloseDialog);
		// The listener list is static and is handed to the dialog class before the dialog is
		// shown.
		DidapiCaptureDlg.setImageCaptureListeners(m_ImgCaptureListeners);
		panCaptureDlg.startCancelListener();

		// The flag is cleared only after setVisible returns, and it stays true if setVisible
		// throws.
		m_DIDAPICapturing = true;
		panCaptureDlg.setVisible(true);
		m_DIDAPICapturing = false;

		// Return value 0 processes the captured images and 2 reports a cancel to listeners. Any
		// other value does neither.
		if (panCaptureDlg.getReturnValue() == 0) {
			// Store the last capture
			try {
				final LocalSetting setting = new LocalSetting();
				setting.setStringValue(DidapiCaptureDlg.m_LastCapture);
				// The last capture is stored per workstation under setting 43. A failure is only
				// logged and does not stop image handling.
				DbTools.updateSetting(m_BaseProxy, 43, m_ClientWorkstation.getDeviceID(), setting);
			} catch (final Throwable e) {
				RxLogWriter.LOG.catching(e);
			}

			boolean first = true;

			final LinkedList<CDecodedImage> cdimages = panCaptureDlg.getImages();

			if (panCaptureDlg.isSmartPan()) {
				boolean autoStudy = false;

				m_ImgContext.addImages(cdimages, m_ImagingProxy);
				if (cstudy != null)
					m_ImgContext.addCStudy(cstudy);
				else {
					// The program number is read from parameter 1000 of the first image, so
					// cdimages must not be empty here. getFirst throws on an empty list.
					final ImageParam prog = cdimages.getFirst().getCImage().getImageParam(1000);
					final Enumeration<Integer> prognos = DidapiParams.m_SmartPanModes.keys();
					// find Smart Pan template
					if (prog != null) {
						boolean match = false;
						// The stored double is truncated to int before comparing with the Smart
						// Pan mode keys.
						final int curprogno = (int) prog.getDoubleValue();
						// This default name is only logged. Without a match no template is looked
						// up.
						String progname = "SmartPan + TMJ";
						while (prognos.hasMoreElements()) {
							final Integer progno = prognos.nextElement();
							if (curprogno == progno) {
								match = true;
								progname = DidapiParams.m_SmartPanModes.get(progno);
								break;
							}
						}

						RxLogWriter.LOG.debug("XRayModule:captureImage:auto template:" + match + ":" + progname);
						if (match && progname != null && progname != null) {
							ArrayList<CTemplate> ctemplates = null;

							try {
								ctemplates = m_ImagingProxy.selectCTemplates();
							} catch (final Throwable ex) {
								RxLogWriter.LOG.error(ex);
								// A database error is shown and then ignored, so capture continues
								// without an automatic study.
								JOptionPane.showMessageDialog(m_Owner, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
							}

							if (ctemplates != null && !ctemplates.isEmpty()) {
								for (final Iterator<CTemplate> it = ctemplates.iterator(); it.hasNext();) {
									final CTemplate ctemp = it.next();
									// The first template whose description equals the mode name
									// becomes a new study, and the images are then laid out as
									// that study.
									if (ctemp.getDescription().equals(progname)) {
										final Study study = new Study();
										study.setTemplateID(ctemp.getTemplateID());
										final CStudy ncstudy = new CStudy(study, ctemp);
										insertNewStudy(ncstudy);
										cstudy = ncstudy;
										autoStudy = true;
										break;
									}
								}
							}
						}
					}
				}

				m_ImgContext.sortData();
				notifyImageLoadListeners();

				if (cstudy != null) {
					final int slices = panCaptureDlg.getSmartPanSlices();
					for (int i = 0; i < slices; i++) {
						final CTemplateImage ctimage = cstudy.getCTemplate().getNextFree(imageType, i, null);
						RxLogWriter.LOG.debug("XRayModule:captureImage:slot:" + i + ":" + (ctimage != null));
						if (ctimage != null && !panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, i))
							// Stop here
							cstudy = null;
					}
				}

				boolean resetImageFrame = true;
				// The frame is reset only for a manual Smart Pan stack when the overview closes on
				// capture.
				if (autoStudy || !m_OverviewPanel.getCloseWhenCapturing())
					resetImageFrame = false;

				setOverviewImages(resetImageFrame);
				if (!autoStudy) {
					final ArrayList<CDecodedImage> cdimageStack = panCaptureDlg.getSmartPanImages();

					// Sort Smart Pan image stack
					Collections.sort(cdimageStack, smartPanComparator);

					addImageToFrame(cdimageStack);
					cdimageStack.clear();
				} else {
					m_ImageFrame.setStudyLayout(cstudy);
					m_ImageFrame.onZoomUniform();
				}
			} else
				for (final Iterator<CDecodedImage> it = cdimages.iterator(); it.hasNext();) {
					cdimage = it.next();
					if (cdimage != null) {
						m_ImgContext.addImage(cdimage, m_ImagingProxy);
						// The study is registered with the image context only on the first loop
						// pass. first turns false even when that entry is null.
						if (cstudy != null && first)
							m_ImgContext.addCStudy(cstudy);
						m_ImgContext.sortData();
						notifyImageLoadListeners();

						if (cstudy != null) {
							final CTemplateImage ctimage = cstudy.getCTemplate().getNextFree(imageType, 0, null);
							// A failed save sets cstudy to null, so later images in this loop are
							// not placed into the study and the plan update gets no study.
							if (ctimage != null && !panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, 0))
								// Stop here
								cstudy = null;
						}

						boolean resetImageFrame = true;

						if (!m_OverviewPanel.getCloseWhenCapturing())
							resetImageFrame = false;

						setOverviewImages(resetImageFrame);

						addImageToFrame(cdimage);
					}
					first = false;
				}

			try {
				// Server listeners are notified for this patient and workstation. A failure is
				// only logged.
				m_ImagingProxy.notifyListeners(m_CPatient.getPersonID(), m_ClientWorkstation.getDeviceID());
			} catch (final Exception e) {
				RxLogWriter.LOG.catching(e);
			}

			// Capture listeners receive only the dialog's single image, and only when auto close
			// is on.
			if (m_autoCloseDialog) {
				final CDecodedImage image = panCaptureDlg.getImage();
				if (image != null) {
					final CImage cimage = image.getCImage();
					if (cimage != null) {
						final LinkedList<CImage> images = new LinkedList<>();
						images.add(cimage);
						notifyImageCaptureListeners(images);
					}
				}
			}
		} else if (panCaptureDlg.getReturnValue() == 2) {
			notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.CAPTURE_CANCELED);
		}

		// Only the last image from the non-Smart Pan loop updates the plan. In the Smart Pan path
		// cdimage stays null, so the plan is left as is and null is returned.
		if (cdimage != null && cimagingPlan != null) {
			final LinkedList<CDecodedImage> capturedImages = new LinkedList<>();
			capturedImages.add(cdimage);
			cimagingPlan = updatePlan(capturedImages, cimagingPlan, cstudy);
		}

		return cdimage;
	}
}
