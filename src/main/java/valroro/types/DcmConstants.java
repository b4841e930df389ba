/*
 * Gathers the fixed values the program's DICOM code shares: length limits, modality and SOP class
 * names, status and reason codes, coded anatomy, view and tooth terms, film sizes, private tag
 * numbers and default settings. Most entries are plain static fields. The rest are small tables,
 * kept either as parallel arrays matched by position or as arrays of CodeEntry and DentitionCode
 * records. The static lookup methods scan these tables linearly. Each returns the match, a fixed
 * miss value (null, -1 or 0.0), or, for CT body parts, a fresh copy of the row. SOP_CLASS_MAP is
 * filled in a static initializer, so it is complete before any code can read it.
 */
package valroro.types;

import java.util.HashMap;

import ralradex.tools.StrTools;

import valroro.res.DicomRes;

public class DcmConstants
{
  /**
   * Maximum value lengths, one per two-letter code in the name; for example, a 20-character string
   * is longer than LEN_SH (16) but within LEN_LO (64).
   */
  public static final int LEN_CS = 16;
  public static final int LEN_DA = 8;
  public static final int LEN_LO = 64;
  public static final int LEN_SH = 16;
  public static final int LEN_ST = 1024;
  public static final int LEN_TM = 16;
  public static final int LEN_IS = 12;
  public static final int LEN_UI = 64;
  public static final int LEN_AE = 16;
  public static final int LEN_PN = 64;
  public static final int LEN_IP = 46;
  
  /**
   * Modality codes; the *_MODALITIES arrays below repeat these values as literals rather than
   * referencing these fields, so changing a constant here does not change those arrays.
   */
  public static final String MODALITY_INTRA = "IO";
  public static final String MODALITY_PAN = "PX";
  public static final String MODALITY_DIGIX = "DX";
  public static final String MODALITY_OTHER = "OT";
  public static final String MODALITY_PRESENTATION = "PR";
  public static final String MODALITY_CT = "CT";
  public static final String MODALITY_CR = "CR";
  public static final String MODALITY_SC = "SC";
  public static final String MODALITY_MAMMO = "MG";
  public static final String MODALITY_CAM = "XC";

  /**
   * Suffixes that begin with a dot; appending UID_RDSR_POSTFIX to a dotted UID such as 1.2.3 gives
   * 1.2.3.2.2. All four suffixes differ, so UIDs built from one base with different suffixes
   * differ too.
   */
  public static final String UID_IRRADIATION_EVENT_POSTFIX = ".1.1";
  public static final String UID_RDSR_POSTFIX = ".2.2";
  public static final String UID_STL_POSTFIX = ".3.3";
  public static final String UID_KOS_POSTFIX = ".4.4";

  public static final String PM_DEVICE_UID_VERITY = "2.16.840.1.113669.632.20.3.1"; 
  public static final String PM_DICOM_UID_NUANCE = "2.16.840.1.113669.632.20.3.2";
  public static final String PM_DICOM_UID_CLARITY = "2.16.840.1.113669.632.20.3.3";
  public static final String PM_DEVICE_UID_PROMAX = "2.16.840.1.113669.632.10.3.1";
  
  /**
   * Each name in these six arrays is a key of SOP_CLASS_MAP, so a lookup there yields its UID; PAN
   * and CEPH hold the same three names in the same order.
   */
  public static final String[] PAN_SOP_CLASSES = { "DigitalXRayImageStorageForPresentation", "DigitalXRayImageStorageForProcessing", "SecondaryCaptureImageStorage" };
  public static final String[] CEPH_SOP_CLASSES = { "DigitalXRayImageStorageForPresentation", "DigitalXRayImageStorageForProcessing", "SecondaryCaptureImageStorage" };
  public static final String[] INTRA_SOP_CLASSES = { "DigitalIntraoralXRayImageStorageForPresentation", "DigitalIntraoralXRayImageStorageForProcessing",
                                                     "DigitalXRayImageStorageForPresentation", "DigitalXRayImageStorageForProcessing", "SecondaryCaptureImageStorage" };
  public static final String[] PHOTO_SOP_CLASSES = { "SecondaryCaptureImageStorage", "VisibleLightPhotographicImageStorage" };
  public static final String[] CBVT_SOP_CLASSES = { "CTImageStorage", "EnhancedCTImageStorage", "RawDataStorage" };
  public static final String[] SNAPSHOT_SOP_CLASSES = { "CTImageStorage", "SecondaryCaptureImageStorage" };
  
