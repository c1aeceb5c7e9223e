/*
 * Carries a Properties object into a traversal; the value is stored as given, including null.
 */
package de.cm.osm2po.routing;

import java.util.Properties;

/**
 * Settings handed to a traversal.
 */
public class RouterParameters {

    /**
     * The settings as given, possibly null.
     */
    public final Properties properties;

    /**
     * @param properties the settings to keep
     */
    public RouterParameters(Properties properties) {
        this.properties = properties;
    }
}
