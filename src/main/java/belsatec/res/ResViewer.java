/*
 * Holds the viewer's labels, tooltips, titles and messages as static strings, read once from a
 * resource bundle when the class is initialized. It also loads icon images from resources located
 * next to this class.
 */
package belsatec.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

public class ResViewer extends RxRes {

	/**
	 * Private Constructor because this class is only a container for static methods and fields and not meant for instantiation
	 */
	private ResViewer () {

	}


    public final static String L_OPEN_DICOM_DIR;
    public final static String TT_OPEN_DICOM_DIR;

    public final static String L_OPEN_DCM_FILE;
    public final static String TT_OPEN_DCM_FILE;

    public final  static String E_MSG_CANT_FIND_LICENSE;
    public final  static String T_LICENSE_NOT_FOUND;

    public final static String T_SELECT_DICOM;
    public final static String T_SELECT_FOLDER;

    public final static String L_PATIENT_NAME;

    public final static String MSG_SELECT_IMAGE;

    public final static String E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME;

    public final  static String L_OPEN_CLOUD_CASE ;

    static {
        String MESSAGE_FILE = "belsatec.res.ResViewer";
        // Every field is a blank final, so each one needs exactly one assignment in this block. A
        // new field must get its getResString line here.
        ResourceBundle RES = getResBundle(MESSAGE_FILE);


        L_OPEN_DICOM_DIR = getResString(RES, "L_OPEN_DICOM_DIR");
        TT_OPEN_DICOM_DIR = getResString(RES, "TT_OPEN_DICOM_DIR");
        L_OPEN_DCM_FILE = getResString(RES, "L_OPEN_DCM_FILE");
        TT_OPEN_DCM_FILE = getResString(RES, "TT_OPEN_DCM_FILE");
        E_MSG_CANT_FIND_LICENSE = getResString(RES, "E_MSG_CANT_FIND_LICENSE");
        T_LICENSE_NOT_FOUND = getResString(RES, "T_LICENSE_NOT_FOUND");
        T_SELECT_DICOM = getResString(RES, "T_SELECT_DICOM");
        T_SELECT_FOLDER = getResString(RES, "T_SELECT_FOLDER");
        L_PATIENT_NAME = getResString(RES, "L_PATIENT_NAME");
        MSG_SELECT_IMAGE = getResString(RES, "MSG_SELECT_IMAGE");
        E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME = getResString(RES, "E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME");
        L_OPEN_CLOUD_CASE = getResString(RES, "L_OPEN_CLOUD_CASE");
    }

    /**
     * A name without a leading slash is resolved against this class's package, so open.png means
     * belsatec/res/open.png. A name starting with a slash is taken from the classpath root.
     */
    public static ImageIcon loadIcon (String strIconName) {
		if (ResViewer.class.getResource(strIconName) == null) {
			// absent picture: blank placeholder of its size
			return cyrerex.ImageFactory.getPlaceholderIcon(strIconName);
		}
		// ImageIcon loads the image from the resolved URL before the constructor returns.
		ImageIcon img = new ImageIcon(ResViewer.class.getResource(strIconName));
		return img;
	}

}
