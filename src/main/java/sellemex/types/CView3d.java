/*
 * Wraps one View3d record together with its typed attributes, a list of nested sub views and a
 * single sub image view, and answers lookups over them. Attribute lookups scan m_Attributes in
 * order and match by attribute type, module key or view position; sub view lookups match by view
 * type. setDeleted pushes status 3 from the record down through the attributes, the sub views and
 * the sub image view, recursing into each child. Static helpers print attribute lists to standard
 * output, write attribute lists to a file with Java object streams and read them back, and
 * formParentChildCViewRelation attaches loaded sub views to their parents by id.
 */
package sellemex.types;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

public class CView3d implements Serializable
{
    /**
     * Attribute type codes, compared with ViewAttrib.getAttribType() by every lookup and dump
     * method below.
     */
    public static final int AT_PANORAMIC_ID = 1;
    public static final int AT_RANGE_MIN = 2;
    public static final int AT_RANGE_MAX = 3;
    public static final int AT_THICKNESS = 4;
    public static final int AT_DISTANCE = 5;
    public static final int AT_GRID_PANEL_CNT = 6;
    public static final int AT_GRID_ROW_CNT = 7;    
    public static final int AT_SLICE = 8;    
    public static final int AT_WIDTH = 9; 
    public static final int AT_TMJ_LINE = 10;
    
    public static final int AT_REND_TRANSPARENCY = 11;
    public static final int AT_REND_THRESHOLD = 12;
    public static final int AT_REND_BRIGHTNESS = 13;
    public static final int AT_REND_CONTRAST = 14;
    public static final int AT_REND_ROTATION = 15;
    public static final int AT_REND_TILT = 16;
    public static final int AT_REND_SCALE = 17;
    public static final int AT_REND_CUT = 18;
    public static final int AT_REND_TRANSLATION_X = 19;
    public static final int AT_REND_TRANSLATION_Y = 20;
    public static final int AT_REND_TRANSLATION_Z = 21;
    
    public static final int AT_SHARPEN = 22;
    public static final int AT_DSLICE = 23;    
    public static final int AT_FOCUS = 24;    
    public static final int AT_FULL_ARC_MODE = 25;    
    public static final int AT_TMJ_LOCK_MODE = 26;
    public static final int AT_REND_MODE = 27;
    public static final int AT_UI_KEY = 28;
    public static final int AT_ARCH_MIRROR_MODE = 29;
    public static final int AT_PAN_AUTOLEVELS = 30;
    public static final int AT_PAN_AUTOFOCUS = 31;
    
    public static final int AT_CROSS_VECX_X = 32;
    public static final int AT_CROSS_VECX_Y = 33;
    public static final int AT_CROSS_VECX_Z = 34;
    public static final int AT_CROSS_VECY_X = 35;
    public static final int AT_CROSS_VECY_Y = 36;
    public static final int AT_CROSS_VECY_Z = 37;
    public static final int AT_CROSS_VECZ_X = 38;
    public static final int AT_CROSS_VECZ_Y = 39;
    public static final int AT_CROSS_VECZ_Z = 40;
    public static final int AT_CROSS_CENTER_X = 41;
    public static final int AT_CROSS_CENTER_Y = 42;
    public static final int AT_CROSS_CENTER_Z = 43;
    public static final int AT_REND_GAMMA = 44;
    
    /**
     * Codes 45 to 53 and 62 are the ones gathered in SLICEVIEWOPTS.
     */
    public static final int AT_SUB_THICKNESS = 45;
    public static final int AT_SUB_DISTANCE = 46;
    public static final int AT_SUB_AUTOFOCUS = 47;
    public static final int AT_SUB_REND_BRIGHTNESS = 48;
    public static final int AT_SUB_REND_CONTRAST = 49;
    public static final int AT_SUB_REND_GAMMA = 50;
    public static final int AT_SUB_REND_THRESHOLD = 51;
    public static final int AT_SUB_REND_TRANSPARENCY = 52;
    public static final int AT_SUB_REND_MODE = 53;
    public static final int AT_MIRROR_MODE = 54;
    public static final int AT_COMPARE_TFX = 55;
    public static final int AT_CENTRIC_VIEW_MODE = 56;
    public static final int AT_CENTRIC_VIEW_ANGLE = 57;
    public static final int AT_CENTRIC_VIEW_WIDTH = 58;
    public static final int AT_CENTRIC_VIEW_HEIGHT = 59;
    public static final int AT_TANGENT_CROSS_SEC = 60;        
    public static final int AT_SLICE_MODE = 61;
    public static final int AT_SUB_SLICE_MODE = 62;
        
