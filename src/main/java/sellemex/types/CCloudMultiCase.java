/*
 * Keeps a group of CCloudCase objects ordered so that each case comes right after the case named
 * by its prior case id, with a parallel list of their case ids. Every add or reset path sets this
 * multi case as each case's parent and then rebuilds both lists through rearrangeList while
 * holding the object's lock. Progress values are collected per sub case id and averaged. The mean
 * goes to a single CloudChangeListener and, when a progress bar is set, to the bar model on the
 * Swing event thread. Readers get copies, the first or last case, or the id list itself.
 */
package sellemex.types;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;

import solmetra.types.CPatient;

public class CCloudMultiCase {
	
	/**
	 * Case ids in the same order as casesArranged. It stays null until rearrangeList first runs,
	 * so getAllSubCaseIds returns null for a multi case built with no cases or with a null first
	 * case.
	 */
	ArrayList<String> caseListIDsArranged;
	ArrayList<CCloudCase> casesArranged;
	boolean isBeingBuilt = false;
	/**
	 * Last overall mean handed to updateProcessToListeners.
	 */
	transient int progress = 0;
	
    /**
     * Model that updateOverallProcess writes the mean into on the event thread.
     */
    final DefaultBoundedRangeModel pbModel = new DefaultBoundedRangeModel();
    
	public JProgressBar getProgressBar() {
		return progressBar;
	}

	JProgressBar progressBar;
	Dimension progBarSize = new Dimension(400, 14);
	/**
	 * Sub process list that can be mapped from sub datas processes
	 */
	HashMap<String, Integer> subProgressList =
			new HashMap<String, Integer>();
	
	public CCloudMultiCase(){
		init();
	}
	
	public CCloudMultiCase(CCloudCase firstCaseObj)
	{
		init();
		if(firstCaseObj == null)
			return;
		
		addCaseToArrangedList(firstCaseObj);
	}
	
	public CCloudMultiCase(ArrayList<CCloudCase> cloudCases)
	{
		init();
		if(cloudCases == null)
			return;
		
		addCasesToArrangedList(cloudCases);
	}
	
	/**
	 * Runs in every constructor before any case is added, because the add methods and
	 * rearrangeList iterate and clone casesArranged and need it non-null.
	 */
	private void init()
	{
		casesArranged = new ArrayList<CCloudCase>();
		if(progressBar!=null){
			progressBar.setMaximumSize(progBarSize);
			progressBar.setStringPainted(true);
		}
		subProgressList = new HashMap<String, Integer>();
	}
	
	/**
	 * For multi case that is or is going to be changed and needs new list
	 * of casses when changed, this can check whether ongoing building. 
	 */
	public boolean isBeingBuilt(){
		return isBeingBuilt;
	}
	public void setBeingBuilt(boolean isBeingBuilt) {
		this.isBeingBuilt = isBeingBuilt;
	}
	
	/**
	 * resets cloud cases in Hash Map and LUT
	 */
	public synchronized void resetCasesToMapAndLUT(ArrayList<CCloudCase> cloudCases)
	{
		// Drops the current order first, so only the given cases remain afterwards. cloudCases
		// must not be null, because addCasesToArrangedList iterates it directly.
		casesArranged = new ArrayList<CCloudCase>();
		addCasesToArrangedList(cloudCases);
	}
	
	/**
	 * Null entries are skipped and a case already present (by equals) is not added twice, but each
	 * non-null case is still given this as parent. The order is rebuilt once, after the whole
	 * list.
	 */
	public synchronized void addCasesToArrangedList(ArrayList<CCloudCase> cloudCases)
	{
		for(CCloudCase cloudCase:cloudCases)
		{
			if(cloudCase == null)
				continue;
			
			if(!casesArranged.contains(cloudCase))
				casesArranged.add(cloudCase);
			
			cloudCase.setParentMultiCase(this);
		}
		
		rearrangeList();
	}
	
	public int getProgress(){
		return progress;
	}
	
	/**
	 * A null case is ignored. A duplicate is not added again but still triggers a full reorder.
	 */
	public synchronized void addCaseToArrangedList(CCloudCase cloudCase)
	{
		if(cloudCase == null)
			return;
		
		if(!casesArranged.contains(cloudCase))
			casesArranged.add(cloudCase);
		cloudCase.setParentMultiCase(this);
		rearrangeList();
	}
	
