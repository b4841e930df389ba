/*
 * Reads a named server constant through an IBaseProxy and treats it as an on/off flag: a positive
 * Integer means enabled, while zero, a negative value or any failure during lookup means disabled.
 */
package vallanix.tools;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

//###############################################
//Checks whether server setting flags are enabled
//###############################################
public class ServerSettingConstants {

    //----------------------------------------------------------------

    public static boolean isServerSettingEnabled( IBaseProxy baseProxy, String key )
    {
        boolean result = false;
        try
        {
            Integer settingEnabled = (Integer)baseProxy.getServerConstants( key );
            // A null or non-Integer value throws inside the try, and the catch turns it into a
            // logged false.
            if( settingEnabled.intValue() > 0 )
                result = true;
        }
        catch( Exception e )
        {
            RxLogWriter.LOG.info( "Could not check for setting \"" + key + "\" enabled--marking disabled: " + e.toString() );
            result = false;
        }
        return result;
    }

    //----------------------------------------------------------------
}
//###############################################
