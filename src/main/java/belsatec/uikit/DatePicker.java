/*
 * A Swing panel for choosing a date. It shows a month combo box, a year combo box and a grid of
 * day labels, and tells registered listeners about each committed change. Construction only stores
 * the locale, the calendar and the year range. lazyInit builds the widgets at once when forceinit
 * is set, and otherwise on the first hierarchy change or setVisible(true). After that,
 * createCalendar refills the grid for m_Year and m_Month. updateDay highlights the cell that
 * matches m_Day and, when asked, writes the date into m_Calendar and fires a DateChangedEvent
 * carrying a clone of the previous calendar.
 */
package belsatec.uikit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import cyrerex.LAFConstants;

public class DatePicker extends RxPanel
{
	/**
	 * Inclusive bounds of the year chooser. Item index equals year minus m_MinYear, so the chooser
	 * holds m_MaxYear - m_MinYear + 1 entries.
	 */
	private int m_MinYear = 0;
	private int m_MaxYear = 0;
	private Locale m_Locale;

	/**
	 * The committed date, written only through updateDay(true) or setCalendar. m_PrevCalendar is a
	 * clone taken just before each write, so listeners receive both the old and the new value.
	 */
	private Calendar m_Calendar;
	private Calendar m_PrevCalendar;

	/**
	 * One grid cell. The isDayOfThisMonth flag separates the current month's days from leading
	 * blanks and trailing next-month numbers; mouse handlers and updateDay act only on flagged
	 * cells.
	 */
	class DayField extends JLabel
	{
		private boolean isDayOfThisMonth = false;
		
		DayField()
		{
			super();
			init();
		}
		DayField(String label)
		{
			super(label);
			init();
		}
		void init()
		{
			setHorizontalAlignment(JLabel.CENTER);
			setBorder(BorderFactory.createEmptyBorder(3,3,3,6));
			// JLabel is non-opaque by default, so without this the hover and selection background
			// colours would not be painted.
			setOpaque(true);
		}
		
		public void setIsDayOfThisMonth(boolean b)
		{
			isDayOfThisMonth = b;
		}
		
		public boolean isDayOfThisMonth()
		{
			return isDayOfThisMonth;
		}
	}

	/**
	 * Cell currently drawn bold with a matte border. unselectDay sets it back to null whenever the
	 * grid is refilled.
	 */
	private DayField m_SelectedDayField;
	private DayField[] m_Days;
	private DayField[] m_Weekdays;

	private JComboBox m_MonthChooser;
	private JComboBox m_YearChooser;

	
	/**
	 * Displayed selection. m_Month is zero-based like Calendar.MONTH, which is why it can be used
	 * directly as the month chooser index.
	 */
	private int m_Year;
	private int m_Month;
	private int m_Day;
	
	protected boolean m_Enforce = true; // enforce/lock range (dont allow over-/under-shoot)

	private final static Color COLOR_MEDIUM_BLUE = new Color(151, 169, 207); 
	private final static Color COLOR_DARK_BLUE = new Color(89, 116, 185); 
	private final static Color COLOR_SELECTION = new Color(223, 227, 238);
	private final static Color COLOR_BACKGROUND = UIManager.getColor("Panel.background");
	
	private final static int FONT_SIZE = 12;
	/**
	 * Instance fields rather than static ones, because they derive from this panel's font through
	 * getFont() during construction.
	 */
	private final Font FONT_UNSELECTED = new Font(getFont().getFontName(), Font.PLAIN, FONT_SIZE);
	private final Font FONT_SELECTED = new Font(getFont().getFontName(), Font.BOLD, FONT_SIZE);

	private LinkedList<DateChangedListener> m_Listeners = new LinkedList<DateChangedListener>();
	private boolean m_ForceInit = false;
	
	private boolean m_mimicJavaFxDatePicker = false;

	public DatePicker()
	{
		this(Locale.getDefault(), false);
	}
	
	public DatePicker(boolean forceinit)
	{
		this(Locale.getDefault(), forceinit);
		m_ForceInit = forceinit;
	}

