/*
 * Pairs a road route's points, expressed as model point types, with a Google Maps directions
 * response. Both references are final, but the list is stored as passed rather than copied.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.util;

import com.google.maps.model.DirectionsResult;

import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import java.util.List;

public class RoadRouteResult {
    private final List<GJaxbPointType> polylinePoints;
    private final DirectionsResult directionsResult;

    public RoadRouteResult(List<GJaxbPointType> polylinePoints, DirectionsResult directionsResult) {
        this.polylinePoints = polylinePoints;
        this.directionsResult = directionsResult;
    }

    public List<GJaxbPointType> getPolylinePoints() {
        return polylinePoints;
    }

    public DirectionsResult getDirectionsResult() {
        return directionsResult;
    }
}
