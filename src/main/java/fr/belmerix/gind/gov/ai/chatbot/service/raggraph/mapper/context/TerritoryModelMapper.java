/*
 * Builds a generic graph model named "Territories" from an AI territory result. Each accepted
 * territory becomes one Territory node, and territories linked in the result get Fixed_Onto
 * association edges. toModel walks the items, skips any that isAIPojo rejects and passes the rest
 * to createTerritoryModel. That method builds a node only when no node with the same name is
 * already in the model. createTerritory then draws the item's polygons with random colours, sets
 * name and type, and asks MultiPolygonResolver for a picture and more geometry from an address
 * built from the item. Edges are resolved only after every node exists.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.context;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AITerritoryItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AITerritoryResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.geoloc.AIGeolocHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.AbstractModelMapper;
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

/**
 * Stateless mapper whose only constructor is private, so it is reached through the static toModel.
 */
public final class TerritoryModelMapper extends AbstractModelMapper{
    private static final Logger LOG = LoggerFactory.getLogger(TerritoryModelMapper.class);

    // Utility class - prevent instantiation
    private TerritoryModelMapper() {
    }

    /**
     * All nodes are created before any edge, because edge endpoints are looked up by id in the
     * territories list. A relation whose source or target matches no created node is logged and
     * dropped instead of failing.
     */
    public static GJaxbGenericModel toModel(AITerritoryResult result, GJaxbContext context, List<GJaxbExternalResourceType> externalResources, AIChatbotImpl chatbot) throws Exception {
        GJaxbGenericModel model = new GJaxbGenericModel();
        model.setName("Territories");
        try {

            List<GJaxbNode> territories = new ArrayList<>();
            for(AITerritoryItem territoryItem : result.getTerritories()) {
                if (!isAIPojo(territoryItem)){
                    continue;
                }
                GJaxbNode newTerritory = createTerritoryModel(externalResources, chatbot, territoryItem, model);
                // A null result means an earlier item already used this name. That item's node is
                // kept, and this item's id is not in territories, so relations pointing at it are
                // dropped below.
                if (newTerritory != null) {
                    territories.add(newTerritory);
                }
            }
            for(AIRelationInstanceItem link : result.fixedOntoRelationInstances) {
                // Links missing either endpoint are skipped before their ids are read.
                if (link.sourceInstance == null || link.targetInstance == null) {
                    continue;
                }
                GJaxbNode sourceTerritory = GenericModelHelper.findNodeById(link.sourceInstance.id, territories);
                GJaxbNode targetTerritory = GenericModelHelper.findNodeById(link.targetInstance.id, territories);
                if (sourceTerritory != null && targetTerritory != null) {
                    // The edge runs from the source territory to the target territory of the
                    // relation.
                    GJaxbEdge fixedOnto = GenericModelHelper.createEdgeBetweenNodes(sourceTerritory, targetTerritory, GenericModelHelper.collab("Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
                    model.getEdge().add(fixedOnto);
                } else
                    LOG.warn("Could not find source or target territory for relation instance with id {}: source id {}, target id {}", link.id, link.sourceInstance.id, link.targetInstance.id);
            }

        }
        catch (Exception e) {
            // Rethrows unchanged, so a failure on any item aborts the whole model.
            throw e;
        }
        return model;
    }

    private static GJaxbNode createTerritoryModel(List<GJaxbExternalResourceType> externalResources, AIChatbotImpl chatbot, AITerritoryItem territoryItem, GJaxbGenericModel model) throws Exception {
        GJaxbNode territory = null;
        // Duplicates are detected by name against nodes already added, not by id. Two items with
        // different ids but the name "Paris" yield one node.
        if (GenericModelHelper.findNodesByName(territoryItem.name, model.getNode()).isEmpty()) {
            territory = createTerritory(territoryItem, externalResources, chatbot);
            model.getNode().add(territory);
        }
        return territory;
    }

    private static GJaxbNode createTerritory(AITerritoryItem territoryItem, List<GJaxbExternalResourceType> externalResources, AIChatbotImpl chatbot) throws Exception {
        // The concept is fetched alongside the node because the polygon styling and the resolver
        // both need it.
        GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Territory"));
        GJaxbNode territory = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Territory"));
        // The node keeps the AI item's id so that toModel can later find it by the relation
        // instances' ids.
        territory.setId(territoryItem.id);

        // Geometry from the item is set only when at least one polygon is present; otherwise only
        // the resolver below can add any.
        if(territoryItem.multiPolygons != null && territoryItem.multiPolygons.polygons != null && !territoryItem.multiPolygons.polygons.isEmpty()) {
            List<List<GJaxbPointType>> polygons = AIGeolocHelper.convertMultiPolygons(territoryItem.multiPolygons);
            GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
            iv.setMultiPolygons(new GJaxbMultiPolygons());

            // Colours are random per territory, so the same input gives a different look on each
            // run.
            String fillColor = ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor());
            String strokeColor = ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor());
            MultiPolygonResolver.createMultiPolygon(concept, fillColor, strokeColor, polygons, iv);
            // SITE territories get the site area style; every other territory type gets the city
            // style.
            MultiPolygonResolver.applyAreaStyle(iv, MultiPolygonResolver.defaultAreaStyle(territoryItem.territoryType == AITerritoryItem.TerritoryType.SITE ? GJaxbAddressType.SITE : GJaxbAddressType.CITY));

            territory.setGeolocation(new GJaxbNode.Geolocation());
            territory.getGeolocation().getItemView().add(iv);
        }

        GenericModelHelper.findProperty("name", territory.getProperty(), true).setValue(territoryItem.name);
        // territoryType must be non-null here, or toString throws.
        GenericModelHelper.findProperty("type", territory.getProperty(), true).setValue(territoryItem.territoryType.toString());

        improveTerritory(territory, concept, externalResources, territoryItem, chatbot);
        return territory;
    }

    private static void improveTerritory(GJaxbNode territoryNode, GJaxbEffectiveConceptType concept, List<GJaxbExternalResourceType> externalResources, AITerritoryItem territoryItem, AIChatbotImpl chatbot) throws Exception {
        findGeolocAndPicture(territoryNode, concept, externalResources, territoryItem, chatbot);
    }

    /**
     * Builds an address query from the item and lets MultiPolygonResolver enrich the node with a
     * picture and polygons or polylines.
     */
    private static void findGeolocAndPicture(GJaxbNode territoryNode, GJaxbEffectiveConceptType concept, List<GJaxbExternalResourceType> externalResources, AITerritoryItem territoryItem, AIChatbotImpl chatbot) throws Exception {
        GJaxbAddressInput addressInput = new GJaxbAddressInput();
        addressInput.setName(territoryItem.name);
        // The address is "name, address" when an address is given, otherwise just the name. For
        // example, name "Lyon" with address "France" gives "Lyon, France".
        if(territoryItem.address != null && !territoryItem.address.isEmpty())
            addressInput.setAddress(territoryItem.name + ", " + territoryItem.address);
        else
            addressInput.setAddress(territoryItem.name);
        // valueOf needs the territory type's value() to match a GJaxbAddressType constant name
        // exactly; otherwise it throws IllegalArgumentException.
        addressInput.setType(GJaxbAddressType.valueOf(territoryItem.territoryType.value()));
        addressInput.setGooglePlaceId(territoryItem.googlePlaceId);

        // Runs last, after name, type and any item polygons are set, so the resolver sees the node
        // as built so far.
        MultiPolygonResolver.resolvePictureAndPolygonsOrPolylines(territoryNode, concept, externalResources, chatbot, addressInput);
    }

}
