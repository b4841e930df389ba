package torrotor.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import torrotor.compare.SuperimposeUI;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.PanoramicUI;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryUI;
import torrotor.tmj.TMJUI;
import torrotor.ui.VoxelCubeUI;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class Img3DModule extends  RxPanel implements  IRxImagingModule , IImageLoadListener, I3DImagingServices,ICloudSteward,IModuleLifeCycle{

	//////////////////////////////////////////////////////////////////////////////////////////////////
	/// DATA SECTION START ///////////////////////////////////////////////////////////////////////////
	
	public IImagingProxy m_ImagingProxy;
	public IRxApplication m_App;
	public CWorklistEntry m_WorklistEntry;

	public VoxelCubeUI m_VoxelCubeUI;
	public PanoramicUI m_PanoramicUI;
	public SectionUI m_SectionUI;
	public TMJUI m_TMJUI;
	public SuperimposeUI m_CompareUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public JawTrackingUI m_JawTrackingUI;
	public SurgeryUI m_SurgeryUI;

	////////////////////////////////////////////////////////////////////////////////////////////////
	private JPanel m_MainPanel;
	private JPanel m_ToolPanel;
	private MyCardLayout m_MainCardLayout;
	
	public ImageController m_ImageController;

	public CPatient m_CPatient;			  // active patient
	protected CUser m_CUser;			  // logged in user

	/**
	 * Enabled or disabled together by setPatient. Null entries are skipped.
	 */
	protected LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();

	private Module3dFeatureQueryHelper m_featureQueryHelper;

	// sub module indices used by setSubModule
	protected int m_PanoramicIndex = 2;
	protected int m_SectionIndex = 3;
	protected int m_TMJIndex = 4;
	protected int m_CompareIndex = 5;
	protected int m_SurfaceScanIndex = 6;
	protected int m_JawTrackingIndex = 7;
	protected int m_SurgeryIndex = 8;
	
	/// DATA SECTION END /////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////

	HashMap<String,JScrollPane> m_ControlPanels=new HashMap<String, JScrollPane>();

	/**
	 * Volatile, because another thread may set it. setPatient reads and clears it.
	 */
	public volatile boolean m_NeedToLoadImages = false;

	JLabel m_GlobalStatusLabel = null;
	
	// set the patient:
	//  enable all buttons
	//  actualize the image list
	//  display the empty layout
	@Override
	public void setPatient(CPatient cpatient) 
	{
		// Before the UI is built, only the patient is stored and the rest is skipped.
		if(m_MainPanel==null) {
			m_CPatient=cpatient;
			return;//not initialized --> delayed initialization
		}
		// Leave-module tasks run against the current UI before the patient changes.
		runOnLeaveModuleTasks(getCurrentUI());
		
		if(m_GlobalStatusLabel!=null) {
			m_GlobalStatusLabel.setText(" ");
		}
		m_MainCardLayout.show(m_MainPanel,"E");
		
		// Any worklist entry belongs to the previous patient. setWorklistEntry sets it again
		// afterwards.
		m_WorklistEntry = null;
		boolean hadpatient = (m_CPatient!=null);
		m_CPatient = cpatient;
		
		boolean enabled = (m_CPatient!=null);
		for (AbstractButton button:m_Buttons) {
			if (button!=null) {
				button.setEnabled(enabled);
			}
		}

		boolean resetCurrentImage=true;
		// With no patient the image list is emptied and the current image reset.
		if (!enabled) {
			RxLogWriter.LOG.debug("Img3DModule:setPatient");
			setImageList(null, false,resetCurrentImage);

			return;
		}
		
		LinkedList<ImageInfo> infos=(LinkedList<ImageInfo>)cpatient.getImageList();
		Hashtable<Integer, ?>cdimagehs=cpatient.getCDImageHashtableCopy();
				
		ArrayList<CDecodedImage>cdimages=new ArrayList<CDecodedImage>();
		for (Object obj:cdimagehs.values()) {
			CDecodedImage cdi=(CDecodedImage)obj;
			cdimages.add(cdi);
		}
		
		this.setImageList(infos,cdimages,false, resetCurrentImage);
		
		
		// Cleared before reloading, so one pending request triggers only one server fetch.
		if (m_NeedToLoadImages) {
			m_NeedToLoadImages=false;;
			updateImageList(resetCurrentImage);
		}
		
     	
	}
	
	@Override
	public void setWorklistEntry(CWorklistEntry worklistEntry) 
	{
		CPatient cpatient = worklistEntry.getCPatient();
		setPatient(cpatient);
		// Set after setPatient, because setPatient clears m_WorklistEntry.
		m_WorklistEntry = worklistEntry;
	}
	
	public boolean isModuleOrFeatureLicensed(int featureCode){
		return m_App.isFeatureLicensed(featureCode);
	}
	
	public double getPixelSize() {
		return m_ImageController.getPixelSizeMM();
	}
	

	/**
	 * Keeps type 5 subtype 1 entries, adding type 8 only when surface scan is enabled. Without
	 * surface scan the list keeps the order of images and is not sorted.
	 */
	public void updateImageList(ArrayList<CDecodedImage> images){
		LinkedList<ImageInfo> listImageInfo = new LinkedList<ImageInfo>();
		ImageInfo ii;
		for (CDecodedImage cd : images)
		{
			ImageInfo imageInfo = cd.getImageInfo();
			if(imageInfo.getImageType() == 5 && imageInfo.getImageSubType() == 1)//exclude PRO face (subtype == 110)
			{
				ii = imageInfo;
				listImageInfo.add(ii);
			}
		}
		
		if (m_featureQueryHelper.isSurfaceScanEnabled()) {
			ImageInfo ii_surface;
			for (CDecodedImage cd : images)
			{
				ImageInfo imageInfo = cd.getImageInfo();
				if(imageInfo.getImageType() == 8){
					ii_surface = imageInfo;
					listImageInfo.add(ii_surface);
				}
			}
			
			// sort, latest image on top of the list
			Comparator<ImageInfo> comparator = new Comparator<ImageInfo>() {
		        @Override
		        public int compare(ImageInfo o1, ImageInfo o2) {
		        	ImageInfo i1 = o1;
		        	ImageInfo i2 = o2;
		            int res = 0;
		            if (i1.getImageID() < i2.getImageID()) {
		                res = 1;
		            }
		            else if (i1.getImageID() > i2.getImageID()) {
		                res = -1;
		            }
		            return res;
		        }
		    };
			Collections.sort(listImageInfo,comparator);
			comparator = null;
		}
						
		setImageList(listImageInfo,images,true,false);
	}
	
	// get the 3D image infos from the server
	// display the images in the ImageBrowser
	@Override
	public void updateImageList(boolean resetCurrentImage){
		// With no patient the image list is left as it is.
		if(m_CPatient==null){
			return;
		}
		// The same ImageInfo serves as the query filter. It is changed to type 8 subtype 0 for the
		// second query.
		ImageInfo ii = new ImageInfo();
		ii.setPatientID(m_CPatient.getPersonID());
		ii.setImageType(5);
		ii.setImageSubType(1);
		
		LinkedList<ImageInfo> listImageInfo = null;
		
		try {
			listImageInfo = m_ImagingProxy.getImageInfos(ii);
		}
		catch (Throwable e){
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.debug("Img3DModule:updateImageList:"+e);
			for (StackTraceElement ste:e.getStackTrace()) {
				RxLogWriter.LOG.debug(ste);
			}
			JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE); 
		}
		
		// Surface scans are merged into the volume list and the whole list is resorted newest
		// first.
		if (m_featureQueryHelper.isSurfaceScanEnabled()) {
			try	{
				ii.setImageType(8);
			    ii.setImageSubType(0);
			    
			    LinkedList<ImageInfo> listFaceImageInfo = m_ImagingProxy.getImageInfos(ii);
			    listImageInfo.addAll(listFaceImageInfo);
			    
			 // sort, latest image on top of the list
				Comparator<ImageInfo> comparator = new Comparator<ImageInfo>() {
			        @Override
			        public int compare(ImageInfo o1, ImageInfo o2) {
			        	ImageInfo i1 = o1;
			        	ImageInfo i2 = o2;
			            int res = 0;
			            if (i1.getImageID() < i2.getImageID()) {
			                res = 1;
			            }
			            else if (i1.getImageID() > i2.getImageID()) {
			                res = -1;
			            }
			            return res;
			        }
			    };
				Collections.sort(listImageInfo,comparator);
				comparator = null;
			}
			catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
				RxLogWriter.LOG.debug("Img3DModule:updateImageList:"+e);
				for (StackTraceElement ste:e.getStackTrace()) {
					RxLogWriter.LOG.debug(ste);
				}
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE); 
			}
		}
				
		setImageList(listImageInfo,true,resetCurrentImage);
	}
	
	/**
	 * Keeps entries whose subtype is not 110 and empties the list passed in, so the caller's list
	 * is empty afterwards.
	 */
	private LinkedList<ImageInfo> getOnlyProFaceImages(LinkedList<ImageInfo> list) {
		LinkedList<ImageInfo> profaceList = new LinkedList<ImageInfo>();
		for (ImageInfo ii: list) {
			if (ii.getImageSubType() != 110) {
				profaceList.add(ii);
			}
		}
		list.clear();
		return profaceList;
	}

	@Override
	public void setUser(CUser cuser) 
	{
		m_CUser = cuser;
	}
	@Override
	public CUser getCUser() 
	{
		return m_CUser;
	}
	
	public ImageController getImageController()
	{
		return m_ImageController;
	}
	public VoxelCubeUI getVoxelCubeUI(){
		if (m_VoxelCubeUI!=null)
		{
			return m_VoxelCubeUI;
		}
		return null;
	}
	
	public void selectJawTrackingModule() {
		selectSubModule(getIndex("J"));
	}
	
	public void selectSurgeryModule() {
		selectSubModule(getIndex("SU"));
	}
	
	/**
	 * Clicks only the first button with that name, firing its listeners as a user click would.
	 * Every button checked before it is logged.
	 */
	@Override
	public void pressButton(String name) {
		for (AbstractButton ab:m_Buttons) {
			if (ab!=null && ab.getName()!=null && ab.getName().equals(name)) {
				RxLogWriter.LOG.debug("Img3DModule:pressButton:"+name+":found:pressing...");
				ab.doClick();
				return;
			}
			RxLogWriter.LOG.debug("Img3DModule:pressButton:"+(ab!=null?ab.getName():"ab==null"));
		}
		RxLogWriter.LOG.debug("Img3DModule:pressButton:"+name+":not found...");
	}

	/**
	 * The order and labels here must match the counting in getSelectedSubModule and the names
	 * tested in setSubModule. The section entry is labelled Implants whenever implants are
	 * enabled.
	 */
	@Override
	public String[] getSubModules() {
		LinkedList<String >subs = new LinkedList<String>();
		subs.add(new String(ResImg3D.L_EXPLORER));
		if (m_featureQueryHelper.isPanoramicEnabled()){
			subs.add(new String(ResImg3D.L_PANORAMIC));
		}
		if (m_featureQueryHelper.isSectionalEnabled()||m_featureQueryHelper.isImplantEnabled()){
			subs.add(new String(m_featureQueryHelper.isImplantEnabled()?ResImg3D.L_IMPLANTS:ResImg3D.L_CROSS_SECTION));
		}
		if (m_featureQueryHelper.isTMJEnabled()){
			subs.add(new String(ResImg3D.L_TMJ));
		}
		if (m_featureQueryHelper.isCompareEnabled()){
			subs.add(new String("Superimpose"));
		}
		if (m_featureQueryHelper.isSurfaceScanEnabled()){
			subs.add(new String(ResImg3D.L_SURFACE));
		}
		if (m_featureQueryHelper.isJawTrackingEnabled()){
			subs.add(new String("Jaw Motion"));
		}
		if (m_featureQueryHelper.isSurgeryEnabled()){
			subs.add(new String(ResImg3D.L_SURGERY));
		}
		return subs.toArray(new String[subs.size()]);
	}
	/**
	 * Maps a label to the fixed card index, regardless of which features are enabled. An unknown
	 * name leaves the result false.
	 */
	@Override
	public boolean setSubModule(String name) {
		boolean ret = false;
		if (name.equals(ResImg3D.L_EXPLORER)){
			ret = selectSubModule(1);
		}
		if (name.equals(ResImg3D.L_PANORAMIC)){
			ret = selectSubModule(m_PanoramicIndex);
		}
		if (name.equals(ResImg3D.L_IMPLANTS)||name.equals(ResImg3D.L_CROSS_SECTION)){
			ret = selectSubModule(m_SectionIndex);
		}
		if (name.equals(ResImg3D.L_TMJ)){
			ret = selectSubModule(m_TMJIndex);
		}
		if (name.equals("Superimpose")){
			ret = selectSubModule(m_CompareIndex);
		}
		if (name.equals(ResImg3D.L_SURFACE)){
			ret = selectSubModule(m_SurfaceScanIndex);
		}
		if (name.equals("Jaw Motion")){
			ret = selectSubModule(m_JawTrackingIndex);
		}
		if (name.equals(ResImg3D.L_SURGERY)){
			ret = selectSubModule(m_SurgeryIndex);
		}
		return ret;
	}
	
	/**
	 * Returns the position in the list from getSubModules, not the index used by setSubModule. It
	 * counts only enabled entries in the same order, so with panoramic disabled the section UI
	 * returns 1 while m_SectionIndex is 3. Returns -1 when no UI is current or it matches none.
	 */
	@Override
	public int getSelectedSubModule() {
		if (getCurrentUI()!=null){
			int index = 0;
			if (getCurrentUI()==m_VoxelCubeUI) {
				return index;
			}	
			if (m_featureQueryHelper.isPanoramicEnabled()) {
				index++;
				if (getCurrentUI()==m_PanoramicUI) {
					return index;
				}
			}	
			if (m_featureQueryHelper.isSectionalEnabled()||m_featureQueryHelper.isImplantEnabled()) {
				index++;
				if (getCurrentUI()==m_SectionUI) {
					return index;
				}
			}	
			if (m_featureQueryHelper.isTMJEnabled()) {
				index++;
				if (getCurrentUI()==m_TMJUI) {
					return index;
				}
			}	
			if (m_featureQueryHelper.isCompareEnabled()) {
				index++;
				if (getCurrentUI()==m_CompareUI) {
					return index;
				}
			}	
			if (m_featureQueryHelper.isSurfaceScanEnabled()) {
				index++;
				if (getCurrentUI()==m_SurfaceScanUI) {
					return index;
				}
			}	
			if (m_featureQueryHelper.isJawTrackingEnabled()) {
				index++;
				if (getCurrentUI()==m_JawTrackingUI) {
					return index;
				}
			}	
			if (m_featureQueryHelper.isSurgeryEnabled()){
				index++;
				if (getCurrentUI()==m_SurgeryUI){
					return index;
				}
			}
			return -1;
		}
		return -1;
	}
	
	/**
	 * Each control panel is wrapped in a scroll pane and added to the tool card panel under the
	 * name ui, which is also its map key. The scroll unit is 5 pixels per step.
	 */
	public void setControlPanel(String ui,JPanel controlPanel){
		JScrollPane scrollPane=PanelFactory.wrapInAScrollPane(controlPanel, true);
		scrollPane.getVerticalScrollBar().setUnitIncrement(5);
		m_ControlPanels.put(ui, scrollPane);
		m_ToolPanel.add(scrollPane,ui);
		if(m_ToolPanel.getComponentCount()==0){
			m_ToolPanel.add(scrollPane);
		}
	}

}
