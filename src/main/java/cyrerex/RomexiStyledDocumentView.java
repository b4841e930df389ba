/*
 * Lays out and draws the text of a StyledDocument line by line with TextLayout, taking each leaf
 * element's font from its attributes. paint(Graphics2D) resets the pen position and measurements,
 * then walks the element tree depth-first. Leaf runs are queued until one ends in a newline; the
 * queued runs are then measured, drawn on a shared baseline, and the pen moves down to the next
 * line. The Graphics2D, render context and queue are held in fields only for one pass.
 * getPreferredSpan runs the same pass without a Graphics to obtain width and height.
 */
package cyrerex;

import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

import ralradex.tools.RxLogWriter;

/**
 * This class provides a view on StyledDocument items.
 * Painting with a null Graphics2D only measures the text (used for the preferred span).
 */
public class RomexiStyledDocumentView extends View
{
    /**
     * Supplies the text color at draw time and is what getContainer returns.
     */
    private Container m_Container;  // The associated container
    
    private StyledDocument document;
    private Graphics2D g2;
    private FontRenderContext frc;

    /**
     * Extents reached in the last pass, in the same coordinates as left and top, so they include
     * that origin.
     */
    private double width, height;
    private double x, y, baseLine, leading;
    private double left, top;
    /**
     * Text layouts of the current line, waiting for the run that ends it with a newline.
     */
    private LinkedList layouts;

    public RomexiStyledDocumentView(Container c,final StyledDocument doc )
    {
       // No element is given to View; the document is held directly and read from its root on each
       // pass.
       super(null);
       m_Container = c;
       document = doc;
    }

    public void paint( Graphics2D _g2 )
    {
        baseLine = 0;
        leading = 0;
        width = 0;
        height = 0;
        x = left;
        y = top;

        layouts = new LinkedList();
        g2 = _g2;
        if( g2 != null )
        {
            frc = g2.getFontRenderContext();
        }
        // A measure-only pass gets an identity-transform context with antialiasing and fractional
        // metrics.
        if( frc == null )
        {
            frc = new FontRenderContext(
                null, true, true );
        }

        paint( document.getDefaultRootElement() );

        // Cleared so no Graphics is kept between passes and the next pass picks a fresh render
        // context.
        frc = null;
        g2 = null;
        layouts = null;
    }
    private void paint( Element e )
    {
        if( e == null )
        {
            return;
        }
        if( e.isLeaf() )
        {
            paintOneRun( e );
        }
        else
        {
            int count = e.getElementCount();
            for( int i = 0; i < count; i++ )
            {
                paint( e.getElement( i ) );
            }
        }
    }
    private void paintOneRun(Element element)
    {
      // Extract attribute set, fetch the font
      String text = "";
      int start = element.getStartOffset();
      int end = element.getEndOffset();
      try
      {
         text = document.getText(start, end - start);
      }
      catch(BadLocationException e)
      {
      }
      AttributeSet attributes = element.getAttributes();
      Font font = StyleContext.getDefaultStyleContext().getFont(attributes);

      TextLayout tl = new TextLayout(text, font, frc);
      layouts.addLast(tl);
      // Only a run ending in a newline closes a line; every run queued before it shares its
      // baseline.
      if( text.endsWith("\n") )
      {
         float maxAscent = 0;
         float maxDescent = 0;
         float maxLeading = 0;
         Iterator e = layouts.iterator();
         while( e.hasNext() )
         {
            tl = (TextLayout) e.next();
            float asc = tl.getAscent();
            float desc = tl.getDescent();
            float lead = tl.getLeading();
            // Keeps the full ascent. Example: ascent 12, descent 3 gives a line
            // advance of 12 + 3 + leading.

            maxAscent = Math.max( maxAscent, asc );
            maxDescent = Math.max( maxDescent, desc );
            maxLeading = Math.max( maxLeading, lead );
         }

         Iterator e1 = layouts.iterator();
         while( e1.hasNext() )
         {
            tl = (TextLayout) e1.next();
            if( g2 != null )
            {
                g2.setColor(m_Container.getForeground());
                // The baseline sits at the tallest run's ascent below the line top, plus the
                // leading carried over from the previous line.
                tl.draw(g2,
                   (float)x,
                   (float)(y + leading + maxAscent) );
            }

            // x advances by the layout advance, so a zero-width run, such as a lone newline,
            // does not move it.
            double low = tl.getAdvance();
            if( low > 0 )
            {
               x += low;
            }
         }

         if( baseLine == 0 )
         {
            baseLine = maxAscent;
         }

         // This uses the previous line's leading, so a line's leading shows up below it. Example:
         // a first line with max ascent 12, descent 4 and leading 2 moves y by 16; the second line
         // is then drawn 2 pixels lower than its ascent alone would place it.
         y += maxAscent + maxDescent + leading;
         height = y;
         width = Math.max( x, width );

         x = left;
         leading = maxLeading;
         layouts = new LinkedList();
      }
   }

    @Override
    public Container getContainer()
    {
        return m_Container;
    }

    @Override
    public float getPreferredSpan(final int axis)
    {
        // A measure-only pass; width and height use left and top from the last paint, or zero
        // before any paint.
        this.paint( (Graphics2D) null );
        if(axis == X_AXIS)
        {
            return (float) width;
        }
        else if(axis == Y_AXIS)
        {
            return (float)height;
        }

        // Axes other than X and Y get 0.
        return 0;
    }

    @Override
    public void paint( Graphics g, final Shape allocation )
    {
        /* Store the drawing area's own coordinates */
        left = allocation.getBounds().getX();
        top = allocation.getBounds().getY();
        RxLogWriter.LOG.debug("left/top=" + left + "/" + top);
        
        /* Render using the provided Graphics2D object */
        paint( (Graphics2D)g );
  }

    @Override
    public Shape modelToView( final int pos, final Shape a, final Position.Bias b)
                    throws BadLocationException
    {
        return null;
    }

    @Override
    public int viewToModel(final float x, final float y, final Shape a, final Position.Bias[] biasReturn )
    {
        return 0;
    }
}
