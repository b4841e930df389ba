/*
 * Maps the libvlc C functions the streaming client calls to Java methods; JNA binds each method to
 * the native symbol of the same name, so names, parameter order and types must match the C
 * declarations. Handles from NativeTypes stand for opaque native objects: an instance comes from
 * libvlc_new, media and players are made from it, and each is given back with its own release
 * call.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_callback_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_event_manager_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_instance_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_player_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_stats_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_t;

/**
 * The libvlc functions the streaming client calls, mapped by JNA (libvlc 3, libvlc.h and its
 * companion headers).
 */
public interface ILibVlc extends Library {

    String libvlc_get_version();

    /**
     * argc must equal the number of entries in argv.
     */
    libvlc_instance_t libvlc_new(int argc, String[] argv);

    void libvlc_release(libvlc_instance_t instance);

    libvlc_media_t libvlc_media_new_location(libvlc_instance_t instance, String mrl);

    libvlc_media_t libvlc_media_new_path(libvlc_instance_t instance, String path);

    void libvlc_media_add_option(libvlc_media_t media, String options);

    int libvlc_media_get_stats(libvlc_media_t media, libvlc_media_stats_t stats);

    void libvlc_media_release(libvlc_media_t media);

    libvlc_media_player_t libvlc_media_player_new(libvlc_instance_t instance);

    void libvlc_media_player_release(libvlc_media_player_t mediaPlayer);

    void libvlc_media_player_set_media(libvlc_media_player_t mediaPlayer, libvlc_media_t media);

    libvlc_event_manager_t libvlc_media_player_event_manager(libvlc_media_player_t mediaPlayer);

    int libvlc_media_player_play(libvlc_media_player_t mediaPlayer);

    void libvlc_media_player_set_pause(libvlc_media_player_t mediaPlayer, int doPause);

    void libvlc_media_player_stop(libvlc_media_player_t mediaPlayer);

    int libvlc_media_player_is_playing(libvlc_media_player_t mediaPlayer);

    int libvlc_media_player_set_record(libvlc_media_player_t mediaPlayer, int record);

    /**
     * Only the call matching the platform's window system (Windows, macOS, X11) is meant to be
     * made, before play, so the video draws in the given window.
     */
    void libvlc_media_player_set_hwnd(libvlc_media_player_t mediaPlayer, Pointer drawable);

    void libvlc_media_player_set_nsobject(libvlc_media_player_t mediaPlayer, Pointer drawable);

    /**
     * The X11 window id is an unsigned 32-bit value passed here as int.
     */
    void libvlc_media_player_set_xwindow(libvlc_media_player_t mediaPlayer, int drawable);

    int libvlc_video_get_size(libvlc_media_player_t mediaPlayer, int num, IntByReference px, IntByReference py);

    int libvlc_video_take_snapshot(libvlc_media_player_t mediaPlayer, int num, String filePath, int width, int height);

    void libvlc_video_set_logo_int(libvlc_media_player_t mediaPlayer, int option, int value);

    void libvlc_video_set_logo_string(libvlc_media_player_t mediaPlayer, int option, String value);

    /**
     * JNA may free a callback object that Java no longer references, so the callback must stay
     * referenced for as long as it is attached.
     */
    int libvlc_event_attach(libvlc_event_manager_t eventManager, int eventType, libvlc_callback_t callback, Pointer userData);

    /**
     * Detaching needs the same event type, callback and user data that were given to attach.
     */
    void libvlc_event_detach(libvlc_event_manager_t eventManager, int eventType, libvlc_callback_t callback, Pointer userData);
}
