/*
 * Loads localized label strings into public constants once, when the class is first initialized.
 * The static block opens one resource bundle through the inherited getResBundle and fills each
 * field with getResString, using a key equal to the field's own name. The values stay fixed from
 * then on, so a later change of locale is not picked up. A private constructor keeps the class a
 * holder of constants only.
 */
package renvitec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Extends RxRes to reach getResBundle and getResString; since they are called unqualified from the
 * static block, they are static helpers, and this class never creates an instance of itself.
 */
public class ImagingLabels extends RxRes {

	/**
	 * The only constructor and private, so no other class can instantiate or subclass this one.
	 */
	private ImagingLabels() {
	}

	/**
	 * Blank finals: Java requires each to be assigned exactly once in the static block, so a field
	 * added without an assignment, or assigned twice, fails to compile.
	 */
	public static final String L_AnnotationID;
	public static final String L_HistoryID;
	public static final String L_ImageID;
	public static final String L_ViewID;
	public static final String L_UpdatedBy;
	public static final String L_UpdatedDate;
	public static final String L_UpdatedTime;

	/**
	 * L_X1 to L_Z2 are six separate keys; none is built from another or from L_X, L_Y and L_Z
	 * below.
	 */
	public static final String L_X1;
	public static final String L_Y1;
	public static final String L_Z1;
	public static final String L_X2;
	public static final String L_Y2;
	public static final String L_Z2;
	public static final String L_AnnotationType;
	public static final String L_AnnotationNumber;
	public static final String L_AnnotationColor;
	public static final String L_AnnotationSize;
	public static final String L_AnnotationText;

    public static final String L_VertexID;
    public static final String L_X;
    public static final String L_Y;
    public static final String L_Z;

	/**
	 * Reading any of these constants from another class triggers class initialization, so the
	 * bundle is loaded on first access to a label, not at import or compile time.
	 */
	public static final String L_AeID;
	public static final String L_AeTitle;
	public static final String L_HostName;
	public static final String L_PortNumber;

	public static final String L_AttribID;
	public static final String L_AttribType;
	public static final String L_IntValue;
	public static final String L_StringValue;
	public static final String L_DoubleValue;

	/**
	 * Field order has no effect on lookup; each value comes from its quoted key, not from its
	 * position in the list.
	 */
	public static final String L_PatientID;
	public static final String L_DoctorID;
	public static final String L_ImageSize;
	public static final String L_ImageDate;
	public static final String L_ImageTime;
	public static final String L_ImageSource;
	public static final String L_ImageType;
	public static final String L_ImageSubType;
	public static final String L_ImageFormat;
	public static final String L_BitDepth;
	public static final String L_PixelSize;
	public static final String L_RotationAngle;
	public static final String L_IsMirrored;
	public static final String L_ToothMask;
	public static final String L_ToothMaskChild;

	public static final String L_OperatorID;
	public static final String L_OperationID;
	public static final String L_OperationCode;
	public static final String L_ParamType;

	/**
	 * As with every group, field name, quoted key and bundle entry must match character for
	 * character.
	 */
	public static final String L_PlanID;
	public static final String L_ExpiryDate;
	public static final String L_ExpiryTime;
	public static final String L_TemplateID;
	public static final String L_StudyID;
	public static final String L_PlanTitle;

	/**
	 * Many names here differ only in a final axis letter, which makes copy-and-edit slips easy
	 * when adding entries.
	 */
	public static final String L_ImplantID;
	public static final String L_ImplantLibID;
	public static final String L_Manufacturer;
	public static final String L_ProductLine;
	public static final String L_Model;
	public static final String L_Name;
	public static final String L_Color;
	public static final String L_Length;
	public static final String L_CollarLength;
    public static final String L_OcclusalDiam;
    public static final String L_ApicalDiam;
    public static final String L_OcclusalX;
    public static final String L_OcclusalY;
    public static final String L_OcclusalZ;
    public static final String L_ApicalX;
    public static final String L_ApicalY;
    public static final String L_ApicalZ;
	public static final String L_ImplantText;

	public static final String L_SourceFile;
	public static final String L_HttpLink;
	public static final String L_ExternalID;

	/**
	 * Labels added here need a declaration, an assignment below and a bundle entry; missing the
	 * assignment fails the build, missing the bundle entry does not.
	 */
	public static final String L_PlanImageID;
	public static final String L_TemplateImageID;
	public static final String L_ExposureDate;
	public static final String L_ExposureTime;
	public static final String L_RetakeOfImageID;

	public static final String L_StudyDate;
	public static final String L_StudyTime;
	public static final String L_StudyInstanceUID;
	public static final String L_AccessionNumber;
	public static final String L_StudyComment;
	public static final String L_StudyImageID;

	// Series
	public static final String L_LayoutType;
	public static final String L_Description;
	public static final String L_ExposureOrder;
	public static final String L_SendOrder;
	public static final String L_Orientation;
	public static final String L_AlignmentX;
	public static final String L_AlignmentY;
	public static final String L_SeriesNumber;
	public static final String L_IsVoid;

