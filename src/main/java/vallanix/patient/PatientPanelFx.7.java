package vallanix.patient;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResPermission;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.UITools;
import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;
import valroro.types.CQREntry;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.StudyImage;

import obrera.tools.TimeTools;
import solmetra.types.CPatient;

/**
 * Builds the patient table and the DICOM worklist and query/retrieve views. Swing dialogs and
 * panels are reached through SwingUtilities.invokeLater, and JavaFX controls are updated through
 * Platform.runLater.
 */
public class PatientPanelFx implements IPatientPanelFx {

    IRxApplication m_App;

    /**
     * m_CDicomAe is the worklist AE and m_QRCDicomAe the query/retrieve AE; each has its own
     * selection dialog.
     */
    TableView<Worklist> m_WorklistTableView;
    TableView<QREntry> m_QRTableView;
    CDicomAe m_CDicomAe;
    CDicomAe m_QRCDicomAe;

    DicomQRPanel m_DicomQRPanel;

    TextField m_QRIDTF;
    TextField m_QRLastNameTF;

    /**
     * Decoded images keyed by image ID.
     */
    Hashtable<Integer, CDecodedImage> m_CDImages;

    /**
     * Mutable flag holder, so a flag set after a lambda or thread has captured the holder is still
     * seen through the same object.
     */
    private class BooleanWrapper {
        boolean value = false;
    }

    /**
     * Sets the cancel flag before joining; the loader must poll the flag, or join() waits for it
     * to finish all its work. Blocks the caller until the thread ends. If the wait is interrupted,
     * this only logs and returns, and the thread may still be running.
     */
    private static void cancelThumbnailLoaderThread(Thread thumbnailLoader, BooleanWrapper cancellationRequest) {
        cancellationRequest.value = true;
        try {
            RxLogWriter.LOG.info("Wait thumbnail loader thread to die..");
            thumbnailLoader.join();
            RxLogWriter.LOG.info("..thumbnail loader thread died");
        } catch (InterruptedException e) {
            RxLogWriter.LOG.error(e.getMessage());
        }
    }

    /**
     * Fetch template's images and attach to CStudy
     *
     * @param cstudy
     * @return tooth mask
     */
    protected int attachStudyImages(CStudy cstudy) {
        // Returns the OR of the tooth masks of every image attached, e.g. masks 0b0011 and 0b0100
        // give 0b0111. Returns 0 when the template has no images or no image could be fetched.
        CTemplate ctemplate = cstudy.getCTemplate();
        LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
        if (ctemplateImages == null) {
            // no study images
            return 0;
        }
        int mask = 0;
        // iterate imagetypes
        for (CTemplateImage ctimage : ctemplateImages) {
            LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
            for (CStudyImage csimage : cstudyImages) {

                // get one imageref for each imageid
                StudyImage simage = csimage.getStudyImage();

                int id = simage.getImageID();

                ctimage.getImageType();

                // Images already in m_CDImages are reused; only missing IDs go to the server.
                // Images fetched here are not put into m_CDImages.
                CDecodedImage cdimage = m_CDImages.get(id);
                // if not yet in the m_CDImage, fetch from server
                if (cdimage == null) {
                    try {
                        ImageInfo im = new ImageInfo();
                        im.setImageID(id);
                        // Only a thumbnail is requested, which is enough for the study preview.
                        boolean getImageAsThumbnail = true;
                        CImage cim = m_App.getImagingProxy().getCImage(im, false, getImageAsThumbnail);
                        cdimage = new CDecodedImage(cim);
                    } catch (Exception e) {
                        // A failed fetch only skips this image: it stays unattached and adds
                        // nothing to the mask.
                        RxLogWriter.LOG.error("Error fetching study image from server " + id);
                    }
                }
                if (cdimage != null) {
                    RxLogWriter.LOG.debug("PatientPanelFx:attachStudyImages:attaching:" + id + ":to:" + cstudy.getStudyID() + ":" + cstudy.getCTemplate().getTemplate().getDescription());
                    // assign image back
                    csimage.setCDecodedImage(cdimage);
                    // pick tooth mask
                    mask |= cdimage.getImageInfo().getToothMask();
                }
            }
        }

        return mask;
    }

