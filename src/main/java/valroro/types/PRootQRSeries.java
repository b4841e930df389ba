/*
 * Builds the series-level part of a query/retrieve response from one representative image together
 * with the list of images it is compared against. Each of Modality, SeriesNumber,
 * SeriesInstanceUID and NumberOfSeriesRelatedInstances is produced by
 * QRCFindAttributeUtil.generateSeriesAttribute from both the image and the list. It is put into
 * the response only when it is in the requested return attributes and is not null.
 * parseQueryDataset fills one identifier with person, study and series keys.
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

import valroro.tools.QRCFindAttributeUtil;
import valroro.tools.QRIdentifierParser;

import sellemex.types.CImage;

public class PRootQRSeries extends QRBase
{	
	private static Logger log = LoggerFactory.getLogger(PRootQRSeries.class);
	
	private static final List<AttributeTag> m_SupportedAttributes = new LinkedList<AttributeTag>(Arrays.asList(
		TagFromName.Modality, TagFromName.SeriesNumber, TagFromName.SeriesInstanceUID, TagFromName.NumberOfSeriesRelatedInstances
	));

	public PRootQRSeries(AttributeList queryIdentifiers)
	{
		super(queryIdentifiers);
	}

	public void appendSeriesLevelResponse(AttributeList list, CImage cimage, List<CImage> cimages)
	{
		// Both the image and the list are needed; if either is null the response is left
		// unchanged.
		if ((cimage == null) || (cimages == null))
			return;

		try
		{
			Attribute modality = QRCFindAttributeUtil.generateSeriesAttribute(TagFromName.Modality, cimage, cimages);
			
			if (getReturnAttributes().contains(TagFromName.Modality)
				&& (modality != null))
			{
				list.put(modality);
			}
			
			Attribute seriesNumber = QRCFindAttributeUtil.generateSeriesAttribute(TagFromName.SeriesNumber, cimage, cimages);
			
			if (getReturnAttributes().contains(TagFromName.SeriesNumber)
				&& (seriesNumber != null))
			{
				list.put(seriesNumber);
			}
			
			Attribute seriesInstanceUid = QRCFindAttributeUtil.generateSeriesAttribute(TagFromName.SeriesInstanceUID, cimage, cimages);
			
			if (getReturnAttributes().contains(TagFromName.SeriesInstanceUID)
				&& (seriesInstanceUid != null))
			{
				list.put(seriesInstanceUid);
			}
			
			// The whole image list is passed along with the single image, so this count is
			// generated from the list and not from one image.
			Attribute numberOfInstances = QRCFindAttributeUtil
				.generateSeriesAttribute(TagFromName.NumberOfSeriesRelatedInstances, cimage, cimages);
			
			if (getReturnAttributes().contains(TagFromName.NumberOfSeriesRelatedInstances)
				&& (numberOfInstances != null))
			{
				list.put(numberOfInstances);
			}
		}
		catch (Exception e)
		{
			log.error("Failed to create Series Level Response.", e);
		}
	}
	
	@Override
	public boolean isAttributeSupported(Attribute attr)
	{
		// A null attribute counts as unsupported rather than failing on getTag().
		if (attr == null)
			return false;
		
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
		
		// The parsers run from the broadest level down, and all write into the same identifier.
		QRIdentifierParser.parsePersonLevelIdentifier(getQueryList(), identifier);
		QRIdentifierParser.parseStudyLevelIdentifier(getQueryList(), identifier);
		QRIdentifierParser.parseSeriesLevelIdentifier(getQueryList(), identifier);
		
		return identifier;
	}
}
