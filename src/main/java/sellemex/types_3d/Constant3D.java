/*
 * Maps short string keys for viewer modules and the slice views inside them to module families,
 * slice orientations, partner views and display colours. Every method is a static, stateless
 * lookup built from chains of String.equals tests against the constants declared here, so a null
 * key throws NullPointerException. Family predicates such as keyOfExplorer accept both a module
 * key and that module's view keys. The orientation queries first pick the family of moduleKey and
 * then test keyOfInspection against that family's views. The lookups that return one key throw
 * UnsupportedOperationException for keys they do not map, while getSynchronizedKeys returns null
 * instead.
 */
package sellemex.types_3d;

import java.awt.Color;

public class Constant3D {
    /**
     * Module keys; each family predicate below also accepts its own module key, and getUIKey maps
     * view keys back to these.
     */
    public static final String EXPLORER_UIKEY = "E";
    public static final String PANORAMIC_UIKEY = "P";
    public static final String CROSS_SECTION_UIKEY = "C";
    public static final String TMJ_UIKEY = "T";
    public static final String COMPARE_UIKEY = "M";
    public static final String SURFACE_SCAN_UIKEY = "S";
    public static final String JAW_TRACKING_UIKEY = "J";
    public static final String SURGERY_UIKEY = "SU";

    /**
     * Module key of the reslicer family, whose view keys are RCC and RCA; keyOfReslicer accepts
     * all three and getUIKey returns this key for them.
     */
    public static final String RESLICER = "RS";

    public static final String X = "X"; // key of Explorer of Sagittal view
    public static final String Y = "Y"; // key of Explorer of Coronal view
    public static final String Z = "Z"; // key of Explorer of Axial view

    public static final String EOX = "EOX"; // key of Explorer of Oriented view
    public static final String EOY = "EOY";
    public static final String EOZ = "EOZ";

    public static final String PA = "PA"; // key for Panoramic Axial view
    public static final String PS = "PS"; // key for Panoramic Sagittal view
    public static final String PP = "PP"; // key for Panoramic

    public static final String CA = "CA"; // key for Cross Axial view
    public static final String CP = "CP"; // CROSS PANORAMIC
    public static final String CC = "CC"; // CROSS CROSS
    /**
     * These four keys are paired with plain keys by convertToCentric and convertToNonCentric: CC
     * with CC_CENTRIC, CC_TANGENT with CC_TANGENT_CENTRIC, and CA with CA_CENTRIC.
     */
    public static final String CC_TANGENT = "CCT";
    public static final String CC_CENTRIC = "CCC";
    public static final String CC_TANGENT_CENTRIC = "CCTC";
    public static final String CA_CENTRIC = "CAC";

    public static final String CX = "CX"; // key for Compare main view
                                          // sagittal view

    public static final String CY = "CY";
    public static final String CZ = "CZ";

    /**
     * Keys ending in U and in L form the two side-by-side groups tested by
     * keyOfCompareSideBySideUpper and keyOfCompareSideBySideLower; getSynchronizedKeys links each
     * one to its counterpart in the other group and to the matching CX, CY or CZ key.
     */
    public static final String CXU = "CXU"; // key for Compare Side-By-Side view
                                            // upper sagittal view

    public static final String CYU = "CYU";
    public static final String CZU = "CZU";
    public static final String CXL = "CXL";

    public static final String CYL = "CYL";
    public static final String CZL = "CZL";

    public static final String SX = "SX"; // surgery explorer view
    public static final String SY = "SY"; 
    public static final String SZ = "SZ"; 

    public static final String TA = "TA"; // TMJ AXIAL
    /**
     * PAL, PAR, CL and CR are the TMJ family's cross views: crossSecOfThisModule accepts them for
     * a TMJ module, getCrossingTMJKey swaps PAL with CL and PAR with CR, and getSynchronizedKeys
     * pairs PAL with PAR and CL with CR.
     */
    public static final String PAR = "PAR";
    public static final String PAL = "PAL";
    public static final String CR = "CR";
    public static final String CL = "CL";

