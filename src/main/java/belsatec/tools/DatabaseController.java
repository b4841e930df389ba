package belsatec.tools;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;

import belsatec.res.img.ResImg;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeveLib;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.ImplantLib;

/**
 * Front end for the implant, abutment and sleeve library calls of the imaging proxy. Implants and
 * abutments are cached as lists grouped under a "manufacturer|productLine" key, and sleeves as one
 * list. A null field means "not loaded yet", and deletes reset it to null so the next get reloads.
 */
public class DatabaseController
{
    protected IImagingProxy         m_ImagingProxy;
    protected IBaseProxy            m_BaseProxy;
    protected Frame                 m_Frame;
    /**
     * Starts true and is cleared by libraryDepricationAlert. The deprecation dialog therefore
     * appears at most once per controller. Later reloads also skip the diameter migration, because
     * getLibraryImplants takes a snapshot of this flag.
     */
    protected boolean               m_LibImplantCheck = true;
    protected ConcurrentHashMap<String, Vector<CImplantLib>> m_SortedLibraryImplants = null;
    /**
     * Holds the full list as fetched, including entries whose status is not 1.
     * updateLibraryImplants writes this list back, with the in-memory diameter changes.
     */
    protected LinkedList<CImplantLib>                        m_LibraryImplants;
    protected ConcurrentHashMap<String, Vector<CAbutmentLib>> m_LibraryAbutments = null;
    protected LinkedList<CSleeveLib>                        m_LibrarySleeves = null;
    
    public DatabaseController(Frame frame, IImagingProxy iProxy, IBaseProxy bProxy) {
        m_Frame = frame;
        m_ImagingProxy = iProxy;
        m_BaseProxy = bProxy;
    }
    
    /**
     * Only checks that the proxy is set. No call is made to the server.
     */
    public boolean DBConnection() {
        if (m_ImagingProxy == null){
            return false;
        }
        
        return true;
    }

    /**
     * adds a new implant to lib
     * @param implant
     * @throws Exception
     * @return returns a CImplantLib that contains the DB id.
     * The DB ID is not set in the implant parameter.
     */
    public CImplantLib addLibraryImplant(CImplantLib implant) throws Exception{
        // With no connection, the result wraps the unchanged ImplantLib and has no DB id.
        ImplantLib implant2 =  implant.getImplantLib();

        if (DBConnection()){
            implant2 = m_ImagingProxy.insertLibraryImplant(implant.getImplantLib());
        }
        // The result is always a new wrapper. The caller's object is not given the id.
        implant = new CImplantLib(implant2);
        return implant;
    }
    
   /**
    * Updates the abutment in the library from its old version to the current one.
    * @param abutment
    * @return the updated abutment
    * @throws Exception
    */
    public CAbutmentLib updateLibraryAbutment(CAbutmentLib abutment) throws Exception{
        AbutmentLib abutment2 = abutment.getAbutmentLib();
        if (DBConnection()){
            // The server gets both the previous and the current version of the abutment.
            abutment2 = m_ImagingProxy.updateLibraryAbutment(abutment.getOldAbutmentLib(), abutment.getAbutmentLib());
        }
        abutment = new CAbutmentLib(abutment2);
        return abutment;
    }
    
    /**
     * sets all requested implants as deleted
     * @param implants
     * @throws Exception
     */
    public void deleteLibraryImplants(Vector<CImplantLib> implants) throws Exception{
        // Stops at the first exception. Implants processed before it stay deleted.
        for (CImplantLib implant : implants){
            deleteLibraryImplant(implant);
        }
    }
    
    /**
     * Sets the implant status as deleted.
     * @param implant
     * @throws Exception
     */
    public void deleteLibraryImplant(CImplantLib implant) throws Exception{
        if (DBConnection()){
            // getLibraryImplants keeps only status 1, so after this the implant drops out on the
            // next load. Without a connection the status is not touched. If the update throws, the
            // cache is kept.
            implant.getImplantLib().setStatus(3);
            m_ImagingProxy.updateLibraryImplant(implant);
            m_SortedLibraryImplants = null;
        }
    }
    
    /**
     * sets all requested abutments as deleted
     * @param abutments
     * @throws Exception
     */
    public void deleteLibraryAbutments(Vector<CAbutmentLib> abutments) throws Exception{
        for (CAbutmentLib abut : abutments){
            deleteLibraryAbutment(abut);
        }
    }
    
