/*
 * Presents a list of OverstrickableAttribute entries as a table in which every column shows the
 * attribute's text. Edits, clears and overstrikes on saved rows add type-7 reference attributes
 * through MedHistTools and queue a CMedicalHistory with the history manager. The single
 * placeholder created by addEmptyRow is edited in place instead and cannot be cleared or
 * overstruck; setData, clearData and removeRow reset it. There is no read-only flag: only viewing
 * history or approval blocks edits.
 */
package sytavio.medicalhistory;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import belsatec.uikit.RxTableModel;

import sytavio.res.ResDR;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

@SuppressWarnings({
		"unchecked", "rawtypes"	})
public class TableModelOverstrike extends RxTableModel
{
	private static final int COL_WIDTH   = 100;
	// COL_CC is the only recognized code. Other headers keep code 0, but getValueAt ignores the
	// column anyway.
	private static final int COL_CC  	 = 1;
	private static final int COL_ADD_NOTE = 2;

	private int[] m_colNumbers;
	private MedHistManager m_HistoryMgr;
	
	// Placeholder row from addEmptyRow, compared by identity in setValueAt, removeRow, clearRow
	// and overstrikeRow.
	private OverstrickableAttribute m_unsavedItem = null;
	private int m_AttrType = 0;




	public TableModelOverstrike(final String[] columnHeaders,
			final LinkedList<OverstrickableAttribute> items,
			final MedHistManager historyMgr, final int attrType)
	{
		super();
		m_AttrType = attrType;
		m_HistoryMgr = historyMgr;
		
		m_listData = items;
		createColumns(columnHeaders);
	}

	// A header other than the chief-concern label keeps its own text and the width of the previous
	// header (0 if it is the first).
	protected void createColumns(final String[] columnHeaders)
	{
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
			
			if (columnHeaders[n].equals(ResDR.L_CHIEF_CONCERN))
			{
				m_colNumbers[n] = COL_CC;
				nWidth = COL_WIDTH;
				strTitle = ResDR.L_CHIEF_CONCERN;
			}

			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		
		this.m_columns = columns;
	}


	// columnIndex is not used, so every column of a row shows the same text. If the row is null,
	// the strike check throws, the error is logged and "" is returned.
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		if (m_listData == null) {  return "";  }
		
		String value = "";

		try
		{
			OverstrickableAttribute osAttr = 
					(OverstrickableAttribute) this.m_listData.get(rowIndex);
			
			if(osAttr != null)
			{			
				value = osAttr.getStringValue();
			}
			if (osAttr.isOverStricken())
			{
				value = "<html><body><font style=\"text-decoration:line-through\">" + value
						+ "</font></body></html>";
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("TableModelOverstrike: getValueAt: ", e);
		}

		return value;
	}


	public String getTooltipAt(int rowIndex)
	{
		if (m_listData != null
				&& m_listData.size() > rowIndex)
		{
			OverstrickableAttribute osAttr = (OverstrickableAttribute) this.m_listData.get(rowIndex);
			return osAttr.getToolTip(m_HistoryMgr.getDentalNotesMgr());
		}
		
		return null;
	}
	

	public boolean isApprovedRow(int rowIndex)
	{
		if (m_listData != null
				&& m_listData.size() > rowIndex)
		{
			OverstrickableAttribute osAttr = (OverstrickableAttribute) this.m_listData.get(rowIndex);
			return osAttr.isApproved();
		}
		
		return false;
	}
	
	
	// An original id of 0 or less counts as unsaved; a row past the end returns false.
	public boolean isUnsavedRow(int rowIndex)
	{
		if (m_listData != null
				&& m_listData.size() > rowIndex)
		{
			OverstrickableAttribute osAttr = (OverstrickableAttribute) this.m_listData.get(rowIndex);
			int id = osAttr.getOriginalId();
			boolean unsaved = true;
			if (id > 0)
			{
				unsaved = false;
			}
			return unsaved;
		}
		
		return false;
	}


