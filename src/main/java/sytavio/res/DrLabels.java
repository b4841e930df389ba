package sytavio.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Library for string resources
 */
public class DrLabels extends RxRes
{
	/** Note id. Integer */
	public static final String L_NoteID;

	/** Session ID. Integer */
	public static final String L_SessionID;

	/** History ID. Integer */
	public static final String L_HistoryID;

	/** Updated by. Integer */
	public static final String L_UpdatedBy;

	/** Updated date. Date */
	public static final String L_UpdatedDate;

	/** Updated time. Date */
	public static final String L_UpdatedTime;

	/** Recorded by. Integer */
	public static final String L_RecordedBy;

	/** Recorded date. Date */
	public static final String L_RecordDate;

	/** Recorded time. Date */
	public static final String L_RecordTime;

	/** Status description. Integer */
	public static final String L_ApprovalStatus;

	/** Action ID. Integer */
	public static final String L_ActionID;

	/** Plan id. Integer */
	public static final String L_PlanID;

	/** Note group ID. Integer */
	public static final String L_NoteGroupID;

	/** Attribute ID. Integer */
	public static final String L_AttrID;

	/** Attribute type. Integer */
	public static final String L_AttrType;

	/** Integer value. Integer */
	public static final String L_IntValue;

	/** Number value. Float */
	public static final String L_DoubleValue;

	/** String value. String */
	public static final String L_StringValue;

	/** Patient id. Integer */
	public static final String L_PatientID;

	/** Reason for call. String */
	public static final String L_ReasonForCall;

	/** Clinic id. Integer */
	public static final String L_ClinicID;

	/** Room id. Integer */
	public static final String L_RoomID;

	/** Chair id. Integer */
	public static final String L_ChairID;

	/** Language ID. Integer */
	public static final String L_LanguageID;

	/** Material id. Integer */
	public static final String L_MaterialID;

	/** Material type. Integer */
	public static final String L_MaterialType;

	/** Material sub type. Integer */
	public static final String L_MaterialSubType;

	/** Material unit. Integer */
	public static final String L_MaterialUnit;

	/** Material bar code number. String */
	public static final String L_BarCode;

	/** Bar code parser ID. Integer */
	public static final String L_BarCodeParser;

	/** Lot parser for bar code. Integer */
	public static final String L_LotParser;

	/** Brand name for material. String */
	public static final String L_Brand;

	/** Product name for material. String */
	public static final String L_ProductName;

	/** URL to material datasheet. String */
	public static final String L_DatasheetUrl;

	/** Infobox item id. Integer */
	public static final String L_MhID;

	/** Infobox. Chief complaint */
	public static final String L_ChiefConcern;

	/** Infobox. Last dental treatment */
	public static final String L_LastDentalTreatment;

	/** Infobox. Medical treatment info */
	public static final String L_MedicalTreatmentInfo;

	/** Infobox. Medication regimen */
	public static final String L_MedicationRegimen;

	/** Infobox. Comments */
	public static final String L_Comments;

	/** Infobox. Is this a pregnant patient. True if pregnant */
	public static final String L_IsPregnant;

	/** Infobox. Delivery */
	public static final String L_Delivery;

	/** Infobox. Evaluation */
	public static final String L_Evaluation;

	/** Medical history item id. Integer */
	public static final String L_MheID;

	/** Condition code. Integer */
	public static final String L_ConditionCode;

	/** Condition status. Integer */
	public static final String L_ConditionStatus;

	/** Alert flag. Integer */
	public static final String L_IsAlert;

	/** Medication type. Integer */
	public static final String L_MedicationType;

	/** Medication name. Integer */
	public static final String L_MedicationName;

	/** Medication dose. Integer */
	public static final String L_MedicationDose;

	/** Attribute group. Integer */
	public static final String L_AttrGroup;

	/** Attribute status. Integer */
	public static final String L_AttrStatus;

	/** Attribute reference. Integer */
	public static final String L_AttrReference;

	/** Medical measurement item id. Integer */
	public static final String L_MmID;

	/** Measurement item type. Integer. Temperature etc. */
	public static final String L_MeasurementType;

	/** Measurement item value. Float */
	public static final String L_MeasurementValue;

	/** Plan title. String */
	public static final String L_PlanTitle;

