/*
 * Answers whether each optional 3D feature may be offered, caching every answer in a nullable
 * Boolean that stays null until the first query and is then kept for the life of the instance.
 * Most feature checks ask the application whether a numeric license feature is present. An MPR
 * client turns every feature off. Viewer mode also turns off segmentation, compare and surgery.
 * Surface scan, jaw tracking and surgery additionally require rendering, which is resolved and
 * cached by its own method. All methods synchronize on the instance, so each lazy lookup runs once
 * even with concurrent callers, and the nested rendering call re-enters the same lock.
 */
package torrotor.module;

import belsatec.imodule.IRxApplication;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

public class Module3dFeatureQueryHelper
{	
	/**
	 * A null value means the lookup has not run yet; after that the field is reused and never
	 * reset to null.
	 */
	private Boolean m_isPanoramicEnabled		= null;
	private Boolean m_isSectionalEnabled		= null;
	private Boolean m_isImplantEnabled			= null;
	private Boolean m_isTMJEnabled				= null;
	private Boolean m_isSurfaceScanEnabled 		= null;
	private Boolean m_isCompareEnabled 			= null;
	private Boolean m_isProFaceEnabled 			= null;
	private Boolean m_isJawTrackingEnabled		= null;
	private Boolean m_isSegmentationEnabled		= null;
	private Boolean m_isSurgeryEnabled			= null;
	private Boolean m_isRenderingEnabled		= null;

	/**
	 * Checked first in every feature query except isRenderingEnabled, so on an MPR client those
	 * caches are never filled.
	 */
	private final boolean m_isMPRClient;
	private final IRxApplication m_app;
	private final boolean m_isViewer;
	
	public Module3dFeatureQueryHelper(IRxApplication app, boolean isMPRClient)
	{
		m_app			= app;
		m_isMPRClient	= isMPRClient;
		// Read once at construction, so later changes to the property are not seen by this
		// instance.
		m_isViewer 		= RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);;
	}
	
	// The numeric arguments below are the license feature ids of the respective features.
	
	public synchronized boolean isPanoramicEnabled()
	{
		if (m_isMPRClient)								return false;
		if (m_isPanoramicEnabled == null)				m_isPanoramicEnabled = m_app.isFeatureLicensed(102);
		return m_isPanoramicEnabled;
	}
	
	public synchronized boolean isSectionalEnabled()
	{
		if (m_isMPRClient)								return false;
		if (m_isSectionalEnabled == null)				m_isSectionalEnabled = m_app.isFeatureLicensed(103);
		return m_isSectionalEnabled;
	}
	
	public synchronized boolean isSegmentationEnabled()
	{
		if (m_isMPRClient)								return false;
		if (m_isViewer)									return false;
		if (m_isSegmentationEnabled == null)			m_isSegmentationEnabled = m_app.isFeatureLicensed(156);
		return m_isSegmentationEnabled;
	}
	
	public synchronized boolean isImplantEnabled()
	{
		if (m_isMPRClient)								return false;
		if (m_isImplantEnabled == null)					m_isImplantEnabled = m_app.isFeatureLicensed(104);
		return m_isImplantEnabled;
	}
	
	public synchronized boolean isTMJEnabled()
	{
		if (m_isMPRClient)								return false;
		if (m_isTMJEnabled == null)						m_isTMJEnabled = m_app.isFeatureLicensed(122);
		return m_isTMJEnabled;
	}
	
	public synchronized boolean isCompareEnabled()
	{
		if (m_isMPRClient)								return false;
		if (m_isViewer)									return false;
		if (m_isCompareEnabled == null)					m_isCompareEnabled = m_app.isFeatureLicensed(154);
		return m_isCompareEnabled;
	}
	
	public synchronized boolean isSurfaceScanEnabled()
	{
		if (m_isMPRClient)								return false;
		// Rendering is checked on every call, before the cache is read, so a later
		// disableRendering turns this off even if true was already cached.
		if (!isRenderingEnabled())						return false;
		if (m_isSurfaceScanEnabled == null)
		{
			// No license lookup is made here; the feature defaults to on and only the command-line
			// property switches it off.
			m_isSurfaceScanEnabled = true;
			if (RxProperties.getBoolProperty(RxProperties.KEY_B_NO_SURFACE))
			{
				RxLogWriter.LOG.debug("Img3DModule:initModule:Surface Tab Disabled with command line option");
				m_isSurfaceScanEnabled = false;
			}
		}
		return m_isSurfaceScanEnabled;
	}

	public synchronized boolean isProFaceEnabled()
	{
		if (m_isMPRClient)								return false;
		if (m_isProFaceEnabled == null)					m_isProFaceEnabled = m_app.isFeatureLicensed(127);
		return m_isProFaceEnabled;
	}
	
	public synchronized boolean isJawTrackingEnabled()
	{
		if (m_isMPRClient)								return false;
		if (!isRenderingEnabled())						return false;
		if (m_isJawTrackingEnabled == null)				m_isJawTrackingEnabled = m_app.isFeatureLicensed(155);
		return m_isJawTrackingEnabled;
	}
	
	public synchronized boolean isSurgeryEnabled()
	{
		if (m_isMPRClient)								return false;
		if (m_isViewer)									return false;
		if (!isRenderingEnabled())						return false;
		if (m_isSurgeryEnabled == null)					m_isSurgeryEnabled = m_app.isFeatureLicensed(190);
		return m_isSurgeryEnabled;
	}
	
	
	
	

	
	// ========== RENDERING ==========
	
	public synchronized void disableRendering()
	{
		// This replaces any cached value, and nothing sets it back to true, so rendering and the
		// features that depend on it stay off for this instance.
		m_isRenderingEnabled = false;
	}
	
	public synchronized boolean isRenderingEnabled()
	{
		if (m_isRenderingEnabled == null)
		{
			// The local setting is read only when the application allows rendering; otherwise the
			// cached answer is false without consulting it.
			if (!m_app.isRenderingEnabled())
				m_isRenderingEnabled = false;
			else
				// local setting 9 switches 3D rendering on (1) or off
				m_isRenderingEnabled = CLocalSettings.getIntVal(9) == 1;
		}
		return m_isRenderingEnabled;
	}
	
}
