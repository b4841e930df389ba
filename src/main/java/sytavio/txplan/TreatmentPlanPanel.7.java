package sytavio.txplan;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Etiology;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.MedicalAlert;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.TreatedProblem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.CaseHistoryPanel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import cyrerex.datatips.DataTipManager;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import solmetra.types.CPatient;

public class TreatmentPlanPanel
            extends JPanel
            implements IPatientChangeListener,
                       DentalNoteListener,
                       AlertConditionListener
{

  public static DentalRecord m_DR;

  // ------ panel level fields -----------
  private LinkedList<TreatmentPlan>                     m_AllPlans       =
    new LinkedList<TreatmentPlan>();
  private LinkedList<CTreatmentPlan>                    m_CurrentCPlanList =
    new LinkedList<CTreatmentPlan>();
  private CTreatmentPlan                                m_TheCPlan;
  private AbstractAction                                m_PlanListApprovePlan;
  private AbstractAction                                m_PlanListDeletePlan;
  private AbstractAction                                m_PlanListRenamePlan;
  private JTable                                        m_PlanListTable;
  private JScrollPane                                   m_PlanListScrollPane;

  private JTabbedPane                                   mainLevel;
  private TreatmentPlanPanel                            m_Panel;

  private JPanel                                        problemListPage;
  private JPanel                                        problemsPage;

  private JPanel                                        optionsPage;
  private JPanel                                        plansPage;
  private JPanel                                        shortPlansPage;
  private int                                           m_Date, m_Time;
  private int                                           m_GroupNameSeed  = 0;

  public static TreatmentPlanDataModel                               m_DataModel;
  protected TreeTableCellRenderer                       m_PListTree;

  public TreeTableCellRenderer                       m_PSourceTree;
  public TreeTableCellRenderer                       m_SourceTree;
  public TreeTableCellRenderer                       m_ShortSourceTree;
  protected TreeTableCellRenderer                       m_GroupingTree;
  private TreeTableCellRenderer                         m_GroupsTree;
  protected TreeTableCellRenderer                       m_OptionsTree;
  protected  TreeTableCellRenderer                       m_OptionalizingTree;
  protected TreeTableCellRenderer                       m_PlanningTree;
  protected TreeTableCellRenderer                       m_LongPlanningTree;
  protected TreeTableCellRenderer                       m_ShortPlanningTree;
  public TreeTableCellRenderer                       m_DetailSelectedPlanTree;
  public TreeTableCellRenderer                       m_SelectedPlanTree;
  public TreeTableCellRenderer                       m_SequenceLeftTree;
  public TreeTableCellRenderer                       m_SequenceRightTree;

  private JTreeTable                                    m_OptionsTreeTable;
  private JTreeTable                                    m_OptionalizingTreeTable;
  protected JTreeTable                                    m_PlanningTreeTable;
  protected JTreeTable                                  m_ShortPlanningTreeTable;
  private JTreeTable                                    m_DetailSelectedPlanTreeTable;
  private JTreeTable                                    m_SelectedPlanTreeTable;
  protected JTreeTable                                  m_SequenceRightTreeTable;
  private JTreeTable                                    m_SequenceLeftTreeTable;

  private JPanel                                        m_SelectedPlanPage;
  private JPanel                                        m_DetailSelectedPlanPage;
  private JPanel                                        m_SequenceSelectedPlanPage;

  protected boolean                                     m_ViewMode;
  protected LinkedList<PlanStepUnit>                    m_PlanSteps      =
    new LinkedList<PlanStepUnit>();
  public  volatile boolean                                    m_SavingPlan;
  private boolean                                       m_NonGroupedCanceled = false;

  private JCheckBox                                     m_ShowByDisciplineCheckBox;
  private JComboBox                                     m_CurrentPlanTypeComboBox;
  LinkedList<PlanStepUnit> m_SavedPlanSteps;
  JSplitPane plansSplit;
  JSplitPane shortPlansSplit;

						// current patient
	CPatient m_CPatient=null;


  //returns true if plan has at least one approved treatment
  private boolean partiallyAccepted(CTreatmentPlan plan){
    for (PlanAttr attr: plan.m_Attrs){
      // Approval steps are stored as plan attributes whose type is the ADD_APPROVAL step value
      // plus 300. One such attribute is enough to count the plan as partially accepted.
      if (attr.getAttrType() == 300 + PlanStepType.ADD_APPROVAL.intValue())
          return true;
    }
    return false;
  }

  private void initTreePanels()
  {

  }

  protected void copyPlan(CTreatmentPlan sourcePlan,
                                   CTreatmentPlan targetPlan,
                                   String prefix)
  {

    //copy the source to the editing buffer
    m_TheCPlan = targetPlan;
    // Rebuild the editing model from the target plan's own steps. Plan types above 1 use the short
    // layout, and historical notes and alerts are replayed first.
    resetPlan(true,  m_TheCPlan.m_PlanType > 1, m_TheCPlan.m_PlanType);
    this.parseOralStatus();
    this.replayPlan();
    m_ViewMode = false;
    //unapprove whatever we are copying( dirty hack here)
    for (Group g: m_DataModel.m_Groups)
      for (Option o: g.m_Options)
        for (Treatment t: o.m_Treatments)
              t.m_Approved = false;
    for (Plan p: m_DataModel.m_Plans)
      for (Treatment t: p.m_Treatments)
        t.m_Approved = false;
    for (Plan p: m_DataModel.m_SelectedPlan)
          for (Treatment t: p.m_Treatments)
            t.m_Approved = false;

    TreatmentPlan copy = new TreatmentPlan(targetPlan.m_Plan);
    copy.setUpdatedBy(m_DR.getCUser().getPersonID());
    copy.setUpdatedDate(0);
    copy.setUpdatedTime(0);
    copy.setPlanID(0);
    copy.setPlanRef(0);
    String copytitle = prefix + " " + sourcePlan.m_Plan.getPlanTitle();

    // m_SavingPlan stays true while the new plan is created and its attributes inserted. It is
    // reset on both the success and the null-plan paths.
    m_SavingPlan = true;
    m_SavedPlanSteps = m_PlanSteps;

    TreatmentPlan newPlan = m_DR.createTreatmentPlan(copytitle,
                                                     m_CPatient.getPerson().
                                                     getPersonID(), 0);
    // A null result only logs. m_TheCPlan then stays the target plan and no entry is added to
    // m_AllPlans or m_CurrentCPlanList.
    if (newPlan != null){

      m_AllPlans.add(newPlan);
      PlanStepUnit u = new PlanStepUnit();
      // The steps rebuilt from the source plan are turned into attributes owned by the newly
      // created plan.
      LinkedList<PlanAttr> attrs = u.toAttrs(m_PlanSteps, newPlan);
      CTreatmentPlan newCPlan = new CTreatmentPlan(newPlan, attrs, null, null);
      m_TheCPlan = newCPlan;
      m_CurrentCPlanList.add(newCPlan);

      //Add marker
      PlanAttr type = new PlanAttr();
      type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
      type.setAttrType(400);
      type.setIntValue(TreatmentPlanDataModel.m_PlanType);
      attrs.add(type);
      newCPlan.m_PlanType = TreatmentPlanDataModel.m_PlanType;
      // m_Attrs is replaced by the list returned from the insert, not kept as the locally built
      // one.
      m_TheCPlan.m_Attrs = m_DR.instertPlanAttrs(attrs);

      //reset plan
      resetPlan( true,  m_TheCPlan.m_PlanType > 1, m_TheCPlan.m_PlanType);
      this.parseOralStatus();
      this.replayPlan();
    }
    else{
      RxLogWriter.LOG.debug("TreatmentPlanPanel:Copy Plan:error inserting new TreatmentPlan");
    }
    m_SavingPlan = false;
  }

  private void createPlanListTable()
  {
    m_PlanListTable = new JTable(new PlanTableModel())
    {

      @Override
      public String getToolTipText(MouseEvent me)
      {
        // rowAtPoint gives -1 outside any row, and then no tooltip is shown.
        int row = rowAtPoint(me.getPoint());

        if (row >= 0)
        {return ( (PlanTableModel) getModel()).getToolTipText(row); }
        return null;
      }

    };
    // The tooltip manager must know the table, or the overridden getToolTipText is never asked.
    ToolTipManager.sharedInstance().registerComponent(m_PlanListTable);
    DataTipManager.get().register(m_PlanListTable);

    //set single selection
    m_PlanListTable.getSelectionModel().setSelectionMode(ListSelectionModel.
        SINGLE_SELECTION);
    // Without a selection, all three plan actions are disabled.
    m_PlanListTable.getSelectionModel().addListSelectionListener(new
        ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent lse)
      {
        int row = m_PlanListTable.getSelectedRow();
        boolean aenable = false;
        boolean enable = false;
        if (row >= 0)
        {
          PlanTableModel model = (PlanTableModel) m_PlanListTable.getModel();
          Icon ico = model.getIcon(row);
          // Approve is enabled for plans that need approval or are already approved.
          if (ico == CaseHistoryPanel.m_CollapsedReqApprIcon ||
              ico == CaseHistoryPanel.m_ExpandedReqApprIcon
              || ico == CaseHistoryPanel.m_CollapsedApprovedIcon
              || ico == CaseHistoryPanel.m_ExpandedApprovedIcon)
          {
            aenable = true;
          }

          // Delete and rename are enabled for any plan with a non-empty icon that is not approved.
          if (ico != CaseHistoryPanel.m_EmptyIcon &&
              ico != CaseHistoryPanel.m_CollapsedApprovedIcon
              && ico != CaseHistoryPanel.m_ExpandedApprovedIcon)
          {
            enable = true;
          }
        }
        m_PlanListApprovePlan.setEnabled(aenable);
        m_PlanListDeletePlan.setEnabled(enable);
        m_PlanListRenamePlan.setEnabled(enable);
      }
    });
    m_PlanListScrollPane.setViewportView(m_PlanListTable);
  }

  private String printOption(Option option)
  {

    String d = null;
    // d stays null when there are no high treatments, and then no parentheses are added. Example
    // with two treatments: "<html><b>Name</b>(A, B)" when the option is the selected one.
    for (int i = 0; i < option.getHighTreatmentCount(); i++)
    {
      d = ( (d != null) ? d + ", " : "") +
        option.getHighTreatment(i).toString(false);
    }

    String bolded = "";
    String unbolded = "";
    // The selected option is shown in bold.
    if (option.equals(m_DataModel.getSelectedOption()))
    {
      bolded = "<b>";
      unbolded = "</b>";
    }

    String value = "<html>" + bolded + option.getName() + unbolded +
        ( (d != null) ? "(" + d + ")" : "");
    return value;
  }

  private String printGroup(Group group)
  {
    String bolded = "";
    String unbolded = "";

    // The selected group is shown in bold.
    if (group.equals(m_DataModel.getSelectedGroup()))
    {
      bolded = "<b>";
      unbolded = "</b>";
    }
    String value = "<html>" + bolded + group.getName() + unbolded;
    return value;
  }

  private String printOptionGroup(Option option)
  {
    String value = option.getGroup().toString() + "/" + option.toString();
    return value;
  }

  /**
   * Besides returning the label, this also stores the text in t.m_PrettyPrint as a side effect.
   */
  protected static String printTreatment(Treatment t){
    String value = "<html>";
    if (t.m_Approved)
      value+="<font color=green>\u2714 </font>";

    String ts = t.toString();
    // The leading "<html>" (6 characters) is removed so the text can follow this method's own
    // "<html>" prefix without repeating it.
    if (ts.startsWith("<html>"))
        ts = ts.substring(6, ts.length());
    t.m_PrettyPrint = ts;

      // The original name is filled in only when the treatment has input text, a positive number,
      // a material or a selection. Otherwise the plain toString text is used.
      if(t.m_InputStringValue != null || t.m_InputDoubleValue >0 || t.m_MaterialID >0 || !t.getSelection().isEmpty()){
         if( t.m_OrigName != null){

         // The placeholders are filled in order: [t] input text, [n] numeric value, [a] material
         // with amount 0.0, then [r] the selection.
         String on = new String (t.m_OrigName);
         if(  on.indexOf("[t]")>=0)
              on = ADentalNote.plugInInputText(on,t.m_InputStringValue);
         if(  on.indexOf("[n]")>=0)
             on = ADentalNote.plugInNumericValue(on, t.m_InputType, t.m_InputDoubleValue);

         if(   on.indexOf("[a]") >=0)
            on = ADentalNote.plugInMaterialNameAndAMount(on, t.m_MaterialID, 0.0);

          if( on.indexOf("[r]" ) >=0)
             t.m_PrettyPrint = StrTools.stripTags(ADentalNote.plugin(on,"[r]",t.getSelection().asString()));
          else
             t.m_PrettyPrint = StrTools.stripTags(on);
         }
         else{
             // Without an original name, the selection is put in front of the plain text.
             t.m_PrettyPrint = t.getSelection().asString() + " " + ts ;
         }
      }

   value += t.m_PrettyPrint;
    return value;
  }

  private String printPlan(Plan plan)
  {
    String value = plan.toString() + "(" + plan.getOptionCount() +
        ")";
    return value;
  }


  /**
   * This builds a new data model and points every tree, tab and the combo box at it.
   */
  private void resetPlan(boolean replaynotes, boolean shortplan, int planType)
  {
    try{
    // If construction throws, the error is only logged and m_DataModel keeps the previous model.
    m_DataModel = new TreatmentPlanDataModel(m_Panel, shortplan, planType);

    }
    catch(Exception e){
          RxLogWriter.LOG.debug("TreatmentPlan:" + e);
    }
    m_NonGroupedCanceled = false;
    // The checkbox and the model are both set to by-discipline, so the two agree after every
    // reset.
    m_ShowByDisciplineCheckBox.setSelected(true);
    m_DataModel.setShowByDiscipline(true);
    m_GroupNameSeed = 0;

    //set models for trees
    m_PListTree.setModel(m_DataModel.getPListView());
    // The three source trees share the same problems view model.
    m_PSourceTree.setModel(m_DataModel.getProblemsView());
    m_ShortSourceTree.setModel(m_DataModel.getProblemsView());
    m_SourceTree.setModel(m_DataModel.getProblemsView());
    m_GroupingTree.setModel(m_DataModel.getGroupingView());
    m_GroupsTree.setModel(m_DataModel.getGroupsView());
    m_OptionalizingTree.setModel(m_DataModel.getOptionalizingView());
    m_OptionsTree.setModel(m_DataModel.getOptionsTree());
    m_ShortPlanningTree.setModel(m_DataModel.getPlanningTree());
    m_LongPlanningTree.setModel(m_DataModel.getPlanningTree());

    m_SelectedPlanTree.setModel(m_DataModel.getSelectedPlanTree());
    m_DetailSelectedPlanTree.setModel(m_DataModel.getDetailSelectedPlanTree());
     m_SequenceLeftTree.setModel(m_DataModel.getSequenceLeftTree());
    m_SequenceRightTree.setModel(m_DataModel.getSequenceRightTree());


      // m_PlanningTree is an alias. It is switched to the short or long tree, and the planning
      // model is bound to the matching tree table.
      if (shortplan){
          m_PlanningTree = m_ShortPlanningTree;
          ( (BaseTreeModel)m_DataModel.getPlanningTree() ).setTreeTable(m_ShortPlanningTreeTable);
      }
      else {
          m_PlanningTree = this.m_LongPlanningTree;
          ( (BaseTreeModel)m_DataModel.getPlanningTree() ).setTreeTable(m_PlanningTreeTable);
      }
    ( (BaseTreeModel)m_DataModel.getOptionsTree() ).setTreeTable(m_OptionsTreeTable);
    ( (BaseTreeModel)m_DataModel.getOptionalizingView() ).setTreeTable(m_OptionalizingTreeTable);
    ( (BaseTreeModel)m_DataModel.getSelectedPlanTree() ).setTreeTable(m_SelectedPlanTreeTable);
    ( (BaseTreeModel)m_DataModel.getDetailSelectedPlanTree() ).setTreeTable(m_DetailSelectedPlanTreeTable);
    ( (BaseTreeModel)m_DataModel.getSequenceLeftTree() ).setTreeTable(m_SequenceLeftTreeTable);
    ( (BaseTreeModel)m_DataModel.getSequenceRightTree() ).setTreeTable(m_SequenceRightTreeTable);

      // Only plan type 2 uses the ortho phase names.
      boolean ortho = planType == 2;
     m_ShortPlanningTree.m_TreeTable.setPhaseNames(ortho);
     m_LongPlanningTree.m_TreeTable.setPhaseNames(ortho);
     m_SelectedPlanTree.m_TreeTable.setPhaseNames(ortho);
     m_DetailSelectedPlanTree.m_TreeTable.setPhaseNames(ortho);
     m_SequenceRightTree.m_TreeTable.setPhaseNames(ortho);
     m_SequenceLeftTree.m_TreeTable.setPhaseNames(ortho);

    m_Date = RxTimeTools.getDateInt();
    m_Time = RxTimeTools.getTimeInt();
    m_PlanSteps = new LinkedList<PlanStepUnit> ();
   // Tabs are removed from the end until one is left. With exactly one tab, that tab is removed.
   // With no tabs, removeTabAt(-1) throws.
   int cc = mainLevel.getTabCount();
   do {
        mainLevel.removeTabAt(--cc);
   } while (cc>1);

  mainLevel.addTab("Step 1. Problem List/Diagnoses", problemListPage);
  if (shortplan){
      // Each split is moved to the page of the active layout. The exception from a component that
      // is not there is ignored.
      try {
          plansPage.remove(plansSplit);
          shortPlansPage.add(shortPlansSplit);
      }
      catch (Exception e ){}
      // Plan type 4 labels the second step differently, and type 6 adds a detailing step before
      // the schedule.
      if (planType == 4)
          mainLevel.addTab("Step 2. Treatment Options", shortPlansPage);
      else
          mainLevel.addTab("Step 2. Alternative Plans", shortPlansPage);
      if (planType == 6){
            mainLevel.addTab("Step 3. Detailing Selected Plan", m_DetailSelectedPlanPage);
            mainLevel.addTab("Step 4. Sequence/Schedule", this.m_SequenceSelectedPlanPage);
      }
      else
          mainLevel.addTab("Step 3. Sequence/Schedule", this.m_SequenceSelectedPlanPage);

  }
  else{
      try {
          this.shortPlansPage.remove(shortPlansSplit);
          plansPage.add(plansSplit);
      }
      catch (Exception e ){}
      mainLevel.addTab("Step 2. Grouping Problems", problemsPage);
      mainLevel.addTab("Step 3. Options/Cost Ranges", optionsPage);
      mainLevel.addTab("Step 4. Alternative Plans", plansPage);
      mainLevel.addTab("Step 5. Detailing Selected Plan", m_DetailSelectedPlanPage);
      mainLevel.addTab("Step 6. Sequence/Schedule", this.m_SequenceSelectedPlanPage);
  }

      // Notes and alerts are replayed after the tabs and trees are bound, so they land in the new
      // model.
      if (replaynotes){
          //replay historical dental notes onto the plan panel
          m_DR.getDentalNotesMgr().replayNotes(m_Panel);
          //replay historical medical conditions onto the plan panel
          m_DR.getMedicalHistoryMgr().replayAlerts(m_Panel);
      }
    // Types 0 and 1 share the first combo entry. Any type other than 0 to 4 leaves the combo
    // selection unchanged.
    switch (planType){
        case 0:
        case 1: m_CurrentPlanTypeComboBox.setSelectedIndex(0); break;
        case 2:m_CurrentPlanTypeComboBox.setSelectedIndex(1); break;
        case 3:m_CurrentPlanTypeComboBox.setSelectedIndex(2); break;
        case 4:m_CurrentPlanTypeComboBox.setSelectedIndex(3); break;
    }
  }



  public JPanel getSelectedPlanPanel(){
      return this.m_SelectedPlanPage;
  }


  protected void setAsProblem(NonProblem n)
  {
    setAsProblem(n, n.getOldClass());
  }
  protected void setAsProblem(TreatedProblem n)
   {
     setAsProblem(n, n.getOldClass());
   }

  /**
   * This rebuilds n as an instance of class c and copies over its note, note text and consult
   * text.
   */
  protected void setAsProblem(Node n, Class c)
  {
    Node o = null;
    if( c.equals(Problem.class ) ){
        String t = n.getName();
        // A NonProblem with an m_NGFPath gets that path put in front of its name.
        if( n instanceof NonProblem)
            if (((NonProblem)n).m_NGFPath != null)
                 t = ( (NonProblem) n).m_NGFPath + " " + t;
        o = new Problem(n.getNote(), t);
        o.setNoteText(n.getNoteText());
        o.setConsultText(n.getConsultText());
        ((Problem)o).m_OldId = n.getID();
        m_DataModel.addProblem((Problem)o);
    }
    if( c.equals(Diagnosis.class ) ){
      o = new Diagnosis(n.getNote(), n.getName());
      o.setNoteText(n.getNoteText());
      o.setConsultText(n.getConsultText());
      m_DataModel.addDiagnosis((Diagnosis) o);
    }
    if( c.equals(Prognosis.class ) ){
      o = new Prognosis(n.getNote(), n.getName());
      o.setNoteText(n.getNoteText());
      o.setConsultText(n.getConsultText());
      m_DataModel.addPrognosis((Prognosis)o);
    }
    if( c.equals(Etiology.class ) ){
      o = new Etiology(n.getNote(), n.getName());
      o.setNoteText(n.getNoteText());
      o.setConsultText(n.getConsultText());
      m_DataModel.addEtiology((Etiology) o);
    }
    if( c.equals(ChiefConcern.class ) ){
      o = new ChiefConcern(n.getNote(), n.getName());
      o.setNoteText(n.getNoteText());
      o.setConsultText(n.getConsultText());
      m_DataModel.addChiefConcern((ChiefConcern)o);
    }
    if( c.equals(MedicalAlert.class ) ){
      o = new MedicalAlert(n.getNote(), n.getName());
      o.setNoteText(n.getNoteText());
      o.setConsultText(n.getConsultText());
      m_DataModel.addAlert((MedicalAlert) o);
    }
    if( c.equals(Consultation.class ) ){
      o = new Consultation(n.getNote(), n.getName());
      o.setNoteText(n.getNoteText());
      o.setConsultText(n.getConsultText());
      m_DataModel.addConsultation((Consultation) o);
    }
    // The old node is always removed, even when c matches none of the classes above. In that case
    // no new node is added.
    m_DataModel.removeProblem(n);

    //expand in three trees
    if (o != null)
    {
      BaseTreeModel m = (BaseTreeModel) m_SourceTree.getModel();
      TreePath treePath = new TreePath(m.getPathTo(o));
      m_SourceTree.expandPath(treePath);
        m = (BaseTreeModel) m_PSourceTree.getModel();
        treePath = new TreePath(m.getPathTo(o));
        m_PSourceTree.expandPath(treePath);
        m = (BaseTreeModel) m_ShortSourceTree.getModel();
        treePath = new TreePath(m.getPathTo(o));
        m_ShortSourceTree.expandPath(treePath);
    }
    m_PListTree.repaint();
  }
}
