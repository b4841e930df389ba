package torrotor.renderer;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.JPanel;
import torrotor.surgery.RotationTool2D;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.types.AnatomicLandmark;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener{
    private RendererPanelRT m_RenderingPanel=null;
    public boolean m_IsCephDialog=false;
    public boolean m_IsSurgery=false;       
    public boolean m_NeedToTrace=false;
    public boolean m_NeedToUpdateJava3D=true;
    
              
    public MouseListenerRenderingSurgery m_SurgeryMouseListener;
    
    private RotationTool2D rotationTool_;    
           
    boolean waitUntilCutIsReady_=false;
    
    /**
     * This is volatile so that paint reads the latest value written by any thread.
     */
    public volatile boolean waitUntilCephIsReady=false;
        
     
    boolean m_DrawAreaMode=false;
    boolean m_DrawRemoveMode=false;
    public BufferedImage m_PaintOverlay2;
    
    @Override
    public void paint(Graphics g)
    {  
        // While ceph processing runs, the whole paint is skipped, including super.paint, so the
        // panel keeps whatever it last showed.
        if(m_IsCephDialog && waitUntilCephIsReady){
            RxLogWriter.LOG.debug("RayTracingPanel:paint:blocked due to ceph processing");
            return;
        }
        
        // During surgery, while a cut is pending, both flags are cleared before the rendered image
        // is painted; painting then carries on as usual.
        if(m_IsSurgery && waitUntilCutIsReady_){
            m_NeedToTrace=false;
            m_NeedToUpdateJava3D=false;
        }           
        
        if(g!=null){
            super.paint(g);
            paintRenderedImage(g);          
         
            
            // In remove mode this draws the overlay kept from the previous paint at half opacity,
            // because the clear below is skipped in the draw modes.
            if(m_PaintOverlay!=null && m_DrawRemoveMode)
            {                    
                Composite old = ((Graphics2D)g).getComposite();
                ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                g.drawImage(m_PaintOverlay, 0, 0, null);                         
                ((Graphics2D)g).setComposite(old);
            }       
            
            if(m_PaintOverlay2!=null&&m_DrawAreaMode)
            {                    
                Composite old = ((Graphics2D)g).getComposite();
                ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                g.drawImage(m_PaintOverlay2, 0, 0, null);                         
                ((Graphics2D)g).setComposite(old);
            }
            
            //draw overlay
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);            
                     
            
            // A new image is allocated when the panel size changes, which drops anything drawn on
            // the old overlay.
            if(m_PaintOverlay==null || m_PaintOverlay.getHeight()!=getHeight() || m_PaintOverlay.getWidth()!=getWidth()) 
                m_PaintOverlay = new BufferedImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
            
        
            //clear the overlay unless the user is drawing on it
            if(!m_DrawRemoveMode && !m_DrawAreaMode)
            {
                // TYPE_INT_ARGB is backed by a DataBufferInt, so filling it with 0 makes every
                // pixel fully transparent. Skipping this in the draw modes keeps the user's
                // strokes between paints.
                int data[] = ((java.awt.image.DataBufferInt)m_PaintOverlay.getRaster().getDataBuffer()).getData();
                Arrays.fill(data,0); 
            }
            
            Graphics2D g2d=m_PaintOverlay.createGraphics();

            //draw rotation tool
            if(rotationTool_!=null)
            {
                rotationTool_.drawRotationTool2D(g2d, new Dimension(this.getWidth(), this.getHeight()));
                ArrayList <AnatomicLandmark> landmarks =                  
                m_RenderingPanel.m_ActionController.getAnatomicLandmarks(5);

                paintProjectedAnatomicalLandmarks(g2d, landmarks, true);
            }

            if(m_IsSurgery && m_SurgeryMouseListener!=null && m_SurgeryMouseListener.getOverlay()!=null)
            {
                BufferedImage overlay=m_SurgeryMouseListener.getOverlay();

                // The surgery overlay is drawn straight onto g, so it ends up under
                // m_PaintOverlay, which is composited last.
                if(m_RenderingPanel.getGUIMode()==MouseListenerRenderingSurgery.SurgeryGUIMode.DRAW_PLANE)
                {
                    Composite old = ((Graphics2D)g).getComposite();
                    ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
                    g.drawImage(overlay, 0, 0, null);                                             
                    ((Graphics2D)g).setComposite(old);
                }
            }


           if(m_RenderingPanel.m_ActionController!=null)
            {
                // Ceph points are shown only when there is no rotation tool, since the rotation
                // tool branch paints its own landmark set.
                if(m_RenderingPanel.m_ActionController.getShowCephPoints() && rotationTool_==null)
                {
                    RayTracingPanel.this.paintDistanceAnnotationLabels(g2d);                    

                    if(m_IsSurgery)
                    {
                        ArrayList <AnatomicLandmark> landmarks =                  
                        m_RenderingPanel.m_ActionController.getAnatomicLandmarks(0);
                        paintProjectedAnatomicalLandmarks(g2d, landmarks, false);
                    }
                    else
                    {
                        ArrayList <AnatomicLandmark> landmarks =                  
                        m_RenderingPanel.m_ActionController.getAnatomicLandmarks(2);
                        paintProjectedAnatomicalLandmarks(g2d, landmarks, false);
                    }
                }

                if(m_RenderingPanel.m_ActionController.getShowRootPoints())
                {           
                            ArrayList <AnatomicLandmark> landmarks =                  
                            m_RenderingPanel.m_ActionController.getRootTips();

                            paintProjectedAnatomicalLandmarks(g2d, landmarks, false);
                }
            } 
    
            if(m_RenderingPanel.getShowMeasurementGrid() && m_IsSurgery) {
                drawGrid(g2d);
           }

            // The overlay goes on last at full opacity, so the landmarks, labels and grid drawn
            // into it sit above everything else.
            Composite old = ((Graphics2D)g).getComposite();
            ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
            g.drawImage(m_PaintOverlay, 0, 0, null);     
            ((Graphics2D)g).setComposite(old);
        }
    }
    

  
    BufferedImage m_PaintOverlay;
   
}
