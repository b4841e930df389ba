/*
 * Runs the cdrtools programs cdrecord and mkisofs.exe as child processes to read the inserted
 * disc's type, build an ISO image from a folder, burn that image and list SCSI devices. init
 * copies the tool files from the base proxy into a cdrtools folder under the system temp directory
 * and sets m_cdrFolder. Every command path is built from m_cdrFolder, so init must succeed before
 * checkDisk, makeIsoImage or burnImageToCD are called. Inherited settings (m_scsiBus, m_enableLog,
 * m_volumeID, m_folderToBurn, m_burnSpeed, m_bCrossPlatform) shape the arguments. Each process's
 * output is read line by line, logged and, where needed, matched with regular expressions to
 * derive the result.
 */
package belsatec.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

public class WinBurner extends RxBurner
{
    protected WinBurner(IBaseProxy baseProxy)
    {
        super(baseProxy);
    }

    @Override
    public boolean init()
    {
        // Resets the inherited cancel flag on every init, before the tools are reloaded.
        m_cancel = false;
        return loadBurnerFiles();
    }


    /**
     * Fetches each file name from the proxy under "tools/cdrtools/" and writes the content under
     * the same name into the temp folder. Returns true only if every file was written. Returns
     * false for a null or empty name list, or as soon as any fetch or write throws; files already
     * written stay on disk.
     */
    private boolean loadBurnerFiles()
    {
        boolean ok = false;

        try
        {
            LinkedList<String> filenames = m_BaseProxy.getBurnerFileNames();
            if(filenames == null || filenames.size() == 0)
            {
                RxLogWriter.LOG.info("RxBurner: loadBurnerFiles(): Could not find burner files");
                return false;
            }

            // The temp directory is joined without adding a separator, so the property value must
            // already end in one; the trailing File.separator lets tool names be appended
            // directly.
            m_cdrFolder = System.getProperty("java.io.tmpdir") + "cdrtools" + File.separator;
            File fCDRFolder = new File(m_cdrFolder);
            // The boolean result of mkdirs is ignored; it is also false when the folder already
            // exists.
            fCDRFolder.mkdirs();

            final boolean readOnly = false;

            for(String name : filenames)
            {
                byte[] content = m_BaseProxy.getSysFile("tools/cdrtools/", name);
                FileTools.writeByteArr(m_cdrFolder + name, content, readOnly);
            }
            ok = true;
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.error("RxBurner: loadBurnerFiles(): Error: ", e);
        }

        return ok;
    }


