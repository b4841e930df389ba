/*
 * Drives CloudPackageOutputHandler.compileCloudContent2DAndFiles for a case with one PDF image and
 * records every writeImageInfoFile call made on the steward. Both the imaging proxy and the
 * steward are dynamic proxies: the imaging one returns three bytes for getOrigImageData and null
 * for any other method, and the steward records info file writes and returns null for everything.
 */
package belsatec.cloud;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.imodule.RxApplicationAdapter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.typesg.Person;

/**
 * Writing the 2D files of an outgoing cloud case package.
 */
public class CloudPackageOutputHandlerTest {

	/**
	 * The temporary folder serves as the package output folder and is removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A case sent as an email link gets the case description file with the notes. */
	@Test
	public void emailLinkCaseGetsCaseDescription() throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageID(3);
		info.setImageType(9);
		info.setImageFormat("pdf");
		CImage image = new CImage(info, new LinkedList<ImageParam>(), new LinkedList<ImageAttrib>());
		IImagingProxy proxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IImagingProxy.class },
				(p, m, args) -> m.getName().equals("getOrigImageData") ? new byte[] { 1, 2, 3 } : null);
		RxApplicationAdapter app = new RxApplicationAdapter() {
			@Override
			public IImagingProxy getImagingProxy() {
				return proxy;
			}
		};
		List<String> infoFiles = new ArrayList<String>();
		ICloudSteward steward = (ICloudSteward) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ICloudSteward.class },
				(p, m, args) -> {
					if (m.getName().equals("writeImageInfoFile"))
						infoFiles.add((String) args[3] + ": " + args[5]);
					return null;
				});
		CCloudCase caseObj = new CCloudCase();
		caseObj.setPatient(new Person());
		caseObj.addToImageList(new CDecodedImage(image));
		String folder = tmp.getRoot().getPath();
		// The notes text is passed in the call; exactly one info file is expected, named
		// Case_Description in the output folder and holding those notes.
		new CloudPackageOutputHandler(caseObj, app, steward, null, folder, 0, false, false)
				.compileCloudContent2DAndFiles(true, false, "check tooth 36", false, false, false, false);
		assertEquals(Collections.singletonList(new File(folder, "Case_Description").getPath() + ": check tooth 36"), infoFiles);
	}
}
