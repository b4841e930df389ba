/*
 * Builds study-level query/retrieve responses for one study and reports which study-level
 * attributes it can handle. appendStudyLevelResponse gets each value from QRCFindAttributeUtil,
 * using the image, its series list and the person record. It puts a value into the response only
 * when the base class's return attribute set asks for that tag. isAttributeSupported and
 * getSupportedAttributes both read one static tag list shared by all instances. parseQueryDataset
 * hands the base's query list to QRIdentifierParser to fill a new identifier data set.
 */
package valroro.types;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.slf4j.Logger;
import com.pixelmed.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import ralradex.types.QRQueryIdentifierDataSet;

import valroro.tools.QRCFindAttributeUtil;
import valroro.tools.QRIdentifierParser;

import sellemex.types.CImage;

import solmetra.types.CPerson;

public class SRootQRStudy extends QRBase
{
	private static Logger log = LoggerFactory.getLogger(SRootQRStudy.class);
	/**
	 * Seventeen tags are accepted at this level. The list is static and getSupportedAttributes
	 * returns the list object itself, so a change made through that return value reaches every
	 * instance.
	 */
	private static final List<AttributeTag>	m_SupportedAttributes = new LinkedList<AttributeTag>(Arrays.asList(
			TagFromName.StudyDate,
			TagFromName.StudyTime,
			TagFromName.AccessionNumber,
			TagFromName.PatientName,
			TagFromName.PatientID,
			TagFromName.StudyID,
			TagFromName.StudyInstanceUID,
			TagFromName.PatientBirthDate,
			TagFromName.PatientSex,
			TagFromName.Occupation,
			TagFromName.ModalitiesInStudy,
			TagFromName.SOPClassesInStudy,
			TagFromName.ReferringPhysicianName,
			TagFromName.StudyDescription,
			TagFromName.OtherPatientIDs,
			TagFromName.PatientAge,
			TagFromName.NumberOfStudyRelatedInstances
			));

	/**
	 *
	 * @param queryIdentifiers The attribute list.
	 */
	public SRootQRStudy(AttributeList queryIdentifiers)
	{
		super(queryIdentifiers);
	}

	/**
	 * Adds to response each requested attribute that can be generated. Nothing is added when
	 * image, series, person or the record inside person is null. Each value is generated before
	 * the request is checked, so every generator runs even for tags nobody asked for.
	 */
	public void appendStudyLevelResponse(AttributeList response, CImage image, List<CImage> series, CPerson person)
	{
		if (image == null || series == null || (person == null || person.getPerson() == null))
			return;
		try
		{
			// The character set is read from the SpecificCharacterSet already in response, so
			// callers put it there before calling. The same charset object is passed to every
			// generator below.
			String[] cs = Attribute.getStringValues(response, TagFromName.SpecificCharacterSet);
			SpecificCharacterSet charset = new SpecificCharacterSet(cs);

			Attribute at = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.StudyDate, image, series, charset);
			if (getReturnAttributes().contains(TagFromName.StudyDate) && at != null)
				response.put(at);

			at = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.StudyTime, image, series, charset);
			if (getReturnAttributes().contains(TagFromName.StudyTime) && at != null)
				response.put(at);

			at = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.AccessionNumber, image, series, charset);
			if (getReturnAttributes().contains(TagFromName.AccessionNumber) && at != null)
				response.put(at);

			at = QRCFindAttributeUtil.generatePatientAttrib(TagFromName.PatientID, person, charset);
			if (getReturnAttributes().contains(TagFromName.PatientID) && at != null)
				response.put(at);

			at = QRCFindAttributeUtil.generatePatientAttrib(TagFromName.PatientName, person, charset);
			if (getReturnAttributes().contains(TagFromName.PatientName) && at != null)
				response.put(at);

			// Here, and for ModalitiesInStudy, SOPClassesInStudy, StudyDescription, PatientAge and
			// Occupation, a requested tag that yields no value sets the ignored-return-attribute
			// flag. For the other tags, a missing value is simply left out.
			at = QRCFindAttributeUtil.generatePatientAttrib(TagFromName.OtherPatientIDs, person, charset);
			if (getReturnAttributes().contains(TagFromName.OtherPatientIDs))
			{
				if (at != null)
					response.put(at);
				else
					setIgnoredReturnAttribute(true);
			}

			at = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.StudyID, image, series, charset);
			if (getReturnAttributes().contains(TagFromName.StudyID) && at != null)
				response.put(at);

			at = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.StudyInstanceUID, image, series, charset);
			if (getReturnAttributes().contains(TagFromName.StudyInstanceUID) && at != null)
				response.put(at);

			at = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.ModalitiesInStudy, image, series, charset);
			if (getReturnAttributes().contains(TagFromName.ModalitiesInStudy))
			{
				if (at != null)
					response.put(at);
				else
					setIgnoredReturnAttribute(true);
			}

			at = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.SOPClassesInStudy, image, series, charset);
			if (getReturnAttributes().contains(TagFromName.SOPClassesInStudy))
			{
				if (at != null)
					response.put(at);
				else
					setIgnoredReturnAttribute(true);
			}

			at = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.StudyDescription, image, series, charset);
			if (getReturnAttributes().contains(TagFromName.StudyDescription))
			{
				if (at != null)
					response.put(at);
				else
					setIgnoredReturnAttribute(true);
			}

			at = QRCFindAttributeUtil.generatePatientAttrib(TagFromName.PatientBirthDate, person, charset);
			if (getReturnAttributes().contains(TagFromName.PatientBirthDate) && at != null)
				response.put(at);

			at = QRCFindAttributeUtil.generatePatientAttrib(TagFromName.PatientSex, person, charset);
			if (getReturnAttributes().contains(TagFromName.PatientSex) && at != null)
				response.put(at);

			at = QRCFindAttributeUtil.generatePatientAttrib(TagFromName.PatientAge, person, charset);
			if (getReturnAttributes().contains(TagFromName.PatientAge))
			{
				if (at != null)
					response.put(at);
				else
					setIgnoredReturnAttribute(true);
			}

			at = QRCFindAttributeUtil.generatePatientAttrib(TagFromName.Occupation, person, charset);
			if (getReturnAttributes().contains(TagFromName.Occupation))
			{
				if (at != null)
					response.put(at);
				else
					setIgnoredReturnAttribute(true);
			}

			at = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.NumberOfStudyRelatedInstances, image, series, charset);
			if (getReturnAttributes().contains(TagFromName.NumberOfStudyRelatedInstances) && at != null)
				response.put(at);

		} catch (Exception e)
		{
			// A failure is only logged. Attributes put before it stay in response, so the caller
			// can receive a partly filled response.
			log.error("Failed to create new study level response.", e);
		}
	}

	@Override
	public boolean isAttributeSupported(Attribute a)
	{
		// A null attribute counts as unsupported. Otherwise only its tag is matched, by a linear
		// scan of the list.
		if (a == null)
			return false;
		return m_SupportedAttributes.contains(a.getTag());
	}

	@Override
	protected List<AttributeTag> getSupportedAttributes()
	{
		return m_SupportedAttributes;
	}

	@Override
	public QRQueryIdentifierDataSet parseQueryDataset()
	{
		QRQueryIdentifierDataSet qs = new QRQueryIdentifierDataSet();
		// A new data set is built on every call and filled from the query list held by the base
		// class.
		QRIdentifierParser.parseSRStudyLevelIdentifier(getQueryList(), qs);
		return qs;
	}
}
