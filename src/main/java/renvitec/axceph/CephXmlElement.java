package renvitec.axceph;

/**
 * Base of the integration XML beans that write their elements by hand: validateElement makes a
 * value safe as element text.
 */
public class CephXmlElement {

	/**
	 * Returns the value with the XML special characters escaped; null gives "".
	 */
	public String validateElement(String value){
		if (value == null){
			return "";
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (char c : value.toCharArray()){
			switch (c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
