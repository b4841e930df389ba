package torrotor.module;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import javafx.embed.swing.SwingNode;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.tools.IPermissionService;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;
import sytavio.txplan.TreeTableCellRenderer;

import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanSelectionDlg;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * CAD/CAM module panel. It also serves ICadCamServices. The selected file paths live on the
 * module, not on a dialog, so they outlive each StlSelectionDlg.
 */
public class ImgCadCamModule extends JPanel implements ICadCamServices, IRxImagingModule {    

    boolean m_scanLicensed = false, m_designLicensed = false, m_millingLicensed = false;
    
    int m_usePatientName = 0;
    
    CUser m_CUser;
    
    IRxApplication m_App;
    
    Img3DModule m_3DModule;
    private CPatient m_patient;
    private IPermissionService m_PermissionService;
    
    /**
     * Each path is either a user file or the temp path of a queued export that does not exist
     * until onOK runs.
     */
    private String m_prepStlPath, m_opposingStlPath;
    private String m_crownStlPath, m_crownPtsPath;
    private String m_copingStlPath, m_copingPtsPath;
    
    private String m_millModelStlPath;
    
    /**
     * Set to true only by StlSelectionDlg.onOK after the export loop finishes.
     */
    private boolean m_okToLaunch = false;
        
    
    SwingNode m_SwingNode;
    

    File m_prevStlBrowsePath = new File("C:\\");
    
    /**
     * Scans chosen with Select... wait here until onOK writes them out.
     */
    private ArrayList<ExportableStl> m_exportableSTLs;

    TreeTableCellRenderer m_ttcr;
    
    LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();
    LinkedList<AbstractButton> m_ScanButtons = new LinkedList<AbstractButton>();
    LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
    LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();
    
    private CWorklistEntry m_worklistEntry;
        
    
    /**
     * Stl selection panel
     *
     */
    class StlSelectionDlg extends RxDialog{
        
        final String FILE_TYPE_STL = "stl";
        final String FILE_TYPE_MARGIN = "pts";
        
        JPanel m_dlgBasePanel;
        
        int selectionMode = 0;
        
        final static int SELECT_PREP = 1;
        final static int SELECT_OPPOSING = 2;
        final static int SELECT_CROWN = 3;
        final static int SELECT_COPING = 4;
        final static int SELECT_MILL_MODEL = 5;
        
        public StlSelectionDlg(Frame owner, String title, int selectionMode) {
            super(owner, title, true, true, false);
            this.selectionMode = selectionMode;
            this.getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
            greateGUI();
            setLocationRelativeTo(owner);
        }
        
        private void greateGUI(){

            m_dlgBasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            JPanel stlSelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            // Mode 0 shows prep and opposing STL rows. Mode 1 shows crown and coping rows, each
            // with an STL and a PTS file. Mode 2 shows the milling model row. Any other value
            // leaves the panel empty. These mode numbers are separate from the SELECT_* row types.
            if(selectionMode == 0){
                JPanel browsePrepPanel = createStlImportPanel(SELECT_PREP, ResImg3D.L_PREP, FILE_TYPE_STL);
                JPanel opposingPrepPanel = createStlImportPanel(SELECT_OPPOSING, ResImg3D.L_OPPOSING, FILE_TYPE_STL);  

                stlSelectionPanel.add(browsePrepPanel);
                stlSelectionPanel.add(Box.createVerticalStrut(6));
                stlSelectionPanel.add(opposingPrepPanel);
                
            }else if(selectionMode == 1){

                JPanel browseCrownStlPanel = createStlImportPanel(SELECT_CROWN, ResImg3D.L_CROWN, FILE_TYPE_STL);
                JPanel browseCrownPtsPanel = createStlImportPanel(SELECT_CROWN, ResImg3D.L_CROWN, FILE_TYPE_MARGIN);

                JPanel opposingPrepStlPanel = createStlImportPanel(SELECT_COPING, ResImg3D.L_COPING, FILE_TYPE_STL);
                JPanel opposingPrepPtsPanel = createStlImportPanel(SELECT_COPING, ResImg3D.L_COPING, FILE_TYPE_MARGIN);
                
                stlSelectionPanel.add(browseCrownStlPanel);
                stlSelectionPanel.add(Box.createVerticalStrut(6));
                stlSelectionPanel.add(browseCrownPtsPanel);
                stlSelectionPanel.add(Box.createVerticalStrut(6));
                stlSelectionPanel.add(opposingPrepStlPanel);
                stlSelectionPanel.add(Box.createVerticalStrut(6));
                stlSelectionPanel.add(opposingPrepPtsPanel);
                
            }else if(selectionMode == 2){
                JPanel browseMillingStlPanel = createStlImportPanel(SELECT_MILL_MODEL, "Milling model", FILE_TYPE_STL);
                stlSelectionPanel.add(browseMillingStlPanel);
            }

            add(m_dlgBasePanel);
            m_dlgBasePanel.setVisible(true);
            m_dlgBasePanel.add(stlSelectionPanel);
            m_dlgBasePanel.setVisible(true);
            addOkCancelPanel();

            // OK is relabelled Done and stays disabled until enableOkIfPossible finds a complete
            // selection.
            m_ButtonOK.setText(RxText.L_DONE);
            m_ButtonOK.setEnabled(false);
            
            pack();
            validate();

        }
        