    private void _lambda$null$91(CPatient patient, ImageInfo info, MouseEvent me) {
        selectPatient(patient, info, true, null);
    }

    /**
     * Mouse-exit effect: scales back to 1.00 over 50 ms, starting from the current scale, so an
     * unfinished enlarge is reversed smoothly.
     */
    private static void _lambda$null$90(VBox image, MouseEvent me) {
        Timeline timeline = new Timeline();
        KeyFrame key = new KeyFrame(
                Duration.millis(50),
                new KeyValue[]{
                    new KeyValue(
                            image.scaleXProperty(),
                            1.00,
                            Interpolator.EASE_IN),
                    new KeyValue(
                            image.scaleYProperty(),
                            1.00,
                            Interpolator.EASE_IN)});
        timeline.getKeyFrames().add(key);
        timeline.play();
    }

    /**
     * Mouse-enter effect: enlarges the tile to 105% over 50 ms.
     */
    private static void _lambda$null$89(VBox image, MouseEvent me) {
        Timeline timeline = new Timeline();
        KeyFrame key = new KeyFrame(
                Duration.millis(50),
                new KeyValue[]{
                    new KeyValue(
                            image.scaleXProperty(),
                            1.05,
                            Interpolator.EASE_IN),
                    new KeyValue(
                            image.scaleYProperty(),
                            1.05,
                            Interpolator.EASE_IN)});
        timeline.getKeyFrames().add(key);
        timeline.play();
    }

    /**
     * Runs when the parent changes, so the DICOM panels are only built once the view is placed in
     * the scene.
     */
    private void _lambda$createDICOMQR$79(ObservableValue observable, Parent oldValue, Parent newValue) {
        // we init dicom panels on demand
        RxLogWriter.LOG.debug("PatientPanelFx:createDICOMQR:Shown first time, creating panels");
        createDICOMQRPanel();
    }

