/*
 * Implements a clone brush and a warp brush that paint directly into the pixel array of the image
 * shown by an ImageView, together with a floating options dialog and the undo bookkeeping around
 * them. In clone mode a right press fixes the source point, and left presses and drags then copy
 * soft-edged discs from around that source, moved along with the drag, onto the image. In warp
 * mode a left drag pushes pixels along the drag direction. Every dab is recorded as a Patch, and
 * the end of each stroke is recorded as an undo point; the static replay methods redraw Patch
 * lists on a freshly regenerated image. On unregister, the patches made since loading are stored
 * as vertices of a type-64 CAnnotation, which replayAnnotations reads back later. UndoManager
 * commands built here either toggle those annotations and vertices or replay them.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;
import ralradex.tools.UndoCommandParams;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.AnnotationVertex;

public class CloneBrushListener extends ImgListener {
	private static final boolean DEBUG = false;
	private static final boolean    UNDO_PER_ANNO                 = true;

	/**
	 * Screen coordinates of the last press that set a source: any right press, or any press in
	 * warp mode. The value stays -1 until such a press. It is not reset on release, so a clone
	 * source picked once is reused by later strokes. While it is -1, left presses in clone mode
	 * paint nothing.
	 */
	private int m_MousePressedX = -1;
	private int m_MousePressedY = -1;
	private int m_MousePressedOffsetX = -1;
	private int m_MousePressedOffsetY = -1;
	/**
	 * The same press converted to image pixels with (screen - offset) / zoomFactor. This is the
	 * clone source or the warp start. Example: a press at x 250 with offset 50 and zoom 2 gives
	 * image x 100.
	 */
	private int m_MousePressedPointX = -1;
	private int m_MousePressedPointY = -1;
	/**
	 * Image point the current drag last copied from (clone mode) or last reached (warp mode), and
	 * -1 between strokes. The overlay draws a ring here. In warp mode, -1 makes the first drag
	 * segment start at the press point.
	 */
	private int m_MousePressedPointDraggingX = -1;
	private int m_MousePressedPointDraggingY = -1;
	private int m_MouseMovedX = -1;
	private int m_MouseMovedY = -1;
	/**
	 * Image position of the press that starts the current stroke; drag offsets are measured from
	 * it. A value of 0 or more at release, with no right press involved, closes the stroke as an
	 * undo point.
	 */
	private int m_MouseFirstPressedX = -1;
	private int m_MouseFirstPressedY = -1;
	/**
	 * True only while a right drag is resizing the brush. The overlay then draws corner marks
	 * instead of the normal cursor ring.
	 */
	private boolean m_RightDragging = false;
	/**
	 * Marks strokes begun with the right button, so that mouseReleased records no undo point for
	 * them.
	 */
	private boolean m_RightPressed = false;
	
	private ActionListener m_Listener;
	private Component m_Component;
	/**
	 * Scale reported by the image control's paint callback. The brush diameter in image pixels is
	 * m_ImageScale * m_DotSize.
	 */
	private double m_ImageScale = 1.0;
	/**
	 * Brush diameter in slider units. The label shows the value minus 2, so the range 3..402 reads
	 * as 1..400.
	 */
	private int m_DotSize = 20;
	private int m_DotSizeMax = 402;
	private int m_DotSizeMin = 3;
	/**
	 * Softness 1..100. In drawPatch, 50 gives a linear fade from centre to rim, lower values give
	 * a harder edge, and higher values never reach full patch colour even at the centre.
	 */
	private int m_Softness = 50;
	/**
	 * Overlay state: set to 1 by register, mouse moves, entering and releases, and to 0 when the
	 * mouse exits. The paint listener draws nothing for negative values.
	 */
	private int m_State = 0;
	private Color color = Color.CYAN;
	/**
	 * Brush size captured at the press; a right drag adds its offset to this value.
	 */
	private int m_PressedDotSize = 20;
	/**
	 * Warp and mirror exclude each other: selecting warp clears and disables the mirror checkbox.
	 */
	private boolean m_WarpMode = false;
	private boolean m_MirrorMode = false;

	private JLabel                 m_SizeLabel;
	private JSlider                m_SizeSlider;
	private IImageControlPaintListener m_PaintListener;
	private ImageView m_ImageView;
	private Cursor m_DrawingCursor;
	private ImageControlHandler m_ImageControlHandler;
	private BufferedImage m_BackUp;
	/**
	 * Copy of the image taken at a clone-mode left press. Drag dabs copy from this snapshot, so a
	 * stroke never re-clones pixels it has just painted. The field is cleared on release.
	 */
	private BufferedImage m_TempBackUp;
	private RxDialog m_OptionsDialog;
	private JButton m_UndoButton;
	private KeyEventDispatcher m_KED;
	private JPanel m_UndoButtonPanel;
	private JPanel m_Layout;
	/**
	 * True between register and unregister. When it is false, unregister skips listener removal
	 * and patch storage.
	 */
	private boolean b_Registered;
	
	/**
	 * Builds the overlay painter, then the options dialog with preview, sliders, checkboxes and
	 * buttons, and finally hooks up the undo manager. enableSmileDesignUndo removes the
	 * undo/redo/revert row from the layout after the dialog has already been packed.
	 */
	public CloneBrushListener(Component cmp, ImageView imageView, Cursor drawingCursor, ImageControlHandler imageControlHandler) {
		m_ImageView = imageView;
		m_DrawingCursor = drawingCursor;
		m_ImageControlHandler = imageControlHandler;
		m_Component = cmp;
    	m_PaintListener = new IImageControlPaintListener() {
    		public void imageContolPaint(ImageControlPaintData g) {
    			// Any negative state suppresses all overlay drawing, as does a missing Graphics or
    			// view.
    			if (m_State<0) {
    				return;
    			}
    			if (g.g==null) {
    				return;
    			}
    			if (m_ImageView==null) {
    				return;
    			}
    			
    			Point offset = m_ImageView.getOffset();
    			double zoomFactor = m_ImageView.getZoomFactor();

    			int x2 = m_MouseMovedX;
    			int y2 = m_MouseMovedY;
    			// The screen position is converted into image pixels, so all shapes below are
    			// drawn in image coordinates.
    			x2 = (int) ((x2-offset.x)/zoomFactor);
    			y2 = (int) ((y2-offset.y)/zoomFactor);

    			Graphics2D g2d = g.g;
    			Composite old = g2d.getComposite();

    			Point2D p = new Point2D.Double(x2,y2);
    			// size is the brush diameter and s its radius in image pixels, and each ring is
    			// drawn in the box starting at (x-s, y-s). Example: scale 1.0 and dot size 20 give
    			// a 20-pixel ring spanning x-10..x+10.
    			double size = m_ImageScale*m_DotSize;
    			int s = (int) (m_ImageScale*m_DotSize/2.0);
    			g2d.setColor(color);
    			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
    			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    			// Line width and dash length are divided by zoomFactor. At zoom 4 that gives 0.25
    			// image units, which is one screen pixel when drawing at image scale.
    			BasicStroke bss = new BasicStroke((float) (1.0/zoomFactor));
    			g2d.setStroke(bss);
    			// In clone mode the cursor ring is hidden during a right drag. In warp mode it
    			// stays visible but is pinned to the press point while resizing.
    			if (!m_RightDragging || m_WarpMode) {
    				if (m_WarpMode && m_RightDragging) {
    					x2 = m_MousePressedPointX;
    					y2 = m_MousePressedPointY;
    				}
    				if (m_WarpMode) {
    					if (m_State>0) {
    						// White dashes are drawn first, then black dashes shifted by one dash
    						// length, so the ring alternates white and black and stays visible on
    						// both light and dark pixels.
    						float[] dash1 = { 2f/(float)zoomFactor };
    						BasicStroke bs = new BasicStroke((float) (1.0/zoomFactor), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4f, dash1, 0f);
    						g2d.setStroke(bs);
    						g2d.setColor(Color.WHITE);
    						g2d.drawOval(x2-s, y2-s, (int)size, (int)size);
    						bs = new BasicStroke((float) (1.0/zoomFactor), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4f, dash1, 2f/(float)zoomFactor);
    						g2d.setStroke(bs);
    						g2d.setColor(Color.BLACK);
    						g2d.drawOval(x2-s, y2-s, (int)size, (int)size);
    					}
    				} else {
    					// State 1 draws only the brush ring. State 2 adds a second ring of twice
    					// the diameter around the cursor.
    					switch (m_State) {
    					case 1: 
    						g2d.drawOval(x2-s, y2-s, (int)size, (int)size);
    						break;
    					case 2: 
    						g2d.drawOval(x2-s, y2-s, (int)size, (int)size);
    						g2d.drawOval((int)(x2-size), (int)(y2-size), (int)size*2, (int)size*2);
    						break;
    					}
    				}
    			}

    			// Clone mode only. A dashed two-colour ring marks the fixed source once one is
    			// set, and a single-dash ring marks the point the current drag is copying from.
    			if (!m_WarpMode) {
    				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
    				if (m_MousePressedX>=0) {
    					int x1 = m_MousePressedPointX;
    					int y1 = m_MousePressedPointY;
    					
    					float[] dash1 = { 2f/(float)zoomFactor };
    					BasicStroke bs = new BasicStroke((float) (1.0/zoomFactor), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4f, dash1, 0f);
    					g2d.setStroke(bs);
    					g2d.setColor(Color.WHITE);
    					g2d.drawOval(x1-s, y1-s, (int)size, (int)size);
    					bs = new BasicStroke((float) (1.0/zoomFactor), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4f, dash1, 2f/(float)zoomFactor);
    					g2d.setStroke(bs);
    					g2d.setColor(Color.BLACK);
    					g2d.drawOval(x1-s, y1-s, (int)size, (int)size);
    				}

    				if (m_MousePressedPointDraggingX>=0) {
    					int x1 = m_MousePressedPointDraggingX;
    					int y1 = m_MousePressedPointDraggingY;

    					float[] dash1 = { 2f/(float)zoomFactor };
    					BasicStroke bs = new BasicStroke((float) (1.0/zoomFactor), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4f, dash1, 0f);
    					g2d.setStroke(bs);
    					g2d.drawOval(x1-s, y1-s, (int)size, (int)size);
    				}
    			}

    			// While resizing, corner ticks are drawn around the press point. big and small are
    			// 10 and 5 screen pixels expressed in image units, and x1/y1 are shifted between
    			// the strokes to reach opposite corners.
    			if (m_RightDragging) {
    				int x1 = m_MousePressedPointX;
    				int y1 = m_MousePressedPointY;

    				int big   = (int)(10.0/zoomFactor);
    				int small = (int)( 5.0/zoomFactor);
    				
    				float[] dash1 = { 2f/(float)zoomFactor };
    				BasicStroke bs = new BasicStroke((float) (1.0/zoomFactor), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4f, dash1, 0f);
    				g2d.setStroke(bs);
    				g2d.setColor(Color.WHITE);
    				x1-=big;
    				y1-=big;
    				g2d.drawLine(x1-s      , y1-s+small, x1-s+big, y1-s+small);
    				x1+=big*2;
    				y1+=big*2;
    				g2d.drawLine(x1-s+(int)size-big, y1-s+(int)size-small, x1-s+(int)size     , y1-s+(int)size-small);
    				g2d.drawLine(x1-s+(int)size-small, y1-s+(int)size-big  , x1-s+(int)size-small, y1-s+(int)size     );

    				bs = new BasicStroke((float) (1.0/zoomFactor), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4f, dash1, 2f/(float)zoomFactor);
    				g2d.setStroke(bs);
    				g2d.setColor(Color.BLACK);
    				x1-=big*2;
    				y1-=big*2;
    				g2d.drawLine(x1-s      , y1-s+small, x1-s+big, y1-s+small);
    				x1+=big*2;
    				y1+=big*2;
    				g2d.drawLine(x1-s+(int)size-big, y1-s+(int)size-small, x1-s+(int)size     , y1-s+(int)size-small);
    				g2d.drawLine(x1-s+(int)size-small, y1-s+(int)size-big  , x1-s+(int)size-small, y1-s+(int)size     );
    			}
    			g2d.setComposite(old);
    		}
    		
    		// Receives the image-to-display scale, which sets the brush size in image pixels.
    		public void imageContolScale(double scale) {
    			m_ImageScale = scale;
    		}
		};
    	
    	Window anc = SwingUtilities.getWindowAncestor(m_Component);
    	// Modeless options dialog. OK only disposes it; cancel also calls the external listener
    	// with a null event.
    	m_OptionsDialog = new RxDialog(anc, ResBase.L_CLONE_BRUSH_OPTIONS, false, false, true) {
			@Override
    		protected void onOK() {
    			dispose();
    		}
			@Override
    		protected void onCancel() {
				super.onCancel();
				if (m_Listener != null) {
					m_Listener.actionPerformed(null);
				}
    		}
			@Override
    		protected int getHelpCode() {
    			return -1;
    		}
    	};
    	m_OptionsDialog.setResizable(false);
    	// The dialog never becomes the focused window, so keyboard focus stays with the image
    	// window while it is shown.
    	m_OptionsDialog.setFocusableWindowState(false);

    	JPanel layout = new JPanel();
    	layout.setOpaque(false);
    	layout.setLayout(new BoxLayout(layout, BoxLayout.Y_AXIS));
    	layout.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
		layout.setAlignmentX(Component.LEFT_ALIGNMENT);
		layout.setAlignmentY(Component.TOP_ALIGNMENT);

		// Preview of the current brush. It blends a white square into a transparent image through
		// drawPatch, which gives a disc fading from white at the centre to black at the rim. Both
		// images are rebuilt only when size or softness differs from the last paint.
		JPanel preview = new JPanel() {
			BufferedImage m_White;
			BufferedImage m_Black;
			int           size;
			int           smoothness;
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				int w = getWidth ();
				int h = getWidth ();
				int rs = m_DotSize;
				if (size!=m_DotSize || smoothness!=m_Softness) {
					this.m_White = new BufferedImage(rs, rs, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2 = this.m_White.createGraphics();
					g2.setColor(Color.WHITE);
					g2.fillRect(0, 0, rs, rs);
					g2.dispose();

					this.m_Black = new BufferedImage(rs, rs, BufferedImage.TYPE_INT_ARGB);
					drawPatch(rs/2, rs/2, rs/2, rs/2, rs, m_Softness, m_Black, m_White, false, false);
					size       = rs;
					smoothness = m_Softness;
				}
				if (m_Black!=null) {
					int xoff=0;
					int yoff=0;
					// Centres smaller brushes in the 100-pixel square; larger ones start at the
					// corner and are clipped. Example: size 40 gives an offset of 30 on both axes.
					if (rs<w) {
						xoff = (w-rs)/2;
						yoff = xoff;
					}
					g.drawImage(m_Black, xoff, yoff, null);
				}
			}
		};
    	preview.setOpaque(false);
    	preview.setLayout(new BoxLayout(preview, BoxLayout.X_AXIS));
		preview.setAlignmentX(Component.LEFT_ALIGNMENT);
		preview.setAlignmentY(Component.TOP_ALIGNMENT);
		Dimension d = new Dimension(100,100); 
		preview.setMinimumSize(d);
		preview.setPreferredSize(d);
		preview.setMaximumSize(d);
		preview.setSize(d);

		JPanel slider_size_panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		slider_size_panel.setOpaque(false);
		// The label shows m_DotSize minus 2, matching the change listener below.
		m_SizeLabel = new JLabel(""+(m_DotSize-2));
		m_SizeSlider = new JSlider(JSlider.HORIZONTAL,m_DotSizeMin, m_DotSizeMax, m_DotSize);
		UsageTrackingTools.registerSlider(m_SizeSlider,"ResBase.L_SIZE");
		PanelFactory.setDockedLookAndFeel(m_SizeLabel);
		m_SizeSlider.setOpaque(false);
		JLabel size_title =  new JLabel(ResBase.L_SIZE+" ");
		PanelFactory.setDockedLookAndFeel(size_title);
		slider_size_panel.add(size_title);
		slider_size_panel.add(Box.createHorizontalStrut(8));
		slider_size_panel.add(m_SizeSlider);
		slider_size_panel.add(Box.createHorizontalStrut(8));
		slider_size_panel.add(m_SizeLabel);
		// Slider changes write straight into m_DotSize, so the next dab and the overlay use the
		// new size. Right-drag resizing also passes through here via setValue.
		m_SizeSlider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) { 
					m_DotSize = m_SizeSlider.getValue();
					m_SizeLabel.setText(""+(m_DotSize-2));
					preview.repaint();
					updateComponent();
				}
		}); 
		// Each wheel notch moves the value by the wheel rotation, clamped to 3..402 before
		// setValue.
		m_SizeSlider.addMouseWheelListener(new MouseAdapter() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					int value = m_SizeSlider.getValue();
					int incr  = e.getWheelRotation();
					value+=incr;
					if (value<m_DotSizeMin) value=m_DotSizeMin;
					if (value>m_DotSizeMax) value=m_DotSizeMax;
					m_SizeSlider.setValue(value);
				}
		});

		JPanel slider_smooth_panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		slider_smooth_panel.setOpaque(false);
		final JLabel smooth_label = new JLabel(""+m_Softness);
		PanelFactory.setDockedLookAndFeel(smooth_label);
		final JSlider smooth_slider = new JSlider(JSlider.HORIZONTAL,1, 100, m_Softness);
		UsageTrackingTools.registerSlider(smooth_slider,"ResBase.L_SOFTNESS");
		smooth_slider.setOpaque(false);
		JLabel smooth_title =  new JLabel(ResBase.L_SOFTNESS+" ");
		PanelFactory.setDockedLookAndFeel(smooth_title);
		slider_smooth_panel.add(smooth_title);
		slider_smooth_panel.add(Box.createHorizontalStrut(8));
		slider_smooth_panel.add(smooth_slider);
		slider_smooth_panel.add(Box.createHorizontalStrut(8));
		slider_smooth_panel.add(smooth_label);
		smooth_slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) { 
					m_Softness = smooth_slider.getValue();
					smooth_label.setText(""+m_Softness);
					preview.repaint();
					updateComponent();
				}
		}); 
		// Same wheel handling as the size slider, clamped to 1..100.
		smooth_slider.addMouseWheelListener(new MouseAdapter() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					int value = smooth_slider.getValue();
					int incr  = e.getWheelRotation();
					value+=incr;
					if (value<1  ) value=1;
					if (value>100) value=100;
					smooth_slider.setValue(value);
				}
		});
		// Both sliders get the softness slider's preferred height and a fixed width of 100.
		Dimension sd = smooth_slider.getPreferredSize();
		sd.width=100;
		m_SizeSlider  .setPreferredSize(sd);
		smooth_slider.setPreferredSize(sd);
		JPanel sliders_preview = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		sliders_preview.setOpaque(false);
		JPanel sliders = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		sliders.setOpaque(false);
		sliders.add(Box.createVerticalGlue());
		sliders.add(slider_size_panel);
		sliders.add(slider_smooth_panel);

		final JCheckBox warp_mode = new JCheckBox(ResBase.L_WARP_BRUSH);
		UsageTrackingTools.register(warp_mode,"ResBase.L_WARP_BRUSH");
		final JCheckBox mirror_mode = new JCheckBox(ResBase.L_MIRROR);
		UsageTrackingTools.register(mirror_mode,"ResBase.L_MIRROR");
		if (m_WarpMode) {
			warp_mode.setSelected(true);
			mirror_mode.setEnabled(false);
		}
		// Turning warp on clears mirror mode and disables its checkbox. Turning it off only
		// re-enables the checkbox and leaves mirror unselected.
		warp_mode.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					m_WarpMode = warp_mode.isSelected();
					if (m_WarpMode) {
						mirror_mode.setEnabled  (false);
						mirror_mode.setSelected (false);
						m_MirrorMode = false;
					} else {
						mirror_mode.setEnabled(true);
					}
					updateComponent();
				}
		});
		PanelFactory.setDockedLookAndFeel(warp_mode );
		warp_mode.setAlignmentX(Component.LEFT_ALIGNMENT);
		warp_mode.setAlignmentY(Component.TOP_ALIGNMENT );		

		if (m_MirrorMode) {
			mirror_mode.setSelected(true);
		}
		mirror_mode.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					m_MirrorMode = mirror_mode.isSelected();
					updateComponent();
				}
		});
		PanelFactory.setDockedLookAndFeel(mirror_mode);
		mirror_mode.setAlignmentX(Component.LEFT_ALIGNMENT);
		mirror_mode.setAlignmentY(Component.TOP_ALIGNMENT );		
		JPanel checks = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		checks.setOpaque(false);
		checks.add(warp_mode  );
		checks.add(mirror_mode);
		sliders.add(checks);
		sliders.add(Box.createVerticalGlue());
		sliders_preview.add(sliders);
		sliders_preview.add( Box.createHorizontalStrut(8));
		sliders_preview.add( preview);
		layout.add(sliders_preview);

		// Revert regenerates the view image, rescales it and sets the undo position to 0, the
		// state before any recorded session stroke. The next press then wipes the whole history
		// through cutUndoHistory.
		JButton      revertButton = new JButton(ResImg.L_EDIT_REVERT, ResImg.loadIcon("i_revert_to_original_20_w.png"));
		revertButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(revertButton, false);
		revertButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		revertButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					revertToBackUp();
					m_ImageView.makeScaledImage(false);
					updateComponent();
					m_CurrentUndoPoint=0;
				}});
		Dimension but_dim = new Dimension(83,30);
		revertButton.setMaximumSize(but_dim);
		revertButton.setPreferredSize(but_dim);

		m_UndoButton = new JButton(ResImg.L_EDIT_UNDO, ResImg.loadIcon("i_edit_undo_20_w.png"));
		m_UndoButton.setOpaque(false);
		m_UndoButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// Shows a wait cursor on the dialog while undo rebuilds the image by full
					// replay.
					m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					undoAction();
					m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
				}});
		PanelFactory.createRoundShadedBorder(m_UndoButton, false);
		m_UndoButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		m_UndoButton.setMaximumSize(but_dim);
		m_UndoButton.setPreferredSize(but_dim);
		
		JButton      redoButton = new JButton(ResImg.L_EDIT_REDO, ResImg.loadIcon("i_edit_redo_20_w.png"));
		redoButton.setOpaque(false);
		redoButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					redoAction();
					m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
				}});		
		PanelFactory.createRoundShadedBorder(redoButton, false);
		redoButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		redoButton.setMaximumSize(but_dim);
		redoButton.setPreferredSize(but_dim);

		m_UndoButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_UndoButtonPanel.setOpaque(false);
		m_UndoButtonPanel.add(Box.createHorizontalStrut( 4));
		m_UndoButtonPanel.add(m_UndoButton);
		m_UndoButtonPanel.add(Box.createHorizontalGlue());
		m_UndoButtonPanel.add(redoButton);
		m_UndoButtonPanel.add(Box.createHorizontalGlue());
		m_UndoButtonPanel.add(revertButton);
		m_UndoButtonPanel.add(Box.createHorizontalStrut( 4));

		layout.add(Box.createVerticalStrut(8));
		layout.add(m_UndoButtonPanel);
		m_Layout = layout;
		m_OptionsDialog.m_OutermostPanel.add(layout);
		m_OptionsDialog.pack();
		
		enableSmileDesignUndo();
	}

	/**
	 * Places the dialog against the component's right edge, 24 pixels below its top, before
	 * showing it. getLocationOnScreen requires the component to be showing at that time.
	 */
	public synchronized void setVisible(boolean b) {
		if (m_OptionsDialog!=null) {
			if (b) { 
				Point  p = m_Component.getLocationOnScreen();
				Dimension ss = m_Component.getSize();
				Dimension cs = m_OptionsDialog.getSize();
				m_OptionsDialog.setLocation(p.x+ss.width-cs.width, p.y+24);
			}
			m_OptionsDialog.setVisible(b);
		}
	}

	/**
	 * Steps back one undo point and rebuilds the image from scratch: regenerate the view image,
	 * replay the stored annotations, then replay session patches up to the new point. Example with
	 * points [0,5,9]: from -1 it goes to 2 and replays 5 patches. The next undo goes to 1, where
	 * get(0)=0 adds nothing beyond the annotations. The next reaches 0 through the else branch.
	 */
	private synchronized void undoAction() {
		if (m_UndoPoints.size()<=0) {
			return;
		}

		if (m_CurrentUndoPoint<0) {
			m_CurrentUndoPoint= m_UndoPoints.size()-1;
		} else {
			m_CurrentUndoPoint--;
		}
		
		if (m_CurrentUndoPoint>0) {
            m_ImageView.getViewImage().regenerateImage();
			m_ImageView.makeScaledImage(false);
			replayAnnotations(m_ImageView.getViewImage());
			replayUpToUndoPoint(m_CurrentUndoPoint);
		} else {
			// Clamps to 0 so that repeated undos stay at the oldest state.
			m_CurrentUndoPoint=0;
            m_ImageView.getViewImage().regenerateImage();
			m_ImageView.makeScaledImage(false);
			replayAnnotations(m_ImageView.getViewImage());
		}
		m_ImageView.resetDisplayImage();
		updateComponent();
	}

	/**
	 * Steps forward one undo point; it does nothing at the newest state (-1). The index is clamped
	 * to the list size, where every patch is replayed. Example with points [0,5,9] at 1: redo goes
	 * to 2 and replays 5 patches, then to 3 and replays 9, and further redos stay at 3.
	 */
	private synchronized void redoAction() {
		if (m_UndoPoints.size()<=0) {
			return;
		}
		
		if (m_CurrentUndoPoint>=0) {
			revertToBackUp();
			m_CurrentUndoPoint++;
			if (m_CurrentUndoPoint>m_UndoPoints.size()) {
				m_CurrentUndoPoint=m_UndoPoints.size();
			}
			replayAnnotations(m_ImageView.getViewImage());
			replayUpToUndoPoint(m_CurrentUndoPoint);
		}
		m_ImageView.resetDisplayImage();
		updateComponent();
	}
	
	/**
	 * Restores the view image through regenerateImage. Patches and undo points are left untouched.
	 */
	private synchronized void revertToBackUp() {
		m_ImageView.getViewImage().regenerateImage();
		updateComponent();
	}

	public BufferedImage getBackUp() {
		return m_BackUp;
	}
    
	/**
	 * Turns undo point k (valid range 1..size) into the patch count m_UndoPoints.get(k-1) and
	 * replays that many patches onto the processed image. Any other k, including -1 and 0, changes
	 * nothing.
	 */
	private synchronized void replayUpToUndoPoint(int undopoint) {
		if (undopoint<1 || undopoint>m_UndoPoints.size()) return;
		int point = m_UndoPoints.get(undopoint-1);
		BufferedImage img = m_ImageView.getViewImage().getProcessedImage();
        if ( img==m_ImageView.getViewImage().getOrigImage() ) {         }
		replayUpToUndoPoint(point,img, m_Patches);
	}
	
	/**
	 * Replays the first point patches in order onto img. A type 0 patch (a press dab) first
	 * snapshots img into a local copy, and the type 1 drag dabs after it copy from that snapshot,
	 * just as live painting uses m_TempBackUp. Type 2 warps in place. Disabled patches are skipped
	 * but still use up their index. A type 1 patch with no snapshot before it gets a null source
	 * and draws nothing.
	 */
	private static void replayUpToUndoPoint(int point, BufferedImage img, ArrayList<Patch> patches) {
		if (img==null) {
			return;
		}

		BufferedImage tempBackUp = null;
		for (int i=0;i<point;i++) {
			Patch p = patches.get(i);
			if (!p.enabled) {
				continue;
			}
			if (p.type == 0) {
				tempBackUp = ImageTools.createCopy(img);
				drawPatch(p.x1, p.y1, p.x2, p.y2, p.size, p.softness, img, img, false, p.mirrored);
			} else
			if (p.type == 1) {
				drawPatch(p.x1, p.y1, p.x2, p.y2, p.size, p.softness, img, tempBackUp, false, p.mirrored);
			} else {
				drawPatch(p.x1, p.y1, p.x2, p.y2, p.size, p.softness, img, img, true, p.mirrored);
			}
		}
	}

	/**
	 * Drops the references this brush holds. Afterwards the mouse handlers return early or do
	 * nothing, because m_ImageView and m_Component are null.
	 */
	public void clear() {
		m_PaintListener = null;
		m_ImageView = null;
		m_DrawingCursor = null;
		m_ImageControlHandler = null;
		m_BackUp = null;
		m_TempBackUp = null;
		m_Component = null;
		m_Listener = null;
	}

	/**
	 * Resets the session history for the given view. It regenerates the view image, rebuilds
	 * m_Patches from the stored clone annotations (adding a vertex undo command for each), and
	 * records their count both as the first undo point and as m_LoadedPatchCount, so unregister
	 * does not store them again. -1 marks the newest state.
	 */
	public synchronized void loadHistory(ImageView imageView) {
		m_ImageView = imageView;
		if ( m_ImageView!=null && m_ImageView.getViewImage()!=null ) {
			m_ImageView.getViewImage().regenerateImage();
		}
		
		m_UndoPoints    = new LinkedList<Integer>();
		this.m_Patches      = new ArrayList<Patch>();
		m_CurrentUndoPoint = -1;
		if ( m_ImageView!=null ) {
			this.m_Patches= replayAnnotations( m_ImageView.getViewImage(),
											   m_UndoManager,
											   this.m_UndoCommandExectureVertex );
		}
		this.m_UndoPoints.add(new Integer(this.m_Patches.size()));
		m_LoadedPatchCount = this.m_Patches.size();
		for (int i=0;i<this.m_UndoPoints.size();i++) {
			// m_UndoPoints holds one entry here, so exactly one single-step command is added, for
			// undo point 0.
			createUndoCommandSingleStep(i, m_MirrorMode, m_MirrorMode);
		}
	}
	
	/**
	 * Attaches the mouse listeners, drawing cursor, overlay and key dispatcher, and shows the
	 * dialog when a handler is given. History is reloaded only when the view differs from the
	 * previous one, so re-registering the same view keeps the session's undo points.
	 */
	public synchronized void register(ImageView imageView, ImageControlHandler ich) {
		boolean imagechanged = false;
		if (imageView!=m_ImageView) {
			imagechanged=true;
		}
		m_ImageView = imageView;
		m_ImageControlHandler = ich;

		m_Component.addMouseMotionListener(this);
		m_Component.addMouseListener(this);
		m_Component.setCursor(m_DrawingCursor);
		if (m_ImageControlHandler!=null) {
			m_ImageControlHandler.registerPaintListener(m_PaintListener,0);
		}

		m_State = 1;
		
		if (m_OptionsDialog!=null && ich!=null) {
			Point  p = m_Component.getLocationOnScreen();
			Dimension ss = m_Component.getSize();
			Dimension cs = m_OptionsDialog.getSize();
			m_OptionsDialog.setLocation(p.x+ss.width-cs.width, p.y+24);
			m_OptionsDialog.setVisible(true);
		}
		
		if (imagechanged) {
			loadHistory(m_ImageView);
		}

		// Installed once per registration. While the component is showing, it consumes Ctrl+Z and
		// Ctrl+Y key presses for undo and redo; all other events pass through.
		if (m_KED==null) {
			m_KED = new KeyEventDispatcher() {
					  public boolean dispatchKeyEvent(KeyEvent ke) {
						if (m_Component.isShowing()) {
							if (ke.getKeyCode()==KeyEvent.VK_Z && (ke.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK)>0 && ke.getID()==KeyEvent.KEY_PRESSED ) {
								undoAction();
								return true;
							}
							if (ke.getKeyCode()==KeyEvent.VK_Y && (ke.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK)>0 && ke.getID()==KeyEvent.KEY_PRESSED ) {
								redoAction();
								return true;
							}
						}
						return false;
					  }};
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(m_KED);
		}
		b_Registered = true;
	}
	
	/**
	 * Replays stored clone annotations without registering any undo commands.
	 */
	public static ArrayList<Patch> replayAnnotations(CDecodedImage cdimage) {
		return replayAnnotations(cdimage, null, null);
	}

    /**
     * Gives edits a processed image separate from the original. When both are the same object, a
     * copy at the original's bit depth becomes the processed image. Returns false for a missing
     * original or when copying throws, and true otherwise.
     */
    private static boolean checkForImage( CDecodedImage cd ) {
        if ( cd==null || cd.getOrigImage()==null ) {
            return false;
        }
        if ( cd.getOrigImage()==cd.getProcessedImage() ) {
            BufferedImage processedImage = null;
            try {
                int bitsPerPixel = ImageTools.getBitDepth(cd.getOrigImage());
                processedImage = ImageTools.copyImageData(cd.getOrigImage(), processedImage, bitsPerPixel);
                cd.setProcessedImage(processedImage);
            } catch (Exception e) {
                RxLogWriter.LOG.debug(e);
                return false;
            }
        }
        return true;
    }
    
	/**
	 * Rebuilds a Patch list from every clone annotation (type 64, status 1), in annotation and
	 * vertex order, and replays all of it onto the processed image. The vertex fields map back
	 * exactly as unregister writes them. A vertex with surface overlay ID -1 becomes a disabled
	 * patch. Vertex undo commands are added only when both the manager and the executor are given.
	 */
	public static ArrayList<Patch> replayAnnotations(CDecodedImage cdimage, UndoManager undoManager, IUndoCommandExecute undoCommandExectureVertex) {
		if (cdimage==null || cdimage.getOrigImage()==null ) {
			RxLogWriter.LOG.debug("replayAnnotations - origImage is null");
			return new ArrayList<Patch>();
		}
        if ( !checkForImage(cdimage) ) {
            RxLogWriter.LOG.debug("CloneBrushListener:replayAnnotations: no valid image ");
            return new ArrayList<Patch>();
        }
        if ( cdimage.getOrigImage()==cdimage.getProcessedImage() ) {
        }
		ArrayList<Patch> patches = new ArrayList<Patch>();
		if ( cdimage==null || cdimage.getCImage()==null) {
			return patches;
		}
		LinkedList<CAnnotation> annos = cdimage.getCImage().getCAnnotations();
		if (annos==null || annos.size()<1) {
			return patches;
		}
		boolean clone_anno_found = false;
		for (CAnnotation anno:annos) {
			if (anno.getStatus()==1 && anno.getType()==64) {
				clone_anno_found = true;
				LinkedList<AnnotationVertex> list = anno.getVertices();
                if (list!=null && list.size()>0) {
					for (AnnotationVertex vertex:list) {
						Patch p = new Patch(  vertex.getX()
											, vertex.getY()
											, vertex.getZ()
											, (int)vertex.getDx()
											, (int)vertex.getDy()
											, (int)vertex.getDz()
											, vertex.getVertexType() & 0xFF
											, (vertex.getVertexType() & 0xFF00)!=0
											);
						if (vertex.getSurfaceOverlayID()==-1) {
							p.enabled=false;
						}
						patches.add(p);
						if (undoManager!=null && undoCommandExectureVertex!=null) {
							createUndoCommandVertex(undoManager,undoCommandExectureVertex,cdimage,vertex);
						}
					}
				} else {
                    // an annotation without vertices is dropped
                    anno.setDeleted(); 
				}
			}
		}
		if (patches.size()>0) {
			// Checked again so the replay draws into a processed image that is separate from the
			// original.
			boolean dummy = checkForImage(cdimage);
			replayUpToUndoPoint(patches.size(), cdimage.getProcessedImage(), patches);
		}
		return patches;
	}

	/**
	 * Always disposes the dialog. Only when registered does it detach listeners, overlay and
	 * dispatcher, store the session's patches as a new clone annotation with its own undo command,
	 * and pass the executor to m_UndoManager.dispose. It then resets the history so the next
	 * register starts fresh.
	 */
	public synchronized void unregister() {
		if (m_OptionsDialog!=null) {
			m_OptionsDialog.dispose();
		}
        if ( !b_Registered ) return;
        
		m_Component.removeMouseMotionListener(this);
		m_Component.removeMouseListener(this);
		m_Component.setCursor(Cursor.getDefaultCursor());
		if (m_ImageControlHandler!=null) {
			m_ImageControlHandler.unregisterPaintListener(m_PaintListener);
		}
		
		if (m_KED!=null) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(m_KED);
			m_KED=null;
		}
        
		RxLogWriter.LOG.debug("CloneBrushListener::unregister()");
		
		if ( m_ImageView!=null && m_ImageView.getViewImage()!=null ) {
			LinkedList<CAnnotation> annos = m_ImageView.getViewImage().getCImage().getCAnnotations();
			if (annos!=null && annos.size()>0  ) {
				for (Iterator<CAnnotation> it = annos.iterator(); it.hasNext();) {
					CAnnotation anno = it.next();
					// Removes type-64 annotations that have annotation ID 0 and a status other
					// than 1, before the new annotation is added.
					if (anno.getType()==64 && anno.getAnnotationID()==0 && anno.getStatus()!=1) {
						it.remove();
					}
				}
			}
			if ( m_Patches.size()>0) {
				ArrayList<Patch> patches_to_store;
				// Patches loaded from stored annotations are skipped. -1 stores every later patch,
				// 0 stores none, and k stores the later ones below m_UndoPoints.get(k-1).
				if ( m_CurrentUndoPoint>=0 ) {
					patches_to_store = new ArrayList<Patch>();
					if ( m_CurrentUndoPoint>0 ) {
						int point = m_UndoPoints.get(m_CurrentUndoPoint-1);
						for (int i=m_LoadedPatchCount;i<point;i++) {
							patches_to_store.add(m_Patches.get(i));
						}
					}
				} else {
					patches_to_store = new ArrayList<Patch>(m_Patches.subList(m_LoadedPatchCount, m_Patches.size()));
				}
				if (patches_to_store.size()>0) {
					// Each stored patch becomes one vertex: X,Y hold the source, Z,Dx the target,
					// Dy the size and Dz the softness. Mirroring sets the 0xFF00 bits of the
					// vertex type, and a disabled patch gets overlay ID -1.
					CAnnotation  clone_anno_new = new CAnnotation(m_ImageView.getViewImage().getImageID(),64);
					int patchCount = 0;
					for (Patch p:patches_to_store) {
						AnnotationVertex av = new AnnotationVertex();
						av.setX(p.x1);
						av.setY(p.y1);
						av.setZ(p.x2);
						av.setDx(p.y2);
						av.setDy(p.size);
						av.setDz(p.softness);
						int t = p.type;
						if (p.mirrored) t |= 0xFF00;
						av.setVertexType(t);
						if (!p.enabled) {
							av.setSurfaceOverlayID(-1);
						}
						clone_anno_new.addVertex(av);
						patchCount++;
					}
					m_ImageView.getViewImage().getCImage().addAnnotation(clone_anno_new);
					createUndoCommandAnno(m_ImageView,m_UndoManager,clone_anno_new,m_Component);
				}
			}
		}
        
		if (m_UndoManager!=null) {
			m_UndoManager.dispose(m_UndoExecutor);
		}
        m_UndoPoints       = new LinkedList<Integer>();
        m_Patches          = new ArrayList<Patch>();
        m_CurrentUndoPoint = -1;
        m_LoadedPatchCount = 0;
        b_Registered = false;
	}

	/**
	 * Logs a short form of each clone annotation (type 64, status 1) at debug level. It expects a
	 * non-null image with a CImage.
	 */
	public static void dumpCloneAnnotations(CDecodedImage cd) {
		LinkedList<CAnnotation> annos = cd.getCImage().getCAnnotations();
		if (annos==null || annos.size()<1) {
			return;
		}
		LinkedList<CAnnotation> clone_annos = new LinkedList<CAnnotation>();
		for (CAnnotation anno:annos) {
			if (anno.getStatus()==1 && anno.getType()==64) {
				RxLogWriter.LOG.debug("CLONE ANN: "+anno.toStringShort());		
			}
		}
	}

	/**
	 * Marks a clone annotation deleted when none of its vertices is enabled, where enabled means a
	 * surface overlay ID other than -1. An annotation with no vertices counts zero and is deleted
	 * too.
	 */
	public static void cleanDisabledOperations(CImage cimg) {
		if (cimg==null) return;
		LinkedList<CAnnotation> annos = cimg.getCAnnotations();
		if (annos==null || annos.size()<1) {
			return;
		}
		for (CAnnotation anno:annos) {
			if (anno.getStatus()==1 && anno.getType()==64) {
				int vertexCount = 0;
				LinkedList<AnnotationVertex> vertices = anno.getVertices();
				if (vertices!=null && vertices.size()>0) {
					for (AnnotationVertex vertex:vertices) {
						if (vertex.getSurfaceOverlayID()!=-1) {
							vertexCount++;
						}
					}
				}
				if (vertexCount==0) {
					anno.setDeleted();
				}
			}
		}
	}

	public void setListener(ActionListener l) {
		this.m_Listener=l;
	}

	/**
	 * Runs when a new stroke starts after undos, and drops the undone part so it can no longer be
	 * redone. At 0 everything goes, including the loaded count. At k>0 the first k points stay and
	 * patches are cut to the last kept point. At -1 nothing changes. Example: points [3,8,12] at 2
	 * become [3,8], keeping patches 0..7.
	 */
	private synchronized void cutUndoHistory() {
		if (m_CurrentUndoPoint==0) {
			m_UndoPoints = new LinkedList<Integer>();
			m_Patches = new ArrayList<Patch>();
			m_LoadedPatchCount = 0;
			m_CurrentUndoPoint = -1;
		} else
		if (m_CurrentUndoPoint>0) {
			LinkedList<Integer> undo_points = new LinkedList<Integer>();
			int highest = 0;
			for (int i=0;i<m_CurrentUndoPoint;i++) {
				highest = m_UndoPoints.get(i);
				undo_points.add(highest);
			}
			m_UndoPoints  = undo_points;
			ArrayList<Patch>list = new ArrayList<Patch>();
			for (int i=0;i<highest;i++) {
				list.add(m_Patches.get(i));
			}
			m_Patches = list;
			m_CurrentUndoPoint = -1;
		}
	}

	/**
	 * A clone-mode press with any button other than the right one cuts the undone history. If a
	 * source exists, it then snapshots the image and paints a first dab from the source at the
	 * press point as patch type 0. A right press, or any press in warp mode, records a new source
	 * or start point and the size to resize from. A left press in warp mode also cuts the history.
	 */
	public void mousePressed(MouseEvent e) {
		if (m_ImageView==null) {
			return;
		}
		if (m_ImageView.getViewImage()==null) {
			return;
		}

		Point offset = m_ImageView.getOffset();
		double zoomFactor = m_ImageView.getZoomFactor();

		int x = e.getX();
		int y = e.getY();
		
		if (!SwingUtilities.isRightMouseButton(e) && !m_WarpMode) {
			cutUndoHistory();
			m_MouseMovedX = x;
			m_MouseMovedY = y;

			if (m_MousePressedX<0) {
				updateComponent();
				return;
			}
			if (m_ImageView==null) {
				return;
			}
			if (m_ImageView.getViewImage()==null) {
				return;
			}

			// Target of the dab, in image pixels.
			int x2 = (int) ((e.getX()-offset.x)/zoomFactor);
			int y2 = (int) ((e.getY()-offset.y)/zoomFactor);
			
			if (m_MouseFirstPressedX<0) {
				m_MouseFirstPressedX = x2;
				m_MouseFirstPressedY = y2;
			}

			int x1 = m_MousePressedPointX;
			int y1 = m_MousePressedPointY;
			if (!m_WarpMode) {
				double size = m_ImageScale*m_DotSize;
				int s = (int) (m_ImageScale*m_DotSize/2.0);
				BufferedImage img = m_ImageView.getViewImage().getImage();

				// The snapshot is taken before painting; later drag dabs of this stroke copy from
				// it.
				m_TempBackUp = ImageTools.createCopy(img);
				
				// Only presses inside the image paint. The patch is recorded only when drawPatch
				// reports that it drew.
				if (img!=null && x2>=0 && x2<img.getWidth() && y2>=0 && y2<img.getHeight()) {
					if (drawPatch(x1, y1, x2, y2, (int)size, m_Softness, img, img, false, m_MirrorMode)) {
						addPatch(x1, y1, x2, y2, (int)size, m_Softness, 0, m_MirrorMode);
					}
					// Rescales only a box twice the brush diameter around the dab. Example: s 10
					// at (50,60) gives Rectangle(30,40,40,40).
					m_ImageView.makeScaledImage(true, new Rectangle(x2-s*2,y2-s*2,s*4,s*4));
				}
			}
			updateComponent();
			return;
		}
		if (SwingUtilities.isRightMouseButton(e)) {
			m_RightPressed = true;
		}
		m_MousePressedX = x;
		m_MousePressedY = y;
		m_MousePressedOffsetX = offset.x;
		m_MousePressedOffsetY = offset.y;
		m_MousePressedPointX = (int) ((m_MousePressedX-m_MousePressedOffsetX)/zoomFactor);
		m_MousePressedPointY = (int) ((m_MousePressedY-m_MousePressedOffsetY)/zoomFactor);
		
		int x2 = (int) ((e.getX()-offset.x)/zoomFactor);
		int y2 = (int) ((e.getY()-offset.y)/zoomFactor);
		m_MouseFirstPressedX = x2;
		m_MouseFirstPressedY = y2;
		m_PressedDotSize = m_DotSize;

		if (m_WarpMode && SwingUtilities.isLeftMouseButton(e)) {
			cutUndoHistory();
		}
		
		updateComponent();
	}

	/**
	 * Every dab of the session in drawing order. The list starts with the m_LoadedPatchCount
	 * patches rebuilt from stored annotations.
	 */
	ArrayList<Patch>     m_Patches = new ArrayList<Patch>();
	/**
	 * Patch count at the end of each stroke; the first entry is the loaded count. Undo point k
	 * means the first get(k-1) patches.
	 */
	LinkedList<Integer> m_UndoPoints = new LinkedList<Integer>();
	/**
	 * -1 at the newest state; otherwise the undo point reached through undo, redo or revert, where
	 * 0 means no session patches.
	 */
	int m_CurrentUndoPoint = -1;
	int m_LoadedPatchCount = 0;

	private UndoManager        m_UndoManager;
	private IUndoCommandExecute m_UndoExecutor;
	
	private void addPatch(int x1, int y1, int x2, int y2, int size, int softness, int type, boolean mirrored) {
		m_Patches.add(new Patch(x1, y1, x2, y2, size ,softness, type, mirrored));
	}

	/**
	 * Scratch buffers shared by every instance and call. They are reused while the brush width
	 * stays the same and reallocated when it changes.
	 */
	static BufferedImage patch_cache;
	static int[] patch_data_red;
	static int[] patch_data_green;
	static int[] patch_data_blue;

	/**
	 * Draws src into patch_cache shifted by -(x1-s),-(y1-s), so that src point (x1,y1) lands at
	 * the cache centre. It then applies the cache around (x2,y2) in img, inside a disc of radius
	 * size/2 and clipped to img. Both images are read through DataBufferInt, so they must be
	 * int-backed. Returns false when either image is null, or in warp mode when the two points
	 * coincide.
	 */
	private static boolean drawPatch(int x1, int y1, int x2, int y2, int size, int softness, BufferedImage img, BufferedImage src, boolean warpmode, boolean mirrormode) {
		// patch image
		if (src==null) {
			return false;
		}
		if (img==null) {
			return false;
		}
		if (patch_cache == null || patch_cache.getWidth() != size) {
			patch_cache = new BufferedImage(size,size, BufferedImage.TYPE_INT_ARGB);
			patch_data_red   = new int[size*size];
			patch_data_green = new int[size*size];
			patch_data_blue  = new int[size*size];
		}
		int s = size/2;
		ImageTools.drawSubImageOnImage(src, patch_cache, -(x1-s),-(y1-s), false);
		
		// mindist = (1 - softness/50) * s is the radius that gets the full effect, and the effect
		// fades over remainingdist up to the rim. Example with s 20: softness 25 gives full effect
		// within 10 pixels, softness 50 fades from the centre, and softness 100 gives mindist -20,
		// so the centre gets only half.
		double dsoft = softness;
		dsoft = dsoft/50.0;
		dsoft = 1.0-dsoft;
		double mindist = dsoft*s;
		double remainingdist = s-mindist;
		
		int[] patch_data = ((DataBufferInt)patch_cache.getRaster().getDataBuffer()).getData();
		int[] img_data = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();

		int ow = img.getWidth();
		int oh = img.getHeight();
		
		// Warp mode splits the cached pixels into red, green and blue planes for interpolation,
		// then splits the rows of the disc across a thread pool.
		if (warpmode) {
			// shift the pixels inside the brush along the drag vector, rows split over a thread pool
			if (x1 == x2 && y1==y2) {
				return false;
			}
			for (int i=0; i<patch_data.length; i++) {
				patch_data_red[i]   = (patch_data[i] & 0x00FF0000) >> 16;
				patch_data_green[i] = (patch_data[i] & 0x0000FF00) >>  8;
				patch_data_blue[i]  = patch_data[i] & 0x000000FF;
			}
			
			int CPUcount = Runtime.getRuntime().availableProcessors();
			if (m_ThreadPool == null) {
				m_ThreadPool = Executors.newFixedThreadPool(CPUcount);
			}
			
			// Rows are split into chunks of ystep, at least 1. If there are more threads than
			// rows, the thread count shrinks. Example: size 3 on 8 processors gives ystep 1 and 3
			// threads; the last chunk always runs to size.
			int ystep = size/CPUcount;
			if (ystep<1) {
				ystep=1;
			}
			if (ystep*CPUcount>size) {
				CPUcount=size/ystep;
				if (CPUcount<=0) {
					CPUcount=1;
				}
			}
			
			Future[] myFutures = new Future[CPUcount];
			
			final double orig_dx = (x2-x1);
			final double orig_dy = (y2-y1);
			final int s1   = s;
			
			for(int t = 0; t<CPUcount; t++) {
				final int tf = t;
				
				final int ystart = t*ystep;
				final int ystop  = t==CPUcount-1 ? size : (t+1)*ystep;
				final int x1_ = x1;
				final int y1_ = y1;
				final int size_ = size;
				
				double[][] p = new double[CPUcount][4];
				Runnable exec = new Runnable() {
						public void run() {
							for (int y=ystart;y<ystop;y++) {
								for (int x=0; x<size_; x++) {
									int orig_y = y+y1_-s1;
									int orig_x = x+x1_-s1;
									if (orig_y>=0 && orig_y<oh && orig_x>=0 && orig_x<ow) {
										int dx = x-s1;
										int dy = y-s1;
										
										// Within the disc, ratio is 1 inside mindist and falls to
										// 0 at the rim, so centre pixels sample a full drag vector
										// back and rim pixels stay put. Example: drag (10,0), s
										// 20, softness 50: a pixel 10 from the centre gets ratio
										// 0.5 and samples 5 pixels to its left.
										double dist_from_center = Math.sqrt(dx*dx+dy*dy);
										if (dist_from_center<=s1) {
											dist_from_center-=mindist;
											double ratio = dist_from_center/remainingdist;
											if (ratio<0) {ratio=0.0;}
											if (ratio>1) {ratio=1.0;}
											ratio = 1.0-ratio;
											
											double ydd = y-(ratio*orig_dy);
											double xdd = x-(ratio*orig_dx);
											
											// Samples are taken only at least 2 pixels inside the
											// cache. Pixels whose sample point falls outside that
											// band keep their current value.
											if (xdd>=2 && ydd>=2 && xdd<size_-3 && ydd<size_-3) {
												int r = (int)(ImageTools.interpolateInt2DCubic2(xdd,ydd, patch_data_red  , size_,p[tf])+0.5);
												int g = (int)(ImageTools.interpolateInt2DCubic2(xdd,ydd, patch_data_green, size_,p[tf])+0.5);
												int b = (int)(ImageTools.interpolateInt2DCubic2(xdd,ydd, patch_data_blue , size_,p[tf])+0.5);

												if (r<0) {r=0;}
												if (g<0) {g=0;}
												if (b<0) {b=0;}
												if (r>255) {r=255;}
												if (g>255) {g=255;}
												if (b>255) {b=255;}

												int orig_pos = orig_y*ow+orig_x;
												img_data[orig_pos] = 0xFF000000|(r<<16)|(g<<8)|b;
											}
										}
									}
								}
							}
						}
					};
				myFutures[t] = m_ThreadPool.submit(exec);
			}
			// Waits for every row chunk, so img is complete when the method returns.
			for(int t = 0; t<CPUcount; t++) {
				try {
					myFutures[t].get();
				} catch (Exception e) {
				}
			}
			return true;
		}

		// Clone blend. Here ratio is the original pixel's weight: 0 within mindist, rising to 1 at
		// the rim.
		for (int y=0;y<size;y++) {
			for (int x=0; x<size; x++) {
				int orig_y = y+y2-s;
				int orig_x = x+x2-s;
				if (orig_y>=0 && orig_y<oh && orig_x>=0 && orig_x<ow) {
					int dx = x-s;
					int dy = y-s;
					
					double dist_from_center = Math.sqrt(dx*dx+dy*dy);
					if (dist_from_center<=s) {
						dist_from_center-=mindist;
						double ratio = dist_from_center/remainingdist;
						if (ratio<0) {ratio=0.0;}
						if (ratio>1) {ratio=1.0;}
						int orig_pos = orig_y*ow+orig_x;
						
						int orig_r = (img_data[orig_pos] & 0x00FF0000) >> 16;
						int orig_g = (img_data[orig_pos] & 0x0000FF00) >>  8;
						int orig_b = img_data[orig_pos] & 0x000000FF;
						
						int patch_pos;
						// Mirror mode reads the cache row right to left, which flips the copied
						// disc horizontally.
						if (mirrormode) {
							patch_pos = y*size + ((size-1)-x);
						} else {
							patch_pos = y*size + x;
						}
						
						int patch_r = (patch_data[patch_pos] & 0x00FF0000)>>16;
						int patch_g = (patch_data[patch_pos] & 0x0000FF00)>>8;
						int patch_b = (patch_data[patch_pos] & 0x000000FF);
						
						// Linear blend with alpha forced to 255. Example: ratio 0.25, original
						// 200, patch 100 gives 0.25*200 + 0.75*100 = 125.
						double rm1 = (1.0-ratio);
						int r =  (int) (ratio*orig_r+rm1*patch_r);
						int g =  (int) (ratio*orig_g+rm1*patch_g);
						int b =  (int) (ratio*orig_b+rm1*patch_b);
						if (r>255) r=255;
						if (g>255) g=255;
						if (b>255) b=255;
						
						img_data[orig_pos] = 0xFF000000|(r<<16)|(g<<8)|b;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * A right drag resizes the brush. In clone mode a left drag moves the source by the same
	 * offset as the target (mirrored on x) and paints type 1 dabs from the press snapshot. In warp
	 * mode each drag event adds a type 2 dab from the previous drag point to the current one.
	 */
	public void mouseDragged(MouseEvent e) {
		m_RightDragging = false;
		if (m_ImageView==null) {
			return;
		}
		if (m_ImageView.getViewImage()==null) {
			return;
		}
		
		Point offset = m_ImageView.getOffset();
		double zoomFactor = m_ImageView.getZoomFactor();
		
		int x = e.getX();
		int y = e.getY();
		m_MouseMovedX = x;
		m_MouseMovedY = y;
		
		if (m_MousePressedX<0 && !m_WarpMode) {
			updateComponent();
			return;
		}
		if (m_ImageView==null) {
			return;
		}
		if (m_ImageView.getViewImage()==null) {
			return;
		}
		
		int x2 = (int) ((e.getX()-offset.x)/zoomFactor);
		int y2 = (int) ((e.getY()-offset.y)/zoomFactor);
		int dx = x2-m_MouseFirstPressedX;
		int dy = y2-m_MouseFirstPressedY;
		
		if (SwingUtilities.isRightMouseButton(e)) {
			// The size grows by whichever axis moved farther from the press, clamped to 3..402.
			// Example: pressed size 20, dx 15, dy -4 gives 35.
			int adder = dy;
			if (Math.abs(dx)>Math.abs(dy)) {
				adder = dx;
			}
			m_DotSize = m_PressedDotSize+adder;
			if (m_DotSize>m_DotSizeMax) m_DotSize=m_DotSizeMax;
			if (m_DotSize<m_DotSizeMin) m_DotSize=m_DotSizeMin;
			m_SizeSlider.setValue(m_DotSize);
			m_RightDragging = true;
			updateComponent();
			return;
		}
		
		// Example: source (100,100) and first press (300,200); dragging to (310,205) copies from
		// (110,105), or from (90,105) when mirrored.
		int x1 = m_MousePressedPointX+ (m_MirrorMode ? -dx : dx);
		int y1 = m_MousePressedPointY+dy;
		
		if (m_WarpMode) {
			if (m_MousePressedPointDraggingX<0) {
				x1 = m_MousePressedPointX;
				y1 = m_MousePressedPointY;
				x2 = m_MousePressedPointX+dx;
				y2 = m_MousePressedPointY+dy;
			} else {
				x1 = m_MousePressedPointDraggingX;
				y1 = m_MousePressedPointDraggingY;
			}
			m_MousePressedPointDraggingX = x2;
			m_MousePressedPointDraggingY = y2;
		} else {
			m_MousePressedPointDraggingX = x1;
			m_MousePressedPointDraggingY = y1;
		}
		
		double size = m_ImageScale*m_DotSize;
		int s = (int) (m_ImageScale*m_DotSize/2.0);
		BufferedImage img = m_ImageView.getViewImage().getImage();
		// Both the source and the target must lie inside the image for a dab to be painted.
		if (img!=null && x2>=0 && x2<img.getWidth() && y2>=0 && y2<img.getHeight()
			&& x1>=0 && x1<img.getWidth() && y1>=0 && y1<img.getHeight()
			) {
			// Clone dabs read the snapshot taken at the press; warp dabs read the live image.
			if (drawPatch(x1, y1, x2, y2, (int)size, m_Softness, img, 
						  m_WarpMode ? img : m_TempBackUp,
						  m_WarpMode, m_MirrorMode)
				) {
				addPatch(x1, y1, x2, y2, (int)size, m_Softness, m_WarpMode ? 2 : 1, m_MirrorMode);
			}
			m_ImageView.getViewImage().resetDisplayImage();
			m_ImageView.makeScaledImage(true, new Rectangle(x2-s*2,y2-s*2,s*4,s*4));
		}
		updateComponent();
	}

	/**
	 * Ends a stroke. Unless the right button was involved, the current patch count becomes a new
	 * undo point with its own undo command. The per-stroke drag state is then reset.
	 */
	public void mouseReleased(MouseEvent e) {
		m_RightDragging = false;
		if (m_MouseFirstPressedX>=0 && !m_RightPressed) {
			m_UndoPoints.add(new Integer(m_Patches.size()));
			createUndoCommandSingleStep(m_UndoPoints.size(),m_MirrorMode,m_MirrorMode);
		}
		m_RightPressed = false;
		
		m_State = 1;
		m_MouseFirstPressedX = -1;
		m_MouseFirstPressedY = -1;
		m_MousePressedPointDraggingX = -1;
		m_MousePressedPointDraggingY = -1;
		
		// The snapshot is dropped here so the next clone press takes a fresh one.
		if (m_TempBackUp!=null) {
			BufferedImage img = m_ImageView.getViewImage().getImage();
			int[] datas = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
			int[] datad = ((DataBufferInt)m_TempBackUp.getRaster().getDataBuffer()).getData();
			if (datas.length==datad.length) {
				System.arraycopy(datas, 0, datad, 0, datas.length);
			}
			m_TempBackUp = null;
		}
		updateComponent();
	}
	
	public void mouseMoved(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		m_MouseMovedX = x;
		m_MouseMovedY = y;
		// Moving the mouse brings the ring back, and updateComponent repaints so it follows the
		// pointer.
		m_State = 1;
		updateComponent();
	}

	public void mouseEntered(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		m_MouseMovedX = x;
		m_MouseMovedY = y;
		m_State = 1;
		updateComponent();
	}
	
	public void mouseExited(MouseEvent e) {
		// State 0 hides the cursor ring until the mouse returns.
		m_State = 0;
		updateComponent();
	}

    public void updateComponent() {
		if (m_Component!=null) {
			m_Component.repaint();
		}
	}

	/**
	 * Created by the first warp dab with one thread per available processor, then shared by all
	 * instances.
	 */
	public  static ExecutorService       m_ThreadPool;
	private static final String          UNDO_COMMAND_WRAP  = "Wrap Brush";
	private static final String          UNDO_COMMAND_CLONE = "Clone Brush";
	private static final String          VALUE_TYPE_CLONE_BRUSH_ANNO = "VALUE_TYPE_CLONE_BRUSH_ANNO";
	private IUndoCommandExecute m_UndoCommandExectureVertex;

	/**
	 * Hands undo control to the shared UndoManager and removes the undo/redo/revert row. Each Redo
	 * or Undo of m_UndoExecutor steps the local history by one point and ignores the values stored
	 * in the command. The vertex executor is bound to the view held at call time.
	 */
	public synchronized void enableSmileDesignUndo() {
		m_Layout.remove(m_UndoButtonPanel);
		m_UndoManager  = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
        m_UndoManager.debugDump();
		m_UndoExecutor = new IUndoCommandExecute() {
			public void Redo (UndoCommand cmd)    {
				int redoValue = (Integer)cmd.getValue("Value");
				redoAction();
			}
			public void Undo (UndoCommand cmd)    {
				int undoValue = (Integer)cmd.getValue("UndoValue");
				undoAction();
			}
			public void Dispose(UndoCommand cmd) {}};
		m_UndoCommandExectureVertex = createUndoCommandExecuterVertex(m_ImageView,m_Component);
	}
    
	/**
	 * Adds one manager command per finished stroke, or for the loaded history, storing undoPoint
	 * and undoPoint-1. The wrap flag picks the command id and, crosswise, the description; callers
	 * in this class pass the mirror mode for both flags.
	 */
	public void createUndoCommandSingleStep(int undoPoint, boolean wrap, boolean mirror) {
		String cmdId = wrap ? UNDO_COMMAND_CLONE : UNDO_COMMAND_WRAP;
		UndoCommand cmd = UndoCommand.createCmd(this,cmdId,new Integer(undoPoint), new Integer(undoPoint-1));
		String desc = String.format("%s %s", wrap ? UNDO_COMMAND_WRAP : UNDO_COMMAND_CLONE, mirror ? " MIRROR" : "");
		cmd.setDesc(desc);
		cmd.setExecutor(m_UndoExecutor);
		m_UndoManager.addCommand(cmd);
	}

	/**
	 * Builds an executor that toggles one stored vertex: Redo sets its overlay ID to 0, which
	 * enables it, and Undo sets it to -1, which makes replay skip it. Both then regenerate the
	 * image, replay all clone annotations, and refresh the view and component when these are
	 * given.
	 */
	public static IUndoCommandExecute  createUndoCommandExecuterVertex( final ImageView imageView,
																	    final Component component) {
		IUndoCommandExecute  undoCommandExectureVertex = new IUndoCommandExecute() {
				public void Redo (UndoCommand cmd) {
					CDecodedImage cd = (CDecodedImage)cmd.getValue("Object"   );
                    AnnotationVertex annVertex = (AnnotationVertex)cmd.getValue("Value");
					if ( cd==null || annVertex==null ) {
						return;
					}
                    annVertex.setSurfaceOverlayID(0);
                    cd.regenerateImage();
                    cd.getDisplayImage(false);
                    checkForImage(cd);
					replayAnnotations( cd);
					if (imageView!=null) {
						imageView.resetDisplayImage();
					}
					if (component!=null) {
						component.repaint();
					}
				}
				public void Undo (UndoCommand cmd) {
					CDecodedImage cd = (CDecodedImage)cmd.getValue("Object"   );
                    AnnotationVertex annVertex = (AnnotationVertex)cmd.getValue("Value");
					if ( cd==null || annVertex==null ) {
						return;
					}
					annVertex.setSurfaceOverlayID(-1);
                    cd.regenerateImage();
                    cd.getDisplayImage(false);
                    checkForImage(cd);
					replayAnnotations( cd);
					if (imageView!=null) {
						imageView.resetDisplayImage();
					}
					if (component!=null) {
						component.repaint();
					}
				}
				public void Dispose(UndoCommand cmd) {
				}
			};
        return undoCommandExectureVertex;
	}
	
	/**
	 * Registers an undo command for one stored vertex. A nonzero low byte of the vertex type picks
	 * the clone id and the wrap description, and the high byte only adds the mirror tag. Both the
	 * command value and the undo value are the vertex itself.
	 */
	public static void createUndoCommandVertex(UndoManager undoManager, IUndoCommandExecute undoCommandExectureVertex, CDecodedImage cdimage, AnnotationVertex annotationVertex) {
		if ( undoManager==null || cdimage==null || annotationVertex==null) {
			return;
		}
		UndoCommand cmd;
		boolean wrap = false;
		boolean mirror = false;
		wrap   = ( (annotationVertex.getVertexType() &    0xFF) !=0);
		mirror = ( (annotationVertex.getVertexType() & 0xff00) !=0);
		int overlayID = annotationVertex.getSurfaceOverlayID(); 		
		String cmdId = wrap ? UNDO_COMMAND_CLONE : UNDO_COMMAND_WRAP;
		cmdId = "Vertex."+cmdId;
        cmd = UndoCommand.createCmd(cdimage,cmdId,annotationVertex, annotationVertex );
		String desc = String.format("%s %s", wrap ? UNDO_COMMAND_WRAP : UNDO_COMMAND_CLONE, mirror ? " MIRROR" : "");
		cmd.setDesc(desc);
		cmd.setExecutor(undoCommandExectureVertex);
		undoManager.addCommand(cmd);
	}
    
	/**
	 * Adds one command covering all stored clone annotations of the control's image, and only if
	 * at least one exists. Redo regenerates and replays them all; Undo regenerates and rescales
	 * without replaying, which shows the image without any clone edits.
	 */
	public static void loadUndoAllHistory(final ImageControl imageControl, UndoManager undoManager) {
		if ( undoManager==null || imageControl==null || imageControl.getImageView()==null ||imageControl.getImageView().getViewImage()==null || imageControl.getImageView().getViewImage().getCImage()==null ) {
			return;
		}
        LinkedList<CAnnotation> annos = imageControl.getImageView().getViewImage().getCImage().getCAnnotations();
        if (annos==null || annos.size()<1) {
            return;
        }
        LinkedList<CAnnotation> cloneAnnos = new LinkedList<CAnnotation>();
        boolean bFound = false;
        for (CAnnotation anno:annos) {
            if (anno.getStatus()==1 && anno.getType()==64) {
                bFound = true;
                cloneAnnos.add(anno);
            }
        }
        if (!bFound) return;

		{
            UndoCommand cmd = new UndoCommand("Clone Brush.History");
            UndoCommandParams param = new UndoCommandParams();
            param.CommandValueType = "Object";
            param.CommandValue     = imageControl;
            cmd.add(param);
            cmd.setDesc("Clone Brush");
            cmd.setExecutor(new IUndoCommandExecute() {
                    public void Redo (UndoCommand cmd) {
                        Object obj = cmd.getValue("Object");
                        if ( obj==null || !( obj instanceof ImageControl ) ) return;
                        ImageControl imgControl = (ImageControl)obj;
                        if ( imgControl==null ) return;
                        CDecodedImage cd = imgControl.getImageView().getViewImage();
                        if (cd!=null) {
                            cd.regenerateImage();
                            cd.getDisplayImage(false);
                            checkForImage(cd);
                            replayAnnotations(cd);
                        }
                        imgControl.getImageView().resetDisplayImage();
                        imgControl.repaint();
                    }
                    public void Undo (UndoCommand cmd) {
                        Object obj = cmd.getValue("Object");
                        if ( obj==null || !( obj instanceof ImageControl ) ) return;
                        ImageControl imgControl = (ImageControl)obj;
                        if ( imgControl==null ) return;
                        CDecodedImage cd = imgControl.getImageView().getViewImage();
                        if (cd!=null) {
                            cd.regenerateImage();
                            cd.getDisplayImage(false);
                            imgControl.getImageView().makeScaledImage(false);
                            checkForImage(cd);
                        }
                        imgControl.getImageView().resetDisplayImage();
                        imgControl.repaint();
                    }
                    public void Dispose(UndoCommand cmd) {
                    }
                });
            undoManager.addCommand(cmd);
		}
	}
    
	/**
	 * Adds one annotation-level undo command for each clone annotation of the control's image. It
	 * requires the original image to be present.
	 */
	public static void loadUndoHistoryAnnos(final ImageControl imageControl, UndoManager undoManager) {
		if ( undoManager==null || imageControl==null || imageControl.getImageView()==null ||imageControl.getImageView().getViewImage()==null || imageControl.getImageView().getViewImage().getCImage()==null || imageControl.getImageView().getViewImage().getOrigImage()==null ) {
			return;
		}
		{
            LinkedList<CAnnotation> annos = imageControl.getImageView().getViewImage().getCImage().getCAnnotations();
            if (annos==null || annos.size()<1) {
                return;
            }
            LinkedList<CAnnotation> cloneAnnos = new LinkedList<CAnnotation>();
            boolean bFound = false;
            for (CAnnotation anno:annos) {
                if (anno.getStatus()==1 && anno.getType()==64) {
                    bFound = true;
                    cloneAnnos.add(anno);
                }
            }
            if (!bFound) return;
            
            for (CAnnotation anno:cloneAnnos) {
                createUndoCommandAnno(imageControl, undoManager, anno, null);
			}
		}
	}
	
	/**
	 * The object may be an ImageControl or an ImageView; the decoded image is taken from whichever
	 * it is. Redo sets the annotation's status to 1 and Undo marks it deleted. Both then
	 * regenerate the image, replay the clone annotations that remain active, and refresh whatever
	 * views were given.
	 */
	public static synchronized void createUndoCommandAnno(final Object object, UndoManager undoManager, CAnnotation anno, final Component component) {
		UndoCommand cmd = UndoCommand.createCmd(object,"Clone Brush.History.Annos",anno, anno);
        cmd.setDesc("Clone Brush");
        cmd.setExecutor(new IUndoCommandExecute() {
				public void Redo (UndoCommand cmd) {
					Object obj = cmd.getValue("Object");
					CAnnotation ann = (CAnnotation)cmd.getValue("Value"   );
					ImageControl imgControl = null;
					ImageView    imgView    = null;
					CDecodedImage cd        = null;
					if ( ann==null ) return;
					if ( obj!=null && obj instanceof ImageControl ) {
						imgControl = (ImageControl)obj;
						cd = imgControl.getImageView().getViewImage();
					}
					if ( obj!=null && obj instanceof ImageView ) {
						imgView = (ImageView)obj;
						cd = imgView.getViewImage();
					}
					ann.getAnnotation().setStatus(1);
					if (cd!=null) {
						cd.regenerateImage();
                        cd.getDisplayImage(false);
                        checkForImage(cd);
						replayAnnotations( cd );
					}
					if (imgView!=null) {
						imgView.resetDisplayImage();
					}
					if (imgControl!=null) {
						imgControl.getImageView().resetDisplayImage();
						imgControl.repaintFrame();
					}
					if (component!=null) {
						component.repaint();
					}
				}
				public void Undo (UndoCommand cmd) {
					Object obj = cmd.getValue("Object");
					CAnnotation ann = (CAnnotation)cmd.getValue("Value"   );
					ImageControl imgControl = null;
					ImageView    imgView    = null;
					CDecodedImage cd        = null;
					if ( ann==null) return;
					if ( obj!=null && obj instanceof ImageControl ) {
						imgControl = (ImageControl)obj;
						cd = imgControl.getImageView().getViewImage();
					}
					if ( obj!=null && obj instanceof ImageView ) {
						imgView = (ImageView)obj;
						cd = imgView.getViewImage();
					}
					ann.setDeleted();
					if (cd!=null) {
						cd.regenerateImage();
                        cd.getDisplayImage(false);
                        checkForImage(cd);
						replayAnnotations( cd );
					}
					if (imgView!=null) {
						imgView.resetDisplayImage();
					}
					if (imgControl!=null) {
						imgControl.getImageView().resetDisplayImage();
						imgControl.repaintFrame();
					}
					if (component!=null) {
						component.repaint();
					}
				}
				public void Dispose(UndoCommand cmd) {
				}
			});
		undoManager.addCommand(cmd);
	}

	/**
	 * Registers vertex commands for an active clone annotation, optionally skipping disabled
	 * vertices. A new executor is built for each vertex.
	 */
	public static void createUndoCommandAnnoVertex(ImageView imageView, UndoManager undoManager, CAnnotation anno, Component component, boolean skipDisabled) {
		if (anno.getType()==64 && anno.getStatus()==1 && anno.getVertices()!=null) {
			LinkedList<AnnotationVertex> vertices = anno.getVertices();
			if (vertices!=null && vertices.size()>0) {
				for (AnnotationVertex vertex:vertices) {
					if (skipDisabled && vertex.getSurfaceOverlayID()==-1) {
						continue;
					}
					createUndoCommandVertex(undoManager,createUndoCommandExecuterVertex(imageView,component), imageView.getViewImage(), vertex);
				}
			}
		}
	}

	/**
	 * Replays the session patches up to the current undo point on top of the current processed
	 * image, without regenerating it first. At -1 or 0 nothing is drawn.
	 */
	public synchronized void replayAll() {
        RxLogWriter.LOG.debug("replyAall()");
		if (m_ImageView!=null) {
			replayUpToUndoPoint(m_CurrentUndoPoint);
			m_ImageView.resetDisplayImage();
		}
	}

	public synchronized boolean isRegistered() {
		return this.b_Registered;
	}

	public JSlider getSizeSlider() {
		return m_SizeSlider;
	}

	public int getDotSizeMax() {
		return m_DotSizeMax;
	}
	public int getDotSizeMin() {
		return m_DotSizeMin;
	}
}
