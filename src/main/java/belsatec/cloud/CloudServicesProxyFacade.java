/*
 * Keeps a client-side copy of the cloud case list and passes most other calls on to a remote
 * ICloudServices that it gets from the ICloudConnectionProxy. Each remote call catches its
 * exceptions, logs them and returns a fallback such as null, 0, false or a negative code instead
 * of throwing. parseCloudCases pulls the server list and merges each entry into m_cloudCasesList
 * by case id, hooking transfer listeners for statuses 21, 22 and 26. recreateCaselistCaches then
 * links the cases by prior case id into multi-cases and multi-case chains, held in
 * m_multiCaseChainList and the case-id lookup m_multiCaseChainsLUT. Registered
 * ICloudCaselistWorker objects are notified, mostly on background threads, and setAuthenticated
 * swaps the remote service when the user changes.
 */
package belsatec.cloud;

import java.io.File;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;

import ralradex.cloud.CloudConstants;
import ralradex.cloud.CloudResponseCarrier;
import ralradex.cloud.ICloudCaselistWorker;
import ralradex.stream.SerializableRmiInputStream;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.ITransferInfo;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudChangeListener;
import sellemex.cloud.CloudContact;
import sellemex.iserver.ICloudConnectionProxy;
import sellemex.iserver.ICloudServices;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CloudMultiCaseChain;
import sellemex.types.SerializableCloudCaseList;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;

public class CloudServicesProxyFacade implements Serializable
{
    /**
     * Application that supplies the current user in initCloudConnections and is handed to each
     * CloudLoginDlg.
     */
    IRxApplication m_App;
    /**
     * Source of per-user ICloudServices instances, and the object that performs re-authentication
     * when the service object stays the same.
     */
    private ICloudConnectionProxy m_CloudConnectionProxy;
    /**
     * Current remote service; the constructor sets it and setAuthenticated replaces it. Most
     * delegating methods call it without a null check, so a null service ends in their catch block
     * and they return their fallback value.
     */
    private ICloudServices    m_CloudServices;
    
    /**
     * Server snapshot of the case list. getCloudCasesBaseList fetches it again only while it is
     * null or empty, and setAuthenticated resets it to null when the user changes.
     */
    SerializableCloudCaseList m_serverCloudCaseList = null;
    
    // all cases
    Map<String, CCloudCase> m_cloudCasesList;
    /**
     * Maps the non-empty case id of every sub-case in every chain to that chain.
     * recreateCaselistCaches rebuilds it from scratch, and getCloudCaseChain reads it.
     */
    HashMap<String, CloudMultiCaseChain> m_multiCaseChainsLUT;
    /**
     * One entry per root multi-case. Each rebuild assigns a new list, so a list handed out earlier
     * by getCloudMultiCaseChains keeps its old contents.
     */
    ArrayList<CloudMultiCaseChain> m_multiCaseChainList;
    /**
     * Chain being put together for the current patient. getActiveCloudCaseChain creates it lazily
     * and replaces it when the patient differs; a user switch in setAuthenticated removes its
     * unfinished case and clears it.
     */
    CloudMultiCaseChain m_activeMultiCaseChain;
    
    /**
     * Listeners added by addCaselistWorker. Every iteration in this class runs inside
     * synchronized(m_caseListWorkers). A worker is dropped when one of its callbacks throws, or
     * during re-authentication when it no longer reports alive.
     */
    volatile ArrayList<ICloudCaselistWorker> m_caseListWorkers;
    
    /**
     * Only one owner is held; refreshCloudTileowner does nothing while this is null.
     */
    ICloudTileOwner m_cloudTileOwner;
    
    
    /**
     * Maps internal status codes to display labels. It is filled once by the static block and
     * passed to every new CCloudCase so that the case can derive its status text.
     */
    public static final HashMap<Integer, String> STATUS_LABELS_MAP = new HashMap<Integer, String>();
    
    
    /**
     * The case map is wrapped with Collections.synchronizedMap, so single puts and gets are
     * atomic. Loops over the map still lock its monitor explicitly, because iterating the wrapper
     * needs that.
     */
    public CloudServicesProxyFacade(IRxApplication app, ICloudConnectionProxy cloudConnectionProxy)
    {
       try 
       {
          m_cloudCasesList = Collections.synchronizedMap(new HashMap<String, CCloudCase>());
          m_serverCloudCaseList = null;   
          m_App = app;
          m_CloudConnectionProxy = cloudConnectionProxy;
          m_caseListWorkers = new ArrayList<ICloudCaselistWorker>();
          // Called last, so the map, the application, the proxy and the worker list are already
          // set even if this remote call throws.
          m_CloudServices = m_CloudConnectionProxy.getCloudServices();
          
       } 
       catch (RemoteException e) {RxLogWriter.LOG.catching(e);
       }
       catch (Exception e)
       {
          // Exceptions are only logged, so construction always finishes. A failure in
          // getCloudServices leaves m_CloudServices unassigned.
          RxLogWriter.LOG.catching(e);
       }
    }
    
    /**
     * Takes one of two paths. If the current person's cloud user name is not authenticated, it
     * runs the full dialog login; otherwise it only checks the keys. Only when that succeeds does
     * it ask the server to refresh its cases, returning true. getCurrentUser and its CPerson are
     * dereferenced at once, so both must be non-null.
     */
    public boolean initCloudConnections(boolean showLoginDlg)
    {
        RxLogWriter.LOG.debug("initCloudConnections");

        // get auth on client
        CUser currentUser = m_App.getCurrentUser();
        boolean loginAndKeysOk = true;
        
        // isAuthenticated also returns false when no service is set or the remote call fails, so
        // both of those cases take the full login path.
        if (!isAuthenticated(currentUser.getCPerson().getCloudUserName()))
        {
           CloudLoginDlg cloudLogin = new CloudLoginDlg(m_App, currentUser, ResBase.L_CLOUD_LOGIN, true);
           cloudLogin.showLoginDlg(showLoginDlg);
           
           cloudLogin.connectCloud();
           
           // The result comes from the dialog after connectCloud has run, so it covers both the
           // login and the key check done there.
           loginAndKeysOk = cloudLogin.isConnectionOk();
           // The dialog is hidden whatever the result, so a failed login does not leave it open.
           cloudLogin.setVisible(false);
        }
        else
        {
           CloudLoginDlg cloudLogin = new CloudLoginDlg(m_App, currentUser, ResBase.L_CLOUD_LOGIN, true);
           cloudLogin.showLoginDlg(showLoginDlg);
           
           // check keys
           loginAndKeysOk = cloudLogin.checkCloudKeys();
           // Here only the keys are checked; no new connection is made for an already
           // authenticated user.
           cloudLogin.setVisible(false);
        }
        
        if (loginAndKeysOk)
        {
           // Only triggers the refresh on the server; this method does not call parseCloudCases,
           // so the local lists are not rebuilt here.
           updateCloudCases();
           return true;
        }
        
        return false;
    }
    
