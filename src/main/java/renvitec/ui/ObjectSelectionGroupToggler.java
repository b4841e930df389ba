/*
 * addGroup installs a fresh listener bound to one group as that group's action listener, replacing
 * any listener already in that slot. All listeners share this toggler's group list and one busy
 * flag. Only elementSelected has a body; every other event ends in an empty method, so linked
 * groups pass those events nowhere else.
 */
package renvitec.ui;

import java.awt.Color;
import java.util.ArrayList;

import ralradex.tools.RxLogWriter;

/**
 * Keeps selection exclusive across registered groups: selecting an element in
 * one group deselects all elements of the other groups.
 */
public class ObjectSelectionGroupToggler
{
    
    /**
     * Typed as the action interface, so the identity check in elementSelected compares directly
     * against the captured group.
     */
    private ArrayList<IObjectSelectionGroupActions> m_Groups = new ArrayList<IObjectSelectionGroupActions>();
    

    /**
     * Order matters: a later setListener call on the group with an IObjectSelectionGroupActions
     * argument replaces this listener and unlinks the group.
     */
    public void addGroup(ObjectSelectionGroup g)
    {
        g.setListener(createSelectionListener(g));
        m_Groups.add(g);
        
    }

    /**
     * Shared by every listener this toggler creates, so clearing started from one group blocks
     * elementSelected in all of them until the clearing ends.
     */
    private boolean m_ActionOngoing = false;
    /**
     * The group is captured by the anonymous class and is the source that elementSelected skips.
     */
    private IObjectSelectionGroupActions createSelectionListener(IObjectSelectionGroupActions group)
    {
        IObjectSelectionGroupActions notify = new IObjectSelectionGroupActions()
        {
            
            @Override
            public void colorOfSelectedChanged(Color newColor)
            {
                
            }
            
            @Override
            public void commentValueChanged(int elementId, String newText)
            {
                
            }
            
            @Override
            public void sliderValueChanged(int elementId, int newValue)
            {
                
            }
            
            @Override
            public void elementCheckboxSelected(int elementId, boolean selected)
            {
                
            }
            
            @Override
            public void lockSelected(boolean selected)
            {
                
            }
            
            @Override
            public void verticalArrowSelected(int elementId, boolean selected)
            {
                
            }
            
            @Override
            public void headerEyeSelected(String groupKey, boolean selected)
            {
                
            }
            
            @Override
            public void eyeSelected(int elementId, boolean selected)
            {
                
            }
            
            @Override
            public void eyeSelected(boolean selected)
            {
                
            }
            
            @Override
            public void groupSelected(boolean selected)
            {
                
            }
            
            @Override
            public void alignSelected()
            {
                
            }
            
            @Override
            public void deleteSelected()
            {
                
            }
            
            @Override
            public void onDownButton(int elementId)
            {
                
            }
            
            @Override
            public void onUpButton(int elementId)
            {
                
            }
            
            @Override
            public void onElementProperties(int elementId, int type)
            {
                
            }
            
            @Override
            public void deleteElement(int elementId, int elementType)
            {
                
            }
            
            @Override
            public void elementColorChanged(int elementId, Color newColor, int objectType)
            {
                
            }
            
            @Override
            public void elementToggled(int elementId, boolean toggled)
            {
                
            }
            
            @Override
            public void elementSelected(int elementId, int clickCount)
            {
                // A re-entry while the loop below is running, for example from a group being
                // cleared, is ignored.
                if(m_ActionOngoing)
                {
                    return;
                }
                m_ActionOngoing = true;
              
                if(group instanceof ObjectSelectionGroup)
                {
                    ObjectSelectionGroup gr = (ObjectSelectionGroup)group;
                    RxLogWriter.LOG.debug(" ObjectSelectionGroupToggler elementSelected: "+gr.getId());
                }
                
              // Example with groups A, B and C: an element selected in A calls allSelected(false)
              // on B and C, and A keeps its selection. The comparison is by identity.
              for(IObjectSelectionGroupActions g:m_Groups)
              {
                  if(g!=group)
                  {
                      if(g instanceof ObjectSelectionGroup)
                      {
                          ObjectSelectionGroup gr = (ObjectSelectionGroup)g;
                          RxLogWriter.LOG.debug(" ObjectSelectionGroupToggler unselecting all: "+gr.getId());
                      }
                      g.allSelected(false);
                  }
              }
              // Reset once every other group has been cleared, so the next selection is handled
              // again.
              m_ActionOngoing = false;
                
            }

            @Override
            public void groupCheckboxSelected(String groupKey, boolean selected)
            {
                
            }

            @Override
            public void allSelected(boolean selected)
            {
                
            }

            @Override
            public void allEyesSelected(boolean selected)
            {
                
            }
            
           
        };
        return notify;
    }

}
