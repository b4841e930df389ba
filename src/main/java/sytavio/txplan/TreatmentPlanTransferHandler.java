/*
 * Drag-and-drop rules for the treatment-plan panel's trees. canPerformAction runs while a drag
 * hovers over a tree: it decides whether the dragged object may land there and, as a side effect,
 * moves that tree's selection to the node that would receive it (a group, plan, treatment, visit,
 * phase or problem category). executeDrop then changes the panel's static data model, and for
 * several trees it takes the drop parent from that selection rather than from the passed parent.
 * Both methods pick a branch by comparing the target with the panel's tree fields by reference and
 * by checking the runtime types of the dragged and target nodes, so their conditions mirror each
 * other.
 */
package sytavio.txplan;

import java.awt.Point;

import javax.swing.tree.TreePath;

import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.MedicalAlert;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.TreatedProblem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;

import ralradex.tools.RxLogWriter;

public class TreatmentPlanTransferHandler extends AbstractTreeTransferHandler {

    /**
     * Owning panel. Its tree and tree-table fields are compared by reference with the drop target,
     * so the handler must be built with the panel whose trees it is installed on.
     */
    TreatmentPlanPanel m_TPP;

    /**
     * Both constructors pass true as the third argument to the base handler, along with the action
     * and name. They differ only in whether the tree is given as its renderer or as the
     * JTreeTable.
     */
    public TreatmentPlanTransferHandler(TreatmentPlanPanel tpp, TreeTableCellRenderer tree, int action, String name) {
        super(tree, action, true, name);
        m_TPP = tpp;
    }

    public TreatmentPlanTransferHandler(TreatmentPlanPanel tpp, JTreeTable tree, int action, String name) {
        super(tree, action, true, name);
        m_TPP = tpp;
    }

