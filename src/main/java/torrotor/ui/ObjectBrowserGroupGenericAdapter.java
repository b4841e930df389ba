/*
 * Implements every ObjectBrowserGroupEventListener callback with an empty body, so a subclass
 * overrides only the events it needs and then passes itself to
 * ObjectBrowserGroupGeneric.setListener. The class is abstract even though it declares no abstract
 * methods, so it must be subclassed, for example anonymously, before it can be created.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.ArrayList;

public abstract class ObjectBrowserGroupGenericAdapter implements ObjectBrowserGroupGeneric.ObjectBrowserGroupEventListener {

	@Override
	public void onObjectToggled(Object obj) {
	}

	@Override
	public void onObjectUntoggled(Object obj) {
	}

	@Override
	public void onObjectPropertiesEdited(Object obj) {
	}

	/**
	 * The list may be empty when deleteSelected finds no checked row.
	 */
	@Override
	public void onObjectsDeleted(ArrayList<Object> obj) {
	}

	@Override
	public void onObjectChecked(Object obj) {
	}

	@Override
	public void onObjectUnChecked(Object obj) {
	}
	@Override
	public void onCreateDistanceMeasurement(ArrayList<Object> obj) {
	}

	@Override
	public void onObjectSetInvisible(Object obj) {
	}

	@Override
	public void onObjectSetVisible(Object obj) {
	}

	@Override
	public void onAllObjectsSetInvisible() {
	}

	@Override
	public void onAllObjectsSetVisible() {
	}

	@Override
	public void onObjectColorChanged(Object obj, Color ncolor) {
	}

	@Override
	public void onSliderValueChanged(Object obj,int sliderVal)
	{
	}
	@Override
	public void onToolBarDoubleClicked()
	{
	}

}
