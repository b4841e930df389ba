/*
 * Maps an XML inventory document with the Simple XML library: a root element with a user attribute
 * and a list of CloudFileXML entries, read and written through these fields.
 */
package ralradex.tools;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class CloudFilesInventoryXML {

    /**
     * This list and the user attribute are both required by default, so reading a document that
     * lacks either one fails.
     */
    @ElementList
    private List<CloudFileXML> cloudFiles;

    @Attribute
    private String user;

    public List<CloudFileXML> getCloudFiles() {

	return cloudFiles;
    }

    public void setCloudFiles(List<CloudFileXML> cloudFiles) {

	this.cloudFiles = cloudFiles;
    }

    public String getUser() {

	return user;
    }

    public void setUser(String user) {

	this.user = user;
    }

}