    public static final int SUB_POSITION_OFFSET = 1000;
   
    private View3d m_View3d;
    /**
     * Can be replaced by null through setViewAttributes; addViewAttribute recreates the list in
     * that case, and the lookups return null or an empty list.
     */
    private LinkedList<ViewAttrib> m_Attributes = new LinkedList ();
    
    private LinkedList<CView3d> m_SubViews = new LinkedList ();
    /**
     * Holds exactly one slot, and every cube accessor reads or writes index 0 whatever cube number
     * it is given.
     */
    private CView3d[] m_SubImageViews = new CView3d[1];
	/**
	 * Lists the attribute codes of a slice sub view, in a form that can be passed straight to the
	 * int[] overload of dumpViewList.
	 */
	public static final int[] SLICEVIEWOPTS = {AT_SUB_THICKNESS, AT_SUB_DISTANCE, AT_SUB_REND_BRIGHTNESS, AT_SUB_REND_CONTRAST, AT_SUB_REND_GAMMA,
            AT_SUB_REND_THRESHOLD, AT_SUB_REND_TRANSPARENCY, AT_SUB_REND_MODE, AT_SUB_SLICE_MODE};
    
    /**
     * Keeps the given record itself, so later changes made through this wrapper are seen by any
     * other holder of that View3d.
     */
    public CView3d (View3d view)
    {
        m_View3d = view;
    }
    
    /**
     * A view id above zero counts as stored; a new record whose id is still 0 gives false.
     */
    public boolean storedToDB ()
    {
        return m_View3d.getViewID() > 0;
    }
    
    /**
     * Marks the record, each of its attributes and, recursively, each sub view and the non-null
     * sub image view with status 3, so a whole tree is flagged by one call on its root.
     */
    public void setDeleted ()
    {
        m_View3d.setStatus (3);
        
        for (ViewAttrib attrib : m_Attributes)
        {
            attrib.setStatus (3);
        }
        
        for (CView3d sview : m_SubViews)
        {
            sview.setDeleted ();
        }
        
        for (CView3d scube : m_SubImageViews)
        {
            if (scube != null)
                scube.setDeleted ();
        }
    }
    
    /**
     * Stores the caller's list itself rather than a copy; passing null is allowed and resets later
     * adds to a fresh list.
     */
    public void setViewAttributes (LinkedList<ViewAttrib> attribs)
    {
        m_Attributes = attribs;
    }
    
    public LinkedList<ViewAttrib> getViewAttributes ()
    {
        return m_Attributes;
    }
    
    public void addViewAttribute (ViewAttrib attrib)
    {
        if (m_Attributes == null)
        {
            m_Attributes = new LinkedList ();
        }
        
        m_Attributes.add (attrib);
    }
    
    public void setSubViews (LinkedList<CView3d> subViews)
    {
        m_SubViews = subViews;
    }
    
    public LinkedList<CView3d> getSubViews ()
    {
        return m_SubViews;
    } 
    
    /**
     * Returns the first sub view whose view type matches, in list order; null when there is none
     * or the list is null.
     */
    public CView3d getSubView (int viewType)
    {
        if (m_SubViews != null)
        {
            for (CView3d subview : m_SubViews)
            {
                if (subview.getViewType() == viewType)
                {
                    return subview;
                }
            }
        }
        
        return null;
    }
    
    public void addSubView (CView3d subview)
    {
        if (m_SubViews == null)
        {
            m_SubViews = new LinkedList ();
        }
        
        m_SubViews.add (subview);
    }
    
    /**
     * Removes every sub view of the given type, not only the first.
     */
    public void deleteSubViews (int viewType)
    {
        if (m_SubViews != null)
        {
            m_SubViews.removeIf (subview -> subview.getViewType() == viewType);
        }
    }
    
    public boolean hasSubViews ()
    {       
        return (m_SubViews != null && !m_SubViews.isEmpty ());        
    }    

