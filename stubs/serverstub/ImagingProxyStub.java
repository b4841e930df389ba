// Stands in for the outside server host's imaging proxy: images and their files are the viewer's
// in-memory adapter over ViewerData; study templates and studies are kept in the server
// stand-in's Store (the other study and plan records through StoreProxy); a change of a patient's
// images is told to the clients watching that patient.
package serverstub;

import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.TransferImage;
import sellemex.types.CTemplate;
import sellemex.typesg.Study;
import sellemex.typesg.Template;

import solmetra.types.CPatient;

import telravex.model.ViewerData;
import telravex.proxy.ImagingProxyAdapter;

import zendania.iserver.ServerNotificationEvent;
import zendania.iserver.ServerNotificationManager;

/**
 * Templates are stored as CTemplate (the template and its image slots) under the template's ID.
 */
public class ImagingProxyStub extends ImagingProxyAdapter {

	private final Store m_Store;
	private final ServerNotificationManager m_Notifications;

	public ImagingProxyStub(ViewerData viewerData, Store store, ServerNotificationManager notifications) {
		super(viewerData);
		m_Store = store;
		m_Notifications = notifications;
	}

	/** Tells the clients that watch the patient that the patient's images changed. */
	private void imagesChanged(int patientID) throws Exception {
		ServerNotificationEvent event = new ServerNotificationEvent("server");
		event.setNotificationType(ServerNotificationEvent.TYPE_PATIENT_IMAGES_UPDATE);
		event.setPatientId(patientID);
		m_Notifications.notifyOnEvent(event);
	}

	@Override
	public CImage insertImage(CPatient patient, CStudy study, CImage image, TransferImage transferImage, byte[] imageData, int delaySeconds,
			boolean startFromScanner, boolean startFromCamera, String origFilename) throws Exception {
		CImage inserted = super.insertImage(patient, study, image, transferImage, imageData, delaySeconds, startFromScanner, startFromCamera, origFilename);
		if (patient != null)
			imagesChanged(patient.getPersonID());
		return inserted;
	}

	@Override
	public void deleteImage(CImage image) throws Exception {
		super.deleteImage(image);
		imagesChanged(image.getImageInfo().getPatientID());
	}

	@Override
	public ArrayList<CTemplate> selectCTemplates() {
		return new ArrayList<>(m_Store.all(CTemplate.class));
	}

	@Override
	public CTemplate selectCTemplate(int templateID) {
		for (CTemplate t : m_Store.all(CTemplate.class))
			if (t.getTemplate().getTemplateID() == templateID)
				return t;
		return null;
	}

	@Override
	public Template selectTemplate(int templateID) {
		CTemplate t = selectCTemplate(templateID);
		return t == null ? null : t.getTemplate();
	}

	@Override
	public LinkedList<Template> selectTemplate(Template query) {
		LinkedList<Template> list = new LinkedList<>();
		for (CTemplate t : m_Store.all(CTemplate.class))
			if (Store.matches(query, t.getTemplate()))
				list.add(t.getTemplate());
		return list;
	}

	@Override
	public CTemplate insertCTemplate(CTemplate template) {
		template.getTemplate().setTemplateID(m_Store.nextID());
		return m_Store.insert(template);
	}

	@Override
	public CTemplate updateCTemplate(CTemplate oldTemplate, CTemplate newTemplate) {
		CTemplate stored = selectCTemplate(oldTemplate.getTemplate().getTemplateID());
		if (stored == null)
			return insertCTemplate(newTemplate);
		newTemplate.getTemplate().setTemplateID(stored.getTemplate().getTemplateID());
		return m_Store.update(stored, newTemplate);
	}

	@Override
	public Template updateTemplate(Template oldTemplate, Template newTemplate) {
		CTemplate stored = selectCTemplate(oldTemplate.getTemplateID());
		newTemplate.setTemplateID(oldTemplate.getTemplateID());
		if (stored == null)
			return insertCTemplate(new CTemplate(newTemplate)).getTemplate();
		m_Store.update(stored, new CTemplate(newTemplate, stored.getCTemplateImages()));
		return newTemplate;
	}

	@Override
	public Template deleteTemplate(Template template) {
		CTemplate stored = selectCTemplate(template.getTemplateID());
		if (stored != null)
			m_Store.delete(stored);
		return template;
	}

	/** The matching studies, each with its template. */
	@Override
	public ArrayList<CStudy> selectCStudies(Study query) {
		ArrayList<CStudy> list = new ArrayList<>();
		for (Study s : m_Store.select(query))
			list.add(new CStudy(s, selectCTemplate(s.getTemplateID())));
		return list;
	}
}
