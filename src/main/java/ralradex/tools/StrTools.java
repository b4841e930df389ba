package ralradex.tools;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

//**************************************************************************
/**
 * String handling utility functions
 *
 */
public class StrTools
{

  //d*************
 // --------------------------------------------------------------------------
  /**
   * hidden ctor for utility class
   */
  private StrTools()
  {
  } // end of StrTools ctor

  // **************************************************************************
  /**
   * parse an array of argument strings from a string. Arguments
   * must be separated by whitespace. An argument can be quoted with
   * a <code>"</code> character in which case everything up to the next <code>"</code> character
   * is used as argument value. Otherwise everything up to the next
   * whitespace is used.
   *
   * @param strArg the string to parse
   * @return a string array
   */
  public static String[] parseArgArrayFromString( String strArg )
  {
    // create a collector for the arguments
    List<String> argList = new LinkedList<String>();

    // split the given string
    String[] args = strArg.split( " " );


    // parse all arguments
    boolean isOpen = false;
    String openArg = null;
    // Splitting on a single space means runs of spaces give empty tokens. Outside quotes each
    // becomes an empty argument; inside quotes they keep the original spacing. Quote characters
    // stay in the result, e.g. a "b c" d gives a, "b c", d.
    for ( String arg : args )
    {
      // determine if the argument is complete OR contains
      // a delimiter only
      int hipsuCount = 0;
      for ( int i = 0; i < arg.length(); i++ )
      {
        char c = arg.charAt( i );
        if ( c == '"' )
        {
          hipsuCount++;
        }
      }
      // An odd number of quotes in a token opens a quoted argument, or closes the open one. An
      // even count, as in "b", leaves the state unchanged.
      boolean notEqual = ( hipsuCount % 2 ) == 1;

      // An argument whose closing quote never comes is not added to the result.
      if ( isOpen )
      {
        // argument is complete if there is
        // a delimiter
        openArg += ( " " + arg );
        if ( notEqual )
        {
          // argument is complete
          argList.add( openArg );
          openArg = null;
          isOpen = false;
        }
      }
      else
      {
        // not open, determine if there has to be
        // a closing element
        if ( notEqual )
        {
          // argument is NOT complete. find the closing
          // element in subsequent arguments
          openArg = arg;
          isOpen = true;
        }
        else
        {
          // argument is complete
          argList.add( arg );
        }
      }
    }

    // transfer to an array for return
    String argArray[] = new String[argList.size()];
    int i = 0;
    for ( String arg : argList )
    {
      argArray[i] = arg;
      i++;
    }

    return ( argArray );
  } // end of parseArgArrayFromString

  // **************************************************************************
  /**
   * parse a set of key=value pairs from an array of strings.
   *
   * @param args the arguments to parse
   * @param separatorChar the separator for pairs
   * @return a hashtable with the key-value pairs. null is returned if args or separatorChar is null
   */
  public static HashMap<String, String> parseKeyValuePairs( String[] args, String separatorChar )
  {
    // null check
    if ( ( args == null ) || ( separatorChar == null ) )
    {
      return ( null );
    }

    // create the collector
    HashMap<String, String> table = new HashMap<String, String>();

    // parse all arguments
    for ( String arg : args )
    {
      // check for nuller
      if ( arg == null )
      {
        // ignore this
        continue;
      }

      // store the key
      int index = arg.indexOf( separatorChar );
      // Without the separator, the whole untrimmed element becomes a key with a null value. Later
      // elements overwrite earlier ones with the same key.
      if ( index < 0 )
      {
        // no valid key-value pair
        table.put( arg, null );
        continue;
      }

      // extract the key and the value
      String key = arg.substring( 0, index ).trim();
      // Only the first separator splits, e.g. "a = b=c" gives key "a" and value "b=c". An empty
      // separator matches at index 0, giving key "".
      String value = arg.substring( index + 1 ).trim();

      table.put( key, value );
    }

    return ( table );
  } // end of parseKeyValuePairs