  /**
   * Category numbers 0 to 5, in the same order as the six *_SOP_CLASSES arrays above; keep them in
   * step if a category is added or moved.
   */
  public static final int FORCED_SOP_CLASS_PAN_INDEX = 0;
  public static final int FORCED_SOP_CLASS_CEPH_INDEX = 1;
  public static final int FORCED_SOP_CLASS_INTRA_INDEX = 2;
  public static final int FORCED_SOP_CLASS_PHOTO_INDEX = 3;
  public static final int FORCED_SOP_CLASS_CBVT_INDEX = 4;
  public static final int FORCED_SOP_CLASS_SNAPSHOT_INDEX = 5;

  /**
   * Maps each SOP class name to its UID string; a get on a name not listed returns null.
   */
  public static final HashMap<String, String> SOP_CLASS_MAP = new HashMap<String, String>();
  /**
   * Runs once when the class initializes, so the map is filled before any reader can reach
   * SOP_CLASS_MAP.
   */
  static
  {
    SOP_CLASS_MAP.put("DigitalXRayImageStorageForPresentation", "1.2.840.10008.5.1.4.1.1.1.1");
    SOP_CLASS_MAP.put("DigitalXRayImageStorageForProcessing", "1.2.840.10008.5.1.4.1.1.1.1.1");
    SOP_CLASS_MAP.put("DigitalIntraoralXRayImageStorageForPresentation", "1.2.840.10008.5.1.4.1.1.1.3");
    SOP_CLASS_MAP.put("DigitalIntraoralXRayImageStorageForProcessing", "1.2.840.10008.5.1.4.1.1.1.3.1");
    SOP_CLASS_MAP.put("SecondaryCaptureImageStorage", "1.2.840.10008.5.1.4.1.1.7");
    SOP_CLASS_MAP.put("VisibleLightPhotographicImageStorage", "1.2.840.10008.5.1.4.1.1.77.1.4");
    SOP_CLASS_MAP.put("CTImageStorage", "1.2.840.10008.5.1.4.1.1.2");
    SOP_CLASS_MAP.put("EnhancedCTImageStorage", "1.2.840.10008.5.1.4.1.1.2.1");
    SOP_CLASS_MAP.put("RawDataStorage", "1.2.840.10008.5.1.4.1.1.66");
  }

  /**
   * Allowed modality codes per image category, written as literals; "VL" has no MODALITY_*
   * constant of its own.
   */
  public static final String[] PAN_MODALITIES = { "PX", "DX", "CR", "SC" };
  public static final String[] CEPH_MODALITIES = { "DX", "CR", "SC" };
  public static final String[] INTRA_MODALITIES = { "IO", "CR", "DX", "SC" };
  public static final String[] PHOTO_MODALITIES = { "XC", "VL", "SC" };
  public static final String[] CBVT_MODALITIES = { "CT", "SC" };
  public static final String[] SNAPSHOT_MODALITIES = { "DX", "CT", "CR", "SC" };
  
  /**
   * Numbered like the FORCED_SOP_CLASS_* indexes, from PAN 0 through SNAPSHOT 5, and in the order
   * the *_MODALITIES arrays are declared.
   */
  public static final int FORCED_MODALITY_PAN_INDEX = 0;
  public static final int FORCED_MODALITY_CEPH_INDEX = 1;
  public static final int FORCED_MODALITY_INTRA_INDEX = 2;
  public static final int FORCED_MODALITY_PHOTO_INDEX = 3;
  public static final int FORCED_MODALITY_CBVT_INDEX = 4;
  public static final int FORCED_MODALITY_SNAPSHOT_INDEX = 5;
  
  public static final String MANUFACTURER_MECA = "Example Imaging";
  public static final String MANUFACTURER_MODEL = "ProMax";

  /**
   * Separates person name components, as in FAMILY^GIVEN.
   */
  public static final String PNAME_SEPARATOR = "^";
  
  /**
   * BODY_PART_CEPH and BODY_PART_HEAD hold the same text "HEAD", so a value read back cannot tell
   * which of the two was used.
   */
  public static final String BODY_PART_PAN = "SKULL";
  public static final String BODY_PART_INTRA = "JAW";
  public static final String BODY_PART_CEPH = "HEAD";
  public static final String BODY_PART_BREAST = "BREAST";
  public static final String BODY_PART_HEAD = "HEAD";
  
  public static final String DET_SCINTILLATOR = "SCINTILLATOR";
  
  public static final String INTENSITY_RELATION_LIN = "LIN";
  public static final String INTENSITY_RELATION_LOG = "LOG";

  public static final short INTENSITY_REL_SIGN = -1;

