/*
 * Builds a Swing panel of three vertical sliders, for section distance, section width and layer
 * thickness, each with a millimetre label and an icon, and keeps them in step with a slice model
 * in both directions. Slider values are tenths of a millimetre: user drags and mouse-wheel steps
 * are scaled by 0.1 and passed to the ActionController with this editor's module key. Incoming
 * slice-change events move the sliders while their change listener is detached, so model updates
 * are not sent back to the controller. The slider minimums and the width maximum are derived from
 * the pixel size carried by the event with id 18, and until that event arrives those fields are
 * zero.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

public class SectionSliceEditor implements SliceChangeListener {
	private JSlider m_SecDistanceSlider;
	private JSlider m_SecWidthSlider;
	private JSlider m_ThicknessSlider;
	private JLabel m_ThicknessValueLb;
	private JLabel m_SecDistanceValueLb;
	private JLabel m_SecWidthValueLb;
	private ChangeListener m_SecDistanceSliderListener;
	private ChangeListener m_ThicknessSliderListener;
	private ChangeListener m_WidthSliderListener;
			
	private ActionController m_Controller;
	/**
	 * Section visibility that the width listener restores once a width drag ends; changed only
	 * through setInitialSectionState.
	 */
	private boolean m_InitialSectionState = true;
	
	/**
	 * Replaced by the model's pixel size on event id 18; also used as the fallback value, in mm,
	 * when a distance or thickness below the slider minimum arrives.
	 */
	private double m_PixelSize = 0.16; // size of a pixel in mm
	/**
	 * The pattern "00.0" pads to two integer digits and one decimal, so 3.46 shows as 03.5 and 16
	 * as 16.0.
	 */
	private DecimalFormat m_ValueFormat;
	// Base panel
	private final JPanel m_BasePanel = PanelFactory.createEmptyPanel(
			1 );
	private String m_ModuleKey; // identifier of model that section will be drawn
	
	private double m_Sqrt2 = Math.sqrt(2.0);
	/**
	 * These limits are in slider units (tenths of a mm) and are derived from m_PixelSize in
	 * sliceChangePerformed.
	 */
	private int m_MinWidth;
	private int m_MaxWidth;
	private int m_MinThickness;
	private int m_MinDistance;

	/**
	 * Last values in mm set on or read from the sliders; the update methods compare against them
	 * and skip values that change nothing.
	 */
	private double m_CurrentThickness;
	private double m_CurrentDistance;
	private double m_CurrentWidth;

	public SectionSliceEditor( ActionController controller, String moduleKey )
	{
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		m_ValueFormat = new DecimalFormat( "00.0" );
		createPanel();
	}

	/**
	 * Dispatches on the event id. Ids 4, 11 and 12 act only when getChangeState() is false. Id 4
	 * refreshes all three sliders from the source whatever the event key is, while 11 and 12
	 * require the event key to equal this editor's module key and update only the distance or only
	 * the thickness.
	 */
	@Override
	public void sliceChangePerformed( SliceChangeEvent event )
	{
		int id = event.getID();
		boolean changeOn = event.getChangeState();

		// Example with pixel size 0.16 and data range max 500: min width (int)(16+0.5)=16 (1.6
		// mm), max width (int)(0.16*500*1.4142*10+0.5)=1131 (113.1 mm), min thickness and min
		// distance (int)(1.6+0.5)=2 (0.2 mm).
		if( id == 18 )
		{
			// Events with this id must come from a SliceModelPanoramic; any other source makes the
			// cast throw ClassCastException.
			SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
			m_PixelSize = sc.getPixelSize();
			m_MinWidth = ( int )( m_PixelSize*100.0+0.5);
			m_MaxWidth = ( int )( m_PixelSize*sc.getDataRangeMax()*Math.sqrt(2.0)*10.0+0.5);
			m_MinThickness = ( int )( m_PixelSize*10.0+0.5);
			m_MinDistance = ( int )( m_PixelSize*10.0+0.5);
		}
		else
		if( id == 4 )
		{
			if( !changeOn )
			{
				SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
				updateDistanceSlider( 
						sc.getDistance(m_ModuleKey) );
				updateWidthSlider( sc.getSectionWidth(m_ModuleKey) );
				updateThicknessSlider( sc.getThickness(m_ModuleKey) );
			}
		}
		else if( id == 12 )
		{
			if( !changeOn )
			{
				String moduleKey = event.getKey();
				// Events for other module keys are ignored; a null event key would throw
				// NullPointerException here.
				if( moduleKey.equals(m_ModuleKey) )
				{
					SliceModel sc = (SliceModel) event.getSource();
					double thickness = sc.getThickness(m_ModuleKey);
									
					updateThicknessSlider(thickness );
				}
			}
		}
		else if( id == 11 )
		{
			if( !changeOn )
			{
				String moduleKey = event.getKey();
				if( moduleKey.equals(m_ModuleKey) )
				{
					SliceModel sc = (SliceModel) event.getSource();
					double distance = sc.getDistance(m_ModuleKey);
					updateDistanceSlider(distance );
				}
			}
		}
	}

	/**
	 * Converts mm to slider tenths with rounding, e.g. 3.46 mm becomes (int)(34.6+0.5)=35. A value
	 * below m_MinDistance is raised to that minimum, and the stored distance is then set to the
	 * pixel size.
	 */
	private void updateDistanceSlider( double distance )
	{
		if (m_CurrentDistance != distance)
		{
			int sliderVal = (int) (distance * 10.0 + 0.5);
			if( sliderVal < m_MinDistance )
			{
				sliderVal = m_MinDistance;
				distance = m_PixelSize;
			}
			m_CurrentDistance = distance;
			// The listener is detached while the minimum and value are set so this programmatic
			// change does not call adjustDistance on the controller; it is attached again at the
			// end.
			m_SecDistanceSlider.removeChangeListener(m_SecDistanceSliderListener);
			m_SecDistanceSlider.setMinimum(m_MinDistance);
			m_SecDistanceSlider.setValue(sliderVal);
			// With an extent of 1, JSlider's model keeps value plus extent within the maximum of
			// 121, so the highest reachable distance value is 120, which is 12.0 mm.
			m_SecDistanceSlider.setExtent(1);
			m_SecDistanceValueLb.setText(StrTools.getSmallString( m_ValueFormat.format(m_CurrentDistance) ) );
			m_SecDistanceSlider.addChangeListener(m_SecDistanceSliderListener);
		}
	}

	/**
	 * Uses the same rounding, clamping and listener detaching as the distance update, without
	 * setting an extent; a clamped thickness is stored as the pixel size in mm.
	 */
	private void updateThicknessSlider( double thickness )
	{
		if( m_CurrentThickness != thickness )
		{
			int sliderVal = (int) ( thickness*10.0+0.5);
			if( sliderVal < m_MinThickness )
			{
				sliderVal = m_MinThickness;
				thickness = m_PixelSize;
			}
			m_CurrentThickness = thickness;
			m_ThicknessSlider.removeChangeListener( m_ThicknessSliderListener );
			m_ThicknessSlider.setMinimum(m_MinThickness);
			m_ThicknessSlider.setValue( sliderVal );
			m_ThicknessValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( m_CurrentThickness ) ) );
			m_ThicknessSlider.addChangeListener( m_ThicknessSliderListener );
		}
	}
	
	/**
	 * Also resets the maximum to m_MaxWidth. A width below the minimum is stored as ten pixel
	 * sizes, which is m_MinWidth expressed in mm, e.g. 1.6 mm for a pixel size of 0.16.
	 */
	private void updateWidthSlider( double width )
	{
		if( m_CurrentWidth != width )
		{
			int sliderVal = (int) ( width*10.0+0.5);
			if( sliderVal < m_MinWidth )
			{
				sliderVal = m_MinWidth;
				width = 10.0*m_PixelSize;
			}
			m_CurrentWidth = width;
			m_SecWidthSlider.removeChangeListener(m_WidthSliderListener);
			m_SecWidthSlider.setMinimum(m_MinWidth);
			m_SecWidthSlider.setMaximum(m_MaxWidth);
			m_SecWidthSlider.setValue(sliderVal);
			m_SecWidthSlider.setExtent(1);
			m_SecWidthValueLb.setText(StrTools.getSmallString( m_ValueFormat.format(m_CurrentWidth) ) );
			m_SecWidthSlider.addChangeListener(m_WidthSliderListener);
		}
	}
	
	/**
	 * Only stored here; the width listener reads it when a drag finishes.
	 */
	public void setInitialSectionState( boolean selected )
	{
		m_InitialSectionState = selected;
	}

	Color bg = LAFConstants.GREY5;
	
	/**
	 * creates the panel where the menu items are drawn.
	 */
	private void createPanel()
	{
		JPanel distPanel = PanelFactory.createEmptyPanel( 
				1 );
		
		distPanel.setBackground(bg);
		distPanel.setOpaque(false);

		// These initial labels and slider positions stay until the first update from the model
		// replaces them.
		m_SecDistanceValueLb = new JLabel(
				StrTools.getSmallString( m_ValueFormat.format(m_PixelSize) ) );
		m_SecDistanceSlider = new JSlider(
				SwingConstants.VERTICAL, 1, 121, 50 );
		ImageIcon distIcon = ResImg3D.loadIcon( "i_edit_sec_dist_red.png" );
		JLabel distIconlabel = new JLabel( distIcon );
		distIconlabel.setAlignmentX( Component.CENTER_ALIGNMENT );
		if( UITools.isInSmallYMode() )
			LayoutTools.setComponentSize( m_SecDistanceSlider, 20, 45 );
		else
			LayoutTools.setComponentSize( m_SecDistanceSlider, 20, 90 );
		m_SecDistanceSlider.setAlignmentX( Component.CENTER_ALIGNMENT );
		m_SecDistanceSlider.setBackground(bg);
		m_SecDistanceValueLb.setAlignmentX( Component.CENTER_ALIGNMENT );
		m_SecDistanceValueLb.setHorizontalAlignment( SwingConstants.CENTER );
		m_SecDistanceValueLb.setForeground(Color.white);
		distPanel.add( m_SecDistanceValueLb );
		JLabel mmLabel = new JLabel("mm");
		mmLabel.setFont(mmLabel.getFont().deriveFont(8.0f));
		mmLabel.setAlignmentX( Component.CENTER_ALIGNMENT );
		mmLabel.setForeground(Color.white);
		distPanel.add(mmLabel);
		distPanel.add( m_SecDistanceSlider );
		distPanel.add( distIconlabel ); 

		// Runs on every drag step; passing getValueIsAdjusting() delivers each intermediate
		// distance to the controller together with whether the drag is still in progress.
		m_SecDistanceSliderListener = new ChangeListener()
		{
			@Override
			public void stateChanged( ChangeEvent e)
			{
				m_CurrentDistance = 0.1*m_SecDistanceSlider.getValue();
				m_SecDistanceValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( m_CurrentDistance ) ) ); 
				if( m_Controller != null )
				{
					m_Controller.adjustDistance( m_CurrentDistance, 
							m_SecDistanceSlider.getValueIsAdjusting(),  m_ModuleKey );
				}
			}
		};
		m_SecDistanceSlider.addChangeListener(m_SecDistanceSliderListener);
		
		// A positive wheel rotation lowers the value by one tenth of a mm and a negative one
		// raises it; the step is applied only between the slider minimum and 120 and is sent as a
		// non-adjusting change.
		m_SecDistanceSlider.addMouseWheelListener(new MouseWheelListener()
		{
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe )
			{
				int value = m_SecDistanceSlider.getValue();
				if(mwe.getWheelRotation() > 0)
					value--;
				else if(mwe.getWheelRotation() < 0)
					value++;
				if( value >= m_SecDistanceSlider.getMinimum() && value < 121 )
				{
					m_CurrentDistance = 0.1*(double)value;
					m_SecDistanceSlider.setValue( value );
					m_SecDistanceValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( m_CurrentDistance ) ) );
					m_Controller.adjustDistance( m_CurrentDistance, false,  m_ModuleKey );
				}
			}
		});
		
		// ----- section thickness control --------------------------------
		
		JPanel thickPanel = PanelFactory.createEmptyPanel( 
				1 );
		thickPanel.setBackground(bg);
		m_ThicknessValueLb = new JLabel(
				StrTools.getSmallString(
						m_ValueFormat.format( m_PixelSize*40.0 ) ) );
		m_ThicknessSlider = new JSlider(
				SwingConstants.VERTICAL, 1, 50, 9 );
		ImageIcon thicknessIcon = ResImg3D.loadIcon( "i_edit_layer_thickness_red.png" );
		JLabel thickIconlabel = new JLabel( thicknessIcon );
		thickIconlabel.setAlignmentX( Component.CENTER_ALIGNMENT );
		if( UITools.isInSmallYMode() )
			LayoutTools.setComponentSize( m_ThicknessSlider, 20, 45 );
		else
			LayoutTools.setComponentSize( m_ThicknessSlider, 20, 90 );
		m_ThicknessSlider.setAlignmentX( Component.CENTER_ALIGNMENT );
		m_ThicknessSlider.setBackground(bg);
		m_ThicknessValueLb.setAlignmentX( Component.CENTER_ALIGNMENT );
		m_ThicknessValueLb.setHorizontalAlignment( SwingConstants.CENTER );
		m_ThicknessValueLb.setForeground(Color.WHITE);
		thickPanel.add( m_ThicknessValueLb );
		JLabel thickMmLabel = new JLabel("mm");
		thickMmLabel.setFont(mmLabel.getFont().deriveFont(8.0f));
		thickMmLabel.setAlignmentX( Component.CENTER_ALIGNMENT );
		thickMmLabel.setForeground(Color.WHITE);
		thickPanel.add(thickMmLabel);
		thickPanel.add( m_ThicknessSlider );
		thickPanel.add( thickIconlabel );

		// Unlike distance, thickness reaches the controller only when the drag ends, while the
		// label follows every step.
		m_ThicknessSliderListener = new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				double thickness = 0.1*m_ThicknessSlider.getValue();
				m_ThicknessValueLb.setText(	StrTools.getSmallString( m_ValueFormat.format( thickness ) ) ); 

				if( !m_ThicknessSlider.getValueIsAdjusting() )
				m_Controller.adjustThickness( thickness, 
						false,  m_ModuleKey );
			}
		};

		m_ThicknessSlider.addChangeListener( m_ThicknessSliderListener );
		
		// Same wheel stepping as the distance slider, bounded by the slider minimum and 50, i.e.
		// 5.0 mm.
		m_ThicknessSlider.addMouseWheelListener(new MouseWheelListener()
		{
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe )
			{
				int value = m_ThicknessSlider.getValue();
				if(mwe.getWheelRotation() > 0)
					value--;
				else if(mwe.getWheelRotation() < 0)
					value++;
				if( value >= m_ThicknessSlider.getMinimum() && value < 51 )
				{
					int thickness = value;
					m_CurrentThickness = 0.1*(double)value;
					m_ThicknessSlider.setValue( thickness );
					m_ThicknessValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( m_CurrentThickness ) ) );
					m_Controller.adjustThickness( m_CurrentThickness, false, m_ModuleKey );
				}
			}
		});
			
		// ----- section width control --------------------------------
		
		JPanel widthPanel = PanelFactory.createEmptyPanel( 
				1 );
		widthPanel.setBackground(bg);
		
		m_SecWidthValueLb = new JLabel(
				StrTools.getSmallString( m_ValueFormat.format( 16 ) ) );
		m_SecWidthSlider = new JSlider(
				SwingConstants.VERTICAL, 1, 701, 160 );
		ImageIcon widthIcon = ResImg3D.loadIcon( "i_edit_sec_width_red.png" );
		JLabel widthIconlabel = new JLabel( widthIcon );
		widthIconlabel.setAlignmentX( Component.CENTER_ALIGNMENT );
		if( UITools.isInSmallYMode() )
			LayoutTools.setComponentSize( m_SecWidthSlider, 20, 45 );
		else
			LayoutTools.setComponentSize( m_SecWidthSlider, 20, 90 );
		m_SecWidthSlider.setAlignmentX( Component.CENTER_ALIGNMENT );
		m_SecWidthSlider.setBackground(bg);
		m_SecWidthValueLb.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_SecWidthValueLb.setHorizontalAlignment(SwingConstants.CENTER );
		m_SecWidthValueLb.setForeground(Color.WHITE);
		widthPanel.add( m_SecWidthValueLb );
		JLabel widthMmLabel = new JLabel("mm");
		widthMmLabel.setFont(mmLabel.getFont().deriveFont(8.0f));
		widthMmLabel.setAlignmentX( Component.CENTER_ALIGNMENT );
		widthMmLabel.setForeground(Color.WHITE);
		widthPanel.add(widthMmLabel);
		widthPanel.add( m_SecWidthSlider );
		widthPanel.add( widthIconlabel );

		// Each step shows all sections, then applies the width; once the drag ends, visibility
		// switches back to m_InitialSectionState, so all sections are forced visible only while
		// the slider is being dragged.
		m_WidthSliderListener = new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				double width = 0.1*m_SecWidthSlider.getValue();
				m_SecWidthValueLb.setText(	StrTools.getSmallString( m_ValueFormat.format( width ) ) ); 
				if( m_Controller != null )
				{
					// show all sections while the width is adjusted
					m_Controller.showAllSections( m_ModuleKey, true  );
					// do width adjustment
					m_Controller.adjustSectionWidth( m_ModuleKey, width,
							m_SecWidthSlider.getValueIsAdjusting() );
					// turn all sections again on/off depending initial value
					if( !m_SecWidthSlider.getValueIsAdjusting() )
						m_Controller.showAllSections( m_ModuleKey, 
								m_InitialSectionState  );
				}
			}
		};
		m_SecWidthSlider.addChangeListener( m_WidthSliderListener );
		
		// Wheel steps are bounded by the slider minimum and 700, i.e. 70.0 mm.
		m_SecWidthSlider.addMouseWheelListener(new MouseWheelListener()
		{
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe )
			{
				int value = m_SecWidthSlider.getValue();
				if(mwe.getWheelRotation() > 0 )
					value--;
				else if(mwe.getWheelRotation() < 0)
					value++;
				if( value >= m_SecWidthSlider.getMinimum() && value < 701 )
				{
					m_CurrentWidth = 0.1*(double)value;
					m_SecWidthValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( m_CurrentWidth ) ) );
					m_SecWidthSlider.setValue( value );
					if( m_Controller != null )
						m_Controller.adjustSectionWidth( 
								m_ModuleKey, m_CurrentWidth, false );
				}
			}
		});
		
		// ----------------------------------------------------------------------------
		// main panel alignment
		JPanel panel = PanelFactory.createEmptyPanel(
				0 );
		// The three control panels are added in the order distance, width, thickness.
		panel.setBackground(bg);
		panel.add( distPanel );
		panel.add( widthPanel );
		panel.add( thickPanel );
		// put these three control panels in base panel
		m_BasePanel.add( panel );
		// adjust layout size
		m_BasePanel.setBackground(bg);
		m_BasePanel.setAlignmentX( Component.CENTER_ALIGNMENT );
		if( UITools.isInSmallYMode() )
			LayoutTools.setComponentSize( m_BasePanel, 150, 105 );
		else
			LayoutTools.setComponentSize( m_BasePanel, 150, 150 );
	}

	/**
	 * Offers the base panel that is finally used
	 */
	public JPanel getPanel()
	{
		return m_BasePanel;
	}
	
}
