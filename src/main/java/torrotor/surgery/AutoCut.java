/*
 * Runs the automatic osteotomy cuts on one jaw segment, chosen by the type of the cutting panel
 * that asked for them. doCuts first merges earlier cut child segments back into the jaw through
 * combineAutoCutSegments and deletes all operation steps under the root. It then hands the jaw to
 * the checked osteotomy objects through doUpperJaw or doLowerJaw, which fill shared result and
 * selection lists. Those results go to the renderer, saveInitialPosition records an "Initial
 * position" operation state, and the panel's cut button text is updated. somethingWasDone_ is set
 * when a cut runs and cleared again in saveInitialPosition.
 */
package torrotor.surgery;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Point3i;

import belsatec.uikit.RxProgressMonitor;

import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;

public class AutoCut
{

    private SurgeryUI ui_;

    private SegmentTreePanel segmentTreePanel_;

    private RendererPanelRT rendererPanelRT_;

    private TreeTransferHandler treeTransferHandler_;

    private SurgeryContainer surgeryContainer_;

    /**
     * Set by doUpperJaw or doLowerJaw when an osteotomy ran, and reset to false at the end of
     * saveInitialPosition.
     */
    private boolean somethingWasDone_ = false;

    private OsteotomyLeFort1_1 LeFort1_1_;
    private OsteotomyLeFort1_2 LeFort1_2_;
    private OsteotomyLeFort1_3 LeFort1_3_;

    private OsteotomyBSSO BSSO_;
    private OsteotomyChin Chin_;

    /**
     * The UI, tree panel and renderer are reached through the container, so its GUI must already
     * exist; the osteotomy objects are read from the two panels once and reused on every later
     * doCuts.
     */
    public AutoCut(SurgeryContainer surgeryContainer,
        TreeTransferHandler treeTransferHandler,
        MaxillaCuttingPanel maxillaCuttingPanel,
        MandibleCuttingPanel mandibleCuttingPanel) {

        this.treeTransferHandler_ = treeTransferHandler;
        this.surgeryContainer_ = surgeryContainer;
        this.ui_ = this.surgeryContainer_.getGUI();
        this.segmentTreePanel_ = this.ui_.getSegmentTreePanel();
        this.rendererPanelRT_ = this.surgeryContainer_.m_RendererPanel;

        this.LeFort1_1_ = maxillaCuttingPanel.getLeFort1_1();
        this.LeFort1_2_ = maxillaCuttingPanel.getLeFort1_2();
        this.LeFort1_3_ = maxillaCuttingPanel.getLeFort1_3();

        this.BSSO_ = mandibleCuttingPanel.getBSSO();
        this.Chin_ = mandibleCuttingPanel.getGenioplasty();
    }

