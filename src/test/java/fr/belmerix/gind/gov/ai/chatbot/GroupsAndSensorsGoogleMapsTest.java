/*
 * Checks that inventGroups and inventSensors put a node at the geocoded location of an address
 * text, by comparing its point with the location of the place record that place(...) reads. The
 * group test also expects the place photo as its one PNG resource. The sensor test gives the
 * sensor a territory far from the address, which shows that the address decides the position.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static fr.belmerix.gind.gov.ai.chatbot.Models.node;
import static fr.belmerix.gind.gov.ai.chatbot.Models.nodes;
import static fr.belmerix.gind.gov.ai.chatbot.Models.place;
import static fr.belmerix.gind.gov.ai.chatbot.Models.property;
import static fr.belmerix.gind.gov.ai.chatbot.Models.territory;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGroups;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGroupsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensors;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** inventGroups and inventSensors geocoding an address with GOOGLE_API_KEY set. */
class GroupsAndSensorsGoogleMapsTest {

    // A territory far from the station (latitudes 44..45), so a sensor placed in it cannot stand there.
    private static final double[][] CORNERS = {{44.0, 4.0}, {45.0, 4.0}, {44.0, 6.0}};

    @Test
    void aGroupWithAnAddressStandsAtTheFoundPlaceWithThePlacePhotoAsPicture() throws Exception {
        GJaxbInventGroups.GroupInput input = new GJaxbInventGroups.GroupInput();
        input.setGroupName("Town hall staff");
        // The group names an address and no territory.
        input.setGroupAddress("Hôtel de Ville de Lyon");
        // with a role, a group without place photo would get a stock photo instead
        input.getGroupRole().add(new GJaxbInventGroups.GroupInput.GroupRole());
        input.getGroupRole().get(0).setNode(node("Role", "Clerk"));
        GJaxbInventGroups request = new GJaxbInventGroups();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.getGroupInput().add(input);

        GJaxbInventGroupsResponse response = RunningService.client().inventGroups(request);

        List<GJaxbNode> groups = nodes(response.getGenericModel(), "Group");
        assertEquals(1, groups.size());
        GJaxbNode group = groups.get(0);
        assertEquals("Town hall staff", property(group, "name"));
        // The address text is kept as a property, word for word.
        assertEquals("Hôtel de Ville de Lyon", property(group, "address"));
        assertAt("gz_hotel_de_ville_lyon", group.getGeolocation().getItemView().get(0).getPoint());
        // Exactly one resource: the place photo, and no other picture.
        assertEquals(1, response.getExternalResource().size());
        assertEquals(group.getId() + "::picture", response.getExternalResource().get(0).getId());
        assertEquals("image/png", response.getExternalResource().get(0).getContentType());
    }

    @Test
    void aSensorByAddressStandsAtTheFoundPlaceRatherThanInItsTerritory() throws Exception {
        GJaxbInventSensors.SensorInput input = new GJaxbInventSensors.SensorInput();
        input.setType(GJaxbSensorType.SPATIAL);
        input.setNumber(1);
        input.setByAddress(true);
        // byAddress must be true for the address to be used. A territory is set as well so the
        // result shows which of the two decides the position.
        input.setSensorAddress("Gare Part-Dieu");
        input.setSensorTerritory(new GJaxbInventSensors.SensorInput.SensorTerritory());
        input.getSensorTerritory().setNode(territory(CORNERS));
        GJaxbInventSensors request = new GJaxbInventSensors();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.getSensorInput().add(input);

        GJaxbNode sensor = RunningService.client().inventSensors(request).getGenericModel().getNode().get(0);

        GJaxbNode.Geolocation.ItemView iv = sensor.getGeolocation().getItemView().get(0);
        assertAt("gz_gare_part_dieu", iv.getPoint());
        // The spatial sensor type appears as an image path ending in /spatial.png.
        assertTrue(iv.getSpecificGeolocation().getNodeMetaGeolocation().getPoint().getImage().endsWith("/spatial.png"));
        // not fixed onto the territory
        assertTrue(sensor.getBrokenEdges() == null || sensor.getBrokenEdges().getBrokenEdge().isEmpty());
    }

    /**
     * Reads [latitude, longitude] from the place's location array and compares each to within
     * 1e-9.
     */
    private static void assertAt(String placeId, GJaxbPointType point) throws Exception {
        JSONArray location = place(placeId).getJSONArray("location");
        assertEquals(location.getDouble(0), point.getLatitude(), 1e-9);
        assertEquals(location.getDouble(1), point.getLongitude(), 1e-9);
    }
}