    public boolean hasSubView (int viewtype)
    {
        if (m_SubViews != null)
        {
            for (CView3d subview : m_SubViews)
            {
                if (subview.getViewType() == viewtype)
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Any cube other than 1 is logged as an error but still answered from slot 0, so cube 2
     * reports the same slot as cube 1.
     */
    public boolean hasSubImageViews (int cube)
    {
        if (cube != 1)
        {
            RxLogWriter.LOG.error ("Only two images can be grouped");
        }        
        
        return (m_SubImageViews[0] != null);        
    }
    
    /**
     * True only when this view already has a nonzero id, the given record names that id as its
     * parent and both share a group id. Example: this view id 42 with group 7 and a record with
     * parent 42 and group 7 gives true, while group 8 gives false. The zero check keeps unsaved
     * views from matching records whose parent id is 0.
     */
    public boolean isSubImageViewOfThisView (View3d v3d)
    {
        int myId = m_View3d.getViewID();
        int myGid = this.getGroupID();
        
        if (myId == 0)
            return false;
        
        if (myId == v3d.getParentID() && myGid == v3d.getGroupID())
        {
            return true;
        }        
            
        return false;
    }
    
    /**
     * Overwrites slot 0 even when cube is not 1, after logging the error.
     */
    public void setSubImageView (int cube, CView3d view)
    {
        if (cube != 1)
        {
            RxLogWriter.LOG.error ("Only two images can be grouped");
        }        
        
        m_SubImageViews[0] = view;
    }
    
    public CView3d getSubImageView (int cube)
    {
        if (cube != 1)
        {
            RxLogWriter.LOG.error ("Only two images can be grouped");
        }
        
        return m_SubImageViews[0];
    }
    
    /**
     * Copies this view's id into the sub image view's parent id; call it once getViewID returns
     * the assigned id, otherwise the child gets 0.
     */
    public void updateSubImageViewParentId ()
    {
        for (CView3d subv : m_SubImageViews)
        {
            if (subv != null)
            {
                subv.setParentID (m_View3d.getViewID());
            }
        }
    }
    
    /**
     * Returns the first attribute of the type whatever its module key, or null.
     */
    public ViewAttrib getViewAttribute (int atype)
    {
        if (m_Attributes != null)
        {
            for (ViewAttrib attr : m_Attributes)
            {
                if (attr.getAttribType () == atype)
                {
                    return attr;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Collects every attribute matching both type and key into a new list, which is empty rather
     * than null when nothing matches. equals is called on the attribute's module key, so that key
     * must be non-null on any attribute whose type matches.
     */
    public ArrayList<ViewAttrib> getViewAttributeList (int atype, String key)
    {
        ArrayList<ViewAttrib> alist = new ArrayList ();
        
        if (m_Attributes != null)
        { 
            for (ViewAttrib attr : m_Attributes)
            {
                if (attr.getAttribType () == atype && attr.getModuleKey().equals(key))
                {
                    alist.add (attr);
                }
            }
        }
        return alist;
    }

    /**
     * Same as above but ignores the module key, so attributes of one type from several modules all
     * come back.
     */
    public ArrayList<ViewAttrib> getViewAttributeList (int atype)
    {
        ArrayList<ViewAttrib> alist = new ArrayList ();
        
        if (m_Attributes != null)
        { 
            for (ViewAttrib attr : m_Attributes)
            {
                if (attr.getAttribType () == atype)
                {
                    alist.add (attr);
                }
            }
        }
        return alist;
    }    
    
    /**
     * Filters by view position alone, across all attribute types.
     */
    public ArrayList<ViewAttrib> getViewAttributeListByPosition (int pos)
    {
        ArrayList<ViewAttrib> alist = new ArrayList ();
        
        if (m_Attributes != null)
        { 
            for (ViewAttrib attr : m_Attributes)
            {
                if (attr.getViewPosition () == pos)
                {
                    alist.add (attr);
                }
            }
        }
        return alist;
    }
    
    /**
     * Returns the first attribute matching both type and key, in list order, or null.
     */
    public ViewAttrib getViewAttribute (int atype, String key)
    {
        if (m_Attributes != null)
        {            
            for (ViewAttrib attr : m_Attributes)
            {
                if (attr.getAttribType () == atype && attr.getModuleKey().equals(key))
                {
                    return attr;
                }
            }
        }
        
        return null;        
    }
    
    public View3d getView3d ()
    {
        return m_View3d;
    }
    
    /**
     * Starts from a fresh View3d record instead of wrapping an existing one.
     */
    public CView3d ()
    {
        m_View3d = new View3d ();
    }

    public String getViewName ()
    {
        return m_View3d.getViewName ();
    }
    
    /**
     * Names longer than 200 characters are cut to their first 200, so a 250-character name is
     * stored as 200; a null name throws on length().
     */
    public void setViewName (String name)
    {
        if (name.length() > 200)
        {
            name = name.substring (0, 200);
        }
        
        m_View3d.setViewName (name);
    }

    public int getViewType ()
    {
        return m_View3d.getViewType ();
    }
    
    public void setViewType (int viewType)
    {
        m_View3d.setViewType (viewType);
    }    

    public boolean isDirty ()
    {
        return m_View3d.isDirty();
    }
    
    public void setImageID (int id)
    {
        m_View3d.setImageID (id);            
    }
    
    public int getImageID ()
    {
        return m_View3d.getImageID ();
    }

    public void setGroupID (int id)
    {
        m_View3d.setGroupID(id);
    }
    
    public int getGroupID ()
    {
        return m_View3d.getGroupID ();
    } 
    
    public int getParentID ()
    {
        return m_View3d.getParentID ();
    }
    
    public void setParentID (int id)
    {
        m_View3d.setParentID (id);            
    }
    
    public int getViewID ()
    {
        return m_View3d.getViewID ();
    }
    
    public int getStatus ()
    {
        return m_View3d.getStatus ();
    }
    
    public void setStatus (int statusid)
    {
        m_View3d.setStatus (statusid);
    }
       
    public double getViewGamma ()
    {
        return m_View3d.getViewGamma ();        
    }    
    
    public void setViewGamma (double num)
    {
        m_View3d.setViewGamma (num);
    }
    
    public void setViewLevel (int val)
    {
        m_View3d.setViewLevel (val);
    }
    
    public void setViewWindow (int val)
    {
        m_View3d.setViewWindow (val);
    }
    
    public void setSliceX (int val)
    {
        m_View3d.setSliceX(val);
    }
    
    public void setSliceY (int val)
    {
        m_View3d.setSliceY(val);
    }
    
    public void setSliceZ (int val)
    {
        m_View3d.setSliceZ(val);
    }

    /**
     * Builds one header line with image and view id, then one line per attribute with its key,
     * type and int, string and double values, each ending in CRLF.
     */
    @Override
    public String toString ()
    {
        String str = "Image id " + this.getImageID() + 
                " view id " + this.getViewID() + "\r\n";
        
        LinkedList<ViewAttrib> attribs = this.getViewAttributes();
        
        for (ViewAttrib attrib : attribs)
        {
            str += " key " + attrib.getModuleKey();
            str += " attrib id " + attrib.getAttribType() + " " + attrib.getIntValue() + " " + 
                    attrib.getStringValue() + " " + attrib.getDoubleValue() + "\r\n";
        }
        
        return str;
    }
    
    /**
     * Prints only the attributes whose type equals attribType, with the double value and view
     * position, to standard output rather than the log.
     */
    public static void dumpViewAttribList (LinkedList<ViewAttrib> list, int attribType)
    {
        for (ViewAttrib attr : list)
        {
            if  (attribType == attr.getAttribType ())
		            {
                System.out.format ("\t attr: module: %s type: %d, val: %f, pos: %d\n", 
                    attr.getModuleKey (), attr.getAttribType(),
                    attr.getDoubleValue (), 
                    attr.getViewPosition());
            }
        }
    }
    
    /**
     * For each view, prints a header line and then its attributes of the one requested type,
     * fetched through getViewAttributeList.
     */
    public static void dumpViewList (LinkedList<CView3d> viewList, int attribType)
    {
		RxLogWriter.LOG.debug ("dumpViewList begin");
        
        for (CView3d view : viewList)
        {
            System.out.format ("view %s %d:\n", view.getViewName(), view.getViewType());            
            
            ArrayList<ViewAttrib> attvals = view.getViewAttributeList(attribType);
            
            for (ViewAttrib attr : attvals)
            {
                if  (attribType == attr.getAttribType ())
                {
                    System.out.format ("\t view %s viewType: %d: attr: module: %s type: %d, val: %f, pos: %d\n", 
                        view.getViewName(), view.getViewType(), attr.getModuleKey (), attr.getAttribType(),
                        attr.getDoubleValue (), 
                        attr.getViewPosition());
                }
            }
        }

		RxLogWriter.LOG.debug ("dumpViewList done\n");
    }

    /**
     * Same as the single-type dump, but walks the given types in array order for each view, so a
     * view's lines are grouped by type in that order.
     */
    public static void dumpViewList (LinkedList<CView3d> viewList, 
            int[] attribTypes)
    {
		RxLogWriter.LOG.debug ("dumpViewList begin");
        
        for (CView3d view : viewList)
        {
            System.out.format ("view %s %d:\n", view.getViewName(), view.getViewType());            
            
            for (int attribType : attribTypes)
            {
                ArrayList<ViewAttrib> attvals = view.getViewAttributeList(attribType);

                for (ViewAttrib attr : attvals)
                {
                    if  (attribType == attr.getAttribType ())
                    {
                        System.out.format ("\t view %s viewType: %d: attr: module: %s type: %d, val: %f, pos: %d\n", 
                            view.getViewName(), view.getViewType(), attr.getModuleKey (), attr.getAttribType(),
                            attr.getDoubleValue (), 
                            attr.getViewPosition());
                    }
                }
            }
        }

		RxLogWriter.LOG.debug ("dumpViewList done\n");
    }
    
    /**
     * Writes the whole list with Java serialization; any failure, including a missing directory or
     * an attribute that cannot be serialized, is swallowed without a message.
     */
    public static void dumpViewAttribList (LinkedList<ViewAttrib> list, String fileName)
    {
        try
        {
            FileOutputStream fos = new FileOutputStream (fileName);
            ObjectOutputStream out = new ObjectOutputStream (fos);
            out.writeObject (list);
            out.close();
        }
        catch (Exception ex)
        {
            
        }
    }
    
    /**
     * Returns an empty list when the file is missing, unreadable or holds something else, since
     * every exception is caught and the initial list is kept.
     */
    public static LinkedList<ViewAttrib> loadViewAttribList (String fileName)
    {
        LinkedList<ViewAttrib> list = new LinkedList ();
        
        try
        {
            FileInputStream fos = new FileInputStream (fileName);                        
            ObjectInputStream out = new ObjectInputStream (fos);
            list = (LinkedList<ViewAttrib>) out.readObject();
            out.close();
        }
        catch (Exception ex)
        {
            
        }
        
        return list;
    }
	
	// attaches each sub view to the view whose id equals its parent id; views with sub views come first
    public static LinkedList<CView3d> formParentChildCViewRelation
		(LinkedList<CView3d> cviews, LinkedList<CView3d> subViews)
    {
        // Parents that receive a sub view are added here first, in the order their first child is
        // attached. Example: cviews A(id 1), B(2), C(3) with sub views whose parents are 3 and
        // then 1 give C, A, B.
        LinkedList<CView3d> sviews = new LinkedList (); 
             
        for (CView3d subview : subViews)
        {
            int pid = subview.getView3d().getParentID();       
           
            // Sub views with a parent id of 0 or less are never attached to anything.
            if (pid > 0)
            {
                for (CView3d cview : cviews)
                {
                    int vid = cview.getViewID();
                    
                    if (pid == vid)
                    {
                        cview.addSubView(subview);
                        // CView3d does not override equals, so contains compares by identity and a
                        // parent with several children is listed once.
                        if (!sviews.contains(cview))
                        {
                            sviews.add(cview);
                        }
                        
                        // Stops at the first view with the matching id, so a later view that
                        // repeats that id gets no children.
                        break;
                    }
                }
            }
        }
        
		// Appends the views that got no children in their original order; sub views whose parent
		// was not found appear nowhere in the result.
		for (CView3d cview : cviews)
		{
			if (!sviews.contains(cview))
			{
				sviews.add(cview);
			}
		}
        
        return sviews;
    }
}
