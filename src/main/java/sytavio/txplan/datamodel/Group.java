/*
 * Group node that holds its own problem and option lists. The add methods never store the given
 * node: they build a fresh node of the same kind parented to this group, reject it when the list
 * already contains an equal one, then copy its note and consult text. Removing a node clears its
 * parent only if that parent is this group. Group rows take no prognosis, cost, phase or
 * completion values.
 */
package sytavio.txplan.datamodel;

import java.util.Date;
import java.util.LinkedList;

public class Group extends Node
{
    /**
     * Holds problem nodes of several Node subtypes; the add methods put copies here.
     */
    public LinkedList<Node> m_Problems = new LinkedList<Node>();
    public LinkedList<Option> m_Options = new LinkedList<Option>();
    //deep copy of problems and options
    @Override
    public Object clone()
    {
        // Replaces the shallow-copied lists so the clone and this group do not share a list; each
        // entry is cloned through its own clone method.
        Group p = (Group) super.clone();
        p.m_Problems = new LinkedList<Node>();
        for(Node n : m_Problems) p.m_Problems.add((Node) n.clone());
        p.m_Options = new LinkedList<Option>();
        for(Option o : m_Options) p.m_Options.add((Option) o.clone());
        return(p);
    }

    public Group(String name)
    {
        super(name);
    }
    public int getOptionCount()
    {
        return(m_Options.size());
    }
    public Option getOption(int i)
    {
        return(m_Options.get(i));
    }
    public int getProblemCount()
    {
        return(m_Problems.size());
    }
    public Object getProblem(int i)
    {
        return(m_Problems.get(i));
    }
    /**
     * Chosen over add(Node) when the argument's static type is Diagnosis. Returns null on a
     * duplicate; the texts are copied only after the check, onto the new node.
     */
    public Node add(Diagnosis problem)
    {
        Diagnosis d = new Diagnosis(problem.getNote(), problem.getName(), this);
        if(m_Problems.contains(d)) return(null);
        d.setNoteText(problem.getNoteText());
        d.setConsultText(problem.getConsultText());
        m_Problems.add(d);
        return(d);
    }
    //copies the node as its matching subtype under this group
    public Node add(Node problem)
    {
        // The checks are independent ifs, so a node matching several types ends as the last one;
        // the argument must be one of these seven types for n to be set. Only Problem also copies
        // m_OldId.
        Node n = null;
        if(problem instanceof Problem)
        {
            n = new Problem(problem.getNote(), problem.getName(), this);
            ((Problem)n).m_OldId = ((Problem) problem).m_OldId;
        }
        if(problem instanceof Consultation) n = new Consultation(problem.getNote(), problem.getName(), this);
        if(problem instanceof ChiefConcern) n = new ChiefConcern(problem.getNote(), problem.getName(), this);
        if(problem instanceof MedicalAlert) n = new MedicalAlert(problem.getNote(), problem.getName(), this);
        if(problem instanceof Diagnosis) n = new Diagnosis(problem.getNote(), problem.getName(), this);
        if(problem instanceof Prognosis) n = new Prognosis(problem.getNote(), problem.getName(), this);
        if(problem instanceof Etiology) n = new Etiology(problem.getNote(), problem.getName(), this);
        if(m_Problems.contains(n)) return(null);
        n.setNoteText(problem.getNoteText());
        n.setConsultText(problem.getConsultText());
        m_Problems.add(n);
        return(n);
    }
    /**
     * Returns null if an equal option is already present, otherwise the new option, linked to this
     * group both as parent and through setGroup.
     */
    public Option add(Option option)
    {
        Option o = new Option(option.m_Name, this);
        o.setGroup(this);
        if(m_Options.contains(o)) return(null);
        o.setNoteText(option.getNoteText());
        o.setConsultText(option.getConsultText());
        m_Options.add(o);
        return(o);
    }

    /**
     * Returns false when the node is absent; the parent link is cleared only if it still points at
     * this group.
     */
    public boolean remove(Node problem)
    {
        if(!m_Problems.contains(problem)) return(false);
        m_Problems.remove(problem);
        if((problem.m_Parent) == this) problem.m_Parent = null;
        return(true);
    }

    /**
     * Same logic as the Node overload, picked when the static type is Diagnosis.
     */
    public boolean remove(Diagnosis problem)
    {
        if(!m_Problems.contains(problem)) return(false);
        m_Problems.remove(problem);
        if(problem.m_Parent == this) problem.m_Parent = null;
        return(true);
    }
    public boolean remove(Option option)
    {
        if(!m_Options.contains(option)) return(false);
        m_Options.remove(option);
        if(option.m_Parent == this) option.m_Parent = null;
        return(true);
    }
    /**
     * These setters ignore their argument and each canSet method below answers false, so
     * prognosis, cost, phase and completion values cannot be set on a group.
     */
    @Override
    public void setPrognosis(String p)
    {

    }
    @Override
    public void setPhase(String p)
    {

    }
    @Override
    public void setCostEstimate(String p)
    {

    }

    @Override
    public void setCompletion(Date d)
    {

    }
    @Override
    public void setCompleted(Boolean d)
    {

    }
    @Override
    public boolean canSetPrognosis()
    {
        return(false);
    }
    @Override
    public boolean canSetCostEstimate()
    {
        return(false);
    }
    @Override
    public boolean canSetPhase()
    {
        return(false);
    }
    @Override
    public boolean canSetCompletion()
    {
        return(false);
    }
    @Override
    public boolean canSetCompleted()
    {
        return(false);
    }
}
