/*
 * Builds a fixed catalogue of feature bundles once, when the class is initialized, and offers
 * static lookups over it. Each bundle has an integer code, a display name, a set of integer
 * feature codes and a set of FE code strings. A static block creates every bundle through
 * initBundle, which registers it by code and under its category. It then fills each bundle's
 * feature codes, often by copying an already built bundle's codes and adding more, and finally
 * attaches the FE codes. Public static methods find bundles by code, by category or by FE code.
 * Only private methods add codes to a bundle.
 */
package obrera.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class FeatureBundle{

    /**
     * Bundle codes are the keys of m_FeatureBundles and the arguments to getFeatureCodes(int) and
     * getName(int); they must be distinct, since initBundle throws on a repeated code.
     */
    public static final int BUNDLE_2D_STANDARD = 1;
    public static final int BUNDLE_2D_IMPLANT = 2;
    public static final int BUNDLE_2D_SMILE_DESIGN = 3;
    public static final int BUNDLE_2D_CEPH_MODULE = 4;
    public static final int BUNDLE_2D_MODEL_ANALYZER = 5;

    // 3D IMAGING
    public static final int BUNDLE_3D_STANDARD = 11;
    public static final int BUNDLE_3D_ADVANCED = 12;
    public static final int BUNDLE_3D_IMPLANT_PLANNING = 13;
    public static final int BUNDLE_3D_IMPLANT_GUIDE_DESIGN = 14;
    public static final int BUNDLE_3D_SURGERY = 15;
    public static final int BUNDLE_3D_ORTHO_STUDIO_BASIC = 16;
    public static final int BUNDLE_4D_JAW_MOTION = 17;
    public static final int BUNDLE_3D_ORTHO_STUDIO_ADVANCED = 18;

    // CLINIC EFFICIENCY
    public static final int BUNDLE_CLINIC_MANAGEMENT = 41;

    // CADCAM
    public static final int BUNDLE_PLANCAD_SCAN = 51;
    public static final int BUNDLE_PLANCAD_DESIGN_AND_MILL = 52;
    public static final int BUNDLE_PLANCAD_COMPLETE = 53;
    public static final int BUNDLE_PLANCAD_MILL_ONLY = 54;

    // Standalones
    public static final int BUNDLE_SMILE_DESIGN_STANDALONE = 70;
    public static final int BUNDLE_LABAPP_STANDALONE = 71;

    /**
     * Category codes key both m_HM_CategoryNames and m_FeatureBundlesByCategory; they are a
     * separate numbering from the bundle codes.
     */
    public static final int CATEGORY_2D_IMAGING = 1;
    public static final int CATEGORY_3D_IMAGING = 2;
    public static final int CATEGORY_CADCAM = 3;
    public static final int CATEGORY_CLINIC_EFFICIENCY = 4;
    public static final int CATEGORY_SITE_FEATURES = 5;
    public static final int CATEGORY_STANDALONE_LICENSES = 6;

    /**
     * CATEGORY_SITE_FEATURES gets a name here, but no bundle is defined with it, so it never
     * appears as a key in m_FeatureBundlesByCategory.
     */
    private static HashMap<Integer, String> m_HM_CategoryNames = new HashMap<>();

    static {
        m_HM_CategoryNames.put(CATEGORY_2D_IMAGING, "2D Imaging");
        m_HM_CategoryNames.put(CATEGORY_3D_IMAGING, "3D Imaging");
        m_HM_CategoryNames.put(CATEGORY_CADCAM, "CAD/CAM");
        m_HM_CategoryNames.put(CATEGORY_CLINIC_EFFICIENCY, "Clinic Efficiency");
        m_HM_CategoryNames.put(CATEGORY_SITE_FEATURES, "Site features");
        m_HM_CategoryNames.put(CATEGORY_STANDALONE_LICENSES, "Standalone Licenses");
    }

    /**
     * Keyed on bundle code
     */
    private static LinkedHashMap<Integer, FeatureBundle> m_FeatureBundles = new LinkedHashMap<>();
    /**
     * Categories enter this map in the order initBundle first meets them, which here is 1, 2, 3,
     * 4, 6, because Clinic Management is defined after the CAD/CAM bundles.
     */
    private static LinkedHashMap<Integer, ArrayList<FeatureBundle>> m_FeatureBundlesByCategory = new LinkedHashMap<>();

    // Bundle definitions and their FE code mappings
    static {
        // Static initializers run in textual order, so the bundle maps declared above are already
        // non-null here; if this block were moved above them, the put calls in initBundle would
        // hit null maps. Any exception thrown below fails class initialization.
        FeatureBundle twoDeeStandard = initBundle(BUNDLE_2D_STANDARD, "2D Standard", CATEGORY_2D_IMAGING);
        twoDeeStandard.addFeatureToBundle(100);
        twoDeeStandard.addFeatureToBundle(125);

        FeatureBundle twoDeeImplant = initBundle(BUNDLE_2D_IMPLANT, "2D Implant", CATEGORY_2D_IMAGING);
        // Copies the codes the base bundle holds at this moment, so the base must be fully
        // populated first. Each copied code goes into this bundle's own set, and adding a code
        // that is already present throws.
        twoDeeImplant.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        twoDeeImplant.addFeatureToBundle(126);

        FeatureBundle twoDeeCephBundle = initBundle(BUNDLE_2D_CEPH_MODULE, "Cephalometric Analysis", CATEGORY_2D_IMAGING);
        twoDeeCephBundle.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        twoDeeCephBundle.addFeatureToBundle(129);

        FeatureBundle modelAnalyzerBundle = initBundle(BUNDLE_2D_MODEL_ANALYZER, "Model Analyzer", CATEGORY_2D_IMAGING);
        modelAnalyzerBundle.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        modelAnalyzerBundle.addFeatureToBundle(195);
        // Code 31 is also in the PlanCAD scan and complete bundles; a code may sit in many
        // bundles, and only a repeat within one bundle is rejected.
        modelAnalyzerBundle.addFeatureToBundle(31);

        FeatureBundle twoDeeSmileDesign = initBundle(BUNDLE_2D_SMILE_DESIGN, "Smile Design", CATEGORY_2D_IMAGING);
        twoDeeSmileDesign.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        twoDeeSmileDesign.addFeatureToBundle(152);

        FeatureBundle threeDeeStandard = initBundle(BUNDLE_3D_STANDARD, "3D Standard", CATEGORY_3D_IMAGING);
        threeDeeStandard.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        threeDeeStandard.addFeatureToBundle(101);
        threeDeeStandard.addFeatureToBundle(102);
        threeDeeStandard.addFeatureToBundle(103);
        threeDeeStandard.addFeatureToBundle(156);
        threeDeeStandard.addFeatureToBundle(127);

        FeatureBundle threeDeeAdvanced = initBundle(BUNDLE_3D_ADVANCED, "3D Advanced", CATEGORY_3D_IMAGING);
        threeDeeAdvanced.addFeaturesToBundle(threeDeeStandard.getFeatureCodes());
        threeDeeAdvanced.addFeatureToBundle(122);
        threeDeeAdvanced.addFeatureToBundle(154);

        FeatureBundle threeDeeImplantPlanning = initBundle(BUNDLE_3D_IMPLANT_PLANNING, "3D Implant", CATEGORY_3D_IMAGING);
        threeDeeImplantPlanning.addFeaturesToBundle(threeDeeAdvanced.getFeatureCodes());
        threeDeeImplantPlanning.addFeatureToBundle(104);

        FeatureBundle threeDeeImplantGuideDesign = initBundle(BUNDLE_3D_IMPLANT_GUIDE_DESIGN, "3D Implant Guide", CATEGORY_3D_IMAGING);
        // Traced through the chain, this bundle holds 11 codes: 2 from 2D Standard, 5 more for 3D
        // Standard, 2 for 3D Advanced, 104 for planning, then 159.
        threeDeeImplantGuideDesign.addFeaturesToBundle(threeDeeImplantPlanning.getFeatureCodes());
        threeDeeImplantGuideDesign.addFeatureToBundle(159);

        FeatureBundle fourDeeJawMotion = initBundle(BUNDLE_4D_JAW_MOTION, "4D Jaw Motion", CATEGORY_3D_IMAGING);
        // Derives from 3D Advanced rather than from implant planning, so 104 and 159 are not in
        // this bundle.
        fourDeeJawMotion.addFeaturesToBundle(threeDeeAdvanced.getFeatureCodes());
        fourDeeJawMotion.addFeatureToBundle(155);

        FeatureBundle threeDeeOrthoStudioBasic = initBundle(BUNDLE_3D_ORTHO_STUDIO_BASIC, "3D Ortho Studio Basic", CATEGORY_3D_IMAGING);
        threeDeeOrthoStudioBasic.addFeaturesToBundle(threeDeeStandard.getFeatureCodes());
        threeDeeOrthoStudioBasic.addFeatureToBundle(193);

        FeatureBundle threeDeeOrthoStudioAdvanced = initBundle(BUNDLE_3D_ORTHO_STUDIO_ADVANCED, "3D Ortho Studio Advanced", CATEGORY_3D_IMAGING);
        threeDeeOrthoStudioAdvanced.addFeaturesToBundle(threeDeeStandard.getFeatureCodes());
        threeDeeOrthoStudioAdvanced.addFeatureToBundle(194);

        FeatureBundle threeDeeSurgery = initBundle(BUNDLE_3D_SURGERY, "3D CMF Surgery", CATEGORY_3D_IMAGING);
        threeDeeSurgery.addFeaturesToBundle(threeDeeAdvanced.getFeatureCodes());
        threeDeeSurgery.addFeatureToBundle(190);

        FeatureBundle planCadScan = initBundle(BUNDLE_PLANCAD_SCAN, "PlanCAD Easy scan only", CATEGORY_CADCAM);
        planCadScan.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        planCadScan.addFeatureToBundle(31);

        FeatureBundle planCadDesignAndMill = initBundle(BUNDLE_PLANCAD_DESIGN_AND_MILL, "PlanCAD Easy design & mill", CATEGORY_CADCAM);
        planCadDesignAndMill.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        planCadDesignAndMill.addFeatureToBundle(32);
        planCadDesignAndMill.addFeatureToBundle(58);

        FeatureBundle planCADComplete = initBundle(BUNDLE_PLANCAD_COMPLETE, "PlanCAD Easy complete", CATEGORY_CADCAM);
        planCADComplete.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        planCADComplete.addFeatureToBundle(31);
        planCADComplete.addFeatureToBundle(32);
        planCADComplete.addFeatureToBundle(58);

        FeatureBundle planCADMillingOnly = initBundle(BUNDLE_PLANCAD_MILL_ONLY, "PlanCAD Easy - mill only", CATEGORY_CADCAM);
        planCADMillingOnly.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        planCADMillingOnly.addFeatureToBundle(58);

        FeatureBundle cmBundle = initBundle(BUNDLE_CLINIC_MANAGEMENT, "Clinic Management", CATEGORY_CLINIC_EFFICIENCY);
        cmBundle.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        cmBundle.addFeatureToBundle(110);

        FeatureBundle smileDesignStandalone = initBundle(BUNDLE_SMILE_DESIGN_STANDALONE, "Smile Design Standalone", CATEGORY_STANDALONE_LICENSES);
        // The standalone bundles do not copy 2D Standard; they share only code 100 with it.
        smileDesignStandalone.addFeatureToBundle(100);
        smileDesignStandalone.addFeatureToBundle(153);

        FeatureBundle labAppStandalone = initBundle(BUNDLE_LABAPP_STANDALONE, "LabApp Standalone", CATEGORY_STANDALONE_LICENSES);
        labAppStandalone.addFeatureToBundle(100);
        labAppStandalone.addFeatureToBundle(160);

        // FE codes are attached after every bundle is complete. A repeat on the same bundle
        // throws, but the same string mapped to two bundles would be accepted and returned twice
        // by getBundleNames.
        mapFECodeToBundle("FE001833", cmBundle);
        mapFECodeToBundle("FE003904", smileDesignStandalone);
        mapFECodeToBundle("FE004252", threeDeeAdvanced);
        mapFECodeToBundle("FE004253", threeDeeImplantPlanning);
        mapFECodeToBundle("FE004254", threeDeeImplantGuideDesign);
        mapFECodeToBundle("FE004255", threeDeeSurgery);
        mapFECodeToBundle("FE004256", fourDeeJawMotion);
        mapFECodeToBundle("FE004258", twoDeeImplant);
        mapFECodeToBundle("FE004259", twoDeeSmileDesign);
        mapFECodeToBundle("FE004260", planCadScan);
        mapFECodeToBundle("FE004261", planCadDesignAndMill);
        mapFECodeToBundle("FE004309", threeDeeStandard);
        mapFECodeToBundle("FE004310", twoDeeStandard);
        mapFECodeToBundle("FE004311", twoDeeCephBundle);
        mapFECodeToBundle("FE004327", threeDeeOrthoStudioAdvanced);
        mapFECodeToBundle("FE004328", planCADMillingOnly);
        mapFECodeToBundle("FE004391", threeDeeOrthoStudioBasic);
        mapFECodeToBundle("FE004400", planCADComplete);
        mapFECodeToBundle("FE004509", modelAnalyzerBundle);
        mapFECodeToBundle("FE004858", labAppStandalone);
    }

    private int m_nBundleCode;
    private String m_sName;

    /**
     * Private, so bundles exist only through initBundle and are always registered in both maps.
     */
    private FeatureBundle(int bundleCode, String name)
    {
        m_nBundleCode = bundleCode;
        m_sName = name;


    }

    /**
     * Rejects a repeated bundle code before creating anything, so neither map is changed on
     * failure. The bundle is appended to its category's list, keeping definition order within a
     * category.
     */
    private static FeatureBundle initBundle(int bundleCode, String bundleName, int category)
    {
        if(m_FeatureBundles.containsKey(bundleCode))
            throw new IllegalArgumentException("Bundle "+bundleName+" ("+bundleCode+") already added");
        else
        {
            FeatureBundle fb = new FeatureBundle(bundleCode, bundleName);
            m_FeatureBundles.put(bundleCode, fb);
            // Creates the category list on first use, so a category with no bundles never gets a
            // key.
            ArrayList<FeatureBundle> bundlesByCategory = m_FeatureBundlesByCategory.get(category);
            if(bundlesByCategory == null)
            {
                bundlesByCategory = new ArrayList<>();
                m_FeatureBundlesByCategory.put(category, bundlesByCategory);
            }
            bundlesByCategory.add(fb);
            return fb;
        }
    }

    /**
     * Adds the FE code to the given bundle's own set; FE codes are stored only on bundles, and
     * lookups scan every bundle.
     */
    private static void mapFECodeToBundle(String fecode, FeatureBundle bundle)
    {
        bundle.addFECode(fecode);
    }

    public int getBundleCode(){
        return m_nBundleCode;
    }

    /**
     * An unknown category is reported on standard error and yields an empty string instead of an
     * exception.
     */
    public static String getBundleCategoryName(int nCategory)
    {
        String name = m_HM_CategoryNames.get(nCategory);
        if(name != null)
            return name;
        else
        {
            System.err.println(FeatureBundle.class.getCanonicalName()+"::No name assigned to bundle with code: "+nCategory);
            return "";
        }
    }

    /**
     * Returns the bundle's own set, not a copy; this is the set that addFeaturesToBundle reads
     * when a derived bundle is built.
     */
    public Set<Integer> getFeatureCodes()
    {
        return m_FeatureCodes;
    }

    public String getName() {
        return m_sName;
    }

    public static ArrayList<FeatureBundle> getFeatureBundles()
    {
        // A fresh list in definition order rather than numeric order, so Cephalometric Analysis
        // (code 4) comes before Smile Design (code 3). The bundle objects themselves are shared.
        return new ArrayList<>(m_FeatureBundles.values());
    }

    public static LinkedHashMap<Integer, ArrayList<FeatureBundle>> getBundlesByCategory()
    {
        // Hands out the internal map itself rather than a copy.
        return m_FeatureBundlesByCategory;
    }

    /**
     * Linear scan over every FE code of every bundle, matching case-insensitively, so "fe004310"
     * finds "2D Standard". The result is empty when nothing matches and can hold several names if
     * a code is on several bundles. A null argument throws a NullPointerException.
     */
    public static ArrayList<String> getBundleNames(String feCode )
    {
        ArrayList<String> names = new ArrayList<>();
        for(FeatureBundle fb : getFeatureBundles())
            for(String feCode2 : fb.getFECodes())
            {
                if(feCode.equalsIgnoreCase(feCode2))
                    names.add(fb.getName());
            }
        return names;
    }

    public static Set<Integer> getFeatureCodes(int bundleCode) throws IllegalArgumentException
    {
        try{
            // An unknown code makes get return null, and dereferencing it throws the
            // NullPointerException that is turned into IllegalArgumentException; for example, code
            // 6 is not defined.
            return m_FeatureBundles.get(bundleCode).getFeatureCodes();
        }catch(NullPointerException e)
        {
            throw new IllegalArgumentException("Bundle code "+bundleCode+" not found");
        }
    }

    public static String getName(int bundleCode) throws IllegalArgumentException
    {
        try{
            // Same null-to-IllegalArgumentException conversion as getFeatureCodes(int).
            return m_FeatureBundles.get(bundleCode).getName();
        }catch(NullPointerException e)
        {
            throw new IllegalArgumentException("Bundle code "+bundleCode+" not found");
        }
    }

    private void addFeatureToBundle(int featureCode)
    {
        // Set.add returns false for a code already present, which turns an overlap between a
        // copied base set and an added code into an exception during class initialization.
        if(!m_FeatureCodes.add(featureCode))
            throw new IllegalArgumentException("Bundle: "+m_nBundleCode+" already contains featureCode: "+featureCode);

    }

    private void addFeaturesToBundle(Set<Integer> featureCodes)
    {
        // Goes through addFeatureToBundle for each element, so duplicates are caught the same way
        // as for single codes.
        for(Integer featureCode: featureCodes)
            addFeatureToBundle(featureCode);
    }

    private void addFECode(String feCode)
    {
        // Guards only against repeating the string on this bundle; it does not check other
        // bundles.
        if(!m_FECodes.add(feCode))
            throw new IllegalArgumentException("Bundle "+ getName()+" ("+getBundleCode()+") already contains FECode "+feCode);
    }

    public Set<String> getFECodes()
    {
        return m_FECodes;
    }

    /**
     * Instance field initializers run before the constructor body, even though they are declared
     * last, so both sets exist before initBundle returns a bundle.
     */
    private HashSet<Integer> m_FeatureCodes = new HashSet<>();
    private HashSet<String> m_FECodes = new HashSet<>();

}
