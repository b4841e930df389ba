/*
 * Builds a small thumbnail of the image view's current display image (cropped when the view has an
 * active crop) and shows it in an undecorated dialog, with a green rectangle marking the part of
 * the image visible in the main view. refreshImage fits the thumbnail to a box 102 pixels high and
 * at most m_PanelWidth wide, and records the centering offsets that paint uses. Dragging inside
 * the panel turns the pointer movement into a new offset on the image view and repaints both the
 * parent frame and the thumbnail. m_Width, m_Height, m_XOffset and m_YOffset are shared by the
 * rebuild, the painting and the drag math, so the drag scale and the rectangle always use the
 * latest thumbnail size.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;

/**
 * The Overview Dialog to display the location of the image.
 */

public final class OverviewDlg extends AdjustmentDlg
{
    private static final int    MAX_VALUE      = 50;
    private static final int    MIN_VALUE      = -50;
    private static final boolean USE_LUT = true;
    private int                 m_Width;
    private int                 m_Height;
    private Rectangle           m_Over;
    /**
     * Pointer position and view offset captured on mouse press; each drag step is measured from
     * this anchor, not from the previous drag event.
     */
    private Point               m_LastPoint = new Point(0, 0);
    private Point               m_LastOffset = new Point(0, 0);
    private int                 m_Contrast = 0;
    private int                 m_Brightness = 0;
    private JSlider             m_ContrastSlider;
    private JSlider             m_BrightnessSlider;
    private JLabel              m_ContrastLabel;
    private JLabel              m_BrightnessLabel;
    private JPanel              m_OkCancelPanel;
    private JPanel              m_InnerPanel;
    private ImageView           m_ImageView;
    private static Cursor       m_HandCursor = ResImg.getCursor("c_hand.gif");

    private MultiImageFrame     m_Parent;
    private BufferedImage       m_OverviewImage;

    /**
     * Constructor
     * @param owner
     * @param parent
     * @param button
     * @param adjustListener
     * @param imageview
     */
    public OverviewDlg(Frame owner, MultiImageFrame parent, AbstractButton button,
                       IAdjustListener adjustListener, ImageView imageview)
    {
        this(owner,  parent, button, adjustListener, imageview, 0);
    }

    /**
     * Constructor with source button and panel width
     */
    public OverviewDlg(Frame owner, MultiImageFrame parent, AbstractButton button,
                       IAdjustListener adjustListener, ImageView imageview, int width)
    {
        // The display image is passed to the base class only when an image view exists; after the
        // base constructor returns, the fields are set and the thumbnail is rebuilt.
        super(owner, null, button, adjustListener,imageview != null ? imageview.getDisplayImage() : null, true, false, width);
        m_ImageView = imageview;
        m_Parent = parent;
        refreshImage();
    }

    /**
     * Ignored; dragging is handled by the inner panel's mouse listeners.
     * @param deltaX
     * @param deltaY
     */
    @Override
    public void mouseDragged (int deltaX, int deltaY)
    {
    }


    /**
     * Size of the full-resolution source from the last rebuild; refreshImage compares it with the
     * thumbnail width to choose the downscaling path.
     */
    int m_processed_width = 0, m_processed_height = 0;
    /**
     * Centering offsets of the thumbnail inside the panel, written by refreshImage and added to
     * every coordinate in paint.
     */
    volatile int m_XOffset, m_YOffset;

    /**
     * Sets the image view shown in the overview and rebuilds the overview image.
     * @param imageView
     */
    public void setOverviewImage(ImageView imageView)
    {
        m_ImageView = imageView;
        refreshImage();
    }
    
    protected final boolean DEBUG = false;

