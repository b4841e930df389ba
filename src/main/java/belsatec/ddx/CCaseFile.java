/*
 * Serializable holder for the metadata of one case image: name, creation time, MIME type,
 * originator id and originator name, all plain strings that start as null.
 */
package belsatec.ddx;

import java.io.Serializable;

/**
 * With no declared serialVersionUID the JVM derives one from the class shape, so adding or
 * renaming members breaks reading objects serialized before.
 */
public class CCaseFile implements Serializable {
	private String image_name;
	private String image_created;
	private String image_mime;
	private String image_originator;
	private String image_originator_name;
	
	public String getImage_name() { return image_name; }
	public String getImage_created() { return image_created; }
	public String getImage_mime() { return image_mime; }
	public String getImage_originator() { return image_originator; }
	public String getImage_originator_name() { return image_originator_name; }
	

	public void setImage_name(String name) { image_name = name; }
	public void setImage_created(String date) { image_created = date; }
	public void setImage_mime(String mime) { image_mime = mime; }
	public void setImage_originator(String name) { image_originator = name; }
	public void setImage_originator_name(String name) { image_originator_name = name; }
}
