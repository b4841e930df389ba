/*
 * Reads and writes license data as encrypted lines of the form "number=value", mapping each number
 * to a field of a CLicense with its modules and features. Encryption and decryption run on a
 * helper thread joined to the calling thread by a pipe. read and isOldLicenseFile parse lines as
 * the decrypter produces them, while write prints into the pipe and the encrypter thread fills the
 * target stream. After the encrypted block, write appends a plain readable summary whose lines
 * start with a semicolon. The license last read or written is kept in m_CLicense, which print and
 * printPlain use.
 */
package obrera.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.Optional;

import obrera.types.CLicense;
import obrera.types.CModule;
import obrera.types.FeatureCode;
import obrera.types.LicenseConstants;
import obrera.typesg.Feature;
import obrera.typesg.License;
import obrera.typesg.Module;
import obrera.typesg.OrderNumber;

public class LicenseFile implements Serializable
{
private static final long serialVersionUID = 1L;

private File m_File;

private CLicense m_CLicense;

private static final char DELIM_EQUAL = '=';

private static final String DELIM_EOF = "EOF";

private static final String LINEBREAK = "\r\n";

/**
 * Key used by read, and by write for licenses of version 5 or later.
 */
private byte[] key5 = { 0, 0, 0, 0, 0, 0, 0 };

/**
 * When set by the stream constructor, write sends its output here instead of to m_File, which then
 * stays null.
 */
Optional<OutputStream> alternativeOutputStream = Optional.empty();

/**
 * Set from the encrypter thread's uncaught-exception handler and checked by write after join;
 * volatile so the value written by the other thread is seen.
 */
private volatile Throwable encrypterException;

public LicenseFile(File file)
{
m_File = file;
}

public LicenseFile(OutputStream os)
{
alternativeOutputStream = Optional.of(os);
}

/**
 * Each call replaces m_CLicense with a new empty license and fills it line by line; errors are
 * printed rather than thrown, so a failed read returns whatever fields were parsed before the
 * failure.
 */
public CLicense read()
{

License license = new License();
LinkedList<CModule> modules = new LinkedList<CModule>();
m_CLicense = new CLicense(license, modules);

try
{
// The pipe holds at most 4096 bytes, so the decrypter blocks until this thread reads; writer and
// reader must run on separate threads or the pipe would fill and stall.
PipedInputStream in = new PipedInputStream(4096);
PipedOutputStream out = new PipedOutputStream(in);

Thread decrypterThread = new Thread(new Runnable()
{
@Override
public void run()
{
try (FileInputStream fis = new FileInputStream(m_File))
{
// read from file (decrypt) and write to streams
Encrypter ch = new Encrypter(key5);
ch.decrypt(fis, out);
} catch (FileNotFoundException e)
{
e.printStackTrace();
} catch (IOException e)
{
e.printStackTrace();
} catch (Exception e)
{
e.printStackTrace();
}
}
});

// Started before reading so that readLine has a producer feeding the pipe.
decrypterThread.start();

// Read each line from the input stream...
BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

String line;
while( (line = br.readLine()) != null)
{
// Parsing stops at the first line beginning with EOF, which print writes, so anything after it is
// ignored.
if (line.startsWith(DELIM_EOF)) break;
if (line.equals("")) continue; // empty lines
parseValue(line, m_CLicense);
}

} catch (IOException ex)
{
ex.printStackTrace();
} catch (Exception ex)
{
ex.printStackTrace();
}

return m_CLicense;
}

/**
 * Checks whether the file, decrypted with the legacy key, declares a license version of 4 or lower.
 */
public boolean isOldLicenseFile()
{
try
{
PipedInputStream in = new PipedInputStream(4096);
PipedOutputStream out = new PipedOutputStream(in);

Thread decrypterThread = new Thread(new Runnable()
{
@Override
public void run()
{
try (FileInputStream fis = new FileInputStream(m_File))
{
// Licenses below version 5 use this separate key, the same one write uses for them.
byte[] key2 = { 0, 0, 0, 0, 0, 0, 0 };
Encrypter ch = new Encrypter(key2);
ch.decrypt(fis, out);
} catch (Exception e)
{
}
}
});

decrypterThread.start();

// Read each line from the input stream...
BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

String line;
while( (line = br.readLine()) != null)
{
if (line.startsWith(DELIM_EOF)) break;
if (line.equals("")) continue; // empty lines

// Same split as parseValue, but both sides must be integers; other lines are skipped.
int sep = line.indexOf(DELIM_EQUAL);
if (sep <= 0) continue;

String key = line.substring(0, sep);
String value = line.substring(sep + 1);

int keyNumber;
int valueNumber;
try
{
keyNumber = Integer.parseInt(key);
valueNumber = Integer.parseInt(value);
} catch (NumberFormatException e)
{
continue;
}
// Key 16 holds the version: "16=4" returns true at once, while "16=5" is skipped and the scan goes
// on to the EOF marker or end of stream.
if (keyNumber == 16 && valueNumber <= 4)
{
return true;
}
}

return false;
} catch (IOException e)
{
// A read failure counts as not an old file.
return false;
}
}

/**
 * Steps must run in this order: start the encrypter, print the encrypted lines, close the pipe,
 * join, rethrow any encrypter failure, then append the plain summary to the same stream and close
 * it.
 */
public void write(CLicense clicense) throws Exception
{
m_CLicense = clicense;

OutputStream os;
if (alternativeOutputStream.isPresent())
{
os = alternativeOutputStream.get();
}
else
{
os = new FileOutputStream(m_File);
}

try
{
// Default-size pipe; the encrypter thread drains it while print fills it.
PipedInputStream in = new PipedInputStream();
PipedOutputStream out = new PipedOutputStream(in);

encrypterException = null;
Thread encrypterThread = new Thread(new Runnable()
{
@Override
public void run()
{
try
{
// The key follows the license version, matching the keys isOldLicenseFile and read decrypt with.
if (clicense.getVersion() < 5)
{
new Encrypter(new byte[] { 0, 0, 0, 0, 0, 0, 0 }).encrypt(in, os);
}
else
{
new Encrypter(key5).encrypt(in, os);
}
} catch (Exception e)
{
e.printStackTrace();
// Rethrown unchecked so the thread ends abnormally and the handler below records the cause.
throw new RuntimeException(e);
}
}
}, "Encrypter Thread");
encrypterThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
{
@Override
public void uncaughtException(Thread t, Throwable e)
{
System.err.println(getClass().getSimpleName() + "::write()"
+ "Thread " + t + " terminated due Exception!");
encrypterException = e;
}
});
encrypterThread.start();

PrintStream ps = new PrintStream(out, false, "UTF-8"); // Autoflush off
this.print(ps);
ps.flush();
// Closing the PrintStream closes the pipe's write end, which is how the encrypter sees end of
// input; without it the join below would wait forever.
ps.close();

// just wait for encrypter thread to finish
encrypterThread.join();
// join returns even if the encrypter failed, so the recorded cause is rethrown here before the
// summary is added.
if (encrypterException != null)
{
throw new RuntimeException(encrypterException);
}

os.flush();

// The summary is written unencrypted after the encrypted bytes.
PrintStream ps2 = new PrintStream(os, false, "UTF-8");
printPlain(ps2);
ps2.flush();
ps2.close();

} catch (Exception ex)
{
ex.printStackTrace();
// Only file output is removed on failure; an alternative stream keeps what was written. The
// exception is rethrown after cleanup.
if (m_File != null)
{
System.err.println("Caught exception when writing license file => deleting created file");
m_File.delete();
}
throw ex;
} finally
{
if (os != null)
{
os.close();
}
}
}

