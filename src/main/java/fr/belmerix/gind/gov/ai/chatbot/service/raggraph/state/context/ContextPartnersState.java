/*
 * Extends the model state with keys for the territories, sites, buildings, sensors, roles,
 * functions and persons a graph run collects. Its own SCHEMA gives each of these an appender
 * channel, so node results build up across nodes. The same map repeats the parent's four appender
 * keys.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.context;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;

import java.util.ArrayList;
import java.util.Map;

import org.bsc.langgraph4j.state.Channel;
import org.bsc.langgraph4j.state.Channels;

public class ContextPartnersState extends ModelState {

    public static final String TERRITORIES = "territories";
    public static final String SITES = "sites";
    public static final String BUILDINGS = "buildings";
    public static final String SENSORS = "sensors";
    public static final String ROLES = "roles";

    public static final String UNKNOWN_ROLES = "unknownRoles";

    /**
     * GEOJSON_NOTFOUND and the parent's single-value keys are not in SCHEMA, so updates to them
     * are not appended.
     */
    public static final String GEOJSON_NOTFOUND = "geoJSONNotFound";

    public static final String FUNCTIONS = "functions";
    public static final String PERSONS = "persons";

    /**
     * A static field hides ModelState.SCHEMA rather than merging with it, so the parent's appender
     * entries are copied here; a list key added only to the parent would not be appended in this
     * state.
     */
    public static final Map<String, Channel<?>> SCHEMA = Map.ofEntries(
            Map.entry(TERRITORIES, Channels.appender(ArrayList::new)),
            Map.entry(SITES, Channels.appender(ArrayList::new)),
            Map.entry(BUILDINGS, Channels.appender(ArrayList::new)),
            Map.entry(SENSORS, Channels.appender(ArrayList::new)),
            Map.entry(ROLES, Channels.appender(ArrayList::new)),
            Map.entry(FUNCTIONS, Channels.appender(ArrayList::new)),
            Map.entry(PERSONS, Channels.appender(ArrayList::new)),
            Map.entry(UNKNOWN_ROLES, Channels.appender(ArrayList::new)),
            Map.entry(PARTIAL_MODELS, Channels.appender(ArrayList::new)),
            Map.entry(EXTERNAL_RESOURCES, Channels.appender(ArrayList::new)),
            Map.entry(STATS_AGENT_NODE, Channels.appender(ArrayList::new)),
            Map.entry(ERRORS, Channels.appender(ArrayList::new))
    );

    public ContextPartnersState(Map<String, Object> initData) {
        super(initData);
    }
}
