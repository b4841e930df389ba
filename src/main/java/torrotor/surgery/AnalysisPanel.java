/*
 * Builds a side panel that shows three titled tables. The first two list how skeletal and dental
 * landmarks have moved, and the third lists pre-operative versus simulated values of landmark
 * analyses and measurements. The constructor registers three angle analyses with the shared action
 * controller and then builds one row per landmark or annotation model that the controller returns.
 * Model change events rebuild every row, while segment transform events only refresh the rows that
 * are currently selected. setSelectedRows marks the rows whose landmarks lie on a selected bone
 * segment or one of its child segments, and it does nothing while the panel is hidden.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import torrotor.ceph.AnatomicLandmarkAnnotation;
import torrotor.ceph.AnatomicLandmarkAnnotationModel;
import torrotor.panoramic.ActionController;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.surgery.SegmentRotationEntity;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public class AnalysisPanel extends JPanel implements ISegmentChangeListener, ModelChangeListener {

    private SurgeryUI ui_;

    private int width_;
    /**
     * Source of the landmark-to-segment lookup and of the action controller, and the object passed
     * to each annotation row so it can recompute its values.
     */
    private SurgeryContainer surgeryContainer_;
    private ActionController controller_;
    private JPanel skeletalPointPanel_;
    private JPanel surfacePointPanel_;
    private JPanel measurementPanel_;

    /**
     * Holds both skeletal and dental movement rows in one list, skeletal first, so refresh and
     * selection handle both groups in a single pass.
     */
    private ArrayList<LandmarkMovementPanel> landmarkPanels_;
    /**
     * Rows built from the analysis models, which is where the SNA, SNB and ANB angles registered
     * in the constructor are read from.
     */
    private ArrayList<LandmarkAnnotationPanel> landmarkAnnotationPanels_;
    private ArrayList<LandmarkAnnotationPanel> landmarkMeasurementPanels_;

    /**
     * Only the width is used: 337 px is handed to every row and split into header cells by
     * labelPanel.
     */
    private Dimension dim_ = new Dimension(337, 900);

    /**
     * Last non-null entity passed to setSelectedRows; a null argument clears row selection but
     * leaves this field unchanged.
     */
    SegmentRotationEntity selectedSegmentsRotationEntity = null;

    public AnalysisPanel(SurgeryUI ui, SurgeryContainer surgeryContainer) {

        width_ = dim_.width;
        surgeryContainer_ = surgeryContainer;
        controller_ = surgeryContainer_.getActionController();

        // Each analysis names three landmarks, with the middle one as the vertex (SNA is
        // Sella-Nasion-A). They are registered before createPanel, which reads the controller's
        // analysis models to build its rows.
        controller_.addAnatomicLandmarkAnalysisAnnotation("SNA", AnatomicLandmark.Type.SELLA, AnatomicLandmark.Type.NASION, AnatomicLandmark.Type.A);
        controller_.addAnatomicLandmarkAnalysisAnnotation("SNB", AnatomicLandmark.Type.SELLA, AnatomicLandmark.Type.NASION, AnatomicLandmark.Type.B);
        controller_.addAnatomicLandmarkAnalysisAnnotation("ANB", AnatomicLandmark.Type.A, AnatomicLandmark.Type.NASION, AnatomicLandmark.Type.B);

        createPanel();
    }

    private void createPanel() {

        // Skeletal landmark panel
        skeletalPointPanel_ = new JPanel();
        skeletalPointPanel_.setOpaque(false);
        skeletalPointPanel_.setLayout(new BoxLayout(skeletalPointPanel_, BoxLayout.Y_AXIS));
        skeletalPointPanel_.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        skeletalPointPanel_.setAlignmentX(Component.LEFT_ALIGNMENT);
        skeletalPointPanel_.setAlignmentY(Component.TOP_ALIGNMENT);

        // List index 0 feeds the skeletal table and index 1 the dental table, matching the titles
        // given to each panel below.
        ArrayList<AnatomicLandmark> landmarks = surgeryContainer_.getActionController().getAnatomicLandmarks(0);
        ArrayList<AnatomicLandmark> surfaceLandmarks = surgeryContainer_.getActionController().getAnatomicLandmarks(1);
        int i = 0;
        landmarkPanels_ = new ArrayList<LandmarkMovementPanel>();
        // Sized for all landmark rows of both groups, because the counter i runs across both loops
        // without being reset.
        JComponent[] components = new JComponent[landmarks.size() + surfaceLandmarks.size()];
        PanelFactory.setTitleBorder(skeletalPointPanel_, "Skeletal landmarks");
        skeletalPointPanel_.add(createLandmarkTitlePanel());
        LandmarkMovementPanel transformationPanel;
        // Rows are built without updateValues, so their numbers are only filled in by a later
        // refresh or rebuild.
        for (AnatomicLandmark landmark : landmarks) {
            transformationPanel = new LandmarkMovementPanel(landmark, width_, false);
            landmarkPanels_.add(transformationPanel);
            components[i++] = transformationPanel;
            skeletalPointPanel_.add(transformationPanel);
        }

        // Surface landmark panel
        surfacePointPanel_ = new JPanel();
        surfacePointPanel_.setOpaque(false);
        surfacePointPanel_.setLayout(new BoxLayout(surfacePointPanel_, BoxLayout.Y_AXIS));
        surfacePointPanel_.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        surfacePointPanel_.setAlignmentX(Component.LEFT_ALIGNMENT);
        surfacePointPanel_.setAlignmentY(Component.TOP_ALIGNMENT);

        PanelFactory.setTitleBorder(surfacePointPanel_, "Dental landmarks");
        surfacePointPanel_.add(createLandmarkTitlePanel());
        for (AnatomicLandmark landmark : surfaceLandmarks) {
            transformationPanel = new LandmarkMovementPanel(landmark, width_, false);
            landmarkPanels_.add(transformationPanel);
            components[i++] = transformationPanel;
            surfacePointPanel_.add(transformationPanel);
        }

        // Measurement result panel
        measurementPanel_ = new JPanel();
        measurementPanel_.setOpaque(false);
        measurementPanel_.setLayout(new BoxLayout(measurementPanel_, BoxLayout.Y_AXIS));
        measurementPanel_.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        measurementPanel_.setAlignmentX(Component.LEFT_ALIGNMENT);
        measurementPanel_.setAlignmentY(Component.TOP_ALIGNMENT);

        PanelFactory.setTitleBorder(measurementPanel_, "Analysis");
        measurementPanel_.add(createAnnotationTitlePanel());

        ArrayList<AnatomicLandmarkAnnotationModel> annotations = surgeryContainer_.getActionController().getAnatomicLandmarkAnnotationAnalysisModels();
        ArrayList<AnatomicLandmarkAnnotationModel> measurements = surgeryContainer_.getActionController().getAnatomicLandmarkAnnotationMeasurementModels();

        landmarkAnnotationPanels_ = new ArrayList<LandmarkAnnotationPanel>();
        landmarkMeasurementPanels_ = new ArrayList<LandmarkAnnotationPanel>();
        // The array is replaced here, so the sizing call below uses only the analysis and
        // measurement rows.
        components = new JComponent[annotations.size() + measurements.size()];
        i = 0;
        LandmarkAnnotationPanel annotationPanel;
        for (AnatomicLandmarkAnnotationModel anno : annotations) {
            annotationPanel = new LandmarkAnnotationPanel(anno, width_, false);
            landmarkAnnotationPanels_.add(annotationPanel);
            components[i++] = annotationPanel;
            measurementPanel_.add(annotationPanel);
        }

        for (AnatomicLandmarkAnnotationModel meas : measurements) {
            annotationPanel = new LandmarkAnnotationPanel(meas, width_, false);
            landmarkMeasurementPanels_.add(annotationPanel);
            components[i++] = annotationPanel;
            measurementPanel_.add(annotationPanel);
        }
        // Gives all annotation rows the same size so their columns line up under the shared
        // header.
        LayoutTools.makeSameSize(components, (short) 1);

        // Add the components to the panel
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setAlignmentY(Component.TOP_ALIGNMENT);

        add(skeletalPointPanel_);
        add(surfacePointPanel_);
        add(measurementPanel_);

    }

    /**
     * Throws away and recreates every row from the controller's current landmark and annotation
     * lists, filling each row with values at creation. It keeps the three field lists in step with
     * what is on screen. Any selection state is lost in the rebuild until setSelectedRows is
     * called again.
     */
    public void updateLandmarkMovementDialog() {
        int i = 0;

        // Landmarks
        ArrayList<AnatomicLandmark> landmarks = surgeryContainer_.getActionController().getAnatomicLandmarks(0);
        ArrayList<AnatomicLandmark> surfaceLandmarks = surgeryContainer_.getActionController().getAnatomicLandmarks(1);
        landmarkPanels_ = new ArrayList<LandmarkMovementPanel>();
        JComponent[] components = new JComponent[landmarks.size() + surfaceLandmarks.size()];
        // The panel is emptied before the header and rows are re-added, otherwise a second rebuild
        // would stack duplicate rows under the old ones.
        skeletalPointPanel_.removeAll();
        landmarkPanels_.clear();

        PanelFactory.setTitleBorder(skeletalPointPanel_, "Skeletal landmarks");
        skeletalPointPanel_.add(createLandmarkTitlePanel());
        for (AnatomicLandmark landmark : landmarks) {
            LandmarkMovementPanel transformationPanel = new LandmarkMovementPanel(landmark, width_, false);
            // A landmark's values are taken relative to the segment that owns it, so moving that
            // segment changes the row.
            CBoneSegment ownerSegment = surgeryContainer_.getOwnerSegmentOfAnatomicLandmark(landmark);
            transformationPanel.updateValues(ownerSegment);
            landmarkPanels_.add(transformationPanel);
            components[i++] = transformationPanel;
            skeletalPointPanel_.add(transformationPanel);
        }


        surfacePointPanel_.removeAll();
        PanelFactory.setTitleBorder(surfacePointPanel_, "Dental landmarks");
        surfacePointPanel_.add(createLandmarkTitlePanel());
        for (AnatomicLandmark landmark : surfaceLandmarks) {
            LandmarkMovementPanel transformationPanel = new LandmarkMovementPanel(landmark, width_, false);
            CBoneSegment ownerSegment = surgeryContainer_.getOwnerSegmentOfAnatomicLandmark(landmark);
            transformationPanel.updateValues(ownerSegment);
            landmarkPanels_.add(transformationPanel);
            components[i++] = transformationPanel;
            surfacePointPanel_.add(transformationPanel);
        }
        // Unlike createPanel, this pass also equalises the movement rows, using the components
        // array that holds both landmark groups.
        LayoutTools.makeSameSize(components, (short) 1);

        // Analysis-, measurement-values 
        ArrayList<AnatomicLandmarkAnnotationModel> annotations = surgeryContainer_.getActionController().getAnatomicLandmarkAnnotationAnalysisModels();
        ArrayList<AnatomicLandmarkAnnotationModel> measurements = surgeryContainer_.getActionController().getAnatomicLandmarkAnnotationMeasurementModels();

        landmarkAnnotationPanels_ = new ArrayList<LandmarkAnnotationPanel>();
        landmarkMeasurementPanels_ = new ArrayList<LandmarkAnnotationPanel>();
        components = new JComponent[annotations.size() + measurements.size()];
        i = 0;
        // The measurement panel holds both analysis and measurement rows, so one removeAll clears
        // both before they are rebuilt below.
        measurementPanel_.removeAll();
        landmarkAnnotationPanels_.clear();

        PanelFactory.setTitleBorder(measurementPanel_, "Analysis");
        measurementPanel_.add(createAnnotationTitlePanel());
        for (AnatomicLandmarkAnnotationModel anno : annotations) {
            LandmarkAnnotationPanel annotationPanel = new LandmarkAnnotationPanel(anno, width_, false);
            annotationPanel.updateValues(surgeryContainer_);
            landmarkAnnotationPanels_.add(annotationPanel);
            components[i++] = annotationPanel;
            measurementPanel_.add(annotationPanel);
        }

        landmarkMeasurementPanels_.clear();
        for (AnatomicLandmarkAnnotationModel meas : measurements) {
            LandmarkAnnotationPanel annotationPanel = new LandmarkAnnotationPanel(meas, width_, false);
            annotationPanel.updateValues(surgeryContainer_);
            landmarkMeasurementPanels_.add(annotationPanel);
            components[i++] = annotationPanel;
            measurementPanel_.add(annotationPanel);
        }

        LayoutTools.makeSameSize(components, (short) 1);
        // Needed because children were removed and added; without it the layout keeps the old row
        // positions.
        revalidate();
    }

    /**
     * Header with five equal grid cells; the blank first cell sits above the landmark name column
     * of each movement row.
     */
    private JPanel createLandmarkTitlePanel() {
        JPanel panel = new JPanel();
        panel.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.setAlignmentY(Component.TOP_ALIGNMENT);
        panel.setLayout(new GridLayout(1, 5, 0, 0));
        panel.setOpaque(false);

        String t1 = "";
        String t2 = "Total";
        String t3 = "Right";
        String t4 = "Post.";
        String t5 = "Up";

        panel.add(labelPanel(new JLabel(t1)));
        panel.add(labelPanel(new JLabel(t2)));
        panel.add(labelPanel(new JLabel(t3)));
        panel.add(labelPanel(new JLabel(t4)));
        panel.add(labelPanel(new JLabel(t5)));
        return panel;
    }

    /**
     * Four-cell header for the annotation table; each cell still uses the one-fifth width from
     * labelPanel.
     */
    private JPanel createAnnotationTitlePanel() {
        JPanel panel = new JPanel();
        panel.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.setAlignmentY(Component.TOP_ALIGNMENT);
        panel.setLayout(new GridLayout(1, 4, 0, 0));
        panel.setOpaque(false);

        String t1 = "";
        String t2 = "Pre-op";
        String t3 = "Simulated";
        String t4 = "Difference";

        panel.add(labelPanel(new JLabel(t1)));
        panel.add(labelPanel(new JLabel(t2)));
        panel.add(labelPanel(new JLabel(t3)));
        panel.add(labelPanel(new JLabel(t4)));
        return panel;
    }

    private JPanel labelPanel(JLabel label) {
        // Each header cell is one fifth of the panel width, truncated: 337 / 5.0 = 67.4 gives 67
        // px wide and 30 px tall.
        Dimension labelDim = new Dimension((int) (width_ / 5.0), 30);
        JPanel labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        labelPanel.setOpaque(true);
        labelPanel.setBackground(new Color(25, 25, 40));
        labelPanel.setForeground(Color.WHITE);
        labelPanel.setPreferredSize(labelDim);
        // Setting the maximum as well as the preferred size stops the box layout from stretching a
        // header cell beyond 67 x 30.
        labelPanel.setMaximumSize(labelDim);
        labelPanel.add(label);
        PanelFactory.setDockedLookAndFeel(labelPanel);
        return labelPanel;
    }

    /**
     * Recomputes row values in place without rebuilding. With updateAll false, only selected rows
     * are refreshed, so unselected rows keep their last values until a rebuild or a call with
     * true.
     */
    private void updateMovementValues(boolean updateAll) {
        for (LandmarkMovementPanel p : landmarkPanels_) {
            if (!p.isSelected() && !updateAll) {
                continue;
            } else {
                // The owner segment is looked up again on each refresh rather than cached, so it
                // follows the landmark's current owner.
                CBoneSegment ownerSegment = surgeryContainer_.getOwnerSegmentOfAnatomicLandmark(p.getLandmark());

                p.updateValues(ownerSegment);
            }
        }

        for (LandmarkAnnotationPanel p : landmarkAnnotationPanels_) {
            if (!p.isSelected() && !updateAll) {
                continue;
            }

            p.updateValues(surgeryContainer_);
        }

        for (LandmarkAnnotationPanel p : landmarkMeasurementPanels_) {
            if (!p.isSelected() && !updateAll) {
                continue;
            }

            p.updateValues(surgeryContainer_);
        }
    }

    /**
     * Applies a segment selection to all three tables, or clears every row when sre is null. It
     * has no effect while the panel is hidden, so a selection made then is not shown when it
     * becomes visible.
     */
    public void setSelectedRows(SegmentRotationEntity sre) {
        if (isVisible()) {
            if (sre != null) {
                selectedSegmentsRotationEntity = sre;
                HashMap<Integer, CBoneSegment> selectedSegments = selectedSegmentsRotationEntity.getSegments();

                // landmark movement rows
                setSelectedLandmarkMovementRows(selectedSegments);
                // analysis rows
                setSelectedAnalysisRows(selectedSegments);
                // measurement rows
                setSelectedLandmarkMeasurementRows(selectedSegments);
            } else {
                for (LandmarkMovementPanel p : landmarkPanels_) {
                    p.setSelected(false);
                }

                // Null guards on the annotation lists; in the shown code createPanel always fills
                // them during construction.
                if (landmarkAnnotationPanels_ != null) {
                    for (LandmarkAnnotationPanel p : landmarkAnnotationPanels_) {
                        p.setSelected(false);
                    }
                }

                if (landmarkMeasurementPanels_ != null) {
                    for (LandmarkAnnotationPanel p : landmarkMeasurementPanels_) {
                        p.setSelected(false);
                    }
                }
            }

            revalidate();
        }
    }

    /**
     * Marks a movement row when its landmark belongs to any selected segment or to any segment
     * returned by getChildSegments(true). For example, selecting a segment whose child holds
     * landmark B marks B's row. A null or empty map returns early and leaves the previous
     * selection unchanged.
     */
    private void setSelectedLandmarkMovementRows(HashMap<Integer, CBoneSegment> selectedSegments) {
        if (selectedSegments == null || selectedSegments.size() <= 0) {
            return;
        }

        for (LandmarkMovementPanel p : landmarkPanels_) {
            boolean selectRow = false;
            // The labelled break leaves both inner loops and the segment loop at the first match,
            // because one match is enough to select the row.
            search_loop:
            for (Integer key : selectedSegments.keySet()) {
                CBoneSegment s = selectedSegments.get(key);

                for (AnatomicLandmark lm : s.getAnatomicLandmarks()) {
                    if (p.getLandmark().equals(lm)) {
                        selectRow = true;
                        break search_loop;
                    }
                }

                // Child segments are checked only after the segment's own landmarks found no
                // match.
                ArrayList<CBoneSegment> childs = s.getChildSegments(true);

                if (childs != null && childs.size() > 0) {
                    for (CBoneSegment child : childs) {
                        for (AnatomicLandmark lm : child.getAnatomicLandmarks()) {
                            if (p.getLandmark().equals(lm)) {
                                selectRow = true;
                                break search_loop;
                            }
                        }
                    }
                }
            }

            // Every row is set explicitly, so rows from an earlier selection are deselected when
            // their landmarks no longer match.
            p.setSelected(selectRow);
        }
    }

    /**
     * Does the same for analysis rows, matching any of the annotation's three points. Only
     * annotations with type 1 are considered.
     */
    private void setSelectedAnalysisRows(HashMap<Integer, CBoneSegment> selectedSegments) {
        if (landmarkAnnotationPanels_ == null) {
            return;
        }
        if (selectedSegments == null || selectedSegments.size() <= 0) {
            return;
        }

        for (LandmarkAnnotationPanel p : landmarkAnnotationPanels_) {
            AnatomicLandmarkAnnotation anno = p.getAnnotation();

            // Rows whose annotation type is not 1 are skipped, so their selection state is left as
            // it was.
            if (anno.getType() != 1) {
                continue;
            }

            boolean selectRow = false;
            search_loop:
            for (Integer key : selectedSegments.keySet()) {
                CBoneSegment s = selectedSegments.get(key);
                for (AnatomicLandmark lm : s.getAnatomicLandmarks()) {
                    // An analysis row is selected when any one of its three landmarks moves. For
                    // ANB, selecting the segment holding point B is enough.
                    if (p.getAnnotation().getP1().equals(lm) || p.getAnnotation().getP2().equals(lm) || p.getAnnotation().getP3().equals(lm)) {
                        selectRow = true;
                        break search_loop;
                    }
                }

                ArrayList<CBoneSegment> childs = s.getChildSegments(true);
                if (childs != null && childs.size() > 0) {
                    for (CBoneSegment child : childs) {
                        for (AnatomicLandmark lm : child.getAnatomicLandmarks()) {
                            if (p.getAnnotation().getP1().equals(lm) || p.getAnnotation().getP2().equals(lm) || p.getAnnotation().getP3().equals(lm)) {
                                selectRow = true;
                                break search_loop;
                            }
                        }
                    }
                }
            }

            p.setSelected(selectRow);
        }

    }

    /**
     * Does the same for measurement rows, but only annotations of type 2 are considered and only
     * two points are checked.
     */
    private void setSelectedLandmarkMeasurementRows(HashMap<Integer, CBoneSegment> selectedSegments) {
        if (landmarkMeasurementPanels_ == null) {
            return;
        }

        if (selectedSegments == null || selectedSegments.size() <= 0) {
            return;
        }

        for (LandmarkAnnotationPanel p : landmarkMeasurementPanels_) {
            AnatomicLandmarkAnnotation anno = p.getAnnotation();

            if (anno.getType() != 2) {
                continue;
            }

            boolean selectRow = false;
            search_loop:
            for (Integer key : selectedSegments.keySet()) {
                CBoneSegment s = selectedSegments.get(key);
                for (AnatomicLandmark lm : s.getAnatomicLandmarks()) {
                    // Only two points are compared here, unlike the three-point check used for
                    // analysis rows.
                    if (p.getAnnotation().getP1().equals(lm) || p.getAnnotation().getP2().equals(lm)) {
                        selectRow = true;
                        break search_loop;
                    }
                }

                ArrayList<CBoneSegment> childs = s.getChildSegments(true);
                if (childs != null && childs.size() > 0) {
                    for (CBoneSegment child : childs) {
                        for (AnatomicLandmark lm : child.getAnatomicLandmarks()) {
                            if (p.getAnnotation().getP1().equals(lm) || p.getAnnotation().getP2().equals(lm)) {
                                selectRow = true;
                                break search_loop;
                            }
                        }
                    }
                }
            }

            p.setSelected(selectRow);
        }
    }

    /* ModelChangeListener */
    @Override
    public void modelChangePerformed(ModelChangeEvent event) {
        // A full rebuild runs only for event IDs 44 and 40. A hidden panel skips it and stays
        // stale until another such event arrives while it is visible.
        if (event.getID() == 44 || event.getID() == 40) {
            if (isVisible()) {
                updateLandmarkMovementDialog();
            }
        }
    }

    /* ISegmentChangeListener */
    @Override
    public void segmentTransformChanged(CBoneSegment source) {
        // The source segment is ignored; every selected row is refreshed, which covers landmarks
        // on child segments moved together with the source.
        if (isVisible()) {
            updateMovementValues(false);
        }
    }

    @Override
    public SegmentListenerType getListenerType() {
        // Reports this listener to the segment change source as type Other.
        return SegmentListenerType.Other;
    }
}
