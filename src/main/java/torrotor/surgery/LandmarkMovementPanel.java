/*
 * Shows one landmark as a row of five equal cells: a short label taken from the landmark's name,
 * then four text fields for total, right, posterior and up distances. updateValues fills the
 * fields by looking up two transformed positions of the landmark that differ only in the last flag
 * passed to SurgeryOperators. It shows the straight-line distance between them and the signed
 * difference on each axis, rounded to one decimal. setSelected switches all four fields between
 * white-on-black and black-on-white.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.vecmath.Point3d;

import org.apache.commons.math3.util.Precision;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public class LandmarkMovementPanel extends JPanel
	{
	private AnatomicLandmark landmark_;
	
	/**
	 * Width comes from the constructor and height is fixed at 30; it serves as both preferred and
	 * maximum size, and a fifth of its width sizes the label cell.
	 */
	private Dimension dim_;
	
	private RxTextField m_Total;
	private RxTextField m_Right;
	private RxTextField m_Post;
	private RxTextField m_Up;
	
	private JPanel m_TotalPanel;
	private JPanel m_RightPanel;
	private JPanel m_PostPanel;
	private JPanel m_UpPanel;
	
	private boolean isSelected_=false;
	
	private boolean isEditable_=true;
	
	public LandmarkMovementPanel( AnatomicLandmark landmark,int width,boolean editable )
		{
		
		landmark_=landmark;
		dim_=new Dimension();
		dim_.width=width;
		dim_.height=30;
		isEditable_=editable;
		
		setLayout( new BoxLayout( this, BoxLayout.X_AXIS) );
		setAlignmentY( JComponent.TOP_ALIGNMENT );
		setAlignmentX( JComponent.LEFT_ALIGNMENT );
		setPreferredSize( dim_ );
		setMaximumSize( dim_ );
		// This CENTER_ALIGNMENT call replaces the LEFT_ALIGNMENT set three lines above, so the
		// panel ends up centred on X.
		setAlignmentX( JPanel.CENTER_ALIGNMENT );
		setOpaque( false );
		
		JPanel panel=createPanel();
		add( panel );
		
		}
	
	public AnatomicLandmark getLandmark()
		{
		return landmark_;
		}
	
	private JPanel createPanel()
		{
		JPanel panelInput=new JPanel();
		panelInput.setAlignmentX( JPanel.CENTER_ALIGNMENT );
		panelInput.setAlignmentY( JPanel.TOP_ALIGNMENT );
		// One row of five equal cells, filled in order: the label, then the total, right,
		// posterior and up fields.
		panelInput.setLayout( new GridLayout( 1,5,0,0 ) );
		panelInput.setOpaque( false );
		
		//-----------------------------------------------------------------------------------------------------------------------------
		//Create Output fields
		m_Total=new RxTextField( 4,5 );
		// Each field starts at zero in the spinner panel's shared format and is editable only if
		// the constructor's editable flag was true.
		m_Total.setMaxLength( 8 );
		m_Total.setEditable( isEditable_ );
		m_Total.setText( SurgerySpinnerPanel.spinnerFormat.format( 0.0 ) );
		
		m_Right=new RxTextField( 4,5 );
		m_Right.setMaxLength( 8 );
		m_Right.setEditable( isEditable_ );
		m_Right.setText( SurgerySpinnerPanel.spinnerFormat.format( 0.0 ) );
		
		m_Post=new RxTextField( 4,5 );
		m_Post.setMaxLength( 8 );
		m_Post.setEditable( isEditable_ );
		m_Post.setText( SurgerySpinnerPanel.spinnerFormat.format( 0.0 ) );
		
		m_Up=new RxTextField( 4,5 );
		m_Up.setMaxLength( 8 );
		m_Up.setEditable( isEditable_ );
		m_Up.setText( SurgerySpinnerPanel.spinnerFormat.format( 0.0 ) );
		
		
		//-----------------------------------------------------------------------------------------------------------------------------
		//Create panel around the Output fields
		m_TotalPanel=addOutputPanel( m_Total );
		m_RightPanel=addOutputPanel( m_Right );
		m_PostPanel=addOutputPanel( m_Post );
		m_UpPanel=addOutputPanel( m_Up );
		//-----------------------------------------------------------------------------------------------------------------------------
		//Create Landmark Label element

		String text=landmark_.getName();
		// Only the text between the first "(" and the first ")" is kept, so "Menton (Me)" becomes
		// "Me".
		if( text.contains( "(" ) && text.contains( ")" ) )
			{
			int p1=text.indexOf( "(" );
			int p2=text.indexOf( ")" );
			text=text.substring( p1+1,p2 );
			}

		// Names of up to five characters are kept whole; longer ones are cut to their first four,
		// so "Pogonion" becomes "Pogo".
		if( text.length()>5 )
			{
			text=text.substring( 0,4 );
			}

		JLabel label=new JLabel( text );
		Dimension labelDim=label.getPreferredSize();
		// For a panel width of 250 the label cell is 50 pixels wide; the height stays at the
		// label's own preferred height.
		labelDim.width=(int)( dim_.width/5.0 );
		label.setSize( labelDim );
		JPanel labelPanel=PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		labelPanel.setOpaque( true );
		labelPanel.setBackground( new Color( 25,25,40 ) );
		labelPanel.setForeground( Color.WHITE );
		labelPanel.setPreferredSize( labelDim );
		labelPanel.setMaximumSize( labelDim );
		labelPanel.add( label );
		PanelFactory.setDockedLookAndFeel( labelPanel );
		
		//-----------------------------------------------------------------------------------------------------------------------------
		//Add elements to panel		
		panelInput.add( labelPanel );
		panelInput.add( m_TotalPanel );
		panelInput.add( m_RightPanel );
		panelInput.add( m_PostPanel );
		panelInput.add( m_UpPanel );
		//-----------------------------------------------------------------------------------------------------------------------------
		
		return panelInput;
		}

	private JPanel addOutputPanel( final RxTextField textField )
		{
		// On Enter, the field's parsed value is written straight back, so the typed text is
		// replaced by whatever setDoubleValue renders for that value.
		textField.addActionListener( new ActionListener()
			{
			@Override
			public void actionPerformed( ActionEvent e )
				{
				Double d=textField.getDoubleValue();
				textField.setDoubleValue( d );
				}
			} );

		JPanel panel=PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		panel.setOpaque( true );
		panel.setBackground( Color.BLACK );
		panel.setForeground( Color.WHITE );
		panel.add( textField );
		PanelFactory.setDockedLookAndFeel( panel );

		return panel;

		}

	public void updateValues( CBoneSegment ownerSegment )
		{
		// Undefined landmarks, and cases where either position can't be computed, return early and
		// leave the fields showing their previous text.
		if( landmark_.isUndefined() ) return;
		
		// Both lookups differ only in the last flag, and the displacement is measured from p1 to
		// p2.
		Point3d p1=SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark( landmark_, ownerSegment, true, false );
		Point3d p2=SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark( landmark_, ownerSegment, true, true );
		
		if( p1==null || p2==null ) return;

		// total is the Euclidean distance and is never negative; the per-axis differences keep
		// their sign.
		double total = p1.distance( p2 );
		double dx=p2.x-p1.x;
		double dy=p2.y-p1.y;
		double dz=p2.z-p1.z;

		// The value is rounded to one decimal first, and "##.#" drops a trailing zero: dx = -3.04
		// rounds to -3.0 and shows as "-3", while 12.349 shows as "12.3".
		DecimalFormat distFormat = new DecimalFormat("##.#");

		String totalStr=distFormat.format( Precision.round( total,1 ) );
		String dxStr=distFormat.format( Precision.round( dx,1 ) );
		String dyStr=distFormat.format( Precision.round( dy,1 ) );
		String dzStr=distFormat.format( Precision.round( dz,1 ) );

		// x goes to the right field, y to the posterior field and z to the up field.
		m_Total.setText( totalStr );
		m_Right.setText( dxStr );
		m_Post.setText( dyStr );
		m_Up.setText( dzStr );
		
		}
	
	public boolean isSelected()
		{
		return isSelected_;
		}
	
	public void setSelected( boolean value )
		{
		isSelected_=value;
		// Only the four text fields change colour; the label cell keeps its own colours.
		updateBackgroundColor( isSelected_ );
		}
	
	private void updateBackgroundColor(boolean isSelected)
		{
		// Fields turn opaque on selection, and the else branch does not set them back to
		// non-opaque.
		if( isSelected )
			{
			m_Total.setBackground( Color.WHITE );
			m_Total.setForeground( Color.BLACK );
			m_Total.setOpaque( true );
			
			m_Right.setBackground( Color.WHITE );
			m_Right.setForeground( Color.BLACK );
			m_Right.setOpaque( true );
			
			m_Post.setBackground( Color.WHITE );
			m_Post.setForeground( Color.BLACK );
			m_Post.setOpaque( true );
			
			m_Up.setBackground( Color.WHITE );
			m_Up.setForeground( Color.BLACK );
			m_Up.setOpaque( true );
		
			}
		else
			{
			m_Total.setBackground( Color.BLACK );
			m_Total.setForeground( Color.WHITE );
			
			m_Right.setBackground( Color.BLACK );
			m_Right.setForeground( Color.WHITE );
			
			m_Post.setBackground( Color.BLACK );
			m_Post.setForeground( Color.WHITE );
			
			m_Up.setBackground( Color.BLACK );
			m_Up.setForeground( Color.WHITE );
			}
		}
	
	
	}
