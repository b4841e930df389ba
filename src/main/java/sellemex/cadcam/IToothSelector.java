package sellemex.cadcam;

/**
 * A view that shows selectable teeth (lab order forms, tooth segmentation): it is told which
 * tooth and which characterization area were selected, and a tooth asks it to repaint the tooth
 * area after a change.
 */
public interface IToothSelector {

	void setSelectedTooth(Tooth selectedTooth, boolean flag);

	/**
	 * The characterization area picked on the tooth, by its number.
	 */
	void setSelectedToothArea(int areaNumber);

	void repaintToothArea();
}
