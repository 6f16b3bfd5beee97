/*
 * Builds generic-model graphs of people from person records that a language model invents.
 * PersonExtractor asks the model for a JSON group of persons, which Jackson maps onto
 * AIGroupOfPersons and its AIPerson list through the JsonProperty names.
 * AIGroupOfPersons.convertToModel runs AIPerson.convertToModel for each person and merges the
 * results. Each person becomes a Person node linked to its roles, optionally placed at a random
 * point in a territory, and optionally given a phone and a watch whose sensors come from
 * AIChatbotImpl.inventSensors. The caller's externalResource list is shared by all persons, and
 * each face photo found is appended to it.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.pojo.context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.util.PhotosHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensors;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensorsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPersonInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRole;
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

import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

public class PojoPerson {

	/**
	 * The text of each constant equals its name, so toString yields "MALE" or "FEMALE". That
	 * string is stored as the gender property and also starts the photo search query.
	 */
	public enum GenderType {
		MALE("MALE"), FEMALE("FEMALE");

		private final String text;

		GenderType(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}


	/**
	 * A person as the language model describes it. Jackson fills the public fields from the JSON
	 * keys named in the annotations, and the Description texts describe each field to the model.
	 */
	public static class AIPerson extends AIPojo {

		@JsonProperty("lastname")
		@Description("the last name of the person")
		public String lastname;

		@JsonProperty("firstname")
		@Description("the first name of the person")
		public String firstname;

		@JsonProperty("gender")
		@Description("the gender of the person")
		public GenderType gender;

		/**
		 * Returns a model holding the role nodes, any phone, watch and sensor nodes, their edges,
		 * and finally the person. The gender field must be set, because its toString is called
		 * unconditionally. A null first or last name is written into the properties as the text
		 * "null". When a face is found, the caller's externalResource list gains that photo.
		 */
		public GJaxbGenericModel convertToModel(GJaxbPersonInput input, GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbotImpl)
				throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();

			// Create the Person concept.
			GJaxbConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Person"));
			GJaxbNode person = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Person"));
			// BrokenEdges must exist before the role loop, which appends one entry per role to it.
			person.setBrokenEdges(new GJaxbNode.BrokenEdges());
			person.setModeling(new GJaxbNode.Modeling());
			// A single view in the "Context and partners" package, with a random view id and a
			// default position. The face branch later attaches specific modeling to this same
			// view.
			GJaxbNode.Modeling.ItemView ivCtxtAndPartner = new GJaxbNode.Modeling.ItemView();
			ivCtxtAndPartner.setViewId("view_" + UUID.randomUUID());
			ivCtxtAndPartner.setPackageName("Context and partners");
			ivCtxtAndPartner.setPosition(new GJaxbPosition());
			person.getModeling().getItemView().add(ivCtxtAndPartner);

			// The display name joins the two parts with a space, so "Ada" and "Smith" give "Ada
			// Smith".
			GenericModelHelper.findProperty("name", person.getProperty(), true).setValue(firstname + " " + lastname);
			GenericModelHelper.findProperty("firstName", person.getProperty(), true).setValue(firstname);
			GenericModelHelper.findProperty("lastName", person.getProperty(), true).setValue(lastname);
			GenericModelHelper.findProperty("gender", person.getProperty(), true).setValue(gender.toString());
			GenericModelHelper.findProperty("Presence", person.getProperty(), true).setValue("Available");
			GenericModelHelper.findProperty("color", person.getProperty(), true).setValue(ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor()));

			// The search query is the gender plus " face", for example "FEMALE face". If no photo
			// is returned, nothing is added and the view gets no specific modeling.
			if (input.isAddFace()) {
				GJaxbExternalResourceType face = PhotosHelper.getInstance().getRandomPhotos(gender.toString() + " face");
				if (face != null) {
					// The resource id is derived from the person id, for example "p1" gives
					// "p1::picture", which ties the photo to this node.
					face.setId(person.getId() + "::picture");
					externalResource.add(face);
					ivCtxtAndPartner.setSpecificModeling(new GJaxbNode.Modeling.ItemView.SpecificModeling());
					ivCtxtAndPartner
							.getSpecificModeling()
							.setNodeMetaModeling(GenericModelHelper.clone(concept.getNodeMetaModeling(), GJaxbNodeMetaModeling.class));
				}
			}

			// For each role, a Has edge is created from the person to the role's node. It is
			// stored both in the model's edges and in the person's broken edges, with explicit
			// source and target ids. The role node is added with no duplicate check, so a node
			// repeated across roles is added again.
			for (GJaxbRole role : input.getRole()) {
				// Create the Has edge (Person -> Role)
				GJaxbEdge has = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Has"));
				has.setSource(person);
				has.setTarget(role.getNode());
				model.getEdge().add(has);
				GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
				be.setEdge(has);
				be.setSourceId(person.getId());
				be.setTargetId(role.getNode().getId());
				person.getBrokenEdges().getBrokenEdge().add(be);
				model.getNode().add(role.getNode());
			}

			// This stays null when the territory, its node or its geolocation is missing. Every
			// device position copy below checks it and leaves the device point unset in that case.
			GJaxbNode.Geolocation.ItemView personPositionIv = null;
			if (input.getTerritory() != null && input.getTerritory().getNode() != null && input.getTerritory().getNode().getGeolocation() != null) {
				// This expects the territory node's first extracted geometry to be a Polygon. Any
				// other geometry type fails the cast.
				Polygon polygon = (Polygon) GeometryHelper.getInstance().extractGeometryFromGJaxbNode(input.getTerritory().getNode()).get(0);
				Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(polygon);
				person.setGeolocation(new GJaxbNode.Geolocation());
				personPositionIv = new GJaxbNode.Geolocation.ItemView();
				personPositionIv.setPoint(new GJaxbPointType());
				// JTS points keep longitude in X and latitude in Y, hence the swap here.
				personPositionIv.getPoint().setLatitude(randomPoint.getY());
				personPositionIv.getPoint().setLongitude(randomPoint.getX());
				person.getGeolocation().getItemView().add(personPositionIv);
			}

			// The phone is a Good node whose ids are derived from the person id, for example
			// "p1_phone" and "p1_fixedOntoPhone". Its Fixed_Onto edge runs from the phone to the
			// person.
			if (input.isAddPhone()) {
				GJaxbNode phone = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Good"));
				phone.setId(person.getId() + "_phone");
				GenericModelHelper.findProperty("name", phone.getProperty(), true).setValue("Phone of " + GenericModelHelper.getName(person));

				GJaxbEdge fixedOntoPhone = GenericModelHelper.createEdgeBetweenNodes(phone, person, GenericModelHelper.collab("Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
				fixedOntoPhone.setId(person.getId() + "_fixedOntoPhone");

				// This requests exactly one SPATIAL sensor in the caller's context. Only the first
				// node of the response is used, and its id is replaced so that it is tied to this
				// person.
				GJaxbInventSensors inventSensors = new GJaxbInventSensors();
				inventSensors.setContext(context);
				GJaxbInventSensors.SensorInput si = new GJaxbInventSensors.SensorInput();
				si.setType(GJaxbSensorType.SPATIAL);
				si.setNumber(1);
				inventSensors.getSensorInput().add(si);
				GJaxbInventSensorsResponse inventSensorsResp = aiChatbotImpl.inventSensors(inventSensors);
				GJaxbNode spatialSensor = inventSensorsResp.getGenericModel().getNode().get(0);
				spatialSensor.setId(person.getId() + "_spatialSensor");
				// The sensor's point view is hidden. It gets the person's coordinates only when
				// the person was placed in a territory.
				GJaxbNode.Geolocation.ItemView ivGpsSensor = GenericModelHelper.getItemViewPoint(spatialSensor, true);
				ivGpsSensor.setShow(false);
				if (personPositionIv != null && personPositionIv.getPoint() != null) {
					ivGpsSensor.getPoint().setLatitude(personPositionIv.getPoint().getLatitude());
					ivGpsSensor.getPoint().setLongitude(personPositionIv.getPoint().getLongitude());
				}

				GJaxbNode.Geolocation.ItemView ivCellPhone = GenericModelHelper.getItemViewPoint(phone, true);
				ivCellPhone.setShow(false);
				if (personPositionIv != null && personPositionIv.getPoint() != null) {
					ivCellPhone.getPoint().setLatitude(personPositionIv.getPoint().getLatitude());
					ivCellPhone.getPoint().setLongitude(personPositionIv.getPoint().getLongitude());
				}

				// The spatial sensor is fixed onto the phone, forming the chain sensor to phone to
				// person.
				GJaxbEdge fixedOntoSpatialSensor = GenericModelHelper.createEdgeBetweenNodes(spatialSensor, phone,
						new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
				fixedOntoSpatialSensor.setId(person.getId() + "_fixedOntoSpatialSensor");

				model.getNode().add(phone);
				model.getNode().add(spatialSensor);
				model.getEdge().add(fixedOntoPhone);
				model.getEdge().add(fixedOntoSpatialSensor);
			}

			// The watch carries two quantitative sensors, each obtained from its own inventSensors
			// call. Thermal uses MIN 36 and MAX 39 in celsius, and cardiac rhythm uses MIN 60 and
			// MAX 150 in bpm.
			if (input.isAddWatch()) {
				GJaxbNode watch = EffectiveMetaModelPluginManager.getInstance()
						.createNodeConcept(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Good"));
				watch.setId(person.getId() + "_watch");
				GenericModelHelper.findProperty("name", watch.getProperty(), true).setValue("Watch of " + GenericModelHelper.getName(person));

				GJaxbEdge fixedOntoWatch = GenericModelHelper.createEdgeBetweenNodes(watch, person,
						new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
				fixedOntoWatch.setId(person.getId() + "_fixedOntoWatch");

				GJaxbInventSensors inventSensors = new GJaxbInventSensors();
				inventSensors.setContext(context);
				GJaxbInventSensors.SensorInput siThermal = new GJaxbInventSensors.SensorInput();
				siThermal.setType(GJaxbSensorType.QUANTITATIVE);
				siThermal.setNature(new GJaxbInventSensors.SensorInput.Nature());
				siThermal.getNature().setQuantitativeNature(GJaxbSensorNatureQuantitativeType.THERMAL);
				siThermal.setQuantitativeInput(new GJaxbInventSensors.SensorInput.QuantitativeInput());
				siThermal.getQuantitativeInput().getThreshold().add(PojoSensor.createThreshold(GJaxbThresholdType.MIN, 36.0f, null, false));
				siThermal.getQuantitativeInput().getThreshold().add(PojoSensor.createThreshold(GJaxbThresholdType.MAX, 39.0f, null, false));
				siThermal.getQuantitativeInput().setUnit("celsius");
				siThermal.setNumber(1);
				inventSensors.getSensorInput().add(siThermal);
				GJaxbInventSensorsResponse inventSensorsResp = aiChatbotImpl.inventSensors(inventSensors);
				// Only the first invented node is taken, and its id is rewritten, for example to
				// "p1_temperatureSensor".
				GJaxbNode temperatureSensor = inventSensorsResp.getGenericModel().getNode().get(0);
				temperatureSensor.setId(person.getId() + "_temperatureSensor");
				GJaxbNode.Geolocation.ItemView ivThermalSensor = GenericModelHelper.getItemViewPoint(temperatureSensor, true);
				ivThermalSensor.setShow(false);
				if (personPositionIv != null && personPositionIv.getPoint() != null) {
					ivThermalSensor.getPoint().setLatitude(personPositionIv.getPoint().getLatitude());
					ivThermalSensor.getPoint().setLongitude(personPositionIv.getPoint().getLongitude());
				}

				// A fresh request object is built so that the cardiac request does not also carry
				// the thermal sensor input.
				inventSensors = new GJaxbInventSensors();
				inventSensors.setContext(context);
				GJaxbInventSensors.SensorInput siCardiacRythm = new GJaxbInventSensors.SensorInput();
				siCardiacRythm.setType(GJaxbSensorType.QUANTITATIVE);
				siCardiacRythm.setNature(new GJaxbInventSensors.SensorInput.Nature());
				siCardiacRythm.getNature().setQuantitativeNature(GJaxbSensorNatureQuantitativeType.CARDIAC_RYTHM);
				siCardiacRythm.setQuantitativeInput(new GJaxbInventSensors.SensorInput.QuantitativeInput());
				siCardiacRythm.getQuantitativeInput().getThreshold().add(PojoSensor.createThreshold(GJaxbThresholdType.MIN, 60.0f, null, false));
				siCardiacRythm.getQuantitativeInput().getThreshold().add(PojoSensor.createThreshold(GJaxbThresholdType.MAX, 150.0f, null, false));
				siCardiacRythm.getQuantitativeInput().setUnit("bpm");
				siCardiacRythm.setNumber(1);
				inventSensors.getSensorInput().add(siCardiacRythm);
				inventSensorsResp = aiChatbotImpl.inventSensors(inventSensors);
				GJaxbNode cardiacRythmSensor = inventSensorsResp.getGenericModel().getNode().get(0);
				cardiacRythmSensor.setId(person.getId() + "_cardiacRythmSensor");
				GJaxbNode.Geolocation.ItemView ivCardiacRythmSensor = GenericModelHelper.getItemViewPoint(cardiacRythmSensor, true);
				ivCardiacRythmSensor.setShow(false);
				if (personPositionIv != null && personPositionIv.getPoint() != null) {
					ivCardiacRythmSensor.getPoint().setLatitude(personPositionIv.getPoint().getLatitude());
					ivCardiacRythmSensor.getPoint().setLongitude(personPositionIv.getPoint().getLongitude());
				}

				// The watch itself gets a hidden point view at the person's position, like the
				// sensors it carries.
				GJaxbNode.Geolocation.ItemView ivWatch = GenericModelHelper.getItemViewPoint(watch, true);
				ivWatch.setShow(false);
				if (personPositionIv != null && personPositionIv.getPoint() != null) {
					ivWatch.getPoint().setLatitude(personPositionIv.getPoint().getLatitude());
					ivWatch.getPoint().setLongitude(personPositionIv.getPoint().getLongitude());
				}

				// Both sensors are fixed onto the watch, and the watch is fixed onto the person,
				// so these edges form a two-level chain.
				GJaxbEdge temperatureFixedOnto = GenericModelHelper.createEdgeBetweenNodes(temperatureSensor, watch,
						new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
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

			// The person is added last, after every role, device and sensor node.
			model.getNode().add(person);

			return model;
		}

	}

	/**
	 * A group of invented persons as returned by the language model. Only the persons list is used
	 * when building the model.
	 */
	public static class AIGroupOfPersons extends AIPojo {

		@JsonProperty("groupId")
		@Description("the identifier  (uuid v4) of the group")
		public String groupId;

		@JsonProperty("numberOfPersonsInGroup")
		@Description("the number of persons in the group")
		public int numberOfPersonsInGroup;

		@JsonProperty("persons")
		@Description("the list of persons")
		public List<AIPerson> persons;

		@JsonProperty("avoidNames")
		@Description("the list of name of persons to avoid")
		public List<String> avoidNames;

		/**
		 * Builds each person's model with the same personInput, so every person gets the same
		 * roles, territory and device choices. The results are merged one by one through
		 * pushInModel. An empty list yields an empty model, and the externalResource list
		 * accumulates faces across all persons.
		 */
		public GJaxbGenericModel convertToModel(GJaxbPersonInput personInput, GJaxbContext context, List<GJaxbExternalResourceType> externalResource,
				AIChatbotImpl aiChatbotImpl) throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();
			for (AIPerson aiPerson : persons) {
				model = GenericModelHelper.pushInModel(model, aiPerson.convertToModel(personInput, context, externalResource, aiChatbotImpl));
			}
			return model;
		}
	}

	/**
	 * A langchain4j AI service interface whose implementation is generated by that library. The
	 * system message fixes the JSON shape that maps onto AIGroupOfPersons, and the {{it}}
	 * placeholder in the user message receives the single groups argument.
	 */
	public interface PersonExtractor {

		@SystemMessage({"""
    			You are an expert in human and material resources. The output must be a json object like that:
    			{
    				groupId: ...,
    				numberOfPersonsInGroup: ...,
    				persons: [
    					{
    						lastname: ... (conventional last name (not an identifier)),
    						firstname: ... (conventional first name (not an identifier)),
    						gender: ...
    					},
    					...
    				]
    			}
""" })

		@UserMessage("For each group in this array {{it}}, do you invent me the gender, the firstname and the lastname of each person of group (avoid duplicates names and names in this 'avoidsNames' list)") AIGroupOfPersons extractGroupOfPersons(
				String groups);
	}
}