	/**
	 * Repeats passes over the cases not yet placed. A case with no prior id or no case id goes
	 * first if nothing is placed yet; otherwise it goes into a list that is later put in front. A
	 * case whose prior id is already placed is inserted right after it. All other cases wait for
	 * the next pass. Example input C(prior b), B(prior a), A(no prior): pass 1 places only A,
	 * giving [a]; pass 2 inserts B at index 1, giving [a,b]; pass 3 inserts C at index 2, giving
	 * [a,b,c].
	 */
	private void rearrangeList()
	{
		synchronized(this) {
			/**
			 * prior_ids are not ordered or trusted, so cases are re-ordered
			 * by placing each case right after its prior case
			 */
			@SuppressWarnings("unchecked")
			ArrayList<CCloudCase> casesTemp = (ArrayList<CCloudCase>) casesArranged.clone();
			
			caseListIDsArranged = new ArrayList<String>();
			casesArranged = new ArrayList<CCloudCase>();
			ArrayList<String> newCloudCasesIDs = new ArrayList<String>();
			ArrayList<CCloudCase> newCloudCases = new ArrayList<CCloudCase>();
			ArrayList<CCloudCase> remainingCases = new ArrayList<CCloudCase>();
			int i=0;
			// Caps the passes at n squared, so cases whose prior never gets placed (absent, or in
			// a cycle) still let the loop end. For an empty list the cap is 0, but the do-while
			// still runs once.
			int maxLoops = (casesTemp.size()*casesTemp.size());
			do
			{
				remainingCases = new ArrayList<CCloudCase>();
				for(CCloudCase caseObj:casesTemp)
				{
					String caseId = caseObj.getCaseId();
					String priorCaseId = caseObj.getPriorCaseId();
					
					if(priorCaseId == null || priorCaseId.isEmpty() || caseId == null || caseId.isEmpty())
					{
						if (caseListIDsArranged.isEmpty()) {
							caseListIDsArranged.add(caseId);
							casesArranged.add(caseObj);
						} else {
							newCloudCasesIDs.add(caseId);
							newCloudCases.add(caseObj);
						}
					}
					else if(caseListIDsArranged.contains(priorCaseId))
					{
						int priorIdIndex = caseListIDsArranged.indexOf(priorCaseId);
						// Inserting at the prior's index plus one puts a later sibling before an
						// earlier one: with B and D both after a, [a,b] becomes [a,d,b].
						caseListIDsArranged.add(priorIdIndex+1, caseId);
						casesArranged.add(priorIdIndex+1, caseObj);
					}
					else
					{
						remainingCases.add(caseObj);
					}
				}
					
				casesTemp = remainingCases;
				
				i++;
			} while (remainingCases.size()>0 && i<maxLoops);

			// Cases without a prior or id that came after the first such case are put in front of
			// the chain, in the order they were met.
			if (newCloudCasesIDs != null && !newCloudCasesIDs.isEmpty()) {
				newCloudCasesIDs.addAll(caseListIDsArranged);
				newCloudCases.addAll(casesArranged);
				caseListIDsArranged = newCloudCasesIDs;
				casesArranged = newCloudCases;
			}

			if (remainingCases != null && !remainingCases.isEmpty()) {
				/**
				 * only means that we have case element that has prior case id reference
				 * to non-present case
				*/
				RxLogWriter.LOG.debug("WARNING: multicase contains case elements that "
						+ "have prior case id reference to non-present case...");
				// Unplaced cases are appended in their last pass order. A null or empty id is left
				// out of the id list here, so the two lists can then differ in length.
				for (CCloudCase caseObj:remainingCases) {
					String caseId = caseObj.getCaseId();
					if (caseId != null && !caseId.isEmpty()) {
						caseListIDsArranged.add(caseId);
					}
					casesArranged.add(caseObj);
				}
			}
			
		}
	}
	
	public ArrayList<CCloudCase> getSubCases(){
		/**
		 * copy for non-static / sychronized return list
		 */
		ArrayList<CCloudCase> returnList = new ArrayList<CCloudCase>();
		if(casesArranged != null){
			for(CCloudCase caseObj:casesArranged){
				returnList.add(caseObj);
			}
		}
		return returnList;
	}
	
