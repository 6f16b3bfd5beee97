/*
 * Turns a sensor request into generic-model content on a sensor node. getSensorUrl picks an icon
 * path from the sensor's type and nature. That path is then passed to setSensorImageModeling and
 * setGeolocOnSensor, so it has to be resolved before either is called. setPilots and
 * setGeolocOnSensor link the sensor to pilot nodes and to a territory through edges recorded as
 * broken edges on the sensor. createThresholds stores alert thresholds as a JSON table in the
 * sensor's "thresholds" property.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.pojo.context;

import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.PlacesApi;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.PlacesSearchResponse;
import com.google.maps.model.PlacesSearchResult;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.AIPojo;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensors;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPersonInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbReferencedActualities;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThreshold;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThresholdType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbDimension;
import fr.belmerix.gind.modeler.metamodel.GJaxbModelingViewDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaGeolocation;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaModeling;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PojoSensor {

	public static class AISensor extends AIPojo {

		public GJaxbGenericModel convertToModel(GJaxbPersonInput input, GJaxbContext context,
				List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbotImpl) throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();

			return model;
		}
	}

	public static interface SensorExtractor {
	}

	/**
	 * Fills only type, value and referenced actualities, so the result always takes the typed
	 * branch in createThresholds and never carries a rule.
	 */
	public static GJaxbThreshold createThreshold(GJaxbThresholdType type, float value, GJaxbReferencedActualities referencedActualities,
			boolean deleteOlderAlerts) {
		GJaxbThreshold threshold = new GJaxbThreshold();
		threshold.setType(type);
		threshold.setValue(value);
		threshold.setReferencedActualities(referencedActualities);
		return threshold;
	}

	/**
	 * Each threshold becomes one row of properties, and the whole table is written once, after the
	 * loop, as a single JSON array string.
	 */
	public static void createThresholds(GJaxbNode sensor, List<GJaxbThreshold> thresholds) {
		List<List<GJaxbProperty>> tableProps = new ArrayList<List<GJaxbProperty>>();

		for (GJaxbThreshold threshold : thresholds) {
			List<GJaxbProperty> rowProp = new ArrayList<GJaxbProperty>();
			// A typed threshold is stored as a type and value pair, while an untyped one is stored
			// by its rule alone, so each row has either type and value or rule, never all three.
			if (threshold.isSetType()) {
				rowProp.add(GenericModelHelper.createProperty("type", threshold.getType().toString()));
				// The float is turned into text by string concatenation, so 3.5f gives "3.5" and
				// 10f gives "10.0".
				rowProp.add(GenericModelHelper.createProperty("value", "" + threshold.getValue()));
			} else {
				rowProp.add(GenericModelHelper.createProperty("rule", threshold.getRule()));
			}
			// The referenced events are nested as a JSON array string inside the row's own
			// property, giving a table within a table.
			rowProp.add(GenericModelHelper.createProperty("referenced events", GenericModelHelper
					.convertTableToJSONArray(addReferencedActualitiesForSensor(threshold.getReferencedActualities())).toString()));

			tableProps.add(rowProp);
		}
		// This replaces the whole "thresholds" value, so calling the method again overwrites
		// earlier thresholds rather than appending to them.
		GenericModelHelper.findProperty("thresholds", sensor.getProperty(), true)
				.setValue(GenericModelHelper.convertTableToJSONArray(tableProps).toString());
	}

	/**
	 * Builds one row per referenced node, holding its id and its name as resolved by
	 * GenericModelHelper.getName.
	 */
	public static List<List<GJaxbProperty>> addReferencedActualitiesForSensor(GJaxbReferencedActualities referencedActualities) {
		List<List<GJaxbProperty>> refsTableAct = new ArrayList<List<GJaxbProperty>>();
		// A null argument yields an empty table instead of an exception, so thresholds without
		// referenced actualities still serialise.
		if (referencedActualities != null) {

			for (GJaxbNode refActObj : referencedActualities.getNode()) {
				List<GJaxbProperty> refsRowAct = new ArrayList<GJaxbProperty>();
				refsRowAct.add(GenericModelHelper.createProperty("id", refActObj.getId()));
				refsRowAct.add(GenericModelHelper.createProperty("name", GenericModelHelper.getName(refActObj)));
				refsTableAct.add(refsRowAct);
			}
		}
		return refsTableAct;
	}

	/**
	 * Does nothing unless pilots are set; otherwise each pilot node gets its own edge.
	 */
	public static void setPilots(GJaxbInventSensors.SensorInput si, GJaxbNode sensor, GJaxbGenericModel model) throws Exception {
		if (si.isSetPilots()) {
			for (GJaxbNode iot : si.getPilots().getNode()) {

				// Each edge runs from the sensor to the pilot. It is kept both in the model's edge
				// list and as a broken edge on the sensor, which expects the sensor to already
				// carry a BrokenEdges container.
				GJaxbEdge pilots = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Pilots"));
				pilots.setSource(sensor);
				pilots.setTarget(iot);

				GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
				be.setEdge(pilots);
				be.setSourceId(sensor.getId());
				be.setTargetId(iot.getId());
				sensor.getBrokenEdges().getBrokenEdge().add(be);
				model.getEdge().add(pilots);
				// The pilot node is added to the model once for each time it appears in the input,
				// so a repeated pilot gives repeated entries.
				model.getNode().add(iot);
			}
		}
	}

	/**
	 * Replaces any existing modeling on the sensor with a single item view that shows the icon at
	 * sensorUrl.
	 */
	public static void setSensorImageModeling(GJaxbNode sensor, String sensorUrl) {
		sensor.setModeling(new GJaxbNode.Modeling());

		GJaxbNode.Modeling.ItemView iv = new GJaxbNode.Modeling.ItemView();
		// A random UUID gives each call a view id distinct from earlier ones.
		iv.setViewId("view_" + UUID.randomUUID().toString());
		iv.setPackageName("Context And Partners");
		iv.setPosition(new GJaxbPosition());
		iv.getPosition().setX(0f);
		iv.getPosition().setY(0f);

		iv.setSpecificModeling(new GJaxbNode.Modeling.ItemView.SpecificModeling());
		iv.getSpecificModeling().setNodeMetaModeling(new GJaxbNodeMetaModeling());
		iv.getSpecificModeling().getNodeMetaModeling().setModelingViewDefinition(new GJaxbModelingViewDefinition());
		iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().setView(new GJaxbModelingViewDefinition.View());
		iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setDimension(new GJaxbDimension());
		// The icon is drawn as a 48 by 48 view placed at the origin, position 0,0.
		iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setWidth(48);
		iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setHeight(48);
		iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(sensorUrl);

		sensor.getModeling().getItemView().add(iv);
	}

	/**
	 * Resolves the icon path by turning the sensor's nature into a lowercase, space-separated key
	 * and looking it up in a fixed table. The paths keep the ##application_name## token as it is.
	 */
	public static String getSensorUrl(GJaxbInventSensors.SensorInput si) throws Exception {
		// Keys are lowercased here so they compare equal to the lowercased nature strings built
		// below.
		Map<String, String> mapSensorsUrls = new HashMap<String, String>();
		mapSensorsUrls.put("Water Level".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/water_level.png");
		mapSensorsUrls.put("Thermal".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/thermal.png");
		mapSensorsUrls.put("Humidity".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/humidity.png");
		mapSensorsUrls.put("Pressure".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/pressure.png");
		mapSensorsUrls.put("Radiation".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/radiation.png");
		mapSensorsUrls.put("Toxic Gas".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/toxic_gas.png");
		mapSensorsUrls.put("Explosive Gas".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/explosive_gas.png");
		mapSensorsUrls.put("Cardiac Rythm".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/cardiac_rythm.png");
		mapSensorsUrls.put("Other".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/other_sensor.png");
		mapSensorsUrls.put("Twitter".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/twitter.png");
		mapSensorsUrls.put("Messaging".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/messaging.png");
		mapSensorsUrls.put("Smoke".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/smoke.png");
		mapSensorsUrls.put("Intrusion alarm".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/intrusion_alarm.png");
		mapSensorsUrls.put("Pushbutton".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/pushbutton.png");
		mapSensorsUrls.put("Radar".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/radar.png");
		mapSensorsUrls.put("Spatial".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/spatial.png");
		mapSensorsUrls.put("Picture".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/media_picture_sensor.png");
		mapSensorsUrls.put("Sound".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/media_sound_sensor.png");
		mapSensorsUrls.put("Video".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/media_video_sensor.png");

		mapSensorsUrls.put("Knowledge".toLowerCase(),
				"/##application_name##/webjars/gind/rio/core_model/images/model/context/sensors/knowledge.png");

		// Spatial sensors are keyed by their type itself; every other type is keyed by the nature
		// field that matches it.
		String sensorNatureType = null;
		if (si.getType().equals(GJaxbSensorType.SPATIAL)) {
			// Underscores become spaces and the text is lowercased, so a value whose string form
			// is WATER_LEVEL would become "water level" and match the first entry.
			sensorNatureType = si.getType().toString().replaceAll("_", " ").toLowerCase();
		} else if (si.getType().equals(GJaxbSensorType.QUANTITATIVE)) {
			sensorNatureType = si.getNature().getQuantitativeNature().toString().replaceAll("_", " ").toLowerCase();
		} else if (si.getType().equals(GJaxbSensorType.SOCIAL)) {
			sensorNatureType = si.getNature().getSocialNature().toString().replaceAll("_", " ").toLowerCase();
		} else if (si.getType().equals(GJaxbSensorType.DEDICATED)) {
			sensorNatureType = si.getNature().getDedicatedNature().toString().replaceAll("_", " ").toLowerCase();
		} else if (si.getType().equals(GJaxbSensorType.MEDIA)) {
			sensorNatureType = si.getNature().getMediaNature().toString().replaceAll("_", " ").toLowerCase();
		} else if (si.getType().equals(GJaxbSensorType.OTHERS)) {
			sensorNatureType = si.getNature().getOthersNature().toString().replaceAll("_", " ").toLowerCase();
		}

		// A type outside the six branches leaves the key null, and a nature with no entry gives no
		// match; both end in the exception below.
		String imageUrl = mapSensorsUrls.get(sensorNatureType);
		if (imageUrl == null)
			throw new Exception("Impossible to find image url corresponding to: " + sensorNatureType);

		return imageUrl;
	}

	/**
	 * Places the sensor either at a geocoded address or at a random point inside its territory.
	 * The address path is tried first, and the territory path only runs when the address path is
	 * not taken.
	 */
	public static void setGeolocOnSensor(GeoApiContext geoApiContext, GJaxbInventSensors.SensorInput si, GJaxbNode sensor, String sensorUrl,
			GJaxbGenericModel model) throws Exception {
		// The address path needs byAddress to be set, a non-null Google Maps context and a
		// non-blank address. If any of these is missing, control falls to the territory branch.
		if (si.isByAddress() && geoApiContext != null && si.getSensorAddress() != null && !si.getSensorAddress().isBlank()) {
			// A Places text search finds candidate places for the address, and only the first
			// result is used.
			PlacesSearchResponse results = PlacesApi.textSearchQuery(geoApiContext, si.getSensorAddress()).await();
			if (results != null && results.results.length > 0) {
				PlacesSearchResult resPlace = results.results[0];
				// The chosen place id is then geocoded to get coordinates. If the search or the
				// geocoding returns nothing, the sensor gets no geolocation, and the territory
				// branch is not tried.
				GeocodingResult[] detail = GeocodingApi.newRequest(geoApiContext).place(resPlace.placeId).await();
				if (detail != null && detail.length > 0) {
					sensor.setGeolocation(new GJaxbNode.Geolocation());
					GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
					iv.setSpecificGeolocation(new GJaxbNode.Geolocation.ItemView.SpecificGeolocation());
					iv.getSpecificGeolocation().setNodeMetaGeolocation(new GJaxbNodeMetaGeolocation());
					iv.getSpecificGeolocation().getNodeMetaGeolocation().setPoint(new GJaxbNodeMetaGeolocation.Point());
					// The same icon URL used for the modeling view is reused as the map marker
					// image.
					iv.getSpecificGeolocation().getNodeMetaGeolocation().getPoint().setImage(sensorUrl);
					iv.setPoint(new GJaxbPointType());
					iv.getPoint().setLatitude(detail[0].geometry.location.lat);
					iv.getPoint().setLongitude(detail[0].geometry.location.lng);
					sensor.getGeolocation().getItemView().add(iv);
				}
			}
		} else if (si.getSensorTerritory() != null && si.getSensorTerritory().getNode() != null) {
			// place the sensor at a random point inside the territory polygon
			Polygon polygon = (Polygon) GeometryHelper.getInstance()
					.extractGeometryFromGJaxbNode(si.getSensorTerritory().getNode()).get(0);
			// The first geometry taken from the territory node is cast to a polygon, and a random
			// point inside it becomes the sensor's position. The position therefore differs from
			// one call to the next.
			Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(polygon);

			sensor.setGeolocation(new GJaxbNode.Geolocation());
			GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
			iv.setSpecificGeolocation(new GJaxbNode.Geolocation.ItemView.SpecificGeolocation());
			iv.getSpecificGeolocation().setNodeMetaGeolocation(new GJaxbNodeMetaGeolocation());
			iv.getSpecificGeolocation().getNodeMetaGeolocation().setPoint(new GJaxbNodeMetaGeolocation.Point());
			iv.getSpecificGeolocation().getNodeMetaGeolocation().getPoint().setImage(sensorUrl);
			iv.setPoint(new GJaxbPointType());
			// JTS points store x as longitude and y as latitude, hence the swap when filling the
			// point.
			iv.getPoint().setLatitude(randomPoint.getY());
			iv.getPoint().setLongitude(randomPoint.getX());
			sensor.getGeolocation().getItemView().add(iv);

			// The Fixed_Onto edge links the sensor to its territory. Unlike the Pilots edges, it
			// is recorded only among the sensor's broken edges, and this branch never touches the
			// model argument.
			GJaxbEdge fixedOnto = EffectiveMetaModelPluginManager.getInstance()
					.createEdgeConcept(GenericModelHelper.collab("Fixed_Onto"));
			fixedOnto.setSource(sensor);
			fixedOnto.setTarget(si.getSensorTerritory().getNode());

			GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
			be.setEdge(fixedOnto);
			be.setSourceId(sensor.getId());
			be.setTargetId(si.getSensorTerritory().getNode().getId());
			sensor.getBrokenEdges().getBrokenEdge().add(be);
		}
	}
}
