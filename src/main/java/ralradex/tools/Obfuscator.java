/*
 * Provides a symmetric XOR stream codec over a fixed 256-byte key plus zip helpers, and combines
 * them to store byte arrays on disk zipped then XORed and to load them back. Crypt wraps an
 * OutputStream and Decrypt an InputStream. Each keeps a running key position, so data must be
 * decoded from the same start and in the same order it was encoded. saveZippedCryptedFile puts
 * data into one "data" zip entry and writes it through Crypt; getCryptedFileAsByteArray reads
 * through Decrypt and unzips on request. Most failures are logged or ignored and surface as a null
 * or -1 result.
 */
package ralradex.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

// Some easy ways to conceal coding information in plain sight...
public class Obfuscator {

    //==========================================================================================
    // get crpyt key
    //==========================================================================================
    public static byte[] getKey() {
        // A fixed start value and recurrence yield the same 256 bytes on every call. Both Crypt
        // and Decrypt default to this key, so files written by one decode with the other; changing
        // the values breaks decoding of files written earlier.
        byte[] key = new byte[256];
        int x = 777;
        for(int i=0; i < key.length; i++ ) {
           key[i] = (byte)x;
           x = (((x * 123) % 2431) + 1);
        }
        return key;
    }
    
    //==========================================================================================
    // Crypt Class 
    //==========================================================================================
    public static class Crypt extends FilterOutputStream {

        /**
         * Key position advances once per byte processed by this instance; the byte used is the
         * position modulo the key length, so the key repeats every m_KeyLen bytes.
         */
        private byte[] m_Key;
        private int m_KeyIndex;
        private int m_KeyLen;
               
        public Crypt(final OutputStream out) {
            this(out,getKey());
        }
        
        public Crypt(final OutputStream out,final byte[] k)
        {
            super(out);
            m_Key = k;
            m_KeyIndex = 0;
            // An empty key gives length 0, and the modulo in write then throws
            // ArithmeticException.
            m_KeyLen = m_Key.length;
        }

        @Override
        public void write(final byte[] b) throws IOException {
            this.write(b,0,b.length);
        }

        @Override
        public void write(final byte[] b,int off,int len) throws IOException {
            // XORs into a new buffer, leaving the caller's array unchanged. Because the position
            // carries over, writing 3 bytes and then 2 uses key positions 0–2 and 3–4, exactly
            // like one 5-byte write.
            final byte[] t = new byte[len];
            for(int i=0; i < len; i++)
            {
                t[i] = (byte)( b[off+i] ^ m_Key[(m_KeyIndex++) % m_KeyLen] );
            }
            this.out.write(t, 0, len );
        }
        
        @Override
        public void write(final int b) throws IOException {
            // Routes through the array write so single bytes advance the key position the same
            // way.
            this.write( new byte[]{(byte)b}, 0, 1);
        }
    }
    
    //==========================================================================================
    // Decrypt Class
    //==========================================================================================
    public static class Decrypt extends FilterInputStream {

        private byte[] m_Key;
        private int m_KeyIndex;
        private int m_KeyLen;

        public Decrypt(final InputStream in) {
            this(in, getKey());
        }

        public Decrypt(final InputStream in, final byte[] k) {
            super(in);
            m_Key = k;
            m_KeyIndex = 0;
            m_KeyLen = m_Key.length;
        }

        @Override
        public int read() throws IOException {
            final byte[] b = new byte[]{0};
            final int n = read(b,0,1);
            // Maps the signed byte to 0–255, for example -1 to 255 and -128 to 128, keeping -1
            // free to mean end of stream.
            return n < 1 ? -1 : ( b[0] < 0 ? 256+b[0] : b[0]);
        }

        @Override
        public int read(final byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            // Decodes in place in the caller's buffer, and only the n bytes actually read. At end
            // of stream n is -1, so the loop does nothing and the key position stays put.
            final int n= in.read(b,off,len);
            for(int i=0;i< n;i++)
            {    b[off + i] = (byte) (b[off + i] ^ m_Key[(m_KeyIndex++) % m_KeyLen]); }
            return n;
        }
    }

    //==========================================================================================
    //  get CrpytedFileAsByteArray
    //==========================================================================================
    public static byte[] getCryptedFileAsByteArray(final String filename) {
        return getCryptedFileAsByteArray(filename, false);
    }

