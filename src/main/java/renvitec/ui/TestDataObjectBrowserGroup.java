/*
 * Builds a Swing list of annotations, with one row for each annotation whose isDrawAnnotation() is
 * true, plus a header tool row. updateAnnotations fills m_Annotations so that each row's element
 * id is its index into that array. Every callback that receives an element id (select, delete,
 * colour change) uses it to reach the annotation, and deletions are handed to MainImageFrame.
 * m_CurrentId holds the annotation number of the row shown in bold, and updateSelectState keeps
 * the rows in step with it. createTestSet and main fill a standalone window with generated
 * annotations.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.ui.CAnnotationDescription;
import belsatec.ui.ImageControl;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.PanelFactory;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.typesg.Annotation;

public class TestDataObjectBrowserGroup extends ObjectSelectionGroup
{
	/**
	 * The array is sized to the whole input table, but only draw annotations are stored, from slot
	 * 0 upwards. With 13 inputs of which 3 are skipped, slots 10 to 12 stay null.
	 */
	private CAnnotation[] m_Annotations;
    /**
     * Holds an annotation number, not an element index; null means no row is bold.
     */
    private Integer m_CurrentId = null;

	private DecimalFormat m_TreeDigitFormat = new DecimalFormat( "0.000" );
    private Frame m_Parent;
    private ImageControl m_ImageControl;

    // =============================================================================
    public TestDataObjectBrowserGroup( Frame parent, int maxWidth )
    {
        super( parent, maxWidth, Color.WHITE );
        m_Parent = parent;
    }

	// =============================================================================
	@Override
	protected void createToolPanels()
	{
		RxLogWriter.LOG.debug( "TestDataObjectBrowserGroup::createToolPanels()" );
		// The header element gets its own panel, which goes into m_ToolPanel, which in turn is
		// added to the base panel.
		m_ToolElement = new ObjectSelectionElement( this, m_MaxWidth );
		m_ToolElement.showDeleteButton( true );
		m_ToolElement.showEyeButton( true );
        m_ToolElement.createToolPanel( "TestDataObjectBrowserGroup" );
        m_ToolPanel.add( m_ToolElement.getBasePanel() );
		m_BasePanel.add( m_ToolPanel );
		m_BasePanel.setOpaque( false );
	}

	// =============================================================================
    // Update annotations
	public void updateAnnotations( Hashtable<Integer, CAnnotation> annotations )
	{
		// A null table keeps the previous array and row groups unchanged.
		if( annotations == null )
		{
            RxLogWriter.LOG.debug( "TestDataObjectBrowserGroup::updateAnnotations - null" );
			return;
		}
		m_Annotations = new CAnnotation[annotations.size()];

		// Replacing the map drops every earlier row; the new groups take effect through the
		// inherited updateElements call at the end.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
        double pixelSize = 0.2;
        boolean show = false;

		String name = null;
		String groupKey = "default";
		int i = 0;
		Vector<ObjectSelectionElement> elements;

		RxLogWriter.LOG.debug( "TestDataObjectBrowserGroup::updateAnnotations: size: " + annotations.size() );
		// Hashtable enumeration order is not key order, so element ids follow the enumeration and
		// need not match annotation numbers.
		Enumeration e = annotations.keys();
		CAnnotation annotation = null;
		while( e.hasMoreElements() )
		{
			Integer k = (Integer)e.nextElement();
			annotation = annotations.get( k );
			
			RxLogWriter.LOG.debug( "ADD: " + annotation.toString() );
			
			// Only draw annotations get a slot and a row, and i advances only for them, so element
			// ids run densely from 0 to n-1.
			boolean isDrawAnno = annotation.isDrawAnnotation();
			if(isDrawAnno==true)
			{
				// Every row goes into the single "Draw" group; setting groupKey to null in the
				// else branch does not affect later rows, because this branch sets it again.
				groupKey = "Draw";
				m_Annotations[i] = annotation;
				
				name = getDesc( annotation );
		        ObjectSelectionElement element = new ObjectSelectionElement( this, m_MaxWidth );

		        // The id i given to the row is the number that callbacks later pass back and use
		        // as the index into m_Annotations.
		        element.createBasicElementPanel( i, name, annotation.getColor() );

				element.showDeleteButton( true );
		        
				if( m_ElementGroups.containsKey( groupKey ) )
				{
					elements = m_ElementGroups.get( groupKey );
				}
				else
				{
					elements = new Vector<ObjectSelectionElement>();
					m_ElementGroups.put( groupKey, elements );
				}
				elements.add( element );
				// The vector is re-sorted by the elements' natural order after each add; lookups
				// still work because each element keeps its own id.
				Collections.sort( elements );
				i++;
			}
			else
			{
				RxLogWriter.LOG.debug( "TestDataObjectBrowserGroup::updateAnnotations: skipped, not plain anno: " +
										annotation.toStringShort() );
				groupKey = null;
			}
		}
		updateElements( false, false);
		updateSelectState();
	}

	// =============================================================================
    public String getDesc( CAnnotation cann )
	{
        	// Label is the CAnnotationDescription text, then the annotation's own text in quotes
        	// if present, then any type-12 texts in parentheses. For example, description "X",
        	// text "abc" and children texts "1.2" and "mm" give "X 'abc'  (1.2 mm)".
        	Annotation m_Annotation = cann.getAnnotation();
        	int annoType = m_Annotation.getAnnotationType();
		String type = "";
        	String value = "";
        	String desc = "";

		// Only entries whose type equals 12 and whose text is non-null contribute, each followed
		// by a space separator.
		if( cann.getMeasurementTextAnnotations() != null )
		{
            LinkedList<CAnnotation> list = cann.getMeasurementTextAnnotations();
            for( CAnnotation ann : list )
            {
                if( ann != null && ann.getType() == 12 )
                {
                    String measText = ann.getText();
                    if( measText != null )
                        value+= measText + " ";
                }
            }
		}

        // Trimming removes the trailing separator left by the loop.
        value = value.trim();

        if( cann.getChildren() != null )
        {
            LinkedList<CAnnotation> list = cann.getChildren();
            for( CAnnotation ann : list )
            {
                if( ann != null && ann.getType() == 12 )
                {
                    String measText = ann.getText();
                    if( measText != null )
                        value+= measText + " ";
                }
            }
        }

        value = value.trim();

		type += CAnnotationDescription.getAnnoDesc( cann );
		desc += type;

        if( cann.getText() != null )
        {
            desc += " '" + cann.getText() + "' ";
        }
        
        // The parenthesised part is added only when at least one type-12 text was collected.
        if( value != null && !value.isEmpty() )
        {
            desc += " (" + value + ")";
        }
        
		return desc;
	}

	// =============================================================================
    // Update element update, only changes appear
    public void setCurrentId( Integer id )
    {
        // The argument is an annotation number; updateSelectState maps it to a row and re-bolds.
        m_CurrentId = id;
        updateSelectState();
    }
        
	// =============================================================================
    // Update element update, only changes appear, become bold
    protected void updateSelectState()
    {
        // Nothing to do before the first successful updateAnnotations.
        if( m_Annotations == null ) return;

        // With no current id, -1 matches no row (ids start at 0), so the loop below clears bold on
        // every row.
        int elementId = -1;
        if( m_CurrentId != null )
        {
            // Example: if m_CurrentId is 5 and the annotation numbered 5 sits in slot 2, the row
            // with id 2 becomes bold.
            for( int i = 0 ; i < m_Annotations.length ; i++ )
            {
                if( m_Annotations[i] != null )
                {
                    int annoNum = m_Annotations[i].getAnnotationNumber();
                    if( annoNum == m_CurrentId.intValue() )
                    {
                        elementId = i;
                        break;
                    }
                }
            }
            // An id that no stored annotation carries leaves the previous bold state as it was.
            if( elementId < 0 )
            {
                return; // return without selection
            }
        }
        
        for( Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet() )
        {
            Vector<ObjectSelectionElement> elements = entry.getValue();

            for( ObjectSelectionElement obe : elements )
            {
                if( obe.getId() == elementId )
                {
                    obe.setBoldText( true );
                }
                else
                {
                    obe.setBoldText( false );
                }
            }
        }
    }
            
	// =============================================================================
    // Show selected elements, annotations toggle selected state
	@Override
	public void elementSelected( int elementId, int clickCount )
	{
		RxLogWriter.LOG.debug( "elementSelected() elementId: " + elementId );

		// The range check rejects ids outside the array; the null check below covers the unused
		// trailing slots.
		if( elementId < 0 || elementId > m_Annotations.length-1 ) return;
        CAnnotation canno = m_Annotations[elementId];

        if( canno == null ) return;

        int id = canno.getAnnotationNumber();
        // Clicking the bold row again clears the current id; clicking any other row makes it
        // current.
        if( m_CurrentId != null && m_CurrentId.intValue() == id )
        {
            m_CurrentId = null;
        }
        else
        {
            m_CurrentId = canno.getAnnotationNumber();
        }
        updateSelectState();

        // The annotation's own selected flag flips on every click, separately from the bold state.
        canno.setSelected( !canno.isSelected() );
        RxLogWriter.LOG.debug( "elementSelected: CANN " + canno.toStringShort() );

		// The main panel is repainted so the image shows the new selection.
		if( m_MainImageFrame != null )
		{
			m_MainImageFrame.getMainPanel().repaint();
		}
	}

	// =============================================================================
    // Get list of checked annotations
	protected LinkedList<CAnnotation> getSelectedList()
	{
        // Rows are chosen by checkbox state, not by bold state or CAnnotation.isSelected; the
        // order follows map iteration, then vector order.
        LinkedList<CAnnotation> list = new LinkedList<CAnnotation>();

		for( Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet() )
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for( ObjectSelectionElement obe : elements )
			{
				if( obe.isCheckboxSelected() == true )
				{
					CAnnotation canno = m_Annotations[obe.getId()];

					list.add( canno );
				}
			}
		}
		
        return list;
	}
        
	// =============================================================================
    // Delete selected annotations
	@Override
	public void deleteSelected()
	{
		LinkedList<CAnnotation> listToDelete = getSelectedList();
		
		if( m_MainImageFrame != null )
		{
			// The main frame does the deletion; this method changes neither m_Annotations nor the
			// rows.
			m_MainImageFrame.onDeleteAnnotations( m_ImageControl, listToDelete, false );
		}
		// The header row is unchecked once the action is done.
		m_ToolElement.setSelected( false );
	}

	// =============================================================================

	@Override
	public void deleteElement( int elementId, int elementType )
	{
		RxLogWriter.LOG.debug( "deleteElement : " + elementId + " type:" + elementType );
		if( m_MainImageFrame != null )
		{
			// Bounds are checked only when a main frame is set; the single annotation is wrapped
			// in a list to reuse the batch delete call. elementType is only logged.
			if( elementId < 0 || elementId > m_Annotations.length-1 ) return;
			CAnnotation canno = m_Annotations[elementId];

            LinkedList<CAnnotation> list = new LinkedList<CAnnotation>();

            list.add( canno );
            m_MainImageFrame.onDeleteAnnotations( m_ImageControl, list, false );
		}
	}

	// =============================================================================
	// Update element update
	@Override
	public void elementColorChanged( int elementId, Color newColor, int objectType )
	{
		if( elementId < 0 || elementId > m_Annotations.length-1 ) return;

		RxLogWriter.LOG.debug( "elementColorChanged : " + elementId + " type:" + objectType );
		
		// Only the annotation object receives the new colour; objectType is only logged.
		CAnnotation oldCanno = m_Annotations[elementId];
		oldCanno.setColor( newColor );
	}

	// =============================================================================
	@Override
	public void eyeSelected( boolean selected )
	{
		RxLogWriter.LOG.debug( "TestDataObjectBrowserGroup::eyeSelected" );
		if( m_MainImageFrame != null )
		{
		}
	}

	// =============================================================================
    // Update selected annotations
	@Override
	public void colorOfSelectedChanged( Color newColor )
	{
		RxLogWriter.LOG.debug( "colorOfSelectedChanged" );
		
		for( Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet() )
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for( ObjectSelectionElement obe : elements )
			{
				if( obe.isCheckboxSelected() == true )
				{
					int elementId = obe.getId();
					// Rows whose id falls outside the array are ignored.
					if( elementId >= 0 && elementId <= m_Annotations.length-1 )
					{
						CAnnotation oldCanno = m_Annotations[elementId];

						oldCanno.setColor( newColor );
					}
				}
			}
		}
		// The header row is unchecked after the colours are applied.
		m_ToolElement.setSelected( false );
	}

	// =============================================================================
	@Override
	public void onElementProperties( int elementId, int type )
	{
		RxLogWriter.LOG.debug( "onElementProperties : " + elementId + " type:" + type );
	}

	// =============================================================================
	@Override
	public void onUpButton( int elementId )
	{
		RxLogWriter.LOG.debug( "onUpButton : " + elementId );
	}

	// =============================================================================
	@Override
	public void onDownButton( int elementId )
	{
		RxLogWriter.LOG.debug( "onDownButton : " + elementId );
	}

	// =============================================================================
	@Override
	public void toolDoubleClicked()
	{
		// Inherited handling runs first, then the event is logged.
		super.toolDoubleClicked();
		RxLogWriter.LOG.debug( "toolDoubleClicked" );
	}

	// =============================================================================
	JPanel m_ObjectBrowserPanel = null;
	/**
	 * Both panels stay null until createObjectBrowserGroup runs.
	 */
	JPanel m_ObjectBrowserLabelPanel = null;
	private PanelFiFo m_PanelFiFo;
	private MainImageFrame m_MainImageFrame;
	/**
	 * the index to place the object browser in the fifo
	 */
	protected int m_fifoIndex = -1;

	public JPanel getObjectBrowserPanel()
	{
		return m_ObjectBrowserPanel;
	}

	public JPanel getObjectBrowserLabelPanel()
	{
		return m_ObjectBrowserLabelPanel;
	}
	
	private JLabel m_ObjectBrowserLabel;
	// =============================================================================
	public void setFifoPanel( PanelFiFo fifo )
	{
		m_PanelFiFo = fifo;
		if( m_PanelFiFo != null )
		{
			// Registers whatever m_ObjectBrowserPanel, m_ObjectBrowserLabel and m_fifoIndex hold
			// at this moment, so they must be set before this call to be registered.
			int index = m_PanelFiFo.addElement( m_fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabel,
														null, true );
			RxLogWriter.LOG.debug( "\nTestDataObjectGroup::setFifoPanel()  index: " + index );
		}
	}

	// =============================================================================
	public void setFifoIndex( int fifo )
	{
		m_fifoIndex = fifo;
	}

	// =============================================================================
	public void setMainImageFrame( MainImageFrame mainFrame )
	{
		m_MainImageFrame = mainFrame;
	}

	// =============================================================================
	public void createObjectBrowserGroup()
	{
		// The inherited base panel, holding the header and rows, is wrapped in a vertical panel so
		// the whole group can be placed elsewhere.
		JPanel basePanel = getBasePanel();

		m_ObjectBrowserPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		m_ObjectBrowserPanel.add( basePanel );
		m_ObjectBrowserPanel.setOpaque( false );

		m_ObjectBrowserPanel.setAlignmentX( Component.CENTER_ALIGNMENT );
		m_ObjectBrowserPanel.setVisible( true );

		m_ObjectBrowserLabelPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		m_ObjectBrowserLabelPanel.setOpaque( false );
                
		// The group is filled with the generated test annotations; updateElements then refreshes
		// the rows again.
		updateAnnotations( createTestSet() );

		updateElements( false, false );
	}

	// ========================================================================= M A I N =============================================================

	public static void main( String[] args )
	{
		// Opens a standalone window showing the label panel above the browser panel.
		final PanelFiFo fifo = new PanelFiFo();
		JFrame frame = new JFrame( "AnnotationObjectBrowserGroup test" );
		TestDataObjectBrowserGroup br = new TestDataObjectBrowserGroup( frame, 300 );
		
	    br.setFifoPanel( fifo );
	    br.createObjectBrowserGroup();
	    br.setFifoIndex( 1 );
        // A second test set replaces the rows built by createObjectBrowserGroup.
        br.updateAnnotations( br.createTestSet() );

	    JPanel panel = new JPanel();
	    panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );
	    panel.add( br.getObjectBrowserLabelPanel() );
	    panel.add( br.getObjectBrowserPanel() );

	    frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
	    frame.getContentPane().add( panel, BorderLayout.CENTER );
	    frame.pack();
	    frame.setVisible( true );
	}
        
	/**
	 * Builds 13 annotations keyed 0 to 12: three made with constructor arguments 1000 and 20 with
	 * length texts, and ten with 1000 and 11 with numbered texts. Whether each one gets a row
	 * depends on isDrawAnnotation.
	 */
	public Hashtable<Integer, CAnnotation> createTestSet()
	{
            // 1. Simple measurement annotation
            CAnnotation ann1 = new CAnnotation( 1000, 20 );
            ann1.setText( "Test Length: 10.1" );
            CAnnotation ann2 = new CAnnotation( 1000, 20 );
            ann2.setText( "Test Length: 20.2" );
            CAnnotation ann3 = new CAnnotation( 1000, 20 );
            ann3.setText( "Test Length: 300.3" );
            CAnnotation annos[] = new CAnnotation[3];
            annos[0] = ann1;
            annos[1] = ann2;
            annos[2] = ann3;
            Hashtable<Integer, CAnnotation> annotations = new Hashtable<Integer, CAnnotation>();
            int anncount = 0;
            for( CAnnotation a : annos )
            {
                // Each annotation number equals its key, so setCurrentId and the list overload of
                // updateAnnotations find the annotation by that number.
                a.setAnnotationNumber( anncount );
                annotations.put( anncount++, a );
            }
            for( int i=0; i < 10 ; i++ )
            {
                CAnnotation ann = new CAnnotation( 1000, 11 );
                ann.setText( "Test text:" + i );
                ann.setAnnotationNumber( anncount );
                annotations.put( anncount++, ann );
            }
            return annotations;
	}
        
	public void updateAnnotations( LinkedList<CAnnotation> annos )
	{
            // Keys are annotation numbers, so for a duplicate number the later annotation replaces
            // the earlier one. A null list gives an empty table, which clears every row instead of
            // being ignored.
            Hashtable<Integer, CAnnotation> annotations = new Hashtable<Integer, CAnnotation>();

        	if( annos != null )
        	{
                for( CAnnotation ann : annos )
                {
                    annotations.put( ann.getAnnotationNumber(), ann );
                }
        	}
        	
            updateAnnotations( annotations );
	}

}
