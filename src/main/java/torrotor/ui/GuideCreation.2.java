package torrotor.ui;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.vecmath.Vector3f;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.RxTextField;

import torrotor.implant.ImplantModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.types.CSleeve;
import sellemex.types.RawImage;
import sellemex.types.ToothMask;
import sellemex.typesg.SleeveAttr;

import solmetra.types.CUser;

public class GuideCreation implements IDrawListener,ModelChangeListener {


    //Modification mode vars
    float strut_diameter = 2.f; //the diameter of the "struts" in mm
    float holder_wall_thickness = 2.f;//the wall thickness of the sleeve holder in mm
    /**
     * These arrays hold one slot per non-crown visible implant, indexed by imp.
     */
    float[] collar_diam_inner = new float[32];//the inner diameter of the collar
    float[] collar_diam_outer = new float[32];//the outer diameter of the collar
    float[] collar_wall_thickness = new float[32];//the thickness of the collar

    float[] flange_height = new float[32];//height of flange attached to collar
    float[] flange_diam = new float[32];//diameter of flange attached to collar

    float[] collar_height = new float[32];//the length of the collar
    float[] collar_height_extra = new float[32];//the extra length of the collar
    float[] collar_offset = new float[32];//the offset of the collar
    /**
     * Maps an implant key to the implant offset last seen for it.
     */
    HashMap<Integer, Double> last_known_offsets = new HashMap<>();
    /**
     * Maps an array slot to the implant key, for implants with a sleeve only.
     */
    HashMap<Integer, Integer> index_to_key = new HashMap<>();
    
    float[] collar_offset_extra = new float[32];//the offset extra
    float[] collar_angle = new float[32];//the aangle of the collar cut
    float[] collar_width = new float[32];//the width of the collar cut
    Integer[] collar_implant_key = new Integer[32];//the key of the corresponding collar implant key

    //Backup of cbct data
    short [][] m_DataBackup;
    
    //Implant list
    LinkedList<String> implant_list = new LinkedList<String>();
    
    //Represents the list of stored collar params
    class SleeveParams
    {
        public float collar_diam_inner;//the inner diameter of the collar
        public float collar_diam_outer;//the outer diameter of the collar
        public float collar_height;//the length of the collar
        public float collar_height_extra;//the extra length of the collar
        public float collar_offset;
        public float collar_offset_extra;//the extra offset of the collar
    }    

    //Represents the list of implant IDs for which params are stored
    HashMap<Integer, SleeveParams> stored_sleeve_params = new HashMap<Integer,SleeveParams>();

    
    //UI ELEMENTS FOR EDIT MODE
    IncrementPanel diameterIncPanel;
    IncrementPanel heightIncPanel;
    IncrementPanel offsetIncPanel;
    JToggleButton lockValues;


    //BACKUP OF ORIGINAL DATA 
    ArrayList<Vector3f> m_BackupRemoveRays;
    ArrayList<Float> m_BackupRemoveScales;
    ArrayList<Vector3f> m_BackupRemoveHits;//keeps track of points from which clean operation was initiated (for continuation after Undo ops)
    ArrayList<RayTracingPanel.UndoPoint> m_BackupUndoPoints;//keeps track of undo points
    int m_BackupCurrentUndoPoint;
    short[][] m_BackupCleanData;//holds data after a clean operation and before a raise - for guide tools
    boolean m_BackupHadCleanData;//whether another clean task was loaded in the meantime
    
    //MIRRORED NEEDED BUTTON, NEEDS TO BE BOUND TO WORK TOGETHER WITH GUIDE BUTTONS
    JToggleButton m_SetMaterialMode;
    JToggleButton m_SetStrutMode;
    JButton m_UndoGuide;
    JButton m_RedoGuide;
    JButton m_ResetGuide;
    JButton m_EditText;

    float pixelsize;



    RxTextField diam_inner;
    RxTextField wall_thickness;
    RxTextField height;
    RxTextField offset;
    RxTextField strut_diam;

    JComboBox printer_selection;    
    JComboBox implant_selection;
    ItemListener implant_selection_listener=null;
    boolean implant_selection_just_created = true;
    boolean index_selection=false;
    
    IBaseProxy m_baseProxy;

