/*
 * Static debugging helpers that write timestamped messages, point lists, stack positions and
 * elapsed times to the shared RxLogWriter.LOG logger, and dump or reload arrays and string lists
 * through files. The static m_enabled flag gates print(String), printTrace and the timer methods;
 * the point printer and every file helper ignore it. All timer methods share the one static
 * m_startTime, so timerStart or timerRestart must run before timerPrint reports a real interval.
 * Files from writeToFile(String, short[]) hold ints in Java object-stream form, which both
 * readFromFile array overloads read back.
 */
package ralradex.tools;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import org.apache.logging.log4j.Level;

/**
 * Debug functionality for application development (e.g. timers, debug
 * printing).
 *
 */
public class RxDebug {
    private RxDebug() {
    }

    /**
     * Nothing in this class sets it false, so the gated methods always log.
     */
    private static Boolean m_enabled = true;

    public static void enableDebug() {
        m_enabled = true;
    }

    /**
     * Print text with time stamp. This is very useful to determine the time of
     * important events and during interactive process. Writes to the debug log.
     *
     * @param print text to be printed
     */
    public static void print(String print) {
        if (!m_enabled) {
            return;
        }

        // A message "load" logged at 14:03:07.045 becomes "Debug 14:03:07:045 :  load"; a new
        // formatter per call means no SimpleDateFormat is shared between threads.
        final String DATE_FORMAT_NOW = "HH:mm:ss:SSS";

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);

