/*
 * Turns persons invented by a language model into nodes and edges of a generic model.
 * PersonExtractor asks the model for a JSON group of persons shaped like AIGroupOfPersons.
 * AIGroupOfPersons.convertToModel converts each AIPerson in turn and merges the results into one
 * model. AIPerson.convertToModel builds a Person node and links it to the role and territory nodes
 * given in the input. It can also place the person at a random point inside a territory, and add a
 * phone and a watch whose sensors come from AIChatbotImpl.inventSensors and are placed at the
 * person's point.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.ModelExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.context.SensorModelMapper;
import fr.belmerix.gind.gov.ai.chatbot.service.util.PhotosHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensors;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensorsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPersonInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRole;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureQuantitativeType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbTerritory;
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
	 * The text of each constant equals its name, so toString gives "MALE" or "FEMALE". That text
	 * is stored in the "gender" property and also builds the photo search query.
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

		@JsonProperty("mobilePhoneNumber")
		@Description("the mobile phone number of the person")
		public String mobilePhoneNumber;

		@JsonProperty("email")
		@Description("the email of the person")
		public String email;

		/**
		 * The date is kept as plain text and copied unchanged into the "birthdate" property. It is
		 * never parsed here.
		 */
		@JsonProperty("birthDate")
		@Description("the birthDate of the person (ISO format yyyy-MM-ddTHH:mm:ss)")
		public String birthDate;

		/**
		 * Being a primitive int, this stays 0 if the JSON omits it. The 150 to 210 range appears
		 * only in the description for the model and is not checked here.
		 */
		@JsonProperty("heightInCm")
		@Description("the height of the person in cm (between 150 and 210)")
		public int heightInCm;

		@JsonProperty("nationality")
		@Description("the nationality of the person in ISO 3166-1 alpha-2 format")
		public String nationality;

		/**
		 * Returns a new model holding the person plus every role and territory node it links to,
		 * and any phone, watch and sensor nodes with their edges. The person node is added last.
		 * Face pictures are appended to the caller's externalResource list, so one list collects
		 * pictures across several persons. Exceptions from the sensor service calls propagate to
		 * the caller.
		 */
		public GJaxbGenericModel convertToModel(GJaxbPersonInput input, GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbotImpl) throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();

			// The concept is looked up only so its node meta-modeling can be cloned into the view
			// when a face picture is found.
			GJaxbConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Person"));

			GJaxbNode person = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Person"));
			// Both containers are created up front because the role and territory loops append
			// broken edges and the next lines append an item view. Without them those appends
			// would have nowhere to go.
			person.setBrokenEdges(new GJaxbNode.BrokenEdges());
			person.setModeling(new GJaxbNode.Modeling());
			GJaxbNode.Modeling.ItemView ivCtxtAndPartner = new GJaxbNode.Modeling.ItemView();
			// A random UUID gives each call its own view id, for example "view_" followed by the
			// UUID text.
			ivCtxtAndPartner.setViewId("view_" + UUID.randomUUID());
			ivCtxtAndPartner.setPackageName("Context and partners");
			ivCtxtAndPartner.setPosition(new GJaxbPosition());
			person.getModeling().getItemView().add(ivCtxtAndPartner);

			// Java string concatenation turns a null part into the text "null". For example,
			// firstname "Ana" with lastname null gives "Ana null".
			GenericModelHelper.findProperty("name", person.getProperty(), true).setValue(firstname + " " + lastname);
			GenericModelHelper.findProperty("firstName", person.getProperty(), true).setValue(firstname);
			GenericModelHelper.findProperty("lastName", person.getProperty(), true).setValue(lastname);
			// A null gender throws a NullPointerException here, before any role, territory or
			// device is processed.
			GenericModelHelper.findProperty("gender", person.getProperty(), true).setValue(gender.toString());
			GenericModelHelper.findProperty("mobile phone number", person.getProperty(), true).setValue(mobilePhoneNumber);
			GenericModelHelper.findProperty("email", person.getProperty(), true).setValue(email);
			GenericModelHelper.findProperty("birthdate", person.getProperty(), true).setValue(birthDate);
			// Every invented person starts with presence "Available", whatever the model returned.
			GenericModelHelper.findProperty("presence", person.getProperty(), true).setValue("Available");
			GenericModelHelper.findProperty("height", person.getProperty(), true).setValue(String.valueOf(heightInCm));
			GenericModelHelper.findProperty("nationality", person.getProperty(), true).setValue(nationality);
			// Each person gets its own random bright colour, written as a hex string.
			GenericModelHelper.findProperty("color", person.getProperty(), true).setValue(ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor()));

			// The picture's id is the person id followed by "::picture", which ties the picture to
			// this node. Only when a photo is found does the view get a cloned copy of the
			// concept's node meta-modeling. If no photo is found, the view is left without
			// specific modeling.
			if (input.isAddFace()) {
				GJaxbExternalResourceType face = PhotosHelper.getInstance().getRandomPhotos(gender.toString() + " face");
				if (face != null) {
					face.setId(person.getId() + "::picture");
					externalResource.add(face);
					ivCtxtAndPartner.setSpecificModeling(new GJaxbNode.Modeling.ItemView.SpecificModeling());
					ivCtxtAndPartner.getSpecificModeling().setNodeMetaModeling(GenericModelHelper.clone(concept.getNodeMetaModeling(), GJaxbNodeMetaModeling.class));
				}
			}

			// Each role gives one Has edge from the person to the role node. The edge is stored
			// twice: in the model's edge list, and as a broken edge on the person that carries
			// both ids. The role node is added once per role entry.
			for (GJaxbRole role : input.getRole()) {
				// Create edge
				GJaxbEdge has = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Has"));

				// Link it
				has.setSource(person);
				has.setTarget(role.getNode());

				// Add in model
				model.getEdge().add(has);
				GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
				be.setEdge(has);
				be.setSourceId(person.getId());
				be.setTargetId(role.getNode().getId());
				person.getBrokenEdges().getBrokenEdge().add(be);
				model.getNode().add(role.getNode());
			}

			// This stays null when the input has no territory, no territory node or no
			// geolocation. In that case every device and sensor below keeps whatever point its
			// view already had.
			GJaxbNode.Geolocation.ItemView personPositionIv = null;
			if (input.getLocatedInTerritory() != null && input.getLocatedInTerritory().getNode() != null && input.getLocatedInTerritory().getNode().getGeolocation() != null) {
				// The first extracted geometry is cast to MultiPolygon, so a geometry of another
				// type throws a ClassCastException here.
				MultiPolygon polygon = (MultiPolygon) GeometryHelper.getInstance().extractGeometryFromGJaxbNode(input.getLocatedInTerritory().getNode()).getFirst();

				// The random point is drawn only from the first polygon of the multipolygon, so
				// other parts of the territory are never chosen.
				Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(GeometryHelper.getInstance().getFirstPolygon(polygon));
				person.setGeolocation(new GJaxbNode.Geolocation());
				personPositionIv = new GJaxbNode.Geolocation.ItemView();
				personPositionIv.setPoint(new GJaxbPointType());
				// A JTS point stores longitude as X and latitude as Y, which is why Y goes to
				// latitude.
				personPositionIv.getPoint().setLatitude(randomPoint.getY());
				personPositionIv.getPoint().setLongitude(randomPoint.getX());
				person.getGeolocation().getItemView().add(personPositionIv);
			}

			// The same pattern as the role loop: an Acts_On edge, a matching broken edge on the
			// person, and the territory node added to the model. A null or empty list adds
			// nothing.
			if (input.getActsOnTerritories() != null && !input.getActsOnTerritories().isEmpty()) {
				for (GJaxbTerritory territory : input.getActsOnTerritories()) {
					GJaxbEdge acts_on = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Acts_On"));

					acts_on.setSource(person);
					acts_on.setTarget(territory.getNode());

					model.getEdge().add(acts_on);

					GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
					be.setEdge(acts_on);
					be.setSourceId(person.getId());
					be.setTargetId(territory.getNode().getId());
					person.getBrokenEdges().getBrokenEdge().add(be);
					model.getNode().add(territory.getNode());

				}
			}

			if (input.isAddPhone()) {

				// The phone is a Good node. Its fixed Fixed_Onto edge goes from the phone to the
				// person.
				GJaxbNode phone = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Good"));
				// Ids derive from the person id, so every device node and edge can be found from
				// it. For example, person "p1" gives "p1_phone" and "p1_fixedOntoPhone".
				phone.setId(person.getId() + "_phone");
				// getName reads the "name" property set above, so this must run after that
				// property is filled, or the label would not hold the person's full name.
				GenericModelHelper.findProperty("name", phone.getProperty(), true).setValue("Phone of " + GenericModelHelper.getName(person));
				GJaxbEdge fixedOntoPhone = GenericModelHelper.createEdgeBetweenNodes(phone, person, GenericModelHelper.collab("Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
				fixedOntoPhone.setId(person.getId() + "_fixedOntoPhone");

				// Sensors
				GJaxbInventSensors inventSensors = new GJaxbInventSensors();
				inventSensors.setContext(context);

				GJaxbInventSensors.SensorInput si = new GJaxbInventSensors.SensorInput();
				si.setType(GJaxbSensorType.SPATIAL);

				si.setNumber(1);
				inventSensors.getSensorInput().add(si);

				// One SPATIAL sensor is requested in the same context as the person.
				GJaxbInventSensorsResponse inventSensorsResp = aiChatbotImpl.inventSensors(inventSensors);

				// Only the first node of the answer is used. An answer model with no nodes throws
				// an IndexOutOfBoundsException.
				GJaxbNode spatialSensor = inventSensorsResp.getGenericModel().getNode().get(0);
				spatialSensor.setId(person.getId() + "_spatialSensor");

				// put same position of cellphone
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

				// The chain runs sensor, then phone, then person: the sensor is fixed onto the
				// phone, which is fixed onto the person.
				GJaxbEdge fixedOntoSpatialSensor = GenericModelHelper.createEdgeBetweenNodes(spatialSensor, phone, new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
				fixedOntoSpatialSensor.setId(person.getId() + "_fixedOntoSpatialSensor");

				// Nodes and edges join the model only after every id above has been reset. The
				// phone and sensor are therefore stored under their final ids.
				model.getNode().add(phone);
				model.getNode().add(spatialSensor);
				model.getEdge().add(fixedOntoPhone);
				model.getEdge().add(fixedOntoSpatialSensor);

			}

			// The watch repeats the phone pattern but carries two sensors. Each comes from its own
			// inventSensors call, and both are fixed onto the watch.
			if (input.isAddWatch()) {
				GJaxbNode watch = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Good"));
				watch.setId(person.getId() + "_watch");
				GenericModelHelper.findProperty("name", watch.getProperty(), true).setValue("Watch of " + GenericModelHelper.getName(person));
				GJaxbEdge fixedOntoWatch = GenericModelHelper.createEdgeBetweenNodes(watch, person, new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
				fixedOntoWatch.setId(person.getId() + "_fixedOntoWatch");

				// Sensors
				GJaxbInventSensors inventSensors = new GJaxbInventSensors();
				inventSensors.setContext(context);

				GJaxbInventSensors.SensorInput siThermal = new GJaxbInventSensors.SensorInput();
				siThermal.setType(GJaxbSensorType.QUANTITATIVE);
				siThermal.setNature(new GJaxbInventSensors.SensorInput.Nature());
				siThermal.getNature().setQuantitativeNature(GJaxbSensorNatureQuantitativeType.THERMAL);
				siThermal.setQuantitativeInput(new GJaxbInventSensors.SensorInput.QuantitativeInput());
				// The thermal sensor gets a minimum of 36.0 and a maximum of 39.0, in celsius.
				siThermal.getQuantitativeInput().getThreshold().add(SensorModelMapper.createThreshold(GJaxbThresholdType.MIN, 36.0F, null, false));
				siThermal.getQuantitativeInput().getThreshold().add(SensorModelMapper.createThreshold(GJaxbThresholdType.MAX, 39.0F, null, false));
				siThermal.getQuantitativeInput().setUnit("celsius");
				siThermal.setNumber(1);
				inventSensors.getSensorInput().add(siThermal);

				GJaxbInventSensorsResponse inventSensorsResp = aiChatbotImpl.inventSensors(inventSensors);

				// As with the phone, only the first returned node is taken, and it is renamed, for
				// example to "p1_temperatureSensor".
				GJaxbNode temperatureSensor = inventSensorsResp.getGenericModel().getNode().get(0);
				temperatureSensor.setId(person.getId() + "_temperatureSensor");

				// put same position of watch
				GJaxbNode.Geolocation.ItemView ivThermalSensor = GenericModelHelper.getItemViewPoint(temperatureSensor, true);
				ivThermalSensor.setShow(false);
				if (personPositionIv != null && personPositionIv.getPoint() != null) {
					ivThermalSensor.getPoint().setLatitude(personPositionIv.getPoint().getLatitude());
					ivThermalSensor.getPoint().setLongitude(personPositionIv.getPoint().getLongitude());
				}

				// Sensors
				inventSensors = new GJaxbInventSensors();
				inventSensors.setContext(context);

				GJaxbInventSensors.SensorInput siCardiacRythm = new GJaxbInventSensors.SensorInput();
				siCardiacRythm.setType(GJaxbSensorType.QUANTITATIVE);
				siCardiacRythm.setNature(new GJaxbInventSensors.SensorInput.Nature());
				siCardiacRythm.getNature().setQuantitativeNature(GJaxbSensorNatureQuantitativeType.CARDIAC_RYTHM);
				siCardiacRythm.setQuantitativeInput(new GJaxbInventSensors.SensorInput.QuantitativeInput());
				// The cardiac rhythm sensor gets a minimum of 60.0 and a maximum of 150.0, in bpm.
				siCardiacRythm.getQuantitativeInput().getThreshold().add(SensorModelMapper.createThreshold(GJaxbThresholdType.MIN, 60.0F, null, false));
				siCardiacRythm.getQuantitativeInput().getThreshold().add(SensorModelMapper.createThreshold(GJaxbThresholdType.MAX, 150.0F, null, false));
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

				// The watch itself is hidden and placed at the person's point, like its two
				// sensors.
				GJaxbNode.Geolocation.ItemView ivWatch = GenericModelHelper.getItemViewPoint(watch, true);
				ivWatch.setShow(false);
				if (personPositionIv != null && personPositionIv.getPoint() != null) {
					ivWatch.getPoint().setLatitude(personPositionIv.getPoint().getLatitude());
					ivWatch.getPoint().setLongitude(personPositionIv.getPoint().getLongitude());
				}

				// Both sensor edges point from the sensor to the watch. The watch edge created
				// above points from the watch to the person.
				GJaxbEdge temperatureFixedOnto = GenericModelHelper.createEdgeBetweenNodes(temperatureSensor, watch, new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
				temperatureFixedOnto.setId(person.getId() + "_temperatureFixedOnto");
				GJaxbEdge cardiacRythmFixedOnto = GenericModelHelper.createEdgeBetweenNodes(cardiacRythmSensor, watch, new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Fixed_Onto"), GJaxbRelationModeType.ASSOCIATION);
				cardiacRythmFixedOnto.setId(person.getId() + "_cardiacRythmFixedOnto");

				model.getNode().add(watch);
				model.getNode().add(temperatureSensor);
				model.getNode().add(cardiacRythmSensor);
				model.getEdge().add(fixedOntoWatch);
				model.getEdge().add(temperatureFixedOnto);
				model.getEdge().add(cardiacRythmFixedOnto);

			}

			// The person node is added after every related node, so it comes last in the node
			// list.
			model.getNode().add(person);

			return model;
		}

		/**
		 * Every person reports an empty id and an empty name through these overrides. The node id
		 * comes from the created concept instead.
		 */
		@Override
		public String getId() {
			return "";
		}

		@Override
		public String getName() {
			return "";
		}
	}

	/**
	 * Mirrors the JSON object that PersonExtractor asks the model to return, with its persons held
	 * as AIPerson entries.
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
		 * Every person is converted with the same input. All of them therefore share the same
		 * roles, territories and add flags, but each draws its own random point and colour. Each
		 * partial model is merged into the running one through pushInModel, and the result is
		 * reassigned each time. An empty persons list yields an empty model, and a null list
		 * throws a NullPointerException.
		 */
		public GJaxbGenericModel convertToModel(GJaxbPersonInput personInput, GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbotImpl) throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();
			for (AIPerson aiPerson : persons) {
				model = GenericModelHelper.pushInModel(model, aiPerson.convertToModel(personInput, context, externalResource, aiChatbotImpl));
			}
			return model;
		}

		@Override
		public String getId() {
			return "";
		}

		@Override
		public String getName() {
			return "";
		}
	}

	/**
	 * A LangChain4j AI service interface. The system message fixes the JSON shape, the user
	 * message carries the request, and the answer is mapped onto AIGroupOfPersons.
	 */
	public interface PersonExtractor extends ModelExtractor {

		/**
		 * The single String argument replaces the {{it}} placeholder in the user message. The
		 * caller is expected to pass the array of groups, including the names to avoid, as text.
		 */
		@SystemMessage("    \t\t\tYou are an expert in human and material resources. The output must be a json object like that:\n    \t\t\t{\n    \t\t\t\tgroupId: ...,\n    \t\t\t\tnumberOfPersonsInGroup: ... (correspond to the size of 'persons' array attribute below),\n    \t\t\t\tpersons: [\n    \t\t\t\t\t{\n    \t\t\t\t\t\tlastname: ... (conventional last name (not an identifier)),\n    \t\t\t\t\t\tfirstname: ... (conventional first name (not an identifier)),\n    \t\t\t\t\t\tgender: ...\n    \t\t\t\t\t\tmobilePhoneNumber: ...\n    \t\t\t\t\t\temail: ...\n    \t\t\t\t\t\tbirthDate: ...\n    \t\t\t\t\t\theightInCm: ...\n    \t\t\t\t\t\tnationality: ...\n    \t\t\t\t\t},\n    \t\t\t\t\t...\n    \t\t\t\t]\n    \t\t\t}\n")
		@UserMessage("For each group in this array {{it}}, do you invent me the gender, a fake phone mobile number, a fake email, a fake birthdate (between 18 and 60 years), a fake height, a fake nationality, the firstname and the lastname of each person of group (avoid duplicates names and names in this 'avoidsNames' list)")
		AIGroupOfPersons extractGroupOfPersons(String input);

	}
}
