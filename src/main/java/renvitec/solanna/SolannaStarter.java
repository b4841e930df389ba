/*
 * Links dental local unit events to an external stream process. handleUnitEvent opens a
 * StreamProcessServerConnection, launches the stream app through StreamAppStarter and sends
 * requests over that connection. The app connects back to the localhost TcpServer, and
 * onConnection attaches its socket to the pending connection. Status callbacks from the stream
 * process update the shared RomexisCameraState, notify every CameraStatusListener and forward the
 * change to the local unit as a Romexis event. m_streamProcessServerConnection and m_streamSource
 * hold the session: they are set on activation or save request and cleared on disconnect or forced
 * deactivation.
 */
package renvitec.solanna;

import com.apple.eawt.Application;
import com.taltalor.romexis.jsontcp.SocketBearer;
import com.taltalor.romexis.jsontcp.TcpServer;
import com.taltalor.romexis.solanna.camera.SourceController;
import com.taltalor.romexis.solanna.camera.StreamSource;
import com.taltalor.romexis.solanna.stream.StreamProcessServerConnection;
import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import belsatec.localunit.ILocalRomexisCameraEventBuilder;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.localunit.RomexisCameraFinder;
import belsatec.localunit.RomexisCameraState;
import belsatec.ui.CameraStatusListener;
import belsatec.ui.CameraStatusPanel;
import belsatec.uikit.UITools;

import ralradex.tools.RxLogWriter;
import ralradex.tools.process_starter.ProcessStarter;
import ralradex.tools.process_starter.StreamAppStarter;
import ralradex.types.CLocalSettings;

/*
 * FIXME: one instance per all video feeds
 * or multiple instances
 */
public class SolannaStarter implements TcpServer.Listener, ProcessStarter.Listener, StreamProcessServerConnection.Listener {

	/**
	 * Serial sent with a repeated start request when m_streamSource is null.
	 */
	protected static final String SERIAL_UNKNOWN = "(unknown)";

	/**
	 * System property read in onAskPhoto with a default of true; when it is false, photos are
	 * taken directly instead of asking the dental unit.
	 */
	public static final String SOLANNA_ASKPHOTO = "solanna.askphoto";

	protected final RomexisCameraFinder m_romexisCameraFinder;

	/**
	 * The constructor registers the caller's listener and the CameraStatusPanel instance; both
	 * then receive snapshot, clip, freeze, recording, display and stream status notifications.
	 */
	protected ArrayList<CameraStatusListener> m_listeners = new ArrayList<>();
	protected final TcpServer m_tcpServer;
	protected final StreamAppStarter m_streamAppStarter;

	/**
	 * Its presence decides whether handleUnitEvent starts a new session or forwards the event to
	 * the running one.
	 */
	protected StreamProcessServerConnection m_streamProcessServerConnection = null;

	/**
	 * Holds the last reported feed, freeze, record, display and camera status and serial; a full
	 * copy is sent when a unit connects or the device list changes.
	 */
	protected final RomexisCameraState m_romexisCameraState;

	protected StreamSource m_streamSource = null;

	protected LocalUnit m_localUnit = null;

	/**
	 * Stored so that each newly launched stream app gets the current patient right after start.
	 */
	protected String m_patient = null;

	/**
	 * Set by setFeedResolution and applied to the stream app's VM parameters in
	 * createStarterConfig.
	 */
	protected boolean m_lowLatencyModeDefault = false;

	public SolannaStarter (RomexisCameraFinder romexisCameraFinder,
			CameraStatusListener listener) throws IOException{
		m_romexisCameraFinder = romexisCameraFinder;
		m_romexisCameraState = new RomexisCameraState();
		addListener(listener);
		addListener(CameraStatusPanel.getInstance());
		// createStarterConfig reads the same setting into config.port, so the launched app is
		// given the port this server listens on.
		int port = CLocalSettings.getIntVal(560);
		m_tcpServer = new TcpServer(InetAddress.getByName("localhost"), port);
		m_streamAppStarter = new StreamAppStarter(this);
		// Started last, after every final field is assigned, because the server calls back into
		// this object.
		m_tcpServer.start(this);
	}

	public void addListener(CameraStatusListener l){
		m_listeners.add(l);
	}

	public RomexisCameraState getCurrentState(){
		return m_romexisCameraState;
	}

