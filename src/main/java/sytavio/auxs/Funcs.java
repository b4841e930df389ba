/*
 * Small static helpers: a space trimmer, an int conditional, and bit operations on plain ints and
 * on the int values of AreaType and MaskType. The in* checks AND an area with one fixed MaskType
 * value and report whether the result is positive.
 */
package sytavio.auxs;

import sytavio.enums.AreaType;
import sytavio.enums.MaskType;

public final class Funcs {
    /**
     * Strips only space characters from both ends, one per pass, so tabs and newlines stay. For
     * example, "  ab " becomes "ab", and an all-space string becomes empty because the second loop
     * then finds no trailing space.
     */
    public static String Trim(String s) {
        while (s.startsWith(" ")) {
            s = s.substring(1, s.length());
        }
        while (s.endsWith(" ")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public static int IIf(boolean b, int t, int f) {
        return b ? t : f;
    }

    /**
     * Despite the name, bitNumber is a mask and not a bit position: maskBit(11, 2) gives 2 and
     * maskBit(11, 4) gives 0.
     */
    public static int maskBit(int value, int bitNumber) {
        return value & bitNumber;
    }

    public static int maskBit(int value, AreaType area) {
        return value & area.intValue();
    }

    /**
     * True when the two values share at least one set bit; 6 and 3 share the bit of value 2, so
     * they give true.
     */
    public static boolean checkMask(AreaType area, MaskType mask) {
        return (area.intValue() & mask.intValue()) != 0;
    }

    public static boolean checkMask(AreaType area, int mask) {
        return (area.intValue() & mask) != 0;
    }

    public static boolean checkMask(AreaType area, AreaType mask) {
        return (area.intValue() & mask.intValue()) != 0;
    }

    public static boolean checkMask(int s, MaskType mask) {
        return (s & mask.intValue()) != 0;
    }

    public static boolean checkMask(int s, AreaType area) {
        return (s & area.intValue()) != 0;
    }

    public static boolean getBit(AreaType pattern, AreaType area) {
        return ((pattern.intValue() & area.intValue()) != 0);
    }

    public static boolean getBit(int pattern, AreaType area) {
        return ((pattern & area.intValue()) != 0);
    }

    public static boolean getBit(int pattern, int area) {
        return ((pattern & area) != 0);
    }

    public static int setBit(int pattern, AreaType area) {
        return (pattern | area.intValue());
    }

    public static int setBit(int pattern, int area) {
        return (pattern | area);
    }

    public static int clrBit(int pattern, AreaType area) {
        return (pattern &~(area.intValue()));
    }

    /**
     * Clears every bit of area in pattern, the same as clrBit but for a plain int; removeBit(7, 2)
     * gives 5.
     */
    public static int removeBit(int pattern, int area) {
        return (pattern &~(area));
    }

    public static boolean inApex(AreaType area) {
        return (maskBit(area.intValue(), MaskType.ROOT_MASK.intValue()) > 0);
    }

    public static boolean inApex(int area) {
        return (maskBit(area, MaskType.ROOT_MASK.intValue()) > 0);
    }

    public static boolean inRootSurface(int area) {
        return (maskBit(area, MaskType.ROOT_SURFACE_MASK.intValue()) > 0);
    }

    public static boolean inSoftTissue(int area) {
        return (maskBit(area, MaskType.SOFT_TISSUE_MASK.intValue()) > 0);
    }

    public static boolean inRootSurface(AreaType area) {
        return (maskBit(area.intValue(), MaskType.ROOT_SURFACE_MASK.intValue()) > 0);
    }

    public static boolean inCrown(AreaType area) {
        return (maskBit(area.intValue(), MaskType.CROWN_MASK.intValue()) > 0);
    }

    public static boolean inCrown(int area) {
        return (maskBit(area, MaskType.CROWN_MASK.intValue()) > 0);
    }
}
