package ralradex.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The frame holds both the option widgets and the run state that worker threads update.
 */
public class DirectoryObfuscator extends JFrame  {	
	/**
	 * These constants only seed the text fields; a run reads the text fields, so edits there
	 * override them.
	 */
	public final String DIRECTORY = "c:\\Temp\\stl\\";
	public final String EXTENSION_TO_CRYPT = ".STL";
	public final String CRYPTED_EXTENSION = ".STLO";
	
	/**
	 * Minimum, maximum and preferred widths are all set to this value, so labels and fields line
	 * up as two fixed columns across the BoxLayout rows.
	 */
	private final int	COL_WIDTH = 250;

	private JPanel		m_MainPanel;
	private JTextField	m_DirectoryField;
	private JTextField	m_ExtToCryptField;
	private JTextField	m_CryptedExtField;
	private JCheckBox	m_IncludeSubDirsCB;
	private JCheckBox	m_OverwriteExistingCB;
	private JCheckBox	m_CompressCB;
	private JCheckBox	m_VerifyCB;
	private JCheckBox	m_BackupCB;
	
	private JFileChooser	m_FileChooser;
	private JCheckBox		m_DecrypyFilesFirst;
	private JLabel	m_DecrypyFilesLabel;
	private JLabel	m_VerifyLabel;
	private JLabel	m_BackupLabel;
	private JLabel	m_CompressLabel;
	/**
	 * Created once by initWorkers; it is not replaced on later runs.
	 */
	public ExecutorService		m_ThreadPool;

	/**
	 * Builds the whole UI, centres the frame on screen (null relative component) and shows it.
	 */
	public DirectoryObfuscator() {
		super();
		
		create_GUI();		
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	private void create_GUI() {
		setTitle("Obfuscator");				
		
		// Runs before any button exists, so m_CompService is ready before the Crypt action can
		// submit jobs.
		initWorkers();

		m_MainPanel = new JPanel();
		m_MainPanel.setLayout(new BoxLayout(m_MainPanel, BoxLayout.Y_AXIS));
	    // add border
	    m_MainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	    // set alignment
	    m_MainPanel.setAlignmentX(LEFT_ALIGNMENT);
	    m_MainPanel.setAlignmentY(TOP_ALIGNMENT);
		
		// Directories-only mode means the browse result written into the directory field is always
		// a folder.
		m_FileChooser = new JFileChooser();
		m_FileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
	    // create components
		JLabel dirLabel = new JLabel("Directory");		
		JLabel extToCryptLabel = new JLabel("Extension to crypt");
		JLabel cryptedExtLabel = new JLabel("Crypted extension");
		JLabel includeSubDirsLabel = new JLabel("Include subdirectories");
		JLabel overwriteExistingLabel = new JLabel("Overwrite existing files");		
		JLabel zipLabel = new JLabel("Compress");
		m_DirectoryField = new JTextField(DIRECTORY);
		m_ExtToCryptField = new JTextField(EXTENSION_TO_CRYPT);
		m_CryptedExtField = new JTextField(CRYPTED_EXTENSION);
		m_IncludeSubDirsCB = new JCheckBox();
		m_OverwriteExistingCB = new JCheckBox();
		m_CompressCB = new JCheckBox();		
		m_VerifyCB = new JCheckBox();
		m_VerifyLabel = new JLabel("Verify");
		m_BackupCB = new JCheckBox();
		m_BackupLabel = new JLabel("Backup");
			
		m_IncludeSubDirsCB.setSelected(true);

		m_DecrypyFilesLabel = new JLabel("Decrypt files first");
		
		m_CompressLabel = new JLabel("Compress data");
		
		// set sizes
		Component comps[] = { 
			dirLabel, extToCryptLabel, cryptedExtLabel, includeSubDirsLabel, overwriteExistingLabel, 
			m_DirectoryField, m_ExtToCryptField, m_CryptedExtField, m_IncludeSubDirsCB, m_OverwriteExistingCB, 
			m_VerifyLabel, zipLabel,		
			m_BackupLabel, m_DecrypyFilesLabel, m_CompressLabel
		};
			
		// Each listed component gets a fixed 18-pixel height; the check boxes m_CompressCB,
		// m_VerifyCB, m_BackupCB and m_DecrypyFilesFirst are not in the array and keep their
		// default sizes.
		for (int i  = 0; i < comps.length; i++) {
			comps[i].setMinimumSize(new Dimension(COL_WIDTH, 18));
			comps[i].setMaximumSize(new Dimension(COL_WIDTH, 18));
			comps[i].setPreferredSize(new Dimension(COL_WIDTH, 18));
		}
		
		JButton browseButton = new JButton("...");
		browseButton.setPreferredSize(new Dimension(20, 0));
		browseButton.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {				
				// The chooser is modal; only APPROVE_OPTION changes the field, so cancelling keeps
				// the previous path.
				int returnVal = m_FileChooser.showOpenDialog(DirectoryObfuscator.this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					m_DirectoryField.setText(m_FileChooser.getSelectedFile().getAbsolutePath());		            
		        } 									
			}			
		});		
		