	// Neither the column nor a read-only state is checked. Only approval, null text and unchanged
	// text stop the write.
	public void setValueAt(Object value, int row, int col)
	{
		if (m_listData == null)
		{
			return;
		}

		OverstrickableAttribute osAttr = (OverstrickableAttribute) this.m_listData.get(row);
		if (osAttr == null
				|| osAttr.isApproved())
		{
			return;
		}
		
		boolean dataChanged = false;

		try
		{
			String osString = (String) value;
			
			if (osString == null)
			{
				return;
			}

			String oldValue = osAttr.getStringValue();
			if (oldValue != null
					&& oldValue.equals(osString))
			{
				return;
			}

			if (osAttr == m_unsavedItem)
			{
				// Unsaved row: update the original attribute
				if (osString.length() > 0)
				{
					MedHistAttr attr = osAttr.getOriginalAttribute();
					attr.setStringValue(osString);
					osAttr.setOriginalAttribute(attr);
					dataChanged = true;
				}
			}
			else
			{
				// Create reference value
				int origId = osAttr.getOriginalId();
				// A saved row keeps its original text; a type-7 reference holding the new text is
				// added under the current user.
				MedHistAttr newValue = MedHistTools.newRefAttribute(7,
						origId, osAttr.getAttrGroup());
				newValue.setStringValue(osString);
				osAttr.addReferenceAttribute(newValue, m_HistoryMgr.getUser().getPersonID());
				dataChanged = true;
			}
			
			if (dataChanged)
			{
				// Save to DB
				CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(osAttr, 
						m_HistoryMgr.isPregnant());

				// Add to save queue
				m_HistoryMgr.addToSaveQueue(saveThis);
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("TableModelOverstrike: setValueAt: row = " + row, e);
			RxLogWriter.LOG.catching(e);
		}
		
		if (dataChanged)
		{
			// Only the edited cell is refreshed, because rows are neither added nor reordered
			// here.
			fireTableCellUpdated(row, col);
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
			if (bRemoved && object == m_unsavedItem)
			{
				m_unsavedItem = null;
			}
		}
		
		return bRemoved;
	}

	
	// Adds a status-16 reference to a saved, unapproved row and queues the whole attribute. The
	// row stays in the list.
	public boolean clearRow(int rowIndex)
	{
		if (m_listData == null)
		{
			return false;
		}

		boolean bRemoved = false;
		
		try
		{
			OverstrickableAttribute osAttr = (OverstrickableAttribute) this.m_listData.get(rowIndex);
			
			if (osAttr == null
					|| osAttr.isApproved()
					|| osAttr == m_unsavedItem)
			{
				return false;
			}
			
			// Save removal to DB
			int origId = osAttr.getOriginalId();
			int condCode = osAttr.getAttrGroup();
			MedHistAttr newValue = MedHistTools.newRefAttribute(7,
					origId, condCode, 16);

			osAttr.addReferenceAttribute(newValue, m_HistoryMgr.getUser().getPersonID());
			CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(osAttr, 
					m_HistoryMgr.isPregnant());

			m_HistoryMgr.addToSaveQueue(saveThis);
			bRemoved = true;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("TableModelOverstrike: clearRow: ", e);
		}
		
		return bRemoved;
	}
	

	// Works like clearRow with status 1 and the comment as text, but approved rows are not
	// refused.
	public boolean overstrikeRow(int rowIndex, String comment)
	{
		if (m_listData == null)
		{
			return false;
		}

		boolean bOverstriked = false;
		
		try
		{
			OverstrickableAttribute osAttr = (OverstrickableAttribute) this.m_listData.get(rowIndex);
			
			if (osAttr == null
					|| osAttr == m_unsavedItem)
			{
				return false;
			}

			// Add reference value
			
			int origId = osAttr.getOriginalId();
			int condCode = osAttr.getAttrGroup();
			MedHistAttr newValue = MedHistTools.newRefAttribute(7,
					origId, condCode, 1);

			newValue.setStringValue(comment);
			osAttr.addReferenceAttribute(newValue, m_HistoryMgr.getUser().getPersonID());

			// Save to DB
			CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(osAttr, 
					m_HistoryMgr.isPregnant());

			m_HistoryMgr.addToSaveQueue(saveThis);
			bOverstriked = true;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("TableModelOverstrike: overstrikeRow: ", e);
		}
		
		return bOverstriked;
	}	

	
	public void setData(AbstractList data)
	{
		super.setData(data);
		m_unsavedItem = null;
		
		sortData();
		
		// The list is sorted before the refresh so the view first sees it in comparator order.
		fireTableDataChanged();
	}
	

	public void clearData()
	{
		m_unsavedItem = null;
		setData(new LinkedList<OverstrickableAttribute>());
	}
	
	
	// The new type-7 attribute is stamped with the current date, time and user person id. It is
	// appended unsorted and replaces any placeholder with a different condition code.
	public void addEmptyRow(int conditionCode)
	{
		if (m_unsavedItem != null)
		{
			if (m_unsavedItem.getConditionCode() == conditionCode)
			{
				return;
			}
			else
			{
				m_listData.remove(m_unsavedItem);
			}
		}

		MedHistAttr osAttr = MedHistTools.newAttribute(7, 
				conditionCode);
		m_unsavedItem = new OverstrickableAttribute(osAttr, RxTimeTools.getDateInt(), 
				RxTimeTools.getTimeInt(), m_HistoryMgr.getUser().getPersonID());

		m_listData.add(m_unsavedItem);
		
		fireTableDataChanged();
	}
	
	
	public OverstrickableAttribute getUnsavedItem()
	{
		return m_unsavedItem;
	}


	/**
	 * Sorts data with the overstrickable attribute comparator
	 */
	@Override
	public void sortData()
	{
		try
		{
			if (this.m_listData != null
					&& this.m_listData.size() > 0)
			{
				Comparator comp = MedHistTools.getOverstrickableAttrComparator();
				// Sort list
				Collections.sort(m_listData, comp);
			}
		}
		catch (Exception e)
		{
			// Comparator failures are logged and not rethrown.
			RxLogWriter.LOG.error("TableModelOverstrike: sortData: ", e);
		}
	}
	

	@Override
	public boolean isCellEditable(int row, int col)
	{
		// Only viewing history or an approved row makes a cell read-only; the row index is not
		// bounds-checked before get, so a bad index is logged and the cell stays editable.
		if (m_HistoryMgr.isViewingHistory())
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
				OverstrickableAttribute osAttr = (OverstrickableAttribute) m_listData.get(row);
				if (osAttr != null)
				{
					editable = !osAttr.isApproved();
				}
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.error("TableModelOverstrike: isCellEditable: ", e);
			}
			return editable;
		}
	}

}
