/*
 * Keeps one shared library of teeth designs: five built-in shapes generated in memory, and user
 * designs stored as XML files on the server under LIBRARY_PATH, listed in an index file there.
 * getInstance lazily creates the single instance, and initInstance must supply the application and
 * frame before anything touches the server, because every load, save and delete goes through
 * m_App's base proxy. m_TeethHolderMap, keyed by shapeId, is shared by the popup menu, the list
 * dialog, selection and icon rendering. Adding a design saves its file, reads it back, rewrites
 * the index and refreshes the dialog; deleting runs the same steps in reverse.
 */
package renvitec.smiledesign.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.RomexisToolBar;

import renvitec.smiledesign.SmileDesignImageGenerator;
import renvitec.smiledesign.SmileDesignXML;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.TeethLibraryDefault;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.ITeethLibrarySelectionListener;
import renvitec.smiledesign.xml.LibraryElementXML;
import renvitec.smiledesign.xml.LibraryXML;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

public class TeethLibraryUI
{
	
	/**
	 * Prefixed to every item filename for server reads, writes and deletes; the index path is
	 * written out literally with the same folder. Since it is a non-final static, a change here
	 * affects all later calls.
	 */
	public static String LIBRARY_PATH = "smiledesign_library/";
	
	/**
	 * One row of the menu or dialog: shapeId is the key into m_TeethHolderMap and filename is the
	 * server file under LIBRARY_PATH. It is an inner class, so each instance needs an enclosing
	 * TeethLibraryUI.
	 */
	public class TeethLibraryElement
	{		
		//filename is derived from the name
		public TeethLibraryElement(String id, String name) {
			shapeId = id;
			title = name;
			// For example, name "Smile" gives filename "Smile.xml".
			filename = name + ".xml";
		}
		public TeethLibraryElement(String id, String t, String f) {
			shapeId = id;
			title = t;					
			filename = f;
		}
		//filename derived from the title, with explicit type
		public TeethLibraryElement(String id, String t, int atype) {
			// type stays TYPE_STANDARD unless one of the constructors taking an int sets it.
			this(id, t);
			type = atype;
			
		}
		public TeethLibraryElement(String id, String t, String f, int atype) {
			this(id, t, f);
			type = atype;			
		}
		
		public String toString() {
			String str = String.format("shapeId:%s,title:%s,filename:%s,type:%d", shapeId, title, filename, type);
			return str;
		}
		
		/**
		 * Replaced after construction: createDefaultList sets it to the generated holder's UUID,
		 * and loadLibraryIndex sets it to the UUID read from the design file.
		 */
		public String shapeId = new String(); //id of the teeth design
		public String title = new String();
		public String filename = new String();
		/**
		 * Written by getSelected(boolean) and read by gtSelected().
		 */
		public boolean selected = false; //selected in list
		public int type = TYPE_STANDARD;
		
		public static final int TYPE_STANDARD = 1; //or built in, default
		public static final int TYPE_USER = 2; //user design
		
		private static final boolean DEBUG = false;
		
		public void setShapeId(String id){
			shapeId = id;
		}
		
		public void setTitle(String t){
			title = t;
		}
		
		public void getSelected(boolean b){
			selected = b;
		}
					
		public String getShapeId(){
			return shapeId;
		}
		
		public String getTitle(){
			return title;
		}
		
		public boolean gtSelected(){
			return selected;
		}
		
		/**
		 * This overload takes a TeethLibraryElement, not Object, so ArrayList.contains and remove
		 * still use Object.equals, which compares references. A null argument throws
		 * NullPointerException.
		 */
		public boolean equals (TeethLibraryElement ot) {
			return ot.shapeId.equals(shapeId);  
		}
			
		
	}
	
	//maps teeth ui items to actual design, if available
	private HashMap<String, TeethHolder> m_TeethHolderMap = new HashMap<String,TeethHolder>();