    /**
     * Auto cut segments are created as a their sub segments to the Original
     * normal segment. Now when new cuts are done, the auto cut segments must be
     * combined so that original model is in itself and surfaces & meshes are
     * also created as ref to original segment
     * 
     * @param originalJaw
     */
    public void combineAutoCutSegments(CBoneSegment originalJaw) {
        // The root segment is needed because the surface overlays copied to the jaw are the ones
        // the root still owns.
        CBoneSegment rootSegment = this.surgeryContainer_.getRootSegment();

        if (originalJaw != null) {
            try {
                if (originalJaw.hasSegmentChilds()) {

                    if (originalJaw.hasSegmentChilds()) {
                        // Folds all cut child segments back into the original jaw so the jaw is
                        // whole again before new cuts.
                        this.segmentTreePanel_.joinSubSegmentsAsOne(
                            originalJaw, false,
                            true, false);
                    } else {
                        RxLogWriter.LOG
                            .debug("Segment has no child segments -> just remove the redundant models");
                        removeModelsFromSegmentAndView(originalJaw);
                    }

                    // The corner is restored only when originalMandibleCorner has been set, since
                    // the field starts null.
                    if (this.originalMandibleCorner != null)
                        originalJaw.setSubSegmentCorner(this.originalMandibleCorner);

                    if (rootSegment != null) {
                        final LinkedList<CSurfaceOverlay> surfaceoverlays = rootSegment
                            .getActiveCSurfaceOverlays();
                        CSurfaceOverlay new_csurf;
                        // Each active root overlay of type 4 that is still root-owned is copied to
                        // the jaw only if its data position matches the jaw: position 2 when the
                        // jaw is the mandible (type 7), position 1 otherwise.
                        for (CSurfaceOverlay csurf : surfaceoverlays) {
                            if (csurf.getType() == 4
                                && csurf.belongsToRoot()) {

                                if (originalJaw.getType() == 7) {// if
                                                                 // mandible
                                    if (csurf.getDataPosition() == 2) {

                                        new_csurf = this.surgeryContainer_
                                            .createSurgerySurfaceOverlayModels(
                                                originalJaw, csurf);
                                        // A null result means no copy was made, so the ownership
                                        // flags stay untouched; otherwise the copy is marked as
                                        // jaw-owned and the source keeps root ownership.
                                        if (new_csurf != null) {
                                            new_csurf
                                                .setBelongsToRoot(false);
                                            csurf.setBelongsToRoot(true);
                                        }
                                    }
                                } else { // if maxilla
                                    if (csurf.getDataPosition() == 1) {

                                        new_csurf = this.surgeryContainer_
                                            .createSurgerySurfaceOverlayModels(
                                                originalJaw, csurf);
                                        if (new_csurf != null) {
                                            new_csurf
                                                .setBelongsToRoot(false);
                                            csurf.setBelongsToRoot(true);
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {
                    RxLogWriter.LOG
                        .debug("No segments under maxilla and mandible -> no previous data cuttings to reverse...");
                }
            } catch (RemoteException e) {
                RxLogWriter.LOG.catching(e);
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
    }

    /**
     * Removes models from segment, which is not combined to anything So removes
     * models from original segment and removes them from view
     */
    public void removeModelsFromSegmentAndView(CBoneSegment originalSegment) {

        final LinkedList<CSurfaceOverlay> surfaceoverlays = originalSegment
            .getActiveCSurfaceOverlays();
        // An explicit iterator lets unsaved overlays be removed from the returned list while it is
        // being walked.
        Iterator<CSurfaceOverlay> csurfIter = surfaceoverlays.iterator();
        CSurfaceOverlay csurf;
        ISegmentChangeListener listenerObj;
        while (csurfIter.hasNext()) {
            csurf = csurfIter.next();

            // The overlay is taken out of rendering first, and the listener it returns is detached
            // from the segment so the segment no longer notifies it.
            listenerObj = this.treeTransferHandler_
                .removeCSurfaceOverlayFromRendering(csurf, true);
            originalSegment.removeListenerObject(listenerObj);

            // Overlays already stored in the database are deleted there; the others are only
            // dropped from the list through the iterator.
            if (csurf.isStoredToDB())
                csurf.delete();
            else
                csurfIter.remove();
        }
    }

    /**
     * Read by combineAutoCutSegments to restore a sub-segment corner on the jaw; while null
     * nothing is restored.
     */
    Point3i originalMandibleCorner = null;
    /**
     * The renderer is paused here and resumed either in saveInitialPosition, after cuts on a found
     * jaw, or in the final else branch when no jaw segment was found.
     */
    public void doCuts(RxProgressMonitor pm, CuttingPanel cuttingPanel) {
        this.rendererPanelRT_.waitUntilFinished(true);

        CBoneSegment jawSegment = null;
        // Maxilla panels map to segment 2 and mandible panels to segment 7; any other panel leaves
        // jawSegment null and ends in the else branch.
        if (cuttingPanel instanceof MaxillaCuttingPanel) {
            jawSegment = this.surgeryContainer_.getSpecificSegment(2);
        }
        if (cuttingPanel instanceof MandibleCuttingPanel) {
            jawSegment = this.surgeryContainer_.getSpecificSegment(7);
        }

        if (jawSegment != null)
        {
            if (jawSegment.hasSegmentChilds())
            {
                this.combineAutoCutSegments(jawSegment);
            }
        }
        // Operation steps are deleted on every call, even when no jaw segment was found.
        this.surgeryContainer_
            .deleteAllOperationSteps(this.surgeryContainer_.getRootSegment());

        // Filled by the osteotomies with the segments to select, then handed to the UI at the end.
        ArrayList<CBoneSegment> selectedSegments = new ArrayList<CBoneSegment>();

        if (jawSegment != null && jawSegment.getType() == 2)
        { // maxilla
            ArrayList<CBoneSegment> allResultSegments = new ArrayList<CBoneSegment>();

            // for progress monitor
            int numberOfCutsInMaxilla = 0;
            // Every checked maxilla osteotomy adds its cut count, even though doUpperJaw runs only
            // the first checked one.
            if (this.LeFort1_1_.checkBox_.isSelected())
                numberOfCutsInMaxilla += this.LeFort1_1_.getNumberOfCuts();
            if (this.LeFort1_2_.checkBox_.isSelected())
                numberOfCutsInMaxilla += this.LeFort1_2_.getNumberOfCuts();
            if (this.LeFort1_3_.checkBox_.isSelected())
                numberOfCutsInMaxilla += this.LeFort1_3_.getNumberOfCuts();

            // The divider keeps 70/divider defined: with 3 cuts progress_step is 70/3 = 23, so the
            // cuts span about 1 to 70 before saveInitialPosition reports 75; with nothing checked
            // the divider stays 1.
            int divider = 1;
            if (numberOfCutsInMaxilla != 0)
                divider = numberOfCutsInMaxilla;
            
            int progress_step = 70/divider;
            int progress = 1;
            this.doUpperJaw(selectedSegments, jawSegment, allResultSegments, pm,
                progress, progress_step);

            this.rendererPanelRT_.addCutResultSegmentsAndModelsToView(allResultSegments);

            this.saveInitialPosition(pm, progress);

            // The label becomes UNCUT when the panel has nothing selected, RECUT when the jaw now
            // has child segments, and CUT otherwise; setCuttingButtonText stores the default text
            // that updateCuttingButtonText(null) then shows.
            if (cuttingPanel.nothingSelected_)
                cuttingPanel.updateCuttingButtonText(ResImg3D.L_UNCUT);
            else if (jawSegment.getChildSegments(true).size() > 0) {
                cuttingPanel.setCuttingButtonText(ResImg3D.L_RECUT);
                cuttingPanel.updateCuttingButtonText(null);
            }else {
                cuttingPanel.setCuttingButtonText(ResImg3D.L_CUT);
                cuttingPanel.updateCuttingButtonText(null);
            }
        
        } else if (jawSegment != null && jawSegment.getType() == 7) {// Mandible

            ArrayList<CBoneSegment> allResultSegments = new ArrayList<CBoneSegment>();
            
            // for progress monitor
            int numberOfCutsInMandible = 0;
            if (this.BSSO_.checkBox_.isSelected())
                numberOfCutsInMandible += this.BSSO_.getNumberOfCuts();
            if (this.Chin_.checkBox_.isSelected())
                numberOfCutsInMandible += this.Chin_.getNumberOfCuts();
            int divider = 1;
            if (numberOfCutsInMandible != 0)
                divider = numberOfCutsInMandible;
            
            int progress_step = 70/divider;
            int progress = 1;
            this.doLowerJaw(selectedSegments, jawSegment, allResultSegments, pm,
                progress, progress_step);

            // add for progressmonitor
            progress = 1 + numberOfCutsInMandible * progress_step;

            this.rendererPanelRT_.addCutResultSegmentsAndModelsToView(allResultSegments);

            this.saveInitialPosition(pm, progress);

            if (cuttingPanel.nothingSelected_)
                cuttingPanel.updateCuttingButtonText(ResImg3D.L_UNCUT);
            else if (jawSegment.getChildSegments(true).size()> 0)
            {
                cuttingPanel.setCuttingButtonText(ResImg3D.L_RECUT);
                cuttingPanel.updateCuttingButtonText(null);
            } else {
                cuttingPanel.setCuttingButtonText(ResImg3D.L_CUT);
                cuttingPanel.updateCuttingButtonText(null);
            }

            
        } else {
            // No jaw was found, so only the renderer is resumed.
            this.rendererPanelRT_.waitUntilFinished(false);
        }

        // The tree is refreshed first so that the new segments exist there before they are
        // selected.
        if (this.ui_ != null) {
            this.ui_.refreshTreeNow();
            this.ui_.setSegmentSelectionManually(selectedSegments);
        }
    }

    public boolean somethingWasDone() {
        return this.somethingWasDone_;
    }

    /**
     * Reports fixed progress values 75, 80 and 90 around generating the "Initial position"
     * operation state and refreshing the operation step browser; the passed progress value is
     * overwritten, not reported.
     */
    public void saveInitialPosition(RxProgressMonitor pm, int progress) {

        if (pm != null)
            pm.setNote("Generating Initial position");
        progress = 75;
        if (pm != null)
            pm.setProgress(progress);

        String opStepName = "Initial position";
        this.ui_.generateOperationState(opStepName,
            6, null);
        progress = 80;
        if (pm != null)
            pm.setProgress(progress);
        this.ui_.updateOperationStepObjectBrowser();

        progress = 90;
        if (pm != null)
            pm.setProgress(progress);
        
        // Resumes the renderer paused at the start of doCuts.
        this.rendererPanelRT_.waitUntilFinished(false);

        this.somethingWasDone_ = false;
    }

    /**
     * Starts the doCuts's for the lower jaw
     * 
     * @param selectedSegments
     * @param segment
     */
    private void doLowerJaw(ArrayList<CBoneSegment> selectedSegments,
        CBoneSegment segment, ArrayList<CBoneSegment> allResultSegments,
        RxProgressMonitor pm,
        int progress, int progress_step)
    {
        // BSSO runs first and returns a middle piece of the mandible; the chin cut is then done on
        // that piece rather than on the whole jaw, and the piece is added to both the results and
        // the selection.
        if (segment != null)
        {
            CBoneSegment chin;
            if (this.BSSO_.checkBox_.isSelected())
            {

                // do BSSO
                CBoneSegment mandible_mid = this.BSSO_.doCuts(segment,
                    allResultSegments, selectedSegments,
                    this.rendererPanelRT_, this.treeTransferHandler_, pm,
                    progress, progress_step);

                // do chin
                if (this.Chin_.checkBox_.isSelected())
                {
                    this.Chin_.doCuts(mandible_mid, allResultSegments,
                        selectedSegments, this.rendererPanelRT_,
                        this.treeTransferHandler_, pm, progress, progress_step);
                }
                allResultSegments.add(mandible_mid);
                selectedSegments.add(mandible_mid);

                this.somethingWasDone_ = true;

            } else if (this.Chin_.checkBox_.isSelected()) {// only chin
                                                           // selected

                chin = this.Chin_.doCuts(segment, allResultSegments,
                    selectedSegments, this.rendererPanelRT_,
                    this.treeTransferHandler_, pm, progress, progress_step);
                // Only the chin segment is added to the selection here.
                selectedSegments.add(chin);
                this.somethingWasDone_ = true;

            } else {
                // With no osteotomy checked, the segment's listeners are refreshed so views
                // reflect the merged, uncut jaw.
                segment.refreshListeners();
            }
        }
    }

    /**
     * Starts the doCuts's for the upper jaw. Only the first selected
     * osteotomy is done.
     * 
     * @param selectedSegments
     * @param segment
     */
    private void doUpperJaw(ArrayList<CBoneSegment> selectedSegments,
        CBoneSegment segment, ArrayList<CBoneSegment> allResultSegments,
        RxProgressMonitor pm,
        int progress, int progress_step)
    {
        if (segment != null)
        {
            if (this.LeFort1_1_.checkBox_.isSelected()) {

                this.LeFort1_1_.doCuts(segment, allResultSegments,
                    selectedSegments, this.rendererPanelRT_,
                    this.treeTransferHandler_, pm, progress, progress_step);
                this.somethingWasDone_ = true;

            } else if (this.LeFort1_2_.checkBox_.isSelected()) {

                this.LeFort1_2_.doCuts(segment, allResultSegments,
                    selectedSegments, this.rendererPanelRT_,
                    this.treeTransferHandler_, pm, progress, progress_step);
                this.somethingWasDone_ = true;

            } else if (this.LeFort1_3_.checkBox_.isSelected()) {

                this.LeFort1_3_.doCuts(segment, allResultSegments,
                    selectedSegments, this.rendererPanelRT_,
                    this.treeTransferHandler_, pm, progress, progress_step);
                this.somethingWasDone_ = true;

            } else {
                // With no Le Fort osteotomy checked, the segment's listeners are refreshed so
                // views reflect the merged, uncut jaw.
                segment.refreshListeners();
            }
        }
    }
}