    private void _lambda$createDICOMQR$78(ActionEvent ae) {
        // show QR edit dialog for selected entry
        QREntry sel = m_QRTableView.getSelectionModel().getSelectedItem();
        if (sel != null) {
            SwingUtilities.invokeLater(() -> {
                m_DicomQRPanel.setUser(m_App.getCurrentUser());
                m_DicomQRPanel.doStudyDlg(sel.m_QREntry);
            });
        } else {
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(m_App.getMainFrame(),
                        ResResource.MSG_PLEASE_SELECT_ROW, null, // The title of the dialog
                        JOptionPane.PLAIN_MESSAGE
                );
            });
        }
    }

    private void _lambda$createDICOMQR$75(ActionEvent ae) {
        QREntry sel = m_QRTableView.getSelectionModel().getSelectedItem();
        if (sel != null) {
            SwingUtilities.invokeLater(() -> {
                // Ensures the panel exists before retrieving, since the view may be used before it
                // was ever shown.
                createDICOMQRPanel();
                m_DicomQRPanel.doRetrieve(sel.m_QREntry);
            });
        } else {
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(m_App.getMainFrame(),
                        ResResource.MSG_PLEASE_SELECT_ROW, null, // The title of the dialog
                        JOptionPane.PLAIN_MESSAGE
                );
            });
        }
    }

    private void _lambda$createDICOMQR$72(ActionEvent ae) {
        // Checked on the FX thread before any Swing work; without permission 152 the query is
        // never issued.
        if (!m_App.getPermissionService().checkPermission(152)) {
            Alert alert = new Alert(
                    Alert.AlertType.ERROR,
                    ResImg.M_NO_APPROVAL,
                    new ButtonType[0]);
            alert.showAndWait();
            return;
        }
        createDICOMQRPanel();
        SwingUtilities.invokeLater(() -> {
            // complete our qr panel fields, and then search
            m_DicomQRPanel.m_LastNameField.setText(m_QRLastNameTF.getText());
            m_DicomQRPanel.m_PersonIdField.setText(m_QRIDTF.getText());
            ArrayList<CQREntry> qrEntries = m_DicomQRPanel.doQuery();
            // check result..
            if (qrEntries != null && qrEntries.size() > 0) {
                ObservableList<QREntry> list = FXCollections.observableArrayList();
                for (CQREntry qr : qrEntries) {
                    // dob
                    LocalDate date = null;
                    try {
                        int cdob = qr.getCPatient().getBirthDateAsInt();
                        // A birth date of 0 or less means none; the date then stays null, and any
                        // conversion failure also leaves it null.
                        if (cdob > 0) {
                            int[] dates = RxTimeTools.dateArrFromInt(cdob);
                            // One is added to the middle element because LocalDate months run 1 to
                            // 12 and this element is treated as zero based: 0 becomes January.
                            date = LocalDate.of(dates[0], dates[1] + 1, dates[2]);
                        }
                    } catch (Exception e) {
                    }
                    // numstudies, from the tag or else calculated
                    String numbOfStudies = qr.getNumberOfStudiesFromTag();
                    // A missing or empty study count tag falls back to the calculated count.
                    if (numbOfStudies == null || numbOfStudies.length() <= 0) {
                        numbOfStudies = ((Integer) qr.getCalculatedNumberOfStudies()).toString();
                    }

                    QREntry e = new QREntry(qr.getCPatient().getDispID(0), qr.getCPatient().getLastName(), qr.getCPatient().getFirstName(), date, numbOfStudies, qr.getImageStatus() ? ResResource.L_AVAILABLE : ResResource.L_NOT_AVAILABLE);
                    // keep ptr
                    e.m_QREntry = qr;
                    list.add(e);
                }
                synchronized (m_QRTableView) {
                    m_QRTableView.setItems(list);
                }
            } else {
                synchronized (m_QRTableView) {
                    // An empty or null result clears the table rather than leaving the previous
                    // result.
                    m_QRTableView.setItems(null);
                }
            }
        }
        );
    }

    private void _lambda$createDICOMQR$70(TextField qraetitler, TextField caetitler, String clientAeTitle, ActionEvent ae) {
        SwingUtilities.invokeLater(() -> {
            ArrayList<CDicomAe> aeList = null;
            DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(
                    m_App.getMainFrame(),
                    null,
                    ResResource.MSG_SELECT_WORKLIST,
                    m_App.getBaseProxy(),
                    m_App.getImagingProxy(),
                    aeList,
                    m_QRCDicomAe);
            // The return value is read right after setVisible, so this relies on the dialog
            // blocking until it is closed.
            aeDlg.setVisible(true);
            if (aeDlg.getReturnValue() == JOptionPane.OK_OPTION) {
                // The chosen AE is applied on the FX thread because the title fields are JavaFX
                // controls.
                Platform.runLater(() -> {
                    CDicomAe cae = aeDlg.getSelectedAe();
                    if (cae != null) {
                        m_QRCDicomAe = cae;
                        // treat selection
                        onQRAeChanged();
                        qraetitler.setText(m_QRCDicomAe.getAe().getAeTitle());
                        // check for linkedAE
                        if (m_QRCDicomAe.getIntAttrib(300) > 0) {
                            // take from settings
                            String serverAeTitle = RxSettings.getGS(174, "ROMEXIS_SCU");
                            caetitler.setText(serverAeTitle);
                        } else {
                            caetitler.setText(clientAeTitle);
                        }
                        // edit panel from new AETs
                        createDICOMQRPanel();
                    }
                });
            }
        });
    }

    private void _lambda$createDICOMWorklist$54(DatePicker dobr, DatePicker startfromr, DatePicker starttor, ComboBox modalityd, TextField firstr, TextField lastr, TextField idr, TextField saetitler, TextField accessionr, TextField caetitler, ActionEvent ae) {
                // capture fields
                LocalDate ld;

                // dob
                ld = dobr.getValue();
                // Empty date pickers give 0, which is sent as "not set" for birth date and start
                // range.
                int dob = 0;
                if (ld != null) {
                    dob = TimeTools.getDateInt(ld.getYear(), ld.getMonthValue(), ld.getDayOfMonth());
                }
                // startfrom
                ld = startfromr.getValue();
                int start = 0;
                if (ld != null) {
                    start = TimeTools.getDateInt(ld.getYear(), ld.getMonthValue(), ld.getDayOfMonth());
                }
                // startto
                ld = starttor.getValue();
                int stop = 0;
                if (ld != null) {
                    stop = TimeTools.getDateInt(ld.getYear(), ld.getMonthValue(), ld.getDayOfMonth());
                }
                // modality
                String mod = null;
                // index
                int index = modalityd.getSelectionModel().getSelectedIndex();
                // Index 0 of the modality box means no modality filter, so mod stays null.
                if (index > 0) {
                    mod = (String) modalityd.getValue();
                }

                // issue query, use fields from above
                onMakeWorklistQuery(
                        firstr.getText(),
                        lastr.getText(),
                        idr.getText(),
                        dob,
                        saetitler.getText(),
                        accessionr.getText(),
                        mod,
                        start,
                        stop,
                        caetitler.getText());
    }

    private void _lambda$createDICOMWorklist$53(ActionEvent ae) {
        // retrieve row from worklist and hand it over for selection
        Worklist wl = m_WorklistTableView.getSelectionModel().getSelectedItem();
        // With no row selected nothing happens, and no message is shown.
        if (wl != null) {
            CWorklistEntry cwl = wl.m_WorklistEntry;
            boolean hideConflict = false;
            // With attribute 301 set on the worklist AE, conflicts are hidden when the entry is
            // selected.
            if (m_CDicomAe.getIntAttrib(301) > 0) {
                // hide conflicts flag
                hideConflict = true;
            }
            WorklistPanel.onSelectWorklistEntry(
                    m_App,
                    m_App.getMainFrame(),
                    cwl,
                    hideConflict);
        }
    }

    private void _lambda$createDICOMWorklist$52(ActionEvent ae) {
        // keep dialog active, just clear the current result
        m_WorklistTableView.setItems(null);
    }

    private void _lambda$createDICOMWorklist$51(TextField waetitler, TextField caetitler, String clientAeTitle, ComboBox modalityd, ActionEvent ae) {
        SwingUtilities.invokeLater(() -> {
            ArrayList<CDicomAe> aeList = null;
            DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(
                    m_App.getMainFrame(),
                    null,
                    ResResource.MSG_SELECT_WORKLIST,
                    m_App.getBaseProxy(),
                    m_App.getImagingProxy(),
                    aeList,
                    m_CDicomAe);
            aeDlg.setVisible(true);
            if (aeDlg.getReturnValue() == JOptionPane.OK_OPTION) {
                Platform.runLater(() -> {
                    CDicomAe cae = aeDlg.getSelectedAe();
                    if (cae != null) {
                        // The selected AE replaces the worklist AE for later queries and for the
                        // hide-conflicts check.
                        m_CDicomAe = cae;
                        waetitler.setText(m_CDicomAe.getAe().getAeTitle());
                        // check for linkedAE
                        if (m_CDicomAe.getIntAttrib(300) > 0) {
                            // take from settings
                            String serverAeTitle = RxSettings.getGS(174, "ROMEXIS_SCU");
                            caetitler.setText(serverAeTitle);
                        } else {
                            caetitler.setText(clientAeTitle);
                        }
                        // default modality
                        String defaultModality = m_CDicomAe.getStringAttrib(302);
                        if (defaultModality != null && modalityd != null) {
                            // update widget as well
                            UITools.setComboBoxSelection(modalityd, DcmConstants.QUERY_MODALITIES, defaultModality);
                        }
                    }
                });
            }
        });
    }

    private void _lambda$createDICOMWorklist$48(TextField saetitler, ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // update local settings
        if (!newValue.booleanValue()) {
            RxLogWriter.LOG.debug("PatientPanelFx:createDICOMWorklist:ScheduledAeField:focusLost:update local setting");
            LocalSetting newSetting = new LocalSetting();
            newSetting.setUpdatedBy(m_App.getCurrentUser().getPersonID());
            newSetting.setStringValue(saetitler.getText());
            try {
                // Setting 405 is stored per workstation device ID; a failed save is only logged,
                // and the field keeps its text.
                DbTools.updateSetting(m_App.getBaseProxy(), 405, m_App.getClientWorkstation().getDeviceID(), newSetting);
            } catch (Throwable e) {
                RxLogWriter.LOG.catching(e);
            }
        }
    }

    /**
     * Row factory: each row gets its own context menu, and the handlers take the row so they act
     * on its current item.
     */
    private TableRow _lambda$createPatientTable$46(TableView patientTableView, TableView tableView) {
        final TableRow<Person> row = new TableRow();
        final ContextMenu rowMenu = new ContextMenu();
        MenuItem removeItem = new MenuItem(RxText.L_INACTIVATE);
        UsageTrackingTools.register(removeItem, "RxText.L_INACTIVATE");
        removeItem.setOnAction(event -> {
            _lambda$null$26(row, (ActionEvent) event);
        }
        );
        MenuItem gotoItem = new MenuItem(ResImg.L_GO_TO_PATIENT);
        UsageTrackingTools.register(gotoItem, "Go to patient");
        gotoItem.setOnAction(event -> {
            _lambda$null$27(row, (ActionEvent) event);
        }
        );
        MenuItem assignItem = new MenuItem(ResPermission.ASSIGN_PATIENTS);
        UsageTrackingTools.register(assignItem, "ResPermission.ASSIGN_PATIENTS");
        assignItem.setOnAction(event -> {
            _lambda$null$29(row, (ActionEvent) event);
        }
        );

        // 2D/3D capture
        Menu captureItem = new Menu(ResImg.L_TB_H_G0);
        UsageTrackingTools.register(captureItem, "ResImg.L_TB_H_G0");

        // for the show/hide effect that appears like the menu is populated on demand, we add a dummy entry
        Label dummy_l = new Label("2D");
        dummy_l.setStyle("-fx-text-fill:magenta-r;");
        CustomMenuItem dummy_label = new CustomMenuItem(dummy_l);
        dummy_label.setHideOnClick(false);
        captureItem.getItems().add(dummy_label);

        // when the menu is shown, assemble the list of capture buttons
        captureItem.setOnShowing(showEvent -> {
            // Rebuilt on every opening so entries are not duplicated and reflect the current
            // capture templates. If every list is empty, the menu stays empty.
            captureItem.getItems().clear();

            // SD
            if (!UITools.isSmileDesignStandalone()) {
                // get templates
                LinkedList<String[]> twodeebuttons = FilesPanelFx.getTwoDeeCaptureButtons(m_App);
                if (twodeebuttons.isEmpty() == false) {
                    // add a labeled separator and then all of the buttons
                    Label twodeecap_l = new Label("2D");
                    twodeecap_l.setStyle("-fx-text-fill:magenta-r;");
                    CustomMenuItem twodeecap_label = new CustomMenuItem(twodeecap_l);
                    // Group headers are not hidden on click, so clicking a header keeps the menu
                    // open.
                    twodeecap_label.setHideOnClick(false);
                    captureItem.getItems().add(twodeecap_label);
                    for (final String[] labels : twodeebuttons) {
                        // Each array needs at least five elements: index 3 is the menu text and
                        // index 4 the tracking key.
                        MenuItem twodee_cap = new MenuItem(labels[3]);
                        UsageTrackingTools.register(twodee_cap, labels[4]);
                        captureItem.getItems().add(twodee_cap);
                        // define action
                        twodee_cap.setOnAction(Event -> {
                            _lambda$null$31(row, labels, (ActionEvent) Event);
                        }
                        );
                    }
                }

                // get templates
                LinkedList<FilesPanelFx.ButtonIngredients> threedeebuttons = FilesPanelFx.getThreeDeeCaptureButtons(m_App);
                if (threedeebuttons.isEmpty() == false) {
                    // add a labeled separator and then all of the buttons
                    Label threedeecap_l = new Label("3D");
                    threedeecap_l.setStyle("-fx-text-fill:magenta-r;");
                    CustomMenuItem threedeecap_label = new CustomMenuItem(threedeecap_l);
                    threedeecap_label.setHideOnClick(false);
                    captureItem.getItems().add(threedeecap_label);
                    for (final FilesPanelFx.ButtonIngredients bi : threedeebuttons) {
                        MenuItem threedee_cap = new MenuItem(bi.getTextTitle());
                        UsageTrackingTools.register(threedee_cap, bi.getTextForTracking());
                        captureItem.getItems().add(threedee_cap);
                        // define action
                        threedee_cap.setOnAction(Event -> {
                            _lambda$null$33(row, bi, (ActionEvent) Event);
                        }
                        );
                    }
                }

                // get templates
                LinkedList<String[]> cadcambuttons = FilesPanelFx.getCadCamCaptureButtons(m_App);
                if (cadcambuttons.isEmpty() == false) {
                    // add a labeled separator and then all of the buttons
                    Label cadcamcap_l = new Label(ResApp.T_CADCAM);
                    cadcamcap_l.setStyle("-fx-text-fill:magenta-r;");
                    CustomMenuItem cadcamcap_label = new CustomMenuItem(cadcamcap_l);
                    cadcamcap_label.setHideOnClick(false);
                    captureItem.getItems().add(cadcamcap_label);
                    for (final String[] labels : cadcambuttons) {
                        MenuItem cadcam_cap = new MenuItem(labels[3]);
                        UsageTrackingTools.register(cadcam_cap, labels[4]);
                        captureItem.getItems().add(cadcam_cap);
                        // define action
                        cadcam_cap.setOnAction(Event -> {
                            _lambda$null$35(row, labels, (ActionEvent) Event);
                        }
                        );
                    }
                }

                // get models
                LinkedList<String[]> modelsbuttons = FilesPanelFx.getModelsCaptureButtons(m_App);
                if (modelsbuttons.isEmpty() == false) {
                    // add a labeled separator and then all of the buttons
                    Label modelscap_l = new Label(ResApp.T_ORTHO_SHORT);
                    modelscap_l.setStyle("-fx-text-fill:magenta-r;");
                    CustomMenuItem modelscap_label = new CustomMenuItem(modelscap_l);
                    modelscap_label.setHideOnClick(false);
                    captureItem.getItems().add(modelscap_label);
                    for (final String[] labels : modelsbuttons) {
                        MenuItem models_cap = new MenuItem(labels[3]);
                        UsageTrackingTools.register(models_cap, labels[4]);
                        captureItem.getItems().add(models_cap);
                        // define action
                        models_cap.setOnAction(Event -> {
                            _lambda$null$37(row, labels, (ActionEvent) Event);
                        }
                        );
                    }
                }
            }
        }
        );

        final SeparatorMenuItem sep = new SeparatorMenuItem();
        // The separator and capture menu are only added outside standalone Smile Design.
        if (!UITools.isSmileDesignStandalone()) {
            rowMenu.getItems().addAll(gotoItem, assignItem, removeItem, sep, captureItem);
        } else {
            rowMenu.getItems().addAll(gotoItem, assignItem, removeItem);
        }
        // only display context menu for non-null items:
        row.contextMenuProperty().bind(
                Bindings.when(Bindings.isNotNull(row.itemProperty())).then(rowMenu).otherwise((ContextMenu) null)
        );
        row.setOnMouseClicked(event -> {
            _lambda$null$45(row, patientTableView, (MouseEvent) event);
        }
        );
        return row;
    }

}
