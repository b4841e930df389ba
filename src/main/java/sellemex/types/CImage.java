/*
 * Models one stored image record and everything attached to it. That covers its ImageInfo row,
 * numbered params and typed attributes, annotations, image operations and 3D views. It also covers
 * implants, surface overlays and surface params, owned image groups, jaw tracking records, typed
 * 4x4 matrices and optional pixel or content buffers. Attributes live both in an ordered list and
 * in a hash keyed by attribute type, and setAttributes, replaceAttribute and removeAttribute keep
 * the two in step. Many child records are removed by setting status 3 instead of leaving their
 * lists, so isDirty and the removeDeleted* methods can still see them. Integer constants name
 * image types, sources and attribute slots, several grouped into numbered ranges that methods
 * walk.
 */
package sellemex.types;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.vecmath.Matrix4d;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.tools.FileAttributes;
import sellemex.tools.ImplantSorter;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.RxMatrix4d;
import sellemex.typesg.SurfaceParams;

/**
 * Serializable, so every non-transient field travels with an instance; only the anatomic landmark
 * cache is transient and is rebuilt on demand after deserialization.
 */
public class CImage implements Serializable 
{
  /**
   * Java compares this value on deserialization, so changing it makes previously serialized
   * instances unreadable.
   */
  private static final long 		serialVersionUID = 440;
  
  /**
   * These four limits are chosen per image type in getMaxThumbnailSize; the pan value is also the
   * fallback for every type not named there.
   */
  public static final int THUMB_MAX_INTRA   = 200;
  public static final int THUMB_MAX_PAN     = 400;
  public static final int THUMB_MAX_CEPH    = 300;
  public static final int THUMB_MAX_CBCT    = 300;

  /**
   * replaceAttribute(int, String) cuts longer values to 259 characters, and setDiagnose splits
   * diagnosis text into pieces of exactly this many characters.
   */
  public static final int IMAGE_ATTRIB_STRING_VALUE_MAX_LENGHT = 260;
  public static final int DIAGNOSE_MAX_LENGTH = 5000;
  
  // image types
  public static final int TYPE_PAN        = 1;
  public static final int TYPE_CEPH       = 2;
  public static final int TYPE_INTRA      = 3;
  public static final int TYPE_PHOTO      = 4;
  public static final int TYPE_CBCT       = 5;  
  public static final int TYPE_CR         = 6;  
  public static final int TYPE_OTHER_2D_IMAGE   = 7;
  public static final int TYPE_SURFACE_SCAN     = 8;
  public static final int TYPE_BINARY           = 9;
  public static final int TYPE_CALIBRATION      = 10;
  public static final int TYPE_ORTHO_CASE       = 12;
  public static final int TYPE_MAMMO            = 13;
  public static final int TYPE_MAMMO_TOMO       = 14;
  public static final int TYPE_MAMMO_S2D        = 15;
  
  // pseudo types
  public static final int TYPE_VOLUMES_LIST_IMAGE = 99;
  /**
   * Pseudo types lie outside the real type numbering (1 to 15) so they can never collide with a
   * stored image type.
   */
  public static final int TYPE_IMAGE_LIST_STUDY   = 9999;
  
  // image sub types
  public static final int IST_3D_IMAGE       = 1;
  public static final int IST_2D_SNAPHSOT    = 2;
  public static final int IST_FACE_PHOTO     = 10;
  public static final int IST_PAN_BITEWING   = 20;
  public static final int IST_BEAM_CHECK     = 30;
  public static final int IST_FLAT_FIELD     = 31;
  public static final int IST_BAD_PIXEL_MAP  = 32;
  public static final int IST_GEOMETRY       = 33;
  public static final int IST_QA             = 34;
  public static final int IST_PROSCANNER     = 50;
  public static final int IST_TWAIN          = 51;
  public static final int IST_PROSCANNER_2   = 52;
  @Deprecated public static final int IST_PROFACE         = 100;
  @Deprecated public static final int IST_RENDERING_SNAPSHOT = 110;
  @Deprecated public static final int IST_IMPORT_MODEL    = 111;
  @Deprecated public static final int IST_MARCHING_CUBES_SURFACE = 112;
  @Deprecated public static final int IST_IO_SCAN_IMPLANT = 113;
  public static final int IST_CEPH_TRACING   = 120;
  
  public static final int IST_CADCAM_CASE    = 130;
  public static final int IST_SMILEDESIGN_CASE    = 131;
  public static final int IST_SMILEDESIGN_PHOTO   = 132;
  public static final int IST_SMILEDESIGN_INTRA   = 133;
  public static final int IST_CADCAM_ORDER_XML = 140;
  public static final int IST_CADCAM_ORDER_PDF = 141;
      
  public static final int IST_MROMEXIS_PHOTO   = 142;

  public static final int IST_TISSUE_SEGMENT   = 150;
  
  // implants and surgery
  public static final int IST_SURFACE_SCAN_GENERIC  = 151;
  public static final int IST_SURGERY_OP_STEP 	    = 152;
  public static final int IST_PROMODEL_ORDER 	    = 153;
 
  
  /**
   * The Java literal is a single backslash character.
   */
  public static final String VALUE_SEPARATOR = "\\";

  /// image sources
  public static final int SOURCE_PM_SENSOR                 = 1;
  public static final int SOURCE_PM_CAMERA                 = 2;
  public static final int SOURCE_IMPORTED                  = 3;
  public static final int SOURCE_CR_SCANNER                = 4;
  public static final int SOURCE_TWAIN                     = 5;
  public static final int SOURCE_DICOM                     = 6;
  public static final int SOURCE_PM_PROFACE                = 7;
  public static final int SOURCE_PM_AXCEPH                 = 8;
  public static final int SOURCE_MROMEXIS                  = 9;
  public static final int SOURCE_PM_INTRA_ORAL_SCANNER     = 10;
  
  // image placement
  public static final int IMAGE_UPPER      = 1;
  public static final int IMAGE_LOWER      = 2;
  public static final int IMAGE_BITEWING   = 3;
  public static final int IMAGE_PERIAPICAL = 4;
  public static final int IMAGE_LEFT       = 5;
  public static final int IMAGE_RIGHT      = 6;

  // file suffixes
  public static final String SUFFIX_TIFF   = "tif";
  public static final String SUFFIX_JPEG   = "jpg";
  public static final String SUFFIX_BMP    = "bmp";
  public static final String SUFFIX_PNG    = "png";
  public static final String SUFFIX_DICOM  = "dcm";
  public static final String SUFFIX_PROFACE  = "pro";
  public static final String SUFFIX_STL    = "stl";
  public static final String SUFFIX_PLY    = "ply";
  public static final String SUFFIX_OBJ    = "obj";
  public static final String SUFFIX_ISO    = "iso";
  public static final String SUFFIX_BINARY = "bin";
  public static final String SUFFIX_EMF = "emf";
  
  // Returns the image sources valid for 3D model imports
  public static final List<Integer> getValid3dModelSources() 
  {
	  // A fresh mutable list is built on every call, so a caller may add to or remove from the
	  // result without affecting later callers.
	  return new ArrayList<Integer>(Arrays.asList(
			  SOURCE_IMPORTED,
			  SOURCE_PM_PROFACE,
			  SOURCE_PM_INTRA_ORAL_SCANNER));
  }
  
  /**
   * SUFFIXES and FORMATS are index-aligned with the FORMAT_ constants below, e.g.
   * SUFFIXES[FORMAT_PNG] is "png" and FORMATS[FORMAT_PNG] is "PNG"; the STL, PLY, OBJ, ISO and EMF
   * suffixes appear in neither array.
   */
  public static final String[] SUFFIXES    = {SUFFIX_TIFF, SUFFIX_JPEG, SUFFIX_BMP, SUFFIX_PNG, SUFFIX_DICOM, SUFFIX_PROFACE, SUFFIX_BINARY};
  public static final String[] FORMATS     = {"TIFF", "JPEG", "BMP", "PNG", "DICOM", "PROFACE", "BINARY"};
  public static final String FOR_PRESENTATION = "FOR PRESENTATION";
  public static final String FOR_PROCESSING = "FOR PROCESSING";
  /**
   * Each FORMAT_ value is an index into SUFFIXES and FORMATS, so reordering either array or a
   * constant breaks the lookup.
   */
  public static final int FORMAT_TIFF   = 0;
  public static final int FORMAT_JPEG   = 1;
  public static final int FORMAT_BMP    = 2;
  public static final int FORMAT_PNG    = 3;
  public static final int FORMAT_DICOM  = 4;
  public static final int FORMAT_PROFACE  = 5;
  public static final int FORMAT_BINARY  = 6;
  
  // DICOM storage service statuses
  public static final int STORAGE_SCHEDULED   = 1;
  public static final int STORAGE_SUCCESSFUL  = 2;
  public static final int STORAGE_NOT_SCHEDULED  = 3;
  public static final int STORAGE_FAILED  = 99;
  
  public static final int STORAGE_CMT_SUCCESSFUL  = 1;
  public static final int STORAGE_CMT_FAILED  = 2;
  
  // image overlay types
  public static final int THRESHOLD_OVERLAY = 0;
  public static final int SURFACE_SCAN_OVERLAY = 1;
  
  // attribute types
  public static final int AT_IMAGE_PATH                     = 1;
  public static final int AT_IMAGE_COMMENTS                 = 2;
  public static final int AT_IMAGE_INSTANCE_UID             = 3;
  public static final int AT_STUDY_INSTANCE_UID             = 4;
  public static final int AT_ACCESSION_NUMBER               = 5;
  public static final int AT_MODALITY                       = 6;
  public static final int AT_EXTERNAL_ID                    = 7;
  public static final int AT_SOURCE_IMAGE_ID                = 8; 
  public static final int AT_RETAKE_FROM_ID                 = 9;
  public static final int AT_LEFT_OFFSET                    = 10;
  public static final int AT_VOLTAGE                        = 11;
  public static final int AT_CURRENT                        = 12;
  public static final int AT_EXP_TIME                       = 13;
  public static final int AT_DAP                            = 14;
  public static final int AT_SLICE_THICKNESS                = 15;
  public static final int AT_SERIES_INSTANCE_UID            = 16;  
  public static final int AT_SERIES_NUMBER                  = 17;
  public static final int AT_STUDY_ID                       = 18;
  public static final int AT_DETECTOR_ID                    = 19;
  public static final int AT_CALIBRATED_SCALE               = 20;
  public static final int AT_OPERATORS_NAME                 = 21; 
  public static final int AT_CLIENT_WS_ID                   = 22;
  public static final int AT_OPERATOR_ID                    = 23;
  public static final int AT_PHYSICIAN                      = 24;  
  public static final int AT_SLICE_LOCATION                 = 25;
  // reserve 30-49 (inclusive) for diagnose block

  private static final int AT_DIAGNOSE_FIRST                = 30; 
  private static final int AT_DIAGNOSE_LAST                 = 49;
  
  public static final int AT_IS_PATIENT_PREGNANT            = 50;
   
  public static final int AT_THUMBNAIL_PATH                 = 101;
  public static final int AT_DICOM_STORAGE                  = 102;
  public static final int AT_DICOM_STORAGE_CMT              = 103;
  public static final int AT_DICOM_QR                       = 104;
  public static final int AT_CLOUD_ID                       = 105;
  
  // pseudo coloring attributes
  // pseudo points = x coordinates of the pseudo colour points
  public static final int AT_PSEUDO_POINT_0                    = 110;
  public static final int AT_PSEUDO_POINT_1                    = 111;
  public static final int AT_PSEUDO_POINT_2                    = 112;
  public static final int AT_PSEUDO_POINT_3                    = 113;
  public static final int AT_PSEUDO_COLOR_0                    = 114; // RGB values in intvalue
  public static final int AT_PSEUDO_COLOR_1                    = 115; // RGB values in intvalue
  public static final int AT_PSEUDO_COLOR_2                    = 116; // RGB values in intvalue
  public static final int AT_PSEUDO_COLOR_3                    = 117; // RGB values in intvalue
  
  // long term archiving related attributes (LTA)
  public static final int AT_LTA_STATUS              			= 130;
  public static final int AT_LTA_ID                 			= 131;
  public static final int AT_LTA_PATH         					= 132;

  /**
   * Values stored under AT_LTA_STATUS; isArchived tests only for the first one.
   */
  public static final int LTA_CURRENTLY_ARCHIVED  				= 1;
  public static final int LTA_RETURNED_FROM_ARCHIVE 			= 2;

  // raw image related attributes
  public static final int AT_VOLUME_WIDTH              			= 140;
  public static final int AT_VOLUME_HEIGHT           			= 141;
  public static final int AT_VOLUME_FRAMES              		= 142;
  public static final int AT_VOLUME_OFFSET_TO_DATA      		= 143;
  
  // instance info
  public static final int AT_PROVIDER_ID                    	= 150;
  public static final int AT_SCANNER_ID                        	= 151;
  public static final int AT_CLINIC_ID                         	= 152;
  public static final int AT_STUDY_ORDER                       	= 153;
  public static final int AT_STUDY_DESCRIPTION                 	= 154;
  public static final int AT_TEMPLATE_DESCRIPTION              	= 155;
  
  // manufacturer attributes
  public static final int AT_MANUFACTURER                       = 160;
  public static final int AT_MANUFACTURER_MODEL                 = 161;
  public static final int AT_DICOM_STATION_NAME                 = 162;
  public static final int AT_DICOM_INSTITUTION_NAME             = 163;
  public static final int AT_DICOM_DEPARTMENT_NAME              = 164;
  
  // smart pan slice
  public static final int AT_SMARTPAN_LAYER                     = 170;
  public static final int AT_SMARTPAN_INSTANCE_UID              = 171;
  public static final int AT_SMARTPAN_STACK_POSITION            = 172;
  public static final int AT_SMARTPAN_WIDEST_SLOT               = 173;
  public static final int AT_SMARTPAN_SLICE                     = 174;
  
  // DICOM display attributes
  public static final int AT_DICOM_WINDOW                       = 180;
  public static final int AT_DICOM_LEVEL                        = 181;
  public static final int AT_REFERRING_PHYSICIAN                = 182;
  public static final int AT_PERFORMING_PHYSICIAN               = 183;
  public static final int AT_REQUESTING_PHYSICIAN               = 184;
  public static final int AT_REQUESTED_PROCEDURE_DESCRIPTION    = 185;
  public static final int AT_SERIES_DESCRIPTION                 = 186;
  public static final int AT_FRAME_OF_REFERENCE_UID             = 187;

  // snapshot related attributes
  public static final int AT_SNAPSHOT_TYPE                   	= 190;
  public static final int AT_SNAPSHOT_THICKNESS                 = 191;
  public static final int AT_SNAPSHOT_DISTANCE                  = 192;

  public static final int AT_RESLICER_SLICE                     = 193;
  public static final int AT_RESLICER_INSTANCE_UID              = 194;
  
  public static final int AT_SNAPSHOT_ORIENTATION_ROW_AXIS      = 195;
  public static final int AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS   = 196;
  
  public static final int AT_SNAPSHOT_ORIENTATION_ROW_VECTOR    = 197;
  public static final int AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR = 198;
  public static final int AT_SNAPSHOT_ORIENTATION_Z_TOP         = 199;
  
  // private 3D attributes
  public static final int AT_3D_RANGE_MINZ                      = 200;
  public static final int AT_3D_RANGE_MAXZ                      = 201;
  public static final int AT_3D_SIZE_RATIO                      = 202;
  public static final int AT_3D_CURRENT_PANORAMIC               = 203;  
  public static final int AT_3D_ORIENTATION_ROW_VECTOR          = 204;
  public static final int AT_3D_ORIENTATION_COLUMN_VECTOR       = 205;
  public static final int AT_3D_VOXEL_CUBE_THICKNESS            = 206;
  
  
  public static final int AT_3D_VOXEL_CUBE_BOOLEANS             = 210;
  public static final int AT_3D_VOXEL_CUBE_BUILTIN_VIEW1        = 211;
  public static final int AT_3D_VOXEL_CUBE_BUILTIN_VIEW2        = 212;
  public static final int AT_3D_VOXEL_CUBE_THRESHOLD2           = 213;
  public static final int AT_3D_VOXEL_CUBE_GAMMA                = 214;
  public static final int AT_3D_VOXEL_CUBE_REND_GAMMA           = 216;
  	
