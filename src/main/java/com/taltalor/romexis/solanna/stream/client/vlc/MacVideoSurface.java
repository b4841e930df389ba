package com.taltalor.romexis.solanna.stream.client.vlc;

import java.awt.Component;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

/**
 * Video surface on the platforms other than Windows: the component's native window is handed to
 * the player as NSView on macOS and as X window elsewhere.
 */
public class MacVideoSurface extends VideoSurface
{
    public MacVideoSurface(Component component) {
        super(component);
    }

    @Override
    public void attach(ILibVlc libvlc, NativeTypes.libvlc_media_player_t media_player)
    {
        // Needs a native window for the component, so the component must be displayable when
        // attached.
        long componentId = Native.getComponentID(component());
        if (Platform.isMac()) {
            // On macOS the component ID is the address of the NSView, so it is passed as a pointer
            // and not as a number.
            libvlc.libvlc_media_player_set_nsobject(media_player, Pointer.createConstant(componentId));
        } else {
            // Elsewhere the ID is an X window id, which the player takes as a 32-bit value.
            libvlc.libvlc_media_player_set_xwindow(media_player, (int) componentId);
        }
    }
}
