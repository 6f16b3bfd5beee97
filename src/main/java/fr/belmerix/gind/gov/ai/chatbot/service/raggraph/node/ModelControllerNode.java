/*
 * Implements a graph step that asks an LLM agent to check the final model against the knowledge
 * base, then returns state updates: the unchanged model and stats, progress summaries, timing, and
 * a JSON warning when the check comes back INCOMPLETE. The static lookup matches a model node
 * against stored nodes of the same type by name through a Cypher query on CoreGov. On a match it
 * adopts that node's id and data, rewires the model's edges to the new id, and for REFERENCE nodes
 * records incoming edges as broken edges on their sources. Private helpers check or fill node
 * names, reset extends, and add default geolocation styling.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.RagAgentFactory;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.management.ModelControllerRagAgent;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.management.AIModelControllerResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.management.ModelControllerPromptBuilder;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ProgressSummaryHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbMetadataOutputExtractor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiLines;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiPolygons;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbCircleDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbLineDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbPolygonDefinition;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.HashMap;
import java.util.Map;

import org.bsc.langgraph4j.action.NodeAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  ModelControllerNode extends AgentNode implements NodeAction<ModelState> {


	private static final Logger LOG = LoggerFactory.getLogger(ModelControllerNode.class.getName());

	private final RagAgentFactory factory;

	public ModelControllerNode(RagAgentFactory factory) {
		this.factory=factory;
	}


	@Override
	public String getAgentName() {
		return "Model Controller";
	}

	@Override
	public String getAgentDescription() {
		return "Model Controller agent. Verify if the final model is conform to information inside the RAG.";
	}

	@Override
	public Map<String, Object> apply(ModelState state) throws Exception  {
		long nodeStartTimeMs = System.currentTimeMillis(); 
		long nodeEndTimeMs = nodeStartTimeMs;

		GJaxbGenericModel finalModel=state.finalModel();
		GJaxbMetadataOutputExtractor metadata= new GJaxbMetadataOutputExtractor();
		GJaxbMetadataOutputExtractor.GraphStatAgents finalGraphStat=state.finalGraphStat();

		AIModelControllerResult result = null;



		try {
			// End time is taken here, before the agent is built and called, so the reported span
			// covers only preparation and not the LLM round trip.
			nodeEndTimeMs = System.currentTimeMillis(); // end-of-prep for this node
			String systemPrompt = ModelControllerPromptBuilder.buildSystemPrompt();
			// The agent gets the graph context, a fresh metadata extractor and the system prompt;
			// the last argument is passed as null.
			ModelControllerRagAgent agent = factory.buildAgent(ModelControllerRagAgent.class, state.context(), metadata, systemPrompt, null);

			// Construction du prompt
			String userPrompt = ModelControllerPromptBuilder.buildUserPrompt(getAgentDescription(), state.parameters(), finalModel);
			LOG.debug("Model controller prompt: {}", userPrompt);
			// The user prompt combines this node's description, the run parameters and the final
			// model, so the agent judges the model as a whole.
			result = agent.verifyModel(userPrompt);

		} catch (Exception e) {
			// Any exception from prompt building, agent creation or verification becomes an
			// INCOMPLETE result carrying the message, so the summaries and warning below are still
			// produced instead of the node failing.
			result = new AIModelControllerResult();
			result.status = AIModelControllerResult.ModelControllerResultType.INCOMPLETE;
			result.comments = "Error during model control: " + e.getMessage();
		}

		// These keys are the updates merged into ModelState; finalModel and finalGraphStat are
		// passed back as received.
		Map<String, Object> out = new HashMap<>();
		out.put("finalModel", finalModel);
		out.put("finalGraphStat", finalGraphStat);
		// The last-node summary is built from the model as left by the improver step; the
		// controller's own verdict goes under a separate key.
		out.put("lastNodeSummary", ProgressSummaryHelper.postImprover(finalModel));
		out.put("modelControllerSummary", ProgressSummaryHelper.modelController(result));

		// Ajouter le warning si nécessaire
		if(AIModelControllerResult.ModelControllerResultType.INCOMPLETE.equals(result.status) ) {

			// Only an INCOMPLETE status adds hasWarning, holding the whole result as indented
			// JSON; for any other status the key is absent. Calling equals on the constant means a
			// null status does not throw.
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
			String warningMessage = objectMapper.writeValueAsString(result);
			out.put("hasWarning", warningMessage);
		}
		out.put("lastNodeStartTimeMs",     nodeStartTimeMs);
		out.put("lastNodeEndTimeMs",       nodeEndTimeMs);
		return out;
	}


	private void verifyNode(GJaxbNode node) throws  Exception{
		// verifier q'un nom existe pour le noed

		if (node.getType() == null)
			throw new Exception("Node defined without type: \n" + JSONJAXBContext.getInstance().marshallAnyElement(node));

		// A nameless Person that has both firstName and lastName properties is named from them,
		// e.g. "Ada" and "Lovelace" give "Ada Lovelace"; any other nameless node throws with its
		// JSON in the message.
		if (GenericModelHelper.getName(node) == null)  {
			// personne sans name
			if(node.getType().equals(GenericModelHelper.collab("Person")) && GenericModelHelper.findProperty("firstName", node.getProperty()) != null &&  GenericModelHelper.findProperty("lastName", node.getProperty()) != null){
				String firstName = GenericModelHelper.findProperty("firstName", node.getProperty()).getValue();
				String lastName = GenericModelHelper.findProperty("lastName", node.getProperty()).getValue();
				GenericModelHelper.setName(node, firstName+" "+lastName);

			}
			else
				throw new Exception("Node defined without name: \n" + JSONJAXBContext.getInstance().marshallAnyElement(node));

		}
	}

	private void addExtendsOnEachNode(GJaxbNode node,GJaxbEffectiveConceptType concept) throws Exception{
		// Extends are replaced wholesale by those of a fresh node of the same type built by the
		// plugin manager, dropping whatever the model node had.
		GJaxbNode createdNode = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(node.getType());
		node.getExtends().clear();
		node.getExtends().addAll(createdNode.getExtends());
	}


	// return true if found and node instantiate with the found node
	public static boolean verifyExistingInstanceInBaseByName(GJaxbNode node, GJaxbGenericModel model, GJaxbContext context, CoreGov coreGov)throws FaultMessage {
		// With no CoreGov client the method returns false and leaves the node untouched. Otherwise
		// it matches stored nodes whose type is equal and whose lowercased property_name contains
		// the node's lowercased name, so "port" also matches "Airport".
		boolean found = false;
		if (coreGov != null) {
			GJaxbQuery req = new GJaxbQuery();
			// escape the type and the name so they stay inside the Cypher string literals
			String escapedType = escapeCypherStringLiteral(String.valueOf(node.getType()));
			// The node must already have a name here, since it is lowercased without a null check.
			String escapedName = escapeCypherStringLiteral(GenericModelHelper.getName(node).toLowerCase());
			// The query is scoped to the collaboration and knowledge space named in the context.
			req.setQuery("MATCH (n) WHERE n.type = '"+escapedType+"'  AND toLower(n.property_name) CONTAINS '"+escapedName+"' RETURN n");
			req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			req.getSelectedKnowledgeSpace().setCollaborationName(context.getCurrentCollaborationName());
			req.getSelectedKnowledgeSpace().setKnowledgeName(context.getCurrentKnowledgeSpaceName());
			GJaxbQueryResponse resp = coreGov.query(req);
			if (resp != null && resp.isSetSingle() && resp.getSingle().isSetGenericModel() && resp.getSingle().getGenericModel().isSetNode() && !resp.getSingle().getGenericModel().getNode().isEmpty()) {
				found = true;
				// Only the first returned node is adopted; if several match, the choice depends on
				// the order the query returns them.
				GJaxbNode existingNode = resp.getSingle().getGenericModel().getNode().getFirst();
				// The old id is kept so edges that still point to it can be moved to the adopted
				// id.
				String oldId = node.getId();
				node.setId(existingNode.getId());
				// Copying happens after the id change, so the node ends up with the stored node's
				// id and data but keeps its own name.
				copyFoundNodeInModelNode(node, existingNode);
				for (GJaxbEdge edge : model.getEdge()) {
					if (edge.getSource().getId().equals(oldId)) {
						edge.getSource().setId(node.getId());
					} else if (edge.getTarget().getId().equals(oldId)) {
						edge.getTarget().setId(node.getId());
					}
				}
				// add edge link with existing to new node
				if(node.getStatus().contains(GJaxbStatusType.REFERENCE)){
					// The status tested here was just copied from the stored node. Edges are
					// matched on the new id, so this loop sees the rewiring done above.
					for (GJaxbEdge edge : model.getEdge()) {
						if( edge.getTarget().getId().equals(node.getId())) {
							GJaxbNode source = edge.getSource();
							GJaxbNode.BrokenEdges.BrokenEdge brokenEdge = new GJaxbNode.BrokenEdges.BrokenEdge();
							brokenEdge.setEdge(edge);
							brokenEdge.setSourceId(edge.getSource().getId());
							brokenEdge.setTargetId(edge.getTarget().getId());
							// The BrokenEdges container is created on first use, so each source
							// collects every broken edge that points from it to this node.
							if(!source.isSetBrokenEdges() ) {
								source.setBrokenEdges(new GJaxbNode.BrokenEdges());
							}
							source.getBrokenEdges().getBrokenEdge().add(brokenEdge);
						}
					}
				}
			}
		}
		return found;
	}


	private static String escapeCypherStringLiteral(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a'b becomes a\'b and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private static void copyFoundNodeInModelNode(GJaxbNode node, GJaxbNode nodeToCopy){
		node.getStatus().clear();
		node.getStatus().addAll(nodeToCopy.getStatus());
		node.getExtends().clear();
		node.getExtends().addAll(nodeToCopy.getExtends());

		// The name is read before the properties are cleared and written back afterwards, so the
		// incoming properties cannot override the node's own name.
		String name = GenericModelHelper.getName(node);
		node.getProperty().clear();
		node.getProperty().addAll(nodeToCopy.getProperty());
		GenericModelHelper.setName(node, name);

		node.setModeling(nodeToCopy.getModeling());
		node.setGeolocation(nodeToCopy.getGeolocation());

	}


	/**
	 * Applies only when the concept explicitly allows shape changes (a null flag counts as no) and
	 * the node has at least one item view; only the first item view is looked at. Branches are
	 * tried in order point, lines, polygons, circle, and the first one whose shape the concept
	 * defines but the view lacks triggers creation.
	 */
	private void addSpecificGeolocationDefinitionIfNeeded(GJaxbNode node, GJaxbEffectiveConceptType concept ){
		if(concept!=null && concept.isSetNodeMetaGeolocation() && concept.getNodeMetaGeolocation().isAllowToChangeGeolocShape()!=null
				&& concept.getNodeMetaGeolocation().isAllowToChangeGeolocShape()) {
			if(node.isSetGeolocation() && node.getGeolocation().isSetItemView() && !node.getGeolocation().getItemView().isEmpty()){
				GJaxbNode.Geolocation.ItemView iv = node.getGeolocation().getItemView().getFirst();

				if(concept.getNodeMetaGeolocation().isSetPointDefinition() && !iv.isSetPoint()){
					createSpecificGeolocationDefinition(iv, concept);
				} else if(concept.getNodeMetaGeolocation().isSetMultiLinesDefinition() && !iv.isSetMultiLines()){
					createSpecificGeolocationDefinition(iv, concept);
				} else if(concept.getNodeMetaGeolocation().isSetMultiPolygonsDefinition() && !iv.isSetMultiPolygons()){
					createSpecificGeolocationDefinition(iv, concept);
				}  else if(concept.getNodeMetaGeolocation().isSetCircleDefinition() && !iv.isSetCircle()){
					createSpecificGeolocationDefinition(iv, concept);
				}
			}
		}

	}
	private void createSpecificGeolocationDefinition(GJaxbNode.Geolocation.ItemView iv,  GJaxbEffectiveConceptType concept){
		// Checks run in order point, lines, polygons, circle, and only the first shape present on
		// the view gets styled.
		if(iv.isSetPoint() && !iv.getPoint().isSetPointDefinition()){ // pour l'instant on crée un point que si le noeud contient un point, mais pas si il contient autre chose
			iv.getPoint().setPointDefinition(concept.getNodeMetaGeolocation().getPointDefinition());
			// on garde le même logo que le effektive concept , changé si besoin
			iv.getPoint().getPointDefinition().setImage(concept.getNodeMetaModeling().getModelingViewDefinition().getView().getUrl());
		}else if(iv.isSetMultiLines() && !iv.getMultiLines().getLine().isEmpty()){// ajoute une coloration sur la premier line
			GJaxbMultiLines.Line firstLine = iv.getMultiLines().getLine().getFirst();
			firstLine.setLineDefinition(new GJaxbLineDefinition());
			// Index 0 targets the first polyline of the line.
			firstLine.getLineDefinition().setPolylineIndex(0);   // Color Index from the beginning
			// Each randomDarkerColor call draws its own color, so polygon fill and stroke below
			// get separately chosen colors.
			firstLine.getLineDefinition().setStrokeColor(ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor()));
			firstLine.getLineDefinition().setStrokeDashArray(null);
			firstLine.getLineDefinition().setStrokeOpacity(1.0);
			firstLine.getLineDefinition().setStrokeWidth(5.0);

		}else if(iv.isSetMultiPolygons() && !iv.getMultiPolygons().getPolygon().isEmpty() ){ // ajoute une coloration sur le premier polygone

			GJaxbMultiPolygons.Polygon firstPolygon = iv.getMultiPolygons().getPolygon().getFirst();
			firstPolygon.setPolygonDefinition(new GJaxbPolygonDefinition());
			firstPolygon.getPolygonDefinition().setPolygonIndex(0);
			firstPolygon.getPolygonDefinition().setFillColor(ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor()));
			firstPolygon.getPolygonDefinition().setFillOpacity(0.5);
			firstPolygon.getPolygonDefinition().setStrokeColor(ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor()));
			firstPolygon.getPolygonDefinition().setStrokeDashArray(null);
			firstPolygon.getPolygonDefinition().setStrokeOpacity(1.0);
			firstPolygon.getPolygonDefinition().setStrokeWidth(5.0);

		} else if (iv.isSetCircle()){
			iv.getCircle().setCircleDefinition(new GJaxbCircleDefinition());
			// A circle receives only a default radius of 30; no colors are set.
			iv.getCircle().getCircleDefinition().setRadius(30f);
		}
	}

}