    /**
     * getUIKey throws for RENDERER and TMJ_CROSS_SEC, and every family predicate returns false for
     * them.
     */
    public static final String RENDERER = "R";
    public static final String TMJ_CROSS_SEC = "TC";

    public static final String RCC = "RCC"; // Reslice cross Cross
    public static final String RCA = "RCA"; // Reslice cross Axial

    /**
     * Accepts the module key, the X/Y/Z view keys and the three oriented EO keys; it is the first
     * branch tested in the axial, sagittal and coronal lookups.
     */
    public static boolean keyOfExplorer(String key) {
        return (key.equals(X) || key.equals(Y) || key.equals(Z) || key.equals(EXPLORER_UIKEY) || key.equals(EOX) || key.equals(EOY) || key.equals(EOZ));
    }

    /**
     * Covers the whole compare family: the three main views, both side-by-side groups and
     * COMPARE_UIKEY. The get*OfThisModule lookups use the three narrower predicates below instead,
     * so a compare view key resolves to a partner in its own group.
     */
    public static boolean keyOfSuperimpose(String key) {
        return (key.equals(CX) || key.equals(CY) || key.equals(CZ) ||
                key.equals(CXU) || key.equals(CYU) || key.equals(CZU) ||
                key.equals(CXL) || key.equals(CYL) || key.equals(CZL) || key.equals(COMPARE_UIKEY));
    }

    /**
     * Excludes COMPARE_UIKEY, so getAxialOfThisModule, getSagittalOfThisModule and
     * getCoronalOfThisModule throw when given the compare module key itself rather than one of its
     * views.
     */
    public static boolean keyOfCompareMain(String key) {
        return (key.equals(CX) || key.equals(CY) || key.equals(CZ));
    }

    /**
     * Union of the upper and lower groups, six keys in all.
     */
    public static boolean keyOfCompareSideBySide(String key) {
        return keyOfCompareSideBySideUpper(key) || keyOfCompareSideBySideLower(key);
    }

    public static boolean keyOfCompareSideBySideUpper(String key) {
        return (key.equals(CXU) || key.equals(CYU) || key.equals(CZU));
    }

    public static boolean keyOfCompareSideBySideLower(String key) {
        return (key.equals(CXL) || key.equals(CYL) || key.equals(CZL));
    }

    public static boolean keyOfReslicer(String key) {
        return key.equals(RESLICER) || key.equals(RCC) || key.equals(RCA);
    }

    /**
     * Surface scan and jaw tracking have no view keys, so only the module key itself matches.
     */
    public static boolean keyOfSurfaceScan(String key) {
        return key.equals(SURFACE_SCAN_UIKEY);
    }

    public static boolean keyOfJawTracking(String key) {
        return key.equals(JAW_TRACKING_UIKEY);
    }

    public static boolean keyOfPanoramic(String key) {
        return (key.equals(PA) || key.equals(PS) || key.equals(PP) || key.equals(PANORAMIC_UIKEY));
    }

    /**
     * Matches every cross-section key, centric forms included, so a view key can stand in for the
     * module key: getAxialOfThisModule(CC_CENTRIC) reaches this family's branch and returns CA.
     */
    public static boolean keyOfCrossSec(String key) {
        return (key.equals(CA) || key.equals(CP) || key.equals(CC) || key.equals(CC_TANGENT) || key.equals(CC_CENTRIC) || key.equals(CC_TANGENT_CENTRIC) || key.equals(CA_CENTRIC)
                || key.equals(CROSS_SECTION_UIKEY));
    }

    public static boolean keyOfTMJ(String key) {
        return (key.equals(TA) || key.equals(PAL) || key.equals(PAR) || key.equals(CL) || key.equals(CR) || key.equals(TMJ_UIKEY));
    }

