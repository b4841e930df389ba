/*
 * Attaches a libvlc media player's video output to an AWT component on Windows by handing libvlc
 * the component's native window handle.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.Component;

public class WindowsVideoSurface extends VideoSurface
{
    public WindowsVideoSurface(Component component) {
        super(component);
    }

    @Override
    public void attach(ILibVlc libvlc, NativeTypes.libvlc_media_player_t media_player)
    {
        // The component must already be displayable, so that it has a native window whose ID can
        // be read.
        long componentId = Native.getComponentID(component());
        libvlc.libvlc_media_player_set_hwnd(media_player, Pointer.createConstant(componentId));
    }
}
