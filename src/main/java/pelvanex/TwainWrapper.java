/*
 * Java front end to a native TWAIN library reached through JNI. A static initializer loads the
 * library once and records success in a flag shared by all instances. init then checks that the
 * native side initializes and that its major version matches, and only after that should source
 * selection and acquisition run. Each public method calls a native binding and turns a failure
 * status into an Exception whose message comes from throwPmTwainErr; acquisitions return the name
 * of the file the native side wrote.
 */
package pelvanex;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RomexisVersion;

public class
    TwainWrapper
{

    //----------------------------------------------------------
    //---- PUBLIC

    public final static int STATUS_OK = 1;
    /**
     * Status codes compared directly with native return values, so they must keep the numbers the
     * native side uses. throwPmTwainErr has messages only for codes 2, 3 and 5 to 13, so
     * STATUS_OK, STATUS_VERSION_CONFLICT and any unknown code make it return without throwing.
     */
    public final static int STATUS_PMLIB_NOT_LOADED = 2;
    public final static int STATUS_TWAINLIB_NOT_LOADED = 3;
    public final static int STATUS_VERSION_CONFLICT = 4;
    public final static int STATUS_CREATE_WINDOW_FAILED = 5;
    public final static int STATUS_OPEN_DSM_FAILED = 6;
    public final static int STATUS_DISPLAY_UI_FAILED = 7;
    public final static int STATUS_OPEN_DSOURCE_FAILED = 8;
    public final static int STATUS_GET_IMAGE_INFO_FAILED = 9;
    public final static int STATUS_COMPRESSSION_NOT_SUPPORTED = 10;
    public final static int STATUS_UNSUPPORTED_BIT_COUNT = 11;
    public final static int STATUS_TRANSFER_ABORTED = 12;
    public final static int STATUS_TRANSFER_FAILED = 13;

    /**
     * Only the major number is compared in init; the minor number appears only in the conflict
     * message.
     */
    public final static int LIB_VERSION_MAJOR = 1;
    public final static int LIB_VERSION_MINOR = 4;

    /**
     * Values for the preferredFormat argument of acquire and acquireStudy, passed unchanged to
     * native code.
     */
    public final static int FORMAT_TIFF = 0;
    public final static int FORMAT_JPEG = 1;
    public final static int FORMAT_BMP = 2;

    /**
     * Determines whether twain library is loaded or not.
     *
     */
    private static boolean m_IsLoaded = false;

    //----------------------------------------------------------
    //---- PRIVATE

    private static final String LIB_PMTWAIN = "PmTwainJ";

    private static final String LIB_PMTWAIN_64 = "PmTwainJ_64";

    //----------------------------------------------------------
    //---- INITIALIZERS

    static
    //----------------------------------------------------------

    {
        String libName = LIB_PMTWAIN;
        String jvmCmd = RxTools.getCanonicalPathToJavaCmd( true );

        // TODO it is a hack to assume that we happen to use 64 bit dll
        // if we find no local java executable... improve detection
        if ( RxTools.is64bitWindowsProcess() && jvmCmd == null ) {
            // The 64-bit name is used only when the process is 64-bit Windows and no path to the
            // Java command was found; every other case loads the plain name.
            libName = LIB_PMTWAIN_64;
        }
        try {
            RxLogWriter.LOG.info( "Loading library " + libName, false );
            // System.loadLibrary maps the base name to the platform file name, such as
            // PmTwainJ.dll on Windows, and searches java.library.path. Only UnsatisfiedLinkError
            // is caught, which leaves the flag false; any other error thrown here fails class
            // initialization.
            System.loadLibrary( libName );
            m_IsLoaded = true;
        } catch ( final UnsatisfiedLinkError e ) {
            RxLogWriter.LOG.info( "Failed to load library " + libName, false );
        }
    }

    //----------------------------------------------------------
    public static boolean
        isLoaded()
    //----------------------------------------------------------

    {
        // True only after a successful load, and false again once init fails.
        return m_IsLoaded;
    }

    public
        TwainWrapper()
    {

    }

    //----------------------------------------------------------
    public void
        init()
        throws Exception
    //----------------------------------------------------------

    {
        // m_IsLoaded is cleared in both failure branches below, and only the static initializer
        // ever sets it true. A failed load or a failed earlier init therefore ends here with an
        // exception.
        if ( !m_IsLoaded )
            throw new Exception( "TWAIN library is not loaded" );

        // Out-parameter filled by the native Initialize; the conflict message reads element 0 as
        // the major version and element 1 as the minor version.
        int[] libVersion = new int[]{ 0, 0, 0, 0 };
        RomexisVersion rxVersion = new RomexisVersion();

        int status = Initialize( rxVersion.getMajor(), rxVersion.getMinor(), libVersion );
        if ( status != STATUS_OK ) {
            String msg = "Failed to initialize TWAIN library";
            RxLogWriter.LOG.info( msg, false );
            // Clearing the static flag disables every instance: later init, selectSource and
            // setSource calls throw the not-loaded exception instead of calling native code again.
            m_IsLoaded = false;
            throw new Exception( msg );
        }

        // A library reporting 2.0 against the required 1.4 is rejected, while 1.0 or 1.9 passes.
        if ( libVersion[0] != LIB_VERSION_MAJOR ) {
            String msg = "Version Conflict. " + "Library version is: " + libVersion[0] + "."
                         + libVersion[1] + " " + "Required version: " + LIB_VERSION_MAJOR + "."
                         + LIB_VERSION_MINOR;
            RxLogWriter.LOG.info( msg, false );
            m_IsLoaded = false;
            throw new Exception( msg );
        }
    }

    //----------------------------------------------------------
    public void
        selectSource()
        throws Exception
    //----------------------------------------------------------

    {
        if ( !m_IsLoaded )
            throw new Exception( "TWAIN library is not loaded" );
        // selectSource and setSource check only the returned code; for codes without a message,
        // throwPmTwainErr returns and the call completes normally.
        int ret = SelectSource();
        if ( ret != STATUS_OK ) {
            throwPmTwainErr( ret );
        }
    }

    //----------------------------------------------------------
    public void
        setSource( String sourceName )
        throws Exception
    //----------------------------------------------------------

    {
        if ( !m_IsLoaded )
            throw new Exception( "TWAIN library is not loaded" );
        // The source name goes to native code exactly as given.
        int ret = SetSource( sourceName );
        if ( ret != STATUS_OK ) {
            throwPmTwainErr( ret );
        }
    }

    //----------------------------------------------------------
    public String
        acquire( int preferredFormat, int nPatientID )
        throws Exception
    //----------------------------------------------------------

    {
        // One-element out-parameter through which native code reports why no file name came back.
        // acquire does not check m_IsLoaded, so if the library failed to load, the native call
        // throws UnsatisfiedLinkError.
        int[] status = new int[]{ 0 };
        final String fileName = AcquireAndSave( preferredFormat, status, nPatientID );
        // A null file name signals failure. If the reported status has no message, throwPmTwainErr
        // returns and null goes back to the caller, so callers must still handle null.
        if ( fileName == null ) {
            throwPmTwainErr( status[0] );
        }
        return fileName;
    }
    
    //----------------------------------------------------------
    public String
        acquireStudy( int preferredFormat, int nPatientID, int nStudyOrder )
        throws Exception
    //----------------------------------------------------------

    {
        int[] status = new int[]{ 0 };
        // Same contract as acquire, with the study order passed through to native code.
        final String fileName = AcquireForStudy( preferredFormat, status, nPatientID, nStudyOrder );
        if ( fileName == null ) {
            throwPmTwainErr( status[0] );
        }
        return fileName;
    }

    //----------------------------------------------------------
    public String
        getSourceNames()
        throws Exception
    //----------------------------------------------------------

    {
        int[] status = new int[]{ 0 };
        // The status array is not handed to GetSourceNames. A null result therefore reaches
        // throwPmTwainErr with 0, which has no message, and null is returned.
        final String fileName = GetSourceNames();
        if ( fileName == null ) {
            throwPmTwainErr( status[0] );
        }
        return fileName;
    }

    //----------------------------------------------------------
    private void
        throwPmTwainErr( int code )
        throws Exception
    //----------------------------------------------------------

    {
        // Maps a status code to a message, logs it prefixed with ResImg.T_TWAIN_ERROR, and throws.
        // Because msg stays null for unlisted codes, callers continue without an exception.
        String msg = null;
        switch ( code ) {
        case STATUS_PMLIB_NOT_LOADED:
            msg = "Failed to load library PmTwainJ";
            break;
        case STATUS_TWAINLIB_NOT_LOADED:
            msg = "Failed to load TWAIN library";
            break;
        case STATUS_CREATE_WINDOW_FAILED:
            msg = "Failed to create a window for TWAIN";
            break;
        case STATUS_OPEN_DSM_FAILED:
            msg = "Failed to open TWAIN data source manager";
            break;
        case STATUS_DISPLAY_UI_FAILED:
            msg = "Failed to display user interface";
            break;
        case STATUS_OPEN_DSOURCE_FAILED:
            msg = "Failed to open TWAIN default data source";
            break;
        case STATUS_GET_IMAGE_INFO_FAILED:
            msg = "Unable to obtain image information (acquire)";
            break;
        case STATUS_COMPRESSSION_NOT_SUPPORTED:
            msg = "Only uncompressed images are supported currently";
            break;
        case STATUS_UNSUPPORTED_BIT_COUNT:
            msg = "Unsupported bit count. 8,16 or 24 bits per pixel are supported currently";
            break;
        case STATUS_TRANSFER_ABORTED:
            msg = "User aborted transfer or failure (acquire)";
            break;
        case STATUS_TRANSFER_FAILED:
            msg = "Could not save image to file";
            break;
        }

        if ( msg != null ) {
            RxLogWriter.LOG.info( ResImg.T_TWAIN_ERROR + " " + msg, true );

            throw new Exception( msg );
        }
    }

    //---------------------------------------------------------
    //---- JNI-BINDINGS
    //----------------------------------------------------------
    private native int
        Initialize(
                    int majorVersion,
                    int minorVersion,
                    int[] libVersion );

    //----------------------------------------------------------
    private native int
        SelectSource();

    //----------------------------------------------------------
    private native String
        AcquireAndSave( int preferredFormat, int[] status, int nPatientID );
    
    //----------------------------------------------------------
    private native String
        AcquireForStudy( int preferredFormat, int[] status, int nPatientID, int nStudyOrder );

    //----------------------------------------------------------
    private native String
        GetSourceNames();

    //----------------------------------------------------------
    private native int
        SetSource( String sourceName );

    //---------------------------------------------------------
    //---- TEST
    //----------------------------------------------------------
    public static void
        main( String[] args )
    //----------------------------------------------------------

    {
        // Manual test: loads and checks the library, then acquires a TIFF with patient ID -1 and
        // logs the file name. Any Throwable, including link errors from native calls, is logged
        // rather than rethrown.
        TwainWrapper twwr = new TwainWrapper();
        try {
            twwr.init();
            String filename = twwr.acquire( FORMAT_TIFF, -1 );
            RxLogWriter.LOG.debug( "File: " + filename );
        } catch ( Throwable e ) {
            RxLogWriter.LOG.debug( e );
        }

    }
}
