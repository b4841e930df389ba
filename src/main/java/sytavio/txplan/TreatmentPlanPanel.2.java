package sytavio.txplan;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JPanel;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.DentalNoteListener;
import sytavio.res.ResDR;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Etiology;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.MedicalAlert;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.typesg.PlanAttr;

/**
 * m_DR and m_DataModel are static, so every instance of this panel shares one dental record and
 * one data model.
 */
public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener, DentalNoteListener, AlertConditionListener {

    public static DentalRecord m_DR;

    private CTreatmentPlan m_TheCPlan;
    private int m_GroupNameSeed = 0;
    public RootDesc m_ClinicalContent;
    public static TreatmentPlanDataModel m_DataModel;
    protected TreeTableCellRenderer m_GroupingTree;
    public TreeTableCellRenderer m_SequenceRightTree;
    protected LinkedList<PlanStepUnit> m_PlanSteps = new LinkedList<>();
    LinkedList<PlanStepUnit> m_SavedPlanSteps;

    // Rebuilds the stored plan by applying each saved step to the data model, then refreshes the trees.
    private void replayPlan() {
        // Without a loaded plan, nothing in the model or the trees is touched.
        if (m_TheCPlan == null) {
            RxLogWriter.LOG.debug("TreatementPlanPanel:replayPlan:m_TheCPlan is null");
            return;
        }
        // Node errors stay off while the loop runs and are turned back on only after it ends. Any
        // return or exception between here and the end of the loop leaves them off.
        Node.showError = false;
        LinkedList<PlanAttr> attrs = m_TheCPlan.m_Attrs;
        PlanStepUnit u = new PlanStepUnit();
        m_PlanSteps = u.fromAttrs(attrs);

        // The record's current plan id is set before any step runs.
        m_DR.setCurrentTreatmetPlanID(m_TheCPlan.m_Plan.getPlanID());
        // This label lets ADD_OPTION_TO_PLAN move straight to the next step once its option is
        // attached, without scanning the other plans and groups.
        stepLoop:
        for (PlanStepUnit psu : m_PlanSteps) {
            // Steps saved without a full creation stamp take the plan's last update user, date and
            // time. A time of 0 counts as valid, while a user or date of 0 does not.
            if (psu.m_CreatedBy <= 0 || psu.m_CreatedDate <= 0 || psu.m_CreatedTime < 0) {
                psu.m_CreatedBy = m_TheCPlan.m_Plan.getUpdatedBy();
                psu.m_CreatedDate = m_TheCPlan.m_Plan.getUpdatedDate();
                psu.m_CreatedTime = m_TheCPlan.m_Plan.getUpdatedTime();
            }
            if (psu.m_StepType == PlanStepType.SET_AS_PROBLEM) {
                NonProblem n = null;
                for (NonProblem b : m_DataModel.m_NonProblems) {
                    if (b.getID() == psu.m_NodeId) {
                        n = b;
                        break;
                    }
                }

                if (n != null) {
                    // The note id is set to the step's node id, the same value used to find the
                    // entry, before the entry is turned into a problem.
                    n.getNote().getNote().setNoteID(psu.m_NodeId);
                    setAsProblem(n);
                } else {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Problem Note not found:" + psu.m_NoteId + ":" + psu.m_NodeId);
                }
            } else if (psu.m_StepType == PlanStepType.ADD_APPROVAL) {
                boolean found = false;
                for (Plan p : m_DataModel.m_SelectedPlan) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.addApproval(psu.m_ApprovedBy, psu.m_ApprovedDate, psu.m_ApprovedTime);
                            found = true;
                        }
                    }
                }
                if (!found) {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Target for Approval not found:" + psu.m_NoteId + ":" + psu.m_NodeId);
                }
            } else if (psu.m_StepType == PlanStepType.ADD_NOTE) {
                boolean found = false;
                // The note text is copied once and the same copy goes to every match. A null note
                // text clears the note on every matching node.
                String text = psu.m_NoteText != null ? new String(psu.m_NoteText) : null;
                // Every collection is searched and no match stops the search. A node id found in
                // several lists, such as a treatment in both a plan and a visit, gets the note in
                // all of them.
                for (Group ag : m_DataModel.m_Groups) {
                    if (ag.getID() == psu.m_NodeId) {
                        ag.m_NoteText = text;
                        found = true;
                    }
                }
                for (Problem p : m_DataModel.m_Problems) {
                    // Problems match on m_OldId rather than getID. The copies placed in groups
                    // keep that old id, so the note reaches each of those copies as well.
                    if (p.m_OldId == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                        for (Group g : m_DataModel.m_Groups) {
                            for (Node gp : g.m_Problems) {
                                if (gp instanceof Problem && ((Problem) gp).m_OldId == p.m_OldId) {
                                    gp.m_NoteText = text;
                                }
                            }
                        }
                    }
                }
                for (MedicalAlert p : m_DataModel.m_MedicalAlerts) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (Diagnosis p : m_DataModel.m_Diagnoses) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (Prognosis p : m_DataModel.m_Prognoses) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (Etiology p : m_DataModel.m_Etiologies) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (ChiefConcern p : m_DataModel.m_ChiefConcerns) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (Consultation p : m_DataModel.m_Consultations) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (NonProblem p : m_DataModel.m_NonProblems) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (Node p : m_DataModel.m_TreatedProblems) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (Plan p : m_DataModel.m_Plans) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_NoteText = text;
                            found = true;
                        }
                    }
                    for (Option o : p.m_Options) {
                        if (o.getID() == psu.m_NodeId) {
                            o.m_NoteText = text;
                            found = true;
                        }
                        for (Treatment t : o.m_Treatments) {
                            if (t.getID() == psu.m_NodeId) {
                                t.m_NoteText = text;
                                found = true;
                            }
                        }
                    }
                }
                for (Plan p : m_DataModel.m_SelectedPlan) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_NoteText = text;
                            found = true;
                        }
                    }
                    for (Option o : p.m_Options) {
                        if (o.getID() == psu.m_NodeId) {
                            o.m_NoteText = text;
                            found = true;
                        }
                    }
                }
                for (Visit p : m_DataModel.m_Visits) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_NoteText = text;
                            found = true;
                        }
                    }
                }
                if (!found) {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Target for Note not found:" + psu.m_NoteId + ":" + psu.m_NodeId + ":" + psu.m_NoteText);
                }

            } else if (psu.m_StepType == PlanStepType.ADD_INPUT_FREE_TEXT1) {
                boolean found = false;
                // As with notes, every matching treatment in plans, selected plans and visits gets
                // the value, not only the first.
                String text = psu.m_InputStringValue != null ? new String(psu.m_InputStringValue) : null;
                for (Plan p : m_DataModel.m_Plans) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_InputStringValue = text;
                            found = true;
                        }
                    }
                }
                for (Plan p : m_DataModel.m_SelectedPlan) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_InputStringValue = text;
                            found = true;
                        }
                    }
                }
                for (Visit p : m_DataModel.m_Visits) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_InputStringValue = text;
                            found = true;
                        }
                    }
                }
                if (!found) {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Target for free text input not found:" + psu.m_NoteId + ":" + psu.m_NodeId + ":" + psu.m_InputStringValue);
                }

            } else if (psu.m_StepType == PlanStepType.ADD_INPUT_INFO) {
                boolean found = false;
                for (Plan p : m_DataModel.m_Plans) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_InputDoubleValue = psu.m_InputDoubleValue;
                            t.m_InputType = psu.m_InputType;
                            t.m_MaterialID = psu.m_MaterialID;
                            // A null material lot leaves the earlier lot in place, while the
                            // value, type and material id are always overwritten.
                            if (psu.m_MaterialLot != null) {
                                t.m_MaterialLot = new String(psu.m_MaterialLot);
                            }
                            found = true;
                        }
                    }
                }
                for (Plan p : m_DataModel.m_SelectedPlan) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_InputDoubleValue = psu.m_InputDoubleValue;
                            t.m_InputType = psu.m_InputType;
                            t.m_MaterialID = psu.m_MaterialID;
                            if (psu.m_MaterialLot != null) {
                                t.m_MaterialLot = new String(psu.m_MaterialLot);
                            }
                            found = true;
                        }
                    }
                }
                for (Visit p : m_DataModel.m_Visits) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_InputDoubleValue = psu.m_InputDoubleValue;
                            t.m_InputType = psu.m_InputType;
                            t.m_MaterialID = psu.m_MaterialID;
                            if (psu.m_MaterialLot != null) {
                                t.m_MaterialLot = new String(psu.m_MaterialLot);
                            }
                            found = true;
                        }
                    }
                }
                if (!found) {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Target for dialog input not found:" + psu.m_NoteId + ":" + psu.m_NodeId + ":" + psu.m_InputDoubleValue);
                }
            } else if (psu.m_StepType == PlanStepType.ADD_NEW_GROUP) {
                // The stored id replaces the new group's own id, so later steps can find the group
                // by the id they were saved with.
                Group ng = m_DataModel.addGroup(new Group(psu.m_Name));
                if (ng != null) {
                    ng.setID(psu.m_NodeId);
                    m_GroupNameSeed++;
                } else {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Error adding group:" + psu.m_Name);
                }
                // After each new-group step, the last row of the grouping tree is selected, even
                // when the add failed.
                m_GroupingTree.setSelectionRow(m_GroupingTree.getRowCount() - 1);
            } else if (psu.m_StepType == PlanStepType.ADD_NEW_VISIT) {
                Visit ng = m_DataModel.addVisit(new Visit(psu.m_Name));
                if (ng != null) {
                    ng.setID(psu.m_NodeId);
                } else {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Error adding visit:" + psu.m_Name);
                }
                m_SequenceRightTree.setSelectionRow(m_SequenceRightTree.getRowCount() - 1);

            } else if (psu.m_StepType == PlanStepType.ADD_PROBLEM_TO_GROUP) {
                boolean found = false;
                // Only the first group with the id is used. In each category only the first node
                // with the note id is copied, but a note found in several categories adds one node
                // per category. A failed match here is never logged.
                for (Group ag : m_DataModel.m_Groups) {
                    if (ag.getID() == psu.m_GroupId) {
                        for (Problem p : m_DataModel.m_Problems) {
                            if (p.getNote().getNoteID() == psu.m_NoteId) {
                                Problem pa = new Problem(p.getNote(), p.getName(), ag);
                                // The copy keeps the source problem's old id and texts, which
                                // ADD_NOTE relies on to update the grouped copy.
                                pa.m_OldId = p.m_OldId;
                                pa.setNoteText(p.getNoteText());
                                pa.setConsultText(p.getConsultText());
                                m_DataModel.addToGroup(ag, pa);
                                found = true;
                                break;
                            }
                        }
                        for (Diagnosis p : m_DataModel.m_Diagnoses) {
                            if (p.getNote().getNoteID() == psu.m_NoteId) {
                                m_DataModel.addToGroup(ag, new Diagnosis(p.getNote(), p.getName(), ag));
                                found = true;
                                break;
                            }
                        }
                        for (Prognosis p : m_DataModel.m_Prognoses) {
                            if (p.getNote().getNoteID() == psu.m_NoteId) {
                                m_DataModel.addToGroup(ag, new Prognosis(p.getNote(), p.getName(), ag));
                                found = true;
                                break;
                            }
                        }
                        for (Etiology p : m_DataModel.m_Etiologies) {
                            if (p.getNote().getNoteID() == psu.m_NoteId) {
                                m_DataModel.addToGroup(ag, new Etiology(p.getNote(), p.getName(), ag));
                                found = true;
                                break;
                            }
                        }
                        for (ChiefConcern p : m_DataModel.m_ChiefConcerns) {
                            if (p.getNote().getNoteID() == psu.m_NoteId) {
                                m_DataModel.addToGroup(ag, new ChiefConcern(p.getNote(), p.getName(), ag));
                                found = true;
                                break;
                            }
                        }
                        for (MedicalAlert p : m_DataModel.m_MedicalAlerts) {
                            // Medical alerts may have no note, so they are null-checked. The other
                            // categories assume every node has a note.
                            if (p.getNote() != null && p.getNote().getNoteID() == psu.m_NoteId) {
                                m_DataModel.addToGroup(ag, new MedicalAlert(p.getNote(), p.getName(), ag));
                                found = true;
                                break;
                            }
                        }
                        for (Consultation p : m_DataModel.m_Consultations) {
                            if (p.getNote().getNoteID() == psu.m_NoteId) {
                                m_DataModel.addToGroup(ag, new Consultation(p.getNote(), p.getName(), ag));
                                found = true;
                                break;
                            }
                        }
                        break;
                    }
                }
            } else if (psu.m_StepType == PlanStepType.ADD_NEW_OPTION) {
                Option o = new Option(psu.m_Name);
                // addOption attaches the option to the selected group. If no group has the id, the
                // option goes to whichever group was selected before.
                for (Group g : m_DataModel.m_Groups) {
                    if (g.getID() == psu.m_GroupId) {
                        m_DataModel.setSelectedGroup(g);
                        break;
                    }
                }

                o = m_DataModel.addOption(o);
                if (o != null) {
                    o.setID(psu.m_NodeId);
                } else {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Error adding option:" + psu.m_Name);
                }
            } else if (psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_OPTION) {
                DentalMenuItem dmi = m_ClinicalContent.getMenu(psu.m_MenuId);
                String txt;
                boolean schd = false;
                if (dmi != null) {
                    txt = dmi.getDescription();
                    // A non-empty treatment description takes priority over the plain description.
                    // A missing menu entry gives the missing-item text and is never schedulable.
                    if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
                        txt = dmi.getTxDescription();
                    }
                    schd = dmi.m_ShowInScheduling;
                } else {
                    txt = ResDR.T_CC_MISSING;
                }
                Treatment t = new Treatment(txt, psu.m_Selection, psu.m_MenuId, psu.m_FatherId, schd);
                t.m_CreatedDate = psu.m_CreatedDate;
                t.m_CreatedTime = psu.m_CreatedTime;
                t.m_CreatedBy = psu.m_CreatedBy;
                for (Group g : m_DataModel.m_Groups) {
                    for (Option o : g.m_Options) {
                        // The break leaves only the option loop, so the group loop goes on. If
                        // several groups hold the id, the last one wins.
                        if (o.getID() == psu.m_OptionId) { // the treatment is added to this option
                            m_DataModel.setSelectedOption(o);
                            break;
                        }
                    }
                }

                t = m_DataModel.addTreatment(t, null);
                if (t != null) {
                    t.setID(psu.m_NodeId);
                } else {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Error adding treatment to option:" + txt);
                }
            } else if (psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_CURRENT) {
                DentalMenuItem dmi = m_ClinicalContent.getMenu(psu.m_MenuId);
                String txt;
                boolean schd = false;
                if (dmi != null) {
                    txt = dmi.getDescription();
                    if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
                        txt = dmi.getTxDescription();
                    }
                    schd = dmi.m_ShowInScheduling;
                } else {
                    txt = ResDR.T_CC_MISSING;
                }
                // In the short plan a treatment already listed by node id is not added again, and
                // only schedulable treatments are added at all. Without the short plan every
                // treatment is added.
                if (TreatmentPlanDataModel.m_IsShort && schd) {
                    for (Treatment t : m_DataModel.m_SelectedShortPlan.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            RxLogWriter.LOG.debug("NODE:" + psu.m_NodeId + ":ALREADY IN SELECTED PLAN");
                            schd = false;
                            break;
                        }
                    }
                }

                if (!TreatmentPlanDataModel.m_IsShort || schd) {
                    Plan p = null;
                    if (TreatmentPlanDataModel.m_IsShort) {
                        p = m_DataModel.m_SelectedShortPlan;
                    } else {
                        p = m_DataModel.getCurrentPlan();
                    }
                    Treatment tparent = null;
                    // p is dereferenced without a null check, so a current plan must already exist
                    // when this step runs outside the short plan. An unmatched parent id leaves
                    // m_TParent null.
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_TFatherId) {
                            tparent = t;
                            break;
                        }
                    }
                    Treatment t = new Treatment(txt, psu.m_Selection, psu.m_MenuId, psu.m_FatherId, schd);
                    t.m_TParent = tparent;
                    t.m_CreatedDate = psu.m_CreatedDate;
                    t.m_CreatedTime = psu.m_CreatedTime;
                    t.m_CreatedBy = psu.m_CreatedBy;
                    t = m_DataModel.addDetailTreatment(t, schd, null);
                    if (t != null) {
                        t.setID(psu.m_NodeId);
                    }
                }

            } else if (psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_VISIT) {
                Plan p = m_DataModel.getCurrentPlan();
                if (p != null) {
                    Treatment toadd = null;
                    // Only the current plan is searched. If there is no current plan the whole
                    // step is skipped without a log line.
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            toadd = t;
                            break;
                        }
                    }
                    Visit to = null;
                    for (Visit g : m_DataModel.m_Visits) {
                        // For this step type the target visit id is carried in m_OptionId.
                        if (g.getID() == psu.m_OptionId) {
                            to = g;
                            break;
                        }
                    }

                    if (toadd == null && psu.m_NodeId < 0) { // negative ids encode count and index of a treatment that is rebuilt here
                        // Worked example: a node id of -300005 gives -id / 100000 = 3, so count is
                        // 3 and index is -(-300005 + 300000) = 5; count then drops to 2. Ids above
                        // -100000 decode to count 0, which becomes -1.
                        int count = (-psu.m_NodeId / 100000);
                        int index = -(psu.m_NodeId + count * 100000);
                        count--;

                        Treatment tparent = null;
                        int nc = 0;
                        // nc ends as the number of treatments ahead of the parent in the current
                        // plan, or the full list size when no parent matches. It and the decoded
                        // count and index are only logged.
                        for (Treatment t : p.m_Treatments) {
                            if (t.getID() == psu.m_TFatherId) {
                                tparent = t;
                                break;
                            }
                            nc++;
                        }
                        DentalMenuItem dmi = m_ClinicalContent.getMenu(psu.m_MenuId);
                        String txt;
                        boolean schd = false;
                        if (dmi != null) {
                            txt = dmi.getDescription();
                            if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
                                txt = dmi.getTxDescription();
                            }
                            schd = dmi.m_ShowInScheduling;
                        } else {
                            txt = ResDR.T_CC_MISSING;
                        }
                        RxLogWriter.LOG.debug("TreatmentPlanPanel:add to visit: count:" + count + ":index:" + index + ":nc:" + nc + ":TP:" + tparent);
                        Treatment treatment = new Treatment(txt, psu.m_Selection, psu.m_MenuId, psu.m_FatherId, schd);
                        treatment.m_TParent = tparent;
                        treatment.m_CreatedDate = psu.m_CreatedDate;
                        treatment.m_CreatedTime = psu.m_CreatedTime;
                        treatment.m_CreatedBy = psu.m_CreatedBy;
                        // The rebuilt treatment keeps the negative id, so later steps that look it
                        // up by id must use that same negative value.
                        treatment.setID(psu.m_NodeId);
                        toadd = treatment;
                    }

                    if (toadd != null && to != null) {
                        Treatment added = m_DataModel.addToVisit(to, toadd, false);
                        if (added != null) {
                            // After a successful add, the returned treatment takes its id from
                            // m_GroupId, not m_NodeId. Later steps must refer to the visit entry
                            // by that id.
                            added.setID(psu.m_GroupId);
                        }
                    } else {
                        RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Error adding treatment to visit:" + toadd + ":" + to + ":nodeid:" + psu.m_NodeId + ":tfather:" + psu.m_TFatherId);
                    }
                }
            } else if (psu.m_StepType == PlanStepType.ADD_NEW_PLAN) {
                // The plan takes the panel's current short-plan flag and plan type, not values
                // stored in the step.
                Plan p = new Plan(psu.m_Name, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType);
                p.setID(psu.m_NodeId);
                m_DataModel.addPlan(p, false);
                // The id is set again after addPlan, so the plan keeps the stored id even if
                // adding it assigned another.
                p.setID(psu.m_NodeId);
            } else if (psu.m_StepType == PlanStepType.ADD_OPTION_TO_PLAN) {
                for (Plan p : m_DataModel.m_Plans) {
                    if (p.getID() == psu.m_PlanId) {
                        for (Group g : m_DataModel.m_Groups) {
                            for (Option o : g.m_Options) {
                                if (o.getID() == psu.m_NodeId) {
                                    m_DataModel.addToPlan(p, o, false);
                                    continue stepLoop;
                                }
                            }
                        }
                    }
                }

            } else if (psu.m_StepType == PlanStepType.SET_AS_CURRENT) {
                for (Plan p : m_DataModel.m_Plans) {
                    if (p.getID() == psu.m_PlanId) {
                        m_DataModel.setCurrentPlan(p, false);
                        if (TreatmentPlanDataModel.m_IsShort) {
                            // we leave everything to add short plan step
                        } else {
                            // Outside the short plan, the current plan's treatment list is
                            // emptied. The ADD_TREATMENT_TO_CURRENT steps that follow then rebuild
                            // it from scratch.
                            m_DataModel.getCurrentPlan().m_Treatments = new LinkedList<>();
                        }
                        break;
                    }
                }
            } else if (psu.m_StepType == PlanStepType.SET_PROGNOSIS
                    || psu.m_StepType == PlanStepType.SET_PRICE
                    || psu.m_StepType == PlanStepType.SET_PHASE
                    || psu.m_StepType == PlanStepType.SET_COMPLETION
                    || psu.m_StepType == PlanStepType.SET_COMPLETED) {
                Node target = null;
                // Search order is group options and their treatments, then plans, then
                // current-plan treatments, then visits. The first match wins, so an id present in
                // several places is changed in only one of them.
                gl:
                for (Group g : m_DataModel.m_Groups) {
                    for (Option o : g.m_Options) {
                        if (o.getID() == psu.m_NodeId) {
                            target = o;
                            break gl;
                        }
                        for (Treatment t : o.m_Treatments) {
                            if (t.getID() == psu.m_NodeId) {
                                target = t;
                                break gl;
                            }
                        }
                    }
                }
                if (target == null) {
                    for (Plan p : m_DataModel.m_Plans) {
                        if (p.getID() == psu.m_NodeId) {
                            target = p;
                            break;
                        }
                    }
                }
                if (target == null && m_DataModel.getCurrentPlan() != null) {
                    for (Treatment t : m_DataModel.getCurrentPlan().m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            target = t;
                            break;
                        }
                    }
                }
                if (target == null) {
                    for (Visit p : m_DataModel.m_Visits) {
                        if (p.getID() == psu.m_NodeId) {
                            target = p;
                            break;
                        }
                    }
                }
                if (target != null) {
                    if (psu.m_StepType == PlanStepType.SET_PROGNOSIS) {
                        target.setPrognosis(psu.m_Prognosis);
                    } else if (psu.m_StepType == PlanStepType.SET_PRICE) {
                        target.setCostEstimate(psu.m_Price);
                    } else if (psu.m_StepType == PlanStepType.SET_PHASE) {
                        target.setPhase(psu.m_Phase);
                    } else if (psu.m_StepType == PlanStepType.SET_COMPLETED) {
                        RxLogWriter.LOG.debug("SET_COMPLETED:" + psu.m_CompletedDate);
                        // A positive completed date marks the target done on that date. Zero or a
                        // negative value clears both the flag and the date.
                        if (psu.m_CompletedDate > 0) {
                            target.m_Completed = true;
                            target.m_Completion = RxTimeTools.getCalendar(psu.m_CompletedDate).getTime();
                        } else {
                            target.m_Completed = false;
                            target.m_Completion = null;
                        }

                    } else if (psu.m_StepType == PlanStepType.SET_COMPLETION) {
                        if (psu.m_Completion != null && psu.m_Completion.trim().length() > 0) {
                            // The stored text is parsed with the default-locale date format. Text
                            // written under another locale may fail, and the completion then stays
                            // unchanged. Blank text also leaves it unchanged.
                            DateFormat df = DateFormat.getDateInstance();
                            try {
                                target.setCompletion(df.parse(psu.m_Completion));
                            } catch (ParseException e) {
                                RxLogWriter.LOG.debug("TreatmentPlanPanel:invalid date string read from db:" + psu.m_Completion);
                            }
                        }
                    } else {
                        RxLogWriter.LOG.debug("TreatmentPlanPanel:nop for target:" + psu + ":" + target);
                    }
                } else {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:target not found for set operation:" + psu);
                }
            } else if (psu.m_StepType != null) {
                RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:na:" + psu);
            }
        }
        Node.showError = true;

        Plan p = m_DataModel.getCurrentPlan();
        if (p != null) {
            LinkedList<Node> treated = new LinkedList<>();
            for (Option o : p.m_Options) {
                // An option with no treatments counts as fully completed, so its group's problems
                // are marked treated.
                boolean allcompleted = true;
                for (Treatment t : o.m_Treatments) {
                    if (!t.getCompleted()) {
                        allcompleted = false;
                        break;
                    }
                }
                if (allcompleted) {
                    for (Node n : o.getGroup().m_Problems) {
                        // A problem reached through several completed options is listed only once,
                        // so it is marked treated only once.
                        if (!treated.contains(n)) {
                            treated.add(n);
                        }
                    }
                }
            }
            if (!treated.isEmpty()) {
                for (Node n : treated) {
                    setAsTreatedProblem(n);
                }
            }
        }

        ((BaseTreeModel) m_DataModel.getProblemsView()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getProblemsView()).getRoot());
        ((BaseTreeModel) m_DataModel.getPlanningTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getPlanningTree()).getRoot());
        ((BaseTreeModel) m_DataModel.getSelectedPlanTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getSelectedPlanTree()).getRoot());
        ((BaseTreeModel) m_DataModel.getSequenceLeftTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getSequenceLeftTree()).getRoot());
        ((BaseTreeModel) m_DataModel.getSequenceRightTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getSequenceRightTree()).getRoot());
        expandAll();
        createPlanSteps();
        // Both fields now refer to the same list object, not a copy, until m_PlanSteps is
        // reassigned.
        m_SavedPlanSteps = m_PlanSteps;
    }
}
