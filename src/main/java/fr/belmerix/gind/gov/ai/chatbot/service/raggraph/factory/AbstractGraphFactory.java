/*
 * Turns a list of detected concepts into a runnable LangGraph4j graph in two steps. A subclass
 * first describes the graph as a JAXB definition (nodes, plain edges, conditional edges), and then
 * `compileGraphFromDefinition` turns that description into a compiled graph. Each node gets an
 * action from the subclass registry, or else a default fork/join/concept action, wrapped so that
 * it publishes progress. The start is linked to the node with the lowest `positionIndex` and the
 * node with the highest is linked to the end. Static helpers build definitions, filter concepts by
 * inheritance and render a definition as a Mermaid flowchart. All wrapped nodes share one static
 * thread pool.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.factory;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.RagAgentFactory;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.AgentNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.DefaultConceptAgentNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.ForkNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.JoinAndForkNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.JoinNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.ProgressPublishingNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.context.ContextPartnersState;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphConditionalEdgeType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphDefinitionType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphEdgeType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphNodeType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbNodeStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.bsc.langgraph4j.CompiledGraph;
import org.bsc.langgraph4j.StateGraph;
import org.bsc.langgraph4j.action.AsyncEdgeAction;
import org.bsc.langgraph4j.action.AsyncNodeAction;
import org.bsc.langgraph4j.action.EdgeAction;

public abstract class AbstractGraphFactory<State extends ModelState> {

    /**
     * The values of FORK, JOIN_AND_FORK and JOIN match the id prefixes tested in
     * compileGraphFromDefinition, so nodes using these ids get the default fork/join actions
     * unless the subclass registry supplies one.
     */
    protected static final String PREPARE = "prepare";
    protected static final String FORK = "fork";
    protected static final String JOIN_AND_FORK = "joinAndFork";
    protected static final String JOIN = "join";

    protected static final String AGGREGATOR = "aggregator";
    protected static final String POST_IMPROVER = "postImprover";

    protected static final String MODEL_CONTROLLER = "modelController";


    protected final RagAgentFactory agentFactory;
    protected final AIChatbotImpl chatbot;
    /**
     * Shared by every factory instance and every ProgressPublishingNode built through wrap; it has
     * at least 4 threads, e.g. 2 processors gives 4 and 16 processors gives 16.
     */
    private static final ExecutorService GRAPH_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(4, Runtime.getRuntime().availableProcessors())
    );

    /**
     * The agent factory is built from the same chatbot and is handed to default concept nodes in
     * compileGraphFromDefinition.
     */
    public AbstractGraphFactory(AIChatbotImpl chatbot) {
        this.chatbot = chatbot;
        this.agentFactory = new RagAgentFactory(chatbot);
    }


    /**
     * The same definition instance is both compiled and returned, and the wrapped nodes receive it
     * too, so the caller and the running nodes refer to one object.
     */
    public BuiltGraph<ContextPartnersState> buildWithDefinition(List<GJaxbEffectiveConceptType> conceptsToDetect, String requestId, String collaborationName, String knowledgeSpaceName, long graphStartTimeMs) throws Exception {
        GJaxbGraphDefinitionType graphDefinition = buildGraphDefinition(conceptsToDetect);
        CompiledGraph<ContextPartnersState> compiledGraph = compileGraphFromDefinition(graphDefinition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs);
        return new BuiltGraph<>(graphDefinition, compiledGraph);
    }

    /**
     * Subclass contract: nodes and edges are added with addNode, addEdge and addConditionalEdge,
     * and positionIndex decides where the graph starts and ends.
     */
    public abstract GJaxbGraphDefinitionType buildGraphDefinition(List<GJaxbEffectiveConceptType> conceptsToDetect);

    public CompiledGraph<ContextPartnersState> compileGraphFromDefinition(GJaxbGraphDefinitionType definition, String requestId, String collaborationName, String knowledgeSpaceName, long graphStartTimeMs) throws Exception {
        Objects.requireNonNull(definition, "definition cannot be null");
        // The graph state is always ContextPartnersState, built from the channel value map,
        // whatever the class type parameter is.
        StateGraph<ContextPartnersState> graph = new StateGraph<>(ContextPartnersState.SCHEMA, values -> new ContextPartnersState(values));

        // Both registries are built once per compilation with the same request context that is
        // passed to wrap.
        Map<String, AsyncNodeAction<?>> nodeActions = buildNodeRegistry(definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs);
        Map<String, EdgeAction<ContextPartnersState>> conditionalEdgeActions = buildConditionalEdgeRegistry(definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs);

        // Picks the node with the lowest positionIndex; on a tie the strict comparison keeps the
        // one listed first.
        String firstNodeId = findFirstNodeId(definition);
        if (firstNodeId == null) {
            throw new IllegalStateException("Graph definition has no first node");
        }
        // Links the reserved start node to the first node, so execution begins there.
        graph.addEdge("__START__", firstNodeId);

        for (GJaxbGraphNodeType node : definition.getNode()) {
            AsyncNodeAction<?> action = nodeActions.get(node.getId());
            // Nodes not in the registry fall back to a default implementation chosen by id prefix or concept
            if (action == null) {
                // The "joinAndFork" prefix must be tested before "join" because it also starts
                // with "join": "joinAndFork2" gets JoinAndForkNode, while "join1" gets JoinNode.
                if (node.getId().startsWith("joinAndFork")) {
                    action = wrap(node.getId(), new JoinAndForkNode(), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs);
                } else if (node.getId().startsWith("join")) {
                    action = wrap(node.getId(), new JoinNode(), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs);
                } else if (node.getId().startsWith("fork")) {
                    action = wrap(node.getId(), new ForkNode(), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs);
                } else if (node.getConceptQName() != null) {
                    action = wrap(node.getId(), new DefaultConceptAgentNode(node.getConceptQName(), agentFactory), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs);
                }
            }
            if (action == null) {
                throw new IllegalStateException("No LangGraph action registered for node id: " + node.getId());
            }
            // Raw cast, because the registry holds wildcard-typed actions that addNode cannot
            // accept directly.
            graph.addNode(node.getId(), (AsyncNodeAction) action);
        }

        // Plain edges are added exactly as defined; the graph compile step is what checks that
        // their ids match added nodes.
        for (GJaxbGraphEdgeType edge : definition.getEdge()) {
            graph.addEdge(edge.getFromNodeId(), edge.getToNodeId());
        }

        // Each conditional edge needs a non-blank implementationKey, a registered action for that
        // key and at least one target; any missing piece stops compilation.
        for (GJaxbGraphConditionalEdgeType conditionalEdge : safeConditionalEdges(definition)) {
            String implementationKey = conditionalEdge.getImplementationKey();
            if (implementationKey == null || implementationKey.isBlank()) {
                throw new IllegalStateException("Conditional edge '" + conditionalEdge.getId() + "' has no implementationKey");
            }

            EdgeAction<ContextPartnersState> edgeAction = conditionalEdgeActions.get(implementationKey);
            if (edgeAction == null) {
                throw new IllegalStateException("No conditional edge implementation registered for key: " + implementationKey);
            }

            // Adapts the synchronous EdgeAction to the async form; an exception from apply is
            // thrown at once as a RuntimeException rather than returned as a failed future.
            AsyncEdgeAction<ContextPartnersState> asyncEdgeAction = state -> {
                try {
                    return CompletableFuture.completedFuture(edgeAction.apply(state));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };

            // The edge action returns the target node id itself, so each target maps to itself
            Map<String, String> edgeMapping = new LinkedHashMap<>();
            // Null or blank targets are skipped; if both targets are the same id, the map holds a
            // single entry.
            if (conditionalEdge.getWhenTrueNodeId() != null && !conditionalEdge.getWhenTrueNodeId().isBlank()) {
                edgeMapping.put(conditionalEdge.getWhenTrueNodeId(), conditionalEdge.getWhenTrueNodeId());
            }
            if (conditionalEdge.getWhenFalseNodeId() != null && !conditionalEdge.getWhenFalseNodeId().isBlank()) {
                edgeMapping.put(conditionalEdge.getWhenFalseNodeId(), conditionalEdge.getWhenFalseNodeId());
            }
            if (edgeMapping.isEmpty()) {
                throw new IllegalStateException("Conditional edge '" + conditionalEdge.getId() + "' has no target mapping");
            }

            // The value returned by the edge action must equal one of the mapping keys, which are
            // the target node ids themselves.
            graph.addConditionalEdges(conditionalEdge.getFromNodeId(), asyncEdgeAction, edgeMapping);
        }

        // Picks the node with the highest positionIndex, keeping the first listed on a tie; with a
        // single node, the graph runs start to that node to end.
        String lastNodeId = findLastNodeId(definition);
        if (lastNodeId == null) {
            throw new IllegalStateException("Graph definition has no last node");
        }
        graph.addEdge(lastNodeId, "__END__");

        return graph.compile();
    }


    public abstract Map<String, AsyncNodeAction<?>> buildNodeRegistry(GJaxbGraphDefinitionType definition, String requestId, String collaborationName, String knowledgeSpaceName, long graphStartTimeMs) throws Exception;


    /**
     * Returns no implementations by default, so a subclass whose definition has conditional edges
     * must override this or compilation fails at the registry lookup.
     */
    public Map<String, EdgeAction<ContextPartnersState>> buildConditionalEdgeRegistry(GJaxbGraphDefinitionType definition, String requestId, String collaborationName, String knowledgeSpaceName, long graphStartTimeMs) {
        return new LinkedHashMap<>();
    }


    /**
     * A null list gives false, and null concepts or concepts without a type never match; an
     * exception from the inheritance check is rethrown unchecked and ends the search.
     */
    protected static boolean containsConceptInheritOf(List<GJaxbEffectiveConceptType> conceptsToDetect, QName conceptType) {
        return conceptsToDetect != null && conceptsToDetect.stream().anyMatch(c -> {
            try {
                return c != null && c.getType() != null && EffectiveMetaModelPluginManager.getInstance().inherit(c.getType(), conceptType);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

    }

    /**
     * Every default action is wrapped this way, so progress is published with the request,
     * collaboration, knowledge space and start time, and the work runs on the shared pool.
     */
    protected AsyncNodeAction<? extends ModelState> wrap(String nodeId, AgentNode delegate, GJaxbGraphDefinitionType definition, String requestId, String collaborationName, String knowledgeSpaceName, long graphStartTimeMs) {
        return new ProgressPublishingNode(chatbot, requestId, collaborationName, knowledgeSpaceName, definition, nodeId, delegate, graphStartTimeMs, GRAPH_EXECUTOR);
    }

    /**
     * Results are concatenated per QName in list order, so a concept that inherits from two of the
     * given types appears twice, e.g. concept A matching X and Y gives [A, A].
     */
    protected static List<GJaxbEffectiveConceptType> getConceptInheritOf(List<GJaxbEffectiveConceptType> conceptsToDetect, List<QName> conceptType) {
        List<GJaxbEffectiveConceptType> res = new ArrayList<>();
        for (QName qn : conceptType) {
            res.addAll(getConceptInheritOf(conceptsToDetect, qn));
        }
        return res;
    }

    /**
     * Keeps the input order and expects a non-null list, unlike containsConceptInheritOf; each
     * concept is tested alone by wrapping it in a one-element list.
     */
    protected static List<GJaxbEffectiveConceptType> getConceptInheritOf(List<GJaxbEffectiveConceptType> conceptsToDetect, QName conceptType) {
        List<GJaxbEffectiveConceptType> res = new ArrayList<>();
        for (GJaxbEffectiveConceptType c : conceptsToDetect) {
            if (containsConceptInheritOf(List.of(c), conceptType)) {
                res.add(c);
            }
        }
        return res;
    }

    /**
     * New nodes start as PENDING; positionIndex decides which node is linked to the start and
     * which to the end during compilation.
     */
    protected static void addNode(
            GJaxbGraphDefinitionType definition,
            String id,
            String label,
            QName conceptQName,
            String description,
            int positionIndex
    ) {
        GJaxbGraphNodeType node = new GJaxbGraphNodeType();
        node.setId(id);
        node.setLabel(label);
        node.setConceptQName(conceptQName);
        node.setDescription(description);
        node.setStatus(GJaxbNodeStatusType.PENDING);
        node.setPositionIndex(positionIndex);
        definition.getNode().add(node);
    }

    /**
     * Creates an unlabelled edge; toMermaid draws a label only when one is set.
     */
    protected static void addEdge(GJaxbGraphDefinitionType definition, String fromNodeId, String toNodeId) {
        GJaxbGraphEdgeType edge = new GJaxbGraphEdgeType();
        edge.setFromNodeId(fromNodeId);
        edge.setToNodeId(toNodeId);
        definition.getEdge().add(edge);
    }

    /**
     * Either target may be null or blank and is then skipped when compiling and rendering, but at
     * least one must be set or compilation fails.
     */
    protected static void addConditionalEdge(
            GJaxbGraphDefinitionType definition,
            String id,
            String fromNodeId,
            String whenTrueNodeId,
            String whenFalseNodeId,
            String implementationKey,
            String label
    ) {
        GJaxbGraphConditionalEdgeType edge = new GJaxbGraphConditionalEdgeType();
        edge.setId(id);
        edge.setFromNodeId(fromNodeId);
        edge.setWhenTrueNodeId(whenTrueNodeId);
        edge.setWhenFalseNodeId(whenFalseNodeId);
        edge.setImplementationKey(implementationKey);
        edge.setLabel(label);
        definition.getConditionalEdge().add(edge);
    }

    /**
     * A null conditional-edge list is treated as empty, so callers can iterate without a check.
     */
    protected static List<GJaxbGraphConditionalEdgeType> safeConditionalEdges(GJaxbGraphDefinitionType definition) {
        List<GJaxbGraphConditionalEdgeType> edges = definition.getConditionalEdge();
        return edges == null ? List.of() : edges;
    }

    protected static String findFirstNodeId(GJaxbGraphDefinitionType definition) {
        GJaxbGraphNodeType first = null;
        for (GJaxbGraphNodeType node : definition.getNode()) {
            if (first == null || node.getPositionIndex() < first.getPositionIndex()) {
                first = node;
            }
        }
        return first == null ? null : first.getId();
    }

    protected static String findLastNodeId(GJaxbGraphDefinitionType definition) {
        GJaxbGraphNodeType last = null;
        for (GJaxbGraphNodeType node : definition.getNode()) {
            if (last == null || node.getPositionIndex() > last.getPositionIndex()) {
                last = node;
            }
        }
        return last == null ? null : last.getId();
    }

    /**
     * Nodes fall back to their id when the label is blank. Plain edges are drawn as solid arrows
     * with an optional label, and each conditional target is drawn as a dotted arrow. For example,
     * from "a" with label "ok" and true target "b", the output is `a -. "ok / true" .-> b`.
     */
    protected static String toMermaid(GJaxbGraphDefinitionType definition) {
        StringBuilder sb = new StringBuilder("flowchart LR\n");
        for (GJaxbGraphNodeType node : definition.getNode()) {
            String label = (node.getLabel() == null || node.getLabel().isBlank()) ? node.getId() : node.getLabel();
            sb.append("    ").append(node.getId()).append("[\"").append(escapeMermaid(label)).append("\"]\n");
        }
        for (GJaxbGraphEdgeType edge : definition.getEdge()) {
            sb.append("    ").append(edge.getFromNodeId()).append(" --> ");
            if (edge.getLabel() != null && !edge.getLabel().isBlank()) {
                sb.append("|\"").append(escapeMermaid(edge.getLabel())).append("\"| ");
            }
            sb.append(edge.getToNodeId()).append("\n");
        }
        for (GJaxbGraphConditionalEdgeType edge : safeConditionalEdges(definition)) {
            if (edge.getWhenTrueNodeId() != null && !edge.getWhenTrueNodeId().isBlank()) {
                sb.append("    ").append(edge.getFromNodeId()).append(" -. \"")
                        .append(escapeMermaid(edge.getLabel() != null && !edge.getLabel().isBlank() ? edge.getLabel() + " / true" : "true"))
                        .append("\" .-> ").append(edge.getWhenTrueNodeId()).append("\n");
            }
            if (edge.getWhenFalseNodeId() != null && !edge.getWhenFalseNodeId().isBlank()) {
                sb.append("    ").append(edge.getFromNodeId()).append(" -. \"")
                        .append(escapeMermaid(edge.getLabel() != null && !edge.getLabel().isBlank() ? edge.getLabel() + " / false" : "false"))
                        .append("\" .-> ").append(edge.getWhenFalseNodeId()).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Labels are written inside double quotes, so inner double quotes become single quotes; null
     * gives an empty string.
     */
    protected static String escapeMermaid(String value) {
        return value == null ? "" : value.replace("\"", "'");
    }
}
