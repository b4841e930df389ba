/*
 * Runs a local-contrast filter on an image and previews the result in the view while two sliders
 * set the radius and the strength, the strength stored as a hundredfold integer. The constructor
 * picks starting values from the image type, sets the sliders, previews once and only then
 * attaches the listener. Each released slider calls updateImage, which filters the whole image or,
 * with an ROI, shows the filtered pixels only inside it. Cancel and OK both put the original back
 * on display, and OK also hands the listener an image operation with the radius and amount.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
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

public class LocalContrastDlg extends AdjustmentDlg {
    /** Use lookup tables or not. */
    private static final boolean USE_LUT = false;

    /** Local contrast filter scale. */
    private static final double AMOUNT_SCALE = 100.0;

    /** Local contrast filter radius. */
    private double m_Radius = 5.0;

    /** Local contrast filter amount. */
    private double m_Amount = 2.0;

    private JSlider m_RadiusSlider;
    private JSlider m_AmountSlider;
    private JLabel m_RadiusLabel;
    private JLabel m_AmountLabel;
    
    private CAnnotation m_ROI;
    private ImageView   m_ImageView;

    public LocalContrastDlg(Frame owner, Component source, IAdjustListener listener, BufferedImage orig_image, ImageView view, CAnnotation roi) {
    		// The sliders and labels used below are created in create_GUI, which must have run
    		// before this point or the setValue calls fail.
    		super(owner, "", source, listener, orig_image, false);
    		
    		m_ImageView = view;
    		m_ROI = roi;
    		
    		int imagetype 	= m_ImageView.getCImage().getImageType();
    		int subtype 	= m_ImageView.getCImage().getImageSubType();
    		
    		switch (imagetype)
    		{
    			case 1:
    			case 2:
    				m_Radius	= 6.0;
    				m_Amount	= 1.4;
    				break;
    				
    			case 3:
    				m_Radius	= 8.0;
    				if ((subtype == 50) || (subtype == 52))
    					m_Amount	= 1.3;
    				else 
    					m_Amount	= 1.5;
    				break;
    				
    			default:
    				m_Radius	= 5.0;
    				m_Amount	= 1.5;
    				break;
    		}
    		
    		
    		m_RadiusSlider.setValue((int)m_Radius);
    		// The amount is kept on the slider times 100, e.g. 1.5 becomes 150; the radius is
    		// truncated to an int.
    		m_AmountSlider.setValue((int)(m_Amount*100.0));
    		
    		updateImage();
    		
    		// Listeners are attached after the setValue calls and the first preview, so those
    		// calls start no second filter pass.
    		SliderChangeListener listener2 = new SliderChangeListener();
    		m_RadiusSlider.addChangeListener(listener2);
    		m_AmountSlider.addChangeListener(listener2);
    }

   public void mouseDragged(int deltaX, int deltaY) {
   }

    private void updateImage() {
    		
    		this.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
    	
    		// The amount label shows the raw slider value, e.g. 150, and m_Amount is then divided
    		// down to the factor 1.5.
    		m_Radius = m_RadiusSlider.getValue();
    		m_RadiusLabel.setText(Integer.toString((int)m_Radius));
    		m_Amount = m_AmountSlider.getValue();
    		m_AmountLabel.setText(Integer.toString((int)m_Amount));
    		m_Amount = m_Amount/100.0;

    		double zoom	= m_ImageView.getZoomFactor();

    		// With an ROI, zoom is forced to 1 so the annotation's coordinates count as image
    		// pixels; adding 0.5 before the int cast rounds non-negative values to the nearest
    		// pixel.
    		if (m_ROI	!= null && m_ImageView != null) {
			    
    			zoom = 1.0;
			    int x = (int)((m_ROI.getAnnotation().getX1() * zoom) + 0.5);
			    int y = (int)((m_ROI.getAnnotation().getY1() * zoom) + 0.5);
			    int w = (int)(((m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1()) * zoom) + 0.5);
			    int h = (int)(((m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1()) * zoom) + 0.5);
			    
				    	// An ROI drawn right-to-left or bottom-to-top has a negative size; X1 50
				    	// and X2 20 give w -30, which becomes x 20 and w 30.
				    	if (w < 0) {
				    		x += w;
				    		w = -w;
				    	}
				    	if (h < 0) {
				    		y += h;
				    		h = -h;
				    	}
		
				    	if (m_ProcessedImage == null) {
				            //Create the correct image color model
				            m_ProcessedImage = m_LookupOp.createCompatibleDestImage(m_OrigImage, m_OrigImage.getColorModel());
				        }
		    			    	
				    	 // Clipping to the image bounds keeps getData inside the raster; an ROI
				    	 // lying fully outside gives an empty rectangle.
				    	 Rectangle roiRect = new Rectangle(x, y, w, h).intersection(
				    			 new Rectangle(0, 0, m_OrigImage.getWidth(), m_OrigImage.getHeight()));
				    	    
				    	 BufferedImage roiImage = Filter.applyLocalContrast(255, m_OrigImage, m_ProcessedImage, m_BitDepth, m_Radius, m_Amount);
				    	 
				    	 // getData returns copies, so the filtered ROI pixels survive the
				    	 // full-image overwrite below even if roiImage shares its raster with
				    	 // m_ProcessedImage. With offset 0 each copy lands at its own coordinates,
				    	 // giving original pixels everywhere and filtered ones inside the ROI; an
				    	 // empty intersection leaves the original.
				    	 Raster srcRaster = m_OrigImage.getData();
				    	 Raster roiRaster = roiRect.isEmpty() ? null : roiImage.getData(roiRect);
				    	 
				    	 WritableRaster dstRaster = m_ProcessedImage.getRaster();
				    	 
				    	 dstRaster.setRect(0, 0, srcRaster);
				    	 if (roiRaster != null)
				    		 dstRaster.setRect(0, 0, roiRaster);
				    	 
						m_ImageView.getViewImage().setDisplayImage(m_ProcessedImage);
						m_ImageView.makeScaledImage(true);
    		}
    		else {
    			
    	
            RxLogWriter.LOG.debug("UPDATE:"+m_BitDepth+":"+m_OrigImage.getRaster().getDataBuffer().getDataType()+":"+m_OrigImage.getRaster().getDataBuffer().getClass().getName());
            
            
                    m_ProcessedImage = Filter.applyLocalContrast(255, m_OrigImage, m_ProcessedImage, m_BitDepth, m_Radius, m_Amount);
                    
                    
            RxLogWriter.LOG.debug("UPDATE:"+m_ProcessedImage.getRaster().getDataBuffer().getDataType()+":"+m_ProcessedImage.getRaster().getDataBuffer().getClass().getName());
            //Draw the processed image to the canvas
                if(m_ImageView.getViewImage().getProcessedImage() == null)
					m_ImageView.getViewImage().setProcessedImage(m_ProcessedImage);
				// The processed image is set only when the view has none yet, but the display
				// image is replaced on every update.
				m_ImageView.getViewImage().setDisplayImage(m_ProcessedImage);
				m_ImageView.makeScaledImage(true);	
    		}
    		//Repaint the whole frame
            	if(m_AdjustListener != null)
            		m_AdjustListener.repaintFrame();
            	
        		this.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
    }

    protected final void create_GUI() {
        Container contentPane = getContentPane();

        //Create the panel to hold the controls for the dialog.
        //There are two colums, one with the labels and the other the controls
        m_RadiusSlider	= new JSlider(JSlider.HORIZONTAL, 2,20,5);
        // Placeholder text until the first updateImage writes the real values.
        m_RadiusLabel	= new JLabel("05");
        String radiusTitle = ResImg.L_FILTER_EXTENT+": ";

        // A range of 101..300 means an amount factor from 1.01 to 3.00.
        m_AmountSlider = new JSlider(JSlider.HORIZONTAL, 101,300,200);
        m_AmountLabel = new JLabel("200");
        String amountTitle = ResImg.L_FILTER_STRENGTH+": ";

        setComponentSize(m_RadiusSlider, 80, 20);
        setComponentSize(m_AmountSlider, 80, 20);

        JPanel rspanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        rspanel.add(m_RadiusSlider);
        rspanel.add(PanelFactory.createFillerX());
	    rspanel.add(m_RadiusLabel);
	    
        JPanel aspanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        aspanel.add(m_AmountSlider);
        aspanel.add(PanelFactory.createFillerX());
	    aspanel.add(m_AmountLabel);

	    String[] labels = { radiusTitle,  amountTitle };
	    JComponent[] fields = { rspanel, aspanel };
	    JPanel adjPanel = PanelFactory.createInputPanel(labels, fields, null);
	    adjPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    	contentPane.add(adjPanel);
    	
		JPanel okCancelPanel = createOkCancelPanel();
		okCancelPanel.setAlignmentX(0.0f);
		contentPane.add(okCancelPanel);

        this.setUndecorated(true);
        ((JComponent)contentPane).setBorder(BorderFactory.createLineBorder(Color.BLACK));

        pack();
    }
    private class SliderChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            if (e.getSource() instanceof JSlider) {
                JSlider sl = (JSlider) e.getSource();
                // While a slider is dragged only the fields and labels follow it; the filter runs
                // once, when the slider is released.
                if (!sl.getValueIsAdjusting()) {
                    updateImage();
                }
                else {
            		m_Radius	= m_RadiusSlider.getValue();
                    m_RadiusLabel.setText(Integer.toString((int)m_Radius));
            		m_Amount	= m_AmountSlider.getValue();
                    m_AmountLabel.setText(Integer.toString((int)m_Amount));
            		m_Amount	= m_Amount/100.0;
                }
            }
        }
    }

    /**
     * Puts the original back as both the processed and the display image before reporting the
     * rejection.
     */
    public void onCancel() {
		//Restore the original image, cancel was pressed
		
		m_ImageView.getViewImage().setProcessedImage(m_OrigImage);
		m_ImageView.getViewImage().setDisplayImage(m_OrigImage);
		//Reset everything
		if(m_AdjustListener != null)
			m_AdjustListener.adjustmentRejected();		
		
        dispose();
    }

    /**
     * The original is shown again here too; the chosen radius and amount reach the listener
     * together with the ROI in a CImageOp.
     */
    public final void onOK() {
		m_ImageView.getViewImage().setProcessedImage(m_OrigImage);
    	m_ImageView.getViewImage().setDisplayImage(m_OrigImage);
    	if(m_AdjustListener != null) {
    		CImageOp cimageOp = new CImageOp(13, m_ROI);
    		cimageOp.setFilterRadius((int)m_Radius);
    		cimageOp.setFilterAmount(m_Amount);
    		m_AdjustListener.adjustmentAccepted(cimageOp); 
    	}
        dispose();
    }
    
 
	/**
	 * Pins the minimum, maximum, preferred and current size to w by h so the box layout neither
	 * stretches nor shrinks the component, and aligns it left.
	 */
	private void setComponentSize(JComponent component, int w, int h) {
		component.setMinimumSize(new Dimension(w, h));
		component.setMaximumSize(new Dimension(w, h));
		component.setPreferredSize(new Dimension(w, h));
		component.setSize(new Dimension(w, h));
		component.setAlignmentX(0.0f);
	}
}