  /**
   * Rescale values are kept as decimal strings. With output = stored × slope + intercept, slope
   * "1" and intercept "-1000" map a stored 0 to -1000 and a stored 1000 to 0, while intercept "0"
   * leaves values unchanged.
   */
  public static final String RESCALE_INTERCEPT = "0";
  public static final String RESCALE_INTERCEPT_HOUNSFIELD = "-1000";
  public static final String RESCALE_SLOPE = "1";
  public static final String RESCALE_TYPE_UNSPECIFIED = "US";
  public static final String RESCALE_TYPE_HOUNSFIELD = "HU";

  public static final String ORIENTATION_PORTRAIT = "PORTRAIT";
  public static final String ORIENTATION_LANDSCAPE = "LANDSCAPE";

  /**
   * Parallel to FILM_WIDTHS_CM and FILM_HEIGHTS_CM by position; all three hold 11 entries and must
   * keep the same length and order. "Default" at position 0 carries no dimensions and maps to 0.0.
   */
  public static final String[] FILM_SIZES = { "Default", "8INX10IN", "10INX14IN", "14INX14IN", "24CMX24CM", "10INX12IN", "11INX14IN", "14INX17IN", "24CMX30CM", "A4", "A3" };
  /**
   * Inch sizes are converted at 2.54 cm per inch, so 8INX10IN at position 1 gives 20.32 by 25.4;
   * the centimetre and A sizes are given directly.
   */
  private static final double[] FILM_WIDTHS_CM = { 0.0, 20.32, 25.4, 35.56, 24.0, 25.4, 27.94, 35.56, 24.0, 21.0, 29.7 };
  private static final double[] FILM_HEIGHTS_CM = { 0.0, 25.4, 35.56, 35.56, 24.0, 30.48, 35.56, 43.18, 30.0, 29.7, 42.0 };
  
  public static final String TYPE_LOCALIZER = "LOCALIZER";

  /**
   * The two data set type values differ only in the 0x0100 bit.
   */
  public static final int DIMSE_DATASET_PRESENT = 0x0001;
  public static final int DIMSE_DATASET_NULL = 0x0101;
  
  /**
   * Several status values coincide across groups. 0x0000 is success for C-FIND, C-MOVE and
   * STATUS_SUCCESS, and 0xFF00 is pending for both C-FIND and C-MOVE. 0xA900 is both
   * C_FIND_FAILURE_INVALID_DATASET and C_MOVE_FAILURE_SOP_CLASS, so a raw status has to be read
   * against the operation that produced it.
   */
  public static final int C_FIND_SUCCESS = 0x0000;
  public static final int C_FIND_PENDING = 0xFF00;
  public static final int C_FIND_PENDING_NO_OPTIONAL_KEY_SUPPORT = 0xFF01;
  public static final int C_FIND_FAILURE_REFUSED_NO_RESOURCES = 0xA700;
  public static final int C_FIND_FAILURE_INVALID_DATASET = 0xA900;
  public static final int C_FIND_FAILURE_UNABLE_TO_PROCESS = 0xC001;
  
  public static final int C_MOVE_SUCCESS = 0x0000;
  public static final int C_MOVE_WARNING = 0xB000;
  public static final int C_MOVE_PENDING = 0xFF00;
  public static final int C_MOVE_FAILURE_OOR_NUMBER_OF_MATCHES = 0xA701;
  public static final int C_MOVE_FAILURE_OOR_SUB_OPERATION = 0xA702;
  public static final int C_MOVE_FAILURE_UNKNOWN_DESTINATION = 0xA801;
  public static final int C_MOVE_FAILURE_SOP_CLASS = 0xA900;
  public static final int C_MOVE_FAILURE_UNABLE_TO_PROCESS = 0xC000;
  
  public static final int STATUS_SUCCESS = 0x0000;
  public static final int STATUS_ATTRIBUTE_LIST_ERROR = 0x0107;
  public static final int STATUS_ATTRIBUTE_VALUE_OUT_OF_RANGE = 0x0116;

  /**
   * Storage commitment outcomes count from 1, unlike the status codes above, where success is 0.
   */
  public static final int STORAGE_CMT_STATUS_SUCCESS = 0x0001;
  public static final int STORAGE_CMT_STATUS_FAILED = 0x0002;
  
  public static final int FR_PROCESSING_FAILURE = 0x0110;
  public static final int FR_NO_SUCH_OBJECT_INSTANCE = 0x0112;
  public static final int FR_RESOURCE_LIMITATION = 0x0213;
  public static final int FR_REFERENCED_SOP_CLASS_NOT_SUPPORTED = 0x0122;
  public static final int FR_CLASS_INSTANCE_CONFLICT = 0x0119;
  public static final int FR_DUPLICATE_TRANSACTION_UID = 0x0131;
  