	public void setFeedResolution(String feedResolution) {
		if(feedResolution == null || feedResolution.isEmpty())
			return;
		
		RxLogWriter.LOG.debug("Expected feed resolution: \"" + feedResolution + "\"");
		
		// Example: " 4k " is trimmed and matched case-insensitively, which selects default mode;
		// "1080p" or any other value selects low latency.
		if(feedResolution.trim().equalsIgnoreCase("4K")){
			m_lowLatencyModeDefault = false;
		}
		else {
			m_lowLatencyModeDefault = true;
		}
		
		// Without a live connection the new default is only stored and takes effect at the next
		// launch through createStarterConfig.
		if(m_streamProcessServerConnection == null || !m_streamProcessServerConnection.isConnected())
			return;

		SolannaClientProperties props = SolannaClientProperties.getInstance();
		// An explicitly configured mode takes precedence, so no mode request is sent.
		if(props.isModePropertyExplicitlyDefined())
			return;

		String modeValue = m_lowLatencyModeDefault ? "lowlatency" : "default";
		try {
			m_streamProcessServerConnection.requestNextMode(modeValue);
			RxLogWriter.LOG.debug("Sent next mode to stream app: " + modeValue);
		}
		catch (IOException e) {
			RxLogWriter.LOG.debug("Error sending next mode: " + e.toString());
		}
	}

	public void handleUnitEvent(LocalUnit unit, LocalUnitEvent localUnitEvent) throws SolannaStarterException, IOException {
		// The unit is recorded on every event, before any branch can throw.
		m_localUnit = unit;
		if(localUnitEvent.getType() == LocalUnitEvent.Types.CONNECTION_ESTABLISHED){
			doHandleConnectionEstablished(unit);
			return;
		}
		if(localUnitEvent.getType() == LocalUnitEvent.Types.CONNECTION_LOST){
			doHandleCameraDeactivated();
			return;
		}
		// Only activation and save requests can open a new session; any other event without a
		// connection falls to the last branch.
		if(m_streamProcessServerConnection == null &&
				(localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_CAMERA_ACTIVATED ||
				localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED)){

			m_streamSource = m_romexisCameraFinder.findAttachedCamera(unit);
			// The exception depends on what is known: a named unit, then a configured camera
			// serial, otherwise no paired unit at all.
			if(m_streamSource == null){
				if(unit != null)
					throw new CameraNotFoundException("Could not find camera for local unit " + unit.getUnitName() + "/" + unit.getUnitSerial());
				if(m_romexisCameraFinder.getCamSerial() != null)
					throw new CameraNotFoundException("Could not find camera with serial number " + m_romexisCameraFinder.getCamSerial());
				throw new PairedUnitNotConnectedException("No local paired unit connected");
			}

			// Created before the app is launched so that onConnection has a connection ready when
			// the app connects back.
			m_streamProcessServerConnection = new StreamProcessServerConnection(this);

			if(localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_CAMERA_ACTIVATED){
				reportFeedOn();
				m_streamAppStarter.setConfig(createStarterConfig(false));
				m_streamAppStarter.start(m_streamSource);
				// Order of requests: patient, then URL configuration if present, then start with
				// unit name and camera serial.
				m_streamProcessServerConnection.requestPatientChanged(m_patient);
				if(m_streamSource.getSourceUrlConfiguration() != null){
					m_streamProcessServerConnection.requestSendUrlConfiguration(m_streamSource.getSourceUrlConfiguration());
				}
				m_streamProcessServerConnection.requestStart(m_localUnit != null ? m_localUnit.getUnitName() : "", 
						m_streamSource.getSerialNumber());
			}
			else if(localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED){
				// A save request without a session launches the app only to take one photo and
				// then asks it to close.
				m_streamAppStarter.setConfig(createStarterConfig(false));
				m_streamAppStarter.start(m_streamSource);
				m_streamProcessServerConnection.requestPatientChanged(m_patient);
				m_streamProcessServerConnection.requestPhoto();
				m_streamProcessServerConnection.requestClose();
			}
		}
		else if(m_streamProcessServerConnection != null){
			doHandleUnitEvent(localUnitEvent);
		}
		else{
			// FIXME: not connected -> error
			if(localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_CAMERA_DEACTIVATED){
				RxLogWriter.LOG.debug("Feed off requested but we are already disconnected--send disconnect event again");
				reportFeedOff();
			}
			else
				throw new NotConnectedException("Could not handle event " + localUnitEvent.getType() + ", video window not open yet");
		}
	}

