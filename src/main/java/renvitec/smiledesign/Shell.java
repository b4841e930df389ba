/*
 * Holds the layered images and overlay controls of one shell inside a Project, and tracks a
 * selected image, a round thumbnail per image, a rotation angle, a size and a caliber. Images come
 * in through the addImage overloads, which build or reuse a thumbnail and may change the
 * selection. They leave through deleteImage, which picks a neighbouring image as the new
 * selection, so the image list, thumbnail map and selection stay in step. Controls such as
 * TeethHolder and SmileArea share one list, and the lookups scan it in order and return the first
 * match. Rotation and caliber changes spread to the images or controls.
 */
package renvitec.smiledesign;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IProject;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

public class Shell implements IShell
{
	private double m_Angle;
	protected double m_Width;
	protected double m_Height;

	protected double m_Caliber;
	protected IProject m_Parent;
	
	private final ArrayList<IImage> m_Images;
	private final HashMap<IImage, BufferedImage> m_ImageThumbs;
	private String m_Id;
	private final ArrayList<IControl> m_Controls;
	private IImage m_SelectedImage;
	private boolean m_Modified = false;
	private boolean m_Loaded = false;
	
	/**
	 * Shared by every Shell: a blank 56x56 transparent ARGB placeholder, created by the first
	 * constructor. Thumbnails are compared to it by identity to find images that still lack a real
	 * thumbnail.
	 */
	static BufferedImage m_DefaultThumb = null;
	
	public Shell(Project parent)
	{
		// A fresh random id; setId can replace it later.
		m_Id = UUID.randomUUID().toString();
		m_Images = new ArrayList<IImage>();
		m_ImageThumbs = new HashMap<IImage, BufferedImage>();
		m_Controls = new ArrayList<IControl>();
		m_SelectedImage = null;
		m_Parent = parent;
		if (m_DefaultThumb == null)
			m_DefaultThumb = new BufferedImage(56, 56, BufferedImage.TYPE_INT_ARGB);
		RxLogWriter.LOG.debug("Shell::Shell() id: " + m_Id + " parent: " + (m_Parent != null ? ((Project)m_Parent).getId() : "null"));
	}
	
	@Override
	public double getRotateAngle()
	{
		return getAngle();
	}

	@Override
	public void setRotateAngle(final double angle)
	{
		setAngle(angle);
		// Rotates only the selected image and does not repaint, unlike scalableRotate, which
		// rotates every image and refreshes the view.
		final LayerImage img = (LayerImage) getSelectedImage();
		if (img != null)
			img.scalableRotate(angle);
	}

	@Override
	public void setWidth(double width)
	{
		m_Width = width;
	}
	
	@Override
	public double getWidth()
	{
		return m_Width;
	}

	@Override
	public void setHeight(double height)
	{
		m_Height = height;
	}
	
	@Override
	public double getHeight()
	{
		return m_Height;
	}
	
	@Override
	public IImage getSelectedImage()
	{
		return m_SelectedImage;
	}
	
	@Override
	public Object getParent()
	{
		return m_Parent;
	}
	
	@Override
	public void setParent(IProject parent)
	{
		m_Parent = parent;
	}
	
	@Override
	public void setCaliber(double caliber)
	{
		m_Caliber = caliber;
		
		// Inherit to all subcontrols
		for (IControl ctrl : m_Controls)
		{
			if (ctrl instanceof AbstractControlWithPoints)
			{
				((AbstractControlWithPoints) ctrl).setCaliber(caliber);
			}
			else if (ctrl instanceof TeethHolder)
			{
				((TeethHolder) ctrl).setCaliber(caliber);
			}
			else if (ctrl instanceof TeethHolderController)
			{
				((TeethHolderController) ctrl).setCaliber(caliber);
			}
		}
	}
	
	@Override
	public double getCaliber()
	{
		return m_Caliber;
	}
	
	@Override
	public BufferedImage getSelectedImageThumb()
	{
		return m_ImageThumbs.get(m_SelectedImage);
	}
	
	@Override
	public int getImageThumbsCount()
	{
		return m_ImageThumbs.size();
	}
	
