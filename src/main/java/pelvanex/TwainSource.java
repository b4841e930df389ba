/*
 * Describes one TWAIN scanning source by manufacturer, product family and product name, and ties
 * it to a block of local settings. There are nine blocks, whose base keys are 1000, 1020, ...
 * 1160. A block's base key holds the source's toString text, and each per-source value sits at the
 * base key plus one of the KEY_ offsets. A source finds its base key by matching that text, either
 * at construction or later through getSourceIdKey, and the int and string getters read settings
 * relative to that base. getTwainSourcesFromDb rebuilds the set of stored sources by scanning
 * every block.
 */
package pelvanex;

import java.util.HashSet;

import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

public class
    TwainSource
{
    //----------------------------------------------------------
    //---- PRIVATE

    private Integer m_SourceIdKey;
    /**
     * The three name fields are the whole identity of a source: equals, hashCode and toString use
     * them and nothing else. Two instances with different base keys but the same names are
     * therefore equal.
     */
    private String m_ProductName;
    private String m_ProductFamily;
    private String m_Manufacturer;

    //----------------------------------------------------------
    //---- PUBLIC


    public final static int KEY_TWAIN_AUTO_IMPORT = 1;

    /**
     * Each KEY_ constant is an offset added to a source's base key, not an absolute key; for the
     * block at 1020, KEY_TWAIN_AUTO_IMPORT_DIR reads setting 1022.
     */
    public final static int KEY_TWAIN_AUTO_IMPORT_DIR = 2;

    public final static int KEY_TWAIN_AUTO_IMPORT_ERROR_DIR = 3;

    public final static int KEY_TWAIN_WAIT_FOR_CLOSE = 4;

    public final static int KEY_TWAIN_PREFER_MEMXFER = 5;

    public final static int KEY_TWAIN_SHOW_LAUNCH_DIALOG = 6;

    public final static int KEY_TWAIN_SHOW_IMPORT_DIALOG = 7;

    public final static int KEY_TWAIN_DEFAULT_TYPE = 8;

    public final static int KEY_TWAIN_DEFAULT_ORIENTATION = 9;

    /**
     * Offsets 10 to 12 store the names themselves, so the block at 1040 keeps its product at 1050,
     * its family at 1051 and its manufacturer at 1052.
     */
    public final static int KEY_TWAIN_SOURCE_PRODUCT = 10;

    public final static int KEY_TWAIN_SOURCE_FAMILY = 11;

    public final static int KEY_TWAIN_SOURCE_MANUFACTURER = 12;

    public final static int KEY_TWAIN_SHOW_QUICK_LAUNCH_BUTTON = 13;

    public final static int KEY_TWAIN_QUICK_LAUNCH_TEXT = 14;

    public final static int KEY_TWAIN_QUICK_LAUNCH_TOOLTIP = 15;

    public final static int KEY_TWAIN_QUICK_LAUNCH_ICON = 16;

    public final static int KEY_TWAIN_QUICK_LAUNCH_ICON_S = 17;

    public final static int KEY_TWAIN_QUICK_LAUNCH_ICON_H = 18;

    public final static int KEY_TWAIN_USE_STUDY = 19;

    /**
     * Size of each source's block and the stride of every scan loop. Offsets must stay below it,
     * since an offset of 20 would reach the next block's base. Bases 1000 to 1160 give nine
     * blocks.
     */
    public final static int SETTINGS_KEY_RANGE = 20;

    //----------------------------------------------------------
    public
        TwainSource( String manufacturer, String productFamily, String productName )
    //----------------------------------------------------------

    {
        m_Manufacturer = manufacturer;
        m_ProductFamily = productFamily;
        m_ProductName = productName;
        // Only looks up an existing block and reserves no free one, so a source not yet stored
        // keeps a null key until getSourceIdKey is called.
        m_SourceIdKey = getExistingSourceIdKey();
    }

    //----------------------------------------------------------
    public
        TwainSource( String manufacturer, String productFamily, String productName, int key )
    //----------------------------------------------------------

    {
        m_Manufacturer = manufacturer;
        m_ProductFamily = productFamily;
        m_ProductName = productName;
        // Uses the given key without checking it against the stored identifier text;
        // getTwainSourcesFromDb passes the base key it has just read.
        m_SourceIdKey = key;
    }

    //----------------------------------------------------------
    public static HashSet<TwainSource>
        getTwainSourcesFromDb()
    //----------------------------------------------------------

    {
        HashSet<TwainSource> sources = new HashSet<TwainSource>();
        // Visits bases 1000, 1020, ..., 1160; a block counts as used when its base setting exists
        // and has a non-null string.
        for ( int key = 1000; key < 1180; key += TwainSource.SETTINGS_KEY_RANGE ) {
            LocalSetting ls = CLocalSettings.getSetting( key );
            if ( ls != null && ls.getStringValue() != null ) {
                String manufacturer = CLocalSettings.getStringVal( key + TwainSource.KEY_TWAIN_SOURCE_MANUFACTURER,
                                                                   "" );
                String productFamily = CLocalSettings.getStringVal(
                                                                    key + TwainSource.KEY_TWAIN_SOURCE_FAMILY, "" );
                String productName = CLocalSettings.getStringVal( key + TwainSource.KEY_TWAIN_SOURCE_PRODUCT,
                                                                  "" );
                // A block with any null name is skipped. Equality ignores the key, so a later
                // block with the same three names is not added, and the instance from the lower
                // base key stays in the set.
                if ( manufacturer != null && productFamily != null && productName != null ) {
                    TwainSource ts = new TwainSource( manufacturer, productFamily, productName, key );
                    sources.add( ts );
                }
            }
        }
        return sources;
    }

    //----------------------------------------------------------
    @Override
    public boolean
        equals( Object obj )
    //----------------------------------------------------------

    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        TwainSource other = ( TwainSource ) obj;
        // Two null names count as equal, which matches hashCode hashing a null name as 0.
        if ( m_Manufacturer == null ) {
            if ( other.m_Manufacturer != null )
                return false;
        } else if ( !m_Manufacturer.equals( other.m_Manufacturer ) )
            return false;
        if ( m_ProductFamily == null ) {
            if ( other.m_ProductFamily != null )
                return false;
        } else if ( !m_ProductFamily.equals( other.m_ProductFamily ) )
            return false;
        if ( m_ProductName == null ) {
            if ( other.m_ProductName != null )
                return false;
        } else if ( !m_ProductName.equals( other.m_ProductName ) )
            return false;
        return true;
    }

    //----------------------------------------------------------
    private Integer
        generateSourceIdKey()
    //----------------------------------------------------------

    {
        // Scans the same nine bases and returns at once a base whose text equals toString().
        // Otherwise each unused base overwrites the remembered key, so the highest unused base
        // wins: with 1020 and 1100 unused and no match, the result is 1100. Null results when all
        // nine are used and none matches. Nothing is written to the settings.
        Integer firstFreeKey = null;
        for ( int key = 1000; key < 1180; key += TwainSource.SETTINGS_KEY_RANGE ) {
            LocalSetting ls = CLocalSettings.getSetting( key );
            if ( ls != null && ls.getStringValue() != null ) {
                if ( ls.getStringValue().equals( this.toString() ) ) {
                    // -- This is the source
                    return key;
                }
            } else {
                // -- Remember free settings key
                firstFreeKey = key;
            }
        }
        return firstFreeKey;
    }

    //----------------------------------------------------------
    private Integer
        getExistingSourceIdKey()
    //----------------------------------------------------------

    {
        // Same scan as generateSourceIdKey but without picking a free base, so null means the
        // source's text is stored in none of the nine blocks.
        for ( int key = 1000; key < 1180; key += TwainSource.SETTINGS_KEY_RANGE ) {
            LocalSetting ls = CLocalSettings.getSetting( key );
            if ( ls != null && ls.getStringValue() != null ) {
                if ( ls.getStringValue().equals( this.toString() ) ) {
                    // -- This is the source
                    return key;
                }
            }
        }
        return null;
    }

    //----------------------------------------------------------
    public Integer
        getIntSetting( int key, int defaultValue )
    //----------------------------------------------------------

    {
        // The key argument is one of the KEY_ offsets: with base 1000,
        // getIntSetting(KEY_TWAIN_DEFAULT_TYPE, d) reads setting 1008. The null check reads the
        // field directly, so reading a setting never assigns a block.
        if ( m_SourceIdKey == null )
            return defaultValue;
        return CLocalSettings.getIntVal( key + m_SourceIdKey, defaultValue );
    }

    //----------------------------------------------------------
    public String
        getManufacturer()
    //----------------------------------------------------------

    {
        return m_Manufacturer;
    }

    //----------------------------------------------------------
    public String
        getProductFamily()
    //----------------------------------------------------------

    {
        return m_ProductFamily;
    }

    //----------------------------------------------------------
    public String
        getProductName()
    //----------------------------------------------------------

    {
        return m_ProductName;
    }

    //----------------------------------------------------------
    public Integer
        getSourceIdKey()
    //----------------------------------------------------------

    {
        // Assigns a block on first demand and caches it on this instance. This method writes
        // nothing to the settings, so other instances and scans treat that base as unused until
        // the identifier text is stored there.
        if ( m_SourceIdKey == null )
            m_SourceIdKey = generateSourceIdKey();
        return m_SourceIdKey;
    }

    //----------------------------------------------------------
    public String
        getStringSetting( int key, String defaultValue )
    //----------------------------------------------------------

    {
        // Same offset arithmetic and null fallback as getIntSetting, returning the string value
        // instead.
        if ( m_SourceIdKey == null )
            return defaultValue;
        return CLocalSettings.getStringVal( key + m_SourceIdKey, defaultValue );
    }

    //----------------------------------------------------------
    @Override
    public int
        hashCode()
    //----------------------------------------------------------

    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( m_Manufacturer == null ) ? 0 : m_Manufacturer.hashCode() );
        result = prime * result + ( ( m_ProductFamily == null ) ? 0 : m_ProductFamily.hashCode() );
        result = prime * result + ( ( m_ProductName == null ) ? 0 : m_ProductName.hashCode() );
        return result;
    }

    //----------------------------------------------------------
    public void
        setManufacturer( String manufacturer )
    //----------------------------------------------------------

    {
        // Changing a name changes hashCode and toString but leaves the cached base key as it was.
        // An instance already held in a HashSet can no longer be found after such a change.
        m_Manufacturer = manufacturer;
    }

    //----------------------------------------------------------
    public void
        setProductFamily( String productFamily )
    //----------------------------------------------------------

    {
        m_ProductFamily = productFamily;
    }

    //----------------------------------------------------------
    public void
        setProductName( String productName )
    //----------------------------------------------------------

    {
        m_ProductName = productName;
    }

    //----------------------------------------------------------
    @Override
    public String
        toString()
    //----------------------------------------------------------

    {
        // Produces "product, family, manufacturer", the exact text compared with each block's base
        // setting, so changing the order or the separator stops existing blocks from matching. A
        // null name appears as the word null.
        StringBuilder sb = new StringBuilder();
        sb.append( m_ProductName );
        sb.append( ", " );
        sb.append( m_ProductFamily );
        sb.append( ", " );
        sb.append( m_Manufacturer );
        return sb.toString();
    }
}