	public CCloudCase getFirstSubCase()
	{
		if(casesArranged != null && casesArranged.size()>0)
			return casesArranged.get(0);
		
		return null;
	}
	
	/**
	 * Last case in chain order, which toString also uses.
	 */
	public CCloudCase getLatestSubCase()
	{
		if(casesArranged != null && casesArranged.size()>0)
			return casesArranged.get(casesArranged.size()-1);
		
		return null;
	}
	
	/**
	 * Reversed walks the arranged list and inserts each non-null case at the front; otherwise the
	 * result is a plain copy.
	 */
	public ArrayList<CCloudCase> getOrderedCaseList(boolean reversed) {
		if (casesArranged == null) {
			RxLogWriter.LOG.debug("MultiCase: cannot return ordered Cloud case list. "
					+ "Can be that case is still initializing: " + isBeingBuilt);
			return null;
		}
		if (reversed) {
			ArrayList<CCloudCase> orderedCaseList = new ArrayList<CCloudCase>();
			for (CCloudCase caseObj:casesArranged) {
				if (caseObj != null) {
					orderedCaseList.add(0, caseObj);
				}
			}
			return orderedCaseList;
		} else {
			return new ArrayList<CCloudCase>(casesArranged);
		}
	}
	
	public int getSubCasesAmount()
	{
		if(casesArranged != null && !casesArranged.isEmpty())
		{
			return casesArranged.size();
		}
		
		return 0;
	}
	
	/**
	 * Returns the patient of the first case in arranged order that has one, or null when none
	 * does.
	 */
	public CPatient getCPatient(){
		CPatient cpatient = null;
		if (casesArranged != null && !casesArranged.isEmpty()) {

			for (CCloudCase caseObj:casesArranged) {
				if (caseObj.getCPatient() != null) {
					cpatient = caseObj.getCPatient();
					break;
				}
			}
		}
		return cpatient;
	}
	
	public ArrayList<String> getAllSubCaseIds()
	{
		return caseListIDsArranged;
	}
	
	//methods for progress listener

	public void updateSubProcessStatus(String subCaseId, int subProcess) {
		// A repeated sub case id replaces its earlier value instead of adding another entry to the
		// mean.
		subProgressList.put(subCaseId, subProcess);
		updateOverallProcess();
	}
	
	private int m_overallProgressMean = 0;
	
	/**
	 * Averages all stored values with integer division, e.g. 50 and 75 give 125 / 2 = 62. It
	 * notifies only when the mean differs from the previous mean.
	 */
	private void updateOverallProcess() {
		int overAllProgressPrevious = m_overallProgressMean;
		m_overallProgressMean = 0;
		int concurrentProcesses = 0;
		if (subProgressList != null && !subProgressList.isEmpty()) {
			int processSum = 0;
			for (int subProcess:subProgressList.values()) {
				processSum += subProcess;
			}
			concurrentProcesses = subProgressList.keySet().size();
			m_overallProgressMean = processSum / concurrentProcesses;
		}
		if (m_overallProgressMean != overAllProgressPrevious) {
			updateProcessToListeners(m_overallProgressMean);
			if(progressBar != null){
				// The Runnable reads the field when it runs on the event thread, so it sets the
				// mean current at that moment.
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						pbModel.setValue(m_overallProgressMean);
					}
				});
			}
		}
	}
	
	private CloudChangeListener m_listener = null;
	
	public void setListener(CloudChangeListener listener) {
		m_listener = listener;
	}

	/**
	 * Stores the mean in progress and sends it in a CloudChangeEvent with code 6 to the one
	 * listener from setListener, if any.
	 */
	private void updateProcessToListeners(int iProgress) {
		progress = iProgress;
		CloudChangeEvent changeEvent = new CloudChangeEvent(this, 6, progress);
		if(m_listener != null)
			m_listener.cloudChangeActionPerformed(changeEvent);
	}

	@Override
	public String toString()
	{
		CCloudCase latestCase = getLatestSubCase();
		if(latestCase != null)
			return latestCase.toString();
		else
			return "No name";
	}

	/**
	 * Asks each non-null case to release its image data; the list itself is kept.
	 */
	public void tearDownImageData() {
		if(casesArranged == null)
			return;
		 
		for (CCloudCase cc: casesArranged) {
			if (cc != null) {
				cc.tearDownImageData();
			}
		}
		
	}
}
