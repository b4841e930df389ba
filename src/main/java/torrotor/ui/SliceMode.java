/*
 * Names two slice modes and maps an index to one of them.
 */
package torrotor.ui;

public enum SliceMode
{
        SLICE_NORMAL,
        SLICE_AUTOFOCUS;

        public static SliceMode fromIndex(int index)
        {
                SliceMode[] vals = SliceMode.values();
                // Any index out of range, negatives included, falls back to SLICE_NORMAL.
                if (index > -1 && index < vals.length)
                {
                        return vals[index];
                }
                return SLICE_NORMAL;
        }
}
