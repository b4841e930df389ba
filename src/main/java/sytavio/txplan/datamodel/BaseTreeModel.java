/*
 * Swing tree-table model for treatment plan trees: by default six columns each map to a getter,
 * setter and cell class, and the model can act as its own root. Paths come from a depth-first
 * search from the root, which feeds parent lookup, event building and structure-change notices.
 * Listeners are recorded both in the superclass and in a local list, and each fire method here
 * notifies the local list. When enabled, sorting reorders the treatments under each Plan or
 * PlanSummary child of the model, then refires structure events, re-expands the tree and refreshes
 * the table; PlanSummary sorts keep a per-plan backup of the original order.
 */
package sytavio.txplan.datamodel;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

import sytavio.txplan.DynamicTreeTableModel;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.txplan.TreeTableModel;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;

/** Base tree-table model for treatment plan trees. */
public abstract class BaseTreeModel extends DynamicTreeTableModel
{
    /**
     * Column headers; index i here lines up with index i of the setter, getter and class tables
     * below, and that index is the column number used by sortData and isCellEditable.
     */
    final private static String[] columnNamesD =
    {
        "Name",
        "Prognosis",
        "Cost Estimate",
        "Phase",
        "Completion Date",
        "Completed"
    };
    final private static String [] setterMethodNamesD =
    {
        "setName",
        "setPrognosis",
        "setCostEstimate",
        "setPhase",
        "setCompletion",
        "setCompleted"
    };
    /**
     * Column 0 has no getter name; its class entry is TreeTableModel, the tree column itself.
     */
    final private static String [] getterMethodNamesD =
    {
        null,
        "getPrognosis",
        "getCostEstimate",
        "getPhase",
        "getCompletion",
        "getCompleted"
    };
    /**
     * Cell classes; the sort comparator picks its comparison from these, for example JComboBox for
     * columns 1 and 3 and String for the cost column.
     */
    final private static Class<?> [] classesD =
    {
        TreeTableModel.class,
        JComboBox.class,
        String.class,
        JComboBox.class,
        Date.class,
        Boolean.class
    };


	public BaseTreeModel(String name, Object root)
	 {
		super(root, columnNamesD, getterMethodNamesD, setterMethodNamesD, classesD);
		m_Name = name;
	}
	/**
	 * Takes header names from the caller but keeps the default getters, setters and classes, so
	 * the names must line up with those six columns by index.
	 */
	public BaseTreeModel(String name, String [] columnNames)
	{
		super(columnNames, getterMethodNamesD, setterMethodNamesD, classesD);
		//the model is its own root
		this.setRoot(this);
		m_Name = name;
	}
	/**
	 * Every column table comes from the caller, so names, getters, setters and classes must agree
	 * in length and order.
	 */
	public BaseTreeModel(String name, String [] columnNames, String[] getterMethodNames, String [] setterMethodNames,
					Class<?> [] classes)
	{
		super(columnNames, getterMethodNames, setterMethodNames, classes);
		//the model is its own root
		this.setRoot(this);
		m_Name = name;
	}

    /**
     * Off by default: sortData returns at once until setCanSort(true) is called.
     */
    private boolean m_CanSort = false;
    public void setCanSort(boolean cansort) {m_CanSort = cansort;}
    @Override
    public boolean canSort()
    {
        return m_CanSort;
    }
    /**
     * Drops all per-plan backups, so the next PlanSummary sort takes the current treatment order
     * as its new original.
     */
    public void clearSortCache() {m_SortCache = new Hashtable<Plan, LinkedList<Treatment>>();}
    /**
     * Returns the backed-up original order for the plan, or null if it has not been sorted since
     * the cache was last cleared.
     */
    public LinkedList<Treatment> getSortCache(Plan p) {return(m_SortCache.get(p));}
    public String getName() {return(m_Name);}


    /**
     * Keyed by plan, holds a copy of a PlanSummary plan's treatments taken on its first sort; only
     * the PlanSummary branch of sortData fills or reads it.
     */
    private Hashtable<Plan, LinkedList<Treatment>> m_SortCache = new Hashtable<Plan, LinkedList<Treatment>>();

