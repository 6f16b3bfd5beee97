/*
 * Builds the JAXB event objects that report a graph run: its structure, each node's RUNNING and
 * DONE progress, completion, errors and warnings. Each public factory stamps the event type, the
 * request id and the current UTC time. The short overloads pass null timings, so the optional
 * timing fields stay unset. Timings are epoch milliseconds turned into UTC XML calendars, and
 * every derived duration or elapsed value is clamped at zero. DONE and completed events also carry
 * node counts per concept type, read from the node's partial model in its result map or else from
 * the state's final model.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.event;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.context.ContextPartnersState;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbBaseGraphEventType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphCompletedEventType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphDefinitionType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphErrorEventType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphEventType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphNodeType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphProgressEventType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphStructureEventType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphWarningEventType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbNodeCountsType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbNodeStatusType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * Factory utilitaire pour construire les événements JAXB de progression de graphe.
 * <p>
 * Cette classe ne stocke aucun état et ne dépend pas directement
 * de l'orchestrateur Spring. Elle centralise la création des XML JAXB.
 */
public final class GraphProgressEvent {
	public static final String STATE_KEY_REQUEST_ID = "requestId";
	public static final String STATE_KEY_LAST_NODE_SUMMARY = "lastNodeSummary";
	public static final String STATE_KEY_AGGREGATOR_SUMMARY = "aggregatorSummary";
	public static final String STATE_KEY_POST_IMPROVER_SUMMARY = "postImproverSummary";
	public static final String STATE_KEY_MODEL_CONTROLLER_SUMMARY = "modelControllerSummary";
	public static final String STATE_KEY_PREPARE_SUMMARY = "prepareSummary";
	public static final String HAS_WARNING = "hasWarning";

	private GraphProgressEvent() {
	}

	public static GJaxbGraphStructureEventType structure(String requestId, GJaxbGraphDefinitionType graphDefinition) throws Exception {
		return structure(requestId, graphDefinition, null);
	}

	public static GJaxbGraphStructureEventType structure(String requestId, GJaxbGraphDefinitionType graphDefinition, Long graphStartTimeMs) throws Exception {
		GJaxbGraphStructureEventType event = new GJaxbGraphStructureEventType();
		event.setEventType(GJaxbGraphEventType.GRAPH_STRUCTURE);
		event.setRequestId(requestId);
		event.setTimestamp(nowXml());
		event.setGraph(graphDefinition);
		// Only the start time can be set here; with a null end no duration is computed.
		applyGraphTiming(event, graphStartTimeMs, null);
		return event;
	}

	public static GJaxbGraphProgressEventType running(String requestId, GJaxbGraphNodeType node) throws Exception {
		return running(requestId, node, null, null);
	}

	/**
	 * Builds a RUNNING event; nodeStartTimeMs only fills the node start time, since the node end
	 * is not yet known.
	 */
	public static GJaxbGraphProgressEventType running(String requestId, GJaxbGraphNodeType node, Long graphStartTimeMs, Long nodeStartTimeMs) throws Exception {
		GJaxbGraphProgressEventType event = new GJaxbGraphProgressEventType();
		event.setEventType(GJaxbGraphEventType.GRAPH_PROGRESS);
		event.setRequestId(requestId);
		event.setTimestamp(nowXml());
		event.setNodeId(node.getId());
		event.setNodeLabel(node.getLabel());
		event.setStatus(GJaxbNodeStatusType.RUNNING);
		event.setSummary("Step '" + labelOrId(node) + "' is running");
		applyGraphTiming(event, graphStartTimeMs, null);
		applyNodeTiming(event, nodeStartTimeMs, null);
		// Elapsed time is measured to now and clamped at zero, so a start time ahead of the clock
		// gives 0 rather than a negative value; e.g. start 1000 and now 1400 give 400.
		if (graphStartTimeMs != null) {
			event.setGraphElapsedMs(Math.max(0L, System.currentTimeMillis() - graphStartTimeMs));
		}
		return event;
	}

