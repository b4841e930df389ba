package belsatec.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.util.LinkedList;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

/**
 * This class is used as superclass for adjustment dialogs.<p>
 * All such dialogs are presented as non-modal dialogs and notify an {@link IAdjustListener}.<p>
 */
@SuppressWarnings("serial")
public abstract class AdjustmentDlg extends RxDialog 
{

	/** reference to source image */
	protected BufferedImage m_OrigImage;
	/** reference to processed image for visualization*/
	protected BufferedImage m_ProcessedImage;
	
	/** the source channel bit depth (8, 16, 32 bit)*/
	protected int m_BitDepth;
	// processing tools
	/** the lookup table */
	protected LookupTable m_LookupTable;
	/** the lookup operator */
	protected LookupOp    m_LookupOp;
	
	/** main adjustment listener */
	protected IAdjustListener m_AdjustListener;
	/** list of adjustment listeners */
	protected LinkedList<IAdjustListener> m_AdjustListeners = new LinkedList<IAdjustListener>();
	/** source component */
	protected Component  m_Source;
	
	/** dialog must not be modal*/
	private static final boolean IS_MODAL = false;
	
	/** flag if panel orientation is horizontal*/
	protected boolean m_IsHorizontal = false;
	/** the width of the panel */
	protected int m_PanelWidth = 260;
	
	/**
	 * the clear method
	 */
	public void clear() {
		
		// Drops the image, lookup, source and main listener references, but m_AdjustListeners is
		// kept. After this, onCancel no longer notifies anyone.
		this.m_ProcessedImage = null;
		this.m_OrigImage = null;
		this.m_AdjustListener = null;
		this.m_LookupTable  = null;
		this.m_LookupOp     = null;
		this.m_Source  = null;
		
	}
	
	/**
	 * Constructor for adjustment dialog 
	 */
	public AdjustmentDlg(Frame owner, String title, Component source,
						 IAdjustListener adjustListener, BufferedImage image,
						 boolean bLut) {
		
		this (owner, title, source, adjustListener, image, bLut, false);
	}
	
	/**
	 * Constructor for adjustment dialog 
	 */
	public AdjustmentDlg(Frame owner, String title, Component source,
			 IAdjustListener adjustListener, BufferedImage image, 
			 boolean bLut, boolean isHorizontal) {

		this (owner, title, source, adjustListener, image, bLut, isHorizontal, 0);
	}
		
	/**
	 * Constructor for adjustment dialog 
	 */
	public AdjustmentDlg(Frame owner, String title, Component source,
						 IAdjustListener adjustListener, BufferedImage image,
						 boolean bLut, boolean isHorizontal, int width) {
		
		// IS_MODAL is always false, so showing the dialog does not block and the caller keeps
		// running while the user adjusts.
		super (owner, title, IS_MODAL);
		
		m_AdjustListener = adjustListener;
		m_Source = source;
		m_IsHorizontal = isHorizontal;
		m_PanelWidth = width;

		// get source data here
		if (image != null) {
			// With a null image, m_BitDepth stays 0 and both images stay null, yet a lookup table
			// is still built for depth 0 when bLut is set.
			m_BitDepth = ImageTools.getBitDepth(image);
			// Only vertical dialogs other than OverviewDlg keep a private copy of the source.
			// Elsewhere m_OrigImage is null and subclasses must check it. m_ProcessedImage is the
			// caller's own image object.
			if (!this.m_IsHorizontal && !(this instanceof OverviewDlg))
				m_OrigImage = ImageTools.copyImageData(image, null, m_BitDepth);
			m_ProcessedImage = image;
		}

		if (bLut)
		{
			// create the lut
			m_LookupTable = Lut.createLookupTable(m_BitDepth);
			m_LookupOp    = new LookupOp(m_LookupTable, null);
		}
		
		// This runs inside the superclass constructor, before subclass field initializers and
		// constructor bodies, so create_GUI must not rely on subclass fields.
		create_GUI();
	}
	
	/**
	 * Default constructor (not implemented in this class)
	 */
	public AdjustmentDlg() {
		
	}
	
	
	
	/**
	 * Set the list of adjustment listeners
	 * @param list the list of listeners (see {@link IAdjustListener})
	 */
	public void setAdjustListeners(LinkedList<IAdjustListener> list) {
		
		// A null list is accepted; addAdjustListener creates a new one on demand.
		this.m_AdjustListeners = list;
	}
	
	/**
	 * Adds an adjustment listener to the adjustment listeners (see {@link IAdjustListener})
	 * @param list the adding listener
	 */
	public void addAdjustListener(IAdjustListener list) {
		
		if (m_AdjustListeners == null) {
			m_AdjustListeners = new LinkedList<IAdjustListener>();
		}
		// Neither duplicates nor null listeners are filtered out.
		m_AdjustListeners.add(list);
	}
	
	
	/**
	 * The cancel callback method - will be called by parent if the Cancel button has been pressed.
	 * In that case the main adjustment listener is informed and the dialog is closed.
	 */
	public void onCancel() {

		// Only the main listener is told; the listeners in m_AdjustListeners are not.
		if (m_AdjustListener != null) m_AdjustListener.adjustmentRejected(); // reset original image to source image in associated component
		dispose(); // close this dialog
	}
	/**
	 * Callback method for OK button pressed. Implemented by the concrete adjustment dialog.
	 */
	public abstract void onOK();
	/**
	 * Callback method for "Help" button<br>
	 * This method currently does nothing.
	 */
	protected int getHelpCode() {
		
		return 0;
	}
	
	/**
	 * Event callback called on drag activity, e.g. in parent panel
	 * @param x the x position
	 * @param y the y position
	 */
	public abstract void mouseDragged(int x, int y);
	
	/**
	 * Builds up and adds the controllers and components to the GUI. 
	 */
	protected abstract void create_GUI();
	
	/**
	 * Flag if adjusted image represents a global adjustment<br>
	 * e.g. for tmp data storage - default implementation sets false
	 * @return the flag (default sets false)
	 */
	protected boolean isGlobalAdjustment() {
		
		return false;
	}
	
	/**
	 * get the double value of the field
	 * @param field the field
	 * @return the double value
	 */
	protected double getFieldValue(RxTextField field) {
		
		String text = field.getText();
		// Returns -1 for any unparsable, empty or null text, so a typed "-1" cannot be told apart
		// from bad input.
		double val = -1;
		try {
			 val = Double.parseDouble(text);
			 return val;
		 }
		 catch (Throwable t) {
			 return -1;
		 }		
	}
	/**
	 * get the integer value of the field
	 * @param field the field
	 * @return the integer value
	 */
	protected int getFieldIntValue(RxTextField field) {
		
		double d = getFieldValue(field);
		// The cast truncates toward zero: "2.9" gives 2, "-0.5" gives 0 and NaN gives 0. Values
		// beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE.
		return (int)d;
		
	}
	
}