    /**
     * asc of 1 means ascending, any other positive value sorts descending, and zero or less (or a
     * negative column) skips sorting. Only Plan and PlanSummary children of this model are
     * touched.
     */
    @Override
    public void sortData(int column, int asc)
    {
        if(!m_CanSort) return;
        final boolean ascending = (asc == 1);
        int i = getChildCount(this);
        for(int j = 0; j < i; ++j)
        {
            Object o = getChild(this, j);
            if(o instanceof Node)
            {
                Node n = (Node) o;
                if((o instanceof Plan) || (o instanceof PlanSummary))
                {
                    // Compares two treatments by the class of the sorted column; a JComboBox
                    // column other than 1 or 3, or any unmatched class, falls back to treatment
                    // ID.
                    class TComparator implements Comparator
                    {
                        @Override
                        public int compare(Object o1, Object o2)
                        {
                            Treatment t1 = (Treatment) o1;
                            Treatment t2 = (Treatment) o2;
                            Class<?> c = cTypes[column];
                            if(c == TreeTableModel.class)
                            {
                                Collator myCollator = Collator.getInstance();
                                if(ascending)
                                    return(myCollator.compare(t1.m_Name, t2.m_Name));
                                else
                                    return(myCollator.compare(t2.m_Name, t1.m_Name));
                            }
                            if(c == JComboBox.class)
                            {
                                // Column 1 is Prognosis; the strings become ints through
                                // Node.prognosisToInt and their difference is returned.
                                if(column == 1)
                                {
                                    if(ascending)
                                        return(Node.prognosisToInt(t1.getPrognosis()) - Node.prognosisToInt(t2.getPrognosis()));
                                    else
                                        return(Node.prognosisToInt(t2.getPrognosis()) - Node.prognosisToInt(t1.getPrognosis()));
                                }
                                if(column == 3)
                                {
                                    if(ascending)
                                        return(Node.phaseToInt(t1.getPhase()) - Node.phaseToInt(t2.getPhase()));
                                    else
                                        return(Node.phaseToInt(t2.getPhase()) - Node.phaseToInt(t1.getPhase()));
                                }
                            }
                            // Compares the minimum cost field only; for example minimums 200 and
                            // 150 ascending give 50, putting the 150 treatment first.
                            if(c == String.class)
                            {
                                //cost estimate
                                if(ascending)
                                    return(t1.m_CostEstimateMin - t2.m_CostEstimateMin);
                                else
                                    return(t2.m_CostEstimateMin - t1.m_CostEstimateMin);
                            }
                            if(c == Date.class)
                            {
                                if((t1.getCompletion() != null) && (t2.getCompletion() != null))
                                {
                                    if(ascending)
                                        return(t1.getCompletion().compareTo(t2.getCompletion()));
                                    else
                                        return(t2.getCompletion().compareTo(t1.getCompletion()));
                                }
                                // Example: t1 without a date and t2 with one gives -1, so dateless
                                // treatments lead in both directions.
                                if((t1.getCompletion() == null) && (t2.getCompletion() == null)) return(0);
                                if(t1.getCompletion() == null) return(-1);
                                return(1);
                            }
                            if(c == Boolean.class)
                            {
                                if(ascending)
                                    return(Boolean.compare(t1.getCompleted(), t2.getCompleted()));
                                else
                                    return(Boolean.compare(t2.getCompleted(), t1.getCompleted()));
                            }
                            //default
                            if(ascending)
                                return(t1.getID() - t2.getID());
                            else
                                return(t2.getID() - t1.getID());
                        }
                    }
                    //for a plan, sort the treatments of every option
                    if(!(o instanceof PlanSummary))
                    {
                        RxLogWriter.LOG.debug("BaseTreeModel:sortData:NOT instanceof PlanSummary");
                        Plan p;
                        if(o instanceof Plan)
                            p = (Plan) o;
                        else
                            p = ((PlanSummary) o).m_Plan;
                        // childc is used as each option's child index under the plan, so the
                        // option list order must match the tree's child order.
                        int childc = 0;
                        for(Option option : p.m_Options)
                        {
                            // Each option gets a fresh list of its current treatments; with no
                            // sort requested it keeps that same order, as plans have no backup.
                            LinkedList<Treatment> lst = new LinkedList<Treatment>();
                            for(Treatment t : option.m_Treatments)
                                lst.add(t);
                            if((column >= 0) && (asc > 0))
                                Collections.sort(lst, new TComparator());
                            option.m_Treatments = lst;
                            // The path to the option's first child ends at the option itself, so
                            // the expanded row is the option's, keeping it open after the refresh.
                            fireTreeStructureChanged(getChild(o, childc));
                            Object[] firstPath = getPathTo(getChild(getChild(o, childc), 0));
                            if(firstPath != null)
                                getTreeTable().getTree().expandRow(
                                            getTreeTable().getTree().getRowForPath(new TreePath(firstPath)));
                            ++childc;
                        }
                        // After all options the whole tree is expanded and the table is told every
                        // row changed, since rows now map to different nodes.
                        TreatmentPlanPanel.expandTree(getTreeTable().getTree());
                        ((AbstractTableModel)getTreeTable().getModel()).fireTableDataChanged();
                    }
                    else
                    {
                        Plan p;
                        if(o instanceof Plan)
                            p = (Plan) o;
                        else
                            p = ((PlanSummary) o).m_Plan;

                        //the first sort backs up the original order; later sorts start from that backup
                        LinkedList<Treatment> lst = m_SortCache.get(p);
                        // First sort: the backup is a separate copy, so sorting lst, the live list
                        // itself, leaves the saved original order intact.
                        if(lst == null)
                        {
                            RxLogWriter.LOG.debug("BaseTreeModel:sortData:creating backup");
                            LinkedList<Treatment> backup = new LinkedList<Treatment>();
                            backup.addAll(p.m_Treatments);
                            m_SortCache.put(p, backup);
                            lst = p.m_Treatments;
                        }
                        else
                        {
                            // Later sorts work on a copy of the backup so the cache keeps the
                            // original order; with no sort requested this copy restores that
                            // order.
                            RxLogWriter.LOG.debug("BaseTreeModel:sortData:reading backup");
                            LinkedList<Treatment> current = new LinkedList<Treatment>();
                            current.addAll(lst);
                            lst = current;
                        }
                        if((column >= 0) && (asc > 0))
                        {
                            RxLogWriter.LOG.debug("BaseTreeModel:sortData:sorting:"+asc);
                            Collections.sort(lst, new TComparator());
                        }
                        p.m_Treatments = lst;
                        fireTreeStructureChanged(getChild(this, 1));
                        TreatmentPlanPanel.expandTree(getTreeTable().getTree());
                        ((AbstractTableModel)getTreeTable().getModel()).fireTableDataChanged();
                    }
                }
            }
        }
    }

