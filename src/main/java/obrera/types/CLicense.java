/*
 * Holds one license record with its modules, optional user, order numbers and bundles, and answers
 * which feature codes it grants and until when. Feature questions go through the module list, each
 * module's own code being the feature it licenses and its nested features counting as licensed
 * too. Concurrent-use accounting goes through a table built lazily from the modules on first use,
 * keyed by integer module code, where acquireLicensedFeature and releaseLicensedFeature add and
 * remove users. acquireLicense first runs checkLicenseValidity, which checks expiry and then
 * version, before taking a seat on feature 100.
 */
package obrera.types;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;

import obrera.tools.TimeTools;
import obrera.typesg.Bundle;
import obrera.typesg.LicUser;
import obrera.typesg.License;
import obrera.typesg.OrderNumber;

//////////////////////////////////////////////////////////////////////////
////  CLicense
/**
 * License class.
 *
 * This class stores the useful information contained in an Romexis License.
 */

public class CLicense implements ILicense, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Distinct integer identifiers, 1 through 23, one per license field.
	 */
	public static final int LICENSE_ID 		= 1;
    public static final int NAME 			= 2;
    public static final int EMAIL 			= 3;
    public static final int DEALER			= 4;
    public static final int EXPIRY_DATE 	= 5;
    public static final int NUMBER_USERS 	= 6;
    public static final int COMMENTS 		= 7;
    public static final int MODULE_ID 		= 8;
    public static final int MODULE_CODE		= 9;
    public static final int MODULE_USERS 	= 10;
    public static final int FEATURE_ID		= 11;
    public static final int FEATURE_CODE 	= 12;
    public static final int EOF 			= 13;
    public static final int COUNTRY 		= 14;
    public static final int SOFTWARE_ID		= 15;
    public static final int VERSION 		= 16;
    public static final int MODULE_EXPIRY 	= 17;
    public static final int UNIQUE_ID 		= 18;
    public static final int ORDER_NUMBER 	= 19;
    public static final int CREATION_DATE 	= 20;
    public static final int CREATION_TIME 	= 21;
    public static final int CREATED_AS_DEMO_LICENSE = 22;
    public static final int EXTERNAL_ID 	= 23;
    
    /**
     * Two module expiry status values, 0 and -1.
     */
    public static final int MODULE_NOT_EXPIRED	= 0;
    public static final int MODULE_EXPIRED		= -1;

	private License 					m_License;
    private LicUser 					m_LicUser;
    private LinkedList<CModule> 		m_CModules;
    /**
     * Null until createLicenseManager first runs; holds one LicensedFeature per module, keyed by
     * the module's raw integer code.
     */
    private Hashtable<Integer, LicensedFeature> m_LicenseManagerTable;
	private LinkedList<OrderNumber> 	m_OrderNumbers;
	private LinkedList<Bundle> 			m_Bundles;
	
	// Boolean used to track if the license was created as a demo license.
	// Set to 'false' by default.
	private boolean m_bCreatedAsDemoLicense = false;
    
    /**
     * Keeps the given license and module list as they are; order numbers and bundles start empty,
     * the user stays null, and the feature table is built on first use.
     */
    public CLicense(License license, LinkedList<CModule> modules) {
        m_License 		= license;
        m_CModules 		= modules;
        m_OrderNumbers 	= new LinkedList<>();
        m_Bundles		= new LinkedList<>();
    }

    
    /**
     * Copies every module, order number and bundle through its own copy constructor, so editing
     * the copy leaves the source untouched; the feature table is not copied, and the copy builds
     * its own on first use.
     */
    public CLicense(CLicense clicense) {
        m_License = new License(clicense.getLicense());
        if (clicense.getLicUser() != null)
        	m_LicUser = new LicUser(clicense.getLicUser());
        
        m_CModules = new LinkedList<>();
        for (CModule module : clicense.getModules()) 
        	m_CModules.add(new CModule(module));
        
        m_OrderNumbers 	= new LinkedList<>();
        for (OrderNumber on : clicense.getOrderNumbers()) 
            m_OrderNumbers.add(new OrderNumber(on));
        
        m_Bundles 		= new LinkedList<>();
        for (Bundle b : clicense.getBundles()) 
        	m_Bundles.add(new Bundle(b));
        
        m_bCreatedAsDemoLicense = clicense.getCreatedAsDemoLicense();
    }

    
    /**
     * Returns at the first dirty part, checking the license record, then modules, then order
     * numbers.
     */
    public boolean isDirty() {
        if (m_License.isDirty()) 
            return true;
        
        if (m_CModules != null) {
        	for (CModule cm : m_CModules)  {
                if (cm.isDirty()) 
                    return true;
            }
        }
        
        for (OrderNumber on : m_OrderNumbers)  {
            if (on.isDirty()) 
                return true;
        }
        
        return false;
    }
    
    
    public License getLicense() {
        return m_License;
    }
    
    
    public LinkedList<CModule> getModules() {
        return m_CModules;
    }
    
    
    public LicUser getLicUser() {
        return m_LicUser;
    }
    
    
    public void setLicUser(LicUser licUser) {
        m_LicUser = licUser;
    }
    
    
    public void setUniqueID(String uniqueID) {
        m_License.setUniqueID(uniqueID);
    }
    
    public int getLicenseID() {
        return m_License.getLicenseID();
    }
    
    public int getVersion() {
        return m_License.getVersion();
    }
    
    public String getUniqueID() {
        return m_License.getUniqueID();
    }
    
    
    /**
     * Matches the raw integer code, so it also finds modules whose code FeatureCode cannot
     * convert; returns the first match or null.
     */
    public CModule getCModule(int moduleCode) {
    	
    	if (m_CModules == null)
    		return null;
    	
    	for (CModule cmodule : m_CModules) {
    		if (cmodule.getModule().getModuleCode() == moduleCode)
    			return cmodule;
    	}

        return null;
    }
    
    
    /**
     * Flattens all modules into one list: each module adds an entry for its own code and one per
     * nested feature, all sharing the module's user count and expiry date; a module with two
     * features gives three entries.
     */
    public LinkedList<LicensedFeature> getLicensedFeatures() {
        LinkedList<LicensedFeature> list = new LinkedList<>();
        
        if (m_CModules != null) {
            for (CModule cmodule : m_CModules) {
                
            	LinkedList<FeatureCode> codes = cmodule.getFeatureCodes();
                int numberUsers = cmodule.getModule().getNumberUsers();
                int expiryDate  = cmodule.getModule().getExpiryDate();
                
                for (FeatureCode featureCode : codes)
                    list.add(new LicensedFeature(featureCode, numberUsers, expiryDate));
            }
        }
        
        return list;
    }
    
    
    /**
     * Returns the live table, so changes made through it affect later acquire and release calls.
     */
    public Hashtable<Integer, LicensedFeature> getLicenseInformation() {
        if (m_LicenseManagerTable == null)
            createLicenseManager();
        return m_LicenseManagerTable;
    }
    
    
    /**
     * The null check is repeated here because getLicenseInformation and the feature queries test
     * the field outside this lock, and two threads could both reach this call.
     */
    private synchronized void createLicenseManager() {
         
    	// Synchronized so we don't overwrite the table
        if (m_LicenseManagerTable != null)
            return;
        
        Hashtable<Integer, LicensedFeature> licenseManager = new Hashtable<>();

        for (CModule cmodule : m_CModules) {
        	
        	try {
        		
        		// If the module code has no FeatureCode, the catch stores a plain entry built from
        		// the integer code, without sub-features, so every module still gets a seat
        		// counter.
        		FeatureCode fc = FeatureCode.fromInt(cmodule.getModuleCodeInt());
            	LicensedFeature lc = new LicensedFeature(fc, cmodule.getNumberUsers(), cmodule.getExpiryDate());
            	
            	if (cmodule.getFeatureCodes() != null)
            		lc.setSubFeatures(cmodule.getFeatureCodes());
        		
        		// Modules sharing one code overwrite each other, the last one in list order
        		// winning.
        		licenseManager.put(cmodule.getModuleCodeInt(), lc);
        		
        	} catch (IllegalArgumentException e) {
        		licenseManager.put(cmodule.getModuleCodeInt(), new LicensedFeature(cmodule.getModuleCodeInt(), cmodule.getNumberUsers(), cmodule.getExpiryDate()));
        	}
        }
        
        m_LicenseManagerTable = licenseManager;
    }
    
    
    private boolean isLicenseValid() {
    	
    	// Version 5 or lower is rejected; 6 and above pass.
    	if (m_License.getVersion() < 6) 
			return false;
    	
		return true;
    }
    
    
    // Returns false when the license has an expiry date in the past.
    private boolean isLicenseExpired() {
    	
    	int today 		= TimeTools.getDateInt();
    	int exp			= this.getLicense().getExpiryDate();
    	
        // An expiry value of 0 means no expiry date and counts as still running.
        if (exp != 0 && ((exp-today) < 0)) 
            return false; 
        
        return true;
    }
    
    
    /**
     * Returns the ID of the software for which the license is valid.
     * 
     * @return
     */
    
    @Override
    public int getLicensedSoftwareId() {
        return m_License.getSoftwareID();
    }
    
    
    @Override
    public boolean isFeatureLicensed(int featureCode, boolean includeExpired) {

        if (m_LicenseManagerTable == null)
        	createLicenseManager();
        
        // Skips modules whose code getModuleCode rejects, and unless includeExpired is set also
        // modules whose feature has expired; a match is either the module's own code or one of its
        // nested features.
        for (CModule cmodule : m_CModules) {
        	
        	int moduleCode;
        	try {
        		moduleCode = cmodule.getModuleCode().intValue();
        	} catch (IllegalArgumentException e) {
        		continue;
        	}
            
            if (!includeExpired && hasFeatureExpired(moduleCode))
                continue;
            	
            if (moduleCode == featureCode)
                return true;

            if (cmodule.getFeature(featureCode) != null)
                return true;
        }
        
        // Feature 108 is also licensed through feature 197.
        if (featureCode == 108)
        	return isFeatureLicensed(197, includeExpired);
        
        return false;
    }
    
    
    /**
     * Returns the expiry date of the module with the given code, or 0 if no
     * such module is in the license.
     * 
     * @return
     */
    public int getModuleOrFeatureExpiryDate(int featureCode) {
        // Compares module codes only, not nested features, and returns 0 both for a missing module
        // and for a module with no expiry date.
        if (m_LicenseManagerTable == null)
            createLicenseManager();

        for (CModule cmodule : m_CModules) {
                try {
                        if (cmodule.getModuleCode().intValue() == featureCode) {
                                return cmodule.getExpiryDate();
                        }
                } catch (IllegalArgumentException e) {} // ignore FeatureCode conversion problem
        }
        return 0; //Expiry date = 0 for a Module which was not found - means no expiration date!!
    }

    
    /**
     * Returns the expiry date of the module with the given code.
     * 
     * Returns -1 if the Feature is not in the license
     * 
     * @return
     */
    
    @Override
    public int getFeatureExpirationDate(int featureCode) {
        // Unlike getModuleOrFeatureExpiryDate, a missing code gives -1, so callers can tell it
        // apart from a module with no expiry date (0).
        if (m_LicenseManagerTable == null)
            createLicenseManager();

        for (CModule cmodule : m_CModules) {
        	
        	int moduleCode;
        	try {
        		moduleCode = cmodule.getModuleCode().intValue();
        	} catch (IllegalArgumentException e) {
        		continue;
        	}

            if (moduleCode == featureCode)
                return cmodule.getExpiryDate();
        }
        
        return -1;
    }
    
    
    public void addOrderNumber(OrderNumber orderNumber) {
        m_OrderNumbers.add(orderNumber);
    }
    
    

    public LinkedList<OrderNumber> getOrderNumbers() {
        return m_OrderNumbers;
    }
    
    public String getFirstOrderNumberOrExternalId() {
        
    	// The earliest added order number wins; the license's external ID is used only when no
    	// order number exists.
    	if (!m_OrderNumbers.isEmpty())
            return m_OrderNumbers.getFirst().getOrderNumber();
    	else
    		return getLicense().getExternalID();
    }
    
    
    public void setOrderNumbers(LinkedList<OrderNumber> orderNumbers) {
        m_OrderNumbers = orderNumbers;
    }
    

    public void addBundle(Bundle bundle) {
        m_Bundles.add(bundle);
    }
    
    
    public LinkedList<Bundle> getBundles() {
        return m_Bundles;
    }
    
    
    public void setBundles(LinkedList<Bundle> bundles) {
        m_Bundles = bundles;
    }
    
    
    /**
     * Acquires one Romexis license. Returns true if the license was acquired, 
     * false otherwise.
     *
     */
    
    @Override
    public synchronized boolean acquireLicense() throws LicenseExpiredException {
    	
    	// Throws before any seat is taken, so an expired or invalid license never changes the user
    	// counts.
    	checkLicenseValidity();
        
    	if (m_LicenseManagerTable == null)
    		createLicenseManager();
        
        return acquireLicensedFeature(100);
    }
    
    
    public synchronized void checkLicenseValidity() throws LicenseExpiredException {
        
    	// The expiry check runs first, so a license that is both expired and below version 6
    	// reports the expiry message.
    	if (isLicenseExpired() != true)
    		throw new LicenseExpiredException("Romexis license expired on " + TimeTools.formatDate(m_License.getExpiryDate()));
    	
    	if (isLicenseValid() != true)
    		throw new LicenseExpiredException("Invalid Romexis License");
    }
    
    
    /**
     * Acquires a licensable feature. 
     */
    
    @Override
    public synchronized boolean acquireLicensedFeature(int moduleCode) {
        
    	if (m_LicenseManagerTable == null)
    		createLicenseManager();
        
        // The result is whatever addUser reports for that entry; a code with no module in the
        // license yields false.
        if (m_LicenseManagerTable.containsKey(moduleCode)) 
            return m_LicenseManagerTable.get(moduleCode).addUser();
        
        return false;
    }


    @Override
    public synchronized void releaseLicensedFeature(int moduleCode) {
        
    	if (m_LicenseManagerTable == null)
    		createLicenseManager();
        
        // Codes absent from the table are ignored, so releasing an unknown code does nothing.
        if (m_LicenseManagerTable.containsKey(moduleCode)) {
            m_LicenseManagerTable.get(moduleCode).removeUser();
        }
    }
    
    
    /**
     * Returns the name of the licensee
     * 
     * @return
     */
    
    @Override
    public String getLicensedTo() {
        return m_License.getName();
    }
    
    
    /**
     * Read-accessor method for the 'm_bCreatedAsDemoLicense' boolean member. 
     * 
     * @return
     */
    
    public boolean getCreatedAsDemoLicense() {
    	return m_bCreatedAsDemoLicense;
    }
    
    
	/**
	 * Write-accessor method for the 'm_bCreatedAsDemoLicense' boolean member. 
	 * 
	 * @param val
	 */
	
	public void setCreatedAsDemoLicense(boolean val) {
		m_bCreatedAsDemoLicense = val;
	}
    
} // End of class CLicense
