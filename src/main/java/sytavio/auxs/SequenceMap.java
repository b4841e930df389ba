/*
 * Maps exact three-number code strings such as "900 1 0" to ActionType values through a static
 * Hashtable. mapSequence fills the table through init on its first call and then looks the string
 * up; an unknown string yields null. dump walks the table without calling init, so a mapSequence
 * call has to come first.
 */
package sytavio.auxs;

import java.util.Enumeration;
import java.util.Hashtable;

import sytavio.enums.ActionType;

import ralradex.tools.RxLogWriter;

public class SequenceMap {
    /**
     * Null until init runs; afterwards it holds one entry per distinct key put by init.
     */
    private static Hashtable sequenceMap;

    /**
     * Matching is by exact string, so spacing and digits must match a key. "900 1 0" finds
     * MISSING, while "900  1 0" or " 900 1 0" finds nothing and returns null, and a null sequence
     * makes Hashtable throw NullPointerException.
     */
    public static ActionType mapSequence(String sequence) {
        init();
        return (ActionType)sequenceMap.get(sequence);
    }

    /**
     * Hashtable.put replaces any earlier value, so a key put twice keeps only the later action.
     */
    private static void mapThis(String sequence, ActionType actionType) {
        sequenceMap.put(sequence, actionType);
    }