	/**
	 * Uses today's date with an explicit year range and leaves m_ForceInit false, so the widgets
	 * are built lazily.
	 */
	public DatePicker(int minYear, int maxYear)
	{
		super(1, null);
		m_Locale = Locale.getDefault();
		m_Calendar = Calendar.getInstance(m_Locale);
		
		m_MinYear = minYear;
		m_MaxYear = maxYear;
		
		createUI();
	}

	public DatePicker(Calendar cal)
	{
		this(Locale.getDefault(), cal);
	}
	
	public DatePicker(Locale loc, boolean forceinit)
	{
		this(loc, Calendar.getInstance(loc), forceinit);
	}
	
	public DatePicker(Locale loc, Calendar cal)
	{
		this(loc, cal, false);
	}

	public DatePicker(Locale loc, Calendar cal, boolean forceinit)
	{
		this(loc, cal, forceinit, false);
	}
	
	/**
	 * @param mimicJavaFxDatePicker true if styling is to mimic JavaFX datepicker
	 */
	public DatePicker(Locale loc, Calendar cal, boolean forceinit, boolean mimicJavaFxDatePicker)
	{
		super(1, null);
		
		m_Locale = loc;
		
		m_Calendar = cal;
		// Default range runs from the calendar's year Y to Y+15, giving sixteen chooser entries.
		m_MinYear = cal.get(Calendar.YEAR);
		m_MaxYear = m_MinYear + 15;
		m_ForceInit = forceinit;
		m_mimicJavaFxDatePicker = mimicJavaFxDatePicker;
		
		createUI();
	}

	private boolean m_LazyInitDone = false;
	
