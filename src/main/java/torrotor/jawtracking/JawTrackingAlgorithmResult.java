/*
 * Holds one tracking step's output: camera images, both jaw transforms, error, status and
 * timestamp.
 */
package torrotor.jawtracking;

import java.awt.image.BufferedImage;

public class JawTrackingAlgorithmResult
{
	public BufferedImage cam0;
	public BufferedImage cam1;
	public double[] upperJawTransformation;
	public double[] lowerJawTransformation;
	public double error;
	int status;
	public int timeStamp;
}