	/**
	 * Creates starter config
	 * @return starter config
	 */
	private StreamAppStarter.Config createStarterConfig(boolean showWindow) {
		// Both callers pass false, so the app is launched without showing a window.
		StreamAppStarter.Config config = new StreamAppStarter.Config();
		config.showWindow = showWindow;
		// TCP server port
		config.port = CLocalSettings.getIntVal(560);
		// Self-check port
		config.selfCheckPort = CLocalSettings.getIntVal(561);

		SolannaClientProperties props = SolannaClientProperties.getInstance();
		// Written to the shared properties object before createVmParameters reads it.
		props.setLowLatencyDesired(m_lowLatencyModeDefault);
		config.vmParameters = props.createVmParameters();

		return config;
	}

	/**
	 * Requires a non-null connection; m_streamSource may already be null, hence SERIAL_UNKNOWN in
	 * the start request.
	 */
	protected void doHandleUnitEvent(LocalUnitEvent localUnitEvent) throws SolannaStarterException, IOException{
		switch(localUnitEvent.getType()){
		case SOLANNA_CAMERA_ACTIVATED:
			m_streamProcessServerConnection.requestStart(m_localUnit != null ? m_localUnit.getUnitName() : "", 
					m_streamSource != null ? m_streamSource.getSerialNumber() : SERIAL_UNKNOWN);
			RxLogWriter.LOG.debug("Feed on requested but we are already connected--send connect event again");
			reportFeedOn();
			break;
		case SOLANNA_CAMERA_DEACTIVATED:
			doHandleCameraDeactivated();
			break;
		case SOLANNA_IMAGE_FREEZE_ON_REQUESTED:
			m_streamProcessServerConnection.requestFreezeOn();
			break;
		case SOLANNA_IMAGE_FREEZE_OFF_REQUESTED:
			m_streamProcessServerConnection.requestFreezeOff();
			break;
		case SOLANNA_IMAGE_SAVE_REQUESTED:
			m_streamProcessServerConnection.requestPhoto();
			break;
		case SOLANNA_START_RECORDING_REQUESTED:
			m_streamProcessServerConnection.requestStartRecording();
			break;
		case SOLANNA_STOP_RECORDING_REQUESTED:
			m_streamProcessServerConnection.requestStopRecording();
			break;
		case SOLANNA_GENERIC_COMMAND_REQUESTED:
			// The event's localized text carries the command string, and the mode name below.
			m_streamProcessServerConnection.requestGenericCommand(localUnitEvent.getLocalizedText());
			break;
		case SOLANNA_MODE_REQUESTED:
			m_streamProcessServerConnection.requestMode(localUnitEvent.getLocalizedText());
			break;
		default:
			// Connection events never reach here because handleUnitEvent returns for them first.
			throw new UnknownEventException("Unknown Solanna local unit event " + localUnitEvent.getType());
		}
	}

	protected void doHandleCameraDeactivated() throws IOException{
		// A live connection only gets a close request; cleanup and feed off then come from
		// onStreamDisconnected.
		if(m_streamProcessServerConnection != null && m_streamProcessServerConnection.isConnected()){
			m_streamProcessServerConnection.requestClose();
		}
		else {
			RxLogWriter.LOG.debug("Feed off requested but we are not connected--reset connection");
			if(m_streamProcessServerConnection != null){
				// Without a live connection, the session is discarded at once so that the next
				// activation launches a new app.
				m_streamProcessServerConnection.close(); // use close() in order to interrupt listen() etc
				// TODO reuse
				m_streamProcessServerConnection = null;
				m_streamSource = null;
			}
			// allow reporting multiple times
			reportFeedOff();
		}
	}

	protected void doHandleConnectionEstablished(LocalUnit unit) throws SolannaStarterException {
		// unit must be non-null; the full state is sent whether or not the camera lookup changed
		// anything.
		findAttachedCameraAndUpdateState(unit);
		ILocalRomexisCameraEventBuilder b = unit.createLocalRomexisCameraEventBuilder();
		if(b == null)
			throw new InvalidEventBuilderException("Cannot create local event builder");
		b.setAllFromState(m_romexisCameraState);
		unit.sendRomexisEvent(b.build());
	}


	// TcpServer.Listener implementation
	@Override
	public void onConnection(Socket s) {
		RxLogWriter.LOG.debug("Inbound connection: " + s);
		try {
			// take stream control process from waiting status
			if(m_streamProcessServerConnection == null)
				throw new IOException("Stream process connection does not exist");
			m_streamProcessServerConnection.setConnectedBearer(new SocketBearer(s));
			m_streamProcessServerConnection.start();
		}
		catch (IOException e) {
			// A failure to close is ignored since the socket is being discarded anyway.
			try { s.close(); } catch (IOException e1) {}
			RxLogWriter.LOG.debug("Could not start control process connection: " + e.toString());
		}
	}

