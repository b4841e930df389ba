/*
 * Builds an ordered list of measurement locators from two parallel code strings, filled once in
 * the constructor and afterwards only searched by next.
 */
package sytavio.ui;

import java.util.LinkedList;
import java.util.ListIterator;

import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;

/**
 * Aux class used during measurement auto flow
 */
public class MeasurementOrder
{
    private LinkedList m_List = new LinkedList();//linked list of MeasurementLocator

    /**
     * Linear search from the start that returns the entry after the first match which is not last,
     * else null; with (18,DB),(17,MB), next(18,DB) gives (17,MB) and next(17,MB) gives null.
     */
    public MeasurementLocator next(ToothSiteType tooth, PerioLocType loc)
    {
        ListIterator i = m_List.listIterator();
        while (i.hasNext())
        {
            MeasurementLocator t = (MeasurementLocator) i.next();
            if (t.m_Location == loc && t.m_Tooth == tooth)
                if (i.hasNext())
                {
                    t = (MeasurementLocator) i.next();
                    return t;
                }
        }
        return null;
    }

    /**
     * t holds two-digit FDI codes and l holds two-letter location codes at the same offsets. A
     * "**" after a code in t sets the blip and skips two characters in both strings, so t="18**17"
     * with l="DBxxMB" yields (18,DB,1),(17,MB,0). An unknown location code throws
     * IllegalArgumentException.
     */
    public MeasurementOrder(String t, String l)
    {
       
        int i = 0;
        while (i < t.length())
        {
            String st = t.substring(i, i + 2);
            String sl = l.substring(i, i + 2);
            i += 2;
            PerioLocType loc = null;
            if (sl.equals("DB"))
                loc = PerioLocType.PERIO_DB;
            if (sl.equals("XB"))
                loc = PerioLocType.PERIO_B;
            if (sl.equals("MB"))
                loc = PerioLocType.PERIO_MB;
            if (sl.equals("DL"))
                loc = PerioLocType.PERIO_DL;
            if (sl.equals("XL"))
                loc = PerioLocType.PERIO_L;
            if (sl.equals("ML"))
                loc = PerioLocType.PERIO_ML;
            if (sl.equals("XM"))
                loc = PerioLocType.PERIO_M;
            if (sl.equals("XD"))
                loc =  PerioLocType.PERIO_D;
            if (loc == null)
                throw new IllegalArgumentException();
            int blip = 0;
            //a following "**" marks the location with a blip
            if (t.startsWith("**", i))
            {
                blip = 1;
                i += 2;
            }              
            ToothSiteType tn = Mouth.fromFDICode(Integer.parseInt(st));           
            m_List.add(new MeasurementLocator(tn, loc, blip));
        }
    }
}