    /**
     * Rebuilds the scaled-down overview image from the current display image.
     */
    public void refreshImage()
    {
        m_Height = 102;
        // The height is reset to the 102-pixel target before the early return, so a later rebuild
        // starts from the full height.
        if(m_ImageView == null || m_ImageView.getViewImage() == null)
            return;
        
        if(m_ImageView != null)
        {
            CDecodedImage cd = m_ImageView.getViewImage();
            
            if(cd != null && cd.imageCropEnabled() && cd.getImageCrop() != null)
            {
                cd.getImageCrop();
                m_ProcessedImage =   cd.getImageCroppedImage(m_ImageView.getDisplayImage(),  m_ImageView.getZoomFactor(), false);
            }
            else
                m_ProcessedImage = m_ImageView.getDisplayImage();
            
            if(m_ProcessedImage != null)
            {
                m_processed_width = m_ProcessedImage.getWidth();
                m_processed_height = m_ProcessedImage.getHeight(); 
            }
                
        }
        
        if(m_ProcessedImage != null)
        {
            // The width follows the source aspect ratio at the target height. For a 1600x800
            // source, 1600/800*102 gives 204; with m_PanelWidth 102, scale is 2.0, so the
            // thumbnail becomes 102x51.
            m_Width = (int)((double)m_ProcessedImage.getWidth() /
                m_ProcessedImage.getHeight() * m_Height);
                if(m_Width > m_PanelWidth && m_PanelWidth > 0)
                {
                    double scale = (double) m_Width / (double) m_PanelWidth;
                    m_Width = m_PanelWidth;
                    m_Height = (int) (m_Height / scale);
                }           
                // A very tall source (10x2000 gives 10/2000*102, truncated to 0) leads here, and
                // the box falls back to the full panel width and 102 pixels.
                if(m_Width <= 0||m_Height <= 0)
                {
                    m_Height = 102; 
                    m_Width = m_PanelWidth;
                }
                m_XOffset = (m_Width < m_PanelWidth) ? (m_PanelWidth - m_Width) /2 : 0;
                
                // Continuing the 102x51 example, the thumbnail is moved down by (102-51)/2 = 25
                // pixels to center it vertically.
                m_YOffset = (m_Height < 102) ? (102-m_Height) /2 : 0;
                
                if(m_Width <= 0)
                    m_Width = 2 * 103;
                if( m_Height <= 0)
                    m_Height = 102;
            
            long t = System.currentTimeMillis();
            m_OverviewImage = new BufferedImage(m_Width, m_Height,  BufferedImage.TYPE_INT_RGB);
            
            // When the thumbnail is less than half the source width, the image is halved
            // repeatedly so each bilinear pass shrinks it by at most half. For a source 1600 wide
            // and m_Width 102, the passes give 800, 400 and then 200, which stops because 200 is
            // not greater than 204.
            if(m_Width < m_processed_width/2)
            {
                //do bilinear interpolation loop

                BufferedImage tmp = m_ProcessedImage;
                int w ;
                do
                {
                    w = tmp.getWidth()/2;
                    int h = tmp.getHeight()/2;
                    BufferedImage tmp1 = new BufferedImage(w, h,  BufferedImage.TYPE_INT_RGB);
                    Graphics2D g2d = tmp1.createGraphics();
                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g2d.drawImage(tmp, 0, 0, w, h, null);
                    g2d.dispose();
                    tmp = tmp1;
                }while(w > m_Width*2);
                
                {
                    Graphics2D g2d = m_OverviewImage.createGraphics();
                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    // The final pass scales the last halved image to the exact thumbnail size;
                    // transparent pixels are filled with black.
                    g2d.drawImage(tmp, 0, 0, m_Width, m_Height,  Color.BLACK, null);
                    g2d.dispose();
                }
                
            }
            else
            {
                m_OverviewImage.getGraphics().drawImage( m_ProcessedImage, 0, 0, m_Width, m_Height,  Color.BLACK, null);
            }
            
            long dt = System.currentTimeMillis() - t;
            RxLogWriter.LOG.debug("OverviewImage created in " + dt + " ms");
            
            // The reference to the full-size source is dropped once the thumbnail exists; paint
            // only needs m_OverviewImage.
            m_ProcessedImage = null;

            repaint();
        }
    }

    /**
     * Create inner Panel
     */
    @Override
    protected final void create_GUI()
    {
        Container contentPane = getContentPane();
        m_Height = 102;
        // Initial panel size estimate, based on the aspect ratio of any image the base class
        // already holds.
        m_Width = m_PanelWidth;
        if(m_ProcessedImage != null)
        {
            m_Width = (int)((double)m_ProcessedImage.getWidth() /
                m_ProcessedImage.getHeight() * m_Height);
        }
        m_InnerPanel = new JPanel()
        {
         
            /**
             * when the repaint message comes, draw the overview image and the rectangle of the visible area.
             */
            @Override
            public void paint(Graphics g)
            {
                // Nothing beyond the panel background is drawn until the view has both a view
                // image and a display image.
                super.paint(g);

                if( m_ImageView == null || m_ImageView.getViewImage() == null || m_ImageView.getDisplayImage() == null)
                    return;
                
                g.drawImage(m_OverviewImage, m_XOffset, m_YOffset, null);
                double zoom = m_ImageView.getZoomFactor();
                Point p = m_ImageView.getOffset();
                Rectangle r = m_ImageView.getViewSize();
                g.setColor(Color.GREEN.darker());
                
                
                //calc values for original image size;
                int origh = m_ImageView.getViewImage().getHeight();
                int origw = m_ImageView.getViewImage().getWidth();
                // With a crop active, the crop rectangle replaces the full image as the reference
                // frame, so the view rectangle is measured relative to the crop origin.
                int cropX = 0,cropY = 0;
                
                Rectangle cropRect = m_ImageView.getViewImage().getImageCrop(); 
                if(m_ImageView.getViewImage().imageCropEnabled() && cropRect != null) 
                {
                    origh = cropRect.height;
                    origw = cropRect.width;
                    cropX = cropRect.x;
                    cropY = cropRect.y;
                }
                
                int zoomh = (int)(zoom*origh);
                int zoomw = (int)(zoom*origw);
                
                // The view offset is converted from zoomed screen pixels to source pixels and then
                // to thumbnail pixels. With m_Width 200 and origw 1600 (scale 0.125), offset x
                // -800 and zoom 2: 800/2 = 400 source pixels, so x0 = 50. A viewport 800 wide
                // gives w = 0.125*400 = 50.
                double scale =  (double)m_Width/(double) origw; 
                int x0 = (int)(scale*(-p.x/zoom - cropX)+ 0.5);
                int y0 = (int)(scale*(-p.y/zoom - cropY)+ 0.5);
                int w  = (int)(scale*(r.width/zoom) + 0.5);
                int h  = (int)(scale*(r.height/zoom) + 0.5);
                // The rectangle is stored in panel coordinates; mouseMoved reads it to pick the
                // cursor.
                m_Over = new Rectangle(x0 + m_XOffset, y0 + m_YOffset, w, h);

                // The rectangle is drawn only when the zoomed image exceeds the viewport in either
                // direction, that is, when part of the image is hidden.
                if(zoomh > r.height || zoomw > r.width)
                    g.drawRect(x0 + m_XOffset, y0 + m_YOffset, w, h);
            }
        };
        m_InnerPanel.setLayout(
            new BoxLayout(m_InnerPanel, BoxLayout.X_AXIS));
            
        m_InnerPanel.setAlignmentX(LEFT_ALIGNMENT);
        m_InnerPanel.setAlignmentY(TOP_ALIGNMENT);
        m_InnerPanel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent me)
            {
                m_LastPoint = new Point(me.getPoint());
                // The offset is copied, so later changes to the view's point do not move the drag
                // anchor.
                m_LastOffset = new Point(m_ImageView.getOffset());
            }