	/**
	 * Built once in the constructor; its entries are the same objects as DEFAULT_LIST.
	 */
	private ArrayList<TeethLibraryElement> m_DefaultShapes = new ArrayList<TeethLibraryElement>();
	/**
	 * Replaced by reload, appended to by addToLibrary and shrunk by onToothItemDelete; this list
	 * is what saveLibraryIndex writes.
	 */
	private ArrayList<TeethLibraryElement> m_UserShapes = new ArrayList<TeethLibraryElement>();	//user saved
	private IRxApplication m_App;
	private Frame m_Frame;		
	private JPopupMenu m_popupMenu;
	private ITeethLibrarySelectionListener m_SelectionListener; 
	private TeethHolder m_SelectedItem; //design of the selected element
	private TeethLibraryElement m_SelectedElement;
	private TeethSelectionListDialog m_TeethList;
	/**
	 * Starts true. saveLibraryIndex refuses to write while it is false, so an index that could not
	 * be fetched is not replaced with a list built without it.
	 */
	private boolean m_IndexLoaded = true; //false while the library index could not be fetched
	
	private static final boolean DEBUG = false;
	
	/**
	 * Field initializers run before the constructor body, so this array exists when
	 * createDefaultList wraps it. Titles stand in as ids until createDefaultList replaces them.
	 */
	private TeethLibraryElement[] DEFAULT_LIST = new TeethLibraryElement[]{
			new TeethLibraryElement( ResImg.L_STANDARD, ResImg.L_STANDARD),
			new TeethLibraryElement( ResImg.L_OVAL, ResImg.L_OVAL),
			new TeethLibraryElement( ResImg.L_RECTANGULAR, ResImg.L_RECTANGULAR),
			new TeethLibraryElement( ResImg.L_TRIANGULAR, ResImg.L_TRIANGULAR),
			new TeethLibraryElement( ResImg.L_SQUARE, ResImg.L_SQUARE)
	};
	
	/**
	 * Read and set under m_Lock in the static accessors.
	 */
	static TeethLibraryUI m_Instance;
	static Object m_Lock = new Object();
	
	/**
	 * Creates the instance if needed, then sets app and frame. getInstance takes m_Lock again,
	 * which works because Java monitors are reentrant.
	 */
	public static void  initInstance(IRxApplication app, Frame frame) {
		synchronized (m_Lock) {
			TeethLibraryUI lib = getInstance();	
			lib.setApp(app);
			lib.setFrame(frame);

		}
	}
	
	public void setFrame(Frame frame) {
		m_Frame = frame;
	}
	
	private void test() {
		TeethHolder th = new TeethHolder();
		th.createDefaultList();
		this.addToLibrary(th, "test 1");

		this.loadLibraryIndex();

	}
	
	/**
	 * The lock covers only the check and creation, so at most one instance is made even with
	 * concurrent first calls.
	 */
	public static TeethLibraryUI getInstance() {
		synchronized (m_Lock) {
			if (m_Instance == null) {
				m_Instance = new TeethLibraryUI();
			}			
		}
		
		return m_Instance;
	}
	
	public static boolean isCreated() {
		synchronized (m_Lock) {
			if (m_Instance == null) {
				return false;
			}
		}	
		return true;
	}
	
	/**
	 * Hides the dialog only when an instance exists, so calling it never creates the library.
	 */
	public static void hideLibrary() {
		synchronized (m_Lock) {
			if (isCreated()){
				TeethLibraryUI teethLibrary = TeethLibraryUI.getInstance();
				teethLibrary.hide();
			}			
		}
	}
	
	//constructor
	public TeethLibraryUI()
	{			
		// Only the built-in shapes are made here; user shapes need m_App and are loaded later by
		// reload.
		RxLogWriter.LOG.debug("creating TeethLibraryUI()");
		
		// createDefaultList puts every generated holder into this map, so the map must exist
		// before the next line.
		m_TeethHolderMap = new HashMap<String, TeethHolder>();
		m_DefaultShapes = createDefaultList();
			
	}
	
