/*
 * Creates a new PMQueryResponseGenerator on every newInstance() call with the two stored proxies,
 * so each query gets its own result queue and status while the backends are shared.
 */
package valroro.pmdicom;

import com.pixelmed.query.QueryResponseGenerator;
import com.pixelmed.query.QueryResponseGeneratorFactory;

import sellemex.iserver.IImagingProxy;

import solmetra.iserver.IResourceProxy;

public class PMQueryResponseGeneratorFactory implements QueryResponseGeneratorFactory {

	IImagingProxy m_ImagingProxy;
	IResourceProxy m_ResourceProxy;

	public PMQueryResponseGeneratorFactory(IResourceProxy resourceProxy, IImagingProxy imagingProxy) {
		this.m_ImagingProxy = imagingProxy;
		this.m_ResourceProxy = resourceProxy;
	}

	@Override
	public QueryResponseGenerator newInstance() {
		return new PMQueryResponseGenerator(m_ResourceProxy, m_ImagingProxy);
	}

}