    /**
     * Synchronized on the facade, like parseCloudCase, so two parses cannot interleave. The nested
     * parseCloudCase calls re-enter the same monitor.
     */
    public synchronized void parseCloudCases()
    {
       RxLogWriter.LOG.debug("parseCloudCases: fetch server lists...");
       // Returns the cached server snapshot when it is non-empty, so repeated parses work on the
       // same list until setAuthenticated clears the cache.
       SerializableCloudCaseList baseCaseObjs = getCloudCasesBaseList();
       
       // A null list (remote failure) or an empty one returns early. In that case the chains are
       // not rebuilt and no worker or tile is notified.
       if (baseCaseObjs == null || baseCaseObjs.isEmpty())
       {
          RxLogWriter.LOG.info("No Cloud case base list were available on server...");
          return;
       }
       
       RxLogWriter.LOG.debug("parseCloudCases ... "+baseCaseObjs.size());
       
       // setAuthenticated replaces the map but never sets it to null, so this guard only matters
       // if the constructor failed before assigning it.
       if (m_cloudCasesList == null)
          m_cloudCasesList = Collections.synchronizedMap(new HashMap<String, CCloudCase>());
       
       boolean ul_or_dl_in_progress = false;
       
       try
       {
          // Passes rearrangeLUT=false so that the chains are rebuilt once, in the finally block,
          // instead of once per new case.
          for (int i=0; i < baseCaseObjs.size(); i++)
          {
             CCloudCaseBase baseCaseObj = baseCaseObjs.get(i);
             // The try wraps the whole loop, so an exception on one entry skips all entries after
             // it. The finally block still rebuilds the chains from whatever was merged.
             parseCloudCase(baseCaseObj, false);
          }
       }
       catch (Exception e)
       {
          RxLogWriter.LOG.info("Exception C "+e.getClass()+" occurred while reading case infos.");
          RxLogWriter.LOG.catching(e);
       }
       finally
       {
          // Runs in finally so the chain caches always match the map. It returns true when any
          // case is at status 22 or 26.
          ul_or_dl_in_progress = recreateCaselistCaches();
       }
       
       if (m_cloudCasesList.isEmpty())
          RxLogWriter.LOG.debug("(DEBUG) cloud case list empty!!!");
       
       //if i had an upload in progress, i must do the full cloudcases list refresh
       if (ul_or_dl_in_progress)
          addSentCaseOnThisClientActor();
       else
          refreshCloudTileowner();
       
       RxLogWriter.LOG.debug("parseCloudCases DONE");
    }
    
    /**
     * Called after parses and after a service swap so that the tile reflects the current case
     * list.
     */
    public void refreshCloudTileowner()
    {
        if (m_cloudTileOwner != null)
           m_cloudTileOwner.refreshCloudTile();
    }
    
    /**
     * Matches the server entry to a known case by file name, ignoring case. A known case is
     * updated in place and gets its status text derived again; otherwise a new CCloudCase is built
     * with the status label map. Returns true whenever no case with that file name was known, even
     * when the new case is obsolete and so is never added to the map.
     */
    public synchronized boolean parseCloudCase(CCloudCaseBase baseCaseObj, boolean rearrangeLUT)
    {
       // Linear scan over every known case. The lookup goes by file name, while the map stores
       // cases by case id.
       CCloudCase cCase = getCloudCaseListObj(baseCaseObj.getFileName());
       //either we had a round where list was added with new or with old/existing cases
       boolean isNewCase = false;
       if (cCase != null)
       {
          cCase.setValues(baseCaseObj);
          // setValues may change the status, so the label text is derived again from
          // STATUS_LABELS_MAP.
          cCase.deriveStatusText();
       }
       else
       {
          cCase = new CCloudCase(baseCaseObj, STATUS_LABELS_MAP);
          isNewCase = true;
       }
       
       //let's check status and hook listener to properly upload or download
       if (cCase.isCaseObsolete()) 
       {
          //Dont hook, dont list obsolete cases
       }
       else
       {
          // 21 = case created, 22 = upload in progress, 26 = download in progress
          if (cCase.getInternalStatus() != 22 && cCase.getInternalStatus() != 21)
          {
             // Covers every status other than 21 and 22. Only status 26 (download) with no
             // listener attached yet tries a download hook; other statuses need no listener.
             // Because of the && order, the remote hook call happens only when both earlier checks
             // pass.
             if (cCase.getInternalStatus() == 26 && !cCase.isListeningTransfer() && hookListenerToDownload(cCase))
                RxLogWriter.LOG.debug("Hooked to a download... " + cCase.getFileName());
          }
          else
          {
             // Branch for statuses 21 (created) and 22 (upload in progress); both need an upload
             // listener.
             boolean isHooked = false;
             if (!cCase.isListeningTransfer())
             {
                // hookListenerToUpload sets the case's listening flag to the hook result, so a
                // failed hook leaves the flag false and the next parse tries again.
                if (hookListenerToUpload(cCase))
                {
                   RxLogWriter.LOG.debug("Added to list and hooked to upload... " + cCase.getFileName());
                   isHooked = true;
                }
             }
             else
             {
                // A listener attached earlier counts as hooked, so a case still at 21 is promoted
                // in the step below as well.
                RxLogWriter.LOG.debug("WAS already hooked to upload... " + cCase.getFileName());
                isHooked = true;
             }
             
             // Example: a case at 21 whose upload hook succeeds becomes 22. This changes only the
             // local object; unlike updateInternalStatus, the server is not told.
             if (isHooked && cCase.getInternalStatus() == 21)
                cCase.setInternalStatus(22);
          }
          
          // Only new, non-obsolete cases are added. Existing ones were updated in place above and
          // are already in the map.
          if (isNewCase)
          {
             // Locks the map's own monitor, the same one that recreateCaselistCaches and
             // getCloudCaseListObj use for iteration. When rearrangeLUT is true, the nested
             // rebuild re-enters this lock.
             synchronized (m_cloudCasesList) 
             {
                addCaseToMapAndLUT(cCase, rearrangeLUT);
                // Starts the delayed worker notification; several new cases within the delay end
                // in a single notification.
                addSentCaseOnThisClient(cCase);
             }
          }
       }
       
       return isNewCase;
    }
    
    /**
     * The case is stored under its case id, so a second case with the same id replaces the first.
     * A null case is ignored.
     */
    private void addCaseToMapAndLUT(CCloudCase cloudCase, boolean rearrangeLUT)
    {
      if (cloudCase == null) return;
      String caseId = cloudCase.getCaseId();
      
      m_cloudCasesList.put(caseId, cloudCase);
      // With rearrangeLUT, every single add rebuilds all chains. parseCloudCases avoids this cost
      // by passing false and rebuilding once at the end.
      if (rearrangeLUT)
         recreateCaselistCaches();
    }
    
