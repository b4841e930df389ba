package belsatec.types;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RxSettings;

import solmetra.types.CPerson;
import solmetra.typesg.Person;

/**
 * Helper for formatting command lines.
 * 
 * @see CPerson
 */
public class CommandLine
{
    /*
    Options for formatting command strings for DICOM viewers.

    Options consist of two characters:
        1. %
        2. a single option character
    */

    /**
     * Patient's ID as string
     */
    public static final String  OPT_PATIENT_ID = "%P";
    /**
     * Patient's first name as string
     */
    public static final String  OPT_FIRST_NAME = "%F";
    /**
     * Patient's last name as string.
     */
    public static final String  OPT_LAST_NAME  = "%L";
    /**
     * Patient's date of birth as personalized string
     * like {@code dd.MM.yyyy}.
     */
    public static final String  OPT_DATE_OF_BIRTH  = "%D";
    /**
     * Patient's date of birth as integer
     */
    public static final String  OPT_UNFORMATTED_DOB  = "%U";
    /**
     * Name of the file to open with DICOM viewer.
     */
    public static final String  OPT_OUTPUT_FILENAME = "%O";
    /**
     * Patient's other ID
     */
    public static final String  OPT_PATIENT_OTHER_ID = "%I";
    /**
     * Patient's external ID
     */
    public static final String  OPT_PATIENT_EXTERNAL_ID = "%E";
    /**
     * Quoted and space separated list of output files suitable to be used
     * as command line arguments.
     */
    public static final String  OPT_OUTPUT_FILE_LIST = "%S";
    /**
     * Options used to feed Dolphin Imaging launch commands.
     */
    public static final String  OPT_DOLPHIN_FILE_LIST = "%T";
    /**
     * Output folder variable.
     */
    public static final String OPT_OUTPUT_FOLDER = "%V";

    /**
     * Each code must equal the second character of its OPT_ string. Codes that have no constant
     * here are dropped from the output, together with their "%".
     */
    private static final char   I_PCT = '%';
    private static final char   I_ID = 'P';
    private static final char   I_OTHER_ID = 'I';
    private static final char   I_EXTERNAL_ID = 'E';

    private static final char   I_FIRST_NAME = 'F';
    private static final char   I_LAST_NAME = 'L';
    private static final char   I_DOB = 'D';
    private static final char   I_UNFORMATTED_DOB = 'U';
    private static final char   I_OUTPUT_FILENAME = 'O';

    /**
     * Single option code for OPT_OUTPUT_FILE_LIST option.
     */
    private static final char   I_OUTPUT_FILE_LIST = 'S';

    /**
     * Dolphin Imaging specific
     */
    private static final char   I_DOLPHIN_FILE_LIST = 'T';

    private static final String S_PCT = "%";

    private CommandLine()
    {
    }


    /**
     * Formats command line according to this classes established
     * options and alias conventions.
     * <p>
     * This is the same as passing {@code null} for the output 
     * file list to the {@link #formatCommandLine(String, CPerson, String, LinkedList)} 
     * method.
     * 
     * @see #formatCommandLine(String, CPerson, String, LinkedList)
     * @param commandLine Input command line in the format of {@link #OPT_FIRST_NAME}-like options.
     * @param cperson Person whose data is used in the formatting.
     * @param outputFileName Name of the file which is used in place of {@link #OPT_OUTPUT_FILENAME} option/alias.
     * @return Formatted command line as string.
     */
    public static String formatCommandLine(String commandLine, CPerson cperson, String outputFileName)
    {
       return formatCommandLine(commandLine, cperson, outputFileName, null);
    }


