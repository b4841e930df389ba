package sytavio.txplan;
import java.awt.Component;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import sytavio.enums.ActionType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Etiology;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import sytavio.ui.ProgressMenuView;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import solmetra.types.CPatient;

public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener, DentalNoteListener,
																AlertConditionListener
	{
	/**
	 * Static, so the record and the data model below are shared by every panel instance.
	 */
	public static DentalRecord		m_DR;
	private boolean					m_Dirty				= false;
	private JTable					m_PlanListTable;
	public RootDesc					m_ClinicalContent;
	public static TreatmentPlanDataModel	m_DataModel;
	protected TreeTableCellRenderer			m_PListTree;
	public TreeTableCellRenderer			m_PSourceTree;
	public TreeTableCellRenderer			m_SourceTree;
	public TreeTableCellRenderer			m_ShortSourceTree;
	/**
	 * Volatile because canClose polls it from one thread while the save clears it from another.
	 */
	public volatile boolean				m_SavingPlan;
	private boolean				m_ReplayNeeded		= false;
	CPatient					m_CPatient			= null;


	@Override
	public boolean canClose()
		{
		if(m_SavingPlan)
			{
			RxLogWriter.LOG.debug("TreatmentPlanPanel:canClose:waiting...");
			// wait up to about ten seconds for a running save to finish
			int c = 0;
			do
				{
				try
					{
					Thread.sleep(100);
					}
				catch(InterruptedException e)
					{
					}
				c++;
				}
			while(m_SavingPlan && c < 100);
			}
		// Runs even when the wait above timed out; closing is allowed only if this leaves the plan
		// clean.
		savePlan(false, null, false);
		return !m_Dirty;
		}


	@Override
	public void addedLastNote()
		{
		if(m_DR.inStandAloneMode() || m_CPatient == null)
			return;
		SwingUtilities.invokeLater(new Runnable()
			{
			@Override
			public void run()
				{
				// The user or patient can change between scheduling and running on the event
				// thread, so both are checked again here.
				if(m_DR.getCUser() == null)
					return;
				if(m_DR.getCPatient() == null)
					return;
				parseOralStatus();
				if(m_ReplayNeeded)
					{
					// Cleared before replaying so one request triggers only one replay.
					m_ReplayNeeded = false;
					replayPlan();
					m_DR.getMedicalHistoryMgr().replayAlerts(TreatmentPlanPanel.this);
					resetPlanListTable();
					}
				// Trees are expanded only while the panel is shown; parseOralStatus follows the
				// same rule.
				if(TreatmentPlanPanel.this.isVisible())
					{
					expandPListTree(m_PListTree);
					expandConcernsTree(m_PSourceTree);
					expandConcernsTree(m_SourceTree);
					expandConcernsTree(m_ShortSourceTree);
					}
				}
			});
		}


	private void resetPlanListTable()
		{
		if(m_PlanListTable == null)
			return;
		createPlanListTable();
		// The renderer is installed after createPlanListTable. It casts the table model to
		// PlanTableModel, so any other model would throw a ClassCastException.
		m_PlanListTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer()
			{
			@Override
			public Component getTableCellRendererComponent(final JTable table, final Object value,
					final boolean isSelected, final boolean hasFocus, final int row, final int column)
				{
				final Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
						column);
				if(c instanceof JLabel)
					{
					final JLabel l = (JLabel) c;
					final PlanTableModel model = (PlanTableModel) table.getModel();
					l.setIcon(model.getIcon(row));
					return l;
					}
				return c;
				}
			});
		m_PlanListTable.repaint();
		}


	public void parseOralStatus()
		{
		new ParseOralStatus(m_DR, m_DataModel).parseOralStatus();
		m_DataModel.resetPListTree();
		m_PListTree.setModel(m_DataModel.getPListView());
		if(isVisible())
			expandPListTree(m_PListTree);
		m_PListTree.repaint();
		}


	@Override
	public boolean receivesNoLongerAppliesNotes()
		{
		return false;
		}


	@Override
	public void addNote(ADentalNote note)
		{
		if(m_DR.inStandAloneMode() || m_CPatient == null)
			return;
		// Notes from the approval menu never enter the plan.
		if(note.getDentalMenuItem() != null)
			if(note.getDentalMenuItem().getID() == MenuRoot.APPROVAL_MENU_ID)
				return;
		MenuPath p = note.getMenuPath();
		String s = RxTimeTools.formatDate(note.getRecordedDate()) + " ";
		// The last path element is left out because the note's own text is appended after the
		// loop. For a path of three items, only indices 0 and 1 are looked at.
		for(int i = 0; i < p.size() - 1; i++)
			{
			// Grouping levels such as oral status update, examination, radiographic and the
			// diagnosis headings add no text to the description.
			if(p.getMenuIDat(i) == MenuRoot.ORAL_STATUS_UPDATE_ID
					|| p.getMenuIDat(i) == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.MAIN_EXAMINATION)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.MAIN_RADIOGRAPHIC)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.DISCIPLINE_GENERAL)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_GENERAL)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_ENDODONTIC)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_ORTHODONTIC)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_PERIODONTIC)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.MAIN_DIAGNOSIS)
				continue;
			s += StrTools.stripTags(p.getMenuText(m_ClinicalContent, i));
			s += " ";
			}
		s += StrTools.stripTags(note.asString(m_ClinicalContent, true));
		// Notes of any type not listed here are ignored.
		if(note.getNoteType() == NoteTypeType.DIAGNOSES || note.getNoteType() == NoteTypeType.RADIOLOGICAL_DIAGNOSES)
			m_DataModel.addDiagnosis(new Diagnosis(note, s));
		if(note.getNoteType() == NoteTypeType.CHIEF_CONCERN)
			m_DataModel.addChiefConcern(new ChiefConcern(note, s));
		if(note.getNoteType() == NoteTypeType.CONSULTATION)
			m_DataModel.addConsultation(new Consultation(note, s));
		if(note.getNoteType() == NoteTypeType.PROGNOSES)
			m_DataModel.addPrognosis(new Prognosis(note, s));
		if(note.getNoteType() == NoteTypeType.ETIOLOGIES)
			m_DataModel.addEtiology(new Etiology(note, s));
		}


	public void clearChiefConcerns()
		{
		if(m_DR.inStandAloneMode())
			return;
		m_DataModel.clearChiefConcerns();
		}


	public void addChiefConcern(final String s)
		{
		// A concern whose name is already held is not added again.
		for(final ChiefConcern cc : m_DataModel.m_ChiefConcerns)
			{
			if(cc.getName().equals(s))
				return;
			}
		final ADentalNote note = new ADentalNote(m_DR, 0, null, NoteTypeType.CHIEF_CONCERN, ActionType.NONE, null,
				null, NumericInputType.NONE, 0.0, null, null, new PlainSelection(), new MenuPath(), 0, null, null,
				false, false, false);
		if(note.getNote() == null)
			return;
		// temporary concerns get negative note ids
		note.getNote().setNoteID(-(m_DataModel.m_ChiefConcerns.size() + 1));
		// With two concerns already held, the new one gets note id -3.
		final ChiefConcern d = new ChiefConcern(note, s);
		m_DataModel.addChiefConcern(d);
		}


	@Override
	public void clearNotes()
		{
		if(m_DR.inStandAloneMode() || m_CPatient == null)
			return;
		if(m_DataModel != null)
			m_DataModel.clearNonProblems();
		// After clearing, chief concerns from the medical history are added back, but only while a
		// user and a patient are set.
		if(m_DR != null && m_DR.getMedicalHistoryMgr() != null && m_DR.getCUser() != null
				&& m_DR.getCPatient() != null)
			{
			for(String cc : m_DR.getMedicalHistoryMgr().getChiefConcernsAsString())
				addChiefConcern(cc);
			}
		}


	public TreatmentPlanDataModel getDataModel()
		{
		return m_DataModel;
		}


	public void addTreatmentOption(final ButtonDesc bd, final ProgressMenuView pmv, final int menuID,
			final PlainSelection s)
		{
		if(m_DR.inStandAloneMode())
			return;
		// The button description is attached only when a treatment was actually created.
		final Treatment t = updateTreatmentOption(pmv, 0, menuID, s, false);
		if(t != null)
			t.m_ButtonDesc = bd;
		}
	}