		JButton cryptButton = new JButton("Crypt");
		cryptButton.addActionListener(new AbstractAction() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				final String str = getWorkFolder();
				// The posted Runnable reads every option when it runs and does the whole job on
				// the event dispatch thread, including the blocking waitForComplete, so the result
				// dialogs appear only after every task has finished.
				SwingUtilities.invokeLater(new Runnable() {					
					public void run() {
						boolean bIncludeSubDirsCB = m_IncludeSubDirsCB.isSelected();
						boolean bOverwriteExistingCB = m_OverwriteExistingCB.isSelected();
						boolean bZipCB = m_CompressCB.isSelected();
						boolean bCompressButtonAlreadyEcrypter = m_DecrypyFilesFirst.isSelected();
						boolean bVerify = m_VerifyCB.isSelected();						
						boolean bBackup = m_BackupCB.isSelected();
						
						final String extToCrypt = m_ExtToCryptField.getText().trim();
						final String cryptedExt = m_CryptedExtField.getText().trim();
						
						RxLogWriter.LOG.debug(" Starting obfuscation: Folder: " + str);
						RxLogWriter.LOG.debug("IncludeSubDirsCB: " + bIncludeSubDirsCB);
						RxLogWriter.LOG.debug("OverwriteExistingCB: " + bOverwriteExistingCB);
						RxLogWriter.LOG.debug("Compress: " + bZipCB);
						RxLogWriter.LOG.debug("Compress already encrypted files: " + bCompressButtonAlreadyEcrypter);
						RxLogWriter.LOG.debug("Verify: " + bVerify);
						RxLogWriter.LOG.debug("Backup: " + bBackup);
						obfuscateFiles(str, bIncludeSubDirsCB, bOverwriteExistingCB, bZipCB, bCompressButtonAlreadyEcrypter, bVerify, bBackup, extToCrypt, cryptedExt);
						waitForComplete();
						
						checkForErrors();
						// Counters and lists are cleared after reporting so the next click starts
						// from zero; m_FoldersProcessed is not reset here, so its logged count
						// builds up across runs.
						m_FilesProcessed.set(0);
						m_FilesSuccesfullyProcessed.set(0);
						error_list.clear();
						status_list.clear();
						job_list.clear();
					}
				});
			}
		});
		// Each row is a horizontal BoxLayout aligned left and top, so rows stack flush inside the
		// vertical main panel.
		JPanel firstRow = new JPanel();
		firstRow.setLayout(new BoxLayout(firstRow, BoxLayout.X_AXIS));
		firstRow.setAlignmentX(LEFT_ALIGNMENT);
		firstRow.setAlignmentY(TOP_ALIGNMENT);
		JPanel secondRow = new JPanel();
		secondRow.setLayout(new BoxLayout(secondRow, BoxLayout.X_AXIS));
		secondRow.setAlignmentX(LEFT_ALIGNMENT);
		secondRow.setAlignmentY(TOP_ALIGNMENT);
		JPanel thirdRow = new JPanel();
		thirdRow.setLayout(new BoxLayout(thirdRow, BoxLayout.X_AXIS));
		thirdRow.setAlignmentX(LEFT_ALIGNMENT);
		thirdRow.setAlignmentY(TOP_ALIGNMENT);			
		JPanel fourthRow = new JPanel();
		fourthRow.setLayout(new BoxLayout(fourthRow, BoxLayout.X_AXIS));
		fourthRow.setAlignmentX(LEFT_ALIGNMENT);
		fourthRow.setAlignmentY(TOP_ALIGNMENT);
		JPanel fifthRow = new JPanel();
		fifthRow.setLayout(new BoxLayout(fifthRow, BoxLayout.X_AXIS));
		fifthRow.setAlignmentX(LEFT_ALIGNMENT);
		fifthRow.setAlignmentY(TOP_ALIGNMENT);
		JPanel fifthRow_2 = new JPanel();
		fifthRow_2.setLayout(new BoxLayout(fifthRow_2, BoxLayout.X_AXIS));
		fifthRow_2.setAlignmentX(LEFT_ALIGNMENT);
		fifthRow_2.setAlignmentY(TOP_ALIGNMENT);
		JPanel fifthRow_3 = new JPanel();
		fifthRow_3.setLayout(new BoxLayout(fifthRow_3, BoxLayout.X_AXIS));
		fifthRow_3.setAlignmentX(LEFT_ALIGNMENT);
		fifthRow_3.setAlignmentY(TOP_ALIGNMENT);
		JPanel fifthRow_4 = new JPanel();
		fifthRow_4.setLayout(new BoxLayout(fifthRow_4, BoxLayout.X_AXIS));
		fifthRow_4.setAlignmentX(LEFT_ALIGNMENT);
		fifthRow_4.setAlignmentY(TOP_ALIGNMENT);
		
		JPanel fifthRow_5 = new JPanel();
		fifthRow_5.setLayout(new BoxLayout(fifthRow_5, BoxLayout.X_AXIS));
		fifthRow_5.setAlignmentX(LEFT_ALIGNMENT);
		fifthRow_5.setAlignmentY(TOP_ALIGNMENT);
		
		JPanel fifthRow_6 = new JPanel();
		fifthRow_6.setLayout(new BoxLayout(fifthRow_6, BoxLayout.X_AXIS));
		fifthRow_6.setAlignmentX(LEFT_ALIGNMENT);
		fifthRow_6.setAlignmentY(TOP_ALIGNMENT);		
		
		JPanel sixthRow= new JPanel();
		sixthRow.setLayout(new BoxLayout(sixthRow, BoxLayout.X_AXIS));
		sixthRow.setAlignmentX(LEFT_ALIGNMENT);
		sixthRow.setAlignmentY(TOP_ALIGNMENT);
				
		firstRow.add(dirLabel);
		firstRow.add(m_DirectoryField);
		firstRow.add(browseButton);
		
		secondRow.add(extToCryptLabel);
		secondRow.add(m_ExtToCryptField);		
		// The 20-pixel spacer matches the browse button's preferred width in the first row,
		// keeping field right edges aligned.
		secondRow.add(Box.createRigidArea(new Dimension(20, 0)));	
		
		thirdRow.add(cryptedExtLabel);
		thirdRow.add(m_CryptedExtField);		
		thirdRow.add(Box.createRigidArea(new Dimension(20, 0)));
		
		fourthRow.add(includeSubDirsLabel);
		fourthRow.add(m_IncludeSubDirsCB);		
		fourthRow.add(Box.createRigidArea(new Dimension(20, 0)));
		
		fifthRow.add(overwriteExistingLabel);
		fifthRow.add(m_OverwriteExistingCB);
		fifthRow.add(Box.createRigidArea(new Dimension(20, 0)));		
		
		fifthRow_2.add(m_CompressLabel);
		fifthRow_2.add(m_CompressCB);
		fifthRow_2.add(Box.createRigidArea(new Dimension(20, 0)));
		
		fifthRow_4.add(m_VerifyLabel);
		fifthRow_4.add(m_VerifyCB);
		fifthRow_4.add(Box.createRigidArea(new Dimension(20, 0)));
		
		fifthRow_5.add(m_BackupLabel);
		fifthRow_5.add(m_BackupCB);
		fifthRow_5.add(Box.createRigidArea(new Dimension(20, 0)));
		
		m_DecrypyFilesFirst = new JCheckBox();
		fifthRow_6.add(m_DecrypyFilesLabel);
		fifthRow_6.add(m_DecrypyFilesFirst);
		fifthRow_6.add(Box.createRigidArea(new Dimension(20, 0)));
		
		
		// The glue takes up the spare width so the Crypt button sits at the right.
		sixthRow.add(Box.createHorizontalGlue());
		sixthRow.add(cryptButton);
		sixthRow.add(Box.createRigidArea(new Dimension(20, 0)));
		 
		// Rows appear in this order, so the decrypt-first row (fifthRow_6) shows between the
		// compress and verify rows.
		m_MainPanel.add(firstRow);
		m_MainPanel.add(secondRow);
		m_MainPanel.add(thirdRow);
		m_MainPanel.add(fourthRow);
		m_MainPanel.add(fifthRow);
		m_MainPanel.add(fifthRow_2);
		m_MainPanel.add(fifthRow_6);
		m_MainPanel.add(fifthRow_4);
		m_MainPanel.add(fifthRow_5);
		m_MainPanel.add(Box.createRigidArea(new Dimension(0, 12)));		
		m_MainPanel.add(sixthRow);
		
		// add main panel
		add(m_MainPanel);
		// set default close operation
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// size
		pack();
		// Resizing is disabled after pack, so the fixed component sizes decide the window size.
		setResizable(false);
	}
	
	/**
	 * status_list gets one entry per file result, success or failure, and error_list gets only
	 * failures. job_list holds submitted futures that waitForComplete has not yet taken. Worker
	 * threads add while the waiting thread removes, hence the synchronized wrappers.
	 */
	private List<STATUS>		status_list = Collections.synchronizedList ( new ArrayList<STATUS>() );
	private List<STATUS>		error_list = Collections.synchronizedList ( new ArrayList<STATUS>() );
	private List<Future>        job_list = Collections.synchronizedList ( new ArrayList<Future>() );
	
	/**
	 * poll on this service returns futures in completion order, not submission order.
	 */
	private ExecutorCompletionService m_CompService;
	
	/**
	 * Sizes the pool to one thread per available processor. The pool is made only when absent,
	 * while the completion service is rebuilt on each call; create_GUI calls it once.
	 */
	public void initWorkers() {
    	int cpucount = Runtime.getRuntime().availableProcessors();
    	if ( m_ThreadPool == null ) {
    		m_ThreadPool = Executors.newFixedThreadPool(cpucount);
    	}
    	
		m_CompService = new ExecutorCompletionService( m_ThreadPool );
	}
	
	/**
	 * Both counters are raised for each task at submission and lowered in that task's finally
	 * block, so each equals the number of tasks submitted but not yet finished.
	 */
	private AtomicInteger   m_JobCount  = new AtomicInteger(0);	 
	private AtomicInteger   m_JobStarted  = new AtomicInteger(0);
	
	/**
	 * m_FilesSuccesfullyProcessed counts only successful writes, while m_FilesProcessed counts
	 * every file that reached any outcome. For example, three matching files with one failure end
	 * at 2 and 3, reported as "2 of 3".
	 */
	private AtomicInteger		m_FilesSuccesfullyProcessed = new AtomicInteger(0);
	private AtomicInteger		m_FilesProcessed = new AtomicInteger(0);
	private AtomicInteger		m_FoldersProcessed = new AtomicInteger(0);
	
	public String getWorkFolder() {
		return m_DirectoryField.getText().trim();
	}
	
	/**
	 * Returns false only when the path is not a directory; otherwise it submits one task per entry
	 * and returns true at once without waiting. Each task first recurses into a subdirectory when
	 * includeSubDirs is set, then processes the entry if its name ends with the extension,
	 * ignoring case. For example, a folder with a.stl, b.txt and sub/c.STL yields three tasks,
	 * plus one from sub, and two files written.
	 */
	public boolean obfuscateFiles(final String directoryStr, final boolean includeSubDirs, final boolean overwriteExisting, final boolean compressData, final boolean bDecryptFirst, final boolean bVerify, final boolean bBackupExistingFiles, final String extensionToCrypt, final String cryptedExtension) {
		boolean showConfirmation = false;
		File directory = new File(directoryStr);		
		if ( directory.isDirectory() == false ) {
			RxLogWriter.LOG.debug( "Directory is not valid! :" + directory.getAbsolutePath()  );
			return false;
		}		
		final File[] files = directory.listFiles();
		RxLogWriter.LOG.debug( "START obfuscateFiles: " + directoryStr  + " files: " + files.length);
		
		for (int i = 0; i < files.length; i++) {						
			// The loop index is copied into a final local so the anonymous Callable can capture
			// it; all tasks of this directory share the files array.
			final int fileIndex = i;
			// The job id is used only in log lines.
			final int jobid =  m_JobCount.incrementAndGet();
			
			m_JobStarted.incrementAndGet();
			
			final Callable<Boolean> exec = new Callable<Boolean> () {
						
				public Boolean call() {
					RxLogWriter.LOG.debug("call: job #"+jobid + " job_list.size():" + job_list.size() + " m_JobCount: " + m_JobCount.get() + " m_JobStarted: " + m_JobStarted.get()  );
					try {
					
					// obfuscate subdirs
					if (files[fileIndex].isDirectory() && includeSubDirs) {
						
						// Folders are counted only when they are actually descended into.
						m_FoldersProcessed.incrementAndGet();						
						// The recursive call from a worker only submits child tasks and does not
						// wait, so pool threads are not held blocked on their children.
						obfuscateFiles(files[fileIndex].getAbsolutePath(), includeSubDirs, overwriteExisting, compressData, bDecryptFirst, bVerify, bBackupExistingFiles, extensionToCrypt, cryptedExtension);
					}
						
					// obfuscate a matching file of this directory					
					if (files[fileIndex].getName().trim().toUpperCase().endsWith(extensionToCrypt.toUpperCase())) {																		
						obfuscateFile(files[fileIndex], extensionToCrypt, cryptedExtension,overwriteExisting, compressData, bDecryptFirst, bVerify, bBackupExistingFiles, false);
					}				
					
					} finally {
					// The finally block lowers the counters even when processing throws, so
					// waitForComplete's loop can end; the exception still reaches the future and
					// surfaces as an ExecutionException.
					final int val = m_JobCount.decrementAndGet();
					final int val2 = m_JobStarted.decrementAndGet();
					RxLogWriter.LOG.debug("call() finished for job #"+jobid + " m_JobCount:"+  val + " m_JobStarted:" + val2 + " file: " + directoryStr);			
					
					}
					// The value is always true; waitForComplete calls get only to surface
					// exceptions.
					return true;
				}
			};
			
			
			// The synchronized list locks on itself, so holding this lock across submit and add
			// makes the waiter's remove wait until the future is recorded. Without it, a task
			// finishing at once could be polled and removed before it was added, leaving a stale
			// entry in job_list.
			synchronized (job_list) {
				Future f = m_CompService.submit(exec);
				job_list.add(f);
			}
			
			RxLogWriter.LOG.debug("Submitted new task: " + job_list.size() ); 
									
		}
				
		RxLogWriter.LOG.debug( "STOP obfuscateFiles: " + directoryStr + "   finished: job_list.size():" + job_list.size() + " m_JobCount: " + m_JobCount.get() + " m_JobStarted: " + m_JobStarted.get() );
		return true;		
	}
	
	/**
	 * Loops until job_list is empty and no task is running. The m_JobStarted check matters because
	 * a running task may still submit children while job_list is briefly empty. Children raise
	 * m_JobStarted before their parent's finally lowers it, so the counter never hits zero while
	 * work remains.
	 */
	public  void waitForComplete() {							
		while ( job_list.size() > 0 || m_JobStarted.get() > 0 ) {						
			RxLogWriter.LOG.debug("waitForComplete: job_list:" + job_list.size() +  " m_JobCount: " + m_JobCount.get() + " m_JobStarted: " + m_JobStarted.get() );
			while ( job_list.size() > 0 ) {							
				RxLogWriter.LOG.debug("waitForComplete: job_list:" + job_list.size() +  " m_JobCount: " + m_JobCount.get() + " m_JobStarted: " + m_JobStarted.get() );
				
				try {									
					final Future completedFuture;
						// poll does not block and returns null when no task has finished yet.
						completedFuture = m_CompService.poll();
						if ( completedFuture == null ) {
							// Sleeping one second between empty polls means completion is noticed
							// up to a second late.
							Thread.sleep( 1000);
							continue;
						}
						
						
						// The future is removed before get, so a failed task still leaves
						// job_list.
						job_list.remove( completedFuture);
						
						Object val =null;
						try {
							// get returns at once because the future is already complete; the
							// value itself is not used.
							val = completedFuture.get();						
						} catch (ExecutionException e) {
							Throwable cause = e.getCause();							
							RxLogWriter.LOG.debug(e);							
							// break leaves only the inner loop; the outer loop re-enters it while
							// jobs remain.
							break;
						} 
											          
				} catch (InterruptedException e) {						
					// An interrupt is logged, and the loop keeps waiting.
					RxLogWriter.LOG.error(e);
					RxLogWriter.LOG.debug(e);
				}
				
			}					
		}
	
		RxLogWriter.LOG.debug("waitForComplete: done job_list:" + job_list.size() +  " m_JobCount: " + m_JobCount.get() );
		RxLogWriter.LOG.debug("Files processed:" + m_FilesSuccesfullyProcessed.get() + " folder processed:" + m_FoldersProcessed.get() );
	}
	
	public boolean obfuscateFile(File file, String extensionToCrypt, String cryptedExtension, boolean overwriteExisting, boolean compressData, boolean bDecryptFirst, boolean bVerify, boolean bBackupExistingFiles, boolean showConfirmationDlg) {
		String outputFilename = "";
		long fileSizeOriginal = 0;
    	long fileSizeFinal = 0;
		try {	
			RxLogWriter.LOG.debug("obfuscateFile " + file); 		
			String filename = file.getAbsolutePath();
			// fails early if the file cannot be opened
			new FileInputStream(filename).close();
			
			long length = file.length();
			
			// A byte array cannot hold more than Integer.MAX_VALUE bytes, so larger files are
			// rejected before reading.
			if (length > Integer.MAX_VALUE) {			
				status_list.add( STATUS.create(file, 1,  " length is more then Integer.MAX_VALUE ") );
				error_list.add( STATUS.create(file, 1,  " length is more then Integer.MAX_VALUE ") );
				m_FilesProcessed.incrementAndGet();						
				return false;			
			}
			
			byte[] content = null;
			if ( bDecryptFirst ) {
				content  = Obfuscator.getCryptedFileAsByteArray(file.getAbsolutePath(), false);
			} else {											
				Path path = Paths.get(file.getAbsolutePath());
				try {
					content = Files.readAllBytes(path);
				} catch (IOException e1) {
					content = null;
				}
			}						
			
			if (content == null) {
				if ( showConfirmationDlg ) {
					JOptionPane.showMessageDialog(null, "Could not completely read file " + file.getName());
				}
				status_list.add( STATUS.create(file, 1,  "Could not completely read file") );			
				error_list.add( STATUS.create(file, 1,  "Could not completely read file") );				
				m_FilesProcessed.incrementAndGet();
				
				return false;			
			}
			
			fileSizeOriginal = content.length;
			if (compressData) {												
				byte[] contentZipped = Obfuscator.zipData(content);
				
				// A null or empty compression result counts as failure code 3.
				if (contentZipped == null || contentZipped.length < 1) {
					if ( showConfirmationDlg ) {
						JOptionPane.showMessageDialog(null, "Could not zip data for " + file.getName());
					}
					status_list.add( STATUS.create(file, 3,  "Could not zip data") );
					error_list.add( STATUS.create(file, 3,  "Could not zip data") );
					m_FilesProcessed.incrementAndGet();					
					
					return false;			
				}
				content = contentZipped;
			}
			
			// Cuts the path at the last case-insensitive match of the source extension and appends
			// the target, so "Part.stl" with ".STL" and ".STLO" becomes "Part.STLO". Callers must
			// pass a name containing the extension, otherwise lastIndexOf gives -1, substring
			// throws, and the catch records code 4.
			outputFilename = file.getAbsolutePath().substring(0, file.getAbsolutePath().toUpperCase().lastIndexOf(extensionToCrypt.toUpperCase()));
			outputFilename += cryptedExtension;
			
			File outputFile = new File(outputFilename);
			File backup = null;
			
			// The paths match, ignoring case, when both extensions are equal apart from case. The
			// original is then renamed to base + ".bak", replacing any existing .bak, and file
			// points at that backup for verification and status.
			if ( outputFile.getAbsolutePath().toLowerCase().equals( file.getAbsolutePath().toLowerCase() ) ) {
				RxLogWriter.LOG.debug("modifying file in-place: " + outputFile);

				
				String backupFilename = file.getAbsolutePath().substring(0, file.getAbsolutePath().toUpperCase().lastIndexOf(extensionToCrypt.toUpperCase()));
				backupFilename += ".bak";
				backup = new File(backupFilename);
				if ( backup.exists() ) {
					backup.delete();
				}
				boolean bOk = file.renameTo(backup);
				if (bOk == false ) {
					RxLogWriter.LOG.debug("Failed to rename to bak file: " + backup.getAbsolutePath() );
					status_list.add( STATUS.create(file, 2,  "Could create .bak file for modifying file in-place") );
					error_list.add( STATUS.create(file, 2,  "Could create .bak file for modifying file in-place") );
					m_FilesProcessed.incrementAndGet();
					
					return false;			
				}
				RxLogWriter.LOG.debug("Renamed to bak file: " + backup.getAbsolutePath() );
				 
				file = backup;	
			}
			
			// The overwrite prompt appears only when showConfirmationDlg is true; the batch path
			// passes false, so an existing output is skipped with code 5. Any backup made above is
			// deleted on either refusal path.
			if(outputFile.exists() && !overwriteExisting) {
				if ( showConfirmationDlg ) {
					// File already exists.
					int choice = JOptionPane.showConfirmDialog(null, "Are you sure you want to overwrite file: " + outputFilename, "Overwrite", JOptionPane.YES_NO_OPTION);
					if (choice != JOptionPane.YES_OPTION) {
						if ( backup != null ) {
							backup.delete();
						}						
						m_FilesProcessed.incrementAndGet();
						return false;
					}					
				} else {				
					RxLogWriter.LOG.debug("Already exists and overwriteExisting is off, skipped: " + outputFilename );
					status_list.add( STATUS.create(file, 5,  "Already exists, overwriteExisting disabled, file skipped") );
					error_list.add( STATUS.create(file, 5,  "Already exists, overwriteExisting disabled, file skipped") );
					if ( backup != null ) {
						backup.delete();
					}
					
					m_FilesProcessed.incrementAndGet();
					return false;
				}
			}						
			
			// Output file
			OutputStream out = new FileOutputStream(outputFile);
   		    out = new Obfuscator.Crypt(out);   		        
   		    out.write(content, 0, content.length);	        
   		    out.flush();
   		    out.close();
   		    out = null;
   		    
   		    
   		    
   		    RxLogWriter.LOG.debug("Written Ok: " + filename + " to " + outputFilename);
   		    // The success entry is added to status_list now; a later verify failure changes its
   		    // status in place, since the list holds this same object.
   		    STATUS s = STATUS.create(file, 0,  "Written Ok: " + outputFilename); 
   		    // The original size is taken from file, which is the .bak copy after an in-place
   		    // rename; the final size is the written output on disk.
   		    s.filesize_original = file.length();
   		    s.filesize_final = new File( outputFilename).length();
   		    s.file_output = outputFilename;
   		    
   		    status_list.add(s);   		        	        		    		 

   		    // On a verify failure the method returns before the backup cleanup below, so an
   		    // in-place backup is kept.
   		    if ( bVerify  ) {
   		    	boolean bOk = verifyFile(file, outputFilename, bDecryptFirst, compressData);
   		    	if ( bOk == false ) {
   		    		RxLogWriter.LOG.debug( " verify failed for: " + file );   
   		    		s.status = 6;   		    		
   		    		m_FilesProcessed.incrementAndGet();
   		    		return false;
   		    	}
   		    	RxLogWriter.LOG.debug( " verify ok for: " + file );   		    	   		    	
   		    }
   		    
   		    // The in-place backup is deleted unless the Backup option is set.
   		    if ( bBackupExistingFiles == false ) {
   		    	if ( backup != null ) {
   		    		backup.delete();   		    		
   		    	}
   		    }
		} catch (Exception e) {		
			RxLogWriter.LOG.catching(e);			
			status_list.add( STATUS.create(file, 4,  "Failed") );
			error_list.add( STATUS.create(file, 4,  "Failed") );
			m_FilesProcessed.incrementAndGet();
			return false;
		}
		RxLogWriter.LOG.debug( " obfuscateFile ok for: " + file );   	
		m_FilesSuccesfullyProcessed.incrementAndGet();
		m_FilesProcessed.incrementAndGet();
		return true;
	}
	
	private boolean verifyFile(File file, String outputFilename, boolean bAlreadyEncrypted, boolean compressData) {
		// reading source
		byte[]	data_original = null;
		byte[] data_processed = null;
		if ( bAlreadyEncrypted ) {
			data_original = Obfuscator.getCryptedFileAsByteArray(file.getAbsolutePath(), false);
		} else {											
			Path path = Paths.get(file.getAbsolutePath());
			try {
				data_original = Files.readAllBytes(path);
			} catch (IOException e1) {
				data_original = null;
			}
		}
		

		// reading data_processed
		data_processed = Obfuscator.getCryptedFileAsByteArray(outputFilename, true);
		
		
		if ( data_original == null   || data_processed == null ) {
			status_list.add( STATUS.create(file, 6,  "Failed to load file:" + file.getAbsolutePath() ) );
			error_list.add( STATUS.create(file, 6,  "Failed to load file:" + file.getAbsolutePath()) );
			return false;
		}
		
		if  ( data_original.length != data_processed.length ){
			status_list.add( STATUS.create(file, 6,  "File size not match to load file:" + file.getAbsolutePath() + ", " + outputFilename ) );
			error_list.add( STATUS.create(file, 6,  "File size not match to load file:" + file.getAbsolutePath()  + ", " + outputFilename) );
			return false;
		}
		// The loop stops at the first byte that differs; equal lengths have already been checked,
		// so indexing data_processed is in range.
		for(int i = 0;i < data_original.length;i++) {
			if ( data_original[i] != data_processed[i] ) {
				status_list.add( STATUS.create(file, 6,  "Data not match to load file:" + file.getAbsolutePath() + ", " + outputFilename ) );
				error_list.add( STATUS.create(file, 6,  "Data not match to load file:" + file.getAbsolutePath()  + ", " + outputFilename) );
				return false;
			}			
		}
		
		return true;
	}
	
	/**
	 * Logs the failures, then shows one of three modal dialogs. It reports nothing to do when no
	 * file was processed, a success summary plus the full status list when no errors occurred, and
	 * otherwise an error summary plus the error list. For example, 5 processed with 1 failure
	 * shows "4 of 5" and a single-line error list.
	 */
	private void checkForErrors() {
		// Runs after waitForComplete, when all workers have finished, so holding this lock across
		// the dialogs does not stall any task.
		synchronized(error_list) {
			printStatusList(error_list, "List of failed files");			
			
			// If no file was processed, this message is shown.
			if ( m_FilesProcessed.get() == 0 ) {
				String str = "No files found, nothing to do";
				JOptionPane.showOptionDialog(null, str, "Obfuscator", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new Object[] {"Ok"}, 0);
				return;
			}
			if (error_list.isEmpty()) {
				String str = "Successuly completed without errors, files successfuly processed: " + m_FilesSuccesfullyProcessed.get() + " of " + m_FilesProcessed.get();
				JOptionPane.showOptionDialog(null, str, "Obfuscator", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new Object[] {"Ok"}, 0);
				
				showStatusList(status_list, "List of processed files");
								
				return;
			}
			String str = "Completed with errors, files successfuly processed: " + m_FilesSuccesfullyProcessed.get() + " of " + m_FilesProcessed.get();
			JOptionPane.showOptionDialog(null, str, "Obfescator", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new Object[] {"Ok"}, 0);

			showStatusList(error_list, "List of failed files");
			return;
		}
	}
	
	/**
	 * Writes one toString line per STATUS, then a "Total: n" footer, into a text area in a
	 * scrollable, non-modal 1024x1000 dialog.
	 */
	public void showStatusList(List<STATUS> list, String title) {
		JPanel panel = new JPanel();	    
		panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS));
		
		JTextArea textArea = new JTextArea();
		{
			long total = 0;
			for (STATUS s : list) {
				String str = s.toString() + " \n";
				textArea.append(str);
				total++;
			}
			String strFooter = new String("Total: " + total);
			textArea.append( strFooter );
		}
		panel.add(textArea);
		
	   JScrollPane scroll = new JScrollPane(panel);		 
	   JDialog dlg = new JDialog();
	   dlg.setTitle(title);
	   dlg.getContentPane().add(scroll);
	   dlg.setSize(1024, 1000);
	   dlg.setVisible(true);
		
	}
	
	/**
	 * Writes the same listing as showStatusList to the debug log instead of a dialog.
	 */
	public void printStatusList(List<STATUS> list, String title) {		
			long total = 0;
			for (STATUS s : list) {
				RxLogWriter.LOG.debug( s);				
				total++;
			}
			String strFooter = new String("Total: " + total);
			RxLogWriter.LOG.debug( strFooter );
					
	}

	
	/**
	 * Building the frame creates and shows the window; EXIT_ON_CLOSE ends the program when the
	 * window closes.
	 */
	public static void main(String[] args) {
		new DirectoryObfuscator();
	}

	
}
