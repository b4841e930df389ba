/*
 * Declares four shared tags in private DICOM group 0x0101, elements 0x1020 to 0x1023, for use with
 * pixelmed attribute lists.
 */
package valroro.types;

import com.pixelmed.dicom.AttributeTag;

public class PmPrivateTags {

	public static AttributeTag  Binning = new AttributeTag(0x0101, 0x1020);
	public static AttributeTag  Collimation = new AttributeTag(0x0101, 0x1021);
	public static AttributeTag  WeigthBearing = new AttributeTag(0x0101, 0x1022);
	public static AttributeTag  DoseLengthProduct = new AttributeTag(0x0101, 0x1023);
	
}