    /**
     * Formats command line according to this classes established
     * options and alias conventions.
     *
     * @param commandLine Input command line in the format of {@link #OPT_FIRST_NAME}-like options.
     * @param cperson Person whose data is used in the formatting.
     * @param outputFileName Name of the file which is used in place of {@link #OPT_OUTPUT_FILENAME} option/alias.
     * @param listOfOutputFileNames list of file names for  {@link #OPT_OUTPUT_FILE_LIST}-like options.
     * @return Formatted command line as string.
     */
    public static String formatCommandLine(String commandLine, CPerson cperson, String outputFileName,
                                           LinkedList<String> listOfOutputFileNames)
    {
        // Read once per call and used for every %P.
        int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
        Person person = cperson.getPerson();

        char[] carr = commandLine.toCharArray();
        // Only an initial capacity; the buffer grows if the substitutions are longer.
        StringBuffer sb = new StringBuffer(5 * carr.length);

        int len = carr.length;
        for(int n = 0; n < len; n++)
        {
            // A "%" in the last position is copied as it is, for example "a%" stays "a%".
            if(carr[n] == I_PCT && n < len - 1)
            {
                String str = null;
                char c = carr[n + 1];
                
                // A getter that returns null adds nothing for its option.
                if (c == I_ID)
                    // ID script
                    str = cperson.getDispID(pidUsage);
                
                else if (c == I_OTHER_ID)
                    str = cperson.getPerson().getOtherID();
                
                else if (c == I_EXTERNAL_ID)
                    str = cperson.getPerson().getExternalID();
                
                else if (c == I_FIRST_NAME)
                    str = person.getFirstName();
                
                else if (c == I_LAST_NAME)
                    str = person.getLastName();
                
                else if (c == I_DOB)
                    str = cperson.getBirthDate();
                
                else if (c == I_UNFORMATTED_DOB)
                    str = Integer.toString(person.getDateOfBirth());
                
                else if (c == I_OUTPUT_FILENAME)
                    str = outputFileName;
                
                else if (c == I_OUTPUT_FILE_LIST && listOfOutputFileNames != null)
                {
                    // For example, ["a b","c"] gives "\"a b\" \"c\"" and an empty list gives "". A
                    // null list falls through to the last branch and %S is removed.
                    String t = "";
                    for(String name : listOfOutputFileNames)
                    {
                        t += "\"" + name + "\" ";
                    }
                    
                    if(t.length() > 0)
                        str = t.substring(0, t.length() - 1); // strip out last space
                    else
                        str = t;
                }
                else if (c == I_DOLPHIN_FILE_LIST && listOfOutputFileNames != null)
                {
                    String t = "";
                    // At most three files are used, in the order /FACESCAN, /UPPER_ARCH,
                    // /LOWER_ARCH. For example, ["f","u"] gives /FACESCAN "f" /UPPER_ARCH "u", and
                    // further files are ignored.
                    final String[] dolphin_pars = {"/FACESCAN", "/UPPER_ARCH", "/LOWER_ARCH"};

                    int parc = 0;
                    for(String name : listOfOutputFileNames)
                    {
                        String dp = dolphin_pars[parc++];
                        t += dp + " \"" + name + "\" ";
                        if (parc >= dolphin_pars.length)
                            break;
                    }
                    
                    if (t.length() > 0)
                        // strip out last space
                        str  = t.substring(0, t.length() - 1);
                    else
                        str  = t;
                }
                
                
                else
                {
                    // assume double percentage mark
                    if (c == I_PCT)
                        str = S_PCT;
                }
                
                if(str != null)
                    sb.append(str);
                
                // We processed an extra character from commandLine
                n++;
            }
            
            else
                sb.append(carr[n]);
        }
        
        return sb.toString();
    }

    /**
     * Formats command line according to this classes established
     * options and alias conventions.
     * However returns a list of tokens so that quoted tokens containing spaces stay together.
     *
     * @param commandLine Input command line in the format of {@link #OPT_FIRST_NAME}-like options.
     * @param cperson Person whose data is used in the formatting.
     * @param outputFileName Name of the file which is used in place of {@link #OPT_OUTPUT_FILENAME} option/alias.
     * @param listOfOutputFileNames list of file names for  {@link #OPT_OUTPUT_FILE_LIST}-like options.
     * @return Formatted command line as a list of tokens
     */
    public static LinkedList<String> formatCommandLineAsList(String commandLine, CPerson cperson, String outputFileName,
                                                   LinkedList<String> listOfOutputFileNames)
    {
        // findInLine returns the whole match, so quoted tokens keep their quotes. For example, x
        // "a b" gives [x, "a b"]. An unclosed quote splits on spaces like unquoted text.
        String cmdLine = formatCommandLine(commandLine, cperson, outputFileName, listOfOutputFileNames);
        Scanner sc = new Scanner(cmdLine);
        Pattern pattern = Pattern.compile("\"([^\"]*)\"|(\\S+)");

        LinkedList<String> args = new LinkedList<String>();
        String token;

        while((token = sc.findInLine(pattern)) != null)
        {
            args.add(token);
        }

        sc.close();

        return args;

    }


    /**
     * Under MacOS, auto-detect if the Launch Application Command field is a path to an *.app bundle.
     * If so, add the open command. This removes the need for DICOM viewers to manually add open command
     *      when launching the viewer from Romexis.
     * @param launchCommand Launch command to format
     * @return List of strings which contains the individual string items in the launch command.
     */
    public static List<String> formatLaunchCommand(String launchCommand){

        List<String> launchCommands = new ArrayList<>();
        // The length check guards substring(0,5). Shorter commands, and all commands off macOS,
        // come back as a single element.
        if (RxTools.isMacOS() && launchCommand.length() >= 5){
            String prefix = launchCommand.substring(0,5);
            String suffix = launchCommand.substring((launchCommand.length()-4), launchCommand.length());

            // If the command isn't already prefixed with "open", and if the command ends with ".app", then we should perform the auto-fix
            if (prefix.equalsIgnoreCase("open ") || !suffix.equalsIgnoreCase(".app")){
                // return values are fine
            } else {
                launchCommands.add("open");
                launchCommands.add("-a");
                RxLogWriter.LOG.info("Added terminal command prefix \"open -a\" to launch command: "  + launchCommand);
            }
        }
        launchCommands.add(launchCommand);
        return launchCommands;
    }

}
