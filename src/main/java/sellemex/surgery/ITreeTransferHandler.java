package sellemex.surgery;

public interface ITreeTransferHandler {
}
