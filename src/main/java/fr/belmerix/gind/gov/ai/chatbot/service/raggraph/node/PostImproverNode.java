/*
 * Finalises the extracted graph model in place before it leaves the graph. Each node of the final
 * model is checked for a type and a name, gets its extends list reset from the metamodel, and gets
 * missing geolocation styling when its concept allows a shape change. Each node is then matched
 * against a stored instance of the same type whose name contains its own. These steps run in that
 * order per node, so a stored match overwrites the extends just set, and the name check provides
 * the non-null name the lookup lowercases. On a match the node takes the stored id and content,
 * edges are rewired, and a reference node records its incoming edges as broken edges on their
 * sources.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ProgressSummaryHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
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
import java.util.List;
import java.util.Map;

import org.bsc.langgraph4j.action.NodeAction;

public class PostImproverNode extends AgentNode implements NodeAction<ModelState> {
    /**
     * Supplies the CoreGov client for the stored-instance lookup; when that client is null the
     * lookup is skipped and nodes keep their extracted ids.
     */
    private final AIChatbotImpl chatbot;

    public PostImproverNode(AIChatbotImpl chatbot) {
        this.chatbot = chatbot;
    }

    @Override
    public String getAgentName() {
        return "PostImprover";
    }

    @Override
    public String getAgentDescription() {
        return "Post-improver agent. Reuses existing improver to enrich the final model.";
    }

    /**
     * Mutates the state's final model directly; the returned map re-publishes it with the
     * unchanged graph statistics and external resources, plus a summary and timing.
     */
    @Override
    public Map<String, Object> apply(ModelState state) throws Exception {
        final long nodeStartTimeMs = System.currentTimeMillis();
        try {
            final GJaxbGenericModel finalModel = state.finalModel();
            final GJaxbMetadataOutputExtractor.GraphStatAgents finalGraphStat = state.finalGraphStat();
            final List<GJaxbExternalResourceType> resources = state.list("externalResources");
            // An exception from any step stops the loop, leaving the nodes handled before it
            // already modified.
            for (GJaxbNode node : finalModel.getNode()) {
                verifyNode(node);
                // A type unknown to the metamodel may give a null concept, which only disables the
                // geolocation step.
                GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(node.getType());
                this.addExtendsOnEachNode(node, concept);
                this.addSpecificGeolocationDefinitionIfNeeded(node, concept);
                // The boolean result is ignored here; the call matters for its side effects on the
                // node and on the model's edges.
                verifyExistingInstanceInBaseByName(node, finalModel, state.context(), this.chatbot.getCoreGovClient());
            }

            final long nodeEndTimeMs = System.currentTimeMillis();
            Map<String, Object> out = new HashMap<>();
            out.put("finalModel", finalModel);
            out.put("finalGraphStat", finalGraphStat);
            out.put("externalResources", resources);
            // The same summary is stored under the generic last-node key and under this node's own
            // key.
            out.put("lastNodeSummary", ProgressSummaryHelper.postImprover(finalModel));
            out.put("postImproverSummary", ProgressSummaryHelper.postImprover(finalModel));
            out.put("lastNodeStartTimeMs", nodeStartTimeMs);
            out.put("lastNodeEndTimeMs", nodeEndTimeMs);
            return out;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Rejects a node without type, and a node without name unless it is a Person with both
     * firstName and lastName properties. In that case the name is built from them: firstName X and
     * lastName Y give the name "X Y". Each rejection message carries the node marshalled as JSON.
     */
    private void verifyNode(GJaxbNode node) throws Exception {
        if (node.getType() == null) {
            throw new Exception("Node defined without type: \n" + JSONJAXBContext.getInstance().marshallAnyElement(node));
        }
        if (GenericModelHelper.getName(node) == null) {
            if (!node.getType().equals(GenericModelHelper.collab("Person")) || GenericModelHelper.findProperty("firstName", node.getProperty()) == null || GenericModelHelper.findProperty("lastName", node.getProperty()) == null) {
                throw new Exception("Node defined without name: \n" + JSONJAXBContext.getInstance().marshallAnyElement(node));
            } else {
                String firstName = GenericModelHelper.findProperty("firstName", node.getProperty()).getValue();
                String lastName = GenericModelHelper.findProperty("lastName", node.getProperty()).getValue();
                GenericModelHelper.setName(node, firstName + " " + lastName);
            }
        }
    }


    /**
     * Replaces the node's extends list with that of a fresh node created from the metamodel for
     * the same type, so inherited types follow the metamodel whatever extraction produced.
     */
    private void addExtendsOnEachNode(GJaxbNode node, GJaxbEffectiveConceptType concept) throws Exception {
        GJaxbNode createdNode = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(node.getType());
        node.getExtends().clear();
        node.getExtends().addAll(createdNode.getExtends());
    }

    /**
     * Queries the context's knowledge space for a node of the same type whose lowercased name
     * property contains this node's lowercased name, and merges the first hit into the node. The
     * node must already have a name, since its lowercase is taken unguarded. Returns true only
     * when the response holds at least one node; with a null CoreGov client nothing is queried and
     * false is returned.
     */
    public static boolean verifyExistingInstanceInBaseByName(GJaxbNode node, GJaxbGenericModel model, GJaxbContext context, CoreGov coreGov) throws FaultMessage {
        boolean found = false;
        if (coreGov != null) {
            GJaxbQuery req = new GJaxbQuery();
            // escape the type and the name so they stay inside the Cypher string literals
            String escapedType = escapeCypherStringLiteral(String.valueOf(node.getType()));
            // A name such as O'Brien becomes o\'brien inside the literal, so its quote cannot end
            // the string.
            String escapedName = escapeCypherStringLiteral(GenericModelHelper.getName(node).toLowerCase());
            // toLower on the stored name against the lowercased input makes CONTAINS
            // case-insensitive, so a stored name that merely includes the given one also matches.
            req.setQuery("MATCH (n) WHERE n.type = '" + escapedType + "'  AND toLower(n.property_name) CONTAINS '" + escapedName + "' RETURN n");
            // Scopes the query to the collaboration and knowledge space currently selected in the
            // context.
            req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            req.getSelectedKnowledgeSpace().setCollaborationName(context.getCurrentCollaborationName());
            req.getSelectedKnowledgeSpace().setKnowledgeName(context.getCurrentKnowledgeSpaceName());
            GJaxbQueryResponse resp = coreGov.query(req);
            if (resp != null && resp.isSetSingle() && resp.getSingle().isSetGenericModel() && resp.getSingle().getGenericModel().isSetNode() && !resp.getSingle().getGenericModel().getNode().isEmpty()) {
                found = true;
                // si on a deja le node en base
                GJaxbNode existingNode = resp.getSingle().getGenericModel().getNode().getFirst();
                String oldId = node.getId();
                // The id is swapped before copying so the node now stands for the stored instance;
                // the old id is kept to rewire edges.
                node.setId(existingNode.getId());
                copyFoundNodeInModelNode(node, existingNode);
                // on remplace l'id du node dans les edges pour bonne liason
                for (GJaxbEdge edge : model.getEdge()) {
                    // Edge endpoints are node objects holding ids, so an endpoint carrying the old
                    // id is switched to the stored id to keep the link.
                    if (edge.getSource().getId().equals(oldId)) {
                        edge.getSource().setId(node.getId());
                    } else if (edge.getTarget().getId().equals(oldId)) {
                        edge.getTarget().setId(node.getId());
                    }
                }
                // The status tested here is the stored node's, copied just above.
                if (node.getStatus().contains(GJaxbStatusType.REFERENCE)) {
                    // on traite les brokendEdges s'il y en a
                    for (GJaxbEdge edge : model.getEdge()) {
                        // si l'edge va vers le present node
                        if (edge.getTarget().getId().equals(node.getId())) {
                            // Every edge ending at the reference node is recorded as a broken edge
                            // on its source node, with the edge itself and both endpoint ids.
                            GJaxbNode source = edge.getSource();
                            GJaxbNode.BrokenEdges.BrokenEdge brokenEdge = new GJaxbNode.BrokenEdges.BrokenEdge();
                            brokenEdge.setEdge(edge);
                            brokenEdge.setSourceId(edge.getSource().getId());
                            brokenEdge.setTargetId(edge.getTarget().getId());
                            // The holder is created on first use so one source can accumulate
                            // several broken edges.
                            if (!source.isSetBrokenEdges()) {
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

    /**
     * Backslashes are doubled first: escaping quotes first would have their added backslash
     * doubled again, turning a quote into two backslashes and a quote, which ends the literal.
     */
    private static String escapeCypherStringLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Takes status, extends, properties, modeling and geolocation from the stored node but keeps
     * the model's name. The name is read before the property list is replaced and written back
     * afterwards, so a stored name that only contains the searched one does not replace it.
     */
    private static void copyFoundNodeInModelNode(GJaxbNode node, GJaxbNode nodeToCopy) {
        // on doit etre sur de garder certaines valeurs du modele
        node.getStatus().clear();
        node.getStatus().addAll(nodeToCopy.getStatus());
        node.getExtends().clear();
        node.getExtends().addAll(nodeToCopy.getExtends());
        String name = GenericModelHelper.getName(node);
        node.getProperty().clear();
        node.getProperty().addAll(nodeToCopy.getProperty());
        GenericModelHelper.setName(node, name);
        node.setModeling(nodeToCopy.getModeling());
        node.setGeolocation(nodeToCopy.getGeolocation());
    }

    /**
     * Acts only when the concept's allow-shape-change flag is non-null and true and the node has
     * at least one item view; only the first item view is examined. A branch fires when the
     * concept defines a shape kind that this item view does not carry.
     */
    private void addSpecificGeolocationDefinitionIfNeeded(GJaxbNode node, GJaxbEffectiveConceptType concept) {
        if (concept != null && concept.isSetNodeMetaGeolocation() && concept.getNodeMetaGeolocation().isAllowToChangeGeolocShape() != null && concept.getNodeMetaGeolocation().isAllowToChangeGeolocShape() && node.isSetGeolocation() && node.getGeolocation().isSetItemView() && !node.getGeolocation().getItemView().isEmpty()) {
            GJaxbNode.Geolocation.ItemView iv = node.getGeolocation().getItemView().getFirst();
            // si le type de definition de la geoloc est specific il faut rajouter un default sur le concept (a ameliorer on peut creer des types de par defaut pour tout les types de geoloc)
            if (concept.getNodeMetaGeolocation().isSetPointDefinition() && !iv.isSetPoint()) {
                createSpecificGeolocationDefinition(iv, concept);
            } else if (concept.getNodeMetaGeolocation().isSetMultiLinesDefinition() && !iv.isSetMultiLines()) {
                createSpecificGeolocationDefinition(iv, concept);
            } else if (concept.getNodeMetaGeolocation().isSetMultiPolygonsDefinition() && !iv.isSetMultiPolygons()) {
                createSpecificGeolocationDefinition(iv, concept);
            } else if (concept.getNodeMetaGeolocation().isSetCircleDefinition() && !iv.isSetCircle()) {
                createSpecificGeolocationDefinition(iv, concept);
            }
        }
    }

    /**
     * Fills a default definition for the first shape the item view has, checked in the order
     * point, lines, polygons, circle.
     */
    private void createSpecificGeolocationDefinition(GJaxbNode.Geolocation.ItemView iv, GJaxbEffectiveConceptType concept) {
        if (iv.isSetPoint() && !iv.getPoint().isSetPointDefinition()) {
            // A point takes the concept's point definition, with its image set to the URL of the
            // concept's modeling view.
            iv.getPoint().setPointDefinition(concept.getNodeMetaGeolocation().getPointDefinition());
            iv.getPoint().getPointDefinition().setImage(concept.getNodeMetaModeling().getModelingViewDefinition().getView().getUrl());
        } else if (iv.isSetMultiLines() && !iv.getMultiLines().getLine().isEmpty()) {
            // Only the first line gets a definition: polyline index 0, a random darker stroke
            // colour as a hex string, full opacity, width 5 and no dash pattern.
            GJaxbMultiLines.Line firstLine = iv.getMultiLines().getLine().getFirst();
            firstLine.setLineDefinition(new GJaxbLineDefinition());
            firstLine.getLineDefinition().setPolylineIndex(0);
            firstLine.getLineDefinition().setStrokeColor(ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor()));
            firstLine.getLineDefinition().setStrokeDashArray(null);
            firstLine.getLineDefinition().setStrokeOpacity(1.0);
            firstLine.getLineDefinition().setStrokeWidth(5.0);
        } else if (iv.isSetMultiPolygons() && !iv.getMultiPolygons().getPolygon().isEmpty()) {
            // Only the first polygon gets a definition: a fill at opacity 0.5 and a solid width-5
            // stroke, each with its own random darker colour.
            GJaxbMultiPolygons.Polygon firstPolygon = iv.getMultiPolygons().getPolygon().getFirst();
            firstPolygon.setPolygonDefinition(new GJaxbPolygonDefinition());
            firstPolygon.getPolygonDefinition().setPolygonIndex(0);
            firstPolygon.getPolygonDefinition().setFillColor(ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor()));
            firstPolygon.getPolygonDefinition().setFillOpacity(0.5);
            firstPolygon.getPolygonDefinition().setStrokeColor(ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor()));
            firstPolygon.getPolygonDefinition().setStrokeDashArray(null);
            firstPolygon.getPolygonDefinition().setStrokeOpacity(1.0);
            firstPolygon.getPolygonDefinition().setStrokeWidth(5.0);
        } else if (iv.isSetCircle()) {
            iv.getCircle().setCircleDefinition(new GJaxbCircleDefinition());
            // A circle gets a definition holding only a radius of 30.
            iv.getCircle().getCircleDefinition().setRadius(30F);
        }

    }
}
