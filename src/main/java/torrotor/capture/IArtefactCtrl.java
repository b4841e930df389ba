package torrotor.capture;

/**
 * What the capture dialog needs from the view that shows a volume while its metal artefacts are
 * removed again (re-reconstruction): the view's grey lookup table, whether to reconstruct anew
 * and with HU correction, and telling it that the table changed.
 */
public interface IArtefactCtrl
{
	/** The view's current grey lookup table. */
	int[] getLookupTable();

	/** Makes the view take its lookup table again from the volume. */
	void refreshLookupTable();

	/** True when the volume is reconstructed anew instead of filtered. */
	boolean reReconstruct();

	/** True when the reconstruction corrects HU values. */
	boolean useHUCorrection();

	/** Tells the view that its lookup table changed. */
	void lookupTableChanged();
}
