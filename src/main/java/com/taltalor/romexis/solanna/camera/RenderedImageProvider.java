package com.taltalor.romexis.solanna.camera;

import java.awt.image.RenderedImage;

public interface RenderedImageProvider
{
	RenderedImage provide();

}
