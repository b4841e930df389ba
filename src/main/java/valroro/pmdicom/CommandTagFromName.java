package valroro.pmdicom;

import com.pixelmed.dicom.AttributeTag;

/**
 * Command set tags (group 0000) that the PixelMed toolkit served here knows in its dictionary but
 * has no TagFromName constants for.
 */
public class CommandTagFromName {

	/** (0000,0000) Command Group Length */
	public static final AttributeTag CommandGroupLength = new AttributeTag(0x0000, 0x0000);
	/** (0000,1002) Event Type ID */
	public static final AttributeTag EventTypeID = new AttributeTag(0x0000, 0x1002);
	/** (0000,1008) Action Type ID */
	public static final AttributeTag ActionTypeID = new AttributeTag(0x0000, 0x1008);

	private CommandTagFromName() {
	}
}