  public static final String UID_SOP_Basic_Grayscale_Print_Management = "1.2.840.10008.5.1.1.9";
  public static final String UID_SOP_Basic_Film_Session = "1.2.840.10008.5.1.1.1";
  public static final String UID_SOP_Basic_Film_Box = "1.2.840.10008.5.1.1.2";
  public static final String UID_SOP_Basic_Grayscale_Image_Box = "1.2.840.10008.5.1.1.4";

  public static final String UID_SOP_Printer = "1.2.840.10008.5.1.1.16";
  public static final String UID_SOP_PrintJob = "1.2.840.10008.5.1.1.14";
  
  public static final String UID_SOP_ModalityWorklistFind = "1.2.840.10008.5.1.4.31";
  public static final String UID_SOP_MPPS = "1.2.840.10008.3.1.2.3.3";
  public static final String UID_SOP_Storage_Commitment_Push_C = "1.2.840.10008.1.20.1";
  public static final String UID_SOP_Storage_Commitment_Pull_C = "1.2.840.10008.1.20.2";
  public static final String UID_SOP_Storage_Commitment_Push_I = "1.2.840.10008.1.20.1.1";
  public static final String UID_SOP_Storage_Commitment_Pull_I = "1.2.840.10008.1.20.2.1";

  /**
   * Code value and meaning pairs: each CVALUE_* goes with the CM_* of the same anatomy, for
   * example CVALUE_MAXILLA with CM_MAXILLA.
   */
  public static final String CVALUE_MAX_AND_MAND = "T-D1217";
  public static final String CVALUE_MAXILLA = "T-11170";
  public static final String CVALUE_MANDIBLE = "T-11180";
  public static final String CM_MAX_AND_MAND = "Maxilla and mandible";
  public static final String CM_MAXILLA = "Maxilla";
  public static final String CM_MANDIBLE = "Mandible";
  
  /**
   * CVALUE_HEAD and CVALUE_SKULL equal the values in the HEAD and SKULL rows of
   * CT_BODY_PART_CODES, both of which carry designator "SRT".
   */
  public static final String CVALUE_HEAD = "T-D1100";
  public static final String CM_HEAD = "Head";
  public static final String CVALUE_SKULL = "T-11100";
  public static final String CM_SKULL = "Skull";

  public static final String CVALUE_BREAST = "T-04000";
  public static final String CMEANING_BREAST = "Breast";
  
  /**
   * CSD_DICOM holds "SRT", not "DCM". The CT table below writes "SNM3" and "SRT" as literals equal
   * to CSD_SNM3 and CSD_DICOM rather than referencing these fields.
   */
  public static final String CSD_SNM3 = "SNM3";
  public static final String CSD_DCM = "DCM";
  public static final String CSD_DICOM = "SRT";

  /**
   * Private so the class is never instantiated; every member is static.
   */
  private DcmConstants() { }

  /**
   * Mammography view rows built with three arguments (key, code value, meaning) and no designator;
   * the keys are unique, so the first match in a scan is the only one.
   */
  public static final CodeEntry[] MG_VIEW_CODES =
  {
    new CodeEntry("ML", "R-10224", "medio-lateral"),
    new CodeEntry("MLO", "R-10226", "medio-lateral oblique"),
    new CodeEntry("LM", "R-10228", "latero-medial"),
    new CodeEntry("LMO", "R-10230", "latero-medial oblique"),
    new CodeEntry("CC", "R-10242", "cranio-caudal"),
    new CodeEntry("FB", "R-10244", "caudo-cranial (from below)"),
    new CodeEntry("SIO", "R-102D0", "superolateral to inferomedial oblique"),
    new CodeEntry("XCC", "R-102CF", "exaggerated cranio-caudal"),
    new CodeEntry("XCCL", "R-1024A", "cranio-caudal exaggerated laterally"),
    new CodeEntry("XCCM", "R-1024B", "cranio-caudal exaggerated medially")
  };

  /**
   * Scans MG_VIEW_CODES for an exact, case-sensitive key match and returns the shared table row
   * itself, not a copy. "MLO" gives the R-10226 row, while "mlo" or null gives null, because
   * String.equals is false for both.
   */
  public static CodeEntry getMgViewCodeByProjection(String projection)
  {
    for(int n = 0; n < MG_VIEW_CODES.length; n++)
    {
      if(MG_VIEW_CODES[n].m_Key.equals(projection)) return MG_VIEW_CODES[n];
    }
    
    return null;
  }
  
