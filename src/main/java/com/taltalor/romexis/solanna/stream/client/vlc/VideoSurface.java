/*
 * Pairs an AWT component that displays video with a subclass-defined way of binding it to a libvlc
 * media player through attach.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import java.awt.Component;

public abstract class VideoSurface {
	protected final Component m_component;

	public VideoSurface(Component videoSurface) {
		m_component = videoSurface;
	}

	public final Component component() {
		return m_component;
	}

	public abstract void attach(ILibVlc libvlc, NativeTypes.libvlc_media_player_t mediaPlayerInstance);
}
