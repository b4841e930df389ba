package valroro.pmdicom;

/**
 * Receives the outcome of a storage commitment request when its N-EVENT-REPORT arrives.
 */
public interface PMIStorageCommitmentReporter {

	/**
	 * @param transactionUID the transaction the report answers
	 * @param status 1 when every instance was committed, 2 or a failure reason otherwise
	 */
	void setCommitmentStatus(String transactionUID, int status);
}