  //*************************************************************************
  /**
   * make a regular expression from a string. Ok this is crude, but if
   * we are just looking for %, *, ? and _ this should be ok
   * Only the strings %, *, ? and _ are substituted as wildcards.
   * This is NOT 100% with SQL
   *
   * @param thePattern the pattern to compile
   * @return the compiled pattern
   */
  public static String makeRegExp( String thePattern )
  {
    // initialize the returned string
    String buffer = "";
    //
    // position of current character
    int ch = 0;
    //
    // length of the pattern
    int plen = thePattern.length();

    // parse over the pattern
    for ( ch = 0; ch < plen; ch++ )
    {
      // % and * become .*, ? and _ become ., and parentheses and periods are escaped. Every other
      // character, including regex metacharacters such as + or [, is copied as is.
      switch ( thePattern.charAt( ch ) )
      {
        case '%':

          /* The percent indicates a wildcard search. Convert it to an .* */
          buffer += ".*";
          break;

        case '?':

          /* Another wildcard. Convert it to a . */
          buffer += ".";
          break;

        case '(':

          /* Parenthesis in the data must be escaped so they don't get */
          /* interpreted as grouping operators by the regular expression */
          /* compiler. */
          buffer += "\\(";
          break;

        case ')':
          buffer += "\\)";
          break;

        case '.':

          /* Periods in the data also must be escaped, since they are */
          /* wildcards by default. */
          buffer += "\\.";
          break;

        case '*':

          /* Another wildcard. Turn it into .* */
          buffer += ".*";
          break;

        case '_':

          /* Single character wildcard. Convert it to a . */
          buffer += ".";
          break;

        /* Default: just copy the data */
        default:
          // The ^ anchor is added only when the first character is an ordinary one, and no $ is
          // ever added: "ab%" gives "^ab.*", "%ab" gives ".*ab".
          if ( ch == 0 )
          {
            buffer += "^";
          }
          buffer += thePattern.charAt( ch );
          break;
      }
    }

    return ( buffer );
  } // end of makeRegExp

  // *************************************************************************
  /**
   * try converting a String to an int. 
   * 
   * the method catches NumberFormatExceptions so in case 
   * of invalid data it returns a default value. 
   * 
   * !!!code must check for side effects on return.a default value!!!
   * 
   * 
   * @param str           String to convert to int
   * @param defaultVal    default value in case of error
   * @return              an int value found in str, or the default
   */
  public static int parseInt( String str, int defaultVal )
  {
     int n = defaultVal;

    // Converting
     try 
     {
      if ( str != null ) 
      {
         // Integer.parseInt accepts a leading sign, but not surrounding whitespace or values
         // outside the int range, so " 5" and "2147483648" both give defaultVal.
         n = Integer.parseInt ( str );
      }
      else 
      {
          n = defaultVal;
      } // endif
    } 
    catch ( NumberFormatException e ) 
    {
      // return default in case of error
      n = defaultVal;
    }

     return n;
  } // end of parseInt

  // *************************************************************************
  /**
   * adds leading chars c to the string str until the string reaches a minimum
   * length nMinLen
   * @param str
   * @param c
   * @param nMinLen
   * @return
   */
  public static String addLeadingChars( String str, char c, int nMinLen )
  {
    int nInd = 0;
    char carr[];
    int nLen;
    int nDiff;

    nLen = str.length();
    nDiff = nMinLen - nLen;

    // Longer strings are returned unchanged, never cut; str must not be null. Example: ("7", '0',
    // 3) gives "007".
    if ( nLen < nMinLen )
    {
      carr = new char[nMinLen];

      for ( int n = 0; n < nDiff; ++n )
      {
        carr[ nInd++ ] = c;
      }

      for ( int n = 0; n < nLen; ++n )
      {
        carr[ nInd++ ] = str.charAt( n );
      }
      str = new String( carr );
    }
    return str;
  } // addLeadingChars

