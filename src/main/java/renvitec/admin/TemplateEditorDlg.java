/*
 * Modal dialog that edits the image layout of a CTemplate on a grid of image controls. The
 * constructor takes the template's own image list, builds the panel and button row, and lays out
 * the template; every later change edits that list and its images in place. The layout button lets
 * the user pick a new grid, which rebuilds the controls, creates images for empty cells and
 * renumbers exposure order. A double click on a cell opens a parameter dialog for that image and
 * then swaps exposure orders to keep them distinct. OK closes the dialog only once every image has
 * a type set.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.ui.LayoutChooserDlg;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;

import sellemex.tools.ImageView;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImageLayout;
import sellemex.typesg.TemplateImage;

public class TemplateEditorDlg extends RxDialog
{
	private static final Point		PT_MIN		= new Point(5, 5);											// top
																					// left
																					// for
																					// new
																					// image
	private static final Point		PT_MAX		= new Point(1019, 763);										// bottom
	// right
	// for
	// new
	// image
	private LinkedList<CTemplateImage>		m_CTemplateImages;										// the
																					// full
																					// image
																					// list
	private CTemplate			m_CTemplate;											// containing
	// these
	// images
	private TemplateFrame			m_TemplateFrame;										// the
																					// main
																					// panel
	private Frame				m_Owner;
	private int				m_nCurrentExpOrderPos	= 0;
	/**
	 * Set by getMaxExpOrder to the highest exposure order in the list, or 0 when the list is
	 * empty.
	 */
	private int				m_nMaxExpOrder;
	/**
	 * Starts at the left margin of PT_MIN.
	 */
	private int				m_nDeltaNewImage		= PT_MIN.x;
	/**
	 * m_x0/m_y0 and m_prevX/m_prevY are both set to the press point in mousePressed.
	 */
	private int				m_x0					= 0;
	private int				m_y0					= 0;
	private int				m_prevX;
	private int				m_prevY;
	private CTemplateImage		m_selectedImage		= null;
	/**
	 * Reset to false on every mouse press.
	 */
	private boolean			m_bSelectedOnDown		= false;
	private IRxApplication	m_App;
	// ---------------------------------------------------------------------------------------------

	public TemplateEditorDlg(IRxApplication app, Frame owner, CTemplate ctemplate)
	{
		super(owner, AdmText.L_TEMPLATE_EDITOR, true, true, false);
		m_Owner = owner;
		m_App = app;
		m_CTemplate = ctemplate;
		// The list belongs to the template itself, so images added by changeImageLayout become
		// part of the template.
		m_CTemplateImages = m_CTemplate.getCTemplateImages();

		// Must run before setTemplateLayout, because it creates m_TemplateFrame.
		create_GUI();
		m_TemplateFrame.setTemplateLayout(m_CTemplate);
		setLocationRelativeTo(owner);
	}

	// ---------------------------------------------------------------------------------------------

	private void create_GUI()
	{
		m_TemplateFrame = new TemplateFrame();
		JComponent tpanel = m_TemplateFrame.getMainPanel();
		// The drawing area is 1024 by 768 and shrinks to 800 wide or 600 high on each axis on its
		// own when the application is in the matching small mode.
		int sx = 1024;
		if (m_App.isInSmallXMode()) sx = 800;

		int sy = 768;
		if (m_App.isInSmallYMode()) sy = 600;

		Dimension dim = new Dimension(sx, sy);
		LayoutTools.setComponentSize(tpanel, sx, sy);
		tpanel.setBorder(BorderFactory.createEtchedBorder());

		JPanel panel = PanelFactory.createEmptyPanel(0);
		JPanel tmp = PanelFactory.createEmptyPanel(0);
		tmp.add(tpanel);
		panel.add(tmp);
		getContentPane().add(PanelFactory.createFillerY());
		getContentPane().add(panel);
		addButtonPanel();
		pack();
		m_TemplateFrame.setWeights();
	}

	// ---------------------------------------------------------------------------------------------

	private final void addButtonPanel()
	{
		Action actionLayout = new AbstractAction(ResImg.L_LAYOUT)
		{
			public void actionPerformed(ActionEvent e)
			{
				onSelectLayout();
			}
		};

		JButton buttonLayout = new JButton(actionLayout);
		createOkCancelButtons();
		// The two null slots are passed to createButtonPanel between the layout button and
		// OK/Cancel.
		JComponent[] buttons = { buttonLayout, null, null, m_ButtonOK, m_ButtonCancel };
		JPanel buttonPanel = PanelFactory.createButtonPanel(buttons);
		add(buttonPanel);
	}

	private final JPanel createImageButtonPanel()
	{
		JPanel panel = PanelFactory.createEmptyPanel(1);

		// Same action as the main layout button, but with the shortened label from
		// StrTools.getSmallString.
		Action actionLayout = new AbstractAction(StrTools.getSmallString(ResImg.L_LAYOUT))
		{
			public void actionPerformed(ActionEvent e)
			{
				onSelectLayout();
			}
		};

		JButton button = new JButton(actionLayout);
		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		button.setHorizontalAlignment(SwingConstants.LEFT);
		panel.add(button);
		panel.add(Box.createRigidArea(new Dimension(0, 20)));
		return panel;
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	protected final void onOK()
	{
		// Ein globaler Sicherheitscheck vor dem Ok
		for (CTemplateImage ctimage : m_CTemplateImages)
		{
			// Type 0 counts as unset; the first such image shows a message and returns, so the
			// dialog stays open. Images created by changeImageLayout get type 3 and pass this
			// check.
			if (ctimage.getImageType() == 0)
			{
				JOptionPane.showMessageDialog(m_Owner, AdmText.M_SET_IMAGE_TYPES, getTitle(), JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		}
		dispose();
	}

	@Override
	protected int getHelpCode()
	{
		return 410;
	}

	@Override
	protected final void onCancel()
	{
		dispose();
	}

	// ---------------------------------------------------------------------------------------------

	private void onSelectLayout()
	{
		ImageLayout layout = m_TemplateFrame.getCurrentLayout();
		LayoutChooserDlg layoutDlg = new LayoutChooserDlg(m_Owner, layout);
		layoutDlg.setVisible(true);
		// A return value of 0 is taken as confirmation. The layout type is written into the
		// template before the frame is rebuilt with renumbering on, so if the rebuild throws, the
		// template may already hold the new type; the exception is only logged at debug level.
		if (layoutDlg.getReturnValue() == 0)
		{
			try
			{
				layout = layoutDlg.getSelectedLayout();
				if (layout != null)
				{
					m_CTemplate.getTemplate().setLayoutType(layout.getLayoutType());
					boolean setExpOrder = true;
					m_TemplateFrame.changeImageLayout(layout, setExpOrder);
					m_TemplateFrame.setWeights();
					repaint();
				}
			}
			catch (Throwable ex)
			{
				RxLogWriter.LOG.debug(ex);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	private void editTemplateImage(Component source, CTemplateImage ctimage)
	{
		TemplateParamDlg paramDlg = new TemplateParamDlg(this, source, ctimage, m_CTemplateImages.size());
		// Order and void flag are read before the dialog opens because the dialog edits ctimage in
		// place.
		int expOrder = ctimage.getExposureOrder();
		boolean isVoid = ctimage.isVoid();
		paramDlg.setVisible(true);
		int newOrder = ctimage.getExposureOrder();
		// Swap to keep orders distinct: if an image goes from 2 to 5, the first other image
		// holding 5 gets 2; if no image held 5, nothing else changes.
		if (expOrder != newOrder)
		{
			for (CTemplateImage cti : m_CTemplateImages)
			{
				if (cti != ctimage && cti.getExposureOrder() == newOrder)
				{
					cti.setExposureOrder(expOrder);
					break;
				}
			}
		}

		ImageLayout layout = m_TemplateFrame.getCurrentLayout();
		boolean setExpOrder = false;
		// Renumbering is needed only when the void flag changed, because setExpOrders skips void
		// images.
		if (isVoid != ctimage.isVoid()) setExpOrder = true;
		m_TemplateFrame.changeImageLayout(layout, setExpOrder);
		m_TemplateFrame.zoomOneToOne();
		repaint();
		m_TemplateFrame.setWeights();
		repaint();
	}

	// ---------------------------------------------------------------------------------------------

	private void getMaxExpOrder()
	{
		m_nMaxExpOrder = 0;
		for (CTemplateImage ctimage : m_CTemplateImages)
		{
			m_nMaxExpOrder = Math.max(m_nMaxExpOrder, ctimage.getExposureOrder());
		}
	}

	// =========================================================================================

	private class EditListener implements MouseListener, MouseMotionListener
	{
		private boolean multiSelect(MouseEvent e)
		{
			// Shift, Ctrl or the right mouse button counts as multi-select.
			return e.isShiftDown() || e.isControlDown() || SwingUtilities.isRightMouseButton(e);
		}

		public void mousePressed(MouseEvent e)
		{
			m_bSelectedOnDown = false;
			m_prevX = m_x0 = e.getX();
			m_prevY = m_y0 = e.getY();
			if (m_nCurrentExpOrderPos == 0)
			{}
		}

		public void mouseReleased(MouseEvent e)
		{}

		public void mouseClicked(MouseEvent e)
		{
			if (e.getClickCount() == 2)
			{
				// Coordinates are relative to m_ImagePanel, where the listener is registered; a
				// double click on an empty area or on a control without a template image does
				// nothing.
				ImageControl ctrl = m_TemplateFrame.getControlAt(e.getX(), e.getY());
				if (ctrl != null)
				{
					CTemplateImage ctimage = ctrl.getImageView().getCTemplateImage();
					if (ctimage != null)
					{
						editTemplateImage(ctrl, ctimage);
					}
				}
			}
			if (m_nCurrentExpOrderPos > 0 || !m_bSelectedOnDown)
			{}
		}

		public void mouseEntered(MouseEvent e)
		{}

		public void mouseExited(MouseEvent e)
		{}

		public void mouseDragged(MouseEvent e)
		{}

		public void mouseMoved(MouseEvent e)
		{}
	}

	// =========================================================================================
	// =========================================================================================

	private class TemplateFrame extends MultiImageFrame
	{
		public TemplateFrame()
		{
			super(TemplateEditorDlg.this.m_Owner, null);
			// Mouse handling is attached to the inner image panel, not to the frame.
			m_SetBorders = true;
			EditListener listener = new EditListener();
			m_ImagePanel.addMouseListener(listener);
			m_ImagePanel.addMouseMotionListener(listener);
		}

		// ---------------------------------------------------------------------------------------------

		public void changeImageLayout(ImageLayout layout, boolean setExpOrder)
		{
			// Rebuilds the controls for the layout, then gives every control that lacks a template
			// image a new one of type 3 at its column and row and appends it to the shared list.
			// Images left without a control are marked with status 3 but stay in the list.
			boolean resetTemplate = false;
			boolean ignoreEmpty = false;
			boolean showAnnotations = false;
			super.setImageLayout(layout, resetTemplate);
			super.setTemplateImagesToControls();
			for (ImageControl ctrl : m_ImageControls)
			{
				int col = ctrl.getCol();
				int row = ctrl.getRow();

				if (!ctrl.hasTemplateImage(ignoreEmpty))
				{
					TemplateImage timage = new TemplateImage();
					timage.setX(col);
					timage.setY(row);
					timage.setImageType(3);
					CTemplateImage ctimage = new CTemplateImage(timage);
					m_CTemplateImages.add(ctimage);
					ctrl.setCTemplateImage(ctimage, showAnnotations);
				}
			}
			for (CTemplateImage ctimage : m_CTemplateImages)
			{
				ImageControl ctrl = findControlByTemplateImage(ctimage);
				// Such images stay in the list, so onOK still checks their type.
				if (ctrl == null) ctimage.getTemplateImage().setStatus(3);
			}
			if (setExpOrder) setExpOrders();
			setWeights();
		}

		public void repaint()
		{
			repaintFrame();
		}

		public ImageControl getControlAt(int x, int y)
		{
			return super.findControlAt(x, y);
		}

		public void setWeights()
		{
			super.setWeights();
		}

		// ---------------------------------------------------------------------------------------------

		public void setExpOrders()
		{
			// Layout type 1 numbers images in the order of m_ImageControls, from 1 upward,
			// skipping void ones; the send order always equals the exposure order.
			if (m_ViewLayout.getLayoutType() == 1)
			{
				int expOrder = 1;
				for (ImageControl ctrl : m_ImageControls)
				{
					CTemplateImage timage = ctrl.getImageView().getCTemplateImage();
					if (timage != null && !timage.isVoid())
					{
						timage.setSendOrder(expOrder);
						timage.setExposureOrder(expOrder++);
					}
				}
			}
			else
			{
				// The layout array has one entry per column (col runs from 1 to its length), and
				// maxRow is its largest entry. Numbering goes row by row, e.g. {2,1} gives row 1
				// col 1 = 1, row 1 col 2 = 2, row 2 col 1 = 3, while row 2 col 2 has no control
				// and is skipped.
				int maxRow = 0;
				int[] layout = m_ViewLayout.getLayout();
				for (int n = 0; n < layout.length; n++)
				{
					maxRow = Math.max(maxRow, layout[n]);
				}
				int expOrder = 1;
				ImageControl ctrl;
				for (int row = 1; row <= maxRow; row++)
				{
					for (int col = 1; col <= layout.length; col++)
					{
						ctrl = findControlByRowAndCol(row, col);
						if (ctrl != null)
						{
							ImageView view = ctrl.getImageView();
							if (view != null)
							{
								CTemplateImage timage = view.getCTemplateImage();
								if (timage != null && !timage.isVoid())
								{
									timage.setSendOrder(expOrder);
									timage.setExposureOrder(expOrder++);
								}
							}
						}
					}
				}
			}
		}

	}
}
