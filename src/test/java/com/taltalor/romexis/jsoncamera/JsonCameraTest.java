/*
 * Parses stored camera JSON whose data has a username but a null password, and checks that
 * fromJson gives the camera no credentials at all.
 */
package com.taltalor.romexis.jsoncamera;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.google.gson.JsonParser;

/**
 * A camera read back from its stored JSON.
 */
public class JsonCameraTest {

    @Test
    public void credentialsWithoutPasswordReadBackAsNone() {
        JsonCamera camera = JsonCamera.fromJson(JsonParser.parseString(
                "{\"type\":\"solanna\",\"data\":{\"username\":\"admin\",\"password\":null}}").getAsJsonObject());
        assertNull(camera.getCredentials());
    }
}
