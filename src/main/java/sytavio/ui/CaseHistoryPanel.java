package sytavio.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;

import solmetra.types.CUser;

import belsatec.ui.ImgOverviewPanel2;

import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.radiology.CaseHistoryMemento;
import sytavio.radiology.RadiologyTableCellRenderer;
import sytavio.radiology.RadiologyTableModel;
import sytavio.res.ResDR;
import ralradex.tools.StrTools;

/**
 * The case history of the dental record: every note of the patient in the order recorded (date,
 * teeth, text, approval), with buttons for a free text note, a consultation, approving the
 * selected notes and attaching a file. In the imaging modules the same panel shows the imaging
 * notes by image (the radiology table).
 */
public class CaseHistoryPanel implements DentalNoteListener
{
	public static Icon m_ExpandedIcon = ResDR.loadIcon("i_ch_expanded.png");
	public static Icon m_CollapsedIcon = ResDR.loadIcon("i_ch_collapsed.png");
	public static Icon m_ExpandedApprovedIcon = ResDR.loadIcon("i_ch_expanded_approved.png");
	public static Icon m_CollapsedApprovedIcon = ResDR.loadIcon("i_ch_collapsed_approved.png");
	public static Icon m_ExpandedReqApprIcon = ResDR.loadIcon("i_ch_expanded_requires_approval.png");
	public static Icon m_CollapsedReqApprIcon = ResDR.loadIcon("i_ch_collapsed_requires_approval.png");
	public static Icon m_EmptyIcon = ResDR.loadIcon("i_ch_empty.png");

	private static final String CARD_LIST = "list";
	private static final String CARD_TABLE = "table";

	/** The record of the last panel made; addConsult charts into it. */
	private static DentalRecord m_StaticDR;

	private final DentalRecord m_DR;
	private final LinkedList<ADentalNote> m_Notes = new LinkedList<ADentalNote>();
	private final JPanel m_Panel = new JPanel(new BorderLayout());
	private final JPanel m_Buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
	private final JPanel m_Cards = new JPanel(new CardLayout());
	private final NotesModel m_NotesModel = new NotesModel();
	private final JTable m_NotesTable = new JTable(m_NotesModel);
	private final JTextArea m_Details = new JTextArea(3, 40);
	private final JSplitPane m_ListSplit;
	private final RadiologyTableModel m_RadiologyTableModel;
	private boolean m_Expanded;
	private boolean m_TableMode;
	private boolean m_InDR = true;

	public CaseHistoryPanel(DentalRecord dr)
	{
		m_DR = dr;
		// Each new panel takes over the static record, so addConsult and addFreeText always act on
		// the record of the last panel made, not necessarily this one.
		m_StaticDR = dr;
		m_RadiologyTableModel = new RadiologyTableModel(dr);

		m_NotesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The widths follow the four columns of NotesModel; changing its columns means changing
		// these.
		m_NotesTable.getColumnModel().getColumn(0).setPreferredWidth(110);
		m_NotesTable.getColumnModel().getColumn(1).setPreferredWidth(70);
		m_NotesTable.getColumnModel().getColumn(2).setPreferredWidth(420);
		m_NotesTable.getColumnModel().getColumn(3).setPreferredWidth(30);
		m_NotesTable.getSelectionModel().addListSelectionListener(e -> {
			// Details update once the selection settles, not at every step of a drag.
			if (!e.getValueIsAdjusting())
				showDetails();
		});
		m_Details.setEditable(false);
		m_Details.setLineWrap(true);
		m_Details.setWrapStyleWord(true);
		m_ListSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(m_NotesTable), new JScrollPane(m_Details));
		// The list keeps 85% of the height; setExpanded moves the divider to 60% to give the
		// details more room.
		m_ListSplit.setResizeWeight(0.85);

		JTable radiologyTable = new JTable(m_RadiologyTableModel);
		radiologyTable.setDefaultRenderer(Object.class, new RadiologyTableCellRenderer(dr));
		m_Cards.add(m_ListSplit, CARD_LIST);
		m_Cards.add(new JScrollPane(radiologyTable), CARD_TABLE);

		// Reference 0: a free text note refers to no other note.
		addButton("Free Text", () -> addFreeText(MenuRoot.FREE_TEXT_NOTE_MENU_ID, NoteTypeType.FREE_TEXT_NOTE, 0));
		addButton("Consult", () -> addConsult(selectedNoteID(), m_Panel, false));
		addButton("Approve", this::approve);
		addButton("Attach", this::attach);

		m_Panel.add(m_Buttons, BorderLayout.NORTH);
		m_Panel.add(m_Cards, BorderLayout.CENTER);
		m_Panel.setPreferredSize(new Dimension(600, 260));

