package vallanix.patient;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;

import vallanix.module.PatientModule;
import vallanix.res.ResResource;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import solmetra.types.CPatient;

/**
 * Patient module panel: patient search, DICOM, image search and cloud management cards.
 */
public class PatientPanelFx implements IPatientPanelFx
{ 
   Button m_cloudReplyButton = null;
  
  
  Button m_AddPatient; 
  Node m_AddPatientSG;
  TextField filterField;
  boolean m_AutoFind = true;
  
  IRxApplication m_App;
  PatientModule m_Module;
  ArrayList<CPatient> m_PatientList;   
   TableColumn m_PatientDateCol ;
  TableView<Person> m_PatientTableView;
  
    static int pidUsage;
  VBox module_content;
  CloudManagementTabPanel m_CloudManagement;
  

  public Node createPanel(IRxApplication app, final PatientModule module)
  {
    // Setting 58 defaults to 1. Only 0 turns auto find off.
    if(RxSettings.getGN(58, 1) == 0)
      m_AutoFind = false;
    
    m_App = app;
    m_Module = module;
    
        pidUsage = RxSettings.getGN(52, 0); 
        module_content = new VBox(16);

        
    boolean labapp = m_App.isFeatureLicensed(160);    
    
    
    VBox patientsearch = createPatientSearch(module_content);    
    FxTools.ShadowCard searchPatientsCard = FxTools.createMaximizableShadowCard(ResResource.L_SEARCH_PATIENTS, "ResResource.L_SEARCH_PATIENTS", patientsearch, !labapp);
    
        VBox dicomworklist = createDICOMWorklist();
    FxTools.ShadowCard dicomWorklistCard = FxTools.createMaximizableShadowCard(ResResource.L_DICOM_WORKLIST, "ResResource.L_DICOM_WORKLIST", dicomworklist, false);
    
    
    FxTools.ShadowCard findByImageCard = FxTools.createMaximizableShadowCard(ResResource.L_FIND_BY_IMAGE, "ResResource.L_FIND_BY_IMAGE", createImageSearch(), false);
    FxTools.ShadowCard dicomQRCard = FxTools.createMaximizableShadowCard(ResResource.L_DICOM_QR, "ResResource.L_DICOM_QR", createDICOMQR(), false);
    
    VBox cloudpanel = createCloudPanel();
    FxTools.ShadowCard cloudCard = FxTools.createMaximizableShadowCard(ResResource.L_CLOUD_MANAGEMENT, "ResResource.L_CLOUD_MANAGEMENT", cloudpanel, labapp);
    
      m_cloudReplyButton = new Button(ResBase.L_REPLY_TO_CASE);
    UsageTrackingTools.register(m_cloudReplyButton, "ResBase.L_REPLY_TO_CASE");

    
    m_cloudReplyButton.setVisible(false);
    if(!labapp)
    {    
          cloudCard.m_findby.getChildren().add(m_cloudReplyButton);
          AnchorPane.setRightAnchor(m_cloudReplyButton, 70D);
        
        m_cloudReplyButton.setOnAction((ActionEvent event) -> _lambda$createPanel$5(event));
    }
    

    
    ArrayList<FxTools.ShadowCard> cards = new ArrayList<>();
    // In the lab application, setting 160 shows only the cloud card and hides child 1 of its
    // header row.
    if(labapp) {
      cards.add(cloudCard);
      cloudCard.m_findby.getChildren().get(1).setVisible(false);
      
    } else {
      cards.add(searchPatientsCard);
      // Feature 108 gates both DICOM cards. The cloud card appears only when local setting 407 is
      // 1 and feature 153 is not licensed.
      if(m_App.isFeatureLicensed(108)){
        cards.add(dicomWorklistCard);
      }
      cards.add(findByImageCard);      

      if(m_App.isFeatureLicensed(108)){
        cards.add(dicomQRCard);
      }
      if(CLocalSettings.getIntVal(407) == 1 && !m_App.isFeatureLicensed(153)) {
              cards.add(cloudCard);
      }
    }
      
    // Let each card know the other cards it hides when it maximizes
    for (int i = 0; i < cards.size(); i++) {
      FxTools.ShadowCard card = cards.get(i);
      ArrayList<FxTools.ShadowCard> otherCards = new ArrayList<>();
      for (int j = 0; j < cards.size(); j++) {
        if (i == j) {
          continue;
        }
        otherCards.add(cards.get(j));
      }
      
      // Each card stores the other cards in its first child's properties, so maximizing one card
      // can hide the rest.
      card.m_Children[0].getProperties().put("Romexis.VBox.MaxGroup", otherCards.toArray(new FxTools.ShadowCard[0]));
    }    
    
    // Default size for all cards but the first one
    for (int i = 1; i < cards.size(); i++) {
        FxTools.ShadowCard card = cards.get(i);
        card.m_ShadowGroup.setPrefWidth(448);
        card.m_ShadowGroup.setPrefHeight(64);        
        HBox.setHgrow(card.m_ShadowGroup,Priority.ALWAYS);
    }
    // Create a layout that will allocate enough height and width for all
    // components
    StackPane[] shadowGroups = cards.stream().map(c -> c.m_ShadowGroup).toArray(StackPane[]::new);
    // A plain Pane does no layout of its own. The listener below places the cards whenever the
    // pane resizes or the shared counter changes.
    Pane absolute = new Pane(shadowGroups);
    
    module_content.getChildren().add(absolute);
    
    // Refresh layout to adjust sizes
    SimpleIntegerProperty ip = new SimpleIntegerProperty();
 

    
    // Every card holds the same counter, so changing it from any card triggers the relayout
    // listener.
    for(FxTools.ShadowCard card : cards)
        card.m_Children[0].getProperties().put("Romexis.VBox.MaxPane", ip);
    ChangeListener<Number> absoluteSizeListener = (observable, oldValue, newValue) ->
        _lambda$createPanel$8(absolute, labapp, cards, observable, oldValue, newValue);
    ip.addListener(absoluteSizeListener);    
    absolute.widthProperty().addListener(absoluteSizeListener);
    absolute.heightProperty().addListener(absoluteSizeListener);
    
    
    VBox.setVgrow(absolute, Priority.ALWAYS);
    HBox.setHgrow(absolute, Priority.ALWAYS);
    
    return module_content;
  }

VBox createCloudPanel()
{
    final SwingNode cloud = new SwingNode();
    
    if(m_App.isFeatureLicensed(160)) {
        Thread waiter = new Thread(()->{
            try {
                // The wait is capped at 15 seconds. A timeout is only logged, and the panel is
                // built anyway.
                if(!m_App.isUIInitialized().await(15, TimeUnit.SECONDS)) {
                    RxLogWriter.LOG.info("createCloudPanel: Initialization latch waiting time elapsed!");
                }
            } catch (InterruptedException e) {
                RxLogWriter.LOG.error(e);
            }
            // The Swing panel is built on the Swing event thread, and the FX thread then puts it
            // into the SwingNode and shows the reply button.
            SwingUtilities.invokeLater(()->{
                m_CloudManagement = new CloudManagementTabPanel(m_App, m_App.getImagingProxy(), null);
                m_App.getCloudServices().initCloudConnections(true);
                Platform.runLater(()->{
                    cloud.setContent(m_CloudManagement);
                    m_cloudReplyButton.setVisible(true);
                });
            });
        });
        waiter.start();
    } else {

        // Without feature 160, the panel is created when the node first enters a scene. After that
        // the null check skips creation.
        cloud.sceneProperty().addListener(new ChangeListener<Object>() {
            @Override
            public void changed(final ObservableValue observable, final Object oldValue, final Object newValue) {
                if (m_CloudManagement == null) {
                    SwingUtilities.invokeLater(()->{
                        m_CloudManagement = new CloudManagementTabPanel(m_App, m_App.getImagingProxy(), null);
                        Platform.runLater(()->{
                            cloud.setContent(m_CloudManagement);
                            // Cloud connections start only after the panel has been set as the
                            // SwingNode content.
                            SwingUtilities.invokeLater(()->
                                    m_App.getCloudServices().initCloudConnections(true)
                                );
                        });
                    });
                }
                // The reply button is visible only while the cloud node is in a scene.
                if(newValue != null)
                    m_cloudReplyButton.setVisible(true);
                else
                    m_cloudReplyButton.setVisible(false);
            }
        });
    }
    VBox.setVgrow(cloud,Priority.ALWAYS);
    HBox.setHgrow(cloud,Priority.ALWAYS);
    VBox wl = new VBox(0,cloud);
    return wl;    
}
  VBox createImageSearch()
  {
    // Radio buttons
    Label column_title_left = FxTools.getColumnTitle(RxText.L_IMAGE_TYPE); 
    
        int itypes[] = new int[]
        {
          0,
          1,
          2,          
          3,
          4,
          5
        };
                
        String labels[] = new String[]
        {         
          RxText.L_ANY,
          RxText.L_PANORAMIC,
          RxText.L_CEPHALOMETRIC,
          RxText.L_INTRAORAL,
          RxText.L_PHOTO,
          RxText.L_CBCT  
        };    
        
        String trackLabels[] = new String[]
        {         
          "RxText.L_ANY",
          "RxText.L_PANORAMIC",
          "RxText.L_CEPHALOMETRIC",
          "RxText.L_INTRAORAL",
          "RxText.L_PHOTO",
          "RxText.L_CBCT"  
        };  
        
        ToggleGroup tg = new ToggleGroup();
        RadioButton buttons[] = new RadioButton[labels.length];
        VBox types = new VBox(2,column_title_left);
        column_title_left.setPadding(new Insets(0,0,16,0));
          
        int c = 0;    
        for(String label : labels)
        {
          RadioButton b = new RadioButton(label);          
          UsageTrackingTools.register(b, trackLabels[c]);         
          b.setToggleGroup(tg);         
          // The user data is the button's index in labels, so labels and trackLabels must stay in
          // the same order.
          b.setUserData(c);
          types.getChildren().add(b);          
          buttons[c++] = b;
        }
        
        // "Any", index 0, is the default selection.
        buttons[0].setSelected(true);
    
    // Comments TextField
    Label column_title_comments = FxTools.getColumnTitle(ResImg.L_COMMENTS);
    final TextField comments = new TextField();    
    UsageTrackingTools.setOnlyIdForRobot(comments, "ResImg.L_COMMENTS");
    
    // From to   
    Label column_title_exposure = FxTools.getColumnTitle(ResResource.L_EXPOSURE_DATE);   
    Label from = new Label(ResResource.L_FROM);
    Label to = new Label(ResResource.L_TO);
    
    VBox left = new VBox(28, from, to);    

    final DatePicker fromd = new DatePicker();
    UsageTrackingTools.setOnlyIdForRobot(fromd, "ResResource.L_FROM");
    // Both dates default to today.
    fromd.setValue(LocalDate.now());
    final DatePicker tod = new DatePicker();
    UsageTrackingTools.setOnlyIdForRobot(tod, "ResResource.L_TO");
    tod.setValue(LocalDate.now());
    VBox right = new VBox(16, fromd, tod);
    
    HBox lr = new HBox(16,left,right);
    
    
    VBox comdate = new VBox(24, column_title_comments, comments, column_title_exposure, lr);
    
    // Find Button
    Node open[] = FxTools.createActionButton(RxText.L_FIND);
    // open[1] is the Button itself, and open[0] is the node placed in the layout.
    UsageTrackingTools.register((Button)open[1], "RxText.L_FIND");
    
    // Clear button
    Button clear = new Button(RxText.L_CLEAR);
    UsageTrackingTools.register(clear, "RxText.L_CLEAR");
    ((Button)open[1]).setPrefWidth(104);
    clear.setPrefWidth(104);
    VBox fbuttons = new VBox(14, open[0], clear);
    
    // Result Table
    final TableView<Person> imagePatientTableView = createPatientTable();
    
  
    // Actions
    ((Button)open[1]).setOnAction((ActionEvent event) 
              -> _lambda$createImageSearch$14(fromd, tod, tg, comments, imagePatientTableView, event));
    
    // Clear button action
    clear.setOnAction((ActionEvent event) 
              -> _lambda$createImageSearch$15(imagePatientTableView, event));
        
    HBox patient_row = new HBox(96, types, comdate, fbuttons);
    
    
    
    VBox card = new VBox(16, patient_row, imagePatientTableView);
    
    return card;
  }  
  
