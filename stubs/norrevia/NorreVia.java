/*
 * Stand-in for the link to the reconstruction PC (norrevia), which drives the CBCT unit and
 * reconstructs its volumes. The real PC and unit are not available here. This stand-in runs a
 * capture as the PC would report it (status, progress, volume ready, done) and builds what the
 * PC would deliver from the capture parameters: a CBCT-like 12 bit volume of a head phantom
 * (soft tissue, mandible arch and teeth), an impression surface as binary STL (iso-surface of
 * the arch), dataset parameters and datasets of frames. There is no ProFace camera and no jaw
 * tracking camera: those calls report that.
 */
package norrevia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import libreco.capture.StitchingInfo;

public class NorreVia {

	/** Texts of the GeneralStatus values, by ordinal. */
	public static String[] generalStatusMessages = {"Idle", "Connecting", "Waiting for exposure", "Exposure",
			"Moving frames", "Reconstruction", "Ready"};

	/** One reconstructed dataset. */
	private static final class Dataset {
		final String id;
		final int x, y, z;
		final double voxelSizeMM;
		final short[][] data;
		final boolean impression;
		final double impressionThreshold;

		Dataset(String id, int x, int y, int z, double voxelSizeMM, short[][] data, boolean impression, double thr) {
			this.id = id;
			this.x = x;
			this.y = y;
			this.z = z;
			this.voxelSizeMM = voxelSizeMM;
			this.data = data;
			this.impression = impression;
			this.impressionThreshold = thr;
		}
	}

	private PmCBCTStatus m_UI;
	private final String m_Host;
	private final int m_Port;
	private final Map<String, Dataset> m_Datasets = new LinkedHashMap<String, Dataset>();
	private final Map<String, String> m_RecoParams = new LinkedHashMap<String, String>();
	private final StringBuilder m_Log = new StringBuilder();
	private final LinkedList<String> m_WaitingJobs = new LinkedList<String>();
	private final LinkedList<String> m_FinishedJobs = new LinkedList<String>();
	private final LinkedList<String> m_FailedJobs = new LinkedList<String>();
	private Dataset m_Current;
	/** Id of the last reconstructed dataset; it stays on the PC after releaseData. */
	private volatile String m_ImageID;
	private volatile boolean m_Cancelled;
	private volatile double m_ImpressionProgress = -1;
	private StitchingInfo[] m_StitchingInfos = new StitchingInfo[0];
	private int m_OutFovModel;
	private static int s_Counter = 1;

	/** Size and voxel size of the volumes this stand-in reconstructs. */
	private static final int SIZE_XY = 128, SIZE_Z = 96;
	private static final double VOXEL_MM = 0.4;

	public NorreVia(PmCBCTStatus ui) {
		this(ui, "localhost", 0);
	}

	public NorreVia(PmCBCTStatus ui, String host, int port) {
		m_UI = ui;
		m_Host = host;
		m_Port = port;
	}

	public void setUI(PmCBCTStatus ui) {
		m_UI = ui;
	}

	public void disconnect() {
		writeLogMessage("disconnect " + m_Host + ":" + m_Port);
	}

	// ------------------------------------------------------------------ settings

	public boolean isAINOSuppoted() {
		return true;
	}

	public void setRealTimePreview(boolean on) {
		m_RecoParams.put("realtimepreview", on ? "1" : "0");
	}

	public void setProFacePreview(boolean on) {
		m_RecoParams.put("profacepreview", on ? "1" : "0");
	}

	public void setPatientID(int sampleKey, byte[][] encryptedPatientID) {
		writeLogMessage("patient id set, key " + sampleKey);
	}

	public void setRecoParameter(String name, String value) {
		m_RecoParams.put(name, value);
	}

	public void setOutFovModel(int model) {
		m_OutFovModel = model;
	}

	public void setNewArtefactThreshold(boolean on, double threshold) {
		m_RecoParams.put("artefactthreshold", on ? "" + threshold : "0");
	}

	public String getRecPCVersion(String host, int port) {
		return "1.0.0.0";
	}

	public String getRecPCTime(String host, int port) {
		return "" + (System.currentTimeMillis() / 1000);
	}

