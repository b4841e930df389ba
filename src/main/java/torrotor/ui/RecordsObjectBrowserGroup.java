/*
 * Shows the jaw-tracking records as a list of toggleable rows, each record followed by indented
 * rows for its time points of interest, and turns row actions into calls on the action controller.
 * The constructor registers the group as a model listener, and an event with ID 25 rebuilds every
 * row from the controller's record list. Each rebuild hands out fresh integer row IDs starting at
 * 1 and maps them to the record or time point they show. The toggle, delete and properties
 * callbacks receive a row ID and resolve it through that map. The selected record and the
 * recording flag are kept in fields and reapplied on each rebuild.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.ResBase;

import torrotor.jawtracking.JawTrackingController;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import sellemex.types.Record;
import sellemex.types.TimePOI;

public class RecordsObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener
{

	/**
	 * Told which record, and optionally which time point, the user toggled on; either argument is
	 * null when nothing of that kind is selected.
	 */
	public interface RecordsObjectBrowserGroupListener
	{
		void onRecordSelected(Record rec, TimePOI tPoi);
	}

	private String m_UIKey;
	private ActionController m_Controller;
	private ArrayList<Record> m_RecordElements = null;
	private Integer m_CurrentId = null;
	private String m_GroupKey = "Records";
	private boolean m_IsRecording = false;
	private boolean m_IsEnabled = true;
	/**
	 * Maps row IDs to the Record or TimePOI shown in that row; it is cleared and refilled on every
	 * rebuild, so an ID is only meaningful until the next rebuild.
	 */
	private final HashMap<Integer, Object> m_ElementIDs = new HashMap<>();
	private int m_ElementIDCounter;
	private Record m_SelectedRecording;
	private RecordsObjectBrowserGroupListener m_Listener;
	/**
	 * Locked, unselectable placeholder row with ID 0, used when there would otherwise be no rows
	 * at all.
	 */
	private ObjectSelectionElement m_DummyElement;

	public RecordsObjectBrowserGroup(ActionController actionController, AbstractUI ui, final String uiKey, final int maxWidth)
	{
		super(ui.getDialogOwner(), maxWidth, Color.WHITE);
		m_UIKey = uiKey;
		m_Controller = actionController;
		// This registration is what lets record-change events from the controller reach
		// modelChangePerformed and rebuild the list.
		m_Controller.addJawTrackingModelChangeListener(this);
		
		m_DummyElement = new ObjectSelectionElement(this, maxWidth);
		m_DummyElement.showCheckBox(false);
		m_DummyElement.showColorButton(false);
		m_DummyElement.allowPanelSelecting(false);
		m_DummyElement.setLockState(true);
		m_DummyElement.createBasicElementPanel(0, "", null);
	}

	public void setListener(RecordsObjectBrowserGroupListener listener)
	{
		m_Listener = listener;
	}

	@Override
	protected void createToolPanels()
	{
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(false);
		m_ToolElement.showColorButton(false);
		m_ToolElement.showAddButton(true);
		m_ToolElement.createToolPanel(ResImg3D.L_JT_RECORDINGS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());

		m_BasePanel.add(m_ToolPanel);
	}
	
	
	@Override
	protected void addNew()
	{
		// Adding is refused while recording is on, and nothing is added without a jaw tracking
		// controller or when the name dialog is cancelled (null).
		if (m_IsRecording)
		{
			JOptionPane.showMessageDialog(null, ResImg3D.MSG_JT_RECORDING_IN_PROGRESS, ResBase.T_OPERATION_UNAVAILABLE, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		JawTrackingController jtModel = m_Controller.getJawTrackingController();
		if (jtModel == null)
		{
			return;
		}
		String stubName = showInputDialog("New recording", ResImg3D.L_JT_ADD_NEW_RECORDING);
		if (stubName != null)
		{
			// The new record gets the controller's current calibration matrix and the typed name
			// as its comment; it shows up here only when updateRecords next runs.
			Record record = new Record(0, jtModel.getCalibrationMatrix());
			record.setComment(stubName);
			jtModel.addRecord(record);
		}
	}
	
	
	/**
	 * Rebuilds all rows from the given list, numbering them in display order: record A with two
	 * time points and then record B get IDs 1 (A), 2 and 3 (A's points) and 4 (B).
	 */
	private void updateRecords(ArrayList<Record> recordElements)
	{
		m_RecordElements = recordElements;

		Vector<ObjectSelectionElement> elements = new Vector<>();
		m_ElementIDCounter = 0;
		m_ElementIDs.clear();
		if (m_RecordElements != null)
		{
			// A selected record that is no longer in the list is dropped, so no row stays toggled
			// for it.
			if (m_SelectedRecording != null && !m_RecordElements.contains(m_SelectedRecording))
			{
				m_SelectedRecording = null;
			}
			for (final Record rec : m_RecordElements)
			{
				m_ElementIDCounter++;
				m_ElementIDs.put(m_ElementIDCounter, rec);
				ObjectSelectionElement elem = new ObjectSelectionElement(this, m_MaxWidth);
				elem.showPropertiesButton(true);
				elem.allowPanelSelecting(true);
				elem.showCheckBox(true);
				elem.showColorButton(false);
				elem.setToggleMode(true);

				if (rec.isStub())
				{
					// Only a stub row that is also the selected record while recording is on gets
					// the " recording..." suffix.
					if (m_IsRecording && rec == m_SelectedRecording)
					{
						elem.createBasicElementPanel(m_ElementIDCounter, rec.getComment() + " recording...", null, true);
					} else
					{
						elem.createBasicElementPanel(m_ElementIDCounter, rec.getComment(), null, true);
					}
				} else
				{
					elem.createBasicElementPanel(m_ElementIDCounter, rec.getComment(), null);
				}
				// Compared by identity, so only the very instance held in m_SelectedRecording is
				// shown toggled.
				elem.setToggled(rec == m_SelectedRecording);
				elem.allowPanelSelecting(m_IsEnabled);
				elem.setLockState(!m_IsEnabled);
				elements.add(elem);

				if (rec.getTimePOIs() != null)
				{
					for (TimePOI timePOI : rec.getTimePOIs())
					{
						m_ElementIDCounter++;
						m_ElementIDs.put(m_ElementIDCounter, timePOI);
						elem = new ObjectSelectionElement(this, m_MaxWidth);
						elem.showPropertiesButton(true);
						elem.allowPanelSelecting(true);
						elem.showCheckBox(true);
						elem.showColorButton(false);
						elem.setToggleMode(true);
						elem.allowPanelSelecting(m_IsEnabled);
						elem.setLockState(!m_IsEnabled);
						elem.createBasicElementPanel(m_ElementIDCounter, "   " + timePOI.getName(), null);
						elem.setSelected(false);
						elements.add(elem);
					}
				}
			}
		}
		// While recording, an extra progress row with ID -1 is added unless the selected record is
		// a stub that already shows the suffix; -1 is never a key in m_ElementIDs.
		if (m_IsRecording)
		{
			if (m_SelectedRecording == null || !m_SelectedRecording.isStub())
			{
				ObjectSelectionElement elem = new ObjectSelectionElement(this, m_MaxWidth);
				elem.showColorButton(false);
				elem.showCheckBox(false);
				elem.createBasicElementPanel(-1, "Recording...", null);
				elements.add(elem);
			}
		}
		
		if (elements.isEmpty())
		{
			elements.add(m_DummyElement);
		}

		// Replaces the group's previous rows as a whole before the panel is redrawn.
		m_ElementGroups.put(m_GroupKey, elements);

		updateElements(false, false);
		getBasePanel().revalidate();
	}


	public void updateSelectedRecording(Record selectedRecord)
	{
		m_SelectedRecording = selectedRecord;
		updateRecords(m_RecordElements);
	}


	public void setRecordMode(boolean on)
	{
		m_IsRecording = on;
		updateRecords(m_RecordElements);
	}
	
	public void untoggleElements()
	{
		m_SelectedRecording = null;
		if (m_ElementGroups != null)
		{
			m_ElementGroups.get(m_GroupKey).forEach(objSelectionElem -> objSelectionElem.setToggled(false));
		}
	}
	

	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{
		// Only ID 25 is handled; every other event ID is ignored.
		int id = event.getID();
		switch (id)
		{
		// records of the jaw tracking controller were updated
		case 25:
			JawTrackingController cont = (JawTrackingController)event.getSource();
			updateRecords(cont.getRecords());
			break;
		}
	}
	

	@Override
	protected void elementCheckboxSelected(int id, boolean selected)
	{
	}

	@Override
	protected void deleteSelected()
	{
		// Collects the rows whose checkbox is ticked and splits them by type; any mapped object
		// that is not a Record is treated as a TimePOI.
		Vector<TimePOI> timePOIsToDelete = new Vector<>();
		Vector<Record> recordsToDelete = new Vector<>();
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet())
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements)
			{
				if (obe.isCheckboxSelected())
				{
					Object obj = m_ElementIDs.get(obe.getId());
					if (obj instanceof Record)
					{
						recordsToDelete.add((Record)obj);
					} else
					{
						timePOIsToDelete.add((TimePOI) obj);
					}
				}
			}
		}
		
		// Records and time points go to the controller in two separate calls, records first, and
		// empty lists are not sent.
		if (!recordsToDelete.isEmpty())
		{
			m_Controller.deleteJawTrackingRecords(recordsToDelete);
		}
		if (!timePOIsToDelete.isEmpty())
		{
			m_Controller.deleteJawTrackingRecordTimePOIs(timePOIsToDelete);
		}
		// The tool element's selection is cleared only when something was actually deleted.
		if (!recordsToDelete.isEmpty() || !timePOIsToDelete.isEmpty())
		{
			m_ToolElement.setSelected(false);
		}
	}

	@Override
	protected void elementSelected(int elementId)
	{

	}

	@Override
	protected void elementToggled(int elementId, boolean toggled)
	{
		// Toggling a record on selects it, and toggling it off clears both the record and the time
		// point. Toggling a time point selects the record that owns it, found by scanning
		// m_RecordElements, and reports the point only when it is toggled on.
		TimePOI toggledTimePOI = null;
		Record selectedRecording = null;
		Object obj = m_ElementIDs.get(elementId);
		if (obj instanceof Record)
		{
			selectedRecording = (Record)obj;
			if (!toggled)
			{
				m_SelectedRecording = null;
				selectedRecording = null;
			} else
			{
				m_SelectedRecording = selectedRecording;
			}
		} else
		{
			toggledTimePOI = (TimePOI)obj;
			for (Record rec : m_RecordElements)
			{
				if (rec.getTimePOIs() != null && rec.getTimePOIs().contains(toggledTimePOI))
				{
					selectedRecording = rec;
					break;
				}
			}
			m_SelectedRecording = selectedRecording;
			if (!toggled)
			{
				toggledTimePOI = null;
			}
		}
		
		// Every row is re-toggled so that only the selected record's row and the toggled point's
		// row stay on; e.g. toggling point ID 3 of record ID 1 leaves rows 1 and 3 toggled.
		Vector<ObjectSelectionElement> selectedElements = new Vector<>();
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet())
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements)
			{
				if ((selectedRecording != null && m_ElementIDs.get(obe.getId()) == selectedRecording) || 
						(toggledTimePOI != null && m_ElementIDs.get(obe.getId()) == toggledTimePOI))
				{
					obe.setToggled(true);
				} else
				{
					obe.setToggled(false);
				}
			}
		}

		if (m_Listener != null)
		{
			m_Listener.onRecordSelected(selectedRecording, toggledTimePOI);
		}
	}


	@Override
	protected void elementColorChanged(int elementId, Color newColor, int objectType)
	{

	}

	@Override
	protected void colorOfSelectedChanged(Color newColor)
	{

	}

	@Override
	protected void onElementProperties(int elementId, int type)
	{
		onRecordProperties(elementId, false);
	}

	/**
	 * Renames the record or time point behind a row through a dialog. With offerDefault the dialog
	 * proposes "Recording n ", where n is the record's 1-based position in m_RecordElements;
	 * otherwise it proposes the row's current text.
	 */
	public void onRecordProperties(int elementId, boolean offerDefault)
	{
		ObjectSelectionElement element = null;
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet())
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements)
			{
				if (obe.getId() == elementId)
				{
					element = obe;
					break;
				}
			}
		}
		Object obj = m_ElementIDs.get(elementId);

		if (obj instanceof Record)
		{
			int i = m_RecordElements.indexOf(obj) + 1;
			if (element != null && obj != null)
			{
				String initInput = new String(offerDefault ? "Recording " + i + " " : element.getText());
				String input = showInputDialog(initInput, ResImg3D.L_JT_RECORDING_PROPERTIES);
				// Cancelling (null) or keeping the same text leaves both the row and the record
				// unchanged.
				if (input != null && !input.equals(element.getText()))
				{
					element.setText(input);
					((Record) obj).setComment(input);
				}
			}
		} else
		{
			String newName = showInputDialogForTimePOI((TimePOI)obj);
			if (newName == null)
			{
				return;
			}
			((TimePOI)obj).setName(newName);
			if (element != null)
			{
				// The three-space prefix keeps renamed time point rows indented like those built
				// in updateRecords.
				element.setText("   " + newName);
			}
		}
	}

	/**
	 * Proposes "Recording n", with n one more than the current record count; e.g. two records give
	 * "Recording 3", and no list gives "Recording 1".
	 */
	public String showInputDialog(String header)
	{
		String input = "Recording";
		int cnt = 1;
		if (m_RecordElements != null)
		{
			cnt += m_RecordElements.size();
		}
		input += " " + cnt;

		return showInputDialog(input, header);
	}

	private String showInputDialog(String initInput, String header)
	{
		String[] vals = null;
		// With no selection values JOptionPane shows a free-text field prefilled with initInput;
		// it returns null on cancel.
		String input = (String) JOptionPane.showInputDialog(null, null, header, JOptionPane.PLAIN_MESSAGE, null, vals, initInput);

		return input;
	}
	
	private String showInputDialogForTimePOI(TimePOI timePOI)
	{
		return (String) JOptionPane.showInputDialog(null, null, ResImg3D.L_JT_TIME_POI_PROPERTIES, JOptionPane.PLAIN_MESSAGE, null, null, timePOI.getName());
	}

	/**
	 * Acts only when the state changes; the dummy row stays locked either way, and rows built
	 * later pick up m_IsEnabled in updateRecords.
	 */
	public void setEnabled(boolean enabled)
	{
		if (m_IsEnabled != enabled)
		{
			m_IsEnabled = enabled;
			if (m_ElementGroups != null)
			{
				m_ElementGroups.get(m_GroupKey).forEach(objSelectionElem ->
				{
					if (objSelectionElem != m_DummyElement)
					{
						objSelectionElem.allowPanelSelecting(m_IsEnabled);
						objSelectionElem.setLockState(!m_IsEnabled);
					}
				});
			}
		}
	}

}
