package valroro.pmdicom;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;

/**
 * Builds single DICOM Structured Reporting content items as AttributeLists. Each item carries
 * RelationshipType, ValueType and ConceptNameCodeSequence, plus one value attribute whose kind
 * must match ValueType. Every call returns a new list, so items can be nested or reused without
 * sharing state.
 */
public class DicomSRUtil
{
	/**
	 * Create a "HAS CONCEPT MOD" attribute.
	 * @param strConceptName_CV
	 * @param strConceptName_CS
	 * @param strConceptName_CM
	 * @param strConceptCode_CV
	 * @param strConceptCode_CS
	 * @param strConceptCode_CM
	 * @throws DicomException
	 */
	public static AttributeList createConceptMod ( String strConceptName_CV, String strConceptName_CS, String strConceptName_CM, String strConceptCode_CV, String strConceptCode_CS, String strConceptCode_CM ) throws DicomException
	{
		// ValueType CODE pairs with ConceptCodeSequence as the value. Both code triples go to
		// createCodeSequence in value, scheme, meaning order.
		AttributeList list = new AttributeList();
		{
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.RelationshipType, "HAS CONCEPT MOD", "RelationshipType"));
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "CODE", "ValueType"));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, strConceptName_CV, strConceptName_CS, strConceptName_CM));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptCodeSequence, strConceptCode_CV, strConceptCode_CS, strConceptCode_CM));
		}
		return list;
	}
	/**
	 * Create a "CONTAINS Sequence" attribute.
	 * @param strConceptName_CV
	 * @param strConceptName_CS
	 * @param strConceptName_CM
	 * @param strConceptCode_CV
	 * @param strConceptCode_CS
	 * @param strConceptCode_CM
	 * @throws DicomException
	 */
	public static AttributeList createContainsSeq ( String strConceptName_CV, String strConceptName_CS, String strConceptName_CM, String strConceptCode_CV, String strConceptCode_CS, String strConceptCode_CM ) throws DicomException
	{
		// Same shape as createConceptMod; only the relationship differs. CONTAINS makes the coded
		// item a child of the enclosing container.
		AttributeList list = new AttributeList();
		{
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.RelationshipType, "CONTAINS", "RelationshipType"));
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "CODE", "ValueType"));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, strConceptName_CV, strConceptName_CS, strConceptName_CM));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptCodeSequence, strConceptCode_CV, strConceptCode_CS, strConceptCode_CM));
		}
		return list;
	}
	/**
	 * Create a "CONTAINS CONTAINER" attribute with ContinuityOfContent.
	 * @param strConceptName_CV
	 * @param strConceptName_CS
	 * @param strConceptName_CM
	 * @param strContinuity
	 * @throws DicomException
	 */
	public static AttributeList createContainsContinuity ( String strConceptName_CV, String strConceptName_CS, String strConceptName_CM, String strContinuity ) throws DicomException
	{
		// A CONTAINER holds no value of its own, so ContinuityOfContent takes the value slot.
		// strContinuity is written as a code string, so it should be one of the standard terms
		// SEPARATE or CONTINUOUS.
		AttributeList list = new AttributeList();
		{
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.RelationshipType, "CONTAINS", "RelationshipType"));
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "CONTAINER", "ValueType"));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, strConceptName_CV, strConceptName_CS, strConceptName_CM));
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ContinuityOfContent, strContinuity, "ContinuityOfContent"));
		}
		return list;
	}
	/**
	 * Create a "CONTAINS Text" attribute.
	 * @param strConceptName_CV
	 * @param strConceptName_CS
	 * @param strConceptName_CM
	 * @param strComment
	 * @return AttributeList
	 * @throws DicomException
	 */
	public static AttributeList createContainsText ( String strConceptName_CV, String strConceptName_CS, String strConceptName_CM, String strComment ) throws DicomException
	{
		// TEXT keeps its value in TextValue as Unlimited Text. Unlike NumericValue in
		// createMeasuredValueSequence, this method does not shorten strComment.
		AttributeList list = new AttributeList();
		{
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.RelationshipType, "CONTAINS", "RelationshipType"));
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "TEXT", "ValueType"));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, strConceptName_CV, strConceptName_CS, strConceptName_CM));
			list.put(DicomModuleConstructUtil.createUnlimitedTextAttribute(TagFromName.TextValue,strComment,"TextValue"));
		}
		return list;	
	}
	/**
	 * Create a "CONTAINS NUM" attribute.
	 * @param strConceptName_CV
	 * @param strConceptName_CS
	 * @param strConceptName_CM
	 * @param strNumericValue
	 * @param strUnit_CV
	 * @param strUnit_CS
	 * @param strUnit_CM
	 * @return AttributeList
	 * @throws DicomException
	 */
	public static AttributeList createContainsNum ( String strConceptName_CV, String strConceptName_CS, String strConceptName_CM, String strNumericValue, String strUnit_CV, String strUnit_CS, String strUnit_CM ) throws DicomException
	{
		// The number sits one level down, inside a MeasuredValueSequence with a single item that
		// holds NumericValue and its units code.
		AttributeList list = new AttributeList();
		{
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.RelationshipType, "CONTAINS", "RelationshipType"));
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "NUM", "ValueType"));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, strConceptName_CV, strConceptName_CS, strConceptName_CM));
			list.put(createMeasuredValueSequence(strNumericValue, strUnit_CV, strUnit_CS, strUnit_CM));
		}
		return list;
	}
	/**
	 * Create a "CONTAINS NUM (empty)" attribute.
	 * @param strConceptName_CV - The first CodeSequenceValue
	 * @param strConceptName_CS - The second CodeSequenceValue
	 * @param strConceptName_CM - The CodeSequenceMeaning
	 * @return AttributeList
	 * @throws DicomException
	 */
	public static AttributeList createContainsNum ( String strConceptName_CV, String strConceptName_CS, String strConceptName_CM ) throws DicomException
	{
		// Overload for a NUM item with no measurement. The MeasuredValueSequence is present but
		// has no items.
		AttributeList list = new AttributeList();
		{
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.RelationshipType, "CONTAINS", "RelationshipType"));
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "NUM", "ValueType"));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, strConceptName_CV, strConceptName_CS, strConceptName_CM));
			list.put(createEmptyMeasuredValueSequence());
		}
		return list;
	}
	/**
	 * Create a "CONTAINS UID" attribute.
	 * @param strConceptName_CV
	 * @param strConceptName_CS
	 * @param strConceptName_CM
	 * @param strUid
	 * @return AttributeList
	 * @throws DicomException
	 */
	public static AttributeList createContainsUid ( String strConceptName_CV, String strConceptName_CS, String strConceptName_CM, String strUid ) throws DicomException
	{
		// UIDREF items carry their value in the UID attribute, not in a code sequence.
		AttributeList list = new AttributeList();
		{
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.RelationshipType, "CONTAINS", "RelationshipType"));
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "UIDREF", "ValueType"));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, strConceptName_CV, strConceptName_CS, strConceptName_CM));
			list.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.UID,strUid,"UID"));
		}
		return list;
	}
	/**
	 * Create a "HAS OBS CONTEXT CODE" attribute.
	 * @param strConceptName_CV
	 * @param strConceptName_CS
	 * @param strConceptName_CM
	 * @param strConceptCode_CV
	 * @param strConceptCode_CS
	 * @param strConceptCode_CM
	 * @return AttributeList
	 * @throws DicomException
	 */
	public static AttributeList createObsContextCode ( String strConceptName_CV, String strConceptName_CS, String strConceptName_CM, String strConceptCode_CV, String strConceptCode_CS, String strConceptCode_CM ) throws DicomException
	{
		// Same CODE layout as createConceptMod, but with the HAS OBS CONTEXT relationship, so the
		// code describes observation context of the parent item.
		AttributeList list = new AttributeList();
		{
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.RelationshipType, "HAS OBS CONTEXT", "RelationshipType"));
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "CODE", "ValueType"));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, strConceptName_CV, strConceptName_CS, strConceptName_CM));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptCodeSequence, strConceptCode_CV, strConceptCode_CS, strConceptCode_CM));
		}
		return list;
	}
	/**
	 * Create a "HAS OBS CONTEXT UID" attribute.
	 * @param strConceptName_CV
	 * @param strConceptName_CS
	 * @param strConceptName_CM
	 * @param strUid
	 * @return AttributeList
	 * @throws DicomException
	 */
	public static AttributeList createObsContextUid ( String strConceptName_CV, String strConceptName_CS, String strConceptName_CM, String strUid ) throws DicomException
	{
		// UIDREF value in the UID attribute, under the HAS OBS CONTEXT relationship.
		AttributeList list = new AttributeList();
		{
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.RelationshipType, "HAS OBS CONTEXT", "RelationshipType"));
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "UIDREF", "ValueType"));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, strConceptName_CV, strConceptName_CS, strConceptName_CM));
			list.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.UID,strUid,"UID"));
		}
		return list; 
	}
	/**
	 * Create a "HAS OBS CONTEXT TEXT" attribute.
	 * @param strConceptName_CV
	 * @param strConceptName_CS
	 * @param strConceptName_CM
	 * @param strText
	 * @return AttributeList
	 * @throws DicomException
	 */
	public static AttributeList createObsContextText ( String strConceptName_CV, String strConceptName_CS, String strConceptName_CM, String strText ) throws DicomException
	{
		// TEXT value in TextValue, under the HAS OBS CONTEXT relationship. The text is not
		// shortened here.
		AttributeList list = new AttributeList();
		{
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.RelationshipType, "HAS OBS CONTEXT", "RelationshipType"));
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "TEXT", "ValueType"));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, strConceptName_CV, strConceptName_CS, strConceptName_CM));
			list.put(DicomModuleConstructUtil.createUnlimitedTextAttribute(TagFromName.TextValue, strText,"TextValue"));
		}
		return list;
	}
	/**
	 * Create a "HAS OBS CONTEXT DATETIME" attribute.
	 * @param strConceptName_CV
	 * @param strConceptName_CS
	 * @param strConceptName_CM
	 * @param strDateTimeValue
	 * @return AttributeList
	 * @throws DicomException
	 */
	public static AttributeList createObsContextDateTime ( String strConceptName_CV, String strConceptName_CS, String strConceptName_CM, String strDateTimeValue ) throws DicomException
	{
		// strDateTimeValue goes into the DateTime attribute as given. It must already be in DICOM
		// DT form, for example YYYYMMDDHHMMSS.
		AttributeList list = new AttributeList();
		{
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.RelationshipType, "HAS OBS CONTEXT", "RelationshipType"));
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "DATETIME", "ValueType"));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, strConceptName_CV, strConceptName_CS, strConceptName_CM));
			list.put(DicomModuleConstructUtil.createDateTimeAttribute(TagFromName.DateTime, strDateTimeValue, "DateTime"));
		}
		return list;
	}
	/**
	 * Create a "HAS PROPERTIES UID" attribute.
	 * @param strConceptName_CV
	 * @param strConceptName_CS
	 * @param strConceptName_CM
	 * @param strUid
	 * @return AttributeList
	 * @throws DicomException
	 */
	public static AttributeList createHasPropertiesUid ( String strConceptName_CV, String strConceptName_CS, String strConceptName_CM, String strUid ) throws DicomException
	{
		// UIDREF value under the HAS PROPERTIES relationship, with the same layout as
		// createContainsUid.
		AttributeList list = new AttributeList();
		{
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.RelationshipType, "HAS PROPERTIES", "RelationshipType"));
			list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "UIDREF", "ValueType"));
			list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, strConceptName_CV, strConceptName_CS, strConceptName_CM));
			list.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.UID,strUid,"UID"));
		}
		return list;
	}
	/**
	 * Create a Sequence of 'Measured Value', containing a MeasurementUnitsCodeSequence and a NumericValue
	 * @param strNumericValue - the NumericValue of the measured value, cut to 16 characters
	 * @param strValue - the first element of the units CodeSequence
	 * @param strScheme - the second element of the units CodeSequence
	 * @param strMeaning - the units CodeSequence Meaning
	 * @return SequenceAttribute
	 * @throws DicomException
	 */
	public static SequenceAttribute createMeasuredValueSequence(String strNumericValue, String strValue, String strScheme, String strMeaning) throws DicomException
	{
		// The sequence always gets exactly one item.
		SequenceAttribute seq_measured_value = new SequenceAttribute(TagFromName.MeasuredValueSequence);
		AttributeList list = new AttributeList();
		// Decimal String values are limited to 16 characters, so longer input is cut, not rounded:
		// "3.14159265358979323" (19 chars) becomes "3.14159265358979". A null strNumericValue
		// throws NullPointerException here.
		strNumericValue = (strNumericValue.length() > 16 ? strNumericValue.substring(0, 16) : strNumericValue);
		list.put(DicomModuleConstructUtil.createDecimalStringAttribute(TagFromName.NumericValue, strNumericValue, "NumericValue"));
		list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.MeasurementUnitsCodeSequence, strValue, strScheme, strMeaning));
		seq_measured_value.addItem(list);
		return seq_measured_value;
	}
	/**
	 * Create a empty Sequence of 'Measured Value'
	 * @return SequenceAttribute
	 */
	public static SequenceAttribute createEmptyMeasuredValueSequence()
	{
		// No items are added. The empty sequence still fills the value slot of a NUM item.
		SequenceAttribute seq_measured_value = new SequenceAttribute(TagFromName.MeasuredValueSequence);
		return seq_measured_value;
	}
}
