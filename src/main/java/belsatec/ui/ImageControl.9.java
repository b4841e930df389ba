package belsatec.ui;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;

public class ImageControl
    extends JPanel
    implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener
    {
    protected ImageView m_ImageView;

    /**
     * The views the title panel counts through when showing the stack position.
     */
    private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();
    protected TitlePanel m_TitlePanel;
    protected JPopupMenu m_PopupMenu;
    protected JButton m_ButtonUndo;
    protected JButton m_ButtonRedo;

    protected JToggleButton m_ButtonPseudoColors;
    protected JToggleButton m_ButtonOptimizeContrast;
    public OverviewDlg m_OverviewDlg;
    public boolean m_ShowTitlePanel;
    private int m_X;
    private int m_Y;

    public MultiImageFrame m_Parent;
    private ImgListener m_CurrentListener;
    private MagnifierListener m_MagnListener;
    private int m_SubImgSize=10;
    private int m_MaginifierMode=0;
    private boolean m_ZoomFactorChanged;
    /**
     * -1 means no stack position has been set yet. getImageIndexInStack treats it as the first
     * entry.
     */
    private int m_StackIndex=-1;
	private ImageControlHandler m_ImageControlHandler;

    public boolean SMILEDESIGN;
    private CloneBrushListener m_CloneBrushListener;

    protected void createPopupMenu()
        {
        m_PopupMenu = new JPopupMenu();

        Action action = new AbstractAction()
            {@Override
            public void actionPerformed(ActionEvent e)
                {showProperties();

                }
            };
        JMenuItem menuItem;
        menuItem = new JMenuItem(ResImg.TIP_IMAGE_PROPERTIES);
        menuItem.addActionListener(action);
        m_PopupMenu.add(menuItem);


        action = new AbstractAction()
            {@Override
            public void actionPerformed(ActionEvent e)
                {setAlignments();

                }
            };
        menuItem = new JMenuItem(ResImg.L_ALIGNMENTS);
        menuItem.addActionListener(action);
        m_PopupMenu.add(menuItem);

        action = new AbstractAction()
            {@Override
            public void actionPerformed(ActionEvent e)
                {copyToClipboard();

                }
            };
        menuItem = new JMenuItem(ResImg.L_COPY_TO_CLIPBOARD);
        menuItem.addActionListener(action);
        m_PopupMenu.addSeparator();
        m_PopupMenu.add(menuItem);



        action = new AbstractAction()
            {@Override
            public void actionPerformed(ActionEvent e)
                {moveImage();

                }
            };
        menuItem = new JMenuItem(ResImg.L_MOVE_IMAGE);
        menuItem.addActionListener(action);
        m_PopupMenu.addSeparator();
        m_PopupMenu.add(menuItem);


        action = new AbstractAction()
            {@Override
            public void actionPerformed(ActionEvent e)
                {assignPhoto();

                }
            };
        menuItem = new JMenuItem(ResImg.L_ASSIGN_PHOTO);
        menuItem.addActionListener(action);
        m_PopupMenu.addSeparator();
        m_PopupMenu.add(menuItem);
        m_PopupMenu.addSeparator();

        m_PopupMenu.addSeparator();
        action = new AbstractAction(){
                @Override
                public void actionPerformed(ActionEvent e){
                    inactivateImage();
                    }
                };
			    final Icon deleteicon = ResImg.loadIcon("icon_delete.png");
			    // The inactivate entry uses the same delete icon as the delete entry.
			    menuItem = new JMenuItem(RxText.L_INACTIVATE, deleteicon);
		        menuItem.addActionListener(action);
		        m_PopupMenu.add(menuItem);
		        m_PopupMenu.addSeparator();


        action = new AbstractAction()
            {@Override
            public void actionPerformed(ActionEvent e)
                {deleteImage();

                }
            };
        menuItem = new JMenuItem(RxText.L_DELETE, deleteicon);
        menuItem.addActionListener(action);
        }




    public void copyToClipboard()
		    {
		    if(m_ImageView != null && m_ImageView.getScreenImage() != null){

		        BufferedImage bi = m_ImageView.getScreenImage();
		        BufferedImage dst = null;
		        int bitsPerPixel = ImageTools.getBitDepth(bi);
					// 8-bit grey screen images are converted to ARGB before copying. Depths from 9
					// to 16 bits are left out of the clipboard entirely.
					if(bitsPerPixel == 8){
						dst = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
						ImageTools.convertBW8toColor(bi, dst);
						}
					else if(bitsPerPixel <= 16){
						return;
						}
					else{
						dst = ImageTools.createCompatibleImage(bi);
						ImageTools.copyImageData(bi, dst, bitsPerPixel);
						}
					Graphics2D g2d = dst.createGraphics();
					// The view is painted over the copied pixels, so the clipboard gets what is on
					// screen.
					m_ImageView.paintImage(g2d, null, true, true);

	                if(dst != null){
	                    new ClipBoardProcessor(dst);
	                    }
	           	}
	        }

		 public BufferedImage getSmileDesignImageNew()
      {
		    	ImageControl ctrl = this;
          ImageView imageView = ctrl.getImageView();



         // Returns the view's display image as is, without overlays. Like getSmileDesignImage, it
         // returns null when there is no image or no handler.
         if(imageView != null && imageView.getViewImage() != null && m_ImageControlHandler != null){

	         BufferedImage dispImage = imageView.getDisplayImage();
      return dispImage;
	         }

          return null;
      }

		    /**
		     * Renders the current image together with the tool overlays and annotations,
		     * cropped to the part shown in the view.
		     */
		    public BufferedImage getSmileDesignImage()
		        {
		    	ImageControl ctrl = this;
	            ImageView imageView = ctrl.getImageView();
	 		    if(imageView != null && imageView.getViewImage() != null && m_ImageControlHandler != null){

	 		        CDecodedImage current = ctrl.getImageView().getViewImage();
	 		        // Paint tool images onto the image
	 		        CDecodedImage temp = new CDecodedImage(current.getCImage());
	 		        BufferedImage disp = current.getProcessedImage();
	 		        boolean bCrop = current.imageCropEnabled();
	 		        // Cropping is switched off while rendering so the whole image is painted. The
	 		        // caller's setting is put back once painting is done.
	 		        current.setImageCropEnabled(false);
	 		        if (disp == null)
	 		        	{
	 		        	disp = current.getDisplayImage(true);
	 		        	}
	 		        Rectangle bounds = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
	 		        BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_RGB);
	 		        Graphics2D g2 = burned.createGraphics();

	 		        ImageView view = new ImageView(current);
	 		        Rectangle viewRect = imageView.getViewSize();
	 		        Point offset = imageView.getOffset();
	 		        double scale = getZoomFactor();
	 		        g2.setClip(0, 0, disp.getWidth(), disp.getHeight());

	 		        IImageControlPaintListener.ImageControlPaintData paintData = new IImageControlPaintListener.ImageControlPaintData(g2, bounds, 1.0);

	 		        view.setShowAnnotationsMode(false);
	 		        view.setShowMeasurementsMode(false);
	 		        view.setImageScale(1.0);
	 		        view.setIsPrinting(false);
	 		        view.paintImage(g2, null, true);

	 		        // The handler's overlays are given the view's zoom factor and no rectangle,
	 		        // while the base image above was painted at scale 1.0.
	 		        paintData.scale = imageView.getZoomFactor();
	 		        paintData.rect = null;
	 		        m_ImageControlHandler.imageContolPaint(paintData);

	 		        // Annotations and measurements are painted after the handler's overlays, so
	 		        // they end up on top. They appear only if the live view shows them.
	 		        if (imageView.getShowAnnotationsMode() || imageView.getShowMeasurementsMode())
	 		        	{
	 		            view.setShowAnnotationsMode(imageView.getShowAnnotationsMode());
	 		            view.setShowMeasurementsMode(imageView.getShowMeasurementsMode());
	 		            view.paintAnnotations(g2, true);
	 		        	}
	 		        g2.dispose();
	 		        // crop the result to the displayed image so the render matches what is visually shown

	 		        current.setImageCropEnabled(bCrop);
	 		        // When the image is scrolled so its left edge is off-screen, offset.x is
	 		        // negative and the crop starts that many screen pixels in, converted to image
	 		        // pixels. For example, offset.x = -200 at zoom 2.0 gives x0 = 100, and a view
	 		        // 800 wide gives x1 = 400.
	 		        int x0 = (offset.x < 0 ?
	 		        	(int)(-offset.x/scale) : 0);
	 		        int y0 = (offset.y < 0 ?
	 		        	(int)(-offset.y/scale) : 0);
	 		        int x1 = (int)(viewRect.width/scale);
	 		        int y1 = (int)(viewRect.height/scale);

	 		        RxLogWriter.LOG.debug("snapshot 0 crop: " + x0 + "," + y0 + " to " + x1 + "," + y1);

	 		        // Keeps the crop inside the rendered image. With x0 = 100, x1 = 400 and an
	 		        // image 450 wide, x1 becomes 350, because getSubimage throws if the rectangle
	 		        // leaves the raster.
	 		        if (x0 + x1 > disp.getWidth()) x1 = disp.getWidth() - x0;
	 		        if (y0 + y1 > disp.getHeight()) y1 = disp.getHeight() - y0;
	 		        RxLogWriter.LOG.debug("snapshot 1 crop: " + x0 + "," + y0 + " to " + x1 + "," + y1);

	 		        // The crop flag was restored before this check, so the caller's own crop
	 		        // setting decides whether the image crop is applied.
	 		        if (current.imageCropEnabled() && current.getImageCrop() != null)
	 		            {
	 		        	// combine physical view size with image cropping
	 		        	Rectangle crop = current.getImageCrop();
	 		        	if (crop.x > x0) x0 = crop.x;
	 		        	if (crop.y > y0) y0 = crop.y;
	 		        	// Width and height are clamped again after the crop origin moves, so the
	 		        	// final rectangle stays within both the view and the image.
	 		        	if (crop.width < x0 + x1) x1 = crop.width;
	 		        	if (crop.height < y0 + y1) y1 = crop.height;
	 		        	if (x0 + x1 > disp.getWidth()) x1 = disp.getWidth() - x0; // catch any edge cases
	 		        	if (y0 + y1 > disp.getHeight()) y1 = disp.getHeight() - y0;
	 		            }
	 		        burned = burned.getSubimage(x0, y0, x1, y1);
	 		        temp.setImage(burned);
	 		        temp.setDisplayImage(burned);
	 		        temp.setProcessedImage(burned);
	 		        return temp.getDisplayImage(false);
	 		    	}
	 		    return null;
		        }


		    public void copyToClipboardSmileDesign()
		        {
		    	BufferedImage bi = getSmileDesignImage();
		        if(bi != null){
		            new ClipBoardProcessor(bi);
		            }
		        }



 	/**
 	 * Builds the image the same way as copyToClipboard, but paints the whole component over it.
 	 * Returns null when there is no screen image.
 	 */
 	public BufferedImage getSnapshot()
        {
        BufferedImage dst = null;
        if(m_ImageView != null && m_ImageView.getScreenImage() != null)
            {BufferedImage bi = m_ImageView.getScreenImage();
            int bitsPerPixel = ImageTools.getBitDepth(bi);
            if(bitsPerPixel == 8)
                {dst = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
                ImageTools.convertBW8toColor(bi, dst);
                }
            else if(bitsPerPixel > 16)
                {dst = ImageTools.createCompatibleImage(bi);
                ImageTools.copyImageData(bi, dst, bitsPerPixel);
                }

            Graphics2D g2d = dst.createGraphics();
            this.paint(g2d);
            g2d.dispose();
            }
        return dst;
        }


    // ---------------------------------- UndoRedo ---------------------------------- //
    private void updateUndoRedoStatus()
        {
        // Undo/redo buttons exist only with the title panel, so they are updated only when it is
        // shown. The overview dialog is refreshed either way.
        if(m_ImageView != null && m_ShowTitlePanel)
        	{
            CDecodedImage cdimage = m_ImageView.getViewImage();
            if(cdimage != null)
            	{
                CImageOp undoable = cdimage.getLastUndoable();
                CImageOp redoable = cdimage.getLastRedoable();
                this.updateUndoRedoStatus(m_ButtonUndo, undoable, ResImg.TIP_EDIT_UNDO);
                this.updateUndoRedoStatus(m_ButtonRedo, redoable, ResImg.TIP_EDIT_REDO);
	            boolean bOptimizeContrast = cdimage.isOptimizeContrast();
	            // Once optimize contrast is active and nothing is left to undo, the
	            // optimize-contrast and pseudocolor state is switched off. Otherwise the mode
	            // follows the image.
	            if (bOptimizeContrast)
	            	{
	                boolean bDisableOptimizeContrast = (undoable == null);
	                updateOpState(bDisableOptimizeContrast);
	            	}
            	}
        	}
        if(m_OverviewDlg != null && m_OverviewDlg.isVisible())
        	{
            m_OverviewDlg.refreshImage();
            m_OverviewDlg.repaint();
        	}
        }

    private void updateUndoRedoStatus(JButton button, CImageOp imageOp, String function)
        {
        if(button == null) return;
        // The button is enabled only when there is an operation to undo or redo. The tooltip then
        // names that operation after the base text.
        button.setEnabled(imageOp != null);
        if(imageOp == null)
            {button.setToolTipText(function);
            return;
            }
        String str = null;
        int opCode = imageOp.getOperationCode();
        if(opCode == 2)     str = ResImg.L_ADJUST_LEVELS;
        else if(opCode == 1) str = ResImg.L_ADJUST_CONTRAST;
        else if(opCode == 4)   str = ResImg.TIP_PROCESS_INVERT;
        else if(opCode == 6)  str = ResImg.TIP_PROCESS_LOWPASS;
        else if(opCode == 9)  str = ResImg.TIP_PROCESS_UNSHARP_MASK;
        else if(opCode == 8)   str = ResImg.TIP_PROCESS_MEDIAN;
        else if(opCode == 10)   str = ResImg.TIP_PROCESS_OPT_CONTRAST;
        else if(opCode == 12) str = ResImg.TIP_PROCESS_CEPH_FILTER;
        else if(opCode == 13)  str = ResImg.TIP_LOCAL_CONTRAST;
        else str = "";
        button.setToolTipText(function + " " + str);
        }

    private void updateOpState(boolean bDisabled)
    	{
        if (bDisabled)
        	{
	        // The last contrast point and the toggle buttons are cleared before the modes are
	        // switched off, so the buttons and the view agree.
	        m_ImageView.setOptimizeContrastLastPoint(null);
	        if(m_ButtonOptimizeContrast != null)
	        	m_ButtonOptimizeContrast.setSelected(false);
	        if(m_ButtonPseudoColors != null)
	        	m_ButtonPseudoColors.setSelected(false);
	        optimizeContrast(false);
	        setOptContrastMode(false, false);
	        showPseudocolors(false);
        	}
        else
	    	{
	        CDecodedImage cdimage = m_ImageView.getViewImage();
	        if(cdimage != null){
	            boolean bOptimizeContrast = cdimage.isOptimizeContrast();
	            setOptContrastMode(bOptimizeContrast, true);
        	    }
	    	}
    	}

    @Override
    public void repaintFrame()
    	{
        this.repaintFrame(true);
    	}

    public void repaintFrame(boolean bImgChanged)
    	{
        if(bImgChanged && m_ImageView != null)
            {
            // The screen image is rebuilt before repainting, so this panel and the parent frame
            // draw the current pixels. Pass false when only overlays changed.
            m_ImageView.updateScreenImage();
            }
        if(m_Parent != null) {
            m_Parent.repaintFrame();
            }
        this.repaint();
		}


    public void repaintCloneBrush() {
        if (m_CloneBrushListener!=null) {
            	// All clone-brush strokes are replayed onto the image before the repaint, so the
            	// result includes every stroke.
            	m_CloneBrushListener.replayAll();
        }
        this.repaint();
	}

    protected class ImagePanel
        extends JPanel
        {@Override
        public void paintComponent(Graphics g)
            {
            super.paintComponent(g);
            // Painting is skipped while the view is resizing, which avoids drawing with
            // half-updated geometry.
            if (m_ImageView != null  && !(m_ImageView == null) &&
            		!m_ImageView.isResizeOngoing())
            	{
                getBounds();
                if(m_ImageView != null)
                    {Graphics g2d = g.create();
                    m_ImageView.paintImage((Graphics2D) g2d, null, true);

                    // The magnifier is drawn only while the magnifier listener is active and the
                    // last pointer position has positive coordinates.
                    if (m_CurrentListener == m_MagnListener && m_X>0 && m_Y > 0)
                    	m_ImageView.paintMagnifiedSubImage(g2d, m_X, m_Y, m_SubImgSize, m_MaginifierMode);


                    g2d.dispose();
                    }
                if(m_ZoomFactorChanged)
                    {double zoomFactor = 0.0;
                    if(m_ImageView != null)
                        {
                        zoomFactor = m_ImageView.getZoomFactor();
                        }
                    if(m_ShowTitlePanel && m_TitlePanel != null)
                        {
                        m_TitlePanel.setZoomFactor(zoomFactor);

                        }
                    }
                // The zoom flag is cleared on every paint, even when no title panel shows the new
                // value.
                m_ZoomFactorChanged = false;

                if(m_ImageViewStack != null && m_ShowTitlePanel)
                    {
                    // A stack position is shown only when there is more than one view to step
                    // through.
                    if(m_ImageViewStack.size() > 1)
                        {
                        if(m_ImageView.getViewImage() != null)
	                        {m_TitlePanel.setStackPosition(getImageIndexInStack(m_ImageView.getViewImage().getCImage(), m_ImageViewStack.size()), m_ImageViewStack.size());
	                        }
	                     else
	                        {RxLogWriter.LOG.info("Exception: Could not paint image in view, data not loaded");
	                        }
                        }

                    if(m_ImageView != null && m_ImageView.getViewImage() != null)
                        {
                        boolean issmart = m_ImageView.getViewImage().getCImage().isSmartPanImage();
                        // Title panel flags are set only when they differ from the current state,
                        // which avoids needless updates during painting.
                        if(m_TitlePanel.m_IsSmartPan != issmart){
                            m_TitlePanel.setIsSmartPan(issmart);
                            }
                        if(m_TitlePanel.m_IsSmileDesign != SMILEDESIGN){
                            m_TitlePanel.setIsSmileDesign(SMILEDESIGN);
                            }
                        }
                    }
                }
			}

        @Override
        public void setCursor(Cursor cursor)
        	{
            super.setCursor(cursor);
          	}
    	}

    /**
     * Returns a 1-based stack position, with m_StackIndex clamped to 0..stackSize-1. For example,
     * the initial -1 with a stack of 5 gives 1, and 7 gives 5.
     */
    public int getImageIndexInStack(CImage cimage, int stackSize)
        {int index = 0;
        index = Math.max(m_StackIndex, 0);
        index = Math.min(index, stackSize-1);
        return index+1;
        }

    }
