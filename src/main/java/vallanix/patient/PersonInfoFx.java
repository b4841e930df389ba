/*
 * Shows a popup panel for viewing and editing one patient's personal data: name, ID, birth date,
 * gender, nationality, language, occupation, PIN, comments, free access, address, phones, e-mail
 * and an optional plan ID. The constructor builds a label column and an input column for each
 * side, fills the inputs from the given patient or from environment defaults, and wires the close,
 * cancel, save and photo actions. Saving and photo import are not done here. They are handed to a
 * Swing RegistrationCardPanel on the Swing thread, and the results come back to the JavaFX thread
 * through Platform.runLater.
 */
package vallanix.patient;

import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;

import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.ResLanguage;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.LimitedTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.ResCountry;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.TextTool;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 *
 * This class contains the JavaFX panel for editing a patient's personal information
 */
public class PersonInfoFx extends VBox {

    /**
     * Application used for the resource and imaging proxies, the current user, module switching
     * and the patient module service.
     */
    IRxApplication m_App;
    /**
     * Patient being edited. It is null when a new patient is being registered, which turns off
     * photo import and makes a successful save switch to the "Files" module.
     */
    CPatient m_CPatient;
    TextField firstr, lastr, idr;
    DatePicker dobr;
    TextField titler;
    TextArea comments;
    CheckBox free;
    ComboBox<String> genderd, nationalityd, languaged;
    TextField occupationr, ssnr;
    TextField add1r, add2r, postalr, cityr, stater;
    ComboBox<String> countryd;
    TextField mobiler, otherr, emailr;
    TextField rfidr;
    /**
     * Person ID usage mode read once from settings, defaulting to 0. It selects which display ID
     * is loaded and which person field receives the ID text on save.
     */
    int pidUsage;
    /**
     * Popup holding this panel. It is hidden by the close and cancel buttons and after a
     * successful save.
     */
    Popup m_Parent;

