package renvitec.ui;

import java.awt.Color;

/**
 * This is an interface handling action events for ObjectSelectionGroupElements.
 */
public interface IObjectSelectionGroupActions {

	/**
	 * Element selected in object selection group.
	 */
	public void elementSelected(int indexOfGroup, int indexOfElement);

	/**
	 * Element toggled in object selection group.
	 */
	public void elementToggled(int indexOfElement, boolean isSelected);

	/**
	 * Element color changed in object selection group.
	 */
	public void elementColorChanged(int indexOfElement, Color newColor, int atGroup);

	/**
	 * Element deleted in object selection group.
	 */
	public void deleteElement(int indexOfGroup, int indexOfElement);

	/**
	 * Element properties view requested.
	 */
	public void onElementProperties(int indexOfGroup, int indexOfElement);

	/**
	 * Element up button pressed in object selection group.
	 */
	public void onUpButton(int indexOfElement);

	/**
	 * Element down button pressed in object selection group.
	 */
	public void onDownButton(int indexOfElement);

	/**
	 * Some elements selected and are to be deleted.
	 */
	public void deleteSelected();

	/**
	 * Some image elements selected and are to be aligned.
	 */
	public void alignSelected();

	/**
	 * Some image elements selected and are to be grouped.
	 */
	public void groupSelected(boolean isGrouped);

	/**
	 * Some image elements selected and their eyes are to be toggled.
	 */
	public void eyeSelected(boolean isChecked);

	/**
	 * Single-element form of eyeSelected, by element index. The boolean-only form applies to the
	 * selected elements.
	 */
	public void eyeSelected(int indexOfElement, boolean status);

	/**
	 * The header is identified by its label text rather than by an index.
	 */
	public void headerEyeSelected(String parentLabelText, boolean status);

	public void verticalArrowSelected(int indexOfElement, boolean status);

	/**
	 * Lock button or image button selected.
	 */
	public void lockSelected(boolean isChecked);

	/**
	 * Per-element checkbox; groupCheckboxSelected covers a header by its label text.
	 */
	public void elementCheckboxSelected(int indexOfElement, boolean status);

	/**
	 * Indices here are element indices only. Methods that also take a group index differ in
	 * argument order: elementSelected puts the group first, elementColorChanged puts it last.
	 */
	public void sliderValueChanged(int indexOfElement, int value);

	public void commentValueChanged(int indexOfElement, String comment);

	/**
	 * Selector has received a color chooser change depending on selected
	 * elements.
	 *
	 * @param newColor the new color to be set
	 */
	public void colorOfSelectedChanged(Color newColor);

	/**
	 * The group is named by its parent label text, as in headerEyeSelected.
	 */
	public void groupCheckboxSelected(final String parentLabelText, boolean status);

	public void allSelected(boolean isChecked);

	public void allEyesSelected(boolean isChecked);
}
