/*
 * Holds one shared pair of X-ray radiology panel and radiology controller, built from the
 * application's dental-record service. createModule builds the instance once. Its constructor
 * registers the controller as an image-load listener, hands it the overview listener, then builds
 * the panel. If the service is missing or does not give a DentalRecord, or anything throws, the
 * instance still exists but both getters return null. getInstance returns null until createModule
 * has run.
 */
package renvitec.module;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.MultiImageFrame;

import sytavio.radiology.RadiologyController;
import sytavio.ui.DentalRecord;

import renvitec.ui.RadiologyPanel;
import renvitec.ui.RadiologyPanelXray;

import ralradex.tools.RxLogWriter;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.IImagingServices;

public class RadiologyModule
{
    private DentalRecord m_DR;

    private RadiologyPanelXray m_2dRadiologyPanel;
    private RadiologyController m_radController;

    private static RadiologyModule m_Instance;

    /**
     * Every failure is logged rather than thrown, so callers must check the getters for null.
     */
    private RadiologyModule(IRxApplication app, IImagingServices imgServices, MultiImageFrame xrayModuleImgFrame, IImgOverviewListener overview)
    {
        try
        {
            Object drServices = app.getServiceProvider( IDentalRecordServices.class );


            // Only a missing service is logged; a record that is null or not a DentalRecord leaves
            // the fields null without a log entry.
            if (drServices != null)
            {
                Object o = ( (IDentalRecordServices) drServices ).getDentalRecord();

                if (o != null && o instanceof DentalRecord)
                {
                    m_DR = (DentalRecord) o;
                    m_radController = RadiologyController.getInstance();
                    // Without image services the controller is still created, just not notified of
                    // image loads.
                    if ( imgServices != null )
                    {
                        imgServices.registerImageLoadListener(m_radController);
                    }
                    m_radController.addResources(overview);
                    m_2dRadiologyPanel = new RadiologyPanelXray(m_DR, xrayModuleImgFrame);

                }
            }
            else
            {
                RxLogWriter.LOG.info("RadiologyModule: cannot initialize, Dental Record missing!");
            }
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.error("RadiologyModule: failed to create Module: ",e);
        }
    }

    public static void createModule(IRxApplication app, IImagingServices imgServices, MultiImageFrame xrayModuleImgFrame, IImgOverviewListener overview)
    {
        // Later calls keep the first instance and ignore their arguments.
        if ( m_Instance == null )
            m_Instance = new RadiologyModule(app, imgServices, xrayModuleImgFrame, overview);

    }


    public static RadiologyModule getInstance()
    {
        return m_Instance;
    }



    public RadiologyPanel getXrayRadiologyPanel()
    {
        return m_2dRadiologyPanel;
    }

    public RadiologyController getRadiologyController()
    {
        return m_radController;
    }

}
