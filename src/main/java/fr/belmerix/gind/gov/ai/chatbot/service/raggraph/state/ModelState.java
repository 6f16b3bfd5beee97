/*
 * Gives typed, defaulted access to the shared state map of a langgraph4j graph run. The string
 * constants name the state keys. SCHEMA gives four list keys appender channels, so each node's
 * update to them is added to the existing list instead of replacing it. The accessors read values
 * with a fallback: null for a single object and a fresh empty list for a list key. Keys left out
 * of SCHEMA (parameters, context, concepts, final model and final stats) get no appender channel.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbFindContextAndPartnersInRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbMetadataOutputExtractor;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bsc.langgraph4j.state.AgentState;
import org.bsc.langgraph4j.state.Channel;
import org.bsc.langgraph4j.state.Channels;

public class ModelState extends AgentState {

    public static final String PARAMETERS = "parameters";
    public static final String CONTEXT = "context";

    public static final String CONCEPTS_TO_DETECT = "conceptsToDetect";

    public static final String PARTIAL_MODELS = "partialModels";

    public static final String EXTERNAL_RESOURCES = "externalResources";

    public static final String FINAL_MODEL = "finalModel";

    public static final String FINAL_GRAPH_STAT = "finalGraphStat";

    public static final String STATS_AGENT_NODE = "statsAgentNode";
    
    public static final String ERRORS = "errors";

    /**
     * Only these four list keys accumulate; for example, two nodes that each return one error
     * under ERRORS leave a list of two entries.
     */
    public static final Map<String, Channel<?>> SCHEMA = Map.ofEntries(Map.entry(PARTIAL_MODELS, Channels.appender(ArrayList::new)), Map.entry(EXTERNAL_RESOURCES, Channels.appender(ArrayList::new)), Map.entry(STATS_AGENT_NODE, Channels.appender(ArrayList::new)), Map.entry(ERRORS, Channels.appender(ArrayList::new)));

    public ModelState(Map<String, Object> initData) {
        super(initData);
    }

    /**
     * The cast to List<T> is unchecked, so a wrong T only fails when an element is read; the empty
     * fallback list is not put back into the state, so adding to it changes nothing.
     */
    public <T> List<T> list(String key) {
        return this.<List<T>>value(key).orElseGet(ArrayList::new);
    }

    /**
     * Returns null when no node or initial data has set PARAMETERS, so callers must check before
     * use.
     */
    public GJaxbFindContextAndPartnersInRAG parameters() {
        return this.<GJaxbFindContextAndPartnersInRAG>value(PARAMETERS).orElse(null);
    }

    public GJaxbContext context() {
        return this.<GJaxbContext>value(CONTEXT).orElse(null);
    }

    /**
     * Reads the list appended under STATS_AGENT_NODE, or a new empty list if no node has added
     * statistics yet.
     */
    public List<GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode> stats() {
        return this.<List<GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode>>value(STATS_AGENT_NODE).orElseGet(ArrayList::new);
    }

    public GJaxbGenericModel finalModel() {
        return this.<GJaxbGenericModel>value(FINAL_MODEL).orElse(null);
    }

    public GJaxbMetadataOutputExtractor.GraphStatAgents finalGraphStat() {
        return this.<GJaxbMetadataOutputExtractor.GraphStatAgents>value(FINAL_GRAPH_STAT).orElse(null);
    }

    public List<GJaxbExternalResourceType> externalResources() {
        return this.<List<GJaxbExternalResourceType>>value(EXTERNAL_RESOURCES).orElseGet(ArrayList::new);
    }
}
