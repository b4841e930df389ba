package vallanix.patient;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxCommandKey;
import belsatec.imodule.IRxModule;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import vallanix.tools.ServerSettingConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iclient.ISmileDesignServices;

import pelvanex.TwainSource;

public class FilesPanelFx
implements IIntraNavigatorListener,
IImageLoadListener {
    IRxApplication m_App;
    LinkedList<AbstractButton> m_ImportButtons = new LinkedList();
    LinkedList<AbstractButton> m_2DButtons = new LinkedList();
    LinkedList<AbstractButton> m_3DButtons = new LinkedList();
    LinkedList<AbstractButton> m_CADCAMButtons = new LinkedList();
    LinkedList<AbstractButton> m_ModelsButtons = new LinkedList();
    LinkedList<AbstractButton> m_ExportButtons = new LinkedList();

    public static class ButtonIngredients {
        private String iconStr;
        private String selectedIconStr;
        private String toolTip;
        private String textTitle;
        private String textForTracking;
        private IRxCommandKey[] commands;

        public ButtonIngredients(String iconStr, String selectedIconStr, String toolTip, String textTitle, String textForTrackign, IRxCommandKey ... commands) {
            this.iconStr = iconStr;
            this.selectedIconStr = selectedIconStr;
            this.toolTip = toolTip;
            this.textTitle = textTitle;
            this.textForTracking = textForTrackign;
            this.commands = commands;
        }

        public String getIconStr() {
            return this.iconStr;
        }

        public String getSelectedIconStr() {
            return this.selectedIconStr;
        }

        public String getToolTip() {
            return this.toolTip;
        }

        public String getTextTitle() {
            return this.textTitle;
        }

        public String getTextForTracking() {
            return this.textForTracking;
        }

        public IRxCommandKey[] getCommands() {
            return this.commands;
        }
    }

    /**
     * Returns rows of five strings each: icon, selected icon, tooltip, label and tracking text.
     * createToolBar reads indexes 0 to 4, so every row must have all five. A true result from any
     * of the first three checks gives an empty list, and the 2D group is then left off the
     * toolbar.
     */
    public static LinkedList<String[]> getTwoDeeCaptureButtons(IRxApplication app) {
        LinkedList<String[]> buttons = new LinkedList<String[]>();
        if (app.isFeatureLicensed(50)) {
            return buttons;
        }
        if (app.getCurrentUser().hasPermission(164, true)) {
            return buttons;
        }
        if (app.isFeatureLicensed(153)) {
            return buttons;
        }
        IBaseProxy baseProxy = app.getBaseProxy();
        // Device capture needs both local setting 34 equal to 1 and DIDAPI available. The
        // panoramic button alone can also be turned on by the VISO capture property.
        boolean captureEnabled = CLocalSettings.getIntVal(34) == 1;
        IImagingServices twodee = (IImagingServices)app.getServiceProvider(IImagingServices.class);
        captureEnabled = captureEnabled && twodee.isDidapiAvailable();
        if (captureEnabled || RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE)) {
            buttons.add(new String[]{"icon_xpan.png", "icon_xpan_s.png", ResImg.L_PANORAMIC_EXP, ResImg.L_TB_H_PAN_EXP, "ResImg.L_TB_H_PAN_EXP"});
        }
        if (captureEnabled) {
            buttons.add(new String[]{"icon_xceph.png", "icon_xceph_s.png", ResImg.L_CEPHALOMETRIC_EXP, ResImg.L_TB_H_CEPH_EXP, "ResImg.L_TB_H_CEPH_EXP"});
            buttons.add(new String[]{"icon_xintra_study.png", "icon_xintra_study_s.png", ResImg.L_INTRA_STUDY_EXP, ResImg.L_TB_H_INTRA_STUDY, "ResImg.L_TB_H_INTRA_STUDY"});
            buttons.add(new String[]{"icon_xintra.png", "icon_xintra_s.png", ResImg.L_INTRA_EXP, ResImg.L_TB_H_INTRA_EXP, "ResImg.L_TB_H_INTRA_EXP"});
        }
        // The camera and generic TWAIN buttons are always added once the early checks pass, so the
        // list is never empty past this point.
        buttons.add(new String[]{"icon_cam.png", "icon_cam_s.png", ResImg.L_CAPTURE_CAM, ResImg.L_TB_H_INTRA_CAM, "ResImg.L_TB_H_INTRA_CAM"});
        if (ServerSettingConstants.isServerSettingEnabled(baseProxy, "SOLANNA_CONTROLSERVER_ENABLED")) {
            buttons.add(new String[]{"i_solanna.png", "i_solanna_s.png", ResImg.L_CAPTURE_SOLANNA, ResImg.L_TB_H_SOLANNA_VISION, "ResImg.L_TB_H_SOLANNA_VISION"});
        }
        if (CLocalSettings.getIntVal(308) == 1) {
            buttons.add(new String[]{"icon_twain_psp_scanner_study.png", "icon_twain_psp_scanner_study_s.png", ResImg.L_INTRA_PSP_EXP_STUDY, ResImg.L_TB_H_PROSCANNER_STUDY, "ResImg.L_TB_H_PROSCANNER_STUDY"});
            buttons.add(new String[]{"icon_twain_psp_scanner.png", "icon_twain_psp_scanner_s.png", ResImg.L_INTRA_PSP_EXP, ResImg.L_TB_H_PROSCANNER, "ResImg.L_TB_H_PROSCANNER"});
        }
        if (CLocalSettings.getIntVal(3108) == 1) {
            if (CLocalSettings.getIntVal(3115) == 1) {
                buttons.add(new String[]{"icon_proscanner_2_study.png", "icon_proscanner_2_s.png", ResImg.L_INTRA_PSP_EXP_STUDY, ResImg.L_TB_H_PROSCANNER_2_STUDY, "ResImg.L_TB_H_PROSCANNER_2_STUDY"});
            }
            buttons.add(new String[]{"icon_proscanner_2.png", "icon_proscanner_2_s.png", ResImg.L_INTRA_PSP_EXP, ResImg.L_TB_H_PROSCANNER_2, "ResImg.L_TB_H_PROSCANNER_2"});
        }
        buttons.add(new String[]{"icon_twain.png", "icon_twain_s.png", ResImg.TIP_TWAIN, ResImg.L_TB_H_TWAIN_CAPTURE, "ResImg.L_TB_H_TWAIN_CAPTURE"});
        // Buttons for stored TWAIN sources follow the iteration order of a HashSet, so their order
        // is not fixed. Sources whose setting 13 is 0 are skipped. Missing icons fall back to the
        // generic TWAIN icons, and the tracking text is always empty.
        HashSet<TwainSource> sources = TwainSource.getTwainSourcesFromDb();
        for (TwainSource ts : sources) {
            String lt;
            String tt;
            String selectedIcon;
            String toolbarIcon;
            if (ts.getIntSetting(13, 0) == 0) continue;
            toolbarIcon = ts.getStringSetting(16, "icon_twain.png");
            selectedIcon = ts.getStringSetting(17, "icon_twain_s.png");
            tt = ts.getStringSetting(15, "");
            lt = ts.getStringSetting(14, "");
            buttons.add(new String[]{toolbarIcon, selectedIcon, tt, lt, ""});
        }
        return buttons;
    }

    /**
     * 3D capture needs local setting 12 equal to 1 and feature 101 licensed, and the permission
     * 165 check must be false. Otherwise the list is empty.
     */
    public static LinkedList<ButtonIngredients> getThreeDeeCaptureButtons(IRxApplication app) {
        boolean m_3DModuleEnabled = CLocalSettings.getIntVal(12) == 1;
        if (app.getCurrentUser().hasPermission(165, true)) {
            m_3DModuleEnabled = false;
        }
        if (!app.isFeatureLicensed(101)) {
            m_3DModuleEnabled = false;
        }
        LinkedList<ButtonIngredients> buttons = new LinkedList<ButtonIngredients>();
        if (!m_3DModuleEnabled) {
            return buttons;
        }
        // Each entry's commands run in the given order: first the module is opened, then the
        // action is started within it.
        buttons.add(new ButtonIngredients("i_xpan.png", "i_xpan_s.png", ResImg.TIP_CAPTURE, ResImg.L_TB_3DH_CAPTURE, "ResImg.L_TB_3DH_CAPTURE", RxCommandKey.OPEN_3D_MODULE, RxCommandKey.Module3D.CAPTURE_3D));
        buttons.add(new ButtonIngredients("i_ximpression.png", "i_ximpression_s.png", ResImg.TIP_IMPRESSION_CAPTURE, ResImg.L_IMPRESSION_CAPTURE, "ResImg.L_IMPRESSION_CAPTURE", RxCommandKey.OPEN_3D_MODULE, RxCommandKey.Module3D.CAPTURE_IMPRESSION));
        buttons.add(new ButtonIngredients("icon_xartefact.png", "icon_xartefact_s.png", ResImg.TIP_ARTEFACT_REMOVAL, ResImg.L_TB_3DH_ARTEFACT_REMOVAL, "ResImg.L_TB_3DH_ARTEFACT_REMOVAL", RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.Module3D.ARTEFACT_REMOVAL));
        // The medical property only picks the stitching icon. The commands are the same in both
        // branches.
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
            buttons.add(new ButtonIngredients("i_stitch2.png", "i_stitch2_s.png", ResImg.TIP_STITCHING, ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING", RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.Module3D.STICH_3D));
        } else {
            buttons.add(new ButtonIngredients("i_stitch.png", "i_stitch_s.png", ResImg.TIP_STITCHING, ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING", RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.Module3D.STICH_3D));
        }
        return buttons;
    }

    /**
     * Returns nothing on Mac, when the permission 169 check is true, or when feature 31 is not
     * licensed. Scan-and-design also needs feature 32.
     */
    public static LinkedList<String[]> getCadCamCaptureButtons(IRxApplication app) {
        LinkedList<String[]> buttons = new LinkedList<String[]>();
        if (UITools.isMac()) {
            return buttons;
        }
        if (app.getCurrentUser().hasPermission(169, true)) {
            return buttons;
        }
        if (!app.isFeatureLicensed(31)) {
            return buttons;
        }
        buttons.add(new String[]{"i_plancad_newscan_only.png", "i_plancad_newscan_only_s.png", ResImg.TIP_SCAN_ONLY, ResImg.L_SCAN_ONLY, "ResImg.L_SCAN_ONLY"});
        if (app.isFeatureLicensed(32)) {
            buttons.add(new String[]{"i_plancad_newscan.png", "i_plancad_newscan_s.png", ResImg.TIP_SCAN_AND_DESIGN, ResImg.L_SCAN_AND_DESIGN, "ResImg.L_SCAN_AND_DESIGN"});
        }
        return buttons;
    }

    private static boolean modelsModuleLicensedAndAllowed(IRxApplication app) {
        if (UITools.isMac()) {
            return false;
        }
        if (!app.isFeatureLicensed(195)) {
            return false;
        }
        if (app.getCurrentUser().hasPermission(181, true)) {
            return false;
        }
        return true;
    }

    public static LinkedList<String[]> getModelsCaptureButtons(IRxApplication app) {
        LinkedList<String[]> buttons = new LinkedList<String[]>();
        if (!FilesPanelFx.modelsModuleLicensedAndAllowed(app)) {
            return buttons;
        }
        // The label reuses L_SCAN_ONLY. That is harmless here because modelsCapture ignores its
        // source.
        buttons.add(new String[]{"i_plancad_newscan_models.png", "i_plancad_newscan_models_s.png", ResImg.TIP_START_MODEL_ANALYSER_SCAN, ResImg.L_SCAN_ONLY, "ResImg.L_SCAN_ONLY"});
        return buttons;
    }

    /**
     * Import and export groups are always shown. The 2D, 3D, CAD/CAM and models groups appear only
     * when they have buttons. Group order follows the S1 to S6 sub-toolbar keys.
     */
    private JPanel createToolBar() {
        Action action = null;
        AbstractButton button = null;
        action = new AbstractAction(){

            @Override
            public void actionPerformed(ActionEvent e) {
                FilesPanelFx.this.onImport();
            }
        };
        button = UITools.createButton(action, ResImg.loadIcon("icon_import.png", false), ResImg.loadIcon("icon_import_s.png", false), ResImg.TIP_IMPORT, false, ResImg.L_IMPORT, "ResImg.TIP_IMPORT");
        button.putClientProperty("Romexis.cornerMenu", Boolean.TRUE);
        this.m_ImportButtons.add(button);
        action = new AbstractAction(){
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                FilesPanelFx.this.onExport();
            }
        };
        button = UITools.createButton(action, ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32_s.png", false), ResImg.TIP_EXPORT, false, ResImg.L_EXPORT, "ResImg.TIP_EXPORT");
        this.m_ExportButtons.add(button);
        action = new AbstractAction(){

            @Override
            public void actionPerformed(ActionEvent e) {
                // One shared action serves every 2D button. The pressed button is told apart by
                // its source in twoDeeAction.
                FilesPanelFx.twoDeeAction(FilesPanelFx.this.m_App, e.getSource(), true);
            }
        };
        LinkedList<String[]> twodeebuttons = FilesPanelFx.getTwoDeeCaptureButtons(this.m_App);
        for (String[] labels : twodeebuttons) {
            button = UITools.createButton(action, ResImg.loadIcon(labels[0], false), ResImg.loadIcon(labels[1], false), labels[2], false, labels[3], labels[4]);
            this.m_2DButtons.add(button);
        }
        // Each 3D button gets its own action, which captures that iteration's ingredients and runs
        // its commands.
        for (ButtonIngredients bi : FilesPanelFx.getThreeDeeCaptureButtons(this.m_App)) {
            action = new AbstractAction(){
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    FilesPanelFx.this.executeRxCommands(bi.getCommands());
                }
            };
            button = UITools.createButton(action, ResImg.loadIcon(bi.getIconStr(), false), ResImg.loadIcon(bi.getSelectedIconStr(), false), bi.getToolTip(), false, bi.getTextTitle(), bi.textForTracking);
            this.m_3DButtons.add(button);
        }
        action = new AbstractAction(){

            @Override
            public void actionPerformed(ActionEvent e) {
                // Expects the event source to be a JLabel. Its name selects the CAD/CAM command.
                FilesPanelFx.cadcamCapture(FilesPanelFx.this.m_App, ((JLabel)e.getSource()).getName());
            }
        };
        for (String[] labels : FilesPanelFx.getCadCamCaptureButtons(this.m_App)) {
            button = UITools.createButton(action, ResImg.loadIcon(labels[0], false), ResImg.loadIcon(labels[1], false), labels[2], false, labels[3], labels[4]);
            this.m_CADCAMButtons.add(button);
        }
        action = new AbstractAction(){

            @Override
            public void actionPerformed(ActionEvent e) {
                FilesPanelFx.modelsCapture(FilesPanelFx.this.m_App, e.getSource());
            }
        };
        for (String[] labels : FilesPanelFx.getModelsCaptureButtons(this.m_App)) {
            button = UITools.createButton(action, ResImg.loadIcon(labels[0], false), ResImg.loadIcon(labels[1], false), labels[2], false, labels[3], labels[4]);
            this.m_ModelsButtons.add(button);
        }
        JPanel buttons = PanelFactory.createEmptyPanel(0);
        buttons.setBackground(java.awt.Color.WHITE);
        RomexisToolBar.registerMainToolBar(buttons, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, ResApp.T_FILES);
        buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT, this.m_ImportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S1, false, true));
        buttons.add(Box.createHorizontalGlue());
        if (!this.m_2DButtons.isEmpty()) {
            buttons.add(RomexisToolBar.createToolBarPanel("2D", this.m_2DButtons, 0, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S2, false, true));
            buttons.add(Box.createHorizontalGlue());
        }
        if (!this.m_3DButtons.isEmpty()) {
            buttons.add(RomexisToolBar.createToolBarPanel("3D", this.m_3DButtons, 0, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S3, false, true));
            buttons.add(Box.createHorizontalGlue());
        }
        if (!this.m_CADCAMButtons.isEmpty()) {
            buttons.add(RomexisToolBar.createToolBarPanel(ResApp.T_CADCAM, this.m_CADCAMButtons, 0, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S4, false, true));
            buttons.add(Box.createHorizontalGlue());
        }
        if (!this.m_ModelsButtons.isEmpty()) {
            buttons.add(RomexisToolBar.createToolBarPanel(ResApp.T_ORTHO_SHORT, this.m_ModelsButtons, 0, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S5, false, true));
            buttons.add(Box.createHorizontalGlue());
        }
        buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_EXPORT, this.m_ExportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S6, false, true));
        return buttons;
    }

    /**
     * Does nothing when the imaging service is absent. Switching modules is queued on the event
     * thread. The button press comes at least one second later, so it lands after the module
     * switch.
     */
    public static void twoDeeAction(IRxApplication app, final Object source, final boolean gototwoodee) {
        final IImagingServices twodee = (IImagingServices)app.getServiceProvider(IImagingServices.class);
        if (twodee != null) {
            if (gototwoodee) {
                SwingUtilities.invokeLater(() -> app.selectModule((IRxModule)twodee, true));
            }
            if (source instanceof JLabel) {
                JLabel sb = (JLabel)source;
                // A label without a name is only logged, and no button is pressed.
                if (sb.getName() != null) {
                    FilesPanelFx.runModuleButtonPressDelayed((IRxModule)twodee, sb.getName(), 1000);
                } else {
                    RxLogWriter.LOG.debug("FilesPanelFx:twoDeeCapture:no name:" + source.getClass().getName());
                }
            } else if (source instanceof String) {
                FilesPanelFx.runModuleButtonPressDelayed((IRxModule)twodee, (String)source, 1000);
            } else {
                RxLogWriter.LOG.debug("FilesPanelFx:twoDeeCapture:unknown:" + source.getClass().getName());
            }
        }
    }

    /**
     * Starts a new thread per call so the event thread is not blocked while waiting. The press
     * itself is posted back to the event thread. If the sleep is interrupted, the press still
     * happens, just earlier.
     */
    private static void runModuleButtonPressDelayed(final IRxModule module, final String buttonName, final int delayInMillis) {
        new Thread(() -> {
            try {
                Thread.sleep(delayInMillis);
            } catch (InterruptedException e1) {
            }
            SwingUtilities.invokeLater(() -> module.pressButton(buttonName));
        }).start();
    }

    /**
     * The case import is posted one second after the module switch is requested, on the event
     * thread.
     */
    public static void smileDesignImport(IRxApplication app) {
        app.setSelectedModule("SmileDesign", true);
        final int delayInMillis = 1000;
        new Thread(() -> {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e1) {
            }
            SwingUtilities.invokeLater(() -> {
                ISmileDesignServices modsmile = (ISmileDesignServices)app.getServiceProvider(ISmileDesignServices.class);
                modsmile.importCaseFile();
            });
        }).start();
    }

    /**
     * Runs the keys in the order given.
     */
    public void executeRxCommands(IRxCommandKey ... actions) {
        RxCommandExecutor.execute(actions);
    }

    /**
     * Only the two scan label keys start anything. A null name or any other name does nothing.
     */
    public static void cadcamCapture(IRxApplication app, String source) {
        if (source != null) {
            if (source.equals(ResImg.L_SCAN_ONLY)) {
                RxCommandExecutor.execute(RxCommandKey.OPEN_CADCAM_MODULE, RxCommandKey.CadCamUI.START_SCAN_ONLY);
            } else if (source.equals(ResImg.L_SCAN_AND_DESIGN)) {
                RxCommandExecutor.execute(RxCommandKey.OPEN_CADCAM_MODULE, RxCommandKey.CadCamUI.START_SCAN_AND_DESIGN);
            }
        }
    }

    /**
     * Always starts model scanning; the application and source are not used.
     */
    public static void modelsCapture(IRxApplication app, Object source) {
        RxCommandExecutor.execute(RxCommandKey.OPEN_MODEL_ANALYSER_MODULE, RxCommandKey.ModelAnalyserUI.START_SCANNING);
    }

    public static void modelsImport() {
        RxCommandExecutor.execute(RxCommandKey.OPEN_MODEL_ANALYSER_MODULE, RxCommandKey.ModelAnalyserUI.IMPORT);
    }
}