    /**
     * The constructor builds the layout first, then loads values into the controls, then wires the
     * buttons. The country listener is attached last so that selections made while loading do not
     * count as user changes. pat may be null.
     */
    public PersonInfoFx(Popup parent, IRxApplication app, CPatient pat) {
        super(12);
        this.m_App = app;
        this.m_CPatient = pat;
        this.pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
        this.m_Parent = parent;
        setStyle("-fx-padding:10 10 24 24;-fx-background-color:white;-fx-background-radius:4;"
                + "-fx-border-color:grey2;-fx-border-radius:4;"
                + "-fx-effect: dropshadow(two-pass-box, rgba(57, 93, 157, 0.19), 21, 0.0, 7, 6);");
        final Label pil = new Label(ResResource.L_PERSONAL_INFORMATION);
        pil.setId("hero-label");
        // The wide right inset together with the horizontal grow on the label pushes the close
        // button to the far right of the title row.
        pil.setPadding(new Insets(6, 800, 0, 0));
        final Button buttonClose = FxTools.createImageButton("i_image_close_primary.png", "i_image_close_selected.png");
        UsageTrackingTools.register(buttonClose, "RxText.CLOSE");
        buttonClose.setOnAction((ae) -> {
            parent.hide();
        });
        HBox.setHgrow(pil, Priority.ALWAYS);
        final HBox title = new HBox(0, pil, buttonClose);
        getChildren().add(title);
        // The PIN row is shown unless the setting is turned off (the default 1 means shown). A
        // blank PIN label setting falls back to "SSN".
        boolean createPIN = RxSettings.getGN(RxSettings.KEY_GN_REG_SHOW_PIN, 1) == 1;
        String pinLabel = RxSettings.getGS(RxSettings.KEY_GS_REG_PIN_LABEL, "");
        if (pinLabel == null || pinLabel.trim().length() < 1) {
            pinLabel = "SSN";
        }
        Label column_title_left;
        Label firstn, lastn, idn, dobn, titlen, gendern, nationalityn, languagen, occupation, ssnn;
        getInputLabel(" ");
        getInputLabel(" ");
        firstn = getInputLabel(ResourceLabels.L_FirstName);
        lastn = getInputLabel(ResourceLabels.L_LastName);
        idn = getInputLabel(ResResource.L_PERSON_ID);
        dobn = getInputLabel("Date of Birth");
        titlen = getInputLabel(ResourceLabels.L_Title);
        gendern = getInputLabel(ResourceLabels.L_Gender);
        nationalityn = getInputLabel(ResourceLabels.L_Nationality);
        languagen = getInputLabel(ResourceLabels.L_LanguageID);
        occupation = getInputLabel(ResourceLabels.L_Occupation);
        ssnn = getInputLabel(pinLabel);
        // Red asterisks mark ID, first name and last name as required fields in the label column
        // only.
        Label star1 = new Label("*");
        star1.setStyle("-fx-text-fill:red;");
        Label star2 = new Label("*");
        star2.setStyle("-fx-text-fill:red;");
        Label star3 = new Label("*");
        star3.setStyle("-fx-text-fill:red;");
        HBox t1 = new HBox(0, idn, star1);
        HBox t2 = new HBox(0, firstn, star2);
        HBox t3 = new HBox(0, lastn, star3);
        t1.setAlignment(Pos.CENTER_RIGHT);
        t2.setAlignment(Pos.CENTER_RIGHT);
        t3.setAlignment(Pos.CENTER_RIGHT);
        // Labels and inputs sit in separate columns. The 42 top inset and the 28 spacing here are
        // what keep each label level with its input in infobox2, which uses spacing 14 below a
        // column title. Adding or removing a row means changing both columns.
        final VBox infobox1 = new VBox(28, t1, t2, t3, titlen, dobn, gendern, nationalityn, languagen, occupation, ssnn);
        infobox1.setAlignment(Pos.TOP_RIGHT);
        infobox1.setPadding(new Insets(42, 0, 0, 0));
        column_title_left = getColumnTitle("General");
        // These stay null for a new patient, so the text controls and the date picker start empty.
        String firsts = null, titles = null, lasts = null, ids = null, com = null;
        LocalDate dobld = null;
        Integer fa = null;
        if (pat != null) {
            firsts = pat.getFirstName();
            titles = pat.getTitle();
            lasts = pat.getLastName();
            ids = pat.getDispID(pidUsage);
            // A birth date of 0 or less means none is stored. The month element from
            // dateArrFromInt is treated as zero-based, so +1 converts it for LocalDate: {1980, 4,
            // 12} becomes 1980-05-12.
            int dob = pat.getBirthDateAsInt();
            if (dob > 0) {
                int[] t = RxTimeTools.dateArrFromInt(dob);
                dobld = LocalDate.of(t[0], t[1] + 1, t[2]);
            }
            com = pat.getAttribString(CPerson.AT_PATIENT_COMMENTS);
            fa = pat.getAttribInteger(CPerson.AT_PATIENT_FREE_ACCESS);
        }
        // First name, last name, ID and title are limited to 64 characters. Occupation is limited
        // to 50, and the remaining text fields have no limit.
        firstr = new LimitedTextField(firsts, 64);
        UsageTrackingTools.setOnlyIdForRobot(firstr, "ResourceLabels.L_FirstName");
        lastr = new LimitedTextField(lasts, 64);
        UsageTrackingTools.setOnlyIdForRobot(lastr, "ResourceLabels.L_LastName");
        idr = new LimitedTextField(ids, 64);
        UsageTrackingTools.setOnlyIdForRobot(idr, "ResResource.L_PERSON_ID");
        dobr = new DatePicker(dobld);
        UsageTrackingTools.setOnlyIdForRobot(dobr, "Date of Birth");
        titler = new LimitedTextField(titles, 64);
        UsageTrackingTools.setOnlyIdForRobot(titler, "ResourceLabels.L_Title");
        genderd = new ComboBox<String>();
        UsageTrackingTools.setOnlyIdForRobot(genderd, "ResourceLabels.L_Gender");
        genderd.setPromptText("Select");
        // Item order matters: it must match the code arrays used by setComboBoxSelection, and on
        // save the selected index is copied as is into the Swing combo boxes.
        ObservableList<String> items = FXCollections.observableList(Arrays.asList(ResResource.GENDER_STRINGS));
        genderd.setItems(items);
        genderd.setPrefWidth(144);
        nationalityd = new ComboBox<>();
        UsageTrackingTools.setOnlyIdForRobot(nationalityd, "ResourceLabels.L_Nationality");
        nationalityd.setPromptText("Select");
        ObservableList<String> items2 = FXCollections.observableList(Arrays.asList(ResCountry.COUNTRY_STRINGS));
        nationalityd.setItems(items2);
        nationalityd.setPrefWidth(144);
        languaged = new ComboBox<>();
        UsageTrackingTools.setOnlyIdForRobot(languaged, "ResourceLabels.L_LanguageID");
        languaged.setPromptText("Select");
        ObservableList<String> items3 = FXCollections.observableList(Arrays.asList(ResLanguage.LANGUAGE_STRINGS));
        languaged.setItems(items3);
        languaged.setPrefWidth(144);
        occupationr = new LimitedTextField(50);
        UsageTrackingTools.setOnlyIdForRobot(occupationr, "ResourceLabels.L_Occupation");
        ssnr = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(ssnr, "SocialSecurityNumber");
        // setVisible(false) hides the PIN row but keeps its space in both columns, so the rows
        // below stay aligned. The same is done for the state row.
        if (!createPIN) {
            ssnr.setVisible(false);
            ssnn.setVisible(false);
        }
        //
        // comments and free access
        //
        Label column_comments_left = getColumnTitle(ResResource.L_REG_COMMENTS);
        comments = new TextArea(com);
        UsageTrackingTools.setOnlyIdForRobot(comments, "ResResource.L_REG_COMMENTS");
        comments.setPrefWidth(304);
        comments.setPrefHeight(80);
        free = new CheckBox(ResResource.L_FREE_ACCESS);
        UsageTrackingTools.register(free, "ResResource.L_FREE_ACCESS");
        // Free access is ticked only when the attribute exists and is nonzero.
        free.setSelected(fa != null && fa != 0);
        VBox comment_box = new VBox(5, column_comments_left, comments, free);
        comment_box.setPadding(new Insets(22, 0, 0, 0));
        final VBox infobox2 = new VBox(14, column_title_left,
                idr, firstr,
                lastr, titler, dobr, genderd,
                nationalityd, languaged,
                occupationr, ssnr,
                comment_box);
        infobox2.setAlignment(Pos.TOP_LEFT);
        // A 100x100 canvas shows the patient photo or an "Add Photo" placeholder, and clicking it
        // starts a photo import.
        final Canvas image = new Canvas(100, 100);
        final HBox imagebox = new HBox(image);
        imagebox.setAlignment(Pos.TOP_RIGHT);
        GraphicsContext gc = image.getGraphicsContext2D();
        imagebox.setPadding(new Insets(40, 0, 0, 0));
        final HBox infobox_left = new HBox(26, infobox1, infobox2, imagebox);
        setPatientImage(pat != null ? pat.getPatientImage() : null, gc);
        // For an existing patient, a throwaway RegistrationCardPanel is built on the Swing thread
        // and its photo import is run. If an image results, the canvas is redrawn on the JavaFX
        // thread. For a new patient the click is only logged.
        imagebox.setOnMouseClicked((MouseEvent event) -> {
            if (pat == null) {
                RxLogWriter.LOG.debug("PersonInfoFx:adding image to not inserted patient not yet supported");
            } else {
                SwingUtilities.invokeLater(() -> {
                    RegistrationCardPanel m_RegistrationPanel = new RegistrationCardPanel(m_App, m_App.getResourceProxy(), m_App.getImagingProxy(), true, null);
                    m_RegistrationPanel.setUser(m_App.getCurrentUser(), null);
                    m_RegistrationPanel.setPatient(pat);
                    m_RegistrationPanel.m_InputPanelPhoto.onImportImage();
                    if (m_RegistrationPanel.m_InputPanelPhoto.m_photoPanel.getImage() != null) {
                        BufferedImage pi = m_RegistrationPanel.m_InputPanelPhoto.m_photoPanel.getImage().getImage();
                        Platform.runLater(() -> setPatientImage(pi, gc));
                    }
                });
            }
        });
        //
        // right
        //
        boolean createState = RxSettings.getGN(RxSettings.KEY_GN_REG_SHOW_STATE, 1) == 1;
        // The plan ID row is off by default. When it is off, rfidr is never created and stays
        // null, which the load code and setHiddenAttributes check for.
        boolean showPlanID = RxSettings.getGN(RxSettings.KEY_GN_PATIENT_PLANID_ENABLED, 0) == 1;
        String stateLabel = RxSettings.getGS(RxSettings.KEY_GS_REG_STATE_LABEL, "");
        if (stateLabel == null || stateLabel.trim().length() < 1) {
            stateLabel = ResResource.L_STATE;
        }
        Label add1n, add2n, postaln, cityn, staten, countryn;
        Label mobilen, othern, emailn;
        add1n = getInputLabel(ResourceLabels.L_AddressLine1);
        add2n = getInputLabel(ResourceLabels.L_AddressLine2);
        postaln = getInputLabel(ResourceLabels.L_PostalCode);
        cityn = getInputLabel(ResourceLabels.L_City);
        staten = getInputLabel(stateLabel);
        countryn = getInputLabel(ResourceLabels.L_CountryCode);
        mobilen = getInputLabel(ResResource.L_PHONE_MOBILE);
        othern = getInputLabel(ResResource.L_PHONE_HOME);
        emailn = getInputLabel(ResResource.L_EMAIL);
        final VBox infobox1_r = new VBox(28, add1n, add2n, postaln, cityn, staten, countryn);
        final VBox infobox2_r = new VBox(28, mobilen, othern, emailn);
        infobox1_r.setAlignment(Pos.TOP_RIGHT);
        infobox1_r.setPadding(new Insets(42, 0, 0, 0));
        infobox2_r.setAlignment(Pos.TOP_RIGHT);
        infobox2_r.setPadding(new Insets(14, 0, 0, 0));

        // The local column title variable is reused here for the address column heading.
        column_title_left = getColumnTitle(ResResource.L_REG_ADDRESS);
        VBox infobox3_r = null;
        // The plan ID label is added as a third group, matching the third input group built later
        // under the same setting.
        if (showPlanID) {
            Label rfidn = getInputLabel(ResBase.L_PLANID);
            VBox infobox8_r = new VBox(28, rfidn);
            infobox8_r.setAlignment(Pos.TOP_RIGHT);
            infobox8_r.setPadding(new Insets(14, 0, 0, 0));
            infobox3_r = new VBox(64, infobox1_r, infobox2_r, infobox8_r);
        } else {
            infobox3_r = new VBox(64, infobox1_r, infobox2_r);
        }
        infobox3_r.setAlignment(Pos.TOP_RIGHT);
        add1r = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(add1r, "ResourceLabels.L_AddressLine1");
        add2r = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(add2r, "ResourceLabels.L_AddressLine2");
        postalr = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(postalr, "ResourceLabels.L_PostalCode");
        cityr = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(cityr, "ResourceLabels.L_City");
        stater = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(stater, "ResResource.L_STATE");
        countryd = new ComboBox<String>();
        UsageTrackingTools.setOnlyIdForRobot(countryd, "ResourceLabels.L_CountryCode");
        countryd.setPromptText("Select");
        ObservableList<String> items4 = FXCollections.observableList(Arrays.asList(ResCountry.COUNTRY_STRINGS));
        countryd.setItems(items4);
        countryd.setPrefWidth(144);
        mobiler = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(mobiler, "ResResource.L_PHONE_MOBILE");
        otherr = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(otherr, "ResResource.L_PHONE_HOME");
        emailr = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(emailr, "ResResource.L_EMAIL");
        emailr.setPrefWidth(304);
        if (!createState) {
            staten.setVisible(false);
            stater.setVisible(false);
        }
        final VBox infobox4_r = new VBox(14, column_title_left,
                add1r, add2r, postalr, cityr, stater,
                countryd);
        infobox4_r.setAlignment(Pos.TOP_LEFT);
        final VBox infobox5_r = new VBox(14, mobiler, otherr, emailr);
        infobox5_r.setAlignment(Pos.TOP_LEFT);
        VBox infobox7_r = null;
        if (showPlanID) {
            rfidr = new TextField();
            // Pressing Enter in the plan ID field normalizes the text with
            // convertRFIDInCaseofHexAndWhitespace and then lowercases it.
            rfidr.setOnAction((ActionEvent ae) -> {
                String text = TextTool.convertRFIDInCaseofHexAndWhitespace(rfidr.getText());
                rfidr.setText(text.toLowerCase());
            });
            final VBox infobox9_r = new VBox(14, rfidr);
            infobox9_r.setAlignment(Pos.TOP_LEFT);

            infobox7_r = new VBox(64, infobox4_r, infobox5_r, infobox9_r);
        } else {
            infobox7_r = new VBox(64, infobox4_r, infobox5_r);
        }
        infobox7_r.setAlignment(Pos.TOP_LEFT);

        final HBox infobox_right = new HBox(26, infobox3_r, infobox7_r);
        final HBox columns = new HBox(60, infobox_left, infobox_right);
        columns.setPadding(new Insets(0, 14, 0, 0));
        getChildren().add(columns);
        //
        // load data
        //
        if (pat != null) {
            Person person = pat.getPerson();
            // Veterinary installations map the stored gender through a separate code table.
            if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
                UITools.setComboBoxSelection(genderd, ResResource.GENDER_CODES_VET, person.getGender());
            } else {
                UITools.setComboBoxSelection(genderd, ResResource.GENDER_CODES, person.getGender());
            }
            // A missing nationality falls back to the environment country setting, and a missing
            // language falls back to the environment language setting.
            String strNationality = person.getNationality();
            if (strNationality == null) {
                strNationality = RxSettings.getGS(RxSettings.KEY_GS_ENV_COUNTRY, "");
            }
            UITools.setComboBoxSelection(nationalityd, ResCountry.COUNTRY_CODES, strNationality);
            String strLanguage = person.getLanguageID();
            if (strLanguage == null) {
                strLanguage = RxSettings.getGS(RxSettings.KEY_GS_ENV_LANGUAGE, "");
            }
            UITools.setComboBoxSelection(languaged, ResLanguage.LANGUAGE_CODES, strLanguage);

            UITools.setComboBoxSelection(nationalityd, ResCountry.COUNTRY_CODES, strNationality);
            UITools.setComboBoxSelection(languaged, ResLanguage.LANGUAGE_CODES, strLanguage);

            occupationr.setText(person.getOccupation());
            ssnr.setText(pat.getAttribString(CPerson.AT_PIN));
            // Address index 1 supplies the home address. If it exists, its country is marked as
            // user-chosen so that it is saved even when the address lines are empty. If it does
            // not exist, the country combo only mirrors the nationality and is treated as a
            // default.
            Address add2 = pat.getAddress(1);
            if (add2 != null) {
                add1r.setText(add2.getAddressLine1());
                add2r.setText(add2.getAddressLine2());
                postalr.setText(add2.getPostalCode());
                cityr.setText(add2.getCity());
                stater.setText(add2.getAreaID());
                UITools.setComboBoxSelection(countryd, ResCountry.COUNTRY_CODES, add2.getCountryCode());
                this.m_userChangedAddressCountry = true;
            } else {
                UITools.setComboBoxSelection(countryd, ResCountry.COUNTRY_CODES, strNationality);
            }
            mobiler.setText(pat.getAttribString(CPerson.AT_PHONE_MOBILE));
            otherr.setText(pat.getAttribString(CPerson.AT_PHONE_HOME));
            emailr.setText(pat.getAttribString(CPerson.AT_EMAIL_HOME));
            if (rfidr != null) {
                rfidr.setText(pat.getAttribString(CPerson.AT_PATIENT_RFID));
            }
        } else {
            // A new patient gets nationality, address country and language from the environment
            // settings. None of these count as user changes.
            String strNationality = RxSettings.getGS(RxSettings.KEY_GS_ENV_COUNTRY, "");
            UITools.setComboBoxSelection(nationalityd, ResCountry.COUNTRY_CODES, strNationality);
            UITools.setComboBoxSelection(countryd, ResCountry.COUNTRY_CODES, strNationality);
            String strLanguage = RxSettings.getGS(RxSettings.KEY_GS_ENV_LANGUAGE, "");
            UITools.setComboBoxSelection(languaged, ResLanguage.LANGUAGE_CODES, strLanguage);
        }
        // The action button factory returns two nodes. Element 0 is the node placed in the layout,
        // and element 1 is the Button that gets the save handler.
        final Node[] closers = FxTools.createActionButton(RxText.L_SAVE);
        UsageTrackingTools.setOnlyIdForRobot(((Button) closers[1]), "RxText.L_SAVE");
        UsageTrackingTools.register((Button) closers[1], "RxText.L_SAVE");
        ((Button) closers[1]).setOnAction((ae) -> {
            saveNewPatient();
        });
        final Button cancel = new Button(RxText.L_CANCEL);
        UsageTrackingTools.setOnlyIdForRobot(cancel, "RxText.L_CANCEL");
        UsageTrackingTools.register(cancel, "RxText.L_CANCEL");
        // Cancel closes the popup without saving anything.
        cancel.setOnAction(ae -> {
            parent.hide();
        });
        final HBox bottom = new HBox(16, cancel, closers[0]);
        bottom.setAlignment(Pos.CENTER_RIGHT);
        bottom.setPadding(new Insets(0, 14, 0, 0));
        getChildren().add(bottom);
        //
        // listen to country changes
        //
        countryd.getSelectionModel().selectedIndexProperty().addListener(
                (ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
                    if (oldValue != newValue) {
                        RxLogWriter.LOG.debug("Coyntry code changed to " + newValue);
                        this.m_userChangedAddressCountry = true;
                    }
                });
    }

    /**
     * Clears the canvas to white, then draws either the placeholder text or the image scaled so
     * its longer side is 100 and centred. Example: a 400x200 image gives scale 0.25, so it is
     * drawn at 100x50 with px 0 and py 25. Must run on the JavaFX thread.
     */
    private void setPatientImage(BufferedImage pi, GraphicsContext gc) {
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, 100, 100);
        if (pi == null) {
            gc.setFill(Color.web("rgba(16, 32, 39, 0.87)"));
            gc.fillText("Add", 36, 44);
            gc.fillText("Photo", 32, 62);
            return;
        }
        double wscale = 1;
        double hscale = 1;
        if (pi.getWidth() > pi.getHeight()) {
            wscale = 100.0 / pi.getWidth();
            hscale = wscale;
        } else {
            wscale = 100.0 / pi.getHeight();
            hscale = wscale;
        }
        double px = (100 - (double) pi.getWidth() * wscale) / 2.0;
        double py = (100 - (double) pi.getHeight() * hscale) / 2.0;
        gc.drawImage(SwingFXUtils.toFXImage(pi, null), px, py, (double) pi.getWidth() * wscale,
                (double) pi.getHeight() * hscale);
    }

    /**
     * Shared style for a column heading: a muted text colour and a larger font.
     */
    public static Label getColumnTitle(String text) {
        Label column_title_left = new Label(text);
        column_title_left.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
        column_title_left.setStyle("-fx-font-family:\"Roboto Medium\";-fx-font-size:18;");
        return column_title_left;
    }

    /**
     * Shared style for a field label in the label columns.
     */
    public static Label getInputLabel(String text) {
        Label firstn = new Label(text);
        firstn.setTextFill(Color.web("rgba(16, 32, 39, 0.87)"));
        firstn.setStyle("-fx-font-family:\"Roboto Medium\";");
        return firstn;
    }

    /**
     * The date is read on the JavaFX thread before switching to the Swing thread. A fresh
     * RegistrationCardPanel is then filled from the controls and its own save logic is run. The
     * numeric field indices address positions in the Swing input panels and must stay in step with
     * them.
     */
    private void saveNewPatient() {
        LocalDate ld = dobr.getValue();

        SwingUtilities.invokeLater(() -> {
            RegistrationCardPanel rcp = new RegistrationCardPanel(m_App, m_App.getResourceProxy(), m_App.getImagingProxy(), false, null);
            if (m_CPatient != null) {
                rcp.setPatient(m_CPatient);
            }
            rcp.setUser(m_App.getCurrentUser(), null);
            InputPanelPerson ipp = rcp.m_PanelPersonInput;
            ipp.setFieldText(10, firstr.getText());
            ipp.setFieldText(13, lastr.getText());
            ipp.setFieldText(9, titler.getText());
            ipp.setFieldText(24, occupationr.getText());
            ipp.setFieldText(28, ssnr.getText());
            // A combo box with no selection gives -1, and that -1 is passed on as is.
            ipp.m_comboGender.setSelectedIndex(genderd.getSelectionModel().getSelectedIndex());
            ipp.m_comboLanguage.setSelectedIndex(languaged.getSelectionModel().getSelectedIndex());
            ipp.m_comboNationality.setSelectedIndex(nationalityd.getSelectionModel().getSelectedIndex());

            InputPanelContact ipc = rcp.m_PanelContactInput;
            ipc.setFieldText(0, otherr.getText());
            ipc.setFieldText(2, mobiler.getText());
            ipc.setFieldText(5, emailr.getText());

            InputPanelAddress ipa = rcp.m_PanelHomeAddressInput;
            ipa.setFieldText(9, add1r.getText());
            ipa.setFieldText(10, add2r.getText());
            ipa.setFieldText(13, postalr.getText());
            ipa.setFieldText(14, cityr.getText());
            ipa.setFieldText(15, stater.getText());
            // The country is sent as -1 unless useAddressCountryCode says it belongs to a real
            // address. This keeps a country that was only defaulted from being saved on an empty
            // address.
            int countryCodeIndex = useAddressCountryCode() ? countryd.getSelectionModel().getSelectedIndex() : -1;
            ipa.m_comboCountry.setSelectedIndex(countryCodeIndex);

            rcp.m_FreeAccessCheckBox.setSelected(this.free.isSelected());
            rcp.m_CommentsField.setText(comments.getText());

            // Calendar months are zero-based, so May (5) becomes 4. The time fields keep the
            // current time of day from getInstance.
            if (ld != null) {
                Calendar cal = Calendar.getInstance();
                cal.set(ld.getYear(), ld.getMonthValue() - 1, ld.getDayOfMonth());
                ipp.m_comboDateOfBirth.setDate(cal);
            }
            // The ID text goes to field 4 when the mode is 1 and to field 2 when the mode is 0.
            // For any other mode it is not copied.
            if (pidUsage == 1) {
                ipp.setFieldText(4, idr.getText());
            }
            if (pidUsage == 0) {
                ipp.setFieldText(2, idr.getText());
            }
            // Hidden attributes must be added before onSavePatient so that they are saved along
            // with the rest.
            setHiddenAttributes(rcp);
            boolean res = rcp.onSavePatient(true);
            // After a successful save of a new patient, the application switches to the "Files"
            // module.
            if (this.m_CPatient == null && res) {
                m_App.setSelectedModule("Files", true);
            }
            if (res) {
                // Back on the JavaFX thread, the patient module is refreshed with the
                // application's current patient and the popup closes. A failed save leaves the
                // popup open with its inputs intact.
                Platform.runLater(() -> {
                    IPatientModule pats = m_App.getServiceProvider(IPatientModule.class);
                    pats.updatePatient(m_App.getCurrentPatient());
                    this.m_Parent.hide();
                });
            }
        });
    }

    /**
     * Adds the plan ID as a hidden attribute only when the plan ID field exists. An empty field is
     * still added.
     */
    private void setHiddenAttributes(RegistrationCardPanel rcp) {
        if (this.rfidr != null) {
            PersonAttrib attrib = new PersonAttrib();
            attrib.setAttribType(303);
            attrib.setStringValue(rfidr.getText());
            rcp.addHiddenAttribute(attrib);
        }
    }
    /**
     * Set when an existing home address is loaded, or by the country listener when the selection
     * changes after loading.
     */
    private boolean m_userChangedAddressCountry = false;
    /**
     * Returns true if the country was chosen, or if any of the five address text fields has text.
     * The country combo alone does not count. Example: all fields empty and the country untouched
     * gives false, so -1 is saved as the country index.
     */
    private boolean useAddressCountryCode() {
        if (m_userChangedAddressCountry) {
            return true;
        }
        if (add1r.getText() != null && add1r.getText().length() > 0) {
            return true;
        }
        if (add2r.getText() != null && add2r.getText().length() > 0) {
            return true;
        }
        if (postalr.getText() != null && postalr.getText().length() > 0) {
            return true;
        }
        if (cityr.getText() != null && cityr.getText().length() > 0) {
            return true;
        }
        if (stater.getText() != null && stater.getText().length() > 0) {
            return true;
        }
        return false;
    }
}
