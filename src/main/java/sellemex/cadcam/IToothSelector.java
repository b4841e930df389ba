package sellemex.cadcam;

/**
 * A view that shows selectable teeth; a tooth asks it to repaint the tooth area after a change.
 */
public interface IToothSelector {

	void repaintToothArea();
}