    // returns true if any of the cases is uploading or downloading
    private boolean recreateCaselistCaches()
    {
       boolean ul_or_dl_in_progress = false;
       
       // Works in three passes. It splits cases into roots and successors by prior case id,
       // follows successors from each root to form multi-cases, then links multi-cases into chains
       // the same way. The two fields get fresh empty collections before they are filled.
       m_multiCaseChainsLUT = new HashMap<String, CloudMultiCaseChain>();
       m_multiCaseChainList = new ArrayList<CloudMultiCaseChain>();
       
       List<CCloudCase> mainCases = new ArrayList<CCloudCase>();
       HashMap<String, CCloudCase> allSubCases = new HashMap<String, CCloudCase>();
       synchronized (m_cloudCasesList)
       {
          // Iterating a synchronized map's key set needs its monitor held. A put from
          // parseCloudCase waits here until the whole pass is done.
          for (String caseId : m_cloudCasesList.keySet())
          {
             CCloudCase caseObj = m_cloudCasesList.get(caseId);
             // A master case is always a root, even when it has a prior case id. That prior id is
             // used later, in the multi-case layer, to join chains.
             if (caseObj.isMasterCase())
                mainCases.add(caseObj);
             else if (caseObj.getPriorCaseId() == null || caseObj.getPriorCaseId().isEmpty())
                mainCases.add(caseObj);
             else if (allSubCases.containsKey(caseObj.getPriorCaseId()))
             {
                RxLogWriter.LOG.debug("Exception: duplicate priorcase id entry found, this case: "+caseObj.getCaseId());
                mainCases.add(caseObj);
             }
             else
                allSubCases.put(caseObj.getPriorCaseId(), caseObj);
             
             // upload (22) or download (26) in progress
             if (caseObj.getInternalStatus() == 22 ||
                 caseObj.getInternalStatus() == 26)
             {
                // Any case at 22 or 26 sets the flag, which tells parseCloudCases to notify the
                // workers at once instead of only refreshing the tile.
                ul_or_dl_in_progress = true;
                RxLogWriter.LOG.debug("UL / DL in progress -> refresh list with new objects");
             }
          }
       }
       
       // now put together the multi-case scenarios
       List<CCloudMultiCase> mainMultiCases = new ArrayList<CCloudMultiCase>();
       HashMap<String, CCloudMultiCase> allSubMultiCases = new HashMap<String, CCloudMultiCase>();
       // check for sub-cases per case
       for (CCloudCase mainCase : mainCases)
       {
          // Gives the root followed by each successor in order.
          ArrayList<CCloudCase> multiCaseObjs = fetchMulticasePartsRecursively(mainCase, allSubCases);
          CCloudMultiCase newMultiCase = new CCloudMultiCase(multiCaseObjs);
          
          // The first sub-case is the root case. Its prior id is empty for an ordinary root, and
          // may be set for a master case that continues another multi-case.
          String multiCasePriorId = newMultiCase.getFirstSubCase().getPriorCaseId();
          
          if (multiCasePriorId == null || multiCasePriorId.isEmpty())
          {
             // No prior id means this multi-case starts a chain of its own.
             mainMultiCases.add(newMultiCase);
             continue;
          }
          else
          {
             // Same duplicate rule as for single cases: a second multi-case naming the same prior
             // id is kept as a separate chain start.
             if (allSubMultiCases.containsKey(multiCasePriorId))
             {
                RxLogWriter.LOG.debug("Exception: duplicate priorcase id entry found, this maincase: "+newMultiCase.getFirstSubCase().getCaseId());
                mainMultiCases.add(newMultiCase);
                continue;
             }
             allSubMultiCases.put(multiCasePriorId, newMultiCase);
          }
       }
       
       // now add multicase chains
       for (CCloudMultiCase mainMultiCase : mainMultiCases)
       {
          // Follows continuations from each chain start to build the ordered list of multi-cases.
          ArrayList<CCloudMultiCase> multiCaseChainObjs = fetchMulticaseChainPartsRecursively(mainMultiCase, allSubMultiCases);
          CloudMultiCaseChain newMultiCaseChain = new CloudMultiCaseChain(multiCaseChainObjs);
          
          // build the multi case chain LUT
          for (CCloudMultiCase subMultiCase : multiCaseChainObjs)
          {
             for (CCloudCase subCase : subMultiCase.getSubCases())
             {
                // Sub-cases without an id are left out, so the lookup never has a null or empty
                // key and getCloudCaseChain cannot match them.
                if (subCase.getCaseId() == null || subCase.getCaseId().isEmpty())
                   continue;
                m_multiCaseChainsLUT.put(subCase.getCaseId(), newMultiCaseChain);
             }
          }
          
          // Each chain start yields exactly one chain in the list, whatever its length.
          m_multiCaseChainList.add(newMultiCaseChain);
       }
       
       return ul_or_dl_in_progress;
    }
    
    // helper function recursion
    private ArrayList<CCloudCase> fetchMulticasePartsRecursively(CCloudCase mainCase, HashMap<String, CCloudCase> allSubCases)
    {
       // Recursion depth equals the number of linked cases. Example: successors {R→S, S→T} give
       // [R, S, T] for root R. A successor is found by looking up the current case's id among the
       // prior ids.
       ArrayList<CCloudCase> subCasesFromFirstToLast = new ArrayList<CCloudCase>();
       subCasesFromFirstToLast.add(mainCase);
       
       // is there a next case?
       CCloudCase nextCaseObj = allSubCases.get(mainCase.getCaseId());
       if (nextCaseObj != null)
       {
          subCasesFromFirstToLast.addAll(fetchMulticasePartsRecursively(nextCaseObj, allSubCases));
       }
       
       return subCasesFromFirstToLast;
    }
    
    // helper function recursion --- alternative second layer 
    private ArrayList<CCloudMultiCase> fetchMulticaseChainPartsRecursively(CCloudMultiCase priorCase, HashMap<String, CCloudMultiCase> allSubMultiCases)
    {
       // The next multi-case is the one whose first sub-case names, as its prior id, the latest
       // sub-case of the current multi-case. Example: multi-case [M1, M2] continues with the
       // multi-case whose root has prior id M2.
       ArrayList<CCloudMultiCase> subCasesFromFirstToLast = new ArrayList<CCloudMultiCase>();
       subCasesFromFirstToLast.add(priorCase);
       
       // is there a next case?
       CCloudMultiCase nextCaseObj = allSubMultiCases.get(priorCase.getLatestSubCase().getCaseId());
       if (nextCaseObj != null)
       {
          subCasesFromFirstToLast.addAll(fetchMulticaseChainPartsRecursively(nextCaseObj, allSubMultiCases));
       }
       
       return subCasesFromFirstToLast;
    }
    
    /**
     * 0 means no notification thread is running. Calls made while the thread sleeps only increase
     * the count.
     */
    int m_updateWaiting = 0;
    /**
     * Delay in milliseconds before the queued notification runs.
     */
    long SLEEP_BEFORE_UPD = 2000;
    
