/*
 * Turns an address input into a picture and map geometry for a territory node, using the Google
 * Maps services to find the place and OpenStreetMap data (Nominatim and Overpass) to find its real
 * shape. The entry method resolves a place ID, fetches the details and a photo thumbnail, then
 * picks a geometry by address type: roads become polylines built from named OSM ways, buildings
 * and sites become one OSM footprint checked against the Google position, and other types take the
 * first Nominatim result. When OSM yields nothing, a rectangle from the Google bounds is used
 * instead, and for cities, countries, sites and buildings a random greyish style is applied at the
 * end. The lower helpers do the shared geometry work: stitching ways into rings, closing rings,
 * shoelace area, ray-casting containment and point-to-edge distance, all on a local flat
 * projection in meters.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.util;

import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.ImageResult;
import com.google.maps.PlaceDetailsRequest;
import com.google.maps.PlacesApi;
import com.google.maps.errors.ApiException;
import com.google.maps.model.Bounds;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.google.maps.model.Photo;
import com.google.maps.model.PlaceDetails;
import com.google.maps.model.PlacesSearchResponse;
import com.google.maps.model.PlacesSearchResult;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.commons.utils.json.JSONHelper;
import fr.belmerix.gind.commons.utils.rest.HTTPClientUtil;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.context.TerritoryModelMapper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAddressInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAddressType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiLines;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiPolygons;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbLineDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbPolygonDefinition;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.utils.geoloc.NetworkOverpassService;
import fr.belmerix.gind.models.generic.modeler.utils.geoloc.OverpassResponse;

import java.awt.Color;
import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the class keeps no mutable state, so calls from several threads share
 * only the logger and the tuning constants below.
 */
public class MultiPolygonResolver {

    private static final Logger LOG = LoggerFactory.getLogger(TerritoryModelMapper.class);

    /**
     * Largest area, in square meters as computed by computePolygonArea, that an OSM building
     * candidate may have; a square of about 224 m by 224 m already reaches this limit, so a whole
     * campus outline is rejected.
     */
    private static final double MAX_BUILDING_AREA_M2 = 50000.0;
    /**
     * Radius, in meters, of the Overpass around filter used to collect building footprints near
     * the Google point.
     */
    private static final int BUILDING_SEARCH_RADIUS_M = 25;
    /**
     * An unnamed building that doesn't contain the point is only accepted when its nearest edge is
     * at most this many meters away and the second closest building is at least twice as far.
     */
    private static final double MAX_BUILDING_DISTANCE_M = 15.0;
    /**
     * A building whose OSM name matches may lie up to this many meters from the point, which is
     * looser than the unnamed rule because the name already identifies it.
     */
    private static final double MAX_NAMED_BUILDING_DISTANCE_M = 60.0;
    /**
     * Degrees added on every side of the Google road bounds; 0.001 degree of latitude is about 111
     * m, so ways slightly outside the bounds are still fetched.
     */
    private static final double ROAD_BOUNDS_MARGIN_DEG = 0.001;
    /**
     * Largest site area in square meters (5 km²); larger Nominatim polygons are treated as
     * something other than a site.
     */
    private static final double MAX_SITE_AREA_M2 = 5_000_000.0;
    /**
     * When no site polygon contains the Google point, the nearest one is kept only if its nearest
     * edge is within this many meters.
     */
    private static final double MAX_SITE_DISTANCE_M = 300.0;
    /**
     * Maximum number of distinct site wordings sent to Nominatim, which also caps the number of
     * HTTP calls per site.
     */
    private static final int MAX_SITE_QUERIES = 3;