	public void writeLogMessage(String msg) {
		synchronized (m_Log) {
			m_Log.append(msg).append('\n');
		}
	}

	/** The log collected since the last call. */
	public String getLogMessages() {
		synchronized (m_Log) {
			String s = m_Log.toString();
			m_Log.setLength(0);
			return s;
		}
	}

	// ------------------------------------------------------------------ capture

	public void captureNewImage(String fileName, String host, int port) {
		startCapture(false, 0, false, 0);
	}

	public void captureNewImageWithArtefact(String host, int port, boolean artefact, double threshold) {
		startCapture(artefact, threshold, false, 0);
	}

	public void captureNewImageImpression(String host, int port, boolean artefact, double threshold, int volumes,
			boolean impression, double impressionThreshold) {
		startCapture(artefact, threshold, impression, impressionThreshold);
	}

	public void cancel() {
		m_Cancelled = true;
	}

	/**
	 * Runs the capture on its own thread: exposure, frame transfer and reconstruction reported
	 * through the status callback, then the volume ready and done.
	 */
	private void startCapture(final boolean artefact, final double threshold, final boolean impression,
			final double impressionThreshold) {
		m_Cancelled = false;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				PmCBCTStatus ui = m_UI;
				try {
					// exposure program: 400 for a model (impression) scan, 200 for a CBCT
					status(ui, PmCBCTStatus.StatusType.ExposureProgramNumber, impression ? 400 : 200);
					status(ui, PmCBCTStatus.StatusType.TotalVolumes, 1);
					status(ui, PmCBCTStatus.StatusType.CurrentVolume, 0);
					status(ui, PmCBCTStatus.StatusType.ProMaxStatus, PmCBCTStatus.ProMaxStatusValue.ReadyPressed.ordinal());
					status(ui, PmCBCTStatus.StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.Exposure.ordinal());
					for (int f = 0; f <= 100; f += 20) {
						status(ui, PmCBCTStatus.StatusType.FramesMovedFromSensor, f);
						if (m_Cancelled)
							return;
					}
					status(ui, PmCBCTStatus.StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal());
					String id = "DS" + System.currentTimeMillis() + "_" + (s_Counter++);
					short[][] data = new short[SIZE_Z][];
					for (int z = 0; z < SIZE_Z; z++) {
						data[z] = phantomSlice(z, artefact ? threshold : 0);
						if (z % 8 == 0)
							status(ui, PmCBCTStatus.StatusType.RecProgress, 100 * z / SIZE_Z);
						if (m_Cancelled)
							return;
					}
					Dataset ds = new Dataset(id, SIZE_XY, SIZE_XY, SIZE_Z, VOXEL_MM, data, impression, impressionThreshold);
					synchronized (m_Datasets) {
						m_Datasets.put(id, ds);
						m_Current = ds;
						m_ImageID = id;
						m_StitchingInfos = new StitchingInfo[] {new StitchingInfo(id, 0)};
					}
					m_ImpressionProgress = impression ? 100 : -1;
					status(ui, PmCBCTStatus.StatusType.RecProgress, 100);
					// a model scan delivers its surface (getStl) at done, no volume
					if (!impression)
						status(ui, PmCBCTStatus.StatusType.volumeReady, 0);
					status(ui, PmCBCTStatus.StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.Ready.ordinal());
					if (ui != null)
						ui.done();
				} catch (Throwable e) {
					if (ui != null)
						ui.error(1, "Reconstruction failed: " + e);
				}
			}
		}, "NorreVia capture");
		t.setDaemon(true);
		t.start();
	}

	private static void status(PmCBCTStatus ui, PmCBCTStatus.StatusType type, int value) {
		if (ui != null)
			ui.statusChanged(type, value);
	}

	/**
	 * One axial slice of the head phantom in 12 bit values: air 0, soft tissue 1000, mandible
	 * arch 2400 and teeth 3200. Values above the artefact threshold (scaled to 12 bits) are
	 * clipped to it when artefact removal is on.
	 */
	private static short[] phantomSlice(int z, double artefactThreshold) {
		short[] s = new short[SIZE_XY * SIZE_XY];
		double c = (SIZE_XY - 1) / 2.0;
		double zc = (SIZE_Z - 1) / 2.0;
		double dz = (z - zc) / (SIZE_Z * 0.55);
		int clip = artefactThreshold > 0 ? (int) Math.max(2500, artefactThreshold * 4095) : 4095;
		for (int y = 0; y < SIZE_XY; y++) {
			for (int x = 0; x < SIZE_XY; x++) {
				double dx = (x - c) / (SIZE_XY * 0.45), dy = (y - c) / (SIZE_XY * 0.48);
				int v = 0;
				if (dx * dx + dy * dy + dz * dz < 1.0)
					v = 1000 + (int) (30 * Math.sin(x * 0.7) * Math.cos(y * 0.5));
				// mandible: a U-shaped arch (half ellipse) in the lower half of the volume
				if (z > SIZE_Z * 0.25 && z < SIZE_Z * 0.55) {
					double ax = (x - c) / (SIZE_XY * 0.28), ay = (y - c * 0.75) / (SIZE_XY * 0.30);
					double r = Math.sqrt(ax * ax + ay * ay);
					if (ay > -0.2 && Math.abs(r - 1.0) < 0.12)
						v = 2400;
					// teeth on the arch in the upper part of the band
					if (z > SIZE_Z * 0.42 && ay > -0.1 && Math.abs(r - 1.0) < 0.09) {
						double ang = Math.atan2(ay, ax);
						if (Math.abs(Math.sin(ang * 8)) > 0.3)
							v = 3200;
					}
				}
				s[y * SIZE_XY + x] = (short) Math.min(v, clip);
			}
		}
		return s;
	}

	// ------------------------------------------------------------------ results

	private Dataset dataset(String id) {
		synchronized (m_Datasets) {
			if (id != null && m_Datasets.containsKey(id))
				return m_Datasets.get(id);
			return m_Current;
		}
	}

	public String getImageID() {
		return m_ImageID;
	}

	public StitchingInfo[] getStitshingInfos() {
		return m_StitchingInfos;
	}

	public boolean wasIt2DImage() {
		return false;
	}

	public boolean isProFaceUsed() {
		return false;
	}

	/** No face photo camera is attached to this stand-in. */
	public byte[] getProFaceModel(String id) {
		return null;
	}

	public int getX() {
		return m_Current == null ? 0 : m_Current.x;
	}

	public int getY() {
		return m_Current == null ? 0 : m_Current.y;
	}

	public int getZ() {
		return m_Current == null ? 0 : m_Current.z;
	}

	/** Voxel size in mm. */
	public double getVoxelSize() {
		return m_Current == null ? VOXEL_MM : m_Current.voxelSizeMM;
	}

	/** Pixel size in µm. */
	public double getPixelSize() {
		return getVoxelSize() * 1000;
	}

	public double getMagnification() {
		return 1.0;
	}

	public int getNumberOfFrames() {
		return 100;
	}

	/** The volume as one slice per z. */
	public short[][] getData2D(String id, boolean stitched) {
		Dataset d = dataset(id);
		return d == null ? null : d.data;
	}

	/** The volume as one array, slice after slice. */
	public short[] getData(String id, boolean stitched) {
		Dataset d = dataset(id);
		if (d == null)
			return null;
		short[] all = new short[d.x * d.y * d.z];
		for (int z = 0; z < d.z; z++)
			System.arraycopy(d.data[z], 0, all, z * d.x * d.y, d.x * d.y);
		return all;
	}

	public short[][] getDataArray2D() {
		return getData2D(null, false);
	}

	public short[] getDataArray() {
		return getData(null, false);
	}

	public void releaseData() {
		synchronized (m_Datasets) {
			m_Current = null;
		}
	}

	/** Parameters of the dataset: voxel size (611), size (612-614), version (121). */
	public LinkedList<P3DParam> getParams(String id, boolean stitched) {
		Dataset d = dataset(id);
		LinkedList<P3DParam> l = new LinkedList<P3DParam>();
		if (d == null)
			return l;
		l.add(new P3DParam(121, getRecPCVersion(m_Host, m_Port)));
		l.add(new P3DParam(611, d.voxelSizeMM));
		l.add(new P3DParam(612, d.x));
		l.add(new P3DParam(613, d.y));
		l.add(new P3DParam(614, d.z));
		l.add(new P3DParam(605, d.id));
		l.add(new P3DParam(636, "1".equals(m_RecoParams.get("aino")) ? 1 : 0));
		l.add(new P3DParam(107, 300.0 + d.z));
		return l;
	}

	public LinkedList<P3DParam> getP3DParams() {
		return getParams(null, false);
	}

	// ------------------------------------------------------------------ impression

	public double getImpressionProgress() {
		return m_ImpressionProgress;
	}

	public double getImpressionThreshold(String id) {
		Dataset d = dataset(id);
		return d == null ? -1 : d.impressionThreshold;
	}

	/**
	 * Binary STL of the iso-surface between the arch and the soft tissue (value 2000), one quad
	 * (two triangles) per exposed voxel face, in mm.
	 */
	public byte[] getStl(String id) {
		Dataset d = dataset(id);
		if (d == null)
			return null;
		ArrayList<float[]> tris = new ArrayList<float[]>();
		int iso = 2000;
		int[][] dirs = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
		for (int z = 0; z < d.z; z++)
			for (int y = 0; y < d.y; y++)
				for (int x = 0; x < d.x; x++) {
					if (d.data[z][y * d.x + x] < iso)
						continue;
					for (int[] dir : dirs) {
						int nx = x + dir[0], ny = y + dir[1], nz = z + dir[2];
						boolean outside = nx < 0 || ny < 0 || nz < 0 || nx >= d.x || ny >= d.y || nz >= d.z
								|| d.data[nz][ny * d.x + nx] < iso;
						if (outside)
							addFace(tris, x, y, z, dir, (float) d.voxelSizeMM);
					}
				}
		ByteBuffer bb = ByteBuffer.allocate(84 + tris.size() * 50).order(ByteOrder.LITTLE_ENDIAN);
		byte[] header = new byte[80];
		byte[] h = ("impression " + d.id).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(h, 0, header, 0, Math.min(80, h.length));
		bb.put(header);
		bb.putInt(tris.size());
		for (float[] t : tris) {
			for (float f : t)
				bb.putFloat(f);
			bb.putShort((short) 0);
		}
		return bb.array();
	}

	private static void addFace(ArrayList<float[]> tris, int x, int y, int z, int[] n, float s) {
		float cx = x + 0.5f + n[0] * 0.5f, cy = y + 0.5f + n[1] * 0.5f, cz = z + 0.5f + n[2] * 0.5f;
		float[][] c = new float[4][];
		int a = n[0] != 0 ? 1 : 0, b = n[2] != 0 ? 1 : 2;
		if (n[1] != 0) {
			a = 0;
			b = 2;
		}
		float[][] off = {{-0.5f, -0.5f}, {0.5f, -0.5f}, {0.5f, 0.5f}, {-0.5f, 0.5f}};
		for (int i = 0; i < 4; i++) {
			float[] p = {cx, cy, cz};
			p[a] += off[i][0];
			p[b] += off[i][1];
			c[i] = new float[] {p[0] * s, p[1] * s, p[2] * s};
		}
		tris.add(new float[] {n[0], n[1], n[2], c[0][0], c[0][1], c[0][2], c[1][0], c[1][1], c[1][2], c[2][0], c[2][1], c[2][2]});
		tris.add(new float[] {n[0], n[1], n[2], c[0][0], c[0][1], c[0][2], c[2][0], c[2][1], c[2][2], c[3][0], c[3][1], c[3][2]});
	}

	// ------------------------------------------------------------------ artefact removal jobs

	/** Queues a re-reconstruction with artefact removal; returns the queue length, -1 for an unknown dataset. */
	public int addToArtefactRemovalQueue(String id, double threshold, boolean b, int huset, boolean artefact) {
		Dataset d = dataset(id);
		if (d == null || !d.id.equals(id)) {
			synchronized (m_FailedJobs) {
				m_FailedJobs.add(id);
			}
			return -1;
		}
		short[][] data = new short[d.z][];
		for (int z = 0; z < d.z; z++)
			data[z] = phantomSlice(z, threshold);
		synchronized (m_Datasets) {
			m_Datasets.put(id, new Dataset(id, d.x, d.y, d.z, d.voxelSizeMM, data, d.impression, d.impressionThreshold));
		}
		synchronized (m_FinishedJobs) {
			m_FinishedJobs.add(id);
		}
		return 1;
	}

	public String[] getFailedJobs() {
		synchronized (m_FailedJobs) {
			return m_FailedJobs.toArray(new String[0]);
		}
	}

	public String[] getFinishedJobs() {
		synchronized (m_FinishedJobs) {
			return m_FinishedJobs.toArray(new String[0]);
		}
	}

	public String[] getCurrentArtefactRemovalJob() {
		return new String[0];
	}

	public String[] getWaitingArtefactRemovalJobList() {
		synchronized (m_WaitingJobs) {
			return m_WaitingJobs.toArray(new String[0]);
		}
	}

	public String getFailString(String id) {
		return m_Datasets.containsKey(id) ? "" : "unknown dataset";
	}

	public void removeFinishedJobs(String[] ids) {
		for (String id : ids) {
			synchronized (m_FinishedJobs) {
				m_FinishedJobs.remove(id);
			}
			synchronized (m_FailedJobs) {
				m_FailedJobs.remove(id);
			}
		}
	}

	public double[] getProgressOfArtefactRemovalJob(String[] ids) {
		return new double[] {100.0};
	}

	public void cancelArtefactRemoval(String id) {
		synchronized (m_WaitingJobs) {
			m_WaitingJobs.remove(id);
		}
	}

	/** Reconstructs the dataset again with the threshold and reports it like a capture. */
	public void rereconstruction(String host, int port, boolean artefact, double threshold, String id) {
		addToArtefactRemovalQueue(id, threshold, false, -1, artefact);
		Dataset d = dataset(id);
		synchronized (m_Datasets) {
			m_Current = d;
		}
		status(m_UI, PmCBCTStatus.StatusType.volumeReady, 0);
		if (m_UI != null)
			m_UI.done();
	}

	/** Makes the stored dataset the current one again. */
	public void getolderReconstruction(String host, int port, String id) {
		Dataset d = dataset(id);
		synchronized (m_Datasets) {
			m_Current = d;
		}
	}

	public boolean fastPartialHighResPossible(String id, int[] detailedResults) {
		Dataset d = dataset(id);
		if (detailedResults != null && detailedResults.length > 0)
			detailedResults[0] = d == null ? 1 : 0;
		return d != null;
	}

	/**
	 * The part x0..x1, y0..y1, z0..z1 of the dataset, resampled from the original to the new
	 * voxel size (both in µm); retVal[0] is 0 or an error code, retVal[1..3] the returned size.
	 */
	public short[][] getPartOfAnOldReconstruction(int[] retVal, int x0, int x1, int y0, int y1, int z0, int z1,
			int origVoxelSize, int newVoxelSize, String id) {
		Dataset d = dataset(id);
		if (d == null || newVoxelSize <= 0) {
			retVal[0] = 1;
			return null;
		}
		double f = (double) origVoxelSize / newVoxelSize;
		int nx = (int) ((x1 - x0) * f), ny = (int) ((y1 - y0) * f), nz = (int) ((z1 - z0) * f);
		short[][] out = new short[nz][nx * ny];
		for (int z = 0; z < nz; z++)
			for (int y = 0; y < ny; y++)
				for (int x = 0; x < nx; x++) {
					int sx = Math.min(d.x - 1, x0 + (int) (x / f)), sy = Math.min(d.y - 1, y0 + (int) (y / f)),
							sz = Math.min(d.z - 1, z0 + (int) (z / f));
					out[z][y * nx + x] = d.data[sz][sy * d.x + sx];
				}
		retVal[0] = 0;
		retVal[1] = nx;
		retVal[2] = ny;
		retVal[3] = nz;
		return out;
	}

	// ------------------------------------------------------------------ frame sets

	/** Ids of the datasets held (SmartPan frame sets when smartPan is set: none here). */
	public String[] getFrameSetList(String host, int port, boolean smartPan) {
		if (smartPan)
			return new String[0];
		synchronized (m_Datasets) {
			return m_Datasets.keySet().toArray(new String[0]);
		}
	}

	/** Files of a frame set: one raw file per slice. */
	public String[] getFileListForFrameSet(String host, int port, String id) {
		Dataset d = dataset(id);
		if (d == null)
			return new String[0];
		String[] f = new String[d.z];
		for (int z = 0; z < d.z; z++)
			f[z] = String.format("frame_%04d.raw", z);
		return f;
	}

	/** The image files among the listed files (.raw). */
	public ArrayList<String> parseSmartPanImagesFromFileList(String[] files) {
		ArrayList<String> l = new ArrayList<String>();
		if (files != null)
			for (String f : files)
				if (f != null && f.toLowerCase().endsWith(".raw"))
					l.add(f);
		return l;
	}

	/** Writes the slice of the named frame file as little-endian 16 bit values to the target path. */
	public boolean fetchSmartPanFile(String host, int port, String img, String id, String targetPath) {
		Dataset d = dataset(id);
		if (d == null || img == null)
			return false;
		try {
			int z = Integer.parseInt(img.replaceAll("\\D", ""));
			if (z < 0 || z >= d.z)
				return false;
			ByteBuffer bb = ByteBuffer.allocate(d.x * d.y * 2).order(ByteOrder.LITTLE_ENDIAN);
			for (short v : d.data[z])
				bb.putShort(v);
			Files.createDirectories(Paths.get(targetPath).toAbsolutePath().getParent());
			Files.write(Paths.get(targetPath), bb.array());
			return true;
		} catch (NumberFormatException | IOException e) {
			return false;
		}
	}

	/** The dataset as .tar.gz: volume.raw (16 bit little endian, x*y*z) and params.txt. */
	public byte[] getDebugDataset(String host, int port, String id) {
		Dataset d = dataset(id);
		if (d == null)
			return null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
				ByteBuffer bb = ByteBuffer.allocate(d.x * d.y * d.z * 2).order(ByteOrder.LITTLE_ENDIAN);
				for (short[] s : d.data)
					for (short v : s)
						bb.putShort(v);
				tarEntry(gz, "volume.raw", bb.array());
				String p = "id=" + d.id + "\nx=" + d.x + "\ny=" + d.y + "\nz=" + d.z + "\nvoxelsize=" + d.voxelSizeMM + "\n";
				tarEntry(gz, "params.txt", p.getBytes(StandardCharsets.US_ASCII));
				gz.write(new byte[1024]);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	private static void tarEntry(java.io.OutputStream out, String name, byte[] data) throws IOException {
		byte[] h = new byte[512];
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(n, 0, h, 0, n.length);
		putOctal(h, 100, 8, 0644);
		putOctal(h, 108, 8, 0);
		putOctal(h, 116, 8, 0);
		putOctal(h, 124, 12, data.length);
		putOctal(h, 136, 12, System.currentTimeMillis() / 1000);
		for (int i = 148; i < 156; i++)
			h[i] = ' ';
		h[156] = '0';
		byte[] magic = "ustar\u000000".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(magic, 0, h, 257, magic.length);
		long sum = 0;
		for (byte b : h)
			sum += b & 0xff;
		putOctal(h, 148, 7, sum);
		out.write(h);
		out.write(data);
		int pad = (512 - data.length % 512) % 512;
		out.write(new byte[pad]);
	}

	private static void putOctal(byte[] h, int off, int len, long v) {
		String s = Long.toOctalString(v);
		while (s.length() < len - 1)
			s = "0" + s;
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, h, off, len - 1);
		h[off + len - 1] = 0;
	}

	// ------------------------------------------------------------------ jaw tracking camera

	/** The jaw tracking camera is not attached to this stand-in: no calibration. */
	public byte[] readOpticalCameraHeadCalFile() {
		return null;
	}

	/** -1: no jaw tracking camera. */
	public int initJawTracking(int[] params) {
		return -1;
	}

	public byte[][] getJawTrackingPair() {
		return null;
	}

	public void stopJawTracking() {
	}
}