    /**
     * Runs cdrecord -minfo and scans its output. The type comes from the "Mounted media type" line
     * and emptiness from the "disk status" line. A CD or DVD that is not reported empty is reduced
     * to 0, while type 3 is kept even when the disc is not empty.
     */
    @Override
    public int checkDisk()
    {
        //returns 0 if no empty disk, 1 if CD, 2 if DVD, 3 if DVD+RW
        int type = 0;
        boolean empty = false;
        boolean erasable = false;

        try
        {
            // The counter only rises on idle polls with a 100 ms sleep each, so 900 of them allow
            // about 90 seconds without output before the process is destroyed.
            final int MAX_RETRIES = 900;

            int n = 0;

            // Starts with the executable and -minfo, then adds one slot each for dev= and -v so
            // the array is exactly filled; with a configured bus and logging on it holds cdrecord,
            // dev=…, -v, -minfo.
            int cmdParamCount = 2;

            // A null bus or "AUTOMATIC" leaves out the dev= argument.
            boolean deviceConfigured = (m_scsiBus != null && !m_scsiBus.equals("AUTOMATIC"));

            if (deviceConfigured)
                cmdParamCount++;

            if (m_enableLog)
                cmdParamCount++;


            String[] startCmdCDR = new String[cmdParamCount];
            startCmdCDR[n++] = m_cdrFolder + "cdrecord";

            if (deviceConfigured)
                startCmdCDR[n++] = "dev=" + m_scsiBus;

            if (m_enableLog)
                startCmdCDR[n++] = "-v";

            startCmdCDR[n++] = "-minfo";


            ProcessBuilder launcher = new ProcessBuilder();
            launcher.command(startCmdCDR);
            // Merging stderr into stdout means only one stream has to be drained, and error lines
            // are matched and logged too.
            launcher.redirectErrorStream(true);

            Process pCDR = launcher.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(pCDR.getInputStream()));

            String line = null;
            int exitValue = -1;
            int timeCounter = 0;
            boolean finished = false;

            // poll the output until the process has exited
            while(true)
            {
                line = null;
                // ready() keeps the loop from blocking in readLine while no data is waiting, so it
                // can fall through to the exit check.
                if(reader.ready())
                {
                    line = "CD-INFO  |  " + reader.readLine();
                }

                if(line != null)
                {
                    // Order matters: "DVD+RW" also matches DVD[+-]?, so the DVD+RW test must come
                    // before the general DVD test. A later media line overwrites an earlier
                    // result.
                    if(line.matches(".*Mounted media type:.*CD.*"))
                        type = 1;
                    else if(line.matches(".*Mounted media type:.*DVD[+]RW.*"))
                        type = 3;
                    else if(line.matches(".*Mounted media type:.*DVD[+-]?.*"))
                        type = 2;

                    // Case-sensitive match; any line containing "disk status:" followed by "empty"
                    // marks the disc as blank.
                    if(line.matches(".*disk status:.*empty.*"))
                        empty = true;

                    if(line.matches(".*Disk Is erasable.*"))
                        erasable = true;

                    if(m_enableLog)
                        RxLogWriter.LOG.info(line);

                    RxLogWriter.LOG.debug(line);
                }
                else
                {
                    try
                    {
                        // exitValue() throws IllegalThreadStateException while the process is
                        // still running, and that catch is what makes the loop wait. The exit is
                        // only checked when no output is ready, so pending lines are read first.
                        exitValue = pCDR.exitValue();
                        finished = true;
                    }
                    catch(Throwable e)
                    {
                        Thread.sleep(100);
                        // timeCounter is never reset, so idle polls add up over the whole run.
                        if(++timeCounter >= MAX_RETRIES)
                        {
                            RxLogWriter.LOG.info("CD-INFO | Taking too long, stuck? Destroying process.");
                            pCDR.destroy();
                            type = 3; // if we are stuck assume it is DVD+RW
                            break;
                        }
                    }
                }

                if(finished)
                    break;
            }
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.error("RxBurner: checkDisk(): Error: ", e);
            RxLogWriter.LOG.catching(e);
        }

        // Also applied after an exception. For example, a CD whose status is not empty goes from 1
        // to 0, while a timeout's forced 3 is returned unchanged.
        if(type != 3 && !empty)
            type = 0;

        RxLogWriter.LOG.info("CD-INFO  | Return type: " + type);

