/*
 * Holds the progress of a conversion as an exported remote object. Callers set the main and sub
 * stages, their step counts and a message through IConversionMonitor, and countProgressPercentage
 * combines them into one whole-number percentage. The sub-stage and maximum getters are not on
 * that interface, so only local code reads them.
 */
package valritec.tools;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class ConversionMonitor extends UnicastRemoteObject implements IConversionMonitor, Serializable {
	private static final long serialVersionUID = 1L;

	private int mainProgressStage = 0;
	private int subProgressStage = 0;
	/**
	 * Both maxima start at 1, and their setters turn zero or negative input into 1, so the
	 * divisions in countProgressPercentage never divide by zero.
	 */
	private int maxMainProgressSteps = 1;
	private int maxSubProgressSteps = 1;
	private String msg = "";

	/**
	 * Declares RemoteException because the UnicastRemoteObject constructor exports the object when
	 * it is built.
	 */
	public ConversionMonitor() throws RemoteException {}

	@Override
    public int getMainProgressStage() {
		return mainProgressStage;
	}

	@Override
    public void setMainProgressStage(int mainProgressStage) {
		this.mainProgressStage = mainProgressStage;
	}

	public int getSubProgressStage() {
		return subProgressStage;
	}

	@Override
    public void setSubProgressStage(int subProgressStage) {
		this.subProgressStage = subProgressStage;
	}

	public int getMaxMainProgressSteps() {
		return maxMainProgressSteps;
	}

	@Override
    public void setMaxMainProgressSteps(int maxMainProgressSteps) {
		if (maxMainProgressSteps <= 0) {
			this.maxMainProgressSteps = 1;
		} else {
			this.maxMainProgressSteps = maxMainProgressSteps;
		}
	}

	public int getMaxSubProgressSteps() {
		return maxSubProgressSteps;
	}

	@Override
    public void setMaxSubProgressSteps(int maxSubProgressSteps) {
		if (maxSubProgressSteps <= 0) {
			this.maxSubProgressSteps = 1;
		} else {
			this.maxSubProgressSteps = maxSubProgressSteps;
		}
	}
	
	public String getMsg() {
		return msg;
	}

	@Override
    public void setMsg(String msg) {
		this.msg = msg;
	}
	
	/**
	 * Returns the current progress in percents as a fraction
	 * from the maximum main and sub progress steps
	 */
	public int countProgressPercentage() {
		// Each main stage is worth one bin of 100 divided by the main maximum, and the sub
		// fraction fills the current bin; with main maximum 4, main stage 1 and sub stage 5 of 10,
		// the bin is 0.25, giving 25.0 plus 0.5 times 25.0, so 37.5, which the int cast truncates
		// to 37.
		double mainProgressBin = 1.0 / getMaxMainProgressSteps();
		double mainProgressPercentage = getMainProgressStage() * mainProgressBin * 100.0;
		double subProcessPercentage = (double) getSubProgressStage() / getMaxSubProgressSteps();
		return (int) (mainProgressPercentage + (subProcessPercentage * mainProgressBin * 100.0));
	}
}
