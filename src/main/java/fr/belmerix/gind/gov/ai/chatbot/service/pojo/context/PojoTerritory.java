/*
 * Turns territory and address descriptions into generic-model nodes that carry a map geolocation.
 * TerritoryExtractor asks a language model for a territory as JSON, which maps onto AITerritory
 * and AIPoint, and AITerritory.convertToModel wraps that answer in a model holding one Territory
 * node whose area is the returned points. createAddressFromPlaceDetails builds a standalone
 * address node for a place. It first tries an OpenStreetMap Nominatim outline. If that gives
 * nothing, it falls back in turn to a Google geocoding viewport, a driving loop around that
 * viewport, or points snapped to a road. It then styles the node from its concept and may attach a
 * photo.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.pojo.context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.ImageResult;
import com.google.maps.PlacesApi;
import com.google.maps.RoadsApi;
import com.google.maps.errors.ApiException;
import com.google.maps.model.Bounds;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.google.maps.model.PlaceDetails;
import com.google.maps.model.SnappedPoint;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.commons.utils.json.JSONHelper;
import fr.belmerix.gind.commons.utils.net.URIUtil;
import fr.belmerix.gind.commons.utils.rest.HTTPClientUtil;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.AIPojo;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAddressInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAddressType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPersonInput;
import fr.belmerix.gind.modeler.genericmodel.GJaxbArea;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPolyline;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaGeolocation;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the nested POJOs, the extraction prompt interface and one static builder; it keeps no
 * state of its own.
 */
public class PojoTerritory {

    /*****************************************************/
    public static class AIPoint extends AIPojo {
        /**
         * Nullable Double so that a point the model returns without a latitude stays null and is
         * skipped when the territory area is built; the key matches "lat" in the prompt.
         */
        @JsonProperty("lat")
        @Description("the latitude")
        public Double latitude;

        /**
         * Nullable for the same reason as latitude; the key matches "lng" in the prompt so the
         * reply maps onto this field.
         */
        @JsonProperty("lng")
        @Description("the longitude")
        public Double longitude;

        public GJaxbGenericModel convertToModel(GJaxbPersonInput input, GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbotImpl) throws Exception {
            GJaxbGenericModel model = new GJaxbGenericModel();


            return model;
        }
    }

    /*****************************************************/
    public static class AITerritory extends AIPojo {
        /**
         * Copied into the Territory node's "name" property.
         */
        @JsonProperty("territoryName")
        @Description("the name of the territory")
        public String territoryName;

        /**
         * Stored through toString() into the "type" property, so a reply with no type makes
         * convertToModel throw a NullPointerException there.
         */
        @JsonProperty("territoryType")
        @Description("the type of the territory")
        public GJaxbAddressType territoryType;

        /**
         * Iterated directly in convertToModel, so a null list throws; list order becomes the
         * polygon vertex order.
         */
        @JsonProperty("points")
        @Description("the list of points")
        public List<AIPoint> points;

        /**
         * Builds a new model containing a single Territory node; its one item view holds both the
         * area style and the polygon made from the non-null points.
         */
        public GJaxbGenericModel convertToModel(GJaxbAddressInput input, GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbotImpl) throws Exception {
            GJaxbGenericModel model = new GJaxbGenericModel();

            // The concept supplies the default fill opacity, dash array, stroke opacity and stroke
            // width copied into the area style below; its geolocation area is read without a null
            // check.
            GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Territory"));
            // Each call draws new random colours, brighter for the fill and darker for the stroke,
            // so two territories built one after another normally look different.
            String fillColor = ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor());
            String strokeColor = ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor());