/**
 * The line is split at its first '=', so "2=A=B" sets the name to "A=B"; lines with no '=' or
 * starting with '=', lines whose key is not an integer, and unknown keys are ignored.
 */
private void parseValue(String line, CLicense clicense)
{
int sep = line.indexOf(DELIM_EQUAL);
if (sep <= 0) return;

String key = line.substring(0, sep);
String value = line.substring(sep + 1);

int keyNumber;
try
{
keyNumber = Integer.parseInt(key);
} catch (NumberFormatException e)
{
return;
}

try
{
// Keys 16 and 15 are tested separately; they match no branch of the chain below, so it is
// unaffected.
if (keyNumber == 16) clicense.getLicense().setVersion(Integer.parseInt(value));
if (keyNumber == 15) clicense.getLicense().setSoftwareID(Integer.parseInt(value));

if (keyNumber == 1)
clicense.getLicense().setLicenseID(Integer.parseInt(value));
else if (keyNumber == 2)
clicense.getLicense().setName(value);
else if (keyNumber == 3)
clicense.getLicense().setEmail(value);
else if (keyNumber == 4)
clicense.getLicense().setDealer(value);
else if (keyNumber == 14)
clicense.getLicense().setCountry(value);
else if (keyNumber == 5)
clicense.getLicense().setExpiryDate(Integer.parseInt(value));
else if (keyNumber == 6)
clicense.getLicense().setNumberUsers(Integer.parseInt(value));
else if (keyNumber == 7)
clicense.getLicense().setComments(value);
else if (keyNumber == 19)
{
OrderNumber on = new OrderNumber();
on.setOrderNumber(value);
clicense.addOrderNumber(on);
}

else if (keyNumber == 18)
clicense.setUniqueID(value);
else if (keyNumber == 20)
clicense.getLicense().setCreationDate(Integer.parseInt(value));
else if (keyNumber == 21)
clicense.getLicense().setCreationTime(Integer.parseInt(value));
else if (keyNumber == 22)
clicense.setCreatedAsDemoLicense(Boolean.parseBoolean(value));

else if (keyNumber == 9)
{
// Key 9 opens a new module; keys 10, 12 and 17 apply to the most recently opened one, so they must
// follow a 9 line, as print writes them.
CModule module = new CModule();
module.getModule().setModuleCode(Integer.parseInt(value));
clicense.getModules().addLast(module);
}
else if (keyNumber == 10)
{
CModule module = clicense.getModules().getLast();
module.getModule().setNumberUsers(Integer.parseInt(value));
}
else if (keyNumber == 12)
{
CModule module = clicense.getModules().getLast();
Feature feature = new Feature();
feature.setFeatureCode(Integer.parseInt(value));
module.addFeature(feature);
}
else if (keyNumber == 17)
{
CModule module = clicense.getModules().getLast();
module.getModule().setExpiryDate(Integer.parseInt(value));
}
else if (keyNumber == 23)
{
clicense.getLicense().setExternalID(value);
}
} catch (Exception e)
{
System.out.println("LicenseFile:parseValue:" + e);
e.printStackTrace(System.out);
}
}

