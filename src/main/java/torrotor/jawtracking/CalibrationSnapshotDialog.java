/*
 * Runs a modal calibration dialog that samples upper- and lower-jaw transformations in a
 * background worker and turns them into a calibration matrix. Showing the window starts the inner
 * SwingWorker, which polls the tracking algorithm and publishes a sliding window of recent
 * results. The worker's EDT updates set the info text and enable the button once the window is
 * complete. The first OK press averages the latest complete window into the matrix, and a later OK
 * press closes the dialog. Cancel interrupts the worker before closing.
 */
package torrotor.jawtracking;

import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.vecmath.Matrix4d;

import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

/**
 * Listens to its own component events so that sampling only starts once the dialog is actually
 * visible.
 */
public class CalibrationSnapshotDialog extends RxDialog implements ComponentListener{
	
	private GrabberPoller m_GrabberPoller;
	private JTextArea m_InfoTextBox;	
	private JawTrackingController m_JawTrackingModel;
	/**
	 * Stays null until a snapshot is computed, and also when the computation fails, so callers of
	 * getCalibrationMatrix must handle null.
	 */
	private Matrix4d m_CalibrationMatrix;

	public CalibrationSnapshotDialog(Frame frameOwner, JawTrackingController jawTrackingModel){
		super(frameOwner, ResImg3D.T_JT_CALIBRATION, true ,true);
		
		m_JawTrackingModel = jawTrackingModel;
		
		//content panel
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
				
		//text box
		m_InfoTextBox = new JTextArea(3, 20);  
		m_InfoTextBox.setLineWrap(true);  
		m_InfoTextBox.setWrapStyleWord(true);
		panel.add(m_InfoTextBox);
		m_InfoTextBox.setText(ResImg3D.MSG_JT_CALIBRATION_WAITING_FOR_DATA);
			
		getContentPane().add(panel);
		
		addOkCancelPanel();
		
		//change button text and size. make it big enough.
		JButton dummy = new JButton(ResImg3D.L_JT_TAKE_CALIBRATION_SNAPSHOT);
		m_ButtonOK.setPreferredSize(dummy.getPreferredSize());
		m_ButtonOK.setText(ResImg3D.L_JT_TAKE_CALIBRATION_SNAPSHOT);
		// Stays disabled until the worker has a full window of samples.
		m_ButtonOK.setEnabled(false);
		
		this.addComponentListener(this);
		pack();
		
		// Created last, because it needs the OK button that addOkCancelPanel creates.
		m_GrabberPoller = new GrabberPoller(m_JawTrackingModel, m_InfoTextBox, m_ButtonOK);		
	}
	
	public Matrix4d getCalibrationMatrix(){
		return m_CalibrationMatrix;
	}
		
	@Override
	protected void onOK(){
		if(m_GrabberPoller.isSnapshotTaken()){
			dispose();
		}else{
			m_CalibrationMatrix = m_GrabberPoller.takeSnapshotAndCalculateCalibrationMatrix();
		}		
	}	
	
	@Override
	protected void onCancel(){
		// Passing true interrupts a thread blocked in getResultsBlocking.
		m_GrabberPoller.cancel(true);
		super.onCancel();
	}

	@Override
	public void componentResized(ComponentEvent e) {}

	@Override
	public void componentMoved(ComponentEvent e) {}

	@Override
	public void componentShown(ComponentEvent e) {
		// SwingWorker runs only once, so if the dialog is shown again, later calls do not restart
		// polling.
		m_GrabberPoller.execute();		
	}
	
	private class GrabberPoller extends SwingWorker<String, Object>{
		
		private JTextArea m_InfoTextField;
		private JButton m_SnapshotButton;
		private JawTrackingController m_JTModel;
		/**
		 * Sliding window that always holds REQUIRED_NUMBER_OF_MATRICES entries. A null marks a
		 * frame without a usable pose, or a slot not yet filled.
		 */
		private LinkedList<MatrixPair> m_MatrixQueue;
		/**
		 * Only read and written on the EDT, in process() and in the snapshot call from onOK. It is
		 * null whenever the last published window was incomplete.
		 */
		private LinkedList<MatrixPair> m_LatestCompleteMatrixQueue;
		private boolean m_SnapshotTaken = false;
		private boolean m_SnapshotFailed = false;
		private final int REQUIRED_NUMBER_OF_MATRICES = 10;
		