	@Override
	public void addImage(IImage img)
	{
		addImage((LayerImage) img, false);
		// The overload is called with select=false, so the selection changes only when nothing was
		// selected yet, which makes the first image added the default selection.
		if (m_SelectedImage == null)
			m_SelectedImage = img;
	}

	public void addImage(LayerImage img, boolean select)
	{
		if (img != null)
		{			
			BufferedImage buffImg = null;
			
			CDecodedImage cd = img.getDecodedImage();
			// First choice is a stored thumbnail. It is rounded but not written back, so the
			// decoded image is not marked modified in this branch.
			if (cd.getImageThumbnail() != null)
			{				
				buffImg = cd.getImageThumbnail();
				buffImg = ImageTools.createRoundIconImage(buffImg, 100);
			}
			else if (cd.getCImage().isThumbnail())
			{
				// This branch runs only when the stored thumbnail was null, so in practice it
				// falls back to the original image. The rounded result is saved on the decoded
				// image and flagged as modified so it is stored with it.
				buffImg = cd.getImageThumbnail();
				if (buffImg == null)
					buffImg = cd.getOrigImage();
				if (buffImg == null)
					buffImg = m_DefaultThumb;
				else
				{
					buffImg = ImageTools.createRoundIconImage(buffImg, 100);
					cd.setImageThumbnail(buffImg);
					cd.setModifiedFlag();
				}
			}
			else
			{
				// Third choice is the display image. It is rounded, cached on the decoded image
				// and flagged as modified, just like the branch above.
				buffImg = cd.getDisplayImage(true);
				if (buffImg == null)
					buffImg = m_DefaultThumb;
				else
				{
					buffImg = ImageTools.createRoundIconImage(buffImg, 100);
					cd.setImageThumbnail(buffImg);
					cd.setModifiedFlag();
				}
			}
			
			addImage(img, buffImg, select);
		}
	}
	
	public void addImage(LayerImage li, BufferedImage thumb)
	{
		addImage(li, thumb, false);
	}
	
	public void addImage(LayerImage li, BufferedImage thumb, boolean select)
	{
		if (li != null)
		{
			// Appends without checking for duplicates. A thumb of null makes a round icon from the
			// original image here.
			m_Images.add(li);
			if (thumb != null)
				m_ImageThumbs.put(li, thumb);
			else
				m_ImageThumbs.put(li, ImageTools.createRoundIconImage(li.getOriginalImage(), 100));
			if (select)	
				m_SelectedImage = li;
		}
	}
	
	@Override
	public String getId()
	{
		return m_Id;
	}
	
	public void setId(String id)
	{
		m_Id = id;
	}

	@Override
	public ArrayList<IControl> getControls()
	{
		// Returns the live list, so callers (and removeTeethHolder and removeSmileArea) change the
		// shell's controls directly.
		return m_Controls;
	}

	@Override
	public double getScale()
	{
		// Obsolete for Shell
		return 0;
	}

	@Override
	public void setScale(double scale)
	{
		// Obsolete for Shell
	}

	@Override
	public int getImageCount()
	{
		return m_Images.size();
	}

	@Override
	public void addControls(IControl c)
	{
		if (c != null)
		{
			m_Controls.add(c);
		}
	}

	@Override
	public SmileArea getSmileArea()
	{
		SmileArea smile = null;
		final ArrayList<IControl> ctrls = getControls();
		for (final IControl c : ctrls)
		{
			if (c instanceof SmileArea)
			{
				smile = (SmileArea)c;
				break;
			}
		}
		return smile;
	}

	public Point2D getSmileLocation()
	{
		// Prefers the TeethHolder's teeth centre and falls back to the SmileArea location. Each
		// returns a new Point2D.Double so callers cannot move the control's own point, and the
		// result is null when neither gives a point.
		Point2D pnt = null;
		final TeethHolder th = getTeethHolder();
		if (th != null)
		{
			pnt = th.getTeethCenterLocation();
			if (pnt != null)
				return new Point2D.Double(pnt.getX(), pnt.getY());
		}
		final SmileArea sa = getSmileArea();
		if (sa != null)
		{
			pnt = sa.getLocation();
			if (pnt != null)
				return new Point2D.Double(pnt.getX(), pnt.getY());
		}
		return null;
	}

