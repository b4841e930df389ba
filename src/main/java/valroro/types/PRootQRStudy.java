/*
 * Builds the study-level part of a query/retrieve response from one image and a list of images.
 * Ten study attributes are generated with the character set already declared in the response list.
 * The first five are added when requested and non-null, and silently dropped otherwise. For the
 * last five, a requested attribute that generates as null also calls
 * setIgnoredReturnAttribute(true), which records on this object that a requested key was left out.
 * parseQueryDataset reads person and study keys.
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

public class PRootQRStudy extends QRBase
{
	private static Logger log = LoggerFactory.getLogger(PRootQRStudy.class);
	
	private static final List<AttributeTag> m_SupportedAttributes = new LinkedList<AttributeTag>(Arrays.asList(
		TagFromName.StudyDate, TagFromName.StudyTime, TagFromName.AccessionNumber, TagFromName.StudyID,
		TagFromName.StudyInstanceUID, TagFromName.ModalitiesInStudy, TagFromName.SOPClassesInStudy,
		TagFromName.ReferringPhysicianName, TagFromName.StudyDescription, TagFromName.NumberOfStudyRelatedInstances
	));

	public PRootQRStudy(AttributeList queryIdentifiers)
	{
		super(queryIdentifiers);
	}
	
	/**
	 * For example, if ModalitiesInStudy and StudyDescription are both requested and only the
	 * modalities generate as null, the description is still added and the ignored flag becomes
	 * true.
	 */
	public void appendStudyLevelResponse(AttributeList list, CImage cimage, List<CImage> cimages)
	{
		if ((cimage == null) || (cimages == null))
			return;
		
		try
		{
			// The set is read back from the response list. When appendPatientLevelResponse has run
			// first on the same list, the set it chose or wrote is the one reused here. Any
			// exception from this point on is caught below, and no study attribute is added.
			SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(Attribute.getStringValues(list, TagFromName.SpecificCharacterSet));
			
			Attribute studyDate = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.StudyDate, cimage, cimages, specificCharacterSet);
			
			if (getReturnAttributes().contains(TagFromName.StudyDate)
				&& (studyDate != null))
			{
				list.put(studyDate);
			}
			
			Attribute studyTime = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.StudyTime, cimage, cimages, specificCharacterSet);			
			
			if (getReturnAttributes().contains(TagFromName.StudyTime)
				&& (studyTime != null))
			{
				list.put(studyTime);
			}
			
			Attribute accessionNumber = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.AccessionNumber, cimage, cimages, specificCharacterSet);			
			
			if (getReturnAttributes().contains(TagFromName.AccessionNumber)
				&& (accessionNumber != null))
			{
				list.put(accessionNumber);
			}
			
			Attribute studyId = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.StudyID, cimage, cimages, specificCharacterSet);
			
			if (getReturnAttributes().contains(TagFromName.StudyID)
				&& (studyId != null))
			{
				list.put(studyId);
			}
			
			Attribute studyInstanceUid = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.StudyInstanceUID, cimage, cimages, specificCharacterSet);
			
			if (getReturnAttributes().contains(TagFromName.StudyInstanceUID)
				&& (studyInstanceUid != null))
			{
				list.put(studyInstanceUid);
			}
			
			Attribute modalitiesInStudy = QRCFindAttributeUtil
				.generateStudyAttribute(TagFromName.ModalitiesInStudy, cimage, cimages, specificCharacterSet);
			
			// Unlike the keys above, a requested key that cannot be produced is reported rather
			// than silently dropped.
			if (getReturnAttributes().contains(TagFromName.ModalitiesInStudy))
			{
				if (modalitiesInStudy != null)
				{
					list.put(modalitiesInStudy);					
				}
				else
				{					
					// This method only ever sets the flag to true, never back to false. One
					// missing key among these five is enough to mark the response.
					setIgnoredReturnAttribute(true);
				}
			}
			
			Attribute sopClassesInStudy = QRCFindAttributeUtil
					.generateStudyAttribute(TagFromName.SOPClassesInStudy, cimage, cimages, specificCharacterSet);
			
			if (getReturnAttributes().contains(TagFromName.SOPClassesInStudy))
			{
				if (sopClassesInStudy != null)
				{
					list.put(sopClassesInStudy);					
				}
				else
				{
					setIgnoredReturnAttribute(true);
				}
			}
			
			Attribute referringPhysiciansName = QRCFindAttributeUtil
				.generateStudyAttribute(TagFromName.ReferringPhysicianName, cimage, cimages, specificCharacterSet);
			
			if (getReturnAttributes().contains(TagFromName.ReferringPhysicianName))
			{
				if (referringPhysiciansName != null)
				{
					list.put(referringPhysiciansName);					
				}
				else
				{
					setIgnoredReturnAttribute(true);
				}
			}
				
			Attribute studyDescription = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.StudyDescription, cimage, cimages, specificCharacterSet);
			
			if (getReturnAttributes().contains(TagFromName.StudyDescription))
			{
				if (studyDescription != null)
				{
					list.put(studyDescription);					
				}
				else
				{
					setIgnoredReturnAttribute(true);
				}
			}
			
			
			// Same pattern as the four keys before it: add when present, otherwise flag the
			// requested key as ignored.
			Attribute numberOfStudyRelatedInstances = QRCFindAttributeUtil.generateStudyAttribute(TagFromName.NumberOfStudyRelatedInstances, cimage, cimages, specificCharacterSet);
			if (getReturnAttributes().contains(TagFromName.NumberOfStudyRelatedInstances))
			{
				if (numberOfStudyRelatedInstances != null)
				{
					list.put(numberOfStudyRelatedInstances);
				}
				else
				{
					setIgnoredReturnAttribute(true);
				}
			}
		}
		catch (Exception e)
		{
			// Attributes put before the exception stay in the list; only the rest are skipped.
			log.error("Failed to create Study Level Response.", e);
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
		
		QRIdentifierParser.parsePersonLevelIdentifier(getQueryList(), identifier);
		// Series and instance keys are not parsed at this level.
		QRIdentifierParser.parseStudyLevelIdentifier(getQueryList(), identifier);
		
		return identifier;
	}
}
