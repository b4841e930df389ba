package sytavio.txplan;

import java.util.LinkedList;
import javax.swing.JPanel;
import javax.swing.event.TreeModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.FeeGuide;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.ProblemHelper;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import sytavio.ui.MenuViewItem;
import sytavio.ui.ProgressMenuView;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

/**
 * Panel that builds treatment plans from menu selections. It listens for patient changes, dental
 * notes and alert conditions.
 */
public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener, DentalNoteListener, AlertConditionListener 
{
	/**
	 * Static, so every panel instance shares the same dental record and data model.
	 */
	public static DentalRecord                  m_DR;
	public RootDesc                             m_ClinicalContent;
	public static TreatmentPlanDataModel        m_DataModel;
    
	/**
	 * Starts at a value that matches none of the tab branches in updateTreatmentOption, so no new
	 * treatment is created until a tab is set.
	 */
	private int              m_CurTab         = -2;
	/**
	 * While true, updateTreatmentOption ignores every call and returns null.
	 */
	private boolean                             m_OpeningMenu = false;
	
	/**
	 * Last treatment added in what/where mode. The next what/where call updates this object in
	 * place instead of adding another treatment.
	 */
	public Treatment m_WhatWhereTreatment;
	/*
	 * Top-level treatment under which newly added child treatments are attached.
	 */
	Treatment m_DetailingParent = null;
	
	/**
	 * Adds a treatment for menuID under the menu item fatherID, or updates the pending what/where
	 * treatment. Returns null while a menu is opening, in stand-alone mode, when the current tab
	 * has no branch, or when the data model rejects the treatment.
	 */
	public Treatment updateTreatmentOption(ProgressMenuView pmv, int fatherID, int menuID, PlainSelection s, 
			boolean whatWhere)
    {
		if (m_OpeningMenu == true) return null;
		
		if (!m_DR.inStandAloneMode()) 
        {
	        DentalMenuItem dmi = m_ClinicalContent.getMenu(menuID);
	        // Repeated what/where selection: only the selection, input values, material and cost
	        // of the existing treatment change. No new node is created.
	        if (whatWhere && m_WhatWhereTreatment != null)            
	        {
	        	m_WhatWhereTreatment.setSelection(s);
	        	MenuViewItem input = null;
	        	
	        	// The item under the mouse takes precedence over the tree top item as the source
	        	// of input values.
	        	if(pmv != null)
	        	{
	        		if(pmv.getItemUnderMouse() != null) input = pmv.getItemUnderMouse();
	                else if(pmv.getTreeTopItem() != null) input = pmv.getTreeTopItem();
	        	}
	        	
	        	if(input != null)
	        	{
	        		m_WhatWhereTreatment.m_InputDoubleValue = input.getInputValue();
		        	m_WhatWhereTreatment.m_InputType        = input.getInputType();
		        	m_WhatWhereTreatment.m_InputStringValue = input.getInputText();
		        	m_WhatWhereTreatment.m_MaterialID       = input.getMaterialID();
		        	m_WhatWhereTreatment.m_MaterialLot      = input.getMaterialLot();
	        	}

	        	
	        	
	        	// Cost estimates apply only on tabs 3 and 4 outside short mode. A fee rule of one
	        	// character or less is ignored.
	        	if ((m_CurTab == 3 || (m_CurTab == 4)) 
	        			&& !TreatmentPlanDataModel.m_IsShort &&
	                    dmi.getFeeRule().length() > 1) 
	            {
	                String cost = FeeGuide.getCostRange(dmi.getFeeRule(), s);
		            if (cost != null && cost.trim().length() >= 1) m_WhatWhereTreatment.setCostEstimate(cost);
		            else 
	            	{
	            		// A missing cost is shown as red HTML text. It is written straight into
	            		// the field rather than through setCostEstimate.
	            		cost = "<html><font color=red>MISSING</font></html>";
	            		m_WhatWhereTreatment.m_CostEstimate = new String( cost);
	            	}
	            }
	        	// Every view model that contains the treatment gets a node-changed event and a
	        	// table refresh, so all open trees show the new values.
	        	LinkedList<BaseTreeModel> models = new LinkedList<BaseTreeModel>();
	        	
	    		models.add((BaseTreeModel) m_DataModel.getOptionalizingView());
	    		models.add((BaseTreeModel) m_DataModel.getOptionsTree());
	    		models.add((BaseTreeModel) m_DataModel.getPlanningTree());
	    		models.add((BaseTreeModel) m_DataModel.getSelectedPlanTree());
	    		models.add((BaseTreeModel) m_DataModel.getDetailSelectedPlanTree());
	    		models.add((BaseTreeModel) m_DataModel.getSequenceLeftTree());
	    		
	    		for (BaseTreeModel mod : models)
	    		{
	    			BaseTreeModel opt = mod;
	    			if (opt.getPathTo(m_WhatWhereTreatment) != null)
	    			{    				
	    				TreeModelEvent e = opt.createEvent(m_WhatWhereTreatment);

	                    opt.fireTreeNodesChanged(e);
	                    ((AbstractTableModel)opt.getTreeTable().getModel()).fireTableDataChanged();
	                    
	                    Object[] op =  mod.getPathTo(m_WhatWhereTreatment);
	                    if (op != null)
	                    {
	                        // getPathTo gives the path without the node itself. The treatment is
	                        // appended so the row can be expanded and scrolled to.
	                        Object[] op2 = new Object[op.length + 1];
	                        
	                        for (int i = 0;i < op.length;i++)
	                            op2[i] = op[i];
	                        
	                        op2[op.length] = m_WhatWhereTreatment;
	                        TreePath treePath = new TreePath(op2);
	                        
	                        if (treePath != null) 
	                        {
	                        	opt.getTreeTable().getTree().expandPath(treePath);
	                        	opt.getTreeTable().scrollRectToVisible(
	                        			opt.getTreeTable().getCellRect( 
	                        				opt.getTreeTable().getTree().getRowForPath( treePath), 0, true));
	                        }
	                    }
	    			}
	    		}
	        	return m_WhatWhereTreatment;
	        }
        
	        // Any earlier what/where treatment is dropped before a new treatment is built.
	        m_WhatWhereTreatment = null;          
        
	        String desc = dmi.getDescription();
	        // A non-empty treatment description overrides the plain menu description.
	        if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) desc = dmi.getTxDescription();
        
	        Treatment treatment = new Treatment(desc, s, menuID, fatherID);                    
	        MenuViewItem input = null;
        	
        	if(pmv != null)
        	{
        		if(pmv.getItemUnderMouse() != null) input = pmv.getItemUnderMouse();
                else if(pmv.getTreeTopItem() != null) input = pmv.getTreeTopItem();
        	}
        	
        	if(input != null)
        	{
        		treatment.m_InputDoubleValue = input.getInputValue();
	        	treatment.m_InputType        = input.getInputType();
	        	treatment.m_InputStringValue = input.getInputText();
	        	treatment.m_MaterialID       = input.getMaterialID();
	        	treatment.m_MaterialLot      = input.getMaterialLot();
        	}

	        
	        treatment.m_CreatedDate = RxTimeTools.getDateInt();
			treatment.m_CreatedTime = RxTimeTools.getTimeInt();
			treatment.m_CreatedBy   = m_DR.getCUser().getPersonID();
			
	        Treatment t = null;
            
        	// Tab 5 adds detail treatments with flag false. Tabs 3 (non-short), 4 and short tab 2
        	// add to the selected option. Tab 6 and short tab 3 add detail treatments with flag
        	// true.
        	if (m_CurTab == 5)
        	{
        		// fatherID 0 means a top-level treatment. It gets no parent search here and
        		// becomes the new detailing parent further down.
        		if (m_DetailingParent != null && fatherID > 0)
        		{        			
        			Plan p = null;
        			// Short mode works on the selected short plan instead of the current plan.
        			if (TreatmentPlanDataModel.m_IsShort) p = m_DataModel.m_SelectedShortPlan;
        			else p = m_DataModel.getCurrentPlan();
        			        			
        			Treatment currentTParent = null;
        			
        			/*
        			 * by default set treatment's parent to the first one we got that's not root
        			 */
        			treatment.m_TParent = m_DetailingParent;
        			        			        	        			
        			/*
        			 * Check if there is already treatment with fatherID in the tree. If not, add
        			 * parents from the tree and set the parent of the new treatment to that gained.
        			 */
        			LinkedList<Treatment> children = TreatmentPlanDataModel.getTreatmentChildren(m_DetailingParent, p.m_Treatments, m_DetailingParent.m_Level);
        			// The detailing parent itself is put first, so it can match fatherID directly.
        			children.add(0, m_DetailingParent);
        			boolean found = false;
        			
        			// The first treatment whose menu ID equals fatherID becomes the parent. Later
        			// duplicates are never considered.
        			for(Treatment ot : children)
        			{
        				if(ot.getMenuID() == fatherID)
        				{
        					treatment.m_TParent = ot;
        					found = true;
        					break;
        				}
        			}
        			
        			if(!found)
        			{        				
        				/*
        				 * We need to add parent.
        				 */
        				MenuViewItem cur = pmv.getItemUnderMouse();
        				
        				if (cur != null && cur.getFather() != null) 
        				{
        					LinkedList<MenuViewItem> toadd = new LinkedList<MenuViewItem>();
        					
        					while(true)
        					{        						
        						MenuViewItem father = cur.getFather();
        						
        						found = false;
        						for(Treatment ot : children)
        						{
        							if(ot.getMenuID() == father.getMenuItem().getID())
        							{
        								currentTParent = ot;
        								found = true;
        								break;
        							}
        						}
        						
        						cur = father;							
								// toadd is ordered nearest ancestor first. For item D with fathers
								// C, B, A where only A is in the plan, toadd becomes [C, B].
								if (!found) toadd.add(father);
								
								if(found)break;
								else if (cur.getFather() != null) continue;
								/*
								 * we haven't found any parents and we are done
								 */
								break;
        					}
        					
        					RxLogWriter.LOG.debug("found " + toadd.size() + " parents to add");
							
        					// If no ancestor is in the plan, the missing chain hangs directly off
        					// the detailing parent.
        					if (currentTParent == null) currentTParent = m_DetailingParent;
							/*
							 * Now loop through the toadd list and add treatments.
							 */
       						while(!toadd.isEmpty())
       						{
       							// Taking from the tail adds the outermost missing ancestor first.
       							// In the example, B goes under A, then C under B, then the
       							// treatment under C.
       							MenuViewItem add = toadd.getLast();
       							toadd.remove(add);
       							
       							DentalMenuItem adddmi = add.getMenuItem();
       							
       					        int addid 		 	= add.getMenuItem().getID();
       					        int addfid   		= add.getFather() != null ? 
       					        						add.getFather().getMenuItem().getID() : 0;
       					        
       					        String txt = adddmi.getDescription();
       					        
       					        if (adddmi.getTxDescription() != null && adddmi.getTxDescription().length() > 0) txt = adddmi.getTxDescription();
       					        
       					        Treatment atreatment = new Treatment(txt, s, addid, addfid);
       					        atreatment.m_TParent = currentTParent;
       					        
       							atreatment.m_CreatedDate = RxTimeTools.getDateInt();
       							atreatment.m_CreatedTime = RxTimeTools.getTimeInt();
       							atreatment.m_CreatedBy   = m_DR.getCUser().getPersonID();
       							       							
       							// The treatment returned by the model becomes the parent of the
       							// next, deeper ancestor.
       							currentTParent = m_DataModel.addDetailTreatment(atreatment, false, m_DetailingParent);
       						}
        				}
        				treatment.m_TParent = currentTParent;
        			}        			        			
        		}
        		
	            t = m_DataModel.addDetailTreatment( treatment, false, m_DetailingParent);        		
        	}
        	else if((m_CurTab == 3 && !TreatmentPlanDataModel.m_IsShort) || (m_CurTab == 4) || 
        			(TreatmentPlanDataModel.m_IsShort && (m_CurTab == 2)))
        	{
        		        		        		
        		Treatment currentTParent = null;
        		// Parents are searched only when a detailing parent, a non-zero fatherID and a
        		// selected option all exist. Otherwise the treatment is added without a parent
        		// being set.
        		if (m_DetailingParent != null && fatherID > 0 && m_DataModel.m_SelectedOption != null)
        		{        			
        			LinkedList<Treatment> children = TreatmentPlanDataModel.getTreatmentChildren(
        					m_DetailingParent, m_DataModel.m_SelectedOption.m_Treatments, m_DetailingParent.m_Level);
        			children.add(0, m_DetailingParent);
        			boolean found = false;
        			
        			for(Treatment ot : children)
        			{
        				if(ot.getMenuID() == fatherID)
        				{
        					found = true;        					
        					treatment.m_TParent = ot;
        					break;
        				}
        			}
        			
        			if(!found)
        			{
        				/*
        				 * We need to add parent.
        				 */
        				RxLogWriter.LOG.debug("adding parents first...");
        				MenuViewItem cur = pmv.getItemUnderMouse();
        				if (cur != null && cur.getFather() != null) 
        				{
        					LinkedList<MenuViewItem> toadd = new LinkedList<MenuViewItem>();        					
        					// Unlike the detail branches, this branch has no fallback to
        					// m_DetailingParent. If no ancestor is found, the first added ancestor
        					// gets a null parent.
        					currentTParent = null;
        					while(true)
        					{        						
        						MenuViewItem father = cur.getFather();        						        						
        						found = false;
        						for(Treatment ot : children)
        						{
        							if(ot.getMenuID() == father.getMenuItem().getID())
        							{
        								currentTParent = ot;
        								found = true;
        								break;
        							}
        						}
        						
        						cur = father;        									
								if (!found) 
									toadd.add(father);
												
							
								if(found) break;
								/*
								 * We need to add this currentTParent's parent too
								 */
								else if (cur.getFather() != null) continue;
								/*
								 * we haven't found any parents and we are done
								 */
								break;        					
        					}
        										
							/*
							 * Now loop through the toadd list and add treatments.
							 */
       						while(!toadd.isEmpty())
       						{
								MenuViewItem add = toadd.getLast();
       							toadd.remove(add);
								
       							DentalMenuItem cdmi = add.getMenuItem();
       							DentalMenuItem pdmi = add.getFather() == null ? 
       									null : add.getFather().getMenuItem();
       							       							 
       					        String txt = cdmi.getDescription();
       					        
       					        if (cdmi.getTxDescription() != null && 
       					        		cdmi.getTxDescription().length() > 0) txt = cdmi.getTxDescription();
       					    					        
       					        if(cdmi != null)
       					        {
       					        	Treatment atreatment = new Treatment(txt, s, cdmi.getID(), pdmi == null ? 0 : pdmi.getID());
       					        	atreatment.m_TParent = currentTParent;
       					        	atreatment.m_CreatedDate = RxTimeTools.getDateInt();
       					        	atreatment.m_CreatedTime = RxTimeTools.getTimeInt();
       					        	atreatment.m_CreatedBy   = m_DR.getCUser().getPersonID();
       							       							
       					        	// The treatment returned by addTreatment becomes the parent of
       					        	// the next ancestor.
       					        	currentTParent = m_DataModel.addTreatment(atreatment, m_DetailingParent);	
       					        }
       						}
        				}
        				treatment.m_TParent = currentTParent;
        			}        			        			
        		}
        		        		
        		t = m_DataModel.addTreatment(treatment, m_DetailingParent);        		
        	}
        	else if(m_CurTab == 6 || (TreatmentPlanDataModel.m_IsShort && m_CurTab == 3))
        	{
        		/*
        		 * We need to check if this treatment we are adding has a parent in m_DetailingParent
        		 * and add parents/other expected parents if neccessary.
        		 */
        		if (m_DetailingParent != null && fatherID > 0)
        		{        			
        			Plan p = null;        			        			
        			if (TreatmentPlanDataModel.m_IsShort) p = m_DataModel.m_SelectedShortPlan;
        			else p = m_DataModel.getCurrentPlan();        			
        			
        			
        			Treatment currentTParent = null;
        			
        			/*
        			 * by default set treatment's parent to the first one we got that's not root
        			 */
        			treatment.m_TParent = m_DetailingParent;
        			        			        	        			
        			/*
        			 * Check if there is already treatment with fatherID in the tree. If not, add
        			 * parents from the tree and set the parent of the new treatment to that gained.
        			 */
        			LinkedList<Treatment> children = TreatmentPlanDataModel.getTreatmentChildren(m_DetailingParent, p.m_Treatments, m_DetailingParent.m_Level);
        			children.add(0, m_DetailingParent);
        			boolean found = false;
        			
        			for(Treatment ot : children)
        			{
        				if(ot.getMenuID() == fatherID)
        				{
        					treatment.m_TParent = ot;
        					found = true;
        					break;
        				}
        			}
        			
        			if(!found)
        			{        				
        				/*
        				 * We need to add parent.
        				 */
        				RxLogWriter.LOG.debug("adding parents first...");
        				MenuViewItem cur = pmv.getItemUnderMouse();
        				
        				if (cur != null && cur.getFather() != null) 
        				{
        					LinkedList<MenuViewItem> toadd = new LinkedList<MenuViewItem>();
        					
        					while(true)
        					{        						
        						MenuViewItem father = cur.getFather();
        						
        						found = false;
        						for(Treatment ot : children)
        						{
        							if(ot.getMenuID() == father.getMenuItem().getID())
        							{
        								currentTParent = ot;
        								found = true;
        								break;
        							}
        						}
        						
        						cur = father;							
								if (!found) toadd.add(father);
								
								if(found)break;
								else if (cur.getFather() != null) continue;
								/*
								 * we haven't found any parents and we are done
								 */
								break;
        					}
        					
        					RxLogWriter.LOG.debug("found " + toadd.size() + " parents to add");
							
        					// With no ancestor found in the plan, the chain starts under the
        					// detailing parent.
        					if (currentTParent == null) currentTParent = m_DetailingParent;
							/*
							 * Now loop through the toadd list and add treatments.
							 */
       						while(!toadd.isEmpty())
       						{
       							MenuViewItem add = toadd.getLast();
       							toadd.remove(add);
       							
       							DentalMenuItem adddmi = add.getMenuItem();
       							
       					        int addid 		 	= add.getMenuItem().getID();
       					        int addfid   		= add.getFather() != null ? 
       					        						add.getFather().getMenuItem().getID() : 0;
       					        
       					        String txt = adddmi.getDescription();
       					        
       					        if (adddmi.getTxDescription() != null && adddmi.getTxDescription().length() > 0) txt = adddmi.getTxDescription();
       					        
       					        Treatment atreatment = new Treatment(txt, s, addid, addfid);
       					        atreatment.m_TParent = currentTParent;
       					        
       							atreatment.m_CreatedDate = RxTimeTools.getDateInt();
       							atreatment.m_CreatedTime = RxTimeTools.getTimeInt();
       							atreatment.m_CreatedBy   = m_DR.getCUser().getPersonID();
       							       							
       							// Each added ancestor becomes the parent of the next one.
       							currentTParent = m_DataModel.addDetailTreatment(atreatment, true, m_DetailingParent);
       						}
        				}
        				treatment.m_TParent = currentTParent;
        			}        			        			
        		}
        		
	            t = m_DataModel.addDetailTreatment(treatment, true, m_DetailingParent);        		
        	}
        	else return null;

            // The data model may refuse the treatment. Nothing is refreshed in that case.
            if (t == null) return null;            
            
            // A top-level treatment becomes the parent for the child treatments added after it.
            if (fatherID == 0) m_DetailingParent = t;
            
            // Only a what/where addition is kept for in-place updates. Any other addition clears
            // it.
            if (whatWhere) m_WhatWhereTreatment = t;
            else
            {
            	m_WhatWhereTreatment = null;        	       			
            }
            
            // When a cost is found, every ancestor's estimate is blanked so the figure appears
            // only on the new leaf. For chain A > B > t, A and B get "" and t gets the range. When
            // no cost is found, the ancestors keep their estimates.
            if ((m_CurTab == 3 || m_CurTab == 4) 
            		&& !TreatmentPlanDataModel.m_IsShort && 
                		dmi.getFeeRule().length() > 1) {
            	String cost = FeeGuide.getCostRange(dmi.getFeeRule(), s);
            
            	if (cost != null && cost.trim().length() > 0) {
            	
            		Treatment tp = t.m_TParent;
            		while(tp != null)
            		{
            			tp.setCostEstimate("");
            			tp = tp.m_TParent;
            		}
            		t.setCostEstimate(cost);
            	}
            	else 
            	{
            		cost = "<html><font color=red>MISSING</font></html>";
            		t.m_CostEstimate             = new String( cost);
            	}
            }
            
            // Keeps the menu view the treatment was created from.
            t.m_PMV = pmv;

            LinkedList<BaseTreeModel> models = new LinkedList<BaseTreeModel>();
        	
    		models.add((BaseTreeModel) m_DataModel.getOptionalizingView());
    		models.add((BaseTreeModel) m_DataModel.getOptionsTree());
    		models.add((BaseTreeModel) m_DataModel.getPlanningTree());
    		models.add((BaseTreeModel) m_DataModel.getSelectedPlanTree());
    		models.add((BaseTreeModel) m_DataModel.getDetailSelectedPlanTree());
    		models.add((BaseTreeModel) m_DataModel.getSequenceLeftTree());
    		
    		for (BaseTreeModel mod : models)
    		{
    			BaseTreeModel opt = mod;
    			if (opt.getPathTo(t) != null)
    			{    				
    				TreeModelEvent e = opt.createEvent(t);

	                opt.fireTreeNodesChanged(e);
	                ((AbstractTableModel)opt.getTreeTable().getModel()).fireTableDataChanged();
	                
	                Object[] op =  mod.getPathTo(t);
	                if (op != null)
	                {
	                    Object[] op2 = new Object[op.length + 1];
	                    
	                    for (int i = 0;i < op.length;i++)
	                        op2[i] = op[i];
	                    
	                    op2[op.length] = t;
	                    // The parent path is expanded so the new row becomes visible. The path
	                    // that includes the node is used only for scrolling.
	                    TreePath treePath = new TreePath(op);
	                    TreePath treePath2 = new TreePath(op2);
	                    
	                    if (treePath != null) opt.getTreeTable().getTree().expandPath(treePath);
	                    if (treePath2 != null)
	                    {
	                    	opt.getTreeTable().scrollRectToVisible(
                        			opt.getTreeTable().getCellRect( 
                            			opt.getTreeTable().getTree().getRowForPath( treePath2), 0, true));
	                    }
	                }
    			}
    		}
            
            return t;
        }
        return null;
    }
     
	/**
	 * Expands every row except Problem and ProblemHelper nodes. getRowCount is re-read on each
	 * pass, so rows revealed by an expansion are visited in the same loop. A failing expansion is
	 * logged and the loop continues.
	 */
	public static void expandTree(DNDTree tree) 
    {
        for (int i = 0; i < tree.getRowCount(); i++) 
        {
            Object c = tree.getPathForRow(i).getLastPathComponent();
            if (!(c instanceof Problem) && !(c instanceof ProblemHelper)) 
            {
                try 
                {
                    tree.expandRow(i);
                }
                catch(Exception e){
                	RxLogWriter.LOG.catching(e);
                }
            }
        }
    }

    /**
     * For plan types above 1, a String node at depth 3 (root, group, node) is expanded only when
     * its text matches the diagnosis menu for the plan type: 2 orthodontic, 3 periodontic, 4
     * endodontic. Other String nodes are always expanded. Outside that case, Problem and
     * ProblemHelper rows stay collapsed.
     */
    public static void expandConcernsTree(DNDTree tree) 
    {
        for (int i = 0; i < tree.getRowCount(); i++) 
        {        	
        	TreePath tp = tree.getPathForRow(i);
        	Object ch = tp.getLastPathComponent();
        	
        	if (TreatmentPlanDataModel.m_PlanType > 1 && ch instanceof String) 
        	{
        		if (tp.getPathCount() == 3)
	        	{
        			DentalMenuItem dmi = null;
        			if (TreatmentPlanDataModel.m_PlanType == 2) // Ortho
        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_ORTHODONTIC);
        			if (TreatmentPlanDataModel.m_PlanType == 3)
        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_PERIODONTIC);
        			if (TreatmentPlanDataModel.m_PlanType == 4)
        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_ENDODONTIC);
        			
        			if (dmi !=null && ((String)ch).equals(dmi.getNodeText())) 
	        		{
	        			tree.expandRow(i);
	                }
        			
	        	}
	        	else tree.expandRow(i);
        	}
        	else if (!(ch instanceof Problem) && !(ch instanceof ProblemHelper)) 
            {
                tree.expandRow(i);
            }
        }
    }
    
    /**
     * Same scheme as expandConcernsTree, but it matches String nodes at depth 2 against the
     * discipline menus. For plan type 4, the row matching the main radiographic menu is also
     * expanded.
     */
    public static void expandPListTree(DNDTree tree) 
    {
    	for (int i = 0; i < tree.getRowCount(); i++) 
    	{        	
    		TreePath tp = tree.getPathForRow(i);
    		Object ch = tp.getLastPathComponent();
    		if (TreatmentPlanDataModel.m_PlanType > 1 && ch instanceof String) 
        	{
        		if (tp.getPathCount() == 2)
	        	{
        			DentalMenuItem dmi = null;
        			
        			if (TreatmentPlanDataModel.m_PlanType == 2) 
        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_ORTHODONTIC);
        			if (TreatmentPlanDataModel.m_PlanType == 3) 
        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_PERIODONTIC);
        			if (TreatmentPlanDataModel.m_PlanType == 4) 
        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_ENDODONTIC);

        			if (dmi !=null && ((String)ch).equals(dmi.getNodeText())) 
	        		{
	        		    tree.expandRow(i);
	                }	        		
        			if (tp.getPathCount() == 2)
	        		{
        				if (TreatmentPlanDataModel.m_PlanType == 4) 
        				{
	        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.MAIN_RADIOGRAPHIC);
        				}
	        			if (dmi !=null && ((String)ch).equals(dmi.getNodeText())) 
			        	{
			        	    tree.expandRow(i);
			        	}
	        		}
        			
	        	}
	        	else tree.expandRow(i);
        	}
        	else if (!(ch instanceof Problem) && !(ch instanceof ProblemHelper)) 
            {
                tree.expandRow(i);
            }
        }    	
    }

    /**
     * The trees are re-expanded on every visibility change, including when the panel is hidden.
     */
    @Override
    public void setVisible(boolean flag)
	{
	
		super.setVisible(flag);				
		expandAll();
	}
}
