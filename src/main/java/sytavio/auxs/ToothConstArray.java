/*
 * Fixed table holding one int per ToothSiteType, filled from four quadrant rows and read by site.
 * Row q of the constructor's argument feeds the sites from FIRST_Q(q+1) up to, but not including,
 * END_Q(q+1), in next() order. Sites outside those runs keep 0.
 */
package sytavio.auxs;

import sytavio.enums.ToothSiteType;

public final class ToothConstArray {
   private int[] m_Values;

   public int get(ToothSiteType site) {
      return m_Values[site.intValue()];
   }

   /**
    * Each row needs at least as many entries as its quadrant has sites. values[1][0] lands in
    * FIRST_Q2's slot, and extra entries or rows are ignored.
    */
   public ToothConstArray(int[][] values) {
      m_Values = new int[ToothSiteType.size];

      int index = 0;
      for (ToothSiteType q1Site = ToothSiteType.FIRST_Q1; q1Site != ToothSiteType.END_Q1; q1Site = (ToothSiteType)q1Site.next(), index++) {
         m_Values[q1Site.intValue()] = values[0][index];
      }
      index = 0;
      for (ToothSiteType q2Site = ToothSiteType.FIRST_Q2; q2Site != ToothSiteType.END_Q2; q2Site = (ToothSiteType)q2Site.next(), index++) {
         m_Values[q2Site.intValue()] = values[1][index];
      }
      index = 0;
      for (ToothSiteType q3Site = ToothSiteType.FIRST_Q3; q3Site != ToothSiteType.END_Q3; q3Site = (ToothSiteType)q3Site.next(), index++) {
         m_Values[q3Site.intValue()] = values[2][index];
      }
      index = 0;
      for (ToothSiteType q4Site = ToothSiteType.FIRST_Q4; q4Site != ToothSiteType.END_Q4; q4Site = (ToothSiteType)q4Site.next(), index++) {
         m_Values[q4Site.intValue()] = values[3][index];
      }
   }
}
