/*
 * Describes a menu column that may hold buttons, separators and popups; it renders its visible
 * children in a vertical box padded by 2-pixel struts inside a horizontal box, which is added to
 * the parent component.
 */
package sytavio.menueditor;

import java.awt.Image;

import javax.swing.Box;
import javax.swing.JComponent;

import sytavio.auxs.AuxStuff;
import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;

public class ColumnDesc extends Descriptor
{
    private static final long serialVersionUID = 2L;
    private static final String XML_NAME = "column";
    private static Image m_Icon = ResDR.loadIcon( "i_me_column.gif" ).getImage();

    public ColumnDesc()
    {
    }

    public Image getNodeIcon()
    {
        return m_Icon;
    }


    public boolean canInsert( Object t )
    {
        // Both a Class and an instance are accepted, and exact class equality is used, so
        // subclasses are rejected.
        if( !(t instanceof Class) )
        {
            t = t.getClass();
        }
        return (t.equals( ButtonDesc.class )) || (t.equals( SeparatorDesc.class ))
            || (t.equals( PopupDesc.class ));
    }


    public void createComponent( DentalRecord dr, Descriptor fatherDescriptor, JComponent fatherComponent,
        boolean inPlanTab, boolean highLevel, boolean inProgress, boolean inScheduling )
    {
        JComponent t = AuxStuff.createVerticalBox();
        JComponent c = AuxStuff.createHorizontalBox();
        c.add( Box.createHorizontalStrut( 2 ) );
        c.add( t );
        c.add( Box.createHorizontalStrut( 2 ) );
        createChildren( dr, this, t, inPlanTab, highLevel, inProgress, inScheduling );
        fatherComponent.add( c );
    }


    public ColumnDesc( String name, DragableNode... children )
    {
        super( name, children );
    }


    public ColumnDesc( DragableNode root )
    {
        // The root argument is not used; a new column just gets a default name.
        super( "New Column" );
    }


    public String cannotBeDeleted( DragableTree tree, DragableNode parent )
    {
        // Null, unlike the root's message, gives no reason to refuse deletion.
        return null;
    }

}