/*
 * print license info to the stream
 * 
 * this data is encrypted!
 */
private void print(PrintStream ps)
{
// Writes the lines parseValue reads back, with the version after the comments and all modules
// last, each module's own lines followed by its feature lines.
License license = m_CLicense.getLicense();

ps.print(15);
ps.print(DELIM_EQUAL);
ps.print(license.getSoftwareID());
ps.print(LINEBREAK);

ps.print(1);
ps.print(DELIM_EQUAL);
ps.print(license.getLicenseID());
ps.print(LINEBREAK);

for (OrderNumber on : m_CLicense.getOrderNumbers())
{
ps.print(19);
ps.print(DELIM_EQUAL);
ps.print(on.getOrderNumber());
ps.print(LINEBREAK);
}

ps.print(2);
ps.print(DELIM_EQUAL);
ps.print(license.getName());
ps.print(LINEBREAK);

ps.print(3);
ps.print(DELIM_EQUAL);
ps.print(license.getEmail());
ps.print(LINEBREAK);

ps.print(4);
ps.print(DELIM_EQUAL);
ps.print(license.getDealer());
ps.print(LINEBREAK);

ps.print(14);
ps.print(DELIM_EQUAL);
ps.print(license.getCountry());
ps.print(LINEBREAK);

ps.print(5);
ps.print(DELIM_EQUAL);
ps.print(license.getExpiryDate());
ps.print(LINEBREAK);

// User count is written only for versions below 5; printPlain shows it under the same condition.
if (license.getVersion() < 5)
{
ps.print(6);
ps.print(DELIM_EQUAL);
ps.print(license.getNumberUsers());
ps.print(LINEBREAK);
}

ps.print(7);
ps.print(DELIM_EQUAL);
ps.print(license.getComments());
ps.print(LINEBREAK);

ps.print(16);
ps.print(DELIM_EQUAL);
ps.print(license.getVersion());
ps.print(LINEBREAK);

String externalID = license.getExternalID();
if (externalID != null && !externalID.isEmpty())
{
ps.print(23);
ps.print(DELIM_EQUAL);
ps.print(externalID);
ps.print(LINEBREAK);
}

// Optional entries are left out when null, empty, not positive or false; on read those fields keep
// whatever a new License or CLicense holds.
if (m_CLicense.getUniqueID() != null)
{
ps.print(18);
ps.print(DELIM_EQUAL);
ps.print(m_CLicense.getUniqueID());
ps.print(LINEBREAK);
}
if (license.getCreationDate() > 0)
{
ps.print(20);
ps.print(DELIM_EQUAL);
ps.print(license.getCreationDate());
ps.print(LINEBREAK);
}
if (license.getCreationTime() > 0)
{
ps.print(21);
ps.print(DELIM_EQUAL);
ps.print(license.getCreationTime());
ps.print(LINEBREAK);
}

if (m_CLicense.getCreatedAsDemoLicense())
{
ps.print(22);
ps.print(DELIM_EQUAL);
ps.print(Boolean.toString(m_CLicense.getCreatedAsDemoLicense()));
ps.print(LINEBREAK);
}

// modules
LinkedList<CModule> cmodules = m_CLicense.getModules();
for (CModule cmodule : cmodules)
{
Module module = cmodule.getModule();

// module code
ps.print(9);
ps.print(DELIM_EQUAL);
ps.print(module.getModuleCode());
ps.print(LINEBREAK);

// number users
ps.print(10);
ps.print(DELIM_EQUAL);
ps.print(module.getNumberUsers());
ps.print(LINEBREAK);

ps.print(17);
ps.print(DELIM_EQUAL);
ps.print(module.getExpiryDate());
ps.print(LINEBREAK);

// features
LinkedList<Feature> features = cmodule.getFeatures();
for (Feature feature : features)
{
// feature code
ps.print(12);
ps.print(DELIM_EQUAL);
ps.print(feature.getFeatureCode());
ps.print(LINEBREAK);
}
}

// The end marker is written twice; read stops at the first.
ps.print(DELIM_EOF);
ps.print(LINEBREAK);
ps.print(DELIM_EOF);
ps.print(LINEBREAK);
}

