package ralradex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

// d*************************************************************************
/**
 * utility class for retrieving resources
 */
public class RxRes
{
  // d=========================================================================
  /**
   * default language to use if no locale info is given
   */
  public static final String DEFAULT_LANGUAGE = "en";

  /**
   * default country to use if no locale info is given
   */
  public static final String DEFAULT_COUNTRY = "US";

  private static String m_strLanguage = DEFAULT_LANGUAGE;
  private static String m_strCountry = DEFAULT_COUNTRY;
  private static String m_AltPath = null;

  // d=========================================================================
  /**
   * internal: do not create an instance
   */
  protected RxRes()
  {
  }

  // d=========================================================================
  /**
   * get the current locale
   *
   * @return current locale
   */
  public static Locale getLocale()
  {
    return new Locale( m_strLanguage, m_strCountry );
  } // End of getLocale.

  // d=========================================================================
  /**
   * get the current current language
   *
   * @return current language
   */
  public static String getLanguage()
  {
    return new String( m_strLanguage );
  } // End of getLanguage.

  // d=========================================================================
  /**
   * determine, if the basic ("house") font can be used
   *
   * @return true if the font can be used
   */
  public static boolean canUseBasicFont( )
  {
    // variables
    boolean bRes = false;

    return ( bRes );
  } // End of canUseBasicFont.

  // d=========================================================================
  /**
   * allow usage of a local repository containing resource files
   *
   * @param path name of the directory to use
   */
  public static void setAltPath( String path )
  {
    // Paths given with surrounding double quotes, as a quoted command-line argument would be, are
    // stored without them; only one quote is removed at each end.
    if ( path.startsWith( "\"" ) )
    {
      path = path.substring( 1, path.length() );
    }

    if ( path.endsWith( "\"" ) )
    {
      path = path.substring( 0, path.length() - 1 );
    }

    // The stored path always ends with the separator, so getResBundle can append the bundle name
    // directly, e.g. "/res" becomes "/res/".
    if ( !path.endsWith( File.separator ) )
    {
      path = path + File.separator;
    }

    m_AltPath = new String( path );

    RxLogWriter.LOG.debug( "RxRes:setAltPath:" + path + ":" + File.separator );
  } // End of setAltPath.

  // d=========================================================================
  /**
   * sets the locale from language and country spec
   *
   * @param strLanguage language to use
   * @param strCountry country to use. Can be empty if language is the default language
   */
  public static void setLocale( String strLanguage, String strCountry )
  {
    m_strLanguage = strLanguage;

    // && binds before ||, so the country is replaced when it is non-blank, or for any non-default
    // language even if it is blank or null. For the default language with a blank country, the
    // previous country stays.
    if ( ( strCountry != null )
      && ( strCountry.trim().length() >= 1 )
      || ( !m_strLanguage.equals( DEFAULT_LANGUAGE ) ) )
    {
      m_strCountry = strCountry;
    }
  } // End of setLocale.

