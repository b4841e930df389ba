/*
 * Shows an undecorated dialog with two sliders that set the radius and strength of an unsharp
 * mask, and previews the result live. Slider changes and mouse drags both end in updateImage. It
 * reads the sliders back into m_Radius and m_Amount and filters the original image with the radius
 * scaled by the view zoom. It then writes either the whole result or only a region of interest
 * into the processed image and asks the listener to repaint. Pressing OK hands the chosen settings
 * to the listener as an image operation and closes the dialog.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import ralradex.tools.RxLogWriter;

import sellemex.tools.Filter;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CImageOp;

public class UnsharpMaskDlg extends AdjustmentDlg {

    private static final boolean USE_LUT = true;
    /* slider value = amount * AMOUNT_SCALE */
    private static final double AMOUNT_SCALE = 100.0;

    /**
     * Filter radius before zoom scaling, kept between 1 and 9 to match the radius slider.
     */
    private double m_Radius = 1;
    /**
     * Strength as a factor, e.g. 1.1 for slider position 110, kept between 1.01 and 3 to match the
     * amount slider.
     */
    private double m_Amount = 1.1;
    
    private JSlider m_RadiusSlider;
    private JSlider m_AmountSlider;
    private JLabel  m_RadiusLabel;
    private JLabel  m_AmountLabel;
    
    /**
     * When both this and the image view are set, only this area of the preview shows the filter.
     */
    private CAnnotation m_ROI;
    
    private ImageView m_ImageView;
    
    public UnsharpMaskDlg(Frame owner, Component source, IAdjustListener adjustListener, 
            BufferedImage orgImage, ImageView imageView, CAnnotation roi) {
        
        // The sliders are used right after this call, so they must exist once the superclass
        // constructor returns. The initial values of m_Radius and m_Amount are assigned only after
        // it returns.
        super(owner, "", source, adjustListener, orgImage, USE_LUT);
        
        m_ImageView = imageView;
        m_ROI = roi;
        
        // Slider positions are set before the listener is attached, so this setup triggers no
        // update; the explicit updateImage below renders the first preview.
        m_RadiusSlider.setValue((int)m_Radius);
        m_AmountSlider.setValue((int)(m_Amount*AMOUNT_SCALE));
        
        updateImage();
        
        SliderChangeListener listener = new SliderChangeListener();
        m_RadiusSlider.addChangeListener(listener);
        m_AmountSlider.addChangeListener(listener);
    }

    
    @Override
    public void mouseDragged(int deltaX, int deltaY) {
        // Horizontal drag changes the radius and vertical drag changes the amount, one unit per
        // pixel of delta; e.g. radius 3 with deltaX 8 gives 11, clamped to 9.
        double radius = m_Radius + deltaX;
        double amount = m_Amount + deltaY;
        if (radius < 1)
            radius = 1;
        else if (radius > 9)
            radius = 9;
        if (amount < 1.01)
            amount = 1.01;
        else if (amount > 3)
            amount = 3;
        if (radius != m_Radius || amount != m_Amount) {
            m_Radius = radius;
            m_Amount = amount;
            // The cast truncates, e.g. amount 1.017 gives slider position 101.
            int amountPos = (int)(m_Amount*AMOUNT_SCALE);
            // Setting a slider fires its change listener, which calls updateImage whenever the
            // value actually moves; the explicit call below then runs the preview once more.
            m_RadiusSlider.setValue((int)(m_Radius));
            m_AmountSlider.setValue(amountPos);
            updateImage();
        }
    }
    
    /**
     * Rebuilds the preview from the current slider positions, so the sliders rather than the
     * fields decide the values; each call filters the full original image again.
     */
    private void updateImage() {
        m_Radius = m_RadiusSlider.getValue();
        m_RadiusLabel.setText(Integer.toString((int)m_Radius));
        
        // The label shows the raw slider position, e.g. 150, while m_Amount becomes 1.5 after the
        // division below.
        m_Amount = m_AmountSlider.getValue();
        m_AmountLabel.setText(Integer.toString((int)m_Amount));
        m_Amount /= AMOUNT_SCALE;
        
        double zoom = m_ImageView != null ? m_ImageView.getZoomFactor() : 1.0;
        
        if (m_ROI == null || m_ImageView == null) {
            RxLogWriter.LOG.debug("UnsharpMaskDlg:updateImage:adjusting preview radius:" + m_Radius+ ":"+zoom+":"+m_Radius*zoom);
            // The radius is scaled to the displayed size, e.g. radius 1 at zoom 0.25 gives 0.25,
            // which is raised to the 0.5 floor; without a view the zoom is 1.
            double zoomed_radius = m_Radius*zoom;
            if (zoomed_radius < 0.5) zoomed_radius = 0.5;
            m_ProcessedImage = Filter.applyUnsharpMask(255, m_OrigImage, m_ProcessedImage, m_BitDepth, 
                    zoomed_radius, m_Amount);
            if (m_ImageView != null)
                m_ImageView.setScaledImage(m_ProcessedImage);
        }
        else {
            // ROI corners are multiplied by the zoom, e.g. X1 10.3 at zoom 2 gives 20.6, which
            // becomes 21.
            int x = (int) (m_ROI.getAnnotation().getX1()*zoom + 0.5);  // round to the nearest pixel
            int y = (int) (m_ROI.getAnnotation().getY1()*zoom + 0.5);
            int w = (int) ((m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1())*zoom + 0.5);
            int h = (int) ((m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1())*zoom + 0.5);
            
            // A rectangle partly outside the image is cut to the image bounds; one wholly outside
            // yields an empty intersection, which leaves the preview unfiltered below.
            if (x < 0 || y < 0 || x + w > m_OrigImage.getWidth() || y + h > m_OrigImage.getHeight()) {
                Rectangle clip = new Rectangle(x, y, w, h).intersection(
                        new Rectangle(0, 0, m_OrigImage.getWidth(), m_OrigImage.getHeight()));
                x = clip.x;
                y = clip.y;
                w = clip.width;
                h = clip.height;
            }
            // Created on the first ROI preview so the raster copy below has a target compatible
            // with the original.
            if (m_ProcessedImage == null)
                m_ProcessedImage = m_LookupOp.createCompatibleDestImage(m_OrigImage, m_OrigImage.getColorModel());
            
            Rectangle roiRect = new Rectangle(x, y, w, h);

            RxLogWriter.LOG.debug("UnsharpMaskDlg:updateImage:adjusting preview radius:" + m_Radius+ ":"+zoom+":"+m_Radius*zoom);
            double zoomed_radius = m_Radius*zoom;
            if (zoomed_radius < 0.5) zoomed_radius = 0.5;
            
            // The whole image is filtered and only the ROI is cut out afterwards, so pixels near
            // the ROI edge are sharpened using neighbours outside it.
            BufferedImage roiImage = Filter.applyUnsharpMask(255, m_OrigImage, null, m_BitDepth, 
                    zoomed_radius, m_Amount);
            
            Raster srcRaster = m_OrigImage.getData();
            // getData with a rectangle returns a copy whose coordinates keep the ROI position in
            // the image.
            Raster roiRaster = roiRect.isEmpty() ? null : roiImage.getData(roiRect);
            
            // original image with the filtered region of interest on top
            WritableRaster dstRaster = m_ProcessedImage.getRaster();
            // The full original is copied first so areas outside the ROI show unfiltered. setRect
            // then places the ROI raster at its own position, because the offsets of 0 are added
            // to the raster origin.
            dstRaster.setRect(0, 0, srcRaster);
            if (roiRaster != null)
                dstRaster.setRect(0, 0, roiRaster);
        }
        if (m_AdjustListener != null) {
            m_AdjustListener.repaintFrame();
        }
    }

    @Override
    protected final void create_GUI() {
        Container contentPane = getContentPane();
        
        // Ranges match the clamps in mouseDragged: radius 1 to 9, and amount 101 to 300, i.e.
        // factors 1.01 to 3.00.
        m_RadiusSlider = new JSlider(JSlider.HORIZONTAL, 1, 9, 1);
        m_RadiusLabel  = new JLabel("1");
        String radiusTitle = ResImg.L_FILTER_EXTENT + ": ";

        m_AmountSlider = new JSlider(JSlider.HORIZONTAL, 101, 300, 101);
        m_AmountLabel  = new JLabel("100");
        String amountTitle = ResImg.L_FILTER_STRENGTH + ": ";
        
        // Fixed sizes keep the BoxLayout rows from stretching the sliders.
        setComponentSize(m_RadiusSlider, 50, 20);
        setComponentSize(m_AmountSlider, 80, 20);

        JPanel rspanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        rspanel.add(m_RadiusSlider);
        rspanel.add(PanelFactory.createFillerX());
        rspanel.add(m_RadiusLabel);
        

        JPanel aspanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        aspanel.add(m_AmountSlider);
        aspanel.add(PanelFactory.createFillerX());
        aspanel.add(m_AmountLabel);
        

        String[] labels = {radiusTitle, amountTitle};
        JComponent[] fields = {rspanel, aspanel};
        
        JPanel adjPanel = PanelFactory.createInputPanel(labels, fields, null);
        
        adjPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        contentPane.add(adjPanel);
        
        JPanel okPanel = createOkCancelPanel();
        okPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        contentPane.add(okPanel);
     
        // Must come before pack, which makes the window displayable, after which its decoration
        // can no longer be changed.
        setUndecorated(true);
        ((JComponent)contentPane).setBorder(BorderFactory.createLineBorder(Color.BLACK));

        pack();
    }


    @Override
    public final void onOK() {
        if (m_AdjustListener != null) {
            // The radius is truncated to int for the operation, while the amount keeps its
            // fractional factor; without a listener the dialog just closes.
            CImageOp cimageOp = new CImageOp(9, m_ROI);
             cimageOp.setFilterRadius((int)m_Radius);
             cimageOp.setFilterAmount(m_Amount);
             m_AdjustListener.adjustmentAccepted(cimageOp);
        }
        dispose();
    }

    
    /**
     * Pins minimum, maximum, preferred and current size to one value so layouts cannot resize the
     * component, and left-aligns it in its box.
     */
    private void setComponentSize(JComponent component, int w, int h) {
        component.setMinimumSize(new Dimension(w, h));
        component.setMaximumSize(new Dimension(w, h));
        component.setPreferredSize(new Dimension(w, h));
        component.setSize(new Dimension(w, h));
        component.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    }
    
    /**
     * Shared by both sliders; every value change, including each step while a knob is dragged,
     * reruns the full filter.
     */
    private class SliderChangeListener implements ChangeListener {
        
        @Override
        public void stateChanged(ChangeEvent e) {
            UnsharpMaskDlg.this.updateImage();
        }

    }
    
}
