/*
 * Builds a generic model named "Sensors" from an AI sensor result. Each sensor item becomes a
 * Sensor node with a name, nature, thresholds, a colour, a 48 by 48 icon and, where it can be
 * found, a map position. The Fixed_Onto and Pilots relation instances become edges to territory
 * and camera nodes. toModel drives the flow: it resets the per-nature counter in sensorNatureMap,
 * calls createSensorModel for each item, then resolves the relations against the sensors just
 * built. createSensorModel branches on the sensor type and uses getSensorUrl,
 * setSensorImageModeling, setGeolocOnSensor and createThresholds, which write into the node's
 * properties, modeling view and geolocation.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.context;

import com.google.maps.GeoApiContext;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AISensorItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AISensorResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.AbstractModelMapper;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ModelsHistory;
import fr.belmerix.gind.gov.ai.chatbot.service.util.MultiPolygonResolver;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAddressInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPotentialityProbability;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbReferencedProblems;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureDedicatedType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureOthersType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureQuantitativeType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThreshold;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThresholdType;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiPolygons;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbDimension;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbModelingViewDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaModeling;
import fr.belmerix.gind.modeler.metamodel.GJaxbPointDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbPolygonDefinition;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members. The private constructor below keeps it from being instantiated.
 */
public final class SensorModelMapper extends AbstractModelMapper {
    private static final Logger LOG = LoggerFactory.getLogger(SensorModelMapper.class);

    /**
     * Node ids of predefined alerts for each dedicated nature. A dedicated sensor whose input
     * references no actualities points its threshold at these nodes, fetched through the core gov
     * client. Only SMOKE, INTRUSION_ALARM, PUSHBUTTON and RADAR have entries. Map.of makes the map
     * itself immutable, though the public static field can still be reassigned.
     */
    public static Map<GJaxbSensorNatureDedicatedType, List<String>> mapDedicatedPredefinedAlert = Map.of(
            GJaxbSensorNatureDedicatedType.SMOKE, List.of("node_e28557f6-b143-0ee3-b966-42f88af55645"),
            GJaxbSensorNatureDedicatedType.INTRUSION_ALARM, List.of("node_46f2c642-cc44-e496-72ef-82e20007a16d"),
            GJaxbSensorNatureDedicatedType.PUSHBUTTON, List.of("node_a8d88bf8-d921-bdbd-265d-65ed947f2090"),
            GJaxbSensorNatureDedicatedType.RADAR, List.of("node_f1652506-e96c-b7b2-652e-a707ec098d9c"));

    /**
     * Node ids for each quantitative nature, kept apart for maximum thresholds. The map built by
     * Map.of is immutable.
     */
    public static Map<GJaxbSensorNatureQuantitativeType, List<String>> mapQuantitativePredefinedAlertForMaxThreshold = Map.of(
            GJaxbSensorNatureQuantitativeType.EXPLOSIVE_GAS, List.of("node_4168871f-7b35-1d27-fc5f-6a9bee96e798"),
            GJaxbSensorNatureQuantitativeType.WATER_LEVEL, List.of("node_1b544576-4c1a-d366-05a7-647f3d4cf0ae"),
            GJaxbSensorNatureQuantitativeType.RADIATION, List.of("node_4266368e-9d9f-696e-a4a1-620896797481"));
    /**
     * Counterpart of the maximum map for minimum thresholds. WATER_LEVEL is its only entry and
     * carries the same node id as in the maximum map.
     */
    public static Map<GJaxbSensorNatureQuantitativeType, List<String>> mapQuantitativePredefinedAlertForMinThreshold = Map.of(GJaxbSensorNatureQuantitativeType.WATER_LEVEL, List.of("node_1b544576-4c1a-d366-05a7-647f3d4cf0ae"));

    /**
     * Counts, for each nature key, the sensors built so far in the current toModel call. Spatial
     * sensors use the key "SPATIAL". The count becomes the numeric suffix of generated names.
     * Because the field is static, the counts belong to the class rather than to one call, which
     * is why toModel clears it first.
     */
    private static Map<String, Integer> sensorNatureMap = new HashMap<>();

    private SensorModelMapper() {
        // Private constructor to prevent instantiation
    }

