package torrotor.capture;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

import ralradex.tools.RxLogWriter;

public class RecoveryTools {
	/**
	 * Private constructor, this class is utility class with only static method
	 *
	 */
	private RecoveryTools(){
	}

	/**
	 * this hash table will keep pairs of keys used in the metadata file
	 * written by the reconstruction software and keys used in Didapi
	 * modules
	 */
	private static Hashtable<String, String> m_RecoToDidapiKeyMap =
		new Hashtable<String, String>();

	static {
		m_RecoToDidapiKeyMap.put("program", "program");
		m_RecoToDidapiKeyMap.put("kv", "m_kV");
		m_RecoToDidapiKeyMap.put("ma", "m_mA");
		m_RecoToDidapiKeyMap.put("exptime", "exptime");
		m_RecoToDidapiKeyMap.put("promaxsw", "devSwVersion");
		m_RecoToDidapiKeyMap.put("mainname", "m_MainName");
		m_RecoToDidapiKeyMap.put("subname", "m_SubName");
		m_RecoToDidapiKeyMap.put("dap", "m_DAP");
		m_RecoToDidapiKeyMap.put("jawsize", "jawsize");
		m_RecoToDidapiKeyMap.put("jawgeom", "jawgeom");
		m_RecoToDidapiKeyMap.put("sensorserial", "m_szDimaxSerialNumber");
		m_RecoToDidapiKeyMap.put("smartpanHeight", "m_raw_height");
		m_RecoToDidapiKeyMap.put("smartpanWidth", "m_raw_width");
		m_RecoToDidapiKeyMap.put("segmask", "segmentY");
		m_RecoToDidapiKeyMap.put("patientSize", "patient_size");
		m_RecoToDidapiKeyMap.put("panLayerPos", "layermm");
	}

	/**
	 * This method will transform metadata file written by
	 * the reconstruction software to file
	 * which can be read by Didapi modules
	 *
	 * @param recoMetadataFile full path of metadata file
	 * @param targetDidapiFile full path name of target file
	 * @return <code>true</code> if transformation succeeded,
	 * 		<code>false</code> if failed
	 */
	public static boolean convertMetadataFileToDidapiFormat(
			String recoMetadataFile, String targetDidapiFile) {

		boolean success = false;

		try {
			BufferedReader reader = new BufferedReader(
					new FileReader(recoMetadataFile));
			BufferedWriter writer = new BufferedWriter(
					new FileWriter(new File(targetDidapiFile)));

			String CR_LF = "\r\n";
			// write section header to output file
			writer.write("[PARAMS]" + CR_LF + CR_LF);
			String line = null;
			
			while ( (line = reader.readLine()) != null) {
				// The value is only the text between the first and second '='. "kv=" yields a
				// single element, because trailing empty strings are dropped, so it is skipped.
				String[] keyAndVal = line.split("=");

				if (keyAndVal.length > 1) {
					String oldKey = keyAndVal[0].trim();
					String newKey = m_RecoToDidapiKeyMap.get(oldKey);

					if (newKey != null) {
						String value = keyAndVal[1];
						String newLine = newKey + "=" + value;

						// These extra keys are written in addition to the mapped line, which stays
						// set. Example: smartpanWidth=1024 writes img_size.cx, m_col_counter,
						// cal_width, roi_size.cx and m_raw_width, all 1024.
						if (oldKey.equals("smartpanHeight")) {
							// add a new key value paired
							writer.write("img_size.cy=" + value + CR_LF);
							writer.write("cal_height=" + value + CR_LF);
							writer.write("roi_size.cy=" + value + CR_LF);
						} else if (oldKey.equals("smartpanWidth")) {
							// add a new key value paired
							writer.write("img_size.cx=" + value + CR_LF);
							writer.write("m_col_counter=" + value + CR_LF);
							writer.write("cal_width=" + value + CR_LF);
							writer.write("roi_size.cx=" + value + CR_LF);
						} else if (oldKey.equals("program")) {
							// The magnification line comes before the program line. If the value
							// is unparseable or no magnification is defined for the program, only
							// the program line is written.
							int program = -1;

							try {
								double d = Double.parseDouble(value);
								program = (int)Math.round(d);
							} catch(NumberFormatException e) {
                                RxLogWriter.LOG.catching(e);
							}

							if (program >= 0) {
								int magnf = getMagnificationValue(program);

								if (magnf >= 0) {
									// magnification value parameter will
									// be written in same code block
									// where program will be written ...
									writer.write("m_magnification=" + magnf + CR_LF);
								}
							}
						} else if (oldKey.equals("exptime")) {
							String expTime = value;
							try {
								double d = Double.parseDouble(value);
								// Example: 0.25 becomes "250.0". Double.toString always uses '.',
								// and an unparseable value is passed through as is.
								expTime = Double.toString(d * 1000.00);
								expTime.replaceAll(",", ".");
							} catch(NumberFormatException e) {
                                RxLogWriter.LOG.catching(e);
							}

							newLine = newKey + "=" + expTime;
						} else if (oldKey.equals("jawsize")) {
							String jaw = value;

							try {
								double d = Double.parseDouble(value);
								int nVal = (int)Math.round(d);

								// Remaps 0→2, 1→0, 2→1 after rounding (1.4 → 1 → 0); any other
								// value passes through unchanged.
								if (nVal == 0) {
									jaw = Integer.toString(2);
								} else if (nVal == 1) {
									jaw = Integer.toString(0);
								} else if (nVal == 2) {
									jaw = Integer.toString(1);
								}
							} catch(NumberFormatException e) {
                                RxLogWriter.LOG.catching(e);
							}

							newLine = newKey + "=" + jaw;
						} else if (oldKey.equals("jawgeom")) {
							String jaw = value;

							try {
								double d = Double.parseDouble(value);
								int nVal = (int)Math.round(d);

								if (nVal == 0) {
									jaw = Integer.toString(2);
								} else if (nVal == 1) {
									jaw = Integer.toString(0);
								} else if (nVal == 2) {
									jaw = Integer.toString(1);
								}
							} catch(NumberFormatException e) {
                                RxLogWriter.LOG.catching(e);
							}

							newLine = newKey + "=" + jaw;
						} else if (oldKey.equals("segmask")) {
							// low 16 bits: segment along Y axis, high 16 bits: segment along X axis
							int nVal = 0;
							try {
								double d = Double.parseDouble(value);
								nVal = (int)Math.round(d);
							} catch(NumberFormatException e) {
                                RxLogWriter.LOG.catching(e);
							}

							// Example: 196613 (0x00030005) gives segmentY 5 and segmentX 3. These
							// two lines replace the mapped line.
							int segY = nVal & 0xFFFF;
							int segX = (nVal >> 16) & 0xFFFF;
							writer.write("segmentY=" + segY + CR_LF);
							writer.write("segmentX=" + segX + CR_LF);

							newLine = null;
						}

						if (newLine != null) {
							writer.write(newLine + CR_LF);
						}
					}
				}
			}

			// add manually some keys where we don't have values
			writer.write("device=1" + CR_LF);
			// These fixed keys are always appended after all parsed lines.
			writer.write("deviceTypeID=15" + CR_LF);
			writer.write("m_binning=4" + CR_LF);
			writer.write("nPixelSizeH=127" + CR_LF);
			writer.write("nPixelSizeV=127" + CR_LF);
			writer.write("nScanDir=1" + CR_LF);

			writer.flush();

			reader.close();
			writer.close();

			success = true;
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}

		return success;
	}

