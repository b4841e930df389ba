/*
 * Holds a fixed registry of licensable feature codes and a table from FE code strings to those
 * codes. The static block registers one FeatureCode per int value through initR5FeatureCode and
 * initR4FeatureCode, which fill a per-generation map and a shared map, and then fills the FE table
 * through initFE. fromInt, getText, getFECodes, getFeatureNames and featureCodes read these maps,
 * which only the private init methods write, and only during class initialization. Each instance
 * points either at a category constant or at a parent code, and getModuleFeatures follows that
 * link backwards to list a module's children.
 */
package obrera.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Instances are ordered by their int value through compareTo. serialVersionUID is fixed at 1, and
 * the static registry maps are not part of an instance's serialized form.
 */
public class FeatureCode implements Comparable<FeatureCode>, Serializable {
    private static final long serialVersionUID = 1;

    /**
     * RX4_ constants are the codes that initR4FeatureCode registers and that the FE table names.
     * Their values run from 0 to 92 with gaps, and the private ones are still registered and
     * mapped inside this class.
     */
    public static final int RX4_ROMEXIS = 0;
    public static final int RX4_3D_EXPLORER = 1;
    public static final int RX4_3D_PANORAMIC_MODULE = 2;
    public static final int RX4_3D_CROSS_SECTIONS_MODULE = 3;
    public static final int RX4_3D_IMPLANT_MODULE = 4;
    public static final int RX4_SIMPLANT_LAUNCH = 5;
    public static final int RX4_PROCETA_LAUNCH = 6;
    public static final int RX4_DICOM_PRINT = 7;
    public static final int RX4_DICOM_FULL = 8;
    public static final int RX4_DENTAL_RECORD_MODULE = 9; //Base FC for Clinical tools
    public static final int RX4_CLINIC_MODULE = 10;
    public static final int RX4_EDUCATION_MODULE = 11; //Registered under the name "Report Module".
    public static final int RX4_SCHEDULER_MODULE = 12;
    public static final int RX4_MEDICAL_HISTORY = 13;
    public static final int RX4_TREATMENT_PLANNING = 14;
    public static final int RX4_MUCOSAL_CHARTING = 15;
    public static final int RX4_EXTRAORAL_CHARTING = 16;
    public static final int RX4_CUSTOM_REPORTS = 17;
    public static final int PM_PLANLINK_FOR_COMPACT_I = 18;
    public static final int PM_CLINIC_CARE_SOFTWARE = 19;
    private static final int RX4_STUDIES = 20;
    public static final int RX4_3D_TMJ_MODULE = 22;
    public static final int RX4_JAPANESE = 23;
    public static final int RX4_3D_TMJ_PLUS_IMPLANT_MODULE = 24;
    public static final int RX4_RADIOLOGY_INTERPRETATION_MODULE = 25;
    public static final int RX4_2D_IMPLANTS = 26;
    public static final int RX4_3D_SURFACE_SCAN_MODULE = 27;
    public static final int RX4_CLOUD_ACCESS = 28;
    public static final int RX4_CEPH_MODULE = 29;
    private static final int RX4_MEDICAL = 30;
    private static final int RX4_PLANSCAN_LAUNCH = 31;
    private static final int RX4_PLANCAD_LAUNCH = 32;

    /**
     * Codes 34 to 38 are registered as children of 33, which itself sits under CLOUD_MODULE, so
     * getModuleFeatures on the 33 entry lists these five in ascending order.
     */
    public static final int RX4_CLOUD_SUBSCRIPTION_MODULE = 33;
    public static final int RX4_CLOUD_BRONZE = 34;
    public static final int RX4_CLOUD_SILVER = 35;
    public static final int RX4_CLOUD_GOLD = 36;
    public static final int RX4_CLOUD_PLATINUM = 37;
    public static final int RX4_CLOUD_DIAMOND = 38;

    /**
     * Codes 39 to 41 register under 31, 42 to 45 under 32, and 47 to 49 under 46; all three
     * parents are DATE_MODULE entries.
     */
    public static final int RX4_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR = 39;
    public static final int RX4_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION = 40;
    public static final int RX4_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION = 41;

    public static final int RX4_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER = 42;
    public static final int RX4_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER = 43;
    public static final int RX4_PLANCAD_EASY_DESIGN_ONLY_5_USERS = 44;
    public static final int RX4_PLANCAD_EASY_DESIGN_ONLY_10_USERS = 45;
    public static final int RX4_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE = 46;
    public static final int RX4_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR = 47;
    public static final int RX4_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION = 48;
    public static final int RX4_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION = 49;

    private static final int RX4_HIDE_2D_IMAGING_MODULE = 50;
    private static final int RX4_PLANCAD_STL_EXPORT_LIMITED = 51;


    public static final int RX4_SMILEDESIGN_MODULE = 52;
    public static final int RX4_SMILEDESIGN_STANDALONE = 53;
    public static final int RX4_3D_SUPERIMPOSE_MODULE = 54;
    public static final int RX4_3D_JAWTRACKING_MODULE = 55;

    public static final int RX4_3D_TOOTH_SEGMENTATION = 56;
    private static final int RX4_CADCAM_DISABLE_STL_TRANSACTIONS_IF_EXPIRED = 57;
    private static final int RX4_CADCAM_IMPORT_FOR_MILLING = 58;
    public static final int RX4_ROMEXIS_IMPLANT_GUIDE = 59;

