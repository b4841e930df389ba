/*
 * Displays a vertical list whose entries are either single CDecodedImage objects or collections
 * ("stacks") of them, all held in m_arrImages. The inner model, clearSelection and the public
 * setters all read that one field. setImages and setStackedImages first fire a removal event for
 * the old entries, then swap in the new list and fire an addition event. One shared renderer panel
 * paints every cell. For each cell it loads the image, takes its width from the viewport minus
 * insets, and rebuilds a scaled display image when that width changes. The resulting m_Height
 * feeds getPreferredSize, which JList uses for the row height.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;

import belsatec.uikit.RxSimpleImagePanel;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

/**
 * ImageList
 * 
 * Shows the list of images.
 */
public class ImageList extends JList<Object> {

	private static final long serialVersionUID = -2895042848733258739L;

	/**
	 * Creates the list with the default background color
	 */
	public ImageList() {
		// The ARGB value has an opaque alpha byte and is handed to the colour constructor below.
		this(new Color(0xFF37373C));
	}

	/**
	 * Creates the list with the given background color
	 * 
	 * @param backgroundColor
	 */
	public ImageList(Color backgroundColor) {
		m_BackgroundColor = backgroundColor;
		setBackground(m_BackgroundColor);
		// Field initializers run before this body, so m_listModel and m_renderer already exist
		// when they are installed here.
		setModel(m_listModel);
		setCellRenderer(m_renderer);
		setLayoutOrientation(JList.VERTICAL);
		setAlignmentX(0f);
		setAlignmentY(0f);
		// A fixed height of -1 makes JList ask the renderer's getPreferredSize for each row
		// instead of using one height for all rows.
		setFixedCellHeight(-1);
	}

	/**
	 * setImages
	 * 
	 * Sets the images shown in the list
	 * 
	 * @param arrImages
	 */
	public void setImages(ArrayList<CDecodedImage> arrImages) {
		setImages(arrImages, true);
	}

	/**
	 * setImages
	 * 
	 * Sets the images shown in the list
	 * 
	 * @param arrImages
	 * @param bClearSelection
	 */
	public void setImages(ArrayList<CDecodedImage> arrImages,
			boolean bClearSelection) {
		int size = 0;
		if (bClearSelection) {
			// This must run before m_arrImages is replaced, so that the old images, not the new
			// ones, lose their selected flags.
			clearSelection();
		}

		if (m_arrImages != null && m_listModel != null && m_arrImages.size() > 0) {
			size = m_arrImages.size();
			// The removal event is fired while m_arrImages still holds the old list, because
			// contentsRemoved does nothing once the field is null. For example, with 4 old images
			// it fires the interval 0..3.
			m_listModel.contentsRemoved(size - 1);
			m_arrImages = null;
		}
		m_arrImages = new ArrayList<Object>();
		// The images are copied into a new list, so later changes to the caller's list go unseen
		// by the model. A null argument throws NullPointerException here.
		m_arrImages.addAll(arrImages);
		if (m_arrImages != null && m_arrImages.size() > 0) {
			// contentsAdded ignores its argument and always fires the interval 0..size-1 of the
			// new list.
			m_listModel.contentsAdded(m_arrImages.size() - 1);
		}
		m_renderer.setImage(null);
	}

	/**
	 * setStackedImages
	 * 
	 * Set stacked images
	 * 
	 * @param arrImages
	 */
	public void setStackedImages(ArrayList<Object> arrImages) {
		setStackedImages(arrImages, true);
	}

	/**
	 * setStackedImages
	 * 
	 * Set stacked images
	 * 
	 * @param arrImages
	 * @param bClearSelection
	 */
	public void setStackedImages(ArrayList<Object> arrImages, boolean bClearSelection) {
		int size = 0;
		if (bClearSelection) {
			clearSelection();
		}

		if (m_arrImages != null && m_listModel != null && m_arrImages.size() > 0) {
			size = m_arrImages.size();
			m_listModel.contentsRemoved(size - 1);
			m_arrImages = null;
		}
		// Unlike setImages, this keeps the caller's list itself. Entries may be CDecodedImage
		// objects or ArrayLists of them.
		m_arrImages = arrImages;
		if (m_arrImages != null && m_arrImages.size() > 0) {
			m_listModel.contentsAdded(m_arrImages.size() - 1);
		}
		m_renderer.setImage(null);
	}

	/**
	 * getCellSize
	 * 
	 * @return
	 */
	public Dimension getCellSize() {
		Dimension d = new Dimension();
		// Both values are rewritten every time a cell is rendered, so this returns the size of the
		// most recently rendered cell.
		d.width = m_renderer.m_Width;
		d.height = m_renderer.m_Height;
		return d;
	}

