/*
 * Pairs one stored module record with the list of features nested under it, reporting whether
 * either was modified and turning their integer codes into FeatureCode values. CLicense uses it to
 * find a module's code, user count and expiry date and to check whether a feature code is nested
 * under it.
 */
package obrera.types;

import java.io.Serializable;
import java.util.LinkedList;

import obrera.typesg.Feature;
import obrera.typesg.Module;

public class CModule implements Serializable {
	private static final long serialVersionUID = 1L;

	private Module 			 m_Module;
	private LinkedList<Feature> m_Features;

	
	public CModule() {
		m_Module 	= new Module();
		m_Features 	= new LinkedList<Feature>();
	}


	public CModule(Module module, LinkedList<Feature> features) {
		m_Module = module;
		m_Features = features;
	}
	
	
	/**
	 * Copy constructor
	 * 
	 * @param cmodule
	 */
	public CModule(CModule cmodule) {
		// Deep copy: the module record and every feature go through their own copy constructors.
		m_Module 	= new Module(cmodule.getModule());
		m_Features 	= new LinkedList<>();
		for (Feature feature : cmodule.getFeatures())
			m_Features.add(new Feature(feature));
	}	
	

	/**
	 * Returns true if the module or any of its features has been modified since it was read
	 * from the DB or since persist() was called.
	 * 
	 * @return
	 */

	public boolean isDirty() {
		// Stops at the first dirty feature; a dirty module record skips the feature scan entirely.
		boolean bDirty = m_Module.isDirty();

		if (m_Features != null && !bDirty) {
			for (Feature lf : m_Features) {
				if (lf.isDirty()) {
					bDirty = true;
					break;
				}
			}
		}

		return bDirty;
	}


	public Module getModule() {
		return m_Module;
	}


	public int getModuleID() {
		return m_Module.getModuleID();
	}


	public FeatureCode getModuleCode() throws IllegalArgumentException {
		// Throws IllegalArgumentException when the stored code has no FeatureCode;
		// getModuleCodeInt gives the raw value without that risk.
		return FeatureCode.fromInt(m_Module.getModuleCode());
	}


	public int getModuleCodeInt() {
		return m_Module.getModuleCode();
	}


	public int getNumberUsers() {
		return m_Module.getNumberUsers();
	}


	public int getExpiryDate() {
		return m_Module.getExpiryDate();
	}


	public void setModuleID(int id) {
		m_Module.setModuleID(id);
	}


	public void setModuleCode(FeatureCode code) {
		m_Module.setModuleCode(code.intValue());
	}


	public LinkedList<Feature> getFeatures() {
		return m_Features;
	}


	public void setFeatures(LinkedList<Feature> features) {
		m_Features = features;
	}


	/**
	 * Returns the first feature with the given code, or null when none matches or the list is
	 * null.
	 */
	public Feature getFeature(int code) {
		if( m_Features != null ) {
			for( Feature f : m_Features ) {
				if( f.getFeatureCode() == code ) return f;
			}
		}

		return null;
	}


	public void addFeature(Feature feature) {

		if( m_Features == null ) m_Features = new LinkedList<Feature>();		

		m_Features.add(feature);
	}


	public LinkedList<FeatureCode> getFeatureCodes() {
		LinkedList<FeatureCode> codes = new LinkedList<FeatureCode>();
		
		try {
			// The module's own code comes first, then each feature's code in list order; the first
			// unconvertible code is logged and the codes gathered so far are returned, so features
			// [valid, invalid, valid] give two codes.
			codes.add(FeatureCode.fromInt(m_Module.getModuleCode()));
			for( Feature feature : m_Features ) {
				codes.add(FeatureCode.fromInt(feature.getFeatureCode()));
			}
		} catch (IllegalArgumentException e) {
			System.err.println("CModule::getFeatureCodes: IllegalArgumentException: " + e.getMessage());
		}
		return codes;
	}


	@Override
	public String toString() {
		try{
			// A NullPointerException here is printed and replaced by the text
			// "NullPointerException" rather than thrown.
			return FeatureCode.getText(m_Module.getModuleCode());
		}catch(NullPointerException ex){
			ex.printStackTrace(System.err);
			return "NullPointerException";
		}
	}
}