    // Online license mode
    private static final int RX4_ONLINE_LICENSE = 60;

    public static final int RX4_ROMEXIS_3D_ADVANCED_TOOLS = 80;

    public static final int RX4_SURGERY_MODULE = 90;

    // misc. features
    private static final int RX4_VETERINARY = 91;
    public static final int RX4_INSIGHTS = 92;


    // Romexis 5 feature codes
    public static final int RX_ROMEXIS = 100;
    public static final int RX_3D_EXPLORER = 101;
    public static final int RX_3D_PANORAMIC_MODULE = 102;
    public static final int RX_3D_CROSS_SECTIONS_MODULE = 103;
    public static final int RX_3D_IMPLANT_MODULE = 104;
    public static final int RX_DICOM_PRINT = 107;
    public static final int RX_DICOM_FULL = 108;
    public static final int RX_DENTAL_RECORD_MODULE = 109; //Base FC for Clinical tools
    public static final int RX_CLINIC_MODULE = 110; //Clinic Management toolbox
    public static final int RX_REPORT_MODULE = 111; //Report module
    public static final int RX_MEDICAL_HISTORY = 113;
    public static final int RX_TREATMENT_PLANNING = 114;
    public static final int RX_MUCOSAL_CHARTING = 115;
    public static final int RX_EXTRAORAL_CHARTING = 116;
    public static final int RX_CUSTOM_REPORTS = 117;
    /**
     * RX_STUDIES reuses 20, the value of RX4_STUDIES, instead of following the 100-plus pattern of
     * most RX_ codes (RX_3D_EXPLORER 101 against RX4_3D_EXPLORER 1). A shared value means the
     * entries from both generations land on the same key of m_ModsAndFeats.
     */
    public static final int RX_STUDIES = 20;
    public static final int RX_3D_TMJ_MODULE = 122;
    public static final int RX_RADIOLOGY_INTERPRETATION_MODULE = 125;
    public static final int RX_2D_IMPLANTS = 126;
    public static final int RX_3D_SURFACE_SCAN_MODULE = 127;
    public static final int RX_CEPH_MODULE = 129;

    /**
     * These RX_ codes also equal their RX4_ counterparts (30 to 33, 50, 51, and further down 57,
     * 58, 60, 91, 92). The R4 registration runs last, so its instance is the one that fromInt and
     * getText return for them.
     */
    public static final int RX_MEDICAL = 30;
    public static final int RX_PLANSCAN_LAUNCH = 31;
    public static final int RX_PLANCAD_LAUNCH = 32;
    public static final int RX_CLOUD_SUBSCRIPTION_MODULE = 33;
    public static final int RX_HIDE_2D_IMAGING_MODULE = 50;
    public static final int RX_PLANCAD_STL_EXPORT_LIMITED = 51;
    public static final int RX_SMILEDESIGN_MODULE = 152; //smile design license
    public static final int RX_SMILEDESIGN_STANDALONE = 153; //SMILEDESIGN only license
    public static final int RX_LABAPP_STANDALONE = 160;

    public static final int RX_3D_SUPERIMPOSE_MODULE = 154;
    public static final int RX_3D_JAWTRACKING_MODULE = 155;
    public static final int RX_3D_TOOTH_SEGMENTATION = 156;
    public static final int RX_ROMEXIS_IMPLANT_GUIDE = 159;


    public static final int RX_CADCAM_DISABLE_STL_TRANSACTIONS_IF_EXPIRED = 57;
    public static final int RX_CADCAM_IMPORT_FOR_MILLING = 58;
    public static final int RX_ONLINE_LICENSE = 60;

    public static final int RX_SURGERY_MODULE = 190;


    public static final int RX_VETERINARY = 91;
    public static final int RX_INSIGHTS = 92;

    public static final int RX_ORTHO_STUDIO_BASIC = 193;
    public static final int RX_ORTHO_STUDIO_ADVANCED = 194;
    public static final int RX_MODEL_ANALYZER = 195;

    public static final int RX_DATABASE_SYNCHRONIZATION = 196;

    public static final int RX_DICOM_PACS = 197;
    public static final int RX_SURGERY_MODULE_FDA_LIMITED = 198;
    public static final int RX_DICOM_QR_SCP = 199;


    /**
     * The int code itself; it is the key under which the instance is stored and the only thing
     * compareTo looks at.
     */
    private final int m_Value;
    /**
     * Either a category constant (NUMBER_MODULE, SITE_MODULE, DATE_MODULE or CLOUD_MODULE, all
     * zero or below) or the int code of a parent entry, which is how children such as 113 point at
     * 109.
     */
    private final int m_Module;
    /**
     * Display text returned by toString and getText; it is not unique, since both generations
     * register names such as "3D Explorer".
     */
    private final String m_Text;

    /**
     * Each FE string maps to an array of codes without repeats, and initFE replaces the array
     * rather than changing it in place when it grows. Hashtable gives no iteration order, and
     * getFECodes inherits that.
     */
    private static Hashtable<String, int[]> m_FECodeMap = new Hashtable<String, int[]>(); // FE code -> feature codes
    /**
     * Union of both generation maps keyed by int code; where an RX_ and an RX4_ code share a
     * value, the later put wins.
     */
    private static LinkedHashMap<Integer, FeatureCode> m_ModsAndFeats = new LinkedHashMap<>();
    /**
     * Per-generation registries in registration order; featureCodes copies one of them, so its
     * list follows the order of the calls in the static block.
     */
    private static LinkedHashMap<Integer, FeatureCode> m_RX4_ModsAndFeats = new LinkedHashMap<>();
    private static LinkedHashMap<Integer, FeatureCode> m_RX5_ModsAndFeats = new LinkedHashMap<>();