    /**
     * Sets the abutment status as deleted.
     * @param abutment
     * @throws Exception
     */
    public void deleteLibraryAbutment(CAbutmentLib abutment) throws Exception{
        if (DBConnection()){
            abutment.getAbutmentLib().setStatus(3);
            m_ImagingProxy.updateLibraryAbutment(abutment.getOldAbutmentLib(), abutment.getAbutmentLib());
            m_LibraryAbutments = null;
        }
    }
    
    /**
     * Loads lazily and returns the cached map afterwards. On any failure, including a null proxy,
     * the map filled so far is returned but not cached, so the next call reloads it.
     */
    public ConcurrentHashMap<String, Vector<CImplantLib>> getLibraryImplants(){
        if (m_SortedLibraryImplants != null){
            return m_SortedLibraryImplants;
        }
        m_SortedLibraryImplants = new ConcurrentHashMap<String, Vector<CImplantLib>>();
        try {
            m_LibraryImplants = m_ImagingProxy.getLibraryImplants();
            String prodLn;
            String manu;
            String key;
            // Snapshot of the flag. Once the alert fires during this pass, user-entered implants
            // are still migrated for the rest of the loop.
            boolean userLibraryCheck = m_LibImplantCheck;
            for (CImplantLib cimplant : m_LibraryImplants) {
                if (cimplant.getImplantLib().getStatus() != 1){
                    continue;
                }
                
                // A zero display diameter triggers the migration. With external id 0 the occlusal
                // diameter is copied to both the occlusal and display slots. These values live
                // only in memory until updateLibraryImplants.
                if (userLibraryCheck && cimplant.getImplantLib().getDisplayDiam() == 0.0){
                    if (cimplant.getImplantLib().getExternalID() == 0){
                        // no external id, seems to be user entered implant, migrate diameters
                        cimplant.setDiameters(cimplant.getImplantLib().getOcclusalDiam(), cimplant.getImplantLib().getApicalDiam(),
                                cimplant.getImplantLib().getOcclusalDiam());
                    } else {
                        if (m_LibImplantCheck){
                            // The modal dialog blocks this loop until the user dismisses it.
                            libraryDepricationAlert();
                        }
                    }
                }
                
                manu = cimplant.getManufacturer();
                prodLn = cimplant.getProductLine();
                // For example, manufacturer "A" and product line "B" give the key "A|B". A null
                // part becomes the text "null".
                key = manu + "|" + prodLn;
                if (m_SortedLibraryImplants.containsKey(key)) {
                    Vector<CImplantLib> v = m_SortedLibraryImplants.get(key);
                    v.add(cimplant);
                } else {
                    Vector<CImplantLib> v = new Vector<CImplantLib>();
                    v.add(cimplant);
                    m_SortedLibraryImplants.put(key, v);
                }
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
            ConcurrentHashMap<String, Vector<CImplantLib>> partial = m_SortedLibraryImplants;
            m_SortedLibraryImplants = null;
            return partial;
        }
        return m_SortedLibraryImplants;
    }
    
    /**
     * Writes the loaded lib implants, including migrated diameter values, back to database.
     */
    public void updateLibraryImplants() {
        if (m_LibraryImplants == null) {
            return;
        }
        
        if (DBConnection()){
            try {
                m_ImagingProxy.updateLibraryImplants(m_LibraryImplants);
            } catch(Exception ex) {
                RxLogWriter.LOG.info("DatabaseController:updateLibraryImplants: failed to update implant library changes.", true);
            }
        }
    }
    
    protected void libraryDepricationAlert(){
        JOptionPane.showMessageDialog(m_Frame, ResImg.MSG_IMPLANT_LIBRARY_DEPRECATED, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        m_LibImplantCheck=false;
    }
    
    
    /**
     * Can be used with implant STL and VOX file.
     * 
     * @param geometryPath  Geometry absolute path
     * @param stlPath  path of the geometry file
     * 
     * @return       Returns absolute path of the read or downloaded file.
     * Returns null in case of failure.
     */
    public String getStlFile(String geometryPath, String stlPath){
        
        // For example, "geometries/implants/a/b.stl" becomes "a/b.stl": indexOf gives 11, and 11 +
        // 8 + 1 = 20. The value must contain "implants", otherwise indexOf gives -1 and only the
        // first 8 characters are cut.
        if (stlPath.startsWith("geometries")){
            // old db field value pointing to master folder
            String imp = "implants";
            stlPath = stlPath.substring(stlPath.indexOf(imp) + imp.length()+1);
        }
        
        String absolutPath = null;
        String userDir     = System.getProperty("user.dir");
        String temp        = System.getProperty("java.io.tmpdir");
        File romexisFile   = new File(userDir);
        romexisFile        = romexisFile.getParentFile();
        // The two parts are joined with no separator, so geometryPath has to end with one.
        File stlFile       = new File(romexisFile, geometryPath+stlPath);
        
        try {
            File stlFolder = new File(stlFile.getParent());
            // Only the folder is tested. If it exists, the path is returned without checking that
            // the file is there.
            if (!stlFolder.exists()){
                stlFile = new File(temp, stlFile.getName());
                absolutPath = stlFile.getAbsolutePath();
                ExportTools.downloadFile(m_BaseProxy, geometryPath, stlPath, absolutPath);
            } else {
                absolutPath = stlFile.getAbsolutePath();
            }
            
        } catch (Exception ex) {
            absolutPath = null;
            RxLogWriter.LOG.error(ex);
        }
        
        return absolutPath;
    }
    
    
    /**
     * Resolves the VOX file matching the given STL file path.
     * 
     * @param geometryPath - Geometry absolute path
     * @param stlPath - path of the STL geometry file.
     * 
     * @return       Returns absolute path of the read or downloaded file.
     */
    public String getVoxFile(String geometryPath, String stlPath){
        
        // For example, "x/stl/a.stl" becomes "x/vox/a.vox". Every occurrence of ".stl" is
        // replaced. After that the steps match getStlFile, except that failures here are not
        // logged.
        String voxPath = stlPath.replace("/stl/", "/vox/");
        voxPath = voxPath.replace(".stl", ".vox");
        
        if (voxPath.startsWith("geometries")){
            // old db field value pointing to master folder
            String imp = "implants";
            voxPath = voxPath.substring(voxPath.indexOf(imp) + imp.length()+1);
        }
        
        String absolutPath = null;
        String userDir     = System.getProperty("user.dir");
        String temp        = System.getProperty("java.io.tmpdir");
        File romexisFile   = new File(userDir);
        romexisFile        = romexisFile.getParentFile();
        File stlFile       = new File(romexisFile, geometryPath+voxPath);
        
        try {
            File stlFolder = new File(stlFile.getParent());
            if (!stlFolder.exists()){
                stlFile = new File(temp, stlFile.getName());
                absolutPath = stlFile.getAbsolutePath();
                ExportTools.downloadFile(m_BaseProxy, geometryPath, voxPath, absolutPath);
            } else {
                absolutPath = stlFile.getAbsolutePath();
            }
            
        } catch (Exception ex) {
            absolutPath = null;
        }
        
        return absolutPath;
    }
    
    /**
     * Grouped the same way as the implants, keeping only status 1 and with no diameter migration.
     * A failure returns the partial map without caching it, so the next call reloads it.
     */
    public ConcurrentHashMap<String, Vector<CAbutmentLib>> getLibraryAbutments(){
        if (m_LibraryAbutments != null){
            return m_LibraryAbutments;
        }
        m_LibraryAbutments = new ConcurrentHashMap<String, Vector<CAbutmentLib>>();
        try {
            LinkedList<AbutmentLib> abutment = m_ImagingProxy.getLibraryAbutments();
            String prodLn;
            String manu;
            String key;
            for (AbutmentLib implant : abutment) {
                if (implant.getStatus() != 1){
                    continue;
                }
                
                manu = implant.getManufacturer();
                prodLn = implant.getProductLine();
                key = manu + "|" + prodLn;
                CAbutmentLib cabutment = new CAbutmentLib(implant);
                if (m_LibraryAbutments.containsKey(key)) {
                    Vector<CAbutmentLib> v = m_LibraryAbutments.get(key);
                    v.add(cabutment);
                } else {
                    Vector<CAbutmentLib> v = new Vector<CAbutmentLib>();
                    v.add(cabutment);
                    m_LibraryAbutments.put(key, v);
                }
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
            ConcurrentHashMap<String, Vector<CAbutmentLib>> partial = m_LibraryAbutments;
            m_LibraryAbutments = null;
            return partial;
        }
        return m_LibraryAbutments;
    }
    
    /**
     * On failure an empty list is returned but not cached, so the next call reloads it. If the
     * proxy returns null, the field becomes null again and the next call retries.
     */
    public LinkedList<CSleeveLib>  getLibrarySleeves() {
        if (m_LibrarySleeves != null){
            return m_LibrarySleeves;
        }
        m_LibrarySleeves = new LinkedList<CSleeveLib>();
        try {
            m_LibrarySleeves = m_ImagingProxy.getLibrarySleeves();
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
            m_LibrarySleeves = null;
            return new LinkedList<CSleeveLib>();
        }
        return m_LibrarySleeves;
    }

    public Color getDefaultImplantColor() {
        return Color.BLUE;
    }
}
