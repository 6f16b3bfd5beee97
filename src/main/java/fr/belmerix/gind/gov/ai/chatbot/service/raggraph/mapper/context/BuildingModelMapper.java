/*
 * Builds a model named Buildings from an AI building result. Each named building item becomes a
 * Building node unless its name is already in the model or the history. Its outline, when given,
 * becomes a styled multipolygon view, and a picture and geometry lookup then runs on its name and
 * address. The fixed-onto links then become Fixed_Onto association edges, with each endpoint
 * looked up first among the buildings just made, then in history, then in the knowledge space; a
 * target not yet in the model is added to it.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.context;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIBuildingItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIBuildingResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.geoloc.AIGeolocHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.AbstractModelMapper;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ModelsHistory;
import fr.belmerix.gind.gov.ai.chatbot.service.util.MultiPolygonResolver;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAddressInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAddressType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiPolygons;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BuildingModelMapper extends AbstractModelMapper {

    private static final Logger LOG = LoggerFactory.getLogger(BuildingModelMapper.class);

    private BuildingModelMapper() {
    }

    public static GJaxbGenericModel toModel(AIBuildingResult result, GJaxbContext context, List<GJaxbExternalResourceType> externalResources, AIChatbotImpl aiChatbot, ModelsHistory history) throws Exception {
        GJaxbGenericModel model = new GJaxbGenericModel();
        model.setName("Buildings");

        try {
            List<GJaxbNode> buildings = new ArrayList<>();
            for (AIBuildingItem buildingItem : result.getBuildings()) {
                // Remove garbage
                if (!isAIPojo(buildingItem)) {
                    continue;
                }
                // A null result means the name was a duplicate, and that item is left out of the
                // buildings list, so links to its id must be resolved through history or the
                // knowledge space.
                GJaxbNode building = createBuildingModel(externalResources, aiChatbot, buildingItem, model, history);
                if (building != null) {
                    buildings.add(building);
                }
            }

            // Links are handled only after every building is created, so a link may point at a
            // building that comes later in the result.
            for (AIRelationInstanceItem link : result.fixedOntoRelationInstances) {
                // Links missing an endpoint are skipped before any lookup, since the ids to search
                // for are read from them.
                if (link.sourceInstance == null || link.targetInstance == null) {
                    continue;
                }
                // Search Fixed_Onto nodes in the actual context
                GJaxbNode sourceBuilding = findNodeByIdInActualContextAndHistory(link.sourceInstance.id, buildings, history, aiChatbot, context.getCurrentCollaborationName(), context.getCurrentKnowledgeSpaceName());
                // The target goes through the same lookup, so it may be a building from this call,
                // a node from history, or one fetched from the knowledge space.
                GJaxbNode targetTerritory = findNodeByIdInActualContextAndHistory(link.targetInstance.id, buildings, history, aiChatbot, context.getCurrentCollaborationName(), context.getCurrentKnowledgeSpaceName());
                // If any node of the fixedOnto remains missing, do nothing
                if (sourceBuilding == null || targetTerritory == null) {
                    LOG.warn("Could not find source or target territory for relation instance with id {}: source id {}, target id {}", link.id, link.sourceInstance.id, link.targetInstance.id);
                    continue;
                }
                // The edge is created as an association from the building to the territory, with
                // the Fixed_Onto type built by collab.
                GJaxbEdge fixedOnto = GenericModelHelper.createEdgeBetweenNodes(sourceBuilding, targetTerritory, GenericModelHelper.collab("Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
                model.getEdge().add(fixedOnto);
                // Only the target is added here, because a source built in this call is already in
                // the model. A target the model already holds is not added again.
                if (!GenericModelHelper.contains(targetTerritory, model.getNode())) {
                    model.getNode().add(targetTerritory);
                }
            }
        } catch (Exception e) {
            throw e;
        }

        return model;
    }

    /**
     * Returns the new node, already added to the model, or null when a node of the same name is in
     * the model or history, and then nothing is added. Example: two items both named "Town Hall"
     * give one node, built from the first.
     */
    private static GJaxbNode createBuildingModel(List<GJaxbExternalResourceType> externalResources, AIChatbotImpl aiChatbot, AIBuildingItem buildingItem, GJaxbGenericModel model, ModelsHistory history) throws Exception {
        GJaxbNode building = null;
        // Check if the building name was already created by the AI
        if (GenericModelHelper.findNodesByName(buildingItem.name, model.getNode()).isEmpty() && history.getInstanceByNameInHistory(buildingItem.name) == null) {
            building = createBuilding(buildingItem, externalResources, aiChatbot);
            model.getNode().add(building);
        }
        return building;
    }

    private static GJaxbNode createBuilding(AIBuildingItem buildingItem, List<GJaxbExternalResourceType> externalResources, AIChatbotImpl aiChatbot) throws Exception {
        // The Building concept is looked up once and passed to the multipolygon helper and to the
        // picture and geometry lookup below.
        GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.extension_urban("Building"));
        GJaxbNode building = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.extension_urban("Building"));
        building.setId(buildingItem.id);
        // The id comes straight from the AI item and the name is written into the name property.
        GenericModelHelper.findProperty("name", building.getProperty(), true).setValue(buildingItem.name);

        // Store multipolygons
        if (buildingItem.multiPolygons != null && buildingItem.multiPolygons.polygons != null && !buildingItem.multiPolygons.polygons.isEmpty()) {
            List<List<GJaxbPointType>> polygons = AIGeolocHelper.convertMultiPolygons(buildingItem.multiPolygons);
            GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
            iv.setMultiPolygons(new GJaxbMultiPolygons());
            // Colours are drawn at random on each call, a brighter fill and a darker stroke as hex
            // strings, so buildings from one run usually differ in colour.
            String fillColor = ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor());
            String strokeColor = ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor());
            MultiPolygonResolver.createMultiPolygon(concept, fillColor, strokeColor, polygons, iv);
            // The default building area style is applied to the same item view after the polygon
            // has been created in it.
            MultiPolygonResolver.applyAreaStyle(iv, MultiPolygonResolver.defaultAreaStyle(GJaxbAddressType.BUILDING));
            building.setGeolocation(new GJaxbNode.Geolocation());
            building.getGeolocation().getItemView().add(iv);
        }
        // Runs whether or not polygons were stored, so every created building goes through the
        // picture and geometry lookup.
        improveBuilding(building, concept, externalResources, buildingItem, aiChatbot);
        return building;
    }

    private static void improveBuilding(GJaxbNode buildingNode, GJaxbEffectiveConceptType concept, List<GJaxbExternalResourceType> externalResources, AIBuildingItem buildingItem, AIChatbotImpl aiChatbot) throws Exception {
        // Delegates to findGeolocAndPicture with the same arguments.
        findGeolocAndPicture(buildingNode, concept, externalResources, buildingItem, aiChatbot);
    }

    private static void findGeolocAndPicture(GJaxbNode buildingNode, GJaxbEffectiveConceptType concept, List<GJaxbExternalResourceType> externalResources, AIBuildingItem buildingItem, AIChatbotImpl aiChatbot) throws Exception {
        GJaxbAddressInput addressInput = new GJaxbAddressInput();
        addressInput.setName(buildingItem.name);
        // The query text joins name and address, e.g. name "Town Hall" and address "1 Main Street"
        // give "Town Hall, 1 Main Street"; with a null or empty address it is the name alone.
        if (buildingItem.address != null && !buildingItem.address.isEmpty()) {
            addressInput.setAddress(buildingItem.name + ", " + buildingItem.address);
        } else {
            addressInput.setAddress(buildingItem.name);
        }
        addressInput.setType(GJaxbAddressType.BUILDING);
        // The place id is passed through as given, null included.
        addressInput.setGooglePlaceId(buildingItem.googlePlaceId);
        // externalResources is the same list the caller handed to toModel, so the resolver works
        // on the caller's list and on buildingNode directly; this method returns nothing.
        MultiPolygonResolver.resolvePictureAndPolygonsOrPolylines(buildingNode, concept, externalResources, aiChatbot, addressInput);
    }

}
