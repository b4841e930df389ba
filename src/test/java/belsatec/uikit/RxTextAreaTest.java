package belsatec.uikit;

import static org.junit.Assert.assertEquals;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.junit.Test;

/**
 * A text area that capitalises words does so at the start of each word and line, also for
 * pasted text. A numeric area checks its maximum against the text the insert gives, and a
 * decimal one holds one point.
 */
public class RxTextAreaTest {

	@Test
	public void pastedLinesCapitaliseOnlyWordStarts() throws Exception {
		RxTextArea area = new RxTextArea(1);
		area.setText("first\n");
		area.getDocument().insertString(area.getDocument().getLength(), "upper jaw\nlower jaw", null);
		assertEquals("First\nUpper Jaw\nLower Jaw", area.getText());
	}

	@Test
	public void digitTypedBeforeDigitsIsCheckedWhereItGoes() throws Exception {
		RxTextArea area = new RxTextArea(4);
		area.setMaxValue(100, new JPanel());
		area.setText("15");
		// a "too big" message, if one is shown, is closed as its OK closes it
		Timer ok = new Timer(200, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					w.dispose();
		});
		ok.start();
		try {
			area.getDocument().insertString(0, "0", null);
		} finally {
			ok.stop();
		}
		assertEquals("015", area.getText());
	}

	@Test
	public void secondPointTypedIntoDecimalIsRefused() throws Exception {
		RxTextArea area = new RxTextArea(5);
		area.setText("1.5");
		area.getDocument().insertString(3, ".", null);
		assertEquals("1.5", area.getText());
	}
}
