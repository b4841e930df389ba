/*
 * Holds static lookup tables for a dental order, all filled by static initializers once when the
 * class is loaded. Tooth entries are keyed by two-digit FDI numbers, where the first digit is the
 * quadrant (1 to 4) and the second the position counted from the midline (1 to 8), so each tooth
 * table spans 11–18, 21–28, 31–38 and 41–48. One table gives each tooth a pair of integers, one
 * lists 30 bridge indicators linking neighbouring teeth, one pairs named shades with colors and a
 * pair of integers, and one converts FDI numbers to ADA universal numbers. The tables share no
 * state and can be read in any order.
 */
package sellemex.cadcam;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every table is a static member, so callers read them through the class; an instance carries
 * nothing of its own but the serialVersionUID field.
 */
public class CadCamOrderDefinitions implements Serializable{
    final long serialVersionUID = 1L;
    public static int TOOTH_TYPE_UPPER_JAW = 1;     //!>position is upper jaw
    public static int TOOTH_TYPE_LOWER_JAW = 2;     //!>position is lower jaw

    
    /**
     * Maps each of the 32 FDI tooth numbers to a two-element array, and get returns null for any
     * other number. Being a HashMap, its iteration order does not follow the order of the puts
     * below. The arrays are mutable, so writing into one changes the shared entry for every
     * caller.
     */
    public static final HashMap<Integer, Integer[]> ToothLocationMap = new HashMap<Integer, Integer[]>();
    static{
        // Quadrant 1: the first value falls from 80 at tooth 11 to 12 at tooth 17 and ends at 13,
        // while the second rises from 4 to 206, e.g. tooth 18 gives {13, 206}.
        ToothLocationMap.put(11, new Integer[]{80,4});
        ToothLocationMap.put(12, new Integer[]{53,15});
        ToothLocationMap.put(13, new Integer[]{32,35});
        ToothLocationMap.put(14, new Integer[]{21,62});
        ToothLocationMap.put(15, new Integer[]{16,92});
        ToothLocationMap.put(16, new Integer[]{14,128});
        ToothLocationMap.put(17, new Integer[]{12,170});
        ToothLocationMap.put(18, new Integer[]{13,206});
        // Quadrant 2 mirrors quadrant 1: first values rise from 115 to 194 and end at 192, and
        // second values run from 3 to 207, close to their quadrant-1 counterparts.
        ToothLocationMap.put(21, new Integer[]{115,3});
        ToothLocationMap.put(22, new Integer[]{144,13});
        ToothLocationMap.put(23, new Integer[]{164,34});
        ToothLocationMap.put(24, new Integer[]{178,61});
        ToothLocationMap.put(25, new Integer[]{187,90});
        ToothLocationMap.put(26, new Integer[]{190,128});
        ToothLocationMap.put(27, new Integer[]{194,170});
        ToothLocationMap.put(28, new Integer[]{192,207});
        // Quadrants 3 and 4 use second values from 247 up to 444, all above the 3 to 207 range of
        // quadrants 1 and 2, so the two arches never overlap on that axis.
        ToothLocationMap.put(31, new Integer[]{114,444});
        ToothLocationMap.put(32, new Integer[]{136,444});
        ToothLocationMap.put(33, new Integer[]{156,427});
        ToothLocationMap.put(34, new Integer[]{170,406});
        ToothLocationMap.put(35, new Integer[]{184,375});
        ToothLocationMap.put(36, new Integer[]{188,335});
        ToothLocationMap.put(37, new Integer[]{194,289});
        ToothLocationMap.put(38, new Integer[]{193,247});
        // Quadrant 4 mirrors quadrant 3: first values fall from 91 at tooth 41 to 13 at tooth 47,
        // then 16 at tooth 48.
        ToothLocationMap.put(41, new Integer[]{91,444});
        ToothLocationMap.put(42, new Integer[]{70,442});
        ToothLocationMap.put(43, new Integer[]{50,427});
        ToothLocationMap.put(44, new Integer[]{38,404});
        ToothLocationMap.put(45, new Integer[]{23,373});
        ToothLocationMap.put(46, new Integer[]{16,334});
        ToothLocationMap.put(47, new Integer[]{13,288});
        ToothLocationMap.put(48, new Integer[]{16,247});        
    };
    
