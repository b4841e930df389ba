package valroro.pmdicom;

import java.util.HashSet;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeListTableModel;

/**
 * Table model of a DICOM attribute list (tag, name, VR, value) for the DICOMDIR browser, built
 * by PixelMed's {@link AttributeListTableModel}; the include and exclude lists pick the tags shown.
 */
@SuppressWarnings("serial")
public class PMAttributeListTableModel extends AttributeListTableModel {

	/**
	 * @param list the attributes to show
	 * @param includeList tags to show, null shows all
	 * @param excludeList tags to leave out, null leaves out none
	 */
	@SuppressWarnings("rawtypes")
	public PMAttributeListTableModel(AttributeList list, HashSet includeList, HashSet excludeList) {
		// All the work is done by the superclass. The sets are passed on unchanged, so null keeps
		// its meaning of showing all or leaving out none.
		super(list, includeList, excludeList);
	}
}
