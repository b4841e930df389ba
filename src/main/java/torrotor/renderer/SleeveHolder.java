/*
 * Holds dimensions and angles for a sleeve holder as public mutable doubles, each preset to a
 * default; there are no methods, so callers read and overwrite the fields directly and nothing
 * here checks their values.
 */
package torrotor.renderer;

/***
 * 
 * SleeveHolder model with default parameters
 *
 */
public class SleeveHolder {

  public double collar_diam_inner = 5;

  public double collar_diam_outer = 8;

  public double collar_wall_thickness = 3;

  public double collar_height = 4;

  public double collar_offset = 4;

  public double open_angle_pos = -1;

  public double open_angle_width = 180;

  public double connector_angle_1 = 90;

  public double connector_angle_2 = 270;

  public double connector_height = 50;

  public double connector_width = 50;

  public double cut_width = 8;

  public double cut_angle = 0;

  public double flange_height = 0;

  public double flange_diam = 0;
}