            @Override
            public void mouseReleased(MouseEvent me)
            {
                m_LastPoint = new Point(me.getPoint());
                m_LastOffset = new Point(m_ImageView.getOffset());
            }
        });

        m_InnerPanel.addMouseMotionListener(new MouseMotionListener()
        {
            @Override
            public void mouseMoved(MouseEvent me)
            {
                // The hand cursor is shown anywhere in the panel as soon as a non-empty view
                // rectangle has been painted.
                if(m_Over != null && !m_Over.isEmpty())
                    m_InnerPanel.setCursor(m_HandCursor);
                else 
                    m_InnerPanel.setCursor(null);
            }
            
            
            @Override
            public void mouseDragged(MouseEvent me)
            {
               
                if( m_ImageView == null || m_ImageView.getViewImage() == null)
                    return;
                
                
                int origw = m_ImageView.getViewImage().getWidth();
                
                if(m_ImageView.getViewImage().imageCropEnabled() && m_ImageView.getViewImage().getImageCrop() != null) 
                {
                    origw = m_ImageView.getViewImage().getImageCrop().width;
                }                
                
                
                // This is the inverse of the scale in paint. With origw 1600 and m_Width 200
                // (scale 8) at zoom 2, a 10-pixel drag changes the view offset by 160, which moves
                // the painted rectangle by the same 10 pixels. The offset decreases as the pointer
                // moves right, so the rectangle follows the pointer.
                double scale =  (double)origw / m_Width;
                double zoom = m_ImageView.getZoomFactor();

                double dx =  me.getPoint().x - m_LastPoint.x;
                double dy =  me.getPoint().y - m_LastPoint.y;
                Point p = new Point(m_LastOffset);
                
                p.x = (int)(p.x - dx*scale * zoom);
                p.y = (int)(p.y - dy*scale * zoom);
                
                // The parent frame is repainted so the main view shows the new position at once;
                // the thumbnail is repainted to move the rectangle.
                m_ImageView.setOffset(p);
                if(m_Parent != null)
                    m_Parent.repaintFrame();  
                
                m_InnerPanel.repaint();
                // The event is consumed so other listeners do not handle it again.
                me.consume();
            }
            
        });
        
        contentPane.add(m_InnerPanel);
        Dimension d = new Dimension(m_Width, m_Height);
        // Minimum, preferred and maximum sizes are all set to the same value, so BoxLayout and
        // pack() keep the panel at exactly this size.
        m_InnerPanel.setMinimumSize(d);
        m_InnerPanel.setPreferredSize(d);
        m_InnerPanel.setMaximumSize(d);

        setUndecorated(true);
        ((JComponent) contentPane).setBorder(BorderFactory.createLineBorder(Color.BLACK));
        refreshImage();
        pack();
    }
    
    /**
     * returns the inner panel
     * @return the inner panel
     */
    public JPanel getInnerPanel()
    {
        return m_InnerPanel;
    }
    /**
     * Closes the dialog and deselects the source button
     */
    @Override
    public final void onOK()
    {
        // Disposal is deferred to a later event-dispatch turn, while the source button is
        // deselected right away.
        SwingUtilities.invokeLater(() -> dispose());
        if(m_Source != null)        
            ((AbstractButton) m_Source).setSelected(false);
    }


}
