/*
 * Calls the running service's address operations (inventBuildings, inventRoads and
 * inventTerritories) and checks each returned node against the place record that place(...) reads
 * by id, so expected coordinates come from the same place data rather than from constants in the
 * test. Requests are built with address(...), placeId(...) and territories(...), and every input
 * gets a fresh random id. Geometry is compared point by point and in order through assertPoints,
 * with closed rings built by ring(...) from a place's outline. Each building or territory picture
 * is checked by assertPicture among the response's external resources.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static fr.belmerix.gind.gov.ai.chatbot.Models.COLLAB;
import static fr.belmerix.gind.gov.ai.chatbot.Models.area;
import static fr.belmerix.gind.gov.ai.chatbot.Models.place;
import static fr.belmerix.gind.gov.ai.chatbot.Models.property;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai_chatbot.FaultMessage;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAddressInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAddressType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventBuildings;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventBuildingsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRoads;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTerritories;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTerritoriesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbUnpreciseAddressInput;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** inventBuildings, inventRoads and inventTerritories with GOOGLE_API_KEY set, answered from the stand-in's gazetteer. */
class AddressesGoogleMapsTest {

    @Test
    void inventBuildingsGivesAGoodOverTheViewportOfTheFoundPlaceWithItsPhoto() throws Exception {
        GJaxbInventBuildings request = new GJaxbInventBuildings();
        // The text must resolve to the place read below as gz_hotel_de_ville_villeurbanne, whose
        // viewport gives the expected area.
        request.getAddressInput().add(address("Town hall", "Hôtel de Ville Villeurbanne", GJaxbAddressType.BUILDING));

        GJaxbInventBuildingsResponse response = RunningService.client().inventBuildings(request);

        // A null unprecise query shows the address was resolved directly instead of being sent
        // back as a list of candidates.
        assertNull(response.getUnpreciseQuery());
        assertEquals(1, response.getGenericModel().getNode().size());
        GJaxbNode building = response.getGenericModel().getNode().get(0);
        assertEquals(new QName(COLLAB, "Good"), building.getType());
        assertEquals("Town hall", property(building, "name"));
        assertEquals("BUILDING", property(building, "type"));
        GJaxbNode.Geolocation.ItemView iv = building.getGeolocation().getItemView().get(0);
        // A building carries an area only; a polyline here would mean it was drawn like a road.
        assertNull(iv.getPolyline());
        JSONObject viewport = place("gz_hotel_de_ville_villeurbanne").getJSONObject("viewport");
        // Viewport corners are [latitude, longitude] pairs, and the expected corners mix them:
        // northwest is (northeast latitude, southwest longitude). The area has exactly four
        // points, with no repeated first point.
        JSONArray ne = viewport.getJSONArray("northeast");
        JSONArray sw = viewport.getJSONArray("southwest");
        // northwest, northeast, southeast, southwest
        assertPoints(List.of(new double[] {ne.getDouble(0), sw.getDouble(1)}, new double[] {ne.getDouble(0), ne.getDouble(1)},
                new double[] {sw.getDouble(0), ne.getDouble(1)}, new double[] {sw.getDouble(0), sw.getDouble(1)}), iv.getArea().getPoint(), 1e-9);
        // The building's photo must be exactly one PNG resource keyed by the node id.
        assertPicture(building, response.getExternalResource());
    }

    @Test
    void inventRoadsDrawsTheRoadSnappedAtTheFoundPlaceAndPadsASinglePointToThree() throws Exception {
        GJaxbInventRoads request = new GJaxbInventRoads();
        // This road has no name, and the second one names a place with no road near it. Together
        // they cover naming from the address and the padding of a single snapped point.
        request.getAddressInput().add(address(null, "Rue de la République", GJaxbAddressType.ROAD));
        request.getAddressInput().add(address("Park alley", "Parc de la Tête d'Or", GJaxbAddressType.ROAD));

        List<GJaxbNode> roads = RunningService.client().inventRoads(request).getGenericModel().getNode();

        // Nodes come back in input order, so index 0 is the street and index 1 is the park.
        assertEquals(2, roads.size());
        // without a name, the node is named after its address
        assertEquals("Rue de la République", property(roads.get(0), "name"));
        assertEquals("ROAD", property(roads.get(0), "type"));
        GJaxbNode.Geolocation.ItemView street = roads.get(0).getGeolocation().getItemView().get(0);
        // Roads carry a polyline only, the reverse of buildings.
        assertNull(street.getArea());
        // The polyline must match the place's route array point for point, in order, to within
        // 1e-9.
        assertPoints(points(place("gz_rue_de_la_republique").getJSONArray("route")), street.getPolyline().getPoint(), 1e-9);

        // no road passes near the park: its one snapped point is stretched eastwards to three
        JSONArray park = place("gz_parc_tete_d_or").getJSONArray("location");
        double lat = park.getDouble(0);
        double lng = park.getDouble(1);
        // With a location of (lat, 4.85), the expected line is (lat, 4.85), (lat, 4.8505), (lat,
        // 4.851): latitude stays fixed and each step adds 0.0005 to the longitude. The check is
        // made to 1e-7 rather than 1e-9.
        assertPoints(List.of(new double[] {lat, lng}, new double[] {lat, lng + 0.0005}, new double[] {lat, lng + 0.001}),
                roads.get(1).getGeolocation().getItemView().get(0).getPolyline().getPoint(), 1e-7);
    }

