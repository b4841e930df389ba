/*
 * Value holder for one step of the measurement order: a tooth, a perio location and a blip flag;
 * the no-argument constructor leaves them null and 0.
 */
package sytavio.ui;

import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;

/**
 * Aux class used during measurement auto flow
 */
public class MeasurementLocator
{
    public ToothSiteType m_Tooth;
    public PerioLocType m_Location;
    public int m_BlipType;

    public MeasurementLocator(ToothSiteType nextTooth, PerioLocType nextLoc, int blipType)
    {
       
        m_Tooth = nextTooth;
        m_Location = nextLoc;
        m_BlipType = blipType;
    }

    public MeasurementLocator()
    {               
    }
}
