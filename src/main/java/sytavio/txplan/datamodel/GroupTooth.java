/*
 * Node holding just a note and a name; every column setter here discards its value and every
 * canSet method returns false.
 */
package sytavio.txplan.datamodel;

import java.util.Date;

import sytavio.notes.ADentalNote;

//just a group of teeth
public class GroupTooth extends Node
{
    public GroupTooth(ADentalNote note, String name)
    {
        super(note, name);
    }

    /**
     * Writes of prognosis, phase, cost, completion date and completed flag are silently dropped.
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
    /**
     * Each capability check returns false, in line with the empty setters above.
     */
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