  //*****************************************************************************
  /**
   * add trailing chars c to the string str until the string reaches a minimum
   * length nMinLen
   * @param str
   * @param c
   * @param nMinLen
   * @return
   */
  public static String addTrailingChars( String str, char c, int nMinLen )
  {
    char carr[];
    int nLen;

    nLen = str.length();

    // Same rule at the other end: ("ab", '-', 4) gives "ab--".
    if ( nLen < nMinLen )
    {
      carr = new char[nMinLen];

      for ( int n = 0; n < nMinLen; ++n )
      {
        if ( n < nLen )
        {
          carr[ n ] = str.charAt( n );
        }
        else
        {
          carr[ n ] = c;
        }
      }
      str = new String( carr );
    }
    return str;
  } // addTrailingChars

  // *************************************************************************
  /**
   * add leading zeros to the string until the string length is equal to nMinLen
   * @param str
   * @param nMinLen
   * @return
   */
  public static String addLeadingZeros( String str, int nMinLen )
  {
    return ( addLeadingChars( str, '0', nMinLen ) );
  } // addLeadingZeros

  // *************************************************************************
  /**
   * make the str into a <small> html format
   * @param str
   * @return
   */
  public static String getSmallString( String str )
  {
    return "<html><small><b>" + str + "</small></html>";
  } // endif getSmallString

    // *************************************************************************
  /**
   * make the str into a <b> html format
   * @param str
   * @return
   */
  public static String getBoldString( String str )
  {
    return "<html><body><b>" + str + "</b></html>";
  } // endif getBoldString

  // *************************************************************************
  /**
   * make the strings str1 and str2 into a <b> html format as a single string
   * @param str1
   * @param str2
   * @return
   */
  public static String getTwoLineString( String str1, String str2 )
  {
    return "<html><center><b>" + str1 + "<br>" + str2 + "</center></html>";
  } // endif getTwolineString

  // *************************************************************************
  /**
   * find a substring between two separators and return this
   *
   * @param strIn
   * @param startSep
   * @param endSep
   * @return the substring, or null if an argument is null or the separators are not found
   */
  public static String getSubStringBetweenSeps( String strIn, String startSep, String endSep )
  {
    String[] split;
    String strResult = null;

    if ( ( strIn == null )
         || ( startSep == null )
         || ( endSep == null ) )
    {
      return ( strResult );
    }

    // Both separators are regular expressions, so characters such as [ or . need escaping. The
    // result is the text after the first startSep, up to the next startSep or the first endSep:
    // ("a[b]c", "\\[", "\\]") gives "b".
    split = strIn.split( endSep );
    // split drops trailing empty strings, so something must follow endSep: "a[b]" yields one
    // element and null is returned.
    if ( split.length < 2 )
    {
      return ( strResult );
    }

    split = split[0].split( startSep );
    if ( split.length < 2 )
    {
      return ( strResult );
    }

    strResult = split[1];

    return ( strResult );
  } // getSubStringBetweenSeps
  
    // *************************************************************************
  /**
   * returns a link string for the html format with color=blue
   * @param str
   * @return
   */
  public static String getLinkString( String str )
  {
    return "<font color=blue style=\"text-decoration:underline\"><a>" + str + "</a></font>" +
                                                                                  "</style>";
  } // endif getLinkString
  
  public static String getLinkString( String str, String ref )
  {
    return "<a href='" + ref + "'>" + str + "</a>";
  }
  
