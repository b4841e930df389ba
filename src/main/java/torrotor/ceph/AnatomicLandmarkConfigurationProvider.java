/*
 * Registers named sets of landmark types on an AnatomicLandmarkCollection, one set per
 * configuration ID. configureCollection is the entry point: it expands a null ID array to every
 * registered ID, then hands the collection to the provider mapped to each ID, and each provider
 * builds its fixed type list and passes it to collection.addConfiguration under its own ID. The
 * ID-to-provider map is filled once in the static initializer, so a new configuration needs both a
 * constant and a put there.
 */
package torrotor.ceph;

import java.util.HashMap;

import sellemex.types.AnatomicLandmark.Type;
import sellemex.types.AnatomicLandmarkCollection;

/**
 * Utility class to fill the AnatomicLandmarkCollection with the correct points. Each configuration ID
 * selects a set of landmark types that is added as a configuration to the AnatomicLandmarkCollection.
 */
public class AnatomicLandmarkConfigurationProvider {

	/**
	 * These IDs are the keys of m_providers and the IDs under which each set is added to the
	 * collection; the collection controller also compares against CONF_SURGERY_SURFACE_POINTS when
	 * deciding how to pick a landmark's owner image.
	 */
	public static final int CONF_SURGERY_CEPH_POINTS = 0;
	
	public static final int CONF_SURGERY_SURFACE_POINTS = 1;
	
	public static final int CONF_SEGMENTATION_POINTS = 2;
	
	public static final int CONF_MANDIBLE_POINTS = 3;
	
	public static final int CONF_MAXILLA_POINTS = 4;
	
	/**
	 * Points shown in the head orientation dialog
	 */
	public static final int CONF_SHOW_IN_HEAD_ORIENTATION_DIALOG = 5;
	
	public static final int CONF_DEFAULT_ROTATION_CENTERS = 6;
	
	/**
	 * When all configurations are requested, providers run in this map's key iteration order,
	 * which HashMap does not define, not necessarily in numeric ID order.
	 */
	private static final HashMap<Integer, IConfigurationProvider> m_providers;
	
	private static interface IConfigurationProvider {
		public void configure(AnatomicLandmarkCollection collection);
	}
	
	static {
		m_providers = new HashMap<Integer, AnatomicLandmarkConfigurationProvider.IConfigurationProvider>();
		m_providers.put(CONF_SURGERY_CEPH_POINTS, new ConfigurationProviderSurgery1());
		m_providers.put(CONF_SURGERY_SURFACE_POINTS, new ConfigurationProviderSurgery2());
		m_providers.put(CONF_SEGMENTATION_POINTS, new ConfigurationProviderJawSegmentation());
		m_providers.put(CONF_MANDIBLE_POINTS, new ConfigurationProviderMandible());
		m_providers.put(CONF_MAXILLA_POINTS, new ConfigurationProviderMaxilla());
		m_providers.put(CONF_SHOW_IN_HEAD_ORIENTATION_DIALOG, new ConfigurationProviderShowInHeadOrientation());
		m_providers.put(CONF_DEFAULT_ROTATION_CENTERS, new ConfigurationProviderDefaultRotationCenters());
	}
	
	/**
	 * Creates points in collection and initializes the given configurations.
	 * @param collection
	 * @param configurations can be null, IDs from the CONF_ constants of this class.
	 * If null, all configurations will be initialized in the given collection.
	 */
	public static void configureCollection(AnatomicLandmarkCollection collection, int... configurations) {
		// A null collection makes the whole call a no-op, which is why most providers below skip
		// their own null check.
		if (collection == null)
			return;
		
		// Passing an explicit null, as in configureCollection(c, null), yields a null array and
		// selects every configuration; calling with no IDs at all yields an empty array, so
		// nothing is configured.
		configurations = ensureConfigurationsExist(configurations);

		for (int i = 0; i < configurations.length; i++) {
			
			int configurationID = configurations[i];
			
			// IDs without a provider, for example 7, are skipped silently; an ID listed twice runs
			// its provider once per occurrence.
			if (m_providers.containsKey(configurationID))
				m_providers.get(configurationID).configure(collection);
		}
	}

	private static int[] ensureConfigurationsExist(int[] configurations) {
		if (configurations == null) {
			configurations = new int[m_providers.size()];
			// The index starts at -1 and is incremented before each write, so the first key lands
			// at index 0; with the seven registered providers the array has length 7 and slots 0
			// to 6 are filled.
			int i = -1;
			for (Integer configurationID:m_providers.keySet()) {
				i++;
				configurations[i] = configurationID;
			}
		}
		
		return configurations;
	}
	
	private static class ConfigurationProviderSurgery1 implements IConfigurationProvider {
		
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// Only this provider guards against null itself; the others depend on the check in
			// configureCollection.
			if (collection == null)
				return;
			