	/**
	 * setCellSize
	 * 
	 * @param nWidth
	 * @param nHeight
	 */
	public void setCellSize(int nWidth, int nHeight) {
		// The width goes both to the renderer and to JList's fixed cell width. A full-range change
		// event then makes the list recompute its layout.
		m_renderer.setWidth(nWidth);
		setFixedCellWidth(nWidth);
		m_listModel.contentsChanged();
		repaint();
	}

	/**
	 * isEmpty
	 * 
	 * Tells if the collection has images
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		if (m_arrImages == null || m_arrImages.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * getSelectedImage
	 * 
	 * @return
	 */
	public Object getSelectedImage() {
		int nIndex = getSelectedIndex();
		if (nIndex < 0) {
			return null;
		}
		// The result is whatever the model holds at that row, either a CDecodedImage or a stack
		// collection.
		Object o = m_listModel.getElementAt(nIndex);
		return o;
	}

	/**
	 * clearSelection
	 */
	@Override
	public void clearSelection() {
		// This resets only the per-image selected flags, including those of every image inside a
		// stack.
		if (m_arrImages != null) {
			Iterator<Object> i = m_arrImages.iterator();
			Object o = null;
			CDecodedImage cdi = null;
			while (i.hasNext()) {
				o = i.next();
				if (o != null && o instanceof CDecodedImage) {
					cdi = (CDecodedImage) o;
					cdi.setSelected(false);
				} else if (o != null && o instanceof Collection) {
					@SuppressWarnings("rawtypes")
					Collection c = (Collection) o;
					Iterator it = c.iterator();
					Object item = null;
					while (it.hasNext()) {
						item = it.next();
						if (item != null && item instanceof CDecodedImage) {
							((CDecodedImage) item).setSelected(false);
						}
					}
				}
			}
		}
	}

	/**
	 * getCDImages
	 * 
	 * @return a copy of the list of images
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Object> getCDImages() {
		// This returns a shallow copy, so the elements are shared with the list. It throws
		// NullPointerException if no image list has been set yet.
		return (ArrayList<Object>) m_arrImages.clone();
	}

	/**
	 * ImgListModel
	 */
	private class ImgListModel extends AbstractListModel<Object> {

		private static final long serialVersionUID = -692067850019774691L;

		@Override
		public Object getElementAt(int nIndex) {
			if (m_arrImages == null) {
				return null;
			}
			// An index past the end yields null rather than an exception.
			if (nIndex >= m_arrImages.size()) {
				return null;
			}
			return m_arrImages.get(nIndex);
		}

		@Override
		public int getSize() {
			if (m_arrImages == null) {
				return 0;
			}
			return m_arrImages.size();
		}

		public void elementAdded(int nIndex) {
			fireIntervalAdded(this, nIndex, nIndex);
		}

		public void elementChanged(int nIndex) {
			fireContentsChanged(this, nIndex, nIndex);
		}

		public void contentsChanged() {
			if (m_arrImages != null) {
				// For an empty list this fires the range 0..-1.
				fireContentsChanged(this, 0, m_arrImages.size() - 1);
			}
		}

		public void contentsRemoved(int max) {
			if (m_arrImages != null) {
				fireIntervalRemoved(this, 0, max);
			}
		}

		public void contentsAdded(int max) {
			if (m_arrImages != null) {
				// The max argument is not used. The upper bound always comes from the current list
				// size.
				fireIntervalAdded(this, 0, m_arrImages.size() - 1);
			}
		}
	}

