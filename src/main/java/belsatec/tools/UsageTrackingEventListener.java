/*
 * Reports patient, user and module changes to usage tracking. patientChanged and userChanged
 * compare the new object with the last one seen, by person ID. Only on an open, a switch to a
 * different person or a close do they call the base proxy's session tracking and then log the
 * change through UsageTrackingTools. moduleChanged sends a page view on every call, and
 * setBaseProxy must be called before the first patient or user event for session calls to reach a
 * proxy.
 */
package belsatec.tools;

import java.rmi.RemoteException;

import belsatec.imodule.IRxAppListener;
import belsatec.localunit.LocalUnit;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class UsageTrackingEventListener implements IRxAppListener {  
   
    /**
     * Last patient and user passed in; they decide whether a call counts as an open, a switch, a
     * close or a repeat.
     */
    private CPatient m_CurrentPatient;
    private CUser m_CurrentUser;
    private IBaseProxy m_BaseProxy;
    
    int m_PatientSessionID = 0;
    
    @Override 
    public void patientChanged(CPatient patient){  	
        // A patient after none counts as opened, a different person ID as changed, and null after
        // a patient as all closed; the same ID again, or null after null, reports nothing.
        boolean isPatient = false;
        if(patient != null){
            isPatient = true;
            if(m_CurrentPatient != null){                
                if(patient.getPersonID() != m_CurrentPatient.getPersonID()){
                    
                    // Proxy failures, remote or otherwise, are only logged, so the
                    // UsageTrackingTools call below and the state update still happen.
                    try {                        
                        m_BaseProxy.trackPatientSession(isPatient);
                    } catch (RemoteException e) {
                        RxLogWriter.LOG.catching(e);
                    } catch (Exception e) {
                        RxLogWriter.LOG.catching(e);
                    }                    
                    UsageTrackingTools.trackChange("Patient changed ");
                }
            }else{
                try {                    
                    m_BaseProxy.trackPatientSession(isPatient);
                } catch (RemoteException e) {
                    RxLogWriter.LOG.catching(e);
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }                
                UsageTrackingTools.trackChange("Patient opened ");
            }
        }
        else{
            if(m_CurrentPatient != null){
                isPatient = false;
                try {                    
                    m_BaseProxy.trackPatientSession(isPatient);
                } catch (RemoteException e) {
                    RxLogWriter.LOG.catching(e);
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }          
                UsageTrackingTools.trackChange("All patients closed  ");
            }              
        }
        // Stored on every call, even when nothing was reported, so the next comparison is made
        // against the latest object.
        m_CurrentPatient = patient;    
        
    }
    
    @Override
    public void userChanged(CUser user){
        // Same pattern as for patients; the username goes with each session call, and a logout
        // sends "-1" in its place.
        boolean isUser = false;
        if(user != null){
            isUser = true;
            if(m_CurrentUser != null){                
                if(user.getPersonID() !=  m_CurrentUser.getPersonID()){                    
                    try {                        
                        m_BaseProxy.trackUserSession(isUser, user.getUser().getUsername());
                    } catch (RemoteException e) {
                        RxLogWriter.LOG.catching(e);
                    } catch (Exception e) {
                        RxLogWriter.LOG.catching(e);
                    }
                    
                    // Logged with the new user's person ID.
                    UsageTrackingTools.trackChange(user.getPersonID(), "User changed. Current user");
                    
                }               
            }else{
                // Set before reporting so the login line below can read its person ID; it is
                // assigned again after the branch.
                m_CurrentUser = user;
                try {                    
                    m_BaseProxy.trackUserSession(isUser, user.getUser().getUsername());
                } catch (RemoteException e) {
                    RxLogWriter.LOG.catching(e);
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
                UsageTrackingTools.trackChange(m_CurrentUser.getPersonID(), "User logged in. Current user");
            }
            m_CurrentUser = user;
        }else{
            if(m_CurrentUser != null){
                isUser = false;   
                try {
                    m_BaseProxy.trackUserSession(isUser, "-1");
                } catch (RemoteException e) {
                    RxLogWriter.LOG.catching(e);
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
                
                UsageTrackingTools.trackChange("No user logged in  ");
                // Clearing the stored user makes the next non-null user count as a login.
                m_CurrentUser = null;
            }
        }
    }   

    /**
     * Unit connections are not tracked.
     */
    @Override
    public void dentalUnitConnected(LocalUnit unit) {
    }
    
    public void setBaseProxy(IBaseProxy baseProxy){
        m_BaseProxy = baseProxy;
    }

    @Override
    public void moduleChanged(String moduleName) {
        // A page view goes out on every module change, with no comparison against the previous
        // module.
        UsageTrackingTools.sendPageView(moduleName, false);
    }
}