  // d=========================================================================
  /**
   * retrieve a resource file
   *
   * @param strFileName the resource file to retrieve
   */
  static String m_LastBundle = null;
  /**
   * m_LastBundle is static and shared; getResString's English fallback uses it only when the
   * bundle passed to it does not report its own base name.
   */
  protected static ResourceBundle getResBundle( String strFileName )
  {
    // remember the bundle name
    m_LastBundle = new String( strFileName );

    {
      // create the locale for the default locale
      Locale currentLocale;
      // en/US maps to the Locale.US constant. Without an alternate path, the JVM default locale is
      // switched to the requested one around getBundle, because getBundle tries the default
      // locale's bundles before the base bundle. The switch affects the whole process while it
      // lasts.
      if ( m_strLanguage.equals( RxRes.DEFAULT_LANGUAGE )
           && m_strCountry.equals( RxRes.DEFAULT_COUNTRY ) )
      {
        currentLocale = Locale.US;
      }
      else
      {
        // create a new locale
        currentLocale = new Locale( m_strLanguage, m_strCountry );
      }

      // default repository?
      if ( m_AltPath == null )
      {
        // get an old default
        Locale oldDefault = Locale.getDefault();
        // set the default locale
        Locale.setDefault( currentLocale );

        // try and load the resource
        ResourceBundle rb = ResourceBundle.getBundle( strFileName, currentLocale );

        // restore the default
        Locale.setDefault( oldDefault );

        // return the bundle
        return ( rb );
      }

      // from repository

      // create a filename
      String filename = m_AltPath + strFileName + "_" + m_strLanguage + ".properties";
      // The repository file name carries only the language, e.g. path "/res/", bundle "Texts" and
      // language "de" give "/res/Texts_de.properties".
      File file = new File( filename );

      // does it exist?
      if ( file.exists() )
      {
        RxLogWriter.LOG.debug( "RxRes:getResBundle:loading resource from file:" + filename );

        // On a read error the classpath bundle is used instead, without the default-locale switch
        // made above.
        try
        {
          // delegate loading to the repository
          PropertyResourceBundle rb = new PropertyResourceBundle( new FileInputStream( file ) );

          return ( rb );
        }
        catch ( IOException ex )
        {
          // failed
          RxLogWriter.LOG.error( ex );
          // try loading the default
          return ( ResourceBundle.getBundle( strFileName, currentLocale ) );
        }
      }
      else
      {
        // file does not exist
        // try default
        RxLogWriter.LOG.debug( "RxRes:getResBundle:resource file:" + filename + " does not exist" );
        // A missing repository file is not an error; the classpath bundle for the same locale is
        // used.
        return ( ResourceBundle.getBundle( strFileName, currentLocale ) );
      }

    }
  } // End of getResBundle.

  // d=========================================================================
  /**
   * retrieve a String resource
   *
   * @param bundle the resource file used
   * @param strKey the resource to retrieve
   */
  protected static String getResString( ResourceBundle bundle, String strKey )
  {
    // variables
    String str = null;

    // A blank value counts as missing. In either case the key is retried in the en_US bundle and
    // returned trimmed; if that fails too, the exception message is returned in place of the text.
    try
    {
      // retrieve the string
      str = bundle.getString( strKey );
      if ( str.trim().length() < 1 )
      {
        throw new Exception( "Empty String for:" + strKey + ":in:" + m_LastBundle + "_" + bundle.getLocale() );
      }
    }
    catch ( Exception ex )
    {
      RxLogWriter.LOG.debug( "RxRes:getResString:" + ex.getLocalizedMessage() );

      // try and use the english locale
      String baseName = ( bundle != null ) ? bundle.getBaseBundleName() : null;
      ResourceBundle rb = ResourceBundle.getBundle( baseName != null ? baseName : m_LastBundle, new Locale( "en", "US" ) );
      // getBundle throws rather than returning null, so a missing en_US bundle leaves this method
      // as a MissingResourceException.
      if ( rb != null )
      {
        try
        {
          str = rb.getString( strKey );
          return str.trim();
        }
        catch ( Exception ex2 )
        {
          // ignore -> nothing really found
        }
      }

      // catch all and assign an error string
      str = ex.getMessage();
    }

    if ( str != null )
    {
      str = str.trim();
    }

    return ( str );
  } // End of getResString.

  // d=========================================================================
  /**
   * retrieve a String resource or the default if the resource cannot be loaded
   *
   * @param bundle the resources
   * @param strKey the resource to retrieve
   * @param defaultValue use this as default if the resource strKey cannot be retrieved
   * @return the string resource or the default string
   */
  protected static String getResString( ResourceBundle bundle, String strKey, String defaultValue )
  {
    // variables
    String str = null;

    // null checks
    if ( bundle == null )
    {
      return ( defaultValue );
    }

    // Any lookup failure, including a null key, yields defaultValue. A found value and the default
    // are both trimmed.
    try
    {
      // retrieve the string
      str = bundle.getString( strKey );
    }
    catch ( Exception ex )
    {
      // catch all and assign default
      str = defaultValue;
    }

    if ( str != null )
    {
      str = str.trim();
    }

    return ( str );
  } // End of getResString.

  // d=========================================================================
  /**
   * create an icon from resources
   *
   * @param strIconName name of the icon to load
   * @return an icon or null on error
   */
  public static ImageIcon loadIcon( String strIconName )
  {
    ImageIcon result = null;
    return ( result );
  } // End of loadIcon.

  // d*********
} // End of class RxRes.
