/*
 * Provides the shared base for editable drawing controls. It stores the owning holder, the
 * attached controller and the visible and selected flags, and it supplies copy helpers,
 * rendering-hint setup and a reusable ARGB off-screen buffer. Controllers(Component) builds the
 * controller list for a control: only AbstractControlWithPoints subclasses get a
 * ControlWithPointsController bound to the given component, and other subclasses get an empty
 * array. The geometry accessors throw unless a subclass overrides them, and the transparency and
 * sim-temp setters do nothing here.
 */
package renvitec.smiledesign.abstracts;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;

import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.interfaces.IControlsHolder;

import ralradex.tools.RxLogWriter;

public abstract class AbstractControl implements IControl
{
	protected IControlsHolder _ControlsHolder;
	/**
	 * Controller currently operating on this control; ControlWithPointsController.unregister sets
	 * it back to null.
	 */
	protected IController m_Controller;
	protected boolean _isVisible;
	protected boolean _isSelected;

	public void setControlsHolder(IControlsHolder v)
	{
		_ControlsHolder = v;
	}

	public IControlsHolder getControlsHolder()
	{
		return _ControlsHolder;
	}

	/****************************************************************************************
	*
	* set Visible
	*****************************************************************************************/	

	public void setVisible(boolean v)
	{
		_isVisible = v;
		
	}

	/****************************************************************************************
	*
	* return Visible Status
	*****************************************************************************************/	

	public boolean isVisible()
	{
		return _isVisible;
	}	

	public void setSelected(boolean v)
	{
		_isSelected = v;		
	}

	/****************************************************************************************
	*
	* return selected status
	*****************************************************************************************/	

	public boolean isSelected()
	{
		return _isSelected;
	}	

	/**
	 * Goes through setControlsHolder, so a subclass override of that setter also runs during
	 * construction.
	 */
	protected AbstractControl(IControlsHolder cntrlsHoldr)
	{
		setControlsHolder(cntrlsHoldr);
	}

	/****************************************************************************************
	* Controllers() returns array of controllers which can work with this descendant 
	* of AbstractControl class. For AbstractControlWithPoints descendants this is
	* a ControlWithPointsController.
	****************************************************************************************/	

	public IController[] Controllers(Component cmp)
	{		
		// A list is used so the result can be empty when no controller applies.
		List<IController>cntrls=new ArrayList<IController>();

		if (this instanceof AbstractControlWithPoints)
		{
		
			// Each call builds a new controller, and its constructor reads this control's init
			// scale and undo handler.
			ControlWithPointsController cpcntrl=new ControlWithPointsController(cmp, (AbstractControlWithPoints)this);							
			cntrls.add(cpcntrl);

		}
	
		// A pre-sized array is passed to toArray; an empty list gives a zero-length array, never
		// null.
		IController[] rslt = cntrls.toArray(new IController[ cntrls.size() ] );		

		return rslt;
	}


	/****************************************************************************************
	* holds reference to contoller, which operates with this object
	****************************************************************************************/	

	public void setContoller(IController c)
	{
		m_Controller=c;
	}

	public  IController getContoller()
	{
		return m_Controller;
	}
	
	@Override
	public Shape getShape()
	{
		// Subclasses that support geometry must override this; calling it on the base class throws
		// a RuntimeException.
		throw new RuntimeException("Not Implemented");
	}
	