    public static boolean keyOfSurgery(String key) {
        return (key.equals(SX) || key.equals(SY) || key.equals(SZ) || key.equals(SURGERY_UIKEY));
    }

    /**
     * Subset of keyOfExplorer limited to the three oriented view keys.
     */
    public static boolean keyOfExplorerOriented(String key) {
        return key.equals(EOX) || key.equals(EOY) || key.equals(EOZ);
    }

    /**
     * The branches are tested in order and the first family that moduleKey belongs to decides; a
     * moduleKey from no family gives false. For example, with moduleKey PP the panoramic branch is
     * taken and only PA returns true, while Z returns false even though it is the explorer's axial
     * view. Cross-section accepts both CA and CA_CENTRIC, and compare accepts the axial key of any
     * of its three groups.
     */
    public static boolean axialOfThisModule(String keyOfInspection, String moduleKey) {
        if (Constant3D.keyOfExplorer(moduleKey))
            return (keyOfInspection.equals(Z));
        else if (Constant3D.keyOfPanoramic(moduleKey))
            return (keyOfInspection.equals(PA));
        else if (Constant3D.keyOfReslicer(moduleKey))
            return (keyOfInspection.equals(RCA));
        else if (Constant3D.keyOfCrossSec(moduleKey))
            return (keyOfInspection.equals(CA) || keyOfInspection.equals(CA_CENTRIC));
        else if (Constant3D.keyOfTMJ(moduleKey))
            return (keyOfInspection.equals(TA));
        else if (Constant3D.keyOfSuperimpose(moduleKey))
            return (keyOfInspection.equals(CZ) || keyOfInspection.equals(CZU)|| keyOfInspection.equals(CZL));
        else if (Constant3D.keyOfSurgery(moduleKey))
            return (keyOfInspection.equals(SZ));
        else
            return false;
    }

    /**
     * Same pattern as axialOfThisModule, but only explorer, panoramic, compare and surgery have a
     * sagittal view; reslicer, cross-section and TMJ module keys fall through to false.
     */
    public static boolean sagittalOfThisModule(String keyOfInspection, String moduleKey) {
        if (Constant3D.keyOfExplorer(moduleKey))
            return (keyOfInspection.equals(X));
        else if (Constant3D.keyOfPanoramic(moduleKey))
            return (keyOfInspection.equals(PS));
        else if (Constant3D.keyOfSuperimpose(moduleKey))
            return (keyOfInspection.equals(CX) || keyOfInspection.equals(CXU) || keyOfInspection.equals(CXL));
        else if (Constant3D.keyOfSurgery(moduleKey))
            return (keyOfInspection.equals(SX));
        else
            return false;
    }

    /**
     * Only the explorer, compare and surgery families have a coronal view; any other module key
     * gives false.
     */
    public static boolean coronalOfThisModule(String keyOfInspection, String moduleKey) {
        if (Constant3D.keyOfExplorer(moduleKey))
            return (keyOfInspection.equals(Y));
            else if (Constant3D.keyOfSuperimpose(moduleKey))
            return (keyOfInspection.equals(CY) || keyOfInspection.equals(CYU) || keyOfInspection.equals(CYL));
        else if (Constant3D.keyOfSurgery(moduleKey))
            return (keyOfInspection.equals(SY));
        else
            return false;
    }

    /**
     * A panoramic module shares the cross-section family's cross views, so with moduleKey PA any
     * of the four CC keys returns true. The reslicer's only cross view is RCC, and for a TMJ
     * module its four PAL/PAR/CL/CR views count.
     */
    public static boolean crossSecOfThisModule(String keyOfInspection, String moduleKey) {
        if (Constant3D.keyOfReslicer(moduleKey))
            return keyOfInspection.equals(RCC);
        else if (Constant3D.keyOfCrossSec(moduleKey) || Constant3D.keyOfPanoramic(moduleKey))
            return (keyOfInspection.equals(CC) || keyOfInspection.equals(CC_TANGENT) || keyOfInspection.equals(CC_CENTRIC) || keyOfInspection.equals(CC_TANGENT_CENTRIC));
        else if (Constant3D.keyOfTMJ(moduleKey))
            return (keyOfInspection.equals(PAL) || keyOfInspection.equals(PAR) || keyOfInspection.equals(CL) || keyOfInspection.equals(CR));
        else
            return false;
    }