        RxLogWriter.LOG.debug("Debug " + sdf.format(cal.getTime()) + " :  " + print);
    }

    /**
     * Print polygon data (Debug).
     */
    public static void print(LinkedList<Point> points) {

        // Each point becomes its own DEBUG record, e.g. " (1, 2)" then " (3, 4)", followed by a
        // record holding only a newline.
        for (Point p : points) {
            RxLogWriter.LOG.printf(Level.DEBUG, " (%d, %d)", p.x, p.y);
        }
        RxLogWriter.LOG.printf(Level.DEBUG, "\n");
    }

    /**
     * Print current code position by throwing and catching an exception to the
     * log.
     */
    public static void printTrace() {
        if (!m_enabled) {
            return;
        }

        try {
            // The stack trace starts in this method, so the caller's position is the next frame
            // down.
            throw new Exception("DEBUG");
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    // Measure time frame.
    private static long m_startTime;

    /**
     * start main timer.
     */
    public static void timerStart() {
        if (!m_enabled) {
            return;
        }

        // System.nanoTime has an arbitrary origin, so this value only means something as the base
        // of a difference.
        m_startTime = System.nanoTime();
    }

    public static void timerPrint(String msg) {
        if (!m_enabled) {
            return;
        }

        // Until timerStart runs, m_startTime is 0 and this difference is not an interval.
        long elapsed = System.nanoTime() - m_startTime;

        // Integer division truncates, so 2,999,999 ns reports 2 ms.
        long ms = elapsed / 1000000;

        RxLogWriter.LOG.debug(msg + ": elapsed " + ms + " ms");
    }

    public static void timerPrint() {
        timerPrint("DebugTimer");
    }

    public static void timerRestart() {
        timerRestart("DebugTimer");
    }

    public static void timerRestart(String msg) {
        if (!m_enabled) {
            return;
        }
        // The old interval is printed before the reset, so the logging time counts in neither
        // interval.
        timerPrint(msg);
        m_startTime = System.nanoTime();
    }

    /**
     * Dump the array to a file.
     *
     * @param data
     * @param file
     */
    public static void dumpArray(final int[] data, final String file, String desc) {

        PrintWriter out = null;
        try {
            // PrintWriter(String) creates or truncates the file; if it cannot be opened,
            // FileNotFoundException ends the method with no output. desc must not be null, and an
            // empty desc drops both markers.
            out = new PrintWriter(file);
            if (!desc.isEmpty()) {
                out.println("-BEGIN- " + desc);
            }
            for (int i = 0; i < data.length; i++) {
                // Values get a trailing comma and no line break, so {1, 2} with desc "x" gives
                // "-BEGIN- x" then "1,2,-END- x" on one line.
                out.print(data[i] + ",");
            }
            if (!desc.isEmpty()) {
                out.println("-END- " + desc);
            }
        } catch (IOException e) {
            return;
        } finally {
            if (out != null) {
                // Closing flushes the buffered text; PrintWriter writes report errors through a
                // flag, not IOException.
                out.close();
            }
        }
    }

    /**
     * Dump the array to a file.
     *
     * @param data
     * @param file
     */
    public static void dumpArray(final short[] data, final String file, String desc) {

        PrintWriter out = null;
        try {
            out = new PrintWriter(file);
            if (!desc.isEmpty()) {
                out.println("-BEGIN- " + desc);
            }
            for (int i = 0; i < data.length; i++) {
                out.print(data[i] + ",");
            }
            if (!desc.isEmpty()) {
                out.println("-END- " + desc);
            }
        } catch (IOException e) {
            return;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Dump the 2Darray to a file.
     *
     * @param data
     * @param file
     */
    public static void dumpArray(final short[][] data, final String file) {

        PrintWriter out = null;
        try {
            out = new PrintWriter(file);
            // One row per line with a trailing comma, e.g. {{1, 2}, {3}} gives "1,2," and "3,";
            // rows may differ in length.
            for (int i = 0; i < data.length; i++) {
                short[] d = data[i];
                for (int j = 0; j < d.length; j++) {
                    out.print(d[j] + ",");
                }
                out.println();
            }
        } catch (IOException e) {
            return;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Write to file -- DEBUG
     *
     * @param filename
     * @param buffer
     */
    public static void writeToFile(String filename, int[] buffer) {
        FileOutputStream out = null;
        try {
            RxLogWriter.LOG.debug("writeToFile: " + filename + " buf.length: " + buffer.length);
            out = new FileOutputStream(filename);

            for (int i = 0; i < buffer.length; i++) {
                // FileOutputStream.write(int) keeps only the low 8 bits, so 300 is stored as 44,
                // one byte per int, not the object-stream form readFromFile expects.
                out.write(buffer[i]);
            }
        } catch (IOException e) {
            RxLogWriter.LOG.catching(e);
        }
        // Kept outside the write block so a stream that opened is still closed after a write
        // failure; errors while closing are ignored.
        try {
            if (out != null) {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
        }

    }

    /**
     * Write to file -- DEBUG
     *
     * @param filename
     * @param buffer
     */
    public static void writeToFile(String filename, byte[] buffer) {
        FileOutputStream out = null;
        try {
            RxLogWriter.LOG.debug("writeToFile: " + filename + " buf.length: " + buffer.length);
            out = new FileOutputStream(filename);

            out.write(buffer);

        } catch (IOException e) {
            RxLogWriter.LOG.catching(e);
        }
        try {
            if (out != null) {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
        }

    }

    /**
     * Write to file -- DEBUG
     *
     * @param filename
     * @param buffer
     */
    public static void writeToFile(String filename, short[] buffer) {
        ObjectOutputStream out = null;
        try {
            RxLogWriter.LOG.debug("writeToFile: " + filename + " length: " + buffer.length);
            // A stream header comes first and each short is widened and stored as a 4-byte int,
            // the form both readFromFile array overloads read.
            out = new ObjectOutputStream(new FileOutputStream(filename));
            for (int i = 0; i < buffer.length; i++) {
                out.writeInt(buffer[i]);
            }
        } catch (IOException e) {
            RxLogWriter.LOG.catching(e);
        }
        try {
            if (out != null) {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * read from file -- DEBUG
     *
     * @param filename
     * @param buffer
     */
    public static void readFromFile(String filename, int[] buffer) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(filename));
            for (int i = 0; i < buffer.length; i++) {
                // Reads exactly buffer.length values; a shorter file raises EOFException, which is
                // logged and leaves the remaining slots unchanged.
                buffer[i] = in.readInt();
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }

    }

    /**
     * Read from file -- DEBUG
     *
     * @param filename
     * @param buffer
     */
    public static void readFromFile(String filename, short[] buffer) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(filename));
            for (int i = 0; i < buffer.length; i++) {
                // The cast wraps values outside the short range, e.g. 70000 becomes 4464; values
                // written from a short[] always fit.
                buffer[i] = (short) in.readInt();
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }

    }

    /**
     * String
     *
     * @param filename
     * @param pData
     */
    public static void writeToFile(String filename, java.util.ArrayList<String> pData) {
        BufferedWriter out;
        try {
            out = new BufferedWriter(new FileWriter(filename));

            // Strings are written back to back, so ["a", "b"] becomes "ab"; entries need their own
            // line breaks to come back separately from readFromFile(String).
            for (String s : pData) {
                out.write(s);
            }
            out.flush();
            out.close();
        } catch (IOException e) {
            RxLogWriter.LOG.catching(e);
        }

    }

    public static java.util.ArrayList<String> readFromFile(String filename) {
        BufferedReader in;
        // Created before opening, so a missing file yields an empty list and a read error part-way
        // returns the lines read so far.
        java.util.ArrayList<String> pData = new java.util.ArrayList<String>();

        try {

            in = new BufferedReader(new FileReader(filename));

            String line = new String();
            while ((line = in.readLine()) != null) {
                pData.add(line);
            }
            in.close();

        } catch (IOException ex) {
            RxLogWriter.LOG.catching(ex);
        }

        return pData;

    }
}
