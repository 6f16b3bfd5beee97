/*
 * Builds a generic model named "Person" from an AI person result, in two passes. First, each
 * accepted person item becomes a Person node, with a phone and one spatial sensor and a watch with
 * thermal and cardiac-rhythm sensors when the item asks for them, all joined by Fixed_Onto edges.
 * Then the relation instances become Has and Acts_On edges or a person geolocation. Their ends are
 * resolved by id among the new persons and the models history for the current collaboration and
 * knowledge space. Sensors come from the chatbot's inventSensors call, and face photos are
 * appended to the caller's external resources list.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.context;

import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIPersonItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIPersonResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.AbstractModelMapper;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ModelsHistory;
import fr.belmerix.gind.gov.ai.chatbot.service.util.PhotosHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensors;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensorsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureQuantitativeType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThresholdType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaModeling;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;
import fr.belmerix.gind.rio.PluginCollaborativeModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static mapping methods; the private constructor keeps it from being instantiated.
 */
public final class PersonModelMapper extends AbstractModelMapper {

    private static final Logger LOG = LoggerFactory.getLogger(PersonModelMapper.class);

    private PersonModelMapper() {

    }

    /**
     * Returns a new model on each call, and also mutates externalResources by adding found face
     * photos to it. Persons must be built before the three relation loops run, because those loops
     * resolve relation ends against the persons list filled here. Exceptions from the helpers or
     * from the chatbot propagate to the caller unchanged.
     */
    public static GJaxbGenericModel toModel(AIPersonResult result, GJaxbContext context, List<GJaxbExternalResourceType> externalResources, AIChatbotImpl chatbot, ModelsHistory modelsHistory) throws Exception {

        var model = new GJaxbGenericModel();
        model.setName("Person");

        try {
            // Holds only the person nodes created in this call, so a relation can name a person
            // that is not yet stored in any history model.
            var persons = new ArrayList<GJaxbNode>();
            for (var personItem : result.getPersons()) {
                // A rejected item gets no node, so a relation that names it can only resolve
                // through the history lookup.
                if (!isAIPojo(personItem)) {
                    continue;
                }

                // create person
                var person = createPersonModel(externalResources, chatbot, personItem, model, modelsHistory, context);
                // createPersonModel has already added the node to the model; this list only serves
                // the id lookups below.
                persons.add(person);
            }

            // Has edges go from person to role. The resolved role node is appended to the model
            // with the edge unless the model already holds a node with its id, such as a new
            // person added through createPersonModel. If either end is not found, the link is
            // logged and dropped.
            for (var link : result.hasRoleRelationInstances) {
                // A relation with a missing end is skipped without a log entry, whereas ids that
                // cannot be resolved are logged below.
                if (link.sourceInstance == null || link.targetInstance == null) {
                    continue;
                }
                var sourcePerson =
                        findNodeByIdInActualContextAndHistory(link.sourceInstance.id, persons, modelsHistory, chatbot, context.getCurrentCollaborationName(), context.getCurrentKnowledgeSpaceName());
                var targetRole =
                        findNodeByIdInActualContextAndHistory(link.targetInstance.id, persons, modelsHistory, chatbot, context.getCurrentCollaborationName(), context.getCurrentKnowledgeSpaceName());
                if (sourcePerson != null && targetRole != null) {
                    GJaxbEdge has = GenericModelHelper.createEdgeBetweenNodes(sourcePerson, targetRole, GenericModelHelper.collab("Has"), GJaxbRelationModeType.ASSOCIATION);
                    // The edge takes the relation instance's name as its own name property.
                    GenericModelHelper.findProperty("name", has.getProperty(), true).setValue(link.name);

                    // Only the target is appended to the model here. The source is always a
                    // person, either already added by createPersonModel or taken from history and
                    // only referenced by the edge.
                    model.getEdge().add(has);
                    // The contains check keeps a shared target from being added twice. For
                    // example, two persons linked to the same role R add two Has edges but only
                    // one R node.
                    if (!GenericModelHelper.contains(targetRole, model.getNode())) {
                        model.getNode().add(targetRole);
                    }
                } else {
                    LOG.warn("Could not find source or target territory for relation instance with id {}: source id {}, target id {}", link.id, link.sourceInstance.id, link.targetInstance.id);
                }
            }

            // Acts_On edges go from person to territory. The territory node is appended to the
            // model with the edge unless the model already holds it, and an unresolved end is
            // logged and skipped.
            for (var link : result.actOnRelationInstances) {
                // As above, a relation with a missing end is dropped silently.
                if (link.sourceInstance == null || link.targetInstance == null) {
                    continue;
                }
                var sourcePerson =
                        findNodeByIdInActualContextAndHistory(link.sourceInstance.id, persons, modelsHistory, chatbot, context.getCurrentCollaborationName(), context.getCurrentKnowledgeSpaceName());
                var targetTerritory =
                        findNodeByIdInActualContextAndHistory(link.targetInstance.id, persons, modelsHistory, chatbot, context.getCurrentCollaborationName(), context.getCurrentKnowledgeSpaceName());
                if (sourcePerson != null && targetTerritory != null) {
                    GJaxbEdge actOn =
                            GenericModelHelper.createEdgeBetweenNodes(sourcePerson, targetTerritory, GenericModelHelper.collab("Acts_On"), GJaxbRelationModeType.ASSOCIATION);
                    // The Acts_On edge is named after the relation instance, in the same way as
                    // the Has edge.
                    GenericModelHelper.findProperty("name", actOn.getProperty(), true).setValue(link.name);

                    model.getEdge().add(actOn);
                    if (!GenericModelHelper.contains(targetTerritory, model.getNode())) {
                        model.getNode().add(targetTerritory);
                    }
                } else {
                    LOG.warn("Could not find source or target territory for relation instance with id {}: source id {}, target id {}", link.id, link.sourceInstance.id, link.targetInstance.id);
                }
            }

            // Localized_On relations produce no edge. They only give the source person a position
            // inside the target territory, and the territory node is not added to the model.
            for (var link : result.localizedOnRelationInstances) {
                // A relation with a missing end is skipped here too, without logging.
                if (link.sourceInstance == null || link.targetInstance == null) {
                    continue;
                }
                var sourcePerson =
                        findNodeByIdInActualContextAndHistory(link.sourceInstance.id, persons, modelsHistory, chatbot, context.getCurrentCollaborationName(), context.getCurrentKnowledgeSpaceName());
                var targetTerritory =
                        findNodeByIdInActualContextAndHistory(link.targetInstance.id, persons, modelsHistory, chatbot, context.getCurrentCollaborationName(), context.getCurrentKnowledgeSpaceName());
                if (sourcePerson != null && targetTerritory != null) {
                    // choose a random point in the territory shape to locate the person
                    var geometries = GeometryHelper.getInstance().extractGeometryFromGJaxbNode(targetTerritory);
                    // A territory with no extractable geometry leaves the person without a
                    // geolocation and logs nothing.
                    if (!geometries.isEmpty()) {
                        // The first extracted geometry is cast to MultiPolygon. Any other geometry
                        // type raises a ClassCastException that leaves toModel.
                        var polygon = (MultiPolygon) GeometryHelper.getInstance().extractGeometryFromGJaxbNode(targetTerritory).getFirst();
                        // Only the first polygon of the multipolygon is sampled, so the other
                        // parts of a multi-part territory are never chosen.
                        Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(
                                        GeometryHelper.getInstance().getFirstPolygon(polygon));

                        // geolocation
                        sourcePerson.setGeolocation(new GJaxbNode.Geolocation());
                        GJaxbNode.Geolocation.ItemView personPositionIv = new GJaxbNode.Geolocation.ItemView();
                        personPositionIv.setPoint(new GJaxbPointType());
                        // In JTS the Y coordinate holds the latitude and the X coordinate holds
                        // the longitude.
                        personPositionIv.getPoint().setLatitude(randomPoint.getY());
                        personPositionIv.getPoint().setLongitude(randomPoint.getX());
                        sourcePerson.getGeolocation().getItemView().add(personPositionIv);
                    }
                } else {
                    LOG.warn("Could not find source or target territory for relation instance with id {}: source id {}, target id {}", link.id, link.sourceInstance.id, link.targetInstance.id);
                }
            }

        } catch (Exception e) {
            throw e;
        }

        // The model now holds persons, devices, sensors, Has and Acts_On targets, and their edges.
        return model;
    }