    //==========================================================================================
    //  get CrpytedFileAsByteArray
    //==========================================================================================
    public static byte[] getCryptedFileAsByteArray(final String filename, final boolean tryToUnzip) {

        // A null name or missing file yields null without touching the disk further.
        if (filename == null) {
            return null;
        }

        final File f = new File(filename);
        if (!f.exists()) {
            return null;
        }

        byte[] stlBytes = null;
        try {
            InputStream in = new FileInputStream(f);

            /////////////////////
            in = new Decrypt(in);
            /////////////////////

            stlBytes = new byte[(int) f.length()];
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so the loop keeps going until the buffer,
            // sized to the file length, is full or the stream ends.
            while (offset < stlBytes.length && (numRead = in.read(stlBytes, offset, stlBytes.length - offset)) >= 0) {
                offset += numRead;
            }
            if (offset < stlBytes.length) {
            }
            in.close();
            in = null;
        } catch (final IOException e) {

        }

        // The result is replaced only when unzipping yields more than one byte; otherwise the
        // decoded bytes come back as they are, so files saved without zipping still load. Any
        // unzip exception is ignored.
        if (tryToUnzip) {
        try {
            final long startTime = System.nanoTime();
            InputStream in = new ByteArrayInputStream(stlBytes);
            final byte[] stlBytesUnzipped = unzipStream(in);
            if (stlBytesUnzipped != null && stlBytesUnzipped.length > 1) {
                stlBytes=stlBytesUnzipped;
                final long elapsed = (System.nanoTime() - startTime) / 1000000;
                RxLogWriter.LOG.debug("getCryptedFileAsByteArray: unzipped in " + elapsed + " ms");
            }
            in.close();
            in = null;
        } catch (final Exception e) {
        }
        }
        return stlBytes;
    }
    
    //==========================================================================================
    //  save ZippedCryptedFile
    //==========================================================================================
    public static long saveZippedCryptedFile(final byte[] data, final String fileName) {
        byte[] voxBytesZipped = null;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // One entry named "data" at compression level 9; unzipStream reads back exactly this
            // first entry.
            final ZipEntry zipentry   = new ZipEntry("data");
            final ZipOutputStream zipOut = new ZipOutputStream(baos);
            zipOut.setLevel(9);
            zipOut.setMethod(ZipOutputStream.DEFLATED);
            zipOut.putNextEntry(zipentry);
            zipOut.write(data);
            zipOut.close();
            voxBytesZipped = baos.toByteArray();
        } catch (final Exception e) {
            RxLogWriter.LOG.catching(e);
        }

        try {
            OutputStream fos = new FileOutputStream(fileName);
            ///////////////////
            fos = new Obfuscator.Crypt(fos);
            ///////////////////
            fos.write(voxBytesZipped);
            fos.flush();
            fos.close();
        } catch (final Exception e) {
            RxLogWriter.LOG.catching(e);
            return -1L;
        }
        // XOR keeps the length, so the zipped length equals the number of bytes written to the
        // file. -1 means writing failed.
        return (long)voxBytesZipped.length;
    }
    
    //==========================================================================================
    // is ZippedStream
    //==========================================================================================
    public static boolean isZippedStream(final InputStream is) {
        // Reads from the given stream and consumes its header bytes, so the caller must reset or
        // reopen the stream before reading its data. Returns true only when a first entry is
        // found.
        ZipEntry   zipentry = null;
        try {
            final ZipInputStream zipIn   = new ZipInputStream(is);
            zipentry= zipIn.getNextEntry();
        } catch (final IOException e) {
        }
        if (zipentry != null) {
            return true;
        }
        return false;
    }

    //==========================================================================================
    // unzip Stream
    //==========================================================================================
    public static byte[] unzipStream(final InputStream is) {
        long startTime = System.nanoTime();
        byte[] voxBytesUnzipped = null;
        try {
            final ZipInputStream zipIn   = new ZipInputStream(is);
            final ZipEntry       zipentry= zipIn.getNextEntry();
            if (zipentry != null) {                
                // Only the first entry's bytes are returned; further entries are ignored. Null
                // means there was no entry or an error occurred.
                voxBytesUnzipped = IOUtils.toByteArray(zipIn);
                long elapsed = (System.nanoTime()-startTime)/1000000;
                RxLogWriter.LOG.debug("Obfuscator::unzipStream in " + elapsed + " ms, bytes: " + voxBytesUnzipped.length);
            }
        } catch (final Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        return voxBytesUnzipped;
    }

    //==========================================================================================
    //  zip Stream
    //==========================================================================================
    public static byte[] zipStream(final InputStream is) {            
        byte[] voxBytesZipped = null;
        byte[] data = null;    
        try {            
            // Loads the whole stream into memory before zipping; a read failure gives null.
            data = IOUtils.toByteArray(is);
            voxBytesZipped = zipData(data);            
        } catch (final IOException e1) {
            RxLogWriter.LOG.error(e1);
        }
        return voxBytesZipped;
    }

    //==========================================================================================
    // zip Data
    //==========================================================================================
    public static byte[] zipData(final byte[] data) {
        // Same single-entry layout as saveZippedCryptedFile, so unzipStream reverses it; any
        // failure returns null.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final long startTime=System.nanoTime();
        byte[] dataZipped = null;
        try {            
            final ZipEntry zipentry = new ZipEntry("data");
            final ZipOutputStream zipOut = new ZipOutputStream(baos);
            zipOut.setLevel(9);
            zipOut.setMethod(ZipOutputStream.DEFLATED);
            zipOut.putNextEntry(zipentry);
            zipOut.write(data);
            zipOut.close();
            dataZipped = baos.toByteArray();       
            long l= (System.nanoTime()-startTime)/1000000;
        } catch (final Exception e) {
            RxLogWriter.LOG.catching(e);
            dataZipped=null;
        }
        return dataZipped;
    }
            
}
