/*
 * A titled pane whose header reads the step number, a dot and a space, then the title; for
 * example, text "Scan" at step 2 shows "2. Scan". A listener on the text property stores each new
 * title and rewrites the header. The m_listen flag stops that rewrite from being taken as a new
 * title.
 */
package belsatec.wizards;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TitledPane;

public class WizardTitledPane extends TitledPane {
	private IntegerProperty m_stepNumberProperty;
	private String m_titleText;
	private boolean m_listen = true;
	
	public WizardTitledPane()	{
		m_stepNumberProperty = new SimpleIntegerProperty(1);
		textProperty().addListener(new TextChangeListener());
		m_titleText = getText();
		updateText();
	}
	
	public IntegerProperty stepNumberProperty()	{
		return m_stepNumberProperty;
	}
	
	public int getStepNumber()	{
		return m_stepNumberProperty.get();
	}
	
	public void setStepNumber(int value)	{
		// Only this setter refreshes the header; setting stepNumberProperty directly leaves the
		// old number on screen.
		m_stepNumberProperty.set(value);		
		updateText();
	}
	
	// Prefixes the title with the step number; the listener is muted so it does not react to this change
	private void updateText()	{
		m_listen = false;
		super.setText(m_stepNumberProperty.get() + ". " + m_titleText);
		m_listen = true;		
	}

	private class TextChangeListener implements ChangeListener<String>	{
		@Override
		public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		
			if(m_listen) {
				m_titleText = newValue;
				updateText();
			}
			
		}
		
	}
}