  // overlay attributes
  public static final int AT_OVERLAY_TYPE                       = 250;  
  
  /**
   * Shares the value 300 with AT_PF_TRIANGLE_ARRAY_FILE, so both names address the same slot in
   * the attribute hash and both count as a file-path attribute in updateIDsToFilePaths.
   */
  public static final int AT_3D_PANORAMIC_CURVES                = 300;
  public static final int AT_3D_VOXEL_CUBE_USER_VIEWS           = 400;
  /**
   * Shares the value 500 with AT_SF_STACKED_IN_VIEWER, so the two names address one hash slot.
   */
  public static final int AT_3D_VOXEL_CUBE_ANNO_VIEWS           = 500;
  
  // private profaceScan attributes
  public static final int AT_PF_TRIANGLE_ARRAY_FILE             = 300;  // name (path) of tri_array file
  public static final int AT_PF_OFFSET_X                        = 301;
  public static final int AT_PF_OFFSET_Y                        = 302;
  public static final int AT_PF_OFFSET_Z                        = 303;
  public static final int AT_PF_OFFSET_ROT_X                    = 304;
  public static final int AT_PF_OFFSET_ROT_Y                    = 305;
  public static final int AT_PF_OFFSET_ROT_Z                    = 306;
  public static final int AT_PF_INCLUDES_TO_CBCT_TRANSFORM      = 307;
  public static final int AT_PF_CAM_PAN                         = 310;
  public static final int AT_PF_CAM_TILT                        = 311;
  public static final int AT_PF_CAM_DIST                        = 312;
  public static final int AT_PF_CAM_FOV                         = 313;
  public static final int AT_PF_CAM_ZOOM                        = 314;
  public static final int AT_PF_COI_X                           = 315;
  public static final int AT_PF_COI_Y                           = 316;
  public static final int AT_PF_COI_Z                           = 317;
  
  // private imported surface scan attributes
  public static final int AT_STL_IMPORT_FILE_1                  = 1400;  // name (path) of surface file
  /**
   * Each of the five imported surface files uses a block of 20 types starting at 1400 + 20 * (file
   * - 1), e.g. file 3 starts at 1440 with its offsets at 1441 to 1443 and its colour at 1457.
   */
  public static final int AT_STIF1_OFFSET_X                     = 1401;
  public static final int AT_STIF1_OFFSET_Y                     = 1402;
  public static final int AT_STIF1_OFFSET_Z                     = 1403;
  public static final int AT_STIF1_OFFSET_ROT_M00               = 1404;
  public static final int AT_STIF1_OFFSET_ROT_M01               = 1405;
  public static final int AT_STIF1_OFFSET_ROT_M02               = 1406;
  public static final int AT_STIF1_OFFSET_ROT_M10               = 1407;
  public static final int AT_STIF1_OFFSET_ROT_M11               = 1408;
  public static final int AT_STIF1_OFFSET_ROT_M12               = 1409;
  public static final int AT_STIF1_OFFSET_ROT_M20               = 1410;
  public static final int AT_STIF1_OFFSET_ROT_M21               = 1411;
  public static final int AT_STIF1_OFFSET_ROT_M22               = 1412;
  public static final int AT_STIF1_OFFSET_AUTO_XYZ              = 1413;
  public static final int AT_STIF1_OFFSET_AUTO_ROT_XYZ          = 1414;
  public static final int AT_STIF1_OFFSET_AUTO_ROT_CENTER_XYZ   = 1415;
  public static final int AT_STL_IMPORT_FILE_NAME_1             = 1416;
  public static final int AT_STL_IMPORT_COLOR_1                 = 1417; // can be used to store optional color
  public static final int AT_STL_IMPORT_FILE_2                  = 1420;
  public static final int AT_STIF2_OFFSET_X                     = 1421;
  public static final int AT_STIF2_OFFSET_Y                     = 1422;
  public static final int AT_STIF2_OFFSET_Z                     = 1423;
  public static final int AT_STIF2_OFFSET_ROT_M00               = 1424;
  public static final int AT_STIF2_OFFSET_ROT_M01               = 1425;
  public static final int AT_STIF2_OFFSET_ROT_M02               = 1426;
  public static final int AT_STIF2_OFFSET_ROT_M10               = 1427;
  public static final int AT_STIF2_OFFSET_ROT_M11               = 1428;
  public static final int AT_STIF2_OFFSET_ROT_M12               = 1429;
  public static final int AT_STIF2_OFFSET_ROT_M20               = 1430;
  public static final int AT_STIF2_OFFSET_ROT_M21               = 1431;
  public static final int AT_STIF2_OFFSET_ROT_M22               = 1432;
  public static final int AT_STIF2_OFFSET_AUTO_XYZ              = 1433;
  public static final int AT_STIF2_OFFSET_AUTO_ROT_XYZ          = 1434;
  public static final int AT_STIF2_OFFSET_AUTO_ROT_CENTER_XYZ   = 1435;
  public static final int AT_STL_IMPORT_FILE_NAME_2             = 1436;
  public static final int AT_STL_IMPORT_COLOR_2                 = 1437; // can be used to store optional color
  public static final int AT_STL_IMPORT_FILE_3                  = 1440;
  public static final int AT_STIF3_OFFSET_X                     = 1441;
  public static final int AT_STIF3_OFFSET_Y                     = 1442;
  public static final int AT_STIF3_OFFSET_Z                     = 1443;
  public static final int AT_STIF3_OFFSET_ROT_M00               = 1444;
  public static final int AT_STIF3_OFFSET_ROT_M01               = 1445;
  public static final int AT_STIF3_OFFSET_ROT_M02               = 1446;
  public static final int AT_STIF3_OFFSET_ROT_M10               = 1447;
  public static final int AT_STIF3_OFFSET_ROT_M11               = 1448;
  public static final int AT_STIF3_OFFSET_ROT_M12               = 1449;
  public static final int AT_STIF3_OFFSET_ROT_M20               = 1450;
  public static final int AT_STIF3_OFFSET_ROT_M21               = 1451;
  public static final int AT_STIF3_OFFSET_ROT_M22               = 1452;
  public static final int AT_STIF3_OFFSET_AUTO_XYZ              = 1453;
  public static final int AT_STIF3_OFFSET_AUTO_ROT_XYZ          = 1454;
  public static final int AT_STIF3_OFFSET_AUTO_ROT_CENTER_XYZ   = 1455;
  public static final int AT_STL_IMPORT_FILE_NAME_3             = 1456;
  public static final int AT_STL_IMPORT_COLOR_3                 = 1457; // can be used to store optional color
  public static final int AT_STL_IMPORT_FILE_4                  = 1460;
  public static final int AT_STIF4_OFFSET_X                     = 1461;
  public static final int AT_STIF4_OFFSET_Y                     = 1462;
  public static final int AT_STIF4_OFFSET_Z                     = 1463;
  public static final int AT_STIF4_OFFSET_ROT_M00               = 1464;
  public static final int AT_STIF4_OFFSET_ROT_M01               = 1465;
  public static final int AT_STIF4_OFFSET_ROT_M02               = 1466;
  public static final int AT_STIF4_OFFSET_ROT_M10               = 1467;
  public static final int AT_STIF4_OFFSET_ROT_M11               = 1468;
  public static final int AT_STIF4_OFFSET_ROT_M12               = 1469;
  public static final int AT_STIF4_OFFSET_ROT_M20               = 1470;
  public static final int AT_STIF4_OFFSET_ROT_M21               = 1471;
  public static final int AT_STIF4_OFFSET_ROT_M22               = 1472;
  public static final int AT_STIF4_OFFSET_AUTO_XYZ              = 1473;
  public static final int AT_STIF4_OFFSET_AUTO_ROT_XYZ          = 1474;
  public static final int AT_STIF4_OFFSET_AUTO_ROT_CENTER_XYZ   = 1475;
  public static final int AT_STL_IMPORT_FILE_NAME_4             = 1476;
  public static final int AT_STL_IMPORT_COLOR_4                 = 1477; // can be used to store optional color
  public static final int AT_STL_IMPORT_FILE_5                  = 1480;
  public static final int AT_STIF5_OFFSET_X                     = 1481;
  public static final int AT_STIF5_OFFSET_Y                     = 1482;
  public static final int AT_STIF5_OFFSET_Z                     = 1483;
  public static final int AT_STIF5_OFFSET_ROT_M00               = 1484;
  public static final int AT_STIF5_OFFSET_ROT_M01               = 1485;
  public static final int AT_STIF5_OFFSET_ROT_M02               = 1486;
  public static final int AT_STIF5_OFFSET_ROT_M10               = 1487;
  public static final int AT_STIF5_OFFSET_ROT_M11               = 1488;
  public static final int AT_STIF5_OFFSET_ROT_M12               = 1489;
  public static final int AT_STIF5_OFFSET_ROT_M20               = 1490;
  public static final int AT_STIF5_OFFSET_ROT_M21               = 1491;
  public static final int AT_STIF5_OFFSET_ROT_M22               = 1492;
  public static final int AT_STIF5_OFFSET_AUTO_XYZ              = 1493;
  public static final int AT_STIF5_OFFSET_AUTO_ROT_XYZ          = 1494;
  public static final int AT_STIF5_OFFSET_AUTO_ROT_CENTER_XYZ   = 1495;
  public static final int AT_STL_IMPORT_FILE_NAME_5             = 1496;
  public static final int AT_STL_IMPORT_COLOR_5                 = 1497; // can be used to store optional color

  // slice filtering
  public static final int AT_SF_STACKED_IN_VIEWER               = 500;
	
  // misc, expanded image dimensions
  public static final int AT_WIDTH                              = 600;
  public static final int AT_HEIGHT                             = 601;

  // reference image attributes
  public static final int AT_ROI_RECO                           = 610;
  public static final int AT_SOURCE_IMAGE_ID2                   = 611;
  public static final int AT_SOURCE_IMAGE_ID3                   = 612;
  public static final int AT_AINO_RECO						    = 613;
  
  // attachment attributes
  public static final int AT_ATTACHMENT_TYPE                    = 620;
  public static final int AT_ATTACHMENT_APPROVAL                = 621;
  public static final int AT_EVALUATION_APPROVAL                = 622;
  public static final int AT_ATTACHMENT_ORIG_NAME               = 623;
  public static final int AT_ATTACHMENT_ORIG_TYPE               = 624;
  public static final int AT_ATTACHMENT_PARENT_IMAGE_ID		= 625;

  
  // calibration session attribs
  public static final int AT_CALIB_SESSION_ID                   = 700;
  public static final int AT_CALIB_GRAB_UID                     = 701;
  public static final int AT_CALIB_FILE_PATH                    = 702;
  public static final int AT_CALIB_SENSOR_TYPE                  = 710;
  public static final int AT_CALIB_BINNING_TYPE                 = 711;
  public static final int AT_CALIB_IMAGING_MODE                 = 712;
  public static final int AT_CALIB_PROGRAM                      = 713;

  // miscellaneous used attributes
  public static final int AT_IS_CALIB_RAW = 720;
  public static final int AT_FLATFIELD_EXPOSURE_INDEX = 721;
  public static final int AT_BAD_PIXEL_COUNT = 722;
  public static final int AT_PROFACE_EXP_VALUE = 723;
  public static final int AT_CONTRAST = 730;
  public static final int AT_BRIGHTNESS = 731;
  public static final int AT_SHARPNESS = 732;
  public static final int AT_ACTIVE_PROFACE_OVERLAY = 733;
  public static final int AT_PLANSCAN_SCAN_ID = 740;

  // axceph file attributes
  public static final int AT_AXCEPH_ANALYSIS                    = 800;
  public static final int AT_AXCEPH_SUPERIMPOSITION             = 801;
  public static final int AT_AXCEPH_ANALYSIS_FILENAME					= 802; 																	 
  public static final int AT_AXCEPH_IMG_REFERENCE               = 803;
  public static final int AT_AXCEPH_ANALYSIS_REFERENCE          = 804;
  public static final int AT_AXCEPH_REPORT_FILENAME             = 805;
  public static final int AT_AXCEPH_VTO                         = 806; 
  public static final int AT_AXCEPH_VTO_PREDICTION							= 807;

  
  /**
   * Report file slots follow their count slot: PDF paths in 901 to 949 after the count at 900, EMF
   * paths in 951 to 999 after the count at 950.
   */
  public static final int AT_AXCEPH_REPORT_PDF_COUNT            = 900;
  public static final int AT_AXCEPH_REPORT_PDF_FIRST            = 901; 
  public static final int AT_AXCEPH_REPORT_PDF_LAST             = 949;  
  public static final int AT_AXCEPH_REPORT_EMF_COUNT            = 950;
  public static final int AT_AXCEPH_REPORT_EMF_FIRST            = 951; 
  public static final int AT_AXCEPH_REPORT_EMF_LAST             = 999;

  // STL import
  public static final int AT_IMPORTED_FILE_ORIG_NAME            = 1000;

  // CAD/CAM attachment range
  public static final int AT_FIRST_ATTACHMENT_FOR_STL           = 1001;  
  public static final int AT_LAST_ATTACHMENT_FOR_STL            = 1011; 
  
  // CAD/CAM
  public static final int AT_CADCAM_STL_TYPE                    = 1100;
  public static final int AT_CADCAM_CASENAME                	= 1101;
  public static final int AT_CADCAM_SUMMARY_FILE               	= 1102;
  public static final int AT_CADCAM_SCAN_ID                     = 1103;
  public static final int AT_CADCAM_CASE_TIMESTAMP				= 1104;
  public static final int AT_CADCAM_SUMMARY_FILE_3SHAPE         = 1105;
  public static final int AT_CADCAM_CASETYPE			= 1106;
  public static final int AT_AXCEPH_STAGE_ID                    = 1110;
  public static final int AT_AXCEPH_STAGEDATE                   = 1111;
  
  // smile design
  public static final int AT_SMILEDESIGN_SMILEPHOTO             = 1112;
  public static final int AT_SMILEDESIGN_INTRAPHOTO             = 1113;
  public static final int AT_SMILEDESIGN_PARENT_PHOTO_ID        = 1114;
  public static final int AT_SMILEDESIGN_CASEFILE          		= 1115; 
  public static final int AT_SMILEDESIGN_CASENAME   			= 1116;
  
  public static final int AT_CADCAM_PLY_BINARY                  = 1121;
  public static final int AT_CADCAM_3OXZ_BINARY                 = 1122;

  /**
   * Fifty range slots (1201 to 1250) and fifty name slots (1251 to 1300) follow the index slot at
   * 1200.
   */
  public static final int AT_CADCAM_PTS_RANGE_INDEX             = 1200;
  public static final int AT_CADCAM_PTS_RANGE_FIRST             = 1201; 
  public static final int AT_CADCAM_PTS_RANGE_LAST              = 1250;
  public static final int AT_CADCAM_PTS_NAME_FIRST              = 1251; 
  public static final int AT_CADCAM_PTS_NAME_LAST               = 1300;
  
  // jaw tracking related
  public static final int AT_JAWTRACKING_RECORDS                = 1504; // jaw tracking records stored to image attribute
  
  // for segmented jaws transform
  public static final int AT_JAW_SEGMENTATION_INITIAL_DATA      = 1505; 
  public static final int AT_JAW_SEGMENTATION_PAINTED_VOXELS_FILE      = 1506; 
  
  // audio recording 
  public static final int AT_AUDIO_RECORDING                    = 1600; 
  
  // cephx autotrace
  public static final int AT_CEPHX_AUTOTRACE                    = 1700;
  
