/*
 * Overlays bone segments from a surgical plan on a slice view. On each overlay paint it rebuilds
 * two ARGB images from the segment tree held by the selection model. One sums the selected leaf
 * segments and the other sums leaves that are translated but not selected; each is sampled pixel
 * by pixel through planar iterators set up from the screen-to-world mapping. Both are then passed
 * through the image controller's RGB lookup table and made transparent with their own pseudo-color
 * palette. Segment transform callbacks reload landmark points, re-project dental model overlays
 * and repaint. Action mode 30 replaces the overlays and cursors with a 2D rotation tool, and event
 * id 98 toggles an object-selection cursor.
 */
package torrotor.surgery;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.util.ArrayList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import belsatec.res.img.ResImg;

import torrotor.ceph.AnatomicLandmarkAnnotation;
import torrotor.event.ActionModeChangeEvent;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SlicePanel;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SegmentPlanarIterator;
import sellemex.tools.ImageTools;
import sellemex.tools.PseudoColors;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

/**
 * Slice panel that also listens for segment changes, so segment moves reach it through
 * segmentTransformChanged.
 */
public class SurgerySlicePanel extends SlicePanel implements ISegmentChangeListener {
    
    
    protected ArrayList<AnatomicLandmarkAnnotation> m_CephAnnotations;

    /**
     * Overlay of selected leaf segments; null while no leaf is selected, in which case
     * paintOverlay skips it.
     */
    BufferedImage m_SegmentMPRImage;
    /**
     * Overlay of translated, unselected leaf segments; null while there are none.
     */
    BufferedImage m_MovedSegmentImage;
    
    /**
     * Stays null until setSegmentSelectionModel is called; both image builders leave their images
     * untouched while it is null.
     */
    protected SegmentSelectionModel m_SegmentSelectionModel = null;
    
    /**
     * Kept so refreshSegmentSliceView can reach the implant plan model; when null, model
     * projections are not regenerated.
     */
    protected ActionController m_controller;
    
    public SurgerySlicePanel(CubeOrientation orient, AbstractUI container, ActionController controller, ImageController imageController, int position, String moduleKey, Color color, boolean needsToScale) {
        
        super(orient, container, controller, imageController, position, moduleKey, color, needsToScale);
        // Both cursor lines are turned off for this panel.
        m_ShowHCursor = false;
        m_ShowWCursor = false;
        m_controller = controller;
    }

    @Override
    public void paintOverlay(Graphics g) {

        
        Graphics2D g2 = (Graphics2D) g;
        
        // Both images are rebuilt before drawing on every paint, so they follow the current
        // painter size and segment state; either may come back null.
        generateSegmentMPRImage();
        generateSegmentTranslatedImage();
        // In action mode 30 neither segment overlay is drawn, leaving the view to the rotation
        // tool.
        if (m_SegmentMPRImage != null && m_CurrentActionMode != 30) {
            g2.drawImage(m_SegmentMPRImage,0,0, null);            
        }
      
        if (m_MovedSegmentImage != null && m_CurrentActionMode != 30) {
            g2.drawImage(m_MovedSegmentImage, 0, 0, null);
        }
 
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Mode 30 with no rotation tool falls through to the normal accessories and cursors.
        if (m_CurrentActionMode == 30 && rotationTool2D_ != null) {
            rotationTool2D_.drawRotationTool2D(g2, new Dimension(m_Painter.getWidth(), m_Painter.getHeight()));
        } else {
            // Paint additional information

            paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);

            // The stroke is saved and restored so the thin 0.5 stroke applies only to the cursors.
            Stroke old_stroke = g2.getStroke();
            g2.setStroke(new BasicStroke(0.5f));
            paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
            g2.setStroke(old_stroke);
            paintSegmentModificationTool(g);
            

        }

        // Ceph and root points are drawn in every action mode, after the tool or cursors.
        paintCephPoints(g2);

        paintRootPoints(g2);
          
