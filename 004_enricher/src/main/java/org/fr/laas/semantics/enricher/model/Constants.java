/*
 * Holds the device names that EnrichmentModel keys its enrichment queries by, and the OBIX Str
 * field names whose value ResourceExplorer takes as a device identifier.
 */
package org.fr.laas.semantics.enricher.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Constants {

	public static final String ADREAM_SAMPLE_LAMP_0 = "LAMP_0";
	public static final String ADREAM_SAMPLE_LAMP_1 = "LAMP_1";
	public static final String ADREAM_FIBARO_01 = "FIBARO_WALL_PLUG";
	public static final String ADREAM_LED_BULB_01 = "AEON_LED_BULB";
	public static final String ADREAM_ENOCEAN_SWITCH_01  = "RockerSwitchWallSwitch";
	public static final String ADREAM_MOTION_01 = "FIBARO_MOTION_SENSOR";
	public static final String ADREAM_HUE_01 = "PHL_LMP_01";
	public static final String ADREAM_HUE_02 = "PHL_LMP_02";
	
	
	
	/**
	 * Set of properties that are identifying for OBIX descriptors
	 */
	public static Set<String> IDENTIFYING_OBIX_PROPERTIES;
	
	static{
		Set<String> tmp = new HashSet<>();
		tmp.add("appId");
		tmp.add("name");
		// The unmodifiable wrapper keeps callers from changing the identifying names; when a
		// descriptor has both, whichever Str field comes first wins.
		IDENTIFYING_OBIX_PROPERTIES = Collections.unmodifiableSet(tmp);
	}
}
