package belsatec.uikit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A text area that capitalises words does so at the start of each word and line, also for
 * pasted text.
 */
public class RxTextAreaTest {

	@Test
	public void pastedLinesCapitaliseOnlyWordStarts() throws Exception {
		RxTextArea area = new RxTextArea(1);
		area.setText("first\n");
		area.getDocument().insertString(area.getDocument().getLength(), "upper jaw\nlower jaw", null);
		assertEquals("First\nUpper Jaw\nLower Jaw", area.getText());
	}
}
