package renvitec.axceph;

import java.security.SecureRandom;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * integration.xml: the session handed to the ceph program (session ID, language, patient, start
 * action and documents) and the documents the program hands back.
 */
@Root(name = "integration")
public class AxCephRomexisXML extends CephXmlElement implements IIntegrationXML {

	private static final String PASS_PHRASE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final int PASS_PHRASE_LENGTH = 32;

	@Element(name = "ComID", required = false)
	private String comID = "";

	@Element(name = "Language", required = false)
	private String language = "";

	@Element(name = "patient", required = false)
	private AxPatient patient;

	@Element(name = "AxCeph", required = false)
	private AxCeph axCeph;

	@Element(name = "Romexis", required = false)
	private Romexis romexis;

	/**
	 * A random session ID of letters and digits.
	 */
	public static String GeneratePassPhrase(){
		SecureRandom random = new SecureRandom();
		StringBuffer sb = new StringBuffer(PASS_PHRASE_LENGTH);
		for (int i = 0; i < PASS_PHRASE_LENGTH; i++){
			sb.append(PASS_PHRASE_CHARS.charAt(random.nextInt(PASS_PHRASE_CHARS.length())));
		}
		return sb.toString();
	}

	public void setComID(String comID) {
		this.comID = comID;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public AxPatient getPatient() {
		return patient;
	}

	public void setPatient(AxPatient patient) {
		this.patient = patient;
	}

	public void setAxCeph(AxCeph axCeph) {
		this.axCeph = axCeph;
	}

	public Romexis getRomexis() {
		return romexis;
	}

	public void setRomexis(Romexis romexis) {
		this.romexis = romexis;
	}

	@Override
	public String generateXML(){
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlBuffer.append("<integration>\n");
		xmlBuffer.append("<ComID>" + validateElement(comID) + "</ComID>\n");
		xmlBuffer.append("<Language>" + validateElement(language) + "</Language>\n");
		if (patient != null){
			xmlBuffer.append(patient.getPatientString());
		}
		if (axCeph != null){
			xmlBuffer.append(axCeph.getAxCephString());
		}
		if (romexis != null){
			xmlBuffer.append(romexis.getRomexisString());
		}
		xmlBuffer.append("</integration>\n");
		return xmlBuffer.toString();
	}
}
