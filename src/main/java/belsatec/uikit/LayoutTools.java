package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.Box;
import javax.swing.JComponent;

import cyrerex.LAFConstants;

public class LayoutTools
{
  /**
	 * Override default constructor to ensure nobody creates the class
	 */
	private LayoutTools() {}



	/**
	 * These flags are compared with ==, not as bits, so LWIDTH|LHEIGHT (3) matches neither test;
	 * LBOTH must be used.
	 */
	public static final short LWIDTH = 0x1;
	public static final short LHEIGHT = 0x2;
	public static final short LBOTH = 0x4;
	
  /**
   * Sets all the given components to the same size. 
   * 
   * Takes the max of width or/and height and applies the values to each of the components.
   *    
   * @param components
   * @param adjust		flags to x & y directions
   */
	public static void makeSameSize(JComponent[] components, short adjust)
	{
		// find max
		Dimension dmax = getMaxDimension(components);
		
		// set same size
		Dimension dim = new Dimension();
		// Null entries are skipped; the other fixed dimension keeps the component's own preferred
		// value.
		for (int n=0; n<components.length; n++)
		{
			if (components[n] != null)
			{
				dim = components[n].getPreferredSize();
				if (adjust == LWIDTH || adjust == LBOTH)
					dim.width = dmax.width;
				if (adjust == LHEIGHT || adjust == LBOTH)
					dim.height = dmax.height;
				// All four sizes are set so that layout managers honouring minimum or maximum size
				// cannot stretch or shrink the component.
				components[n].setPreferredSize(dim);
				components[n].setMinimumSize(dim);
				components[n].setMaximumSize(dim);
				components[n].setSize(dim);
			}
		}
	}
	

  /**
   * Sets all the given components to the same size. 
   * 
   * Takes the max of width or/and height and applies the values to each of the components.
   *    
   * @param components
   * @param adjust		flags to x & y directions
   * @param maxWidth    Components maximum width
   * @param maxHeight   Components maximum height
   */
	public static void makeSameSize(JComponent[] components, short adjust, int maxWidth, int maxHeight)
	{
		
		// find max
		Dimension dmax = getMaxDimension(components);
		
		// A cap of zero or less means no cap in that direction.
		if ((maxWidth > 0) && (dmax.width > maxWidth)) dmax.width = maxWidth;
		if ((maxHeight > 0) && (dmax.height > maxHeight)) dmax.height = maxHeight;
		
		// set same size
		Dimension dim = new Dimension();
		for (int n=0; n<components.length; n++)
		{
			if (components[n] != null)
			{
				dim = components[n].getPreferredSize();
				if (adjust == LWIDTH || adjust == LBOTH)
					dim.width = dmax.width;
				if (adjust == LHEIGHT || adjust == LBOTH)
					dim.height = dmax.height;
				components[n].setPreferredSize(dim);
				components[n].setMinimumSize(dim);
				components[n].setMaximumSize(dim);
				components[n].setSize(dim);
			}
		}
	}
	
  /**
   * Sets the background of the components and widens those narrower
   * than the minimum command button width.
   * 
   * @param components
   */
  public static void checkMinWidth(JComponent[] components)
  {
    // Every non-null component gets the dialog background; narrower ones are widened to 74 while
    // keeping their own height.
    int nmin = 74; // default minimum command button width
    Dimension dim = new Dimension();
    for (int n = 0; n < components.length; n++)
    {
      if (components[n] != null)
      {
        dim = components[n].getPreferredSize();
        components[n].setBackground(LAFConstants.DIALOG_BOT);
        if (dim.width < nmin)
        {
          Dimension d = new Dimension(nmin, dim.height);
          components[n].setPreferredSize(d);
          components[n].setMinimumSize(d);
          components[n].setMaximumSize(d);
          components[n].setSize(dim);
        }
      }
    }
  }

	
	/**
	 * Find out the maximum component size from the input array
	 * 
	 * @param components
	 */
	private static Dimension getMaxDimension(JComponent[] components)
	{
		Dimension dim = new Dimension();
		// An empty or all-null array yields 0x0.
		Dimension dmax = new Dimension(0,0);
		// find max
		for (int n=0; n<components.length; n++)
		{ 
			if (components[n] != null) 
			{
        dim = components[n].getPreferredSize();
        dmax.width = Math.max(dim.width, dmax.width);
				dmax.height = Math.max(dim.height, dmax.height);
			}
		}
	
		
		return dmax;
	}

  /**
   * Sets given component size.
   * 
   * @param comp     Component to set size to.
   * @param width    Width
   * @param height   Height
   */
  public static void setComponentSize(Component comp, int width, int height)
  {
    if (comp != null)
    {
      // Check if need to set size
      Dimension min = comp.getMinimumSize();
      Dimension max = comp.getMaximumSize();
      Dimension pref = comp.getPreferredSize();
      Dimension size = comp.getSize();
      
      // The four setters run only when at least one size differs from the target.
      if ((size.width != width) || (size.height != height) ||
          (min.width != width) || (min.height != height) ||
          (max.width != width) || (max.height != height) ||
          (pref.width != width) || (pref.height != height))
      {
        comp.setMinimumSize(new Dimension(width, height));
        comp.setMaximumSize(new Dimension(width, height));
        comp.setPreferredSize(new Dimension(width, height));
        comp.setSize(new Dimension(width, height));
      }
    }
  }

  /**
   * The image is scaled down to fit while keeping its aspect ratio, never scaled up, and then
   * centred. For example, 400x100 in 200x100 scales by 0.5 to 200x50 at (0,25); 50x50 in 200x100
   * stays 50x50 at (75,25).
   */
  public static void calcImageRect(int componentWidth, int componentHeight, int imageWidth, int imageHeight,
                                   Rectangle imageRect)
{
    // Calculate Scale
    double dScaleX = (double) componentWidth / imageWidth;
    double dScaleY = (double) componentHeight / imageHeight;
    double dScale = Math.min(dScaleX, dScaleY);
    
    if (dScale < 1)
    {
      imageWidth = (int)(imageWidth * dScale);
      imageHeight = (int)(imageHeight * dScale);
    }

    imageRect.x = 0;
    imageRect.y = 0;
    
    // add offset (center)
    int deltaX = (componentWidth - imageWidth) / 2;
    if (deltaX > 0)
    {
      imageRect.x += deltaX;
    }
    
    int deltaY = (componentHeight - imageHeight) / 2;
    if (deltaY > 0)
    {
      imageRect.y += deltaY;
    }
  
  	imageRect.width = imageWidth;
    imageRect.height = imageHeight;
	}

  /**
   * The minimum is 0x0, so the spacer can shrink away, while its preferred and maximum size are
   * width by 1.
   */
  public static JComponent createHorizontalSpacer(int width)
  {
  return new Box.Filler(new Dimension(0, 0),
                                new Dimension(width, 1),
                                new Dimension(width, 1));
  }
}
