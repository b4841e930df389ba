package belsatec.uikit;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.DateFormatter;

import belsatec.res.ui.ResUI;

import cyrerex.LAFConstants;
import cyrerex.ImageFactory;
import cyrerex.icons.Icons;

import ralradex.tools.RxTimeTools;

/**
 * GUI Component for picking dates. Includes a textfield and a button
 * that brings a date chooser panel in a popup window. Optionally the date can
 * be edited from textfield directly. Provides both Calendar and integer "YYYYMMDD"
 * as return values.
 */
public class DateComboBox extends JPanel {
    /**
     * Text field plus popup button. While the field is empty the component reports no date, even
     * though the picker always holds a calendar.
     */
    private static final long serialVersionUID = 1L;
    protected DatePicker m_DatePicker;
    protected JFormattedTextField m_DateField;
    protected JButton m_ComboButton;
    protected JDialog m_Dialog;
    protected JMenuItem m_MenuItem;
    /**
     * The icons are loaded once and shared by every instance.
     */
    protected static Icon m_PopupArrowIcon = ImageFactory.loadIcon(Icons.class, "popuparrow_l.png", false);
    protected static Icon m_PopupArrowIconR = ImageFactory.loadIcon(Icons.class, "popuparrow_rollover.png", false);
    protected static Icon m_PopupArrowCalendar = ImageFactory.loadIcon(ResUI.class, "i_calendar_primary.png", false);
    protected static Icon m_PopupArrowCalendarS = ImageFactory.loadIcon(ResUI.class, "i_calendar_selected.png", false);
    protected boolean m_bEditable=false;
    private String m_EmptyDateHint;
    
    protected static final int BUTTON_WIDTH = 24;
    protected static final int BUTTON_HEIGHT = 24;
    
    // used in conversion from calendar to integer
    protected static final int YEAR_SCALE = 10000;
    protected static final int MONTH_SCALE = 100;

    /**
     * This flag must be set before createUI runs, because createUI reads it to pick the icons and
     * layout. Changing it later has no effect.
     */
    protected boolean m_mimicJavaFxDatePicker = false;
    private boolean m_sizeOverride = true;
    
    /**
     * Creates an editable combo for a date of birth.
     * Year range is set to [1900,current year].
     * @return DateComboBox, with preconfigured values.
     */
    public static DateComboBox getDateOfBirthCombo() {
        // The upper year bound is the current year at the moment of the call.
        return new DateComboBox(1900, Calendar.getInstance().get(Calendar.YEAR),true);
    }

    public DateComboBox() {
        this(false);
    }
    
    /**
     * Creates a DateComboBox. 
     * @param editable True, if the date textfield should be writable.
     */
    public DateComboBox(boolean editable){
        m_bEditable = editable;
        createUI();
    }
    
    public DateComboBox(boolean editable, boolean mimicJavaFxDatePicker) {
        m_bEditable = editable;
        m_mimicJavaFxDatePicker = mimicJavaFxDatePicker;
        createUI();
    }

    /**
     * Creates a DateComboBox with a year range.
     * @param minYear Starting year (ie. 1900).
     * @param maxYear End year (ie. the current year or later).
     * @param editable True, if the date textfield should be writable.
     */
    public DateComboBox(int minYear ,int maxYear, boolean editable){
        this(editable);
        setYearRange(minYear,maxYear);
    }

    /**
     * Creates a DateComboBox with optional enforced year range.
     * @param minYear Starting year (ie. 1900).
     * @param maxYear End year (ie. the current year or later).
     * @param editable True, if the date textfield should be writable.
     * @param enforceYearRange Enforce or not the year range check.
     */
    public DateComboBox(int minYear ,int maxYear, boolean editable, boolean enforceYearRange){
        this(editable);
        setYearRange(minYear,maxYear);
        // This is set after construction because m_DatePicker only exists once createUI has run.
        m_DatePicker.m_Enforce = enforceYearRange;
    }

