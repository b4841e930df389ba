package belsatec.imodule;

/**
 * Every key, including those in the nested enums, implements IRxCommandKey, so it can be
 * registered with RxCommandExecutor. Each key holds one command.
 */
public enum RxCommandKey implements IRxCommandKey{

	/** Command key to open the currently selected module */
	OPEN_FILES_MODULE,
	
	/** Command key to open the SmileDesignModule */
	OPEN_SMILE_DESIGN_MODULE,
	
	/** Command key to open the Model Analyser module */
	OPEN_MODEL_ANALYSER_MODULE,
	
	/** Command key to open the CAD/CAM module */
	OPEN_CADCAM_MODULE,
	
	/** Command key to open the 3D module */
	OPEN_3D_MODULE;
	
	/**
	 * Nested enums group keys by module. Constants with the same name in different enums, such as
	 * IMPORT, are distinct keys.
	 */
	public static enum ExplorerUI implements IRxCommandKey {
		LAUNCH_FIT_MODEL_DIALOG;
	}
	
	public static enum Module3D implements IRxCommandKey {
		IMPORT,
		CAPTURE_3D, 
		CAPTURE_IMPRESSION, 
		ARTEFACT_REMOVAL, 
		STICH_3D,
		OPEN_EXPLORER_MODULE,
		OPEN_IMPLANT_MODULE,
		OPEN_PANORAMIC_MODULE;
	}
	
	/** Commands for the section UI */
	public static enum SectionUI implements IRxCommandKey {
		LAUNCH_IMPLANT_LIBRARY,
		SET_IMPLANT_CENTRIC_VIEW,
		LAUNCH_GUIDE_DESIGN;
	}
	
	/** Commands for the Panoramic module */
	public static enum PanoramicUI implements IRxCommandKey {
		SET_DRAW_CURVE_TOOL_ON,
		SET_AUTO_FIT_ON,
		SET_AUTO_FOCUS_ON;
	}
	
	/** Commands for the smile design module */
	public static enum SmileDesignUI implements IRxCommandKey {
		OPEN_SD_IMPORT_DLG, SET_ALIGN_SMILE_ON, SET_TEETH_SILHOUETTE_ON,
		SET_DEFINE_SMILE_AREA_ON, SET_CALIBRATE_ON, SET_SHOW_COMPARE_ON, CREATE_SD_REPORT;
	}
	
	// Commands for the Model Analyser module
	public static enum  ModelAnalyserUI implements IRxCommandKey {
		START_SCANNING, 
		IMPORT;
	}

	/** Commands for the CAD/CAM module */
	public static enum CadCamUI implements IRxCommandKey {
		START_SCAN_ONLY, START_SCAN_AND_DESIGN;
	}
}