    public GuideCreation(AbstractUI ui,
    		ImageController controller,
    		ActionController actionController,
    		RendererPanelRT renderer,
    		CUser currentUser,
    		IBaseProxy baseProxy) {

    	m_UI = ui;
    	m_ImageController = controller;
    	m_ActionController = actionController;
    	m_RendererPanel = renderer;
    	m_currentUser = currentUser;
    	m_baseProxy = baseProxy;
    	m_App =  m_ImageController.getModule().m_App;

    }

    /**
     * Leaves the UI and user fields null. refreshImplantsUIAndArrays then returns early, and no
     * settings are saved.
     */
    public GuideCreation(ImageController controller) {
    	m_ImageController = controller;
    }

    GuideVoxelCube m_guideVoxelCube = new GuideVoxelCube();
    private CUser m_currentUser;
    RawImage m_OldRaw;

    double error = 0.0;

    private GuideVoxelCube getVoxelCube() {
    	return m_guideVoxelCube;
    }


    public void modelChangePerformed(ModelChangeEvent event) {
    	// ID 37 rebuilds the list and all arrays. ID 1 only re-syncs collar offsets whose implant
    	// offset changed.
    	if (event.getID() == 37) {
    		//need to refresh the UI
    		refreshImplantsUIAndArrays(true);
    	}
    	else if(event.getID() == 1) {
    		//need to update if offset changed
    		//determine implant
    		int selected = -1;
    		if(implant_selection != null)
    		{
    			selected = implant_selection.getSelectedIndex();
    		}
    		// Combo index 0 is the all-implants entry, so only an implant entry is matched,
    		// shifted down to its array slot.
    		if(selected>0)
    		{
    			selected--;
    			HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);
    			for (Integer key : implants.keySet()) {
    				if(index_to_key.containsValue(key))
    				{
    					for(Integer index : index_to_key.keySet())
    					{
    						if(index_to_key.get(index).equals(key))
    						{
    							if(last_known_offsets.containsKey(key))
    							{
    								ImplantModel overlay = implants.get(key);
    								CSleeve sleevi = null;
    								if(sleeveExistsForImplantModel(overlay)) {
    									sleevi = overlay.getSleeveModel().getSleeve();
    								}
    								if(sleevi != null)
    								{
    									// The 0.0001 tolerance keeps float noise from counting as
    									// a moved offset. Offsets are only tracked for keys that
    									// already have an entry.
    									if(Math.abs(sleevi.getImplantOffset()-last_known_offsets.get(key))>0.0001)
    									{
    										//update offset
    										if(stored_sleeve_params.get(key) != null)
    										{
    											SleeveParams sp = stored_sleeve_params.get(key);
    											double intra_ld = 0.0;
    											if(overlay.getImplant().getIntraOsseousLength()>0)
    											{
    												// Extra is the catalog length minus the
    												// intra-osseous length, used only when the latter is
    												// positive. For example, 10 - 8.5 gives 1.5.
    												intra_ld =  overlay.getImplant().getCatalogLength()-overlay.getImplant().getIntraOsseousLength();
    											}
    											sp.collar_offset = (float)(sleevi.getImplantOffset()+intra_ld);
    										}


    										last_known_offsets.put(key,sleevi.getImplantOffset());
    										// The array offset is the raw implant offset plus the
    										// catalog-minus-intra-osseous extra, while the field
    										// shows it without the extra. With an offset of 3 and
    										// an extra of 1.5, the slot holds 4.5 and the field
    										// shows 3.
    										collar_offset[(int)index] = (float)sleevi.getImplantOffset()+collar_offset_extra[(int)index];
    										if(index == selected)
    										{
    											offset.setText(Float.toString(collar_offset[(int)index]-collar_offset_extra[(int)index]));
    										}
    									}
    								}
    							}
    							// Each key maps to at most one index, because keys are unique per
    							// refresh.
    							break;
    						}
    					}
    				}
    			}
    		}
    	}
    }

    /**
     * A sleeve counts only when it is active and its model exists.
     */
    private boolean sleeveExistsForImplantModel(ImplantModel implantModel) {
    	return implantModel.hasActiveSleeve() && implantModel.getSleeveModel() != null;
    }

    /**
     * Does nothing until the combo exists. Resets all slots to defaults, fills them from sleeve
     * data, then lets stored params override.
     */
    public void refreshImplantsUIAndArrays(boolean selectFirst)
    {
    	if(implant_selection==null)
    		return;
    	int imp,impc;

    	// Rebuilt from scratch so slots from an earlier ordering cannot linger. Only implants with
    	// a sleeve get an entry.
    	index_to_key = new HashMap<>();

    	HashMap<Integer, ImplantModel> implants = getVisibleImplants( true);
    	Vector<Integer> toRemove = new Vector<Integer>();
    	for (Integer key : stored_sleeve_params.keySet())
    		if(implants.containsKey(key)==false)
    			toRemove.add(key);
    	// Removal is collected first because removing while iterating keySet would throw
    	// ConcurrentModificationException.
    	for (Integer key : toRemove)
    		stored_sleeve_params.remove(key);

    	//default
    	for(imp=0;imp<32;imp++)
    	{
    		collar_diam_inner[imp] = 4f;
    		// Default outer diameter is inner plus two walls: 4 + 2*2 = 8.
    		collar_diam_outer[imp] = collar_diam_inner[(int)imp]+holder_wall_thickness*2.f;
    		collar_wall_thickness[imp] = holder_wall_thickness;
    		collar_height[imp] = 4f;
    		collar_height_extra[imp]=0;
    		collar_offset[imp] = 4f;
    		collar_offset_extra[imp]=0;
    	}
    	boolean got_info = false;

    	if (implants!=null && !implants.isEmpty()) {
    		// imp counts only non-crown implants in map order. The label loop below skips the same
    		// crowns in the same order, so array slot imp always matches combo entry imp+1, since
    		// entry 0 is the all-implants row.
    		imp = 0;
    		for (int key : implants.keySet()) {
    			ImplantModel overlay =  implants.get(key);
    			if (overlay.isGenericCrown()) {
    				continue;
    			}
    			// Recorded for every non-crown implant, including those without a sleeve.
    			collar_implant_key[imp] = key;

    			
    			CSleeve sleevi = null;
    			if(sleeveExistsForImplantModel(overlay)) {
    				sleevi = overlay.getSleeveModel().getSleeve();
    			}

    			if(sleevi != null)
    			{
    				index_to_key.put(imp, key);
    				RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve info from implant:"+(float)(sleevi.getRotation()/(Math.PI/180.0)));
    				
    				int attrsc = 0;
    				LinkedList<SleeveAttr> ats = sleevi.getAttributes();
    				if(ats!=null)
    				{
    					attrsc = ats.size();

    					for(SleeveAttr at:ats)
    					{
    						RxLogWriter.LOG.debug("GuideCreation:got sleeve attrs:"+at.getAttribType()+":"+at.getIntValue()+":"+at.getDoubleValue());
    					}
    				}
    				collar_diam_inner[imp]  = (float)sleevi.getOuterDiam();
    				collar_diam_outer[imp] = (float)sleevi.getOuterDiam()+holder_wall_thickness*2.f;
    				//for collar height, we subtract extra
    				collar_height[imp] = (float)sleevi.getSleeveHeight();
    				// Extra is sleeve height minus total height. The field shows collar_height
    				// minus this extra.
    				collar_height_extra[imp] = (float)sleevi.getSleeveHeight()-(float)sleevi.getTotalHeight();
    				LinkedList<SleeveAttr> attrs = sleevi.getAttributesByType(32);//CUT2HEIGHT
    				if(attrs!=null && attrs.size() > 0)
    				{
    					RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve attrs for CUT2 HEIGHT from implant:"+attrs.size());
    					flange_height[imp]  = (float)attrs.get(0).getDoubleValue();
    				}
    				attrs = sleevi.getAttributesByType(31);//CUT2WIDTH
    				if(attrs!=null && attrs.size() > 0)
    				{
    					RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve attrs for CUT2 WIDTH from implant:"+attrs.size());
    					collar_width[imp]  = (float)attrs.get(0).getDoubleValue();
    				}
    				attrs = sleevi.getAttributesByType(31);
    				if(attrs!=null && attrs.size() > 0)
    				{
    					RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve attrs for CUT2 DIAM from implant:"+attrs.size());
    					flange_diam[imp]  = (float)attrs.get(0).getDoubleValue();
    				}
    				collar_offset[imp] = (float)sleevi.getImplantOffset();
    				RxLogWriter.LOG.debug("GuideCreation:updateSleeves:sleeve offset from implant:"+sleevi.getImplantOffset());
    				
    				//difference between catalog length and intra osseous length
    				double intra_ld = 0.0;
    				if(overlay.getImplant().getIntraOsseousLength()>0)
    				{
    					intra_ld =  overlay.getImplant().getCatalogLength()-overlay.getImplant().getIntraOsseousLength();
    				}
    				
    				//offset is increased by the entire length of the implant minus the portion of it which did not go in (so that it is from the view of the gingiva)
    				collar_offset_extra[imp] = (float)intra_ld;
    				collar_offset[imp] += (float)intra_ld;
    				RxLogWriter.LOG.debug("GuideCreation:updateSleeves:intra osseus length difference from catalog length:"+intra_ld);

    				// The cut width overrides any width read from attribute type 31 above.
    				collar_width[imp]  = (float)sleevi.getCutWidth();
    				collar_angle[imp]  = (float)sleevi.getRotation();
    				collar_wall_thickness[imp] = 2.f;

    				got_info = true;
    			}
    			// Stored params are written on the first sighting of a key and reused afterwards,
    			// so edits survive later refreshes.
    			if(stored_sleeve_params.get(key) != null)
    			{//stored values take precedence
    				SleeveParams sp = stored_sleeve_params.get(key);
    				collar_diam_inner[imp] = sp.collar_diam_inner;
    				collar_diam_outer[imp] = sp.collar_diam_outer;
    				collar_height[imp] = sp.collar_height;
    				collar_height_extra[imp] = sp.collar_height_extra;
    				collar_offset[imp] = sp.collar_offset;
    				collar_offset_extra[imp] = sp.collar_offset_extra;
    			}
    			else
    			{
    				storeSleeveParams(key,imp);    				
    				if(sleevi != null)
    				{
    					// The baseline is set only here on first storage. Later changes are
    					// tracked in modelChangePerformed.
    					last_known_offsets.put(key,sleevi.getImplantOffset());
    				}
    			}

    			imp++;
    		}
    	}


    	// Detach the listener before repopulating so that removeAllItems and addItem fire no
    	// selection handling. The just_created flag then makes the first event after the rebuild
    	// skip the deselect step.
    	if(implant_selection_listener != null)
    		implant_selection.removeItemListener(implant_selection_listener);
    	implant_selection_just_created=true;
    	implant_list.clear();
    	implant_list.add(ResImg3D.L_SLEEVE_HOLDER_PARAMS_FOR_ALL_IMPLANTS);

    	if (implants != null && !implants.isEmpty()) {
    		impc = 1;
    		for (int key : implants.keySet()) {
    			ImplantModel overlay = implants.get(key);
    			if (overlay.isGenericCrown()) {
    				continue;
    			}
    			double cd = 0, cl = 0;
    			if (overlay.getImplant().getImplant().getCatalogDiam() > 0.) {
    				cd = overlay.getImplant().getImplant().getCatalogDiam();
    			} else {
    				cd = overlay.getDisplayDiameter_mm();
    			}
    			if (overlay.getImplant().getImplant().getCatalogLength()> 0.) {
    				cl = overlay.getImplant().getImplant().getCatalogLength();
    			} else {
    				cl = overlay.getlength_mm();
    			}

    			String prod = ResImg.L_GENERIC_IMPLANT;
    			if (overlay.getImplant().getImplant().getProductLine() != null)
    				prod = overlay.getImplant().getImplant().getProductLine() + ":" + overlay.getImplant().getImplant().getModel();
    			String nbr = "";
    			String post = " ("+impc+")";
    			if(overlay.getImplant().getImplant().getToothNumber()>0) {
    				ToothMask tm = new ToothMask(overlay.getImplant().getImplant().getToothNumber());
    				nbr =  tm.makeQuadString(RxSettings.getGN(100, 0))+":";
    			}

    			// DecimalFormat "#.##" drops trailing zeros, so 4.10 x 10.0 prints as "4.1x10".
    			// The suffix is the 1-based implant number.
    			implant_list.add(nbr+" "+new DecimalFormat("#.##").format(cd)+"x"+new DecimalFormat("#.##").format(cl)+" "+prod+post);
    			impc++;
    		}

    	}
    	implant_selection.removeAllItems();
    	for(String n : implant_list)
    		implant_selection.addItem(n);

    	//disable editing smartgly
    	if(got_info)
    	{
    		RxLogWriter.LOG.debug("!!!!!!!!!DISABLING EDIT FIELDS!!!!");
    		diameterIncPanel.setEnabled(false);
    		heightIncPanel.setEnabled(false);
    		offsetIncPanel.setEnabled(false);
    		lockValues.setSelected(true);
    	}
    	else
    	{
    		diameterIncPanel.setEnabled(true);
    		heightIncPanel.setEnabled(true);
    		offsetIncPanel.setEnabled(true);
    		lockValues.setSelected(false);
    	}


    	implant_selection_listener = new ItemListener() {
    		public void itemStateChanged(ItemEvent ie) {
    			try {
    				//deselect 
    				if(implant_selection_just_created==false)
    				{
    					if(ie.getStateChange() == ItemEvent.DESELECTED)
    					{
    						String item = (String)ie.getItem();
    						int ind=0;
    						boolean found =false; 
    						for(String l : implant_list)
    						{
    							// Reference comparison works because the combo holds the same
    							// String objects that were added from implant_list.
    							if(l == item)
    							{
    								found=true;
    								break;
    							}
    							ind++;
    						}
    						if(found)
    						{
    							RxLogWriter.LOG.debug("DESELECTED:"+implant_selection.getSelectedIndex()+":"+ind);
    							parseTextFields(ind,false);//do not store values used by default...
    						}
    					}
    				}
    				else
    				{
    					implant_selection_just_created=false;
    				}
    				if(ie.getStateChange() == ItemEvent.SELECTED)
    				{
    					RxLogWriter.LOG.debug("SELECTED:"+implant_selection.getSelectedIndex());
    					// Stays true only while the fields are filled programmatically.
    					index_selection=true;
    					// The all-implants entry (index 0) displays slot 0's values.
    					int sl = implant_selection.getSelectedIndex()-1;//entry 0 is the "all implants" entry
    					if(sl<0)
    						sl = 0;
    					//now set the fields
    					diam_inner.setText(Float.toString(collar_diam_inner[sl]));
    					//we need to covert outer diameter to wall thickness
    					float wt = (float)((collar_diam_outer[sl]-collar_diam_inner[sl])/2.0);
    					wall_thickness.setText(String.format("%2.2f", wt));
    					height.setText(Float.toString(collar_height[sl]-collar_height_extra[sl]));
    					offset.setText(Float.toString(collar_offset[sl]-collar_offset_extra[sl]));
    					index_selection=false;
    				}
    			} catch(Exception ex)
    			{RxLogWriter.LOG.error(ex);}
    		}
    	};
    	implant_selection.addItemListener(implant_selection_listener);

    	// Picks the first implant, and only when at least one implant entry follows the
    	// all-implants row.
    	if(selectFirst && implant_list.size()>1)
    		implant_selection.setSelectedIndex(1);

    	return;
    }


    private void storeSleeveParams(int key, int i) {
    	SleeveParams sp = new SleeveParams();
    	sp.collar_diam_inner = collar_diam_inner[i];
    	sp.collar_diam_outer = collar_diam_outer[i];
    	sp.collar_height = collar_height[i];
    	sp.collar_height_extra = collar_height_extra[i];
    	sp.collar_offset = collar_offset[i];
    	sp.collar_offset_extra = collar_offset_extra[i];
    	stored_sleeve_params.put(key, sp);
    }


    private void enableModifyTools(boolean enable) {

    	m_SetMaterialMode.setEnabled(enable);
    	m_SetStrutMode.setEnabled(enable);
    	m_UndoGuide.setEnabled(enable);
    	m_RedoGuide.setEnabled(enable);
    	m_ResetGuide.setEnabled(enable);
    	m_EditText.setEnabled(enable);
    }


    /**
     * Returns the strut diameter in voxels. Non-numeric text falls back to 2.0, and the value is
     * clamped to 0.4..10 mm. With 2 mm and a pixelsize of 0.2 the result is 10. pixelsize must be
     * set and nonzero.
     */
    public double getStrutSize()
    {
    	double size = 2.0;
    	try
    	{
    		size = Double.parseDouble(strut_diam.getText());
    	}
    	catch(Exception e)
    	{
    		//nonnumber, will set to default
    	}
    	if(size<0.4)
    	{
    		size = 0.4;
    		strut_diam.setText("0.4");
    		strut_diameter = 0.4F;
    	}
    	if(size>10)
    	{
    		size = 10.0;
    		strut_diam.setText("10");
    		strut_diameter=10;
    	}

    	// The strut setting is saved only when a user is known.
    	if(m_currentUser!=null)
    		RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
    				2104,
    				(float)strut_diameter,
    				m_currentUser.getPersonID(), m_baseProxy);

    	return size/pixelsize;
    }


    /**
     * Persists holder wall thickness, strut diameter and printer choice for the current user. Any
     * failure is ignored so saving never interrupts the caller.
     */
    private void saveUsedParametersToSettings() {
    	try
    	{
    		if(m_currentUser!=null)
    		{
    			int personID = m_currentUser.getPersonID();
    			RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
    					2103,
    					(float)holder_wall_thickness,
    					personID, m_baseProxy);

    			RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
    					2104,
    					(float)strut_diameter,
    					personID, m_baseProxy);

    			String printer = (String)printer_selection.getSelectedItem();
    			RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
    					2106,
    					printer,
    					personID, m_baseProxy);
    		}
    	}
    	catch(Exception ex)
    	{
    	}
    }

    /**
     * Copies the first voxel cube only once, while no backup exists, so repeated calls keep the
     * earliest data. The copy is row by row, so later edits to the cube do not reach the backup.
     */
    public void backupCBCTData() {


    	short [][] data = m_ImageController.getVoxelCube(0).getData();



    	if (m_DataBackup == null) {

    		// Every row is allocated with row 0's length.
    		m_DataBackup = new short [data.length][data[0].length];

    		for (int i=0; i<data.length; i++)
    			System.arraycopy(data[i], 0, m_DataBackup[i], 0, data[i].length);

    		m_OldRaw = m_ImageController.getVoxelCube(0).getCImage().getRawImage();

    		if (m_RendererPanel.m_RayTracingPanel.hasCleanOperations()) {
    			data = m_RendererPanel.m_RayTracingPanel.getRayTracerData().getData();
    			// Clean-operation state is kept by reference, not copied.
    			m_BackupRemoveRays = m_RendererPanel.m_RayTracingPanel.m_RemoveRays;
    			m_BackupRemoveScales = m_RendererPanel.m_RayTracingPanel.m_RemoveScales;
    			m_BackupRemoveHits = m_RendererPanel.m_RayTracingPanel.m_RemoveHits;
    			m_BackupUndoPoints = m_RendererPanel.m_RayTracingPanel.m_UndoPoints;
    			m_BackupCurrentUndoPoint = m_RendererPanel.m_RayTracingPanel.m_CurrentUndoPoint;
    			m_BackupCleanData = m_RendererPanel.m_RayTracingPanel.m_CleanData;
    			m_BackupHadCleanData = m_RendererPanel.m_RayTracingPanel.m_HadCleanData;
    		}

    		// Draw buffers are cleared only after the backup has been taken.
    		m_RendererPanel.m_RayTracingPanel.clearDrawBuffers();

    	}
    }

    /**
     * The LinkedHashMap keeps the controller's order, which the index mapping above depends on.
     * With forPanoramic false, every implant is returned.
     */
    private HashMap<Integer, ImplantModel> getVisibleImplants(boolean forPanoramic) {
    	LinkedHashMap<Integer, ImplantModel> all = m_ImageController.getImplants();
    	LinkedHashMap<Integer, ImplantModel> pruned = new LinkedHashMap<Integer, ImplantModel>();
    	for(Map.Entry<Integer, ImplantModel> entry : all.entrySet()) {
    		if(forPanoramic && entry.getValue().isVisible() == false) continue;
    		pruned.put(entry.getKey(), entry.getValue()); 
    	}
		return pruned;
	}




	IRxApplication m_App;
    ImageController m_ImageController;
    private ActionController m_ActionController;
    AbstractUI m_UI;
    RendererPanelRT m_RendererPanel;
}