	@Override
	public Point2D getLocation()
	{
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public void setLocation(Point2D p)
	{
		throw new RuntimeException("Not Implemented");
	}

	/**
	 * No-op default; subclasses that support transparency override it.
	 */
	@Override
	public void setTransparency(int value)
	{
		
	}

	@Override
	public void setSimTransparency(int value)
	{
	
	}

	public void setSimTemp(int v)
	{
	
	}	

	/****************************************************************************************
	* copy geometric point to a new Point2D.Double 
	****************************************************************************************/	

	public static Point2D.Double copy(Point2D pnts)
	{
		// Rebuilds the point as a Point2D.Double from its coordinates, whatever Point2D subtype it
		// was; a null argument throws NullPointerException.
		Point2D.Double p=new Point2D.Double(pnts.getX(), pnts.getY());

		return p;		
	} 

	/****************************************************************************************
	* copy contour data 
	****************************************************************************************/	

	public static ContourData copy(ContourData contour)
	{
		// Delegates to ContourData.copy, which goes through the ContourData copy constructor.
		ContourData cp=contour.copy();

		return cp;		
	} 	

	/****************************************************************************************
	* copy array of geometric points 
	****************************************************************************************/	

	public static Point2D[] copy(Point2D[] pnts)
	{
		// A null array yields a zero-length array plus a debug log instead of an exception, so
		// callers can loop over the result unconditionally.
		if (pnts==null)
		{
			
			RxLogWriter.LOG.debug("Point2D copy is null");
			Point2D[] rslt = new Point2D[0];			
			return rslt;
		}

		Point2D[] rslt = new Point2D[pnts.length];

		for(int i=0; i<pnts.length; i++)
		{
			// Each element is rebuilt as a new Point2D.Double; a null element would throw
			// NullPointerException.
			rslt[i]=new Point2D.Double(pnts[i].getX(), pnts[i].getY());
		}

		return rslt;		
	} 


	/****************************************************************************************
	* copy color 
	****************************************************************************************/	

	public  Color copy(Color pnts)
	{
		
		// Alpha is passed explicitly so the copy keeps the source transparency; unlike the other
		// copy overloads, this one is an instance method.
		Color cp=new Color(pnts.getRed(), pnts.getGreen(), pnts.getBlue(), pnts.getAlpha() );

		return cp;		
	} 

	/****************************************************************************************
	* copy smile area, null stays null 
	****************************************************************************************/	

	public static SmileArea copy(SmileArea smileArea)
	{
		if ( smileArea != null )
		{
			return smileArea.copy();
		}

		return null;
	} 
	

	/**
	 * Casts to Graphics2D, so any other Graphics throws ClassCastException; addRenderingHints
	 * merges, so hints already set for other keys remain.
	 */
	public void setRenderingHints(Graphics g2d)
	{
		 ((Graphics2D)g2d).addRenderingHints(
				 new RenderingHints(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY)); 
			
			((Graphics2D)g2d).addRenderingHints(
				 new RenderingHints(RenderingHints.KEY_ANTIALIASING,
						 RenderingHints.VALUE_ANTIALIAS_ON)); 
			
			((Graphics2D)g2d).addRenderingHints(
				 new RenderingHints(RenderingHints.KEY_INTERPOLATION,
						 RenderingHints.VALUE_INTERPOLATION_BILINEAR)); 
			
			((Graphics2D)g2d).addRenderingHints
			(
					new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY)
			);
			
			((Graphics2D)g2d).addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING ,RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
			((Graphics2D)g2d).addRenderingHints(new RenderingHints(RenderingHints.KEY_FRACTIONALMETRICS ,RenderingHints.VALUE_FRACTIONALMETRICS_ON));
			((Graphics2D)g2d).addRenderingHints(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL  ,RenderingHints.VALUE_STROKE_NORMALIZE ));
						
	}	
	
	protected BufferedImage initBufferImage(BufferedImage image, int width, int height)
	{
		// Reuses the image when it is at least as large as requested in both dimensions; otherwise
		// allocates an exact-size ARGB image. Example: an existing 800x600 with a 640x480 request
		// is cleared and returned still 800x600; a 1024x600 request gets a new image.
		if ( 
			 
				(image == null) || 
				(image.getWidth() < width) || 
				(image.getHeight() < height) 
		   )

		{
			image=new BufferedImage(width, 
					  						height, 
					  						BufferedImage.TYPE_INT_ARGB);
		}
		else
		{
			/*
			 * this clears image
			 */
			int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			
			// The DataBufferInt cast relies on an int-packed raster, as TYPE_INT_ARGB images have;
			// writing 0 to each int makes every pixel fully transparent black.
			for(int i=0; i<pixels.length; i++)
				pixels[i]=0;		
		}
	
		return image;
	}			
}