  /**
   * strip all embedded tags from the string
   *
   * @param s text to strip tags from, may be null
   * @param stripHTML true->strip all html tags as well, false: strip bracket tags only
   * @return the stripped text, null if input was null
   * @see #stripTags(String)
   */
  public static String stripTags(String s, boolean stripHTML)
  {
    if (s == null)
    {
      return null;
    }

    String d = "";
    boolean addwhite = false;

    for (int i = 0; i < s.length(); i++)
    {
      // Bracket tags may nest and are removed with their content. After an unmatched [ the rest of
      // the text is removed.
      if (s.charAt(i) == '[')
      {
        if (i > 0 && !Character.isWhitespace(s.charAt(i - 1)))
        {
          addwhite = true;
        }
        else
        {
          addwhite = false;
        }

        // search the ending of the tag
        int inner = 1;
        // A [ as the last character skips the search and is simply dropped.
        if (i >= 0 && i + 1 < s.length())
        {
          do
          {
            i++;
            if (i >= s.length())
            {
              break;
            }
            if (s.charAt(i) == '[')
            {
              inner++;
            }
            if (s.charAt(i) == ']')
            {
              inner--;
            }
          }
          while (i < s.length() && (s.charAt(i) != ']' || inner > 0));
        }

        // A single space replaces a removed tag only when non-whitespace stands on both sides and
        // the next character does not start another tag: "a[x]b" and "a[x][y]b" both give "a b".
        if (addwhite && i < s.length() - 1 &&
            !Character.isWhitespace(s.charAt(i + 1)) && s.charAt(i + 1) !=
            '[' && s.charAt(i + 1) != '<')
        {
          d += " ";
        }
      }
      else if (s.charAt(i) == '<' && stripHTML)
      {
        if (i > 0 && !Character.isWhitespace(s.charAt(i - 1)))
        {
          addwhite = true;
        }
        else
        {
          addwhite = false;
        }

        do
        {
          i++;
        }
        while (i < s.length() && s.charAt(i) != '>');

        if (addwhite && i < s.length() - 1 &&
            !Character.isWhitespace(s.charAt(i + 1)) && s.charAt(i + 1) !=
            '[' && s.charAt(i + 1) != '<')
        {
          d += " ";
        }
      }
      else if (s.charAt(i) != '\n')
      {
        d += s.charAt(i);
      }
    }
    return d;
  } // end of stripTags

  /**
   * strip all embedded html tags from the string
   *
   * @param s text to strip tags from, may be null
   * @return the stripped text, null if input was null
   * @see #stripTags(String, boolean)
   */
  public static String stripTags(String s)
  {
    return stripTags(s, true);
  }
  

    /**
   * Removing white spaces already at the beginning of an String.
   *
   * @param source Original source String.
   * @return New String without white spaces at the beginning.
   */
  public static String ltrimS(String source)
  {
    return source.replaceAll("^\\s+", "");
  }

  /**
   * Removing white spaces already at the end of an String.
   *
   * @param source Original source String.
   * @return New String without white spaces at the end.
   */
  public static String rtrimS(String source)
  {
    return source.replaceAll("\\s+$", "");
  }

  /**
   * Removing white spaces already included.
   *
   * @param source Original source String.
   * @return New String without white spaces inbetween.
   */
  public static String itrimS(String source)
  {
    // Only runs of two or more whitespace characters between word characters collapse to one
    // space: "a  b" gives "a b", but "a  ,b" and a single tab stay as they are.
    return source.replaceAll("\\b\\s{2,}\\b", " ");
  }

  /**
   * Removing white spaces in Front, End and included.
   *
   * @param source Original source String.
   * @return New String without any white spaces.
   */
  public static String trimS(String source)
  {
    return itrimS(ltrimS(rtrimS(source)));
  }

  /**
   * Removing white spaces in Front, End.
   *
   * @param source Original source String.
   * @return New String without any white spaces.
   */
  public static String lrtrimS(String source)
  {
    return ltrimS(rtrimS(source));
  }

