package solmetra.model_3d_loading;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the header lines of a PLY file as they stand in the file (from "ply" to "end_header"),
 * comments included; the PLY reader of the served jply 0.2.0 does not hand them out.
 */
class PlyHeader {

	private PlyHeader() {
	}

	/**
	 * The header lines of the PLY data in fileBytes, or, when there are none, of the file at
	 * filePath. The header is ASCII in every PLY format; reading stops after "end_header".
	 */
	static List<String> readRawHeaders(byte[] fileBytes, String filePath) throws IOException {
		// Non-empty bytes take priority. The file is opened only when the bytes are null or empty,
		// and try-with-resources closes either stream.
		try (InputStream in = (fileBytes != null && fileBytes.length > 0)
				? new ByteArrayInputStream(fileBytes)
				: new BufferedInputStream(new FileInputStream(filePath))) {
			List<String> lines = new ArrayList<String>();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\n') {
					// Trimming drops the '\r' of CRLF lines, so "end_header" still matches.
					String s = new String(line.toByteArray(), StandardCharsets.US_ASCII).trim();
					line.reset();
					lines.add(s);
					// Reading stops here because binary element data may follow the header.
					if (s.equals("end_header"))
						break;
				} else {
					line.write(c);
				}
			}
			// Without "end_header" every newline-ended line is returned, and a last line without a
			// newline is dropped.
			return lines;
		}
	}
}
