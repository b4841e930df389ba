/*
 * Lets the user pick a vertical pixel range (top and bottom rows) on one or two preview images and
 * hands it to an ActionController. setImage must run before the dialog is used: it scales the
 * images to fit 450x300, sizes the panels and seeds the sliders and the shared range fields. The
 * two slider listeners and the paint override all read m_MinY, m_MaxY, m_CubeMax and
 * m_RelativeCubeMax. The listeners keep the lower bound from passing the upper one and enable OK
 * only for a gap of at least four. onOK and onCancel both reset the range and dispose the dialog,
 * and only onOK reports the range.
 */
package torrotor.panoramic;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

public class CubeDividerDlg extends RxDialog {

	JPanel m_ImagePanel = new JPanel();

	JSlider m_UpperSlider = new JSlider();
	JSlider m_LowerSlider = new JSlider();
	private JLabel m_UpperValueLb;
	private JLabel m_LowerValueLb;
	private JPanel m_LowerSliderPanel;
	private JPanel m_UpperSliderPanel;

	/**
	 * Scaled copies made by setImage; when only the second source image is given, its scaled copy
	 * is stored here and m_Image2 stays as it was.
	 */
	private BufferedImage m_Image1;
	private BufferedImage m_Image2;
	protected ActionController m_Controller;
	private int m_MinY; // the lowest pixel Y in the range
	private int m_MaxY; // the highest pixel Y in the range
	private int m_RelativeCubeMax; //  pixel dimension Y of the cube rotated to horizontal, relative to the image window
	private int m_CubeMax; // the maximal Y value from which the initial range is derived 
	/**
	 * Handed back unchanged to the controller in onOK, alongside the chosen range.
	 */
	String m_UIKey;
	private ChangeListener m_UpperSliderListener;
	private ChangeListener m_LowerSliderListener;
	private JButton m_ButtonOK;
	
	

	public CubeDividerDlg(
			Frame frameParent,
			ActionController controller,
			String uiKey
			)
	{
		super( frameParent, ResImg3D.L_DATA_RANGE, true, true, true );
		m_Controller = controller;
		m_UIKey = uiKey;

		createGUI();
		
		m_Transparency = 1.0F;
	}