  /**
   * convert a string using one of the transformation codes:
   * 1 = first letter of every word is capital, 2 = all to upper,
   * 3 = all to lower. if the code is unknown nothing is changed
   *
   * __caller deals with null pointers
   *
   * @param str input string
   * @param format transformation code
   * @return the changed string
   */
  public static String formatStringCase( String str, int format )
  {
    String res;

    if ( format == 2 )
    {
      res = str.toUpperCase();
    }
    else if ( format == 3 )
    {
      res = str.toLowerCase();
    }
    else if ( format == 1 )
    {
      res = str.toLowerCase();

      int i;

      char carr[] = res.toCharArray();

      for ( i = 0; i < carr.length; ++i )
      {
        // Only a plain space starts a new word, and the whole text is lowercased first: "hELLO
        // wORLD" gives "Hello World", "jean-luc" gives "Jean-luc".
        if ( i == 0 || ( i > 0 && carr[i - 1] == ' ' ) )
        {
          carr[i] = Character.toUpperCase( carr[i] );
        }
      }
      res = new String( carr );
    }
    else
    {
      // Unknown codes return str unchanged, even when it is null.
      res = str;
    }

    return res;
  } // formatStringCase
  
  //
  // **************************************************************************
  // special cases for sorting
  //
  private static int GREATER = 1;
  private static int LESS = -1;
  /**
   * Shorten methods: None
   */
  public static final int SHORTEN_NONE = 0;

  /**
   * Shorten methods: Vowels
   */
  public static final int SHORTEN_VOWELS = SHORTEN_NONE + 1;

  /**
   * Shorten methods: Initial Letter of words
   */
  public static final int SHORTEN_INITIALS = SHORTEN_VOWELS + 1;

  // **************************************************************************
  /**
   * just like the safe compare except the case used will always be the same...
   *
   * @param left
   * @param right
   * @param useSameCasing
   * @return
   */
  public static int safeCompareStrings( String left, String right, boolean useSameCasing )
  {
    // Both sides are lowercased with the default locale before comparing. Nulls are ordered as in
    // safeCompare.
    if ( useSameCasing )
    {
      if ( left != null )
      {
        left = left.toLowerCase();
      }

      if ( right != null )
      {
        right = right.toLowerCase();
      }
    }

    return safeCompare( left, right );
  } // end of safeCompareStrings

  // -------------------------------------------------------------------------
  /**
   * compares two entries based on their 'compareTo' methohds. This method of
   * course works ONLY on classes that implement this method, such as Date
   * as well. Null entries will be considered smaller...
   *
   * @param left
   * @param right
   * @return
   */
  public static int safeCompare( Comparable left, Comparable right )
  {
    // null sorts before any value and two nulls are equal. Otherwise compareTo decides, so values
    // of unrelated types throw ClassCastException.
    if ( left == null )
    {
      if ( right != null )
      {
        return LESS;
      }
      // this means null equals null, false otherwise...
      return 0;
    }

    // left is not null, so ...
    if ( right == null )
    {
      return GREATER;
    }

    // ok, now no nulls anymore :)
    return left.compareTo( right );
  } // end of compare( Comparable, Comparable )
  
  // -------------------------------------------------------------------------
  /**
   * compares two date strings parsed with the given date format.
   * Null entries will be considered smaller, unparsable entries equal...
   *
   * @param dateFormat
   * @param left
   * @param right
   * @return
   */
  public static int dateCompare( String dateFormat, String left, String right )
  {
    if ( left == null )
    {
      if ( right != null )
      {
        return LESS;
      }
      // this means null equals null, false otherwise...
      return 0;
    }

    // left is not null, so ...
    if ( right == null )
    {
      return GREATER;
    }

    // ok, now no nulls anymore :)
    try
    {
      // A new format per call keeps no state shared between callers. An invalid pattern throws
      // IllegalArgumentException, which is not caught. SimpleDateFormat is lenient by default and
      // ignores text after a parsed date.
      DateFormat format = new SimpleDateFormat( dateFormat );
      Date date1 = format.parse( left );
      Date date2 = format.parse( right );
            
      if ( date1.before( date2 ) )
        return LESS;
      else if ( date1.after( date2 ) )
        return GREATER;
      
      return 0;
    }
    catch ( ParseException p )
    {
      // An unparsable value compares equal to anything.
      return 0;
    }
  } // end of dateCompare
  