    /**
     * The panoramic family's view is PP and the cross-section family's is CP; every other family
     * gives false.
     */
    public static boolean panoramicOfThisModule(String keyOfInspection, String moduleKey) {
        if (Constant3D.keyOfPanoramic(moduleKey))
            return (keyOfInspection.equals(PP));
        else if (Constant3D.keyOfCrossSec(moduleKey))
            return (keyOfInspection.equals(CP));
        else
            return false;
    }

    /**
     * Unlike axialOfThisModule, tests keyOfInspection alone against the axial view of every
     * family, so no module key is needed; it accepts CA_CENTRIC but none of the oriented explorer
     * keys.
     */
    public static boolean axialModule(String keyOfInspection) {
        return (keyOfInspection.equals(Z)
                || keyOfInspection.equals(PA)
                || keyOfInspection.equals(CA)
                || keyOfInspection.equals(CA_CENTRIC)
                || keyOfInspection.equals(TA)
                || keyOfInspection.equals(CZ)
                || keyOfInspection.equals(CZU)
                || keyOfInspection.equals(CZL)
                || keyOfInspection.equals(RCA)
                || keyOfInspection.equals(SZ));
     
    }

    /**
     * Sagittal counterpart of axialModule over the explorer, panoramic, compare and surgery keys.
     */
    public static boolean sagittalModule(String keyOfInspection) {
        return (keyOfInspection.equals(X)
                || keyOfInspection.equals(PS)
                || keyOfInspection.equals(CX)
                || keyOfInspection.equals(CXU)
                || keyOfInspection.equals(CXL)
                || keyOfInspection.equals(SX));
    }

    public static boolean coronalModule(String keyOfInspection) {
        return (keyOfInspection.equals(Y)
                || keyOfInspection.equals(CY)
                || keyOfInspection.equals(CYU)
                || keyOfInspection.equals(CYL)
                 || keyOfInspection.equals(SY));
    }

    /**
     * Besides the CC view keys and the TMJ and reslicer cross views, this also returns true for
     * the cross-section and TMJ module keys themselves, C and T.
     */
    public static boolean crossSecModule(String keyOfInspection) {
        return keyOfInspection.equals(CC)
                || keyOfInspection.equals(CC_TANGENT)
                || keyOfInspection.equals(CC_CENTRIC)
                || keyOfInspection.equals(CC_TANGENT_CENTRIC)
                || keyOfInspection.equals(CROSS_SECTION_UIKEY)
                || keyOfInspection.equals(PAL)
                || keyOfInspection.equals(PAR)
                || keyOfInspection.equals(CL)
                || keyOfInspection.equals(CR)
                || keyOfInspection.equals(RCC)
                || keyOfInspection.equals(TMJ_UIKEY);
    }

    /**
     * True for both tangent forms, so the result is the same before and after convertToCentric.
     */
    public static boolean isTangent(String keyOfInspection) {
        return  keyOfInspection.equals(CC_TANGENT)
                || keyOfInspection.equals(CC_TANGENT_CENTRIC);
    }

    /**
     * Maps CC, CC_TANGENT and CA to their centric keys and returns any other key unchanged,
     * including keys that are already centric, so calling it twice gives the same result as once.
     */
    public static String convertToCentric(String key) {
        if (key.equals(CC)) {
            key = CC_CENTRIC;
        } else if (key.equals(CC_TANGENT)) {
            key = CC_TANGENT_CENTRIC;
        } else if (key.equals(CA)) {
            key = CA_CENTRIC;
        }
        return key;
    }