    // status code to label text
    static
    {
       // The labels are built from ResBase constants when the class loads. Codes 21 to 37 each get
       // a label, plus CloudConstants.ISTATUS_UPDATING_STATUS; some labels join two constants with
       // " - ".
       STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_UPDATING_STATUS,
          ResBase.L_UPDATING_STATUS+"...");
       STATUS_LABELS_MAP.put(21,
          ResBase.L_CASE_CREATED);
       STATUS_LABELS_MAP.put(22,
          ResBase.L_UPLOAD_IN_PROGRESS);
       STATUS_LABELS_MAP.put(23,
          ResBase.L_UPLOADED);
       STATUS_LABELS_MAP.put(24,
          ResBase.L_UPLOAD_FAILED);
       STATUS_LABELS_MAP.put(25,
          ResBase.L_DOWNLOADABLE);
       STATUS_LABELS_MAP.put(26,
          ResBase.L_DOWNLOAD_IN_PROGRESS);
       STATUS_LABELS_MAP.put(27,
          ResBase.L_DOWNLOAD_FAILED);
       STATUS_LABELS_MAP.put(28,
          ResBase.L_DOWNLOADED);
       STATUS_LABELS_MAP.put(29,
    	  ResBase.L_READY_TO_IMPORT+" - "+ResBase.L_NEW);
       STATUS_LABELS_MAP.put(30,
          ResBase.L_IMPORTING_DATA+"...");
       STATUS_LABELS_MAP.put(31,
          ResBase.L_READY_TO_OPEN);
       STATUS_LABELS_MAP.put(32,
          ResBase.L_READY_TO_OPEN+" - "+ResBase.L_DELETED_IN_CLOUD);
       STATUS_LABELS_MAP.put(33,
          ResBase.L_DELETED_IN_CLOUD);
       STATUS_LABELS_MAP.put(34,
          ResBase.L_OBSOLETE);
       STATUS_LABELS_MAP.put(35,
          ResBase.L_UPLOAD_FAILED+" - "+ResBase.L_WAITING_FOR_RETRY);
       STATUS_LABELS_MAP.put(36,
          ResBase.L_DOWNLOADED_BY_RECEIVER);
       STATUS_LABELS_MAP.put(37,
          ResBase.L_UPLOADED+" - "+ResBase.L_DELETED_IN_CLOUD);
    }
    
    /**
     * Debounces worker notification. The first call starts a thread that sleeps 2000 ms, resets
     * the counter to 0 and notifies all workers once. Calls during the sleep only increase the
     * counter, and since it is 0 after the sleep, the loop runs once. Example: three new cases
     * within 2 s give one thread and one updateCloudCasesTableAddOne per worker. The case argument
     * is not read.
     */
    public void addSentCaseOnThisClient(CCloudCase cCaseBase)
    {
       if (m_updateWaiting == 0)
       {
       m_updateWaiting = 1;
       Thread updThread = new Thread ()
       {
          public void run()
          {
             RxLogWriter.LOG.debug("Cloud CSPF: add cases to client Thread starting...");
             while(m_updateWaiting > 0)
             {
                //dont add cases unless there's a long enough delay
                try 
                {
                   // An interrupt is only logged; the notification still runs after it.
                   Thread.sleep(SLEEP_BEFORE_UPD);
                } 
                catch (InterruptedException e) {
                   RxLogWriter.LOG.catching(e);
                } 
                
                RxLogWriter.LOG.info("Cloud CSPF: add cases to client Thread continuing after delay... "+m_updateWaiting);
                
                //there is the timeout, no more waits
                m_updateWaiting = 0;
                // Runs on the delay thread, not on the thread that added the case.
                addSentCaseOnThisClientActor();            
             }
             RxLogWriter.LOG.debug("Cloud CSPF: add cases to client Thread ending... "+m_updateWaiting);
          }
       };
       updThread.start();
       }
       else m_updateWaiting++;
    }
    
    /**
     * Runs synchronously on the calling thread while holding the worker lock. A worker whose
     * callback throws is removed through the iterator, which is how the list can be changed during
     * the loop.
     */
    private void addSentCaseOnThisClientActor()
    {
       // notify all case list workers
       synchronized (m_caseListWorkers)
       {
          Iterator<ICloudCaselistWorker> listenerIterator = m_caseListWorkers.iterator();
          while (listenerIterator.hasNext())
          {
             ICloudCaselistWorker listWorker = listenerIterator.next();
             try
             {
                listWorker.updateCloudCasesTableAddOne();
             }
             catch (Exception e)
             {
                RxLogWriter.LOG.catching(e);
                listenerIterator.remove();
             }
          }
       }
    }
    
    /**
     * Starts a new thread for each call, so the caller does not wait. That thread holds the worker
     * lock for the whole pass and removes workers that throw.
     */
    private void updateCasesListOnThisClient()
    {
       Thread syncCaseToLocalListThread = new Thread ()
       {
          public void run()
          {
             synchronized (m_caseListWorkers)
             {
                Iterator<ICloudCaselistWorker> listenerIterator = m_caseListWorkers.iterator();
                while(listenerIterator.hasNext())
                {
                   ICloudCaselistWorker listWorker = listenerIterator.next();
                   try
                   {
                      listWorker.updateCloudCases();
                   }
                   catch (Exception e)
                   {
                      RxLogWriter.LOG.catching(e);
                      listenerIterator.remove();
                   }
                }           
             }
          }
       };
       
       syncCaseToLocalListThread.start();
    }
    
    /**
     * Same pattern as updateCasesListOnThisClient, but asks each worker to close its open cloud
     * cases. setAuthenticated uses it before clearing the caches on a user switch.
     */
    private void closeOpenCasesOnThisClient()
    {
       Thread syncCaseToLocalListThread = new Thread ()
       {
          public void run()
          {
             synchronized (m_caseListWorkers)
             {
                Iterator<ICloudCaselistWorker> listenerIterator = m_caseListWorkers.iterator();
                while(listenerIterator.hasNext())
                {
                   ICloudCaselistWorker listWorker = listenerIterator.next();
                   try
                   {
                      listWorker.closeOpenCloudCases();
                   }
                   catch (Exception e)
                   {
                      RxLogWriter.LOG.catching(e);
                      listenerIterator.remove();
                   }
                }           
             }
          }
       };
       
       syncCaseToLocalListThread.start();
    }
    
    /**
     * Adds the case locally first: to the map, with a full chain rebuild and a delayed
     * notification. Only then is it sent to the server as a CCloudCaseBase copy. A remote failure
     * is only logged, and the local entry stays in place.
     */
    public void addToCloudCasesList(CCloudCase caseObj)
    {
       //add obj to client list
       addCaseToMapAndLUT(caseObj, true);
       addSentCaseOnThisClient(caseObj);
       
       CCloudCaseBase newCase;
       try 
       {
          newCase = new CCloudCaseBase();
          // Only the base fields are copied into a CCloudCaseBase and sent to the server.
          newCase.setValues(caseObj);
          m_CloudServices.addToCloudCasesList(newCase);
          
          
          // Reached only when the server add did not throw, so the images are not cached after a
          // failed add.
          addCaseImagesToCache(caseObj);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
    }
    
    /**
     * Returns the live field, not a copy. It is null until the first rebuild.
     */
    public List<CloudMultiCaseChain> getCloudMultiCaseChains()
    {
       return m_multiCaseChainList;
    }
    
    /**
     * Compares file names ignoring case and returns the first match. A null file name never
     * matches, so it returns null.
     */
    public CCloudCase getCloudCaseListObj(String filename)
    {
       synchronized (m_cloudCasesList)
       {
          for(Iterator iterator = m_cloudCasesList.values().iterator(); iterator.hasNext();)
          {
             CCloudCase cloudCaseObj = (CCloudCase)iterator.next();
             if (cloudCaseObj.getFileName().equalsIgnoreCase(filename))
                return cloudCaseObj;
          }
       }
       return null;
    }
    
    /**
     * Asks the server directly and does not use the local map; returns null on failure.
     */
    public CCloudCaseBase getCloudCaseListServerObj(String filename)
    {
       try 
       {
          return m_CloudServices.getCloudCaseListObj(filename);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    /*
     * the auth for cloud connection is done asynchronously in a background thread
     */
    public void setAuthenticated (final CUser currentUser)
    {
       // Reads the cloud user, private key, public key and stored password from the person and
       // decrypts the password on the calling thread. It then runs the four-argument
       // setAuthenticated on a new thread and drops its result. A null user or null person does
       // nothing, and a decryption failure is logged with no thread started.
       if (currentUser == null) return;
       
       try
       {
          CPerson currentPerson = currentUser.getCPerson();
          CloudResponseCarrier response = null;
          if (currentPerson != null)
          {
             String passwordEnc = currentPerson.getCloudPassword();
             String password = CloudTools.decryptCloudUserPassword(passwordEnc);
             final String cloudUser = currentPerson.getCloudUserName();
             final String privKey = currentPerson.getPrivateKey();
             final String publicKey = currentPerson.getPublicKey();
             
             Thread authThread = new Thread(new Runnable() 
             {
                public void run()
                {
                   // The CloudResponseCarrier this call returns is not used.
                   setAuthenticated(cloudUser, password, privKey, publicKey );
                }
             });
             authThread.start();
          }
       }
       catch (Exception e)
       {
          RxLogWriter.LOG.info("Failed to init cloud services in bg: "+e.getMessage());
       }
    }
   
    /**
     * When the service reports a different user (compared ignoring case), it first closes open
     * case views, empties every cache and takes the workers off the old service. If the proxy then
     * returns the same service object, it only re-authenticates when needed. Otherwise it installs
     * the new service, registers the live workers with it and starts a reload. Returns null on
     * failure or when no service is available.
     */
    public CloudResponseCarrier setAuthenticated(String username, String password, String privKey, String pubKey )
    {
       try 
       {
          String currentUser = m_CloudServices != null ? m_CloudServices.getCurrentUser() : null;
          // A null current user (no service yet, or nobody logged in) skips the cleanup, as on the
          // first login.
          if (currentUser != null && !currentUser.equalsIgnoreCase(username))
          {
             RxLogWriter.LOG.info("Discarding any open case views...");
             // Runs on its own thread, so the views may still be closing while the caches are
             // cleared below.
             closeOpenCasesOnThisClient();
             
             RxLogWriter.LOG.info("Emptying caselist caches...");
             m_cloudCasesList = Collections.synchronizedMap(new HashMap<String, CCloudCase>());
             m_serverCloudCaseList = null;
             m_multiCaseChainsLUT = new HashMap<String, CloudMultiCaseChain>();
             m_multiCaseChainList = new ArrayList<CloudMultiCaseChain>();
             if (m_activeMultiCaseChain != null)
             {
                // The unfinished case of the chain being built is removed before the chain is
                // dropped, so it does not carry over to the next user.
                m_activeMultiCaseChain.removeUnfinishedCase(true);
                m_activeMultiCaseChain = null;
             }
             
             RxLogWriter.LOG.debug("Removing case list listener(s) from old service...");
             // Live workers are taken off the old service but stay in the list, so they can be
             // added to the new service further down. Dead ones are removed now.
             if (m_caseListWorkers != null && !m_caseListWorkers.isEmpty())
             {
                synchronized (m_caseListWorkers)
                {
                   Iterator<ICloudCaselistWorker> iterator=m_caseListWorkers.iterator(); 
                   while(iterator.hasNext())
                   {
                      ICloudCaselistWorker caseListWorker = iterator.next();
                      if (caseListWorker.isAlive() && m_CloudServices != null)
                         m_CloudServices.removeCaselistWorker(caseListWorker);
                      else
                         iterator.remove();
                   }
                }
             }
          }
          
          ICloudServices currentUserCloudServices = m_CloudConnectionProxy.getCloudServicesForUser(username, password, privKey, pubKey);    
          // Equal service objects mean the keys or login are refreshed for the same service. The
          // workers stay registered and the caches are not rebuilt on this path.
          if (m_CloudServices != null && currentUserCloudServices.equals(m_CloudServices))
          {
             //it's just an update of keys, if the CS has been authenticated 
             if (m_CloudServices.isAuthenticated(username) && m_CloudServices.testConnection()==200)
             {
                RxLogWriter.LOG.debug("No need to (re-)init CS for " +username);
                
                //we don't need to re-set the auth, just return the response
                CloudResponseCarrier response = m_CloudServices.getAuthenticationResponse();
                return response;
             }
             else
             {
                // Authenticates again through the proxy and returns its response, while keeping
                // the current service object.
                CloudResponseCarrier response = m_CloudConnectionProxy.setAuthenticated(username, password, privKey, pubKey );
                return response;
             }
          }
          
          //else init and return proper new CloudServices
          m_CloudServices  = currentUserCloudServices;
          
          CloudResponseCarrier resp = null;
          // Reached when no service was set before and the proxy returned null. Cloud functions
          // stay off and null is returned.
          if (m_CloudServices == null)
          {
             RxLogWriter.LOG.info("Cloud functions unavailable - Cloud services not initialized on server");
             return null; 
          }
          else
          {
             RxLogWriter.LOG.debug("Had to (re-)init CS for " +username);
             
             resp = m_CloudServices.getAuthenticationResponse();
          }
          
          // Read again from the new service; it is used only in the debug log below.
          currentUser = m_CloudServices.getCurrentUser();
          RxLogWriter.LOG.debug("Add case list listener(s) to current Cloud service... Current user auth: "+currentUser);
          // Each worker still alive is registered with the new service, so server-side changes
          // reach it; dead ones are dropped.
          synchronized (m_caseListWorkers)
          {
             Iterator<ICloudCaselistWorker> iterator=m_caseListWorkers.iterator(); 
             while(iterator.hasNext())
             {
                ICloudCaselistWorker caseListWorker = iterator.next();
                if (caseListWorker.isAlive())
                   m_CloudServices.addCaselistWorker(caseListWorker);
                else
                   iterator.remove();
             }
          }
          
          // The workers reload on a background thread, while the tile is refreshed on this thread
          // right away.
          updateCasesListOnThisClient();
          refreshCloudTileowner();
          return resp;
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    /**
     * Returns the proxy's service for that user without storing it, so the facade's state and the
     * workers stay as they are.
     */
    public ICloudServices getAuthenticatedCloudServices(String username, String password, String privKey, String pubKey )
    {
       try 
       {
          return m_CloudConnectionProxy.getCloudServicesForUser(username, password, privKey, pubKey );
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    /**
     * Returns the chain being built, creating one if none exists. It is replaced by a fresh chain
     * when currentPatient is null, or when the chain's patient has a different person id. A chain
     * with no patient yet is kept. Example: chain for person 5, call with person 7 gives a new
     * chain; a call with person 5 gives the same one.
     */
    public CloudMultiCaseChain getActiveCloudCaseChain(CPatient currentPatient)
    {
       if (m_activeMultiCaseChain == null)
          m_activeMultiCaseChain = new CloudMultiCaseChain();
       else
       {
          CPatient activeCasePatient = m_activeMultiCaseChain.getCPatient();
          if (currentPatient == null || (activeCasePatient != null && activeCasePatient.getPersonID() != currentPatient.getPersonID()))
          {
             // reset
             m_activeMultiCaseChain = new CloudMultiCaseChain();
          }
       }
       return m_activeMultiCaseChain;
    }
    
    public void setActiveCloudCaseChain(CloudMultiCaseChain cloudMultiCaseChain)
    {
       // Replaces the chain without removing an unfinished case from the previous one.
       m_activeMultiCaseChain = cloudMultiCaseChain;
    }
    
    public boolean isAlive()
    {
       try 
       {
          // All three must hold: a proxy exists, the proxy reports alive, and a service is set. A
          // remote failure gives false.
          return m_CloudConnectionProxy != null && m_CloudConnectionProxy.isAlive() && m_CloudServices != null;
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       return false;
    }
    
    /* *****************************************************
     *  Tunnel service functions to server - cloud 
     ***************************************************** */
    public String getUsersPublicKey(String receiverID)
    {
       // Like the other pass-through methods below, this forwards to m_CloudServices. Any
       // exception, including the one from a null service, is logged and turned into the fallback
       // value, here null.
       try 
       {
           return m_CloudServices.getUsersPublicKey(receiverID);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public CloudResponseCarrier getUsersPublicKeyInResponse(String cloudUsername)
    {
       try 
       {
          CloudResponseCarrier resp = m_CloudServices.getUsersPublicKeyInResponse(cloudUsername);
          return resp;
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public int setUsersPublicKey(String keyString, String username)
    {
       try 
       {
          // Returns the service's integer result, or 0 after an exception.
          return m_CloudServices.setUsersPublicKey(keyString, username);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return 0;
    }
    
    public boolean isAuthenticated(String cloudUsername)
    {
       // Checked here explicitly, so initCloudConnections works before any service exists.
       if (m_CloudServices == null)
          return false;
       
       try 
       {
          return m_CloudServices.isAuthenticated(cloudUsername);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return false;
    }
    
    public String getKonakartId()
    {
       try 
       {
          return m_CloudServices.getKonakartId();
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public String getSendersKonakartId(String caseFileName)
    {
       try 
       {
          return m_CloudServices.getSendersKonakartId(caseFileName);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;   
    }
    
    public int deleteFile(String caseFile)
    {
       try 
       {
          // 0 is returned after an exception, so a caller cannot tell a failure from a 0 returned
          // by the service.
          return m_CloudServices.deleteFile(caseFile);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return 0;   
    }
    
    public int importFileWS(CCloudCase caseObj)
    {
       try 
       {
           // The TransferInfo wraps the case and is passed to the server with the call.
           ITransferInfo trInfo = new TransferInfo(caseObj);
           // The listening flag is set only for the length of the call. The finally block clears
           // it on success as well as on failure.
           caseObj.setListeningTransfer(true);
           int retVal = m_CloudServices.importFileWS(caseObj.getFileName(),0, trInfo);
           return  retVal;
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       finally
       {
          caseObj.setListeningTransfer(false);
       }
       return 0;   
    }
    
    public boolean deleteTransferFileFromServer(String caseFileName, int transferType)
    {
       try 
       {
           // Returns the service's result, or false after an exception.
           return m_CloudServices.deleteTransferFile(caseFileName, transferType);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return false;
    }
    
    /**
     * Returns the local copy of a case file, downloading it only when it is not already there. The
     * path is the download folder string with the name appended as is. Example: folder "/dl/" and
     * name "a.zip" give "/dl/a.zip"; the name "../x" resolves to "/x" and returns null. An
     * existing file is returned without asking the server.
     */
    public File streamFileFromServerToClient(String caseFilename)
    {
       File newFile = null;
       try 
       {
          String downloadFolder = CloudTools.getDownloadFolder();
          newFile = new File(downloadFolder+caseFilename);
          if (!isInsideFolder(newFile, downloadFolder))
          {
             RxLogWriter.LOG.info("Case file name does not resolve inside the download folder: "+caseFilename);
             return null;
          }
          if (newFile != null && newFile.isFile()) 
          {
             RxLogWriter.LOG.info("File was already in local folder: "+newFile.getAbsolutePath());
             return newFile;
          }
          
          SerializableRmiInputStream fileFromServer = m_CloudServices.streamFileFromServerToClient(caseFilename); 
          try
          {
             // writeInputStreamToFile returns the file it wrote, which becomes the result.
             newFile = FileTools.writeInputStreamToFile(newFile, fileFromServer);
          }
          catch (Exception e)
          {
             // a partly written file must not be taken as downloaded later
             if (newFile.isFile())
                newFile.delete();
             // Rethrown so that the outer catch logs it and the method returns null.
             throw e;
          }
          
          return newFile;
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       // After an exception null is returned.
       return null;
    }
    
    /**
     * Canonical paths resolve ".." and links before the check. Path.startsWith compares whole name
     * elements, so "/dl2/x" is not inside "/dl". The folder itself does not count as inside, and a
     * null folder is treated as "", the working directory.
     */
    private static boolean isInsideFolder(File file, String folder) throws java.io.IOException
    {
       java.nio.file.Path base = new File(folder == null ? "" : folder).getCanonicalFile().toPath();
       java.nio.file.Path target = file.getCanonicalFile().toPath();
       return target.startsWith(base) && !target.equals(base);
    }
    
    /**
     * Waits up to four times for the file to appear, sleeping n×2000 ms: 2, 4, 6 and 8 s, 20 s at
     * most. If the file is still missing it returns -11, after an exception it returns -12, and
     * otherwise it returns the service's result.
     */
    public int exportFileWS(CCloudCase caseObj, String filename, boolean emailLinkPackage)
    {
       try
       {
          File fileOnClient = new File(filename);
          for (int n=1; !fileOnClient.isFile() && n<5; n++)
          {
             RxLogWriter.LOG.info("Waiting for the uploadable file "+filename+" to be accessible... "+n);
             Thread.sleep(  n*2000);    
          }
          
          if (fileOnClient != null && fileOnClient.isFile())
          {
             // 1. use the file on server if it is there, otherwise move it from client to server
             boolean isSameFileOnServer = m_CloudServices.isFileOnServer(fileOnClient.getName());
             String filenameOnServer = null;
             if (isSameFileOnServer)
                filenameOnServer = fileOnClient.getAbsolutePath();
             else
             {
                // The whole file is read into memory and sent as one byte array.
                byte [] cloudFileBytes = FileTools.readAsBytes(fileOnClient);
                filenameOnServer = m_CloudServices.moveFileFromClientToServer(cloudFileBytes, fileOnClient.getName());
             }
             
             // 2. export the file on server to the receiver
             ITransferInfo trInfo = new TransferInfo(caseObj);
             // Set only for the length of the export call; the finally block clears it after
             // success, failure or the early -11 return.
             caseObj.setListeningTransfer(true);
             int returnValue = m_CloudServices.exportFileWS(filenameOnServer, caseObj.getFileType(),
                   trInfo, emailLinkPackage, caseObj.getReceiverEmail(), caseObj.getTrasientCasePwd(), 
                   caseObj.isLastCasePart(), caseObj.isBwCompatible(), caseObj.getDataType());
             return  returnValue;
          }
          else
          {
             RxLogWriter.LOG.info("Cloud case to export did not exist, sending process aborting...");
             return -11;
          }
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       finally
       {
          if (caseObj != null)
             caseObj.setListeningTransfer(false);
       }
       return -12;   
    }
    
    public CloudResponseCarrier createCase(String caseFilename, String receiverEmail, 
          int fileType, String caseId, CloudCaseParams encParams, String casePw, 
          String patientName, String description, boolean isReverseCharged,  
          boolean isSmileDesignExport, boolean isProcessed2dImages, String priorCaseId, 
          boolean isMasterCase, String patientUUID, boolean isCadCamExport, boolean isBwCompatibleSelected,
          boolean anonymize)
    {
       try 
       {
          // Passes all arguments straight to the server; returns null after an exception.
          return m_CloudServices.createCase(caseFilename, receiverEmail, fileType, caseId, encParams, casePw, 
                patientName, description, isReverseCharged, isSmileDesignExport, isProcessed2dImages, priorCaseId, 
                isMasterCase, patientUUID, isCadCamExport, isBwCompatibleSelected, anonymize);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public CloudResponseCarrier addReceiverData(String caseFilename, String receiverEmail, 
          CloudCaseParams encParams, String casePw)
    {
       try 
       {
          // Returns the server's response, or null after an exception.
          return m_CloudServices.addReceiverData(caseFilename, receiverEmail, encParams, casePw);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public int setXMLFile(String caseFileName, String XMLFilePath)
    {
       try 
       {
          // 1. use the file on server if it is there, otherwise move it from client to server
          String filenameOnServer = null;
          File fileOnClient = new File(XMLFilePath);
          // Uses the File overload of isFileOnServer, while exportFileWS checks by name only.
          // There is no wait loop, so the file must already exist.
          boolean isSameFileOnServer = m_CloudServices.isFileOnServer(fileOnClient);
          if (isSameFileOnServer) 
             filenameOnServer = fileOnClient.getAbsolutePath();
          else
          {
             byte[] cloudFileBytes = FileTools.readAsBytes(fileOnClient);
             filenameOnServer = m_CloudServices.moveFileFromClientToServer(cloudFileBytes, fileOnClient.getName());
          }
          
          // 2. call setXML funct
          return m_CloudServices.setXMLFile(caseFileName, filenameOnServer);
       }
       catch (RemoteException e) {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return 0;
    }
    
    public SerializableRmiInputStream getContentXMLAsStream(String caseFilename)
    {
       try 
       {
          // The caller gets the server's stream object, or null after an exception.
          return m_CloudServices.getXMLFileAsStream(caseFilename);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       
       return null;
    }
    
    public int testConnection()
    {
       try 
       {
          // Returns 0 after an exception, so setAuthenticated's check for 200 fails in that case.
          return m_CloudServices.testConnection();
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return 0;
    }
    
    public CloudAccountInfo getCloudAccountInformation(String accountEmail)
    {
       try 
       {
          return m_CloudServices.getCloudAccountInformation(accountEmail);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public String getNewCloudCaseId()
    {
       try 
       {
          return m_CloudServices.getNewCloudCaseId();
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }

    public String getNewPatientUUID()
    {
       try 
       {
          return m_CloudServices.getNewPatientUUID();
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public CloudCaseParams getCloudCaseParams(String receiverEmail)
    {
       try 
       {
          return m_CloudServices.getCloudCaseParams(receiverEmail);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public List<CloudContact> getContactList()
    {
       try 
       {
          // null after an exception, not an empty list, so callers must check for null.
          return m_CloudServices.getContactList();
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public List<CloudContact> searchContacts(String firstName, String lastName, 
          String sendAddress, String company, String city)
    {
       try 
       {
           // Returns the server's matches, or null after an exception.
           return m_CloudServices.searchContacts(firstName, lastName, sendAddress, company, city);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public void setOrUpdateContact(final String name,  final String sendAddress,  final String company, final String city , final int status)                 
    {
       try 
       {
           // Nothing is returned, so a failed update is visible only in the log.
           m_CloudServices.setOrUpdateContact(name, sendAddress, company, city, status);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
    }

    /**
     * Wraps the listener in a CloudCaselistWorker and adds it locally before telling the server. A
     * worker added while no service is set, or when the remote add fails, stays in the list, and
     * setAuthenticated registers it with the next service. A null listener does nothing.
     */
    public void addCaselistWorker(CloudChangeListener listener)
    {
       try
       {
          //collect a new listener on client + add it on server
          ICloudCaselistWorker caselistWorker = null;
          if (listener != null)
          {
             caselistWorker = new CloudCaselistWorker(listener);
             m_caseListWorkers.add(caselistWorker);
          }
          
          if (m_CloudServices != null && caselistWorker != null)
             m_CloudServices.addCaselistWorker(caselistWorker);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
    }

    public boolean isFileInServerDownloadDir(String fileName)
    {
       try 
       {
          // Returns false both when the file is absent and when the call fails.
          return m_CloudServices.isFileInDownloadDir(fileName);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return false;
    }

    public String getFileMd5OnServer(CCloudCase caseObj)
    {
       try 
       {
          // Asks for the checksum of the case's file in the server's download folder; null after
          // an exception.
          return m_CloudServices.getFileMd5OnServerDlFolder(caseObj.getFileName());
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public SerializableCloudCaseList getCloudCasesBaseList()
    {
       try 
       {
          // Fetches only while the cache is null or empty. An empty server list is therefore
          // requested again each time, while a non-empty one is reused until setAuthenticated
          // resets it. After a failure the old cache is kept, but null is returned.
          if (m_serverCloudCaseList == null || m_serverCloudCaseList.isEmpty())
             m_serverCloudCaseList = m_CloudServices.getCloudCasesList();
          return m_serverCloudCaseList;
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public void updateCloudCases()
    {
       try 
       {
          // Asks the server to refresh; the local lists are rebuilt only when parseCloudCases
          // runs.
          m_CloudServices.updateCloudCases();
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
    }
    
    public CloudResponseCarrier getAuthenticationResponse()
    {
       try 
       {
          // Returns the current service's stored authentication response, or null after an
          // exception.
          return m_CloudServices.getAuthenticationResponse();
       }
       catch (RemoteException e)
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public boolean hookListenerToDownload(CCloudCase caseObj)
    {
       try 
       {
          // The TransferInfo wraps the case and is handed to the server together with the case's
          // file name.
          ITransferInfo trInfo = new TransferInfo(caseObj);
          boolean hooked = m_CloudServices.hookListenerToDownload(caseObj.getFileName(), trInfo);
          // The listening flag matches the hook result. An exception skips this line, so the flag
          // keeps its old value and false is returned.
          caseObj.setListeningTransfer(hooked);
          return hooked;
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return false;
    }
    
    public boolean hookListenerToUpload(CCloudCase caseObj)
    {
       try 
       {
          ITransferInfo trInfo = new TransferInfo(caseObj);
          // Same as the download hook. parseCloudCase relies on the flag set here to avoid hooking
          // the same upload twice.
          boolean hooked = m_CloudServices.hookListenerToUpload(caseObj.getFileName(), trInfo);
          caseObj.setListeningTransfer(hooked);
          return hooked;
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return false;
    }
    
    public void updateInternalStatus(CCloudCase caseObj, int internalStatus)
    {
       try 
       {
          // The local status is set before the server call, so a remote failure leaves the two out
          // of step.
          caseObj.setInternalStatus(internalStatus);
          m_CloudServices.updateInternalStatus(caseObj.getFileName(), internalStatus);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
    }
    
    public void updateCasePatient(CCloudCase caseObj, Person patient)
    {
       try 
       {
          // Same order as updateInternalStatus: the local patient is set first, then the server is
          // updated.
          caseObj.setPatient(patient);
          m_CloudServices.updateCasePatient(caseObj.getFileName(), patient);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
    }
    
    public void retryUploadManual(CCloudCase caseObj, long uploadRetryDelay)
    {
       try 
       {
          // Fetches the server's own record for the case by file name and retries the upload with
          // that record. The local case supplies only the file name.
          CCloudCaseBase caseObjServer = m_CloudServices.getCloudCaseListObj(caseObj.getFileName());
          m_CloudServices.retryUpload(caseObjServer, uploadRetryDelay, true);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
    }
    
    public void setKeys(String publicKey, String privateKey)
    {
       try 
       {
          // The private key is set first, then the public key; a failure between the two leaves
          // only the first one set.
          m_CloudServices.setPrivKey(privateKey);
          m_CloudServices.setPubKey(publicKey);
          
          // need to refresh maps and cases
          m_CloudServices.updateCloudCases();
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
    }
    
    public void setCasesDateFrom(int casesDateFrom)
    {
       try 
       {
          // Forwards the value unchanged; a failure is only logged.
          m_CloudServices.setCasesDateFrom(casesDateFrom);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
    }
    
    public int getCasesDateFrom()
    {
       try 
       {
          return  m_CloudServices.getCasesDateFrom();
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       // After an exception the fallback is RxTimeTools.getDateInt(60), not the server's value.
       return RxTimeTools.getDateInt(60);
    }
    
    public String getCurrentUser()
    {
       try 
       {
          // Returns the user the current service reports, or null after an exception.
          return  m_CloudServices.getCurrentUser();
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public List<CloudContact> getCaseReceiversList(String caseId)
    {
       try 
       {
          // Returns the server's receivers for that case id, or null after an exception.
          return m_CloudServices.getCaseReceiversList(caseId);
       }
       catch (RemoteException e) 
       {
          RxLogWriter.LOG.catching(e);
       }
       catch (Exception e) {
          RxLogWriter.LOG.catching(e);
       }
       return null;
    }
    
    public ArrayList<CloudMultiCaseChain> getAllCaseChainsPerPatient(CPatient currentPatient)
    {
       // Always returns a list, empty when no chains have been built yet.
       ArrayList<CloudMultiCaseChain> caseChainsPerPatient = new ArrayList<CloudMultiCaseChain>();
       // loop and add all that have the exact same patient obj id
       if (m_multiCaseChainList != null)
       {
          // Locks the list instance that is current right now; a rebuild assigns a new list
          // instead of changing this one.
          synchronized(m_multiCaseChainList)
          {
             for (CloudMultiCaseChain multiCaseChain : m_multiCaseChainList)
             {
                CPatient casePatient = multiCaseChain.getCPatient();
                if (casePatient == null)
                   continue;
                // Chains without a patient are skipped. currentPatient is dereferenced once any
                // chain has a patient, so it must be non-null then.
                if (casePatient.getPersonID() == currentPatient.getPersonID())
                   caseChainsPerPatient.add(multiCaseChain);
             }
          }
       }
       return caseChainsPerPatient;
    }
    
    /**
     * Sends every image the case holds to the server cache, always with the flags false, false.
     * The order is image list, attachments, 3D image, ortho case, surface models, CAD/CAM image
     * and smile design case. The first failure stops the remaining sends and is logged as an
     * error.
     */
    public void addCaseImagesToCache(CCloudCase caseObj)
    {
       try
       {
          if (caseObj.getImageList() != null)
          {            
             for(CDecodedImage cdimage: caseObj.getImageList())
             {
                 m_CloudServices.addImageListToCache(cdimage.getCImage(),false, false);
             }
          }
          //attachment images

          if (caseObj.getAttachmentList() != null)
          {            
             for(CDecodedImage cdimage: caseObj.getAttachmentList())
             {
                 m_CloudServices.addImageListToCache(cdimage.getCImage(),false, false);
             }
          }

          if (caseObj.getImage3D() != null)
          {
             m_CloudServices.addImageListToCache(caseObj.getImage3D(),false, false);
          }

          if (caseObj.getOrthoCase() != null)
          {
             m_CloudServices.addImageListToCache(caseObj.getOrthoCase(),false, false);
          }
          if (caseObj.getSurfaceModels() != null)
          {
             for (CImage cimage : caseObj.getSurfaceModels())
             {
                 m_CloudServices.addImageListToCache(cimage,false, false);
             }
          }
          if (caseObj.getCadcamCaseCImage() != null)
          {
             m_CloudServices.addImageListToCache(caseObj.getCadcamCaseCImage(),false, false);
          }
          if (caseObj.getSmileDesignCase() != null)
          {
             m_CloudServices.addImageListToCache(caseObj.getSmileDesignCase(),false, false);
          }
       }
       catch(Exception e1)
       {
          RxLogWriter.LOG.error(e1);
       }
    }
    
    public ICloudServices getCloudServices()
    {
       // Returns the current reference, which setAuthenticated can replace later.
       return m_CloudServices;
    }
    
    public CloudMultiCaseChain getCloudCaseChain(CCloudCase caseObj)
    {
       // caseObj must be non-null; the lookup goes by its case id.
       return getCloudCaseChain(caseObj.getCaseId());
    }
    
    public CloudMultiCaseChain getCloudCaseChain(String caseId)
    {
       // Returns null before the first rebuild and for ids not in any chain, including empty ids,
       // which the rebuild leaves out.
       if (m_multiCaseChainsLUT != null)
          return m_multiCaseChainsLUT.get(caseId);
       return null;
    }

    public void addCloudTileOwner(ICloudTileOwner i_cloudTileOwner)
    {
       // Replaces any previous owner, so only the last one registered is refreshed.
       m_cloudTileOwner = i_cloudTileOwner;
    }

    
}