  // -------------------------------------------------------------------------
  /**
   * compares two time strings parsed with the given time format.
   * Null entries will be considered smaller, unparsable entries equal...
   *
   * @param timeFormat
   * @param left
   * @param right
   * @return
   */
  public static int timeCompare( String timeFormat, String left, String right )
  {
    if ( left == null )
    {
      if ( right != null )
      {
        return LESS;
      }
      // this means null equals null, false otherwise...
      return 0;
    }

    // left is not null, so ...
    if ( right == null )
    {
      return GREATER;
    }

    // ok, now no nulls anymore :)
    try
    {
      // Same parsing rules as dateCompare.
      DateFormat format = new SimpleDateFormat( timeFormat );
      Date date1 = format.parse( left );
      Date date2 = format.parse( right );
      
      if ( date1.before( date2 ) )
        return LESS;
      else if ( date1.after( date2 ) )
        return GREATER;
      
      return 0;
    }
    catch ( ParseException p )
    {
      return 0;
    }
  } // end of timeCompare

  // -------------------------------------------------------------------------
  /**
   * same as the other compare, but case insensitive when dealing with two
   * strings...
   *
   * @param left
   * @param right
   * @return
   */
  public static int safeCompareCI( Comparable left, Comparable right )
  {
    if ( left == null )
    {
      if ( right != null )
      {
        return LESS;
      }
      // this means null equals null, false otherwise...
      return 0;
    }

    // left is not null, so ...
    if ( right == null )
    {
      return GREATER;
    }

    // ok, now no nulls anymore :)

    // consider string cases
    if ( left instanceof String && right instanceof String )
    {
      // Case is folded only when both values are Strings; mixed types fall through to compareTo.
      return ( (String)left ).toLowerCase().compareTo( ( (String)right ).toLowerCase() );
    }

    // this will be the default behaviour
    return left.compareTo( right );
  } // end of compareCI( Comparable, Comparable )

  // -------------------------------------------------------------------------
  /**
   * same as the other compare, but numeric sorting will be done if
   * both entries are positive numbers...
   *
   * also, if one entry is not a number, it will be considered greater...
   *
   * @param left
   * @param right
   * @return
   */
  public static int safeCompareAsIntegers( String left, String right )
  {
    if ( left == null )
    {
      if ( right != null )
      {
        return LESS;
      }
      // this means null equals null, false otherwise...
      return 0;
    }

    // left is not null, so ...
    if ( right == null )
    {
      return GREATER;
    }

    // ok, now no nulls anymore :)

    // consider string cases
    int nLeft = -1;

    // -1 marks "not a number", so negative numbers are ordered like text, and 0 matches none of
    // the numeric cases below.
    try
    {
      nLeft = Integer.parseInt( left );
    }
    catch ( NumberFormatException e )
    {}

    int nRight = -1;

    try
    {
      nRight = Integer.parseInt( right );
    }
    catch ( NumberFormatException e )
    {}

    // now check...
    if ( ( nLeft < 0 ) && ( nRight > 0 ) )
    {
      // Positive numbers sort before anything else, e.g. "9" before "abc".
      return GREATER;
    }

    if ( ( nLeft > 0 ) && ( nRight < 0 ) )
    {
      return LESS;
    }

    if ( ( nLeft > 0 ) && ( nRight > 0 ) )
    {
      // Both operands are positive, so the difference cannot overflow. "10" against "9" gives 1,
      // where text order would put "10" first.
      return nLeft - nRight;
    }

    // Zero, negative numbers and text fall back to text order.
    return left.compareTo( right );
  } // end of compareInt( Comparable, Comparable )