    /**
     * Returns true only for combinations matched below and false otherwise. Moving the selection
     * here matters because executeDrop for the planning, sequence and source trees reads its drop
     * parent back from that selection.
     */
    @Override
    public boolean canPerformAction(TreeTableCellRenderer target, Object draggedNode, int action, Point location) {
        if (m_TPP.m_ViewMode) {
            return false;
        }//no drag and drop while we are viewing a historic record...
        // Null when the pointer is over empty space. Every accepting branch below requires a
        // non-null path, so such a drop is refused.
        TreePath targetPath = target.getPathForLocation(location.x, location.y);
        if (draggedNode instanceof Node) { //single mode drag of treenode

            // The grouping tree accepts any leaf. If the hovered row is a group, it is selected.
            // Otherwise the hovered row's parent is selected, taken as the group containing that
            // leaf.
            if (target == m_TPP.m_GroupingTree && ((Node) draggedNode).isLeaf() && targetPath != null) {
                if (targetPath.getLastPathComponent() instanceof Group) {//targetPath is the group
                    if (m_TPP.m_GroupingTree.getSelectionPath() != targetPath) {
                        m_TPP.m_GroupingTree.setSelectionPath(targetPath);    //change selection to parent node
                    }
                } else {//parent selected must be set to parent of any leaf
                    TreePath p = targetPath.getParentPath();
                    if (m_TPP.m_GroupingTree.getSelectionPath() != p) {
                        m_TPP.m_GroupingTree.setSelectionPath(p);    //change selection to parent node
                    }
                }
                return true;
            } else if ((target == m_TPP.m_PlanningTree || target == m_TPP.m_OptionalizingTree || target == m_TPP.m_OptionsTree)
                    && draggedNode instanceof Treatment && targetPath != null && targetPath.getLastPathComponent() instanceof Treatment) {
                Treatment t1 = (Treatment) draggedNode;
                Treatment t2 = (Treatment) targetPath.getLastPathComponent();
                if (t1.m_TParent == t2.m_TParent && t1.m_Parent == t2.m_Parent && (t1 != t2)) {
                    if (target.getSelectionPath() != targetPath) {
                        target.setSelectionPath(targetPath);
                    }
                    return true;
                } else {
                    return false;
                }
            } else if (target == m_TPP.m_PlanningTree && draggedNode instanceof Node && targetPath != null) {
                if (targetPath.getLastPathComponent() instanceof Plan) {//targetPath is the plan
                    if (m_TPP.m_PlanningTree.getSelectionPath() != targetPath) {
                        m_TPP.m_PlanningTree.setSelectionPath(targetPath);    //change selection to parent node
                    }
                } else {//selection must be set to the plan containing the leaf
                    TreePath p = targetPath.getParentPath();
                    // Walks upward one level at a time until a Plan is found or the root's parent
                    // (null) is passed.
                    while (p != null && !(p.getLastPathComponent() instanceof Plan)) {
                        p = p.getParentPath();
                    }
                    if (p != null && m_TPP.m_PlanningTree.getSelectionPath() != p) {
                        m_TPP.m_PlanningTree.setSelectionPath(p);    //change selection to parent node
                    }
                }
                return true;
            } else if (target == m_TPP.m_DetailSelectedPlanTree && draggedNode instanceof Treatment && targetPath != null && targetPath.getLastPathComponent() instanceof Treatment) {
                Treatment t1 = (Treatment) draggedNode;
                Treatment t2 = (Treatment) targetPath.getLastPathComponent();
                boolean parentmatch = true;
                if (t1.m_TParent instanceof Treatment && t2.m_TParent instanceof Treatment && t1.m_TParent != t2.m_TParent) {
                    parentmatch = false;
                }
                if (parentmatch && (t1 != t2)) {
                    if (m_TPP.m_DetailSelectedPlanTree.getSelectionPath() != targetPath) {
                        m_TPP.m_DetailSelectedPlanTree.setSelectionPath(targetPath);
                    }
                    return true;
                } else {
                    return false;
                }
            } else if (target == m_TPP.m_SequenceRightTree && draggedNode instanceof Treatment && targetPath != null && targetPath.getLastPathComponent() instanceof Visit) {
                Treatment t1 = (Treatment) draggedNode;
                if (t1.m_Approved){
                    return false;//can't make changes to the approved treatment
                }
                if (t1.m_TParent != null && t1.m_TParent.m_Approved){
                    return false;//can't make changes to the approved treatment
                }
                Visit t2 = (Visit) targetPath.getLastPathComponent();
                if (m_TPP.m_SequenceRightTree.getSelectionPath() != targetPath) {
                    m_TPP.m_SequenceRightTree.setSelectionPath(targetPath);
                }
                return true;
            } else if (target == m_TPP.m_SequenceRightTree && draggedNode instanceof Visit && targetPath != null && targetPath.getLastPathComponent() instanceof Visit) {
                Visit t1 = (Visit) draggedNode;
                Visit t2 = (Visit) targetPath.getLastPathComponent();
                if (m_TPP.m_SequenceRightTree.getSelectionPath() != targetPath) {
                    m_TPP.m_SequenceRightTree.setSelectionPath(targetPath);
                }
                return true;
            } else if (target == m_TPP.m_SequenceLeftTree && draggedNode instanceof Treatment && targetPath != null && targetPath.getLastPathComponent() instanceof String) {
                Treatment t1 = (Treatment) draggedNode;
                if (t1.m_TParent != null) {
                    return false;  //can't switch phase of children
                }
                if (t1.m_Approved){
                    return false;//can't make changes to the approved treatment
                }
                String t2 = (String) targetPath.getLastPathComponent();
                if (m_TPP.m_SequenceLeftTree.getSelectionPath() != targetPath) {
                    m_TPP.m_SequenceLeftTree.setSelectionPath(targetPath);
                }
                return true;
            }
        }//we should return false unless we know result is OK
        // Reached when no branch above matched, including for dragged objects that are not Nodes.
        // A Problem dropped onto a NonProblem, or the reverse, selects the target's parent
        // category. A NonProblem or TreatedProblem dropped onto the row whose text equals entry 2
        // of getCategories() selects that row. Anything else on these trees is refused.
        if ((target == m_TPP.m_SourceTree || target == m_TPP.m_PSourceTree) && (draggedNode instanceof Problem || draggedNode instanceof NonProblem || draggedNode instanceof TreatedProblem)
                && targetPath != null) {
            if ((targetPath.getLastPathComponent() instanceof NonProblem && draggedNode instanceof Problem) || (targetPath.getLastPathComponent() instanceof Problem && draggedNode instanceof NonProblem)) {
                //moving between problem categories, so select the target's category
                TreePath p = targetPath.getParentPath();
                if (target == m_TPP.m_PSourceTree && m_TPP.m_PSourceTree.getSelectionPath() != p) {
                    m_TPP.m_PSourceTree.setSelectionPath(p);//change selection to parent node(category)
                }
                if (target == m_TPP.m_SourceTree && m_TPP.m_SourceTree.getSelectionPath() != p) {
                    m_TPP.m_SourceTree.setSelectionPath(p);//change selection to parent node(category)
                }
                return true;
            } else if (targetPath.getLastPathComponent().toString().equals(TreatmentPlanDataModel.getCategories()[2]) && (draggedNode instanceof NonProblem || draggedNode instanceof TreatedProblem)) {//add to problem same as changing status to problem
                if (target == m_TPP.m_PSourceTree && m_TPP.m_PSourceTree.getSelectionPath() != targetPath) {
                    m_TPP.m_PSourceTree.setSelectionPath(targetPath);//change selection to the category
                }
                if (target == m_TPP.m_SourceTree && m_TPP.m_SourceTree.getSelectionPath() != targetPath) {
                    m_TPP.m_SourceTree.setSelectionPath(targetPath);//change selection to the category
                }
                return true;
            }
            return false;
        } else if (target == m_TPP.m_PlanningTree && draggedNode instanceof Option && targetPath != null && targetPath.getLastPathComponent() instanceof Plan) {
            return true;//don't want to set selection, etc, until we decide what to do with option
        }
        return false;
    }

