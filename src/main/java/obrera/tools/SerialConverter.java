package obrera.tools;

/**
 * A serial is "RXS", the license ID zero-padded to 7 digits, and one check character, 11
 * characters in all.
 */
public class SerialConverter
{

public static final String LICENSE_PREFIX = "RXS";

private static final int PREFIX_LEN = LICENSE_PREFIX.length();

static final int MAX_ID_LEN = 7;

static final int SERIAL_LEN = PREFIX_LEN + MAX_ID_LEN + 1;

/** Modulus used to derive the check character. */
private static final int CHECK_CHAR_DIVIDER = 31;

/**
 * Converts a license ID into a serial number.
 * 
 * @param licenseID
 *            the license ID to be converted
 * @return the serial number as String
 * @throws IllegalArgumentException
 *             if the given licenseID is not positive or too long
 */
public static String licenseIDToSerial(int licenseID) throws IllegalArgumentException
{
if (licenseID <= 0) throw new IllegalArgumentException("Invalid license ID");
String licenseIdFormat = "%0" + MAX_ID_LEN + "d";

String newSerial = LICENSE_PREFIX + String.format(licenseIdFormat, licenseID) + calculateCheckChar(licenseID);
// IDs above 9999999 format to more than 7 digits and are rejected here.
if (newSerial.length() != SERIAL_LEN) throw new IllegalArgumentException("Invalid license ID");
return newSerial;
}

public static int serialToLicenseID(String serial) throws IllegalArgumentException
{
if (serial.length() != SERIAL_LEN) throw new IllegalArgumentException("Invalid length");
if (!serial.substring(0, PREFIX_LEN).equals(LICENSE_PREFIX)) throw new IllegalArgumentException("Invalid prefix");
int licenseID = parseLicenseID(serial);
char checkChar = parseCheckChar(serial);
char checkChar2 = calculateCheckChar(licenseID);
// The check character must match the one computed from the parsed ID.
if (checkChar == checkChar2) return licenseID;
else throw new IllegalArgumentException("Invalid serial");
}

/**
 * Calculates the checksum char for the given license id.
 * 
 * @param licenseID
 *            license Id to be checked
 * @return the check character as 0-9|A-U
 */
private static char calculateCheckChar(int licenseID)
{
// Example for ID 1234567: digit sum 28, product 5040, so the total is 1234567+28+5040=1239635.
// That mod 31 is 7, giving serial RXS12345677.
int[] numArr = new int[MAX_ID_LEN];
int divider = 10;
int tmp_licID = licenseID;
for (int i = 1; i < MAX_ID_LEN + 1; i++)
{
final int num = tmp_licID % divider;
numArr[MAX_ID_LEN - i] = num;
tmp_licID = tmp_licID / divider;
}
int product = 1;
int sum = 0;
for (int i = 0; i < MAX_ID_LEN; i++)
{
// Zero digits are skipped so that they do not zero the product.
if (numArr[i] > 0)
{
product = product * numArr[i];
}
sum += numArr[i];
}
sum = licenseID + sum + product;
int checkNum = sum % CHECK_CHAR_DIVIDER;
// checkNum lies in 0..30, mapping to '0'-'9' and then 'A'-'U'.
if (checkNum < 10)
{
return (char) ('0' + checkNum);
}
else
{
return (char) ('A' + checkNum - 10);
}
}

/**
 * Parses the int value.
 * 
 * @param serial
 *            the full serial number
 * @return the int value of the serial
 * @throws IllegalArgumentException
 *             if the ID part is not a number
 */
private static int parseLicenseID(String serial) throws IllegalArgumentException
{
try
{
return Integer.valueOf(serial.substring(PREFIX_LEN, SERIAL_LEN - 1));
} catch (Exception e)
{
throw new IllegalArgumentException("Invalid serial number");
}
}

private static char parseCheckChar(String serial)
{
return serial.charAt(SERIAL_LEN - 1);
}

}