    /**
     * Creates a DateComboBox with optional enforced year range.
     * Also enables adding a ghost text (aka 'hint' or 'placeholder' text) to the date field.
     * Note that this behaviour is disabled by default, and user must call this constructor explicitly
     * to use it. 
     * 
     * @param minYear Starting year (ie. 1900).
     * @param maxYear End year (ie. the current year or later).
     * @param editable True, if the date textfield should be writable.
     * @param enforceYearRange Enforce or not the year range check.
     * @param emptyDateHint Ghost text (aka 'hint' or 'placehlder text') that will be displayed 
     *                      when the date is empty
     */
    public DateComboBox(int minYear ,int maxYear, boolean editable, boolean enforceYearRange, String emptyDateHint){
        // This does not chain to this(editable), because m_EmptyDateHint must be set before
        // createUI chooses the field class.
        m_bEditable = editable;
        m_EmptyDateHint = emptyDateHint;
        createUI();
        setYearRange(minYear, maxYear);
        m_DatePicker.m_Enforce = enforceYearRange;
    }
    
    /**
     * Gets the button that shows the datepicker dialog.
     * @return JButton containing the "dropdown" icon of the 
     *         date chooser popup.
     */
    public JButton getComboButton(){
        return m_ComboButton;
    }

    /**
     * Gets the textfield showing the date. 
     * @return JTextField with dates as text.
     */
    public JTextField getDateField(){
        return m_DateField;
    }