			// The array length has to equal the number of slots filled below, here 15 entries at
			// indices 0 to 14; an unfilled slot would stay null and be passed on to
			// addConfiguration.
			Type[] filter = new Type[15];
			filter[0] = Type.LEFT_ORBITALE;
			filter[1] = Type.LEFT_PORION;
			filter[2] = Type.RIGHT_PORION;
			filter[3] = Type.ANTERIOR_NASAL_SPINE;
			filter[4] = Type.SELLA;
			filter[5] = Type.NASION;
			filter[6] = Type.A;
			filter[7] = Type.B;
			filter[8] = Type.CENTER_OF_UPPER_INCISIVES;
			filter[9] = Type.LEFT_CONDYLION;
			filter[10] = Type.RIGHT_CONDYLION;
			filter[11] = Type.OCCLUSION_POINT_RIGHT;
			filter[12] = Type.OCCLUSION_POINT_FRONT;
			filter[13] = Type.OCCLUSION_POINT_LEFT;
			filter[14] = Type.POGONION;
			
			// The ID passed here must match the key this provider is stored under in m_providers,
			// or the set would be registered under a different configuration than the one
			// requested.
			collection.addConfiguration(CONF_SURGERY_CEPH_POINTS, filter);
		}
	}
	
	private static class ConfigurationProviderSurgery2 implements IConfigurationProvider {
		
		@Override
		public void configure(AnatomicLandmarkCollection collection) { 
			Type[] filter = new Type[5];
			filter[0] = Type.CENTER_OF_UPPER_INCISIVES;
			filter[1] = Type.MOLAR2_LOWER_LEFT;
			filter[2] = Type.MOLAR1_LOWER_LEFT;
			filter[3] = Type.MOLAR1_LOWER_RIGHT;
			filter[4] = Type.MOLAR2_LOWER_RIGHT;
			
			collection.addConfiguration(CONF_SURGERY_SURFACE_POINTS, filter);
		}
	}
	
	private static class ConfigurationProviderJawSegmentation implements IConfigurationProvider {
		
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			Type[] filter = new Type[5];
			filter[0] = Type.LEFT_CONDYLION;
			filter[1] = Type.RIGHT_CONDYLION;
			filter[2] = Type.OCCLUSION_POINT_RIGHT;
			filter[3] = Type.OCCLUSION_POINT_FRONT;
			filter[4] = Type.OCCLUSION_POINT_LEFT;

			collection.addConfiguration(CONF_SEGMENTATION_POINTS, filter);
		}
	}
	
	private static class ConfigurationProviderMaxilla implements IConfigurationProvider {
		
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			Type[] filter = new Type[8];
			filter[0] = Type.LEFT_ORBITALE;
			filter[1] = Type.LEFT_PORION;
			filter[2] = Type.RIGHT_PORION;
			filter[3] = Type.ANTERIOR_NASAL_SPINE;
			filter[4] = Type.SELLA;
			filter[5] = Type.NASION;
			filter[6] = Type.A;
			filter[7] = Type.CENTER_OF_UPPER_INCISIVES;

			collection.addConfiguration(CONF_MAXILLA_POINTS, filter);
		}
	}
	
	private static class ConfigurationProviderMandible implements IConfigurationProvider {
		
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			Type[] filter = new Type[8];
			filter[0] = Type.B;
			filter[1] = Type.LEFT_CONDYLION;
			filter[2] = Type.RIGHT_CONDYLION;
			filter[3] = Type.POGONION;
			filter[4] = Type.MOLAR2_LOWER_LEFT;
			filter[5] = Type.MOLAR1_LOWER_LEFT;
			filter[6] = Type.MOLAR1_LOWER_RIGHT;
			filter[7] = Type.MOLAR2_LOWER_RIGHT;

			collection.addConfiguration(CONF_MANDIBLE_POINTS, filter);
		}
	}
	
	private static class ConfigurationProviderShowInHeadOrientation implements IConfigurationProvider {
		
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			Type[] filter = new Type[6];
			filter[0] = Type.LEFT_ORBITALE;
			filter[1] = Type.LEFT_PORION;
			filter[2] = Type.RIGHT_PORION;
			filter[3] = Type.ANTERIOR_NASAL_SPINE;
			filter[4] = Type.SELLA;
			filter[5] = Type.CENTER_OF_UPPER_INCISIVES;

			collection.addConfiguration(CONF_SHOW_IN_HEAD_ORIENTATION_DIALOG, filter);
		}
	}

	private static class ConfigurationProviderDefaultRotationCenters implements IConfigurationProvider {
		
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// VOLUME_CENTER appears in this set only; every other type here also belongs to at
			// least one of the other configurations.
			Type[] filter = new Type[5];
			filter[0] = Type.CENTER_OF_UPPER_INCISIVES;
			filter[1] = Type.ANTERIOR_NASAL_SPINE;
			filter[2] = Type.LEFT_CONDYLION;
			filter[3] = Type.RIGHT_CONDYLION;
			filter[4] = Type.VOLUME_CENTER;

			collection.addConfiguration(CONF_DEFAULT_ROTATION_CENTERS, filter);
		}
	}
}
