// Stands in for the outside CAD/CAM scan and design program that the CAD/CAM module launches
// (the launch target PRESET_PLANCAD, started through plancad.sh beside this file). It takes the
// launcher's options ("-name='value'"): in "settings" mode it only lists them; in "new" mode it
// makes a case in <datapath>/<patientname>/restorations/<scan id>/ (inventory.txt naming the case,
// pinfo.txt, and the scanned models in stl/: the given -prepSTL and -opposingSTL, else a
// generated upper and lower arch block); in "open" mode it adds a design model to the opened case
// (-casetimestamp). It does not check its -license value.
package plancadstub;

import java.io.File;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PlanCadStub {

	public static void main(String[] args) throws Exception {
		HashMap<String, String> opts = new HashMap<>();
		for (String a : args) {
			String s = a.replace("\"", "");
			int eq = s.indexOf('=');
			if (s.startsWith("-") && eq > 0)
				opts.put(s.substring(1, eq).toLowerCase(), s.substring(eq + 1).replace("'", ""));
		}
		String mode = opts.getOrDefault("startupmode", "new");
		System.out.println("CAD/CAM program stand-in, mode " + mode + ", options " + opts.keySet());
		if (mode.equals("settings"))
			return;
		File patientDir = new File(opts.get("datapath"), opts.getOrDefault("patientname", "name_not_found"));
		if (mode.equals("open")) {
			File caseDir = new File(new File(patientDir, "restorations"), opts.get("casetimestamp"));
			if (!caseDir.isDirectory())
				System.exit(2);
			new File(caseDir, "stl").mkdirs();
			writeBlock(new File(caseDir, "stl/design.stl"), 4, 4, 6, 0);
			return;
		}
		String scanId = opts.containsKey("casetimestamp") ? opts.get("casetimestamp") : new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		File caseDir = new File(new File(patientDir, "restorations"), scanId);
		File stl = new File(caseDir, "stl");
		stl.mkdirs();
		try (PrintWriter w = new PrintWriter(new File(caseDir, "inventory.txt"))) {
			w.println("[tracking_name] - " + opts.getOrDefault("patientname", "") + " " + scanId);
		}
		try (PrintWriter w = new PrintWriter(new File(caseDir, "pinfo.txt"))) {
			w.println(opts.getOrDefault("patientname", ""));
		}
		copyOrMake(opts.get("prepstl"), new File(stl, "upper.stl"), 0);
		copyOrMake(opts.get("opposingstl"), new File(stl, "lower.stl"), -12);
	}

	private static void copyOrMake(String source, File target, float z) throws Exception {
		if (source != null && new File(source).isFile())
			Files.copy(new File(source).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			writeBlock(target, 50, 40, 10, z);
	}

	/** A binary STL of a box of the given size (mm) standing at height z. */
	private static void writeBlock(File f, float x, float y, float h, float z) throws Exception {
		float[][] v = new float[8][];
		for (int i = 0; i < 8; i++)
			v[i] = new float[] { (i & 1) * x, ((i >> 1) & 1) * y, z + ((i >> 2) & 1) * h };
		int[][] t = { { 0, 2, 1 }, { 1, 2, 3 }, { 4, 5, 6 }, { 5, 7, 6 }, { 0, 1, 4 }, { 1, 5, 4 }, { 2, 6, 3 }, { 3, 6, 7 }, { 0, 4, 2 },
				{ 2, 4, 6 }, { 1, 3, 5 }, { 3, 7, 5 } };
		ByteBuffer b = ByteBuffer.allocate(84 + 50 * t.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[80]).putInt(t.length);
		for (int[] tr : t) {
			b.putFloat(0).putFloat(0).putFloat(0);
			for (int i : tr)
				b.putFloat(v[i][0]).putFloat(v[i][1]).putFloat(v[i][2]);
			b.putShort((short) 0);
		}
		Files.write(f.toPath(), b.array());
	}
}