  /**
   * Parallel to VIEW_MODIFIER_MEANINGS: both hold 15 entries. Position 0 is the placeholder "-",
   * and positions 1 to 14 each pair a code with its display meaning from DicomRes.
   */
  public static final String[] VIEW_MODIFIER_CODES =
  {
    "-",
    "R-102D2",
    "R-102D1",
    "R-102D3",
    "R-102D4",
    "R-102CA",
    "R-102C9",
    "R-102D5",
    "R-102D6",
    "R-102D7",
    "R-102C2",
    "R-40AB3",
    "P2-00161",
    "R-40ABE",
    "R-40AB2",
  };

  public static final String[] VIEW_MODIFIER_MEANINGS =
  {
    "-",
    DicomRes.T_VIEW_MODIFIER_MEANING_CLEAVAGE,
    DicomRes.T_VIEW_MODIFIER_MEANING_AXILLARY_TAIL,
    DicomRes.T_VIEW_MODIFIER_MEANING_ROLLED_LATERAL,
    DicomRes.T_VIEW_MODIFIER_MEANING_ROLLED_MEDIAL,
    DicomRes.T_VIEW_MODIFIER_MEANING_ROLLED_INFERIOR,
    DicomRes.T_VIEW_MODIFIER_MEANING_ROLLED_SUPERIOR,
    DicomRes.T_VIEW_MODIFIER_MEANING_IMPLANT_DISPLACED,
    DicomRes.T_VIEW_MODIFIER_MEANING_MAGNIFICATION,
    DicomRes.T_VIEW_MODIFIER_MEANING_SPOT_COMPRESSION,
    DicomRes.T_VIEW_MODIFIER_MEANING_TANGENTIAL,
    DicomRes.T_VIEW_MODIFIER_MEANING_NIPPLE_IN_PROFILE,
    DicomRes.T_VIEW_MODIFIER_MEANING_ANTERIOR_COMPRESSION,
    DicomRes.T_VIEW_MODIFIER_MEANING_INFRAMAMMARY_FOLD,
    DicomRes.T_VIEW_MODIFIER_MEANING_AXILLARY_TISSUE,
  };
  
  /**
   * Returns the position of the code in VIEW_MODIFIER_CODES, which is also its position in
   * VIEW_MODIFIER_MEANINGS; "R-102CA" gives 5, paired with
   * DicomRes.T_VIEW_MODIFIER_MEANING_ROLLED_INFERIOR.
   */
  public static final int getViewModifierIndex(String viewModifierCode)
  {
    // Null and one-character input return -1 here, so the placeholder "-" at position 0 is never
    // matched and every result is either -1 or 1 to 14.
    if(viewModifierCode == null || viewModifierCode.length() < 2) return -1;
    for(int n = 0; n < VIEW_MODIFIER_CODES.length; n++)
    {
      if(StrTools.safeEquals(viewModifierCode, VIEW_MODIFIER_CODES[n])) return n;
    }
    
    return -1;
  }
  
  /**
   * Each row pairs a code and meaning with a tooth index, and the 32 indexes cover 0 to 31 once
   * each. They run from the maxillary right third molar (0) across to the maxillary left third
   * molar (15), then from the mandibular left third molar (16) to the mandibular right third molar
   * (31). The codes are unique too, so the two lookups below act as inverses.
   */
  public static final DentitionCode[] DENTITTION_CODES = 
  {
    new DentitionCode("T-54280", "Maxillary right central incisor tooth",   7),
    new DentitionCode("T-54270", "Maxillary right lateral incisor tooth",   6),
    new DentitionCode("T-54260", "Maxillary right canine tooth",            5),
    new DentitionCode("T-54250", "Maxillary right first premolar tooth",    4),
    new DentitionCode("T-54240", "Maxillary right second premolar tooth",   3),
    new DentitionCode("T-54230", "Maxillary right first molar tooth",       2),
    new DentitionCode("T-54220", "Maxillary right second molar tooth",      1),
    new DentitionCode("T-54210", "Maxillary right third molar tooth",       0),
    new DentitionCode("T-54290", "Maxillary left central incisor tooth",    8),
    new DentitionCode("T-54300", "Maxillary left lateral incisor tooth",    9),
    new DentitionCode("T-54310", "Maxillary left canine tooth",             10),
    new DentitionCode("T-54320", "Maxillary left first premolar tooth",     11),
    new DentitionCode("T-54330", "Maxillary left second premolar tooth",    12),
    new DentitionCode("T-54340", "Maxillary left first molar tooth",        13),
    new DentitionCode("T-54350", "Maxillary left second molar tooth",       14),
    new DentitionCode("T-54360", "Maxillary left third molar tooth",        15),
    new DentitionCode("T-54440", "Mandibular left central incisor tooth",   23),
    new DentitionCode("T-54430", "Mandibular left lateral tooth",           22),
    new DentitionCode("T-54420", "Mandibular left canine tooth",            21),
    new DentitionCode("T-54410", "Mandibular left first premolar tooth",    20),
    new DentitionCode("T-54400", "Mandibular left second premolar tooth",   19),
    new DentitionCode("T-54390", "Mandibular left first molar tooth",       18),
    new DentitionCode("T-54380", "Mandibular left second molar tooth",      17),
    new DentitionCode("T-54370", "Mandibular left third molar tooth",       16),
    new DentitionCode("T-54450", "Mandibular right central incisor tooth",  24),
    new DentitionCode("T-54460", "Mandibular right lateral incisor tooth",  25),
    new DentitionCode("T-54470", "Mandibular right canine tooth",           26),
    new DentitionCode("T-54480", "Mandibular right first premolar tooth",   27),
    new DentitionCode("T-54490", "Mandibular right second premolar tooth",  28),
    new DentitionCode("T-54500", "Mandibular right first molar tooth",      29),
    new DentitionCode("T-54510", "Mandibular right second molar tooth",     30),
    new DentitionCode("T-54520", "Mandibular right third molar tooth",      31)
  };