  // segmentation compact
  public static final int AT_SEGMENT_COMPACT_OFFSET 			= 1800;
  public static final int AT_SEGMENT_NAME 						= 1801;
  public static final int AT_SEGMENT_TYPE 						= 1802; 
  public static final int AT_SURGERY_OPERATION_STEP_TYPE        = 1803; 
  public static final int AT_SURGERY_OPERATION_STEP_NAME        = 1804; 
  public static final int AT_INTERMED_SLIDER_POS		        = 1805; 
  
  // clean volume
  public static final int AT_CLEAN_VOLUME		                = 1900; 
  
  
  // mammography and other DICOM related attributes
  public static final int AT_REFERENCED_STUDY_SOP_CLASS_UID 	= 2000;
  public static final int AT_REFERENCED_STUDY_SOP_INSTANCE_UID 	= 2001;
  public static final int AT_DOSE_LENGTH_PRODUCT 				= 2002;
  public static final int AT_COLLIMATION 						= 2003;
  public static final int AT_BINNING	 						= 2004;
  public static final int AT_WEIGHT_BEARING						= 2005;
  public static final int AT_SOP_CLASS_UID	 					= 2006;
  public static final int AT_PRESENTATION_INTENT_TYPE			= 2007;
  public static final int AT_INSTITUTION_ADDRESS				= 2008;
  public static final int AT_BODY_PART_EXAMINED					= 2009;
  public static final int AT_CTDI_VOL 							= 2010;
  public static final int AT_VIEW_POSITION 						= 2011;
  public static final int AT_VIEW_MODIFIER_CODE 				= 2012;
  public static final int AT_PERFORMED_PROCEDURE_STEP_ID 		= 2013;
  public static final int AT_SCHEDULED_PROTOCOL_CODE_SEQUENCE 	= 2015;
  public static final int AT_REQUESTED_PROCEDURE_ID 			= 2016;
  public static final int AT_REASON_FOR_REQUESTED_PROCEDURE 	= 2017;
  public static final int AT_SCHEDULED_PROCEDURE_STEP_ID 		= 2019;
  public static final int AT_SCHEDULED_PROCEDURE_STEP_DESCRIPTION = 2020;
  public static final int AT_PATIENTS_SIZE						= 2021;
  public static final int AT_PATIENTS_WEIGHT					= 2022;
  public static final int AT_PATIENTS_ETHNIC_GROUP						= 2023;
  public static final int AT_PROSCANNER_2_BACKSIDE_EXPOSED				= 2024;
  public static final int AT_PATIENT_POSITION					= 2025;
  public static final int AT_DEVICE_SERIAL						= 2026;
  public static final int AT_PLATE_ID 							= 2027;
  public static final int AT_CTDI_PHANTOM_TYPE					= 2028;

  // other
  public static final int AT_CONVERTED_AFTER_3D_MODEL_UNIFICATION = 3000;
  
  // ProScanner 2
  public static final int AT_PROSCANNER_2_STUDY_SLOTNUMBER		= 2029;
  public static final int AT_PROSCANNER_2_IMAGE_ID				= 2030;
  
  /// Snapshot orientation types
  public static final int SNAPSHOT_EXPLORER_CORONAL       = 1;
  public static final int SNAPSHOT_EXPLORER_SAGITTAL      = 2;
  public static final int SNAPSHOT_EXPLORER_AXIAL         = 3;
  public static final int SNAPSHOT_PANORAMIC_SAGITTAL     = 4;
  public static final int SNAPSHOT_PANORAMIC_AXIAL        = 5;
  public static final int SNAPSHOT_PANORAMIC_PANORAMIC    = 6;
  public static final int SNAPSHOT_IMPLANT_AXIAL          = 7;
  public static final int SNAPSHOT_IMPLANT_PANORAMIC      = 8;
  public static final int SNAPSHOT_IMPLANT_SECTIONAL      = 9;
  public static final int SNAPSHOT_TMJ_AXIAL              = 10;
  public static final int SNAPSHOT_TMJ_RIGHT_SECTIONAL    = 11;
  public static final int SNAPSHOT_TMJ_LEFT_SECTIONAL     = 12;
  public static final int SNAPSHOT_RENDERING              = 13;
  
  // image grouping types
  public static final int TYPE_IMAGE_GROUP_SUPERIMPOSE    = 1;
  
  // system ids
  public static final String SYSID_ROMEXIS				    = "taltalor.romexis";  
  public static final String SYSID_DIMAXIS				    = "taltalor.dimaxis";
  
