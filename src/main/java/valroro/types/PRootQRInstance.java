/*
 * Builds the instance-level part of a query/retrieve response from one stored image, and parses an
 * instance-level query identifier. appendInstanceLevelResponse adds InstanceNumber, SOPInstanceUID
 * and SOPClassUID to the response list, but only those found in the return attributes kept by
 * QRBase. parseQueryDataset fills a single identifier with person, study, series and instance
 * keys, in that order. The supported tags are held in a static list shared by every instance of
 * the class.
 */
package valroro.types;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.slf4j.Logger;
import com.pixelmed.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import ralradex.types.QRQueryIdentifierDataSet;

import valroro.pmdicom.StorageMsgOut;
import valroro.tools.QRCFindAttributeUtil;
import valroro.tools.QRIdentifierParser;

import sellemex.types.CImage;

public class PRootQRInstance extends QRBase
{
	private static Logger log = LoggerFactory.getLogger(PRootQRInstance.class);
	
	/**
	 * The same list backs isAttributeSupported and getSupportedAttributes, so adding a tag here
	 * changes both.
	 */
	private static final List<AttributeTag> m_SupportedAttributes = new LinkedList<AttributeTag>(Arrays.asList(
		TagFromName.InstanceNumber, TagFromName.SOPInstanceUID, TagFromName.SOPClassUID
	));

	public PRootQRInstance(AttributeList list)
	{
		super(list);
	}

	/**
	 * A null image adds nothing. Any exception is logged, and the list keeps whatever was put
	 * before the failure.
	 */
	public void appendInstanceLevelResponse(AttributeList list, CImage cimage)
	{
		if (cimage == null)
			return;
		
		try
		{
			Attribute instanceNumber = QRCFindAttributeUtil
				.generateInstanceAttribute(TagFromName.InstanceNumber, cimage);
			
			if (getReturnAttributes().contains(TagFromName.InstanceNumber)
				&& (instanceNumber != null))
			{
				list.put(instanceNumber);
			}
			
			Attribute sopInstanceUid = QRCFindAttributeUtil
				.generateInstanceAttribute(TagFromName.SOPInstanceUID, cimage);
			
			if (getReturnAttributes().contains(TagFromName.SOPInstanceUID)
				&& (sopInstanceUid != null))
			{
				list.put(sopInstanceUid);
			}
			
			if (getReturnAttributes().contains(TagFromName.SOPClassUID))
			{
				// 2006: stored SOP Class UID of the image
				String sopClasUid = cimage.getStringAttrib(CImage.AT_SOP_CLASS_UID, "");
				
				// getStringAttrib is given "" as its default, so an image with no stored SOP Class
				// UID lands here. StorageMsgOut.setSopClassUID then writes the value into the
				// response list instead of the generator.
				if (sopClasUid.isEmpty())
				{
					StorageMsgOut.setSopClassUID(cimage, -1, null, list);
				}
				else
				{
					Attribute attr = QRCFindAttributeUtil
							.generateInstanceAttribute(TagFromName.SOPClassUID, cimage);
					
					list.put(attr);
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to create Instance Level Response.", e);
		}
	}
	
	@Override
	public boolean isAttributeSupported(Attribute attr)
	{
		if (m_SupportedAttributes == null) return false;
		// Matching is by tag only; the attribute's value is not looked at.
		return m_SupportedAttributes.contains(attr.getTag());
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
		
		// Each parser adds its own level's keys to the same identifier, so an instance query also
		// carries the patient, study and series keys.
		QRIdentifierParser.parsePersonLevelIdentifier(getQueryList(), identifier);
		QRIdentifierParser.parseStudyLevelIdentifier(getQueryList(), identifier);
		QRIdentifierParser.parseSeriesLevelIdentifier(getQueryList(), identifier);
		QRIdentifierParser.parseInstanceLevelIdentifier(getQueryList(), identifier);
		
		return identifier;
	}
}