            // Create the territory
            GJaxbNode territory = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Territory"));
            // Name and type are set on the node's properties before the node is added to the
            // model.
            GenericModelHelper.findProperty("name", territory.getProperty(), true).setValue(this.territoryName);
            GenericModelHelper.findProperty("type", territory.getProperty(), true).setValue(this.territoryType.toString());
            model.getNode().add(territory);
            // Add the geolocation
            territory.setGeolocation(new GJaxbNode.Geolocation());
            GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
            // The area must exist before the point loop, which appends to iv.getArea().getPoint().
            iv.setArea(new GJaxbArea());
            iv.setSpecificGeolocation(new GJaxbNode.Geolocation.ItemView.SpecificGeolocation());
            iv.getSpecificGeolocation().setNodeMetaGeolocation(new GJaxbNodeMetaGeolocation());
            // The style mixes the random colours from this call with the concept's own area
            // settings for opacity, dashes and width.
            iv.getSpecificGeolocation().getNodeMetaGeolocation().setArea(new GJaxbNodeMetaGeolocation.Area());
            iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setFillColor(fillColor);
            iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setFillOpacity(concept.getNodeMetaGeolocation().getArea().getFillOpacity());
            iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeColor(strokeColor);
            iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeDashArray(concept.getNodeMetaGeolocation().getArea().getStrokeDashArray());
            iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeOpacity(concept.getNodeMetaGeolocation().getArea().getStrokeOpacity());
            iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeWidth(concept.getNodeMetaGeolocation().getArea().getStrokeWidth());
            fillColor = ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor());
            strokeColor = ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor());
            // The view is attached before the points are added; because the same iv object is
            // referenced, points appended afterwards still belong to the attached view.
            territory.getGeolocation().getItemView().add(iv);

            // Add the points
            for (AIPoint point : points) {
                // A point missing either coordinate is dropped while the others keep their order,
                // e.g. [{lat:1,lng:2},{lat:3,lng:null},{lat:5,lng:6}] yields the two vertices
                // (1,2) and (5,6).
                if ((point.latitude != null) && (point.longitude != null)) {
                    GJaxbPointType pt = new GJaxbPointType();
                    pt.setLatitude(point.latitude);
                    pt.setLongitude(point.longitude);
                    iv.getArea().getPoint().add(pt);
                }
            }

            return model;
        }
    }

    /*****************************************************/
    public interface TerritoryExtractor {
        String SYSTEM_MSG = "    \t\t\tYou are an expert in geographer expert. The output must be a json object like that:\n"
                + "    \t\t\t{\n"
                + "    \t\t\t\tterritoryName: ...,\n"
                + "    \t\t\t\tterritoryType: ...,\n"
                + "    \t\t\t\tpoints: [\n"
                + "    \t\t\t\t  {\n"
                + "    \t\t\t\t    lat: ...,\n"
                + "    \t\t\t\t    lng: ...\n"
                + "    \t\t\t\t  },\n"
                + "    \t\t\t\t  ...\n"
                + "    \t\t\t\t]\n"
                + "    \t\t\t}\n";

        /**
         * langchain4j AI service method: the argument replaces {{it}} in the user message, and the
         * model's JSON answer is converted into an AITerritory.
         */
        @SystemMessage(SYSTEM_MSG)
        @UserMessage("Could you give me the perimeters of this territory {{it}} in GPS coordinates (latitude and longitude) ?")
        AITerritory extractTerritory(String territory);
    }

    /*****************************************************/
    public static GJaxbNode createAddressFromPlaceDetails(GeoApiContext geoApiContext,
                                                          List<GJaxbExternalResourceType> externalResources,
                                                          GJaxbEffectiveConceptType concept,
                                                          String fillColor,
                                                          String strokeColor,
                                                          GJaxbAddressInput input,
                                                          PlaceDetails resultPlaceDetails)
            throws Exception, ApiException, InterruptedException, IOException {

        // Point list shared by every strategy below. Nominatim fills it first; each fallback runs
        // only while it is still empty or replaces it with clear(). Whatever it holds at the end
        // becomes the road polyline or the area outline, and it may be empty.
        List<GJaxbPointType> polylines = new ArrayList<>();


        // Try to get the outline of the area from OpenStreetMap Nominatim
        if ((!input.getType().equals(GJaxbAddressType.BUILDING)) && (!input.getType().equals(GJaxbAddressType.ROAD))) {
            // The default search text is "name, address"; a formatted address from the place
            // details takes precedence.
            String formattedAddress = input.getName() + ", " + input.getAddress();
            if(resultPlaceDetails!=null){
                formattedAddress = resultPlaceDetails.formattedAddress;
            }
            // The base URL comes from the NOMINATIM_BASE_URL environment variable, with the public
            // service as fallback; the query asks for JSON results with a GeoJSON outline
            // simplified by a 0.009 threshold.
            String nominatimRequest=java.util.Objects.requireNonNullElse(System.getenv("NOMINATIM_BASE_URL"), "https://nominatim.openstreetmap.org") + "/search.php?q=" + URIUtil.encodePath(formattedAddress) + "&polygon_threshold=0.009&polygon_geojson=1&format=json";
            HttpResponse<String> nominatimResponse = HTTPClientUtil.sendHTTPRequest(HTTPClientUtil.HTTPProtocol.GET, nominatimRequest, null, null, null, null);
            String buffer=nominatimResponse.body();
            // An invalid JSON body or an empty result array adds no points, which leaves the
            // Google fallback below to run.
            if(JSONHelper.isJSONArrayValid(buffer)){
                JSONArray arrayNominatim=new JSONArray(buffer);
                if(arrayNominatim.length()>0){
                    // Only the first result is used; a result without a "geojson" object, or
                    // without its type or coordinates, throws a JSONException from org.json.
                    JSONObject obj=arrayNominatim.getJSONObject(0);
                    JSONObject geojson=obj.getJSONObject("geojson");
                    String geojsonType=geojson.getString("type");
                    JSONArray coordinatesArray=geojson.getJSONArray("coordinates");
                    if(coordinatesArray.length()>0){
                        // GeoJSON stores positions as [longitude, latitude], so index 1 is the
                        // latitude and index 0 the longitude; for a Polygon only the outer ring at
                        // index 0 is read and holes are ignored.
                        if("Polygon".equals(geojsonType)){
                            JSONArray coordinates=coordinatesArray.getJSONArray(0);
                            for(int pi=0;pi<coordinates.length();pi++){
                                JSONArray ptN=coordinates.getJSONArray(pi);
                                GJaxbPointType pt1=new GJaxbPointType();
                                pt1.setLatitude(ptN.getDouble(1));
                                pt1.setLongitude(ptN.getDouble(0));
                                polylines.add(pt1);
                            }
                        } else if("MultiPolygon".equals(geojsonType)){
                            // For a MultiPolygon only the outer ring of the first polygon is kept,
                            // e.g. [[[[2.3,48.8],[2.4,48.8],...]],[[...]]] keeps the first ring;
                            // other GeoJSON types such as Point add no points.
                            JSONArray coordinates=coordinatesArray.getJSONArray(0);
                            JSONArray coords=coordinates.getJSONArray(0);
                            for(int pi=0;pi<coords.length();pi++){
                                JSONArray ptN=coords.getJSONArray(pi);
                                GJaxbPointType pt1=new GJaxbPointType();
                                pt1.setLatitude(ptN.getDouble(1));
                                pt1.setLongitude(ptN.getDouble(0));
                                polylines.add(pt1);
                            }
                        }
                    }
                }
            }

        }


        // Reached for buildings and roads, which skip Nominatim, and for other types when
        // Nominatim produced no outline.
        if(polylines.isEmpty()) {
            GeocodingResult[] detail;
            // Get coordinates
            String placeId = input.getGooglePlaceId();
            // The place id from the details overrides the one carried by the input.
            if(resultPlaceDetails!=null){
                placeId = resultPlaceDetails.placeId;
            }
            // Blocking Google Geocoding lookup by place id; a null or empty result leaves the list
            // empty, and the node is then built with no points.
            detail = GeocodingApi.newRequest(geoApiContext).place(placeId).await();


            if ((detail != null) && (detail.length > 0)) {
                if (!input.getType().equals(GJaxbAddressType.ROAD)) {
                    // For non-road places the viewport rectangle becomes the starting outline.
                    Bounds bounds = detail[0].geometry.viewport;
                    LatLng northeast = bounds.northeast;
                    LatLng southwest = bounds.southwest;

                    // The two missing corners are derived from the known ones, e.g. NE (48.9, 2.4)
                    // and SW (48.8, 2.3) give NW (48.9, 2.3) and SE (48.8, 2.4).
                    LatLng northwest = new LatLng(northeast.lat, southwest.lng);
                    LatLng southeast = new LatLng(southwest.lat, northeast.lng);
                    // Add the polygon points
                    GJaxbPointType pt1 = new GJaxbPointType();
                    // The corners are added in the order NW, NE, SE, SW; a building keeps exactly
                    // this four-point rectangle.
                    pt1.setLatitude(northwest.lat);
                    pt1.setLongitude(northwest.lng);
                    polylines.add(pt1);


                    GJaxbPointType pt2 = new GJaxbPointType();
                    pt2.setLatitude(northeast.lat);
                    pt2.setLongitude(northeast.lng);
                    polylines.add(pt2);


                    GJaxbPointType pt3 = new GJaxbPointType();
                    pt3.setLatitude(southeast.lat);
                    pt3.setLongitude(southeast.lng);
                    polylines.add(pt3);

                    GJaxbPointType pt4 = new GJaxbPointType();
                    pt4.setLatitude(southwest.lat);
                    pt4.setLongitude(southwest.lng);
                    polylines.add(pt4);

                    // Types other than building try to replace the rectangle with a route that
                    // follows roads around it.
                    if (!input.getType().equals(GJaxbAddressType.BUILDING)) {
                        // Between the points
                        LatLng north = new LatLng(northwest.lat, northeast.lng + ((northwest.lng - northeast.lng) / 2));
                        LatLng west = new LatLng(southwest.lat + ((northwest.lat - southwest.lat) / 2), northwest.lng);
                        LatLng south = new LatLng(southwest.lat, southeast.lng + ((southwest.lng - southeast.lng) / 2));
                        LatLng east = new LatLng(southeast.lat + ((northeast.lat - southeast.lat) / 2), northeast.lng);

                        // The loop starts and ends at NW and passes through every corner and
                        // midpoint clockwise, so the first route traces the viewport perimeter
                        // along roads.
                        DirectionsResult resultsDir = DirectionsApi.newRequest(geoApiContext)
                                .origin(northwest)
                                .waypoints(north, northeast, east, southeast, south, southwest, west)
                                .destination(northwest)
                                .await();
                        // When no route is found the rectangle already in the list is kept.
                        if (resultsDir.routes.length > 0) {
                            polylines.clear();
                            int indexPoint = 0;
                            // The decoded overview path is thinned to its 10th, 20th, 30th…
                            // points, so a 25-point path gives 2 points, and a path shorter than
                            // ten points leaves the list empty.
                            for (LatLng latlng : resultsDir.routes[0].overviewPolyline.decodePath()) {
                                indexPoint++;
                                if (indexPoint % 10 == 0) {
                                    GJaxbPointType pt = new GJaxbPointType();
                                    pt.setLatitude(latlng.lat);
                                    pt.setLongitude(latlng.lng);
                                    polylines.add(pt);
                                }
                            }
                        }
                    }
                } else {
                    // For a road, snap the location to the nearest road
                    LatLng location = detail[0].geometry.location;
                    // The name is only used in the console trace of the geocoded location.
                    String name = input.getName();
                    if (resultPlaceDetails != null) {
                        name = resultPlaceDetails.name;
                    }
                    System.out.println("Coordinates of " + name + ": (" + location.lat + ", " + location.lng + ")");

                    // One geocoded point is snapped to the road network; the response may hold one
                    // or more snapped points.
                    LatLng[] path = new LatLng[]{location};
                    SnappedPoint[] snappedPoints = RoadsApi.snapToRoads(geoApiContext, path)
                            .await();
                    // With no snapped point the list stays empty.
                    if (snappedPoints.length > 0) {
                        polylines.clear();
                        for (SnappedPoint point : snappedPoints) {
                            System.out.println("Snapped point: (" + point.location.lat + ", " + point.location.lng + ")");
                            GJaxbPointType pt = new GJaxbPointType();
                            pt.setLatitude(point.location.lat);
                            pt.setLongitude(point.location.lng);
                            polylines.add(pt);
                        }
                        // The list is padded to three points, each shifted 0.0005 degrees of
                        // longitude east of the previous one, e.g. a single (45.0, 5.0) becomes
                        // (45.0, 5.0), (45.0, 5.0005), (45.0, 5.001).
                        if(polylines.size()<3){
                            GJaxbPointType pRef=polylines.get(polylines.size()-1);
                            while(polylines.size()<3){
                                GJaxbPointType pt = new GJaxbPointType();
                                pt.setLatitude(pRef.getLatitude());
                                pt.setLongitude(pRef.getLongitude()+0.0005);
                                polylines.add(pt);
                                pRef=pt;
                            }
                        }
                    }
                }
            }
        }

        // Create the address
        GJaxbNode address = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(concept.getType());
        // A null or blank input name falls back to the address text.
        String name = input.getName();
        if ((name == null) || (name.isBlank())) {
            name = input.getAddress();
        }
        GenericModelHelper.findProperty("name",
                address.getProperty(), true).setValue(name);
        // The type is stored through the enum's value(), whereas AITerritory stores toString().
        GenericModelHelper.findProperty("type",
                address.getProperty(), true).setValue(input.getType().value());
        // Add the picture
        if (resultPlaceDetails != null) {
            // Only the first photo is fetched, capped at 48×48. It is appended to the caller's
            // externalResources list under the id "<node id>::picture", so that list must accept
            // additions.
            if ((resultPlaceDetails.photos != null) && (resultPlaceDetails.photos.length > 0)) {
                ImageResult img = PlacesApi.photo(geoApiContext, resultPlaceDetails.photos[0].photoReference).maxWidth(48).maxHeight(48).await();
                GJaxbExternalResourceType extRsc = new GJaxbExternalResourceType();
                extRsc.setId(address.getId() + "::picture");
                extRsc.setContentType(img.contentType);
                extRsc.setData(img.imageData);
                externalResources.add(extRsc);
            }
        }

        // Add the geolocation
        address.setGeolocation(new GJaxbNode.Geolocation());
        GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
        // Every call gets a fresh random view id.
        iv.setViewId("view_" + UUID.randomUUID().toString());
        iv.setSpecificGeolocation(new GJaxbNode.Geolocation.ItemView.SpecificGeolocation());
        iv.getSpecificGeolocation().setNodeMetaGeolocation(new GJaxbNodeMetaGeolocation());
        // A road is drawn as a polyline and every other type as a filled area; both receive the
        // same collected points.
        if (input.getType().equals(GJaxbAddressType.ROAD)) {
            iv.getSpecificGeolocation().getNodeMetaGeolocation().setPolyline(new GJaxbNodeMetaGeolocation.Polyline());
            // The concept's polyline style supplies opacity, dash array and width when it exists;
            // otherwise fixed defaults apply: opacity 1.0, no dash, width 5.0. The colours always
            // come from the parameters.
            if (concept.getNodeMetaGeolocation().getPolyline() != null) {
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getPolyline().setFillColor(fillColor);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getPolyline().setFillOpacity(concept.getNodeMetaGeolocation().getPolyline().getFillOpacity());
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getPolyline().setStrokeColor(strokeColor);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getPolyline().setStrokeDashArray(concept.getNodeMetaGeolocation().getPolyline().getStrokeDashArray());
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getPolyline().setStrokeOpacity(concept.getNodeMetaGeolocation().getPolyline().getStrokeOpacity());
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getPolyline().setStrokeWidth(concept.getNodeMetaGeolocation().getPolyline().getStrokeWidth());
            } else {
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getPolyline().setFillColor(fillColor);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getPolyline().setFillOpacity(1.0d);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getPolyline().setStrokeColor(strokeColor);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getPolyline().setStrokeDashArray(null);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getPolyline().setStrokeOpacity(1.0d);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getPolyline().setStrokeWidth(5.0d);
            }
            iv.setPolyline(new GJaxbPolyline());
            // The point objects collected above are added to the view as they are, in collection
            // order.
            iv.getPolyline().getPoint().addAll(polylines);
        } else {
            iv.getSpecificGeolocation().getNodeMetaGeolocation().setArea(new GJaxbNodeMetaGeolocation.Area());
            // Same rule as for roads: the concept's area style is used when present, otherwise the
            // fixed defaults.
            if (concept.getNodeMetaGeolocation().getArea() != null) {
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setFillColor(fillColor);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setFillOpacity(concept.getNodeMetaGeolocation().getArea().getFillOpacity());
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeColor(strokeColor);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeDashArray(concept.getNodeMetaGeolocation().getArea().getStrokeDashArray());
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeOpacity(concept.getNodeMetaGeolocation().getArea().getStrokeOpacity());
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeWidth(concept.getNodeMetaGeolocation().getArea().getStrokeWidth());
            } else {
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setFillColor(fillColor);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setFillOpacity(1.0d);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeColor(strokeColor);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeDashArray(null);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeOpacity(1.0d);
                iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeWidth(5.0d);
            }
            iv.setArea(new GJaxbArea());
            iv.getArea().getPoint().addAll(polylines);
        }
        address.getGeolocation().getItemView().add(iv);

        // The node is returned without being placed in any model, so the caller has to add it.
        return address;
    }

}