  // Replaces or adds the given patient in the patient list and refreshes the table
  public boolean updatePatient(CPatient patient)
  {
    if(m_PatientList != null)
    {
      CPatient foundp = null;
      for(CPatient pat : m_PatientList)
      if(pat.getPersonID() == patient.getPersonID())
      {
        foundp = pat;
        break;
      }
      if(foundp != null)
        m_PatientList.remove(foundp);
      else
      {
      	// A patient new to the list with no access date, 0 or less, is stamped with the current
      	// date and time, which sorts it to the top.
      	if(patient.getAccessDate() <= 0) {
	        patient.setAccessDate(RxTimeTools.getDateInt());
	        patient.setAccessTime(RxTimeTools.getTimeInt());
      	}
      }
      m_PatientList.add(patient);
      // The table gets a copy, so later changes to m_PatientList do not affect the list that the
      // FX thread is showing.
      final ArrayList<CPatient> patsis = new ArrayList<>(m_PatientList);
      Platform.runLater(() -> 
      {
          setPatientTableData(m_PatientTableView, patsis);
      });

      return false;
    }
    return false;
  }
  
  VBox createPatientSearch(final VBox module_content)
  {
    Node pop1[] = FxTools.createActionButton(ResResource.L_ADD_PATIENT);
    m_AddPatientSG = pop1[0];
    m_AddPatient = (Button)pop1[1];
    UsageTrackingTools.register(m_AddPatient, "ResResource.L_ADD_PATIENT");

    m_AddPatient.setOnAction((ActionEvent event) -> _lambda$createPatientSearch$17(module_content, event));

    Node open[] = FxTools.createActionButton(AdmText.L_SEARCH);
    open[0].setFocusTraversable(false);
    open[1].setFocusTraversable(false);
    TextField searchTF = new TextField();
    UsageTrackingTools.setOnlyIdForRobot(searchTF, "Search_TextField");
    filterField = searchTF;
    searchTF.setPromptText(ResBase.L_TYPE_IN_ID_OR_NAME);
    searchTF.setStyle("-fx-border-color:transparent;-fx-background-color:transparent;");
    m_PatientTableView = createPatientTable();
    // Index 7 is taken as the date column for the default descending sort, so createPatientTable
    // must keep that column order.
    m_PatientDateCol = (TableColumn)m_PatientTableView.getColumns().get(7);
    Button buttonSearch = FxTools.createImageButton("i_search_primary.png", "i_search_selected.png");
    searchTF.setAlignment(Pos.CENTER_LEFT);
    HBox patient_search_box = new HBox(0, searchTF, buttonSearch);
    patient_search_box.setPadding(new Insets(0,8,0,0));
    patient_search_box.setAlignment(Pos.CENTER);
    searchTF.setPrefWidth(288);
    Button buttonRefresh = new Button(RxText.L_REFRESH);
    buttonRefresh.setOnAction((ActionEvent event) -> _lambda$createPatientSearch$18(event));
    UsageTrackingTools.register(buttonRefresh, "RxText.L_REFRESH", " patient_management");
    // With auto find, the search button is hidden and Refresh is shown. Otherwise, Refresh is
    // hidden and a search is started by the image button, the action button or Enter in the text
    // field.
    if(m_AutoFind)
    {
      open[0].setVisible(false);
    }
    else
    {
      buttonRefresh.setVisible(false);
      buttonSearch.setOnAction((ActionEvent event) -> _lambda$createPatientSearch$19(event));
      ((Button)open[1]).setOnAction((ActionEvent event) -> _lambda$createPatientSearch$20(event));
      filterField.setOnAction((ActionEvent event) -> _lambda$createPatientSearch$21(event));
    }

        HBox patient_row = new HBox(32, pop1[0], patient_search_box, m_AutoFind ? buttonRefresh : open[0]);
		patient_search_box.setStyle("-fx-border-color:dark-54;-fx-border-radius:2;");
        patient_search_box.setMinHeight(34);
        patient_search_box.setPrefHeight(34);
        patient_search_box.setMaxHeight(34);
        VBox card = new VBox(16, patient_row, m_PatientTableView);
        return card;
  }
  
private void search(final String findstring)
{
  if(m_FindRunning)
  {
    RxLogWriter.LOG.debug("PatientPanelFx:search:previous find already running, do nothing...");
    return;
  }
  module_content.setCursor(Cursor.WAIT);
  Thread loader = new Thread(new Runnable() {
    @Override
    public void run()
    {
      try
      {
        boolean warnForSelectAll = RxSettings.getGN(54, 0) == 1;
        // A null, empty, "%" or "%%" search string counts as fetch-all. It asks for confirmation
        // only when setting 54 is 1.
        if(warnForSelectAll && (findstring == null || findstring.length() == 0 || findstring.equals("%") || findstring.equals("%%")))
        {
          int opt = JOptionPane.showConfirmDialog(m_App.getMainFrame(), ResResource.MSG_FETCH_ALL, ResResource.L_FIND_PATIENTS, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);            
          // YES_OPTION is 0, so answering No or closing the dialog both leave an empty table and
          // end the search.
          if(opt != 0) {              
            final ArrayList<CPatient> patsis = new ArrayList<>();
            m_PatientList = patsis;
            setPatientTableData(m_PatientTableView, patsis);
              m_PatientDateCol.setSortType(TableColumn.SortType.DESCENDING);
              m_PatientTableView.getSortOrder().clear();
              m_PatientTableView.getSortOrder().add(m_PatientDateCol);
              module_content.setCursor(Cursor.DEFAULT);
            m_FindRunning = false;
            return;
          }  
        }
        final int max = RxSettings.getGN(62, 200);
          long t1;
          t1 = System.currentTimeMillis();
          
          
          try {
            m_PatientList = m_App.getResourceProxy().selectCPatient(findstring, max);
          } catch (Exception e) {
            
          }
          // A null result leaves an empty list, so later updatePatient calls still have a list to
          // work on.
          if(m_PatientList == null) {
            final ArrayList<CPatient> patsis = new ArrayList<CPatient>();
            m_PatientList = patsis;
            setPatientTableData(m_PatientTableView, patsis);
            m_FindRunning = false; 
            return;
          }
          // A max of 0 or less skips the warning. Otherwise, a result count that reaches max, such
          // as 200 of 200 with the default, warns that the list was capped.
          if(max > 0)
          {
            if(m_PatientList.size() >= max)
            {
              String msg = String.format(ResResource.E_TOO_MANY_PATIENTS, max);
              JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, ResResource.L_FIND_PATIENTS, JOptionPane.WARNING_MESSAGE);              
            }
          }
          RxLogWriter.LOG.debug("PatientPanelFx:search:FOUND:" + m_PatientList.size() + ":took:" + (float) ((System.currentTimeMillis() - t1) / 1000.0) + "s");
          
          ResTools.setProvidersToPatients(m_PatientList, m_App.getUserList(false));
          
          // Users without permission 54 see only the patients that removeNotOwned leaves in the
          // list.
          if(!m_App.getCurrentUser().hasPermission(54))
          {
            ResTools.removeNotOwned(m_App.getCurrentUser(), m_PatientList);
          }
      final ArrayList<CPatient> patsis = new ArrayList<>();
        // The access date and time are overwritten with the person's updated date and time, so
        // both the sort below and the date column use that value.
        for(CPatient patient : m_PatientList) {
            patsis.add(patient);
            patient.setAccessDate(patient.getPerson().getUpdatedDate());
             patient.setAccessTime(patient.getPerson().getUpdatedTime());
        }
      // Sorts newest first by access date, and by access time when the dates are equal. For
      // example, with access dates 5 and 3, compare returns 3 - 5 = -2, so the patient dated 5
      // comes first.
      Collections.sort(patsis, new Comparator<CPatient>() {
        @Override
        public int compare(CPatient e1, CPatient e2) {
          int diff = e2.getAccessDate() - e1.getAccessDate();
            if(diff == 0) {
                return e2.getAccessTime() - e1.getAccessTime();
            }
          return diff;
        }
      });
          m_PatientList = patsis;
          RxLogWriter.LOG.debug("Sort patients:" + (float) ((System.nanoTime() - t1) / 1e6));
          // The flag is cleared only after this block finishes on the FX thread, so a new search
          // cannot start while the table still holds the previous rows.
          FxTools.runAndWait(()->{
            setPatientTableData(m_PatientTableView, patsis);
            m_PatientDateCol.setSortType(TableColumn.SortType.DESCENDING);
            m_PatientTableView.getSortOrder().clear();
            m_PatientTableView.getSortOrder().add(m_PatientDateCol);
            module_content.setCursor(Cursor.DEFAULT);
          });
          
          
      }
      catch (Exception ex)
      {
        RxLogWriter.LOG.error(ex);        
      }
      m_FindRunning = false;
    }
  });
  // The flag is raised here, before the thread starts, so a second call made before the loader
  // runs already sees it and returns. The loader clears it on every exit path.
  m_FindRunning = true;
  loader.start();
}

  private volatile boolean m_FindRunning = false;
}
