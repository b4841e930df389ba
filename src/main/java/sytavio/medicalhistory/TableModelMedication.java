/*
 * Presents medication summary rows as an editable table. createColumns maps each header label to a
 * column code in m_colNumbers, and getValueAt, setValueAt and isCellEditable read that array to
 * turn a view column into a field of the row. Edits, clears and overstrikes build attributes
 * through MedHistTools, attach them to the row, and put a CMedicalHistory on the history manager's
 * save queue. At most one unsaved placeholder row is tracked in m_unsavedSummary; it cannot be
 * cleared or overstruck, and setData, clearData and removeRow reset it. Read-only mode and
 * approved rows block edits.
 */
package sytavio.medicalhistory;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import belsatec.uikit.RxTableModel;

import sytavio.res.ResDR;

import ralradex.tools.RxLogWriter;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

@SuppressWarnings({
		"unchecked", "rawtypes"	})
public class TableModelMedication extends RxTableModel
{
	private static final int COL_WIDTH   = 100;
	// Column codes start at 1 because 0, the default in m_colNumbers, marks a header that matched
	// no known label; getValueAt shows "" for such a column and setValueAt ignores it.
	private static final int COL_ITEM_NAME  = 1;
	private static final int COL_TYPE 	= 2;
	private static final int COL_ACTUAL = 3;
	private static final int COL_DOSE = 4;

	// Indexed by view column; each entry holds one of the COL_* codes.
	private int[] m_colNumbers;
	private MedHistManager m_HistoryMgr;
	private boolean m_readOnly;

	// Placeholder row added by addEmptyRow; removeRow, clearRow and overstrikeRow compare rows
	// against it by identity.
	private MedicationSummary m_unsavedSummary = null;


	public TableModelMedication(final String[] columnHeaders,
			final LinkedList items,
			final MedHistManager historyMgr, final boolean readOnly)
	{
		super();
		m_HistoryMgr = historyMgr;
		m_readOnly = readOnly;
		
		// The caller's list becomes the backing list, so later changes through this model show up
		// in that same list.
		m_listData = items;
		createColumns(columnHeaders);
	}