	@Override
	public void onError(Exception e) {
		RxLogWriter.LOG.debug("Server socket error: " + e.toString());
		RxLogWriter.LOG.catching(e);
	}

	@Override
	public void onSnapshotTaken(List<String> filenames) {
		// Each registered listener receives the same filename list.
		for(CameraStatusListener l : m_listeners)
			l.snapshotTaken(filenames);
	}

	@Override
	public void onVideoClipTaken(String filename, String patient) {
		for(CameraStatusListener l : m_listeners)
			l.videoClipTaken(filename, patient);

		// reset recording state
		onStatusRecording(0);
	}

	@Override
	public void onAskPhoto() {
		// ask the dental unit to take photo
		// if the unit is not connected, take photo locally
		if(m_localUnit == null || !m_localUnit.isConnected() || !SystemProperty.getBoolean(SOLANNA_ASKPHOTO, true)) {
			RxLogWriter.LOG.debug("AskPhoto: no dental unit, take photo ourselves");
			if(m_streamProcessServerConnection != null){
				try {
					m_streamProcessServerConnection.requestPhoto();
				} catch (IOException e) {
					RxLogWriter.LOG.catching(e);
					// FIXME: error handling
				}
			}
		}
		else {
			RxLogWriter.LOG.debug("AskPhoto: asking dental unit to take photo");
			ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
			// With no builder the request is dropped and no local photo is taken.
			if(b == null)
				return;
			b.setAskPhotoCommand();
			m_localUnit.sendRomexisEvent(b.build());
		}
	}

	@Override
	public void onGenericCommand(String serialNumber, String commandName, List<String> arguments) {
		// Runs the command on the current stream source's controller; a false result is only
		// logged.
		SourceController sc = m_streamSource.getSourceController();
		if(sc == null){
			RxLogWriter.LOG.debug("No source controller found, cannot perform command " + commandName);
			return;
		}
		boolean res = sc.performGenericCommand(commandName, arguments);
		if(!res)
			RxLogWriter.LOG.debug("Generic command reports it failed");
	}

	@Override
	public void onStreamConnected() {
		RxLogWriter.LOG.debug("StreamProcessConnection connected");
	}

	private void reportFeedOn(){
		// Local state is updated even when there is no unit to notify.
		m_romexisCameraState.feed = true;
		if(m_localUnit == null)
			return;
		ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
		if(b == null)
			return;
		b.setFeed(true);
		m_localUnit.sendRomexisEvent(b.build());
	}

	@Override
	public void onStreamDisconnected() {
		RxLogWriter.LOG.debug("StreamProcessConnection disconnected");
		// Clearing the session means the next activation or save request launches a new app.
		m_streamProcessServerConnection = null;
		m_streamSource = null; // TODO this removes possibility to re-connect, use suspend()/resume()?
		for(CameraStatusListener l : m_listeners)
			l.recordingStateChanged(0);
		// allow reporting multiple times
		reportFeedOff();
		
		// On macOS this application is brought back to the front once the stream app is gone.
		if (UITools.isMac()) {
			// Solanna stream app not running: get back to front
			Application.getApplication().requestForeground(true);
		}
	}

	private void reportFeedOff(){
		// Resets feed, freeze and recording together and sends all three in one event.
		m_romexisCameraState.feed = false;
		m_romexisCameraState.freeze = false;
		m_romexisCameraState.record = 0;
		if(m_localUnit == null)
			return;
		ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
		if(b == null)
			return;
		b.setFeed(false);
		b.setFreeze(false);
		b.setRecordingLeft(0);
		m_localUnit.sendRomexisEvent(b.build());
	}

	// ProcessStarter.Listener implementation
	@Override
	public void startComplete(ProcessStarter source) {
		// nothing to do
		RxLogWriter.LOG.debug("Process started");
	}

	@Override
	public void startFailed(ProcessStarter source, Exception e) {
		RxLogWriter.LOG.debug("Process start failed: " + e.toString());
	}

	@Override
	public void processEnded(ProcessStarter source, int returnCode) {
		RxLogWriter.LOG.debug("Process ended");
	}