	/* (non-Javadoc)
	 * @see java.awt.Component#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean flag)
	{
		// Builds the widgets on first show if no hierarchy event has done so yet.
		if (flag && !m_LazyInitDone)
		{
			lazyInit();
		}
		
		super.setVisible(flag);
	}

	// create UI depending on the mode 
	private void createUI()
	{
		// watch if created & displayed and if so then init
		// (if m_Calendar not yet created then do not lazy init)
		if (m_ForceInit)
		{
			lazyInit();
		}
		else
		{
			// Hierarchy events arrive when the panel is added to a parent or shown; the first one
			// triggers the one-time build.
			addHierarchyListener(new HierarchyListener(){

				public void hierarchyChanged(HierarchyEvent he)
				{
					if (!m_LazyInitDone && m_Calendar != null)
					{
						lazyInit();
					}
				}
				
			});
		}
		
	}

	private void lazyInit()
	{
		// Set before building, so any hierarchy or visibility event raised during the build cannot
		// start a second build.
		m_LazyInitDone = true;
		setLayout(new BorderLayout());

		m_Day = m_Calendar.get(Calendar.DAY_OF_MONTH);
		m_Month = m_Calendar.get(Calendar.MONTH);
		m_Year = m_Calendar.get(Calendar.YEAR);

		
		// month & year cell renderer
		ListCellRenderer cellRenderer = new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (c instanceof JLabel && isSelected)
				{
					list.setSelectionBackground(LAFConstants.PANEL_BORDER_GREY1);
				}
				return c;
			}
		};

		
		m_MonthChooser = new JComboBox<Object>();
		populateMonthChooser();
		// getMonths lists January first, so chooser index and Calendar.MONTH agree.
		m_MonthChooser.setSelectedIndex(m_Month);
		m_MonthChooser.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		m_MonthChooser.setFocusable(false);
		m_MonthChooser.setMaximumRowCount(12);

		if (m_mimicJavaFxDatePicker)
		{
			m_MonthChooser.setRenderer(cellRenderer);
			((JLabel)m_MonthChooser.getRenderer()).setHorizontalAlignment(SwingConstants.LEFT);
		}
		
		// Added only after the initial selection. Selecting earlier would call createCalendar
		// before m_Days exists; the year listener at 275 is ordered the same way.
		m_MonthChooser.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ev)
			{
				onMonthSelectionChanged();
			}
		});

		m_YearChooser = new JComboBox<Object>();
		populateYearChooser();

		if (m_mimicJavaFxDatePicker)
		{
			m_YearChooser.setRenderer(cellRenderer);
			((JLabel)m_YearChooser.getRenderer()).setHorizontalAlignment(SwingConstants.LEFT);
		}

		// A year outside the range shows the first year. m_Year still keeps the calendar's real
		// year; for example, year Y-1 with range Y..Y+15 shows index 0.
		if (m_Year < m_MinYear || m_Year > m_MaxYear)
			m_YearChooser.setSelectedIndex(0);
		else
			m_YearChooser.setSelectedIndex(m_Year - m_MinYear);
				
		m_YearChooser.setFocusable(false);
		m_YearChooser.setMaximumRowCount(20);

		// 42 cells are six rows of seven, enough for the worst case of 6 leading blanks plus 31
		// days, which is 37 cells.
		m_Days = new DayField[42];
		m_Weekdays = new DayField[7];
		
		m_YearChooser.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ev)
			{
				onYearSelectionChanged();
			}
		});

		JPanel monthYearPanel = new JPanel();
		monthYearPanel.setLayout(new BoxLayout(monthYearPanel, BoxLayout.X_AXIS));
		monthYearPanel.add(m_MonthChooser);
		monthYearPanel.add(Box.createVerticalGlue());
		monthYearPanel.add(m_YearChooser);
		
		// Zero rows means rows as needed: 7 weekday headers plus 42 days give 7 rows.
		JPanel gridPanel = new JPanel(new GridLayout(0, 7));

		// weekdays
		for (int i=0; i<7; i++)
		{
			m_Weekdays[i] = new DayField();
			m_Weekdays[i].setBackground(m_mimicJavaFxDatePicker ? LAFConstants.LIGHT_BLUE : COLOR_MEDIUM_BLUE);
			m_Weekdays[i].setForeground(Color.WHITE);
			gridPanel.add(m_Weekdays[i]);
		}

		populateWeekDays();
		
		for (int ind=0; ind<42; ind++)
		{
			// The index text is temporary; createCalendar overwrites every cell before the panel
			// is shown.
			m_Days[ind] = new DayField(Integer.toString(ind));
			m_Days[ind].addMouseListener(new MouseAdapter(){
				@Override
				public void mouseClicked(MouseEvent ev)
				{
					DayField day = (DayField)ev.getComponent();
					if (day.isDayOfThisMonth())
						onDayClicked(day);
				}

				@Override
				public void mouseEntered(MouseEvent ev)
				{
					DayField day = (DayField)ev.getComponent();
					if (day.isDayOfThisMonth())
						dayEntered(day);
				}

				@Override
				public void mouseExited(MouseEvent ev)
				{
					DayField day = (DayField)ev.getComponent();
					if (day.isDayOfThisMonth())
						dayExited(day);
				}
			});
			gridPanel.add(m_Days[ind]);
		}

		// some padding
		JPanel pan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		pan.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		pan.add(monthYearPanel);
		pan.add(gridPanel);
			
		add(pan);

		// Filling the grid and calling updateDay(true) means the first build commits m_Calendar
		// and fires a date-changed event.
		createCalendar();
		updateDay(true);
	}

	private void createCalendar()
	{
		Calendar cal = Calendar.getInstance(m_Locale);
		cal.set(m_Year, m_Month, 1);
		Calendar tmpCalendar = (Calendar)cal.clone();
		
		// display only for the locale
		int firstDayOfWeek = tmpCalendar.getFirstDayOfWeek();
		tmpCalendar.set(Calendar.DAY_OF_MONTH, 1);
		// Number of leading blanks. A month starting on Wednesday (4) with Monday (2) as first
		// weekday gives 2. One starting on Sunday (1) gives -1, wrapped to 6.
		int firstDay = tmpCalendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek;
		if (firstDay < 0)
			firstDay += 7;
		
		// blank fields till the first week
		int i = 0; 
		for (i=0; i<firstDay; i++)
		{
			m_Days[i].setText("");
    m_Days[i].setIsDayOfThisMonth(false);
		}
	
		// Stepping one month forward and back gives the first instant of the next month as a loop
		// bound. The loop therefore runs once per day, for example 29 times for a leap February.
		tmpCalendar.add(Calendar.MONTH, 1);
		Date firstDayInNextMonth = tmpCalendar.getTime();		
		tmpCalendar.add(Calendar.MONTH, -1);
		Date day = tmpCalendar.getTime();
	
		// day fields densely till last week
		int n = 0;
		while (day.before(firstDayInNextMonth))
		{
			m_Days[i + n].setText(Integer.toString(n + 1));
			m_Days[i + n].setForeground(Color.BLACK);
      m_Days[i + n].setIsDayOfThisMonth(true);

			if (tmpCalendar.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) && cal.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
			{
			}

			n++;
			tmpCalendar.add(Calendar.DATE, 1);
			day = tmpCalendar.getTime();
		}
			
		// trailing days of the next month
		int j=1;
		// Remaining cells are numbered 1 upward in gray and unflagged. With 2 blanks and 31 days,
		// cells 33 to 41 show 1 to 9.
		for (int k=(n+i); k<42; ++k)
		{
			m_Days[k].setText(Integer.toString(j++));
			m_Days[k].setForeground(Color.GRAY);
      m_Days[k].setIsDayOfThisMonth(false);
		}
		
		// Cells now hold different numbers, so the old highlight is dropped; updateDay reselects
		// by text.
		unselectDay();
	}

	private void populateYearChooser()
	{
		if (m_YearChooser.getItemCount() > 0)
			m_YearChooser.removeAllItems();

		for (int i=m_MinYear; i<=m_MaxYear; i++)
			m_YearChooser.addItem(new Integer(i));
	}

	private void populateMonthChooser()
	{
		DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(m_Locale);
		String[] monthNames = dateFormatSymbols.getMonths();

		if (m_MonthChooser.getItemCount() > 0)
			m_MonthChooser.removeAllItems();

		for (int i=0; i<12; i++)
			m_MonthChooser.addItem(monthNames[i]);
	}
	
	private void populateWeekDays()
	{
		DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(m_Locale);
		String[] weekdays = dateFormatSymbols.getShortWeekdays();

		// getShortWeekdays is indexed by Calendar.SUNDAY (1) through SATURDAY (7), so
		// i+firstWeekDay wraps by 7. With Monday first, i=6 gives 8, wrapped to 1 (Sunday). Only
		// the first letter is shown.
		int firstWeekDay = Calendar.getInstance(m_Locale).getFirstDayOfWeek();
		
		for (int i=0; i<7; i++)
		{
			if (i+firstWeekDay <= 7)
				m_Weekdays[i].setText(weekdays[i+firstWeekDay].substring(0, 1));
			else
				m_Weekdays[i].setText(weekdays[i+firstWeekDay-7].substring(0, 1));
		}
	}

	private void onDayClicked(DayField day)
	{
		if (!day.getText().equals("") && day.isDayOfThisMonth())
		{
			// The day is read back from the label text, so month cells must hold plain numbers.
			m_Day = Integer.parseInt(day.getText());
			updateDay(true);
			if (m_mimicJavaFxDatePicker)
			{
				day.setBackground(LAFConstants.PANEL_BORDER_DARK_BLUE);
				day.setForeground(Color.WHITE);
			}
			else
			{
				day.setBackground(COLOR_BACKGROUND);
				day.setForeground(Color.BLACK);
			}
		}
	}

	private void dayEntered(DayField day)
	{
		if (m_mimicJavaFxDatePicker)
		{
			day.setBackground(LAFConstants.PANEL_BORDER_DARK_BLUE);
			day.setForeground(Color.WHITE);
		}
		else
		{
			day.setBackground(COLOR_SELECTION);
		}
	}

	private void dayExited(DayField day)
	{
		// Leaves the selected cell's colours in place when the mouse leaves it.
		if (m_SelectedDayField == null || !day.equals(m_SelectedDayField))
		{
			day.setBackground(COLOR_BACKGROUND);
			day.setForeground(Color.BLACK);
		}
	}
	
	private void onMonthSelectionChanged()
	{
		m_Month = m_MonthChooser.getSelectedIndex();
		
		// Changing the month only redraws the grid; nothing is committed until a day is clicked.
		// The highlight returns only when the shown month and year equal the committed ones.
		createCalendar();
		if (m_Month == m_Calendar.get(Calendar.MONTH) && m_Year == m_Calendar.get(Calendar.YEAR))
			updateDay(false);
	}
	
	private void onYearSelectionChanged()
	{
		// An index of -1 means no selection, and m_Year is then kept as it was.
		if (m_YearChooser.getSelectedIndex() > -1)
		{
			m_Year = (Integer)m_YearChooser.getSelectedItem();
		}
		createCalendar();
		if (m_Month == m_Calendar.get(Calendar.MONTH) && m_Year == m_Calendar.get(Calendar.YEAR))
			updateDay(false);
	}
		
	private void updateDay(boolean updateCalendar)
	{
		
		if (m_Day > 0 && m_SelectedDayField != null)
		{
			m_SelectedDayField.setBorder(BorderFactory.createEmptyBorder());
			m_SelectedDayField.setFont(FONT_UNSELECTED);
		}
		
		// Matching is by label text among this month's cells only. Every non-matching cell is
		// reset to default colours, which clears leftover hover or click colouring.
		for (int i=0; i<42; i++)
		{
			if (m_Days[i].isDayOfThisMonth())
			{
				if (m_Days[i].getText().equals(Integer.toString(m_Day)))
				{
					Color borderColor = m_mimicJavaFxDatePicker ? LAFConstants.PANEL_BORDER_DARK_BLUE : COLOR_DARK_BLUE;
					m_Days[i].setBorder(BorderFactory.createMatteBorder(2, 1, 2, 1, borderColor));
					m_Days[i].setFont(FONT_SELECTED);
					m_SelectedDayField = m_Days[i];
				}
				else
				{
					m_Days[i].setBackground(COLOR_BACKGROUND);
					m_Days[i].setForeground(Color.BLACK);
				}
			}
		}
		
		if (updateCalendar)
		{
			// Cloned before set, so the event's previous calendar keeps the old value.
			m_PrevCalendar = (Calendar)m_Calendar.clone();
			m_Calendar.set(m_Year, m_Month, m_Day);
		
			fireDateChangedEvent();
		}
	}
		
	private void unselectDay()
	{
		if (m_SelectedDayField != null)
		{
			m_SelectedDayField.setBorder(BorderFactory.createEmptyBorder());
			m_SelectedDayField.setFont(FONT_UNSELECTED);
			m_SelectedDayField = null;
		}
	}

	public void addDateChangedListener(DateChangedListener listener)
	{
		m_Listeners.add(listener);
	}
	
	public void removeDateChangedListener(DateChangedListener listener)
	{
		m_Listeners.remove(listener);
	}
	
	private void fireDateChangedEvent()
	{
		// The event carries m_Calendar itself, the instance that later changes mutate.
		DateChangedEvent event = new DateChangedEvent(this, m_Calendar, m_PrevCalendar);
		if (m_Listeners != null)
		{
			for (DateChangedListener listener : m_Listeners)
			{
				// An exception from one listener is caught and dropped, and the loop moves on to
				// the next listener.
				try {
					listener.dateChanged(event);
				}
				catch (Exception e) { /* eat */ }
			}
		}
	}
	
	@Override
	public String getName()
	{
		return "DatePicker";
	}


	public void setMaxYear(int maxYear)
	{
		m_MaxYear = maxYear;
		if (m_LazyInitDone)
		{
			// The previous year is restored after refilling if it is still in the new range.
			// updateDay(false) then redraws the highlight without firing.
			Object item = m_YearChooser.getSelectedItem();
			populateYearChooser();
			m_YearChooser.setSelectedItem(item);
	
			updateDay(false);
		}
	}

	public void setMinYear(int minYear)
	{
		m_MinYear = minYear;
		if (m_LazyInitDone)
		{
			Object item = m_YearChooser.getSelectedItem();
			populateYearChooser();
			m_YearChooser.setSelectedItem(item);
	
			updateDay(false);
		}
	}

	public void setCalendar(Calendar cal)
	{
		setCalendar(cal, true);
	}
	
	/**
	 * With m_Enforce set, out-of-range years are clamped to 1 January of m_MinYear or 31 December
	 * of m_MaxYear, and the month and day from cal are dropped.
	 */
	public void setCalendar(Calendar cal, boolean fireEvent)
	{
		m_Year = cal.get(Calendar.YEAR);
		
		if (m_Year < m_MinYear && m_Enforce)
		{
			m_Year = m_MinYear;
			m_Month = Calendar.JANUARY;
			m_Day = 1;
		}
		else if (m_Year > m_MaxYear && m_Enforce)
		{
			m_Year = m_MaxYear;
			m_Month = Calendar.DECEMBER;
			m_Day = 31;
		}
		else
		{
			m_Month = cal.get(Calendar.MONTH);
			m_Day = cal.get(Calendar.DAY_OF_MONTH);
		}
		
		if (m_LazyInitDone)
		{
			createCalendar();
			// Selecting month and year fires the chooser listeners, which redraw the grid from the
			// m_Month and m_Year set above.
			m_MonthChooser.setSelectedIndex(m_Month);
			// With m_Enforce off, the year can lie outside the chooser, so the chooser keeps its
			// old selection.
			int newindex = m_Year - m_MinYear;
			// do indexes check as value (year) might be out of this picker controls range
			if (newindex >= 0 && newindex < m_YearChooser.getItemCount())
			{
				m_YearChooser.setSelectedIndex(newindex);
			}
		
			// updateDay(false) does not write m_Calendar, so it is set here directly.
			// m_PrevCalendar stays unchanged because no event is fired.
			if (!fireEvent)
				m_Calendar.set(m_Year, m_Month, m_Day);
			updateDay(fireEvent);
		
		}
		else
		{
			// some listeners might want to know this event even if yet not visually initialized.
			m_PrevCalendar = (Calendar)m_Calendar.clone();
			m_Calendar.set(m_Year, m_Month, m_Day);
		
			if (fireEvent)
				fireDateChangedEvent();
		}
	}

	/**
	 * Converts via a calendar for m_Locale and always fires the change event.
	 */
	public void setDate(Date date)
	{
		Calendar cal = Calendar.getInstance(m_Locale);
		cal.setTime(date);
		setCalendar(cal);
	}

	public void setDate(Date date, boolean fireEvent)
	{
		Calendar cal = Calendar.getInstance(m_Locale);
		cal.setTime(date);
		setCalendar(cal, fireEvent);
	}

	/**
	 * Refreshes month and weekday names. The day grid is refilled only on the next month or year
	 * change or setCalendar.
	 */
	@Override
	public void setLocale(Locale locale)
	{
		m_Locale = locale;
		
		if (m_LazyInitDone)
		{
			populateMonthChooser();
			populateWeekDays();
		}
    }

	public int getMaxYear()
	{
		return m_MaxYear;
	}

	public int getMinYear()
	{
		return m_MinYear;
	}
	
	/**
	 * Returns the instance the picker itself mutates, not a copy.
	 */
	public Calendar getCalendar()
	{
		return m_Calendar;
	}
	
	/**
	 * Formats the committed date in DateFormat.MEDIUM style for m_Locale.
	 */
	public String getDateShort()
	{
		Date d=m_Calendar.getTime();
		DateFormat df= DateFormat.getDateInstance(DateFormat.MEDIUM,m_Locale);
		return df.format(d).toString();
	}
	
	@Override
	public Locale getLocale()
	{
		return m_Locale;
	}
}