	public void setApp(IRxApplication app) {
		m_App = app;
	}
	
	/**
	 * Removes the previous user holders from the map before reading the index, so designs dropped
	 * on the server do not stay selectable. m_App must already be set. The first call creates the
	 * dialog; later calls refresh it.
	 */
	public void reload() {
		
		//remove if in case there was old content     
		for (TeethLibraryElement el : m_UserShapes) {
			m_TeethHolderMap.remove(el.getShapeId());
		}
		
		//load into ui structure
		m_UserShapes = loadLibraryIndex();
		
		if (m_TeethList == null) {
			createTeethListDialog();
		} else {
			updateTeethList(m_DefaultShapes, m_UserShapes);
		}
	}

	/**
	 * Matches by title against DEFAULT_LIST, so a user design with the same title as a built-in
	 * shape also counts.
	 */
	public boolean isDefaultLibraryShape(String title) {
		for (TeethLibraryElement el : DEFAULT_LIST) {
			if (el.title.equals(title)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Arrays.asList copies references, so setting shapeId here also changes the DEFAULT_LIST
	 * entries. Each call makes new holders with new ids, and older map entries stay under their
	 * old ids.
	 */
	public ArrayList<TeethLibraryElement> createDefaultList() {
		
		ArrayList<TeethLibraryElement> arrayList = new ArrayList<TeethLibraryElement>(Arrays.asList(DEFAULT_LIST));
		
		for (TeethLibraryElement el : arrayList) {
			TeethHolder th = new TeethHolder(null);

			// The title picks the pattern index: standard 0, triangular 1, oval 2, rectangular 3,
			// square 4, and any other title 0. getSelectedTeethType returns the same numbers.
			if (el.title.equals(ResImg.L_STANDARD)) {
				th.createDefaultList(0);
			} else if (el.title.equals(ResImg.L_OVAL)) {
				th.createDefaultList(2);
			} else if (el.title.equals(ResImg.L_RECTANGULAR)) {
				th.createDefaultList(3);
			} else if (el.title.equals(ResImg.L_TRIANGULAR)) {
				th.createDefaultList(1);
			} else if (el.title.equals(ResImg.L_SQUARE)) {
				th.createDefaultList(4);				
			} else {
				th.createDefaultList(0);
			}		
			
			// The middle-to-right distance is recorded before preScale is called.
			th.m_startDistance = th.MiddlePoint.distance(th.RightPoint);
			th.preScale();
			// The key comes from getUUID(), while user designs use getTeethUUID().
			el.shapeId = th.getUUID().toString();			
			m_TeethHolderMap.put(el.shapeId, th);     //add to holding map
			
		}
		return arrayList;
	}

	

	/**
	 * Rebuilds from m_DefaultShapes and m_UserShapes; the parameters are not read. It does nothing
	 * until createPopup() has made the menu, and it restores the menu's visibility afterwards.
	 */
	public void updatePopupmenu(ArrayList<TeethLibraryElement> standardList, ArrayList<TeethLibraryElement> userList) {
		if (m_popupMenu == null) {
			return;
		}
		
		boolean on = m_popupMenu.isVisible();
		
		if (on) {
			m_popupMenu.setVisible(false);
		}
		m_popupMenu.removeAll();
		this.createPopup(m_popupMenu, m_DefaultShapes, m_UserShapes);
		
		//add to open window
		m_popupMenu.setVisible(on);
		m_popupMenu.repaint();
		
	}     	
	

	/**
	 * createTeethListDialog also calls this method, so on first use the list is filled twice.
	 */
	public void updateTeethList(ArrayList<TeethLibraryElement> standardList, ArrayList<TeethLibraryElement> userList) {

		if (m_TeethList == null) {
			this.createTeethListDialog();
		}
		
		m_TeethList.createListItems(standardList, userList);
	}

	/**
	 * Only the most recent listener is kept in m_SelectionListener, and only that one gates
	 * onToothItemSelected.
	 */
	public void addActionListener(ITeethLibrarySelectionListener listener) {
		if (m_TeethList == null) {
			createTeethListDialog();
		}
		m_SelectionListener = listener;	
		m_TeethList.addActionListener(listener);

	}

	/**
	 * Returns the standard items, then a null separator, then the user items. The null entry is
	 * present even when either list is empty. Each item's listener captures its own final element.
	 */
	public ArrayList<JMenuItem> createPopupItems(final ArrayList<TeethLibraryElement> standardList, final ArrayList<TeethLibraryElement> userList) {
		ArrayList<JMenuItem> items = new ArrayList<JMenuItem>();
		
		for (final TeethLibraryElement t : standardList) {
			JMenuItem menuItem = new JMenuItem(t.title, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_sd_teeth_32.png", false)));
			menuItem.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent ae) {
					onToothItemSelected( ae, t);
				}
			});
			items.add(menuItem);
		}
		
		//null marks a separator
		items.add(null);
		
		for (final TeethLibraryElement t : userList) {
			JMenuItem menuItem = new JMenuItem(t.title, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_sd_teeth_32.png", false)));
			menuItem.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent ae) {
					onToothItemSelected( ae, t);
				}
			});
			items.add(menuItem);
			
		}
		