	@Override
	public TeethHolder getTeethHolder()
	{
		TeethHolder th = null;
		final ArrayList<IControl> ctrls = getControls();
		for (final IControl c : ctrls)
		{
			if (c instanceof TeethHolder)
			{
				th = (TeethHolder)c;
				break;
			}
		}
		return th;
	}
	
	public boolean replaceTeethHolder(TeethHolder newTeethHolder)
	{
		TeethHolder th = null;
		final ArrayList<IControl> ctrls = getControls();
		for (final IControl c : ctrls)
		{
			if (c instanceof TeethHolder)
			{
				th = (TeethHolder)c;
				break;
			}
		}
		// existed is true only when a previous TeethHolder was found and removed. The new holder
		// is appended at the end of the list instead of taking the old one's place.
		boolean existed = m_Controls.remove(th);
		m_Controls.add(newTeethHolder);
		
		return existed;
	}

	/**
	 * Intra image found for provided current Face image.
	 * If current image is not a Face image or doesn't have a parent 
	 * first Intra image will be returned.
	 */
	public IImage getIntraImage()
	{
		for (final IImage img : m_Images)
		{
			if (img.getType() == 1)
			{
				// When the selected image is of type 0, a type-1 image counts only if its
				// parent-photo attribute equals the selected image's ID. A missing attribute
				// becomes -1, which skips it when the selected image's ID differs; otherwise the
				// first type-1 image is returned.
				if (m_SelectedImage != null && ((LayerImage)m_SelectedImage).getType() == 0)
				{
					ImageAttrib att = ((LayerImage)img).getDecodedImage().getCImage().getAttrib(CImage.AT_SMILEDESIGN_PARENT_PHOTO_ID);
					int parentId = (att != null ? att.getIntValue() : -1);
					if (((LayerImage)m_SelectedImage).getDecodedImage().getImageID() != parentId)
						continue;
				}
				return img;
			}
		}
		return null;
	}
	
	public IImage getFaceImage()
	{
		if (m_Images.isEmpty())
			return null;
		
		for (IImage img : m_Images)
		{
			if (img.getType() == 0)
			{
				return img;
			}
		}
		
		// When no type-0 image exists, the last image in the list is returned rather than null;
		// null comes only from an empty list.
		return m_Images.get(m_Images.size() - 1);	// return last image if no Face image found
	}
	
	public ArrayList<LayerImage> getFaceImages()
	{
		ArrayList<LayerImage> list = new ArrayList<LayerImage>();
		for (final IImage img : m_Images)
		{
			LayerImage li = (LayerImage)img;
			if (li.getType() == 0)
			{
				list.add((LayerImage)img);
			}
		}
		return list;
	}

	/**
	 * Returns list of all Intraoral images for this Shell (by default, relatively to the un-registered Face image).
	 * In case of registered Face image to get Intraoral images - call method with provided Face Image ID.
	 * Normally all photo images have "parent" ID so the intras will be filtered according to this ID.
	 */
	public ArrayList<LayerImage> getIntraImages(int parentId)
	{
		ArrayList<LayerImage> list = new ArrayList<LayerImage>();
		for (IImage img : m_Images)
		{
			LayerImage li = (LayerImage)img;
			if (img.getType() == 1)
			{
				// A parentId below 1 disables filtering and returns every type-1 image. Otherwise
				// an image matches either by its parent-photo attribute or, failing that, by the
				// decoded image ID of its parent LayerImage.
				if (parentId < 1)
					list.add(li);
				else
				{
					CImage cimage = li.getDecodedImage().getCImage();
					ImageAttrib att = cimage.getAttrib(CImage.AT_SMILEDESIGN_PARENT_PHOTO_ID);
					if (att != null && att.getIntValue() == parentId)
						list.add((LayerImage)img);
					else
					{
						LayerImage parentImage = li.getParentImage();
						if (parentImage != null && parentImage.getDecodedImage() != null && 
							parentImage.getDecodedImage().getImageID() == parentId)
							list.add((LayerImage)img);
					}
				}
			}
		}
		return list;
	}

