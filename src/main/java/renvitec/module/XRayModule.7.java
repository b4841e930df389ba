package renvitec.module;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import vallanix.tools.ServerSettingConstants;
import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;
import sellemex.iclient.IImagingServices;

import branovo.DidapiWrapper;

/**
 * Swing panel for the X-ray imaging module. createButtons fills m_Buttons with every toolbar
 * button it shows, and most buttons are also added to at most one group list.
 */
public class XRayModule
        extends RxPanel
        implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener {

    private IBaseProxy m_BaseProxy;
    protected IRxApplication m_App;
    /**
     * Shared by all instances because it is static. When it is null, the ceph, intra study, intra
     * and intra PSP buttons are never created, and pan is created only when Viso capture is on.
     */
    public static DidapiWrapper m_DidapiWrapper = null;

    /**
     * Holds only the pan, ceph, intra study and intra buttons. The intra PSP button is added to
     * m_Buttons alone.
     */
    private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
    /**
     * Holds every button that is shown, in creation order. The group lists below are subsets of
     * it. Import DICOM, import DICOMDIR, export DICOMDIR and intra PSP appear only here.
     */
    protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();
    protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
    protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();

    protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();

    protected final LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();
    protected final LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();

    private AbstractButton m_ButtonPrintEditor;
    private AbstractButton m_ButtonDicomPrintEditor;
    private AbstractButton m_ButtonDicomStorage;
    private AbstractButton m_ButtonExport;
    private AbstractButton m_ButtonLaunchApp;

    protected AbstractButton m_ButtonShowOverview;

    /**
     * Requires m_App and m_BaseProxy to be set first, because license and server-setting checks
     * run on every path. The lists are only ever appended to, so a second call adds every button
     * again.
     */
    protected void createButtons () {
        Action action = null;
        AbstractButton button = null;

        // Viso capture alone is enough for the pan button. The other X-ray capture buttons still
        // need the wrapper.
        boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
        if (m_DidapiWrapper != null || isViso) {
        
            // PAN
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    onCapturePan();
                }
            };
            // Pan is always the first button when it exists, so it gets the first-button flag.
            boolean isFirst = true;
            button = createButton(action, ResImg.loadIcon("icon_xpan.png"),
                    ResImg.loadIcon("icon_xpan_s.png"), ResImg.loadIcon("icon_xpan_h.png"), ResImg.L_PANORAMIC_EXP,
                    false, isFirst, ResImg.L_TB_H_PAN_EXP, "ResImg.L_TB_H_PAN_EXP");
            m_Buttons.add(button);
            m_CaptureButtons.add(button);
        }

        if (m_DidapiWrapper != null) {
            // CEPH
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    onCaptureCeph();
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_xceph.png"),
                    ResImg.loadIcon("icon_xceph_s.png"), ResImg.loadIcon("icon_xceph_h.png"), ResImg.L_CEPHALOMETRIC_EXP,
                    false, false, ResImg.L_TB_H_CEPH_EXP, "ResImg.L_TB_H_CEPH_EXP");
            m_Buttons.add(button);
            m_CaptureButtons.add(button);

            // INTRA STUDY
            if(m_App.isFeatureLicensed(20)) {
                action = new AbstractAction(){
                    public void actionPerformed(ActionEvent e) {
                        onCaptureIntra(true, false, null);
                    }
                };
                button = createButton(action, ResImg.loadIcon("icon_xintra_study.png"),
                        ResImg.loadIcon("icon_xintra_study_s.png"), ResImg.loadIcon("icon_xintra_study_h.png"),
                        ResImg.L_INTRA_STUDY_EXP, false, false, ResImg.L_TB_H_INTRA_STUDY,
                        "ResImg.L_TB_H_INTRA_STUDY");
                m_Buttons.add(button);
                m_CaptureButtons.add(button);
            }

            // INTRA
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    onCaptureIntra(false, false, null);
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_xintra.png"),
                    ResImg.loadIcon("icon_xintra_s.png"), ResImg.loadIcon("icon_xintra_h.png"), ResImg.L_INTRA_EXP,
                    false, false, ResImg.L_TB_H_INTRA_EXP, "ResImg.L_TB_H_INTRA_EXP");
            m_Buttons.add(button);
            m_CaptureButtons.add(button);

            // INTRA PSP
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    // The event source is cast to Component. When the action is fired by its
                    // button, the source is that button. Firing it from a source that is not a
                    // Component throws ClassCastException.
                    onExposePsp((Component)e.getSource());
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_xintra_psp.png"),
                    ResImg.loadIcon("icon_xintra_psp_s.png"), ResImg.loadIcon("icon_xintra_psp_h.png"),
                    ResImg.L_INTRA_PSP_EXP, false, false, ResImg.L_TB_H_INTRA_PSP, "ResImg.L_TB_H_INTRA_PSP");
            m_Buttons.add(button);

        }

        // CAM
        boolean isFirst = (m_DidapiWrapper == null && !isViso);
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onCaptureCam();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_cam.png"),
                ResImg.loadIcon("icon_cam_s.png"), ResImg.loadIcon("icon_cam_h.png"), ResImg.L_CAPTURE_CAM,
                false, isFirst, ResImg.L_TB_H_INTRA_CAM,
                "ResImg.L_TB_H_INTRA_CAM");
        m_Buttons.add(button);
        m_InputButtons.add(button);

        // solanna
        boolean bEnabled = ServerSettingConstants.isServerSettingEnabled(m_BaseProxy, "SOLANNA_CONTROLSERVER_ENABLED");
        if (bEnabled) {
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    onSolannaVision();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_solanna.png"),
                    ResImg.loadIcon("i_solanna_s.png"), ResImg.loadIcon("i_solanna.png"), ResImg.L_CAPTURE_SOLANNA,
                    false, isFirst, ResImg.L_TB_H_SOLANNA_VISION, "ResImg.L_TB_H_SOLANNA_VISION");
            m_Buttons.add(button);
            m_InputButtons.add(button);
        }


        // ProScanner
        if (CLocalSettings.getIntVal(308) ==1) {
            createProScannerButtons();
        }
        // ProScanner2.x
        if (CLocalSettings.getIntVal(3108) == 1) {
            createProScanner2Buttons();
        }
        // Twain
        createTwainButtons();

        // import
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onImportImage();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import.png"), ResImg.loadIcon("icon_import_s.png"),
                ResImg.loadIcon("icon_import_h.png"), ResImg.TIP_IMPORT, false, false,
                ResImg.L_TB_H_IMPORT_IMAGE,
                "ResImg.L_TB_H_IMPORT_IMAGE");
        m_Buttons.add(button);
        m_ImportButtons.add(button);

        // import dicom
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onImportDicomImage();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import_dicom.png"),
                ResImg.loadIcon("icon_import_dicom_s.png"), ResImg.loadIcon("icon_import_dicom_h.png"),
                ResImg.TIP_IMPORT_DICOM, false, false, ResImg.L_TB_H_DICOM_IMPORT,
                "ResImg.L_TB_H_DICOM_IMPORT");
        m_Buttons.add(button);

        // import dicomdir
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onImportDicomDirImages();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import_dicomdir.png"),
                ResImg.loadIcon("icon_import_dicomdir_s.png"), ResImg.loadIcon("icon_import_dicomdir_h.png"),
                ResImg.TIP_IMPORT_DICOMDIR, false, false, ResImg.L_TB_H_DICOMDIR_IMPORT,
                "ResImg.L_TB_H_DICOMDIR_IMPORT");
        m_Buttons.add(button);

        // show overview
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onShowOverview(e);
            }
        };
        // Kept in a field, unlike most buttons, so this module can reach the overview toggle after
        // creation.
        m_ButtonShowOverview = createButton(action, ResImg.loadIcon("icon_navigator.png"),
                ResImg.loadIcon("icon_navigator_s.png"), ResImg.loadIcon("icon_navigator_h.png"), ResImg.TIP_IMAGE_BROWSER,
                true, false, ResImg.L_TB_H_IMAGE_BROWSER,
                "ResImg.L_TB_H_IMAGE_BROWSER");
        // The overview button starts selected.
        m_ButtonShowOverview.setSelected(true);
        m_Buttons.add(m_ButtonShowOverview);
        m_ViewButtons.add(m_ButtonShowOverview);

        // new study
        if(m_App.isFeatureLicensed(20)) {
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    onNewStudy();
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_new_study.png"),
                    ResImg.loadIcon("icon_new_study_s.png"), ResImg.loadIcon("icon_new_study_h.png"), ResImg.TIP_NEW_STUDY,
                    false, true, ResImg.L_TB_H_NEW_STUDY,
                    "ResImg.L_TB_H_NEW_STUDY");
            m_Buttons.add(button);
            m_ViewButtons.add(button);
        }

        // partition image
        if (m_App.isFeatureLicensed(20)) {
            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    onPartitionImage();
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_new_study_partition.png"),
                    ResImg.loadIcon("icon_new_study_partition_s.png"), null, ResImg.TIP_PARTITION_IMAGE,
                    false, true, ResImg.L_PARTITION_IMAGE,
                    "ResImg.L_PARTITION_IMAGE");
            m_Buttons.add(button);
            m_ViewButtons.add(button);
        }

        // select layout
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onSelectLayout();
            }
        };
        button = createButton(action, ResImg.loadIcon("i_page_layout.png"),
                ResImg.loadIcon("i_page_layout_s.png"), null, ResImg.TIP_SET_LAYOUT,
                false, false, ResImg.L_TB_H_SET_LAYOUT,
                "ResImg.L_TB_H_SET_LAYOUT");
        m_Buttons.add(button);
        m_ViewButtons.add(button);

        // close all
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onCloseAll();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_close_all.png"),
                ResImg.loadIcon("icon_close_all_s.png"), ResImg.loadIcon("icon_close_all_h.png"), ResImg.TIP_CLOSE_ALL,
                false, false, ResImg.L_TB_H_CLOSE_ALL,
                "ResImg.L_TB_H_CLOSE_ALL");
        m_Buttons.add(button);
        m_ViewButtons.add(button);

        // export
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onExportImage();
            }
        };
        m_ButtonExport = createButton(action, ResImg.loadIcon("i_export_32.png"),
                ResImg.loadIcon("i_export_32_s.png"), ResImg.loadIcon("icon_export_h.png"), ResImg.TIP_EXPORT,
                false, true, ResImg.L_TB_H_EXPORT_IMAGE,
                "ResImg.L_TB_H_EXPORT_IMAGE");
        m_Buttons.add(m_ButtonExport);
        m_ExportButtons.add(m_ButtonExport);

        // export dicomdir
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onExportDicomDir();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_export_dicomdir.png"),
                ResImg.loadIcon("icon_export_dicomdir_s.png"), ResImg.loadIcon("icon_export_dicomdir_h.png"),
                ResImg.TIP_EXPORT_DICOMDIR, false, false, ResImg.L_TB_H_DICOMDIR_EXPORT,
                "ResImg.L_TB_H_DICOMDIR_EXPORT");
        m_Buttons.add(button);

        // edit and print
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onPrintEditor(false);
            }
        };
        m_ButtonPrintEditor = createButton(action, ResImg.loadIcon("icon_print.png"),
                ResImg.loadIcon("icon_print_s.png"), null, ResImg.TIP_PRINT_EDITOR, false, false,
                ResImg.L_TB_H_PRINT_EDITOR,
                "ResImg.L_TB_H_PRINT_EDITOR");
        m_Buttons.add(m_ButtonPrintEditor);
        m_OutputButtons.add(m_ButtonPrintEditor);

        // dicom print editor
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onPrintEditor(true);
            }
        };
        // This button and the DICOM storage button are always created and stored in their fields,
        // even when neither license allows them on the toolbar. The fields are therefore non-null
        // after this method, whether or not the buttons are visible.
        m_ButtonDicomPrintEditor = createButton(action, ResImg.loadIcon("icon_dicom_print.png"),
                ResImg.loadIcon("icon_dicom_print_s.png"), null, ResImg.TIP_DICOM_PRINT_EDITOR, false,
                false, ResImg.L_TB_H_DICOM_PRINT, "ResImg.L_TB_H_DICOM_PRINT");

        boolean dicomprintEnabled = m_App.isFeatureLicensed(107);
        boolean dicomfullEnabled = m_App.isFeatureLicensed(108);

        // Either feature 107 or 108 shows DICOM print. Only 108 also shows DICOM storage below, so
        // 108 alone enables both.
        if(dicomprintEnabled || dicomfullEnabled) {
            m_Buttons.add(m_ButtonDicomPrintEditor);
            m_OutputButtons.add(m_ButtonDicomPrintEditor);
        }
        // dicom storage
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onDicomStorage();
            }
        };
        m_ButtonDicomStorage = createButton(action, ResImg.loadIcon("icon_dicom_storage.png"),
                ResImg.loadIcon("icon_dicom_storage_s.png"), ResImg.loadIcon("icon_dicom_storage_h.png"),
                ResImg.TIP_DICOM_STORAGE, false, false, ResImg.L_TB_H_DICOM_STORAGE,
                "ResImg.L_TB_H_DICOM_STORAGE");

        if(dicomfullEnabled) {
            m_Buttons.add(m_ButtonDicomStorage);
            m_OutputButtons.add(m_ButtonDicomStorage);
        }

        // export dicom
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onExportDicomImage();
            }
        };
        m_ButtonExport = createButton(action, ResImg.loadIcon("icon_export_dicom.png"),
                ResImg.loadIcon("icon_export_dicom_s.png"),
                ResImg.loadIcon("icon_export_dicom_h.png"), ResImg.TIP_EXPORT_DICOM,
                false, true, ResImg.L_TB_H_DICOM_EXPORT,
                "ResImg.L_TB_H_DICOM_EXPORT");
        m_Buttons.add(m_ButtonExport);
        m_OutputButtons.add(m_ButtonExport);

        // CEPH MODULE
        if (m_App.isFeatureLicensed(129)) {
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    onLaunchCephModule();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_ceph_module.png"),
                    ResImg.loadIcon("i_ceph_module_s.png"), ResImg.loadIcon("i_ceph_module_h.png"), ResImg.TIP_CEPH_MODULE,
                    false, false, ResImg.L_CEPH_MODULE,
                    "ResImg.L_CEPH_MODULE");
            m_Buttons.add(button);
            m_OutputButtons.add(button);
        }

        // cephx module
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e){
                onAutoTraceDialogLaunched();
            }
        };
        button = createButton(action, ResImg.loadIcon("i_autocephx_32.png"),
                ResImg.loadIcon("i_autocephx_32_s.png"), ResImg.loadIcon("i_autocephx_32_h.png"), ResImg.TIP_CEPHX_MODULE,
                false, false, ResImg.L_CEPHX_MODULE,
                "ResImg.L_CEPHX_MODULE");
        m_Buttons.add(button);
        m_OutputButtons.add(button);

        // launch app
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e){
                onLaunchApp();
            }
        };
        // Created with the generic launch tip. The tooltip is then replaced by the name of the
        // default launch target when one exists.
        m_ButtonLaunchApp = createButton(action, ResImg.loadIcon("icon_launch_app.png"),
                ResImg.loadIcon("icon_launch_app_s.png"), ResImg.loadIcon("icon_launch_app_h.png"), ResImg.TIP_LAUNCH_APP,
                false, false, ResImg.L_TB_H_LAUNCH,
                "ResImg.L_TB_H_LAUNCH");
        String launchToolTip = ResImg.TIP_LAUNCH_APP;
        LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 4, null, 33);

        // Falls back to TIP_LAUNCH_APP when there is no default target or the target has no name.
        if (target != null && target.getName() != null) {
            launchToolTip = target.getName();
        }
        m_ButtonLaunchApp.setToolTipText(launchToolTip);
        m_Buttons.add(m_ButtonLaunchApp);
        m_OutputButtons.add(m_ButtonLaunchApp);

        // ddx export
        if (CLocalSettings.getIntVal(406) == 1) {
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e){
                    onDDXExport();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_ddx_export.png"),
                    ResImg.loadIcon("i_ddx_export_s.png"), ResImg.loadIcon("i_ddx_export_h.png"), ResImg.TIP_EXPORT_DDX,
                    false, false, ResImg.L_TB_H_DDX_EXPORT,
                    "ResImg.L_TB_H_DDX_EXPORT");
            m_Buttons.add(button);
            m_OutputButtons.add(button);
        }
        
        //cloud export
        if (CLocalSettings.getIntVal(407, 1, true) == 1) {
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e){
                    onCloudExport();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_cloud_export.png"),
                    ResImg.loadIcon("i_cloud_export_s.png"), ResImg.loadIcon("i_cloud_export_h.png"), ResImg.TIP_EXPORT_CLOUD,
                    false, false, ResImg.L_TB_H_CLOUD_EXPORT,
                    "ResImg.L_TB_H_CLOUD_EXPORT");
            m_Buttons.add(button);
            m_OutputButtons.add(button);
        }
    }

    /**
     * Adds the ProScanner buttons when local setting 308 is 1. The study variant is added first
     * and only with feature 20. The plain PSP scanner button is added whenever the setting allows.
     * Both go to m_Buttons and m_InputButtons.
     */
    private void createProScannerButtons() {
            boolean bEnabled = CLocalSettings.getIntVal(308) == 1;
            if (bEnabled) {
                Action action;
                AbstractButton button;// Add the PSP Images from Scanner module
                if (m_App.isFeatureLicensed(20)) {
                    action = new AbstractAction(){
                        public void actionPerformed(ActionEvent e){
                            // Both ProScanner actions pass false as the first argument. They
                            // differ only in the second argument, which is true for the study
                            // variant.
                            boolean bCalledByPmBR = false;
                            XRayModule.this.onProScannerAcquire(bCalledByPmBR, true, false);
                        }
                    };
                    button = createButton(action, ResImg.loadIcon("icon_twain_psp_scanner_study.png"),
                            ResImg.loadIcon("icon_twain_psp_scanner_study_s.png"), ResImg.loadIcon("icon_twain_psp_scanner_study_h.png"),
                            ResImg.L_INTRA_PSP_EXP_STUDY,
                            false, false, ResImg.L_TB_H_PROSCANNER_STUDY,
                            "ResImg.L_TB_H_PROSCANNER_STUDY");
                    m_Buttons.add(button);
                    m_InputButtons.add(button);
                }

                action = new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        boolean bCalledByPmBR = false;
                        XRayModule.this.onProScannerAcquire(bCalledByPmBR, false, false);
                    }
                };

                button = createButton(action, ResImg.loadIcon("icon_twain_psp_scanner.png"),
                        ResImg.loadIcon("icon_twain_psp_scanner_s.png"), ResImg.loadIcon("icon_twain_psp_scanner_h.png"),
                        ResImg.L_INTRA_PSP_EXP, false, false, ResImg.L_TB_H_PROSCANNER,
                        "ResImg.L_TB_H_PROSCANNER");
                m_Buttons.add(button);
                m_InputButtons.add(button);
            }
    }
}