/**
 * Prints a readable summary of the license, its modules and features.
 */
private void printPlain(PrintStream out)
{
// Every summary line begins with a newline then ';'. The serial comes from SerialConverter: ID 42
// gives digits 0000042, digit sum 6, product of non-zero digits 8, check number (42+6+8) mod 31 =
// 25, so "RXS0000042P"; an ID of zero or less throws and aborts write.
out.append("\n;" + "License for " + LicenseConstants.SOFTWARE_ARRAY[m_CLicense.getLicense().getSoftwareID()]);
out.append("\n;" + "License serial number: " + SerialConverter.licenseIDToSerial(m_CLicense.getLicenseID()));
// Versions up to 6 show the license number, and versions below 5 also the first order number, left
// empty when the list has none.
if (m_CLicense.getVersion() <= 6)
{
out.append("\n;License number: ");
out.append(String.valueOf(m_CLicense.getLicense().getLicenseID()));
if (m_CLicense.getVersion() < 5)
{
String orderNumber = "";
try
{
orderNumber = m_CLicense.getOrderNumbers().getFirst().getOrderNumber();
} catch (Exception e)
{
System.err.println(getClass().getCanonicalName() + "::printPlain: License does not have order number!");
}
out.append("\n;Order Number: ");
out.append(orderNumber);
}
}
String externalID = m_CLicense.getLicense().getExternalID();
if (externalID != null && !externalID.isEmpty())
{
out.append("\n;ExternalID: ");
out.append(externalID);
}
out.append("\n;Licensed to: ");
out.append(m_CLicense.getLicense().getName());

if (m_CLicense.getVersion() < 5)
{
out.append("\n;Number of users: ");
out.append(String.valueOf(m_CLicense.getLicense().getNumberUsers()));
}

out.append("\n;Expiry date: ");
out.append("" + m_CLicense.getLicense().getExpiryDate());

out.append("\n;Version: ");
out.append("" + m_CLicense.getLicense().getVersion());

// modules
LinkedList<CModule> cmodules = m_CLicense.getModules();
for (CModule cmodule : cmodules)
{
Module module = cmodule.getModule();

// module name:
out.append("\n;");
// A failure looking up the module name is not caught here, unlike the feature names below, which
// skip unknown codes.
out.append(FeatureCode.fromInt(module.getModuleCode()).toString());

// number of users
if (module.getNumberUsers() > 0)
{
out.append("(");
out.append(String.valueOf(module.getNumberUsers()));
out.append(")");
}
if (module.getExpiryDate() > 0)
{
out.append(": ");
out.append(String.valueOf(module.getExpiryDate()));
}

// features
LinkedList<Feature> features = cmodule.getFeatures();
for (Feature feature : features)
{
String featureName;
try
{
featureName = FeatureCode.fromInt(feature.getFeatureCode()).toString();
out.append("\n;");
out.append(featureName);
out.append("(");
// Each feature line shows its module's user count.
out.append(String.valueOf(module.getNumberUsers()));
out.append(")");
} catch (IllegalArgumentException e)
{
System.err.println("Could not print feature name: " + feature.getFeatureCode());
}
}
}
}

}