	@Override
	public void removeControl(IControl ctr)
	{
		if (m_Controls.contains(ctr))
		{
			IController controller = ctr.getContoller();
			// Only a ControlWithPointsController is unregistered before the control is removed;
			// other controllers are left as they are.
			if (controller != null && controller instanceof ControlWithPointsController)
			{
				((ControlWithPointsController) controller).unregister();
				controller = null;
			}
			m_Controls.remove(ctr);
		}
	}

	public void applyGrayscaleMaskToAlpha(BufferedImage image, BufferedImage mask)
	{
		int width = image.getWidth();
		int height = image.getHeight();

		// The mask must cover at least width x height of the image, since both arrays are read
		// with the image's size and indexed together.
		int[] imagePixels = image.getRGB(0, 0, width, height, null, 0, width);
		int[] maskPixels = mask.getRGB(0, 0, width, height, null, 0, width);

		for (int i = 0; i < imagePixels.length; i++)
		{
			int color = imagePixels[i] & 0x00ffffff;
			// The shift keeps only the mask pixel's low byte (its blue channel, equal to grey for
			// a grayscale mask) as alpha. Example: mask 0xFF808080 gives 0x80000000, and image
			// pixel 0xFF112233 becomes 0x80112233.
			int alpha = maskPixels[i] << 24;
			imagePixels[i] = color | alpha;
		}
		image.setRGB(0, 0, width, height, imagePixels, 0, width);
	}

	@Override
	public void scalableScale(double val)
	{
	}

	@Override
	public void scalableRotate(double angle)
	{
		setAngle(angle);
		// Every image gets the stored angle. Both full rotate methods then repaint through the
		// parent Project's owner, so m_Parent must be a Project whose m_Parent is set.
		for (IImage ii : m_Images)
		{
			((LayerImage)ii).scalableRotate(getAngle());
		}
		// re-paint
		((Project)m_Parent).m_Parent.updateViewControl();
		((Project)m_Parent).m_Parent.updateUI();
	}
	
	@Override
	public void scalableRotate(double angle, double x, double y)
	{
		setAngle(angle);
		for (IImage ii : m_Images)
		{
			((LayerImage) ii).scalableRotate(angle, x, y);
		}

		// re-paint
		((Project) m_Parent).m_Parent.updateViewControl();
		((Project) m_Parent).m_Parent.updateUI();
	}

	@Override
	public void scalableTranslate(double dx, double dy)
	{
	}

	@Override
	public IImage getImage(int index)
	{
		IImage retImage = null;
		// A negative or too-large index returns null instead of throwing.
		if (index > -1 && index < m_Images.size())
		{
			retImage = m_Images.get(index);
		}
		return retImage;
	}

	public double getAngle()
	{
		return m_Angle;
	}

	public void setAngle(double angle)
	{
		this.m_Angle = angle;
	}

	public ArrayList<IImage> getImages()
	{
		return m_Images;
	}
	
	/**
	 * Just remove image from list; a controller should check whether there's no images in the Shell  
	 * in which case should remove Shell itself.
	 * @param image
	 * @return true if the image has been removed
	 */
	public boolean deleteImage(IImage image)
	{
		int imgIndex = m_Images.indexOf(image);
		// The index and selection check must be taken before removal, because removing shifts the
		// later images down.
		boolean bCurrentImgDeleted = (image == m_SelectedImage);
		boolean bRemoved = m_Images.remove(image);
		if (!bRemoved)
			return false;
			
		m_ImageThumbs.remove(image);
		
		if (!m_Images.isEmpty())
		{
			if (bCurrentImgDeleted)
			{
				// Example: with [A,B,C] and C selected, deleting C leaves size 2, so index 2 is
				// clamped to 1 and B is selected. Deleting a selected B at index 1 selects C,
				// which has moved into index 1.
				if (imgIndex > m_Images.size() - 1)		// if last image deleted
					imgIndex = m_Images.size() - 1;
				m_SelectedImage = m_Images.get(imgIndex);
			}
		}
		else
			m_SelectedImage = null;
		
		return true;
	}
	
