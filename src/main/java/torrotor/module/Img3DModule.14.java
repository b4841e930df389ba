package torrotor.module;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.ListIterator;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;

import norrevia.NorreVia;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import torrotor.compare.SuperimposeUI;
import torrotor.event.ImageChangeEvent;
import torrotor.implant.SectionUI;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.ui.CephDialog;
import torrotor.ui.CubeOrientation;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.STLImportDialog;
import torrotor.ui.VoxelCubeUI;
import vallanix.patient.PatientSelectionDlg;
import vallanix.tools.LoginDialog;
import cyrerex.RomexisSplitPaneUI;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ViewAttrib;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class Img3DModule extends RxPanel implements IRxImagingModule,
		IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

	public IImagingProxy m_ImagingProxy;
	public LinkedList<ImageInfo> m_CTImages;
	public IRxApplication m_App;

	private IImagingServices m_ImagingServices;

	private IPermissionService m_PermissionService;

	public VoxelCubeUI m_VoxelCubeUI;
	public SectionUI m_SectionUI;
	private JPanel m_MainPanel;

	public ImageController m_ImageController;
	protected RendererPanelRT m_RendererPanel;
	public CPatient m_CPatient;
	protected CUser m_CUser;
	protected AbstractButton m_ButtonRadiology;
	public JComboBox<String> m_ComboImageList;
	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	public ProgressMonitor m_ProgressMonitor;

	boolean m_ReadingImage = false;
	boolean m_RetreavingImage = false;
	private Module3dFeatureQueryHelper m_featureQueryHelper;

	private String m_CurrentImage;
	private RadiologyDlg m_RadiologyDlg;
	private RadiologyCtrl3d m_RadiologyCtrl;

	ActionController m_ActionController;

	private SurfaceController m_SurfaceController;
	private boolean m_isMPRClient;

	/**
	 * Looks up the reconstruction PC frameset for an image. An exact match is returned at once
	 * with no dialog. Otherwise the user picks one from a modal list. The result is null on a
	 * fetch error, on cancel, or when the list holds only the "no frames" placeholder.
	 */
	private String getDataSetID(CImage cimage, NorreVia m_NORREVIA, String host, int port, boolean smartPan,
			boolean fetchDataSet) {
		JComboBox<String> cb = new JComboBox<>();
		// Only one zero is put in front when the string is shorter than 9 characters. For example,
		// time 93015000 becomes "093015000", and the first six characters give "093015". With no
		// image, nine blanks are cut to six.
		String timestring = "" + (cimage == null ? "         " : Integer.valueOf(cimage.getImageInfo().getImageTime()));
		if (timestring.length() < 9) {
			timestring = "0" + timestring;
		}
		timestring = timestring.substring(0, 6);
		// date and time of the image, compared against the frameset names of the reconstruction PC
		String imagedatetime = ""
				+ (cimage == null ? "-       " : Integer.valueOf(cimage.getImageInfo().getImageDate())) + timestring;
		String[] framesets = null;
		try {
			// If the frameset list cannot be fetched, an error is shown and null is returned
			// before any dialog opens.
			framesets = m_NORREVIA.getFrameSetList(host, port, smartPan);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg3D.MSG_NO_FRAMES_FROM_RECO,
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		String recotime = m_NORREVIA.getRecPCTime(host, port);
		// A null time from the reconstruction PC is shown as "-" so the label never reads "null".
		if (recotime == null) {
			recotime = "-";
		}
		// The value is copied into a variable that is never reassigned, so the local dialog class
		// below can capture it.
		String recopctime = recotime;
		RxLogWriter.LOG.debug("Img3DModule:getDataSetID:Reco PC Time:" + recopctime);
		if (framesets != null && framesets.length >= 1) {
			LinkedList<String> itemList = new LinkedList<String>();
			int maxmatch = 0;
			String matched = null;
			for (String frameset : framesets) {
				// An exact name match skips the dialog entirely.
				if (frameset.equals(imagedatetime)) {
					return frameset;
				}
				// length of the common prefix; the frameset with the longest one gets preselected
				int matchingchars = 0;
				int l1 = frameset.length();
				int l2 = imagedatetime.length();
				while (matchingchars < l1 && matchingchars < l2
						&& frameset.charAt(matchingchars) == imagedatetime.charAt(matchingchars)) {
					matchingchars++;
				}
				// The strict comparison keeps the first frameset found at a given prefix length. A
				// frameset sharing no leading characters is never preselected.
				if (matchingchars > maxmatch) {
					matched = frameset;
					maxmatch = matchingchars;
				}
				itemList.add(frameset);
			}
			// newest first
			Collections.sort(itemList, new Comparator<String>() {
				@Override
				public int compare(String str1, String str2) {
					// This reverses String order. Negating compareTo is fine here because it
					// returns a character or length difference, never Integer.MIN_VALUE.
					return -str1.compareTo(str2);
				}
			});
			for (String item : itemList) {
				cb.addItem(item);
			}
			if (matched != null) {
				cb.setSelectedItem(matched);
			}
		} else {
			// This placeholder item marks "nothing to choose" and is filtered out again after OK.
			cb.addItem(ResImg3D.MSG_NO_FRAMES_FROM_RECO);
		}
		String dialogTitle = cimage == null ? ResImg3D.MSG_FRAMESET_RECONSTRUCT : ResImg3D.MSG_FRAMESET_MISSING_TITLE;
		if (fetchDataSet) {
			dialogTitle = ResApp.L_FETCH_DATASET_FROM_RECO;
		}
		// The local class uses cb, cimage, imagedatetime and recopctime from the enclosing method.
		// The combo box is read again after the dialog closes.
		class FrameIDDialog extends RxDialog {
			public FrameIDDialog(Frame frameOwner, String title, boolean modal, boolean largetitle) {
				super(frameOwner, title, modal, largetitle);
				setHelpText(cimage == null ? ResImg3D.MSG_FRAMESET_CHOOSE : ResImg3D.MSG_FRAMESET_MISSING);
				JLabel ci = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_CI + imagedatetime);
				JLabel pcti = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_RPC_TIME + recopctime);
				ci.setAlignmentX(0.0F);
				cb.setAlignmentX(0.0F);
				add(Box.createVerticalStrut(8));
				add(pcti);
				add(ci);
				add(cb);
				addOkCancelPanel();
				pack();
			}

			@Override
			public void onOK() {
				// OK only hides the modal dialog. The choice is read from cb after setVisible
				// returns.
				setVisible(false);
			}

			@Override
			protected int getHelpCode() {
				return 0;
			}
		}
		FrameIDDialog choose = new FrameIDDialog(m_App.getMainFrame(), dialogTitle, true, true);
		LoginDialog.centerOnComponent(m_App.getMainFrame(), choose);
		choose.setVisible(true);
		// A return value of 0 is treated as confirmation. Any other value gives null.
		if (choose.getReturnValue() == 0) {
			if (!((String) cb.getSelectedItem()).equals(ResImg3D.MSG_NO_FRAMES_FROM_RECO)) {
				return (String) cb.getSelectedItem();
			}
			return null;
		}
		return null;
	}

	@Override
	public int[] getDisablingPermissionCodes() {
		return new int[] { 165 };
	}

	public void onViewImage(ImageInfo info) {
		// While a read or retrieval is running, a second request is turned away and not queued.
		if (m_VoxelCubeUI.isBusy() || m_ReadingImage || m_RetreavingImage) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		if (m_CurrentImage != null && m_CurrentImage == (String) m_ComboImageList.getSelectedItem()) {
			return;
		}

		// The flags are set on the caller's thread before the reader thread starts, so a repeated
		// call is rejected at once.
		m_ReadingImage = true;
		m_ComboImageList.setEnabled(false);
		setCursor(WAIT_CURSOR);
		setCImage(null, false);
		m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0,
				100);
		// Both delays are zero so the progress dialog appears immediately.
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);

		try {
			Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString()) {
				public void run() {
					readImageFromDB(info, true);

					// If a retrieval began during the read, the monitor, flag and cursor are left
					// as they are for that path to finish.
					if (m_RetreavingImage) {
						return;
					}

					if (m_ProgressMonitor != null) {
						try {
							m_ProgressMonitor.close();
						} catch (Exception _ex) {
						}
					}
					m_ReadingImage = false;
					setCursor(DEFAULT_CURSOR);
				}
			};
			// The reader runs one step below the caller's priority, but never below
			// Thread.MIN_PRIORITY.
			thread.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
			thread.start();
		} catch (Throwable th) {
			RxLogWriter.LOG.catching(th);
			RxLogWriter.LOG.error("Failed to create ImageReaderThread ", th);
			RxLogWriter.writeAllStackTraces();
			m_ReadingImage = false;
			m_ComboImageList.setEnabled(true);
			setCursor(DEFAULT_CURSOR);
		}
	}

	public void onViewImage() {
		onViewImage(null);
	}

	protected void onSave2D(ActionEvent e) {
		boolean printing = false;
		boolean dicom = false;
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}

	private void initSectionUI() {
		// Only one SectionUI is ever built, so repeated calls leave it as it is.
		if (m_SectionUI != null) {
			RxLogWriter.LOG.debug("Img3DModule:initSectionUI:ui already exists, do nothing!");
			return;
		}

		// The static split-pane flag is true only while the SectionUI is built and added, then
		// reset.
		RomexisSplitPaneUI.m_Black = true;
		m_SectionUI = new SectionUI(m_App.getMainFrame(),
				isRenderingEnabled(), m_RendererPanel, this, m_ImageController,
				m_ActionController, m_featureQueryHelper.isImplantEnabled());
		addModuleChangeListener(m_SectionUI);
		m_ImageController.addImageChangeListener(m_SectionUI);

		if (isRenderingEnabled()) {
			// Annotations reach the renderer panel only when rendering is enabled.
			m_SectionUI.addAnnotationListener(m_RendererPanel);
		}

		m_MainPanel.add(m_SectionUI, "C");
		RomexisSplitPaneUI.m_Black = false;

		// The new UI registered after any earlier image change, so it is sent one event explicitly
		// to pick up the current image.
		m_SectionUI.imageChangePerformed(new ImageChangeEvent(
				m_ImageController, 2));
	}
	
	public void onImportIOS(ActionEvent e) {
		if (!m_ImageController.imageAvailable()) {
			return;
		}

		STLImportDialog cd = new STLImportDialog(this,
				m_ActionController, m_RendererPanel, m_ImageController,
				m_ImageController.getCImage(), m_App.getMainFrame(),
				ResImg3D.L_FIT_MODEL, true);
		cd.setLocationRelativeTo(this);
		cd.setVisible(true);
		// The toggle button that opened the dialog is released once the dialog returns.
		if (e != null && e.getSource() instanceof JToggleButton) {
			((JToggleButton) e.getSource()).setSelected(false);
		}
		
		if(m_RendererPanel != null){
			m_RendererPanel.updateSwitches();
		}
		
		cd = null;
	}

	protected void onCreateCeph(java.awt.event.ActionEvent e) {
		if (!m_ImageController.imageAvailable()) {
			return;
		}

		CephDialog cd = new CephDialog(this, m_ImageController,
				m_SurfaceController, m_App.getMainFrame(),
				RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_TRANSILU_DIALOG
						: ResImg3D.L_CEPH_DIALOG, true);
		cd.setLocationRelativeTo(this);
		cd.setVisible(true);
		cd = null;
	}

	private void onRadiologyButton() {
		try {
			setRadiologyDlgVisible(m_ButtonRadiology.isSelected());
		} catch (Exception ex) {
			RxLogWriter.LOG.error("Img3DModule: onRadiologyButton: ", ex);
		}
	}

	public void setRadiologyDlgVisible(boolean isEnabled) {
		// The radiology dialog is created lazily on the first enable, and never for an MPR client.
		// After that, the dialog and the button both follow isEnabled.
		if ((m_RadiologyDlg == null) && isEnabled && !m_isMPRClient) {
			create3dRadiologyModule();
			if (m_RadiologyCtrl != null) {
				m_RadiologyCtrl.m_ctrl.moduleChanged("3D");
				m_RadiologyCtrl.imageChangePerformed(new ImageChangeEvent(
						this, 2));
			}
		}

		if (m_RadiologyDlg != null) {
			m_RadiologyDlg.setVisible(isEnabled);
		}
		if (m_ButtonRadiology != null) {
			m_ButtonRadiology.setSelected(isEnabled);
		}
	}

	@Override
	public CView3d createRadiologyView(String finding) {
		if (!m_ImageController.imageAvailable()) {
			return null;
		}

		CView3d view = getCurrentUI().createRadiologyView(finding);

		view = m_ImageController.addRadiologyView(view);
		return view;
	}

	@Override
	public boolean setRadiologyView(int viewID) {
		boolean success = false;
		try {
			CView3d view = null;
			CImage curImage = m_ImageController.getCImage();
			if (curImage != null) {
				view = curImage.getView3d(viewID);
			}

			if (view != null) {
				// Only view type 7 is applied. Attribute 28 names the sub-module to switch to, and
				// the view is set only if that UI actually became current.
				if (view.getViewType() == 7) {
					ViewAttrib uiKeyAttr = view
							.getViewAttribute(28);
					String uiKey = uiKeyAttr.getStringValue();
					int index = getIndex(uiKey);
					selectSubModule(index);

					if (uiKey.equals(getCurrentUI().getUIKey())) {
						getCurrentUI().setView(0, view, true, true);
					}
				}

			} else {
				RxLogWriter.LOG.debug(
						"Img3dModule: setRadiologyView: cannot find radiology view ID "
								+ viewID + " for current cimage");
			}
		} catch (Exception ex) {
			RxLogWriter.LOG.error("Img3dModule: setRadiologyView, Exception : ",
					ex);
			RxLogWriter.writeAllStackTraces();
			RxLogWriter.LOG.catching(ex);
		}

		// The result is logged on failure, and exceptions are not passed to the caller.
		return success;
	}

	@Override
	public void storeCurrentCImage() {
		if (m_ImageController != null && m_ImageController.imageAvailable()) { 
			// The current view is stored into the image before the image itself is updated.
			m_ImageController.storeCurrentView();
			m_ImageController.updateImage(this,
					m_ImageController.getCImage());
		}
	}

	public void onSave3DView() {
		// In the "M" UI with no second volume loaded, this action imports a volume instead of
		// saving a view.
		if (getCurrentUI().getUIKey().equals("M")
				&& !m_ImageController.imageAvailable(1)) {
			((SuperimposeUI) getCurrentUI()).importVolume();
			return;
		}
		String[] vals = null;
		String inputs = new String();
		Object input = JOptionPane.showInputDialog(this,
				ResImg3D.MSG_SAVE_3D_VIEW_ENTER_NAME,
				ResImg3D.MSG_SAVE_3D_VIEW_TITLE,
				JOptionPane.PLAIN_MESSAGE,
				null,
				vals,
				inputs);
		if (input != null) {
			// ":" separates the view name from the UI key, so it is removed from user input. For
			// example, "a:b" in UI "S" is stored as "a b:S".
			input = ((String)input).replaceAll(":", " ");
			inputs = (String) input + ":" + getCurrentUI().getUIKey();
			if (inputs != null && inputs.trim().length() > 0) {
				LinkedList<CView3d> views = m_ImageController.getViews(true);
				boolean dup = false;
				// The duplicate check compares the full name including the UI key, so the same
				// text may be reused in a different UI.
				for (CView3d view : views) {
					if (view != null && view.getViewName() != null &&
							view.getViewName().equals((String) inputs)) {
						dup = true;
						break;
					}
				}
				if (!dup) {
					CubeOrientation[] orientations = getCurrentUI().getOrientations();
					CView3d view = orientations[0].getView(getCurrentUI());
					view.setViewName((String) inputs);
					view.setViewType(1);
					LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
					// The UI attributes come first, with the orientation's own attributes appended
					// after them.
					LinkedList<ViewAttrib> attributes = getCurrentUI().getViewAttributes(view.getViewID(), true);
					if (crossAttribs != null) {
						attributes.addAll(crossAttribs);
					}
					view.setViewAttributes(attributes);
					view.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());
					// A second view is attached as sub-image 1 only when the UI has a second
					// orientation and a second volume is available.
					if (orientations.length > 1 && m_ImageController.imageAvailable(1)) {
						CView3d view2 = orientations[1].getView(getCurrentUI());
						view2.setViewName((String) inputs);
						view2.setViewType(12);
						LinkedList<ViewAttrib> attributes2 = new LinkedList<ViewAttrib>();
						LinkedList<ViewAttrib> crossAttribs2 = view2.getViewAttributes();
						if (crossAttribs2 != null) {
							attributes2.addAll(crossAttribs2);
						}
						view2.setViewAttributes(attributes2);
						view2.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());
						view.setSubImageView(1, view2);
					}

					m_ImageController.addVoxelCubeView(0, view, 1);
				}
				if (dup) {
					JOptionPane.showMessageDialog(this, ResImg3D.MSG_DUPLICATE_VIEW_NAME,
							ResImg3D.L_DUPLICATE_VIEW_NAME, JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	public void onResetView() {
		getCurrentUI().resetView();
	}

	public void onMoveImageToOtherPatient(CImage image) {
		Frame modalCompFrame = m_App.getMainFrame();

		if (!m_PermissionService.checkAnyPermissionWithAuthDlg(76)) {
			return;
		}

		PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(modalCompFrame, m_App.getResourceProxy(),
				false);
		patientSelectionDlg.setVisible(true);
		if (patientSelectionDlg.getReturnValue() == 0) {
			CPatient cpatient = patientSelectionDlg.getSelectedPatient();
			// Moving an image to the patient it already belongs to is refused.
			if (cpatient.getPersonID() == m_CPatient.getPersonID()) {
				JOptionPane.showMessageDialog(this, ResImg.MSG_YOU_SELECTED_CUR_PATIENT, ResImg.L_MOVE_IMAGE,
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			// copy the imageinfo to a new imageinfo and update the updatestamp
			ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
			imageInfo.setPatientID(cpatient.getPersonID());
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			imageInfo.setUpdatedDate(0);
			imageInfo.setUpdatedTime(0);
			CImage image2update = new CImage(imageInfo, null);

			try {
				m_ImagingProxy.updateImage(image2update);
				
				String msg = ResImg.MSG_IMG_MOVED_TO + " "
						+ cpatient.getName(RxSettings.getGN(51, 0));
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);
			} catch (Throwable th) {
				RxLogWriter.LOG.catching(th);
				String msg = ResImg.E_UPDATE_IMAGE + " " + image.getImageID() + "\n" + th;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
				return;
			}

			int imageId = image.getImageID();

			// drop the moved image from the list of this patient
			if (m_CTImages != null) {
				ListIterator<ImageInfo> itr = m_CTImages.listIterator();
				while (itr.hasNext()) {
					ImageInfo info = itr.next();
					// compare ID and remove
					if (info.getImageID() == imageId) {
						itr.remove();
					}
				}
			}
			boolean resetCurrentImage = true;
			setImageList(m_CTImages, false, resetCurrentImage);
		}
	}

	public void process2DImage(LinkedList<CDecodedImage> cdimages, boolean colorImage,
			ProgressMonitor pm, boolean setSelected, boolean profaceImage, boolean closePrevious) {
		// This overload always passes false for the extra flag.
		process2DImage(cdimages, colorImage, pm, setSelected, profaceImage, closePrevious, false);
	}

}
