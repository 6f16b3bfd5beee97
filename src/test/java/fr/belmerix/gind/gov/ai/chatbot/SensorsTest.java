/*
 * Drives the running service's inventSensors operation end to end and checks the generic model it
 * returns. Each test builds SensorInput objects with small builder helpers, sends them in one
 * request through invent, and reads back the node properties, geolocation, thresholds and edges.
 * Output nodes come back in input order, one node per unit of an input's number, so an input with
 * number 2 yields two nodes. The service keeps a name counter for each nature across requests, and
 * the number helper reads that counter back out of the generated names.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static fr.belmerix.gind.gov.ai.chatbot.Models.COLLAB;
import static fr.belmerix.gind.gov.ai.chatbot.Models.VALLEY_CORNERS;
import static fr.belmerix.gind.gov.ai.chatbot.Models.inside;
import static fr.belmerix.gind.gov.ai.chatbot.Models.node;
import static fr.belmerix.gind.gov.ai.chatbot.Models.property;
import static fr.belmerix.gind.gov.ai.chatbot.Models.territory;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensors;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensors.SensorInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbReferencedActualities;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureDedicatedType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureMediaType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureOthersType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureQuantitativeType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureSocialType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThreshold;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThresholdType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaGeolocation;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SensorsTest {

    /**
     * Every invented sensor node must carry this type. The knowledge test also uses it to tell the
     * sensor apart from the piloted nodes that come back in the same model.
     */
    private static final QName SENSOR = new QName("http://www.gind.belmerix.fr/rio/core_model", "Sensor");

    /**
     * Six inputs give seven nodes because the social input asks for two. Each index of the
     * returned list lines up with the expected type, prefix and picture arrays below.
     */
    @Test
    void everySensorTypeIsNamedAfterItsNatureWithCountersThatGoOnAcrossRequests() throws Exception {
        // The spatial sensor must be placed inside this territory and linked to it, so its id is
        // compared with the broken edge's target later.
        GJaxbNode territory = territory(VALLEY_CORNERS);
        SensorInput spatial = sensor(GJaxbSensorType.SPATIAL, 1);
        spatial.setSensorTerritory(new SensorInput.SensorTerritory());
        spatial.getSensorTerritory().setNode(territory);
        SensorInput quantitative = sensor(GJaxbSensorType.QUANTITATIVE, 1);
        quantitative.getNature().setQuantitativeNature(GJaxbSensorNatureQuantitativeType.WATER_LEVEL);
        quantitative.setQuantitativeInput(new SensorInput.QuantitativeInput());
        SensorInput social = sensor(GJaxbSensorType.SOCIAL, 2);
        social.getNature().setSocialNature(GJaxbSensorNatureSocialType.MESSAGING);
        SensorInput media = sensor(GJaxbSensorType.MEDIA, 1);
        media.getNature().setMediaNature(GJaxbSensorNatureMediaType.VIDEO);
        SensorInput dedicated = sensor(GJaxbSensorType.DEDICATED, 1);
        dedicated.getNature().setDedicatedNature(GJaxbSensorNatureDedicatedType.INTRUSION_ALARM);
        dedicated.setDedicatedInput(new SensorInput.DedicatedInput());
        // An OTHERS input whose nature is KNOWLEDGE; its cypher text only has to be present here.
        SensorInput others = knowledge("MATCH (n) RETURN n");

        List<GJaxbNode> sensors = invent(spatial, quantitative, social, media, dedicated, others).getNode();

        assertEquals(List.of("SPATIAL", "QUANTITATIVE", "SOCIAL", "SOCIAL", "MEDIA", "DEDICATED", "OTHERS"),
                sensors.stream().map(s -> property(s, "type")).collect(Collectors.toList()));
        // subList(1, 7) leaves out the spatial sensor, whose input sets no nature.
        assertEquals(List.of("WATER_LEVEL", "MESSAGING", "MESSAGING", "VIDEO", "INTRUSION_ALARM", "KNOWLEDGE"),
                sensors.subList(1, 7).stream().map(s -> property(s, "nature")).collect(Collectors.toList()));
        // Each prefix is the nature (or the type, for the spatial sensor) in lower case with
        // spaces. The pictures keep underscores, and the video nature maps to media_video_sensor.
        String[] prefixes = {"spatial", "water level", "messaging", "messaging", "video", "intrusion alarm", "knowledge"};
        String[] pictures = {"spatial", "water_level", "messaging", "messaging", "media_video_sensor", "intrusion_alarm", "knowledge"};
        for (int i = 0; i < sensors.size(); i++) {
            GJaxbNode sensor = sensors.get(i);
            assertEquals(SENSOR, sensor.getType());
            // Only checks that the name has the form "<prefix> sensor <n>", since number fails the
            // test otherwise; the returned number is not used here.
            number(sensor, prefixes[i]);
            // Only the ending of the picture URL is compared, so whatever precedes "/sensors/" is
            // free to vary.
            String url = sensor.getModeling().getItemView().get(0).getSpecificModeling().getNodeMetaModeling()
                    .getModelingViewDefinition().getView().getUrl();
            assertTrue(url.endsWith("/sensors/" + pictures[i] + ".png"), url);
        }
        // Two nodes from one messaging input take consecutive numbers, for example 5 then 6.
        int messaging = number(sensors.get(2), "messaging");
        assertEquals(messaging + 1, number(sensors.get(3), "messaging"));

        // the spatial sensor stands at a random point of its territory, fixed onto it
        GJaxbNode.Geolocation.ItemView iv = sensors.get(0).getGeolocation().getItemView().get(0);
        assertTrue(inside(VALLEY_CORNERS, iv.getPoint()), iv.getPoint().getLatitude() + " " + iv.getPoint().getLongitude());
        assertTrue(iv.getSpecificGeolocation().getNodeMetaGeolocation().getPoint().getImage().endsWith("/spatial.png"));
        // The first broken edge of the spatial sensor must be a Fixed_Onto edge from the sensor to
        // the territory node.
        GJaxbNode.BrokenEdges.BrokenEdge fixedOnto = sensors.get(0).getBrokenEdges().getBrokenEdge().get(0);
        assertEquals(new QName(COLLAB, "Fixed_Onto"), fixedOnto.getEdge().getType());
        assertEquals(sensors.get(0).getId(), fixedOnto.getSourceId());
        assertEquals(territory.getId(), fixedOnto.getTargetId());

        // a later request goes on with the same nature's counter
        List<GJaxbNode> next = invent(social).getNode();
        assertEquals(messaging + 2, number(next.get(0), "messaging"));
        assertEquals(messaging + 3, number(next.get(1), "messaging"));
    }

    /**
     * Three humidity inputs are sent in one request, and only the middle one sets a name, a unit
     * and two thresholds.
     */
    @Test
    void quantitativeSensorKeepsItsCustomNameUnitAndThresholds() throws Exception {
        SensorInput first = humidity();
        SensorInput custom = humidity();
        // The custom name replaces the generated "<prefix> sensor <n>" name, so number cannot be
        // applied to this node.
        custom.getQuantitativeInput().setNameForOther("Cellar probe");
        custom.getQuantitativeInput().setUnit("%");
        GJaxbThreshold min = new GJaxbThreshold();
        min.setType(GJaxbThresholdType.MIN);
        min.setValue(12.5f);
        min.setReferencedActualities(actualities("Flood"));
        GJaxbThreshold max = new GJaxbThreshold();
        max.setType(GJaxbThresholdType.MAX);
        max.setValue(80f);
        custom.getQuantitativeInput().getThreshold().add(min);
        custom.getQuantitativeInput().getThreshold().add(max);
        SensorInput last = humidity();

        List<GJaxbNode> sensors = invent(first, custom, last).getNode();

        // If the first node is humidity sensor 3, the custom probe silently uses 4 and the last
        // node must be humidity sensor 5.
        int humidity = number(sensors.get(0), "humidity");
        GJaxbNode probe = sensors.get(1);
        assertEquals("Cellar probe", property(probe, "name"));
        assertEquals("%", property(probe, "unit"));
        // the custom name still takes a number from the nature's counter
        assertEquals(humidity + 2, number(sensors.get(2), "humidity"));

        // The thresholds property is JSON array text. Each entry has a type, a value as a string,
        // and a "referenced events" entry holding a nested JSON array as text.
        JSONArray thresholds = new JSONArray(property(probe, "thresholds"));
        assertEquals(2, thresholds.length());
        assertEquals("MIN", thresholds.getJSONObject(0).getString("type"));
        // The value is the float written as Java prints it: 12.5f gives "12.5" and 80f gives
        // "80.0".
        assertEquals("12.5", thresholds.getJSONObject(0).getString("value"));
        assertEquals("Flood", events(thresholds.getJSONObject(0)).getJSONObject(0).getString("name"));
        assertEquals("MAX", thresholds.getJSONObject(1).getString("type"));
        assertEquals("80.0", thresholds.getJSONObject(1).getString("value"));
        // A threshold without referenced actualities still has the key, holding an empty array.
        // Without the key, events would throw instead.
        assertEquals(0, events(thresholds.getJSONObject(1)).length());
    }

    /**
     * Two radars are sent: the first has a territory and two actualities, and the second has
     * neither.
     */
    @Test
    void radarCoverageIsATriangleFromItsPointWithAMaxThresholdOnItsActualities() throws Exception {
        SensorInput radar = radar();
        radar.setSensorTerritory(new SensorInput.SensorTerritory());
        radar.getSensorTerritory().setNode(territory(VALLEY_CORNERS));
        GJaxbReferencedActualities actualities = actualities("Intrusion", "Theft");
        radar.getDedicatedInput().setReferencedActualities(actualities);
        // With no territory, this radar has no point from which to build its coverage.
        SensorInput radarWithoutPlace = radar();

        List<GJaxbNode> sensors = invent(radar, radarWithoutPlace).getNode();

        GJaxbNode sensor = sensors.get(0);
        GJaxbNode.Geolocation.ItemView iv = sensor.getGeolocation().getItemView().get(0);
        // A radar is located by an area instead of a point.
        assertNull(iv.getPoint());
        // The triangle is the centre, then a point 0.0005 north, then a point 0.0005 east. For
        // example, a centre at (45.0, 5.0) gives (45.0005, 5.0) and (45.0, 5.0005). The 1e-6
        // tolerance on shifted coordinates allows for floating-point rounding of the addition, and
        // 1e-9 applies to the unchanged ones.
        List<GJaxbPointType> triangle = iv.getArea().getPoint();
        assertEquals(3, triangle.size());
        GJaxbPointType centre = triangle.get(0);
        assertTrue(inside(VALLEY_CORNERS, centre));
        assertEquals(centre.getLatitude() + 0.0005, triangle.get(1).getLatitude(), 1e-6);
        assertEquals(centre.getLongitude(), triangle.get(1).getLongitude(), 1e-9);
        assertEquals(centre.getLatitude(), triangle.get(2).getLatitude(), 1e-9);
        assertEquals(centre.getLongitude() + 0.0005, triangle.get(2).getLongitude(), 1e-6);
        GJaxbNodeMetaGeolocation.Area area = iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea();
        // The area's stroke colour must equal the sensor's color property.
        assertEquals(property(sensor, "color"), area.getStrokeColor());

        // The input sets no threshold, yet the radar gets one MAX threshold with value 1.0 that
        // references the dedicated input's actualities.
        JSONArray thresholds = new JSONArray(property(sensor, "thresholds"));
        assertEquals(1, thresholds.length());
        assertEquals("MAX", thresholds.getJSONObject(0).getString("type"));
        assertEquals("1.0", thresholds.getJSONObject(0).getString("value"));
        JSONArray events = events(thresholds.getJSONObject(0));
        assertEquals(2, events.length());
        // The event keeps the id the actuality node had in the request.
        assertEquals(actualities.getNode().get(0).getId(), events.getJSONObject(0).getString("id"));
        assertEquals("Theft", events.getJSONObject(1).getString("name"));

        // without a point the radar gets an empty area
        GJaxbNode.Geolocation.ItemView empty = sensors.get(1).getGeolocation().getItemView().get(0);
        assertNull(empty.getPoint());
        assertTrue(empty.getArea().getPoint().isEmpty());
    }

    /**
     * One knowledge sensor with a cypher rule, one actuality and two piloted goods.
     */
    @Test
    void knowledgeSensorAlertsOnItsCypherRuleAndPilotsItsNodes() throws Exception {
        SensorInput knowledge = knowledge("MATCH (a:Actuality) RETURN count(a) > 3");
        knowledge.getOthersInput().getKnowledgeInput().setReferencedActualities(actualities("Fire"));
        knowledge.setPilots(new SensorInput.Pilots());
        knowledge.getPilots().getNode().add(node("Good", "Pump"));
        knowledge.getPilots().getNode().add(node("Good", "Gate"));

        GJaxbGenericModel model = invent(knowledge);

        // The model holds the sensor and the piloted nodes, so the sensor is found by its type.
        GJaxbNode sensor = model.getNode().stream().filter(n -> SENSOR.equals(n.getType())).findFirst().get();
        JSONObject threshold = new JSONArray(property(sensor, "thresholds")).getJSONObject(0);
        // A knowledge threshold carries its cypher under "rule" and has no "type" key, unlike the
        // quantitative and radar thresholds.
        assertEquals("MATCH (a:Actuality) RETURN count(a) > 3", threshold.getString("rule"));
        assertFalse(threshold.has("type"));
        assertEquals("Fire", events(threshold).getJSONObject(0).getString("name"));

        // Piloted nodes are returned in the order they were given.
        assertEquals(List.of("Pump", "Gate"), model.getNode().stream().filter(n -> !SENSOR.equals(n.getType()))
                .map(n -> property(n, "name")).collect(Collectors.toList()));
        // There is one Pilots edge per piloted node. Edge i and the sensor's broken edge i share
        // an id, with the sensor as source and piloted node i as target.
        assertEquals(2, model.getEdge().size());
        for (int i = 0; i < 2; i++) {
            GJaxbEdge pilots = model.getEdge().get(i);
            GJaxbNode.BrokenEdges.BrokenEdge be = sensor.getBrokenEdges().getBrokenEdge().get(i);
            assertEquals(new QName(COLLAB, "Pilots"), pilots.getType());
            assertEquals(sensor.getId(), pilots.getSource().getId());
            assertEquals(knowledge.getPilots().getNode().get(i).getId(), pilots.getTarget().getId());
            assertEquals(pilots.getId(), be.getEdge().getId());
            assertEquals(sensor.getId(), be.getSourceId());
            assertEquals(knowledge.getPilots().getNode().get(i).getId(), be.getTargetId());
        }
    }

    /**
     * Sends all inputs in order, in one inventSensors request under an Ollama llama 3.2 context,
     * and returns the resulting generic model; exceptions from the client propagate.
     */
    private static GJaxbGenericModel invent(SensorInput... inputs) throws Exception {
        GJaxbInventSensors request = new GJaxbInventSensors();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.getSensorInput().addAll(List.of(inputs));
        return RunningService.client().inventSensors(request).getGenericModel();
    }

    /**
     * The base input with a type, a count and an empty Nature; callers fill the nature field
     * matching the type.
     */
    private static SensorInput sensor(GJaxbSensorType type, int number) {
        SensorInput input = new SensorInput();
        input.setType(type);
        input.setNumber(number);
        input.setNature(new SensorInput.Nature());
        return input;
    }

    /**
     * A quantitative input with an empty QuantitativeInput that a test may fill with a name, a
     * unit and thresholds.
     */
    private static SensorInput humidity() {
        SensorInput input = sensor(GJaxbSensorType.QUANTITATIVE, 1);
        input.getNature().setQuantitativeNature(GJaxbSensorNatureQuantitativeType.HUMIDITY);
        input.setQuantitativeInput(new SensorInput.QuantitativeInput());
        return input;
    }

    private static SensorInput radar() {
        SensorInput input = sensor(GJaxbSensorType.DEDICATED, 1);
        input.getNature().setDedicatedNature(GJaxbSensorNatureDedicatedType.RADAR);
        input.setDedicatedInput(new SensorInput.DedicatedInput());
        return input;
    }

    /**
     * The cypher is nested as OthersInput, then KnowledgeInput, then ThresholdCondition, and each
     * level is created here before the next is set.
     */
    private static SensorInput knowledge(String cypher) {
        SensorInput input = sensor(GJaxbSensorType.OTHERS, 1);
        input.getNature().setOthersNature(GJaxbSensorNatureOthersType.KNOWLEDGE);
        input.setOthersInput(new SensorInput.OthersInput());
        input.getOthersInput().setKnowledgeInput(new SensorInput.OthersInput.KnowledgeInput());
        input.getOthersInput().getKnowledgeInput().setThresholdCondition(new SensorInput.OthersInput.KnowledgeInput.ThresholdCondition());
        input.getOthersInput().getKnowledgeInput().getThresholdCondition().setCypherCondition(cypher);
        return input;
    }

    /**
     * One "Actuality" node per name, in order; with no names the list of nodes is empty.
     */
    private static GJaxbReferencedActualities actualities(String... names) {
        GJaxbReferencedActualities actualities = new GJaxbReferencedActualities();
        for (String name : names) {
            actualities.getNode().add(node("Actuality", name));
        }
        return actualities;
    }

    /**
     * The "referenced events" value is itself JSON array text; getString throws when the key is
     * missing.
     */
    private static JSONArray events(JSONObject threshold) {
        return new JSONArray(threshold.getString("referenced events"));
    }

    // The number that ends a generated name "<prefix> sensor <n>".
    private static int number(GJaxbNode sensor, String prefix) {
        String name = property(sensor, "name");
        // Pattern.quote makes the prefix match literally, and matches() requires the whole name.
        // For example, "water level sensor 12" with prefix "water level" gives 12.
        Matcher matcher = Pattern.compile(Pattern.quote(prefix) + " sensor (\\d+)").matcher(name);
        assertTrue(matcher.matches(), name);
        return Integer.parseInt(matcher.group(1));
    }
}