    /**
     * Inverse of convertToCentric for the three pairs; e.g. CC_TANGENT_CENTRIC becomes CC_TANGENT,
     * and any other key passes through unchanged.
     */
    public static String convertToNonCentric(String key) {
        if (key.equals(CC_CENTRIC)) {
            key = CC;
        } else if (key.equals(CC_TANGENT_CENTRIC)) {
            key = CC_TANGENT;
        } else if (key.equals(CA_CENTRIC)) {
            key = CA;
        }

        return key;
    }

    /**
     * True for exactly the three keys that convertToNonCentric changes.
     */
    public static boolean centricKey(String key) {
        return key.equals(CC_CENTRIC) || key.equals(CC_TANGENT_CENTRIC) ||
                key.equals(CA_CENTRIC);
    }

    /**
     * Accepts the panoramic and cross-section module keys, P and C, along with their PP and CP
     * views.
     */
    public static boolean panoramicModule(String keyOfInspection) {
        return keyOfInspection.equals(PP)
                || keyOfInspection.equals(CP)
                || keyOfInspection.equals(PANORAMIC_UIKEY)
                || keyOfInspection.equals(CROSS_SECTION_UIKEY);
    }

    /**
     * Returns the axial view key for moduleKey's family, or throws when there is none. Compare is
     * split by group, so CXL maps to CZL; for any cross-section key, centric ones included, the
     * plain CA is returned.
     */
    public static String getAxialOfThisModule(String moduleKey) {
        if (Constant3D.keyOfExplorer(moduleKey))
            return Z;
        else if (Constant3D.keyOfReslicer(moduleKey))
            return RCA;
        else if (Constant3D.keyOfPanoramic(moduleKey))
            return PA;
        else if (Constant3D.keyOfCrossSec(moduleKey))
            return CA;
        else if (Constant3D.keyOfTMJ(moduleKey))
            return TA;
        else if (Constant3D.keyOfCompareMain(moduleKey))
            return CZ;
        else if (Constant3D.keyOfCompareSideBySideUpper(moduleKey))
            return CZU;
        else if (Constant3D.keyOfCompareSideBySideLower(moduleKey))
            return CZL;
        else if (Constant3D.keyOfSurgery(moduleKey))
            return SZ;
        else
            throw new UnsupportedOperationException("No axial module corresponding to module key " + moduleKey);
    }

    /**
     * Throws for reslicer, cross-section, TMJ, surface scan and jaw tracking keys, and for
     * COMPARE_UIKEY, which none of the narrower compare predicates accept.
     */
    public static String getSagittalOfThisModule(String moduleKey) {
        if (Constant3D.keyOfExplorer(moduleKey))
            return X;
        else if (Constant3D.keyOfPanoramic(moduleKey))
            return PS;
        else if (Constant3D.keyOfCompareMain(moduleKey))
            return CX;
        else if (Constant3D.keyOfCompareSideBySideUpper(moduleKey))
            return CXU;
        else if (Constant3D.keyOfCompareSideBySideLower(moduleKey))
            return CXL;
        else if (Constant3D.keyOfSurgery(moduleKey))
            return SX;
        else
            throw new UnsupportedOperationException("No sagittal module corresponding to module key " + moduleKey);
    }

    /**
     * Defined only for explorer, compare-group and surgery keys; any other key throws.
     */
    public static String getCoronalOfThisModule(String moduleKey) {
        if (Constant3D.keyOfExplorer(moduleKey))
            return Y;
        else if (Constant3D.keyOfCompareMain(moduleKey))
            return CY;
        else if (Constant3D.keyOfCompareSideBySideUpper(moduleKey))
            return CYU;
        else if (Constant3D.keyOfCompareSideBySideLower(moduleKey))
            return CYL;
        else if (Constant3D.keyOfSurgery(moduleKey))
            return SY;
        else
            throw new UnsupportedOperationException("No coronal module corresponding to module key " + moduleKey);
    }

