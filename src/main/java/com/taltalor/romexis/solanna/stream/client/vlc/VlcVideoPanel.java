package com.taltalor.romexis.solanna.stream.client.vlc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Panel;

/**
 * Video panel for VLC videos
 *
 */
public class VlcVideoPanel extends Panel {

    /** SUID */
    private static final long serialVersionUID = 2589676023573148957L;

    /** Video surface */
    protected final VideoSurface m_videoSurface;

    /**
     * Constructor
     *
     * @param videoSurface video surface
     */
    public VlcVideoPanel(VideoSurface videoSurface) {
        m_videoSurface = videoSurface;

        // Black shows wherever the video surface does not cover the panel.
        setBackground(Color.black);
        setLayout(new BorderLayout());

        // CENTER makes the surface take all the panel space.
        add(videoSurface.component(), BorderLayout.CENTER);
    }

    /**
     * @return the video surface
     */
    public VideoSurface getVideoSurface() {
        return m_videoSurface;
    }
}
