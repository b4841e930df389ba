/*
 * Records the result for one file: a status code taken from the constants below, the source and
 * output paths, a message, and sizes and checksums before and after. create sets the path, code
 * and message, and toString prints the code, sizes and paths.
 */
package ralradex.tools;

import java.io.File;

final class STATUS
{
  public final static int STATUS_OK = 0;
  public final static int STATUS_FAILED_READ = 1;
  public final static int STATUS_FAILED_WRITE = 2;
  public final static int STATUS_FAILED_COMPRESS = 3;
  public final static int STATUS_FAILED_CRYPT = 4;
  public final static int STATUS_FAILED_ALREADY_EXISTS = 5;
  public final static int STATUS_FAILED_VERIFY = 6;

  /**
   * Defaults to STATUS_OK, so a record that is never assigned a code reads as success.
   */
  public int status = STATUS_OK;

  public String file = null;
  public String file_output = null;
  public String message = null;

  public long filesize_original;
  public long filesize_final;
  public long checksum_original;
  public long checksum_final;

  /**
   * f must not be null; sizes and checksums stay 0 and file_output stays null until assigned.
   */
  public static STATUS create(File f, int stat, String msg)
  {
    STATUS s = new STATUS();
    s.file = f.getAbsolutePath();
    s.status = stat;
    s.message = msg;
    return s;
  }

  @Override
  public String toString()
  {
    // The message and both checksums are left out of this text.
    String str = String.format("status:%d\t bytes_original:%d\t bytes final:%d\t from:%s\t to: %s", status, filesize_original, filesize_final, file, file_output);
    return str;
  }
}
