/*
 * Builds a context-partners RAG graph in two halves that must agree on node ids:
 * buildGraphDefinition lays out nodes and edges from the detected concepts, while
 * buildNodeRegistry and buildConditionalEdgeRegistry supply the actions that run under those ids.
 * The definition starts at prepare and ends with aggregator, postImprover and modelController.
 * Between them it adds, in this order, an optional role branch, an optional territory step, a
 * phase for resource concepts and a phase for sensor concepts. The role router edge is rebuilt
 * from the definition, so its targets follow whatever the definition recorded.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.edge.RoleKnowledgeRouterEdge;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.factory.AbstractGraphFactory;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.AggregatorNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.ModelControllerNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.PassThroughNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.PostImproverNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.PrepareNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.context.BuildingAgentNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.context.PersonAgentNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.context.RoleAgentNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.context.RolePurposeDiscoveryNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.context.SensorAgentNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.context.TerritoryAgentNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.context.ContextPartnersState;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphDefinitionType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bsc.langgraph4j.action.AsyncNodeAction;
import org.bsc.langgraph4j.action.EdgeAction;

public class ContextPartnersGraphFactory extends AbstractGraphFactory<ContextPartnersState> {

    /**
     * Node ids shared by the definition and the node registry. building, person and sensor equal
     * the lowercased local name of the concept type, which is how buildGraphDefinition derives ids
     * for concept nodes, so these keys line up with the nodes it creates.
     */
    private static final String TERRITORY = "territory";
    private static final String ROLE = "role";
    private static final String ROLE_RESOLVED = "roleResolved";
    private static final String BUILDING = "building";
    private static final String PERSON = "person";
    private static final String SENSOR = "sensor";
    private static final String ROLE_PURPOSE_DISCOVERY = "rolePurposeDiscovery";
    /**
     * Id of the conditional edge in the definition and key of its implementation in the edge
     * registry. buildGraphDefinition writes the same values as string literals, so changing only
     * one side leaves the edge registry empty.
     */
    private static final String EDGE_ROLE_KNOWLEDGE_ROUTER = "roleKnowledgeRouter";
    private static final String EDGE_IMPL_ROLE_KNOWLEDGE_ROUTER = "roleKnowledgeRouterEdge";


    public ContextPartnersGraphFactory(AIChatbotImpl chatbot) {
        super(chatbot);
    }

    @Override
    public GJaxbGraphDefinitionType buildGraphDefinition(List<GJaxbEffectiveConceptType> conceptsToDetect) {
        GJaxbGraphDefinitionType definition = new GJaxbGraphDefinitionType();
        // Incremented once per added node, giving each node its position in creation order.
        int index = 0;
        addNode(definition, "prepare", "Prepare", null, "Prepare input and graph state", index++);


        // Both checks run against the full concept list. Role is placed before Territory, so when
        // both are present, territory is wired from roleResolved.
        boolean containsTerritory = containsConceptInheritOf(conceptsToDetect, GenericModelHelper.collab("Territory"));
        boolean containsRole = containsConceptInheritOf(conceptsToDetect, GenericModelHelper.collab("Role"));
        // Frontier of the graph: the node ids that the next node or phase must be wired from. It
        // holds one id until a phase fans out.
        List<String> previous = new ArrayList<>();
        previous.add("prepare");

        if (containsRole) {
            addNode(definition, ROLE, "Role", GenericModelHelper.collab("Role"), "Find role(s) in RAG", index++);
            addEdge(definition, previous.getFirst(), ROLE);
            addNode(definition, ROLE_PURPOSE_DISCOVERY, "RolePurposeDiscovery", null, "Enrich unknown roles using web research", index++);
            addNode(definition, ROLE_RESOLVED, "RoleResolved", null, "Role flow resolved", index++);
            // Routes from role either to rolePurposeDiscovery or straight to roleResolved. Both
            // paths meet at roleResolved, so the later steps have a single predecessor whichever
            // route is taken.
            addConditionalEdge(definition, "roleKnowledgeRouter", ROLE, ROLE_PURPOSE_DISCOVERY, ROLE_RESOLVED, "roleKnowledgeRouterEdge", "Unknown roles?");
            addEdge(definition, ROLE_PURPOSE_DISCOVERY, ROLE_RESOLVED);
            previous.clear();
            previous.add(ROLE_RESOLVED);
        }
        if (containsTerritory) {
            addNode(definition, TERRITORY, "Territory", GenericModelHelper.collab("Territory"), "Find territory(s) in RAG", index++);
            addEdge(definition, previous.getFirst(), TERRITORY);
            previous.clear();
            previous.add(TERRITORY);
        }

        // Second phase: resource concepts other than Sensor, one node each. The node id is the
        // lowercased local name, e.g. Building gives building.
        List<GJaxbEffectiveConceptType> secondLevelConcepts = getConceptInheritOf(conceptsToDetect, List.of(GenericModelHelper.collab("Resource")));
        // Sensor is on 3 level
        secondLevelConcepts.removeIf(concept -> GenericModelHelper.core("Sensor").equals(concept.getType()));

        // A single concept is wired from every frontier node. Two or more fan out in parallel from
        // the one frontier node, and the frontier then becomes all of them.
        if (secondLevelConcepts.size() == 1) {
            String nodeId = secondLevelConcepts.getFirst().getType().getLocalPart().toLowerCase();
            addNode(definition, nodeId, secondLevelConcepts.getFirst().getType().getLocalPart(), secondLevelConcepts.getFirst().getType(), "Find " + nodeId + "(s) in RAG", index++);
            for (String previousNode : previous) {
                addEdge(definition, previousNode, nodeId);
            }
            previous.clear();
            previous.add(nodeId);
        } else if (secondLevelConcepts.size() >= 2) {
            // Every earlier step leaves exactly one id in the frontier, so this fan-out runs
            // whenever there are two or more concepts.
            if (previous.size() == 1) {
                String previousNode = previous.getFirst();
                previous.clear();
                for (GJaxbEffectiveConceptType concept : secondLevelConcepts) {
                    String nodeId = concept.getType().getLocalPart().toLowerCase();
                    addNode(definition, nodeId, concept.getType().getLocalPart(), concept.getType(), "Find " + nodeId + "(s) in RAG", index++);
                    addEdge(definition, previousNode, nodeId);
                    previous.add(nodeId);
                }
            }
        }

        // Third phase: the concepts getConceptInheritOf returns for Sensor. When the second phase
        // fanned out and there are several sensor concepts, joinAndFork2 first joins the parallel
        // nodes so the sensor fan-out below has one source. A single sensor concept is instead
        // wired directly from every frontier node.
        List<GJaxbEffectiveConceptType> thirdLevelConcepts = getConceptInheritOf(conceptsToDetect, List.of(GenericModelHelper.core("Sensor")));
        if (previous.size() >= 2 && thirdLevelConcepts.size() >= 2) {
            String joinAndFork2 = "joinAndFork2";
            addNode(definition, joinAndFork2, "JoinAndFork", null, "Wait for preceding phase then split next phase", index++);
            for (String previousNode : previous) {
                addEdge(definition, previousNode, joinAndFork2);
            }
            previous.clear();
            previous.add(joinAndFork2);
        } else if (thirdLevelConcepts.size() == 1) {
            String nodeId = thirdLevelConcepts.getFirst().getType().getLocalPart().toLowerCase();
            addNode(definition, nodeId, thirdLevelConcepts.getFirst().getType().getLocalPart(), thirdLevelConcepts.getFirst().getType(), "Find " + nodeId + "(s) in RAG", index++);
            for (String previousNode : previous) {
                addEdge(definition, previousNode, nodeId);
            }
            previous.clear();
            previous.add(nodeId);
        }

        // Fans out sensor nodes from the single frontier node, which is joinAndFork2 or the one
        // node left by the earlier steps. For example, with two resource and two sensor concepts
        // and no role or territory, the graph runs prepare, then both resource nodes, then
        // joinAndFork2, then both sensor nodes, then aggregator.
        if (thirdLevelConcepts.size() >= 2) {
            if (previous.size() == 1) {
                String previousNode = previous.getFirst();
                previous.clear();
                for (GJaxbEffectiveConceptType concept : thirdLevelConcepts) {
                    String nodeId = concept.getType().getLocalPart().toLowerCase();
                    addNode(definition, nodeId, concept.getType().getLocalPart(), concept.getType(), "Find " + nodeId + "(s) in RAG", index++);
                    addEdge(definition, previousNode, nodeId);
                    previous.add(nodeId);
                }
            }
        }

        // Every remaining frontier node feeds aggregator, so parallel branches join here. With no
        // optional phases, that frontier is prepare alone.
        addNode(definition, "aggregator", "Aggregator", null, "Aggregate all partial results", index++);
        for (String previousNode : previous) {
            addEdge(definition, previousNode, "aggregator");
        }

        addNode(definition, "postImprover", "PostImprover", null, "Improve final model", index++);
        addEdge(definition, "aggregator", "postImprover");

        addNode(definition, "modelController", "ModelController", null, "Check the completeness of the model", index++);
        addEdge(definition, "postImprover", "modelController");

        // Mermaid text is generated last so it reflects every node and edge added above.
        definition.setMermaid(toMermaid(definition));
        return definition;
    }

    /**
     * Registers an action for every node id this factory can emit, whichever ones the given
     * definition contains. Each action is wrapped with the definition and the request,
     * collaboration, knowledge-space and start-time values.
     */
    @Override
    public Map<String, AsyncNodeAction<?>> buildNodeRegistry(GJaxbGraphDefinitionType definition, String requestId, String collaborationName, String knowledgeSpaceName, long graphStartTimeMs) throws Exception {
        Map<String, AsyncNodeAction<?>> registry = new HashMap<>();
        registry.put("prepare", wrap("prepare", new PrepareNode(), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs));
        registry.put(ROLE, wrap(ROLE, new RoleAgentNode(agentFactory), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs));
        registry.put(ROLE_PURPOSE_DISCOVERY, wrap(ROLE_PURPOSE_DISCOVERY, new RolePurposeDiscoveryNode(agentFactory), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs));
        // roleResolved only merges the two role routes, so a pass-through action is enough.
        registry.put(ROLE_RESOLVED, wrap(ROLE_RESOLVED, new PassThroughNode<>(), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs));
        registry.put(TERRITORY, wrap(TERRITORY, new TerritoryAgentNode(agentFactory), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs));
        registry.put(BUILDING, wrap(BUILDING, new BuildingAgentNode(agentFactory), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs));
        registry.put(PERSON, wrap(PERSON, new PersonAgentNode(agentFactory), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs));
        registry.put(SENSOR, wrap(SENSOR, new SensorAgentNode(agentFactory), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs));
        registry.put("aggregator", wrap("aggregator", new AggregatorNode(agentFactory), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs));
        registry.put("postImprover", wrap("postImprover", new PostImproverNode(chatbot), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs));
        registry.put("modelController", wrap("modelController", new ModelControllerNode(agentFactory), definition, requestId, collaborationName, knowledgeSpaceName, graphStartTimeMs));

        return registry;
    }

    /**
     * Finds the router edge by id in the definition and, when it is present, builds its
     * implementation from the recorded true and false target ids. Without a role concept there is
     * no such edge, and the map stays empty.
     */
    @Override
    public Map<String, EdgeAction<ContextPartnersState>> buildConditionalEdgeRegistry(GJaxbGraphDefinitionType definition, String requestId, String collaborationName, String knowledgeSpaceName, long graphStartTimeMs) {
        Map<String, EdgeAction<ContextPartnersState>> registry = new LinkedHashMap<>();

        definition.getConditionalEdge().stream()
                .filter(edge -> EDGE_ROLE_KNOWLEDGE_ROUTER.equals(edge.getId()))
                .findFirst()
                .ifPresent(edge -> registry.put(EDGE_IMPL_ROLE_KNOWLEDGE_ROUTER,
                        new RoleKnowledgeRouterEdge(edge.getWhenTrueNodeId(), edge.getWhenFalseNodeId())));

        return registry;
    }
}
