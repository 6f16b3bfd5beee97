/*
 * Wraps an agent node so each run is reported as graph progress events. A RUNNING event is
 * published on the calling thread, then the delegate runs on the given executor. Its outcome is
 * reported as WARNING when the result has a hasWarning entry, as DONE otherwise, or as ERROR when
 * it throws. Each publish step returns early without a publisher and logs its own failures, so a
 * failing publish does not change the node's result. Request id, collaboration and knowledge space
 * names and the graph start time are fixed at construction and stamped on every event.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.event.GraphProgressEvent;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai.chatbot.service.util.LLMGraphDefinitionHelper;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphDefinitionType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphNodeType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphErrorEvent;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphProgressEvent;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphWarningEvent;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import javax.xml.namespace.QName;

import org.bsc.langgraph4j.action.AsyncNodeAction;
import org.bsc.langgraph4j.action.NodeAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressPublishingNode implements AsyncNodeAction<ModelState> {
    private static final Logger LOG = LoggerFactory.getLogger(ProgressPublishingNode.class);

    private final AIChatbotImpl chatbot;
    private final String requestId;
    private final String collaborationName;
    private final String knowledgeSpaceName;
    /**
     * Searched by nodeId to find the node descriptor placed in the events.
     */
    private final GJaxbGraphDefinitionType graphDefinition;
    private final String nodeId;
    /**
     * Must also implement NodeAction, because apply invokes it through a raw cast.
     */
    private final AgentNode delegate;
    /**
     * Start time of the whole graph run, passed into events alongside this node's own timestamps.
     */
    private final long graphStartTimeMs;
    private final ExecutorService executorService;

    public ProgressPublishingNode(AIChatbotImpl chatbot, String requestId, String collaborationName, String knowledgeSpaceName, GJaxbGraphDefinitionType graphDefinition, String nodeId, AgentNode delegate, long graphStartTimeMs, ExecutorService executorService) {
        this.chatbot = chatbot;
        this.requestId = requestId;
        this.collaborationName = collaborationName;
        this.knowledgeSpaceName = knowledgeSpaceName;
        this.graphDefinition = graphDefinition;
        this.nodeId = nodeId;
        this.delegate = delegate;
        this.graphStartTimeMs = graphStartTimeMs;
        this.executorService = executorService;
    }

    @Override
    public CompletableFuture<Map<String, Object>> apply(ModelState state) {
        final long nodeStartTimeMs = System.currentTimeMillis();
        // A node id absent from the definition yields null, which suppresses RUNNING, DONE and
        // WARNING events but not ERROR.
        final GJaxbGraphNodeType currentNode = LLMGraphDefinitionHelper.findNodeById(graphDefinition, nodeId);
        publishRunning(currentNode, nodeStartTimeMs);
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A delegate that is not a NodeAction fails here with a ClassCastException, which
                // is then reported through the RuntimeException branch.
                @SuppressWarnings("unchecked") Map<String, Object> result = ((NodeAction) delegate).apply(state);
                final long nodeEndTimeMs = System.currentTimeMillis();
                QName conceptNode = null;
                // Only concept agent nodes contribute a concept name to the DONE and WARNING
                // events.
                if (delegate instanceof AbstractConceptAgentNode) {
                    conceptNode = ((AbstractConceptAgentNode) delegate).getConceptQName();
                }

                // si on a un warning on declenche un autre socket event
                if (result != null && result.containsKey("hasWarning")) {
                    // The warning message is the string form of the hasWarning value; the result
                    // is still returned as the node's output.
                    publishWarning(currentNode, state, result.get("hasWarning").toString(), nodeStartTimeMs, nodeEndTimeMs, conceptNode, result);
                } else {

                    publishDone(currentNode, state, nodeStartTimeMs, nodeEndTimeMs, conceptNode, result);
                }
                return result;
            } catch (RuntimeException e) {
                final long nodeEndTimeMs = System.currentTimeMillis();
                publishError(currentNode, e, nodeStartTimeMs, nodeEndTimeMs);
                // Unchecked exceptions are rethrown as they are and checked ones are wrapped
                // below, since the supplier cannot throw them; either way the future completes
                // exceptionally.
                throw e;
            } catch (Exception e) {
                final long nodeEndTimeMs = System.currentTimeMillis();
                publishError(currentNode, e, nodeStartTimeMs, nodeEndTimeMs);
                throw new RuntimeException(e);
            }
        }, executorService);
    }

    /**
     * Runs before the task is handed to the executor, so RUNNING is published even when the
     * executor then rejects the task.
     */
    private void publishRunning(GJaxbGraphNodeType currentNode, long nodeStartTimeMs) {
        try {
            if (chatbot.getPublisher() == null || currentNode == null)
                return;
            GJaxbPublishGraphProgressEvent event = new GJaxbPublishGraphProgressEvent();
            event.setRequestId(requestId);
            event.setCollaborationName(collaborationName);
            event.setKnowledgeSpaceName(knowledgeSpaceName);
            event.setGraphProgressEvent(GraphProgressEvent.running(this.requestId, currentNode, graphStartTimeMs, nodeStartTimeMs));
            chatbot.getPublisher().publishGraphProgressEvent(event);
        } catch (Exception e) {
            LOG.warn("Unable to publish RUNNING progress event for node={} requestId={}", nodeId, requestId, e);
        }
    }

    private void publishDone(GJaxbGraphNodeType currentNode, ModelState state, long nodeStartTimeMs, long nodeEndTimeMs, QName conceptNode, Map<String, Object> result) {
        try {
            if (chatbot.getPublisher() == null || currentNode == null)
                return;
            GJaxbPublishGraphProgressEvent event = new GJaxbPublishGraphProgressEvent();
            event.setRequestId(requestId);
            event.setCollaborationName(collaborationName);
            event.setKnowledgeSpaceName(knowledgeSpaceName);
            // DONE events receive the state and the delegate's result in addition to the timing
            // and concept name.
            event.setGraphProgressEvent(GraphProgressEvent.done(this.requestId, currentNode, state, graphStartTimeMs, nodeStartTimeMs, nodeEndTimeMs, conceptNode, result));
            chatbot.getPublisher().publishGraphProgressEvent(event);
        } catch (Exception e) {
            LOG.warn("Unable to publish DONE progress event for node={} requestId={}", nodeId, requestId, e);
        }
    }

    private void publishWarning(GJaxbGraphNodeType currentNode, ModelState state, String warningMessage, long nodeStartTimeMs, long nodeEndTimeMs, QName conceptNode, Map<String, Object> result) {
        try {
            if (chatbot.getPublisher() == null || currentNode == null)
                return;
            GJaxbPublishGraphWarningEvent event = new GJaxbPublishGraphWarningEvent();
            event.setRequestId(requestId);
            event.setCollaborationName(collaborationName);
            event.setKnowledgeSpaceName(knowledgeSpaceName);
            event.setGraphWarningEvent(GraphProgressEvent.warning(this.requestId, (currentNode == null ? nodeId : currentNode.getId()), (currentNode == null ? nodeId : currentNode.getLabel()), warningMessage, nodeStartTimeMs, nodeEndTimeMs));
            chatbot.getPublisher().publishGraphWarningEvent(event);
        } catch (Exception e) {
            LOG.warn("Unable to publish WARNING progress event for node={} requestId={}", nodeId, requestId, e);
        }
    }

    /**
     * Unlike the other publishers, this one still publishes when the graph node is unknown, using
     * nodeId as both id and label.
     */
    private void publishError(GJaxbGraphNodeType currentNode, Exception error, long nodeStartTimeMs, long nodeEndTimeMs) {
        try {
            if (chatbot.getPublisher() == null)
                return;
            GJaxbPublishGraphErrorEvent event = new GJaxbPublishGraphErrorEvent();
            event.setRequestId(requestId);
            event.setCollaborationName(collaborationName);
            event.setKnowledgeSpaceName(knowledgeSpaceName);
            event.setGraphErrorEvent(GraphProgressEvent.error(this.requestId, currentNode == null ? nodeId : currentNode.getId(), currentNode == null ? nodeId : currentNode.getLabel(), error, graphStartTimeMs, nodeEndTimeMs));
            chatbot.getPublisher().publishGraphErrorEvent(event);
        } catch (Exception e) {
            LOG.warn("Unable to publish ERROR progress event for node={} requestId={}", nodeId, requestId, e);
        }
    }
}