  // attribute types that carry DICOM related information
  public static final Set<Integer> DICOM_ATTRIBUTE_IDS = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
		  AT_IMAGE_INSTANCE_UID, AT_STUDY_INSTANCE_UID, AT_ACCESSION_NUMBER, AT_MODALITY, AT_SERIES_INSTANCE_UID,
		  AT_REQUESTING_PHYSICIAN, AT_REFERRING_PHYSICIAN, AT_PERFORMING_PHYSICIAN, AT_OPERATORS_NAME, AT_OPERATOR_ID,
		  AT_REASON_FOR_REQUESTED_PROCEDURE, AT_PATIENT_POSITION, AT_DEVICE_SERIAL, AT_PLATE_ID, AT_MODALITY,
		  AT_STUDY_DESCRIPTION, AT_DICOM_STATION_NAME, AT_DICOM_INSTITUTION_NAME, AT_DICOM_DEPARTMENT_NAME,
		  AT_DICOM_LEVEL, AT_DICOM_QR, AT_DICOM_STORAGE, AT_DICOM_STORAGE_CMT, AT_DICOM_WINDOW)));
  
  /**
   * True for the whole span 1400 to 1497 inclusive, including unused gaps such as 1418 and 1419
   * between the per-file blocks.
   */
  public static boolean isSTLImportAttrib(int attribType)
  {
      if(attribType > AT_STL_IMPORT_FILE_1 - 1 && attribType < AT_STL_IMPORT_COLOR_5 + 1)
          return true;
      return false;
  }
  
  // attribute types whose values are paths of image specific binary files
  public static final int[] IMAGE_SPECIFIC_BINARY_FILE_ATTRIBS = listBinaryFileAttribs();
  /**
   * Builds the array once during class initialisation: the five single-file types, then every type
   * from 901 to 999 inclusive (99 values, which also takes in 950), giving 104 entries.
   */
  private static int[] listBinaryFileAttribs() {
	int[] INDIVIDUAL_BINARY_FILE_ATTRIBS = { AT_AXCEPH_ANALYSIS, AT_AXCEPH_SUPERIMPOSITION, AT_AXCEPH_VTO,
			AT_JAWTRACKING_RECORDS, AT_3D_PANORAMIC_CURVES
	};
	
	// Starts empty and is replaced once the final list size is known.
	int[] ALL_BINARY_FILE_ATTRIBS = {};
	ArrayList<Integer> allBinaryFileAttribs = new ArrayList<Integer>();
	//Fill list with individual binary file types:
	for (int i = 0 ; i < INDIVIDUAL_BINARY_FILE_ATTRIBS.length ; i++) {
		allBinaryFileAttribs.add(INDIVIDUAL_BINARY_FILE_ATTRIBS[i]);
	}
	
	//Fill list with array binary file types:
	  for( int i = AT_AXCEPH_REPORT_PDF_FIRST; i <= AT_AXCEPH_REPORT_EMF_LAST; i++ )
		  allBinaryFileAttribs.add(i);
	// Copies the boxed list into a primitive int array, keeping insertion order.
	ALL_BINARY_FILE_ATTRIBS = new int[allBinaryFileAttribs.size()];
	  for( int i = 0; i < allBinaryFileAttribs.size(); i++ )
		  ALL_BINARY_FILE_ATTRIBS[i] = allBinaryFileAttribs.get(i);
	return ALL_BINARY_FILE_ATTRIBS;
  }
  
  /**
   * Most methods dereference this without a null check; only getImageID, getImageType and
   * getImageSubType guard against null.
   */
  private ImageInfo                             m_ImageInfo;
  
  /**
   * Cache for getImageDateTime; setImageDate clears it so the next read reformats.
   */
  private String                                m_ImageDateTime;
  /**
   * These four fields are filled by getUpdatedDateTime and are stale until it runs; the three int
   * getters call it first for that reason.
   */
  private String                                m_UpdatedDateTime; 
  private int                                   m_UpdatedBy;
  private int                                   m_UpdatedDate; 
  private int                                   m_UpdatedTime;
  /**
   * Keyed by param number; addImageParam rejects numbers of zero or below.
   */
  private HashMap<Integer, ImageParam>          m_ImageParamHash;
 
  // top level attributes of the image 
  private LinkedList<ImageAttrib>               m_ImageAttribs;   // all image attribs
  /**
   * Holds one attribute per type; when the list carries two of the same type, the later one wins
   * here while the list keeps both.
   */
  private HashMap<Integer, ImageAttrib>         m_ImageAttribHash;
  
  private LinkedList<CAnnotation>               m_CAnnotations;
  private LinkedList<CImageOp>                  m_CImageOps;
  private LinkedList<CView3d>                   m_3DViews;
  
  /**
   * These lists start out empty and several methods, isDirty among them, iterate them without a
   * null check, so their setters must not be given null.
   */
  private LinkedList<CImplant> 					m_Implants = new LinkedList<CImplant>();
  private LinkedList<CSurfaceOverlay> 			m_SurfaceOverlays = new LinkedList<CSurfaceOverlay>();  
  private LinkedList<SurfaceParams> 			m_SurfaceParams = new LinkedList<SurfaceParams>(); 

  private LinkedList<CImageGroup>               m_ImageGroupsOwned  = new LinkedList<CImageGroup>();

  private ArrayList<Record> m_JawTrackingRecords = new ArrayList<Record>();
  
  /**
   * Image bytes as handed in by callers; resetImageArr and resetImageData drop the reference.
   */
  private byte[] m_arrImage;
  private byte[] m_ContentData;
  private TransferImage m_TransferImage;
  private RawImage m_RawImage;
  @Deprecated  
  private byte[] m_SurfaceScanImage;
  private boolean m_IsThumbnail;
  private boolean m_IsReadOnly;
  
  private String m_radiologicalFindings;
  
  // scale divisor of the pixel size, not stored to db
  private double m_DataScale = 1.0; 
  
  /**
   * Matrices are told apart by an integer type: 3 for orientation, 5 for segment and 6 for head
   * orientation in the accessors below.
   */
  private LinkedList<CRxMatrix4d> m_RxMatrices = new LinkedList<CRxMatrix4d>();
  
  /**
   * Leaves every list not initialised at declaration (attributes, annotations, operations, 3D
   * views) null, so the lazy getters create them on first use.
   */
  protected CImage() {
  
  }

  /**
   * Null arguments are allowed; params and attributes go through their setters so the lookup
   * hashes are built, and the other lists are stored by reference.
   */
  public CImage(ImageInfo imageInfo, Collection<ImageParam> imageParams,
                LinkedList<ImageAttrib> imageAttributes,
                TransferImage transferImage, byte[] arrImage,
                LinkedList<CAnnotation> cannotations,
                LinkedList<CImageOp> cimageOps, 
                LinkedList<CImplant> implants) {
    this.m_ImageInfo = imageInfo;
    // A null collection leaves an empty params hash.
    setImageParams(imageParams);
    // A null list leaves both the attribute list and its hash null until getAttributes or
    // replaceAttribute creates them.
    setAttributes(imageAttributes);
    this.m_TransferImage = transferImage;
    this.m_arrImage = arrImage;
    this.m_CAnnotations = cannotations;
    this.m_CImageOps = cimageOps;
    // Keeps the empty default list when no implants are given, so later loops over m_Implants need
    // no null check.
    if (implants != null) 
      m_Implants = implants;
    
  }

  /**
   * The new image shares ImageInfo, attribute list, annotation, operation and implant lists with
   * the source; only the params hash is rebuilt, from a new list holding the same ImageParam
   * objects. 3D views, overlays, groups and matrices are not taken over.
   */
  public CImage(CImage image) {
    this(image.m_ImageInfo, image.getImageParams(), image.m_ImageAttribs, image.m_TransferImage
        , image.m_arrImage, image.m_CAnnotations, image.m_CImageOps, image.m_Implants);
  }
  
  /**
   * Convenience form with only info and image bytes; every other list is left null or at its
   * default.
   */
  public CImage(ImageInfo imageInfo, byte[] arrImage) {
    this(imageInfo, null, null, null, arrImage, null, null, null);
  }
  
  /**
   * Convenience form for an image built from info, params and attributes without pixel data.
   */
  public CImage(ImageInfo imageInfo, LinkedList<ImageParam> imageParams, LinkedList<ImageAttrib> imageAttributes) {
    this(imageInfo, imageParams, imageAttributes, null, null, null, null, null);
  }

  /**
   * Checks the image info first and then each child collection, stopping at the first dirty entry
   * found; the null checks cover only the lists that may legitimately stay null.
   */
  public boolean isDirty() {
    boolean dirty = m_ImageInfo.isDirty();
    
    if (!dirty && m_CImageOps != null) {
      for (CImageOp cimageOp : m_CImageOps) {
        if (cimageOp.isDirty()) {
          dirty = true;
          break;
        }
      }
    }
        
    if (!dirty && m_CAnnotations != null) {
      for (CAnnotation cann : m_CAnnotations) {
        if (cann.isDirty()) {
          dirty = true;
          break;
        }
      }
    }
    
    if (!dirty && m_ImageParamHash != null) {
      for (ImageParam param : m_ImageParamHash.values()) {
       if (param.isDirty()) {
         dirty = true;
         break;
       }
      }
    }
    
    if (!dirty && m_ImageAttribs != null) {
      for (ImageAttrib attrib : m_ImageAttribs) {
        if (attrib.isDirty()) {
          dirty = true;
          break;
        }
       }
    }
    
    if (!dirty && m_3DViews != null) {
      for (CView3d view : m_3DViews) {
        if (view.isDirty()) {
          dirty = true;
          break;
        }
       }
    }
    
    // The remaining six lists are iterated without a null check and rely on their non-null
    // defaults.
    if (!dirty) {
      for (CImplant imp : m_Implants) {
        if (imp.isDirty()) {
          dirty = true;
          break;
        }
       }
    }
    
    if (!dirty) {
      for (SurfaceParams sp : m_SurfaceParams) {
        if (sp.isDirty()) {
          dirty = true;
          break;
        }
       }
    }
    
    if (!dirty) {
      for (CImageGroup imGroup : m_ImageGroupsOwned) {
        if (imGroup.isDirty()) {
          dirty = true;
          break;
        }
       }
    }
    
    if (!dirty) {
      for (CSurfaceOverlay stlo : m_SurfaceOverlays) {
        if (stlo.isDirty()) {
          dirty = true;
          break;
        }
       }
    }

    if (!dirty)
    {
    	for (Record rec : m_JawTrackingRecords)
        if (rec.isDirty())
        {
          dirty = true;
          break;
        }
    }

    if (!dirty) {
      for (CRxMatrix4d mat : this.m_RxMatrices) {
        if (mat.isDirty()) {
          dirty = true;
          break;
        }
      }
    }
    return dirty;
  }
  
  
  /**
   * Counts the attribute as present whatever its status, since getAttrib returns flagged entries
   * too.
   */
  public boolean isSmartPanImage() {
    ImageAttrib attr = getAttrib(AT_SMARTPAN_LAYER);
    
    if (attr == null) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Requires both the attribute and a non-null string value.
   */
  public boolean isResliceStackImage() {
    ImageAttrib attr = getAttrib(AT_RESLICER_INSTANCE_UID);
    if (attr == null || attr.getStringValue() == null) {
    	return false;
    } 
    	
    return true;
  }
  
  /**
   * getIntAttrib yields -1 when the attribute is missing, which never equals
   * LTA_CURRENTLY_ARCHIVED, so an image without the attribute reports false.
   */
  public boolean isArchived() {
	  int ltaStatus = getIntAttrib(AT_LTA_STATUS);
	  if(ltaStatus== LTA_CURRENTLY_ARCHIVED)
		  return true;
	  return false;
  }

  /**
   * Only the sensor, camera and intra-oral scanner sources count; imported and scanner sources
   * such as SOURCE_CR_SCANNER do not.
   */
  public boolean isPmImage()
  {
    int source = m_ImageInfo.getImageSource();
    return source == SOURCE_PM_SENSOR || source == SOURCE_PM_CAMERA || source == SOURCE_PM_INTRA_ORAL_SCANNER;
  }
  
  public boolean is3dVolume()
  {
    // Both the CBCT type and the 3D sub type are needed; a CBCT 2D snapshot returns false.
    if (getImageType() == TYPE_CBCT && getImageSubType() == IST_3D_IMAGE) 
      return true;
    return false;
  }
  
  public boolean isSurgeryCase()
  {
	  if (getAttrib(AT_SEGMENT_TYPE) == null)
		  return false;
	  
	  return true;
  }
  
  public boolean isPmXRay()
  {
    int source = m_ImageInfo.getImageSource();
    return source == SOURCE_PM_SENSOR;
  } 
	
  /**
   * Any non-zero flag value means mirrored.
   */
  public boolean isMirrored()
  {
    return m_ImageInfo.getIsMirrored() != 0;
  }
  /**
   * Presence alone decides, whatever the attribute's status or value.
   */
  public boolean isSmileDesignSmilePhotoImage() {
	ImageAttrib attr = getAttrib(AT_SMILEDESIGN_SMILEPHOTO);
	if (attr == null) {
	  return false;
	}
  
	  return true;
  }
  public boolean isSmileDesignIntraPhotoImage() {
	ImageAttrib attr = getAttrib(AT_SMILEDESIGN_INTRAPHOTO);
	if (attr == null) {
	  return false;
	}
  
	  return true;
  }
  
  /**
   * Marks the intra-photo attribute as status 3 first so the two smile-design roles are not both
   * active; the smile-photo flag is stored as int 1.
   */
  public void setSmileDesignSmilePhotoImage()
  {
	  deleteAttribute(CImage.AT_SMILEDESIGN_INTRAPHOTO);
	  replaceAttribute(CImage.AT_SMILEDESIGN_SMILEPHOTO,1);
  }
  
  /**
   * Mirror of setSmileDesignSmilePhotoImage; the intra-photo attribute holds the given image ID as
   * its int value.
   */
  public void setSmileDesignIntraPhotoImage(int imageId)
  {
	  deleteAttribute(CImage.AT_SMILEDESIGN_SMILEPHOTO);
	  replaceAttribute(CImage.AT_SMILEDESIGN_INTRAPHOTO, imageId);
  }

    /**
     * Returns true if this image has a raw image.
     */
    public boolean isRawImage() {
        return m_RawImage != null;
    }

    /**
     * A non-null raw image gets its value range set to 0..4095, the 12-bit span also used by
     * cropRawImageMSBTo12bit.
     */
    public void setRawImage(RawImage rawImage) {
        m_RawImage = rawImage;
        if (rawImage == null)
            return;
        rawImage.setMinValue(0);
        rawImage.setMaxValue(4095);
        
    }

    public RawImage getRawImage() {
        return m_RawImage;
    }
    
    /**
     * Type 3 is the orientation matrix slot; setMatrixOfType updates it in place or appends it.
     */
    public void setOrientationMatrix(Matrix4d matrix) {
    	setMatrixOfType(matrix, 3);
    }
    
    public Matrix4d getOrientationMatrix() {
    	return getMatrixOfType(3);
    }
    
    protected void setHeadOrientationMatrix(Matrix4d matrix) {
    	setMatrixOfType(matrix, 6);
    }
    
    /**
     * Only flags matching matrices as deleted; they stay in the list so the deletion can be seen
     * through isDirty.
     */
    protected void deleteHeadOrientationMatrix() {
    	for (CRxMatrix4d mat : m_RxMatrices) {
    		if (mat.isType(6) && !mat.isDeleted())
    			mat.delete();
    	}
    }
    
    /**
     * Unlike getMatrixOfType, skips matrices flagged as deleted.
     */
    public Matrix4d getHeadOrientationMatrix() {
    	for (CRxMatrix4d mat : m_RxMatrices) {
    		if (mat.isType(6) && !mat.isDeleted())
    			return mat.getMatrix();
    	}
    	return null;    	
    }
    
    public void setSegmentMatrix(Matrix4d matrix) {
    	setMatrixOfType(matrix, 5);
    }
    
    /**
     * Falls back to a new identity matrix when no type-5 matrix exists, so callers can multiply by
     * the result without a null check.
     */
    public Matrix4d getSegmentMatrix() {
    	if(getMatrixOfType(5) != null) {
    		return getMatrixOfType(5);
    	} else {
    		Matrix4d mat = new Matrix4d();
    		mat.setIdentity();
    		return mat;
    	}	
    }
    
    /**
     * A null matrix is ignored; otherwise the first matrix of the type is updated, even one
     * flagged as deleted, and a new entry is appended only when none exists.
     */
    public void setMatrixOfType(Matrix4d matrix, int type) {
    	if (matrix == null)
    		return;
    	boolean found = false;
    	for (CRxMatrix4d mat : m_RxMatrices) {
    		// update the first matrix of the same type
    		if (!mat.isType(type)) {
    			continue;
    		}
    		found = true;
    		// Assigning only on a real change avoids touching an unchanged matrix, which could
    		// otherwise mark it dirty.
    		if (!mat.getMatrix().equals(matrix)) {
    			mat.setMatrix(matrix);
    		}
    		break;
    	}

    	// add new matrix
    	if (!found) {
    		CRxMatrix4d cmat = new CRxMatrix4d(matrix, type);
    		m_RxMatrices.add(cmat);
    	}
    }

    /**
     * Returns the first matrix of the type whether or not it is flagged as deleted; null when none
     * exists.
     */
    public Matrix4d getMatrixOfType(int type) {
        for (CRxMatrix4d mat : m_RxMatrices) {
            if (mat.isType(type)) {
                return mat.getMatrix();
            }
        }
        return null;
    }
    
    /**
     * Replaces the current list content with wrapped copies; the list object itself is kept.
     */
    public void setRxMatrices(LinkedList<RxMatrix4d> matrices) {
        m_RxMatrices.clear();
        for (RxMatrix4d mat : matrices) {
            m_RxMatrices.add(new CRxMatrix4d(mat));
        }
    }

    /**
     * Unlike setRxMatrices, this adopts the caller's list object, so later changes on either side
     * are shared.
     */
    public void setCRxMatrices(LinkedList<CRxMatrix4d> matrices) {
        m_RxMatrices = matrices;
    }
    
    public LinkedList<CRxMatrix4d> getCRxMatrices() {
        return m_RxMatrices;
    }
    
   /**
    * Same first-match rule as getMatrixOfType, but returns the RxMatrix4d form.
    */
   public RxMatrix4d getRxMatrix(int type) {
        for (CRxMatrix4d mat : m_RxMatrices) {
            if (mat.isType(type)) {
                return mat.getRxMatrix();
            }
        }
        return null;
    }
    
    @Deprecated
    public void setSurfaceScanImage(byte[] surfaceScan) {
  	  m_SurfaceScanImage = surfaceScan;
    }
  
    @Deprecated
    public byte[] getSurfaceScanImage() {
 	  return m_SurfaceScanImage;
    }
  
    public boolean isSurfaceScanImage() {
 	  return getImageType() == TYPE_SURFACE_SCAN;
    }
    
    /**
     * A sub type of IST_SURFACE_SCAN_GENERIC or the presence of the unification attribute, in any
     * status, is enough.
     */
    public boolean isSurfaceScanGeneric() {
     ImageAttrib conversionAttr = getAttrib(CImage.AT_CONVERTED_AFTER_3D_MODEL_UNIFICATION);
     return getImageSubType() == IST_SURFACE_SCAN_GENERIC || conversionAttr != null;
   }

  public boolean isThumbnail() {
    return m_IsThumbnail;
  }
  
  public void setIsThumbnail(boolean b) {
    m_IsThumbnail = b;
  }

  /**
   * True only when the thumbnail path attribute exists and has a non-null string.
   */
  public boolean hasThumbnail() {
    return getStringAttrib(CImage.AT_THUMBNAIL_PATH) != null;
  }

  /**
   * Picks from the image info type: intra, photo and other 2D get 200, ceph and CBCT 300, every
   * other type 400.
   */
  public int getMaxThumbnailSize() {
    int type = m_ImageInfo.getImageType();
    int size = THUMB_MAX_PAN;    
    if (type == CImage.TYPE_INTRA || type == CImage.TYPE_PHOTO || type == CImage.TYPE_OTHER_2D_IMAGE) {
      size = THUMB_MAX_INTRA;
    } else if (type == CImage.TYPE_CEPH) {
      size = THUMB_MAX_CEPH;
    } else if (type == CImage.TYPE_CBCT) {
      size = THUMB_MAX_CBCT;
    }
    return size;
  }

  public boolean isReadOnly() {
    return m_IsReadOnly;
  }
  
  public void setReadOnly(boolean b) {
    m_IsReadOnly = b;
  }

  public void setImageArr(byte[] arrImage) {
    m_arrImage = arrImage;
  }
  
  public void resetImageData() {
    m_arrImage = new byte[0];
    m_arrImage = null;
    m_TransferImage = null;
    m_RawImage = null;
    m_ContentData = new byte[0];
    m_ContentData = null;
    m_SurfaceScanImage = null;
  }
  
  public void resetImageArr() {
    m_arrImage = null;
  }

  public void resetContentData() {
    m_ContentData = new byte[0];
    m_ContentData = null;
    }

    public void resetShapes() {
        if (m_CAnnotations != null) {
            for (CAnnotation cann : m_CAnnotations) {
                cann.resetShapes();
            }
        }
    }

    /**
     * Takes over the other image's info, attribute list and child lists by reference and rebuilds
     * the params and attribute hashes; image bytes, transfer image and raw image are left
     * unchanged.
     */
    public void updateContents(CImage image) {
    this.m_ImageInfo = image.m_ImageInfo;
    setImageParams(image.getImageParams());
    setAttributes(image.m_ImageAttribs);
    this.m_CAnnotations = image.m_CAnnotations;
    this.m_CImageOps = image.m_CImageOps;
        this.m_3DViews = image.m_3DViews;
        this.m_Implants = image.m_Implants;
        this.m_ImageGroupsOwned = image.m_ImageGroupsOwned;
        this.m_SurfaceOverlays  = image.m_SurfaceOverlays;
        this.m_JawTrackingRecords = image.m_JawTrackingRecords;
        this.m_RxMatrices = image.m_RxMatrices;
        this.m_SurfaceParams = image.m_SurfaceParams;
  }
  
  /**
   * -1 signals that no image info is set.
   */
  public int getImageID() {
    int nID = -1;
    if (m_ImageInfo != null) nID = m_ImageInfo.getImageID();
    return nID;
  }
  
  /**
   * Recomputes the latest-change fields first; when no dated record exists the fields keep their
   * previous values (0 on a new instance).
   */
  public int getUpdatedBy() {
      getUpdatedDateTime(); // always call
      return m_UpdatedBy;
  }
  
  public int getUpdatedDate() {
    getUpdatedDateTime(); // always call
    return m_UpdatedDate;
  }

  public int getUpdatedTime() {
    getUpdatedDateTime(); // always call
    return m_UpdatedTime;
  }
  
  /**
   * Scans operations, attributes, annotations and finally the image info for the latest (date,
   * time) pair, keeping the updater of the winning record when it is non-zero. getImageOps,
   * getAttributes and getCAnnotations may create empty lists on the way.
   */
  public String getUpdatedDateTime() {

      int highdate           = 0;
      int hightime = 0 ;
      int upper = 0;
      boolean up;
      // check operations
       if (getImageOps() != null) {
           for(CImageOp op: getImageOps()) {
               // A record wins if its date is later, or equal with a time not earlier. For
               // example, with an operation at date 7 time 500, an attribute at date 7 time 300 is
               // skipped and the image info at date 8 time 10 then wins.
               if (op.getUpdatedDate() >= highdate) {
                   up = true;
                   if (op.getUpdatedDate() == highdate) { 
                      if (op.getUpdatedTime() < hightime)
                         up = false;
                   }
                   if (up) {
                       highdate = op.getUpdatedDate();
                       hightime = op.getUpdatedTime();
                       // An updater of 0 does not overwrite a known updater, so a later record
                       // with no updater keeps the previous one.
                       if( op.getUpdatedBy() != 0)
                           upper  = op.getUpdatedBy();
                   }  
               }
               
           }
           
       }
       // check attributes
       if (getAttributes()!= null) {
           for(ImageAttrib ia: getAttributes()) {
               if (ia.getUpdatedDate() >= highdate) {
                   up = true;
                   if (ia.getUpdatedDate() == highdate) { 
                      if (ia.getUpdatedTime() < hightime)
                         up = false;
                   }
                   if (up) {
                       highdate = ia.getUpdatedDate();
                       hightime = ia.getUpdatedTime();
                       if(ia.getUpdatedBy() != 0)
                           upper  =ia.getUpdatedBy();
                   }
               }
           }
       }
 
       // check annotations
       if (getCAnnotations() != null) {
           for(CAnnotation ia: getCAnnotations()) {
               if (ia.getAnnotation().getUpdatedDate() >= highdate) {
                   up = true;
                   if (ia.getAnnotation().getUpdatedDate() == highdate) { 
                      if (ia.getAnnotation().getUpdatedTime() < hightime)
                         up = false;
                   }
                   if (up) {
                       highdate = ia.getAnnotation().getUpdatedDate();
                       hightime = ia.getAnnotation().getUpdatedTime();
                      if(ia.getAnnotation().getUpdatedBy() != 0)
                           upper  =ia.getAnnotation().getUpdatedBy();
                   }
               }
           }
       }
 
       if (getImageInfo().getUpdatedDate() >= highdate) {
           up = true;
           if (getImageInfo().getUpdatedDate() == highdate) { 
              if (getImageInfo().getUpdatedTime() < hightime)
                 up = false;
           }
           if (up) {
              highdate = getImageInfo().getUpdatedDate();
              hightime = getImageInfo().getUpdatedTime();
             if(getImageInfo().getUpdatedBy() != 0)
                        upper  =getImageInfo().getUpdatedBy();
          }
       }
     
       // With no dated record, returns an empty string and leaves the cached fields untouched.
       if (highdate == 0)
         return "";
        
      String date = RxTimeTools.formatDate(highdate); 
      String time = RxTimeTools.formatTime(hightime); 
     
      // The formatted pair and the raw numbers are cached for getUpdatedBy, getUpdatedDate and
      // getUpdatedTime.
      m_UpdatedDateTime = date + " " + time;
      m_UpdatedBy = upper;
      m_UpdatedDate =highdate;
      m_UpdatedTime = hightime;
      return m_UpdatedDateTime;
  }
    
  /**
   * The formatted value is cached until setImageDate clears it; an image date of 0 gives an empty
   * string and is not cached.
   */
  public String getImageDateTime() {
    if (m_ImageDateTime == null) {
      if (m_ImageInfo.getImageDate() == 0)
        return "";
               
      String date = RxTimeTools.formatDate(m_ImageInfo.getImageDate());
      String time = RxTimeTools.formatTime(m_ImageInfo.getImageTime());
        
      m_ImageDateTime = date + " " + time;
    }
    return m_ImageDateTime;
  }
     /**
      * Combines the raw int date and time through RxTimeTools without using the string cache.
      */
     public long getImageRxDateTime() {
   
      return RxTimeTools.dateTimeToLong(m_ImageInfo.getImageDate(), m_ImageInfo.getImageTime());
    }

  /**
   * Clears the cache first so getImageDateTime reformats with the new date.
   */
  public void setImageDate(int date) {
    m_ImageDateTime = null;
    this.m_ImageInfo.setImageDate(date);
  }
  
  public int getImageType() {
    int type = -1;
    if (m_ImageInfo != null) type = m_ImageInfo.getImageType();
    return type;
  }
  
  public int getImageSubType() {
    int type = -1;
    if (m_ImageInfo != null) type = m_ImageInfo.getImageSubType();
    return type;
  }

  public ImageInfo getImageInfo() {
    return m_ImageInfo;
  }

  public void setImageInfo(ImageInfo imageInfo) {
    this.m_ImageInfo = imageInfo;
  }
  
  /**
   * Returns a new list over the hash values in hash order, so adding to it does not change the
   * image's params.
   */
  public LinkedList<ImageParam> getImageParams() {
    return new LinkedList<ImageParam>(getImageParamHashMap().values());
  }
  
  public HashMap<Integer, ImageParam> getImageParamHashMap() {
    if (m_ImageParamHash == null) {
      m_ImageParamHash = new HashMap<Integer, ImageParam>();
    }
    
    return m_ImageParamHash;
  }
  
  /**
   * Params are keyed by number; adding a second param with the same number replaces the first.
   */
  public void addImageParam(ImageParam param) {
    if (m_ImageParamHash == null) {
      m_ImageParamHash = new HashMap<Integer, ImageParam>();
    }
    
    // A number of zero or below is rejected with IllegalArgumentException before anything is
    // stored.
    if (param.getParamNumber() <= 0) {
      throw new IllegalArgumentException("Param number must have a positive value");
    }
    
    m_ImageParamHash.put(param.getParamNumber(), param);
  }
  
  /**
   * Always starts a fresh hash, so earlier params are dropped even when the collection is null.
   */
  public void setImageParams(Collection<ImageParam> params) {
    m_ImageParamHash = new HashMap<Integer, ImageParam>();
    
    if (params == null) {
      return;
    }
    
    for (ImageParam param : params) {
      addImageParam(param);
    }
  }
  
  public ImageParam getImageParam(int paramNumber) {
    if (m_ImageParamHash != null) {
      return m_ImageParamHash.get(paramNumber);
    }
    
    return null;
  }

    /**
     * -1 means the param is missing, so a stored -1 looks the same as an absent param.
     */
    public double getDoubleParam(int paramNumber) {
        ImageParam imageParam = getImageParam(paramNumber);
        if (imageParam != null) {
            return imageParam.getDoubleValue();
        }
        return -1;
    }

    public String getStringParam(int paramNumber) {
        ImageParam imageParam = getImageParam(paramNumber);
        if (imageParam != null) {
            return imageParam.getStringValue();
        }
        return null;
    }

    /**
     * Missing attribute gives -1, so only a stored positive scale counts as calibrated.
     */
    public boolean isCalibrated() {
        double scale = getDoubleAttrib(CImage.AT_CALIBRATED_SCALE);
        return scale > 0;
    }

    /**
     * Returns calibration scale set for image. This method ignores image's
     * magnification info. That means, that this method will give a wrong
     * result if applied to e.g. raw image. Note that scale is in millimeters.
     * 
     * @see getCalibScale()
     * 
     * @return image pixel size according to image's scale info (mm)
     */
    public double getAbsoluteCalibScale() {
        double scale = getDoubleAttrib(CImage.AT_CALIBRATED_SCALE);
        // A stored scale below 0.001 falls back to pixel size and magnification param 106. For
        // example, pixel size 99 with param 110 gives magn 1.1 and scale 99 / 1.1 / 1000 = 0.09
        // mm.
        if (scale < 0.001) {
            // magnification param
            double magn = getDoubleParam(106)
                    / 100.0;
            double pixelSize = m_ImageInfo.getPixelSize();
            if (magn > 0 && pixelSize > 0) {
                // With param 106 missing, magn is -0.01 and this line is skipped, so the stored or
                // default -1 is returned.
                scale = pixelSize / magn / 1000.0;
            }
        }
        return scale;
    }

    /**
     * Returns calibration scale for image. This method uses images magnification
     * value to return image pixel size of the raw image. If magnification value
     * is not available, the image's potentially zoomed pixel size is returned,
     * but it's possibly divided by magnification value's initialization value
     * 100. Use this method when processing e.g. raw image.
     * 
     * @see getAbsoluteCalibScale()
     * 
     * @return image pixel size of the raw image (mm)
     */
    public double getCalibScale() {
        double scale = getDoubleAttrib(CImage.AT_CALIBRATED_SCALE);
        // Same fallback as getAbsoluteCalibScale, except that a negative magnification becomes 1.0
        // and a zero pixel size takes the type default.
        if (scale < 0.001) {
            // magnification param
            double magn = getDoubleParam(106) / 100.0;
            // do not rely on magnification value, as it might be even negative
            if (magn < 0) magn =1.0;
            
            double pixelSize = m_ImageInfo.getPixelSize();
            if (pixelSize < 0.001) {
                // Converts the default from millimetres back to the micrometre-like units of
                // getPixelSize. For example, a ceph image with pixel size 0 and no param 106
                // yields 132, and the result is about 132 / 1.0 / 1000 = 0.132 mm.
                pixelSize = getDefaultPixelSize_mm() * 1000;
            }
            // A param 106 of exactly 0 gives magn 0, so the stored scale below 0.001 is returned
            // unchanged.
            if (magn > 0 && pixelSize > 0) {
                scale = pixelSize / magn / 1000.0;
            }
        }
        return scale;
    }
  
  public void setDataScale(double dataScale) {
    m_DataScale = dataScale;
  }
  
  /**
   * Returns image's pixel size in millimeters. Use
   * getCalibScale() for pixel size adjusted to magnification value.
   */
  public double getPixelSize_mm() {
    // Divides by the data scale and rounds to the nearest integer before converting. For example,
    // pixel size 99 with data scale 2 gives 49.5 + 0.5 = 50, returned as 0.05 mm.
    double pixelSize = (int)(m_ImageInfo.getPixelSize() / m_DataScale + 0.5);
    return pixelSize / 1000.0;
  }
  
  /**
   * Returns default pixel size for imageType of the image. The value is in 
   * millimeters. No image specific calibration or zooming info is reflected
   * to return value.
   */
  public double getDefaultPixelSize_mm() {
	  // A stored non-zero pixel size wins; the type defaults apply only when it is 0, and unlisted
	  // types then return 0.
	  int pixelSize = m_ImageInfo.getPixelSize();
	  if(pixelSize == 0) {
		  int type = m_ImageInfo.getImageType();
		  if(type == CImage.TYPE_PAN) {
			  pixelSize = 99;
		  } else if(type== CImage.TYPE_CEPH) {
			  pixelSize  = 132;
		  } else if (type == CImage.TYPE_INTRA || type == CImage.TYPE_OTHER_2D_IMAGE) {
			  pixelSize  = 38;
		} else if (type == CImage.TYPE_PHOTO) {
			pixelSize = 108;
		} else if (type == CImage.TYPE_CBCT) {
			// CBCT returns the millimetre value directly instead of going through the integer
			// division below.
			return 0.2;
		}
	  }
	  return pixelSize / 1000.0;
  }

    /**
     * Params 100 and 1100, then attribute AT_VOLTAGE, are tried in that order by getExpParam.
     */
    public String getVoltage(boolean addUnit) {
        return getExpParam(100,
                1100, CImage.AT_VOLTAGE, addUnit, "kV");
    }

    public String getCurrent(boolean addUnit) {
        return getExpParam(101,
                1101, CImage.AT_CURRENT, addUnit, "mA");
    }

    public String getExpTime(boolean addUnit) {
        return getExpParam(102, 1102,
                CImage.AT_EXP_TIME, addUnit, "s");
    }
    
	public String getDAP( boolean addUnit )
	{
		// DAP has a single param number, so the fallback param is the same as the first.
		return getExpParam(
			107,
			107,
			CImage.AT_DAP, addUnit, "mGy\u00D7cm\u00B2" );
	}

    /**
     * Tries the first param, then the fallback param, then the string attribute. For example, with
     * param 100 missing and 1100 = 65, getVoltage(true) returns "65.0kV"; if all three are absent
     * it returns null.
     */
    private String getExpParam(int tag1, int tag2, int attribType,
            boolean addUnit, String unit) {
        double p = getDoubleParam(tag1);
        // A missing param reads as -1, which triggers the fallback; a stored 0 does not.
        if (p < 0) {
            p = getDoubleParam(tag2);
        }
        String s = null;
        // Only a positive value is formatted; US locale keeps a dot as decimal separator, with one
        // decimal place.
        if (p > 0) {
            s = String.format(Locale.US, "%.1f", p);
        } else {
            s = getStringAttrib(attribType);
        }
        // The unit is appended directly with no space, and only to a non-null value.
        if (s != null && addUnit && unit != null) {
            s += unit;
        }
        return s;
    }

    /**
     * Creates exposure parameter string for this image: the image date
     * followed by voltage, current, exposure time and DAP, each with its unit
     * when available.
     * 
     * @return image's exp param string
     */
    public String getImageParamString() {
        // Parts that return null are left out together with their leading space, so the string may
        // hold only the date.
        StringBuffer sb = new StringBuffer(200);
        String date = RxTimeTools.formatDate(m_ImageInfo.getImageDate());
        sb.append(date);
        String p = getVoltage(true);
        if (p != null) {
            sb.append(" ");
            sb.append(p);
        }
        p = getCurrent(true);
        if (p != null) {
            sb.append(" ");
            sb.append(p);
        }
        p = getExpTime(true);
        if (p != null) {
            sb.append(" ");
            sb.append(p);
        }
        p = getDAP(true);
        if (p != null) {
            sb.append(" ");
            sb.append(p);
        }
        return sb.toString();
    }
	
  /**
   * Returns currently active CSurfaceOverlays
   */
  public LinkedList<CSurfaceOverlay> getActiveCSurfaceOverlays() {
      
    // Builds a new list on each call, so callers can modify it freely.
    LinkedList<CSurfaceOverlay> activeOverlays = new LinkedList<CSurfaceOverlay>();
    if (m_SurfaceOverlays != null && !m_SurfaceOverlays.isEmpty()) {
      for (CSurfaceOverlay overlay : m_SurfaceOverlays) {
        if (overlay.isActive()) {
          activeOverlays.add(overlay);
        }
      }
    }
    
    return activeOverlays;    
  }
  
  /**
   * Lazily creates the list so callers can add to the returned reference.
   */
  public LinkedList<CSurfaceOverlay> getCSurfaceOverlays() {
    if (m_SurfaceOverlays == null) {
      m_SurfaceOverlays = new LinkedList<CSurfaceOverlay>();
    }
    
    return m_SurfaceOverlays;
  }

  public void setCSurfaceOverlays(LinkedList<CSurfaceOverlay> surfaceOverlays) {
    this.m_SurfaceOverlays = surfaceOverlays;
  }
  
  public void addSurfaceOverlay(CSurfaceOverlay stlOverlay) {
    if (m_SurfaceOverlays == null) {
      m_SurfaceOverlays = new LinkedList<CSurfaceOverlay>();      
    }
    m_SurfaceOverlays.add(stlOverlay);
  }

  /**
   * Gets CSurfaceOverlay object by ID
   * @param id ID of the CSO
   */
  public CSurfaceOverlay getSurfaceOverlay(int id) {
        
    // Iterates m_SurfaceOverlays without a null check, so the list must exist; returns the first
    // overlay with the ID.
    for (CSurfaceOverlay overlay : m_SurfaceOverlays) {
        
      if (overlay.getId() == id) {
        return overlay;
      }
    }
    return null;
  }
  
  /**
   * Deletes CSurfaceOverlay object by ID
   * @param id ID of the CSO
   */
  public void deleteSurfaceOverlay(int id) {
    
    // Only flags the first matching overlay as deleted; it stays in the list.
    for (CSurfaceOverlay overlay : m_SurfaceOverlays) {
      if (overlay.getId() == id) {
        overlay.delete();
        break;
      }
    }
  }
  
  /**
   * Replaces the first overlay with the same ID and returns whether one was found; nothing is
   * added when none matches.
   */
  public boolean updateSurfaceOverlay(CSurfaceOverlay overlay) {

    boolean found = false;
    int upId = overlay.getId();
    for (CSurfaceOverlay ovl : m_SurfaceOverlays) {
      int id = ovl.getId();
      if (upId == id) {
          found = true;
        // Removing while iterating is followed by break, so the iterator is not advanced again;
        // the replacement moves to the end of the list.
        m_SurfaceOverlays.remove(ovl);
        m_SurfaceOverlays.add(overlay);
        break;
      }
    }
    return found;
  }
  
  /**
   * Sorts all implants of this image
   */
  public void sortImplants() {
	  // An empty or null list is left as it is.
	  if (m_Implants != null && m_Implants.size() > 0)
		  ImplantSorter.sortCImplants(m_Implants);
  }
  
  public LinkedList<CImplant> getImplants() {
    return m_Implants;
  }

  public void setImplants(LinkedList<CImplant> implants) {
    this.m_Implants = implants;
  }
  
  /**
   * Appends without any duplicate or ID check.
   */
  public void addImplant(CImplant implant) {
    m_Implants.add(implant);
  }

  /**
   * Gets a CImplant object by id.
   * 
   * @param id implant id
   * @return the implant or null
   */
  public CImplant getImplant(int id) {
    for (CImplant imp : m_Implants) {
      if (imp.getImplantId() == id) {
        return imp;
      }
    }    
    return null;
  }

  /**
   * Handles the first non-deleted implant with the ID; an already deleted match is skipped and the
   * search continues.
   */
  public void deleteImplant(int implantId) {

    for (CImplant imp : m_Implants) {
      int id = imp.getImplantId();
      if (id == implantId) {
        if (!imp.isDeleted()) {
          // A record already stored is only flagged, so the deletion can later reach storage; an
          // unsaved one is simply dropped.
          if (imp.isStoredToDB()) { // keep if already stored, flag as deleted
            imp.delete();
          } else {
            // Safe only because of the break right after it, which ends the loop before the
            // iterator advances.
            m_Implants.remove(imp);
          }          
          break;
        }
      }
    }
  }  

  /**
   * Same replace-by-ID rule as updateSurfaceOverlay: the match is removed and the new implant
   * appended at the end.
   */
  public boolean updateImplant(CImplant implant) {

    boolean found = false;
    int upId = implant.getImplantId();
    for (CImplant imp : m_Implants) {
      int id = imp.getImplantId();
      if (upId == id) {
          found = true;
        m_Implants.remove(imp);
        m_Implants.add(implant);
        break;
      }
    }
    return found;
  }
 
  /**
   * Clones all implants and returns cloned list.
   * @return list of cloned implants
   */
  public LinkedList<CImplant> cloneImplants() {
      
    // Returns null rather than an empty list when the implant list is null.
    LinkedList<CImplant> implants = null;
    if (m_Implants != null) {
      implants = new LinkedList<CImplant>();
    
      for (CImplant imp : m_Implants) {
        // create deep copy of cimplants
        CImplant copy = new CImplant(imp, false);
        implants.add(copy);
      }
    }
    
    return implants;
  }
  
  public LinkedList<SurfaceParams> getSurfaceParamsList() {
    return m_SurfaceParams;
  }
  
  /**
   * Status 1 marks active entries here, as in the other getActive* methods.
   */
  public LinkedList<SurfaceParams> getActiveSurfaceParamsList() {
    LinkedList<SurfaceParams> activeSurfaceParams = new LinkedList<SurfaceParams>();
    if(m_SurfaceParams != null) {
        for (SurfaceParams sp : m_SurfaceParams) {
            if (sp.getStatus() == 1) {
                activeSurfaceParams.add(sp);
            }
        }
    }

    return activeSurfaceParams;
    }
  
  public void addSurfaceParams(SurfaceParams surfaceParams) {
    m_SurfaceParams.add(surfaceParams);
  }
    
  public void setSurfaceParamsList(LinkedList<SurfaceParams> surfaceParamsList) {
    m_SurfaceParams = surfaceParamsList;
  }
  
  /**
   * Replaces every entry with the same image ID, not only the first.
   */
  public void updateSurfaceParams(SurfaceParams surfaceParams) {
    if(m_SurfaceParams != null) {
    for(int i = 0; i < m_SurfaceParams.size(); i++) {
      if (m_SurfaceParams.get(i).getImageID() == surfaceParams.getImageID()) {
        m_SurfaceParams.set(i, surfaceParams);
        }
      }
    }
  }
  
  /**
   * Matches only entries whose image ID and reference image ID both equal the argument.
   */
  public SurfaceParams getSurfaceParamsWithImageID(int imageID) {
    
    for (SurfaceParams sp : m_SurfaceParams) {
      if (sp.getImageID() == imageID && sp.getRefImageID() == imageID) {
        return sp;
      }
    }
    return null;
  }
  
  /**
   * Same rule as the other updateSurfaceParams overload, taking the params from a surface model;
   * m_SurfaceParams must not be null here.
   */
  public void updateSurfaceParams(SurfaceModel sm) {
    int i = 0;
    SurfaceParams currentSurfaceParams;
      while(i < m_SurfaceParams.size()) {
          currentSurfaceParams = m_SurfaceParams.get(i);
          if (currentSurfaceParams.getImageID() == sm.getSurfaceParams().getImageID()) {
              m_SurfaceParams.set(i, sm.getSurfaceParams());
          }
          i++;
      }
  }

  /**
   * Returns the first entry with the surface ID, or null; iterates without a null check on the
   * list.
   */
  public SurfaceParams getSurfaceParamsWithSurfaceID(int surfaceID) {
        
    for(SurfaceParams sp : m_SurfaceParams) {
      if(sp.getSurfaceID() == surfaceID) {
        return sp;
      }
    }
    return null;
  }
  
  public LinkedList<CAnnotation> getCAnnotations() {
    if (m_CAnnotations == null) {
      m_CAnnotations = new LinkedList<CAnnotation>();
    }
    
    return m_CAnnotations;
  }
  
  /**
   * Status 1 means active; deleted (3) and other statuses are left out.
   */
  public LinkedList<CAnnotation> getActiveCAnnotations() {
	    LinkedList<CAnnotation> activeAnnos = new LinkedList<CAnnotation>();
	    if(m_CAnnotations != null) {
	        for (CAnnotation anno : m_CAnnotations) {
	            if (anno.getStatus() == 1) {
	            	activeAnnos.add(anno);
	            }
	        }
	    }
	    return activeAnnos;
    }
    
  /**
   * Only active annotations that are also selected are returned, in list order.
   */
  public LinkedList<CAnnotation> getSelectedCAnnotations() {
      LinkedList<CAnnotation> list = new LinkedList<CAnnotation>();
      if (m_CAnnotations != null) {
          for (CAnnotation cann : m_CAnnotations) {
              if (cann.getStatus() == 1) {
                  if (cann.isSelected()) {
                      list.add(cann);
                  }
              }
          }
      }
      return list;
  }
    
  /**
   * Drops the landmark cache so the next getAnatomicLandmarkCollection rebuilds it from the new
   * list.
   */
  public void setCAnnotations(LinkedList<CAnnotation> cannotations) {
      m_AnatomicLandmarkCollection = null;
    this.m_CAnnotations = cannotations;
  }
  
  public LinkedList<CAnnotation> cloneCAnnotations() {
      return cloneCAnnotations(false);
  }
  /**
   * Returns null when no annotation list exists. The clones are relinked by parent ID so each
   * clone with a parent is attached as child of the cloned parent.
   */
  public LinkedList<CAnnotation> cloneCAnnotations(boolean cloneChildren) {

    LinkedList<CAnnotation> cannotations = null;
    if (m_CAnnotations != null) {
      cannotations = new LinkedList<CAnnotation>();

      for (CAnnotation cann : m_CAnnotations) {
        CAnnotation canno = cann.cloneAnnotation();
        // With cloneChildren set, the original child objects, not clones, are attached to each
        // clone.
        if(cloneChildren) {
        LinkedList<CAnnotation> childs = cann.getChildren();
        if(childs != null && !childs.isEmpty()){
        	for(CAnnotation child:childs) {
        		canno.addChild(child);
        	}
        }
        }
        cannotations.add(canno);
      }
      // Second pass: every clone whose parent ID matches another clone's annotation ID is added as
      // that clone's child; a parent ID of 0 means none.
      int parentId = 0;
      for(CAnnotation cann: cannotations) {
  	  parentId = cann.getAnnotation().getParentID();
  	  if(parentId != 0) {
  		  for(CAnnotation potentialParent : cannotations) {
  			  if(potentialParent.getAnnotation().getAnnotationID() == parentId) {
  				  	potentialParent.addChild(cann);
  			  }
  		  }
  		  
  	  }
        }
    }
    
    return cannotations;
  }
  
  public CAnnotation getCAnnotation(int id) {
    if (m_CAnnotations != null) {
      for (CAnnotation cann : m_CAnnotations) {
        if (cann.getAnnotation().getAnnotationID() == id) {
          return cann;
        }
      }
    }
    
    return null;
  }
  
  
  /**
   * Returns annotation (CAnnotation)
   * @param annoId in value depending on next param byIdOrNumber
   * @param type if annotationType > 0 then annoType must match (otherwise not checked)
   * @param byIdOrNumber if 1 then check annoId with annotationID, if 2 then annotationNumber
   * @param bActiveOnly if true then only active annotations match
   * @return CAnnotation which matches otherwise null, if type > 0 then annoType must also match
   */
  public CAnnotation getCAnnotationByIdOrNumber(int annoId, int type, int byIdOrNumber, boolean bActiveOnly) {

      if (m_CAnnotations == null)
          return null;

      if (byIdOrNumber == 1) {
          for (CAnnotation cann : m_CAnnotations) {
              if (cann.getAnnotation().getAnnotationID() == annoId) {
                  if (type <= 0 || cann.getType() == type) {
                      if (!bActiveOnly || cann.isActive()) {
                          return cann;
                      }
                  }
              }
          }
      }
      if (byIdOrNumber == 2) {
          for (CAnnotation cann : m_CAnnotations) {
              if (cann.getAnnotation().getAnnotationNumber() == annoId) {
                  if (type <= 0 || cann.getType() == type) {
                      if (!bActiveOnly || cann.isActive()) {
                          return cann;
                      }
                  }
              }
          }
      }      
      return null;
  }
  
  // returns the last active annotation of the given type
  public CAnnotation getCAnnotationByType(int type) {
	  // The loop runs to the end, so the last active match in list order wins.
	  CAnnotation ann = null;
	    if (m_CAnnotations != null) {
	      for (CAnnotation cann : m_CAnnotations) {
	        if (cann.getStatus() != 1) {
	        	continue;
	        }
	        if (cann.getType() == type) {
	        	ann = cann;
	        }
	      }
	    }
	    
	    return ann;
	  }
  
  /**
   * The new annotation gets a number one above the highest in use, counting annotation numbers and
   * the leading number in names of view type 4.
   */
  public void addAnnotation(CAnnotation cannotation) {
  
      if (m_CAnnotations == null) {
          m_CAnnotations = new LinkedList<CAnnotation>();
      }

      // Find maximum annotation number
      int maxNumber = 0;
      for (CAnnotation cann : m_CAnnotations) {
          int number = cann.getAnnotationNumber();
          if (number > maxNumber) {
              maxNumber = number;
          }
      }
      // also check the numbers used in waypoint view names
      LinkedList<CView3d> views = get3DViews();
      if (views != null) {
          for (CView3d cview : views) {
              // View names of type 4 are read as "number:rest"; names without a colon are ignored.
              if (cview.getViewType() == 4) {
                  String[] sp = cview.getViewName().split(":");
                  if (sp.length > 1) {
                      // A non-numeric prefix throws NumberFormatException out of addAnnotation.
                      int number = Integer.parseInt(sp[0]);
                      if (number > maxNumber) {
                          maxNumber = number;
                      }
                  }
              }
          }
      }
    // For example, with annotation numbers 1 and 4 and a view named "7:cut", the new annotation
    // gets number 8.
    maxNumber++;
    cannotation.setAnnotationNumber(maxNumber);
    m_CAnnotations.add(cannotation);
  }  

  /**
   * Replaces the first non-deleted annotation with the given number; an unsaved one (ID 0) is
   * swapped out, a stored one is flagged deleted and kept beside the new one.
   */
  public void updateAnnotation(CAnnotation newCannotation, int annoNumber) {

    for (CAnnotation cann : m_CAnnotations) {
      int number = cann.getAnnotationNumber();
      int status = cann.getAnnotation().getStatus();
      // Status 3 marks an annotation already deleted, so it is never replaced again.
      if (number == annoNumber && status != 3) {
        int id = cann.getAnnotation().getAnnotationID();
        if (id == 0) {
          m_CAnnotations.remove(cann);
          m_CAnnotations.add(newCannotation);
        } else { // keep id, flag as deleted
            cann.setDeleted();
          m_CAnnotations.add(newCannotation);
        }

        break;
      }
    }
  }

  /**
   * Same rule as updateAnnotation: an annotation with ID 0 leaves the list, one with a stored ID
   * is only flagged; the list must not be null.
   */
  public void deleteAnnotation(int annoNumber) {
    
    for (CAnnotation cann : m_CAnnotations) {
      int number = cann.getAnnotationNumber();
      if (number == annoNumber) {
        int id = cann.getAnnotation().getAnnotationID();
        if (id == 0) {
          m_CAnnotations.remove(cann);          
        } else { // keep id, flag as deleted
          cann.setDeleted();
        }
        break;
      }
    }
  }

  /**
   * A stored view (ID above 0) deletes the first annotation bound to that view ID; an unsaved view
   * deletes the annotation whose number leads its name.
   */
  public void deleteViewAnnotation(CView3d view) {
     int viewId = view.getViewID();
     
     if(viewId > 0) {
         for (CAnnotation cann : m_CAnnotations) {
             if (cann.getViewId() == viewId) {                       
                 cann.setDeleted();
                 return;
             }
         }
     } else {
         String viewName = view.getViewName();
         String[] sp = viewName.split(":");
         // Names without a numeric prefix throw, and the exception is swallowed so nothing is
         // deleted.
         try {
             int number = Integer.valueOf(sp[0]);
             deleteAnnotation(number);
         } catch(Exception e) {
             // view name has no annotation number
         }   
     }
  }
  
  /**
   * Sets operations of this image to original. The first active levels operation
   * of sensor images and snapshots remains.
   */
  public void revertoToOriginal() {

      if(m_CImageOps == null)
          return;
      
      int firstLevels = -1;
      int ncmd = -1;
      int firstLevelsId = -1;
      // First pass finds the active stored operation with code 2 that has the smallest operation
      // ID, and remembers its list index.
      for (CImageOp cimageOp : m_CImageOps) {
          ncmd++;
          if (cimageOp.getOperationID() > 0 && cimageOp.getOperationCode() == 2 &&
                  cimageOp.getStatus() == 1) {
              if (firstLevelsId < 0) { // init
                  firstLevels = ncmd;
                  firstLevelsId = cimageOp.getOperationID();
              } else {

                  // compare ids instead of index
                  if (cimageOp.getOperationID() < firstLevelsId) {
                      firstLevelsId = cimageOp.getOperationID();
                      firstLevels = ncmd;
                  }
              }
          }
      }
      
    ncmd = -1;
    for (CImageOp cimageOp : m_CImageOps) {
      ncmd++;
      // Reads as (kept code-2 operation on a sensor image or snapshot) or (already status 3); with
      // no such operation, firstLevels stays -1 and matches no index.
      if (ncmd == firstLevels && (getImageInfo().getImageSource() == SOURCE_PM_SENSOR || getImageInfo().getImageSubType() == IST_2D_SNAPHSOT)
              || cimageOp.getStatus() == 3)
          continue;
      // Every other operation gets status 5; removeInactiveImageOps later turns status 5 into 3.
      cimageOp.setStatus(5);
    }
  }

  /**
   * Returns the CImageOp with the given operation id
   */
  public CImageOp getCImageOp(int id) {
    if (m_CImageOps != null) {
      for (CImageOp cimageOp : m_CImageOps) {
        if (cimageOp.getOperationID() == id) {
          return cimageOp;
        }
      }
    }    
    return null;
  }
  
  /**
   * Returns the first active (status 1) operation with the code.
   */
  public CImageOp getCImageOpByCode(int opCode) {
    if (m_CImageOps != null) {
      for (CImageOp cimageOp : m_CImageOps) {
        if (cimageOp.getOperationCode() == opCode && cimageOp.getStatus() == 1) {
          return cimageOp;
        }
      }
    }    
    return null;
  }

  /**
   * Returns an empty list rather than null when no operations exist.
   */
  public LinkedList<CImageOp> cloneImageOps() {
  
      LinkedList<CImageOp> cimageOps = new LinkedList<CImageOp>();
      if (m_CImageOps != null) {
          for (CImageOp cimageOp : m_CImageOps) {
              cimageOps.add(cimageOp.cloneImageOp());
          }
      }
      
      return cimageOps;
  }
  
  public void setImageOps(LinkedList<CImageOp> cimageOps) {
    this.m_CImageOps = cimageOps;
  }
  
  /**
   * Returns the live list, which may be null.
   */
  public LinkedList<CImageOp> getImageOps() {
      CImageOp last = null; // store last
      if (m_CImageOps != null) {
          for (CImageOp ciop : m_CImageOps) {
              if (ciop.getStatus() == 1) {
                  last = ciop;
              }
          }
      }

      return m_CImageOps;

  }
  
  public LinkedList<CView3d> get3DViews() {
    return m_3DViews;
  }
  
  /**
   * Returns a new list of views with status 1.
   */
  public LinkedList<CView3d> getActive3DViews() {
	    LinkedList<CView3d> activeViews = new LinkedList<CView3d>();
	    if (m_3DViews != null && !m_3DViews.isEmpty()) {
	      for (CView3d cview : m_3DViews) {
	        if (cview.getStatus() == 1) {
	        	activeViews.add(cview);
	        }
	      }
	    }
	    
	    return activeViews;
	  }

  public void set3DViews(LinkedList<CView3d> views) {
    this.m_3DViews = views;
  }
  
  /**
   * Stamps the view with this image's ID (-1 without image info) before adding it.
   */
  public void add3DView(CView3d view) {
    
    if (m_3DViews == null) {
      m_3DViews = new LinkedList<CView3d>();
    }
    
    view.setImageID(getImageID());
    m_3DViews.add(view);
  }

  public CView3d getView3d(int viewID) {
    if (m_3DViews != null) {
      for (CView3d view : m_3DViews) {
        if (view.getViewID() == viewID) {
          return view;
        }
      }
    }
    
    return null;
  }

  public void setArrImage(byte[] arrImage) {
    this.m_arrImage = arrImage;
  }

  public byte[] getArrImage() {
    return m_arrImage;
  }

  public void setContentData(byte[] contentData) {
    m_ContentData = contentData;
  }
  
  public byte[] getContentData() {
    return m_ContentData;
  }
  
  public TransferImage getTransferImage() {
    return m_TransferImage;
  }

  /**
   * Creates the list on first use, so adding works on an image built without operations.
   */
  public void addImageOp(CImageOp cimageOp) {

    if (m_CImageOps == null) {
      m_CImageOps = new LinkedList<CImageOp>();
    }

    m_CImageOps.add(cimageOp);
  }
  
  /**
   * The index follows LinkedList.add rules and throws when outside 0..size.
   */
  public void addImageOp(CImageOp cimageOp, int index) {
    if (m_CImageOps == null)
        m_CImageOps = new LinkedList<CImageOp>();
    m_CImageOps.add(index, cimageOp);
  }

  /**
   * Marks every operation with the code and status 1 or 2 as status 3; nothing is removed from the
   * list.
   */
  public void removeImageOp(int cimageOpCode) {
    if (m_CImageOps == null) {
      m_CImageOps = new LinkedList<CImageOp>();
    } else {
      for (Iterator<CImageOp> it = m_CImageOps.iterator(); it.hasNext(); ) {
        CImageOp op = it.next();
        if (op.getOperationCode() == cimageOpCode
            && (op.getStatus() == 1 || op.getStatus() == 2)) {
          op.setStatus(3);
        }
      }
    }
  }
  
  /**
   * Updates the first operation with the same code whose status is neither 5 nor 3; if none exists
   * the new operation is appended.
   */
  public void replaceImageOp(CImageOp cimageOp) {
    boolean bFound = false;
    if (m_CImageOps != null) {
      for (Iterator<CImageOp> itr = m_CImageOps.iterator(); itr.hasNext(); ) {
        CImageOp op = itr.next();
       
        if (op.getOperationCode() == cimageOp.getOperationCode() 
            && op.getStatus() != 5 
            && op.getStatus() != 3) {
          
          // Only codes 14 (rotate and scale) and 15 (crop) have their params copied into the
          // existing operation.
          switch(op.getOperationCode()) {
          case 14: 
            op.setParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE, cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE));
            op.setParam(CImageOp.PARAM_ROTATE_AND_SCALE_X, cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_X));
            op.setParam(CImageOp.PARAM_ROTATE_AND_SCALE_Y, cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_Y));
            op.setParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE, cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE));

            break;
          case 15:
            op.setParam(CImageOp.PARAM_CROP_X, cimageOp.getParam(CImageOp.PARAM_CROP_X));
            op.setParam(CImageOp.PARAM_CROP_Y, cimageOp.getParam(CImageOp.PARAM_CROP_Y));
            op.setParam(CImageOp.PARAM_CROP_WIDTH, cimageOp.getParam(CImageOp.PARAM_CROP_WIDTH));
            op.setParam(CImageOp.PARAM_CROP_HEIGHT, cimageOp.getParam(CImageOp.PARAM_CROP_HEIGHT));
            op.setParam(CImageOp.PARAM_CROP_TYPE, cimageOp.getParam(CImageOp.PARAM_CROP_TYPE));
            break;
          // An unsupported code is only logged, yet still counts as found, so the new operation is
          // not appended.
          default:
            RxLogWriter.LOG.debug("replaceImageOp: OP NOT SUPPORTED: " + op.getOperationCode()); 
            break;
          }
          bFound = true;
          break;
        }
      }
    } else {
      m_CImageOps = new LinkedList<CImageOp>();
    }
    
    if (!bFound) m_CImageOps.add(cimageOp);
    
  }  
  
  /**
   * Turns every status 5 operation into status 3; other statuses stay.
   */
  public void removeInactiveImageOps() {
    if (m_CImageOps == null)
        m_CImageOps = new LinkedList<CImageOp>();

    for (Iterator<CImageOp> itr = m_CImageOps.iterator(); itr.hasNext();) {
        CImageOp op = itr.next();

        if (op.getStatus() == 5) {
            op.setStatus(3);
        }

    }
  }
  
  /**
   * Creates the list and its hash together so they stay in step.
   */
  public LinkedList<ImageAttrib> getAttributes() {
    if (m_ImageAttribs == null) {
      m_ImageAttribs = new LinkedList<ImageAttrib>();
      m_ImageAttribHash = new HashMap<Integer, ImageAttrib>();
    }
    
    return m_ImageAttribs; 
  }
  
  /**
   * Adopts the caller's list and rebuilds the hash from it; a null list clears both.
   */
  public void setAttributes(LinkedList<ImageAttrib> attributes) {
    m_ImageAttribs = attributes;
    if (attributes != null) {
      m_ImageAttribHash = new HashMap<Integer, ImageAttrib>();
      for (ImageAttrib attr : attributes) {
        // With duplicate types the later attribute overwrites the earlier in the hash.
        m_ImageAttribHash.put(attr.getAttribType(), attr);
      }
    } else {
      m_ImageAttribHash = null;
    }
  }
  
  /**
   * Copies each attribute through the ImageAttrib copy constructor; returns an empty list when
   * there are none.
   */
  public LinkedList<ImageAttrib> cloneAttributes() {
    
    LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();  
    if (m_ImageAttribs == null) {
      return attribs; 
    }
    
    for (ImageAttrib attr : m_ImageAttribs) {
      ImageAttrib a = new ImageAttrib(attr);
      attribs.add(a);      
    }
    
    return attribs;
  }
  
  /**
   * Lazily creates an empty hash so the lookup never fails; returns any status, including deleted
   * ones.
   */
  public ImageAttrib getAttrib(int attribType) {
  
      if (m_ImageAttribHash == null)
          m_ImageAttribHash = new HashMap<Integer, ImageAttrib>();

      return m_ImageAttribHash.get(attribType);
  }

  /**
   * -1 is the not-found default, so a stored -1 looks the same as a missing attribute.
   */
  public int getIntAttrib(int attribType) { // returns -1 if not found
    return getIntAttrib(attribType, -1);
  }

  public int getIntAttrib(int attribType, int defaultValue) {
    ImageAttrib attr = getAttrib(attribType);
    if (attr != null) {
      return attr.getIntValue();
    }
    return defaultValue;
  }

  public double getDoubleAttrib(int attribType) {
    return getDoubleAttrib(attribType, -1);
  }

  public double getDoubleAttrib(int attribType, double defaultValue) {
    ImageAttrib attr = getAttrib(attribType);
    if (attr != null) {
      return attr.getDoubleValue();
    }
    return defaultValue;
  }

  public String getStringAttrib(int attribType) {
    ImageAttrib attr = getAttrib(attribType);
    if (attr != null) {
      return attr.getStringValue();
    }
    return null;
  }  

  public String getStringAttrib(int attribType, String defaultValue) {
    String value = getStringAttrib(attribType);
    if (value != null) {
      return value;
    }
    return defaultValue;
  }
  
  /**
   * Only sets status 3; the attribute stays in the list and hash until removeDeletedAttributes
   * runs.
   */
  public void deleteAttribute(int attribType) {
    ImageAttrib a = getAttrib(attribType);
    if (a != null) {
      a.setStatus(3);
    }
  }
  
  /**
   * An existing attribute of the same type has its int, string and double values overwritten in
   * place, keeping its own status and image ID; otherwise the given object is added to both list
   * and hash.
   */
  public void replaceAttribute(ImageAttrib attrib) {
    ImageAttrib a = getAttrib(attrib.getAttribType());
    if (a != null) {
      a.setIntValue(attrib.getIntValue());
      a.setStringValue(attrib.getStringValue());
      a.setDoubleValue(attrib.getDoubleValue());
    } else { // not found
      // If the list is missing, both it and the hash are created so they stay in step.
      if (m_ImageAttribs == null) {
        m_ImageAttribs = new LinkedList<ImageAttrib>();
        m_ImageAttribHash = new HashMap<Integer, ImageAttrib>();
      }
      
      m_ImageAttribs.add(attrib);
      m_ImageAttribHash.put(attrib.getAttribType(), attrib);
    }
  }
  
  /**
   * Builds a new attribute, tagged with the image ID when one is set, and passes it through
   * replaceAttribute.
   */
  public void replaceAttribute(int attribType, String value) {
    ImageAttrib attrib = new ImageAttrib();
    attrib.setAttribType(attribType);
    int id = getImageID();
    if (id > 0) attrib.setImageID(id);
    
    if (value != null) {
      // Values over 260 characters are cut to 259, e.g. a 300-character string keeps its first 259
      // characters.
      if (value.length() > IMAGE_ATTRIB_STRING_VALUE_MAX_LENGHT) {
        value = value.substring(0, IMAGE_ATTRIB_STRING_VALUE_MAX_LENGHT -1);
      }    
    }
    attrib.setStringValue(value);
    replaceAttribute(attrib);
  }
  
  /**
   * Removes this attribute object from the list but the hash entry by type, so whatever attribute
   * holds that type in the hash goes too.
   */
  public void removeAttribute(ImageAttrib attrib) {
    if (m_ImageAttribs != null) {
      m_ImageAttribs.remove(attrib);
    }
    
    if (m_ImageAttribHash != null) {
      m_ImageAttribHash.remove(attrib.getAttribType());
    }
  }
  
  /**
   * Same as the string form but stores a double; no length rule applies.
   */
  public void replaceAttribute(int attribType, double value) {
    ImageAttrib attrib = new ImageAttrib();
    attrib.setAttribType(attribType);
    int id = getImageID();
    if (id > 0) attrib.setImageID(id);
    attrib.setDoubleValue(value);
    replaceAttribute(attrib);
  }
  
  public void replaceAttribute(int attribType, int value) {
    ImageAttrib attrib = new ImageAttrib();
    attrib.setAttribType(attribType);
    int id = getImageID();
    if (id > 0) attrib.setImageID(id);
    attrib.setIntValue(value);
    replaceAttribute(attrib);
  }
 
  /**
   * Splits the text into 260-character pieces stored in attributes 30 to 49, then flags the
   * leftover slots as status 3. A null argument throws NullPointerException, and text past 5200
   * characters is dropped.
   */
  public void setDiagnose(String diagnose) {
    int beg = 0;
    final int len = diagnose.length();
    
    int n = AT_DIAGNOSE_FIRST;
    while (n <= AT_DIAGNOSE_LAST) {
      // For example, 600 characters go to slot 30 (0 to 260), slot 31 (260 to 520) and slot 32
      // (520 to 600), and slots 33 to 49 are then flagged.
      int end = Math.min(beg + IMAGE_ATTRIB_STRING_VALUE_MAX_LENGHT, len);
      String s = diagnose.substring(beg, end);
      replaceAttribute(n++, s);
      beg = end;
      // An empty string still writes an empty piece into slot 30 before leaving the loop.
      if (beg >= len) {
        break;
      }
    }
    
    // Flags only attributes that exist, so unused slots stay absent rather than being created.
    for (; n <= AT_DIAGNOSE_LAST; n++) {
      ImageAttrib attrib = getAttrib(n);
      if (attrib != null) {
        attrib.setStatus(3);
      }
    }
  }

  /**
   * True if any overlay has type 4; a null list means no scans.
   */
  public boolean hasIOScans()
  {
    if(m_SurfaceOverlays == null)
      return false;
    
    for(CSurfaceOverlay ol: m_SurfaceOverlays)
      if(ol.getType() == 4)
        return true;
    
    return false;
  }
  
  /**
   * True if any overlay has type 5.
   */
  public boolean hasSegmentedTooth()
  {
    if(m_SurfaceOverlays == null)
      return false;
    
    for(CSurfaceOverlay ol: m_SurfaceOverlays) {
      if(ol.getType() == 5)
        return true;
    }
    
    return false;
  }

  /**
   * Tests overlay type, a separate property from type, and accepts values 1 and 2.
   */
  public boolean hasSegmentedJaws()
  {
    if(m_SurfaceOverlays == null)
      return false;
    
    for(CSurfaceOverlay ol: m_SurfaceOverlays) {
      if(ol.getOverlayType() == 2|| 
              ol.getOverlayType() == 1)
        return true;
    }
    
    return false;
  }

  /**
   * Whitespace-only diagnosis text counts as none.
   */
  public boolean hasDiagnose() {
      
      String diag =this.getDiagnose();
      if (diag != null && diag.trim().length() >=1)
        return true;
      return false;
  }

  /**
   * Joins active (status 1) slots 30 to 49 in order, skipping inactive or missing slots; returns
   * null when no active slot exists.
   */
  public String getDiagnose() {
    StringBuffer diagnose = null;
    for (int n = AT_DIAGNOSE_FIRST; n <= AT_DIAGNOSE_LAST; n++) {
      ImageAttrib attr = getAttrib(n);
      if (attr != null && attr.getStatus() == 1) {
        String s = attr.getStringValue();
        // An active slot with a null value ends the text there, and later slots are ignored.
        if (s == null) {
          break;
        }
        if (diagnose == null) {
          diagnose = new StringBuffer(520);
        }
        diagnose.append(s); 
      }
    }  
    
    if (diagnose != null) {
      return diagnose.toString();
    }
    
    return null;
  }
  
  public String getRadiologicalFindings() {
    return m_radiologicalFindings;
  }
  
  public void setRadiologicalFindings(String findings) {
    m_radiologicalFindings = findings;
  }
  
  public void setTransferImage(TransferImage transferImage) {
    m_TransferImage = transferImage;
  }
  
  /**
   * Replaces both lists by reference without rebuilding anything.
   */
  public void updateOp(LinkedList<CAnnotation> cannotations, LinkedList<CImageOp> cimageOps) {
    this.m_CAnnotations = cannotations;
    this.m_CImageOps = cimageOps;
  }
  
  // Returns image placement type 1 upper, 2 lower, 3 bitewing
  public int getImagePlacement() {
    // Bits 0 to 15 of the tooth mask set placement 1 (upper) and bits 16 to 31 add 2 (lower), so
    // both give 3, the bitewing value; a zero mask gives 0.
    int nPlacement = 0;
    int toothMask = this.m_ImageInfo.getToothMask();
    if(toothMask != 0) {
        
      final int q1 = 0x000000FF;
      final int q2 = 0x0000FF00; 
      final int q3 = 0x00FF0000; 
      final int q4 = 0xFF000000;
      if( (toothMask & q1) != 0 || (toothMask & q2) != 0) {
        nPlacement = IMAGE_UPPER;
      }
      // For example, mask 0x00010001 has bit 0 and bit 16 set, giving 1 + 2 = 3.
      if( (toothMask & q3) != 0 || (toothMask & q4) != 0) {
        nPlacement += IMAGE_LOWER;
      }
    }
   
    return nPlacement;
  }

  // Returns image laterality: 5 when only quadrants 2/4 are set, 6 when only
  // quadrants 1/3 are set, otherwise 3
  public int getImageLaterality() {
    // For example, mask 0x00000004 has a bit only in the lowest byte, giving IMAGE_RIGHT (6); a
    // zero mask returns IMAGE_BITEWING.
    int nPlacement = IMAGE_BITEWING;
    int toothMask = this.m_ImageInfo.getToothMask();
    if(toothMask != 0) {
        
      final int q1 = 0x000000FF;
      final int q2 = 0x0000FF00; 
      final int q3 = 0x00FF0000; 
      final int q4 = 0xFF000000; 
      if( (toothMask & q1) != 0 || (toothMask & q3) != 0) {
        if( (toothMask & q2) != 0 || (toothMask & q4) != 0) {
            nPlacement = 3;
        } else
            nPlacement = IMAGE_RIGHT;
      } else {
        if( (toothMask & q2) != 0 || (toothMask & q4) != 0)
            nPlacement = IMAGE_LEFT;
      }
    }
    return nPlacement;
  }

  // Returns number of the leftmost tooth (1...32), considering just the range 
  // defined by the placement (upper/lower), 0 if n/a
  //nPlacement: IMAGE_UPPER = 1; IMAGE_LOWER = 2
  public int getLeftmostTooth(int nPlacement) {

      // Upper and bitewing scan bits 0 to 15 upward, lower scans bits 31 down to 16, returning the
      // first set bit index plus one.
      int nLeft = 0;
      int toothMask = this.m_ImageInfo.getToothMask();
      int bit1 = 0x00000001;
      int n;
      if( nPlacement == IMAGE_UPPER || nPlacement == IMAGE_BITEWING) { // upper 1..16
          n = 0;
          while( nLeft == 0 && n < 16) {
              if( (bit1<<n & toothMask) != 0)
                  nLeft = n + 1;
              n++;
          }
      } else if( nPlacement == IMAGE_LOWER) { // lower 17..32
          // For example, a mask with bits 20 and 30 set returns 31 for the lower placement; with
          // bits 2 and 5 set the upper placement returns 3.
          n = 31;
          while( nLeft == 0 && n > 15) {
              if( (bit1<<n & toothMask) != 0)
                  nLeft = n + 1;
              n--;
          }
      }
      return nLeft;
  }
  
  /**
   * Each filter applies only when its value is above 0, and the first failing filter decides; with
   * every filter at 0 the image is included.
   */
  public boolean isIncluded(int nTooth, int date, int placementFilter) {
      boolean bIncluded = true;
      if(nTooth > 0) {
        int toothMask = this.m_ImageInfo.getToothMask();
        if (!ToothMask.isBitSet(toothMask, nTooth))
            bIncluded = false;
      }
     
      if(bIncluded && date > 0) {
        int imageDate = this.m_ImageInfo.getImageDate();
        bIncluded = date == imageDate;
      }
      
      if(bIncluded && placementFilter > 0) {
          int nPlacement = getImagePlacement();
          // The periapical filter excludes only images placed as bitewing; the bitewing filter
          // keeps only bitewing images.
          if(placementFilter == IMAGE_PERIAPICAL && nPlacement == IMAGE_BITEWING)
              bIncluded = false;
        
          if(placementFilter == IMAGE_BITEWING && nPlacement != IMAGE_BITEWING)
              bIncluded = false;
      }
      return bIncluded;
  }
  
  // returns if stl is a cadcam scan by check attribute ...
  public boolean isCadCamSTL()
  {
    // Presence of the attribute, in any status, is the whole test.
    ImageAttrib attr = getAttrib(AT_CADCAM_STL_TYPE);
    if(attr == null)
      return false;
  
    return true;
  }
  
  
  /**
   * Returns whether this image has vertex colors in its surface overlays
   * @return true if has, false if not
   */
  public boolean hasVertexColors() {
      // Only the first overlay is checked; getCSurfaceOverlays creates an empty list if none
      // exists.
      LinkedList<CSurfaceOverlay> csos = getCSurfaceOverlays();
      if (csos != null && !csos.isEmpty()) {
          return csos.getFirst().getSurfaceColorsF() != null;
      }
      return false;
  }

  /**
   * Saves 4 colors to attributes of this image. Adds AT_PSEUDO_COLOR_X values.
   * @param colors array with 4 colors.
   * @return true if success, false with any error
   */
  public boolean setPseudoColors(Color[] colors) {
      // Every entry is checked for null, even past the fourth, but only the first four are stored.
      if (colors != null && colors.length >= 4) {
          for (int i = 0; i < colors.length; i++) {
              if (colors[i] == null) {
                  return false;
              }
          }
          // Color.getRGB packs alpha, red, green and blue into the int value.
          ImageAttrib ia0 = new ImageAttrib(); ia0.setAttribType(AT_PSEUDO_COLOR_0); ia0.setIntValue(colors[0].getRGB());
          ImageAttrib ia1 = new ImageAttrib(); ia1.setAttribType(AT_PSEUDO_COLOR_1); ia1.setIntValue(colors[1].getRGB());
          ImageAttrib ia2 = new ImageAttrib(); ia2.setAttribType(AT_PSEUDO_COLOR_2); ia2.setIntValue(colors[2].getRGB());
          ImageAttrib ia3 = new ImageAttrib(); ia3.setAttribType(AT_PSEUDO_COLOR_3); ia3.setIntValue(colors[3].getRGB());
          replaceAttribute(ia0); replaceAttribute(ia1); replaceAttribute(ia2); replaceAttribute(ia3);
          return true;
      }
      return false;
  }

  /**
   * Saves 4 pseudo points (slider positions in x-coordinate) to attributes
   * of this image. Adds AT_PSEUDO_POINT_X values.
   * @param points array with 4 points (slider positions as x-coordinates).
   * @return true if success, false with any error
   */
  public boolean setPseudoPoints(Point2D[] points) {
      // Same rules as setPseudoColors; only the x coordinate of each point is stored.
      if (points != null && points.length >= 4) {
          for (int i = 0; i < points.length; i++) {
              if (points[i] == null) {
                  return false;
              }
          }
          ImageAttrib ia0 = new ImageAttrib(); ia0.setAttribType(AT_PSEUDO_POINT_0); ia0.setDoubleValue(points[0].getX());
          ImageAttrib ia1 = new ImageAttrib(); ia1.setAttribType(AT_PSEUDO_POINT_1); ia1.setDoubleValue(points[1].getX());
          ImageAttrib ia2 = new ImageAttrib(); ia2.setAttribType(AT_PSEUDO_POINT_2); ia2.setDoubleValue(points[2].getX());
          ImageAttrib ia3 = new ImageAttrib(); ia3.setAttribType(AT_PSEUDO_POINT_3); ia3.setDoubleValue(points[3].getX());
          replaceAttribute(ia0); replaceAttribute(ia1); replaceAttribute(ia2); replaceAttribute(ia3);
          return true;
      }
      return false;
  }
  
  /**
   * Gets possible pseudo colors from image attributes.
   * @return array of Colors or null
   */
  public Color[] getPseudoColors() {
      // All four slots must exist, whatever their status, or null is returned.
      if (getAttrib(AT_PSEUDO_COLOR_0) != null &&
              getAttrib(AT_PSEUDO_COLOR_1) != null &&
              getAttrib(AT_PSEUDO_COLOR_2) != null &&
              getAttrib(AT_PSEUDO_COLOR_3) != null) {
          Color[] colors = new Color[4];
          // Color(int) ignores the packed alpha byte, so the restored colours are fully opaque.
          colors[0] = new Color(getAttrib(AT_PSEUDO_COLOR_0).getIntValue());
          colors[1] = new Color(getAttrib(AT_PSEUDO_COLOR_1).getIntValue());
          colors[2] = new Color(getAttrib(AT_PSEUDO_COLOR_2).getIntValue());
          colors[3] = new Color(getAttrib(AT_PSEUDO_COLOR_3).getIntValue());
          return colors;
      }
      return null;
  }
  
  /**
   * Gets possible pseudo points (slider positions as x-coordinates)
   * from image attributes.
   * @return array of points or null
   */
  public Point2D[] getPseudoPoints() {
      if (getAttrib(AT_PSEUDO_POINT_0) != null &&
              getAttrib(AT_PSEUDO_POINT_1) != null &&
              getAttrib(AT_PSEUDO_POINT_2) != null &&
              getAttrib(AT_PSEUDO_POINT_3) != null) {
          Point2D[] points = new Point2D[4];
          // The y coordinate is not stored, so each point comes back with y = 0.
          points[0] = new Point2D.Double(getAttrib(AT_PSEUDO_POINT_0).getDoubleValue(), 0);
          points[1] = new Point2D.Double(getAttrib(AT_PSEUDO_POINT_1).getDoubleValue(), 0);
          points[2] = new Point2D.Double(getAttrib(AT_PSEUDO_POINT_2).getDoubleValue(), 0);
          points[3] = new Point2D.Double(getAttrib(AT_PSEUDO_POINT_3).getDoubleValue(), 0);
          return points;
      }
      return null;
  }
  
  /**
   * Clips the raw image of the given image to 12 bits and sets its max value to 4095.
   * @param cimage image whose raw image is clipped
   * @return true on success, false on any error
   */
  public static boolean cropRawImageMSBTo12bit(CImage cimage) {
	  // Any Throwable, including a missing raw image, is logged and turns into false.
	  try {
		cimage.getRawImage().clipTo12();
		cimage.getRawImage().setMaxValue(4095);
		return true;
	  } catch (Throwable e) {
		  RxLogWriter.LOG.info("CImage:cropRawImageMSBTo12bit - " + e.getMessage());
	  }
	  return false;
  }
  
  /**
   * Round-trips a long diagnosis through setDiagnose and getDiagnose and logs at debug level when
   * the texts differ.
   */
  public static void main(String[] args) {
    ImageInfo imageInfo = new ImageInfo();
    
    CImage cimage = new CImage(imageInfo, null, null, null, null, null, null, null);
    StringBuffer sb = new StringBuffer(1000);
    final int MAX_LEN = 400;
    // The numbers 0 to 399, each followed by a space, make 20 + 270 + 1200 = 1490 characters,
    // which fill slots 30 to 35.
    for (int n = 0; n < MAX_LEN; n++) {
      sb.append(Integer.toString(n) + " ");
    }
    String diag_1 = sb.toString();
    cimage.setDiagnose(diag_1);
    
    String diag_2 = cimage.getDiagnose();
    if (!diag_1.equals(diag_2)) {
      RxLogWriter.LOG.debug("not equal");
    }
  }

  /**
   * Collects first and removes afterwards, so the list is not changed while iterated.
   */
  public void removeDeletedAnnotations() {
    if (m_CAnnotations == null) {
      return ;
    }
    
    LinkedList<CAnnotation> tobedeleted = new LinkedList<CAnnotation>();
    for (CAnnotation ann : m_CAnnotations) {
      if (ann.getStatus() == 3) {
        tobedeleted.add(ann);
      }
    }
    m_CAnnotations.removeAll(tobedeleted);
  }

  /**
   * Removes each status 3 attribute through removeAttribute, which drops it from both list and
   * hash.
   */
  public void removeDeletedAttributes() {
    if (m_ImageAttribs == null) {
      return ;
    }
    
    LinkedList<ImageAttrib> tobedeleted = new LinkedList<ImageAttrib>();
    for (ImageAttrib attr : m_ImageAttribs) {
      if (attr.getStatus() == 3) {
        tobedeleted.add(attr);
      }
    }
    for(ImageAttrib attr: tobedeleted) {
      removeAttribute(attr);
    }
  }
  
  public void setOwnedImageGroups(LinkedList<CImageGroup> groups) {
    m_ImageGroupsOwned = groups;
  }
  
  public LinkedList<CImageGroup> getImageGroupsOwned() {
    return m_ImageGroupsOwned;
  }
  
  /**
   * Iterates the owned groups without a null check; active means the group record has status 1.
   */
  public LinkedList<CImageGroup> getActiveImageGroupsOwned() {
	    LinkedList<CImageGroup> activeGroups = new LinkedList<CImageGroup>();
	    for (CImageGroup imGroup : m_ImageGroupsOwned) {
	      if (imGroup.getGroup().getStatus() == 1) {
	          activeGroups.add(imGroup);
	      }
	    }
	    return activeGroups;
	}
  
  public boolean hasGroups() {
    return m_ImageGroupsOwned != null && !m_ImageGroupsOwned.isEmpty();	  
      }

  /**
   * Returns the first owned group with the ID, or null.
   */
  public CImageGroup getCImageGroup(int groupId) {
    for (CImageGroup imGroup : m_ImageGroupsOwned) {    
      if (imGroup.getGroupId() == groupId) {
        return imGroup;
      }
    }
    
    return null;
  }
  
  public void addOwnedImageGroup(CImageGroup group) {
    m_ImageGroupsOwned.add(group);    
  }
  
  /**
   * Flags the group as deleted; it leaves the list only when its ID is below 1, so only then is
   * true returned.
   */
  public boolean removeOwnedImageGroup(CImageGroup group) {
    boolean removed = false;
    synchronized (m_ImageGroupsOwned) {
      if (m_ImageGroupsOwned.contains(group)) {
        group.setDeleted();
        if (group.getGroupId() < 1) {
          removed = m_ImageGroupsOwned.remove(group);
        }
      }
    }
    return removed;
  }

  /**
   * Skips null entries and returns the first active group of the type.
   */
  public CImageGroup getFirstImageGroupByType(int type) {
    if(m_ImageGroupsOwned != null && !m_ImageGroupsOwned.isEmpty()) {
    for (CImageGroup imGroup : m_ImageGroupsOwned) {
      if (imGroup != null && imGroup.getGroup().getStatus() == 1 && imGroup.getGroupType() == type) {
        return imGroup;
      }
      }
    }
    return null;
  }
  
  public LinkedList<CImageGroup> getImageGroupsByType(int type) {
    LinkedList<CImageGroup> groupsByType = new LinkedList<CImageGroup>();
    if(m_ImageGroupsOwned != null && !m_ImageGroupsOwned.isEmpty()) {
      for (CImageGroup imGroup : m_ImageGroupsOwned) {
        if (imGroup != null && imGroup.getGroup().getStatus() == 1 && imGroup.getGroupType() == type) {
          groupsByType.add(imGroup);
        }
      }
    }
    return groupsByType;
  }

  public ArrayList<Record> getJawTrackingRecords()
  {
    return m_JawTrackingRecords;
  }
  
  public void setJawTrackingRecords(ArrayList<Record> records)
  {
    m_JawTrackingRecords=records;
  }
  
  /**
   * Transient and built on demand, so a deserialized image rebuilds it on first access.
   */
  protected transient AnatomicLandmarkCollection m_AnatomicLandmarkCollection = null; // lazy loading is used
  
  /**
   * Builds from the active annotations only on first call or after setCAnnotations clears it.
   */
  public AnatomicLandmarkCollection getAnatomicLandmarkCollection() {
      if (m_AnatomicLandmarkCollection == null) {
          m_AnatomicLandmarkCollection = new AnatomicLandmarkCollection();
          ArrayList<CAnnotation> annotations = new ArrayList<>();
          annotations.addAll(getActiveCAnnotations());
          m_AnatomicLandmarkCollection.updateLandmarks(annotations);
      }
      return m_AnatomicLandmarkCollection;
  }

	/**
	 * Shared by all images and filled on the first call of the synchronized getter.
	 */
	private static Set<Integer> cachedFilePathAttribTypesSet = null;

	public synchronized static Set<Integer> getFilePathAttribTypesSet() {
		if (cachedFilePathAttribTypesSet == null) {
			// this set gets initialized only once and then re-used whenever
			// reference is needed:
			cachedFilePathAttribTypesSet = Arrays.stream(IMAGE_SPECIFIC_BINARY_FILE_ATTRIBS).boxed()
					.collect(Collectors.toSet());

			// The image and thumbnail paths join the binary file types, so updateIDsToFilePaths
			// rewrites them as well.
			cachedFilePathAttribTypesSet.add(CImage.AT_IMAGE_PATH);
			cachedFilePathAttribTypesSet.add(CImage.AT_THUMBNAIL_PATH);
		}
		return cachedFilePathAttribTypesSet;
	}

	/**
	 * Updates the image root path, patient id and image id in all file path
	 * attributes of this CImage according to provided parameters.
	 * 
	 * @param imageRootPath
	 *                    new DB image root
	 * @param personID
	 *                    patientID
	 * @param imageID
	 *                    image id
	 */
	public void updateIDsToFilePaths(String imageRootPath, int personID, int imageID) {
		// Walks every attribute, rewriting only those whose type is in the file path set and whose
		// value is a non-empty path.
		Set<Integer> binaryFileAttribTypes = getFilePathAttribTypesSet();

		for (ImageAttrib ia : this.getAttributes()) {
			if (binaryFileAttribTypes.contains(ia.getAttribType())) {
				// multi-value attribute is not supported
				if (ia.getAttribType() == CImage.AT_3D_PANORAMIC_CURVES && ia.getStringValue() != null
						&& ia.getStringValue().contains(";")) {
					continue;
				}
				// Parses the stored path into directory, patient ID and file name parts, then
				// reads the image ID from the file name.
				String filepath = ia.getStringValue();
				if (filepath != null && !filepath.isEmpty()) {
					FileAttributes.RxDBFilePath rxDBFilePath = new FileAttributes.RxDBFilePath(filepath);
					FileAttributes fileAttributes = FileAttributes.parseFileAttributes(rxDBFilePath.getFilename());
					// A path already matching all three new values is left untouched.
					if (imageRootPath.equals(rxDBFilePath.getImageDir()) && rxDBFilePath.getPatientID() == personID
							&& fileAttributes.getImageID() == imageID) {
						continue;
					}
					// Directory, patient ID and image ID are replaced together, and the path is
					// rebuilt from the updated parts.
					rxDBFilePath.setImageDir(imageRootPath);
					rxDBFilePath.setPatientID(personID);
					fileAttributes.setImageID(imageID);

					String newFilePath = FileAttributes.generateNewFilePath(rxDBFilePath, fileAttributes);
					ia.setStringValue(newFilePath);
				}
			}
		}
	}

  
}