	/**
	 * This method returns magnification factor for
	 * program 'pConnProgram'. If magnification factor
	 * cannot be defined (ProScalp) then return '-1'
	 *
	 * @param pConnProgram program number
	 * @return magnification factor, or -1 if not defined
	 */
	private static int getMagnificationValue(int pConnProgram) {
		// Programs not listed return -1, which suppresses the magnification line.
		int magnification = -1;

		switch (pConnProgram) {
		case 110: // Scalp
			magnification = 113;
			break;
		case 1000: // Manibular molars
		case 2000:
		case 3000:
			magnification = 120;
			break;
		case 5100: // Full arch
			magnification = 150;
			break;
		case 5200: // Full arch
			magnification = 150;
			break;
		case 5300: // Maxillar molars
		case 5400:
		case 5500: // Manibular molars
		case 5600:
		case 5700:
			magnification = 150;
			break;
		case 6111: // Palate
			magnification = 140;
			break;
		case 6211: // Mandibule anterior dents
		case 6311:
		case 6411:
		case 6511:
		case 6611:
			magnification = 135;
			break;
		case 7100: // Upper jow
		case 7200:
		case 7300:
		case 7400:
		case 7500:
		case 8100: // Lower jaw
		case 8200:
		case 8300:
		case 8400:
		case 9100: // Jaw series
		case 9200:
		case 9300:
			magnification = 150;
			break;
		default:
			magnification = -1;
			break;
		}

		return magnification;
	}

	/**
	 * This method will encrypt metadata file written by
	 * the reconstruction software
	 *
	 * @param file path of file to be encrypted
	 * @throws IOException
	 */
	public static void encryptMetadataFile(String file)
		throws IOException {

		cryptFile(file, true);
	}

	/**
	 * This method will decrypt metadata file written by
	 * the reconstruction software
	 *
	 * @param file path of file to be decrypted
	 * @throws IOException
	 */
	public static void decryptMetadataFile(String file)
		throws IOException {

		cryptFile(file, false);
	}

	/**
	 * This method will handle encryption & decryption of
	 * metadata file written by the reconstruction software
	 *
	 * @param file path of file to be encrypted/decrypted
	 * @param encrypt if <code>true</code> then file will be encrypted,
	 * 		if <code>false</code> then file will be decrypted
	 * @throws IOException
	 */
	private static void cryptFile(String file, boolean encrypt)
		throws IOException {

		// A null path is a no-op.
		if (file == null) {
			return;
		}

		File orig = new File(file);
		File target = new File(file + ".tmp");

		boolean success = false;

		try {
			FileWriter out = new FileWriter(target);
			FileReader in = new FileReader(orig);

			int i = -1;

			while ((i = in.read()) != -1) {
				int output = i;

				if (encrypt) {
					output++;
				} else {
					output--;
				}

				out.write(output);
			}

			in.close();
			out.close();
			success = true;
		} finally {
			// The original is replaced only after a complete copy. On an exception the temp file
			// is removed, the original is left as it was, and the exception propagates.
			if(success) {
				orig.delete();
				target.renameTo(new File(file));
			} else target.delete();
		}
	}

	/**
	 * This main method is for testing purposes
	 *
	 * @param args not used
	 */
	public static void main(String[] args) {
		// one metadata file from the reconstruction process
		// testfile will be written to same folder
		try {
			// Fixed test paths; the return value is ignored.
			RecoveryTools.convertMetadataFileToDidapiFormat(
					"C:/pm3ddata/20091111111111/metadata",
					"C:/pm3ddata/20091111111111/testi.txt");
		} catch (Exception e) {
            RxLogWriter.LOG.catching(e);
		}
	}
}