    /**
     * Mutates its arguments: it may rename the node, sets its geolocation, and appends the picture
     * resource to externalResources. When neither the input nor the text search gives a place ID,
     * nothing at all is changed. A geolocation that is already set is kept as is. Failures of the
     * text search and of the photo download propagate to the caller, while failures of the detail
     * request are absorbed.
     */
    public static void resolvePictureAndPolygonsOrPolylines(GJaxbNode territoryNode, GJaxbEffectiveConceptType concept, List<GJaxbExternalResourceType> externalResources, AIChatbotImpl chatbot, GJaxbAddressInput addressInput) throws Exception {
        String placeId = null;
        String formattedAddress = null;
        Photo[] searchPhotos = null;
        // 1) Resolve Google Place ID
        if (addressInput.getGooglePlaceId() != null && !addressInput.getGooglePlaceId().isBlank()) {
            placeId = addressInput.getGooglePlaceId();
        } else {
            // With address "10 Main Street" and type BUILDING the query is "10 Main Street
            // (building)", with two spaces because both the separator and the parenthesized part
            // start with a space; with no type it is the address followed by one space.
            final String query = addressInput.getAddress() + " " + (addressInput.getType() != null ? (" (" + addressInput.getType().toString().toLowerCase() + ")") : "");
            PlacesSearchResponse results = PlacesApi.textSearchQuery(chatbot.getGeoApiContext(), query).await();
            if (results != null && results.results != null && results.results.length > 0) {
                // Only the first search result is used; its photos are kept for the case where the
                // detail request fails.
                final PlacesSearchResult resPlace = results.results[0];
                placeId = resPlace.placeId;
                formattedAddress = resPlace.formattedAddress;
                searchPhotos = resPlace.photos;
            }
        }
        // 2) Resolve Google place details (photos, geometry)
        if (placeId != null) {
            final PlaceDetailsRequest resultPlace = PlacesApi.placeDetails(chatbot.getGeoApiContext(), placeId);
            PlaceDetails resultPlaceDetails = null;
            Photo photo = null;
            // A Throwable from the detail request is caught so that places without details still
            // get a search photo; resultPlaceDetails then stays null, and later steps fall back to
            // geocoding by place ID.
            try {
                resultPlaceDetails = resultPlace.await();
                // 2.1) Try to resolve photo of the place
                if (resultPlaceDetails != null && resultPlaceDetails.photos != null && resultPlaceDetails.photos.length > 0) {
                    photo = resultPlaceDetails.photos[0];
                }
            } catch (Throwable e) {
                // 2.2) Place that can't have details (country, ...) sometimes has no details but a photo
                if (searchPhotos != null && searchPhotos.length > 0)
                    photo = searchPhotos[0];
            }
            /* 2.3) When the geolocation comes from a Google Place ID, the name and the
             formatted address are overwritten with the ones of the resolved place.
             Otherwise the user input is kept. */
            if (addressInput.getGooglePlaceId() != null && !addressInput.getGooglePlaceId().isBlank() && resultPlaceDetails != null) {
                if (resultPlaceDetails.name != null && !resultPlaceDetails.name.isBlank()) {
                    GenericModelHelper.findProperty("name", territoryNode.getProperty(), true).setValue(resultPlaceDetails.name);
                }
                // This may set formattedAddress to null when the details carry no address;
                // resolvePolygons then builds its own query from the input.
                formattedAddress = resultPlaceDetails.formattedAddress;
            }
            // 3) Colors of the area
            final String fillColor = ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor());
            final String strokeColor = ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor());
            // 4) Picture resolution
            if (photo != null) {
                // A 48 by 48 pixel thumbnail is requested; an exception here propagates and the
                // geolocation step below is not reached.
                final ImageResult img = PlacesApi.photo(chatbot.getGeoApiContext(), photo.photoReference).maxWidth(48).maxHeight(48).await();
                final GJaxbExternalResourceType extRsc = new GJaxbExternalResourceType();
                // The picture is identified as "<node id>::picture", so it can be matched to its
                // node later.
                extRsc.setId(territoryNode.getId() + "::picture");
                extRsc.setContentType(img.contentType);
                extRsc.setData(img.imageData);
                externalResources.add(extRsc);
            }
            // 5) Geolocation resolution
            if (!territoryNode.isSetGeolocation()) {
                GJaxbNode.Geolocation.ItemView iv = null;
                // A null type is neither ROAD, BUILDING nor SITE and therefore reaches the
                // Nominatim branch below.
                if (addressInput.getType() == GJaxbAddressType.ROAD) {
                    // A road is drawn as its actual lines: the OSM ways carrying its name,
                    // limited to the bounds of the Google result. When those bounds don't
                    // correspond to a way of the named road, the road isn't on the map:
                    // no geolocation.
                    iv = resolveRoadLines(chatbot.getGeoApiContext(), concept, GenericModelHelper.getName(territoryNode), placeId);
                } else if (addressInput.getType() != null && (addressInput.getType() == GJaxbAddressType.BUILDING || addressInput.getType() == GJaxbAddressType.SITE)) {
                    // Building and site: the real OSM footprint, with a rejection rule:
                    // when nothing resembling a footprint exists at the Google position,
                    // the Google result is trusted and a rectangle is created from its bounds.
                    iv = new GJaxbNode.Geolocation.ItemView();
                    iv.setMultiPolygons(new GJaxbMultiPolygons());
                    final List<List<GJaxbPointType>> polygons = new ArrayList<>();
                    // The location comes from the details already fetched when possible, which
                    // avoids a second geocoding call.
                    final LatLng location = resolveLocation(chatbot.getGeoApiContext(), placeId, resultPlaceDetails);
                    if (location != null) {
                        if (addressInput.getType() == GJaxbAddressType.BUILDING) {
                            polygons.addAll(resolveBuildingFootprintFromOsm(GenericModelHelper.getName(territoryNode), location.lat, location.lng));
                        } else {
                            polygons.addAll(resolveSiteFootprintFromOsm(GenericModelHelper.getName(territoryNode), addressInput, formattedAddress, location.lat, location.lng));
                        }
                    }
                    // When the OSM step finds nothing and the place has no bounds either, the list
                    // stays empty and the item view is still created, with a multi-polygon holding
                    // no polygon.
                    if (polygons.isEmpty()) {
                        createRectanglePerimeterFromResultPlaceDetails(chatbot.getGeoApiContext(), placeId, polygons);
                    }
                    // createMultiPolygon reads concept.getNodeMetaGeolocation() without a null
                    // check, so the concept must carry node geolocation metadata on this path.
                    createMultiPolygon(concept, fillColor, strokeColor, polygons, iv);
                } else {
                    // Try to resolve polygons with Nominatim and Overpass
                    iv = resolvePolygons(chatbot.getGeoApiContext(), externalResources, concept, fillColor, strokeColor, addressInput, formattedAddress, placeId);
                }
                // The item view is null only when the road branch couldn't locate the road; the
                // node then keeps no geolocation.
                if (iv != null) {
                    // For a road the item view holds lines and no multi-polygon, so applyAreaStyle
                    // returns without change; types with no style also leave the model colors in
                    // place.
                    applyAreaStyle(iv, defaultAreaStyle(addressInput.getType()));
                    territoryNode.setGeolocation(new GJaxbNode.Geolocation());
                    territoryNode.getGeolocation().getItemView().add(iv);
                }
            }
            // 6) Process possible nested resources
            for (GJaxbExternalResourceType extRes : externalResources) {
                if (extRes.isSetId() && extRes.getId().contains(territoryNode.getId())) {
                    extRes.setId(extRes.getId().replace(territoryNode.getId(), territoryNode.getId()));
                }
            }
        }
    }

    /**
     * Returns a non-null item view in every case. Nominatim and Overpass failures are logged and
     * replaced by the rectangle fallback, but exceptions from the Google geocoding call made by
     * that fallback propagate to the caller.
     */
    public static GJaxbNode.Geolocation.ItemView resolvePolygons(GeoApiContext geoApiContext, List<GJaxbExternalResourceType> externalResources, GJaxbEffectiveConceptType concept, String fillColor, String strokeColor, GJaxbAddressInput input, String googleFormattedAddress, String googlePlaceId) throws Exception {
        List<List<GJaxbPointType>> polygons = new ArrayList<>();
        // Default query: name, address and type of the input
        String formattedAddress = input.getName() + ", " + input.getAddress() + " (" + input.getType() + ")";
        // Case Google returns a formated address, i.e. non-null/non-blank address
        if (googleFormattedAddress != null && googleFormattedAddress != null && !googleFormattedAddress.isBlank()) {
            formattedAddress = googleFormattedAddress;
        }
        try {
            // The catch below means that a network error, a parse error or the Overpass retry
            // sleep being interrupted all lead to the rectangle fallback instead of an exception.
            polygons.addAll(resolvePolygonsFromNominatimThenOverpass(formattedAddress));
        } catch (Exception e) {
            LOG.debug("Failed to resolve polygons from Nominatim/Overpass, falling back: {}", e.getMessage(), e);
        }
        GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
        iv.setMultiPolygons(new GJaxbMultiPolygons());
        // If polygons from Nominatim/Overpass are not resolved (city, building, site, ...),
        // resolve polygons from Google result place details
        if (polygons.isEmpty()) {
            // With a null place ID the fallback adds one empty point list, which
            // createMultiPolygon turns into a polygon with no points.
            createRectanglePerimeterFromResultPlaceDetails(geoApiContext, googlePlaceId, polygons);
        }
        createMultiPolygon(concept, fillColor, strokeColor, polygons, iv);
        return iv;
    }

    /**
     * Atmospheric styling colors for the areas of a map, per geographic scale:
     * nearly neutral pastel fills for administrative areas (cities, countries),
     * light greys for the intermediate scales and darker greys for the small
     * ones, so that the eye locks onto the smallest designated element first.
     */
    public static final class AreaStyle {
        public final String fillColor;
        public final String strokeColor;
        /**
         * Opacity of the fill, between 0 and 1, written as is into each polygon definition.
         */
        public final double fillOpacity;

        private AreaStyle(String fillColor, String strokeColor, double fillOpacity) {
            this.fillColor = fillColor;
            this.strokeColor = strokeColor;
            this.fillOpacity = fillOpacity;
        }
    }

    /**
     * The atmospheric style associated with a geographic address scale.
     * Returns null when the scale isn't styled (the model colors then apply).
     */
    public static AreaStyle defaultAreaStyle(GJaxbAddressType type) {
        if (type == null) {
            return null;
        }
        return switch (type) {
            // Administrative areas: the greys keep a random hue but a very low
            // saturation, drawing back from the colors of the geographic data.
            case CITY, COUNTRY -> randomGreyishStyle(0.88f, 0.95f, 0.10f, 0.15d);
            // Sites: brightness 0.75 to 0.85, saturation under 0.20 and fill opacity 0.30, which
            // sits between cities and buildings.
            case SITE -> randomGreyishStyle(0.75f, 0.85f, 0.20f, 0.30d);
            // Buildings get the darkest and most opaque fill (brightness 0.60 to 0.72, opacity
            // 0.45), so they stand out above the sites and cities drawn around them.
            case BUILDING -> randomGreyishStyle(0.60f, 0.72f, 0.30f, 0.45d);
            // Roads and every other type return null, so applyAreaStyle leaves their colors
            // unchanged.
            default -> null;
        };
    }

    // Keeps a random hue and a very low saturation (below maxSaturation): the
    // areas get varied hues without competing with the rich colors of the
    // geographic information. The stroke is a darker shade of the fill.
    private static AreaStyle randomGreyishStyle(float minBrightness, float maxBrightness, float maxSaturation, double fillOpacity) {
        final ThreadLocalRandom random = ThreadLocalRandom.current();
        final float hue = random.nextFloat();
        final float saturation = random.nextFloat() * maxSaturation;
        final float brightness = minBrightness + random.nextFloat() * (maxBrightness - minBrightness);
        return new AreaStyle(ColorHelper.formatColorToHexaString(Color.getHSBColor(hue, saturation, brightness)), ColorHelper.formatColorToHexaString(Color.getHSBColor(hue, Math
                .min(1f, saturation + 0.10f), brightness * 0.55f)), fillOpacity);
    }

    /**
     * Applies an atmospheric style to every polygon of the geolocation, keeping
     * the stroke width and dash array of each polygon.
     */
    public static void applyAreaStyle(GJaxbNode.Geolocation.ItemView iv, AreaStyle style) {
        if (iv == null || style == null || iv.getMultiPolygons() == null) {
            return;
        }
        for (GJaxbMultiPolygons.Polygon polygon : iv.getMultiPolygons().getPolygon()) {
            // A polygon without a definition gets an empty one first, so the setters below can't
            // fail on null.
            if (polygon.getPolygonDefinition() == null) {
                polygon.setPolygonDefinition(new GJaxbPolygonDefinition());
            }
            polygon.getPolygonDefinition().setFillColor(style.fillColor);
            polygon.getPolygonDefinition().setFillOpacity(style.fillOpacity);
            polygon.getPolygonDefinition().setStrokeColor(style.strokeColor);
        }
    }

    /**
     * Adds one polygon per point list, empty lists included, and reuses the point objects of each
     * list. Colors always come from the arguments. When the concept model defines at least one
     * polygon, its first definition supplies the fill opacity, dash array, stroke opacity and
     * stroke width; otherwise the defaults are 0.4 fill opacity, a solid stroke of width 5 and
     * full stroke opacity.
     */
    public static void createMultiPolygon(GJaxbEffectiveConceptType concept, String fillColor, String strokeColor, List<List<GJaxbPointType>> polygons, GJaxbNode.Geolocation.ItemView iv) {
        for (List<GJaxbPointType> polygonPoints : polygons) {
            final GJaxbMultiPolygons.Polygon polygon = new GJaxbMultiPolygons.Polygon();
            polygon.setPolygonDefinition(new GJaxbPolygonDefinition());
            // The non-empty check is what makes the getFirst() calls below safe.
            if (concept.getNodeMetaGeolocation().getMultiPolygonsDefinition() != null && !concept.getNodeMetaGeolocation().getMultiPolygonsDefinition().getPolygonDefinition().isEmpty()) {
                polygon.getPolygonDefinition().setFillColor(fillColor);
                polygon.getPolygonDefinition().setFillOpacity(
                        concept.getNodeMetaGeolocation().getMultiPolygonsDefinition().getPolygonDefinition().getFirst()
                                .getFillOpacity());
                polygon.getPolygonDefinition().setStrokeColor(strokeColor);
                // Retrieve supplementary definitions from the model of the node
                polygon.getPolygonDefinition().setStrokeDashArray(concept.getNodeMetaGeolocation().getMultiPolygonsDefinition().getPolygonDefinition().getFirst().getStrokeDashArray());
                polygon.getPolygonDefinition().setStrokeOpacity(concept.getNodeMetaGeolocation().getMultiPolygonsDefinition().getPolygonDefinition().getFirst().getStrokeOpacity());
                polygon.getPolygonDefinition().setStrokeWidth(concept.getNodeMetaGeolocation().getMultiPolygonsDefinition().getPolygonDefinition().getFirst().getStrokeWidth());
            } else {
                polygon.getPolygonDefinition().setFillColor(fillColor);
                polygon.getPolygonDefinition().setFillOpacity(0.4);
                polygon.getPolygonDefinition().setStrokeColor(strokeColor);
                // Retrieve supplementary definitions from default model
                polygon.getPolygonDefinition().setStrokeDashArray(null);
                polygon.getPolygonDefinition().setStrokeOpacity(1d);
                polygon.getPolygonDefinition().setStrokeWidth(5d);
            }
            polygon.getPoint().addAll(polygonPoints);
            iv.getMultiPolygons().getPolygon().add(polygon);
        }
    }

    /*
     * Builds a closed rectangle from the Google bounds (or viewport) of the place.
     * Without place ID, an empty polygon is added.
     */
    private static void createRectanglePerimeterFromResultPlaceDetails(GeoApiContext geoApiContext, String googlePlaceId, List<List<GJaxbPointType>> polygons) throws ApiException, InterruptedException, IOException {
        if (googlePlaceId != null) {
            Bounds bounds = resolveBounds(geoApiContext, googlePlaceId);
            if (bounds != null && bounds.northeast != null && bounds.southwest != null) {
                LatLng northeast = bounds.northeast;
                LatLng southwest = bounds.southwest;
                LatLng northwest = new LatLng(northeast.lat, southwest.lng);
                LatLng southeast = new LatLng(southwest.lat, northeast.lng);
                // Build a rectangle from the corners of the bounds
                List<GJaxbPointType> fallbackPolygon = new ArrayList<>();
                GJaxbPointType pt1 = new GJaxbPointType();
                pt1.setLatitude(northwest.lat);
                pt1.setLongitude(northwest.lng);
                fallbackPolygon.add(pt1);
                GJaxbPointType pt2 = new GJaxbPointType();
                pt2.setLatitude(northeast.lat);
                pt2.setLongitude(northeast.lng);
                fallbackPolygon.add(pt2);
                GJaxbPointType pt3 = new GJaxbPointType();
                pt3.setLatitude(southeast.lat);
                pt3.setLongitude(southeast.lng);
                fallbackPolygon.add(pt3);
                GJaxbPointType pt4 = new GJaxbPointType();
                pt4.setLatitude(southwest.lat);
                pt4.setLongitude(southwest.lng);
                fallbackPolygon.add(pt4);
                // Close the polygon
                fallbackPolygon.add(copyPoint(fallbackPolygon.get(0)));
                polygons.add(fallbackPolygon);
            }
        } else {
            polygons.add(new ArrayList<>());
        }
    }

    // --------------------------------------RESOLVE ROAD LINES--------------------------------------
    /*
     * A road isn't a polygon but one or several polylines: every OSM way carrying
     * the name of the road inside its Google bounds is drawn as a line.
     * A road which doesn't exist on the geographic data (renamed, destroyed,
     * non-existent road), or whose Google bounds don't correspond to a way carrying
     * its name, isn't located at all: no geolocation is more accurate than a guessed one.
     */
    private static GJaxbNode.Geolocation.ItemView resolveRoadLines(GeoApiContext geoApiContext, GJaxbEffectiveConceptType concept, String roadName, String placeId) {
        if (roadName == null || roadName.isBlank()) {
            return null;
        }
        try {
            final Bounds bounds = resolveBounds(geoApiContext, placeId);
            if (bounds == null || bounds.northeast == null || bounds.southwest == null) {
                LOG.warn("No Google bounds for road '{}' (place {}): no geolocation", roadName, placeId);
                return null;
            }
            // The Overpass bounding box order is south, west, north, east. For example, southwest
            // (45.750, 4.830) and northeast (45.760, 4.850) become "(45.749,4.829,45.761,4.851)"
            // after the margin is added.
            final String bbox = "(" + (bounds.southwest.lat - ROAD_BOUNDS_MARGIN_DEG) + "," + (bounds.southwest.lng - ROAD_BOUNDS_MARGIN_DEG) + "," + (bounds.northeast.lat + ROAD_BOUNDS_MARGIN_DEG) + "," + (bounds.northeast.lng + ROAD_BOUNDS_MARGIN_DEG) + ")";
            // Every named highway in the box is fetched with its tags and full geometry; the name
            // match is done locally so that spelling differences are absorbed by normalizeName.
            final String overpassQuery = "[out:json][timeout:25];" + "way[highway][name]" + bbox + ";" + "out tags geom;";
            final OverpassResponse response = executeOverpassWithFallback(overpassQuery);
            if (response == null || response.getElements() == null) {
                LOG.warn("Overpass unavailable for road '{}' (place {}): no geolocation", roadName, placeId);
                return null;
            }
            final String expectedName = normalizeName(roadName);
            final List<List<GJaxbPointType>> segments = new ArrayList<>();
            for (OverpassResponse.Element element : response.getElements()) {
                // Only ways whose normalized name equals the road's are kept, and a way needs at
                // least two points to be drawn as a line.
                if (!"way".equals(element.getType()) || element.getTags() == null || !expectedName.equals(normalizeName(element.getTags().getName())) || element.getGeometry() == null || element.getGeometry().size() < 2) {
                    continue;
                }
                segments.add(toPointsFromGeometry(element.getGeometry()));
            }
            final GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
            iv.setMultiLines(new GJaxbMultiLines());
            // Join the ways that touch themselves to draw as few lines as possible
            for (List<GJaxbPointType> chain : joinSegments(segments)) {
                if (chain.size() < 2) {
                    continue;
                }
                final GJaxbMultiLines.Line line = new GJaxbMultiLines.Line();
                line.getPoint().addAll(chain);
                // Each line gets its own definition object, built from the concept model or random
                // defaults.
                line.setLineDefinition(createLineDefinition(concept));
                iv.getMultiLines().getLine().add(line);
            }
            if (iv.getMultiLines().getLine().isEmpty()) {
                LOG.warn("No OSM highway named '{}' in the Google bounds of place {}: no geolocation", roadName, placeId);
                return null;
            }
            return iv;
        } catch (Exception e) {
            // The interrupt flag is restored so that code higher up can still see the interruption
            // after the exception is absorbed.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOG.warn("Failed to resolve lines of road '{}' (place {}): {}", roadName, placeId, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Every line uses polyline index 0. The concept may be null here; the first line definition of
     * the model is copied when one exists, otherwise a random dark stroke, solid, fully opaque and
     * 5 wide is used.
     */
    private static GJaxbLineDefinition createLineDefinition(GJaxbEffectiveConceptType concept) {
        final GJaxbLineDefinition lineDefinition = new GJaxbLineDefinition();
        lineDefinition.setPolylineIndex(0);
        if (concept != null && concept.getNodeMetaGeolocation() != null && concept.getNodeMetaGeolocation().getMultiLinesDefinition() != null && !concept.getNodeMetaGeolocation().getMultiLinesDefinition().getLineDefinition().isEmpty()) {
            final GJaxbLineDefinition conceptLine = concept.getNodeMetaGeolocation().getMultiLinesDefinition().getLineDefinition().getFirst();
            lineDefinition.setStrokeColor(conceptLine.getStrokeColor());
            lineDefinition.setStrokeDashArray(conceptLine.getStrokeDashArray());
            lineDefinition.setStrokeOpacity(conceptLine.getStrokeOpacity());
            lineDefinition.setStrokeWidth(conceptLine.getStrokeWidth());
        } else {
            lineDefinition.setStrokeColor(ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor()));
            lineDefinition.setStrokeDashArray(null);
            lineDefinition.setStrokeOpacity(1d);
            lineDefinition.setStrokeWidth(5d);
        }
        return lineDefinition;
    }

    // OSM names may differ from the place ID ones (accents, apostrophes, casing):
    // a name matches when its alphanumeric tokens, lowercased and accent-free, are equal
    private static String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        final String withoutAccents = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Example: "Rue de l'Église" becomes "rue de l eglise". Characters other than letters and
        // digits, of any script, act as separators after accent removal.
        return withoutAccents.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    // The Overpass interpreters are tried one by one until one returns elements
    private static OverpassResponse executeOverpassWithFallback(String overpassQuery) {
        OverpassResponse response = null;
        for (String overpassUrl : NetworkOverpassService.getOverpassApiUrls()) {
            LOG.debug("Executing Overpass query on {}:\n{}", overpassUrl, overpassQuery);
            try {
                response = NetworkOverpassService.executeQuery(overpassQuery, overpassUrl);
            } catch (Exception e) {
                LOG.debug("Error executing Overpass query on {}: {}", overpassUrl, e.getMessage(), e);
            }
            if (response != null && response.getElements() != null && !response.getElements().isEmpty()) {
                break;
            }
        }
        return response;
    }

    // --------------------------------------RESOLVE BUILDING / SITE--------------------------------------
    /*
     * A building or a site is represented by its real OSM footprint.
     * Google is only used to locate the point: when OpenStreetMap lists nothing
     * resembling a footprint at this location, the Google result is trusted and
     * a rectangle is created from its bounds, as a rought approximation.
     */
    private static LatLng resolveLocation(GeoApiContext geoApiContext, String placeId, PlaceDetails placeDetails) {
        if (placeDetails != null && placeDetails.geometry != null && placeDetails.geometry.location != null) {
            return placeDetails.geometry.location;
        }
        if (placeId == null || placeId.isBlank()) {
            return null;
        }
        try {
            GeocodingResult[] detail = GeocodingApi.newRequest(geoApiContext).place(placeId).await();
            if (detail != null && detail.length > 0 && detail[0].geometry != null) {
                return detail[0].geometry.location;
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOG.debug("Failed to resolve location of place {}: {}", placeId, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns at most one polygon; an empty list, whether from no match or an exception, makes the
     * caller build the Google rectangle.
     */
    private static List<List<GJaxbPointType>> resolveBuildingFootprintFromOsm(String buildingName, double lat, double lon) {
        try {
            final List<List<GJaxbPointType>> footprint = selectBuildingFootprint(resolveBuildingPolygonsFromOverpass(lat, lon), buildingName, lat, lon);
            if (footprint.isEmpty()) {
                LOG.debug("No reliable OSM building footprint at {},{}: keeping Google rectangle", lat, lon);
            }
            return footprint;
        } catch (Exception e) {
            LOG.debug("Failed to resolve OSM building footprint at {},{}: {}", lat, lon, e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /*
     * Three cumulative acceptance criteria are applied to the OSM candidates:
     *   - plausible area (a building is small: a whole campus is rejected),
     *   - identity, when OpenStreetMap knows the name of the building: the named
     *     building must be close to the point, other buildings are ignored,
     *   - otherwise, a building containing the point, or else the building
     *     closest to the point, which must be near enough AND dominate the second
     *     closest one: when two buildings are at a similar distance, guessing is risky.
     * When no criterion is met, nothing is invented: Google rectangle is kept.
     */
    private static List<List<GJaxbPointType>> selectBuildingFootprint(List<NamedPolygon> candidates, String buildingName, double lat, double lon) {
        final List<List<GJaxbPointType>> valid = new ArrayList<>();
        final List<List<GJaxbPointType>> containing = new ArrayList<>();
        final List<List<GJaxbPointType>> named = new ArrayList<>();
        for (NamedPolygon candidate : candidates) {
            final List<GJaxbPointType> polygon = candidate.points();
            if (polygon.size() < 4) {
                continue;
            }
            final double area = computePolygonArea(polygon);
            if (area <= 0d || area > MAX_BUILDING_AREA_M2) {
                LOG.debug("OSM building candidate rejected: area {} m2", Math.round(area));
                continue;
            }
            valid.add(polygon);
            if (pointInPolygon(lat, lon, polygon)) {
                containing.add(polygon);
            }
            // The distance is to the nearest edge, so a named building containing the point but
            // with every edge more than 60 m away is only picked up as a containing candidate.
            if (sameName(buildingName, candidate.name()) && distanceToPolygonMeters(lat, lon, polygon) <= MAX_NAMED_BUILDING_DISTANCE_M) {
                named.add(polygon);
            }
        }
        final List<List<GJaxbPointType>> result = new ArrayList<>();
        // Name known by OpenStreetMap and verified nearby
        List<GJaxbPointType> best = selectSmallestPolygon(named);
        // Point well inside an unidentified building: certain
        if (best == null) {
            best = selectSmallestPolygon(containing);
        }
        // Point near enough an unidentified building which dominates the others
        if (best == null && !valid.isEmpty()) {
            // Sorting changes the order of valid in place; the comparator recomputes each distance
            // on every comparison.
            valid.sort(Comparator.comparingDouble(p -> distanceToPolygonMeters(lat, lon, p)));
            final double nearest = distanceToPolygonMeters(lat, lon, valid.get(0));
            // With a single candidate the second distance is Double.MAX_VALUE, so the dominance
            // test always passes and only the 15 m limit applies.
            final double second = valid.size() > 1 ? distanceToPolygonMeters(lat, lon, valid.get(1)) : Double.MAX_VALUE;
            if (nearest <= MAX_BUILDING_DISTANCE_M && second >= 2 * nearest) {
                best = valid.get(0);
            } else {
                LOG.debug("OSM building candidates rejected: nearest at {} m, second at {} m", Math.round(nearest), Math.round(second));
            }
        }
        if (best != null) {
            result.add(best);
        }
        return result;
    }

    // Distance, in meters, between a point and a polygon (distance to the nearest edge)
    private static double distanceToPolygonMeters(double lat, double lon, List<GJaxbPointType> polygon) {
        final double metersPerDegLat = 111_320d;
        // One degree of longitude shrinks with the cosine of the latitude: about 111,320 m at the
        // equator and about 78,715 m at 45°.
        final double metersPerDegLon = 111_320d * Math.cos(Math.toRadians(lat));
        double min = Double.MAX_VALUE;
        for (int i = 0; i < polygon.size() - 1; i++) {
            final double ax = (polygon.get(i).getLongitude() - lon) * metersPerDegLon;
            final double ay = (polygon.get(i).getLatitude() - lat) * metersPerDegLat;
            final double bx = (polygon.get(i + 1).getLongitude() - lon) * metersPerDegLon;
            final double by = (polygon.get(i + 1).getLatitude() - lat) * metersPerDegLat;
            final double dx = bx - ax;
            final double dy = by - ay;
            final double lengthSquared = dx * dx + dy * dy;
            final double t = lengthSquared == 0d ? 0d : Math.max(0d, Math.min(1d, -(ax * dx + ay * dy) / lengthSquared));
            min = Math.min(min, Math.hypot(ax + t * dx, ay + t * dy));
        }
        return min;
    }

    /**
     * Tries each wording in order and returns as soon as one yields an accepted polygon. An
     * interruption stops the loop at once with an empty result; other errors only skip to the next
     * wording.
     */
    private static List<List<GJaxbPointType>> resolveSiteFootprintFromOsm(String siteName, GJaxbAddressInput addressInput, String formattedAddress, double lat, double lon) {
        final List<List<GJaxbPointType>> footprint = new ArrayList<>();
        for (String query : buildSiteQueries(siteName, addressInput, formattedAddress)) {
            try {
                final List<GJaxbPointType> polygon = selectSiteFootprint(resolveAreaPolygonsFromNominatim(query), lat, lon);
                if (polygon == null) {
                    continue;
                }
                footprint.add(polygon);
                return footprint;
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    return footprint;
                }
                LOG.debug("Failed to resolve OSM site footprint for '{}': {}", query, e.getMessage(), e);
            }
        }
        LOG.debug("No reliable OSM site footprint at {},{}: keeping Google rectangle", lat, lon);
        return footprint;
    }

    /*
     * Up to MAX_SITE_QUERIES distinct wordings are tried in order: site name,
     * input name, formatted address, input address. Administrative areas returned
     * by Nominatim for a query are rejected.
     */
    private static List<String> buildSiteQueries(String siteName, GJaxbAddressInput addressInput, String formattedAddress) {
        // The LinkedHashSet keeps the order of insertion and drops repeated wordings. Example: a
        // site name "Central Park", the same input name, a formatted address and an input address
        // give "Central Park", the formatted address and the input address, since the duplicate
        // didn't use one of the three slots. The size check comes before the add, so a duplicate
        // still arriving when three wordings are already stored doesn't matter.
        final Set<String> queries = new LinkedHashSet<>();
        for (String candidate : List.of(siteName != null ? siteName : "", addressInput != null && addressInput.getName() != null ? addressInput.getName() : "", formattedAddress != null ? formattedAddress : "", addressInput != null && addressInput.getAddress() != null ? addressInput.getAddress() : "")) {
            if (!candidate.isBlank() && queries.size() < MAX_SITE_QUERIES) {
                queries.add(candidate.trim());
            }
        }
        return new ArrayList<>(queries);
    }

    /**
     * Asks Nominatim for up to five results with their GeoJSON shapes and keeps the outer ring of
     * every polygon of every result that isn't administrative; results shaped as points or lines
     * contribute nothing. HTTP and JSON errors propagate to resolveSiteFootprintFromOsm, which
     * logs them and moves on.
     */
    private static List<List<GJaxbPointType>> resolveAreaPolygonsFromNominatim(String query) throws Exception {
        final List<List<GJaxbPointType>> polygons = new ArrayList<>();
        if (query == null || query.isBlank()) {
            return polygons;
        }
        final String nominatimRequest = "https://nominatim.openstreetmap.org/search?q="
                + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&format=jsonv2&limit=5&polygon_geojson=1";
        final HttpResponse<String> nominatimResponse = HTTPClientUtil.sendHTTPRequest(HTTPClientUtil.HTTPProtocol.GET,
                nominatimRequest, null, null, null, null);
        final String nominatimBuffer = nominatimResponse.body();
        if (!JSONHelper.isJSONArrayValid(nominatimBuffer)) {
            return polygons;
        }
        final JSONArray arrayNominatim = new JSONArray(nominatimBuffer);
        for (int i = 0; i < arrayNominatim.length(); i++) {
            final JSONObject obj = arrayNominatim.getJSONObject(i);
            if (isAdministrativeArea(obj)) {
                LOG.debug("Nominatim result rejected for site '{}': administrative area {}", query, obj.optString("display_name", ""));
                continue;
            }
            final JSONObject geojson = obj.optJSONObject("geojson");
            if (geojson != null) {
                polygons.addAll(extractPolygonsFromGeoJson(geojson));
            }
        }
        return polygons;
    }

    private static boolean isAdministrativeArea(JSONObject nominatimResult) {
        // The jsonv2 format names the classification "category"; "class" is read when that key is
        // absent.
        final String category = nominatimResult.optString("category", nominatimResult.optString("class", ""));
        final String type = nominatimResult.optString("type", "");
        return "boundary".equalsIgnoreCase(category)
                || "place".equalsIgnoreCase(category)
                || "administrative".equalsIgnoreCase(type);
    }

    /**
     * Returns the smallest polygon containing the point, or else the nearest one within 300 m, or
     * null. Unlike buildings there is no check that the nearest candidate is well ahead of the
     * second, because sites come from a query on the site's own name.
     */
    private static List<GJaxbPointType> selectSiteFootprint(List<List<GJaxbPointType>> candidates, double lat, double lon) {
        final List<List<GJaxbPointType>> valid = new ArrayList<>();
        final List<List<GJaxbPointType>> containing = new ArrayList<>();
        for (List<GJaxbPointType> polygon : candidates) {
            if (polygon.size() < 4) {
                continue;
            }
            final double area = computePolygonArea(polygon);
            if (area <= 0d || area > MAX_SITE_AREA_M2) {
                LOG.debug("OSM site candidate rejected: area {} m2", Math.round(area));
                continue;
            }
            valid.add(polygon);
            if (pointInPolygon(lat, lon, polygon)) {
                containing.add(polygon);
            }
        }
        List<GJaxbPointType> best = selectSmallestPolygon(containing);
        if (best == null && !valid.isEmpty()) {
            valid.sort(Comparator.comparingDouble(p -> distanceToPolygonMeters(lat, lon, p)));
            final double nearest = distanceToPolygonMeters(lat, lon, valid.get(0));
            if (nearest <= MAX_SITE_DISTANCE_M) {
                best = valid.get(0);
            } else {
                LOG.debug("OSM site candidates rejected: nearest at {} m of the Google point", Math.round(nearest));
            }
        }
        return best;
    }

    /**
     * The name is the OSM name tag of the element and is null when the element has no tags.
     */
    private record NamedPolygon(String name, List<GJaxbPointType> points) {}

    /*
     * Does the name of an OSM element designate the sought building? Both
     * normalized names are equal, or one contains the other, with an absolute
     * minimal size to avoid matching too short names.
     */
    private static boolean sameName(String name, String otherName) {
        final String normalized = normalizeName(name);
        final String otherNormalized = normalizeName(otherName);
        if (normalized.isBlank() || otherNormalized.isBlank()) {
            return false;
        }
        if (normalized.equals(otherNormalized)) {
            return true;
        }
        return Math.min(normalized.length(), otherNormalized.length()) >= 5 && (normalized.contains(otherNormalized) || otherNormalized.contains(normalized));
    }

    // Building footprints around the point: ways tagged building, plus multipolygon
    // relations tagged building. 'out geom' provides complete geometries in a single
    // round trip.
    private static List<NamedPolygon> resolveBuildingPolygonsFromOverpass(double lat, double lon) {
        // With the constants, the filter reads "(around:25,<lat>,<lon>)", so only buildings with
        // geometry within 25 m of the point come back.
        final String around = "(around:" + BUILDING_SEARCH_RADIUS_M + "," + lat + "," + lon + ")";
        final String overpassQuery = "[out:json][timeout:25];"
                + "(  way" + around + "[building];"
                + "  relation" + around + "[building][type=multipolygon];"
                + ");"
                + "out tags geom;";
        final OverpassResponse response = executeOverpassWithFallback(overpassQuery);
        final List<NamedPolygon> polygons = new ArrayList<>();
        if (response == null || response.getElements() == null) {
            return polygons;
        }
        for (OverpassResponse.Element element : response.getElements()) {
            final String name = element.getTags() != null ? element.getTags().getName() : null;
            if ("way".equals(element.getType()) && element.getGeometry() != null && !element.getGeometry().isEmpty()) {
                final List<GJaxbPointType> polygon = toPointsFromGeometry(element.getGeometry());
                // Building ways are normally closed already; closing them here keeps the
                // four-point minimum of the later checks meaningful.
                closePolygonIfNeeded(polygon);
                polygons.add(new NamedPolygon(name, polygon));
            } else if ("relation".equals(element.getType()) && element.getMembers() != null) {
                final List<List<GJaxbPointType>> outerSegments = new ArrayList<>();
                for (OverpassResponse.Member member : element.getMembers()) {
                    if ("way".equals(member.getType()) && "outer".equalsIgnoreCase(member.getRole()) && member.getGeometry() != null && member.getGeometry().size() >= 2) {
                        outerSegments.add(toPointsFromGeometry(member.getGeometry()));
                    }
                }
                // A relation building may combine several complete closed rings
                for (List<GJaxbPointType> polygon : stitchSegmentsIntoClosedPolygons(outerSegments)) {
                    polygons.add(new NamedPolygon(name, polygon));
                }
            }
        }
        return polygons;
    }

    /**
     * Prefers the place bounds and falls back to the viewport, so a place given only as a point
     * still yields a box. A null or blank place ID gives null, while errors of the geocoding call
     * propagate.
     */
    private static Bounds resolveBounds(GeoApiContext geoApiContext, String placeId) throws ApiException, InterruptedException, IOException {
        if (placeId == null || placeId.isBlank()) {
            return null;
        }
        GeocodingResult[] detail = GeocodingApi.newRequest(geoApiContext).place(placeId).await();
        if (detail == null || detail.length == 0 || detail[0].geometry == null) {
            return null;
        }
        if (detail[0].geometry.bounds != null) {
            return detail[0].geometry.bounds;
        }
        return detail[0].geometry.viewport;
    }

    // --------------------------------------RESOLVE POLYGONS--------------------------------------
    private static List<List<GJaxbPointType>> resolvePolygonsFromNominatimThenOverpass(String formattedAddress) throws Exception {
        List<List<GJaxbPointType>> polygons = new ArrayList<>();
        // If google does not provide a formatted address, abort process
        if (formattedAddress == null || formattedAddress.isBlank()) {
            return polygons;
        }
        final String nominatimRequest = "https://nominatim.openstreetmap.org/search?q=" + URLEncoder.encode(formattedAddress, StandardCharsets.UTF_8) + "&format=jsonv2&limit=1&addressdetails=1&polygon_geojson=1";
        HttpResponse<String> nominatimResponse = HTTPClientUtil.sendHTTPRequest(HTTPClientUtil.HTTPProtocol.GET, nominatimRequest, null, null, null, null);
        String nominatimBuffer = nominatimResponse.body();
        // Invalid response --> abort process
        if (!JSONHelper.isJSONArrayValid(nominatimBuffer)) {
            return polygons;
        }
        final JSONArray arrayNominatim = new JSONArray(nominatimBuffer);
        if (arrayNominatim.length() == 0) {
            return polygons;
        }
        final JSONObject obj = arrayNominatim.getJSONObject(0);
        final String osmType = obj.optString("osm_type", null);
        final long osmId = obj.optLong("osm_id", -1L);
        // If no osm id --> null or invalid --> abort process
        if (osmType == null || osmId <= 0) {
            return polygons;
        }
        // Case geojson
        final JSONObject geojson = obj.optJSONObject("geojson");
        if (geojson != null) {
            final List<List<GJaxbPointType>> geojsonPolygons = extractPolygonsFromGeoJson(geojson);
            if (!geojsonPolygons.isEmpty()) {
                return geojsonPolygons;
            }
        }
        // Build Overpass query
        String overpassQuery;
        if ("relation".equalsIgnoreCase(osmType)) {
            // The relation is output first, then ">" recurses down to its members, which are
            // output with their geometry so the outer ways can be stitched.
            overpassQuery = "[out:json];" + "relation(" + osmId + ");" + "out body;>;out geom;";
        } else if ("way".equalsIgnoreCase(osmType)) {
            overpassQuery = "[out:json];" + "way(" + osmId + ");" + "out geom;";
        } else if ("node".equalsIgnoreCase(osmType)) {
            // Find administrative boundaries (type=boundary) AND their multipolygon parts
            double lat = obj.optDouble("lat", Double.NaN);
            double lon = obj.optDouble("lon", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                return polygons;
            }
            // is_in(lat,lon) --> relations qui contiennent le point.
            // (.cand;way(r.cand);) --> also return member ways of candidate relations.
            // out geom qt; --> ways are returned with their geometry.
            overpassQuery = "[out:json][timeout:25];" + "is_in(" + lat + "," + lon + ")->.a;" + "(" + "  relation(pivot.a)[type=boundary][boundary=administrative];" + "  relation(pivot.a)[boundary];" + "  relation(pivot.a)[type=multipolygon];" + ")->.cand;" + "(" + ".cand;" + "way(r.cand);" + ");" + "out geom qt;";
        } else {
            return polygons;
        }
        // Execute Overpass query with retries, multiple endpoints
        OverpassResponse response = null;
        // Up to six attempts are made, the first plus five retries, cycling through the endpoints
        // by index modulo their count and sleeping 2 s before each retry, so about 10 s of waiting
        // in the worst case. With two endpoints the order is 0, 1, 0, 1, 0, 1.
        List<String> overpassUrls = NetworkOverpassService.getOverpassApiUrls();
        int cptRetry = 0;
        boolean retry = true;
        while (retry) {
            String overpassUrl = overpassUrls.get(cptRetry % overpassUrls.size());
            LOG.debug("Executing Overpass query for network on {}:\n{}", overpassUrl, overpassQuery);
            try {
                response = NetworkOverpassService.executeQuery(overpassQuery, overpassUrl);
            } catch (Exception e) {
                LOG.error("Error executing Overpass query: {}", e.getMessage(), e);
            }
            if (response != null && response.getElements() != null && !response.getElements().isEmpty()) {
                retry = false;
                continue;
            }
            if (cptRetry < 5) {
                // An interruption during this sleep throws InterruptedException out of the method;
                // resolvePolygons catches it and falls back to the rectangle.
                Thread.sleep(2000);
                cptRetry++;
                LOG.warn("Overpass query returned no results. Retrying... (attempt {}/{})", cptRetry, 5);
                retry = true;
                continue;
            }
            retry = false;
        }
        if (response == null || response.getElements() == null || response.getElements().isEmpty()) {
            return polygons;
        }
        // Only the first way with geometry is used; the loop stops there even when that way gives
        // fewer than four points, and the result is then empty.
        if ("way".equalsIgnoreCase(osmType)) {
            for (OverpassResponse.Element element : response.getElements()) {
                if ("way".equals(element.getType())) {
                    if (element.getGeometry() != null && !element.getGeometry().isEmpty()) {
                        List<GJaxbPointType> polygon = toPointsFromGeometry(element.getGeometry());
                        closePolygonIfNeeded(polygon);
                        if (polygon.size() >= 4) {
                            polygons.add(polygon);
                        }
                        break;
                    }
                }
            }
            return polygons;
        }
        // nominatim node → multiple candidate relations
        if ("node".equalsIgnoreCase(osmType)) {
            return extractBestPolygonsForNode(response, obj);
        }
        // relation
        Map<Long, OverpassResponse.Element> waysById = new HashMap<>();
        OverpassResponse.Element relation = null;
        for (OverpassResponse.Element element : response.getElements()) {
            if ("relation".equals(element.getType()) && element.getId() == osmId) {
                relation = element;
            } else if ("way".equals(element.getType())) {
                if (element.getGeometry() != null && !element.getGeometry().isEmpty()) {
                    waysById.put(element.getId(), element);
                }
            }
        }
        if (relation == null || relation.getMembers() == null || relation.getMembers().isEmpty()) {
            return polygons;
        }
        List<List<GJaxbPointType>> outerSegments = new ArrayList<>();
        for (OverpassResponse.Member member : relation.getMembers()) {
            if (!"way".equals(member.getType())) {
                continue;
            }
            if (!"outer".equalsIgnoreCase(member.getRole())) {
                continue;
            }
            OverpassResponse.Element way = waysById.get(member.getRef());
            // When the member way wasn't output on its own, the geometry embedded in the member
            // itself is used if present.
            if (way == null || way.getGeometry() == null || way.getGeometry().isEmpty()) {
                if (member.getGeometry() != null && !member.getGeometry().isEmpty()) {
                    List<GJaxbPointType> segment = toPointsFromGeometry(member.getGeometry());
                    if (segment.size() >= 2) {
                        outerSegments.add(segment);
                    }
                }
                continue;
            }
            List<GJaxbPointType> segment = toPointsFromGeometry(way.getGeometry());
            if (segment.size() >= 2) {
                outerSegments.add(segment);
            }
        }
        // Outer ways of a relation can come in any order and direction; stitching turns them into
        // closed rings, several for a relation made of separate parts.
        polygons.addAll(stitchSegmentsIntoClosedPolygons(outerSegments));
        return polygons;
    }

    // For node-based Nominatim results, Overpass may return multiple candidate relations.
    // This helper builds all outer-way polygons and returns the smallest polygon
    // that contains the original (lat, lon) coordinates.
    private static List<List<GJaxbPointType>> extractBestPolygonsForNode(OverpassResponse response, JSONObject nominatimObj) {
        List<List<GJaxbPointType>> result = new ArrayList<>();
        double lat = nominatimObj.optDouble("lat", Double.NaN);
        double lon = nominatimObj.optDouble("lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return result;
        }
        Map<Long, OverpassResponse.Element> waysById = new HashMap<>();
        List<OverpassResponse.Element> relations = new ArrayList<>();
        for (OverpassResponse.Element element : response.getElements()) {
            if ("way".equals(element.getType()) && element.getGeometry() != null && !element.getGeometry().isEmpty()) {
                waysById.put(element.getId(), element);
            } else if ("relation".equals(element.getType()) && element.getMembers() != null && !element.getMembers().isEmpty()) {
                relations.add(element);
            }
        }
        for (OverpassResponse.Element relation : relations) {
            List<List<GJaxbPointType>> outerSegments = new ArrayList<>();
            for (OverpassResponse.Member member : relation.getMembers()) {
                if (!"way".equals(member.getType())) {
                    continue;
                }
                if (!"outer".equalsIgnoreCase(member.getRole())) {
                    continue;
                }
                OverpassResponse.Element way = waysById.get(member.getRef());
                if (way == null || way.getGeometry() == null || way.getGeometry().isEmpty()) {
                    if (member.getGeometry() != null && !member.getGeometry().isEmpty()) {
                        List<GJaxbPointType> segment = toPointsFromGeometry(member.getGeometry());
                        if (segment.size() >= 2) {
                            outerSegments.add(segment);
                        }
                    }
                    continue;
                }
                List<GJaxbPointType> segment = toPointsFromGeometry(way.getGeometry());
                if (segment.size() >= 2) {
                    outerSegments.add(segment);
                }
            }
            List<List<GJaxbPointType>> polygons = stitchSegmentsIntoClosedPolygons(outerSegments);
            for (List<GJaxbPointType> polygon : polygons) {
                if (polygon.size() < 4) {
                    continue;
                }
                if (!pointInPolygon(lat, lon, polygon)) {
                    continue;
                }
                result.add(polygon);
            }
        }
        List<GJaxbPointType> best = selectSmallestPolygon(result);
        if (best != null) {
            result = new ArrayList<>();
            result.add(best);
        }
        return result;
    }

    // Standard ray-casting algorithm for point-in-polygon.
    private static boolean pointInPolygon(double lat, double lon, List<GJaxbPointType> polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double latI = polygon.get(i).getLatitude();
            double lonI = polygon.get(i).getLongitude();
            double latJ = polygon.get(j).getLatitude();
            double lonJ = polygon.get(j).getLongitude();
            boolean intersect = ((latI > lat) != (latJ > lat)) && (lon < (lonJ - lonI) * (lat - latI) / (latJ - latI + 0.0) + lonI);
            if (intersect) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Ignores null lists, lists of fewer than four points and zero areas; returns null when
     * nothing remains.
     */
    private static List<GJaxbPointType> selectSmallestPolygon(List<List<GJaxbPointType>> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        List<GJaxbPointType> best = null;
        double bestArea = Double.MAX_VALUE;
        for (List<GJaxbPointType> polygon : candidates) {
            if (polygon == null || polygon.size() < 4) {
                continue;
            }
            double area = computePolygonArea(polygon);
            if (area > 0 && area < bestArea) {
                bestArea = area;
                best = polygon;
            }
        }
        return best;
    }

    // A rough but sufficient planar area (in square meters) for candidate comparison: shoelace formula on local meters.
    private static double computePolygonArea(List<GJaxbPointType> polygon) {
        if (polygon == null || polygon.size() < 4) {
            return 0d;
        }
        // Local flat projection around the mean latitude (good enough for small shapes)
        double meanLat = 0d;
        for (GJaxbPointType point : polygon) {
            meanLat += point.getLatitude();
        }
        meanLat /= polygon.size();
        double metersPerDegLat = 111_320d;
        double metersPerDegLon = 111_320d * Math.cos(Math.toRadians(meanLat));
        double area = 0d;
        for (int i = 0; i < polygon.size() - 1; i++) {
            GJaxbPointType p1 = polygon.get(i);
            GJaxbPointType p2 = polygon.get(i + 1);
            double x1 = p1.getLongitude() * metersPerDegLon;
            double y1 = p1.getLatitude() * metersPerDegLat;
            double x2 = p2.getLongitude() * metersPerDegLon;
            double y2 = p2.getLatitude() * metersPerDegLat;
            area += (x1 * y2 - x2 * y1);
        }
        return Math.abs(area) / 2.0;
    }

    // Extract polygon-like geometry from Nominatim geojson payload.
    // Supports Polygon and MultiPolygon and keeps only the outer ring.
    private static List<List<GJaxbPointType>> extractPolygonsFromGeoJson(JSONObject geojson) {
        List<List<GJaxbPointType>> polygons = new ArrayList<>();
        String type = geojson.optString("type", "");
        if ("Polygon".equalsIgnoreCase(type)) {
            JSONArray coordinates = geojson.optJSONArray("coordinates");
            if (coordinates == null || coordinates.length() <= 0) {
                return polygons;
            }
            List<GJaxbPointType> polygon = toPointsFromGeoJsonRing(coordinates.optJSONArray(0));
            closePolygonIfNeeded(polygon);
            if (polygon.size() >= 4) {
                polygons.add(polygon);
            }
        } else if ("MultiPolygon".equalsIgnoreCase(type)) {
            JSONArray coordinates = geojson.optJSONArray("coordinates");
            if (coordinates == null) {
                return polygons;
            }
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray polygonArray = coordinates.optJSONArray(i);
                if (polygonArray == null || polygonArray.length() == 0) {
                    continue;
                }
                List<GJaxbPointType> polygon = toPointsFromGeoJsonRing(polygonArray.optJSONArray(0));
                closePolygonIfNeeded(polygon);
                if (polygon.size() >= 4) {
                    polygons.add(polygon);
                }
            }
        }
        return polygons;
    }

    /**
     * Coordinates that are missing, too short or not numeric are skipped, so the ring can come out
     * shorter than the input.
     */
    private static List<GJaxbPointType> toPointsFromGeoJsonRing(JSONArray ring) {
        List<GJaxbPointType> points = new ArrayList<>();
        if (ring == null) {
            return points;
        }
        for (int i = 0; i < ring.length(); i++) {
            JSONArray coord = ring.optJSONArray(i);
            if (coord == null || coord.length() < 2) {
                continue;
            }
            // GeoJSON is [lon, lat]
            double lon = coord.optDouble(0, Double.NaN);
            double lat = coord.optDouble(1, Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                continue;
            }
            GJaxbPointType point = new GJaxbPointType();
            point.setLatitude(lat);
            point.setLongitude(lon);
            points.add(point);
        }
        return points;
    }

    // Convert Overpass geometry list to GJaxbPointType list.
    private static List<GJaxbPointType> toPointsFromGeometry(@MonotonicNonNull List<OverpassResponse.Geometry> geometries) {
        List<GJaxbPointType> points = new ArrayList<>();
        if (geometries == null) {
            return points;
        }
        for (OverpassResponse.Geometry geometry : geometries) {
            if (geometry == null) {
                continue;
            }
            GJaxbPointType gjPt = new GJaxbPointType();
            gjPt.setLatitude(geometry.getLat());
            gjPt.setLongitude(geometry.getLon());
            points.add(gjPt);
        }
        return points;
    }

    /**
     * Mutates the list in place. Fewer than three points stay open, so a two-point line never
     * becomes a degenerate ring and later fails the four-point checks. A three-point triangle
     * becomes four points.
     */
    private static void closePolygonIfNeeded(List<GJaxbPointType> points) {
        if (points == null || points.size() < 3) {
            return;
        }
        GJaxbPointType first = points.get(0);
        GJaxbPointType last = points.get(points.size() - 1);
        if (!samePoint(first, last)) {
            points.add(copyPoint(first));
        }
    }

    /**
     * A new point with the same latitude and longitude, so the closing point doesn't share an
     * object with the first one.
     */
    private static GJaxbPointType copyPoint(GJaxbPointType src) {
        GJaxbPointType copy = new GJaxbPointType();
        copy.setLatitude(src.getLatitude());
        copy.setLongitude(src.getLongitude());
        return copy;
    }

    private static boolean samePoint(GJaxbPointType p1, GJaxbPointType p2) {
        if (p1 == null || p2 == null) {
            return false;
        }
        // 0.0000001 degree is about 1.1 cm of latitude, so endpoints that differ only by rounding
        // still match; a null point never matches.
        double eps = 0.0000001d;
        return Math.abs(p1.getLatitude() - p2.getLatitude()) < eps && Math.abs(p1.getLongitude() - p2.getLongitude()) < eps;
    }

    // Rebuild close polygon/rings by stitching ways endpoint-to-endpoint.
    // This handles member ways order/direction issues frequently found in Overpass "out geom" payloads.
    private static List<List<GJaxbPointType>> stitchSegmentsIntoClosedPolygons(List<List<GJaxbPointType>> segments) {
        List<List<GJaxbPointType>> result = new ArrayList<>();
        for (List<GJaxbPointType> ring : joinSegments(segments)) {
            closePolygonIfNeeded(ring);
            if (ring.size() >= 4) {
                result.add(ring);
            }
        }
        return result;
    }

    // Merge segments endpoint-to-endpoint into the longest possible rings. An open
    // result is kept open: a road isn't necessarily a closed path.
    private static List<List<GJaxbPointType>> joinSegments(List<List<GJaxbPointType>> segments) {
        List<List<GJaxbPointType>> result = new ArrayList<>();
        List<List<GJaxbPointType>> remaining = new ArrayList<>(segments);
        while (!remaining.isEmpty()) {
            // The first segment is copied before growing, so the caller's segment lists are never
            // extended by the addAll calls below.
            List<GJaxbPointType> ring = new ArrayList<>(remaining.remove(0));
            boolean changed = true;
            while (changed && !remaining.isEmpty()) {
                changed = false;
                GJaxbPointType ringStart = ring.get(0);
                GJaxbPointType ringEnd = ring.get(ring.size() - 1);
                for (int i = 0; i < remaining.size(); i++) {
                    List<GJaxbPointType> candidate = remaining.get(i);
                    GJaxbPointType cStart = candidate.get(0);
                    GJaxbPointType cEnd = candidate.get(candidate.size() - 1);
                    if (samePoint(ringEnd, cStart)) {
                        // The candidate's first point equals the chain's end, so subList(1, ...)
                        // skips it to avoid a duplicated junction point.
                        ring.addAll(candidate.subList(1, candidate.size()));
                        remaining.remove(i);
                        changed = true;
                        break;
                    }
                    if (samePoint(ringEnd, cEnd)) {
                        List<GJaxbPointType> reversed = new ArrayList<>(candidate);
                        Collections.reverse(reversed);
                        ring.addAll(reversed.subList(1, reversed.size()));
                        remaining.remove(i);
                        changed = true;
                        break;
                    }
                    // Prepending: the candidate comes first and the chain follows without its
                    // first point, which is the candidate's shared last point.
                    if (samePoint(ringStart, cEnd)) {
                        List<GJaxbPointType> merged = new ArrayList<>(candidate);
                        merged.addAll(ring.subList(1, ring.size()));
                        ring = merged;
                        remaining.remove(i);
                        changed = true;
                        break;
                    }
                    if (samePoint(ringStart, cStart)) {
                        List<GJaxbPointType> reversed = new ArrayList<>(candidate);
                        Collections.reverse(reversed);
                        reversed.addAll(ring.subList(1, ring.size()));
                        ring = reversed;
                        remaining.remove(i);
                        changed = true;
                        break;
                    }
                }
            }
            result.add(ring);
        }
        return result;
    }
}
