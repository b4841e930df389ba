package sytavio.txplan;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * The flavors use the JVM-local object type, so data is handed over inside the same JVM.
 */
public class TransferableNode implements Transferable
{

	public static final DataFlavor NODE_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "Node");

	public static final DataFlavor IMAGE_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType,
			"BufferedImage");

	public static final DataFlavor REC_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "Rectangle");

	public static final DataFlavor POINT_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "Point");

	private Object[] m_Nodes;

	private BufferedImage[] m_Images;

	private Rectangle[] m_Recs;

	private Point m_Point;

	private DataFlavor[] flavors =
	{ NODE_FLAVOR, IMAGE_FLAVOR, REC_FLAVOR, POINT_FLAVOR };

	/**
	 * Multiple nodes are used for multiselection
	 */
	public TransferableNode(Object[] nd)
	{
		// The caller's array is kept as is, so later changes to it show in the transfer.
		m_Nodes = nd;
	}

	public TransferableNode(Object nd)
	{
		// A single node is wrapped, so NODE_FLAVOR always yields an Object[].
		m_Nodes = new Object[] { nd };
	}

	/**
	 * Calling constructor to create Transferable that contain
	 * node, image, image position as rectangle and a point.
	 */
	public TransferableNode(Object[] nd, BufferedImage[] im, Rectangle[] re, Point po)
	{
		m_Nodes = nd;
		m_Images = im;
		m_Recs = re;
		m_Point = po;
	}

	/**
	 * Override getTransferData from Transferable interface
	 */
	@Override
	public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		// Flavors are compared by identity, so callers must pass these constants. With the
		// one-node constructors, the image, rectangle and point flavors return null.
		if (flavor == NODE_FLAVOR)
			return m_Nodes;
		else if (flavor == IMAGE_FLAVOR)
			return m_Images;
		else if (flavor == REC_FLAVOR)
			return m_Recs;
		else if (flavor == POINT_FLAVOR)
			return m_Point;
		else
			throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * Get flavors that are used to transfer data with
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return flavors;
	}

	/**
	 * Return true if specified flavor is equal to one of the defined flavors
	 */
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return Arrays.asList(flavors).contains(flavor);
	}
}
