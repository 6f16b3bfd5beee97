package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.geoloc;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIPointItem;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import java.util.ArrayList;
import java.util.List;

public class AIGeolocHelper {

    /**
     * Keeps polygon order and point order. A null argument or a null polygon list yields an empty
     * list, and a polygon with a null point list yields an empty polygon. Each point copies
     * lat to latitude and lng to longitude.
     */
    static public List<List<GJaxbPointType>> convertMultiPolygons(AIMultiPolygons aiMultiPolygons) {
        List<List<GJaxbPointType>> multiPolygons = new ArrayList<>();
        if (aiMultiPolygons != null && aiMultiPolygons.polygons != null) {
            for (AIPolygonItem aiPolygonItem : aiMultiPolygons.polygons) {
                List<GJaxbPointType> polygonItem = new ArrayList<>();
                for (AIPointItem aiPoint : aiPolygonItem.points != null ? aiPolygonItem.points : List.<AIPointItem>of()) {
                    GJaxbPointType point = new GJaxbPointType();
                    point.setLatitude(aiPoint.lat);
                    point.setLongitude(aiPoint.lng);
                    polygonItem.add(point);
                }
                multiPolygons.add(polygonItem);
            }
        }
        return multiPolygons;
    }

}