	/**
	 * Builds a DONE event whose summary and counts come from the node's result map or the state's
	 * final model; a non-null conceptNode adds a line about the nodes of that concept type.
	 */
	public static GJaxbGraphProgressEventType done(
			String requestId,
			GJaxbGraphNodeType node,
			ModelState state,
			Long graphStartTimeMs,
			Long nodeStartTimeMs,
			Long nodeEndTimeMs,
			QName conceptNode,
			Map<String, Object> result) throws Exception {
		GJaxbGraphProgressEventType event = new GJaxbGraphProgressEventType();
		event.setEventType(GJaxbGraphEventType.GRAPH_PROGRESS);
		event.setRequestId(requestId);
		event.setTimestamp(nowXml());
		event.setNodeId(node.getId());
		event.setNodeLabel(node.getLabel());
		event.setStatus(GJaxbNodeStatusType.DONE);
		event.setSummary(resolveSummary(node, state, conceptNode, result));
		event.setCounts(buildCounts(node, state, result));
		applyGraphTiming(event, graphStartTimeMs, null);
		applyNodeTiming(event, nodeStartTimeMs, nodeEndTimeMs);
		if (graphStartTimeMs != null) {
			// Elapsed is measured to the node end when one is given, so a late publish does not
			// inflate it; e.g. graph start 1000 and node end 1500 give 500 whatever the current
			// time.
			long endRef = nodeEndTimeMs != null ? nodeEndTimeMs : System.currentTimeMillis();
			event.setGraphElapsedMs(Math.max(0L, endRef - graphStartTimeMs));
		}
		return event;
	}

	public static GJaxbGraphCompletedEventType completed(String requestId, ContextPartnersState state) throws Exception {
		return completed(requestId, state, null, null);
	}

	public static GJaxbGraphCompletedEventType completed(String requestId, ContextPartnersState state, Long graphStartTimeMs, Long graphEndTimeMs) throws Exception {
		GJaxbGraphCompletedEventType event = new GJaxbGraphCompletedEventType();
		event.setEventType(GJaxbGraphEventType.GRAPH_COMPLETED);
		event.setRequestId(requestId);
		event.setTimestamp(nowXml());
		event.setStatus(GJaxbNodeStatusType.DONE);
		event.setSummary("Graph completed");
		// A null graph node makes the counts come from state.finalModel(), ignoring any partial
		// model.
		event.setCounts(buildCounts(null, state, null));
		applyGraphTiming(event, graphStartTimeMs, graphEndTimeMs);
		return event;
	}

	public static GJaxbGraphErrorEventType error(String requestId, String nodeId, String nodeLabel, Throwable error) throws Exception {
		return error(requestId, nodeId, nodeLabel, error, null, null);
	}

	public static GJaxbGraphErrorEventType error(String requestId, String nodeId, String nodeLabel, Throwable error, Long graphStartTimeMs, Long graphEndTimeMs) throws Exception {
		GJaxbGraphErrorEventType event = new GJaxbGraphErrorEventType();
		event.setEventType(GJaxbGraphEventType.GRAPH_ERROR);
		event.setRequestId(requestId);
		event.setTimestamp(nowXml());
		event.setNodeId(nodeId);
		event.setNodeLabel(nodeLabel);
		event.setStatus(GJaxbNodeStatusType.ERROR);
		// The error code is the exception's simple class name, such as IllegalStateException, or
		// UNKNOWN for a null error.
		event.setErrorCode(error == null ? "UNKNOWN" : error.getClass().getSimpleName());
		event.setErrorMessage(error != null && error.getMessage() != null ? error.getMessage() : "Unknown error");
		// Technical details are null when error is null.
		event.setTechnicalDetails(oneLine(error));
		applyGraphTiming(event, graphStartTimeMs, graphEndTimeMs);
		return event;
	}

	public static GJaxbGraphWarningEventType warning(String requestId, String nodeId, String nodeLabel, String warningMessage, Long graphStartTimeMs, Long graphEndTimeMs) throws Exception {
		GJaxbGraphWarningEventType event = new GJaxbGraphWarningEventType();
		event.setEventType(GJaxbGraphEventType.GRAPH_WARNING);
		event.setRequestId(requestId);
		event.setTimestamp(nowXml());
		event.setNodeId(nodeId);
		event.setNodeLabel(nodeLabel);
		event.setStatus(GJaxbNodeStatusType.ERROR);
		// A null message becomes "Unknown warning", and the technical details are left as an empty
		// string.
		event.setWarningMessage(warningMessage == null ? "Unknown warning" : warningMessage);
		event.setTechnicalDetails("");
		applyGraphTiming(event, graphStartTimeMs, graphEndTimeMs);
		return event;
	}


	/**
	 * Sets each bound that is present; the duration needs both, e.g. 2000 to 2750 gives 750, and
	 * an end before the start gives 0.
	 */
	private static void applyGraphTiming(GJaxbBaseGraphEventType event, Long graphStartTimeMs, Long graphEndTimeMs) throws Exception {
		if (graphStartTimeMs != null) {
			event.setGraphStartTime(toXml(graphStartTimeMs));
		}
		if (graphEndTimeMs != null) {
			event.setGraphEndTime(toXml(graphEndTimeMs));
		}
		if (graphStartTimeMs != null && graphEndTimeMs != null) {
			event.setGraphDurationMs(Math.max(0L, graphEndTimeMs - graphStartTimeMs));
		}
	}

