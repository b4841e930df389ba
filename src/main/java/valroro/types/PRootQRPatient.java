/*
 * Builds the patient-level part of a query/retrieve response from a person record, and parses
 * patient-level query keys. appendPatientLevelResponse first settles which character set to use.
 * It takes the set from the response list, or else from the saved settings, and passes it to every
 * patient attribute generator so all text values are encoded the same way. Each of the six patient
 * attributes is added only when it was asked for and the generator returned non-null.
 * QueryRetrieveLevel PATIENT is then always added. parseQueryDataset reads only person-level keys.
 */
package valroro.types;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.InformationEntity;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.slf4j.Logger;
import com.pixelmed.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import ralradex.types.QRQueryIdentifierDataSet;
import ralradex.types.RxSettings;

import valroro.pmdicom.DicomModuleConstructUtil;
import valroro.pmdicom.StorageMsgOut;
import valroro.tools.QRCFindAttributeUtil;
import valroro.tools.QRIdentifierParser;

import solmetra.types.CPerson;

public class PRootQRPatient extends QRBase
{
	private static Logger log = LoggerFactory.getLogger(PRootQRPatient.class);
	
	private static final List<AttributeTag> m_SupportedAttributes = new LinkedList<AttributeTag>(Arrays.asList(
		TagFromName.PatientName, TagFromName.PatientID, TagFromName.PatientBirthDate, TagFromName.PatientSex, TagFromName.PatientComments,
		TagFromName.OtherPatientIDs
	));

	public PRootQRPatient(AttributeList list) 
	{
		super(list);
	}

	public void appendPatientLevelResponse(AttributeList list, CPerson cperson)
	{
		// Both the wrapper and the person inside it must exist, or nothing is added.
		if ((cperson == null) || (cperson.getPerson() == null))
			return;
		
		try
		{
			
			// A SpecificCharacterSet already in the response list takes precedence over the saved
			// setting.
			String spcharset[] = Attribute.getStringValues(list, TagFromName.SpecificCharacterSet);
			SpecificCharacterSet specificCharacterSet = null;
			if (spcharset != null)
			{
				specificCharacterSet = new SpecificCharacterSet(spcharset);
				list.put(list.get(TagFromName.SpecificCharacterSet));
			} else {
				// Fall back to the character set saved in the settings
				int savedCSet = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_CHARACTER_SET, 1);
				// The numeric code from the settings, defaulting to 1, is turned into a character
				// set term. That term is written into the list so the response declares the
				// encoding of the values that follow.
				String encoding = StorageMsgOut.getCharSetByRxCode(savedCSet);
				Attribute attr = DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.SpecificCharacterSet, encoding, "SpecificCharacterSet");
				list.put(attr);
				// The set is built from the same term that was written to the list, so the
				// declared and the actual encoding match.
				specificCharacterSet = new SpecificCharacterSet(new String[] { encoding });
			}
			Attribute personId = QRCFindAttributeUtil
				.generatePatientAttrib(TagFromName.PatientID, cperson, specificCharacterSet);
			
			if (getReturnAttributes().contains(TagFromName.PatientID)
				&& (personId != null))
			{
				list.put(personId);
			}
			
			Attribute personName = QRCFindAttributeUtil
				.generatePatientAttrib(TagFromName.PatientName, cperson, specificCharacterSet);
			
			if (getReturnAttributes().contains(TagFromName.PatientName)
				&& (personName != null))
			{
				list.put(personName);
			}
			
			Attribute personOtherId = QRCFindAttributeUtil
				.generatePatientAttrib(TagFromName.OtherPatientIDs, cperson, specificCharacterSet);
			
			if (getReturnAttributes().contains(TagFromName.OtherPatientIDs)
				&& (personOtherId != null))
			{
				list.put(personOtherId);
			}
			
			Attribute personDateOfBirth = QRCFindAttributeUtil
				.generatePatientAttrib(TagFromName.PatientBirthDate, cperson, specificCharacterSet);
			
			if (getReturnAttributes().contains(TagFromName.PatientBirthDate)
				&& (personDateOfBirth != null))
			{
				list.put(personDateOfBirth);
			}
			
			Attribute personGender = QRCFindAttributeUtil
				.generatePatientAttrib(TagFromName.PatientSex, cperson, specificCharacterSet);
			
			if (getReturnAttributes().contains(TagFromName.PatientSex)
				&& (personGender != null))
			{
				list.put(personGender);
			}
			
			Attribute personComments = QRCFindAttributeUtil.generatePatientAttrib(TagFromName.PatientComments, cperson, specificCharacterSet);
			
			if (getReturnAttributes().contains(TagFromName.PatientComments)
				&& (personComments != null))
			{
				list.put(personComments);
			}
			
			// This is added whether or not it was requested, and only after all patient
			// attributes. If an earlier step throws, the catch below skips it.
			Attribute qrlevel = DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.QueryRetrieveLevel, 
					InformationEntity.PATIENT.toString(), "QueryRetrieveLevel");
			
			list.put(qrlevel);
		}
		catch (Exception e)
		{
			log.error("Failed to append patient level attributes.");
		}
	}
	
	@Override
	protected List<AttributeTag> getSupportedAttributes()
	{
		return m_SupportedAttributes;
	}

	@Override
	public QRQueryIdentifierDataSet parseQueryDataset()
	{
		QRQueryIdentifierDataSet identifier = new QRQueryIdentifierDataSet();
		
		// Only patient-level keys are parsed; study or lower keys in the query are not read here.
		QRIdentifierParser.parsePersonLevelIdentifier(getQueryList(), identifier);
		
		return identifier;
	}
}
