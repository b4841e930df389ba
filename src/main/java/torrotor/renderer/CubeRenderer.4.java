package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Switch;
import sellemex.types_3d.Constant3D;

/**
 * Renders the cube view's 3D overlays. Each overlay kind hangs under its own Switch node, and
 * per-item visibility is stored in that switch's child mask.
 */
public class CubeRenderer 
    implements VolRendListener, MouseBehaviorCallback  {
    
    String m_SelectedModule = null;
    RxSwitch m_ImplantSwitch;
    RxSwitch m_ProModelScrewSwitch;

    Switch m_ExplorerPlaneSwitchX;
    Switch m_ExplorerPlaneSwitchY;
    Switch m_ExplorerPlaneSwitchZ;
    
    Switch m_SurgeryPlaneSwitchX;
    Switch m_SurgeryPlaneSwitchY;
    Switch m_SurgeryPlaneSwitchZ;
    
    Switch m_ComparePlaneSwitch;
    
    Switch m_PanoramicPlaneSwitch;
    
    Switch m_TMJPlaneSwitch;
    
    RxSwitch m_MeasurementSwitch;
    RxSwitch m_NerveSwitch;
    RxSwitch m_RegionSwitch;
    RxSwitch m_IOScanSwitch;
    RxSwitch m_SurgicalSplintSwitch;
    RxSwitch m_ProModelImplantSwitch;
    RxSwitch m_ToothSwitch;
    RxSwitch m_JawsSwitch;
    RxSwitch m_MarkerSwitch;
    private Switch m_SegmentSwitch;
    
    /**
     * Implant overlays whose extension and safety-area display is toggled together.
     */
    Vector<ControlledOverlay3D> m_ControlledImplants = new Vector<ControlledOverlay3D>(); 

    public boolean m_ShowCXPlane = false;
    public boolean m_ShowCYPlane = false;
    public boolean m_ShowCZPlane = false;
    
    /**
     * Remembered so setSelectedModule can re-apply the measurement setting.
     */
    private boolean m_ShowMeasurements;
    
    private boolean m_ShowNerves;
    
    private boolean m_ShowImplants;
    
    /**
     * The branch maps are keyed by Integer, while the change*Visibility methods match on each
     * branch's getId().
     */
    Hashtable<Integer, RxBranchGroup> m_ImplantBranches = new Hashtable<Integer, RxBranchGroup>();
    
    Hashtable<Integer, RxBranchGroup> m_ProModelScrewBranches = new Hashtable<Integer, RxBranchGroup>();
    
    HashMap<Integer, RxBranchGroup> m_IOScanBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_SurgicalSplintBranches = new HashMap<Integer, RxBranchGroup>();
    
    HashMap<Integer, RxBranchGroup> m_SegmentBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_ProModelImplantBranches = new HashMap<Integer, RxBranchGroup>();
    
    HashMap<Integer, RxBranchGroup> m_ToothBranches = new HashMap<Integer, RxBranchGroup>();
    
    HashMap<Integer, RxBranchGroup> m_NerveBranches = new HashMap<Integer, RxBranchGroup>();
    Vector<RxBranchGroup> m_JawBranches = new Vector<RxBranchGroup>();
    Vector<RxBranchGroup> m_JawMarkerBranches = new Vector<RxBranchGroup>();
    /**
     * Null until sleeves are set; removeSleeves resets it to null.
     */
    HashMap<Integer, javax.media.j3d.BranchGroup> m_Sleeves;
    
    public void clearOtherSwitches(String selectedModule)
    {
        // clear explorer planes
        if ( (selectedModule == null) || (!Constant3D.keyOfExplorer( selectedModule) ) )
        {
            // Only child 0 of each explorer and surgery switch is cleared; their other children
            // keep their bits. The TMJ, compare and panoramic switches below are cleared entirely.
            BitSet explorerPlaneMask = m_ExplorerPlaneSwitchX.getChildMask();
            explorerPlaneMask.set(0, false);
            m_ExplorerPlaneSwitchX.setChildMask( explorerPlaneMask );
            explorerPlaneMask = m_ExplorerPlaneSwitchY.getChildMask();
            explorerPlaneMask.set(0, false);
            m_ExplorerPlaneSwitchY.setChildMask( explorerPlaneMask );
            explorerPlaneMask = m_ExplorerPlaneSwitchZ.getChildMask();
            explorerPlaneMask.set(0, false);
            m_ExplorerPlaneSwitchZ.setChildMask( explorerPlaneMask );
        }
        
        // clear surgery planes
        if ( (selectedModule == null) || (!Constant3D.keyOfSurgery( selectedModule) ) )
        {
            BitSet surgeryPlaneMask = m_SurgeryPlaneSwitchX.getChildMask();
            surgeryPlaneMask.set(0, false);
            m_SurgeryPlaneSwitchX.setChildMask( surgeryPlaneMask );
            surgeryPlaneMask = m_SurgeryPlaneSwitchY.getChildMask();
            surgeryPlaneMask.set(0, false);
            m_SurgeryPlaneSwitchY.setChildMask( surgeryPlaneMask );
            surgeryPlaneMask = m_SurgeryPlaneSwitchZ.getChildMask();
            surgeryPlaneMask.set(0, false);
            m_SurgeryPlaneSwitchZ.setChildMask( surgeryPlaneMask );
        }
        
        // clear tmj planes
        if ( (selectedModule == null) || (!Constant3D.keyOfTMJ( selectedModule) ) )
        {
            BitSet tjmMask = m_TMJPlaneSwitch.getChildMask();
            tjmMask.clear();
            m_TMJPlaneSwitch.setChildMask( tjmMask );
        }
        
        // clear compare planes
        if ( (selectedModule == null) || (!Constant3D.keyOfSuperimpose( selectedModule) ) )
        {
            BitSet compareMask = m_ComparePlaneSwitch.getChildMask();
            compareMask.clear();
            m_ComparePlaneSwitch.setChildMask( compareMask );
        }
        
        // clear panoramic planes
        if ( (selectedModule == null) || ( (!Constant3D.keyOfPanoramic( selectedModule) )
                                            && (!Constant3D.keyOfCrossSec( selectedModule)) ) )
        {
            BitSet panoramicMask = m_PanoramicPlaneSwitch.getChildMask();
            panoramicMask.clear();
            m_PanoramicPlaneSwitch.setChildMask( panoramicMask );
        }
    }
    
        
    public void onShowComparePlanes(boolean x, boolean y, boolean z)
    {   
        // clear all planes
        onShowExplorerPlanes(false, false, false);
        // Clears the other plane groups first so the compare planes are the only planes shown.
        onShowPanoramicPlanes(false, false, false);
        onShowCrossSectionPlanes(false, false, false, false, false);
        onShowTMJPlanes(false, false, false);
        
        m_ShowCXPlane = x;
        m_ShowCYPlane = y;
        m_ShowCZPlane = z;
        
        BitSet compareMask = m_ComparePlaneSwitch.getChildMask();
        // Bits 0, 1 and 2 are the X, Y and Z compare plane children, so the switch must hold them
        // in that order.
        compareMask.set(0, m_ShowCXPlane );
        compareMask.set(1, m_ShowCYPlane );
        compareMask.set(2, m_ShowCZPlane );
        m_ComparePlaneSwitch.setChildMask( compareMask );
    }

    public void onShowNerves(boolean show)
    {
        if (show)
        {
            // CHILD_ALL and CHILD_NONE override the child mask, so the per-nerve bits set by
            // attachNerves have no effect until whichChild is CHILD_MASK again.
            m_NerveSwitch.setWhichChild( Switch.CHILD_ALL );
        }
        else
        {
            m_NerveSwitch.setWhichChild( Switch.CHILD_NONE );
        }
        m_ShowNerves = show;
    }
    
    public boolean getShowNerveInRendering()
    {
        return m_ShowNerves;
    }
    
    public void setSelectedModule(String selectedModule)
    {
        m_SelectedModule = selectedModule;
        // Re-applies the last measurement setting, so only the measurements named after the new
        // module stay visible.
        onShowMeasurements(m_ShowMeasurements, m_SelectedModule);
    }
    
    public void onShowMeasurements(boolean show, String selectedModule)
    {
        if (show)
        {
            boolean showNone = true;
            BitSet mask = m_MeasurementSwitch.getChildMask();
            int cnt = m_MeasurementSwitch.numChildren();
            if ( m_SelectedModule != null)
            {
                for (int i = 0; i < cnt; ++i)
                {
                    Node n = m_MeasurementSwitch.getChild(i);
                    if (n instanceof BranchGroup)
                    {
                        BranchGroup bg = (BranchGroup) n;
                        // The name is compared with the parameter, while the null test above reads
                        // the field, so setSelectedModule passes the field in to keep the two the
                        // same.
                        if (bg.getName().equals(selectedModule))
                        {
                            mask.set(i, true);
                            showNone = false;
                        }
                        else
                        {
                            mask.set(i, false);
                        }
                    }
                }
            }
            // If no BranchGroup child matched, or no module is selected, the whole mask is
            // cleared. That also drops bits of children that are not BranchGroups.
            if (showNone)
            {
                mask.clear();
            }
            m_MeasurementSwitch.setChildMask(mask);
            // Regions are shown whenever measurements are on, even when no measurement branch
            // matched the module.
            m_RegionSwitch.setWhichChild(Switch.CHILD_ALL);
        }
        else
        {
            BitSet mask = m_MeasurementSwitch.getChildMask();
            mask.clear();
            m_MeasurementSwitch.setChildMask(mask);
            m_RegionSwitch.setWhichChild(Switch.CHILD_NONE);
        }

        m_ShowMeasurements = show;
    }
    
    public void onShowImplants(boolean show)
    {
        if (show)
        {
            // As with nerves, CHILD_ALL shows every implant branch whatever its mask bit, and
            // CHILD_NONE hides them all.
            m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
        }
        else
        {
            m_ImplantSwitch.setWhichChild(Switch.CHILD_NONE);
        }

        m_ShowImplants = show;
    }
    
    public void changeOScanVisibility(int oscanId, boolean visible)
    {
        for (RxBranchGroup bg : m_IOScanBranches.values())
        {
            int id = bg.getId();
            // An id of 0 selects every IO scan, so a branch whose own id is 0 can't be targeted
            // alone. This only sets the branch flag; onIOScanVisibilityChange copies it into the
            // switch mask.
            if ((oscanId == 0) || (id == oscanId))
            {
                bg.setVisible(visible);
            }
        }
    }    
    
    public void changeSurgicalSplintVisibility(int surgicalSplintId, boolean visible)
    {
        for (RxBranchGroup bg : m_SurgicalSplintBranches.values())
        {
            int id = bg.getId();
            if ((surgicalSplintId == 0) || (id == surgicalSplintId))
            {
                bg.setVisible(visible);
            }
        }
    }    
    
    public void changeSegmentVisibility(int segmentId, boolean visible)
    {
        for (RxBranchGroup bg : m_SegmentBranches.values())
        {
            int id = bg.getId();
            if ((segmentId == 0) || (id == segmentId))
            {
                bg.setVisible(visible);
            }
        }
    }     
    
    public void changeProModelImplantVisibility(int proModelImplantId, boolean visible)
    {
        for (RxBranchGroup bg : m_ProModelImplantBranches.values())
        {
            int id = bg.getId();
            if ((proModelImplantId == 0) || (id == proModelImplantId))
            {
                bg.setVisible(visible);
            }
        }
    }     

    
    public void changeToothVisibility(int[] toothIds, boolean visible)
    {
        // Each entry is matched separately, and a 0 entry affects every tooth. An empty array
        // changes nothing.
        for (int toothId : toothIds)
        {
            for (RxBranchGroup bg : m_ToothBranches.values())
            {
                int id = bg.getId();
                if ((toothId == 0) || (id == toothId))
                {
                    bg.setVisible(visible);
                }
            }
        }
    }

    public void onImplantVisibilityChange()
    {
        BitSet mask = m_ImplantSwitch.getChildMask();
        for (RxBranchGroup bg : m_ImplantBranches.values())
        {
            // Mask bits follow the branch's position among the switch's children, not its map key.
            // Branches not attached here (index -1) are skipped, and bits of other children are
            // kept.
            int index = m_ImplantSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ImplantSwitch.setChildMask(mask);
    }  
    
    public void onProModelScrewVisibilityChange()
    {
        BitSet mask = m_ProModelScrewSwitch.getChildMask();
        for (RxBranchGroup bg : m_ProModelScrewBranches.values())
        {
            int index = m_ProModelScrewSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ProModelScrewSwitch.setChildMask(mask);
    }
    
    public void onIOScanVisibilityChange()
    {
        BitSet mask = m_IOScanSwitch.getChildMask();
        for (RxBranchGroup bg : m_IOScanBranches.values())
        {
            int index = m_IOScanSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_IOScanSwitch.setChildMask(mask);
    }  
    
    public void onSurgicalSplintVisibilityChange()
    {
        BitSet mask = m_SurgicalSplintSwitch.getChildMask();
        for (RxBranchGroup bg : m_SurgicalSplintBranches.values())
        {
            int index = m_SurgicalSplintSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_SurgicalSplintSwitch.setChildMask(mask);
    }   
    
    public void onSegmentVisibilityChanged()
    {
        BitSet mask = m_SegmentSwitch.getChildMask();
        for (RxBranchGroup bg : m_SegmentBranches.values())
        {
            int index = m_SegmentSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_SegmentSwitch.setChildMask(mask);
    }   
    
    public void onProModelImplantVisibilityChange()
    {
        BitSet mask = m_ProModelImplantSwitch.getChildMask();
        for (RxBranchGroup bg : m_ProModelImplantBranches.values())
        {
            int index = m_ProModelImplantSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ProModelImplantSwitch.setChildMask(mask);
    }    
    
    public void onToothVisibilityChange()
    {
        BitSet mask = m_ToothSwitch.getChildMask();
        for (RxBranchGroup bg : m_ToothBranches.values())
        {
            int index = m_ToothSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ToothSwitch.setChildMask(mask);
    }    
    
    public void onJawSegmentationVisibilityChange()
    {
        BitSet mask = m_JawsSwitch.getChildMask();
        for (RxBranchGroup bg : m_JawBranches)
        {
            int index = m_JawsSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_JawsSwitch.setChildMask(mask);

        // Jaw markers sit under their own switch, so their mask is refreshed separately from the
        // jaws.
        mask = m_MarkerSwitch.getChildMask();
        for (RxBranchGroup bg: m_JawMarkerBranches)
        {
            int index = m_MarkerSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_MarkerSwitch.setChildMask(mask);
    }   
    
    public boolean attachIOScans()
    {
        // It is possible such switches are attached few times at the same parent
        // just detach all and attach again as needed
        for (RxBranchGroup bg : m_IOScanBranches.values())
        {
            // Every branch is detached before any is reattached, so the indices read in the loop
            // below are taken after all detaching is done.
            bg.detachParent();
        }
        
        BitSet mask = m_IOScanSwitch.getChildMask();
        boolean changed = false;
        for (RxBranchGroup bg : m_IOScanBranches.values())
        {
            if (bg.attachToParent(m_IOScanSwitch))
            {
                changed = true;
            }
            int index = m_IOScanSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_IOScanSwitch.setChildMask(mask);
        
        // True if any branch reported a change when attaching.
        return changed;
    }
    
    public boolean attachSurgicalSplints()
    {
        detachSurgicalSplints();
        // Splints are attached only in the "SU" module. Otherwise they stay detached, and true is
        // returned as if something changed.
        if ((m_SelectedModule != null) && (m_SelectedModule.equals("SU")))
        {
            BitSet mask = m_SurgicalSplintSwitch.getChildMask();
            boolean changed = false;
            for (RxBranchGroup bg : m_SurgicalSplintBranches.values())
            {
                if (bg.attachToParent(m_SurgicalSplintSwitch))
                {
                    changed = true;
                }
                int index = m_SurgicalSplintSwitch.indexOfChild(bg);
                if (index >= 0)
                {
                    mask.set(index, bg.isVisible());
                }
            }
            m_SurgicalSplintSwitch.setChildMask(mask);
            return changed;
        }
        
        return true;
    }

    public boolean attachSegments()
    {
        detachSegments();
        // Same rule as splints: segments are attached only in "SU", and any other module leaves
        // them detached and returns true.
        if ((m_SelectedModule != null) && (m_SelectedModule.equals("SU")))
        {
            BitSet mask = m_SegmentSwitch.getChildMask();
            boolean changed = false;
            for (RxBranchGroup bg : m_SegmentBranches.values())
            {
                if (bg.attachToParent(m_SegmentSwitch))
                {
                    changed = true;
                }
                int index = m_SegmentSwitch.indexOfChild(bg);
                if (index >= 0)
                {
                    mask.set(index, bg.isVisible());
                }
            }
            m_SegmentSwitch.setChildMask(mask);
            return changed;
        }
        else
        {
            return true;
        }
    }     
    
    public boolean attachProModelImplants()
    {
        detachProModelImplants();
        // ProModel implants follow the same "SU"-only rule and return true outside it.
        if ((m_SelectedModule != null) && (m_SelectedModule.equals("SU")))
        {
            BitSet mask = m_ProModelImplantSwitch.getChildMask();
            boolean changed = false;
            for (RxBranchGroup bg : m_ProModelImplantBranches.values())
            {
                if (bg.attachToParent(m_ProModelImplantSwitch))
                {
                    changed = true;
                }
                int index = m_ProModelImplantSwitch.indexOfChild(bg);
                if (index >= 0)
                {
                    mask.set(index, bg.isVisible());
                }
            }
            m_ProModelImplantSwitch.setChildMask(mask);
            return changed;
        }
        return true;
    }    
    
    public void detachSurgicalSplints()
    {
        for (RxBranchGroup bg : m_SurgicalSplintBranches.values())
        {
            bg.detachParent();
        }
    }
    
    public void detachSegments()
    {
        for (RxBranchGroup bg : m_SegmentBranches.values())
        {
            bg.detachParent();
        }
    }
    
     public void detachProModelImplants()
    {
        for (RxBranchGroup bg : m_ProModelImplantBranches.values())
        {
            bg.detachParent();
        }
    }   
    
    public boolean attachTeeth()
    {
        // Teeth are attached whatever module is selected.
        for (RxBranchGroup bg : m_ToothBranches.values())
        {
            bg.detachParent();
        }
        
        BitSet mask = m_ToothSwitch.getChildMask();
        boolean changed = false;
        for (RxBranchGroup bg : m_ToothBranches.values())
        {
            if (bg.attachToParent(m_ToothSwitch))
            {
                changed = true;
            }
            int index = m_ToothSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ToothSwitch.setChildMask(mask);
        
        return changed;
    }
    
    public boolean attachImplants()
    {
        for (RxBranchGroup bg : m_ImplantBranches.values())
        {
            if (bg != null) // null values can appear here
                bg.detachParent();
        }
        
        BitSet mask = m_ImplantSwitch.getChildMask();
        boolean changed = false;
        for (RxBranchGroup bg : m_ImplantBranches.values())
        {
            if (bg.attachToParent(m_ImplantSwitch))
            {
                changed = true;
            }
            int index = m_ImplantSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ImplantSwitch.setChildMask(mask);
        
        return changed;
    }    
    
    public boolean attachProModelScrews()
    {
        for (RxBranchGroup bg : m_ProModelScrewBranches.values())
        {
            if (bg != null) // null values can appear here
                bg.detachParent();
        }
        
        BitSet mask = m_ProModelScrewSwitch.getChildMask();
        boolean changed = false;
        for (RxBranchGroup bg : m_ProModelScrewBranches.values())
        {
            if (bg.attachToParent(m_ProModelScrewSwitch))
            {
                changed = true;
            }
            int index = m_ProModelScrewSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ProModelScrewSwitch.setChildMask(mask);
        
        return changed;
    }    
    
    public boolean attachNerves()
    {
        for (RxBranchGroup bg : m_NerveBranches.values())
        {
            bg.detachParent();
        }
        
        BitSet mask = m_NerveSwitch.getChildMask();
        boolean changed = false;
        for (RxBranchGroup bg : m_NerveBranches.values())
        {
            if (bg.attachToParent(m_NerveSwitch))
            {
                changed = true;
            }
            int index = m_NerveSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_NerveSwitch.setChildMask(mask);
        
        return changed;
    }   

    public HashMap<Integer, RxBranchGroup> getIOScanDynamicBranchGroups()
    {
        // Returns the live map, not a copy, so a caller's changes affect what attachIOScans
        // attaches.
        return m_IOScanBranches;
    }

    public void showImplantExtensions(boolean showExtension) 
    {
        for (ControlledShape3D shape : m_ControlledImplants)
        {
            // Also skips null entries, since instanceof is false for null.
            if (shape instanceof ControlledOverlay3D)
            {
                ControlledOverlay3D imp = (ControlledOverlay3D) shape;
                imp.setExtensionVisible(showExtension);
            }
        }
    }  
    
    public void showImplantSafetyArea(boolean showSafetyArea)
    {
        for (ControlledShape3D shape : m_ControlledImplants)
        {
            if (shape instanceof ControlledOverlay3D)
            {
                ControlledOverlay3D imp = (ControlledOverlay3D) shape;
                imp.setSafetyAreaVisible(showSafetyArea);
            }
        }
    }    
    
    public void removeSleeves()
    {
        if (m_Sleeves != null)
        {
            // Sleeves are children of the implant switch, so they are removed from there.
            for (BranchGroup bg : m_Sleeves.values())
            {
                m_ImplantSwitch.removeChild( bg );
            }
            // Cleared so a second call does nothing.
            m_Sleeves = null;
        }
    }

}
