package torrotor.event;

import java.util.EventListener;

/**
 * Told when annotations (lengths, angles, texts, ROIs, regions) change.
 */
public interface AnnotationChangeListener extends EventListener {
	/**
	 * Called once per event; the event's id tells the kind of change.
	 */
	void annotationChangePerformed( AnnotationChangeEvent event );

	/**
	 * Key of the view (module) whose annotations this listener shows.
	 */
	String getModuleKey();
}
