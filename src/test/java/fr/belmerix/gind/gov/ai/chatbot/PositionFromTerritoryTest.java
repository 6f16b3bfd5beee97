package fr.belmerix.gind.gov.ai.chatbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import fr.belmerix.gind.gov.ai_chatbot.FaultMessage;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPositionFromTerritory;
import fr.belmerix.gind.modeler.genericmodel.GJaxbArea;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

class PositionFromTerritoryTest {

    // A triangle of latitudes 45..46 and longitudes 4..6, so a point with swapped axes falls outside.
    private static final double[][] CORNERS = {{45.0, 4.0}, {46.0, 4.0}, {45.0, 6.0}};

    @Test
    void thePositionIsAPointInsideTheTerritoryPolygon() throws Exception {
        GJaxbInventPositionFromTerritory request = new GJaxbInventPositionFromTerritory();
        request.setTerritory(new GJaxbInventPositionFromTerritory.Territory());
        request.getTerritory().setNode(territory());

        GJaxbPointType point = RunningService.client().inventPositionFromTerritory(request).getPoint();

        GeometryFactory factory = new GeometryFactory();
        Coordinate[] ring = new Coordinate[CORNERS.length + 1];
        for (int i = 0; i < ring.length; i++) {
            ring[i] = new Coordinate(CORNERS[i % CORNERS.length][1], CORNERS[i % CORNERS.length][0]);
        }
        Polygon polygon = factory.createPolygon(factory.createLinearRing(ring), null);
        assertTrue(polygon.contains(factory.createPoint(new Coordinate(point.getLongitude(), point.getLatitude()))),
                point.getLatitude() + " " + point.getLongitude());
    }

    @Test
    void aTerritoryWithoutNodeIsAFault() throws Exception {
        GJaxbInventPositionFromTerritory request = new GJaxbInventPositionFromTerritory();
        request.setTerritory(new GJaxbInventPositionFromTerritory.Territory());

        FaultMessage fault = assertThrows(FaultMessage.class, () -> RunningService.client().inventPositionFromTerritory(request));
        assertEquals("Territory cannot be null !!!", fault.getMessage());
    }

    private static GJaxbNode territory() {
        GJaxbNode territory = new GJaxbNode();
        territory.setId("node_valley");
        territory.setType(new QName("http://www.gind.belmerix.fr/rio/collaborative_model", "Territory"));
        territory.setGeolocation(new GJaxbNode.Geolocation());
        GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
        iv.setArea(new GJaxbArea());
        for (double[] corner : CORNERS) {
            GJaxbPointType point = new GJaxbPointType();
            point.setLatitude(corner[0]);
            point.setLongitude(corner[1]);
            iv.getArea().getPoint().add(point);
        }
        territory.getGeolocation().getItemView().add(iv);
        return territory;
    }
}
