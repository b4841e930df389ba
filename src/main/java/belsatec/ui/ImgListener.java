package belsatec.ui;

import javax.swing.event.MouseInputAdapter;

/**
 * Base of the mouse modes of the image panel (pan, zoom, magnifier, draw...). ImageControl
 * installs one at a time as mouse and mouse motion listener; a mode overrides only the events
 * it handles.
 */
public abstract class ImgListener extends MouseInputAdapter
{
}
