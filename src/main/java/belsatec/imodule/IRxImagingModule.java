package belsatec.imodule;

/**
 * A module that shows and handles the patient's images (2D, 3D, CAD/CAM). The application
 * hosts it like any other module.
 */
public interface IRxImagingModule extends IRxModule {
}