  // -------------------------------------------------------------------------
  /**
   * replacement for the equals operation on the objects in case one of them is
   * null...
   *
   * @param o1
   * @param o2
   * @return true if the objects are null, or if they want equals...
   */
  public static boolean safeEquals( Object o1, Object o2 )
  {
    if ( o1 == null )
    {
      if ( o2 == null )
      {
        return true;
      }
      return false;
    }
    return o1.equals( o2 );
  } // end of equals( o1, o2 )

  // -------------------------------------------------------------------------
  /**
   * protocol strings to be shortened according to the rules...
   *
   * @param s the string that has to be shortened...
   * @param len the shortening length method
   * @return shortened string if possible to as long as possible
   */
  public static String shorten( String s, int len )
  {
    String[] smallwords
       ={
      "a ", "to ", "of ", "the "
    };
    if ( s == null )
    {
      return ( null );
    }

    // Returning early on blank input also guarantees a non-whitespace character, so the
    // leading-whitespace skips below stop inside the string.
    if ( s.trim().length() == 0 )
    {
      return ( "" );
    }

    if ( len == SHORTEN_NONE )
    {
      return ( s );
    }

    String t = "";
    int i = s.length();

    // Vowels, including y, are dropped except as the first letter of a word. Small words are
    // matched case-insensitively together with their trailing space and skipped. Example: "Number
    // of items" gives "Nmbr itms".
    if ( len == SHORTEN_VOWELS )
    {
      // skip all whitespaces in the front...
      int j;
      for ( j = 0; j < i && Character.isWhitespace( s.charAt( j ) ); j++ );

      // now shorten...
      boolean waswhitespace = true;
      for ( ; j < i; j++ )
      {
        for ( String sw : smallwords )
        {
          int swl = sw.length();
          // The small-word check runs at every position, not only at word starts.
          if ( ( i - j ) >= swl && s.substring( j, j + swl ).compareToIgnoreCase( sw ) == 0 )
          {
            j += swl;
            waswhitespace = true;
          }
        }
        if ( j >= i )
        {
          break;
        }

        int k = (int)s.charAt( j );
        if ( !waswhitespace )
        {
          switch ( k )
          {
            case 'a':
            case 'A':
            case 'e':
            case 'E':
            case 'i':
            case 'I':
            case 'o':
            case 'O':
            case 'u':
            case 'U':
            case 'y':
            case 'Y':
              k = -1;
              break;
            default:
              k = 1;
              break;
          }
          if ( k > 0 )
          {
            t += ( s.charAt( j ) );
          }
        }
        else
        {
          t += ( s.charAt( j ) );
        }

        if ( Character.isWhitespace( s.charAt( j ) ) )
        {
          waswhitespace = true;
        }
        else
        {
          waswhitespace = false;
        }
      }
    }
    else
    {
      // skip all whitespaces in the front...
      int j;
      // Any method other than SHORTEN_NONE and SHORTEN_VOWELS takes initials, e.g. "Number of
      // items" gives "Noi".
      for ( j = 0; j < i && Character.isWhitespace( s.charAt( j ) ); j++ );

      // now shorten..., store the first character
      t += ( s.charAt( j ) );

      for ( ; j < i; j++ )
      {
        for ( ; j < i && !Character.isWhitespace( s.charAt( j ) ); j++ )
        {
          ;
        }
        for ( ; j < i && Character.isWhitespace( s.charAt( j ) ); j++ )
        {
          ;
        }
        if ( j < i )
        {
          t += ( s.charAt( j ) );
        }
      }
    } // end of initial shorten
    return t;
  } // end of shorten( String, len )