        private void enableOkIfPossible(){
            
            if(m_ButtonOK != null){
                // Prep needs both prep and opposing paths. Crown/coping needs any one of its four
                // paths, and milling needs only the model path. The button is only ever enabled
                // here, never disabled. The paths are module fields, so values chosen in an
                // earlier dialog also count.
                if(    (m_prepStlPath != null && !m_prepStlPath.isEmpty()) && 
                        ((m_opposingStlPath != null) && !m_opposingStlPath.isEmpty()) ){
                    
                    m_ButtonOK.setEnabled(true);
                    
                }else if( ( (m_crownStlPath != null )    && !m_crownStlPath.isEmpty()) ||
                          ( (m_crownPtsPath != null )    && !m_crownPtsPath.isEmpty())       ||
                          ( (m_copingStlPath != null)    && !m_copingStlPath.isEmpty())   ||
                          ( (m_copingPtsPath != null)    && !m_copingPtsPath.isEmpty())       )
                { 
                
                    m_ButtonOK.setEnabled(true);
                }
                else if((m_millModelStlPath != null) && !m_millModelStlPath.isEmpty()){ 
                
                    m_ButtonOK.setEnabled(true);
                }
            }
            
        }
    
        /**
         * Create import file panel with a file name field, a browse button
         * and, for STL files, a button to select an existing surface scan.
         */
        private JPanel createStlImportPanel(final int stlType, final String stlTypeText, final String fileType){
            
            JPanel browseStlPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            
            // The field is display only. Its fixed 330 px width keeps every row's buttons in the
            // same columns whatever the hint or file name.
            final JTextField name = new JTextField(ResImg3D.MSG_BROWSE_OR_SELECT + " '" + stlTypeText + "' " + fileType.toUpperCase(), 30);
            name.setEnabled(false);
            name.setDisabledTextColor(Color.DARK_GRAY);
            int h = name.getPreferredSize().height;
            name.setMinimumSize(new Dimension(330, h));
            name.setPreferredSize(new Dimension(330, h));
            name.setMaximumSize(new Dimension(330, h));
            name.setSize(new Dimension(330, h));
            
            JButton bro = new JButton(RxText.L_BROWSE + "...");
            bro.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent ae) {
    
                    RxFileFilter ff = new RxFileFilter(new String[]{fileType});
                    
                    File[] files = null;
                    
                    File importDir = null;
                    
                    try {
                        
                        importDir = m_prevStlBrowsePath;
                        
                        files = UITools.openFileChooser(
                                StlSelectionDlg.this, 
                                ff, importDir, 
                                RxText.L_SELECT + " " + stlTypeText + " " + fileType.toUpperCase(), 
                                RxText.L_OPEN, false, true, false, false, true, false, -1, null, true);
                    
                    } catch (Exception e) {
                        RxLogWriter.LOG.debug("File browser error: " + e.getMessage() );
                        
                        // If the chooser throws for the remembered folder, it is retried once from
                        // C:\. A second failure leaves this listener uncaught.
                        importDir = new File("C:\\");
                        
                        files = UITools.openFileChooser(
                                StlSelectionDlg.this, 
                                ff, importDir, 
                                RxText.L_SELECT + " " + stlTypeText + " " + fileType.toUpperCase(), 
                                RxText.L_OPEN, false, true, false, false, true, false, -1, null, true);
                        
                    }
                    
                    if (files != null && files.length > 0) {
                        
                        // The chosen folder is remembered and shared by every browse button in all
                        // dialogs, so the next browse starts there.
                        m_prevStlBrowsePath = files[0].getParentFile(); 
                        String filePath = files[0].getAbsolutePath();
                        if(filePath != null){
                            name.setText(files[0].getName());
                        }
                        
                        // stlType picks the target field, and fileType picks between the STL and
                        // PTS path for crown and coping rows.
                        if(stlType == SELECT_PREP){
                            m_prepStlPath = filePath;
                            
                        }else if(stlType == SELECT_OPPOSING){
                            m_opposingStlPath = filePath;
                            
                        }else if(stlType == SELECT_CROWN){
                            
                            if(fileType.equals(FILE_TYPE_STL)){
                                m_crownStlPath = filePath;
                            }
                            else if(fileType.equals(FILE_TYPE_MARGIN)){
                                m_crownPtsPath = filePath;
                            }
                            
                        }else if(stlType == SELECT_COPING){
                            
                            if(fileType.equals(FILE_TYPE_STL)){
                                m_copingStlPath = filePath;
                            }else if(fileType.equals(FILE_TYPE_MARGIN)){
                                m_copingPtsPath = filePath;
                            }
                        }else if(stlType == SELECT_MILL_MODEL){
                            m_millModelStlPath = filePath;
                        }       
                    }
                    
                    enableOkIfPossible();
                    
                }
            });
            
            JButton sel = new JButton(RxText.L_SELECT + "...");
            sel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                   
                    
                    SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(
                                                            StlSelectionDlg.this, 
                                                            m_App.getImagingProxy(), 
                                                            m_patient, 
                                                            true, true, false);

                    sssd.setPreferredSize(new Dimension(400, 400));
                    sssd.setMinimumSize(new Dimension(400, 400));
                    sssd.setLocationRelativeTo(StlSelectionDlg.this);
                    sssd.setVisible(true);

                    if(sssd.getReturnValue() == JOptionPane.OK_OPTION){

                        CImage cimage = sssd.getSelectedImage();
                        
                        if(cimage != null){
                            
                            try{
                                
                                // fetch the image info without pixels or thumbnail
                                boolean getPixels = false, getThumbnail = false;
                                // The image is fetched again without pixels or thumbnail just to
                                // read its attributes. The pixel data is loaded later, in
                                // exportExportableStl.
                                cimage = m_App.getImagingProxy().getCImage(
                                        cimage .getImageInfo(),
                                        getPixels, getThumbnail);
                                
                                ImageAttrib commentAttr = cimage.getAttrib(2);
                                String comment = null;  
                                if(commentAttr!=null && commentAttr.getStringValue() != null)
                                    comment = commentAttr.getStringValue();

                                
                                String stlPath = "";
                                
                                // The nanoTime prefix keeps repeated picks of the same scan or
                                // label from sharing a file. For example, comment "Upper" with
                                // fileType "stl" gives <tempdir>123456789_Upper.stl. Without a
                                // string value in attribute 2, the row label is used instead.
                                if(comment!=null)
                                    stlPath = FileTools.getTempDir() + System.nanoTime() + "_" + comment + "." +fileType;
                                else
                                    stlPath = FileTools.getTempDir() + System.nanoTime() + "_"  + stlTypeText + "." + fileType;
                                
                                                                    
                                File output =  new File(stlPath);
                                
                                if(output != null){
                                        
                                    // Nothing is written here. The scan is only queued, and its
                                    // STL is produced from the image in onOK. Choosing a scan
                                    // twice queues two entries, and both are exported.
                                    m_exportableSTLs.add(new ExportableStl(cimage, output));
                                    name.setText(output.getName());
                                    
                                    if(stlType == SELECT_PREP){
                                        m_prepStlPath = stlPath;
                                        
                                    }else if(stlType == SELECT_OPPOSING){
                                        m_opposingStlPath = stlPath;

                                    }else if(stlType == SELECT_CROWN){

                                        if(fileType.equals(FILE_TYPE_STL)){
                                            m_crownStlPath = stlPath;
                                        }
                                        else if(fileType.equals(FILE_TYPE_MARGIN)){
                                            m_crownPtsPath = stlPath;
                                        }

                                    }else if(stlType == SELECT_COPING){

                                        if(fileType.equals(FILE_TYPE_STL)){
                                            m_copingStlPath = stlPath;
                                        }else if(fileType.equals(FILE_TYPE_MARGIN)){
                                            m_copingPtsPath = stlPath;
                                        }
                                    }
                                    else if(stlType == SELECT_MILL_MODEL){

                                        m_millModelStlPath = stlPath;
                                    }       

                                }
                                
                                enableOkIfPossible();
                                
                            }
                            catch (Exception ex) {
                                
                                RxLogWriter.LOG.error(ex);
                            }
                            
                        }
                        
                    }
                }
            });
            
            h = bro.getPreferredSize().height;
            Dimension bd = new Dimension(80, h);
            bro.setMinimumSize(bd);
            bro.setPreferredSize(bd);
            bro.setMaximumSize(bd);
            bro.setSize(bd);
            
            sel.setMinimumSize(bd);
            sel.setPreferredSize(bd);
            sel.setMaximumSize(bd);
            sel.setSize(bd);
            
            browseStlPanel.add(name);
            browseStlPanel.add(bro);
            
            // Margin (pts) rows get an 80 px filler in place of the Select button, matching bd's
            // width, so the columns still line up.
            if(fileType.equals(FILE_TYPE_STL)){
                browseStlPanel.add(sel);
            }else{
                browseStlPanel.add(PanelFactory.createFillerX(80));
            }
            browseStlPanel.setVisible(true);           
            
            return browseStlPanel;
        }
        
        
        @Override
        protected void onOK() {
            
            try {
                
                // Every queued scan is written before m_okToLaunch is set. An export failure
                // inside exportExportableStl is logged there and shows only as a null return. The
                // dialog is disposed whether or not the loop completes.
                for(ExportableStl exportStl : m_exportableSTLs){
                    exportExportableStl(exportStl);
                }
                
                m_okToLaunch = true;
                
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
             
            dispose();
        }

        @Override
        protected int getHelpCode() {
            return 0;
        }
    }

    
    
    
    /**
     * Export stl helper class
     */
    class ExportableStl{
        
        File exportFile;
        CImage cimage;
        
        public ExportableStl(CImage cimage, File exportFile) {
            
            this.cimage = cimage;
            this.exportFile = exportFile;
        }

        public File getExportFile() {
            return exportFile;
        }

        public void setExportFile(File exportFile) {
            this.exportFile = exportFile;
        }

        public CImage getCimage() {
            return cimage;
        }
        
        /**
         * Returns 0 when no image is held.
         */
        public int getImageId(){
            if(cimage != null){
                return cimage.getImageID();
            }
            return 0;
        }
            
    }

    
        
    /**
     * Writes the first active surface overlay of the image to the queued file and returns that
     * file. It returns null when the image has no active overlays, or on any exception, which is
     * logged and not rethrown.
     */
    public File exportExportableStl(ExportableStl exportStl){
        
        RxLogWriter.LOG.info("CAD/CAM, exporting stl: " + exportStl.getExportFile().getPath());
        
        File exportedFile = null;
        
        CImage cimage = exportStl.getCimage();
        
        // fetch the full image with pixels
        boolean getPixels = true, getThumbnail = false;
        try {
            // The earlier fetch skipped pixels, so the full image must be loaded here before its
            // overlay geometry can be read.
            cimage = m_App.getImagingProxy().getCImage(
                                                                cimage .getImageInfo(),
                                                                getPixels, getThumbnail);

            if(cimage.getActiveCSurfaceOverlays() != null && !cimage.getActiveCSurfaceOverlays().isEmpty()){
                
                CSurfaceOverlay profaceSurfaceOverlay = (CSurfaceOverlay) cimage.getActiveCSurfaceOverlays().get(0);

                StlFileWriter.writeSTL(profaceSurfaceOverlay.getVerticesAsPoint3f(), null, 
                                           profaceSurfaceOverlay.getAllIndices(), exportStl.getExportFile());

                exportedFile = exportStl.getExportFile();
            }
            
        } catch (RemoteException e1) {

            RxLogWriter.LOG.error(e1);

        }catch (Exception e1) {
            
            RxLogWriter.LOG.error(e1);
        }
        
        return exportedFile;
    }
    
    
    
    
    
    /**
     * Save the Cad Cam order XML and PDF files as binary images
     */
    @Override
    public CImage[] saveCadCamOrder(CImage caseImage, CImage xmlBinImage, CImage pdfBinImage, File pdfFile, File xmlFile){
        
        if(xmlFile != null && xmlFile.exists()){
            
            xmlBinImage = saveOrderFileAsBinaryImage(caseImage, xmlBinImage, m_patient, xmlFile, ResImg3D.MSG_LAB_ORDER, 140);
        }
        
        if(pdfFile != null && pdfFile.exists()){
            
            
            // The PDF is saved under xmlBinImage, not caseImage. That is the image just created
            // from the XML file, or the image passed in when no XML file exists on disk.
            pdfBinImage = saveOrderFileAsBinaryImage(xmlBinImage, pdfBinImage, m_patient, pdfFile, ResImg3D.MSG_LAB_ORDER + " PDF",  141);
        }
    
        // The order is always XML then PDF. Either entry may be the argument passed in unchanged,
        // including null, when its file is null or missing.
        CImage[] orderObjArray = {xmlBinImage, pdfBinImage};
        
        return orderObjArray;
    }

    @Override
    public IAdminModule getAdminModule() {
        return null;
    }

    @Override
    public boolean hasAdminModule() {
        return false;
    }

    @Override
    public int[] getDisablingPermissionCodes() {
        return new int[]{169};
    }

    @Override
    public int getHelpCode() {
        return 1300;
    }

    @Override
    public JComponent getMainPanel() {
        return this;
    }

    @Override
    public String getName() {
        return "CAD/CAM";
    }

    @Override
    public SwingNode getSwingNode() {
        return m_SwingNode;
    }

    @Override
    public void initModule(IRxApplication app) throws Exception {
        m_App = app;
        // The module registers itself so other modules reach saveCadCamOrder and
        // getSelectedCaseImage through ICadCamServices.
        m_App.registerService(ICadCamServices.class, this);
        // This may be null if no provider is registered. ensure3DModuleInited creates the module
        // on demand in that case.
        m_3DModule = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
        RxLogWriter.LOG.debug("CADCAM MODULE:initModule 3D module = " + m_3DModule);
        m_designLicensed = m_App.isFeatureLicensed(32);
        m_scanLicensed = m_App.isFeatureLicensed(31);
        m_millingLicensed = m_App.isFeatureLicensed(58);
        // The patient-name setting defaults to 0 when unset.
        m_usePatientName = RxSettings.getGN(56, 0);
    }

    @Override
    public void loadServices() {
        m_PermissionService = m_App.getPermissionService();
    }

    @Override
    public boolean needsPatient() {
        return true;
    }
    

    @Override
    public void setPatient(CPatient cpatient) {
        
        // The case list is cleared before the patient changes and rebuilt afterwards. A null
        // patient disables every import, scan, output and export button.
        clearCaseList();        
        m_patient = cpatient;
        m_worklistEntry = null;
        
        updateCaseList();
        boolean enable = (cpatient != null);
        for(AbstractButton bt : m_ImportButtons)
            bt.setEnabled(enable);
        for(AbstractButton bt : m_ScanButtons)
            bt.setEnabled(enable);
        for(AbstractButton bt : m_OutputButtons)
            bt.setEnabled(enable);
        for(AbstractButton bt : m_ExportButtons)
            bt.setEnabled(enable);
    }

    @Override
    public void setSelected() {
    }

    
    @Override
    public void setUser(CUser cuser) {
        m_CUser = cuser;
    }

    private boolean ensure3DModuleInited(){
        
        boolean inited = false;
        {
            boolean is3DModuleEnabled = (CLocalSettings.getIntVal(12) == 1);
            boolean is3DModuleLicensed = m_App.isFeatureLicensed(101);
            // The 3D module is refreshed when it is missing, disabled in local settings or
            // unlicensed. A missing one is created, initialised and given a UI first, then
            // receives the current patient and user. When it exists, is enabled and is licensed,
            // nothing is pushed to it. False is returned only if one of these calls throws.
            if(m_3DModule == null || !is3DModuleEnabled || !is3DModuleLicensed){
                try {
                    
                    if(m_3DModule ==  null){
                        m_3DModule = new Img3DModule();
                        m_3DModule.initModule(m_App);
                        m_3DModule.loadServices();
                        m_3DModule.createUI();
                    }
                    
                    m_3DModule.setPatient(m_patient);
                    m_3DModule.setUser(m_CUser);
                    inited = true;
                    
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
                
            }
            else{
                inited = true;
            }
        }
        
        return inited;
    }
    
    @Override
    public CImage getSelectedCaseImage(){
        
        CImage caseCimage = null;
        
        CadCamCaseTreeNode selectedNode = null;
        
        // get selected node; an action node resolves to its parent case node
        TreePath[] paths = m_ttcr.getSelectionPaths();
        if(paths != null && paths.length > 0){
            
            // With several rows selected, the last path wins. An action node (type 2) stands for
            // its parent case node.
            for(TreePath path : paths){
                selectedNode = (CadCamCaseTreeNode)path.getLastPathComponent();
                
                if(selectedNode.getNodeType() == 2)
                    selectedNode = (CadCamCaseTreeNode)selectedNode.getParent();
            }
            
            // get case image
            if(selectedNode != null){
                caseCimage = selectedNode.getCImage();      
                RxLogWriter.LOG.info("Selected CadCam case for export with image id: " + caseCimage.getImageID());
                
            }
            
        }
        
        return caseCimage;
    }


}