    /**
     * Cross-section and reslicer keys both map to CP, while panoramic keys map to PP.
     */
    public static String getPanoramicOfThisModule(String moduleKey) {
        if (Constant3D.keyOfPanoramic(moduleKey))
            return PP;
        else if (Constant3D.keyOfCrossSec(moduleKey))
            return CP;
        else if (Constant3D.keyOfReslicer(moduleKey))
            return CP;
        else
            throw new UnsupportedOperationException("No panoramic module corresponding to module key " + moduleKey);
    }

    /**
     * Panoramic and cross-section keys share CC as their cross view, as in crossSecOfThisModule;
     * reslicer keys map to RCC.
     */
    public static String getCrossSectionOfThisModule(String moduleKey) {
        if (Constant3D.keyOfReslicer(moduleKey))
            return RCC;
        else if (Constant3D.keyOfCrossSec(moduleKey) || Constant3D.keyOfPanoramic(moduleKey))
            return CC;
        else
            throw new UnsupportedOperationException("No panoramic module corresponding to module key " + moduleKey);
    }

    /**
     * Maps a view or module key to the module key that owns it, e.g. CC_TANGENT to
     * CROSS_SECTION_UIKEY and CZU to COMPARE_UIKEY, and each module key to itself. Keys not
     * listed, such as EOX, throw.
     */
    public static String getUIKey(String key) {
        if (key.equals(X)
                || key.equals(Y)
                || key.equals(Z)
                || key.equals(EXPLORER_UIKEY))
            return EXPLORER_UIKEY;
        else if (key.equals(PA)
                || key.equals(PS)
                || key.equals(PP)
                || key.equals(PANORAMIC_UIKEY))
            return PANORAMIC_UIKEY;
        else if (key.equals(CA)
                || key.equals(CA_CENTRIC)
                || key.equals(CP)
                || key.equals(CC)
                || key.equals(CC_CENTRIC)
                || key.equals(CC_TANGENT)
                || key.equals(CC_TANGENT_CENTRIC)
                || key.equals(CROSS_SECTION_UIKEY))
            return CROSS_SECTION_UIKEY;
        else if (key.equals(RESLICER)
                || key.equals(RCA)
                || key.equals(RCC))
            return RESLICER;
        else if (key.equals(TA)
                || key.equals(PAL)
                || key.equals(PAR)
                || key.equals(CL)
                || key.equals(CR)
                || key.equals(TMJ_UIKEY))
            return TMJ_UIKEY;
        else if (key.equals(CX)
                || key.equals(CY)
                || key.equals(CZ)
                || key.equals(CXU)
                || key.equals(CYU)
                || key.equals(CZU)
                || key.equals(CXL)
                || key.equals(CYL)
                || key.equals(CZL)
                || key.equals(COMPARE_UIKEY))
            return COMPARE_UIKEY;
        else if (key.equals(SURFACE_SCAN_UIKEY))
            return SURFACE_SCAN_UIKEY;
            else if (key.equals(JAW_TRACKING_UIKEY))
            return JAW_TRACKING_UIKEY;
            else if (key.equals(SX)
                || key.equals(SY)
                || key.equals(SZ)
                || key.equals(SURGERY_UIKEY))
            return SURGERY_UIKEY;
        else
            throw new UnsupportedOperationException("no such key " + key);
    }

    /**
     * Swaps PAL with CL and PAR with CR in both directions, so applying it twice returns the input
     * key; any other key throws.
     */
    public static String getCrossingTMJKey(String key) {
        if (key.equals(PAL))
            return CL;
        else if (key.equals(PAR))
            return CR;
        else if (key.equals(CL))
            return PAL;
        else if (key.equals(CR))
            return PAR;
        else
            throw new UnsupportedOperationException("no such module key " + key);
    }

