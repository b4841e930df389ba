package sytavio.txplan;

import java.awt.Component;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.TabDesc;
import sytavio.notes.DentalNoteListener;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import ralradex.tools.RxLogWriter;

/**
 * The Treatment Planning GUI.
 */
public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener, DentalNoteListener,
        AlertConditionListener {

    public static DentalRecord m_DR;
    private static JTabbedPane m_TabPane;
    private static Component m_PxTab;
    private static Component m_PlanTab;
    private static Component m_HLPlanTab;
    private static Component m_SchedulingTab;
    protected TreeTableCellRenderer m_PListTree;
    public TreeTableCellRenderer m_PSourceTree;
    public TreeTableCellRenderer m_SourceTree;
    public TreeTableCellRenderer m_ShortSourceTree;
    protected TreeTableCellRenderer m_GroupingTree;
    private TreeTableCellRenderer m_GroupsTree;
    protected TreeTableCellRenderer m_OptionsTree;
    protected TreeTableCellRenderer m_OptionalizingTree;
    protected TreeTableCellRenderer m_PlanningTree;
    public TreeTableCellRenderer m_DetailSelectedPlanTree;
    public TreeTableCellRenderer m_SelectedPlanTree;
    public TreeTableCellRenderer m_SequenceLeftTree;
    public TreeTableCellRenderer m_SequenceRightTree;

    public void expandAll() {
        // Expansion runs only while the panel is visible.
        if (isVisible() == false) {
            return;
        }

        expandPListTree(m_PListTree);
        expandConcernsTree(m_PSourceTree);
        expandConcernsTree(m_SourceTree);
        expandConcernsTree(m_ShortSourceTree);
        expandTree(m_GroupingTree);
        expandTree(m_GroupsTree);
        expandTree(m_OptionalizingTree);
        expandTree(m_OptionsTree);
        expandTree(m_PlanningTree);
        expandTree(m_DetailSelectedPlanTree);
        expandTree(m_SelectedPlanTree);
        expandTree(m_SequenceLeftTree);
        expandTree(m_SequenceRightTree);
    }

    /**
     * Treatment plan: Creates new form TreatmentPlanPanel
     */
    public TreatmentPlanPanel(DentalRecord DR) {
        // m_DR is static, so each new panel or hidePlanTabs call replaces the record seen by every
        // instance.
        m_DR = DR;
        // Without a medical history manager, or in stand-alone mode, the GUI is never built and
        // the tree fields stay null.
        if (m_DR.getMedicalHistoryMgr() == null || m_DR.inStandAloneMode()) {
            return;
        }

        // A failure in initGUI is logged at debug level only, and construction still completes.
        try {
            initGUI();
        } catch (Exception e) {
            RxLogWriter.LOG.debug("TreatmentPlanPanel:initGUI:" + e);
            for (StackTraceElement ste : e.getStackTrace()) {
                RxLogWriter.LOG.debug(ste);
            }
        }
    }

    // static fn to get access and hide plan
    public static void hidePlanTabs(DentalRecord DR) {
        m_DR = DR;
        JPanel m_MenuButtonsPanel = m_DR.getMenuButtonsPanel();
        if (m_MenuButtonsPanel.getComponents().length > 0) {
            // The first child of the menu buttons panel must be the JTabbedPane, otherwise this
            // cast throws ClassCastException.
            m_TabPane = (JTabbedPane) m_MenuButtonsPanel.getComponents()[0];
            for (int i = 0; i < m_TabPane.getTabCount(); i++) {
                if (m_TabPane.getTitleAt(i).equals(TabDesc.m_SchedulingTabName)) {
                    m_SchedulingTab = m_TabPane.getComponentAt(i);
                }
                if (m_TabPane.getTitleAt(i).equals(TabDesc.m_LLTxTabName)) {
                    m_PlanTab = m_TabPane.getComponentAt(i);
                }
                if (m_TabPane.getTitleAt(i).equals(TabDesc.m_HLTxTabName)) {
                    m_HLPlanTab = m_TabPane.getComponentAt(i);
                }
                if (m_TabPane.getTitleAt(i).equals(TabDesc.m_PxTabName)) {
                    m_PxTab = m_TabPane.getComponentAt(i);
                }
            }
        }

        int scindex = -1;
        if (m_SchedulingTab != null) {
            // The tab references stay cached after removal, so on a repeat call indexOfComponent
            // returns -1 and nothing is removed again.
            scindex = m_TabPane.indexOfComponent(m_SchedulingTab);
        }
        if (scindex >= 0) {
            m_TabPane.remove(scindex);
        }

        int hlindex = -1;
        if (m_HLPlanTab != null) {
            hlindex = m_TabPane.indexOfComponent(m_HLPlanTab);
        }
        int llindex = -1;
        if (m_PlanTab != null) {
            llindex = m_TabPane.indexOfComponent(m_PlanTab);
        }
        // The two plan tabs are removed together, and only when both are still present; if either
        // is missing, both stay.
        if (hlindex >= 0 && llindex >= 0) {
            // remove the higher index first so the lower one stays valid
            m_TabPane.remove(Math.max(llindex, hlindex));
            m_TabPane.remove(Math.min(llindex, hlindex));
        }
    }
}
