/*
 * Checked exception that carries only a text message.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

public class VlcException extends Exception{
	private static final long serialVersionUID = -1220919888371888583L;

	public VlcException(String msg){
		super(msg);
	}
}