    /**
     * Creates the Person node and any device and sensor nodes and edges, adds all of them to
     * model, and returns the person so the caller can resolve relation ends. Device nodes go into
     * the model before the person itself.
     */
    private static GJaxbNode createPersonModel(List<GJaxbExternalResourceType> externalResources, AIChatbotImpl chatbot, AIPersonItem personItem, GJaxbGenericModel model, ModelsHistory modelsHistory, GJaxbContext context) throws Exception {
        GJaxbNode person = null;
        try {
            // person
            GJaxbConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Person"));
            person = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Person"));
            // The item id is used as given, and every derived id builds on it. For example, id
            // "p1" gives "p1_phone", "p1_spatialSensor", "p1_watch" and "p1::picture".
            person.setId(personItem.id);
            person.setBrokenEdges(new GJaxbNode.BrokenEdges());
            person.setModeling(new GJaxbNode.Modeling());
            GJaxbNode.Modeling.ItemView ivCtxtAndPartner = new GJaxbNode.Modeling.ItemView();
            // The view id is random on each call, so mapping the same person twice gives different
            // view ids.
            ivCtxtAndPartner.setViewId("view_" + UUID.randomUUID());
            ivCtxtAndPartner.setPackageName("Context and partners");
            ivCtxtAndPartner.setPosition(new GJaxbPosition());
            person.getModeling().getItemView().add(ivCtxtAndPartner);
            // Java string concatenation turns a null part into the text "null". For example,
            // firstname "Ada" with a null lastname gives the name "Ada null".
            GenericModelHelper.findProperty("name", person.getProperty(), true).setValue(personItem.firstname + " " + personItem.lastname);
            GenericModelHelper.findProperty("firstName", person.getProperty(), true).setValue(personItem.firstname);
            GenericModelHelper.findProperty("lastName", person.getProperty(), true).setValue(personItem.lastname);
            // The gender is stored in its toString form, or as null when the item has no gender.
            GenericModelHelper.findProperty("gender", person.getProperty(), true).setValue(personItem.gender != null ? personItem.gender.toString() : null);
            GenericModelHelper.findProperty("mobile phone number", person.getProperty(), true).setValue(personItem.mobilePhoneNumber);
            GenericModelHelper.findProperty("email", person.getProperty(), true).setValue(personItem.email);
            GenericModelHelper.findProperty("birthdate", person.getProperty(), true).setValue(personItem.birthDate);
            // Presence is always "Available", whatever the item holds.
            GenericModelHelper.findProperty("presence", person.getProperty(), true).setValue("Available");
            GenericModelHelper.findProperty("height", person.getProperty(), true).setValue(String.valueOf(personItem.heightInCm));
            GenericModelHelper.findProperty("nationality", person.getProperty(), true).setValue(personItem.nationality);
            // A new random bright color is drawn for each person, so colors differ between runs.
            GenericModelHelper.findProperty("color", person.getProperty(), true).setValue(ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor()));
            if (personItem.hasFace) {
                // The photo search text is the gender followed by " face", or just "face" without a
                // gender. If no photo comes back, the person gets no picture resource and no
                // specific modeling.
                GJaxbExternalResourceType face = PhotosHelper.getInstance().getRandomPhotos(personItem.gender != null ? personItem.gender.toString() + " face" : "face");
                if (face != null) {
                    // The picture resource is tied to the node only through this id, the person id
                    // followed by "::picture".
                    face.setId(person.getId() + "::picture");
                    externalResources.add(face);

                    // copy the concept's node meta modeling into the item view's specific modeling
                    ivCtxtAndPartner.setSpecificModeling(new GJaxbNode.Modeling.ItemView.SpecificModeling());
                    // The concept's node meta modeling is cloned rather than shared, so later
                    // edits to this item view leave the concept itself unchanged.
                    ivCtxtAndPartner.getSpecificModeling()
                            .setNodeMetaModeling(GenericModelHelper.clone(concept.getNodeMetaModeling(), GJaxbNodeMetaModeling.class));
                }
            }

            GJaxbNode.Geolocation.ItemView personPositionIv = null;

            // cell phone
            if (personItem.hasPhone) {
                // phone
                GJaxbNode phone = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Good"));
                phone.setId(person.getId() + "_phone");
                GenericModelHelper.findProperty("name", phone.getProperty(), true).setValue("Phone of " + GenericModelHelper.getName(person));
                // fixed onto
                GJaxbEdge fixedOntoPhone =
                        GenericModelHelper.createEdgeBetweenNodes(phone, person, GenericModelHelper.collab("Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
                fixedOntoPhone.setId(person.getId() + "_fixedOntoPhone");

                // create spatial sensors
                GJaxbInventSensors inventSensors = new GJaxbInventSensors();
                inventSensors.setContext(context);
                GJaxbInventSensors.SensorInput si = new GJaxbInventSensors.SensorInput();
                si.setType(GJaxbSensorType.SPATIAL);
                // One spatial sensor is requested, and only the first node of the response is
                // used, so an empty response raises an exception here.
                si.setNumber(1);
                inventSensors.getSensorInput().add(si);

                // Each sensor costs one chatbot call. A person with both a phone and a watch
                // triggers three calls.
                GJaxbInventSensorsResponse inventSensorsResp = chatbot.inventSensors(inventSensors);
                GJaxbNode spatialSensor = inventSensorsResp.getGenericModel().getNode().get(0);
                // The chatbot's id is replaced with one derived from the person, which keeps it
                // stable across runs.
                spatialSensor.setId(person.getId() + "_spatialSensor");
                // geolocation sensor = geolocation person (forced)
                GJaxbNode.Geolocation.ItemView ivGpsSensor = GenericModelHelper.getItemViewPoint(spatialSensor, true);
                // The sensor's geolocation item view is marked not shown.
                ivGpsSensor.setShow(false);
                if (personPositionIv != null && personPositionIv.getPoint() != null) {
                    ivGpsSensor.getPoint().setLatitude(personPositionIv.getPoint().getLatitude());
                    ivGpsSensor.getPoint().setLongitude(personPositionIv.getPoint().getLongitude());
                }
                GJaxbNode.Geolocation.ItemView ivCellPhone = GenericModelHelper.getItemViewPoint(phone, true);
                // The phone's geolocation item view is also marked not shown.
                ivCellPhone.setShow(false);
                if (personPositionIv != null && personPositionIv.getPoint() != null) {
                    ivCellPhone.getPoint().setLatitude(personPositionIv.getPoint().getLatitude());
                    ivCellPhone.getPoint().setLongitude(personPositionIv.getPoint().getLongitude());
                }

                // fixed onto
                GJaxbEdge fixedOntoSpatialSensor = GenericModelHelper.createEdgeBetweenNodes(spatialSensor, phone, GenericModelHelper.collab("Fixed_Onto"),
                        GJaxbRelationModeType.ASSOCIATION);
                fixedOntoSpatialSensor.setId(person.getId() + "_fixedOntoSpatialSensor");

                // Devices, sensors and their edges go into the shared model directly, not into the
                // returned person.
                model.getNode().add(phone);
                model.getNode().add(spatialSensor);
                model.getEdge().add(fixedOntoPhone);
                model.getEdge().add(fixedOntoSpatialSensor);
            }

            // watch
            if (personItem.hasWatch) {
                // watch
                GJaxbNode watch =
                        EffectiveMetaModelPluginManager.getInstance().createNodeConcept(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Good"));
                // The watch id follows the same pattern as the phone, the person id plus "_watch".
                watch.setId(person.getId() + "_watch");
                GenericModelHelper.findProperty("name", watch.getProperty(), true).setValue("Watch of " + GenericModelHelper.getName(person));
                // fixed onto
                GJaxbEdge fixedOntoWatch =
                        GenericModelHelper.createEdgeBetweenNodes(watch, person, GenericModelHelper.collab("Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
                fixedOntoWatch.setId(person.getId() + "_fixedOntoWatch");

                // create thermal sensor
                GJaxbInventSensors inventSensors = new GJaxbInventSensors();
                inventSensors.setContext(context);
                GJaxbInventSensors.SensorInput siThermal = new GJaxbInventSensors.SensorInput();
                siThermal.setType(GJaxbSensorType.QUANTITATIVE);
                siThermal.setNature(new GJaxbInventSensors.SensorInput.Nature());
                siThermal.getNature().setQuantitativeNature(GJaxbSensorNatureQuantitativeType.THERMAL);
                siThermal.setQuantitativeInput(new GJaxbInventSensors.SensorInput.QuantitativeInput());
                // The thermal sensor is requested with a minimum threshold of 36 and a maximum of
                // 39, in celsius.
                siThermal.getQuantitativeInput().getThreshold().add(SensorModelMapper.createThreshold(GJaxbThresholdType.MIN, 36f, null, false));
                siThermal.getQuantitativeInput().getThreshold().add(SensorModelMapper.createThreshold(GJaxbThresholdType.MAX, 39f, null, false));
                siThermal.getQuantitativeInput().setUnit("celsius");
                siThermal.setNumber(1);
                inventSensors.getSensorInput().add(siThermal);

                // The first node of the response becomes the temperature sensor, and its id is
                // overwritten below.
                GJaxbInventSensorsResponse inventSensorsResp = chatbot.inventSensors(inventSensors);
                GJaxbNode temperatureSensor = inventSensorsResp.getGenericModel().getNode().get(0);
                temperatureSensor.setId(person.getId() + "_temperatureSensor");
                // geolocation sensor = geolocation person (forced)
                GJaxbNode.Geolocation.ItemView ivThermalSensor = GenericModelHelper.getItemViewPoint(temperatureSensor, true);
                ivThermalSensor.setShow(false);
                if (personPositionIv != null && personPositionIv.getPoint() != null) {
                    ivThermalSensor.getPoint().setLatitude(personPositionIv.getPoint().getLatitude());
                    ivThermalSensor.getPoint().setLongitude(personPositionIv.getPoint().getLongitude());
                }

                // create cardiac rythm sensor
                inventSensors = new GJaxbInventSensors();
                inventSensors.setContext(context);
                GJaxbInventSensors.SensorInput siCardiacRythm = new GJaxbInventSensors.SensorInput();
                siCardiacRythm.setType(GJaxbSensorType.QUANTITATIVE);
                siCardiacRythm.setNature(new GJaxbInventSensors.SensorInput.Nature());
                siCardiacRythm.getNature().setQuantitativeNature(GJaxbSensorNatureQuantitativeType.CARDIAC_RYTHM);
                siCardiacRythm.setQuantitativeInput(new GJaxbInventSensors.SensorInput.QuantitativeInput());
                // The cardiac rhythm thresholds run from 60 to 150, in bpm.
                siCardiacRythm.getQuantitativeInput().getThreshold().add(SensorModelMapper.createThreshold(GJaxbThresholdType.MIN, 60f, null, false));
                siCardiacRythm.getQuantitativeInput().getThreshold().add(SensorModelMapper.createThreshold(GJaxbThresholdType.MAX, 150f, null, false));
                siCardiacRythm.getQuantitativeInput().setUnit("bpm");
                siCardiacRythm.setNumber(1);
                inventSensors.getSensorInput().add(siCardiacRythm);

                inventSensorsResp = chatbot.inventSensors(inventSensors);
                GJaxbNode cardiacRythmSensor = inventSensorsResp.getGenericModel().getNode().get(0);
                cardiacRythmSensor.setId(person.getId() + "_cardiacRythmSensor");
                // geolocation sensor = geolocation person (forced)
                GJaxbNode.Geolocation.ItemView ivCardiacRythmSensor = GenericModelHelper.getItemViewPoint(cardiacRythmSensor, true);
                ivCardiacRythmSensor.setShow(false);
                if (personPositionIv != null && personPositionIv.getPoint() != null) {
                    ivCardiacRythmSensor.getPoint().setLatitude(personPositionIv.getPoint().getLatitude());
                    ivCardiacRythmSensor.getPoint().setLongitude(personPositionIv.getPoint().getLongitude());
                }

                GJaxbNode.Geolocation.ItemView ivWatch = GenericModelHelper.getItemViewPoint(watch, true);
                // The watch's geolocation item view is marked not shown, like those of the two
                // sensors.
                ivWatch.setShow(false);
                if (personPositionIv != null && personPositionIv.getPoint() != null) {
                    ivWatch.getPoint().setLatitude(personPositionIv.getPoint().getLatitude());
                    ivWatch.getPoint().setLongitude(personPositionIv.getPoint().getLongitude());
                }

                // fixed onto
                GJaxbEdge temperatureFixedOnto = GenericModelHelper.createEdgeBetweenNodes(temperatureSensor, watch,
                        new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
                // Both sensors are fixed onto the watch, and the watch onto the person, which
                // gives the chain sensor, then watch, then person.
                temperatureFixedOnto.setId(person.getId() + "_temperatureFixedOnto");
                GJaxbEdge cardiacRythmFixedOnto = GenericModelHelper.createEdgeBetweenNodes(cardiacRythmSensor, watch,
                        new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
                cardiacRythmFixedOnto.setId(person.getId() + "_cardiacRythmFixedOnto");

                model.getNode().add(watch);
                model.getNode().add(temperatureSensor);
                model.getNode().add(cardiacRythmSensor);
                model.getEdge().add(fixedOntoWatch);
                model.getEdge().add(temperatureFixedOnto);
                model.getEdge().add(cardiacRythmFixedOnto);
            }

            // The person is added after its devices; the caller also keeps it in its own persons
            // list.
            model.getNode().add(person);
        } catch (Exception e) {
            throw e;
        }

        return person;
    }

}