    /**
     * Sensors are built first because the relation lookups below search the list of sensors just
     * created. Items that are not AIPojo are skipped. A link target is appended to the model
     * unless the model already holds a node with its id.
     */
    public static GJaxbGenericModel toModel(AISensorResult result, GJaxbContext context, List<GJaxbExternalResourceType> externalResources, AIChatbotImpl chatbot, ModelsHistory history) throws Exception {
        GJaxbGenericModel model = new GJaxbGenericModel();
        model.setName("Sensors");
        // Clearing here restarts numbering at 1 for each extraction. Without it, generated names
        // would keep counting from an earlier result.
        sensorNatureMap.clear(); // Clear the map for each new extraction
        try {
            // This list is handed to every lookup below, so nodes created in this call can be
            // found by id when the relations are resolved.
            List<GJaxbNode> sensors = new ArrayList<>();
            for (AISensorItem sensorItem : result.getSensors()) {
                if (!isAIPojo(sensorItem)) {
                    continue;
                }
                // The current collaboration and knowledge space names are passed down so that
                // later node fetches and geolocation lookups run in the same space.
                GJaxbNode sensor = createSensorModel(externalResources, chatbot, sensorItem, model, history, context.getCurrentCollaborationName(), context.getCurrentKnowledgeSpaceName());
                sensors.add(sensor);
            }
            // FIXED ONTO
            for (AIRelationInstanceItem link : result.fixedOntoRelationInstances) {
                // A link missing either end is dropped without the warning logged further down.
                if (link.sourceInstance == null || link.targetInstance == null) {
                    continue;
                }
                // Both ends are resolved by id through findNodeByIdInActualContextAndHistory. It
                // receives the sensors built above, the history, the chatbot and the current space
                // names. Either result may be null, which sends the link to the warning branch.
                GJaxbNode sourceSensor = findNodeByIdInActualContextAndHistory(link.sourceInstance.id, sensors, history, chatbot, context.getCurrentCollaborationName(), context.getCurrentKnowledgeSpaceName());
                GJaxbNode targetTerritory = findNodeByIdInActualContextAndHistory(link.targetInstance.id, sensors, history, chatbot, context.getCurrentCollaborationName(), context.getCurrentKnowledgeSpaceName());
                if (sourceSensor != null && targetTerritory != null) {
                    // The edge runs from the sensor to the territory, typed with the collaboration
                    // concept Fixed_Onto, as an association.
                    GJaxbEdge fixedOnto = GenericModelHelper.createEdgeBetweenNodes(sourceSensor, targetTerritory, GenericModelHelper.collab("Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
                    model.getEdge().add(fixedOnto);
                    // Add territory to model
                    if (!GenericModelHelper.contains(targetTerritory, model.getNode())) {
                        model.getNode().add(targetTerritory);
                    }
                    // Add geolocation to sensor based on territory geolocation
                    sourceSensor.setGeolocation(new GJaxbNode.Geolocation());
                    GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
                    iv.setPoint(new GJaxbPointType());
                    // The territory is fetched again from the core gov client, in the current
                    // collaboration and knowledge space, only when it has no geolocation. Without
                    // a client, geometry extraction runs on the node as found. The fetched node
                    // replaces only the local variable. The earlier node has already been added to
                    // the model above, so the fetched copy serves solely as the geometry source.
                    if (targetTerritory.getGeolocation() == null) {
                        if (chatbot.getCoreGovClient() != null) {
                            // If the territory does not have a geolocation, we need to fetch it from the node
                            GJaxbGetNode getNodeReq = new GJaxbGetNode();
                            getNodeReq.setId(targetTerritory.getId());
                            getNodeReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                            getNodeReq.getSelectedKnowledgeSpace().setCollaborationName(context.getCurrentCollaborationName());
                            getNodeReq.getSelectedKnowledgeSpace().setKnowledgeName(context.getCurrentKnowledgeSpaceName());
                            targetTerritory = chatbot.getCoreGovClient().getNode(getNodeReq).getNode();
                        }
                    }
                    // Geometries are read from the territory node by GeometryHelper. An empty list
                    // leaves the new point without coordinates.
                    List<Geometry> polygons = GeometryHelper.getInstance().extractGeometryFromGJaxbNode(targetTerritory);
                    // If we encounter multiple polygons, we take the first one as geometry to initialize the sensor
                    if (!polygons.isEmpty()) {
                        // Only the first geometry is used. A point is copied directly, with Y as
                        // latitude and X as longitude. A multipolygon yields a random point inside
                        // its first polygon, so the sensor lands at a different spot on each run.
                        // Any other geometry kind leaves the point without coordinates, yet the
                        // item view is still added below.
                        if (polygons.getFirst() instanceof com.vividsolutions.jts.geom.Point) {
                            com.vividsolutions.jts.geom.Point pt = (com.vividsolutions.jts.geom.Point) polygons.getFirst();
                            iv.getPoint().setLatitude(pt.getY());
                            iv.getPoint().setLongitude(pt.getX());
                        } else if (polygons.getFirst() instanceof com.vividsolutions.jts.geom.MultiPolygon) {
                            com.vividsolutions.jts.geom.MultiPolygon polygon = (MultiPolygon) polygons.getFirst();
                            com.vividsolutions.jts.geom.Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(GeometryHelper.getInstance().getFirstPolygon(polygon));
                            iv.getPoint().setLatitude(randomPoint.getY());
                            iv.getPoint().setLongitude(randomPoint.getX());
                        }
                    }
                    sourceSensor.getGeolocation().getItemView().add(iv);
                } else {
                    // Logged when either end could not be resolved. The link then yields no edge
                    // and no position.
                    LOG.warn("Could not find source or target territory for relation instance with id {}: source id {}, target id {}", link.id, link.sourceInstance.id, link.targetInstance.id);
                }
            }
            // PILOTED CAMERAS
            for (AIRelationInstanceItem link : result.pilotedCamerasRelationInstances) {
                if (link.sourceInstance == null || link.targetInstance == null) {
                    continue;
                }
                GJaxbNode sourceSensor = findNodeByIdInActualContextAndHistory(link.sourceInstance.id, sensors, history, chatbot, context.getCurrentCollaborationName(), context.getCurrentKnowledgeSpaceName());
                GJaxbNode targetCamera = findNodeByIdInActualContextAndHistory(link.targetInstance.id, sensors, history, chatbot, context.getCurrentCollaborationName(), context.getCurrentKnowledgeSpaceName());
                if (sourceSensor != null && targetCamera != null) {
                    // The Pilots association runs from the source sensor to the camera. The camera
                    // is added to the model once, even when several sensors pilot it.
                    GJaxbEdge pilots = GenericModelHelper.createEdgeBetweenNodes(sourceSensor, targetCamera, GenericModelHelper.collab("Pilots"), GJaxbRelationModeType.ASSOCIATION);
                    model.getEdge().add(pilots);
                    // Add camera to model
                    if (!GenericModelHelper.contains(targetCamera, model.getNode())) {
                        model.getNode().add(targetCamera);
                    }
                } else {
                    // Reached when either end of a Pilots link could not be resolved. No edge is
                    // created for that link.
                    LOG.warn("Could not find source or target territory for relation instance with id {}: source id {}, target id {}", link.id, link.sourceInstance.id, link.targetInstance.id);
                }
            }
        } catch (Exception e) {
            throw e;
        }
        // The model holds every built sensor, each appended by createSensorModel. After them come
        // the territories and cameras not already present, and one edge per resolved link.
        return model;
    }

    /**
     * Creates a Sensor core concept node and sets its id, an optional name, empty broken edges and
     * the type property, then fills it according to the sensor type. The node is appended to the
     * model and returned so toModel can link it. Each branch counts the item under its nature key
     * in sensorNatureMap. A name is generated only when the item has none, as the nature
     * lower-cased with underscores as spaces, then "sensor" and the count. Example: a named
     * TOXIC_GAS sensor followed by an unnamed one gives the second "toxic gas sensor 2".
     */
    private static GJaxbNode createSensorModel(List<GJaxbExternalResourceType> externalResources, AIChatbotImpl chatbot, AISensorItem sensorItem, GJaxbGenericModel model, ModelsHistory history, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbNode sensor = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.core("Sensor"));
        sensor.setId(sensorItem.id);
        // An empty name is treated like a missing one, so the branches below generate a name for
        // it.
        if ((sensorItem.name != null) && !sensorItem.name.isEmpty()) {
            GenericModelHelper.setName(sensor, sensorItem.name);
        }
        sensor.setBrokenEdges(new GJaxbNode.BrokenEdges());
        // General properties
        GenericModelHelper.findProperty("type", sensor.getProperty(), true).setValue(sensorItem.type.toString());
        // One random colour becomes the node's "color" property at the end. For radar sensors it
        // is also the polygon stroke colour, so the two match.
        Color borderColor = ColorHelper.randomBrighterColor();
        // Spatial sensors carry no nature, so they are counted under the type string itself.
        if (sensorItem.type.equals(GJaxbSensorType.SPATIAL)) {
            Integer indexNature = sensorNatureMap.get(sensorItem.type.toString());
            if (indexNature == null) {
                indexNature = 0;
                sensorNatureMap.put(sensorItem.type.toString(), indexNature);
            }
            // The count is 1-based: the first sensor of a key stores 1 and is named with 1.
            indexNature++;
            if ((GenericModelHelper.getName(sensor) == null) || GenericModelHelper.getName(sensor).isEmpty()) {
                String name = sensorItem.type.toString().replaceAll("_", " ").toLowerCase() + " sensor " + indexNature;
                GenericModelHelper.findProperty("name", sensor.getProperty(), true).setValue(name);
            }
            sensorNatureMap.put(sensorItem.type.toString(), indexNature);
            // getSensorUrl throws when no icon is listed for the key. That aborts this sensor and,
            // through toModel, the whole extraction.
            String sensorUrl = getSensorUrl(sensorItem);
            setSensorImageModeling(sensor, sensorUrl);
            // setGeolocOnSensor runs after the icon is known because it puts the same URL on the
            // map point.
            setGeolocOnSensor(chatbot.getGeoApiContext(), sensorItem, sensor, sensorUrl, model, history, chatbot, collaborationName, knowledgeSpaceName);
        } else if (sensorItem.type.equals(GJaxbSensorType.QUANTITATIVE)) {
            // Quantitative sensor index by sensor nature
            Integer indexNature = sensorNatureMap.get(sensorItem.nature.quantitativeNature.toString());
            if (indexNature == null) {
                indexNature = 0;
                sensorNatureMap.put(sensorItem.nature.quantitativeNature.toString(), indexNature);
            }
            indexNature++;
            sensorNatureMap.put(sensorItem.nature.quantitativeNature.toString(), indexNature);
            if ((GenericModelHelper.getName(sensor) == null) || GenericModelHelper.getName(sensor).isEmpty()) {
                String sensorName = sensorItem.nature.quantitativeNature.toString().replaceAll("_", " ").toLowerCase() + " sensor " + indexNature;
                // When given, nameForOther replaces the generated name, but only for items without
                // a name of their own. The counter has already been advanced either way.
                if (sensorItem.quantitativeInput.nameForOther != null) {
                    sensorName = sensorItem.quantitativeInput.nameForOther;
                }
                GenericModelHelper.findProperty("name", sensor.getProperty(), true).setValue(sensorName);
            }
            // Sensor nature property
            GenericModelHelper.findProperty("nature", sensor.getProperty(), true).setValue(sensorItem.nature.quantitativeNature.toString());
            // Threshold
            List<GJaxbThreshold> thresholds = new ArrayList<>();
            // Each threshold item becomes a GJaxbThreshold. Its referenced problems turn into stub
            // nodes that carry only an id and a name, and its potentiality probabilities are
            // copied pair by pair onto the mapped threshold.
            if (sensorItem.quantitativeInput.threshold != null) {
                for (AISensorItem.AIThresholdItem threshold : sensorItem.quantitativeInput.threshold) {
                    GJaxbReferencedProblems refProblems = new GJaxbReferencedProblems();
                    for (AIPojo refProblem : threshold.referencedProblems) {
                        GJaxbNode refProblemNode = new GJaxbNode();
                        refProblemNode.setId(refProblem.getId());
                        GenericModelHelper.setName(refProblemNode, refProblem.getName());
                        refProblems.getNode().add(refProblemNode);
                    }
                    GJaxbThreshold mappedThreshold = createThreshold(threshold.type, threshold.value, refProblems, false);
                    for (AISensorItem.AIPotentialityProbabilityItem item : threshold.potentialityProbabilities) {
                        GJaxbPotentialityProbability probability = new GJaxbPotentialityProbability();
                        probability.setPotentialityId(item.potentialityId);
                        probability.setProbability(item.probability);
                        mappedThreshold.getPotentialityProbability().add(probability);
                    }
                    thresholds.add(mappedThreshold);
                }
            }
            // This runs even when no threshold was given. A quantitative sensor therefore always
            // gets a "thresholds" property, which holds an empty table in that case.
            createThresholds(sensor, thresholds);
            // The unit property is written only when the input gives a unit.
            if (sensorItem.quantitativeInput.unit != null) {
                GenericModelHelper.findProperty("unit", sensor.getProperty(), true).setValue(sensorItem.quantitativeInput.unit.toString());
            }
            String sensorUrl = getSensorUrl(sensorItem);
            setSensorImageModeling(sensor, sensorUrl);
            setGeolocOnSensor(chatbot.getGeoApiContext(), sensorItem, sensor, sensorUrl, model, history, chatbot, collaborationName, knowledgeSpaceName);
        } else if (sensorItem.type.equals(GJaxbSensorType.SOCIAL)) {
            // Social sensor index by sensor nature
            String socialNatureKey = (sensorItem.nature != null && sensorItem.nature.socialNature != null)
                    ? sensorItem.nature.socialNature.toString() : "UNKNOWN";
            Integer indexNature = sensorNatureMap.get(socialNatureKey);
            if (indexNature == null) {
                indexNature = 0;
                sensorNatureMap.put(socialNatureKey, indexNature);
            }
            indexNature++;
            sensorNatureMap.put(socialNatureKey, indexNature);
            if ((GenericModelHelper.getName(sensor) == null) || GenericModelHelper.getName(sensor).isEmpty()) {
                // Social, media and others sensors follow the same naming rule, keyed by their own
                // nature string, and also record that string in the "nature" property.
                GenericModelHelper.findProperty("name", sensor.getProperty(), true).setValue(sensorItem.nature.socialNature.toString().replaceAll("_", " ").toLowerCase() + " sensor " + indexNature);
            }
            // Sensor nature property
            GenericModelHelper.findProperty("nature", sensor.getProperty(), true).setValue(sensorItem.nature.socialNature.toString());
            String sensorUrl = getSensorUrl(sensorItem);
            setSensorImageModeling(sensor, sensorUrl);
            setGeolocOnSensor(chatbot.getGeoApiContext(), sensorItem, sensor, sensorUrl, model, history, chatbot, collaborationName, knowledgeSpaceName);
        } else if (sensorItem.type.equals(GJaxbSensorType.MEDIA)) {
            // Media sensor index by sensor nature
            Integer indexNature = sensorNatureMap.get(sensorItem.nature.mediaNature.toString());
            if (indexNature == null) {
                indexNature = 0;
                sensorNatureMap.put(sensorItem.nature.mediaNature.toString(), indexNature);
            }
            indexNature++;
            sensorNatureMap.put(sensorItem.nature.mediaNature.toString(), indexNature);
            if ((GenericModelHelper.getName(sensor) == null) || GenericModelHelper.getName(sensor).isEmpty()) {
                GenericModelHelper.findProperty("name", sensor.getProperty(), true).setValue(sensorItem.nature.mediaNature.toString().replaceAll("_", " ").toLowerCase() + " sensor " + indexNature);
            }
            // Sensor nature property
            GenericModelHelper.findProperty("nature", sensor.getProperty(), true).setValue(sensorItem.nature.mediaNature.toString());
            String sensorUrl = getSensorUrl(sensorItem);
            setSensorImageModeling(sensor, sensorUrl);
            setGeolocOnSensor(chatbot.getGeoApiContext(), sensorItem, sensor, sensorUrl, model, history, chatbot, collaborationName, knowledgeSpaceName);
        } else if (sensorItem.type.equals(GJaxbSensorType.DEDICATED)) {
            // Dedicated sensor index by sensor nature
            Integer indexNature = sensorNatureMap.get(sensorItem.nature.dedicatedNature.toString());
            if (indexNature == null) {
                indexNature = 0;
                sensorNatureMap.put(sensorItem.nature.dedicatedNature.toString(), indexNature);
            }
            indexNature++;
            sensorNatureMap.put(sensorItem.nature.dedicatedNature.toString(), indexNature);
            if ((GenericModelHelper.getName(sensor) == null) || GenericModelHelper.getName(sensor).isEmpty()) {
                String name = sensorItem.nature.dedicatedNature.toString().replaceAll("_", " ").toLowerCase() + " sensor " + indexNature;
                GenericModelHelper.findProperty("name", sensor.getProperty(), true).setValue(name);
            }
            sensorNatureMap.put(sensorItem.nature.dedicatedNature.toString(), indexNature);
            // Sensor nature property
            GenericModelHelper.findProperty("nature", sensor.getProperty(), true).setValue(sensorItem.nature.dedicatedNature.toString());
            String sensorUrl = getSensorUrl(sensorItem);
            setSensorImageModeling(sensor, sensorUrl);
            setGeolocOnSensor(chatbot.getGeoApiContext(), sensorItem, sensor, sensorUrl, model, history, chatbot, collaborationName, knowledgeSpaceName);
            // Radar sensors also get a viewing area. A geolocation with one item view is created
            // if missing; otherwise the first item view is reused. A single polygon is then
            // attached to it, with a random fill at 0.4 opacity and a stroke in the node colour,
            // width 5, opacity 1 and no dash array.
            if (sensorItem.nature.dedicatedNature.equals(GJaxbSensorNatureDedicatedType.RADAR)) {
                if (!sensor.isSetGeolocation()) {
                    sensor.setGeolocation(new GJaxbNode.Geolocation());
                }
                GJaxbNode.Geolocation.ItemView iv = null;
                if (sensor.getGeolocation().getItemView().isEmpty()) {
                    iv = new GJaxbNode.Geolocation.ItemView();
                    sensor.getGeolocation().getItemView().add(iv);
                } else {
                    iv = sensor.getGeolocation().getItemView().getFirst();
                }
                iv.setMultiPolygons(new GJaxbMultiPolygons());
                iv.getMultiPolygons().getPolygon().add(new GJaxbMultiPolygons.Polygon());
                iv.getMultiPolygons().getPolygon().getFirst().setPolygonDefinition(new GJaxbPolygonDefinition());
                iv.getMultiPolygons().getPolygon().getFirst().getPolygonDefinition().setFillColor(ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor()));
                iv.getMultiPolygons().getPolygon().getFirst().getPolygonDefinition().setFillOpacity(0.4D);
                iv.getMultiPolygons().getPolygon().getFirst().getPolygonDefinition().setStrokeColor(ColorHelper.formatColorToHexaString(borderColor));
                iv.getMultiPolygons().getPolygon().getFirst().getPolygonDefinition().setStrokeDashArray(null);
                iv.getMultiPolygons().getPolygon().getFirst().getPolygonDefinition().setStrokeOpacity(1.0D);
                iv.getMultiPolygons().getPolygon().getFirst().getPolygonDefinition().setStrokeWidth(5D);
                // A point left by setGeolocOnSensor is turned into a triangle. The point is
                // removed from the item view and becomes one corner, together with its icon. The
                // other two corners are offset by about 0.0005 in latitude and in longitude. For a
                // point at latitude 45.0, longitude 5.0, the corners are (45.0, 5.0), (45.0005,
                // 5.0) and (45.0, 5.0005). With no point, the polygon keeps no vertices.
                if (iv.isSetPoint()) {
                    // Create triangle corresponding to the rising view
                    GJaxbPointType center = iv.getPoint();
                    iv.setPoint(null);
                    GJaxbPointType top = new GJaxbPointType();
                    top.setLatitude(center.getLatitude() + 0.0005f);
                    top.setLongitude(center.getLongitude());
                    GJaxbPointType left = new GJaxbPointType();
                    left.setLatitude(center.getLatitude());
                    left.setLongitude(center.getLongitude() + 0.0005f);
                    iv.getMultiPolygons().getPolygon().getFirst().getPoint().add(center);
                    iv.getMultiPolygons().getPolygon().getFirst().getPoint().add(top);
                    iv.getMultiPolygons().getPolygon().getFirst().getPoint().add(left);
                }
            }
            // Every dedicated sensor gets exactly one threshold of type MAX and value 1, built
            // directly rather than through createThreshold. Its referenced events come from one of
            // the two branches below.
            GJaxbThreshold threshold = new GJaxbThreshold();
            threshold.setType(GJaxbThresholdType.MAX); // 1 alert max
            threshold.setValue(1f);
            GJaxbReferencedProblems refActs = new GJaxbReferencedProblems();
            // When the input references no actualities, the predefined alert nodes listed for the
            // nature are fetched one by one from the core gov client and referenced as full nodes.
            // The map key is obtained by passing the nature's string to valueOf. Without a client,
            // the threshold references nothing.
            if (sensorItem.dedicatedInput == null || sensorItem.dedicatedInput.referencedActualities == null || sensorItem.dedicatedInput.referencedActualities.isEmpty()) {
                // Reference the predefined alerts of this nature
                if (chatbot.getCoreGovClient() != null) {
                    for (String defaultReferenceNodeId : mapDedicatedPredefinedAlert.get(GJaxbSensorNatureDedicatedType.valueOf(sensorItem.nature.dedicatedNature.toString()))) {
                        GJaxbGetNode getNodeReq = new GJaxbGetNode();
                        getNodeReq.setId(defaultReferenceNodeId);
                        getNodeReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                        getNodeReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                        getNodeReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                        GJaxbNode nodeRef = chatbot.getCoreGovClient().getNode(getNodeReq).getNode();
                        refActs.getNode().add(nodeRef);
                    }
                }
            } else {  // Reference the given existing events
                // Otherwise the given actualities become stub nodes holding only an id and a name.
                for (AIPojo refAct : sensorItem.dedicatedInput.referencedActualities) {
                    GJaxbNode refActNode = new GJaxbNode();
                    refActNode.setId(refAct.getId());
                    GenericModelHelper.setName(refActNode, refAct.getName());
                    refActs.getNode().add(refActNode);
                }
            }
            threshold.setReferencedProblems(refActs);
            // The single threshold is serialized into the "thresholds" property by
            // createThresholds.
            createThresholds(sensor, Arrays.asList(threshold));
        } else if (sensorItem.type.equals(GJaxbSensorType.OTHERS)) {
            // Others sensor index by sensor nature
            Integer indexNature = sensorNatureMap.get(sensorItem.nature.othersNature.toString());
            if (indexNature == null) {
                indexNature = 0;
                sensorNatureMap.put(sensorItem.nature.othersNature.toString(), indexNature);
            }
            indexNature++;
            sensorNatureMap.put(sensorItem.nature.othersNature.toString(), indexNature);
            if ((GenericModelHelper.getName(sensor) == null) || GenericModelHelper.getName(sensor).isEmpty()) {
                GenericModelHelper.findProperty("name", sensor.getProperty(), true).setValue(sensorItem.nature.othersNature.toString().replaceAll("_", " ").toLowerCase() + " sensor " + indexNature);
            }
            // Sensor nature property
            GenericModelHelper.findProperty("nature", sensor.getProperty(), true).setValue(sensorItem.nature.othersNature.toString());
            String sensorUrl = getSensorUrl(sensorItem);
            setSensorImageModeling(sensor, sensorUrl);
            setGeolocOnSensor(chatbot.getGeoApiContext(), sensorItem, sensor, sensorUrl, model, history, chatbot, collaborationName, knowledgeSpaceName);
            // Only KNOWLEDGE sensors among the others natures get a threshold. It holds a rule
            // taken from the cypher condition of the knowledge input and has no type or value, so
            // createThresholds writes it as a "rule" row. Its referenced actualities become id and
            // name stubs.
            if (sensorItem.nature.othersNature.equals(GJaxbSensorNatureOthersType.KNOWLEDGE)) {
                // Threshold
                String ruleCondition = sensorItem.othersInput.knowledgeInput.thresholdCondition.cypherCondition;
                GJaxbThreshold threshold = new GJaxbThreshold();
                threshold.setRule(ruleCondition);
                GJaxbReferencedProblems refActs = new GJaxbReferencedProblems();
                for (AIPojo refAct : sensorItem.othersInput.knowledgeInput.referencedActualities) {
                    GJaxbNode refActNode = new GJaxbNode();
                    refActNode.setId(refAct.getId());
                    GenericModelHelper.setName(refActNode, refAct.getName());
                    refActs.getNode().add(refActNode);
                }
                threshold.setReferencedProblems(refActs);
                createThresholds(sensor, Arrays.asList(threshold));
            }
        }
        // Set after the branches so that every sensor type, including any not handled above, gets
        // the colour property.
        GenericModelHelper.findProperty("color", sensor.getProperty(), true).setValue(ColorHelper.formatColorToHexaString(borderColor));
        // Appending here puts every sensor in the model even when no relation refers to it.
        model.getNode().add(sensor);
        return sensor;
    }