		return items;
	}
	
	/**
	 * Builds from the fields; the parameters are not read. Each null entry becomes a separator.
	 */
	public void createPopup(JPopupMenu pop, final ArrayList<TeethLibraryElement> standardList, final ArrayList<TeethLibraryElement> userList) {

		for (JMenuItem t : createPopupItems(m_DefaultShapes, m_UserShapes)) {
			
			if (t != null) {
				pop.add(t);
			} else {
				pop.addSeparator();
			}
			
		}
		
	}

	
	
	/**
	 * The selection fields are updated even when no design exists, but the listener is called only
	 * when a holder was found. invokeLater runs it after the current menu event finishes.
	 */
	protected void onToothItemSelected(ActionEvent ae, final TeethLibraryElement t) {
		
		if (m_SelectionListener == null) {
			return; //no one listening, not used
		}
		
		m_SelectedItem = m_TeethHolderMap.get(t.shapeId); //contents might be null, if no design availble
		m_SelectedElement = t;
		
		if (m_SelectedItem != null) { //only notify if a design is available
			SwingUtilities.invokeLater(new Runnable() {					
				@Override
				public void run() {
					m_SelectionListener.onSelected(t);					
				}
			});
		}

	}
		
	/**
	 * Same as the menu variant, except that when bClose is true and a design exists, the dialog is
	 * hidden before notifying.
	 */
	protected void onToothItemSelected(int index, final TeethLibraryElement t, boolean bClose) {
		
		if (m_SelectionListener == null) {
			return; //no one listening, not used
		}
		
		m_SelectedItem = m_TeethHolderMap.get(t.shapeId); //contents might be null, if no design availble
		m_SelectedElement = t;
		
		if (m_SelectedItem != null) { //only notify if a design is available
			
			if (bClose && m_TeethList != null) {
				m_TeethList.setVisible(false);
			}
			
			SwingUtilities.invokeLater(new Runnable() {					
				@Override
				public void run() {
					m_SelectionListener.onSelected(t);					
				}
			});
		}
		
	}

	/**
	 * Returns -1 when the name clashes with an existing user filename; otherwise it returns 0,
	 * whatever the save results. The copy gets a fresh UUID, so the caller's holder is left
	 * unchanged. The holder put in the map is the one re-read from the server; if that read fails
	 * it is null, and selecting the entry then notifies nobody.
	 */
	public int addToLibrary(TeethHolder th, String name) {
		
		if (fileAlreadyExists(name)) {
			return -1;
		}
		
		th = th.copy();
		th.setTeethUUID(UUID.randomUUID());
		String id = th.getTeethUUID().toString();
		TeethLibraryElement t = new TeethLibraryElement(id, name, TeethLibraryElement.TYPE_USER);
		
		m_UserShapes.add(t);
		//save th to file
		saveItemToTeethSet(t.filename, th);
		//re-load it from file
		th = loadItemFromFileTeethSet(t.filename);
		//save UserShapes to file		
		saveLibraryIndex(m_UserShapes);
		//add to holding map
		m_TeethHolderMap.put(t.shapeId, th);
		//update in ui
		this.updateTeethList(m_DefaultShapes, m_UserShapes);

		return 0;
	}
	
	/**
	 * Case-insensitive, and only user shapes are checked: "Smile" becomes "Smile.xml", which
	 * matches an existing "smile.XML".
	 */
	private boolean fileAlreadyExists(String name) {
		//make sure it ends with .xml
		if (!name.endsWith(".xml")) {
			name = name + ".xml";
		}
		
		for (TeethLibraryElement el : m_UserShapes) {
			if (el.filename.compareToIgnoreCase(name) == 0) {
				//already exists
				return true;
			}
		}
		
		return false;
		
	}

	/**
	 * A failed fetch sets m_IndexLoaded false and returns an empty list. A parse error also gives
	 * an empty list but leaves m_IndexLoaded true. Each listed design is then fetched; entries
	 * whose file is missing or unreadable are dropped, and each loaded holder is added to the map.
	 */
	public ArrayList<TeethLibraryElement> loadLibraryIndex() {
		ArrayList<TeethLibraryElement> list = new ArrayList<TeethLibraryElement>();
		
	    ObjectInputStream objStream = null;
	    ByteArrayInputStream inBStream = null;
	    byte[] stream = null;
	    
	    
		try {
			// Same folder as LIBRARY_PATH, followed by the index name.
			stream = m_App.getBaseProxy().getSysFile("smiledesign_library/smiledesign_library.xml");			
			m_IndexLoaded = true;
		} catch (Exception e1) {
			m_IndexLoaded = false;
			RxLogWriter.LOG.catching(e1);
		}
	    
	    if (stream != null) {
	        try {	        	
	    		inBStream = new ByteArrayInputStream(stream);    			            	        
		        LibraryXML xml = LibraryXML.load(new BufferedInputStream(inBStream));
		        
		        for (LibraryElementXML xel : xml.getItems()){
		        	// Every index entry is treated as a user design.
		        	TeethLibraryElement el = new TeethLibraryElement(xel.id, xel.title,  xel.filename, TeethLibraryElement.TYPE_USER);
		        	list.add(el);
		        }
			} catch (Exception e) {
			}
	    }

	    //we know which items we have in index file, now load the files from server
	    //make sure the shape actually exist
	    ArrayList<TeethLibraryElement> listLoaded = new ArrayList<TeethLibraryElement>();
	    
	    for (TeethLibraryElement el : list) {
            TeethHolder th = null;
	        try {
	        	th = loadItemFromFileTeethSet( el.filename );
	            if (th != null) {
	            	// The UUID stored in the design file overrides the id in the index, so that
	            	// UUID becomes the map key.
	            	el.shapeId = th.getTeethUUID().toString();
	            	m_TeethHolderMap.put(el.shapeId, th);
	            	listLoaded.add(el);
	            }
	        } catch (Exception e) {
	        }
	        
	    }
	    
		return listLoaded;
	}
	
	@SuppressWarnings("unused")
	private ArrayList<TeethLibraryElement> getLibraryElementList(ArrayList<TeethHolder> teeth) {
		ArrayList<TeethLibraryElement> list = new ArrayList<TeethLibraryElement>();
		for (TeethHolder th : teeth) {
			TeethLibraryElement el = new TeethLibraryElement(th.getUUID().toString(), "no name");
			list.add(el);
		}		
		return list;
	}
	
	/**
	 * The index is written to a temporary file, closed, then uploaded as bytes to the fixed server
	 * path. Nothing is written while the index could not be fetched or the temporary file could
	 * not be written. Upload errors are swallowed.
	 */
	public void saveLibraryIndex(ArrayList<TeethLibraryElement> list) {
		
		if (!m_IndexLoaded) {
			JOptionPane.showMessageDialog(m_Frame, "Save to library failed", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		File xmlFile = null;
		FileOutputStream xmlStream = null;    	    	
    	try {
    		
    		xmlFile = File.createTempFile("smiledesign_library", "xml");
    		xmlStream = new FileOutputStream(xmlFile);
    		
    		LibraryXML xmlLib = new LibraryXML();
    		
    		for (TeethLibraryElement el : list) {
    			xmlLib.add(el.title, el.shapeId, el.filename);
    		}
    		
    		LibraryXML.save(xmlLib, new BufferedOutputStream(xmlStream));
            
            
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
			return;
		} finally {
		    try {
		    	if (xmlStream != null) {
		    		xmlStream.close();
		    	}
			} catch (IOException ioe) {
			}		    				
		}
    	
    	try {
    		//send to server
    		byte[] filebytes = FileTools.readAsBytes(xmlFile);
    		m_App.getBaseProxy().saveSysFile("smiledesign_library/smiledesign_library.xml", filebytes);
    		
    		// The temporary file is deleted only after a successful upload.
    		xmlFile.delete();
			
		} catch (Exception ioe) {
		}    	
	}
	
	/**
	 * Delegates to the full-holder export, not the template export used by addToLibrary.
	 */
	public void saveItemToFile(String filename, TeethHolder th) {

			saveItemToTeethHolder(filename, th);
		
	}
	
	/**
	 * Exports a copy reset to its default position as a template, so the caller's holder is not
	 * moved. Returns 0 on success and 1 on failure, after showing an error dialog. A failure while
	 * writing the temporary file returns before any upload.
	 */
	public int saveItemToTeethSet(String filename, TeethHolder th) {
		
		File xmlFile = null;
		FileOutputStream xmlStream = null;	    	    	
		
    	int ret = 0;
    	byte[] filebytes = new byte[] {};
    	
		try {
    		
			th = th.copy();
			th.setDefaultPosition();
			
    		xmlFile = File.createTempFile("smiledesign_library", "xml");
    		SmileDesignXML xml = new SmileDesignXML();
    		xml.exportTeethTemplateToFile(th, xmlFile);
    		xml.closeFile();
    		
    		filebytes = FileTools.readAsBytes(xmlFile);    		

		} catch (IOException e) {
			JOptionPane.showMessageDialog(m_Frame, "Save to library failed", "Error", JOptionPane.ERROR_MESSAGE);
			return 1;
		} finally {
		    try {
		    	if (xmlStream != null) {
		    		xmlStream.close();
		    	}
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(m_Frame, "Save to library failed", "Error", JOptionPane.ERROR_MESSAGE);
				ret = 1;
			}
		}
    	
    	try {
    		//send to server
    		String fname = LIBRARY_PATH + filename;
    		m_App.getBaseProxy().saveSysFile(fname, filebytes);
    		xmlFile.delete();
			
		} catch (Exception ee) {
			JOptionPane.showMessageDialog(m_Frame, "Save to library failed", "Error", JOptionPane.ERROR_MESSAGE);
			ret = 1;
		}
    	
    	return ret;
	}
	
	//move design so that its middle point is at 0,0
	public static void setToNormalPosition2(TeethHolder th) {
		double MX = th.MiddlePoint.getX();
		double MY = th.MiddlePoint.getY();

		Iterator<IControl> iter = th.getControls().iterator();
		IControl c = null;
		
		while (iter.hasNext()) {
			c = iter.next();         
			Tooth tooth = (Tooth)	c;
			Tooth toothRef = tooth;
			TeethLibraryDefault.convertToothOffset2(toothRef);
			toothRef.getOffsetX();
			toothRef.getOffsetY();
			double cx = 0;
			double cy = 0;
			double lx = 0;
			double ly = 0;			
			
			cx = toothRef.ControlPoint.getX() - MX;
			cy = toothRef.ControlPoint.getY() - MY;
			lx = toothRef.getLocation().getX() - MX;
			ly = toothRef.getLocation().getY() - MY;
			
			toothRef.ControlPoint.setLocation(cx,cy);
			toothRef.setLocationOnly(lx, ly);
		}
		
		th.LeftPoint.setLocation( th.LeftPoint.getX() - MX, th.LeftPoint.getY() - MY);
		th.RightPoint.setLocation( th.RightPoint.getX() - MX, th.RightPoint.getY() - MY);
		
	}
	
	/**
	 * Exports the holder as given, with no copy and no repositioning. Every failure is silent and
	 * leaves the server file unchanged.
	 */
	public void saveItemToTeethHolder(String filename, TeethHolder th) {
		
		File xmlFile = null;
		FileOutputStream xmlStream = null;    	    	
    	
		try {
			
			xmlFile = File.createTempFile("smiledesign_library", "xml");    		
    		SmileDesignXML xml = new SmileDesignXML();    		

    		xml.exportTeethHolderToFile(th, xmlFile);
    		xml.closeFile();
    		
			
		} catch (IOException e) {
		} finally {
		    try {
		    	if (xmlStream != null) {
		    		xmlStream.close();
		    	}
			} catch (IOException ioe) {
			}
		}
    	
    	try {
    		//send to server
    		byte[] filebytes = FileTools.readAsBytes(xmlFile);
    		String fname = LIBRARY_PATH + filename;
    		m_App.getBaseProxy().saveSysFile(fname, filebytes);
    		
    		xmlFile.delete();			
		} catch (Exception ioe) {
		}    	

	}

	
	/**
	 * Returns null when the fetch fails, no bytes come back, or template parsing fails before the
	 * holder is assigned.
	 */
	public TeethHolder loadItemFromFileTeethSet(String filename) {

		TeethHolder th = null;

	    ByteArrayInputStream inBStream = null;
	    byte[] stream = null;
	    
	    
		try {
    		String fname = LIBRARY_PATH + filename;
    		stream = m_App.getBaseProxy().getSysFile(fname);
		} catch (Exception e1) {
		}
	    
	    if (stream != null) {
	        try {	        	
	    		inBStream = new ByteArrayInputStream(stream);    			            	        

	    		SmileDesignXML xml = new SmileDesignXML();
	    		th = xml.loadTeethTemplateFromFile(new BufferedInputStream(inBStream));
	    		th.getTeethUUID().toString();	    		

			} catch (Exception e1) {
			}
	    }
	    
		return th;
	}
	
	/**
	 * Counterpart of saveItemToTeethHolder, for full holder files; it returns null on any fetch or
	 * parse failure.
	 */
	public TeethHolder loadItemFromFileTeethHolder(String filename) {

		TeethHolder th = null;

	    ByteArrayInputStream inBStream = null;
	    byte[] stream = null;
	    
	    
		try {
    		String fname = LIBRARY_PATH + filename;
    		stream = m_App.getBaseProxy().getSysFile(fname);
		} catch (Exception e1) {
		}
	    
	    if (stream != null) {
	        try {	        	
	    		inBStream = new ByteArrayInputStream(stream);    			            	        

	    		SmileDesignXML xml = new SmileDesignXML();
	    		th = xml.loadTeethHolderFromLibrary(new BufferedInputStream(inBStream));
	    		
			} catch (Exception e1) {
			}
	    }
	    
		return th;
	}

	/**
	 * Built once; later library changes reach the menu only through updatePopupmenu.
	 */
	public JPopupMenu createPopup() {
		if (m_popupMenu == null) {
			  m_popupMenu = new JPopupMenu();
			  this.createPopup(m_popupMenu, m_DefaultShapes, m_UserShapes);
		}
		 return m_popupMenu;
	}

	public Frame getParentFrame() {
		return m_Frame;
	}

	public TeethSelectionListDialog createTeethListDialog() {
		return createTeethListDialog(false);
	}
	
	/**
	 * With force set, the old dialog is disposed and a new one is made, bound to this library and
	 * filled with the current lists.
	 */
	public TeethSelectionListDialog createTeethListDialog(boolean force) {
		if (m_TeethList == null || force) {			
			if (m_TeethList != null) {
				//force re-create, remove actionlisteners
				m_TeethList.dispose();
				m_TeethList = null;
			}
			m_TeethList = new TeethSelectionListDialog(m_Frame);
			m_TeethList.setTeethLibrary(this);
			this.updateTeethList(m_DefaultShapes, m_UserShapes);
			
		}		
		return m_TeethList;
		
	}

	public TeethHolder getSelectedItem() {
		return m_SelectedItem;
	}

	/**
	 * Returns the pattern index used in createDefaultList, or -1 when nothing is selected or the
	 * title is not a built-in one.
	 */
	public int getSelectedTeethType() {
		if (m_SelectedElement == null) {
			return -1;
		}
		TeethLibraryElement el = m_SelectedElement;
		
		if (el.title.equals(ResImg.L_STANDARD)) {
			return 0;
		} else if (el.title.equals(ResImg.L_OVAL)) {
			return 2;
		} else if (el.title.equals(ResImg.L_RECTANGULAR)) {
			return 3;
		} else if (el.title.equals(ResImg.L_TRIANGULAR)) {
			return 1;
		} else if (el.title.equals(ResImg.L_SQUARE)) {
			return 4;				
		} else {
			return -1; 
		}				
	}

	/**
	 * Removes only designs found in m_UserShapes, matched by reference, so built-in shapes are
	 * never deleted. The order is map, list, dialog row, server file, then index.
	 */
	public void onToothItemDelete(ActionEvent actionEvent, TeethLibraryElement t) {
		
		if (t == null) {
			return;
		}
		
		int ret = JOptionPane.showConfirmDialog(m_Frame, null,  ResImg.L_DELETE_DESIGN_FROM_LIBRARY + "?",  JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);					        	
		
        if (ret == JOptionPane.OK_OPTION) {
        	
        	//remove from user shapes, delete its file and save the index

        	if (m_UserShapes.contains(t)) {
            	m_TeethHolderMap.remove(t.shapeId);
            	m_UserShapes.remove(t);
            	
            	if (m_TeethList != null) {
            		m_TeethList.removeItem(t);
            	}
            			        	
            	deleteFile(t.filename);
            	saveLibraryIndex(m_UserShapes);        		
        	}
        	
		}

	}
	
	/**
	 * Server errors are only logged, so the index is still rewritten afterwards.
	 */
	private void deleteFile(String filename) {
		
		String fname = LIBRARY_PATH + filename;
		byte[] filebytes = new byte[] {};
    	
		try {    		
			m_App.getBaseProxy().deleteSmileDesignFile(fname);			
			
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);			
		}

	}

	/**
	 * Returns null when no holder is mapped to the element or the holder has no teeth.
	 */
	public BufferedImage creatTeethImage(TeethLibraryElement el) {
		
		//get the teeth holder
		TeethHolder th = m_TeethHolderMap.get(el.getShapeId()); 
		
		if (th != null && !th.getTeeth().isEmpty()) {
			
			BufferedImage img = SmileDesignImageGenerator.getTeethIconImage(th);
			return img;			
		}
		
		return null;
		
	}

	/**
	 * Passes the string to the dialog; nothing happens before the dialog exists.
	 */
	public void setSelectedItem(String string) {
		if (m_TeethList != null) {
			m_TeethList.setSelectedItemType(string);
		}		
	}

	/**
	 * Hides without disposing, so the dialog is reused when shown again.
	 */
	public void hide() {
		if (m_TeethList != null) {
			m_TeethList.setVisible(false);
		}
		
	}
	
}
