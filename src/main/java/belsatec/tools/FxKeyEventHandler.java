package belsatec.tools;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

/**
 * EventHandler which is set to any KeyEvent. It records the modifier keys held down with the last key event.
 *
 */
public class FxKeyEventHandler implements EventHandler<KeyEvent> {

	/**
	 * These flags are static, so every handler instance shares them. They reflect the most recent
	 * key event seen by any registered node.
	 */
	private static boolean m_isAltDown = false;	
	private static boolean m_isCtrlDown = false;
	private static boolean m_isShiftDown = false;

	@Override
	public void handle(KeyEvent event) {
		
		m_isAltDown = event.isAltDown();
		m_isCtrlDown = event.isControlDown();
		m_isShiftDown = event.isShiftDown();
	}
	
	public static boolean isAltDown(){
		return m_isAltDown;
	}
	
	public static boolean isCtrlDown(){
		return m_isCtrlDown;
	}
	
	public static boolean isShiftDown(){
		return m_isShiftDown;
	}
}
