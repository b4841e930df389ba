/*
 * Formats text commands for an autofocus exchange, each ending in CR LF, and streams the inherited
 * image bytes over a socket channel. The header message carries width, height and pixels per
 * millimetre, and the layer message carries layerPosition. sendImageData splits data into chunks
 * of at most 255 bytes, each sent as "safd", the chunk length, a space and the raw bytes, and
 * blocks reading one reply line before it sends the next chunk.
 */
package lanrevik.autofocus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class AutofocusMessages extends ImageInfo{
	private static final long serialVersionUID = -4713329154230055789L;

	public int layerPosition;
	

	public String generateLayerHeaderMessage(){
		StringBuilder result=new StringBuilder();
		result.append("safh ").append(width).append(" ").append(height).append(" ").append(pixelsPerMm);
		result.append("\r\n");
		return result.toString();
	}
	
	public String generateLayerPositionMessage(){
		StringBuilder result=new StringBuilder();
		result.append("safl ").append(layerPosition);
		result.append("\r\n");
		return result.toString();
	}
	
	public String generateAutofocusStopMessage(){
		StringBuilder result=new StringBuilder();
		result.append("safs");
		result.append("\r\n");
		return result.toString();
	}	
	
	public int sendImageData(SocketChannel promaxOutput, BufferedReader promaxInput) throws IOException{
		int maxMessageLen=255;
		int i=0;
		byte[] header=new String("safd ").getBytes();
		
		// For 600 bytes this sends chunks of 255, 255 and 90; empty data sends nothing and returns
		// 0.
		while (i<data.length){
			int iStart,iEnd;
			iEnd=i+maxMessageLen;
			if (iEnd>=data.length) iEnd=data.length;
			iStart=i;
			
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			byte[] dataPart=new byte[iEnd-iStart];
			System.arraycopy(data, iStart, dataPart, 0, dataPart.length);
			Integer msgLen=dataPart.length;
			baos.write(header);
			baos.write(msgLen.toString().getBytes());
			baos.write(" ".getBytes());
			baos.write(dataPart);

			System.out.println("Sending "+baos.size()+" bytes");
			promaxOutput.write(ByteBuffer.wrap(baos.toByteArray()));
			
			i+=dataPart.length;
			System.out.println("Received: "+promaxInput.readLine());
		}
		return i;
	}
	
	
}