	@Override
	protected void createColumns(final String[] columnHeaders)
	{
		// A header that matches no label keeps its own text as title, gets code 0, and reuses
		// nWidth from the previous header (0 if it is the first). For example, headers
		// {L_HISTORY_ITEM, "Notes"} give codes {1, 0} and widths {100, 100}.
		int n;
		m_colNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[columnHeaders.length];
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		
		for (n = 0; n < columnHeaders.length; n++)
		{
			nAlign = 2;
			strTitle = columnHeaders[n];
			
			
			if (columnHeaders[n].equals(ResDR.L_HISTORY_ITEM))
			{
				m_colNumbers[n] = COL_ITEM_NAME;
				nWidth = COL_WIDTH;
				strTitle = ResDR.L_HISTORY_ITEM;
			}
			if (columnHeaders[n].equals(ResDR.L_MEDICATION_TYPE))
			{
				m_colNumbers[n] = COL_TYPE;
				nWidth = COL_WIDTH;
				strTitle = ResDR.L_MEDICATION_TYPE;
			}
			else if (columnHeaders[n].equals(ResDR.L_ACTUAL_MEDICATION))
			{
				m_colNumbers[n] = COL_ACTUAL;
				nWidth = COL_WIDTH;
				strTitle = ResDR.L_ACTUAL_MEDICATION;
			}
			else if (columnHeaders[n].equals(ResDR.L_MEDICATION_DOSE))
			{
				m_colNumbers[n] = COL_DOSE;
				nWidth = COL_WIDTH;
				strTitle = ResDR.L_MEDICATION_DOSE;
			}

			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		this.m_columns = columns;
	}


	public Object getValueAt(int rowIndex, int colIndex)
	{
		// Any exception below is logged, and the value built so far is returned, which is "" if
		// nothing was read.
		if (m_listData == null) {  return "";  }
		
		String value = "";

		try
		{
			MedicationSummary summary = (MedicationSummary) this.m_listData.get(rowIndex);
			if (summary == null)
			{
				return "";
			}
			
			if (m_colNumbers[colIndex] == COL_ITEM_NAME)
			{
				value = summary.getConditionAsString();
			}
			else if (m_colNumbers[colIndex] == COL_TYPE)
			{
				value = summary.getTypeAsString();
			}
			else if (m_colNumbers[colIndex] == COL_ACTUAL)
			{
				value = summary.getBrandAsString();
			}
			else if (m_colNumbers[colIndex] == COL_DOSE)
			{
				value = summary.getDoseAsString();
			}

			// The text is wrapped in HTML so that an HTML-capable renderer draws it struck
			// through. For example, "Aspirin" becomes "<html><body><font
			// style=...>Aspirin</font></body></html>". The column code has no effect here.
			if (summary.isOverStricken())
			{
				value = "<html><body><font style=\"text-decoration:line-through\">" + value
						+ "</font></body></html>";
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("TableModelMedication: getValueAt: ", e);
		}

		return value;
	}


	// Returns null when there is no list or rowIndex is past the end.
	public String getTooltipAt(int rowIndex)
	{
		if (m_listData != null
				&& m_listData.size() > rowIndex)
		{
			MedicationSummary summary = (MedicationSummary) this.m_listData.get(rowIndex);
			return summary.getToolTip(m_HistoryMgr.getDentalNotesMgr());
		}
		
		return null;
	}


	// Returns false when there is no list or rowIndex is past the end.
	public boolean isApprovedRow(int rowIndex)
	{
		if (m_listData != null
				&& m_listData.size() > rowIndex)
		{
			MedicationSummary summary = (MedicationSummary) this.m_listData.get(rowIndex);
			return summary.isApproved();
		}
		
		return false;
	}
	

	// Only the type, actual and dose columns can be written here. There are three cases. If the
	// row has no attribute in that column and the summary is empty, a new attribute is created. If
	// the summary already has other attributes, the new one is derived from its oldest attribute.
	// If the column already holds an attribute, a reference attribute carrying the new text is
	// added to it.
	public void setValueAt(Object value, int row, int col)
	{
		if (m_listData == null
				|| m_readOnly)
		{
			return;
		}

		MedicationSummary summary = (MedicationSummary) this.m_listData.get(row);
		if (summary == null
				|| summary.isApproved())
		{
			return;
		}
		
		boolean dataChanged = false;

		try
		{
			String newValue = (String) value;
			if (newValue == null)
			{
				return;
			}

			OverstrickableAttribute osAttr = null;
			int newAttrType = 0;
			
			if (m_colNumbers[col] == COL_TYPE)
			{
				osAttr = summary.getTypeAttr();
				// Base attribute types passed to MedHistTools. When the summary already has
				// attributes, the oldest attribute's offset is added to the base. For example, an
				// offset of 20 makes a dose edit use type 30.
				newAttrType = 8;
			}
			else if (m_colNumbers[col] == COL_ACTUAL)
			{
				osAttr = summary.getActualAttr();
				newAttrType = 9;
			}
			else if (m_colNumbers[col] == COL_DOSE)
			{
				osAttr = summary.getDoseAttr();
				newAttrType = 10;
			}
			else
			{
				return;  // Invalid col number
			}
			
			
			if (osAttr == null)
			{
				// Add new value for attribute
				if (summary.isEmpty())
				{
					// Empty text on an empty summary creates nothing, so dataChanged stays false
					// and nothing is queued or refreshed.
					if (newValue.length() > 0)
					{
						int code = summary.getConditionCode();
						MedHistAttr newAttr = MedHistTools.newAttribute(newAttrType, code);
						newAttr.setStringValue(newValue);
						osAttr = new OverstrickableAttribute(newAttr);
						dataChanged = true;
					}
				}
				else
				{
					// Has updates, add reference value
					OverstrickableAttribute refOsAttr = summary.getOldestAttr();
					// The new attribute takes its type offset from the oldest attribute, and its
					// int value is set to that attribute's original id. If there is no oldest
					// attribute, the method logs and returns without changing anything.
					if (refOsAttr == null)
					{
						RxLogWriter.LOG.info("TableModelMedication: setValueAt: INTERNAL ERROR: cant find old OverstrickableAttribute!");
						return;
					}
					
					int code = summary.getConditionCode();
					int origAttrType = refOsAttr.getAttrType();
					int origOffset = MedHistTools.getOffsetFromAttrId(origAttrType);
					int newType = origOffset + newAttrType;

					MedHistAttr newAttr = MedHistTools.newAttribute(newType, code);
					newAttr.setStringValue(newValue);
					int origMhId = refOsAttr.getOriginalMhId();
					newAttr.setIntValue(origMhId);
					osAttr = new OverstrickableAttribute(newAttr);
					dataChanged = true;
				}
			}
			else
			{
				String oldValue = osAttr.getStringValue();
				// Unchanged text returns early, so no save is queued and no event is fired.
				if (oldValue != null
						&& oldValue.equals(newValue))
				{
					return;
				}

				// Create reference value
				int origId = osAttr.getOriginalId();
				// The existing attribute is not overwritten. A reference attribute with the same
				// type, original id and group holds the new text, stamped with the current user's
				// person id.
				int origAttrType = osAttr.getAttrType();
				MedHistAttr newAttr = MedHistTools.newRefAttribute(
						origAttrType, origId, osAttr.getAttrGroup());
				newAttr.setStringValue(newValue);

				osAttr.addReferenceAttribute(newAttr,
						m_HistoryMgr.getUser().getPersonID());
				dataChanged = true;
			}

			if (dataChanged
					&& osAttr != null)
			{
				// A new attribute takes its column in the row
				summary.setAttr(osAttr);

				// Save to DB
				CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(osAttr,
						m_HistoryMgr.isPregnant());

				// Add to save Queue
				m_HistoryMgr.addToSaveQueue(saveThis);
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("TableModelMedication: setValueAt: row = " + row + " col = " + col, e);
			RxLogWriter.LOG.catching(e);
		}

		// The refresh runs outside the try, so it still fires if dataChanged was set before a
		// later step threw.
		if (dataChanged)
		{
			fireTableDataChanged();
		}
	}
	
	
	@Override
	public boolean removeRow(Object object)
	{
		// Removes the first element equal to object. This method fires no table event.
		boolean bRemoved = false;
		
		if (m_listData != null)
		{
			bRemoved = m_listData.remove(object);
			if (bRemoved && object == m_unsavedSummary)
			{
				m_unsavedSummary = null;
			}
		}
		
		return bRemoved;
	}


	// For a saved, unapproved row, builds a status-16 reference for each of the type, dose and
	// actual attributes that exists, and queues them all in one CMedicalHistory. The row stays in
	// the list. Returns false in read-only mode, for approved rows, for the placeholder, and when
	// there is nothing to clear.
	public boolean clearRow(int row)
	{
		if (m_listData == null
				|| m_readOnly)
		{
			return false;
		}

		MedicationSummary summary = (MedicationSummary) this.m_listData.get(row);
		if (summary == null
				|| summary.isApproved()
				|| summary == m_unsavedSummary)
		{
			return false;
		}

		boolean bRemoved = false;

		try
		{
			LinkedList<MedHistAttr> removalAttrs = new LinkedList<>();
			OverstrickableAttribute typeAttr = summary.getTypeAttr();
				
			if (typeAttr != null)
			{
				MedHistAttr removal = createStatusAttribute(typeAttr, 16);
				if (removal != null)
				{
					removalAttrs.add(removal);
				}
			}
			
			OverstrickableAttribute doseAttr = summary.getDoseAttr();
			if (doseAttr != null)
			{
				MedHistAttr removal = createStatusAttribute(doseAttr, 16);
				if (removal != null)
				{
					removalAttrs.add(removal);
				}
			}

			OverstrickableAttribute actualAttr = summary.getActualAttr();
			if (actualAttr != null)
			{
				MedHistAttr removal = createStatusAttribute(actualAttr, 16);
				if (removal != null)
				{
					removalAttrs.add(removal);
				}
			}
			
			if (removalAttrs.size() > 0)
			{
				// Save to DB
				CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(
						removalAttrs, m_HistoryMgr.isPregnant());
	
				m_HistoryMgr.addToSaveQueue(saveThis);
				bRemoved = true;
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("TableModelMedication: clearRow: ", e);
		}		

		return bRemoved;
	}
	
	
	// Attaches the new reference attribute to osAttr under the current user and also returns it,
	// so callers only need to queue the result. Returns null only when osAttr is null.
	private MedHistAttr createStatusAttribute(OverstrickableAttribute osAttr, int status)
	{
		MedHistAttr removalAttr = null;
		
		if (osAttr != null)
		{
			int origId = osAttr.getOriginalId();
			int condCode = osAttr.getAttrGroup();
			int attrType = osAttr.getAttrType();
			
			removalAttr = MedHistTools.newRefAttribute(attrType, origId,
					condCode, status);
			
			osAttr.addReferenceAttribute(removalAttr, m_HistoryMgr.getUser().getPersonID());
		}

		return removalAttr;
	}
	
	
	// Works like clearRow, but uses status 1 and stores the comment as the text. Unlike clearRow,
	// it does not refuse approved rows.
	public boolean overstrikeRow(int rowIndex, String comment)
	{
		if (m_listData == null
				|| m_readOnly)
		{
			return false;
		}

		MedicationSummary summary = (MedicationSummary) this.m_listData.get(rowIndex);
		if (summary == null
				|| summary == m_unsavedSummary)
		{
			return false;
		}

		boolean bOverstriked = false;

		try
		{
			LinkedList<MedHistAttr> overstrikeAttrs = new LinkedList<>();
			OverstrickableAttribute typeAttr = summary.getTypeAttr();
				
			if (typeAttr != null)
			{
				MedHistAttr newAttr = createStatusAttribute(typeAttr, 1);
				if (newAttr != null)
				{
					newAttr.setStringValue(comment);
					overstrikeAttrs.add(newAttr);
				}
			}
			
			OverstrickableAttribute doseAttr = summary.getDoseAttr();
			if (doseAttr != null)
			{
				MedHistAttr newAttr = createStatusAttribute(doseAttr, 1);
				if (newAttr != null)
				{
					newAttr.setStringValue(comment);
					overstrikeAttrs.add(newAttr);
				}
			}

			OverstrickableAttribute actualAttr = summary.getActualAttr();
			if (actualAttr != null)
			{
				MedHistAttr newAttr = createStatusAttribute(actualAttr, 1);
				if (newAttr != null)
				{
					newAttr.setStringValue(comment);
					overstrikeAttrs.add(newAttr);
				}
			}
			
			if (overstrikeAttrs.size() > 0)
			{
				// Save to DB
				CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(
						overstrikeAttrs, m_HistoryMgr.isPregnant());
	
				m_HistoryMgr.addToSaveQueue(saveThis);
				bOverstriked = true;
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("TableModelMedication: overstrikeRow: ", e);
		}		

		return bOverstriked;
	}	


	public void setData(AbstractList data)
	{
		super.setData(data);
		m_unsavedSummary = null;
		
		// The list is sorted before the refresh so the view first sees it in comparator order.
		sortData();
		
		fireTableDataChanged();
	}
	
	
	public void clearData()
	{
		m_unsavedSummary = null;
		// setData also clears the placeholder and sorts, which is harmless on an empty list.
		setData(new LinkedList<MedicationSummary>());
	}
	
	
	// Only one placeholder exists at a time. The same condition code is a no-op; a different code
	// removes the old placeholder first. The new row is appended unsorted and stays at the end
	// until the next sort.
	public void addEmptyRow(int conditionCode)
	{
		if (m_unsavedSummary != null)
		{
			if (m_unsavedSummary.getConditionCode() == conditionCode)
			{
				return;
			}
			else
			{
				m_listData.remove(m_unsavedSummary);
			}
		}

		long dummyId = MedHistTools.createNullMedicationSummaryId();
		m_unsavedSummary = new MedicationSummary(conditionCode, dummyId);
		m_listData.add(m_unsavedSummary);
		
		fireTableDataChanged();
	}
	

	/**
	 * Sorts data with the medication comparator
	 */
	@Override
	public void sortData()
	{
		try
		{
			if (this.m_listData != null
					&& this.m_listData.size() > 0)
			{
				Comparator comp = MedHistTools.getMedicationComparator();
				// Sort list
				Collections.sort(m_listData, comp);
			}
		}
		catch (Exception e)
		{
			// Comparator failures are logged and not rethrown.
			RxLogWriter.LOG.error("TableModelMedication: sortData: ", e);
		}
	}
	

	@Override
	public boolean isCellEditable(int row, int col)
	{
		// Read-only mode or viewing history disables every cell. Otherwise only approval decides;
		// the column is not checked here, and setValueAt itself ignores the item column.
		if (m_readOnly
				|| m_HistoryMgr.isViewingHistory())
		{
			return false;
		}

		if (m_listData == null)
		{
			return true;
		}
		else
		{
			boolean editable = true;
			try
			{
				MedicationSummary summary = (MedicationSummary) m_listData.get(row);
				if (summary != null)
				{
					editable = !summary.isApproved();
				}
			}
			catch (Exception e)
			{
				// If the row cannot be read, the error is logged and the cell stays editable.
				RxLogWriter.LOG.error("TableModelMedication: isCellEditable: ", e);
			}
			return editable;
		}
	}
}
