/*
 * Callback that is handed the ImgContext when images finish loading.
 */
package sellemex.iclient;

import sellemex.types.ImgContext;

public interface IImageLoadListener {

	public void imagesLoaded(ImgContext imgContext);
}