	/**
	 * ImageListCellRenderer
	 */
	class ImageListCellRenderer extends RxSimpleImagePanel implements
			ListCellRenderer {
		/**
		 * m_Width is the usable cell width computed on the last render, and m_Height is the height
		 * of the last display image.
		 */
		int m_Width;
		int m_Height;

		/**
		 * ImageListCellRenderer
		 */
		public ImageListCellRenderer() {
			super(true, true);
			setBackground(null);
			setPaintSelection(true);
			setOpaque(true);
		}

		/**
		 * setWidth
		 * 
		 * @param width
		 */
		public void setWidth(int width) {
			m_Width = width;
		}

		/**
		 * getBounds
		 * 
		 * @return
		 * @see java.awt.Component#getBounds()
		 */
		@Override
		public Rectangle getBounds() {
			getImgInsets();
			Rectangle r = super.getBounds();
			// The reported width is replaced with m_Width, so layout uses the computed cell width
			// rather than the panel's own.
			r.width = m_Width;
			return r;
		}

		/**
		 * getPreferredSize
		 * 
		 * @return
		 * @see java.awt.Component#getPreferredSize()
		 */
		@Override
		public Dimension getPreferredSize() {
			BufferedImage displayImage = null;
			if (m_bThumbnail && m_CDImage != null) {
				displayImage = m_CDImage.getImageThumbnail();
			} else {
				displayImage = m_DisplayImage;
			}

			if (displayImage == null) {
				// The constant 22 is added to the image height. After a render with no image,
				// m_Height is 10, so the row becomes 32 pixels tall.
				return new Dimension(m_Width, m_Height + 22);
			}

			return new Dimension(m_Width, displayImage.getHeight() + 22);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing
		 * .JList, java.lang.Object, int, boolean, boolean)
		 */
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			BufferedImage displayImage = null;
			int id1 = 0;
			int id2 = 0;

			if (!(value instanceof CDecodedImage)
					&& !(value instanceof Collection)) {
				// Any other value gets no component from this renderer.
				return null;
			}

			CDecodedImage cdimage = null;
			if (value instanceof CDecodedImage) {
				cdimage = (CDecodedImage) value;
			} else if (value instanceof Collection) {
				@SuppressWarnings("unchecked")
				ArrayList<CDecodedImage> imageStack = (ArrayList) value;
				if (imageStack.size() < 1) {
					m_CDImage = null;
					return this;
				}

				// The middle element stands for the stack. Sizes 4 and 5 both pick index 2.
				cdimage = imageStack.get(imageStack.size() / 2);
				cdimage.setShowStackFigure(true);
			}

			if (m_CDImage != null) {
				id1 = m_CDImage.getImageID();
				id2 = cdimage.getImageID();
			}

			// The one renderer serves every row, so the image is handed to the superclass again
			// only when the row's image ID differs from the one it already holds.
			if (m_CDImage == null || id1 != id2) {
				super.setImage(cdimage);
			}

			if (m_bThumbnail && m_CDImage != null) {
				displayImage = m_CDImage.getImageThumbnail();
			} else {
				displayImage = m_DisplayImage;
			}

			getBounds();

			m_Width = list.getWidth();

			if (list.getParent() instanceof JViewport) {
				JViewport jp = (JViewport) list.getParent();
				// Inside a scroll pane, the visible extent width is used instead of the list
				// width.
				m_Width = jp.getExtentSize().width;
			}

			Insets insets = getImgInsets();
			// For example, a 220-pixel extent with 10-pixel left and right insets gives m_Width
			// 200.
			m_Width = m_Width - (insets.left + insets.right);

			// make sure that the image is at right size
			if (m_PreviousSize.width != m_Width
					|| (displayImage != null && displayImage.getWidth() != m_Width)) {
				displayImage = null;
			}
			if (displayImage == null && m_Width > 0 && m_CDImage != null) {
				m_PreviousSize.width = m_Width;
				int imagew = m_Width;
				CImage cimage = m_CDImage.getCImage();
				double maxSize = cimage.getMaxThumbnailSize();
				// calculate scale to see maximum dimension of original
				// scale for both axes
				double scaleX = maxSize / m_CDImage.getWidth();
				double scaleY = maxSize / m_CDImage.getHeight();

				// tweak the desired dimension - so no stretching occurs
				double scale = Math.min(scaleX, scaleY);
				int compwidth = cdimage.getWidth();

				// if the image is bigger than the maximum thumbnail size,
				// limit the width to that size
				if (scale < 1) {
					compwidth = (int) maxSize;
				}

				if (m_Width > compwidth) {
					imagew = compwidth;

				}

				displayImage = makeDisplayImage(imagew, 9999);
				if (displayImage != null) {
					// The built image is cached, on the CDecodedImage in thumbnail mode or in
					// m_DisplayImage otherwise, so the next render at the same width reuses it.
					if (m_bThumbnail && cdimage != null) {
						cdimage.setImageThumbnail(displayImage);
					} else {
						m_DisplayImage = displayImage;
					}
					displayImage.getWidth();
					displayImage.getHeight();
				}
			}

			if (displayImage != null) {
				m_Height = displayImage.getHeight();
			} else {
				// Without an image, 10 is used as the fallback height for getPreferredSize.
				m_Height = 10;
			}
			return this;
		}
	}

	private final Color m_BackgroundColor;

	private final ImgListModel m_listModel = new ImgListModel();
	private final ImageListCellRenderer m_renderer = new ImageListCellRenderer();
	/**
	 * This is null until one of the setters runs. The model treats null as an empty list.
	 */
	private ArrayList<Object> m_arrImages;

}