		public GrabberPoller(JawTrackingController jawTrackingModel, JTextArea infoTextField, JButton snapshotButton){
			super();
			
			m_JTModel = jawTrackingModel;			
			m_InfoTextField = infoTextField;
			m_SnapshotButton = snapshotButton;
			
			m_MatrixQueue = new LinkedList<MatrixPair>();
						
			//fill the queue with null pointers so it counts as incomplete
			//until enough matrix samples have been received
			for(int i=0; i<REQUIRED_NUMBER_OF_MATRICES; ++i){
				m_MatrixQueue.add(null);
			}
			
		}		
		
		@Override
		protected String doInBackground()
		throws Exception{
			
			// Each pass pushes one entry to the front and drops the oldest, so one failed frame
			// keeps the window incomplete for the next 10 results. For example, a marker loss at
			// pass 15 blocks the snapshot until passes 16 to 25 all succeed.
			while(!this.isCancelled() && !m_SnapshotTaken){
								
				JawTrackingAlgorithmResult result = m_JTModel.getJawTrackingAlgorithm().getResultsBlocking();								
				
				if(result.status == IJawTrackingAlgorithm.JT_SUCCESS){
					// The matrices are copied so that later results from the algorithm cannot
					// change stored samples.
					m_MatrixQueue.addFirst(new MatrixPair(new Matrix4d(result.upperJawTransformation), new Matrix4d(result.lowerJawTransformation)));
				}else if(result.status == IJawTrackingAlgorithm.JT_ERROR_COULD_NOT_EXTRACT_ALL_MARKERS
						|| result.status == IJawTrackingAlgorithm.JT_ERROR_COULD_NOT_SOLVE_POSE){
					m_MatrixQueue.addFirst(null);				
				}else{
					//abort if other errors
					RxLogWriter.LOG.debug("Calibration terminated due to error code " + result.status);
					// Any other status ends the worker, and done() then reports calibration
					// failure.
					return null;
				}				
				
				m_MatrixQueue.removeLast();
				
				State state = null;
				
				//if there are nulls in the queue
				if(m_MatrixQueue.contains(null)){
					state = new State(result.status, null);
				}else{
					//make a copy of the m_MatrixQueue
					LinkedList<MatrixPair> stateQueue = new LinkedList<MatrixPair>(m_MatrixQueue);
					state = new State(result.status, stateQueue);
				}
				
				publish(state);	
				
			}//while end
			
			return null;
			
		}//doInBackground end
		
		@Override
		protected void process(List<Object> chunks) {		
			
			if(this.isCancelled())
				return;
			
			if(m_SnapshotTaken)
				return;
						
			// Publishes can be coalesced, so only the newest state matters.
			State latestState = (State)chunks.get(chunks.size()-1);
			LinkedList<MatrixPair> tmpMatrixQueue = null;
			String statusMessage = "";
			
			if(latestState.status == IJawTrackingAlgorithm.JT_SUCCESS){ //normal situation
								
				if(latestState.matrices == null){
					statusMessage = ResImg3D.MSG_JT_CALIBRATION_WAITING_FOR_MATRIX_SAMPLES;	
				}else{				
					statusMessage = ResImg3D.MSG_JT_CALIBRATION_READY_TO_TAKE_SNAPSHOT;
					tmpMatrixQueue = latestState.matrices;
				}
				
			}else if(latestState.status == IJawTrackingAlgorithm.JT_ERROR_COULD_NOT_EXTRACT_ALL_MARKERS
					|| latestState.status == IJawTrackingAlgorithm.JT_ERROR_COULD_NOT_SOLVE_POSE){
				statusMessage = ResImg3D.MSG_JT_CALIBRATION_MARKERS_OUT_OF_FOV;			
			}
			
			// Avoids resetting identical text on every frame.
			if(!statusMessage.equals(m_InfoTextField.getText()))
				m_InfoTextField.setText(statusMessage);
			
			m_LatestCompleteMatrixQueue = tmpMatrixQueue;
			m_SnapshotButton.setEnabled(m_LatestCompleteMatrixQueue != null);
						
		}//process end
		
