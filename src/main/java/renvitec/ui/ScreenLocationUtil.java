package renvitec.ui;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Screen helpers for the full screen mode: the screen a window is on and switching a window to
 * and from the device's full screen window.
 */
public class ScreenLocationUtil
{
    /**
     * The screen that holds the window's centre; the default screen when the window is null or
     * lies on none.
     */
    public static GraphicsDevice getGraphicsDevice(Window w)
    {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        if (w != null)
        {
            Rectangle b = w.getBounds();
            // A window spanning two screens belongs to the one that holds its centre.
            int cx = b.x + b.width / 2;
            int cy = b.y + b.height / 2;
            for (GraphicsDevice gd : ge.getScreenDevices())
            {
                if (gd.getDefaultConfiguration().getBounds().contains(cx, cy))
                    return gd;
            }
            // Fallback when the centre lies on no screen's bounds, e.g. in a gap between screens.
            GraphicsConfiguration gc = w.getGraphicsConfiguration();
            if (gc != null)
                return gc.getDevice();
        }
        return ge.getDefaultScreenDevice();
    }

    public static Rectangle boundsOfScreen(Window w)
    {
        return getGraphicsDevice(w).getDefaultConfiguration().getBounds();
    }

    /**
     * Makes the window the full screen window of its screen where the screen supports it.
     */
    public static void setFullScreenMode(Window w)
    {
        GraphicsDevice gd = getGraphicsDevice(w);
        // Without full screen support, nothing changes and the window keeps its bounds.
        if (gd.isFullScreenSupported())
            gd.setFullScreenWindow(w);
    }

    /**
     * Ends full screen mode when the window is the full screen window of its screen.
     */
    public static void setFullScreenModeOff(Window w)
    {
        GraphicsDevice gd = getGraphicsDevice(w);
        // Full screen mode is ended only for this window. Another window's full screen mode on the
        // same screen is left alone.
        if (gd.getFullScreenWindow() == w)
            gd.setFullScreenWindow(null);
    }
}