  /**
   * Maps a code to its tooth index by linear scan, so "T-54300" gives 9. An unlisted code gives
   * -1, and null also gives -1, since equals(null) is false.
   */
  public static int toothIndexByCode(String code)
  {
    for(int n = 0; n < DENTITTION_CODES.length; n++)
    {
      if(DENTITTION_CODES[n].m_CodeValue.equals(code)) return DENTITTION_CODES[n].m_ToothIndex;
    }
    
    return -1;
  }

  /**
   * Inverse of toothIndexByCode: 9 gives "T-54300", and any index outside 0 to 31 gives null.
   */
  public static String toothCodeByIndex(int index)
  {
    for(int n = 0; n < DENTITTION_CODES.length; n++)
    {
      if(DENTITTION_CODES[n].m_ToothIndex == index) return DENTITTION_CODES[n].m_CodeValue;
    }
    
    return null;
  }

  /**
   * Returns the FILM_SIZES array itself, so a caller that writes into it changes the names the two
   * dimension lookups match against.
   */
  public static String[] getFilmSizes()
  {
    return FILM_SIZES;
  }
  
  /**
   * Finds sizeID's position in FILM_SIZES and returns the width at that position, so "A4"
   * (position 9) gives 21.0. An unknown name returns 0.0, the same as "Default". sizeID must not
   * be null, since equals is called on it.
   */
  public static double getFilmWidthCm(String sizeID)
  {
    for(int n = 0; n < FILM_SIZES.length; n++)
    {
      if(sizeID.equals(FILM_SIZES[n])) return FILM_WIDTHS_CM[n]; 
    }
    
    return 0.0;
  }
  
  /**
   * Same scan as getFilmWidthCm, but over the heights; "14INX17IN" gives 43.18.
   */
  public static double getFilmHeightCm(String sizeID)
  {
    for(int n = 0; n < FILM_SIZES.length; n++)
    {
      if(sizeID.equals(FILM_SIZES[n])) return FILM_HEIGHTS_CM[n]; 
    }
    
    return 0.0;
  }

  /**
   * Private tag numbers are built as block × 256 + element, which puts the block in the high byte
   * of the element; block 0x0010 with 0x10 gives 0x1010 for VGR_PRIVATE_PROVIDERID_TAG. These
   * fields are not final, and the derived ones are computed once in declaration order. Each block
   * must therefore be declared above the tags that use it, and a later change to a block does not
   * move its tags.
   */
  public static int VGR_PRIVATE_GROUP = 0x0009;
  public static int VGR_PRIVATE_HSA_IDS_BLOCK = 0x0010;
  public static int VGR_PRIVATE_PROVIDERID_TAG = VGR_PRIVATE_HSA_IDS_BLOCK*256+0x10;
  public static int VGR_PRIVATE_SCANNERID_TAG = VGR_PRIVATE_HSA_IDS_BLOCK*256+0x20;
  public static int VGR_PRIVATE_CLINICID_TAG = VGR_PRIVATE_HSA_IDS_BLOCK*256+0x30;
  
