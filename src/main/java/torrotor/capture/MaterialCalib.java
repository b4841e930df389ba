/*
 * Serializable pair of a material name and a numeric threshold; the fields are public and also
 * reachable through plain getters and setters.
 */
package torrotor.capture;

import java.io.Serializable;

public class MaterialCalib implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
	public double m_MaterialThreshold;
	public String m_MaterialName;
	
	public void setMaterialThreshold(double materialThreshold) {
		this.m_MaterialThreshold = materialThreshold;
	}
	public double getMaterialThreshold() {
		return m_MaterialThreshold;
	}
	public void setMaterialName(String materialName) {
		this.m_MaterialName = materialName;
	}
	public String getMaterialName() {
		return m_MaterialName;
	}
}
