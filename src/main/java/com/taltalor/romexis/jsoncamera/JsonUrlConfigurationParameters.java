/*
 * Holds one immutable set of stream source settings and maps it to and from a flat JSON object
 * with six keys. toJson writes exactly the keys that fromJson reads, so an object produced by
 * toJson can be read back by fromJson. The constructor stores a null comment as an empty string.
 */
package com.taltalor.romexis.jsoncamera;

import com.google.gson.JsonObject;
import com.taltalor.romexis.solanna.camera.SourceUrlConfiguration;

public class JsonUrlConfigurationParameters  implements  SourceUrlConfiguration.Parameters {
	

	public static JsonUrlConfigurationParameters fromJson(JsonObject json) 
	{
		// Every key must be present, because a missing key makes get return null and the chained
		// call then throws a NullPointerException.
		String name = json.get(KEY_PARAMETERS_NAME).getAsString();
		String cameraType = json.get(KEY_PARAMETERS_CAMERA_TYPE).getAsString();
		String sourceUrl = json.get(KEY_PARAMETERS_SOURCE_URL).getAsString();
		// Width and height are read as ints, whereas every other field is read as a string.
		int width = json.get(KEY_PARAMETERS_WIDTH).getAsInt();
		int height = json.get(KEY_PARAMETERS_HEIGHT).getAsInt();
		String comment = json.get(KEY_PARAMETERS_COMMENT).getAsString();
		
		// The constructor order differs from the order of the reads: width and height come before
		// comment, and sourceUrl comes last.
		return new JsonUrlConfigurationParameters(name, cameraType, width, height, comment, sourceUrl);
		
	}
	
	/**
     * Convert a parameter part to Json
     */
    public static JsonObject toJson(SourceUrlConfiguration.Parameters p) 
    {
        JsonObject obj = new JsonObject();
        obj.addProperty(KEY_PARAMETERS_NAME, p.getName());
        obj.addProperty(KEY_PARAMETERS_CAMERA_TYPE, p.getCameraType());
        obj.addProperty(KEY_PARAMETERS_WIDTH, p.getResolutionWidth());
        obj.addProperty(KEY_PARAMETERS_HEIGHT, p.getResolutionHeight());
        obj.addProperty(KEY_PARAMETERS_COMMENT, p.getComment());
        obj.addProperty(KEY_PARAMETERS_SOURCE_URL, p.getSourceUrl());
        return obj;
    }
    
    public static final String KEY_PARAMETERS_NAME = "name";
    public static final String KEY_PARAMETERS_CAMERA_TYPE = "cameraType";
    public static final String KEY_PARAMETERS_WIDTH = "width";
    public static final String KEY_PARAMETERS_HEIGHT = "height";
    public static final String KEY_PARAMETERS_COMMENT = "comment";
    public static final String KEY_PARAMETERS_SOURCE_URL = "sourceUrl";
    
    protected final String m_name;
    protected final String m_cameraType;
    protected final String m_sourceUrl;
    protected final int m_resWidth;
    protected final int m_resHeight;
    protected final String m_comment;
    
    public JsonUrlConfigurationParameters(String name, String cameraType, int width, int height, String comment, String sourceUrl)
    {
        m_name = name;
        m_cameraType = cameraType;
        m_resWidth = width;
        m_resHeight = height;
        m_sourceUrl = sourceUrl;
        // Because null becomes "", getComment on this class never returns null, and toJson writes
        // "comment":"" for it.
        m_comment = comment != null ? comment : "";
    }
        
	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public String getCameraType() {
		return m_cameraType;
	}

	@Override
	public int getResolutionWidth() {
		return m_resWidth;
	}

	@Override
	public int getResolutionHeight() {
		return m_resHeight;
	}

	@Override
	public String getComment() {
		return m_comment;
	}

	@Override
	public String getSourceUrl() {
		return m_sourceUrl;
	}
	
}
