package sytavio.medicalhistory;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;

import ralradex.tools.RxTimeTools;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;
import evronia.typesg.MedicalHistory;

/**
 * The storage rules of the medical history. Every change is stored as a new medical history
 * record (MedicalHistory) holding attributes (MedHistAttr); nothing stored is overwritten.
 * <ul>
 * <li>The attribute group is the condition code of the history item.</li>
 * <li>The attribute type says what the value is: 7 a text entry (note, chief concern), 8 the
 * medication type, 9 the actual medication, 10 the dose, 14 an approval of the history. Types
 * above 50 carry an offset, a multiple of 50, that keeps apart several rows of one item; the
 * type without it is the type modulo 50.</li>
 * <li>A reference attribute changes a stored one: its AttrReference is the ID of the attribute
 * changed, its status 0 for a new value, 1 for an overstrike (the text being the reason) and 16
 * for a removal.</li>
 * </ul>
 */
public class MedHistTools
{
	public static final int STATUS_OVERSTRIKE = 1;
	public static final int STATUS_REMOVED = 16;
	public static final int TYPE_OFFSET_STEP = 50;

	/**
	 * These are the keys of new medication rows: -1, -2 and so on, never equal to a stored row's
	 * key.
	 */
	private static long m_NextNullSummaryId = -1;
	private static final Hashtable<Integer, String> m_ConditionNames = new Hashtable<Integer, String>();

	/**
	 * @return whether the attribute overstrikes the one it refers to
	 */
	public static boolean isOverstrikeOn(MedHistAttr attr)
	{
		return attr != null && attr.getAttrStatus() == STATUS_OVERSTRIKE;
	}

	/**
	 * @return whether the attribute removes the one it refers to
	 */
	public static boolean isRemoved(MedHistAttr attr)
	{
		return attr != null && attr.getAttrStatus() == STATUS_REMOVED;
	}

	/**
	 * @return the offset of the type (0 for types up to 50): 110 gives 100
	 */
	public static int getOffsetFromAttrId(int attrType)
	{
		// Only types above 50 have an offset: 110 gives 100 and 100 gives 100, leaving type 0.
		// Types of 50 or below, negatives included, give 0.
		return attrType > TYPE_OFFSET_STEP ? attrType - attrType % TYPE_OFFSET_STEP : 0;
	}

	/**
	 * @return the type without its offset: 110 gives 10
	 */
	public static int removeOffset(int attrType)
	{
		// 110 gives 10, 60 gives 10 and 7 stays 7.
		return attrType - getOffsetFromAttrId(attrType);
	}

	/**
	 * @return a new, not yet stored attribute of the type for the condition
	 */
	public static MedHistAttr newAttribute(int attrType, int conditionCode)
	{
		MedHistAttr a = new MedHistAttr();
		a.setAttrType(attrType);
		a.setAttrGroup(conditionCode);
		return a;
	}

	/**
	 * @return a new value for the stored attribute origId
	 */
	public static MedHistAttr newRefAttribute(int attrType, int origId, int conditionCode)
	{
		return newRefAttribute(attrType, origId, conditionCode, 0);
	}

	/**
	 * @param status 0 a new value, 1 an overstrike, 16 a removal
	 */
	public static MedHistAttr newRefAttribute(int attrType, int origId, int conditionCode, int status)
	{
		MedHistAttr a = newAttribute(attrType, conditionCode);
		a.setAttrReference(origId);
		a.setAttrStatus(status);
		return a;
	}

	private static MedicalHistory newMedicalHistory(boolean isPregnant)
	{
		MedicalHistory mh = new MedicalHistory();
		// The items of the record later show this date and time as entered.
		mh.setUpdatedDate(RxTimeTools.getDateInt());
		mh.setUpdatedTime(RxTimeTools.getTimeInt());
		mh.setIsPregnant(isPregnant ? 1 : 0);
		return mh;
	}

	/**
	 * @return a new record holding what of the item is not stored yet
	 */
	public static CMedicalHistory newCMedicalHistory(OverstrickableAttribute osAttr, boolean isPregnant)
	{
		// Only the attributes with no ID yet are included. If there are none, the record holds no
		// attributes.
		return new CMedicalHistory(newMedicalHistory(isPregnant), osAttr.getUnsavedAttributes());
	}

	/**
	 * @return a new record holding the attributes
	 */
	public static CMedicalHistory newCMedicalHistory(LinkedList<MedHistAttr> attrs, boolean isPregnant)
	{
		// The attributes are copied, so later changes to the caller's list do not reach the
		// record.
		return new CMedicalHistory(newMedicalHistory(isPregnant), new LinkedList<MedHistAttr>(attrs));
	}

	/**
	 * @return a key for a new medication row, below every key of a stored row
	 */
	public static synchronized long createNullMedicationSummaryId()
	{
		// Synchronized, so no two rows get the same key. The first key is -1, then -2.
		return m_NextNullSummaryId--;
	}

	/**
	 * Items in the order entered (date, time, then ID; new items last).
	 */
	public static Comparator<OverstrickableAttribute> getOverstrickableAttrComparator()
	{
		return new Comparator<OverstrickableAttribute>()
		{
			@Override
			public int compare(OverstrickableAttribute a, OverstrickableAttribute b)
			{
				// Dates and times are compared rather than subtracted, so large values cannot
				// overflow.
				if (a.getOriginalDate() != b.getOriginalDate())
					return a.getOriginalDate() < b.getOriginalDate() ? -1 : 1;
				if (a.getOriginalTime() != b.getOriginalTime())
					return a.getOriginalTime() < b.getOriginalTime() ? -1 : 1;
				return Integer.compare(unsavedLast(a.getOriginalId()), unsavedLast(b.getOriginalId()));
			}
		};
	}

	private static int unsavedLast(int id)
	{
		// IDs of 0 or below sort after every stored ID. Two unsaved items compare equal at this
		// step.
		return id <= 0 ? Integer.MAX_VALUE : id;
	}

	/**
	 * Medication rows by item name, then in the order entered (new rows last).
	 */
	public static Comparator<MedicationSummary> getMedicationComparator()
	{
		return new Comparator<MedicationSummary>()
		{
			@Override
			public int compare(MedicationSummary a, MedicationSummary b)
			{
				// Names compare ignoring case. An item without a name sorts by its code as text.
				int c = a.getConditionAsString().compareToIgnoreCase(b.getConditionAsString());
				if (c != 0)
					return c;
				// Negative keys move above all stored ones: -1 becomes Long.MAX_VALUE - 1 and -2
				// becomes Long.MAX_VALUE - 2. New rows therefore follow stored ones, and -1 sorts
				// after -2.
				long ia = a.getID() < 0 ? Long.MAX_VALUE + a.getID() : a.getID();
				long ib = b.getID() < 0 ? Long.MAX_VALUE + b.getID() : b.getID();
				return Long.compare(ia, ib);
			}
		};
	}

	/**
	 * Records the name of a medical history item (from the clinical content).
	 */
	public static void setConditionName(int conditionCode, String name)
	{
		// A null name is ignored and the name already held stays. The names are shared by all
		// records in the process.
		if (name != null)
			m_ConditionNames.put(conditionCode, name);
	}

	/**
	 * @return the name of the medical history item, its code when unknown
	 */
	public static String getConditionName(int conditionCode)
	{
		String s = m_ConditionNames.get(conditionCode);
		return s != null ? s : String.valueOf(conditionCode);
	}
}
