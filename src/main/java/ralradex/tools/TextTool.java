package ralradex.tools;

public class TextTool 
{
  /**
   * removes whitespace; if the text contains "0x" separators, they are removed
   * and single character groups are padded with a leading zero
   */
  public static String convertRFIDInCaseofHexAndWhitespace( String text ) 
  {
    text = text.replaceAll( "\\s", "" );
    
    if ( text.contains( "0x" ) )
    {
      String result = "";
      // With whitespace gone, "0x1 0xAB" becomes "0x10xAB", which splits into "", "1" and "AB",
      // giving "01AB".
      String[] rfids = text.split( "0x" );
      
      for ( String s : rfids )
      {
        if ( s.length() == 1 )
          result += ( "0" + s );
        else result += s;
      }
      
      return result;
    }
    
    return text;
  }
  
  public static String removeNonAlphanumerics( String text )
  {
    // Only ASCII letters and digits remain.
    String rfid = text.replaceAll("[^A-Za-z0-9]", "");
    return rfid;
  }
}
