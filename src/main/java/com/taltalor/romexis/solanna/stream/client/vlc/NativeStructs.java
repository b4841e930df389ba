/*
 * Every nested class follows one pattern. It extends JNA's Structure, declares its public fields,
 * and answers getFieldOrder with a static list of those same names, so JNA can compute offsets and
 * size and copy native memory into the fields when the structure is read. Java int and float map
 * to 32-bit native int and float, long to a 64-bit integer, Pointer to an address of the
 * platform's width, and String to a char pointer whose text JNA reads into a Java string. No class
 * keeps state beyond its fields, and one instance mirrors one event's data.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * The members of libvlc's event union (libvlc_event_t.u in libvlc_events.h, libvlc 3): one
 * structure per kind of event, with the fields in native order. The event type tells which
 * member holds the event's data.
 */
public class NativeStructs {

    public static class media_meta_changed extends Structure {
        /**
         * The names must match the public fields exactly and in native order. JNA throws when it
         * lays out a structure whose list names a missing field or leaves out a public one, and a
         * wrong order shifts every later offset. Keeping the list static builds it once per class
         * instead of on every getFieldOrder call.
         */
        private static final List<String> FIELD_ORDER = Arrays.asList("meta_type");

        /**
         * A 32-bit int, so the structure is 4 bytes long, and the number is kept as the raw native
         * value with no conversion.
         */
        public int meta_type;

        /**
         * JNA asks for the order when it lays out the class, and returning the shared final list
         * gives the same layout every time.
         */
        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_subitem_added extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_child");

        /**
         * Pointer fields take the platform's pointer width, 8 bytes on a 64-bit JVM and 4 on a
         * 32-bit one, so this structure's size follows the platform.
         */
        public Pointer new_child;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_duration_changed extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_duration");

        /**
         * Java long is always 64 bits, so this field keeps 8 bytes on every platform, unlike a C
         * long, which JNA maps through NativeLong.
         */
        public long new_duration;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_parsed_changed extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_status");

        public int new_status;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_freed extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("md");

        /**
         * JNA reads only the address here, and nothing behind it is copied into the structure.
         */
        public Pointer md;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_state_changed extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_state");

        public int new_state;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_subitemtree_added extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("item");

        public Pointer item;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_buffering extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_cache");

        /**
         * A 32-bit float read bit for bit from native memory, with no scaling applied here.
         */
        public float new_cache;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_chapter_changed extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_chapter");

        public int new_chapter;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_position_changed extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_position");

        public float new_position;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_time_changed extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_time");

        public long new_time;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_title_changed extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_title");

        public int new_title;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_seekable_changed extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_seekable");

        public int new_seekable;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_pausable_changed extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_pausable");

        public int new_pausable;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_scrambled_changed extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_scrambled");

        public int new_scrambled;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_vout extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_count");

        public int new_count;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_list_item_added extends Structure {
        /**
         * With two members the order matters. With the usual C alignment on a 64-bit platform,
         * item fills offsets 0 to 7 and index fills 8 to 11, and JNA pads the structure to 16
         * bytes. On 32-bit the pointer takes 4 bytes and the size is 8.
         */
        private static final List<String> FIELD_ORDER = Arrays.asList("item", "index");

        public Pointer item;
        public int index;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_list_will_add_item extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("item", "index");

        public Pointer item;
        public int index;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    /**
     * Its layout is identical to the other item-and-index classes here, because a JNA structure's
     * layout comes only from its field list and types, not from its name.
     */
    public static class media_list_item_deleted extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("item", "index");

        public Pointer item;
        public int index;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_list_will_delete_item extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("item", "index");

        public Pointer item;
        public int index;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_list_player_next_item_set extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("item");

        public Pointer item;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_snapshot_taken extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("psz_filename");

        /**
         * JNA maps a String field to a char pointer. On read it copies the text up to the
         * terminating zero into a new Java string, and a null pointer gives null.
         */
        public String psz_filename;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_length_changed extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_length");

        public long new_length;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class vlm_media_event extends Structure {
        /**
         * Both fields are char pointers, so the layout is two pointer slots in this order, 16
         * bytes on a 64-bit platform.
         */
        private static final List<String> FIELD_ORDER = Arrays.asList("psz_media_name", "psz_instance_name");

        public String psz_media_name;
        public String psz_instance_name;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_media_changed extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("new_media");

        public Pointer new_media;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_es_changed extends Structure {
        /**
         * Two ints with no padding between them: i_type at offset 0 and i_id at offset 4, 8 bytes
         * in all.
         */
        private static final List<String> FIELD_ORDER = Arrays.asList("i_type", "i_id");

        public int i_type;
        public int i_id;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_audio_volume extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("volume");

        public float volume;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class media_player_audio_device extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("device");

        /**
         * Read like psz_filename: the text is copied when the structure is read, so later changes
         * to the native buffer do not reach this field.
         */
        public String device;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class renderer_discoverer_item_added extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("item");

        public Pointer item;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }

    public static class renderer_discoverer_item_deleted extends Structure {
        private static final List<String> FIELD_ORDER = Arrays.asList("item");

        /**
         * Same single-pointer layout as renderer_discoverer_item_added and
         * media_subitemtree_added.
         */
        public Pointer item;

        @Override
        protected List<String> getFieldOrder() {
            return FIELD_ORDER;
        }
    }
}
