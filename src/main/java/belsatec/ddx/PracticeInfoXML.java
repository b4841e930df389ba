/*
 * Holds a practice account record that Simple XML reads from or writes to XML, and strict=false
 * lets reading skip unmapped elements. The name, registered, role and parent_id elements are
 * required, so reading fails without them. The callback elements and the nested parent element are
 * optional: when absent, the callback fields keep their initializer values and the address stays
 * null. The registration name and the key pair are plain fields outside the XML mapping and are
 * filled and read only through their accessors.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false) 
public class PracticeInfoXML { 
		
	@Element(name="name") 
	private String name	= "..."; 
	@Element(name="registered") 
	private String registered	= "..."; 
	@Element(name="role") 
	private String role	= "..."; 
	@Element(name="parent_id") 
	private String parentID	= "..."; 
	@Element(name="callback", required=false) 
	private String callback	= "..."; 
	@Element(name="callback_sent", required=false) 
	private String callback_sent	= "..."; 
	@Element(name="callback_signature_method", required=false) 
	private String callback_signature_method	= "..."; 
	@Element(name="callback_received", required=false) 
	private String callback_received	= "..."; 
	@Element(name="callback_events", required=false) 
	private String callback_events	= "..."; 
	
	/**
	 * The nested PracticeAddressXML is read from the element named parent.
	 */
	@Element(name="parent", required=false) 
	private PracticeAddressXML  address;
	
    
    /* Following properties are not part of Response or Request
     * and are set separately.
     * */
	private String reg_name;
	/**
	 * Like reg_name, the key fields carry no annotation, so Simple XML neither reads nor writes
	 * them.
	 */
	private String pub_key;
	private String prv_key;
    
    public String getName() { return this.name; }
    public String getRegistered() { return this.registered;    }
    public String getRole() { return this.role; }
    public String getParentID() { return this.parentID; }
    public String getCallback() { return this.callback; }
    public String getCallback_sent() { return this.callback_sent; }
    public String getCallback_signature_method() { return callback_signature_method; }
    public String getCallback_received() { return callback_received; }
    public String getCallback_events() { return callback_events;   }
    public PracticeAddressXML getAddress(){ return address; }
    
    public String getRegName(){ return reg_name; }
    public String getPubKey() { return pub_key;	}
    public String getPrvKey() { return prv_key;	}
    
    public void setName(String name){ this.name = name; }
    public void setRegistered(String reg){ this.registered = reg; }
    public void setParentID(String id){ this.parentID = id;}
    public void setRole(String role){ this.role = role;}
    public void setCallback(String callback){ this.callback = callback;}
    public void setCallback_sent(String callback_sent){ this.callback_sent = callback_sent;}
    public void setCallback_signature_method(String callback_signature_method) { this.callback_signature_method = callback_signature_method; }
    public void setCallback_received(String callback_received) { this.callback_received = callback_received;}
    public void setCallback_events(String callback_events) { this.callback_events = callback_events;}
    public void setAddresses(PracticeAddressXML address){ this.address = address; }
    public void setRegName(String name){ this.reg_name = name; }
    public void setPubKey(String key){ this.pub_key = key; }
    public void setPrvKey(String key){ this.prv_key = key; }
    
}
