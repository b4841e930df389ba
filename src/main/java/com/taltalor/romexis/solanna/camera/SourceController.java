package com.taltalor.romexis.solanna.camera;

import java.util.List;

public interface SourceController
{
	// Do some action on some camera/dental-unit/other source
	// There can be multiple actions
	boolean performGenericCommand(final String command, final List<String> arguments);
}
