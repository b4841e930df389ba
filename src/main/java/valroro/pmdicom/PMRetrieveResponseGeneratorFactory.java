/*
 * Creates a fresh PMRetrieveResponseGenerator on every newInstance() call with the stored proxies,
 * so each retrieve keeps its own file set and error state, and closing one generator does not
 * delete another's files.
 */
package valroro.pmdicom;

import com.pixelmed.query.RetrieveResponseGenerator;
import com.pixelmed.query.RetrieveResponseGeneratorFactory;

import sellemex.iserver.IImagingProxy;

import solmetra.iserver.IResourceProxy;

public class PMRetrieveResponseGeneratorFactory implements RetrieveResponseGeneratorFactory {

	IResourceProxy m_ResourceProxy;
	IImagingProxy m_ImagingProxy;
	
	public PMRetrieveResponseGeneratorFactory(IResourceProxy resourceProxy, IImagingProxy imagingProxy) {
		this.m_ResourceProxy  = resourceProxy;
		this.m_ImagingProxy = imagingProxy;
	}

	@Override
	public RetrieveResponseGenerator newInstance() {
		return new PMRetrieveResponseGenerator(m_ResourceProxy, m_ImagingProxy);
	}

}
