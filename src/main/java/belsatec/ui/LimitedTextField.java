package belsatec.ui;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Text field that rejects any edit that would leave its text longer than maxlen.
 */
public class LimitedTextField extends TextField
{
	public LimitedTextField( String s, int maxlen ) {
		super(s);
		LimitLengthTo(maxlen);
	}

	public LimitedTextField( int maxlen ) {
		LimitLengthTo(maxlen);
	}

	private void LimitLengthTo( int maxlen ) {
		// A UnaryOperator is used to limit the text input without messing around with Strings.
		UnaryOperator<TextFormatter.Change> rejectChange = c -> {
			// anything but a content change (for instance caret movement) isn't of our interest
			if (c.isContentChange()) {
				// getControlNewText is the whole text after the edit, so a paste is measured in
				// full and not only the inserted part.
				int newLength = c.getControlNewText().length();
				if (newLength > maxlen)  {
					// returning a null value here rejects the change (and doesn't perform the input)
					return null;
				} else {
					// accept change
					return c;
				}
			} else {
				// caret movement is used to change start and end of selection; for this we don't need to care about the length of the text...
				// accept change
				return c;
			}
		};
		setTextFormatter(new TextFormatter(rejectChange));
	}
}
