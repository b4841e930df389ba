package vallanix.patient;
import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.ExportTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.ui.TableModelImages;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import valroro.service.DcmImage;
import sellemex.iclient.IImageLoadListener;
import sellemex.tools.ExportCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CTemplateImage;
import sellemex.types.ToothMask;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Patient Images
 */

public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener {


    IRxApplication m_App;
    TreeTableView<FilesPanelFx.IImage>  table;
    Label firstr;
    Label lastr;
    Label idr;
    Label dobr;
    Label genderr;
    Canvas image;
    TextArea comments;
    CheckBox freeAccess;
    Button edit;
    Button save;

    boolean smileEnabled;

    SwingNode m_SwingNode;
    LinkedList<AbstractButton> m_ImportButtons = new LinkedList<>();
    LinkedList<AbstractButton> m_2DButtons = new LinkedList<>();
    LinkedList<AbstractButton> m_3DButtons = new LinkedList<>();
    LinkedList<AbstractButton> m_CADCAMButtons = new LinkedList<>();
    LinkedList<AbstractButton> m_ModelsButtons = new LinkedList<>();
    LinkedList<AbstractButton> m_ExportButtons = new LinkedList<>();
    javafx.scene.control.ContextMenu importMenu;

    /**
     * Runs on the FX thread. When feature 153 is licensed, the import goes straight to Smile
     * Design and no menu is shown. Otherwise a second call while the menu is showing just hides
     * it, so the button toggles the menu.
     */
    private void onImport() {
        Platform.runLater(()->{
            // Smile Design
            if(m_App.isFeatureLicensed(153)){
                smileDesignImport(m_App);
                return ;
            }
            if( importMenu != null && importMenu.isShowing() ) {
                importMenu.hide();
                return ;
            }

            // The menu is rebuilt on every opening, so license changes take effect the next time
            // it is shown.
            importMenu = new javafx.scene.control.ContextMenu();
            //Menus erzeugen
            MenuItem import2DItem = new MenuItem(ResBase.L_2D_IMPORT);
            UsageTrackingTools.register(import2DItem,"2D Import");
            import2DItem.setOnAction((ActionEvent event)->{
                _lambda$null$50(event);
            });

            MenuItem importSDItem = new MenuItem(ResBase.L_SMILE_DESIGN_IMPORT);
            UsageTrackingTools.register(importSDItem,"Smile Design Import");
            importSDItem.setOnAction((ActionEvent event)->{
                _lambda$null$51(event);
            });

            MenuItem import3DItem = new MenuItem(ResBase.L_3D_IMPORT);
            UsageTrackingTools.register(import3DItem, "3D Import");
            import3DItem.setOnAction((ActionEvent event)->{
                _lambda$null$52(event);
            });

            javafx.scene.control.MenuItem importModelsItem = null;
            {
                boolean LICENSE_MODELS_active = modelsModuleLicensedAndAllowed(m_App);

                if(LICENSE_MODELS_active){
                    importModelsItem = new MenuItem(ResBase.L_MODEL_ANALYSER_IMPORT);
                    UsageTrackingTools.register(importModelsItem, "Models Import");
                    importModelsItem.setOnAction((ActionEvent event)->{
                        _lambda$null$53(event);
                    });
                }
            }

            MenuItem importDICOMDIRItem = new MenuItem("DICOMDIR");
            UsageTrackingTools.register(importDICOMDIRItem, "DICOMDIR");
            importDICOMDIRItem.setOnAction((ActionEvent event)->{
                _lambda$null$54(event);
            });

            //Liste der MenuItems
            ArrayList<MenuItem> menuItems = new ArrayList<>();
            // The order of these first entries is relied on below: index 2 is the first separator,
            // where the Smile Design entries are inserted.
            java.util.Collections.addAll(menuItems, new MenuItem[]{
                import2DItem, import3DItem,new SeparatorMenuItem(), importDICOMDIRItem , new SeparatorMenuItem()
            } );

            boolean designLicensed = m_App.isFeatureLicensed(32);
            boolean scanLicensed = m_App.isFeatureLicensed(31);
            boolean millingLicensed = m_App.isFeatureLicensed(58);
            boolean anyCadCamLicenseActive = designLicensed || scanLicensed || millingLicensed;

            // CAD/CAM Cases - only if design or scan license is active
            if(designLicensed || scanLicensed ){
                MenuItem importCADCAMItem = new MenuItem(ResBase.L_CADCAM_CASES);
                UsageTrackingTools.register(importCADCAMItem, "CAD/CAM Cases");
                importCADCAMItem.setOnAction((ActionEvent event)->{
                    _lambda$null$56(event);
                });
                menuItems.add( importCADCAMItem );
            }

            // Import STL - only if design license is active
            if(designLicensed){
                MenuItem importCADModelItem = new MenuItem(ResBase.L_STLS_FOR_CADCAM);
                UsageTrackingTools.register(importCADModelItem, "CAD/CAM STL for Design");
                importCADModelItem.setOnAction((ActionEvent event) -> {
                    _lambda$null$58(event);
                });
                menuItems.add( importCADModelItem );
            }

            // Import STL for Milling - only if design or milling license is active
            if(designLicensed || millingLicensed ){
                MenuItem importMillingItem = new MenuItem(ResBase.L_STL_FOR_CADCAM_MILL);
                UsageTrackingTools.register(importMillingItem, "CAD/CAM STL for Milling");
                importMillingItem.setOnAction((ActionEvent event) ->{
                    _lambda$null$60(event);
                });
                menuItems.add( importMillingItem);
            }

            // Each of the three licenses adds at least one CAD/CAM entry above, so this separator
            // never stands alone.
            if(anyCadCamLicenseActive){
                menuItems.add(new SeparatorMenuItem());
            }

            if(importModelsItem != null){
                menuItems.add(importModelsItem);
                menuItems.add(new SeparatorMenuItem());
            }

            MenuItem importAttachment = new MenuItem(ResBase.L_ATTACHMENTS);
            UsageTrackingTools.register(importAttachment, "ResBase.L_ATTACHMENTS");
            importAttachment.setOnAction((ActionEvent event)->{
                _lambda$null$61(event);
            } );
            menuItems.add(importAttachment);


            // This local shadows the field of the same name. Feature 153 already returned at the
            // top, so only feature 152 can make this true here.
            boolean smileEnabled = m_App.isFeatureLicensed(152) || m_App.isFeatureLicensed(153);
            if(smileEnabled) {
                // Inserting at 2 and then 3 turns [2D, 3D, separator, DICOMDIR, ...] into [2D, 3D,
                // separator, Smile Design, separator, DICOMDIR, ...]. This must run after the base
                // list is filled and before anything else is inserted ahead of index 3.
                menuItems.add(2, new SeparatorMenuItem());
                menuItems.add(3, importSDItem);
            }


            //Liste der MenuItems dem ContextMenu zuweisen
            importMenu.getItems().addAll(menuItems);

            // The menu opens on the left side of the Swing node, offset by 180 and 80 pixels.
            importMenu.show(m_SwingNode, Side.LEFT, 180, 80);
          });
    }

    private void onExport() {
        // Permission is checked on the calling thread, before any FX work is queued.
        if(!m_App.getPermissionService().authorizedForExport()){
            RxLogWriter.LOG.info("User has no permission to export images, aborting generic export...");
            return;
        }

        Platform.runLater(()->{
        final int EXPORT_2D = 1;
        final int EXPORT_3D = 2;
        final int EXPORT_3D_MODEL = 3;
        final int EXPORT_CADCAM = 4;
        final int EXPORT_ORTHO = 5;
        
        int exportType = -1;

        // see which node in the table is selected
        TreeItem<IImage> item = table.getSelectionModel().getSelectedItem();
        if(item == null){
            RxLogWriter.LOG.debug("Nothing selected to export...");
            return;
        }

        // get image associated
        CDecodedImage cdiSelected = item.getValue().getCDImage();
        CImage cimageSelected = cdiSelected.getCImage();

        // Order matters: type 9 with subtype 130 is kept out of this branch so it reaches the
        // CAD/CAM branch. Type 5 counts as 2D only for subtype 2 and as 3D only for subtype 1. Any
        // other type 5 subtype ends in the unsupported message.
        if((cimageSelected.getImageType() == 9 && cimageSelected.getImageSubType() != 130)
                || cimageSelected.getImageType() == 2 || cimageSelected.getImageType() == 3
                || cimageSelected.getImageType() == 1 || cimageSelected.getImageType() == 4
                || (cimageSelected.getImageType() == 5 && cimageSelected.getImageSubType() == 2)){
            exportType = EXPORT_2D;

        } else if(cimageSelected.getImageType() == 5 && cimageSelected.getImageSubType() == 1){
            exportType = EXPORT_3D;

        } else if(cimageSelected.getImageType() == 8){
            exportType = EXPORT_3D_MODEL;

        } else if (cimageSelected.getImageType() == 9 && cimageSelected.getImageSubType() == 130) {
            exportType = EXPORT_CADCAM;

        } else if( cimageSelected.getImageType() == 12) {
            exportType = EXPORT_ORTHO;
            RxLogWriter.LOG.info("Quick export not implemented for image type: " + cimageSelected.getImageType() + "  : " + cimageSelected.getImageSubType());
            // Dialogs go through the Swing event thread because this code runs on the FX thread
            // and the owner is the Swing main frame.
            SwingUtilities.invokeLater(()->{
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.MSG_MA_QUICK_EXPORT_NOT_SUPPORTED,
                        ResBase.L_EXPORT, JOptionPane.INFORMATION_MESSAGE);
            });
            return;
            
        } else { 
            RxLogWriter.LOG.info("Quick export not implemented for image type: " + cimageSelected.getImageType() + "  : " + cimageSelected.getImageSubType());
            SwingUtilities.invokeLater(()->{
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.MSG_QUICK_EXPORT_NOT_SUPPORTED,
                        ResBase.L_EXPORT, JOptionPane.INFORMATION_MESSAGE);
            });
            return;
        }

        //Einstellungen
        String oldFolder = CLocalSettings.getStringVal(1410);
        
        // create file chooser
        FileChooser fileChooser = new FileChooser();

        // check for old folder
        if (oldFolder != null) {
            // Setting 1410 holds the folder of the last export. A stored path that is no longer a
            // directory is ignored.
            File oldDir = new File(oldFolder);
            if (oldDir.isDirectory()) {
                fileChooser.setInitialDirectory(oldDir);
            }
        }

        fileChooser.setTitle(ResBase.MSG_CHOOSE_TARGET_FOLDER_AND_FILE);
        // No owner window is passed, so the dialog is not tied to the main frame.
        File file = fileChooser.showSaveDialog(null);

        if (file == null) {
            RxLogWriter.LOG.debug("File Export: no target file selected");
            return ;
        }

        //Folder
        String exportFolder = file.getParent();

        // save the new folder if necessary
        if (!exportFolder.equals(oldFolder)) {
            // The folder is stored only when it changed and a client workstation is known. A
            // failed store is logged, and the export still goes ahead.
            LocalSetting localSetting = new LocalSetting();
            localSetting.setStringValue(exportFolder);
            try {
                if (m_App.getClientWorkstation() != null) {
                    int deviceId = m_App.getClientWorkstation().getDeviceID();
                    DbTools.updateSetting(m_App.getBaseProxy(), 1410, deviceId, localSetting);
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }

        // When global setting 56 is 1, files go into a subfolder named LAST_FIRST, with both names
        // uppercased and trimmed. For example, last name " Ab " and first name "cd" give AB_CD. A
        // missing last name gives "_CD". If both names are missing, no subfolder is used.
        boolean usePatientName = RxSettings.getGN(56, 0) == 1;
        if (usePatientName) {
            String patientName = "";

            if (m_CPatient.getLastName() != null) {
                patientName += m_CPatient.getLastName().toUpperCase().trim();
            }

            if (m_CPatient.getFirstName() != null) {
                patientName += "_" + m_CPatient.getFirstName().toUpperCase().trim();
            }

            if (patientName != null && patientName.length() > 0) {
                exportFolder += (FileTools.getFileSeparator() + patientName);

                File exportDir = new File(exportFolder);
                if (!exportDir.exists() || !exportDir.isDirectory()) {
                    exportDir.mkdirs();
                }
            }
        }        

        // build the name of the file
        String fileName = file.getName();

        // the format for the suffix
        String suff = "dcm";
        // The suffix is the stored image format in lower case, or "dcm" when none is stored.
        if(cdiSelected.getImageInfo().getImageFormat() != null
                && !cdiSelected.getImageInfo().getImageFormat().isEmpty()) {
            suff = cdiSelected.getImageInfo().getImageFormat().toLowerCase(Locale.ROOT);
        }

        // build full path for the file to write
        String fileNameWithoutSuffix = fileName;

        // all uppercase VS all lowercase
        if (fileName.toLowerCase(Locale.ROOT).endsWith("." + suff)) {
            // The suffix check ignores case. With format PNG, "scan.PNG" keeps its name and gives
            // the base "scan", while "scan" becomes "scan.png".
            fileNameWithoutSuffix = fileName.substring(0, fileName.lastIndexOf("."));
        } else {
            fileNameWithoutSuffix = fileName;
            fileName += ("." + suff);
        }

        // This uses exportFolder, which may now include the patient subfolder. The file can
        // therefore end up one level below the folder picked in the dialog.
        String imagePath = exportFolder + FileTools.getFileSeparator() + fileName;
        File imageFile = new File(imagePath);
        imageFile.getParentFile().mkdirs();

        // CAD/CAM cases go through the same generic 2D export. 3D models get only the base name
        // and are written into the folder. Type 12 and unsupported types never reach this point.
        switch(exportType){
            case EXPORT_2D: ExportTools.export2DViaGenericExport(m_App, m_CPatient, cdiSelected,exportFolder,fileName,fileNameWithoutSuffix, imagePath, suff, imageFile); break;
            case EXPORT_3D: ExportTools.export3DViaGenericExport(m_App, m_CPatient, cdiSelected,exportFolder,fileName,fileNameWithoutSuffix, imagePath); break;
            case EXPORT_3D_MODEL:ExportTools.export3DModel(m_App, m_CPatient, cdiSelected, exportFolder, fileNameWithoutSuffix);break;
            case EXPORT_CADCAM:ExportTools.export2DViaGenericExport(m_App, m_CPatient, cdiSelected,exportFolder,fileName,fileNameWithoutSuffix, imagePath, suff, imageFile);break;
        }

        });
    }

    private CUser m_CUser;
    CPatient m_CPatient;

    /**
     * The user is stored before the GUI check, so a later setPatient applies it once the controls
     * exist.
     */
    public void setUser(CUser user) {
        m_CUser = user;

        if( edit == null ){
            RxLogWriter.LOG.debug("FilesPanelFx:setUser:Fx GUI not yet initialized");
            return ;
        }

        // Permission 55 allows editing for any patient. Permission 53 allows it only for a patient
        // assigned to this user. No user, no patient under 53, or neither permission disables edit
        // and save.
        boolean disable;
        if( m_CUser == null )
            disable = true;
        else if( m_CUser.hasPermission(55) )
            disable = false;
        else if( m_CUser.hasPermission(53) ) {
            if( m_CPatient == null )
                disable = true;
            else
                disable = ! m_CPatient.isAssignedTo(m_CUser.getPersonID());
        } else {
            disable = true;
        }

        Platform.runLater(()->{
            edit.setDisable(disable);
            save.setDisable(disable);
        });
    }


    /**
     * Writes volumeImage as DICOM under pathName for the patient of exportCase, not the current
     * patient. It returns the names DcmImage.saveImage reports. A client workstation is required,
     * since its device ID selects the AE title.
     */
    public LinkedList<String> exportDcmImageToFile(boolean anonymize,
                                                   boolean anonymizeNameOnly,
                                                   ExportCase exportCase,
                                                   int nCompressMode,
                                                   boolean enhancedCT,
                                                   CStudy cstudy,
                                                   String pathName,
                                                   CDecodedImage volumeImage
                                                  ) throws Exception {

        boolean useProcessedImage = true;
        boolean sendVOI_LUT = false;
        String[] forcedSOPClasses = null;
        String[] forcedModalities = null;

        Device m_ClientWorkstation = m_App.getClientWorkstation();
        String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());

        LinkedList<String> exportedNames = DcmImage.saveImage(clientAeTitle, exportCase.getCpatient(),
                volumeImage,
                useProcessedImage,
                enhancedCT,
                cstudy,
                pathName,
                null,
                false,
                false,
                anonymize,
                1,
                anonymizeNameOnly,
                sendVOI_LUT,
                forcedSOPClasses,
                forcedModalities,
                null,
                nCompressMode, null);
        return exportedNames;
    }

    public void setPatient(CPatient cpatient) {
        // Filters are reset only when clearing the patient, and before the field changes.
        if( cpatient == null ){
            resetFilters();
        }
        m_CPatient = cpatient;
        // Swing buttons are enabled on the Swing event thread and the FX controls below on the FX
        // thread. Both follow whether a patient is set.
        SwingUtilities.invokeLater( ()->{
            boolean enabled = cpatient != null;
            for( AbstractButton b : m_ImportButtons )
                b.setEnabled(enabled);
            for( AbstractButton b : m_2DButtons )
                b.setEnabled(enabled);
            for( AbstractButton b : m_3DButtons )
                b.setEnabled(enabled);
            for( AbstractButton b : m_CADCAMButtons )
                b.setEnabled(enabled);
            for( AbstractButton b : m_ModelsButtons )
                b.setEnabled(enabled);
            for( AbstractButton b : m_ExportButtons )
                b.setEnabled(enabled);
        } );

        Platform.runLater(()->{
        if( cpatient == null ){
            firstr.setText("");
            lastr.setText("");
            idr.setText("");
            dobr.setText("");
            genderr.setText("");
            comments.setText("");
            freeAccess.setSelected(false);
            // Filling the canvas with white removes the previous patient's picture.
            GraphicsContext gc = image.getGraphicsContext2D();
            gc.setFill(Color.WHITE);
            gc.fillRect(0,0,image.getWidth(),image.getHeight());
        } else {
            firstr.setText( cpatient.getFirstName() );
            lastr.setText( cpatient.getLastName() );
            idr.setText( cpatient.getDispID(0) );
            dobr.setText( cpatient.getBirthDate() );
            genderr.setText( cpatient.getGender() );
            String com;
            if( (com = cpatient.getAttribString(31)) != null )
                comments.setText(com);
            else
                comments.setText("");
            Integer fa = (Integer)cpatient.getAttribInteger(32);
            // A null attribute 32 counts as no free access, and any nonzero value checks the box.
            freeAccess.setSelected( fa != null && fa != 0 );
            updatePatientImage(cpatient);
        }

        disableFilters();
        // setUser runs again because permission 53 depends on whether this patient is assigned to
        // the user. Edit and save must be re-evaluated on every patient change.
        setUser(m_CUser);
        updateImageList();
      });
    }

    /**
     * Builds one table row for an image. addInfo, if given, is prepended to the info text with no
     * separator.
     */
    private FilterableTreeItem<FilesPanelFx.IImage> treeItemFromImage( final CDecodedImage cdi, String addInfo ) {
        int[] dates = RxTimeTools.dateArrFromInt(cdi.getImageInfo().getImageDate());//Datum
        LocalDate date;
        try{
            // The month from dateArrFromInt is shifted by one because the array holds it
            // zero-based. An invalid date falls back to today.
            date = LocalDate.of(dates[0],dates[1]+1,dates[2]);
        }catch( Exception e ){
            date = LocalDate.now();
        }
        int[] times = RxTimeTools.timeArrFromInt(cdi.getImageInfo().getImageTime());//Zeit
        LocalDateTime dt1 = date.atTime(times[0], times[1], times[2]);

        dates = RxTimeTools.dateArrFromInt(cdi.getCImage().getUpdatedDate());//Datum
        try{
            date = LocalDate.of(dates[0],dates[1]+1,dates[2]);
        }catch( Exception e ){
            date = LocalDate.now();
        }
        times = RxTimeTools.timeArrFromInt(cdi.getCImage().getUpdatedTime());//Zeit
        LocalDateTime dt2;
        try{
            // An invalid update time falls back to midnight of the update date.
            dt2 = date.atTime(times[0], times[1], times[2]);
        }catch( Exception e ){
            dt2 = date.atStartOfDay();
        }

        String comments = cdi.getCImage().getStringAttrib(2);

        ToothMask tm = new ToothMask(cdi.getCImage().getImageInfo().getToothMask()); 
        String toothSites = tm.makeQuadString(RxSettings.getGN(100,0));

        String eval = cdi.getEvaluationText();

        String diag = cdi.getCImage().getDiagnose();
        String info = "";

        // This array is indexed by image type 0 to 12. Type 9999 is a study thumbnail and is
        // handled separately; any other type outside 0 to 12 throws here.
        String[] types = new String[]{ " ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT, "CR", "OTHER", RxText.L_SURFACE, RxText.L_ATTACHMENT, RxText.L_CALIBRATION, RxText.L_TISSUE_SEGMENT, RxText.L_MODEL_CASE };

        String imageRefText;
        // study thumbnail page
        if( cdi.getImageType() == 9999 ){
            imageRefText = ResImg.L_STUDY;
            // Info reads e.g. "3/5" plus the images label. The first number counts images placed
            // in all templates; the second counts only non-void template slots.
            int template_slots = 0, images_in_study = 0;
            for( CTemplateImage cti : cdi.getThumbnailLinkedStudy().getCTemplateImages() ){
                if( cti.getCStudyImages() != null ){
                    images_in_study += cti.getCStudyImages().size();
                }
                if( !cti.isVoid() ){
                    template_slots++;
                }
            }
            info = images_in_study + "/" + template_slots + " " + ResBase.L_IMAGES;
        } else {
            info = TableModelImages.getImageInfoText(cdi);
            imageRefText = types[cdi.getImageType()];
        }
        // Type 9 with subtype 130 is labelled as a CAD/CAM case instead of taking the type 9
        // label.
        if( cdi.getImageType() == 9){
            if( cdi.getImageInfo().getImageSubType() == 130 )
                imageRefText = RxText.L_CADCAM_CASE;
        }

        boolean subTypeCephTracing = cdi.getImageInfo().getImageSubType() == 120;

        imageRefText = subTypeCephTracing ? imageRefText +" " + RxText.L_CEPH_TRACING: imageRefText;
        // For type 5, subtype 1 appends " 3D" and any other subtype appends " 2D".
        if( cdi.getImageType() == 5){
            if( cdi.getImageInfo().getImageSubType() == 1 )
                imageRefText += " 3D";
            else
                imageRefText += " 2D";
        }

        IImage image = new IImage( imageRefText, dt1, dt2, comments, toothSites, eval, diag, addInfo != null ? addInfo+info : info );
        image.setCDImage(cdi);
        FilterableTreeItem<IImage> titem = new FilterableTreeItem<IImage>(image);
        return titem;
    }
   
}