    /**
     * Maps a sensor to its icon path. The lookup key is the nature, or the type for spatial
     * sensors, lower-cased with underscores turned into spaces: a WATER_LEVEL nature gives "water
     * level" and so water_level.png. The table is rebuilt on each call. A key with no entry
     * throws, which also covers a type outside the branches below, since its key stays null.
     */
    public static String getSensorUrl(AISensorItem si) throws Exception {
        // Hard coded pictures
        java.util.Map<String, String> mapSensorsUrls = new HashMap<>();
        // Keys are lower-cased literals so they match the normalized string computed below, for
        // example "intrusion alarm" for INTRUSION_ALARM.
        mapSensorsUrls.put("Water Level".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/water_level.png");
        mapSensorsUrls.put("Thermal".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/thermal.png");
        mapSensorsUrls.put("Humidity".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/humidity.png");
        mapSensorsUrls.put("Pressure".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/pressure.png");
        mapSensorsUrls.put("Radiation".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/radiation.png");
        mapSensorsUrls.put("Toxic Gas".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/toxic_gas.png");
        mapSensorsUrls.put("Explosive Gas".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/explosive_gas.png");
        mapSensorsUrls.put("Cardiac Rythm".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/cardiac_rythm.png");
        mapSensorsUrls.put("Electrical Voltage".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/electrical_voltage.png");
        mapSensorsUrls.put("Other".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/other_sensor.png");
        mapSensorsUrls.put("Messaging".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/messaging.png");
        mapSensorsUrls.put("Smoke".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/smoke.png");
        mapSensorsUrls.put("Intrusion alarm".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/intrusion_alarm.png");
        mapSensorsUrls.put("Pushbutton".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/pushbutton.png");
        mapSensorsUrls.put("Radar".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/radar.png");
        mapSensorsUrls.put("Spatial".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/spatial.png");
        mapSensorsUrls.put("Picture".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/media_picture_sensor.png");
        mapSensorsUrls.put("Sound".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/media_sound_sensor.png");
        mapSensorsUrls.put("Video".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/media_video_sensor.png");
        mapSensorsUrls.put("Knowledge".toLowerCase(), "/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/knowledge.png");

        String sensorNatureType = null;
        if (si.type.equals(GJaxbSensorType.SPATIAL)) {
            sensorNatureType = si.type.toString().replaceAll("_", " ").toLowerCase();
        } else if (si.type.equals(GJaxbSensorType.QUANTITATIVE)) {
            sensorNatureType = si.nature.quantitativeNature.toString().replaceAll("_", " ").toLowerCase();
        } else if (si.type.equals(GJaxbSensorType.SOCIAL)) {
            sensorNatureType = si.nature.socialNature.toString().replaceAll("_", " ").toLowerCase();
        } else if (si.type.equals(GJaxbSensorType.DEDICATED)) {
            sensorNatureType = si.nature.dedicatedNature.toString().replaceAll("_", " ").toLowerCase();
        } else if (si.type.equals(GJaxbSensorType.MEDIA)) {
            sensorNatureType = si.nature.mediaNature.toString().replaceAll("_", " ").toLowerCase();
        } else if (si.type.equals(GJaxbSensorType.OTHERS)) {
            sensorNatureType = si.nature.othersNature.toString().replaceAll("_", " ").toLowerCase();
        }
        // HashMap accepts a null key, so an unmatched type reaches the exception below rather than
        // failing on the lookup itself.
        String imageUrl = mapSensorsUrls.get(sensorNatureType);
        if (imageUrl == null) {
            throw new Exception("Impossible to find image url corresponding to: " + sensorNatureType);
        }
        return imageUrl;
    }

    /**
     * Replaces the node's modeling with a single item view. The view gets a random view id, the
     * package "Context And Partners", position (0, 0), and a 48 by 48 view definition showing the
     * image at sensorUrl. Any modeling already on the node is dropped.
     */
    public static void setSensorImageModeling(GJaxbNode sensor, String sensorUrl) {
        sensor.setModeling(new GJaxbNode.Modeling());
        GJaxbNode.Modeling.ItemView iv = new GJaxbNode.Modeling.ItemView();
        // A random UUID gives each sensor's view its own id, even across repeated extractions.
        iv.setViewId("view_" + UUID.randomUUID().toString());
        iv.setPackageName("Context And Partners");
        iv.setPosition(new GJaxbPosition());
        iv.getPosition().setX(0.0F);
        iv.getPosition().setY(0.0F);
        iv.setSpecificModeling(new GJaxbNode.Modeling.ItemView.SpecificModeling());
        iv.getSpecificModeling().setNodeMetaModeling(new GJaxbNodeMetaModeling());
        iv.getSpecificModeling().getNodeMetaModeling().setModelingViewDefinition(new GJaxbModelingViewDefinition());
        iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().setView(new GJaxbModelingViewDefinition.View());
        iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setDimension(new GJaxbDimension());
        iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setWidth(48.0F);
        iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setHeight(48.0F);
        iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(sensorUrl);
        sensor.getModeling().getItemView().add(iv);
    }

    /**
     * Gives the sensor a map point. If it already has a geolocation, only the icon is set on the
     * point of its first item view. Otherwise, when a geo context exists and the address is not
     * blank, the address is resolved into a temporary Territory node, and a random point inside
     * the first polygon of its first geometry becomes the sensor's location, carrying the icon.
     * The geo context is only checked for null here and is not passed on.
     */
    public static void setGeolocOnSensor(GeoApiContext geoApiContext, AISensorItem si, GJaxbNode sensor, String sensorUrl, GJaxbGenericModel model, ModelsHistory history, AIChatbotImpl chatbot, String collaborationName, String knowledgeSpaceName) throws Exception {
        if (sensor.isSetGeolocation()) {
            // If the sensor already has a geolocation, only set its image
            GJaxbNode.Geolocation.ItemView iv = sensor.getGeolocation().getItemView().getFirst();
            iv.getPoint().setPointDefinition(new GJaxbPointDefinition());
            iv.getPoint().getPointDefinition().setImage(sensorUrl);
            return;
        }
        if (geoApiContext != null && si.address != null && !si.address.isBlank()) {
            GJaxbAddressInput addressInput = new GJaxbAddressInput();
            addressInput.setName(si.address);
            // Create a dummy node
            GJaxbNode territoryNode = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Territory"));
            GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Territory"));
            // Fill node based on address input
            MultiPolygonResolver.resolvePictureAndPolygonsOrPolylines(territoryNode, concept, new ArrayList<>(), chatbot, addressInput);
            // Extract multipolygon from dummy node
            List<Geometry> polygons = GeometryHelper.getInstance().extractGeometryFromGJaxbNode(territoryNode);
            // With no geometry resolved, the sensor is left without a geolocation, and toModel may
            // still give it one through a Fixed_Onto link.
            if (!polygons.isEmpty()) {
                // The first geometry is cast to MultiPolygon, so the resolver must produce
                // polygons for this address; a point here would raise a ClassCastException. The
                // random point moves on every run.
                com.vividsolutions.jts.geom.Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(GeometryHelper.getInstance().getFirstPolygon((MultiPolygon) polygons.getFirst()));
                sensor.setGeolocation(new GJaxbNode.Geolocation());
                GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
                iv.setPoint(new GJaxbPointType());
                iv.getPoint().setLatitude(randomPoint.getY());
                iv.getPoint().setLongitude(randomPoint.getX());
                iv.getPoint().setPointDefinition(new GJaxbPointDefinition());
                iv.getPoint().getPointDefinition().setImage(sensorUrl);
                sensor.getGeolocation().getItemView().add(iv);
            }
        }
    }

    /**
     * Copies the type, value and referenced problems into a new threshold. The caller adds
     * potentiality probabilities afterwards.
     */
    public static GJaxbThreshold createThreshold(GJaxbThresholdType type, float value, GJaxbReferencedProblems referencedProblems, boolean deleteOlderAlerts) {
        GJaxbThreshold t = new GJaxbThreshold();
        t.setType(type);
        t.setValue(value);
        t.setReferencedProblems(referencedProblems);
        return t;
    }

    /**
     * Serializes the thresholds into the sensor's "thresholds" property as one table converted
     * with convertTableToJSONArray. Each threshold gives one row: type and value when a type is
     * set, otherwise the rule. Then come the referenced events and the potentiality probabilities,
     * each a nested table already converted to a JSON string. Example: a MAX threshold of 1 with
     * one referenced node gives type "MAX", value "1.0", a one-row events table and an empty
     * probabilities table.
     */
    public static void createThresholds(GJaxbNode sensor, List<GJaxbThreshold> thresholds) {
        List<List<GJaxbProperty>> tableProps = new ArrayList<>();
        for (GJaxbThreshold threshold : thresholds) {
            List<GJaxbProperty> rowProp = new ArrayList<>();
            if (threshold.isSetType()) {
                rowProp.add(GenericModelHelper.createProperty("type", threshold.getType().toString()));
                rowProp.add(GenericModelHelper.createProperty("value", String.valueOf(threshold.getValue())));
            } else {
                rowProp.add(GenericModelHelper.createProperty("rule", threshold.getRule()));
            }
            // Referenced problems are stored under the key "referenced events". A threshold
            // without them still gets an empty table here.
            rowProp.add(GenericModelHelper.createProperty("referenced events", GenericModelHelper.convertTableToJSONArray(addReferencedProblemsForSensor(threshold.getReferencedProblems())).toString()));
            // Potentiality probabilities
            List<List<GJaxbProperty>> potentialityProbabilities = new ArrayList<>();
            for (GJaxbPotentialityProbability probability : threshold.getPotentialityProbability()) {
                List<GJaxbProperty> probabilityProps = new ArrayList<>();
                probabilityProps.add(GenericModelHelper.createProperty("potentiality id", probability.getPotentialityId()));
                probabilityProps.add(GenericModelHelper.createProperty("probability", String.valueOf(probability.getProbability())));
                potentialityProbabilities.add(probabilityProps);
            }
            rowProp.add(GenericModelHelper.createProperty("potentiality probabilities", GenericModelHelper.convertTableToJSONArray(potentialityProbabilities).toString()));
            tableProps.add(rowProp);
        }
        // The property value is replaced rather than merged, so a second call on the same sensor
        // discards the earlier thresholds.
        GenericModelHelper.findProperty("thresholds", sensor.getProperty(), true).setValue(GenericModelHelper.convertTableToJSONArray(tableProps).toString());
    }

    /**
     * Turns referenced nodes into table rows of id and name, in list order. A null container
     * yields an empty table, which createThresholds still serializes.
     */
    public static List<List<GJaxbProperty>> addReferencedProblemsForSensor(GJaxbReferencedProblems referencedProblems) {
        List<List<GJaxbProperty>> refsTableAct = new ArrayList<>();
        if (referencedProblems != null) {
            for (GJaxbNode refActObj : referencedProblems.getNode()) {
                List<GJaxbProperty> refsRowAct = new ArrayList<>();
                refsRowAct.add(GenericModelHelper.createProperty("id", refActObj.getId()));
                refsRowAct.add(GenericModelHelper.createProperty("name", GenericModelHelper.getName(refActObj)));
                refsTableAct.add(refsRowAct);
            }
        }
        return refsTableAct;
    }
}