    /**
     * Each TMJ key gets its one partner, each side-by-side compare key gets its counterpart in the
     * other group plus the main view, e.g. CYL gives {CYU, CY}, and each main compare key gets
     * both side-by-side views. Any other key returns null instead of throwing, so callers must
     * check the result. A new array is built on every call.
     */
    public static String[] getSynchronizedKeys(String key) {
        if (key.equals(PAL)) {
            String[] keys = {PAR};
            return keys;
        } else if (key.equals(PAR)) {
            String[] keys = {PAL};
            return keys;
        } else if (key.equals(CL)) {
            String[] keys = {CR};
            return keys;
        } else if (key.equals(CR)) {
            String[] keys = {CL};
            return keys;
        }

        else if (key.equals(CXU)) {
            String[] keys = {CXL, CX};
            return keys;
        }  else if (key.equals(CXU)) {
            String[] keys = {CXL, CX};
            return keys;
        } else if (key.equals(CYU)) {
            String[] keys = {CYL, CY};
            return keys;
        } else if (key.equals(CZU)) {
            String[] keys = {CZL, CZ};
            return keys;
        }

        else if (key.equals(CXL)) {
            String[] keys = {CXU, CX};
            return keys;
        } else if (key.equals(CYL)) {
            String[] keys = {CYU, CY};
            return keys;
        } else if (key.equals(CZL)) {
            String[] keys = {CZU, CZ};
            return keys;
        }

        else if (key.equals(CX)){
            String[] keys = {CXU,CXL};
            return keys;
        } else if (key.equals(CY)) {
            String[] keys = {CYU,CYL};
            return keys;
        } else if (key.equals(CZ)) {
            String[] keys = {CZU,CZL};
            return keys;
        }
                 
        else
            return null;
    }

    /**
     * Collapses any compare key to the main key of the same axis letter, e.g. CYL becomes CY;
     * COMPARE_UIKEY and every non-compare key throw.
     */
    public static String getMasterKey(String key) {
        if (Constant3D.keyOfSuperimpose(key)) {
            if (key.equals(Constant3D.CX) || key.equals(Constant3D.CXU)
                    || key.equals(Constant3D.CXL))
                return Constant3D.CX;
            else if (key.equals(Constant3D.CY)
                    || key.equals(Constant3D.CYU)
                    || key.equals(Constant3D.CYL))
                return Constant3D.CY;
            else if (key.equals(Constant3D.CZ)
                    || key.equals(Constant3D.CZU)
                    || key.equals(Constant3D.CZL))
                return Constant3D.CZ;
            else
                throw new UnsupportedOperationException("No master key for " + key);
        } else {
            throw new UnsupportedOperationException("No master key for " + key);
        }
    }

    /**
     * Pairs each explorer, compare and surgery view with another view of the same group: X maps to
     * Y, while Y and Z both map to X, and the compare groups and surgery follow that pattern
     * within their own keys. Panoramic, cross-section, TMJ and reslicer keys throw.
     */
    public static String getWidthModule(String module) {
        if (module.equals(X))
            return Y;
        else if (module.equals(Y))
            return X;
        else if (module.equals(Z))
            return X;
        else if (module.equals(CX))
            return CY;
        else if (module.equals(CY))
            return CX;
        else if (module.equals(CZ))
            return CX;
        else if (module.equals(CXU))
            return CYU;
        else if (module.equals(CYU))
            return CXU;
        else if (module.equals(CZU))
            return CXU;
        else if (module.equals(CXL))
            return CYL;
        else if (module.equals(CYL))
            return CXL;
        else if (module.equals(CZL))
            return CXL;
        else if (module.equals(SX))
            return SY;
        else if (module.equals(SY))
            return SX;
        else if (module.equals(SZ))
            return SX;
        else
            throw new UnsupportedOperationException("No synchronized pair for " + module);
    }

