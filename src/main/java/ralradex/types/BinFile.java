/*
 * Keeps a file name and loads the whole file into memory through FileTools.readAsBytes, keeping
 * the bytes. getAsInputStream reads the file only on first use and then streams from the kept
 * array. getData returns null until a read has happened.
 */
package ralradex.types;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import ralradex.tools.FileTools;

public class BinFile implements Serializable {

    private String m_FileName;
    private byte[] m_Data;

    public BinFile(String fileName) {
        m_FileName = fileName;
    }

    public byte[] readFile() throws FileNotFoundException, IOException, Exception {
        m_Data = FileTools.readAsBytes(m_FileName);
        return m_Data;
    }

    public String getName() {
        return m_FileName;
    }

    public byte[] getData() {
        return m_Data;
    }

    public InputStream getAsInputStream() throws FileNotFoundException, IOException, Exception {
        if (m_Data == null) {
            readFile();
        }
        ByteArrayInputStream bis = null;
        bis = new ByteArrayInputStream(m_Data);
        return bis;
    }
}
