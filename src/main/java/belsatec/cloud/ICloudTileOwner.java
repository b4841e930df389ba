package belsatec.cloud;

/**
 * Callback for tile owners. It carries no case, so implementers must re-read whatever state they
 * display.
 */
public interface ICloudTileOwner {

  /**
   * Implement this if you want certain code to be executed when the refreshing of a case object has been handled.
   */
  public void refreshCloudTile();

}