   // -------------------------------------------------------------------------
  /**
   * hex printer...
   *
   * @param arr
   * @return
   */
  public static String toHexString( byte[] arr )
  {
    StringBuffer buf = new StringBuffer();
    String hex = null;

    for ( int i = 0; i < arr.length; i++ )
    {
      // Masking with 0xFF avoids sign extension: byte -1 gives "FF", not "FFFFFFFF". Every byte
      // becomes two digits followed by "x": {0x0A, 0xFF} gives "0AxFFx".
      hex = Integer.toHexString( arr[i] & 0xFF ).toUpperCase();

      if ( hex.length() < 2 )
      {
        buf.append( "0" );
      }

      buf.append( hex );
      buf.append( "x" );
    }
    return buf.toString();
  } // end of toHexString( byte[] )

  // ----------------------------------------------------------------------
  /**
   * Converts a byte array to a HEX string.
   *
   * @param bytes byte array to convert to a hex-string
   * @return generated hex string
   */
  private static String convertBytesToHex( byte[] bytes )
  {
    StringBuffer hex = new StringBuffer();

    for ( int i = 0; i < bytes.length; i++ )
    {
      // Each byte is written as the hex of its absolute value, without padding: 5 gives "5", -1
      // gives "1", -128 gives "80". The output length therefore varies.
      hex.append( Integer.toHexString( Math.abs( bytes[i] ) ) );
    }

    return hex.toString();
  } // end of convertBytesToHex

  // --------------------------------------------------------------------------
  /**
   * Returns the MD5 hash for a String (all characters), converted to String.
   *
   * @param s string to generate MD5 hash for.
   * @return MD5 hash of the string.
   */
  public static String getMD5HashForString( String s )
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance( "MD5" );
      md.reset();
      // The UTF-8 bytes are hashed. Any failure, including a null s, returns "".
      md.update( s.getBytes( Charset.forName( "UTF8" ) ) );
      byte[] resultByte = md.digest();
      return convertBytesToHex( resultByte );
    }
    catch ( Exception e )
    {
    }
    return "";
  } // end of getMD5HashForString

  // ----------------------------------------------------------------------
  /**
   * Converts a given String to array of strings based on separator.
   *
   * @param string
   * @param separators
   * @return
   */
  public static String[] parseStringToArray( String string, String separators )
  {
    // sanity check
    if ( ( string == null ) || ( string.length() == 0 ) )
    {
      return ( null );
    }

    String[] arr;

    // parse
    List<String> list = new LinkedList<String>();
    // separators is a set of single characters, not a sequence, and adjacent separators yield no
    // empty tokens: ("a,,b", ",") gives a and b.
    StringTokenizer st = new StringTokenizer( string, separators );
    while ( st.hasMoreElements() )
    {
      list.add( st.nextToken() );
    }

    // no tokens found
    if ( list.isEmpty() )
    {
      // Text made only of separators comes back whole: (",,", ",") gives the single element ",,".
      arr = new String[]
      {
        string
      };
      return ( arr );
    }

    // return
    int n = 0;
    arr = new String[list.size()];
    for ( String s : list )
    {
      arr[n++] = s;
    }

    return ( arr );
  } // end of parseStringToArray

  // -----------------------------------------------------------------------------
  /**
   * remove a set of parts from the end of a source
   *
   * @param source text to strip from end parts
   * @param endParts parts to strip
   * @return source without the endparts
   */
  public static String stripFromEnd( String source, String[] endParts )
  {
    // null check
    if ( ( source == null ) || ( endParts == null ) || ( endParts.length == 0 ) )
    {
      return ( source );
    }

    // search for the end-part and remove it
    for ( String endPart : endParts )
    {
      // Only the first matching entry, in array order, is removed, and only once: ("file.tar.gz",
      // {".gz", ".tar"}) gives "file.tar".
      if ( source.endsWith( endPart ) )
      {
        // strip it
        source = source.substring( 0, source.length() - endPart.length() );
        // return at once
        break;
      } // endif
    }

    // return
    return ( source );
  } // end of stripFromEnd
} // end of StrTools -----------------------------------------------------------