        return type;
    }


    /**
     * Runs mkisofs.exe to build targetIsoName from m_folderToBurn. Returns 4 on exit code 0 and 6
     * when the output reports no space left on device, whatever the exit code. Returns 5
     * otherwise, including when launching or reading throws.
     */
    @Override
    public int makeIsoImage(String targetIsoName)
    {
        int iRet = 5;

        try
        {
            ArrayList<String> cmdParams = new ArrayList<String>();
            cmdParams.add(m_cdrFolder + "mkisofs.exe");
            cmdParams.add("-U");
            // The volume ID is joined to -V as a single argument, with no space.
            cmdParams.add("-V" + m_volumeID);

            if(m_bCrossPlatform)
            {
                cmdParams.add("-hfs");
                cmdParams.add("-input-hfs-charset");
                cmdParams.add("utf-8");
            }

            cmdParams.add("-o");
            cmdParams.add(targetIsoName);
            cmdParams.add("-RJ");
            cmdParams.add(changeFilenameSeparators(m_folderToBurn));

            ProcessBuilder launcher = new ProcessBuilder();
            launcher.command(cmdParams.toArray(new String[0]));
            // The working directory is the tools folder, so relative paths resolve against it.
            launcher.directory(new File(m_cdrFolder));
            launcher.redirectErrorStream(true);

            Process pImg = launcher.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(pImg.getInputStream()));
            String line;
            // Reads until the merged stream closes, so by the time waitFor is reached the pipe is
            // drained and cannot stall the process.
            while ((line = reader.readLine()) != null)
            {
                if(line.matches(".*mkisofs: No space left on device.*"))
                    iRet = 6; //file is too big for image

                if(m_enableLog)
                    RxLogWriter.LOG.info("ISO-IMAGE  |  " + line);
                else
                    RxLogWriter.LOG.debug(line);
            }

            reader.close();

            pImg.waitFor();

            int exitValue = pImg.exitValue();
            if(iRet != 6)
            {
                if(exitValue == 0)
                    iRet = 4;
                else
                    iRet = 5;
            }
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.error("RxBurner: makeIsoImage(): Error: ", e);
            RxLogWriter.LOG.catching(e);
        }

        return iRet;
    }

    /**
     * Burns m_cdrFolder + "temp.iso" with cdrecord in SAO mode and ejects the disc afterwards, so
     * makeIsoImage must have been given that same path. Returns true only when the exit code is 0;
     * any exception gives false.
     */
    @Override
    public boolean burnImageToCD()
    {
        boolean ok = false;

        try
        {
            List<String> startCmdCDR = new ArrayList<String>();


            startCmdCDR.add(m_cdrFolder + "cdrecord");
            startCmdCDR.add("fs=6m");

            boolean deviceConfigured = (m_scsiBus != null && !m_scsiBus.equals("AUTOMATIC"));

            if(deviceConfigured)
                startCmdCDR.add("dev=" + m_scsiBus);

            startCmdCDR.add("gracetime=0");
            startCmdCDR.add("-sao");
            startCmdCDR.add("driveropts=burnfree");

            if(m_enableLog)
                startCmdCDR.add("-v");

            startCmdCDR.add("-eject");

            // A speed is added only when m_burnSpeed holds a non-negative value, and 0 is raised
            // to 1. So 0 gives speed=1, 8 gives speed=8, and -1 or no value leaves the argument
            // out.
            if (m_burnSpeed.isPresent() && m_burnSpeed.getAsInt() >= 0)
            {
                int speed = m_burnSpeed.getAsInt();
                if (speed == 0)
                    speed = 1;
                
                startCmdCDR.add("speed="+speed);
            }

            startCmdCDR.add(changeFilenameSeparators(m_cdrFolder + "temp.iso"));

            // This string is used only for the log line. The list is what goes to ProcessBuilder,
            // so arguments containing spaces stay whole.
            String startCmdString = "";
            for (String line : startCmdCDR)
                startCmdString += line + " ";

            RxLogWriter.LOG.info(this.getClass().getSimpleName() + "::burnImageToCD: CD-BURN | Burning with command " + startCmdString);

            ProcessBuilder launcher = new ProcessBuilder();
            launcher.command(startCmdCDR);
            launcher.redirectErrorStream(true);

            Process pCDR = launcher.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(pCDR.getInputStream()));

            String line = null;
            int exitValue = -1;
            boolean finished = false;

            // poll the output until the process has exited
            while(true)
            {
                line = null;
                if(reader.ready())
                {
                    line = "CD-BURN  |  " + reader.readLine();
                }

                if(line != null)
                {
                    if(m_enableLog)
                        RxLogWriter.LOG.info(line);
                    else
                        RxLogWriter.LOG.debug(line);
                }
                else
                {
                    // Unlike checkDisk there is no retry limit; the loop waits for as long as
                    // cdrecord runs.
                    try
                    {
                        exitValue = pCDR.exitValue();
                        finished = true;
                    }
                    catch(Throwable e)
                    {
                        Thread.sleep(100);
                    }
                }

                if(finished)
                    break;
            }

            // Success depends on the exit code alone; the output text is only logged.
            if(exitValue == 0)
                ok = true;
            else
                ok = false;

        }
        catch (Exception e)
        {
            RxLogWriter.LOG.info(this.getClass().getSimpleName() + "::burnImageToCD(): Caught exception");
            RxLogWriter.LOG.catching(e);
            RxLogWriter.LOG.catching(e);
        }

        return ok;
    }



    /**
     * Calls init itself, runs cdrecord -scanbus, and keeps the lines that look like device
     * entries. cleanUp runs in finally on every path. init's result is not checked; if starting
     * the process throws, the empty list is returned.
     */
    @Override
    public LinkedList<String> getCDRDevices()
    {
        LinkedList<String> scsiDevices = new LinkedList<String>();

        try
        {
            init(); // copies the system cdrtools to the Temp directory

            int CMD_PARAMS_CD = 2;
            final String CDR_EXECUTABLE = m_cdrFolder + "cdrecord";
            final String COMMAND = "-scanbus";

            String[] startCmdCDR = new String[CMD_PARAMS_CD];
            startCmdCDR[0] = CDR_EXECUTABLE;
            startCmdCDR[1] = COMMAND;

            ProcessBuilder launcher = new ProcessBuilder();
            // stderr is not merged here, so only stdout lines are collected and parsed.
            launcher.command(startCmdCDR);

            Process pCDR = launcher.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(pCDR.getInputStream()));

            String line = null;

            LinkedList<String> output = new LinkedList<String>();
            while ((line = reader.readLine()) != null)
            {
                RxLogWriter.LOG.debug(line);
                output.add(line);
            }

            reader.close();

            pCDR.waitFor();

            scsiDevices = parseScanBusOutput(output);

            RxLogWriter.LOG.info("RxBurner: Found following SCSI-devices: ");
            for(String s: scsiDevices)
            {
                RxLogWriter.LOG.info(s);
            }
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.error("RxBurner: getCDRDevices(): Error: ", e);
        }

        finally
        {
            cleanUp();
        }

        return scsiDevices;
    }


    /**
     * Keeps trimmed lines that start with a digit and pass isValidScsiDevice. For example, "0,0,0
     * 0) 'VENDOR' 'MODEL'" is kept, "0,1,0  1) *" is dropped, and a header starting with a letter
     * is dropped.
     */
    private LinkedList<String> parseScanBusOutput(LinkedList<String>output)
    {
        LinkedList<String> scsiDeviceStrings = new LinkedList<String>();

        for(String line : output)
        {
            String newLine = line.trim();
            if(newLine.length() > 0)
            {
                Character c = newLine.charAt(0);
                if(Character.isDigit(c) && isValidScsiDevice(newLine))
                  scsiDeviceStrings.add(newLine);
            }
        }

        return scsiDeviceStrings;
    }


    /**
     * Looks only at the text after the first ')'. The line is valid unless that text starts with
     * "*" or "HOST ADAPTOR" (case-sensitive), and a line without ')' is invalid; "0,0,0 0) *"
     * gives false.
     */
    private boolean isValidScsiDevice(String line)
    {
        boolean isValid = false;

        final String notAccepted[] = {"*", "HOST ADAPTOR"};

        int beginIndex = line.indexOf(")");
        if(beginIndex >= 0)
        {
            String endLine = line.substring(beginIndex + 1);
            endLine = endLine.trim();

            boolean tagFound = false;

            for(int i = 0; i < notAccepted.length; i++)
            {
                if(endLine.startsWith(notAccepted[i]))
                {
                    tagFound = true;
                    break;
                }
            }

            if(tagFound)
            {
                isValid = false;
                return isValid;
            }
            else
            {
                isValid = true;
                return isValid;
            }
        }

        return isValid;
    }

}