	/**
	 * The static initializer assigns every label exactly once when the class loads. Each field is
	 * a blank static final, so leaving one unassigned, or assigning one twice, fails compilation.
	 * Adding a label needs a field declaration, an assignment here and a matching key in the
	 * resource bundle.
	 */
	static
	{
		// The base name equals this class's qualified name. Moving or renaming the class does not
		// update it, so the string must be changed by hand to keep finding the same bundle.
		final String MESSAGE_FILE =
			"sytavio.res.DrLabels"; //$NON-NLS-1$
		// The bundle is loaded once and shared by every lookup below. The locale and loading rules
		// are those of getResBundle in RxRes.
		final ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		// Each key string is the same as its field name. Keep the two in step when renaming,
		// because the compiler does not check keys and a mismatch only shows at runtime.
		L_NoteID = getResString(bundle, "L_NoteID"); //$NON-NLS-1$
		L_SessionID = getResString(bundle, "L_SessionID"); //$NON-NLS-1$
		L_HistoryID = getResString(bundle, "L_HistoryID"); //$NON-NLS-1$
		L_UpdatedBy = getResString(bundle, "L_UpdatedBy"); //$NON-NLS-1$
		L_UpdatedDate = getResString(bundle, "L_UpdatedDate"); //$NON-NLS-1$
		L_UpdatedTime = getResString(bundle, "L_UpdatedTime"); //$NON-NLS-1$
		L_RecordedBy = getResString(bundle, "L_RecordedBy"); //$NON-NLS-1$
		L_RecordDate = getResString(bundle, "L_RecordDate"); //$NON-NLS-1$
		L_RecordTime = getResString(bundle, "L_RecordTime"); //$NON-NLS-1$
		L_ApprovalStatus = getResString(bundle, "L_ApprovalStatus"); //$NON-NLS-1$
		L_ActionID = getResString(bundle, "L_ActionID"); //$NON-NLS-1$
		L_PlanID = getResString(bundle, "L_PlanID"); //$NON-NLS-1$
		L_NoteGroupID = getResString(bundle, "L_NoteGroupID"); //$NON-NLS-1$
		L_AttrID = getResString(bundle, "L_AttrID"); //$NON-NLS-1$
		L_AttrType = getResString(bundle, "L_AttrType"); //$NON-NLS-1$
		L_IntValue = getResString(bundle, "L_IntValue"); //$NON-NLS-1$
		L_DoubleValue = getResString(bundle, "L_DoubleValue"); //$NON-NLS-1$
		L_StringValue = getResString(bundle, "L_StringValue"); //$NON-NLS-1$
		L_PatientID = getResString(bundle, "L_PatientID"); //$NON-NLS-1$
		L_ReasonForCall = getResString(bundle, "L_ReasonForCall"); //$NON-NLS-1$
		L_ClinicID = getResString(bundle, "L_ClinicID"); //$NON-NLS-1$
		L_RoomID = getResString(bundle, "L_RoomID"); //$NON-NLS-1$
		L_ChairID = getResString(bundle, "L_ChairID"); //$NON-NLS-1$
		L_LanguageID = getResString(bundle, "L_LanguageID"); //$NON-NLS-1$
		L_MaterialID = getResString(bundle, "L_MaterialID"); //$NON-NLS-1$
		L_MaterialType = getResString(bundle, "L_MaterialType"); //$NON-NLS-1$
		L_MaterialSubType = getResString(bundle, "L_MaterialSubType"); //$NON-NLS-1$
		L_MaterialUnit = getResString(bundle, "L_MaterialUnit"); //$NON-NLS-1$
		L_BarCode = getResString(bundle, "L_BarCode"); //$NON-NLS-1$
		L_BarCodeParser = getResString(bundle, "L_BarCodeParser"); //$NON-NLS-1$
		L_LotParser = getResString(bundle, "L_LotParser"); //$NON-NLS-1$
		L_Brand = getResString(bundle, "L_Brand"); //$NON-NLS-1$
		L_ProductName = getResString(bundle, "L_ProductName"); //$NON-NLS-1$
		L_DatasheetUrl = getResString(bundle, "L_DatasheetUrl"); //$NON-NLS-1$
		L_MhID = getResString(bundle, "L_MhID"); //$NON-NLS-1$
		L_ChiefConcern = getResString(bundle, "L_ChiefConcern"); //$NON-NLS-1$
		L_LastDentalTreatment = getResString(bundle, "L_LastDentalTreatment"); //$NON-NLS-1$
		L_MedicalTreatmentInfo = getResString(bundle, "L_MedicalTreatmentInfo"); //$NON-NLS-1$
		L_MedicationRegimen = getResString(bundle, "L_MedicationRegimen"); //$NON-NLS-1$
		L_Comments = getResString(bundle, "L_Comments"); //$NON-NLS-1$
		L_IsPregnant = getResString(bundle, "L_IsPregnant"); //$NON-NLS-1$
		L_Delivery = getResString(bundle, "L_Delivery"); //$NON-NLS-1$
		L_Evaluation = getResString(bundle, "L_Evaluation"); //$NON-NLS-1$
		L_MheID = getResString(bundle, "L_MheID"); //$NON-NLS-1$
		L_ConditionCode = getResString(bundle, "L_ConditionCode"); //$NON-NLS-1$
		L_ConditionStatus = getResString(bundle, "L_ConditionStatus"); //$NON-NLS-1$
		L_IsAlert = getResString(bundle, "L_IsAlert"); //$NON-NLS-1$
		L_MedicationType = getResString(bundle, "L_MedicationType"); //$NON-NLS-1$
		L_MedicationName = getResString(bundle, "L_MedicationName"); //$NON-NLS-1$
		L_MedicationDose = getResString(bundle, "L_MedicationDose"); //$NON-NLS-1$
		L_AttrGroup = getResString(bundle, "L_AttrGroup"); //$NON-NLS-1$
		L_AttrStatus = getResString(bundle, "L_AttrStatus"); //$NON-NLS-1$
		L_AttrReference = getResString(bundle, "L_AttrReference"); //$NON-NLS-1$
		L_MmID = getResString(bundle, "L_MmID"); //$NON-NLS-1$
		L_MeasurementType = getResString(bundle, "L_MeasurementType"); //$NON-NLS-1$
		L_MeasurementValue = getResString(bundle, "L_MeasurementValue"); //$NON-NLS-1$
		// No label depends on another, so the order of these assignments has no effect on the
		// values.
		L_PlanTitle = getResString(bundle, "L_PlanTitle"); //$NON-NLS-1$
	}

	/**
	 * Generic constructor. Never used outside this class
	 */
	private DrLabels()
	{
		// The class holds only static labels, so no instance is ever needed. Callers read the
		// public fields directly.
		super();
	}

}