	/**
	 * Applies the same rules as applyGraphTiming to the node's own start, end and duration fields.
	 */
	private static void applyNodeTiming(GJaxbGraphProgressEventType event, Long nodeStartTimeMs, Long nodeEndTimeMs) throws Exception {
		if (nodeStartTimeMs != null) {
			event.setNodeStartTime(toXml(nodeStartTimeMs));
		}
		if (nodeEndTimeMs != null) {
			event.setNodeEndTime(toXml(nodeEndTimeMs));
		}
		if (nodeStartTimeMs != null && nodeEndTimeMs != null) {
			event.setNodeDurationMs(Math.max(0L, nodeEndTimeMs - nodeStartTimeMs));
		}
	}

	private static XMLGregorianCalendar nowXml() throws Exception {
		return toXml(System.currentTimeMillis());
	}

	/**
	 * Converts epoch milliseconds to an XML calendar in UTC, and a null input yields null. A new
	 * DatatypeFactory is obtained on each call, and a failure to create it surfaces as the
	 * declared Exception.
	 */
	private static XMLGregorianCalendar toXml(Long epochMs) throws Exception {
		if (epochMs == null) {
			return null;
		}
		GregorianCalendar gc = GregorianCalendar.from(OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZoneOffset.UTC).toZonedDateTime());
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(gc);
	}

	/**
	 * The summary joins up to three newline-ended parts and then the counts line. The first is an
	 * explicit string the node put in its result under its id plus "Summary", so id prepare reads
	 * prepareSummary. Then come the concept summary and the completed-step line.
	 */
	private static String resolveSummary(GJaxbGraphNodeType node, ModelState state, QName conceptNode, Map<String, Object> result) {
		StringBuilder sb = new StringBuilder();
		String explicit = getResultString(result, node.getId() + "Summary");
		if (explicit != null) {
			sb.append(explicit).append("\n");
		}
		if (conceptNode != null) {
			// The concept summary reads the same model as the counts, so it reflects the partial
			// model when the result holds one.
			sb.append(buildConceptSummary(getCurrentOuputModel(node, state, result), conceptNode)).append("\n");
		}
		// Counts are rebuilt here separately from done(), and they give the same figures because
		// they read the same model.
		GJaxbNodeCountsType counts = buildCounts(node, state, result);
		sb.append("Step '").append(labelOrId(node)).append("' completed").append("\n");
		boolean appended = false;
		// Concept counts are joined with commas, e.g. "2 Partner, 5 Role"; their order follows
		// HashMap iteration and is not fixed.
		for (GJaxbNodeCountsType.ConceptFound conceptFound : counts.getConceptFound()) {
			sb.append(appended ? ", " : "").append(conceptFound.getCount()).append(" ").append(conceptFound.getConceptType().getLocalPart());
			appended = true;
		}
		return sb.toString();
	}

	/**
	 * For concept Partner with 5 matching nodes, 3 of which carry names A, B and C, this gives "5
	 * partners found: A, B, C, ..."; the plural only appends s to the lower-cased local part.
	 */
	private static String buildConceptSummary(GJaxbGenericModel model, QName conceptNode) {
		String label = conceptNode.getLocalPart().toLowerCase();
		List<String> names = extractNodeNamesByConceptNode(model, conceptNode, 3);
		int count = countNodesByConceptNode(model, conceptNode);
		// A null model or no matching node gives the "No ... found" line, which ends in its own
		// newline.
		if (count <= 0) {
			return "No " + label + " found\n";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(count).append(" ").append(label);
		if (count > 1) {
			sb.append("s");
		}
		sb.append(" found");
		if (!names.isEmpty()) {
			sb.append(": ").append(String.join(", ", names));
			// The ellipsis is added whenever more nodes match than names were listed, including
			// when some matching nodes have no name.
			if (count > names.size()) {
				sb.append(", ...");
			}
		}
		return sb.toString();
	}

	/**
	 * Collects the names of nodes whose QName type equals conceptNode, namespace included. Nodes
	 * without a non-blank name are skipped, and the scan stops once maxNames names are gathered.
	 */
	private static List<String> extractNodeNamesByConceptNode(GJaxbGenericModel model, QName conceptNode, int maxNames) {
		List<String> names = new ArrayList<>();
		if (model != null && model.getNode() != null) {
			for (GJaxbNode node : model.getNode()) {
				if (node == null || node.getType() == null || node.getType().getLocalPart() == null) {
					continue;
				}
				if (!node.getType().equals(conceptNode)) {
					continue;
				}
				String name = extractNodeName(node);
				if (isNotBlank(name)) {
					names.add(name);
				}
				if (names.size() >= maxNames) {
					break;
				}
			}
		}
		return names;
	}

	/**
	 * Returns the value of the first property named "name", in any letter case, whose value is not
	 * blank, or null when there is none.
	 */
	private static String extractNodeName(GJaxbNode node) {
		if (node == null || node.getProperty() == null) {
			return null;
		}
		for (GJaxbProperty property : node.getProperty()) {
			if (property == null || property.getName() == null) {
				continue;
			}
			if ("name".equalsIgnoreCase(property.getName()) && property.getValue() != null && !property.getValue().isBlank()) {
				return property.getValue();
			}
		}
		return null;
	}

	/**
	 * Fills the total node and edge counts plus one entry per distinct concept type; with no model
	 * the counts object is returned empty.
	 */
	private static GJaxbNodeCountsType buildCounts(GJaxbGraphNodeType gnode, ModelState state, Map<String, Object> result) {
		GJaxbNodeCountsType counts = new GJaxbNodeCountsType();
		GJaxbGenericModel currentModel = getCurrentOuputModel(gnode, state, result);
		if (currentModel != null) {
			counts.setNodesInModel(currentModel.getNode().size());
			counts.setEdgesInModel(currentModel.getEdge().size());
			// group nodes by concept type
			Map<QName, List<GJaxbNode>> classByType = new HashMap<>();
			// Nodes without a type count toward nodesInModel but are left out of the per-type
			// entries.
			for (GJaxbNode node : currentModel.getNode()) {
				if (node == null || node.getType() == null) {
					continue;
				}
				QName type = node.getType();
				List<GJaxbNode> list = classByType.computeIfAbsent(type, k -> new ArrayList<>());
				list.add(node);
			}
			classByType.forEach((type, nodes) -> {
				GJaxbNodeCountsType.ConceptFound conceptFound = new GJaxbNodeCountsType.ConceptFound();
				conceptFound.setConceptType(type);
				conceptFound.setCount(nodes.size());
				counts.getConceptFound().add(conceptFound);
			});
		}
		return counts;
	}

	/**
	 * A partial model in the result wins only for a node event; completed passes a null node, so
	 * it always reads state.finalModel(). A partialModels entry must be a GJaxbGenericModel or the
	 * cast throws ClassCastException, and a null entry gives a null model.
	 */
	private static GJaxbGenericModel getCurrentOuputModel(GJaxbGraphNodeType gnode, ModelState state, Map<String, Object> result) {
		GJaxbGenericModel currentModel = null;
		if (gnode != null && result != null && result.containsKey("partialModels")) {
			currentModel = (GJaxbGenericModel) result.get("partialModels");
		} else {
			currentModel = state.finalModel();
		}
		return currentModel;
	}

	/**
	 * Uses the same filter as extractNodeNamesByConceptNode but without the name or limit checks,
	 * so the count can exceed the number of listed names.
	 */
	private static int countNodesByConceptNode(GJaxbGenericModel model, QName conceptNode) {
		if (model == null || model.getNode() == null) {
			return 0;
		}
		int c = 0;
		for (GJaxbNode node : model.getNode()) {
			if (node == null || node.getType() == null || node.getType().getLocalPart() == null) {
				continue;
			}
			if (node.getType().equals(conceptNode)) {
				c++;
			}
		}
		return c;
	}

	/**
	 * Any non-null value is turned into text with String.valueOf, so non-string results still give
	 * a summary.
	 */
	private static String getResultString(Map<String, Object> result, String key) {
		if (result == null || key == null) {
			return null;
		}
		Object value = result.get(key);
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * Falls back to the id when the label is null or blank, and to "?" when there is no node.
	 */
	private static String labelOrId(GJaxbGraphNodeType node) {
		if (node == null) {
			return "?";
		}
		return isNotBlank(node.getLabel()) ? node.getLabel() : node.getId();
	}

	private static boolean isNotBlank(String s) {
		return s != null && !s.isBlank();
	}

	/**
	 * Formats the throwable and at most one level of cause on a single line, e.g.
	 * "java.io.IOException: read failed | cause=java.net.SocketException: reset"; deeper causes
	 * are dropped.
	 */
	private static String oneLine(Throwable t) {
		if (t == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(t.getClass().getName());
		if (t.getMessage() != null) {
			sb.append(": ").append(t.getMessage());
		}
		if (t.getCause() != null && t.getCause() != t) {
			sb.append(" | cause=").append(t.getCause().getClass().getName());
			if (t.getCause().getMessage() != null) {
				sb.append(": ").append(t.getCause().getMessage());
			}
		}
		return sb.toString();
	}
}