	private void createGUI() {
		JPanel basePanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		basePanel.setOpaque(false);
		JPanel hbasePanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		hbasePanel.setOpaque(false);

		
		JPanel imageContainer = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		imageContainer.setOpaque(false);
		
		m_UpperSliderPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		m_UpperSliderPanel.setOpaque(false);
		
		m_LowerSliderPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		m_LowerSliderPanel.setOpaque(false);
		
		JPanel okPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		okPanel.setOpaque(false);
		
		// Draws the images side by side with a 10 pixel gap, then greys out the rows outside the
		// range at half alpha.
		m_ImagePanel = new JPanel() {
			public void paint(Graphics g) {
				super.paint(g);
				int w1 = 0;
				int w2 = 0;
				// Maps the range from source rows to scaled preview rows, multiplying before
				// dividing so integer division loses little. For example, with m_CubeMax 255, a
				// preview height of 296 and m_MinY 51, the result is 15096/255 = 59.
				int min = m_MinY*m_RelativeCubeMax/m_CubeMax;
				int max = m_MaxY*m_RelativeCubeMax/m_CubeMax;
				Graphics2D g2 = (Graphics2D) g;

				
				if (m_Image1 != null) {
					w1 = m_Image1.getWidth();
					g.drawImage( m_Image1, 0, 0, null );
					if (m_Image2 != null) {
						w2 = m_Image2.getWidth();
						g.drawImage( m_Image2, w1+10, 0, null );
					}

					Composite comp = g2.getComposite();
					float alpha = 0.5f;
					int type = AlphaComposite.SRC_OVER;
					AlphaComposite composite = AlphaComposite.getInstance( type, alpha );
					g2.setComposite( composite );
					g2.setColor(Color.GRAY);
					// dark images up to Y=m_MinY
					g2.fillRect(0, 0, w1, min);
					// dark images from Y=m_MaxY to bottom
					g2.fillRect(0, max, w1, m_Image1.getHeight());
					if (m_Image2 != null) {
						// dark images up to Y=m_MinY
						g2.fillRect(w1+10, 0, w2, min);
						// dark images from Y=m_MaxY to bottom
						g2.fillRect(w1+10, max, w2, m_Image2.getHeight());
					}
				}
			}
		};
		LayoutTools.setComponentSize( m_ImagePanel, 450, 300 );
		m_ImagePanel.setBackground(Color.BLACK);
		m_ImagePanel.setBorder(BorderFactory.createEtchedBorder());
		
		imageContainer.add(Box.createVerticalStrut( 20 ));
		imageContainer.add(m_ImagePanel);
		imageContainer.add(Box.createVerticalStrut( 20 ));
		
		// upper slider
		m_UpperValueLb = new JLabel( "2000" );
		m_UpperValueLb.setAlignmentX( Component.CENTER_ALIGNMENT );
		m_UpperValueLb.setOpaque( false );
		m_UpperValueLb.setForeground( Color.WHITE );
		ImageIcon upperIcon = ResImg.loadIcon("d_threshold_down.png");
		JLabel upperIconlabel = new JLabel(upperIcon);
		upperIconlabel.setAlignmentX( Component.CENTER_ALIGNMENT );
		m_UpperSlider = new JSlider(SwingConstants.VERTICAL, 0, 500, 0);
		m_UpperSlider.setOpaque( false );
		// Inverted, so value 0 sits at the top, matching row 0 at the top of the image.
		m_UpperSlider.setInverted(true);
		m_UpperSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_UpperSlider.setAlignmentY( 0 );
		m_UpperSliderListener = new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = m_UpperSlider.getValue();
				m_MinY = value;
				m_UpperValueLb.setText( ""+m_MinY+"" );
				// the lower slider must not be above the upper 
				if (m_MaxY < m_MinY) {
					// This makes m_MaxY equal m_MinY (m_CubeMax - (m_CubeMax - value)). The lower
					// listener then fires, finds no inversion and does not push back, so the two
					// listeners do not loop.
					m_LowerSlider.setValue( m_CubeMax-value );
				}
				// there must be 4 intervals between up and low
				if ((m_MaxY-m_MinY)>3) {
					m_ButtonOK.setEnabled( true );
				} else {
					m_ButtonOK.setEnabled( false );
				}
				repaint();
			}
		};
		m_UpperSlider.addChangeListener(m_UpperSliderListener);
		m_UpperSliderPanel.add(m_UpperValueLb);
		m_UpperSliderPanel.add(m_UpperSlider);
		m_UpperSliderPanel.add(upperIconlabel);
		
		//lower slider
		m_LowerValueLb = new JLabel( "2000" );
		m_LowerValueLb.setAlignmentX( Component.CENTER_ALIGNMENT );
		m_LowerValueLb.setOpaque( false );
		m_LowerValueLb.setForeground( Color.WHITE );
		ImageIcon lowerIcon = ResImg.loadIcon("d_threshold_up.png");
		JLabel lowerIconlabel = new JLabel(lowerIcon);
		lowerIconlabel.setAlignmentX( Component.CENTER_ALIGNMENT );
		m_LowerSlider = new JSlider(SwingConstants.VERTICAL, 0, 500, 0);
		m_LowerSlider.setOpaque( false );
		// Not inverted, but m_MaxY is m_CubeMax minus the value. The top position (the maximum
		// value) therefore means row 0, and value 0 means the last row, so both sliders read top
		// to bottom like the image.
		m_LowerSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_LowerSlider.setAlignmentY(0);
		m_LowerSliderListener = new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = m_LowerSlider.getValue();
				m_MaxY = m_CubeMax-value;
				m_LowerValueLb.setText( ""+m_MaxY+"" );
				// the upper slider must not be below the lower
				if (m_MaxY < m_MinY) {
					// Moves the upper bound down to m_MaxY; the upper listener then sets m_MinY to
					// the same row.
					m_UpperSlider.setValue( m_MaxY );
				}
				// there must be 4 intervals between up and low
				if ((m_MaxY-m_MinY)>3) {
					m_ButtonOK.setEnabled( true );
				} else {
					m_ButtonOK.setEnabled( false );
				}
				repaint();
			}
		};
		m_LowerSlider.addChangeListener(m_LowerSliderListener);
		m_LowerSliderPanel.add(m_LowerValueLb);
		m_LowerSliderPanel.add(m_LowerSlider);
		m_LowerSliderPanel.add(lowerIconlabel);
	
		JButton okButton = new JButton( ResBase.L_OK ); 
		m_ButtonOK = okButton;
		okPanel.add( Box.createHorizontalGlue() );
		okPanel.add( okButton );
		okPanel.add( Box.createHorizontalStrut(8) );
		okButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent ae )
			{
				UsageTrackingTools.register( "Define data range OK" ); //$NON-NLS-1$
			   	onOK();
			}
		});

		// Both slider columns get the lower column's preferred size so they line up side by side.
		Dimension d2 = m_LowerSliderPanel.getPreferredSize();
		LayoutTools.setComponentSize( m_LowerSliderPanel, d2.width, d2.height );
		LayoutTools.setComponentSize( m_UpperSliderPanel, d2.width, d2.height );

		hbasePanel.add(Box.createHorizontalGlue());
		hbasePanel.add(imageContainer);
		hbasePanel.add(m_UpperSliderPanel);
		hbasePanel.add(Box.createHorizontalStrut(2));
		hbasePanel.add(m_LowerSliderPanel);
		hbasePanel.add(Box.createHorizontalGlue());

		basePanel.add(Box.createVerticalStrut( 8 ));
		basePanel.add(hbasePanel);
		basePanel.add(Box.createVerticalStrut( 8 ));
		basePanel.add(okPanel);
		basePanel.add(Box.createVerticalStrut( 8 ));

		m_OutermostPanel.add(basePanel);
		pack();
	}

	/**
	 * imageMax is the source height in rows. rangeMin and rangeMax are the starting top and bottom
	 * rows in that scale.
	 */
	public void setImage(BufferedImage image1, BufferedImage image2, int imageMax, int rangeMin, int rangeMax) {
		int height = 0;
		int width = 0;
		if (image1 != null) {
			width = image1.getWidth();
			if (image2 != null) {
				// The combined width is used so both images share one scale factor and keep their
				// relative sizes.
				width = width + image2.getWidth();
			}
			// One factor for both axes keeps the aspect ratio, and the smaller factor makes the
			// result fit both limits. For example, a single 900x600 image gives wscale 450/910 ≈
			// 0.495 and hscale 0.5, so it scales to about 445x296.
			double wscale = 450.0/(width+10);
			double hscale = 300.0/image1.getHeight();
			double scale = Math.min(wscale, hscale);
			AffineTransform transform = new AffineTransform();
			transform.scale( scale, scale );
			AffineTransformOp  op = new AffineTransformOp( transform,  AffineTransformOp.TYPE_BILINEAR );
			m_Image1 = op.filter(image1, null);
			if (image2 != null) {
				m_Image2 = op.filter(image2, null);
				width = m_Image1.getWidth() + m_Image2.getWidth() + 10;
			} else {
				width = m_Image1.getWidth();
			}
			height = m_Image1.getHeight();
			Dimension d1 = new Dimension(width, height);
			Dimension	d2 = m_LowerSliderPanel.getPreferredSize();
			// The slider columns are made 40 pixels taller than the image, so the slider track
			// spans roughly the image height.
			d2.height = height+40; // to compensate for the slider buttons extensions from panel
			LayoutTools.setComponentSize( m_ImagePanel, d1.width, d1.height );
			LayoutTools.setComponentSize( m_LowerSliderPanel, d2.width, d2.height );
			LayoutTools.setComponentSize( m_UpperSliderPanel, d2.width, d2.height );
		} else if (image2 != null) {
			width = image2.getWidth();
			double wscale = 450.0/(width+10);
			double hscale = 300.0/image2.getHeight();
			double scale = Math.min(wscale, hscale);
			AffineTransform transform = new AffineTransform();
			transform.scale( scale, scale );
			AffineTransformOp  op = new AffineTransformOp( transform,  AffineTransformOp.TYPE_BILINEAR );
			m_Image1 = op.filter(image2, null);
			width = m_Image1.getWidth();
			height = m_Image1.getHeight();
			Dimension d1 = new Dimension(width, height);
			Dimension	d2 = m_LowerSliderPanel.getPreferredSize();
			d2.height = height+40; // to compensate for the slider buttons extensions from panel
			LayoutTools.setComponentSize( m_ImagePanel, d1.width, d1.height );
			LayoutTools.setComponentSize( m_LowerSliderPanel, d2.width, d2.height );
			LayoutTools.setComponentSize( m_UpperSliderPanel, d2.width, d2.height );
		}
		// The scaled height becomes the numerator in paint's row mapping; if neither image is
		// given, it stays 0.
		m_RelativeCubeMax = height;
		m_CubeMax = imageMax-1;
		m_MinY = rangeMin;
		m_MaxY = rangeMax;
		// The listeners are detached so the value changes below do not run the clamping and
		// OK-button logic while the fields are half set.
		m_UpperSlider.removeChangeListener( m_UpperSliderListener );
		m_LowerSlider.removeChangeListener( m_LowerSliderListener );
		// The maximum is raised before the values are set; otherwise, for a 1024-row image,
		// setValue(700) would be clamped to the default maximum of 500.
		m_UpperSlider.setMaximum( imageMax-1 );
		m_LowerSlider.setMaximum( imageMax-1 );
		m_UpperSlider.setValue( m_MinY );
		// The bottom row is stored inverted; for example, with m_CubeMax 1023 and rangeMax 900,
		// the lower slider is set to 123.
		m_LowerSlider.setValue( m_CubeMax-m_MaxY );
		m_UpperSlider.addChangeListener( m_UpperSliderListener );
		m_LowerSlider.addChangeListener( m_LowerSliderListener );
		m_UpperValueLb.setText( ""+m_MinY+"" );
		m_LowerValueLb.setText( ""+m_MaxY+"" );
		// OK is enabled without the gap check, so a seeded range narrower than four rows can still
		// be confirmed at once.
		m_ButtonOK.setEnabled( true );
	}
	
   @Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void onCancel() {
		// With the listeners attached, these calls also update m_MinY and m_MaxY. The explicit
		// assignments that follow pin the final state to the full range, 0 to m_CubeMax.
		m_UpperSlider.setValue( 0 );
		m_LowerSlider.setValue( 0 );
		m_MinY = 0;
		m_MaxY = m_CubeMax;
		m_ButtonOK.setEnabled( true );
		dispose();
	}

	@Override
	protected void onOK() {
		// The range is reported before the reset below overwrites m_MinY and m_MaxY.
		m_Controller.setDataRange( m_UIKey, m_MinY, m_MaxY );
		m_UpperSlider.setValue( 0 );
		m_LowerSlider.setValue( 0 );
		m_MinY = 0;
		m_MaxY = m_CubeMax;
		m_ButtonOK.setEnabled( true );
		dispose();
	}
}
