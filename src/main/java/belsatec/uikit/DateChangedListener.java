package belsatec.uikit;

/**
 * Listener told when the date of a DatePicker or DateComboBox changes.
 */
public interface DateChangedListener {

    /**
     * Called after the date has changed.
     * @param event holds the source, the new and the previous date
     */
    public void dateChanged(DateChangedEvent event);
}
