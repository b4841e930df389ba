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
			assertTrue(preselecting.await(10, TimeUnit.SECONDS));
			SwingUtilities.invokeAndWait(() -> dlg[0].m_updateToCaseBtn.doClick());
		} finally {
			loaderGoesOn.countDown();
			SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
		}
		assertEquals(Collections.emptyList(), removed);
	}
}
