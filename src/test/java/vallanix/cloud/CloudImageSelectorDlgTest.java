/*
 * Runs the cloud image selector dialog against imaging proxies made with java.lang.reflect.Proxy.
 * These answer getImageInfos and getCImage from fixed image infos and return null for every other
 * call. The first test uses two latches to hold any isImageInCase call made off the event thread,
 * presses Update to case on the event thread meanwhile, and checks that no image was removed. The
 * second test checks which surface models a CAD/CAM case object takes when a plain scan of the
 * same image type is listed first. Both tests are skipped on headless machines.
 */
package vallanix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import belsatec.cloud.CloudCaseManager;
import belsatec.imodule.RxApplicationAdapter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;

/**
 * Choosing the images of a cloud case while the patient's images are still loading.
 */
public class CloudImageSelectorDlgTest {

	/** Update pressed before the loader has preselected the case's images leaves them in the case. */
	@Test
	public void updateBeforeLoadingEndsKeepsCaseImages() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		ImageInfo info = new ImageInfo();
		info.setImageID(7);
		info.setImageType(9);
		IImagingProxy proxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IImagingProxy.class },
				(p, m, args) -> m.getName().equals("getImageInfos") ? new LinkedList<ImageInfo>(Collections.singletonList(info))
						: m.getName().equals("getCImage") ? new CImage(info, (byte[]) null) : null);
		RxApplicationAdapter app = new RxApplicationAdapter() {
			@Override
			public IImagingProxy getImagingProxy() {
				return proxy;
			}
		};
		// preselecting opens when a thread other than the event thread reaches isImageInCase;
		// loaderGoesOn then keeps that thread waiting, for at most 10 seconds, until the finally
		// block below releases it.
		CountDownLatch preselecting = new CountDownLatch(1);
		CountDownLatch loaderGoesOn = new CountDownLatch(1);
		List<Integer> removed = Collections.synchronizedList(new ArrayList<Integer>());
		CloudCaseManager manager = new CloudCaseManager(null, app, proxy, null, null, null) {
			@Override
			public boolean isImageInCase(int imageID) {
				if (!SwingUtilities.isEventDispatchThread()) {
					preselecting.countDown();
					try {
						loaderGoesOn.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				return true;
			}
			@Override
			public boolean removeImageFromCase(int imageID) {
				removed.add(imageID);
				return true;
			}
			// These overrides are empty, so the dialog's calls to tidy sub-cases and refresh the
			// view do nothing in this test.
			@Override
			public void removeRedundantEmptySubCases() {
			}
			@Override
			public void populateCloudCaseInView(boolean forceRefresh) {
			}
		};
		CPatient patient = new CPatient(new Person(), new Address());
		CloudImageSelectorDlg[] dlg = new CloudImageSelectorDlg[1];
		try {
			SwingUtilities.invokeAndWait(() -> dlg[0] = new CloudImageSelectorDlg((Frame) null, app, patient, manager, null));
			// Fails here if no thread is held inside isImageInCase within 10 seconds, so Update is
			// only pressed while that thread is still waiting.
			assertTrue(preselecting.await(10, TimeUnit.SECONDS));
			SwingUtilities.invokeAndWait(() -> dlg[0].m_updateToCaseBtn.doClick());
		} finally {
			// Releasing the waiting thread in finally means a failed assertion does not leave it
			// blocked until its timeout.
			loaderGoesOn.countDown();
			SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
		}
		assertEquals(Collections.emptyList(), removed);
	}

	/** A plain surface scan listed before a CAD/CAM case's own model does not keep that model out. */
	@Test
	public void cadCamCaseKeepsItsModelAfterPlainScan() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Image 30 is the case image; scan 31 has no parent link, model 32 names 30 as its
		// attachment parent, and both of them have image type 8.
		CImage caseImage = new CImage(info(9, 30), (byte[]) null);
		CImage plainScan = new CImage(info(8, 31), (byte[]) null);
		CImage caseModel = new CImage(info(8, 32), (byte[]) null);
		caseModel.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, 30);
		IImagingProxy proxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IImagingProxy.class },
				(p, m, args) -> {
					// Only a query for image type 8 lists anything, and it lists the plain scan
					// first; getCImage returns the scan for ID 31 and the model for every other
					// ID.
					if (m.getName().equals("getImageInfos"))
						return ((ImageInfo) args[0]).getImageType() == 8
								? new LinkedList<ImageInfo>(List.of(plainScan.getImageInfo(), caseModel.getImageInfo()))
								: new LinkedList<ImageInfo>();
					if (m.getName().equals("getCImage"))
						return ((ImageInfo) args[0]).getImageID() == 31 ? plainScan : caseModel;
					return null;
				});
		RxApplicationAdapter app = new RxApplicationAdapter() {
			@Override
			public IImagingProxy getImagingProxy() {
				return proxy;
			}
		};
		CloudCaseManager manager = new CloudCaseManager(null, app, proxy, null, null, null);
		CloudImageSelectorDlg[] dlg = new CloudImageSelectorDlg[1];
		SwingUtilities.invokeAndWait(() -> dlg[0] = new CloudImageSelectorDlg((Frame) null, app, new CPatient(new Person(), new Address()), manager, null));
		try {
			assertEquals(List.of(caseModel), dlg[0].generateCadCamCaseObj(new CDecodedImage(caseImage)).getSurfaceModels());
		} finally {
			SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
		}
	}

	private static ImageInfo info(int type, int id) {
		ImageInfo info = new ImageInfo();
		info.setImageType(type);
		info.setImageID(id);
		return info;
	}
}