    static {
        // The maps declared above must already exist when this block runs, because static
        // initializers execute in source order; declared below it, they would still be null here.
        // The category constants are compile-time constants, so their later position does not
        // matter. R5 entries are registered first and R4 entries second, which decides which
        // instance stays in m_ModsAndFeats. A duplicate code throws from the initializer and the
        // class fails to load.
        FeatureCode.initR5FeatureCode(RX_ROMEXIS, FeatureCode.NUMBER_MODULE, "2D Imaging");
        FeatureCode.initR5FeatureCode(RX_2D_IMPLANTS, FeatureCode.NUMBER_MODULE, "2D Implant Tools");
        FeatureCode.initR5FeatureCode(RX_RADIOLOGY_INTERPRETATION_MODULE, FeatureCode.NUMBER_MODULE, "Radiology Interpretation Module");

        FeatureCode.initR5FeatureCode(RX_CEPH_MODULE, FeatureCode.NUMBER_MODULE, "Ceph Analysis Module");
        FeatureCode.initR5FeatureCode(RX_SMILEDESIGN_MODULE, FeatureCode.NUMBER_MODULE, "Smile Design Module");

        FeatureCode.initR5FeatureCode(RX_3D_EXPLORER, FeatureCode.NUMBER_MODULE, "3D Explorer");
        FeatureCode.initR5FeatureCode(RX_3D_PANORAMIC_MODULE, FeatureCode.NUMBER_MODULE, "3D Panoramic Module");
        FeatureCode.initR5FeatureCode(RX_3D_CROSS_SECTIONS_MODULE, FeatureCode.NUMBER_MODULE, "3D Cross Sections Module");
        FeatureCode.initR5FeatureCode(RX_3D_TOOTH_SEGMENTATION, FeatureCode.NUMBER_MODULE, "Segmentation Tools");
        FeatureCode.initR5FeatureCode(RX_3D_SURFACE_SCAN_MODULE, FeatureCode.NUMBER_MODULE, "Surface Module");
        FeatureCode.initR5FeatureCode(RX_3D_TMJ_MODULE, FeatureCode.NUMBER_MODULE, "TMJ Module");
        FeatureCode.initR5FeatureCode(RX_3D_SUPERIMPOSE_MODULE, FeatureCode.NUMBER_MODULE, "Superimpose Module");
        FeatureCode.initR5FeatureCode(RX_3D_IMPLANT_MODULE, FeatureCode.NUMBER_MODULE, "3D Implant Planning Tools");
        FeatureCode.initR5FeatureCode(RX_ROMEXIS_IMPLANT_GUIDE, FeatureCode.NUMBER_MODULE, "Implant Guide Design Tools");
        FeatureCode.initR5FeatureCode(RX_SURGERY_MODULE, FeatureCode.NUMBER_MODULE, "Surgery Module");
        // Registered under RX_SURGERY_MODULE (190) rather than under a category, so it appears in
        // getModuleFeatures of the 190 entry and its own isModule returns false.
        FeatureCode.initR5FeatureCode(RX_SURGERY_MODULE_FDA_LIMITED, RX_SURGERY_MODULE, "US/FDA, splint creation disabled");
        FeatureCode.initR5FeatureCode(RX_3D_JAWTRACKING_MODULE, FeatureCode.NUMBER_MODULE, "4D Jaw Motion");

        // These three DATE_MODULE values, 31, 32 and 58, are registered again below as R4 entries,
        // and those R4 instances replace them in the shared map.
        FeatureCode.initR5FeatureCode(RX_PLANSCAN_LAUNCH, FeatureCode.DATE_MODULE, "PlanCAD Easy - Scan");
        FeatureCode.initR5FeatureCode(RX_PLANCAD_LAUNCH, FeatureCode.DATE_MODULE, "PlanCAD Easy - Design");
        FeatureCode.initR5FeatureCode(RX_CADCAM_IMPORT_FOR_MILLING, FeatureCode.DATE_MODULE, "PlanCAD Easy - Import for Milling");

        FeatureCode.initR5FeatureCode(RX_INSIGHTS, FeatureCode.SITE_MODULE, "Romexis Insights");
        FeatureCode.initR5FeatureCode(RX_CLINIC_MODULE, FeatureCode.NUMBER_MODULE, "Clinic Management Module");
        FeatureCode.initR5FeatureCode(RX_DENTAL_RECORD_MODULE, FeatureCode.NUMBER_MODULE, "Digital Dental Record Module");
        // These four take RX_DENTAL_RECORD_MODULE (109) as their parent, so getModuleFeatures on
        // 109 returns 113, 114, 115 and 116.
        FeatureCode.initR5FeatureCode(RX_MEDICAL_HISTORY, RX_DENTAL_RECORD_MODULE, "Medical/Dental History");
        FeatureCode.initR5FeatureCode(RX_TREATMENT_PLANNING, RX_DENTAL_RECORD_MODULE, "Treatment Planning");
        FeatureCode.initR5FeatureCode(RX_MUCOSAL_CHARTING, RX_DENTAL_RECORD_MODULE, "Mucosal Charting");
        FeatureCode.initR5FeatureCode(RX_EXTRAORAL_CHARTING, RX_DENTAL_RECORD_MODULE, "Extraoral Charting");
        FeatureCode.initR5FeatureCode(RX_STUDIES, FeatureCode.SITE_MODULE, "Studies");
        FeatureCode.initR5FeatureCode(RX_REPORT_MODULE, FeatureCode.SITE_MODULE, "Report Module");
        FeatureCode.initR5FeatureCode(RX_CUSTOM_REPORTS, FeatureCode.SITE_MODULE, "Custom Reports");
        FeatureCode.initR5FeatureCode(RX_MEDICAL, FeatureCode.SITE_MODULE, "Medical Version");
        FeatureCode.initR5FeatureCode(RX_VETERINARY, FeatureCode.SITE_MODULE, "Veterinary Edition");
        FeatureCode.initR5FeatureCode(RX_CADCAM_DISABLE_STL_TRANSACTIONS_IF_EXPIRED, FeatureCode.SITE_MODULE, "Disable only STL transactions when PlanCAD license expires");
        FeatureCode.initR5FeatureCode(RX_PLANCAD_STL_EXPORT_LIMITED, FeatureCode.SITE_MODULE, "Deny CAD/CAM STL Export");
        FeatureCode.initR5FeatureCode(RX_HIDE_2D_IMAGING_MODULE, FeatureCode.SITE_MODULE, "Hide 2D Imaging module from CAD/CAM only license");
        FeatureCode.initR5FeatureCode(RX_SMILEDESIGN_STANDALONE, FeatureCode.NUMBER_MODULE, "Smile Design Standalone");
        FeatureCode.initR5FeatureCode(RX_LABAPP_STANDALONE, FeatureCode.NUMBER_MODULE, "LabApp Standalone");
        FeatureCode.initR5FeatureCode(RX_ONLINE_LICENSE, FeatureCode.SITE_MODULE, "Online License");
        FeatureCode.initR5FeatureCode(RX_ORTHO_STUDIO_BASIC, FeatureCode.NUMBER_MODULE, "3D Ortho Studio Basic");
        FeatureCode.initR5FeatureCode(RX_ORTHO_STUDIO_ADVANCED, FeatureCode.NUMBER_MODULE, "3D Ortho Advanced");
        FeatureCode.initR5FeatureCode(RX_MODEL_ANALYZER, FeatureCode.NUMBER_MODULE, "Model Analyzer");
        FeatureCode.initR5FeatureCode(RX_DICOM_FULL, FeatureCode.SITE_MODULE, "DICOM Full");
        FeatureCode.initR5FeatureCode(RX_DICOM_PRINT, FeatureCode.SITE_MODULE, "DICOM Print");
        FeatureCode.initR5FeatureCode(RX_DICOM_PACS, FeatureCode.SITE_MODULE, "DICOM PACS");
        FeatureCode.initR5FeatureCode(RX_DICOM_QR_SCP, FeatureCode.NUMBER_MODULE, "DICOM PACS - Q/R Client Workstations");


        //RX4:
        //"Module" -> NUMBER_MODULE, Feature code -> module code
        FeatureCode.initR4FeatureCode(RX4_3D_EXPLORER, RX4_ROMEXIS, "3D Explorer");
        // RX4_3D_EXPLORER (1) is registered with parent 0, which equals NUMBER_MODULE, so it reads
        // as a top-level module, while the entries from here on hang below it as children of 1.
        FeatureCode.initR4FeatureCode(RX4_3D_PANORAMIC_MODULE, RX4_3D_EXPLORER, "3D Panoramic Module");
        FeatureCode.initR4FeatureCode(RX4_3D_CROSS_SECTIONS_MODULE, RX4_3D_EXPLORER, "3D Cross Sections Module");
        FeatureCode.initR4FeatureCode(RX4_3D_IMPLANT_MODULE, RX4_3D_EXPLORER, "3D Implant Planning Module");
        FeatureCode.initR4FeatureCode(RX4_3D_TMJ_MODULE, RX4_3D_EXPLORER, "3D TMJ Module");
        FeatureCode.initR4FeatureCode(RX4_3D_SURFACE_SCAN_MODULE, RX4_3D_EXPLORER, "3D ProFace Module");
        FeatureCode.initR4FeatureCode(RX4_3D_SUPERIMPOSE_MODULE, RX4_3D_EXPLORER, "Superimpose Module");
        FeatureCode.initR4FeatureCode(RX4_3D_JAWTRACKING_MODULE, RX4_3D_EXPLORER, "Jawtracking Module");
        FeatureCode.initR4FeatureCode(RX4_3D_TOOTH_SEGMENTATION, RX4_3D_EXPLORER, "Tooth Segmentation");
        FeatureCode.initR4FeatureCode(RX4_ROMEXIS_IMPLANT_GUIDE, RX4_ROMEXIS, "Romexis Implant Guide");
        FeatureCode.initR4FeatureCode(RX4_SURGERY_MODULE, RX4_ROMEXIS, "Surgery Module");
        FeatureCode.initR4FeatureCode(RX4_DICOM_PRINT, FeatureCode.SITE_MODULE, "DICOM Print");
        FeatureCode.initR4FeatureCode(RX4_DICOM_FULL, FeatureCode.SITE_MODULE, "DICOM Full");
        FeatureCode.initR4FeatureCode(RX4_STUDIES, FeatureCode.SITE_MODULE, "Studies");
        FeatureCode.initR4FeatureCode(RX4_2D_IMPLANTS, FeatureCode.SITE_MODULE, "2D Implants");
        FeatureCode.initR4FeatureCode(RX4_RADIOLOGY_INTERPRETATION_MODULE, FeatureCode.SITE_MODULE, "Radiology Interpretation Module");
        FeatureCode.initR4FeatureCode(RX4_JAPANESE, FeatureCode.SITE_MODULE, "Japanese Language Support");
        FeatureCode.initR4FeatureCode(RX4_DENTAL_RECORD_MODULE, RX4_ROMEXIS, "Digital Dental Record Module");
        FeatureCode.initR4FeatureCode(RX4_MEDICAL_HISTORY, RX4_DENTAL_RECORD_MODULE, "Medical/Dental History");
        FeatureCode.initR4FeatureCode(RX4_TREATMENT_PLANNING, RX4_DENTAL_RECORD_MODULE, "Treatment Planning");
        FeatureCode.initR4FeatureCode(RX4_MUCOSAL_CHARTING, RX4_DENTAL_RECORD_MODULE, "Mucosal Charting");
        FeatureCode.initR4FeatureCode(RX4_EXTRAORAL_CHARTING, RX4_DENTAL_RECORD_MODULE, "Extraoral Charting");
        FeatureCode.initR4FeatureCode(RX4_CLINIC_MODULE, RX4_ROMEXIS, "Clinic Management Module");
        FeatureCode.initR4FeatureCode(RX4_EDUCATION_MODULE, RX4_ROMEXIS, "Report Module");
        FeatureCode.initR4FeatureCode(RX4_CUSTOM_REPORTS, RX4_EDUCATION_MODULE, "Custom Reports");
        FeatureCode.initR4FeatureCode(RX4_SCHEDULER_MODULE, RX4_ROMEXIS, "Scheduler Module");
        FeatureCode.initR4FeatureCode(RX4_CLOUD_ACCESS, FeatureCode.SITE_MODULE, "Taltalor Online");
        FeatureCode.initR4FeatureCode(RX4_CEPH_MODULE, RX4_ROMEXIS, "Ceph Module");
        FeatureCode.initR4FeatureCode(RX4_MEDICAL, FeatureCode.SITE_MODULE, "Medical Version");
        FeatureCode.initR4FeatureCode(RX4_VETERINARY, FeatureCode.SITE_MODULE, "Veterinary Edition");
        FeatureCode.initR4FeatureCode(RX4_PLANSCAN_LAUNCH, FeatureCode.DATE_MODULE, "PlanCAD Easy - Scan");
        FeatureCode.initR4FeatureCode(RX4_PLANCAD_LAUNCH, FeatureCode.DATE_MODULE, "PlanCAD Easy - Design");
        FeatureCode.initR4FeatureCode(RX4_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, FeatureCode.DATE_MODULE, "PlanCAD Easy - Scan+Design");
        FeatureCode.initR4FeatureCode(RX4_CADCAM_IMPORT_FOR_MILLING, FeatureCode.DATE_MODULE, "PlanCAD Easy - Import for Milling");
        FeatureCode.initR4FeatureCode(RX4_CADCAM_DISABLE_STL_TRANSACTIONS_IF_EXPIRED, FeatureCode.SITE_MODULE, "Disable only STL transactions when PlanCAD license expires");
        FeatureCode.initR4FeatureCode(RX4_PLANCAD_STL_EXPORT_LIMITED, FeatureCode.SITE_MODULE, "Deny CAD/CAM STL Export");
        FeatureCode.initR4FeatureCode(PM_PLANLINK_FOR_COMPACT_I, RX4_ROMEXIS, "PlanLink interface for Compact i unit");
        // CLOUD_MODULE is the one category that isModule does not accept, so this entry and its
        // five children all report false.
        FeatureCode.initR4FeatureCode(RX4_CLOUD_SUBSCRIPTION_MODULE, FeatureCode.CLOUD_MODULE, "Romexis Cloud Subscription");
        FeatureCode.initR4FeatureCode(RX4_CLOUD_BRONZE, RX4_CLOUD_SUBSCRIPTION_MODULE, "Bronze level");
        FeatureCode.initR4FeatureCode(RX4_CLOUD_SILVER, RX4_CLOUD_SUBSCRIPTION_MODULE, "Silver level");
        FeatureCode.initR4FeatureCode(RX4_CLOUD_GOLD, RX4_CLOUD_SUBSCRIPTION_MODULE, "Gold level");
        FeatureCode.initR4FeatureCode(RX4_CLOUD_PLATINUM, RX4_CLOUD_SUBSCRIPTION_MODULE, "Platinum level");
        FeatureCode.initR4FeatureCode(RX4_CLOUD_DIAMOND, RX4_CLOUD_SUBSCRIPTION_MODULE, "Diamond level");
        FeatureCode.initR4FeatureCode(RX4_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR, RX4_PLANSCAN_LAUNCH, "PlanCAD Easy - Scan only, 1st year subscription");
        FeatureCode.initR4FeatureCode(RX4_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION, RX4_PLANSCAN_LAUNCH, "PlanCAD Easy - Scan only, 3 year subscription extension");
        FeatureCode.initR4FeatureCode(RX4_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION, RX4_PLANSCAN_LAUNCH, "PlanCAD Easy - Scan only, 5 year subscription extension");
        FeatureCode.initR4FeatureCode(RX4_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER, RX4_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, Single user");
        FeatureCode.initR4FeatureCode(RX4_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER, RX4_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, Additional user");
        FeatureCode.initR4FeatureCode(RX4_PLANCAD_EASY_DESIGN_ONLY_5_USERS, RX4_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, 5 users");
        FeatureCode.initR4FeatureCode(RX4_PLANCAD_EASY_DESIGN_ONLY_10_USERS, RX4_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, 10 users");
        FeatureCode.initR4FeatureCode(RX4_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR, RX4_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, "PlanCAD Easy - Scan+Design, 1st year subscription");
        FeatureCode.initR4FeatureCode(RX4_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION, RX4_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, "PlanCAD Easy - Scan+Design, 3 year subscription extension");
        FeatureCode.initR4FeatureCode(RX4_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION, RX4_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, "PlanCAD Easy - Scan+Design, 5 year subscription extension");
        FeatureCode.initR4FeatureCode(RX4_HIDE_2D_IMAGING_MODULE, FeatureCode.SITE_MODULE, "Hide 2D Imaging module from CAD/CAM only license");
        FeatureCode.initR4FeatureCode(RX4_SMILEDESIGN_MODULE, RX4_ROMEXIS, "Smile Design Module license");
        FeatureCode.initR4FeatureCode(RX4_SMILEDESIGN_STANDALONE, RX4_ROMEXIS, "Smile Design Standalone license");
        FeatureCode.initR4FeatureCode(RX4_ONLINE_LICENSE, FeatureCode.SITE_MODULE, "Online License");
        FeatureCode.initR4FeatureCode(RX4_INSIGHTS, FeatureCode.SITE_MODULE, "Romexis Insights");

        // FE strings may map to codes that are never registered. Nothing is registered under 0,
        // for instance, so getFeatureNames("FE001383") yields one empty string after getText
        // prints a stack trace.
        FeatureCode.initFE("FE001383", RX4_ROMEXIS);
        FeatureCode.initFE("FE002426", RX4_ROMEXIS);
        FeatureCode.initFE("FE003692", RX4_ROMEXIS);

        FeatureCode.initFE("FE001386", RX4_3D_EXPLORER);
        FeatureCode.initFE("FE001390", RX4_3D_EXPLORER);
        FeatureCode.initFE("FE002425", RX4_3D_EXPLORER);

        FeatureCode.initFE("FE001388", RX4_3D_PANORAMIC_MODULE);
        FeatureCode.initFE("FE001387", RX4_3D_CROSS_SECTIONS_MODULE);

        FeatureCode.initFE("FE001389", RX4_3D_IMPLANT_MODULE);
        FeatureCode.initFE("FE002190", RX4_3D_TMJ_MODULE);
        FeatureCode.initFE("FE003028", RX4_3D_SURFACE_SCAN_MODULE);
        // 24 is mapped here but never registered, so its name comes back as an empty string.
        FeatureCode.initFE("FE002215", RX4_3D_TMJ_PLUS_IMPLANT_MODULE);


        FeatureCode.initFE("FE001393", RX4_DICOM_FULL);
        FeatureCode.initFE("FE002018", RX4_DICOM_FULL);
        FeatureCode.initFE("FE001392", RX4_SIMPLANT_LAUNCH);
        FeatureCode.initFE("FE001394", RX4_PROCETA_LAUNCH);
        FeatureCode.initFE("FE001450", RX4_DICOM_PRINT);
        FeatureCode.initFE("FE002017", RX4_DICOM_PRINT);
        FeatureCode.initFE("FE001803", PM_CLINIC_CARE_SOFTWARE);
        FeatureCode.initFE("FE001804", PM_PLANLINK_FOR_COMPACT_I);
        FeatureCode.initFE("FE001833", RX4_CLINIC_MODULE);
        FeatureCode.initFE("FE002727", RX4_2D_IMPLANTS);
        FeatureCode.initFE("FE002728", RX4_RADIOLOGY_INTERPRETATION_MODULE);
        FeatureCode.initFE("FE003127", RX4_CEPH_MODULE);
        FeatureCode.initFE("FE003429", RX4_MEDICAL);

        //Cloud
        FeatureCode.initFE("FE003430", RX4_CLOUD_SUBSCRIPTION_MODULE); // Romexis Cloud Service

        FeatureCode.initFE("FE003684", RX4_CLOUD_BRONZE);
        FeatureCode.initFE("FE003431", RX4_CLOUD_SILVER);
        FeatureCode.initFE("FE003432", RX4_CLOUD_GOLD);
        FeatureCode.initFE("FE003433", RX4_CLOUD_PLATINUM);
        FeatureCode.initFE("FE003434", RX4_CLOUD_DIAMOND);

        //PlanCAD Easy
        FeatureCode.initFE("FE003557", RX4_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR);
        FeatureCode.initFE("FE003559", RX4_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION);
        FeatureCode.initFE("FE003560", RX4_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION);

        FeatureCode.initFE("FE003678", RX4_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER);
        FeatureCode.initFE("FE003603", RX4_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER);
        FeatureCode.initFE("FE003598", RX4_PLANCAD_EASY_DESIGN_ONLY_5_USERS);
        FeatureCode.initFE("FE003599", RX4_PLANCAD_EASY_DESIGN_ONLY_10_USERS);

        FeatureCode.initFE("FE003561", RX4_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR);
        FeatureCode.initFE("FE003563", RX4_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION);
        FeatureCode.initFE("FE003564", RX4_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION);

        FeatureCode.initFE("FE003903", RX4_SMILEDESIGN_MODULE);
        FeatureCode.initFE("FE003904", RX4_SMILEDESIGN_STANDALONE);
        FeatureCode.initFE("FE003906", RX4_SMILEDESIGN_MODULE);
        FeatureCode.initFE("FE003939", RX4_3D_TOOTH_SEGMENTATION);
        FeatureCode.initFE("FE003940", RX4_3D_SUPERIMPOSE_MODULE);
        FeatureCode.initFE("FE004009", RX4_3D_JAWTRACKING_MODULE);

        // 80 is also mapped without being registered in either generation, and it is reachable
        // only through this table.
        FeatureCode.initFE("FE004131", RX4_ROMEXIS_3D_ADVANCED_TOOLS);
        FeatureCode.initFE("FE004132", RX4_ROMEXIS_IMPLANT_GUIDE);
        FeatureCode.initFE("FE004133", RX4_ROMEXIS_IMPLANT_GUIDE);
        FeatureCode.initFE("FE004190", RX4_INSIGHTS);
        FeatureCode.initFE("FE004216", RX4_VETERINARY);
        FeatureCode.initFE("FE004247", RX4_PLANSCAN_LAUNCH);
        FeatureCode.initFE("FE004248", RX4_PLANSCAN_LAUNCH);
        // Second call for the same FE string: initFE copies [31] into [31, 32], so getFeatureNames
        // for it returns two names.
        FeatureCode.initFE("FE004248", RX4_PLANCAD_LAUNCH);
        // FE001393 already holds 8 from above; this call appends 108, giving [8, 108] and mixing
        // both generations under one key.
        FeatureCode.initFE("FE001393", RX_DICOM_FULL);
        FeatureCode.initFE("FE001450", RX_DICOM_PRINT);
        // Repeats a mapping made a few lines up; initFE finds 92 already in the array and returns
        // without a change.
        FeatureCode.initFE("FE004190", RX4_INSIGHTS);

        FeatureCode.initFE("FE004278", RX4_MEDICAL);
        FeatureCode.initFE("FE004279", RX4_VETERINARY);

        FeatureCode.initFE("FE004569", RX_DICOM_PACS);
        // Leaves FE004569 mapped to [197, 199].
        FeatureCode.initFE("FE004569", RX_DICOM_QR_SCP);
        FeatureCode.initFE("FE004858", RX_LABAPP_STANDALONE);
    }

    /**
     * Registers an RX_ code. It rejects a value already in the R5 map, then stores the same new
     * instance in the R5 map and in the shared map. The duplicate check does not look at the R4
     * map, so reusing an RX4_ value is accepted.
     */
    private static void initR5FeatureCode(int featureCode, int module, String text) {
        if (m_RX5_ModsAndFeats.containsKey(featureCode)) {
            throw new IllegalArgumentException("FeatureCode " + text + " (" + featureCode + " already added");
        }
        FeatureCode fc = new FeatureCode(featureCode, module, text);
        m_RX5_ModsAndFeats.put(featureCode, fc);
        m_ModsAndFeats.put(featureCode, fc);
    }

    /**
     * Works like the R5 version but checks against and stores into the R4 map. Because it runs
     * second, its put into m_ModsAndFeats replaces any R5 instance with the same value.
     */
    private static void initR4FeatureCode(int featureCode, int module, String text) {
        if (m_RX4_ModsAndFeats.containsKey(featureCode)) {
            throw new IllegalArgumentException("FeatureCode " + text + " (" + featureCode + " already added");
        }
        FeatureCode fc = new FeatureCode(featureCode, module, text);
        m_RX4_ModsAndFeats.put(featureCode, fc);
        m_ModsAndFeats.put(featureCode, fc);
    }


    /**
     * Appends moduleCode to the array stored for fecode. The code is not checked against either
     * registry, so unregistered values are accepted.
     */
    private static void initFE(String fecode, int moduleCode) {

        int[] moduleArray;
        if (m_FECodeMap.containsKey(fecode)) {
            int[] oldArray = m_FECodeMap.get(fecode);
            // This linear scan keeps each array free of repeats, so repeating a call changes
            // nothing.
            for (int oldMC : oldArray) {
                if (oldMC == moduleCode) {
                    return; //already mapped
                }
            }

            // Arrays.copyOf grows the array by one slot, and the new array replaces the old value;
            // [8], for example, becomes [8, 108].
            moduleArray = Arrays.copyOf(oldArray, oldArray.length + 1);
            moduleArray[moduleArray.length - 1] = moduleCode;
        } else {
            moduleArray = new int[1];
            moduleArray[0] = moduleCode;
        }

        m_FECodeMap.put(fecode, moduleArray);
    }

    /**
     * Looks the code up through fromInt and returns its text. For an unregistered code it prints
     * the exception's stack trace and returns an empty string instead of throwing.
     */
    public static String getText(int module) {
        try {
            return FeatureCode.fromInt(module).m_Text;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reverse lookup: scans every FE entry and every code in its array, adding the FE string for
     * each match; since initFE keeps arrays unique, each string appears at most once. For code 1
     * the result holds FE001386, FE001390 and FE002425 in Hashtable iteration order, not insertion
     * order. An unknown code gives an empty list.
     */
    public static LinkedList<String> getFECodes(int moduleCode) {
        LinkedList<String> list = new LinkedList<String>();
        for (Map.Entry<String, int[]> entry : m_FECodeMap.entrySet()) {
            for (int mc : entry.getValue()) {
                if (mc == moduleCode) {
                    list.add(entry.getKey());
                }
            }
        }
        return list;
    }

    public static ArrayList<String> getFeatureNames(String feCode) {
        ArrayList<String> names = new ArrayList<>();
        // Keys are stored in upper case, so the lookup upper-cases the input with Locale.ROOT to
        // match it whatever its case and whatever the default locale's case rules. A null feCode
        // throws NullPointerException here.
        int[] featureCodeInts = m_FECodeMap.get(feCode.toUpperCase(Locale.ROOT));
        // An unknown FE string gives an empty list, not null.
        if (featureCodeInts == null) {
            return names;
        }
        for (int featureCode : featureCodeInts) {
            // Adds one name per mapped code in array order; unregistered codes contribute an empty
            // string through getText.
            names.add(FeatureCode.getText(featureCode));
        }
        return names;
    }


    /**
     * Reads the shared map, so a value used by both generations returns the R4 instance. Values
     * never registered, such as 0 or 24, throw IllegalArgumentException.
     */
    public static FeatureCode fromInt(int i) throws IllegalArgumentException {
        if (!m_ModsAndFeats.containsKey(i)) {
            throw new IllegalArgumentException("FeatureCode::fromInt: no instance for int value: " + i);
        }
        return m_ModsAndFeats.get(i);
    }


    /**
     * A version argument of 5 or more selects the R5 registry, and anything lower, including zero
     * or negative values, selects the R4 one. The result is a new ArrayList in registration order,
     * so callers may change it without touching the registry.
     */
    public static ArrayList<FeatureCode> featureCodes(int romexisVersion) {
        LinkedHashMap<Integer, FeatureCode> modulesAndFeats;
        if (romexisVersion >= 5) {
            modulesAndFeats = FeatureCode.m_RX5_ModsAndFeats;
        } else {
            modulesAndFeats = FeatureCode.m_RX4_ModsAndFeats;
        }
        ArrayList<FeatureCode> list = new ArrayList<>(modulesAndFeats.values());
        return list;
    }


    //Could be used for any Modules.  TODO: Make it more formal (different names for the module codes)
    public static final int NUMBER_MODULE = 0;
    /**
     * Category markers stored in m_Module in place of a parent code. NUMBER_MODULE shares the
     * value 0 with RX4_ROMEXIS, so an R4 entry whose parent is RX4_ROMEXIS cannot be told apart
     * from a NUMBER_MODULE entry. As compile-time constants they can be used in the static block
     * above their declaration.
     */
    public static final int SITE_MODULE = -1;
    public static final int DATE_MODULE = -2;
    public static final int CLOUD_MODULE = -3;

    /**
     * An instance built here is not put in any map; fromInt, getModuleFeatures and the list
     * methods only see instances made by the static block.
     */
    public FeatureCode(int value, int module, String text) {
        m_Value = value;
        m_Module = module;
        m_Text = text;
    }

    public int intValue() {
        return m_Value;
    }

    /**
     * True for the NUMBER_MODULE, SITE_MODULE and DATE_MODULE categories, which include R4 entries
     * whose parent is 0. False for CLOUD_MODULE and for each entry that points at a parent code,
     * such as 198 under 190.
     */
    public boolean isModule() {
        return m_Module == FeatureCode.NUMBER_MODULE || m_Module == FeatureCode.SITE_MODULE || m_Module == FeatureCode.DATE_MODULE;
    }

    /**
     * Returns the category constant or parent code exactly as stored; getModuleInt below reads the
     * same field.
     */
    public int getModuleType() {
        return m_Module;
    }

    public int getModuleInt() {
        return m_Module;
    }

    @Override
    public String toString() {
        return m_Text;
    }

    /**
     * Collects every registered entry, from both generations, whose m_Module equals this entry's
     * value, then sorts the result by ascending value; for 109 that gives 113, 114, 115, 116. An
     * entry with no children gets an empty list.
     */
    public LinkedList<FeatureCode> getModuleFeatures() {
        LinkedList<FeatureCode> list = new LinkedList<FeatureCode>();
        for (FeatureCode fc : m_ModsAndFeats.values()) {
            if (fc.getModuleInt() == m_Value) {
                list.add(fc);
            }
        }
        Collections.sort(list);

        return list;
    }

    //Comparable
    @Override
    public int compareTo(FeatureCode o) {
        FeatureCode fc = o;
        // Orders by ascending int value, so comparing 101 with 104 returns -3. The registered
        // values all lie between 1 and 199, so this subtraction cannot overflow for them.
        return m_Value - fc.m_Value;
    }


}