  /**
   * Same scheme under group 0x0021: RX_PRIVATE_SMARTPAN_LAYER is 0x11 × 256 + 0x20 = 0x1120, and
   * RX_PRIVATE_FITTED_MODEL_DATA is 0x1330.
   */
  public static int RX_PRIVATE_IMAGE_GROUP = 0x0021;
  public static int RX_PRIVATE_STUDY_TEMPLATE_BLOCK = 0x0010;
  public static int RX_PRIVATE_STUDY_TEMPLATE_ORDER_NUMBER = RX_PRIVATE_STUDY_TEMPLATE_BLOCK*256+0x10;
  public static int RX_PRIVATE_STUDY_TEMPLATE_DESCRIPTION = RX_PRIVATE_STUDY_TEMPLATE_BLOCK*256+0x20;
  public static int RX_PRIVATE_SMARTPAN_BLOCK = 0x0011;
  public static int RX_PRIVATE_SMARTPAN_INSTANCE_UID = RX_PRIVATE_SMARTPAN_BLOCK*256+0x10;
  public static int RX_PRIVATE_SMARTPAN_LAYER = RX_PRIVATE_SMARTPAN_BLOCK*256+0x20;
  public static int RX_PRIVATE_SMARTPAN_SLICE = RX_PRIVATE_SMARTPAN_BLOCK*256+0x30;
  public static int RX_PRIVATE_RESLICER_BLOCK = 0x0012;
  public static int RX_PRIVATE_RESLICER_INSTANCE_UID = RX_PRIVATE_RESLICER_BLOCK*256+0x10;
  public static int RX_PRIVATE_RESLICER_SLICE = RX_PRIVATE_RESLICER_BLOCK*256+0x20;
  public static int RX_PRIVATE_IMAGE_INFO_BLOCK = 0x0013;
  public static int RX_PRIVATE_IMAGE_INFO = RX_PRIVATE_IMAGE_INFO_BLOCK*256+0x10;
  public static int RX_PRIVATE_IMAGE_XML_DATA = RX_PRIVATE_IMAGE_INFO_BLOCK*256+0x20;
  public static int RX_PRIVATE_FITTED_MODEL_DATA = RX_PRIVATE_IMAGE_INFO_BLOCK*256+0x30;
  
  /**
   * "NA_" is itself a prefix of "NA_ID_", so a startsWith test for the name prefix also matches an
   * ID built with the ID prefix.
   */
  public static String DCM_ANONYMOUS_PATIENT_NAME_PREFIX = "NA_";
  public static String DCM_ANONYMOUS_PATIENT_ID_PREFIX = "NA_ID_";
  
  public static final int DEFAULT_STORAGE_CMT_RETRY_LIMIT = 5;
  public static final int DEFAULT_STORAGE_CMT_DELETION_DELAY = 14;
  public static final int DEFAULT_CT_TIMEOUT = 15;

  /**
   * Query choices, with "Any" at position 0 ahead of the modality codes; "Any" is not a modality
   * code itself.
   */
  public static final String[] QUERY_MODALITIES = { "Any", "PX", "IO", "DX", "CT", "XC", "CR" };
  
  /**
   * "IN PROGRESS" contains a space, so it only equals a status text written with that exact
   * spacing.
   */
  public static final String MPPS_STATUS_IN_PROGRESS = "IN PROGRESS";
  public static final String MPPS_STATUS_DISCONTINUED = "DISCONTINUED";
  public static final String MPPS_STATUS_COMPLETED = "COMPLETED";
  
  public static int DEFAULT_MPPS_RETRY_LIMIT = 1;
  public static int DEFAULT_MPPS_RETRY_DELAY = 5;

  /**
   * Single-bit masks that can be combined with | and tested with &: DEBUG | ERROR is 0x0009, and
   * 0x0009 & MSG_SEVERITY_MASK_WARNING is 0.
   */
  public static int MSG_SEVERITY_MASK_DEBUG = 0x0001;
  public static int MSG_SEVERITY_MASK_INFORMAL = 0x0002;
  public static int MSG_SEVERITY_MASK_WARNING = 0x0004;
  public static int MSG_SEVERITY_MASK_ERROR = 0x0008;

  public static int DEFAULT_ACTIVITY_KEEP = 14;
  public static int DEFAULT_MESSAGE_LOG_KEEP = 30;
  
