/*
 * Declares the CAD/CAM case contract: shared constant tables plus operations to list, select,
 * save, inactivate, import and export cases and their STL models, which are passed around as
 * CImage objects.
 */
package sellemex.iclient;

import java.io.File;
import java.util.LinkedList;

import sellemex.types.CImage;

import solmetra.types.CPatient;

public interface ICadCamServices {

	/**
	 * Indexed by tooth number 1 to 32, with slot 0 for an unknown tooth, so the array has 33
	 * entries; for example, 1 gives "1-8", 9 gives "2-1" and 32 gives "4-8".
	 */
	public static final String[] TOOTH_ADA2FDI = { "unknown", "1-8", "1-7", "1-6", "1-5",
			"1-4", "1-3", "1-2", "1-1", "2-1", "2-2", "2-3", "2-4", "2-5", "2-6", "2-7", "2-8",
			"3-8", "3-7", "3-6", "3-5", "3-4", "3-3", "3-2", "3-1", "4-1", "4-2", "4-3", "4-4",
			"4-5", "4-6", "4-7", "4-8" };

	/**
	 * Node kind codes 1 to 4; each value is distinct, so they can be compared with ==.
	 */
	public static final int NODE_TYPE_CASE = 1;
	public static final int NODE_TYPE_STL = 2;
	public static final int NODE_TYPE_XML = 3;
	public static final int NODE_TYPE_ORDER = 4;

	/**
	 * STL model kind codes; 0 is the fallback for an unrecognised kind, and 1 to 8 name specific
	 * kinds.
	 */
	public static final int STL_TYPE_UNKNOWN = 0;
	public static final int STL_TYPE_BITE = 1;
	public static final int STL_TYPE_BITE_SEL = 2;
	public static final int STL_TYPE_BUCCAL = 3;
	public static final int STL_TYPE_OPPOSING = 4;
	public static final int STL_TYPE_PREOP = 5;
	public static final int STL_TYPE_PREP = 6;
	public static final int STL_TYPE_UPPER = 7;
	public static final int STL_TYPE_LOWER = 8;

	public void addToCaseList(CImage selcaseimage, LinkedList<CImage> caseImages);

	public CImage getSelectedCaseImage();

	public CImage[] saveCadCamOrder(CImage upperImage, CImage lowerImage, CImage biteImage,
			File importPath, File exportPath);

	public boolean inactivateCase(CImage selCaseImage);

	public void updateCaseList();

	public boolean isLauncherForCaseWaitingZipImport(String path);

	public void get3ShapeFiles(CImage serCImg, File export);

	public boolean onOpenRestorationFromPmBridge(int typeId, CPatient cPatient);

	public String generateCadCamCasesXmlString(int nodeId, int width);

	public void setSelected();

	public void onLaunchImportMillModel();

	public void onLaunchBrowseSTLs();

	public void importCadCamCases();

	public void notifyImageLoadListeners(CImage cImage);

}