	/**
	 * The view labels run through L_ViewGamma, the last field the static block fills.
	 */
	public static final String L_ViewName;
	public static final String L_ViewType;
	public static final String L_ViewWindow;
	public static final String L_ViewLevel;
	public static final String L_CenterX;
	public static final String L_CenterY;
	public static final String L_CenterZ;
	public static final String L_BaseXX;
	public static final String L_BaseXY;
	public static final String L_BaseXZ;
	public static final String L_BaseYX;
	public static final String L_BaseYY;
	public static final String L_BaseYZ;
	public static final String L_BaseZX;
	public static final String L_BaseZY;
	public static final String L_BaseZZ;
	public static final String L_SliceX;
	public static final String L_SliceY;
	public static final String L_SliceZ;
	public static final String L_ViewGamma;

	static {
		// Package-qualified base name given to getResBundle; it is a plain string, so moving or
		// renaming this class does not update it.
		String MESSAGE_FILE = "renvitec.res.ImagingLabels";

		// One bundle serves every lookup below. If getResBundle or any getResString call throws,
		// class initialization fails with ExceptionInInitializerError, and later uses of the class
		// get NoClassDefFoundError.
		ResourceBundle b = getResBundle(MESSAGE_FILE);

		// Each quoted key is a string the compiler cannot check against its field: writing
		// "L_ImageID" for L_ViewID still compiles and only shows as wrong text at run time.
		L_AnnotationID = getResString(b, "L_AnnotationID");
		L_HistoryID = getResString(b, "L_HistoryID");
		L_ImageID = getResString(b, "L_ImageID");
		L_ViewID = getResString(b, "L_ViewID");
		L_UpdatedBy = getResString(b, "L_UpdatedBy");
		L_UpdatedDate = getResString(b, "L_UpdatedDate");
		L_UpdatedTime = getResString(b, "L_UpdatedTime");

		// Assignments follow the declaration groups above one for one, which makes a missing or
		// reordered line easy to spot by comparing the two lists.
		L_X1 = getResString(b, "L_X1");
		L_Y1 = getResString(b, "L_Y1");
		L_Z1 = getResString(b, "L_Z1");
		L_X2 = getResString(b, "L_X2");
		L_Y2 = getResString(b, "L_Y2");
		L_Z2 = getResString(b, "L_Z2");
		L_AnnotationType = getResString(b, "L_AnnotationType");
		L_AnnotationNumber = getResString(b, "L_AnnotationNumber");
		L_AnnotationColor = getResString(b, "L_AnnotationColor");
		L_AnnotationSize = getResString(b, "L_AnnotationSize");
		L_AnnotationText = getResString(b, "L_AnnotationText");

	    // The block runs once per class loader, so all lookups happen together at first use and
	    // reading a label afterwards costs no bundle access.
	    L_VertexID = getResString(b, "L_VertexID");
	    L_X = getResString(b, "L_X");
	    L_Y = getResString(b, "L_Y");
	    L_Z = getResString(b, "L_Z");

		L_AeID = getResString(b, "L_AeID");
		L_AeTitle = getResString(b, "L_AeTitle");
		L_HostName = getResString(b, "L_HostName");
		L_PortNumber = getResString(b, "L_PortNumber");

		L_AttribID = getResString(b, "L_AttribID");
		L_AttribType = getResString(b, "L_AttribType");
		L_IntValue = getResString(b, "L_IntValue");
		L_StringValue = getResString(b, "L_StringValue");
		L_DoubleValue = getResString(b, "L_DoubleValue");

		// The keys read here match the fields declared from L_PatientID to L_ToothMaskChild.
		L_PatientID = getResString(b, "L_PatientID");
		L_DoctorID = getResString(b, "L_DoctorID");
		L_ImageSize = getResString(b, "L_ImageSize");
		L_ImageDate = getResString(b, "L_ImageDate");
		L_ImageTime = getResString(b, "L_ImageTime");
		L_ImageSource = getResString(b, "L_ImageSource");
		L_ImageType = getResString(b, "L_ImageType");
		L_ImageSubType = getResString(b, "L_ImageSubType");
		L_ImageFormat = getResString(b, "L_ImageFormat");
		L_BitDepth = getResString(b, "L_BitDepth");
		L_PixelSize = getResString(b, "L_PixelSize");
		L_RotationAngle = getResString(b, "L_RotationAngle");
		L_IsMirrored = getResString(b, "L_IsMirrored");
		L_ToothMask = getResString(b, "L_ToothMask");
		L_ToothMaskChild = getResString(b, "L_ToothMaskChild");

		L_OperatorID = getResString(b, "L_OperatorID");
		L_OperationID = getResString(b, "L_OperationID");
		L_OperationCode = getResString(b, "L_OperationCode");
		L_ParamType = getResString(b, "L_ParamType");

		L_PlanID = getResString(b, "L_PlanID");
		L_ExpiryDate = getResString(b, "L_ExpiryDate");
		L_ExpiryTime = getResString(b, "L_ExpiryTime");
		L_TemplateID = getResString(b, "L_TemplateID");
		L_StudyID = getResString(b, "L_StudyID");
		L_PlanTitle = getResString(b, "L_PlanTitle");

		// A copied line with an unchanged axis letter, such as "L_OcclusalX" left in the L_ApicalX
		// line, would compile and show the wrong label.
		L_ImplantID = getResString(b, "L_ImplantID");
		L_ImplantLibID = getResString(b, "L_ImplantLibID");
		L_Manufacturer = getResString(b, "L_Manufacturer");
		L_ProductLine = getResString(b, "L_ProductLine");
		L_Model = getResString(b, "L_Model");
		L_Name = getResString(b, "L_Name");
		L_Color = getResString(b, "L_Color");
		L_Length = getResString(b, "L_Length");
		L_CollarLength = getResString(b, "L_CollarLength");
	    L_OcclusalDiam = getResString(b, "L_OcclusalDiam");
	    L_ApicalDiam = getResString(b, "L_ApicalDiam");
	    L_OcclusalX = getResString(b, "L_OcclusalX");
	    L_OcclusalY = getResString(b, "L_OcclusalY");
	    L_OcclusalZ = getResString(b, "L_OcclusalZ");
	    L_ApicalX = getResString(b, "L_ApicalX");
	    L_ApicalY = getResString(b, "L_ApicalY");
		L_ApicalZ = getResString(b, "L_ApicalZ");
		L_ImplantText = getResString(b, "L_ImplantText");

		// Three keys, each with its own entry; the values are whatever the bundle holds, read as
		// strings.
		L_SourceFile = getResString(b, "L_SourceFile");
		L_HttpLink = getResString(b, "L_HttpLink");
		L_ExternalID = getResString(b, "L_ExternalID");

		L_PlanImageID = getResString(b, "L_PlanImageID");
		L_TemplateImageID = getResString(b, "L_TemplateImageID");
		L_ExposureDate = getResString(b, "L_ExposureDate");
		L_ExposureTime = getResString(b, "L_ExposureTime");
		L_RetakeOfImageID = getResString(b, "L_RetakeOfImageID");

		L_StudyDate = getResString(b, "L_StudyDate");
		L_StudyTime = getResString(b, "L_StudyTime");
		L_StudyInstanceUID = getResString(b, "L_StudyInstanceUID");
		L_AccessionNumber = getResString(b, "L_AccessionNumber");
		L_StudyComment = getResString(b, "L_StudyComment");
		L_StudyImageID = getResString(b, "L_StudyImageID");

		// The keys under the Series heading; L_Description here and L_Name above are separate keys
		// with separate values.
		L_LayoutType = getResString(b, "L_LayoutType");
		L_Description = getResString(b, "L_Description");
		L_ExposureOrder = getResString(b, "L_ExposureOrder");
		L_SendOrder = getResString(b, "L_SendOrder");
		L_Orientation = getResString(b, "L_Orientation");
		L_AlignmentX = getResString(b, "L_AlignmentX");
		L_AlignmentY = getResString(b, "L_AlignmentY");
		L_SeriesNumber = getResString(b, "L_SeriesNumber");
		L_IsVoid = getResString(b, "L_IsVoid");

		L_ViewName = getResString(b, "L_ViewName");
		L_ViewType = getResString(b, "L_ViewType");
		L_ViewWindow = getResString(b, "L_ViewWindow");
		L_ViewLevel = getResString(b, "L_ViewLevel");
		L_CenterX = getResString(b, "L_CenterX");
		L_CenterY = getResString(b, "L_CenterY");
		L_CenterZ = getResString(b, "L_CenterZ");
		// The nine L_Base keys, XX through ZZ, each map to their own bundle entry.
		L_BaseXX = getResString(b, "L_BaseXX");
		L_BaseXY = getResString(b, "L_BaseXY");
		L_BaseXZ = getResString(b, "L_BaseXZ");
		L_BaseYX = getResString(b, "L_BaseYX");
		L_BaseYY = getResString(b, "L_BaseYY");
		L_BaseYZ = getResString(b, "L_BaseYZ");
		L_BaseZX = getResString(b, "L_BaseZX");
		L_BaseZY = getResString(b, "L_BaseZY");
		L_BaseZZ = getResString(b, "L_BaseZZ");
		L_SliceX = getResString(b, "L_SliceX");
		L_SliceY = getResString(b, "L_SliceY");
		L_SliceZ = getResString(b, "L_SliceZ");
		// Last assignment; when the block ends, every field holds its bundle value for as long as
		// the class stays loaded.
		L_ViewGamma = getResString(b, "L_ViewGamma");
	}

}
