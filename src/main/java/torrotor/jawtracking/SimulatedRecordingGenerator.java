/*
 * Builds a Record of synthetic poses every 0.1 s, with the upper jaw fixed at identity and the
 * lower jaw swinging on three axes while translating along z. Each lower pose is computed on its
 * own from the elapsed time, so samples do not depend on one another.
 */
package torrotor.jawtracking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import sellemex.types.Record;

/**
 * 
 * Generates a simulated jaw tracking recording
 *
 */

class SimulatedRecordingGenerator
{
	private static Matrix4d getLowerTransformation( double elapsedTimeInSeconds, double maxOpenInDegrees, double translationInMM )
	{
		Matrix4d lowerDummy = new Matrix4d();
		lowerDummy.setIdentity();

		// Scales time to a phase of π per second, a 2 s period for the base sine.
		double t = elapsedTimeInSeconds * Math.PI * 2.0 * 0.5;

		// Simulate lower jaw movements
		double maxOpen = maxOpenInDegrees/180*Math.PI;
		// rotX replaces the identity, so the X angle swings between 0.5 and 1.5 times maxOpen;
		// with 5° that is about 0.044 to 0.131 rad.
		lowerDummy.rotX( Math.sin(t) * maxOpen * 0.5 + maxOpen );
		Matrix4d rotation = new Matrix4d();
		// The Y angle swings between 0 and 2 times maxOpen at twice the base frequency, and the Z
		// angle between 0.3 and 1.7 times maxOpen at half of it.
		rotation.rotY( Math.sin(2*t) * maxOpen * 1.0 + maxOpen  );
		lowerDummy.mul( rotation );
		rotation.rotZ( Math.sin(0.5*t)  * maxOpen * 0.7 + maxOpen );
		lowerDummy.mul( rotation );

		// Sets only the translation column, so the rotation is kept; z runs from -2×translation up
		// to 0, e.g. -10 to 0 for 5.
		lowerDummy.setTranslation( new Vector3d( 0,0, -translationInMM - translationInMM * Math.sin(t) ) );
		
		return lowerDummy;
	}
	
	public static Record getSimulatedRecording( int id, double durationInSeconds, double maxOpenInDegrees, double translationInMM )
	{
		Record r = new Record( id, null );
		r.setComment( "Simulated Recording" );

		// Time is accumulated in floating point, so the final sample may fall just below the
		// duration; 10 s gives about 100 poses.
		for( double time = 0.0 ; time < durationInSeconds; time += 0.100 ) {

			// Simulate upper jaw is at zero
			Matrix4d upperDummy = new Matrix4d();
			upperDummy.setIdentity();
			
			Matrix4d lowerDummy = getLowerTransformation( time, maxOpenInDegrees, translationInMM );
			r.addPose(upperDummy, lowerDummy, time);
		}
		
		return r;
	}
	
	public static Record getSimulatedRecording( int id )
	{
		// Defaults: 10 s long, a 5° base angle and a translation of 5.
		return getSimulatedRecording( id, 10.0, 5.0, 5.0 );
	}
}