    /**
     * The null check makes the fill happen once; later calls return at once and keep the existing
     * entries.
     */
    private static void init() {
        if (sequenceMap != null) {
            return;
        }
        sequenceMap = new Hashtable();

        // Distinct keys may share an action: "900 2 0" and "900 4 0" both give EXISTS_PERMANENT,
        // so an action does not lead back to a single key.
        mapThis("900 1 0", ActionType.MISSING);
        mapThis("900 2 0", ActionType.EXISTS_PERMANENT);
        mapThis("900 3 0", ActionType.EXISTS_PRIMARY);
        mapThis("900 5 0", ActionType.ERUPTING_PRIMARY);
        mapThis("900 4 0", ActionType.EXISTS_PERMANENT);
        mapThis("900 7 0", ActionType.IMPACTED);
        mapThis("900 10 0", ActionType.ABRASION);
        mapThis("900 8 0", ActionType.ROOT_TIP);
        mapThis("900 9 0", ActionType.ROOT_RESECTION);
        mapThis("900 6 0", ActionType.MESIAL_DRIFT);
        mapThis("600 1 0", ActionType.CARIES);
        mapThis("600 2 0", ActionType.CARIES_INCIPIENT_1);
        mapThis("600 3 0", ActionType.CARIES_INCIPIENT_2);
        mapThis("600 7 0", ActionType.CARIES_SICCA);
        mapThis("600 4 0", ActionType.RECURRING);
        mapThis("0 0 0", ActionType.ROOT_CARIES);
        mapThis("200 4 1", ActionType.FILLING_TEMPORARY);
        mapThis("200 3 1", ActionType.FILLING_COMPOSITE);
        mapThis("200 2 1", ActionType.FILLING_GLASIONOMER);
        mapThis("200 1 1", ActionType.FILLING_AMALGAM);
        mapThis("200 5 1", ActionType.FILLING_INLAY);
        mapThis("200 6 1", ActionType.FILLING_CERAMIC_INLAY);
        mapThis("200 7 1", ActionType.FILLING_ONLAY);
        mapThis("200 8 1", ActionType.FILLING_PREVENTIVE_RESIN);
        // In the crown entries the middle number is 0 and only the last number changes, while the
        // 500 abutment and pontic entries below use middle numbers 1 to 3.
        mapThis("500 0 1", ActionType.CROWN_METAL_CERAMIC);
        mapThis("500 0 5", ActionType.CROWN_RESIN_BONDED);
        mapThis("500 0 2", ActionType.CROWN_FULL_CAST);
        mapThis("500 0 3", ActionType.CROWN_CERAMIC);
        mapThis("500 0 7", ActionType.CROWN_TELESCOPIC);
        mapThis("500 0 8", ActionType.CROWN_QUARTER);
        mapThis("500 0 6", ActionType.CROWN_VENEER);
        mapThis("500 0 4", ActionType.CROWN_TEMPORARY);
        mapThis("500 0 9", ActionType.CROWN_PREFABRICATED_METAL);
        mapThis("510 1 0", ActionType.DENTURE_PARTIAL);
        mapThis("510 2 0", ActionType.DENTURE_OVERDENTURE);
        mapThis("510 3 0", ActionType.DENTURE_FULL);
        mapThis("210 0 0", ActionType.FISSURE_SEALING);
        mapThis("600 5 0", ActionType.DEFECT);
        mapThis("600 6 0", ActionType.OVERHANG);
        mapThis("910 0 0", ActionType.TEXTUAL_NOTE);
        mapThis("110 2 0", ActionType.SENSITIVITY_PLUS);
        mapThis("110 1 0", ActionType.SENSITIVITY_MINUS);
        mapThis("110 3 0", ActionType.SENSITIVITY_HYPER);
        mapThis("110 4 0", ActionType.PULPITIS);
        mapThis("120 2 0", ActionType.PERIODONTITIS_ACUTE);
        mapThis("120 1 0", ActionType.PERIODONTITIS_CHRONIC);
        mapThis("100 1 0", ActionType.ROOT_FILLING_FULL);
        mapThis("100 2 0", ActionType.ROOT_FILLING_HALF);
        mapThis("100 4 0", ActionType.ROOT_FILLING_TEMPORARY);
        mapThis("140 0 0", ActionType.POST_AND_CORE);
        mapThis("100 3 0", ActionType.ROOT_FILLING_OVER_APEX);
        mapThis("150 0 0", ActionType.RETENTION_PINS);
        mapThis("500 1 1", ActionType.ABUTMENT_METAL_CERAMIC_CONVENTIONAL);
        mapThis("500 1 2", ActionType.ABUTMENT_FULL_CAST_CONVENTIONAL);
        mapThis("500 1 3", ActionType.ABUTMENT_CERAMIC_CONVENTIONAL);
        mapThis("500 1 5", ActionType.ABUTMENT_RESIN_BONDED_CONVENTIONAL);
        mapThis("500 1 7", ActionType.ABUTMENT_TELESCOPIC_CONVENTIONAL);
        mapThis("500 2 5", ActionType.ABUTMENT_RESIN_BONDED);
        mapThis("500 3 1", ActionType.PONTIC_METAL_CERAMIC);
        mapThis("500 3 2", ActionType.PONTIC_FULL_CAST);
        mapThis("500 3 3", ActionType.PONTIC_CERAMIC);
        mapThis("500 3 5", ActionType.PONTIC_RESIN_BONDED);
        mapThis("101 0 0", ActionType.ROOT_FILLING_REMOVE);
        mapThis("120 10 0", ActionType.APIC_CHRONIC_REMOVE);
        mapThis("505 1 0", ActionType.TEMPORARY_BRIDGE);
        mapThis("520 1 1", ActionType.ABUTMENT_METAL_CERAMIC_ADHESIVE);
        mapThis("520 1 2", ActionType.ABUTMENT_FULL_CAST_ADHESIVE);
        mapThis("520 1 5", ActionType.ABUTMENT_RESIN_BONDED_ADHESIVE);
        mapThis("610 0 0", ActionType.CARIES_EXCAVATION);
        mapThis("611 0 0", ActionType.ALL_CARIES_EXCAVATION);
        mapThis("650 1 0", ActionType.REMOVE_SUB_GINGEVAL);
        mapThis("650 2 0", ActionType.REMOVE_SUPRA_GINGEVAL);
        mapThis("980 1 0", ActionType.REMOVE_POST_AND_CORE);
        mapThis("980 2 0", ActionType.REMOVE_INLAY);
        mapThis("980 10 0", ActionType.REMOVE_CROWN);
        mapThis("980 20 0", ActionType.REMOVE_BRIDGE);
        mapThis("990 1 0", ActionType.ROOT_FRACTURE);
        mapThis("990 2 0", ActionType.CROWN_FRACTURE);
        mapThis("990 3 0", ActionType.CROWN_ROOT_FRACTURE);
        mapThis("130 0 0", ActionType.IMPLANT);
        // "900 5 9" differs from "900 5 0" (ERUPTING_PRIMARY) only in the last number, so all
        // three numbers count in a match.
        mapThis("900 5 9", ActionType.EXPOSURE_OF_UNERUPTED_TOOTH);
        mapThis("300 1 1", ActionType.INLAY_ABUTMENT);
    }

    public static void dump() {
        ActionType actionType;

        // Visits the values in Hashtable order, not the order init put them in, and writes one
        // newline per entry.
        Enumeration e = sequenceMap.elements();
        while (e.hasMoreElements()) {
            actionType = (ActionType) e.nextElement();
            RxLogWriter.LOG.debug("\n");
        }
    }
}
