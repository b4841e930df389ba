/*
 * Lists 3D volumes in a selection panel, one row per volume with an eye toggle, checkbox and
 * comment field, each owning a single child row that shows the volume's colour bar. The map
 * m_VolumeElements, keyed by image id, is the state every path shares. Image-change events from
 * the ImageController add, drop or recolour entries, and the delete and comment callbacks edit it.
 * Each change ends in updateVolumes, which rebuilds every row from the map. The nested
 * VolumeElement holds the per-volume data the rows are built from: date-time label, comment,
 * enabled value, and pseudo-colour points and colours.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.vecmath.Matrix4d;

import torrotor.compare.SuperimposeUI;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;

import sellemex.tools.PseudoColors;

public class VolumesObjectBrowserGroup extends ObjectSelectionGroup implements ImageChangeListener{
	
	//-------------------------------------------------------------------
	private SuperimposeUI			m_ParentUI;
	private String 					m_UIKey;	
	/**
	 * Volume data keyed by image id; the same id becomes each row's element id, so row callbacks
	 * look entries up directly. Set to null whenever updateVolumes gets a null or empty map.
	 */
	private HashMap<Integer, VolumeElement> 	m_VolumeElements;
	//-------------------------------------------------------------------
	private ImageController 		m_ImageController;
	private ActionController 		m_ActionController;
	
	//-------------------------------------------------------------------
	private VolumeElement 			m_CurrentVolume = null;
	
	//------------------------------------------------------------------
	private static final int CONTROLBROWSER_FLAG_VISIBLE 	= 3;
	
	//-------------------------------------------------------------------
	public VolumesObjectBrowserGroup(ImageController imageController, ActionController actionController, SuperimposeUI ui, String key, int maxWidth, boolean dark){
		super(ui.getDialogOwner(), maxWidth, Color.WHITE, dark);
		m_ImageController	= imageController;
		m_ActionController 	= actionController;
		m_ParentUI			= ui;
		m_UIKey				= key;
		// Registering here lets imageChangePerformed run as soon as construction ends, before any
		// volume exists; its handlers either create the map or check it for null first.
		m_ImageController.addImageChangeListener(this);
	}
	//------------------------------------------------------------------
	@Override
	protected void createToolPanels() {	
		// Header row for the whole list: only the delete button and comment field are shown, and
		// deleteSelected acts on the rows whose checkboxes are ticked.
		m_ToolElement = new ObjectSelectionElement((ObjectSelectionGroup)this, m_MaxWidth);
		    m_ToolElement.showDeleteButton(true);
		    m_ToolElement.showEyeButton(false);
		    m_ToolElement.showColorButton(false);
		    m_ToolElement.showCheckBox(false);
		    m_ToolElement.showCommentField(true);
		    m_ToolElement.createToolPanel("Volumes");
		    
		    m_ToolPanel.add(m_ToolElement.getBasePanel());
		    m_BasePanel.add(m_ToolPanel);
	}
	//-------------------------------------------------------------------
	public void updateVolumes(HashMap<Integer, VolumeElement> volumeElements){
		// Null or empty clears the rows by swapping in a new group map and drops the stored
		// volumes.
		if(volumeElements == null || volumeElements.size() == 0){
			m_VolumeElements 	= null;
			m_ElementGroups 	= new HashMap<String, Vector<ObjectSelectionElement>>();
			updateElements(false, false);
			return;
		}
		
		m_VolumeElements 		= volumeElements;
		String groupKey			= "Volumes";
		
		// Rows are built fresh on every call, so state held only in the old row objects is lost;
		// values that must survive, such as comments, are kept in the VolumeElement and copied
		// back in below.
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		Iterator<Integer> it 	= m_VolumeElements.keySet().iterator();
		
		// Rows follow the HashMap's key iteration order, not the order in which volumes were
		// added.
		while(it.hasNext()){
			Integer key 		= it.next();
			VolumeElement volume = m_VolumeElements.get(key);
			ObjectSelectionElement parentElement = new ObjectSelectionElement((ObjectSelectionGroup)this, m_MaxWidth, true);
				parentElement.showDeleteButton(false);
				parentElement.showColorButton(false);
				parentElement.showEyeButton(true);
				parentElement.showCheckBox(true);
				parentElement.showCommentField(true);
				parentElement.allowPanelSelecting(false);
			
			String name = volume.getDateTime();
			// The label is the date-time up to its first space, so "A B" shows as "A"; a null or
			// blank date-time shows as "3D Volume".
			if(name == null || name.trim().length() < 1){
				name = "3D Volume";
			}else{
				String[] split = name.split(" ");
				name = split[0];
			}
			// The colour-bar child gets the same key, the volume's current pseudo points and
			// colours, and the controller and parent UI, and links back to its parent row.
			ObjectSelectionElement colorbarElem = new ObjectSelectionElement((ObjectSelectionGroup)this, m_MaxWidth, true);
			colorbarElem.createColorBarElementPanel(key, volume.getPseudoPoints(), volume.getPseudoColors(), m_ImageController, m_ParentUI);
			colorbarElem.setParentElement(parentElement);
			colorbarElem.allowPanelSelecting(false);
			
			Vector<ObjectSelectionElement> groupedElements = new Vector<ObjectSelectionElement>();
				groupedElements.add(colorbarElem);
			parentElement.setGroupedElements(groupedElements);
			
			// Passing the map key as element id ties the row's comment, eye and delete callbacks
			// to the image id used as the map key.
			parentElement.createBasicElementPanel(key.intValue(), name, null);
			parentElement.setCommentText(volume.getComment());
			// Only the value 3 ticks the eye. The constructor sets 3 and addVolumeElement resets
			// all earlier volumes to 0, so after an add only the newest volume shows as visible.
			parentElement.setEyeButtonSelected(volume.getEnabled() == 3 ? true : false);
			
			elements.add(parentElement);
		}
		// Putting under the fixed key "Volumes" replaces the previous row vector.
		m_ElementGroups.put(groupKey, elements);
		updateElements(false, false);
	}
	//------------------------------------------------------------------
	@Override
	protected void elementSelected(int elementId) {	}
	//------------------------------------------------------------------
	@Override
	protected void eyeSelected(int elementId, boolean selected) {
		// elementId is not used, so the same call reaches the action controller whichever row's
		// eye was clicked, always for the cube of this group's UI key.
		m_ActionController.showCube(m_UIKey, selected, 1);		
	}
	//------------------------------------------------------------------
	@Override
	protected void commentValueChanged(int elementId, String newText) {
		// elementId is the image id given to createBasicElementPanel, so it addresses the matching
		// map entry; the text is kept in the VolumeElement and restored when rows are rebuilt.
		m_VolumeElements.get(elementId).setComment(newText);
	}
	//------------------------------------------------------------------
	protected void updateSelectState() { }
	//------------------------------------------------------------------
	@Override
	protected void deleteSelected() {
		Vector<ObjectSelectionElement> selElems = new Vector<ObjectSelectionElement>();
		// Rows with a ticked checkbox are removed one at a time through removeVolume, using their
		// element id, which is the image id key.
		for(Map.Entry<String, Vector<ObjectSelectionElement>> entry: m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> To4Delete = entry.getValue();
			for(ObjectSelectionElement obe: To4Delete) {
				if(obe.isCheckboxSelected()) {
					removeVolume(obe.getId());
				}
			}
		}
	}
	//------------------------------------------------------------------
	@Override
	protected void elementColorChanged(int elementId, Color newColor, int type) {	
	}
	//------------------------------------------------------------------
	@Override
	protected void colorOfSelectedChanged(Color newColor) { }
	//------------------------------------------------------------------
	@Override
	protected void onElementProperties(int elementId, int type) { }
	//------------------------------------------------------------------
	@Override
	protected void onUpButton(int elementId) { }
	//------------------------------------------------------------------
	@Override
	protected void onDownButton(int elementId) { }
	//------------------------------------------------------------------
	@Override
	public void toolDoubleClicked(){
		super.toolDoubleClicked();		
	}
	//------------------------------------------------------------------
	@Override
	public void imageChangePerformed(ImageChangeEvent event) {
		// Event id 2 adds the cube's image as a volume, or clears all volumes when the cube id is
		// 0. Id 3 with a positive cube id empties the list, and id 18 refreshes the colours of the
		// volume for that cube. Other ids are ignored.
		int id = event.getID();
		if(id == 2){
			int cubeId = event.getCubeId();
			if(cubeId == 0){
				updateVolumes(null);
			}
			if(cubeId > 0 && m_ImageController.imageAvailable(cubeId)){
				int imageId 		= m_ImageController.getCImage(cubeId).getImageID();
				String dateTime 	= m_ImageController.getCImage(cubeId).getImageDateTime();
				addVolumeElement(imageId, cubeId, dateTime);				
			}
		}else if(id == 3){
			int cubeId = event.getCubeId();
			if(cubeId > 0){
				// An empty map makes updateVolumes set the field to null and clear the rows.
				m_VolumeElements = new HashMap<Integer, VolumeElement>();
				updateVolumes(m_VolumeElements);
			}
		}else if(id == 18){
			int cubeId = event.getCubeId();
			// The element is looked up by the image id of the cube, as volumes are stored under it.
			if(m_VolumeElements != null && cubeId > 0 && m_ImageController.imageAvailable(cubeId)){
				VolumeElement volume = m_VolumeElements.get(m_ImageController.getCImage(cubeId).getImageID());
				if(volume != null){
					// The controller's current compare colours and points replace the stored ones,
					// and the rebuild carries them into the colour-bar row.
					volume.setPseudoColors(m_ImageController.getComparePseudoColors());
					volume.setPseudoPoints(m_ImageController.getComparePseudoPoints());
					updateVolumes(m_VolumeElements);
				}
			}
		}
		
	}
	//------------------------------------------------------------------
	public void addVolumeElement(int imageId, int cubeId, String name){
		// Creates the map on the first add and after a clear.
		if(m_VolumeElements == null) m_VolumeElements = new HashMap<Integer, VolumeElement>();
		
		// Every existing volume is set to 0 so that only the one added below keeps the enabled
		// value 3 that ticks its eye.
		Iterator<Integer> it = m_VolumeElements.keySet().iterator();
		while(it.hasNext()){
			m_VolumeElements.get(it.next()).setEnabled(0);
		}
		// The preview is made from the controller's image in slot 1, and the name argument becomes
		// the date-time used for the row label. An image id that is already present is replaced
		// rather than duplicated, since put overwrites the key.
		VolumeElement element = new VolumeElement(imageId, m_ImageController.createPreviewImage(m_ImageController.getCImage(1)), name);
		// The current compare colours overwrite the defaults the constructor set.
		element.setPseudoColors(m_ImageController.getComparePseudoColors());
		element.setPseudoPoints(m_ImageController.getComparePseudoPoints());
		
		m_VolumeElements.put(imageId, element);
		
		updateVolumes(m_VolumeElements);
	}
	//------------------------------------------------------------------
	public void removeVolume(int id){
		// A null or empty map and unknown ids are ignored, so deleting the same id twice does
		// nothing the second time.
		if(m_VolumeElements == null || m_VolumeElements.size() == 0 || m_VolumeElements.get(id) == null){
			return;
		}
		// Controller-side cleanup comes first: the image leaves the superimpose group and slot 1
		// is emptied. Then the entry is dropped and the rows are rebuilt; if it was the last
		// volume, updateVolumes sets the map to null.
		m_ImageController.removeImageFromCurrentSuperimposeGroup(id);
		m_ImageController.setCImage(null, 1);
		m_ImageController.clearImage(1);
		m_VolumeElements.remove(new Integer(id));
		updateVolumes(m_VolumeElements);
	}
	
	//------------------------------------------------------------------
	public static class VolumeElement extends ObjectSelectionElement{
		private int m_ImageId;
		private ImageIcon m_ImageIcon;
		private String m_DateTime;
		
		private Matrix4d m_Mat;
		//--------------------------------
		private int m_Enabled;
		//--------------------------------
		private int m_Threshold;
		
		//------------------------------------------
		private String m_Comment;
		private Point2D[] m_PseudoPoints;
		private Color[] m_PseudoColors;
		
		//--------------------------------
		public VolumeElement(int id, ImageIcon imageIcon, String dateTime){
			m_ImageId = id;
			m_ImageIcon = imageIcon;
			m_DateTime 	= dateTime;
			
			// New volumes start with the enabled value 3, which updateVolumes turns into a ticked
			// eye button, a threshold of 1500 and an empty comment. The 3D default pseudo points
			// and default colours are overwritten by addVolumeElement right after construction.
			m_Enabled = 3;
			m_Threshold = 1500;
			m_Comment = "";
			
			m_PseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
			m_PseudoColors = PseudoColors.getDefaultPseudoColors();
		}
		//--------------------------------
		public void setEnabled(int enabled){
			m_Enabled = enabled;
		}
		
		public int getEnabled(){
			return m_Enabled;
		}
		
		public int getImageId(){
			return m_ImageId;
		}
		
		public ImageIcon getIcon(){
			return m_ImageIcon;
		}
		
		public String getDateTime(){
			return m_DateTime;
		}
		
		public String getComment(){
			return m_Comment;
		}
		public void setComment(String comment){
			m_Comment = comment;
		}
		
		public int getThreshold(){
			return m_Threshold;
		}
		
		public Point2D[] getPseudoPoints(){
			return m_PseudoPoints;
		}
		
		public Color[] getPseudoColors(){
			return m_PseudoColors;
		}
		
		/**
		 * The array is stored as given, so later changes by the caller to the same array show up
		 * here.
		 */
		public void setPseudoPoints(Point2D[] pseudoPoints){
			m_PseudoPoints = pseudoPoints;
		}
		
		public void setPseudoColors(Color[] pseudoColors){
			m_PseudoColors = pseudoColors;
		}
		
	}
	
}
