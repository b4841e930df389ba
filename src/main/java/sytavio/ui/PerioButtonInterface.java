package sytavio.ui;

import javax.swing.AbstractButton;

import sytavio.enums.PerioLocType;
import sytavio.model.Mouth;

/**
 * What a button of a PerioButtonGroup shows and does: its text, its selected/enabled state read
 * from the mouth model, and what a click writes into the model. loc and value are the measuring
 * point (or null) and the value the button was made for.
 */
public interface PerioButtonInterface
{
	/** Sets the button's text (and size) once when it is made. */
	public void configureText(AbstractButton button, PerioLocType loc, int value);

	/** Sets the button's selected and enabled state from the model; called after each change. */
	public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value);

	/** Writes the click into the model. */
	public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value);
}