    /**
     * Column 0 is always editable; another column is editable when its setter name is non-null,
     * whatever the node. With the default tables every column has a setter, so every cell reports
     * editable.
     */
    @Override
    public boolean isCellEditable(Object node, int column)
    {
            if(column == 0) return(true);
            if((setterMethodNames != null) && setterMethodNames[column] != null) return(true);
            return(false);
    }

	/**
	 * Label used in log messages and returned by getName.
	 */
	private String m_Name;
	//listeners are also kept here so the fire methods below can notify them
	private LinkedList<TreeModelListener> m_Listeners = new LinkedList<TreeModelListener>();
    /**
     * Registers with both the superclass and the local list; removeTreeModelListener keeps the two
     * in step on removal.
     */
    @Override
	public void addTreeModelListener(TreeModelListener l)
	{
		super.addTreeModelListener(l);
		m_Listeners.add(l);
	}
    @Override
	public void removeTreeModelListener(TreeModelListener l)
	{
		super.removeTreeModelListener(l);
		m_Listeners.remove(l);
	}
	/**
	 * One try wraps the whole loop, so a listener that throws stops the rest from hearing this
	 * event; the other fire methods catch per listener.
	 */
	public void fireTreeNodesChanged(TreeModelEvent e)
	{
            try
            {
                for(TreeModelListener lsnr : m_Listeners)
                        lsnr.treeNodesChanged(e);
             }
            catch(Exception ee)
            {
                RxLogWriter.LOG.catching(ee);
            }
	}
	/**
	 * Returns the ancestors of node from the root down to its parent, excluding node itself: an
	 * empty array for the root, null if node is not found.
	 */
	public Object[] getPathTo(Object node)
	{
			Object [] p = getPathTo(new Object[0], getRoot(), node);
			return(p);
	}
	/**
	 * node must lie below the root: the last ancestor is read directly, so the root (empty path)
	 * or an unknown node (null path) has no parent to return.
	 */
	public Object getParent(Object node)
	{
		Object [] t = getPathTo(new Object[0], getRoot(), node);
		return(t[t.length - 1]);
	}
    //add an object to the end of an array - return the new bigger array
	public static Object [] newPath(Object [] oldpath, Object node)
	{
		// Example: [root, plan] with node option gives [root, plan, option]; the old array is left
		// unchanged.
		Object [] newpath = new Object [oldpath.length + 1];
		System.arraycopy(oldpath, 0, newpath, 0, oldpath.length);
		newpath[oldpath.length] = node;
		return(newpath);
	}
    //recursive routine to find an objects path
	public Object[] getPathTo(Object[] oldpath, Object parent, Object node)
	{
		// A null parent is logged with the path so far, and an Exception is thrown and caught at
		// once only to log the current stack trace.
		if(parent == null)
		{
			RxLogWriter.LOG.debug("BaseTreeModel:"+this.m_Name+":getPathTo:parent is null:");
			for(Object o : oldpath) RxLogWriter.LOG.debug(o.toString()+"->");
			RxLogWriter.LOG.debug(".");
			try
			{
				throw(new Exception());
			}
			catch(Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}
		}
		if(node == null)
		{
			RxLogWriter.LOG.debug("BaseTreeModel:"+this.m_Name+":getPathTo:node is null");
		}
		if((parent == null) || (node == null)) return(null);
		// Match: the path so far holds the ancestors only, since parent itself is appended after
		// this check.
		if(parent.equals(node)) return(oldpath);
		Object [] rtnpath;
		// Depth-first: each child is searched with this parent appended, and the first hit wins.
		// Example: root R with children A and B, X under B; searching X tries [R,A] with no
		// result, then finds X under [R,B] and returns [R,B].
		Object [] newpath = newPath(oldpath, parent);
		int n = getChildCount(parent);
		Object child;
		for(int i = 0; i < n; ++i)
		{
			child = getChild(parent, i);
			// Null children are logged and skipped rather than ending the search.
			if(child == null)
			{
				RxLogWriter.LOG.debug("childcount for:"+parent+":"+n+":null for:"+i);
			}
			else
			{
				rtnpath = getPathTo(newpath, getChild(parent, i), node);
				if(rtnpath != null) return(rtnpath);
			}
		}
		return(null);
	}
	public TreeModelEvent createEvent(Object node)
	{
		return(createEvent(new Object [] { node }));
	}
	/**
	 * All nodes must be children of nodes[0]'s parent, listed in rising index order as
	 * TreeModelEvent expects. Example: children [a,b,c] and nodes {a,c} give indexes [0,2]; {c,a}
	 * gives [2,0], which is logged with a stack trace but still put in the event.
	 */
	public TreeModelEvent createEvent(Object [] nodes)
	{
		Object [] path = getPathTo(nodes[0]);
		int [] indexes = new int [nodes.length];
		// A node not reachable from the root gives no event, so callers must handle null.
		if(path == null)
		{
			RxLogWriter.LOG.debug("BaseTreeModel:"+this.m_Name+":createEvent:path is null");
			return(null);
		}
		for(int i = 0; i < nodes.length; ++i)
		{
			indexes[i] = getIndexOfChild(path[path.length-1], nodes[i]);
			if((i > 0) && (indexes[i] <= indexes[i-1]))
			{
				RxLogWriter.LOG.debug("BaseTreeModel:"+this.m_Name+":createEvent:bad order of nodes:"+
					indexes[i]+":"+indexes[i-1]+":"+i);
				try
				{
					throw(new Exception());
				}
				catch(Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
		}
		return(new TreeModelEvent(this, path, indexes, nodes));
	}
	/**
	 * Each listener is called in its own try, so one failure is logged and the rest are still
	 * notified.
	 */
	public void fireTreeNodesInserted(TreeModelEvent e)
	{
		for(TreeModelListener lsnr : m_Listeners)
		{
			try
			{
					lsnr.treeNodesInserted(e);
			}
			catch(Exception ee)
			{
				RxLogWriter.LOG.catching(ee);
			}
		}
	}
	protected void fireTreeNodesRemoved(TreeModelEvent e)
	{
		for(TreeModelListener lsnr : m_Listeners)
		{
			try
			{
						lsnr.treeNodesRemoved(e);
			}
			catch(Exception ee)
			{
				RxLogWriter.LOG.catching(ee);
			}
		}
	}
	/**
	 * The event path is the node's ancestors plus the node itself, marking it as the root of the
	 * changed subtree; node must be reachable from the root.
	 */
	public void fireTreeStructureChanged(Object node)
	{
		TreeModelEvent e = new TreeModelEvent(this, newPath(getPathTo(node), node));
		for(TreeModelListener lsnr : m_Listeners)
		{
			try
			{
					lsnr.treeStructureChanged(e);
			}
			catch(Exception ee)
			{
				RxLogWriter.LOG.catching(ee);
			}
		}
	}

    /**
     * Linear scan by equals, so the first child equal to the given one is reported; null children
     * are logged and skipped, and -1 comes back when nothing matches.
     */
    @Override
	public int getIndexOfChild(Object parent, Object child)
	{
            int n = getChildCount(parent);
            int i;
            for(i = 0; i < n; ++i)
            {
                        Object co = getChild(parent, i);
                        if(co == null)
                        {
                                RxLogWriter.LOG.debug("BaseTreeModel:"+this.m_Name+":getIndexOfChild:getChild returned null:"+parent+":"+i+"/"+n);
                        }
                        else
                        {
                            if(co.equals(child)) return(i);
                        }
            }
                    RxLogWriter.LOG.debug("BaseTreeModel:"+this.m_Name+":getIndexOfChild:could not find index for child:"+StrTools.stripTags(child.toString())+":"+i+"/"+n);
                    return(-1);
	}

    /**
     * Only Group nodes accept an edited name, and only from a String value; edits on other nodes
     * are ignored here.
     */
    @Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{
		Object n = path.getLastPathComponent();
		if((n instanceof Group) && (newValue instanceof String))
				((Group) n).setName((String) newValue);
	}
}