	// StreamProcessServerConnection.Listener implementation
	@Override
	public void onStatusFreeze(boolean freeze) {
		RxLogWriter.LOG.debug("Freeze: " + freeze);
		// Each status callback follows the same pattern: update the shared state, notify
		// listeners, then send only the changed field to the unit.
		m_romexisCameraState.freeze = freeze;
		for(CameraStatusListener l : m_listeners)
			l.freezeStateChanged(freeze);
		if(m_localUnit == null)
			return;
		ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
		if(b == null)
			return;
		b.setFreeze(freeze);
		m_localUnit.sendRomexisEvent(b.build());
	}

	@Override
	public void onStatusRecording(int recordingLeft) {
		RxLogWriter.LOG.debug("Recording left: " + recordingLeft);
		// Zero is the same value used for reset by onVideoClipTaken and reportFeedOff.
		m_romexisCameraState.record = recordingLeft;
		for(CameraStatusListener l : m_listeners)
			l.recordingStateChanged(recordingLeft);
		if(m_localUnit == null)
			return;
		ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
		if(b == null)
			return;
		b.setRecordingLeft(recordingLeft);
		m_localUnit.sendRomexisEvent(b.build());
	}

	@Override
	public void onStatusSwitchDisplay(int currentDisplay) {
		RxLogWriter.LOG.debug("Switch display: " + currentDisplay);
		m_romexisCameraState.displayNumber = currentDisplay;
		for(CameraStatusListener l : m_listeners)
			l.displayChanged(currentDisplay);
		if(m_localUnit == null)
			return;
		ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
		if(b == null)
			return;
		b.setDisplay(currentDisplay);
		m_localUnit.sendRomexisEvent(b.build());
	}

	@Override
	public void onStatusVideoStream(int streamStatus) {
		RxLogWriter.LOG.debug("Video stream status: " + streamStatus);
		// Listeners get every status, while the unit is sent only feed changes.
		for(CameraStatusListener l : m_listeners)
			l.receivedStreamStatusChanged(streamStatus);
		if(m_localUnit == null)
			return;
		ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
		if(b == null)
			return;
		// any non-zero stream status counts as feed on; only changes are sent
		boolean feed = streamStatus != 0;
		b.setFeed(feed);
		// Example: status 3 while feed is already true sends nothing; status 0 afterwards sets
		// feed false and sends it.
		if(feed != m_romexisCameraState.feed){
			m_romexisCameraState.feed = feed;
			m_localUnit.sendRomexisEvent(b.build());
		}
	}

	public void patientChanged(String patient) {
		// Stored even without a session, so the next launched app still receives it.
		m_patient = patient;
		if(m_streamProcessServerConnection != null){
			try {
				m_streamProcessServerConnection.requestPatientChanged(patient);
			}
			catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}

	public void deviceListChanged() {
		boolean updated = findAttachedCameraAndUpdateState(m_localUnit);
		// A true result implies m_localUnit is non-null, since a null unit returns false.
		if(updated){
			ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
			if(b == null)
				return;
			b.setAllFromState(m_romexisCameraState);
			m_localUnit.sendRomexisEvent(b.build());
		}
	}

	/**
	 * Find attached camera and update client state and status if needed
	 * @param localUnit local unit; if null, nothing is updated
	 * @return true if updated, false otherwise
	 */
	protected boolean findAttachedCameraAndUpdateState(LocalUnit localUnit){
		// Example: camera with a serial the state does not hold sets status 1 and that serial,
		// returns true; camera gone while status is 1 sets status 0 and serial null, returns true.
		boolean updated = false;
		if(localUnit == null)
			return false;
		StreamSource ss = m_romexisCameraFinder.findAttachedCamera(localUnit);
		if(ss != null){
			String serial = ss.getSerialNumber();
			// A serial the state already holds counts as no change.
			if(!m_romexisCameraState.hasCamera(serial)){
				m_romexisCameraState.cameraStatus = 1;
				m_romexisCameraState.cameraSerial = serial;
				updated = true;
				RxLogWriter.LOG.debug("Camera device " + ss.toString());
			}
		}
		else if(m_romexisCameraState.cameraStatus != 0){
			m_romexisCameraState.cameraStatus = 0;
			m_romexisCameraState.cameraSerial = null;
			updated = true;
		}
		return updated;
	}

	public void exitRequested() {
		if(m_localUnit != null){
			// Sends an all-off event to the unit without changing m_romexisCameraState.
			ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
			if(b == null)
				return;
			b.setCameraStatus(0);
			b.setCameraSerial(null);
			b.setFeed(false);
			b.setRecordingLeft(0);
			b.setFreeze(false);
			m_localUnit.sendRomexisEvent(b.build());
		}
	}
}