    @Test
    void inventTerritoriesOutlinesEachPlaceFoundByAddressOrPlaceId() throws Exception {
        // Mixes two lookup paths, two text addresses and one input carrying only a place id.
        // forceUnpreciseQuery is off, so each place found directly becomes a territory.
        GJaxbInventTerritories request = territories(false,
                address("Villeurbanne", "Villeurbanne", GJaxbAddressType.CITY),
                address("Lafayette", "Cours Lafayette", GJaxbAddressType.SITE),
                placeId("Park", "gz_parc_tete_d_or", GJaxbAddressType.SITE));

        GJaxbInventTerritoriesResponse response = RunningService.client().inventTerritories(request);

        assertNull(response.getUnpreciseQuery());
        List<GJaxbNode> territories = response.getGenericModel().getNode();
        // Territories keep input order, and the index-based checks below depend on that.
        assertEquals(List.of("Villeurbanne", "Lafayette", "Park"), territories.stream().map(t -> property(t, "name")).collect(Collectors.toList()));
        for (GJaxbNode territory : territories) {
            assertEquals(new QName(COLLAB, "Territory"), territory.getType());
            // Every territory must carry one PNG picture, whichever lookup path found it.
            assertPicture(territory, response.getExternalResource());
        }
        // the Nominatim outline of the city, closed
        assertPoints(ring(place("gz_villeurbanne")), area(territories.get(0)), 1e-9);
        // Nominatim gives a line for the street: the outline is every tenth point of a route around its viewport
        List<GJaxbPointType> loop = area(territories.get(1));
        // The count of eight depends on both the length of the route around the viewport and the
        // one-in-ten step; changing either one changes this number.
        assertEquals(8, loop.size());
        JSONObject viewport = place("gz_cours_lafayette").getJSONObject("viewport");
        // Each outline point must lie inside the viewport widened by 1e-5 degrees on every side.
        for (GJaxbPointType p : loop) {
            assertTrue(p.getLatitude() >= viewport.getJSONArray("southwest").getDouble(0) - 1e-5
                    && p.getLatitude() <= viewport.getJSONArray("northeast").getDouble(0) + 1e-5
                    && p.getLongitude() >= viewport.getJSONArray("southwest").getDouble(1) - 1e-5
                    && p.getLongitude() <= viewport.getJSONArray("northeast").getDouble(1) + 1e-5, p.getLatitude() + " " + p.getLongitude());
        }
        // a place id goes straight to its details
        assertPoints(ring(place("gz_parc_tete_d_or")), area(territories.get(2)), 1e-9);
    }