    /**
     * Holds 30 indicators, one for each pair of neighbouring teeth within an arch; an ArrayList
     * keeps the insertion order below, so index i holds the entry whose first argument is i + 1.
     */
    public static final ArrayList<BridgeIndicator> BridgeIndicatorLocationMap = new ArrayList<BridgeIndicator>();
    static {
        // Upper arch: the first argument counts 1 to 15 and the next two are adjacent FDI numbers
        // walking 18→17 … 11→21 … 27→28, so entry 8 (11, 21) is the one that crosses the midline;
        // the last two integers are a further pair for that gap.
        BridgeIndicatorLocationMap.add(new BridgeIndicator( 1, 18, 17,  21, 227));
        BridgeIndicatorLocationMap.add(new BridgeIndicator( 2, 17, 16,  18, 181));
        BridgeIndicatorLocationMap.add(new BridgeIndicator( 3, 16, 15,  20, 138));
        BridgeIndicatorLocationMap.add(new BridgeIndicator( 4, 15, 14,  24, 107));
        BridgeIndicatorLocationMap.add(new BridgeIndicator( 5, 14, 13,  39,  69));
        BridgeIndicatorLocationMap.add(new BridgeIndicator( 6, 13, 12,  60,  40));
        BridgeIndicatorLocationMap.add(new BridgeIndicator( 7, 12, 11,  89,  22));
        BridgeIndicatorLocationMap.add(new BridgeIndicator( 8, 11, 21, 133,  13));
        BridgeIndicatorLocationMap.add(new BridgeIndicator( 9, 21, 22, 176,  24));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(10, 22, 23, 206,  39));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(11, 23, 24, 229,  69));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(12, 24, 25, 246, 104));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(13, 25, 26, 253, 137));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(14, 26, 27, 258, 180));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(15, 27, 28, 256, 228));
        
        // Lower arch: the count continues at 16 and walks 48→47 … 41→31 … 37→38, with entry 23
        // (41, 31) crossing the midline; no entry links an upper tooth to a lower one.
        BridgeIndicatorLocationMap.add(new BridgeIndicator(16, 48, 47,  21, 299));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(17, 47, 46,  24, 349));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(18, 46, 45,  31, 401));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(19, 45, 44,  42, 431));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(20, 44, 43,  59, 463));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(21, 43, 42,  86, 493));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(22, 42, 41, 113, 503));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(23, 41, 31, 137, 507));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(24, 31, 32, 164, 505));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(25, 32, 33, 192, 492));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(26, 33, 34, 217, 469));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(27, 34, 35, 235, 436));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(28, 35, 36, 247, 403));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(29, 36, 37, 253, 353));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(30, 37, 38, 257, 301));
    }
    
    /**
     * Maps each of 45 shades, a name plus an RGB color, to a two-integer array; unlike the other
     * tables this field is not final, so it can be reassigned as well as modified, and its HashMap
     * iteration order is not the listing order.
     */
    public static  HashMap<Shade, Integer[]> defShades = new HashMap<Shade, Integer[]>();
    static{
        // For the lettered names the first value follows the letter, A=0, B=1, C=2, D=3, and the
        // second runs from 0 up, e.g. A3.5 is {0, 3}; D starts at second value 1, so {3, 0} is
        // never used.
        defShades.put(new Shade("A1", new Color(226,218,190)), new Integer[]{0,0});
        defShades.put(new Shade("A2", new Color(223,206,170)), new Integer[]{0,1});
        defShades.put(new Shade("A3", new Color(221,198,155)), new Integer[]{0,2});
        defShades.put(new Shade("A3.5", new Color(216,188,140)), new Integer[]{0,3});
        defShades.put(new Shade("A4", new Color(204,175,125)), new Integer[]{0,4});
        defShades.put(new Shade("B1", new Color(221,214,191)), new Integer[]{1,0});
        defShades.put(new Shade("B2", new Color(221,207,171)), new Integer[]{1,1});
        defShades.put(new Shade("B3", new Color(214,191,145)), new Integer[]{1,2});
        defShades.put(new Shade("B4", new Color(214,188,137)), new Integer[]{1,3});
        defShades.put(new Shade("C1", new Color(210,198,167)), new Integer[]{2,0});
        defShades.put(new Shade("C2", new Color(207,190,151)), new Integer[]{2,1});
        defShades.put(new Shade("C3", new Color(199,180,142)), new Integer[]{2,2});
        defShades.put(new Shade("C4", new Color(190,167,123)), new Integer[]{2,3});
        defShades.put(new Shade("D2", new Color(207,195,165)), new Integer[]{3,1});
        defShades.put(new Shade("D3", new Color(205,188,153)), new Integer[]{3,2});
        defShades.put(new Shade("D4", new Color(207,189,148)), new Integer[]{3,3});
        // The remaining names use second values 6 to 15, all beyond the largest lettered value 4,
        // so the two families never share a pair; slot 5 is empty in every group, and in group 0
        // so are 9 and 12.
        defShades.put(new Shade("0M1", new Color(247,244,231)), new Integer[]{0,6});
        defShades.put(new Shade("0M2", new Color(247,244,228)), new Integer[]{0,7});
        defShades.put(new Shade("0M3", new Color(249,244,229)), new Integer[]{0,8});
        defShades.put(new Shade("1M1", new Color(226,214,196)), new Integer[]{0,10});
        defShades.put(new Shade("1M2", new Color(222,208,182)), new Integer[]{0,11});
        defShades.put(new Shade("5M1", new Color(186,152,117)), new Integer[]{0,13});
        defShades.put(new Shade("5M2", new Color(189,148,99)), new Integer[]{0,14});
        defShades.put(new Shade("5M3", new Color(195,152,90)), new Integer[]{0,15});
        defShades.put(new Shade("2L1.5", new Color(216,200,169)), new Integer[]{1,6});
        defShades.put(new Shade("2L2.5", new Color(215,198,159)), new Integer[]{1,7});
        defShades.put(new Shade("2M1", new Color(215,199,175)), new Integer[]{1,8});
        defShades.put(new Shade("2M2", new Color(210,190,157)), new Integer[]{1,9});
        defShades.put(new Shade("2M3", new Color(211,191,156)), new Integer[]{1,10});
        defShades.put(new Shade("2R1.5", new Color(207,184,145)), new Integer[]{1,11});
        defShades.put(new Shade("2R2.5", new Color(216,196,161)), new Integer[]{1,12});
        defShades.put(new Shade("3L1.5", new Color(206,187,153)), new Integer[]{2,6});
        defShades.put(new Shade("3L2.5", new Color(204,180,138)), new Integer[]{2,7});
        defShades.put(new Shade("3M1", new Color(204,182,153)), new Integer[]{2,8});
        defShades.put(new Shade("3M2", new Color(201,176,136)), new Integer[]{2,9});
        defShades.put(new Shade("3M3", new Color(209,182,135)), new Integer[]{2,10});
        defShades.put(new Shade("3R1.5", new Color(209,184,149)), new Integer[]{2,11});
        defShades.put(new Shade("3R2.5", new Color(209,181,135)), new Integer[]{2,12});
        defShades.put(new Shade("4L1.5", new Color(196,167,125)), new Integer[]{3,6});
        defShades.put(new Shade("4L2.5", new Color(195,163,112)), new Integer[]{3,7});
        defShades.put(new Shade("4M1", new Color(196,168,135)), new Integer[]{3,8});
        defShades.put(new Shade("4M2", new Color(195,161,116)), new Integer[]{3,9});
        defShades.put(new Shade("4M3", new Color(200,165,111)), new Integer[]{3,10});
        defShades.put(new Shade("4R1.5", new Color(194,162,124)), new Integer[]{3,11});
        defShades.put(new Shade("4R2.5", new Color(199,164,118)), new Integer[]{3,12});
    }

    /**
     * Converts an FDI number to its ADA universal number as a string; there are 32 entries and any
     * other key returns null.
     */
    public static final HashMap<Integer, String> TOOTH_FDI2ADA = new HashMap<Integer, String>();
    static{
        // Upper right counts down: 11 is 8 and 18 is 1, so the ADA number is 9 minus the position
        // digit.
        TOOTH_FDI2ADA.put(11, "8");
        TOOTH_FDI2ADA.put(12, "7");
        TOOTH_FDI2ADA.put(13, "6");
        TOOTH_FDI2ADA.put(14, "5");
        TOOTH_FDI2ADA.put(15, "4");
        TOOTH_FDI2ADA.put(16, "3");
        TOOTH_FDI2ADA.put(17, "2");
        TOOTH_FDI2ADA.put(18, "1");
                
        // Upper left continues from 9: the ADA number is 8 plus the position, e.g. 23 gives 11.
        TOOTH_FDI2ADA.put(21, "9");
        TOOTH_FDI2ADA.put(22, "10");
        TOOTH_FDI2ADA.put(23, "11");
        TOOTH_FDI2ADA.put(24, "12");
        TOOTH_FDI2ADA.put(25, "13");
        TOOTH_FDI2ADA.put(26, "14");
        TOOTH_FDI2ADA.put(27, "15");
        TOOTH_FDI2ADA.put(28, "16");

        // Lower left runs backwards from 24: 25 minus the position, e.g. 38 gives 17.
        TOOTH_FDI2ADA.put(31, "24");
        TOOTH_FDI2ADA.put(32, "23");
        TOOTH_FDI2ADA.put(33, "22");
        TOOTH_FDI2ADA.put(34, "21");
        TOOTH_FDI2ADA.put(35, "20");
        TOOTH_FDI2ADA.put(36, "19");
        TOOTH_FDI2ADA.put(37, "18");
        TOOTH_FDI2ADA.put(38, "17");

        // Lower right runs forward from 25: 24 plus the position, e.g. 48 gives 32.
        TOOTH_FDI2ADA.put(41, "25");
        TOOTH_FDI2ADA.put(42, "26");
        TOOTH_FDI2ADA.put(43, "27");
        TOOTH_FDI2ADA.put(44, "28");
        TOOTH_FDI2ADA.put(45, "29");
        TOOTH_FDI2ADA.put(46, "30");
        TOOTH_FDI2ADA.put(47, "31");
        TOOTH_FDI2ADA.put(48, "32");
    }

}
