/*
 * Callback contract that reports, per unit name, either a finished video clip or a failed clip
 * command.
 */
package com.taltalor.romexis.solanna.stream;

public interface VideoClipListener {

    void videoClipTaken(String unitName, String clipPath, String text);

    void videoClipFailed(String unitName, String clipPath, String commandName, int errorCode,
            String responseMessage);

}
