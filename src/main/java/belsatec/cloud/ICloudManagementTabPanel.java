package belsatec.cloud;

import sellemex.types.CloudMultiCaseChain;

/**
 * Actions the cloud case list exposes to other components: open or queue case views, select a row
 * in the upper list, and reply to the selected case.
 */
public interface ICloudManagementTabPanel {
  
  /**
   * Open a case view window (or bring a case view window to foreground)
   * @param chain
   * @param placeOnTop
   */
  public void openCaseView(CloudMultiCaseChain chain, boolean placeOnTop);
  
  /**
   * Queue a case view thread for the case chain
   * @param info
   * @param screenPos
   */
  public void addCaseViewThreadToQueue(CloudMultiCaseChain info, int screenPos);
  
  /**
   * Set a case row selected in the upper list
   * @param chain
   */
  public void setCaseRowSelected(CloudMultiCaseChain chain);
  
  /**
   * Replies to the selected case
   */
  public void replyToSelectedCase();
}