  /**
   * CT body part rows with four fields, the last a coding scheme designator; the array is private
   * and reaches callers only as copies made by getCTAnatomicRegionByBodyPart.
   */
  private static final CodeEntry[] CT_BODY_PART_CODES =
  {
    new CodeEntry("ANKLE", "T-15750", DicomRes.T_BODYPART_ANKLE_JOINT, "SNM3"),
    new CodeEntry("ARM", "T-D8200", DicomRes.T_BODYPART_ARM, "SNM3"),
    new CodeEntry("ELBOW","T-D8300", DicomRes.T_BODYPART_ELBOW, "SNM3"),
    new CodeEntry("FINGER", "T-D8800", DicomRes.T_BODYPART_FINGER, "SNM3"),
    new CodeEntry("FOOT", "T-D9700", DicomRes.T_BODYPART_FOOT, "SNM3"),
    new CodeEntry("HAND", "T-D8700", DicomRes.T_BODYPART_HAND, "SNM3"),
    new CodeEntry("HEAD", "T-D1100", DicomRes.T_BODYPART_HEAD, "SRT"),
    new CodeEntry("HEADNECK", "T-D1000", DicomRes.T_BODYPART_HEAD_AND_NECK, "SNM3"),
    new CodeEntry("KNEE", "T-D9200", DicomRes.T_BODYPART_KNEE, "SNM3"),
    new CodeEntry("LEG", "T-D9400", DicomRes.T_BODYPART_LEG, "SNM3"),
    new CodeEntry("SKULL", "T-11100", DicomRes.T_BODYPART_SKULL, "SRT"),
    new CodeEntry("TOE", "T-D9800", DicomRes.T_BODYPART_TOE, "SNM3"),
    new CodeEntry("WRIST", "T-15460", DicomRes.T_BODYPART_WRIST_JOINT, "SNM3"),
    new CodeEntry("JAW", "T-D1213", DicomRes.T_BODYPART_JAW, "SRT"),
  };

  /**
   * Returns a new CodeEntry built from the matching row's key, value, meaning and designator, so
   * the private row itself never leaves the class; "JAW" gives T-D1213 with designator SRT. Null
   * or an unlisted part returns null.
   */
  public static CodeEntry getCTAnatomicRegionByBodyPart(String bodyPart)
  {
    if(bodyPart == null) return null;
    for(int n = 0; n < CT_BODY_PART_CODES.length; n++)
    {
      if(bodyPart.equals(CT_BODY_PART_CODES[n].m_Key)) 
      {
        CodeEntry code = CT_BODY_PART_CODES[n];
        return new CodeEntry(code.m_Key, code.m_Value, code.m_Meaning, code.m_Designator);
      }
    }   
    
    return null;
  }

  /**
   * Parallel to PROCEDURE_DISCONTINUATION_MEANINGS by position; both hold 21 entries: codes 110500
   * to 110516, then 110521 to 110524.
   */
  public static final String[] PROCEDURE_DISCONTINUATION_CODES =
  {
    "110500",
    "110501",
    "110502",
    "110503",
    "110504",
    "110505",
    "110506",
    "110507",
    "110508",
    "110509",
    "110510",
    "110511",
    "110512",
    "110513",
    "110514",
    "110515",
    "110516",
    "110521",
    "110522",
    "110523",
    "110524"
  };
  
  public static final String[] PROCEDURE_DISCONTINUATION_MEANINGS =
  {
    "Doctor cancelled procedure",
    "Equipment failure",
    "Incorrect procedure ordered",
    "Patient allergic to media/contrast",
    "Patient died",
    "Patient refused to continue procedure",
    "Patient taken for treatment or surgery",
    "Patient did not arrive",
    "Patient pregnant",
    "Change of procedure for correct charging",
    "Duplicate order",
    "Nursing unit cancel",
    "Incorrect side ordered",
    "Discontinued for unspecified reason",
    "Incorrect worklist entry selected",
    "Patient condition prevented continuing",
    "Equipment change",
    "Objects incorrectly formatted",
    "Object Types not supported",
    "Object Set incomplete",
    "Media Failure"
  };

  /**
   * Returns the meaning at the code's position, so "110521", at position 17, gives "Objects
   * incorrectly formatted". An unlisted code gives null, and code must not be null, since equals
   * is called on it.
   */
  public static String getProcedureDiscontinuationMeaning(String code)
  {
    for(int n = 0; n < PROCEDURE_DISCONTINUATION_CODES.length; n++)
    {
      if(code.equals(PROCEDURE_DISCONTINUATION_CODES[n])) return PROCEDURE_DISCONTINUATION_MEANINGS[n]; 
    }
    
    return null;
  }
  
  /**
   * Parallel to IMAGE_REJECTED_MEANINGS, five entries each, so "000000" goes with "Test exposure"
   * and "111220" with "Other failure".
   */
  public static final String[] IMAGE_REJECTED_CODES =
  {
    "000000",
    "111207",
    "111209",
    "111210",
    "111220"
  };
  
  public static final String[] IMAGE_REJECTED_MEANINGS =
  {
    "Test exposure",
    "Image artifact(s)",
    "Positioning",
    "Motion blur",
    "Other failure"
  };
}
