/*
 * Stand-in for the platform's geometry helper: turns a node's geolocation views into JTS
 * geometries (longitude as X, latitude as Y) and draws random points inside a polygon.
 */
package fr.belmerix.gind.models.generic.modeler.utils;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GeometryHelper {

    private static final GeometryHelper INSTANCE = new GeometryHelper();

    private final GeometryFactory factory = new GeometryFactory();
    private final Random random = new Random();

    private GeometryHelper() {
    }

    public static GeometryHelper getInstance() {
        return INSTANCE;
    }

    /**
     * One geometry per shape of the node's geolocation views, in view order: a point gives a
     * Point, an area of at least three points a Polygon (closed here when open), a polyline of at
     * least two points a LineString. A node without geolocation gives an empty list.
     */
    public List<Geometry> extractGeometryFromGJaxbNode(GJaxbNode node) {
        List<Geometry> geometries = new ArrayList<>();
        if (node.getGeolocation() == null) {
            return geometries;
        }
        for (GJaxbNode.Geolocation.ItemView iv : node.getGeolocation().getItemView()) {
            if (iv.getPoint() != null) {
                geometries.add(factory.createPoint(toCoordinate(iv.getPoint())));
            }
            if (iv.getArea() != null && !iv.getArea().getPoint().isEmpty()) {
                List<Coordinate> ring = toCoordinates(iv.getArea().getPoint());
                if (!ring.get(0).equals2D(ring.get(ring.size() - 1))) {
                    ring.add(new Coordinate(ring.get(0)));
                }
                if (ring.size() >= 4) {
                    geometries.add(factory.createPolygon(factory.createLinearRing(ring.toArray(new Coordinate[0])), null));
                }
            }
            if (iv.getPolyline() != null && iv.getPolyline().getPoint().size() >= 2) {
                geometries.add(factory.createLineString(toCoordinates(iv.getPolyline().getPoint()).toArray(new Coordinate[0])));
            }
        }
        return geometries;
    }

    /**
     * Draws points uniformly in the polygon's bounding box until one falls inside the polygon.
     */
    public Point generateRandomPointInsidePolygon(Polygon polygon) {
        if (polygon.getArea() <= 0) {
            throw new IllegalArgumentException("The polygon has no area: " + polygon);
        }
        Envelope box = polygon.getEnvelopeInternal();
        Point point;
        do {
            double x = box.getMinX() + random.nextDouble() * box.getWidth();
            double y = box.getMinY() + random.nextDouble() * box.getHeight();
            point = factory.createPoint(new Coordinate(x, y));
        } while (!polygon.contains(point));
        return point;
    }

    private static Coordinate toCoordinate(GJaxbPointType point) {
        return new Coordinate(point.getLongitude(), point.getLatitude());
    }

    private static List<Coordinate> toCoordinates(List<GJaxbPointType> points) {
        List<Coordinate> coordinates = new ArrayList<>();
        for (GJaxbPointType point : points) {
            coordinates.add(toCoordinate(point));
        }
        return coordinates;
    }
}