		public boolean isSnapshotTaken(){
			return m_SnapshotTaken;
		}
		
		
		public Matrix4d takeSnapshotAndCalculateCalibrationMatrix(){
			
			m_SnapshotTaken = true;
		
			try{							
    			Matrix4d upper = new Matrix4d();
    			Matrix4d lower = new Matrix4d(); 
				
    			// The complete window always holds exactly 10 pairs, so dividing the summed
    			// matrices by 10 gives their element-wise mean.
    			m_LatestCompleteMatrixQueue.forEach(matrixPair -> {
    				upper.add(matrixPair.upperJawMatrix);
    				lower.add(matrixPair.lowerJawMatrix);
    				});
    			
    			//average of the sampled matrices
    			upper.mul(1.0/10.0);
    			lower.mul(1.0/10.0);
				
    			//calibration = (inverse(upper) * lower)^-1
    			Matrix4d calibrationMatrix = new Matrix4d(lower);
    			// upper becomes inverse(upper) * lower, and the final invert gives inverse(lower)
    			// * upper. A singular mean makes invert throw, which the catch below reports.
    			upper.invert();
    			upper.mul(calibrationMatrix);
    			calibrationMatrix = upper;
    			calibrationMatrix.invert();  			
    			
    			return calibrationMatrix;
			}catch(Exception e){
				RxLogWriter.LOG.debug("Method failed: takeSnapshotAndCalculateCalibrationMatrix()");
				RxLogWriter.LOG.debug(e);
				m_SnapshotFailed = true;
				return null;
			}
		}
		
		@Override
		protected void done(){
					
			// Runs on the EDT after the loop ends. A taken snapshot has ended the loop, so the
			// button only needs relabelling for the closing press.
			if(m_SnapshotTaken){
				RxLogWriter.LOG.debug("done: snapshot taken");
				
				m_SnapshotButton.setText(RxText.L_OK);
				
				if(!m_SnapshotFailed)
					m_InfoTextField.setText(ResImg3D.MSG_JT_CALIBRATION_SNAPSHOT_TAKEN_SUCCESSFULLY);
				else
					m_InfoTextField.setText(ResImg3D.MSG_JT_CALIBRATION_MATRIX_CALCULATION_FAILED);
			}else if(!isCancelled()){
				RxLogWriter.LOG.debug("done: terminated due to an unknown reason");
				m_SnapshotButton.setText(RxText.L_OK);
				m_SnapshotButton.setEnabled(true);
				m_InfoTextField.setText(ResImg3D.MSG_JT_CALIBRATION_FAILED);
				// Lets the next OK press close the dialog instead of trying a snapshot with no
				// complete window.
				m_SnapshotTaken = true;
			}else{
				RxLogWriter.LOG.debug("done: cancelled");
			}
		}//done end
				
		
		private class State{
			public final int status;
			public final LinkedList<MatrixPair> matrices;
			public State(int grabberStatus, LinkedList<MatrixPair> latestMatrices){
				status = grabberStatus;
				matrices = latestMatrices;
			}
		}//State end
				
		
		private class MatrixPair{
			
			public final Matrix4d upperJawMatrix;
			public final Matrix4d lowerJawMatrix;
			
			public MatrixPair(Matrix4d matrixUpper, Matrix4d matrixLower){
				upperJawMatrix = matrixUpper;
				lowerJawMatrix = matrixLower;
			}
		}//matrixPair end
		
	}//GrabberPoller end

	@Override
	protected int getHelpCode()
	{
		return 0;
	}

	@Override
	public void componentHidden(ComponentEvent e){}

}