    /**
     * The first matching branch handles the drop. A handled drop returns true. If addToPlan,
     * addToGroup or a sequence-tree branch does not complete, control falls through to the
     * source-tree checks and the final false. The problem-category drops call setAsProblem but
     * still end with false.
     */
    @Override
    public boolean executeDrop(TreeTableCellRenderer target, Object draggedNode, Object newParentNode, int action) {
        // Non-problems are refused before the leaf check, so they never reach the addToGroup calls
        // below.
        if (target == m_TPP.m_GroupingTree && draggedNode instanceof NonProblem) {
            return false;//ignore non-problems
        } else if (target == m_TPP.m_GroupingTree && ((Node) draggedNode).isLeaf() && newParentNode instanceof Group) {//just a quick check, should always be true...
            // Each addToGroup overload is tried by runtime type. n stays null if the dragged node
            // is none of the five types or if the model returns null, and the drop then fails.
            Node n = null;
            if (draggedNode instanceof Problem)
            {
                n = TreatmentPlanPanel.m_DataModel.addToGroup((Group) newParentNode, (Problem) draggedNode);
                m_TPP.m_SourceTree.repaint();//redraw problem indicators
            }
            if (draggedNode instanceof Diagnosis)
            {
                n = TreatmentPlanPanel.m_DataModel.addToGroup((Group) newParentNode, (Diagnosis) draggedNode);
                m_TPP.m_SourceTree.repaint();//redraw problem indicators
            }
            if (draggedNode instanceof ChiefConcern) {
                n = TreatmentPlanPanel.m_DataModel.addToGroup((Group) newParentNode, (ChiefConcern) draggedNode);
            }
            if (draggedNode instanceof MedicalAlert) {
                n = TreatmentPlanPanel.m_DataModel.addToGroup((Group) newParentNode, (MedicalAlert) draggedNode);
            }
            if (draggedNode instanceof Consultation) {
                n = TreatmentPlanPanel.m_DataModel.addToGroup((Group) newParentNode, (Consultation) draggedNode);
            }
            if (n != null) {
                // The new node's path is rebuilt from the target's model so the added entry can be
                // scrolled to and expanded.
                TreePath treePath = new TreePath(((BaseTreeModel) target.getModel()).getPathTo(n));
                target.scrollPathToVisible(treePath);
                target.expandPath(treePath);
                return true;
            }
            return false;
        } else if (target == m_TPP.m_PlanningTree && draggedNode instanceof Option) {
            // If the drop parent is not a Plan, it falls back to the selection that
            // canPerformAction set on the planning tree. If that is not a Plan either, the drop is
            // logged and refused.
            if (!(newParentNode instanceof Plan)) {//get from selection
                TreePath p = m_TPP.m_PlanningTree.getSelectionPath();
                if (p != null) {
                    newParentNode = p.getLastPathComponent();
                }
                if (!(newParentNode instanceof Plan)) {
                    RxLogWriter.LOG.debug("TreatmentPlanTransferHandler:executeDrop:couldn't find parent Plan");
                    return false;//just in case
                }
            }
            // The planning tree-table's selected row index is captured before the model changes
            // and reselected afterwards. The re-selection is by index, not by node.
            int oldsel = m_TPP.m_PlanningTreeTable.getSelectedRow();
            RxLogWriter.LOG.debug("restoring old selection:" + oldsel);
            Option o = TreatmentPlanPanel.m_DataModel.addToPlan((Plan) newParentNode, (Option) draggedNode);
            if (o != null) {
                TreePath treePath = new TreePath(((BaseTreeModel) target.getModel()).getPathTo(o));
                target.expandPath(treePath);
                target.scrollPathToVisible(treePath);
                if (oldsel >= 0){
                    m_TPP.m_PlanningTreeTable.setRowSelectionInterval(oldsel, oldsel);
                }
                target.repaint();
                return true;
            }
        } else if (target == m_TPP.m_PlanningTree && draggedNode instanceof Node && !(draggedNode instanceof Treatment && newParentNode instanceof Treatment)) {
            if (!(newParentNode instanceof Plan)) {//get from selection
                TreePath p = m_TPP.m_PlanningTree.getSelectionPath();
                if (p != null) {
                    newParentNode = p.getLastPathComponent();
                }
                if (!(newParentNode instanceof Plan)) {
                    RxLogWriter.LOG.debug("TreatmentPlanTransferHandler:executeDrop:couldn't find parent Plan");
                    return false;//just in case
                }
            }
            // This branch saves and restores the row on the short planning tree-table instead of
            // the full one used for options.
            int oldsel = m_TPP.m_ShortPlanningTreeTable.getSelectedRow();
            RxLogWriter.LOG.debug("restoring old selection:" + oldsel);
            Plan p = (Plan) newParentNode;
            // The target group is always the one owned by option 0 of the chosen plan.
            Group g = p.getOption(0).getGroup();
            Node pr = (Node) draggedNode;
            Node o = TreatmentPlanPanel.m_DataModel.addToGroup(g, pr);
            if (o != null) {
                TreePath treePath = new TreePath(((BaseTreeModel) target.getModel()).getPathTo(o));
                target.expandPath(treePath);
                target.scrollPathToVisible(treePath);
                if (oldsel >= 0){
                    m_TPP.m_ShortPlanningTreeTable.setRowSelectionInterval(oldsel, oldsel);
                }
                target.repaint();
                return true;
            }
        } else if ((target == m_TPP.m_PlanningTree || target == m_TPP.m_OptionalizingTree || target == m_TPP.m_OptionsTree)
                && draggedNode instanceof Treatment && newParentNode != null && newParentNode instanceof Treatment) {
            // Repeats the sibling test from canPerformAction, because executeDrop may be reached
            // with a parent other than the hovered row. Then the model moves t1 relative to t2.
            Treatment t1 = (Treatment) draggedNode;
            Treatment t2 = (Treatment) newParentNode;
            if (t1.m_TParent == t2.m_TParent && t1.m_Parent == t2.m_Parent && (t1 != t2)) {
                TreatmentPlanPanel.m_DataModel.moveTreatment(t1, t2);
                return true;
            }
            return false;
        } else if (target == m_TPP.m_DetailSelectedPlanTree && draggedNode instanceof Treatment && newParentNode != null && newParentNode instanceof Treatment) {
            // Uses the same relaxed parent rule as the detail branch of canPerformAction before
            // asking the model to move the detail treatment.
            Treatment t1 = (Treatment) draggedNode;
            Treatment t2 = (Treatment) newParentNode;
            boolean parentmatch = true;
            if (t1.m_TParent instanceof Treatment && t2.m_TParent instanceof Treatment && t1.m_TParent != t2.m_TParent) {
                parentmatch = false;
            }
            if (parentmatch && (t1 != t2)) {
                RxLogWriter.LOG.debug("executeDrop:t1:" + t1.getName() + ":t2:" + t2.getName());
                TreatmentPlanPanel.m_DataModel.moveDetailTreatment(t1, t2);
                return true;
            }
            return false;
        } else if (target == m_TPP.m_SequenceRightTree && draggedNode instanceof Treatment && newParentNode != null) {
            // The passed parent is replaced by the right sequence tree's current selection
            // whenever one exists.
            TreePath p = m_TPP.m_SequenceRightTree.getSelectionPath();//set newparentnode to selectednode
            if (p != null) {
                newParentNode = p.getLastPathComponent();
            }
            if (newParentNode instanceof Visit) {
                Treatment t1 = (Treatment) draggedNode;
                Visit t2 = (Visit) newParentNode;
                Visit existing = null;
                // A treatment may belong to at most one visit. All visits are scanned, and the
                // first visit already containing t1 stops the search.
                for (Visit v : TreatmentPlanPanel.m_DataModel.m_Visits) {
                        if (v.getTreatments().contains(t1)) {//treatment already placed...
                            existing = v;
                            break;
                        }
                    }
                // A duplicate placement only shows a message. The branch still returns true, so
                // the drop counts as handled.
                if (existing != null){
                    TreatmentPlanDataModel.showInfo("This Treatment is already included in " + existing + ".","Error Adding Treatment");
                }else{
                    // The right sequence table's selected row is saved before addToVisit, whose
                    // third argument is true here, and restored afterwards by index.
                    int oldsel = m_TPP.m_SequenceRightTreeTable.getSelectedRow();
                    TreatmentPlanPanel.m_DataModel.addToVisit(t2, t1, true);
                    if (oldsel >= 0){
                        m_TPP.m_SequenceRightTreeTable.setRowSelectionInterval(oldsel, oldsel);
                    }
                }
                return true;
            }
        } else if (target == m_TPP.m_SequenceRightTree && draggedNode instanceof Visit && newParentNode != null) {
            TreePath p = m_TPP.m_SequenceRightTree.getSelectionPath();//set newparentnode to selectednode
            if (p != null) {
                newParentNode = p.getLastPathComponent();
            }
            if (newParentNode instanceof Visit) {
                Visit t1 = (Visit) draggedNode;
                Visit t2 = (Visit) newParentNode;
                if (t1 == t2) {
                    return false;
                }
                // oldpos is t1's index before removal, and c is t2's index after removal. With
                // visits [A,B,C], dropping A onto B gives oldpos 0 and c 0, so c becomes 1 and A
                // lands after B as [B,A,C]. Dropping C onto A gives oldpos 2 and c 0, giving
                // [C,A,B]. Dropping B onto C gives oldpos 1 and c 1, so c becomes 2 and the result
                // is [A,C,B].
                int oldpos = 0;
                for (Visit v : TreatmentPlanPanel.m_DataModel.m_Visits) {
                    if (v == t1) {
                        break;
                    }
                    oldpos++;
                }
                TreatmentPlanPanel.m_DataModel.m_Visits.remove(t1);//remove from old position
                int c = 0;
                for (Visit v : TreatmentPlanPanel.m_DataModel.m_Visits) {
                    if (v == t2) {
                        break;
                    }
                    c++;
                }
                if (c == oldpos) {
                    c++;
                }//If new position is same as existing, increment to after other Visit....
                // If t2 is not found, c equals the list size. The increment can then push it one
                // past the end, and this clamp keeps the add index within 0..size.
                if (c > TreatmentPlanPanel.m_DataModel.m_Visits.size()) {
                    c = TreatmentPlanPanel.m_DataModel.m_Visits.size();
                }//insert at end if over
                TreatmentPlanPanel.m_DataModel.m_Visits.add(c, t1);
                // The visit list is rearranged in place, so refreshVisits is called afterwards.
                TreatmentPlanPanel.m_DataModel.refreshVisits();
                return true;
            }
        } else if (target == m_TPP.m_SequenceLeftTree && draggedNode instanceof Treatment && newParentNode != null) {
            TreePath p = m_TPP.m_SequenceLeftTree.getSelectionPath();//set newparentnode to selectednode
            if (p != null) {
                newParentNode = p.getLastPathComponent();
            }
            // The phase name is turned into a number and back into a phase string for the current
            // m_PlanType before being set on the treatment.
            if (newParentNode instanceof String) {
                Treatment t1 = (Treatment) draggedNode;//we've already checked this is top level
                String t2 = (String) newParentNode;//phase name
                int phase = TreatmentPlanDataModel.getPhase(t2);
                String phaseString = Node.intToPhase(phase, TreatmentPlanDataModel.m_PlanType);
                t1.setPhase(phaseString);
                return true;
            }
        } else if (target == m_TPP.m_PSourceTree && m_TPP.m_PSourceTree.getSelectionPath().getLastPathComponent().toString().equals(TreatmentPlanDataModel.getCategories()[2]) && draggedNode instanceof NonProblem) {
            m_TPP.setAsProblem((NonProblem) draggedNode);
        } else if (target == m_TPP.m_PSourceTree && m_TPP.m_PSourceTree.getSelectionPath().getLastPathComponent().toString().equals(TreatmentPlanDataModel.getCategories()[2]) && draggedNode instanceof TreatedProblem) {
            m_TPP.setAsProblem((TreatedProblem) draggedNode);
        }
        // For the main source tree, the category checks run after the whole chain rather than
        // inside it. The method returns false even when setAsProblem was called.
        if (target == m_TPP.m_SourceTree) { //that is, we caught SOMETHING onto the selection in the sourcetree
            if (m_TPP.m_SourceTree.getSelectionPath().getLastPathComponent().toString().equals(TreatmentPlanDataModel.getCategories()[2]) && draggedNode instanceof NonProblem) {
                m_TPP.setAsProblem((NonProblem) draggedNode);
            }
            if (m_TPP.m_SourceTree.getSelectionPath().getLastPathComponent().toString().equals(TreatmentPlanDataModel.getCategories()[2]) && draggedNode instanceof TreatedProblem) {
                m_TPP.setAsProblem((TreatedProblem) draggedNode);
            }
        }
        return false;
    }
}