    @Test
    void inventTerritoriesListsTheCandidatesOfAnUnpreciseAddressAndSkipsAnAddressWithoutHit() throws Exception {
        // This text matches two places, so it cannot be resolved to one.
        GJaxbAddressInput unprecise = address("Town hall", "Hôtel de Ville", GJaxbAddressType.CITY);
        GJaxbInventTerritoriesResponse response = RunningService.client().inventTerritories(territories(false,
                unprecise, address("Capital", "Tokyo", GJaxbAddressType.CITY)));

        // No nodes at all: the unclear address gives candidates only, and the address without a
        // hit gives nothing.
        assertTrue(response.getGenericModel().getNode().isEmpty());
        assertEquals(1, response.getUnpreciseQuery().getUnpreciseAddressInput().size());
        GJaxbUnpreciseAddressInput candidates = response.getUnpreciseQuery().getUnpreciseAddressInput().get(0);
        // The candidate entry echoes the input's id, name, address and type, which lets a caller
        // match the answer to its request.
        assertEquals(unprecise.getId(), candidates.getId());
        assertEquals("Town hall", candidates.getName());
        assertEquals("Hôtel de Ville", candidates.getAddress());
        assertEquals(GJaxbAddressType.CITY, candidates.getType());
        // The candidates must come back in this order, the Lyon place first.
        assertEquals(List.of("gz_hotel_de_ville_lyon", "gz_hotel_de_ville_villeurbanne"),
                candidates.getPlaceSearchResult().stream().map(GJaxbUnpreciseAddressInput.PlaceSearchResult::getGooglePlaceId).collect(Collectors.toList()));
        GJaxbUnpreciseAddressInput.PlaceSearchResult lyon = candidates.getPlaceSearchResult().get(0);
        assertEquals(place("gz_hotel_de_ville_lyon").getString("name"), lyon.getName());
        assertEquals(place("gz_hotel_de_ville_lyon").getString("formatted_address"), lyon.getAddress());
        // The JSON types array is compared as a plain list with a copy of the candidate's type
        // list, so both order and content must match.
        assertEquals(place("gz_hotel_de_ville_lyon").getJSONArray("types").toList(), new ArrayList<Object>(lyon.getType()));
        assertNotNull(lyon.getIcon());

        // forced, even a single hit comes back as a candidate, and every unprecise input is kept
        response = RunningService.client().inventTerritories(territories(true, address("Villeurbanne", "Villeurbanne", GJaxbAddressType.CITY), unprecise));
        assertTrue(response.getGenericModel().getNode().isEmpty());
        // Both inputs are listed, the single-hit Villeurbanne and the two-candidate address.
        assertEquals(2, response.getUnpreciseQuery().getUnpreciseAddressInput().size());
        // Villeurbanne's only candidate is its own place id.
        assertEquals(List.of("gz_villeurbanne"), response.getUnpreciseQuery().getUnpreciseAddressInput().get(0).getPlaceSearchResult().stream()
                .map(GJaxbUnpreciseAddressInput.PlaceSearchResult::getGooglePlaceId).collect(Collectors.toList()));

        // an input with neither place id nor address fails the whole request
        FaultMessage fault = assertThrows(FaultMessage.class, () -> RunningService.client().inventTerritories(territories(false,
                address("Villeurbanne", "Villeurbanne", GJaxbAddressType.CITY), address("Nowhere", " ", GJaxbAddressType.CITY))));
        // The fault message is compared character for character, so any rewording on the service
        // side breaks this check.
        assertEquals("Addres cannot be null or empty !!!", fault.getMessage());
    }

    /**
     * Builds a territories request with the shared context. The inputs keep their argument order,
     * which the index-based checks rely on.
     */
    private static GJaxbInventTerritories territories(boolean forceUnpreciseQuery, GJaxbAddressInput... inputs) {
        GJaxbInventTerritories request = new GJaxbInventTerritories();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.setForceUnpreciseQuery(forceUnpreciseQuery);
        request.getAddressInput().addAll(List.of(inputs));
        return request;
    }

    /**
     * Name and address may be null. The random id is what the response echoes back for unprecise
     * inputs.
     */
    private static GJaxbAddressInput address(String name, String address, GJaxbAddressType type) {
        GJaxbAddressInput input = new GJaxbAddressInput();
        input.setId("address_" + java.util.UUID.randomUUID());
        input.setName(name);
        input.setAddress(address);
        input.setType(type);
        return input;
    }

    /**
     * Produces an input with a place id and a null address; it still gets a random id because it
     * goes through address(...).
     */
    private static GJaxbAddressInput placeId(String name, String placeId, GJaxbAddressType type) {
        GJaxbAddressInput input = address(name, null, type);
        input.setGooglePlaceId(placeId);
        return input;
    }

    // The node's picture: the place photo (a PNG), kept as "<node id>::picture".
    private static void assertPicture(GJaxbNode node, List<GJaxbExternalResourceType> resources) throws Exception {
        // Matching by exact id means a second resource under the same key fails the size check;
        // the node id is used as the failure message.
        List<GJaxbExternalResourceType> pictures = resources.stream().filter(r -> (node.getId() + "::picture").equals(r.getId())).collect(Collectors.toList());
        assertEquals(1, pictures.size(), node.getId());
        assertEquals("image/png", pictures.get(0).getContentType());
        // ImageIO.read returns null for bytes it cannot decode, so this checks that the data is a
        // real image and not only that the content type is right.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(pictures.get(0).getData())));
    }

    /**
     * Compares index by index, with index 0 as latitude and index 1 as longitude. A ring that
     * starts at another corner or runs the other way fails even if its shape is the same.
     */
    private static void assertPoints(List<double[]> expected, List<GJaxbPointType> actual, double delta) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i)[0], actual.get(i).getLatitude(), delta, "latitude " + i);
            assertEquals(expected.get(i)[1], actual.get(i).getLongitude(), delta, "longitude " + i);
        }
    }

    // The outline of a gazetteer place as a closed ring.
    private static List<double[]> ring(JSONObject place) {
        // Closes the ring by appending the first point again, so a three-point outline gives four
        // points. The add needs the mutable ArrayList that points() returns.
        List<double[]> ring = points(place.getJSONArray("outline"));
        ring.add(ring.get(0));
        return ring;
    }

    /**
     * Reads each entry as [latitude, longitude] and ignores any further items in it.
     */
    private static List<double[]> points(JSONArray array) {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            points.add(new double[] {array.getJSONArray(i).getDouble(0), array.getJSONArray(i).getDouble(1)});
        }
        return points;
    }
}
