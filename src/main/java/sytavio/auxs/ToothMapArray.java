/*
 * Per-site table mapping each ToothSiteType to another ToothSiteType, built from four quadrant
 * rows and read by site. Row 0 fills FIRST_Q1 up to, but not including, END_Q1 in next() order,
 * and rows 1 to 3 do the same for Q2 to Q4. Sites outside those runs map to null.
 */
package sytavio.auxs;

import sytavio.enums.ToothSiteType;

public final class ToothMapArray {
    private ToothSiteType[] mValues;

    public ToothSiteType get(ToothSiteType site) {
        return mValues[site.intValue()];
    }

    /**
     * A row shorter than its quadrant's run throws ArrayIndexOutOfBoundsException; longer rows and
     * any fifth row are never read.
     */
    public ToothMapArray(ToothSiteType[][] values) {
        mValues = new ToothSiteType[ToothSiteType.size];

        int index = 0;
        for (ToothSiteType q1Site = ToothSiteType.FIRST_Q1; q1Site != ToothSiteType.END_Q1; q1Site = (ToothSiteType)q1Site.next(), index++) {
            mValues[q1Site.intValue()] = values[0][index];
        }
        index = 0;
        for (ToothSiteType q2Site = ToothSiteType.FIRST_Q2; q2Site != ToothSiteType.END_Q2; q2Site = (ToothSiteType)q2Site.next(), index++) {
            mValues[q2Site.intValue()] = values[1][index];
        }
        index = 0;
        for (ToothSiteType q3Site = ToothSiteType.FIRST_Q3; q3Site != ToothSiteType.END_Q3; q3Site = (ToothSiteType)q3Site.next(), index++) {
            mValues[q3Site.intValue()] = values[2][index];
        }
        index = 0;
        for (ToothSiteType q4Site = ToothSiteType.FIRST_Q4; q4Site != ToothSiteType.END_Q4; q4Site = (ToothSiteType)q4Site.next(), index++) {
            mValues[q4Site.intValue()] = values[3][index];
        }
    }
}
