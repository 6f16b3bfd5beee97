/*
 * Part of the outside-server stand-in (see OutsideServers): the places that its Google Maps,
 * Nominatim and language-model answers come from, read from standin/gazetteer.json, with the word
 * matching of a text search and the bit of geometry those answers need.
 */
package fr.belmerix.gind.gov.ai.chatbot.standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Gazetteer {

    private static final Set<String> STOP_WORDS = Set.of("de", "la", "le", "les", "du", "des", "the", "of", "and", "et", "en", "in", "on", "at", "to", "a", "l", "d");

    static final class Place {
        String id;
        String kind;
        String name;
        String address;
        List<String> types = new ArrayList<>();
        double[] location;
        double[] northeast;
        double[] southwest;
        List<double[]> outline = new ArrayList<>();
        List<double[]> route = new ArrayList<>();
        Set<String> words = new LinkedHashSet<>();

        /**
         * Google Places gives an opaque photo token; here the reference is just "photo_" followed
         * by the place id, so byPhotoReference can reverse it by comparing against every place.
         */
        String photoReference() {
            return "photo_" + id;
        }

        /** The outline as a closed ring; a place without one gets its viewport rectangle. */
        List<double[]> ring() {
            List<double[]> ring = new ArrayList<>(outline);
            if (ring.isEmpty()) {
                ring.add(new double[] {northeast[0], southwest[1]});
                ring.add(northeast);
                ring.add(new double[] {southwest[0], northeast[1]});
                ring.add(southwest);
            }
            ring.add(ring.get(0));
            return ring;
        }
    }

    private final List<Place> places = new ArrayList<>();

    static Gazetteer load() throws Exception {
        try (InputStream in = Gazetteer.class.getClassLoader().getResourceAsStream("standin/gazetteer.json")) {
            if (in == null) {
                throw new IllegalStateException("standin/gazetteer.json is not on the class path");
            }
            return new Gazetteer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private Gazetteer(JSONObject data) {
        JSONArray array = data.getJSONArray("places");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Place p = new Place();
            p.id = o.getString("place_id");
            p.kind = o.getString("kind");
            p.name = o.getString("name");
            p.address = o.getString("formatted_address");
            o.getJSONArray("types").forEach(t -> p.types.add(t.toString()));
            p.location = point(o.getJSONArray("location"));
            p.northeast = point(o.getJSONObject("viewport").getJSONArray("northeast"));
            p.southwest = point(o.getJSONObject("viewport").getJSONArray("southwest"));
            readPoints(o.optJSONArray("outline"), p.outline);
            readPoints(o.optJSONArray("route"), p.route);
            p.words.addAll(words(p.name + " " + p.address));
            places.add(p);
        }
    }

    private static double[] point(JSONArray a) {
        return new double[] {a.getDouble(0), a.getDouble(1)};
    }

    private static void readPoints(JSONArray array, List<double[]> into) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                into.add(point(array.getJSONArray(i)));
            }
        }
    }

    /** Lower-cased words without accents, leaving out the small linking words. */
    static List<String> words(String text) {
        String plain = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        List<String> res = new ArrayList<>();
        for (String w : plain.split("[^\\p{Alnum}]+")) {
            if (!w.isEmpty() && !STOP_WORDS.contains(w)) {
                res.add(w);
            }
        }
        return res;
    }

    /**
     * The places that share the most words with the text (at least one word of name or address);
     * a word naming a place's kind or type only breaks ties, so "Lyon (building)" gives the
     * buildings of Lyon and "Tokyo (building)" nothing.
     */
    List<Place> search(String text) {
        // Unlike Google's text search, which ranks by relevance and can return close or misspelled
        // matches, this search returns only places that share an exact accent-free word with the
        // query, and it returns every place tied at the top score.
        Set<String> query = new LinkedHashSet<>(words(text));
        List<Place> best = new ArrayList<>();
        double bestScore = 0;
        for (Place p : places) {
            double score = 0;
            boolean kindNamed = false;
            for (String w : query) {
                if (p.words.contains(w)) {
                    score++;
                }
                kindNamed |= w.equals(p.kind) || p.types.contains(w);
            }
            if (score == 0) {
                continue;
            }
            score += kindNamed ? 0.5 : 0;
            if (score > bestScore) {
                best.clear();
                bestScore = score;
            }
            if (score == bestScore) {
                best.add(p);
            }
        }
        return best;
    }

    Place byId(String id) {
        return places.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    Place byPhotoReference(String reference) {
        return places.stream().filter(p -> p.photoReference().equals(reference)).findFirst().orElse(null);
    }

    /** The road passing nearest to the point, if one passes within a kilometre. */
    Place nearestRoad(double lat, double lng) {
        Place best = null;
        double bestDistance = 1000;
        for (Place p : places) {
            for (double[] q : p.route) {
                double d = distance(lat, lng, q[0], q[1]);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = p;
                }
            }
        }
        return best;
    }

    /** Metres between two points. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** Google's encoded polyline format (five decimals). */
    static String encodePolyline(List<double[]> path) {
        StringBuilder res = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : path) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, res);
            encodeValue(lng - lastLng, res);
            lastLat = lat;
            lastLng = lng;
        }
        return res.toString();
    }

    private static void encodeValue(long value, StringBuilder res) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            res.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        res.append((char) (v + 63));
    }
}
