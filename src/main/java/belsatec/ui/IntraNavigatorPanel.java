/*
 * Draws a two-row tooth chart with periapical, bitewing and date filters, and keeps these controls
 * and an IntraNavigatorState in step. A tooth click or filter change writes into the state, then
 * selectionChanged has the state recompute its selection from the images and the date filter. It
 * repaints, then tells the navigator listener, or the overview listener only when there is no
 * navigator listener. setImages must run before the date filter or the counts mean anything, since
 * it fills m_Dates and the date combo. saveState and restoreState keep one snapshot of the
 * selection.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;

import ralradex.tools.RxTimeTools;

import sellemex.types.CDecodedImage;

/**
 * Tooth chart that filters the intraoral images: the upper row shows teeth 1 to 16, the lower row
 * teeth 32 down to 17, each with the number of intraoral images that show it. Clicking teeth,
 * the periapical and bitewing boxes or a date changes the selection in the IntraNavigatorState
 * and hands the matching images to the listener (null when no tooth is selected: no filter).
 */
public class IntraNavigatorPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private static final int TEETH_PER_ROW = 16;

	private final IIntraNavigatorListener m_Listener;
	private final IntraNavigatorState m_State;
	private final IImgOverviewListener m_ImgOverviewListener;
	private final ChartPanel m_Chart = new ChartPanel();
	private final JCheckBox m_Periapicals = new JCheckBox(ResImg.L_PERIAPICALS, true);
	private final JCheckBox m_Bitewings = new JCheckBox(ResImg.L_BITEWINGS, true);
	private final JComboBox<String> m_DateCombo = new JComboBox<String>();
	private ArrayList<CDecodedImage> m_Images = new ArrayList<CDecodedImage>();
	private final ArrayList<Integer> m_Dates = new ArrayList<Integer>();

	private boolean[] m_SavedTeeth;
	private boolean m_SavedPeriapicals = true;
	private boolean m_SavedBitewings = true;
	private int m_SavedDateIndex;
	private boolean m_Updating = false;

	/**
	 * @param owner not used by the chart
	 */
	public IntraNavigatorPanel(IIntraNavigatorListener listener, IntraNavigatorState state, Component owner,
			IImgOverviewListener imgOverviewListener)
	{
		m_Listener = listener;
		// A null state is replaced by a fresh one, so every handler below can write into m_State
		// without checks.
		m_State = state != null ? state : new IntraNavigatorState();
		m_ImgOverviewListener = imgOverviewListener;
		setLayout(new BorderLayout());
		m_Chart.setOpaque(false);
		add(m_Chart, BorderLayout.CENTER);

		JPanel filters = new JPanel();
		filters.setOpaque(false);
		filters.setLayout(new BoxLayout(filters, BoxLayout.X_AXIS));
		m_Periapicals.setOpaque(false);
		m_Bitewings.setOpaque(false);
		filters.add(m_Periapicals);
		filters.add(m_Bitewings);
		filters.add(m_DateCombo);
		add(filters, BorderLayout.SOUTH);

		m_Periapicals.addActionListener(e -> {
			m_State.m_bShowPeriapicals = m_Periapicals.isSelected();
			selectionChanged();
		});
		m_Bitewings.addActionListener(e -> {
			m_State.m_bShowBitewings = m_Bitewings.isSelected();
			selectionChanged();
		});
		m_DateCombo.addActionListener(e -> {
			// m_Updating is set while setImages and restoreState change the combo themselves;
			// without it their setModel or setSelectedIndex would store an index and run
			// selectionChanged midway through the update.
			if (!m_Updating)
			{
				// getSelectedIndex gives -1 with nothing selected; it is clamped to 0, the
				// all-dates entry.
				m_State.m_nDateSelectionIndex = Math.max(0, m_DateCombo.getSelectedIndex());
				selectionChanged();
			}
		});
		m_Chart.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int tooth = m_Chart.toothAt(e.getX(), e.getY());
				if (tooth > 0)
				{
					// toothAt returns 1 to 32, so tooth - 1 indexes the selection array, and each
					// click flips that tooth.
					m_State.m_ToothSelection[tooth - 1] = !m_State.m_ToothSelection[tooth - 1];
					selectionChanged();
				}
			}
		});
	}

	/**
	 * The intraoral images to navigate; setDefaultState starts over with no tooth selected and
	 * both placements shown.
	 */
	public void setImages(ArrayList<CDecodedImage> images, boolean setDefaultState)
	{
		m_Images = images != null ? images : new ArrayList<CDecodedImage>();
		if (setDefaultState)
		{
			m_State.initState();
			// Index 0 is the all-dates entry added first to the combo model.
			m_State.m_nDateSelectionIndex = 0;
		}
		// The TreeSet drops repeated dates, and descendingSet puts the newest first. Combo entry i
		// (from 1) then stands for m_Dates.get(i - 1); two images of one day and one of an earlier
		// day give two entries after all dates.
		TreeSet<Integer> dates = new TreeSet<Integer>();
		for (CDecodedImage image : m_Images)
		{
			dates.add(image.getCImage().getImageInfo().getImageDate());
		}
		m_Dates.clear();
		m_Dates.addAll(dates.descendingSet());
		m_Updating = true;
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
		model.addElement(ResImg.L_ALL_DATES);
		for (int date : m_Dates)
		{
			model.addElement(date > 0 ? RxTimeTools.formatDate(date) : "-");
		}
		m_DateCombo.setModel(model);
		// An index kept from a longer date list falls back to all dates instead of selecting past
		// the end.
		if (m_State.m_nDateSelectionIndex >= model.getSize())
			m_State.m_nDateSelectionIndex = 0;
		m_DateCombo.setSelectedIndex(m_State.m_nDateSelectionIndex);
		m_Periapicals.setSelected(m_State.m_bShowPeriapicals);
		m_Bitewings.setSelected(m_State.m_bShowBitewings);
		m_Updating = false;
		repaint();
	}

	/**
	 * Unselects the images; with imagesonly false the teeth too. The listener is not told.
	 */
	public void clearSelection(boolean imagesonly)
	{
		m_State.clearSelection(imagesonly);
		repaint();
	}

	public void saveState()
	{
		// Cloned so that later tooth clicks do not change the snapshot.
		m_SavedTeeth = m_State.m_ToothSelection.clone();
		m_SavedPeriapicals = m_State.m_bShowPeriapicals;
		m_SavedBitewings = m_State.m_bShowBitewings;
		m_SavedDateIndex = m_State.m_nDateSelectionIndex;
	}

	/**
	 * Puts back the state saved last (or keeps the current one when none was saved) and applies it
	 * to the images.
	 */
	public void restoreState()
	{
		if (m_SavedTeeth != null)
		{
			// Copied into the state's own array, which stays the one the chart and the state keep
			// using.
			System.arraycopy(m_SavedTeeth, 0, m_State.m_ToothSelection, 0, m_SavedTeeth.length);
			m_State.m_bShowPeriapicals = m_SavedPeriapicals;
			m_State.m_bShowBitewings = m_SavedBitewings;
			m_State.m_nDateSelectionIndex = m_SavedDateIndex;
		}
		m_Updating = true;
		m_Periapicals.setSelected(m_State.m_bShowPeriapicals);
		m_Bitewings.setSelected(m_State.m_bShowBitewings);
		// An index beyond the current list leaves the combo as it is; getDateFilter then treats
		// that index as no date.
		if (m_State.m_nDateSelectionIndex < m_DateCombo.getItemCount())
			m_DateCombo.setSelectedIndex(m_State.m_nDateSelectionIndex);
		m_Updating = false;
		selectionChanged();
	}

	private int getDateFilter()
	{
		int index = m_State.m_nDateSelectionIndex;
		// Example: index 2 gives m_Dates.get(1), the second newest date; index 0 or one past the
		// list gives 0.
		return (index > 0 && index <= m_Dates.size()) ? m_Dates.get(index - 1) : 0;
	}

	private boolean isAnyToothSelected()
	{
		for (boolean b : m_State.m_ToothSelection)
		{
			if (b)
				return true;
		}
		return false;
	}

	private void selectionChanged()
	{
		m_State.updateSelection(m_Images, getDateFilter());
		repaint();
		if (m_Listener != null)
		{
			m_Listener.navigatorSelectionChanged(isAnyToothSelected() ? m_State.getImageSelection() : null);
		}
		else if (m_ImgOverviewListener != null)
		{
			m_ImgOverviewListener.selectionChanged();
		}
	}

	/** number of images that show the tooth, with the current date and placement filters */
	private int countImages(int tooth)
	{
		int count = 0;
		int date = getDateFilter();
		// Uses the same date and placement filters as the selection, so the numbers on the teeth
		// match what the listener receives.
		int placement = m_State.getPlacementFilter();
		for (CDecodedImage image : m_Images)
		{
			if (image.getCImage().isIncluded(tooth, date, placement))
				count++;
		}
		return count;
	}

	/**
	 * The two rows of teeth.
	 */
	private class ChartPanel extends JPanel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Dimension getPreferredSize()
		{
			return new Dimension(TEETH_PER_ROW * 20, 120);
		}

		/** tooth number (1..32) at the point, 0 when none */
		int toothAt(int x, int y)
		{
			// Integer division: with width 330, w is 20, so x 325 gives column 16 and no tooth;
			// the leftover pixels at the right edge are not hit.
			int w = getWidth() / TEETH_PER_ROW;
			int h = getHeight() / 2;
			if (w <= 0 || h <= 0)
				return 0;
			int col = x / w;
			int row = y / h;
			if (col < 0 || col >= TEETH_PER_ROW || row < 0 || row > 1)
				return 0;
			// The lower row counts down: column 0 is tooth 32, column 15 is tooth 17.
			return row == 0 ? col + 1 : 32 - col;
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = getWidth() / TEETH_PER_ROW;
			int h = getHeight() / 2;
			FontMetrics fm = g2.getFontMetrics();
			for (int row = 0; row < 2; row++)
			{
				for (int col = 0; col < TEETH_PER_ROW; col++)
				{
					int tooth = row == 0 ? col + 1 : 32 - col;
					// Every paint counts each of the 32 teeth over all images.
					int count = countImages(tooth);
					int x = col * w + 1;
					int y = row * h + 1;
					boolean selected = m_State.m_ToothSelection[tooth - 1];
					// Blue for a selected tooth, grey-blue when images show it, dark otherwise.
					g2.setColor(selected ? new Color(0x2196f3) : (count > 0 ? new Color(0x607d8b) : new Color(0x37474f)));
					g2.fillRoundRect(x, y, w - 2, h - 2, 6, 6);
					g2.setColor(Color.WHITE);
					String label = Integer.toString(tooth);
					g2.drawString(label, x + (w - 2 - fm.stringWidth(label)) / 2, y + h / 2 - 2);
					if (count > 0)
					{
						String c = Integer.toString(count);
						// The image count sits below the tooth number, which is drawn just above
						// the cell's middle.
						g2.drawString(c, x + (w - 2 - fm.stringWidth(c)) / 2, y + h / 2 + fm.getAscent());
					}
				}
			}
		}
	}
}