    /**
     * Same groups as getWidthModule, but X and Y map to Z and Z maps to Y; e.g. CXU gives CZU and
     * CZU gives CYU.
     */
    public static String getHeightModule(String module) {
        if (module.equals(X))
            return Z;
        else if (module.equals(Y))
            return Z;
        else if (module.equals(Z))
            return Y;
        else if (module.equals(CX))
            return CZ;
        else if (module.equals(CY))
            return CZ;
        else if (module.equals(CZ))
            return CY;
        else if (module.equals(CXU))
            return CZU;
        else if (module.equals(CYU))
            return CZU;
        else if (module.equals(CZU))
            return CYU;
        else if (module.equals(CXL))
            return CZL;
        else if (module.equals(CYL))
            return CZL;
        else if (module.equals(CZL))
            return CYL;
        else if (module.equals(SX))
            return SZ;
        else if (module.equals(SY))
            return SZ;
        else if (module.equals(SZ))
            return SY;
        else
            throw new UnsupportedOperationException("No synchronized pair for " + module);
    }

    /**
     * True for any key in one of the seven view families; among the module keys, only surface scan
     * and jaw tracking return false.
     */
    public static boolean sliceModule(String moduleKey) {
        return Constant3D.keyOfExplorer(moduleKey) || Constant3D.keyOfPanoramic(moduleKey) || Constant3D.keyOfCrossSec(moduleKey)
        || Constant3D.keyOfTMJ(moduleKey) || Constant3D.keyOfSuperimpose(moduleKey) || Constant3D.keyOfReslicer(moduleKey) || Constant3D.keyOfSurgery(moduleKey);
    }

    /**
     * Axial keys from the explorer, panoramic, cross-section, TMJ and compare groups; CA_CENTRIC,
     * RCA and SZ are not listed.
     */
    public static boolean blueModule(String moduleKey) {
        return (moduleKey.equals(Z)
                || moduleKey.equals(PA)
                || moduleKey.equals(CA)
                || moduleKey.equals(TA)
                || moduleKey.equals(CZ)
                || moduleKey.equals(CZU)
                || moduleKey.equals(CZL));
    }

    /**
     * Coronal keys, the PP and CP views, and the PAL/PAR TMJ views.
     */
    public static boolean greenModule(String moduleKey) {
        return (moduleKey.equals(Y)
                || moduleKey.equals(PP)
                || moduleKey.equals(CP)
                || moduleKey.equals(PAL)
                || moduleKey.equals(PAR)
                || moduleKey.equals(CY)
                || moduleKey.equals(CYU)
                || moduleKey.equals(CYL));
    }

    /**
     * Sagittal keys, the plain CC key without its tangent or centric forms, and the CL/CR TMJ
     * views.
     */
    public static boolean redModule(String moduleKey) {
        return (moduleKey.equals(X)
                || moduleKey.equals(PS)
                || moduleKey.equals(CC)
                || moduleKey.equals(CL)
                || moduleKey.equals(CR)
                || moduleKey.equals(CX)
                || moduleKey.equals(CXU)
                || moduleKey.equals(CXL));
    }

    /**
     * Checks the blue, green and red lists in that order; any key in none of them, such as CZ or a
     * centric key, falls through to yellow.
     */
    public static Color getModuleColor(String moduleKey) {
        if (moduleKey.equals(Constant3D.Z) || moduleKey.equals(Constant3D.PA) || moduleKey.equals(Constant3D.CA) || moduleKey.equals(Constant3D.TA))
            return (Color.BLUE);
        else if (moduleKey.equals(Constant3D.Y) || moduleKey.equals(Constant3D.PP) || moduleKey.equals(Constant3D.CP) || moduleKey.equals(Constant3D.PAL) || moduleKey.equals(Constant3D.PAR))
            return (Color.GREEN);
        else if (moduleKey.equals(Constant3D.X) || moduleKey.equals(Constant3D.PS) || moduleKey.equals(Constant3D.CC) || moduleKey.equals(Constant3D.CL) || moduleKey.equals(Constant3D.CR))
            return (Color.RED);
        else return (Color.YELLOW);
    }
}