        // Labels are laid out 19 pixels in from the right edge.
        paintOrientationLabels(g2, m_Painter.getWidth() - 19, m_Painter.getHeight());
        
        
        // The title is drawn twice, black at (13,22) and then in the orientation color at (12,21),
        // giving a one-pixel shadow; the original font is restored afterwards.
        if (!m_ClearView && m_ShowTitle) {
            Font f = g.getFont();
            g.setFont(f.deriveFont(Font.BOLD, 12f));
            g.setColor(Color.BLACK);
            g.drawString(m_Title, 13, 22);
            g.setColor(m_Orientation.getPrimaryColor(m_Color));
            g.drawString(m_Title, 12, 21);
            g.setFont(f);
        }
        

    }
    
    private void paintSegmentModificationTool(Graphics g)
    {

    }
  
   
    /**
     * Changing the painter size makes both image builders reallocate on the next paint, since they
     * compare their image to m_Painter.getSize().
     */
    public void setPainterSize(Dimension dim)
    {
        m_Painter.setSize(dim);
    }
    
    @Override
    public void mirrorWidthDir(boolean on) {
        // Direction is +1 when on and -1 when off; m_LastView is cleared before the forced
        // regenerate.
        if (on) {
            m_WDir = 1;
        } else {
            m_WDir = -1;
        }
        m_LastView = null;
        regenerate(true);
    }

    @Override
    public void mirrorHeightDir(boolean on) {
        if (on) {
            m_HDir = 1;
        } else {
            m_HDir = -1;
        }
        m_LastView = null;
        regenerate(true);
    }
    
    @Override
    public void setSegmentSelectionModel(SegmentSelectionModel sm)
    {
        m_SegmentSelectionModel = sm;
    }
    
    /**
     * Keeps the image sized to the painter, reallocating only on a size change. With no root the
     * previous image is kept as is; with no selected CBoneSegment leaf the image becomes null.
     * Otherwise one iterator per selected leaf is summed per pixel, mapped through the lookup
     * table and made transparent.
     */
    private void generateSegmentMPRImage()
    {       
        Dimension panelSize = m_Painter.getSize();
        if(m_SegmentMPRImage == null
                || m_SegmentMPRImage.getWidth() != panelSize.width
                || m_SegmentMPRImage.getHeight() != panelSize.height)
        {
            m_SegmentMPRImage = new BufferedImage(panelSize.width, panelSize.height, BufferedImage.TYPE_INT_ARGB);
        }

        if(m_SegmentSelectionModel != null)
        {
            if(m_SegmentSelectionModel.getRoot() == null)
                return;
            
            CBoneSegment root = m_SegmentSelectionModel.getRoot();
            
            // Corner is the world point under screen pixel (0,0); the strides become world-space
            // steps per pixel once the corner is subtracted. For example, if (0,0) maps to x=10.0
            // and (1,0) to x=10.5, xStride.x is 0.5.
            Point3d corner = mapPointFromScreenToWorld(new Point(0,0));
              
            Point3d xStride = mapPointFromScreenToWorld(new Point(1,0));
            Point3d yStride = mapPointFromScreenToWorld(new Point(0,1));
            xStride.sub(corner);
            yStride.sub(corner);
            
            ArrayList<ISegmentTreeElem> leafArrayList = root.getLeafSegments();
            // The count sizes the iterator array exactly; the filling loop below must keep the
            // same test and order, or the array holds nulls or overruns.
            int numOfSelectedleafs = 0;
            for(ISegmentTreeElem segment : leafArrayList){
                if(segment instanceof CBoneSegment && ((CBoneSegment)segment).isSelected()){
                    numOfSelectedleafs++;
                }
            }
            
            if(numOfSelectedleafs == 0)
            {
                m_SegmentMPRImage = null;
                return;
            }
            SegmentPlanarIterator[] planarIterators = new SegmentPlanarIterator[numOfSelectedleafs];          
            int index = 0;
            
            for(int i = 0; i < leafArrayList.size(); i++)
            {
                ISegmentTreeElem segmentElem = leafArrayList.get(i);
                if(segmentElem instanceof CBoneSegment)
                {
                    CBoneSegment segment = ((CBoneSegment)segmentElem);
                    if(segment.isSelected())
                    {
                        planarIterators[index] = new SegmentPlanarIterator(segment, corner, xStride, yStride);
                        index++;
                    }
                }              
            } 

            
            int xs = m_SegmentMPRImage.getWidth();
            int ys = m_SegmentMPRImage.getHeight();

            // BufferedImage.getData returns a copy, so b_lookUp is that copy's buffer and the
            // image changes only when setData copies it back.
            Raster r = m_SegmentMPRImage.getData();
            DataBufferInt db = (DataBufferInt) r.getDataBuffer();
            
            int b_lookUp[] = db.getData();
            // b holds raw summed values in the same row-major layout as the pixels, index xs*y +
            // x.
            int b[] = new int[b_lookUp.length];

          
            int ix;
            double sum;
            for (int y = 0; y < ys; y++) {
                
                // Each iterator is reset to the row before the x loop, and next() is called once
                // per pixel in x order, so iterator state tracks the pixel position.
                for(int i = 0; i < planarIterators.length; i++)
                    planarIterators[i].setRow(y);
                
                ix = xs * y;               
                for (int x = 0; x < xs; x++,ix++) {
                    
                    // Values of all iterators are added; two segments giving 100 and 50 at one
                    // pixel store 150.
                    sum = 0;
                    for(int i = 0; i < planarIterators.length; i++)                   
                        sum += planarIterators[i].next();                   
                    // The cast truncates toward zero, so 150.7 becomes 150.
                    b[ix] = (int)sum;
                }
            }       

            int CPUcount = Runtime.getRuntime().availableProcessors();
            int lookupTable[] = m_ImageController.getRGBLookupTable();
            
            // doLookUp gets the CPU count, the image size, the raw sums and the RGB lookup table;
            // setData then writes whatever it put in b_lookUp into the image.
            doLookUp(CPUcount, xs, ys, b_lookUp, b, lookupTable);                  
            m_SegmentMPRImage.setData(r);         

            
            int minThreshold = 1;

            // The field is replaced by the returned image; threshold 1 and palette 2 mark the
            // selected overlay.
            m_SegmentMPRImage = ImageTools.createTransparentImage(m_SegmentMPRImage,
                      m_surgeryContainer.getTransparency(),
                      minThreshold,
                      m_ImageController.getRGBLookupTable(),
                      PseudoColors.getDefaultPseudoPointsFor3D(),
                      PseudoColors.getDefaultPseudoColors(2)
                      );
            
        }
    }
    
    
    /**
     * Same pipeline as generateSegmentMPRImage, but for leaves that are translated and not
     * selected. A leaf that is both appears only in the selected overlay. Palette 7 sets this
     * overlay apart.
     */
    private void generateSegmentTranslatedImage()
    {       
        Dimension panelSize = m_Painter.getSize();
        if(m_MovedSegmentImage == null
                || m_MovedSegmentImage.getWidth() != panelSize.width
                || m_MovedSegmentImage.getHeight() != panelSize.height)
        {
            m_MovedSegmentImage = new BufferedImage(panelSize.width, panelSize.height, BufferedImage.TYPE_INT_ARGB);
        }

        if(m_SegmentSelectionModel != null)
        {
            if(m_SegmentSelectionModel.getRoot() == null)
                return;
            
            CBoneSegment root = m_SegmentSelectionModel.getRoot();
            
            Point3d corner = mapPointFromScreenToWorld(new Point(0,0));
              
            Point3d xStride = mapPointFromScreenToWorld(new Point(1,0));
            Point3d yStride = mapPointFromScreenToWorld(new Point(0,1));
            
            xStride.sub(corner);
            yStride.sub(corner);
            
            ArrayList<ISegmentTreeElem> leafArrayList = root.getLeafSegments();
            int numOfTranslatedleafs = 0;
            for(ISegmentTreeElem segment : leafArrayList){
                if(segment instanceof CBoneSegment 
                        && ((CBoneSegment)segment).isTranslated() 
                        && !((CBoneSegment)segment).isSelected()){
                    numOfTranslatedleafs++;
                }
            }
            
            if(numOfTranslatedleafs == 0)
            {
                m_MovedSegmentImage = null;
                return;
            }
            SegmentPlanarIterator[] planarIterators = new SegmentPlanarIterator[numOfTranslatedleafs];          
            int index = 0;
            
            for(int i = 0; i < leafArrayList.size(); i++)
            {
                ISegmentTreeElem segmentElem = leafArrayList.get(i);
                if(segmentElem instanceof CBoneSegment)
                {
                    CBoneSegment segment = ((CBoneSegment)segmentElem);
                    // This test must match the counting loop above so index ends at exactly
                    // numOfTranslatedleafs.
                    if(segment.isTranslated() && !segment.isSelected())
                    {
                        planarIterators[index] = new SegmentPlanarIterator(segment, corner, xStride, yStride);
                        index++;
                    }
                }              
            } 

            
            int xs = m_MovedSegmentImage.getWidth();
            int ys = m_MovedSegmentImage.getHeight();

            Raster r = m_MovedSegmentImage.getData();
            DataBufferInt db = (DataBufferInt) r.getDataBuffer();
            
            int b_lookUp[] = db.getData();
            int b[] = new int[b_lookUp.length];

          
            int ix;
            double sum;
            for (int y = 0; y < ys; y++) {
                
                for(int i = 0; i < planarIterators.length; i++)
                    planarIterators[i].setRow(y);
                
                ix = xs * y;               
                for (int x = 0; x < xs; x++,ix++) {
                    
                    sum = 0;
                    for(int i = 0; i < planarIterators.length; i++)                   
                        sum += planarIterators[i].next();
                    
                    b[ix] = (int)sum;
                }
            }       
            
            int CPUcount = Runtime.getRuntime().availableProcessors();

            int lookupTable[] = m_ImageController.getRGBLookupTable();
            
            //do lookup table here
            doLookUp(CPUcount, xs, ys, b_lookUp, b, lookupTable);
            
                  
            m_MovedSegmentImage.setData(r);           
            
            int minThreshold = 1;

            // Replaces the field with the transparent version, so the next paint compares sizes
            // against the returned image.
            m_MovedSegmentImage = ImageTools.createTransparentImage(m_MovedSegmentImage,
                      m_surgeryContainer.getTransparency(),
                      minThreshold,
                      m_ImageController.getRGBLookupTable(),
                      PseudoColors.getDefaultPseudoPointsFor3D(),
                      PseudoColors.getDefaultPseudoColors(7)
                      );
        }
    }

    

    /**
     * Builds the matrix from the same corner and per-pixel strides as the image builders. Rows 0
     * and 1 hold xStride and yStride with corner.x and corner.y in the last column. Row 2 holds
     * their cross product with corner.z, and row 3 stays identity. Strides (0.5,0,0) and (0,0.5,0)
     * give row 2 as (0,0,0.25).
     */
    Matrix4d getScreenToWorldTransform()
    {
        Point3d corner = mapPointFromScreenToWorld(new Point(0,0));          
        Point3d xStride = mapPointFromScreenToWorld(new Point(1,0));
        Point3d yStride = mapPointFromScreenToWorld(new Point(0,1));
        
        xStride.sub(corner);
        yStride.sub(corner);
            
        Matrix4d screenToWorldTransform = new Matrix4d();
        screenToWorldTransform.setIdentity();
        screenToWorldTransform.setRow(0,  new Vector4d(xStride.x,xStride.y,xStride.z,corner.x));
        screenToWorldTransform.setRow(1,  new Vector4d(yStride.x,yStride.y,yStride.z,corner.y));
        Vector3d normal = new Vector3d();
        normal.cross(new Vector3d(xStride), new Vector3d(yStride));
        screenToWorldTransform.setRow(2,  new Vector4d(normal.x,normal.y,normal.z,corner.z));
        
        return screenToWorldTransform;
    }
    
     /**
      * Action mode changed
      *
      * @param event Action Mode Event
      */
     @Override
     public void actionModeChangePerformed(ActionModeChangeEvent event) {
        // The superclass handles the event first; this panel then sets m_ResetScaleCopy and
        // handles id 98 itself.
        super.actionModeChangePerformed(event);
         
        m_ResetScaleCopy = true;
        
        int id = event.getID();
        boolean on = event.on();
        
        if(id == 98)
        {
           // Switching on sets mode 28 and the selection cursor and calls activateObject with
           // null; switching off restores m_PreviousActionMode and the default cursor. Measuring
           // is turned off in both cases.
           if (on) {
              m_Painter.setCursor(ResImg.getCursor("c_select_object.gif"));
              m_CurrentActionMode = 28;
              activateObject(null, false, false);
           } else {
              m_CurrentActionMode = m_PreviousActionMode;
              m_Painter.setCursor(DEFAULT_CURSOR);
           }
           m_MeasuringOn = false;
           m_Painter.repaint();
        }

    }
     
    @Override
    public boolean handleMousePress(UserActionAdapter e) {
       // The superclass always handles the press first; in mode 30 the press also goes to the
       // rotation tool. The method returns false in every case.
       super.handleMousePress(e);
       boolean inGear = false;
       
       if(m_CurrentActionMode == 30)
       {
          rotationTool2D_.handleMousePressed(e, null);
       }
       
       return inGear;
    }
    
    
    /**
     * The first transform change always refreshes; after that, refreshes happen only while
     * isGenerationState() is true.
     */
    boolean m_panelInitedOnce = false;

    @Override
    public void segmentTransformChanged(CBoneSegment segment)
    {
        if(m_panelInitedOnce && !isGenerationState())
            return;
        refreshSegmentSliceView(segment);
        m_panelInitedOnce = true;

    }
    
    public void refreshSegmentSliceView(CBoneSegment segment)
    {                
        // Landmark points are reloaded as transformed voxel points for this module before anything
        // is redrawn.
        m_CephPoints = m_surgeryContainer.getAnatomicLandmarksAsTransformedVoxelPoints(m_ModuleKey);
        
        if(m_controller != null)
        {
            ArrayList<Integer> idsToRedraw = new ArrayList<>();
            
            ArrayList<ISegmentTreeElem> leafs = new ArrayList<>();
            // All leaves of the changed segment are gathered recursively; each SegmentAnnex of
            // type DENTAL_MODEL adds its surface overlay ID.
            segment.getLeafsRecursive(leafs);
            
            for(ISegmentTreeElem elem : leafs)
            {
                if (elem instanceof SegmentAnnex)
                {
                    SegmentAnnex annex = (SegmentAnnex)elem;
                    if (annex.getType() == SegmentAnnex.Type.DENTAL_MODEL)
                    {
                        CSurfaceOverlay csurf = annex.getSurfaceOverlay();

                        idsToRedraw.add(csurf.getSurfaceOverlay().getSurfaceOverlayID());
                    }
                }
            }
            
            // Projections are regenerated only when at least one dental model was found, but the
            // repaint below happens in every case, even without a controller.
            if(idsToRedraw.size() > 0)
                generateModelsProjections(m_controller.getImplantPlanModel(), idsToRedraw);
        }
        
        m_Painter.repaint();
    }
    

    @Override
    public SegmentListenerType getListenerType() 
    {
        // Tells the segment change source that this listener is a SurgerySlicePanel.
        return SegmentListenerType.SurgerySlicePanel;
    }
    
}