		if (dr != null && dr.getDentalNotesMgr() != null)
			dr.getDentalNotesMgr().addDentalNoteListener(this);
	}

	private void addButton(String text, Runnable r)
	{
		JButton b = new JButton(text);
		// A failing action is logged so that the exception does not reach the event dispatch
		// thread.
		b.addActionListener(e -> {
			try
			{
				r.run();
			}
			catch (Exception ex)
			{
				RxLogWriter.LOG.catching(ex);
			}
		});
		m_Buttons.add(b);
	}

	/** The component showing the case history. */
	public JComponent getPanel()
	{
		return m_Panel;
	}

	public RadiologyTableModel getRadiologyTableModel()
	{
		return m_RadiologyTableModel;
	}

	// ------------------------------------------------------------------ notes

	public void clearNotes()
	{
		m_Notes.clear();
	}

	/**
	 * Null notes and notes already listed are ignored.
	 */
	public void addNote(ADentalNote note)
	{
		// the teeth reset by age that a patient's first opening records is no charted note
		if (note != null && !m_Notes.contains(note) && note.getActionID() != ActionType.RESET_TEETH.intValue())
			m_Notes.add(note);
	}

	public void addedLastNote()
	{
		m_NotesModel.fireTableDataChanged();
		// The radiology table gets its own copy of the list, so later changes reach it only
		// through the next call.
		m_RadiologyTableModel.setData(new LinkedList<ADentalNote>(m_Notes));
	}

	public boolean receivesNoLongerAppliesNotes()
	{
		return true;
	}

	/** Puts note in the place of remove (or at the end when remove is null or not shown). */
	public void replaceNote(ADentalNote note, ADentalNote remove)
	{
		int i = remove == null ? -1 : m_Notes.indexOf(remove);
		if (i >= 0)
			m_Notes.set(i, note);
		else
			m_Notes.add(note);
		// Refreshes both tables even when the note only replaced another.
		addedLastNote();
	}

	/** Selects the note's row and shows it. */
	public void selectNote(ADentalNote note)
	{
		int i = m_Notes.indexOf(note);
		if (i < 0)
			return;
		m_NotesTable.getSelectionModel().setSelectionInterval(i, i);
		m_NotesTable.scrollRectToVisible(m_NotesTable.getCellRect(i, 0, true));
	}

	/** Selects the note and shows all its details. */
	public void expandNoteNode(ADentalNote note)
	{
		selectNote(note);
		setExpanded(true);
		showDetails();
	}

	/**
	 * @param all true: the notes selected; false: only the first of them
	 * @return the selected notes (empty when none)
	 */
	public LinkedList<ADentalNote> getSelectedNotes(boolean all)
	{
		LinkedList<ADentalNote> sel = new LinkedList<ADentalNote>();
		for (int row : m_NotesTable.getSelectedRows())
		{
			// Rows past the end of the list are skipped; with all false only the first selected
			// row is looked at, so an out-of-range first row gives an empty result.
			if (row >= 0 && row < m_Notes.size())
				sel.add(m_Notes.get(row));
			if (!all)
				break;
		}
		return sel;
	}

	private int selectedNoteID()
	{
		LinkedList<ADentalNote> sel = getSelectedNotes(false);
		// 0 stands for no note, as addConsult takes it.
		return sel.isEmpty() ? 0 : sel.getFirst().getNoteID();
	}

	private void showDetails()
	{
		LinkedList<ADentalNote> sel = getSelectedNotes(false);
		if (sel.isEmpty())
		{
			m_Details.setText("");
			return;
		}
		ADentalNote n = sel.getFirst();
		String tip = n.getToolTip(noteText(n));
		// The tooltip's HTML line breaks become newlines before the tags are stripped, so the
		// plain text area keeps the lines.
		m_Details.setText(tip == null ? noteText(n) : StrTools.stripTags(tip.replace("<br>", "\n")));
		m_Details.setCaretPosition(0);
	}

	private String noteText(ADentalNote n)
	{
		try
		{
			// Without clinical content, or when rendering fails, the note's input text is shown
			// instead; a null input text shows as empty.
			if (m_DR != null && m_DR.getClinicalContent() != null)
				return StrTools.stripTags(n.asString(m_DR.getClinicalContent(), true));
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug("CaseHistoryPanel:noteText:" + e);
		}
		return n.getInputText() == null ? "" : n.getInputText();
	}

	// ------------------------------------------------------------------ actions

	/**
	 * Approves the selected notes that wait for approval, by a user with approval rights (in
	 * stand-alone mode without asking).
	 */
	public void approve()
	{
		LinkedList<ADentalNote> sel = getSelectedNotes(true);
		LinkedList<ADentalNote> todo = new LinkedList<ADentalNote>();
		// Notes already approved or not needing approval are passed over; when none of the
		// selection waits, nothing is asked or saved.
		for (ADentalNote n : sel)
			if (n.getApprovalState() == ApprovalStatus.REQUIRES_APPROVAL)
				todo.add(n);
		if (todo.isEmpty())
			return;
		int userID = 0;
		if (!m_DR.inStandAloneMode())
		{
			m_DR.getApproveDialog().setTitle("Approve Notes");
			m_DR.getApproveDialog().setHelpText("Authorize Approval for " + todo.size() + " note(s)");
			m_DR.getApproveDialog().pack();
			CUser user = m_DR.getApproveDialog().getApproval(m_Panel, false);
			// Cancelling, or a user without permission 100, approves nothing.
			if (user == null || !user.hasPermission(100))
				return;
			userID = user.getPersonID();
		}
		for (ADentalNote n : todo)
			n.setApproved(m_DR, ApprovalStatus.APPROVED, userID);
		// Saved first, then replayed into this panel so the approval column shows the new state.
		m_DR.getDentalNotesMgr().updateDatabase();
		m_DR.getDentalNotesMgr().replayNotes(this);
	}

	/** Attaches a file to the patient through the image overview's attachment panel. */
	public void attach()
	{
		ImgOverviewPanel2 overview = m_DR.getOverview();
		if (overview != null && overview.m_AttachmentPanel != null)
			overview.m_AttachmentPanel.addAttachment(m_Panel);
		else
			JOptionPane.showMessageDialog(m_Panel, "No attachment storage is available.", "Attach",
					JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Asks for a radiological free text and charts it as a finding on each image selected in the
	 * imaging module.
	 */
	public void addRadiologyFreeText()
	{
		IImagingServices is = m_DR.getImaginServices();
		// The selected images are read before the dialog opens, so the selection at the time of
		// the request counts.
		LinkedList<CDecodedImage> images = is == null || is.getImageContext() == null ? null
				: is.getImageContext().getSelectedImages();
		String text = JOptionPane.showInputDialog(m_Panel, "Radiological finding:", "Free Text",
				JOptionPane.PLAIN_MESSAGE);
		if (text == null || text.trim().isEmpty())
			return;
		MenuPath path = new MenuPath(MenuRoot.FREE_TEXT_MENU_ID);
		// With no image selected a single finding without an image is charted; otherwise one note
		// per image, all with the same text.
		if (images == null || images.isEmpty())
		{
			ADentalNote note = ADentalNote.createNote(m_DR, NoteTypeType.RADIOLOGICAL_FINDING, ActionType.NONE,
					new PlainSelection(), path, true, text);
			m_DR.getDentalNotesMgr().addNote(note);
		}
		else
			for (CDecodedImage cdi : images)
			{
				ADentalNote note = ADentalNote.createMenuNote(m_DR, 0, null, NoteTypeType.RADIOLOGICAL_FINDING,
						ActionType.NONE, null, null, NumericInputType.NONE, 0d, text, null, new PlainSelection(),
						path, cdi.getImageID(), MenuViewItem.formImageRefString(cdi.getCImage()), true, false, 0, null, 0);
				m_DR.getDentalNotesMgr().addNote(note);
			}
		// One save covers every note added.
		m_DR.getDentalNotesMgr().updateDatabase();
	}

	/** Charts a free text (or consultation) note, referring to the note refID when not 0. */
	private static boolean addFreeText(int menuID, NoteTypeType type, int refID)
	{
		DentalRecord dr = m_StaticDR;
		if (dr == null)
			return false;
		DentalMenuItem dmi = dr.getClinicalContent() == null ? null : dr.getClinicalContent().getMenu(menuID);
		if (dmi == null)
			dmi = new DentalMenuItem(menuID, type == NoteTypeType.CONSULTATION ? "Consultation: [t]" : "[t]", true, true);
		MenuViewItem item = new MenuViewItem(null, "", dmi);
		item.m_ClinicalContent = dr.getClinicalContent();
		// A cancelled dialog or blank text charts nothing and returns false.
		if (!InputDialog.getInput(dr, dr.getCaseHistoryPanel().getPanel(), item, -1, -1, false))
			return false;
		String text = item.getInputText();
		if (text == null || text.trim().isEmpty())
			return false;
		// Without a model or selection the note gets an empty selection.
		PlainSelection sel = dr.getModel() == null || dr.getModel().getSelection() == null ? new PlainSelection()
				: dr.getModel().getSelection().getPlainSelection();
		ADentalNote note = ADentalNote.createNote(dr, type, ActionType.NONE, sel, new MenuPath(menuID),
				dmi.requiresApproval(), text);
		// Must come after the dialog closes, since it reads the user who authorized there.
		setConsultApprover(dr, note);
		// Only positive IDs are linked; 0 means no reference.
		if (refID > 0)
			note.setNoLongerAppliesRef(refID);
		dr.getDentalNotesMgr().addNote(note);
		dr.getDentalNotesMgr().updateDatabase();
		dr.getDentalNotesMgr().checkNoLongerAppliesRefs();
		// Saved first, then the no-longer-applies references are checked, and replaying comes last
		// so the views see the note with its references settled.
		dr.getDentalNotesMgr().replayNotes(null);
		return true;
	}

	/**
	 * Marks a consultation note approved by the user who authorized it in the input dialog just
	 * closed ("Save Consult"), when one did.
	 */
	static void setConsultApprover(DentalRecord dr, ADentalNote note)
	{
		// Only a consultation is marked approved, and only when a user authorized it in the
		// dialog; free text notes keep the approval state they were created with.
		if (InputDialog.user != null && note.getNoteType() == NoteTypeType.CONSULTATION)
			note.setApproved2(dr, ApprovalStatus.APPROVED, InputDialog.user.getPersonID());
	}

	/**
	 * Asks for a consultation and charts it as a consultation note on the note noteRef (0: on
	 * none).
	 * @param noteRef the ID of the note consulted on
	 * @param parent the component asking
	 * @param planOnly whether the consultation was asked for from the treatment plan
	 */
	public static void addConsult(int noteRef, Component parent, boolean planOnly)
	{
		// Failures are logged, not thrown, so callers need no handling.
		try
		{
			addFreeText(MenuRoot.CONSULTATION_MENU_ID, NoteTypeType.CONSULTATION, noteRef);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}

	// ------------------------------------------------------------------ UI state

	private void setExpanded(boolean expanded)
	{
		m_Expanded = expanded;
		// 0.6 shows more details when expanded, 0.85 matches the starting split.
		m_ListSplit.setDividerLocation(expanded ? 0.6 : 0.85);
	}

	/** The current look of the panel (for the radiology controller to switch between modules). */
	public CaseHistoryMemento getUIState()
	{
		CaseHistoryMemento m = new CaseHistoryMemento();
		m.setButtonsVisible(m_Buttons.isVisible());
		m.setIsExpanded(m_Expanded);
		m.setIsTableMode(m_TableMode);
		m.setIsInDR(m_InDR);
		// Both the current and the preferred size are stored; setUIState restores only the
		// preferred one.
		m.setDimensions(new Dimension[] { m_Panel.getSize(), m_Panel.getPreferredSize() });
		return m;
	}

	public void setUIState(CaseHistoryMemento state)
	{
		if (state == null)
			return;
		m_InDR = state.isInDR();
		m_Buttons.setVisible(state.getButtonsVisible());
		m_TableMode = state.getIsTableMode();
		((CardLayout) m_Cards.getLayout()).show(m_Cards, m_TableMode ? CARD_TABLE : CARD_LIST);
		setExpanded(state.getIsExpanded());
		Dimension[] d = state.getDimensions();
		// Without a stored preferred size the panel keeps its own.
		if (d != null && d.length > 1 && d[1] != null)
			m_Panel.setPreferredSize(d[1]);
		// Revalidates so the restored size, card and button bar take effect at once.
		m_Panel.revalidate();
		m_Panel.repaint();
	}

	/** The rows of the list: one per note. */
	private class NotesModel extends AbstractTableModel
	{
		private final String[] m_Cols = { "Date", "Site", "Note", "A" };

		public int getRowCount()
		{
			return m_Notes.size();
		}

		public int getColumnCount()
		{
			return m_Cols.length;
		}

		public String getColumnName(int c)
		{
			return m_Cols[c];
		}

		public Object getValueAt(int row, int col)
		{
			ADentalNote n = m_Notes.get(row);
			switch (col)
			{
			case 0:
				return RxTimeTools.formatDate(n.getRecordedDate()) + " " + RxTimeTools.formatTime(n.getRecordedTime());
			case 1:
				return n.getSelection() == null ? "" : n.getSelection().asString();
			case 2:
				String t = noteText(n);
				// Notes that no longer apply stay in the list, marked in their text.
				return n.getNoLongerApplies() ? "(no longer applies) " + t : t;
			default:
				ApprovalStatus a = n.getApprovalState();
				// A: approved, R: requires approval, blank for any other state.
				return a == ApprovalStatus.APPROVED ? "A" : a == ApprovalStatus.REQUIRES_APPROVAL ? "R" : "";
			}
		}
	}
}