	public boolean deleteImageWithId(int imageId)
	{
		boolean b = false;
		ArrayList<IImage> listToDelete = new ArrayList<IImage>();
		for (final IImage li : m_Images)
		{			
			if (((LayerImage)li).getDecodedImage().getImageID() == imageId)
			{
				listToDelete.add(li);	// List is used because Images list can be deleted in-place
				// The loop stops at the first match, so only one image with that ID is deleted
				// even if several share it.
				break;
			}
		}
		for (final IImage li : listToDelete)
			b |= deleteImage(li);
		
		return b;
	}

	public void removeTeethHolder()
	{	
		final ArrayList<IControl> ctrls = getControls();
		for (final IControl c : ctrls)
		{
			if (c instanceof TeethHolder)
			{
				// Removing during the for-each loop is followed at once by break, so the iterator
				// is never advanced after the change.
				ctrls.remove(c);
				break;
			}
		}
	}

	public void removeSmileArea()
	{
		final ArrayList<IControl> ctrls = getControls();
		for (final IControl c : ctrls)
		{
			if (c instanceof SmileArea)
			{
				ctrls.remove(c);
				break;
			}
		}
	}

	@Override
	public void cleanup()
	{
		if (m_Controls != null)
		{
			for (IControl c : m_Controls)
			{
				if (c != null)
				{
					// Each control is cleaned up before the lists are cleared. The id and parent
					// stay set, so the Shell object itself remains usable.
					c.cleanup();
					c = null;
				}
			}
			m_Controls.clear();
		}	
		if (m_Images != null)
		{
			m_Images.clear();
		}
		m_ImageThumbs.clear();
		m_SelectedImage = null;
	}

	public boolean contains(CDecodedImage cd)
	{
		int i = 0;
		for (IImage ii : m_Images)
		{
			LayerImage li = (LayerImage)ii;
			// Matches by decoded image ID rather than by object identity, so a different
			// CDecodedImage with the same ID counts as contained.
			if (li.getDecodedImage().getImageID() == cd.getImageID())
			{
				RxLogWriter.LOG.debug("Shell[" + i + "] + contains image ID: " + cd.getImageID());
				return true;
			}
			i++;
		}
		return false;
	}

	@Override
	public TeethHolder getTeethHolderIntra()
	{
		TeethHolder th = null;
		final ArrayList<IControl> ctrls = getControls();
		for (final IControl c : ctrls)
		{
			if (c instanceof TeethHolder && ((TeethHolder) c).getType() == 1)
			{
				th = (TeethHolder)c;
				break;
			}
		}
		return th;
	}

	public void setModified()
	{
		m_Modified = true;
	}
	
	public boolean isModified()
	{
		return m_Modified;
	}
	
	public boolean isLoaded()
	{
		return m_Loaded;
	}
	
	public void setLoaded(boolean val)
	{
		m_Loaded = val;
	}
	
	/**
	 * Check for default Thumb picture and if found generate its own
	 * @param faceImage
	 */
	public boolean checkForThumb(LayerImage faceImage)
	{
		for (int i = 0; i < m_Images.size(); i++)
		{
			IImage img = m_Images.get(i);
			
			// Acts only when the given image is in this shell and still has the shared placeholder
			// as its thumbnail. The new icon is stored only in the map, not on the decoded image,
			// and true means it was replaced.
			if (img == faceImage && m_ImageThumbs.get(img) == m_DefaultThumb)
			{
				CDecodedImage cd = ((LayerImage)img).getDecodedImage();
				BufferedImage buffImg = cd.getImageThumbnail();
				if (buffImg == null)
					buffImg = cd.getDisplayImage(true);
				buffImg = ImageTools.createRoundIconImage(buffImg, 100);
				m_ImageThumbs.put(img, buffImg);				
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void setSelectedImage(IImage image)
	{
		// An image not yet in the shell is appended, gets a thumbnail and becomes selected in one
		// step.
		if (!m_Images.contains(image))
		{
			addImage((LayerImage)image, true);
		}
		else m_SelectedImage = image;
	}

	@Override
	public int getSelectedIndex()
	{
		// Returns -1 when nothing is selected or the selection is no longer in the list.
		return m_Images.indexOf(m_SelectedImage);
	}

	@Override
	public BufferedImage getImageThumb(IImage image)
	{		
		return m_ImageThumbs.get(image);
	}

}