    private void createUI(){
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        Locale loc = Locale.getDefault();
        m_DatePicker = new DatePicker(loc, Calendar.getInstance(loc), false, m_mimicJavaFxDatePicker);
        m_DatePicker.addDateChangedListener(new DateChangedListener(){
            public void dateChanged(DateChangedEvent event) {
                // Picking a date writes it to the field and closes the popup.
                updateDate();
                if(m_Dialog!=null)
                    m_Dialog.setVisible(false);
            }//dateChanged
        });
        m_DatePicker.setBorder(BorderFactory.createLineBorder(Color.black));
        
        DateFormatter formatter = new DateFormatter(DateFormat.getDateInstance());
        if(this.m_EmptyDateHint != null){
            this.m_DateField = new FormatterGhostTextField(formatter, m_EmptyDateHint);
        }else{
            this.m_DateField = new JFormattedTextField(formatter);
        }
        // On focus loss valid text is committed as the value. Invalid text is left in place, and
        // the focus listener below then clears the date.
        m_DateField.setFocusLostBehavior(JFormattedTextField.COMMIT);

        m_DateField.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent event) {

		        // A committed non-null value is pushed into the picker. A null value clears the
		        // date through setDateInt(0).
		        if (event.getPropertyName().equals("value")) {
		        	if (event.getNewValue() != null) {
		        		m_DatePicker.setDate((Date)event.getNewValue());
		        	}
		        	else {
		        		setDateInt(0);
		        	}
		        }
			}
		});
        m_DateField.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				// Invalid text on focus loss empties the date instead of leaving unparsable text.
				if (!m_DateField.isEditValid()) {
					setDateInt(0);
				}
			}

			@Override
			public void focusGained(FocusEvent e) {				
			}
		});
        m_DateField.setEditable(m_bEditable);
        m_DateField.setHorizontalAlignment(JTextField.RIGHT);
        // The field is filled from the picker and then emptied at once. The combo therefore starts
        // with no date, and getDateInt returns 0 until a date is chosen.
        updateDate();
        m_DateField.setText("");
        
        m_ComboButton = new JButton(){
            private static final long serialVersionUID = 1L;

            public Dimension getPreferredSize(){
                    return new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT);
            }
            public Dimension getMaximumSize(){
                return getPreferredSize();
            }//getMax..
            public Dimension getMinimumSize(){
                return getPreferredSize();
            }//getMin..
        };
        m_ComboButton.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // A white background means enabled, and the LAF component colour means disabled.
                if(evt.getPropertyName().equals("enabled")){
                    Boolean enabled           = (Boolean)evt.getNewValue();
                    Boolean enabled_old       = (Boolean)evt.getOldValue();
                    if(enabled != enabled_old){
                        JComponent c = (JComponent)evt.getSource();
                        if(c != null){
                            if(enabled){
                                c.setBackground(new Color(255,255,255));
                            }else{
                                c.setBackground(LAFConstants.COMPONENT_BACKGROUND);
                            }
                        }
                    }
                }
            }
            
        });
        m_ComboButton.setIcon(m_mimicJavaFxDatePicker ? m_PopupArrowCalendar : m_PopupArrowIcon);
        m_ComboButton.setRolloverEnabled(true);
        m_ComboButton.setRolloverIcon(m_mimicJavaFxDatePicker ? m_PopupArrowCalendarS : m_PopupArrowIconR);
        
        /* Create the ui delegate manually. */
        ComponentUI bui = BasicButtonUI.createUI(this.m_ComboButton);
        m_ComboButton.setUI((ButtonUI)bui);

        m_ComboButton.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                // The button toggles the popup: it hides it if showing, otherwise shows it.
                if(m_Dialog!=null && m_Dialog.isShowing())
                    m_Dialog.setVisible(false);
                else
                    showDialog();
            }//actionPerformed
        });
        
        // Here the field loses its own border, and field and button share one rounded border.
        if(m_mimicJavaFxDatePicker) {
        	m_DateField.setBorder(null);
        	JPanel textAndButtonContainer = new JPanel();
        	textAndButtonContainer.setLayout(new BoxLayout(textAndButtonContainer, BoxLayout.X_AXIS));
        	textAndButtonContainer.add(m_DateField);
        	textAndButtonContainer.add(PanelFactory.createFillerX());
        	textAndButtonContainer.add(m_ComboButton);
        	
        	BorderFactory.createEmptyBorder(0, 0, 0, 0);
        	float borderLineThickness = 1.0f;
        	textAndButtonContainer.setBorder(RoundedBorder.createRoundedBorder(4, borderLineThickness, LAFConstants.PANEL_BORDER_LIGHT_GREY, null));
        	add(textAndButtonContainer);
        }
        else {
            add(m_DateField);    
            add(PanelFactory.createFillerX());
            add(m_ComboButton);

        }
    }//createUI
    
    /**
     * Sets the dateChooserCombo editable (enables/disables
     * the combo button and sets the JFormattedDateField
     * editable or not.
     * @param editable True, if this component should be editable.
     */
    public void setEditable(boolean editable){
        // The button is enabled only when editable, so a read-only combo cannot open the picker
        // after this call.
        m_bEditable = editable;
        m_DateField.setEditable(m_bEditable);
        m_ComboButton.setEnabled(m_bEditable);
    }//setEditable
    
    //sets date field text
    private void updateDate(){
        m_DateField.setText(m_DatePicker.getDateShort());
        revalidate();
    }//updateDate
    
    //shows date chooser dialog
    private void showDialog(){
        Window w = SwingUtilities.windowForComponent(this);
        // The dialog is created on first show, owned by the window holding this combo at that
        // time, and then reused. It is non-modal, undecorated and always on top.
        if(m_Dialog==null){ //dialog not created yet?
            if(w instanceof Dialog)
                m_Dialog = new JDialog((Dialog)w,false);
            else
                m_Dialog = new JDialog((Frame)w,false);
            m_Dialog.getContentPane().add(m_DatePicker);
            m_Dialog.setUndecorated(true);
            m_Dialog.setAlwaysOnTop(true);
            m_Dialog.pack();
        }
        Dimension dialogSize = m_Dialog.getPreferredSize();
        Dimension buttonSize = m_ComboButton.getSize();
        Point location = m_ComboButton.getLocationOnScreen();
        
        // The popup's right edge lines up with the button's right edge, and it opens below the
        // button.
        int x = location.x + buttonSize.width - dialogSize.width;
        int y = location.y + buttonSize.height;
        // If the popup would pass the usable screen height, it opens above the button instead.
        // Example: button at y 700, popup height 200, usable height 850; 700+200 = 900 > 850, so y
        // = 500.
        if (location.y + dialogSize.height > UITools.getUsableScreenSize(w).height)
            y = location.y - dialogSize.height;        
        m_Dialog.setLocation(x, y);
        m_Dialog.setVisible(true);
    }//showDialog
    
    /**
     * Get the selected date as Calendar. 
     * @return DatePicker's contained and selected Calendar.
     */
    public Calendar getDate(){
        return m_DatePicker.getCalendar();
    }//getDate

    /**
     * Get the selected date as integer ("YYYYMMDD"). 
     * @return Selected DatePicker date
     */
    public int getDateInt(){
        // Empty text means no date, whatever calendar the picker still holds.
        if(this.m_DateField.getText().equals("")){
            return 0;
        }
        Calendar cal = m_DatePicker.getCalendar();
        // Calendar.MONTH is zero-based, hence the +1.
        return cal.get(Calendar.YEAR)*YEAR_SCALE
              +((cal.get(Calendar.MONTH)+1) *MONTH_SCALE)
              +cal.get(Calendar.DAY_OF_MONTH);
    }//getDateInt

    /**
     * Set the selected date. 
     * @param cal Calendar to set.
     */
    public void setDate(Calendar cal){
        m_DatePicker.setCalendar(cal);
    }//setDate
    
    /**
     * Sets the date as integer ("YYYYMMDD").
     * If specified date = 0, sets the date text field to empty.
     * @param date Date set to the date picker.
     */
    public void setDateInt(int date){
        // For 0 the picker is reset to the current time and the field is emptied.
        if(date == 0){
            m_DatePicker.setCalendar(Calendar.getInstance(), false);
            this.m_DateField.setText("");
        }else{
            m_DatePicker.setCalendar(RxTimeTools.getCalendar(date));
        }
    }//setDateInt
    
    /**
     * Sets the year range for selectable years in combo.
     * @param minYear Starting year (ie. 1900).
     * @param maxYear End year (ie. the current year or later).
     */
    public void setYearRange(int minYear, int maxYear){
        // Non-positive or reversed ranges are ignored, and the previous range stays.
        if ( minYear > 0 && maxYear > 0 && minYear <= maxYear ){
            m_DatePicker.setMinYear(minYear);
            m_DatePicker.setMaxYear(maxYear);
        }        
    }//setYearRange
    
    /**
     * Empties the date field.
     */
    public void emptyDateField(){
        // Only the text is cleared. getDate still returns the picker's calendar, while getDateInt
        // returns 0.
        this.m_DateField.setText("");
    }
        
    /**
     * Adds given DateChangedListener to the DatePicker
     * @param listener DateChangedListener to add.
     */
    public void addDateChangedListener(DateChangedListener listener) {
        m_DatePicker.addDateChangedListener(listener);
    }
    
    /**
     * Removes given DateChangedListener from the DatePicker
     * @param listener
     */
    public void removeDateChangedListener(DateChangedListener listener){
        m_DatePicker.removeDateChangedListener(listener);
    }
    
    /**
     * Sets the size override for this datecombobox. Override is enabled
     * by default.
     * If override is enabled, DateCombo's pref. and min. size is forced to 
     * default values. If disabled, update policy of super call is used.
     * @param override true, if size should be tweaked.
     */
    public void setSizeOverride(boolean override) {
        m_sizeOverride = override;
    }
    
    @Override
    public Dimension getPreferredSize() {
        // By default the size is fixed at 120 by 20, whatever the contents.
        if(!m_sizeOverride)
            return super.getPreferredSize();
        
        return new Dimension (120, 20);
    }
    @Override
    public Dimension getMinimumSize() {
        if(!m_sizeOverride)
            return super.getMinimumSize();
        
        return new Dimension (120, 20);
    }
    
    /**
     * Formatter textfield that initialises custom hint text for GUI representation
     */
    private class FormatterGhostTextField extends JFormattedTextField implements FocusListener {
        private static final long serialVersionUID = 1L;
        
        /**
         * Shows the hint in grey while empty, and getText then reports "" so callers see no date.
         */
        private final Color foregroundColor;
        private Color ghostColor = Color.GRAY;
        private final String hint;
        private boolean showingHint;
    
        public FormatterGhostTextField(AbstractFormatter formatter, String hint) {
            super(formatter);
            this.foregroundColor = getForeground();
            this.hint = hint;
            // The flag starts true, but the hint text itself appears only once setText("") is
            // called, as createUI does.
            this.showingHint = true;
            super.addFocusListener(this);
        }
    
        @Override
        public void focusGained(FocusEvent e) {
            if(this.getText().isEmpty()) {
                // On focus gain the hint is removed so the user types into an empty field.
                super.setText("");
                showingHint = false;
                setForeground(foregroundColor);
            }
        }
        @Override
        public void focusLost(FocusEvent e) {
            // Empty or unparsable text on focus loss is replaced by the hint.
            if(this.getText().isEmpty() || !DateComboBox.this.m_DateField.isEditValid()) {
                super.setText(hint);
                setForeground(ghostColor);
                showingHint = true;
            }
        }
    
        @Override
        public String getText() {
            // While the hint shows, the hint text is hidden from callers.
            return showingHint ? "" : super.getText();
        }
        @Override
        public void setText(String t) {
            // An empty string shows the hint instead of blank text.
            if(t.isEmpty()) {
                super.setText(hint);
                setForeground(ghostColor);
                showingHint = true;
            } else {
                super.setText(t);
                showingHint = false;
                setForeground(foregroundColor);
            }
        }
    }
}
