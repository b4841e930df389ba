/*
 * Adapts the shared X-ray module for a standalone viewer that opens images from files, DICOM
 * sources and cloud archives, reports that it needs no patient and offers no admin module. The
 * constructor stores the viewer application and registers a load listener. Each time images load,
 * the listener asks the imaging proxy for that patient's image infos and selects this module only
 * when the patient has ordinary images and none of type 5/subtype 1 or type 8. createButtons fills
 * m_Buttons plus the input, view, output and export groups, and setPatient later enables all of
 * m_Buttons at once.
 */
package renvitec.module;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxViewer;
import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class XRayViewerModule extends XRayModule {

	private static final long serialVersionUID = -5774286224214264449L;

	/**
	 * Viewer application that the DICOM file, DICOMDIR and cloud-archive actions call into;
	 * assigned once, in the constructor.
	 */
	IRxViewer m_ViewerApp;

	public XRayViewerModule(IRxViewer viewerApp) {
		m_ViewerApp = viewerApp;

		// Registering here watches image loads from construction on, whether or not this module is
		// currently selected.
		createImageLoadListener();
	}

	@Override
	public void exitModule() {
	}

	@Override
	public void setSelected() {
		setInitialFocus();
	}

	@Override
	public JComponent getMainPanel() {
		return this;
	}

	@Override
	public IAdminModule getAdminModule() {
		return null;
	}

	@Override
	public boolean canClose() {
		return true;
	}

	@Override
	public boolean needsPatient() {
		return(false);	//we don't set a patient here
	}

	@Override
	public boolean inactivateImage(Component source, CDecodedImage cdimage) {	//we cannot really activate/inactivate an image in the viewer!
		return(true);
	}

	@Override
	public void printCDImages(LinkedList<CDecodedImage> cdimages, boolean dicom, String module) {
		// Only the first image of the list is printed, with this module's current patient, record
		// services and user, on the Swing event thread; the list must hold at least one image
		// because get(0) runs inside the deferred task.
		SwingUtilities.invokeLater(() -> m_ImageFrame.wsPrint(m_MainFrame, cdimages.get(0), m_CPatient, m_DentalRecordServices, m_CUser));
	}

	@Override
	public void setPatient(CPatient cpatient) {
		// The base class stores the patient first; then every entry of m_Buttons, print and export
		// included, is enabled, whatever patient was passed in.
		super.setPatient(cpatient);

		//in a viewer, it is enough to set the buttons to on if we have a patient
		for (AbstractButton button : m_Buttons) button.setEnabled(true);
	}

	@Override
	public void setUser(CUser cuser) {
		// The user is kept for printCDImages and handed to the image frame; the base setUser is
		// not called.
		m_CUser = cuser;

		m_ImageFrame.setUser(cuser);
	}

	@Override
	public void createUI() {
		super.createUI();
		clearUI();
		// Runs after the base UI is built and cleared, so this viewer setup of the overview panel
		// is the last step applied.
		m_OverviewPanel.initComponentForRxViewer();
	}

	private void createImageLoadListener() {
		registerImageLoadListener(new IImageLoadListener() {
			@Override public void imagesLoaded(ImgContext imgContext) {
				selectModuleIfNo3d(imgContext);
			}
		});
	}

	/**
	 * Sorts each info into "3D-like" (type 5 with subtype 1, or type 8) or "other". Example: types
	 * 1 and 2 set only containOthers, so the module is selected; types 1 and 5/1 set both flags
	 * and nothing happens; a null or empty list sets neither, so nothing happens either.
	 */
	private void selectModuleIfNo3d(ImgContext imgContext) {
		int patId = imgContext.getPatientID();

		LinkedList<ImageInfo> allInfos = getImageInfos(patId);

		boolean contain3d = false;
		boolean containOthers = false;

		if (allInfos != null && allInfos.size() > 0) {
			for (ImageInfo info : allInfos) {
				int type = info.getImageType();
				int subType = info.getImageSubType();

				// type 5 with subtype 1 is a 3D volume, type 8 is a ProFace image
				boolean is3d = type == 5 && subType == 1;
				boolean isProface = type == 8;

				if (is3d || isProface) {
					contain3d = true;
					continue;
				} else {
					containOthers = true;
				}
			}
		}

		// A single 3D-like image anywhere in the patient's list is enough to leave the current
		// module in front.
		if (containOthers && !contain3d) m_App.selectModule(this, false);
	}

	/**
	 * Queries with an example ImageInfo carrying only the patient ID. Any exception is logged with
	 * that ID and swallowed, and null comes back, which selectModuleIfNo3d treats like an empty
	 * result.
	 */
	private LinkedList<ImageInfo> getImageInfos(int patientId) {
		LinkedList<ImageInfo> infos = null;

		try {
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setPatientID(patientId);
			infos = m_ImagingProxy.getImageInfos(imageInfo);
		} catch (Exception e) {
			RxLogWriter.LOG.error("XRayViewerModule: getImageInfos: patientID: " + patientId, e);
		}

		return infos;
	}

	@Override
	protected RadiologyModule createRadiologyModule() {
		return null;
	}

	@Override
	protected void createButtons() {
		Action action = null;
		AbstractButton button = null;

		action = new AbstractAction() { public void actionPerformed(ActionEvent e) { onImportImage(); }};
		button = UITools.createButton(action, ResImg.loadIcon("icon_import.png"), ResImg.loadIcon("icon_import_s.png"),
			ResImg.TIP_IMPORT, false, ResImg.L_TB_H_IMPORT_IMAGE, "ResImg.L_TB_H_IMPORT_IMAGE");
		m_Buttons.add(button);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e) { m_ViewerApp.showOpenDcmDialog(); }};
		button = UITools.createButton(action, ResImg.loadIcon("icon_import_dicom.png"), ResImg.loadIcon("icon_import_dicom_s.png"),
			ResViewer.TT_OPEN_DCM_FILE, false, ResImg.L_TB_3DH_DICOM_OPEN, "ResImg.L_TB_3DH_DICOM_OPEN");
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e) { m_ViewerApp.showOpenDicomDirDialog(); }};
		button = UITools.createButton(action, ResImg.loadIcon("icon_import_dicomdir.png"), ResImg.loadIcon("icon_import_dicomdir_s.png"),
			ResViewer.TT_OPEN_DICOM_DIR, false, ResImg.L_TB_3DH_DICOMDIR_OPEN, "ResImg.L_TB_3DH_DICOMDIR_OPEN");
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e) { m_ViewerApp.showOpenCloudZipDialog(); }};
		button = UITools.createButton(action, ResImg.loadIcon("i_cloud_export.png"), ResImg.loadIcon("i_cloud_export_s.png"),
			ResViewer.L_OPEN_CLOUD_CASE, false, ResViewer.L_OPEN_CLOUD_CASE, "ResViewer.L_OPEN_CLOUD_CASE");
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e) { onShowOverview(e); }};
		m_ButtonShowOverview = createButton(action, ResImg.loadIcon("icon_navigator.png"), ResImg.loadIcon("icon_navigator_s.png"), null,
			ResImg.TIP_IMAGE_BROWSER, true, false, ResImg.L_TB_H_IMAGE_BROWSER, "ResImg.L_TB_H_IMAGE_BROWSER");
		// The overview toggle starts selected and is kept in a field as well as in both lists.
		m_ButtonShowOverview.setSelected(true);
		m_Buttons.add(m_ButtonShowOverview);
		m_ViewButtons.add(m_ButtonShowOverview);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e) { onSelectLayout(); }};
		button = createButton(action, ResImg.loadIcon("i_page_layout.png"), ResImg.loadIcon("i_page_layout_s.png"), null,
			ResImg.TIP_SET_LAYOUT, false, false, ResImg.L_TB_H_SET_LAYOUT, "ResImg.L_TB_H_SET_LAYOUT");
		m_Buttons.add(button);
		m_ViewButtons.add(button);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e) { onCloseAll(); }};
		button = createButton(action, ResImg.loadIcon("icon_close_all.png"), ResImg.loadIcon("icon_close_all_s.png"), null,
			ResImg.TIP_CLOSE_ALL, false, false, ResImg.L_TB_H_CLOSE_ALL, "ResImg.L_TB_H_CLOSE_ALL");
		m_Buttons.add(button);
		m_ViewButtons.add(button);


		action = new AbstractAction() { public void actionPerformed(ActionEvent e) { onPrintSetup(); }};
		m_ButtonPrintSetup = createButton(action, ResImg.loadIcon("icon_print_setup.png"), ResImg.loadIcon("icon_print_setup_s.png"), null,
			RxText.L_PRINT_SETUP, false, false, ResImg.L_TB_H_PRINT_SETUP, "ResImg.L_TB_H_PRINT_SETUP");
		m_Buttons.add(m_ButtonPrintSetup);
		m_OutputButtons.add(m_ButtonPrintSetup);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e) { onPrint(); }};
		m_ButtonPrint = createButton(action, ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), null,
			RxText.L_PRINT, false, false, ResImg.L_TB_H_PRINT, "ResImg.L_TB_H_PRINT");
		m_Buttons.add(m_ButtonPrint);
		m_OutputButtons.add(m_ButtonPrint);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e) { onExportImage(); }};
		button = createButton(action, ResImg.loadIcon("i_export_32.png"), ResImg.loadIcon("i_export_32_s.png"), null,
			ResImg.TIP_EXPORT, false, true, ResImg.L_TB_H_EXPORT_IMAGE, "ResImg.L_TB_H_EXPORT_IMAGE");
		m_Buttons.add(button);
		m_ExportButtons.add(button);
	}

}
