/*
 * An undecorated, non-modal popup lets the user pick a grid size by hovering over and clicking
 * cells in an m_XDim by m_YDim matrix. init sizes the cells and the dialog, has createPanel build
 * the cell panels, and wires the mouse and button listeners. Hovering a GridPart paints every cell
 * from (1,1) up to it orange and shows "rows x columns" on the Done button. A click stores that
 * cell as the current selection and passes it to the receiver's setGridSize. The Done button calls
 * setGlassPanelVisible(false) on the receiver and disposes the dialog.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.res.RxText;

public class GridSelectionDlg extends JDialog {

	JPanel m_SelectionPanel = new JPanel();
	JPanel m_GridPanel = new JPanel();
	JButton m_TextField = new JButton(RxText.L_DONE);
	Border m_EtchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.RAISED, Color.BLACK, new Color(178, 178, 178));
	Border m_EtchedBorder2 = BorderFactory.createEtchedBorder(EtchedBorder.RAISED, LAFConstants.PANEL_BACKGROUND_DARK, new Color(178, 178, 178));
	/**
	 * Cells are added row by row, y outer and x inner, and each keeps 1-based coordinates;
	 * paintSelection walks this list.
	 */
	LinkedList<GridPart> m_Grid = new LinkedList<GridPart>();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	/**
	 * Both dimensions start at 1 and init only ever raises them, so a requested size below 1 still
	 * yields one row or column.
	 */
	private int m_XDim = 1;
	private int m_YDim = 1;
	private int m_SqrSize;
	/**
	 * -1 means nothing is committed yet; no cell has a coordinate at or below -1, so nothing is
	 * painted light gray until a click.
	 */
	private int m_CurrentX = -1;
	private int m_CurrentY = -1;
	private IGridSizeReceiver m_Receiver;
	private JPanel m_SliderPanel;
	private Dimension m_DialogDimensions;
	private int	m_SelectionPanelFill = GridBagConstraints.NONE;
	protected Dialog m_DialogOwner;
	private boolean m_ownerWasOnTop = false;
	
	public GridSelectionDlg(RxDialog dialogOwner, IGridSizeReceiver receiver, JPanel sliderPanel, int xDim, int yDim, int sqrSize) {
		super(dialogOwner, null, false);
		init(receiver, sliderPanel, xDim, yDim, sqrSize);
		// Only this constructor records the owner, so the Frame constructor leaves m_DialogOwner
		// null and setVisible then skips all always-on-top handling.
		this.m_DialogOwner = dialogOwner;
	}
	
	public GridSelectionDlg(Frame dialogOwner, IGridSizeReceiver receiver, JPanel sliderPanel, int xDim, int yDim, int sqrSize) {
		super(dialogOwner, null, false);
		init(receiver, sliderPanel, xDim, yDim, sqrSize);
	}

	public void init(IGridSizeReceiver receiver, JPanel sliderPanel, int xDim, int yDim, int sqrSize) {
		if(m_XDim < xDim) {
			m_XDim = xDim;
		}
		if(m_YDim < yDim) {
			m_YDim = yDim;
		}
		m_Receiver = receiver;
		m_SliderPanel = sliderPanel;
		m_SqrSize = sqrSize;
		if(sliderPanel != null) {
			int w = sliderPanel.getWidth();
			int h = sliderPanel.getHeight();
			// Squares shrink so the row fits the slider panel's current width: for width 200, 10
			// columns and sqrSize 25, 250 > 200 gives squares of 20. An unlaid-out panel reports
			// width 0, which makes the square size 0.
			if(m_XDim * sqrSize > w) {
				m_SqrSize = w / m_XDim;
			}else {
				m_SqrSize = sqrSize;
				m_SelectionPanelFill = GridBagConstraints.VERTICAL;
			}
			m_DialogDimensions = new Dimension(w + 20, h + 70 + m_YDim * m_SqrSize);
		}else {
			// For example, 5 columns by 4 rows at 30 pixels gives a 170 by 190 dialog.
			m_DialogDimensions = new Dimension(m_XDim * m_SqrSize + 20, m_YDim * m_SqrSize + 70 );
		}
		createPanel();
		
		// A press between cells, or on the dialog itself below, re-sends the current selection, or
		// -1, -1 if none; leaving clears the orange preview.
		m_SelectionPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				handleMousePress(me);
			}
			public void mouseExited(MouseEvent me) {
				handleMouseExit(me);
			}
		});

		m_TextField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				m_Receiver.setGlassPanelVisible(false);
				setVisible(false);
				dispose();
			}
		});
		
		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				handleMousePress(me);
			}
			public void mouseExited(MouseEvent me) {
				handleMouseExit(me);
			}
		});

		setUndecorated(true);
		
	    this.getRootPane().setBorder(RoundedBorder.createRoundedBorder(8, 1f, LAFConstants.GREY4));
	    
	    // The outline uses the width and height as they stand after createPanel and is not
	    // recomputed on later resizes.
	    Shape shape = new RoundRectangle2D.Float(0, 0, this.getWidth(), this.getHeight(), 6, 6);
		setShape(shape);

		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		getRootPane().setDefaultButton(m_TextField);
		
	}
	
	@Override
	public void setVisible(boolean set ) {
		if(set) {
			// Shift the dialog back inside the screen if it would extend past the right or bottom edge
			Point p = getLocation();
			Rectangle scrd = UITools.getScreenSizeWithOffsets(this);
			int xoff = 0;
			int yoff = 0;
			// Example: right edge 1920, x 1800, width 200 gives xoff -80, so the dialog moves to
			// 1720. Offsets are only ever negative, never pushing the dialog right or down.
			if (p.x + getWidth() > scrd.x + scrd.width) {
				xoff = scrd.x + scrd.width - (p.x + getWidth());
			}
			if (p.y + getHeight() > scrd.y + scrd.height) {
				yoff = scrd.y + scrd.height - (p.y + getHeight());
			}
			if (yoff != 0 || xoff != 0)
				this.setLocation(p.x + xoff, p.y + yoff);
			
			// The owner's on-top flag is dropped while the popup shows, and remembered so that
			// hiding the dialog can restore it.
			if(m_DialogOwner != null && m_DialogOwner.isAlwaysOnTop()) {
				m_ownerWasOnTop = true;
				m_DialogOwner.setAlwaysOnTop(false);
			}
			this.setAlwaysOnTop(true);
		}else {
			resetOwnersAlwaysOnTopState();
		}
		super.setVisible(set);
	}

	private void resetOwnersAlwaysOnTopState() {
		if(m_DialogOwner !=  null && m_ownerWasOnTop) {
			m_DialogOwner.setAlwaysOnTop(true);
		}
	}

	public void handleMousePress(MouseEvent me) {
		m_Receiver.setGridSize(m_CurrentX, m_CurrentY, false);
		
	}
	
	public int getCurrentX() {
		return m_CurrentX;
	}

	public int getCurrentY() {
		return m_CurrentY;
	}
	
	public void setCurrentValues(int x, int y) {
		m_CurrentX = x;
		m_CurrentY = y;
		// With done false, every cell inside the new selection paints orange rather than light
		// gray.
		paintSelection(x, y, false);
	}
	
	public void handleMouseExit(MouseEvent me) {
		// done true skips the orange branch, leaving only the committed rectangle in light gray.
		paintSelection(-1, -1, true);
		m_TextField.setText(RxText.L_DONE);
	}
	
	private void undoSelection() {
		for (int i = 0; i < m_Grid.size(); i++) {
			GridPart gp = m_Grid.get(i);
			gp.setBackground(Color.WHITE);
		}
		m_CurrentX = -1;
		m_CurrentY = -1;
	}
	
	private void paintSelection(int x, int y, boolean done) {
		for (int i = 0; i < m_Grid.size(); i++) {
			GridPart gp = m_Grid.get(i);
			// Hovering (3,2) with (4,1) committed paints cells with x ≤ 3 and y ≤ 2 orange, and
			// (4,1) light gray.
			if (gp.m_x <= x && gp.m_y <= y && done == false) {
				gp.setBackground(Color.ORANGE);
			} else if (gp.m_x <= m_CurrentX && gp.m_y <= m_CurrentY) {
				gp.setBackground(Color.LIGHT_GRAY);
			} else {
				gp.setBackground(Color.WHITE);
			}
		}
	}

	Color bg = LAFConstants.GREY5;
	
	private void createPanel() {
		m_GridPanel.setLayout(gridBagLayout1);
		m_SelectionPanel.setLayout(gridBagLayout2);
		m_TextField.setHorizontalAlignment(SwingConstants.CENTER);
		
		m_GridPanel.setBackground(bg);
		m_TextField.setBackground(bg);
		m_SelectionPanel.setBackground(bg);
		
		PanelFactory.setDockedLookAndFeel(m_TextField);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		// The padding adds one square size to each cell's minimum size, and fill BOTH lets cells
		// grow with their weights.
		gbc.ipadx = m_SqrSize;
		gbc.ipady = m_SqrSize;
		
		for (int y = 0; y < m_YDim; y++) {
			for (int x = 0; x < m_XDim; x++) {
				GridPart gp = new GridPart(x + 1, y + 1);
				gp.setBorder(m_EtchedBorder);
				gbc.gridx = x;
				gbc.gridy = y;

				// A 5-pixel margin is applied only around the outer edge of the matrix, not
				// between cells.
				gbc.insets = new Insets(y == 0 ? 5 : 0, x == 0 ? 5 : 0, y == m_YDim - 1 ? 5 : 0, x == m_XDim -1 ? 5 : 0);

				m_SelectionPanel.add(gp, gbc);
				m_Grid.add(gp);
			}
		}
		
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);
		// The button sits in row 1 below the cell matrix and is padded to the matrix's full width.
		gbc.ipadx = m_XDim * m_SqrSize;
		gbc.ipady = 5;
		gbc.gridx = 0;
		gbc.gridy = 1;
		m_GridPanel.add(m_TextField, gbc);

		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		gbc.ipadx = m_XDim * m_SqrSize;
		gbc.ipady = m_YDim * m_SqrSize;
		gbc.gridx = 0;
		gbc.gridy = 0;
		m_GridPanel.add(m_SelectionPanel, gbc);
		
		if(m_SliderPanel != null) {
			JPanel basePanel = new JPanel(new BorderLayout());
			// The slider panel sits above the grid and button.
			basePanel.add(m_SliderPanel, BorderLayout.NORTH);
			basePanel.add(m_GridPanel, BorderLayout.CENTER);
			getContentPane().add(basePanel);
		}else {
			getContentPane().add(m_GridPanel);
		}

		LayoutTools.setComponentSize(this, m_DialogDimensions.width, m_DialogDimensions.height);
	}

	private class GridPart extends JPanel {
		private int m_x;
		private int m_y;

		/**
		 * The coordinates are 1-based, so x and y are the column and row counts that this cell
		 * selects.
		 */
		GridPart(int x, int y) {
			m_x = x;
			m_y = y;
			setBackground(Color.WHITE);
			addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent me) {
					paintSelection(m_x, m_y, false);
					// The row count comes first, so the label reads rows x columns.
					m_TextField.setText(m_y + " x " + m_x);
				}
				public void mousePressed(MouseEvent me) {
					// The cell is committed before painting, so the done-true repaint shows it in
					// light gray.
					m_CurrentX = m_x;
					m_CurrentY = m_y;
					m_Receiver.setGridSize(m_CurrentX, m_CurrentY, false);
					paintSelection(m_x, m_y, true);
					m_TextField.setText("Done");
				}
			});
		}
	}
}
