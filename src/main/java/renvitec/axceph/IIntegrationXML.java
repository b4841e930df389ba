package renvitec.axceph;

/**
 * Implemented by classes that produce a whole XML file as text.
 */
public interface IIntegrationXML {
	/**
	 * Returns the xml file content as String, starting with the xml declaration.
	 */
	public String generateXML();
	
}
