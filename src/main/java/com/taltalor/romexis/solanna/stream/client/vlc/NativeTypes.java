/*
 * Gives Java shapes to libvlc's native types so that JNA can pass them to and from the C library.
 * Handles are opaque pointer wrappers. Events arrive as a struct holding a numeric type, the
 * sending object and a union of per-event payloads. The libvlc_event_e codes let Java code check
 * that numeric type. The media statistics struct is filled field by field in the order given, so
 * that order must match the native layout.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.Union;

import java.util.Arrays;
import java.util.List;

public class NativeTypes {
	/**
	 * Each handle type is an empty PointerType subclass. JNA converts it to a raw native pointer
	 * when it is passed to or returned from a call. Separate classes keep an instance, a player
	 * and a media item from being swapped by mistake at compile time.
	 */
	public static final class libvlc_instance_t extends PointerType {
    }

    public static final class libvlc_media_player_t extends PointerType {
    }

    public static final class libvlc_media_t extends PointerType {
    }

    public static final class libvlc_event_manager_t extends PointerType {
    }

    public static final class libvlc_renderer_item_t extends PointerType {
    }

    /**
     * Mirrors the event record that libvlc passes to a registered callback. The type field says
     * which union member holds valid data.
     */
    public static class libvlc_event_t extends Structure {

        /**
         * JNA lays fields out in exactly this order and matches these strings to the public field
         * names. Renaming a field without updating this list makes JNA fail when it builds the
         * structure.
         */
        private static final List<String> FIELD_ORDER = Arrays.asList("type", "p_obj", "u");

        public int type;
        public Pointer p_obj;
        /**
         * Only the member that belongs to the current type value holds meaningful bytes. Reading
         * any other member gives the same memory seen as a different struct.
         */
        public libvlc_event_union u;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    /**
     * All members share one block of memory, sized to the largest member. The member names only
     * group the payload structs by event family. The event type, not the position in this list,
     * decides which member applies.
     */
    public static class libvlc_event_union extends Union {
        public NativeStructs.media_meta_changed media_meta_changed;
        public NativeStructs.media_subitem_added media_subitem_added;
        public NativeStructs.media_duration_changed media_duration_changed;
        public NativeStructs.media_parsed_changed media_parsed_changed;
        public NativeStructs.media_freed media_freed;
        public NativeStructs.media_state_changed media_state_changed;
        public NativeStructs.media_subitemtree_added media_subitemtree_added;

        public NativeStructs.media_player_buffering media_player_buffering;
        public NativeStructs.media_player_chapter_changed media_player_chapter_changed;
        public NativeStructs.media_player_position_changed media_player_position_changed;
        public NativeStructs.media_player_time_changed media_player_time_changed;
        public NativeStructs.media_player_title_changed media_player_title_changed;
        public NativeStructs.media_player_seekable_changed media_player_seekable_changed;
        public NativeStructs.media_player_pausable_changed media_player_pausable_changed;
        public NativeStructs.media_player_scrambled_changed media_player_scrambled_changed;
        public NativeStructs.media_player_vout media_player_vout;

        public NativeStructs.media_list_item_added media_list_item_added;
        public NativeStructs.media_list_will_add_item media_list_will_add_item;
        public NativeStructs.media_list_item_deleted media_list_item_deleted;
        public NativeStructs.media_list_will_delete_item media_list_will_delete_item;
        public NativeStructs.media_list_player_next_item_set media_list_player_next_item_set;

        public NativeStructs.media_player_snapshot_taken media_player_snapshot_taken;
        public NativeStructs.media_player_length_changed media_player_length_changed;

        public NativeStructs.vlm_media_event vlm_media_event;
        public NativeStructs.media_player_media_changed media_player_media_changed;

        public NativeStructs.media_player_es_changed media_player_es_changed;

        public NativeStructs.media_player_audio_volume media_player_audio_volume;
        public NativeStructs.media_player_audio_device media_player_audio_device;

        public NativeStructs.renderer_discoverer_item_added renderer_discoverer_item_added;
        public NativeStructs.renderer_discoverer_item_deleted renderer_discoverer_item_deleted;
    }

    /**
     * JNA calls callback when the native side invokes the function pointer it was given. The Java
     * object must stay strongly referenced for as long as libvlc may call it; otherwise it can be
     * garbage collected.
     */
    public interface libvlc_callback_t extends Callback {
        void callback(libvlc_event_t event, Pointer userData);
    }

    /**
     * Codes come in blocks of 0x100 per event family: media from 0, player from 0x100, list from
     * 0x200, and so on up to VLM at 0x600. Inside a block they count up by one. For example,
     * libvlc_MediaPlayerPlaying is 0x100 + 4 = 260 and libvlc_MediaPlayerVout is 0x100 + 18 = 274.
     */
    public enum libvlc_event_e {
        libvlc_MediaMetaChanged(0),
        libvlc_MediaSubItemAdded(1),
        libvlc_MediaDurationChanged(2),
        libvlc_MediaParsedChanged(3),
        libvlc_MediaFreed(4),
        libvlc_MediaStateChanged(5),
        libvlc_MediaSubItemTreeAdded(6),

        libvlc_MediaPlayerMediaChanged(0x100),
        libvlc_MediaPlayerNothingSpecial(0x100 + 1),
        libvlc_MediaPlayerOpening(0x100 + 2),
        libvlc_MediaPlayerBuffering(0x100 + 3),
        libvlc_MediaPlayerPlaying(0x100 + 4),
        libvlc_MediaPlayerPaused(0x100 + 5),
        libvlc_MediaPlayerStopped(0x100 + 6),
        libvlc_MediaPlayerForward(0x100 + 7),
        libvlc_MediaPlayerBackward(0x100 + 8),
        libvlc_MediaPlayerEndReached(0x100 + 9),
        libvlc_MediaPlayerEncounteredError(0x100 + 10),
        libvlc_MediaPlayerTimeChanged(0x100 + 11),
        libvlc_MediaPlayerPositionChanged(0x100 + 12),
        libvlc_MediaPlayerSeekableChanged(0x100 + 13),
        libvlc_MediaPlayerPausableChanged(0x100 + 14),
        libvlc_MediaPlayerTitleChanged(0x100 + 15),
        libvlc_MediaPlayerSnapshotTaken(0x100 + 16),
        libvlc_MediaPlayerLengthChanged(0x100 + 17),
        libvlc_MediaPlayerVout(0x100 + 18),
        libvlc_MediaPlayerScrambledChanged(0x100 + 19),
        libvlc_MediaPlayerESAdded(0x100 + 20),
        libvlc_MediaPlayerESDeleted(0x100 + 21),
        libvlc_MediaPlayerESSelected(0x100 + 22),

        libvlc_MediaPlayerCorked(0x100 + 23),
        libvlc_MediaPlayerUncorked(0x100 + 24),
        libvlc_MediaPlayerMuted(0x100 + 25),
        libvlc_MediaPlayerUnmuted(0x100 + 26),
        libvlc_MediaPlayerAudioVolume(0x100 + 27),
        libvlc_MediaPlayerAudioDevice(0x100 + 28),
        libvlc_MediaPlayerChapterChanged(0x100 + 29),

        libvlc_MediaListItemAdded(0x200),
        libvlc_MediaListWillAddItem(0x200 + 1),
        libvlc_MediaListItemDeleted(0x200 + 2),
        libvlc_MediaListWillDeleteItem(0x200 + 3),
        libvlc_MediaListEndReached(0x200 + 4),

        libvlc_MediaListViewItemAdded(0x300),
        libvlc_MediaListViewWillAddItem(0x300 + 1),
        libvlc_MediaListViewItemDeleted(0x300 + 2),
        libvlc_MediaListViewWillDeleteItem(0x300 + 3),

        libvlc_MediaListPlayerPlayed(0x400),
        libvlc_MediaListPlayerNextItemSet(0x400 + 1),
        libvlc_MediaListPlayerStopped(0x400 + 2),

        libvlc_MediaDiscovererStarted(0x500),
        libvlc_MediaDiscovererEnded(0x500 + 1),

        libvlc_VlmMediaAdded(0x600),
        libvlc_VlmMediaRemoved(0x600 + 1),
        libvlc_VlmMediaChanged(0x600 + 2),
        libvlc_VlmMediaInstanceStarted(0x600 + 3),
        libvlc_VlmMediaInstanceStopped(0x600 + 4),
        libvlc_VlmMediaInstanceStatusInit(0x600 + 5),
        libvlc_VlmMediaInstanceStatusOpening(0x600 + 6),
        libvlc_VlmMediaInstanceStatusPlaying(0x600 + 7),
        libvlc_VlmMediaInstanceStatusPause(0x600 + 8),
        libvlc_VlmMediaInstanceStatusEnd(0x600 + 9),
        libvlc_VlmMediaInstanceStatusError(0x600 + 10);

        /**
         * The native code, which is compared with libvlc_event_t.type. ordinal() would give a
         * different number, for example 8 instead of 257 for libvlc_MediaPlayerNothingSpecial.
         */
        private final int value;

        private libvlc_event_e(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Counters and rates that libvlc fills in for a playing media. The names tell them apart: the
     * i_ fields are int counters and the f_ fields are float rates.
     */
    public static class libvlc_media_stats_t extends Structure {

        /**
         * The order must match the native struct exactly. The struct has fifteen 4-byte fields, so
         * it takes 60 bytes with no padding between them.
         */
        private static final List<String> FIELD_ORDER = Arrays.asList(
                "i_read_bytes",
                "f_input_bitrate",
                "i_demux_read_bytes",
                "f_demux_bitrate",
                "i_demux_corrupted",
                "i_demux_discontinuity",
                "i_decoded_video",
                "i_decoded_audio",
                "i_displayed_pictures",
                "i_lost_pictures",
                "i_played_abuffers",
                "i_lost_abuffers",
                "i_sent_packets",
                "i_sent_bytes",
                "f_send_bitrate");

        public int i_read_bytes;
        public float f_input_bitrate;
        public int i_demux_read_bytes;
        public float f_demux_bitrate;
        public int i_demux_corrupted;
        public int i_demux_discontinuity;
        public int i_decoded_video;
        public int i_decoded_audio;
        public int i_displayed_pictures;
        public int i_lost_pictures;
        public int i_played_abuffers;
        public int i_lost_abuffers;
        public int i_sent_packets;
        public int i_sent_bytes;
        public float f_send_bitrate;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }
}
