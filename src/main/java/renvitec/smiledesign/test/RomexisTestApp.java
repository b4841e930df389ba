/*
 * Host application adapter with fixed answers, used to run the module without a real server. Only
 * getCurrentPatient and getMainFrame return real state, taken from the public m_Patient and
 * m_Frame fields that the caller fills in, and isFeatureLicensed answers true for every id. Every
 * other query returns null, false or 0, and the listener, registration, unit and login callbacks
 * do nothing, so module code asking for proxies, users, settings or the current module receives
 * null.
 */
package renvitec.smiledesign.test;

import java.util.LinkedList;

import javax.swing.JFrame;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.iadmin.ILocalSettingsPanel;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxModule;
import belsatec.imodule.RxApplicationAdapter;
import belsatec.localunit.LocalUnit;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import sellemex.iserver.IImagingProxy;

import zendania.iserver.IRomexisProxy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class RomexisTestApp extends RxApplicationAdapter
{
    /**
     * Set by the launcher before the module initializes; returned unchanged by getMainFrame.
     */
    public JFrame m_Frame;
    /**
     * Returned unchanged by getCurrentPatient; null until the launcher assigns a patient.
     */
    public CPatient m_Patient;

    @Override
    public void loginDone(CUser user)
    {

    }


    @Override
    public boolean closePatient()
    {
        return false;
    }

    @Override
    public boolean setWorklistEntry(CWorklistEntry entry)
    {
        return false;
    }

    @Override
    public IBaseProxy getBaseProxy()
    {
        return null;
    }

    @Override
    public IImagingProxy getImagingProxy()
    {
        return null;
    }

    @Override
    public IDentalRecordProxy getDentalRecordProxy()
    {
        return null;
    }

    @Override
    public IResourceProxy getResourceProxy()
    {
        return null;
    }

    @Override
    public IDicomProxy getDicomProxy()
    {
        return null;
    }

    @Override
    public CLocalSettings getLocalSettings()
    {
        return null;
    }

    @Override
    public Device getClientWorkstation()
    {
        return null;
    }

    @Override
    public void unitConnected(LocalUnit unit)
    {

    }

    @Override
    public LocalUnit getConnectedUnit()
    {
        return null;
    }

    @Override
    public CPatient getCurrentPatient()
    {
        return m_Patient;
    }

    @Override
    public LinkedList<CUser> getUserList(boolean b)
    {
        return null;
    }

    @Override
    public boolean setActivePatient(CPatient description)
    {
        return false;
    }

    @Override
    public CUser getCurrentUser()
    {
        return null;
    }

    /**
     * Registrations are discarded, so getServiceProvider returns null even for an interface
     * registered here.
     */
    @Override
    public void registerService(Class serviceInterface, Object instance)
    {

    }

    @Override
    public Object getServiceProvider(Class serviceInterface)
    {
        return null;
    }

    @Override
    public boolean isModuleEnabled(IRxModule module)
    {
        return false;
    }

    @Override
    public boolean selectModule(IRxModule module, boolean b)
    {
       return false;
    }


    /**
     * Every feature id counts as licensed, so license-gated code paths stay reachable.
     */
    @Override
    public boolean isFeatureLicensed(int id)
    {
        return true;
    }

    /**
     * Answers 0 for every feature id.
     */
    @Override
    public int getFeatureExpirationDate(int id)
    {
        return 0;
    }

    /**
     * Both small-mode queries answer false, even after the launcher switches UITools into small X
     * and Y mode.
     */
    @Override
    public boolean isInSmallXMode()
    {
        return false;
    }

    @Override
    public boolean isInSmallYMode()
    {
        return false;
    }

    @Override
    public boolean isInPmBridgeMode()
    {
        return false;
    }

    @Override
    public JFrame getMainFrame()
    {
        return m_Frame;
    }

    @Override
    public boolean isRenderingEnabled()
    {
        return false;
    }

    @Override
    public void addAppListener(IRxAppListener listener)
    {

    }

    @Override
    public IRxModule getCurrentModule()
    {
        return null;
    }

    /**
     * Answers false although isFeatureLicensed answers true, so a caller that tries to acquire a
     * feature sees a refusal.
     */
    @Override
    public boolean acquireLicensedFeature(int feature)
    {
        return false;
    }

    @Override
    public void releaseLicensedFeature(int feature)
    {

    }

    @Override
    public CloudServicesProxyFacade getCloudServices()
    {
        return null;
    }

    @Override
    public void showBusyAnim(boolean show)
    {

    }

    @Override
    public void logout()
    {

    }

    @Override
    public IRomexisProxy getClinicProxy()
    {
        return null;
    }

    @Override
    public IUserAdminPanel getUserAdminPanel(String iconRes)
    {
        return null;
    }

    @Override
    public ILocalSettingsPanel getLocalSettingsPanel(String iconRes)
    {
        return null;
    }
}
